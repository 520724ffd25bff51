/*
 * Drives NavigationActivity, the screen opened for a single place, through its map, call, share
 * and homepage buttons, transit route search and arrival popups. open() grants a location, starts
 * StandInServers, clears its request log, builds the activity with the place's extras and waits
 * for the destination marker. openAfterFirstFix() then reports a fix and waits for the route
 * buttons to become enabled, the state most tests start from. Assertions read map texts through
 * NearbyMapTest.mapTexts, the snackbar, the latest popup window and counts of logged requests; the
 * controller field lets leave() pause and stop whichever screen a test built.
 */
package com.meltaria.mano.phone114;

import static com.meltaria.mano.phone114.AppTestSupport.app;
import static com.meltaria.mano.phone114.AppTestSupport.fix;
import static com.meltaria.mano.phone114.AppTestSupport.texts;
import static com.meltaria.mano.phone114.AppTestSupport.waitUntil;
import static com.meltaria.mano.phone114.NearbyMapTest.mapTexts;
import static com.meltaria.mano.phone114.NearbyMapTest.tapOnMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.meltaria.mano.phone114.data.SearchResultVo;
import com.meltaria.mano.phone114.navi.MyMapController;
import com.meltaria.mano.phone114.navi.NavigationActivity;
import com.meltaria.mano.phone114.navi.TrafficPath;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceFontMetrics.class)
public class NavigationTest {
    /**
     * Destination for most tests; the constructor takes x, the longitude, before y, the latitude,
     * as open() passes getY() as extra_lat and getX() as extra_lon.
     */
    private static final SearchResultVo PIZZA = new SearchResultVo("피자헛 삼성점", "서울특별시 강남구 삼성동 159", "02-555-0103",
            127.0592, 37.5088, "", "피자");

    private ActivityController<NavigationActivity> controller;

    @After
    public void leave() {
        // Runs the pause and stop steps on the screen this test built; controller stays null when
        // a test built none.
        if (controller != null) controller.pause().stop();
    }

    /** Opens the screen as a tapped map marker does, then reports the device's first fix. */
    private NavigationActivity open(SearchResultVo place, double myLat, double myLon) {
        // The location is granted before the screen is built, because setup() runs create, start
        // and resume right away.
        AppTestSupport.grantLocation(myLat, myLon);
        try {
            StandInServers.start();
        } catch (Exception e) {
            // A server that fails to start fails the test as an AssertionError rather than a
            // checked exception.
            throw new AssertionError(e);
        }
        // Clearing the log makes each test's requestsTo counts start from this screen's own
        // requests.
        StandInServers.requests().clear();
        Intent intent = new Intent(app(), NavigationActivity.class);
        // These are the same three extras a nearby-map marker tap puts in its intent, as
        // NearbyMapTest asserts, so the screen opens as it does from the app.
        intent.putExtra("extra_search_result", place);
        intent.putExtra("extra_lat", place.getY());
        intent.putExtra("extra_lon", place.getX());
        controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        NavigationActivity activity = controller.get();
        // Waiting for the destination's label means the map is drawn before any assertion reads
        // it.
        waitUntil("destination marker", () -> mapTexts(activity, R.id.map).contains(place.getName()));
        return activity;
    }

    private NavigationActivity openAfterFirstFix(SearchResultVo place, double myLat, double myLon) {
        NavigationActivity activity = open(place, myLat, myLon);
        // The fix comes only after open(), so the screen first shows the destination alone; the
        // route buttons are enabled only once a fix has arrived.
        fix(myLat, myLon);
        waitUntil("buttons enabled", () -> activity.findViewById(R.id.trafficButton).isEnabled());
        return activity;
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // With no snackbar shown this returns an empty string, so callers can use startsWith or
        // equals without a null check.
        return text == null ? "" : text.getText().toString();
    }

    private static PopupWindow arrivalPopup(Activity activity) {
        // Accepts only a popup that is showing and holds the arrival title view, so another kind
        // of popup or a dismissed one is not taken.
        waitUntil("arrival popup", () -> {
            PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(R.id.traffic_msg_textView) != null;
        });
        return Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private static long arrivalPopupsShowing() {
        // Counts every window in WindowManagerGlobal whose view holds the arrival title, so two
        // arrival popups open at once count 2, which getLatestPopupWindow alone cannot show.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        return windows.stream().filter(w -> w.findViewById(R.id.traffic_msg_textView) != null).count();
    }

    private static String popupText(PopupWindow popup, int id) {
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    /**
     * Counts logged requests whose text contains part, such as an API path or method name.
     */
    private static long requestsTo(String part) {
        return StandInServers.requests().stream().filter(r -> r.contains(part)).count();
    }

    @Test
    public void opensOnTheDestinationAndTheFirstFixEnablesDirections() {
        NavigationActivity activity = open(PIZZA, 37.4995, 127.0340);
        List<String> map = mapTexts(activity, R.id.map);
        // Before any fix the map shows the camera line for the destination's coordinates and the
        // marker's name and address, and directions stay disabled.
        assertTrue(map.toString(), map.containsAll(List.of("37.50880, 127.05920 (12)", "피자헛 삼성점\n서울특별시 강남구 삼성동 159")));
        assertFalse(activity.findViewById(R.id.trafficButton).isEnabled());
        tapOnMap(activity, R.id.map, "내 위치");
        // Tapping "내 위치" with no fix yet leaves the camera on the destination.
        assertEquals("37.50880, 127.05920 (12)", mapTexts(activity, R.id.map).get(0));

        fix(37.4995, 127.0340);
        waitUntil("buttons enabled", () -> activity.findViewById(R.id.trafficButton).isEnabled());
        assertTrue(activity.findViewById(R.id.naviButton).isEnabled());
        // After the fix a line joins the device position 37.49950, 127.03400 to the destination.
        assertTrue(mapTexts(activity, R.id.map).contains("line (37.49950, 127.03400) (37.50880, 127.05920)"));

        // Call dials the place's number, homepage with nothing to open it shows an error dialog,
        // and tapping the destination's info window also dials.
        activity.findViewById(R.id.callButton).performClick();
        assertEquals("tel:02-555-0103", Shadows.shadowOf(activity).getNextStartedActivity().getData().toString());
        activity.findViewById(R.id.shareButton).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("[피자헛 삼성점]"));
        activity.findViewById(R.id.homepageButton).performClick();
        assertEquals("홈페이지를 열 수 없습니다.", SearchTest.errorMessage());
        tapOnMap(activity, R.id.map, "피자헛 삼성점\n서울특별시 강남구 삼성동 159");
        assertEquals(Intent.ACTION_DIAL, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void transitRoutesAreDrawnOneAfterAnotherWithTheirTrains() {
        NavigationActivity activity = openAfterFirstFix(PIZZA, 37.4995, 127.0340);

        activity.findViewById(R.id.trafficButton).performClick();
        // The first tap searches and shows route 1 of 4 in the snackbar, with the route's first
        // stop labelled "(1) 출발지 정류장".
        waitUntil("first route", () -> snackbar(activity).startsWith("(1/4) "));
        String first = snackbar(activity);
        assertTrue(mapTexts(activity, R.id.map).stream().anyMatch(t -> t.startsWith("(1) 출발지 정류장")));

        // A second tap shows route 2: the text after the six-character "(n/4) " prefix differs,
        // and only one pubtrans request is made for both taps.
        activity.findViewById(R.id.trafficButton).performClick();
        waitUntil("second route", () -> snackbar(activity).startsWith("(2/4) "));
        assertNotEquals(first.substring(6), snackbar(activity).substring(6));
        assertTrue(mapTexts(activity, R.id.map).stream().anyMatch(t -> t.startsWith("(1) 역삼")));

        // Route 2 starts at 역삼, so its popup lists arrivals headed for 잠실 in both lines.
        PopupWindow trains = arrivalPopup(activity);
        assertEquals("역삼 도착 정보", popupText(trains, R.id.traffic_msg_textView));
        assertTrue(popupText(trains, R.id.traffic_msg_station_textView).startsWith("잠실행 "));
        assertTrue(popupText(trains, R.id.traffic_msg_station_textView2).startsWith("잠실행 "));
        assertEquals(1, requestsTo("/p/api/directions/pubtrans"));

        // a later search that finds fewer routes starts again from its first
        List<TrafficPath> found = ReflectionHelpers.getField(activity, "trafficPaths");
        activity.setTrafficPath(new ArrayList<>(found.subList(0, 1)));
        assertTrue(snackbar(activity), snackbar(activity).startsWith("(1/1) "));
        // The single route's popup then shows a title matching the same pattern the bus test
        // checks.
        waitUntil("its bus arrivals", () -> popupText(arrivalPopup(activity), R.id.traffic_msg_textView).matches("(146|341) 도착 정보"));
    }

    @Test
    public void noTransitRouteShowsTheErrorDialog() {
        // The device starts a few metres from the destination (37.5087, 127.0591 against 37.5088,
        // 127.0592); the search then gives an alert titled "알림" and no route snackbar.
        NavigationActivity activity = openAfterFirstFix(PIZZA, 37.5087, 127.0591);

        activity.findViewById(R.id.trafficButton).performClick();
        waitUntil("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "알림".equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("", snackbar(activity));
    }

    @Test
    public void guidanceStepsThroughStopsWithLiveSeoulBusArrivals() {
        NavigationActivity activity = openAfterFirstFix(PIZZA, 37.4995, 127.0340);
        activity.findViewById(R.id.trafficButton).performClick();

        PopupWindow bus = arrivalPopup(activity);
        // This stop's arrivals come from one getStationByUid request, and /v5/api/bus/arrival is
        // not asked.
        assertTrue(popupText(bus, R.id.traffic_msg_textView).matches("(146|341) 도착 정보"));
        assertTrue(mapTexts(activity, R.id.map).stream().anyMatch(t -> t.startsWith("(1) 출발지 정류장") && t.contains("\n")));
        assertEquals(1, requestsTo("getStationByUid"));
        assertEquals(0, requestsTo("/v5/api/bus/arrival"));
        // the next bus but one is a headway away, so its minutes and seconds always show
        String time = popupText(bus, R.id.traffic_time_textView2);
        assertTrue(time, time.matches("\\d+분 \\d+초"));
        // The time text changes with no new request, so the popup counts down on its own.
        waitUntil("countdown", () -> !popupText(bus, R.id.traffic_time_textView2).equals(time));

        // two quick taps: the second answer replaces the first answer's popup
        bus.getContentView().findViewById(R.id.traffic_refresh_btn).performClick();
        bus.getContentView().findViewById(R.id.traffic_refresh_btn).performClick();
        // The two taps add two requests to the first one, three in all.
        waitUntil("asked twice again", () -> requestsTo("getStationByUid") == 3);
        waitUntil("answered", () -> arrivalPopupsShowing() > 0);
        // The pause gives a late second answer time to open another popup before exactly one is
        // required.
        AppTestSupport.pause(500);
        assertEquals(1, arrivalPopupsShowing());
        // With no tap, the popup asks again by itself; the 40-second limit leaves room for a
        // 30-second period.
        waitUntil("asked again after 30 s", 40000, () -> requestsTo("getStationByUid") == 4);
        PopupWindow refreshed = arrivalPopup(activity);

        // Each navi tap moves one step: first it closes the popup and shows stop "(2) 목적지 정류장",
        // then the camera moves to the destination, then back to the device position.
        activity.findViewById(R.id.naviButton).performClick();
        waitUntil("popup closed", () -> !refreshed.isShowing());
        assertTrue(mapTexts(activity, R.id.map).stream().anyMatch(t -> t.startsWith("(2) 목적지 정류장") && t.contains("\n")));
        activity.findViewById(R.id.naviButton).performClick();
        assertTrue(mapTexts(activity, R.id.map).get(0).startsWith("37.50880, 127.05920"));
        activity.findViewById(R.id.naviButton).performClick();
        assertTrue(mapTexts(activity, R.id.map).get(0).startsWith("37.49950, 127.03400"));
    }

    @Test
    public void busStopOutsideSeoulAsksTheOtherService() {
        // Place and device are in 부산; the stop's arrivals take one getStationByUid request and
        // then one /v5/api/bus/arrival request.
        SearchResultVo busan = new SearchResultVo("해운대 피자", "부산광역시 해운대구 우동 1400", "051-740-0401", 129.1600, 35.1630, "", "피자");
        NavigationActivity activity = openAfterFirstFix(busan, 35.1800, 129.0750);
        activity.findViewById(R.id.trafficButton).performClick();

        PopupWindow bus = arrivalPopup(activity);
        assertTrue(popupText(bus, R.id.traffic_msg_textView).matches("(146|341) 도착 정보"));
        assertEquals(1, requestsTo("getStationByUid"));
        assertEquals(1, requestsTo("/v5/api/bus/arrival"));
    }

    @Test
    public void previewMapTapOpensTheSamePlace() {
        // A plain Activity hosts a MapView set up by MyMapController with the place, its latitude
        // and then its longitude, as another screen would show a preview.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MapView preview = new MapView(host);
        host.setContentView(preview);
        new MyMapController(host, PIZZA, PIZZA.getY(), PIZZA.getX()).initMap(preview, true);
        waitUntil("preview marker", () -> texts(preview).contains("피자헛 삼성점"));

        // The intent the preview click starts must open NavigationActivity on the same place,
        // checked by building the screen from it and waiting for the marker.
        preview.performClick();
        Intent intent = Shadows.shadowOf(host).getNextStartedActivity();
        controller = Robolectric.buildActivity(NavigationActivity.class, intent).setup();
        waitUntil("same place", () -> mapTexts(controller.get(), R.id.map).contains("피자헛 삼성점"));
    }
}
