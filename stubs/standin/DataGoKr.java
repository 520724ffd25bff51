// Stand-ins for two apis.data.go.kr services, answering in their XML shape:
// - the pharmacy list (getParmacyListInfoInqire): its own small set of pharmacies, kept when the
//   address holds Q0 and Q1 and the pharmacy opens on day QT (1 Monday .. 7 Sunday, 8 holiday),
//   each with dutyTime{day}s / dutyTime{day}c for the days it opens;
// - public holidays (getRestDeInfo): for solYear and solMonth, the fixed-date public holidays.
// A request without a service key gets the services' key error.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

final class DataGoKr {
    private DataGoKr() {
    }

    private static final String KEY_ERROR = "<OpenAPI_ServiceResponse><cmmMsgHeader><errMsg>SERVICE ERROR</errMsg>"
            + "<returnAuthMsg>SERVICE_KEY_IS_NOT_REGISTERED_ERROR</returnAuthMsg><returnReasonCode>30</returnReasonCode>"
            + "</cmmMsgHeader></OpenAPI_ServiceResponse>";

    private static boolean keyed(HttpExchange exchange, Map<String, String> params, String name) throws Exception {
        String key = params.get(name);
        if (key == null || key.isEmpty()) {
            StandInServers.send(exchange, 200, "text/xml", KEY_ERROR);
            return false;
        }
        return true;
    }

    /**
     * Ignores any pageNo or numOfRows in the request: every match comes back on one page that
     * always reports 500 rows and page 1, whereas the services page by those parameters.
     */
    private static String response(String items, int count) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><header><resultCode>00</resultCode>"
                + "<resultMsg>NORMAL SERVICE.</resultMsg></header><body><items>" + items + "</items>"
                + "<numOfRows>500</numOfRows><pageNo>1</pageNo><totalCount>" + count + "</totalCount></body></response>";
    }

    static final class Pharmacies extends StandInServers.Handler {
        // name, address, phone, latitude, longitude, then opening "HHmm-HHmm" for days 1..8 ("" closed)
        private static final String[][] PHARMACIES = {
            {"강남24시약국", "서울특별시 강남구 테헤란로 129 (역삼동)", "02-555-7001", "37.4990", "127.0330",
                "0000-2400", "0000-2400", "0000-2400", "0000-2400", "0000-2400", "0000-2400", "0000-2400", "0000-2400"},
            {"역삼온누리약국", "서울특별시 강남구 역삼로 120 (역삼동)", "02-555-7002", "37.4960", "127.0370",
                "0900-1900", "0900-1900", "0900-1900", "0900-1900", "0900-1900", "0900-1300", "", ""},
            {"삼성프라자약국", "서울특별시 강남구 봉은사로 500 (삼성동)", "02-555-7003", "37.5100", "127.0580",
                "0830-2000", "0830-2000", "0830-2000", "0830-2000", "0830-2000", "0830-2000", "1000-1800", ""},
            {"종로중앙약국", "서울특별시 종로구 사직로 90 (사직동)", "02-720-7004", "37.5755", "126.9705",
                "0900-2100", "0900-2100", "0900-2100", "0900-2100", "0900-2100", "0900-1800", "0000-2400", "0000-2400"},
            {"해운대바다약국", "부산광역시 해운대구 해운대로 610 (우동)", "051-740-7005", "35.1635", "129.1605",
                "0900-2200", "0900-2200", "0900-2200", "0900-2200", "0900-2200", "0900-2200", "0900-2200", "1000-1800"},
        };

        @Override
        void serve(HttpExchange exchange, Map<String, String> params) throws Exception {
            if (!keyed(exchange, params, "ServiceKey")) return;
            String q0 = params.getOrDefault("Q0", ""), q1 = params.getOrDefault("Q1", "");
            int day = Integer.parseInt(params.getOrDefault("QT", "0"));
            StringBuilder items = new StringBuilder();
            int count = 0;
            for (String[] p : PHARMACIES) {
                if (!p[1].contains(q0) || !p[1].contains(q1)) continue;
                if (day >= 1 && day <= 8 && p[4 + day].isEmpty()) continue;
                items.append("<item><dutyAddr>").append(p[1]).append("</dutyAddr><dutyName>").append(p[0])
                        .append("</dutyName><dutyTel1>").append(p[2]).append("</dutyTel1>");
                for (int d = 1; d <= 8; d++) {
                    String hours = p[4 + d];
                    if (hours.isEmpty()) continue;
                    items.append("<dutyTime").append(d).append("c>").append(hours.substring(5)).append("</dutyTime").append(d).append("c>")
                            .append("<dutyTime").append(d).append("s>").append(hours, 0, 4).append("</dutyTime").append(d).append("s>");
                }
                items.append("<wgs84Lat>").append(p[3]).append("</wgs84Lat><wgs84Lon>").append(p[4]).append("</wgs84Lon></item>");
                count++;
            }
            StandInServers.send(exchange, 200, "text/xml", response(items.toString(), count));
        }
    }

    static final class Holidays extends StandInServers.Handler {
        // MMdd and name of each fixed-date public holiday
        private static final String[][] HOLIDAYS = {
            {"0101", "1월1일"}, {"0301", "삼일절"}, {"0505", "어린이날"}, {"0606", "현충일"},
            {"0815", "광복절"}, {"1003", "개천절"}, {"1009", "한글날"}, {"1225", "기독탄신일"},
        };

        @Override
        void serve(HttpExchange exchange, Map<String, String> params) throws Exception {
            if (!keyed(exchange, params, "serviceKey")) return;
            String year = params.get("solYear");
            String month = String.format("%02d", Integer.parseInt(params.get("solMonth")));
            StringBuilder items = new StringBuilder();
            int count = 0;
            for (String[] h : HOLIDAYS) {
                if (!h[0].startsWith(month)) continue;
                items.append("<item><dateKind>01</dateKind><dateName>").append(h[1]).append("</dateName><isHoliday>Y</isHoliday><locdate>")
                        .append(year).append(h[0]).append("</locdate><seq>1</seq></item>");
                count++;
            }
            StandInServers.send(exchange, 200, "text/xml", response(items.toString(), count));
        }
    }
}
