/*
 * Joins a receipt number and an optional mobile number under a caller-supplied label into one
 * payment-note line; has is the blank test that decides both parts.
 */
package com.talvivia.app;

/*
 * Formats the optional receipt number and mobile number entered for a
 * payment into a single payment-note line of the form
 *      "{label}: {receipt} ({mobile})"
 * with the parenthesis dropped when the mobile number is empty.
 */
public final class RecvPay {
    private RecvPay() {
    }

    /** True when the value is non-null and not blank. */
    public static boolean has(String v) {
        return v != null && !v.trim().isEmpty();
    }

    /**
     * The payment-note line, or null when the receipt is empty.
     */
    public static String compose(String receipt, String mobile, String moreOf) {
        if (!has(receipt)) return null;
        String m = mobile == null ? "" : mobile.trim();
        // A null label becomes empty, so the line then starts with the colon. For example, (" R12
        // ", " 555 ", "Ref") gives "Ref: R12 (555)".
        String line = (moreOf == null ? "" : moreOf) + ": " + receipt.trim();
        if (!m.isEmpty()) line += " (" + m + ")";
        return line;
    }

    /**
     * The line shown in dialogs; same as {@link #compose}.
     */
    public static String dialogLine(String receipt, String mobile, String moreOf) {
        return compose(receipt, mobile, moreOf);
    }
}
