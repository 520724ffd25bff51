/*
 * Builds the search tab. It finds the list, the home view and the map, restores and saves the
 * chosen map mode in the default preferences, and hands the views to the activity's delegator. The
 * map starts only when the activity's permission check passes; initMap, stopMap and
 * refreshFavoriteMap forward to the FavoriteMapController. setVisibleInitView and
 * checkAndMoveHomeScreen set the home view against the list's visibility. changeSearchMethod turns
 * the settings switches into the quick_search_method preference.
 */
package com.meltaria.mano.phone114.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.MapFragment;
import com.meltaria.mano.phone114.C;
import com.meltaria.mano.phone114.MainActivity;
import com.meltaria.mano.phone114.R;

/**
 * Tab 0: the search result list, and while no results show, the nearby map with its three
 * choices and the home view with the recent-call shortcuts.
 */
public class SearchFragment extends Fragment {

    private ListView searchResultList;
    private ViewGroup initView;
    private MapFragment mapFragment;
    private FavoriteMapController mapController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        MainActivity activity = (MainActivity) getActivity();

        searchResultList = view.findViewById(R.id.search_result_list);
        initView = view.findViewById(R.id.init_view);
        // The map is found through the activity's framework fragment manager and can be null,
        // which initMap allows for.
        mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.favorite_map);
        mapController = new FavoriteMapController(activity);

        // 0 지도만, 1 근처 맛집, 2 열린 약국
        final RadioGroup radioGroup = view.findViewById(R.id.favorite_radio_group);
        // The stored value is a child position; the default 0 selects the first button.
        int index = PreferenceManager.getDefaultSharedPreferences(activity).getInt("favorite_search_index", 0);
        radioGroup.check(radioGroup.getChildAt(index).getId());
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The id is turned back into a position, so the stored value matches the
                // getChildAt lookup above.
                int idx = group.indexOfChild(group.findViewById(checkedId));
                // commit writes synchronously, so the new mode is stored before the map refresh
                // starts.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("favorite_search_index", idx).commit();
                refreshFavoriteMap();
            }
        });

        activity.getDelegator().initSearchList(searchResultList, mapFragment, radioGroup, initView);
        activity.refreshShortcutAdapter(view.findViewById(R.id.shortcut_list));

        // Without permission the map is not started here; initMap is public so it can be started
        // later.
        if (MainActivity.checkPermission(activity)) {
            initMap();
        }
        return view;
    }

    public void initMap() {
        if (mapFragment != null) {
            mapController.initMap(mapFragment);
        }
    }

    public void stopMap() {
        mapController.onStop();
    }

    public void refreshFavoriteMap() {
        mapController.setRefreshFavorite();
    }

    /**
     * The home view shows whenever the result list does not.
     */
    public void setVisibleInitView() {
        // initView is null until onCreateView has run, so calls made before then do nothing.
        if (initView == null) return;
        // Example: a VISIBLE list makes the home view GONE, and a GONE or INVISIBLE list makes it
        // VISIBLE.
        initView.setVisibility(searchResultList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns true when it moved back to the home view, false when the home view already shows.
     */
    public boolean checkAndMoveHomeScreen() {
        if (initView == null || initView.getVisibility() == View.VISIBLE) {
            return false;
        }
        // This returns true even when the list is visible and the call leaves the home view
        // hidden.
        setVisibleInitView();
        return true;
    }

    /**
     * The settings tab stores the GPS and set-region switches; the search method follows them,
     * GPS first.
     */
    public void changeSearchMethod() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        String method = C.QUICK_SEARCH_DIRECT;
        // With both switches on the result is QUICK_SEARCH_MY; with neither it stays
        // QUICK_SEARCH_DIRECT.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("search_current_location", false)) {
            method = C.QUICK_SEARCH_MY;
        } else if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("search_auto_location", false)) {
            method = C.QUICK_SEARCH_FAV;
        }
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("quick_search_method", method).commit();

        activity.changeSearchHint(false);
    }
}
