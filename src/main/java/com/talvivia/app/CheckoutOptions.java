/*
 * Defines the three checkout options in a fixed order, plus the pure arithmetic for discount, tax
 * and total. Owner-hidden keys are kept as a set that is sanitized and serialized through
 * HiddenSets with an empty never-hideable set, so every key may be hidden. visibleKeys filters a
 * candidate list against that set without changing it. The money helpers round to two decimals
 * through CartEdit.round2, and grossTotal combines discountAmount and taxAmount results.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Configurable checkout options (Discount / Tax / Installment). The owner hides options
 * from cashiers via a Set pref/setting. All three options may be hidden.
 */
public final class CheckoutOptions {
    private CheckoutOptions() {}

    /**
     * These keys are the values stored in the hidden set and in Def.key.
     */
    public static final String KEY_DISCOUNT = "co_discount";
    public static final String KEY_TAX = "co_tax";
    public static final String KEY_INSTALLMENT = "co_installment";

    /** Keys that can never be hidden (none). */
    public static final Set<String> NEVER_HIDEABLE = Collections.unmodifiableSet(new LinkedHashSet<>());

    /** Immutable definition of one toggleable checkout option. */
    public static final class Def {
        public final String key;
        public final String icon;
        /**
         * A translation key for the option's label, not display text.
         */
        public final String labelKey;

        Def(String key, String icon, String labelKey) {
            this.key = key;
            this.icon = icon;
            this.labelKey = labelKey;
        }
    }

    /** The canonical, ordered set of checkout options. Immutable: the exposed list is read-only. */
    public static final List<Def> ALL;

    static {
        // Built once in this order, which byKey and keys iterate.
        List<Def> l = new ArrayList<>();
        l.add(new Def(KEY_DISCOUNT, "\uD83C\uDFF7\uFE0F", "discount_lbl"));
        l.add(new Def(KEY_TAX, "\uD83E\uDDFE", "tax_vat"));
        l.add(new Def(KEY_INSTALLMENT, "\uD83D\uDCB3", "installment_sale"));
        ALL = Collections.unmodifiableList(l);
    }

    /** Definition for a key, or {@code null} if unknown. */
    public static Def byKey(String key) {
        if (key == null) return null;
        // Linear scan in list order; an unknown key gives null.
        for (Def d : ALL) if (key.equals(d.key)) return d;
        return null;
    }

    /** All option keys, in order. */
    public static List<String> keys() {
        // Returns a fresh mutable list on each call.
        List<String> out = new ArrayList<>();
        for (Def d : ALL) out.add(d.key);
        return out;
    }

    /** True when the owner has hidden the key from cashiers. Null keys are never hidden. */
    public static boolean isHiddenByOwner(String key, Set<String> hiddenByOwner) {
        if (key == null) return false;
        // A null hidden set means nothing is hidden.
        return hiddenByOwner != null && hiddenByOwner.contains(key);
    }

    /** Non-destructive visible keys, preserving order. */
    public static List<String> visibleKeys(List<String> possible, Set<String> hiddenByOwner) {
        List<String> out = new ArrayList<>();
        // Null input gives an empty list; null entries inside possible are kept, because
        // isHiddenByOwner never hides a null key.
        if (possible == null) return out;
        for (String k : possible) {
            if (!isHiddenByOwner(k, hiddenByOwner)) out.add(k);
        }
        return out;
    }

    /**
     * All three set helpers delegate to HiddenSets with the same empty NEVER_HIDEABLE set.
     */
    public static Set<String> sanitizeHidden(Set<String> fromPref) {
        return HiddenSets.sanitize(fromPref, NEVER_HIDEABLE);
    }

    public static String toJson(Set<String> hiddenKeys) {
        return HiddenSets.toJson(hiddenKeys, NEVER_HIDEABLE);
    }

    public static Set<String> fromJson(String json) {
        return HiddenSets.fromJson(json, NEVER_HIDEABLE);
    }

    /**
     * Discount amount. AMOUNT (isPercent=false) is used directly; PERCENT is applied to
     * {@code baseBeforeDiscount}. Clamped to [0, base]; discount disabled => 0.
     * Rounded to 2dp via {@link CartEdit#round2}.
     */
    public static double discountAmount(double baseBeforeDiscount, double value, boolean isPercent,
                                        boolean discountDisabled) {
        if (discountDisabled) return 0.0;
        // Example: base 200 at 10 percent gives 20; a flat 250 on base 200 is clamped to 200; a
        // negative value gives 0.
        double amt = isPercent ? (baseBeforeDiscount * value / 100.0) : value;
        if (amt < 0) amt = 0;
        // Clamping to the base keeps the discount from exceeding the amount it is taken from.
        if (amt > baseBeforeDiscount) amt = baseBeforeDiscount;
        return CartEdit.round2(amt);
    }

    /**
     * Tax amount. Without an override the default rate ({@code defaultRate},
     * {@code defaultIsPercent}) applies. An active override (hasOverride && taxActive) applies
     * {@code overrideRate}/{@code overrideIsPercent}; an inactive override => 0. A percent rate is
     * applied to {@code grossSubtotal}. Clamped >= 0; rounded to 2dp via {@link CartEdit#round2}.
     */
    public static double taxAmount(double grossSubtotal, double defaultRate, boolean defaultIsPercent,
                                   boolean hasOverride, boolean taxActive, double overrideRate,
                                   boolean overrideIsPercent) {
        double rate;
        boolean isPercent;
        if (!hasOverride) {
            rate = defaultRate;
            isPercent = defaultIsPercent;
        } else if (!taxActive) {
            return 0.0;
        } else {
            rate = overrideRate;
            isPercent = overrideIsPercent;
        }
        // Example: gross 150 at 5 percent gives 7.5; a flat rate of 12 gives 12 regardless of the
        // subtotal.
        double amt = isPercent ? (grossSubtotal * rate / 100.0) : rate;
        if (amt < 0) amt = 0;
        return CartEdit.round2(amt);
    }

    /** Gross total = subtotal - discount + tax, rounded 2dp. */
    public static double grossTotal(double subtotal, double discount, double tax) {
        // No clamping here; e.g. 200 - 20 + 9 gives 189.
        return CartEdit.round2(subtotal - discount + tax);
    }

    /** Always false — all options are hideable. */
    public static boolean isNeverHideable(String key) {
        // Matches the empty NEVER_HIDEABLE set; the key argument is ignored.
        return false;
    }
}
