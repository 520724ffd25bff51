/*
 * Binds search or history results to list rows. The C.DUMMY_RESULT sentinel gets one shared
 * loading row. Real results show name, phone and an address line, prefixed with the distance from
 * currentLocation when one was given. Rows come from the adapter's own items field, which setItems
 * can replace. Each popup button carries its row position as a tag, and a click posts
 * showPopupMenu, which passes the chosen menu item and that position to the activity's delegator.
 */
package com.meltaria.mano.phone114.adapter;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.meltaria.mano.phone114.C;
import com.meltaria.mano.phone114.MainActivity;
import com.meltaria.mano.phone114.R;
import com.meltaria.mano.phone114.data.SearchResultVo;
import com.meltaria.mano.phone114.geo.DummyGeoTrans;
import com.meltaria.mano.phone114.geo.GeoTrans;
import com.meltaria.mano.phone114.geo.GeoTransPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SearchResultArrayAdapter extends ArrayAdapter<SearchResultVo> {
	
	private static DecimalFormat kmFormat = new DecimalFormat(".#");
	private ArrayList<SearchResultVo> items;
	private MainActivity context;
	private boolean history;
	private Location currentLocation;
	
	// 로딩 아이템이면 해당 View 재사용
	private View loadingItemView = null;
	
	public SearchResultArrayAdapter(MainActivity context, int textViewResourceId, ArrayList<SearchResultVo> items, boolean history) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.history = history;
		
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once; every loading row returns this single instance rather than a recycled
		// view.
		this.loadingItemView = vi.inflate(R.layout.item_loading, null);
	}
	
	public SearchResultArrayAdapter(MainActivity context, int textViewResourceId, ArrayList<SearchResultVo> items, boolean history, Location currentLocation) {
		this(context, textViewResourceId, items, history);
		this.currentLocation = currentLocation;
	}
	
	/**
	 * Only swaps the reference; getCount, getItem and getView all read this list, while the list
	 * held by the ArrayAdapter base class stays as it was.
	 */
	public void setItems(ArrayList<SearchResultVo> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SearchResultVo getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchResultVo item = items.get(position);
		
		// Compares by identity, not equals, so only that exact sentinel object gets the loading
		// row.
		if (item == C.DUMMY_RESULT) {
			return this.loadingItemView;
		}
		else if (item != null) {			
			// No view types are declared, so the list can hand the loading view back for a real
			// row; it is never rebound as an item, and a fresh list_item is inflated instead.
			if (convertView == null || convertView == this.loadingItemView) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.list_item, null);
			}
			
			View btnPopup = convertView.findViewById(R.id.button_popup);
			// Set on every bind, since a recycled button would otherwise still carry the position
			// of the row it came from.
			btnPopup.setTag(position);
			btnPopup.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Posting defers the menu until the current click dispatch has finished.
					v.post(new Runnable() {
						
						@Override
						public void run() {
							// run popup menu!
							showPopupMenu(v);
						}
					});
				}
			});
			
			TextView itemName = convertView.findViewById(R.id.item_name);
			if (itemName != null) {
				itemName.setText(item.getName());
			}
			
			TextView itemAddress = convertView.findViewById(R.id.item_address);
			if (itemAddress != null) {
				String dist = "";
				int color = Color.BLACK;
				
				// 506m
				if(this.currentLocation != null) {					
					int distInt = getDistance(item);
					// Worked values: 2345 m gives 2.345, which ".#" formats as "(2.3km)"; exactly
					// 1000 m stays in metres as "(1000m)"; 506 m gives "(506m)" in black, and 480
					// m gives "(480m)" in blue.
					if (distInt > 1000) {
						dist = String.format("(%skm)", kmFormat.format(distInt / 1000d));						
					}
					else {
						
						if (distInt <= 500) {
							// blue
							color = Color.parseColor("#2196F3");
						}
						
						dist = String.format("(%dm)", distInt);
					}
				}
				
				itemAddress.setText(String.format("%s (%s) %s", dist, item.getCategory(), item.getAddress()));
				// Set on every bind so a recycled blue row goes back to black; without a location
				// the text starts with a blank, as in " (cafe) Main St 1".
				itemAddress.setTextColor(color);
			}
			
			String number = item.getPhone();
			TextView itemNumber = convertView.findViewById(R.id.item_number);
			if (itemNumber != null) {
				itemNumber.setText(number);
			}
		}
        
        return convertView;
    }
	
	/**
	 * Converts the stored x/y from KATEC to GEO via DummyGeoTrans.convert into longitude (x) and
	 * latitude (y), then rounds the metres to an int.
	 */
	private int getDistance(SearchResultVo vo) {
		GeoTransPoint geoPoint = DummyGeoTrans.convert(GeoTrans.KATEC, GeoTrans.GEO, new GeoTransPoint(vo.getX(), vo.getY()));
		double lng = geoPoint.getX();
		double lat = geoPoint.getY();
		Location targetLocation = new Location("gps");
		targetLocation.setLatitude(lat);
		targetLocation.setLongitude(lng);
    	// distanceTo returns metres as a float, and Math.round on a float yields an int.
    	return Math.round(currentLocation.distanceTo(targetLocation));
	}
	
	private void showPopupMenu(View v) {
		// getView stored the tag, so pos is the row the button was last bound to.
		final int pos = (int) v.getTag();
// Creating the instance of PopupMenu  
        PopupMenu popup = new PopupMenu(context, v);  
        //Inflating the Popup using xml file  
        popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());  
        // history 목록에서만 삭제 메뉴 표시
        popup.getMenu().findItem(R.id.menu_delete).setVisible(history); 
        //registering popup with OnMenuItemClickListener  
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
         public boolean onMenuItemClick(MenuItem item) {
        	 boolean isSearchResult = !history; 
        	 // Returns the delegator's answer, which tells PopupMenu whether the click was
        	 // handled.
        	 return context.getDelegator().onContextItemSelected(item, isSearchResult, pos); 
         }
        });  
         
        popup.show(); //showing popup menu 
	}
}
