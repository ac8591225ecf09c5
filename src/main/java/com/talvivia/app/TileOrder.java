/*
 * Orders tile ids for display. merge applies a saved user order over the current ids, mergeWithPin
 * then moves one id to the head of its group, and moveWithinSection steps an id past its nearest
 * same-group neighbour in a mutable list.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TileOrder {
    private TileOrder() {}

    /** User's saved order first (only ids that still exist), then new ids by natural order. */
    public static List<String> merge(List<String> saved, List<String> naturalIds) {
        List<String> out = new ArrayList<>();
        if (naturalIds == null) return out;
        if (saved != null) {
            // Saved ids that no longer exist are dropped, as are nulls and repeats; e.g. saved [b,
            // x, a] with natural [a, b, c] gives [b, a] here and [b, a, c] after the next loop.
            for (String id : saved) if (id != null && naturalIds.contains(id) && !out.contains(id)) out.add(id);
        }
        for (String id : naturalIds) if (id != null && !out.contains(id)) out.add(id);
        return out;
    }

    /** merge + pin a tile to the top of its group (before the first tile from that group). */
    public static List<String> mergeWithPin(List<String> saved, List<String> naturalIds,
                                            String pinId, Set<String> samePeerGroup) {
        List<String> out = merge(saved, naturalIds);
        if (pinId != null && out.contains(pinId)) {
            // Removing the pin first keeps it from matching itself. With no group member left, or
            // a null group, the pin goes to the end; e.g. [b, c, p] with group {b, c} becomes [p,
            // b, c].
            out.remove(pinId);
            int insertAt = out.size();
            if (samePeerGroup != null) {
                for (int i = 0; i < out.size(); i++) {
                    if (samePeerGroup.contains(out.get(i))) { insertAt = i; break; }
                }
            }
            out.add(insertAt, pinId);
        }
        return out;
    }

    /** Move itemId one slot up/down within its own group. false = blocked by group boundary. */
    public static boolean moveWithinSection(List<String> order, String itemId,
                                            Map<String, Integer> groupOfId, boolean up) {
        if (order == null || itemId == null || groupOfId == null) return false;
        int idx = order.indexOf(itemId);
        if (idx < 0) return false;
        Integer group = groupOfId.get(itemId);
        if (group == null) return false;
        int step = up ? -1 : 1;
        // Ids of other groups are skipped, and ids missing from groupOfId never match. E.g. in
        // [a1, b, a2], moving a2 up passes b and gives [a2, a1, b]; the list is changed in place.
        for (int j = idx + step; j >= 0 && j < order.size(); j += step) {
            if (group.equals(groupOfId.get(order.get(j)))) {
                order.remove(idx);
                order.add(j, itemId);
                return true;
            }
        }
        return false;
    }
}
