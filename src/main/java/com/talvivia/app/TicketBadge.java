/*
 * Appends a bracketed count to a label; text(null, 3) gives " (3)", keeping the leading space.
 */
package com.talvivia.app;

/** Ticket title with a "(count)" suffix; negative counts show as 0. */
public final class TicketBadge {
    private TicketBadge() {}

    public static String text(String base, int count) {
        return (base == null ? "" : base) + " (" + Math.max(0, count) + ")";
    }
}
