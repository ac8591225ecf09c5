/*
 * Shows the credit notes fetched from the backend, lets the cashier create a new one, and opens a
 * single note with a share action. onCreate builds the new-note button and a list container, and
 * load fills that container asynchronously. A row's view button calls loadOne, which swaps the
 * whole body for renderDetail. renderCreate also swaps the body for a form, and both it and the
 * detail screen return to the list through recreate(). The picker callback writes the customer
 * into two fields, and the save handler reads cnCustomerId from them later.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// ▌▌▌ Credit Notes ▌▌▌
// =====================================================================
// Lists credit notes and lets the cashier CREATE one (amount + reason +
// an optional linked sale / customer).
//
// API (backend):
//   • credit_notes.php?action=list
//   • credit_notes.php?action=get&id=
//   • credit_notes.php?action=create   { sale_id?, customer_id?, amount, reason? }
// =====================================================================
public class CreditNotesActivity extends BaseActivity {

    /**
     * Only the rows go into this container, so a reload clears them without removing the new-note
     * button above.
     */
    private LinearLayout listBox;

    // The customer selected on the create screen (0 = none).
    private long    cnCustomerId = 0;
    private String  cnCustomerName = "";

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold(Lang.t(this,"credit_note_title"), true, false);

        Button bNew = Ui.btn(this, Lang.t(this,"credit_note_new"), true);
        bNew.setOnClickListener(v -> renderCreate());
        body.addView(bNew, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 10));

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        // Runs after listBox is attached, because the response callback writes into it.
        load();
    }

    private void load() {
        listBox.removeAllViews();
        // This loading placeholder stays visible until the response callback clears the container.
        listBox.addView(Ui.tv(this, Lang.t(this,"v351_load"), 14, Ui.MUTED, false));
        ApiClient.getWithCode(this, "credit_notes.php?action=list",
                (code, resp, err, raw) -> {
                    // The container is cleared on every outcome, so the placeholder never stays
                    // next to an error or the rows.
                    listBox.removeAllViews();
                    // A non-200 code or a body that did not parse shows the error in red. A null
                    // err becomes an empty string.
                    if (code != 200 || resp == null) {
                        listBox.addView(Ui.tv(this, err == null ? "" : err,
                                14, Ui.RED, false));
                        return;
                    }
                    JSONArray arr = resp.optJSONArray("credit_notes");
                    // The array is read from either "credit_notes" or "items", whichever is
                    // present.
                    if (arr == null) arr = resp.optJSONArray("items");
                    if (arr == null || arr.length() == 0) {
                        listBox.addView(Ui.tv(this, Lang.t(this,"credit_note_empty"),
                                14, Ui.MUTED, false));
                        return;
                    }
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject cn = arr.optJSONObject(i);
                        // Entries that are not JSON objects are skipped without a message.
                        if (cn != null) listBox.addView(rowView(cn));
                    }
                });
    }

    private View rowView(final JSONObject cn) {
        LinearLayout card = Ui.card(this);
        LinearLayout row = Ui.row(this);
        // The heading falls back to the numeric id when credit_no is absent. For example, id 42
        // gives the label text followed by "42".
        TextView tNo = Ui.tv(this,
                Lang.t(this,"credit_note_no") + cn.optString("credit_no",
                        String.valueOf(cn.optLong("id", 0))),
                14, Ui.INK, true);
        // Zero width with weight 1 lets the number take all the spare width, which pushes the
        // amount to the right edge.
        tNo.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(tNo);
        row.addView(Ui.tv(this,
                Ui.money(cn.optDouble("amount", 0)), 15, Ui.GREEN, true));
        card.addView(row);
        String reason = cn.optString("reason", "");
        // org.json's optString turns a JSON null into the text "null", so that value is treated as
        // empty, just like an empty string.
        if (!reason.isEmpty() && !"null".equals(reason))
            card.addView(Ui.tv(this, Lang.t(this,"credit_note_reason") + ": " + reason,
                    13, Ui.MUTED, false));
        String cust = cn.optString("customer_name", "");
        if (!cust.isEmpty() && !"null".equals(cust))
            card.addView(Ui.tv(this, Lang.t(this,"quotation_customer") + ": " + cust,
                    13, Ui.MUTED, false));
        String date = cn.optString("date", "");
        // The date comes from "date", or from "created_at" when "date" is missing or empty.
        if (date.isEmpty()) date = cn.optString("created_at", "");
        if (!date.isEmpty() && !"null".equals(date))
            card.addView(Ui.tv(this, date, 13, Ui.MUTED, false));

        Button bView = Ui.btn(this, Lang.t(this,"credit_note_view"), false);
        // A row without an id still requests id 0.
        bView.setOnClickListener(v -> loadOne(cn.optLong("id", 0)));
        card.addView(bView, Ui.matchWrap(4));
        card.setLayoutParams(Ui.matchWrap(4));
        return card;
    }

    // ------------------------------------------------------------------
    //  CREATE a credit note
    // ------------------------------------------------------------------
    private void renderCreate() {
        body.removeAllViews();
        setScaffoldTitle(Lang.t(this,"credit_note_new"));

        final EditText etSale   = Ui.etNum(this, Lang.t(this,"credit_note_sale"));
        body.addView(Ui.labeledField(this, Lang.t(this,"credit_note_sale"), etSale));

        // Customer picker: tapping the label opens the picker.
        cnCustomerId = 0;
        // Both picker fields are reset every time the form opens, so a customer picked on an
        // earlier form is not sent with this one.
        cnCustomerName = "";
        final TextView tvCust = Ui.tv(this, Lang.t(this,"v357_no_customer"), 15, Ui.INK, false);
        tvCust.setPadding(0, Ui.dp(this,8), 0, Ui.dp(this,8));
        tvCust.setOnClickListener(v -> Pickers.showCustomerPicker(this,
                (id, name) -> {
                    cnCustomerId = id;
                    cnCustomerName = name;
                    // A returned id of 0 or less puts the no-customer label back.
                    tvCust.setText(id > 0 ? "👤 " + name
                            : Lang.t(this,"v357_no_customer"));
                }));
        body.addView(Ui.labeledField(this, Lang.t(this,"quotation_customer"), tvCust));

        final EditText etAmount = Ui.etNum(this, Lang.t(this,"credit_note_amount"));
        body.addView(Ui.labeledField(this, Lang.t(this,"credit_note_amount"), etAmount));

        final EditText etReason = Ui.et(this, Lang.t(this,"credit_note_reason"));
        body.addView(Ui.labeledField(this, Lang.t(this,"credit_note_reason"), etReason));

        Button bSave = Ui.btn(this, Lang.t(this,"v351_save"), true);
        bSave.setOnClickListener(v -> {
            // Text that does not parse gives 0, and the check below rejects it together with
            // negative amounts.
            double amount = Ui.parseDouble(etAmount.getText().toString(), 0);
            // The amount field's own label is reused as the warning message.
            if (amount <= 0) { toastLong(Lang.t(this,"credit_note_amount")); return; }

            JSONObject b = new JSONObject();
            try {
                // An empty or unparsable sale number gives 0, and then sale_id is left out of the
                // request.
                long saleId = Ui.parseInt(etSale.getText().toString(), 0);
                if (saleId > 0) b.put("sale_id", saleId);
                // The customer id is sent only when the picker returned a positive id.
                if (cnCustomerId > 0) b.put("customer_id", cnCustomerId);
                b.put("amount", amount);
                // A reason made only of whitespace is trimmed to empty, and then it is not sent.
                String reason = etReason.getText().toString().trim();
                if (!reason.isEmpty()) b.put("reason", reason);
            } catch (Throwable ignore) {}

            // Every path of the callback below hides this progress indicator first.
            showProgress(Lang.t(this,"saving"));
            ApiClient.postWithCode(this, "credit_notes.php?action=create", b,
                    (sc, resp, err, raw) -> {
                        hideProgress();
                        // On failure the form stays on screen with the values entered, so the
                        // cashier can retry.
                        if (sc != 200 || resp == null) { toastLong(err == null ? "" : err); return; }
                        JSONObject cn = resp.optJSONObject("credit_note");
                        toastLong(Lang.t(this,"credit_note_created") +
                                (cn != null ? " — " + cn.optString("credit_no","") : ""));
                        // Rebuilding the activity returns to the list and reloads it, so the new
                        // note appears.
                        recreate();
                    });
        });
        body.addView(bSave, Ui.matchWrap(4));

        Button bCancel = Ui.btn(this, Lang.t(this,"cancel"), false);
        // Cancelling discards the form by rebuilding the activity back to the list.
        bCancel.setOnClickListener(v -> recreate());
        body.addView(bCancel, Ui.matchWrap(4));
    }

    // ------------------------------------------------------------------
    //  VIEW one credit note + share
    // ------------------------------------------------------------------
    private void loadOne(final long id) {
        showProgress(Lang.t(this,"v351_load"));
        // The id is added to the query string as is, so a row without an id requests id 0.
        ApiClient.getWithCode(this, "credit_notes.php?action=get&id=" + id, (code, resp, err, raw) -> {
            hideProgress();
            if (code != 200 || resp == null) { toastLong(err == null ? "" : err); return; }
            JSONObject cn = resp.optJSONObject("credit_note");
            // The server may return the note wrapped under "credit_note" or as the bare object.
            // Both are accepted.
            if (cn == null) cn = resp;
            renderDetail(cn);
        });
    }

    private void renderDetail(final JSONObject cn) {
        body.removeAllViews();
        // The amount is read once here and used for the subtotal line, the total line and the
        // shared text.
        double amount = cn.optDouble("amount", 0);
        // The title uses the same credit_no-or-id fallback as the list row.
        setScaffoldTitle(Lang.t(this,"credit_note_no") +
                cn.optString("credit_no", String.valueOf(cn.optLong("id", 0))));

        LinearLayout box = Ui.card(this);
        box.addView(Ui.tv(this, Lang.t(this,"credit_note_no") +
                cn.optString("credit_no", String.valueOf(cn.optLong("id", 0))), 16, Ui.INK, true));
        String reason = cn.optString("reason", "");
        if (!reason.isEmpty() && !"null".equals(reason))
            box.addView(Ui.tv(this, Lang.t(this,"credit_note_reason") + ": " + reason, 14, Ui.INK, false));
        String cust = cn.optString("customer_name", "");
        if (!cust.isEmpty() && !"null".equals(cust))
            box.addView(Ui.tv(this, Lang.t(this,"quotation_customer") + ": " + cust, 14, Ui.INK, false));
        box.addView(Ui.spacer(this, 6));
        box.addView(Ui.tv(this, Lang.t(this,"subtotal") + ": " + Ui.money(amount), 14, Ui.INK, false));
        box.addView(Ui.tv(this, Lang.t(this,"rc_total") + " " + Ui.money(amount), 15, Ui.GREEN, true));
        body.addView(box);
        body.addView(Ui.spacer(this, 10));

        Button bShare = Ui.btn(this, Lang.t(this,"v351_share"), false);
        bShare.setOnClickListener(v -> {
            // The shared title uses credit_no without the id fallback, so it can end in an empty
            // number. The amount is passed twice and the other numeric arguments are zero.
            String shareText = V351Share.docText(this,
                    Lang.t(this,"credit_note_title") + " — " + cn.optString("credit_no",""),
                    null, amount, amount, 0, 0, 0, 0, "", reason);
            V351Share.shareText(this, shareText);
        });
        body.addView(bShare, Ui.matchWrap(4));

        Button bBack = Ui.btn(this, Lang.t(this,"cancel"), false);
        // Going back rebuilds the activity, which restores the list and fetches it again.
        bBack.setOnClickListener(v -> recreate());
        body.addView(bBack, Ui.matchWrap(4));
    }
}
