// Stand-in for Google Play services' maps UiSettings: which map controls show.
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    boolean compassEnabled;
    boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.redraw();
    }
}
