/*
 * Shows a kitchen timing report for a chosen date range. onCreate builds From and To fields that
 * default to seven days back and today, adds a button, and creates the results container. load
 * requests the report from the server and clears and redraws that container on every call. A
 * successful reply draws the total KOT count, then per-item and per-category average prep sections
 * through renderSection, then the busiest hours. When restaurant mode is off, only a note is shown
 * and no fields or container are created.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class KitchenAnalyticsActivity extends BaseActivity {

    private EditText etFrom, etTo;
    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold(Lang.t(this,"kitchen_analytics_title"), true, false);
        // Returning here leaves box null, which is why load checks it before reading the date
        // fields.
        if (!Prefs.isRestaurantEnabled(this)) {
            body.addView(Ui.tv(this, Lang.t(this,"kitchen_note"), 14, Ui.RED, false));
            return;
        }
        // A fixed US locale with yyyy-MM-dd keeps the default dates in one text format whatever
        // the device language.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        // Going back seven calendar days means the default range covers today and the seven days
        // before it.
        Calendar cal = Calendar.getInstance(); cal.add(Calendar.DAY_OF_MONTH, -7);
        String week = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
        etFrom = Ui.et(this, Lang.t(this,"v351_date_hint")); etFrom.setText(week);
        body.addView(Ui.labeledField(this, Lang.t(this,"kitchen_from"), etFrom));
        etTo = Ui.et(this, Lang.t(this,"v351_date_hint")); etTo.setText(today);
        body.addView(Ui.labeledField(this, Lang.t(this,"kitchen_to"), etTo));
        Button go = Ui.btn(this, Lang.t(this,"v351_view"), true);
        go.setOnClickListener(v -> load());
        body.addView(go, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 10));

        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        body.addView(box);
        // Runs the report once on open with the default range; the button reruns it with whatever
        // the fields hold.
        load();
    }

    private void load() {
        if (box == null) return;
        box.removeAllViews();
        // This loading line stays only until the callback clears the box.
        box.addView(Ui.tv(this, Lang.t(this,"v351_load"), 14, Ui.MUTED, false));
        // The trimmed field text is appended to the query as typed.
        String path = "kitchen_analytics.php?action=report&from=" + etFrom.getText().toString().trim()
                + "&to=" + etTo.getText().toString().trim();
        ApiClient.getWithCode(this, path, (code, o, err, set) -> {
            // Clears the loading line before drawing either the error or the report.
            box.removeAllViews();
            // Any non-200 status or missing body shows the error in red, or an empty line when no
            // error text was given.
            if (code != 200 || o == null) {
                box.addView(Ui.tv(this, err == null ? "" : err, 14, Ui.RED, false));
                return;
            }
            int totalKots = o.optInt("total_kots", 0);
            box.addView(Ui.tv(this, Lang.t(this,"kitchen_total_kots") + ": " + Ui.intL(this, totalKots), 16, Ui.GREEN, true));
            // With zero KOTs, the sections are skipped and only the no-data notice follows the
            // total.
            if (totalKots == 0) {
                box.addView(Ui.tv(this, Lang.t(this,"kitchen_no_data"), 14, Ui.MUTED, false));
                return;
            }
            // Item rows and category rows come from different arrays but share one row format, so
            // both go through renderSection.
            renderSection(Lang.t(this,"kitchen_by_item"), o.optJSONArray("avg_prep_minutes_by_item"));
            renderSection(Lang.t(this,"kitchen_by_category"), o.optJSONArray("by_category"));

            JSONArray busiest = o.optJSONArray("busiest_hours");
            if (busiest != null && busiest.length() > 0) {
                box.addView(Ui.tv(this, Lang.t(this,"kitchen_busiest_hours"), 15, Ui.INK, true));
                for (int i = 0; i < busiest.length(); i++) {
                    JSONObject h = busiest.optJSONObject(i);
                    // Entries that are not objects are skipped, and missing fields show as 0.
                    if (h == null) continue;
                    box.addView(Ui.tv(this,
                            Ui.intL(this, h.optInt("hour", 0)) + ":00  ·  "
                                    + Lang.t(this,"kitchen_kot_count") + ": "
                                    + Ui.intL(this, h.optInt("kot_count", 0)),
                            14, Ui.INK, false));
                }
                box.addView(Ui.spacer(this, 10));
            }
            // The note closes every report that had at least one KOT.
            box.addView(Ui.tv(this, Lang.t(this,"kitchen_note"), 12, Ui.MUTED, false));
        });
    }

    /**
     * Appends a titled block to box with one row per object in rows. A missing or empty array adds
     * nothing, not even the heading.
     */
    private void renderSection(String title, JSONArray rows) {
        if (rows == null || rows.length() == 0) return;
        box.addView(Ui.tv(this, title, 15, Ui.INK, true));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            int kots = r.optInt("kot_count", 0);
            // A supplied avg_minutes is used directly. Otherwise V351Logic.avgPrepMinutes derives
            // the average from total_minutes and the row's kot_count.
            double avg = r.has("avg_minutes")
                    ? r.optDouble("avg_minutes", 0)
                    : V351Logic.avgPrepMinutes(r.optDouble("total_minutes", 0), kots);
            LinearLayout line = Ui.row(this);
            String label = r.optString("name", "");
            // The label falls back to category when name is missing or empty.
            if (label.isEmpty()) label = r.optString("category", "");
            TextView name = Ui.tv(this, label, 14, Ui.INK, false);
            // Zero width with weight 1 lets the label take the leftover row width, which pushes
            // the average and count to the right.
            name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            line.addView(name);
            line.addView(Ui.tv(this, Lang.t(this,"kitchen_avg_minutes") + " " + Ui.num(avg)
                            + "  ·  " + Ui.intL(this, kots),
                    14, Ui.INK, false));
            box.addView(line);
        }
        box.addView(Ui.spacer(this, 10));
    }
}
