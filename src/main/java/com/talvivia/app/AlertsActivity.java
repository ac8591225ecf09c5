/*
 * Shows product alerts fetched by one GET: expired items, expiring items and items to reorder.
 * load fetches the data, and render clears the list and calls one builder per array. The
 * empty-state view appears only when none of the builders added anything. Each reorder card has a
 * button that opens the purchase screen with that product's id.
 */
package com.talvivia.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** لوحة تنبيهات: منتجات منتهية/تنتهي + أدنى مخزون. مصدر واحد (reports_v340.php?action=alerts). */
public class AlertsActivity extends BaseActivity {
    private LinearLayout listBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Requires the products permission; without it the screen closes before any layout or
        // request.
        if (!Prefs.hasPerm(this, "products")) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        scaffold("⚠️ " + Lang.t(this, "alerts_title"), true, true);
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        load();
    }

    private void load() {
        showProgress(Lang.t(this, "loading"));
        ApiClient.get(this, "reports_v340.php?action=alerts", new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) { hideProgress(); render(data); }
            @Override public void onErr(String message) {
                hideProgress(); listBox.removeAllViews();
                listBox.addView(Ui.tv(AlertsActivity.this, message, 14, Ui.RED, false));
            }
        });
    }

    private void render(JSONObject data) {
        listBox.removeAllViews();
        boolean any = false;
        // The |= operator still evaluates every call, so all three sections render; any only
        // records whether at least one of them was non-empty.
        any |= section(Lang.t(this, "alerts_expired"), data.optJSONArray("expired"), "expired");
        any |= section(Lang.t(this, "alerts_expiring"), data.optJSONArray("expiring"), "expiring");
        any |= reorderSection(data.optJSONArray("reorder"));
        if (!any) listBox.addView(Ui.emptyState(this, Lang.t(this, "alerts_empty"), ""));
    }

    private boolean section(String title, JSONArray arr, String kind) {
        if (arr == null || arr.length() == 0) return false;
        listBox.addView(Ui.tv(this, title + " (" + arr.length() + ")", 16,
                "expired".equals(kind) ? Ui.RED : 0xFFEF6C00, true));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i); if (p == null) continue;
            LinearLayout card = Ui.card(this);
            String expStr = p.optString("expiry_date", "");
            String name = p.optString("name", "");
            // The expiry is appended only when present and not the text "null", which optString
            // returns for a JSON null.
            if (!expStr.isEmpty() && !"null".equals(expStr))
                name += "  ·  " + Lang.t(this, "label_expiry") + Ui.digits(this, expStr);
            card.addView(Ui.tv(this, name, 15, Ui.INK, true));
            // isNull is also true for a missing key, so both cases show a dash instead of 0.
            double stock = p.isNull("stock") ? 0 : p.optDouble("stock", 0);
            String stockStr = p.isNull("stock") ? "—" : Ui.num(stock);
            card.addView(Ui.tv(this, Lang.t(this, "stock_sep_lbl") + stockStr, 13, Ui.MUTED, false));
            card.setLayoutParams(Ui.matchWrap(4));
            listBox.addView(card);
        }
        listBox.addView(Ui.spacer(this, 10));
        return true;
    }

    // «طلب شراء» : المنتجات تحت حدّ إعادة الطلب بزرّ يفتح شاشة المشتريات للمنتج.
    private boolean reorderSection(JSONArray arr) {
        if (arr == null || arr.length() == 0) return false;
        listBox.addView(Ui.tv(this, Lang.t(this, "alerts_reorder") + " (" + arr.length() + ")",
                16, Ui.GREEN, true));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i); if (p == null) continue;
            // A missing id becomes 0, and that 0 is still passed to the purchase screen.
            final long pid = p.optLong("id", 0);
            LinearLayout card = Ui.card(this);
            card.addView(Ui.tv(this, p.optString("name", ""), 15, Ui.INK, true));
            // Unlike the expiry sections, a missing stock or level shows as 0 here.
            double stock = p.optDouble("stock", 0), level = p.optDouble("reorder_level", 0);
            card.addView(Ui.tv(this, Lang.t(this, "stock_sep_lbl") + Ui.num(stock)
                    + "  ·  " + Lang.t(this, "reorder_level_lbl").split(" \\(")[0] + ": " + Ui.num(level),
                    13, Ui.MUTED, false));
            Button buy = Ui.btn(this, "🛒 " + Lang.t(this, "buy"), false);
            buy.setOnClickListener(v -> {
                // pid is captured per card, so each button opens the purchase screen for its own
                // product.
                Intent it = new Intent(this, PurchaseCreateActivity.class);
                it.putExtra("purchase_product_id", pid);
                startActivity(it);
            });
            card.addView(Ui.spacer(this, 6));
            card.addView(buy, Ui.matchWrap(4));
            card.setLayoutParams(Ui.matchWrap(4));
            listBox.addView(card);
        }
        listBox.addView(Ui.spacer(this, 10));
        return true;
    }
}
