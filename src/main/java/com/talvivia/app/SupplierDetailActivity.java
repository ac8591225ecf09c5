/*
 * Shows one supplier, fetched from supplier.php by id. render() clears and rebuilds the whole body
 * from the response: a header card with the balance, Pay and Edit buttons, then a card per
 * purchase and per payment. load() is the only fetch-and-redraw path. It runs from onCreate, on
 * every later onResume so edits made in SupplierEditActivity appear on return, and after the
 * payment dialog finishes. supplierJson and balance keep the last rendered values for the Pay
 * button.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

// Supplier detail: header, pay/edit actions, purchases and payment history.
public class SupplierDetailActivity extends BaseActivity {

    public static final String EXTRA_ID = "supplier_detail_id";

    /**
     * Stays 0 when the extra is missing, and the request is then still sent with id=0.
     */
    private long supplierId = 0;
    private org.json.JSONObject supplierJson = null;
    private double balance = 0;
    /**
     * onResume also runs right after onCreate on first start; this flag stops that pass from
     * firing a second request.
     */
    private boolean resumedOnce = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permission is checked before the screen is built. finish() plus return ensures no
        // request is made.
        if (!Prefs.hasPerm(this, "suppliers")) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        supplierId = (getIntent() == null) ? 0 : getIntent().getLongExtra(EXTRA_ID, 0);
        scaffold("🚚 " + Lang.t(this, "supplier_detail_title"), /*back*/true, /*menu*/false);
        load();
    }

    @Override protected void onResume() {
        super.onResume();
        // Skip first fire — onCreate already started the initial load().
        if (resumedOnce) load();
        resumedOnce = true;
    }

    private void load() {
        showProgress(Lang.t(this, "loading"));
        ApiClient.get(this, "supplier.php?id=" + supplierId, new ApiClient.Cb() {
            @Override public void onOk(org.json.JSONObject resp) {
                hideProgress();
                render(resp);
            }
            @Override public void onErr(String msg) {
                hideProgress();
                // On error the previous content is replaced by the message in red, so stale data
                // is not left on screen.
                body.removeAllViews();
                body.addView(Ui.tv(SupplierDetailActivity.this, msg, 15, Ui.RED, false));
            }
        });
    }

    private void render(org.json.JSONObject resp) {
        body.removeAllViews();
        org.json.JSONObject sup = resp.optJSONObject("supplier");
        // With no supplier object the body stays empty, since it was cleared above, and
        // supplierJson and balance keep their previous values.
        if (sup == null) return;
        supplierJson = sup;
        balance = resp.optDouble("balance", 0);

        // Header
        LinearLayout head = Ui.card(this);
        head.addView(Ui.tv(this, sup.optString("name", ""), 19, Ui.GREEN, true));
        head.addView(Ui.tv(this, "📱 " + sup.optString("mobile", ""), 14, Ui.INK, false));
        String addr = sup.optString("address", "");
        if (!addr.isEmpty()) head.addView(Ui.tv(this, "🏠 " + addr, 13, Ui.MUTED, false));
        head.addView(Ui.tv(this, Lang.t(this, "supplier_due_lbl") + Ui.money(balance), 17,
                balance > 0 ? Ui.RED : Ui.GREEN, true));
        body.addView(head);
        body.addView(Ui.spacer(this, 10));

        // Action buttons: Pay + Edit
        Button pay = Ui.btn(this, Lang.t(this, "supplier_pay"), true);
        // Uses the fields, so the dialog gets the latest rendered supplier and balance. Its
        // completion argument is ignored and the screen always reloads.
        pay.setOnClickListener(v -> SupplierPayDialog.show(this, supplierJson, balance, onDone -> load()));
        body.addView(pay, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 8));
        Button edit = Ui.btn(this, "✏️ " + Lang.t(this, "edit_supplier"), false);
        // Passing name, mobile and address as extras makes SupplierEditActivity fill the form
        // directly instead of fetching, because it fetches only when the name extra is absent.
        edit.setOnClickListener(v -> {
            android.content.Intent i = new android.content.Intent(this, SupplierEditActivity.class);
            i.putExtra(SupplierEditActivity.EXTRA_ID, supplierId);
            i.putExtra(SupplierEditActivity.EXTRA_NAME, sup.optString("name", ""));
            i.putExtra(SupplierEditActivity.EXTRA_MOBILE, sup.optString("mobile", ""));
            i.putExtra(SupplierEditActivity.EXTRA_ADDRESS, sup.optString("address", ""));
            startActivity(i);
        });
        body.addView(edit, Ui.matchWrap(4));

        // Purchases
        org.json.JSONArray purchases = resp.optJSONArray("purchases");
        if (purchases != null && purchases.length() > 0) {
            body.addView(Ui.spacer(this, 10));
            body.addView(Ui.tv(this, Lang.t(this, "supplier_purchases_title"), 16, Ui.GREEN, true));
            for (int i = 0; i < purchases.length(); i++) {
                org.json.JSONObject p = purchases.optJSONObject(i);
                // Null array entries are skipped. Missing fields fall back to an empty string or
                // 0, so a card still renders.
                if (p == null) continue;
                LinearLayout card = Ui.card(this);
                card.addView(Ui.tv(this,
                        p.optString("purchase_date", "") + "  ·  #" + p.optLong("id", 0), 14, Ui.INK, true));
                card.addView(Ui.tv(this,
                        Lang.t(this, "total_lbl") + ": " + Ui.money(p.optDouble("total", 0)) +
                        "  ·  " + Lang.t(this, "paid_lbl") + ": " + Ui.money(p.optDouble("paid", 0)) +
                        "  ·  " + Lang.t(this, "due_lbl") + ": " + Ui.money(p.optDouble("due", 0)),
                        13, Ui.MUTED, false));
                card.setLayoutParams(Ui.matchWrap(4));
                body.addView(card);
            }
        }

        // Payment history
        org.json.JSONArray payments = resp.optJSONArray("payments");
        if (payments != null && payments.length() > 0) {
            body.addView(Ui.spacer(this, 10));
            body.addView(Ui.tv(this, Lang.t(this, "payment_history_title"), 16, Ui.GREEN, true));
            for (int i = 0; i < payments.length(); i++) {
                org.json.JSONObject p = payments.optJSONObject(i);
                if (p == null) continue;
                LinearLayout card = Ui.card(this);
                card.addView(Ui.tv(this, p.optString("payment_date", "") + "  ·  " +
                        Ui.money(p.optDouble("amount", 0)), 14, Ui.INK, true));
                String note = p.optString("note", "");
                // The note and separator are prefixed only when a note exists. For example, a note
                // of "cash" gives "cash  ·  " followed by the paid-by label and name.
                card.addView(Ui.tv(this, (note.isEmpty() ? "" : note + "  ·  ") +
                        Lang.t(this, "paid_by_lbl") + p.optString("by_name", ""), 13, Ui.MUTED, false));
                card.setLayoutParams(Ui.matchWrap(4));
                body.addView(card);
            }
        }
    }
}
