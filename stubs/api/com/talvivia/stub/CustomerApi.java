/*
 * API stand-in, customers, dues, due reminders, installments, receipts, receipt verify and public invoice.
 * Tables: customers {name, mobile, address, credit_limit|null, balance, points_balance, archived},
 * customer_payments {customer_id, amount, method, note, payment_date, by_name, due_before, due_after,
 * plan_id?}, due_reminders {customer_id, remind_date, note, status pending|done|dismissed},
 * due_calls / due_sms {customer_id, amount, status} (the history; nothing is sent: the stand-in
 * has no call or SMS gateway, so it answers configured:false and the phone's own apps take over),
 * installment_plans {sale_id, customer_id, start_date, total, installments_count, interval_days, note}
 * and installment_entries {plan_id, seq, due_date, amount, paid_amount}.
 * A customer's balance is kept on its row (SalesApi adds each sale's due); a payment here lowers it.
 * A plan comes from a sale stored with installment{installments_count, interval_days}: SalesApi calls
 * planForSale when it stores the sale.
 */
package com.talvivia.stub;

import static com.talvivia.stub.ApiStub.PUBLIC;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.talvivia.stub.ApiStub.perm;
import static com.talvivia.stub.ApiStub.row;
import static com.talvivia.stub.ApiStub.rowsWhere;
import static com.talvivia.stub.Figures.day;
import static com.talvivia.stub.Figures.r2;

/**
 * Serves the customer ledger actions: register binds each action name to a handler, and most
 * handlers check permissions through perm, read or change shop-scoped rows in Store, and return a
 * JSONObject, while the public invoice view returns a raw HTML page. Both payment and
 * installmentPay lower a balance through record, which also stores the balance before and after on
 * the new payment row. Statements are rebuilt from the sale, refund and payment rows on each call:
 * entries are sorted by date, and lines dated before the from date are folded into the opening
 * balance. An installment payment fills the chosen entry first, then the plan's other entries in
 * sequence order. Receipt verification and the public invoice page both build on receiptOf. A
 * public token begins with the shop id, so view can find the shop's sales without a session.
 */
final class CustomerApi {
    private CustomerApi() {}

    static final String FOOTER_DEFAULT = "ধন্যবাদ! আবার আসবেন।";
    static final String[] SHOP_RECEIPT_KEYS = {"name", "address", "mobile", "logo_url", "show_logo", "show_address",
            "show_mobile", "logo_size", "logo_width", "qr_size", "qr_width", "shop_name_size", "shop_name_px",
            "header_note", "receipt_note"};

    static void register(ApiStub s) {
        s.on("customers", CustomerApi::customers);
        s.on("customer", CustomerApi::customer);
        s.on("customer_save", CustomerApi::save);
        s.on("customer_delete", CustomerApi::delete);
        s.on("customer_restore", CustomerApi::restore);
        s.on("customer_payment", CustomerApi::payment);
        s.on("customer_statement", CustomerApi::statement);
        s.on("customer_due_statement", CustomerApi::dueStatement);
        s.on("due_payment_receipt", CustomerApi::paymentReceipt);
        s.on("due_reminders", CustomerApi::reminders);
        s.on("due_reminder_save", CustomerApi::reminderSave);
        s.on("due_reminder_delete", CustomerApi::reminderDelete);
        s.on("due_sms", CustomerApi::dueSms);
        s.on("due_call", CustomerApi::dueCall);
        s.on("installments", CustomerApi::installments);
        s.on("installment", CustomerApi::installment);
        s.on("installment_pay", CustomerApi::installmentPay);
        s.on("receipt_verify", CustomerApi::verify);
        s.on("public_invoice", PUBLIC, CustomerApi::publicInvoice);
    }

    // ── customers ──

    static JSONObject cust(ApiStub.Req r, long id) throws Exception { return row(r, "customers", id, "customer"); }

    static boolean archived(JSONObject c) { return c.optBoolean("archived", false); }

    static List<JSONObject> salesOf(ApiStub.Req r, long customerId) {
        List<JSONObject> out = rowsWhere(r, "sales", "customer_id", customerId);
        out.sort(Comparator.comparing(s -> s.optString("sale_date", s.optString("created_at"))));
        return out;
    }

    static long memoOf(JSONObject sale) {
        long m = sale.optLong("memo_no", 0);
        return m > 0 ? m : sale.optLong("id");
    }

    static JSONObject customers(ApiStub.Req r) throws Exception {
        perm(r, "ledger", "sales");
        String q = r.str("q").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : r.store.rows(r.shopId(), "customers")) {
            if (archived(c)) continue;
            if (!q.isEmpty() && !c.optString("name").toLowerCase(Locale.ROOT).contains(q) && !c.optString("mobile").contains(q)) continue;
            list.add(ApiStub.copy(c, new JSONObject(), "id", "name", "mobile", "address", "balance", "points_balance"));
        }
        list.sort(Comparator.comparing(c -> c.optString("name").toLowerCase(Locale.ROOT)));
        return new JSONObject().put("items", Store.array(list));
    }

    static JSONObject customer(ApiStub.Req r) throws Exception {
        perm(r, "ledger", "sales");
        JSONObject c = cust(r, r.num("id"));
        long id = c.getLong("id");
        JSONArray sales = new JSONArray(), history = new JSONArray();
        int count = 0;
        double lifetime = 0;
        for (JSONObject s : salesOf(r, id)) {
            boolean live = Figures.live(s);
            String cancelled = s.optString("cancelled_at", "");
            if (!live && cancelled.isEmpty()) cancelled = s.optString("updated_at", s.optString("created_at"));
            sales.put(ApiStub.copy(s, new JSONObject(), "id", "memo_no", "total", "paid", "due", "refund_amount", "refunded")
                    .put("memo_no", memoOf(s)).put("sale_date", s.optString("sale_date", s.optString("created_at")))
                    .put("cancelled_at", cancelled));
            if (!live) continue;
            count++;
            lifetime += s.optDouble("total", 0);
            int pts = s.optInt("points_earned", 0);
            if (pts > 0) history.put(new JSONObject().put("date", day(s, "sale_date")).put("kind", "earn").put("points", pts)
                    .put("taka_value", r2(pts * redeemRate(r))).put("sale_id", s.getLong("id")));
        }
        JSONArray payments = new JSONArray();
        List<JSONObject> pays = rowsWhere(r, "customer_payments", "customer_id", id);
        for (int i = pays.size() - 1; i >= 0; i--) {
            JSONObject p = pays.get(i);
            payments.put(ApiStub.copy(p, new JSONObject(), "id", "payment_date", "amount", "note", "by_name"));
        }
        JSONArray plans = new JSONArray();
        for (JSONObject p : rowsWhere(r, "installment_plans", "customer_id", id)) {
            JSONObject t = planTotals(r, p);
            JSONObject sale = r.store.find(r.shopId(), "sales", p.optLong("sale_id"));
            plans.put(ApiStub.copy(t, new JSONObject().put("id", p.getLong("id")).put("sale_id", p.optLong("sale_id"))
                    .put("memo_no", sale == null ? p.optLong("sale_id") : memoOf(sale)).put("total", p.optDouble("total")),
                    "paid", "remaining", "next_due", "done", "overdue"));
        }
        JSONObject cfg = r.shop().optJSONObject("points_config");
        JSONObject pts = new JSONObject().put("enabled", cfg != null && cfg.optBoolean("enabled", false))
                .put("balance", c.optInt("points_balance", 0)).put("history", history);
        return new JSONObject().put("customer", c).put("balance", c.optDouble("balance", 0))
                .put("purchase_count", count).put("lifetime_total", r2(lifetime)).put("points", pts)
                .put("sales", sales).put("payments", payments).put("plans", plans);
    }

    /** Taka per point under the shop's points_config (1 when unset, as the app reads it). */
    static double redeemRate(ApiStub.Req r) {
        JSONObject cfg = r.shop().optJSONObject("points_config");
        double v = cfg == null ? 1 : cfg.optDouble("redeem_rate", 1);
        return v > 0 ? v : 1;
    }

    /** Creates (id 0 or absent) or edits a customer; also the sync op kind customer_save. */
    static JSONObject save(ApiStub.Req r) throws Exception {
        String name = r.body.optString("name", "").trim();
        if (name.isEmpty()) throw new ApiStub.Fail("name is required");
        long id = r.body.optLong("id", 0);
        if (id > 0) perm(r, "ledger"); else perm(r, "ledger", "sales");
        JSONObject c = id > 0 ? cust(r, id) : new JSONObject().put("balance", 0).put("points_balance", 0)
                .put("archived", false).put("credit_limit", JSONObject.NULL).put("mobile", "").put("address", "");
        c.put("name", name);
        for (String k : new String[]{"mobile", "address"}) if (r.body.has(k)) c.put(k, r.body.optString(k, "").trim());
        if (r.body.has("credit_limit")) {
            Object cl = r.body.get("credit_limit");
            if (cl != JSONObject.NULL && r.body.optDouble("credit_limit", -1) < 0) throw new ApiStub.Fail("credit limit must be a positive number");
            c.put("credit_limit", cl == JSONObject.NULL ? JSONObject.NULL : r.body.optDouble("credit_limit"));
        }
        if (id <= 0) r.store.insert(r.shopId(), "customers", c);
        return new JSONObject().put("id", c.getLong("id"));
    }

    /** Zero balance and no history: deleted. Dues or history: archived. An advance held: blocked. */
    static JSONObject delete(ApiStub.Req r) throws Exception {
        perm(r, "ledger");
        JSONObject c = cust(r, r.num("customer_id"));
        if (archived(c)) throw new ApiStub.Fail(404, "customer not found", "NOT_FOUND");
        long id = c.getLong("id");
        double bal = c.optDouble("balance", 0);
        if (bal < 0) throw new ApiStub.Fail(409, "customer holds an advance of " + r2(-bal) + "; settle it first", "BLOCKED");
        if (bal > 0 || !salesOf(r, id).isEmpty() || !rowsWhere(r, "customer_payments", "customer_id", id).isEmpty()) {
            c.put("archived", true).put("archived_at", Store.now());
            return new JSONObject().put("result", "archived");
        }
        r.store.remove(r.shopId(), "customers", id);
        r.store.rows(r.shopId(), "due_reminders").removeIf(x -> x.optLong("customer_id") == id);
        return new JSONObject().put("result", "deleted");
    }

    static JSONObject restore(ApiStub.Req r) throws Exception {
        perm(r, "ledger");
        JSONObject c = cust(r, r.num("customer_id"));
        if (!archived(c)) throw new ApiStub.Fail(409, "customer is not archived", "BLOCKED");
        c.put("archived", false).remove("archived_at");
        return new JSONObject().put("result", "restored");
    }

    // ── dues ──

    /** A due collection: lowers the balance and stores the payment with the due before and after. */
    static JSONObject payment(ApiStub.Req r) throws Exception {
        perm(r, "ledger");
        JSONObject c = cust(r, r.num("customer_id"));
        double amt = r2(r.dbl("amount"));
        if (amt <= 0) throw new ApiStub.Fail("amount must be above zero");
        if (archived(c)) throw new ApiStub.Fail(409, "customer is archived", "ARCHIVED");
        String method = r.body.optString("method", "").isEmpty() ? "নগদ" : r.body.optString("method");
        JSONObject p = record(r, c, amt, method, r.body.optString("note", "").trim());
        return new JSONObject().put("payment_id", p.getLong("id")).put("customer", contact(c))
                .put("due_before", p.getDouble("due_before")).put("amount", amt).put("due_after", p.getDouble("due_after"));
    }

    static JSONObject record(ApiStub.Req r, JSONObject c, double amt, String method, String note) throws Exception {
        double before = r2(c.optDouble("balance", 0)), after = r2(before - amt);
        c.put("balance", after);
        return r.store.insert(r.shopId(), "customer_payments", new JSONObject().put("customer_id", c.getLong("id"))
                .put("amount", amt).put("method", method).put("note", note).put("payment_date", Store.today())
                .put("by_name", r.userName()).put("due_before", before).put("due_after", after));
    }

    static JSONObject contact(JSONObject c) throws Exception {
        return new JSONObject().put("name", c.optString("name", "")).put("mobile", c.optString("mobile", ""))
                .put("address", c.optString("address", ""));
    }

    static JSONObject receiptShop(ApiStub.Req r) throws Exception {
        return ApiStub.copy(r.shop(), new JSONObject(), SHOP_RECEIPT_KEYS);
    }

    static JSONObject withFooter(ApiStub.Req r, JSONObject o) throws Exception {
        String f = r.shop().has("print_footer") ? r.shop().optString("print_footer", "") : FOOTER_DEFAULT;
        return o.put("shop", receiptShop(r)).put("footer", f).put("footer_is_default", FOOTER_DEFAULT.equals(f));
    }

    static JSONObject paymentReceipt(ApiStub.Req r) throws Exception {
        perm(r, "ledger");
        JSONObject p = row(r, "customer_payments", r.num("payment_id"), "payment");
        JSONObject c = r.store.find(r.shopId(), "customers", p.optLong("customer_id"));
        String at = LocalDateTime.parse(p.getString("created_at"), Store.TS)
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.US));
        return withFooter(r, new JSONObject().put("payment_id", p.getLong("id")).put("date", at)
                .put("customer", c == null ? contact(new JSONObject()) : contact(c))
                .put("due_before", p.optDouble("due_before")).put("amount", p.optDouble("amount")).put("due_after", p.optDouble("due_after")));
    }

    /**
     * The entries of a customer's account: each sale (debit its total), what was paid at the sale and
     * each later payment (credit), each refund (credit its amount, debit the cash handed back).
     */
    static List<JSONObject> entries(ApiStub.Req r, long id) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : salesOf(r, id)) {
            if (!Figures.live(s)) continue;
            String ref = "#" + memoOf(s), d = day(s, "sale_date");
            out.add(line("sale", d, ref, s.optJSONArray("items") == null ? "" : s.getJSONArray("items").length() + " item(s)", s.optDouble("total", 0), 0));
            if (s.optDouble("paid", 0) > 0) out.add(line("payment", d, ref, s.optString("payment_method", ""), 0, s.optDouble("paid")));
            for (JSONObject f : rowsWhere(r, "refunds", "sale_id", s.getLong("id")))
                out.add(line("refund", day(f, "refund_date"), ref, f.optString("reason", ""), f.optDouble("cash_returned", 0), f.optDouble("amount", 0)));
        }
        for (JSONObject p : rowsWhere(r, "customer_payments", "customer_id", id)) {
            String desc = (p.optString("method", "") + " " + p.optString("note", "")).trim();
            out.add(line("payment", day(p, "payment_date"), "#" + p.getLong("id"), desc, 0, p.optDouble("amount", 0)));
        }
        out.sort(Comparator.comparing(l -> l.optString("date")));
        return out;
    }

    private static JSONObject line(String type, String date, String ref, String desc, double debit, double credit) throws Exception {
        return new JSONObject().put("type", type).put("date", date).put("ref", ref).put("desc", desc)
                .put("debit", r2(debit)).put("credit", r2(credit));
    }

    static JSONObject statement(ApiStub.Req r) throws Exception {
        perm(r, "ledger");
        JSONObject c = cust(r, r.num("customer_id"));
        String from = r.str("from"), to = r.str("to");
        if (!from.matches("\\d{4}-\\d{2}-\\d{2}") || !to.matches("\\d{4}-\\d{2}-\\d{2}") || from.compareTo(to) > 0)
            throw new ApiStub.Fail("from and to must be dates (YYYY-MM-DD), from not after to");
        double opening = 0, closing;
        JSONArray lines = new JSONArray();
        for (JSONObject l : entries(r, c.getLong("id"))) {
            String d = l.optString("date");
            double net = l.optDouble("debit") - l.optDouble("credit");
            if (d.compareTo(from) < 0) opening += net;
            else if (d.compareTo(to) <= 0) lines.put(l);
        }
        closing = opening;
        for (int i = 0; i < lines.length(); i++) closing += lines.getJSONObject(i).optDouble("debit") - lines.getJSONObject(i).optDouble("credit");
        return new JSONObject().put("customer", new JSONObject().put("id", c.getLong("id")).put("name", c.optString("name")))
                .put("from", from).put("to", to).put("opening", r2(opening)).put("closing", r2(closing)).put("lines", lines);
    }

    /** Unpaid sales, each with its share of the balance (SalesApi.effectiveDue: payments clear the oldest first). */
    static JSONObject dueStatement(ApiStub.Req r) throws Exception {
        perm(r, "ledger");
        JSONObject c = cust(r, r.num("customer_id"));
        JSONArray lines = new JSONArray();
        for (JSONObject s : salesOf(r, c.getLong("id"))) {
            double due = SalesApi.effectiveDue(r, s), tot = s.optDouble("total", 0);
            if (due <= 0) continue;
            JSONArray items = new JSONArray(), src = s.optJSONArray("items");
            for (int k = 0; src != null && k < src.length(); k++) {
                JSONObject it = src.getJSONObject(k);
                double qty = it.optDouble("qty", 0) - it.optDouble("returned_qty", 0);
                items.put(new JSONObject().put("name", it.optString("name", "")).put("qty", qty)
                        .put("price", it.optDouble("price", 0)).put("line_total", r2(qty * it.optDouble("price", 0))));
            }
            lines.put(new JSONObject().put("sale_id", s.getLong("id")).put("memo_no", memoOf(s)).put("date", day(s, "sale_date"))
                    .put("total", tot).put("paid", r2(tot - due)).put("due", due).put("items", items));
        }
        JSONObject shop = r.shop();
        return new JSONObject().put("shop_name", shop.optString("name", "")).put("shop_mobile", shop.optString("mobile", ""))
                .put("customer_name", c.optString("name", "")).put("customer_mobile", c.optString("mobile", ""))
                .put("total_due", r2(Math.max(0, c.optDouble("balance", 0)))).put("generated_at", Store.now()).put("lines", lines);
    }

    // ── reminders ──

    static JSONObject reminderRow(ApiStub.Req r, JSONObject x) throws Exception {
        JSONObject c = r.store.find(r.shopId(), "customers", x.optLong("customer_id"));
        return new JSONObject(x.toString()).put("customer_name", c == null ? "" : c.optString("name", ""))
                .put("customer_mobile", c == null ? "" : c.optString("mobile", ""))
                .put("due_balance", c == null ? 0 : c.optDouble("balance", 0));
    }

    static String bucket(String date) {
        int cmp = date.compareTo(Store.today());
        return cmp < 0 ? "overdue" : cmp == 0 ? "today" : "upcoming";
    }

    /** GET lists (filter all|overdue|today|upcoming|done, or customer_id); POST adds one. */
    static JSONObject reminders(ApiStub.Req r) throws Exception {
        if ("POST".equals(r.method)) {
            perm(r, "ledger");
            JSONObject c = cust(r, r.body.optLong("customer_id", 0));
            String date = validDate(r.body.optString("remind_date", ""));
            JSONObject row = r.store.insert(r.shopId(), "due_reminders", new JSONObject().put("customer_id", c.getLong("id"))
                    .put("remind_date", date).put("note", r.body.optString("note", "").trim()).put("status", "pending"));
            return new JSONObject().put("id", row.getLong("id"));
        }
        String filter = r.str("filter").isEmpty() ? "all" : r.str("filter");
        long customerId = r.num("customer_id");
        int overdue = 0, today = 0, upcoming = 0, pending = 0;
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject x : r.store.rows(r.shopId(), "due_reminders")) {
            JSONObject c = r.store.find(r.shopId(), "customers", x.optLong("customer_id"));
            if (c == null || archived(c)) continue;
            boolean open = "pending".equals(x.optString("status"));
            String b = bucket(x.optString("remind_date"));
            if (open) {
                pending++;
                if ("overdue".equals(b)) overdue++; else if ("today".equals(b)) today++; else upcoming++;
            }
            boolean take = customerId > 0 ? open && x.optLong("customer_id") == customerId
                    : "done".equals(filter) ? !open : open && ("all".equals(filter) || filter.equals(b));
            if (take) items.add(reminderRow(r, x));
        }
        items.sort(Comparator.comparing(x -> x.optString("remind_date")));
        return new JSONObject().put("items", Store.array(items)).put("counts", new JSONObject().put("overdue", overdue)
                .put("today", today).put("upcoming", upcoming).put("pending", pending));
    }

    static String validDate(String d) throws ApiStub.Fail {
        try { return LocalDate.parse(d).toString(); } catch (Exception e) { throw new ApiStub.Fail("remind_date must be YYYY-MM-DD"); }
    }

    static JSONObject reminder(ApiStub.Req r) throws Exception {
        perm(r, "ledger");
        return row(r, "due_reminders", r.num("id"), "reminder");
    }

    /** {id, status} changes the status; {id, remind_date, note} moves it (and opens it again). */
    static JSONObject reminderSave(ApiStub.Req r) throws Exception {
        JSONObject x = reminder(r);
        if (r.body.has("status")) {
            String st = r.body.optString("status");
            if (!st.equals("pending") && !st.equals("done") && !st.equals("dismissed")) throw new ApiStub.Fail("unknown status " + st);
            x.put("status", st);
        }
        if (r.body.has("remind_date")) x.put("remind_date", validDate(r.body.optString("remind_date"))).put("status", "pending");
        if (r.body.has("note")) x.put("note", r.body.optString("note", "").trim());
        return new JSONObject().put("id", x.getLong("id"));
    }

    static JSONObject reminderDelete(ApiStub.Req r) throws Exception {
        r.store.remove(r.shopId(), "due_reminders", reminder(r).getLong("id"));
        return null;
    }

    static JSONObject history(ApiStub.Req r, String table) throws Exception {
        perm(r, "ledger");
        List<JSONObject> rows = rowsWhere(r, table, "customer_id", r.num("customer_id"));
        JSONArray items = new JSONArray();
        for (int i = rows.size() - 1; i >= 0; i--) items.put(rows.get(i));
        return new JSONObject().put("items", items);
    }

    /** No SMS gateway here: the request is recorded and the app falls back to the phone's SMS app. */
    static JSONObject dueSms(ApiStub.Req r) throws Exception {
        if ("history".equals(r.str("action"))) return history(r, "due_sms");
        perm(r, "ledger");
        JSONObject c = cust(r, r.num("customer_id"));
        if (c.optString("mobile", "").trim().isEmpty()) throw new ApiStub.Fail("customer has no mobile number");
        r.store.insert(r.shopId(), "due_sms", new JSONObject().put("customer_id", c.getLong("id"))
                .put("amount", c.optDouble("balance", 0)).put("status", "manual"));
        return new JSONObject().put("configured", false).put("status", "manual");
    }

    /** No call gateway here: the request is recorded and a tel: address handed back for the dialer. */
    static JSONObject dueCall(ApiStub.Req r) throws Exception {
        if ("history".equals(r.str("action"))) return history(r, "due_calls");
        perm(r, "ledger");
        JSONObject c = cust(r, r.num("customer_id"));
        String mobile = c.optString("mobile", "").trim();
        if (mobile.isEmpty()) throw new ApiStub.Fail("customer has no mobile number");
        r.store.insert(r.shopId(), "due_calls", new JSONObject().put("customer_id", c.getLong("id"))
                .put("amount", c.optDouble("balance", 0)).put("status", "manual"));
        return new JSONObject().put("configured", false).put("status", "manual").put("manual_dial", "tel:" + mobile);
    }

    // ── installments ──

    /**
     * Creates the plan of a sale stored with installment{installments_count, interval_days} (once per
     * sale): the sale's due split into equal entries, the first one interval after the sale date.
     */
    static JSONObject planForSale(Store st, long shopId, JSONObject sale) throws Exception {
        JSONObject inst = sale.optJSONObject("installment");
        int count = inst == null ? 0 : inst.optInt("installments_count", 0), days = inst == null ? 0 : inst.optInt("interval_days", 0);
        double total = r2(sale.optDouble("due", 0));
        if (count <= 0 || days <= 0 || total <= 0 || sale.optLong("customer_id", 0) <= 0) return null;
        for (JSONObject p : st.rows(shopId, "installment_plans")) if (p.optLong("sale_id") == sale.optLong("id")) return p;
        LocalDate start = LocalDate.parse(day(sale, "sale_date"));
        JSONObject plan = st.insert(shopId, "installment_plans", new JSONObject().put("sale_id", sale.optLong("id"))
                .put("customer_id", sale.optLong("customer_id")).put("start_date", start.toString()).put("total", total)
                .put("installments_count", count).put("interval_days", days).put("note", inst.optString("note", "")));
        double each = Math.floor(total / count * 100) / 100;
        for (int i = 1; i <= count; i++) {
            st.insert(shopId, "installment_entries", new JSONObject().put("plan_id", plan.getLong("id")).put("seq", i)
                    .put("due_date", start.plusDays((long) days * i).toString())
                    .put("amount", i < count ? each : r2(total - each * (count - 1))).put("paid_amount", 0));
        }
        return plan;
    }

    static List<JSONObject> entriesOf(ApiStub.Req r, long planId) {
        List<JSONObject> e = rowsWhere(r, "installment_entries", "plan_id", planId);
        e.sort(Comparator.comparingInt(x -> x.optInt("seq")));
        return e;
    }

    static JSONObject planTotals(ApiStub.Req r, JSONObject plan) throws Exception {
        double paid = 0;
        String next = "";
        for (JSONObject e : entriesOf(r, plan.getLong("id"))) {
            paid += e.optDouble("paid_amount", 0);
            if (next.isEmpty() && e.optDouble("amount") - e.optDouble("paid_amount") > 0.004) next = e.optString("due_date");
        }
        double remaining = r2(plan.optDouble("total") - paid);
        return new JSONObject().put("paid", r2(paid)).put("remaining", remaining).put("done", remaining <= 0.004)
                .put("overdue", !next.isEmpty() && next.compareTo(Store.today()) < 0).put("next_due", next);
    }

    static JSONObject plan(ApiStub.Req r, long id) throws Exception {
        perm(r, "installments");
        JSONObject p = r.store.find(r.shopId(), "installment_plans", id);
        JSONObject sale = p == null ? null : r.store.find(r.shopId(), "sales", p.optLong("sale_id"));
        if (p == null || sale == null || !Figures.live(sale)) throw new ApiStub.Fail(404, "installment plan not found", "NOT_FOUND");
        return p;
    }

    static JSONObject installments(ApiStub.Req r) throws Exception {
        perm(r, "installments");
        JSONArray items = new JSONArray();
        for (JSONObject p : r.store.rows(r.shopId(), "installment_plans")) {
            JSONObject sale = r.store.find(r.shopId(), "sales", p.optLong("sale_id"));
            if (sale == null || !Figures.live(sale)) continue;
            JSONObject c = r.store.find(r.shopId(), "customers", p.optLong("customer_id"));
            JSONObject row = ApiStub.copy(p, new JSONObject(), "id", "sale_id", "total", "installments_count", "interval_days");
            items.put(ApiStub.copyAllBut(planTotals(r, p), row.put("customer_name", c == null ? "" : c.optString("name", ""))
                    .put("customer_mobile", c == null ? "" : c.optString("mobile", ""))));
        }
        return new JSONObject().put("items", items);
    }

    static JSONObject installment(ApiStub.Req r) throws Exception {
        JSONObject p = plan(r, r.num("id"));
        JSONObject c = r.store.find(r.shopId(), "customers", p.optLong("customer_id"));
        JSONArray entries = new JSONArray();
        for (JSONObject e : entriesOf(r, p.getLong("id"))) {
            double rem = r2(e.optDouble("amount") - e.optDouble("paid_amount"));
            String status = rem <= 0 ? "paid" : e.optDouble("paid_amount") > 0 ? "partial"
                    : e.optString("due_date").compareTo(Store.today()) < 0 ? "overdue" : "due";
            entries.put(ApiStub.copy(e, new JSONObject(), "id", "seq", "due_date", "amount", "paid_amount")
                    .put("remaining", rem).put("status", status));
        }
        return new JSONObject().put("plan", ApiStub.copy(p, new JSONObject(), "id", "sale_id", "start_date", "total",
                "installments_count", "interval_days", "note")).put("customer", contact(c == null ? new JSONObject() : c))
                .put("totals", planTotals(r, p)).put("entries", entries);
    }

    /** Pays an entry (any excess goes to the next ones); also the sync op kind installment_pay. */
    static JSONObject installmentPay(ApiStub.Req r) throws Exception {
        JSONObject p = plan(r, r.num("plan_id"));
        JSONObject entry = r.store.find(r.shopId(), "installment_entries", r.num("entry_id"));
        if (entry == null || entry.optLong("plan_id") != p.getLong("id")) throw new ApiStub.Fail(404, "installment not found", "NOT_FOUND");
        double amt = r2(r.dbl("amount"));
        if (amt <= 0) throw new ApiStub.Fail("amount must be above zero");
        if (entry.optDouble("amount") - entry.optDouble("paid_amount") <= 0.004) throw new ApiStub.Fail("this installment is already paid");
        if (amt > planTotals(r, p).getDouble("remaining") + 0.004) throw new ApiStub.Fail("amount is more than the plan's remaining balance");
        double left = amt;
        List<JSONObject> order = entriesOf(r, p.getLong("id"));
        order.remove(entry);
        order.add(0, entry);
        for (JSONObject e : order) {
            double take = Math.min(left, r2(e.optDouble("amount") - e.optDouble("paid_amount")));
            if (take <= 0) continue;
            e.put("paid_amount", r2(e.optDouble("paid_amount") + take));
            left = r2(left - take);
        }
        JSONObject c = cust(r, p.optLong("customer_id"));
        JSONObject pay = record(r, c, amt, "নগদ", "installment " + entry.optInt("seq") + "/" + p.optInt("installments_count"));
        pay.put("plan_id", p.getLong("id"));
        JSONObject t = planTotals(r, p);
        JSONObject receipt = withFooter(r, new JSONObject().put("customer_name", c.optString("name", ""))
                .put("customer_mobile", c.optString("mobile", "")).put("seq", entry.optInt("seq"))
                .put("count", p.optInt("installments_count")).put("due_date", entry.optString("due_date"))
                .put("sale_id", p.optLong("sale_id")).put("plan_total", p.optDouble("total")).put("this_pay", amt)
                .put("paid_total", t.getDouble("paid")).put("remaining", t.getDouble("remaining")));
        return new JSONObject().put("id", pay.getLong("id")).put("receipt", receipt);
    }

    // ── receipts ──

    /** A sale by memo number (or id when it has none), or by its public invoice address (the stand-in's own link). */
    static JSONObject saleByCode(ApiStub.Req r, String code) {
        String token = code.replaceAll("^.*[?&]t=([\\w-]+).*$", "$1");
        for (JSONObject s : r.store.rows(r.shopId(), "sales")) {
            if (code.matches("\\d{1,18}") && memoOf(s) == Long.parseLong(code)) return s;
            if (!token.equals(code) && token.equals(s.optString("public_token"))) return s;
        }
        return null;
    }

    /** The RECEIPT of a stored sale, built from its row. */
    static JSONObject receiptOf(ApiStub.Req r, JSONObject s) throws Exception {
        JSONObject c = r.store.find(r.shopId(), "customers", s.optLong("customer_id"));
        JSONObject sale = ApiStub.copy(s, new JSONObject(), "id", "subtotal", "total", "discount", "tax_amount",
                "delivery_charge", "tendered", "paid", "due", "payment_method", "payment_parts", "token_no", "order_type",
                "table_no", "note", "seller_name", "points_earned").put("memo_no", memoOf(s)).put("due", SalesApi.effectiveDue(r, s))
                .put("date", s.optString("sale_date", s.optString("created_at")))
                .put("customer_name", c != null ? c.optString("name", "") : s.optString("customer_name", ""))
                .put("customer_mobile", c != null ? c.optString("mobile", "") : s.optString("customer_mobile", ""));
        if (!Figures.live(s)) sale.put("cancelled_at", s.optString("cancelled_at", s.optString("updated_at", "")));
        JSONArray items = new JSONArray(), src = s.optJSONArray("items");
        for (int i = 0; src != null && i < src.length(); i++) {
            JSONObject it = src.getJSONObject(i);
            items.put(new JSONObject().put("name", it.optString("name", "")).put("qty", it.optDouble("qty", 0))
                    .put("price", it.optDouble("price", 0)).put("line_total", r2(it.optDouble("qty", 0) * it.optDouble("price", 0)))
                    .put("warranty_months", it.optInt("warranty_months", 0)));
        }
        return withFooter(r, new JSONObject().put("sale", sale).put("items", items).put("qr", verifyQr(s)));
    }

    /** The receipt's verify QR: its payload is the memo number, which receipt_verify accepts. */
    static JSONObject verifyQr(JSONObject s) throws Exception {
        return new JSONObject().put("payload", String.valueOf(memoOf(s))).put("caption", "Scan to verify");
    }

    static JSONObject verify(ApiStub.Req r) throws Exception {
        String code = r.body.optString("code", "").trim();
        if (code.isEmpty()) throw new ApiStub.Fail(400, "no receipt code", "NO_CODE");
        JSONObject s = saleByCode(r, code);
        if (s == null) throw new ApiStub.Fail(404, "receipt not found", "NOT_FOUND");
        return new JSONObject().put("receipt", receiptOf(r, s));
    }

    /**
     * action=link (signed in, paid shop): the sale's public address, made once per sale.
     * action=view&t= (no session): that address, the invoice as a web page.
     */
    static Object publicInvoice(ApiStub.Req r) throws Exception {
        if ("view".equals(r.str("action"))) return view(r);
        if (r.session == null) throw new ApiStub.Fail(401, "session expired", "UNAUTHORIZED");
        if (!r.store.isPaid(r.shopId())) throw new ApiStub.Fail(403, "subscription expired", "SUBSCRIPTION_EXPIRED");
        perm(r, "sales_ledger");
        String memo = r.str("memo").trim();
        if (!memo.matches("\\d+")) throw new ApiStub.Fail("memo must be a number");
        JSONObject s = saleByCode(r, memo);
        if (s == null) throw new ApiStub.Fail(404, "no sale with memo " + memo, "NOT_FOUND");
        if (s.optString("public_token", "").isEmpty()) s.put("public_token", r.shopId() + "-" + UUID.randomUUID().toString().replace("-", ""));
        String url = "https://" + (r.host.isEmpty() ? "pos-api.example" : r.host) + "/api/public_invoice.php?action=view&t=" + s.getString("public_token");
        return new JSONObject().put("url", url);
    }

    private static ApiStub.Raw view(ApiStub.Req r) throws Exception {
        String t = r.str("t");
        long shopId = t.matches("\\d+-\\w+") ? Long.parseLong(t.substring(0, t.indexOf('-'))) : -1;
        for (JSONObject s : r.store.rows(shopId, "sales")) {
            if (!t.equals(s.optString("public_token"))) continue;
            r.session = new Store.Session("", 0, shopId);
            JSONObject rc = receiptOf(r, s), sale = rc.getJSONObject("sale");
            StringBuilder h = new StringBuilder("<html><body><h2>").append(esc(r.shop().optString("name"))).append("</h2><p>Memo ")
                    .append(memoOf(s)).append(" · ").append(esc(sale.optString("date"))).append("</p><table>");
            JSONArray items = rc.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                h.append("<tr><td>").append(esc(it.optString("name"))).append("</td><td>").append(it.optDouble("qty"))
                        .append("</td><td>").append(it.optDouble("line_total")).append("</td></tr>");
            }
            h.append("</table><p>Total ").append(sale.optDouble("total")).append(" · Paid ").append(sale.optDouble("paid"))
                    .append(" · Due ").append(sale.optDouble("due")).append("</p></body></html>");
            return new ApiStub.Raw(200, "text/html; charset=utf-8", h.toString().getBytes(StandardCharsets.UTF_8), null);
        }
        return new ApiStub.Raw(404, "text/html", "<html><body>Invoice not found</body></html>".getBytes(StandardCharsets.UTF_8), null);
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
