/*
 * Backend replacement (see Backend.java): settings procedures — the member's profile, saving its
 * fields (nickname, e-mail, Kakao ID, introduction, shop), the transfer-cost defaults, and the
 * profile photo upload with its registration.
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.util.Map;

import static backend.Backend.row;

public class SettingProcs implements Backend.Procs {
    Db db;

    @Override
    public void register(Backend b) {
        db = b.db;
        b.proc("isp_MemberDetail_Q", this::memberDetail);
        b.proc("isp_MemberInfoSave_A", this::infoSave);
        b.proc("isp_SettingMoveAmtSearch_Q", this::moveAmtSearch);
        b.proc("isp_SettingMoveAmtSave_A", this::moveAmtSave);
        b.page("/V5/PhotoManage/ImgUp.aspx", (c, ex) -> {
            byte[] data = c.files.get("file");
            boolean ok = data != null && data.length > 0 && !c.field("filename").isEmpty();
            if (ok) db.insert("photouploads", null, Db.values("filename", c.field("filename"), "url", b.store(c.field("filename"), data)));
            Backend.send(ex, 200, "text/plain", ok ? "0" : "1");
        });
        b.page("/V5/PhotoManage/MemberPhoto_A.asp", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8", memberPhoto(c).toJson()));
    }

    /** A shop (shops.tsv) with its complex's city, area and name (danji.tsv), or null. */
    static Map<String, String> shop(Db db, String shopNo) {
        Map<String, String> shop = db.first("shops", "shopno", shopNo);
        if (shop == null) return null;
        Map<String, String> danji = db.first("danji", "danjino", shop.get("danjino"));
        shop.put("danjiname", danji == null ? "" : danji.get("danjiname"));
        shop.put("citycode", danji == null ? "" : danji.get("citycode"));
        shop.put("city", danji == null ? "" : danji.get("city"));
        shop.put("area", danji == null ? "" : danji.get("area"));
        shop.put("areacode", "");
        return shop;
    }

    /** The member's shop; without a listed one, the names kept on the member. */
    static Map<String, String> shopOf(Db db, Map<String, String> m) {
        Map<String, String> shop = m.get("shopno") == null || m.get("shopno").isEmpty() ? null : shop(db, m.get("shopno"));
        return shop != null ? shop : Db.values("shopno", "", "shopname", m.get("shopname"), "danjiname", m.get("danjiname"));
    }

    /** Param: MobileIdx: the profile the settings screen shows. */
    Reply memberDetail(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        Map<String, String> shop = shopOf(db, m);
        Map<String, String> version = db.first("appversion", "projname", "mcarman");
        return Reply.ok(row("imgurl", m.get("userphoto"), "reginame", m.get("username"), "mobileno", m.get("mobileno"),
                "city", shop.get("city"), "area", shop.get("area"), "danjiname", shop.get("danjiname"), "shopno", shop.get("shopno"),
                "shopname", shop.get("shopname"), "email", m.get("email"), "appkindname", m.get("appkindname"),
                "nickname", m.get("nickname"), "cacaoid", m.get("cacaoid"), "empdesc", m.get("empdesc"), "certmobileno", m.get("certmobileno"),
                "appverand", version == null ? "" : version.get("appver")));
    }

    /** Param: MobileIdx | field (SettingNickname, SettingEMail, SettingCacaoID, SettingEmpDesc, SettingShop) | value. */
    Reply infoSave(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        String field = c.p(1), value = c.p(2);
        String idx = m.get("mobileidx");
        switch (field) {
            case "SettingNickname":
                if (value.isEmpty() || value.length() > 10) return Reply.error(2, "닉네임은 1~10자로 입력해 주세요.");
                if (!db.where("members", r -> value.equals(r.get("nickname")) && !r.get("mobileidx").equals(idx)).isEmpty()) {
                    return Reply.error(3, "이미 사용중인 닉네임입니다.");
                }
                db.update("members", r -> r.get("mobileidx").equals(idx), Db.values("nickname", value));
                return Reply.ok(row("nickname", value));
            case "SettingEMail":
                if (!value.matches("[\\w~\\-.]+@[\\w~\\-]+(\\.[\\w~\\-]+)+")) return Reply.error(2, "이메일 형식이 올바르지 않습니다.");
                db.update("members", r -> r.get("mobileidx").equals(idx), Db.values("email", value));
                return Reply.ok(row("email", value));
            case "SettingCacaoID":
                if (!value.isEmpty() && !value.matches("[A-Za-z0-9._-]{2,20}")) return Reply.error(2, "카카오톡ID는 영문, 숫자, . _ - 로 2~20자입니다.");
                db.update("members", r -> r.get("mobileidx").equals(idx), Db.values("cacaoid", value));
                return Reply.ok(row("cacaoid", value));
            case "SettingEmpDesc":
                if (value.length() > 200) return Reply.error(2, "소개글은 200자까지 입력할 수 있습니다.");
                db.update("members", r -> r.get("mobileidx").equals(idx), Db.values("empdesc", value));
                return Reply.ok(row("empdesc", value));
            case "SettingShop":
                Map<String, String> shop = shop(db, value);
                if (shop == null) return Reply.error(2, "등록되지 않은 매매상사입니다.");
                db.update("members", r -> r.get("mobileidx").equals(idx),
                        Db.values("shopno", value, "shopname", shop.get("shopname"), "danjiname", shop.get("danjiname")));
                return Reply.ok(row("citycode", shop.get("citycode"), "city", shop.get("city"), "areacode", shop.get("areacode"),
                        "area", shop.get("area"), "danjino", shop.get("danjino"), "danjiname", shop.get("danjiname"),
                        "shopno", shop.get("shopno"), "shopname", shop.get("shopname")));
            default:
                return Reply.error(9, "알 수 없는 항목입니다. (" + field + ")");
        }
    }

    /** Param: MobileIdx: the member's transfer-cost defaults (moveamtsettings, which estimates use too). */
    Reply moveAmtSearch(Call c) {
        if (db.member(c.p(0)) == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        Map<String, String> s = CatalogProcs.settings(db, c.p(0));
        return Reply.ok(row("bondrate", s.get("bondrate"), "feeamt", s.get("feeamt"), "salefeegbn", s.get("salefeegbn"), "salefeeamt", s.get("salefeeamt")));
    }

    /** Param: MobileIdx | bond rate (%) | fee | sale fee kind ("" from the settings screen: a fixed amount) | sale fee. */
    Reply moveAmtSave(Call c) {
        if (db.member(c.p(0)) == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        double rate;
        try {
            rate = Double.parseDouble(c.p(1));
        } catch (NumberFormatException e) {
            return Reply.error(2, "채권할인율을 숫자로 입력해 주세요.");
        }
        if (rate < 0 || rate > 100) return Reply.error(2, "채권할인율은 0~100 사이로 입력해 주세요.");
        if (!c.p(2).matches("\\d+")) return Reply.error(3, "대행수수료를 숫자로 입력해 주세요.");
        if (!c.p(4).matches("\\d*")) return Reply.error(4, "매도비를 숫자로 입력해 주세요.");
        Map<String, String> values = Db.values("mobileidx", c.p(0), "bondrate", c.p(1), "feeamt", c.p(2),
                "salefeegbn", c.p(3).isEmpty() ? "정액" : c.p(3), "salefeeamt", c.p(4).isEmpty() ? "0" : c.p(4));
        if (db.update("moveamtsettings", r -> r.get("mobileidx").equals(c.p(0)), values) == 0) db.insert("moveamtsettings", null, values);
        return Reply.ok(row("result", "0"));
    }

    /** Query MobileIdx, MobileNo, UUID, ImagePaths (a file uploaded through ImgUp.aspx): the new profile photo. */
    Reply memberPhoto(Call c) {
        Map<String, String> m = db.first("members", "mobileidx", c.field("MobileIdx"));
        String name = c.field("ImagePaths");
        if (m == null) return Reply.ok(row("errcode", "1", "errmsg", "등록되지 않은 회원입니다."));
        Map<String, String> upload = name.isEmpty() ? null : db.first("photouploads", "filename", name);
        if (upload == null) return Reply.ok(row("errcode", "2", "errmsg", "전송된 사진이 없습니다."));
        db.update("members", r -> r.get("mobileidx").equals(m.get("mobileidx")), Db.values("userphoto", "https://" + c.host + upload.get("url")));
        return Reply.ok(row("errcode", "0", "errmsg", ""));
    }
}
