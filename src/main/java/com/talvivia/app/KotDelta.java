/*
 * Holds the arithmetic for incremental kitchen slips. aggregate merges lines per key, and a
 * snapshot maps each key to the quantity already sent. delta and voided compare a snapshot with
 * current lines in opposite directions: one finds increases, the other decreases. add and subtract
 * move a snapshot forward for bridge jobs that carry only some lines, and pruneIds chooses which
 * stored snapshots to discard. Every sum and difference is passed through CartEdit.round2.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works out what goes on the next KOT slip from the per-ticket snapshot (item key → qty already
 * sent to the kitchen) and the ticket's current lines.
 */
public final class KotDelta {
    private KotDelta() {}

    /** One kitchen line. key = product identity (see keyFor). */
    public static final class Line {
        public final String key;
        public final String name;
        public final double qty;
        public final String note; // per-line KOT note
        public Line(String key, String name, double qty) { this(key, name, qty, ""); }
        public Line(String key, String name, double qty, String note) {
            // Null strings become empty, so keys, names and notes are always non-null.
            this.key = key != null ? key : "";
            this.name = name != null ? name : "";
            this.qty = qty;
            this.note = note != null ? note : "";
        }
    }

    /** Identity for a product line; name fallback only for lines without a product. */
    public static String keyFor(long productId, long variantId, String name) {
        // Product 12 gives "p12v0" with variant 0 and "p12v3" with variant 3, so two variants of
        // one product stay separate.
        if (productId > 0) return "p" + productId + "v" + variantId;
        // Lines without a product merge by name, so two such lines with equal names share one key.
        return "n:" + (name != null ? name : "");
    }

    /** Sum qty per key, drop non-positive lines. First-seen name wins. */
    public static List<Line> aggregate(List<Line> lines) {
        Map<String, Line> acc = new LinkedHashMap<>();
        if (lines != null) for (Line l : lines) {
            // Non-positive quantities are dropped before merging, so they neither create a key nor
            // reduce another line.
            if (l == null || l.qty <= 0) continue;
            Line cur = acc.get(l.key);
            // Merging keeps the first line's name and note: p5v0×1 with note "x" followed by
            // p5v0×2 gives one line of qty 3 with note "x".
            acc.put(l.key, cur == null ? l : new Line(l.key, cur.name, CartEdit.round2(cur.qty + l.qty), cur.note));
        }
        return new ArrayList<>(acc.values());
    }

    /** Snapshot of the given lines (qty per key). */
    public static Map<String, Double> snapshotOf(List<Line> current) {
        Map<String, Double> snap = new LinkedHashMap<>();
        for (Line l : aggregate(current)) snap.put(l.key, l.qty);
        return snap;
    }

    /** Adds lines to an existing snapshot. */
    public static Map<String, Double> add(Map<String, Double> snapshot, List<Line> lines) {
        Map<String, Double> out = new LinkedHashMap<>();
        // Null or non-positive stored quantities are discarded before adding.
        if (snapshot != null) for (Map.Entry<String, Double> e : snapshot.entrySet())
            if (e.getValue() != null && e.getValue() > 0) out.put(e.getKey(), e.getValue());
        for (Line l : aggregate(lines)) {
            Double prev = out.get(l.key);
            // For example, {p5v0: 2} plus p5v0×1 and p7v0×1 gives {p5v0: 3, p7v0: 1}.
            out.put(l.key, CartEdit.round2((prev == null ? 0 : prev) + l.qty));
        }
        return out;
    }

    /** Subtracts lines from a snapshot; a key whose qty reaches 0 is dropped, keys not in the
     * snapshot are ignored. */
    public static Map<String, Double> subtract(Map<String, Double> snapshot, List<Line> lines) {
        // A null snapshot returns null rather than an empty map, which recordBridgePrint treats as
        // nothing to save.
        if (snapshot == null) return null;
        Map<String, Double> out = new LinkedHashMap<>();
        for (Map.Entry<String, Double> e : snapshot.entrySet())
            if (e.getValue() != null && e.getValue() > 0) out.put(e.getKey(), e.getValue());
        for (Line l : aggregate(lines)) {
            Double prev = out.get(l.key);
            // Keys absent from the snapshot are skipped, so subtracting never creates entries.
            if (prev == null) continue;
            double q = CartEdit.round2(prev - l.qty);
            // {p5v0: 2} minus p5v0×3 removes p5v0 instead of storing -1.
            if (q > 0) out.put(l.key, q); else out.remove(l.key);
        }
        return out;
    }

    /**
     * Lines to add on the next KOT: for each current key, the qty above what the snapshot holds.
     * A null snapshot means nothing was printed yet, so every current line is returned.
     */
    public static List<Line> delta(Map<String, Double> snapshot, List<Line> current) {
        List<Line> cur = aggregate(current);
        // Null means nothing was printed yet, so the whole aggregated cart is the delta.
        if (snapshot == null) return cur;
        List<Line> out = new ArrayList<>();
        for (Line l : cur) {
            Double prev = snapshot.get(l.key);
            double prevQty = prev == null ? 0 : prev;
            // Only increases are returned; a reduced qty yields nothing here and is handled by
            // voided. Snapshot 2 and current 5 gives a line of 3.
            if (l.qty > prevQty) {
                out.add(new Line(l.key, l.name, CartEdit.round2(l.qty - prevQty), l.note));
            }
        }
        return out;
    }

    /** Lines removed or reduced since the snapshot, with the removed qty as a positive value. */
    public static List<Line> voided(Map<String, Double> snapshot, List<Line> current) {
        return voided(snapshot, current, null);
    }

    /**
     * As above; names come from the current lines, then from snapshotNames, then the raw key.
     */
    public static List<Line> voided(Map<String, Double> snapshot, List<Line> current,
                                    java.util.Map<String, String> snapshotNames) {
        List<Line> out = new ArrayList<>();
        // With no snapshot nothing was sent, so nothing can be voided.
        if (snapshot == null) return out;
        Map<String, Double> curMap = new LinkedHashMap<>();
        Map<String, String> curName = new LinkedHashMap<>();
        Map<String, String> curNote = new LinkedHashMap<>();
        for (Line l : aggregate(current)) {
            curMap.put(l.key, l.qty);
            curName.put(l.key, l.name);
            curNote.put(l.key, l.note);
        }
        for (Map.Entry<String, Double> e : snapshot.entrySet()) {
            double snapQty = e.getValue() == null ? 0 : e.getValue();
            // A key gone from the cart counts as 0, so its whole sent qty is voided: p9v0 at 2 in
            // the snapshot with no current line gives a void of 2.
            double nowQty = curMap.containsKey(e.getKey()) ? curMap.get(e.getKey()) : 0;
            if (snapQty > nowQty) {
                String name;
                if (curName.containsKey(e.getKey())) name = curName.get(e.getKey());
                else if (snapshotNames != null && snapshotNames.containsKey(e.getKey()))
                    name = snapshotNames.get(e.getKey());         // persisted last-known name
                else name = e.getKey();                            // raw key as last resort
                // The note is taken from the current line when the key is still present, otherwise
                // it is empty.
                out.add(new Line(e.getKey(), name, CartEdit.round2(snapQty - nowQty),
                        curNote.containsKey(e.getKey()) ? curNote.get(e.getKey()) : ""));
            }
        }
        return out;
    }

    /** Upper bound on tracked ticket snapshots. */
    public static final int MAX_SNAPSHOTS = 400;

    /**
     * Ids whose snapshots should be removed: ids not in trackedIds, plus the lowest tracked ids
     * beyond maxTracked (0 = no cap).
     */
    public static Set<Long> pruneIds(Set<Long> snapshotIds, Set<Long> trackedIds, int maxTracked) {
        Set<Long> drop = new LinkedHashSet<>();
        if (snapshotIds == null) return drop;
        List<Long> keep = new ArrayList<>();
        for (Long sid : snapshotIds) {
            if (sid == null) continue;
            // A null trackedIds drops every snapshot id.
            if (trackedIds != null && trackedIds.contains(sid)) keep.add(sid);
            else drop.add(sid);
        }
        // Example: kept ids 3, 8, 15 and 20 with maxTracked 2. Sorting puts 3 and 8 first, 4 − 2 =
        // 2 of them are dropped, and 15 and 20 stay.
        if (maxTracked > 0 && keep.size() > maxTracked) {
            Collections.sort(keep); // lowest ids first
            for (int i = 0; i < keep.size() - maxTracked; i++) drop.add(keep.get(i));
        }
        return drop;
    }
}
