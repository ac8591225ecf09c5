/*
 * Turns a server response into Shop records and builds the shop selector's user-facing texts: why
 * a switch is refused, a usage counter, a days-left line and create-form errors. Each text method
 * has a Context overload that reads the language from Lang.isBn and a Context-free overload that
 * fixes Bangla. Both funnel into one private boolean version. Phrases come from Lang by key
 * through t, and numbers pass through digits so they appear as Bangla digits when bn is true.
 * Nothing is kept between calls.
 */
package com.talvivia.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure logic for the shop selector: parsing the shop list, switch
 * blockers, usage and days-left texts and create-form validation.
 */
public final class ShopSwitch {

    /** Lightweight shop record parsed from the "shops" array. */
    public static final class Shop {
        /**
         * Defaults to 0 when the JSON lacks a numeric id.
         */
        public long id;
        /**
         * The text fields start as "", and parseShops also falls back to "" for each one.
         */
        public String name = "";
        public String mobile = "";
        public String address = "";
        public String category = "";
        public String status = "";
        /**
         * Parsed from "current"; false when missing.
         */
        public boolean current;
        /** days_left; null when the JSON value is null or missing. */
        public Integer daysLeft;
        public String planName = "";
        public String kind = "";
    }

    /**
     * Only static helpers; never instantiated.
     */
    private ShopSwitch() {}

    // ---------- Parsing ----------

    /** Parse {shops:[{id,name,mobile,address,category,status,current,days_left,plan_name,kind}]}. */
    public static List<Shop> parseShops(JSONObject env) {
        List<Shop> out = new ArrayList<>();
        // A null envelope or a missing "shops" array gives an empty list, never null.
        if (env == null) return out;
        JSONArray arr = env.optJSONArray("shops");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Non-object elements are skipped, so the list can be shorter than the JSON array.
            if (o == null) continue;
            Shop s = new Shop();
            s.id = o.optLong("id", 0);
            s.name = o.optString("name", "");
            s.mobile = o.optString("mobile", "");
            s.address = o.isNull("address") ? "" : o.optString("address", "");
            s.category = o.isNull("category") ? "" : o.optString("category", "");
            s.status = o.optString("status", "");
            s.current = o.optBoolean("current", false);
            // org.json's isNull is true both for JSON null and for a missing key, so either leaves
            // daysLeft null. A non-numeric value falls back to 0.
            s.daysLeft = o.isNull("days_left") ? null : o.optInt("days_left", 0);
            s.planName = o.isNull("plan_name") ? "" : o.optString("plan_name", "");
            s.kind = o.optString("kind", "");
            out.add(s);
        }
        return out;
    }

    // ---------- Switch gate ----------

    /**
     * Reason why switching shops (or logging out) is blocked, built from the counts of pending
     * and failed outbox items and pending local tickets: unsynced work the switch would wipe.
     * Returns null when safe to proceed.
     */
    public static String switchBlockReason(Context ctx, int pending, int failed) {
        // Treats the pending local ticket count as zero.
        return switchBlockReason(ctx, pending, failed, 0);
    }

    public static String switchBlockReason(Context ctx, int pending, int failed, int pendingTickets) {
        return switchBlockReason(Lang.isBn(ctx), pending, failed, pendingTickets);
    }

    public static String switchBlockReason(int pending, int failed) {
        // Context-free overloads always produce Bangla text.
        return switchBlockReason(true, pending, failed, 0);
    }

    public static String switchBlockReason(int pending, int failed, int pendingTickets) {
        return switchBlockReason(true, pending, failed, pendingTickets);
    }

    private static String switchBlockReason(boolean bn, int pending, int failed, int pendingTickets) {
        // One part per positive count, joined with " · "; zero or negative counts add nothing, so
        // with nothing unsynced the result is null. The parts read as Home's sync strip does.
        StringBuilder sb = new StringBuilder();
        if (pending > 0) sb.append(digits(bn, String.valueOf(pending))).append(t(bn, "pending_syncs_suffix"));
        if (failed > 0) sb.append(sb.length() > 0 ? " · " : "").append(t(bn, "sync_problem"))
                .append(" (").append(digits(bn, String.valueOf(failed))).append(")");
        if (pendingTickets > 0) sb.append(sb.length() > 0 ? " · " : "")
                .append(digits(bn, String.valueOf(pendingTickets))).append(t(bn, "pending_tickets_suffix"));
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String t(boolean bn, String key) {
        // Chooses Lang's Bangla or English lookup for the key.
        return bn ? Lang.tBn(key) : Lang.tEn(key);
    }

    private static String digits(boolean bn, String value) {
        // English text keeps ASCII digits.
        return bn ? bnDigits(value) : value;
    }

    /** Convert ASCII digits to Bangla digits for blocker copy. */
    public static String bnDigits(String s) {
        // Null gives "" rather than throwing.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // The Bengali digits U+09E6 to U+09EF are contiguous, so adding the digit value to
            // U+09E6 maps '0' to '9' directly. For example, "12" becomes U+09E7 U+09E8, while
            // characters such as '-' or '/' pass through unchanged.
            if (ch >= '0' && ch <= '9') ch = (char) ('\u09E6' + (ch - '0'));
            sb.append(ch);
        }
        return sb.toString();
    }

    // ---------- Helpers used by the UI ----------

    /** Usage text "count/limit" (or just "count" without a positive limit) plus suffix. */
    public static String usageText(Context ctx, int salesCount, Integer motive) {
        return usageText(Lang.isBn(ctx), salesCount, motive);
    }

    public static String usageText(int salesCount, Integer motive) {
        return usageText(true, salesCount, motive);
    }

    private static String usageText(boolean bn, int salesCount, Integer motive) {
        String c = digits(bn, String.valueOf(salesCount));
        // The limit appears only when motive is non-null and positive. For example, salesCount 5
        // with motive 20 gives "5/20" before the suffix in English, while motive 0 or null gives
        // just "5".
        if (motive != null && motive > 0) c += "/" + digits(bn, String.valueOf(motive));
        return c + t(bn, "ax_056e3d67");
    }

    /** Days-left text, prefixed by the plan name when one is set. */
    public static String daysLeftText(Context ctx, Shop s) {
        return daysLeftText(Lang.isBn(ctx), s);
    }

    public static String daysLeftText(Shop s) {
        return daysLeftText(true, s);
    }

    private static String daysLeftText(boolean bn, Shop s) {
        // A null shop or an unknown days-left value gives a fixed phrase instead of a number.
        if (s == null || s.daysLeft == null) return t(bn, "ax_e5693c0e");
        // Zero and negative values are shown as they are; in Bangla the minus sign is kept and
        // only the digits change.
        String base = t(bn, "ax_42064cc8") + digits(bn, String.valueOf(s.daysLeft)) + t(bn, "ax_364421a3");
        if (s.planName != null && !s.planName.isEmpty()) {
            // The plan name is shown verbatim, with no translation or digit conversion, and is
            // joined with a middle dot.
            return s.planName + " \u00B7 " + base;
        }
        return base;
    }

    // ---------- Create-shop validation ----------

    /**
     * Returns null when all 3 required fields (name, mobile, category) are present and
     * non-blank, else the first failing message. The address is optional.
     */
    public static String validateCreate(Context ctx, String name, String mobile, String category) {
        return validateCreate(Lang.isBn(ctx), name, mobile, category);
    }

    public static String validateCreate(String name, String mobile, String category) {
        return validateCreate(true, name, mobile, category);
    }

    private static String validateCreate(boolean bn, String name, String mobile, String category) {
        // Fields are checked in the order name, mobile, category, so only the first failing
        // field's message is returned. Whitespace-only input counts as missing.
        if (name == null || name.trim().isEmpty()) return t(bn, "ax_53c6898e");
        if (mobile == null || mobile.trim().isEmpty()) return t(bn, "ax_a9a99dc5");
        // The same message as the registration form's empty category.
        if (category == null || category.trim().isEmpty()) return t(bn, "ax_ad99473d");
        // There are no format checks on mobile or category; any non-blank text passes.
        return null;
    }

}
