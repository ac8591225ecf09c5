/*
 * Decides the two texts of the today-sales home-screen widget from values SalesWidgetProvider reads
 * locally: a login prompt when logged out, a dash before any stats were pulled, otherwise today's
 * amount with the bill count and how long ago the last sync ran. No Context: the language comes in
 * as a flag.
 */
package com.talvivia.app;

public final class WidgetData {
    private WidgetData() {}

    public static final class Display {
        public final String amountText;
        public final String subText;

        Display(String amountText, String subText) { this.amountText = amountText; this.subText = subText; }
    }

    public static Display compute(boolean loggedIn, boolean hasStats, double amount, int count,
                                  long lastPullAt, long now, boolean bn) {
        if (!loggedIn) return new Display("—", t(bn, "widget_login_prompt"));
        if (!hasStats) return new Display("—", t(bn, "no_data"));
        String sub = DueReminder.digits(String.valueOf(count), bn) + t(bn, "bills_suffix")
                + " · " + t(bn, "last_sync") + ": " + age(lastPullAt, now, bn);
        return new Display(DueReminder.moneyL(amount, bn), sub);
    }

    /** "—" before the first pull; then just now, N minutes, N hours or N days ago. */
    private static String age(long lastPullAt, long now, boolean bn) {
        if (lastPullAt <= 0) return "—";
        long min = Math.max(0, now - lastPullAt) / 60000L;
        if (min < 1) return t(bn, "widget_just_now");
        if (min < 60) return DueReminder.digits(String.valueOf(min), bn) + " " + t(bn, "widget_minutes_ago");
        if (min < 24 * 60) return DueReminder.digits(String.valueOf(min / 60), bn) + " " + t(bn, "widget_hours_ago");
        return DueReminder.digits(String.valueOf(min / (24 * 60)), bn) + " " + t(bn, "widget_days_ago");
    }

    private static String t(boolean bn, String key) { return bn ? Lang.tBn(key) : Lang.tEn(key); }
}
