/*
 * Fixed values for drawing POS product tiles: always flat, 12dp corners, a 1px border, a
 * transparent fill and a transparent name strip. Name text is white with a dark drop shadow 4dp in
 * blur and offset 1dp downward. The name floats over the image only when the tile has one. The
 * boolean methods return fixed answers, so callers query them instead of reading a setting.
 */
package com.talvivia.app;

/**
 * Single source of truth for the POS product tile appearance.
 */
public final class PosTileStyle {

    private PosTileStyle() {}

    /** Global flat mode (always on). */
    public static boolean isFlat() { return true; }

    /** dp */
    public static final int CORNER_DP = 12;
    /** px */
    public static final int BORDER_PX = 1;
    /** ARGB of the tile fill. 0 = transparent. */
    public static final int BACKGROUND_ARGB = 0;

    // ── name strip ──
    /** ARGB under the product-name text strip. 0 = transparent. */
    public static final int NAME_BACKGROUND_ARGB = 0;

    /** The name strip is always transparent. */
    public static boolean isNameBackgroundTransparent() {
        // Returns true whatever NAME_BACKGROUND_ARGB holds.
        return true;
    }
    /** White name text. */
    public static final int NAME_OVERLAY_TEXT_ARGB = 0xFFFFFFFF;
    /** Drop-shadow colour under the floating name text. */
    public static final int NAME_SHADOW_ARGB = 0xCC000000;
    /** dp — shadow blur radius under the floating name text. */
    public static final int NAME_SHADOW_RADIUS_DP = 4;
    /** dp — downward shadow offset. */
    public static final int NAME_SHADOW_DY_DP = 1;

    /** The name overlays the image only when the tile has one. */
    public static boolean nameOverlaysImage(boolean hasImage) { return hasImage; }
}
