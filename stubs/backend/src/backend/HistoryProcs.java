/*
 * Backend replacement (see Backend.java): accident history. The history provider
 * (toPriviRa_MCARMAN / toPriviRa_DBCNS) answers from the seeded records by car number, charging a
 * paid lookup 2000 history points and a KB lookup one history coupon; the history pages (the fax
 * service that records history faxes is CarDetailProcs'), and the KB history credits a KB member gives dealers
 * or customers (the MY딜러 list the gift screen picks recipients from is MyKBProcs').
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;
import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Backend.row;
import static backend.GiftProcs.now;

public class HistoryProcs implements Backend.Procs {
    static final String PAID = "20000001";
    static final String KB = "30000001";
    static final int PAID_COST = 2000;
    static final String COUPON = "사고이력 무료조회권";

    Db db;

    @Override
    public void register(Backend b) {
        db = b.db;
        b.proc("isp_PriviRaPoint", this::points);
        b.proc("isp_DBPriviRaPoint_Q", this::dbPoint);
        b.proc("isp_DBPriviRaTempSave", this::tempSave);
        b.proc("isp_ZalnoTraTempSearch", this::tempSearch);
        b.proc("isp_DBPriviRaTempSum_Q", this::tempSum);
        b.proc("isp_DBPriviRaGiftSend", this::giftSend);
        b.proc("isp_GiftPriviRa_A", this::giftOne);
        b.mode("isp_CarModel_Q", 0, "carhistorycnt", c -> quantities());
        b.page("/proc/toPriviRa/toPriviRa_MCARMAN.aspx", (c, ex) -> json(ex, lookup(c, PAID)));
        b.page("/proc/toPriviRa/toPriviRa_DBCNS.aspx", (c, ex) -> json(ex, lookup(c, KB)));
        b.page("/V5/history/accident_list.asp", this::listPage);
        b.page("/V5/history/accident_view.asp", this::viewPage);
        b.page("/V5/history/history_dealer.asp", this::searchPage);
        b.page("/V5/history/history_user.asp", this::searchPage);
    }

    /** Replies whose errcode/errmsg the client reads from Rss[0]. */
    static Reply inRow(int code, String message, Object... more) {
        Map<String, Object> r = row("errcode", String.valueOf(code), "errmsg", message);
        r.putAll(row(more));
        return Reply.ok(r);
    }

    static void json(HttpExchange ex, Reply reply) throws Exception {
        Backend.send(ex, 200, "application/json; charset=utf-8", reply.toJson());
    }

    Map<String, String> account(String mobileIdx) {
        return db.first("historyaccounts", "mobileidx", mobileIdx);
    }

    int coupons(String mobileIdx) {
        return db.where("coupons", r -> r.get("mobileidx").equals(mobileIdx) && r.get("couponname").equals(COUPON) && r.get("usedyn").equals("N")).size();
    }

    /** History coupons a KB member (fromIdx) gives, kept in the gift/credit history (gooduses) too. */
    void giveCoupons(String fromIdx, String mobileIdx, int count, String remark) {
        for (int i = 0; i < count; i++) {
            db.insert("coupons", "couponseq", Db.values("mobileidx", mobileIdx, "couponname", COUPON, "point", "0", "usedyn", "N", "expireday",
                    LocalDateTime.now().plusYears(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))));
        }
        db.insert("gooduses", "gooduseid", Db.values("tomobileidx", mobileIdx, "frommobileidx", fromIdx, "itemday", now().substring(0, 10),
                "itemname", COUPON, "newqty", String.valueOf(count), "remark", remark));
    }

    /** Param: MobileIdx: what the member may look up with (paid points, KB coupons). */
    Reply points(Call c) {
        Map<String, String> a = account(c.p(0));
        if (a == null) return inRow(1, "사고이력 조회는 로그인 후 이용하실 수 있습니다.");
        return inRow(0, "", "couponcount", String.valueOf(coupons(c.p(0))), "cashpoint", a.get("cashpoint"),
                "usecarhistory", a.get("usecarhistory"), "usedbcarhistory", a.get("usedbcarhistory"));
    }

    /** Form MobileIdx, UUID, CarNo: one lookup; on success errmsg carries the new lookup's Seq. */
    synchronized Reply lookup(Call c, String itemId) {
        String idx = c.field("MobileIdx");
        String carNo = c.field("CarNo").replace(" ", "");
        Map<String, String> a = account(idx);
        if (a == null) return inRow(1, "등록되지 않은 회원입니다.");
        if (carNo.isEmpty()) return inRow(2, "차량번호를 입력하세요.");
        Map<String, String> record = db.first("carhistory", "carno", carNo);
        if (record == null) return inRow(3, carNo + " 차량의 사고이력 정보가 없습니다.\n차량번호를 확인하여 주시기 바랍니다.");
        if (itemId.equals(PAID)) {
            int cash = Integer.parseInt(a.get("cashpoint"));
            if (!"Y".equals(a.get("usecarhistory")) || cash < PAID_COST) return inRow(4, "사고이력 포인트가 부족합니다. 충전 후 이용하세요.");
            db.update("historyaccounts", r -> r.get("mobileidx").equals(idx), Db.values("cashpoint", String.valueOf(cash - PAID_COST)));
        } else {
            List<Map<String, String>> held = db.where("coupons", r -> r.get("mobileidx").equals(idx) && r.get("couponname").equals(COUPON) && r.get("usedyn").equals("N"));
            if (!"Y".equals(a.get("usedbcarhistory")) || held.isEmpty()) return inRow(4, "KB사고이력 조회권이 없습니다.");
            String seq = held.get(0).get("couponseq");
            db.update("coupons", r -> r.get("couponseq").equals(seq), Db.values("usedyn", "Y"));
        }
        Map<String, String> saved = db.insert("historylookups", "seq", Db.values("mobileidx", idx, "itemid", itemId, "carno", carNo, "regiday", now()));
        return inRow(0, saved.get("seq"));
    }

    /** Param: MobileIdx | UUID: the KB history credits the member can give. */
    Reply dbPoint(Call c) {
        Map<String, String> a = account(c.p(0));
        if (a == null) return inRow(1, "등록되지 않은 회원입니다.", "dbpoint", 0);
        return inRow(0, "", "dbpoint", Integer.parseInt(a.get("dbpoint")));
    }

    int draftTotal(String procId) {
        int sum = 0;
        for (Map<String, String> r : db.where("gifttemp", r -> r.get("procid").equals(procId))) sum += Integer.parseInt(r.get("goodcnt"));
        return sum;
    }

    /**
     * Param: MobileIdx | ProcID ("" starts a draft) | DealerIdx | Hand | Count: one recipient row of
     * a gift draft. A row without a phone number is skipped (pointcnt 0).
     */
    synchronized Reply tempSave(Call c) {
        String idx = c.p(0);
        Map<String, String> a = account(idx);
        if (a == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        String hand = c.p(3).replace("-", "");
        int count;
        try {
            count = Integer.parseInt(c.p(4));
        } catch (NumberFormatException e) {
            return Reply.error(2, "선물할 수량을 선택하세요.");
        }
        String procId = c.p(1).isEmpty() ? idx + "-" + db.nextId("giftdrafts", "draft") : c.p(1);
        if (c.p(1).isEmpty()) {
            db.insert("giftdrafts", null, Db.values("draft", String.valueOf(db.nextId("giftdrafts", "draft")), "procid", procId, "mobileidx", idx, "sentyn", "N"));
        } else if (db.where("giftdrafts", r -> r.get("procid").equals(procId) && r.get("mobileidx").equals(idx) && r.get("sentyn").equals("N")).isEmpty()) {
            return Reply.error(3, "선물 내역을 찾을 수 없습니다.");
        }
        if (hand.isEmpty()) return Reply.ok(row("procid", procId, "pointcnt", 0));
        // The screen reads a refusal's message only when a row comes with it.
        if (!hand.matches("01\\d{8,9}")) return refused(4, "받는사람의 휴대폰번호를 확인하세요. (" + c.p(3) + ")", procId);
        if (count < 1) return refused(2, "선물할 수량을 선택하세요.", procId);
        if (draftTotal(procId) + count > Integer.parseInt(a.get("dbpoint"))) return refused(5, "보유하신 KB사고이력 포인트가 부족합니다.", procId);
        String dealerIdx = c.p(2).equals("0") ? "" : c.p(2);
        Map<String, String> m = dealerIdx.isEmpty() ? db.first("members", "mobileno", hand) : db.first("members", "mobileidx", dealerIdx);
        db.insert("gifttemp", "procseq", Db.values("procid", procId, "custidx", dealerIdx, "custname", m == null ? "" : m.get("username"),
                "custhand", hand, "carno", "", "goodcnt", String.valueOf(count)));
        return Reply.ok(row("procid", procId, "pointcnt", count));
    }

    static Reply refused(int code, String message, String procId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("procid", procId, "pointcnt", 0));
        return new Reply(String.valueOf(code), message, rows);
    }

    /** Param: ProcID: the rows of a gift draft (history credits here, gift-shop recipients alike). */
    Reply tempSearch(Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> r : db.where("gifttemp", r -> r.get("procid").equals(c.p(0)))) {
            rows.add(row("procseq", r.get("procseq"), "dealeridx", r.get("custidx"), "custidx", r.get("custidx"), "custname", r.get("custname"),
                    "custhand", r.get("custhand"), "carno", r.get("carno"), "goodcnt", r.get("goodcnt")));
        }
        if (rows.isEmpty()) return db.first("giftdrafts", "procid", c.p(0)) == null ? null : Reply.error(1, "받는사람이 없습니다.");
        return Reply.ok(rows);
    }

    /** Param: MobileIdx | ProcID: credits held, credits in the draft and the recipients' numbers. */
    Reply tempSum(Call c) {
        Map<String, String> a = account(c.p(0));
        if (a == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        List<String> hands = new ArrayList<>();
        for (Map<String, String> r : db.where("gifttemp", r -> r.get("procid").equals(c.p(1)))) hands.add(r.get("custhand"));
        return Reply.ok(row("dbpoint", Integer.parseInt(a.get("dbpoint")), "totalpoint", draftTotal(c.p(1)), "dealerhand", String.join(",", hands)));
    }

    /** Param: MobileIdx | ProcID: sends the draft: the giver's credits go down, each recipient gets coupons. */
    synchronized Reply giftSend(Call c) {
        String idx = c.p(0);
        Map<String, String> a = account(idx);
        if (a == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (db.where("giftdrafts", r -> r.get("procid").equals(c.p(1)) && r.get("mobileidx").equals(idx) && r.get("sentyn").equals("N")).isEmpty()) {
            return Reply.error(2, "이미 보냈거나 없는 선물입니다.");
        }
        int total = draftTotal(c.p(1));
        int held = Integer.parseInt(a.get("dbpoint"));
        if (total == 0) return Reply.error(3, "받는사람의 정보를 입력하세요.");
        if (total > held) return Reply.error(4, "보유하신 KB사고이력 포인트가 부족합니다.");
        for (Map<String, String> r : db.where("gifttemp", r -> r.get("procid").equals(c.p(1)))) {
            Map<String, String> to = r.get("custidx").isEmpty() ? db.first("members", "mobileno", r.get("custhand")) : db.first("members", "mobileidx", r.get("custidx"));
            if (to != null) giveCoupons(idx, to.get("mobileidx"), Integer.parseInt(r.get("goodcnt")), "");
        }
        db.update("historyaccounts", r -> r.get("mobileidx").equals(idx), Db.values("dbpoint", String.valueOf(held - total)));
        db.update("giftdrafts", r -> r.get("procid").equals(c.p(1)), Db.values("sentyn", "Y"));
        return Reply.ok(row("procid", c.p(1)));
    }

    /**
     * Param: MobileIdx | ToMobileIdx ("" for a group) | NewQty | Remark | GroupMobileIdx ("idx,idx,")
     * | ItemID: a KB member gives one customer, or each member of the group, credits.
     */
    synchronized Reply giftOne(Call c) {
        String idx = c.p(0);
        Map<String, String> a = account(idx);
        if (a == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (!KB.equals(c.p(5))) return Reply.error(2, "선물할 수 없는 상품입니다.");
        List<Map<String, String>> tos = new ArrayList<>();
        for (String id : (c.p(1).isEmpty() ? c.p(4) : c.p(1)).split(",")) {
            Map<String, String> to = db.member(id);
            if (to == null) return Reply.error(3, "받는 회원을 찾을 수 없습니다.");
            tos.add(to);
        }
        int qty;
        try {
            qty = Integer.parseInt(c.p(2));
        } catch (NumberFormatException e) {
            return Reply.error(4, "선물할 수량을 선택하세요.");
        }
        int held = Integer.parseInt(a.get("dbpoint"));
        if (qty < 1) return Reply.error(4, "선물할 수량을 선택하세요.");
        if (qty * tos.size() > held) return Reply.error(5, "보유하신 KB사고이력 포인트가 부족합니다.");
        for (Map<String, String> to : tos) giveCoupons(idx, to.get("mobileidx"), qty, c.p(3));
        db.update("historyaccounts", r -> r.get("mobileidx").equals(idx), Db.values("dbpoint", String.valueOf(held - qty * tos.size())));
        return Reply.ok(row("result", "0"));
    }

    Reply quantities() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String n : new String[]{"1", "2", "3", "5", "10"}) rows.add(row("code", n, "codename", n + "건"));
        return Reply.ok(rows);
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    static void html(HttpExchange ex, String title, String body) throws Exception {
        Backend.send(ex, 200, "text/html; charset=utf-8", "<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>");
    }

    static String bridge(String... parts) {
        return "PBApp.setMessage('jscall|@|" + String.join("|@|", parts) + "')";
    }

    /** The member's past lookups of one kind (ItemID); a tap opens the report. */
    void listPage(Call c, HttpExchange ex) throws Exception {
        StringBuilder sb = new StringBuilder("<h3>" + (KB.equals(c.field("ItemID")) ? "KB사고이력" : "유료사고이력") + " 조회내역</h3><ul>");
        List<Map<String, String>> rows = db.where("historylookups", r -> r.get("mobileidx").equals(c.field("MobileIdx")) && r.get("itemid").equals(c.field("ItemID")));
        for (int i = rows.size() - 1; i >= 0; i--) {
            Map<String, String> r = rows.get(i);
            Map<String, String> car = db.first("carhistory", "carno", r.get("carno"));
            sb.append("<li class=\"lookup\" data-seq=\"").append(r.get("seq")).append("\" onclick=\"").append(bridge("PriviRaDetail", r.get("seq"))).append("\">")
                    .append(esc(r.get("carno"))).append(" ").append(esc(car == null ? "" : car.get("carname"))).append(" ").append(esc(r.get("regiday"))).append("</li>");
        }
        if (rows.isEmpty()) sb.append("<li>조회내역이 없습니다.</li>");
        html(ex, "조회내역", sb.append("</ul>").toString());
    }

    /** One lookup's report, only for the member who made it. */
    void viewPage(Call c, HttpExchange ex) throws Exception {
        Map<String, String> lookup = db.first("historylookups", "seq", c.field("Seq"));
        if (lookup == null || !lookup.get("mobileidx").equals(c.field("MobileIdx"))) {
            html(ex, "사고이력상세", "<p>조회 내역이 없습니다.</p>");
            return;
        }
        Map<String, String> h = db.first("carhistory", "carno", lookup.get("carno"));
        html(ex, "사고이력상세", "<h3>" + esc(h.get("carno")) + " " + esc(h.get("carname")) + " (" + h.get("yyyy") + ")</h3>"
                + "<p>소유자 변경 " + h.get("owners") + "회</p><p>내차피해 " + h.get("myaccidentcnt") + "건 " + h.get("myaccidentamt") + "원</p>"
                + "<p>상대차피해 " + h.get("otheraccidentcnt") + "건 " + h.get("otheraccidentamt") + "원</p><p>침수 " + h.get("floodyn") + " / 전손 "
                + h.get("totallossyn") + " / 용도변경 " + esc(h.get("usagechange")) + "</p><p>" + esc(h.get("records")) + "</p><p>조회일 " + lookup.get("regiday") + "</p>");
    }

    /** The look-up page: the member's balance and the two kinds of lookup. */
    void searchPage(Call c, HttpExchange ex) throws Exception {
        Map<String, String> a = account(c.field("MobileIdx"));
        String idx = c.field("MobileIdx");
        html(ex, "사고이력조회", "<h3>사고이력조회</h3><p>보유 포인트 " + (a == null ? "0" : a.get("cashpoint")) + "P / KB사고이력 조회권 " + coupons(idx) + "건</p>"
                + "<button onclick=\"" + bridge("GoPriviRa") + "\">유료 사고이력 조회</button>"
                + "<button onclick=\"" + bridge("GoDBPriviRa") + "\">KB 사고이력 조회</button>"
                + "<button onclick=\"" + bridge("ChargePriviRa") + "\">포인트 충전</button>");
    }
}
