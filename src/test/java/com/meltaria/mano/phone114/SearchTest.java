/*
 * Drives MainActivity's place search: a typed query, the dialogs for an empty query and for no
 * result, paging as the list scrolls, and each row's popup-menu actions. search() and
 * chooseFromRowMenu() are shared with HistoryTest, and errorMessage() with NavigationTest.
 * search() submits through the SearchView and waits for the result list to show rows;
 * chooseFromRowMenu() scrolls a row into view, opens its menu, clicks the item with the given
 * title and returns every title. Results come from StandInServers, whose request log shows the
 * query and page each search sent.
 */
package com.meltaria.mano.phone114;

import static com.meltaria.mano.phone114.AppTestSupport.launch;
import static com.meltaria.mano.phone114.AppTestSupport.texts;
import static com.meltaria.mano.phone114.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.SearchView;

import com.meltaria.mano.phone114.adapter.SearchResultArrayAdapter;
import com.meltaria.mano.phone114.data.SearchResultVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    static ListView search(MainActivity activity, String query) {
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery(query, true);
        ListView list = activity.findViewById(R.id.search_result_list);
        // Returns only once the list is visible with at least one row, so callers can index rows
        // at once.
        waitUntil("results", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        return list;
    }

    static String errorMessage() {
        // Reads the latest platform AlertDialog; the androidx no-result dialog is read through
        // ShadowDialog instead.
        return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Taps a row's menu button, then the popup menu item with that title; returns the titles shown. */
    static List<String> chooseFromRowMenu(MainActivity activity, ListView list, int row, String title) {
        list.setSelection(row);
        waitUntil("row shown", () -> list.getChildCount() > 0);
        // setSelection scrolls the row into view, and since the ListView holds views only for
        // visible rows, the child index is row minus the first visible position, e.g. row 14 with
        // 12 first visible is child 2.
        list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.button_popup).performClick();
        AppTestSupport.waitUntil("popup menu", () -> Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        // The menu's list sits inside the popup's content tree, so it is found by searching that
        // tree.
        ListView menu = findListView(popup.getContentView());
        ListAdapter adapter = menu.getAdapter();
        List<String> titles = new ArrayList<>();
        int chosen = -1;
        // Every title is collected even when none matches; a missing title clicks nothing and the
        // returned list lets the caller assert on it.
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
            if (titles.get(i).equals(title)) chosen = i;
        }
        if (chosen >= 0) {
            menu.performItemClick(adapter.getView(chosen, null, menu), chosen, adapter.getItemId(chosen));
        }
        // The popup is dismissed whether or not an item was clicked.
        popup.dismiss();
        // The always-true condition gives the chosen action one waitUntil pass before the titles
        // are returned.
        AppTestSupport.waitUntil("menu action", () -> true);
        return titles;
    }

    /**
     * Depth-first search of the view tree, returning the first ListView met or null if there is
     * none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void typedWordShowsPlacesWithDistance() {
        // The device sits close to the first result, so its row shows a distance in metres.
        AppTestSupport.grantLocation(37.5010, 127.0365);
        MainActivity activity = launch();

        ListView list = search(activity, "피자 역삼동");

        List<String> row = texts(list.getAdapter().getView(0, null, list));
        assertEquals("피자스쿨 역삼점", row.get(0));
        // The second line reads "(distance) (category) address"; the pattern accepts any distance
        // from 200m to 299m.
        assertTrue(row.get(1), row.get(1).matches("\\(2\\d\\dm\\) \\(피자\\) 서울특별시 강남구 역삼동 736-1"));
        assertEquals("02-555-0101", row.get(2));
        // The first request carries the typed query as given, page 1 and size 10.
        assertTrue(StandInServers.requests().get(0).contains("query=피자 역삼동&page=1&size=10"));

        SearchResultArrayAdapter adapter = (SearchResultArrayAdapter) list.getAdapter();
        // setItems replaces the content, so only the former row 1 remains, at position 0.
        adapter.setItems(new ArrayList<>(List.of(adapter.getItem(1))));
        assertEquals(1, adapter.getCount());
        assertEquals("도미노피자 역삼점", adapter.getItem(0).getName());
    }

    @Test
    public void emptyQueryAndNoResultShowDialogs() {
        MainActivity activity = launch();

        // SearchView itself never submits an empty query; its listener is what MainActivity set.
        SearchView searchView = activity.findViewById(R.id.search_view);
        // The listener is read from SearchView's private field so an empty string can be submitted
        // to it directly.
        SearchView.OnQueryTextListener listener = ReflectionHelpers.getField(searchView, "mOnQueryChangeListener");
        listener.onQueryTextSubmit("");
        assertEquals("검색어를 입력해 주세요.", errorMessage());

        // A name with no result opens a three-button dialog and keeps the result list hidden.
        searchView.setQuery("없는가게", true);
        waitUntil("no-result dialog", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("네이버 검색", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("다른조건 검색", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("취소", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.search_result_list).getVisibility());
    }

    @Test
    public void scrollingLoadsNextPagesUntilTheLast() {
        MainActivity activity = launch();
        ListView list = search(activity, "피자");
        // The first page fills 10 rows; scrolling to row 9, the last, asks for page 2, which
        // brings the count to 15.
        assertEquals(10, list.getAdapter().getCount());

        list.setSelection(9);
        waitUntil("second page", () -> list.getAdapter().getCount() == 15);
        list.setSelection(14);
        waitUntil("last page asked", () -> StandInServers.requests().size() == 3);
        // The wait also requires row 14 to be a real result rather than C.DUMMY_RESULT, since the
        // page-3 request leaves the count at 15.
        waitUntil("paging ended", () -> list.getAdapter().getCount() == 15 && list.getAdapter().getItem(14) != C.DUMMY_RESULT);
        // Scrolling away and back to the end after the last page sends no fourth request: exactly
        // three, the last for page 3.
        list.setSelection(0);
        list.setSelection(14);
        waitUntil("idle", () -> true);

        assertEquals(3, StandInServers.requests().size());
        assertTrue(StandInServers.requests().get(2).contains("page=3"));
        assertEquals("해운대 피자", ((SearchResultVo) list.getAdapter().getItem(14)).getName());
    }

    @Test
    public void resultMenuCallsSharesAndOpensPlaces() {
        MainActivity activity = launch();
        ListView list = search(activity, "피자 역삼동");

        List<String> titles = chooseFromRowMenu(activity, list, 0, "전화걸기");
        // Row menus list their items in this order; "전화걸기" starts ACTION_DIAL with the row's
        // number and puts the place first in the history.
        assertEquals(List.of("전화걸기", "공유하기", "홈페이지", "위치보기"), titles);
        Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02-555-0101", dial.getData().toString());
        ListView history = activity.findViewById(R.id.history_list);
        assertEquals("피자스쿨 역삼점", ((SearchResultVo) history.getAdapter().getItem(0)).getName());

        // "공유하기" wraps a text intent in a chooser; the text starts with "[name]", then the address
        // and phone on their own lines.
        chooseFromRowMenu(activity, list, 1, "공유하기");
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("[도미노피자 역삼점]\n서울특별시 강남구 역삼동 825\n02-555-0102\n"));

        // With nothing able to open the homepage or a geo URI, each item shows an error dialog
        // instead of starting anything.
        chooseFromRowMenu(activity, list, 0, "홈페이지");
        assertEquals("홈페이지를 열 수 없습니다.", errorMessage());
        chooseFromRowMenu(activity, list, 0, "위치보기");
        assertEquals("위치를 보여줄 지도 앱이 없습니다.", errorMessage());

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        String homepage = ((SearchResultVo) list.getAdapter().getItem(0)).getFixedHomepage();
        // Registering a resolver entry for exactly this view intent makes the homepage URL
        // resolvable, so the item then starts an intent with that URL as data.
        Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(homepage)), info);
        chooseFromRowMenu(activity, list, 0, "홈페이지");
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(homepage, opened.getData().toString());

        // The location item's URI is geo:0,0 with the row's address, URI-encoded, as its query.
        String geo = "geo:0,0?q=" + Uri.encode("서울특별시 강남구 역삼동 736-1");
        Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)), info);
        chooseFromRowMenu(activity, list, 0, "위치보기");
        assertEquals(geo, Shadows.shadowOf(activity).getNextStartedActivity().getData().toString());
    }
}
