/*
 * Holds a map Marker together with the TrafficMethod it shows, a start-or-end flag and icon flags.
 */
package com.meltaria.mano.phone114.navi;

import com.google.android.gms.maps.model.Marker;

public class TrafficMarker {
    public Marker marker;
    public boolean isStart; // or isEnd
    public TrafficMethod data;
    public boolean isSubway;
    public boolean isBus;
    public boolean isBusIcon;
}
