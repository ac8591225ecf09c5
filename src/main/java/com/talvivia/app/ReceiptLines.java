/*
 * Turns a sale JSON object into a fixed set of receipt figures, plus show or hide decisions for
 * each receipt line. of builds a Totals once, copying every amount from the payload with zero as
 * the default. Only the derived change and previous due are rounded to cents. The show methods on
 * Totals then decide which lines a renderer prints, and several depend on each other: change needs
 * cash, paid needs no cash, and VAT needs no tax. A second, fallback object is read only for
 * previous due and customer address, and a null sale reads as empty, so every figure becomes zero.
 */
package com.talvivia.app;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads receipt totals and lines from a sale payload. */
public final class ReceiptLines {
    private ReceiptLines() {}

    /** True when the sale carries a cancellation timestamp. */
    public static boolean isCancelled(JSONObject sale) {
        // A null sale counts as not cancelled, so of(null) yields cancelled false.
        if (sale == null) return false;
        String cancelledAt = sale.optString("cancelled_at", "");
        // A cancellation value holding the literal text "null" counts as absent, the same as an
        // empty or missing one.
        return !cancelledAt.isEmpty() && !"null".equals(cancelledAt);
    }

    public static Totals of(JSONObject sale) {
        return of(sale, null);
    }

    /** The fallback only supplies prev_due when the sale has none. */
    public static Totals of(JSONObject sale, JSONObject fallback) {
        // A null sale is replaced by an empty object so the constructor can read keys without null
        // checks; every figure then falls back to zero or empty.
        return new Totals(sale == null ? new JSONObject() : sale, fallback);
    }

    /** Customer address from the sale, else from the fallback; empty when neither has one. */
    public static String customerAddress(JSONObject sale, JSONObject fallback) {
        String text = "";
        if (sale != null) {
            text = sale.optString("customer_address", "");
        }
        // Blank text or the literal "null" from the sale is cleared so that the fallback gets its
        // turn.
        if (text == null || text.trim().isEmpty() || "null".equals(text.trim())) {
            text = "";
        }
        if (text.isEmpty() && fallback != null) {
            text = fallback.optString("customer_address", "");
            if (text == null || text.trim().isEmpty() || "null".equals(text.trim())) {
                text = "";
            }
        }
        return text == null ? "" : text.trim();
    }

    /** Amounts as given by the sale payload; only change and previous due are derived. */
    public static final class Totals {
        public final double subtotal, total;

        /** Invoice reductions, each kept separately. */
        public final double discount;
        public final double tierDiscount;
        public final double birthdayDiscount;

        public final double taxAmount;

        /** VAT is optional; hasVat tells whether the payload carries it. */
        public final boolean hasVat;
        public final double vat;
        public final double pointsValue;
        public final int pointsUsed;

        public final double deliveryCharge;

        /** hasTendered separates "no tendered figure" from a real zero. */
        public final boolean hasTendered;
        public final double tendered, paid, change, due;

        /** Previous due from the sale, else from the fallback, never negative. */
        public final double prevDue;
        public final String paymentMethod;

        /** Split-payment lines with a method and a positive amount. */
        public final ArrayList<PayPart> paymentParts;

        public final boolean cancelled;

        public final int pointsEarned, pointsBalance;

        private Totals(JSONObject sale, JSONObject fallback) {
            subtotal = sale.optDouble("subtotal", 0);
            total = sale.optDouble("total", 0);
            discount = sale.optDouble("discount", 0);
            tierDiscount = sale.optDouble("tier_discount", 0);
            birthdayDiscount = sale.optDouble("birthday_discount", 0);
            taxAmount = sale.optDouble("tax_amount", 0);
            // Checking has and isNull together keeps an explicit JSON null from reading as a zero
            // VAT; hasVat stays false in that case.
            hasVat = sale.has("vat") && !sale.isNull("vat");
            vat = hasVat ? sale.optDouble("vat", 0) : 0;
            pointsValue = sale.optDouble("points_value", 0);
            pointsUsed = sale.optInt("points_used", 0);
            deliveryCharge = sale.optDouble("delivery_charge", 0);
            hasTendered = sale.has("tendered") && !sale.isNull("tendered");
            tendered = hasTendered ? sale.optDouble("tendered", 0) : 0;
            paid = sale.optDouble("paid", 0);
            // Change is tendered minus paid, rounded to cents: tendered 500 and paid 432.5 give
            // 67.5. With no tendered figure the result is negative, which showChange hides because
            // it requires showCash.
            change = Math.round((tendered - paid) * 100d) / 100d;
            due = sale.optDouble("due", 0);
            // The sale's prev_due wins whenever it is present and not null, even when it is zero;
            // only a missing or null value reads the fallback's prev_due.
            double carry = sale.has("prev_due") && !sale.isNull("prev_due") ? sale.optDouble("prev_due", 0) : (fallback == null ? 0 : fallback.optDouble("prev_due", 0));
            // Rounded to cents, then floored at zero: a carry of 12.3456 gives 12.35, while -8
            // gives 0.
            prevDue = Math.max(0, Math.round(carry * 100d) / 100d);
            paymentMethod = sale.optString("payment_method", "");
            paymentParts = new ArrayList<>();
            JSONArray parts = sale.optJSONArray("payment_parts");
            // Entries that are not objects, have an empty or "null" method, or have a zero or
            // negative amount are skipped, so paymentParts holds only usable lines and may be
            // empty.
            if (parts != null) for (int i = 0; i < parts.length(); i++) {
                JSONObject p = parts.optJSONObject(i);
                if (p == null) continue;
                String m = p.optString("payment_method", "");
                double a = p.optDouble("amount", 0);
                if (!m.isEmpty() && !"null".equals(m) && a > 0) paymentParts.add(new PayPart(m, a));
            }
            cancelled = isCancelled(sale);
            pointsEarned = sale.optInt("points_earned", 0);
            pointsBalance = sale.optInt("points_balance", 0);
        }

        public boolean showDiscount() { return discount > 0; }
        public boolean showTierDiscount() { return tierDiscount > 0; }
        public boolean showBirthdayDiscount() { return birthdayDiscount > 0; }

        /** VAT shows only when there is no tax amount. */
        public boolean showTax() { return taxAmount > 0; }
        /**
         * Tax takes precedence: any positive tax amount hides VAT, even when hasVat is true.
         */
        public boolean showVat() { return taxAmount <= 0 && hasVat && vat > 0; }
        public boolean showPointsDiscount() { return pointsValue > 0; }
        public boolean showDeliveryCharge() { return deliveryCharge > 0; }
        public boolean showCash() { return hasTendered && tendered > 0; }
        public boolean showChange() { return showCash() && change > 0; }
        /**
         * Paid shows only when the cash line does not, so a receipt prints either the tendered
         * cash or the paid amount, never both.
         */
        public boolean showPaid() { return !showCash() && paid > 0; }
        /**
         * Uses the sum, so a previous due on its own makes the due section show even when this
         * sale's due is zero.
         */
        public boolean showDue() { return due + prevDue > 0; }
        public boolean showPrevDue() { return prevDue > 0; }

        /** Grand total includes the previous due. */
        public double grandTotal() { return Math.round((prevDue + total) * 100d) / 100d; }
        /**
         * Example: prevDue 20 and due 35.5 give 55.5.
         */
        public double totalDue() { return Math.round((prevDue + due) * 100d) / 100d; }
        /**
         * An empty method, or the literal "null", counts as no payment method.
         */
        public boolean showPayment() { return paymentMethod != null && !paymentMethod.isEmpty() && !"null".equals(paymentMethod); }
        public boolean showPaymentParts() { return paymentParts != null && !paymentParts.isEmpty(); }
        public boolean showCancelled() { return cancelled; }
        public boolean showPointsEarned() { return pointsEarned > 0; }

        /** Whether any of the cash, change, paid or due lines shows. */
        public boolean showClosing() { return showCash() || showChange() || showPaid() || showDue(); }
    }

    /** One split-payment line. */
    public static final class PayPart {
        public final String method;
        public final double amount;
        PayPart(String method, double amount) { this.method = method; this.amount = amount; }
    }
}
