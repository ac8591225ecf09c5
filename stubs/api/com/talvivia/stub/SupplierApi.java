/*
 * API stand-in, suppliers, purchases, purchase orders, quotations, wallet, credit notes and warranties.
 * Rows: suppliers {name, mobile, address, balance (+ due of each purchase, − each payment)},
 * supplier_payments {supplier_id, amount, method, note, payment_date, by_name}, purchases {supplier_id,
 * purchase_date, total, paid, due, items[{product_id, variant_id, name, qty, cost_price, line_total}]},
 * purchase_orders {po_no, supplier_id, status pending|partial|received, total, lines[{id, product_id, name,
 * qty, qty_received, price}]}, quotations {quote_no, customer_id, status, total, lines[], sale_id},
 * wallet_transactions {customer_id, type, amount, method, date}, credit_notes {credit_no, sale_id,
 * customer_id, amount, reason}, warranty_claims {sale_item_id, status, note, claim_date}. A purchase raises
 * stock; a converted quotation becomes a sale through sale_create (which lowers stock). Warranties are
 * the sold lines that carry warranty months; their claim_status is their latest claim's status.
 */
package com.talvivia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.talvivia.stub.ApiStub.owner;
import static com.talvivia.stub.ApiStub.perm;
import static com.talvivia.stub.ApiStub.row;
import static com.talvivia.stub.Figures.r2;
import static com.talvivia.stub.Figures.r3;

final class SupplierApi {
    private SupplierApi() {}

    static final List<String> QUOTE_SET = Arrays.asList("sent", "accepted", "expired", "cancelled");
    static final List<String> CLAIM_KEYS = Arrays.asList("received", "servicing", "done", "replaced");

    static void register(ApiStub s) {
        s.on("suppliers", SupplierApi::suppliers);
        s.on("supplier", SupplierApi::supplier);
        s.on("supplier_save", SupplierApi::supplierSave);
        s.on("supplier_payment", SupplierApi::supplierPayment);
        s.on("purchases", SupplierApi::purchases);
        s.on("purchase_create", SupplierApi::purchaseCreate);
        s.on("purchase_orders", SupplierApi::purchaseOrders);
        s.on("quotations", r -> quotations(s, r));
        s.on("wallet", SupplierApi::wallet);
        s.on("credit_notes", SupplierApi::creditNotes);
        s.on("warranties", SupplierApi::warranties);
        s.on("warranty_claim", SupplierApi::warrantyClaim);
    }

    // ---------- shared ----------

    /** A number field that must be finite and above zero (or at least zero). */
    static double amount(Object v, boolean zeroOk, String what) throws ApiStub.Fail {
        double d;
        try { d = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v).trim()); }
        catch (Exception e) { throw new ApiStub.Fail(what + " must be a number"); }
        if (Double.isNaN(d) || Double.isInfinite(d) || d < 0 || (!zeroOk && d == 0)) throw new ApiStub.Fail(what + " must be above 0");
        return d;
    }

    static List<JSONObject> newestFirst(List<JSONObject> rows) {
        List<JSONObject> l = new ArrayList<>(rows);
        Collections.reverse(l);
        return l;
    }

    /** The next document number of a table: prefix plus a 4-digit sequence. */
    static String docNo(ApiStub.Req r, String table, String prefix) {
        return String.format("%s-%04d", prefix, r.store.rows(r.shopId(), table).size() + 1);
    }

    static JSONObject customerOrNull(ApiStub.Req r, long id) throws ApiStub.Fail {
        return id > 0 ? row(r, "customers", id, "customer") : null;
    }

    /** Moves stock of a product (and its variant): tracked stock only; null stays untracked. */
    static JSONObject moveStock(ApiStub.Req r, long productId, long variantId, double delta) throws Exception {
        if (productId <= 0) throw new ApiStub.Fail("product " + productId + " is not synced yet");
        JSONObject p = row(r, "products", productId, "product " + productId);
        JSONObject v = null;
        if (variantId > 0) {
            v = row(r, "variants", variantId, "variant " + variantId);
            if (v.optLong("product_id") != productId) throw new ApiStub.Fail("variant " + variantId + " is not of product " + productId);
            if (Figures.tracked(v)) v.put("stock", r3(v.optDouble("stock", 0) + delta));
        }
        if (Figures.tracked(p)) p.put("stock", r3(p.optDouble("stock", 0) + delta));
        return v != null ? v : p;
    }

    // ---------- suppliers ----------

    static JSONObject supplierRow(JSONObject s) throws Exception {
        return new JSONObject().put("id", s.getLong("id")).put("name", s.optString("name", ""))
                .put("mobile", s.optString("mobile", "")).put("address", s.optString("address", ""))
                .put("balance", r2(s.optDouble("balance", 0)));
    }

    /** The list behind S1 and the pickers of purchases (P1) and purchase orders (PK2). */
    static JSONObject suppliers(ApiStub.Req r) throws Exception {
        perm(r, "suppliers", "purchases", "purchase_orders");
        String q = r.str("q").trim().toLowerCase();
        JSONArray items = new JSONArray();
        for (JSONObject s : r.store.rows(r.shopId(), "suppliers")) {
            if (!q.isEmpty() && !s.optString("name").toLowerCase().contains(q) && !s.optString("mobile").contains(q)) continue;
            items.put(supplierRow(s));
        }
        return new JSONObject().put("items", items);
    }

    static JSONObject supplier(ApiStub.Req r) throws Exception {
        perm(r, "suppliers");
        JSONObject s = row(r, "suppliers", r.num("id"), "supplier");
        JSONArray purchases = new JSONArray(), payments = new JSONArray();
        for (JSONObject p : newestFirst(r.store.rows(r.shopId(), "purchases")))
            if (p.optLong("supplier_id") == s.getLong("id"))
                purchases.put(ApiStub.copy(p, new JSONObject(), "id", "purchase_date", "total", "paid", "due"));
        for (JSONObject p : newestFirst(r.store.rows(r.shopId(), "supplier_payments")))
            if (p.optLong("supplier_id") == s.getLong("id"))
                payments.put(ApiStub.copy(p, new JSONObject(), "id", "payment_date", "amount", "method", "note", "by_name"));
        return new JSONObject().put("supplier", supplierRow(s)).put("balance", r2(s.optDouble("balance", 0)))
                .put("purchases", purchases).put("payments", payments);
    }

    static JSONObject newSupplier(ApiStub.Req r, String name, String mobile, String address) throws Exception {
        if (name.trim().isEmpty()) throw new ApiStub.Fail("supplier name is required");
        return r.store.insert(r.shopId(), "suppliers", new JSONObject().put("name", name.trim())
                .put("mobile", mobile.trim()).put("address", address.trim()).put("balance", 0));
    }

    static JSONObject supplierSave(ApiStub.Req r) throws Exception {
        perm(r, "suppliers", r.num("id") > 0 ? "suppliers" : "purchase_orders");
        String name = r.str("name").trim();
        JSONObject s;
        if (r.num("id") > 0) {
            s = row(r, "suppliers", r.num("id"), "supplier");
            if (name.isEmpty()) throw new ApiStub.Fail("supplier name is required");
            s.put("name", name).put("mobile", r.str("mobile").trim()).put("address", r.str("address").trim());
        } else {
            s = newSupplier(r, name, r.str("mobile"), r.str("address"));
        }
        return new JSONObject().put("id", s.getLong("id")).put("supplier", supplierRow(s));
    }

    static JSONObject supplierPayment(ApiStub.Req r) throws Exception {
        perm(r, "suppliers");
        JSONObject s = row(r, "suppliers", r.num("supplier_id"), "supplier");
        double amt = r2(amount(r.body.opt("amount"), false, "amount"));
        r.store.insert(r.shopId(), "supplier_payments", new JSONObject().put("supplier_id", s.getLong("id"))
                .put("amount", amt).put("method", r.str("method").isEmpty() ? "নগদ" : r.str("method"))
                .put("note", r.str("note")).put("payment_date", Store.today()).put("by_name", r.userName()));
        s.put("balance", r2(s.optDouble("balance", 0) - amt));
        return new JSONObject().put("balance", s.getDouble("balance"));
    }

    // ---------- purchases ----------

    /** Stores a purchase of the given lines: stock rises, the supplier's balance rises by the due. */
    static JSONObject recordPurchase(ApiStub.Req r, JSONObject sup, JSONArray lines, double paid) throws Exception {
        double total = 0;
        for (int i = 0; i < lines.length(); i++) total += lines.getJSONObject(i).getDouble("line_total");
        total = r2(total);
        if (paid > total) paid = total;
        double due = r2(total - paid);
        JSONObject p = r.store.insert(r.shopId(), "purchases", new JSONObject().put("supplier_id", sup.getLong("id"))
                .put("supplier_name", sup.optString("name", "")).put("supplier_mobile", sup.optString("mobile", ""))
                .put("purchase_date", Store.today()).put("buyer_id", r.session.userId).put("buyer_name", r.userName())
                .put("total", total).put("paid", r2(paid)).put("due", due).put("items", lines));
        sup.put("balance", r2(sup.optDouble("balance", 0) + due));
        return p;
    }

    /** One purchase line for a product (and variant), with its stock raised. */
    static JSONObject purchaseLine(ApiStub.Req r, long productId, long variantId, String name, double qty, double cost) throws Exception {
        JSONObject line = new JSONObject().put("product_id", productId).put("variant_id", variantId).put("qty", qty)
                .put("cost_price", cost).put("line_total", r2(qty * cost));
        if (productId > 0 || name.isEmpty()) {
            JSONObject target = moveStock(r, productId, variantId, qty);
            JSONObject p = r.store.find(r.shopId(), "products", productId);
            if (name.isEmpty()) name = p.optString("name", "") + (target == p ? "" : " — " + target.optString("name", ""));
        }
        return line.put("name", name);
    }

    static JSONObject purchaseCreate(ApiStub.Req r) throws Exception {
        perm(r, "purchases");
        JSONArray items = r.body.optJSONArray("items");
        if (items == null || items.length() == 0) throw new ApiStub.Fail("add at least one product");
        double paid = r.body.has("paid") ? amount(r.body.opt("paid"), true, "paid") : 0;
        JSONObject sup = r.num("supplier_id") > 0 ? row(r, "suppliers", r.num("supplier_id"), "supplier") : null;
        if (sup == null && r.str("new_supplier_name").trim().isEmpty()) throw new ApiStub.Fail("pick a supplier or give a new supplier's name");
        // Check every line before anything changes, so a refused purchase leaves stock as it was.
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            amount(it.opt("qty"), false, "qty");
            amount(it.has("cost") ? it.opt("cost") : 0, true, "cost");
            long pid = it.optLong("product_id", 0), vid = it.optLong("variant_id", 0);
            if (pid <= 0) throw new ApiStub.Fail("product " + pid + " is not synced yet");
            row(r, "products", pid, "product " + pid);
            if (vid > 0 && row(r, "variants", vid, "variant " + vid).optLong("product_id") != pid)
                throw new ApiStub.Fail("variant " + vid + " is not of product " + pid);
        }
        if (sup == null) sup = newSupplier(r, r.str("new_supplier_name"), r.str("new_supplier_mobile"), "");
        JSONArray lines = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            lines.put(purchaseLine(r, it.getLong("product_id"), it.optLong("variant_id", 0), "",
                    it.getDouble("qty"), it.optDouble("cost", 0)));
        }
        JSONObject p = recordPurchase(r, sup, lines, paid);
        return new JSONObject().put("purchase_id", p.getLong("id")).put("id", p.getLong("id"))
                .put("supplier_id", sup.getLong("id")).put("total", p.getDouble("total")).put("due", p.getDouble("due"));
    }

    static JSONObject purchases(ApiStub.Req r) throws Exception {
        perm(r, "purchases");
        if (r.num("id") > 0) {
            JSONObject p = row(r, "purchases", r.num("id"), "purchase");
            JSONObject head = ApiStub.copy(p, new JSONObject(), "id", "purchase_date", "supplier_name", "supplier_mobile",
                    "buyer_name", "total", "paid", "due");
            return new JSONObject().put("purchase", head).put("items", p.optJSONArray("items"));
        }
        int page = (int) Math.max(1, r.num("page")), size = 20;
        List<JSONObject> all = newestFirst(r.store.rows(r.shopId(), "purchases"));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++)
            items.put(ApiStub.copy(all.get(i), new JSONObject(), "id", "purchase_date", "supplier_name", "total", "paid", "due", "buyer_name"));
        return new JSONObject().put("items", items).put("has_more", all.size() > page * size);
    }

    // ---------- purchase orders ----------

    /** Lines of a PO or quotation: a name and qty > 0 each, price ≥ 0, a product when one is named. */
    static JSONArray docLines(ApiStub.Req r, boolean po) throws Exception {
        JSONArray in = r.body.optJSONArray("lines"), out = new JSONArray();
        if (in == null || in.length() == 0) throw new ApiStub.Fail("add at least one line");
        for (int i = 0; i < in.length(); i++) {
            JSONObject l = in.getJSONObject(i);
            String name = l.optString("name", "").trim();
            if (name.isEmpty()) throw new ApiStub.Fail("every line needs a name");
            long pid = l.optLong("product_id", 0);
            if (l.has("product_id")) row(r, "products", pid, "product " + pid);
            JSONObject o = new JSONObject().put("id", r.store.nextId()).put("product_id", Math.max(0, pid)).put("name", name)
                    .put("qty", amount(l.opt("qty"), false, "qty")).put("price", amount(l.has("price") ? l.opt("price") : 0, true, "price"));
            out.put(po ? o.put("qty_received", 0) : o);
        }
        return out;
    }

    static double linesTotal(JSONArray lines) {
        double t = 0;
        for (int i = 0; i < lines.length(); i++) t += r2(lines.optJSONObject(i).optDouble("qty") * lines.optJSONObject(i).optDouble("price"));
        return r2(t);
    }

    static JSONObject poView(ApiStub.Req r, JSONObject po) throws Exception {
        JSONObject sup = r.store.find(r.shopId(), "suppliers", po.optLong("supplier_id"));
        return ApiStub.copy(po, new JSONObject(), "id", "po_no", "status", "total", "expected_date", "notes", "lines", "supplier_id")
                .put("supplier_name", sup == null ? "" : sup.optString("name", ""));
    }

    static JSONObject purchaseOrders(ApiStub.Req r) throws Exception {
        perm(r, "purchase_orders");
        String action = r.query.getOrDefault("action", "");
        switch (action) {
            case "list": {
                JSONArray list = new JSONArray();
                for (JSONObject po : newestFirst(r.store.rows(r.shopId(), "purchase_orders"))) {
                    JSONObject v = poView(r, po);
                    v.remove("lines");
                    list.put(v);
                }
                return new JSONObject().put("purchase_orders", list);
            }
            case "save": {
                JSONObject sup = row(r, "suppliers", r.num("supplier_id"), "supplier");
                JSONArray lines = docLines(r, true);
                JSONObject po = r.store.insert(r.shopId(), "purchase_orders", new JSONObject()
                        .put("po_no", docNo(r, "purchase_orders", "PO")).put("supplier_id", sup.getLong("id")).put("status", "pending")
                        .put("expected_date", r.body.optString("expected_date", "")).put("notes", r.body.optString("notes", ""))
                        .put("lines", lines).put("total", linesTotal(lines)).put("purchase_ids", new JSONArray()));
                return new JSONObject().put("id", po.getLong("id")).put("po", poView(r, po));
            }
            case "get":
                return new JSONObject().put("po", poView(r, row(r, "purchase_orders", r.num("id"), "purchase order")));
            case "receive":
                return poReceive(r);
            default:
                throw new ApiStub.Fail(400, "unknown action " + action, "BAD_ACTION");
        }
    }

    /** Receives quantities now (deltas) against PO lines and records them as one purchase. */
    static JSONObject poReceive(ApiStub.Req r) throws Exception {
        JSONObject po = row(r, "purchase_orders", r.num("id"), "purchase order");
        JSONObject sup = row(r, "suppliers", po.optLong("supplier_id"), "supplier");
        JSONArray rcv = r.body.optJSONArray("lines"), lines = po.getJSONArray("lines");
        if (rcv == null || rcv.length() == 0) throw new ApiStub.Fail("nothing to receive");
        List<JSONObject> hit = new ArrayList<>();
        List<Double> qty = new ArrayList<>();
        for (int i = 0; i < rcv.length(); i++) {
            JSONObject x = rcv.getJSONObject(i);
            JSONObject line = null;
            for (int j = 0; j < lines.length(); j++) if (lines.getJSONObject(j).getLong("id") == x.optLong("line_id")) line = lines.getJSONObject(j);
            if (line == null) throw new ApiStub.Fail(404, "line " + x.optLong("line_id") + " not found", "NOT_FOUND");
            double q = amount(x.opt("qty_received"), false, "qty_received");
            double left = line.getDouble("qty") - line.optDouble("qty_received", 0);
            if (q > left + 1e-6) throw new ApiStub.Fail("only " + left + " left to receive of " + line.optString("name"));
            hit.add(line);
            qty.add(q);
        }
        JSONArray plines = new JSONArray();
        for (int i = 0; i < hit.size(); i++) {
            JSONObject line = hit.get(i);
            line.put("qty_received", line.optDouble("qty_received", 0) + qty.get(i));
            plines.put(purchaseLine(r, line.optLong("product_id", 0), 0, line.optString("name"), qty.get(i), line.getDouble("price")));
        }
        boolean all = true;
        for (int j = 0; j < lines.length(); j++)
            if (lines.getJSONObject(j).optDouble("qty_received", 0) + 1e-6 < lines.getJSONObject(j).getDouble("qty")) all = false;
        po.put("status", all ? "received" : "partial");
        JSONObject p = recordPurchase(r, sup, plines, 0);
        po.getJSONArray("purchase_ids").put(p.getLong("id"));
        return new JSONObject().put("purchase_id", p.getLong("id")).put("status", po.getString("status"));
    }

    // ---------- quotations ----------

    static JSONObject quoteView(ApiStub.Req r, JSONObject q) throws Exception {
        JSONObject c = r.store.find(r.shopId(), "customers", q.optLong("customer_id"));
        return ApiStub.copy(q, new JSONObject(), "id", "quote_no", "status", "customer_id", "valid_until", "notes", "total",
                "lines", "sale_id").put("customer_name", c == null ? "" : c.optString("name", ""));
    }

    static JSONObject quotations(ApiStub s, ApiStub.Req r) throws Exception {
        perm(r, "quotations");
        String action = r.query.getOrDefault("action", "");
        switch (action) {
            case "list": {
                JSONArray list = new JSONArray();
                for (JSONObject q : newestFirst(r.store.rows(r.shopId(), "quotations"))) {
                    JSONObject v = quoteView(r, q);
                    v.remove("lines");
                    list.put(v);
                }
                return new JSONObject().put("quotations", list);
            }
            case "save": {
                customerOrNull(r, r.num("customer_id"));
                JSONArray lines = docLines(r, false);
                JSONObject q = r.store.insert(r.shopId(), "quotations", new JSONObject()
                        .put("quote_no", docNo(r, "quotations", "QT")).put("customer_id", Math.max(0, r.num("customer_id")))
                        .put("status", "draft").put("valid_until", r.body.optString("valid_until", ""))
                        .put("notes", r.body.optString("notes", "")).put("lines", lines).put("total", linesTotal(lines)));
                return new JSONObject().put("id", q.getLong("id")).put("quotation", quoteView(r, q));
            }
            case "get":
                return new JSONObject().put("quotation", quoteView(r, row(r, "quotations", r.num("id"), "quotation")));
            case "set_status": {
                JSONObject q = row(r, "quotations", r.num("id"), "quotation");
                String st = r.str("status");
                if (!QUOTE_SET.contains(st)) throw new ApiStub.Fail("unknown status " + st);
                if (q.optLong("sale_id", 0) > 0 || "cancelled".equals(q.optString("status")) || "expired".equals(q.optString("status")))
                    throw new ApiStub.Fail(409, "this quotation can no longer change", "LOCKED");
                q.put("status", st);
                return new JSONObject().put("quotation", quoteView(r, q));
            }
            case "convert":
                return convert(s, r, row(r, "quotations", r.num("id"), "quotation"));
            default:
                throw new ApiStub.Fail(400, "unknown action " + action, "BAD_ACTION");
        }
    }

    /**
     * Turns a quotation into a sale through the sale_create endpoint, so the sale row, its stock moves and
     * the customer's balance follow the sales area's rules: a named customer owes the total, a walk-in sale
     * is paid in full. Lines carry their product's warranty months while the shop's warranty switch is on.
     */
    static JSONObject convert(ApiStub s, ApiStub.Req r, JSONObject q) throws Exception {
        if (q.optLong("sale_id", 0) > 0) throw new ApiStub.Fail(409, "already converted", "ALREADY_CONVERTED");
        if (!Arrays.asList("draft", "sent", "accepted").contains(q.optString("status", "draft")))
            throw new ApiStub.Fail(409, "a " + q.optString("status") + " quotation cannot be converted", "LOCKED");
        JSONObject cust = r.store.find(r.shopId(), "customers", q.optLong("customer_id"));
        boolean warranty = r.shop().optBoolean("warranty_enabled", false);
        JSONArray lines = q.getJSONArray("lines"), items = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i);
            long pid = l.optLong("product_id", 0);
            JSONObject p = pid > 0 ? row(r, "products", pid, "product " + pid) : null;
            items.put(new JSONObject().put("product_id", pid).put("name", l.optString("name")).put("qty", l.getDouble("qty"))
                    .put("price", l.getDouble("price")).put("manual", p == null)
                    .put("warranty_months", warranty && p != null ? p.optInt("warranty_months", 0) : 0));
        }
        ApiStub.Req sub = new ApiStub.Req("POST", r.host, "sale_create", r.store);
        sub.session = r.session;
        sub.body = new JSONObject().put("items", items).put("customer_id", cust == null ? 0 : cust.getLong("id"))
                .put("payment_method", "নগদ").put("note", q.optString("quote_no"));
        if (cust != null) sub.body.put("paid", 0);
        JSONObject out = (JSONObject) s.call(sub);
        JSONObject sale = r.store.find(r.shopId(), "sales", out.getLong("id"));
        sale.put("quotation_id", q.getLong("id"));
        q.put("sale_id", sale.getLong("id")).put("status", "accepted");
        return new JSONObject().put("sale_id", sale.getLong("id")).put("memo_no", sale.optLong("memo_no"));
    }

    // ---------- wallet ----------

    static double walletBalance(ApiStub.Req r, long customerId) {
        double b = 0;
        for (JSONObject t : r.store.rows(r.shopId(), "wallet_transactions"))
            if (t.optLong("customer_id") == customerId) b += t.optDouble("amount", 0);
        return r2(b);
    }

    static JSONObject wallet(ApiStub.Req r) throws Exception {
        perm(r, "wallet");
        String action = r.query.getOrDefault("action", "");
        switch (action) {
            case "balance": {
                JSONObject c = row(r, "customers", r.num("customer_id"), "customer");
                return new JSONObject().put("customer_id", c.getLong("id")).put("balance", walletBalance(r, c.getLong("id")));
            }
            case "transactions": {
                JSONObject c = row(r, "customers", r.num("customer_id"), "customer");
                JSONArray list = new JSONArray();
                for (JSONObject t : newestFirst(r.store.rows(r.shopId(), "wallet_transactions")))
                    if (t.optLong("customer_id") == c.getLong("id"))
                        list.put(ApiStub.copy(t, new JSONObject(), "id", "type", "amount", "method", "date"));
                return new JSONObject().put("transactions", list);
            }
            case "topup": {
                JSONObject c = row(r, "customers", r.num("customer_id"), "customer");
                double amt = r2(amount(r.body.opt("amount"), false, "amount"));
                r.store.insert(r.shopId(), "wallet_transactions", new JSONObject().put("customer_id", c.getLong("id"))
                        .put("type", "topup").put("amount", amt).put("method", r.str("method")).put("date", Store.now())
                        .put("by_name", r.userName()));
                return new JSONObject().put("balance", walletBalance(r, c.getLong("id")));
            }
            case "liability": {
                owner(r);
                double total = 0;
                for (JSONObject c : r.store.rows(r.shopId(), "customers")) total += walletBalance(r, c.getLong("id"));
                return new JSONObject().put("total_liability", r2(total));
            }
            default:
                throw new ApiStub.Fail(400, "unknown action " + action, "BAD_ACTION");
        }
    }

    // ---------- credit notes ----------

    static JSONObject creditView(ApiStub.Req r, JSONObject cn) throws Exception {
        JSONObject c = r.store.find(r.shopId(), "customers", cn.optLong("customer_id"));
        return ApiStub.copy(cn, new JSONObject(), "id", "credit_no", "sale_id", "customer_id", "amount", "reason", "date")
                .put("customer_name", c == null ? "" : c.optString("name", ""));
    }

    static JSONObject creditNotes(ApiStub.Req r) throws Exception {
        perm(r, "credit_notes");
        String action = r.query.getOrDefault("action", "");
        switch (action) {
            case "list": {
                JSONArray list = new JSONArray();
                for (JSONObject cn : newestFirst(r.store.rows(r.shopId(), "credit_notes"))) list.put(creditView(r, cn));
                return new JSONObject().put("credit_notes", list);
            }
            case "create": {
                double amt = r2(amount(r.body.opt("amount"), false, "amount"));
                long saleId = r.num("sale_id"), custId = r.num("customer_id");
                if (r.body.has("sale_id")) {
                    JSONObject sale = row(r, "sales", saleId, "sale");
                    if (custId <= 0) custId = sale.optLong("customer_id", 0);
                }
                customerOrNull(r, custId);
                JSONObject cn = r.store.insert(r.shopId(), "credit_notes", new JSONObject()
                        .put("credit_no", docNo(r, "credit_notes", "CN")).put("sale_id", Math.max(0, saleId))
                        .put("customer_id", Math.max(0, custId)).put("amount", amt).put("reason", r.str("reason").trim())
                        .put("date", Store.today()).put("by_name", r.userName()));
                return new JSONObject().put("id", cn.getLong("id")).put("credit_note", creditView(r, cn));
            }
            case "get":
                return new JSONObject().put("credit_note", creditView(r, row(r, "credit_notes", r.num("id"), "credit note")));
            default:
                throw new ApiStub.Fail(400, "unknown action " + action, "BAD_ACTION");
        }
    }

    // ---------- warranties ----------

    /** Every sold line with warranty months, newest sale first; lines without an id get one. */
    static List<JSONObject> warrantyList(ApiStub.Req r) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : newestFirst(r.store.rows(r.shopId(), "sales"))) {
            if (!Figures.live(s)) continue;
            JSONArray items = s.optJSONArray("items");
            JSONObject cust = r.store.find(r.shopId(), "customers", s.optLong("customer_id"));
            String saleDate = s.optString("sale_date", s.optString("created_at", ""));
            saleDate = saleDate.matches("\\d{4}-\\d{2}-\\d{2}.*") ? saleDate.substring(0, 10) : Store.today();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                int months = it.optInt("warranty_months", 0);
                double qty = it.optDouble("qty", 0) - it.optDouble("returned_qty", 0);
                if (months <= 0 || qty <= 0) continue;
                if (it.optLong("id", 0) <= 0) it.put("id", r.store.nextId());
                String expiry = LocalDate.parse(saleDate).plusMonths(months).toString();
                JSONArray claims = new JSONArray();
                String claimStatus = "";
                for (JSONObject c : r.store.rows(r.shopId(), "warranty_claims"))
                    if (c.optLong("sale_item_id") == it.getLong("id")) {
                        claims.put(ApiStub.copy(c, new JSONObject(), "id", "claim_date", "status", "note"));
                        claimStatus = c.optString("status");
                    }
                out.add(new JSONObject().put("sale_item_id", it.getLong("id")).put("sale_id", s.getLong("id"))
                        .put("memo_no", s.optLong("memo_no", 0)).put("product_name", it.optString("name", ""))
                        .put("qty", qty).put("customer_name", cust == null ? s.optString("customer_name", "") : cust.optString("name", ""))
                        .put("customer_mobile", cust == null ? "" : cust.optString("mobile", "")).put("sale_date", saleDate)
                        .put("expiry_date", expiry).put("status", expiry.compareTo(Store.today()) < 0 ? "expired" : "active")
                        .put("claim_status", claimStatus).put("claims", claims));
            }
        }
        return out;
    }

    static JSONObject warranties(ApiStub.Req r) throws Exception {
        perm(r, "warranties");
        String st = r.str("status");
        JSONArray items = new JSONArray();
        for (JSONObject w : warrantyList(r))
            if (st.isEmpty() || st.equals(w.getString("status")) || st.equals(w.getString("claim_status"))) items.put(w);
        return new JSONObject().put("items", items);
    }

    static JSONObject warrantyClaim(ApiStub.Req r) throws Exception {
        perm(r, "warranties");
        String st = r.str("status");
        if (!CLAIM_KEYS.contains(st)) throw new ApiStub.Fail("unknown claim status " + st);
        if (r.body.has("claim_id")) {
            JSONObject c = row(r, "warranty_claims", r.num("claim_id"), "claim");
            c.put("status", st).put("updated_at", Store.now());
            return new JSONObject().put("id", c.getLong("id")).put("claim", c);
        }
        JSONObject w = null;
        for (JSONObject x : warrantyList(r)) if (x.getLong("sale_item_id") == r.num("sale_item_id")) w = x;
        if (w == null) throw new ApiStub.Fail(404, "warranty not found", "NOT_FOUND");
        if ("expired".equals(w.getString("status"))) throw new ApiStub.Fail("the warranty has expired");
        String date = r.str("claim_date").trim();
        JSONObject c = r.store.insert(r.shopId(), "warranty_claims", new JSONObject().put("sale_item_id", w.getLong("sale_item_id"))
                .put("sale_id", w.getLong("sale_id")).put("status", st).put("note", r.str("note").trim())
                .put("claim_date", date.isEmpty() ? Store.today() : date).put("by_name", r.userName()));
        return new JSONObject().put("id", c.getLong("id")).put("claim", c);
    }
}
