/*
 * Splits a cart, given as a JSON array of lines, into the part that moves to a new ticket and the
 * part that stays, working on quantities rather than units. split walks each line once, copies it
 * through copyOf and sets qty on the copies using CartEdit.round2. totalOf sums qty times price
 * for either side, and canSplit checks the ticket cap before a split is offered.
 */
package com.talvivia.app;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure, dependency-free engine for splitting a ticket by line quantity.
 *
 * The user picks how much of each line moves to the NEW ticket; we return the
 * moved part (new ticket) and the kept part (same ticket). Quantities may be
 * fractional, so the split is quantity-based and rounded with round2 —
 * NOT by discrete units.
 */
public final class TicketSplit {

    /** Upper bound on the number of tickets. */
    public static final int MAX_TICKETS = 20;

    private TicketSplit() {}

    /** Result of a split. Both arrays hold copies — the input cart is not mutated. */
    public static final class Result {
        public final JSONArray moved;     // goes onto the NEW ticket
        public final JSONArray remaining; // stays on the SAME ticket
        public Result(JSONArray moved, JSONArray remaining) {
            this.moved = moved;
            this.remaining = remaining;
        }
    }

    /**
     * Split the cart by per-line quantities.
     *
     * @param items   cart lines as JSON objects with qty (fractional) and price.
     * @param moveQty map of line index -> quantity to move (missing/0 = keep all on this ticket).
     *                Capped at the line's qty; a request for the whole line moves it all.
     */
    public static Result split(JSONArray items, Map<Integer, Double> moveQty) {
        JSONArray moved = new JSONArray();
        JSONArray remaining = new JSONArray();
        // A null cart gives two empty arrays rather than null, so callers can read both sides
        // without a null check.
        if (items == null) return new Result(moved, remaining);

        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            // Entries that are not objects are dropped from both sides.
            if (it == null) continue;
            double qty = it.optDouble("qty", 0);
            double want = (moveQty != null && moveQty.containsKey(i))
                    ? moveQty.get(i) : 0.0;

            // A line absent from moveQty, or with zero or a negative quantity requested, is copied
            // unchanged to remaining.
            if (want <= 0) {
                // stay on this ticket
                remaining.put(copyOf(it));
                continue;
            }
            // After capping, qty minus want is never negative; e.g. qty 3 with want 1 gives a
            // moved copy with qty round2(1) and a kept copy with qty round2(2).
            if (want > qty) want = qty;     // clamp to the line quantity
            double take = CartEdit.round2(want);
            double left = CartEdit.round2(qty - take);

            JSONObject taken = copyOf(it);
            // org.json rejects non-finite numbers on put; if put fails, the copy keeps the line's
            // original qty.
            try { taken.put("qty", take); } catch (Throwable ignored) {}
            moved.put(taken);

            // The kept copy is added only for a positive rest, so a line moved in full appears on
            // the new ticket alone.
            if (left > 0) {
                JSONObject kept = copyOf(it);
                try { kept.put("qty", left); } catch (Throwable ignored) {}
                remaining.put(kept);
            }
        }
        return new Result(moved, remaining);
    }

    /** Deep-ish copy of a cart line so neither result shares objects with the input. */
    private static JSONObject copyOf(JSONObject line) {
        try {
            // Round-trips through the JSON text so the copy holds its own nested objects and
            // arrays.
            return new JSONObject(line.toString());
        } catch (Throwable t) {
            return line; // fall back to the original line if it cannot be copied
        }
    }

    /** Sum of qty*price for a cart, rounded. */
    public static double totalOf(JSONArray items) {
        double t = 0;
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                // A missing qty or price counts as 0; e.g. qty 2 at price 1.5 adds 3.
                t += it.optDouble("qty", 0) * it.optDouble("price", 0);
            }
        }
        return CartEdit.round2(t);
    }

    /** True when another ticket can be created without hitting the cap. */
    public static boolean canSplit(int existingTicketCount) {
        // With the cap at 20, a count of 19 allows one more ticket and a count of 20 does not.
        return existingTicketCount < MAX_TICKETS;
    }
}
