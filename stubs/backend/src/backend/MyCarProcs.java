/*
 * Backend replacement (see Backend.java): "my car" — the phone verification that lets a member
 * advertise (isp_MobileMemberDemoCert_A, after the member area's isp_SMSCert_Q texted the code; its
 * isp_MemberDetail_Q answers the verified number too), the member's advertised cars by state
 * (isp_MyCarSearchResult_Q), registering a car from the advertise page and its photo step
 * (move_carphoto.asp), and the watched / marked cars (isp_MobileCarSearch_Q) on the car search
 * area's tables (cars, carmarks).
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Backend.row;
import static backend.MemberProcs.isPhoneNo;

public class MyCarProcs implements Backend.Procs {
    static final List<String> STATES = List.of("광고중", "광고보류", "판매완료", "전체");
    /** The watched-car list titles (CareCar's index) and the marks each shows; any other title shows every mark. */
    static final Map<String, String> MARKS = Map.of("찜", "101001", "메모", "101002", "최근", "101003", "전화", "101004", "문자", "101005");
    static final int PAGE_SIZE = 10;

    Db db;
    Backend backend;

    @Override
    public void register(Backend b) {
        db = b.db;
        backend = b;
        b.proc("isp_MobileMemberDemoCert_A", this::demoCert);
        b.proc("isp_MyCarSearchResult_Q", this::myCars);
        b.proc("isp_MobileCarSearch_Q", this::watched);
        b.page("/V5/catalog/advertise_save.asp", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8", registerCar(c).toJson()));
        b.page("/v5/photomanage/move_carphoto.asp", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8", movePhotos(c).toJson()));
    }

    /** Param: MobileIdx | phone: the phone a code was texted to becomes the member's verified number. */
    Reply demoCert(Call c) {
        Map<String, String> m = db.first("members", "mobileidx", c.p(0));
        if (m == null) return Reply.error(1, "로그인 후 이용하여 주시기 바랍니다.");
        String mobileNo = c.p(1).replace("-", "");
        if (!isPhoneNo(mobileNo)) return Reply.error(2, "휴대폰번호를 확인해 주세요.");
        if (db.where("smslog", r -> r.get("mobileno").equals(mobileNo)).isEmpty()) return Reply.error(3, "인증번호를 먼저 요청하여 주시기 바랍니다.");
        db.update("members", r -> r.get("mobileidx").equals(m.get("mobileidx")), Db.values("certmobileno", mobileNo));
        return Reply.ok(row("certmobileno", mobileNo));
    }

    Map<String, Object> carRow(Map<String, String> car) {
        String photos = car.get("photos");
        return row("demono", car.get("demono"), "car1", CarSearchProcs.title(db, car),
                "car2", car.get("yy") + "년식 | " + CarSearchProcs.km(car) + " | " + car.get("gas") + " | " + car.get("carno"), "car3", "",
                "carprice", CarSearchProcs.price(car), "carimg", photos.isEmpty() ? "" : photos.split(";")[0]);
    }

    /** A member's view of a car's detail: kept as their latest "recently viewed" mark (101003). */
    static void viewed(Db db, String owner, String demoNo) {
        if (db.first("members", "mobileidx", owner) == null) return;
        db.delete("carmarks", r -> r.get("owner").equals(owner) && r.get("actioncode").equals("101003") && r.get("demono").equals(demoNo));
        db.insert("carmarks", null, Db.values("owner", owner, "actioncode", "101003", "demono", demoNo, "memo", "",
                "regidate", java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))));
    }

    /** Param: MobileIdx | device id | SearchGbn (광고중, 광고보류, 판매완료, 전체): the member's cars, newest first. */
    Reply myCars(Call c) {
        if (db.first("members", "mobileidx", c.p(0)) == null) return Reply.error(1, "로그인 후 이용하여 주시기 바랍니다.");
        String gbn = c.p(2);
        if (!STATES.contains(gbn)) return Reply.error(2, "알 수 없는 조회 구분입니다. (" + gbn + ")");
        List<Map<String, String>> cars = db.where("cars", r -> r.get("mobileidx").equals(c.p(0)) && (gbn.equals("전체") || r.get("demogbn").equals(gbn)));
        cars.sort(Comparator.comparing((Map<String, String> r) -> r.get("demoday")).thenComparing(r -> r.get("demono")).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> car : cars) {
            Map<String, Object> r = carRow(car);
            r.put("demogbn", car.get("demogbn"));
            r.put("mncdemotype", "");
            rows.add(r);
        }
        return Reply.ok(rows);
    }

    /**
     * Param: device id | Title (찜, 메모, 최근, 전화, 문자; anything else: every mark) | page: the cars the
     * owner of the device marked, the latest mark first, with the day of each mark and the counters.
     */
    Reply watched(Call c) {
        if (c.p(0).isEmpty()) return Reply.error(1, "회원(기기) 정보가 없습니다.");
        String owner = CarSearchProcs.owner(db, c.p(0));
        String only = MARKS.get(c.p(1));
        int page = Math.max(1, CarSearchProcs.number(c.p(2)));
        Map<String, Map<String, String>> byCar = new LinkedHashMap<>();
        List<Map<String, String>> marks = db.where("carmarks", r -> r.get("owner").equals(owner) && (only == null || r.get("actioncode").equals(only)));
        marks.sort(Comparator.comparing((Map<String, String> r) -> r.get("regidate")).reversed());
        for (Map<String, String> m : marks) {
            if (db.first("cars", "demono", m.get("demono")) == null) continue;
            Map<String, String> days = byCar.computeIfAbsent(m.get("demono"), k -> new LinkedHashMap<>());
            days.putIfAbsent(m.get("actioncode"), m.get("regidate"));
            if (m.get("actioncode").equals("101002")) days.putIfAbsent("memo", m.get("memo"));
        }
        List<String> demoNos = new ArrayList<>(byCar.keySet());
        int last = Math.max(1, (demoNos.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String demoNo : demoNos.subList(Math.min((page - 1) * PAGE_SIZE, demoNos.size()), Math.min(page * PAGE_SIZE, demoNos.size()))) {
            Map<String, String> car = db.first("cars", "demono", demoNo);
            Map<String, String> days = byCar.get(demoNo);
            Map<String, String> seller = CarSearchProcs.seller(db, car.get("mobileidx"));
            Map<String, Object> r = carRow(car);
            r.put("car3", "");
            r.put("currpage", page);
            r.put("lastpage", last);
            r.put("emphand", seller == null ? "" : seller.get("emphand"));
            r.put("zzimday", days.getOrDefault("101001", ""));
            r.put("memoday", days.getOrDefault("101002", ""));
            r.put("memo", days.getOrDefault("memo", ""));
            r.put("telday", days.getOrDefault("101004", ""));
            r.put("smsday", days.getOrDefault("101005", ""));
            r.put("currday", days.getOrDefault("101003", ""));
            r.put("democnt", demoNos.size());
            r.put("zzimcnt", CarSearchProcs.count(db, owner, "101001"));
            r.put("memocnt", CarSearchProcs.count(db, owner, "101002"));
            r.put("telcnt", CarSearchProcs.count(db, owner, "101004"));
            r.put("smscnt", CarSearchProcs.count(db, owner, "101005"));
            rows.add(r);
        }
        return Reply.ok(rows);
    }

    /**
     * The advertise page's save (V5/catalog/advertise_register.asp posts here, then calls the app's
     * DemoPhoto with the car): fields MobileIdx, DemoNo ("" new), DemoType (광고: on sale at once;
     * 전단지 / 견적서: kept off the search), CarNo, GradeCode, RegYM (yyyy-MM), Km, DemoAmt (만원),
     * Gas, AutoGbn, Color. Its reply names the car.
     */
    Reply registerCar(Call c) {
        Map<String, String> m = db.first("members", "mobileidx", c.field("MobileIdx"));
        if (m == null) return Reply.error(1, "로그인 후 이용하여 주시기 바랍니다.");
        if (m.get("certmobileno").isEmpty()) return Reply.error(2, "휴대폰 인증 후 등록하여 주시기 바랍니다.");
        if (c.field("CarNo").isEmpty()) return Reply.error(3, "차량번호를 입력하여 주시기 바랍니다.");
        Map<String, String> g = db.first("grades", "gradecode", c.field("GradeCode"));
        if (g == null) return Reply.error(4, "차종을 선택하여 주시기 바랍니다.");
        if (!c.field("RegYM").matches("\\d{4}-\\d{2}")) return Reply.error(5, "최초등록일을 확인하여 주시기 바랍니다.");
        if (CarSearchProcs.number(c.field("Km")) < 0 || CarSearchProcs.number(c.field("DemoAmt")) < 0) return Reply.error(6, "주행거리와 가격은 숫자로 입력하여 주시기 바랍니다.");
        Map<String, String> values = Db.values("mobileidx", m.get("mobileidx"), "makercode", g.get("makercode"), "classcode", g.get("classcode"),
                "carcode", g.get("carcode"), "modelcode", g.get("modelcode"), "gradecode", g.get("gradecode"), "yy", c.field("RegYM").substring(0, 4),
                "regym", c.field("RegYM"), "km", String.valueOf(CarSearchProcs.number(c.field("Km"))),
                "demoamt", String.valueOf(CarSearchProcs.number(c.field("DemoAmt"))), "gas", c.field("Gas"), "autogbn", c.field("AutoGbn"),
                "color", c.field("Color"), "carno", c.field("CarNo"));
        String demoNo = c.field("DemoNo");
        if (demoNo.isEmpty()) {
            values.putAll(Db.values("usekind", "자가용", "cattopcode", "", "catcode", "", "photos", "", "kbseq", "0",
                    "demogbn", c.field("DemoType").equals("광고") ? "광고중" : "광고보류", "demoday", LocalDate.now().toString(), "checkno", ""));
            demoNo = db.insert("cars", "demono", values).get("demono");
        } else {
            final String no = demoNo;
            if (db.where("cars", r -> r.get("demono").equals(no) && r.get("mobileidx").equals(m.get("mobileidx"))).isEmpty()) {
                return Reply.error(7, "본인이 등록한 차량만 수정할 수 있습니다.");
            }
            db.update("cars", r -> r.get("demono").equals(no), values);
        }
        return Reply.ok(row("demono", demoNo));
    }

    /**
     * Query MobileIdx, DemoNo, ImageFlag (20 slots: U = a photo uploaded in this save, else the
     * slot keeps its photo), AttachName (the uploaded files, comma-separated, in slot order): sets the
     * car's photos. The reply carries errcode/errmsg in Rss[0] as the photo screen reads it.
     */
    Reply movePhotos(Call c) {
        Map<String, String> car = db.first("cars", "demono", c.field("DemoNo"));
        String flags = c.field("ImageFlag");
        List<String> names = new ArrayList<>();
        for (String n : c.field("AttachName").split(",")) if (!n.isEmpty()) names.add(n);
        Map<String, Object> r;
        if (car == null || !car.get("mobileidx").equals(c.field("MobileIdx"))) r = row("errcode", "1", "errmsg", "본인이 등록한 차량만 수정할 수 있습니다.");
        else if (flags.length() != 20 || flags.replace("U", "").length() != 20 - names.size()) r = row("errcode", "2", "errmsg", "사진 정보가 올바르지 않습니다.");
        else {
            List<String> old = car.get("photos").isEmpty() ? List.of() : Arrays.asList(car.get("photos").split(";"));
            List<String> photos = new ArrayList<>();
            int next = 0;
            String missing = null;
            for (int i = 0; i < 20; i++) {
                if (flags.charAt(i) == 'U') {
                    File uploaded = new File(backend.uploads, names.get(next++));
                    if (!uploaded.isFile()) {
                        missing = uploaded.getName();
                        continue;
                    }
                    try {
                        // moved from the member's upload name to the car's own photo
                        photos.add("https://files.example" + backend.store("car" + car.get("demono") + "_" + (i + 1) + ".jpg", Files.readAllBytes(uploaded.toPath())));
                    } catch (IOException e) {
                        missing = uploaded.getName();
                    }
                } else if (i < old.size()) {
                    photos.add(old.get(i));
                }
            }
            if (missing != null) r = row("errcode", "3", "errmsg", "전송되지 않은 사진이 있습니다. (" + missing + ")");
            else {
                db.update("cars", x -> x.get("demono").equals(car.get("demono")), Db.values("photos", String.join(";", photos)));
                r = row("errcode", "0", "errmsg", "");
            }
        }
        return Reply.ok(r);
    }
}
