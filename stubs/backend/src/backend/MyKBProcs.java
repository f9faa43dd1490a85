/*
 * Backend replacement (see Backend.java): the KB screens — a KB member's dealers (MY딜러) with their
 * power-dealer requests, a KB staff member's partner shops (MY제휴점), memos on a dealer, and the
 * gifts and credits a dealer has received.
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static backend.Backend.row;

public class MyKBProcs implements Backend.Procs {
    Db db;

    @Override
    public void register(Backend b) {
        db = b.db;
        b.proc("isp_MyFinanceDealerList", this::dealers);
        b.proc("isp_MyFinanceEmpList", this::partners);
        b.proc("isp_MobileMemberPowerState_A", this::powerState);
        b.proc("isp_DealerMemoList", this::memos);
        b.proc("isp_DealerMemoSave", this::memoSave);
        b.proc("isp_DealerMemoDelete", this::memoDelete);
        b.proc("isp_GoodUseHistory_Q", this::goodUses);
    }

    /** A member as the KB lists read it: title is the name, line1 the row text. */
    static Map<String, Object> listRow(Map<String, String> m) {
        Map<String, Object> r = row("mobileidx", m.get("mobileidx"), "title", m.get("username"),
                "line1", m.get("username") + " (" + (m.get("shopname").isEmpty() ? m.get("appkindname") : m.get("shopname")) + ")");
        r.putAll(MessageProcs.card(m));
        return r;
    }

    static boolean matches(Map<String, String> m, String text) {
        return m.get("username").contains(text) || m.get("mobileno").contains(text) || m.get("shopname").contains(text);
    }

    /** Param: KB MobileIdx | search text: the dealers in the member's care; row 0 adds the counters. */
    Reply dealers(Call c) {
        Map<String, String> kb = db.member(c.p(0));
        if (kb == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        int applied = 0, accepted = 0, all = 0;
        for (Map<String, String> d : db.where("mydealers", r -> r.get("kbmobileidx").equals(kb.get("mobileidx")))) {
            Map<String, String> m = db.member(d.get("dealermobileidx"));
            if (m == null) continue;
            all++;
            if (d.get("powerreqstate").equals("신청")) applied++;
            if (d.get("powerreqstate").equals("접수")) accepted++;
            if (!matches(m, c.p(1))) continue;
            Map<String, Object> r = listRow(m);
            r.putAll(row("powerreqday", d.get("powerreqday"), "powersendday", d.get("powersendday"),
                    "powerconfirmday", d.get("powerconfirmday"), "powerreqstate", d.get("powerreqstate")));
            rows.add(r);
        }
        if (!rows.isEmpty()) {
            rows.get(0).putAll(row("reqcnt", String.valueOf(applied), "waitcnt", String.valueOf(accepted), "membercnt", String.valueOf(all),
                    "notecnt", StartProcs.unread(db, kb.get("mobileidx"), "NOTE"), "smscnt", StartProcs.unread(db, kb.get("mobileidx"), "SMS")));
        }
        return Reply.ok(rows);
    }

    /** Param: KB staff MobileIdx | name text: the KB partner shops of the staff member's branch. */
    Reply partners(Call c) {
        Map<String, String> kb = db.member(c.p(0));
        if (kb == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (!kb.get("appkind").equals("00004000")) return Reply.error(2, "KB 직원만 이용할 수 있습니다.");
        List<Map<String, String>> shops = db.where("members", r -> r.get("memberkind").equals("00002000") && r.get("jijumname").equals(kb.get("jijumname")));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> m : shops) if (matches(m, c.p(1))) rows.add(listRow(m));
        if (!rows.isEmpty()) {
            rows.get(0).putAll(row("bottomline1", kb.get("jijumname") + " 제휴점 " + shops.size() + "곳", "bottomline2", "담당 " + kb.get("username"),
                    "notecnt", StartProcs.unread(db, kb.get("mobileidx"), "NOTE"), "smscnt", StartProcs.unread(db, kb.get("mobileidx"), "SMS")));
        }
        return Reply.ok(rows);
    }

    /** Param: KB MobileIdx | dealer MobileIdx | 접수 (accept an applied request) or 거절 (refuse it). */
    Reply powerState(Call c) {
        String kb = c.p(0), dealer = c.p(1), state = c.p(2);
        if (db.member(kb) == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (!state.equals("접수") && !state.equals("거절")) return Reply.error(3, "처리 구분을 확인하세요.");
        List<Map<String, String>> link = db.where("mydealers", r -> r.get("kbmobileidx").equals(kb) && r.get("dealermobileidx").equals(dealer));
        if (link.isEmpty()) return Reply.error(2, "담당 딜러가 아닙니다.");
        String now = link.get(0).get("powerreqstate");
        if (state.equals("접수") ? !now.equals("신청") : !(now.equals("신청") || now.equals("접수"))) {
            return Reply.error(4, "처리할 수 있는 파워딜러 신청이 없습니다.");
        }
        db.update("mydealers", r -> r.get("kbmobileidx").equals(kb) && r.get("dealermobileidx").equals(dealer),
                state.equals("접수") ? Db.values("powerreqstate", state, "powerconfirmday", LocalDate.now().toString()) : Db.values("powerreqstate", state));
        return Reply.ok(row("result", "0"));
    }

    /** Param: MobileIdx | dealer MobileIdx: the memos on the dealer, newest first; only the writer may change one. */
    Reply memos(Call c) {
        if (db.member(c.p(0)) == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (db.member(c.p(1)) == null) return Reply.error(2, "회원을 찾을 수 없습니다.");
        List<Map<String, String>> list = db.where("dealermemos", r -> r.get("memomobileidx").equals(c.p(1)));
        list.sort(Comparator.comparing((Map<String, String> r) -> r.get("regidate")).thenComparing(r -> Long.parseLong(r.get("memoid"))).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> memo : list) {
            Map<String, String> writer = db.member(memo.get("mobileidx"));
            String own = memo.get("mobileidx").equals(c.p(0)) ? "Y" : "N";
            rows.add(row("memoid", memo.get("memoid"), "reginame", writer == null ? "" : writer.get("username"), "regidate", memo.get("regidate"),
                    "memomobileidx", memo.get("memomobileidx"), "memo", memo.get("memo"), "updateyn", own, "deleteyn", own));
        }
        return Reply.ok(rows);
    }

    /** Param: MobileIdx | MemoID ("" new) | dealer MobileIdx | memo. */
    Reply memoSave(Call c) {
        String me = c.p(0), id = c.p(1);
        if (db.member(me) == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (db.member(c.p(2)) == null) return Reply.error(2, "회원을 찾을 수 없습니다.");
        if (c.p(3).isEmpty()) return Reply.error(3, "메모를 입력하세요.");
        String date = MessageProcs.now().substring(0, 16);
        if (id.isEmpty()) {
            id = db.insert("dealermemos", "memoid", Db.values("memomobileidx", c.p(2), "mobileidx", me, "memo", c.p(3), "regidate", date)).get("memoid");
        } else if (db.update("dealermemos", r -> r.get("memoid").equals(c.p(1)) && r.get("mobileidx").equals(me) && r.get("memomobileidx").equals(c.p(2)),
                Db.values("memo", c.p(3), "regidate", date)) == 0) {
            return Reply.error(4, "수정할 수 없는 메모입니다.");
        }
        return Reply.ok(row("memoid", id));
    }

    /** Param: MobileIdx | MemoID: the writer deletes a memo. */
    Reply memoDelete(Call c) {
        if (db.member(c.p(0)) == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (db.delete("dealermemos", r -> r.get("memoid").equals(c.p(1)) && r.get("mobileidx").equals(c.p(0))) == 0) {
            return Reply.error(4, "삭제할 수 없는 메모입니다.");
        }
        return Reply.ok(row("result", "0"));
    }

    static String day(String yyyymmdd) {
        return yyyymmdd.substring(0, 4) + "-" + yyyymmdd.substring(4, 6) + "-" + yyyymmdd.substring(6);
    }

    /**
     * Param: dealer MobileIdx | from day | to day (yyyyMMdd or yyyy-MM-dd; empty = this month): the
     * gifts and credits the dealer received, newest first, with gifts sent from the gift shop to
     * the dealer's phone; row 0 adds the range used.
     */
    Reply goodUses(Call c) {
        Map<String, String> dealer = db.member(c.p(0));
        if (dealer == null) return Reply.error(1, "회원을 찾을 수 없습니다.");
        LocalDate today = LocalDate.now();
        String from = c.p(1).isEmpty() ? today.withDayOfMonth(1).format(DateTimeFormatter.BASIC_ISO_DATE) : c.p(1).replace("-", "");
        String to = c.p(2).isEmpty() ? today.format(DateTimeFormatter.BASIC_ISO_DATE) : c.p(2).replace("-", "");
        if (!from.matches("\\d{8}") || !to.matches("\\d{8}") || from.compareTo(to) > 0) return Reply.error(2, "조회 기간을 확인하세요.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> g : db.where("gooduses", r -> r.get("tomobileidx").equals(dealer.get("mobileidx")))) {
            rows.add(row("gooduseid", g.get("gooduseid"), "itemday", g.get("itemday"), "itemname", g.get("itemname"), "newqty", g.get("newqty"), "remark", g.get("remark")));
        }
        for (Map<String, String> g : db.where("giftsends", r -> dealer.get("mobileno").equals(r.get("custhand")))) {
            String sent = g.getOrDefault("regiday", "");
            rows.add(row("gooduseid", "G" + g.get("gooduseid"), "itemday", sent.substring(0, Math.min(10, sent.length())), "itemname", g.get("itemname"),
                    "newqty", g.get("goodcnt"), "remark", g.get("message")));
        }
        rows.removeIf(r -> {
            String d = ((String) r.get("itemday")).replace("-", "");
            return d.compareTo(from) < 0 || d.compareTo(to) > 0;
        });
        rows.sort(Comparator.comparing((Map<String, Object> r) -> (String) r.get("itemday")).reversed());
        if (!rows.isEmpty()) rows.get(0).putAll(row("fromday", day(from), "today", day(to)));
        return Reply.ok(rows);
    }
}
