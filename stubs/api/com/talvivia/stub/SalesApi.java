/*
 * API stand-in, selling: sales (sale_create through sync_push, due payments, ledger, detail, refunds,
 * cancel, edit), tickets (save, list, delete, move to a table, merge), delivery riders and product images.
 * Rows (Figures' names kept): sales {memo_no, sale_date, customer_id, customer_name, customer_mobile,
 * customer_address, seller_name, user_id, order_type, table_no, token_no, note, subtotal, discount,
 * tax_amount, delivery_charge, delivery_discount, total, paid, due (what the sale still adds to its
 * customer: lowered by refunds and edits), tendered?, payment_method, status completed|cancelled,
 * cancelled_at ("" = live), refund_amount, refunded_at, points_earned, installment?, ticket_id,
 * items[{id (sale item id), product_id, variant_id, name, qty, price, line_total, purchase_price,
 * warranty_months, returned_qty, manual}]}; refunds {sale_id, memo_no, customer_id, customer_name,
 * amount, due_adjusted, cash_returned, reason, by_name, refund_date, items[{sale_item_id, qty}]};
 * tickets {status open|checked_out|deleted|merged, client_uuid, name, token_no, order_type, table_no,
 * cart (as posted), item_count, total, created_by, waiter_name, source, prep_status, customer and
 * delivery fields, order_note, updated_at, updated_at_ms}; riders {name, phone}; files {kind
 * product_image, type, data}.
 * A sale lowers tracked stock and adds its due to its customer's balance; a refund or cancel puts back
 * the stock it covers and takes back the due it covers. A sale's effective due is its share of the
 * customer's balance, set against the newest sales first (payments clear the oldest), as
 * CustomerApi's due statement does.
 */
package com.talvivia.stub;

import static com.talvivia.stub.ApiStub.PUBLIC;
import static com.talvivia.stub.ApiStub.owner;
import static com.talvivia.stub.ApiStub.perm;
import static com.talvivia.stub.ApiStub.row;
import static com.talvivia.stub.Figures.day;
import static com.talvivia.stub.Figures.r2;
import static com.talvivia.stub.Figures.r3;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class SalesApi {
    private SalesApi() {}

    static final int PAGE = 20;
    static final long MAX_IMAGE = 5 * 1024 * 1024;

    static void register(ApiStub s) {
        s.on("sale_create", SalesApi::saleCreate);
        s.on("sale_payment", SalesApi::salePayment);
        s.on("sales", SalesApi::sales);
        s.on("sale", SalesApi::sale);
        s.on("sale_refund", SalesApi::saleRefund);
        s.on("sale_cancel", SalesApi::saleCancel);
        s.on("sale_edit", SalesApi::saleEdit);
        s.on("refunds", SalesApi::refunds);
        s.on("tickets", SalesApi::tickets);
        s.on("ticket_save", SalesApi::ticketSave);
        s.on("ticket_delete", SalesApi::ticketDelete);
        s.on("ticket_move", SalesApi::ticketMove);
        s.on("ticket_merge", SalesApi::ticketMerge);
        s.on("delivery_riders", SalesApi::riders);
        s.on("product_image", SalesApi::productImage);
        s.on("product_image_file", PUBLIC, SalesApi::productImageFile);
    }

    // ───── shared ─────

    /** A text field, trimmed ("" for missing, JSON null or the text "null"). */
    static String str(JSONObject o, String k) { return Figures.str(o, k).trim(); }

    static boolean cancelled(JSONObject sale) { return !Figures.live(sale); }

    /** Puts qty back into (delta > 0) or takes it out of (delta < 0) a line's tracked product or variant. */
    static void moveStock(ApiStub.Req r, JSONObject line, double delta) throws Exception {
        if (line.optBoolean("manual", false) || delta == 0) return;
        JSONObject p = r.store.find(r.shopId(), "products", line.optLong("product_id"));
        if (p == null) return;
        JSONObject v = line.optLong("variant_id", 0) > 0 ? r.store.find(r.shopId(), "variants", line.optLong("variant_id")) : null;
        JSONObject held = v != null ? v : p;
        if (!Figures.tracked(held)) return;
        ProductApi.setStock(r, p, v, held.optDouble("stock", 0) + delta);
    }

    static void addBalance(JSONObject customer, double delta) throws Exception {
        if (customer != null && delta != 0) customer.put("balance", r2(customer.optDouble("balance", 0) + delta));
    }

    static JSONObject customerOf(ApiStub.Req r, JSONObject sale) {
        long id = sale.optLong("customer_id", 0);
        return id > 0 ? r.store.find(r.shopId(), "customers", id) : null;
    }

    /** Points a sale earns under the shop's points_config (the app's own rule). */
    static int points(JSONObject shop, double amount) {
        JSONObject cfg = shop.optJSONObject("points_config");
        if (cfg == null || !cfg.optBoolean("enabled", false) || amount <= 0) return 0;
        if ("per_amount".equals(cfg.optString("earn_mode"))) {
            int every = cfg.optInt("earn_per_amount", 0), pts = cfg.optInt("earn_points", 0);
            return every > 0 && pts > 0 ? (int) Math.floor(amount / every) * pts : 0;
        }
        double pct = cfg.optDouble("earn_percent", 0);
        return pct > 0 ? (int) Math.floor(amount * pct / 100.0) : 0;
    }

    /** What the sale still owes: its share of the customer's balance, newest sales first. */
    static double effectiveDue(ApiStub.Req r, JSONObject sale) {
        if (cancelled(sale)) return 0;
        JSONObject c = customerOf(r, sale);
        if (c == null) return Math.max(0, sale.optDouble("due", 0));
        double left = Math.max(0, c.optDouble("balance", 0));
        List<JSONObject> rows = r.store.rows(r.shopId(), "sales");
        for (int i = rows.size() - 1; i >= 0; i--) {
            JSONObject s = rows.get(i);
            if (s.optLong("customer_id") != c.optLong("id") || cancelled(s)) continue;
            double d = Math.min(left, Math.max(0, s.optDouble("due", 0)));
            if (s == sale) return r2(d);
            left -= d;
        }
        return 0;
    }

    static void checkDate(String d, String what) throws ApiStub.Fail {
        if (!d.matches("\\d{4}-\\d{2}-\\d{2}")) throw new ApiStub.Fail(what + " must be YYYY-MM-DD");
    }

    // ───── sales ─────

    /** The sync op sale_create (the checkout's payload); answers the id and memo number. */
    static JSONObject saleCreate(ApiStub.Req r) throws Exception {
        perm(r, "sales", "charge");
        JSONObject b = r.body;
        long shop = r.shopId();
        JSONArray in = b.optJSONArray("items"), items = new JSONArray();
        if (in == null || in.length() == 0) throw new ApiStub.Fail("a sale needs at least one item");
        double sub = 0;
        for (int i = 0; i < in.length(); i++) {
            JSONObject o = in.getJSONObject(i);
            double qty = o.optDouble("qty", 0), price = o.optDouble("price", -1);
            if (!(qty > 0) || !(price >= 0)) throw new ApiStub.Fail("each item needs a quantity above 0 and a price of 0 or more");
            long pid = o.optLong("product_id", 0), vid = o.optLong("variant_id", 0);
            boolean manual = o.optBoolean("manual", false) || pid <= 0;
            JSONObject p = manual ? null : r.store.find(shop, "products", pid);
            JSONObject v = p != null && vid > 0 ? r.store.find(shop, "variants", vid) : null;
            String name = str(o, "name");
            if (name.isEmpty() && p != null) name = str(p, "name") + (v == null ? "" : " — " + str(v, "name"));
            double cost = v != null ? v.optDouble("purchase_price", 0) : p != null ? p.optDouble("purchase_price", 0) : 0;
            items.put(new JSONObject().put("id", r.store.nextId()).put("product_id", manual ? 0 : pid)
                    .put("variant_id", manual ? 0 : vid).put("name", name).put("qty", qty).put("price", price)
                    .put("line_total", r2(qty * price)).put("purchase_price", cost)
                    .put("warranty_months", manual ? 0 : o.optInt("warranty_months", 0)).put("returned_qty", 0)
                    .put("manual", manual));
            sub += qty * price;
        }
        sub = r2(sub);
        double disc = Math.min(sub, Math.max(0, b.optDouble("discount", 0))), tax = Math.max(0, b.optDouble("tax_amount", 0));
        double dc = Math.max(0, b.optDouble("delivery_charge", 0)), dd = Math.max(0, b.optDouble("delivery_discount", 0));
        double total = r2(sub - disc + tax + dc - dd);
        double paid = r2(Math.min(total, Math.max(0, b.optDouble("paid", total)))), due = r2(total - paid);

        JSONObject c = null;
        if (b.optLong("customer_id", 0) > 0) c = row(r, "customers", b.optLong("customer_id"), "customer");
        else if (!str(b, "new_customer_name").isEmpty()) {
            String mobile = str(b, "new_customer_mobile");
            for (JSONObject x : r.store.rows(shop, "customers"))
                if (!mobile.isEmpty() && mobile.equals(x.optString("mobile")) && !x.optBoolean("archived", false)) c = x;
            if (c == null) c = r.store.insert(shop, "customers", new JSONObject().put("name", str(b, "new_customer_name"))
                    .put("mobile", mobile).put("address", "").put("credit_limit", JSONObject.NULL).put("balance", 0)
                    .put("points_balance", 0).put("archived", false));
        }
        if (due > 0 && c == null) throw new ApiStub.Fail("a sale with a due needs a customer");

        JSONObject ticket = null;
        for (JSONObject t : r.store.rows(shop, "tickets"))
            if (KitchenApi.open(t) && ((b.optLong("ticket_id", 0) > 0 && t.optLong("id") == b.optLong("ticket_id"))
                    || (!str(b, "ticket_uuid").isEmpty() && str(b, "ticket_uuid").equals(str(t, "client_uuid"))))) ticket = t;

        long memo = 0;
        for (JSONObject s : r.store.rows(shop, "sales")) memo = Math.max(memo, s.optLong("memo_no", 0));
        JSONObject mod = r.shop().optJSONObject("modes");
        String date = str(b, "sale_date").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}") ? str(b, "sale_date") : Store.now();
        JSONObject sale = new JSONObject().put("memo_no", memo + 1).put("sale_date", date)
                .put("customer_id", c == null ? 0 : c.getLong("id"))
                .put("customer_name", c != null ? str(c, "name") : str(ticket, "customer_name"))
                .put("customer_mobile", c != null ? str(c, "mobile") : str(ticket, "customer_phone"))
                .put("customer_address", c != null ? str(c, "address") : str(ticket, "address"))
                .put("seller_name", str(r.user(), "name")).put("user_id", r.session.userId)
                .put("is_distribution", mod != null && mod.optBoolean("distribution", false) && !r.isOwner() ? 1 : 0)
                .put("order_type", str(b, "order_type")).put("table_no", str(b, "table_no"))
                .put("token_no", b.optInt("token_no", 0)).put("note", str(b, "note"))
                .put("subtotal", sub).put("discount", r2(disc)).put("tax_amount", r2(tax))
                .put("delivery_charge", dc).put("delivery_discount", dd).put("total", total).put("paid", paid).put("due", due)
                .put("payment_method", str(b, "payment_method")).put("status", "completed").put("cancelled_at", "")
                .put("refund_amount", 0).put("items", items).put("client_ref", str(b, "client_ref"))
                .put("ticket_id", ticket == null ? 0 : ticket.getLong("id"))
                .put("points_earned", c == null ? 0 : points(r.shop(), total));
        if (b.optDouble("tendered", 0) > total) sale.put("tendered", b.optDouble("tendered"));
        if (ticket != null) ApiStub.copy(ticket, sale, "prep_status", "rider_id", "rider_name");
        if (b.optJSONObject("installment") != null) sale.put("installment", b.getJSONObject("installment"));
        r.store.insert(shop, "sales", sale);

        for (int i = 0; i < items.length(); i++) moveStock(r, items.getJSONObject(i), -items.getJSONObject(i).optDouble("qty"));
        if (c != null) {
            addBalance(c, due);
            c.put("points_balance", c.optInt("points_balance", 0) + sale.optInt("points_earned"));
        }
        if (ticket != null) ticket.put("status", "checked_out").put("sale_id", sale.getLong("id")).put("updated_at", Store.now());
        JSONObject plan = sale.has("installment") ? CustomerApi.planForSale(r.store, shop, sale) : null;
        if (plan != null) sale.put("installment_plan_id", plan.getLong("id"));
        return new JSONObject().put("id", sale.getLong("id")).put("server_id", sale.getLong("id"))
                .put("memo_no", sale.getLong("memo_no"));
    }

    /** A due collected against the customer (also the sync op sale_payment); answers the new balance. */
    static JSONObject salePayment(ApiStub.Req r) throws Exception {
        perm(r, "sales", "ledger");
        JSONObject c = CustomerApi.cust(r, r.num("customer_id"));
        double amt = r2(r.dbl("amount"));
        if (amt <= 0) throw new ApiStub.Fail("amount must be above zero");
        if (c.optBoolean("archived", false)) throw new ApiStub.Fail(409, "customer is archived", "ARCHIVED");
        String method = str(r.body, "method").isEmpty() ? "নগদ" : str(r.body, "method");
        JSONObject p = CustomerApi.record(r, c, amt, method, str(r.body, "note"));
        return new JSONObject().put("payment_id", p.getLong("id")).put("balance", c.optDouble("balance", 0));
    }

    /** The ledger: newest first, a page at a time, with totals net of refunds over the whole range. */
    static JSONObject sales(ApiStub.Req r) throws Exception {
        perm(r, "sales_ledger", "sales", "ledger");
        int page = (int) Math.max(1, r.num("page"));
        String from = r.str("from"), to = r.str("to");
        if (!from.isEmpty()) { checkDate(from, "from"); checkDate(to, "to"); }
        boolean dist = "1".equals(r.str("dist"));
        List<JSONObject> list = new ArrayList<>();
        List<Double> dues = new ArrayList<>();
        List<JSONObject> rows = r.store.rows(r.shopId(), "sales");
        double sumTotal = 0, sumDue = 0, sumRefunds = 0, sumAdjusted = 0;
        for (int i = rows.size() - 1; i >= 0; i--) {
            JSONObject s = rows.get(i);
            String d = day(s.optString("sale_date"));
            if (dist && s.optInt("is_distribution", 0) != 1) continue;
            if (!from.isEmpty() && (d.compareTo(from) < 0 || d.compareTo(to) > 0)) continue;
            double due = effectiveDue(r, s);
            list.add(s);
            dues.add(due);
            if (cancelled(s)) continue;
            double refunded = s.optDouble("refund_amount", 0);
            sumTotal += s.optDouble("total", 0) - refunded;
            sumDue += due;
            sumRefunds += refunded;
            for (JSONObject f : r.store.rows(r.shopId(), "refunds"))
                if (f.optLong("sale_id") == s.getLong("id")) sumAdjusted += f.optDouble("due_adjusted", 0);
        }
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(list.size(), page * PAGE); i++) {
            JSONObject s = list.get(i);
            items.put(new JSONObject().put("id", s.getLong("id")).put("memo_no", s.optLong("memo_no"))
                    .put("sale_date", s.optString("sale_date")).put("total", s.optDouble("total", 0))
                    .put("customer_name", str(s, "customer_name")).put("seller_name", str(s, "seller_name"))
                    .put("due", dues.get(i)).put("refund_amount", s.optDouble("refund_amount", 0))
                    .put("cancelled_at", str(s, "cancelled_at")));
        }
        return new JSONObject().put("items", items).put("sum_total", r2(sumTotal)).put("sum_due", r2(sumDue))
                .put("sum_refunds", r2(sumRefunds)).put("sum_due_adjusted", r2(sumAdjusted))
                .put("has_more", list.size() > page * PAGE);
    }

    static final String[] SALE_TEXT = {"sale_date", "note", "customer_name", "customer_mobile", "customer_address",
            "seller_name", "order_type", "table_no", "payment_method", "cancelled_at"};

    /** One sale: its card, lines, refund history and the receipt to print or share. */
    static JSONObject sale(ApiStub.Req r) throws Exception {
        perm(r, "sales_ledger", "sales", "ledger");
        JSONObject s = row(r, "sales", r.num("id"), "sale");
        double due = effectiveDue(r, s);
        JSONObject out = new JSONObject().put("id", s.getLong("id")).put("memo_no", s.optLong("memo_no"))
                .put("customer_id", s.optLong("customer_id")).put("token_no", s.optInt("token_no", 0))
                .put("user_id", s.optLong("user_id")).put("is_distribution", s.optInt("is_distribution", 0))
                .put("effective_due", due);
        for (String k : SALE_TEXT) out.put(k, str(s, k));
        ApiStub.copy(s, out, "subtotal", "discount", "tax_amount", "delivery_charge", "delivery_discount", "total", "paid", "tendered");
        JSONArray items = new JSONArray(), lines = new JSONArray(), src = s.getJSONArray("items");
        for (int i = 0; i < src.length(); i++) {
            JSONObject it = src.getJSONObject(i);
            items.put(ApiStub.copy(it, new JSONObject(), "id", "name", "qty", "price", "line_total", "returned_qty", "warranty_months"));
            lines.put(ApiStub.copy(it, new JSONObject(), "name", "qty", "price", "line_total", "warranty_months"));
        }
        JSONArray refunds = new JSONArray();
        for (JSONObject f : r.store.rows(r.shopId(), "refunds"))
            if (f.optLong("sale_id") == s.getLong("id"))
                refunds.put(ApiStub.copy(f, new JSONObject(), "refund_date", "amount", "due_adjusted", "cash_returned", "reason", "by_name"));
        JSONObject rs = new JSONObject(out.toString()).put("date", str(s, "sale_date")).put("due", due)
                .put("points_earned", s.optInt("points_earned", 0));
        JSONObject receipt = CustomerApi.withFooter(r, new JSONObject().put("sale", rs).put("items", lines)
                .put("qr", CustomerApi.verifyQr(s)));
        JSONObject c = customerOf(r, s);
        long plan = 0;
        for (JSONObject p : r.store.rows(r.shopId(), "installment_plans")) if (p.optLong("sale_id") == s.getLong("id")) plan = p.getLong("id");
        return new JSONObject().put("sale", out).put("items", items).put("refunds", refunds).put("receipt", receipt)
                .put("customer_balance", c == null ? JSONObject.NULL : (Object) c.optDouble("balance", 0))
                .put("installment_plan_id", plan);
    }

    /** A refund asked for in the app: a staff member's waits for the owner's approval (SettingsApi.holdRefund). */
    static JSONObject saleRefund(ApiStub.Req r) throws Exception { return refund(r, true); }

    /** Runs a refund the owner approved, as the staff member who asked for it. */
    static JSONObject refund(ApiStub.Req r) throws Exception { return refund(r, false); }

    /** Refunds part of a sale: the lines' share of the bill goes first against its due, the rest back as cash. */
    static JSONObject refund(ApiStub.Req r, boolean gate) throws Exception {
        perm(r, "refunds");
        JSONObject s = row(r, "sales", r.num("sale_id"), "sale");
        if (cancelled(s)) throw new ApiStub.Fail(409, "the sale is cancelled", "CANCELLED");
        if (gate) SettingsApi.holdRefund(r, s);
        JSONArray want = r.body.optJSONArray("items"), src = s.getJSONArray("items"), taken = new JSONArray();
        if (want == null || want.length() == 0) throw new ApiStub.Fail("choose what to refund");
        double value = 0;
        List<Object[]> plan = new ArrayList<>();
        for (int i = 0; i < want.length(); i++) {
            JSONObject w = want.getJSONObject(i), line = null;
            for (int j = 0; j < src.length(); j++) if (src.getJSONObject(j).optLong("id") == w.optLong("sale_item_id")) line = src.getJSONObject(j);
            if (line == null) throw new ApiStub.Fail(404, "sale item " + w.optLong("sale_item_id") + " not found", "NOT_FOUND");
            double qty = w.optDouble("qty", 0), left = line.optDouble("qty") - line.optDouble("returned_qty", 0);
            if (!(qty > 0) || qty > left + 1e-9)
                throw new ApiStub.Fail("at most " + r3(left) + " of " + str(line, "name") + " can be refunded");
            plan.add(new Object[]{line, qty});
            value += qty * line.optDouble("price");
            taken.put(new JSONObject().put("sale_item_id", line.getLong("id")).put("qty", qty));
        }
        double sub = s.optDouble("subtotal", 0);
        double ratio = sub > 0 ? (sub - s.optDouble("discount", 0) + s.optDouble("tax_amount", 0)) / sub : 1;
        double amount = r2(Math.min(value * ratio, s.optDouble("total", 0) - s.optDouble("refund_amount", 0)));
        double adjusted = r2(Math.min(amount, effectiveDue(r, s))), cash = r2(amount - adjusted);
        for (Object[] p : plan) {
            JSONObject line = (JSONObject) p[0];
            line.put("returned_qty", r3(line.optDouble("returned_qty", 0) + (double) p[1]));
            moveStock(r, line, (double) p[1]);
        }
        s.put("due", r2(s.optDouble("due", 0) - adjusted)).put("refund_amount", r2(s.optDouble("refund_amount", 0) + amount))
                .put("refunded_at", Store.now()).put("updated_at", Store.now());
        addBalance(customerOf(r, s), -adjusted);
        JSONObject f = r.store.insert(r.shopId(), "refunds", new JSONObject().put("sale_id", s.getLong("id"))
                .put("memo_no", s.optLong("memo_no")).put("customer_id", s.optLong("customer_id"))
                .put("customer_name", str(s, "customer_name")).put("amount", amount).put("due_adjusted", adjusted)
                .put("cash_returned", cash).put("reason", str(r.body, "reason")).put("by_name", str(r.user(), "name"))
                .put("user_id", r.session.userId).put("refund_date", Store.now()).put("items", taken));
        return new JSONObject().put("refund_id", f.getLong("id")).put("amount", amount).put("due_adjusted", adjusted)
                .put("cash_returned", cash);
    }

    /** Voids a whole sale (owner): the stock not yet returned comes back, its due and points leave the customer. */
    static JSONObject saleCancel(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject s = row(r, "sales", r.num("sale_id"), "sale");
        if (cancelled(s)) throw new ApiStub.Fail(409, "the sale is already cancelled", "CANCELLED");
        JSONArray items = s.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject line = items.getJSONObject(i);
            moveStock(r, line, line.optDouble("qty") - line.optDouble("returned_qty", 0));
        }
        JSONObject c = customerOf(r, s);
        addBalance(c, -s.optDouble("due", 0));
        if (c != null) c.put("points_balance", c.optInt("points_balance", 0) - s.optInt("points_earned", 0));
        s.put("status", "cancelled").put("cancelled_at", Store.now()).put("cancel_reason", str(r.body, "reason"))
                .put("updated_at", Store.now());
        return new JSONObject().put("sale_id", s.getLong("id")).put("status", "cancelled");
    }

    /** The owner's edit of a sale's lines (qty 0 drops one), discount, paid amount and method; totals recomputed. */
    static JSONObject saleEdit(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject s = row(r, "sales", r.num("sale_id"), "sale");
        if (cancelled(s)) throw new ApiStub.Fail(409, "the sale is cancelled", "CANCELLED");
        for (JSONObject p : r.store.rows(r.shopId(), "installment_plans"))
            if (p.optLong("sale_id") == s.getLong("id")) throw new ApiStub.Fail(409, "a sale on installments cannot be edited", "INSTALLMENT");
        JSONArray src = s.getJSONArray("items"), want = r.body.optJSONArray("items");
        double[] qty = new double[src.length()], price = new double[src.length()];
        for (int j = 0; j < src.length(); j++) { qty[j] = src.getJSONObject(j).optDouble("qty"); price[j] = src.getJSONObject(j).optDouble("price"); }
        for (int i = 0; want != null && i < want.length(); i++) {
            JSONObject w = want.getJSONObject(i);
            int j = 0;
            while (j < src.length() && src.getJSONObject(j).optLong("id") != w.optLong("sale_item_id")) j++;
            if (j == src.length()) throw new ApiStub.Fail(404, "sale item " + w.optLong("sale_item_id") + " not found", "NOT_FOUND");
            qty[j] = w.optDouble("qty", -1);
            price[j] = w.optDouble("price", -1);
            if (qty[j] < 0 || price[j] < 0) throw new ApiStub.Fail("quantities and prices must be 0 or more");
            if (qty[j] < src.getJSONObject(j).optDouble("returned_qty", 0))
                throw new ApiStub.Fail(str(src.getJSONObject(j), "name") + " cannot go below its refunded quantity");
        }
        double sub = 0;
        for (int j = 0; j < src.length(); j++) sub += qty[j] * price[j];
        sub = r2(sub);
        boolean any = false;
        for (double q : qty) any |= q > 0;
        if (!any) throw new ApiStub.Fail("a sale needs at least one item; cancel it instead");
        double disc = r.body.has("discount") ? r.body.optDouble("discount", -1) : s.optDouble("discount", 0);
        if (disc < 0 || disc > sub) throw new ApiStub.Fail("the discount must be between 0 and the subtotal");
        double total = r2(sub - disc + s.optDouble("tax_amount", 0) + s.optDouble("delivery_charge", 0) - s.optDouble("delivery_discount", 0));
        double paid = r2(Math.min(total, r.body.has("paid") ? r.body.optDouble("paid", -1) : s.optDouble("paid", 0)));
        if (paid < 0) throw new ApiStub.Fail("the paid amount must be 0 or more");
        double due = r2(total - paid);
        JSONObject c = customerOf(r, s);
        if (due > 0 && c == null) throw new ApiStub.Fail("a sale with a due needs a customer");
        JSONArray kept = new JSONArray();
        for (int j = 0; j < src.length(); j++) {
            JSONObject line = src.getJSONObject(j);
            moveStock(r, line, line.optDouble("qty") - qty[j]);
            if (qty[j] <= 0) continue;
            kept.put(line.put("qty", qty[j]).put("price", price[j]).put("line_total", r2(qty[j] * price[j])));
        }
        addBalance(c, due - s.optDouble("due", 0));
        s.put("items", kept).put("subtotal", sub).put("discount", r2(disc)).put("total", total).put("paid", paid)
                .put("due", due).put("edited_at", Store.now()).put("updated_at", Store.now());
        if (!str(r.body, "payment_method").isEmpty()) s.put("payment_method", str(r.body, "payment_method"));
        if (s.has("tendered") && s.optDouble("tendered") < paid) s.remove("tendered");
        return new JSONObject().put("sale_id", s.getLong("id")).put("total", total).put("due", due);
    }

    /** The refunds of one day, newest first, a page at a time, with the day's sum. */
    static JSONObject refunds(ApiStub.Req r) throws Exception {
        perm(r, "refunds", "sales_ledger");
        String date = r.str("date").isEmpty() ? Store.today() : r.str("date");
        checkDate(date, "date");
        int page = (int) Math.max(1, r.num("page"));
        List<JSONObject> rows = r.store.rows(r.shopId(), "refunds"), day = new ArrayList<>();
        double sum = 0;
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (!day(rows.get(i).optString("refund_date")).equals(date)) continue;
            day.add(rows.get(i));
            sum += rows.get(i).optDouble("amount", 0);
        }
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(day.size(), page * PAGE); i++) {
            JSONObject f = day.get(i);
            items.put(ApiStub.copy(f, new JSONObject(), "memo_no", "sale_id", "amount", "customer_name", "due_adjusted",
                    "cash_returned", "reason", "by_name").put("date", f.optString("refund_date")));
        }
        return new JSONObject().put("sum_amount", r2(sum)).put("items", items).put("has_more", day.size() > page * PAGE);
    }

    // ───── tickets ─────

    static final String[] TICKET_TEXT = {"customer_name", "customer_phone", "address", "instructions", "pickup_time", "order_note"};

    static String orderType(String t) throws ApiStub.Fail {
        String n = KitchenApi.normType(t);
        if (n.isEmpty()) return "takeaway";
        if (!n.equals("dine_in") && !n.equals("takeaway") && !n.equals("delivery"))
            throw new ApiStub.Fail("order_type must be dine_in, takeaway or delivery");
        return n;
    }

    static JSONObject openTicket(ApiStub.Req r, long id) throws ApiStub.Fail {
        JSONObject t = id > 0 ? r.store.find(r.shopId(), "tickets", id) : null;
        if (t == null || !KitchenApi.open(t)) throw new ApiStub.Fail(404, "ticket not found", "NOT_FOUND");
        return t;
    }

    /** Subtotal less the bill discount, plus VAT on the rest, plus delivery charge less its discount. */
    static double ticketTotal(JSONObject t) {
        JSONArray a = KitchenApi.lines(t);
        JSONObject cart = t.optJSONObject("cart");
        double sub = 0;
        for (int i = 0; i < a.length(); i++) sub += a.optJSONObject(i).optDouble("qty", 0) * a.optJSONObject(i).optDouble("price", 0);
        double disc = 0, tax = 0;
        if (cart != null) {
            double d = cart.optDouble("disc_raw", cart.optDouble("discount", 0));
            disc = Math.max(0, Math.min(sub, cart.optBoolean("disc_pct", false) ? sub * d / 100 : d));
            double x = cart.optDouble("tax_raw", 0);
            tax = Math.max(0, cart.optBoolean("tax_pct", false) ? (sub - disc) * x / 100 : x);
        }
        return r2(sub - disc + tax + t.optDouble("delivery_charge", 0) - t.optDouble("delivery_discount", 0));
    }

    static void touch(JSONObject t) throws Exception {
        t.put("item_count", KitchenApi.lines(t).length()).put("total", ticketTotal(t))
                .put("updated_at", Store.now()).put("updated_at_ms", System.currentTimeMillis());
    }

    static JSONObject ticketOut(ApiStub.Req r, JSONObject t) throws Exception {
        return new JSONObject(t.toString()).put("shop_name", str(r.shop(), "name"));
    }

    static JSONObject tickets(ApiStub.Req r) throws Exception {
        perm(r, "sales");
        List<JSONObject> open = new ArrayList<>();
        for (JSONObject t : r.store.rows(r.shopId(), "tickets")) if (KitchenApi.open(t)) open.add(t);
        open.sort((a, b) -> Long.compare(b.optLong("updated_at_ms"), a.optLong("updated_at_ms")));
        JSONArray out = new JSONArray();
        for (JSONObject t : open) out.put(ticketOut(r, t));
        return new JSONObject().put("tickets", out);
    }

    /** Creates or updates a ticket: by id, else by client_uuid (a resend), else new with the next token. */
    static JSONObject ticketSave(ApiStub.Req r) throws Exception {
        perm(r, "sales");
        JSONObject b = r.body;
        long shop = r.shopId();
        JSONObject cartObj = b.optJSONObject("cart");
        JSONArray lines = cartObj != null ? cartObj.optJSONArray("items") : b.optJSONArray("cart");
        if (lines == null || lines.length() == 0) throw new ApiStub.Fail("a ticket needs at least one item");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            if (!(l.optDouble("qty", 0) > 0) || !(l.optDouble("price", 0) >= 0)) throw new ApiStub.Fail("each line needs a quantity above 0");
        }
        String uuid = str(b, "client_uuid");
        JSONObject t = null;
        if (b.optLong("id", 0) > 0) t = openTicket(r, b.optLong("id"));
        else if (!uuid.isEmpty())
            for (JSONObject x : r.store.rows(shop, "tickets")) if (uuid.equals(str(x, "client_uuid"))) t = x;
        if (t != null && !KitchenApi.open(t)) return ticketOut(r, t).put("kot_queued_bridges", 0);
        boolean creating = t == null;
        if (creating) {
            int token = 0;
            for (JSONObject x : r.store.rows(shop, "tickets"))
                if (day(x.optString("created_at")).equals(Store.today())) token = Math.max(token, x.optInt("token_no", 0));
            t = new JSONObject().put("status", "open").put("client_uuid", uuid).put("token_no", token + 1)
                    .put("created_by", r.session.userId).put("waiter_name", str(r.user(), "name")).put("source", "staff")
                    .put("prep_status", "pending").put("table_no", "").put("delivery_charge", 0).put("delivery_discount", 0)
                    .put("rider_id", 0).put("rider_name", "");
            for (String k : TICKET_TEXT) t.put(k, "");
            String at = str(b, "created_at");
            if (at.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) t.put("created_at", at);
        }
        String name = str(b, "name");
        if (!name.isEmpty() || creating) t.put("name", name.isEmpty() ? "#" + t.optInt("token_no") : name);
        if (b.has("order_type") || creating) t.put("order_type", orderType(str(b, "order_type")));
        if (b.has("table_no")) t.put("table_no", str(b, "table_no"));
        for (String k : TICKET_TEXT) if (b.has(k)) t.put(k, str(b, k));
        for (String k : new String[]{"delivery_charge", "delivery_discount"}) if (b.has(k)) t.put(k, Math.max(0, b.optDouble(k, 0)));
        if (b.optLong("rider_id", 0) > 0) {
            JSONObject rider = row(r, "riders", b.optLong("rider_id"), "rider");
            t.put("rider_id", rider.getLong("id")).put("rider_name", str(rider, "name"));
        }
        if (!uuid.isEmpty() && str(t, "client_uuid").isEmpty()) t.put("client_uuid", uuid);
        t.put("cart", cartObj != null ? new JSONObject(cartObj.toString()) : new JSONObject().put("items", lines));
        touch(t);
        if (creating) r.store.insert(shop, "tickets", t);
        return ticketOut(r, t).put("kot_queued_bridges", 0);
    }

    /** Deletes a ticket; deleting one that is already gone is fine (a queued resend). */
    static JSONObject ticketDelete(ApiStub.Req r) throws Exception {
        perm(r, "sales");
        JSONObject t = r.store.find(r.shopId(), "tickets", r.num("id"));
        if (t != null && KitchenApi.open(t)) t.put("status", "deleted").put("updated_at", Store.now());
        return new JSONObject().put("id", r.num("id")).put("deleted", true);
    }

    static JSONObject ticketMove(ApiStub.Req r) throws Exception {
        perm(r, "sales");
        JSONObject t = openTicket(r, r.num("ticket_id"));
        String table = r.str("table_no").trim();
        if (table.isEmpty()) throw new ApiStub.Fail("choose a table");
        t.put("table_no", table).put("order_type", "dine_in");
        touch(t);
        return ticketOut(r, t);
    }

    /** Puts one ticket's lines after another's, folds its note in, and closes it. */
    static JSONObject ticketMerge(ApiStub.Req r) throws Exception {
        perm(r, "sales");
        JSONObject src = openTicket(r, r.num("ticket_id")), dst = openTicket(r, r.num("into_id"));
        if (src == dst) throw new ApiStub.Fail("a ticket cannot be merged into itself");
        JSONArray from = KitchenApi.lines(src), into = new JSONArray(KitchenApi.lines(dst).toString());
        for (int i = 0; i < from.length(); i++) into.put(from.get(i));
        JSONObject cart = dst.optJSONObject("cart") != null ? dst.getJSONObject("cart") : new JSONObject();
        dst.put("cart", cart.put("items", into));
        String a = str(dst, "order_note"), n = str(src, "order_note");
        if (!n.isEmpty() && !n.equals(a)) dst.put("order_note", a.isEmpty() ? n : a + " · " + n);
        touch(dst);
        src.put("status", "merged").put("merged_into", dst.getLong("id")).put("updated_at", Store.now());
        return ticketOut(r, dst);
    }

    static JSONObject riders(ApiStub.Req r) throws Exception {
        perm(r, "sales");
        JSONArray out = new JSONArray();
        for (JSONObject x : r.store.rows(r.shopId(), "riders"))
            if (!x.optBoolean("archived", false))
                out.put(new JSONObject().put("id", x.getLong("id")).put("name", str(x, "name")).put("phone", str(x, "phone")));
        return new JSONObject().put("riders", out);
    }

    // ───── product images ─────

    /** Multipart {id, image}: stores the picture and points the product's image_url at it. */
    static JSONObject productImage(ApiStub.Req r) throws Exception {
        perm(r, "products");
        JSONObject p = ProductApi.need(r, "products", r.num("id"), "product");
        byte[] img = r.files.get("image");
        if (img == null || img.length == 0) throw new ApiStub.Fail("no image file");
        if (img.length > MAX_IMAGE) throw new ApiStub.Fail(413, "the image is larger than 5 MB", "TOO_LARGE");
        String type = SettingsApi.imageType(img);
        if (type == null) throw new ApiStub.Fail("the image must be a JPEG, PNG, GIF or WebP picture");
        r.store.rows(r.shopId(), "files").removeIf(f -> "product_image".equals(f.optString("kind")) && f.optLong("product_id") == p.optLong("id"));
        JSONObject f = r.store.insert(r.shopId(), "files", new JSONObject().put("kind", "product_image").put("type", type)
                .put("product_id", p.getLong("id")).put("data", Base64.getEncoder().encodeToString(img)));
        String url = "https://pos-api.example/api/product_image_file.php?shop=" + r.shopId() + "&id=" + f.getLong("id");
        p.put("image_url", url);
        return new JSONObject().put("id", p.getLong("id")).put("image_url", url);
    }

    static Object productImageFile(ApiStub.Req r) throws Exception {
        JSONObject f = r.store.find(r.num("shop"), "files", r.num("id"));
        if (f == null || !"product_image".equals(f.optString("kind"))) throw new ApiStub.Fail(404, "no such image", "NOT_FOUND");
        return new ApiStub.Raw(200, f.getString("type"), Base64.getDecoder().decode(f.getString("data")), null);
    }
}
