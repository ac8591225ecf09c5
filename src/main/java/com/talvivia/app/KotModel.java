/*
 * An immutable, price-free description of one kitchen ticket that the renderers read field by
 * field. Every constructor leads to the full one, which turns null strings into empty ones and a
 * null line list into a new empty list, so renderers call isEmpty without null checks. The shorter
 * constructors set the optional delivery and note fields to empty and reprint and voided to false.
 * withLines and withFlags build a new instance that copies every other field.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.List;

/**
 * The flat, self-contained ticket that {@link KotImage} paints. Built by
 * {@link KotImage#modelFromTicket}. Carries no prices.
 */
public final class KotModel {

    /**
     * One item row. A null name or note becomes empty; qty is stored as given and not checked.
     */
    public static final class Line {
        public final String name;
        public final double qty;
        /** per-item remark — rendered indented under the item name. */
        public final String note;
        /**
         * A line with no per-item note.
         */
        public Line(String name, double qty) { this(name, qty, ""); }
        public Line(String name, double qty, String note) {
            this.name = name == null ? "" : name;
            this.qty = qty;
            this.note = note == null ? "" : note;
        }
    }

    public final String shopName;        // may be empty -> no shop header
    /**
     * Renderers test for greater than zero, so negative values are hidden as well.
     */
    public final int token;        // 0 -> not shown
    public final String tableNo;          // "" -> not shown
    public final String orderType;        // "" -> not shown
    public final String waiterName;       // blank -> not shown
    /**
     * Compared exactly and case-sensitively with "qr".
     */
    public final String source;           // "qr" -> QR-order banner
    public final boolean addition;        // true -> additional-items heading instead of the KOT title
    public final boolean reprint;         // true -> re-print sub-caption
    public final boolean voided;          // true -> voided heading
    public final String time;             // "" -> now
    /**
     * The list passed in is stored as-is, so later changes to the caller's list show up in the
     * model.
     */
    public final List<Line> lines;

    // order-level remark — distinct from Line.note, the per-item one above
    public final String orderNote;        // "" -> not shown
    // delivery customer block
    public final String customerName;     // "" -> not shown
    public final String customerPhone;    // "" -> not shown
    public final String address;          // "" -> not shown
    public final String instructions;     // "" -> not shown (delivery instructions, not the order remark)
    public final String riderName;        // "" -> not shown

    public KotModel(String shopName, int token, String tableNo, String orderType,
                    String waiterName, String source, boolean addition, String time, List<Line> lines) {
        // Leaves the order note and all delivery fields empty.
        this(shopName, token, tableNo, orderType, waiterName, source, addition, time, lines, "", "", "", "", "", "");
    }

    public KotModel(String shopName, int token, String tableNo, String orderType,
                    String waiterName, String source, boolean addition, String time, List<Line> lines,
                    String orderNote, String customerName, String customerPhone, String address,
                    String instructions, String riderName) {
        // Sets reprint and voided to false.
        this(shopName, token, tableNo, orderType, waiterName, source, addition, false, false, time, lines,
                orderNote, customerName, customerPhone, address, instructions, riderName);
    }

    public KotModel(String shopName, int token, String tableNo, String orderType,
                    String waiterName, String source, boolean addition, boolean reprint, boolean voided,
                    String time, List<Line> lines,
                    String orderNote, String customerName, String customerPhone, String address,
                    String instructions, String riderName) {
        this.shopName = shopName == null ? "" : shopName;
        this.token = token;
        this.tableNo = tableNo == null ? "" : tableNo;
        this.orderType = orderType == null ? "" : orderType;
        this.waiterName = waiterName == null ? "" : waiterName;
        this.source = source == null ? "" : source;
        this.addition = addition;
        this.reprint = reprint;
        this.voided = voided;
        this.time = time == null ? "" : time;
        // A null list becomes a fresh empty list, so renderers iterate without checks.
        this.lines = lines == null ? new ArrayList<Line>() : lines;
        this.orderNote = orderNote == null ? "" : orderNote;
        this.customerName = customerName == null ? "" : customerName;
        this.customerPhone = customerPhone == null ? "" : customerPhone;
        this.address = address == null ? "" : address;
        this.instructions = instructions == null ? "" : instructions;
        this.riderName = riderName == null ? "" : riderName;
    }

    public boolean isQr() { return "qr".equals(source); }
    /**
     * Trims before testing, so a whitespace-only waiter name counts as absent.
     */
    public boolean hasWaiter() { return !waiterName.trim().isEmpty(); }

    /**
     * Same ticket, different item set and addition flag; all other fields,
     * including {@code reprint} and {@code voided}, carry over unchanged.
     * Use {@link #withFlags} to set those flags explicitly.
     */
    public KotModel withLines(List<Line> newLines, boolean newAddition) {
        // Passes the current reprint and voided values through.
        return withFlags(newLines, newAddition, reprint, voided);
    }

    /** Full-flag variant of {@link #withLines}. */
    public KotModel withFlags(List<Line> newLines, boolean newAddition, boolean newReprint, boolean newVoided) {
        // Keeps everything else, including time, source and the delivery fields.
        return new KotModel(shopName, token, tableNo, orderType, waiterName, source,
                newAddition, newReprint, newVoided, time, newLines,
                orderNote, customerName, customerPhone, address, instructions, riderName);
    }

    /**
     * The name to draw for a line: the item name joined with the trimmed variant
     * name by " — ". Returns the name alone when the variant is empty or the name
     * already ends with that join.
     */
    public static String displayName(String name, String variantName) {
        String n = name == null ? "" : name;
        String v = variantName == null ? "" : variantName.trim();
        // Example: name "Burger" and variant " Large " give "Burger — Large". A name already
        // ending in "Burger — Large" with that same variant stays as it is, so the variant is not
        // added twice. An empty variant returns the name alone.
        if (v.isEmpty() || n.endsWith(" — " + v)) return n;
        // An empty name with a variant gives just the trimmed variant, with no leading join.
        return n.isEmpty() ? v : n + " — " + v;
    }
}
