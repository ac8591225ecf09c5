/*
 * API stand-in: figures computed from a shop's stored rows, shared by the areas that show them.
 * Row conventions: sales {total, paid, due, discount, status ("cancelled" is left out), sale_date,
 * items[{product_id, qty, price, purchase_price}]}, expenses {amount, expense_date}, products {stock
 * (null = untracked), purchase_price, low_stock_threshold}, customers {balance}, suppliers {balance},
 * customer_payments {amount, created_at}, cashbox {type "in"|"out", amount}.
 */
package com.talvivia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class Figures {
    private Figures() {}

    static boolean isToday(JSONObject row, String dateKey) {
        String d = row.optString(dateKey, "");
        if (d.isEmpty()) d = row.optString("created_at", "");
        return d.startsWith(Store.today());
    }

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
            if (p.isNull("stock") || !p.has("stock")) continue;
            double stock = p.optDouble("stock", 0);
            stockValue += stock * p.optDouble("purchase_price", 0);
            if (stock <= p.optDouble("low_stock_threshold", 0)) low++;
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
