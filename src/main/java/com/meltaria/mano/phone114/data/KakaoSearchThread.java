/*
 * Searches places by keyword on a worker thread and posts the outcome to the main activity's
 * delegator. run shows a progress dialog unless this is a scroll search, and prefixes
 * current-location queries with the GPS criteria. It then calls the static search and, on the UI
 * thread, hides the dialog and either refreshes or appends the list. On failure a scroll search
 * appends null and any other search shows an error dialog. KakaoFavoriteSearchThread shares
 * search, which fetches, checks and parses one page into SearchResultVo rows.
 */
package com.meltaria.mano.phone114.data;

import android.app.Dialog;
import android.location.Location;

import com.meltaria.mano.phone114.C;
import com.meltaria.mano.phone114.MainActivity;
import com.meltaria.mano.phone114.gps.GPSManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs one page of Kakao's local keyword search and hands the rows to the delegator on the UI
 * thread: a new search replaces the result list, a scroll search appends to it.
 */
public class KakaoSearchThread extends Thread {
	/**
	 * The %s is the URL-encoded query; the two %d are the page and C.SERVER_PAGE_DATA_COUNT.
	 */
	private static final String URL = "https://dapi.kakao.com/v2/local/search/keyword.json?query=%s&page=%d&size=%d";
	private static final String AUTHORIZATION = "KakaoAK YOUR_KAKAO_REST_API_KEY";

	private MainActivity context;
	private String searchData;
	private int page;
	private GPSManager gps;
	private boolean scrollSearch;
	/**
	 * When set, this adds the criteria prefix, but only if a GPSManager was given.
	 */
	private boolean isCurrent;
	/**
	 * The show step writes this on the UI thread and the hide step reads it there. Both are posted
	 * in order from this thread, so the show runs first. It stays null for scroll searches.
	 */
	private Dialog dialog = null;

	public KakaoSearchThread(MainActivity context, String searchData, int page, GPSManager gps, boolean scrollSearch) {
		this(context, searchData, page, gps, scrollSearch, false);
	}

	public KakaoSearchThread(MainActivity context, String searchData, int page, GPSManager gps, boolean scrollSearch, boolean isCurrent) {
		this.context = context;
		this.searchData = searchData;
		this.page = page;
		this.gps = gps;
		this.scrollSearch = scrollSearch;
		this.isCurrent = isCurrent;
	}

	public void run() {
		if (!scrollSearch) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog = C.showProgressDialog(context, "검색중 입니다 ...");
				}
			});
		}

		String query = searchData;
		// 현재위치 검색은 역지오코딩한 지역명을 검색어 앞에 붙인다.
		if (isCurrent && gps != null) {
			// trim drops the joining space when the criteria text is empty; criteria "A" and data
			// "B" give "A B".
			query = (gps.getCriteria(context) + " " + searchData).trim();
		}
		// sentQuery, not searchData, goes to refreshSearchData, so the list is labelled with the
		// text that was actually sent.
		final String sentQuery = query;
		// The location is read at query time and handed over with the results.
		final Location location = (gps != null) ? gps.getCurrentLocation() : null;

		try {
			final ArrayList<SearchResultVo> result = search(sentQuery, page, "");

			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					C.hideProgressDialog(dialog);
					if (scrollSearch) {
						context.getDelegator().addSearchData(result);
					} else {
						context.getDelegator().refreshSearchData(sentQuery, result, location);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					C.hideProgressDialog(dialog);
					if (scrollSearch) {
						// 빈 페이지로 처리하여 스크롤 검색을 멈춘다.
						context.getDelegator().addSearchData(null);
					} else {
						C.showErrorDialog(context, "검색 서버에 연결할 수 없습니다.\n\n잠시 후 다시 시도해 주세요.");
					}
				}
			});
		}
	}

	/**
	 * One page of C.SERVER_PAGE_DATA_COUNT rows; extraParams, when not empty, is appended to the
	 * query string as it is (for example "&x=..&y=..").
	 */
	static ArrayList<SearchResultVo> search(String query, int page, String extraParams) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		InputStream is = null;
		try {
			HttpGet get = new HttpGet();
			// extraParams is joined after the encoding step, so any values in it must already be
			// URL-safe.
			get.setURI(new URI(String.format(URL, URLEncoder.encode(query, "UTF-8"), page, C.SERVER_PAGE_DATA_COUNT) + extraParams));
			get.setHeader("Authorization", AUTHORIZATION);

			HttpResponse response = client.execute(get);
			is = response.getEntity().getContent();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int read = 0;
			while ((read = is.read(buff)) > 0) {
				baos.write(buff, 0, read);
			}
			String body = new String(baos.toByteArray(), "UTF-8");

			// The body is read before this check so that a non-200 reply's text ends up in the
			// exception message.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception(response.getStatusLine() + " " + body);
			}

			JSONObject jObject = (JSONObject) new JSONTokener(body).nextValue();
			JSONArray documents = jObject.getJSONArray("documents");

			ArrayList<SearchResultVo> result = new ArrayList<SearchResultVo>();
			for (int i = 0; i < documents.length(); i++) {
				JSONObject doc = documents.getJSONObject(i);
				// "음식점 > 양식 > 피자" 에서 마지막 분류만 사용한다.
				String[] categories = C.getJSONData(doc, "category_name").split(">");
				// getDouble throws when x or y is not a number, which fails the whole page rather
				// than skipping the row. When category_name has no '>', the whole value is used as
				// the category.
				result.add(new SearchResultVo(C.getJSONData(doc, "place_name"), C.getJSONData(doc, "address_name"),
						C.getJSONData(doc, "phone"), doc.getDouble("x"), doc.getDouble("y"),
						C.getJSONData(doc, "place_url"), categories[categories.length - 1].trim()));
			}
			return result;
		} finally {
			if (is != null) {
				// A failure to close is ignored, so it cannot replace the returned rows or an
				// exception already thrown.
				try { is.close(); } catch (Exception e) {}
			}
			client.getConnectionManager().shutdown();
		}
	}
}
