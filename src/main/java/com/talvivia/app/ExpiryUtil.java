/*
 * Decides whether yyyy-MM-dd expiry strings are invalid, expired or inside a warning window,
 * measured against a today string. Each check first runs isValid on both dates, then compares them
 * as plain strings; this orders correctly because the format is fixed-width with zero padding. The
 * one-argument forms read today from the device clock and pass it to the forms that accept today
 * explicitly, so tests can supply a fixed day.
 */
package com.talvivia.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Product expiry logic: what "expired" / "expiring soon" means for a date.
 *
 * <p>Dates are {@code yyyy-MM-dd} strings. Comparison is string-based, which is
 * correct for that ISO format. A NULL / blank / malformed expiry is treated as
 * non-perishable: it is NEVER reported expired or expiring. Pure functions — no
 * Android deps — so the logic is unit-testable.</p>
 */
public final class ExpiryUtil {
    private ExpiryUtil() { }

    /** Local "today" as a {@code yyyy-MM-dd} string. */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(Calendar.getInstance().getTime());
    }

    /** True when {@code date} is a well-formed, real calendar date. */
    public static boolean isValid(String date) {
        if (date == null || date.length() != 10
                || date.charAt(4) != '-' || date.charAt(7) != '-') return false;
        try {
            int y = Integer.parseInt(date.substring(0, 4));
            int m = Integer.parseInt(date.substring(5, 7));
            int d = Integer.parseInt(date.substring(8, 10));
            // The range checks reject obvious nonsense before the Calendar test. The non-lenient
            // Calendar then throws from getTime for days that do not exist in the month, such as
            // day 31 of a 30-day month or day 29 of February in a non-leap year.
            if (y < 1900 || y > 9999 || m < 1 || m > 12 || d < 1 || d > 31) return false;
            Calendar c = Calendar.getInstance();
            c.setLenient(false);
            c.set(y, m - 1, d, 0, 0, 0);
            c.getTime(); // forces the lenient=false validation
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** True when {@code expiry} is strictly before today. */
    public static boolean isExpired(String expiry) {
        return isExpired(expiry, today());
    }

    public static boolean isExpired(String expiry, String today) {
        return isValid(expiry) && isValid(today) && expiry.compareTo(today) < 0;
    }

    /**
     * True when on/after today AND within {@code warnDays} from now — the
     * "expiring soon" window.
     */
    public static boolean isExpiringSoon(String expiry, int warnDays) {
        return isExpiringSoon(expiry, warnDays, today());
    }

    public static boolean isExpiringSoon(String expiry, int warnDays, String today) {
        if (!isValid(expiry) || !isValid(today)) return false;
        if (expiry.compareTo(today) < 0) return false; // already expired, not "soon"
        try {
            // latest date still inside the window = today + warnDays
            Calendar c = Calendar.getInstance();
            c.set(Integer.parseInt(today.substring(0, 4)),
                    Integer.parseInt(today.substring(5, 7)) - 1,
                    Integer.parseInt(today.substring(8, 10)), 0, 0, 0);
            // With warnDays 0 the limit is today itself, so only today counts. With 7, an expiry
            // exactly seven days ahead equals the limit and still counts. A negative warnDays puts
            // the limit before today, so nothing qualifies.
            c.add(Calendar.DAY_OF_YEAR, warnDays);
            String limit = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
            return expiry.compareTo(limit) <= 0;
        } catch (Throwable t) {
            return false;
        }
    }
}
