/*
 * Customer archive rules: whether a customer object is archived, and what a reply of
 * customer_delete.php or customer_restore.php means. The server decides between archiving and
 * deleting and says which in data.result; a blocker comes back as 409 with its text, an unknown
 * customer as 404.
 */
package com.talvivia.app;

import org.json.JSONObject;

public final class CustomerArchive {
    private CustomerArchive() {}

    public enum Outcome { ARCHIVED, DELETED, RESTORED, BLOCKED, NOT_FOUND, FAILED }

    public static final class Result {
        public final Outcome outcome;
        /** Server or transport text for BLOCKED, NOT_FOUND and FAILED; never null. */
        public final String reason;

        Result(Outcome outcome, String reason) { this.outcome = outcome; this.reason = reason == null ? "" : reason; }
    }

    /** {@code archived} is true, a non-zero number, "1" or "true"; rows without it are active. */
    public static boolean isArchived(JSONObject customer) {
        Object a = customer == null ? null : customer.opt("archived");
        return Boolean.TRUE.equals(a) || (a instanceof Number && ((Number) a).intValue() != 0)
                || "1".equals(String.valueOf(a)) || "true".equals(String.valueOf(a));
    }

    /**
     * 200 with data.result "archived", "deleted" or "restored" → that outcome; 409 → BLOCKED and
     * 404 → NOT_FOUND with the error text; anything else, a 200 without a known result included,
     * → FAILED (reason empty on a 200, since the error text is then ApiClient's generic one).
     */
    public static Result mapOutcome(int httpCode, JSONObject data, String error) {
        if (httpCode == 200 && data != null) {
            switch (data.optString("result", "")) {
                case "archived": return new Result(Outcome.ARCHIVED, "");
                case "deleted":  return new Result(Outcome.DELETED, "");
                case "restored": return new Result(Outcome.RESTORED, "");
                default:         return new Result(Outcome.FAILED, "");
            }
        }
        if (httpCode == 409) return new Result(Outcome.BLOCKED, error);
        if (httpCode == 404) return new Result(Outcome.NOT_FOUND, error);
        return new Result(Outcome.FAILED, error);
    }
}
