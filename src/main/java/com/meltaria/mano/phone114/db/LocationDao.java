/*
 * Reads and writes a three-level location hierarchy held in location.db: SI, then GU under an SI,
 * then DONG under an SI and GU pair. All reads return LocationVo lists sorted by name. The GU and
 * DONG lists begin with an extra "all" entry keyed by C.DUMMY_KEY, so callers see one more item
 * than the table holds. Each add method writes its whole list in one transaction. The helper
 * creates no tables, so reads and writes depend on the three tables already being in the file.
 */
package com.meltaria.mano.phone114.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meltaria.mano.phone114.C;
import com.meltaria.mano.phone114.R;
import com.meltaria.mano.phone114.data.LocationVo;

import java.util.ArrayList;

/**
 * Location data DAO.
 */
public class LocationDao {
    private static LocationDao instance;
    private ZipCodeDatabaseHelper helper = null;

    private LocationDao(Context context) {
        helper = new ZipCodeDatabaseHelper(context);
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls build one
     * helper. Only the first caller's context reaches the helper; later contexts are ignored.
     */
    public static final synchronized LocationDao getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDao(context);
        }
        return instance;
    }

    /**
     * get SI data list
     *
     * @return ArrayList<LocationVo> - LocationVO of each data.
     */
    public ArrayList<LocationVo> getSI() {
        ArrayList<LocationVo> si = new ArrayList<LocationVo>();

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cs = null;

        try {
            // Passing null columns selects every column, sorted by NAME ascending. An empty table
            // gives an empty list because moveToFirst returns false. The cursor is closed in
            // finally even if reading a column throws.
            cs = db.query(LocationSI.TABLE_NAME, null, null, null, null, null, LocationSI.NAME + " ASC");
            if (cs.moveToFirst()) {
                do {
                    LocationVo vo = new LocationVo(cs.getInt(cs.getColumnIndex(LocationSI.SI_KEY)), cs.getString(cs
                            .getColumnIndex(LocationSI.NAME)));
                    si.add(vo);
                } while (cs.moveToNext());
            }
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
        return si;
    }

    /**
     * get GU data list by SI key.
     *
     * @param siKey - SI key
     * @return ArrayList<LocationVo> - "전체" + LocationVO of each data.
     */
    public ArrayList<LocationVo> getGU(Context context, int siKey) {
        ArrayList<LocationVo> gu = new ArrayList<LocationVo>();
        // The "all" entry is added before the query, so it stays at index 0 ahead of the sorted
        // rows. With no matching rows, the list holds only this entry.
        gu.add(new LocationVo(C.DUMMY_KEY, context.getString(R.string.search_data_all)));

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cs = null;

        try {
            // siKey is an int and is concatenated straight into the where clause; for example,
            // siKey 11 gives SI_KEY = 11.
            cs = db.query(LocationGU.TABLE_NAME, null, LocationGU.SI_KEY + " = " + siKey, null, null, null, LocationGU.NAME
                    + " ASC");
            if (cs.moveToFirst()) {
                do {
                    LocationVo vo = new LocationVo(cs.getInt(cs.getColumnIndex(LocationGU.GU_KEY)), cs.getString(cs
                            .getColumnIndex(LocationGU.NAME)));
                    gu.add(vo);
                } while (cs.moveToNext());
            }
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
        return gu;
    }

    /**
     * get DONG data list by SI key and GU key.
     *
     * @param siKey - SI key
     * @param guKey - GU key
     * @return ArrayList<LocationVo> - "전체" + LocationVO of each data.
     */
    public ArrayList<LocationVo> getDONG(Context context, int siKey, int guKey) {
        ArrayList<LocationVo> dong = new ArrayList<LocationVo>();
        dong.add(new LocationVo(C.DUMMY_KEY, context.getString(R.string.search_data_all)));

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cs = null;

        try {
            // Both keys must match; siKey 11 and guKey 3 give SI_KEY = 11 AND GU_KEY = 3. Each
            // row's DONG_KEY becomes the LocationVo key.
            cs = db.query(LocationDONG.TABLE_NAME, null, LocationDONG.SI_KEY + " = " + siKey + " AND " + LocationDONG.GU_KEY
                    + " = " + guKey, null, null, null, LocationDONG.NAME + " ASC");
            if (cs.moveToFirst()) {
                do {
                    LocationVo vo = new LocationVo(cs.getInt(cs.getColumnIndex(LocationDONG.DONG_KEY)), cs.getString(cs
                            .getColumnIndex(LocationDONG.NAME)));
                    dong.add(vo);
                } while (cs.moveToNext());
            }
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
        return dong;
    }

    /**
     * add SI data list.
     *
     * @param siList - SI data list
     */
    public void addSIData(ArrayList<LocationVo> siList) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // If anything throws before setTransactionSuccessful, endTransaction in finally rolls back
        // every row of this call.
        db.beginTransaction();
        try {
            for (LocationVo vo : siList) {
                ContentValues values = new ContentValues();
                values.put(LocationSI.SI_KEY, vo.getKey());
                values.put(LocationSI.NAME, vo.getName());
                // insert returns -1 instead of throwing when a row cannot be written, so that row
                // is left out while the others still commit.
                db.insert(LocationSI.TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * add GU data list by SI key.
     *
     * @param siKey  - SI key
     * @param guList - GU data list
     */
    public void addGUData(int siKey, ArrayList<LocationVo> guList) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (LocationVo vo : guList) {
                ContentValues values = new ContentValues();
                // Every row gets the caller's siKey; only GU_KEY and NAME come from each element.
                values.put(LocationGU.SI_KEY, siKey);
                values.put(LocationGU.GU_KEY, vo.getKey());
                values.put(LocationGU.NAME, vo.getName());
                db.insert(LocationGU.TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * add DONG data list by SI and GU key.
     *
     * @param siKey    - SI key
     * @param guKey    - GU key
     * @param dongList - DONG data list
     */
    public void addDongData(int siKey, int guKey, ArrayList<LocationVo> dongList) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (LocationVo vo : dongList) {
                ContentValues values = new ContentValues();
                // Both keys are copied onto every row so that getDONG can later find these rows by
                // the same pair.
                values.put(LocationDONG.SI_KEY, siKey);
                values.put(LocationDONG.GU_KEY, guKey);
                values.put(LocationDONG.DONG_KEY, vo.getKey());
                values.put(LocationDONG.NAME, vo.getName());
                db.insert(LocationDONG.TABLE_NAME, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * location data database helper.
     */
    private class ZipCodeDatabaseHelper extends SQLiteOpenHelper {
        protected static final int DB_VERSION = 1;
        protected static final String DB_NAME = "location.db";

        /**
         * Opens location.db at version 1. Because onCreate and onUpgrade are empty, a new file
         * gets no tables and a version change migrates nothing.
         */
        public ZipCodeDatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
