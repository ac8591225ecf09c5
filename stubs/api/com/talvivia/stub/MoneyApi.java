/*
 * API stand-in, expenses, recurring expenses, cash counter, cashbox, payroll, staff, attendance, distribution, reports and the sales assistant.
 * Rows: expenses {category, amount, expense_date, note, by_name, user_id, recurring_id?, employee_id?, salary_payment_id?},
 * recurring {category, amount, freq monthly|weekly, day_of_month, day_of_week (0 = Saturday … 6 = Friday, as the
 * screen sends it), note, is_active, generated[] (dates already written as expenses)}, cash_counters {user_id,
 * opening_float, opened_at, status open|closed, expected, counted, difference, denominations, closed_at},
 * cashbox {type in|out, amount, category, label, note, entry_date, by_name} (Figures.cashboxBalance sums them),
 * cashbox_days {day, counted, difference, expected, denominations, closed_by_name, closed_at} (a row = a closed day),
 * salary_payments {user_id, amount, pay_date, period yyyy-MM, note} (each also written as an expense "কর্মচারীর বেতন"),
 * attendance {user_id, check_in, check_out ("" while open), check_in_lat/lng, check_out_lat/lng, hours},
 * employee_deposits {user_id, amount, method, note, deposit_date, by_name}, deposit_methods {name},
 * employee_stock {user_id, product_id, variant_id, qty, note, alloc_date, by_name} (allocations; what an employee
 * holds = allocated − sold by them + returned to them). An employee expense is an expense row with employee_id.
 * Staff are users {shop_id, role "staff", permissions, pin, mobile, designation, salary, is_active}; CoreApi's
 * login signs them in. Sales, refunds and purchases are read as SalesApi and SupplierApi write them: a sale's
 * net = total − refund_amount; its seller is user_id; its day is sale_date's first ten characters.
 */
package com.talvivia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import static com.talvivia.stub.ApiStub.owner;
import static com.talvivia.stub.ApiStub.perm;
import static com.talvivia.stub.ApiStub.row;
import static com.talvivia.stub.ApiStub.rowsWhere;
import static com.talvivia.stub.Figures.qty;
import static com.talvivia.stub.Figures.r2;
import static com.talvivia.stub.Figures.text;

final class MoneyApi {
    private MoneyApi() {}

    static final int PAGE = 20;
    static final String SALARY_HEAD = "কর্মচারীর বেতন";
    static final String GENERAL_HEAD = "সাধারণ";
    static final String[] WEEKDAYS = {"Saturday", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday"};

    static void register(ApiStub s) {
        s.on("expenses", MoneyApi::expenses);
        s.on("expense_save", MoneyApi::expenseSave);
        s.on("recurring_expenses", MoneyApi::recurring);
        s.on("cash_counter", MoneyApi::cashCounter);
        s.on("cashbox", MoneyApi::cashbox);
        s.on("cashbox_save", MoneyApi::cashboxSave);
        s.on("cashbox_close", MoneyApi::cashboxClose);
        s.on("cashbox_reopen", MoneyApi::cashboxReopen);
        s.on("cashbox_statement", MoneyApi::cashboxStatement);
        s.on("payroll", MoneyApi::payroll);
        s.on("staff", MoneyApi::staff);
        s.on("staff_save", MoneyApi::staffSave);
        s.on("staff_action", MoneyApi::staffAction);
        s.on("attendance", r -> attendance(r, r.session.userId));
        s.on("attendance_toggle", MoneyApi::attendanceToggle);
        s.on("employee_ledger", MoneyApi::employeeLedger);
        s.on("employee_expense", MoneyApi::employeeExpense);
        s.on("employee_deposit", MoneyApi::employeeDeposit);
        s.on("employee_summary", MoneyApi::employeeSummary);
        s.on("employee_sales_report", MoneyApi::employeeSalesReport);
        s.on("employee_stock", MoneyApi::employeeStock);
        s.on("deposit_methods", MoneyApi::depositMethods);
        s.on("reports", MoneyApi::reports);
        s.on("reports_v340", MoneyApi::reportsV340);
        s.on("full_report", MoneyApi::fullReport);
        s.on("sales_assistant", MoneyApi::salesAssistant);
    }

    // ---------- shared ----------

    /** The yyyy-MM-dd day of a row's date field (else its created_at). */
    static String day(JSONObject row, String key) {
        String d = row.optString(key, "");
        if (d.length() < 10) d = row.optString("created_at", "");
        return d.length() >= 10 ? d.substring(0, 10) : "";
    }

    static boolean in(String d, String from, String to) { return d.compareTo(from) >= 0 && d.compareTo(to) <= 0; }

    static boolean isDate(String s) {
        try { return s.matches("\\d{4}-\\d{2}-\\d{2}") && LocalDate.parse(s) != null; } catch (Exception e) { return false; }
    }

    static String userName(Store st, long id) {
        JSONObject u = st.user(id);
        return u == null ? "" : u.optString("name", "");
    }

    /** Who made a sale: its user's name, else the seller name stored on it. */
    static String sellerName(ApiStub.Req r, JSONObject sale) {
        String n = userName(r.store, sale.optLong("user_id"));
        return n.isEmpty() ? text(sale, "seller_name") : n;
    }

    /** The shop's staff (every user of the shop but its owner), oldest first. */
    static List<JSONObject> staffOf(ApiStub.Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : r.store.users())
            if (u.optLong("shop_id") == r.shopId() && !"owner".equals(u.optString("role"))) out.add(u);
        out.sort(Comparator.comparingLong(u -> u.optLong("id")));
        return out;
    }

    static JSONObject staffUser(ApiStub.Req r, long id) throws Exception {
        for (JSONObject u : staffOf(r)) if (u.optLong("id") == id) return u;
        throw new ApiStub.Fail(404, "staff member not found", "NOT_FOUND");
    }

    static List<JSONObject> liveSales(ApiStub.Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : r.store.rows(r.shopId(), "sales")) if (Figures.live(s)) out.add(s);
        return out;
    }

    static double net(JSONObject sale) { return r2(sale.optDouble("total", 0) - sale.optDouble("refund_amount", 0)); }

    static JSONObject product(ApiStub.Req r, long id) { return r.store.find(r.shopId(), "products", id); }

    static String itemName(ApiStub.Req r, JSONObject it) {
        String n = it.optString("name", "");
        if (!n.isEmpty()) return n;
        JSONObject p = product(r, it.optLong("product_id"));
        return p == null ? "" : p.optString("name", "");
    }

    // ---------- expenses ----------

    static JSONObject expenses(ApiStub.Req r) throws Exception {
        perm(r, "expenses");
        String month = r.str("month").isEmpty() ? Store.today().substring(0, 7) : r.str("month");
        int page = (int) Math.max(1, r.num("page"));
        List<JSONObject> rows = new ArrayList<>();
        TreeSet<String> cats = new TreeSet<>();
        double total = 0;
        for (JSONObject e : r.store.rows(r.shopId(), "expenses")) {
            cats.add(e.optString("category"));
            if (!day(e, "expense_date").startsWith(month)) continue;
            rows.add(e);
            total += e.optDouble("amount", 0);
        }
        rows.sort(Comparator.comparing((JSONObject e) -> day(e, "expense_date")).thenComparingLong(e -> e.optLong("id")).reversed());
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE; i < rows.size() && i < page * PAGE; i++) {
            JSONObject e = rows.get(i);
            items.put(ApiStub.copy(e, new JSONObject(), "id", "category", "amount").put("expense_date", day(e, "expense_date"))
                    .put("note", text(e, "note")).put("by_name", text(e, "by_name")));
        }
        return new JSONObject().put("month", month).put("items", items).put("month_total", r2(total))
                .put("categories", new JSONArray(cats)).put("has_more", rows.size() > page * PAGE).put("page", page);
    }

    static JSONObject expenseSave(ApiStub.Req r) throws Exception {
        perm(r, "expenses");
        String cat = r.str("category").trim(), date = r.str("expense_date").trim();
        double amount = r.dbl("amount");
        if (cat.isEmpty() || cat.length() > 100) throw new ApiStub.Fail("category is required (100 characters at most)");
        if (!(amount > 0)) throw new ApiStub.Fail("amount must be more than 0");
        if (date.isEmpty()) date = Store.today();
        if (!isDate(date)) throw new ApiStub.Fail("expense_date must be yyyy-MM-dd");
        JSONObject e = r.num("id") > 0 ? row(r, "expenses", r.num("id"), "expense")
                : r.store.insert(r.shopId(), "expenses", new JSONObject().put("by_name", r.userName()).put("user_id", r.session.userId));
        e.put("category", cat).put("amount", r2(amount)).put("expense_date", date).put("note", r.str("note").trim());
        return new JSONObject().put("id", e.getLong("id")).put("expense_date", date);
    }

    // ---------- recurring expenses ----------

    static String scheduleText(JSONObject s) {
        return "weekly".equals(s.optString("freq")) ? "Weekly, every " + WEEKDAYS[s.optInt("day_of_week") % 7]
                : "Monthly, day " + s.optInt("day_of_month", 1);
    }

    /** The latest day on or before today that the schedule falls on (Saturday = 0 in day_of_week). */
    static LocalDate lastOccurrence(JSONObject s, LocalDate today) {
        if ("weekly".equals(s.optString("freq"))) {
            int dow = (s.optInt("day_of_week") + 5) % 7 + 1; // 0 Saturday → 6, 1 Sunday → 7, 2 Monday → 1 …
            return today.with(TemporalAdjusters.previousOrSame(DayOfWeek.of(dow)));
        }
        int dom = s.optInt("day_of_month", 1);
        YearMonth ym = YearMonth.from(today);
        LocalDate d = ym.atDay(Math.min(dom, ym.lengthOfMonth()));
        if (d.isAfter(today)) { ym = ym.minusMonths(1); d = ym.atDay(Math.min(dom, ym.lengthOfMonth())); }
        return d;
    }

    static JSONObject recurring(ApiStub.Req r) throws Exception {
        perm(r, "expenses");
        List<JSONObject> rows = r.store.rows(r.shopId(), "recurring");
        String action = r.str("action");
        if ("list".equals(action) || action.isEmpty()) {
            JSONArray items = new JSONArray();
            for (JSONObject s : rows)
                items.put(ApiStub.copy(s, new JSONObject(), "id", "category", "amount", "freq", "day_of_month", "day_of_week", "is_active")
                        .put("note", text(s, "note")).put("schedule_text", scheduleText(s)));
            return new JSONObject().put("items", items);
        }
        if ("generate".equals(action)) {
            int n = 0;
            LocalDate today = LocalDate.now();
            for (JSONObject s : rows) {
                if (s.optInt("is_active", 1) != 1) continue;
                String d = lastOccurrence(s, today).toString();
                JSONArray done = s.optJSONArray("generated");
                if (done.toString().contains("\"" + d + "\"")) continue;
                done.put(d);
                r.store.insert(r.shopId(), "expenses", new JSONObject().put("category", s.getString("category"))
                        .put("amount", s.getDouble("amount")).put("expense_date", d).put("note", text(s, "note"))
                        .put("by_name", r.userName()).put("user_id", r.session.userId).put("recurring_id", s.getLong("id")));
                n++;
            }
            return new JSONObject().put("generated", n);
        }
        if ("save".equals(action)) {
            String cat = r.str("category").trim(), freq = r.str("freq");
            double amount = r.dbl("amount");
            if (cat.isEmpty() || !(amount > 0)) throw new ApiStub.Fail("category and an amount above 0 are required");
            if (!"monthly".equals(freq) && !"weekly".equals(freq)) throw new ApiStub.Fail("freq must be monthly or weekly");
            JSONObject s = r.num("id") > 0 ? row(r, "recurring", r.num("id"), "schedule")
                    : r.store.insert(r.shopId(), "recurring", new JSONObject().put("is_active", 1).put("generated", new JSONArray()));
            s.put("category", cat).put("amount", r2(amount)).put("freq", freq).put("note", r.str("note").trim());
            if ("monthly".equals(freq)) s.put("day_of_month", (int) Math.max(1, Math.min(31, r.num("day_of_month")))).put("day_of_week", 0);
            else {
                long dow = r.num("day_of_week");
                if (dow < 0 || dow > 6) throw new ApiStub.Fail("day_of_week must be 0 (Saturday) to 6 (Friday)");
                s.put("day_of_week", (int) dow).put("day_of_month", 1);
            }
            return new JSONObject().put("id", s.getLong("id"));
        }
        JSONObject s = row(r, "recurring", r.num("id"), "schedule");
        if ("toggle".equals(action)) s.put("is_active", s.optInt("is_active", 1) == 1 ? 0 : 1);
        else if ("delete".equals(action)) r.store.remove(r.shopId(), "recurring", s.getLong("id"));
        else throw new ApiStub.Fail("unknown action");
        return new JSONObject().put("id", s.getLong("id"));
    }

    // ---------- cash counter ----------

    static JSONObject openCounter(ApiStub.Req r) {
        for (JSONObject c : r.store.rows(r.shopId(), "cash_counters"))
            if (c.optLong("user_id") == r.session.userId && "open".equals(c.optString("status"))) return c;
        return null;
    }

    /** Opening float plus the cash this user took since opening: the paid part of cash sales and cash due payments. */
    static double counterExpected(ApiStub.Req r, JSONObject c) {
        String since = c.optString("opened_at");
        double cash = c.optDouble("opening_float", 0);
        for (JSONObject s : liveSales(r))
            if (s.optLong("user_id") == r.session.userId && s.optString("created_at").compareTo(since) >= 0
                    && Figures.isCash(text(s, "payment_method"))) cash += s.optDouble("paid", 0);
        String me = r.userName();
        for (JSONObject p : r.store.rows(r.shopId(), "customer_payments"))
            if (me.equals(p.optString("by_name")) && p.optString("created_at").compareTo(since) >= 0 && Figures.isCash(text(p, "method")))
                cash += p.optDouble("amount", 0);
        return r2(cash);
    }

    static JSONObject cashCounter(ApiStub.Req r) throws Exception {
        perm(r, "cash_counter");
        String action = r.str("action");
        JSONObject open = openCounter(r);
        switch (action) {
            case "current":
                if (open == null) return new JSONObject().put("counter", JSONObject.NULL);
                return new JSONObject().put("counter", ApiStub.copy(open, new JSONObject(), "id", "opening_float", "opened_at")
                        .put("expected", counterExpected(r, open)));
            case "open": {
                if (open != null) throw new ApiStub.Fail(409, "a cash counter is already open", "ALREADY_OPEN");
                double f = r.dbl("opening_float");
                if (f < 0) throw new ApiStub.Fail("opening float cannot be negative");
                JSONObject c = r.store.insert(r.shopId(), "cash_counters", new JSONObject().put("user_id", r.session.userId)
                        .put("opening_float", r2(f)).put("opened_at", Store.now()).put("status", "open"));
                return new JSONObject().put("id", c.getLong("id"));
            }
            case "close": {
                if (open == null || open.getLong("id") != r.num("id")) throw new ApiStub.Fail(409, "this cash counter is not open", "NOT_OPEN");
                JSONObject den = r.body.optJSONObject("denominations");
                double counted = 0;
                for (java.util.Iterator<String> it = den == null ? null : den.keys(); it != null && it.hasNext(); ) {
                    String k = it.next();
                    counted += Double.parseDouble(k) * Math.max(0, den.optInt(k, 0));
                }
                double expected = counterExpected(r, open);
                open.put("status", "closed").put("expected", expected).put("counted", r2(counted))
                        .put("difference", r2(counted - expected)).put("denominations", den == null ? new JSONObject() : den)
                        .put("closed_at", Store.now());
                return ApiStub.copy(open, new JSONObject(), "id", "expected", "counted", "difference");
            }
            case "report": {
                JSONArray rep = new JSONArray();
                List<JSONObject> rows = new ArrayList<>(r.store.rows(r.shopId(), "cash_counters"));
                rows.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("id")).reversed());
                for (JSONObject c : rows) {
                    if (!"closed".equals(c.optString("status")) || (!r.isOwner() && c.optLong("user_id") != r.session.userId)) continue;
                    rep.put(ApiStub.copy(c, new JSONObject(), "id", "opening_float", "expected", "counted", "difference")
                            .put("date", day(c, "closed_at")).put("user_name", userName(r.store, c.optLong("user_id"))));
                }
                return new JSONObject().put("report", rep);
            }
            default:
                throw new ApiStub.Fail("unknown action");
        }
    }

    // ---------- cashbox ----------

    static JSONObject cashboxDay(ApiStub.Req r, String d) {
        for (JSONObject x : r.store.rows(r.shopId(), "cashbox_days")) if (d.equals(x.optString("day"))) return x;
        return null;
    }

    /** opening (entries before the day), total_in, total_out and expected for one day. */
    static double[] cashboxTotals(ApiStub.Req r, String d) {
        double opening = 0, in = 0, out = 0;
        for (JSONObject e : r.store.rows(r.shopId(), "cashbox")) {
            double a = e.optDouble("amount", 0);
            boolean isOut = "out".equals(e.optString("type"));
            String ed = day(e, "entry_date");
            if (ed.compareTo(d) < 0) opening += isOut ? -a : a;
            else if (ed.equals(d)) { if (isOut) out += a; else in += a; }
        }
        return new double[]{r2(opening), r2(in), r2(out), r2(opening + in - out)};
    }

    static List<JSONObject> cashboxEntries(ApiStub.Req r, String d) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : r.store.rows(r.shopId(), "cashbox")) if (day(e, "entry_date").equals(d)) out.add(e);
        return out;
    }

    static JSONObject entryOut(JSONObject e) throws Exception {
        return ApiStub.copy(e, new JSONObject(), "id", "type", "amount", "category").put("label", text(e, "label"))
                .put("entry_date", text(e, "entry_date")).put("note", text(e, "note")).put("by_name", text(e, "by_name"))
                .put("time", text(e, "entry_date").length() >= 16 ? text(e, "entry_date").substring(11, 16) : "");
    }

    static JSONObject cashbox(ApiStub.Req r) throws Exception {
        perm(r, "cashbox");
        String today = Store.today();
        if ("history".equals(r.str("view"))) {
            TreeSet<String> days = new TreeSet<>(Comparator.reverseOrder());
            days.add(today);
            for (JSONObject e : r.store.rows(r.shopId(), "cashbox")) days.add(day(e, "entry_date"));
            for (JSONObject x : r.store.rows(r.shopId(), "cashbox_days")) days.add(x.optString("day"));
            JSONArray out = new JSONArray();
            for (String d : days) {
                if (out.length() >= 60) break;
                double[] t = cashboxTotals(r, d);
                JSONObject closed = cashboxDay(r, d);
                out.put(new JSONObject().put("day", d).put("closed", closed != null).put("opening", t[0]).put("total_in", t[1])
                        .put("total_out", t[2]).put("closing", closed != null ? closed.getDouble("counted") : t[3])
                        .put("difference", closed != null ? closed.get("difference") : JSONObject.NULL));
            }
            return new JSONObject().put("days", out);
        }
        String d = r.str("day").isEmpty() ? today : r.str("day");
        if (!isDate(d)) throw new ApiStub.Fail("day must be yyyy-MM-dd");
        int page = (int) Math.max(1, r.num("page"));
        List<JSONObject> entries = cashboxEntries(r, d);
        entries.sort(Comparator.comparingLong((JSONObject e) -> e.optLong("id")).reversed());
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE; i < entries.size() && i < page * PAGE; i++) items.put(entryOut(entries.get(i)));
        double[] t = cashboxTotals(r, d);
        JSONObject closed = cashboxDay(r, d);
        return new JSONObject().put("day", d).put("today", today).put("closed", closed != null).put("opening", t[0])
                .put("total_in", t[1]).put("total_out", t[2]).put("expected", t[3])
                .put("counted", closed != null ? closed.getDouble("counted") : 0)
                .put("difference", closed != null ? closed.getDouble("difference") : 0)
                .put("items", items).put("page", page).put("has_more", entries.size() > page * PAGE);
    }

    static JSONObject cashboxSave(ApiStub.Req r) throws Exception {
        perm(r, "cashbox");
        String type = r.str("type"), cat = r.str("category").trim();
        double amount = r.dbl("amount");
        if (!"in".equals(type) && !"out".equals(type)) throw new ApiStub.Fail("type must be in or out");
        if (!(amount > 0)) throw new ApiStub.Fail("amount must be more than 0");
        if (cashboxDay(r, Store.today()) != null) throw new ApiStub.Fail(409, "today's cashbox is closed", "DAY_CLOSED");
        if ("out".equals(type) && amount > Figures.cashboxBalance(r.store, r.shopId()) + 1e-9)
            throw new ApiStub.Fail("not enough cash in the cashbox");
        if (cat.isEmpty()) cat = "অন্যান্য";
        JSONObject e = r.store.insert(r.shopId(), "cashbox", new JSONObject().put("type", type).put("amount", r2(amount))
                .put("category", cat).put("label", cat).put("note", r.str("note").trim()).put("entry_date", Store.now())
                .put("by_name", r.userName()).put("user_id", r.session.userId));
        return new JSONObject().put("id", e.getLong("id")).put("balance", r2(Figures.cashboxBalance(r.store, r.shopId())));
    }

    /** Closes today: counted from the notes (when any count is above 0), else the plain counted amount. */
    static JSONObject cashboxClose(ApiStub.Req r) throws Exception {
        perm(r, "cashbox");
        String today = Store.today();
        if (cashboxDay(r, today) != null) throw new ApiStub.Fail(409, "today's cashbox is already closed", "DAY_CLOSED");
        JSONObject den = r.body.optJSONObject("denominations");
        double counted = 0;
        boolean any = false;
        JSONObject kept = new JSONObject();
        for (java.util.Iterator<String> it = den == null ? null : den.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            int n = den.optInt(k, 0);
            if (n <= 0) continue;
            counted += Integer.parseInt(k) * (double) n;
            kept.put(k, n);
            any = true;
        }
        if (!any) {
            if (!r.body.has("counted_amount")) throw new ApiStub.Fail("count the notes or enter the counted amount");
            counted = r.body.optDouble("counted_amount", 0);
        }
        double expected = cashboxTotals(r, today)[3];
        r.store.insert(r.shopId(), "cashbox_days", new JSONObject().put("day", today).put("counted", r2(counted))
                .put("expected", expected).put("difference", r2(counted - expected)).put("denominations", kept)
                .put("closed_by_name", r.userName()).put("closed_at", Store.now()));
        return new JSONObject().put("day", today).put("expected", expected).put("counted", r2(counted)).put("difference", r2(counted - expected));
    }

    static JSONObject cashboxReopen(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject x = cashboxDay(r, r.str("day"));
        if (x == null) throw new ApiStub.Fail(409, "this day is not closed", "NOT_CLOSED");
        r.store.remove(r.shopId(), "cashbox_days", x.getLong("id"));
        return new JSONObject().put("day", r.str("day"));
    }

    static JSONObject cashboxStatement(ApiStub.Req r) throws Exception {
        perm(r, "cashbox");
        String d = r.str("date");
        if (!isDate(d)) throw new ApiStub.Fail("date must be yyyy-MM-dd");
        JSONObject shop = r.shop();
        JSONArray entries = new JSONArray();
        for (JSONObject e : cashboxEntries(r, d)) entries.put(entryOut(e));
        double[] t = cashboxTotals(r, d);
        JSONObject closed = cashboxDay(r, d);
        return new JSONObject().put("shop", ApiStub.copy(shop, new JSONObject(), "name", "address", "mobile")
                        .put("header_note", text(shop, "header_note")).put("show_address", shop.optBoolean("show_address", true))
                        .put("show_mobile", shop.optBoolean("show_mobile", true)))
                .put("header_note", text(shop, "header_note")).put("day", d).put("closed", closed != null)
                .put("opening", t[0]).put("entries", entries).put("total_in", t[1]).put("total_out", t[2]).put("expected", t[3])
                .put("counted", closed != null ? closed.getDouble("counted") : 0)
                .put("difference", closed != null ? closed.getDouble("difference") : 0)
                .put("closed_by_name", closed != null ? closed.optString("closed_by_name") : "")
                .put("closed_at", closed != null ? closed.optString("closed_at") : "");
    }

    // ---------- staff, payroll, attendance ----------

    static List<JSONObject> shiftsOf(ApiStub.Req r, long userId, String prefix) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : r.store.rows(r.shopId(), "attendance"))
            if (s.optLong("user_id") == userId && s.optString("check_in").startsWith(prefix)) out.add(s);
        return out;
    }

    static JSONObject shiftOut(JSONObject s) throws Exception {
        JSONObject o = ApiStub.copy(s, new JSONObject(), "id", "check_in", "check_in_lat", "check_in_lng", "check_out_lat", "check_out_lng")
                .put("check_out", text(s, "check_out"));
        if (s.has("hours")) o.put("hours", s.getDouble("hours"));
        return o;
    }

    /** present_days, total_hours, shift_count and the shifts of one month (or day) prefix. */
    static JSONObject attendanceOf(ApiStub.Req r, long userId, String prefix) throws Exception {
        TreeSet<String> days = new TreeSet<>();
        double hours = 0;
        JSONArray shifts = new JSONArray();
        for (JSONObject s : shiftsOf(r, userId, prefix)) {
            days.add(s.optString("check_in").substring(0, 10));
            hours += s.optDouble("hours", 0);
            shifts.put(shiftOut(s));
        }
        return new JSONObject().put("present_days", days.size()).put("days", days.size()).put("total_hours", r2(hours))
                .put("shift_count", shifts.length()).put("shifts", shifts);
    }

    /** The user's shift still without a check-out, else null. */
    static JSONObject openShift(ApiStub.Req r, long userId) {
        JSONObject open = null;
        for (JSONObject s : shiftsOf(r, userId, "")) if (text(s, "check_out").isEmpty()) open = s;
        return open;
    }

    static JSONObject attendance(ApiStub.Req r, long userId) throws Exception {
        JSONObject open = openShift(r, userId);
        JSONObject month = attendanceOf(r, userId, Store.today().substring(0, 7));
        month.remove("shifts");
        return new JSONObject().put("open_shift", open == null ? JSONObject.NULL : shiftOut(open))
                .put("today_shifts", attendanceOf(r, userId, Store.today()).getJSONArray("shifts")).put("month", month);
    }

    static JSONObject attendanceToggle(ApiStub.Req r) throws Exception {
        JSONObject open = openShift(r, r.session.userId);
        String action = r.str("action");
        if ("checkin".equals(action)) {
            if (open != null) throw new ApiStub.Fail(409, "already checked in", "ALREADY_IN");
            r.store.insert(r.shopId(), "attendance", new JSONObject().put("user_id", r.session.userId).put("check_in", Store.now())
                    .put("check_out", "").put("check_in_lat", r.dbl("lat")).put("check_in_lng", r.dbl("lng")));
        } else if ("checkout".equals(action)) {
            if (open == null) throw new ApiStub.Fail(409, "not checked in", "NOT_IN");
            String now = Store.now();
            long min = ChronoUnit.MINUTES.between(LocalDateTime.parse(open.getString("check_in"), Store.TS), LocalDateTime.parse(now, Store.TS));
            open.put("check_out", now).put("check_out_lat", r.dbl("lat")).put("check_out_lng", r.dbl("lng")).put("hours", r2(min / 60.0));
        } else throw new ApiStub.Fail("action must be checkin or checkout");
        return attendance(r, r.session.userId);
    }

    static List<JSONObject> paymentsOf(ApiStub.Req r, long userId, String period) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : r.store.rows(r.shopId(), "salary_payments"))
            if (p.optLong("user_id") == userId && p.optString("period").equals(period)) out.add(p);
        return out;
    }

    static JSONObject paySalary(ApiStub.Req r, JSONObject u, double amount, String payDate, String period, String note) throws Exception {
        JSONObject p = r.store.insert(r.shopId(), "salary_payments", new JSONObject().put("user_id", u.getLong("id"))
                .put("amount", r2(amount)).put("pay_date", payDate).put("period", period).put("note", note).put("by_name", r.userName()));
        r.store.insert(r.shopId(), "expenses", new JSONObject().put("category", SALARY_HEAD).put("amount", r2(amount))
                .put("expense_date", payDate).put("note", u.optString("name") + " " + period).put("by_name", r.userName())
                .put("user_id", r.session.userId).put("salary_payment_id", p.getLong("id")));
        return p;
    }

    static JSONObject payroll(ApiStub.Req r) throws Exception {
        owner(r);
        String period = r.str("period");
        if ("pay".equals(r.str("action"))) {
            JSONObject u = staffUser(r, r.num("user_id"));
            if (!period.matches("\\d{4}-\\d{2}")) throw new ApiStub.Fail("period must be yyyy-MM");
            if (!(r.dbl("amount") > 0)) throw new ApiStub.Fail("amount must be more than 0");
            if (!paymentsOf(r, u.getLong("id"), period).isEmpty()) throw new ApiStub.Fail(409, "already paid for " + period, "ALREADY_PAID");
            return paySalary(r, u, r.dbl("amount"), Store.today(), period, "payroll");
        }
        if (period.isEmpty()) period = Store.today().substring(0, 7);
        YearMonth ym = YearMonth.parse(period);
        YearMonth now = YearMonth.from(LocalDate.now());
        int days = ym.lengthOfMonth();
        int elapsed = ym.isBefore(now) ? days : ym.equals(now) ? LocalDate.now().getDayOfMonth() : 0;
        JSONArray rows = new JSONArray(), history = new JSONArray();
        for (JSONObject u : staffOf(r)) {
            double salary = u.optDouble("salary", 0);
            int present = Math.min(elapsed, attendanceOf(r, u.getLong("id"), period).getInt("present_days"));
            int absent = elapsed - present;
            double deduction = r2(salary / days * absent);
            List<JSONObject> pays = paymentsOf(r, u.getLong("id"), period);
            double paid = 0;
            String paidDate = "";
            for (JSONObject p : pays) { paid += p.getDouble("amount"); paidDate = p.getString("pay_date"); }
            rows.put(new JSONObject().put("user_id", u.getLong("id")).put("name", u.optString("name")).put("salary", salary)
                    .put("present_days", present).put("elapsed_days", elapsed).put("absent_days", absent)
                    .put("deduction", deduction).put("payable", r2(Math.max(0, salary - deduction)))
                    .put("paid", pays.isEmpty() ? JSONObject.NULL : r2(paid)).put("paid_date", paidDate));
            for (JSONObject p : pays) history.put(new JSONObject().put("name", u.optString("name")).put("amount", p.getDouble("amount"))
                    .put("pay_date", p.getString("pay_date")).put("period", period));
        }
        return new JSONObject().put("period", period).put("days", days).put("rows", rows).put("history", history);
    }

    static JSONObject staff(ApiStub.Req r) throws Exception {
        owner(r);
        String month = r.str("month").isEmpty() ? Store.today().substring(0, 7) : r.str("month");
        JSONArray items = new JSONArray();
        for (JSONObject u : staffOf(r)) {
            double salary = u.optDouble("salary", 0), paid = 0;
            JSONArray pays = new JSONArray();
            for (JSONObject p : paymentsOf(r, u.getLong("id"), month)) {
                paid += p.getDouble("amount");
                pays.put(new JSONObject().put("amount", p.getDouble("amount")).put("pay_date", p.getString("pay_date")).put("note", text(p, "note")));
            }
            JSONArray perms = u.optJSONArray("permissions");
            List<String> pl = new ArrayList<>();
            for (int i = 0; perms != null && i < perms.length(); i++) pl.add(perms.optString(i));
            items.put(new JSONObject().put("id", u.getLong("id")).put("name", u.optString("name")).put("mobile", u.optString("mobile"))
                    .put("designation", u.optString("designation", "")).put("is_active", u.optBoolean("is_active", true))
                    .put("attendance", attendanceOf(r, u.getLong("id"), month)).put("salary", salary).put("salary_paid", r2(paid))
                    .put("salary_payments", pays).put("permissions_text", String.join(", ", pl)));
        }
        return new JSONObject().put("month", month).put("items", items);
    }

    static JSONObject staffSave(ApiStub.Req r) throws Exception {
        owner(r);
        String nm = r.str("name").trim(), mobile = r.str("mobile").trim(), pin = r.str("pin");
        if (nm.isEmpty() || mobile.isEmpty()) throw new ApiStub.Fail("name and mobile are required");
        if (pin.length() < 4) throw new ApiStub.Fail("PIN must be 4+ characters");
        CoreApi.mobileFree(r.store, mobile);
        JSONArray perms = r.body.optJSONArray("permissions");
        long id = r.store.nextId();
        JSONObject u = new JSONObject().put("id", id).put("name", nm).put("mobile", mobile).put("pin", pin).put("role", "staff")
                .put("shop_id", r.shopId()).put("permissions", perms == null ? new JSONArray() : perms)
                .put("designation", r.str("designation").trim()).put("salary", Math.max(0, r.dbl("salary")))
                .put("is_active", true).put("created_at", Store.now());
        r.store.users.put(id, u);
        return new JSONObject().put("id", id).put("user", CoreApi.publicUser(u));
    }

    static void endSessions(ApiStub.Req r, long uid) {
        synchronized (r.store) { r.store.sessions.values().removeIf(s -> s.userId == uid); }
    }

    /** What a staff member leaves behind: sales, refunds, expenses, deposits, what they owe and the stock they hold. */
    static JSONObject deleteSummary(ApiStub.Req r, long uid) throws Exception {
        int sales = 0;
        for (JSONObject s : liveSales(r)) if (s.optLong("user_id") == uid) sales++;
        int refunds = rowsWhere(r, "refunds", "user_id", uid).size(), expenses = employeeExpenses(r, uid).size(),
                deposits = employeeDeposits(r, uid).size();
        JSONObject sum = employeeFigures(r, uid);
        boolean history = sales + refunds + expenses + deposits > 0 || sum.getDouble("stock_qty") > 0;
        return new JSONObject().put("has_history", history)
                .put("counts", new JSONObject().put("sales", sales).put("refunds", refunds).put("expenses", expenses).put("deposits", deposits))
                .put("money", new JSONObject().put("expenses", sum.get("expenses")).put("deposits", sum.get("deposits")).put("due", sum.get("due")))
                .put("stock_qty", sum.get("stock_qty")).put("stock_value", sum.get("stock_value"));
    }

    static JSONObject staffAction(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject u = staffUser(r, r.num("user_id"));
        long uid = u.getLong("id");
        switch (r.str("action")) {
            case "toggle_active":
                u.put("is_active", !u.optBoolean("is_active", true));
                if (!u.getBoolean("is_active")) endSessions(r, uid); // a deactivated account is signed out and cannot sign in
                return new JSONObject().put("is_active", u.getBoolean("is_active"));
            case "salary_pay": {
                String d = r.str("pay_date");
                if (!(r.dbl("amount") > 0)) throw new ApiStub.Fail("amount must be more than 0");
                if (!isDate(d)) throw new ApiStub.Fail("pay_date must be yyyy-MM-dd");
                return paySalary(r, u, r.dbl("amount"), d, d.substring(0, 7), r.str("note").trim());
            }
            case "delete_summary":
                return deleteSummary(r, uid);
            case "delete": {
                if (deleteSummary(r, uid).getBoolean("has_history") && r.num("settle") != 1)
                    throw new ApiStub.Fail(409, "this staff member has history: settle to delete", "HAS_HISTORY");
                r.store.rows(r.shopId(), "employee_stock").removeIf(a -> a.optLong("user_id") == uid);
                synchronized (r.store) { r.store.users.remove(uid); }
                endSessions(r, uid);
                return new JSONObject().put("deleted", uid);
            }
            default:
                throw new ApiStub.Fail("unknown action");
        }
    }

    // ---------- distribution ----------

    /** The employee a distribution request is about: staff see themselves; the owner picks one (else the first, else self). */
    static long employeeOf(ApiStub.Req r) throws Exception {
        if (!r.isOwner()) { perm(r, "sales"); return r.session.userId; }
        if (r.num("user_id") > 0) return staffUser(r, r.num("user_id")).getLong("id");
        List<JSONObject> staff = staffOf(r);
        return staff.isEmpty() ? r.session.userId : staff.get(0).getLong("id");
    }

    static double allocatedLeft(ApiStub.Req r, long uid, long pid, long vid) throws Exception {
        double q = 0;
        for (JSONObject a : r.store.rows(r.shopId(), "employee_stock"))
            if (a.optLong("user_id") == uid && a.optLong("product_id") == pid && a.optLong("variant_id") == vid) q += a.optDouble("qty", 0);
        if (q == 0) return 0;
        for (JSONObject s : liveSales(r)) {
            if (s.optLong("user_id") != uid) continue;
            JSONArray items = s.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                if (it.optLong("product_id") == pid && it.optLong("variant_id") == vid)
                    q -= it.optDouble("qty", 0) - it.optDouble("returned_qty", 0);
            }
        }
        return Math.max(0, q);
    }

    /** What an employee holds now, one row per allocated product/variant. */
    static List<JSONObject> holdings(ApiStub.Req r, long uid) throws Exception {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject a : r.store.rows(r.shopId(), "employee_stock")) {
            if (a.optLong("user_id") != uid) continue;
            long pid = a.optLong("product_id"), vid = a.optLong("variant_id");
            if (rows.containsKey(pid + ":" + vid)) continue;
            JSONObject p = product(r, pid), v = vid > 0 ? r.store.find(r.shopId(), "variants", vid) : null;
            double cost = v != null && v.has("purchase_price") ? v.optDouble("purchase_price", 0) : p == null ? 0 : p.optDouble("purchase_price", 0);
            String nm = (p == null ? "#" + pid : p.optString("name")) + (v == null ? "" : " (" + v.optString("name") + ")");
            rows.put(pid + ":" + vid, new JSONObject().put("product_id", pid).put("variant_id", vid).put("name", nm)
                    .put("qty", allocatedLeft(r, uid, pid, vid)).put("cost", cost));
        }
        return new ArrayList<>(rows.values());
    }

    static List<JSONObject> employeeExpenses(ApiStub.Req r, long uid) { return rowsWhere(r, "expenses", "employee_id", uid); }

    static List<JSONObject> employeeDeposits(ApiStub.Req r, long uid) { return rowsWhere(r, "employee_deposits", "user_id", uid); }

    static JSONObject employeeLedger(ApiStub.Req r) throws Exception {
        long uid = employeeOf(r);
        String d = r.str("date").isEmpty() ? Store.today() : r.str("date");
        if (!isDate(d)) throw new ApiStub.Fail(400, "date must be yyyy-MM-dd", "INVALID");
        double opening = 0, sales = 0, expenses = 0, deposits = 0;
        JSONArray salesList = new JSONArray(), expList = new JSONArray(), depList = new JSONArray(), stock = new JSONArray();
        for (JSONObject s : liveSales(r)) {
            if (s.optLong("user_id") != uid) continue;
            String sd = day(s, "sale_date");
            if (sd.compareTo(d) < 0) opening += net(s);
            else if (sd.equals(d)) {
                sales += net(s);
                salesList.put(new JSONObject().put("id", s.getLong("id")).put("memo_no", s.opt("memo_no"))
                        .put("customer_name", text(s, "customer_name")).put("net", net(s)));
            }
        }
        for (JSONObject e : employeeExpenses(r, uid)) {
            String ed = day(e, "expense_date");
            if (ed.compareTo(d) < 0) opening -= e.optDouble("amount", 0);
            else if (ed.equals(d)) { expenses += e.optDouble("amount", 0); expList.put(new JSONObject().put("amount", e.getDouble("amount")).put("note", text(e, "note"))); }
        }
        for (JSONObject x : employeeDeposits(r, uid)) {
            String xd = day(x, "deposit_date");
            if (xd.compareTo(d) < 0) opening -= x.optDouble("amount", 0);
            else if (xd.equals(d)) {
                deposits += x.optDouble("amount", 0);
                depList.put(new JSONObject().put("amount", x.getDouble("amount")).put("method", text(x, "method")).put("note", text(x, "note")));
            }
        }
        for (JSONObject h : holdings(r, uid)) if (h.getDouble("qty") > 0) stock.put(new JSONObject().put("name", h.get("name")).put("qty", h.get("qty")));
        JSONObject out = new JSONObject().put("user_id", uid).put("user_name", userName(r.store, uid)).put("date", d)
                .put("opening", r2(opening)).put("sales", r2(sales)).put("expenses", r2(expenses)).put("deposits", r2(deposits))
                .put("sales_list", salesList).put("expenses_list", expList).put("deposits_list", depList).put("stock", stock);
        if (r.isOwner()) {
            JSONArray emps = new JSONArray();
            for (JSONObject u : staffOf(r)) emps.put(new JSONObject().put("id", u.getLong("id")).put("name", u.optString("name")));
            out.put("employees", emps);
        }
        return out;
    }

    static JSONObject employeeExpense(ApiStub.Req r) throws Exception {
        long uid = employeeOf(r);
        if (!"save".equals(r.str("action"))) throw new ApiStub.Fail("unknown action");
        String d = r.str("expense_date").isEmpty() ? Store.today() : r.str("expense_date");
        if (!(r.dbl("amount") > 0)) throw new ApiStub.Fail("amount must be more than 0");
        if (!isDate(d)) throw new ApiStub.Fail("expense_date must be yyyy-MM-dd");
        JSONObject e = r.store.insert(r.shopId(), "expenses", new JSONObject().put("category", GENERAL_HEAD).put("amount", r2(r.dbl("amount")))
                .put("expense_date", d).put("note", r.str("note").trim()).put("by_name", r.userName()).put("user_id", r.session.userId)
                .put("employee_id", uid));
        return new JSONObject().put("id", e.getLong("id"));
    }

    static JSONObject employeeDeposit(ApiStub.Req r) throws Exception {
        long uid = employeeOf(r);
        if (!"save".equals(r.str("action"))) throw new ApiStub.Fail("unknown action");
        String d = r.str("deposit_date").isEmpty() ? Store.today() : r.str("deposit_date"), method = r.str("method").trim();
        if (!(r.dbl("amount") > 0)) throw new ApiStub.Fail("amount must be more than 0");
        if (!isDate(d)) throw new ApiStub.Fail("deposit_date must be yyyy-MM-dd");
        boolean known = false;
        for (JSONObject m : r.store.rows(r.shopId(), "deposit_methods")) known |= m.optString("name").equals(method);
        if (!known) throw new ApiStub.Fail("unknown deposit method");
        JSONObject x = r.store.insert(r.shopId(), "employee_deposits", new JSONObject().put("user_id", uid).put("amount", r2(r.dbl("amount")))
                .put("method", method).put("note", r.str("note").trim()).put("deposit_date", d).put("by_name", r.userName()));
        return new JSONObject().put("id", x.getLong("id"));
    }

    /** All-time figures of one employee; due = net sales − expenses − deposits (the ledger's closing). */
    static JSONObject employeeFigures(ApiStub.Req r, long uid) throws Exception {
        double sales = 0, received = 0, expenses = 0, deposits = 0, retQty = 0, retValue = 0, stockQty = 0, stockValue = 0;
        TreeSet<Long> customers = new TreeSet<>();
        for (JSONObject s : liveSales(r)) {
            if (s.optLong("user_id") != uid) continue;
            sales += net(s);
            received += s.optDouble("paid", 0);
            if (s.optLong("customer_id") > 0) customers.add(s.optLong("customer_id"));
            retValue += s.optDouble("refund_amount", 0);
            JSONArray items = s.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) retQty += items.getJSONObject(i).optDouble("returned_qty", 0);
        }
        Map<String, Double> heads = new LinkedHashMap<>(), methods = new LinkedHashMap<>();
        for (JSONObject e : employeeExpenses(r, uid)) {
            expenses += e.optDouble("amount", 0);
            heads.merge(e.optString("category"), e.optDouble("amount", 0), Double::sum);
        }
        for (JSONObject x : employeeDeposits(r, uid)) {
            deposits += x.optDouble("amount", 0);
            methods.merge(x.optString("method"), x.optDouble("amount", 0), Double::sum);
        }
        for (JSONObject h : holdings(r, uid)) { stockQty += h.getDouble("qty"); stockValue += h.getDouble("qty") * h.getDouble("cost"); }
        JSONArray byHead = new JSONArray(), byMethod = new JSONArray();
        for (Map.Entry<String, Double> e : heads.entrySet()) byHead.put(new JSONObject().put("head", e.getKey()).put("amount", r2(e.getValue())));
        for (Map.Entry<String, Double> e : methods.entrySet()) byMethod.put(new JSONObject().put("method", e.getKey()).put("amount", r2(e.getValue())));
        return new JSONObject().put("stock_qty", stockQty).put("stock_value", r2(stockValue)).put("sales_total", r2(sales))
                .put("sales_received", r2(received)).put("expenses", r2(expenses)).put("deposits", r2(deposits))
                .put("returns_qty", retQty).put("returns_value", r2(retValue)).put("customers_mine", customers.size())
                .put("due", r2(sales - expenses - deposits)).put("expenses_by_head", byHead).put("deposits_by_method", byMethod);
    }

    static JSONObject employeeSummary(ApiStub.Req r) throws Exception {
        return employeeFigures(r, employeeOf(r));
    }

    static JSONObject employeeSalesReport(ApiStub.Req r) throws Exception {
        owner(r);
        String[] w = fromTo(r);
        String from = w[0], to = w[1];
        Map<Long, JSONObject> byUser = new LinkedHashMap<>();
        Map<String, Map<String, double[]>> lines = new LinkedHashMap<>();
        for (JSONObject s : liveSales(r)) {
            if (!in(day(s, "sale_date"), from, to)) continue;
            long uid = s.optLong("user_id");
            JSONObject e = byUser.computeIfAbsent(uid, k -> new JSONObject());
            if (!e.has("user_name")) e.put("user_name", sellerName(r, s))
                    .put("total_sold", 0.0).put("total_received", 0.0).put("customers", new JSONObject());
            e.put("total_sold", r2(e.getDouble("total_sold") + net(s))).put("total_received", r2(e.getDouble("total_received") + s.optDouble("paid", 0)));
            String cn = text(s, "customer_name").isEmpty() ? "-" : text(s, "customer_name");
            JSONObject cs = e.getJSONObject("customers");
            JSONObject c = cs.optJSONObject(cn);
            if (c == null) cs.put(cn, c = new JSONObject().put("customer_name", cn).put("sold_amount", 0.0));
            c.put("sold_amount", r2(c.getDouble("sold_amount") + net(s)));
            Map<String, double[]> l = lines.computeIfAbsent(uid + "/" + cn, k -> new LinkedHashMap<>());
            JSONArray items = s.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                double[] q = l.computeIfAbsent(itemName(r, it), k -> new double[2]);
                q[0] += it.optDouble("qty", 0);
                q[1] += it.optDouble("returned_qty", 0);
            }
        }
        JSONArray emps = new JSONArray();
        for (Map.Entry<Long, JSONObject> e : byUser.entrySet()) {
            JSONObject cs = e.getValue().getJSONObject("customers");
            JSONArray list = new JSONArray();
            for (java.util.Iterator<String> it = cs.keys(); it.hasNext(); ) {
                String cn = it.next();
                JSONArray sold = new JSONArray(), ret = new JSONArray();
                for (Map.Entry<String, double[]> q : lines.get(e.getKey() + "/" + cn).entrySet()) {
                    sold.put(new JSONObject().put("name", q.getKey()).put("qty", q.getValue()[0]));
                    if (q.getValue()[1] > 0) ret.put(new JSONObject().put("name", q.getKey()).put("qty", q.getValue()[1]));
                }
                list.put(cs.getJSONObject(cn).put("items_sold", sold).put("items_returned", ret));
            }
            emps.put(e.getValue().put("user_id", e.getKey()).put("customers", list));
        }
        return new JSONObject().put("from", from).put("to", to).put("employees", emps);
    }

    static JSONObject employeeStock(ApiStub.Req r) throws Exception {
        if (!"allocate".equals(r.str("action"))) {
            JSONArray stock = new JSONArray();
            for (JSONObject h : holdings(r, employeeOf(r))) if (h.getDouble("qty") > 0) { h.remove("cost"); stock.put(h); }
            return new JSONObject().put("stock", stock);
        }
        owner(r);
        JSONObject u = staffUser(r, r.num("user_id"));
        long pid = r.num("product_id"), vid = r.num("variant_id");
        double qty = r.dbl("qty");
        JSONObject p = row(r, "products", pid, "product");
        JSONObject v = vid > 0 ? r.store.find(r.shopId(), "variants", vid) : null;
        if (vid > 0 && (v == null || v.optLong("product_id") != pid)) throw new ApiStub.Fail(404, "variant not found", "NOT_FOUND");
        JSONObject holder = v != null ? v : p;
        if (!Figures.tracked(holder)) throw new ApiStub.Fail("this product's stock is not tracked");
        if (!(qty > 0)) throw new ApiStub.Fail("qty must be more than 0");
        double out = 0;
        for (JSONObject x : staffOf(r)) out += allocatedLeft(r, x.getLong("id"), pid, vid);
        if (qty > holder.optDouble("stock", 0) - out + 1e-9) throw new ApiStub.Fail("not enough stock to allocate");
        JSONObject a = r.store.insert(r.shopId(), "employee_stock", new JSONObject().put("user_id", u.getLong("id")).put("product_id", pid)
                .put("variant_id", vid).put("qty", qty).put("note", r.str("note").trim()).put("alloc_date", Store.today()).put("by_name", r.userName()));
        return new JSONObject().put("id", a.getLong("id")).put("qty", allocatedLeft(r, u.getLong("id"), pid, vid));
    }

    static JSONObject depositMethods(ApiStub.Req r) throws Exception {
        List<JSONObject> rows = r.store.rows(r.shopId(), "deposit_methods");
        String action = r.str("action");
        if ("add".equals(action)) {
            owner(r);
            String n = r.str("name").trim();
            if (n.isEmpty()) throw new ApiStub.Fail("name is required");
            for (JSONObject m : rows) if (m.optString("name").equalsIgnoreCase(n)) throw new ApiStub.Fail(409, "method already exists", "DUPLICATE");
            r.store.insert(r.shopId(), "deposit_methods", new JSONObject().put("name", n));
        } else if ("delete".equals(action)) {
            owner(r);
            if (!r.store.remove(r.shopId(), "deposit_methods", r.num("id"))) throw new ApiStub.Fail(404, "method not found", "NOT_FOUND");
        } else if (!action.isEmpty()) throw new ApiStub.Fail("unknown action");
        JSONArray out = new JSONArray();
        for (JSONObject m : rows) out.put(new JSONObject().put("id", m.getLong("id")).put("name", m.optString("name")));
        return new JSONObject().put("methods", out);
    }

    // ---------- reports ----------

    /** {from, to} of a report period: today, month (1st → today), all, or custom from/to. */
    static String[] range(ApiStub.Req r) throws ApiStub.Fail {
        String today = Store.today();
        switch (r.str("period").isEmpty() ? "today" : r.str("period")) {
            case "today": return new String[]{today, today};
            case "month": return new String[]{today.substring(0, 8) + "01", today};
            case "all": return new String[]{"1970-01-01", "9999-12-31"};
            case "custom": return fromTo(r);
            default: throw new ApiStub.Fail("period must be today, month, all or custom");
        }
    }

    /** The request's own from and to: both yyyy-MM-dd, from ≤ to. */
    static String[] fromTo(ApiStub.Req r) throws ApiStub.Fail {
        String from = r.str("from"), to = r.str("to");
        if (!isDate(from) || !isDate(to) || from.compareTo(to) > 0) throw new ApiStub.Fail("from and to must be yyyy-MM-dd, from ≤ to");
        return new String[]{from, to};
    }

    static List<JSONObject> rowsIn(ApiStub.Req r, String table, String key, String[] range) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : r.store.rows(r.shopId(), table)) if (in(day(x, key), range[0], range[1])) out.add(x);
        return out;
    }

    static double sum(List<JSONObject> rows, String key) {
        double t = 0;
        for (JSONObject x : rows) t += x.optDouble(key, 0);
        return r2(t);
    }

    static JSONObject reportFigures(ApiStub.Req r, String[] range) throws Exception {
        List<JSONObject> sales = new ArrayList<>();
        for (JSONObject s : liveSales(r)) if (in(day(s, "sale_date"), range[0], range[1])) sales.add(s);
        List<JSONObject> refunds = rowsIn(r, "refunds", "refund_date", range), purchases = rowsIn(r, "purchases", "purchase_date", range),
                expenses = rowsIn(r, "expenses", "expense_date", range), payments = rowsIn(r, "customer_payments", "payment_date", range);
        double gross = 0, profit = 0;
        for (JSONObject s : sales) { gross += s.optDouble("total", 0); profit += Figures.profit(s); }
        double refundTotal = sum(refunds, "amount"), cashSales = sum(sales, "paid"), dues = sum(payments, "amount"),
                expenseTotal = sum(expenses, "amount");
        JSONObject stats = Figures.stats(r.store, r.shopId());
        List<JSONObject> low = new ArrayList<>();
        int products = 0;
        for (JSONObject p : r.store.rows(r.shopId(), "products")) {
            if (p.optBoolean("archived", false)) continue;
            products++;
            if (Figures.lowStock(p)) low.add(p);
        }
        JSONArray lowOut = new JSONArray();
        for (int i = 0; i < low.size() && i < 20; i++)
            lowOut.put(ApiStub.copy(low.get(i), new JSONObject(), "id", "name", "stock", "low_stock_threshold"));
        return new JSONObject().put("from", range[0]).put("to", range[1])
                .put("sales", new JSONObject().put("total", r2(Math.max(0, gross - refundTotal))).put("gross", r2(gross))
                        .put("refunds_deducted", refundTotal).put("count", sales.size()))
                .put("collection", new JSONObject().put("total_cash", r2(cashSales + dues)).put("cash_sales_total", cashSales).put("due_total", dues))
                .put("purchases", new JSONObject().put("count", purchases.size()).put("total", sum(purchases, "total")))
                .put("expenses", new JSONObject().put("count", expenses.size()).put("total", expenseTotal))
                .put("gross_profit", r2(profit)).put("net_estimate", r2(profit - expenseTotal))
                .put("refunds", new JSONObject().put("count", refunds.size()).put("total", refundTotal))
                .put("receivable", stats.get("receivable")).put("payable", stats.get("payable"))
                .put("stock", new JSONObject().put("product_count", products).put("stock_value", r2(stats.getDouble("stock_value"))))
                .put("low_stock", lowOut).put("low_stock_count", low.size());
    }

    static JSONObject reports(ApiStub.Req r) throws Exception {
        perm(r, "reports");
        return reportFigures(r, range(r));
    }

    /** Revenue, profit and quantity per group key over the live sales of a window (returned quantities left out). */
    static Map<String, double[]> lineTotals(ApiStub.Req r, String from, String to, boolean byCategory) {
        Map<String, double[]> m = new LinkedHashMap<>();
        for (JSONObject s : liveSales(r)) {
            if (!in(day(s, "sale_date"), from, to)) continue;
            JSONArray items = s.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                double q = it.optDouble("qty", 0) - it.optDouble("returned_qty", 0);
                JSONObject p = product(r, it.optLong("product_id"));
                String key = byCategory ? (p == null || text(p, "category").isEmpty() ? "Uncategorized" : text(p, "category")) : itemName(r, it);
                double[] t = m.computeIfAbsent(key, k -> new double[3]);
                t[0] += q * it.optDouble("price", 0);
                t[1] += q * (it.optDouble("price", 0) - it.optDouble("purchase_price", 0));
                t[2] += q;
            }
        }
        return m;
    }

    static JSONObject period(ApiStub.Req r, String from, String to) throws Exception {
        double sales = 0, profit = 0;
        for (JSONObject s : liveSales(r)) if (in(day(s, "sale_date"), from, to)) { sales += net(s); profit += Figures.profit(s); }
        return new JSONObject().put("sales", r2(sales)).put("profit", r2(profit));
    }

    static JSONObject reportsV340(ApiStub.Req r) throws Exception {
        String action = r.str("action");
        // AlertsActivity's product alerts come through here too; its tile needs the products permission.
        if ("alerts".equals(action)) {
            perm(r, "products");
            return ProductApi.productAlerts(r);
        }
        perm(r, "reports");
        LocalDate today = LocalDate.now();
        if ("comparison".equals(action)) {
            YearMonth lm = YearMonth.from(today).minusMonths(1);
            return new JSONObject().put("today", period(r, today.toString(), today.toString()))
                    .put("yesterday", period(r, today.minusDays(1).toString(), today.minusDays(1).toString()))
                    .put("this_month", period(r, today.withDayOfMonth(1).toString(), today.toString()))
                    .put("last_month", period(r, lm.atDay(1).toString(), lm.atEndOfMonth().toString()));
        }
        String from = r.str("from"), to = r.str("to");
        if (!isDate(from) || !isDate(to)) throw new ApiStub.Fail("from and to must be yyyy-MM-dd");
        List<JSONObject> rows = new ArrayList<>();
        if ("profit".equals(action) || "best".equals(action)) {
            for (Map.Entry<String, double[]> e : lineTotals(r, from, to, "category".equals(r.str("group")) && "profit".equals(action)).entrySet())
                rows.add(new JSONObject().put("name", e.getKey()).put("revenue", r2(e.getValue()[0])).put("profit", r2(e.getValue()[1]))
                        .put("qty", e.getValue()[2]));
            String key = "best".equals(action) ? "qty" : "profit";
            rows.sort(Comparator.comparingDouble((JSONObject o) -> o.optDouble(key)).reversed());
        } else if ("staff".equals(action)) {
            Map<String, double[]> m = new LinkedHashMap<>();
            for (JSONObject s : liveSales(r)) {
                if (!in(day(s, "sale_date"), from, to)) continue;
                double[] t = m.computeIfAbsent(sellerName(r, s), k -> new double[2]);
                t[0]++;
                t[1] += net(s);
            }
            for (Map.Entry<String, double[]> e : m.entrySet())
                rows.add(new JSONObject().put("name", e.getKey()).put("count", (int) e.getValue()[0]).put("total", r2(e.getValue()[1])));
            rows.sort(Comparator.comparingDouble((JSONObject o) -> o.optDouble("total")).reversed());
        } else throw new ApiStub.Fail("unknown action");
        return new JSONObject().put("from", from).put("to", to).put("rows", Store.array(rows));
    }

    // ---------- full report ----------

    static String customerName(ApiStub.Req r, long id) {
        JSONObject c = id > 0 ? r.store.find(r.shopId(), "customers", id) : null;
        return c == null ? "" : c.optString("name", "");
    }

    static String itemsText(ApiStub.Req r, JSONArray items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (sb.length() > 0) sb.append(", ");
            double q = it.optDouble("qty", 0);
            sb.append(itemName(r, it)).append(" × ").append(qty(q));
        }
        return sb.toString();
    }

    static JSONArray groups(Map<String, double[]> m) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, double[]> e : m.entrySet())
            a.put(new JSONObject().put("name", e.getKey()).put("count", (int) e.getValue()[0]).put("total", r2(e.getValue()[1])));
        return a;
    }

    static JSONObject fullReportData(ApiStub.Req r, String[] range) throws Exception {
        JSONObject f = reportFigures(r, range);
        JSONArray sales = new JSONArray(), refunds = new JSONArray(), purchases = new JSONArray(), expenses = new JSONArray();
        Map<String, double[]> byDay = new LinkedHashMap<>(), waiter = new LinkedHashMap<>(), table = new LinkedHashMap<>(), type = new LinkedHashMap<>();
        Map<String, Double> byMethod = new LinkedHashMap<>();
        for (JSONObject s : r.store.rows(r.shopId(), "sales")) {
            String d = day(s, "sale_date");
            if (!in(d, range[0], range[1])) continue;
            boolean cancelled = !Figures.live(s);
            sales.put(new JSONObject().put("id", s.getLong("id")).put("memo_no", s.opt("memo_no") == null ? "" : s.get("memo_no"))
                    .put("date", d).put("time", Figures.hhmm(s, "sale_date")).put("customer_name", text(s, "customer_name"))
                    .put("cancelled", cancelled).put("items", itemsText(r, s.optJSONArray("items"))).put("note", text(s, "note"))
                    .put("total", s.optDouble("total", 0)).put("paid", s.optDouble("paid", 0)).put("due", s.optDouble("due", 0))
                    .put("method", text(s, "payment_method")).put("refund", s.optDouble("refund_amount", 0)));
            if (cancelled) continue;
            double[] t = byDay.computeIfAbsent(d, k -> new double[2]);
            t[0]++;
            t[1] += s.optDouble("paid", 0);
            byMethod.merge(text(s, "payment_method"), s.optDouble("paid", 0), Double::sum);
            for (Object[] g : new Object[][]{{waiter, text(s, "seller_name")}, {table, text(s, "table_no")}, {type, text(s, "order_type")}}) {
                @SuppressWarnings("unchecked") Map<String, double[]> m = (Map<String, double[]>) g[0];
                if (((String) g[1]).isEmpty()) continue;
                double[] x = m.computeIfAbsent((String) g[1], k -> new double[2]);
                x[0]++;
                x[1] += net(s);
            }
        }
        JSONArray duePayments = new JSONArray(), cashByDay = new JSONArray(), methods = new JSONArray();
        for (JSONObject p : rowsIn(r, "customer_payments", "payment_date", range)) {
            duePayments.put(new JSONObject().put("date", day(p, "payment_date")).put("time", Figures.hhmm(p, "created_at"))
                    .put("customer_name", customerName(r, p.optLong("customer_id"))).put("method", text(p, "method")).put("amount", p.optDouble("amount", 0)));
            byMethod.merge(text(p, "method"), p.optDouble("amount", 0), Double::sum);
        }
        for (Map.Entry<String, double[]> e : byDay.entrySet())
            cashByDay.put(new JSONObject().put("date", e.getKey()).put("count", (int) e.getValue()[0]).put("amount", r2(e.getValue()[1])));
        for (Map.Entry<String, Double> e : byMethod.entrySet()) methods.put(new JSONObject().put("method", e.getKey()).put("amount", r2(e.getValue())));
        for (JSONObject x : r.store.rows(r.shopId(), "refunds")) {
            if (!in(day(x, "refund_date"), range[0], range[1])) continue;
            refunds.put(new JSONObject().put("memo_no", x.opt("memo_no") == null ? "" : x.get("memo_no")).put("sale_id", x.optLong("sale_id"))
                    .put("customer_name", text(x, "customer_name")).put("date", day(x, "refund_date")).put("amount", x.optDouble("amount", 0))
                    .put("cash_returned", x.optDouble("cash_returned", 0)).put("due_adjusted", x.optDouble("due_adjusted", 0)));
        }
        for (JSONObject p : rowsIn(r, "purchases", "purchase_date", range)) {
            JSONObject sup = r.store.find(r.shopId(), "suppliers", p.optLong("supplier_id"));
            purchases.put(new JSONObject().put("id", p.getLong("id")).put("date", day(p, "purchase_date")).put("time", Figures.hhmm(p, "created_at"))
                    .put("supplier_name", sup == null ? text(p, "supplier_name") : sup.optString("name")).put("items", itemsText(r, p.optJSONArray("items")))
                    .put("total", p.optDouble("total", 0)).put("paid", p.optDouble("paid", 0)).put("due", p.optDouble("due", 0)));
        }
        for (JSONObject e : rowsIn(r, "expenses", "expense_date", range))
            expenses.put(new JSONObject().put("date", day(e, "expense_date")).put("head", text(e, "category")).put("note", text(e, "note"))
                    .put("amount", e.optDouble("amount", 0)));
        JSONObject summary = new JSONObject().put("sales_count", f.getJSONObject("sales").getInt("count"))
                .put("sales_net", f.getJSONObject("sales").getDouble("total")).put("sales_refunds_deducted", f.getJSONObject("sales").getDouble("refunds_deducted"))
                .put("collection", f.getJSONObject("collection")).put("purchases_count", f.getJSONObject("purchases").getInt("count"))
                .put("purchases_total", f.getJSONObject("purchases").getDouble("total")).put("expenses_count", f.getJSONObject("expenses").getInt("count"))
                .put("expenses_total", f.getJSONObject("expenses").getDouble("total")).put("refunds_made", f.getJSONObject("refunds"))
                .put("gross_profit", f.get("gross_profit")).put("net_estimate", f.get("net_estimate"))
                .put("receivable", f.get("receivable")).put("payable", f.get("payable"));
        boolean all = "9999-12-31".equals(range[1]);
        JSONObject out = new JSONObject().put("shop", r.shop().optString("name", "")).put("generated_at", Store.now())
                .put("from", range[0]).put("to", all ? Store.today() : range[1]).put("summary", summary).put("sales", sales)
                .put("collection", new JSONObject().put("due_payments", duePayments).put("cash_sales_by_day", cashByDay).put("by_method", methods))
                .put("refunds", refunds).put("purchases", purchases).put("expenses", expenses);
        JSONObject rest = r.shop().optJSONObject("restaurant");
        if (rest != null && rest.optBoolean("enabled", false))
            out.put("restaurant", new JSONObject().put("waiter", groups(waiter)).put("table", groups(table)).put("type", groups(type)));
        return out;
    }

    static Object fullReport(ApiStub.Req r) throws Exception {
        perm(r, "reports");
        JSONObject d = fullReportData(r, range(r));
        if (!"xlsx".equals(r.str("format"))) return d;
        String file = "talvivia-full-report-" + ("1970-01-01".equals(d.getString("from")) ? "all" : d.getString("from") + "-to-" + d.getString("to")) + ".xlsx";
        return new ApiStub.Raw(200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx(d), file);
    }

    /** The full report as a real .xlsx workbook (Office Open XML, inline strings): Summary, Sales, Expenses, Purchases, Refunds, Collection. */
    static byte[] xlsx(JSONObject d) throws Exception {
        JSONObject s = d.getJSONObject("summary");
        List<Object[]> summary = new ArrayList<>();
        summary.add(new Object[]{"Shop", d.getString("shop")});
        summary.add(new Object[]{"From", d.getString("from")});
        summary.add(new Object[]{"To", d.getString("to")});
        summary.add(new Object[]{"Sales count", s.getInt("sales_count")});
        summary.add(new Object[]{"Sales (net)", s.getDouble("sales_net")});
        summary.add(new Object[]{"Refunds deducted", s.getDouble("sales_refunds_deducted")});
        summary.add(new Object[]{"Cash collected", s.getJSONObject("collection").getDouble("total_cash")});
        summary.add(new Object[]{"Purchases", s.getDouble("purchases_total")});
        summary.add(new Object[]{"Expenses", s.getDouble("expenses_total")});
        summary.add(new Object[]{"Gross profit", s.getDouble("gross_profit")});
        summary.add(new Object[]{"Net estimate", s.getDouble("net_estimate")});
        summary.add(new Object[]{"Receivable", s.getDouble("receivable")});
        summary.add(new Object[]{"Payable", s.getDouble("payable")});
        Map<String, List<Object[]>> sheets = new LinkedHashMap<>();
        sheets.put("Summary", summary);
        sheets.put("Sales", table(d.getJSONArray("sales"), "memo_no", "date", "time", "customer_name", "items", "total", "paid", "due", "method", "refund", "cancelled"));
        sheets.put("Expenses", table(d.getJSONArray("expenses"), "date", "head", "note", "amount"));
        sheets.put("Purchases", table(d.getJSONArray("purchases"), "id", "date", "supplier_name", "items", "total", "paid", "due"));
        sheets.put("Refunds", table(d.getJSONArray("refunds"), "memo_no", "date", "customer_name", "amount", "cash_returned", "due_adjusted"));
        sheets.put("Collection", table(d.getJSONObject("collection").getJSONArray("due_payments"), "date", "time", "customer_name", "method", "amount"));
        Map<String, String> xml = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object[]>> e : sheets.entrySet()) xml.put(e.getKey(), sheet(e.getValue()));
        return ApiStub.workbook(xml);
    }

    static List<Object[]> table(JSONArray rows, String... cols) throws Exception {
        List<Object[]> out = new ArrayList<>();
        out.add(cols);
        for (int i = 0; i < rows.length(); i++) {
            Object[] row = new Object[cols.length];
            for (int c = 0; c < cols.length; c++) row[c] = rows.getJSONObject(i).opt(cols[c]);
            out.add(row);
        }
        return out;
    }

    static String sheet(List<Object[]> rows) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                + "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        for (int i = 0; i < rows.size(); i++) {
            sb.append("<row r=\"").append(i + 1).append("\">");
            Object[] row = rows.get(i);
            for (int c = 0; c < row.length; c++) {
                String ref = (char) ('A' + c) + String.valueOf(i + 1);
                Object v = row[c];
                if (v instanceof Number) sb.append("<c r=\"").append(ref).append("\"><v>").append(v).append("</v></c>");
                else sb.append("<c r=\"").append(ref).append("\" t=\"inlineStr\"><is><t>").append(Figures.xml(v == null ? "" : String.valueOf(v)))
                        .append("</t></is></c>");
            }
            sb.append("</row>");
        }
        return sb.append("</sheetData></worksheet>").toString();
    }

    // ---------- sales assistant ----------

    static String tk(double v) {
        return "৳" + new java.text.DecimalFormat("#,##0.##", java.text.DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    /** The question's window: today unless it names yesterday, a week, last month, a month or a year. */
    static String[] window(String q) {
        LocalDate t = LocalDate.now();
        if (q.contains("yesterday") || q.contains("গতকাল")) return new String[]{t.minusDays(1).toString(), t.minusDays(1).toString(), "yesterday"};
        if (q.contains("week") || q.contains("সপ্তাহ")) return new String[]{t.minusDays(6).toString(), t.toString(), "in the last 7 days"};
        if (q.contains("last month") || q.contains("গত মাস")) {
            YearMonth lm = YearMonth.from(t).minusMonths(1);
            return new String[]{lm.atDay(1).toString(), lm.atEndOfMonth().toString(), "last month"};
        }
        if (q.contains("month") || q.contains("মাস")) return new String[]{t.withDayOfMonth(1).toString(), t.toString(), "this month"};
        if (q.contains("year") || q.contains("বছর")) return new String[]{t.withDayOfYear(1).toString(), t.toString(), "this year"};
        return new String[]{t.toString(), t.toString(), "today"};
    }

    static JSONObject salesAssistant(ApiStub.Req r) throws Exception {
        perm(r, "sales_assistant");
        if ("digest".equals(r.str("action"))) return digest(r);
        if (!"ask".equals(r.str("action"))) throw new ApiStub.Fail("unknown action");
        String q = r.str("question").trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) throw new ApiStub.Fail("question is required");
        String[] w = window(q);
        JSONObject f = reportFigures(r, w);
        JSONObject sales = f.getJSONObject("sales");
        JSONArray bullets = new JSONArray();
        JSONObject figures = new JSONObject();
        String answer;
        if (q.contains("profit") || q.contains("লাভ")) {
            answer = "Gross profit " + w[2] + ": " + tk(f.getDouble("gross_profit")) + "; after expenses: " + tk(f.getDouble("net_estimate")) + ".";
            figures.put("gross_profit", f.get("gross_profit")).put("expenses", f.getJSONObject("expenses").get("total")).put("net_estimate", f.get("net_estimate"));
        } else if (q.contains("expense") || q.contains("খরচ")) {
            answer = "Expenses " + w[2] + ": " + tk(f.getJSONObject("expenses").getDouble("total")) + " in " + f.getJSONObject("expenses").getInt("count") + " entries.";
            Map<String, Double> heads = new LinkedHashMap<>();
            for (JSONObject e : rowsIn(r, "expenses", "expense_date", w)) heads.merge(text(e, "category"), e.optDouble("amount", 0), Double::sum);
            for (Map.Entry<String, Double> e : heads.entrySet()) bullets.put(e.getKey() + ": " + tk(e.getValue()));
            figures.put("expenses", f.getJSONObject("expenses").get("total")).put("entries", f.getJSONObject("expenses").get("count"));
        } else if (q.contains("best") || q.contains("top") || q.contains("সেরা") || q.contains("বেশি")) {
            List<Map.Entry<String, double[]>> lines = new ArrayList<>(lineTotals(r, w[0], w[1], false).entrySet());
            lines.sort((a, b) -> Double.compare(b.getValue()[2], a.getValue()[2]));
            answer = lines.isEmpty() ? "No sales " + w[2] + "." : "Best seller " + w[2] + ": " + lines.get(0).getKey() + ".";
            for (int i = 0; i < lines.size() && i < 5; i++)
                bullets.put(lines.get(i).getKey() + " — " + qty(lines.get(i).getValue()[2]) + " sold, " + tk(lines.get(i).getValue()[0]));
            figures.put("products_sold", lines.size());
        } else if (q.contains("due") || q.contains("receivable") || q.contains("বাকি")) {
            answer = "Customers owe " + tk(f.getDouble("receivable")) + "; you owe suppliers " + tk(f.getDouble("payable")) + ".";
            figures.put("receivable", f.get("receivable")).put("payable", f.get("payable"));
        } else if (q.contains("stock") || q.contains("স্টক")) {
            answer = f.getInt("low_stock_count") + " products are at or below their low-stock limit.";
            JSONArray low = f.getJSONArray("low_stock");
            for (int i = 0; i < low.length(); i++) bullets.put(low.getJSONObject(i).optString("name") + ": " + qty(low.getJSONObject(i).optDouble("stock", 0)));
            figures.put("low_stock", f.get("low_stock_count")).put("stock_value", f.getJSONObject("stock").get("stock_value"));
        } else {
            answer = "Sales " + w[2] + ": " + tk(sales.getDouble("total")) + " from " + sales.getInt("count") + " bills.";
            if (sales.getDouble("refunds_deducted") > 0) bullets.put("Refunds deducted: " + tk(sales.getDouble("refunds_deducted")));
            bullets.put("Cash collected: " + tk(f.getJSONObject("collection").getDouble("total_cash")));
            figures.put("sales", sales.get("total")).put("bills", sales.get("count")).put("gross_profit", f.get("gross_profit"));
        }
        return new JSONObject().put("question", r.str("question")).put("from", w[0]).put("to", w[1]).put("answer", answer)
                .put("bullets", bullets).put("figures", figures);
    }

    static JSONObject digest(ApiStub.Req r) throws Exception {
        LocalDate t = LocalDate.now();
        JSONObject today = period(r, t.toString(), t.toString()), yest = period(r, t.minusDays(1).toString(), t.minusDays(1).toString());
        JSONArray insights = new JSONArray(), best = new JSONArray(), slow = new JSONArray();
        String from = t.minusDays(29).toString();
        Map<String, double[]> sold = lineTotals(r, from, t.toString(), false);
        List<Map.Entry<String, double[]>> lines = new ArrayList<>(sold.entrySet());
        if (lines.isEmpty() && r.store.rows(r.shopId(), "products").isEmpty()) return new JSONObject().put("insights", insights).put("best_sellers", best).put("slow_stock", slow);
        double ts = today.getDouble("sales"), ys = yest.getDouble("sales");
        insights.put(new JSONObject().put("title", "Sales today " + tk(ts))
                .put("detail", ys > 0 ? String.format(Locale.US, "%+.0f%% against yesterday (%s)", (ts - ys) / ys * 100, tk(ys)) : "Yesterday: " + tk(ys)));
        double exp = 0;
        for (JSONObject e : r.store.rows(r.shopId(), "expenses")) if (day(e, "expense_date").startsWith(t.toString().substring(0, 7))) exp += e.optDouble("amount", 0);
        insights.put(new JSONObject().put("title", "Expenses this month " + tk(exp)).put("detail", ""));
        lines.sort((a, b) -> Double.compare(b.getValue()[2], a.getValue()[2]));
        for (int i = 0; i < lines.size() && i < 5; i++) best.put(new JSONObject().put("name", lines.get(i).getKey()).put("qty", lines.get(i).getValue()[2]));
        for (JSONObject p : r.store.rows(r.shopId(), "products")) {
            if (p.optBoolean("archived", false) || !Figures.tracked(p) || p.optDouble("stock", 0) <= 0) continue;
            double[] q = sold.get(p.optString("name"));
            if (q == null || q[2] <= 0) slow.put(new JSONObject().put("name", p.optString("name")).put("stock", p.optDouble("stock", 0)));
        }
        return new JSONObject().put("insights", insights).put("best_sellers", best).put("slow_stock", slow);
    }
}
