/*
 * Records stock written off (damaged, expired, lost) against wastage.php and lists the recent
 * entries under the form. The product comes from the shared product picker, then a quantity and a
 * reason. A successful save lowers the product's stock in the local mirror by the same quantity,
 * clears the form and reloads the list. Needs the "products" permission.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Wastage — write stock off (product, qty, reason) and list recent write-offs. API-only. */
public class WastageActivity extends BaseActivity {
    private LinearLayout listBox;
    private TextView pick;
    private EditText qty, reason;
    /**
     * A productId of 0 means no product is picked; save() refuses anything not above 0, and a
     * successful save sets it back to 0.
     */
    private long productId; private String productName = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The permission check runs before scaffold, so a user without "products" gets a toast and
        // the screen closes before any view is built.
        if (!Prefs.hasPerm(this, "products")) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        scaffold("🗑️ " + Lang.t(this, "wastage"), true, true);

        LinearLayout form = Ui.card(this);
        pick = Ui.tv(this, Lang.t(this, "product_pick_title"), 15f, Ui.INK, false);
        pick.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        // Each pick replaces the earlier product and relabels the picker row.
        pick.setOnClickListener(v -> Pickers.showProductPicker(this, Pickers.PRICE_STOCK, false, p -> {
            productId = p.optLong("id", 0); productName = p.optString("name", "");
            pick.setText("📦 " + productName);
        }));
        form.addView(pick);
        qty = Ui.etNum(this, Lang.t(this, "wastage_qty"));
        form.addView(qty);
        reason = Ui.et(this, Lang.t(this, "wastage_reason"));
        form.addView(reason);
        Button save = Ui.btn(this, Lang.t(this, "wastage_save"), true);
        save.setOnClickListener(v -> save());
        form.addView(save, Ui.matchWrap(4));
        body.addView(form, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 10));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        load();
    }

    private void save() {
        // Text that does not parse becomes 0, e.g. "abc" gives 0, which the quantity check below
        // rejects.
        final double q = Ui.parseDouble(qty.getText().toString(), 0);
        // The product is checked before the quantity, so an empty form reports the missing product
        // first.
        if (productId <= 0) { toastLong(Lang.t(this, "product_pick_title")); return; }
        if (q <= 0) { toastLong(Lang.t(this, "qty_invalid")); return; }
        // The id is copied so the reply lowers the stock of the product that was sent, even if the
        // user picks another before it arrives.
        final long pid = productId;
        JSONObject req = new JSONObject();
        // A failed put is ignored and the request goes out with the fields that did go in.
        try { req.put("product_id", pid); req.put("qty", q); req.put("reason", reason.getText().toString().trim()); } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "saving"));
        ApiClient.postWithCode(this, "wastage.php", req, (code, d, err, stale) -> {
            hideProgress();
            // On any status other than 200 the form is left filled so the user can retry; a null
            // error shows an empty toast.
            if (code != 200) { toastLong(err == null ? "" : err); return; }
            // The local stock drops by the written-off quantity, e.g. 2.5 taken from 10 leaves
            // 7.5; if this fails, the toast, reset and reload still run.
            try { LocalDb.get(this).adjustStock(pid, -q); } catch (Throwable ignored) {}
            toastLong(Lang.t(this, "wastage_saved"));
            productId = 0; productName = "";
            pick.setText(Lang.t(this, "product_pick_title"));
            qty.setText(""); reason.setText("");
            load();
        });
    }

    private void load() {
        // The loading line stays until the reply clears the list.
        listBox.removeAllViews(); listBox.addView(Ui.tv(this, Lang.t(this, "loading"), 14f, Ui.MUTED, false));
        ApiClient.getWithCode(this, "wastage.php", (code, d, err, stale) -> {
            listBox.removeAllViews();
            // A failed call or missing body replaces the list with the error text in red.
            if (code != 200 || d == null) { listBox.addView(Ui.tv(this, err == null ? "" : err, 14f, Ui.RED, false)); return; }
            JSONArray a = d.optJSONArray("items");
            if (a == null || a.length() == 0) { listBox.addView(Ui.tv(this, Lang.t(this, "wastage_empty"), 14f, Ui.MUTED, false)); return; }
            for (int i = 0; i < a.length(); i++) {
                // Entries that are not JSON objects are skipped.
                JSONObject o = a.optJSONObject(i); if (o == null) continue;
                LinearLayout c = Ui.card(this);
                LinearLayout top = Ui.row(this);
                TextView nm = Ui.tv(this, o.optString("product_name", ""), 15f, Ui.INK, true);
                // Zero width with weight 1 lets the name take the spare width and keeps the
                // quantity at the right edge.
                nm.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                top.addView(nm);
                top.addView(Ui.tv(this, "-" + Ui.num(o.optDouble("qty", 0)), 15f, Ui.RED, true));
                c.addView(top);
                // The trim drops the padding when the date or reason is empty; with both empty, no
                // subtitle is added.
                String sub = (o.optString("created_at", "") + "  " + o.optString("reason", "")).trim();
                if (!sub.isEmpty()) c.addView(Ui.tv(this, sub, 13f, Ui.MUTED, false));
                c.setLayoutParams(Ui.matchWrap(4));
                listBox.addView(c);
            }
        });
    }
}
