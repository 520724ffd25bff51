// Stand-in for Google Play services' GoogleMap. There is no map renderer here: the map's plain view
// is a list of lines, the camera centre first, then each titled marker as a label that a user can
// tap (marker click) followed, while its info window is open, by the window's text, whose tap is
// the info-window click, then each polyline's points. A tap on the map itself is a map click at
// the camera centre.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap implements Marker.Owner, Polyline.Owner {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final LinearLayout view;
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(LinearLayout view) {
        this.view = view;
        view.setOrientation(LinearLayout.VERTICAL);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapClickListener != null) {
                    // Reports the camera centre, not the tapped point that Play services passes.
                    mapClickListener.onMapClick(cameraTarget);
                }
            }
        });
        redraw();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Checks no permission here; Play services throws SecurityException when location permission
     * is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
        redraw();
    }

    /**
     * Moves at once; Play services animates the camera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        redraw();
    }

    @Override
    public void onMarkerChanged(Marker marker) {
        redraw();
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        markers.remove(marker);
        redraw();
    }

    @Override
    public void onPolylineChanged(Polyline polyline) {
        redraw();
    }

    @Override
    public void onPolylineRemoved(Polyline polyline) {
        polylines.remove(polyline);
        redraw();
    }

    void redraw() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    redraw();
                }
            });
            return;
        }
        Context context = view.getContext();
        view.removeAllViews();

        TextView camera = new TextView(context);
        camera.setText(String.format(Locale.US, "%.5f, %.5f (%.0f)", cameraTarget.latitude, cameraTarget.longitude, cameraZoom));
        view.addView(camera);

        if (myLocationEnabled && uiSettings.myLocationButtonEnabled) {
            Button myLocation = new Button(context);
            myLocation.setText("내 위치");
            myLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myLocationButtonClickListener == null || !myLocationButtonClickListener.onMyLocationButtonClick()) {
                        moveToDeviceLocation();
                    }
                }
            });
            view.addView(myLocation);
        }

        for (final Marker marker : new ArrayList<>(markers)) {
            // Markers without a title are not listed here, though Play services still draws them.
            if (!marker.isVisible() || marker.getTitle() == null) continue;
            TextView label = new TextView(context);
            label.setText(marker.getTitle());
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                        // Any other open info window stays open here; Play services shows only one
                        // at a time.
                        marker.showInfoWindow();
                    }
                }
            });
            view.addView(label);

            if (marker.isInfoWindowShown()) {
                TextView info = new TextView(context);
                info.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (infoWindowClickListener != null) {
                            infoWindowClickListener.onInfoWindowClick(marker);
                        }
                    }
                });
                view.addView(info);
            }
        }

        for (Polyline polyline : new ArrayList<>(polylines)) {
            StringBuilder line = new StringBuilder("line");
            for (LatLng point : polyline.getPoints()) {
                line.append(String.format(Locale.US, " (%.5f, %.5f)", point.latitude, point.longitude));
            }
            TextView text = new TextView(context);
            text.setText(line);
            view.addView(text);
        }
    }

    /**
     * Takes the newest last-known fix from LocationManager rather than Play services' location
     * layer; without a fix or permission the camera stays put.
     */
    private void moveToDeviceLocation() {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best != null) {
                moveCamera(CameraUpdateFactory.newLatLng(new LatLng(best.getLatitude(), best.getLongitude())));
            }
        } catch (SecurityException e) {
            // no location permission: the camera stays
        }
    }
}
