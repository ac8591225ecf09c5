/*
 * Shows the owner's shops from shops.php as cards and lets the owner switch into another active
 * shop or create a new one; either success replaces the whole local session. onCreate builds the
 * layout in a fixed order and then starts two independent async loads: register_meta.php fills the
 * category list used by the picker, and shops.php fills the usage line and the card list.
 * Switching and creating both pass showSwitchBlockIfAny first, which stops them while local sync
 * work is outstanding. They then post to the server and hand the response to applyNewSession.
 * Non-owners get only a notice, and nothing is loaded.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
 * My Shops.
 *
 * Lists the owner's shops with name / category / status / remaining-days and a
 * "Go to shop" button per shop, plus a "+ New shop" collapsible that creates a
 * new shop and immediately switches into it. Switching / creating both swap the
 * session and return to Home.
 */
public class ShopsActivity extends BaseActivity {

    /**
     * Usage line such as the shop count against the limit; it is filled only once shops.php
     * answers.
     */
    private TextView tvUsage;
    /**
     * Holds the shop cards; renderShops empties and refills it on every render.
     */
    private LinearLayout listBox;
    /**
     * Collapsible create form, hidden at first and toggled by the "+ New shop" button.
     */
    private LinearLayout createBox;
    private EditText etName, etMobile, etAddress, etCategory;
    /**
     * Category names from register_meta.php, shared by loadMeta, which writes them, and
     * pickCategory, which reads them; empty until the first load succeeds.
     */
    private final List<String> categories = new ArrayList<>();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold(Lang.t(this, "my_shops_title"), true, false);
        // Non-owners return here, so the fields below stay null and no loads start.
        if (!Prefs.isOwner(this)) {
            body.addView(Ui.tv(this, Lang.t(this, "owner_only_page"), 14, Ui.MUTED, false));
            return;
        }
        tvUsage = Ui.tv(this, "", 15, Ui.INK, true);
        body.addView(tvUsage);
        body.addView(Ui.tv(this, Lang.t(this, "shops_separate_hint"), 13, Ui.MUTED, false));
        body.addView(Ui.spacer(this, 8));

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        Button newBtn = Ui.btn(this, Lang.t(this, "new_shop_btn"), true);
        newBtn.setOnClickListener(v -> {
            // Toggles on the current visibility and swaps the button label to match the form's
            // state.
            boolean show = createBox.getVisibility() != View.VISIBLE;
            createBox.setVisibility(show ? View.VISIBLE : View.GONE);
            newBtn.setText(Lang.t(this, show ? "new_shop_collapse" : "new_shop_btn"));
        });
        body.addView(newBtn, Ui.matchWrap(8));

        // buildCreateForm runs after newBtn is added, so the form sits below the button, and it
        // must run before any click reaches the listener that uses createBox.
        buildCreateForm();
        // Both loads are async and independent; neither waits for the other.
        loadMeta();
        loadShops();
    }

    private void buildCreateForm() {
        createBox = new LinearLayout(this);
        createBox.setOrientation(LinearLayout.VERTICAL);
        createBox.setVisibility(View.GONE);
        LinearLayout f = Ui.card(this);
        f.addView(Ui.tv(this, Lang.t(this, "new_shop_empty_hint")
                + Lang.t(this, "new_shop_same_pin_hint"), 12, Ui.MUTED, false));
        etName = Ui.et(this, Lang.t(this, "shop_name_req_lbl")); f.addView(etName);
        f.addView(Ui.spacer(this, 8));
        etMobile = Ui.et(this, Lang.t(this, "business_mobile_req_lbl"));
        etMobile.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        // Prefill with the current shop's mobile.
        etMobile.setText(Prefs.getShop(this).optString("mobile", ""));
        f.addView(etMobile);
        f.addView(Ui.tv(this, Lang.t(this, "shop_mobile_hint_a")
                + Lang.t(this, "shop_mobile_hint_b"), 12, Ui.MUTED, false));
        f.addView(Ui.spacer(this, 8));
        etAddress = Ui.et(this, Lang.t(this, "address_lbl")); f.addView(etAddress);
        f.addView(Ui.spacer(this, 8));
        etCategory = Ui.et(this, Lang.t(this, "business_category_req_lbl"));
        // Not focusable, so no keyboard opens; a tap opens the picker instead, and the text can be
        // set only from the loaded categories.
        etCategory.setFocusable(false);
        etCategory.setClickable(true);
        etCategory.setOnClickListener(v -> pickCategory());
        f.addView(etCategory);
        f.addView(Ui.spacer(this, 8));
        Button createBtn = Ui.btn(this, Lang.t(this, "create_shop_btn"), true);
        createBtn.setOnClickListener(v -> submitCreate());
        f.addView(createBtn, Ui.matchWrap(4));
        createBox.addView(f);
        body.addView(createBox);
    }

    private void loadMeta() {
        ApiClient.get(this, "register_meta.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject j) {
                JSONArray c = j.optJSONArray("categories");
                // Cleared only once a response arrives; if the request fails, whatever was loaded
                // before is kept.
                categories.clear();
                if (c != null) for (int i = 0; i < c.length(); i++) categories.add(c.optString(i));
            }
            @Override public void onErr(String m) { /* picking a category retries the load */ }
        });
    }

    private void pickCategory() {
        // An empty list means the meta load failed or has not finished yet, so it is retried and
        // the user must tap again.
        if (categories.isEmpty()) { toastLong(Lang.t(this, "category_load_failed")); loadMeta(); return; }
        android.widget.ArrayAdapter<String> ad = new android.widget.ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, new ArrayList<>(categories));
        android.widget.ListView lv = new android.widget.ListView(this);
        lv.setAdapter(ad);
        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "business_category_title"))
                .setView(lv).setNegativeButton(Lang.t(this, "cancel"), null).create();
        lv.setOnItemClickListener((p, v, pos, id) -> { etCategory.setText(categories.get(pos)); dlg.dismiss(); });
        dlg.show();
    }

    /** GET shops.php — list + usage. */
    private void loadShops() {
        showProgress(Lang.t(this, "loading"));
        ApiClient.get(this, "shops.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject j) { hideProgress(); renderShops(j); }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    private void renderShops(JSONObject j) {
        int count = j.optInt("shop_count", 0);
        // A JSON null or a non-positive limit becomes null, which usageText receives as "no
        // limit"; for example, shop_limit 0 ends up null.
        Integer limit = j.isNull("shop_limit") ? null : j.optInt("shop_limit", 0);
        if (limit != null && limit <= 0) limit = null;
        tvUsage.setText(Lang.t(this, "total_shops_lbl")
                + ShopSwitch.usageText(this, count, limit));

        List<ShopSwitch.Shop> shops = ShopSwitch.parseShops(j);
        // Clearing first means a later call replaces the cards instead of appending duplicates.
        listBox.removeAllViews();
        if (shops.isEmpty()) {
            listBox.addView(Ui.tv(this, Lang.t(this, "no_shops_found"), 14, Ui.MUTED, false));
            return;
        }
        for (ShopSwitch.Shop sp : shops) {
            LinearLayout c = Ui.card(this);
            c.addView(Ui.tv(this, sp.name + (sp.current ? Lang.t(this, "current_shop_suffix") : ""), 16, Ui.INK, true));
            // Joins the parts with " · " and drops the category or address when it is empty:
            // category "Food", mobile "123" and no address give "Food · 123".
            String sub = (sp.category == null || sp.category.isEmpty() ? "" : sp.category + " · ") + sp.mobile;
            if (sp.address != null && !sp.address.isEmpty()) sub += " · " + sp.address;
            c.addView(Ui.tv(this, sub, 13, Ui.MUTED, false));
            c.addView(Ui.tv(this, ShopSwitch.daysLeftText(this, sp), 13, Ui.MUTED, false));
            // Only a non-current active shop gets a "Go" button, and any inactive shop gets the
            // paused note. The current active shop gets neither.
            if (!sp.current && "active".equals(sp.status)) {
                Button go = Ui.btn(this, Lang.t(this, "goto_shop_btn"), true);
                go.setOnClickListener(v -> confirmSwitch(sp));
                c.addView(go, Ui.matchWrap(4));
            } else if (!"active".equals(sp.status)) {
                c.addView(Ui.tv(this, Lang.t(this, "shop_access_paused"), 13, Ui.MUTED, false));
            }
            listBox.addView(c);
            listBox.addView(Ui.spacer(this, 8));
        }
    }

    private void confirmSwitch(ShopSwitch.Shop sp) {
        // Checked before the confirmation, so a blocked switch never asks for confirmation.
        if (showSwitchBlockIfAny()) return;
        new android.app.AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "switch_shop_title"))
                .setMessage("\u201c" + sp.name + Lang.t(this, "ax_f7cdd593"))
                .setPositiveButton(Lang.t(this, "yes_go_btn"), (d, w) -> doSwitch(sp))
                .setNegativeButton(Lang.t(this, "cancel"), null).show();
    }

    /** Shows a dialog and returns true when pending or failed sync work blocks a shop switch. */
    private boolean showSwitchBlockIfAny() {
        LocalDb db = LocalDb.get(this);
        // The reason is built from pending, failed and pending local ticket counts; null means
        // nothing blocks.
        String reason = ShopSwitch.switchBlockReason(this, db.pendingCount(), db.failedCount(), db.pendingLocalTicketCount());
        if (reason == null) return false;
        new android.app.AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "switch_blocked_title"))
                .setMessage(reason)
                .setPositiveButton(Lang.t(this, "sync_issues_open"),
                        (d, w) -> startActivity(new Intent(this, SyncIssuesActivity.class)))
                .setNegativeButton(Lang.t(this, "cancel"), null).show();
        // Returns true whether the user opens sync issues or cancels, so the caller always aborts.
        return true;
    }

    private void doSwitch(ShopSwitch.Shop sp) {
        showProgress(Lang.t(this, "switching_shop"));
        JSONObject b = new JSONObject();
        // put declares a checked JSONException, which is swallowed here.
        try { b.put("shop_id", sp.id); } catch (Throwable ignored) {}
        ApiClient.post(this, "shop_switch.php", b, new ApiClient.Cb() {
            @Override public void onOk(JSONObject j) {
                hideProgress();
                applyNewSession(j, Lang.t(ShopsActivity.this, "ax_8fe13896") + sp.name + Lang.t(ShopsActivity.this, "ax_78380afa"));
            }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    private void submitCreate() {
        String name = etName.getText().toString().trim();
        String mob = etMobile.getText().toString().trim();
        String adr = etAddress.getText().toString().trim();
        String cat = etCategory.getText().toString().trim();
        // The address is optional and is not validated; field errors show before any sync-block
        // check.
        String err = ShopSwitch.validateCreate(this, name, mob, cat);
        if (err != null) { toastLong(err); return; }
        // Creating also swaps the session and wipes local data, so it is blocked by the same
        // outstanding-sync rule as switching.
        if (showSwitchBlockIfAny()) return;
        showProgress(Lang.t(this, "creating_shop"));
        JSONObject b = new JSONObject();
        try { b.put("name", name); b.put("mobile", mob); b.put("address", adr); b.put("category", cat); }
        catch (Throwable ignored) {}
        ApiClient.post(this, "shop_create.php", b, new ApiClient.Cb() {
            @Override public void onOk(JSONObject j) {
                hideProgress();
                applyNewSession(j, Lang.t(ShopsActivity.this, "shop_created"));
            }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    /** Common tail for shop_switch + shop_create: save the new session, clear
     *  biometric and local data, refresh notifications, sync, and return to Home. */
    private void applyNewSession(JSONObject j, String toastMsg) {
        try {
            // A missing token is saved as an empty string. Each step below has its own try, so one
            // failure does not stop the rest or keep the user from reaching Home.
            Prefs.saveLoginSession(this, j.optString("token", ""), j.optJSONObject("user"), j.optJSONObject("shop"));
        } catch (Throwable ignored) {}
        try { BiometricAuth.clear(this); } catch (Throwable ignored) {}
        // Local data is cleared after the new session is saved and before the sync, so the sync
        // starts from an empty store for the new shop.
        try { LocalDb.get(this).clearAllLocal(); } catch (Throwable ignored) {}
        SessionKick.kickNotifications(this);
        SyncEngine.syncNow(this);
        toast(toastMsg);
        goHomeClear();
    }
}
