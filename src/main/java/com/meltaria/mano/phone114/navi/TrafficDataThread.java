/*
 * Fetches public-transit routes between two locations off the UI thread and converts the JSON
 * answer into TrafficPath objects built from TrafficMethod legs. It then tags, filters and sorts
 * those routes and hands them to NavigationActivity.setTrafficPath on the UI thread. A progress
 * dialog is shown through runOnUiThread before the request and dismissed in both the success and
 * the failure runnable. The dialog field is what those posted runnables share. Any exception
 * during the request or parsing ends in an error dialog instead of a route list.
 */
package com.meltaria.mano.phone114.navi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import com.meltaria.mano.phone114.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TrafficDataThread extends Thread{
    private Location myPoint;
    private Location yourPoint;
    private NavigationActivity activity;
    /**
     * The first posted runnable sets this field, and the later runnables read it. Runnables posted
     * from this worker run in order on the main thread, so the show happens before the hide.
     */
    private Dialog dialog = null;

    public TrafficDataThread(NavigationActivity activity, Location myPoint, Location yourPoint) {
        this.activity = activity;
        this.myPoint = myPoint;
        this.yourPoint = yourPoint;
    }

    public void run() {
        super.run();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = showProgressDialog(activity, "\ub300\uc911\uad50\ud1b5 \uc815\ubcf4\ub97c \uac80\uc0c9\uc911 ...");
            }
        });

        // Coordinates are sent as "longitude,latitude", that is x before y.
        String start = myPoint.getLongitude()+","+myPoint.getLatitude();
        String goal = yourPoint.getLongitude()+","+yourPoint.getLatitude();
        HttpClient client = new DefaultHttpClient();

        HttpGet get = new HttpGet();

        InputStream instream = null;
        String urlString = null;

        try {
            urlString = "https://map.naver.com/p/api/directions/pubtrans?start="
                    +start+"&goal="+goal;
            get.setURI(new URI(urlString));
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();

            instream = entity.getContent();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] byteBuffer = new byte[1024];
            int nLength = 0;

            // Reads until read returns -1 and buffers the whole body in memory.
            while ((nLength = instream.read(byteBuffer)) > 0) {
                baos.write(byteBuffer, 0, nLength);
            }

            // Decodes with the platform default charset.
            String jsonStr = new String(baos.toByteArray());

            final ArrayList<TrafficPath> trafficPaths = new ArrayList<TrafficPath>();

            // The top-level JSON value must be an object; anything else throws a
            // ClassCastException, which the catch below handles.
            JSONObject jObject = (JSONObject) new JSONTokener(jsonStr).nextValue();

            JSONArray pathArray = jObject.getJSONArray("paths");

            for (int a=0;a<pathArray.length();a++) {
                JSONObject path = pathArray.getJSONObject(a);

                TrafficPath tp = new TrafficPath();
                // The id is the route's index in the response. Later code compares ids to find the
                // best routes.
                tp.id = a;
                tp.time = path.getInt("duration");
                tp.walk = path.getInt("walkingDuration");
                tp.totalTransitCnt = path.getInt("transferCount");
                String type = path.getString("type");
                // This flag is true only when the route type is exactly "BUS".
                tp.hasOnlyBus = "BUS".equals(type);

                JSONArray legArray = path.getJSONArray("legs");
                // Only the first leg of each route is read.
                JSONObject leg = legArray.getJSONObject(0);
                JSONArray steps = leg.getJSONArray("steps");

                // Every step so far adds to cumulativeTime, walking included, and it feeds the
                // elapsed-time labels of each transit step.
                int cumulativeTime = 0;
                String exitDesc = "";

                for (int b = 0; b < steps.length(); b++) {
                    JSONObject step = steps.getJSONObject(b);
                    String travelType = step.getString("type");

                    if ("WALKING".equals(travelType)) {
                        // 마지막 도보 구간의 지하철 출구 번호를 직전 구간 하차 설명 앞에 붙인다
                        if (b == steps.length() - 1) {
                            JSONObject info = step.optJSONObject("info");
                            if (info != null) {
                                JSONObject subwayObj = info.optJSONObject("subway");
                                if (subwayObj != null) {
                                    String exitNo = subwayObj.getString("exitNo");
                                    if (exitNo != null && exitNo.length() > 0) {
                                        exitDesc = exitNo + "\ubc88 \ucd9c\uad6c";

                                        tp.path.get(tp.path.size()-1).endLocationDesc = exitDesc+" : "+tp.path.get(tp.path.size()-1).endLocationDesc;
                                    }
                                }
                            }
                        }
                        // A walking step adds its duration to cumulativeTime but creates no
                        // TrafficMethod.
                        cumulativeTime += step.getInt("duration");

                    } else {
                        TrafficMethod method = new TrafficMethod();
                        // Only plain "BUS" sets isBus. Intercity and express buses get the bus
                        // icon but take the non-bus branch below, so their routes are not
                        // collected into busNo.
                        method.isBus = "BUS".equals(travelType);

                        StringBuffer currentDesc = null;
                        if ("INTERCITYBUS".equals(travelType)) {
                            method.isBusIcon = true;
                            method.isSubway = false;
                            JSONObject route = step.getJSONArray("routes").getJSONObject(0);
                            String busName = "\uc2dc\uc678("+route.getString("name")+")";
                            currentDesc = new StringBuffer(busName);
                        } else if ("EXPRESSBUS".equals(travelType)) {
                            method.isBusIcon = true;
                            method.isSubway = false;
                            JSONObject route = step.getJSONArray("routes").getJSONObject(0);
                            String busName = "\uace0\uc18d("+route.getString("name")+")";
                            currentDesc = new StringBuffer(busName);
                        } else if ("TRAIN".equals(travelType)) {
                            method.isBusIcon = false;
                            method.isSubway = false;
                            currentDesc = new StringBuffer(step.getJSONArray("routes").getJSONObject(0).getString("name"));
                        } else if (method.isBus) {
                            method.isBusIcon = true;
                            method.isSubway = false;

                                    currentDesc = new StringBuffer();
                                    JSONArray routes = step.getJSONArray("routes");
                                    for (int c= 0;c<routes.length();c++) {
                                        JSONObject route = routes.getJSONObject(c);
                                        String busName = route.getString("name");
                                        method.busNo.add(busName);

                                        String busId = route.getString("id");
                                        method.busIDs.add(busId);
                                    }
                        } else if ("SUBWAY".equals(travelType)) {
                            method.isBusIcon = false;
                            method.isSubway = true;

                            JSONObject route = step.getJSONArray("routes").getJSONObject(0);
                            // The subway text is the line name, a space, the headsign and a fixed
                            // suffix. The platform door is appended unless it is empty or "0-0".
                            String text = route.getString("name") +" "+route.getString("headsign")+ "\ud589";
                            JSONObject platform = route.optJSONObject("platform");
                            if (platform != null) {
                                String door = platform.getString("door");
                                if (door != null && !door.isEmpty() && !door.equals("0-0")) {
                                    text = text +" "+ door + "\ubb38";
                                }
                            }

                            currentDesc = new StringBuffer(text);
                        } else {
                            currentDesc = new StringBuffer();
                        }
                        // The first and last entries in stations supply the boarding and alighting
                        // names.
                        JSONArray stations = step.getJSONArray("stations");

                        JSONObject startStation = stations.getJSONObject(0);
                        JSONObject endStation = stations.getJSONObject(stations.length()-1);

                        method.startLocationName = startStation.getString("displayName");
                        method.endLocationName = endStation.getString("displayName");

                        // For buses, the start stop id is kept and the bus numbers are joined with
                        // commas. For example, ["100","200"] becomes "100,200".
                        if (method.isBus) {
                            method.transportationID = startStation.getString("id");

                            method.startStationID = startStation.getString("displayCode");
                            method.endStationID = endStation.getString("displayCode");

                            StringBuffer busNoBuffer = new StringBuffer();
                            for (int d=0;d<method.busNo.size();d++) {
                                if (d != 0) {
                                    busNoBuffer.append(",");
                                }
                                busNoBuffer.append(method.busNo.get(d));
                            }


                            method.startLocationName +=" \uc2b9\ucc28";
                            method.endLocationName +=" "+activity.getText(R.string.off_msg);
                            method.startLocationDesc = busNoBuffer.toString();
                        } else {
                            if (method.isSubway) {
                                method.transportationID = startStation.getString("id");
                                long startID = startStation.getLong("id");
                                long endID = endStation.getLong("id");
                                // The direction comes from comparing numeric station ids. For
                                // example, start 230 and end 222 gives upWay true.
                                if (startID > endID) {
                                    method.upWay = true;
                                } else {
                                    method.upWay = false;
                                }

                            }
                            method.startLocationName +=" \uc2b9\ucc28";
                            method.endLocationName +="  "+activity.getText(R.string.off_msg);
                            method.startLocationDesc = currentDesc.toString();
                        }

                        // The start label shows the minutes elapsed before boarding, and the end
                        // label shows the minutes after this step. For example, a 5-minute walk
                        // and then a 12-minute ride give 5 at the start and 17 at the end, each
                        // followed by the minute resource and a fixed suffix.
                        method.startLocationDesc= method.startLocationDesc+" : " +cumulativeTime+activity.getText(R.string.minute_msg)+" \uc18c\uc694";
                        cumulativeTime += step.getInt("duration");
                        method.endLocationDesc = ""+cumulativeTime+activity.getText(R.string.minute_msg)+" \uc18c\uc694";

                        // Only the first and last points are kept; x is longitude and y is
                        // latitude.
                        JSONArray points = step.getJSONArray("points");
                        JSONObject startPoint = points.getJSONObject(0);
                        JSONObject endPoint = points.getJSONObject(points.length()-1);

                        method.startLongitude = startPoint.getDouble("x");
                        method.startLatitude = startPoint.getDouble("y");
                        method.endLongitude = endPoint.getDouble("x");
                        method.endLatitude = endPoint.getDouble("y");

                        tp.addPath(method);
                    }
                }
                trafficPaths.add(tp);
            }

            // One pass finds the smallest transfer count and the fastest, fewest-transfer and
            // least-walking routes. Because the comparisons are strict, ties keep the earlier
            // route.
            int minCnt = Integer.MAX_VALUE;
            TrafficPath fastPath = null;
            TrafficPath comfortPath = null;
            TrafficPath walkPath = null;
            TrafficPath busOnlyPath = null;
            for (TrafficPath path : trafficPaths) {
                int cnt = path.totalTransitCnt;
                if (minCnt > cnt) {
                    minCnt = cnt;
                }

                if (fastPath == null) {
                    fastPath = path;
                }
                if (comfortPath == null) {
                    comfortPath = path;
                }
                if (walkPath == null) {
                    walkPath = path;
                }

                if (fastPath.time > path.time) {
                    fastPath = path;
                }
                if (comfortPath.totalTransitCnt > path.totalTransitCnt) {
                    comfortPath = path;
                }

                if (walkPath.walk > path.walk) {
                    walkPath = path;
                }

                // Among bus-only routes, a later route replaces the candidate if it beats the
                // current candidate on time, then on transfers, then on walking, each tested in
                // turn.
                if (path.hasOnlyBus) {
                    if (busOnlyPath == null) {
                        busOnlyPath = path;
                    }
                    if (busOnlyPath.time > path.time) {
                        busOnlyPath = path;
                    }
                    if (busOnlyPath.totalTransitCnt > path.totalTransitCnt) {
                        busOnlyPath = path;
                    }
                    if (busOnlyPath.walk > path.walk) {
                        busOnlyPath = path;
                    }
                }
            }

            ArrayList<TrafficPath> filteredPaths = new ArrayList<TrafficPath>();

            // 최소 환승 횟수보다 2회 이상 많은 경로는 제외한다
            for (TrafficPath path : trafficPaths) {

                String prefix = "("+path.time+"\ubd84, ";
                String postfix = "";

                int cnt = path.totalTransitCnt;
                // With minCnt 1, routes with 0, 1 or 2 transfers are kept, and a route with 3 is
                // dropped.
                if (cnt > minCnt+1) {
                    continue;
                } else if (cnt == 0) {
                    postfix = "\ud658\uc2b9\uc5c6\uc74c)";
                    path.priority = 0;
                } else {
                    postfix = ""+cnt+"\ubc88 \ud658\uc2b9)";
                    path.priority = path.totalTransitCnt;
                }

                // Only the first matching tag applies, so a route that is best on two criteria
                // gets just the earlier label. Every tagged route gets priority -1.
                if (path.id == fastPath.id) {
                    path.priority = -1;
                    path.description = "\ube60\ub978 \uacbd\ub85c "+prefix+postfix;
                } else if (path.id == comfortPath.id) {
                    path.priority = -1;
                    path.description = "\uc26c\uc6b4 \uacbd\ub85c "+prefix+postfix;
                } else if (path.id == walkPath.id) {
                    path.priority = -1;
                    path.description = "\uc801\uac8c \uac77\ub294 \uacbd\ub85c "+prefix+postfix;
                } else if (busOnlyPath != null && path.id == busOnlyPath.id) {
                    path.priority = -1;
                    path.description = "\ubc84\uc2a4 \ube60\ub978 \uacbd\ub85c "+prefix+postfix;
                } else {
                    path.description = "\uacbd\ub85c "+prefix+postfix;
                }
                filteredPaths.add(path);
            }

            // Sorts by ascending priority. Tagged routes (-1) come first, then routes without
            // transfers (0), then routes by transfer count. Collections.sort is stable, so ties
            // keep the response order.
            Collections.sort(filteredPaths, new Comparator<TrafficPath>() {
                @Override
                public int compare(TrafficPath innerTrafficPath, TrafficPath outerTrafficPath) {
                    return innerTrafficPath.priority - outerTrafficPath.priority;
                }
            });



            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is hidden before the list is delivered, and setTrafficPath then
                    // shows the first route.
                    hideProgressDialog(dialog);
                    activity.setTrafficPath(filteredPaths);
                }
            });



        } catch(Exception e) {
            // Network errors, missing JSON keys and index errors all land here and show the same
            // fixed message.
            e.printStackTrace();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog(dialog);
                    showErrorDialog(activity, "\ud574\ub2f9 \ubaa9\uc801\uc9c0\uae4c\uc9c0 \uac00\ub294 \ub300\uc911\uad50\ud1b5 \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
                }
            });
        } finally {
            // Runs on every path, closing the stream and shutting down the client's connections.
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            client.getConnectionManager().shutdown();
        }
    }

    public static void showErrorDialog(Activity context, int messageId) {
        // Turns the resource id into text and uses the String overload.
        showErrorDialog(context, context.getText(messageId).toString());
    }

    public static void showErrorDialog(Activity context, String message) {
        // No dialog is shown for an activity that is already finishing.
        if (!context.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setTitle(R.string.alert_dialog_title);
            builder.setMessage(message);
            builder.show();
        }
    }

    public static Dialog showProgressDialog(Context context, String message) {
        ProgressDialog loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        // Because the dialog is not cancelable, only hideProgressDialog removes it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        return loadingDialog;
    }

    public static void hideProgressDialog(Dialog dialog) {
        // A null or already hidden dialog is a no-op.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
