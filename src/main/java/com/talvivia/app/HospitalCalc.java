/*
 * Computes hospital stay charges: bed days are rounded up to whole days with a minimum of one, and
 * totals, dues and occupancy are clamped at zero and rounded to two decimals.
 */
package com.talvivia.app;

public final class HospitalCalc {
    private HospitalCalc() {}

    public static long bedDays(long startMs, long endMs) {
        long secs = (endMs - startMs) / 1000L;
        if (secs <= 0) return 1L;
        // Ceiling division: a stay of 90,000 s becomes (90000 + 86399) / 86400 = 2 days.
        return Math.max(1L, (secs + 86400L - 1L) / 86400L);
    }

    public static double bedTotal(long startMs, long endMs, double dailyMoney) {
        return round2(bedDays(startMs, endMs) * Math.max(0.0, dailyMoney));
    }

    public static double billTotal(double bedTotal, double serviceTotal) {
        return round2(Math.max(0.0, bedTotal) + Math.max(0.0, serviceTotal));
    }

    public static double due(double total, double paid) {
        return round2(Math.max(0.0, total - paid));
    }

    public static double occupancyPct(int occupied, int beds) {
        if (beds <= 0) return 0.0;
        return round2(occupied * 100.0 / beds);
    }

    public static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }
}
