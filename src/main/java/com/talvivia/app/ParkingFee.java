/*
 * Hour-based parking fee arithmetic with no state. startedHours counts the charged hours,
 * feeBreakdown builds each charge step from them, and fee returns just that breakdown's total.
 */
package com.talvivia.app;

/**
 * পার্কিং ফি গণনা — ঘণ্টা‑ভিত্তিক পিওর ক্যালকুলেশন।
 *
 * <p>নীতি: ১) শুরু‑হওয়া ঘণ্টা (planned→exit, পুরো সেকেন্ড ধরে ceil ঘণ্টা)। ২) প্রথম ঘণ্টা
 * = {@code hourlyRate}, তারপর পরের প্রতিটি ঘণ্টা {@code extraRate}। ৩) {@code dailyCap}
 * পর্যন্ত (মোটের বেশি নয়) ছাড় হিসেবে বাদ যায়। ৪) বাকির উপর {@code vatPercent}%।
 */
public final class ParkingFee {
    private ParkingFee() {}

    /** মোট শুরু‑হওয়া ঘণ্টা = ceil(পুরো সেকেন্ডে পার্থক্য / ৩৬০০)। */
    public static long startedHours(long plannedAtMs, long exitAtMs) {
        // Milliseconds are truncated to whole seconds before rounding up. For example, 3600.9 s
        // counts as 3600 s, which is 1 hour.
        long diffSec = (exitAtMs - plannedAtMs) / 1000L;
        if (diffSec <= 0) return 0;
        // Adding 3599 makes the integer division round up. For example, 5400 s gives 8999 / 3600 =
        // 2 hours.
        return (diffSec + 3599L) / 3600L;
    }

    /** মোট কত মিনিট পার্কিং ছিল। */
    public static long durationMinutes(long plannedAtMs, long exitAtMs) {
        long diffMs = exitAtMs - plannedAtMs;
        if (diffMs <= 0) return 0;
        // Whole minutes, rounded down. For example, 90.5 minutes gives 90.
        return diffMs / 60000L;
    }

    /** বিভাজিত চার্জ। */
    public static final class Fee {
        public final long startedHours;
        public final double firstHourCharge;
        public final double extraCharge;
        public final double discount;
        public final double vatAmount;
        public final double total;

        Fee(long startedHours, double firstHourCharge, double extraCharge,
            double discount, double vatAmount, double total) {
            this.startedHours = startedHours;
            this.firstHourCharge = firstHourCharge;
            this.extraCharge = extraCharge;
            this.discount = discount;
            this.vatAmount = vatAmount;
            this.total = total;
        }
    }

    /** সব স্টেপ সহ পূর্ণ বিভাজন। */
    public static Fee feeBreakdown(double hourlyRate, double extraRate, double dailyCap,
                                    double vatPercent, long plannedAtMs, long exitAtMs) {
        long hours = startedHours(plannedAtMs, exitAtMs);
        // Zero started hours, or no positive rate, returns a Fee of all zeros that keeps only the
        // hour count.
        if (hours <= 0 || (hourlyRate <= 0 && extraRate <= 0)) {
            return new Fee(hours, 0, 0, 0, 0, 0);
        }
        double hourlyCharge = round2(hourlyRate);
        double extra = round2((hours - 1) * Math.max(0, extraRate));
        double baseTotal = round2(hourlyCharge + Math.max(0, extra));
        double cap = Math.max(0, dailyCap);
        // The cap is subtracted as a discount of at most baseTotal. For example, 2 hours at 20
        // first and 10 extra gives base 30. With cap 0 and 5% VAT the total is 31.5; with cap 25,
        // afterCap is 5, VAT is 0.25 and the total is 5.25.
        double discount = round2(Math.min(cap, baseTotal));
        double afterCap = baseTotal - discount;
        double vatPct = Math.max(0, vatPercent);
        double vatAmount = round2(afterCap * vatPct / 100.0);
        double total = round2(afterCap + vatAmount);
        return new Fee(hours, hourlyCharge, Math.max(0, extra), discount, vatAmount, total);
    }

    /** শুধু চূড়ান্ত মোট। */
    public static double fee(double hourlyRate, double extraRate, double dailyCap,
                              double vatPercent, long plannedAtMs, long exitAtMs) {
        return feeBreakdown(hourlyRate, extraRate, dailyCap, vatPercent, plannedAtMs, exitAtMs).total;
    }

    public static double change(double tendered, double total) {
        return round2(tendered - total);
    }

    public static double round2(double n) {
        return Math.round(n * 100) / 100.0;
    }
}
