// Stand-in for Kakao's local keyword search (dapi.kakao.com /v2/local/search/keyword.json), over
// its own small set of places. Every word of query must match a place's name, category or
// address ("맛집" matches any restaurant); page and size cut the list; with x and y each place gets
// its distance, radius keeps those within it and sort=distance puts the nearest first. A request
// without an "Authorization: KakaoAK ..." header gets 401.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class KakaoLocalSearch extends StandInServers.Handler {

    // name, category path, phone, address, road address, longitude, latitude
    private static final String[][] PLACES = {
        {"피자스쿨 역삼점", "음식점 > 양식 > 피자", "02-555-0101", "서울특별시 강남구 역삼동 736-1", "서울특별시 강남구 테헤란로 142", "127.0340", "37.4995"},
        {"도미노피자 역삼점", "음식점 > 양식 > 피자", "02-555-0102", "서울특별시 강남구 역삼동 825", "서울특별시 강남구 강남대로 396", "127.0286", "37.4979"},
        {"피자헛 삼성점", "음식점 > 양식 > 피자", "02-555-0103", "서울특별시 강남구 삼성동 159", "서울특별시 강남구 테헤란로 521", "127.0592", "37.5088"},
        {"파파존스 대치점", "음식점 > 양식 > 피자", "02-555-0104", "서울특별시 강남구 대치동 890", "서울특별시 강남구 남부순환로 2947", "127.0630", "37.4946"},
        {"미스터피자 신사점", "음식점 > 양식 > 피자", "02-555-0105", "서울특별시 강남구 신사동 520", "서울특별시 강남구 압구정로 134", "127.0285", "37.5230"},
        {"피자마루 역삼2호점", "음식점 > 양식 > 피자", "02-555-0106", "서울특별시 강남구 역삼동 645", "서울특별시 강남구 논현로 508", "127.0400", "37.5010"},
        {"반올림피자 삼성점", "음식점 > 양식 > 피자", "02-555-0107", "서울특별시 강남구 삼성동 98", "서울특별시 강남구 봉은사로 524", "127.0570", "37.5130"},
        {"청년피자 대치점", "음식점 > 양식 > 피자", "02-555-0108", "서울특별시 강남구 대치동 316", "서울특별시 강남구 삼성로 212", "127.0600", "37.4990"},
        {"피자알볼로 역삼점", "음식점 > 양식 > 피자", "02-555-0109", "서울특별시 강남구 역삼동 677", "서울특별시 강남구 언주로 508", "127.0430", "37.5000"},
        {"쌀피자 신사점", "음식점 > 양식 > 피자", "02-555-0110", "서울특별시 강남구 신사동 561", "서울특별시 강남구 도산대로 154", "127.0300", "37.5180"},
        {"피자나라 삼성점", "음식점 > 양식 > 피자", "02-555-0111", "서울특별시 강남구 삼성동 143", "서울특별시 강남구 영동대로 517", "127.0630", "37.5110"},
        {"빨간모자피자 대치점", "음식점 > 양식 > 피자", "02-555-0112", "서울특별시 강남구 대치동 1004", "서울특별시 강남구 도곡로 425", "127.0560", "37.4980"},
        {"역삼 국밥집", "음식점 > 한식 > 국밥", "02-555-0201", "서울특별시 강남구 역삼동 700", "서울특별시 강남구 테헤란로 200", "127.0370", "37.5005"},
        {"김밥나라 역삼점", "음식점 > 분식 > 김밥", "02-555-0202", "서울특별시 강남구 역삼동 710", "서울특별시 강남구 역삼로 15", "127.0360", "37.5012"},
        {"역삼 스시", "음식점 > 일식 > 초밥", "02-555-0203", "서울특별시 강남구 역삼동 715", "서울특별시 강남구 역삼로 21", "127.0352", "37.4998"},
        {"역삼약국", "의료,건강 > 약국", "02-555-0501", "서울특별시 강남구 역삼동 720", "서울특별시 강남구 테헤란로 210", "127.0368", "37.5008"},
        {"사직 피자하우스", "음식점 > 양식 > 피자", "02-720-0301", "서울특별시 종로구 사직동 1", "서울특별시 종로구 사직로 100", "126.9700", "37.5750"},
        {"청운 칼국수", "음식점 > 한식 > 국수", "02-720-0302", "서울특별시 종로구 청운효자동 10", "서울특별시 종로구 자하문로 20", "126.9690", "37.5820"},
        {"서교 피자", "음식점 > 양식 > 피자", "02-330-0601", "서울특별시 마포구 서교동 400", "서울특별시 마포구 와우산로 50", "126.9230", "37.5530"},
        {"해운대 피자", "음식점 > 양식 > 피자", "051-740-0401", "부산광역시 해운대구 우동 1400", "부산광역시 해운대구 해운대로 600", "129.1600", "35.1630"},
        {"해운대 밀면", "음식점 > 한식 > 면", "051-740-0402", "부산광역시 해운대구 중동 1394", "부산광역시 해운대구 구남로 10", "129.1630", "35.1620"},
    };

    @Override
    void serve(HttpExchange exchange, Map<String, String> params) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("KakaoAK ") || authorization.trim().length() <= "KakaoAK".length()) {
            StandInServers.send(exchange, 401, "application/json", "{\"errorType\":\"AccessDeniedError\",\"message\":\"wrong appKey format\"}");
            return;
        }
        String query = params.get("query");
        if (query == null || query.trim().isEmpty()) {
            StandInServers.send(exchange, 400, "application/json", "{\"errorType\":\"MissingParameter\",\"message\":\"query parameter required\"}");
            return;
        }
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        int size = Math.min(15, Math.max(1, Integer.parseInt(params.getOrDefault("size", "15"))));
        boolean located = params.containsKey("x") && params.containsKey("y");
        double x = located ? Double.parseDouble(params.get("x")) : 0;
        double y = located ? Double.parseDouble(params.get("y")) : 0;
        Double radius = params.containsKey("radius") ? Double.valueOf(params.get("radius")) : null;

        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < PLACES.length; i++) {
            String[] p = PLACES[i];
            if (!matches(p, query)) continue;
            JSONObject doc = new JSONObject();
            doc.put("id", String.valueOf(1000 + i));
            doc.put("place_name", p[0]);
            doc.put("category_name", p[1]);
            doc.put("phone", p[2]);
            doc.put("address_name", p[3]);
            doc.put("road_address_name", p[4]);
            doc.put("x", p[5]);
            doc.put("y", p[6]);
            doc.put("place_url", "http://place.map.kakao.com/" + (1000 + i));
            doc.put("distance", "");
            if (located) {
                double meters = StandInServers.distance(x, y, Double.parseDouble(p[5]), Double.parseDouble(p[6]));
                if (radius != null && meters > radius) continue;
                doc.put("distance", String.valueOf(Math.round(meters)));
            }
            found.add(doc);
        }
        if (located && "distance".equals(params.get("sort"))) {
            found.sort(Comparator.comparingLong(d -> Long.parseLong(d.optString("distance"))));
        }

        int total = found.size();
        int pageable = Math.min(total, 45 * size);
        int from = Math.min((page - 1) * size, pageable);
        int to = Math.min(from + size, pageable);
        JSONObject meta = new JSONObject();
        meta.put("total_count", total);
        meta.put("pageable_count", pageable);
        meta.put("is_end", to >= pageable);
        JSONObject body = new JSONObject();
        body.put("meta", meta);
        body.put("documents", new JSONArray(found.subList(from, to)));
        StandInServers.send(exchange, 200, "application/json", body.toString());
    }

    private static boolean matches(String[] place, String query) {
        for (String word : query.trim().split("\\s+")) {
            boolean restaurant = word.equals("맛집") && place[1].startsWith("음식점");
            if (!restaurant && !place[0].contains(word) && !place[1].contains(word) && !place[3].contains(word) && !place[4].contains(word)) {
                return false;
            }
        }
        return true;
    }
}
