package com.talvivia.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public self-registration of a shop account.
 *
 * Loads the registration metadata (open flag, trial days, categories), shows the form,
 * and on success signs the new account in via LoginActivity.saveSessionAndGoHome().
 * Registration is online-only: without internet it shows a message instead of posting.
 */
public class RegisterActivity extends BaseActivity {

    /**
     * formBox and the form fields stay null until buildForm runs after a successful metadata load,
     * so doRegister and showError only work once the form exists. The submit button that calls
     * them is created in that same step.
     */
    private LinearLayout formBox;
    private EditText etName, etMobile, etAddress, etCategory, etPin, etPin2;
    private TextView tvError;
    private Button btnSubmit;
    /**
     * Filled from the metadata response and copied into each picker's adapter; it is cleared
     * before every reload so a retry does not add the entries twice.
     */
    private final List<String> categories = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold(Lang.t(this, "ax_04f51d64"), true, false);
        body.addView(Ui.tv(this, Lang.t(this, "ax_a2a767e8"), 14, Ui.MUTED, false));
        // The placeholder text added above is removed by body.removeAllViews() when the metadata
        // callback fires, on success or on error.
        loadMeta();
    }

    private void loadMeta() {
        ApiClient.get(this, "register_meta.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                body.removeAllViews();
                // Missing keys fall back to a closed registration and a 30-day trial, so a
                // response without "registration_open" shows the closed notice instead of the
                // form.
                boolean open = d.optBoolean("registration_open", false);
                int trialDays = d.optInt("trial_days", 30);
                JSONArray cats = d.optJSONArray("categories");
                categories.clear();
                // An absent array leaves the list empty; optString turns each element into a
                // string.
                if (cats != null) for (int i = 0; i < cats.length(); i++) categories.add(cats.optString(i));

                // When registration is closed, a notice and a button that finishes the activity
                // are shown, and the method returns before any form field is created.
                if (!open) {
                    LinearLayout cl = Ui.card(RegisterActivity.this);
                    cl.addView(Ui.tv(RegisterActivity.this, Lang.t(RegisterActivity.this, "ax_547b713b"), 17, Ui.RED, true));
                    cl.addView(Ui.spacer(RegisterActivity.this, 8));
                    cl.addView(Ui.tv(RegisterActivity.this, Lang.t(RegisterActivity.this, "ax_267afea5"), 14, Ui.MUTED, false));
                    body.addView(cl);
                    body.addView(Ui.spacer(RegisterActivity.this, 12));
                    Button ok = Ui.btn(RegisterActivity.this, Lang.t(RegisterActivity.this, "ax_26f6fd21"), true);
                    ok.setOnClickListener(v -> finish());
                    body.addView(ok, Ui.matchWrap(4));
                    return;
                }
                buildForm(trialDays);
            }
            @Override public void onErr(String msg) {
                body.removeAllViews();
                // Show the error together with a retry button.
                body.addView(Ui.tv(RegisterActivity.this, msg, 15, Ui.RED, false));
                body.addView(Ui.spacer(RegisterActivity.this, 12));
                Button retry = Ui.btn(RegisterActivity.this, Lang.t(RegisterActivity.this, "ax_bfbc9c0b"), true);
                // Retry restores the loading placeholder and requests again; loadMeta clears body
                // once more when the new response arrives.
                retry.setOnClickListener(v -> {
                    body.removeAllViews();
                    body.addView(Ui.tv(RegisterActivity.this, Lang.t(RegisterActivity.this, "ax_a2a767e8"), 14, Ui.MUTED, false));
                    loadMeta();
                });
                body.addView(retry, Ui.matchWrap(4));
            }
        });
    }

    private void buildForm(int trialDays) {
        body.addView(Ui.tv(this, Lang.t(this, "ax_9e7caa18"), 22, Ui.GREEN, true));
        // The trial line joins two translated pieces around the day count, so 30 days gives prefix
        // + "30" + suffix.
        TextView trial = Ui.tv(this, Lang.t(this, "ax_cfe21b2f")+trialDays+Lang.t(this, "ax_0e8c3e79"), 14, Ui.GREEN2, true);
        body.addView(trial);
        body.addView(Ui.spacer(this, 12));

        formBox = Ui.card(this);
        etName = Ui.et(this, Lang.t(this, "ax_3fd9110c")); formBox.addView(etName); formBox.addView(Ui.spacer(this, 10));
        etMobile = Ui.et(this, Lang.t(this, "ax_d9b800be")); etMobile.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_CLASS_PHONE);
        formBox.addView(etMobile);
        formBox.addView(Ui.tv(this, Lang.t(this, "ax_cadecb4c"), 12, Ui.MUTED, false));
        formBox.addView(Ui.spacer(this, 10));
        etAddress = Ui.et(this, Lang.t(this, "ax_b3183a8a")); formBox.addView(etAddress); formBox.addView(Ui.spacer(this, 10));

        // Not focusable, so the keyboard never opens here; the value can only be set through the
        // picker, which writes the chosen item into this field.
        etCategory = Ui.et(this, Lang.t(this, "ax_79d3fbdc")); etCategory.setFocusable(false);
        etCategory.setOnClickListener(v -> showCategoryPicker());
        formBox.addView(etCategory); formBox.addView(Ui.spacer(this, 10));

        etPin = Ui.et(this, Lang.t(this, "ax_f18d393b")); etPin.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        formBox.addView(etPin);
        formBox.addView(Ui.tv(this, Lang.t(this, "ax_097f5d85"), 12, Ui.MUTED, false));
        formBox.addView(Ui.spacer(this, 10));
        etPin2 = Ui.et(this, Lang.t(this, "ax_ddccd2ce")); etPin2.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        formBox.addView(etPin2);

        formBox.addView(Ui.spacer(this, 12));
        // Hidden until showError makes it visible; doRegister hides it again before posting.
        tvError = Ui.tv(this, "", 14, Ui.RED, false); tvError.setVisibility(View.GONE);
        formBox.addView(tvError);
        btnSubmit = Ui.btn(this, Lang.t(this, "ax_95bfc052"), true);
        btnSubmit.setOnClickListener(v -> doRegister());
        formBox.addView(btnSubmit, Ui.matchWrap(4));
        body.addView(formBox);
        body.addView(Ui.spacer(this, 12));
        body.addView(Ui.tv(this, Lang.t(this, "ax_50fe8f56"), 13, Ui.MUTED, false));
    }

    /** Searchable category picker backed by an AlertDialog + filterable ListView. */
    private void showCategoryPicker() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(this, 16);
        box.setPadding(p, Ui.dp(this, 12), p, Ui.dp(this, 8));
        EditText search = Ui.et(this, Lang.t(this, "ax_851519d2"));
        box.addView(search);
        ListView lv = new ListView(this);
        lv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 320)));
        // The adapter gets its own copy, so filtering acts on that copy and leaves categories
        // untouched for the next time the picker opens.
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(categories));
        lv.setAdapter(ad);
        box.addView(lv);
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(Lang.t(this, "ax_96927ed0"))
                .setView(box).setNegativeButton(Lang.t(this, "ax_ca21daf1"), null).create();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c){}
            // Each keystroke starts a new filter pass; ArrayAdapter's default filter matches items
            // case-insensitively by the prefix of the item or of any of its words.
            public void onTextChanged(CharSequence s, int a, int b, int c){ ad.getFilter().filter(s); }
            public void afterTextChanged(Editable s){}
        });
        lv.setOnItemClickListener((parent, view, pos, id) -> {
            // getItem reads from the filtered list, so pos indexes what is currently shown, not
            // the position in categories.
            etCategory.setText(ad.getItem(pos));
            dlg.dismiss();
        });
        dlg.show();
    }

    private void doRegister() {
        // Checked before validation, so an offline user sees the network message even when fields
        // are empty.
        if (!ApiClient.isOnline(this)) { showError(Lang.t(this, "internet_needed") + Lang.t(this, "ax_c9b90b7a")); return; }
        // All fields except the PINs are trimmed; the PINs are compared and sent exactly as typed,
        // so spaces count toward the four-character minimum.
        String name = etName.getText().toString().trim(), mobile = etMobile.getText().toString().trim(),
               address = etAddress.getText().toString().trim(), category = etCategory.getText().toString().trim(),
               pin = etPin.getText().toString(), pin2 = etPin2.getText().toString();
        if (name.isEmpty()) { showError(Lang.t(this, "ax_86cf8ca8")); return; }
        if (mobile.isEmpty()) { showError(Lang.t(this, "ax_3221c544")); return; }
        if (category.isEmpty()) { showError(Lang.t(this, "ax_ad99473d")); return; }
        // Checks run in order and stop at the first failure, so only one error shows at a time;
        // the address is never checked and may be sent empty.
        if (pin.length() < 4) { showError(Lang.t(this, "ax_0b59f2c0")); return; }
        if (!pin.equals(pin2)) { showError(Lang.t(this, "ax_2c94e0c3")); return; }

        // Submit is disabled while the request is in flight so it cannot be posted twice; both
        // callbacks turn it back on.
        tvError.setVisibility(View.GONE); btnSubmit.setEnabled(false); showProgress(Lang.t(this, "ax_0ffc1bdd"));
        JSONObject o = new JSONObject();
        try { o.put("name", name); o.put("mobile", mobile); o.put("address", address);
              o.put("category", category); o.put("pin", pin); o.put("pin_confirm", pin2);
              // Any exception while building the body is ignored, and the post goes ahead with
              // whatever keys were added before it.
              o.put("device_name", ApiClient.deviceName()); } catch (Throwable ignored) {}
        ApiClient.post(this, "register.php", o, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                hideProgress(); btnSubmit.setEnabled(true);
                // Clear the PIN fields after submit.
                if (etPin != null) etPin.setText("");
                if (etPin2 != null) etPin2.setText("");
                toastLong(Lang.t(RegisterActivity.this, "ax_f2adafee"));
                // The new-account flag is stored before the whole response object is handed to
                // LoginActivity as session data, which then moves to the home screen.
                Prefs.setGuideNewAccount(RegisterActivity.this);
                LoginActivity.saveSessionAndGoHome(RegisterActivity.this, d); // sign in and go home
            }
            @Override public void onErr(String msg) {
                hideProgress(); btnSubmit.setEnabled(true);
                // Transport-level errors get the translated no-internet prefix joined with a dash;
                // other messages are shown as returned.
                showError(ApiClient.isTransportMsg(msg)
                        ? Lang.t(RegisterActivity.this, "internet_needed") + " — " + msg : msg);
            }
        });
    }

    /**
     * A null message shows as empty text; only doRegister hides the error line again.
     */
    private void showError(String m) { tvError.setText(m == null ? "" : m); tvError.setVisibility(View.VISIBLE); }
}
