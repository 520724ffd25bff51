/*
 * Shows a searched destination on a Google map, follows the device through fused location updates,
 * and draws the way there. The route is either one straight distance line or a numbered chain of
 * bus and subway stop markers joined by walking lines. After either initMap, onMapReady adds the
 * destination marker and connects a GoogleApiClient, and onConnected requests location updates.
 * The first fix builds the overlays and notifies the listener; later fixes only move the start of
 * the first line. animateToCenter steps the camera through the markers and opens an arrival popup
 * for stops where a ride starts. That popup is counted down each second by a TransportTimer
 * thread, which shares busRefreshingTimer and the current* query fields with the UI thread.
 */
package com.meltaria.mano.phone114.navi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.meltaria.mano.phone114.C;
import com.meltaria.mano.phone114.R;
import com.meltaria.mano.phone114.bus.BusArriveVo;
import com.meltaria.mano.phone114.bus.OtherBusInfoDataManager;
import com.meltaria.mano.phone114.bus.SeoulBusInfoDataManager;
import com.meltaria.mano.phone114.bus.SubwayArrivalVo;
import com.meltaria.mano.phone114.bus.SubwayInfoDataManager;
import com.meltaria.mano.phone114.data.SearchResultVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registers itself with the map as the info-window listener and with the API client as both
 * connection callbacks, so those events and the location fixes all arrive at this one object.
 */
public class MyMapController implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnInfoWindowClickListener {

    private Activity context;
    private MapView mapView;
    private GoogleMap googleMap;
    private double lat;
    private double lon;
    private PopupWindow transportPopupWindow;
    private SearchResultVo resultVo;
    /**
     * Created in onMapReady; reorderMarkerPath appends it after the stops, so stepping through the
     * route ends on the destination.
     */
    private TrafficMarker destinationMarker;
    /**
     * The stop markers in drawing order followed by destinationMarker, rebuilt after every redraw;
     * animateToCenter indexes into it with centerMarkerIndex.
     */
    private List<TrafficMarker> navigationPath = new ArrayList<>();
    /**
     * Stop markers made by makeMarker; refreshTrafficMarker removes them from the map and clears
     * the list before drawing again.
     */
    private List<TrafficMarker> trafficPath = new ArrayList<>();
    /**
     * Straight lines made by makeDistanceMarker. Index 0 always starts at myLocation because it is
     * drawn first, and changeDistanceMe relies on that.
     */
    private List<Polyline> trafficLinePath = new ArrayList<>();
    /**
     * Distance labels, kept at the same index as the line they describe in trafficLinePath.
     */
    private List<Marker> trafficLabelPath = new ArrayList<>();


    /**
     * Next navigationPath index for animateToCenter; a value equal to the list size makes the next
     * call reset to the device location.
     */
    private int centerMarkerIndex = 0;
    /**
     * Null means the route is drawn as one straight line from the device to the destination.
     */
    private TrafficPath currentTrafficPath = null;
    /**
     * Stays null until the first location fix arrives.
     */
    private LatLng myLocation;
    private LatLng yourLocation;
    private Location destination;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private boolean enableAction;
    /**
     * Only the MapFragment variant of initMap sets this; it is told once, when the overlays are
     * first drawn.
     */
    private LocationCompletedListener listener;
    private MapFragment mapFragment;

    /**
     * The destination coordinates are stored three ways: raw in lat and lon for intents and
     * markers, as a Location for the listener callback, and as a LatLng for the route lines.
     */
    public MyMapController(Activity context, SearchResultVo resultVo, double latitude, double longitude) {
        this.context = context;
        this.resultVo = resultVo;
        this.lat = latitude;
        this.lon = longitude;

        destination = new Location(LocationManager.GPS_PROVIDER);
        destination.setLatitude(this.lat);
        destination.setLongitude(this.lon);

        yourLocation = new LatLng(latitude, longitude);

    }

    /**
     * With enableAction false, a tap on the map does not open NavigationActivity and the
     * destination info window opens at once. mapView is not set here, so the lifecycle forwarders
     * below need the MapView variant.
     */
    public void initMap(MapFragment mapFragment, final LocationCompletedListener listener) {
        this.mapFragment = mapFragment;
        this.enableAction = false;
        this.listener = listener;
        mapFragment.getMapAsync(mapCallback);
    }

    /**
     * Both fine and coarse location must be granted; if either is missing, the my-location layer
     * and the location updates are skipped.
     */
    public static boolean checkPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * When enableAction is true, a tap on the map opens NavigationActivity for the same
     * destination. This variant sets no completion listener.
     */
    public void initMap(MapView mapView, boolean enableAction) {
        this.mapView = mapView;
        this.enableAction = enableAction;
        mapView.getMapAsync(mapCallback);
    }

    /**
     * These forwarders pass Activity lifecycle events to the MapView, so the host must call each
     * one from the matching callback.
     */
    public void onResume() {
        mapView.onResume();
    }

    public void onPause() {
        mapView.onPause();
    }

    public void onDestroy() {
        mapView.onDestroy();
    }

    public void onLowMemory() {
        mapView.onLowMemory();
    }


    /**
     * The client is null until onMapReady has run, and it is disconnected only while it is
     * connected.
     */
    public void onStop() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }


    /**
     * Failures are ignored; without a connection onConnected never runs, so no location updates
     * are requested.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Shared by both initMap variants and run once the map has loaded; every drawing method needs
     * the googleMap it stores.
     */
    private OnMapReadyCallback mapCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(final GoogleMap map) {

            googleMap = map;

            if (enableAction) {
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // The same search result and coordinates are passed on, so the next screen
                        // shows the same destination.
                        Intent intent = new Intent(context, NavigationActivity.class);
                        intent.putExtra("extra_search_result", resultVo);
                        intent.putExtra("extra_lat", lat);
                        intent.putExtra("extra_lon", lon);
                        context.startActivity(intent);
                    }
                });
            }

            if (checkPermission(context)) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setCompassEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // Setting the index to the list size makes animateToCenter take its reset
                        // branch. That branch hides the popup and the info windows, goes back to
                        // index 0 and centers on the device. Returning true consumes the click, so
                        // the map's own camera move does not happen.
                        centerMarkerIndex = navigationPath.size();
                        animateToCenter();
                        return true;
                    }
                });
            }
            // Only the marker is filled in and isStart stays false, so reaching the destination in
            // animateToCenter hides the arrival popup.
            destinationMarker = new TrafficMarker();

            LatLng destinationLatLng = new LatLng(lat, lon);

            MarkerOptions marker = new MarkerOptions();
            marker.position(destinationLatLng);
            marker.title(resultVo.getName());
            marker.snippet(resultVo.getAddress());
            final Marker marker1 = map.addMarker(marker);
            destinationMarker.marker = marker1;

            // The search-result tag is what makes onInfoWindowClick start a call; stop markers
            // carry no such tag.
            marker1.setTag(resultVo);

            // Zoom 12 around the destination holds until refreshTrafficMarker fits the camera to
            // the device and the destination.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(destinationLatLng, 12));


            if (!enableAction) {
                marker1.showInfoWindow();
            }
            map.setOnInfoWindowClickListener(MyMapController.this);
            // Updates are asked for every 500 ms and accepted as often as every 100 ms.
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(500);
            mLocationRequest.setFastestInterval(100);

            // The client is built only after the map is ready, so onConnected and every later fix
            // can draw on googleMap.
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(MyMapController.this)
                    .addOnConnectionFailedListener(MyMapController.this)
                    .build();
            mGoogleApiClient.connect();
        }
    };


    /**
     * Permission is checked again because it can change after the map was set up. Any error from
     * the request is printed and dropped, which leaves the map without updates.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i("MyMapController", "onConnected");
        if (checkPermission(context)) {
            try {
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }


    /**
     * Moves the start of the first line to the new fix while keeping its far end. It also
     * re-centers that line's label and redraws the label's distance. Both lists must be non-empty,
     * which holds once refreshTrafficMarker has drawn.
     */
    private void changeDistanceMe(LatLng myLatLng) {

        Marker marker = trafficLabelPath.get(0);
        Polyline polyline = trafficLinePath.get(0);


        List<LatLng> points = new ArrayList<>();
        points.add(myLatLng);
        // Every line is made with exactly two points, so index 1 is the fixed far end.
        points.add(polyline.getPoints().get(1));
        polyline.setPoints(points);

        marker.setPosition(getCenter(myLatLng, polyline.getPoints().get(1)));

        // The font size comes from a dimension resource and is already in pixels.
        float fontSize = context.getResources().getDimensionPixelSize(R.dimen.distanceFontSize);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(textAsBitmap(getDistance(myLatLng, polyline.getPoints().get(1)) + "m", fontSize, Color.parseColor("#2196F3"))));


    }

    /**
     * Uses Location.distanceTo, which gives meters, and rounds to the nearest whole meter, e.g.
     * 123.6 m becomes 124.
     */
    private int getDistance(LatLng fromMe, LatLng me) {
        Location lfromMe = new Location(LocationManager.GPS_PROVIDER);
        lfromMe.setLatitude(fromMe.latitude);
        lfromMe.setLongitude(fromMe.longitude);

        Location lme = new Location(LocationManager.GPS_PROVIDER);
        lme.setLatitude(me.latitude);
        lme.setLongitude(me.longitude);

        return Math.round(lfromMe.distanceTo(lme));

    }
    /**
     * Adds a 5-pixel blue line and, at its midpoint, a marker whose icon is the rounded distance
     * in meters. Both are appended to the parallel lists at the same index.
     */
    private void makeDistanceMarker(LatLng fromMe, LatLng me) {


        Polyline polyline = googleMap.addPolyline(new PolylineOptions().add(fromMe, me).width(5).color(Color.parseColor("#2196F3")));
        trafficLinePath.add(polyline);

        MarkerOptions marker = new MarkerOptions();
        marker.position(getCenter(fromMe, me));

        float fontSize = context.getResources().getDimensionPixelSize(R.dimen.distanceFontSize);
        marker.icon(BitmapDescriptorFactory.fromBitmap(textAsBitmap(getDistance(fromMe, me) + "m", fontSize, Color.parseColor("#2196F3"))));
        Marker marker1 = googleMap.addMarker(marker);
        trafficLabelPath.add(marker1);

    }

    /**
     * The title carries the running number, e.g. markerIndex 3 with "City Hall" gives "(3) City
     * Hall". Any marker without isBusIcon gets the subway icon. isBus and isSubway are stored
     * separately because they decide which arrival popup animateToCenter opens.
     */
    private void makeMarker(LatLng position, String destinationAddress, boolean isBus, boolean isBusIcon, boolean isSubway, int markerIndex, String destinationTime, boolean isStart, TrafficMethod tag) {


        String title = "(" + markerIndex + ") " + destinationAddress;

        MarkerOptions marker = new MarkerOptions();
        marker.position(position);
        marker.title(title);
        marker.snippet(destinationTime);
        if (isBusIcon) {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus));
        } else {
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.subway));
        }
        marker.visible(true);


        Marker marker1 = googleMap.addMarker(marker);


        TrafficMarker markerData = new TrafficMarker();
        markerData.marker = marker1;
        markerData.isBus = isBus;
        markerData.isBusIcon = isBusIcon;
        markerData.isSubway = isSubway;
        markerData.isStart = isStart;
        markerData.data = tag;


        // The order of adding is the order in which animateToCenter visits the stops.
        trafficPath.add(markerData);

    }

    /**
     * Resets the step index so the immediate animateToCenter call moves to the first stop, and the
     * next call to the second.
     */
    public synchronized void setCurrentTrafficPath(TrafficPath path) {
        centerMarkerIndex = 0;
        currentTrafficPath = path;
        refreshTrafficMarker();
        animateToCenter();
    }

    /**
     * Removes every overlay from the previous draw before building new ones, so repeated calls do
     * not stack markers. myLocation must already be set, because it is the first line's start
     * point and part of the camera bounds.
     */
    private synchronized void refreshTrafficMarker() {
        for (TrafficMarker markerElement : trafficPath) {
            markerElement.marker.remove();
        }
        for (Marker markerElement : trafficLabelPath) {
            markerElement.remove();
        }
        for (Polyline markerElement : trafficLinePath) {
            markerElement.remove();
        }
        trafficPath.clear();
        trafficLinePath.clear();
        trafficLabelPath.clear();

        if (currentTrafficPath == null) {
            makeDistanceMarker(myLocation, yourLocation);
        } else {
            // m numbers the markers. Each leg always gets a start marker. The first leg also gets
            // a line from the device, and the last leg a line to the destination. With three legs
            // and no gaps, this draws start0 (1), start1 (2), end1 (3), start2 (4) and end2 (5),
            // plus those two lines. An empty path draws nothing.
            for (int i = 0, m = 0; i < currentTrafficPath.path.size(); i++) {

                final TrafficMethod method = currentTrafficPath.path.get(i);

                LatLng startLatLng = new LatLng(method.startLatitude, method.startLongitude);
                LatLng endLatLng = new LatLng(method.endLatitude, method.endLongitude);


                if (i == 0) {
                    makeDistanceMarker(myLocation, startLatLng);
                }

                if (i == currentTrafficPath.path.size() - 1) {
                    makeDistanceMarker(endLatLng, yourLocation);
                }


                makeMarker(startLatLng, method.startLocationName, method.isBus, method.isBusIcon, method.isSubway, ++m, method.startLocationDesc, true, method);

                // True only while the next leg exists and is not the last one. For such legs, a
                // gap to the next start gets a walking line, and only the first leg also gets its
                // end marker. The last two legs always get their end marker through the else
                // branch.
                if (i + 1 < currentTrafficPath.path.size() - 1) {

                    TrafficMethod method2 = currentTrafficPath.path.get(i + 1);

                    if (method.endLatitude != method2.startLatitude || method.endLongitude != method2.startLongitude) {

                        LatLng nextStartLatLng = new LatLng(method2.startLatitude, method2.startLongitude);

                        makeDistanceMarker(endLatLng, nextStartLatLng);


                        if (i == 0) {
                            makeMarker(endLatLng, method.endLocationName, method.isBus, method.isBusIcon, method.isSubway, ++m, method.endLocationDesc, false, null);
                        }
                    }

                } else {

                    makeMarker(endLatLng, method.endLocationName, method.isBus, method.isBusIcon, method.isSubway, ++m, method.endLocationDesc, false, null);
                }
            }
        }
        // The camera is fitted to the device and the destination only, with 270 pixels of padding.
        // Stops outside that box can fall off screen.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(myLocation);
        builder.include(yourLocation);

        LatLngBounds bounds = builder.build();
        int padding = 270; // offset from edges of the map in pixels

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        try {
            // A bounds update can throw if the map has not been laid out yet; the error is printed
            // and the camera stays where it was.
            googleMap.animateCamera(cu);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }


        // Runs last so navigationPath holds the markers just created, not the removed ones.
        reorderMarkerPath();
    }

    /**
     * While no line exists, the fix builds every overlay and the listener gets the fix and the
     * destination. After that, each fix only stretches the first line, and a later
     * setCurrentTrafficPath redraws from the newest myLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
        myLocation = new LatLng(location.getLatitude(), location.getLongitude());
        Log.d("MyMapController", myLocation.toString());


        if (trafficLinePath.size() > 0) {
            changeDistanceMe(myLocation);
        } else {
            refreshTrafficMarker();
            if (listener != null) {
                listener.onSuccess(location, destination);
            }
        }

    }

    /**
     * Copies the stops in drawing order and puts the destination last, so the list is never empty
     * after a redraw.
     */
    private void reorderMarkerPath() {
        navigationPath.clear();
        for (TrafficMarker marker : trafficPath) {
            navigationPath.add(marker);
        }
        navigationPath.add(destinationMarker);
    }

    /**
     * Each call takes one step. It moves the camera to the current marker, opens its info window,
     * and shows arrival info for a bus or subway start stop, hiding it for any other marker. Then
     * it advances. With two stops and the destination, calls visit indexes 0, 1 and 2, and the
     * fourth call resets to the device location. An empty list goes straight to the reset.
     */
    public void animateToCenter() {

        if (centerMarkerIndex == navigationPath.size()) {
            hideBusArrivalInfoView();

            centerMarkerIndex = 0;
            for (TrafficMarker marker : navigationPath) {
                marker.marker.hideInfoWindow();
            }

            if (myLocation != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(myLocation));
            }
            return;
        }
        TrafficMarker trafficMarker = navigationPath.get(centerMarkerIndex);
        LatLng position = trafficMarker.marker.getPosition();
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(position));
        trafficMarker.marker.showInfoWindow();

        // Only start markers carry leg data: end markers are made with a null tag and the
        // destination has none.
        if (trafficMarker.isStart) {
            if (trafficMarker.isBus) {
                TrafficMethod data = trafficMarker.data;
                // The leg's busNo list is passed as the route ids for the arrival query.
                showBusArrivalInfoView(data.startStationID, data.busNo, data.transportationID, data.busIDs);

            } else if (trafficMarker.isSubway) {
                TrafficMethod data = trafficMarker.data;
                showSubwayArrivalInfoView(data.transportationID, data.upWay);
            } else {
                hideBusArrivalInfoView();
            }
        } else {
            hideBusArrivalInfoView();
        }

        centerMarkerIndex++;

    }


    /**
     * Queries SeoulBusInfoDataManager first. On failure it hides the popup, logs, and retries with
     * OtherBusInfoDataManager, which uses the transportation id and bus ids. Either success builds
     * the popup on the UI thread.
     */
    private void getBusData(final String stationID, final List<String> routeIds, final String transportationId, final List<String> busIds) {

        new SeoulBusInfoDataManager().search(stationID, routeIds, new SeoulBusInfoDataManager.BusResultListener() {
            @Override
            public void onBusResultSuccess(final List<BusArriveVo> vo) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        setBusSearchData(vo);
                    }
                });
            }

            @Override
            public void onBusResultFail(Exception e) {
                hideBusArrivalInfoView();
                Log.e("114", String.valueOf(e.getLocalizedMessage()));


                new OtherBusInfoDataManager().search(transportationId, routeIds, busIds, new SeoulBusInfoDataManager.BusResultListener() {
                    @Override
                    public void onBusResultSuccess(final List<BusArriveVo> vo) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                setBusSearchData(vo);
                            }
                        });
                    }

                    @Override
                    public void onBusResultFail(Exception e) {
                        hideBusArrivalInfoView();
                        Log.e("114", String.valueOf(e.getLocalizedMessage()));
                    }
                });

            }
        });
    }

    /**
     * Subway arrivals have no fallback: a failure hides the popup and logs the error.
     */
    private void getSubwayData(String transportationID, boolean upWay) {

        new SubwayInfoDataManager().search(transportationID, upWay, new SubwayInfoDataManager.SubwayResultListener() {
            @Override
            public void onSubwayResultSuccess(final SubwayArrivalVo vo) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSubwaySearchData(vo);
                    }
                });

            }

            @Override
            public void onSubwayResultFail(Throwable error) {
                hideBusArrivalInfoView();
                Log.e("114", String.valueOf(error.getLocalizedMessage()));
            }
        });

    }

    /**
     * runOnUiThread runs the dismiss at once when called from the UI thread, so setBusSearchData
     * closes the old popup before assigning a new one. The timer is stopped on the caller's
     * thread. The field is cleared only if the timer was still running; the tick methods ignore a
     * stopped timer left in the field because they check isRunning.
     */
    public void hideBusArrivalInfoView() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (transportPopupWindow != null) {
                    transportPopupWindow.dismiss();
                }
            }
        });

        if (busRefreshingTimer != null) {
            if (busRefreshingTimer.isRunning()) {
                busRefreshingTimer.stopRunning();
                busRefreshingTimer = null;
            }
        }

    }

    /**
     * Points to the one countdown thread, or to none. It is written from the UI thread and from
     * the timer thread itself.
     */
    private TransportTimer busRefreshingTimer = null;

    /**
     * Clearing the bus fields makes doRefreshArrivalInfo choose the subway branch on a later
     * refresh.
     */
    public void showSubwayArrivalInfoView(String transportationID, boolean upWay) {

        hideBusArrivalInfoView();

        currentBusIDs = null;
        currentBusNos = null;
        currentStationID = null;

        currentTransportationID = transportationID;
        currentUpway = upWay;

        getSubwayData(transportationID, upWay);
    }

    /**
     * All four arguments are kept so that a refresh, by button or by timer, repeats the same
     * query.
     */
    public void showBusArrivalInfoView(String stationID, List<String> routeIds, String transportationId, List<String> busIds) {

        hideBusArrivalInfoView();

        currentStationID = stationID;
        currentBusNos = routeIds;
        currentTransportationID = transportationId;
        currentBusIDs = busIds;

        getBusData(stationID, routeIds, transportationId, busIds);
    }

    /**
     * Called by the bus timer thread once a second. It stops when neither bus is running, counts
     * both arrival times down to a floor of 0, and redraws. Because tick starts at 30 and is
     * decreased after each call, the calls see 30 down to 0. The 31st call therefore fetches fresh
     * data, about 31 seconds after the popup opened.
     */
    public void tickBusArrivalInfo() {
        // Read once: the UI thread may null the field between the checks below.
        TransportTimer busRefreshingTimer = this.busRefreshingTimer;


        if (busRefreshingTimer != null) {


            if (busRefreshingTimer.isRunning()) {


                // The cast holds only because the bus timer returns a BusArriveVo and its run loop
                // is the only caller here.
                BusArriveVo busArriveVo = (BusArriveVo) busRefreshingTimer.getData();

                if (busArriveVo.firstBusAvailable == false && busArriveVo.secondBusAvailable == false) {
                    busRefreshingTimer.stopRunning();
                    this.busRefreshingTimer = null;
                    return;
                }

                // The seconds are decreased in place on the shared object that
                // refreshBusArrivalInfo renders. Stopping at 0 leaves the zero-seconds label
                // showing.
                if (busArriveVo.firstBusSeconds > 0) {
                    busArriveVo.firstBusSeconds--;
                }

                if (busArriveVo.secondBusSeconds > 0) {
                    busArriveVo.secondBusSeconds--;
                }


                if (busRefreshingTimer.getTick() <= 0) {
                    busRefreshingTimer.stopRunning();
                    this.busRefreshingTimer = null;
                    // Runs on the timer thread: the show methods call hideBusArrivalInfoView with
                    // the timer already null and start a new fetch, whose result builds a fresh
                    // popup and timer.
                    doRefreshArrivalInfo();
                } else {
                    refreshBusArrivalInfo(busRefreshingTimer.getViewGroup(), busArriveVo);
                }
            }
        }
    }

    /**
     * The subway counterpart of tickBusArrivalInfo, driven by the subway timer. It follows the
     * same stop rule, 0-second floor and 30-tick refetch.
     */
    public void tickSubwayArrivalInfo() {
        // Read once: the UI thread may null the field between the checks below.
        TransportTimer busRefreshingTimer = this.busRefreshingTimer;


        if (busRefreshingTimer != null) {


            if (busRefreshingTimer.isRunning()) {


                SubwayArrivalVo subwayArrivalVo = (SubwayArrivalVo) busRefreshingTimer.getData();

                if (subwayArrivalVo.firstAvailable == false && subwayArrivalVo.secondAvailable == false) {
                    busRefreshingTimer.stopRunning();
                    this.busRefreshingTimer = null;
                    return;
                }

                if (subwayArrivalVo.firstBusSeconds > 0) {
                    subwayArrivalVo.firstBusSeconds--;
                }

                if (subwayArrivalVo.secondBusSeconds > 0) {
                    subwayArrivalVo.secondBusSeconds--;
                }


                if (busRefreshingTimer.getTick() <= 0) {
                    busRefreshingTimer.stopRunning();
                    this.busRefreshingTimer = null;
                    doRefreshArrivalInfo();
                } else {
                    refreshSubwayArrivalInfo(busRefreshingTimer.getViewGroup(), subwayArrivalVo);
                }
            }
        }
    }


    /**
     * The last arrival query; the bus branch of doRefreshArrivalInfo is chosen only when both
     * currentBusIDs and currentBusNos are non-null.
     */
    private String currentStationID = "";
    private List<String> currentBusNos = null;
    private String currentTransportationID = "";
    private List<String> currentBusIDs = null;
    private boolean currentUpway = false;

    /**
     * Shared by the popup refresh button and by tick expiry, so both repeat whichever query, bus
     * or subway, was made last.
     */
    public void doRefreshArrivalInfo() {
        if (currentBusIDs != null && currentBusNos != null) {
            showBusArrivalInfoView(currentStationID, currentBusNos, currentTransportationID, currentBusIDs);
        } else {
            showSubwayArrivalInfoView(currentTransportationID, currentUpway);
        }
    }

    /**
     * Posts the update to the UI thread because it is called from the timer thread. Each arrival
     * shows one of three labels. 0 seconds gets the departed label and 1 to 30 seconds the
     * arriving-soon label. Longer times are shown as minutes and seconds, e.g. 135 gives "2분 15초"
     * and 45 gives "45초", because a zero minute part is left out.
     */
    public void refreshSubwayArrivalInfo(final ViewGroup parentView, final SubwayArrivalVo vo) {

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The views are looked up on every call, so the popup layout must keep these ids
                // inside bus_station_group_view.
                TextView traffic_msg_textView = parentView.findViewById(R.id.traffic_msg_textView);
                traffic_msg_textView.setText(vo.subwayName + " 도착 정보");

                TextView traffic_time_textView = parentView.findViewById(R.id.traffic_time_textView);

                TextView traffic_msg_station_textView = parentView.findViewById(R.id.traffic_msg_station_textView);
                TextView traffic_msg_status_textView = parentView.findViewById(R.id.traffic_msg_status_textView);

                TextView traffic_time_textView2 = parentView.findViewById(R.id.traffic_time_textView2);

                TextView traffic_msg_station_textView2 = parentView.findViewById(R.id.traffic_msg_station_textView2);
                TextView traffic_msg_status_textView2 = parentView.findViewById(R.id.traffic_msg_status_textView2);


                if (vo.firstAvailable) {

                    if (vo.firstBusSeconds == 0) {
                        traffic_time_textView.setText("출발함");
                    } else if (vo.firstBusSeconds <= 30) {
                        traffic_time_textView.setText("곧도착");
                    } else {
                        long minutes = vo.firstBusSeconds / 60;
                        long seconds = vo.firstBusSeconds % 60;
                        traffic_time_textView.setText((minutes >= 1 ? minutes + "분 " : "") + seconds + "초");
                    }

                    traffic_msg_station_textView.setText(String.format("%s행 %s", vo.firstHead, vo.firstType));
                    traffic_msg_status_textView.setText("");
                } else {

                    traffic_time_textView.setText("운행종료");
                    traffic_msg_station_textView.setText("");
                    traffic_msg_status_textView.setText("");
                }

                if (vo.secondAvailable) {

                    if (vo.secondBusSeconds == 0) {
                        traffic_time_textView2.setText("출발함");
                    } else if (vo.secondBusSeconds <= 30) {
                        traffic_time_textView2.setText("곧도착");
                    } else {
                        long minutes = vo.secondBusSeconds / 60;
                        long seconds = vo.secondBusSeconds % 60;
                        traffic_time_textView2.setText((minutes >= 1 ? minutes + "분 " : "") + seconds + "초");
                    }

                    traffic_msg_station_textView2.setText(String.format("%s행 %s", vo.secondHead, vo.secondType));
                    traffic_msg_status_textView2.setText("");
                } else {

                    traffic_time_textView2.setText("운행종료");
                    traffic_msg_station_textView2.setText("");
                    traffic_msg_status_textView2.setText("");
                }
            }
        });

    }

    /**
     * Formats arrivals the same way as the subway version. The scheduled-time text appears only
     * above 30 seconds, and the status text reflects the full-bus flag. For a bus that is not
     * running, the label is picked by which phrase firstBusTime contains, checking "없음" before
     * "출발" and otherwise falling back to the end-of-service label.
     */
    public void refreshBusArrivalInfo(final ViewGroup parentView, final BusArriveVo vo) {

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                TextView traffic_msg_textView = parentView.findViewById(R.id.traffic_msg_textView);
                traffic_msg_textView.setText(vo.busNumber + " 도착 정보");

                TextView traffic_time_textView = parentView.findViewById(R.id.traffic_time_textView);

                TextView traffic_msg_station_textView = parentView.findViewById(R.id.traffic_msg_station_textView);
                TextView traffic_msg_status_textView = parentView.findViewById(R.id.traffic_msg_status_textView);

                TextView traffic_time_textView2 = parentView.findViewById(R.id.traffic_time_textView2);

                TextView traffic_msg_station_textView2 = parentView.findViewById(R.id.traffic_msg_station_textView2);
                TextView traffic_msg_status_textView2 = parentView.findViewById(R.id.traffic_msg_status_textView2);


                if (vo.firstBusAvailable) {

                    if (vo.firstBusSeconds == 0) {
                        traffic_time_textView.setText("출발함");
                        traffic_msg_station_textView.setText("");
                    } else if (vo.firstBusSeconds <= 30) {
                        traffic_time_textView.setText("곧도착");
                        traffic_msg_station_textView.setText("");
                    } else {
                        long minutes = vo.firstBusSeconds / 60;
                        long seconds = vo.firstBusSeconds % 60;
                        traffic_time_textView.setText((minutes >= 1 ? minutes + "분 " : "") + seconds + "초");
                        traffic_msg_station_textView.setText(vo.firstBusTime);
                    }
                    traffic_msg_status_textView.setText(vo.firstFullBus ? "혼잡" : "여유");
                } else {


                    if (vo.firstBusTime.indexOf("없음") != -1) {
                        traffic_time_textView.setText("운행정보없음");
                    } else if (vo.firstBusTime.indexOf("출발") != -1) {
                        traffic_time_textView.setText("운행준비중");
                    } else {
                        traffic_time_textView.setText("운행종료");
                    }
                    traffic_msg_station_textView.setText("");
                    traffic_msg_status_textView.setText("");
                }

                if (vo.secondBusAvailable) {

                    if (vo.secondBusSeconds == 0) {
                        traffic_time_textView2.setText("출발함");
                        traffic_msg_station_textView2.setText("");
                    } else if (vo.secondBusSeconds <= 30) {
                        traffic_time_textView2.setText("곧도착");
                        traffic_msg_station_textView2.setText("");
                    } else {
                        long minutes = vo.secondBusSeconds / 60;
                        long seconds = vo.secondBusSeconds % 60;
                        traffic_time_textView2.setText((minutes >= 1 ? minutes + "분 " : "") + seconds + "초");
                        traffic_msg_station_textView2.setText(vo.secondBusTime);
                    }
                    traffic_msg_status_textView2.setText(vo.secondFullBus ? "혼잡" : "여유");
                } else {
                    if (vo.secondBusTime.indexOf("없음") != -1) {
                        traffic_time_textView2.setText("운행정보없음");
                    } else if (vo.secondBusTime.indexOf("출발") != -1) {
                        traffic_time_textView2.setText("운행준비중");
                    } else {
                        traffic_time_textView2.setText("운행종료");
                    }
                    traffic_msg_station_textView2.setText("");
                    traffic_msg_status_textView2.setText("");
                }
            }
        });

    }


    private void setSubwaySearchData(final SubwayArrivalVo vo) {
        // A result that arrives while another popup is open replaces it and its timer.
        hideBusArrivalInfoView();
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each result inflates a new popup layout instead of reusing the previous one.
        View popupView = layoutInflater.inflate(R.layout.traffic_popup_window, null);


        final ViewGroup parentView = popupView.findViewById(R.id.bus_station_group_view);


        refreshSubwayArrivalInfo(parentView, vo);


        ImageButton imageButton = parentView.findViewById(R.id.traffic_refresh_btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRefreshArrivalInfo();
            }
        });

        // The popup is made non-focusable, so the map behind it still receives touches.
        transportPopupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);

        final int popoverPosY = context.getResources().getDimensionPixelOffset(R.dimen.popoverPosY);
        transportPopupWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, popoverPosY);

        // The accessors are synchronized because the UI thread and the timer thread both read
        // running and tick. stopRunning interrupts the one-second sleep; after that, one last tick
        // call finds isRunning false and does nothing, and the loop exits.
        busRefreshingTimer = new TransportTimer() {
            private boolean running = true;
            private int tick = 30;

            public synchronized boolean isRunning() {
                return running;
            }

            public synchronized void stopRunning() {
                running = false;
                interrupt();
            }

            @Override
            synchronized Object getData() {
                return vo;
            }

            synchronized int getTick() {
                return tick;
            }

            synchronized void decreaseTick() {
                tick--;
            }

            @Override
            synchronized ViewGroup getViewGroup() {
                return parentView;
            }

            public void run() {
                // This Thread was created without a Runnable, so super.run() does nothing and the
                // loop below is the whole body.
                super.run();

                while (isRunning()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    tickSubwayArrivalInfo();
                    decreaseTick();
                }
            }
        };
        busRefreshingTimer.start();
    }

    /**
     * Orders the arrivals so the best one comes first. Entries whose first bus is not running go
     * last, and the rest are sorted by first-bus seconds, then by second-bus seconds. For example,
     * A running in 120 s, B running in 60 s and C not running sort as B, A, C. The list must not
     * be empty, because element 0 is read.
     */
    private void setBusSearchData(List<BusArriveVo> arrivals) {
        // A result that arrives while another popup is open replaces it and its timer.
        hideBusArrivalInfoView();


        Collections.sort(arrivals, new Comparator<BusArriveVo>() {
            @Override
            public int compare(BusArriveVo busArriveVo, BusArriveVo t1) {

                if (busArriveVo.firstBusAvailable == false) {
                    return t1.firstBusAvailable ? 1 : 0;
                }

                if (t1.firstBusAvailable == false) {
                    return -1;
                }

                if (busArriveVo.firstBusSeconds == t1.firstBusSeconds) {
                    return busArriveVo.secondBusSeconds - t1.secondBusSeconds;
                }

                return busArriveVo.firstBusSeconds - t1.firstBusSeconds;


            }
        });

        // Only the top entry is shown and counted down; the other routes at the stop are dropped.
        final BusArriveVo vo = arrivals.get(0);


        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.traffic_popup_window, null);


        final ViewGroup parentView = popupView.findViewById(R.id.bus_station_group_view);


        refreshBusArrivalInfo(parentView, vo);


        ImageButton imageButton = parentView.findViewById(R.id.traffic_refresh_btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRefreshArrivalInfo();
            }
        });

        transportPopupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);

        final int popoverPosY = context.getResources().getDimensionPixelOffset(R.dimen.popoverPosY);
        transportPopupWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, popoverPosY);

        // The bus counterpart of the subway timer: a one-second loop that calls tickBusArrivalInfo
        // and then decreases tick from 30.
        busRefreshingTimer = new TransportTimer() {
            private boolean running = true;
            private int tick = 30;

            public synchronized boolean isRunning() {
                return running;
            }

            public synchronized void stopRunning() {
                running = false;
                interrupt();
            }

            @Override
            synchronized Object getData() {
                return vo;
            }

            synchronized int getTick() {
                return tick;
            }

            synchronized void decreaseTick() {
                tick--;
            }

            @Override
            synchronized ViewGroup getViewGroup() {
                return parentView;
            }

            public void run() {
                super.run();

                while (isRunning()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    tickBusArrivalInfo();
                    decreaseTick();
                }
            }
        };
        busRefreshingTimer.start();
    }


    /**
     * Gives the arithmetic mean of both coordinates, built as the smaller latitude plus half the
     * gap and the larger longitude minus half the gap. For example, (37.0, 127.0) and (37.2,
     * 126.8) give (37.1, 126.9).
     */
    private LatLng getCenter(LatLng one, LatLng two) {
        double latitudeDifference = Math.abs(two.latitude - one.latitude);
        double longitudeDifference = Math.abs(two.longitude - one.longitude);

        double resultLatitude = (two.latitude > one.latitude ? one.latitude : two.latitude) + latitudeDifference / 2;

        double resultLongitude = (two.longitude < one.longitude ? one.longitude : two.longitude) - longitudeDifference / 2;

        return new LatLng(resultLatitude, resultLongitude);//lattitude and longitude of center.
    }

    /**
     * Sizes the bitmap to the text: the width is the measured width rounded, and the height is
     * ascent plus descent. Drawing at a baseline of minus ascent puts the tallest glyphs at the
     * top edge. Callers pass a number followed by "m", so the width is never zero.
     */
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        Typeface font = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5F); // round
        int height = (int) (baseline + paint.descent() + 0.5F);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    /**
     * Only the destination marker is tagged with a SearchResultVo, so only its info window starts
     * a call.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        Object tag = marker.getTag();
        if (tag != null && tag instanceof SearchResultVo) {
            C.showCall(context, (SearchResultVo) tag);
        }
    }

    /**
     * A suspension is ignored; nothing here requests updates again.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A Thread with abstract accessors, so the tick methods can read the countdown state, the data
     * and the popup view the same way for either timer. Both implementations are the anonymous
     * classes in setSubwaySearchData and setBusSearchData.
     */
    private abstract class TransportTimer extends Thread {

        abstract boolean isRunning();

        abstract void stopRunning();

        abstract Object getData();

        abstract int getTick();

        abstract void decreaseTick();

        abstract ViewGroup getViewGroup();

    }


}
