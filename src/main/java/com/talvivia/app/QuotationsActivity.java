/*
 * Shows the server's quotations as a list, a create form and a detail view, all built by swapping
 * views inside the inherited body container. The list comes from quotations.php?action=list. The
 * form collects a customer, validity date, notes and lines, then posts them to action=save. The
 * detail view is reached through loadOne(), which fetches one quotation and hands it to
 * renderDetail(); from there the quotation can be converted, have its status changed, be shared as
 * text, or be exported to PDF. Every finishing path calls recreate(), which runs onCreate() again
 * and reloads the list, so no view state survives between screens except qCustomerId and
 * qCustomerName, which only the create form uses.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotationsActivity extends BaseActivity {
    /**
     * Holds only the list rows below the new-quotation button; load() empties and refills it on
     * each call.
     */
    private LinearLayout listBox;
    /**
     * Customer chosen in the create form; 0 means no customer, and customer_id is sent only when
     * this is above 0.
     */
    private long qCustomerId;
    /**
     * Set together with qCustomerId by the customer picker callback.
     */
    private String qCustomerName;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold(Lang.t(this, "quotation_title"), true, false);

        Button newBtn = Ui.btn(this, Lang.t(this, "quotation_new"), true);
        newBtn.setOnClickListener(v -> renderCreate());
        body.addView(newBtn, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 10));

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        // The list loads as soon as the screen is built.
        load();
    }

    private void load() {
        // A loading placeholder stays until the request's callback clears it.
        listBox.removeAllViews();
        listBox.addView(Ui.tv(this, Lang.t(this, "v351_load"), 14, Ui.MUTED, false));
        ApiClient.getWithCode(this, "quotations.php?action=list", (code, obj, err, offline) -> {
            // Cleared first, so exactly one result remains afterwards: rows, the empty note, or
            // the error text.
            listBox.removeAllViews();
            if (code == 200 && obj != null) {
                JSONArray rows = obj.optJSONArray("quotations");
                // Accepts the list under either "quotations" or "items"; if both are missing, the
                // empty message is shown.
                if (rows == null) rows = obj.optJSONArray("items");
                if (rows == null || rows.length() == 0) {
                    listBox.addView(Ui.tv(this, Lang.t(this, "quotation_list_empty"), 14, Ui.MUTED, false));
                    return;
                }
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject q = rows.optJSONObject(i);
                    // Entries that are not JSON objects are skipped without any message.
                    if (q != null) listBox.addView(rowView(q));
                }
            } else {
                // Any non-200 code or missing body lands here; a null err shows an empty red line
                // instead of crashing.
                listBox.addView(Ui.tv(this, err == null ? "" : err, 14, Ui.RED, false));
            }
        });
    }

    private View rowView(JSONObject q) {
        LinearLayout card = Ui.card(this);
        LinearLayout head = Ui.row(this);
        // The header shows quote_no, falling back to the numeric id as text, or "0" when neither
        // field exists.
        TextView no = Ui.tv(this, Lang.t(this, "quotation_no") + q.optString("quote_no", String.valueOf(q.optLong("id", 0))), 14, Ui.INK, true);
        // Zero width with weight 1 makes the number take the spare width, which pushes the total
        // to the right edge.
        no.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(no);
        head.addView(Ui.tv(this, Ui.money(q.optDouble("total", 0)), 15, Ui.GREEN, true));
        card.addView(head);
        card.addView(Ui.tv(this, Lang.t(this, "v351_status_lbl") + quoteStatusLabel(q.optString("status", "draft")), 13, Ui.MUTED, false));
        String cust = q.optString("customer_name", "");
        // The literal text "null" is also rejected, because optString turns a JSON null into that
        // string.
        if (!cust.isEmpty() && !"null".equals(cust)) card.addView(Ui.tv(this, Lang.t(this, "quotation_customer") + ": " + cust, 13, Ui.MUTED, false));
        String valid = q.optString("valid_until", "");
        if (!valid.isEmpty() && !"null".equals(valid)) card.addView(Ui.tv(this, Lang.t(this, "quotation_valid_until") + ": " + valid, 13, Ui.MUTED, false));

        Button open = Ui.btn(this, Lang.t(this, "v351_view"), false);
        // The id is read when tapped; a missing id requests id=0.
        open.setOnClickListener(v -> loadOne(q.optLong("id", 0)));
        card.addView(open, Ui.matchWrap(4));
        card.setLayoutParams(Ui.matchWrap(4));
        return card;
    }

    /**
     * Unknown or null statuses fall through to the draft label, so the card always shows some
     * status.
     */
    private String quoteStatusLabel(String status) {
        if (status == null) status = "draft";
        switch (status) {
            case "sent": return Lang.t(this, "quotation_status_sent");
            case "accepted": return Lang.t(this, "quotation_status_accepted");
            case "expired": return Lang.t(this, "quotation_status_expired");
            case "cancelled": return Lang.t(this, "quotation_status_cancelled");
            case "draft":
            default: return Lang.t(this, "quotation_status_draft");
        }
    }

    /* ============ create ============ */
    private void renderCreate() {
        // The form replaces the whole body, including the list; Save and Cancel rebuild the list
        // through recreate().
        body.removeAllViews();
        setScaffoldTitle(Lang.t(this, "quotation_new"));
        // Reset so that a customer picked in an earlier form is not carried into a new quotation.
        qCustomerId = 0; qCustomerName = "";

        TextView cb = Ui.tv(this, Lang.t(this, "v357_no_customer"), 15, Ui.INK, false);
        cb.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        // The picker may return an id of 0 or less, which is treated as "no customer" and restores
        // the placeholder text.
        cb.setOnClickListener(v -> Pickers.showCustomerPicker(this, (id, name) -> {
            qCustomerId = id; qCustomerName = name;
            cb.setText(id > 0 ? ("👤 " + name) : Lang.t(this, "v357_no_customer"));
        }));
        body.addView(Ui.labeledField(this, Lang.t(this, "quotation_customer"), cb));

        EditText valid = Ui.et(this, Lang.t(this, "v351_date_hint"));
        body.addView(Ui.labeledField(this, Lang.t(this, "quotation_valid_until"), valid));

        EditText notes = Ui.et(this, Lang.t(this, "v351_notes_hint"));
        body.addView(notes);

        body.addView(Ui.spacer(this, 8));
        body.addView(Ui.tv(this, Lang.t(this, "quotation_lines"), 15, Ui.INK, true));
        LinearLayout linesBox = new LinearLayout(this);
        linesBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(linesBox);
        TextView totalTv = Ui.tv(this, "", 15, Ui.GREEN, true);
        body.addView(totalTv);

        // Line rows live in linesBox and the running total in totalTv; starting with one row means
        // the form is never empty at first.
        V351Lines lines = new V351Lines(this, linesBox, totalTv, false);
        lines.addRow();

        Button addRow = Ui.btn(this, Lang.t(this, "quotation_add_line"), false);
        addRow.setOnClickListener(v -> lines.addRow());
        body.addView(addRow, Ui.matchWrap(4));

        Button save = Ui.btn(this, Lang.t(this, "v351_save"), true);
        save.setOnClickListener(v -> {
            // Checks only that at least one row exists; toJson() decides what each row
            // contributes.
            if (lines.rowCount() == 0) { toastLong(Lang.t(this, "quotation_need_line")); return; }
            // Inside this listener the name body means the request JSON, not the layout container.
            JSONObject body = new JSONObject();
            try {
                // Optional fields are left out entirely when blank, so the server never receives
                // empty strings for them.
                if (qCustomerId > 0) body.put("customer_id", qCustomerId);
                String vs = valid.getText().toString().trim();
                if (!vs.isEmpty()) body.put("valid_until", vs);
                String ns = notes.getText().toString().trim();
                if (!ns.isEmpty()) body.put("notes", ns);
                body.put("lines", lines.toJson());
            } catch (Throwable ignored) {}
            showProgress(Lang.t(this, "saving"));
            ApiClient.postWithCode(this, "quotations.php?action=save", body, (code, obj, err, offline) -> {
                hideProgress();
                // recreate() brings back the refreshed list, which then includes the new
                // quotation.
                if (code == 200 && obj != null) { toastLong(Lang.t(this, "quotation_saved")); recreate(); }
                else toastLong(err == null ? "" : err);
            });
        });
        body.addView(save, Ui.matchWrap(4));
        Button cancel = Ui.btn(this, Lang.t(this, "cancel"), false);
        cancel.setOnClickListener(v -> recreate());
        body.addView(cancel, Ui.matchWrap(4));
    }

    /* ============ detail ============ */
    private void loadOne(long id) {
        showProgress(Lang.t(this, "v351_load"));
        ApiClient.getWithCode(this, "quotations.php?action=get&id=" + id, (code, obj, err, offline) -> {
            hideProgress();
            if (code == 200 && obj != null) {
                // Handles both a wrapped {"quotation":{...}} reply and a flat one. Lines are
                // looked up on the quotation first, then at the top level, and may stay null,
                // which renderDetail tolerates.
                JSONObject q = obj.optJSONObject("quotation");
                if (q == null) q = obj;
                JSONArray lines = q.optJSONArray("lines");
                if (lines == null) lines = obj.optJSONArray("lines");
                renderDetail(q, lines);
            } else toastLong(err == null ? "" : err);
        });
    }

    private void renderDetail(JSONObject q, JSONArray lines) {
        body.removeAllViews();
        setScaffoldTitle(Lang.t(this, "quotation_no") + q.optString("quote_no", String.valueOf(q.optLong("id", 0))));

        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "quotation_no") + q.optString("quote_no", String.valueOf(q.optLong("id", 0))), 16, Ui.INK, true));
        card.addView(Ui.tv(this, Lang.t(this, "v351_status_lbl") + quoteStatusLabel(q.optString("status", "draft")), 14, Ui.INK, false));
        String cust = q.optString("customer_name", "");
        if (!cust.isEmpty() && !"null".equals(cust)) card.addView(Ui.tv(this, Lang.t(this, "quotation_customer") + ": " + cust, 14, Ui.INK, false));
        String valid = q.optString("valid_until", "");
        if (!valid.isEmpty() && !"null".equals(valid)) card.addView(Ui.tv(this, Lang.t(this, "quotation_valid_until") + ": " + valid, 14, Ui.INK, false));
        String notes = q.optString("notes", "");
        if (!notes.isEmpty() && !"null".equals(notes)) card.addView(Ui.tv(this, notes, 14, Ui.MUTED, false));

        card.addView(Ui.spacer(this, 6));
        double sub = 0;
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                JSONObject l = lines.optJSONObject(i);
                // Entries that are not JSON objects add nothing to the subtotal.
                if (l == null) continue;
                double lt = V351Logic.round2(l.optDouble("qty", 0) * l.optDouble("price", 0));
                sub += lt;
                LinearLayout lr = Ui.row(this);
                TextView nm = Ui.tv(this, l.optString("name", "") + " × " + Ui.num(l.optDouble("qty", 0)), 14, Ui.INK, false);
                nm.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                lr.addView(nm);
                lr.addView(Ui.tv(this, Ui.money(lt), 14, Ui.INK, false));
                card.addView(lr);
            }
        }
        sub = V351Logic.round2(sub);
        // The server's "total" wins whenever the key exists, so the subtotal and total lines can
        // show different amounts; without the key they are equal.
        double total = q.has("total") ? q.optDouble("total", sub) : sub;
        card.addView(Ui.spacer(this, 6));
        card.addView(Ui.tv(this, Lang.t(this, "subtotal") + ": " + Ui.money(sub), 14, Ui.INK, false));
        card.addView(Ui.tv(this, Lang.t(this, "rc_total") + " " + Ui.money(total), 15, Ui.GREEN, true));
        body.addView(card);
        body.addView(Ui.spacer(this, 10));

        // Captured as finals for the button listeners; a missing id gives 0.
        final long qid = q.optLong("id", 0);
        final String status = q.optString("status", "draft");

        // Actions
        if (V351Logic.convertibleQuoteStatus(status)) {
            Button conv = Ui.btn(this, Lang.t(this, "quotation_convert"), true);
            conv.setOnClickListener(v -> {
                JSONObject b = new JSONObject();
                try { b.put("id", qid); } catch (Throwable ignored) {}
                showProgress(Lang.t(this, "saving"));
                ApiClient.postWithCode(this, "quotations.php?action=convert", b, (code, obj, err, offline) -> {
                    hideProgress();
                    if (code == 200 && obj != null) {
                        // The toast names the new memo_no, falling back to sale_id, or 0 when
                        // neither field exists.
                        toastLong(Lang.t(this, "quotation_converted") + obj.optString("memo_no", String.valueOf(obj.optLong("sale_id", 0))));
                        recreate();
                    } else toastLong(err == null ? "" : err);
                });
            });
            body.addView(conv, Ui.matchWrap(4));
        }

        // Cancelled and expired quotations get no status buttons, so on this screen those states
        // cannot be left.
        if (!"cancelled".equals(status) && !"expired".equals(status)) {
            LinearLayout setRow = Ui.row(this);
            Button send = Ui.btn(this, Lang.t(this, "quotation_send"), false);
            send.setOnClickListener(v -> setStatus(qid, "sent"));
            setRow.addView(send, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button accept = Ui.btn(this, Lang.t(this, "quotation_accept"), false);
            accept.setOnClickListener(v -> setStatus(qid, "accepted"));
            setRow.addView(accept, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            body.addView(setRow);

            LinearLayout setRow2 = Ui.row(this);
            Button expire = Ui.btn(this, Lang.t(this, "quotation_expire"), false);
            expire.setOnClickListener(v -> setStatus(qid, "expired"));
            setRow2.addView(expire, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Button cancelQ = Ui.btnDanger(this, Lang.t(this, "quotation_cancel"));
            cancelQ.setOnClickListener(v -> setStatus(qid, "cancelled"));
            setRow2.addView(cancelQ, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            body.addView(setRow2);
        }

        // Share the quotation as text
        final double fsub = sub, ftotal = total;
        // sub is reassigned above, so it and total are copied into fsub/ftotal, which the lambdas
        // can capture.
        Button share = Ui.btn(this, Lang.t(this, "quotation_share"), false);
        // The text title uses quote_no only, with no id fallback, so a quotation without quote_no
        // gets a bare title.
        share.setOnClickListener(v -> V351Share.shareText(this, V351Share.docText(this,
                Lang.t(this, "quotation_title") + " — " + q.optString("quote_no", ""),
                lines, fsub, ftotal, 0, 0, 0, 0, "", "")));
        body.addView(share, Ui.matchWrap(4));

        // PDF: Share shares the file, Print prints it.
        LinearLayout exportRow = Ui.row(this);
        Button sharePdf = Ui.btn(this, Lang.t(this, "v358_pdf_share"), false);
        // Share and Print follow the same build path and differ only in the asShare flag.
        sharePdf.setOnClickListener(v -> shareOrPrintDoc(q, lines, fsub, ftotal, true));
        exportRow.addView(sharePdf, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button printPdf = Ui.btn(this, Lang.t(this, "v358_print"), false);
        printPdf.setOnClickListener(v -> shareOrPrintDoc(q, lines, fsub, ftotal, false));
        exportRow.addView(printPdf, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        body.addView(exportRow);

        // Although labelled cancel, this returns to the list through recreate().
        Button back = Ui.btn(this, Lang.t(this, "cancel"), false);
        back.setOnClickListener(v -> recreate());
        body.addView(back, Ui.matchWrap(4));
    }

    private void setStatus(long id, String status) {
        // Statuses rejected by V351Logic.validQuoteStatus are dropped silently, with no request
        // and no message.
        if (!V351Logic.validQuoteStatus(status)) return;
        JSONObject b = new JSONObject();
        try { b.put("id", id); b.put("status", status); } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "saving"));
        ApiClient.postWithCode(this, "quotations.php?action=set_status", b, (code, obj, err, offline) -> {
            hideProgress();
            // Success is judged by the code alone. Reloading the detail redraws the new status
            // along with its matching set of buttons.
            if (code == 200) loadOne(id);
            else toastLong(err == null ? "" : err);
        });
    }

    /** Builds the quotation PDF off-thread, then either shares the file
     *  or sends it to the print dialog. */
    private void shareOrPrintDoc(JSONObject q, JSONArray lines, double subtotal,
                                 double total, boolean asShare) {
        showProgress(Lang.t(this, "downloading"));
        // One-element arrays let the worker thread pass its results to the UI runnable.
        final File[] out = new File[1];
        final String[] no = new String[1];
        new Thread(() -> {
            org.json.JSONObject doc = DocPdf.docForQuotation(this, q, lines, subtotal, total);
            // Any build failure leaves out[0] null, which later shows the PDF-failed toast.
            try { out[0] = DocPdf.build(this, doc); } catch (Throwable ignored) { out[0] = null; }
            // The document number is passed to PdfPrint.print along with the file.
            no[0] = doc.optString("docNo", "");
            // Views may only be touched on the main thread, so progress and the share or print
            // call move back there.
            runOnUiThread(() -> {
                hideProgress();
                if (out[0] == null) {
                    toastLong(Lang.t(this, "full_report_pdf_failed"));
                    return;
                }
                if (asShare) {
                    FileShare.share(this, out[0], "application/pdf");
                } else {
                    PdfPrint.print(this, out[0], no[0]);
                }
            });
        }).start();
    }
}
