/*
 * Defines the fixed set of receipt quick-action buttons and filters out those the owner has
 * hidden. ALL fixes each button's key, icon and label key. visibleKeys() applies a hidden set to a
 * caller's key list and keeps the caller's order. Reading and writing the hidden set is done by
 * HiddenSets, which always receives NEVER_HIDEABLE so the home key cannot enter the stored set.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Quick-action buttons on the receipt screen and the owner's set of hidden
 * ones. KEY_HOME ("receipt_home") can never be hidden: it is kept out of the
 * stored set and isHiddenByOwner() checks it again at read time.
 */
public final class ReceiptActions {
    /**
     * Static members only; no instances.
     */
    private ReceiptActions() {}

    public static final String KEY_PRINT = "receipt_print";
    public static final String KEY_KOT = "receipt_kot";
    public static final String KEY_REMOTE_KOT = "receipt_remote_kot";
    public static final String KEY_SHARE_IMG = "receipt_share_img";
    public static final String KEY_SHARE_WA = "receipt_share_wa";
    public static final String KEY_SHARE_TEXT = "receipt_share_text";
    public static final String KEY_AGAIN = "receipt_again";
    /** Never hideable. */
    public static final String KEY_HOME = "receipt_home";

    /**
     * Immutable description of one button; instances are created only in the static block below.
     */
    public static final class Def {
        public final String key;
        public final String icon;
        /** Key passed to Lang.t for the label. */
        public final String labelKey;

        Def(String key, String icon, String labelKey) {
            this.key = key;
            this.icon = icon;
            this.labelKey = labelKey;
        }
    }

    /** All buttons, in display order. */
    public static final List<Def> ALL;
    static {
        // Insertion order here is the display order, and wrapping the list as unmodifiable stops
        // callers from changing it.
        List<Def> a = new ArrayList<>();
        a.add(new Def(KEY_PRINT, "🖨", "print"));
        a.add(new Def(KEY_KOT, "", "kot_print"));
        a.add(new Def(KEY_REMOTE_KOT, "", "remote_kot"));
        a.add(new Def(KEY_SHARE_IMG, "📤", "receipt_share_img"));
        a.add(new Def(KEY_SHARE_WA, "💬", "receipt_share_wa"));
        a.add(new Def(KEY_SHARE_TEXT, "📝", "receipt_share_text"));
        a.add(new Def(KEY_AGAIN, "🛒", "receipt_again"));
        a.add(new Def(KEY_HOME, "🏠", "home"));
        ALL = Collections.unmodifiableList(a);
    }

    /**
     * A linear scan over the small list; both null and unknown keys return null.
     */
    public static Def byKey(String key) {
        if (key == null) return null;
        for (Def d : ALL) if (key.equals(d.key)) return d;
        return null;
    }

    /**
     * Returns a fresh mutable list in ALL order, so callers may change it without affecting ALL.
     */
    public static List<String> keys() {
        List<String> ks = new ArrayList<>();
        for (Def d : ALL) ks.add(d.key);
        return ks;
    }

    public static boolean isNeverHideable(String key) {
        return KEY_HOME.equals(key);
    }

    /** True if the owner has hidden `key` and it may be hidden. */
    public static boolean isHiddenByOwner(String key, Set<String> hiddenFromDb) {
        return key != null && !isNeverHideable(key)
                && hiddenFromDb != null && hiddenFromDb.contains(key);
    }

    /** `keys` minus every hidden one, in the given order. */
    public static List<String> visibleKeys(List<String> keys, Set<String> hiddenFromDb) {
        List<String> out = new ArrayList<>();
        if (keys == null) return out;
        // For example, keys() with hidden {"receipt_home","receipt_kot"} returns every key except
        // receipt_kot, because receipt_home ignores the hidden set.
        for (String k : keys) if (!isHiddenByOwner(k, hiddenFromDb)) out.add(k);
        return out;
    }

    /**
     * A single-element set passed to every HiddenSets call below.
     */
    public static final Set<String> NEVER_HIDEABLE = Collections.unmodifiableSet(
            new LinkedHashSet<>(java.util.Collections.singletonList(KEY_HOME)));

    /** Cleans a hidden set, keeping NEVER_HIDEABLE keys out of it. */
    public static Set<String> sanitizeHidden(Set<String> raw) {
        return HiddenSets.sanitize(raw, NEVER_HIDEABLE);
    }

    public static String toJson(Set<String> hidden) {
        return HiddenSets.toJson(hidden, NEVER_HIDEABLE);
    }

    public static Set<String> fromJson(String json) {
        return HiddenSets.fromJson(json, NEVER_HIDEABLE);
    }
}
