/*
 * Names the LocationDONG table and its columns; each DONG row is stored under both its SI key and
 * its GU key.
 */
package com.meltaria.mano.phone114.db;

import android.provider.BaseColumns;

/**
 * LocationDongDB 
 *
 */
public class LocationDONG implements BaseColumns{
	public static final String TABLE_NAME = "LocationDONG";
	
	public static final String SI_KEY = "SI_KEY";
	public static final String GU_KEY = "GU_KEY";
	public static final String DONG_KEY = "DONG_KEY";
	public static final String NAME = "NAME";
	
}
