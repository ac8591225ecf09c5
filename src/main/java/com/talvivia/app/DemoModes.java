/*
 * The sub-app modes a demo shop or a locked shop runs in (distribution, parking, hospital, park,
 * bus, besides general and restaurant): which hub screen Home hands each one to, and its icon and
 * name for Home's demo card.
 */
package com.talvivia.app;

import android.content.Context;

public final class DemoModes {
    private DemoModes() {}

    /**
     * Hub activity of a mode Home redirects. Home redirects every mode other than "", general and
     * restaurant, so nothing here may return HomeActivity: an unknown mode opens the sell screen.
     */
    public static Class<?> hubFor(String mode) {
        if (mode == null) mode = "";
        switch (mode) {
            case "distribution": return DistributionActivity.class;
            case "parking":      return ParkingActivity.class;
            case "hospital":     return HospitalActivity.class;
            case "park":         return ParkActivity.class;
            case "bus":          return BusActivity.class;
            default:             return PosActivity.class;
        }
    }

    /** A hub mode's own tile in HomeTiles, which holds its icon and label key; null for the others. */
    private static HomeTiles.Def tile(String mode) {
        return hubFor(mode) == PosActivity.class ? null : HomeTiles.byKey(mode);
    }

    /** The mode tile's icon; restaurant and general (or unknown) have their own. */
    public static String iconFor(String mode) {
        if ("restaurant".equals(mode)) return "🍽️";
        HomeTiles.Def d = tile(mode);
        return d == null ? "🏪" : d.icon;
    }

    /** Mode name through the mode tile's Lang key; an unknown mode shows as stored. */
    public static String displayName(Context ctx, String mode) {
        if (mode == null || mode.isEmpty() || "general".equals(mode)) return Lang.t(ctx, "demo_mode_general");
        if ("restaurant".equals(mode)) return Lang.t(ctx, "restaurant_mode");
        HomeTiles.Def d = tile(mode);
        return d == null ? mode : Lang.t(ctx, d.labelKey);
    }
}
