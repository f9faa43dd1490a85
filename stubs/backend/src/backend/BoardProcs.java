/*
 * Backend replacement (see Backend.java): dealer board posts and their photos (isp_TmBoardInfo_Q,
 * V5/Community/Board_A.asp; the photos come through ImgUp.aspx, SettingProcs), the "more" menu (isp_MtSystemMoreInfo_Q),
 * sell-my-car requests (isp_CarMasterSearch_Q, isp_KBCarAuctionRegi) and dealers' quotes on them
 * (isp_KBCarAuctionPriceSearch, isp_KBCarAuctionPriceSave).
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static backend.Backend.row;

public class BoardProcs implements Backend.Procs {
    static final String DEALER_BOARD = "112004";
    static final String CAR_NO = "\\d{2,3}[가-힣]\\d{4}";
    static final List<String> OPTIONS = Arrays.asList("001", "002", "003", "004", "005", "006", "007", "008", "009");

    Db db;
    File uploads;

    @Override
    public void register(Backend b) {
        db = b.db;
        uploads = b.uploads;
        b.proc("isp_TmBoardInfo_Q", this::boardInfo);
        b.page("/V5/Community/Board_A.asp", (c, ex) -> Backend.send(ex, 200, "application/json; charset=utf-8", saveBoard(c).toJson()));
        b.proc("isp_MtSystemMoreInfo_Q", this::moreMenu);
        b.proc("isp_CarMasterSearch_Q", this::carMaster);
        b.proc("isp_KBCarAuctionRegi", this::auctionRegi);
        b.proc("isp_KBCarAuctionPriceSearch", this::priceSearch);
        b.proc("isp_KBCarAuctionPriceSave", this::priceSave);
    }

    /** Param: MobileIdx | BoardID. A new post (no BoardID) gets one row naming the writer. */
    Reply boardInfo(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null) return Reply.error(1, "로그인 후 이용하여 주시기 바랍니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        if (c.p(1).isEmpty() || c.p(1).equals("0")) {
            rows.add(row("attachurl", "", "attachname", "", "reginame", m.get("username"), "appkindname", m.get("appkindname"),
                    "boardtitle", "", "boardcontent", ""));
            return Reply.ok(rows);
        }
        Map<String, String> post = db.first("boards", "boardid", c.p(1));
        if (post == null) return Reply.error(2, "삭제되었거나 없는 게시물입니다.");
        if (!post.get("mobileidx").equals(m.get("mobileidx"))) return Reply.error(3, "본인이 작성한 글만 수정할 수 있습니다.");
        List<Map<String, String>> attachments = db.where("boardattach", r -> r.get("boardid").equals(post.get("boardid")));
        attachments.sort((x, y) -> Integer.parseInt(x.get("attachorder")) - Integer.parseInt(y.get("attachorder")));
        if (attachments.isEmpty()) attachments.add(Db.values("attachname", ""));
        for (Map<String, String> a : attachments) {
            String name = a.get("attachname");
            rows.add(row("attachurl", name.isEmpty() ? "" : "https://" + c.host + "/uploads/" + name, "attachname", name.isEmpty() ? "" : "/" + name,
                    "reginame", m.get("username"), "appkindname", m.get("appkindname"),
                    "boardtitle", post.get("boardtitle"), "boardcontent", post.get("boardcontent")));
        }
        return Reply.ok(rows);
    }

    /** The save result travels in Rss[0] (errcode, errmsg), as the client reads it. */
    static Reply saveResult(int code, String message) {
        return Reply.ok(row("errcode", String.valueOf(code), "errmsg", message));
    }

    /** Query: ecd IN/UP, BoardClass, BoardID, BoardTitle, BoardContent, MobileIdx, AttachName "a;b;", AttachOrder "1;2;". */
    Reply saveBoard(Call c) {
        Map<String, String> m = db.member(c.field("MobileIdx"));
        if (m == null) return saveResult(1, "로그인 후 이용하여 주시기 바랍니다.");
        if (!DEALER_BOARD.equals(c.field("BoardClass"))) return saveResult(2, "게시판 구분이 올바르지 않습니다.");
        String ecd = c.field("ecd");
        if (!ecd.equals("IN") && !ecd.equals("UP")) return saveResult(2, "처리 구분이 올바르지 않습니다.");
        if (c.field("BoardTitle").trim().isEmpty()) return saveResult(3, "제목을 입력하세요.");
        if (c.field("BoardContent").trim().isEmpty()) return saveResult(3, "내용을 입력하세요.");
        List<String> names = split(c.field("AttachName"));
        List<String> orders = split(c.field("AttachOrder"));
        if (names.size() != orders.size()) return saveResult(4, "첨부 사진 정보가 올바르지 않습니다.");
        for (String name : names) {
            if (!new File(uploads, name).isFile()) return saveResult(4, "전송되지 않은 사진이 있습니다. (" + name + ")");
        }
        String boardId;
        if (ecd.equals("IN")) {
            boardId = db.insert("boards", "boardid", Db.values("boardclass", DEALER_BOARD, "mobileidx", m.get("mobileidx"),
                    "boardtitle", c.field("BoardTitle"), "boardcontent", c.field("BoardContent"), "regiday", LocalDate.now().toString())).get("boardid");
        } else {
            boardId = c.field("BoardID");
            Map<String, String> post = db.first("boards", "boardid", boardId);
            if (post == null) return saveResult(5, "삭제되었거나 없는 게시물입니다.");
            if (!post.get("mobileidx").equals(m.get("mobileidx"))) return saveResult(5, "본인이 작성한 글만 수정할 수 있습니다.");
            db.update("boards", r -> r.get("boardid").equals(boardId), Db.values("boardtitle", c.field("BoardTitle"), "boardcontent", c.field("BoardContent")));
            db.delete("boardattach", r -> r.get("boardid").equals(boardId));
        }
        for (int i = 0; i < names.size(); i++) {
            db.insert("boardattach", null, Db.values("boardid", boardId, "attachorder", orders.get(i), "attachname", names.get(i)));
        }
        return saveResult(0, "");
    }

    static List<String> split(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(";")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /** Param: MobileIdx (empty for a visitor) | uuid. One row per "more" button; row 0 carries the counters. */
    Reply moreMenu(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (!c.p(0).isEmpty() && m == null) return Reply.error(1, "등록되지 않은 회원입니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> s : db.all("systemmore")) {
            boolean kindOk = s.get("appkinds").isEmpty() || (m != null && Arrays.asList(s.get("appkinds").split(";")).contains(m.get("appkind")));
            rows.add(row("menuseq", s.get("menuseq"), "menutitle", s.get("menutitle"),
                    "viewyn", s.get("viewyn").equals("Y") && kindOk ? "Y" : "N",
                    "openyn", s.get("needlogin").equals("Y") && m == null ? "N" : "Y"));
        }
        if (rows.isEmpty()) return Reply.ok(rows);
        rows.get(0).put("noticecnt", String.valueOf(db.all("notices").size()));
        rows.get(0).put("couponcnt", String.valueOf(m == null ? 0
                : db.where("coupons", r -> r.get("mobileidx").equals(m.get("mobileidx")) && r.get("usedyn").equals("N")).size()));
        return Reply.ok(rows);
    }

    static final String[] MASTER_KEYS = {"carseq", "makercode", "makername", "classcode", "classname", "carcode", "carname",
            "modelcode", "modelname", "gradecode", "gradename"};

    /** Param: CarNo. A registered number gives its master data; an unknown one an empty row (picked by hand). */
    Reply carMaster(Call c) {
        String carNo = c.p(0).replace(" ", "");
        if (!carNo.matches(CAR_NO)) return Reply.error(1, "차량번호 형식이 올바르지 않습니다. (예: 12가3456)");
        Map<String, String> car = db.first("carmaster", "carno", carNo);
        Map<String, Object> r = row();
        for (String k : MASTER_KEYS) r.put(k, car == null ? "" : car.get(k));
        return Reply.ok(r);
    }

    /** Param: Info | AltInfo | CarNo | Km | options "001,003" | CarSeq | Maker | Class | Car | Model | Grade | GPS1 | GPS2. */
    Reply auctionRegi(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null) return Reply.error(1, "로그인 후 이용하여 주시기 바랍니다.");
        String carNo = c.p(2).replace(" ", "");
        if (!carNo.matches(CAR_NO)) return Reply.error(2, "차량번호 형식이 올바르지 않습니다.");
        if (!c.p(3).matches("[1-9]\\d{0,6}")) return Reply.error(3, "주행거리를 확인하세요.");
        for (String opt : c.p(4).split(",")) {
            if (!opt.isEmpty() && !OPTIONS.contains(opt)) return Reply.error(4, "옵션 코드가 올바르지 않습니다. (" + opt + ")");
        }
        if (!c.p(5).isEmpty()) {
            Map<String, String> car = db.first("carmaster", "carno", carNo);
            if (car == null || !car.get("carseq").equals(c.p(5))) return Reply.error(5, "차량 정보가 일치하지 않습니다.");
        } else if (c.p(6).isEmpty()) {
            return Reply.error(5, "제조사를 선택하세요.");
        }
        String idx = m.get("mobileidx");
        if (!db.where("auctions", r -> r.get("mobileidx").equals(idx) && r.get("carno").equals(carNo) && r.get("auctionstate").equals("견적신청")).isEmpty()) {
            return Reply.error(6, "이미 견적 신청중인 차량입니다.");
        }
        Map<String, String> saved = db.insert("auctions", "consseq", Db.values("mobileidx", idx, "deviceid", c.p(1), "carno", carNo,
                "auctionkm", c.p(3), "auctionopt", c.p(4), "carseq", c.p(5), "makercode", c.p(6), "classcode", c.p(7), "carcode", c.p(8),
                "modelcode", c.p(9), "gradecode", c.p(10), "gpsaddress1", c.p(11), "gpsaddress2", c.p(12),
                "auctionstate", "견적신청", "reqstate", "평가대기", "regiday", LocalDate.now().toString()));
        return Reply.ok(row("consseq", saved.get("consseq")));
    }

    /** Param: Info | AltInfo | ConsSeq: the request's state and this dealer's quote on it (price "0" when none). */
    Reply priceSearch(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null) return Reply.error(1, "로그인 후 이용하여 주시기 바랍니다.");
        Map<String, String> a = db.first("auctions", "consseq", c.p(2));
        if (a == null) return Reply.error(2, "없는 견적 요청입니다.");
        List<Map<String, String>> quote = db.where("auctionprices", r -> r.get("consseq").equals(c.p(2)) && r.get("mobileidx").equals(m.get("mobileidx")));
        return Reply.ok(row("price", quote.isEmpty() ? "0" : quote.get(0).get("price"), "contents", quote.isEmpty() ? "" : quote.get(0).get("contents"),
                "auctionstate", a.get("auctionstate"), "reqstate", a.get("reqstate")));
    }

    /** Param: Info | AltInfo | ConsSeq | Price | Contents. One quote per dealer while the request is open. */
    Reply priceSave(Call c) {
        Map<String, String> m = db.member(c.p(0));
        if (m == null) return Reply.error(1, "로그인 후 이용하여 주시기 바랍니다.");
        if (m.get("appkind").equals("00003000")) return Reply.error(2, "딜러회원만 견적을 등록할 수 있습니다.");
        Map<String, String> a = db.first("auctions", "consseq", c.p(2));
        if (a == null) return Reply.error(3, "없는 견적 요청입니다.");
        if (!a.get("auctionstate").equals("견적신청")) return Reply.error(4, "견적 접수가 마감된 요청입니다.");
        if (!c.p(3).matches("[1-9]\\d{0,9}")) return Reply.error(5, "견적금액을 확인하세요.");
        if (c.p(4).isEmpty()) return Reply.error(5, "내용을 입력하세요.");
        String idx = m.get("mobileidx");
        if (!db.where("auctionprices", r -> r.get("consseq").equals(c.p(2)) && r.get("mobileidx").equals(idx)).isEmpty()) {
            return Reply.error(6, "이미 견적을 등록하셨습니다.");
        }
        db.insert("auctionprices", null, Db.values("consseq", c.p(2), "mobileidx", idx, "price", c.p(3), "contents", c.p(4),
                "regiday", LocalDate.now().toString()));
        return Reply.ok(row("ConsSeq", c.p(2)));
    }
}
