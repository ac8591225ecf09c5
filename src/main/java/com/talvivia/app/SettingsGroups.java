/*
 * Holds the settings screen's static metadata as parallel arrays. A category key or entry key is
 * found by position, and that position then picks the icon, the Bangla title and the English
 * title. CATEGORY_ENTRIES is the only link from an entry to its card, while entryIndex finds the
 * entry's row in the label and icon arrays. Search runs per entry through matches, which
 * visibleEntries applies across ENTRY_KEYS. matchesMoved separately checks labels of settings that
 * have no row on any card. Adding an entry means adding it at the same index in every aligned
 * entry array.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Settings screen hierarchy: six category cards, each with an emoji icon,
 * a Bangla/English title and a list of entry rows, plus the search logic
 * that filters them.
 */
public final class SettingsGroups {

    // ---------- Category metadata ----------

    /** Stable categoryKey values in display order. */
    public static final String[] CATEGORY_KEYS = new String[] {
        "shop", "general", "sales", "restaurant", "appearance", "security"
    };

    /** Category icons, index-aligned with {@link #CATEGORY_KEYS}. */
    public static final String[] CATEGORY_ICONS = new String[] {
        "\uD83C\uDFEA", // 🏪 shop
        "\uD83C\uDF10", // 🌐 general
        "\uD83D\uDCB0", // 💰 sales
        "\uD83C\uDF7D\uFE0F", // 🍽️ restaurant
        "\uD83C\uDFA8", // 🎨 appearance
        "\uD83D\uDD12"  // 🔒 security
    };

    /** Bangla category titles. */
    public static final String[] CATEGORY_BN = new String[] {
        "দোকান",
        "ভাষা ও তথ্য",
        "বেচা ও পেমেন্ট",
        "রেস্টুরেন্ট",
        "চেহারা",
        "নিরাপত্তা ও ডাটা"
    };

    /** English titles for the same cards. */
    public static final String[] CATEGORY_EN = new String[] {
        "Shop", "Language & Info", "Sales & Payment", "Restaurant",
        "Appearance", "Security & Data"
    };

    /** Per-category entryKeys in display order; the sales card has no entries here. */
    public static final String[][] CATEGORY_ENTRIES = new String[][] {
        {"profile", "shops"},
        {"language", "about", "support"},
        {},
        {"restaurant"},
        {"theme"},
        {"notifications", "demo", "backup", "account", "delete_account"}
    };

    // ---------- Entry metadata ----------

    /**
     * Stable entryKey values. Each is a leaf in {@link #CATEGORY_ENTRIES};
     * the array is ordered by first occurrence in {@link #CATEGORY_ENTRIES}
     * (shop -> general -> sales -> restaurant -> appearance -> security).
     */
    public static final String[] ENTRY_KEYS = new String[] {
        "profile", "shops",                                                         // shop (2)
        "language", "about", "support",                                             // general (3)
        "restaurant",                                                               // restaurant (1)
        "theme",                                                                     // appearance (1)
        "notifications", "demo", "backup", "account", "delete_account"               // security (5)
    };

    /** Bangla entry labels, index-aligned with {@link #ENTRY_KEYS}. */
    public static final String[] ENTRY_BN = new String[] {
        "ব্যবসার প্রোফাইল", "আমার দোকান",
        "ভাষা", "TalviVia সম্পর্কে", "সাপোর্ট",
        "রেস্টুরেন্ট মোড",
        "থিম বদলান",
        "নোটিফিকেশন", "ডেমো ডাটা", "ব্যাকআপ ও রিস্টোর",
        "অ্যাকাউন্ট", "অ্যাকাউন্ট ও ডাটা মোছা"
    };

    /**
     * English entry labels, index-aligned with ENTRY_KEYS like ENTRY_BN. All four entry arrays
     * hold twelve items, and entryLabel and entryIcon index them with the position found in
     * ENTRY_KEYS.
     */
    public static final String[] ENTRY_EN = new String[] {
        "Business Profile", "My Shops",
        "Language", "About TalviVia", "Support",
        "Restaurant Mode",
        "Change theme",
        "Notifications", "Demo Data", "Backup & Restore",
        "Account", "Account & Data Deletion"
    };

    /** Entry icons, index-aligned with {@link #ENTRY_KEYS}. */
    public static final String[] ENTRY_ICONS = new String[] {
        "\uD83C\uDFEC", "\uD83C\uDFEA",                // 🏬 🏪
        "\uD83C\uDF10", "\u2139\uFE0F", "\uD83D\uDCAC", // 🌐 ℹ️ 💬
        "\uD83C\uDF7D\uFE0F",                            // 🍽️
        "\uD83C\uDFA8",                                  // 🎨
        "\uD83D\uDD14", "\uD83E\uDDEA", "\uD83D\uDCBE", // 🔔 🧪 💾
        "\uD83D\uDC64", "\uD83D\uDDD1\uFE0F"            // 👤 🗑️
    };

    // ---------- Moved entries ----------

    /**
     * Labels of settings that are not listed in {@link #CATEGORY_ENTRIES}
     * but can still be matched by a search query.
     */
    public static final String[] MOVED_BN = new String[] {
        "বেচা ও পেমেন্ট",
        "প্রিন্টার",
        "অপশন লুকান",
        "সিঙ্ক",
        "রসিদ সেটিংস",
        "পেমেন্ট পদ্ধতি",
        "ট্যাক্স",
        "\u0995\u09be\u09b8\u09cd\u099f\u09ae\u09be\u09b0 \u09aa\u09af\u09bc\u09c7\u09a8\u09cd\u099f",
        "\u09ac\u09bf\u0995\u09cd\u09b0\u09af\u09bc \u09b8\u09bf\u09b8\u09cd\u099f\u09c7\u09ae",
        "\u0993\u09af\u09bc\u09be\u09b0\u09c7\u09a8\u09cd\u099f\u09bf",
        "কিস্তি",
        "প্রিন্ট ব্রিজ",
    };

    /**
     * English counterparts of MOVED_BN in the same order. matchesMoved scans the two arrays
     * independently, so a hit in either one is enough. "Sales & Payment" also names the sales
     * card, which has no entries, so matches can never reach it and only matchesMoved reports it.
     */
    public static final String[] MOVED_EN = new String[] {
        "Sales & Payment", "Printer", "Hide Options", "Sync",
        "Receipt Settings", "Payment Methods", "Tax", "Customer Points",
        "Sales System", "Warranty", "Installments", "Print Bridge",
    };

    /**
     * The class only holds static data and helpers and is never instantiated.
     */
    private SettingsGroups() {}

    // ---------- Index helpers ----------

    /** Total number of distinct entries. */
    public static int totalEntries() {
        // Counts ENTRY_KEYS rather than summing CATEGORY_ENTRIES, so it equals the length of each
        // aligned entry array (twelve).
        return ENTRY_KEYS.length;
    }

    /** Index of a categoryKey in {@link #CATEGORY_KEYS} or -1 if absent. */
    public static int categoryIndex(String categoryKey) {
        // Null and unknown keys both give -1, which every caller treats as absent.
        if (categoryKey == null) return -1;
        for (int i = 0; i < CATEGORY_KEYS.length; i++) {
            // Comparison is exact and case-sensitive, so "Shop" does not find "shop".
            if (CATEGORY_KEYS[i].equals(categoryKey)) return i;
        }
        return -1;
    }

    /**
     * Returns "" rather than null for an unknown key, so the result is never null.
     */
    public static String categoryIcon(String categoryKey) {
        int idx = categoryIndex(categoryKey);
        return idx < 0 ? "" : CATEGORY_ICONS[idx];
    }

    /**
     * Picks CATEGORY_BN when isBn is true, else CATEGORY_EN. For example,
     * categoryTitle("security", false) finds index 5 and returns "Security & Data"; an unknown key
     * gives "".
     */
    public static String categoryTitle(String categoryKey, boolean isBn) {
        int idx = categoryIndex(categoryKey);
        if (idx < 0) return "";
        return isBn ? CATEGORY_BN[idx] : CATEGORY_EN[idx];
    }

    /** Finds which category an entryKey lives under, or null if absent. */
    public static String categoryOf(String entryKey) {
        // Walks CATEGORY_ENTRIES in card order and returns the first card holding the key, so if a
        // key were listed under two cards the earlier one would win. A key that appears only in
        // ENTRY_KEYS yields null, which makes matches reject it.
        if (entryKey == null) return null;
        for (int i = 0; i < CATEGORY_KEYS.length; i++) {
            for (String key : CATEGORY_ENTRIES[i]) {
                if (key.equals(entryKey)) return CATEGORY_KEYS[i];
            }
        }
        return null;
    }

    /** Index of an entryKey in {@link #ENTRY_KEYS} or -1 if absent. */
    public static int entryIndex(String entryKey) {
        // Same linear scan as categoryIndex. The returned index addresses ENTRY_BN, ENTRY_EN and
        // ENTRY_ICONS.
        if (entryKey == null) return -1;
        for (int i = 0; i < ENTRY_KEYS.length; i++) {
            if (ENTRY_KEYS[i].equals(entryKey)) return i;
        }
        return -1;
    }

    /**
     * For example, entryLabel("backup", false) finds index 9 and returns "Backup & Restore"; an
     * unknown key gives "".
     */
    public static String entryLabel(String entryKey, boolean isBn) {
        int idx = entryIndex(entryKey);
        if (idx < 0) return "";
        return isBn ? ENTRY_BN[idx] : ENTRY_EN[idx];
    }

    /**
     * Returns "" for unknown keys, mirroring categoryIcon.
     */
    public static String entryIcon(String entryKey) {
        int idx = entryIndex(entryKey);
        return idx < 0 ? "" : ENTRY_ICONS[idx];
    }

    /** Middle-dot-joined list of labels in the category in the chosen language. */
    public static String categorySubtitle(String categoryKey, boolean isBn) {
        // An unknown category gives "". The sales card, whose entry list is empty, also yields ""
        // because the loop never appends.
        int idx = categoryIndex(categoryKey);
        if (idx < 0) return "";
        StringBuilder sb = new StringBuilder();
        for (String key : CATEGORY_ENTRIES[idx]) {
            String label = entryLabel(key, isBn);
            // Skips keys that are listed on a card but have no label, so no stray separator
            // appears.
            if (label.isEmpty()) continue;
            // The separator goes only before the second and later labels. For example,
            // categorySubtitle("general", false) gives "Language · About TalviVia · Support".
            if (sb.length() > 0) sb.append(" \u00B7 ");
            sb.append(label);
        }
        return sb.toString();
    }

    // ---------- Search ----------

    /**
     * True when the entry belongs to a category and the query is blank or
     * occurs in the entry's or its category's Bangla or English title.
     */
    public static boolean matches(String query, String entryKey) {
        // Entries not placed on any card are never visible, even for a blank query.
        if (entryKey == null || categoryOf(entryKey) == null) return false;
        // Trimmed and lower-cased with Locale.ROOT so results don't depend on the device locale.
        // Case folding only affects English text, since Bangla script has no case.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // A blank or null query shows every entry that belongs to a card.
        if (q.isEmpty()) return true;
        // label holds the category key, which categoryTitle needs in order to resolve the card's
        // two titles.
        String label = categoryOf(entryKey);
        if (entryLabel(entryKey, true).toLowerCase(Locale.ROOT).contains(q)) return true;
        if (entryLabel(entryKey, false).toLowerCase(Locale.ROOT).contains(q)) return true;
        // Matching the card title makes one query select every entry under that card. For example,
        // "data" hits "Demo Data" and "Account & Data Deletion" directly, and through "Security &
        // Data" it also hits all five security entries.
        if (categoryTitle(label, true).toLowerCase(Locale.ROOT).contains(q)) return true;
        if (categoryTitle(label, false).toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }

    /**
     * The subset of {@link #ENTRY_KEYS} that match {@code query}, in
     * the same order. Returns every entry when query is blank.
     */
    public static String[] visibleEntries(String query) {
        // Iterates ENTRY_KEYS, so results keep ENTRY_KEYS order, which follows card order.
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String key : ENTRY_KEYS) {
            if (matches(query, key)) out.add(key);
        }
        // Returns an empty array, never null, when nothing matches. For example,
        // visibleEntries("theme") returns {"theme"} through the "Change theme" label.
        return out.toArray(new String[0]);
    }

    /** True when a non-blank query occurs in any moved entry label. */
    public static boolean matchesMoved(String query) {
        // Normalised the same way as in matches, so both searches agree on what counts as a hit.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // Unlike matches, a blank query returns false here, so an empty search box never reports
        // moved settings.
        if (q.isEmpty()) return false;
        for (String s : MOVED_BN) if (s.toLowerCase(Locale.ROOT).contains(q)) return true;
        // Any substring hit returns at once. For example, "print" matches "Printer", and the scan
        // stops before reaching "Print Bridge".
        for (String s : MOVED_EN) if (s.toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }
}
