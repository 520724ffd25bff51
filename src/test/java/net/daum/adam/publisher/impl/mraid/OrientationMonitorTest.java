/*
 * Registers three views with the OrientationMonitor of an activity: a plain View, a MraidView in
 * the default state and one set to EXPANDED. It then turns the display to 270 degrees and reports
 * a sensor angle of 265. The plain view must request layout at once; after 300 ms of main-looper
 * time, only the default-state ad has taken the new orientation.
 */
package net.daum.adam.publisher.impl.mraid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OrientationMonitorTest {

    @Test
    public void rotationLaysViewsOutAgainAndTurnsDefaultStateAds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        View plain = new View(activity);
        MraidView inDefault = new MraidView(activity);
        MraidView expanded = new MraidView(activity);
        expanded.getViewController().setViewState(MraidController.ViewState.EXPANDED);
        root.addView(plain);
        root.addView(inDefault);
        root.addView(expanded);
        activity.setContentView(root);
        // Lets the first layout finish, so a layout request seen after the rotation comes from the
        // monitor.
        ShadowLooper.idleMainLooper();

        OrientationMonitor monitor = OrientationMonitor.getInstance(activity);
        monitor.addView(plain);
        monitor.addView(inDefault);
        monitor.addView(expanded);

        Display display = activity.getWindowManager().getDefaultDisplay();
        Shadows.shadowOf(display).setRotation(Surface.ROTATION_270);
        monitor.onOrientationChanged(265);
        assertTrue(plain.isLayoutRequested());
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // ROTATION_270 reaches the ad as -90, that is 270 - 360.
        assertEquals(-90, inDefault.getViewController().getOrientation());
        assertEquals(-1, expanded.getViewController().getOrientation());
        monitor.releaseViews();
    }
}
