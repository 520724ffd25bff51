/*
 * Tracks the device's position through Android's LocationManager and turns it into a Korean
 * administrative area name. init checks both location permissions, seeds currentLocation from the
 * last known fix and registers this listener. The first update then replaces that fix and
 * unregisters the listener. setCriteria picks how many area levels getCriteria returns, and
 * getCriteria reverse geocodes the stored location, so init must run and yield a fix first.
 */
package com.meltaria.mano.phone114.gps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.meltaria.mano.phone114.C;

import java.util.List;
import java.util.Locale;

public class GPSManager implements LocationListener {

    private LocationManager locationManager;
    private Location currentLocation = null;
    private String currentSearchCriteria = null;

    /**
     * True only when both fine and coarse location permissions are granted. If either is missing,
     * it returns false.
     */
    public static boolean checkPermission(Context con) {

        boolean permissionGranted = false;
        if (ActivityCompat.checkSelfPermission(con,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(con,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        }

        return permissionGranted;
    }

    /**
     * Without permission it returns before locationManager is assigned, so destroy does nothing
     * and currentLocation stays null.
     */
    public void init(Context con) {

        if(GPSManager.checkPermission(con) == false)
            return;

        locationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (isGPSEnabled) {
            // On the GPS branch, the first fix is seeded from the GPS provider's last known
            // location.
            currentLocation = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A zero minimum time and distance ask for every update, but onLocationChanged
            // unregisters after the first one.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, this);
        }

        // 현재 네트워크 상태 값 알아오기
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // 네트워크 정보로 부터 위치값 가져오기
        if (isNetworkEnabled) {
            // This runs after the GPS branch, so when both providers are enabled the network's
            // last known fix replaces the GPS one, even if it is null.
            currentLocation = locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }

    /**
     * Does nothing if init never obtained a LocationManager.
     */
    public void destroy(Context con) {
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    /**
     * Expected to match C.PREF_SI_KEY, PREF_GU_KEY or PREF_DONG_KEY. Any other value makes
     * getCriteria return an empty string for Korean addresses.
     */
    public void setCriteria(String criteria) {
        currentSearchCriteria = criteria;
    }

    /**
     * Asks for up to two Korean-locale addresses for currentLocation, keeps the one with the
     * shortest string form, and joins its first two nonblank address lines with spaces. The joined
     * text is split into words, and words are picked per the criteria. Any exception, including a
     * null currentLocation, yields an empty string.
     */
    public String getCriteria(Context con) {

        Geocoder geocoder = new Geocoder(con, Locale.KOREAN);

        try {
            List<Address> resultList = geocoder.getFromLocation(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude(), 2);

            Address address = null;
            StringBuffer strBuffer = new StringBuffer();
            if (resultList.isEmpty() == false) {

                // keep the shortest address among the results
                for (int i = 0; i < resultList.size(); i++) {

                    if (address == null)
                        address = resultList.get(i);
                    else {
                        Log.e("TEST", "" + resultList.get(i).getMaxAddressLineIndex());
                        // Strictly shorter toString wins, so on a tie the earlier result stays.
                        if (address.toString().length() > resultList.get(i).toString().length())
                            address = resultList.get(i);
                    }
                }

                for (int i = 0; i < 2; i++) {
                    String addressLine = address.getAddressLine(i);
                    if (addressLine != null && addressLine.trim().length() > 0)
                        strBuffer.append(addressLine + " ");
                }
            }

            String location = strBuffer.toString();
            Log.e("TEST", location);
            // An empty buffer splits to a single empty word, so a geocoder with no results ends up
            // returning an empty string.
            String[] locations = location.split(" ");

            // Example: "대한민국 서울특별시 강남구 역삼동 " splits into four words. SI returns word 1, GU returns
            // words 1 and 2, and DONG returns words 1 to 3, each dropping the country word.
            if (location.startsWith("대한민국") || location.startsWith("한국")) {

                if (C.PREF_SI_KEY.equals(currentSearchCriteria)) {
                    if (locations.length >= 2)
                        return locations[1];
                    else
                        return "";
                } else if (C.PREF_GU_KEY.equals(currentSearchCriteria)) {
                    if (locations.length >= 3)
                        return locations[1] + " " + locations[2];
                    else if (locations.length >= 2)
                        return locations[1];
                    else
                        return "";
                } else if (C.PREF_DONG_KEY.equals(currentSearchCriteria)) {
                    if (locations.length >= 4)
                        return locations[1] + " " + locations[2] + " "
                                + locations[3];
                    else if (locations.length >= 3)
                        return locations[1] + " " + locations[2];
                    else if (locations.length >= 2)
                        return locations[1];
                    else
                        return "";
                } else
                    return "";
            }else
                return locations[0];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stores the first fix and stops all updates, so currentLocation stays fixed until init runs
     * again.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;

        locationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public Location getCurrentLocation() {
        return currentLocation;
    }
}
