package com.meltaria.mano.phone114;

import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltaria.mano.phone114.db.LocationDao;
import com.meltaria.mano.phone114.db.RecentCallDao;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

/**
 * Starts the app as a user finds it: stand-in servers up, a fresh database, and what the phone
 * would report (permission, location) set before launch.
 */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A returning user: the first-run popups were answered before. */
    static MainActivity launch() {
        // commit writes before returning, so the launch sees the flag.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("first_permission_check_completed", true).commit();
        return launchFirstRun();
    }

    static MainActivity launchFirstRun() {
        try {
            StandInServers.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The DAOs keep the first context they get; each test has a new application and files.
        for (Class<?> dao : new Class<?>[] {RecentCallDao.class, LocationDao.class}) {
            // The field names instance and helper must match the DAO classes, or reflection fails.
            Object instance = ReflectionHelpers.getStaticField(dao, "instance");
            if (instance != null) {
                ((SQLiteOpenHelper) ReflectionHelpers.getField(instance, "helper")).close();
                ReflectionHelpers.setStaticField(dao, "instance", null);
            }
        }
        // Cleared before launch so the log holds only the requests this launch makes.
        StandInServers.requests().clear();
        // setup runs create, start, resume and visible in order.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what the launch posted to the main looper, such as the first-run popup.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The last app launched; tests pause and resume it as the system does around its screens. */
    static ActivityController<MainActivity> controller;

    /** Grants location while the app is away, as in the system's app settings screen. */
    static void grantLocationInSettings() {
        // Paused first, so that resume sees the new permission state as on a return from the
        // settings screen.
        controller.pause();
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        controller.resume();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the system's location permission request; the app pauses while the system asks. */
    static void answerPermissionRequest(boolean grant) {
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        controller.pause();
        if (grant) {
            Shadows.shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        // The two-element result array assumes two permissions were requested, both given the same
        // answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result, result});
        controller.resume();
        ShadowLooper.idleMainLooper();
    }

    static void grantLocation(double latitude, double longitude) {
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fix(latitude, longitude);
    }

    /** The device reports a new network location fix. */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Runs the main looper until the condition holds, as background requests answer. */
    static void waitUntil(String what, BooleanSupplier condition) {
        // 15 seconds by default.
        waitUntil(what, 15000, condition);
    }

    static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms, running posted main-thread work before each check, and fails once the
        // deadline passes.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets background work run for a while, then runs what it posted to the main thread. */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowLooper.idleMainLooper();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Views that are not visible are skipped, along with all their children.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
