/*
 * Builds the due-payment receipt (the JSON that DuePaymentReceiptActivity and ReceiptImage read)
 * after a customer_payment.php deposit, and from a due_payment_receipt.php reply for a reprint.
 * The due before and after the payment come from the server when it reports them, else from the
 * balance the screen showed and the amount typed.
 */
package com.talvivia.app;

import org.json.JSONObject;

public final class DuePaymentReceipt {
    private DuePaymentReceipt() {}

    public static final class Amounts {
        public final double dueBefore, amount, dueAfter;

        Amounts(double dueBefore, double amount, double dueAfter) {
            this.dueBefore = dueBefore; this.amount = amount; this.dueAfter = dueAfter;
        }
    }

    /**
     * due_before, amount and due_after of the reply where present; otherwise balanceBefore,
     * amountPaid and their difference (negative after an overpayment, i.e. an advance).
     */
    public static Amounts resolveAmounts(JSONObject reply, double amountPaid, double balanceBefore) {
        double before = num(reply, "due_before", balanceBefore);
        double amount = num(reply, "amount", amountPaid);
        return new Amounts(before, amount, num(reply, "due_after", before - amount));
    }

    private static double num(JSONObject o, String key, double def) {
        return o == null || !o.has(key) || o.isNull(key) ? def : o.optDouble(key, def);
    }

    /** The receipt: shop, footer, footer_is_default, payment_id, date, customer_*, due_before, amount, due_after. */
    public static JSONObject buildJson(JSONObject shop, String footer, boolean footerIsDefault, long paymentId,
                                       String date, JSONObject customer, Amounts a) {
        JSONObject r = new JSONObject();
        try {
            if (shop != null) r.put("shop", shop);
            r.put("footer", footer == null ? "" : footer);
            r.put("footer_is_default", footerIsDefault);
            r.put("payment_id", paymentId);
            r.put("date", date == null ? "" : date);
            r.put("customer_name", customer == null ? "" : customer.optString("name", ""));
            r.put("customer_mobile", customer == null ? "" : customer.optString("mobile", ""));
            r.put("customer_address", customer == null ? "" : customer.optString("address", ""));
            r.put("due_before", a.dueBefore);
            r.put("amount", a.amount);
            r.put("due_after", a.dueAfter);
        } catch (Exception ignored) {}
        return r;
    }

    /**
     * Reprint from the stored payment: data {payment_id, date, customer{name, mobile, address},
     * due_before, amount, due_after, shop, footer, footer_is_default}. Null without a payment id.
     */
    public static JSONObject fromReprintResponse(JSONObject data) {
        if (data == null || data.optLong("payment_id", 0) <= 0) return null;
        Amounts a = resolveAmounts(data, 0, 0);
        return buildJson(data.optJSONObject("shop"), data.optString("footer", ""),
                data.optBoolean("footer_is_default", false), data.optLong("payment_id", 0),
                data.optString("date", ""), data.optJSONObject("customer"), a);
    }
}
