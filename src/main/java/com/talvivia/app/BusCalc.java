/*
 * Static formulas for sale totals, the amount still due, refund amounts and charges, occupancy and
 * commission percentages, and an hours-based rate. Each money result goes through round2, and no
 * state is shared between calls.
 */
package com.talvivia.app;

/**
 * Pure business-math helpers (deterministic, unit-testable).
 *
 * <p>All money arithmetic is rounded to 2 decimals.</p>
 */
public final class BusCalc {

    private BusCalc() { }

    // ================= Money rounding =================

    /** Round half-up to 2 decimal places. */
    public static double round2(double v) {
        // Scales to cents and lets Math.round pick the nearest long, so exact ties go toward
        // positive infinity: 0.125 becomes 12.5, then 13, then 0.13, while -0.125 becomes -0.12.
        return Math.round(v * 100.0) / 100.0;
    }

    // ================= POS totals =================

    /** Grand total = max(0, sum(lines) − max(0, discount)); a null array sums to 0. */
    public static double total(double[] lines, double discount) {
        double sum = 0.0;
        if (lines != null) {
            for (double line : lines) {
                sum += line;
            }
        }
        // A negative discount counts as 0, so it can never raise the total. For example, lines
        // {10, 5.5} with discount 20 give 15.5 − 20 = −4.5, which is clamped to 0.
        double t = sum - Math.max(0, discount);
        return round2(Math.max(0, t));
    }

    /**
     * Due amount after recording a payment.
     * due = max(0, total − paid).
     */
    public static double due(double total, double paid) {
        return round2(Math.max(0, total - paid));
    }

    // ================= Returns / refunds =================

    /** Refund amount = max(0, line total × (1 − rate)). */
    public static double refundAmount(double sLineTotal, double rate) {
        // A rate above 1 makes amt negative, which is clamped to 0. For example, 200 × (1 − 0.25)
        // = 150.
        double amt = sLineTotal * (1.0 - rate);
        return round2(Math.max(0, amt));
    }

    /** Charge amount = max(0, amount × rate). */
    public static double refundCharge(double amount, double rate) {
        return round2(Math.max(0, amount * rate));
    }

    // ================= Reports =================

    /** Occupancy % given occupied count and capacity. */
    public static double occupancyPct(int occupied, int cap) {
        // Guards against dividing by zero or by a negative capacity.
        if (cap <= 0) {
            return 0.0;
        }
        return round2(occupied * 100.0 / cap);
    }

    /** Commission = amount × pct/100 (capped at 100%). */
    public static double commission(double amount, double pct) {
        if (pct <= 0) {
            return 0.0;
        }
        // For example, pct 150 is capped to 100, so the commission equals the amount.
        double p = pct > 100.0 ? 100.0 : pct;
        return round2(amount * p / 100.0);
    }

    /** Rate by hours: 1 when not positive, 0.25 up to 24h, 0.1 beyond 24h. */
    public static double chargeRate(double hLate) {
        // Exactly 24 hours still returns 0.25, because only values strictly above 24 reach 0.1.
        if (hLate <= 0) {
            return 1.0;
        }
        if (hLate > 24) {
            return 0.1;
        }
        return 0.25;
    }
}
