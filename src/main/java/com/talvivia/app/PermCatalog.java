/*
 * Maps menu tile action keys to the gate that decides whether each tile is shown, and lists which
 * permission keys can be granted to staff. A gate is either one of two special markers or one of
 * the grantable keys. gateFor turns any tile key into a gate and falls back to owner-only for keys
 * it does not know. labelKey and isGrantable give the translation key and the membership test for
 * those same keys.
 */
package com.talvivia.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Permission metadata used to decide which menu tiles are shown:
 *  - {@link #KEYS}     = the grantable permission keys;
 *  - {@link #gateFor}   = the tile -> required-key (or special gate) map.
 */
public final class PermCatalog {

    private PermCatalog() {}

    /** Gate meaning "owner-only", independent of any grantable perm key. */
    public static final String OWNER = "owner";
    /** Gate meaning "always visible". */
    public static final String ALWAYS = "always";

    /** Grantable permission keys. */
    public static final List<String> KEYS = Collections.unmodifiableList(Arrays.asList(
            "sales", "purchases", "products", "ledger", "expenses", "reports",
            "kitchen", "reservations", "sales_ledger",
            "charge", "refunds", "installments", "warranties", "suppliers",
            "cashbox", "quotations", "purchase_orders", "warehouses",
            "wallet", "cash_counter", "approvals",
            "kitchen_analytics", "credit_notes", "sales_assistant"
    ));

    /**
     * Values are either the literal OWNER or ALWAYS strings or an entry of KEYS, and several tiles
     * share one key: customers, due_ledger, today_collection, due_reminders and statements all
     * resolve to ledger.
     */
    private static final Map<String, String> TILE_GATES = new HashMap<>();
    static {
        // The "sales" tile is gated by sales_ledger, not by the sales key, which instead gates
        // tiles such as distribution, parking and bus.
        TILE_GATES.put("sales", "sales_ledger");
        TILE_GATES.put("purchases", "purchases");
        TILE_GATES.put("customers", "ledger");
        TILE_GATES.put("due_ledger", "ledger");
        TILE_GATES.put("today_collection", "ledger");
        TILE_GATES.put("distribution", "sales");
        TILE_GATES.put("parking", "sales");
        TILE_GATES.put("hospital", "sales");
        TILE_GATES.put("park", "sales");
        TILE_GATES.put("bus", "sales");
        TILE_GATES.put("due_reminders", "ledger");
        TILE_GATES.put("expenses", "expenses");
        TILE_GATES.put("cashbox", "cashbox");
        TILE_GATES.put("stock_counts", "products");
        TILE_GATES.put("transfers", "products");
        TILE_GATES.put("recurring", "expenses");
        // Payroll is owner-only here, in line with PayrollActivity, which also checks
        // Prefs.isOwner itself when it opens.
        TILE_GATES.put("payroll", "owner");
        TILE_GATES.put("statements", "ledger");
        TILE_GATES.put("alerts", "products");
        TILE_GATES.put("reports_v340", "reports");
        TILE_GATES.put("products", "products");
        TILE_GATES.put("custom_print", "products");
        TILE_GATES.put("labels", "products");
        TILE_GATES.put("suppliers", "suppliers");
        TILE_GATES.put("installments", "installments");
        TILE_GATES.put("warranties", "warranties");
        TILE_GATES.put("refunds", "refunds");
        TILE_GATES.put("wastage", "products");
        TILE_GATES.put("reports", "reports");
        TILE_GATES.put("notifications", "always");
        TILE_GATES.put("staff", "owner");
        TILE_GATES.put("devices", "owner");
        TILE_GATES.put("subscription", "owner");
        TILE_GATES.put("bridge", "owner");
        TILE_GATES.put("printer", "always");
        TILE_GATES.put("support", "always");
        TILE_GATES.put("themes", "always");
        TILE_GATES.put("settings", "always");
        TILE_GATES.put("receipt_settings", "owner");
        TILE_GATES.put("sales_payment", "owner");
        TILE_GATES.put("hide_tiles", "always");
        TILE_GATES.put("receipt_verify", "always");
        TILE_GATES.put("quotations", "quotations");
        TILE_GATES.put("purchase_orders", "purchase_orders");
        TILE_GATES.put("warehouses", "warehouses");
        TILE_GATES.put("wallet", "wallet");
        TILE_GATES.put("cash_counter", "cash_counter");
        TILE_GATES.put("approvals", "owner");
        TILE_GATES.put("kitchen_analytics", "kitchen_analytics");
        TILE_GATES.put("credit_notes", "credit_notes");
        TILE_GATES.put("public_invoice", "sales_ledger");
        TILE_GATES.put("sales_assistant", "sales_assistant");
    }

    /**
     * Returns the gate for a tile action key — either {@link #OWNER},
     * {@link #ALWAYS}, or one of {@link #KEYS}. Unknown/unmapped action keys
     * default to {@link #OWNER}.
     */
    public static String gateFor(String actionKey) {
        // A null key skips the lookup, so both null and an unmapped key such as "foo" resolve to
        // OWNER, and an unlisted tile gets the strictest gate.
        String g = actionKey == null ? null : TILE_GATES.get(actionKey);
        return g == null ? OWNER : g;
    }

    /** Whether a given key is one of the grantable {@link #KEYS}. */
    public static boolean isGrantable(String key) {
        // Membership uses exact, case-sensitive string equality against the list, so "Sales" is
        // not grantable while "sales" is.
        return key != null && KEYS.contains(key);
    }

    /** Translation key for a permission's label. */
    public static String labelKey(String key) {
        // The key is not checked: "sales" gives "perm_sales", and a null key becomes "perm_null"
        // through string concatenation.
        return "perm_" + key;
    }
}
