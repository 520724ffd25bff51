/*
 * Converts KATEC grid coordinates to WGS84 degrees in two stages. katecToBessel inverts the
 * Transverse Mercator projection to latitude and longitude on the Bessel ellipsoid. besselToWgs84
 * then moves that point through earth-centred coordinates with a fixed three-parameter shift and
 * solves for WGS84 latitude by iteration. convert is the only entry point and accepts only the
 * KATEC-to-GEO pair; every other pair throws IllegalArgumentException. All members are static and
 * share only constants.
 */
package com.meltaria.mano.phone114.geo;

/**
 * Coordinate conversion between KATEC grid metres (Transverse Mercator on the Bessel ellipsoid)
 * and WGS84 longitude/latitude (x = longitude, y = latitude, in degrees).
 */
public class GeoTrans {
    /**
     * Type codes for convert's source and destination arguments.
     */
    public static final int GEO = 0;
    public static final int KATEC = 1;

    private static final double BESSEL_A = 6377397.155;
    /**
     * Flattening. Below, e² = f(2 − f), about 0.0066744 for Bessel.
     */
    private static final double BESSEL_F = 1 / 299.1528128;
    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_F = 1 / 298.257223563;

    // KATEC: origin 38N 128E, scale 0.9999, false easting 400000, false northing 600000
    private static final double LAT0 = Math.toRadians(38);
    private static final double LON0 = Math.toRadians(128);
    private static final double K0 = 0.9999;
    private static final double FALSE_EASTING = 400000;
    private static final double FALSE_NORTHING = 600000;

    // Bessel (Korean datum) to WGS84 shift in metres
    private static final double DX = -146.43, DY = 507.89, DZ = 681.46;

    /**
     * in.getX() is the easting and in.getY() the northing, both in metres.
     */
    public static GeoTransPoint convert(int srcType, int dstType, GeoTransPoint in) {
        if (srcType == KATEC && dstType == GEO) {
            double[] bessel = katecToBessel(in.getX(), in.getY());
            return besselToWgs84(bessel[0], bessel[1]);
        }
        throw new IllegalArgumentException("unsupported conversion " + srcType + " -> " + dstType);
    }

    /**
     * Meridian arc length from the equator to latitude phi, as a series in e². It always scales by
     * the Bessel semi-major axis.
     */
    private static double meridianArc(double phi, double e2) {
        double e4 = e2 * e2, e6 = e4 * e2;
        return BESSEL_A * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));
    }

    /** Inverse Transverse Mercator; returns {latitude, longitude} in radians on Bessel. */
    private static double[] katecToBessel(double x, double y) {
        double e2 = BESSEL_F * (2 - BESSEL_F);
        double ep2 = e2 / (1 - e2);
        // The point's meridian distance: the arc at the origin parallel plus the northing offset,
        // with the K0 scale undone. Example: KATEC (400000, 600000) gives the arc at 38°, so phi1
        // is 38° and d is 0, which yields Bessel 38°N, 128°E before the datum shift.
        double m = meridianArc(LAT0, e2) + (y - FALSE_NORTHING) / K0;
        // mu is the rectifying latitude, found by dividing by the leading coefficient of the
        // meridianArc series.
        double mu = m / (BESSEL_A * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
        double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        // Footpoint latitude phi1, the latitude whose meridian arc equals m.
        double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

        double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
        double c1 = ep2 * cos * cos;
        double t1 = tan * tan;
        double n1 = BESSEL_A / Math.sqrt(1 - e2 * sin * sin);
        double r1 = BESSEL_A * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        // d is the easting offset over the scaled radius of curvature; the lat and lon series
        // below are powers of d.
        double d = (x - FALSE_EASTING) / (n1 * K0);

        double lat = phi1 - (n1 * tan / r1) * (d * d / 2
                - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
                + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
        double lon = LON0 + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
        return new double[] { lat, lon };
    }

    /** Datum shift through earth-centred coordinates; returns x = longitude, y = latitude. */
    private static GeoTransPoint besselToWgs84(double lat, double lon) {
        double be2 = BESSEL_F * (2 - BESSEL_F);
        double n = BESSEL_A / Math.sqrt(1 - be2 * Math.sin(lat) * Math.sin(lat));
        // Height above the ellipsoid is taken as zero, and DX, DY and DZ are added in metres.
        double x = n * Math.cos(lat) * Math.cos(lon) + DX;
        double y = n * Math.cos(lat) * Math.sin(lon) + DY;
        double z = n * (1 - be2) * Math.sin(lat) + DZ;

        double we2 = WGS84_F * (2 - WGS84_F);
        double p = Math.sqrt(x * x + y * y);
        double wlat = Math.atan2(z, p * (1 - we2));
        // Five fixed passes refine latitude and height h together, with no convergence test.
        for (int i = 0; i < 5; i++) {
            double wn = WGS84_A / Math.sqrt(1 - we2 * Math.sin(wlat) * Math.sin(wlat));
            double h = p / Math.cos(wlat) - wn;
            wlat = Math.atan2(z, p * (1 - we2 * wn / (wn + h)));
        }
        // Longitude comes straight from atan2 of the shifted y and x.
        return new GeoTransPoint(Math.toDegrees(Math.atan2(y, x)), Math.toDegrees(wlat));
    }
}
