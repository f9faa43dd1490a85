/*
 * Backend replacement (see Backend.java): prices — used-car market prices (maker pager, class/car
 * and model lists, prices by year as a list and as a year grid), new-car price lists (maker
 * pager, class/car list, lineups by sale month and their grades, the price header) and export
 * prices. Answers from the seed tables makers, grades, usedprices, newprices and exportprices.
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static backend.AreaProcs.number;
import static backend.Backend.row;

public class PriceProcs implements Backend.Procs {
    static final int YEARS = 10;

    Db db;

    @Override
    public void register(Backend b) {
        db = b.db;
        b.mode("isp_MakerPager_Q", 0, "usedmakercnt", c -> makerPageCount(c, "usedprices"));
        b.mode("isp_MakerPager_Q", 0, "usedmaker", c -> makerPage(c, "usedprices"));
        b.mode("isp_MakerPager_Q", 0, "newmakercnt", c -> makerPageCount(c, "newprices"));
        b.mode("isp_MakerPager_Q", 0, "newmaker", c -> makerPage(c, "newprices"));
        b.mode("isp_CarModel_Q", 0, "usedcarname", c -> sections(db.where("grades", g -> g.get("makercode").equals(c.p(2))),
                "classcode", "classname", "carcode", "carname", true));
        b.mode("isp_CarModel_Q", 0, "usedcarmodel", c -> sections(db.where("grades", g -> g.get("makercode").equals(c.p(2))
                && g.get("classcode").equals(c.p(3)) && (c.p(4).isEmpty() || g.get("carcode").equals(c.p(4)))),
                "carcode", "carname", "modelcode", "modelname", true));
        b.mode("isp_CarModel_Q", 0, "newcarname", c -> sections(db.where("grades", g -> g.get("makercode").equals(c.p(2))
                && !db.where("newprices", n -> n.get("carcode").equals(g.get("carcode"))).isEmpty()),
                "classcode", "classname", "carcode", "carname", false));
        b.mode("isp_CarModel_Q", 0, "newcarmodel", c -> newItems(c, null));
        b.mode("isp_CarModel_Q", 0, "newcaryear", this::lineups);
        b.mode("isp_CarModel_Q", 0, "newcaryearmodel", c -> newItems(c, c.p(5)));
        b.proc("isp_UsedCarPriceResult_Q", this::usedPrices);
        b.proc("isp_NewCarPriceDetail_Q", this::newCarHeader);
        b.proc("isp_ExportCarPriceResult_Q", c -> exportPrices());
    }

    /** The grade rows whose model (used prices) or car (new prices) has prices in table. */
    Predicate<Map<String, String>> priced(String table) {
        return table.equals("usedprices") ? g -> db.first("usedprices", "modelcode", g.get("modelcode")) != null
                : g -> db.first("newprices", "newitem", g.get("gradecode")) != null;
    }

    /** Maker cells with the number of priced models (used) or priced grades (new) of each. */
    List<Map<String, Object>> makerCells(String table) {
        List<Map<String, Object>> cells = new ArrayList<>();
        for (Map<String, String> m : db.all("makers")) {
            long n = db.where("grades", g -> g.get("makercode").equals(m.get("makercode")) && priced(table).test(g)).stream()
                    .map(g -> g.get(table.equals("usedprices") ? "modelcode" : "gradecode")).distinct().count();
            cells.add(row("codeicon", m.get("codeicon"), "codename", m.get("makername"), "democnt", String.valueOf(n), "code", m.get("makercode")));
        }
        return cells;
    }

    /** Param: kind"cnt" | "전체" | cells per page: the number of maker pages. */
    Reply makerPageCount(Call c, String table) {
        int n = number(c.p(2));
        if (n <= 0) return Reply.error(1, "한 페이지의 개수가 잘못되었습니다.");
        return Reply.ok(row("pagecnt", (makerCells(table).size() + n - 1) / n));
    }

    /** Param: kind | "전체" | cells per page | page (from 1): that page of makers, the last one filled with blank cells. */
    Reply makerPage(Call c, String table) {
        int n = number(c.p(2)), p = number(c.p(3));
        if (n <= 0 || p <= 0) return Reply.error(1, "페이지 정보가 잘못되었습니다.");
        List<Map<String, Object>> cells = makerCells(table), rows = new ArrayList<>();
        for (int i = (p - 1) * n; i < p * n && (p - 1) * n < cells.size(); i++) {
            Map<String, Object> cell = i < cells.size() ? cells.get(i) : row("codeicon", "", "codename", "", "democnt", "0", "code", "");
            cell.put("currpage", String.valueOf(p));
            rows.add(cell);
        }
        return Reply.ok(rows);
    }

    /** The survey month of the newest used prices of the models that match, "" when none. */
    String priceMonth(Predicate<Map<String, String>> models) {
        return db.where("usedprices", u -> models.test(db.first("grades", "modelcode", u.get("modelcode")))).stream()
                .map(u -> u.get("pricemonth") + " 기준").max(Comparator.naturalOrder()).orElse("");
    }

    /**
     * Grouped rows of a section list from grade rows: one row per child with its group, the
     * number of children in the group, and (used prices) the survey month of the child and group
     * as groupcarmonth/carmonth. No rows is an empty answer.
     */
    Reply sections(List<Map<String, String>> grades, String groupCode, String groupName, String code, String codeName, boolean used) {
        Map<String, Map<String, String>> children = new LinkedHashMap<>();
        for (Map<String, String> g : grades) children.putIfAbsent(g.get(code), g);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> ch : children.values()) {
            String group = ch.get(groupCode);
            int childCount = (int) children.values().stream().filter(o -> o.get(groupCode).equals(group)).count();
            Map<String, Object> r = row("groupcode", group, "groupname", ch.get(groupName), "code", ch.get(code), "codename", ch.get(codeName),
                    "childcnt", childCount, "democnt", String.valueOf(grades.stream().filter(g -> g.get(code).equals(ch.get(code))).count()));
            if (used) {
                r.put("groupcarmonth", priceMonth(g -> g.get(groupCode).equals(group)));
                r.put("carmonth", priceMonth(g -> g.get(code).equals(ch.get(code))));
            }
            rows.add(r);
        }
        return Reply.ok(rows);
    }

    /**
     * Param: CarCode | PriceCode (a model; empty = every model of the car) | "list" or "grid".
     * list: one row per model and year (newest first) with high/mid/low; grid: one row per model
     * and transmission with the ten years down from the newest year priced. A car-list row sends
     * its car's DemoNo as CarCode: that car's own car and model then.
     */
    Reply usedPrices(Call c) {
        Map<String, String> demo = db.first("cars", "demono", c.p(0));
        String carCode = demo == null ? c.p(0) : demo.get("carcode"), priceCode = demo == null ? c.p(1) : demo.get("modelcode");
        if (db.first("grades", "carcode", carCode) == null) return Reply.error(1, "차종을 먼저 선택해 주세요.");
        if (!c.p(2).equals("list") && !c.p(2).equals("grid")) return Reply.error(2, "알 수 없는 조회 구분입니다. (" + c.p(2) + ")");
        List<Map<String, String>> prices = db.where("usedprices", u -> {
            Map<String, String> g = db.first("grades", "modelcode", u.get("modelcode"));
            return g.get("carcode").equals(carCode) && (priceCode.isEmpty() || u.get("modelcode").equals(priceCode));
        });
        prices.sort(Comparator.comparing((Map<String, String> u) -> u.get("modelcode")).thenComparing(u -> u.get("autogbn"))
                .thenComparing(u -> -number(u.get("yy"))));
        List<Map<String, Object>> rows = new ArrayList<>();
        if (c.p(2).equals("list")) {
            for (Map<String, String> u : prices) {
                rows.add(row("pricecode", u.get("modelcode"), "pricecodename", modelName(u.get("modelcode")), "yy", u.get("yy") + "년식",
                        "h", u.get("h"), "m", u.get("m"), "l", u.get("l")));
            }
            return Reply.ok(rows);
        }
        int from = prices.stream().mapToInt(u -> number(u.get("yy"))).max().orElse(0);
        Map<String, Map<String, Object>> grid = new LinkedHashMap<>();
        for (Map<String, String> u : prices) {
            Map<String, Object> r = grid.computeIfAbsent(u.get("modelcode") + "|" + u.get("autogbn"), k -> yearRow(
                    row("pricecodename", modelName(u.get("modelcode")), "autogbn", u.get("autogbn"), "fromyy", from, "toyy", from - YEARS + 1), "h", "m", "l"));
            int i = from - number(u.get("yy"));
            if (i < YEARS) {
                r.put("yearh" + i, u.get("h"));
                r.put("yearm" + i, u.get("m"));
                r.put("yearl" + i, u.get("l"));
            }
        }
        return Reply.ok(new ArrayList<>(grid.values()));
    }

    /** Adds empty year cells year<kind>0..9 for each kind. */
    static Map<String, Object> yearRow(Map<String, Object> r, String... kinds) {
        for (String k : kinds) for (int i = 0; i < YEARS; i++) r.put("year" + k + i, "");
        return r;
    }

    String modelName(String modelCode) {
        Map<String, String> g = db.first("grades", "modelcode", modelCode);
        return g == null ? "" : g.get("modelname");
    }

    /** The price-list rows of a car (Param: mode | | Maker | Class | Car), newest lineup first. */
    List<Map<String, String>> newPrices(Call c) {
        List<Map<String, String>> rows = db.where("newprices", n -> {
            Map<String, String> g = db.first("grades", "gradecode", n.get("newitem"));
            return n.get("carcode").equals(c.p(4)) && g.get("makercode").equals(c.p(2)) && g.get("classcode").equals(c.p(3));
        });
        rows.sort(Comparator.comparing((Map<String, String> n) -> n.get("saleyymm")).reversed());
        return rows;
    }

    /** Param: "newcaryear" | | Maker | Class | Car: the car's lineups, newest first. */
    Reply lineups(Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String last = "";
        for (Map<String, String> n : newPrices(c)) {
            if (n.get("newcode").equals(last)) continue;
            last = n.get("newcode");
            rows.add(row("saleyymm", n.get("saleyymm") + " 출시", "newcode", n.get("newcode")));
        }
        return Reply.ok(rows);
    }

    /** Param: "newcarmodel" | | Maker | Class | Car [| NewCode]: the grades of every lineup, or of one. */
    Reply newItems(Call c, String newCode) {
        if (newCode != null && db.first("newprices", "newcode", newCode) == null) return Reply.error(1, "없는 신차 가격표입니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> n : newPrices(c)) {
            if (newCode != null && !n.get("newcode").equals(newCode)) continue;
            Map<String, String> g = db.first("grades", "gradecode", n.get("newitem"));
            rows.add(row("newcode", n.get("newcode"), "saleyymm", n.get("saleyymm") + " 출시", "modelname", g.get("modelname") + " " + g.get("gradename"),
                    "newprice", String.format("%,d만원", number(n.get("newprice"))), "newitem", n.get("newitem")));
        }
        return Reply.ok(rows);
    }

    /** Param: NewCode | NewItem: the picture, name and price of one grade of a lineup. */
    Reply newCarHeader(Call c) {
        List<Map<String, String>> n = db.where("newprices", r -> r.get("newcode").equals(c.p(0)) && r.get("newitem").equals(c.p(1)));
        if (n.isEmpty()) return Reply.error(1, "신차 가격 정보가 없습니다.");
        Map<String, String> g = db.first("grades", "gradecode", c.p(1));
        Map<String, String> m = db.first("makers", "makercode", g.get("makercode"));
        return Reply.ok(row("imgurl", "https://files.example/newcar/" + c.p(0) + ".jpg", "title", m.get("makername") + " " + g.get("carname"),
                "line1", g.get("modelname") + " " + g.get("gradename") + " " + String.format("%,d만원", number(n.get(0).get("newprice")))
                        + " (" + n.get(0).get("saleyymm") + " 출시)"));
    }

    /** Whether a car is of the class of the new-car grade newItem (the same-class cars of a new-car price page). */
    static boolean sameClass(Db db, String newItem, Map<String, String> car) {
        Map<String, String> g = db.first("grades", "gradecode", newItem);
        return g != null && g.get("classcode").equals(car.get("classcode"));
    }

    /** Param: "" | "": every car's export prices, one row per car and transmission over the ten years down from the newest. */
    Reply exportPrices() {
        List<Map<String, String>> prices = db.all("exportprices");
        int from = prices.stream().mapToInt(e -> number(e.get("yy"))).max().orElse(0);
        Map<String, Map<String, Object>> grid = new LinkedHashMap<>();
        for (Map<String, String> e : prices) {
            Map<String, String> g = db.first("grades", "carcode", e.get("carcode"));
            Map<String, Object> r = grid.computeIfAbsent(e.get("carcode") + "|" + e.get("autogbn"), k -> yearRow(
                    row("carname", g.get("carname"), "autogbn", e.get("autogbn"), "fromyy", from, "toyy", from - YEARS + 1), "p"));
            int i = from - number(e.get("yy"));
            if (i < YEARS) r.put("yearp" + i, e.get("price"));
        }
        return Reply.ok(new ArrayList<>(grid.values()));
    }
}
