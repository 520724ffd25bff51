/*
 * Holds a point as package-visible x, y and z coordinates, with getters for x and y only.
 */
package com.meltaria.mano.phone114.geo;

public class GeoTransPoint {
    double x;
    double y;
    /**
     * Both coordinate constructors set z to 0.0.
     */
    double z;

    public GeoTransPoint() {
    }

    public GeoTransPoint(double x, double y) {
        this.x = x;
        this.y = y;
        this.z = 0.0;
    }

    public GeoTransPoint(double x, double y, double altitude) {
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
