/*
 * Checks the main screen's nearby map, which centres on the device and shows markers from searches
 * near its position once the food or pharmacy radio button is chosen. launchAt grants a location,
 * sets the DeviceGeocoder answer so every Geocoder in the app returns the given address, launches
 * and waits for the camera line. mapTexts and tapOnMap, shared with NavigationTest, read and click
 * the map fragment's child views by their text. Requests logged by StandInServers are checked for
 * their query parameters and counted to show when a search repeats.
 */
package com.meltaria.mano.phone114;

import static com.meltaria.mano.phone114.AppTestSupport.launch;
import static com.meltaria.mano.phone114.AppTestSupport.texts;
import static com.meltaria.mano.phone114.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meltaria.mano.phone114.data.SearchResultVo;
import com.meltaria.mano.phone114.db.RecentCallDao;
import com.meltaria.mano.phone114.navi.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class NearbyMapTest {

    static View mapView(Activity activity, int mapId) {
        // Looks the map up through the platform FragmentManager, so mapId must name a fragment
        // added through it.
        return activity.getFragmentManager().findFragmentById(mapId).getView();
    }

    static List<String> mapTexts(Activity activity, int mapId) {
        return texts(mapView(activity, mapId));
    }

    /** Taps the map line (marker label, info window or button) that shows this text. */
    static void tapOnMap(Activity activity, int mapId, String text) {
        // Only direct children of the map view are searched, and the text must match in full; the
        // first match is clicked.
        ViewGroup map = (ViewGroup) mapView(activity, mapId);
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                child.performClick();
                return;
            }
        }
        // The failure lists every text on the map, to show what was there instead.
        throw new AssertionError(text + " not on the map " + texts(map));
    }

    private static long restaurantSearches() {
        // Restaurant searches are told apart from other requests by their query parameter,
        // query=맛집.
        return StandInServers.requests().stream().filter(r -> r.contains("query=맛집")).count();
    }

    private static MainActivity launchAt(String address) {
        AppTestSupport.grantLocation(37.4995, 127.0340);
        // The geocoder answer is set before launch so the first address lookup already returns it.
        DeviceGeocoder.answer(address);
        MainActivity activity = launch();
        // The camera line at the granted position shows the first fix has reached the map.
        waitUntil("map centred", () -> mapTexts(activity, R.id.favorite_map).contains("37.49950, 127.03400 (15)"));
        return activity;
    }

    @Test
    public void nearbyRestaurantsShowAsMarkersAndOpenNavigation() {
        MainActivity activity = launchAt("대한민국 서울특별시 강남구 역삼동 736-1");
        ((RadioButton) activity.findViewById(R.id.favorite_food)).performClick();
        waitUntil("restaurant markers", () -> mapTexts(activity, R.id.favorite_map).contains("(피자) 피자스쿨 역삼점"));

        List<String> map = mapTexts(activity, R.id.favorite_map);
        // Markers read "(category) name"; the area marker shows 강남구 역삼동 from the geocoded address,
        // and a place of category 약국 is left off the food map.
        assertTrue(map.toString(), map.containsAll(List.of("(김밥) 김밥나라 역삼점", "강남구 역삼동", "강남구 역삼동\n  근처 맛집")));
        assertFalse(map.contains("(약국) 역삼약국"));
        // The first request searches around the device: x is the longitude 127.034, y the latitude
        // 37.4995, with radius 2000 and results sorted by distance.
        assertTrue(StandInServers.requests().get(0).contains("query=맛집&page=1&size=10&x=127.034&y=37.4995&radius=2000&sort=distance"));

        // fixes that arrive while the search asked for runs start no other search
        tapOnMap(activity, R.id.favorite_map, "내 위치");
        AppTestSupport.fix(37.4995, 127.0340);
        AppTestSupport.fix(37.4995, 127.0340);
        // Exactly two searches: the first one and the one the my-location tap starts, with the two
        // fixes adding none; the pause gives a third one time to show.
        waitUntil("searched again", () -> restaurantSearches() >= 2);
        AppTestSupport.pause(500);
        assertEquals(2, restaurantSearches());

        // A restaurant marker tap opens NavigationActivity with the place and position extras
        // 37.4995 and 127.0340, and puts the place first in the recent-call list.
        tapOnMap(activity, R.id.favorite_map, "(피자) 피자스쿨 역삼점");
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("피자스쿨 역삼점", ((SearchResultVo) intent.getSerializableExtra("extra_search_result")).getName());
        assertEquals(37.4995, intent.getDoubleExtra("extra_lat", 0), 1e-9);
        assertEquals(127.0340, intent.getDoubleExtra("extra_lon", 0), 1e-9);
        assertEquals("피자스쿨 역삼점", RecentCallDao.getInstance(activity).getDataList().get(0).getName());
    }

    @Test
    public void openPharmaciesShowForTheAreaAndTheMyLocationMarkerSearchesAgain() {
        MainActivity activity = launchAt("대한민국 서울특별시 강남구 역삼동 736-1");
        ((RadioButton) activity.findViewById(R.id.favorite_pharmacy)).performClick();
        waitUntil("pharmacy markers", () -> mapTexts(activity, R.id.favorite_map).contains("강남24시약국"));

        List<String> map = mapTexts(activity, R.id.favorite_map);
        // The pharmacy area marker reads the district then "근처 열린약국", and 종로중앙약국 is not shown.
        assertTrue(map.toString(), map.contains("강남구\n근처 열린약국"));
        assertFalse(map.contains("종로중앙약국"));
        String pharmacyRequest = StandInServers.requests().stream().filter(r -> r.contains("getParmacyListInfoInqire")).findFirst().get();
        // The pharmacy request carries the province as Q0, the district as Q1 and the day from
        // expectedDay() as QT.
        assertTrue(pharmacyRequest, pharmacyRequest.contains("Q0=서울특별시&Q1=강남구&QT=" + expectedDay() + "&"));

        int before = StandInServers.requests().size();
        // Tapping the area marker and then the my-location marker each repeats the search, seen as
        // at least two more requests per tap.
        tapOnMap(activity, R.id.favorite_map, "강남구");
        waitUntil("searched again", () -> StandInServers.requests().size() >= before + 2);
        int afterMarker = StandInServers.requests().size();
        tapOnMap(activity, R.id.favorite_map, "내 위치");
        waitUntil("searched again", () -> StandInServers.requests().size() >= afterMarker + 2);
    }

    @Test
    public void anAreaWithNoOpenPharmacyLeavesOnlyMyLocation() {
        MainActivity activity = launchAt("대한민국 제주특별자치도 제주시 이도동");
        ((RadioButton) activity.findViewById(R.id.favorite_pharmacy)).performClick();
        waitUntil("my-location marker", () -> mapTexts(activity, R.id.favorite_map).contains("제주시\n근처 열린약국"));

        // With no open pharmacy the map holds just four texts, one of them the my-location
        // marker's "제주시\n근처 열린약국".
        assertEquals(4, mapTexts(activity, R.id.favorite_map).size());
    }

    /** The day the pharmacy list is asked for: 8 on a fixed-date public holiday, else 1 Monday .. 7 Sunday. */
    private static int expectedDay() {
        // Reads the device's date, so the expected day matches whatever day the test runs.
        Calendar now = Calendar.getInstance();
        String mmdd = String.format("%02d%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        // Holidays not in this fixed month-day list fall through to the weekday.
        if (List.of("0101", "0301", "0505", "0606", "0815", "1003", "1009", "1225").contains(mmdd)) return 8;
        int day = now.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 to Saturday 7, so Monday 2 gives 1, Saturday 7 gives 6 and
        // Sunday gives 7.
        return day != Calendar.SUNDAY ? day - 1 : 7;
    }
}
