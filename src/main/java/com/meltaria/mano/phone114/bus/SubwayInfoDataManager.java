/*
 * Fetches one station's arrival JSON from the map service on a worker thread, reading the body
 * through the bus manager's getText. It keeps only the arrivals going the asked way, sorts them by
 * seconds remaining and puts the two soonest into one SubwayArrivalVo. A missing message or result
 * fails with "No Data". Any thrown error reaches the listener unchanged.
 */
package com.meltaria.mano.phone114.bus;

import com.meltaria.mano.phone114.C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Subway arrivals at one station, asked of the same map service as OtherBusInfoDataManager:
 * message.result holds stationName and arrivalList, each arrival with updown ("U" or "D"),
 * headsign, trainType and remainSeconds.
 */
public class SubwayInfoDataManager {
	private static final String URL = "https://map.naver.com/v5/api/subway/arrival?lang=ko&stationId=%s&caller=pc_map";

	public static interface SubwayResultListener {
		void onSubwayResultSuccess(SubwayArrivalVo vo);
		void onSubwayResultFail(Throwable error);
	}

	/**
	 * Keeps the two soonest trains going the asked way. Runs on a new thread, so the listener is
	 * called off the UI thread.
	 */
	public void search(final String stationId, final boolean upWay, final SubwayResultListener listener) {
		new Thread() {
			@Override
			public void run() {
				super.run();

				try {
					String body = SeoulBusInfoDataManager.getText(String.format(URL, stationId));
					JSONObject jsonObj = (JSONObject) new JSONTokener(body).nextValue();
					JSONObject messageObj = jsonObj.optJSONObject("message");
					// optJSONObject returns null for a missing key, so a missing message and a
					// missing result both end in the "No Data" branch.
					JSONObject jsonResult = (messageObj != null) ? messageObj.optJSONObject("result") : null;
					if (jsonResult == null) {
						listener.onSubwayResultFail(new Exception("No Data"));
						return;
					}

					// true keeps "U" entries and false keeps "D". The comparison is exact, so any
					// other updown value is dropped.
					String way = upWay ? "U" : "D";
					List<JSONObject> arrivals = new ArrayList<JSONObject>();
					// getJSONArray throws when arrivalList is absent, and the catch below turns
					// that into a failure.
					JSONArray jsonArray = jsonResult.getJSONArray("arrivalList");
					for(int i = 0; i < jsonArray.length(); i++) {
						JSONObject node = jsonArray.getJSONObject(i);
						if (way.equals(node.optString("updown"))) {
							arrivals.add(node);
						}
					}
					// Example: down arrivals of 240, 90 and 600 seconds sort to 90, 240, 600. The
					// first two fill the vo and 600 is dropped. An entry without remainSeconds
					// sorts as 0 here, but getInt below then throws.
					Collections.sort(arrivals, new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject o1, JSONObject o2) {
							return o1.optInt("remainSeconds") - o2.optInt("remainSeconds");
						}
					});

					SubwayArrivalVo vo = new SubwayArrivalVo();
					vo.subwayName = C.getJSONData(jsonResult, "stationName");
					// With no matching arrivals the vo is still sent to onSubwayResultSuccess,
					// with both available flags false.
					if (arrivals.size() > 0) {
						vo.firstAvailable = true;
						vo.firstBusSeconds = arrivals.get(0).getInt("remainSeconds");
						vo.firstHead = C.getJSONData(arrivals.get(0), "headsign");
						vo.firstType = C.getJSONData(arrivals.get(0), "trainType");
					}
					if (arrivals.size() > 1) {
						vo.secondAvailable = true;
						vo.secondBusSeconds = arrivals.get(1).getInt("remainSeconds");
						vo.secondHead = C.getJSONData(arrivals.get(1), "headsign");
						vo.secondType = C.getJSONData(arrivals.get(1), "trainType");
					}
					listener.onSubwayResultSuccess(vo);
				} catch(Throwable e) {
					listener.onSubwayResultFail(e);
				}
			}
		}.start();
	}
}
