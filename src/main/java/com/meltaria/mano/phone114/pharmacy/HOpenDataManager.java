/*
 * Checks on a background thread whether today is a public holiday. It asks a holiday service for
 * the current year and month, parses the XML reply and compares each item's locdate with today's
 * date. The answer reaches the caller only through HResultListener, which runs on that worker
 * thread. Every failure, including network errors, unparsable XML or an empty item list, is
 * reported as false.
 */
package com.meltaria.mano.phone114.pharmacy;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HOpenDataManager {
	private static final String URL = "http://apis.data.go.kr/B090041/openapi/service/SpcdeInfoService/getRestDeInfo?serviceKey=YOUR_SERVICE_KEY&";
	
	public static interface HResultListener {
		void onHolidayResult(boolean isHoliday);
	}
	
	public static void search(final HResultListener hrlistener) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet();
				InputStream is = null;

				try {
					// The year-month text is split on the dash, so solYear gets four digits and
					// solMonth gets a zero-padded two-digit month, both taken from the device
					// clock.
					String cDate = new SimpleDateFormat("yyyy-MM").format(new Date());
					String[] date = cDate.split("-");
					
					StringBuilder builder = new StringBuilder();
					builder.append(URL);
					builder.append("solYear=").append(date[0]);
					builder.append("&");
					builder.append("solMonth=").append(date[1]);
					
					String url = builder.toString();
					get.setURI(new URI(url));
					
					HttpResponse response = httpClient.execute(get);
					is = response.getEntity().getContent();
					
					// Reads the whole response body in 1 KB chunks until read returns no more
					// bytes, then turns it into a string for the XML parser.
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
						// A parse failure is rethrown with the raw body as its message, so the log
						// below shows what the service actually returned.
						throw new Exception(body);
					}
					
					int length = dataList.getLength();
					if(length == 0) {
						Log.e("114", "No holiday data error");
						throw new Exception("No holiday data error");
					} else {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
						String currentDate = formatter.format(new Date());

						for(int i=0; i<length; i++) {
							Element el = (Element) dataList.item(i);
														
							NodeList nl = el.getElementsByTagName("locdate");
							
							if(nl.getLength() > 0) {
								Node node = nl.item(0);
								
								if(node != null) {
									Node ch = node.getFirstChild();
									String val = (ch != null) ? ch.getNodeValue() : "";
									
									// This is an exact string match against today's yyyyMMdd. The
									// first match reports true and returns, which skips the false
									// call after the loop.
									if(val.equals(currentDate)) {
										hrlistener.onHolidayResult(true);
										
										return;
									}
								}
							}
						}
						
						hrlistener.onHolidayResult(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					
					Log.e("114", "Error ==> " + e.getMessage());
					
					hrlistener.onHolidayResult(false);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
					// Each search builds its own client, so shutting down its connection manager
					// releases only this request's connections.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();		
	}
}
