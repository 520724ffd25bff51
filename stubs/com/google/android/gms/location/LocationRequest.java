// Stand-in for Google Play services' LocationRequest: how often updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    long interval = 60000;
    long fastestInterval = 10000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }
}
