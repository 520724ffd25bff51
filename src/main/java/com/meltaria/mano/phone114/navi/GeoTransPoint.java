/*
 * Holds x, y and z coordinates visible within this package. Only x and y have getters.
 */
package com.meltaria.mano.phone114.navi;

public class GeoTransPoint {

    double x;
    double y;
    double z;

    /**
     * Leaves all three coordinates at Java's default of 0.0.
     */
    public GeoTransPoint() {/*nothing to do*/}

    public GeoTransPoint(double x, double y) {
        this.x = x;
        this.y = y;
        z = 0.0;
    }

    public GeoTransPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = 0.0;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
