/*
 * Detects a press held for at least one second without moving far. arm records the down point and
 * time, move reports whether the finger is still within slopPx, and shouldFire, when polled,
 * returns true exactly once after HOLD_MS has passed since arm.
 */
package com.talvivia.app;

public final class HoldDetector {
    public static final long HOLD_MS = 1_000L;

    private final float slopPx;
    private float downX, downY;
    private long  downAtMs;
    private boolean armed;
    private boolean fired;

    public HoldDetector(float slopPx) { this.slopPx = Math.max(0f, slopPx); }

    public void arm(float x, float y, long nowMs) {
        this.downX = x; this.downY = y; this.downAtMs = nowMs;
        this.armed = true; this.fired = false;
    }

    public boolean move(float x, float y) {
        if (!armed || fired) return fired;
        float dx = x - downX, dy = y - downY;
        // Compares squared distances, so no square root is needed; with a slop of 10, a move of 6
        // by 8 gives 100 ≤ 100 and still counts as holding.
        return dx * dx + dy * dy <= slopPx * slopPx;
    }

    public boolean shouldFire(long nowMs) {
        if (!armed || fired) return false;
        // A check 999 ms after arm returns false and one at 1000 ms fires; setting fired makes
        // every later call return false until the next arm.
        if (nowMs - downAtMs < HOLD_MS) return false;
        fired = true;
        return true;
    }

    public boolean wasFired() { return fired; }

    public boolean isArmed() { return armed && !fired; }

    public void cancel() { this.armed = false; this.fired = false; }
}
