/*
 * Lists customers with a debounced search. Rows are drawn from the LocalDb mirror at once and,
 * when online, replaced by the customers.php reply for the same search. The boolean extra
 * "due_only" (the due_ledger tile) keeps only customers whose balance is above zero. A row opens
 * CustomerDetailActivity; with the "ledger" permission an add button opens CustomerEditActivity
 * in create mode. The list reloads when the activity resumes.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Customer list / due ledger — local mirror first, then customers.php; tap for the profile. */
public class CustomersActivity extends BaseActivity {
    private LinearLayout listBox;
    private EditText etSearch;
    private boolean dueOnly;
    private boolean resumed;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dueOnly = getIntent() != null && getIntent().getBooleanExtra("due_only", false);
        scaffold(dueOnly ? "📕 " + Lang.t(this, "due_ledger") : "👥 " + Lang.t(this, "customer_list"), true, true);
        addDistPinBar();

        etSearch = Ui.searchField(this, this::load);
        body.addView(etSearch);
        body.addView(Ui.spacer(this, 8));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        // Id 0 opens the edit screen in create mode.
        if (Prefs.hasPerm(this, "ledger")) {
            Button add = Ui.btn(this, "➕ " + Lang.t(this, "v357_new_customer"), true);
            add.setOnClickListener(v -> {
                Intent i = new Intent(this, CustomerEditActivity.class);
                i.putExtra(CustomerEditActivity.EXTRA_ID, 0L); startActivity(i);
            });
            body.addView(Ui.spacer(this, 8));
            body.addView(add, Ui.matchWrap(4));
        }
        load("");
    }

    @Override protected void onResume() {
        super.onResume();
        // Skips the first resume, which follows onCreate's own load.
        if (resumed && listBox != null) load(currentQuery());
        resumed = true;
    }

    private String currentQuery() { return etSearch == null ? "" : etSearch.getText().toString().trim(); }

    private void load(String q) {
        show(LocalDb.get(this).listCustomers(q));
        if (!ApiClient.isOnline(this)) return;
        ApiClient.get(this, "customers.php" + (q.isEmpty() ? "" : "?q=" + Uri.encode(q)), new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                // A reply for an older search is dropped so it cannot replace newer rows.
                if (!q.equals(currentQuery())) return;
                JSONArray items = data.optJSONArray("items");
                if (items == null) return;
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o != null) list.add(o);
                }
                show(list);
            }
            // The local rows stay when the server cannot be reached.
            @Override public void onErr(String msg) {}
        });
    }

    private void show(List<JSONObject> customers) {
        listBox.removeAllViews();
        for (JSONObject o : customers) {
            if (dueOnly && o.optDouble("balance", 0) <= 0) continue;
            listBox.addView(rowView(o));
        }
        if (listBox.getChildCount() == 0)
            listBox.addView(dueOnly
                    ? Ui.emptyState(this, Lang.t(this, "due_ledger_empty"), "")
                    : Ui.emptyState(this, Lang.t(this, "customer_empty_title"), Lang.t(this, "customer_empty_hint")));
    }

    /** Customer row: name + mobile/address; balance on the right (red when due, green when advance). */
    private View rowView(final JSONObject o) {
        LinearLayout row = Ui.card(this);
        LinearLayout top = Ui.row(this);
        LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
        left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        left.addView(Ui.tv(this, o.optString("name", ""), 15f, Ui.INK, true));
        String sub = (o.optString("mobile", "") + " " + o.optString("address", "")).trim();
        if (!sub.isEmpty()) left.addView(Ui.tv(this, sub, 13f, Ui.MUTED, false));
        top.addView(left);
        double bal = o.optDouble("balance", 0);
        top.addView(Ui.tv(this, Ui.moneyL(this, bal), 15f, bal > 0 ? Ui.RED : bal < 0 ? Ui.GREEN : Ui.MUTED, true));
        row.addView(top);
        // Customers created offline carry a negative temporary id that the server does not know.
        final long id = o.optLong("id", 0);
        if (id > 0) {
            row.setOnClickListener(v -> {
                Intent i = new Intent(this, CustomerDetailActivity.class);
                i.putExtra(CustomerDetailActivity.EXTRA_ID, id); startActivity(i);
            });
        }
        row.setLayoutParams(Ui.matchWrap(4));
        return row;
    }
}
