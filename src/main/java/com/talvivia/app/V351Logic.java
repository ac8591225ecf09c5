/*
 * Stateless money and status arithmetic shared by the quotation, wallet and cash screens. Every
 * money result goes through round2, and negative inputs are clamped to zero instead of being
 * rejected. The wallet pair works together: clampWalletAmount bounds a requested amount by both
 * balance and due, and walletApply splits a wallet amount against a due total. The boolean
 * validators are independent checks that run before a request is built.
 */
package com.talvivia.app;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure helpers (no Android deps, no I/O, no state) for quotations, wallet and
 * cash reconciliation:
 *  • quotation totals (client-side preview)
 *  • wallet apply / shortfall / clamp math + validation
 *  • denomination cash math (cash reconciliation tool)
 *  • average preparation time
 *  • status allow-lists
 */
public final class V351Logic {
    private V351Logic() {}

    // Cash denominations for the reconciliation tool (banknotes + coins).
    public static final int[] DENOMS = {1000, 500, 100, 50, 20, 10, 5, 2, 1};

    /** Round to 2 dp (money). */
    public static double round2(double v) {
        // Rounds in cents: 12.345 becomes 1234.5, Math.round gives 1235, and dividing gives 12.35.
        return Math.round(v * 100.0) / 100.0;
    }

    /**
     * Live quotation total preview = sum(qty*price). Negative qty or price
     * contributes 0.
     */
    public static double quoteTotal(JSONArray items) {
        double t = 0;
        // A null array gives 0. Entries that are not objects are skipped, and a missing qty or
        // price counts as 0.
        if (items == null) return 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            double qty = o.optDouble("qty", 0);
            double price = o.optDouble("price", 0);
            // Example: qty 2 at price 3.499 adds 6.998, and qty -1 adds nothing. Rounding happens
            // once on the sum at the end, not per line.
            if (qty < 0) qty = 0;
            if (price < 0) price = 0;
            t += qty * price;
        }
        return round2(t);
    }

    /** Total cash value of a denomination count array (count[i] × DENOMS[i]). */
    public static long denomTotal(int[] counts) {
        long t = 0;
        if (counts == null) return 0;
        // Index i must follow the DENOMS order, largest first, and counts past the end of DENOMS
        // are ignored. Example: {2, 0, 3} gives 2×1000 + 3×100 = 2300.
        for (int i = 0; i < counts.length && i < DENOMS.length; i++) {
            int c = counts[i];
            if (c < 0) c = 0;
            // The cast to long before multiplying keeps a large count times 1000 from overflowing
            // int.
            t += (long) c * DENOMS[i];
        }
        return t;
    }

    /**
     * Wallet apply math. Returns {applied, shortfall_after, wallet_left_after}.
     *  applied        = min(walletAmount, totalDue)
     *  shortfall_after= totalDue - applied
     *  wallet_left    = walletAmount - applied
     */
    public static double[] walletApply(double walletAmount, double totalDue) {
        // Example: (50, 30) returns {30, 0, 20} and (20, 30) returns {20, 10, 0}. The three parts
        // always satisfy applied + shortfall = due and applied + left = wallet, up to rounding.
        if (walletAmount < 0) walletAmount = 0;
        if (totalDue < 0) totalDue = 0;
        double applied = round2(Math.min(walletAmount, totalDue));
        double shortfall = round2(totalDue - applied);
        double left = round2(walletAmount - applied);
        return new double[]{applied, shortfall, left};
    }

    /** Clamp the wallet amount a cashier asks to apply down to the max allowed. */
    public static double clampWalletAmount(double requested, double balance, double totalDue) {
        if (requested < 0) requested = 0;
        // Example: a request of 80 with balance 50 and due 30 returns 30.
        double max = Math.min(balance, totalDue);
        return round2(Math.min(requested, max));
    }

    /** Average preparation minutes per fulfilled quotation. */
    public static double avgPrepMinutes(double fulfilMinutes, int fulfilledCount) {
        // A zero or negative count returns 0 instead of dividing by zero.
        if (fulfilledCount <= 0) return 0;
        return round2(fulfilMinutes / (double) fulfilledCount);
    }

    /**
     * Accepts only these four exact lowercase literals, so "draft", other casing and null all
     * return false.
     */
    public static boolean validQuoteStatus(String s) {
        return "sent".equals(s) || "accepted".equals(s) || "expired".equals(s)
            || "cancelled".equals(s);
    }

    /** A quotation can be converted from these source statuses. */
    public static boolean convertibleQuoteStatus(String s) {
        return "draft".equals(s) || "sent".equals(s) || "accepted".equals(s);
    }

    /** received must be 0..total. */
    public static boolean validReceive(double received, double total) {
        // The 1e-6 tolerance lets a received amount that equals the total only up to double error
        // pass, for example 10.0000000001 against 10.
        return received >= 0 && received <= total + 1e-6;
    }

    public static boolean validTopup(double amount) { return amount > 0; }

    public static boolean validTransfer(long from, long to, double amount) {
        // Both ids must be positive and different from each other, and the amount must be strictly
        // positive.
        return from > 0 && to > 0 && from != to && amount > 0;
    }
}
