/*
 * Runs the app's main screen: a ViewPager of fragments supplied by MyFragmentPagerAdapter, a
 * SearchView, and a first-run chain of popups that ends in the location permission request. Search
 * text, lifecycle events and the history-delete menu action are forwarded to a
 * MainActivityDelegator created in onCreate. The activity finds its SearchFragment and
 * SettingFragment by scanning the fragment manager. The shared preference
 * first_permission_check_completed gates the first run: while it is unset, onCreate shows the
 * welcome popup, which leads to the permission-agreement popup, then the location-agreement popup,
 * then the system dialog. Each cancel button and the permission result set that flag.
 */
package com.meltaria.mano.phone114;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.meltaria.mano.phone114.ui.MyFragmentPagerAdapter;
import com.meltaria.mano.phone114.ui.SearchFragment;
import com.meltaria.mano.phone114.ui.SettingFragment;

import java.util.List;

public class MainActivity extends AppCompatActivity{

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult; both sites
     * must use this same value.
     */
    private static final int PERMISSION_LOCATION_REQUEST_CODE = 10005;

    private ViewPager mPager;

    /**
     * Created in onCreate before the layout is set, so it is non-null in every later callback.
     */
    private MainActivityDelegator delegator;

    private FragmentPagerAdapter pagerAdapter;

    private SearchView searchView;

    /**
     * Whether the first options-menu item is shown. It starts false and becomes true only while
     * page 2 is selected; onCreateOptionsMenu reads it after invalidateOptionsMenu rebuilds the
     * menu.
     */
    private boolean menuVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The completion callback is empty, so nothing later waits for the ad SDK to finish
        // starting.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The delegator receives onCreate before setContentView, so the activity_main views do not
        // exist yet at this point.
        delegator = new MainActivityDelegator();
        delegator.onCreate(this);

        setContentView(R.layout.activity_main);

        setSupportActionBar(findViewById(R.id.actionBar));

        mPager = findViewById(R.id.pager);

        PagerTabStrip pagerTabStrip = findViewById(R.id.pts_main);
        pagerTabStrip.setTabIndicatorColor(Color.WHITE);
        pagerTabStrip.setBackgroundColor(Color.parseColor("#8BC34A"));
        pagerTabStrip.setTextColor(Color.WHITE);
        pagerTabStrip.setPadding(0, 0, 0, 0);

        FragmentManager fragmentManager = getSupportFragmentManager();

        pagerAdapter = new MyFragmentPagerAdapter(this, fragmentManager);
        mPager.setAdapter(pagerAdapter);

        int fCount = pagerAdapter.getCount();
        // The limit equals the page count, so every page stays instantiated when swiped away and
        // the fragment-manager lookups below can still find it.
        mPager.setOffscreenPageLimit(fCount);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Example: selecting page 2 sets menuVisible true, while selecting page 0 or 1
                // sets it false; invalidateOptionsMenu below then reapplies it.
                if(position == 2) {
                    menuVisible = true;
                }
                else {
                    menuVisible = false;
                }

                // The search fragment's favorite map is refreshed each time page 0 becomes the
                // selected page.
                if(position == 0) {
                    refreshFavoriteMap();
                }

                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        searchView = findViewById(R.id.search_view);

        // The field stays expanded with a submit button, but it is made unfocusable and cleared of
        // focus so the keyboard does not open at launch.
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so SearchView skips its own default
                // submit action. Empty input goes to the error dialog and never reaches the
                // delegator.
                searchView.clearFocus();
                if(query == null || query.length() == 0) {
                    C.showErrorDialog(MainActivity.this, R.string.search_input_error);
                }
                else {
                    delegator.search(query);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only emptying the field clears the search; other edits wait for submit.
                // Returning false leaves the rest of the text-change handling to SearchView.
                if(newText.length() == 0) {
                    searchView.clearFocus();
                    delegator.clearSearch();
                }
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true replaces SearchView's default close behaviour with this clear.
                searchView.clearFocus();
                delegator.clearSearch();

                return true;
            }
        });

        searchView.clearFocus();

        // Posting to the pager's queue runs the first-run check after the current layout pass,
        // once the view hierarchy is in place for a PopupWindow.
        findViewById(R.id.pager).post(new Runnable() {
            @Override
            public void run() {
                if(isFirstPermissionCheck()) {
                    showWelcomePopup();
                }
            }
        });
    }

    private boolean isFirstPermissionCheck() {
        // An absent key reads as false, so a fresh install returns true until the first-run flow
        // stores the flag.
        return !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_permission_check_completed", false);
    }

    private void disableFirstPermissionCheck() {
        // commit() writes synchronously, so a check made right after this call, such as the
        // delayed retry in showWelcomePopup, already sees the flag.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_permission_check_completed", true).commit();
    }

    public SearchFragment getSearchFragment() {
        // Linear scan of the attached fragments. It returns the first SearchFragment found, or
        // null if the pager has not attached one yet.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        for(Fragment fragment : fragmentList) {
            if(fragment instanceof SearchFragment) {
                return (SearchFragment)fragment;
            }
        }
        return null;
    }

    public SettingFragment getSettingFragment() {
        // Same scan as getSearchFragment, returning null when no SettingFragment is attached.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

        for(Fragment fragment : fragmentList) {
            if(fragment instanceof SettingFragment) {
                return (SettingFragment)fragment;
            }
        }
        return null;
    }

    public void refreshFavoriteMap() {
        SearchFragment searchFragment = getSearchFragment();

        // Does nothing while no SearchFragment is attached.
        if(searchFragment == null) return;

        searchFragment.refreshFavoriteMap();
    }

    public static boolean checkPermission(Context context) {
        // Both fine and coarse location must be granted. If either is missing the result is false,
        // which sends onResume to C.disableUseGPS.
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public void showPermissionDialog() {
        // Coarse and fine location are requested together and the outcome arrives in
        // onRequestPermissionsResult. If both are already held, no dialog appears and the
        // first-run flag is set here directly.
        if(!checkPermission(this)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_LOCATION_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_LOCATION_REQUEST_CODE);
            }
        }
        else {
            disableFirstPermissionCheck();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_LOCATION_REQUEST_CODE) {
            // The flag is set whatever the answer, so one reply to the system dialog ends the
            // welcome chain for good.
            disableFirstPermissionCheck();

            // Both entries, coarse then fine location as in the request array, must be granted, as
            // checkPermission requires. An empty array, as when the request is interrupted, counts
            // as a denial.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // Granted: location search is stored on, SettingFragment reloads its preferences
                // without changing pages, and the delegator is started as onResume would start it.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("search_current_location", true).commit();
                selectSettingTab(false);
                delegator.onStart();
            }
            else {
                // Denied: location search is stored off, and the pager moves to page 1 before
                // SettingFragment reloads its preferences.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("search_current_location", false).commit();
                selectSettingTab(true);
                C.showLocationUsageAlert(this);
            }

            // Runs on both branches.
            changeInitViewStatus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void changeInitViewStatus() {
        // No null check, so the SearchFragment must already be attached when this is called.
        getSearchFragment().setVisibleInitView();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The delegator and the map are stopped on pause. onResume restarts both when permission
        // is held, so the pair brackets the time in the foreground.
        delegator.onStop();
        SearchFragment sf = getSearchFragment();
        if(sf != null) {
            sf.stopMap();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Only the first item of menu_main is toggled.
        menu.getItem(0).setVisible(menuVisible);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_deleteAllHistory) {
            // Returning true marks the item as consumed; any other id falls through to the default
            // handling.
            delegator.clearAllRecentData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showSearchFragment() {
        // When the page actually changes, the page listener also refreshes the favorite map for
        // page 0.
        mPager.setCurrentItem(0);
    }

    public MainActivityDelegator getDelegator() {
        return delegator;
    }

    public void showSettingFragment() {
        mPager.setCurrentItem(2);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // onResume makes the same call, so the hint and the search method are refreshed on both
        // lifecycle paths.
        changeSearchHint(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        changeSearchHint(true);

        // With both location permissions, the delegator starts and the search fragment initialises
        // its map; without them, C.disableUseGPS runs instead.
        if(checkPermission(this)) {
            delegator.onStart();

            SearchFragment fragment = getSearchFragment();
            if(fragment != null) {
                fragment.initMap();
            }
        }
        else {
            C.disableUseGPS(this);
        }
    }

    /**
     * true moves the pager to page 1 first. In either case SettingFragment reloads its
     * preferences, and it must already be attached because the lookup is not null-checked.
     */
    public void selectSettingTab(boolean showSettingTab) {
        if(showSettingTab) {
            mPager.setCurrentItem(1);
        }
        getSettingFragment().restorePreference();
    }

    public void changeSearchHint(boolean changeSearchMethod) {
        // The delegator receives the SearchView on every call; false skips only the search
        // fragment's method change.
        delegator.onResume(searchView);

        if(changeSearchMethod) {
            SearchFragment fragment = getSearchFragment();
            if(fragment != null) {
                fragment.changeSearchMethod();
            }
        }
    }

    @Override
    public void onBackPressed() {
        int currentPageIndex = mPager.getCurrentItem();

        // Back steps one page left, e.g. from page 2 to page 1. Only on page 0 does it reach the
        // search-result or home-screen handling.
        if(currentPageIndex > 0) {
            --currentPageIndex;
            mPager.setCurrentItem(currentPageIndex);
        }
        else {
            // Trace: the empty setQuery fires onQueryTextChange with "", which clears focus and
            // calls delegator.clearSearch. The second call restores the typed text without
            // submitting it.
            if(delegator.isSearchResultStatus()) {
                // Clearing and re-applying the query fires the listeners with the current text again
                CharSequence temp = searchView.getQuery();
                searchView.setQuery("", false);
                searchView.setQuery(temp, false);
            }
            else {
                // If the fragment reports it did not move to its home screen, the default back
                // handling runs and the activity closes.
                if(!getSearchFragment().checkAndMoveHomeScreen()) {
                    super.onBackPressed();
                }
            }
        }
    }

    public void showPermissionAgreementPopup() {
        // Full-screen, non-focusable popup. OK leads to the location-agreement popup. Cancel ends
        // the first run with location search off, like a denial in onRequestPermissionsResult
        // except that changeInitViewStatus is not called.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.permission_popup, null);
        Button btnOk = popupView.findViewById(R.id.btn_ok_popup);
        Button btnCancel = popupView.findViewById(R.id.btn_cancel_popup);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

                showLocationAgreementPopup();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

                disableFirstPermissionCheck();
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("search_current_location", false).commit();
                selectSettingTab(true);
                C.showLocationUsageAlert(MainActivity.this);
            }
        });

        popupWindow.showAtLocation(btnOk, Gravity.CENTER, 0, 0);
    }

    public void showLocationAgreementPopup() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.location_law_popup, null);
        Button btnOk = popupView.findViewById(R.id.btn_ok_popup);
        Button btnCancel = popupView.findViewById(R.id.btn_cancel_popup);

        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        // OK reaches the system dialog through showPermissionDialog. Cancel ends the first run
        // exactly as the permission-agreement cancel does.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showPermissionDialog();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

                disableFirstPermissionCheck();
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("search_current_location", false).commit();
                selectSettingTab(true);
                C.showLocationUsageAlert(MainActivity.this);
            }
        });

        popupWindow.showAtLocation(btnOk, Gravity.CENTER, 0, 0);
    }

    public void showWelcomePopup() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.welcome_popup, null);
        Button btnOk = popupView.findViewById(R.id.btn_ok_popup);

        // The welcome popup has only an OK button, and it always continues to the
        // permission-agreement popup.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showPermissionAgreementPopup();
            }
        });

        try {
            popupWindow.showAtLocation(btnOk, Gravity.CENTER, 0, 0);
        } catch (Throwable throwable) {
            // The window may not be attached yet; retry a little later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The retry checks the flag again, so a first run finished in the meantime
                    // stops it. Each further failure schedules another try one second later.
                    if(isFirstPermissionCheck()) {
                        showWelcomePopup();
                    }
                }
            }, 1000);
        }
    }

    public void showSearchBarKeyboard() {
        // Ignored while the first-run flow is still pending.
        if(isFirstPermissionCheck()) return;

        // If the field held text, clearing it fires onQueryTextChange with "", which clears any
        // search through the delegator.
        searchView.setQuery("", false);
        searchView.setIconified(false);
    }

    public void hideSearchBarKeyboard() {
        // Collapses the field and drops focus, which hides the keyboard.
        searchView.setIconified(true);
        searchView.clearFocus();
    }

    public void refreshShortcutAdapter(ListView lvShortcutList) {
        // Passes the list view to the delegator unchanged.
        delegator.refreshShortcutAdapter(lvShortcutList);
    }
}
