/*
 * Lists suppliers from suppliers.php, with a search box whose typing triggers debounced reloads
 * and a cached response marked by a stale banner. Each row shows the supplier's balance. When the
 * user holds the "suppliers" permission, a row can open its detail screen, offer a pay button if
 * money is owed, and the list offers an add button. The list reloads when the activity resumes or
 * after a payment.
 */
package com.talvivia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** Supplier management list — debounced search + add + inline "Pay due" (supplier_payment.php) + tap for
 *  details. */
public class SuppliersActivity extends BaseActivity {
    private LinearLayout listBox;
    private EditText etSearch;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaffold("🚚 " + Lang.t(this, "suppliers"), true, true);

        etSearch = Ui.searchField(this, this::load);
        body.addView(etSearch);
        body.addView(Ui.spacer(this, 8));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        // Adding requires the same "suppliers" permission as paying and opening details. The edit
        // screen is given id 0 for the add case.
        if (Prefs.hasPerm(this, "suppliers")) {
            Button add = Ui.btn(this, "➕ " + Lang.t(this, "new_supplier"), true);
            add.setOnClickListener(v -> {
                Intent i = new Intent(this, SupplierEditActivity.class);
                i.putExtra("supplier_id", 0L); startActivity(i);
            });
            body.addView(Ui.spacer(this, 8));
            body.addView(add, Ui.matchWrap(4));
        }
        load("");
    }

    @Override protected void onResume() {
        super.onResume();
        // Skips the reload while the list is still empty, which avoids a second request right
        // after onCreate's load. When returning from another screen, it reloads with the current
        // search text.
        if (listBox != null && listBox.getChildCount() > 0) load(etSearch == null ? "" : etSearch.getText().toString().trim());
    }

    private void load(String q) {
        // The query is URL-encoded and an empty query sends no parameter. 60000 ms is passed to
        // getCached as the cache age.
        ApiClient.getCached(this, "suppliers.php" + (q.isEmpty() ? "" : "?q=" + Uri.encode(q)),
                60000L, new ApiClient.CachedCb() {
            @Override public void onOk(JSONObject data, boolean fromCache, long cachedAt) {
                // A reply for an older search is dropped so it cannot replace newer rows.
                if (!q.equals(etSearch.getText().toString().trim())) return;
                listBox.removeAllViews();
                if (fromCache) {       // stale-data banner when served from cache
                    listBox.addView(Ui.tv(SuppliersActivity.this,
                            SyncEngine.staleCaption(SuppliersActivity.this, cachedAt), 12f, 0xFFEF6C00, false));
                }
                JSONArray items = data.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.optJSONObject(i);
                        if (o != null) listBox.addView(rowView(o));
                    }
                }
                // A cached result always adds the stale banner first, so a single child then means
                // no supplier rows and the empty state is shown.
                if (listBox.getChildCount() == 0 || (fromCache && listBox.getChildCount() == 1))
                    listBox.addView(Ui.emptyState(SuppliersActivity.this,
                            Lang.t(SuppliersActivity.this, "supplier_empty_title"),
                            Lang.t(SuppliersActivity.this, "supplier_empty_hint")));
            }
            @Override public void onErr(String msg) {
                // On error, any previous rows are replaced by the message in red.
                if (!q.equals(etSearch.getText().toString().trim())) return;
                listBox.removeAllViews();
                listBox.addView(Ui.tv(SuppliersActivity.this, msg, 14f, Ui.RED, false));
            }
        });
    }

    /** Supplier row: name + mobile/address ; due (red when owed). If there's a due, an inline "Pay due"
     *  opens the payment dialog. */
    private View rowView(final JSONObject o) {
        LinearLayout row = Ui.card(this);
        LinearLayout top = Ui.row(this);
        LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
        left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        left.addView(Ui.tv(this, o.optString("name", ""), 15f, Ui.INK, true));
        String sub = (o.optString("mobile", "") + " " + o.optString("address", "")).trim();
        left.addView(Ui.tv(this, sub, 13f, Ui.MUTED, false));
        top.addView(left);
        // A missing balance counts as 0. Only a positive balance is shown red; zero and negative
        // balances are green.
        final double due = o.optDouble("balance", 0);
        top.addView(Ui.tv(this, Ui.money(due), 15f, due > 0 ? Ui.RED : Ui.GREEN, true));
        row.addView(top);

        // The pay button appears only when something is owed and the user has the permission.
        if (due > 0 && Prefs.hasPerm(this, "suppliers")) {
            Button pay = Ui.btn(this, Lang.t(this, "supplier_pay"), false);
            pay.setOnClickListener(v -> showPayDialog(o, due));
            row.addView(pay);
        }
        if (Prefs.hasPerm(this, "suppliers")) {
            row.setOnClickListener(v -> {   // tap anywhere → details
                Intent i = new Intent(this, SupplierDetailActivity.class);
                i.putExtra("supplier_detail_id", o.optLong("id", 0)); startActivity(i);
            });
        }
        row.setLayoutParams(Ui.matchWrap(4));
        return row;
    }

    /** Shared dialog: refresh the list after payment. */
    private void showPayDialog(final JSONObject o, double due) {
        // The new balance passed to the callback is not used; the list is re-fetched with the
        // current search so every row reflects the server.
        SupplierPayDialog.show(this, o, due, newDue -> {
            final String cur = etSearch == null ? "" : etSearch.getText().toString().trim();
            load(cur);
        });
    }
}
