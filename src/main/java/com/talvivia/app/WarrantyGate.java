/*
 * Reads the shop's warranty switch out of a server payload (bootstrap data, sync_pull settings or
 * profile settings) for Prefs.noteWarrantySettings, and decides the warranty months a ticket line
 * carries.
 */
package com.talvivia.app;

import org.json.JSONObject;

public final class WarrantyGate {
    private WarrantyGate() {}

    /**
     * The top-level {@code warranty_enabled} flag: TRUE/FALSE for a boolean, a number (non-zero is
     * on) or the text "1"/"0"/"true"/"false"; null when the payload is null or carries no such
     * flag, so the saved switch stays as it was.
     */
    public static Boolean extract(JSONObject payload) {
        if (payload == null || !payload.has("warranty_enabled") || payload.isNull("warranty_enabled")) return null;
        Object v = payload.opt("warranty_enabled");
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = String.valueOf(v).trim();
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) return Boolean.TRUE;
        if ("0".equals(s) || "false".equalsIgnoreCase(s)) return Boolean.FALSE;
        return null;
    }

    /** A line keeps its warranty months only while the warranty switch applies; otherwise 0. */
    public static int appliedWarranty(boolean apply, int months) {
        return apply ? months : 0;
    }
}
