/*
 * Drives the purchase order screen through three views that share the activity's body container: a
 * list from purchase_orders.php?action=list, a create form that posts to action=save, and a detail
 * view loaded by action=get that posts received quantities to action=receive. Each view starts by
 * clearing body or listBox. Cancel, back and a successful save all call recreate(), which rebuilds
 * the activity so onCreate shows the list again. The detail view computes a line subtotal that,
 * with the order total, feeds the PDF share and print actions, which build the file on a worker
 * thread.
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Purchase Orders screen: lists orders, creates new ones, shows the detail of one order and
 * receives quantities against its lines. Also builds a PDF of an order to share or print.
 */
public class PurchaseOrdersActivity extends BaseActivity {

    /**
     * Holds the order cards; load() clears and refills it, while the create and detail views
     * replace the whole body instead.
     */
    private LinearLayout listBox;

    // Supplier chosen through the supplier picker on the create form.
    private long poSupplierId;
    /**
     * Read only by the save listener, which treats an id of 0 or less as no supplier picked.
     */
    private String poSupplierName;

    /**
     * Builds the list view with the new-order button above listBox, then starts the list fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaffold(Lang.t(this, "po_title"), true, false);

        Button newBtn = Ui.btn(this, Lang.t(this, "po_new"), true);
        newBtn.setOnClickListener(v -> renderCreate());
        body.addView(newBtn, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 10));

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        load();
    }

    /**
     * Shows a loading label, then replaces it with the result: an error line when the code is not
     * 200 or no JSON came back, an empty message when no array has entries, or one card per order.
     * Entries that are not objects are skipped.
     */
    private void load() {
        listBox.removeAllViews();
        listBox.addView(Ui.tv(this, Lang.t(this, "v351_load"), 14, Ui.MUTED, false));
        ApiClient.getWithCode(this, "purchase_orders.php?action=list", (code, json, err, cached) -> {
            listBox.removeAllViews();
            if (code != 200 || json == null) {
                // A null error becomes empty text, so the label is blank rather than showing the
                // word null.
                listBox.addView(Ui.tv(this, err == null ? "" : err, 14, Ui.RED, false));
                return;
            }
            JSONArray arr = json.optJSONArray("purchase_orders");
            // Falls back to an items array when purchase_orders is absent.
            if (arr == null) arr = json.optJSONArray("items");
            if (arr == null || arr.length() == 0) {
                listBox.addView(Ui.tv(this, Lang.t(this, "po_list_empty"), 14, Ui.MUTED, false));
                return;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject po = arr.optJSONObject(i);
                if (po != null) listBox.addView(rowView(po));
            }
        });
    }

    /**
     * Builds one card with the order number, total, status, optional supplier and a view button
     * that opens the detail through loadOne. The number is po_no, or the numeric id when po_no is
     * missing, so an order with id 42 and no po_no shows the po_no label followed by 42.
     */
    private View rowView(final JSONObject po) {
        LinearLayout row = Ui.card(this);
        LinearLayout top = Ui.row(this);
        TextView no = Ui.tv(this,
                Lang.t(this, "po_no") + po.optString("po_no", String.valueOf(po.optLong("id", 0))),
                14, Ui.INK, true);
        // Width 0 with weight 1 lets the number take all space left over, pushing the total to the
        // right edge.
        no.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(no);
        top.addView(Ui.tv(this, Ui.money(po.optDouble("total", 0)), 15, Ui.GREEN, true));
        row.addView(top);

        row.addView(Ui.tv(this,
                Lang.t(this, "po_status") + ": " + po.optString("status", ""), 13, Ui.MUTED, false));
        String supplier = po.optString("supplier_name", "");
        // optString returns the text null for a JSON null value, so that literal is treated like
        // an empty supplier.
        if (!supplier.isEmpty() && !"null".equals(supplier)) {
            row.addView(Ui.tv(this, Lang.t(this, "po_supplier") + ": " + supplier, 13, Ui.MUTED, false));
        }

        Button view = Ui.btn(this, Lang.t(this, "v351_view"), false);
        view.setOnClickListener(v -> loadOne(po.optLong("id", 0)));
        row.addView(view, Ui.matchWrap(4));

        row.setLayoutParams(Ui.matchWrap(4));
        return row;
    }

    /**
     * Replaces the whole screen with the create form; the list is not kept, so leaving the form
     * goes through recreate(). Supplier, date, notes and lines are read only when save is tapped.
     */
    private void renderCreate() {
        body.removeAllViews();
        setScaffoldTitle(Lang.t(this, "po_new"));

        // Reset on every open so a new form never carries the supplier picked on an earlier one.
        poSupplierId = 0;
        poSupplierName = "";
        final TextView supplierPick = Ui.tv(this, Lang.t(this, "supplier_pick_title"), 15, Ui.INK, false);
        supplierPick.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        // The picker callback writes fields rather than locals because the save listener reads
        // them later; the label then shows the chosen name.
        supplierPick.setOnClickListener(vv -> Pickers.showSupplierPicker(this, (id, name) -> {
            poSupplierId = id;
            poSupplierName = name;
            supplierPick.setText("\uD83C\uDFED " + name);
        }));
        body.addView(Ui.labeledField(this, Lang.t(this, "po_supplier"), supplierPick));

        final EditText expectedDate = Ui.et(this, Lang.t(this, "v351_date_hint"));
        body.addView(Ui.labeledField(this, Lang.t(this, "po_expected_date"), expectedDate));

        final EditText notes = Ui.et(this, Lang.t(this, "v351_notes_hint"));
        body.addView(notes);

        body.addView(Ui.spacer(this, 8));
        body.addView(Ui.tv(this, Lang.t(this, "quotation_lines"), 15, Ui.INK, true));
        final LinearLayout linesBox = new LinearLayout(this);
        linesBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(linesBox);
        final TextView totalTv = Ui.tv(this, "", 15, Ui.GREEN, true);
        body.addView(totalTv);
        // V351Lines is handed linesBox and totalTv and is the source for rowCount and toJson at
        // save time; one row is added so the form opens with a line ready to fill.
        final V351Lines lines = new V351Lines(this, linesBox, totalTv, true);
        lines.addRow();

        Button add = Ui.btn(this, Lang.t(this, "quotation_add_line"), false);
        add.setOnClickListener(v -> lines.addRow());
        body.addView(add, Ui.matchWrap(4));

        Button save = Ui.btn(this, Lang.t(this, "v351_save"), true);
        save.setOnClickListener(v -> {
            // Validation stops before any request: no picked supplier or no line rows means
            // nothing is sent.
            if (poSupplierId <= 0) {
                toastLong(Lang.t(this, "v357_need_supplier"));
                return;
            }
            if (lines.rowCount() == 0) {
                toastLong(Lang.t(this, "po_need_line"));
                return;
            }
            // This local named body shadows the activity's body view inside the listener.
            // supplier_id and lines are always sent; expected_date and notes only when non-blank
            // after trimming.
            JSONObject body = new JSONObject();
            try {
                body.put("supplier_id", poSupplierId);
                String ed = expectedDate.getText().toString().trim();
                if (!ed.isEmpty()) body.put("expected_date", ed);
                String n = notes.getText().toString().trim();
                if (!n.isEmpty()) body.put("notes", n);
                body.put("lines", lines.toJson());
            } catch (Throwable t) {}
            showProgress(Lang.t(this, "saving"));
            // On success recreate() rebuilds the activity, so the list is fetched again with the
            // new order; on failure the form stays filled for a retry.
            ApiClient.postWithCode(this, "purchase_orders.php?action=save", body, (code, json, err, cached) -> {
                hideProgress();
                if (code == 200 && json != null) {
                    toastLong(Lang.t(this, "po_saved"));
                    recreate();
                } else {
                    toastLong(err == null ? "" : err);
                }
            });
        });
        body.addView(save, Ui.matchWrap(4));

        Button cancel = Ui.btn(this, Lang.t(this, "cancel"), false);
        cancel.setOnClickListener(v -> recreate());
        body.addView(cancel, Ui.matchWrap(4));
    }

    /**
     * Fetches one order and accepts three response shapes: the order under po, under
     * purchase_order, or the response itself. Lines come from the order first and from the top
     * level otherwise, and may stay null.
     */
    private void loadOne(final long id) {
        showProgress(Lang.t(this, "v351_load"));
        ApiClient.getWithCode(this, "purchase_orders.php?action=get&id=" + id, (code, json, err, cached) -> {
            hideProgress();
            if (code != 200 || json == null) {
                toastLong(err == null ? "" : err);
                return;
            }
            JSONObject po = json.optJSONObject("po");
            if (po == null) po = json.optJSONObject("purchase_order");
            if (po == null) po = json;
            JSONArray lineArr = po.optJSONArray("lines");
            if (lineArr == null) lineArr = json.optJSONArray("lines");
            renderDetail(po, lineArr);
        });
    }

    /**
     * Replaces the screen with the order header, PDF actions and one receive card per line.
     * Inputs, line ids and remaining quantities go into three parallel lists filled in the same
     * loop, so index i always refers to the same line when the receive button walks them.
     */
    private void renderDetail(final JSONObject po, final JSONArray lines) {
        body.removeAllViews();
        setScaffoldTitle(Lang.t(this, "po_no") + po.optString("po_no", String.valueOf(po.optLong("id", 0))));

        LinearLayout info = Ui.card(this);
        info.addView(Ui.tv(this,
                Lang.t(this, "po_no") + po.optString("po_no", String.valueOf(po.optLong("id", 0))),
                16, Ui.INK, true));
        info.addView(Ui.tv(this,
                Lang.t(this, "po_status") + ": " + po.optString("status", ""), 14, Ui.INK, false));
        String supplier = po.optString("supplier_name", "");
        if (!supplier.isEmpty() && !"null".equals(supplier)) {
            info.addView(Ui.tv(this, Lang.t(this, "po_supplier") + ": " + supplier, 14, Ui.INK, false));
        }
        info.addView(Ui.tv(this,
                Lang.t(this, "v351_total_lbl") + Ui.money(po.optDouble("total", 0)),
                15, Ui.GREEN, true));
        body.addView(info);
        body.addView(Ui.spacer(this, 10));

        // Each line's qty times price goes through V351Logic.round2 before summing, and the sum
        // goes through it again; lines of 2 × 1.25 and 3 × 0.5 give 2.5 + 1.5 = 4.0.
        double subtotal = 0;
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                JSONObject l = lines.optJSONObject(i);
                if (l == null) continue;
                subtotal += V351Logic.round2(l.optDouble("qty", 0) * l.optDouble("price", 0));
            }
        }
        final double subtotalFinal = V351Logic.round2(subtotal);
        // The server total wins when present; the computed subtotal stands in only when the order
        // has no total field.
        final double totalFinal = po.optDouble("total", subtotalFinal);

        // PDF share and print buttons, both built from DocPdf.docForPurchaseOrder.
        LinearLayout bar0 = Ui.row(this);
        Button pdf0 = Ui.btn(this, Lang.t(this, "v358_pdf_share"), false);
        // The last argument picks the action: true shares the PDF, false prints it.
        pdf0.setOnClickListener(v -> shareOrPrintDoc(po, lines, subtotalFinal, totalFinal, true));
        bar0.addView(pdf0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button pdf1 = Ui.btn(this, Lang.t(this, "v358_print"), false);
        pdf1.setOnClickListener(v -> shareOrPrintDoc(po, lines, subtotalFinal, totalFinal, false));
        bar0.addView(pdf1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(bar0);
        body.addView(Ui.spacer(this, 10));

        body.addView(Ui.tv(this, Lang.t(this, "po_receive"), 15, Ui.INK, true));

        final List<EditText> rcvInputs = new ArrayList<>();
        final List<Long> rcvLineIds = new ArrayList<>();
        final List<Double> maxReceive = new ArrayList<>();
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                JSONObject l = lines.optJSONObject(i);
                if (l == null) continue;
                double qty = l.optDouble("qty", 0);
                double already = l.optDouble("qty_received", 0);
                // Clamped at zero so an over-received line, qty 10 with 12 received, shows 0
                // pending instead of -2; this value is the upper bound checked on receive.
                double remaining = Math.max(0, qty - already);

                LinearLayout lrow = Ui.card(this);
                lrow.addView(Ui.tv(this, l.optString("name", ""), 14, Ui.INK, true));
                lrow.addView(Ui.tv(this,
                        Lang.t(this, "v351_qty_hint") + ": " + Ui.num(qty) + "  ·  "
                                + Lang.t(this, "po_pending_qty") + ": " + Ui.num(remaining),
                        13, Ui.MUTED, false));
                EditText receive = Ui.etNum(this, Lang.t(this, "po_receive_qty"));
                // Starting at 0 means untouched lines are skipped when receiving.
                receive.setText("0");
                lrow.addView(receive);
                body.addView(lrow);

                rcvInputs.add(receive);
                rcvLineIds.add(l.optLong("id", 0));
                maxReceive.add(remaining);
            }
        }

        // Captured once for both the receive request and the reload after it.
        final long poId = po.optLong("id", 0);
        Button receiveBtn = Ui.btn(this, Lang.t(this, "po_receive"), true);
        receiveBtn.setOnClickListener(v -> {
            JSONArray rcvLines = new JSONArray();
            for (int i = 0; i < rcvInputs.size(); i++) {
                // Blank or unparsable text becomes 0 through the default and, like any value of 0
                // or less, skips that line.
                double got = Ui.parseDouble(rcvInputs.get(i).getText().toString(), 0);
                if (got <= 0) continue;
                // One line failing V351Logic.validReceive against its remaining amount aborts the
                // whole submission, so no partial receive is sent.
                if (!V351Logic.validReceive(got, maxReceive.get(i))) {
                    toastLong(Lang.t(this, "po_receive_qty"));
                    return;
                }
                try {
                    JSONObject rl = new JSONObject();
                    rl.put("line_id", rcvLineIds.get(i));
                    rl.put("qty_received", got);
                    rcvLines.put(rl);
                } catch (Throwable t) {}
            }
            // Nothing positive entered on any line means no request is made.
            if (rcvLines.length() == 0) {
                toastLong(Lang.t(this, "po_receive_qty"));
                return;
            }
            JSONObject body = new JSONObject();
            try {
                body.put("id", poId);
                body.put("lines", rcvLines);
            } catch (Throwable t) {}
            showProgress(Lang.t(this, "saving"));
            ApiClient.postWithCode(this, "purchase_orders.php?action=receive", body, (code, json, err, cached) -> {
                hideProgress();
                // Only the status code is checked; on success the order is fetched again so
                // pending quantities reflect what the server recorded.
                if (code == 200) {
                    toastLong(Lang.t(this, "po_received"));
                    loadOne(poId);
                } else {
                    toastLong(err == null ? "" : err);
                }
            });
        });
        body.addView(receiveBtn, Ui.matchWrap(4));

        Button back = Ui.btn(this, Lang.t(this, "cancel"), false);
        // Returns to the list by rebuilding the activity, discarding any typed quantities.
        back.setOnClickListener(v -> recreate());
        body.addView(back, Ui.matchWrap(4));
    }

    /** Builds the purchase order PDF off the UI thread, then shares or prints it on the UI thread. */
    private void shareOrPrintDoc(JSONObject po, JSONArray lines, double subtotal, double total, boolean share) {
        // The progress indicator stays up until the UI-thread step hides it, whether the build
        // succeeded or not.
        showProgress(Lang.t(this, "downloading"));
        new Thread(() -> {
            JSONObject doc = DocPdf.docForPurchaseOrder(this, po, lines, subtotal, total);
            File file = null;
            // A failure in DocPdf.build leaves file null, which the UI step reports as the failure
            // toast instead of ending the worker thread with an exception.
            try { file = DocPdf.build(this, doc); } catch (Throwable t) {}
            // Read on the worker thread and passed to PdfPrint.print along with the file when
            // printing.
            final String docNo = doc.optString("docNo", "");
            final File result = file;
            // Sharing, printing and toasts touch the UI, so the result is handed back through
            // runOnUiThread.
            runOnUiThread(() -> {
                hideProgress();
                if (result != null) {
                    if (share) FileShare.share(this, result, "application/pdf");
                    else PdfPrint.print(this, result, docNo);
                } else {
                    toastLong(Lang.t(this, "full_report_pdf_failed"));
                }
            });
        }).start();
    }
}
