/*
 * Pure helpers for tracking alert ids: newIds filters a shown list against a seen set, and
 * mergeSeen folds acknowledged ids into that set under a size cap.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** منطق نقيّ لتتبّع المعرّفات الجديدة والمرئيّة (بلا أندرويد، قابل للاختبار). */
public final class AlertLogic {

    private AlertLogic() {}

    /** المعرّفات المعروضة ولم تُرَ من قبل + بلا تكرار. */
    public static List<Long> newIds(List<Long> shown, Set<Long> seen) {
        // Keeps first-appearance order and drops nulls, seen ids and repeats; shown [5,3,5,null,7]
        // with seen {3} gives [5,7]. A null seen set filters nothing.
        List<Long> out = new ArrayList<>();
        if (shown == null) return out;
        for (Long id : shown) {
            if (id == null) continue;
            if (seen != null && seen.contains(id)) continue;
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    /** دمج المرئيّ المُؤكَّد إلى مرئيّات مضت + سقف لمنع نموّ لا محدود. */
    public static Set<Long> mergeSeen(Set<Long> previous, List<Long> acked, int cap) {
        Set<Long> out = new HashSet<>();
        if (previous != null) out.addAll(previous);
        if (acked != null) for (Long id : acked) if (id != null) out.add(id);
        // Above the cap only the largest ids survive: previous {1,2,3} plus acked [4,5] with cap 3
        // gives {3,4,5}. A cap of 0 or less means no limit.
        if (cap > 0 && out.size() > cap) {
            List<Long> sorted = new ArrayList<>(out);
            Collections.sort(sorted);                        // تصاعدياً (الأصغر أولاً)
            out = new HashSet<>(sorted.subList(sorted.size() - cap, sorted.size()));
        }
        return out;
    }
}
