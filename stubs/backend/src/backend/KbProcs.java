/*
 * Backend replacement (see Backend.java): the KB-only tools — partner requests (동부 points, gifts,
 * purchase funds) and their review by the KB branch, the credit-inquiry consent (uploads to the
 * file host, the fax only recorded), its history and resend, walk-down photos of cars, and the
 * vehicle-ledger app's account check with the outside number-clear service (plain http) and the
 * app's download.
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static backend.Backend.row;
import static backend.GiftProcs.now;
import static backend.GiftProcs.num;

public class KbProcs implements Backend.Procs {
    static final String KB_BRANCH = "00001000";
    static final String KB_PARTNER = "00002000";
    static final int CREDIT_PAGE = 10;

    Db db;
    Backend backend;

    @Override
    public void register(Backend b) {
        db = b.db;
        backend = b;
        b.proc("isp_PartnerReqSummary", this::summary);
        b.proc("isp_PartnerReqList", this::requestList);
        b.proc("isp_PartnerDongbuConfirm", this::dongbuConfirm);
        b.proc("isp_PartnerPointCheck", this::pointCheck);
        b.proc("isp_PartnerZalnoTraConfirm", this::giftConfirm);
        b.proc("isp_CreditFaxInfo_Q", this::faxInfo);
        b.proc("isp_CreditInquiry_Q", this::inquiries);
        b.proc("iwsp_CreditInquiryReSand_A", this::resend);
        b.proc("isp_RealPhotoSearch_Q", this::photoCars);
        b.proc("isp2_WBCLConfirm", this::ledgerAccount);
        b.page("/CreditInquiry/CreditInquiryimgSign.aspx", (c, ex) -> Backend.send(ex, 200, "text/plain", creditUpload(c, "sign")));
        b.page("/CreditInquiry/CreditInquiryimgLicense.aspx", (c, ex) -> Backend.send(ex, 200, "text/plain", creditUpload(c, "license")));
        b.page("/CreditInquiry/ExportCreditInquiry.asp", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8", export(c).toJson()));
        b.page("/V5/RealPhoto/Realphoto_A.asp", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8", savePhotos(c).toJson()));
        b.page("/solution/member/numberClear_20200330.asp", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8", numberClear(c)));
        b.page("/download/CarLedger.apk", (c, ex) -> Backend.sendBytes(ex, 200, "application/vnd.android.package-archive",
                "PK stand-in of the vehicle-ledger app's package".getBytes(StandardCharsets.UTF_8)));
    }

    static boolean kb(Map<String, String> m) {
        return m != null && (m.get("memberkind").equals(KB_BRANCH) || m.get("memberkind").equals(KB_PARTNER));
    }

    /** The KB branch member a KB member works under: a branch itself, or the branch of a partner shop. */
    Map<String, String> branch(Map<String, String> m) {
        if (m.get("memberkind").equals(KB_BRANCH)) return db.first("kbstaff", "kbmobileidx", m.get("mobileidx"));
        Map<String, String> p = db.first("partners", "partnermobileidx", m.get("mobileidx"));
        return p == null ? null : db.first("kbstaff", "kbmobileidx", p.get("kbmobileidx"));
    }

    /** The requests a member sees: the branch the ones made to it, a partner shop its own. */
    List<Map<String, String>> requestsOf(Map<String, String> m, String goodGbn) {
        String column = m.get("memberkind").equals(KB_BRANCH) ? "kbmobileidx" : "mobileidx";
        return db.where("partnerrequests", r -> r.get(column).equals(m.get("mobileidx")) && (goodGbn == null || r.get("goodgbn").equals(goodGbn)));
    }

    static int count(List<Map<String, String>> rows, String state) {
        return (int) rows.stream().filter(r -> r.get("state").equals(state)).count();
    }

    static int points(List<Map<String, String>> rows, String state) {
        return rows.stream().filter(r -> r.get("state").equals(state)).mapToInt(r -> num(r.get("point"))).sum();
    }

    /** Param: MobileIdx: counts and points of the member's 동부 (ch), gift (gs) and purchase-fund (kbf) requests. */
    Reply summary(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (!kb(m)) return Reply.error(1, "KB 회원만 이용할 수 있습니다.");
        Map<String, String> br = branch(m);
        List<Map<String, String>> ch = requestsOf(m, "동부"), gs = requestsOf(m, "선물"), kbf = requestsOf(m, "매입");
        return Reply.ok(row("chreqcnt", count(ch, "신청"), "chreqpoint", points(ch, "신청"),
                "chremainpoint", br == null ? 0 : num(br.get("chpoint")), "chconfirmcnt", count(ch, "승인"),
                "chcancelcnt", count(ch, "거절") + count(ch, "취소"), "gsreqcnt", count(gs, "신청"), "gsreqpoint", points(gs, "신청"),
                "gsremainpoint", br == null ? 0 : num(br.get("gspoint")), "gsconfirmcnt", count(gs, "승인"),
                "gscancelcnt", count(gs, "거절") + count(gs, "취소"), "kbfreqcnt", count(kbf, "신청"), "kbfsendcnt", count(kbf, "승인")));
    }

    /** Param: MobileIdx | GoodGbn (동부/선물/매입) | ListKind (신청/승인/거절, 거절 also lists cancelled; 신청완료 = a fund sent) | name. */
    Reply requestList(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (!kb(m)) return Reply.error(1, "KB 회원만 이용할 수 있습니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Map<String, String>> reqs = requestsOf(m, c.p(1));
        reqs.sort(Comparator.comparing((Map<String, String> r) -> num(r.get("gooduseid"))).reversed());
        for (Map<String, String> r : reqs) {
            boolean listed = r.get("state").equals(c.p(2)) || c.p(2).equals("거절") && r.get("state").equals("취소")
                    || c.p(2).equals("신청완료") && r.get("state").equals("승인");
            Map<String, String> p = db.member(r.get("mobileidx"));
            if (!listed || !(p.get("username").contains(c.p(3)) || r.get("custname").contains(c.p(3)))) continue;
            String what = r.get("goodgbn").equals("매입") ? "매입자금 " + String.format("%,d", num(r.get("fundamt"))) + "원"
                    : r.get("goodgbn").equals("선물") ? r.get("itemname") + " x" + r.get("goodcnt") + " → " + r.get("custname") + " " + r.get("custhand")
                    : "동부화재포인트 " + String.format("%,d", num(r.get("point"))) + "P";
            rows.add(row("gooduseid", r.get("gooduseid"), "mobileidx", p.get("mobileidx"), "title", p.get("username") + " (" + p.get("shopname") + ")",
                    "line1", what, "line2", r.get("regiday") + " " + r.get("state") + " · " + String.format("%,d", num(r.get("point"))) + "P",
                    "imgurl", p.get("userphoto"), "reginame", p.get("username"), "mobileno", p.get("mobileno"), "city", "", "area", "",
                    "danjiname", p.get("danjiname"), "shopno", "", "shopname", p.get("shopname"), "email", p.get("email"),
                    "memberkindname", p.get("appkindname"), "tomobileidx", p.get("mobileidx"), "totitle", p.get("username"),
                    "couponid", r.get("couponid"), "itemcode", r.get("itemcode"), "orderno", r.get("orderno"), "goodcnt", r.get("goodcnt"),
                    "custhand", r.get("custhand"), "usemessage", r.get("usemessage")));
        }
        return Reply.ok(rows);
    }

    /** A request of the branch (member) with the given id and kind, or null. */
    Map<String, String> ownRequest(Map<String, String> m, String id, String goodGbn) {
        Map<String, String> r = db.first("partnerrequests", "gooduseid", id);
        return r == null || !r.get("goodgbn").equals(goodGbn) || !r.get("kbmobileidx").equals(m.get("mobileidx")) ? null : r;
    }

    void setState(String id, String state, String couponId) {
        db.update("partnerrequests", r -> r.get("gooduseid").equals(id), Db.values("state", state, "couponid", couponId, "confirmday", now()));
    }

    void addBudget(Map<String, String> m, String column, int qty) {
        Map<String, String> br = branch(m);
        db.update("kbstaff", r -> r.get("kbmobileidx").equals(br.get("kbmobileidx")), Db.values(column, String.valueOf(num(br.get(column)) + qty)));
    }

    /** Param: MobileIdx | JobGbn (거절/취소/승인) | comma-joined ids: the branch decides 동부 point requests. */
    Reply dongbuConfirm(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null || !m.get("memberkind").equals(KB_BRANCH)) return Reply.error(1, "KB 지점만 처리할 수 있습니다.");
        String from = c.p(1).equals("취소") ? "승인" : "신청";
        List<Map<String, String>> reqs = new ArrayList<>();
        for (String id : c.p(2).split(",")) {
            Map<String, String> r = ownRequest(m, id.trim(), "동부");
            if (r == null || !r.get("state").equals(from)) return Reply.error(2, "처리할 수 없는 신청이 있습니다. (" + id + ")");
            reqs.add(r);
        }
        int total = reqs.stream().mapToInt(r -> num(r.get("point"))).sum();
        if (c.p(1).equals("승인") && total > num(branch(m).get("chpoint"))) return Reply.error(3, "잔여 포인트가 부족합니다.");
        if (!c.p(1).matches("승인|거절|취소")) return Reply.error(4, "처리 구분이 올바르지 않습니다.");
        for (Map<String, String> r : reqs) setState(r.get("gooduseid"), c.p(1), "");
        if (!c.p(1).equals("거절")) addBudget(m, "chpoint", c.p(1).equals("승인") ? -total : total);
        return Reply.ok(row("result", reqs.size()));
    }

    /** Param: MobileIdx | GoodGbn | comma-joined ids: the branch's gift points cover the requests about to be approved. */
    Reply pointCheck(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null || !m.get("memberkind").equals(KB_BRANCH)) return Reply.error(1, "KB 지점만 처리할 수 있습니다.");
        int total = 0;
        for (String id : c.p(2).split(",")) {
            Map<String, String> r = ownRequest(m, id.trim(), c.p(1));
            if (r == null || !r.get("state").equals("신청")) return Reply.error(2, "처리할 수 없는 신청이 있습니다. (" + id + ")");
            total += num(r.get("point"));
        }
        int remain = num(branch(m).get("gspoint"));
        if (total > remain) return Reply.error(3, "잔여 포인트가 부족합니다. (잔여 " + String.format("%,d", remain) + "P)");
        return Reply.ok(row("reqpoint", total, "remainpoint", remain));
    }

    /** Param: MobileIdx | JobGbn (거절/승인/취소) | id | the coupon service's coupon (승인) or cancel receipt (취소). */
    Reply giftConfirm(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null || !m.get("memberkind").equals(KB_BRANCH)) return Reply.error(1, "KB 지점만 처리할 수 있습니다.");
        Map<String, String> r = ownRequest(m, c.p(2), "선물");
        if (r == null) return Reply.error(2, "신청 내역이 없습니다.");
        String job = c.p(1);
        if (!r.get("state").equals(job.equals("취소") ? "승인" : "신청")) return Reply.error(3, "이미 처리된 신청입니다.");
        int point = num(r.get("point"));
        if (job.equals("승인")) {
            Map<String, String> coupon = db.first("giftcoupons", "cupnno", c.p(3));
            if (coupon == null || !coupon.get("paymno").equals(r.get("orderno"))) return Reply.error(4, "발행된 쿠폰을 확인할 수 없습니다.");
            setState(r.get("gooduseid"), job, c.p(3));
            addBudget(m, "gspoint", -point);
        } else if (job.equals("취소")) {
            Map<String, String> coupon = db.first("giftcoupons", "cupnno", r.get("couponid"));
            if (coupon == null || !coupon.get("state").equals("취소") || !c.p(3).equals("C" + coupon.get("cupnno"))) return Reply.error(5, "쿠폰이 취소되지 않았습니다.");
            setState(r.get("gooduseid"), job, r.get("couponid"));
            addBudget(m, "gspoint", point);
        } else if (job.equals("거절")) {
            setState(r.get("gooduseid"), job, "");
        } else {
            return Reply.error(6, "처리 구분이 올바르지 않습니다.");
        }
        return Reply.ok(row("gooduseid", r.get("gooduseid")));
    }

    /** Param: MobileIdx | uuid: the consent form's choices (208 license use, 209 household) with the branch's fax number. */
    Reply faxInfo(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (!kb(m)) return Reply.error(1, "KB 회원만 이용할 수 있습니다.");
        Map<String, String> br = branch(m);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> code : db.all("creditcodes")) {
            rows.add(row("groupcode", code.get("groupcode"), "commonname", code.get("commonname"), "mobileidx", m.get("mobileidx"),
                    "mobileno", m.get("mobileno"), "creditfaxno", br == null ? "" : br.get("creditfaxno")));
        }
        return Reply.ok(rows);
    }

    /** The consent's signature or ID photo (multipart part "uploadedfile"), kept by its file name: "0". */
    String creditUpload(Call c, String kind) throws Exception {
        byte[] data = c.files.get("uploadedfile");
        String name = c.field("uploadedfile.filename");
        if (data == null || data.length == 0 || name.isEmpty()) return "1";
        backend.store(name, data);
        db.insert("credituploads", null, Db.values("kind", kind, "filename", name));
        return "0";
    }

    boolean uploaded(String kind, String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        return !name.isEmpty() && !db.where("credituploads", r -> r.get("kind").equals(kind) && r.get("filename").equals(name)).isEmpty();
    }

    static Reply result(String code, String message) {
        return Reply.ok(row("errcode", code, "errmsg", message));
    }

    void fax(Map<String, String> m, String faxNo, String seq) {
        db.insert("creditfaxes", "faxseq", Db.values("mobileidx", m.get("mobileidx"), "faxno", faxNo, "doc", "신용조회동의서", "refseq", seq, "regiday", now()));
    }

    /** The consent form: checks it and its uploaded images, keeps the inquiry and records the fax to the branch. */
    Reply export(Call c) {
        Map<String, String> m = db.member(c.field("MobileIdx"));
        if (!kb(m)) return result("1", "KB 회원만 이용할 수 있습니다.");
        if (c.field("RegiName").trim().isEmpty()) return result("2", "고객 성명이 없습니다.");
        if (!c.field("SSN").matches("[0-9]{13}")) return result("3", "주민등록번호가 올바르지 않습니다.");
        String faxNo = c.field("FaxNo").replace("-", "");
        if (!faxNo.matches("0[0-9]{8,10}")) return result("4", "팩스번호가 올바르지 않습니다.");
        if (!uploaded("sign", c.field("imgSignPath"))) return result("5", "서명 이미지가 전송되지 않았습니다.");
        if (!uploaded("license", c.field("imgSSNPath"))) return result("6", "신분증 사진이 전송되지 않았습니다.");
        Map<String, String> br = branch(m);
        Map<String, String> inquiry = db.insert("creditinquiries", "seq", Db.values("mobileidx", m.get("mobileidx"), "reginame", c.field("RegiName").trim(),
                "ssn", c.field("SSN").substring(0, 6) + "-" + c.field("SSN").charAt(6) + "******", "jijumname", br == null ? "" : br.get("jijumname"),
                "faxno", faxNo, "regiday", now(), "resultname", "전송완료", "carno", c.field("CarNo"), "carname", c.field("CarName"),
                "yymm", c.field("YYMM"), "caramt", c.field("CarAmt"), "licenseuse", c.field("LicenseUse"), "household", c.field("Household"),
                "signimg", c.field("imgSignPath"), "ssnimg", c.field("imgSSNPath")));
        fax(m, faxNo, inquiry.get("seq"));
        return result("0", "");
    }

    /** Param: page | MobileIdx: the member's consents, newest first, ten a page. */
    Reply inquiries(Call c) {
        Map<String, String> m = db.member(c.p(1));
        if (!kb(m)) return Reply.error(1, "KB 회원만 이용할 수 있습니다.");
        List<Map<String, String>> all = db.where("creditinquiries", r -> r.get("mobileidx").equals(m.get("mobileidx")));
        all.sort(Comparator.comparing((Map<String, String> r) -> num(r.get("seq"))).reversed());
        int last = Math.max(1, (all.size() + CREDIT_PAGE - 1) / CREDIT_PAGE);
        int page = Math.max(1, num(c.p(0)));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> r : all.subList(Math.min((page - 1) * CREDIT_PAGE, all.size()), Math.min(page * CREDIT_PAGE, all.size()))) {
            rows.add(row("seq", r.get("seq"), "reginame", r.get("reginame"), "jijumname", r.get("jijumname"), "faxno", r.get("faxno"),
                    "regiday", r.get("regiday"), "resultname", r.get("resultname"), "currpage", page, "lastpage", last));
        }
        return Reply.ok(rows);
    }

    /** Param: MobileIdx | seq: the consent is faxed again. */
    Reply resend(Call c) {
        Map<String, String> m = db.member(c.p(0));
        Map<String, String> r = db.first("creditinquiries", "seq", c.p(1));
        if (m == null || r == null || !r.get("mobileidx").equals(m.get("mobileidx"))) return result("1", "신용조회 동의 내역이 없습니다.");
        fax(m, r.get("faxno"), r.get("seq"));
        db.update("creditinquiries", x -> x.get("seq").equals(r.get("seq")), Db.values("resultname", "재전송완료", "regiday", now()));
        return result("0", "");
    }

    /** Param: MobileIdx | CarNo | ShopName: the cars waiting for walk-down photos (either term may be empty). */
    Reply photoCars(Call c) {
        if (!kb(db.member(c.p(0)))) return Reply.error(1, "KB 회원만 이용할 수 있습니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> r : db.where("realphotocars", r -> r.get("carno").contains(c.p(1)) && r.get("shopname").contains(c.p(2)))) {
            rows.add(row("seq", r.get("seq"), "carno", r.get("carno"), "carname", r.get("carname"), "walkdownyn", r.get("walkdownyn"),
                    "jijumname", r.get("jijumname"), "jehyuname", r.get("jehyuname"), "shopname", r.get("shopname")));
        }
        return Reply.ok(rows);
    }

    /** MobileIdx, UUID, Seq, CarNo, DisplayYN, Bigo, ImgUrl ("a.jpg;b.jpg;"): the car's walk-down photos. */
    Reply savePhotos(Call c) {
        if (!kb(db.member(c.field("MobileIdx")))) return result("1", "KB 회원만 이용할 수 있습니다.");
        Map<String, String> car = db.first("realphotocars", "seq", c.field("Seq"));
        if (car == null || !car.get("carno").equals(c.field("CarNo"))) return result("2", "조회된 차량이 아닙니다.");
        if (car.get("walkdownyn").equals("Y")) return result("3", "이미 실사진이 등록된 차량입니다.");
        if (!c.field("DisplayYN").matches("Y|N")) return result("4", "노출 여부를 선택하세요.");
        List<String> images = new ArrayList<>();
        for (String name : c.field("ImgUrl").split(";")) {
            if (name.isEmpty()) continue;
            if (db.first("photouploads", "filename", name) == null) return result("5", "전송되지 않은 사진이 있습니다. (" + name + ")");
            images.add(name);
        }
        if (c.field("DisplayYN").equals("Y") && images.isEmpty()) return result("6", "사진을 1장 이상 등록하세요.");
        db.update("realphotocars", r -> r.get("seq").equals(car.get("seq")), Db.values("walkdownyn", "Y", "displayyn", c.field("DisplayYN"),
                "bigo", c.field("Bigo"), "imgurl", String.join(";", images), "regiday", now()));
        return result("0", "");
    }

    static final String[] LEDGER_KEYS = {"mobileidx", "id", "mobileno", "tsuserid", "tsuserpw", "tsuseruuid", "tsversion", "tsdownload",
            "tsresetyn", "reginame", "regid2", "jijumnm"};

    /** Param: MobileIdx | uuid | "and": the member's vehicle-ledger account (every key present, also on a refusal). */
    Reply ledgerAccount(Call c) {
        Map<String, String> m = db.member(c.p(0));
        Map<String, String> a = m == null ? null : db.first("tsaccounts", "mobileidx", m.get("mobileidx"));
        Map<String, Object> r = row("errcode", a == null ? "1" : "0", "errmsg", a == null ? "차량원부 조회 권한이 없습니다." : "");
        for (String k : LEDGER_KEYS) r.put(k, "");
        if (a != null) {
            Map<String, String> br = branch(m);
            r.putAll(row("mobileidx", m.get("mobileidx"), "id", a.get("tsuserid"), "mobileno", m.get("mobileno"), "tsuserid", a.get("tsuserid"),
                    "tsuserpw", a.get("tsuserpw"), "tsuseruuid", a.get("tsuseruuid"), "tsversion", a.get("tsversion"),
                    "tsdownload", a.get("tsdownload"), "tsresetyn", a.get("tsresetyn"), "reginame", m.get("username"),
                    "regid2", a.get("regid2"), "jijumnm", br == null ? "" : br.get("jijumname")));
        }
        return Reply.ok(r);
    }

    /** The outside number-clear service: frees the account's device number so the ledger app can sign in anew. */
    String numberClear(Call c) {
        Map<String, String> a = db.first("tsaccounts", "tsuserid", c.field("TSUserID"));
        Map<String, Object> root;
        if (a == null || !a.get("tsuserpw").equals(c.field("TSUserPW"))) {
            root = row("ErrCode", "1", "ErrMsg", "사용자 정보가 일치하지 않습니다.");
        } else {
            db.update("tsaccounts", r -> r.get("tsuserid").equals(a.get("tsuserid")), Db.values("tsresetyn", "Y"));
            root = row("ErrCode", "0", "ErrMsg", "");
        }
        return Json.write(root);
    }
}
