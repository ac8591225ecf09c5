/*
 * Builds the settings screen as collapsible categories, each holding collapsible entries, with a
 * search box that filters those entries by key. onCreate either builds only the sales category,
 * for owners only, or builds every other category and then fetches the shop profile. Each build
 * method opens a category with category(), adds entries through subGroup(), and closes it with
 * finishCategory(); the catSections and entryViews lists they fill are the shared state that
 * counting and search walk. Editable groups seed their fields from Prefs, post changes to the
 * server, and refresh Prefs from the server's echo. onActivityResult routes the logo, restore and
 * save-as pickers by request code.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Settings — category style in a consistent flow. */
public class SettingsActivity extends BaseActivity {

    /**
     * Request codes for the three document pickers. They must stay distinct, because
     * onActivityResult tells the results apart only by this number.
     */
    private static final int REQ_PICK_LOGO = 601;
    private static final int REQ_RESTORE_PICK = 602;
    private static final int REQ_BACKUP_SAVE = 603;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. A picked logo longer than this is refused after it is
     * read and before any upload starts.
     */
    private static final long MAX_LOGO_BYTES = 2 * 1024 * 1024;

    /** Intent extra: show only this category (currently "sales"). */
    public static final String EXTRA_ONLY_CATEGORY = "only_category";

    // ── Collapsible categories ──
    private final List<CatSection> catSections = new ArrayList<>();
    /**
     * True only on the sales-only path of onCreate. It makes the sales category start expanded,
     * and in that mode no search box is built.
     */
    private boolean singleCategoryMode = false;
    /**
     * One top-level category. outer is hidden when the category has no entries or no search
     * matches, content is what the header toggles, and startOpen is the state restored when the
     * search query is cleared.
     */
    private static final class CatSection {
        String key; boolean startOpen;
        LinearLayout outer, content;
        TextView chevron, count;
    }

    /**
     * One accordion entry inside a category. catKey ties it to its CatSection by key, and that key
     * match is how finishCategory counts entries and applySearch groups them; key is what search
     * matches against.
     */
    private static final class EntryView {
        String catKey;
        String key;
        String title;
        boolean startOpen;
        LinearLayout outer;
        LinearLayout content;
        TextView head;  // title label
        TextView chevron;
    }

    /** Strip leading emoji/icon from a display title (IA: icon separate from text). */
    private static String stripIcon(String s) {
        // A null title gives an empty string rather than an exception.
        if (s == null) return "";
        int i = 0;
        // Steps over whole code points, so a two-char emoji is skipped in one step, until the
        // first letter. Digits and punctuation before it are dropped too: "⚙ Settings" becomes
        // "Settings", and a title with no letter at all becomes "".
        while (i < s.length()
                && !Character.isLetter(Character.codePointAt(s, i))) {
            i += Character.charCount(Character.codePointAt(s, i));
        }
        return s.substring(i).trim();
    }

    /**
     * Creates a category's tappable header and hidden-or-shown content container, appends both to
     * body, and registers the CatSection. The returned content is the parent that subGroup must
     * receive, because catKeyFor finds the category by that exact container object.
     */
    private LinearLayout category(String key, boolean startOpen) {
        CatSection c = new CatSection();
        c.key = key; c.startOpen = startOpen;
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        c.outer = wrap;
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Ui.GREEN_SOFT);
        bg.setCornerRadius(Ui.dp(this, 10)); head.setBackground(bg);
        head.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        LinearLayout r = Ui.row(this);
        // The header row is icon, a weighted title column, the entry count, then the chevron; the
        // weight-1 column pushes the count and chevron to the right edge.
        r.addView(Ui.tv(this, SettingsGroups.categoryIcon(key), 20, Ui.INK, false));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams ww = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ww.leftMargin = Ui.dp(this, 10); col.setLayoutParams(ww);
        col.addView(Ui.tv(this, SettingsGroups.categoryTitle(key, Lang.isBn(this)), 17, Ui.INK, true));
        String st = SettingsGroups.categorySubtitle(key, Lang.isBn(this));
        // The subtitle line is added only when the registry gives a non-empty one.
        if (!st.isEmpty()) col.addView(Ui.tv(this, st, 12, Ui.MUTED, false));
        r.addView(col);
        // Starts empty; finishCategory writes the count once every entry of the category has been
        // added.
        c.count = Ui.tv(this, "", 13, Ui.MUTED, false);
        r.addView(c.count);
        c.chevron = Ui.tv(this, startOpen ? "▾" : "▸", 16, Ui.GREEN, true);
        c.chevron.setPadding(Ui.dp(this, 8), 0, 0, 0);
        r.addView(c.chevron);
        head.addView(r);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setVisibility(startOpen ? View.VISIBLE : View.GONE);
        c.content = content;
        // Toggles from the content's current visibility rather than startOpen, so a tap still
        // behaves correctly after search has opened or closed the category.
        head.setOnClickListener(v -> setCatOpen(c, c.content.getVisibility() != View.VISIBLE));
        wrap.addView(head); wrap.addView(content);
        // Categories are stacked on body in call order, each followed by a 6dp spacer.
        body.addView(wrap); body.addView(Ui.spacer(this, 6));
        // Registration must happen before any subGroup call on this content, or those entries
        // would get an empty catKey.
        catSections.add(c);
        return content;
    }

    /**
     * Keeps the chevron in step with visibility: ▾ when open, ▸ when closed.
     */
    private void setCatOpen(CatSection c, boolean open) {
        c.content.setVisibility(open ? View.VISIBLE : View.GONE);
        c.chevron.setText(open ? "▾" : "▸");
    }

    /**
     * Must run after the last subGroup of the category. It finds the CatSection by key; an unknown
     * key returns without change.
     */
    private void finishCategory(String key, LinearLayout content) {
        CatSection c = null;
        for (CatSection s : catSections) if (s.key.equals(key)) { c = s; break; }
        if (c == null) return;
        int n = 0;
        // Counts the entries registered under this key, so entries added under other categories
        // are ignored.
        for (EntryView e : entryViews) if (e.catKey.equals(key)) n++;
        // With no entries, for example a staff user whose restaurant group returned early, the
        // whole category is hidden and no count is written.
        if (n == 0) { c.outer.setVisibility(View.GONE); return; }
        // English shows the plain count with two leading spaces, e.g. "  3". Bengali converts the
        // digits and appends a localized suffix.
        c.count.setText(Lang.isBn(this) ? "  " + Ui.toBnDigits(String.valueOf(n)) + Lang.t(this,"ax_caab2611") : "  " + n);
    }

    // ── Inner accordions ──
    private final List<EntryView> entryViews = new ArrayList<>();

    /**
     * Builds one collapsible entry inside a category's content and returns the entry's own content
     * container for the caller to fill. The entry is registered in entryViews, which is what makes
     * it countable and searchable.
     */
    private LinearLayout subGroup(LinearLayout parent, String title, boolean startOpen, String entryKey) {
        // catKey is resolved from parent by identity; if parent is not a category's content,
        // catKey is "" and no category will count or search this entry.
        EntryView e = new EntryView(); e.key = entryKey; e.catKey = catKeyFor(parent);
        String lbl = SettingsGroups.entryLabel(entryKey, Lang.isBn(this));
        // A non-empty registry label for entryKey replaces the title passed in, so the caller's
        // title is only a fallback.
        if (!lbl.isEmpty()) title = lbl;
        String icon = SettingsGroups.entryIcon(entryKey);
        e.title = title; e.startOpen = startOpen;
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        e.outer = wrap;
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setVisibility(startOpen ? View.VISIBLE : View.GONE);
        e.content = content;
        LinearLayout head = Ui.row(this);
        head.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 12));
        // An icon is drawn before the title only when the registry has one for this key.
        if (!icon.isEmpty()) {
            TextView iv = Ui.tv(this, icon, 16, Ui.GREEN, false);
            iv.setPadding(0, 0, Ui.dp(this, 8), 0); head.addView(iv);
        }
        TextView h = Ui.tv(this, title, 16, Ui.GREEN, true);
        // Width 0 with weight 1 lets the title fill the row and pushes the chevron to the far
        // right.
        h.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        e.head = h;
        head.addView(h);
        e.chevron = Ui.tv(this, startOpen ? "▾" : "▸", 16, Ui.GREEN, true);
        head.addView(e.chevron);
        // Like the category header, the toggle reads current visibility so it stays correct after
        // search has forced the entry open.
        head.setOnClickListener(v -> setEntryOpen(e, e.content.getVisibility() != View.VISIBLE));
        wrap.addView(head); wrap.addView(content);
        parent.addView(wrap);
        entryViews.add(e);
        return content;
    }

    /**
     * Used both by header taps and by applySearch, which forces matched entries open.
     */
    private void setEntryOpen(EntryView e, boolean open) {
        e.content.setVisibility(open ? View.VISIBLE : View.GONE);
        // The chevron check lets this run on an entry whose chevron was never set.
        if (e.chevron != null) e.chevron.setText(open ? "▾" : "▸");
    }

    /**
     * Compares by reference, not by content; returns "" when the container is not a registered
     * category.
     */
    private String catKeyFor(LinearLayout content) {
        for (CatSection c : catSections) if (c.content == content) return c.key;
        return "";
    }

    // ── Search ──
    private EditText etSearch; private TextView tvNoResults;
    /**
     * Places the search field and the hidden no-results label at the top of body, so both appear
     * above every category. Only the full settings path calls it.
     */
    private void buildSearchBox() {
        etSearch = Ui.et(this, "🔍 " + Lang.t(this, "search") + "…");
        body.addView(etSearch); body.addView(Ui.spacer(this, 8));
        tvNoResults = Ui.tv(this, Lang.t(this, "no_settings_found"), 14, Ui.MUTED, false);
        tvNoResults.setGravity(Gravity.CENTER); tvNoResults.setVisibility(View.GONE);
        body.addView(tvNoResults);
        // Only afterTextChanged does work; the other two callbacks are required by TextWatcher.
        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit re-runs the whole filter over all categories and entries.
            public void afterTextChanged(android.text.Editable s) { applySearch(s.toString()); }
        });
    }

    /**
     * Filters by the trimmed query. An empty query shows every entry and restores each entry's and
     * category's startOpen state. Otherwise an entry is shown only when SettingsGroups.matches
     * accepts its key, every shown entry is forced open, and a category is shown and opened only
     * if it has a match. Example: a query matching only the "language" key shows the general
     * category open with just the language entry open, hides about and support, hides every other
     * category, and leaves total at 1, so no message appears.
     */
    private void applySearch(String q) {
        String query = q == null ? "" : q.trim();
        boolean empty = query.isEmpty();
        int total = 0;
        for (CatSection c : catSections) {
            int cv = 0;
            for (EntryView e : entryViews) {
                // Only entries whose catKey equals this category's key are considered here.
                if (!e.catKey.equals(c.key)) continue;
                boolean show = empty || SettingsGroups.matches(query, e.key);
                e.outer.setVisibility(show ? View.VISIBLE : View.GONE);
                // Matched entries are opened during a search; with an empty query each goes back
                // to how it was built.
                if (show) { cv++; setEntryOpen(e, empty ? e.startOpen : true); }
            }
            c.outer.setVisibility(cv > 0 ? View.VISIBLE : View.GONE);
            // During a search a category is opened exactly when it has at least one match.
            setCatOpen(c, empty ? c.startOpen : cv > 0);
            total += cv;
        }
        // The message shows only when a non-empty query matched nothing; clearing the query or any
        // match hides it again.
        if (!empty && total == 0) {
            String noRes = Lang.t(this, "no_settings_found");
            // When the query names a setting that is shown on another screen, the hint is appended
            // on a second line.
            if (SettingsGroups.matchesMoved(query)) {
                // The query names a setting that lives elsewhere — add a hint.
                noRes = noRes + "\n" + Lang.t(this, "settings_moved_hint");
            }
            tvNoResults.setText(noRes);
            tvNoResults.setVisibility(View.VISIBLE);
        } else tvNoResults.setVisibility(View.GONE);
    }

    // ── Fields ──
    private EditText etShopName, etShopMobile, etShopAddress, etShopCategory;
    private EditText etTaxValue, etPmNew;
    private android.widget.Button btnTaxModePct, btnTaxModeTaka;
    private CheckBox cbTaxEnabled;
    private android.widget.Button btnPointsModePct, btnPointsModePer;
    private CheckBox cbPointsEnabled;
    private EditText etPointsPercent, etPointsPerAmount, etPointsPerPoints, etPointsRate;
    private LinearLayout pointsPctBox, pointsPerBox;
    /**
     * Default earn mode before initPointsFields reads the saved config; true means percent mode,
     * false means per-amount mode.
     */
    private boolean pointsModePercent = true;
    // Sales system — owner-only radio pair (each | weight).
    private RadioGroup rgSalesSystem;
    private RadioButton rbSsEach, rbSsWeight;
    /**
     * Holds "each" or "weight"; paintSalesSystem normalizes it and the radio listener sets it.
     */
    private String salesSystemSel = "each";
    /**
     * salesSystemTouched becomes true only on a user's pick and blocks the background refresh from
     * overwriting it; paintingSalesSystem is raised while code checks a radio so the listener
     * ignores that change.
     */
    private boolean salesSystemTouched = false, paintingSalesSystem = false;
    // Restaurant tables — owner-only save.
    private final List<String> restTables = new ArrayList<>();
    private LinearLayout restTablesBox; private EditText etRestTableNew;
    private android.widget.Button btnDemoAdd, btnDemoRemove;
    private TextView tvDemoStatus, tvDemoResult;
    /**
     * File name of the backup picked for restore, captured in step 1 and reused in step 2 and the
     * upload; empty falls back to "backup.zip".
     */
    private String pendingRestoreName = "";
    private LinearLayout pmListBox;
    /**
     * true sends mode "percent", false sends mode "amount".
     */
    private boolean taxModePercent = true; // percent | amount
    private final List<String> pmMethods = new ArrayList<>();
    private ImageView ivLogo; private TextView tvFooterInfo;
    /** True once a profile fetch has succeeded, so Save never sends unfilled fields. */
    private boolean profileLoaded = false;

    /**
     * Chooses between the sales-only screen and the full settings screen from the intent extra.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent intent = getIntent();
        // A missing intent or missing extra both lead to the full screen.
        String onlyCategory = intent == null ? null : intent.getStringExtra(EXTRA_ONLY_CATEGORY);
        // Sales-only mode is owner-only: a non-owner gets a toast and the activity finishes before
        // any UI is built.
        if ("sales".equals(onlyCategory)) {
            // Owner-only.
            if (!Prefs.isOwner(this)) {
                toastLong(Lang.t(this, "profile_owner_only"));
                finish();
                return;
            }
            singleCategoryMode = true;
            scaffold(SettingsGroups.categoryIcon("sales") + " "
                    + SettingsGroups.categoryTitle("sales", Lang.isBn(this)), true, false);
            // Returns right after the sales category, so no search box, no other category and no
            // profile load exist in this mode.
            buildSalesCategory();
            return;
        }
        // Full mode builds the search box first so it sits above the categories, then the
        // categories in display order.
        scaffold("⚙ " + Lang.t(this, "settings"), true, true);
        buildSearchBox();
        buildShopCategory();
        buildGeneralCategory();
        buildRestaurantCategory();
        buildAppearanceCategory();
        buildSecurityCategory();
        // Must run after buildShopCategory, because its callback writes into the profile fields
        // and footer label created there; those views are created for staff too and only hidden,
        // so they always exist here.
        loadProfile();
    }

    private void buildShopCategory() {
        LinearLayout c = category("shop", false);
        buildProfileGroup(c);   // BUSINESS PROFILE (logo/name/mobile/address) + footer info
        buildShopsGroup(c);     // মাল্টি-শপ
        finishCategory("shop", c);
    }

    private void buildGeneralCategory() {
        LinearLayout c = category("general", false);
        buildLanguageGroup(c);
        buildAboutEntry(c);
        buildSupportEntry(c);
        finishCategory("general", c);
    }

    private void buildSalesCategory() {
        // The sales category starts open only on the sales-only screen.
        LinearLayout c = category("sales", singleCategoryMode);
        buildPaymentMethodsGroup(c);
        buildTaxGroup(c);   // DEFAULT TAX (ON/OFF + mode + value)
        buildPointsGroup(c);     // POINTS (ON/OFF gate + earn mode + redeem rate)
        buildSalesSystemGroup(c);// SALES SYSTEM — Each | Weight (owner-only)
        finishCategory("sales", c);
    }

    private void buildRestaurantCategory() {
        LinearLayout c = category("restaurant", false);
        buildRestaurantGroup(c);
        finishCategory("restaurant", c);
    }

    private void buildAppearanceCategory() {
        LinearLayout c = category("appearance", false);
        buildThemeEntry(c);     // থিম — ThemesActivity-র কাছে এন্ট্রি
        finishCategory("appearance", c);
    }

    private void buildSecurityCategory() {
        LinearLayout c = category("security", false);
        buildNotificationGroup(c);
        buildDemoGroup(c);
        buildBackupGroup(c);
        buildAccountGroup(c);   // ACCOUNT: logout + biometric
        buildDeleteGroup(c);    // DANGER ZONE (owner only) → separate screen
        finishCategory("security", c);
    }

    // ═══════ BUSINESS PROFILE ═══════
    private void buildProfileGroup(LinearLayout parent) {
        // The business profile entry is the one entry that starts open.
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "business_profile")), true, "profile");
        LinearLayout card = Ui.card(this);
        ivLogo = new ImageView(this);
        ivLogo.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 90)));
        ivLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivLogo.setBackgroundColor(Ui.PLACEHOLDER);
        card.addView(ivLogo);
        android.widget.Button upBtn = Ui.btn(this, Lang.t(this, "logo_upload_btn"), false);
        upBtn.setOnClickListener(v -> {
            // Opens the system document picker for any image; the chosen uri comes back to
            // onActivityResult under REQ_PICK_LOGO.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i, REQ_PICK_LOGO);
        });
        card.addView(upBtn, Ui.matchWrap(4));
        etShopName = Ui.et(this, Lang.t(this, "shop_name_lbl")); card.addView(etShopName);
        card.addView(Ui.spacer(this, 8));
        etShopMobile = Ui.et(this, Lang.t(this, "mobile_lbl")); card.addView(etShopMobile);
        card.addView(Ui.spacer(this, 8));
        etShopAddress = Ui.et(this, Lang.t(this, "address_lbl")); card.addView(etShopAddress);
        card.addView(Ui.spacer(this, 8));
        etShopCategory = Ui.et(this, Lang.t(this, "category_lbl")); card.addView(etShopCategory);
        card.addView(Ui.spacer(this, 8));
        // ── Read-only footer / kitchen-copy info, filled by loadProfile() ──
        tvFooterInfo = Ui.tv(this, "", 12, Ui.MUTED, false);
        card.addView(tvFooterInfo);
        android.widget.Button save = Ui.btn(this, "💾 " + Lang.t(this, "save"), true);
        save.setOnClickListener(v -> saveProfile());
        card.addView(save, Ui.matchWrap(4));
        // Staff still get the card, but every input and button is hidden and replaced by the
        // owner-only note, so nothing can be edited or saved.
        if (!Prefs.isOwner(this)) {
            upBtn.setVisibility(View.GONE);
            etShopName.setVisibility(View.GONE); etShopMobile.setVisibility(View.GONE);
            etShopAddress.setVisibility(View.GONE); etShopCategory.setVisibility(View.GONE);
            save.setVisibility(View.GONE);
            card.addView(Ui.tv(this, Lang.t(this, "profile_owner_only"), 13, Ui.MUTED, false));
        }
        c.addView(card);
    }

    /**
     * Fetches the profile and fills the shop fields, logo and footer summary. The shop object is
     * also cached in Prefs, and the settings object updates the cached warranty and sales-system
     * values.
     */
    private void loadProfile() {
        ApiClient.get(this, "profile.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                profileLoaded = true;
                JSONObject s = d.optJSONObject("shop");
                if (s != null) {
                    etShopName.setText(s.optString("name", ""));
                    etShopMobile.setText(s.optString("mobile", ""));
                    etShopAddress.setText(s.optString("address", ""));
                    etShopCategory.setText(s.optString("category", ""));
                    String logo = s.optString("logo_url", "");
                    // Skips an empty URL and the text "null", which is what optString yields when
                    // the field holds a JSON null.
                    if (!logo.isEmpty() && !"null".equals(logo)) ImageLoader.load(SettingsActivity.this, logo, ivLogo);
                    // Cache the shop data locally.
                    Prefs.saveShopJson(SettingsActivity.this, s);
                }
                JSONObject st = d.optJSONObject("settings");
                if (st != null) {
                    Prefs.noteWarrantySettings(SettingsActivity.this, st);
                    Prefs.noteSalesSystem(SettingsActivity.this, st);
                    String footer = st.optString("print_footer", "");
                    // The footer summary joins the footer text, the kitchen-copy state shown as on
                    // or off (off when absent), and a pointer to where the footer is edited.
                    tvFooterInfo.setText(Lang.t(SettingsActivity.this, "footer_edit_hint") + ": " + footer
                            + "  ·  " + Lang.t(SettingsActivity.this, "kitchen_copy_lbl") + ": "
                            + (st.optInt("kitchen_copy", 0) != 0 ? Lang.t(SettingsActivity.this, "on_lbl") : Lang.t(SettingsActivity.this, "off_lbl"))
                            + "  ·  " + Lang.t(SettingsActivity.this, "footer_edit_where"));
                }
            }
            @Override public void onErr(String m) { toastLong(m); }
        });
    }

    /**
     * Sends the four trimmed text fields; the logo is uploaded separately through the picker. A
     * returned shop object replaces the cached one, and an error message is shown in a long toast.
     */
    private void saveProfile() {
        if (!profileLoaded) { toast(Lang.t(this, "loading")); loadProfile(); return; }
        JSONObject o = new JSONObject();
        try {
            o.put("name", etShopName.getText().toString().trim());
            o.put("mobile", etShopMobile.getText().toString().trim());
            o.put("address", etShopAddress.getText().toString().trim());
            o.put("category", etShopCategory.getText().toString().trim());
        } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "saving"));
        ApiClient.post(this, "profile_save.php", o, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) { hideProgress();
                JSONObject s = d.optJSONObject("shop");
                if (s != null) Prefs.saveShopJson(SettingsActivity.this, s);
                toast(Lang.t(SettingsActivity.this, "profile_saved")); }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    // ═══════ মাল্টি-শপ ═══════
    private void buildShopsGroup(LinearLayout parent) {
        // Staff never see the shops entry; the group returns before anything is registered.
        if (!Prefs.isOwner(this)) return; // মালিক-ঘরানা — স্টাফে গোটা গ্রুপ লুকানো
        LinearLayout c = subGroup(parent, Lang.t(this, "my_shop_section"), false, "shops");
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "shops_switch_hint_a") + Lang.t(this, "shops_switch_hint_b"),
                13, Ui.MUTED, false));
        android.widget.Button open = Ui.btn(this, Lang.t(this, "shops_open_btn"), true);
        open.setOnClickListener(v -> startActivity(new Intent(this, ShopsActivity.class)));
        card.addView(open, Ui.matchWrap(4));
        c.addView(card);
    }

    // ═══════ PAYMENT METHODS ═══════
    private void buildPaymentMethodsGroup(LinearLayout parent) {
        // Payment methods are owner-only; for staff nothing is built and pmListBox stays null.
        if (!Prefs.isOwner(this)) return;
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "payment_methods")), false, "payment_methods");
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "payment_methods_note"), 12, Ui.MUTED, false));
        pmListBox = new LinearLayout(this); pmListBox.setOrientation(LinearLayout.VERTICAL);
        card.addView(pmListBox); card.addView(Ui.spacer(this, 8));
        LinearLayout addRow = Ui.row(this);
        etPmNew = Ui.et(this, Lang.t(this, "new_payment_method_hint"));
        addRow.addView(etPmNew, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.widget.Button add = Ui.btn(this, Lang.t(this, "add"), false);
        add.setOnClickListener(v -> addPaymentMethod());
        LinearLayout.LayoutParams alp = Ui.matchWrap(4); alp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        add.setLayoutParams(alp); addRow.addView(add);
        card.addView(addRow);
        android.widget.Button saveBtn = Ui.btn(this, "💾 " + Lang.t(this, "save"), true);
        saveBtn.setOnClickListener(v -> savePaymentMethods());
        card.addView(saveBtn, Ui.matchWrap(4));
        c.addView(card);
        // Current methods from Prefs:
        pmMethods.clear(); pmMethods.addAll(Prefs.getPaymentMethods(this));
        renderPaymentMethods();
    }
    /**
     * Rebuilds every row from pmMethods; the early return covers the case where the group was
     * never built.
     */
    private void renderPaymentMethods() {
        if (pmListBox == null) return;
        pmListBox.removeAllViews();
        for (String m : pmMethods) {
            LinearLayout r = Ui.row(this);
            TextView t = Ui.tv(this, m, 15, Ui.INK, false);
            t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            r.addView(t);
            // The method equal to this fixed literal gets no remove button, so it cannot be
            // removed from the list in this screen.
            if (!"নগদ".equals(m)) {
                android.widget.Button x = Ui.btn(this, "✕", false); x.setTextSize(13);
                // Removes by value and redraws; addPaymentMethod keeps values unique, so only that
                // one row goes.
                x.setOnClickListener(v -> { pmMethods.remove(m); renderPaymentMethods(); });
                LinearLayout.LayoutParams xlp = Ui.matchWrap(2); xlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                x.setLayoutParams(xlp); r.addView(x);
            }
            pmListBox.addView(r);
        }
    }
    /**
     * Checks run in order: empty, longer than 30 chars, exact case-sensitive duplicate, then a cap
     * of 8 entries. Example: with 8 methods listed, any new name is refused with the max message.
     * A passing name is only added locally; nothing reaches the server until Save.
     */
    private void addPaymentMethod() {
        String m = etPmNew.getText().toString().trim();
        if (m.isEmpty()) { toastLong(Lang.t(this, "method_empty")); return; }
        if (m.length() > 30) { toastLong(Lang.t(this, "method_too_long")); return; }
        if (pmMethods.contains(m)) { toastLong(Lang.t(this, "method_duplicate")); return; }
        if (pmMethods.size() >= 8) { toastLong(Lang.t(this, "method_max")); return; }
        pmMethods.add(m); etPmNew.setText(""); renderPaymentMethods();
    }
    /**
     * Sends the whole list as the "methods" array. A returned payment_methods array replaces both
     * the list and the cache; blank entries are dropped from the on-screen list.
     */
    private void savePaymentMethods() {
        JSONObject o = new JSONObject();
        try { JSONArray a = new JSONArray(); for (String m : pmMethods) a.put(m); o.put("methods", a); }
        catch (Throwable ignored) {}
        showProgress(Lang.t(this, "saving"));
        ApiClient.post(this, "payment_methods_save.php", o, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) { hideProgress();
                JSONArray srv = d.optJSONArray("payment_methods");
                if (srv != null) { // server's list replaces the local one
                    pmMethods.clear();
                    for (int i = 0; i < srv.length(); i++) {
                        String m = srv.optString(i, "").trim(); if (!m.isEmpty()) pmMethods.add(m);
                    }
                    Prefs.savePaymentMethods(SettingsActivity.this, srv); renderPaymentMethods();
                } else Prefs.savePaymentMethodsList(SettingsActivity.this, pmMethods);
                toast(Lang.t(SettingsActivity.this, "methods_saved")); }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    // ═══════ সারচার্জ / ট্যাক্স — accordion header + toggle inside ═══════
    private void buildTaxGroup(LinearLayout parent) {
        // Default tax is owner-only; for staff the tax views stay null and initTaxFields returns
        // early.
        if (!Prefs.isOwner(this)) return;
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "default_tax")), false, "tax");
        LinearLayout card = Ui.card(this);
        cbTaxEnabled = new CheckBox(this);
        cbTaxEnabled.setText(Lang.t(this, "tax_enabled_lbl"));
        cbTaxEnabled.setTextSize(15); Ui.styleCheckBox(this, cbTaxEnabled);
        card.addView(cbTaxEnabled);
        card.addView(Ui.spacer(this, 8));
        card.addView(Ui.tv(this, Lang.t(this, "tax_mode_lbl"), 14, Ui.MUTED, true));
        LinearLayout modeRow = Ui.row(this);
        btnTaxModePct = Ui.btn(this, "%", false);
        // The two mode buttons only flip the local flag and restyle; the choice is sent when Save
        // is pressed.
        btnTaxModePct.setOnClickListener(v -> { taxModePercent = true; refreshTaxMode(); });
        btnTaxModeTaka = Ui.btn(this, "৳", false);
        btnTaxModeTaka.setOnClickListener(v -> { taxModePercent = false; refreshTaxMode(); });
        LinearLayout.LayoutParams mlp = Ui.matchWrap(3); mlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        btnTaxModePct.setLayoutParams(mlp);
        LinearLayout.LayoutParams mlp2 = Ui.matchWrap(3); mlp2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        btnTaxModeTaka.setLayoutParams(mlp2);
        modeRow.addView(btnTaxModePct); modeRow.addView(btnTaxModeTaka);
        card.addView(modeRow);
        card.addView(Ui.spacer(this, 8));
        card.addView(Ui.tv(this, Lang.t(this, "tax_value_lbl"), 14, Ui.MUTED, true));
        etTaxValue = Ui.etNum(this, Lang.t(this, "tax_value_lbl")); card.addView(etTaxValue);
        card.addView(Ui.spacer(this, 8));
        card.addView(Ui.tv(this, Lang.t(this, "tax_default_hint"), 12, Ui.MUTED, false));
        android.widget.Button save = Ui.btn(this, "💾 " + Lang.t(this, "save"), true);
        save.setOnClickListener(v -> saveTaxConfig());
        card.addView(save, Ui.matchWrap(4));
        c.addView(card);
        // Filled only after every tax widget exists.
        initTaxFields();
    }
    /**
     * Copies the cached tax config into the widgets; any stored mode other than "percent" is shown
     * as the amount mode.
     */
    private void initTaxFields() {
        if (cbTaxEnabled == null) return;
        cbTaxEnabled.setChecked(Prefs.isTaxEnabled(this));
        taxModePercent = "percent".equals(Prefs.getTaxMode(this));
        etTaxValue.setText(fmtTaxVal(Prefs.getTaxValue(this)));
        refreshTaxMode();
    }
    /**
     * The selected mode's button gets the primary style and the other the secondary style, so the
     * pair acts as a two-way toggle.
     */
    private void refreshTaxMode() {
        if (btnTaxModePct == null) return;
        if (taxModePercent) { Ui.stylePrimaryButton(this, btnTaxModePct); Ui.styleSecondaryButton(this, btnTaxModeTaka); }
        else { Ui.styleSecondaryButton(this, btnTaxModePct); Ui.stylePrimaryButton(this, btnTaxModeTaka); }
    }
    /**
     * Whole values print without a decimal part: 5.0 gives "5", while 7.5 gives "7.5". The points
     * fields reuse it.
     */
    private static String fmtTaxVal(double v) {
        return (v == Math.rint(v)) ? String.valueOf((long) v) : String.valueOf(v);
    }
    /**
     * Validates, posts, and on success repaints from the server's echo.
     */
    private void saveTaxConfig() {
        String raw = etTaxValue.getText().toString().trim();
        // The -1 fallback makes unparsable text fail the v < 0 check below.
        double v = Ui.parseDouble(raw, -1);
        if (raw.isEmpty() || v < 0) { toastLong(Lang.t(this, "tax_value_invalid")); return; }
        // Only percent mode has an upper limit: 150 is refused as a percent but accepted as a
        // fixed amount.
        if (taxModePercent && v > 100) { toastLong(Lang.t(this, "tax_percent_max")); return; }
        JSONObject o = new JSONObject();
        try {
            o.put("enabled", cbTaxEnabled.isChecked());
            o.put("mode", taxModePercent ? "percent" : "amount");
            o.put("value", v);
        } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "saving"));
        ApiClient.post(this, "tax_config_save.php", o, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) { hideProgress();
                JSONObject tc = d.optJSONObject("tax_config");
                // A returned tax_config replaces the cache and the widgets are re-read from it, so
                // the screen shows what the server stored.
                if (tc != null) { Prefs.saveTaxConfig(SettingsActivity.this, tc); initTaxFields(); }
                toast(Lang.t(SettingsActivity.this, "tax_saved")); }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    // ═══════ যেভাবে বিক্রি করবেন (SALES SYSTEM) — accordion header + toggle inside ═══════
    // Owner-only.
    private void buildSalesSystemGroup(LinearLayout parent) {
        // Sales system is owner-only; rgSalesSystem stays null for staff, which makes
        // paintSalesSystem a no-op.
        if (!Prefs.isOwner(this)) return;
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "sales_system_title")), false, "sales_system");
        LinearLayout card = Ui.card(this);
        rgSalesSystem = new RadioGroup(this);
        rgSalesSystem.setOrientation(LinearLayout.VERTICAL);
        rbSsEach = new RadioButton(this);
        // Generated ids are needed because RadioGroup.check and the listener identify buttons by
        // id.
        rbSsEach.setId(View.generateViewId());
        rbSsEach.setText(Lang.t(this, "sales_system_each"));
        rbSsEach.setTextSize(15);
        Ui.styleRadioButton(this, rbSsEach);
        rgSalesSystem.addView(rbSsEach);
        TextView eachNote = Ui.tv(this, Lang.t(this, "sales_system_each_note"), 12, Ui.MUTED, false);
        eachNote.setPadding(Ui.dp(this, 32), 0, 0, Ui.dp(this, 6));
        // The note TextViews sit inside the RadioGroup between the buttons; only RadioButtons take
        // part in the checking.
        rgSalesSystem.addView(eachNote);
        rbSsWeight = new RadioButton(this);
        rbSsWeight.setId(View.generateViewId());
        rbSsWeight.setText(Lang.t(this, "sales_system_weight"));
        rbSsWeight.setTextSize(15);
        Ui.styleRadioButton(this, rbSsWeight);
        rgSalesSystem.addView(rbSsWeight);
        TextView wtNote = Ui.tv(this, Lang.t(this, "sales_system_weight_note"), 12, Ui.MUTED, false);
        wtNote.setPadding(Ui.dp(this, 32), 0, 0, 0);
        rgSalesSystem.addView(wtNote);
        // Ignores checks made by paintSalesSystem; a real tap marks the choice as touched so a
        // late server refresh will not overwrite it.
        rgSalesSystem.setOnCheckedChangeListener((g, checkedId) -> {
            if (paintingSalesSystem) return; // programmatic check, not a user choice
            salesSystemTouched = true;
            // Any checked id other than the weight button's is read as "each".
            salesSystemSel = (checkedId == rbSsWeight.getId()) ? "weight" : "each";
        });
        card.addView(rgSalesSystem);
        card.addView(Ui.spacer(this, 8));
        android.widget.Button save = Ui.btn(this, "💾 " + Lang.t(this, "save"), true);
        save.setOnClickListener(v -> saveSalesSystem());
        card.addView(save, Ui.matchWrap(4));
        c.addView(card);
        // Paints from the cache at once, then asks the server for the current value.
        paintSalesSystem(Prefs.getSalesSystem(this));
        refreshSalesSystem();
    }

    /**
     * Normalizes the value and checks the matching radio. RadioGroup.check calls the listener
     * synchronously, which is why the flag is raised around it; the finally clause lowers it even
     * if check throws.
     */
    private void paintSalesSystem(String v) {
        if (rgSalesSystem == null) return;
        salesSystemSel = SalesSystem.normalize(v);
        paintingSalesSystem = true;
        try {
            if ("weight".equals(salesSystemSel)) rgSalesSystem.check(rbSsWeight.getId());
            else rgSalesSystem.check(rbSsEach.getId());
        } finally {
            paintingSalesSystem = false;
        }
    }

    /**
     * Fetches the bootstrap data only to update the cached sales system, then repaints unless the
     * owner has already picked.
     */
    private void refreshSalesSystem() {
        ApiClient.get(this, "bootstrap.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                Prefs.noteSalesSystem(SettingsActivity.this, d);
                // Don't clobber a selection the owner is already making.
                if (salesSystemTouched) return;
                paintSalesSystem(Prefs.getSalesSystem(SettingsActivity.this));
            }
            @Override public void onErr(String m) { /* keep cached paint */ }
        });
    }

    /**
     * Requires a connection before posting. On success the cache is updated from the response, the
     * touched flag is cleared, and the radios are repainted from the cache.
     */
    private void saveSalesSystem() {
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this, "ps_need_net")); return; }
        JSONObject o = new JSONObject();
        try { o.put("mode", salesSystemSel); } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "saving"));
        ApiClient.post(this, "sales_system_save.php", o, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) { hideProgress();
                Prefs.noteSalesSystem(SettingsActivity.this, d);
                salesSystemTouched = false;
                paintSalesSystem(Prefs.getSalesSystem(SettingsActivity.this));
                toast(Lang.t(SettingsActivity.this, "sales_system_saved")); }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    // ═══════ POINTS — accordion header + toggle inside ═══════
    private void buildPointsGroup(LinearLayout parent) {
        // Points are owner-only; for staff the points views stay null and initPointsFields returns
        // early.
        if (!Prefs.isOwner(this)) return;
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "points_title")), false, "points");
        LinearLayout card = Ui.card(this);
        cbPointsEnabled = new CheckBox(this);
        cbPointsEnabled.setText(Lang.t(this, "points_enabled_lbl"));
        cbPointsEnabled.setTextSize(15); Ui.styleCheckBox(this, cbPointsEnabled);
        card.addView(cbPointsEnabled);
        card.addView(Ui.tv(this, Lang.t(this, "points_off_note"), 12, Ui.MUTED, false));
        card.addView(Ui.spacer(this, 6));
        card.addView(Ui.tv(this, Lang.t(this, "points_helper"), 12, Ui.MUTED, false));
        card.addView(Ui.spacer(this, 8));
        card.addView(Ui.tv(this, Lang.t(this, "points_earn_mode_lbl"), 14, Ui.MUTED, true));
        LinearLayout modeRow = Ui.row(this);
        btnPointsModePct = Ui.btn(this, Lang.t(this, "points_mode_percent"), false);
        btnPointsModePct.setOnClickListener(v -> { pointsModePercent = true; refreshPointsMode(); });
        btnPointsModePer = Ui.btn(this, Lang.t(this, "points_mode_per_amount"), false);
        btnPointsModePer.setOnClickListener(v -> { pointsModePercent = false; refreshPointsMode(); });
        LinearLayout.LayoutParams p1 = Ui.matchWrap(3); p1.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        btnPointsModePct.setLayoutParams(p1);
        LinearLayout.LayoutParams p2 = Ui.matchWrap(3); p2.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        btnPointsModePer.setLayoutParams(p2);
        modeRow.addView(btnPointsModePct); modeRow.addView(btnPointsModePer);
        card.addView(modeRow);
        card.addView(Ui.spacer(this, 8));
        pointsPctBox = new LinearLayout(this); pointsPctBox.setOrientation(LinearLayout.VERTICAL);
        pointsPctBox.addView(Ui.tv(this, Lang.t(this, "points_earn_percent_lbl"), 14, Ui.MUTED, true));
        etPointsPercent = Ui.etNum(this, Lang.t(this, "points_earn_percent_lbl")); pointsPctBox.addView(etPointsPercent);
        card.addView(pointsPctBox);
        pointsPerBox = new LinearLayout(this); pointsPerBox.setOrientation(LinearLayout.VERTICAL);
        pointsPerBox.addView(Ui.tv(this, Lang.t(this, "points_per_amount_lbl"), 14, Ui.MUTED, true));
        etPointsPerAmount = Ui.etNum(this, Lang.t(this, "points_per_amount_lbl")); pointsPerBox.addView(etPointsPerAmount);
        pointsPerBox.addView(Ui.tv(this, Lang.t(this, "points_earn_points_lbl"), 14, Ui.MUTED, true));
        etPointsPerPoints = Ui.etNum(this, Lang.t(this, "points_earn_points_lbl")); pointsPerBox.addView(etPointsPerPoints);
        card.addView(pointsPerBox);
        card.addView(Ui.spacer(this, 8));
        card.addView(Ui.tv(this, Lang.t(this, "points_redeem_rate_lbl"), 14, Ui.MUTED, true));
        etPointsRate = Ui.etNum(this, Lang.t(this, "points_redeem_rate_lbl")); card.addView(etPointsRate);
        card.addView(Ui.spacer(this, 8));
        android.widget.Button save = Ui.btn(this, "💾 " + Lang.t(this, "save"), true);
        save.setOnClickListener(v -> savePointsConfig());
        card.addView(save, Ui.matchWrap(4));
        c.addView(card);
        // Filled only after every points widget exists.
        initPointsFields();
    }
    /**
     * Defaults when keys are missing: disabled, percent mode unless earn_mode is "per_amount",
     * earn_percent 0, earn_per_amount 100, earn_points 0, redeem_rate 1.
     */
    private void initPointsFields() {
        if (cbPointsEnabled == null) return;
        org.json.JSONObject pc = Prefs.getPointsConfig(this);
        cbPointsEnabled.setChecked(pc.optBoolean("enabled", false));
        pointsModePercent = !"per_amount".equals(pc.optString("earn_mode", "percent"));
        etPointsPercent.setText(fmtTaxVal(pc.optDouble("earn_percent", 0)));
        etPointsPerAmount.setText(String.valueOf(pc.optInt("earn_per_amount", 100)));
        etPointsPerPoints.setText(String.valueOf(pc.optInt("earn_points", 0)));
        etPointsRate.setText(fmtTaxVal(pc.optDouble("redeem_rate", 1)));
        refreshPointsMode();
    }
    /**
     * Besides restyling the two buttons, shows exactly one input box: the percent box in percent
     * mode, the per-amount box otherwise.
     */
    private void refreshPointsMode() {
        if (btnPointsModePct == null) return;
        if (pointsModePercent) { Ui.stylePrimaryButton(this, btnPointsModePct); Ui.styleSecondaryButton(this, btnPointsModePer); }
        else { Ui.styleSecondaryButton(this, btnPointsModePct); Ui.stylePrimaryButton(this, btnPointsModePer); }
        pointsPctBox.setVisibility(pointsModePercent ? View.VISIBLE : View.GONE);
        pointsPerBox.setVisibility(pointsModePercent ? View.GONE : View.VISIBLE);
    }
    /**
     * Only the redeem rate is validated and must be above 0; the earn fields fall back to 0 when
     * they do not parse, and the values of both earn modes are sent whatever mode is selected.
     */
    private void savePointsConfig() {
        double rate = Ui.parseDouble(etPointsRate.getText().toString().trim(), -1);
        if (rate <= 0) { toastLong(Lang.t(this, "points_redeem_rate_lbl") + " — " + Lang.t(this, "tax_value_invalid")); return; }
        org.json.JSONObject o = new org.json.JSONObject();
        try {
            o.put("enabled", cbPointsEnabled.isChecked());
            o.put("earn_mode", pointsModePercent ? "percent" : "per_amount");
            o.put("earn_percent", Ui.parseDouble(etPointsPercent.getText().toString().trim(), 0));
            o.put("earn_per_amount", Ui.parseInt(etPointsPerAmount.getText().toString().trim(), 0));
            o.put("earn_points", Ui.parseInt(etPointsPerPoints.getText().toString().trim(), 0));
            o.put("redeem_rate", rate);
        } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "saving"));
        ApiClient.post(this, "points_config_save.php", o, new ApiClient.Cb() {
            @Override public void onOk(org.json.JSONObject d) { hideProgress();
                org.json.JSONObject pc = d.optJSONObject("points_config");
                // A returned points_config replaces the cache and the fields are re-read from it.
                if (pc != null) { Prefs.savePointsConfig(SettingsActivity.this, pc); initPointsFields(); }
                toast(Lang.t(SettingsActivity.this, "points_saved")); }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    // ═══════ RESTAURANT MODE ═══════
    private void buildRestaurantGroup(LinearLayout parent) {
        // Restaurant settings are owner-only; for staff nothing is registered, so finishCategory
        // hides the restaurant category.
        if (!Prefs.isOwner(this)) return;
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "restaurant_mode")), false, "restaurant");
        // With restaurant mode off in the cache only a note card is shown; restTablesBox stays
        // null, so renderRestTables does nothing.
        if (!Prefs.isRestaurantEnabled(this)) {
            LinearLayout off = Ui.card(this);
            off.addView(Ui.tv(this, Lang.t(this, "restaurant_mode_admin_note"), 13, Ui.MUTED, false));
            c.addView(off); return;
        }
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "restaurant_tables"), 14, Ui.MUTED, true));
        card.addView(Ui.tv(this, Lang.t(this, "restaurant_tables_hint"), 12, Ui.MUTED, false));
        restTablesBox = new LinearLayout(this); restTablesBox.setOrientation(LinearLayout.VERTICAL);
        card.addView(restTablesBox);
        card.addView(Ui.spacer(this, 6));
        LinearLayout addRow = Ui.row(this);
        etRestTableNew = Ui.et(this, Lang.t(this, "table_name_hint"));
        addRow.addView(etRestTableNew, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        android.widget.Button add = Ui.btn(this, Lang.t(this, "add"), false);
        add.setOnClickListener(v -> {
            // Blank input is ignored and an exact duplicate is dropped without a message; either
            // way only the local list changes until Save.
            String n = etRestTableNew.getText().toString().trim(); if (n.isEmpty()) return;
            if (!restTables.contains(n)) restTables.add(n);
            etRestTableNew.setText(""); renderRestTables();
        });
        LinearLayout.LayoutParams alp = Ui.matchWrap(4); alp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        add.setLayoutParams(alp); addRow.addView(add);
        card.addView(addRow);
        android.widget.Button saveBtn = Ui.btn(this, "💾 " + Lang.t(this, "save"), true);
        saveBtn.setOnClickListener(v -> saveRestaurantConfig());
        card.addView(saveBtn, Ui.matchWrap(4));
        c.addView(card);
        // Tables from the local cache.
        restTables.clear(); restTables.addAll(Prefs.getRestaurantTables(this));
        renderRestTables();
    }
    /**
     * Redraws every table row; each ✕ removes that name by value.
     */
    private void renderRestTables() {
        if (restTablesBox == null) return;
        restTablesBox.removeAllViews();
        for (String t : restTables) {
            LinearLayout r = Ui.row(this);
            TextView tv = Ui.tv(this, "🪑 " + t, 15, Ui.INK, false);
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            r.addView(tv);
            android.widget.Button x = Ui.btn(this, "✕", false); x.setTextSize(13);
            x.setOnClickListener(v -> { restTables.remove(t); renderRestTables(); });
            LinearLayout.LayoutParams xlp = Ui.matchWrap(2); xlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            x.setLayoutParams(xlp); r.addView(x);
            restTablesBox.addView(r);
        }
    }
    /**
     * Requires a connection. The table names are sent as the text of a JSON array under
     * "restaurant_tables", not as a nested array.
     */
    private void saveRestaurantConfig() {
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this, "internet_needed")); return; }
        JSONObject o = new JSONObject();
        try {
            JSONArray ta = new JSONArray(); for (String t : restTables) ta.put(t);
            o.put("restaurant_tables", ta.toString());
        } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "saving"));
        postRestaurantConfig(o);
    }
    /** Posts the restaurant config; the server's echo, if any, replaces the local table list. */
    private void postRestaurantConfig(JSONObject o) {
        ApiClient.postEx(this, "restaurant_save.php", o, new ApiClient.CbEx() {
            @Override public void onOk(JSONObject d) { hideProgress();
                JSONObject r = d.optJSONObject("restaurant");
                // A returned restaurant object is cached, and the table list is re-read from the
                // cache so the screen shows what the server stored.
                if (r != null) {
                    Prefs.saveRestaurant(SettingsActivity.this, r);
                    restTables.clear();
                    restTables.addAll(Prefs.getRestaurantTables(SettingsActivity.this));
                    renderRestTables();
                } else {
                    // Without a returned object, the current enabled flag is kept and a copy of
                    // the local table list is cached.
                    Prefs.saveRestaurantConfig(SettingsActivity.this, // no echo: cache the local list
                            Prefs.isRestaurantEnabled(SettingsActivity.this), new ArrayList<>(restTables));
                }
                toast(Lang.t(SettingsActivity.this, "restaurant_saved")); }
            @Override public void onErr(String m, boolean offline) { hideProgress();
                toastLong(offline ? Lang.t(SettingsActivity.this, "internet_needed") : m); }
        });
    }

    // ═══════ DEMO DATA ═══════
    private void buildDemoGroup(LinearLayout parent) {
        // Demo data is owner-only.
        if (!Prefs.isOwner(this)) return;
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "demo_data")), false, "demo");
        LinearLayout card = Ui.card(this);
        tvDemoStatus = Ui.tv(this, Lang.t(this, "loading"), 14, Ui.INK, false); card.addView(tvDemoStatus);
        tvDemoResult = Ui.tv(this, "", 13, Ui.MUTED, false); card.addView(tvDemoResult);
        btnDemoAdd = Ui.btn(this, Lang.t(this, "demo_add"), true);
        // Adding and removing each need a confirmation dialog before doDemoAction runs.
        btnDemoAdd.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "demo_add")).setMessage(Lang.t(this, "demo_add_confirm"))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> doDemoAction("add")).show());
        card.addView(btnDemoAdd, Ui.matchWrap(4));
        btnDemoRemove = Ui.btn(this, Lang.t(this, "demo_remove"), false);
        btnDemoRemove.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "demo_remove")).setMessage(Lang.t(this, "demo_remove_confirm"))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> doDemoAction("remove")).show());
        card.addView(btnDemoRemove, Ui.matchWrap(4));
        android.widget.Button stat = Ui.btn(this, "🔄 " + Lang.t(this, "refresh"), false);
        stat.setOnClickListener(v -> loadDemoStatus());
        card.addView(stat, Ui.matchWrap(4));
        c.addView(card);
        // Status is fetched as soon as the group is built, and again from the refresh button.
        loadDemoStatus();
    }
    private void loadDemoStatus() {
        // Returns when the demo group was not built.
        if (tvDemoStatus == null) return;
        ApiClient.get(this, "demo.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) { renderDemoStatus(d); }
            @Override public void onErr(String m) { if (tvDemoStatus != null) tvDemoStatus.setText(m); }
        });
    }
    /**
     * Builds the status text from the added flag, added_at, category and counts. The add button is
     * disabled once demo data exists, and the remove button is shown only then.
     */
    private void renderDemoStatus(JSONObject d) {
        boolean added = d.optBoolean("added", false);
        String cat = d.optString("category", "");
        StringBuilder sb = new StringBuilder();
        if (added) {
            sb.append(Lang.t(this, "demo_added"));
            String at = d.optString("added_at", "");
            // added_at is skipped when empty or the text "null".
            if (!at.isEmpty() && !"null".equals(at)) sb.append(" (").append(at).append(")");
        } else sb.append(Lang.t(this, "demo_not_added"));
        if (!cat.isEmpty()) sb.append(Lang.t(this, "ax_d0d6f90c")).append(cat);
        JSONObject c = d.optJSONObject("counts");
        if (c != null) sb.append("\n").append(demoCountsLine(c));
        tvDemoStatus.setText(sb.toString());
        if (btnDemoAdd != null) btnDemoAdd.setEnabled(!added);
        if (btnDemoRemove != null) btnDemoRemove.setVisibility(added ? View.VISIBLE : View.GONE);
    }
    private String demoCountsLine(JSONObject c) {
        return Lang.t(this, "product_lbl_alt") + c.optInt("products", 0) + Lang.t(this, "customer_sep_lbl") + c.optInt("customers", 0)
                + Lang.t(this, "supplier_sep_lbl") + c.optInt("suppliers", 0);
    }
    /**
     * Posts "add" or "remove" and builds a result text from the message, counts, removed counts,
     * category and skipped items, each only when present. It then reloads the status so the add
     * and remove buttons match the new state.
     */
    private void doDemoAction(String action) {
        JSONObject o = new JSONObject();
        try { o.put("action", action); } catch (Throwable ignored) {}
        // The progress label key depends on the action: any action other than "add" shows the
        // removing label.
        showProgress(Lang.t(this, "add".equals(action) ? "demo_adding" : "demo_removing"));
        ApiClient.post(this, "demo.php", o, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) { hideProgress();
                StringBuilder sb = new StringBuilder();
                String msg = d.optString("message", "");
                if (!msg.isEmpty()) sb.append(msg);
                JSONObject c = d.optJSONObject("counts");
                if (c != null) sb.append("\n").append(demoCountsLine(c));
                // সরানো হলে "কী কী ছিল"
                JSONObject removed = d.optJSONObject("removed");
                if (removed != null) sb.append(Lang.t(SettingsActivity.this, "ax_c08de125")).append(demoCountsLine(removed));
                if (!d.optString("category", "").isEmpty()) sb.append(Lang.t(SettingsActivity.this, "ax_d0d6f90c")).append(d.optString("category", ""));
                JSONArray sk = d.optJSONArray("skipped");
                if (sk != null && sk.length() > 0) {
                    sb.append(Lang.t(SettingsActivity.this, "ax_6c3105e0"));
                    for (int i = 0; i < sk.length(); i++) sb.append("\n• ").append(sk.optString(i));
                }
                tvDemoResult.setText(sb.toString());
                loadDemoStatus(); }
            @Override public void onErr(String m) { hideProgress(); tvDemoResult.setText(m); toastLong(m); }
        });
    }

    // ═══════ BACKUP & RESTORE ═══════
    private void buildBackupGroup(LinearLayout parent) {
        // Backup and restore are owner-only.
        if (!Prefs.isOwner(this)) return;
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "backup_restore")), false, "backup");
        LinearLayout card = Ui.card(this);

        card.addView(Ui.tv(this, Lang.t(this, "backup_download_hint_a") + Lang.t(this, "backup_download_hint_b"), 13, Ui.MUTED, false));
        android.widget.Button dl = Ui.btn(this, Lang.t(this, "backup_download"), true);
        // The button is disabled and relabelled while the download runs, so a second tap cannot
        // start another; both callbacks restore it.
        dl.setOnClickListener(v -> {
            dl.setEnabled(false); dl.setText(Lang.t(this, "downloading"));
            // The stamp uses yyyyMMdd-HHmm with Locale.US so the file name always has ASCII
            // digits; two downloads in the same minute reuse one name.
            String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmm", java.util.Locale.US)
                    .format(new java.util.Date());
            File out = new File(new File(getCacheDir(), "backups"), "talvivia-backup-" + stamp + ".zip");
            ApiClient.downloadToFile(this, "backup.php", out, new ApiClient.DlCb() {
                @Override public void onOk(File file, String mime) {
                    dl.setEnabled(true); dl.setText(Lang.t(SettingsActivity.this, "backup_download"));
                    // The dialog is given application/zip whatever mime the download reported.
                    showDownloadedFileDialog(file, "application/zip");
                }
                @Override public void onErr(String m) {
                    dl.setEnabled(true); dl.setText(Lang.t(SettingsActivity.this, "backup_download"));
                    toastLong(m);
                }
            });
        });
        card.addView(dl, Ui.matchWrap(4));

        android.widget.Button res = Ui.btn(this, Lang.t(this, "backup_restore_btn"), false);
        res.setOnClickListener(v -> {
            // The picker asks for zip files and also accepts octet-stream; the uri comes back
            // under REQ_RESTORE_PICK and starts the confirmation chain.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("application/zip");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/octet-stream"});
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i, REQ_RESTORE_PICK);
        });
        card.addView(res, Ui.matchWrap(4));
        c.addView(card);
    }

    /**
     * Holds the file between the Save choice and the save-as picker result; onActivityResult
     * clears it after copying.
     */
    private File pendingSaveFile; // last downloaded backup — Save-As target
    /**
     * Offers share, save-as or cancel for a downloaded file. The size uses integer division, so a
     * 1,500-byte file shows as 1 KB.
     */
    private void showDownloadedFileDialog(File file, String mime) {
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "file_created_title"))
                .setMessage(file.getName() + "  (" + (file.length() / 1024) + " KB)")
                .setPositiveButton(Lang.t(this, "share_file"),
                        (d, w) -> FileShare.share(this, file, mime))
                .setNeutralButton(Lang.t(this, "save_file"), (d, w) -> {
                    // Must be set before the picker starts, because onActivityResult copies from
                    // this field.
                    pendingSaveFile = file;
                    try { startActivityForResult(
                            FileShare.createDocumentIntent(file, mime), REQ_BACKUP_SAVE); }
                    catch (Throwable t) { toastLong(Lang.t(this, "save_failed")); }
                })
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .show();
    }

    /** Restore guard stage 1 — warning first. */
    private Uri pendingRestoreUri;
    /**
     * Stores the uri and display name for the later steps, then shows the warning; nothing is read
     * or uploaded until step 3.
     */
    private void confirmRestoreStep1(Uri uri) {
        pendingRestoreUri = uri;
        pendingRestoreName = ApiClient.displayName(this, uri);
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "warning_title"))
                .setMessage(Lang.t(this, "restore_warn_a") + Lang.t(this, "restore_warn_b"))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "understood_proceed"), (d, w) -> confirmRestoreStep2())
                .show();
    }
    /** Stage 2 — file name + final confirmation. */
    private void confirmRestoreStep2() {
        // Names the file, falling back to "backup.zip" when no display name was found, before the
        // final confirmation.
        new AlertDialog.Builder(this)
                .setMessage(Lang.t(this, "file_lbl") + (pendingRestoreName.isEmpty() ? "backup.zip" : pendingRestoreName)
                        + Lang.t(this, "ax_85e2743e"))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "restore_confirm_title"), (d, w) -> doRestore())
                .show();
    }
    /** Stage 3 — upload the backup file to the server. */
    private void doRestore() {
        // Reads the whole backup into memory and uploads it as the "file" part with no extra form
        // fields. On success the response's message, per-key counts, skipped users and pre_backup
        // are shown in a dialog.
        if (pendingRestoreUri == null) return;
        byte[] bytes = ApiClient.readUri(this, pendingRestoreUri);
        if (bytes == null) { toastLong(Lang.t(this, "file_read_failed")); return; }
        String name = pendingRestoreName.isEmpty() ? "backup.zip" : pendingRestoreName;
        showProgress(Lang.t(this, "restore_running"));
        ApiClient.upload(this, "restore.php", "file", name, bytes,
                new java.util.HashMap<String, String>(), new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) { hideProgress();
                StringBuilder sb = new StringBuilder();
                String msg = d.optString("message", "");
                if (!msg.isEmpty()) sb.append(msg).append("\n");
                JSONObject c = d.optJSONObject("counts");
                if (c != null) {
                    sb.append(Lang.t(SettingsActivity.this, "ax_57f30acd"));
                    // Counts are listed for whatever keys the server returns, one bullet each.
                    JSONArray keys = c.names();
                    if (keys != null) for (int i = 0; i < keys.length(); i++) {
                        String k = keys.optString(i);
                        sb.append("\n• ").append(k).append(": ").append(c.optInt(k, 0));
                    }
                }
                // The skipped-users line appears only when the key is present, even when its value
                // is 0.
                if (d.has("skipped_users")) sb.append(Lang.t(SettingsActivity.this, "ax_3518837d"))
                        .append(d.optInt("skipped_users", 0));
                String preBackup = d.optString("pre_backup", "");
                if (!preBackup.isEmpty()) sb.append(Lang.t(SettingsActivity.this, "ax_1719c9fe")).append(preBackup);
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(Lang.t(SettingsActivity.this, "restore_done_title"))
                        .setMessage(sb.toString())
                        .setPositiveButton(Lang.t(SettingsActivity.this, "ok_btn"), (dd, w) -> {
                            // Sync, then restart from home.
                            toastLong(Lang.t(SettingsActivity.this, "restore_restart_hint"));
                            // The dialog is not cancelable, so OK is the only way out: it starts a
                            // sync and then returns to the home screen with the back stack
                            // cleared.
                            SyncEngine.syncNow(SettingsActivity.this);
                            goHomeClear(); })
                        .setCancelable(false).show(); }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    // ═══════ LANGUAGE ═══════
    private void buildLanguageGroup(LinearLayout parent) {
        // Available to every user.
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "language")), false, "language");
        LinearLayout card = Ui.card(this);
        // The current language's button gets the primary style.
        android.widget.Button bn = Ui.btn(this, Lang.t(this, "ax_215d80eb"), Lang.isBn(this));
        // recreate() rebuilds the activity so every label is read again in the newly stored
        // language.
        bn.setOnClickListener(v -> { Prefs.setLang(this, "bn"); recreate(); });
        card.addView(bn, Ui.matchWrap(4));
        android.widget.Button en = Ui.btn(this, "🇬🇧 English", !Lang.isBn(this));
        en.setOnClickListener(v -> { Prefs.setLang(this, "en"); recreate(); });
        card.addView(en, Ui.matchWrap(4));
        c.addView(card);
    }

    /**
     * Opens the notifications screen or starts a background check; the toast only confirms that a
     * check was started.
     */
    private void buildNotificationGroup(LinearLayout parent) {
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "notifications")), false, "notifications");
        LinearLayout card = Ui.card(this);

        card.addView(Ui.tv(this, Lang.t(this, "notif_poll_hint_a") + Lang.t(this, "notif_poll_hint_b"), 13, Ui.MUTED, false));
        android.widget.Button open = Ui.btn(this, Lang.t(this, "notifications_open_btn"), true);
        open.setOnClickListener(v -> startActivity(new Intent(this, NotificationsActivity.class)));
        card.addView(open, Ui.matchWrap(4));

        android.widget.Button check = Ui.btn(this, Lang.t(this, "check_now_btn"), false);
        check.setOnClickListener(v -> { NotificationChecker.checkAsync(this);
            toast(Lang.t(this, "checking")); });
        card.addView(check, Ui.matchWrap(4));
        c.addView(card);
    }

    // ═══════ ACCOUNT ═══════
    private void buildAccountGroup(LinearLayout parent) {
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "account")), false, "account");
        LinearLayout card = Ui.card(this);
        // Shows the cached user's name and role; missing keys print as empty text.
        JSONObject u = Prefs.getUser(this);
        card.addView(Ui.tv(this, Lang.t(this, "logged_in_as_lbl") + u.optString("name", "") + " (" + u.optString("role", "") + ")", 14, Ui.INK, false));
        // ঐচ্ছিক biometric unlock — enable / disable.
        if (BiometricAuth.isSupported(this)) {
            // The biometric checkbox is added only where BiometricAuth reports support.
            CheckBox bio = new CheckBox(this);
            bio.setText("🔐 " + Lang.t(this, "bio_title"));
            Ui.styleCheckBox(this, bio);
            // Shown as on only when it is enabled and a stored blob exists, so an enabled flag
            // without a blob shows as off.
            bio.setChecked(BiometricAuth.isEnabled(this) && BiometricAuth.hasBlob(this));
            bio.setOnCheckedChangeListener((b, on) -> {
                if (on) {
                    String tok = Prefs.getApiToken(this);
                    // Enabling needs a stored API token; without one the box is unchecked and
                    // nothing else happens.
                    if (tok.isEmpty()) { bio.setChecked(false); return; }
                    // The box is unchecked again on cancel, on error and when the stored key is
                    // invalidated; only onSuccess leaves it checked.
                    BiometricAuth.enable(this, tok, new BiometricAuth.Cb() {
                        @Override public void onSuccess(String t) { toast(Lang.t(SettingsActivity.this, "bio_enabled_msg")); }
                        @Override public void onCancel() { bio.setChecked(false); }
                        @Override public void onError(String msg) { bio.setChecked(false); toastLong(msg); }
                        @Override public void onInvalidated() { bio.setChecked(false); toastLong(Lang.t(SettingsActivity.this, "bio_changed")); }
                    });
                } else {
                    // Turning the box off clears the stored biometric data.
                    BiometricAuth.clear(this);
                    toast(Lang.t(this, "bio_disabled_msg"));
                }
            });
            card.addView(bio);
        }
        android.widget.Button logout = Ui.btn(this, "🚪 " + Lang.t(this, "logout"), true);
        logout.setOnClickListener(v -> doLogout());
        card.addView(logout, Ui.matchWrap(4));
        c.addView(card);
    }

    // ═══════ DANGER ZONE — owner only ═══════
    private void buildDeleteGroup(LinearLayout parent) {
        // The delete-account entry is owner-only and only links to a separate screen; nothing is
        // deleted here.
        if (!Prefs.isOwner(this)) return;
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "delete_account")), false, "delete_account");
        c.addView(Ui.optionSection(this, Lang.t(this, "danger_zone_title"), true));
        LinearLayout danger = Ui.dangerCard(this);
        TextView chevron = Ui.tv(this, "›", 22, Ui.RED, true);
        LinearLayout del = Ui.optionRow(this, "🗑", Lang.t(this, "delete_account"), Lang.t(this, "del_consequences"), chevron, true);
        del.setOnClickListener(v -> startActivity(new Intent(this, AccountDeleteActivity.class)));
        danger.addView(del);
        c.addView(danger);
    }

    // ═══════ ABOUT ═══════
    private void buildAboutEntry(LinearLayout parent) {
        // The card joins the app label, a localized separator and the admin-panel hint; the button
        // opens the same details in a dialog.
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "about")), false, "about");
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, "TalviVia App v3.53.0" + Lang.t(this, "ax_330639c9") + Lang.t(this, "admin_panel_web_hint"), 13, Ui.MUTED, false));
        android.widget.Button about = Ui.btn(this, "ℹ️ " + Lang.t(this, "about"), false);
        about.setOnClickListener(v -> showAbout());
        card.addView(about, Ui.matchWrap(4));
        c.addView(card);
    }

    // ═══════ SUPPORT ═══════
    private void buildSupportEntry(LinearLayout parent) {
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "support")), false, "support");
        LinearLayout card = Ui.card(this);

        android.widget.Button support = Ui.btn(this, "💬 " + Lang.t(this, "support"), false);
        support.setOnClickListener(v -> startActivity(new Intent(this, SupportActivity.class)));
        card.addView(support, Ui.matchWrap(4));

        // Reset the guides and replay them.
        android.widget.Button guide = Ui.btn(this, "🎓 " + Lang.t(this, "guide_reopen"), false);
        // Resets the add-product, printer and sale guides before asking GuideHost to pick a flow,
        // so the guides can run again.
        guide.setOnClickListener(v -> {
            Prefs.resetGuide(this, "add_product");
            Prefs.resetGuide(this, "printer");
            Prefs.resetGuide(this, "sale");
            GuideHost.pickFlow(this);
        });
        card.addView(Ui.spacer(this, 6));
        card.addView(guide, Ui.matchWrap(4));

        c.addView(card);
    }

    // ═══════ থিম — সম্পূর্ণ থিম ম্যানেজমেন্ট ThemesActivity-তে ═══════
    private void buildThemeEntry(LinearLayout parent) {
        // Only a link; the theme choice itself is made on ThemesActivity.
        LinearLayout c = subGroup(parent, stripIcon(Lang.t(this, "theme_change")), false, "theme");
        LinearLayout card = Ui.card(this);
        android.widget.Button open = Ui.btn(this, Lang.t(this, "theme_change"), false);
        open.setOnClickListener(v -> startActivity(new Intent(this, ThemesActivity.class)));
        card.addView(open, Ui.matchWrap(4));
        c.addView(card);
    }

    /**
     * A dialog built in code, showing the bundled logo centred at 180dp wide above the app text.
     */
    private void showAbout() {
        // ডায়ালগে লোগো (drawable) + অ্যাপ তথ্য।
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.talvivia_logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                Ui.dp(this, 180), ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        logo.setLayoutParams(llp);
        wrap.addView(logo);
        TextView t = Ui.tv(this, "TalviVia App v3.53.0\n" + Lang.t(this, "app_tagline") + "\npos-app.example", 13, Ui.MUTED, false);
        t.setGravity(Gravity.CENTER);
        wrap.addView(t);
        new AlertDialog.Builder(this).setView(wrap)
                .setPositiveButton(Lang.t(this, "ok_btn"), null).show();
    }

    // ═══════ Activity results ═══════
    @Override protected void onActivityResult(int req, int res, Intent data) {
        // Each branch needs RESULT_OK and a non-null data uri, so a cancelled picker falls through
        // and does nothing.
        super.onActivityResult(req, res, data);
        if (req == REQ_BACKUP_SAVE && res == RESULT_OK && data != null && data.getData() != null
                && pendingSaveFile != null) {
            // The toast reports whether copying the cached backup to the chosen uri worked;
            // pendingSaveFile is cleared either way.
            toastLong(Lang.t(this, FileShare.copyToUri(this, pendingSaveFile, data.getData())
                    ? "file_saved" : "save_failed"));
            pendingSaveFile = null; return;
        }
        if (req == REQ_RESTORE_PICK && res == RESULT_OK && data != null && data.getData() != null) {
            // A picked backup only starts the warning dialog; nothing is uploaded yet.
            confirmRestoreStep1(data.getData()); return;
        }
        if (req == REQ_PICK_LOGO && res == RESULT_OK && data != null && data.getData() != null) {
            Uri in = data.getData();
            // The whole image is read into memory, and the size limit is checked after reading: a
            // 3 MB image is read and then refused.
            byte[] b = ApiClient.readUri(this, in);
            if (b != null) {
                if (b.length > MAX_LOGO_BYTES) { toastLong(Lang.t(this, "ps_logo_too_big")); return; }
                showProgress(Lang.t(this, "logo_uploading"));
                // Uploaded as the "logo" part with the name "logo.jpg" and no extra fields.
                ApiClient.upload(this, "logo_upload.php", "logo", "logo.jpg", b,
                        new java.util.HashMap<String, String>(), new ApiClient.Cb() {
                    @Override public void onOk(JSONObject d) { hideProgress();
                        String url = d.optString("logo_url", "");
                        if (!url.isEmpty()) ImageLoader.load(SettingsActivity.this, url, ivLogo);
                        toast(Lang.t(SettingsActivity.this, "logo_uploaded"));
                        // After a successful upload the profile is fetched again, so the fields
                        // and cached shop data match the server.
                        loadProfile(); }
                    @Override public void onErr(String m) { hideProgress(); toastLong(m); }
                });
            } else { toastLong(Lang.t(this, "image_read_failed")); }
        }
    }
}
