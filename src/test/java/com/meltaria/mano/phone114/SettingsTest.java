/*
 * Robolectric tests of the app's location settings, launched through AppTestSupport. They walk the
 * first-run popups and the system permission answer, then check what each path leaves in the
 * default preferences, the GPS checkbox, the search hint and the pager. Later tests change
 * settings through checkboxes and spinners, then read them back after a relaunch or from the query
 * of the first request the app sends. tap and select hold the click-and-wait steps the tests
 * share.
 */
package com.meltaria.mano.phone114;

import static com.meltaria.mano.phone114.AppTestSupport.app;
import static com.meltaria.mano.phone114.AppTestSupport.launch;
import static com.meltaria.mano.phone114.AppTestSupport.launchFirstRun;
import static com.meltaria.mano.phone114.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SettingsTest {

    /**
     * Clicks buttonId in the latest popup and returns whatever popup is latest afterwards, which
     * is the same one when the click opens none; with no popup shown yet, the first call on popup
     * throws.
     */
    private static PopupWindow tap(MainActivity activity, int buttonId) {
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(buttonId).performClick();
        waitUntil("next step", () -> true);
        return Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Selects the first entry whose toString equals name and waits until the spinner reports it,
     * so later steps never read the old choice; a name that is not listed fails the test.
     */
    private static void select(MainActivity activity, int spinnerId, String name) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(name)) {
                spinner.setSelection(i);
                waitUntil(name + " selected", () -> spinner.getSelectedItem().toString().equals(name));
                return;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    /**
     * The expected hints differ in their example: it names a place on a plain launch, and drops it
     * after a granted first run or once the 동/읍 mode is picked.
     */
    private static String hint(MainActivity activity) {
        return ((SearchView) activity.findViewById(R.id.search_view)).getQueryHint().toString();
    }

    @Test
    public void firstRunAsksInTurnAndGrantingTurnsGpsSearchOn() {
        MainActivity activity = launchFirstRun();
        // The first OK on the opening popup brings up the permission notice, the second brings up
        // the location terms, and the third closes those before the permission answer below.
        PopupWindow permission = tap(activity, R.id.btn_ok_popup);
        assertTrue(AppTestSupport.texts(permission.getContentView()).get(0).startsWith("앱 접근 권한 안내"));
        PopupWindow law = tap(activity, R.id.btn_ok_popup);
        assertTrue(AppTestSupport.texts(law.getContentView()).get(0).startsWith("위치기반서비스 이용약관"));
        tap(activity, R.id.btn_ok_popup);

        AppTestSupport.answerPermissionRequest(true);

        // A default of false lets this pass only if granting stored true; the denial test uses
        // true for the opposite reason.
        assertTrue(prefs().getBoolean("search_current_location", false));
        assertTrue(((CheckBox) activity.findViewById(R.id.useGPSCheck)).isChecked());
        assertEquals("무엇을 찾고계신가요? 예) 피자", hint(activity));

        MainActivity again = launchFirstRun();
        // assertSame holds only if no popup was made after the terms popup, neither by the third
        // OK nor by this relaunch, so the questions are not asked again.
        assertSame(law, Shadows.shadowOf(again.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void cancellingOrDenyingTurnsGpsSearchOffAndOpensSettings() {
        MainActivity activity = launchFirstRun();
        tap(activity, R.id.btn_ok_popup);
        // Cancel on the permission notice, before the terms appear, ends in the same state as the
        // denied request below.
        tap(activity, R.id.btn_cancel_popup);

        assertFalse(prefs().getBoolean("search_current_location", true));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(SearchTest.errorMessage().startsWith("위치를 입력하여 상호를 검색할수 있습니다."));

        // Wipes what the first round stored so the second launch starts over; commit writes
        // synchronously, before the relaunch reads.
        prefs().edit().clear().commit();
        activity = launchFirstRun();
        tap(activity, R.id.btn_ok_popup);
        tap(activity, R.id.btn_ok_popup);
        tap(activity, R.id.btn_ok_popup);
        AppTestSupport.answerPermissionRequest(false);

        assertFalse(prefs().getBoolean("search_current_location", true));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(SearchTest.errorMessage().startsWith("위치를 입력하여 상호를 검색할수 있습니다."));
    }

    @Test
    public void settingsAreStoredAndComeBackOnTheNextStart() {
        MainActivity activity = launch();
        CheckBox gps = activity.findViewById(R.id.useGPSCheck);
        CheckBox region = activity.findViewById(R.id.autoLocationCheck);
        assertEquals("무엇을 찾고계신가요? 예) 삼성동 피자", hint(activity));

        // With no location grant yet, the click is refused: the box stays unchecked and a message
        // that location information is unavailable is shown.
        gps.performClick();
        assertFalse(gps.isChecked());
        assertTrue(SearchTest.errorMessage().startsWith("위치정보를 사용할 수 없습니다."));

        AppTestSupport.grantLocationInSettings();
        gps.performClick();
        assertTrue(gps.isChecked());
        assertTrue(activity.findViewById(R.id.useGPSModeSpinner).isEnabled());
        select(activity, R.id.useGPSModeSpinner, "동/읍");
        assertEquals("무엇을 찾고계신가요? 예) 피자", hint(activity));

        assertFalse(activity.findViewById(R.id.siSpinner).isEnabled());
        region.performClick();
        assertTrue(activity.findViewById(R.id.siSpinner).isEnabled());
        assertTrue(activity.findViewById(R.id.dongLabel).isEnabled());
        select(activity, R.id.siSpinner, "서울특별시");
        select(activity, R.id.guSpinner, "강남구");
        select(activity, R.id.dongSpinner, "역삼동");

        MainActivity again = launch();
        assertTrue(((CheckBox) again.findViewById(R.id.useGPSCheck)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.autoLocationCheck)).isChecked());
        assertEquals("동/읍", ((Spinner) again.findViewById(R.id.useGPSModeSpinner)).getSelectedItem().toString());
        assertEquals("서울특별시", ((Spinner) again.findViewById(R.id.siSpinner)).getSelectedItem().toString());
        assertEquals("강남구", ((Spinner) again.findViewById(R.id.guSpinner)).getSelectedItem().toString());
        assertEquals("역삼동", ((Spinner) again.findViewById(R.id.dongSpinner)).getSelectedItem().toString());
    }

    @Test
    public void searchWithTheSetRegionPrefixesItsNames() {
        MainActivity activity = launch();
        ((CheckBox) activity.findViewById(R.id.autoLocationCheck)).performClick();
        select(activity, R.id.siSpinner, "서울특별시");
        select(activity, R.id.guSpinner, "강남구");
        select(activity, R.id.dongSpinner, "역삼동");

        ListView list = SearchTest.search(activity, "피자");

        // The query carries the chosen names joined by spaces before the term, 서울특별시 강남구 역삼동 피자,
        // with further parameters after the &; the request itself is the failure message.
        assertTrue(StandInServers.requests().get(0), StandInServers.requests().get(0).contains("query=서울특별시 강남구 역삼동 피자&"));
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void searchByCurrentLocationPrefixesTheGeocodedArea() {
        AppTestSupport.grantLocation(37.4995, 127.0340);
        DeviceGeocoder.answer("대한민국 서울특별시 강남구 역삼동 736-1");
        MainActivity activity = launch();
        ((CheckBox) activity.findViewById(R.id.useGPSCheck)).performClick();

        ListView list = SearchTest.search(activity, "피자");

        // From the geocoded 대한민국 서울특별시 강남구 역삼동 736-1, the query keeps only 서울특별시 강남구 and drops the
        // country, neighbourhood and lot number, while the region search above keeps 역삼동.
        assertTrue(StandInServers.requests().get(0), StandInServers.requests().get(0).contains("query=서울특별시 강남구 피자&"));
        assertEquals(10, list.getAdapter().getCount());
    }
}
