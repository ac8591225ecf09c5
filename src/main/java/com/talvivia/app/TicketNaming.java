/*
 * Picks a parked ticket's name. resolve returns the trimmed typed name if there is one, otherwise
 * defaultName. The time is formatted as 24-hour HH:mm in the device's default time zone.
 */
package com.talvivia.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Default name for a parked ticket when the operator leaves the name
 *  field blank. Dine-in with a table number → the table number;
 *  everything else → a clock time (HH:mm). */
public final class TicketNaming {
    private TicketNaming() {}

    public static String defaultName(String orderType, String tableNo, long parkedAtMillis) {
        // Only "dine_in" with a non-blank table counts, and a table of " 5 " gives "5". The form
        // "dine-in" falls through to the time.
        if ("dine_in".equals(orderType) && tableNo != null && !tableNo.trim().isEmpty())
            return tableNo.trim();
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(parkedAtMillis));
    }

    public static String resolve(String typedName, String orderType, String tableNo, long parkedAtMillis) {
        return (typedName != null && !typedName.trim().isEmpty())
                ? typedName.trim() : defaultName(orderType, tableNo, parkedAtMillis);
    }
}
