/*
 * Supplies the three pages of a tabbed pager: search, search-method settings and recent searches.
 * Each page has a fixed Korean title and its own fragment type.
 */
package com.meltaria.mano.phone114.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the length of titles and the cases in getItem; a position outside 0..2 makes
     * getPageTitle throw and getItem return null.
     */
    private static final int PAGE_COUNT = 3;
    private Context context;
    private String[] titles = new String[]{"114 검색", "검색 방법 설정", "최근 검색 목록"};

    public MyFragmentPagerAdapter(Context c, FragmentManager fm) {
        super(fm);
        this.context = c;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles[position];
    }

    @Override
    public Fragment getItem(int position) {

        // A new fragment is built on each call, and FragmentPagerAdapter calls this only when it
        // holds no fragment for that position.
        Fragment f = null;
        switch (position) {

            case 0:
                f = new SearchFragment();
                break;
            case 1:
                f = new SettingFragment();
                break;
            case 2:
                f = new HistoryFragment();
                break;
        }
        return f;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}
