/*
 * Backend replacement (see Backend.java): messages between members — the note, SMS and push boxes,
 * conversations, sending a note or SMS to one member or a group (an SMS is only recorded), deleting
 * from one's own box, finding a member to write to — and the push server's view of saved tokens.
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Backend.row;

public class MessageProcs implements Backend.Procs {
    static final List<String> TYPES = Arrays.asList("NOTE", "SMS", "PUSH");

    Db db;

    @Override
    public void register(Backend b) {
        db = b.db;
        b.proc("isp_MessageList", this::box);
        b.proc("isp_MessageDelete", this::boxDelete);
        b.proc("isp_MessageTalkList", this::talk);
        b.proc("isp_MessageTalkDelete", this::talkDelete);
        b.proc("isp_MessageSave", this::save);
        b.proc("isp_MemberMessageSearch", this::search);
        // What the push server holds for a member; only a test's own call reads it.
        b.page("/admin/pushtokens", (c, ex) -> {
            StringBuilder sb = new StringBuilder();
            for (Map<String, String> t : db.where("pushtokens", r -> r.get("mobileidx").equals(c.field("mobileidx")))) sb.append(t.get("token")).append('\n');
            Backend.send(ex, 200, "text/plain; charset=utf-8", sb.toString());
        });
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** Dates are kept to the minute in the seed; the client reads seconds too. */
    static String full(String date) {
        return date.length() == 16 ? date + ":00" : date;
    }

    /** A member's card as the boxes, lists and search read it. */
    static Map<String, Object> card(Map<String, String> m) {
        return row("imgurl", m.get("userphoto"), "reginame", m.get("username"), "mobileno", m.get("mobileno"),
                "city", m.getOrDefault("city", ""), "area", m.getOrDefault("area", ""), "danjiname", m.get("danjiname"),
                "shopno", m.getOrDefault("shopno", ""), "shopname", m.get("shopname"), "email", m.get("email"),
                "memberkindname", m.get("appkindname"));
    }

    /** The card of partner "0", the app itself (pushes). */
    static Map<String, Object> appCard() {
        return row("imgurl", "", "reginame", "엠카맨", "mobileno", "", "city", "", "area", "", "danjiname", "", "shopno", "",
                "shopname", "", "email", "", "memberkindname", "");
    }

    /** Messages of type between me and anyone, oldest first, without those I deleted from my box. */
    List<Map<String, String>> mine(String me, String type) {
        List<Map<String, String>> list = db.where("messages", r -> r.get("msgtype").equals(type)
                && (r.get("frommobileidx").equals(me) || r.get("tomobileidx").equals(me))
                && db.where("messagehides", h -> h.get("msgseq").equals(r.get("msgseq")) && h.get("mobileidx").equals(me)).isEmpty());
        list.sort(Comparator.comparing((Map<String, String> r) -> full(r.get("regidate"))).thenComparing(r -> Long.parseLong(r.get("msgseq"))));
        return list;
    }

    static String partner(Map<String, String> msg, String me) {
        return msg.get("frommobileidx").equals(me) ? msg.get("tomobileidx") : msg.get("frommobileidx");
    }

    /** Param: MobileIdx | MsgType: one row per partner, newest conversation first. */
    Reply box(Call c) {
        String me = c.p(0), type = c.p(1);
        if (db.member(me) == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (!TYPES.contains(type)) return Reply.error(2, "메시지 구분을 확인하세요.");
        Map<String, Map<String, String>> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new LinkedHashMap<>();
        for (Map<String, String> msg : mine(me, type)) {
            String p = partner(msg, me);
            last.put(p, msg);
            boolean isNew = msg.get("tomobileidx").equals(me) && msg.get("readyn").equals("N");
            unread.merge(p, isNew ? 1 : 0, Integer::sum);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : last.entrySet()) {
            Map<String, String> m = db.member(e.getKey());
            if (m == null && !e.getKey().equals("0")) continue;
            Map<String, Object> r = row("mobileidx", e.getKey(), "talkmobileidx", e.getKey(), "title", m == null ? "엠카맨 알림" : m.get("username"),
                    "line1", e.getValue().get("contents"), "regidate", full(e.getValue().get("regidate")), "checkdelete", "");
            r.putAll(m == null ? appCard() : card(m));
            r.put("newcnt", String.valueOf(unread.get(e.getKey())));
            rows.add(r);
        }
        rows.sort(Comparator.comparing((Map<String, Object> r) -> (String) r.get("regidate")).reversed());
        return Reply.ok(rows);
    }

    /** Param: MobileIdx | partner | MsgType: the whole conversation leaves my box (not the partner's). */
    Reply boxDelete(Call c) {
        String me = c.p(0), other = c.p(1);
        if (db.member(me) == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        int n = 0;
        for (Map<String, String> msg : mine(me, c.p(2))) {
            if (!partner(msg, me).equals(other)) continue;
            db.insert("messagehides", null, Db.values("msgseq", msg.get("msgseq"), "mobileidx", me));
            n++;
        }
        if (n == 0) return Reply.error(3, "삭제할 메시지가 없습니다.");
        return Reply.ok(row("result", "0"));
    }

    /** Param: MobileIdx | partner ("0" the app) | MsgType: the conversation, oldest first; what I received is read now. */
    Reply talk(Call c) {
        String me = c.p(0), other = c.p(1), type = c.p(2);
        Map<String, String> m = db.member(me);
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        Map<String, String> o = db.member(other);
        if (o == null && !other.equals("0")) return Reply.error(2, "대화 상대를 찾을 수 없습니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> msg : mine(me, type)) {
            if (!partner(msg, me).equals(other)) continue;
            boolean sent = msg.get("frommobileidx").equals(me);
            String date = full(msg.get("regidate"));
            rows.add(row("messageday", date.substring(0, 10), "sendmessage", sent ? msg.get("contents") : "", "recvmessage", sent ? "" : msg.get("contents"),
                    "msgid", msg.get("msgseq"), "reginame", sent ? m.get("username") : o == null ? "엠카맨" : o.get("username"),
                    "regidate", date, "checkdelete", ""));
        }
        db.update("messages", r -> r.get("msgtype").equals(type) && r.get("tomobileidx").equals(me) && r.get("frommobileidx").equals(other),
                Db.values("readyn", "Y"));
        return Reply.ok(rows);
    }

    /** Param: MobileIdx | msgid: one message leaves my box. */
    Reply talkDelete(Call c) {
        String me = c.p(0);
        Map<String, String> msg = db.first("messages", "msgseq", c.p(1));
        if (msg == null || !(msg.get("frommobileidx").equals(me) || msg.get("tomobileidx").equals(me))
                || !db.where("messagehides", h -> h.get("msgseq").equals(c.p(1)) && h.get("mobileidx").equals(me)).isEmpty()) {
            return Reply.error(3, "메시지를 찾을 수 없습니다.");
        }
        db.insert("messagehides", null, Db.values("msgseq", c.p(1), "mobileidx", me));
        return Reply.ok(row("result", "0"));
    }

    /**
     * Param: MsgType (NOTE/SMS) | MobileIdx | partner | text | "" | "" | "" | group ("idx,idx,"): one
     * message for each receiver; an SMS is recorded here, the phone sends it.
     */
    Reply save(Call c) {
        String type = c.p(0);
        if (!type.equals("NOTE") && !type.equals("SMS")) return Reply.error(3, "메시지 구분을 확인하세요.");
        Map<String, String> me = db.member(c.p(1));
        if (me == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (c.p(3).isEmpty()) return Reply.error(2, "내용을 입력하세요.");
        List<String> to = new ArrayList<>();
        if (!c.p(2).isEmpty()) to.add(c.p(2));
        for (String g : c.p(7).split(",")) if (!g.trim().isEmpty()) to.add(g.trim());
        if (to.isEmpty()) return Reply.error(4, "받는 회원을 선택하세요.");
        List<String> hands = new ArrayList<>();
        for (String idx : to) {
            Map<String, String> m = db.member(idx);
            if (m == null || idx.equals(me.get("mobileidx"))) return Reply.error(4, "받는 회원을 찾을 수 없습니다. (" + idx + ")");
            hands.add(m.get("mobileno"));
        }
        String date = now();
        for (String idx : to) {
            db.insert("messages", "msgseq", Db.values("msgtype", type, "frommobileidx", me.get("mobileidx"), "tomobileidx", idx,
                    "title", type.equals("NOTE") ? "쪽지" : "문자", "contents", c.p(3), "regidate", date, "readyn", "N"));
        }
        return Reply.ok(row("fromhand", me.get("mobileno"), "tohand", String.join(";", hands)));
    }

    /** Param: MobileIdx | name | MsgType: members (not me) whose name holds the text. */
    Reply search(Call c) {
        String me = c.p(0), name = c.p(1);
        if (db.member(me) == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (name.isEmpty()) return Reply.error(2, "찾으시는 이름을 입력하세요.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> m : db.where("members", r -> r.get("username").contains(name) && !r.get("mobileidx").equals(me))) {
            Map<String, Object> r = row("mobileidx", m.get("mobileidx"), "title", m.get("username"),
                    "line1", (m.get("appkindname") + " " + m.get("shopname")).trim());
            r.putAll(card(m));
            rows.add(r);
        }
        return Reply.ok(rows);
    }
}
