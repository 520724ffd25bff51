/*
 * Renders LocationVo rows with the stock ArrayAdapter layout, then sets each row view's id to that
 * item's integer key.
 */
package com.meltaria.mano.phone114.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.meltaria.mano.phone114.data.LocationVo;

import java.util.ArrayList;

public class DetailLocationArrayAdapter extends ArrayAdapter<LocationVo> {

    private ArrayList<LocationVo> values;

    public DetailLocationArrayAdapter(Activity context, int resId, ArrayList<LocationVo> objects) {
        super(context, resId, objects);
        this.values = objects;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        // The id is set on every call, so a recycled convertView takes the key of the item now at
        // this position.
        int id = values.get(position).getKey();
        v.setId(id);


        return  v;
    }


}
