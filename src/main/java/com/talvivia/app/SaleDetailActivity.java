/*
 * Shows one sale fetched by id from the server, and turns that response into a read-only summary
 * card, a refund history and a set of permission-gated action buttons. The whole response object
 * drives every action: print and share read its embedded receipt, while due collection, refund and
 * cancel post back to the server. After any action succeeds, load runs again and render rebuilds
 * the screen from scratch. Edits happen in a separate screen, and a RESULT_OK from it triggers the
 * same reload.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sale detail screen. Reads sale.php?id= (returns {sale, items, refunds, receipt})
 * and offers print, share, due collection, refund, cancel and edit actions.
 *  • Print / Share         → built from the embedded receipt
 *  • Collect due           → customer_payment.php or sale_payment.php, queued when offline
 *  • Refund / Cancel       → ONLINE ONLY
 */
public class SaleDetailActivity extends BaseActivity {
    /**
     * Intent extra key that the caller uses to pass the sale id; onCreate reads it as a long.
     */
    public static final String EXTRA_ID = "sale_detail_id";
    /**
     * Request code that ties the edit screen's result back to onActivityResult; no other request
     * code is used here.
     */
    private static final int REQ_EDIT = 9001;
    private long saleId = 0;
    private JSONObject saleData;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // A missing intent or a missing extra leaves saleId at 0, and load then still requests
        // sale.php with id=0.
        saleId = getIntent() != null ? getIntent().getLongExtra(EXTRA_ID, 0) : 0;
        scaffold("🧾 " + Lang.t(this, "sale_detail_title"), true, false);
        addDistPinBar();
        load();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_EDIT && res == RESULT_OK) load(); // সম্পাদনা সেভ হলে পুনর্লোড
    }

    /**
     * Shows progress, fetches sale.php for saleId, and on success passes the whole payload to
     * render; on failure it clears the body and shows only the error text, so no action buttons
     * remain.
     */
    private void load() {
        showProgress(Lang.t(this, "loading"));
        ApiClient.get(this, "sale.php?id=" + saleId, new ApiClient.Cb() {
            @Override public void onOk(JSONObject p) { hideProgress(); saleData = p; render(p); }
            @Override public void onErr(String e) {
                hideProgress(); body.removeAllViews();
                body.addView(Ui.tv(SaleDetailActivity.this, e, 15, Ui.RED, false));
            }
        });
    }

    /**
     * Rebuilds the entire body from the payload. Because it starts with removeAllViews, it can run
     * again after every reload without duplicating views.
     */
    private void render(JSONObject p) {
        body.removeAllViews();
        JSONObject sale = p.optJSONObject("sale");
        // Without a sale object the body stays empty: no card and no actions are added.
        if (sale == null) return;
        setScaffoldTitle(Lang.t(this, "sd_memo_prefix") + MemoNo.memoOf(sale));

        // Normalize order_type on the sale and on the embedded receipt before display.
        try {
            if (sale.has("order_type"))
                sale.put("order_type", Ui.normalizeOrderType(sale.optString("order_type","")));
            // The receipt carries its own nested sale object, which print, share and the text
            // builder read, so it is normalized separately from the top-level sale.
            JSONObject rc0 = p.optJSONObject("receipt");
            JSONObject rs = rc0 == null ? null : rc0.optJSONObject("sale");
            if (rs != null && rs.has("order_type"))
                rs.put("order_type", Ui.normalizeOrderType(rs.optString("order_type","")));
        } catch (Throwable ignored) {}

        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "memo_no_prefix") + MemoNo.memoOf(sale) + "  ·  " + sale.optString("sale_date",""), 16, Ui.GREEN, true));
        if (ReceiptLines.isCancelled(sale))
            c.addView(Ui.tv(this, Lang.t(this, "sd_cancelled_banner"), 15, Ui.RED, true));
        String nt = MemoNo.cleanNote(sale.optString("note",""));
        if (!nt.isEmpty()) c.addView(Ui.tv(this, Lang.t(this, "sale_note_lbl") + ": " + nt, 14, Ui.INK, false));
        String cn = sale.optString("customer_name","");
        // The literal "null" check covers a JSON null customer_name, which optString returns as
        // the text "null"; both that case and an empty name show the walk-in label with no mobile
        // number.
        c.addView(Ui.tv(this, Lang.t(this, "rc_customer") + (cn.isEmpty()||"null".equals(cn)?Lang.t(this, "walk_in"):(cn + " " + sale.optString("customer_mobile",""))), 14, Ui.INK, false));
        c.addView(Ui.tv(this, Lang.t(this, "rc_seller") + sale.optString("seller_name",""), 13, Ui.MUTED, false));
        String ot = Ui.normalizeOrderType(sale.optString("order_type",""));
        // Retail and empty order types add no type line. For other types, the label falls back to
        // the raw type when no translated label exists, followed by the table number and, if it is
        // positive, the token number.
        if (!ot.isEmpty() && !"retail".equals(ot)) {
            String otLabel = Ui.orderTypeLabel(this, ot); if (otLabel.isEmpty()) otLabel = ot;
            StringBuilder otLine = new StringBuilder(Lang.t(this, "sd_type_lbl")).append(otLabel)
                    .append(" ").append(sale.optString("table_no",""));
            if (sale.optInt("token_no",0) > 0)
                otLine.append("  ·  ").append(Lang.t(this, "token_lbl")).append(Ui.intL(this, sale.optInt("token_no",0)));
            c.addView(Ui.tv(this, otLine.toString(), 13, Ui.MUTED, false));
        }
        c.addView(Ui.spacer(this, 6));
        JSONArray items = p.optJSONArray("items");
        List<JSONObject> itemList = new ArrayList<>();
        // Every non-null item is collected into itemList in server order. The refund dialog later
        // depends on that order to map its quantity fields back to sale_item ids.
        if (items != null) for (int i=0;i<items.length();i++) {
            JSONObject it = items.optJSONObject(i); if(it==null)continue;
            itemList.add(it);
            // The refunded-quantity suffix appears only when returned_qty is above 0; otherwise
            // the line ends at the line total (plus warranty text when warranty_months is
            // positive).
            String rr = it.optDouble("returned_qty",0)>0?(Lang.t(this, "sd_refund_part")+Ui.num(it.optDouble("returned_qty",0))+")"):"";
            c.addView(Ui.tv(this, "• "+it.optString("name","")+" × "+Ui.num(it.optDouble("qty",0))+" @ "+Ui.money(it.optDouble("price",0))+" = "+Ui.money(it.optDouble("line_total",0))+rr
                + (it.optInt("warranty_months",0)>0 ? ("  · "+Lang.t(this, "rc_warranty") + ReceiptImage.warrantyText(this, it.optInt("warranty_months",0))) : ""), 13, Ui.INK, false));
        }
        c.addView(Ui.spacer(this, 6));
        double disc = sale.optDouble("discount",0);
        c.addView(Ui.tv(this, Lang.t(this, "sd_subtotal_lbl") + Ui.money(sale.optDouble("subtotal",0)) + (disc>0? (Lang.t(this, "sd_discount_sep")+Ui.money(disc)):""), 14, Ui.INK, false));
        if (sale.optDouble("tax_amount",0) > 0)
            c.addView(Ui.tv(this, Lang.t(this, "sd_tax_lbl") + Ui.money(sale.optDouble("tax_amount",0)), 14, Ui.INK, false));
        // A tendered key that is missing or explicitly null counts as not tendered. The
        // cash/change layout is used only for a positive tendered amount; everything else shows
        // total and paid on one line.
        boolean hasTendered = sale.has("tendered") && !sale.isNull("tendered");
        double tendered = hasTendered ? sale.optDouble("tendered",0) : 0;
        double paid     = sale.optDouble("paid",0);
        if (hasTendered && tendered > 0) {
            c.addView(Ui.tv(this, Lang.t(this, "sd_total_lbl") + Ui.money(sale.optDouble("total",0)), 14, Ui.INK, false));
            // change rounded to 2 decimals
            double changeRaw = Math.round((tendered - paid) * 100.0) / 100.0;
            c.addView(Ui.tv(this, Lang.t(this, "sd_cash_lbl") + Ui.money(tendered) + (changeRaw>0 ? (Lang.t(this, "sd_change_sep")+Ui.money(changeRaw)) : ""), 14, Ui.INK, false));
        } else {
            c.addView(Ui.tv(this, Lang.t(this, "sd_total_lbl")+Ui.money(sale.optDouble("total",0))+Lang.t(this, "sd_paid_sep")+Ui.money(paid), 14, Ui.INK, false));
        }
        // Shows effective_due in red when it is above 0 and in green for zero or any negative
        // value.
        c.addView(Ui.tv(this, Lang.t(this, "sd_due_lbl")+Ui.money(sale.optDouble("effective_due",0)), 15, sale.optDouble("effective_due",0)>0?Ui.RED:Ui.GREEN, true));
        // A non-empty payment_parts array lists each part's method and amount and takes
        // precedence; only when it is absent or empty does the single payment_method show, and
        // only if it is neither empty nor "null".
        JSONArray pp = sale.optJSONArray("payment_parts");
        if (pp != null && pp.length() > 0) {
            for (int i=0;i<pp.length();i++) { JSONObject r = pp.optJSONObject(i); if (r != null)
                c.addView(Ui.tv(this, Lang.t(this, "sd_payment_lbl")+Lang.methodName(this, r.optString("payment_method",""))+" — "+Ui.money(r.optDouble("amount",0)), 14, Ui.INK, false)); }
        } else { String pm=sale.optString("payment_method",""); if(!pm.isEmpty()&&!"null".equals(pm)) c.addView(Ui.tv(this, Lang.t(this, "sd_payment_lbl")+Lang.methodName(this, pm), 14, Ui.INK, false)); }
        // customer_balance is read from the top level of the payload, not from the sale, and
        // appears only when the key exists and is not null.
        if (p.has("customer_balance") && !p.isNull("customer_balance"))
            c.addView(Ui.tv(this, Lang.t(this, "sd_customer_total_due")+Ui.money(p.optDouble("customer_balance",0)), 13, Ui.MUTED, false));
        body.addView(c);

        JSONArray refunds = p.optJSONArray("refunds");
        if (refunds != null && refunds.length() > 0) {
            body.addView(Ui.spacer(this, 10));
            body.addView(Ui.tv(this, Lang.t(this, "sd_refund_history"), 15, Ui.GREEN, true));
            for (int i=0;i<refunds.length();i++) {
                JSONObject r = refunds.optJSONObject(i); if (r==null) continue;
                LinearLayout rc = Ui.card(this);
                rc.addView(Ui.tv(this, r.optString("refund_date","")+"  ·  "+Ui.money(r.optDouble("amount",0)), 14, Ui.INK, true));
                rc.addView(Ui.tv(this, Lang.t(this, "sd_due_reduced_lbl")+Ui.money(r.optDouble("due_adjusted",0))+Lang.t(this, "sd_cashback_sep")+Ui.money(r.optDouble("cash_returned",0)), 13, Ui.MUTED, false));
                String rsn = r.optString("reason",""); if(!rsn.isEmpty()) rc.addView(Ui.tv(this, Lang.t(this, "sd_reason_lbl")+rsn, 13, Ui.MUTED, false));
                rc.addView(Ui.tv(this, Lang.t(this, "received_by_lbl")+r.optString("by_name",""), 12, Ui.MUTED, false));
                body.addView(rc); body.addView(Ui.spacer(this, 6));
            }
        }

        body.addView(Ui.spacer(this, 10));

        // ── ACTIONS ───────────────────────────
        final long customerId = sale.optLong("customer_id", 0);
        final double effectiveDue = sale.optDouble("effective_due", 0);
        // The due dialog gets the customer's overall balance when the server sent one; otherwise
        // it falls back to this sale's effective due.
        final double custBal = p.has("customer_balance") && !p.isNull("customer_balance")
                ? p.optDouble("customer_balance", 0) : effectiveDue;

        // Collect due — shown with a due, a customer and the sales or ledger permission;
        // the dialog queues the payment when offline.
        if (customerId > 0 && effectiveDue > 0 && (Prefs.hasPerm(this, "sales") || Prefs.hasPerm(this, "ledger"))) {
            // Tapping opens the payment dialog with the customer id, the balance chosen above and
            // the sale object, which is used for fallback customer details on the receipt.
            Button btnDue = Ui.btn(this, Lang.t(this, "due_collect_btn"), true);
            btnDue.setOnClickListener(v -> showPaymentDialog(customerId, custBal, sale));
            body.addView(btnDue, Ui.matchWrap(4));
        }
        // A distribution seller owns their own sale (user_id match) and may refund it.
        boolean isDistSale = sale.optInt("is_distribution", 0) == 1
                && sale.optLong("user_id", 0) > 0
                && sale.optLong("user_id", 0) == Prefs.getUser(this).optLong("id", 0);
        // Full cancel is owner-only and only for a sale with no refunds yet.
        boolean refundedAny = refunds != null && refunds.length() > 0;
        // isDistSale requires a nonzero user_id, so a sale without a user never matches a
        // logged-in profile whose id also defaults to 0. A cancelled sale hides both refund and
        // cancel.
        boolean canRefund = (Prefs.hasPerm(this, "refunds") || isDistSale)
                && !ReceiptLines.isCancelled(sale);
        boolean canCancel = Prefs.isOwner(this)
                && !ReceiptLines.isCancelled(sale)
                && !refundedAny;
        if (canRefund || canCancel) {
            LinearLayout row = Ui.row(this);
            // Tracks whether a button is already in the row, so the cancel button gets a left
            // margin only when it sits to the right of the refund button.
            boolean first = true;
            if (canRefund) {
                Button refundBtn = Ui.btnDanger(this, Lang.t(this, "sd_refund_take_btn"));
                refundBtn.setOnClickListener(v -> showRefundDialog(itemList));
                row.addView(refundBtn, rowButtonLp(true)); first = false;
            }
            if (canCancel) {
                Button cancelBtn = Ui.btnDanger(this, Lang.t(this, "sd_cancel_sale_btn"));
                cancelBtn.setOnClickListener(v -> showCancelDialog());
                row.addView(cancelBtn, rowButtonLp(first));
            }
            body.addView(row, Ui.matchWrap(4));
        }

        // মালিক একটি চালু (অবাতিল), কিস্তিবিহীন বিক্রি সম্পাদনা করতে পারে।
        if (Prefs.isOwner(this) && !ReceiptLines.isCancelled(sale)
                && p.optLong("installment_plan_id", 0) <= 0) {
            // Editing is gated on the top-level installment_plan_id, so any sale tied to a plan
            // offers the installments button instead.
            Button editBtn = Ui.btn(this, Lang.t(this, "se_edit_sale_btn"), false);
            editBtn.setOnClickListener(v -> {
                Intent siE = new Intent(this, SaleEditActivity.class);
                siE.putExtra("sale_edit_id", saleId);
                // Started for result with REQ_EDIT so that a successful save brings this screen
                // back through onActivityResult and reloads.
                startActivityForResult(siE, REQ_EDIT);
            });
            body.addView(editBtn, Ui.matchWrap(4));
        }

        Button printBtn = Ui.btn(this, Lang.t(this, "sd_print_receipt"), false);
        // The receipt is looked up at click time from the payload that was rendered. The text
        // version is built on the main thread, while bitmap rendering and printing run on a new
        // thread.
        printBtn.setOnClickListener(x -> {
            JSONObject rc = p.optJSONObject("receipt");
            if (rc == null) { toastLong(Lang.t(this, "sd_receipt_not_found")); return; }
            String text = ReceiptActivity.buildText(this, rc);
            showProgress(Lang.t(this, "printing"));
            new Thread(() -> {
                // Paper width is read once and used for both the receipt bitmap and its print
                // preparation, so the two always agree.
                int paperWidth = Prefs.getPaperWidth(this);
                boolean ok = PrintRouter.printBitmapCopies(this, PrintImage.forPrint(
                        ReceiptImage.saleReceiptPrint(this, rc, paperWidth), paperWidth), text);
                // The print result is posted back to the UI thread before progress is hidden and
                // the toast is shown, because view calls must not run on the worker thread.
                runOnUiThread(() -> { hideProgress();
                    toastLong(Lang.t(this, ok ? "print_sent" : "print_not_done_settings")); });
            }).start();
        });
        body.addView(printBtn, Ui.matchWrap(4));
        // The public-invoice button needs the sales_ledger permission and passes the memo number
        // as a string extra.
        if (Prefs.hasPerm(this, "sales_ledger")) {
            Button piBtn = Ui.btn(this, "🔗 " + Lang.t(this, "public_invoice"), false);
            piBtn.setOnClickListener(v -> {
                Intent pi = new Intent(this, PublicInvoiceActivity.class);
                pi.putExtra("memo", String.valueOf(MemoNo.memoOf(sale)));
                startActivity(pi);
            });
            body.addView(piBtn, Ui.matchWrap(4));
        }
        Button shareBtn = Ui.btn(this, Lang.t(this, "share"), false);
        // Like print, share needs the embedded receipt; without it the button only shows a
        // not-found toast and no sheet opens.
        shareBtn.setOnClickListener(x -> {
            JSONObject rc = p.optJSONObject("receipt");
            if (rc == null) { toastLong(Lang.t(this, "sd_receipt_not_found")); return; }
            ReceiptShare.showSheet(this, true, true, true,
                    new ReceiptShare.Choice() {
                        @Override public void onImage() { shareReceiptImage(rc, false); }
                        // Plain-text share builds the same receipt text as printing. Any failure
                        // while building or launching the chooser is caught and reported as a
                        // share failure.
                        @Override public void onText() {
                            try {
                                Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, ReceiptActivity.buildText(SaleDetailActivity.this, rc));
                                startActivity(Intent.createChooser(i, Lang.t(SaleDetailActivity.this, "share_receipt_title")));
                            } catch (Throwable err) { toastLong(Lang.t(SaleDetailActivity.this, "share_failed")); }
                        }
                        @Override public void onWhatsApp() { shareReceiptImage(rc, true); }
                    });
        });
        body.addView(shareBtn, Ui.matchWrap(4));

        // ইনস্টলমেন্ট বিক্রি: ওই প্ল্যানের পূর্ণ ডিটেইলে যাওয়ার বাটন
        final long planId = p.optLong("installment_plan_id", 0);
        // Present only for installment sales; it opens that plan's detail screen with plan_id.
        if (planId > 0) {
            Button instBtn = Ui.btn(this, Lang.t(this, "sd_view_installments"), false);
            instBtn.setOnClickListener(v -> {
                Intent ii = new Intent(this, InstallmentDetailActivity.class);
                ii.putExtra("plan_id", planId);
                startActivity(ii);
            });
            body.addView(instBtn, Ui.matchWrap(4));
        }
    }

    /**
     * Each row button gets zero width and weight 1, so buttons split the row evenly. A non-first
     * button also gets an 8dp left margin; for example, two buttons each take half of the width
     * left after that margin.
     */
    private LinearLayout.LayoutParams rowButtonLp(boolean first) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (!first) lp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        return lp;
    }

    /** Image receipt → cache share file, then WhatsApp or the share chooser. */
    private void shareReceiptImage(final JSONObject rc, final boolean wa) {
        // Rendering the bitmap and writing the share file happen on a worker thread; the send call
        // runs back on the UI thread.
        showProgress(Lang.t(this, "image_preparing"));
        new Thread(() -> {
            Bitmap bmp = ReceiptImage.saleReceipt(this, rc);
            JSONObject s = rc.optJSONObject("sale");
            // A null bitmap skips file preparation and passes a null uri on. The file is named
            // "receipt-" plus the nested sale id, using 0 when the receipt has no sale object.
            Uri uri = bmp == null ? null
                    : ReceiptShare.prepare(this, bmp, "receipt-" + (s != null ? s.optLong("id", 0) : 0));
            runOnUiThread(() -> { hideProgress();
                if (wa) ReceiptShare.sendWhatsApp(this, uri); else ReceiptShare.sendChooser(this, uri); });
        }).start();
    }

    /** Due-collection dialog. */
    private void showPaymentDialog(final long customerId, final double custBal, final JSONObject sale) {
        LinearLayout w = new LinearLayout(this);
        w.setOrientation(LinearLayout.VERTICAL);
        w.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        final EditText etAmt = Ui.etNum(this, Lang.t(this, "deposit_amount_lbl")); w.addView(etAmt);
        // A single-element array lets the chips and the positive-button lambda share the current
        // method choice. It starts at the preset default method string until a chip changes it.
        final String[] methodHolder = { "নগদ" };
        w.addView(Ui.tv(this, Lang.t(this, "payment_method"), 14, Ui.MUTED, true));
        w.addView(Ui.methodChips(this, methodHolder));
        final EditText etNote = Ui.et(this, Lang.t(this, "note_optional_lbl")); w.addView(etNote);

        new AlertDialog.Builder(this).setTitle(Lang.t(this, "due_collect_title")).setView(w)
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "deposit_btn"), (d, x) -> {
                    // Unparseable text becomes 0. Zero or negative amounts stop with a toast and
                    // send nothing.
                    double amt = Ui.parseDouble(etAmt.getText().toString(), 0);
                    if (amt <= 0) { toastLong(Lang.t(this, "amt_write_correct")); return; }
                    // The request body carries customer_id, amount, method and note but no sale
                    // id, so the payment is recorded against the customer.
                    JSONObject body = new JSONObject();
                    try {
                        body.put("customer_id", customerId); body.put("amount", amt);
                        body.put("method", methodHolder[0]); body.put("note", etNote.getText().toString().trim());
                    } catch (Throwable ignored) {}
                    // Receipt-carrying path needs ledger perm + online; otherwise fall back
                    // to sale_payment.php.
                    if (Prefs.hasPerm(this, "ledger") && ApiClient.isOnline(this)) payWithReceipt(body, amt, custBal, sale);
                    else payViaSalePayment(body, amt);
                }).show();
    }

    /** Deposits via customer_payment.php and offers the due-payment receipt. */
    private void payWithReceipt(final JSONObject body, final double amt, final double custBal, final JSONObject sale) {
        // On success, the today-collection cache is refreshed, the receipt JSON is built, a result
        // dialog is shown, and the sale reloads.
        showProgress(Lang.t(this, "depositing"));
        ApiClient.postEx(this, "customer_payment.php", body, new ApiClient.CbEx() {
            @Override public void onOk(JSONObject p) {
                hideProgress(); TodayCollection.refreshCache(SaleDetailActivity.this);
                DuePaymentReceipt.Amounts a = DuePaymentReceipt.resolveAmounts(p, amt, custBal);
                JSONObject cObj = p.optJSONObject("customer");
                // When the response has no customer object, one is built from the sale's customer
                // name, mobile and address fields so the receipt still has a customer block.
                if (cObj == null) { cObj = new JSONObject();
                    try { cObj.put("name", sale.optString("customer_name","")); cObj.put("mobile", sale.optString("customer_mobile","")); cObj.put("address", sale.optString("customer_address","")); }
                    catch (Throwable ignored) {} }
                // With no stored settings, the footer is the preset default text. With settings
                // but no print_footer, it is empty. transliterate is true only when the footer
                // equals that preset text exactly.
                JSONObject s = LocalDb.get(SaleDetailActivity.this).getMetaJson("settings_json");
                String okText = s == null ? "ধন্যবাদ! আবার আসবেন।" : s.optString("print_footer", "");
                boolean transliterate = "ধন্যবাদ! আবার আসবেন।".equals(okText);
                // The timestamp is formatted on a 12-hour clock with an AM/PM marker under
                // Locale.US, so the digits and markers do not depend on the device language.
                JSONObject j = DuePaymentReceipt.buildJson(Prefs.getShop(SaleDetailActivity.this),
                        okText, transliterate, p.optLong("payment_id", 0),
                        new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(new Date()),
                        cObj, a);
                // Offer to view the receipt.
                new AlertDialog.Builder(SaleDetailActivity.this)
                        .setTitle(Lang.t(SaleDetailActivity.this, "payment_done_title"))
                        .setMessage(Lang.t(SaleDetailActivity.this, "current_due_lbl") + Ui.money(a.dueAfter))
                        .setPositiveButton(Lang.t(SaleDetailActivity.this, "duepay_view_receipt"), (d, w) -> {
                            Intent ri = new Intent(SaleDetailActivity.this, DuePaymentReceiptActivity.class);
                            // The receipt is passed as a JSON string extra, which the receipt
                            // screen reads back under the same key.
                            ri.putExtra("duepay_receipt_json", j.toString());
                            startActivity(ri);
                        })
                        .setNegativeButton(Lang.t(SaleDetailActivity.this, "ok_btn"), null)
                        .show();
                // Reload starts right after the dialog is shown, so the page behind the dialog
                // refreshes with the new due.
                load();
            }
            @Override public void onErr(String e, boolean offline) {
                hideProgress();
                // An offline failure queues the same body under the sale_payment kind, with a
                // label that includes the amount; other errors only show their message.
                if (offline) { SyncEngine.enqueueAndKick(SaleDetailActivity.this, "sale_payment", body, Lang.t(SaleDetailActivity.this, "sd_due_collect_lbl") + Ui.money(amt)); toastLong(Lang.t(SaleDetailActivity.this, "offline_saved")); }
                else toastLong(e);
            }
        });
    }

    /** Deposits via sale_payment.php, queuing it when offline. */
    private void payViaSalePayment(final JSONObject body, final double amt) {
        // When offline, the payment is queued before any request is made, and no progress is
        // shown.
        if (!ApiClient.isOnline(this)) {
            SyncEngine.enqueueAndKick(this, "sale_payment", body, Lang.t(this, "sd_due_collect_lbl") + Ui.money(amt));
            toastLong(Lang.t(this, "offline_saved")); return;
        }
        showProgress(Lang.t(this, "depositing"));
        ApiClient.postEx(this, "sale_payment.php", body, new ApiClient.CbEx() {
            @Override public void onOk(JSONObject p) {
                // The toast shows the balance returned by the server, then the sale reloads.
                hideProgress(); toastLong(Lang.t(SaleDetailActivity.this, "sd_deposit_done_due")+Ui.money(p.optDouble("balance",0))); load(); }
            @Override public void onErr(String e, boolean unauth) {
                hideProgress();
                // When the callback's second flag is set, the payment is queued exactly as in the
                // offline branch; otherwise the error text is shown.
                if (unauth) { SyncEngine.enqueueAndKick(SaleDetailActivity.this, "sale_payment", body, Lang.t(SaleDetailActivity.this, "sd_due_collect_lbl") + Ui.money(amt)); toastLong(Lang.t(SaleDetailActivity.this, "offline_saved")); }
                else toastLong(e);
            }
        });
    }

    /** ONLINE-only refund flow (calls sale_refund.php server-side). */
    private void showRefundDialog(final List<JSONObject> items) {
        // Refunds are never queued; without a connection the dialog does not open.
        if (!ApiClient.isOnline(this)) {
            toastLong(Lang.t(this, "internet_needed") + Lang.t(this, "sd_refund_net")); return;
        }
        LinearLayout w = new LinearLayout(this);
        w.setOrientation(LinearLayout.VERTICAL);
        w.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        final List<EditText> qtyFields = new ArrayList<>();
        boolean any = false;
        for (JSONObject it : items) {
            // Refundable quantity is the sold quantity minus what was already returned; for
            // example, qty 5 with returned_qty 2 leaves 3.
            double avail = it.optDouble("qty", 0) - it.optDouble("returned_qty", 0);
            // A null placeholder keeps qtyFields index-aligned with items, so field i always
            // belongs to item i when the body is built.
            if (avail <= 0) { qtyFields.add(null); continue; }
            w.addView(Ui.tv(this, it.optString("name","")+Lang.t(this, "sd_refundable_sep")+Ui.num(avail), 14, Ui.INK, false));
            EditText e = Ui.etNum(this, Lang.t(this, "sd_refund_amount")); e.setText("0"); qtyFields.add(e); w.addView(e);
            any = true;
        }
        // When every item is fully returned, only a toast appears and no dialog opens.
        if (!any) { toastLong(Lang.t(this, "sd_no_refundable")); return; }
        final EditText etReason = Ui.et(this, Lang.t(this, "sd_refund_reason")); w.addView(etReason);

        new AlertDialog.Builder(this).setTitle(Lang.t(this, "sd_refund_take")).setView(w)
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "confirm"), (d, x) -> {
                    JSONArray arr = new JSONArray();
                    try {
                        for (int i=0;i<items.size();i++) { EditText e = qtyFields.get(i); if (e==null) continue;
                            // Entered quantities are passed through CartEdit.round2, and zero or
                            // negative entries are skipped, so leaving a field at its default 0
                            // excludes that item.
                            double q = CartEdit.round2(Ui.parseDouble(e.getText().toString(), 0)); if (q <= 0) continue;
                            JSONObject o = new JSONObject(); o.put("sale_item_id", items.get(i).optLong("id",0)); o.put("qty", q); arr.put(o); }
                    } catch (Throwable ignored) {}
                    // At least one positive quantity is required; otherwise a hint toast appears
                    // and nothing is posted.
                    if (arr.length() == 0) { toastLong(Lang.t(this, "sd_refund_amount_hint")); return; }
                    JSONObject body = new JSONObject();
                    try { body.put("sale_id", saleId); body.put("items", arr); body.put("reason", etReason.getText().toString().trim()); }
                    catch (Throwable ignored) {}
                    showProgress(Lang.t(this, "sd_refunding"));
                    ApiClient.postWithCodeEx(this, "sale_refund.php", body, (code, dd, err, unauth, r) -> {
                        hideProgress();
                        // Success needs both HTTP 200 and a data object. The toast shows the
                        // refunded amount, the due reduction and the cash returned, then the sale
                        // reloads so the refund history appears.
                        if (code == 200 && dd != null) {
                            toastLong(Lang.t(this, "sd_refunded_lbl")+Ui.money(dd.optDouble("amount",0))+Lang.t(this, "sd_due_reduced_nl")+Ui.money(dd.optDouble("due_adjusted",0))+Lang.t(this, "sd_cashback_nl")+Ui.money(dd.optDouble("cash_returned",0)));
                            load();
                        } else if (ApiClient.isApprovalRequired(code, err, r)) {
                            toastLong(Lang.t(this, "approvals_sent"));
                        } else {
                            toastLong(err==null?"":err);
                        }
                    });
                }).show();
    }

    /** ONLINE-only full-bill cancel via sale_cancel.php, with a reason. */
    private void showCancelDialog() {
        // Cancellation is never queued and needs a connection before the confirm dialog appears.
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this, "sd_cancel_net")); return; }
        LinearLayout w = new LinearLayout(this);
        w.setOrientation(LinearLayout.VERTICAL);
        w.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        w.addView(Ui.tv(this, Lang.t(this, "sd_cancel_confirm"), 14, Ui.INK, false));
        final EditText etReason = Ui.et(this, Lang.t(this, "sd_cancel_reason")); w.addView(etReason);
        new AlertDialog.Builder(this).setTitle(Lang.t(this, "sd_cancel_sale")).setView(w)
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "confirm"), (d, x) -> {
                    JSONObject body = new JSONObject();
                    // The body holds only the sale id and the trimmed reason; an empty reason is
                    // still sent.
                    try { body.put("sale_id", saleId); body.put("reason", etReason.getText().toString().trim()); }
                    catch (Throwable ignored) {}
                    showProgress(Lang.t(this, "saving"));
                    ApiClient.postWithCodeEx(this, "sale_cancel.php", body, (code, dd, err, unauth, r) -> {
                        hideProgress();
                        // Only HTTP 200 counts as success, and the response data is not read; the
                        // reload then shows the cancelled banner and hides the refund, cancel and
                        // edit actions.
                        if (code == 200) { toastLong(Lang.t(this, "sd_cancel_done")); load(); }
                        else if (ApiClient.isApprovalRequired(code, err, r)) toastLong(Lang.t(this, "approvals_sent"));
                        else toastLong(err == null ? "" : err);
                    });
                }).show();
    }

}
