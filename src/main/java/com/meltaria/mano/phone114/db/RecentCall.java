/*
 * Names the RecentCall table and its columns. The _ID column inherited from BaseColumns is the
 * autoincrement key that RecentCallDao sorts by to list the newest entries first.
 */
package com.meltaria.mano.phone114.db;

import android.provider.BaseColumns;

/**
 * Recent Call DB.
 *
 */
public class RecentCall implements BaseColumns{
	public static final String TABLE_NAME = "RecentCall";

	public static final String NAME = "NAME";
	public static final String PHONE = "PHONE";
	public static final String ADDRESS = "ADDRESS";
	public static final String X = "X";
	public static final String Y = "Y";
	public static final String HOMEPAGE = "HOMEPAGE";
	public static final String CATEGORY = "CATEGORY";
}
