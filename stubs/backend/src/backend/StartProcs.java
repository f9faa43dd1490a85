/*
 * Backend replacement (see Backend.java): start-up, menus and session procedures — version check,
 * login, the drawer and main-tab menus, drawer badges, the home notice, push tokens and the
 * outside-link log.
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.Backend.row;

public class StartProcs implements Backend.Procs {
    static final String[] MENU_KEYS = {"menuseq", "orderseq", "menutitle", "menusubtitle", "menuicon", "menucolor", "menucolortext",
            "menusubcolor", "menuline1", "menuline2", "menuline3", "etcimageurl", "etcurl", "outurl", "lockyn", "lockurl", "coloryn"};

    Db db;

    @Override
    public void register(Backend b) {
        db = b.db;
        b.proc("isp_MobileVersion_Q", this::version);
        b.proc("isp_MobileLogin_Q", this::login);
        b.proc("isp_MtNaviMenuList_Q", this::naviMenu);
        b.proc("isp_MtMenuGridInfo_Q", c -> tabMenu(c.p(4), c.p(3), true));
        b.proc("isp_MtMenuListInfo_Q", c -> tabMenu(c.p(4), c.p(3), false));
        b.proc("isp_MtMemberInfo_Q", this::badges);
        b.proc("isp_MtNoticeInfo_Q", this::notice);
        b.proc("isp_MobilePushTokenSave_A", this::pushToken);
        b.proc("isp_TmOutMenuLogSave", this::outMenuLog);
        // Publishing a new app version is the operator's job; only a test's own call does it here.
        b.page("/admin/appversion", (c, ex) -> {
            db.update("appversion", r -> r.get("projname").equals(c.field("projname")),
                    Db.values("appver", c.field("appver"), "forceupdateyn", c.field("forceupdateyn"), "downloadurl", c.field("downloadurl")));
            Backend.send(ex, 200, "text/plain", "0");
        });
    }

    /** Param: proj_name | "and" | device id | model | OS | app version. */
    Reply version(Call c) {
        Map<String, String> v = db.first("appversion", "projname", c.p(0));
        if (v == null) return Reply.error(1, "등록되지 않은 앱입니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String gbn : v.get("menugbn").split(";")) {
            rows.add(rows.isEmpty()
                    ? row("menugbn", gbn, "appver", v.get("appver"), "downloadurl", v.get("downloadurl"), "forceupdateyn",
                    v.get("forceupdateyn"), "notice", v.get("notice"), "upgradeinfo", v.get("upgradeinfo"))
                    : row("menugbn", gbn));
        }
        return Reply.ok(rows);
    }

    /** Param: login id (the member's phone number; empty on a device that never logged in: its member) | password | device id | "and". */
    Reply login(Call c) {
        Map<String, String> m = !c.p(0).isEmpty() ? db.first("members", "mobileno", c.p(0))
                : c.p(2).isEmpty() ? null : db.first("members", "deviceid", c.p(2));
        // The login screen reads the row's keys before the code, so a refusal carries an empty row.
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.\n회원가입 후 이용하여 주시기 바랍니다.", loginRow(Map.of()));
        if (!m.get("loginpass").equals(c.p(1))) return Reply.error(2, "비밀번호가 일치하지 않습니다.", loginRow(Map.of()));
        db.update("members", r -> r.get("mobileidx").equals(m.get("mobileidx")), Db.values("deviceid", c.p(2)));
        return Reply.ok(loginRow(m));
    }

    static Map<String, Object> loginRow(Map<String, String> m) {
        return row("mobileidx", m.get("mobileidx"), "username", m.get("username"), "appkind", m.get("appkind"),
                "memberkind", m.get("memberkind"), "danjiname", m.get("danjiname"), "shopname", m.get("shopname"),
                "jijumname", m.get("jijumname"), "jehyuname", m.get("jehyuname"), "certmobileno", m.get("certmobileno"),
                "mobileno", m.get("mobileno"), "userphoto", m.get("userphoto"), "email", m.get("email"),
                "mncdemoyn", m.get("mncdemoyn"), "mncloginid", m.get("mncloginid"), "modifycheckyn", m.get("modifycheckyn"));
    }

    /** A menu row; menus that need a login are locked for a visitor. */
    static Map<String, Object> menuRow(Map<String, String> m, boolean loggedIn) {
        Map<String, Object> r = row("groupname", m.get("groupname"));
        for (String k : MENU_KEYS) r.put(k, m.get(k));
        if (!loggedIn && "Y".equals(m.get("needlogin"))) r.put("lockyn", "Y");
        r.put("naviyn", m.get("naviyn"));
        return r;
    }

    /** Param: "and" | MobileIdx | LoginYN: the drawer menu in group order. */
    Reply naviMenu(Call c) {
        boolean loggedIn = "Y".equals(c.p(2)) && db.first("members", "mobileidx", c.p(1)) != null;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> m : db.where("menus", r -> r.get("menugbn").equals("NAVI"))) rows.add(menuRow(m, loggedIn));
        return Reply.ok(rows);
    }

    /** The rows of one main tab (MenuGbn); the grid tab sorts by orderseq on the client. */
    Reply tabMenu(String menuGbn, String loginYn, boolean grid) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> m : db.where("menus", r -> r.get("menugbn").equals(menuGbn))) {
            Map<String, Object> r = menuRow(m, "Y".equals(loginYn));
            r.remove("groupname");
            r.remove("naviyn");
            if (grid) r.put("orderseq", Integer.parseInt(m.get("orderseq")));
            else r.remove("orderseq");
            rows.add(r);
        }
        if (rows.isEmpty()) return Reply.error(1, "메뉴가 없습니다. (" + menuGbn + ")");
        return Reply.ok(rows);
    }

    static int unread(Db db, String mobileIdx, String type) {
        return db.where("messages", r -> r.get("tomobileidx").equals(mobileIdx) && r.get("msgtype").equals(type) && r.get("readyn").equals("N")).size();
    }

    /** Param: MobileIdx | device id: points and the drawer's counters. */
    Reply badges(Call c) {
        Map<String, String> m = db.first("members", "mobileidx", c.p(0));
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        String idx = m.get("mobileidx");
        int coupons = db.where("coupons", r -> r.get("mobileidx").equals(idx) && r.get("usedyn").equals("N")).size();
        int powerRequests = db.where("mydealers", r -> r.get("kbmobileidx").equals(idx) && r.get("powerreqstate").equals("신청")).size();
        return Reply.ok(row("mpoint", Integer.parseInt(m.get("mpoint")), "mmoney", Integer.parseInt(m.get("mmoney")),
                "notecnt", unread(db, idx, "NOTE"), "pushcnt", unread(db, idx, "PUSH"), "smscnt", unread(db, idx, "SMS"),
                "couponcnt", coupons, "powerreqcnt", powerRequests));
    }

    /** Param: "and" | MobileIdx | uuid: the newest notice and the member's unread pushes. */
    Reply notice(Call c) {
        List<Map<String, String>> notices = db.all("notices");
        Map<String, String> newest = null;
        for (Map<String, String> n : notices) if (newest == null || n.get("regiday").compareTo(newest.get("regiday")) > 0) newest = n;
        return Reply.ok(row("boardtitle", newest == null ? "" : newest.get("boardtitle"), "pushcnt", String.valueOf(unread(db, c.p(1), "PUSH"))));
    }

    /** Param: MobileIdx | device id | token | "and". */
    Reply pushToken(Call c) {
        db.delete("pushtokens", r -> r.get("deviceid").equals(c.p(1)));
        db.insert("pushtokens", null, Db.values("mobileidx", c.p(0), "deviceid", c.p(1), "token", c.p(2)));
        return Reply.ok(row("result", "0"));
    }

    /** Param: menuSeq | "and" | MobileIdx: one visit of an outside link. */
    Reply outMenuLog(Call c) {
        db.insert("menulog", "logseq", Db.values("menuseq", c.p(0), "mobileidx", c.p(2)));
        return Reply.ok(row("result", "0"));
    }
}
