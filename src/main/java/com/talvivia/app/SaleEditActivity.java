/*
 * Lets the owner edit a recorded sale: each line's quantity and price, the discount, the amount
 * paid and the payment method. onCreate reads the sale id, load() fetches sale.php as the sale
 * detail screen does, and render() builds one card per line plus the bill fields, with a live
 * total. save() posts the whole edit to sale_edit.php, where the server recomputes the sale; a
 * quantity of 0 drops the line. A successful save returns RESULT_OK so the detail screen reloads.
 */
package com.talvivia.app;

import android.os.Bundle;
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

public class SaleEditActivity extends BaseActivity {

    /**
     * The intent extra that carries the sale id; when it is missing the id is 0, and load() still
     * requests it.
     */
    public static final String EXTRA_ID = "sale_edit_id";

    private long saleId = 0;
    /** The loaded sale's items, index-aligned with qtyFields and priceFields. */
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * Parallel lists: entry i of items, qtyFields and priceFields all belong to the same line, so
     * total() and save() walk them with one index.
     */
    private final List<EditText> qtyFields = new ArrayList<>(), priceFields = new ArrayList<>();
    private EditText etDiscount, etPaid;
    /**
     * A one-element array, so Ui.methodChips can write the chosen method into it and save() can
     * read it later.
     */
    private final String[] method = new String[1];
    /** The sale's tax, kept as it is while the lines change. */
    private double taxAmount = 0;
    /** The sale's delivery charge less its delivery discount, kept as it is too. */
    private double deliveryAmount = 0;
    private TextView tvTotal;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The owner check runs before scaffold, so a non-owner never fetches the sale.
        if (!Prefs.isOwner(this)) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        saleId = getIntent() != null ? getIntent().getLongExtra(EXTRA_ID, 0) : 0;
        scaffold("✏️ " + Lang.t(this, "se_title"), true, false);
        load();
    }

    private void load() {
        showProgress(Lang.t(this, "loading"));
        // The reply from sale.php carries a "sale" object and an "items" array, and render reads
        // both.
        ApiClient.get(this, "sale.php?id=" + saleId, new ApiClient.Cb() {
            @Override public void onOk(JSONObject p) { hideProgress(); render(p); }
            @Override public void onErr(String e) {
                // On error the body holds only the message, with no fields and no save button.
                hideProgress(); body.removeAllViews();
                body.addView(Ui.tv(SaleEditActivity.this, e, 15, Ui.RED, false));
            }
        });
    }

    private void render(JSONObject p) {
        body.removeAllViews();
        // The three parallel lists are cleared together with the views, so a second render can't
        // leave stale fields out of line with items.
        items.clear(); qtyFields.clear(); priceFields.clear();
        JSONObject sale = p.optJSONObject("sale");
        // Without a "sale" object the screen stays empty, so there is no save button and save()
        // can't run.
        if (sale == null) return;
        body.addView(Ui.tv(this, Lang.t(this, "memo_no_prefix") + MemoNo.memoOf(sale) + "  ·  "
                + sale.optString("sale_date", ""), 16, Ui.GREEN, true));
        body.addView(Ui.spacer(this, 8));
        JSONArray arr = p.optJSONArray("items");
        // Non-object entries are skipped before anything is added, which keeps items and both
        // field lists aligned.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            LinearLayout card = Ui.card(this);
            card.addView(Ui.tv(this, it.optString("name", ""), 15, Ui.INK, true));
            LinearLayout row = Ui.row(this);
            EditText q = Ui.etNum(this, Lang.t(this, "qty_lbl"));
            q.setText(Ui.num(it.optDouble("qty", 0)));
            // Every keystroke in a quantity or price field recomputes the shown total.
            q.addTextChangedListener(watcher());
            row.addView(q, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            EditText pr = Ui.etNum(this, Lang.t(this, "se_price"));
            pr.setText(Ui.num(it.optDouble("price", 0)));
            pr.addTextChangedListener(watcher());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(Ui.dp(this, 8), 0, 0, 0);
            row.addView(pr, lp);
            card.addView(row);
            items.add(it); qtyFields.add(q); priceFields.add(pr);
            body.addView(card);
            body.addView(Ui.spacer(this, 6));
        }

        // Tax and net delivery are read once here and added unchanged in total(); delivery_charge
        // 60 with delivery_discount 10 gives 50.
        taxAmount = sale.optDouble("tax_amount", 0);
        deliveryAmount = sale.optDouble("delivery_charge", 0) - sale.optDouble("delivery_discount", 0);
        etDiscount = Ui.etNum(this, Lang.t(this, "discount_lbl"));
        etDiscount.setText(Ui.num(sale.optDouble("discount", 0)));
        etDiscount.addTextChangedListener(watcher());
        body.addView(etDiscount, Ui.matchWrap(4));
        tvTotal = Ui.tv(this, "", 17, Ui.GREEN, true);
        body.addView(tvTotal);
        body.addView(Ui.spacer(this, 8));

        body.addView(Ui.tv(this, Lang.t(this, "payment_method"), 14, Ui.MUTED, true));
        String pm = sale.optString("payment_method", "");
        // An empty or "null" method falls back to the first configured payment method.
        method[0] = pm.isEmpty() || "null".equals(pm) ? Prefs.getPaymentMethods(this).get(0) : pm;
        body.addView(Ui.methodChips(this, method));
        etPaid = Ui.etNum(this, Lang.t(this, "paid_lbl"));
        etPaid.setText(Ui.num(sale.optDouble("paid", 0)));
        // The paid field has no watcher because it does not change the total.
        body.addView(etPaid, Ui.matchWrap(4));

        Button save = Ui.btn(this, "💾 " + Lang.t(this, "save"), true);
        save.setOnClickListener(v -> save());
        body.addView(save, Ui.matchWrap(8));
        // The first total is drawn here; the fields got their text before their watchers were
        // attached, so no earlier refresh ran.
        refreshTotal();
    }

    private TextWatcher watcher() {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { refreshTotal(); }
            @Override public void afterTextChanged(Editable e) { }
        };
    }

    /** Lines less the discount plus the sale's existing tax and delivery amount. */
    private double total() {
        double sub = 0;
        for (int i = 0; i < items.size(); i++) {
            // Empty or unreadable fields count as 0 in the live total, while save() rejects them.
            sub += Ui.parseDouble(qtyFields.get(i).getText().toString(), 0)
                    * Ui.parseDouble(priceFields.get(i).getText().toString(), 0);
        }
        return CartEdit.round2(sub - Ui.parseDouble(etDiscount.getText().toString(), 0) + taxAmount + deliveryAmount);
    }

    private void refreshTotal() {
        if (tvTotal != null) tvTotal.setText(Lang.t(this, "total_lbl") + ": " + Ui.money(total()));
    }

    private void save() {
        JSONObject body = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                // The default of -1 marks unreadable input; quantities are rounded to 2 decimals,
                // and 0 is accepted, which drops the line on the server.
                double q = CartEdit.round2(Ui.parseDouble(qtyFields.get(i).getText().toString(), -1));
                double pr = Ui.parseDouble(priceFields.get(i).getText().toString(), -1);
                // The first bad line stops the save with a toast, before anything is sent.
                if (q < 0 || pr < 0) { toastLong(Lang.t(this, "amt_write_correct")); return; }
                JSONObject o = new JSONObject();
                // Each line is identified by its sale item id from sale.php, not by its position.
                o.put("sale_item_id", items.get(i).optLong("id", 0));
                o.put("qty", q);
                o.put("price", pr);
                arr.put(o);
            }
            double disc = Ui.parseDouble(etDiscount.getText().toString(), -1);
            double paid = Ui.parseDouble(etPaid.getText().toString(), -1);
            if (disc < 0 || paid < 0) { toastLong(Lang.t(this, "amt_write_correct")); return; }
            body.put("sale_id", saleId);
            body.put("items", arr);
            body.put("discount", disc);
            body.put("paid", paid);
            body.put("payment_method", method[0]);
        } catch (Throwable ignored) { }
        showProgress(Lang.t(this, "saving"));
        ApiClient.post(this, "sale_edit.php", body, new ApiClient.Cb() {
            @Override public void onOk(JSONObject r) {
                hideProgress();
                toast(Lang.t(SaleEditActivity.this, "save_done"));
                // RESULT_OK tells the detail screen to reload the sale.
                setResult(RESULT_OK);
                finish();
            }
            // On error the screen stays open with the edits intact, so the save can be tried
            // again.
            @Override public void onErr(String e) { hideProgress(); toastLong(e); }
        });
    }
}
