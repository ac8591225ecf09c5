/*
 * Lets the shop owner view and edit how receipts are printed: logo, logo, QR and shop-name sizes,
 * header, receipt and footer notes, shop contact details, visibility switches, and the receipt QR
 * code. onCreate builds all cards first, fills them from the cached shop JSON, then loadProfile
 * replaces them with server values and unlocks saving. The size fields, the profileLoaded flag and
 * the preserved values are shared state, written while loading and read by saveSettings. A
 * successful save writes the response back into the shop cache and the local settings meta, then
 * refreshBootstrap fetches the shop again and redraws the form. Logo upload runs separately and
 * changes only the cached logo_url.
 */
package com.talvivia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/** Owner → Print Settings: receipt-печать, фирма, логотип. */
public class PrintSettingsActivity extends BaseActivity {

    /**
     * Request code for the image picker; onActivityResult ignores any result that carries a
     * different code.
     */
    private static final int REQ_PICK_LOGO = 701;
    /**
     * Upload limit of 2 * 1024 * 1024 = 2,097,152 bytes, checked against the bytes already read
     * from the picked file.
     */
    private static final long MAX_LOGO_BYTES = 2L * 1024 * 1024;

    private ImageView ivLogo;
    private Button btnSmall, btnMedium, btnLarge, btnCustom, btnSave;
    private Button btnQrSmall, btnQrMedium, btnQrLarge, btnQrCustom;
    private Button btnNameSmall, btnNameMedium, btnNameLarge, btnNameCustom;
    private EditText etWidth, etQrWidth, etHeaderNote, etReceiptNote, etFooter, etShopMobile, etShopAddress, etShopName, etNamePx;
    private EditText etQrCustom;
    private CheckBox cbLogo, cbAddress, cbMobile;
    private CheckBox cbQr;
    private Spinner  spQrContent;
    private android.widget.LinearLayout qrCustomWrap;
    /**
     * Warning line that stays hidden unless the profile request fails or its response has no
     * settings object.
     */
    private TextView tvStale;

    /**
     * The position in this array is the spinner position, and each value also builds the spinner
     * label key "ps_qr_" + value. Reordering it changes what every saved spinner index means in
     * fillFromShop, syncQrCustom and saveSettings.
     */
    private static final String[] QR_CONTENTS = {
            "receipt_link", "shop_info", "sale_summary", "custom"
    };

    /**
     * Current choice for each size row; "medium" applies until fillFromShop sets it, and the
     * setters change it when a button is tapped.
     */
    private String size = "medium";
    private String qrSize = "medium";
    private String nameSize = "medium";
    /**
     * Becomes true only when the profile response carries a settings object; saveSettings refuses
     * to run before that.
     */
    private boolean profileLoaded;
    // настройки, которыми этот экран не управляет, — сохраняем значения, полученные с сервера
    private int preservedKitchen = 0;
    /**
     * Defaults sent on save only if the profile never delivered settings, which the profileLoaded
     * check prevents.
     */
    private String preservedFormat = "thermal";
    private int preservedTemplate = 1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A non-owner is sent away before any view is built; the return stops the rest of onCreate
        // from running on a finishing activity.
        if (!Prefs.isOwner(this)) { toastLong(Lang.t(this, "profile_owner_only")); finish(); return; }
        scaffold("\ud83e\uddfe " + Lang.t(this, "receipt_settings"), true, false);

        tvStale = Ui.tv(this, "", 12, 0xFFEF6C00, false); tvStale.setVisibility(View.GONE);
        body.addView(tvStale);
        body.addView(Ui.spacer(this, 6));

        // Cards are added to body in this order, so this sequence sets their order on screen.
        buildLogoCard();
        buildSizeCard();
        buildNotesCard();
        buildShopCard();
        buildNameSizeCard();
        buildShowCard();
        buildQrCard();
        buildQrSizeCard();

        btnSave = Ui.btn(this, "\ud83d\udcbe " + Lang.t(this, "save"), true);
        btnSave.setOnClickListener(v -> saveSettings());
        // Stays disabled until loadProfile receives settings, so a save cannot be built from
        // cache-only values or from missing preserved values.
        btnSave.setEnabled(false);
        body.addView(btnSave, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 12));

        // сразу показываем кэш из Prefs, потом обновляем с сервера
        fillFromShop(Prefs.getShop(this));
        loadProfile();
    }

    // ── UI сборка ───────────────────────────────────────────────────────────

    private void buildLogoCard() {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "ps_logo"), 16, Ui.GREEN, true));
        ivLogo = new ImageView(this);
        // Full width (-1) and a fixed height of 90 dp; CENTER_INSIDE below keeps the whole logo
        // visible inside that box.
        ivLogo.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 90)));
        ivLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivLogo.setBackgroundColor(Ui.PLACEHOLDER);
        c.addView(ivLogo);
        Button up = Ui.btn(this, "\ud83d\uddbc " + Lang.t(this, "ps_logo_upload"), false);
        up.setOnClickListener(v -> {
            // The picker offers only openable image documents; its answer comes back in
            // onActivityResult under REQ_PICK_LOGO.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i, REQ_PICK_LOGO);
        });
        c.addView(up, Ui.matchWrap(4));
        body.addView(c); body.addView(Ui.spacer(this, 10));
    }

    private void buildSizeCard() {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "ps_logo_size"), 16, Ui.GREEN, true));
        LinearLayout row = Ui.row(this);
        btnSmall  = Ui.btn(this, Lang.t(this, "view_small"),  false);
        btnMedium = Ui.btn(this, Lang.t(this, "view_medium"), false);
        btnLarge  = Ui.btn(this, Lang.t(this, "view_large"),  false);
        btnCustom = Ui.btn(this, Lang.t(this, "ps_size_custom"), false);
        btnSmall.setOnClickListener(v -> setSize("small"));
        btnMedium.setOnClickListener(v -> setSize("medium"));
        btnLarge.setOnClickListener(v -> setSize("large"));
        btnCustom.setOnClickListener(v -> setSize("custom"));
        // Width 0 with weight 1 gives the four buttons equal shares of the row; -2 is wrap_content
        // for height. The same params object is reused for all four buttons.
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, -2, 1);
        btnSmall.setLayoutParams(wp); btnMedium.setLayoutParams(wp); btnLarge.setLayoutParams(wp); btnCustom.setLayoutParams(wp);
        row.addView(btnSmall); row.addView(btnMedium); row.addView(btnLarge); row.addView(btnCustom);
        c.addView(row);
        c.addView(Ui.spacer(this, 8));
        // Numeric entry that matters only for the "custom" size; styleSizeRow greys it out and
        // disables it for the other choices.
        etWidth = Ui.etNum(this, Lang.t(this, "ps_custom_width"));
        c.addView(etWidth);
        body.addView(c); body.addView(Ui.spacer(this, 10));
    }

    /** Размер шрифта названия фирмы: small/medium/large или custom — px вручную. */
    private void buildNameSizeCard() {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "ps_name_size"), 16, Ui.GREEN, true));
        LinearLayout row = Ui.row(this);
        btnNameSmall  = Ui.btn(this, Lang.t(this, "view_small"),  false);
        btnNameMedium = Ui.btn(this, Lang.t(this, "view_medium"), false);
        btnNameLarge  = Ui.btn(this, Lang.t(this, "view_large"),  false);
        btnNameCustom = Ui.btn(this, Lang.t(this, "ps_size_custom"), false);
        btnNameSmall.setOnClickListener(v -> setNameSize("small"));
        btnNameMedium.setOnClickListener(v -> setNameSize("medium"));
        btnNameLarge.setOnClickListener(v -> setNameSize("large"));
        btnNameCustom.setOnClickListener(v -> setNameSize("custom"));
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, -2, 1);
        btnNameSmall.setLayoutParams(wp); btnNameMedium.setLayoutParams(wp);
        btnNameLarge.setLayoutParams(wp); btnNameCustom.setLayoutParams(wp);
        row.addView(btnNameSmall); row.addView(btnNameMedium); row.addView(btnNameLarge); row.addView(btnNameCustom);
        c.addView(row);
        c.addView(Ui.spacer(this, 8));
        etNamePx = Ui.etNum(this, Lang.t(this, "ps_name_custom_px"));
        c.addView(etNamePx);
        body.addView(c); body.addView(Ui.spacer(this, 10));
    }

    private void buildQrSizeCard() {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "ps_qr_size"), 16, Ui.GREEN, true));
        LinearLayout row = Ui.row(this);
        btnQrSmall  = Ui.btn(this, Lang.t(this, "view_small"),  false);
        btnQrMedium = Ui.btn(this, Lang.t(this, "view_medium"), false);
        btnQrLarge  = Ui.btn(this, Lang.t(this, "view_large"),  false);
        btnQrCustom = Ui.btn(this, Lang.t(this, "ps_size_custom"), false);
        btnQrSmall.setOnClickListener(v -> setQrSize("small"));
        btnQrMedium.setOnClickListener(v -> setQrSize("medium"));
        btnQrLarge.setOnClickListener(v -> setQrSize("large"));
        btnQrCustom.setOnClickListener(v -> setQrSize("custom"));
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, -2, 1);
        btnQrSmall.setLayoutParams(wp); btnQrMedium.setLayoutParams(wp); btnQrLarge.setLayoutParams(wp); btnQrCustom.setLayoutParams(wp);
        row.addView(btnQrSmall); row.addView(btnQrMedium); row.addView(btnQrLarge); row.addView(btnQrCustom);
        c.addView(row);
        c.addView(Ui.spacer(this, 8));
        etQrWidth = Ui.etNum(this, Lang.t(this, "ps_qr_custom_width"));
        c.addView(etQrWidth);
        body.addView(c); body.addView(Ui.spacer(this, 10));
    }

    private void buildNotesCard() {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "ps_notes"), 16, Ui.GREEN, true));
        etHeaderNote = Ui.et(this, Lang.t(this, "ps_header_note"));
        // Multi-line text input with at least two visible lines, so a note can span several lines;
        // the same setup is used for the receipt note, footer and address.
        etHeaderNote.setSingleLine(false); etHeaderNote.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); etHeaderNote.setMinLines(2);
        c.addView(etHeaderNote); c.addView(Ui.spacer(this, 8));
        etReceiptNote = Ui.et(this, Lang.t(this, "ps_receipt_note"));
        etReceiptNote.setSingleLine(false); etReceiptNote.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); etReceiptNote.setMinLines(2);
        c.addView(etReceiptNote); c.addView(Ui.spacer(this, 8));
        etFooter = Ui.et(this, Lang.t(this, "ps_footer"));
        etFooter.setSingleLine(false); etFooter.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); etFooter.setMinLines(2);
        c.addView(etFooter);
        body.addView(c); body.addView(Ui.spacer(this, 10));
    }

    private void buildShopCard() {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "ps_shop_info"), 16, Ui.GREEN, true));
        etShopName = Ui.et(this, Lang.t(this, "ps_shop_name"));
        c.addView(etShopName); c.addView(Ui.spacer(this, 8));
        etShopMobile = Ui.et(this, Lang.t(this, "ps_shop_mobile"));
        c.addView(etShopMobile); c.addView(Ui.spacer(this, 8));
        etShopAddress = Ui.et(this, Lang.t(this, "ps_shop_address"));
        etShopAddress.setSingleLine(false); etShopAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); etShopAddress.setMinLines(2);
        c.addView(etShopAddress);
        body.addView(c); body.addView(Ui.spacer(this, 10));
    }

    private void buildShowCard() {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "ps_show"), 16, Ui.GREEN, true));
        cbLogo = new CheckBox(this); cbLogo.setText(Lang.t(this, "ps_show_logo")); Ui.styleCheckBox(this, cbLogo); c.addView(cbLogo);
        cbAddress = new CheckBox(this); cbAddress.setText(Lang.t(this, "ps_show_address")); Ui.styleCheckBox(this, cbAddress); c.addView(cbAddress);
        cbMobile = new CheckBox(this); cbMobile.setText(Lang.t(this, "ps_show_mobile")); Ui.styleCheckBox(this, cbMobile); c.addView(cbMobile);
        body.addView(c); body.addView(Ui.spacer(this, 10));
    }

    /** Receipt QR card: enable + content kind, plus custom text for the "custom" kind. */
    private void buildQrCard() {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "ps_qr_title"), 16, Ui.GREEN, true));
        cbQr = new CheckBox(this); cbQr.setText(Lang.t(this, "ps_qr_enable")); Ui.styleCheckBox(this, cbQr);
        // Checked by default so the QR is on until fillFromShop reads a stored value.
        cbQr.setChecked(true); // default ON
        c.addView(cbQr);
        c.addView(Ui.tv(this, Lang.t(this, "ps_qr_hint"), 12, Ui.MUTED, false));
        c.addView(Ui.spacer(this, 8));
        c.addView(Ui.tv(this, Lang.t(this, "ps_qr_content"), 14, Ui.MUTED, true));

        spQrContent = new Spinner(this);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < QR_CONTENTS.length; i++) {
            // Label keys are built from the values, e.g. "custom" gives "ps_qr_custom".
            labels.add(Lang.t(this, "ps_qr_" + QR_CONTENTS[i]));
        }
        ArrayAdapter<String> ad = Ui.themedAdapter(this, android.R.layout.simple_spinner_item, labels);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spQrContent.setAdapter(ad);
        Ui.styleSpinner(this, spQrContent);
        spQrContent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Every selection change, whether from the user or from setSelection, decides
                // again whether the custom-text field is shown.
                syncQrCustom();
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        });
        c.addView(spQrContent);

        // Holds the spacer, caption and custom-text field so one visibility call can show or hide
        // all three together.
        qrCustomWrap = new android.widget.LinearLayout(this);
        qrCustomWrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        qrCustomWrap.addView(Ui.spacer(this, 8));
        qrCustomWrap.addView(Ui.tv(this, Lang.t(this, "ps_qr_custom"), 14, Ui.MUTED, true));
        etQrCustom = Ui.et(this, Lang.t(this, "ps_qr_custom_hint"));
        qrCustomWrap.addView(etQrCustom);
        c.addView(qrCustomWrap);

        body.addView(c); body.addView(Ui.spacer(this, 10));
    }

    /** Show the custom-text field only when the "custom" content is selected. */
    private void syncQrCustom() {
        // Guards calls made before buildQrCard has created the views.
        if (qrCustomWrap == null || spQrContent == null) return;
        int pos = spQrContent.getSelectedItemPosition();
        // An invalid position, for example -1 when nothing is selected, counts as "receipt_link",
        // so the custom field is hidden.
        String val = (pos >= 0 && pos < QR_CONTENTS.length) ? QR_CONTENTS[pos] : "receipt_link";
        qrCustomWrap.setVisibility("custom".equals(val) ? View.VISIBLE : View.GONE);
    }

    // ── логика размера ─────────────────────────────────────────────────────

    private void setSize(String s) { size = s; styleSizeRow(s, btnSmall, btnMedium, btnLarge, btnCustom, etWidth); }

    private void styleSizeRow(String s, Button bs, Button bm, Button bl, Button bc, EditText et) {
        // All four buttons are first reset to secondary style, so exactly one ends up primary.
        Ui.styleSecondaryButton(this, bs); Ui.styleSecondaryButton(this, bm);
        Ui.styleSecondaryButton(this, bl); Ui.styleSecondaryButton(this, bc);
        // Any value other than small, large or custom highlights the medium button, e.g. an
        // unknown "xl" from the server shows as medium.
        Ui.stylePrimaryButton(this, "small".equals(s) ? bs : "large".equals(s) ? bl : "custom".equals(s) ? bc : bm);
        boolean custom = "custom".equals(s);
        // The number field is usable only for "custom"; otherwise it is disabled and drawn at half
        // opacity.
        et.setEnabled(custom); et.setAlpha(custom ? 1f : 0.5f);
    }

    private void setQrSize(String s) { qrSize = s; styleSizeRow(s, btnQrSmall, btnQrMedium, btnQrLarge, btnQrCustom, etQrWidth); }

    private void setNameSize(String s) { nameSize = s; styleSizeRow(s, btnNameSmall, btnNameMedium, btnNameLarge, btnNameCustom, etNamePx); }

    // ── загрузка профиля ───────────────────────────────────────────────────

    /** Рисует значения из JSON {@code shop} (cache или свежий). */
    private void fillFromShop(JSONObject shop) {
        // With no cached shop the form keeps its built-in defaults until the server answers.
        if (shop == null) return;
        String logo = shop.optString("logo_url", "");
        // The logo is loaded only for a real URL; an empty value or the text "null" leaves the
        // current image in place.
        if (!logo.isEmpty() && !"null".equals(logo)) ImageLoader.load(this, logo, ivLogo);

        setSize(ReceiptStyle.logoSizeOf(shop));
        // A stored width is shown only when the key exists and is not JSON null; a non-numeric
        // value shows as "0" because optInt falls back to 0.
        if (shop.has("logo_width") && !shop.isNull("logo_width")) etWidth.setText(String.valueOf(shop.optInt("logo_width", 0)));
        else etWidth.setText("");

        setQrSize(ReceiptStyle.qrSizeOf(shop));
        if (shop.has("qr_width") && !shop.isNull("qr_width")) etQrWidth.setText(String.valueOf(shop.optInt("qr_width", 0)));
        else etQrWidth.setText("");

        setNameSize(ReceiptStyle.shopNameSizeOf(shop));
        if (shop.has("shop_name_px") && !shop.isNull("shop_name_px")) etNamePx.setText(String.valueOf(shop.optInt("shop_name_px", 0)));
        else etNamePx.setText("");

        etHeaderNote.setText(optStr(shop, "header_note"));
        etReceiptNote.setText(optStr(shop, "receipt_note"));
        etShopName.setText(shop.optString("name", ""));
        etShopMobile.setText(shop.optString("mobile", ""));
        etShopAddress.setText(optStr(shop, "address"));
        cbLogo.setChecked(ReceiptStyle.showLogo(shop));
        cbAddress.setChecked(ReceiptStyle.showAddress(shop));
        cbMobile.setChecked(ReceiptStyle.showMobile(shop));

        if (cbQr != null) {
            // Missing or null means enabled; otherwise only the value 1 turns it on, so 0 or 2
            // leave the box unchecked.
            boolean qrOn = !shop.has("receipt_qr_enabled") || shop.isNull("receipt_qr_enabled")
                    || shop.optInt("receipt_qr_enabled", 1) == 1;
            cbQr.setChecked(qrOn);
        }
        if (spQrContent != null) {
            // An unknown or missing kind keeps idx at 0, so the spinner shows "receipt_link".
            String kind = shop.optString("receipt_qr_content", "receipt_link");
            int idx = 0;
            for (int i = 0; i < QR_CONTENTS.length; i++) {
                if (QR_CONTENTS[i].equals(kind)) { idx = i; break; }
            }
            spQrContent.setSelection(idx);
        }
        if (etQrCustom != null) etQrCustom.setText(optStr(shop, "receipt_qr_custom"));
        // Called directly because setSelection does not notify the listener when the position is
        // unchanged; this keeps the custom field's visibility matched to the restored kind.
        syncQrCustom();
    }

    /** optString с пустой строкой по умолчанию; JSONObject.NULL даёт "null", здесь приводим к "". */
    private static String optStr(JSONObject o, String key) {
        // With org.json a JSON null read through optString comes back as the text "null", so such
        // a value, like a stored literal "null", is turned into an empty string here.
        String v = o.optString(key, "");
        return (v == null || "null".equals(v)) ? "" : v;
    }

    private void loadProfile() {
        ApiClient.get(this, "profile.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject j) {
                // Any successful answer hides a warning left from an earlier failure.
                tvStale.setVisibility(View.GONE);
                JSONObject shop = j.optJSONObject("shop");
                if (shop != null) {
                    // Fresh shop values overwrite what the cache put on screen, and are then saved
                    // so the next visit opens with them.
                    fillFromShop(shop);
                    Prefs.saveShopJson(PrintSettingsActivity.this, shop);   // обновить кэш свежими настройками
                }
                JSONObject st = j.optJSONObject("settings");
                if (st != null) {
                    // The footer lives under settings rather than shop, so it is filled only here
                    // and not in fillFromShop.
                    etFooter.setText(st.optString("print_footer", ""));
                    // Stored so saveSettings can send these settings back unchanged, since this
                    // screen has no controls for them.
                    preservedKitchen  = st.optInt("kitchen_copy", 0);
                    preservedFormat   = st.optString("receipt_format", "thermal");
                    preservedTemplate = st.optInt("receipt_template", 1);
                    profileLoaded = true;
                    // The null check guards against a response that arrives before the button has
                    // been created.
                    if (btnSave != null) btnSave.setEnabled(true);
                } else {
                    // Shop data may already be shown, but without settings saving stays locked and
                    // the user sees the warning.
                    tvStale.setText(Lang.t(PrintSettingsActivity.this, "ps_stale"));
                    tvStale.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onErr(String message) {
                // показываем предупреждение; сохранение остаётся недоступным
                tvStale.setText(Lang.t(PrintSettingsActivity.this, "ps_stale"));
                tvStale.setVisibility(View.VISIBLE);
            }
        });
    }

    // ── аплоад логотипа ─────────────────────────────────────────────────────

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Handles only a successful pick for the logo request that carries a URI; cancels and
        // other requests are ignored.
        if (req != REQ_PICK_LOGO || res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        byte[] bytes = ApiClient.readUri(this, uri);
        // A null result means the file could not be read; the upload is not attempted.
        if (bytes == null) { toastLong(Lang.t(this, "image_read_failed")); return; }
        if (bytes.length > MAX_LOGO_BYTES) { toastLong(Lang.t(this, "ps_logo_too_big")); return; }
        String name = ApiClient.displayName(this, uri);
        // Falls back to "logo.jpg" as the upload file name when the provider gives none.
        if (name == null || name.isEmpty()) name = "logo.jpg";

        showProgress(Lang.t(this, "logo_uploading"));
        // Sends the bytes under the form field "logo" with no extra form fields.
        ApiClient.upload(this, "shop_logo.php", "logo", name, bytes, new HashMap<>(), new ApiClient.Cb() {
            @Override public void onOk(JSONObject j) {
                hideProgress();
                String url = j.optString("logo_url", "");
                // The preview and cache change only when the server returns a URL; the success
                // toast appears either way.
                if (!url.isEmpty()) {
                    ImageLoader.load(PrintSettingsActivity.this, url, ivLogo);
                    try {
                        // Only logo_url is changed in the cached shop, so all other cached fields
                        // stay as they are; with no cache a new object holding just the URL is
                        // stored.
                        JSONObject cached = Prefs.getShop(PrintSettingsActivity.this);
                        if (cached == null) cached = new JSONObject();
                        cached.put("logo_url", url);
                        Prefs.saveShopJson(PrintSettingsActivity.this, cached);
                    } catch (Throwable ignored) {}
                }
                toast(Lang.t(PrintSettingsActivity.this, "ps_logo_saved"));
            }
            @Override public void onErr(String message) { hideProgress(); toastLong(message); }
        });
    }

    // ── сохранение настроек печати ──────────────────────────────────────────

    private void saveSettings() {
        // Checks run in this order: settings loaded, device online, shop name not empty; the first
        // failure shows its message and stops the save.
        if (!profileLoaded) { toastLong(Lang.t(this, "ps_load_first")); return; }
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this, "ps_need_net")); return; }
        String name = etShopName.getText().toString().trim();
        if (name.isEmpty()) { toastLong(Lang.t(this, "shop_name_needed")); return; }

        int width = 0;
        if ("custom".equals(size)) {
            String ws = etWidth.getText().toString().trim();
            // Empty or non-numeric input leaves width at 0, which the next check rejects.
            try { width = Integer.parseInt(ws); } catch (Throwable ignored) {}
            if (width <= 0) { toastLong(Lang.t(this, "ps_width_needed")); return; }
            // Clamped to 40..576, e.g. 600 becomes 576 and 10 becomes 40.
            width = Math.max(40, Math.min(576, width));
        }

        int qrWidth = 0;
        if ("custom".equals(qrSize)) {
            String ws = etQrWidth.getText().toString().trim();
            try { qrWidth = Integer.parseInt(ws); } catch (Throwable ignored) {}
            if (qrWidth <= 0) { toastLong(Lang.t(this, "ps_width_needed")); return; }
            // QR width is clamped to 60..280, e.g. 300 is sent as 280.
            qrWidth = Math.max(60, Math.min(280, qrWidth));
        }

        int namePx = 0;
        if ("custom".equals(nameSize)) {
            String ps = etNamePx.getText().toString().trim();
            try { namePx = Integer.parseInt(ps); } catch (Throwable ignored) {}
            if (namePx <= 0) { toastLong(Lang.t(this, "ps_width_needed")); return; }
            // Font size is clamped to 12..48 px, e.g. 8 is sent as 12.
            namePx = Math.max(12, Math.min(48, namePx));
        }

        JSONObject req = new JSONObject();
        try {
            req.put("receipt_logo_size", size);
            // Each custom value is added only for the "custom" choice; for preset sizes the width
            // or px key is left out of the request.
            if ("custom".equals(size)) req.put("receipt_logo_width", width);
            req.put("receipt_qr_size", qrSize);
            if ("custom".equals(qrSize)) req.put("receipt_qr_width", qrWidth);
            req.put("receipt_shop_name_size", nameSize);
            if ("custom".equals(nameSize)) req.put("receipt_shop_name_px", namePx);
            req.put("receipt_header_note", etHeaderNote.getText().toString().trim());
            req.put("receipt_note", etReceiptNote.getText().toString().trim());
            req.put("receipt_show_logo", cbLogo.isChecked() ? 1 : 0);
            req.put("receipt_show_address", cbAddress.isChecked() ? 1 : 0);
            req.put("receipt_show_mobile", cbMobile.isChecked() ? 1 : 0);
            // The custom QR text is sent even when another kind is selected, so typed text is kept
            // across kind changes.
            req.put("receipt_qr_enabled", cbQr.isChecked() ? 1 : 0);
            String qrKind = "receipt_link";
            int p = spQrContent.getSelectedItemPosition();
            if (p >= 0 && p < QR_CONTENTS.length) qrKind = QR_CONTENTS[p];
            req.put("receipt_qr_content", qrKind);
            req.put("receipt_qr_custom", etQrCustom.getText().toString().trim());
            req.put("shop_name", name);
            req.put("shop_mobile", etShopMobile.getText().toString().trim());
            req.put("shop_address", etShopAddress.getText().toString().trim());
            req.put("print_footer", etFooter.getText().toString().trim());
            // этим экраном не управляются, но передаём полученные с сервера значения
            req.put("kitchen_copy", preservedKitchen);
            req.put("receipt_format", preservedFormat);
            req.put("receipt_template", preservedTemplate);
        } catch (Throwable ignored) {}

        showProgress(Lang.t(this, "saving"));
        ApiClient.post(this, "print_settings_save.php", req, new ApiClient.Cb() {
            @Override public void onOk(JSONObject j) {
                hideProgress();
                // сразу обновить кэш Prefs.getShop свежими значениями из ответа
                try {
                    // The response uses receipt_* names while the cached shop uses its own names
                    // (for example receipt_logo_width becomes logo_width), which fillFromShop and
                    // ReceiptStyle then read.
                    JSONObject cached = Prefs.getShop(PrintSettingsActivity.this);
                    if (cached == null) cached = new JSONObject();
                    // org.json isNull is also true for a key missing from the response, so any
                    // field the response omits is removed from the cache.
                    putOrNull(cached, "header_note",  j, "receipt_header_note");
                    putOrNull(cached, "receipt_note",  j, "receipt_note");
                    putOrNullInt(cached, "show_logo",   j, "receipt_show_logo");
                    putOrNullInt(cached, "show_address",j, "receipt_show_address");
                    putOrNullInt(cached, "show_mobile", j, "receipt_show_mobile");
                    putOrNull(cached, "logo_size",  j, "receipt_logo_size");
                    putOrNullInt(cached, "logo_width",  j, "receipt_logo_width");
                    putOrNull(cached, "qr_size", j, "receipt_qr_size");
                    putOrNullInt(cached, "qr_width", j, "receipt_qr_width");
                    putOrNull(cached, "shop_name_size", j, "receipt_shop_name_size");
                    putOrNullInt(cached, "shop_name_px", j, "receipt_shop_name_px");
                    putOrNullInt(cached, "receipt_qr_enabled", j, "receipt_qr_enabled");
                    putOrNull(cached, "receipt_qr_content", j, "receipt_qr_content");
                    putOrNull(cached, "receipt_qr_custom", j, "receipt_qr_custom");
                    // Name and mobile fall back to the cached values when the response lacks them,
                    // so they are never removed.
                    cached.put("name",   j.optString("shop_name",   cached.optString("name", "")));
                    cached.put("mobile", j.optString("shop_mobile", cached.optString("mobile", "")));
                    String addr = j.optString("shop_address", "");
                    // An empty or null address removes the key, so the cache holds no blank
                    // address.
                    if (j.isNull("shop_address") || addr.isEmpty()) cached.remove("address");
                    else cached.put("address", addr);
                    Prefs.saveShopJson(PrintSettingsActivity.this, cached);
                } catch (Throwable ignored) {}
                // обновить print_footer в settings_json локальной БД
                try {
                    // The footer is also written into the local settings_json meta; without a
                    // footer in the response, the text from the field is used.
                    LocalDb db = LocalDb.get(PrintSettingsActivity.this);
                    JSONObject st = db.getMetaJson("settings_json");
                    if (st == null) st = new JSONObject();
                    st.put("print_footer", j.optString("print_footer", etFooter.getText().toString().trim()));
                    db.setMeta("settings_json", st.toString());
                } catch (Throwable ignored) {}
                toast(Lang.t(PrintSettingsActivity.this, "ps_saved"));
                // Runs after the cache writes, so the shop returned by bootstrap has the last word
                // in both the cache and the form.
                refreshBootstrap();
            }
            @Override public void onErr(String message) { hideProgress(); toastLong(message); }
        });
    }

    /** Ставит {@code cached[key] = j[jkey]}, если значение не null, иначе {@code cached.remove(key)}. */
    private static void putOrNull(JSONObject cached, String key, JSONObject j, String jkey) throws Exception {
        // A JSON null or missing key removes the cached key instead of storing the text "null".
        if (j.isNull(jkey)) cached.remove(key);
        else cached.put(key, j.optString(jkey, ""));
    }
    /**
     * Integer version of putOrNull; a value that is not numeric is stored as 0.
     */
    private static void putOrNullInt(JSONObject cached, String key, JSONObject j, String jkey) throws Exception {
        if (j.isNull(jkey)) cached.remove(key);
        else cached.put(key, j.optInt(jkey, 0));
    }

    /** Подтянуть свежий {@code shop} из {@code bootstrap.php} и перекэшировать. */
    private void refreshBootstrap() {
        // Errors are ignored: the cache already holds the values written from the save response.
        ApiClient.get(this, "bootstrap.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject j) {
                JSONObject shop = j.optJSONObject("shop");
                // The cache is written before the form is refilled, so both show the same shop
                // object.
                if (shop != null) { Prefs.saveShopJson(PrintSettingsActivity.this, shop); fillFromShop(shop); }
            }
            @Override public void onErr(String message) { /* не критично */ }
        });
    }
}
