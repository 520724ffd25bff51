/*
 * Finds pharmacies that are open right now for a region text and hands them to PResultListener as
 * SearchResultVo items. The outer thread only starts HOpenDataManager.search, and the pharmacy
 * request itself runs inside the holiday callback on that lookup's worker thread, so both listener
 * methods are called there. The holiday answer decides which day's hours are queried and read.
 * Each pharmacy is kept only if the current time falls within those hours.
 */
package com.meltaria.mano.phone114.pharmacy;

import android.util.Log;

import com.meltaria.mano.phone114.C;
import com.meltaria.mano.phone114.data.SearchResultVo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class POpenDataManager {
	private static final String URL = "http://apis.data.go.kr/B552657/ErmctInsttInfoInqireService/getParmacyListInfoInqire?ServiceKey=YOUR_SERVICE_KEY&";
	
	/**
	 * Holds the text fields read from one XML item. The two time strings are parsed as integers
	 * below.
	 */
	public static class PharmacyVo {
		String address;
		String name;
		String phone;
		String lat;
		String lon;
		String openTime;
		String closeTime;
	}

	public static interface PResultListener {
		void onFail(Exception e);
		void onSuccess(List<SearchResultVo> list);
	}
	
	public static void search(final String searchData, final PResultListener prlistener) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				final ArrayList<SearchResultVo> list = new ArrayList<SearchResultVo>();
				
				HOpenDataManager.search(new HOpenDataManager.HResultListener() {
					@Override
					public void onHolidayResult(boolean isHoliday) {
						// This is the day code sent as QT and used in the dutyTime tag names: 8 on
						// a holiday, otherwise Monday 1 through Sunday 7. Calendar counts Sunday
						// as 1, so a Wednesday (DAY_OF_WEEK 4) becomes 3 and a Sunday becomes 7.
						String weekday = (isHoliday) ? "8" : null;						
						
						if(weekday == null) {
							int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // 1:Sunday, 2:Monday
							weekday = String.valueOf((day != 1) ? day - 1 : 7);
						}
						
						String W0 = "";
						String W1 = "";

						// The search text is split on single spaces. Two words fill Q0 and Q1, one
						// word fills only Q0, and three or more words leave both empty.
						String []sa = searchData.split(" ");
						if(sa.length == 2){
							W0 = sa[0];
							W1 = sa[1];
						}
						else if(sa.length == 1){
							W0 = sa[0];
							W1 = "";
						}
						
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet get = new HttpGet();
						InputStream is = null;

						try {							
							StringBuilder builder = new StringBuilder();
							builder.append(URL);
							// Only the first page is requested, with up to 500 rows ordered by
							// name.
							builder.append(String.format("Q0=%s&Q1=%s&QT=%s&ORD=NAME&pageNo=1&numOfRows=500", W0, W1, weekday));
							
							String url = builder.toString();
							get.setURI(new URI(url));
							
							HttpResponse response = httpClient.execute(get);
							is = response.getEntity().getContent();
							
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							byte[] buff = new byte[1024];
							int len = 0;
							while((len = is.read(buff)) > 0) os.write(buff, 0, len);
							
							String body = new String(os.toByteArray());
							NodeList dataList = null;
							
							try {
								DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
								InputSource source = new InputSource();
								source.setCharacterStream(new StringReader(body));
								
								Document doc = db.parse(source);
								dataList = doc.getElementsByTagName("item");
							} catch(Exception e) {
								throw new Exception(body);
							}
							
							int length = dataList.getLength();
							// An empty item list is treated as a failure and reaches onFail
							// through the catch below.
							if(length == 0) {
								Log.e("114", "open pharmacy is not exist.");
								throw new Exception("open pharmacy is not exist.");
							} else {	
								SimpleDateFormat formatter = new SimpleDateFormat("HHmm");
								// The current time becomes an integer, so 09:05 gives 905 and
								// compares directly with parsed hours such as 0900, which gives
								// 900.
								int currentTime = Integer.parseInt(formatter.format(new Date()));								

								for(int i=0; i<length; i++) {
									Element el = (Element) dataList.item(i);

									PharmacyVo vo = new PharmacyVo();
									vo.address = C.getXMLData(el, "dutyAddr");
									vo.name = C.getXMLData(el, "dutyName");
									vo.phone = C.getXMLData(el, "dutyTel1");
									vo.lat = C.getXMLData(el, "wgs84Lat");
									vo.lon = C.getXMLData(el, "wgs84Lon");																		
									vo.openTime = C.getXMLData(el, "dutyTime" + weekday + "s");
									vo.closeTime = C.getXMLData(el, "dutyTime" + weekday + "c");
									
									// A missing or non-numeric time makes parseInt throw, which
									// ends the whole loop in onFail instead of skipping that
									// pharmacy.
									int otime = Integer.parseInt(vo.openTime);
									int ctime = Integer.parseInt(vo.closeTime);
									
									// 현재 영업 중이 아닌 약국은 넘긴다.
									if(otime > currentTime || !(currentTime <= ctime)) continue;
									
									// Only pharmacies with open <= now <= close reach this point.
									// With hours 900 to 1800, a time of 1430 is kept and 1830 is
									// skipped.
									SearchResultVo srvo = new SearchResultVo();
									srvo.setName(vo.name);
									srvo.setAddress(vo.address);
									srvo.setPhone(vo.phone);
									srvo.setUseLatLon(true);	
									// Latitude goes into X and longitude into Y, alongside
									// setUseLatLon(true).
									srvo.setX(vo.lat);
									srvo.setY(vo.lon);
									srvo.setCategory("약국");
									
									list.add(srvo);
								}
								
								// The list can be empty here when items came back but none of them
								// is open now.
								prlistener.onSuccess(list);
							}
						} catch (Exception e) {
							e.printStackTrace();
							
							Log.e("114", "Error ==> " + e.getMessage());
							
							prlistener.onFail(e);
						} finally {
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
								}
							}
							httpClient.getConnectionManager().shutdown();
						}
					}
				});
			}
		}.start();		
	}
}
