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

    /** Same icons as the mode tiles in HomeTiles. */
    public static String iconFor(String mode) {
        if (mode == null) mode = "";
        switch (mode) {
            case "distribution": return "📦";
            case "parking":      return "🅿️";
            case "hospital":     return "🏥";
            case "park":         return "🎡";
            case "bus":          return "🚌";
            case "restaurant":   return "🍽️";
            default:             return "🏪";
        }
    }

    /** Mode name through the same Lang keys as the mode tiles; an unknown mode shows as stored. */
    public static String displayName(Context ctx, String mode) {
        if (mode == null || mode.isEmpty()) mode = "general";
        switch (mode) {
            case "general":      return Lang.t(ctx, "demo_mode_general");
            case "restaurant":   return Lang.t(ctx, "restaurant_mode");
            case "distribution": return Lang.t(ctx, "distribution_title");
            case "parking":      return Lang.t(ctx, "parking_title");
            case "hospital":     return Lang.t(ctx, "hospital_title");
            case "park":         return Lang.t(ctx, "park_title");
            case "bus":          return Lang.t(ctx, "bus_title");
            default:             return mode;
        }
    }
}
