/*
 * Holds status flows as ordered arrays. normalize maps any input to a known status. isTerminal,
 * nextStatus and isValidTransition each normalize first, then find the position in the flow picked
 * by order type. Only the type "delivery" picks the delivery flow; every other type, including
 * dine-in and an empty one, uses the takeaway flow.
 */
package com.talvivia.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Android-free order status transition rules: the takeaway and delivery
 * status flows and which transitions between them are allowed.
 */
public final class OrderStatus {

    public static final String PENDING           = "pending";
    public static final String PREPARING         = "preparing";
    public static final String READY             = "ready";
    public static final String ASSIGNED          = "assigned";
    public static final String PICKED_UP         = "picked_up";
    public static final String OUT_FOR_DELIVERY  = "out_for_delivery";
    public static final String DELIVERED         = "delivered";
    public static final String COMPLETED         = "completed";
    public static final String CANCELLED         = "cancelled";

    public static final String[] TAKEAWAY_FLOW  = { PENDING, PREPARING, READY, PICKED_UP, COMPLETED };
    public static final String[] DELIVERY_FLOW  = { PENDING, PREPARING, READY, ASSIGNED, PICKED_UP, OUT_FOR_DELIVERY, DELIVERED };

    private OrderStatus() {}

    /** Normalizes an order_type value from any of the shapes it appears in
     *  across the app ("dine_in", "dine-in", "DINE-IN", etc.). */
    static String normalizeOrderType(String orderType) {
        if (orderType == null) return "";
        String t = orderType.trim().toLowerCase();
        // Input is lowercased first, so "DINE-IN" also becomes "dine_in".
        if ("dine-in".equals(t)) return "dine_in";
        return t;
    }

    public static String[] flow(String orderType) {
        return "delivery".equals(normalizeOrderType(orderType)) ? DELIVERY_FLOW : TAKEAWAY_FLOW;
    }

    /** Normalizes any recognized (or unrecognized) status string to a
     *  canonical one, defaulting unknowns to pending. */
    public static String normalize(String status) {
        if (status == null) return PENDING;
        String s = status.trim().toLowerCase();
        if (s.isEmpty()) return PENDING;
        // The set is rebuilt on each call as the union of both flows plus CANCELLED.
        Set<String> known = new HashSet<>(Arrays.asList(TAKEAWAY_FLOW));
        known.addAll(Arrays.asList(DELIVERY_FLOW));
        known.add(CANCELLED);
        if (known.contains(s)) return s;
        // An unknown value such as "shipped" is treated as pending.
        return PENDING;
    }

    /** True when the order is already in a final state (cancelled or the
     *  last step of its flow). */
    public static boolean isTerminal(String status, String orderType) {
        String s = normalize(status);
        if (CANCELLED.equals(s)) return true;
        String[] f = flow(orderType);
        // Takeaway ends at COMPLETED and delivery at DELIVERED; a status from the other flow is
        // not terminal.
        return s.equals(f[f.length - 1]);
    }

    /** The status following the given one in the order's flow, or "" if it
     *  is the last step. A status that is not part of the flow maps to the
     *  flow's first step. */
    public static String nextStatus(String status, String orderType) {
        String s = normalize(status);
        String[] f = flow(orderType);
        for (int i = 0; i < f.length; i++) {
            // For example, "ready" gives "assigned" for delivery and "picked_up" for takeaway.
            if (f[i].equals(s)) return (i + 1 < f.length) ? f[i + 1] : "";
        }
        // Reached for a known status that is not in this flow, such as "assigned" or "cancelled"
        // on a takeaway order, which both give "pending".
        return f[0];
    }

    /** Whether moving from one status to another is allowed: only the next
     *  step of the flow, or cancelling a non-terminal delivery order. */
    public static boolean isValidTransition(String fromStatus, String toStatus, String orderType) {
        String from = normalize(fromStatus);
        String to = normalize(toStatus);
        // Staying in the same status is never a transition.
        if (from.equals(to)) return false;
        if (isTerminal(from, orderType)) return false;
        // A delivery order can be cancelled from any non-terminal step; for other types CANCELLED
        // is never the next step, so cancelling is rejected.
        if ("delivery".equals(normalizeOrderType(orderType)) && CANCELLED.equals(to)) return true;
        return to.equals(nextStatus(from, orderType));
    }

    /** Translation key for a status label. */
    public static String labelKey(String status) {
        // For example, " Ready" gives "st_ready" and an unknown status gives "st_pending".
        return "st_" + normalize(status);
    }
}
