/*
 * Checks, through MainActivity's screens, that calling places from search results records them.
 * The history tab lists them newest first and can delete one row or every row, and the shortcut
 * list shows the latest calls under an ad row. Each test launches the app, searches "피자 역삼동" and
 * picks the "전화걸기" item from several rows' popup menus with SearchTest.chooseFromRowMenu, which is
 * what fills both lists. The four-call setup is run on the default screen and on a taller one,
 * because the number of shortcuts shown depends on screen height.
 */
package com.meltaria.mano.phone114;

import static com.meltaria.mano.phone114.AppTestSupport.launch;
import static com.meltaria.mano.phone114.AppTestSupport.waitUntil;
import static com.meltaria.mano.phone114.SearchTest.chooseFromRowMenu;
import static com.meltaria.mano.phone114.SearchTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.ads.nativetemplates.TemplateView;
import com.meltaria.mano.phone114.data.SearchResultVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Reads each item's name from position from to the end of the adapter; the shortcut list
     * passes 1 so that its ad row at position 0 is left out.
     */
    private static List<String> names(ListAdapter adapter, int from) {
        List<String> names = new ArrayList<>();
        for (int i = from; i < adapter.getCount(); i++) {
            names.add(((SearchResultVo) adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void historyTabListsNewestFirstDeletesAndClears() {
        MainActivity activity = launch();
        ListView history = activity.findViewById(R.id.history_list);
        View noResult = activity.findViewById(R.id.history_no_result);
        // Before any call the history is empty, so the empty-state view shows instead of the list.
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals(View.GONE, history.getVisibility());

        ListView results = search(activity, "피자 역삼동");
        // Calls rows 0, 1 and 2 in that order, so the history below lists row 2's place first and
        // row 0's place, 피자스쿨 역삼점, last.
        chooseFromRowMenu(activity, results, 0, "전화걸기");
        chooseFromRowMenu(activity, results, 1, "전화걸기");
        chooseFromRowMenu(activity, results, 2, "전화걸기");

        ViewPager pager = activity.findViewById(R.id.pager);
        Toolbar toolbar = activity.findViewById(R.id.actionBar);
        MenuItem deleteAll = toolbar.getMenu().findItem(R.id.action_deleteAllHistory);
        // The delete-all toolbar item stays hidden until the history page, pager index 2, is
        // current; waiting for it to appear is how the test knows the page switch took effect.
        assertFalse(deleteAll.isVisible());
        pager.setCurrentItem(2);
        waitUntil("history tab", () -> toolbar.getMenu().findItem(R.id.action_deleteAllHistory).isVisible());

        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(View.GONE, noResult.getVisibility());
        assertEquals(List.of("피자마루 역삼2호점", "도미노피자 역삼점", "피자스쿨 역삼점"), names(history.getAdapter(), 0));

        // Deleting history row 1 removes only the middle entry, 도미노피자 역삼점, and keeps the other two
        // in their order.
        List<String> titles = chooseFromRowMenu(activity, history, 1, "삭제");
        assertTrue(titles.contains("삭제"));
        assertEquals(List.of("피자마루 역삼2호점", "피자스쿨 역삼점"), names(history.getAdapter(), 0));

        // Clearing the whole history puts the empty-state view back in place of the list.
        toolbar.getMenu().performIdentifierAction(R.id.action_deleteAllHistory, 0);
        waitUntil("cleared", () -> noResult.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.getVisibility());
    }

    /**
     * Makes four calls from rows 0 to 3; the shortcut list's row 0 must be an ad TemplateView, so
     * names are read from position 1.
     */
    private static List<String> shortcutsAfterFourCalls() {
        MainActivity activity = launch();
        ListView results = search(activity, "피자 역삼동");
        for (int row = 0; row < 4; row++) {
            chooseFromRowMenu(activity, results, row, "전화걸기");
        }
        ListView shortcuts = activity.findViewById(R.id.shortcut_list);
        assertTrue(shortcuts.getAdapter().getView(0, null, shortcuts) instanceof TemplateView);
        // the list recycles rows per view type, so an item row is never handed back for the ad row
        assertNotEquals(shortcuts.getAdapter().getItemViewType(0), shortcuts.getAdapter().getItemViewType(1));
        return names(shortcuts.getAdapter(), 1);
    }

    @Test
    public void shortcutsShowLatestThreeUnderTheAdRow() {
        // The default screen shows three shortcuts, the newest three calls, so row 0's 피자스쿨 역삼점,
        // called first, is dropped.
        assertEquals(List.of("피자알볼로 역삼점", "피자마루 역삼2호점", "도미노피자 역삼점"), shortcutsAfterFourCalls());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xxhdpi")
    public void tallScreensShowFourShortcuts() {
        assertEquals(List.of("피자알볼로 역삼점", "피자마루 역삼2호점", "도미노피자 역삼점", "피자스쿨 역삼점"), shortcutsAfterFourCalls());
    }
}
