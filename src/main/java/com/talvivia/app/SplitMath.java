/*
 * Splits a bill between guests, using only static arithmetic on arrays. greedyAssign picks a guest
 * for each line by balancing the guests' running loads. distributeCents splits an integer amount
 * in cents across weighted lines so the shares add up exactly to the total. Negative weights count
 * as zero in both.
 */
package com.talvivia.app;

import java.util.Arrays;

/**
 * Bill-split distribution helpers. Pure static, no Android deps.
 */
public final class SplitMath {
    private SplitMath() {}

    /**
     * Greedy min-load allocation: processes lines in their given order, always
     * assigning the next line to the currently lightest of N guests — lowest
     * index ties. Returns the guest index per input line.
     */
    public static int[] greedyAssign(double[] weights, int guests) {
        // Fewer than one guest is treated as one, so every line goes to guest 0.
        if (guests < 1) guests = 1;
        int n = weights == null ? 0 : weights.length;
        int[] out = new int[n];
        double[] load = new double[guests];
        for (int i = 0; i < n; i++) {
            int best = 0;
            for (int g = 1; g < guests; g++) {
                if (load[g] < load[best] - 1e-9) best = g; // ties -> lowest index
            }
            out[i] = best;
            load[best] += Math.max(0.0, weights[i]);
        }
        return out;
    }

    /**
     * Largest-remainder distribution of an integer total across weighted lines:
     * floor shares first, then +1 to the lines with the biggest fractional
     * parts (tie -> lower index). Zero total or no lines -> all-zero shares;
     * all-zero weights -> the total is split evenly.
     */
    public static long[] distributeCents(long totalCents, double[] weights) {
        int n = weights == null ? 0 : weights.length;
        long[] out = new long[n];
        if (n == 0 || totalCents == 0) return out;
        double sum = 0;
        for (double w : weights) sum += Math.max(0.0, w);
        double[] exact = new double[n];
        long assigned = 0;
        for (int i = 0; i < n; i++) {
            exact[i] = sum > 0
                    ? (double) totalCents * Math.max(0, weights[i]) / sum
                    : (double) totalCents / n;
            // The epsilon keeps a value like 32.9999999999, left by floating-point error, from
            // flooring to 32.
            out[i] = (long) Math.floor(exact[i] + 1e-9);
            assigned += out[i];
        }
        // For 100 cents over weights [1,1,1], each exact share is 33.33, the floors total 99, and
        // the 1 cent left goes to index 0 on the tie, giving [34,33,33].
        long remaining = totalCents - assigned;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        java.util.Arrays.sort(order, (a, b) -> {
            double fa = exact[a] - Math.floor(exact[a] + 1e-9);
            double fb = exact[b] - Math.floor(exact[b] + 1e-9);
            int cmp = Double.compare(fb, fa);
            return cmp != 0 ? cmp : Integer.compare(a, b);
        });
        for (int k = 0; remaining > 0 && k < n; k++, remaining--) {
            out[order[k % n]]++;
        }
        return out;
    }
}
