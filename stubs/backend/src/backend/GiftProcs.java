/*
 * Backend replacement (see Backend.java): the gift shop, M-points and card payment — member
 * points, gift recipient drafts, sent gifts and their resend/refund, the point ledger, the items
 * for sale, card approval (declined unless a test's own call set the card to approve) and the
 * card payment history. Also the outside coupon service (couponIssue.aspx on the coupon hosts):
 * its catalogue from giftitems.tsv, coupons issued with new numbers, resent and cancelled.
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static backend.Backend.row;

public class GiftProcs implements Backend.Procs {
    static final String MPOINT_GROUP = "10000001";
    static final int RESEND_CHARGE = 100;

    Db db;
    Backend backend;

    @Override
    public void register(Backend b) {
        db = b.db;
        backend = b;
        b.proc("isp_MobileMemberInfo_Q", this::memberInfo);
        b.proc("isp_ZalnoTraTempSave", this::tempSave);
        b.proc("isp_ZalnoTraTempSearch", this::tempSearch);
        b.proc("isp_ZalnoTraGoodUseSave", this::goodUseSave);
        b.proc("isp_ZalnoTraGoodUseReqSave", this::goodUseReqSave);
        b.proc("isp_ZalnoTraUseList", this::useList);
        b.proc("isp_ZalnoTraUseListDetail", this::useListDetail);
        b.proc("isp_ZalnoTraGoodUseIssue", this::goodUseIssue);
        b.proc("isp_MPointList_Q", this::pointList);
        b.proc("isp_MPointUseTotal", this::pointTotal);
        b.proc("isp2_GoodItem_Q", this::goodItems);
        b.mode("isp_CarModel_Q", 0, "CardYear", this::cardCodes);
        b.mode("isp_CarModel_Q", 0, "CardPlan", this::cardCodes);
        b.proc("isp_CardOrderList_Q", this::cardOrders);
        b.page("/ZalnoTra/couponIssue.aspx", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8", coupon(c)));
        b.page("/V5/privira_Approval/PriviraApprovalimgSign.aspx", (c, ex) -> Backend.send(ex, 200, "text/plain", signUpload(c)));
        b.page("/V5/privira_Approval/NPI_AR.aspx", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8", approval(c).toJson()));
        // Approving a card is the card company's decision; only a test's own call makes one card approve (once).
        b.page("/admin/cardapproval", (c, ex) -> {
            db.insert("cardapprovals", null, Db.values("cardnum", c.field("cardnum")));
            Backend.send(ex, 200, "text/plain", "0");
        });
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static boolean isPhone(String s) {
        return MemberProcs.isPhoneNo(s.replace("-", ""));
    }

    /** Adds points (negative to spend) and writes the ledger line. */
    void addPoints(String mobileIdx, int qty, String reason) {
        Map<String, String> m = db.member(mobileIdx);
        db.update("members", r -> r.get("mobileidx").equals(mobileIdx), Db.values("mpoint", String.valueOf(num(m.get("mpoint")) + qty)));
        db.insert("mpointlog", "gooduseid", Db.values("mobileidx", mobileIdx, "itemday", now(),
                "newqty", String.valueOf(Math.max(qty, 0)), "useqty", String.valueOf(Math.max(-qty, 0)), "itemreason", reason));
    }

    /** Param: MobileIdx | uuid | "point": the member's points, money and whether KB gift requests are open to them. */
    Reply memberInfo(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (!c.p(2).equals("point")) return Reply.error(2, "조회 구분이 올바르지 않습니다.");
        boolean kbGift = db.first("partners", "partnermobileidx", m.get("mobileidx")) != null;
        return Reply.ok(row("mpoint", num(m.get("mpoint")), "mmoney", num(m.get("mmoney")), "kbgiftyn", kbGift ? "Y" : "N"));
    }

    /**
     * Param: ProcID ("" starts a draft) | code | name | hand | car number | count: one recipient row.
     * A row without a phone number is not kept (goodcnt 0); a malformed number is refused. Drafts of
     * other areas (isp_ZalnoTraTempSearch is shared) are left to them.
     */
    Reply tempSave(Call c) {
        String procId = c.p(0);
        if (procId.isEmpty()) {
            procId = String.valueOf(db.nextId("giftprocs", "procid"));
            db.insert("giftprocs", null, Db.values("procid", procId));
        } else if (db.first("giftprocs", "procid", procId) == null) {
            return null;                                                  // another area's draft
        }
        String hand = c.p(3).replace("-", "");
        int count = num(c.p(5));
        if (hand.isEmpty()) return Reply.ok(row("procid", procId, "goodcnt", 0));
        if (!isPhone(hand)) return Reply.error(2, "휴대폰번호를 확인하세요. (" + c.p(3) + ")");
        if (count < 1) return Reply.error(3, "수량을 확인하세요.");
        db.insert("gifttemps", "procseq", Db.values("procid", procId, "custidx", c.p(1), "custname", c.p(2),
                "custhand", hand, "carno", c.p(4), "goodcnt", String.valueOf(count)));
        return Reply.ok(row("procid", procId, "goodcnt", count));
    }

    /** Param: ProcID: the draft's recipient rows. */
    Reply tempSearch(Call c) {
        if (db.first("giftprocs", "procid", c.p(0)) == null) return null;   // another area's draft
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> t : db.where("gifttemps", r -> r.get("procid").equals(c.p(0)))) {
            rows.add(row("procseq", t.get("procseq"), "custidx", t.get("custidx"), "custname", t.get("custname"),
                    "custhand", t.get("custhand"), "carno", t.get("carno"), "goodcnt", t.get("goodcnt")));
        }
        if (rows.isEmpty()) return Reply.error(1, "선물 대상 고객이 없습니다.");
        return Reply.ok(rows);
    }

    Map<String, String> temp(String procId, String procSeq) {
        List<Map<String, String>> t = db.where("gifttemps", r -> r.get("procid").equals(procId) && r.get("procseq").equals(procSeq));
        return t.isEmpty() ? null : t.get(0);
    }

    /**
     * Param: MobileIdx | ProcID | ProcSeq | ItemCode | item name | points | image | days | message |
     * CouponID | OrderNo: one issued coupon; the points are taken from the sender.
     */
    Reply goodUseSave(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        Map<String, String> t = temp(c.p(1), c.p(2));
        if (t == null) return Reply.error(2, "선물 대상 고객을 찾을 수 없습니다.");
        Map<String, String> item = db.first("giftitems", "itemcode", c.p(3));
        if (item == null || num(c.p(5)) != num(item.get("itemprice"))) return Reply.error(3, "상품 정보가 올바르지 않습니다.");
        Map<String, String> coupon = db.first("giftcoupons", "cupnno", c.p(9));
        if (coupon == null || !coupon.get("rcvrtelno").equals(t.get("custhand"))) return Reply.error(4, "발행된 쿠폰을 확인할 수 없습니다.");
        int cost = num(item.get("itemprice")) * num(t.get("goodcnt"));
        if (num(m.get("mpoint")) < cost) return Reply.error(5, "M-포인트가 부족합니다.");
        addPoints(m.get("mobileidx"), -cost, "선물하기 " + item.get("itemname") + " x" + t.get("goodcnt"));
        Map<String, String> use = db.insert("giftsends", "gooduseid", Db.values("mobileidx", m.get("mobileidx"), "procid", c.p(1),
                "procseq", c.p(2), "itemcode", c.p(3), "catname", item.get("catname"), "itemname", item.get("itemname"),
                "point", item.get("itemprice"), "goodimgurl", c.p(6), "expday", item.get("expday"), "message", c.p(8),
                "couponid", c.p(9), "orderno", c.p(10), "custname", t.get("custname"), "custhand", t.get("custhand"),
                "goodcnt", t.get("goodcnt"), "issuestate", "발행", "usestate", "미사용", "regiday", now()));
        return Reply.ok(row("gooduseid", use.get("gooduseid")));
    }

    /**
     * Param: MobileIdx | ProcID | ItemCode | item name | points | image | days | message: a KB
     * partner asks its KB branch to send the gift; one request per recipient, reviewed under menu 1042.
     */
    Reply goodUseReqSave(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        Map<String, String> partner = db.first("partners", "partnermobileidx", m.get("mobileidx"));
        if (partner == null) return Reply.error(2, "KB선물신청 대상 제휴점이 아닙니다.");
        Map<String, String> item = db.first("giftitems", "itemcode", c.p(2));
        if (item == null || num(c.p(4)) != num(item.get("itemprice"))) return Reply.error(3, "상품 정보가 올바르지 않습니다.");
        List<Map<String, String>> temps = db.where("gifttemps", r -> r.get("procid").equals(c.p(1)));
        if (temps.isEmpty()) return Reply.error(4, "선물 대상 고객이 없습니다.");
        String day = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        for (Map<String, String> t : temps) {
            Map<String, String> req = db.insert("partnerrequests", "gooduseid", Db.values("goodgbn", "선물", "mobileidx", m.get("mobileidx"),
                    "kbmobileidx", partner.get("kbmobileidx"), "itemcode", c.p(2), "itemname", item.get("itemname"),
                    "point", String.valueOf(num(item.get("itemprice")) * num(t.get("goodcnt"))), "usemessage", c.p(7),
                    "couponid", "", "custname", t.get("custname"), "custhand", t.get("custhand"), "goodcnt", t.get("goodcnt"),
                    "state", "신청", "regiday", now(), "fundamt", "0"));
            db.update("partnerrequests", r -> r.get("gooduseid").equals(req.get("gooduseid")),
                    Db.values("orderno", day + "K" + String.format("%06d", num(req.get("gooduseid")))));
        }
        return Reply.ok(row("reqcnt", temps.size()));
    }

    /** Param: MobileIdx: the member's sent gifts, newest first. */
    Reply useList(Call c) {
        if (db.member(c.p(0)) == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        List<Map<String, String>> sends = db.where("giftsends", r -> r.get("mobileidx").equals(c.p(0)));
        sends.sort(Comparator.comparing((Map<String, String> r) -> num(r.get("gooduseid"))).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> s : sends) {
            rows.add(row("gooduseid", s.get("gooduseid"), "title", s.get("catname"), "line1", s.get("itemname"),
                    "line2", s.get("custname") + " " + s.get("custhand") + " (" + s.get("goodcnt") + "개)",
                    "line3", s.get("regiday").substring(0, 10) + " 발송 · 유효기간 " + s.get("expday") + "일",
                    "goodimgurl", s.get("goodimgurl"), "issuestate", s.get("issuestate"), "usestate", s.get("usestate")));
        }
        return Reply.ok(rows);
    }

    /** Param: GoodUseID: one sent gift. */
    Reply useListDetail(Call c) {
        Map<String, String> s = db.first("giftsends", "gooduseid", c.p(0));
        if (s == null) return Reply.error(1, "선물 내역이 없습니다.");
        return Reply.ok(row("useqty", String.valueOf(num(s.get("point")) * num(s.get("goodcnt"))), "itemmessage", s.get("message"),
                "couponid", s.get("couponid"), "itemcode", s.get("itemcode"), "custhand", s.get("custhand")));
    }

    /** Param: MobileIdx | GoodUseID | 재발송 or 환불 | the coupon service's receipt: resend (100P) or refund the points. */
    Reply goodUseIssue(Call c) {
        Map<String, String> s = db.first("giftsends", "gooduseid", c.p(1));
        if (s == null || !s.get("mobileidx").equals(c.p(0))) return Reply.error(1, "선물 내역이 없습니다.");
        if (s.get("issuestate").equals("환불")) return Reply.error(2, "이미 환불된 쿠폰입니다.");
        Map<String, String> coupon = db.first("giftcoupons", "cupnno", s.get("couponid"));
        if (c.p(3).isEmpty() || coupon == null) return Reply.error(3, "쿠폰 처리 결과를 확인할 수 없습니다.");
        if (c.p(2).equals("환불")) {
            if (!coupon.get("state").equals("취소")) return Reply.error(4, "쿠폰이 취소되지 않았습니다.");
            addPoints(c.p(0), num(s.get("point")) * num(s.get("goodcnt")), "선물 환불 " + s.get("itemname"));
        } else if (c.p(2).equals("재발송")) {
            if (num(db.member(c.p(0)).get("mpoint")) < RESEND_CHARGE) return Reply.error(5, "M-포인트가 부족합니다.");
            addPoints(c.p(0), -RESEND_CHARGE, "쿠폰 재발송 " + s.get("itemname"));
        } else {
            return Reply.error(6, "처리 구분이 올바르지 않습니다.");
        }
        db.update("giftsends", r -> r.get("gooduseid").equals(c.p(1)), Db.values("issuestate", c.p(2), "usestate", c.p(2)));
        return Reply.ok(row("gooduseid", c.p(1)));
    }

    /** A yyyy-MM-dd period: an empty start is the first of this month, an empty end is today. */
    static String[] period(String from, String to) {
        LocalDate today = LocalDate.now();
        return new String[]{from.isEmpty() ? today.withDayOfMonth(1).toString() : from, to.isEmpty() ? today.toString() : to};
    }

    static boolean within(String day, String[] period) {
        String d = day.length() >= 10 ? day.substring(0, 10) : day;
        return d.compareTo(period[0]) >= 0 && d.compareTo(period[1]) <= 0;
    }

    /** Param: MobileIdx | FromDay | ToDay: the point ledger of the period with its sums and the balance. */
    Reply pointList(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        String[] period = period(c.p(1), c.p(2));
        if (period[0].compareTo(period[1]) > 0) return Reply.error(2, "조회 시작일이 종료일보다 늦습니다.");
        List<Map<String, String>> lines = db.where("mpointlog", r -> r.get("mobileidx").equals(m.get("mobileidx")) && within(r.get("itemday"), period));
        lines.sort(Comparator.comparing((Map<String, String> r) -> r.get("itemday")).reversed());
        int buy = 0, use = 0;
        for (Map<String, String> l : lines) {
            buy += num(l.get("newqty"));
            use += num(l.get("useqty"));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> l : lines) {
            rows.add(row("gooduseid", l.get("gooduseid"), "itemday", l.get("itemday").substring(0, 10), "newqty", l.get("newqty"),
                    "useqty", l.get("useqty"), "itemreason", l.get("itemreason"), "fromday", period[0], "today", period[1],
                    "mpointtotal", m.get("mpoint"), "mpointbuy", String.valueOf(buy), "mpointuse", String.valueOf(use)));
        }
        return Reply.ok(rows);
    }

    /** Param: MobileIdx: the balance. */
    Reply pointTotal(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        return Reply.ok(row("mpointtotal", m.get("mpoint")));
    }

    /** Param: GroupItemID: the items for sale in the group (10000001 M-points, 20000001 accident-history points). */
    Reply goodItems(Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> g : db.where("goods", r -> r.get("groupitemid").equals(c.p(0)))) {
            rows.add(row("itemid", g.get("itemid"), "itemname", g.get("itemname"), "itemprice", num(g.get("itemprice"))));
        }
        if (rows.isEmpty()) return Reply.error(1, "판매중인 상품이 없습니다.");
        return Reply.ok(rows);
    }

    /** isp_CarModel_Q modes CardYear (expiry years 001 and months 002) and CardPlan (instalments). */
    Reply cardCodes(Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (c.p(0).equals("CardYear")) {
            int year = LocalDate.now().getYear();
            for (int y = year; y < year + 10; y++) rows.add(row("groupcode", "001", "codename", String.valueOf(y)));
            for (int mo = 1; mo <= 12; mo++) rows.add(row("groupcode", "002", "codename", String.format("%02d", mo)));
        } else {
            rows.add(row("code", "00", "codename", "일시불"));
            for (int n : new int[]{2, 3, 6, 12}) rows.add(row("code", String.format("%02d", n), "codename", n + "개월"));
        }
        return Reply.ok(rows);
    }

    /** Param: MobileIdx | FromDay | ToDay: the member's approved card payments of the period. */
    Reply cardOrders(Call c) {
        if (db.member(c.p(0)) == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        String[] period = period(c.p(1), c.p(2));
        List<Map<String, String>> orders = db.where("cardorders", r -> r.get("mobileidx").equals(c.p(0)) && within(r.get("inday"), period));
        orders.sort(Comparator.comparing((Map<String, String> r) -> r.get("inday")).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> o : orders) {
            rows.add(row("seq", o.get("seq"), "inday", o.get("inday"), "cardamt", o.get("cardamt"), "cardstatus", o.get("cardstatus"),
                    "itemreason", o.get("itemreason"), "fromday", period[0], "today", period[1]));
        }
        return Reply.ok(rows);
    }

    /** The signature image of a card payment (multipart file + filename): "0" when kept. */
    String signUpload(Call c) throws Exception {
        byte[] data = c.files.get("file");
        if (data == null || data.length == 0 || c.field("filename").isEmpty()) return "1";
        backend.store(c.field("filename"), data);
        db.insert("signuploads", null, Db.values("filename", c.field("filename")));
        return "0";
    }

    static Reply approvalResult(String code, String message) {
        return Reply.ok(row("errcode", code, "errmsg", message));
    }

    /** The card approval: checks the form, then the card company's answer (declined unless set to approve). */
    Reply approval(Call c) {
        Map<String, String> m = db.member(c.field("MobileIdx"));
        if (m == null) return approvalResult("9001", "회원 정보를 확인할 수 없습니다.");
        if (db.first("signuploads", "filename", c.field("SignFileName")) == null) return approvalResult("9002", "서명 이미지가 전송되지 않았습니다.");
        List<Map<String, String>> goods = db.where("goods", r -> r.get("itemprice").equals(c.field("Amount")));
        if (goods.isEmpty()) return approvalResult("9003", "결제 금액이 올바르지 않습니다.");
        String card = c.field("Cardnum");
        if (!card.matches("[0-9]{16}") || !c.field("ExpDate").matches("[0-9]{4}") || !c.field("Pw").matches("[0-9]{2}")
                || !c.field("AuthVal").matches("[0-9]{6}")) {
            return approvalResult("9004", "카드 정보를 확인하여 주시기 바랍니다.");
        }
        if (db.delete("cardapprovals", r -> r.get("cardnum").equals(card)) == 0) {
            return approvalResult("8035", "카드사에서 승인이 거절되었습니다. (승인불가 카드)");
        }
        Map<String, String> good = goods.get(0);
        int point = num(good.get("point"));
        if (good.get("groupitemid").equals(MPOINT_GROUP)) {
            addPoints(m.get("mobileidx"), point, good.get("itemname") + " 카드결제");
        } else {
            // accident-history points belong to the history area's balances
            for (Map<String, String> a : db.where("historyaccounts", r -> r.get("mobileidx").equals(m.get("mobileidx")))) {
                db.update("historyaccounts", r -> r.get("mobileidx").equals(m.get("mobileidx")),
                        Db.values("cashpoint", String.valueOf(num(a.get("cashpoint")) + point)));
            }
        }
        db.insert("cardorders", "seq", Db.values("mobileidx", m.get("mobileidx"), "inday", now(), "cardamt", good.get("itemprice"),
                "cardstatus", "승인", "itemreason", good.get("itemname"), "cardnum", card.substring(0, 4) + "********" + card.substring(12)));
        return approvalResult("0000", "정상승인");
    }

    static String couponReply(String code, String message, List<Map<String, Object>> rows) {
        Map<String, Object> root = row("errcode", code, "errmsg", message);
        root.put("Rss", rows);
        return Json.write(root);
    }

    static String field(Call c, String name) {
        for (Map.Entry<String, String> e : c.fields.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue().trim();
        return "";
    }

    /** The outside coupon service: Ecd CouponList, CouponIssue, CouponSend (resend) or CouponCancel. */
    String coupon(Call c) {
        String ecd = field(c, "Ecd");
        List<Map<String, Object>> rows = new ArrayList<>();
        if (field(c, "CmpCode").isEmpty()) return couponReply("E0001", "업체코드가 없습니다.", rows);
        if (ecd.equalsIgnoreCase("CouponList")) {
            List<Map<String, String>> items = db.where("giftitems", r -> field(c, "CatCode").isEmpty() || r.get("catcode").equals(field(c, "CatCode")));
            String order = field(c, "Order");
            Comparator<Map<String, String>> sort = order.equals("PriceD") || order.equals("PriceA")
                    ? Comparator.comparing((Map<String, String> r) -> num(r.get("itemprice")))
                    : Comparator.comparing((Map<String, String> r) -> num(r.get("bestrank")));
            items.sort(order.equals("PriceD") ? sort.reversed() : sort);
            int size = Math.max(1, num(field(c, "PageSize")));
            int last = Math.max(1, (items.size() + size - 1) / size);
            int page = Math.min(Math.max(1, num(field(c, "CurrPage"))), last);
            for (Map<String, String> i : items.subList(Math.min((page - 1) * size, items.size()), Math.min(page * size, items.size()))) {
                rows.add(row("itemcode", i.get("itemcode"), "catname", i.get("catname"), "itemname", i.get("itemname"),
                        "itemprice", i.get("itemprice"), "expday", num(i.get("expday")), "image1", i.get("image1"),
                        "lastpage", String.valueOf(last), "currpage", String.valueOf(page)));
            }
            return couponReply("0", "", rows);
        }
        if (ecd.equalsIgnoreCase("CouponIssue")) {
            if (db.first("giftitems", "itemcode", field(c, "Issu_Req_Val")) == null) return couponReply("E0101", "상품코드가 없습니다.", rows);
            if (field(c, "Cust_No").isEmpty() || field(c, "Clico_Issu_Paym_No").isEmpty()) return couponReply("E0102", "주문정보가 없습니다.", rows);
            if (!isPhone(field(c, "Rcvr_Telno"))) return couponReply("E0103", "수신번호가 올바르지 않습니다.", rows);
            if (num(field(c, "Cre_Cnt")) < 1) return couponReply("E0104", "발행수량이 올바르지 않습니다.", rows);
            if (!db.where("giftcoupons", r -> r.get("paymno").equals(field(c, "Clico_Issu_Paym_No")) && !r.get("state").equals("취소")).isEmpty()) {
                return couponReply("E0105", "이미 발행된 주문번호입니다.", rows);
            }
            String no = String.format("9%011d", db.nextId("giftcoupons", "seq"));
            db.insert("giftcoupons", "seq", Db.values("cupnno", no, "itemcode", field(c, "Issu_Req_Val"), "cmpcode", field(c, "CmpCode"),
                    "custno", field(c, "Cust_No"), "rcvrtelno", field(c, "Rcvr_Telno").replace("-", ""), "sndrtelno", field(c, "Sndr_Telno"),
                    "paymno", field(c, "Clico_Issu_Paym_No"), "cnt", field(c, "Cre_Cnt"), "title", field(c, "Title"),
                    "msg", field(c, "Body_Top_Add_Msg"), "state", "발행", "sendcnt", "1", "regiday", now()));
            rows.add(row("coupons", no));
            return couponReply("00000", "", rows);
        }
        Map<String, String> coupon = db.first("giftcoupons", "cupnno", field(c, "Cupn_No"));
        if (coupon == null || !coupon.get("itemcode").equals(field(c, "Issu_Req_Val"))) return couponReply("E0201", "쿠폰번호가 없습니다.", rows);
        if (coupon.get("state").equals("취소")) return couponReply("E0202", "취소된 쿠폰입니다.", rows);
        String receipt = String.format("R%s%03d", coupon.get("cupnno"), num(coupon.get("sendcnt")) + 1);
        if (ecd.equalsIgnoreCase("CouponSend")) {
            if (!isPhone(field(c, "Rcvr_Telno"))) return couponReply("E0103", "수신번호가 올바르지 않습니다.", rows);
            db.update("giftcoupons", r -> r.get("cupnno").equals(coupon.get("cupnno")), Db.values("sendcnt", String.valueOf(num(coupon.get("sendcnt")) + 1)));
        } else if (ecd.equalsIgnoreCase("CouponCancel")) {
            receipt = "C" + coupon.get("cupnno");
            db.update("giftcoupons", r -> r.get("cupnno").equals(coupon.get("cupnno")), Db.values("state", "취소"));
        } else {
            return couponReply("E0002", "요청구분이 올바르지 않습니다.", rows);
        }
        rows.add(row("encout", receipt));
        return couponReply("00000", "", rows);
    }
}
