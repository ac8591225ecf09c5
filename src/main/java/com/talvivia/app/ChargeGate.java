/*
 * Pure decisions on whether the current user may charge a sale to a customer, and which cart
 * button layout to show from that answer plus whether saving is allowed. canCharge returns a
 * boolean that cartLayout takes as its canCharge argument.
 */
package com.talvivia.app;

import java.util.Set;

/**
 * Pure permission gate for "Charge to customer".
 * Owner always allowed; a cashier qualifies when the grants contain
 * "charge" OR (opt-in fallback) "sales". Also picks the layout for the cart.
 */
public final class ChargeGate {
    private ChargeGate() {}

    /**
     * Grant name looked up in the effective grant set.
     */
    public static final String KEY = "charge";

    /**
     * Layout codes returned by cartLayout; each of the four combinations of the two flags maps to
     * exactly one.
     */
    public static final int LAYOUT_CHARGE_ONLY = 0;
    public static final int LAYOUT_BOTH = 1;
    public static final int LAYOUT_SAVE_ONLY = 2;
    public static final int LAYOUT_NONE = 3;

    /** Overload without the 'sales' fallback. */
    public static boolean canCharge(boolean owner, Set<String> effectiveGrants) {
        return canCharge(owner, effectiveGrants, false);
    }

    /**
     * Owner: always true. Null grants: false. Otherwise:
     * explicit KEY grant, or — only when {@code legacyAllowSales} — 'sales'.
     */
    public static boolean canCharge(boolean owner, Set<String> effectiveGrants, boolean legacyAllowSales) {
        // The owner check runs before the grants are read, so an owner passes even with a null
        // set.
        if (owner) return true;
        if (effectiveGrants == null) return false;
        if (effectiveGrants.contains(KEY)) return true;
        // sales counts only when the flag is set; e.g. grants {sales} through the two-argument
        // overload give false.
        return legacyAllowSales && effectiveGrants.contains("sales");
    }

    /**
     * Which cart layout variant to render:
     * both -> LAYOUT_BOTH, charge only -> LAYOUT_CHARGE_ONLY,
     * save only -> LAYOUT_SAVE_ONLY, neither -> LAYOUT_NONE.
     */
    public static int cartLayout(boolean saveAllowed, boolean canCharge) {
        if (saveAllowed && canCharge) return LAYOUT_BOTH;
        if (saveAllowed) return LAYOUT_SAVE_ONLY;
        if (canCharge) return LAYOUT_CHARGE_ONLY;
        return LAYOUT_NONE;
    }
}
