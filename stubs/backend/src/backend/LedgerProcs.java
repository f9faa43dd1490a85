/*
 * Backend replacement (see Backend.java): the dealer ledger (매매장부, menu 1020) — a member's
 * ledger cars, their income and expense lines, the buyers and sellers in the customer book, the
 * period report, and the ledger's code lists of isp_CarModel_Q (regiyymm, bookmoney). Every row
 * belongs to one member (mobileidx): a member sees and changes only their own.
 */
package backend;

import backend.Backend.Call;
import backend.Backend.Reply;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static backend.Backend.row;

public class LedgerProcs implements Backend.Procs {
    Db db;

    @Override
    public void register(Backend b) {
        db = b.db;
        b.proc("isp_BookCarList", this::carList);
        b.proc("isp_BookCarSearch", this::carSearch);
        b.proc("isp_BookCarSave", this::carSave);
        b.proc("isp_BookCarDelete", this::carDelete);
        b.proc("isp_BookMoneyList", this::moneyList);
        b.proc("isp_BookMoneySearch", this::moneySearch);
        b.proc("isp_BookMoneySave", this::moneySave);
        b.proc("isp_BookMoneyDelete", this::moneyDelete);
        b.proc("isp_BookManageList", this::manageList);
        b.proc("isp_BookCarCustomerSearch", this::carCustomerSearch);
        b.proc("isp_BookCustomerSave", this::customerSave);
        b.proc("isp_BookCustomerList", this::customerList);
        b.proc("isp_BookCustomerCarList", this::customerCarList);
        b.proc("isp_BookCustomerDelete", this::customerDelete);
        b.mode("isp_CarModel_Q", 0, "regiyymm", c -> yearMonths());
        b.mode("isp_CarModel_Q", 0, "demosearch", this::demoSearch);
        b.mode("isp_CarModel_Q", 0, "carnosearch", this::carNoSearch);
        b.mode("isp_CarModel_Q", 0, "bookmoney", c -> Reply.ok(rows(db.all("bookmoneyitems"), "groupcode", "codename")));
    }

    static List<Map<String, Object>> rows(List<Map<String, String>> from, String... keys) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> r : from) {
            Map<String, Object> o = row();
            for (String k : keys) o.put(k, r.get(k));
            out.add(o);
        }
        return out;
    }

    static Reply noMember() {
        return Reply.error(1, "로그인 후 이용하여 주시기 바랍니다.");
    }

    Map<String, String> car(String mobileIdx, String bookSeq) {
        List<Map<String, String>> found = db.where("bookcars", r -> r.get("mobileidx").equals(mobileIdx) && r.get("bookseq").equals(bookSeq));
        return found.isEmpty() ? null : found.get(0);
    }

    Map<String, String> customer(String mobileIdx, String custSeq) {
        List<Map<String, String>> found = db.where("bookcustomers", r -> r.get("mobileidx").equals(mobileIdx) && r.get("custseq").equals(custSeq));
        return found.isEmpty() ? null : found.get(0);
    }

    static long amount(String s) {
        try {
            return Long.parseLong(s.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static boolean isDay(String s) {
        try {
            LocalDate.parse(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Income and expense of one ledger car, summed from its lines: {in, out}. */
    long[] sums(String bookSeq) {
        long in = 0, out = 0;
        for (Map<String, String> m : db.where("bookmoney", r -> r.get("bookseq").equals(bookSeq))) {
            if (m.get("moneygbn").equals("수입")) in += amount(m.get("moneyamt"));
            else out += amount(m.get("moneyamt"));
        }
        return new long[]{in, out};
    }

    /** Names of the car's codes from the car code tree (makers, grades): maker, class, car, model, grade. */
    String[] names(Map<String, String> c) {
        Map<String, String> m = db.first("makers", "makercode", c.get("makercode"));
        Map<String, String> cl = db.first("grades", "classcode", c.get("classcode"));
        Map<String, String> ca = db.first("grades", "carcode", c.get("carcode"));
        Map<String, String> mo = db.first("grades", "modelcode", c.get("modelcode"));
        Map<String, String> g = db.first("grades", "gradecode", c.get("gradecode"));
        return new String[]{m == null ? "" : m.get("makername"), cl == null ? "" : cl.get("classname"), ca == null ? "" : ca.get("carname"),
                mo == null ? "" : mo.get("modelname"), g == null ? "" : g.get("gradename")};
    }

    /** The ledger car as the list, detail and customer screens show it. */
    Map<String, Object> carRow(Map<String, String> c) {
        String[] n = names(c);
        long[] s = sums(c.get("bookseq"));
        String yymm = c.get("yymm");
        String year = yymm.length() >= 4 ? yymm.substring(0, 4) : "";
        String month = yymm.length() >= 6 ? yymm.substring(4, 6) : "";
        StringBuilder line1 = new StringBuilder();
        if (!year.isEmpty()) line1.append(year).append("년").append(month.isEmpty() ? "" : month + "월").append("식 · ");
        if (!c.get("km").isEmpty()) line1.append(String.format("%,d", amount(c.get("km")))).append("km · ");
        line1.append(c.get("buygbn"));
        Map<String, String> demo = c.get("demono").isEmpty() ? null : db.first("cars", "demono", c.get("demono"));
        return row("bookseq", c.get("bookseq"), "carname", String.join(" ", n[0], n[2]).trim(), "cartitle",
                String.join(" ", n[0], n[3], n[4]).trim(), "carno", c.get("carno"), "demono", c.get("demono"),
                "demotype", c.get("salecustseq").equals("0") ? "보유중" : "판매완료", "regiday", c.get("regiday"),
                "carprice", demo == null ? "" : CarSearchProcs.price(demo), "line1", line1.toString(),
                "inamt", String.valueOf(s[0]), "outamt", String.valueOf(s[1]), "benefit", String.valueOf(s[0] - s[1]),
                "buycustseq", c.get("buycustseq"), "salecustseq", c.get("salecustseq"),
                "carimg", demo == null || demo.get("photos").isEmpty() ? "" : demo.get("photos").split(";")[0],
                "makercode", c.get("makercode"), "classcode", c.get("classcode"), "carcode", c.get("carcode"),
                "modelcode", c.get("modelcode"), "gradecode", c.get("gradecode"), "makername", n[0], "classname", n[1],
                "modelname", n[3], "gradename", n[4], "buygbn", c.get("buygbn"), "yymm", yymm,
                "year", year, "month", month, "km", c.get("km"));
    }

    /** Param: Info | FromDay | ToDay | Sort (30 newest first, 31 oldest first); empty days: this month. */
    Reply carList(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        String from = c.p(1).isEmpty() ? LocalDate.now().withDayOfMonth(1).toString() : c.p(1);
        String to = c.p(2).isEmpty() ? LocalDate.now().toString() : c.p(2);
        if (!isDay(from) || !isDay(to)) return Reply.error(2, "조회기간을 확인하여 주시기 바랍니다.");
        List<Map<String, String>> cars = db.where("bookcars", r -> r.get("mobileidx").equals(c.p(0))
                && r.get("regiday").compareTo(from) >= 0 && r.get("regiday").compareTo(to) <= 0);
        Comparator<Map<String, String>> byDay = Comparator.comparing((Map<String, String> r) -> r.get("regiday"))
                .thenComparing(r -> Long.parseLong(r.get("bookseq")));
        cars.sort(c.p(3).equals("31") ? byDay : byDay.reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> car : cars) {
            Map<String, Object> r = carRow(car);
            if (rows.isEmpty()) {
                r.put("fromday", from);
                r.put("today", to);
            }
            rows.add(r);
        }
        return Reply.ok(rows);
    }

    /** Param: Info | BookSeq. The detail screen's car (carname here is the car's own name). */
    Reply carSearch(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        Map<String, String> car = car(c.p(0), c.p(1));
        if (car == null) return Reply.error(3, "장부에 없는 차량입니다.");
        Map<String, Object> r = carRow(car);
        r.put("carname", names(car)[2]);
        return Reply.ok(r);
    }

    /** Param: Info | BookSeq ("" new) | DemoNo | CarNo | RegiDay | BuyGbn | Maker | Class | Car | Model | Grade | YYMM | Km. */
    Reply carSave(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        if (c.p(3).isEmpty()) return Reply.error(4, "차량번호를 입력하여 주시기 바랍니다.");
        if (c.p(6).isEmpty()) return Reply.error(5, "제조사를 선택하여 주시기 바랍니다.");
        if (!isDay(c.p(4))) return Reply.error(6, "등록일자를 확인하여 주시기 바랍니다.");
        if (!c.p(12).isEmpty() && amount(c.p(12)) < 0) return Reply.error(7, "주행거리를 숫자로 입력하여 주시기 바랍니다.");
        Map<String, String> values = Db.values("demono", c.p(2), "carno", c.p(3), "regiday", c.p(4), "buygbn", c.p(5),
                "makercode", c.p(6), "classcode", c.p(7), "carcode", c.p(8), "modelcode", c.p(9), "gradecode", c.p(10),
                "yymm", c.p(11), "km", c.p(12));
        if (c.p(1).isEmpty()) {
            values.put("mobileidx", c.p(0));
            values.put("buycustseq", "0");
            values.put("salecustseq", "0");
            return Reply.ok(row("bookseq", db.insert("bookcars", "bookseq", values).get("bookseq")));
        }
        if (car(c.p(0), c.p(1)) == null) return Reply.error(3, "장부에 없는 차량입니다.");
        db.update("bookcars", r -> r.get("bookseq").equals(c.p(1)), values);
        return Reply.ok(row("bookseq", c.p(1)));
    }

    /** Param: Info | BookSeq: the car and its lines. */
    Reply carDelete(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        if (car(c.p(0), c.p(1)) == null) return Reply.error(3, "장부에 없는 차량입니다.");
        db.delete("bookmoney", r -> r.get("bookseq").equals(c.p(1)));
        db.delete("bookcars", r -> r.get("bookseq").equals(c.p(1)));
        return Reply.ok(new ArrayList<>());
    }

    Map<String, Object> moneyRow(Map<String, String> m) {
        boolean in = m.get("moneygbn").equals("수입");
        String remark = m.get("itemname") + (m.get("remark").isEmpty() ? "" : " · " + m.get("remark"));
        return row("bookseq", m.get("bookseq"), "moneyseq", m.get("moneyseq"), "regiday", m.get("regiday"), "moneygbn", m.get("moneygbn"),
                "inamt", in ? m.get("moneyamt") : "0", "outamt", in ? "0" : m.get("moneyamt"), "remark", remark);
    }

    /** Param: Info | BookSeq: the car's lines by day. */
    Reply moneyList(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        if (car(c.p(0), c.p(1)) == null) return Reply.error(3, "장부에 없는 차량입니다.");
        List<Map<String, String>> lines = db.where("bookmoney", r -> r.get("bookseq").equals(c.p(1)));
        lines.sort(Comparator.comparing(r -> r.get("regiday")));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> m : lines) rows.add(moneyRow(m));
        return Reply.ok(rows);
    }

    Map<String, String> line(String mobileIdx, String moneySeq) {
        List<Map<String, String>> found = db.where("bookmoney", r -> r.get("mobileidx").equals(mobileIdx) && r.get("moneyseq").equals(moneySeq));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Param: Info | MoneySeq. */
    Reply moneySearch(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        Map<String, String> m = line(c.p(0), c.p(1));
        if (m == null) return Reply.error(8, "등록되지 않은 내역입니다.");
        return Reply.ok(row("moneyseq", m.get("moneyseq"), "regiday", m.get("regiday"), "moneygbn", m.get("moneygbn"),
                "moneyamt", m.get("moneyamt"), "itemname", m.get("itemname"), "remark", m.get("remark")));
    }

    /**
     * Param: Info | BookSeq (empty on an edit: the car is the line's) | MoneySeq ("" new) | MoneyGbn
     * (수입/지출) | ItemName | MoneyAmt | Remark | RegiDay.
     */
    Reply moneySave(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        Map<String, String> line = line(c.p(0), c.p(2));
        if (!c.p(2).isEmpty() && line == null) return Reply.error(8, "등록되지 않은 내역입니다.");
        if (car(c.p(0), line == null ? c.p(1) : line.get("bookseq")) == null) return Reply.error(3, "장부에 없는 차량입니다.");
        if (!c.p(3).equals("수입") && !c.p(3).equals("지출")) return Reply.error(9, "수입/지출 구분을 선택하여 주시기 바랍니다.");
        String group = c.p(3).equals("수입") ? "207" : "206";
        if (db.where("bookmoneyitems", r -> r.get("groupcode").equals(group) && r.get("codename").equals(c.p(4))).isEmpty()) {
            return Reply.error(10, "항목을 선택하여 주시기 바랍니다.");
        }
        if (amount(c.p(5)) <= 0) return Reply.error(11, "금액을 확인하여 주시기 바랍니다.");
        if (!isDay(c.p(7))) return Reply.error(6, "등록일자를 확인하여 주시기 바랍니다.");
        Map<String, String> values = Db.values("moneygbn", c.p(3), "itemname", c.p(4), "moneyamt", String.valueOf(amount(c.p(5))),
                "remark", c.p(6), "regiday", c.p(7));
        if (c.p(2).isEmpty()) {
            values.put("bookseq", c.p(1));
            values.put("mobileidx", c.p(0));
            return Reply.ok(row("moneyseq", db.insert("bookmoney", "moneyseq", values).get("moneyseq")));
        }
        db.update("bookmoney", r -> r.get("moneyseq").equals(c.p(2)), values);
        return Reply.ok(row("moneyseq", c.p(2)));
    }

    /** Param: Info | MoneySeq. */
    Reply moneyDelete(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        if (line(c.p(0), c.p(1)) == null) return Reply.error(8, "등록되지 않은 내역입니다.");
        db.delete("bookmoney", r -> r.get("moneyseq").equals(c.p(1)));
        return Reply.ok(new ArrayList<>());
    }

    /** Param: Info | FromDay | ToDay: every line of the member in the period; row 0 carries the sums. */
    Reply manageList(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        String from = c.p(1).isEmpty() ? LocalDate.now().withDayOfMonth(1).toString() : c.p(1);
        String to = c.p(2).isEmpty() ? LocalDate.now().toString() : c.p(2);
        if (!isDay(from) || !isDay(to)) return Reply.error(2, "조회기간을 확인하여 주시기 바랍니다.");
        List<Map<String, String>> lines = db.where("bookmoney", r -> r.get("mobileidx").equals(c.p(0))
                && r.get("regiday").compareTo(from) >= 0 && r.get("regiday").compareTo(to) <= 0);
        lines.sort(Comparator.comparing(r -> r.get("regiday")));
        long in = 0, out = 0;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> m : lines) {
            Map<String, Object> r = moneyRow(m);
            in += amount((String) r.get("inamt"));
            out += amount((String) r.get("outamt"));
            rows.add(r);
        }
        if (!rows.isEmpty()) {
            rows.get(0).put("inamtsum", String.valueOf(in));
            rows.get(0).put("outamtsum", String.valueOf(out));
            rows.get(0).put("benefitsum", String.valueOf(in - out));
            rows.get(0).put("fromday", from);
            rows.get(0).put("today", to);
        }
        return Reply.ok(rows);
    }

    static String side(String custGbn) {
        return custGbn.equals("매입") ? "buycustseq" : custGbn.equals("판매") ? "salecustseq" : null;
    }

    /** Param: Info | BookSeq | CustGbn (매입 seller / 판매 buyer): the car and the customer on that side, if any. */
    Reply carCustomerSearch(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        Map<String, String> car = car(c.p(0), c.p(1));
        if (car == null) return Reply.error(3, "장부에 없는 차량입니다.");
        String side = side(c.p(2));
        if (side == null) return Reply.error(12, "매입/판매 구분이 올바르지 않습니다.");
        Map<String, Object> r = carRow(car);
        Map<String, String> cust = customer(c.p(0), car.get(side));
        Map<String, Object> out = row("carno", r.get("carno"), "demono", r.get("demono"), "demotype", r.get("demotype"),
                "regiday", r.get("regiday"), "carimg", r.get("carimg"), "carname", r.get("cartitle"), "carprice", r.get("carprice"),
                "line1", r.get("line1"), "custseq", cust == null ? "" : cust.get("custseq"), "custname", cust == null ? "" : cust.get("custname"),
                "custhand", cust == null ? "" : cust.get("custhand"), "custemail", cust == null ? "" : cust.get("custemail"),
                "custmemo", cust == null ? "" : cust.get("custmemo"));
        return Reply.ok(out);
    }

    /**
     * Param: Info | BookSeq | CustSeq | CustGbn | CustName | CustHand | CustEMail | CustMemo. A new
     * customer (no CustSeq) goes into the book; with a BookSeq the customer is attached to that car on
     * the CustGbn side (an existing customer picked from the book is attached as they are).
     */
    Reply customerSave(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        if (c.p(4).isEmpty()) return Reply.error(13, "고객명을 입력하여 주시기 바랍니다.");
        if (!c.p(5).replaceAll("[0-9-]", "").isEmpty() || c.p(5).replace("-", "").length() < 9) {
            return Reply.error(14, "연락처를 확인하여 주시기 바랍니다.");
        }
        Map<String, String> car = c.p(1).isEmpty() ? null : car(c.p(0), c.p(1));
        if (!c.p(1).isEmpty() && car == null) return Reply.error(3, "장부에 없는 차량입니다.");
        String side = side(c.p(3));
        if (car != null && side == null) return Reply.error(12, "매입/판매 구분이 올바르지 않습니다.");
        String custSeq = c.p(2);
        Map<String, String> values = Db.values("custname", c.p(4), "custhand", c.p(5), "custemail", c.p(6), "custmemo", c.p(7));
        if (custSeq.isEmpty() || custSeq.equals("0")) {
            values.put("mobileidx", c.p(0));
            values.put("inday", LocalDate.now().toString());
            custSeq = db.insert("bookcustomers", "custseq", values).get("custseq");
        } else if (customer(c.p(0), custSeq) == null) {
            return Reply.error(15, "등록되지 않은 고객입니다.");
        } else {
            final String seq = custSeq;
            db.update("bookcustomers", r -> r.get("custseq").equals(seq), values);
        }
        if (car != null) db.update("bookcars", r -> r.get("bookseq").equals(c.p(1)), Db.values(side, custSeq));
        return Reply.ok(row("custseq", custSeq));
    }

    /** Param: Info | name (part; empty: all): the member's customers with their bought/sold car counts. */
    Reply customerList(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> cust : db.where("bookcustomers", r -> r.get("mobileidx").equals(c.p(0)) && r.get("custname").contains(c.p(1)))) {
            String seq = cust.get("custseq");
            int buy = db.where("bookcars", r -> r.get("mobileidx").equals(c.p(0)) && r.get("buycustseq").equals(seq)).size();
            int sale = db.where("bookcars", r -> r.get("mobileidx").equals(c.p(0)) && r.get("salecustseq").equals(seq)).size();
            rows.add(row("custseq", seq, "custname", cust.get("custname"), "custhand", cust.get("custhand"), "custemail", cust.get("custemail"),
                    "custmemo", cust.get("custmemo"), "buy", String.valueOf(buy), "sale", String.valueOf(sale), "imgurl", ""));
        }
        return Reply.ok(rows);
    }

    /** Param: Info | CustSeq: the customer's cars; a customer without cars gets one row with an empty bookseq. */
    Reply customerCarList(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        Map<String, String> cust = customer(c.p(0), c.p(1));
        if (cust == null) return Reply.error(15, "등록되지 않은 고객입니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> car : db.where("bookcars", r -> r.get("mobileidx").equals(c.p(0))
                && (r.get("buycustseq").equals(c.p(1)) || r.get("salecustseq").equals(c.p(1))))) {
            Map<String, Object> r = carRow(car);
            rows.add(row("bookseq", r.get("bookseq"), "carname", r.get("carname"), "carno", r.get("carno"), "demotype", r.get("demotype"),
                    "carprice", r.get("carprice"), "line1", r.get("line1"), "regiday", r.get("regiday"),
                    "buy", car.get("buycustseq").equals(c.p(1)) ? "1" : "0", "sale", car.get("salecustseq").equals(c.p(1)) ? "1" : "0",
                    "carimg", r.get("carimg")));
        }
        if (rows.isEmpty()) rows.add(row("bookseq", "", "carname", "", "carno", "", "demotype", "", "carprice", "", "line1", "",
                "regiday", "", "buy", "0", "sale", "0", "carimg", ""));
        for (String k : new String[]{"inday", "custname", "custhand", "custemail", "custmemo"}) rows.get(0).put(k, cust.get(k));
        return Reply.ok(rows);
    }

    /** Param: Info | CustSeq [| BookSeq]: with a BookSeq the customer is only unlinked from that car, else removed from the book. */
    Reply customerDelete(Call c) {
        if (db.member(c.p(0)) == null) return noMember();
        if (customer(c.p(0), c.p(1)) == null) return Reply.error(15, "등록되지 않은 고객입니다.");
        if (!c.p(2).isEmpty()) {
            if (car(c.p(0), c.p(2)) == null) return Reply.error(3, "장부에 없는 차량입니다.");
            db.update("bookcars", r -> r.get("bookseq").equals(c.p(2)) && r.get("buycustseq").equals(c.p(1)), Db.values("buycustseq", "0"));
            db.update("bookcars", r -> r.get("bookseq").equals(c.p(2)) && r.get("salecustseq").equals(c.p(1)), Db.values("salecustseq", "0"));
            return Reply.ok(new ArrayList<>());
        }
        db.update("bookcars", r -> r.get("mobileidx").equals(c.p(0)) && r.get("buycustseq").equals(c.p(1)), Db.values("buycustseq", "0"));
        db.update("bookcars", r -> r.get("mobileidx").equals(c.p(0)) && r.get("salecustseq").equals(c.p(1)), Db.values("salecustseq", "0"));
        db.delete("bookcustomers", r -> r.get("custseq").equals(c.p(1)));
        return Reply.ok(new ArrayList<>());
    }

    /** The registration year and month choices: "년도"/"월" first (not chosen), then this year back 20 years, months 01-12. */
    Reply yearMonths() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("groupcode", "year", "codename", "년도"));
        for (int y = LocalDate.now().getYear(); y > LocalDate.now().getYear() - 20; y--) rows.add(row("groupcode", "year", "codename", String.valueOf(y)));
        rows.add(row("groupcode", "month", "codename", "월"));
        for (int m = 1; m <= 12; m++) rows.add(row("groupcode", "month", "codename", String.format("%02d", m)));
        return Reply.ok(rows);
    }

    /** Param: "demosearch" | DemoNo | CarSeq: an advertised car's number, codes, year and km for the ledger form. */
    Reply demoSearch(Call c) {
        Map<String, String> car = c.p(1).isEmpty() ? null : db.first("cars", "demono", c.p(1));
        if (car == null) return Reply.error(16, "차량정보를 찾을 수 없습니다.");
        String[] n = names(car);
        return Reply.ok(row("carno", car.get("carno"), "makercode", car.get("makercode"), "makername", n[0], "classcode", car.get("classcode"),
                "classname", n[1], "carcode", car.get("carcode"), "carname", n[2], "modelcode", car.get("modelcode"), "modelname", n[3],
                "gradecode", car.get("gradecode"), "gradename", n[4], "yymm", car.get("regym").replace("-", ""), "km", car.get("km")));
    }

    /** Param: "carnosearch" | CarNo (4 or more characters): advertised cars whose number contains it. */
    Reply carNoSearch(Call c) {
        String no = c.p(1).replace(" ", "");
        if (no.length() < 4) return Reply.error(17, "차량번호를 4자 이상 입력하여 주시기 바랍니다.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, String> car : db.where("cars", r -> r.get("carno").contains(no))) {
            rows.add(row("carname", CarSearchProcs.title(db, car), "line1", car.get("yy") + "년식 | " + CarSearchProcs.km(car),
                    "line2", car.get("demogbn"), "carno", car.get("carno"), "carprice", CarSearchProcs.price(car),
                    "demono", car.get("demono"), "carseq", ""));
        }
        return Reply.ok(rows);
    }
}
