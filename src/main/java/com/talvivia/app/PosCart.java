/*
 * Holds one process-wide POS cart in static fields: the ITEMS lines, the attached ticket's
 * details, and the discount and tax entered for the bill. Lines come in three kinds. Regular lines
 * are matched by product and variant. Open lines are also matched by price. Manual lines get
 * unique keys from a counter and are ignored by the product lookups. Totals are summed on demand
 * and rounded to 2 decimals. clear() empties the lines and bill values but keeps the ticket;
 * clearTicket() handles the ticket separately.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.List;

public final class PosCart {

    /**
     * Mutable list exposed directly and kept in insertion order; every lookup returns the first
     * line that matches.
     */
    public static final List<Item> ITEMS = new ArrayList<>();
    /** 0 = no ticket attached. */
    public static long ticketId = 0;
    public static String ticketName = "";
    public static String orderType = "";
    public static String tableNo = "";
    public static int tokenNo = 0;
    public static String ticketUuid = "";
    /** optional order note */
    public static String orderNote = "";
    /** delivery / takeaway customer details of the attached ticket */
    public static String ticketCustomerName = "";
    public static String ticketCustomerPhone = "";
    public static String ticketAddress = "";
    public static String ticketInstructions = "";
    public static double ticketDeliveryCharge = 0;
    public static double ticketDeliveryDiscount = 0;
    public static long ticketRiderId = 0;
    public static String ticketPickupTime = "";
    /** The checkout discount / tax the cashier entered. */
    public static double discountRaw = 0;
    public static boolean discountPct = false;
    public static double taxRaw = 0;
    public static boolean taxPct = false;
    public static boolean taxSet = false;

    /** Every per-bill value. */
    public static void clearBill() {
        // Resets the discount and tax state only; ITEMS and the ticket fields are left as they
        // are.
        discountRaw = 0; discountPct = false;
        taxRaw = 0; taxPct = false; taxSet = false;
    }

    /** Forget the attached ticket. */
    public static void clearTicket() {
        // Resets every ticket and delivery field to zero or empty; cart lines and the bill's
        // discount and tax are kept.
        ticketId = 0; ticketName = ""; orderType = ""; tableNo = ""; tokenNo = 0; ticketUuid = "";
        orderNote = "";
        ticketCustomerName = ""; ticketCustomerPhone = ""; ticketAddress = ""; ticketInstructions = "";
        ticketDeliveryCharge = 0; ticketDeliveryDiscount = 0; ticketRiderId = 0;
        ticketPickupTime = "";
    }

    /** One cart line. Regular product line keyed by productId+variantId; an
     *  "open" line carries its own price. */
    public static class Item {
        public long    productId;
        public long    variantId  = 0;
        public String  name       = "";
        public String  variantName= "";
        public double  price;               // unit price (open lines: custom)
        public double  qty        = 1;
        /**
         * Manual lines set this to Double.MAX_VALUE.
         */
        public double  stock;
        public int     defaultWarranty;
        public int     warranty;
        public boolean open       = false;  // open-price line
        public int     splitPart  = 0;
        public boolean manual     = false;  // free-typed (ad-hoc) line
        public String  key        = "";     // manual line key
        /** Free-text remark for this line. */
        public String  note       = "";

        public Item() {}

        /** Name shown for the line, e.g. "Rose Lipstick — Matte". */
        public String displayName() {
            // The variant suffix is added only when variantId is positive and variantName is
            // non-empty; with variantId 0 the plain name is shown even if variantName is set.
            if (variantId > 0 && variantName != null && !variantName.isEmpty()) {
                return name + " — " + variantName;
            }
            return name;
        }
    }

    private PosCart() {}

    // Sequence counter for unique manual keys.
    private static int manualSeq = 0;
    /** Next unique manual key. */
    public static String nextManualKey() { return ManualLine.keyFor(++manualSeq); }
    /** Keep the seq above any restored manual key so a new manual key can't collide. */
    public static void noteManualKey(String key) {
        // Raises manualSeq to the highest restored number so the next increment passes it.
        // Example: a restored key with sequence 7 while manualSeq is 3 sets it to 7, so the next
        // key uses 8. Lower numbers change nothing.
        int s = ManualLine.seqOf(key);
        if (s > manualSeq) manualSeq = s;
    }

    /** Free-typed (ad-hoc) line — no product id, no stock cap. */
    public static Item addManual(String name, double price, double qty) {
        // Always appends a new line and never merges into an existing one. A null name becomes "",
        // and the name is trimmed. A quantity of zero or less becomes 1, e.g. -2 gives 1. A
        // positive quantity is rounded with CartEdit.round2.
        Item it = new Item();
        it.manual = true;
        it.key = nextManualKey();
        it.productId = 0; it.variantId = 0;
        it.name = name == null ? "" : name.trim();
        it.price = price;
        it.qty = qty > 0 ? CartEdit.round2(qty) : 1;
        it.stock = Double.MAX_VALUE;
        ITEMS.add(it);
        return it;
    }

    /** Find the REGULAR (non-open) line for product+variant, or null. */
    public static Item find(long productId, long variantId) {
        // Skips manual and open lines, so a regular line and open-price lines for the same product
        // and variant can exist side by side.
        for (Item i : ITEMS) {
            if (!i.manual && !i.open && i.productId == productId && i.variantId == variantId) return i;
        }
        return null;
    }

    /** Find an "open" line for product+variant at the given price (so two
     *  different open prices make two lines). */
    public static Item findOpen(long productId, long variantId, double price) {
        // Prices count as equal when they differ by less than half a cent: 10.00 matches 10.004,
        // but 10.01 makes its own line.
        for (Item i : ITEMS) {
            if (!i.manual && i.open && i.productId == productId
                    && i.variantId == variantId && Math.abs(i.price - price) < 0.005) return i;
        }
        return null;
    }

    /** Total qty in cart for product+variant, summed over every non-manual line. */
    public static double qtyFor(long productId, long variantId) {
        // Adds regular and open lines together, e.g. a regular line of qty 2 and an open line of
        // qty 1 give 3.
        double q = 0;
        for (Item i : ITEMS) {
            if (i.manual) continue;
            if (i.productId == productId && i.variantId == variantId) q += i.qty;
        }
        return CartEdit.round2(q);
    }

    public static double cartQty() {
        // Unlike qtyFor, this count includes manual lines.
        double q = 0; for (Item i : ITEMS) q += i.qty; return CartEdit.round2(q);
    }

    /** Cart total, rounded to 2 decimals. */
    public static double cartTotal() {
        // Sums the unrounded price × qty products and rounds once at the end, e.g. 3 × 0.333 =
        // 0.999 becomes 1.0.
        double t = 0;
        for (Item i : ITEMS) t += i.price * i.qty;
        return Math.round(t * 100.0) / 100.0;
    }

    /** Find a non-manual line by product. */
    public static Item find(long productId) {
        // Ignores the variant and includes open lines, so it returns the first non-manual line for
        // the product in list order.
        for (Item i : ITEMS) if (!i.manual && i.productId == productId) return i;
        return null;
    }

    /**
     * The ticket fields and manualSeq are kept, so keys made after a clear continue the sequence.
     */
    public static void clear() { ITEMS.clear(); clearBill(); }
}
