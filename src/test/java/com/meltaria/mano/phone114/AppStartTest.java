/*
 * Launches the app as on a first run and gathers the visible texts of the action bar, the tab
 * strip, the search tab and the newest popup window. It prints these with the tab titles. It then
 * checks the titles and that the popup is showing with "시작하기".
 */
package com.meltaria.mano.phone114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its manifest, stand-in servers up, and prints what its first screen shows;
 * the README's start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnThreeTabsWithWelcomePopup() {
        // launchFirstRun, unlike launch, does not mark the first-run checks as done, so the
        // startup popup is expected.
        MainActivity activity = AppTestSupport.launchFirstRun();

        ViewPager pager = activity.findViewById(R.id.pager);
        List<String> screen = new ArrayList<>(AppTestSupport.texts(activity.findViewById(R.id.actionBar)));
        screen.addAll(AppTestSupport.texts(activity.findViewById(R.id.pts_main)));
        screen.addAll(AppTestSupport.texts(activity.getSearchFragment().getView()));
        // The newest popup the application has shown; if there is none, the next line fails on
        // null.
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        List<String> popupTexts = AppTestSupport.texts(popup.getContentView());
        System.out.println("== first screen ==\n" + String.join("\n", screen) + "\n== popup ==\n" + String.join("\n", popupTexts));

        List<String> tabs = new ArrayList<>();
        // Titles come from the adapter, so every page counts even if it is not on screen.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.add(pager.getAdapter().getPageTitle(i).toString());
        }
        System.out.println("== tabs ==\n" + String.join(" / ", tabs));

        assertEquals(List.of("114 검색", "검색 방법 설정", "최근 검색 목록"), tabs);
        // Only the first two titles must be among the visible texts, and the collected texts skip
        // any view that is not VISIBLE.
        assertTrue(screen.containsAll(List.of("114 검색", "검색 방법 설정")));
        assertTrue(popup.isShowing());
        assertTrue(popupTexts.contains("시작하기"));
    }
}
