package com.meltaria.mano.phone114;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's reverse geocoder as a test sets it: every Geocoder the app makes answers with the
 * address given here (Robolectric's own shadow answers per Geocoder instance only).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * This is static, so one answer covers every Geocoder and stays in place for later tests until
     * answer is called again.
     */
    private static final List<Address> answer = new ArrayList<>();

    static void answer(String addressLine) {
        Address address = new Address(Locale.KOREA);
        address.setAddressLine(0, addressLine);
        answer.clear();
        answer.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // This returns a copy, so callers never change the shared answer, and maxResults 0 gives
        // an empty list.
        return new ArrayList<>(answer.subList(0, Math.min(maxResults, answer.size())));
    }
}
