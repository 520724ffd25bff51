/*
 * Runs a settings screen with two check boxes. One turns GPS-based search on and picks its
 * administrative level (si, gu or dong). The other turns on a fixed search location, chosen
 * through three chained spinners. onCreateView binds the views, fills the mode spinner, restores
 * saved state and loads a banner ad, and restorePreference runs again in onStart. The location
 * keys are saved through PrefManager; the flags and the mode go to the default SharedPreferences.
 * Choosing a si reloads the gu list from LocationDao and choosing a gu reloads the dong list,
 * after which the host MainActivity is asked to refresh its search hint.
 */
package com.meltaria.mano.phone114.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.meltaria.mano.phone114.C;
import com.meltaria.mano.phone114.MainActivity;
import com.meltaria.mano.phone114.R;
import com.meltaria.mano.phone114.adapter.DetailLocationArrayAdapter;
import com.meltaria.mano.phone114.adapter.LocationModeArrayAdapter;
import com.meltaria.mano.phone114.data.LocationModeVo;
import com.meltaria.mano.phone114.data.LocationVo;
import com.meltaria.mano.phone114.db.LocationDao;
import com.meltaria.mano.phone114.pref.PrefManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One instance listens to all four spinners and both check boxes, and tells them apart by
 * comparing the source view against its own fields.
 */
public class SettingFragment extends Fragment implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * When unchecked, this box, the mode label and the mode spinner are greyed out by
     * changeCheckBox.
     */
    private CheckBox useGPSCheckBox;
    private TextView useGPSLabel;
    private TextView useGPSModeLabel;
    /**
     * Holds three LocationModeVo entries, and its selected key is stored as
     * current_location_criteria.
     */
    private Spinner useGPSModeSpinner;

    /**
     * Its state decides whether the si, gu and dong labels and spinners are enabled.
     */
    private CheckBox autoLocationCheckBox;
    private TextView autoLocationLabel;

    private TextView siLabel;
    private TextView guLabel;
    private TextView dongLabel;
    /**
     * Each gu list depends on the selected si, and each dong list depends on the selected si and
     * gu.
     */
    private Spinner siSpinner;
    private Spinner guSpinner;
    private Spinner dongSpinner;

    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the saved settings each time the fragment starts; refreshSearchData keeps lists
        // that have not changed, so this second restore does not reset the selections.
        restorePreference();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup root, Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager adds the returned view to root
        // itself.
        View view = layoutInflater.inflate(R.layout.fragment_setting, root, false);

        useGPSLabel = view.findViewById(R.id.useGPSLabel);
        useGPSModeLabel = view.findViewById(R.id.useGPSModeLabel);

        autoLocationLabel = view.findViewById(R.id.autoLocationLabel);

        siLabel = view.findViewById(R.id.siLabel);
        guLabel = view.findViewById(R.id.guLabel);
        dongLabel = view.findViewById(R.id.dongLabel);

        useGPSCheckBox = view.findViewById(R.id.useGPSCheck);
        // The listener is registered before restorePreference, so restored setChecked calls reach
        // onCheckedChanged whenever they flip a box.
        useGPSCheckBox.setOnCheckedChangeListener(this);
        autoLocationCheckBox = view.findViewById(R.id.autoLocationCheck);
        autoLocationCheckBox.setOnCheckedChangeListener(this);

        useGPSModeSpinner = view.findViewById(R.id.useGPSModeSpinner);
        useGPSModeSpinner.setOnItemSelectedListener(this);
        siSpinner = view.findViewById(R.id.siSpinner);
        guSpinner = view.findViewById(R.id.guSpinner);
        dongSpinner = view.findViewById(R.id.dongSpinner);
        siSpinner.setOnItemSelectedListener(this);
        guSpinner.setOnItemSelectedListener(this);
        dongSpinner.setOnItemSelectedListener(this);

        // This must run before restorePreference, because selectLocationMode casts the mode
        // spinner's adapter and needs it to be in place.
        initLocationMode();
        restorePreference();

        mAdView = view.findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().
                build();
        // Only a failed load does more than the default, and its error is logged under the
        // ADBanner tag.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.e("ADBanner", loadAdError.toString());
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }
        });
        mAdView.loadAd(adRequest);

        return view;
    }

    /**
     * Fills the spinners and check boxes from the stored settings. When a dong key was saved, all
     * three lists are loaded for the saved si and gu and each spinner is moved to its saved key;
     * otherwise only the si list is loaded. The GPS and auto-location flags default to false and
     * the mode defaults to C.PREF_GU_KEY.
     */
    public void restorePreference(){

        if(PrefManager.isExistDongKey(getActivity()) == true){

            int siKey = PrefManager.getSiKey(getActivity());
            int guKey = PrefManager.getGuKey(getActivity());
            int dongKey = PrefManager.getDongKey(getActivity());

            // The lists are loaded before anything is selected, because selectSearchData can only
            // match keys that are already in a spinner's adapter.
            refreshSearchData(siSpinner, LocationDao.getInstance(getActivity()).getSI());
            refreshSearchData(guSpinner, LocationDao.getInstance(getActivity()).getGU(getActivity(), siKey));
            refreshSearchData(dongSpinner, LocationDao.getInstance(getActivity()).getDONG(getActivity(), siKey, guKey));

            // When the si selection fires, the gu list it asks for equals the one just loaded, so
            // refreshSearchData keeps it and the gu selection made here survives.
            selectSearchData(siSpinner, siKey);
            selectSearchData(guSpinner, guKey);
            selectSearchData(dongSpinner, dongKey);

        }
        else{
            refreshSearchData(siSpinner, LocationDao.getInstance(getActivity()).getSI());
        }

        boolean useGPSFlag = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("search_current_location", false);
        String locationCriteria = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("current_location_criteria", C.PREF_GU_KEY);

        boolean autoLocationFlag = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("search_auto_location", false);

        selectLocationMode(locationCriteria);

        // setChecked notifies the listener only when the state actually changes, so restoring an
        // unchanged value writes nothing back.
        useGPSCheckBox.setChecked(useGPSFlag);

        autoLocationCheckBox.setChecked(autoLocationFlag);

        // Called directly because the setChecked calls above may not have fired onCheckedChanged,
        // and the enabled states still have to match the boxes.
        changeCheckBox();

    }

    /**
     * Enables or greys out the GPS controls and the location controls to match their boxes, then
     * asks MainActivity to refresh its search hint; the cast means the fragment has to be hosted
     * by MainActivity.
     */
    public void changeCheckBox(){

        if(useGPSCheckBox.isChecked() == true){
            useGPSLabel.setEnabled(true);
            useGPSModeLabel.setEnabled(true);
            useGPSModeSpinner.setEnabled(true);
        }
        else{
            useGPSLabel.setEnabled(false);
            useGPSModeLabel.setEnabled(false);
            useGPSModeSpinner.setEnabled(false);
        }

        if(autoLocationCheckBox.isChecked() == true){
            autoLocationLabel.setEnabled(true);
            siLabel.setEnabled(true);
            siSpinner.setEnabled(true);
            guLabel.setEnabled(true);
            guSpinner.setEnabled(true);
            dongLabel.setEnabled(true);
            dongSpinner.setEnabled(true);
        }
        else{
            autoLocationLabel.setEnabled(false);
            siLabel.setEnabled(false);
            siSpinner.setEnabled(false);
            guLabel.setEnabled(false);
            guSpinner.setEnabled(false);
            dongLabel.setEnabled(false);
            dongSpinner.setEnabled(false);
        }

        ((MainActivity)getActivity()).changeSearchHint(true);
    }

    /**
     * The keys are the C.PREF_SI_KEY, C.PREF_GU_KEY and C.PREF_DONG_KEY constants, which
     * selectLocationMode compares and onItemSelected stores.
     */
    public void initLocationMode(){

        ArrayList<LocationModeVo> locationModeList = new ArrayList<LocationModeVo>();

        locationModeList.add(new LocationModeVo(C.PREF_SI_KEY, "시/도"));
        locationModeList.add(new LocationModeVo(C.PREF_GU_KEY, "구/군"));
        locationModeList.add(new LocationModeVo(C.PREF_DONG_KEY, "동/읍"));

        LocationModeArrayAdapter adapter = new LocationModeArrayAdapter(getActivity(), R.layout.spinner_item, locationModeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        useGPSModeSpinner.setAdapter(adapter);

    }

    /**
     * Moves the mode spinner to the entry whose key is string-equal to criteria; if no entry
     * matches, the selection stays where it was.
     */
    public void selectLocationMode(String criteria){

        LocationModeArrayAdapter adapter = (LocationModeArrayAdapter)useGPSModeSpinner.getAdapter();

        for(int i = 0 ; i < adapter.getCount() ; i++){
            LocationModeVo data = adapter.getItem(i);
            if(data.getKey().equals(criteria) == true){
                useGPSModeSpinner.setSelection(i);
            }
        }
    }

    /**
     * A new si reloads the gu list and stores the si key, and a new gu reloads the dong list and
     * stores the gu key. A new dong only stores its key, and a new mode stores its key under
     * current_location_criteria. In every case the search hint is refreshed afterwards.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        if(adapterView == siSpinner){
            LocationVo si = (LocationVo)siSpinner.getSelectedItem();
            // When the gu list differs, its new adapter moves the gu spinner back to the first
            // entry.
            refreshSearchData(guSpinner, LocationDao.getInstance(getActivity()).getGU(getActivity(), si.getKey()));
            PrefManager.setSiKey(getActivity(), si.getKey());
        }
        else if(adapterView == guSpinner) {
            // The si is read from its spinner rather than from preferences, so the dong query
            // matches the si on screen.
            LocationVo si = (LocationVo)siSpinner.getSelectedItem();
            LocationVo gu = (LocationVo)guSpinner.getSelectedItem();
            refreshSearchData(dongSpinner, LocationDao.getInstance(getActivity()).getDONG(getActivity(), si.getKey(), gu.getKey()));
            PrefManager.setGuKey(getActivity(), gu.getKey());
        }
        else if(adapterView == dongSpinner){
            LocationVo dong = (LocationVo)dongSpinner.getSelectedItem();
            PrefManager.setDongKey(getActivity(), dong.getKey());
        }
        else if(adapterView == useGPSModeSpinner){
            LocationModeVo mode = (LocationModeVo)useGPSModeSpinner.getSelectedItem();
            // commit writes synchronously, so the value is saved before the hint is refreshed.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
                    putString("current_location_criteria", mode.getKey()).
                    commit();
        }

        ((MainActivity)getActivity()).changeSearchHint(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Installs data on spinner only when it differs from the current adapter's contents, compared
     * item by item in order with equals. Identical lists are skipped because a new adapter resets
     * the selection to the first entry. Example: a current list [A, B] and data [A, C] mismatch at
     * index 1, so a new adapter is set. An empty data against an empty adapter counts as the same,
     * and nothing changes.
     */
    public void refreshSearchData(Spinner spinner, ArrayList<LocationVo> data ){

        boolean sameData = true;

        DetailLocationArrayAdapter adapter = (DetailLocationArrayAdapter)spinner.getAdapter();
        // No adapter yet, or a different size, means the list is replaced without comparing items.
        if(adapter != null && adapter.getCount() == data.size()){

            int i = 0;
            Iterator<LocationVo> iter = data.iterator();
            while(iter.hasNext()){
                LocationVo vo = iter.next();
                LocationVo compareVo = adapter.getItem(i);
                if(compareVo.equals(vo)){
                    i++;
                }
                else{
                    sameData = false;
                    break;
                }
            }

        }
        else{
            sameData = false;
        }

        if(sameData == false){

            DetailLocationArrayAdapter listAdapter = new DetailLocationArrayAdapter(this.getActivity(), R.layout.spinner_item, data);
            listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(listAdapter);
        }
    }

    /**
     * Selects the entry whose int key equals key, and leaves the spinner as it was when nothing
     * matches.
     */
    private void selectSearchData(Spinner spinner, int key){

        DetailLocationArrayAdapter adapter = (DetailLocationArrayAdapter)spinner.getAdapter();

        for(int i = 0 ; i < adapter.getCount() ; i++){
            LocationVo data = adapter.getItem(i);
            if(data.getKey() == key){
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Saves each box's state as it changes, then updates the enabled states. Turning GPS on
     * without location permission is refused: the permission alert is shown and the box is
     * unchecked again.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        if(compoundButton == useGPSCheckBox){

            if(MainActivity.checkPermission(getActivity()) != true && isChecked == true){

                C.showLocationPermissionAlert((MainActivity)getActivity());

                // This re-enters onCheckedChanged with isChecked false, which stores false and
                // calls changeCheckBox. The outer call then stores false again and returns, so the
                // box ends unchecked.
                useGPSCheckBox.setChecked(false);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
                        putBoolean("search_current_location", useGPSCheckBox.isChecked()).
                        commit();

                return;
            }

            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
                    putBoolean("search_current_location", useGPSCheckBox.isChecked()).
                    commit();
        }
        else if(compoundButton == autoLocationCheckBox){
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().
                    putBoolean("search_auto_location", autoLocationCheckBox.isChecked()).
                    commit();
        }

        // Reached for both boxes except the refused GPS case, where the nested call has already
        // done this.
        changeCheckBox();
    }
}
