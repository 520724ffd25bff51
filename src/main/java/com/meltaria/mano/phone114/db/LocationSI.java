/*
 * Names the LocationSI table and its two columns, the SI key and the display name.
 */
package com.meltaria.mano.phone114.db;

import android.provider.BaseColumns;

/**
 * LocationSiDB 
 *
 */
public class LocationSI implements BaseColumns{
	public static final String TABLE_NAME = "LocationSI";
	
	public static final String SI_KEY = "SI_KEY";
	public static final String NAME = "NAME";
	
}
