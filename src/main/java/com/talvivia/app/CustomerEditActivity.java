/*
 * Creates or edits one customer record, chosen by the id passed in EXTRA_ID, where zero or an
 * absent extra means a new customer. onCreate checks permissions and builds the form. For an
 * existing customer it then fills the form through loadCustomer, from the server or, when offline,
 * from LocalDb. doSave checks the name and builds one JSON payload. It either posts that payload
 * to customer_save.php or, when offline or when the post fails in transport, queues the same
 * payload through SyncEngine so it reaches the server later. The Activity closes after any save or
 * queueing and stays open only on a name or server error.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * شاشة "عميل جديد" / "تعديل عميل".
 *
 * - لو إنشاء (customerId=0): فارغة.
 * - لو تعديل: تحميل بيانات العميل، حقول قابلة للتحرير.
 *
 * عند الحفظ:
 * - اتصال: customer_save.php → إغلاق.
 * - أوفلاين: يُخزَّن التغيير محلياً فوراً ويُدفع للسيرفر لاحقاً.
 */
public class CustomerEditActivity extends BaseActivity {

    /**
     * Intent extra key; a missing extra reads as 0, which selects create mode.
     */
    public static final String EXTRA_ID = "customer_edit_id";

    /**
     * Zero means create; a positive value is sent as the payload id and also drives loading and
     * the delete section.
     */
    private long customerId = 0;

    private EditText etName, etMobile, etAddress, etCreditLimit;
    /** Set when the form was filled offline, where the credit limit cannot be read. */
    private boolean creditLimitUnknown;
    private TextView tvError, errName;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guards against a null Intent so the screen falls back to create mode instead of
        // throwing.
        customerId = getIntent()==null ? 0 : getIntent().getLongExtra(EXTRA_ID, 0);
        boolean canEdit = Prefs.hasPerm(this,"ledger") || Prefs.hasPerm(this,"sales");
        // Editing an existing customer needs the ledger permission alone, while creating accepts
        // ledger or sales; a user holding only sales can open id 0 but is turned away for id 12.
        if (customerId>0 ? !Prefs.hasPerm(this,"ledger") : !canEdit) {
            toastLong(Lang.t(this,"no_perm"));
            finish();
            return;
        }
        // The title key depends on the mode: one for create, another for edit.
        scaffold(Lang.t(this, customerId==0 ? "ax_7afa6f49" : "ax_4240fdc4"), true, false);

        LinearLayout card = Ui.card(this);

        // ── Name ──
        etName = Ui.et(this, Lang.t(this,"ax_03511e3a"));
        Ui.highlightOnFocus(this, etName);
        card.addView(Ui.labeledField(this, Lang.t(this,"ax_03511e3a"), etName));
        errName = Ui.fieldError(this);
        card.addView(errName);
        card.addView(Ui.spacer(this, 8));

        // ── Mobile ──
        etMobile = Ui.et(this, Lang.t(this,"ax_69de6b47"));
        // Phone input type so the keyboard offers a dial pad for the mobile number.
        etMobile.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        Ui.highlightOnFocus(this, etMobile);
        card.addView(Ui.labeledField(this, Lang.t(this,"ax_69de6b47"), etMobile));
        card.addView(Ui.spacer(this, 8));

        // ── Address ──
        etAddress = Ui.et(this, Lang.t(this,"ax_253e533f"));
        Ui.highlightOnFocus(this, etAddress);
        card.addView(Ui.labeledField(this, Lang.t(this,"ax_253e533f"), etAddress));
        card.addView(Ui.spacer(this, 8));

        // ── Credit limit (numeric) ──
        Ui.MoneyField cl = Ui.moneyField(this, Lang.t(this,"cust_credit_limit_lbl"));
        // Keeps the inner EditText of the money field so doSave can read it and loadCustomer can
        // fill it, while the wrapper is what gets laid out.
        etCreditLimit = cl.edit;
        card.addView(Ui.labeledField(this, Lang.t(this,"cust_credit_limit_lbl"), cl.wrap));
        card.addView(Ui.spacer(this, 10));

        tvError = Ui.tv(this, "", 14, Ui.RED, false);
        tvError.setVisibility(View.GONE);
        card.addView(tvError);

        body.addView(card);

        Button bSave = Ui.btn(this, "💾 " + Lang.t(this,"save"), true);
        bSave.setOnClickListener(v -> doSave());
        Button bCancel = Ui.btn(this, Lang.t(this,"cancel"), false);
        bCancel.setOnClickListener(v -> finish());
        root.addView(Ui.formFooter(this, bSave, bCancel));

        // 🗑️ حذف العميل — تعديل يُظهَر فقط وعند وجود صلاحية الحذف (تم الفحص أعلاه: ledger).
        if (customerId > 0) {
            body.addView(Ui.optionSection(this, Lang.t(this, "danger_zone_title"), true));
            LinearLayout zone = Ui.dangerCard(this);
            Button bDel = Ui.btnDanger(this, Lang.t(this, "cust_delete_btn"));
            // Confirmation and deletion are handed to CustomerDeleteUi with this customer's id.
            bDel.setOnClickListener(v -> CustomerDeleteUi.confirmAndDelete(this, customerId));
            zone.addView(bDel, Ui.matchWrap(4));
            body.addView(zone);
        }

        // Runs after every field is created, because loadCustomer writes straight into them.
        if (customerId>0) loadCustomer();
    }

    private void loadCustomer() {
        // Offline path reads the local cache synchronously; a null row leaves the fields empty and
        // the user edits from scratch.
        if (!ApiClient.isOnline(this)) {
            JSONObject c = LocalDb.get(this).getCustomer(customerId);
            if (c != null) {
                etName.setText(c.optString("name",""));
                etMobile.setText(c.optString("mobile",""));
                etAddress.setText(c.optString("address",""));
            }
            // The local mirror keeps no credit limit, so a blank field here means unknown.
            creditLimitUnknown = true;
            return;
        }
        // Online path fetches asynchronously; a response without a customer object leaves the form
        // unchanged.
        ApiClient.get(this, "customer.php?id=" + customerId, new ApiClient.Cb(){
            @Override public void onOk(JSONObject d) {
                JSONObject c = d.optJSONObject("customer");
                if (c == null) return;
                etName.setText(c.optString("name",""));
                etMobile.setText(c.optString("mobile",""));
                etAddress.setText(c.optString("address",""));
                // A null credit_limit leaves the field blank rather than showing 0, matching how
                // doSave sends a blank field as null.
                if (!c.isNull("credit_limit")) etCreditLimit.setText(Ui.num(c.optDouble("credit_limit",0)));
            }
            // Load errors appear in the inline error text and the form stays usable.
            @Override public void onErr(String m) { showError(m); }
        });
    }

    private void doSave() {
        // Clears any earlier name error first so a corrected name no longer shows the old message.
        Ui.setFieldError(this, errName,  etName, null);

        String name = etName.getText().toString().trim();
        // Only the name is required; a name that is blank after trimming stops the save with an
        // error under the field.
        if (name.isEmpty()) { Ui.setFieldError(this, errName,  etName, Lang.t(this,"ax_82279983")); return; }

        JSONObject p = new JSONObject();
        try {
            // Sends 0 for a new customer, otherwise the id being edited.
            p.put("id", customerId);
            p.put("name", name);
            p.put("mobile", etMobile.getText().toString().trim());
            p.put("address", etAddress.getText().toString().trim());
            String cl = etCreditLimit.getText().toString().trim();
            // A blank credit limit goes out as JSON null, not 0, so "no limit" differs from a
            // limit of zero; unparseable text falls back to 0 through the parseDouble default.
            // A limit never loaded is left out, so the server keeps the one it has.
            if (cl.isEmpty()) { if (!creditLimitUnknown) p.put("credit_limit", JSONObject.NULL); }
            else p.put("credit_limit", Ui.parseDouble(cl, 0));
        } catch (Throwable t) {}

        if (!ApiClient.isOnline(this)) {
            // The queue label joins a translated text with the customer name.
            SyncEngine.enqueueAndKick(this, "customer_save", p, Lang.t(this,"ax_f95e2a6d") + name);
            if (customerId==0) LocalDb.get(this).insertLocalCustomer(p);  // عرض فوري محلياً
            toastLong(Lang.t(this, "offline_saved"));
            finish();
            return;
        }

        // Progress is shown only for the network path, and both callbacks hide it before doing
        // anything else.
        showProgress(Lang.t(this,"ax_4afd20a9"));
        ApiClient.postEx(this, "customer_save.php", p, new ApiClient.CbEx(){
            @Override public void onOk(JSONObject d) {
                // Prefers the id returned by the server; when the response has no id, an edit
                // keeps customerId, while a new customer gets 0 and the local cache is not
                // updated.
                long newId = d.optLong("id", customerId);
                if (newId>0) LocalDb.get(CustomerEditActivity.this).upsertSavedCustomer(newId, p);
                hideProgress();
                toast(Lang.t(CustomerEditActivity.this,"ax_d4e94861"));
                finish();
            }
            @Override public void onErr(String msg, boolean transport) {
                hideProgress();
                // Transport failures take the same queue-and-close path as the offline branch;
                // other errors mean the server answered, so the message is shown and the form
                // stays open for correction.
                if (transport) {
                    SyncEngine.enqueueAndKick(CustomerEditActivity.this, "customer_save", p, Lang.t(CustomerEditActivity.this,"ax_f95e2a6d") + name);
                    if (customerId==0) LocalDb.get(CustomerEditActivity.this).insertLocalCustomer(p);
                    toastLong(Lang.t(CustomerEditActivity.this, "offline_saved"));
                    finish();
                } else showError(msg);
            }
        });
    }

    /**
     * A null message shows as empty text; the error box is made visible here and nothing in this
     * screen hides it again.
     */
    private void showError(String msg) { tvError.setText(msg==null?"":msg); tvError.setVisibility(View.VISIBLE); }
}
