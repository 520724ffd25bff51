/*
 * Checks which MRAID features FeatureSupport reports, naming them through
 * MraidController.Feature.fromString. It checks first on a bare Robolectric activity, then after
 * granting SMS and calendar permissions and registering an app for ACTION_DIAL. The setup nulls
 * five static fields of FeatureSupport by reflection before building a fresh activity, so each
 * test starts with no stored answers.
 */
package net.daum.adam.publisher.impl.mraid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeatureSupportTest {
    private Activity activity;

    @Before
    public void forgetAnswers() {
        // the answers are kept per process; each test is a new device
        for (String field : new String[] {"smsSupported", "telSupported", "calendarSupported", "storePictureSupported", "inlineVideoSupported"}) {
            ReflectionHelpers.setStaticField(FeatureSupport.class, field, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private boolean supports(String name) {
        // A feature name has to match fromString exactly: storePicture is supported, while
        // storepicture in lower case gives false.
        return new FeatureSupport(activity).isSupported(MraidController.Feature.fromString(name));
    }

    @Test
    public void aBareDeviceStoresPicturesAndPlaysVideoInAcceleratedWindows() {
        assertFalse(supports("tel"));
        assertFalse(supports("sms"));
        assertFalse(supports("calendar"));
        assertTrue(supports("inlineVideo"));
        assertTrue(supports("storePicture"));
        assertFalse(supports("storepicture"));
    }

    @Test
    public void permissionsOrAppThatHandleItTurnFeaturesOn() {
        // Granting these permissions and registering a handler for a tel: dial intent together
        // turn tel, sms and calendar on.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:01011112222")), dialer);

        assertTrue(supports("tel"));
        assertTrue(supports("sms"));
        assertTrue(supports("calendar"));
        // not an activity: no window to play video in
        assertFalse(new FeatureSupport(activity.getApplication()).isSupported(MraidController.Feature.inlineVideo));
    }
}
