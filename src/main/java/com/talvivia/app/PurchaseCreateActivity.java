/*
 * Builds a multi-line purchase: the user picks or types a supplier, adds product rows through a
 * local-database product search and an optional variant dialog, edits quantity and cost per row
 * and enters an amount paid. Every quantity, cost and paid field carries a watcher that recomputes
 * the grand total and remaining due from the rows list. submitPurchase validates rows and
 * supplier, packs them into one JSON body and either posts it to purchase_create.php or, when
 * offline before or during the post, hands the same body to SyncEngine's queue. addRow and each
 * row's remove button keep the rows list and the rowsBox views in step.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Purchase — create a new purchase with multiple items,
 * posted to purchase_create.php. It can be started with a pre-filled product
 * (EXTRA_PRODUCT_ID); otherwise products are chosen with the product picker /
 * variant picker. The purchaser can also attach a brand-new supplier inline
 * (name + mobile). When offline the purchase is queued and synced later.
 */
public class PurchaseCreateActivity extends BaseActivity {

    /**
     * Long extra naming a product to start with; zero or absent means the screen opens with no
     * rows.
     */
    public static final String EXTRA_PRODUCT_ID = "purchase_product_id";

    /** one line of the purchase being edited */
    static class Row {
        long productId;
        /**
         * Stays 0 for a product without variants; submitPurchase sends variant_id only when it is
         * above zero.
         */
        long variantId = 0;
        String name;
        String variantName = "";
        /**
         * The row's own input fields; totals and the submitted body are always read from their
         * current text, not from cached numbers.
         */
        EditText qty, cost;
        TextView variantLabel;
    }

    /**
     * Parallel to the cards in rowsBox: addRow appends to both and the remove button drops from
     * both, so the totals only count lines still on screen.
     */
    private final List<Row> rows = new ArrayList<>();
    private LinearLayout rowsBox;
    private EditText etPaid;
    private TextView tvTotal;

    private TextView tvSupplier;
    private EditText etNewSupplierName, etNewSupplierMobile;
    /**
     * Zero means no supplier was chosen from the list; in that case a new supplier name is
     * required at submit.
     */
    private long supplierId = 0; // picked from the supplier list
    private int supplierReqSeq = 0;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Without the purchases permission the screen closes before any view is built.
        if (!Prefs.hasPerm(this, "purchases")) {
            toastLong(Lang.t(this, "no_perm")); finish(); return;
        }
        scaffold("📦 " + Lang.t(this, "buy"), true, true);

        // ---- Supplier picker (سوپلایەری لیست) ----
        LinearLayout supCard = Ui.card(this);
        // Tapping the label opens the supplier search; after a pick it shows the chosen name
        // instead of the hint.
        tvSupplier = Ui.tv(this, Lang.t(this, "supplier_pick_hint"), 15, Ui.GREEN, true);
        tvSupplier.setOnClickListener(v -> showSupplierPicker());
        supCard.addView(tvSupplier);
        supCard.addView(Ui.spacer(this, 8));
        // fallback: a new supplier (if it is not in the list)
        etNewSupplierName = Ui.et(this, Lang.t(this, "new_supplier_name_lbl"));
        supCard.addView(etNewSupplierName);
        etNewSupplierMobile = Ui.et(this, Lang.t(this, "new_supplier_mobile_lbl"));
        supCard.addView(etNewSupplierMobile);
        body.addView(supCard);

        // ---- Purchase items ----
        body.addView(Ui.spacer(this, 10));
        body.addView(Ui.tv(this, Lang.t(this, "product_list_title"), 16, Ui.GREEN, true));
        rowsBox = new LinearLayout(this); rowsBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(rowsBox);

        // pre-filled product from the intent → add it as the first row
        long preId = (getIntent() == null) ? 0 : getIntent().getLongExtra(EXTRA_PRODUCT_ID, 0);
        // A pre-filled product that has variants opens the variant picker right away, so its row
        // is only added once a variant is chosen or the product turns out to have none; an id
        // missing from LocalDb adds nothing.
        if (preId > 0) {
            JSONObject p = LocalDb.get(this).getProduct(preId);
            if (p != null) {
                if (LocalDb.get(this).productHasVariants(preId)) showVariantPicker(p);
                else addRow(p, null);
            }
        }

        Button btnAdd = Ui.btn(this, Lang.t(this, "add_product_btn"), false);
        btnAdd.setOnClickListener(v -> showProductPicker());
        body.addView(btnAdd, Ui.matchWrap(4));

        // ---- Payment + totals ----
        body.addView(Ui.spacer(this, 10));
        LinearLayout payCard = Ui.card(this);
        etPaid = Ui.etNum(this, Lang.t(this, "deposit_pay_lbl"));
        // Paid changes only the due figure, but it shares the same watcher as the row fields so
        // the summary line stays current.
        etPaid.addTextChangedListener(watcher());
        payCard.addView(etPaid);
        tvTotal = Ui.tv(this, "", 15, Ui.INK, true); payCard.addView(tvTotal);
        if (!rows.isEmpty()) updateTotal(); // a pre-filled row was added before this card existed
        body.addView(payCard);

        body.addView(Ui.spacer(this, 10));
        Button btnSave = Ui.btn(this, Lang.t(this, "purchase_submit_btn"), true);
        btnSave.setTextSize(17);
        btnSave.setOnClickListener(v -> submitPurchase());
        body.addView(btnSave, Ui.matchWrap(4));
    }

    /**
     * Returns a fresh watcher per field; any text change reruns updateTotal over all rows, so the
     * order of edits never matters.
     */
    private TextWatcher watcher() {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { updateTotal(); }
            public void afterTextChanged(Editable s) {}
        };
    }

    /**
     * Sums quantity times cost over all rows, counting unparsable text as zero; for example rows
     * of 2 × 1500 and 1 × 250 give 3250.
     */
    private double grandTotal() {
        double t = 0;
        for (Row r : rows) {
            t += Ui.parseDouble(r.qty.getText().toString(), 0) * Ui.parseDouble(r.cost.getText().toString(), 0);
        }
        return t;
    }

    /**
     * Due is clamped at zero, so overpaying shows no negative balance: total 3250 with 4000 paid
     * shows due 0, with 1000 paid shows 2250.
     */
    private void updateTotal() {
        if (tvTotal == null) return;
        double total = grandTotal();
        double paid = Ui.parseDouble(etPaid.getText().toString(), 0);
        tvTotal.setText(Lang.t(this, "grand_total_lbl") + Ui.money(total)
                + Lang.t(this, "due_sep_lbl") + Ui.money(Math.max(0, total - paid)));
    }

    // ---------- Supplier picker (suppliers.php?q=) ----------

    private void showSupplierPicker() {
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        EditText etSearch = Ui.et(this, Lang.t(this, "search_supplier_hint"));
        col.addView(etSearch);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.scrollResults(this, list, 320));
        // The dialog is created before the watcher is attached so every result row built later can
        // dismiss it.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "supplier_pick_title")).setView(col)
                .setNegativeButton(Lang.t(this, "cancel"), null).create();
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Every keystroke issues a new server search with the trimmed text.
            public void onTextChanged(CharSequence s, int a, int b, int c) { loadSuppliers(s.toString().trim(), list, dlg); }
            public void afterTextChanged(Editable s) {}
        });
        // An initial empty query lists suppliers before anything is typed.
        loadSuppliers("", list, dlg);
        dlg.show();
    }

    private void loadSuppliers(String q, LinearLayout list, AlertDialog dlg) {
        // An empty query omits the q parameter entirely; otherwise the text is URL-encoded into
        // it.
        String path = "suppliers.php" + (q.isEmpty() ? "" : "?q=" + Uri.encode(q));
        final int seq = ++supplierReqSeq;
        ApiClient.get(this, path, new ApiClient.Cb() {
            @Override public void onOk(JSONObject resp) {
                // The list is cleared only when a response arrives, so each response replaces the
                // previous results rather than appending to them.
                if (seq != supplierReqSeq) return;
                list.removeAllViews();
                JSONArray items = resp.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        final JSONObject sup = items.optJSONObject(i);
                        if (sup == null) continue;
                        TextView row = Ui.tv(PurchaseCreateActivity.this,
                                "🏭 " + sup.optString("name", "") + " — " + sup.optString("mobile", ""),
                                15, Ui.INK, false);
                        row.setPadding(0, Ui.dp(PurchaseCreateActivity.this, 8), 0, Ui.dp(PurchaseCreateActivity.this, 8));
                        row.setOnClickListener(v -> {
                            // Picking a supplier sets supplierId, which makes submitPurchase send
                            // the new-supplier fields empty.
                            supplierId = sup.optLong("id", 0);
                            tvSupplier.setText("🏭 " + sup.optString("name", ""));
                            dlg.dismiss();
                        });
                        list.addView(row);
                    }
                }
            }
            @Override public void onErr(String msg) {
                if (seq != supplierReqSeq) return;
                list.removeAllViews();
                // On failure the error message takes the place of the results.
                list.addView(Ui.tv(PurchaseCreateActivity.this, msg, 14, Ui.RED, false));
            }
        });
    }

    // ---------- Product picker (search LocalDb products) ----------

    private void showProductPicker() {
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        EditText etSearch = Ui.et(this, Lang.t(this, "search_product_hint"));
        col.addView(etSearch);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.scrollResults(this, list, 320));
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "product_pick_title")).setView(col)
                .setNegativeButton(Lang.t(this, "cancel"), null).create();
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { loadProducts(s.toString().trim(), list, dlg); }
            public void afterTextChanged(Editable s) {}
        });
        loadProducts("", list, dlg);
        dlg.show();
    }

    /**
     * Searches LocalDb rather than the server, so results are rebuilt synchronously on every call,
     * including the initial empty query.
     */
    private void loadProducts(String q, LinearLayout list, AlertDialog dlg) {
        list.removeAllViews();
        List<JSONObject> prods = LocalDb.get(this).listProducts(q == null ? "" : q, "");
        for (final JSONObject p : prods) {
            TextView row = Ui.tv(this, "📦 " + p.optString("name", "") + Lang.t(this, "bought_sep_lbl")
                    + Ui.money(p.optDouble("purchase_price", 0)), 15, Ui.INK, false);
            row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
            row.setOnClickListener(v -> {
                // The product dialog is dismissed first, so the variant dialog, if one follows,
                // does not stack on top of it.
                dlg.dismiss();
                long pid = p.optLong("id", 0);
                if (LocalDb.get(this).productHasVariants(pid)) showVariantPicker(p);
                else addRow(p, null);
            });
            list.addView(row);
        }
    }

    // ---------- Variant picker (if product has variants) ----------

    private void showVariantPicker(JSONObject product) {
        // An empty variant list falls back to a plain row so the product can still be added.
        List<JSONObject> vars = LocalDb.get(this).variantsForProduct(product.optLong("id", 0), true);
        if (vars.isEmpty()) { addRow(product, null); return; }
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "choose_variant") + " — " + product.optString("name", ""))
                .setView(col).setNegativeButton(Lang.t(this, "cancel"), null).create();
        for (final JSONObject v : vars) {
            TextView row = Ui.tv(this, v.optString("name", "") + Lang.t(this, "bought_dot_lbl")
                    + Ui.money(v.optDouble("purchase_price", 0)) + Lang.t(this, "stock_sep_lbl")
                    + StockLogic.displayOrDash(v, Ui.num(v.optDouble("stock", 0))), 15, Ui.INK, false);
            row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
            // The click parameter is named v2 because v already names the variant captured for
            // addRow.
            row.setOnClickListener(v2 -> { addRow(product, v); dlg.dismiss(); });
            col.addView(row);
        }
        dlg.show();
    }

    // ---------- Add/remove line ----------

    private void addRow(JSONObject product, JSONObject variant) {
        // Each call creates a new row even for a product already listed, so the same product can
        // appear on several lines.
        final Row r = new Row();
        r.productId = product.optLong("id", 0);
        r.name = product.optString("name", "");
        if (variant != null) {
            r.variantId = variant.optLong("id", 0);
            r.variantName = variant.optString("name", "");
        }
        LinearLayout card = Ui.card(this);
        // header row with name + remove
        LinearLayout head = Ui.row(this);
        TextView tvName = Ui.tv(this, variant == null ? r.name : (r.name + " — " + r.variantName),
                14, Ui.INK, true);
        tvName.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(tvName);
        Button btnDel = Ui.btn(this, "✕", false);
        // Removal uses the captured Row and card, so it takes out exactly this line and then
        // refreshes the totals.
        btnDel.setOnClickListener(v -> { rows.remove(r); rowsBox.removeView(card); updateTotal(); });
        head.addView(btnDel);
        card.addView(head);

        LinearLayout inputs = Ui.row(this);
        r.qty = Ui.etNum(this, Lang.t(this, "qty_lbl"));
        r.qty.setText("1");           // default quantity
        r.qty.addTextChangedListener(watcher());
        inputs.addView(r.qty, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.cost = Ui.etNum(this, Lang.t(this, "cost_price_lbl"));
        // Cost starts from the variant's purchase price when a variant was chosen, otherwise the
        // product's, with 0 when the field is absent.
        r.cost.setText(Ui.num(variant != null ? variant.optDouble("purchase_price", 0)
                : product.optDouble("purchase_price", 0)));
        r.cost.addTextChangedListener(watcher());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        inputs.addView(r.cost, lp);
        card.addView(inputs);

        // The row is registered before updateTotal so the new line's default quantity and cost
        // count straight away.
        rows.add(r);
        rowsBox.addView(card);
        rowsBox.addView(Ui.spacer(this, 6));
        updateTotal();
    }

    // ---------- Submit (online → post; offline → queue) ----------

    private void submitPurchase() {
        // Checks run in order: at least one row, then a supplier, then every quantity above zero;
        // the first failure toasts and stops.
        if (rows.isEmpty()) { toastLong(Lang.t(this, "add_product_first")); return; }
        String newSupName = etNewSupplierName.getText().toString().trim();
        // supplier: either from the list or a new one (one is required)
        if (supplierId == 0 && newSupName.isEmpty()) {
            toastLong(Lang.t(this, "supplier_pick_or_new")); return;
        }
        for (Row r : rows) if (Ui.parseDouble(r.qty.getText().toString(), 0) <= 0) {
            toastLong(Lang.t(this, "purchase_qty_needed")); return; }

        // This local body shadows the inherited layout field of the same name for the rest of the
        // method, including the callback below.
        JSONObject body = new JSONObject();
        try {
            body.put("supplier_id", supplierId);
            // When a listed supplier is chosen the new-supplier fields are sent empty, so any text
            // left in them is ignored.
            body.put("new_supplier_name", supplierId > 0 ? "" : newSupName);
            body.put("new_supplier_mobile",
                    (supplierId > 0) ? "" : etNewSupplierMobile.getText().toString().trim());
            JSONArray items = new JSONArray();
            for (Row r : rows) {
                JSONObject it = new JSONObject();
                it.put("product_id", r.productId);
                // variant_id is omitted for rows without a variant rather than sent as 0.
                if (r.variantId > 0) it.put("variant_id", r.variantId);
                it.put("qty", Ui.parseDouble(r.qty.getText().toString(), 0));
                it.put("cost", Ui.parseDouble(r.cost.getText().toString(), 0));
                items.put(it);
            }
            body.put("items", items);
            body.put("paid", Ui.parseDouble(etPaid.getText().toString(), 0));
        } catch (Throwable ignored) { }

        // The total is taken before posting and is used only for the queue entry's label.
        final double total = grandTotal();
        // When already offline the purchase is queued without trying the network and the screen
        // closes as if saved.
        if (!ApiClient.isOnline(this)) {
            SyncEngine.enqueueAndKick(this, "purchase_create", body, Lang.t(this, "bought_lbl") + Ui.money(total));
            toastLong(Lang.t(this, "offline_saved")); finish(); return;
        }
        showProgress(Lang.t(this, "purchase_saving"));
        ApiClient.postEx(this, "purchase_create.php", body, new ApiClient.CbEx() {
            @Override public void onOk(JSONObject resp) {
                hideProgress();
                toastLong(Lang.t(PurchaseCreateActivity.this, "purchase_saved_no")
                        + resp.optLong("purchase_id", 0) + ")");
                // After the server confirms the purchase an immediate sync is started through
                // SyncEngine before the screen closes.
                SyncEngine.syncNow(PurchaseCreateActivity.this);
                finish();
            }
            @Override public void onErr(String msg, boolean isOffline) {
                hideProgress();
                // A network-level failure queues the same body and closes, while a server error
                // keeps the screen open with the message so the user can correct the form and
                // resend.
                if (isOffline) {
                    SyncEngine.enqueueAndKick(PurchaseCreateActivity.this, "purchase_create", body, Lang.t(PurchaseCreateActivity.this, "bought_lbl") + Ui.money(total));
                    toastLong(Lang.t(PurchaseCreateActivity.this, "offline_saved")); finish();
                } else {
                    toastLong(msg);
                }
            }
        });
    }
}
