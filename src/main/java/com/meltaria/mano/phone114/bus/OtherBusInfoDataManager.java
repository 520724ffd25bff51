/*
 * Fetches arrival times for one bus stop from a remote JSON endpoint and reports them per bus
 * through a SeoulBusInfoDataManager.BusResultListener. search starts a new thread that downloads
 * the body, parses it and calls the listener on that worker thread rather than the UI thread.
 * busList and naverBusList are parallel lists: the route id at index i of naverBusList maps to the
 * bus number at index i of busList.
 */
package com.meltaria.mano.phone114.bus;

import com.meltaria.mano.phone114.C;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OtherBusInfoDataManager {
	private static final String URL = "https://map.naver.com/v5/api/bus/arrival?lang=ko&stationId=%s&caller=pc_map";

	public void search(final String stationId, final List<String> busList, final List<String> naverBusList
										, SeoulBusInfoDataManager.BusResultListener listener) {
		new Thread() {
			@Override
			public void run() {
				super.run();

				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet();
				InputStream is = null;
				ByteArrayOutputStream baos = null;
				try {

					getRequest.setURI(new URI(String.format(URL, stationId)));
					
					HttpResponse response = client.execute(getRequest);
					
					is = response.getEntity().getContent();
					baos = new ByteArrayOutputStream();
					
					int read = 0;
					byte[] buff = new byte[1024];
					// Copies the body in 1 KB chunks until read returns -1 at end of stream; the
					// bytes are then decoded with the platform default charset.
					while(( read = is.read(buff) ) > 0) {
						baos.write(buff, 0, read);
					}
					
					String resultString = new String(baos.toByteArray());
					
					JSONTokener tokener = new JSONTokener(resultString);
					JSONObject jsonObj = (JSONObject) tokener.nextValue();
					
					JSONObject messageObj = jsonObj.optJSONObject("message");
					if (messageObj == null) {
						listener.onBusResultFail(new Exception("No Data"));

						// Returning here still runs the finally block, so the stream is closed and
						// the connection manager is shut down.
						return;
					}
					
					ArrayList<BusArriveVo> result = new ArrayList<BusArriveVo>();
					
					JSONObject jsonResult = messageObj.optJSONObject("result");
					
					// With no result object, every requested bus is reported as ended, so the
					// caller still gets one entry per bus in busList.
					if (jsonResult == null) {
						for(String bus : busList) {
							BusArriveVo vo = new BusArriveVo();
							vo.busNumber = bus;
							vo.firstBusAvailable = false;
							vo.firstBusTime = "운행종료";
							vo.secondBusAvailable = false;
							vo.secondBusTime = "운행종료";
							result.add(vo);
						}
						listener.onBusResultSuccess(result);
						return;
					}
					
					JSONArray jsonArray = jsonResult.optJSONArray("busArrivalList");
					
					// A missing busArrivalList leaves jsonArray null; the resulting exception
					// lands in the catch and becomes a failure callback.
					for(int i = 0; i < jsonArray.length(); i++) {
						JSONObject node = jsonArray.optJSONObject(i);
						
						String routeId = node.optString("routeId");
						
						
						
						String bus = "";
						
						boolean targetBus = false;
						int idx = 0;
						// The first match wins, and its index picks the bus number. Example:
						// naverBusList [r1, r2] with busList [100, 200] maps routeId r2 to bus
						// 200. Routes that are not listed are skipped.
						for(String compare : naverBusList) {
							if (routeId.equals(compare)) {
								targetBus = true;
								bus = busList.get(idx);
								break;
							}
							idx++;
						}
						
						if (targetBus) {
							String driveEnd = node.optString("driveEnd");

							BusArriveVo vo = new BusArriveVo();
							vo.busNumber = bus;
							
							// W marks both buses as ended and A marks them as not yet departed;
							// any other value, including the empty string optString returns for a
							// missing key, is treated as normal service.
							if (driveEnd.equals("W")) {
								// 운행종료
								vo.firstBusAvailable = false;
								vo.firstBusTime = "운행종료";
								vo.secondBusAvailable = false;
								vo.secondBusTime = "운행종료";
							}
							else if (driveEnd.equals("A")) {
								// 출발전
								vo.firstBusAvailable = false;
								vo.secondBusAvailable = false;
								vo.firstBusTime = "출발전";
								vo.secondBusTime = "출발전";
							}
							else {
								// 정상
								String locationNo1 = node.optString("locationNo1");
								String locationNo2 = node.optString("locationNo2");
								
								String predictTime1 = node.optString("predictTime1");
								String predictTime2 = node.optString("predictTime2");
								String remainSeat1 = node.optString("remainSeat1");
								String remainSeat2 = node.optString("remainSeat2");
								
								if (!C.isEmpty(predictTime1)) {									
									vo.firstBusAvailable = true;
									// For locationNo1 "3" and predictTime1 "240" this gives
									// firstBusTime "3번째전" and firstBusSeconds 240; a non-numeric
									// predictTime throws and fails the whole request.
									vo.firstBusTime = String.format("%s번째전", locationNo1);
									vo.firstBusSeconds = Integer.parseInt(predictTime1);
									// remainSeat 없을 수도 있다..
									if(!C.isEmpty(remainSeat1)) {
										// Fewer than 5 remaining seats counts as full: "4" sets
										// firstFullBus and "5" does not.
										if(Integer.parseInt(remainSeat1) < 5)
											vo.firstFullBus = true;
										else
											vo.firstFullBus = false;
									}
									else {
										vo.firstFullBus = false;
									}
								}
								else {
									vo.firstBusAvailable = false;
									vo.firstBusTime = "출발전";
								}
								
								if (!C.isEmpty(predictTime2)) {
									vo.secondBusAvailable = true;
									vo.secondBusTime = String.format("%s번째전", locationNo2);
									vo.secondBusSeconds = Integer.parseInt(predictTime2);
									// remainSeat 없을 수도 있다..
									if(!C.isEmpty(remainSeat2)) {
										if(Integer.parseInt(remainSeat2) < 5)
											vo.secondFullBus = true;
										else
											vo.secondFullBus = false;
									}
									else {
										vo.secondFullBus = false;
									}
								}
								else {
									vo.secondBusAvailable = false;
									vo.secondBusTime = "출발전";
								}
							}
							
							result.add(vo);
						}
					}
					
					// 일부 버스만 결과가 반영될 수 있으므로
					if (result.size() > 0) {
						listener.onBusResultSuccess(result);						
					}
					else {
						// 모두 운행종료는 아니고 어떤 이유로 결과가 비어 있는 경우이다.
						for(String bus : busList) {
							BusArriveVo vo = new BusArriveVo();
							vo.busNumber = bus;
							vo.firstBusAvailable = false;
							vo.firstBusTime = "운행정보없음";
							vo.secondBusAvailable = false;
							vo.secondBusTime = "운행정보없음";
							result.add(vo);
						}
						listener.onBusResultSuccess(result);
					}
				}catch(Throwable e) {
					// Catches Throwable, so an exception thrown from onBusResultSuccess inside the
					// try also leads to onBusResultFail.
					listener.onBusResultFail(new Exception(e.getMessage()));
				} finally {
					if ( is != null ) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					// A new client is created for each search, and shutting down its connection
					// manager here releases that client's connections.
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
}
