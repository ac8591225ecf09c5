/*
 * Static helpers for ticket amounts, all rounded to two decimals by round2, plus the mapping from
 * server ticket status to a translated label that ParkActivity uses.
 */
package com.talvivia.app;

import android.content.Context;

/** টিকেটের মূল্যগণনা। */
public final class ParkCalc {
    private ParkCalc() {}

    /** মোট = qty × unit_price (qty≥0, price≥0; ২ দশমিক গোল)। */
    public static double total(int qty, double unitPrice) {
        // Negative inputs are clamped to 0. For example, qty 3 at 12.5 gives 37.5, and qty −2
        // gives 0.
        return round2(Math.max(0, qty) * Math.max(0, unitPrice));
    }

    /** ফেরত = টাকা দেওয়া − মোট। */
    public static double change(double tendered, double total) {
        return round2(tendered - total);
    }

    /** বাকি = মোট − দেওয়া (০-এর নিচে নয়)। */
    public static double due(double total, double paid) {
        return round2(Math.max(0, total - paid));
    }

    /** স্ট্যাটাস লেবেল — server `valid`/`used`/অন্যান্য → অনুবাদ কী। */
    public static String statusLabel(Context c, String status) {
        if ("valid".equals(status)) return Lang.t(c, "ax_6b8d83a6");
        if ("used".equals(status)) return Lang.t(c, "ax_836481f6");
        // Any status other than "valid" or "used", including null, gets this third label.
        return Lang.t(c, "ax_f97d9fe1");
    }

    public static double round2(double n) {
        // Rounds to the nearest cent through Math.round, so ties go toward positive infinity.
        return Math.round(n * 100) / 100.0;
    }
}
