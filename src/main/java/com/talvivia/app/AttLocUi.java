/*
 * Adds where a shift was checked in (and, once closed, checked out) under its row on Home's
 * attendance card and on the staff screen. The coordinates are the lat/lng the app posted to
 * attendance_toggle.php, stored by the server per shift as check_in_lat/check_in_lng and
 * check_out_lat/check_out_lng; a side without both numbers adds no row.
 */
package com.talvivia.app;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONObject;

public final class AttLocUi {
    private AttLocUi() {}

    public static void addLocationRows(Activity ctx, LinearLayout into, JSONObject shift, boolean closed) {
        addRow(ctx, into, shift, "check_in", "att_loc_in");
        if (closed) addRow(ctx, into, shift, "check_out", "att_loc_out");
    }

    private static void addRow(Activity ctx, LinearLayout into, JSONObject s, String side, String labelKey) {
        String lat = side + "_lat", lng = side + "_lng";
        if (s == null || s.isNull(lat) || s.isNull(lng)) return;
        double la = s.optDouble(lat), lo = s.optDouble(lng);
        if (Double.isNaN(la) || Double.isNaN(lo)) return;
        into.addView(Ui.tv(ctx, "   📍 " + Lang.t(ctx, labelKey) + ": "
                + String.format(Locale.US, "%.5f, %.5f", la, lo), 12, Ui.MUTED, false));
    }
}
