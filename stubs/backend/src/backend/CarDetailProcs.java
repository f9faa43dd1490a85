/*
 * Backend replacement (see Backend.java): car detail, its seller and sharing — isp_CarSearchDetail_Q
 * (CarDetail, EmpInfo, SupporterInfo), the seller's sale-status change, the share text for SMS
 * (v5/share/share_json.asp) and the fax service, which records each fax it is asked to send.
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import static backend.Backend.row;

public class CarDetailProcs implements Backend.Procs {
    static final List<String> FAX_DOCS = List.of("ExportCarCatalog", "ExportCarEstimated", "ExportPriviRa");

    Db db;

    @Override
    public void register(Backend b) {
        db = b.db;
        b.mode("isp_CarSearchDetail_Q", 1, "CarDetail", this::carDetail);
        b.mode("isp_CarSearchDetail_Q", 1, "EmpInfo", c -> sellerInfo(c, false));
        b.mode("isp_CarSearchDetail_Q", 1, "SupporterInfo", c -> sellerInfo(c, true));
        b.proc("isp_DemoMasterModify_A", this::saleStatus);
        b.page("/v5/share/share_json.asp", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8", shareText(c).toJson()));
        b.page("/proc/toFax/faxService.aspx", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8", fax(c).toJson()));
        // What the fax service was asked to send, for a test to check (nothing is really sent).
        b.page("/admin/faxes", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8",
                Json.write(db.where("faxes", r -> r.get("mobileidx").equals(c.field("MobileIdx"))))));
    }

    /** Param: member or device | "CarDetail" | DemoNo: the car with its photos, seller and the asker's marks. */
    Reply carDetail(Call c) {
        Map<String, String> car = db.first("cars", "demono", c.p(2));
        if (car == null) return Reply.error(1, "판매가 끝났거나 등록되지 않은 차량입니다.");
        Map<String, String> s = CarSearchProcs.seller(db, car.get("mobileidx"));
        if (s == null) return Reply.error(2, "판매자 정보가 없는 차량입니다.");
        Map<String, String> g = CarSearchProcs.grade(db, car);
        String owner = CarSearchProcs.owner(db, c.p(0)), demoNo = car.get("demono"), photos = car.get("photos");
        MyCarProcs.viewed(db, owner, demoNo);
        String truck = car.get("catcode").isEmpty() ? "" : " | " + db.first("truckcats", "catcode", car.get("catcode")).get("catname");
        return Reply.ok(row("img", photos, "title", CarSearchProcs.title(db, car),
                "line1", car.get("regym").replace("-", "년 ") + "월식 | " + CarSearchProcs.km(car) + " | " + car.get("gas") + " | " + car.get("autogbn")
                        + " | " + car.get("color") + truck,
                "line2", car.get("carno") + " | " + s.get("city") + " " + s.get("area") + " " + s.get("danjiname") + " " + s.get("shopname"),
                "carprice", CarSearchProcs.price(car), "demoday", car.get("demoday"), "shopno", s.get("shopno"),
                "empname", s.get("empname"), "emphand", s.get("emphand"), "cacaoid", s.get("cacaoid"), "carno", car.get("carno"),
                "makercode", car.get("makercode"), "makername", CarSearchProcs.makerName(db, car.get("makercode")),
                "classcode", car.get("classcode"), "classname", g.getOrDefault("classname", ""), "carcode", car.get("carcode"),
                "carname", g.getOrDefault("carname", ""), "modelcode", car.get("modelcode"), "modelname", g.getOrDefault("modelname", ""),
                "demoamt", car.get("demoamt"), "zzimyn", CarSearchProcs.marked(db, owner, "101001", demoNo) ? "Y" : "N",
                "memoyn", CarSearchProcs.marked(db, owner, "101002", demoNo) ? "Y" : "N", "memo", CarSearchProcs.memo(db, owner, demoNo),
                "demogbn", car.get("demogbn"), "kbseq", CarSearchProcs.number(car.get("kbseq")),
                "snsimage", photos.isEmpty() ? "" : photos.split(";")[0], "dealerimgurl", s.get("imgurl"), "danjino", s.get("danjino"),
                "checkno", car.get("checkno"), "mobileidx", s.get("mobileidx"), "supporteryn", s.get("supporteryn")));
    }

    /**
     * EmpInfo Param: "" | "EmpInfo" | DemoNo | seller id (DemoIdx; empty = the seller of DemoNo).
     * SupporterInfo Param: "" | "SupporterInfo" | seller phone | seller id.
     */
    Reply sellerInfo(Call c, boolean supporter) {
        String id = c.p(3);
        if (id.isEmpty()) {
            Map<String, String> found = supporter ? db.first("dealers", "emphand", c.p(2)) : db.first("cars", "demono", c.p(2));
            if (found != null) id = found.get("mobileidx");
        }
        Map<String, String> s = CarSearchProcs.seller(db, id);
        if (s == null) return Reply.error(1, "판매자 정보를 찾을 수 없습니다.");
        String sellerId = s.get("mobileidx");
        Map<String, Object> r = row("memberkindname", s.get("memberkindname"), "imgurl", s.get("imgurl"), "empname", s.get("empname"),
                "emphand", s.get("emphand"), "city", s.get("city"), "area", s.get("area"), "danjiname", s.get("danjiname"),
                "shopname", s.get("shopname"), "democnt", String.valueOf(CarSearchProcs.onSaleCount(db, car -> car.get("mobileidx").equals(sellerId))),
                "empdesc", s.get("empdesc"));
        if (supporter) {
            if (!"Y".equals(s.get("supporteryn"))) return Reply.error(2, "서포터로 등록되지 않은 딜러입니다.");
            r.put("danjino", s.get("danjino"));
            r.put("shopno", s.get("shopno"));
            r.put("bannercnt", s.get("bannerurl").isEmpty() ? "0" : "1");
            r.put("bannerurl", s.get("bannerurl"));
        }
        return Reply.ok(r);
    }

    /** Param: member | DemoNo | 판매완료 / 광고보류 / 광고시작: only the seller changes a car, and a sold car stays sold. */
    Reply saleStatus(Call c) {
        Map<String, String> car = db.first("cars", "demono", c.p(1));
        if (car == null) return Reply.error(1, "등록되지 않은 차량입니다.");
        if (!car.get("mobileidx").equals(c.p(0))) return Reply.error(2, "본인이 등록한 차량만 변경할 수 있습니다.");
        String to = c.p(2).equals("광고시작") ? "광고중" : c.p(2);
        if (!List.of("판매완료", "광고보류", "광고중").contains(to)) return Reply.error(3, "알 수 없는 상태입니다. (" + c.p(2) + ")");
        if (car.get("demogbn").equals("판매완료")) return Reply.error(4, "판매완료된 차량입니다.");
        db.update("cars", r -> r.get("demono").equals(car.get("demono")), Db.values("demogbn", to));
        return Reply.ok(row("result", "0"));
    }

    /** Query: ShareGbn=Demo, Title, CarName, SNSImage, DemoNo, SendGbn=SMS: the text message about the car. */
    Reply shareText(Call c) {
        if (!c.field("ShareGbn").equals("Demo")) return Reply.error(1, "알 수 없는 공유 구분입니다.");
        Map<String, String> car = db.first("cars", "demono", c.field("DemoNo"));
        if (car == null) return Reply.error(2, "등록되지 않은 차량입니다.");
        return Reply.ok(row("result", "[" + c.field("Title") + "]\n" + CarSearchProcs.title(db, car) + " " + car.get("yy") + "년식 "
                + CarSearchProcs.km(car) + " " + CarSearchProcs.price(car) + "\n차량번호 " + car.get("carno")
                + "\nhttps://m.mcarman.example/V5/search/car_info.asp?DemoNo=" + car.get("demono")));
    }

    /**
     * Fields MobileIdx, ExportDoc, RefIdx, FaxNo (query or form): records the fax; nothing is sent.
     * The reply carries errcode/errmsg in Rss[0] as the callers read it.
     */
    Reply fax(Call c) {
        String faxNo = c.field("FaxNo").replaceAll("[^0-9]", "");
        Map<String, Object> r;
        if (db.first("members", "mobileidx", c.field("MobileIdx")) == null) r = row("errcode", "1", "errmsg", "로그인 후 이용해 주세요.");
        else if (!FAX_DOCS.contains(c.field("ExportDoc"))) r = row("errcode", "2", "errmsg", "알 수 없는 문서입니다.");
        else if (faxNo.length() < 9 || faxNo.length() > 11) r = row("errcode", "3", "errmsg", "팩스번호를 확인해 주세요.");
        else {
            db.insert("faxes", "faxseq", Db.values("mobileidx", c.field("MobileIdx"), "exportdoc", c.field("ExportDoc"), "refidx", c.field("RefIdx"),
                    "faxno", faxNo, "regidate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))));
            r = row("errcode", "0", "errmsg", "팩스 전송을 요청하였습니다.");
        }
        return Reply.ok(r);
    }
}
