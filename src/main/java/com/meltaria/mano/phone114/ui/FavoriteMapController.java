/*
 * Drives a map screen that turns the user's position into address words and searches nearby
 * places. Each result is drawn as a labelled marker, plus one marker at the user's position.
 * initMap requests the map, onMapReady builds and connects the location client, and onConnected
 * passes the last known fix to onLocationChanged and subscribes to updates. The search runs on a
 * worker thread and takes its source from the favorite_search_index preference; its callbacks
 * clear and redraw the map, close the progress dialog and allow it again for the next search.
 * Tapping a result marker records the result and opens NavigationActivity, while tapping any other
 * marker or the my-location button asks for a new search.
 */
package com.meltaria.mano.phone114.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.meltaria.mano.phone114.MainActivity;
import com.meltaria.mano.phone114.R;
import com.meltaria.mano.phone114.data.FavoriteListener;
import com.meltaria.mano.phone114.data.KakaoFavoriteSearchThread;
import com.meltaria.mano.phone114.data.SearchResultVo;
import com.meltaria.mano.phone114.geo.DummyGeoTrans;
import com.meltaria.mano.phone114.geo.GeoTrans;
import com.meltaria.mano.phone114.geo.GeoTransPoint;
import com.meltaria.mano.phone114.navi.NavigationActivity;
import com.meltaria.mano.phone114.pharmacy.POpenDataManager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows nearby results around the user's location on a Google map. The map loads asynchronously,
 * then the location client connects and streams location updates. While refreshFavorite is true,
 * a location update recenters the map and runs one search.
 */
public class FavoriteMapController implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMarkerClickListener {

    /**
     * Both fine and coarse grants are needed. If either is missing, onMapReady leaves the
     * my-location layer off and onConnected requests no updates.
     */
    public static boolean checkPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Kept as an Activity because the search callbacks use runOnUiThread, onMarkerClick casts it
     * to MainActivity, and activities are started from it.
     */
    private Activity context;

    /**
     * Created in onMapReady right after googleMap is stored, so whenever googleMap is non-null
     * this is too; setRefreshFavorite relies on that.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private GoogleMap googleMap;
    /**
     * Latest fix seen by onLocationChanged. The search callbacks read it when they run, so the
     * user marker goes to the newest position, which may differ from the one that was searched.
     */
    private LatLng myLocation;
    /**
     * Set once location updates are requested; while it is true, initMap does not request the map
     * again. onStop clears it.
     */
    private AtomicBoolean inited = new AtomicBoolean(false);
    private MapFragment mapFragment;
    /**
     * Starts true so the first location fix triggers a search. Each search clears it as it starts,
     * and its result or failure sets it to false again.
     */
    private AtomicBoolean refreshFavorite = new AtomicBoolean(true);

    /**
     * Gates showProgressDialog: while false, no dialog appears. It starts false, each finished
     * search sets it true, and onStop sets it false again.
     */
    public void setProgressBarVisible(boolean visible) {
        progressBarVisible.set(visible);
    }

    /**
     * At most one dialog exists at a time: showProgressDialog builds one only while this is null,
     * and hideProgressDialog resets it to null.
     */
    private Dialog dialog = null;

    private AtomicBoolean progressBarVisible = new AtomicBoolean(false);

    /**
     * Does nothing if the flag is off or a dialog already exists. If show() throws, the error is
     * swallowed and the reference is kept, so no other dialog is built until hideProgressDialog
     * clears it.
     */
    public void showProgressDialog(Context c, String message) {

        if (!progressBarVisible.get()) {
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(c);
            ((ProgressDialog) dialog).setMessage(message);
            dialog.setCancelable(false);
            try {
                dialog.show();
            } catch (Throwable e) {
            }
        }
    }


    /**
     * Every path ends with the reference set to null, even when dismiss throws, so the next
     * showProgressDialog call can build a fresh dialog.
     */
    public void hideProgressDialog() {

        if (dialog != null) {
            if (dialog.isShowing()) {
                try {

                    dialog.dismiss();
                    dialog = null;
                } catch (IllegalArgumentException ie) {

                    dialog = null;
                } catch (Exception e) {
                    dialog = null;
                } catch (Throwable r) {
                    dialog = null;

                }
            } else {
                dialog = null;
            }
        }
    }


    public FavoriteMapController(Activity context) {
        this.context = context;
    }


    /**
     * The fragment is always stored, but the map is requested only while updates are not running;
     * onMapReady then finishes the setup.
     */
    public void initMap(MapFragment fragment) {
        this.mapFragment = fragment;
        if (!inited.get()) {
            mapFragment.getMapAsync(mapCallback);
        }
    }


    /**
     * Flags are reset if the client is connected or still connecting; a client still connecting is
     * disconnected too, so it never requests updates after the stop.
     */
    public void onStop() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.disconnect();
                inited.set(false);
                progressBarVisible.set(false);
            }
        }
    }

    /**
     * Runs once the map has loaded. It wires marker and button clicks, builds the location request
     * and client, and calls connect, which leads to onConnected.
     */
    private OnMapReadyCallback mapCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            FavoriteMapController.this.googleMap = googleMap;
            // Without both permissions the map still works, but the blue dot, compass and
            // my-location button stay off.
            if (checkPermission(context)) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            }

            googleMap.setOnMarkerClickListener(FavoriteMapController.this);
            googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    setRefreshFavorite();
                    // Returning false keeps the map's own handling, so the camera also moves to
                    // the user's location.
                    return false;
                }
            });

            // LocationRequest를 생성
            mLocationRequest = LocationRequest.create();
            // 업데이트 간격 0.5초
            mLocationRequest.setInterval(500L);
            // 가장 빠른 업데이트 간격 0.1초
            mLocationRequest.setFastestInterval(100L);


            // This controller receives both the connected and the failed callbacks. Each time the
            // map becomes ready, a new client is built.
            mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                    .addConnectionCallbacks(FavoriteMapController.this).addOnConnectionFailedListener(FavoriteMapController.this)
                    .build();
            // GoogleApiClient 접속을 시작합니다. (onConnected 실행)
            mGoogleApiClient.connect();
        }
    };

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // Without permission there are no updates and no search, so any open dialog is closed.
        if (checkPermission(context)) {
            if (mGoogleApiClient != null) {
                if (mGoogleApiClient.isConnected()) {
                    Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (location != null) {
                        // The cached fix starts a search at once instead of waiting for the first
                        // update. Setting the flag true afterwards means the next update also runs
                        // a search, even if this one has not finished.
                        onLocationChanged(location);
                        refreshFavorite.set(true);
                    }

                    // inited becomes true only if the subscription does not throw; otherwise it
                    // stays false and a later initMap requests the map again.
                    try {
                        LocationServices.FusedLocationApi.
                                requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                        inited.set(true);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                }
            }
        } else {
            hideProgressDialog();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // With the connection gone no search will finish, so the dialog is closed.
        hideProgressDialog();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection gives no location, so the dialog is closed here as well.
        hideProgressDialog();

    }

    /**
     * Fires every 0.5 s or faster, but the search branch runs only while refreshFavorite is true.
     * Geocoding and network calls run on a new background thread.
     */
    @Override
    public void onLocationChanged(final Location location) {
        // Stored before the flag check, so the newest position is kept even when no search runs.
        myLocation = new LatLng(location.getLatitude(), location.getLongitude());

        // Cleared as the search starts, so updates that arrive while it runs start no other.
        if (refreshFavorite.compareAndSet(true, false)) {

            // Zoom 15 centers the view on the fix before searching; the dialog appears only if
            // progressBarVisible is true.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 15.0F));
            showProgressDialog(context, "근처 정보를 검색중 입니다 ...");
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // All three stay empty if geocoding throws or returns nothing, or if the
                    // address has too few words.
                    String searchKey = "";
                    String fAddr = "";
                    String pharmacyAddr = "";
                    Geocoder geocoder = new Geocoder(context, Locale.KOREAN);
                    try {

                        // Asks for up to 5 candidates. Geocoder may use the network, which is why
                        // this runs off the main thread.
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
                        StringBuffer sb = new StringBuffer();

                        if (addresses.isEmpty() == false) {
                            // 가장 짧은 주소를 사용
                            Address address = null;
                            // Keeps the candidate whose toString is shortest; on a tie the earlier
                            // one stays, because only a strictly longer current choice is
                            // replaced.
                            for (int i = 0; i < addresses.size(); i++) {
                                if (address == null) {
                                    address = addresses.get(i);
                                } else {
                                    if (address.toString().length() > addresses.get(i).toString().length()) {
                                        address = addresses.get(i);
                                    }
                                }
                            }
                            // Joins the first two address lines, each followed by a space, and
                            // skips lines that are null or blank.
                            for (int k = 0; k < 2; k++) {
                                String buf = address.getAddressLine(k);
                                if (buf != null && buf.trim().length() > 0) {
                                    sb.append(buf + " ");
                                }
                            }

                        }
                        String adr = sb.toString();
                        // Example: "대한민국 서울특별시 강남구 역삼동 " splits into 4 words, since the trailing
                        // empty word is dropped, giving pharmacyAddr "강남구", fAddr "강남구 역삼동" and
                        // searchKey "서울특별시 강남구".
                        String[] hangulAddress = adr.split(" ");
                        // Word 0 is the country and is skipped. With three words, fAddr loses its
                        // last word and the other two match the four-word case. With two words,
                        // all three become word 1. With one word, all three stay empty.
                        if (adr.startsWith("대한민국") || adr.startsWith("한국")) {
                            if (hangulAddress.length >= 4) {
                                pharmacyAddr = hangulAddress[2];
                                fAddr = hangulAddress[2] + " " + hangulAddress[3];
                                searchKey = hangulAddress[1] + " " + hangulAddress[2];
                            } else if (hangulAddress.length >= 3) {
                                fAddr = hangulAddress[2];
                                pharmacyAddr = hangulAddress[2];
                                searchKey = hangulAddress[1] + " " + hangulAddress[2];
                            } else if (hangulAddress.length >= 2) {

                                fAddr = hangulAddress[1];
                                searchKey = hangulAddress[1];
                                pharmacyAddr = hangulAddress[1];
                            }
                        } else {
                            // Without the country prefix, the first word serves for all three. An
                            // empty buffer splits into one empty word, so all three stay empty.
                            fAddr = hangulAddress[0];
                            searchKey = fAddr;
                            pharmacyAddr = fAddr;
                        }
                    } catch (Exception e) {

                    }
                    // Mode 1 runs the Kakao search; mode 2 runs the POpenDataManager search. Any
                    // other value, including the default 0, runs no search and leaves the dialog
                    // unchanged.
                    int idx = PreferenceManager.getDefaultSharedPreferences(context).getInt("favorite_search_index", 0);
                    if (idx == 1) {
                        // Trimmed fAddr becomes the title of the user marker in both Kakao
                        // callbacks.
                        final String fAddr2 = fAddr.trim();
                        // kakao
                        KakaoFavoriteSearchThread kakaoFavoriteSearchThread = new KakaoFavoriteSearchThread(context, "맛집"
                                , location.getLongitude(), location.getLatitude(), new FavoriteListener() {
                            @Override
                            public void onSuccess(final List<SearchResultVo> result) {
                                // Removes every marker, including the previous user marker, before
                                // redrawing.
                                googleMap.clear();
                                for (SearchResultVo vo : result) {
                                    // Result coordinates go from KATEC to GEO through
                                    // DummyGeoTrans.convert and are then read as x = longitude,
                                    // y = latitude.
                                    GeoTransPoint gp = DummyGeoTrans.convert(GeoTrans.KATEC, GeoTrans.GEO, new GeoTransPoint(vo.getX(), vo.getY()));
                                    final double x = gp.getX();
                                    final double y = gp.getY();

                                    MarkerOptions options = new MarkerOptions();

                                    // LatLng takes latitude first, so the converted y goes before
                                    // x.
                                    options.position(new LatLng(y, x));


                                    // Example: category "cafe" and name "Blue" give "(cafe) Blue",
                                    // and the same text is drawn on the marker icon.
                                    String title = String.format("(%s) %s", vo.getCategory(), vo.getName());
                                    options.title(title);
                                    options.snippet(vo.getAddress());

                                    IconGenerator iconGenerator = new IconGenerator(context);
                                    iconGenerator.setColor(Color.parseColor("#D02196F3"));
                                    iconGenerator.setTextAppearance(R.style.colorWithWhite);
                                    Bitmap icon = iconGenerator.makeIcon(title);

                                    options.icon(BitmapDescriptorFactory.fromBitmap(icon));

                                    // The tag lets onMarkerClick tell result markers from the user
                                    // marker, which has none.
                                    googleMap.addMarker(options).setTag(vo);
                                }
                                //내위치 센터로 셋팅
                                MarkerOptions options = new MarkerOptions();
                                options.position(new LatLng(myLocation.latitude, myLocation.longitude));
                                options.title(fAddr2);
                                options.snippet("  근처 맛집");
                                // Its info window opens at once, so the area name shows without a
                                // tap.
                                googleMap.addMarker(options).showInfoWindow();
                                hideProgressDialog();
                                // Ends the search: the flag is cleared, so a refresh asked for
                                // while this search ran is dropped, and the dialog is allowed
                                // again for the next search.
                                refreshFavorite.set(false);
                                progressBarVisible.set(true);
                            }

                            @Override
                            public void onFail(Exception e) {
                                // On failure the old markers are still removed and only the user
                                // marker is drawn, with the same title and snippet as on success.
                                googleMap.clear();
                                Log.e("114", String.valueOf(e.getMessage()));
                                MarkerOptions options = new MarkerOptions();
                                options.position(new LatLng(myLocation.latitude, myLocation.longitude));
                                options.title(fAddr2);
                                options.snippet("  근처 맛집");
                                googleMap.addMarker(options).showInfoWindow();
                                hideProgressDialog();
                                refreshFavorite.set(false);
                                progressBarVisible.set(true);
                            }
                        });
                        // Starts the Kakao search on its own thread; the callbacks above finish
                        // the search.
                        kakaoFavoriteSearchThread.start();
                    } else if (idx == 2) {
                        // In this mode pharmacyAddr titles the user marker and searchKey is the
                        // query sent to POpenDataManager.
                        final String fAddr2 = pharmacyAddr.trim();
                        POpenDataManager.search(searchKey, new POpenDataManager.PResultListener() {
                            @Override
                            public void onSuccess(final List<SearchResultVo> result) {
                                // Map changes are posted to the main thread through runOnUiThread.
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        googleMap.clear();
                                        for (SearchResultVo vo : result) {
                                            MarkerOptions options = new MarkerOptions();
                                            // Here getX goes in as latitude and getY as longitude,
                                            // unlike the Kakao branch; onMarkerClick reads results
                                            // with isUseLatLon set the same way.
                                            options.position(new LatLng(vo.getX(), vo.getY()));
                                            options.title(vo.getName());
                                            options.snippet(vo.getAddress());

                                            IconGenerator iconGenerator = new IconGenerator(context);
                                            iconGenerator.setColor(Color.parseColor("#D02196F3"));
                                            iconGenerator.setTextAppearance(R.style.colorWithWhite);
                                            Bitmap icon = iconGenerator.makeIcon(vo.getName());

                                            options.icon(BitmapDescriptorFactory.fromBitmap(icon));
                                            googleMap.addMarker(options).setTag(vo);
                                        }

                                        MarkerOptions options = new MarkerOptions();
                                        options.position(new LatLng(myLocation.latitude, myLocation.longitude));
                                        options.title(fAddr2);
                                        options.snippet("근처 열린약국");


                                        // The user marker is added last, so its info window is the
                                        // one left open.
                                        googleMap.addMarker(options).showInfoWindow();
                                        hideProgressDialog();
                                        refreshFavorite.set(false);
                                        progressBarVisible.set(true);
                                    }
                                });
                            }

                            @Override
                            public void onFail(Exception e) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Only the user marker is redrawn, so a failed search
                                        // still leaves the area title on the map.
                                        googleMap.clear();
                                        //내위치 센터로 셋팅
                                        MarkerOptions options = new MarkerOptions();
                                        options.position(new LatLng(myLocation.latitude, myLocation.longitude));
                                        options.title(fAddr2);
                                        options.snippet("근처 열린약국");
                                        googleMap.addMarker(options).showInfoWindow();
                                        hideProgressDialog();
                                        refreshFavorite.set(false);
                                        progressBarVisible.set(true);
                                    }
                                });
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true below turns off the map's default marker handling, so the info window is
        // opened here by hand.
        marker.showInfoWindow();


        Object obj = marker.getTag();
        // Only result markers carry a SearchResultVo tag. The user marker has none, so tapping it
        // falls to the else branch and starts a new search.
        if (obj != null && obj instanceof SearchResultVo) {
            final SearchResultVo vo = (SearchResultVo) obj;
            ((MainActivity) context).getDelegator().addRecentCallData(vo);
            double x, y;
            // Both branches end with x as longitude and y as latitude: KATEC values are converted,
            // while lat/lon results hold latitude in getX and longitude in getY.
            if (vo.isUseLatLon() == false) {
                GeoTransPoint gp = DummyGeoTrans.convert(GeoTrans.KATEC, GeoTrans.GEO, new GeoTransPoint(vo.getX(), vo.getY()));
                x = gp.getX();
                y = gp.getY();
            } else {
                x = vo.getY();
                y = vo.getX();
            }
            Intent intent = new Intent(context, NavigationActivity.class);
            // The result is passed whole, so SearchResultVo must be a type putExtra accepts, such
            // as Serializable or Parcelable.
            intent.putExtra("extra_search_result", vo);
            intent.putExtra("extra_lat", y);
            intent.putExtra("extra_lon", x);
            context.startActivity(intent);
        } else {
            setRefreshFavorite();
        }
        return true;
    }

    /**
     * Sets the flag before looking up a location. If no fix exists, or the client is not connected,
     * the next location update performs the search.
     */
    public void setRefreshFavorite() {

        refreshFavorite.set(true);
        if (googleMap != null) {
            // Calling onLocationChanged directly starts the search from the cached fix without
            // waiting for the next update.
            if (checkPermission(context) && mGoogleApiClient.isConnected()) {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if (location != null) {
                    onLocationChanged(location);
                } else {
                    // With no cached fix, the my-location layer is turned off and back on 20 ms
                    // later on the calling thread. The flag stays set, so the next update runs the
                    // search.
                    googleMap.setMyLocationEnabled(false);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    googleMap.setMyLocationEnabled(true);

                }

            }
        }
    }
}
