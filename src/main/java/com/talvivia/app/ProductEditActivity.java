/*
 * Edits one product, or creates one when the intent carries no id, and its variants, and for
 * restaurant shops the ingredient recipe. onCreate builds the form, the variants card and the
 * recipe card, then loads categories and, in edit mode, the product, from the server when online
 * or from LocalDb when offline. doSave checks the fields, builds one JSON payload and either posts
 * it to product_save.php or queues it through SyncEngine, then uploads a picked image as a second
 * step. In add mode variant rows travel inside that payload. In edit mode each variant change is
 * posted on its own and then the variants and the product's stock are reloaded.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Add / edit a product (name, sku/barcode, category, prices, stock, low-stock,
 * reorder level, expiry, warranty, sales system, optional image) plus its variants.
 *
 *   • New product (productId == 0): variants are entered as pending rows and
 *     saved together with the product.
 *   • Edit product (productId >  0): existing variants are listed and each one is
 *     saved / deleted immediately through variant_save.php / variant_delete.php.
 *   When the restaurant feature is on, an ingredient recipe builder is shown too
 *   (recipe.php). The root product stock is locked while variants exist.
 */
public class ProductEditActivity extends BaseActivity {
    /**
     * Intent extra holding the product id as a long. When it is absent or the intent is null,
     * productId stays 0 and the screen works in create mode.
     */
    public static final String EXTRA_ID = "product_id";
    /**
     * The two request codes let onActivityResult tell an image-picker result from a
     * barcode-scanner result.
     */
    private static final int REQ_PICK_IMAGE = 501;
    private static final int REQ_SCAN_FIELD = 502;

    /**
     * Chooses the mode everywhere: the screen title, which variants card is built, whether a
     * recipe is fetched, whether pending variants are collected and whether the payload creates
     * (id 0) or updates a row.
     */
    private long productId = 0;
    private EditText etName, etSku, etCategory, etLow, etExpiry, etReorder, etWarranty;
    private EditText etPurchase, etSale, etStock;
    private RadioGroup rgSalesSystem;
    private RadioButton rbSsShop, rbSsEach, rbSsWeight;
    private TextView tvSalesSystemShop;
    /**
     * Written by the radio-group listener and by setSalesSystemSel. doSave sends null as JSON
     * null.
     */
    private String salesSystemSel = null;      // null=inherit | each | weight
    private ImageView ivPreview;
    private CheckBox cbRemoveImage;
    private TextView tvError, errName, errStock, tvStockHint, tvStockNote;
    private LinearLayout newVariantBox;
    /**
     * Set only by a successful pick in onActivityResult. It is uploaded only after an online save
     * returns an id > 0. Offline saves just add a note to the toast.
     */
    private Uri pendingImageUri = null;
    /**
     * Set only by the online load path. When true, the remove-image checkbox is made visible.
     */
    private boolean hasImage = false; // server already has one (loaded from server)

    // live field-scan: which EditText the camera result should land in
    private EditText pendingScanField;
    /**
     * Null in add mode, which is why loadVariants and renderVariants return early there.
     */
    private LinearLayout variantsListBox; // edit mode only

    private boolean productHasVariants = false; // variants exist → root stock locked

    /**
     * Source list for the category picker. Dialog positions index straight into it, so the label
     * list must be built in the same order.
     */
    private final List<String> categories = new ArrayList<>();
    /**
     * Pending rows in screen order. Emptiness of this list decides whether the root Stock field is
     * locked in add mode.
     */
    private final List<VariantRow> newVariantRows = new ArrayList<>(); // add mode only

    /** True once the expiry / reorder fields were populated from the product, or
     *  always for a new product. They are only WRITTEN on save when the field was
     *  actually loaded, so a blank, never-loaded field can't erase the stored
     *  expiry_date / reorder_level. */
    private boolean expiryLoaded = false, reorderLoaded = false;

    // Ingredient recipe builder (restaurant path). The owner adds/removes ingredient
    // rows, picking an ingredient from the product list plus a quantity. On save the
    // list is sent as "recipes" with the product. recipeLoaded gates collectRecipes()
    // so a not-yet-loaded recipe is never wiped at save.
    private LinearLayout recipeBox;
    /**
     * Kept in screen order. collectRecipes copies it position by position into the id and quantity
     * arrays.
     */
    private final List<RecipeRow> recipeRows = new ArrayList<>();
    private boolean recipeLoaded = false;

    /**
     * Holds the five inputs of one pending add-mode variant, plus its card so the delete button
     * can remove it from newVariantBox.
     */
    private static class VariantRow { EditText name, barcode, purchase, sale, stock;
        LinearLayout root; }
    /** One recipe line: ingredient product + quantity of that ingredient. */
    private static class RecipeRow { long ingredientId = 0; String ingredientName = "";
        /**
         * ingredientId stays 0 until an ingredient is picked. collectRecipes passes it to
         * RecipeLogic.validate as is.
         */
        TextView picker; EditText qty; LinearLayout root; }

    /** Open the camera scanner that writes the detected barcode into {@code f}.
     *  Reused by every Scan button (product sku + each variant barcode field). */
    private void scanInto(EditText f) {
        pendingScanField = f;
        // Any result of this request, OK or not, is handled by the REQ_SCAN_FIELD branch of
        // onActivityResult.
        startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN_FIELD);
    }

    /** A compact "Scan" button wired to {@link #scanInto(EditText)}. */
    private Button scanButtonFor(EditText f) {
        Button sb = Ui.btn(this, Lang.t(this, "scan"), false);
        // Each button captures its own field, so several Scan buttons can share the single
        // pendingScanField slot.
        sb.setOnClickListener(v -> scanInto(f));
        return sb;
    }

    /** Wrap an edit-text + a "Scan" button in a single row (weighted field, wrap
     *  button). Used by each variant barcode field. */
    private LinearLayout fieldWithScan(EditText f) {
        LinearLayout r = Ui.row(this);
        // Width 0 with weight 1 lets the field take all space the wrap-sized Scan button leaves
        // over.
        r.addView(f, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button sb = scanButtonFor(f);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        r.addView(sb, sp);
        return r;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the products permission the activity closes before any view is built or the
        // intent is read.
        if (!Prefs.hasPerm(this, "products")) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        // 0 means create and a value above 0 means edit; negative ids are treated as neither by
        // the later productId > 0 checks.
        productId = getIntent() == null ? 0 : getIntent().getLongExtra(EXTRA_ID, 0);  // 0 = new, >0 = edit
        // Runs before the builders, which add their views to body and root.
        scaffold(Lang.t(this, productId == 0 ? "product_new_title" : "product_edit_title"), true, false);

        // The form comes first: later steps write into etStock, tvStockHint and the other fields
        // it creates.
        buildForm();
        // A new product gets pending add-mode variant rows saved with the parent;
        // an existing product manages its variants one by one.
        buildVariantsSection();
        buildRecipeSection();
        loadCategories();
        // Must come after buildVariantsSection, because both load paths end by rendering into
        // variantsListBox.
        if (productId > 0) loadProduct();                          // edit mode only
        try { GuideHost.maybeShow(this); } catch (Throwable ignored) { }
    }

    private void buildForm() {
        LinearLayout f = Ui.card(this);

        // ── Name ─────────────────────────────────────────────────────────────
        etName = Ui.et(this, Lang.t(this,"product_name_req_lbl"));
        etName.setTag("guide:edit_name");
        com.talvivia.app.Ui.highlightOnFocus(this, etName);
        f.addView(Ui.labeledField(this, Lang.t(this,"product_name_req_lbl"), etName));
        f.addView(errName = Ui.fieldError(this));
        f.addView(Ui.spacer(this, 8));

        // ── SKU / Barcode (Generate EAN-13 + Scan) ───────────────────────────
        LinearLayout skuRow = Ui.row(this);
        etSku = Ui.et(this, Lang.t(this,"sku_barcode_lbl"));
        skuRow.addView(etSku, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button genBtn = Ui.btn(this, Lang.t(this,"barcode_generate_btn"), false);
        // Overwrites whatever SKU was typed with a fresh random code each time it is pressed.
        genBtn.setOnClickListener(v -> etSku.setText(generateEan13()));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        gp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        skuRow.addView(genBtn, gp);
        Button scanBtn = scanButtonFor(etSku);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        skuRow.addView(scanBtn, sp);
        com.talvivia.app.Ui.highlightOnFocus(this, etSku);
        f.addView(Ui.labeledField(this, Lang.t(this,"sku_barcode_lbl"), skuRow));
        f.addView(Ui.spacer(this, 8));

        // ── Category (picker) ────────────────────────────────────────────────
        // Tapping the field opens a picker dialog of the known categories; typing
        // a new one stays possible via the dialog's "type your own" option.
        etCategory = Ui.et(this, Lang.t(this,"category_pick_hint"));
        // The field still takes typed text. The click only adds the picker on top.
        etCategory.setOnClickListener(v -> showCategoryPicker());
        com.talvivia.app.Ui.highlightOnFocus(this, etCategory);
        f.addView(Ui.labeledField(this, Lang.t(this,"category_pick_hint"), etCategory));
        f.addView(Ui.spacer(this, 8));

        // ── Prices ───────────────────────────────────────────────────────────
        Ui.MoneyField purchaseF = Ui.moneyField(this, Lang.t(this,"cost_price_money_lbl"));
        // The MoneyField's edit is the input that is read on save; its wrap is the container
        // placed in the layout.
        etPurchase = purchaseF.edit;
        f.addView(Ui.labeledField(this, Lang.t(this,"cost_price_money_lbl"), purchaseF.wrap));
        f.addView(Ui.spacer(this, 8));

        Ui.MoneyField saleF = Ui.moneyField(this, Lang.t(this,"sale_price_money_lbl"));
        etSale = saleF.edit;
        etSale.setTag("guide:edit_price");
        f.addView(Ui.labeledField(this, Lang.t(this,"sale_price_money_lbl"), saleF.wrap));
        // Hint text only: explains the open (variable) price option.
        f.addView(Ui.tv(this, Lang.t(this,"open_price_hint"), 12, Ui.MUTED, false));
        f.addView(Ui.spacer(this, 8));

        // ── Stock ────────────────────────────────────────────────────────────
        etStock = Ui.etNum(this, Lang.t(this,"stock_lbl"));
        etStock.setTag("guide:edit_stock");
        com.talvivia.app.Ui.highlightOnFocus(this, etStock);
        f.addView(Ui.labeledField(this, Lang.t(this,"stock_lbl"), etStock));
        f.addView(errStock = Ui.fieldError(this));
        // A blank Stock field saves blank ("not tracked") — spell it out so
        // nobody types a bogus 0.
        tvStockHint = Ui.tv(this, Lang.t(this,"stock_blank_hint"), 12, Ui.MUTED, false);
        f.addView(tvStockHint);
        // Starts hidden. Both variant-lock methods show this note and hide tvStockHint at the same
        // time, so only one of the two is ever visible.
        tvStockNote = Ui.tv(this, Lang.t(this,"variant_stock_sum"), 12, Ui.MUTED, false);
        tvStockNote.setVisibility(View.GONE);
        f.addView(tvStockNote);
        f.addView(Ui.spacer(this, 8));

        etLow = Ui.etNum(this, Lang.t(this,"low_stock_limit_lbl"));
        com.talvivia.app.Ui.highlightOnFocus(this, etLow);
        f.addView(Ui.labeledField(this, Lang.t(this,"low_stock_limit_lbl"), etLow));
        f.addView(Ui.spacer(this, 8));

        // "Reorder level" — distinct from "Low stock limit" above. Blank = no
        // threshold for that item.
        etReorder = Ui.etNum(this, Lang.t(this,"reorder_level_lbl"));
        com.talvivia.app.Ui.highlightOnFocus(this, etReorder);
        f.addView(Ui.labeledField(this, Lang.t(this,"reorder_level_lbl"), etReorder));
        f.addView(Ui.tv(this, Lang.t(this,"reorder_level_hint"), 12, Ui.MUTED, false));
        f.addView(Ui.spacer(this, 8));

        // ── Expiry date (YYYY-MM-DD) ─────────────────────────────────────────
        etExpiry = Ui.et(this, Lang.t(this,"expiry_date_lbl"));
        // Not focusable, so no keyboard opens and nothing can be typed. The text is empty, a
        // loaded value, or the date picker's output.
        etExpiry.setFocusable(false);
        etExpiry.setOnClickListener(v -> showDatePicker());
        f.addView(Ui.labeledField(this, Lang.t(this,"expiry_date_lbl"), etExpiry));
        f.addView(Ui.spacer(this, 8));

        // ── Warranty months ──────────────────────────────────────────────────
        etWarranty = Ui.etNum(this, Lang.t(this,"warranty_months_lbl"));
        com.talvivia.app.Ui.highlightOnFocus(this, etWarranty);
        f.addView(Ui.labeledField(this, Lang.t(this,"warranty_months_lbl"), etWarranty));
        f.addView(Ui.spacer(this, 10));

        // ── Sales system (shop default / each / weight) ──────────────────────
        f.addView(Ui.tv(this, Lang.t(this,"product_sales_system"), 14, Ui.MUTED, true));
        rgSalesSystem = new RadioGroup(this);
        rgSalesSystem.setOrientation(RadioGroup.VERTICAL);
        rbSsShop = new RadioButton(this);
        // RadioGroup.check and the change listener both work by view id, so each button needs a
        // generated id.
        rbSsShop.setId(View.generateViewId());
        rbSsShop.setText(Lang.t(this,"product_sales_system_shop"));
        rbSsShop.setTextSize(15);
        Ui.styleRadioButton(this, rbSsShop);
        rgSalesSystem.addView(rbSsShop);
        rbSsEach = new RadioButton(this);
        rbSsEach.setId(View.generateViewId());
        rbSsEach.setText(Lang.t(this,"sales_system_each"));
        rbSsEach.setTextSize(15);
        Ui.styleRadioButton(this, rbSsEach);
        rgSalesSystem.addView(rbSsEach);
        TextView ssEachNote = Ui.tv(this, Lang.t(this,"sales_system_each_note"), 12, Ui.MUTED, false);
        ssEachNote.setPadding(Ui.dp(this, 32), 0, 0, Ui.dp(this, 6));
        // The note TextViews sit inside the group only for layout. Only RadioButtons take part in
        // the checked state.
        rgSalesSystem.addView(ssEachNote);
        rbSsWeight = new RadioButton(this);
        rbSsWeight.setId(View.generateViewId());
        rbSsWeight.setText(Lang.t(this,"sales_system_weight"));
        rbSsWeight.setTextSize(15);
        Ui.styleRadioButton(this, rbSsWeight);
        rgSalesSystem.addView(rbSsWeight);
        TextView ssWeightNote = Ui.tv(this, Lang.t(this,"sales_system_weight_note"), 12, Ui.MUTED, false);
        ssWeightNote.setPadding(Ui.dp(this, 32), 0, 0, 0);
        rgSalesSystem.addView(ssWeightNote);
        // Maps the checked button back to the stored value. The shop button and any other id
        // become null, meaning inherit the shop setting.
        rgSalesSystem.setOnCheckedChangeListener((g, checkedId) -> {
            if (checkedId == rbSsWeight.getId()) salesSystemSel = "weight";
            else if (checkedId == rbSsEach.getId()) salesSystemSel = "each";
            else salesSystemSel = null;
        });
        f.addView(rgSalesSystem);
        tvSalesSystemShop = Ui.tv(this, "", 12, Ui.MUTED, false);
        f.addView(tvSalesSystemShop);
        f.addView(Ui.spacer(this, 10));
        // Checks the shop button for a new product. Loading a product later overwrites this
        // through the same method.
        setSalesSystemSel(null);
        // Painted once, from the shop preference at build time. It is not refreshed if that
        // preference changes while the screen is open.
        paintSalesSystemShopNote();

        // ── Image (picker + preview) ─────────────────────────────────────────
        ivPreview = new ImageView(this);
        ivPreview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 140)));
        ivPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ivPreview.setBackgroundColor(Ui.PLACEHOLDER);
        f.addView(ivPreview);
        Button pick = Ui.btn(this, Lang.t(this,"pick_image_btn"), false);
        pick.setOnClickListener(v -> {
            // OPEN_DOCUMENT with an image MIME type. The chosen URI comes back to onActivityResult
            // under REQ_PICK_IMAGE.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(i, REQ_PICK_IMAGE);
        });
        f.addView(pick, Ui.matchWrap(4));

        // "Remove image" — unchecked by default. When checked, product_save is
        // told remove_image=true.
        cbRemoveImage = new CheckBox(this);
        cbRemoveImage.setText(Lang.t(this,"remove_current_image"));
        Ui.styleCheckBox(this, cbRemoveImage);
        cbRemoveImage.setVisibility(View.GONE);          // shown only once a server image loads
        f.addView(cbRemoveImage);

        tvError = Ui.tv(this, "", 14, Ui.RED, false);
        tvError.setVisibility(View.GONE);
        f.addView(tvError);

        // Everything above goes into the scrolling body. The footer below is added to root, so
        // Save and Cancel stay outside the scroll.
        body.addView(f);

        // Sticky action footer: Save is the primary action, Cancel beside it.
        Button save = Ui.btn(this, "💾 " + Lang.t(this,"save"), true);
        save.setTag("guide:edit_save");
        save.setOnClickListener(v -> doSave());
        Button cancel = Ui.btn(this, Lang.t(this,"cancel"), false);
        // Cancel finishes without saving or queueing anything.
        cancel.setOnClickListener(v -> finish());
        root.addView(Ui.formFooter(this, save, cancel));
    }

    /**
     * Category picker dialog. The existing categories are the options; the
     * "type your own" button focuses the field for typed entry; cancel leaves the
     * field untouched. Labels are Ui.categoryLabel-translated for display but the
     * original catalog value is what lands in the field.
     */
    private void showCategoryPicker() {
        // When no categories are known yet, for example while the server request is still pending,
        // a tap just focuses the field for typing.
        if (categories.isEmpty()) { etCategory.requestFocus(); return; } // nothing to pick → just type
        List<String> labels = new ArrayList<>();
        // labels runs parallel to categories, so the dialog's which index maps back to the
        // untranslated value.
        for (String c : categories) labels.add(Ui.categoryLabel(this, c));
        ArrayAdapter<String> ad = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, labels);
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "category_choose"))
                .setAdapter(ad, (x, which) -> etCategory.setText(categories.get(which)))
                .setNeutralButton(Lang.t(this, "category_type_own"), (x, w) -> {
                    etCategory.requestFocus();
                    // Places the cursor after any existing text, so typing extends it rather than
                    // landing at the start.
                    etCategory.setSelection(etCategory.getText().length());
                })
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .show();
    }

    /** Native DatePickerDialog for the expiry date; writes a YYYY-MM-DD string. */
    private void showDatePicker() {
        // The dialog always opens on today's date, not on the date already in the field.
        Calendar c = Calendar.getInstance();
        DatePickerDialog dpd = new DatePickerDialog(this,
                (view, y, m0, d) -> etExpiry.setText(
                        String.format(Locale.US, "%04d-%02d-%02d", y, m0 + 1, d)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dpd.show();
    }

    /**
     * Generate a valid EAN-13 barcode locally (the Generate button on the SKU
     * field): 12 random digits + a check digit, where digits at odd indices are
     * weighted 3 and the others 1.
     */
    static String generateEan13() {
        // A new SecureRandom per call. The code is random and is not checked against existing
        // SKUs.
        SecureRandom rnd = new SecureRandom();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 12; i++) body.append(rnd.nextInt(10));
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int d = body.charAt(i) - '0';
            // Even indices add the digit and odd indices add three times the digit. For
            // 000000000001 only index 11 counts: 1 × 3 = 3, so the sum is 3.
            sum += (i % 2 != 0) ? d * 3 : d;
        }
        // The outer % 10 turns a remainder of 0 into check digit 0 instead of 10. A sum of 3 gives
        // (10 − 3) % 10 = 7, so the code ends in 7. A sum of 30 gives (10 − 0) % 10 = 0.
        int check = (10 - (sum % 10)) % 10;
        body.append(check);
        return body.toString();
    }

    private void loadCategories() {
        // Cleared first so a repeated call does not add duplicates.
        categories.clear();
        // Local first: the saved categories + the distinct categories already on
        // items in the local products mirror. The server is asked only when both
        // are empty.
        for (String c : Prefs.getCategories(this))
            if (!categories.contains(c)) categories.add(c);
        for (String c : LocalDb.get(this).distinctCategories())
            if (!categories.contains(c)) categories.add(c);
        // The server is only asked when both local sources are empty.
        if (!categories.isEmpty()) return; // local answer is enough — skip the network
        ApiClient.get(this, "products.php?page=1", new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                JSONArray arr = data.optJSONArray("categories");
                // The server list replaces the list as is, without the duplicate check used for
                // the local sources.
                categories.clear();
                if (arr != null) for (int i = 0; i < arr.length(); i++) categories.add(arr.optString(i));
            }
            // On failure the list stays empty and the picker falls back to plain typing.
            @Override public void onErr(String message) { /* non-fatal */ }
        });
    }

    /** Render a price cell as a clean number; empty when zero. */
    private static String priceText(double v) { return v > 0 ? Ui.num(v) : ""; }

    /**
     * A NULL/absent stock means the item isn't tracked — the Stock field opens
     * blank instead of a fake "0".
     */
    private static String stockText(JSONObject p) {
        // org.json's isNull is true both for a missing key and for JSON null, so either one opens
        // the field blank. A stock of 0 still shows as Ui.num(0).
        return (p == null || p.isNull("stock")) ? "" : Ui.num(p.optDouble("stock", 0));
    }

    /** Pick the hint under the Stock field — the edit variant when the item
     *  already has a tracked stock. */
    private void setStockHint(JSONObject p) {
        // Called during load, before or after buildForm finished; the null check makes an early
        // call harmless.
        if (tvStockHint == null) return;
        boolean tracked = p != null && !p.isNull("stock");
        tvStockHint.setText(Lang.t(this, tracked ? "stock_blank_hint_edit" : "stock_blank_hint"));
    }

    /** "sales_system": null → inherit shop, "each", "weight". Also checks the
     *  matching radio button. */
    private void setSalesSystemSel(String v) {
        // Stored before the radio check. The check also fires the group listener, which writes the
        // same value back.
        salesSystemSel = v;
        if (rgSalesSystem == null) return;
        if ("weight".equals(v)) rgSalesSystem.check(rbSsWeight.getId());
        else if ("each".equals(salesSystemSel)) rgSalesSystem.check(rbSsEach.getId());
        else rgSalesSystem.check(rbSsShop.getId());
    }

    /** Label under the choices: what the shop default currently resolves to. */
    private void paintSalesSystemShopNote() {
        if (tvSalesSystemShop == null) return;
        // Shows what inheriting resolves to right now: weight when Prefs.isWeightSales is true,
        // otherwise each.
        boolean w = Prefs.isWeightSales(this);
        tvSalesSystemShop.setText(Lang.t(this, "product_sales_system_shop_now") + " "
                + Lang.t(this, w ? "sales_system_weight" : "sales_system_each"));
    }

    private void loadProduct() {
        // OFFLINE: render the product and its variants from the local mirror so
        // the Edit screen is never a blank form.
        if (!ApiClient.isOnline(this)) {
            JSONObject p = LocalDb.get(this).getProduct(productId);
            // The loaded flags stay false here. A later save then leaves expiry_date and
            // reorder_level out of the payload.
            if (p == null) return; // not in the local mirror either — leave the form empty
            etName.setText(p.optString("name", ""));
            etSku.setText(p.optString("sku", ""));
            etCategory.setText(p.optString("category", ""));
            etPurchase.setText(priceText(p.optDouble("purchase_price", 0)));
            etSale.setText(priceText(p.optDouble("sale_price", 0)));
            etStock.setText(stockText(p));
            etLow.setText(Ui.num(p.optDouble("low_stock_threshold", 0)));
            // A missing warranty shows as 0 rather than blank, because optInt defaults to 0.
            etWarranty.setText(String.valueOf(p.optInt("warranty_months", 0)));
            String expiry = p.optString("expiry_date", "");
            // org.json's optString returns the text "null" for a JSON null, so this check keeps
            // that word out of the field.
            if (!"null".equals(expiry)) etExpiry.setText(expiry);
            // Set even when the expiry came back empty. From now on the field's content, blank
            // included, is sent on save.
            expiryLoaded = true;
            // A null reorder level leaves the field blank. doSave turns blank back into JSON null,
            // so null round-trips.
            if (!p.isNull("reorder_level")) etReorder.setText(Ui.num(p.optDouble("reorder_level", 0)));
            reorderLoaded = true;
            String imgUrl = p.optString("image_url", "");
            if (!imgUrl.isEmpty()) ImageLoader.load(this, imgUrl, ivPreview);
            setStockHint(p);
            setSalesSystemSel(SalesSystem.extract(p));
            // Offline only the stored has_variants flag is used, without the active-variant
            // fallback of the online path.
            applyVariantStockState(p.optBoolean("has_variants", false));
            // Rendered directly from the mirror instead of going through loadVariants.
            renderVariants(LocalDb.get(this).variantsForProduct(productId));
            return;
        }
        showProgress(Lang.t(this, "loading"));
        ApiClient.get(this, "product.php?id=" + productId, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                hideProgress();
                JSONObject p = data.optJSONObject("product");
                // A reply without a product object leaves the form empty and shows no error.
                if (p == null) return;
                etName.setText(p.optString("name", ""));
                etSku.setText(p.optString("sku", ""));
                etCategory.setText(p.optString("category", ""));
                etPurchase.setText(priceText(p.optDouble("purchase_price", 0)));
                etSale.setText(priceText(p.optDouble("sale_price", 0)));
                etStock.setText(stockText(p));
                etLow.setText(Ui.num(p.optDouble("low_stock_threshold", 0)));
                setStockHint(p);
                setSalesSystemSel(SalesSystem.extract(p));
                String expiry = p.optString("expiry_date", "");
                if (!"null".equals(expiry)) etExpiry.setText(expiry);
                expiryLoaded = true; // value came from the server — WRITING is now safe
                if (!p.isNull("reorder_level")) etReorder.setText(Ui.num(p.optDouble("reorder_level", 0)));
                reorderLoaded = true;
                etWarranty.setText(String.valueOf(p.optInt("warranty_months", 0)));

                String imgUrl = p.optString("image_url", "");
                // Treats the text "null" like an empty URL, because a JSON null image_url comes
                // back from optString as "null".
                hasImage = imgUrl != null && !imgUrl.isEmpty() && !"null".equals(imgUrl);
                if (hasImage) {
                    // Server holds an image — show it and offer the remove toggle.
                    ImageLoader.load(ProductEditActivity.this, imgUrl, ivPreview);
                    // The checkbox appears only when the server holds an image, so remove_image
                    // can only be ticked for an existing one.
                    cbRemoveImage.setVisibility(View.VISIBLE);
                }
                // Root-product stock is LOCKED when the product has variants. Use the
                // has_variants flag, falling back to "any active child exists".
                boolean hasVariants = p.optBoolean("has_variants", false);
                if (!hasVariants) {
                    JSONArray vs = p.optJSONArray("variants");
                    if (vs != null) for (int i = 0; i < vs.length(); i++) {
                        JSONObject vo = vs.optJSONObject(i);
                        // Only variants with active == 1 count. A product whose variants are all
                        // inactive keeps its root stock editable.
                        if (vo != null && vo.optInt("active", 0) == 1) { hasVariants = true; break; }
                    }
                }
                applyVariantStockState(hasVariants);
                // A second request. The product reply's own variants array is used only for the
                // lock decision above.
                loadVariants();
            }
            @Override public void onErr(String message) { hideProgress(); showError(message); }
        });
    }

    private void doSave() {
        // Both inline errors are cleared first, so only problems from this attempt are shown.
        Ui.setFieldError(this, errName, etName, null);
        Ui.setFieldError(this, errStock, etStock, null);
        String name = etName.getText().toString().trim();
        if (name.isEmpty()) { Ui.setFieldError(this, errName, etName, Lang.t(this, "product_name_needed")); return; }
        tvError.setVisibility(View.GONE);
        // On CREATE, collect the pending new-variant rows up front so an invalid row
        // blocks the save. On EDIT variants are saved one by one, so the list is empty.
        JSONArray newVars = productId == 0 ? collectNewVariants() : new JSONArray();
        if (newVars == null) return; // invalid variant row reported (add mode)

        // Ingredient recipes (restaurant path). null from collectRecipes() = a row
        // failed validation → block the whole save. A recipe that was never loaded
        // is not sent, so the stored recipe stays untouched.
        JSONArray recipes = null;
        // recipeBox is null when the restaurant feature is off, so no recipes key is sent at all.
        if (recipeBox != null && recipeLoaded) {
            recipes = collectRecipes();
            if (recipes == null) return; // bad ingredient row reported
        }

        // Counts only the non-blank rows that collectNewVariants returned. If every pending row
        // was blank this is 0 and the disabled Stock field's text is what gets saved.
        final int variantsAdded = newVars.length();
        final JSONArray fNewVars = newVars;
        // Build the payload up front so an offline save can be queued verbatim.
        // A picked image is uploaded separately afterwards (uploadImage), online only.
        final JSONObject payload = new JSONObject();
        try {
            payload.put("id", productId);
            payload.put("name", name);
            payload.put("sku", etSku.getText().toString().trim());
            // The category passes through Ui.normalizeCategory, so what is saved can differ from
            // what was shown in the field.
            payload.put("category", Ui.normalizeCategory(etCategory.getText().toString()));
            // Unparsable or blank prices become 0 through the parse default.
            payload.put("purchase_price", Ui.parseDouble(etPurchase.getText().toString(), 0));
            payload.put("sale_price", Ui.parseDouble(etSale.getText().toString(), 0));
            // With new variants the root stock is the sum of the variant rows;
            // otherwise the typed value.
            String stockRaw = etStock.getText().toString();
            // This return leaves doSave before the offline and online branches, so an invalid
            // stock sends nothing and queues nothing.
            if (!StockLogic.isValidStockText(stockRaw)) {
                Ui.setFieldError(this, errStock, etStock, Lang.t(this, "stock_nonneg")); return;
            }
            if (variantsAdded > 0) {
                Object sum = StockLogic.sumVariantStocks(fNewVars);
                // A null sum, as StockLogic reports it for these rows, is stored as JSON null.
                payload.put("stock", sum == null ? JSONObject.NULL : sum);
                // The pending variants go out inside the product payload and are created together
                // with it.
                payload.put("variants", fNewVars);
            } else {
                StockLogic.putPayloadStock(payload, stockRaw); // blank ⇒ untracked
            }
            // Ingredient recipe lines (restaurant only). Absent key = not sent.
            if (recipes != null) payload.put("recipes", recipes);
            payload.put("low_stock_threshold", Ui.parseDouble(etLow.getText().toString(), 0));
            // Expiry + reorder are only sent once their field was loaded (see
            // expiryLoaded/reorderLoaded). A blank reorder is sent as JSON null.
            if (productId == 0 || expiryLoaded) {
                // A blank expiry is sent as an empty string. Unlike reorder_level, it is not
                // turned into JSON null.
                payload.put("expiry_date", etExpiry.getText().toString().trim());
            }
            if (productId == 0 || reorderLoaded) {
                String reorder = etReorder.getText().toString().trim();
                if (reorder.isEmpty()) payload.put("reorder_level", JSONObject.NULL);
                else payload.put("reorder_level", Ui.parseDouble(reorder, 0));
            }
            payload.put("warranty_months", Ui.parseInt(etWarranty.getText().toString(), 0));
            // The (Object) cast lets the conditional mix JSONObject.NULL and a String.
            payload.put("sales_system", salesSystemSel == null ? JSONObject.NULL : (Object) salesSystemSel);
            payload.put("remove_image", cbRemoveImage.isChecked());
        } catch (Throwable ignore) {}

        // OFFLINE: queue the whole save, create a local row for a new product, and
        // finish.
        if (!ApiClient.isOnline(this)) {
            // Only a new product gets a local row here. Edits rely on the queued product_save
            // alone.
            if (productId == 0) LocalDb.get(this).insertLocalProduct(payload, fNewVars);
            SyncEngine.enqueueAndKick(this, "product_save", payload,
                    Lang.t(this, "product_lbl") + name);
            // The picked image is not queued. The toast only adds an extra localized line when one
            // was picked.
            toastLong(Lang.t(this, "offline_saved") + (pendingImageUri != null ? Lang.t(this, "ax_9c3f985f") : ""));
            finish();
            return;
        }

        showProgress(Lang.t(this, "saving"));
        ApiClient.postEx(this, "product_save.php", payload, new ApiClient.CbEx() {
            @Override public void onOk(JSONObject data) {
                // Uses the id from the reply and falls back to productId. For a create that reply
                // must carry the new id, or the mirror update and image upload are skipped.
                long id = data.optLong("id", productId);
                // Mirror the saved row locally so it is available offline.
                if (id > 0) LocalDb.get(ProductEditActivity.this).upsertSavedProduct(id, payload, fNewVars);
                if (pendingImageUri != null && id > 0) {
                    // Keep the spinner up while the image uploads; the upload
                    // callbacks hide it.
                    uploadImage(id);
                } else {
                    hideProgress();
                    toast(Lang.t(ProductEditActivity.this, "product_saved"));
                    finish();
                }
            }
            @Override public void onErr(String m, boolean network) {
                hideProgress();
                // A network failure is handled like an offline save: queued, mirrored for new
                // products, then the screen closes.
                if (network) {
                    if (productId == 0) LocalDb.get(ProductEditActivity.this).insertLocalProduct(payload, fNewVars);
                    SyncEngine.enqueueAndKick(ProductEditActivity.this, "product_save", payload,
                            Lang.t(ProductEditActivity.this, "product_lbl") + name);
                    toastLong(Lang.t(ProductEditActivity.this, "offline_saved") + (pendingImageUri != null ? Lang.t(ProductEditActivity.this, "ax_9c3f985f") : ""));
                    finish();
                } else {
                    // A server-side rejection keeps the screen open with all inputs, so the user
                    // can correct and retry.
                    showError(m);
                }
            }
        });
    }

    private void uploadImage(long id) {
        byte[] bytes = ApiClient.readUri(this, pendingImageUri);
        // When the picked URI cannot be read, the product is already saved, so the screen still
        // closes, with a message that no image was stored.
        if (bytes == null) { hideProgress(); toastLong(Lang.t(this, "product_saved_no_image")); finish(); return; }
        Map<String, String> extra = new HashMap<>();
        // The target product id goes as a form field next to the file part named image.
        extra.put("id", String.valueOf(id));
        ApiClient.upload(this, "product_image.php", "image", "product.jpg", bytes, extra, new ApiClient.Cb() {
            // Both outcomes finish the screen; a failed upload only reports that the product was
            // saved without its image.
            @Override public void onOk(JSONObject data) { hideProgress(); toast(Lang.t(ProductEditActivity.this, "product_image_saved")); finish(); }
            @Override public void onErr(String message) { hideProgress(); toastLong(Lang.t(ProductEditActivity.this, "product_saved_img_fail") + message); finish(); }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Barcode scan result → drop the decoded code into the field whose Scan
        // button was tapped.
        if (requestCode == REQ_SCAN_FIELD) {
            // A cancelled scan or a missing code leaves the field's current text unchanged.
            if (resultCode == RESULT_OK && data != null && pendingScanField != null) {
                String code = data.getStringExtra("scan_code");
                if (code != null && !code.isEmpty()) pendingScanField.setText(code);
            }
            // Cleared on every outcome, so a stale field can't receive a later result.
            pendingScanField = null;
            // Returning here keeps a scan result from falling through into the image branch.
            return;
        }
        if (requestCode == REQ_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            pendingImageUri = data.getData();
            // The preview shows the local file at once; nothing is uploaded until a save succeeds.
            ivPreview.setImageURI(pendingImageUri);
            // A new image was picked — clear the removal flag.
            cbRemoveImage.setChecked(false);
        }
    }

    // ───────────────────────── Variants section ─────────────────────────

    private void buildVariantsSection() {
        body.addView(Ui.spacer(this, 10));
        // Create mode gets inline pending rows that are saved with the product. Edit mode gets a
        // list plus a dialog that saves each variant at once.
        if (productId == 0) {
            LinearLayout card = Ui.card(this);
            card.addView(Ui.tv(this, "🧬 " + Lang.t(this,"variants") + " (" + Lang.t(this,"add") + ")", 16, Ui.GREEN, true));
            newVariantBox = new LinearLayout(this);
            newVariantBox.setOrientation(LinearLayout.VERTICAL);
            card.addView(newVariantBox);
            Button add = Ui.btn(this, "➕ " + Lang.t(this,"add_variant"), false);
            // Adds a blank row; addVariantRow is only called with null in this screen.
            add.setOnClickListener(v -> addVariantRow(null));
            card.addView(add, Ui.matchWrap(4));
            body.addView(card);
        } else {
            LinearLayout card = Ui.card(this);
            card.addView(Ui.tv(this, "🧬 " + Lang.t(this,"variants"), 16, Ui.GREEN, true));
            card.addView(Ui.spacer(this, 6));
            variantsListBox = new LinearLayout(this);
            variantsListBox.setOrientation(LinearLayout.VERTICAL);
            card.addView(variantsListBox);
            Button add = Ui.btn(this, "➕ " + Lang.t(this,"add_variant"), false);
            add.setOnClickListener(v -> showVariantDialog(null));
            card.addView(add, Ui.matchWrap(4));
            body.addView(card);
        }
    }

    // ───────────────── Ingredient recipe builder (restaurant) ─────────────────

    /** The "Recipe" card. Hidden entirely when the restaurant feature is off.
     *  Rows are sent with the product on save (collectRecipes). */
    private void buildRecipeSection() {
        // recipeBox then stays null, which is what doSave checks to skip recipes.
        if (!Prefs.isRestaurantEnabled(this)) return; // a non-restaurant shop sees NO Recipe card
        body.addView(Ui.spacer(this, 10));
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, "🍳 " + Lang.t(this, "recipe_title"), 16, Ui.GREEN, true));
        card.addView(Ui.spacer(this, 6));
        recipeBox = new LinearLayout(this);
        recipeBox.setOrientation(LinearLayout.VERTICAL);
        card.addView(recipeBox);
        Button add = Ui.btn(this, "➕ " + Lang.t(this, "recipe_add"), false);
        add.setOnClickListener(v -> addRecipeRow(0, "", 0));
        card.addView(add, Ui.matchWrap(4));
        body.addView(card);
        // New dish = no recipe yet → nothing to load; the rows on screen are sent.
        if (productId == 0) { recipeLoaded = true; return; }
        loadRecipe();
    }

    /** Fetch the existing ingredient lines for this dish and render them. Sets
     *  recipeLoaded on success so a later save writes exactly what is on screen. */
    private void loadRecipe() {
        // Offline, recipeLoaded stays false for this screen, so its saves never send recipes and
        // the stored recipe is kept.
        if (!ApiClient.isOnline(this)) return; // offline → not loaded, not sent on save
        ApiClient.get(this, "recipe.php?product_id=" + productId, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                // Set before the items check, so a reply without items counts as an empty recipe
                // and the rows on screen are then sent as is.
                recipeLoaded = true;
                JSONArray items = d.optJSONArray("items");
                if (items == null) return;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    // Server rows are appended after any rows the user already added while the
                    // request was in flight.
                    addRecipeRow(it.optLong("ingredient_id", 0),
                            it.optString("name", ""), it.optDouble("qty", 0));
                }
            }
            @Override public void onErr(String m) { /* leave recipe untouched on failure */ }
        });
    }

    /** Render one ingredient row: a tappable ingredient picker + a qty EditText
     *  with a delete button. Seeded from {@code id}/{@code name}/{@code qty} when
     *  loading existing lines. */
    private void addRecipeRow(long id, String name, double qty) {
        final RecipeRow row = new RecipeRow();
        row.ingredientId = id;
        // A null name is stored as empty so recipePickerText never adds the text "null".
        row.ingredientName = name == null ? "" : name;
        row.root = new LinearLayout(this);
        row.root.setOrientation(LinearLayout.VERTICAL);

        row.picker = Ui.tv(this, recipePickerText(row), 15, Ui.INK, true);
        row.picker.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
        row.picker.setOnClickListener(v -> showIngredientPicker(row));
        row.root.addView(row.picker);

        LinearLayout qtyRow = Ui.row(this);
        row.qty = Ui.etNum(this, Lang.t(this, "recipe_qty_hint"));
        // A qty of 0 or below leaves the field blank; collectRecipes parses blank back to 0.
        if (qty > 0) row.qty.setText(Ui.num(qty));
        qtyRow.addView(row.qty, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button del = Ui.btnDanger(this, "✕ " + Lang.t(this, "delete"));
        del.setTextSize(13);
        del.setOnClickListener(v -> {
            // The row leaves both the list and the layout, so collectRecipes no longer sees it.
            recipeRows.remove(row);
            recipeBox.removeView(row.root);
        });
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        qtyRow.addView(del, dp);
        row.root.addView(qtyRow);

        row.root.addView(Ui.spacer(this, 6));
        recipeRows.add(row);
        recipeBox.addView(row.root);
    }

    /** Display label for a recipe row's ingredient picker. */
    private String recipePickerText(RecipeRow row) {
        // Only a picked ingredient (id > 0) shows its name; otherwise the localized pick prompt is
        // shown.
        return row.ingredientId > 0
                ? "🥘 " + row.ingredientName + "  ▾"
                : "🥘 " + Lang.t(this, "recipe_pick") + "  ▾";
    }

    /** Dialog listing the shop's other products (from the local mirror) as
     *  ingredient candidates, excluding this dish itself. On pick, the row's
     *  ingredient + picker label update. */
    private void showIngredientPicker(RecipeRow row) {
        // Candidates come only from the local mirror, so products missing from it can't be picked.
        List<JSONObject> all = LocalDb.get(this).listProducts("", "");
        final List<JSONObject> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (JSONObject p : all) {
            long pid = p.optLong("id", 0);
            // Skips rows without a positive id and the dish itself. Already chosen ingredients
            // stay listed; duplicates are caught later by RecipeLogic.validate.
            if (pid <= 0 || pid == productId) continue;
            choices.add(p);
            labels.add(p.optString("name", ""));
        }
        // With no candidates, no dialog opens; the pick error text is shown as a toast.
        if (choices.isEmpty()) { toastLong(Lang.t(this, "recipe_err_pick")); return; }
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "recipe_pick"))
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    JSONObject pick = choices.get(which);
                    row.ingredientId = pick.optLong("id", 0);
                    row.ingredientName = pick.optString("name", "");
                    row.picker.setText(recipePickerText(row));
                })
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .show();
    }

    /**
     * Collect the recipe rows into the "recipes" payload shape after
     * RecipeLogic.validate has checked them (self, quantity, duplicate, missing
     * ingredient). Returns null on error (shown). An empty array means "no
     * recipe lines".
     */
    private JSONArray collectRecipes() {
        JSONArray out = new JSONArray();
        long[] ids = new long[recipeRows.size()];
        double[] qtys = new double[recipeRows.size()];
        for (int i = 0; i < recipeRows.size(); i++) {
            ids[i] = recipeRows.get(i).ingredientId;
            // A blank or unparsable quantity becomes 0 and is left to RecipeLogic.validate to
            // judge.
            qtys[i] = Ui.parseDouble(recipeRows.get(i).qty.getText().toString(), 0);
        }
        int err = RecipeLogic.validate(productId, ids, qtys);
        if (err != 0) {
            // Codes 2, 3 and 4 pick their own message; any other non-zero code falls back to
            // recipe_err_pick.
            String key = err == 2 ? "recipe_err_self"
                    : err == 3 ? "recipe_err_qty"
                    : err == 4 ? "recipe_err_dup"
                    : "recipe_err_pick";
            // null tells doSave to stop the whole product save.
            showError(Lang.t(this, key)); return null;
        }
        try {
            for (int i = 0; i < ids.length; i++) {
                JSONObject o = new JSONObject();
                // Lines are written in screen order. With no rows the array is empty and is still
                // sent, so the stored recipe ends up with no lines.
                o.put("ingredient_id", ids[i]);
                o.put("qty", qtys[i]);
                out.put(o);
            }
        } catch (Throwable ignore) {}
        return out;
    }

    private void addVariantRow(JSONObject v) {
        final VariantRow row = new VariantRow();
        row.root = Ui.card(this);
        row.name = Ui.et(this, Lang.t(this,"variant_name"));
        row.barcode = Ui.et(this, Lang.t(this,"barcode"));
        row.purchase = Ui.etNum(this, Lang.t(this,"buy_price_money_lbl"));
        row.sale = Ui.etNum(this, Lang.t(this,"sell_price_money_lbl"));
        row.stock = Ui.etNum(this, Lang.t(this,"stock_lbl"));
        if (v != null) {
            row.name.setText(v.optString("name", ""));
            row.barcode.setText(v.optString("barcode", ""));
            // Seeding reads purchase_price and sale_price here, while the edit-mode dialog reads
            // sell_price.
            row.purchase.setText(Ui.num(v.optDouble("purchase_price", 0)));
            row.sale.setText(Ui.num(v.optDouble("sale_price", 0)));
            row.stock.setText(stockText(v));
        }
        row.root.addView(row.name);
        row.root.addView(fieldWithScan(row.barcode)); // barcode field + camera Scan button
        LinearLayout two = Ui.row(this);
        two.addView(row.purchase, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        sp2.setMargins(Ui.dp(this, 6), 0, 0, 0);
        two.addView(row.sale, sp2);
        LinearLayout.LayoutParams sp3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        sp3.setMargins(Ui.dp(this, 6), 0, 0, 0);
        two.addView(row.stock, sp3);
        row.root.addView(two);
        Button del = Ui.btnDanger(this, "✕ " + Lang.t(this,"delete"));
        del.setTextSize(13);
        del.setOnClickListener(v2 -> {
            newVariantRows.remove(row);
            // The card is removed, but the spacer added after it in newVariantBox stays.
            newVariantBox.removeView(row.root);
            // Re-checks the lock so the root Stock field reopens once the last row is gone.
            refreshNewVariantStockState();
        });
        row.root.addView(del, Ui.matchWrap(2));
        newVariantRows.add(row);
        newVariantBox.addView(row.root);
        newVariantBox.addView(Ui.spacer(this, 6));
        // The first added row disables the root Stock field at once.
        refreshNewVariantStockState();
    }

    /**
     * Add mode: root Stock is LOCKED (disabled) whenever one or more new-variant
     * rows are pending — the sum of the variant rows is saved as the root stock.
     * Removing the last row re-enables it.
     */
    private void refreshNewVariantStockState() {
        // Only the list's emptiness counts: a row that is still blank locks the field too. The
        // field keeps its text while disabled.
        boolean rootOpen = newVariantRows.isEmpty();
        if (etStock != null) etStock.setEnabled(rootOpen);
        if (tvStockNote != null) tvStockNote.setVisibility(rootOpen ? View.GONE : View.VISIBLE);
        if (tvStockHint != null) tvStockHint.setVisibility(rootOpen ? View.VISIBLE : View.GONE);
    }

    /**
     * Collect & validate pending new-variant rows for the create payload.
     * Returns null on a bad row (error shown), otherwise the array of valid rows
     * (empty when there are none). Entirely blank rows are skipped silently.
     */
    private JSONArray collectNewVariants() {
        JSONArray arr = new JSONArray();
        // A variant barcode may neither equal the product's own sku nor repeat
        // another variant's barcode.
        String parentSku = etSku.getText().toString().trim();
        List<String> seenBarcodes = new ArrayList<>();
        for (VariantRow row : newVariantRows) {
            String name = row.name.getText().toString().trim();
            String barcode = row.barcode.getText().toString().trim();
            String pp = row.purchase.getText().toString().trim();
            String sp = row.sale.getText().toString().trim();
            String st = row.stock.getText().toString().trim();
            // Skip a completely blank row.
            if (name.isEmpty() && barcode.isEmpty() && pp.isEmpty() && sp.isEmpty() && st.isEmpty()) continue;
            // Rows are checked in screen order and the first failing row stops the collection with
            // its own message.
            if (name.isEmpty()) { showError(Lang.t(this, "variant_name_needed")); return null; }
            double purchase = Ui.parseDouble(pp, 0);
            double sale = Ui.parseDouble(sp, 0);
            if (!StockLogic.isValidStockText(st)) { showError(Lang.t(this, "variant_stock_nonneg")); return null; }
            if (purchase < 0 || sale < 0) { showError(Lang.t(this, "variant_price_stock_nonneg")); return null; }
            // With product SKU A1, a variant barcode A1 is rejected, while an empty barcode always
            // passes.
            if (!barcode.isEmpty() && barcode.equals(parentSku)) {
                showError(Lang.t(this, "variant_barcode_same")); return null;
            }
            // With barcodes B, C and B, the third row fails as a repeat.
            if (!barcode.isEmpty() && seenBarcodes.contains(barcode)) {
                showError(Lang.t(this, "variant_barcode_dup")); return null;
            }
            // Only non-empty barcodes are remembered, so any number of rows may have no barcode.
            if (!barcode.isEmpty()) seenBarcodes.add(barcode); // blank never counts as used
            try {
                JSONObject vo = new JSONObject();
                vo.put("name", name);
                vo.put("barcode", barcode);
                vo.put("purchase_price", purchase);
                vo.put("sale_price", sale);
                // Stock follows the same blank-means-untracked rule as the root stock.
                StockLogic.putPayloadStock(vo, st); // blank ⇒ untracked
                arr.put(vo);
            } catch (Throwable ignore) {}
        }
        return arr;
    }

    // ── Edit mode only ─────────────────────────────────────────────────────

    /**
     * Locks the root Stock field while the product has variants and shows the
     * variant_stock_sum note instead of the blank-stock hint.
     */
    private void applyVariantStockState(boolean hasVariants) {
        // productHasVariants is written here, but none of the code shown reads it.
        productHasVariants = hasVariants;
        // Disabling keeps the loaded value in the field but stops it from being edited.
        if (etStock != null) etStock.setEnabled(!hasVariants);
        if (tvStockNote != null) tvStockNote.setVisibility(hasVariants ? View.VISIBLE : View.GONE);
        if (tvStockHint != null) tvStockHint.setVisibility(hasVariants ? View.GONE : View.VISIBLE);
    }

    private void loadVariants() {
        // Nothing to list before a product exists or without the edit-mode list.
        if (productId <= 0 || variantsListBox == null) return;
        // Offline: render the variants cached locally for this product.
        if (!ApiClient.isOnline(this)) {
            renderVariants(LocalDb.get(this).variantsForProduct(productId));
            return;
        }
        ApiClient.get(this, "variants.php?product_id=" + productId, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                JSONArray arr = data.optJSONArray("items");
                List<JSONObject> items = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i); if (o != null) items.add(o);
                }
                renderVariants(items);
            }
            @Override public void onErr(String m) {
                // Fall back to this product's variants in the local mirror.
                renderVariants(LocalDb.get(ProductEditActivity.this).variantsForProduct(productId));
                if (m != null && !m.isEmpty()) toastLong(m);
            }
        });
    }

    /** Paint the existing-variants card list from a list of variant JSON objects. */
    private void renderVariants(List<JSONObject> items) {
        if (variantsListBox == null) return;
        // Clears the previous render, so repeated loads replace the list rather than append to it.
        variantsListBox.removeAllViews();
        if (items == null || items.isEmpty()) {
            variantsListBox.addView(Ui.tv(this, Lang.t(this,"variant_none_active"), 13, Ui.MUTED, false));
            return;
        }
        for (JSONObject v : items) {
            // A missing active flag counts as active.
            boolean active = v.optInt("active", 1) == 1;
            LinearLayout card = Ui.card(this);
            String barcode = v.optString("barcode", "");
            // A JSON null barcode comes back as the text "null", so it is treated as empty and
            // shown as a dash.
            if ("null".equals(barcode)) barcode = "";
            card.addView(Ui.tv(this, v.optString("name", "") + "  ·  " + Lang.t(this, active ? "active" : "inactive"),
                    14, Ui.INK, true));
            card.addView(Ui.tv(this, Lang.t(this,"barcode") + ": " + (barcode.isEmpty() ? "—" : barcode)
                    + Lang.t(this,"buy_sep_lbl") + Ui.money(v.optDouble("purchase_price", 0)) + Lang.t(this,"sell_sep_lbl") + Ui.priceLabel(this,v.optDouble("sell_price", 0))
                    + Lang.t(this,"stock_sep_lbl") + StockLogic.displayOrDash(v, Ui.num(v.optDouble("stock", 0))),
                    13, Ui.MUTED, false));
            LinearLayout actions = Ui.row(this);
            Button edit = Ui.btn(this, "✏️", false);
            edit.setTextSize(13);
            // Each lambda captures its own v and active, so every card acts on its own variant.
            edit.setOnClickListener(v2 -> showVariantDialog(v));
            actions.addView(edit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button tog = Ui.btn(this, Lang.t(this, active ? "deactivate" : "activate"), false);
            tog.setTextSize(13);
            LinearLayout.LayoutParams sp1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            sp1.setMargins(Ui.dp(this, 6), 0, 0, 0);
            // Toggling re-sends the whole variant with only the active flag flipped.
            tog.setOnClickListener(v2 -> saveVariant(v, !active));
            actions.addView(tog, sp1);
            Button del = Ui.btnDanger(this, Lang.t(this,"delete"));
            del.setTextSize(13);
            LinearLayout.LayoutParams sp4 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            sp4.setMargins(Ui.dp(this, 6), 0, 0, 0);
            del.setOnClickListener(v2 -> confirmDeleteVariant(v));
            actions.addView(del, sp4);
            card.addView(actions);
            variantsListBox.addView(card);
            variantsListBox.addView(Ui.spacer(this, 6));
        }
    }

    /** Add/Edit dialog for a variant of an existing product. New products use addVariantRow. */
    private void showVariantDialog(JSONObject v) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        EditText name = Ui.et(this, Lang.t(this,"variant_name"));
        EditText barcode = Ui.et(this, Lang.t(this,"barcode"));
        EditText purchase = Ui.etNum(this, Lang.t(this,"buy_price_money_lbl"));
        EditText sale = Ui.etNum(this, Lang.t(this,"sell_price_money_lbl"));
        EditText stock = Ui.etNum(this, Lang.t(this,"stock_lbl"));
        CheckBox cbActive = new CheckBox(this);
        cbActive.setText(Lang.t(this,"active"));
        Ui.styleCheckBox(this, cbActive);
        // A new variant starts active. An existing one takes its stored flag, where a missing flag
        // counts as active.
        cbActive.setChecked(true);
        if (v != null) {
            name.setText(v.optString("name", ""));
            String b = v.optString("barcode", ""); if ("null".equals(b)) b = "";
            barcode.setText(b);
            purchase.setText(priceText(v.optDouble("purchase_price", 0)));
            sale.setText(priceText(v.optDouble("sell_price", 0)));
            stock.setText(stockText(v));
            cbActive.setChecked(v.optInt("active", 1) == 1);
        }
        form.addView(name);
        form.addView(fieldWithScan(barcode)); // barcode + camera Scan button
        form.addView(purchase);
        form.addView(sale);
        form.addView(stock);
        // Blank dialog stock = untracked (sends NULL).
        form.addView(Ui.tv(this, Lang.t(this, v != null && !v.isNull("stock")
                        ? "stock_blank_hint_edit" : "stock_blank_hint"),
                12, Ui.MUTED, false));
        form.addView(cbActive);

        new AlertDialog.Builder(this)
                .setTitle(v == null ? Lang.t(this,"add_variant") : Lang.t(this,"edit_variant"))
                .setView(form)
                .setNegativeButton(Lang.t(this,"cancel"), null)
                .setPositiveButton(Lang.t(this,"save"), (d, w) -> {
                    String nm = name.getText().toString().trim();
                    // When a check fails the method only shows a toast and returns; nothing is
                    // posted.
                    if (nm.isEmpty()) { toastLong(Lang.t(this,"variant_name_needed")); return; }
                    String stockRaw = stock.getText().toString();
                    if (!StockLogic.isValidStockText(stockRaw)) {
                        toastLong(Lang.t(this, "variant_stock_nonneg")); return;
                    }
                    JSONObject p = new JSONObject();
                    try {
                        // id 0 asks variant_save to create a new variant; an existing variant
                        // keeps its own id.
                        p.put("id", v == null ? 0 : v.optLong("id", 0));
                        p.put("product_id", productId);
                        p.put("name", nm);
                        p.put("barcode", barcode.getText().toString().trim());
                        p.put("purchase_price", Ui.parseDouble(purchase.getText().toString(), 0));
                        p.put("sell_price", Ui.parseDouble(sale.getText().toString(), 0));
                        // A blank stock is sent as untracked, so clearing the field drops
                        // tracking.
                        StockLogic.putPayloadStock(p, stockRaw); // blank ⇒ untracked
                        p.put("active", cbActive.isChecked() ? 1 : 0);
                    } catch (Throwable ignore) {}
                    postVariantSave(p);
                })
                .show();
    }

    private void saveVariant(JSONObject v, boolean active) {
        JSONObject p = new JSONObject();
        try {
            p.put("id", v.optLong("id", 0));
            p.put("product_id", productId);
            p.put("name", v.optString("name", ""));
            // A stored JSON null barcode is sent back as an empty string.
            String b = v.optString("barcode", ""); if ("null".equals(b)) b = "";
            p.put("barcode", b);
            p.put("purchase_price", v.optDouble("purchase_price", 0));
            p.put("sell_price", v.optDouble("sell_price", 0));
            // Copies the row's stock as StockLogic.putStockFromRow decides; the name keeps it in
            // line with the dialog's stock rule.
            StockLogic.putStockFromRow(p, v);
            p.put("active", active ? 1 : 0);
        } catch (Throwable ignore) {}
        postVariantSave(p);
    }

    private void postVariantSave(JSONObject payload) {
        // OFFLINE: queue the variant save and toast instead of posting.
        if (!ApiClient.isOnline(this)) {
            // Queued offline without refreshing the list, so the cards keep showing the old state
            // until the next load.
            SyncEngine.enqueueAndKick(this, "variant_save", payload, Lang.t(this, "variant_save_op"));
            toastLong(Lang.t(this, "offline_saved"));
            return;
        }
        showProgress(Lang.t(this, "saving"));
        // A network failure queues the save for later sync instead of failing.
        ApiClient.postEx(this, "variant_save.php", payload, new ApiClient.CbEx() {
            @Override public void onOk(JSONObject d) {
                hideProgress();
                toast(Lang.t(ProductEditActivity.this, "variant_saved"));
                // Only a confirmed server save reloads the variants and the root stock.
                afterVariantChange();
            }
            @Override public void onErr(String m, boolean network) {
                hideProgress();
                if (network) {
                    SyncEngine.enqueueAndKick(ProductEditActivity.this, "variant_save", payload, Lang.t(ProductEditActivity.this, "variant_save_op"));
                    toastLong(Lang.t(ProductEditActivity.this, "offline_saved"));
                } else {
                    // A server rejection is only shown; nothing is queued.
                    toastLong(m);
                }
            }
        });
    }

    private void confirmDeleteVariant(JSONObject v) {
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this,"delete"))
                .setMessage(v.optString("name", ""))
                .setNegativeButton(Lang.t(this,"cancel"), null)
                .setPositiveButton(Lang.t(this,"delete"), (d, w) -> {
                    JSONObject p = new JSONObject();
                    // The delete payload carries only the variant id.
                    try { p.put("id", v.optLong("id", 0)); } catch (Throwable ignore) {}
                    // OFFLINE: queue the variant delete and toast. Mirrors postVariantSave.
                    if (!ApiClient.isOnline(this)) {
                        SyncEngine.enqueueAndKick(this, "variant_delete", p, Lang.t(this, "variant_delete_op"));
                        toastLong(Lang.t(this, "offline_saved"));
                        return;
                    }
                    showProgress(Lang.t(this, "deleting"));
                    // A network failure queues the delete for later sync.
                    ApiClient.postEx(this, "variant_delete.php", p, new ApiClient.CbEx() {
                        @Override public void onOk(JSONObject r) {
                            hideProgress();
                            // The server can answer with mode deactivated instead of deleting.
                            // That gets its own longer message, and the list is then reloaded
                            // either way.
                            if ("deactivated".equals(r.optString("mode", ""))) toastLong(Lang.t(ProductEditActivity.this, "variant_deactivated_history"));
                            else toast(Lang.t(ProductEditActivity.this, "variant_deleted"));
                            afterVariantChange();
                        }
                        @Override public void onErr(String m, boolean network) {
                            hideProgress();
                            if (network) {
                                // Same fallback as postVariantSave: a network failure queues the
                                // delete instead of failing.
                                SyncEngine.enqueueAndKick(ProductEditActivity.this, "variant_delete", p, Lang.t(ProductEditActivity.this, "variant_delete_op"));
                                toastLong(Lang.t(ProductEditActivity.this, "offline_saved"));
                            } else {
                                toastLong(m);
                            }
                        }
                    });
                })
                .show();
    }

    private void afterVariantChange() {
        // Refreshes the list directly.
        loadVariants();
        // Re-pull the parent product's stock too, so the root stock shown above reflects
        // the variant change, then kick a sync. Other form fields keep their edits.
        refreshRootStock();
        // Pushes any queued operations now instead of waiting for the next scheduled sync.
        SyncEngine.syncNow(this);
    }

    /** Re-reads only the root stock and variant lock state of the product from the server. */
    private void refreshRootStock() {
        ApiClient.get(this, "product.php?id=" + productId, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                JSONObject p = data.optJSONObject("product");
                if (p == null) return;
                etStock.setText(stockText(p));
                setStockHint(p);
                boolean hasVariants = p.optBoolean("has_variants", false);
                JSONArray vs = p.optJSONArray("variants");
                if (!hasVariants && vs != null) for (int i = 0; i < vs.length(); i++) {
                    JSONObject vo = vs.optJSONObject(i);
                    if (vo != null && vo.optInt("active", 0) == 1) { hasVariants = true; break; }
                }
                applyVariantStockState(hasVariants);
            }
            @Override public void onErr(String message) { /* keep the form as it is */ }
        });
    }

    /**
     * A null message shows an empty line. doSave hides this label again once the name check
     * passes.
     */
    private void showError(String m) { tvError.setText(m == null ? "" : m); tvError.setVisibility(View.VISIBLE); }
}
