/*
 * Validates a typed bulk quantity and adds it to the shared PosCart.ITEMS list. parseAddQty gives
 * the screen a result code and a rounded delta for feedback. addWithQty repeats the rounding and
 * the stock check against the cart's own total, then merges into a matching line or appends a new
 * one.
 */
package com.talvivia.app;

/**
 * Logic for adding a typed quantity of a product to the cart at once (long-press add):
 * parsing/validating the quantity and inserting or merging the cart line.
 */
public final class LongPressAdd {

    private LongPressAdd() {}

    /**
     * Parses the typed quantity into a positive delta rounded to 2 decimals and checks it against stock.
     * Result kind: 0 = ok (delta set), 1 = empty/invalid/not positive, 3 = held + delta exceeds stock.
     * @param input the typed text
     * @param held quantity already in the cart
     * @param stock available stock
     */
    public static CartEdit.QtyResult parseAddQty(String input, double held, double stock) {
        // Commas are stripped as thousands separators, so "1,250" reads as 1250 and "1,5" as 15.
        String t = input == null ? "" : input.trim().replace(",", "");
        if (t.isEmpty()) return new CartEdit.QtyResult(1, 0);
        double v;
        try { v = Double.parseDouble(t); } catch (Throwable e) { return new CartEdit.QtyResult(1, 0); }
        if (Double.isNaN(v) || Double.isInfinite(v) || v <= 0) return new CartEdit.QtyResult(1, 0);
        double delta = CartEdit.round2(v);
        // A tiny positive value such as 0.004 rounds to 0 and is rejected like zero.
        if (delta <= 0) return new CartEdit.QtyResult(1, 0);
        // Example: held 3, delta 2.5 and stock 5 give 5.5 > 5, so kind 3; kind 2 is never produced
        // here.
        if (CartEdit.round2(held + delta) > stock) return new CartEdit.QtyResult(3, 0);
        return new CartEdit.QtyResult(0, delta);
    }

    /**
     * Adds the quantity to the cart, merging into an existing matching line if present.
     * Returns false when the delta is not positive or would exceed stock.
     */
    public static boolean addWithQty(long productId, long variantId, String productName, String vName,
                                     double price, boolean open, double stock, double delta,
                                     int defaultWarranty) {
        if (delta <= 0) return false;
        double d = CartEdit.round2(delta);
        if (d <= 0) return false;
        // The stock check uses PosCart.qtyFor instead of a held amount from the caller, so it also
        // covers cart changes made since parsing.
        if (CartEdit.round2(PosCart.qtyFor(productId, variantId) + d) > stock) return false;
        // Open-price lines merge only with a line at the same price, so one product can sit in the
        // cart at two prices; fixed-price lines merge on product and variant alone.
        PosCart.Item existing = open ? PosCart.findOpen(productId, variantId, price)
                                     : PosCart.find(productId, variantId);
        if (existing != null) {
            existing.qty = CartEdit.round2(existing.qty + d);
            return true;
        }
        PosCart.Item it = new PosCart.Item();
        it.productId = productId; it.variantId = variantId;
        it.name = productName == null ? "" : productName;
        it.variantName = vName == null ? "" : vName;
        it.price = price; it.open = open; it.stock = stock; it.qty = d;
        it.defaultWarranty = defaultWarranty; it.warranty = defaultWarranty;
        PosCart.ITEMS.add(it);
        return true;
    }

    /** A zero or negative sell price means the price is entered at sale time. */
    public static boolean isOpenPrice(double sellPrice) { return sellPrice <= 0; }
}
