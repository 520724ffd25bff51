/*
 * Renders LocationModeVo rows with the stock ArrayAdapter layout and tags each row view with the
 * item's string key, so code that receives a row view can read the key back with getTag.
 */
package com.meltaria.mano.phone114.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.meltaria.mano.phone114.data.LocationModeVo;

import java.util.ArrayList;

public class LocationModeArrayAdapter extends ArrayAdapter<LocationModeVo> {

    private ArrayList<LocationModeVo> values;

    public LocationModeArrayAdapter(Activity context, int resId, ArrayList<LocationModeVo> objects) {
        super(context, resId, objects);
        this.values = objects;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        // The tag is set on every call, so a recycled convertView never keeps the previous item's
        // key.
        String key = values.get(position).getKey();
        v.setTag(key);


        return  v;
    }


}
