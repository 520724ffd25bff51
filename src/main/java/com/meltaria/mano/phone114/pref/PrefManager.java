/*
 * Stores and reads three integer keys, dong, gu and si, in the app's private preferences file
 * named by C.PREF_FILE_NAME. Each method opens that file again from the Context it is given, so
 * callers hold no state. Only the dong key has an existence check.
 */
package com.meltaria.mano.phone114.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltaria.mano.phone114.C;

public class PrefManager {
    private static final String PREF_DONG_KEY = "PREF_DONG_KEY";
    private static final String PREF_GU_KEY = "PREF_GU_KEY";
    private static final String PREF_SI_KEY = "PREF_SI_KEY";

    public static void setDongKey(Context context, int key) {
        SharedPreferences prefs = context.getSharedPreferences(C.PREF_FILE_NAME, Context.MODE_PRIVATE);
        // commit writes to storage before it returns, so each setter blocks the calling thread
        // until the write is done.
        prefs.edit().putInt(PREF_DONG_KEY, key).commit();
    }

    public static void setGuKey(Context context, int key) {
        SharedPreferences prefs = context.getSharedPreferences(C.PREF_FILE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(PREF_GU_KEY, key).commit();
    }

    public static void setSiKey(Context context, int key) {
        SharedPreferences prefs = context.getSharedPreferences(C.PREF_FILE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(PREF_SI_KEY, key).commit();
    }

    public static boolean isExistDongKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(C.PREF_FILE_NAME, Context.MODE_PRIVATE);
        // The gu and si keys have no such check; their getters fall back to -1 instead.
        return prefs.contains(PREF_DONG_KEY);
    }

    public static int getDongKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(C.PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Returns -1 when nothing was stored, so a stored -1 and a missing key look the same
        // unless isExistDongKey is asked first.
        return prefs.getInt(PREF_DONG_KEY, -1);
    }

    public static int getGuKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(C.PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_GU_KEY, -1);
    }

    public static int getSiKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(C.PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_SI_KEY, -1);
    }
}
