/*
 * Text and list rules of the reports screen and its image/text prints: the custom range label, the
 * Lang key of a fixed period, the check a picked range must pass, and which low-stock items are
 * listed and how many the server left out.
 */
package com.talvivia.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportLines {
    private ReportLines() {}

    /** "from → to" as picked (yyyy-MM-dd), with Bengali digits when bn. */
    public static String formatRange(String from, String to, boolean bn) {
        return DueReminder.digits(from + " → " + to, bn);
    }

    /** Chip key of a fixed period: today, month or all; anything else reads as today. */
    public static String periodLabelKey(String period) {
        if ("month".equals(period)) return "report_period_month";
        if ("all".equals(period)) return "report_period_all";
        return "report_period_today";
    }

    /** Both ends are real yyyy-MM-dd dates and from is not after to. */
    public static boolean isValidRange(String from, String to) {
        return isDate(from) && isDate(to) && from.compareTo(to) <= 0;
    }

    private static boolean isDate(String s) {
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        try { f.parse(s); return true; } catch (Exception e) { return false; }
    }

    /** The object entries of report.low_stock, all of them, in server order. */
    public static List<JSONObject> lowStockShown(JSONObject report) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray low = report == null ? null : report.optJSONArray("low_stock");
        if (low != null) for (int i = 0; i < low.length(); i++) {
            JSONObject o = low.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    /**
     * Low-stock items the server counted ({@code low_stock_count}) but did not send in low_stock;
     * 0 when the count is absent or not above the list length.
     */
    public static int lowStockHidden(JSONObject report) {
        if (report == null) return 0;
        JSONArray low = report.optJSONArray("low_stock");
        int listed = low == null ? 0 : low.length();
        return Math.max(0, report.optInt("low_stock_count", listed) - listed);
    }
}
