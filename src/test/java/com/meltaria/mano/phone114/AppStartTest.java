package com.meltaria.mano.phone114;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its manifest and prints what its first screen shows; the README's start
 * command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnThreeTabsWithWelcomePopup() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        ViewPager pager = activity.findViewById(R.id.pager);
        List<String> screen = texts(activity.getWindow().getDecorView());
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        List<String> popupTexts = texts(popup.getContentView());
        System.out.println("== first screen ==\n" + String.join("\n", screen) + "\n== popup ==\n" + String.join("\n", popupTexts));

        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            tabs.add(pager.getAdapter().getPageTitle(i).toString());
        }
        System.out.println("== tabs ==\n" + String.join(" / ", tabs));

        assertEquals(List.of("114 검색", "검색 방법 설정", "최근 검색 목록"), tabs);
        assertTrue(screen.containsAll(List.of("114 검색", "검색 방법 설정")));
        assertTrue(popup.isShowing());
        assertTrue(popupTexts.contains("시작하기"));
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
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
