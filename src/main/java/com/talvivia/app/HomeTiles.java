/*
 * Holds the fixed catalogue of home-screen tiles and the rules for which of them can be hidden.
 * Each Def carries a section number, a key, an icon, a label key and at most one mode flag that
 * limits the tile to a business mode. The helpers merge local and server hidden sets, filter key
 * lists while keeping their order, and always treat the four never-hideable keys as visible.
 * Sanitizing and JSON conversion go to HiddenSets, which is given the same NEVER_HIDEABLE set.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class HomeTiles {

    /**
     * One immutable tile entry; key is what the hidden sets store, and labelKey is looked up
     * through Lang.
     */
    public static final class Def {
        public final int section;
        public final String key;
        public final String icon;
        public final String labelKey;

        /**
         * Each factory below sets at most one of these flags; a tile with none set shows in every
         * mode, and HideTilesActivity skips a flagged tile when its mode is off.
         */
        public final boolean restaurantOnly;
        public final boolean distributionOnly;
        public final boolean parkingOnly;

        public final boolean hospitalOnly;

        public final boolean parkOnly;

        public final boolean busOnly;

        Def(int section, String key, String icon, String labelKey,
            boolean restaurantOnly, boolean distributionOnly, boolean parkingOnly,
            boolean hospitalOnly, boolean parkOnly, boolean busOnly) {
            this.section = section; this.key = key; this.icon = icon; this.labelKey = labelKey;
            this.restaurantOnly = restaurantOnly; this.distributionOnly = distributionOnly;
            this.parkingOnly = parkingOnly; this.hospitalOnly = hospitalOnly; this.parkOnly = parkOnly;
            this.busOnly = busOnly;
        }
    }

    /**
     * Section numbers 0, 1 and 2; they are the indexes of the three headers HideTilesActivity
     * draws.
     */
    private static final int L = 0, B = 1, M = 2;

    /**
     * Plain tile with no mode flag; r, dist, park, hosp, parkm and busm each set a different
     * single flag.
     */
    private static Def d(int sec, String key, String icon, String labelKey) {
        return new Def(sec, key, icon, labelKey, false, false, false, false, false, false);
    }
    private static Def r(int sec, String key, String icon, String labelKey) {
        return new Def(sec, key, icon, labelKey, true, false, false, false, false, false);
    }
    private static Def dist(int sec, String key, String icon, String labelKey) {
        return new Def(sec, key, icon, labelKey, false, true, false, false, false, false);
    }
    private static Def park(int sec, String key, String icon, String labelKey) {
        return new Def(sec, key, icon, labelKey, false, false, true, false, false, false);
    }
    private static Def hosp(int sec, String key, String icon, String labelKey) {
        return new Def(sec, key, icon, labelKey, false, false, false, true, false, false);
    }
    private static Def parkm(int sec, String key, String icon, String labelKey) {
        return new Def(sec, key, icon, labelKey, false, false, false, false, true, false);
    }
    private static Def busm(int sec, String key, String icon, String labelKey) {
        return new Def(sec, key, icon, labelKey, false, false, false, false, false, true);
    }

    /**
     * List order is display order within each section; the restaurant tiles come last but carry
     * section L, so they show at the end of section 0 rather than after section M.
     */
    public static final List<Def> ALL = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
            d(L, "sales",             "🧾", "sales_ledger"),
            d(L, "receipt_verify",    "🧾", "receipt_verify"),
            d(L, "purchases",         "🧾", "purchases_ledger"),
            d(L, "customers",         "👥", "customer_list"),
            d(L, "due_ledger",        "📕", "due_ledger"),
            d(L, "today_collection",  "💵", "today_collection_title"),
            dist(L, "distribution",   "📦", "distribution_title"),
            d(L, "due_reminders",     "⏰", "due_sched_title"),
            d(L, "expenses",          "💸", "expenses"),
            d(L, "cashbox",           "🧰", "cashbox"),
            d(L, "stock_counts",      "📋", "stock_count_title"),
            d(L, "transfers",         "🚛", "transfer_title"),
            d(L, "recurring",         "🔁", "recurring_title"),
            d(L, "payroll",           "💵", "payroll_title"),
            d(L, "statements",        "📄", "statement_title"),
            d(L, "alerts",            "⚠️", "alerts_title"),
            d(L, "quotations",        "📄", "quotation"),
            d(L, "wallet",            "👛", "wallet"),
            d(L, "cash_counter",      "💵", "cash_counter"),
            d(L, "approvals",         "✅", "approvals"),
            d(L, "credit_notes",      "🧾", "credit_note"),

            d(B, "products",          "📦", "products"),
            d(B, "custom_print",      "🖨", "custom_print"),
            d(B, "labels",            "🏷️", "labels_tile"),
            d(B, "suppliers",         "🚚", "suppliers"),
            d(B, "installments",      "💳", "installments"),
            d(B, "warranties",        "🛡️", "warranties"),
            d(B, "refunds",           "↩️", "refund"),
            d(B, "wastage",           "🗑️", "wastage"),
            d(B, "reports",           "📊", "reports"),
            d(B, "reports_v340",      "📈", "reports_v340_title"),
            d(B, "purchase_orders",   "🧾", "po"),
            d(B, "warehouses",        "🏬", "warehouse"),
            d(B, "public_invoice",    "🔗", "public_invoice"),
            d(B, "sales_assistant",   "💡", "sales_assistant"),
            park(B, "parking",   "🅿️", "parking_title"),
            hosp(B, "hospital",  "🏥", "hospital_title"),
            parkm(B, "park",     "🎡", "park_title"),
            busm(B, "bus",        "🚌", "bus_title"),
            d(B, "notifications",     "🔔", "notifications"),

            d(M, "staff",             "👥", "staff"),
            d(M, "devices",           "📱", "devices"),
            d(M, "subscription",      "💎", "subscription"),
            d(M, "bridge",            "🖨️", "bridge"),
            d(M, "printer",           "🖨", "printer"),
            d(M, "support",           "💬", "support"),
            d(M, "themes",            "🎨", "themes"),
            d(M, "receipt_settings",  "🧾", "receipt_settings"),
            d(M, "sales_payment",     "💰", "sales_payment_tile"),
            d(M, "hide_tiles",        "👁️", "hide_tiles_title"),
            d(M, "settings",          "⚙", "settings"),

            r(L, "tickets",    "🎟", "tickets_title"),
            r(L, "qr_menu",    "📱", "qr_menu_title"),
            r(L, "reservations","📅","reservations_title"),
            r(L, "floor_map",  "🗺", "floor_title"),
            r(L, "kitchen_display","🍳","kitchen_display_title"),
            r(L, "orders",     "📋", "orders_title"),
            r(L, "kitchen_analytics", "📈", "kitchen_analytics")
    )));

    private HomeTiles() {}

    /**
     * Linear search over ALL; returns null both for a null key and for a key that is not in the
     * catalogue.
     */
    public static Def byKey(String key) {
        if (key == null) return null;
        for (Def d : ALL) if (key.equals(d.key)) return d;
        return null;
    }

    /**
     * Returns a new mutable list in ALL order each call, so callers can change it without touching
     * ALL.
     */
    public static List<String> keys() {
        List<String> out = new ArrayList<>();
        for (Def d : ALL) out.add(d.key);
        return out;
    }

    /**
     * Same four keys as isNeverHideable checks; if one changes, the other must change too, or the
     * settings screen and the filters will disagree.
     */
    public static final Set<String> NEVER_HIDEABLE =
            Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                    HomeTiles.KEY_SETTINGS, HomeTiles.KEY_THEMES, HomeTiles.KEY_HIDE_TILES, HomeTiles.KEY_RECEIPT_VERIFY)));

    public static boolean isNeverHideable(String key) {
        return KEY_SETTINGS.equals(key) || KEY_THEMES.equals(key) || KEY_HIDE_TILES.equals(key)
                || KEY_RECEIPT_VERIFY.equals(key);
    }

    /**
     * Never-hideable keys count as visible even when ownerHidden contains them; a null set hides
     * nothing.
     */
    public static boolean isHiddenByOwner(String key, Set<String> ownerHidden) {
        if (key == null || isNeverHideable(key) || ownerHidden == null) return false;
        return ownerHidden.contains(key);
    }

    /**
     * Keeps the order of keys; a null list gives an empty result, and a null entry stays because
     * isHiddenByOwner returns false for null.
     */
    public static List<String> visibleKeys(List<String> keys, Set<String> ownerHidden) {
        List<String> out = new ArrayList<>();
        if (keys == null) return out;
        for (String k : keys) if (!isHiddenByOwner(k, ownerHidden)) out.add(k);
        return out;
    }

    public static Set<String> sanitizeHidden(Set<String> hidden) {
        return HiddenSets.sanitize(hidden, NEVER_HIDEABLE);
    }

    /**
     * Union of both sets, local entries first, then server-only ones, with never-hideable, null
     * and empty keys removed; local {sales, settings} with server {wallet, ""} gives {sales,
     * wallet}.
     */
    public static Set<String> effectiveHidden(Set<String> local, Set<String> server) {
        Set<String> out = new LinkedHashSet<>();
        if (local != null) out.addAll(local);
        if (server != null) out.addAll(server);
        out.removeAll(NEVER_HIDEABLE);
        out.remove(null);
        out.remove("");
        return out;
    }

    public static String toJson(Set<String> hidden) {
        return HiddenSets.toJson(hidden, NEVER_HIDEABLE);
    }

    public static Set<String> fromJson(String json) {
        return HiddenSets.fromJson(json, NEVER_HIDEABLE);
    }

    /**
     * These are compile-time constants, so NEVER_HIDEABLE above sees their values even though its
     * initializer comes earlier in the class; a non-constant initializer here would leave null in
     * that set.
     */
    public static final String KEY_SETTINGS   = "settings";
    public static final String KEY_THEMES     = "themes";
    public static final String KEY_HIDE_TILES = "hide_tiles";

    public static final String KEY_RECEIPT_VERIFY = "receipt_verify";

    public static final String KEY_CASH_COUNTER = "cash_counter";

    public static final String KEY_APPROVALS = "approvals";

    public static final String KEY_CREDIT_NOTES = "credit_notes";

    public static final String KEY_KITCHEN_ANALYTICS = "kitchen_analytics";
    public static final String KEY_ORDERS = "orders";
    public static final String KEY_TICKETS = "tickets";
    public static final String KEY_WALLET = "wallet";

    public static final String KEY_QUOTATIONS = "quotations";

    public static final String KEY_PUBLIC_INVOICE = "public_invoice";
    public static final String KEY_PURCHASE_ORDERS = "purchase_orders";
    public static final String KEY_RECEIPT_SETTINGS = "receipt_settings";
    public static final String KEY_SALES_ASSISTANT = "sales_assistant";
    public static final String KEY_SALES_PAYMENT = "sales_payment";
    public static final String KEY_WAREHOUSES = "warehouses";

}
