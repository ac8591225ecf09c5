/*
 * Shows the paged purchases ledger from purchases.php and a read-only detail dialog for one
 * purchase. load(page, append) either replaces listBox contents or adds the next page below, and
 * moreBtn tracks the single load-more button so each page removes the old one before adding its
 * own. Tapping a row with a positive id fetches that purchase and shows its lines and payment
 * totals in a scrollable AlertDialog. A button opening PurchaseCreateActivity appears only with
 * the purchases permission.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchasesActivity extends BaseActivity {
    /**
     * Holds the purchase rows, the empty state, error lines and the load-more button.
     */
    private LinearLayout listBox;
    /**
     * Current load-more button, or null once a page reports no more; both callbacks in load keep
     * it in step.
     */
    private Button moreBtn;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaffold("🧾 " + Lang.t(this, "purchases_ledger"), true, true);
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        // Button that opens PurchaseCreateActivity, shown only with the purchases permission
        if (Prefs.hasPerm(this, "purchases")) {
            Button regBtn = Ui.btn(this, Lang.t(this, "ax_5e971679"), true);
            regBtn.setOnClickListener(v -> startActivity(new Intent(this, com.talvivia.app.PurchaseCreateActivity.class)));
            body.addView(Ui.spacer(this, 8)); body.addView(regBtn, Ui.matchWrap(4));
        }
        load(1, false);
    }
    /**
     * Skips the reload while listBox has no children, avoiding a second request before onCreate's
     * first result is shown; later resumes, such as returning from PurchaseCreateActivity, refresh
     * page one.
     */
    @Override protected void onResume() { super.onResume(); if (listBox != null && listBox.getChildCount() > 0) load(1, false); }
    private void load(final int page, final boolean append) {
        ApiClient.get(this, "purchases.php?page=" + page, new ApiClient.Cb() {
            @Override public void onOk(JSONObject json) {
                // Page one replaces the rows; appended pages keep earlier rows and add below them.
                if (!append) listBox.removeAllViews();
                JSONArray items = json.optJSONArray("items");
                if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null) listBox.addView(rowView(item)); }
                // Shown only when nothing was added at all, so an appended page never shows it
                // because earlier rows remain.
                if (listBox.getChildCount() == 0) listBox.addView(Ui.emptyState(PurchasesActivity.this, Lang.t(PurchasesActivity.this, "ax_06f96504"), Lang.t(PurchasesActivity.this, "ax_39164f34")));
                if (json.optBoolean("has_more", false)) {
                    // Removes the previous button so exactly one sits at the end of the list.
                    if (moreBtn != null) listBox.removeView(moreBtn);
                    final Button button = Ui.btn(PurchasesActivity.this, Lang.t(PurchasesActivity.this, "load_more"), false);
                    moreBtn = button;
                    // Hiding instead of removing lets onErr show the same button again if the next
                    // page fails.
                    button.setOnClickListener(vv -> { button.setVisibility(View.GONE); load(page + 1, true); });
                    listBox.addView(button, Ui.matchWrap(4));
                } else moreBtn = null;
            }
            // A first-page error clears the list and forgets the button; an append error keeps
            // earlier rows and shows the button again; either way the message is added at the end.
            @Override public void onErr(String err) { if (!append) { listBox.removeAllViews(); moreBtn = null; } else if (moreBtn != null) moreBtn.setVisibility(View.VISIBLE); listBox.addView(Ui.tv(PurchasesActivity.this, err, 14, Ui.RED, false)); }
        });
    }
    private View rowView(final JSONObject p) {
        LinearLayout row = Ui.card(this);
        LinearLayout top = Ui.row(this);
        TextView date = Ui.tv(this, p.optString("purchase_date", "") + "  ·  " + p.optString("supplier_name", ""), 14, Ui.INK, true);
        date.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(date);
        top.addView(Ui.tv(this, Ui.money(p.optDouble("total", 0)), 15, Ui.GREEN, true));
        row.addView(top);
        double due = p.optDouble("due", 0);
        // When due is above zero the line shows the due amount in red; otherwise a different label
        // in muted colour.
        row.addView(Ui.tv(this, Lang.t(this, "ax_4a132fd9") + p.optString("buyer_name", "") + (due > 0 ? (Lang.t(this, "ax_bfd64088") + Ui.money(due)) : Lang.t(this, "ax_6c0fcf3a")), 13, due > 0 ? Ui.RED : Ui.MUTED, false));
        row.setLayoutParams(Ui.matchWrap(4));
        final long pid = p.optLong("id", 0);
        // Rows whose id is missing or 0 get no click handler and cannot open a detail.
        if (pid > 0) row.setOnClickListener(v -> showDetail(pid));
        return row;
    }
    private void showDetail(long id) {
        showProgress(Lang.t(this, "loading"));
        ApiClient.get(this, "purchases.php?id=" + id, new ApiClient.Cb() {
            @Override public void onOk(JSONObject json) {
                hideProgress();
                // A response without a purchase object shows a toast and no dialog.
                JSONObject p = json.optJSONObject("purchase"); if (p == null) { toastLong(Lang.t(PurchasesActivity.this, "purchase_no_lines")); return; }
                LinearLayout box = new LinearLayout(PurchasesActivity.this);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(Ui.dp(PurchasesActivity.this, 16), Ui.dp(PurchasesActivity.this, 12), Ui.dp(PurchasesActivity.this, 16), Ui.dp(PurchasesActivity.this, 8));
                box.addView(Ui.tv(PurchasesActivity.this, p.optString("purchase_date", "") + "  ·  " + p.optString("supplier_name", ""), 15, Ui.INK, true));
                String sm = p.optString("supplier_mobile", "");
                // The literal null text from a JSON null is treated like no mobile number.
                if (!sm.isEmpty() && !"null".equals(sm)) box.addView(Ui.tv(PurchasesActivity.this, "📱 " + sm, 13, Ui.MUTED, false));
                box.addView(Ui.tv(PurchasesActivity.this, Lang.t(PurchasesActivity.this, "ax_4a132fd9") + p.optString("buyer_name", ""), 13, Ui.MUTED, false));
                box.addView(Ui.spacer(PurchasesActivity.this, 8));
                JSONArray items = json.optJSONArray("items");
                if (items == null || items.length() == 0) box.addView(Ui.tv(PurchasesActivity.this, Lang.t(PurchasesActivity.this, "purchase_no_lines"), 13, Ui.MUTED, false));
                else for (int i = 0; i < items.length(); i++) { JSONObject it = items.optJSONObject(i); if (it == null) continue; box.addView(Ui.tv(PurchasesActivity.this, "• " + it.optString("name", "") + " × " + Ui.num(it.optDouble("qty", 0)) + " @ " + Ui.money(it.optDouble("cost_price", 0)) + " = " + Ui.money(it.optDouble("line_total", 0)), 13, Ui.INK, false)); }
                box.addView(Ui.spacer(PurchasesActivity.this, 8));
                double due2 = p.optDouble("due", 0);
                // Total, paid and due on one line, green when nothing is due and red otherwise.
                box.addView(Ui.tv(PurchasesActivity.this, Lang.t(PurchasesActivity.this, "ax_da968ed7") + Ui.money(p.optDouble("total", 0)) + Lang.t(PurchasesActivity.this, "ax_a1471061") + Ui.money(p.optDouble("paid", 0)) + Lang.t(PurchasesActivity.this, "ax_bfd64088") + Ui.money(due2), 14, due2 > 0 ? Ui.RED : Ui.GREEN, true));
                // Wrapped in a ScrollView so long line lists stay reachable inside the dialog.
                ScrollView sc = new ScrollView(PurchasesActivity.this); sc.addView(box);
                new AlertDialog.Builder(PurchasesActivity.this).setTitle(Lang.t(PurchasesActivity.this, "purchase_detail")).setView(sc).setPositiveButton(Lang.t(PurchasesActivity.this, "ok_btn"), null).show();
            }
            // The progress indicator is hidden on both paths so it never stays up after a failed
            // load.
            @Override public void onErr(String err) { hideProgress(); toastLong(err); }
        });
    }
}
