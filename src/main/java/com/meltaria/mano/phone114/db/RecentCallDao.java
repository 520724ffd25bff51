/*
 * Keeps a history of called listings in the RecentCall table of phone114.db, stored from and read
 * back as SearchResultVo. addData first deletes any row with the same name and phone, then
 * inserts. As a result, each pair appears once and a repeated entry gets the highest _ID. Both
 * readers sort by _ID descending, so the entry added most recently comes first. On a version
 * increase, the helper rebuilds the table and keeps the columns that the old and new layouts
 * share.
 */
package com.meltaria.mano.phone114.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.meltaria.mano.phone114.data.SearchResultVo;

import java.util.ArrayList;
import java.util.List;

/**
 * recent call data Dao
 *
 */
public class RecentCallDao {
	private static RecentCallDao instance;
	private RecentCallDatabaseHelper helper = null;

	private RecentCallDao(Context ctx) {
		this.helper = new RecentCallDatabaseHelper(ctx);
	}

	/**
	 * Lazily builds the single instance under the class lock; only the first caller's context
	 * reaches the helper.
	 */
	public static final synchronized RecentCallDao getInstance(Context ctx) {
		if (instance == null) {
			instance = new RecentCallDao(ctx);
		}

		return instance;
	}

	/**
	 * clear all data.
	 */
	public void clearAllData() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// A null where clause deletes every row.
		db.delete(RecentCall.TABLE_NAME, null, null);
	}

	/**
	 * add data.
	 *
	 * @param data - SearchResultVo data
	 * @return row id
	 */
	public long addData(SearchResultVo data){
		SQLiteDatabase db = helper.getWritableDatabase();

		// Deleting the earlier match first moves a repeated entry to the top of the list instead
		// of duplicating it.
		clearData(db, data.getName(), data.getPhone());

		ContentValues values = new ContentValues();
		values.put(RecentCall.NAME, data.getName());
		values.put(RecentCall.PHONE, data.getPhone());
		values.put(RecentCall.ADDRESS, data.getAddress());
		values.put(RecentCall.X, data.getX());
		values.put(RecentCall.Y, data.getY());
		values.put(RecentCall.HOMEPAGE, data.getHomepage());
		values.put(RecentCall.CATEGORY, data.getCategory());

		// Returns the new row id, or -1 if the insert fails, for example when NAME or ADDRESS is
		// null, since both are NOT NULL.
		return db.insert(RecentCall.TABLE_NAME, null, values);
	}

	/**
	 * clear call data by name and phone.
	 *
	 * @param db - SQLiteDatabase
	 * @param name - shop name
	 * @param phone - phone number
	 */
	private void clearData(SQLiteDatabase db, String name, String phone){
		// Both PHONE and NAME must match. String.valueOf turns a null argument into the text null,
		// so a null value matches only rows holding that text, never SQL NULL. For example, Joe's
		// becomes 'Joe''s'.
		StringBuffer sb = new StringBuffer();
		sb.append(RecentCall.PHONE).append(" = ");
		// quotes are doubled so the values stay SQL string literals
		sb.append("'").append(String.valueOf(phone).replace("'", "''")).append("'");
		sb.append(" AND ").append(RecentCall.NAME).append(" = ");
		sb.append("'").append(String.valueOf(name).replace("'", "''")).append("'");
		db.delete(RecentCall.TABLE_NAME, sb.toString(), null);
	}

	/**
	 * clear call data by name and phone.
	 *
	 * @param name - shop name
	 * @param phone - phone number
	 */
	public void clearData(String name, String phone) {
		SQLiteDatabase db = helper.getWritableDatabase();
		clearData(db, name, phone);
	}

	/**
	 * get the most recent call data, up to the given limit.
	 *
	 * @param limit - data limit
	 * @return ArrayList<SearchResultVo> - data list
	 */
	public ArrayList<SearchResultVo> getDetailList(int limit){
		ArrayList<SearchResultVo> list = new ArrayList<SearchResultVo>();

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cs = null;
		try{
			// Rows come newest first; reading stops once the limit is reached.
			cs = db.query(RecentCall.TABLE_NAME, null, null, null, null, null, BaseColumns._ID + " DESC");

			if(cs.moveToFirst()){
				int idx = 0;
				do{
					SearchResultVo vo = new SearchResultVo(
						cs.getString(cs.getColumnIndex(RecentCall.NAME)),
						cs.getString(cs.getColumnIndex(RecentCall.ADDRESS)),
						cs.getString(cs.getColumnIndex(RecentCall.PHONE)),
						cs.getDouble(cs.getColumnIndex(RecentCall.X)),
						cs.getDouble(cs.getColumnIndex(RecentCall.Y)),
						cs.getString(cs.getColumnIndex(RecentCall.HOMEPAGE)),
						cs.getString(cs.getColumnIndex(RecentCall.CATEGORY))
					);
					list.add(vo);
					++idx;
					// The check runs after a row is added, so a limit of 0 or below still returns
					// one row from a non-empty table. A limit of 3 over 5 rows returns the 3
					// newest.
					if(idx >= limit){
						break;
					}
				}while(cs.moveToNext());
			}
		}finally{
			if(cs != null){
				cs.close();
			}
		}

		return list;
	}

	/**
	 * get call data list.
	 *
	 * @return ArrayList<SearchResultVo> - data list
	 */
	public ArrayList<SearchResultVo> getDataList(){
		ArrayList<SearchResultVo> list = new ArrayList<SearchResultVo>();

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cs = null;
		try{
			// Same query and mapping as getDetailList, but every row is returned.
			cs = db.query(RecentCall.TABLE_NAME, null, null, null, null, null, BaseColumns._ID + " DESC");

			if(cs.moveToFirst()){
				do{
					SearchResultVo vo = new SearchResultVo(
						cs.getString(cs.getColumnIndex(RecentCall.NAME)),
						cs.getString(cs.getColumnIndex(RecentCall.ADDRESS)),
						cs.getString(cs.getColumnIndex(RecentCall.PHONE)),
						cs.getDouble(cs.getColumnIndex(RecentCall.X)),
						cs.getDouble(cs.getColumnIndex(RecentCall.Y)),
						cs.getString(cs.getColumnIndex(RecentCall.HOMEPAGE)),
						cs.getString(cs.getColumnIndex(RecentCall.CATEGORY))
					);
					list.add(vo);
				}while(cs.moveToNext());
			}
		}finally{
			if(cs != null){
				cs.close();
			}
		}

		return list;
	}

	/**
	 * recent call data database helper
	 */
	private static class RecentCallDatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Opening a file stored at a lower version than 3 runs onUpgrade.
		 */
		protected static int DB_VERSION = 3;
		protected static final String DB_NAME = "phone114.db";
		/**
		 * IF NOT EXISTS lets onUpgrade run this statement on a file that may already hold the
		 * table. X and Y are declared TEXT but are read back with getDouble, which converts the
		 * stored value.
		 */
		private static final String TABLE_SQL = "CREATE TABLE IF NOT EXISTS RecentCall(" +
				BaseColumns._ID	+ " INTEGER PRIMARY KEY AUTOINCREMENT," +
				RecentCall.NAME + " TEXT NOT NULL, " +
				RecentCall.PHONE + " TEXT, " +
				RecentCall.ADDRESS + " TEXT NOT NULL, " +
				RecentCall.X + " TEXT, " +
				RecentCall.Y + " TEXT, " +
				RecentCall.HOMEPAGE + " TEXT, " +
				RecentCall.CATEGORY + " TEXT " +
		" );";
		/**
		 * Prefix for the name the old table is renamed to during an upgrade.
		 */
		private static final String TEMP_TB = "temp_";

		public RecentCallDatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_SQL);
		}

		public List<String> getColumns(SQLiteDatabase db, String tableName) {
			List<String> ar = new ArrayList<String>();
			Cursor c = db.rawQuery("pragma table_info(" + tableName + ");", null);
			while (c.moveToNext()) {
				ar.add(c.getString(c.getColumnIndex("name")));
			}
			c.close();
			return ar;
		}

		public String joinColumnNames(List<String> ar, String separator) {
			StringBuffer str = new StringBuffer();
			for (String a : ar) {
				str.append(a).append(separator);
			}
			// Only the last character is removed, so the separator must be one character and the
			// list must not be empty. For example, [NAME, PHONE] with "," gives NAME,PHONE.
			str.deleteCharAt(str.length()-1);
			return str.toString();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(newVersion > oldVersion){
				Log.d("DBINFO", "onUpgrade Started.");
				// Creates the table if it is missing, so the column read and rename below always
				// find a table.
				db.execSQL(TABLE_SQL);

				// copy the columns shared by the old and new table layouts
				List<String> columns = getColumns(db, RecentCall.TABLE_NAME);
				db.execSQL("ALTER TABLE " + RecentCall.TABLE_NAME + " RENAME TO " + TEMP_TB + RecentCall.TABLE_NAME + ";");
				db.execSQL(TABLE_SQL);
				// retainAll keeps only the columns present in both layouts. If the old table
				// lacked CATEGORY, that column is not copied and the rebuilt rows hold null there.
				columns.retainAll(getColumns(db, RecentCall.TABLE_NAME));

				String cols = joinColumnNames(columns, ",");
				// The same column list on both sides keeps values aligned by name. Copying _ID
				// keeps the newest-first order.
				db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s FROM %s", RecentCall.TABLE_NAME, cols, cols, TEMP_TB + RecentCall.TABLE_NAME));
				// Dropping the renamed copy leaves only the rebuilt table.
				db.execSQL("DROP table " + TEMP_TB + RecentCall.TABLE_NAME + ";");
			}
		}
	}
}
