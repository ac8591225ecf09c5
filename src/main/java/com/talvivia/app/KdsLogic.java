/*
 * Turns a ticket's creation timestamp into whole minutes waited and maps those minutes to one of
 * three colour levels. It also builds the string keys under which cooked item lines are stored.
 * KitchenActivity calls these for its header colours and its cooked-state storage.
 */
package com.talvivia.app;

/**
 * Android-free logic for the kitchen display: elapsed time, colour buckets
 * and cooked-item keys. KitchenActivity delegates these decisions here.
 */
public final class KdsLogic {

    // ── Colour bucket thresholds (minutes) ────────────────────────────────
    // < YELLOW_MIN  → green
    // < RED_MIN     → yellow
    // >= RED_MIN    → red
    public static final int YELLOW_MIN = 4;
    /**
     * Worked example: 3 minutes is green, 4 to 6 minutes is yellow, and 7 or more is red.
     */
    public static final int RED_MIN = 7;

    public static final int LEVEL_GREEN = 0;
    public static final int LEVEL_YELLOW = 1;
    public static final int LEVEL_RED = 2;

    private KdsLogic() {}

    /**
     * Minutes a ticket has been waiting, given when it was created and "now".
     *
     * created_at is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default
     * time zone.
     *
     * Returns -1 when the timestamp is missing/unparseable, and never returns
     * a negative number otherwise (a future timestamp clamps to 0).
     */
    public static long elapsedMin(String createdAt, long nowMillis) {
        // The literal "null" covers JSON nulls that reach here as text through optString.
        if (createdAt == null || createdAt.isEmpty() || "null".equals(createdAt)) return -1;
        try {
            // A new formatter is built on every call, so no SimpleDateFormat instance is ever
            // shared; that class is not thread-safe.
            java.text.SimpleDateFormat f =
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            java.util.Date d = f.parse(createdAt);
            if (d == null) return -1;
            long diff = nowMillis - d.getTime();
            if (diff < 0) return 0;           // clock skew / future timestamp
            // Integer division truncates, so 119,999 ms gives 1 minute.
            return diff / 60000L;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Map elapsed minutes to a colour bucket (LEVEL_* above). -1 → green. */
    public static int level(int elapsedMin) {
        // Negative input falls below both thresholds and lands in the green bucket.
        if (elapsedMin >= RED_MIN) return LEVEL_RED;
        if (elapsedMin >= YELLOW_MIN) return LEVEL_YELLOW;
        return LEVEL_GREEN;
    }

    /** Stable key for one KOT item line, so cooked-tick state survives restarts. */
    public static String cookedKey(long ticketId, long additionId, int itemIndex) {
        // Example: ticket 12, addition 0, item 3 gives "t12:a0:i3". The addition id keeps an
        // addition's lines from sharing keys with the original ticket's lines.
        return "t" + ticketId + ":a" + additionId + ":i" + itemIndex;
    }
}
