/*
 * buildLocalTicket turns a cart into a pending local record. payloadForPush strips that record's
 * local meta before upload. adoptServer replaces the record with the server's copy, marked synced.
 * itemsOf accepts both cart shapes and feeds totalOf and itemCountOf. Each builder catches any
 * exception and returns whatever it had filled so far.
 */
package com.talvivia.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Android-free helpers for building and normalizing the local (offline,
 * "pending") shape of a POS ticket.
 *
 * Tickets may hold their items either as a FLAT "cart" array or as a NESTED
 * {@code cart: {items:[...]}} object; this class reads either shape and
 * produces a clean payload for pushing to the server.
 */
public final class OfflineTicket {

    public static final String STATE_PENDING = "pending";
    public static final String STATE_SYNCED  = "synced";

    private OfflineTicket() {}

    /** Generate a fresh idempotency key for a new local-only ticket. */
    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    // ===== Reading item arrays from either local shape =====

    /**
     * Returns the ticket's line-items array whether it's a FLAT "cart" array
     * or a NESTED {"cart": {"items": [...]}} object, or null if neither
     * is present/valid.
     */
    public static JSONArray itemsOf(JSONObject ticket) {
        if (ticket == null) return null;
        // The flat array is tried first; when "cart" is an object this returns null and the nested
        // branch runs.
        JSONArray flat = ticket.optJSONArray("cart");
        if (flat != null) return flat;
        JSONObject nested = ticket.optJSONObject("cart");
        // A nested cart with no "items" array also gives null.
        if (nested != null) return nested.optJSONArray("items");
        return null;
    }

    public static double totalOf(JSONObject ticket) {
        JSONArray items = itemsOf(ticket);
        double sum = 0;
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // A missing qty or price counts as 0, so that line adds nothing; for example 2×3.5 +
            // 1×4 = 11.
            if (it != null) sum += it.optDouble("qty", 0) * it.optDouble("price", 0);
        }
        // total = subtotal + delivery charge - delivery discount
        if (ticket != null) sum = sum + ticket.optDouble("delivery_charge", 0)
                                 - ticket.optDouble("delivery_discount", 0);
        // Rounded to 2 decimal places.
        return Math.round(sum * 100.0) / 100.0;
    }

    public static int itemCountOf(JSONObject ticket) {
        JSONArray items = itemsOf(ticket);
        return items == null ? 0 : items.length();
    }

    // ===== Building a new local ticket =====

    /**
     * Copy the given cart fields into a new local ticket and add the local
     * meta fields (uuid, timestamps, total, item count, pending sync state).
     */
    public static JSONObject buildLocalTicket(JSONObject cart, String clientUuid, long nowMs) {
        JSONObject tk = new JSONObject();
        try {
            if (cart != null) {
                JSONArray names = cart.names();
                if (names != null) for (int i = 0; i < names.length(); i++) {
                    String k = names.optString(i, "");
                    // Every top-level cart key is carried over as is, including any stale total or
                    // item_count, which are overwritten below.
                    if (!k.isEmpty()) tk.put(k, cart.opt(k));
                }
            }
            // A null uuid is stored as an empty string rather than being left out.
            tk.put("client_uuid", clientUuid == null ? "" : clientUuid);
            // An existing non-empty prep_status is kept; a missing or empty one becomes
            // OrderStatus.PENDING.
            if (!tk.has("prep_status") || tk.optString("prep_status", "").isEmpty())
                tk.put("prep_status", OrderStatus.PENDING);
            // The timestamp uses the device's default time zone, and Locale.US keeps its digits
            // Western.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(nowMs));
            // created_at from the cart is kept, while updated_at is always set to now.
            if (!tk.has("created_at")) tk.put("created_at", now);
            tk.put("updated_at", now);
            tk.put("updated_at_ms", nowMs);
            // Total and count come from the cart argument and are written over any copied values.
            tk.put("total", totalOf(cart));
            tk.put("item_count", itemCountOf(cart));
            tk.put("sync_state", STATE_PENDING);
        } catch (Throwable ignore) {}
        return tk;
    }

    /**
     * Build the payload sent to the server for a local ticket.
     *
     * Strips the local-only meta fields: sync_state, updated_at_ms,
     * item_count, server_id, local_pending and total.
     *
     * id and token_no are only sent if > 0.
     */
    public static JSONObject payloadForPush(JSONObject tk) {
        JSONObject p = new JSONObject();
        if (tk == null) return p;
        try {
            JSONArray names = tk.names();
            if (names != null) for (int i = 0; i < names.length(); i++) {
                String k = names.optString(i, "");
                if (k.isEmpty()) continue;
                if ("sync_state".equals(k) || "updated_at_ms".equals(k)
                    || "item_count".equals(k) || "server_id".equals(k)
                    || "local_pending".equals(k)
                    || "total".equals(k))
                    continue;
                // client_uuid, prep_status and the timestamp strings pass through into the
                // payload.
                p.put(k, tk.opt(k));
            }
            if (p.optLong("id", 0) <= 0) p.remove("id");
            if (p.optInt("token_no", 0) <= 0) p.remove("token_no");
        } catch (Throwable ignore) {}
        return p;
    }

    /**
     * Build the replacement local ticket from the server's reply, preserving
     * the local client_uuid when present.
     */
    public static JSONObject adoptServer(JSONObject localTicket, JSONObject serverTicket) {
        JSONObject fresh = new JSONObject();
        try {
            if (serverTicket != null) {
                JSONArray sn = serverTicket.names();
                if (sn != null) for (int i = 0; i < sn.length(); i++) {
                    String k = sn.optString(i, "");
                    if (!k.isEmpty()) fresh.put(k, serverTicket.opt(k));
                }
            }
            // A non-empty local client_uuid wins; otherwise the server's value is used, which may
            // be empty.
            String uid = localTicket == null ? "" : localTicket.optString("client_uuid", "");
            if (!uid.isEmpty()) fresh.put("client_uuid", uid);
            else if (serverTicket != null) fresh.put("client_uuid", serverTicket.optString("client_uuid", ""));
            fresh.put("sync_state", STATE_SYNCED);
            // The millisecond stamp is worked out from the adopted server fields, not carried over
            // from the local ticket.
            fresh.put("updated_at_ms", TicketMerge.updatedAtMillis(fresh));
            // server_id mirrors the server's id, and is 0 when the reply has none.
            fresh.put("server_id", fresh.optLong("id", 0));
        } catch (Throwable ignore) {}
        return fresh;
    }
}
