/*
 * Names the LocationGU table and its columns; each GU row carries the SI key of the SI it belongs
 * to.
 */
package com.meltaria.mano.phone114.db;

import android.provider.BaseColumns;

/**
 * LocationGuDB
 *
 */
public class LocationGU implements BaseColumns{
	public static final String TABLE_NAME = "LocationGU";
	
	public static final String SI_KEY = "SI_KEY";
	public static final String GU_KEY = "GU_KEY";
	public static final String NAME = "NAME";
	
}
