/*
 * Pure helpers for memo numbers: choosing a sale's display memo, parsing a cashier-typed custom
 * ID, computing the next provisional number, and building a meta key and note text.
 */
package com.talvivia.app;

import org.json.JSONObject;

/**
 * Memo-number helpers. A sale's display memo is the server-assigned
 * memo_no when present; rows without it fall back to an id field.
 *
 * This class stays pure Java (no Android / SQL).
 */
public final class MemoNo {

    private MemoNo() {}

    /** Display memo: server memo_no → sale id. */
    public static long memoOf(JSONObject sale) {
        return memoOf(sale, "id");
    }

    /** Display memo: server memo_no → the given fallback field ("id" when null). */
    public static long memoOf(JSONObject sale, String localFallback) {
        if (sale == null) return 0L;
        // A missing, zero or negative memo_no falls through to the fallback field, which itself
        // yields 0 when absent or non-numeric.
        long memo = sale.optLong("memo_no", 0L);
        if (memo > 0L) return memo;
        return sale.optLong(localFallback == null ? "id" : localFallback, 0L);
    }

    /**
     * Parse a cashier-entered custom memo ID into a positive long.
     * Blank, non-numeric, zero/negative, or "null" resolve to 0 (= no
     * custom ID).
     *
     * <p>Bengali digits U+09E6..U+09EF (০..৯) are translated to their ASCII
     * equivalents before parsing.</p>
     */
    public static long parseCustom(String raw) {
        if (raw == null) return 0L;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return 0L;
        StringBuilder normalized = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char ch = trimmed.charAt(i);
            // Each Bengali digit maps by its offset from U+09E6, so U+09EA U+09E8 becomes "42";
            // any other character passes through unchanged and makes the parse fail unless it is
            // an ASCII digit.
            if (ch >= 0x09E6 && ch <= 0x09EF) {
                normalized.append((char) ('0' + (ch - 0x09E6)));
            } else {
                normalized.append(ch);
            }
        }
        try {
            long value = Long.parseLong(normalized.toString());
            // Out-of-range or non-digit input throws and lands in the catch; "-5" parses but is
            // clamped to 0.
            return value > 0L ? value : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /** Next provisional number after the highest known: 0→1, 41→42. */
    public static long nextProvisional(long lastLocal) {
        // Negative input is clamped first, so -3 yields 1 just like 0.
        return Math.max(0L, lastLocal) + 1L;
    }

    /** Meta key for the given memo number. */
    public static String metaKey(long deviceId) {
        return "memo_hw_" + deviceId;
    }

    /** Trim a memo note → "" when null or the literal "null". */
    public static String cleanNote(String s) {
        if (s == null) return "";
        String t = s.trim();
        // Only the exact trimmed text "null" is blanked; "NULL" is kept.
        return "null".equals(t) ? "" : t;
    }
}
