/*
 * Maps a view-mode string to its tile sizes: grid columns, thumbnail edge in dp, name and meta
 * text sizes in sp, and a label key. Every lookup normalizes first, so a null, unknown or
 * differently cased value still gets a consistent set of sizes. Unrecognised values fall back to
 * medium, and labelKey then yields "view_medium".
 */
package com.talvivia.app;

/**
 * The POS product-panel view-mode catalogue, shared by tile sizing and the
 * grid column count.
 *  - list   → 1 column, list row (small thumb + info)
 *  - small  → 4 columns, compact card
 *  - medium → 3 columns, square card (default)
 *  - large  → 2 columns, larger image
 */
public final class PosViewMode {

    private PosViewMode() {}

    public static final String LIST   = "list";
    public static final String SMALL  = "small";
    public static final String MEDIUM = "medium";
    public static final String LARGE  = "large";
    /** Fixed order. */
    public static final String[] ALL  = { LIST, SMALL, MEDIUM, LARGE };
    /** Default mode. */
    public static final String DEFAULT = MEDIUM;

    /** Clamp any stored/legacy value to a known mode (unknown → {@link #DEFAULT}). */
    public static String normalize(String mode) {
        if (mode == null) return DEFAULT;
        // Trims and lowercases before matching. Example: " Large " gives "large", while "xl" and
        // null give "medium".
        String m = mode.trim().toLowerCase();
        // Returns the normalized text, not the caller's original string.
        for (String k : ALL) if (k.equals(m)) return m;
        return DEFAULT;
    }

    /** Grid column count. list is a 1-column (row) view; grids scale with size. */
    public static int columns(String mode) {
        // normalize returns only known modes, so the default branch is reached only for MEDIUM.
        switch (normalize(mode)) {
            case LIST:  return 1;
            case LARGE: return 2;
            case SMALL: return 4;
            case MEDIUM:
            default:    return 3;
        }
    }

    /** Square grid-cell image edge, in dp. */
    public static int thumbDp(String mode) {
        // Grows with the tile size: small 72dp, medium 88dp, large 128dp; list uses a 56dp
        // thumbnail beside the row text.
        switch (normalize(mode)) {
            case LIST:  return 56;
            case LARGE: return 128;
            case SMALL: return 72;
            case MEDIUM:
            default:    return 88;
        }
    }

    /** Product-name size, sp (large reads bigger). */
    public static int nameSp(String mode) {
        // Small tiles, at 4 columns, get the smallest name text (11sp).
        switch (normalize(mode)) {
            case LIST:  return 15;
            case LARGE: return 16;
            case SMALL: return 11;
            case MEDIUM:
            default:    return 12;
        }
    }

    /** Price / stock / badge meta size, sp. */
    public static int metaSp(String mode) {
        switch (normalize(mode)) {
            case LIST:  return 13;
            case LARGE: return 14;
            case SMALL: return 10;
            case MEDIUM:
            default:    return 12;
        }
    }

    /** Lang key for the selector label, e.g. {@code view_medium}. */
    public static String labelKey(String mode) { return "view_" + normalize(mode); }
}
