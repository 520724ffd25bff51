// Stand-in for Google Play services' maps Polyline: a line of points kept by the map, which shows
// it as a line of text.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    /** Told of every change, so that the map's plain view can redraw. */
    public interface Owner {
        void onPolylineChanged(Polyline polyline);

        void onPolylineRemoved(Polyline polyline);
    }

    private final Owner owner;
    private List<LatLng> points;

    public Polyline(Owner owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        owner.onPolylineChanged(this);
    }

    public void remove() {
        owner.onPolylineRemoved(this);
    }
}
