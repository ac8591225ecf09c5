/*
 * Checks what a user typed when editing a cart row's qty or price, and returns a status with a
 * value instead of throwing, so the caller decides whether to update, remove or warn. Both parsers
 * strip surrounding whitespace and commas first, then reject blank, unparseable, negative and
 * non-finite numbers. parseQty also weighs the new qty against stock using the cart-wide total for
 * the same item.
 */
package com.talvivia.app;

/**
 * Pure, Android-free validation helpers for the cart\u2019s editable qty and
 * inline price edit.
 *
 * <p>Qty rules:</p>
 * <ul>
 *   <li>blank/invalid \u2192 keep current</li>
 *   <li>negative/non-finite \u2192 keep current</li>
 *   <li><b>0 \u2192 REMOVE the row</b></li>
 *   <li>&gt; 0 \u2192 set (2dp), blocked when the new total for the item
 *       would exceed its stock</li>
 * </ul>
 */
public final class CartEdit {

    private CartEdit() {
    }

    /** Rounds to 2 decimals; NaN, infinite and very large values pass through unchanged. */
    public static double round2(double v) {
        // NaN, infinities and values of 1e15 or more are returned unrounded. At that size v*100
        // keeps too little precision for cents, and Math.round turns NaN into 0 and saturates
        // infinities.
        if (Double.isNaN(v) || Double.isInfinite(v) || Math.abs(v) >= 1e15) {
            return v;
        }
        return Math.round(v * 100.0) / 100.0;
    }

    // ---------------------------------------------------------------------
    // QTY
    // ---------------------------------------------------------------------

    /** Outcome kinds for {@link #parseQty}. */
    public static final int QTY_OK = 0;
    /**
     * This status means keep the current qty; the result carries currentQty unchanged.
     */
    public static final int QTY_INVALID = 1;
    /** "0" \u2014 remove the row. */
    public static final int QTY_REMOVE = 2;
    /** Exceeds stock (blocked). */
    public static final int QTY_OVER_STOCK = 3;

    public static final class QtyResult {
        public final int status;
        /** The new qty when status==QTY_OK, 0 for QTY_REMOVE, the current qty otherwise. */
        public final double qty;

        QtyResult(int status, double qty) {
            this.status = status;
            this.qty = qty;
        }
    }

    /**
     * @param input       what the prompt typed (untrusted)
     * @param currentQty  the row\u2019s qty today
     * @param totalQty    the cart\u2019s total qty for the same item, this row included
     * @param stock       the item stock
     */
    public static QtyResult parseQty(String input, double currentQty,
                                     double totalQty, double stock) {
        // Commas are removed, so "1,234.5" parses as 1234.5.
        String s = input == null ? "" : input.trim().replace(",", "");
        if (s.isEmpty()) {
            return new QtyResult(QTY_INVALID, currentQty);
        }
        double v;
        try {
            // Double.parseDouble also accepts forms such as "1e2", "NaN" and "Infinity"; the next
            // check rejects the non-finite ones.
            v = Double.parseDouble(s);
        } catch (Throwable t) {
            return new QtyResult(QTY_INVALID, currentQty);
        }
        if (Double.isNaN(v) || Double.isInfinite(v) || v < 0) {
            return new QtyResult(QTY_INVALID, currentQty);
        }
        // zero = remove the item.
        if (v == 0) {
            // Only an exact zero removes the row; a small value such as 0.001 goes through round2
            // below.
            return new QtyResult(QTY_REMOVE, 0);
        }
        v = round2(v);
        // For example, 0.004 rounds to 0.0 and is treated as invalid, so it keeps the current qty
        // instead of removing the row.
        if (v <= 0) {
            // sub-cent inputs round to 0 \u2014 treat as keep, not remove.
            return new QtyResult(QTY_INVALID, currentQty);
        }
        // An unchanged qty returns OK without any stock check.
        if (Math.abs(v - currentQty) < 1e-9) {
            return new QtyResult(QTY_OK, v);
        }
        // Blocked, not clamped, when the new total would exceed stock.
        double newTotal = round2((totalQty - currentQty) + v);
        // Other rows for the same item are kept and this row's share is swapped for v. For
        // example, totalQty 7, currentQty 3, v 5 and stock 8 give 4 + 5 = 9, which is blocked,
        // while v 4 gives 8, which is allowed.
        if (newTotal > stock) {
            return new QtyResult(QTY_OVER_STOCK, currentQty);
        }
        return new QtyResult(QTY_OK, v);
    }

    // ---------------------------------------------------------------------
    // PRICE
    // ---------------------------------------------------------------------

    public static final class PriceResult {
        public final boolean ok;
        public final double price;

        PriceResult(boolean ok, double price) {
            this.ok = ok;
            this.price = price;
        }
    }

    /**
     * Inline price edit\u2019s accept rule: empty, invalid, negative or
     * non-finite input is rejected; 0 is accepted only when allowZero is true.
     */
    public static PriceResult parsePrice(String input, boolean allowZero) {
        // Uses the same normalisation as parseQty: trimmed, with commas removed.
        String s = input == null ? "" : input.trim().replace(",", "");
        if (s.isEmpty()) {
            return new PriceResult(false, 0);
        }
        double v;
        try {
            v = Double.parseDouble(s);
        } catch (Throwable t) {
            return new PriceResult(false, 0);
        }
        if (Double.isNaN(v) || Double.isInfinite(v) || v < 0) {
            return new PriceResult(false, 0);
        }
        // Zero is the only value that allowZero controls; anything positive and finite is accepted
        // as typed, without rounding.
        if (v == 0 && !allowZero) {
            return new PriceResult(false, 0);
        }
        return new PriceResult(true, v);
    }

    /**
     * Price a reloaded ticket row gets.
     *
     * @param keptStoredPrice true \u2192 the stored price; false \u2192 the current price.
     * @return the price the reloaded row gets.
     */
    public static double ticketReloadPrice(boolean keptStoredPrice,
                                           double storedPrice,
                                           double currentPrice) {
        // The choice is passed in by the caller; this method only picks between the two prices.
        return keptStoredPrice ? storedPrice : currentPrice;
    }
}
