/*
 * Builds three modal pick dialogs that share one layout: a search field above a scrolling results
 * column, with optional inline fields for adding a new entry. Every text change reruns the
 * matching loader, which clears and refills the results. Tapping a row dismisses the dialog first
 * and then calls back. Customers and products are read from LocalDb, while suppliers are fetched
 * from suppliers.php through ApiClient on every change. New customers and suppliers are posted to
 * their save endpoints, but only saved customers are copied into LocalDb.
 */
package com.talvivia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live search + inline add for picking Customer / Supplier / Product.
 */
public final class Pickers {

    private Pickers() {}

    /**
     * Vertical column padded 16dp left and right, 12dp top and 8dp bottom; every picker stacks its
     * views in it.
     */
    private static LinearLayout pickerBox(Activity a) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 16f), Ui.dp(a, 12f), Ui.dp(a, 16f), Ui.dp(a, 8f));
        return col;
    }

    /**
     * Built with create() rather than show(), so callers hold the dialog in their listeners before
     * it appears; Cancel has a null listener and only closes the dialog.
     */
    private static AlertDialog pickerDialog(Activity a, String title, LinearLayout col) {
        return new AlertDialog.Builder(a).setTitle(title).setView(col)
                .setNegativeButton(Lang.t(a, "cancel"), null)
                .create();
    }

    /**
     * Adapts a Runnable to TextWatcher by running it from onTextChanged, so each edit (every
     * keystroke or paste) triggers one full reload.
     */
    private static TextWatcher watcher(final Runnable r) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) { r.run(); }
            @Override public void afterTextChanged(Editable e) {}
        };
    }

    /** A plain, tappable result row. */
    private static TextView pickerRow(Activity a, String title) {
        // 15sp ink-coloured text with 8dp of vertical padding, which gives each row a larger tap
        // target.
        TextView t = Ui.tv(a, title, 15f, Ui.INK, false);
        t.setPadding(0, Ui.dp(a, 8f), 0, Ui.dp(a, 8f));
        return t;
    }

    /**
     * A null message is shown as an empty long toast instead of being passed through.
     */
    private static void toast(Activity a, String m) {
        Toast.makeText(a, m == null ? "" : m, Toast.LENGTH_LONG).show();
    }

    // =====================================================================
    // CUSTOMER PICKER
    // =====================================================================
    public interface OnCustomerPick { void onPick(long id, String name); }

    /**
     * Stacks the search field, a results list scrolled by Ui.scrollResults with 320 passed as its
     * size, a spacer, the name and mobile fields and the add button. The dialog is created before
     * the add-button listener so the lambda can close it. An empty-query load fills the list
     * before the dialog is shown.
     */
    public static void showCustomerPicker(final Activity a, final OnCustomerPick cb) {
        LinearLayout col = pickerBox(a);
        final EditText et = Ui.et(a, Lang.t(a, "co_search_customer"));
        col.addView(et);
        final LinearLayout results = new LinearLayout(a);
        results.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.scrollResults(a, results, 320));

        final EditText nName = Ui.et(a, Lang.t(a, "co_new_customer_name"));
        final EditText nMob = Ui.et(a, Lang.t(a, "co_new_customer_mobile"));
        col.addView(Ui.spacer(a, 8));
        col.addView(nName); col.addView(nMob);

        final AlertDialog dlg = pickerDialog(a, Lang.t(a, "select_customer"), col);
        Button addBtn = Ui.btn(a, Lang.t(a, "v357_new_customer"), false);
        // Name is required and trimmed; the mobile may be empty. On success createCustomer closes
        // the dialog itself.
        addBtn.setOnClickListener(v -> {
            String name = nName.getText().toString().trim();
            if (name.isEmpty()) { toast(a, Lang.t(a, "co_new_customer_name_hint")); return; }
            createCustomer(a, name, nMob.getText().toString().trim(), dlg, cb);
        });
        col.addView(addBtn, Ui.matchWrap(4));

        // The query is trimmed, so whitespace-only input loads the same list as an empty query.
        et.addTextChangedListener(watcher(() -> loadCustomers(a, et.getText().toString().trim(), results, dlg, cb)));
        loadCustomers(a, "", results, dlg, cb);
        dlg.show();
    }

    private static void loadCustomers(Activity a, String q, LinearLayout results,
                                      AlertDialog dlg, OnCustomerPick cb) {
        // Clearing first makes each reload replace the rows instead of appending to them.
        results.removeAllViews();
        // "No customer" row — always first.
        TextView none = pickerRow(a, Lang.t(a, "v357_no_customer"));
        // Picking id 0 with an empty name means no customer; the dialog closes before the callback
        // runs.
        none.setOnClickListener(v -> { dlg.dismiss(); cb.onPick(0, ""); });
        results.addView(none);
        for (final JSONObject cu : LocalDb.get(a).listCustomers(q)) {
            final String name = cu.optString("name", "");
            final String mob  = cu.optString("mobile", "");
            // The label is an icon prefix and the name, plus " — mobile" only when a mobile is
            // stored.
            TextView row = pickerRow(a, "\uD83D\uDC64 " + name +
                    (mob.isEmpty() ? "" : " — " + mob));
            // The id is read from the row's JSON at tap time. A missing or non-positive id marks a
            // customer that exists only locally, so it is posted through createCustomer. That call
            // closes the dialog and calls back only after the save succeeds; on an error the
            // dialog stays open.
            row.setOnClickListener(v -> {
                long sid = cu.optLong("id", 0);
                if (sid <= 0) {
                    // Local-only customer (no server id yet) — sync it first.
                    createCustomer(a, name, mob, dlg, cb);
                    return;
                }
                dlg.dismiss(); cb.onPick(sid, name);
            });
            results.addView(row);
        }
    }

    /**
     * The payload {name, mobile} is built once and reused. A positive returned id stores that same
     * payload in LocalDb under the server id, so later local searches show the customer with an id
     * and skip the save. The dialog closes and the callback runs after any successful response. An
     * error shows a toast and leaves the dialog open for another try.
     */
    private static void createCustomer(final Activity act, final String name, final String mob,
                                        final AlertDialog dlg, final OnCustomerPick cb) {
        final JSONObject p = new JSONObject();
        try { p.put("name", name); p.put("mobile", mob); } catch (Throwable ignored) {}
        ApiClient.postEx(act, "customer_save.php", p, new ApiClient.CbEx() {
            @Override public void onOk(JSONObject r) {
                long id = r.optLong("id", 0);
                if (id > 0) LocalDb.get(act).upsertSavedCustomer(id, p);
                dlg.dismiss(); cb.onPick(id, name);
            }
            @Override public void onErr(String m, boolean net) { toast(act, m); }
        });
    }

    // =====================================================================
    // SUPPLIER PICKER
    // =====================================================================
    public interface OnSupplierPick { void onPick(long id, String name); }

    /**
     * Same layout and flow as the customer picker, but search results come from the server.
     */
    public static void showSupplierPicker(final Activity a, final OnSupplierPick cb) {
        LinearLayout col = pickerBox(a);
        final EditText et = Ui.et(a, Lang.t(a, "search_supplier_hint"));
        col.addView(et);
        final LinearLayout results = new LinearLayout(a);
        results.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.scrollResults(a, results, 320));

        final EditText nName = Ui.et(a, Lang.t(a, "v357_new_supplier_name"));
        final EditText nMob = Ui.et(a, Lang.t(a, "v357_new_supplier_mobile"));
        col.addView(Ui.spacer(a, 8));
        col.addView(nName); col.addView(nMob);

        final AlertDialog dlg = pickerDialog(a, Lang.t(a, "supplier_pick_title"), col);
        Button addBtn = Ui.btn(a, Lang.t(a, "v357_new_supplier"), false);
        addBtn.setOnClickListener(v -> {
            String name = nName.getText().toString().trim();
            // An empty name shows the field's own hint text as the toast.
            if (name.isEmpty()) { toast(a, Lang.t(a, "v357_new_supplier_name")); return; }
            createSupplier(a, name, nMob.getText().toString().trim(), dlg, cb);
        });
        col.addView(addBtn, Ui.matchWrap(4));

        et.addTextChangedListener(watcher(() -> loadSuppliers(a, et.getText().toString().trim(), results, dlg, cb)));
        loadSuppliers(a, "", results, dlg, cb);
        dlg.show();
    }

    private static void loadSuppliers(final Activity act, String q, final LinearLayout results,
                                      final AlertDialog dlg, final OnSupplierPick cb) {
        // An empty query requests the base path. Otherwise the query is URI-encoded, e.g. "ab c"
        // becomes "suppliers.php?q=ab%20c".
        String path = "suppliers.php" + (q.isEmpty() ? "" : "?q=" + Uri.encode(q));
        // Only the newest request may fill the list; older responses are ignored.
        final Object token = new Object();
        results.setTag(token);
        ApiClient.get(act, path, new ApiClient.Cb() {
            @Override public void onOk(JSONObject json) {
                // Rows are cleared only when the response arrives, so the previous list stays
                // visible while a request is in flight. A response without an items array leaves
                // the list empty.
                if (results.getTag() != token) return;
                results.removeAllViews();
                JSONArray items = json.optJSONArray("items");
                if (items == null) return;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject su = items.optJSONObject(i);
                    // Non-object entries in items are skipped rather than shown as blank rows.
                    if (su == null) continue;
                    final String name = su.optString("name", "");
                    final String mob  = su.optString("mobile", "");
                    TextView row = pickerRow(act, "\uD83C\uDFED " + name +
                            (mob.isEmpty() ? "" : " — " + mob));
                    // The id is read when the row is tapped; an item without an id is picked as 0.
                    row.setOnClickListener(v -> { dlg.dismiss(); cb.onPick(su.optLong("id", 0), name); });
                    results.addView(row);
                }
            }
            // A failed fetch replaces the list with the error message in red.
            @Override public void onErr(String message) {
                if (results.getTag() != token) return;
                results.removeAllViews();
                results.addView(Ui.tv(act, message, 14f, Ui.RED, false));
            }
        });
    }

    /**
     * Unlike createCustomer, nothing is cached locally; the dialog closes and the callback
     * receives the returned id, or 0 when the response has none.
     */
    private static void createSupplier(final Activity act, final String name, final String mob,
                                        final AlertDialog dlg, final OnSupplierPick cb) {
        final JSONObject p = new JSONObject();
        try { p.put("name", name); p.put("mobile", mob); } catch (Throwable ignored) {}
        ApiClient.postEx(act, "supplier_save.php", p, new ApiClient.CbEx() {
            @Override public void onOk(JSONObject r) {
                dlg.dismiss(); cb.onPick(r.optLong("id", 0), name);
            }
            @Override public void onErr(String m, boolean net) { toast(act, m); }
        });
    }

    // =====================================================================
    // PRODUCT PICKER
    // =====================================================================
    /** priceMode: which number to show on each row. */
    public static final int PRICE_SALE = 0, PRICE_PURCHASE = 1, PRICE_STOCK = 2;

    /**
     * Receives the product JSON exactly as listProducts returned it, or, from the manual button,
     * an object holding only id 0 and a name.
     */
    public interface OnProductPick { void onPick(JSONObject product); }

    /**
     * @param allowManual true -> also offer a free-typed manual name.
     */
    public static void showProductPicker(final Activity a, final int priceMode,
                                         final boolean allowManual, final OnProductPick cb) {
        // No add-new form here; the manual-name field and button are added after the results only
        // when allowManual is true.
        LinearLayout col = pickerBox(a);
        final EditText et = Ui.et(a, Lang.t(a, "search_product_hint"));
        col.addView(et);

        final LinearLayout results = new LinearLayout(a);
        results.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.scrollResults(a, results, 320));

        final AlertDialog dlg = pickerDialog(a, Lang.t(a, "product_pick_title"), col);

        if (allowManual) {
            final EditText manual = Ui.et(a, Lang.t(a, "v357_type_name"));
            col.addView(Ui.spacer(a, 8));
            col.addView(manual);
            Button mb = Ui.btn(a, Lang.t(a, "v357_manual_name_btn"), false);
            mb.setOnClickListener(v -> {
                String nm = manual.getText().toString().trim();
                if (nm.isEmpty()) { toast(a, Lang.t(a, "v357_type_name")); return; }
                // The dialog closes and the callback fires only after both puts succeed.
                try {
                    JSONObject p = new JSONObject();
                    p.put("id", 0); p.put("name", nm);
                    dlg.dismiss(); cb.onPick(p);
                } catch (Throwable ignored) {}
            });
            col.addView(mb, Ui.matchWrap(4));
        }

        // priceMode is captured once, so every reload keeps the same price column.
        et.addTextChangedListener(watcher(() -> loadProducts(a, et.getText().toString().trim(), results, dlg, priceMode, cb)));
        loadProducts(a, "", results, dlg, priceMode, cb);
        dlg.show();
    }

    private static void loadProducts(Activity a, String q, LinearLayout results,
                                     final AlertDialog dlg, final int mode, final OnProductPick cb) {
        results.removeAllViews();
        // A null query becomes ""; the second listProducts argument is always "".
        for (final JSONObject prod : LocalDb.get(a).listProducts(q == null ? "" : q, "")) {
            String price;
            // Purchase mode formats purchase_price. Stock mode shows the stock label, then the
            // stock value, or "—" when the key is absent or JSON null. Any other mode, including
            // an unknown one, formats sale_price. Example: stock mode with a null stock gives
            // "<label>: —".
            if (mode == PRICE_PURCHASE) price = Ui.money(prod.optDouble("purchase_price", 0));
            else if (mode == PRICE_STOCK) {
                Object st = prod.opt("stock");
                price = Lang.t(a, "v357_stock_lbl") + ": " +
                        (st == null || JSONObject.NULL.equals(st) ? "—" : Ui.num(prod.optDouble("stock", 0)));
            } else price = Ui.money(prod.optDouble("sale_price", 0));
            TextView row = pickerRow(a, "\uD83D\uDCE6 " + prod.optString("name", "") + " — " + price);
            // The callback receives the same JSONObject used to build the row, not a copy.
            row.setOnClickListener(v -> { dlg.dismiss(); cb.onPick(prod); });
            results.addView(row);
        }
    }
}
