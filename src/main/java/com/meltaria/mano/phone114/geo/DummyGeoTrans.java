/*
 * Converts a point between coordinate types, but with the flag set it just copies x and y into a
 * new point, ignoring both type arguments.
 */
package com.meltaria.mano.phone114.geo;

public class DummyGeoTrans {
    private static final Boolean USE_KAKAO_API = true;

    public static GeoTransPoint convert(int src_geo_type, int des_geo_type, GeoTransPoint tm) {
        GeoTransPoint result;
        if( USE_KAKAO_API ) {
            result = new GeoTransPoint(tm.getX(), tm.getY());
        }else{
            result = GeoTrans.convert(src_geo_type, des_geo_type, tm);
        }
        return result;
    }
}
