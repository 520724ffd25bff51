/*
 * Asks the Seoul bus service for every route at one stop, parses the XML reply and keeps only the
 * routes the caller asked for. search starts a thread that fetches the body through getText and
 * walks each itemList element. For each wanted route it fills a BusArriveVo, using isRunning,
 * getBusTime and parseSeconds for the first and second bus. getText is package-visible and the
 * subway lookup reads its JSON through it too. The listener is called from that worker thread.
 */
package com.meltaria.mano.phone114.bus;

import com.meltaria.mano.phone114.C;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Seoul's bus arrival service for one stop, asked by the stop's arsId.
 */
public class SeoulBusInfoDataManager {
	/**
	 * The %s takes the arsId as it is given, with no URL encoding.
	 */
	private static final String URL = "http://ws.bus.go.kr/api/rest/stationinfo/getStationByUid?serviceKey=YOUR_SERVICE_KEY&arsId=%s";

	public static interface BusResultListener {
		void onBusResultSuccess(List<BusArriveVo> result);
		void onBusResultFail(Exception e);
	}

	/**
	 * Only the buses named in busNumbers are reported. Runs on a new thread, so the listener is
	 * called off the UI thread; a stop with none of those buses is a failure.
	 */
	public void search(final String arsId, final List<String> busNumbers, final BusResultListener listener) {
		new Thread() {
			@Override
			public void run() {
				// The Thread was built without a Runnable, so this call does nothing.
				super.run();

				try {
					InputSource source = new InputSource(new StringReader(getText(String.format(URL, arsId))));
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
					NodeList items = doc.getElementsByTagName("itemList");

					ArrayList<BusArriveVo> result = new ArrayList<BusArriveVo>();
					for(int i = 0; i < items.getLength(); i++) {
						Element el = (Element) items.item(i);
						String bus = C.getXMLData(el, "rtNm");
						// Matching is exact string equality against rtNm, so route names must be
						// passed as the service writes them.
						if (!busNumbers.contains(bus)) {
							continue;
						}

						BusArriveVo vo = new BusArriveVo();
						vo.busNumber = bus;

						String msg1 = C.getXMLData(el, "arrmsg1");
						// The same arrmsg text drives both the running flag and the display text.
						vo.firstBusAvailable = isRunning(msg1);
						vo.firstBusTime = getBusTime(msg1);
						vo.firstBusSeconds = parseSeconds(C.getXMLData(el, "traTime1"));
						// The flag counts only when it is exactly "1"; any other value or a
						// missing one leaves it false.
						vo.firstFullBus = "1".equals(C.getXMLData(el, "isFullFlag1"));

						String msg2 = C.getXMLData(el, "arrmsg2");
						vo.secondBusAvailable = isRunning(msg2);
						vo.secondBusTime = getBusTime(msg2);
						vo.secondBusSeconds = parseSeconds(C.getXMLData(el, "traTime2"));
						vo.secondFullBus = "1".equals(C.getXMLData(el, "isFullFlag2"));

						result.add(vo);
					}

					// A stop that answered but has none of the wanted routes is reported as a
					// failure, so the success callback never gets an empty list.
					if (result.size() > 0) {
						listener.onBusResultSuccess(result);
					}
					else {
						listener.onBusResultFail(new Exception("No Data"));
					}
				} catch(Throwable e) {
					// Whatever was thrown, errors included, the listener gets a new Exception that
					// carries only the message, not the original type or stack.
					listener.onBusResultFail(new Exception(e.getMessage()));
				}
			}
		}.start();
	}

	/**
	 * The body of a GET, read as UTF-8 text.
	 */
	static String getText(String url) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		InputStream is = null;
		try {
			HttpGet getRequest = new HttpGet();
			getRequest.setURI(new URI(url));
			// The status code is not looked at, so whatever body comes back is returned and left
			// to the caller's parser.
			HttpResponse response = client.execute(getRequest);

			is = response.getEntity().getContent();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = 0;
			byte[] buff = new byte[1024];
			// read returns -1 at the end of the stream, which ends the loop.
			while(( read = is.read(buff)) > 0) {
				baos.write(buff, 0, read);
			}
			// Decoding once, after all bytes are in, keeps a multi-byte character that was split
			// across two 1024-byte reads intact.
			return new String(baos.toByteArray(), "UTF-8");
		} finally {
			if ( is != null ) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Each call makes its own client and shuts its connection manager down here, so no
			// connection outlives the call.
			client.getConnectionManager().shutdown();
		}
	}

	private static boolean isRunning(String arrmsg) {
		// Returns false for empty text or for text containing "운행종료" or "출발대기"; any other text
		// counts as running.
		return !C.isEmpty(arrmsg) && arrmsg.indexOf("운행종료") == -1 && arrmsg.indexOf("출발대기") == -1;
	}

	/**
	 * "5분12초후[3번째 전]" gives "3번째전"; a bus not running gives the text the popup reads
	 * ("운행종료" or "출발전").
	 */
	private static String getBusTime(String arrmsg) {
		if (C.isEmpty(arrmsg)) {
			return "운행정보없음";
		}
		// This check runs before the bracket search, so a waiting bus gives "출발전" whatever else
		// the message holds.
		if (arrmsg.indexOf("출발대기") != -1) {
			return "출발전";
		}
		int start = arrmsg.indexOf('[');
		int end = arrmsg.indexOf(']');
		// The end > start test skips a ']' that comes before '['. With no usable brackets the
		// whole message is returned, so "운행종료" comes back as it is.
		if (start != -1 && end > start) {
			return arrmsg.substring(start + 1, end).replace(" ", "");
		}
		return arrmsg;
	}

	private static int parseSeconds(String seconds) {
		try {
			// parseInt throws NumberFormatException on null as well as on non-numeric text, so
			// missing and malformed times both become 0.
			return Integer.parseInt(seconds);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
