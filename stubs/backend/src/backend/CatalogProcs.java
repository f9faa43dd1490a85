/*
 * Backend replacement (see Backend.java): mobile catalogues and estimates. A catalogue
 * is a titled list of cars (from the cars table) with the dealer's own prices; an estimate is one
 * car with its sale amount and the transfer cost worked out from the amounts and the member's
 * stored rates (moveamtsettings).
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Backend.row;

public class CatalogProcs implements Backend.Procs {
    static final String[] ESTIMATE_AMOUNTS = {"saleamt", "regitax", "buytax", "regiamt", "areadebt", "subdebt", "bondrate", "bondgbn", "bondamt",
            "bondrateamt", "paperamt", "stampamt", "changeamt", "feeamt", "moveamt", "salefeegbn", "salefeeamt", "estimateprice"};

    Db db;

    @Override
    public void register(Backend b) {
        db = b.db;
        b.proc("isp_MobileCatalog_Q", this::catalogs);
        b.proc("isp_MobileCatalogDetail_Q", this::catalogDetail);
        b.proc("isp_MobileCatalogSave_A", this::catalogSave);
        b.proc("isp_MobileCatalogDetailSave_A", this::catalogAddCar);
        b.proc("isp_MobileCatalogDetailModify_A", this::catalogPrice);
        b.proc("isp_MobileCatalogDetailDelete_A", this::catalogRemoveCar);
        b.proc("isp_MobileCatalogDelete_A", this::catalogDelete);
        b.proc("isp_MobileCatalogSNS_Q", this::catalogShare);
        b.proc("isp_MobileEstimate_Q", this::estimates);
        b.proc("isp_MobileEstimateDetail_Q", this::estimateDetail);
        b.proc("isp_MobileEstimateImsiSave_A", this::estimateDraft);
        b.proc("isp_MobileEstimateCarSearch_Q", this::carByNumber);
        b.proc("isp_MobileEstimateMoveCalc", this::moveCalc);
        b.proc("isp_MobileEstimateSave_A", this::estimateSave);
        b.proc("isp_MobileEstimateDelete_A", this::estimateDelete);
    }

    static String today() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    static long amount(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Math.round(Double.parseDouble(s.replace(",", "")));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The list keys of a car: name, one line of facts, price and first photo. */
    Map<String, Object> car(Map<String, String> car) {
        String photos = car.get("photos");
        return row("demono", car.get("demono"), "carno", car.get("carno"), "car1", CarSearchProcs.title(db, car),
                "car2", car.get("yy") + "년식 | " + CarSearchProcs.km(car) + " | " + car.get("gas"), "car3", "",
                "carprice", CarSearchProcs.price(car), "carimg", photos.isEmpty() ? "" : photos.split(";")[0]);
    }

    Map<String, String> catalog(String seq, String mobileIdx) {
        List<Map<String, String>> found = db.where("catalogs", r -> r.get("catalogseq").equals(seq) && r.get("mobileidx").equals(mobileIdx));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The catalogue's and the estimate's own car lists (isp_CarSearchResult_Q with Country 전단지 or
     * 견적서; the search's filters, sort and pages still apply). SearchGbn 광고: the cars on sale of the member (or of the member
     * of the device) key names; 관심: the cars they marked 찜.
     */
    static boolean listed(Db db, String key, String searchGbn, Map<String, String> car) {
        String owner = CarSearchProcs.owner(db, key);
        if (searchGbn.equals("광고")) return car.get("mobileidx").equals(owner);
        return searchGbn.equals("관심") && CarSearchProcs.marked(db, owner, "101001", car.get("demono"));
    }

    /** Param: MobileIdx | uuid: the member's catalogues, newest first. */
    Reply catalogs(Call c) {
        if (db.member(c.p(0)) == null) return Reply.error(1, "로그인 후 이용하세요.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> k : db.where("catalogs", r -> r.get("mobileidx").equals(c.p(0)))) {
            List<Map<String, String>> cars = db.where("catalogcars", r -> r.get("catalogseq").equals(k.get("catalogseq")));
            Map<String, String> first = cars.isEmpty() ? null : db.first("cars", "demono", cars.get(0).get("demono"));
            rows.add(0, row("catalogseq", k.get("catalogseq"), "title", k.get("title"), "line1", "차량 " + cars.size() + "대 | " + k.get("regiday"),
                    "snsimage", first == null ? "" : car(first).get("carimg")));
        }
        return Reply.ok(rows);
    }

    /** Param: MobileIdx | uuid | CatalogSeq: the catalogue's cars, its title and content on each row. */
    Reply catalogDetail(Call c) {
        Map<String, String> k = catalog(c.p(2), c.p(0));
        if (k == null) return c.p(2).isEmpty() ? Reply.ok(new ArrayList<>()) : Reply.error(1, "전단지를 찾을 수 없습니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> kc : db.where("catalogcars", r -> r.get("catalogseq").equals(k.get("catalogseq")))) {
            Map<String, Object> r = row("catalogtitle", k.get("title"), "namecardtype", k.get("namecardtype"), "catalogcontent", k.get("content"));
            r.putAll(car(db.first("cars", "demono", kc.get("demono"))));
            r.put("catalogprice", kc.get("catalogprice"));
            r.put("selectyn", "N");
            rows.add(r);
        }
        return Reply.ok(rows);
    }

    /** A new catalogue of the member when seq is empty, else the member's own. */
    Map<String, String> catalogOrNew(String seq, String mobileIdx, String uuid) {
        if (!seq.isEmpty()) return catalog(seq, mobileIdx);
        return db.insert("catalogs", "catalogseq", Db.values("mobileidx", mobileIdx, "uuid", uuid, "title", "", "namecardtype", "", "content", "", "regiday", today()));
    }

    /** Param: MobileIdx | uuid | CatalogSeq | Title | NameCardType | Content. */
    synchronized Reply catalogSave(Call c) {
        if (db.member(c.p(0)) == null) return Reply.error(1, "로그인 후 이용하세요.");
        if (c.p(3).isEmpty()) return Reply.error(2, "전단지 제목을 입력하세요.");
        Map<String, String> k = catalogOrNew(c.p(2), c.p(0), c.p(1));
        if (k == null) return Reply.error(3, "전단지를 찾을 수 없습니다.");
        db.update("catalogs", r -> r.get("catalogseq").equals(k.get("catalogseq")), Db.values("title", c.p(3), "namecardtype", c.p(4), "content", c.p(5), "regiday", today()));
        return Reply.ok(row("catalogseq", k.get("catalogseq")));
    }

    /** Param: MobileIdx | uuid | CatalogSeq ("" = a new one) | DemoNo: one car added. */
    synchronized Reply catalogAddCar(Call c) {
        if (db.member(c.p(0)) == null) return Reply.error(1, "로그인 후 이용하세요.");
        Map<String, String> car = db.first("cars", "demono", c.p(3));
        if (car == null) return Reply.error(2, "없는 차량입니다.");
        Map<String, String> k = catalogOrNew(c.p(2), c.p(0), c.p(1));
        if (k == null) return Reply.error(3, "전단지를 찾을 수 없습니다.");
        String seq = k.get("catalogseq");
        if (db.where("catalogcars", r -> r.get("catalogseq").equals(seq) && r.get("demono").equals(c.p(3))).isEmpty()) {
            db.insert("catalogcars", null, Db.values("catalogseq", seq, "demono", c.p(3), "catalogprice", car.get("demoamt")));
        }
        return Reply.ok(row("catalogseq", seq));
    }

    /** Param: MobileIdx | uuid | CatalogSeq | DemoNo | price (만원): the dealer's own price for the car. */
    Reply catalogPrice(Call c) {
        if (catalog(c.p(2), c.p(0)) == null) return Reply.error(1, "전단지를 찾을 수 없습니다.");
        if (amount(c.p(4)) < 0) return Reply.error(2, "가격을 숫자로 입력하세요.");
        int n = db.update("catalogcars", r -> r.get("catalogseq").equals(c.p(2)) && r.get("demono").equals(c.p(3)), Db.values("catalogprice", String.valueOf(amount(c.p(4)))));
        return n == 0 ? Reply.error(3, "전단지에 없는 차량입니다.") : Reply.ok(row("catalogseq", c.p(2)));
    }

    /** Param: MobileIdx | uuid | CatalogSeq | DemoNo: one car removed. */
    Reply catalogRemoveCar(Call c) {
        if (catalog(c.p(2), c.p(0)) == null) return Reply.error(1, "전단지를 찾을 수 없습니다.");
        int n = db.delete("catalogcars", r -> r.get("catalogseq").equals(c.p(2)) && r.get("demono").equals(c.p(3)));
        return n == 0 ? Reply.error(2, "전단지에 없는 차량입니다.") : Reply.ok(row("catalogseq", c.p(2)));
    }

    /** Param: MobileIdx | uuid | CatalogSeq. */
    Reply catalogDelete(Call c) {
        if (catalog(c.p(2), c.p(0)) == null) return Reply.error(1, "전단지를 찾을 수 없습니다.");
        db.delete("catalogcars", r -> r.get("catalogseq").equals(c.p(2)));
        db.delete("catalogs", r -> r.get("catalogseq").equals(c.p(2)));
        return Reply.ok(row("catalogseq", c.p(2)));
    }

    /** Param: CatalogSeq: what a share shows (title and the first car's photo). */
    Reply catalogShare(Call c) {
        Map<String, String> k = db.first("catalogs", "catalogseq", c.p(0));
        if (k == null) return Reply.error(1, "전단지를 찾을 수 없습니다.");
        List<Map<String, String>> cars = db.where("catalogcars", r -> r.get("catalogseq").equals(c.p(0)));
        return Reply.ok(row("catalogtitle", k.get("title"), "snsimage", cars.isEmpty() ? "" : car(db.first("cars", "demono", cars.get(0).get("demono"))).get("carimg")));
    }

    // ---- estimates ----

    /** The estimate seq of the member (MobileIdx) or, without one, of the device (uuid). */
    Map<String, String> estimate(String seq, String mobileIdx, String uuid) {
        List<Map<String, String>> found = db.where("estimates", r -> r.get("estimateseq").equals(seq)
                && (mobileIdx.isEmpty() ? r.get("uuid").equals(uuid) : r.get("mobileidx").equals(mobileIdx)));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The member's transfer-cost defaults (moveamtsettings); a member who has saved none gets these rates. */
    static Map<String, String> settings(Db db, String mobileIdx) {
        Map<String, String> s = db.first("moveamtsettings", "mobileidx", mobileIdx);
        return s != null ? s : Db.values("bondrate", "6", "feeamt", "100000", "salefeegbn", "정액", "salefeeamt", "0");
    }

    /**
     * The transfer cost (amounts in 원; the car's demoamt is in 만원). Tax base: the sale amount
     * (CalcType 금액) or the car's listed price (과표). 등록세 5% + 취득세 2% of it; a bond of 5%
     * (지하철) or 4% (지역개발) of it, sold at once at the bond discount rate; 증지 1,000 and 인지
     * 3,000; the plate change and the agency fee as given. Estimate = sale amount + transfer cost
     * + sale fee.
     */
    Map<String, String> calc(Map<String, String> e, Map<String, String> car, long saleAmt, String bondGbn, String bondRate, long feeAmt,
                             String saleFeeGbn, long saleFeeAmt, String calcType) {
        long base = "과표".equals(calcType) ? CarSearchProcs.number(car.get("demoamt")) * 10000L : saleAmt;
        long regiTax = base * 5 / 100 / 10 * 10, buyTax = base * 2 / 100 / 10 * 10;
        String gbn = bondGbn.isEmpty() ? "지하철" : bondGbn;
        long bondAmt = base * ("지역개발".equals(gbn) ? 4 : 5) / 100;
        double rate = Double.parseDouble(bondRate.isEmpty() ? "0" : bondRate);
        long bondRateAmt = Math.round(bondAmt * rate / 100 / 10) * 10;
        long paper = 1000, stamp = 3000, change = amount(e.get("changeamt"));
        long move = regiTax + buyTax + bondRateAmt + paper + stamp + change + feeAmt;
        return Db.values("saleamt", String.valueOf(saleAmt), "regitax", String.valueOf(regiTax), "buytax", String.valueOf(buyTax),
                "regiamt", String.valueOf(regiTax + buyTax), "areadebt", "지역개발".equals(gbn) ? String.valueOf(bondAmt) : "0",
                "subdebt", "지하철".equals(gbn) ? String.valueOf(bondAmt) : "0", "bondrate", bondRate, "bondgbn", gbn,
                "bondamt", String.valueOf(bondAmt), "bondrateamt", String.valueOf(bondRateAmt), "paperamt", String.valueOf(paper),
                "stampamt", String.valueOf(stamp), "changeamt", String.valueOf(change), "feeamt", String.valueOf(feeAmt),
                "moveamt", String.valueOf(move), "salefeegbn", saleFeeGbn, "salefeeamt", String.valueOf(saleFeeAmt),
                "estimateprice", String.valueOf(saleAmt + move + saleFeeAmt), "calctype", calcType.isEmpty() ? "금액" : calcType);
    }

    /** Param: MobileIdx | uuid | EstimateSeq ("" = a new one) | DemoNo: the car of a draft estimate. */
    synchronized Reply estimateDraft(Call c) {
        Map<String, String> car = db.first("cars", "demono", c.p(3));
        if (car == null) return Reply.error(1, "없는 차량입니다.");
        if (c.p(0).isEmpty() && c.p(1).isEmpty()) return Reply.error(2, "회원(기기) 정보가 없습니다.");
        Map<String, String> e = c.p(2).isEmpty()
                ? db.insert("estimates", "estimateseq", Db.values("mobileidx", c.p(0), "uuid", c.p(1), "title", CarSearchProcs.title(db, car), "content", "", "changeamt", "0", "savedyn", "N", "regiday", today()))
                : estimate(c.p(2), c.p(0), c.p(1));
        if (e == null) return Reply.error(3, "견적서를 찾을 수 없습니다.");
        Map<String, String> s = settings(db, c.p(0));
        Map<String, String> values = calc(e, car, CarSearchProcs.number(car.get("demoamt")) * 10000L, "지하철", s.get("bondrate"), amount(s.get("feeamt")),
                s.get("salefeegbn"), amount(s.get("salefeeamt")), "금액");
        values.put("demono", c.p(3));
        db.update("estimates", r -> r.get("estimateseq").equals(e.get("estimateseq")), values);
        return Reply.ok(row("estimateseq", e.get("estimateseq")));
    }

    /** Param: "" or MobileIdx | uuid: the saved estimates, newest first. */
    Reply estimates(Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> e : db.where("estimates", r -> r.get("savedyn").equals("Y")
                && (c.p(0).isEmpty() ? r.get("uuid").equals(c.p(1)) : r.get("mobileidx").equals(c.p(0))))) {
            Map<String, Object> car = car(db.first("cars", "demono", e.get("demono")));
            rows.add(0, row("estimateseq", e.get("estimateseq"), "title", e.get("title"), "line1", car.get("car1") + " | " + String.format("%,d원", amount(e.get("estimateprice"))),
                    "snsimage", car.get("carimg")));
        }
        return Reply.ok(rows);
    }

    /** Param: MobileIdx | uuid | EstimateSeq: the estimate with its car and the member's rates. */
    Reply estimateDetail(Call c) {
        Map<String, String> e = estimate(c.p(2), c.p(0), c.p(1));
        if (e == null) return Reply.error(1, "견적서를 찾을 수 없습니다.");
        Map<String, String> car = db.first("cars", "demono", e.get("demono"));
        Map<String, String> s = settings(db, e.get("mobileidx"));
        Map<String, Object> r = row("estimatetitle", e.get("title"), "estimatecontent", e.get("content"));
        r.putAll(car(car));
        r.put("demoamt", String.valueOf(CarSearchProcs.number(car.get("demoamt")) * 10000L));
        for (String k : ESTIMATE_AMOUNTS) r.put(k, e.get(k));
        r.put("settingbondrate", s.get("bondrate"));
        r.put("settingfeeamt", s.get("feeamt"));
        r.put("settingsalefeeamt", s.get("salefeeamt"));
        r.put("carform", car.get("usekind"));
        r.put("calctype", e.get("calctype"));
        return Reply.ok(r);
    }

    /** Param: CarNo: the car registered under a number. */
    Reply carByNumber(Call c) {
        String carNo = c.p(0).replace(" ", "");
        if (carNo.isEmpty()) return Reply.error(1, "차량번호를 입력하세요.");
        Map<String, String> car = db.first("cars", "carno", carNo);
        if (car == null) return Reply.error(2, carNo + " 차량이 등록되어 있지 않습니다.");
        Map<String, Object> r = car(car);
        r.put("carseq", car.get("demono"));
        return Reply.ok(r);
    }

    /**
     * Param: MobileIdx | EstimateSeq | DemoNo | SaleAmt | BondGbn | BondRate | FeeAmt | SaleFeeGbn |
     * SaleFeeAmt | CalcType: the figures only; isp_MobileEstimateSave_A stores them.
     */
    synchronized Reply moveCalc(Call c) {
        Map<String, String> e = estimate(c.p(1), c.p(0), "");
        if (e == null) return Reply.error(1, "견적서를 찾을 수 없습니다.");
        Map<String, String> car = db.first("cars", "demono", c.p(2).isEmpty() ? e.get("demono") : c.p(2));
        if (car == null) return Reply.error(2, "없는 차량입니다.");
        long sale = amount(c.p(3)), fee = amount(c.p(6)), saleFee = amount(c.p(8));
        if (sale <= 0) return Reply.error(3, "판매금액을 입력하세요.");
        if (fee < 0 || saleFee < 0 || amount(c.p(5)) < 0) return Reply.error(4, "금액은 숫자로 입력하세요.");
        Map<String, String> s = settings(db, c.p(0));
        Map<String, String> values = calc(e, car, sale, c.p(4), c.p(5).isEmpty() ? s.get("bondrate") : c.p(5), c.p(6).isEmpty() ? amount(s.get("feeamt")) : fee,
                c.p(7).isEmpty() ? s.get("salefeegbn") : c.p(7), c.p(8).isEmpty() ? amount(s.get("salefeeamt")) : saleFee, c.p(9));
        Map<String, Object> r = row();
        for (String k : ESTIMATE_AMOUNTS) r.put(k, values.get(k));
        return Reply.ok(r);
    }

    /** Param (21): MobileIdx | uuid | EstimateSeq | DemoNo | Title | Content | EstimatePrice | SaleAmt | ... | CalcType. */
    synchronized Reply estimateSave(Call c) {
        Map<String, String> e = estimate(c.p(2), c.p(0), c.p(1));
        if (e == null) return Reply.error(1, "견적서를 찾을 수 없습니다.");
        if (c.p(4).isEmpty()) return Reply.error(2, "견적서 제목을 입력하세요.");
        String[] keys = {"demono", "title", "content", "estimateprice", "saleamt", "regitax", "buytax", "bondgbn", "bondrate", "bondamt", "bondrateamt",
                "paperamt", "stampamt", "changeamt", "feeamt", "moveamt", "salefeeamt", "calctype"};
        Map<String, String> values = Db.values("savedyn", "Y", "regiday", today());
        for (int i = 0; i < keys.length; i++) values.put(keys[i], c.p(i + 3));
        values.put("regiamt", String.valueOf(amount(values.get("regitax")) + amount(values.get("buytax"))));
        if (db.first("cars", "demono", values.get("demono")) == null) return Reply.error(3, "없는 차량입니다.");
        db.update("estimates", r -> r.get("estimateseq").equals(e.get("estimateseq")), values);
        Map<String, Object> car = car(db.first("cars", "demono", values.get("demono")));
        return Reply.ok(row("estimateseq", e.get("estimateseq"), "estimatetitle", c.p(4), "snsimage", car.get("carimg")));
    }

    /** Param: MobileIdx | uuid | EstimateSeq. */
    Reply estimateDelete(Call c) {
        Map<String, String> e = estimate(c.p(2), c.p(0), c.p(1));
        if (e == null) return Reply.error(1, "견적서를 찾을 수 없습니다.");
        db.delete("estimates", r -> r.get("estimateseq").equals(c.p(2)));
        return Reply.ok(row("estimateseq", c.p(2)));
    }
}
