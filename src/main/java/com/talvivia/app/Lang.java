/*
 * Looks up display strings in Bengali or English from a static key-to-pair table, choosing the
 * language on each call from the preference read through Prefs. A lookup returns the key itself
 * when it is absent, so a missing entry shows the raw key instead of failing. The two translators
 * turn fixed Bengali stored values into English only when the UI is English, and pass anything
 * else through unchanged.
 */
package com.talvivia.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Tiny built-in bilingual string table — Bengali + English. No external i18n dependency. */
public final class Lang {

    /**
     * Each value is a two-element array with Bengali at index 0 and English at index 1, and t, tBn
     * and tEn all rely on that order.
     */
    private static final Map<String, String[]> STRINGS = new HashMap<>();

    /**
     * A repeated key replaces the earlier pair, because HashMap.put overwrites.
     */
    private static void put(String k, String bn, String en) { STRINGS.put(k, new String[]{bn, en}); }

    private Lang() {}

    /**
     * Bengali is the default: any stored value other than exactly "en", including null, selects
     * Bengali.
     */
    public static boolean isBn(Context ctx) { return !"en".equals(Prefs.getLang(ctx)); }

    public static String t(Context ctx, String key) {
        String[] v = STRINGS.get(key);
        // For example, an unknown key "total" returns "total" in either language.
        return v == null ? key : (isBn(ctx) ? v[0] : v[1]);
    }

    /** Always Bengali, whatever the UI language. */
    public static String tBn(String key) {
        String[] v = STRINGS.get(key);
        return v == null ? key : v[0];
    }

    /** Always English, whatever the UI language. */
    public static String tEn(String key) {
        String[] v = STRINGS.get(key);
        return v == null ? key : v[1];
    }

    /** Display a stored payment-method value (stored in Bengali) in English when the UI is English. */
    public static String methodName(Context ctx, String bn) {
        // A null context returns the stored value untouched and never reads preferences.
        if (ctx == null || isBn(ctx) || bn == null) return bn;
        if ("\u09a8\u0997\u09a6".equals(bn)) return "Cash";
        if ("\u09ac\u09bf\u0995\u09be\u09b6".equals(bn)) return "bKash";
        if ("\u0995\u09be\u0989\u09a8\u09cd\u099f\u09be\u09b0\u09c7 \u09a8\u0997\u09a6".equals(bn)) return "Cash at counter";
        // Unrecognised values, including ones already in English, come back unchanged.
        return bn;
    }

    /** Display a stored expense-head value (stored in Bengali) in English when the UI is English. */
    public static String expenseHead(Context ctx, String bn) {
        // Matching is exact, so any difference in spacing or spelling leaves the Bengali text as
        // it is.
        if (ctx == null || isBn(ctx) || bn == null) return bn;
        if ("\u09b8\u09be\u09a7\u09be\u09b0\u09a3".equals(bn)) return "General";
        if ("\u09a6\u09cb\u0995\u09be\u09a8 \u09ad\u09be\u09a1\u09bc\u09be".equals(bn)) return "Shop rent";
        if ("\u09ac\u09bf\u09a6\u09cd\u09af\u09c1\u09ce \u09ac\u09bf\u09b2".equals(bn)) return "Electricity bill";
        if ("\u09aa\u09be\u09a8\u09bf \u09ac\u09bf\u09b2".equals(bn)) return "Water bill";
        if ("\u0995\u09b0\u09cd\u09ae\u099a\u09be\u09b0\u09c0\u09b0 \u09ac\u09c7\u09a4\u09a8".equals(bn)) return "Staff salary";
        if ("\u09af\u09be\u09a4\u09be\u09af\u09bc\u09be\u09a4".equals(bn)) return "Transport";
        if ("\u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f / \u09ae\u09cb\u09ac\u09be\u0987\u09b2".equals(bn)) return "Internet / Mobile";
        if ("\u09aa\u09cd\u09af\u09be\u0995\u09c7\u099c\u09bf\u0982".equals(bn)) return "Packaging";
        if ("\u09ae\u09c7\u09b0\u09be\u09ae\u09a4".equals(bn)) return "Repair";
        if ("\u0985\u09a8\u09cd\u09af\u09be\u09a8\u09cd\u09af".equals(bn)) return "Other";
        return bn;
    }
}
