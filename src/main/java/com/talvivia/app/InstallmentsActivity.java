/*
 * Fetches installment plans from installments.php through a cached API call and shows one card per
 * plan. Each card opens InstallmentDetailActivity with that plan's id. onCreate builds the list
 * container and loads once. onResume reloads only once the list already holds content. When the
 * data comes from the cache, an orange staleness caption appears above the rows.
 */
package com.talvivia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class InstallmentsActivity extends BaseActivity {

    private LinearLayout listBox;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold("💳 " + Lang.t(this, "installments"), true, true);
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        load();
    }

    /**
     * The child-count check skips the onResume that follows onCreate, whose load is still in
     * flight. Later resumes, such as returning from the detail screen, find rows or an error line
     * in the list and refetch.
     */
    @Override protected void onResume() { super.onResume(); if (listBox != null && listBox.getChildCount() > 0) load(); }

    private void load() {
        // getCached is given 60000 ms. When the callback reports cached=true, its timestamp feeds
        // SyncEngine.staleCaption for the caption line.
        ApiClient.getCached(this, "installments.php", 60000L, new ApiClient.CachedCb() {
            public void onOk(org.json.JSONObject r, boolean cached, long ts) {
                // Both callbacks clear the list first, so a reload replaces the rows instead of
                // appending to them.
                listBox.removeAllViews();
                if (cached) listBox.addView(Ui.tv(InstallmentsActivity.this, SyncEngine.staleCaption(InstallmentsActivity.this, ts), 12, 0xFFEF6C00, false));
                org.json.JSONArray arr = r.optJSONArray("items");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONObject p = arr.optJSONObject(i);
                    if (p != null) listBox.addView(rowView(p));
                }
                // The count includes the stale caption, so the empty state appears only for a
                // fresh response with no usable items.
                if (listBox.getChildCount() == 0) listBox.addView(Ui.emptyState(InstallmentsActivity.this, Lang.t(InstallmentsActivity.this, "ax_214e5604"), Lang.t(InstallmentsActivity.this, "ax_0e594c10")));
            }
            public void onErr(String error) {
                listBox.removeAllViews();
                listBox.addView(Ui.tv(InstallmentsActivity.this, error, 14, Ui.RED, false));
            }
        });
    }

    private View rowView(org.json.JSONObject p) {
        LinearLayout c = Ui.card(this);
        boolean done = p.optBoolean("done", false), od = p.optBoolean("overdue", false);
        // Done takes precedence over overdue, so a finished plan that is also flagged overdue
        // still shows the done label.
        String status = done ? Lang.t(this, "ax_56aaafe8") : (od ? Lang.t(this, "ax_00c1e488") : Lang.t(this, "ax_5f348750"));
        c.addView(Ui.tv(this, p.optString("customer_name", "") + "  ·  " + status, 15, Ui.INK, true));
        c.addView(Ui.tv(this, "📱 " + p.optString("customer_mobile", "") + Lang.t(this, "ax_c3ae79e0") + p.optLong("sale_id", 0), 13, Ui.MUTED, false));
        c.addView(Ui.tv(this, Lang.t(this, "ax_da968ed7") + Ui.money(p.optDouble("total", 0)) + Lang.t(this, "ax_a1471061") + Ui.money(p.optDouble("paid", 0)) + Lang.t(this, "ax_bfd64088") + Ui.money(p.optDouble("remaining", 0)), 13, Ui.INK, false));
        // The due date and schedule line appear only for unfinished plans.
        if (!done) c.addView(Ui.tv(this, Lang.t(this, "ax_930f9a30") + p.optString("next_due", "") + "  ·  " + p.optInt("installments_count", 0) + Lang.t(this, "ax_0506b787") + p.optInt("interval_days", 0) + Lang.t(this, "ax_5f24eff3"), 13, Ui.MUTED, false));
        // A plan without an id is sent with plan_id 0.
        c.setOnClickListener(vVal -> { Intent i = new Intent(this, InstallmentDetailActivity.class); i.putExtra("plan_id", p.optLong("id", 0)); startActivity(i); });
        c.setLayoutParams(Ui.matchWrap(4)); return c;
    }
}
