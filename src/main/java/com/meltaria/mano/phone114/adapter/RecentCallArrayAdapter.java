/*
 * Feeds a list of recent entries in which row 0 always shows a native ad and every later row shows
 * one SearchResultVo. getViewTypeCount and getItemViewType keep ad views and item views apart, so
 * getView can cast and reuse convertView without checking its kind. Each time row 0 is bound,
 * loadNativeAd starts an ad request whose callback fills that TemplateView later. The list element
 * at index 0 is never read, because the ad takes its row.
 */
package com.meltaria.mano.phone114.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.meltaria.mano.phone114.R;
import com.meltaria.mano.phone114.data.SearchResultVo;

import java.util.ArrayList;

public class RecentCallArrayAdapter extends ArrayAdapter<SearchResultVo> {
	
	private ArrayList<SearchResultVo> items;
	private Context context;

	public RecentCallArrayAdapter(Context context, int textViewResourceId, ArrayList<SearchResultVo> items) {
		super(context, textViewResourceId, items);
		
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is the ad row and type 1 is every item row; both values must stay below
		// getViewTypeCount, which is 2.
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled view passed in at position 0 is cast to TemplateView; the row view types
		// above keep ad and item views from being swapped.
		if (position == 0) {
			if (convertView == null) {
				
		        // Built only when a fresh ad view is inflated; a recycled TemplateView keeps the
		        // style it was given then.
		        NativeTemplateStyle styles = new NativeTemplateStyle.Builder()
		        		.withMainBackgroundColor(new ColorDrawable(Color.WHITE))
		                .build();

				
		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View view = inflater.inflate(R.layout.ad_list_item, null, false);
		        
		        // The TemplateView is looked up by id; in ad_list_item it is the layout root
		        // itself, so the row has no parent.
		        convertView = view.findViewById(R.id.my_template);
		        TemplateView templateView = (TemplateView) convertView;
		        templateView.setStyles(styles);
			}

			// Runs on every bind of row 0, fresh or recycled, so each scroll back to the top
			// issues another ad request.
			loadNativeAd((TemplateView) convertView);
		} else {
			SearchResultVo item = items.get(position);
			
			if (item != null) {
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.recent_list_item, null);
				}
				
				// Each lookup is null-checked, so a layout without one of these ids just leaves
				// that field out.
				TextView itemName = convertView.findViewById(R.id.item_name);
				if (itemName != null) {
					itemName.setText(item.getName());
				}
				
				TextView itemAddress = convertView.findViewById(R.id.item_address);
				if (itemAddress != null) {
					// For category "cafe" and address "Main St 1" the line reads "(cafe) Main St
					// 1".
					itemAddress.setText(String.format("(%s) %s", item.getCategory(), item.getAddress()));
				}
				
				String number = item.getPhone();
				TextView itemNumber = convertView.findViewById(R.id.item_number);
				if (itemNumber != null) {
					itemNumber.setText(number);
				}
			}
		}
        
        return convertView;
    }
	
	/**
	 * The listener keeps the TemplateView it was started for, so an ad that arrives later still
	 * fills that same view.
	 */
	private void loadNativeAd(final TemplateView view) {
	    AdLoader adLoader = new AdLoader.Builder(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
	            .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
	                @Override
	                public void onNativeAdLoaded(NativeAd nativeAd) {
	                	view.setNativeAd(nativeAd);
	                }
	            })
	            .withAdListener(new AdListener() {
	                @Override
	                public void onAdFailedToLoad(LoadAdError adError) {
	                	// A failed load only passes through to the base listener, so the template
	                	// keeps whatever it showed before.
	                	super.onAdFailedToLoad(adError);					
	                }
	            })
	            .build();

	    adLoader.loadAd(new AdRequest.Builder().build());
	}
}
