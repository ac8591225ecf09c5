/*
 * Moves tax and discount settings between PosCart's static fields and the JSON of parked tickets,
 * and works out a ticket's totals without touching PosCart. write puts keys on the object it is
 * given, while restore, copyFrom and the amount helpers look under the ticket's "cart" child. So a
 * value written by write is read back only if write received that cart object. Every method does
 * nothing, or returns 0 or false, when the ticket or its cart is null.
 */
package com.talvivia.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Read/write the bill adjustments (discount and tax) on a parked
 *  ticket. Stored tolerantly: the disc_raw/disc_pct keys plus the
 *  legacy single "discount" scalar. copyFrom carries the adjustment
 *  keys from one ticket's cart onto another object. */
public final class TicketBill {
    /**
     * These key names are shared by the writer and all the readers, so renaming one stops older
     * stored tickets from being read.
     */
    public static final String KEY_DISC_RAW = "disc_raw", KEY_DISC_PCT = "disc_pct";
    public static final String KEY_TAX_RAW = "tax_raw", KEY_TAX_PCT = "tax_pct";
    public static final String KEY_WEB_DISCOUNT = "discount"; // legacy scalar
    private TicketBill() {}

    /** The "cart" sub-object of a ticket. */
    public static JSONObject cartObject(JSONObject t) {
        return t == null ? null : t.optJSONObject("cart");
    }

    /** Stamp the live cart's tax and discount onto the given object. */
    public static void write(JSONObject t) {
        if (t == null) return;
        try {
            // org.json's put throws for NaN or infinite doubles. The catch then silently skips
            // that key and every key after it.
            t.put(KEY_DISC_RAW, PosCart.discountRaw);
            t.put(KEY_DISC_PCT, PosCart.discountPct);
            t.put(KEY_TAX_RAW, PosCart.taxRaw);
            t.put(KEY_TAX_PCT, PosCart.taxPct);
        } catch (Throwable ignored) {}
    }

    /** Carry only the adjustment keys present in the source ticket's
     *  cart onto the target. */
    public static void copyFrom(JSONObject target, JSONObject sourceTicket) {
        if (target == null) return;
        JSONObject src = cartObject(sourceTicket);
        if (src == null) return;
        try {
            // Only keys present on the source are copied, so the target keeps its own values for
            // the rest. The legacy "discount" key is never copied.
            if (src.has(KEY_DISC_RAW)) target.put(KEY_DISC_RAW, src.opt(KEY_DISC_RAW));
            if (src.has(KEY_DISC_PCT)) target.put(KEY_DISC_PCT, src.opt(KEY_DISC_PCT));
            if (src.has(KEY_TAX_RAW)) target.put(KEY_TAX_RAW, src.opt(KEY_TAX_RAW));
            if (src.has(KEY_TAX_PCT)) target.put(KEY_TAX_PCT, src.opt(KEY_TAX_PCT));
        } catch (Throwable ignored) {}
    }

    /** Set the live cart's tax/discount from a ticket that carries them.
     *  Returns whether anything was set — absent keys leave the current
     *  setting untouched. */
    public static boolean restore(JSONObject sourceTicket) {
        JSONObject cart = cartObject(sourceTicket);
        if (cart == null) return false;
        boolean changed = false;
        try {
            // If either key is present, both fields are set and the missing one takes its default.
            // For example, a cart with only disc_pct true yields discountRaw 0 with percentage
            // mode on.
            if (cart.has(KEY_DISC_RAW) || cart.has(KEY_DISC_PCT)) {
                PosCart.discountRaw = cart.optDouble(KEY_DISC_RAW, 0);
                PosCart.discountPct = cart.optBoolean(KEY_DISC_PCT, false);
                changed = true;
            } else if (cart.has(KEY_WEB_DISCOUNT)) {
                double legacy = cart.optDouble(KEY_WEB_DISCOUNT, 0);
                if (legacy > 0) {
                    // the legacy scalar is a fixed amount, never a percentage
                    PosCart.discountRaw = legacy;
                    PosCart.discountPct = false;
                    changed = true;
                }
            }
            if (cart.has(KEY_TAX_RAW) || cart.has(KEY_TAX_PCT)) {
                PosCart.taxRaw = cart.optDouble(KEY_TAX_RAW, 0);
                PosCart.taxPct = cart.optBoolean(KEY_TAX_PCT, false);
                // taxSet is raised only when a tax key was found. The discount has no matching
                // flag here.
                PosCart.taxSet = true;
                changed = true;
            }
        } catch (Throwable ignored) {}
        return changed;
    }

    /** Read-only helpers: discount and tax amounts a ticket implies for
     *  a given subtotal. */
    public static double discountOf(JSONObject t, double subtotal) {
        JSONObject cart = cartObject(t);
        if (cart == null) return 0;
        // Legacy path: the amount is clamped to lie between 0 and the subtotal. For example, 150
        // on a subtotal of 100 gives 100, and a negative value gives 0.
        if (!cart.has(KEY_DISC_RAW) && !cart.has(KEY_DISC_PCT) && cart.has(KEY_WEB_DISCOUNT)) {
            double legacy = cart.optDouble(KEY_WEB_DISCOUNT, 0);
            return Math.max(0, Math.min(subtotal, legacy));
        }
        // Missing keys default to an amount of 0 and to not-a-percentage before being passed on.
        return CheckoutOptions.discountAmount(subtotal,
                cart.optDouble(KEY_DISC_RAW, 0),
                cart.optBoolean(KEY_DISC_PCT, false), false);
    }

    public static double taxOf(JSONObject t, double subtotal) {
        JSONObject cart = cartObject(t);
        if (cart == null) return 0;
        return CheckoutOptions.taxAmount(subtotal,
                cart.optDouble(KEY_TAX_RAW, 0),
                cart.optBoolean(KEY_TAX_PCT, false), false, false, 0, false);
    }

    /** Nominal net total of a ticket: item subtotal less discount, plus
     *  tax, plus delivery charge less delivery discount read raw off the
     *  ticket, rounded to two decimals. */
    public static double netTotalOf(JSONObject ticket) {
        double sub = 0;
        JSONArray items = OfflineTicket.itemsOf(ticket);
        // Entries that are not objects are skipped, and a missing qty or price counts as 0. So an
        // item with price 5 and no qty adds nothing.
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            sub += it.optDouble("qty", 0) * it.optDouble("price", 0);
        }
        // Tax is taken on the post-discount amount, so the discount must be subtracted first.
        double afterDisc = sub - discountOf(ticket, sub);
        double total = afterDisc + taxOf(ticket, afterDisc);
        // The delivery fields are read from the ticket itself, not its cart, and are added after
        // tax, so tax never applies to them.
        if (ticket != null) total += ticket.optDouble("delivery_charge", 0)
                - ticket.optDouble("delivery_discount", 0);
        return CartEdit.round2(total);
    }
}
