/*
 * Backend replacement (see Backend.java): regions and dealer complexes (단지) — the complex pager
 * and the area list of a city, the member's favourite complexes, the dealer search by word and
 * distance, supporter requests, and the theme filter of the car list. Answers from the seed
 * tables danji, danjiplaces, regions, shops, dealers, cars, themes and the stored danjifavs and
 * supporterreqs.
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static backend.Backend.row;

public class AreaProcs implements Backend.Procs {
    Db db;

    @Override
    public void register(Backend b) {
        db = b.db;
        b.mode("isp_CalvovioPager_Q", 0, "danjicnt", this::pageCount);
        b.mode("isp_CalvovioPager_Q", 0, "calvovio", this::page);
        b.mode("isp_CarModel_Q", 0, "danjiweb", this::areaList);
        b.mode("isp_CarModel_Q", 0, "danjimanage", this::manageList);
        b.proc("isp_CalvovioManage_Q", this::favourites);
        b.proc("isp_CalvovioManage_A", this::toggleFavourite);
        b.proc("isp_DealerSearchList", this::dealers);
        b.proc("isp_DealerSupporterReq_A", this::supporterRequest);
        b.page("/V5/search/theme.asp", (c, ex) -> Backend.send(ex, 200, "text/html; charset=utf-8", themePage()));
    }

    /** The complexes of a city given by name or code, in seed order. */
    List<Map<String, String>> complexes(String city) {
        return db.where("danji", d -> d.get("city").equals(city) || d.get("citycode").equals(city));
    }

    /** The complex a car's seller sits in ("" when the seller or shop is unknown). */
    String complexOf(Map<String, String> car) {
        Map<String, String> d = db.first("dealers", "mobileidx", car.get("mobileidx"));
        Map<String, String> shop = d == null ? null : db.first("shops", "shopno", d.get("shopno"));
        return shop == null ? "" : shop.get("danjino");
    }

    /** Cars on sale (광고중) in the complexes that match. */
    int carsIn(Predicate<Map<String, String>> complex) {
        return db.where("cars", car -> {
            if (!"광고중".equals(car.get("demogbn"))) return false;
            Map<String, String> d = db.first("danji", "danjino", complexOf(car));
            return d != null && complex.test(d);
        }).size();
    }

    /** A favourite belongs to the member last logged in on the device named, or to that device. */
    String owner(String device) {
        Map<String, String> m = db.first("members", "deviceid", device);
        return m == null ? device : m.get("mobileidx");
    }

    boolean favourite(String owner, String danjiNo) {
        return !db.where("danjifavs", r -> r.get("owner").equals(owner) && r.get("danjino").equals(danjiNo)).isEmpty();
    }

    static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Param: "danjicnt" | City | cells per page: the pages of the city's complex grid. */
    Reply pageCount(Call c) {
        int n = number(c.p(2));
        if (n <= 0) return Reply.error(1, "한 페이지의 개수가 잘못되었습니다.");
        List<Map<String, String>> list = complexes(c.p(1));
        if (list.isEmpty()) return Reply.error(2, c.p(1) + " 지역에는 등록된 매매단지가 없습니다.");
        return Reply.ok(row("pagecnt", (list.size() + n - 1) / n));
    }

    /** Param: "calvovio" | City | cells per page | page (from 1): that page of complexes. */
    Reply page(Call c) {
        int n = number(c.p(2)), p = number(c.p(3));
        if (n <= 0 || p <= 0) return Reply.error(1, "페이지 정보가 잘못되었습니다.");
        List<Map<String, String>> list = complexes(c.p(1));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> d : list.subList(Math.min(list.size(), (p - 1) * n), Math.min(list.size(), p * n))) {
            Map<String, String> place = db.first("danjiplaces", "danjino", d.get("danjino"));
            rows.add(row("codeicon", d.get("codeicon"), "codename", d.get("danjiname"), "code", d.get("danjino"),
                    "govcode", d.get("govcode"), "subname", place == null ? d.get("area") : place.get("subname"), "currpage", String.valueOf(p)));
        }
        return Reply.ok(rows);
    }

    /**
     * Param: "danjiweb" | (6 empty) | City: every area of the city as a group (in region order),
     * its complexes as children with their cars on sale; an area without complexes is a group
     * with an empty child name.
     */
    Reply areaList(Call c) {
        String city = c.p(7);
        List<Map<String, String>> areas = db.where("regions", r -> r.get("city").equals(city) || r.get("citycode").equals(city));
        if (areas.isEmpty()) return Reply.error(1, "지역을 먼저 선택해 주세요.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> a : areas) {
            String area = a.get("area");
            int areaCars = carsIn(d -> d.get("citycode").equals(a.get("citycode")) && d.get("area").equals(area));
            List<Map<String, String>> inArea = db.where("danji", d -> d.get("citycode").equals(a.get("citycode")) && d.get("area").equals(area));
            if (inArea.isEmpty()) inArea.add(Db.values("danjiname", "", "danjino", "", "govcode", ""));
            for (Map<String, String> d : inArea) {
                rows.add(row("groupname", area, "groupcode", area, "groupdemocnt", String.valueOf(areaCars), "areagbn", "",
                        "codename", d.get("danjiname"), "code", d.get("danjino"), "govdanjino", d.get("govcode"),
                        "democnt", String.valueOf(d.get("danjino").isEmpty() ? 0 : carsIn(x -> x.get("danjino").equals(d.get("danjino")))),
                        "citycode", a.get("citycode"), "cityname", a.get("city")));
            }
        }
        return Reply.ok(rows);
    }

    /**
     * Param: "danjimanage" | device | (5 empty) | CityCode: the city's complexes by area, with the
     * owner's favourites marked (none before a city is picked).
     */
    Reply manageList(Call c) {
        if (c.p(1).isEmpty()) return Reply.error(1, "회원(기기) 정보가 없습니다.");
        String owner = owner(c.p(1));
        List<Map<String, String>> list = complexes(c.p(7));
        list.sort(Comparator.comparing(d -> d.get("area")));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> d : list) {
            rows.add(row("groupcode", d.get("area"), "groupname", d.get("area"), "codename", d.get("danjiname"), "code", d.get("danjino"),
                    "democnt", String.valueOf(carsIn(x -> x.get("danjino").equals(d.get("danjino")))),
                    "selectyn", favourite(owner, d.get("danjino")) ? "Y" : "N"));
        }
        return Reply.ok(rows);
    }

    /** Param: device: the owner's favourite complexes in the order added. */
    Reply favourites(Call c) {
        if (c.p(0).isEmpty()) return Reply.error(1, "회원(기기) 정보가 없습니다.");
        String owner = owner(c.p(0));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> f : db.where("danjifavs", r -> r.get("owner").equals(owner))) {
            Map<String, String> d = db.first("danji", "danjino", f.get("danjino"));
            Map<String, String> place = db.first("danjiplaces", "danjino", f.get("danjino"));
            if (d == null) continue;
            rows.add(row("danjino", d.get("danjino"), "danjiname", d.get("danjiname"), "line1", d.get("addr"),
                    "line2", place == null ? "" : "☎ " + place.get("tel"),
                    "line3", "판매중 " + carsIn(x -> x.get("danjino").equals(d.get("danjino"))) + "대"));
        }
        return Reply.ok(rows);
    }

    /** Param: device | DanjiNo: adds the complex to the owner's favourites, or removes it when it is one. */
    Reply toggleFavourite(Call c) {
        if (c.p(0).isEmpty()) return Reply.error(1, "회원(기기) 정보가 없습니다.");
        if (db.first("danji", "danjino", c.p(1)) == null) return Reply.error(2, "없는 매매단지입니다.");
        String owner = owner(c.p(0));
        if (favourite(owner, c.p(1))) {
            db.delete("danjifavs", r -> r.get("owner").equals(owner) && r.get("danjino").equals(c.p(1)));
            return Reply.ok(row("selectyn", "N"));
        }
        db.insert("danjifavs", null, Db.values("owner", owner, "danjino", c.p(1)));
        return Reply.ok(row("selectyn", "Y"));
    }

    /**
     * Param: member | word | page | page size | latitude | longitude: the dealers whose name,
     * shop, complex or region holds the word, nearest first when a location is sent (else by
     * name), with the page and totals on every row.
     */
    Reply dealers(Call c) {
        int page = number(c.p(2)), size = number(c.p(3));
        if (page <= 0 || size <= 0) return Reply.error(1, "페이지 정보가 잘못되었습니다.");
        double lat, lon;
        try {
            lat = c.p(4).isEmpty() ? Double.NaN : Double.parseDouble(c.p(4));
            lon = c.p(5).isEmpty() ? Double.NaN : Double.parseDouble(c.p(5));
        } catch (NumberFormatException e) {
            return Reply.error(2, "위치 정보가 잘못되었습니다.");
        }
        String word = c.p(1);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> d : db.all("dealers")) {
            Map<String, String> shop = db.first("shops", "shopno", d.get("shopno"));
            Map<String, String> danji = shop == null ? null : db.first("danji", "danjino", shop.get("danjino"));
            if (danji == null) continue;
            d.put("shopname", shop.get("shopname"));
            d.put("danjiname", danji.get("danjiname"));
            d.put("region", danji.get("city") + " " + danji.get("area"));
            Map<String, String> place = db.first("danjiplaces", "danjino", danji.get("danjino"));
            d.put("km", place == null || Double.isNaN(lat) || Double.isNaN(lon) ? "" : String.format("%.1f",
                    distance(lat, lon, Double.parseDouble(place.get("latitude")), Double.parseDouble(place.get("longitude")))));
            if (word.isEmpty() || (d.get("empname") + d.get("shopname") + d.get("danjiname") + d.get("region")).contains(word)) found.add(d);
        }
        found.sort(Comparator.comparing((Map<String, String> d) -> d.get("km").isEmpty() ? Double.MAX_VALUE : Double.parseDouble(d.get("km")))
                .thenComparing(d -> d.get("empname")));
        int total = found.size(), last = Math.max(1, (total + size - 1) / size);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> d : found.subList(Math.min(total, (page - 1) * size), Math.min(total, page * size))) {
            int cars = db.where("cars", car -> car.get("mobileidx").equals(d.get("mobileidx")) && "광고중".equals(car.get("demogbn"))).size();
            rows.add(row("mobileidx", d.get("mobileidx"), "line1", d.get("empname"), "line2", d.get("danjiname") + " " + d.get("shopname"),
                    "line3", d.get("region") + (d.get("km").isEmpty() ? "" : " · " + d.get("km") + "km") + " · 매물 " + cars + "대",
                    "supporteryn", d.get("supporteryn"), "imgurl", d.get("imgurl"),
                    "currpage", String.valueOf(page), "lastpage", String.valueOf(last), "totalcnt", String.valueOf(total)));
        }
        return Reply.ok(rows);
    }

    /** The theme search page: one link per theme, each calling the app's ThemeSearch(searchGbn, title). */
    String themePage() {
        StringBuilder html = new StringBuilder("<html><head><title>테마검색</title></head><body><ul>");
        for (Map<String, String> t : db.all("themes")) {
            int cars = db.where("cars", car -> "광고중".equals(car.get("demogbn")) && inTheme(db, t.get("searchgbn"), car)).size();
            html.append("<li><a href=\"javascript:PBApp.setMessage('jscall|@|ThemeSearch|@|").append(t.get("searchgbn")).append("|@|")
                    .append(t.get("title")).append("')\">").append(t.get("title")).append(" (").append(cars).append("대)</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    /** Whether a car belongs to the theme searchGbn (an unknown theme has none). */
    static boolean inTheme(Db db, String searchGbn, Map<String, String> car) {
        Map<String, String> t = db.first("themes", "searchgbn", searchGbn);
        if (t == null) return false;
        String value = car.getOrDefault(t.get("column"), "");
        if (t.get("tovalue").isEmpty()) return value.equals(t.get("fromvalue"));
        int n = number(value);
        return n >= number(t.get("fromvalue")) && n <= number(t.get("tovalue"));
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Param: member: a dealer asks to become a supporter (once; a supporter cannot ask). */
    Reply supporterRequest(Call c) {
        Map<String, String> m = db.first("members", "mobileidx", c.p(0));
        if (m == null) return Reply.error(1, "로그인 후 신청하여 주시기 바랍니다.");
        if (!m.get("appkind").equals("00001000") && !m.get("appkind").equals("00002000")) return Reply.error(2, "딜러회원만 서포터로 가입할 수 있습니다.");
        Map<String, String> d = db.first("dealers", "mobileidx", c.p(0));
        if (d != null && "Y".equals(d.get("supporteryn"))) return Reply.error(3, "이미 엠카맨서포터로 활동 중입니다.");
        if (db.first("supporterreqs", "mobileidx", c.p(0)) != null) return Reply.error(4, "이미 가입 신청을 하셨습니다.\n담당자가 곧 연락드리겠습니다.");
        db.insert("supporterreqs", null, Db.values("mobileidx", c.p(0), "reqdate", LocalDate.now().toString(), "state", "접수"));
        // The app shows errmsg on success too.
        return new Reply("0", "엠카맨서포터 가입 신청이 접수되었습니다.", List.of(row("result", "0")));
    }
}
