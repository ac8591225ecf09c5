/*
 * Builds a three-field supplier form and saves it to supplier_save.php. In edit mode the fields
 * are filled from intent extras, or from a fetch when no name extra came. doSave requires a name,
 * then either posts online or hands the same payload to SyncEngine, either when offline or when
 * the post fails with a network error. Both a successful post and a queued save close the screen.
 * Any other error keeps the form open and shows the message in tvError.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

// Supplier create/update form.
//
//   Add:  EXTRA_ID = 0 বা missing → POST supplier_save.php (id বাদ)
//   Edit: EXTRA_ID > 0             → POST supplier_save.php, payload-এ id সহ
//   EXTRA_NAME না থাকলে আগে `supplier.php?id=N` দিয়ে fresh load করে নেয়।
public class SupplierEditActivity extends BaseActivity {

    public static final String EXTRA_ID = "supplier_id";
    public static final String EXTRA_NAME = "supplier_name";
    public static final String EXTRA_MOBILE = "supplier_mobile";
    public static final String EXTRA_ADDRESS = "supplier_address";

    /**
     * 0 means add mode; only a positive id adds "id" to the payload.
     */
    private long supplierId = 0;
    private EditText etName, etMobile, etAddress;
    private TextView tvError;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Prefs.hasPerm(this, "suppliers")) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        // A missing intent or extra falls back to 0, the add-mode title and no preload.
        supplierId = (getIntent() == null) ? 0 : getIntent().getLongExtra(EXTRA_ID, 0);
        scaffold(supplierId == 0 ? "➕ " + Lang.t(this, "new_supplier")
                                 : "✏️ " + Lang.t(this, "edit_supplier"), /*back*/true, /*menu*/false);

        LinearLayout form = Ui.card(this);
        form.addView(etName = Ui.et(this, Lang.t(this, "ax_03511e3a")));
        form.addView(Ui.spacer(this, 8));
        form.addView(etMobile = Ui.et(this, Lang.t(this, "ax_69de6b47")));
        form.addView(Ui.spacer(this, 8));
        form.addView(etAddress = Ui.et(this, Lang.t(this, "ax_253e533f")));
        form.addView(Ui.spacer(this, 10));
        tvError = Ui.tv(this, "", 14, Ui.RED, false); tvError.setVisibility(View.GONE);
        form.addView(tvError);
        Button save = Ui.btn(this, "💾 " + Lang.t(this, "save"), true);
        save.setOnClickListener((View v) -> doSave());
        form.addView(save, Ui.matchWrap(4));
        body.addView(form);

        // Load existing data (edit mode)
        if (supplierId > 0) {
            // Only the name extra decides the path; mobile and address extras are read as they
            // are, even if absent.
            if (getIntent().getStringExtra(EXTRA_NAME) != null) {
                etName.setText(getIntent().getStringExtra(EXTRA_NAME));
                etMobile.setText(getIntent().getStringExtra(EXTRA_MOBILE));
                etAddress.setText(getIntent().getStringExtra(EXTRA_ADDRESS));
            } else {
                loadSupplier();
            }
        }
    }

    private void loadSupplier() {
        ApiClient.get(this, "supplier.php?id=" + supplierId, new ApiClient.Cb() {
            @Override public void onOk(org.json.JSONObject resp) {
                org.json.JSONObject sup = resp.optJSONObject("supplier");
                // If the response has no "supplier" object, the response itself is read as the
                // supplier.
                if (sup == null) sup = resp;
                etName.setText(sup.optString("name", ""));
                etMobile.setText(sup.optString("mobile", ""));
                etAddress.setText(sup.optString("address", ""));
            }
            @Override public void onErr(String msg) { showError(msg); }
        });
    }

    private void doSave() {
        String name = etName.getText().toString().trim();
        // Only the trimmed name is required; an empty mobile or address is saved as an empty
        // string.
        if (name.isEmpty()) { showError(Lang.t(this, "ax_ab6937f1")); return; }
        org.json.JSONObject req = new org.json.JSONObject();
        try {
            if (supplierId > 0) req.put("id", supplierId);
            req.put("name",    name);
            req.put("mobile",  etMobile.getText().toString().trim());
            req.put("address", etAddress.getText().toString().trim());
        } catch (Throwable ignored) {}

        // offline সাপোর্ট — supplier_save queue + kick
        if (!ApiClient.isOnline(this)) {
            queueOffline(req, name);
            return;
        }
        showProgress(Lang.t(this, "ax_4afd20a9"));
        ApiClient.postEx(this, "supplier_save.php", req, new ApiClient.CbEx() {
            @Override public void onOk(org.json.JSONObject resp) {
                hideProgress();
                toast(Lang.t(SupplierEditActivity.this, "ax_31a73fd5"));
                finish();
            }
            @Override public void onErr(String msg, boolean isNetworkErr) {
                hideProgress();
                // A network failure queues the exact payload that was posted and closes the form
                // as if saved. Server-reported errors stay on screen for correction.
                if (isNetworkErr) queueOffline(req, name);
                else showError(msg);
            }
        });
    }

    // Queue the save for later sync and close the form.
    private void queueOffline(org.json.JSONObject req, String name) {
        // The queue entry's label is a translated prefix plus the supplier name, so pending items
        // can be told apart.
        SyncEngine.enqueueAndKick(this, "supplier_save", req, Lang.t(this, "ax_f003dfaf") + name);
        toastLong(Lang.t(this, "offline_saved"));
        finish();
    }

    /**
     * A null message shows as empty text. Once shown, the error view stays visible until the
     * screen closes.
     */
    private void showError(String msg) { tvError.setText(msg == null ? "" : msg); tvError.setVisibility(View.VISIBLE); }
}
