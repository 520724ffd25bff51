// Stand-ins for the transit services the navigation screen calls, over a small own network:
// - map.naver.com /p/api/directions/pubtrans?start=lon,lat&goal=lon,lat: a route planner would
//   outgrow its callers, so this builds four candidate paths from the two points (bus only, subway,
//   bus then subway, bus then bus), with stations, ids, display codes and points along the straight
//   line, and durations from distance (walk 70, bus 150-350, subway 600 metres a minute); no
//   path (no "paths") when the points are under 300 m or over 200 km apart;
// - map.naver.com /v5/api/bus/arrival?stationId= and ws.bus.go.kr getStationByUid?arsId= (Seoul
//   stops only, arsId starting with 2): bus arrivals;
// - map.naver.com /v5/api/subway/arrival?stationId=: the next trains each way.
// Arrival times come from each route's headway, the stop and the clock.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalTime;
import java.util.Map;

final class Transit {
    private Transit() {
    }

    // id, name, longitude, latitude: a stretch of subway line 2, ids falling towards 잠실
    private static final Object[][] SUBWAY = {
        {216, "잠실", 127.1000, 37.5133}, {217, "잠실새내", 127.0863, 37.5116}, {218, "종합운동장", 127.0737, 37.5110},
        {219, "삼성", 127.0631, 37.5089}, {220, "선릉", 127.0490, 37.5045}, {221, "역삼", 127.0366, 37.5006},
        {222, "강남", 127.0276, 37.4979}, {223, "교대", 127.0140, 37.4934}, {224, "서초", 127.0077, 37.4918},
        {225, "방배", 126.9976, 37.4815}, {226, "사당", 126.9816, 37.4765},
    };

    // bus route name and headway in minutes
    private static final Object[][] ROUTES = {{"146", 7}, {"341", 9}, {"740", 8}, {"3412", 10}, {"4412", 12}};

    private static int headway(String route) {
        for (Object[] r : ROUTES) {
            if (r[0].equals(route)) return (Integer) r[1] * 60;
        }
        return 600;
    }

    /** Seconds until the next bus of the route at the stop; the one after comes a headway later. */
    static int nextBus(String route, long stop) {
        int headway = headway(route);
        int phase = (int) ((stop * 31 + Integer.parseInt(route) * 17) % headway);
        int now = LocalTime.now().toSecondOfDay();
        return ((phase - now % headway) % headway + headway) % headway;
    }

    static String routeId(String route) {
        return "1001" + route;
    }

    private static double[] along(double[] from, double[] to, double f) {
        return new double[] {from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f};
    }

    private static double meters(double[] a, double[] b) {
        return StandInServers.distance(a[0], a[1], b[0], b[1]);
    }

    private static JSONObject point(double[] p) throws Exception {
        return new JSONObject().put("x", p[0]).put("y", p[1]);
    }

    private static JSONObject walk(double[] from, double[] to, String exitNo) throws Exception {
        JSONObject step = new JSONObject().put("type", "WALKING").put("duration", Math.round(meters(from, to) / 70));
        if (exitNo != null) {
            step.put("info", new JSONObject().put("subway", new JSONObject().put("exitNo", exitNo)));
        }
        return step;
    }

    private static JSONObject busStop(String name, double[] p) throws Exception {
        long id = 100000 + Math.round(Math.abs(p[0] * 1000 + p[1] * 1000)) % 90000;
        boolean seoul = p[1] > 37.41 && p[1] < 37.72 && p[0] > 126.76 && p[0] < 127.19;
        return new JSONObject().put("displayName", name).put("id", String.valueOf(id))
                .put("displayCode", (seoul ? "2" : "0") + String.format("%04d", id % 10000));
    }

    private static JSONObject bus(double[] from, double[] to, double speed, String fromName, String toName, String... routes) throws Exception {
        JSONArray routeArray = new JSONArray();
        for (String route : routes) {
            routeArray.put(new JSONObject().put("name", route).put("id", routeId(route)));
        }
        return new JSONObject().put("type", "BUS").put("duration", Math.round(meters(from, to) / speed)).put("routes", routeArray)
                .put("stations", new JSONArray().put(busStop(fromName, from)).put(busStop(toName, to)))
                .put("points", new JSONArray().put(point(from)).put(point(to)));
    }

    private static Object[] nearestStation(double[] p, Object exclude) {
        Object[] best = null;
        for (Object[] s : SUBWAY) {
            if (s[0].equals(exclude)) continue;
            if (best == null || meters(p, new double[] {(Double) s[2], (Double) s[3]})
                    < meters(p, new double[] {(Double) best[2], (Double) best[3]})) {
                best = s;
            }
        }
        return best;
    }

    private static JSONObject subway(double[] from, double[] to) throws Exception {
        Object[] a = nearestStation(from, null), b = nearestStation(to, a[0]);
        String headsign = (Integer) a[0] > (Integer) b[0] ? (String) SUBWAY[0][1] : (String) SUBWAY[SUBWAY.length - 1][1];
        JSONObject route = new JSONObject().put("name", "2호선").put("id", "2").put("headsign", headsign)
                .put("platform", new JSONObject().put("door", "3-2"));
        return new JSONObject().put("type", "SUBWAY").put("duration", Math.round(meters(from, to) / 600))
                .put("routes", new JSONArray().put(route))
                .put("stations", new JSONArray().put(new JSONObject().put("displayName", a[1]).put("id", a[0]))
                        .put(new JSONObject().put("displayName", b[1]).put("id", b[0])))
                .put("points", new JSONArray().put(point(from)).put(point(to)));
    }

    private static JSONObject path(String type, int transfers, JSONObject... steps) throws Exception {
        int duration = 0, walking = 0;
        JSONArray stepArray = new JSONArray();
        for (JSONObject step : steps) {
            duration += step.getInt("duration");
            if ("WALKING".equals(step.getString("type"))) walking += step.getInt("duration");
            stepArray.put(step);
        }
        return new JSONObject().put("type", type).put("duration", duration).put("walkingDuration", walking).put("transferCount", transfers)
                .put("legs", new JSONArray().put(new JSONObject().put("steps", stepArray)));
    }

    static final class Directions extends StandInServers.Handler {
        @Override
        void serve(HttpExchange exchange, Map<String, String> params) throws Exception {
            String[] s = params.get("start").split(","), g = params.get("goal").split(",");
            double[] start = {Double.parseDouble(s[0]), Double.parseDouble(s[1])};
            double[] goal = {Double.parseDouble(g[0]), Double.parseDouble(g[1])};
            double distance = meters(start, goal);
            if (distance < 300 || distance > 200000) {
                StandInServers.send(exchange, 200, "application/json", "{\"error\":{\"code\":\"NO_ROUTE\",\"message\":\"no transit route\"}}");
                return;
            }
            double[] a = along(start, goal, 0.08), b = along(start, goal, 0.92);
            double[] c = along(start, goal, 0.06), d = along(start, goal, 0.94);
            double[] e = along(start, goal, 0.02), f = along(start, goal, 0.32), f2 = along(start, goal, 0.33), h = along(start, goal, 0.98);
            double[] i = along(start, goal, 0.05), j = along(start, goal, 0.5), k = along(start, goal, 0.95);
            double[] j2 = new double[] {j[0] + 0.001, j[1]};
            JSONArray paths = new JSONArray()
                .put(path("BUS", 0, walk(start, a, null), bus(a, b, 250, "출발지 정류장", "목적지 정류장", "146", "341"), walk(b, goal, null)))
                .put(path("SUBWAY", 0, walk(start, c, null), subway(c, d), walk(d, goal, "3")))
                .put(path("BUS_AND_SUBWAY", 1, walk(start, e, null), bus(e, f, 150, "출발지 정류장", "환승 정류장", "4412"),
                        walk(f, f2, null), subway(f2, h), walk(h, goal, "1")))
                .put(path("BUS", 1, walk(start, i, null), bus(i, j, 350, "출발지 정류장", "환승 정류장", "740"),
                        walk(j, j2, null), bus(j2, k, 350, "환승 정류장", "목적지 정류장", "3412"), walk(k, goal, null)));
            StandInServers.send(exchange, 200, "application/json", new JSONObject().put("paths", paths).toString());
        }
    }

    static final class BusArrival extends StandInServers.Handler {
        @Override
        void serve(HttpExchange exchange, Map<String, String> params) throws Exception {
            long stop = Long.parseLong(params.get("stationId"));
            JSONArray list = new JSONArray();
            for (Object[] r : ROUTES) {
                String route = (String) r[0];
                int next = nextBus(route, stop), after = next + headway(route);
                list.put(new JSONObject().put("routeId", routeId(route)).put("routeName", route).put("driveEnd", "N")
                        .put("locationNo1", String.valueOf(Math.max(1, next / 150))).put("predictTime1", String.valueOf(next))
                        .put("locationNo2", String.valueOf(Math.max(1, after / 150))).put("predictTime2", String.valueOf(after))
                        .put("remainSeat1", "").put("remainSeat2", ""));
            }
            JSONObject result = new JSONObject().put("busArrivalList", list);
            StandInServers.send(exchange, 200, "application/json", new JSONObject().put("message", new JSONObject().put("result", result)).toString());
        }
    }

    static final class SeoulBus extends StandInServers.Handler {
        private static String arrmsg(int seconds) {
            return String.format("%d분%d초후[%d번째 전]", seconds / 60, seconds % 60, Math.max(1, seconds / 150));
        }

        @Override
        void serve(HttpExchange exchange, Map<String, String> params) throws Exception {
            if (params.getOrDefault("serviceKey", "").isEmpty()) {
                StandInServers.send(exchange, 200, "text/xml", "<ServiceResult><msgHeader><headerCd>30</headerCd>"
                        + "<headerMsg>SERVICE KEY IS NOT REGISTERED ERROR.</headerMsg></msgHeader></ServiceResult>");
                return;
            }
            String arsId = params.getOrDefault("arsId", "");
            StringBuilder items = new StringBuilder();
            if (arsId.startsWith("2")) {
                long stop = Long.parseLong(arsId);
                for (Object[] r : ROUTES) {
                    String route = (String) r[0];
                    int next = nextBus(route, stop), after = next + headway(route);
                    items.append("<itemList><arsId>").append(arsId).append("</arsId><rtNm>").append(route)
                            .append("</rtNm><arrmsg1>").append(arrmsg(next)).append("</arrmsg1><arrmsg2>").append(arrmsg(after))
                            .append("</arrmsg2><traTime1>").append(next).append("</traTime1><traTime2>").append(after)
                            .append("</traTime2><isFullFlag1>0</isFullFlag1><isFullFlag2>0</isFullFlag2></itemList>");
                }
            }
            String header = items.length() > 0 ? "<headerCd>0</headerCd><headerMsg>정상적으로 처리되었습니다.</headerMsg>"
                    : "<headerCd>4</headerCd><headerMsg>결과가 없습니다.</headerMsg>";
            StandInServers.send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ServiceResult><msgHeader>"
                    + header + "</msgHeader><msgBody>" + items + "</msgBody></ServiceResult>");
        }
    }

    static final class SubwayArrival extends StandInServers.Handler {
        @Override
        void serve(HttpExchange exchange, Map<String, String> params) throws Exception {
            String id = params.get("stationId");
            Object[] station = null;
            for (Object[] s : SUBWAY) {
                if (String.valueOf(s[0]).equals(id)) station = s;
            }
            if (station == null) {
                StandInServers.send(exchange, 200, "application/json", "{\"message\":{\"error\":\"unknown station\"}}");
                return;
            }
            // a train every 4 minutes each way, express every third
            int now = LocalTime.now().toSecondOfDay();
            JSONArray list = new JSONArray();
            for (String way : new String[] {"U", "D"}) {
                int phase = ((Integer) station[0] * (way.equals("U") ? 53 : 71)) % 240;
                int next = ((phase - now % 240) % 240 + 240) % 240;
                for (int n = 0; n < 3; n++) {
                    list.put(new JSONObject().put("updown", way).put("remainSeconds", next + n * 240)
                            .put("headsign", way.equals("U") ? SUBWAY[0][1] : SUBWAY[SUBWAY.length - 1][1])
                            .put("trainType", (now / 240 + n) % 3 == 0 ? "급행" : "일반"));
                }
            }
            JSONObject result = new JSONObject().put("stationName", station[1]).put("arrivalList", list);
            StandInServers.send(exchange, 200, "application/json", new JSONObject().put("message", new JSONObject().put("result", result)).toString());
        }
    }
}
