/*
 * Manages editable item lines inside a given container and turns them into the JSON array the
 * server receives. Each addRow builds a card with a picker-driven name, a quantity and a price,
 * records a Row in rows, and hooks the number fields to refreshTotal. The total, the row count and
 * the JSON all come from toJson, so all three skip blank-named rows. Picking a product through
 * Pickers sets the row's id and name, and its price when that is positive.
 */
package com.talvivia.app;

import android.app.Activity;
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
 * Reusable itemized-lines widget. Lines are not stored locally: they become
 * a JSON array for the server.
 *
 * Each row: product picker · qty · unit price · remove button.
 * The total label is refreshed live whenever a row changes.
 */
public final class V351Lines {

    /** One row of the widget. */
    public static final class Row {
        /**
         * The display name; not typeable, so it is set only from a prefill or the picker.
         */
        public final EditText name;
        public final EditText qty;
        public final EditText price;
        /**
         * The row's view in box, removed together with the Row.
         */
        public final LinearLayout card;
        /** 0 = no product picked; > 0 = picked product. */
        public long productId;

        Row(EditText name, EditText qty, EditText price, LinearLayout card) {
            this.name = name;
            this.qty = qty;
            this.price = price;
            this.card = card;
        }
    }

    private final Activity act;
    private final LinearLayout box;
    private final TextView totalTv;
    /**
     * True selects purchase_price and picker mode 1; false selects sale_price and mode 0.
     */
    private final boolean poMode;
    /**
     * In display order and matching the cards in box; any removal has to update both.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * @param act     screen context (dialogs attach to it)
     * @param box     vertical container the rows are appended to
     * @param totalTv live lines-total label (may be null)
     * @param poMode  true = picking fills the purchase price;
     *                false = picking fills the sale price
     */
    public V351Lines(Activity act, LinearLayout box, TextView totalTv, boolean poMode) {
        this.act = act;
        this.box = box;
        this.totalTv = totalTv;
        this.poMode = poMode;
    }

    /** Add a row. {@code pre} optionally prefills {product_id?, name, qty, price}. */
    public void addRow(JSONObject pre) {
        final LinearLayout card = Ui.card(act);

        EditText nameEt = Ui.et(act, Lang.t(act, "v357_pick_product_hint"));
        if (pre != null) nameEt.setText(pre.optString("name", ""));
        // Not typeable: tapping the name opens the product picker.
        nameEt.setFocusable(false);
        // The click listener is made before the Row exists, so a one-element array carries it and
        // is filled once the Row is built; clicks before that do nothing.
        final Row[] holder = new Row[1];
        nameEt.setOnClickListener(v -> { if (holder[0] != null) openProductPicker(holder[0]); });
        card.addView(nameEt);

        LinearLayout nums = Ui.row(act);
        EditText qtyEt = Ui.etNum(act, Lang.t(act, "v351_qty_hint"));
        // A new row starts at quantity 1, as does a prefill without qty.
        qtyEt.setText(pre == null ? "1" : Ui.num(pre.optDouble("qty", 1)));
        nums.addView(qtyEt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        EditText priceEt = Ui.etNum(act, Lang.t(act, "v351_price_hint"));
        // Price stays blank unless prefilled; a blank price counts as 0.
        if (pre != null) priceEt.setText(Ui.num(pre.optDouble("price", 0)));
        nums.addView(priceEt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(nums);

        // One watcher serves both number fields and recomputes the whole total on every edit.
        TextWatcher recalc = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { refreshTotal(); }
            @Override public void afterTextChanged(Editable s) {}
        };
        qtyEt.addTextChangedListener(recalc);
        priceEt.addTextChangedListener(recalc);

        final Row row = new Row(nameEt, qtyEt, priceEt, card);
        // A prefill without product_id gives 0, meaning no product is picked.
        row.productId = pre == null ? 0 : pre.optLong("product_id", 0);
        holder[0] = row;

        Button remove = Ui.btn(act, "✕", false);
        // Removal drops the Row and its card together, then recomputes, keeping rows and box in
        // step.
        remove.setOnClickListener(v -> {
            rows.remove(row);
            box.removeView(card);
            refreshTotal();
        });
        card.addView(remove, Ui.matchWrap(4));

        rows.add(row);
        box.addView(card);
        refreshTotal();
    }

    public void addRow() {
        addRow(null);
    }

    public void refreshTotal() {
        // Without a label there is nothing to refresh.
        if (totalTv == null) return;
        totalTv.setText(Lang.t(act, "v351_lines_total") + Ui.money(total()));
    }

    /** Total over the current rows, computed by V351Logic.quoteTotal. */
    public double total() {
        // Recomputed from toJson on every call, so blank-named rows never count toward the total.
        return V351Logic.quoteTotal(toJson());
    }

    /**
     * The JSON array sent to the server. Unparsable numbers become 0;
     * blank-named rows are skipped. Only positive product ids are sent.
     */
    public JSONArray toJson() {
        JSONArray arr = new JSONArray();
        for (Row r : rows) {
            String name = r.name.getText().toString().trim();
            // Rows with blank names are left out; e.g. three rows with one unnamed give an array
            // of two.
            if (name.isEmpty()) continue;
            try {
                JSONObject o = new JSONObject();
                // product_id is omitted for rows with no picked product, so the server gets only
                // name, qty and price for them.
                if (r.productId > 0) o.put("product_id", r.productId);
                o.put("name", name);
                // Unparsable numbers become 0; e.g. qty 2 with price abc sends qty 2 and price 0.
                o.put("qty", Ui.parseDouble(r.qty.getText().toString(), 0));
                o.put("price", Ui.parseDouble(r.price.getText().toString(), 0));
                arr.put(o);
            } catch (Throwable ignored) {}
        }
        return arr;
    }

    /** Product picker for a row: picking fills the id and name, and the
     *  purchase or sale price when it is positive. */
    private void openProductPicker(final Row row) {
        // The mode argument follows poMode as 1 or 0, and the third argument is always true.
        Pickers.showProductPicker(act, poMode ? 1 : 0, true, p -> {
            row.productId = p.optLong("id", 0);
            row.name.setText(p.optString("name", ""));
            double cost = poMode ? p.optDouble("purchase_price", 0) : p.optDouble("sale_price", 0);
            // A zero or missing price keeps whatever price the row already had.
            if (cost > 0) row.price.setText(Ui.num(cost));
            refreshTotal();
        });
    }

    /**
     * Counts only named rows, because it measures toJson rather than rows, so it can be smaller
     * than the number of cards shown.
     */
    public int rowCount() { return toJson().length(); }
}
