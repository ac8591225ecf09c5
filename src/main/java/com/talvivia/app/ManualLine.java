/*
 * Helpers for sale lines that have no catalog product: they build the key of a manual cart line,
 * read its sequence back, validate name, price and quantity, and produce the JSON a sale or ticket
 * line holds.
 */
package com.talvivia.app;

import org.json.JSONObject;

/**
 * An item outside the catalog, stored directly in its sale-item JSON shape:
 * {"manual":true,"name":…,"price":…,"qty":…}.
 */
public final class ManualLine {

    private ManualLine() {}

    /** Key of a manual cart line: "m" followed by its sequence number. */
    public static String keyFor(int seq) { return "m" + seq; }

    /** Inverse of {@link #keyFor} — 0 for anything that isn't such a key. */
    public static int seqOf(String key) {
        // Example: "m12" gives 12, while "m", "x5" and "mabc" give 0; keyFor(0) also reads back as
        // 0, so sequence 0 cannot be told apart from an invalid key.
        if (key == null || key.length() < 2 || key.charAt(0) != 'm') return 0;
        try { return Integer.parseInt(key.substring(1)); } catch (Throwable t) { return 0; }
    }

    /** Valid only with a non-blank name, a price >= 0 that is not NaN, and qty > 0. */
    public static boolean valid(String name, double price, double qty) {
        // A NaN qty fails qty > 0 and is rejected like zero.
        return name != null && !name.trim().isEmpty() && !Double.isNaN(price) && price >= 0
                && qty > 0;
    }

    /** True when {@code item} is a manual line. */
    public static boolean isManual(JSONObject item) {
        return item != null && item.optBoolean("manual", false);
    }

    /** Bare sale line: {"manual":true,"name":…,"price":…,"qty":…}. */
    public static JSONObject saleItem(String name, double price, double qty) {
        JSONObject o = new JSONObject();
        // org.json throws on a NaN or infinite double, and the catch then returns the object
        // without that field and every field after it.
        try {
            o.put("manual", true);
            o.put("name", name == null ? "" : name);
            o.put("price", price);
            o.put("qty", qty);
        } catch (Throwable ignored) {}
        return o;
    }

    /** Sale line with its cart key and no note. */
    public static JSONObject ticketItem(String key, String name, double price, double qty) {
        return ticketItem(key, name, price, qty, "");
    }

    /** Sale line with its cart key; a blank or null note is left out. */
    public static JSONObject ticketItem(String key, String name, double price, double qty, String note) {
        JSONObject o = saleItem(name, price, qty);
        try {
            o.put("key", key == null ? "" : key);
            // The note is stored trimmed, so "  extra  " becomes "extra".
            if (note != null && !note.trim().isEmpty()) o.put("note", note.trim());
        } catch (Throwable ignored) {}
        return o;
    }
}
