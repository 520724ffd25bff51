/*
 * Runs one distance-sorted keyword search on its own thread through KakaoSearchThread.search, then
 * posts the rows or the exception to the listener through the activity.
 */
package com.meltaria.mano.phone114.data;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Kakao's keyword search around one point, nearest first. The listener is called on the UI
 * thread.
 */
public class KakaoFavoriteSearchThread extends Thread {
	/**
	 * Sent as the radius parameter just as it is.
	 */
	private static final int RADIUS = 2000;

	private Activity context;
	private String query;
	private double lon;
	private double lat;
	private FavoriteListener listener;

	public KakaoFavoriteSearchThread(Activity context, String query, double lon, double lat, FavoriteListener listener) {
		this.context = context;
		this.query = query;
		this.lon = lon;
		this.lat = lat;
		this.listener = listener;
	}

	public void run() {
		try {
			// Always page 1. With lon 126.97 and lat 37.56 the appended text is
			// "&x=126.97&y=37.56&radius=2000&sort=distance".
			final ArrayList<SearchResultVo> result = KakaoSearchThread.search(query, 1,
					"&x=" + lon + "&y=" + lat + "&radius=" + RADIUS + "&sort=distance");
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(result);
				}
			});
		} catch (final Exception e) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onFail(e);
				}
			});
		}
	}
}
