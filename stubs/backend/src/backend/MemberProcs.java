/*
 * Backend replacement (see Backend.java): member procedures — the member search behind join,
 * device registration and password reset, SMS certification (the SMS is only recorded), password
 * save, join with its dealer-ID photo uploads, the power-dealer request, and the code lists of the
 * join pickers (shop search, KB branches and partners, partner contacts).
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static backend.Backend.row;

public class MemberProcs implements Backend.Procs {
    Db db;
    final Random random = new Random();

    @Override
    public void register(Backend b) {
        db = b.db;
        b.proc("isp_MobileMemberSearch_Q", this::memberSearch);
        b.proc("isp_SMSCert_Q", this::smsCert);
        b.proc("isp_MobileMemberPassSave_A", this::passSave);
        b.proc("isp_MobileMemberSave_A", this::memberSave);
        b.proc("isp_MobileMemberPowerRequest_A", this::powerRequest);
        b.mode("isp_CarModel_Q", 0, "shopsearch", this::shopSearch);
        b.mode("isp_CarModel_Q", 0, "jijum", c -> codes(db.all("kbbranches"), "jijumno", "jijumname"));
        b.mode("isp_CarModel_Q", 0, "jehyu", c -> codes(db.where("kbpartners", r -> r.get("jijumno").equals(c.p(2))), "jehyuno", "jehyuname"));
        b.mode("isp_CarModel_Q", 0, "kbsearch", this::partnerContacts);
        b.page("/V5/PhotoManage/insert_file2.aspx", (c, ex) -> Backend.send(ex, 200, "text/plain", dealerPhoto(b, c)));
    }

    /** A refusal whose row has the keys the screen reads (empty): without a row it would show a network error. */
    static Reply refuse(int code, String message, String... keys) {
        Map<String, Object> empty = row();
        for (String k : keys) empty.put(k, "");
        return Reply.error(code, message, empty);
    }

    static boolean isPhoneNo(String no) {
        return no.matches("01\\d{8,9}");
    }

    /** Param: SearchGbn (join, device, change) | name | phone number | device id. */
    Reply memberSearch(Call c) {
        String gbn = c.p(0), name = c.p(1), mobileNo = c.p(2).replace("-", "");
        if (name.isEmpty()) return refuse(1, "이름을 입력해 주세요.", "mobileidx", "appkind", "appkindname", "loginpass");
        if (!isPhoneNo(mobileNo)) return refuse(1, "휴대폰번호를 확인해 주세요.", "mobileidx", "appkind", "appkindname", "loginpass");
        Map<String, String> m = db.first("members", "mobileno", mobileNo);
        if (gbn.equals("join")) {
            if (m != null) return refuse(2, "이미 가입된 휴대폰번호입니다.\n기기등록 또는 비밀번호 찾기를 이용해 주세요.", "mobileidx", "appkind", "appkindname", "loginpass");
            return Reply.ok(row("reginame", name, "mobileno", mobileNo));
        }
        if (!gbn.equals("device") && !gbn.equals("change")) return refuse(1, "잘못된 조회 구분입니다. (" + gbn + ")", "mobileidx", "appkind", "appkindname", "loginpass");
        if (m == null || !m.get("username").equals(name)) return refuse(3, "일치하는 회원정보가 없습니다.", "mobileidx", "appkind", "appkindname", "loginpass");
        if (gbn.equals("change")) {
            return Reply.ok(row("mobileidx", m.get("mobileidx"), "appkind", m.get("appkind"), "appkindname", m.get("appkindname")));
        }
        // Device registration: this device now belongs to the member and logs in as them.
        if (!c.p(3).isEmpty()) db.update("members", r -> r.get("mobileidx").equals(m.get("mobileidx")), Db.values("deviceid", c.p(3)));
        return Reply.ok(row("mobileidx", m.get("mobileidx"), "appkind", m.get("appkind"), "appkindname", m.get("appkindname"),
                "loginpass", m.get("loginpass").isEmpty() ? "" : "****"));
    }

    /** Param: "SMS" | phone number | "": a certification number sent by SMS (recorded here). */
    Reply smsCert(Call c) {
        String mobileNo = c.p(1).replace("-", "");
        if (!c.p(0).equals("SMS")) return refuse(1, "잘못된 인증 구분입니다.", "message", "certno", "transcallback");
        if (!isPhoneNo(mobileNo)) return refuse(1, "휴대폰번호를 확인해 주세요.", "message", "certno", "transcallback");
        String certNo = String.format("%06d", random.nextInt(1000000));
        String message = "[엠카맨] 인증번호는 " + certNo + " 입니다.";
        db.insert("smslog", "smsseq", Db.values("mobileno", mobileNo, "message", message, "certno", certNo, "callback", "15881234"));
        return Reply.ok(row("message", message, "certno", certNo, "transcallback", "15881234"));
    }

    /** Param: MobileIdx | device id | new password. */
    Reply passSave(Call c) {
        Map<String, String> m = db.first("members", "mobileidx", c.p(0));
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        if (c.p(2).length() < 4) return Reply.error(2, "비밀번호는 4자리 이상 입력해 주세요.");
        Map<String, String> values = Db.values("loginpass", c.p(2));
        if (!c.p(1).isEmpty()) values.put("deviceid", c.p(1));
        db.update("members", r -> r.get("mobileidx").equals(m.get("mobileidx")), values);
        return Reply.ok(row("mobileidx", m.get("mobileidx")));
    }

    /** Param: MobileIdx | device id | AppKind name | name | phone | e-mail | birth date (8) | password | ShopNo. */
    Reply memberSave(Call c) {
        String kindName = c.p(2), name = c.p(3), mobileNo = c.p(4).replace("-", ""), email = c.p(5), birth = c.p(6), pass = c.p(7), shopNo = c.p(8);
        String appKind = kindName.equals("일반회원") ? "00003000" : kindName.equals("딜러회원") ? "00001000" : null;
        if (appKind == null) return refuse(1, "회원구분을 선택해 주세요.", "mobileidx");
        if (name.isEmpty() || !isPhoneNo(mobileNo)) return refuse(1, "이름과 휴대폰번호를 확인해 주세요.", "mobileidx");
        if (db.first("members", "mobileno", mobileNo) != null) return refuse(2, "이미 가입된 휴대폰번호입니다.", "mobileidx");
        if (!email.matches("[\\w~\\-.]+@[\\w~\\-]+(\\.[\\w~\\-]+)+")) return refuse(3, "이메일 형식이 올바르지 않습니다.", "mobileidx");
        try {
            LocalDate.parse(birth, DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return refuse(4, "생년월일 8자리를 확인해 주세요. (예: 19800101)", "mobileidx");
        }
        if (pass.length() < 4) return refuse(5, "비밀번호는 4자리 이상 입력해 주세요.", "mobileidx");
        Map<String, String> shop = shopNo.isEmpty() ? null : SettingProcs.shop(db, shopNo);
        if (!shopNo.isEmpty() && shop == null) return refuse(6, "등록되지 않은 매매상사입니다.", "mobileidx");
        Map<String, String> saved = db.insert("members", "mobileidx", Db.values("mobileno", mobileNo, "loginpass", pass, "username", name,
                "appkind", appKind, "appkindname", kindName, "memberkind", "00000000",
                "danjiname", shop == null ? "" : shop.get("danjiname"), "shopname", shop == null ? "" : shop.get("shopname"),
                "jijumname", "", "jehyuname", "", "certmobileno", "", "userphoto", "", "email", email, "mncdemoyn", "N", "mncloginid", "",
                "modifycheckyn", "N", "mpoint", "0", "mmoney", "0", "deviceid", c.p(1), "shopno", shopNo,
                "nickname", "", "cacaoid", "", "empdesc", "", "juminno", birth));
        // A dealer whose shop is not listed yet (상사추가요청) leaves a request for the operator.
        if (appKind.equals("00001000") && shopNo.isEmpty()) db.insert("shoprequests", "reqseq", Db.values("mobileidx", saved.get("mobileidx")));
        return Reply.ok(row("mobileidx", saved.get("mobileidx")));
    }

    /** Multipart file "dealerauth_<MobileIdx>_<n>.jpg": a dealer's ID photo, kept for the member. Body "0" = stored. */
    String dealerPhoto(Backend b, Call c) throws Exception {
        byte[] data = c.files.get("file");
        String name = c.field("filename");
        java.util.regex.Matcher n = java.util.regex.Pattern.compile("dealerauth_(\\d+)_(\\d)\\.jpg").matcher(name);
        if (data == null || data.length == 0 || !n.matches() || db.first("members", "mobileidx", n.group(1)) == null) return "1";
        String url = b.store(name, data);
        db.delete("memberphotos", r -> r.get("filename").equals(name));
        db.insert("memberphotos", "photoseq", Db.values("mobileidx", n.group(1), "slot", n.group(2), "filename", name, "url", url));
        return "0";
    }

    /** Param: MobileIdx | JijumNo | JehyuNo: the request (신청) goes to the MY딜러 list of the branch's KB member. */
    Reply powerRequest(Call c) {
        Map<String, String> m = db.first("members", "mobileidx", c.p(0));
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        Map<String, String> jijum = db.first("kbbranches", "jijumno", c.p(1));
        if (jijum == null) return Reply.error(2, "지점을 선택해 주세요.");
        Map<String, String> jehyu = db.first("kbpartners", "jehyuno", c.p(2));
        if (jehyu == null || !jehyu.get("jijumno").equals(c.p(1))) return Reply.error(3, "선택한 지점의 제휴점을 선택해 주세요.");
        if (!db.where("mydealers", r -> r.get("dealermobileidx").equals(c.p(0)) && r.get("powerreqstate").equals("신청")).isEmpty()) {
            return Reply.error(4, "이미 파워딜러 신청이 접수되어 있습니다.");
        }
        Map<String, String> staff = db.first("kbstaff", "jijumname", jijum.get("jijumname"));
        String kb = staff == null ? "" : staff.get("kbmobileidx");
        Map<String, String> values = Db.values("kbmobileidx", kb, "dealermobileidx", c.p(0), "powerreqday", LocalDate.now().toString(),
                "powersendday", "", "powerconfirmday", "", "powerreqstate", "신청");
        if (db.update("mydealers", r -> r.get("kbmobileidx").equals(kb) && r.get("dealermobileidx").equals(c.p(0)), values) == 0) db.insert("mydealers", null, values);
        return Reply.ok(row("result", "0"));
    }

    static Reply codes(List<Map<String, String>> rows, String code, String name) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> r : rows) out.add(row("code", r.get(code), "codename", r.get(name)));
        if (out.isEmpty()) return Reply.error(1, "조회된 내역이 없습니다.");
        return Reply.ok(out);
    }

    /** Param: "shopsearch" | part of a shop name. */
    Reply shopSearch(Call c) {
        String name = c.p(1);
        if (name.isEmpty()) return Reply.error(1, "상사명을 입력해 주세요.");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> r : db.where("shops", r -> r.get("shopname").contains(name))) {
            Map<String, String> s = SettingProcs.shop(db, r.get("shopno"));
            out.add(row("shopname", s.get("shopname"), "line1", s.get("city") + " " + s.get("area") + " / " + s.get("danjiname"), "shopno", s.get("shopno")));
        }
        return Reply.ok(out);
    }

    /** Param: "kbsearch" | "" | JijumNo ("" = all) | JehyuNo ("" = all): partner shop contacts. */
    Reply partnerContacts(Call c) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> p : db.where("kbpartners", r -> (c.p(2).isEmpty() || r.get("jijumno").equals(c.p(2)))
                && (c.p(3).isEmpty() || r.get("jehyuno").equals(c.p(3))))) {
            Map<String, String> jijum = db.first("kbbranches", "jijumno", p.get("jijumno"));
            out.add(row("jijumname", jijum == null ? "" : jijum.get("jijumname"), "jehyuname", p.get("jehyuname"), "tel", p.get("tel")));
        }
        if (out.isEmpty()) return Reply.error(1, "조회된 제휴점이 없습니다.");
        return Reply.ok(out);
    }
}
