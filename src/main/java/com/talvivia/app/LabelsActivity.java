/*
 * Builds a label-printing screen. Tapping the picked-product line picks a product, or one of its
 * variants, from the local database, and the print button turns the size, copy count and ticked
 * fields into identical PrintRouter label jobs. showProductPicker fills the picked and
 * pickedVariant fields that doPrint later reads, so printing is refused until a pick exists.
 * Barcodes come from a stored 12- or 13-digit value or are derived from the record id with an
 * EAN-13 check digit. Printing runs on a worker thread and reports back on the UI thread.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Label printing for a picked product or variant: the chosen fields are assembled as text,
 * optionally with an EAN-13 barcode, and handed to PrintRouter as one job per copy.
 */
public class LabelsActivity extends BaseActivity {

    /**
     * Spinner positions index straight into this array, so it must keep the same length and order
     * as both label arrays below; the chosen key is what reaches doPrint.
     */
    private static final String[] SIZE_KEYS   = {"50x30", "50x40", "38x25", "100x50", "a4"};
    private static final String[] SIZE_LABELS = {"৫০ × ৩০ মিমি", "৫০ × ৪০ মিমি", "৩৮ × ২৫ মিমি",
            "১০০ × ৫০ মিমি", "A4 শিটে গ্রিড"};
    private static final String[] SIZE_LABELS_EN = {"50 × 30 mm", "50 × 40 mm", "38 × 25 mm",
            "100 × 50 mm", "Grid on A4 sheet"};
    /**
     * Finds the key's index and returns the label at that index in the current language; an
     * unknown key is shown unchanged.
     */
    private String sizeDisplayLabel(String sizeKey) {
        for (int i = 0; i < SIZE_KEYS.length; i++)
            if (SIZE_KEYS[i].equals(sizeKey)) return Lang.isBn(this) ? SIZE_LABELS[i] : SIZE_LABELS_EN[i];
        return sizeKey;
    }

    private TextView tvPicked;
    /**
     * Set only by the picker dialog; pickedVariant stays null when the chosen row was a product
     * without variants, and doPrint branches on that.
     */
    private JSONObject picked, pickedVariant;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold(Lang.t(this, "labels"), true, false);
        buildUi();
    }

    private void buildUi() {
        LinearLayout c = Ui.card(this);
        tvPicked = Ui.tv(this, Lang.t(this, "ax_3d19f33f"), 15, Ui.GREEN, true);
        tvPicked.setOnClickListener(v -> showProductPicker());
        c.addView(tvPicked);
        c.addView(Ui.spacer(this, 8));
        c.addView(Ui.tv(this, Lang.t(this, "ax_564d7e49"), 13, Ui.MUTED, false));
        Spinner sp = new Spinner(this);
        // The spinner's language is fixed when the screen is built, while sizeDisplayLabel checks
        // the language again at print time.
        sp.setAdapter(Ui.themedAdapter(this, android.R.layout.simple_spinner_dropdown_item, Arrays.asList(Lang.isBn(this) ? SIZE_LABELS : SIZE_LABELS_EN)));
        Ui.styleSpinner(this, sp);
        c.addView(sp);
        EditText etQty = Ui.etNum(this, Lang.t(this, "ax_1b754e99")); etQty.setText("1"); c.addView(etQty);
        c.addView(Ui.spacer(this, 6));
        // Field toggles, in the order doPrint takes them.
        CheckBox cbShop  = check(Lang.t(this, "ax_a4c5ae30"), false);
        CheckBox cbName  = check(Lang.t(this, "ax_cccf20a1"), true);
        CheckBox cbPrice = check(Lang.t(this, "ax_d19ee7e0"), true);
        CheckBox cbCost  = check(Lang.t(this, "ax_8a210478"), false);
        CheckBox cbBc    = check(Lang.t(this, "ax_ac766a1e"), true);
        CheckBox cbSku   = check(Lang.t(this, "ax_756b36bd"), false);
        CheckBox cbCat   = check(Lang.t(this, "ax_57e1be1d"), false);
        CheckBox cbExp   = check(Lang.t(this, "ax_d80660f8"), false);
        for (CheckBox cb : new CheckBox[]{cbShop, cbName, cbPrice, cbCost, cbBc, cbSku, cbCat, cbExp}) c.addView(cb);
        body.addView(c);
        body.addView(Ui.spacer(this, 10));
        Button b = Ui.btn(this, Lang.t(this, "ax_d0538653"), true);
        b.setOnClickListener(v -> {
            if (picked == null) { toastLong(Lang.t(this, "ax_58eda179")); return; }
            // The copy count is clamped to 1..100, so typing 250 prints 100 copies and 0 prints
            // one.
            int qty = Math.max(1, Math.min(100, Ui.parseInt(etQty.getText().toString(), 1)));
            // Arguments follow doPrint's parameter order exactly; swapping two booleans would
            // silently print the wrong fields.
            doPrint(qty, cbShop.isChecked(), cbName.isChecked(), cbPrice.isChecked(), cbCost.isChecked(),
                    cbBc.isChecked(), cbSku.isChecked(), cbCat.isChecked(), cbExp.isChecked(),
                    SIZE_KEYS[sp.getSelectedItemPosition()]);
        });
        body.addView(b, Ui.matchWrap(4));
        body.addView(Ui.tv(this, Lang.t(this, "ax_68c85b99")
                + Lang.t(this, "ax_87173106")
                + Lang.t(this, "ax_6f87f9bd"), 12, Ui.MUTED, false));
    }

    private CheckBox check(String label, boolean checked) {
        CheckBox cb = new CheckBox(this); Ui.styleCheckBox(this, cb); cb.setText(label);
        cb.setChecked(checked); cb.setTextSize(14f); return cb;
    }

    private void showProductPicker() {
        List<JSONObject> prods = LocalDb.get(this).listProducts("", "");
        // With no local products a sync runs first, and the picker reopens only if the sync
        // produced some, so each tap retries at most once.
        if (prods.isEmpty()) {
            showProgress(Lang.t(this, "ax_c46c4e1b"));
            SyncEngine.syncNow(this, () -> { hideProgress();
                if (LocalDb.get(this).listProducts("", "").isEmpty()) toastLong(Lang.t(this, "ax_fc6ea702"));
                else showProductPicker(); });
            return;
        }
        // pl, vl and labels are parallel lists: dialog row w maps to pl[w] and vl[w], with a null
        // variant for products without variants.
        final List<JSONObject> pl = new ArrayList<>(), vl = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (JSONObject x : prods) {
            List<JSONObject> vs = LocalDb.get(this).variantsForProduct(x.optLong("id", 0L), true);
            // A product with variants gets one row per variant and no row of its own, e.g. a shirt
            // with sizes S and M gives "Shirt — S" and "Shirt — M".
            if (vs.isEmpty()) {
                pl.add(x); vl.add(null); labels.add(x.optString("name", ""));
            } else for (JSONObject v : vs) {
                pl.add(x); vl.add(v);
                labels.add(x.optString("name", "") + " — " + v.optString("name", ""));
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "ax_34810ccc"))
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels),
                        (d, w) -> {
                            picked = pl.get(w); pickedVariant = vl.get(w);
                            // Variants show sell_price but products sale_price, the same fields
                            // doPrint reads for the printed price.
                            if (pickedVariant != null)
                                tvPicked.setText("📦 " + picked.optString("name", "") + " — "
                                        + pickedVariant.optString("name", "") + " — "
                                        + Ui.priceLabel(this, pickedVariant.optDouble("sell_price", 0)));
                            else
                                tvPicked.setText("📦 " + picked.optString("name", "") + " — "
                                        + Ui.priceLabel(this, picked.optDouble("sale_price", 0)));
                        })
                .setNegativeButton(Lang.t(this, "cancel"), null).show();
    }

    /** EAN-13 check digit of a 12-digit base: digits at odd (0-based) positions weigh 3. */
    static int ean13Checksum(String base12) {
        int sum = 0;
        // Example for base 200000000042: positions 0, 10 and 11 add 2 + 4 + 2×3 = 12, so the check
        // digit is (10 − 2) % 10 = 8. Needs at least 12 ASCII digits; the callers here pass a
        // string that matched a 12-digit pattern or one built as "200" plus a 9-digit id.
        for (int i = 0; i < 12; i++) { int n = base12.charAt(i) - '0'; sum += (i % 2 == 0) ? n : n * 3; }
        // The outer % 10 turns a sum already divisible by 10 into check digit 0 instead of 10.
        return (10 - sum % 10) % 10;
    }

    /**
     * A stored 13-digit value is used as-is, a stored 12-digit one gets its check digit appended;
     * otherwise the EAN is derived as "200" + id padded to 9 digits + check digit.
     */
    static String productBarcode(JSONObject p) {
        String sku = p.optString("sku", "").trim();
        if (sku.matches("\\d{13}")) return sku;
        if (sku.matches("\\d{12}")) return sku + ean13Checksum(sku);
        // Id 42 gives base 200000000042 and barcode 2000000000428; a missing id counts as 0.
        String base = "200" + String.format(Locale.US, "%09d", p.optLong("id", 0L));
        return base + ean13Checksum(base);
    }

    static String variantBarcode(JSONObject v) {
        // Variants read their barcode field, not sku, but fall back to the same derivation from
        // the variant's own id.
        String bc = v.optString("barcode", "").trim();
        if (bc.matches("\\d{13}")) return bc;
        if (bc.matches("\\d{12}")) return bc + ean13Checksum(bc);
        if (!bc.isEmpty()) "null".equals(bc);
        String base = "200" + String.format(Locale.US, "%09d", v.optLong("id", 0L));
        return base + ean13Checksum(base);
    }

    private void doPrint(int qty, boolean pShop, boolean pName, boolean pPrice, boolean pCost,
                         boolean pBc, boolean pSku, boolean pCat, boolean pExp, String sizeKey) {
        // Shop details come from the local meta table first, with the saved preference as
        // fallback.
        JSONObject shop = LocalDb.get(this).getMetaJson("shop_json");
        if (shop == null) shop = Prefs.getShop(this);
        boolean hasV = pickedVariant != null;
        String bcText = hasV ? variantBarcode(pickedVariant) : productBarcode(picked);
        String nm = hasV ? picked.optString("name", "") + " — " + pickedVariant.optString("name", "")
                         : picked.optString("name", "");
        double price = hasV ? pickedVariant.optDouble("sell_price", 0) : picked.optDouble("sale_price", 0);
        double purchPrice = hasV ? pickedVariant.optDouble("purchase_price", 0) : picked.optDouble("purchase_price", 0);

        // Text printed above the barcode.
        StringBuilder nice = new StringBuilder();
        if (pShop)  nice.append(shop.optString("name", "")).append("\n");
        if (pName)  nice.append(nm).append("\n");
        // The price line is skipped when the price is 0 or less, while the cost line is printed
        // even at zero.
        if (pPrice && price > 0) nice.append(Ui.moneyL(this, price)).append("\n");
        if (pCost) nice.append(Lang.t(this, "label_cost"))
            .append(Ui.moneyL(this, purchPrice)).append("\n");
        if (pCat) { String cat = picked.optString("category", "");
            if (!cat.isEmpty()) nice.append(Ui.categoryLabel(this, cat)).append("\n"); }
        if (pSku) { String sku = hasV ? pickedVariant.optString("barcode", "") : picked.optString("sku", "");
            // Empty values and the literal text "null" are both skipped for SKU and expiry.
            if (!sku.isEmpty() && !"null".equals(sku)) nice.append("SKU: ").append(sku).append("\n"); }
        if (pExp) { String exp = picked.optString("expiry_date", "");
            if (!exp.isEmpty() && !"null".equals(exp))
                nice.append(Lang.t(this, "label_expiry")).append(Ui.digits(this, exp)).append("\n"); }
        // Plain-text fallback: the same text plus the barcode digits.
        StringBuilder full = new StringBuilder(nice);
        // The barcode digits appear only in the fallback text; the main text relies on the ean13
        // field instead.
        if (pBc) full.append(bcText).append("\n");
        full.append("--------------------------------\n");
        List<PrintRouter.LabelJob> jobs = new ArrayList<>();
        // Every copy gets an identical job, so a count of 3 sends three equal LabelJob entries in
        // one call.
        for (int i = 0; i < qty; i++) {
            PrintRouter.LabelJob job = new PrintRouter.LabelJob();
            job.before = nice.toString();
            // ean13 stays null when the barcode box is unchecked, so the digits then appear
            // nowhere on the label.
            job.ean13  = pBc ? bcText : null;
            job.after  = "";
            job.fallbackText = full.toString();
            jobs.add(job);
        }
        // Printing may block, so it runs off the main thread.
        showProgress(Lang.t(this, "ax_bc65958f") + sizeDisplayLabel(sizeKey) + ")");
        new Thread(() -> {
            boolean ok = PrintRouter.printLabels(this, jobs);
            // hideProgress and the toast touch views, so the result is posted back to the UI
            // thread.
            runOnUiThread(() -> {
                hideProgress();
                toastLong(ok ? Lang.t(this, "ax_c19f72c6") : Lang.t(this, "ax_8f060cea"));
            });
        }).start();
    }
}
