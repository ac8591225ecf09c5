/*
 * API stand-in: figures computed from a shop's stored rows, shared by the areas that show them.
 * Row conventions: sales {total, paid, due, discount, status ("cancelled" is left out), sale_date,
 * items[{product_id, qty, price, purchase_price}]}, expenses {amount, expense_date}, products {stock
 * (null = untracked), purchase_price, low_stock_threshold}, customers {balance}, suppliers {balance},
 * customer_payments {amount, created_at}, cashbox {type "in"|"out", amount}.
 * Also the small helpers every area shares: money and quantity rounding, days, text fields, cash methods.
 */
package com.talvivia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;

final class Figures {
    private Figures() {}

    // ───── shared helpers ─────

    /** Money: two decimals. */
    static double r2(double v) { return Math.round(v * 100.0) / 100.0; }

    /** Quantities: three decimals. */
    static double r3(double v) { return Math.round(v * 1000.0) / 1000.0; }

    /** A quantity as text: whole numbers without ".0". */
    static String qty(double q) { return q == Math.rint(q) ? String.valueOf((long) q) : String.valueOf(q); }

    /** The yyyy-MM-dd day of a timestamp (a shorter text as it is). */
    static String day(String ts) { return ts.length() >= 10 ? ts.substring(0, 10) : ts; }

    /** The day of a row's date field, else of its created_at. */
    static String day(JSONObject row, String key) {
        String d = row.optString(key, "");
        return day(d.isEmpty() ? row.optString("created_at", "") : d);
    }

    /** A stored timestamp (yyyy-MM-dd HH:mm:ss), or null when it is not one. */
    static LocalDateTime time(String ts) {
        try { return LocalDateTime.parse(ts, Store.TS); } catch (Exception e) { return null; }
    }

    /** The HH:mm of a row's timestamp field, else of its created_at ("" when neither has one). */
    static String hhmm(JSONObject row, String key) {
        String d = text(row, key);
        if (d.length() < 16) d = text(row, "created_at");
        return d.length() >= 16 ? d.substring(11, 16) : "";
    }

    static boolean isToday(JSONObject row, String dateKey) { return day(row, dateKey).equals(Store.today()); }

    /** A text field: "" when the object, the key or its value is missing or JSON null. */
    static String text(JSONObject o, String k) { return o == null || o.isNull(k) ? "" : o.optString(k, ""); }

    /** As text(), and the text "null" (what a null sent as text becomes) is "" too. */
    static String str(JSONObject o, String k) {
        String v = text(o, k);
        return "null".equals(v) ? "" : v;
    }

    /** A product or variant whose stock is counted (a null stock is untracked). */
    static boolean tracked(JSONObject row) { return row.has("stock") && !row.isNull("stock"); }

    /** A tracked product at or under its low-stock threshold. */
    static boolean lowStock(JSONObject p) { return tracked(p) && p.optDouble("stock", 0) <= p.optDouble("low_stock_threshold", 0); }

    /** Payment methods that count as cash: none named, "cash" or নগদ. */
    static boolean isCash(String method) {
        return method.isEmpty() || "cash".equalsIgnoreCase(method) || method.contains("নগদ");
    }

    /** Text escaped for XML and HTML. */
    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ───── figures ─────

    static boolean live(JSONObject sale) { return !"cancelled".equals(sale.optString("status")); }

    /** Gross profit of a sale: line margins less the discount. */
    static double profit(JSONObject sale) {
        double p = -sale.optDouble("discount", 0);
        JSONArray items = sale.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            double qty = it.optDouble("qty", 0) - it.optDouble("returned_qty", 0);
            p += qty * (it.optDouble("price", 0) - it.optDouble("purchase_price", 0));
        }
        return p;
    }

    static double cashboxBalance(Store st, long shop) {
        double b = 0;
        for (JSONObject e : st.rows(shop, "cashbox")) b += ("out".equals(e.optString("type")) ? -1 : 1) * e.optDouble("amount", 0);
        return b;
    }

    static JSONObject stats(Store st, long shop) throws Exception {
        double amount = 0, income = 0, expenses = 0, profit = 0, stockValue = 0, receivable = 0, payable = 0;
        int count = 0, low = 0;
        for (JSONObject s : st.rows(shop, "sales")) {
            if (!live(s) || !isToday(s, "sale_date")) continue;
            amount += s.optDouble("total", 0);
            income += s.optDouble("paid", 0);
            profit += profit(s);
            count++;
        }
        for (JSONObject p : st.rows(shop, "customer_payments")) if (isToday(p, "payment_date")) income += p.optDouble("amount", 0);
        for (JSONObject e : st.rows(shop, "expenses")) if (isToday(e, "expense_date")) expenses += e.optDouble("amount", 0);
        for (JSONObject p : st.rows(shop, "products")) {
            if (!tracked(p)) continue;
            stockValue += p.optDouble("stock", 0) * p.optDouble("purchase_price", 0);
            if (lowStock(p)) low++;
        }
        for (JSONObject c : st.rows(shop, "customers")) receivable += Math.max(0, c.optDouble("balance", 0));
        for (JSONObject s : st.rows(shop, "suppliers")) payable += Math.max(0, s.optDouble("balance", 0));
        return new JSONObject().put("today_sales_amount", amount).put("today_sales_count", count)
                .put("today_income", income).put("today_expenses", expenses).put("today_profit", profit - expenses)
                .put("stock_value", stockValue).put("receivable", receivable).put("payable", payable)
                .put("low_stock_count", low).put("product_count", st.rows(shop, "products").size())
                .put("cashbox_balance", cashboxBalance(st, shop));
    }
}
