/*
 * Backend replacement (see Backend.java): used-car search — the maker pager, the car code lists
 * of the pickers (isp_CarModel_Q modes), the car list with its filters, sort and pages, and the
 * per-member car marks (찜, memo, call and SMS logs). Answers from the seed tables makers, grades,
 * cars, dealers, shops, danji, regions, truckcats, carcodes and the stored carmarks.
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static backend.Backend.row;

public class CarSearchProcs implements Backend.Procs {
    static final int PAGE_SIZE = 10;
    static final List<String> ACTIONS = List.of("101001", "101002", "101003", "101004", "101005");

    Db db;

    @Override
    public void register(Backend b) {
        db = b.db;
        b.mode("isp_MakerPager_Q", 0, "makercnt", c -> pageCount(makerCells(), c.p(2)));
        b.mode("isp_MakerPager_Q", 0, "maker", c -> pageCells(makerCells(), c.p(2), c.p(3)));
        b.mode("isp_MakerPager_Q", 0, "catmakercnt", c -> pageCount(truckCells(), c.p(2)));
        b.mode("isp_MakerPager_Q", 0, "catmaker", c -> pageCells(truckCells(), c.p(2), c.p(3)));
        b.mode("isp_CarModel_Q", 0, "carname", c -> sections(db.where("grades", r -> r.get("makercode").equals(c.p(2))),
                "classcode", "classname", "carcode", "carname", "carcode"));
        b.mode("isp_CarModel_Q", 0, "carmodel", c -> sections(db.where("grades", r -> r.get("carcode").equals(c.p(4))),
                "modelcode", "modelname", "gradecode", "gradename", "gradecode"));
        b.mode("isp_CarModel_Q", 0, "maker", c -> makerList());
        b.mode("isp_CarModel_Q", 0, "usekind", c -> codeList("usekind", "usekind"));
        b.mode("isp_CarModel_Q", 0, "gas", c -> codeList("gas", "gas"));
        b.mode("isp_CarModel_Q", 0, "autogbn", c -> codeList("autogbn", "autogbn"));
        b.mode("isp_CarModel_Q", 0, "topcolor", c -> codeList("topcolor", "color"));
        b.mode("isp_CarModel_Q", 0, "catkind", this::truckKinds);
        b.mode("isp_CarModel_Q", 0, "city", c -> cities());
        b.mode("isp_CarModel_Q", 0, "cityarea", c -> cityAreas());
        b.mode("isp_CarModel_Q", 0, "danji", this::complexes);
        b.proc("isp_CarSearchResult_Q", this::search);
        b.proc("isp_MobileCarSave_A", c -> mark(c, true));
        b.proc("isp_MobileCarDelete_A", c -> mark(c, false));
    }

    // ---- shared with the car detail procedures ----

    /** The cars a search can find: those on sale (광고중). */
    static boolean onSale(Map<String, String> car) {
        return "광고중".equals(car.get("demogbn"));
    }

    /** The grade row of a car (names of maker code tree), or an empty row. */
    static Map<String, String> grade(Db db, Map<String, String> car) {
        Map<String, String> g = db.first("grades", "gradecode", car.get("gradecode"));
        return g == null ? new LinkedHashMap<>() : g;
    }

    /**
     * The seller with the shop, complex and region of the shop folded in; a seller who is a member
     * shows what the member's settings hold now (shop, kakao id, description, photo); a member
     * without a dealers row is the seller from the member's own data.
     */
    static Map<String, String> seller(Db db, String mobileIdx) {
        Map<String, String> d = db.first("dealers", "mobileidx", mobileIdx);
        Map<String, String> m = db.member(mobileIdx);
        if (d == null && m == null) return null;
        if (d == null) d = Db.values("mobileidx", mobileIdx, "empname", m.get("username"), "emphand", m.get("mobileno"), "memberkindname",
                m.get("appkindname"), "imgurl", "", "shopno", "", "cacaoid", "", "empdesc", "", "supporteryn", "N", "bannerurl", "");
        if (m != null) {
            for (String k : new String[]{"shopno", "cacaoid", "empdesc"}) if (m.get(k) != null && !m.get(k).isEmpty()) d.put(k, m.get(k));
            if (m.get("userphoto") != null && !m.get("userphoto").isEmpty()) d.put("imgurl", m.get("userphoto"));
        }
        Map<String, String> shop = db.first("shops", "shopno", d.get("shopno"));
        Map<String, String> danji = shop == null ? null : db.first("danji", "danjino", shop.get("danjino"));
        d.put("shopname", shop == null ? "" : shop.get("shopname"));
        d.put("danjino", danji == null ? "" : danji.get("danjino"));
        d.put("danjiname", danji == null ? "" : danji.get("danjiname"));
        d.put("city", danji == null ? "" : danji.get("city"));
        d.put("area", danji == null ? "" : danji.get("area"));
        return d;
    }

    static String makerName(Db db, String code) {
        Map<String, String> m = db.first("makers", "makercode", code);
        return m == null ? "" : m.get("makername");
    }

    /** "현대 쏘나타 DN8 프리미엄": maker, car and grade. */
    static String title(Db db, Map<String, String> car) {
        Map<String, String> g = grade(db, car);
        return (makerName(db, car.get("makercode")) + " " + g.getOrDefault("carname", "") + " " + g.getOrDefault("gradename", "")).trim();
    }

    /** "1850만원", or "상담" when the seller asks for a call. */
    static String price(Map<String, String> car) {
        return "0".equals(car.get("demoamt")) ? "상담" : car.get("demoamt") + "만원";
    }

    static String km(Map<String, String> car) {
        return String.format("%,dkm", Long.parseLong(car.get("km")));
    }

    /** Who a mark belongs to: the member named, the member last logged in on the device named, or that device. */
    static String owner(Db db, String key) {
        if (db.first("members", "mobileidx", key) != null) return key;
        Map<String, String> m = db.first("members", "deviceid", key);
        return m == null ? key : m.get("mobileidx");
    }

    static boolean marked(Db db, String owner, String action, String demoNo) {
        return !db.where("carmarks", r -> r.get("owner").equals(owner) && r.get("actioncode").equals(action) && r.get("demono").equals(demoNo)).isEmpty();
    }

    static String memo(Db db, String owner, String demoNo) {
        List<Map<String, String>> m = db.where("carmarks", r -> r.get("owner").equals(owner) && r.get("actioncode").equals("101002") && r.get("demono").equals(demoNo));
        return m.isEmpty() ? "" : m.get(0).get("memo");
    }

    static int count(Db db, String owner, String action) {
        return db.where("carmarks", r -> r.get("owner").equals(owner) && r.get("actioncode").equals(action)).size();
    }

    static int onSaleCount(Db db, Predicate<Map<String, String>> match) {
        return db.where("cars", r -> onSale(r) && match.test(r)).size();
    }

    static int number(String value) {
        try {
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- maker pager ----

    /** Maker cells of the car search: "전체선택" (clears the maker) first, then each maker with its cars on sale. */
    List<Map<String, Object>> makerCells() {
        List<Map<String, Object>> cells = new ArrayList<>();
        cells.add(row("codeicon", "maker_all", "codename", "전체선택", "democnt", String.valueOf(onSaleCount(db, r -> true)), "code", ""));
        for (Map<String, String> m : db.all("makers")) {
            cells.add(row("codeicon", m.get("codeicon"), "codename", m.get("makername"),
                    "democnt", String.valueOf(onSaleCount(db, r -> r.get("makercode").equals(m.get("makercode")))), "code", m.get("makercode")));
        }
        return cells;
    }

    /** Truck search cells: "전체선택" then each top truck kind with its trucks on sale. */
    List<Map<String, Object>> truckCells() {
        List<Map<String, Object>> cells = new ArrayList<>();
        cells.add(row("codeicon", "truck_all", "codename", "전체선택", "democnt", String.valueOf(onSaleCount(db, r -> !r.get("cattopcode").isEmpty())), "code", ""));
        String last = "";
        for (Map<String, String> t : db.all("truckcats")) {
            if (t.get("cattopcode").equals(last)) continue;
            last = t.get("cattopcode");
            cells.add(row("codeicon", t.get("codeicon"), "codename", t.get("cattopname"),
                    "democnt", String.valueOf(onSaleCount(db, r -> r.get("cattopcode").equals(t.get("cattopcode")))), "code", t.get("cattopcode")));
        }
        return cells;
    }

    /** Param: kind"cnt" | "전체" | cells per page: the number of pages. */
    Reply pageCount(List<Map<String, Object>> cells, String perPage) {
        int n = number(perPage);
        if (n <= 0) return Reply.error(1, "한 페이지의 개수가 잘못되었습니다.");
        return Reply.ok(row("pagecnt", (cells.size() + n - 1) / n));
    }

    /** Param: kind | "전체" | cells per page | page (from 1): that page, the last one filled with blank cells. */
    Reply pageCells(List<Map<String, Object>> cells, String perPage, String page) {
        int n = number(perPage), p = number(page);
        if (n <= 0 || p <= 0) return Reply.error(1, "페이지 정보가 잘못되었습니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        if ((p - 1) * n >= cells.size()) return Reply.ok(rows);
        for (int i = (p - 1) * n; i < p * n; i++) {
            Map<String, Object> cell = i < cells.size() ? new LinkedHashMap<>(cells.get(i)) : row("codeicon", "", "codename", "", "democnt", "0", "code", "");
            cell.put("currpage", String.valueOf(p));
            rows.add(cell);
        }
        return Reply.ok(rows);
    }

    // ---- code lists ----

    /**
     * Grouped rows of a section list: one row per child (group code/name, child code/name) with
     * the number of children in the group and the cars on sale of the child and of the group.
     */
    Reply sections(List<Map<String, String>> source, String groupCode, String groupName, String code, String codeName, String carColumn) {
        Map<String, Map<String, String>> children = new LinkedHashMap<>();
        for (Map<String, String> g : source) children.putIfAbsent(g.get(code), g);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> ch : children.values()) {
            String group = ch.get(groupCode);
            int childCount = (int) children.values().stream().filter(o -> o.get(groupCode).equals(group)).count();
            int groupCars = onSaleCount(db, r -> r.get(groupCode).equals(group));
            int cars = onSaleCount(db, r -> r.get(carColumn).equals(ch.get(code)));
            rows.add(row("groupcode", group, "groupname", ch.get(groupName), "groupdemocnt", String.valueOf(groupCars),
                    "code", ch.get(code), "codename", ch.get(codeName), "childcnt", childCount, "democnt", String.valueOf(cars)));
        }
        if (rows.isEmpty()) return Reply.error(1, "조회된 차종이 없습니다.");
        return Reply.ok(rows);
    }

    /** Param: "maker" | "전체": every maker with its icon and cars on sale. */
    Reply makerList() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> m : db.all("makers")) {
            rows.add(row("codeicon", m.get("codeicon"), "codename", m.get("makername"), "code", m.get("makercode"),
                    "democnt", String.valueOf(onSaleCount(db, r -> r.get("makercode").equals(m.get("makercode"))))));
        }
        return Reply.ok(rows);
    }

    /** One code list of carcodes; democnt counts the cars on sale whose column holds the code name. */
    Reply codeList(String gbn, String carColumn) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> c : db.where("carcodes", r -> r.get("codegbn").equals(gbn))) {
            rows.add(row("codeicon", c.get("codeicon"), "codename", c.get("codename"), "code", c.get("code"),
                    "democnt", String.valueOf(onSaleCount(db, r -> r.get(carColumn).equals(c.get("codename"))))));
        }
        return Reply.ok(rows);
    }

    /** Param: "catkind" | | | | | | top kind name: the detailed uses of that top truck kind. */
    Reply truckKinds(Call c) {
        List<Map<String, String>> kinds = db.where("truckcats", r -> r.get("cattopname").equals(c.p(6)));
        if (kinds.isEmpty()) return Reply.error(1, "차종(용도)을 먼저 선택해 주세요.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> k : kinds) {
            rows.add(row("codename", k.get("catname"), "code", k.get("catcode"),
                    "democnt", String.valueOf(onSaleCount(db, r -> r.get("catcode").equals(k.get("catcode"))))));
        }
        return Reply.ok(rows);
    }

    Reply cities() {
        List<Map<String, Object>> rows = new ArrayList<>();
        String last = "";
        for (Map<String, String> r : db.all("regions")) {
            if (r.get("citycode").equals(last)) continue;
            last = r.get("citycode");
            rows.add(row("code", r.get("citycode"), "codename", r.get("city"), "geoname", r.get("geoname")));
        }
        return Reply.ok(rows);
    }

    /** Param: "cityarea": every area under its city, cities in order. */
    Reply cityAreas() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> r : db.all("regions")) rows.add(row("groupname", r.get("city"), "codename", r.get("area")));
        return Reply.ok(rows);
    }

    /** Param: "danji" | (6 empty) | City (name or code) | Area: the complexes grouped by area, with their cars on sale. */
    Reply complexes(Call c) {
        String city = c.p(7), area = c.p(8);
        if (city.isEmpty()) return Reply.error(1, "지역을 먼저 선택해 주세요.");
        List<Map<String, String>> danji = db.where("danji", d -> (d.get("city").equals(city) || d.get("citycode").equals(city))
                && (area.isEmpty() || d.get("area").equals(area)));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> d : danji) {
            long inArea = danji.stream().filter(o -> o.get("area").equals(d.get("area"))).count();
            rows.add(row("groupcode", d.get("area"), "groupname", d.get("area"), "groupdemocnt", String.valueOf(carsIn(d2 -> d2.get("area").equals(d.get("area")) && d2.get("city").equals(d.get("city")))),
                    "code", d.get("danjino"), "codename", d.get("danjiname"), "childcnt", (int) inArea,
                    "democnt", String.valueOf(carsIn(d2 -> d2.get("danjino").equals(d.get("danjino")))), "govdanjino", d.get("govcode")));
        }
        return Reply.ok(rows);
    }

    /** Cars on sale whose seller sits in a complex that matches. */
    int carsIn(Predicate<Map<String, String>> danji) {
        return onSaleCount(db, car -> {
            Map<String, String> s = seller(db, car.get("mobileidx"));
            return s != null && danji.test(s);
        });
    }

    // ---- car list ----

    /**
     * Param (1-based): 1 member or device | 2 Country | 3 MakerCode | 4 ClassCode | 5 CarCode |
     * 6 ModelCode | 7 GradeCode | 8 Gas | 9 AutoGbn | 10 Color | 11 FromYY | 12 ToYY | 13 FromKm |
     * 14 ToKm | 15 FromDemoAmt | 16 ToDemoAmt | 17 CatName | 18 City | 19 Area | 20 CalvovioNo |
     * 21 ShopNo | 22 SearchGbn | 23 SearchFiled | 24 "" | 25 Sort | 26 page | 27 SafeYN | 28 PhotoYN |
     * 29 NewCode | 30 NewItem. Numbers are 0 (or empty) when unset. Country: "" all, 화물 trucks, 안심 KB
     * certified, 지역, 단지, 상사, 테마 (the theme SearchGbn), 동급매물 (the class of NewItem). SearchGbn
     * 연락처 = the seller's phone, 서포터 = the seller's id, else SearchFiled is a word of the title or
     * the car number. Country 전단지 / 견적서: the catalogue's and the estimate's own lists
     * (CatalogProcs.listed).
     */
    Reply search(Call c) {
        String country = c.p(1);
        int fromYy = number(c.p(10)), toYy = number(c.p(11)), fromKm = number(c.p(12)), toKm = number(c.p(13));
        int fromAmt = number(c.p(14)), toAmt = number(c.p(15)), page = c.p(25).isEmpty() ? 1 : number(c.p(25));
        if (fromYy < 0 || toYy < 0 || fromKm < 0 || toKm < 0 || fromAmt < 0 || toAmt < 0) return Reply.error(1, "검색 범위가 잘못되었습니다.");
        if ((toYy > 0 && fromYy > toYy) || (toKm > 0 && fromKm > toKm) || (toAmt > 0 && fromAmt > toAmt)) return Reply.error(2, "검색 범위의 시작이 끝보다 큽니다.");
        if (page <= 0) return Reply.error(3, "페이지 번호가 잘못되었습니다.");
        String searchGbn = c.p(21), word = c.p(22), sort = c.p(24);
        if (!sort.isEmpty() && !List.of("31", "32", "33", "34", "35", "36", "37").contains(sort)) return Reply.error(4, "정렬 구분이 잘못되었습니다.");
        if (searchGbn.equals("연락처") && word.isEmpty() && c.p(20).isEmpty()) return Reply.error(5, "판매자 정보가 없습니다.");

        List<Map<String, String>> cars = db.where("cars", car -> {
            if (!onSale(car)) return false;
            Map<String, String> s = seller(db, car.get("mobileidx"));
            if (s == null) return false;
            if ((country.equals("전단지") || country.equals("견적서")) && !CatalogProcs.listed(db, c.p(0), searchGbn, car)) return false;
            if (country.equals("화물") && car.get("cattopcode").isEmpty()) return false;
            if (country.equals("안심") && number(car.get("kbseq")) <= 0) return false;
            if (country.equals("테마") && !AreaProcs.inTheme(db, searchGbn, car)) return false;
            if (country.equals("동급매물") && !PriceProcs.sameClass(db, c.p(29), car)) return false;
            if (!eq(car, "makercode", c.p(2)) || !eq(car, "classcode", c.p(3)) || !eq(car, "carcode", c.p(4))
                    || !eq(car, "modelcode", c.p(5)) || !eq(car, "gradecode", c.p(6)) || !eq(car, "gas", c.p(7))
                    || !eq(car, "autogbn", c.p(8)) || !eq(car, "color", c.p(9))) return false;
            int yy = number(car.get("yy")), km = number(car.get("km")), amt = number(car.get("demoamt"));
            if ((fromYy > 0 && yy < fromYy) || (toYy > 0 && yy > toYy)) return false;
            if ((fromKm > 0 && km < fromKm) || (toKm > 0 && km > toKm)) return false;
            if ((fromAmt > 0 || toAmt > 0) && amt == 0) return false;
            if ((fromAmt > 0 && amt < fromAmt) || (toAmt > 0 && amt > toAmt)) return false;
            String cat = c.p(16);
            if (!cat.isEmpty() && !cat.equals(car.get("usekind")) && !cat.equals(truckName(car, "cattopname")) && !cat.equals(truckName(car, "catname"))) return false;
            if (!eq(s, "city", c.p(17)) || !eq(s, "area", c.p(18)) || !eq(s, "danjino", c.p(19)) || !eq(s, "shopno", c.p(20))) return false;
            if (c.p(26).equals("Y") && number(car.get("kbseq")) <= 0) return false;
            if (c.p(27).equals("Y") && car.get("photos").isEmpty()) return false;
            if (searchGbn.equals("연락처")) return word.isEmpty() || s.get("emphand").equals(word);
            if (searchGbn.equals("서포터")) return s.get("mobileidx").equals(word);
            return word.isEmpty() || title(db, car).contains(word) || car.get("carno").contains(word);
        });
        cars.sort(order(sort));

        String owner = owner(db, c.p(0));
        int total = cars.size(), last = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> car : cars.subList(Math.min(total, (page - 1) * PAGE_SIZE), Math.min(total, page * PAGE_SIZE))) {
            rows.add(listRow(car, owner, page, last, total));
        }
        return Reply.ok(rows);
    }

    static boolean eq(Map<String, String> row, String column, String value) {
        return value.isEmpty() || value.equals(row.get(column));
    }

    String truckName(Map<String, String> car, String column) {
        Map<String, String> t = db.first("truckcats", "catcode", car.get("catcode"));
        return t == null ? "" : t.get(column);
    }

    /** Sort 31 newest (default), 32/33 price high/low (상담 last), 34/35 year old/new, 36/37 km high/low. */
    static Comparator<Map<String, String>> order(String sort) {
        Comparator<Map<String, String>> newest = Comparator.comparing((Map<String, String> r) -> r.get("demoday")).thenComparing(r -> r.get("demono")).reversed();
        Comparator<Map<String, String>> priced = Comparator.comparing(r -> number(r.get("demoamt")) == 0);
        switch (sort) {
            case "32": return priced.thenComparing(r -> -number(r.get("demoamt"))).thenComparing(newest);
            case "33": return priced.thenComparing(r -> number(r.get("demoamt"))).thenComparing(newest);
            case "34": return Comparator.comparing((Map<String, String> r) -> r.get("regym")).thenComparing(newest);
            case "35": return Comparator.comparing((Map<String, String> r) -> r.get("regym")).reversed().thenComparing(newest);
            case "36": return Comparator.comparing((Map<String, String> r) -> -number(r.get("km"))).thenComparing(newest);
            case "37": return Comparator.comparing((Map<String, String> r) -> number(r.get("km"))).thenComparing(newest);
            default: return newest;
        }
    }

    /** One list row with the owner's marks; the page and the owner's mark counters ride on every row. */
    Map<String, Object> listRow(Map<String, String> car, String owner, int page, int last, int total) {
        Map<String, String> s = seller(db, car.get("mobileidx"));
        String demoNo = car.get("demono");
        String photos = car.get("photos");
        return row("demono", demoNo, "car1", title(db, car),
                "car2", car.get("yy") + "년식 | " + km(car) + " | " + car.get("gas") + " | " + s.get("city") + " " + s.get("area"),
                "car3", "", "carprice", price(car), "carimg", photos.isEmpty() ? "" : photos.split(";")[0],
                "currpage", page, "lastpage", last, "emphand", s.get("emphand"),
                "zzimyn", marked(db, owner, "101001", demoNo) ? "Y" : "N", "memoyn", marked(db, owner, "101002", demoNo) ? "Y" : "N",
                "memo", memo(db, owner, demoNo), "telyn", marked(db, owner, "101004", demoNo) ? "Y" : "N",
                "smsyn", marked(db, owner, "101005", demoNo) ? "Y" : "N", "carno", car.get("carno"),
                "carname", grade(db, car).getOrDefault("carname", ""), "kbseq", number(car.get("kbseq")),
                "democnt", total, "zzimcnt", count(db, owner, "101001"), "memocnt", count(db, owner, "101002"),
                "telcnt", count(db, owner, "101004"), "smscnt", count(db, owner, "101005"));
    }

    // ---- marks ----

    /**
     * Param: member or device | action (101001 찜, 101002 memo, 101003 recently viewed, 101004 call, 101005 SMS) | DemoNo
     * [| memo text]. A save of 찜/memo replaces the earlier one; call and SMS saves are a log.
     */
    Reply mark(Call c, boolean save) {
        if (c.p(0).isEmpty()) return Reply.error(1, "회원(기기) 정보가 없습니다.");
        String action = c.p(1), demoNo = c.p(2);
        if (!ACTIONS.contains(action)) return Reply.error(2, "알 수 없는 구분입니다. (" + action + ")");
        if (db.first("cars", "demono", demoNo) == null) return Reply.error(3, "없는 차량입니다.");
        String owner = owner(db, c.p(0));
        Predicate<Map<String, String>> same = r -> r.get("owner").equals(owner) && r.get("actioncode").equals(action) && r.get("demono").equals(demoNo);
        if (!save) {
            db.delete("carmarks", same);
        } else {
            if (action.equals("101001") || action.equals("101002")) db.delete("carmarks", same);
            db.insert("carmarks", null, Db.values("owner", owner, "actioncode", action, "demono", demoNo, "memo", action.equals("101002") ? c.p(3) : "",
                    "regidate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))));
        }
        return Reply.ok(row("result", "0"));
    }
}
