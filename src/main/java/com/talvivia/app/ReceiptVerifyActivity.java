/*
 * Lets the user look up a receipt by scanning its code or typing a memo reference, then shows
 * either a read-only bill summary or a failure card. On a fresh launch the scanner opens at once.
 * Every scanner launch uses one request code, so results come back through onActivityResult into
 * verify. verify asks ApiClient and sends the answer to renderReceipt or renderFailure. Each
 * render method clears body and rebuilds it, so only one state is ever on screen.
 */
package com.talvivia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receipt verification: scans a receipt's QR code (or takes a typed memo
 * reference), looks it up and shows the bill summary.
 * Backend: {@link ApiClient#verifyReceipt}.
 */
public class ReceiptVerifyActivity extends BaseActivity {

    /**
     * Shared by every scanner launch here; onActivityResult only handles results carrying this
     * code.
     */
    private static final int REQ_SCAN_VERIFY = 9002;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        scaffold(Lang.t(this, "receipt_verify_title"), true, false);
        // state is non-null only when the activity is recreated, so the scanner is not opened a
        // second time after, for example, a rotation.
        if (state == null) {
            Intent scan = new Intent(this, ScanActivity.class);
            startActivityForResult(scan, REQ_SCAN_VERIFY);
        }
        // Drawn right away so the entry form is already in place when the scanner returns empty or
        // is cancelled.
        renderEntry();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SCAN_VERIFY) {
            if (resultCode == RESULT_OK && data != null) {
                // A scanned value that is blank after trimming is treated like a cancelled scan.
                String qr = data.getStringExtra("scan_code");
                if (qr != null && !qr.trim().isEmpty()) { verify(qr.trim()); return; }
            }
            renderEntry();  // cancelled or empty scan: show the entry form again
        }
    }

    /** The entry state: scan button + paste/type fallback. */
    private void renderEntry() {
        // Resets the title because renderReceipt appends the memo number to it.
        setScaffoldTitle(Lang.t(this, "receipt_verify_title"));
        // Clearing first keeps cards from stacking when coming back from a receipt or failure
        // view.
        body.removeAllViews();
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "receipt_verify_title"), 16, Ui.INK, true));
        Button scan = Ui.btn(this, Lang.t(this, "receipt_verify_scan"), true);
        scan.setOnClickListener(v -> {
            Intent s = new Intent(this, ScanActivity.class);
            startActivityForResult(s, REQ_SCAN_VERIFY);
        });
        c.addView(scan, Ui.matchWrap(8));
        c.addView(Ui.tv(this, Lang.t(this, "receipt_verify_manual_memo"), 14, Ui.INK, false));
        EditText memo = Ui.et(this, Lang.t(this, "receipt_verify_memo_hint"));
        c.addView(memo);
        Button go = Ui.btn(this, Lang.t(this, "receipt_verify_verify"), false);
        go.setOnClickListener(v -> {
            String m = memo.getText().toString().trim();
            // Blank input is ignored with no message.
            if (!m.isEmpty()) verify(m);
        });
        c.addView(go, Ui.matchWrap(8));
        body.addView(c);
        body.addView(Ui.spacer(this, 10));
    }

    /**
     * Both the scan path and the typed memo path end here. Outcomes are checked in a fixed order:
     * a usable receipt, then 401, offline, 400, 404 and 429, then a generic fallback.
     */
    private void verify(String qr) {
        if (qr == null || qr.trim().isEmpty()) return;
        showProgress(Lang.t(this, "loading"));
        ApiClient.verifyReceipt(this, qr.trim(), (code, d, err, offline) -> {
            // Runs before any branch, so the progress indicator is gone even when the screen
            // finishes on 401.
            hideProgress();
            // A 200 response without a "receipt" object is not a success; it falls through to the
            // later checks and ends at the fallback.
            if (code == 200 && d != null) {
                org.json.JSONObject r = d.optJSONObject("receipt");
                if (r != null) { renderReceipt(r); return; }
            }
            if (code == 401) { finish(); return; }  // unauthorized: close the screen
            // Checked before the status codes, so an offline result always shows the offline
            // message whatever its code.
            if (offline) { renderFailure(Lang.t(this, "receipt_verify_offline"), null); return; }
            if (code == 400) {
                renderFailure(Lang.t(this, "receipt_verify_no_receipt"),
                        Lang.t(this, "receipt_verify_no_receipt_note")); return;
            }
            if (code == 404) { renderFailure(Lang.t(this, "receipt_verify_not_found"), null); return; }
            if (code == 429) { renderFailure(Lang.t(this, "receipt_verify_rate_limited"), null); return; }
            // Fallback: the server's error text if there is any, otherwise the not-found message.
            // For example, a 500 with an empty err shows not-found.
            renderFailure(err == null || err.isEmpty() ? Lang.t(this, "receipt_verify_not_found") : err, null);
        });
    }

    /** Render the verified receipt as a small read-only bill summary. */
    private void renderReceipt(org.json.JSONObject r) {
        org.json.JSONObject sale = r.optJSONObject("sale");
        org.json.JSONObject shop = r.optJSONObject("shop");
        // Missing objects become empty ones, so the optX calls below return their defaults instead
        // of failing.
        if (sale == null) sale = new org.json.JSONObject();
        if (shop == null) shop = new org.json.JSONObject();
        // The value from MemoNo.memoOf is narrowed to int before formatting, both here and in the
        // memo line below.
        setScaffoldTitle(Lang.t(this, "receipt_verify_title") + " — " + Lang.t(this, "rc_memo_no")
                + Ui.intL(this, (int) MemoNo.memoOf(sale)));
        body.removeAllViews();
        LinearLayout c = Ui.card(this);
        String shopName = shop.optString("name", "");
        if (!shopName.isEmpty()) {
            TextView sn = Ui.tv(this, shopName, 17, Ui.INK, true);
            sn.setGravity(Gravity.CENTER);
            c.addView(sn);
        }
        String ad = shop.optString("address", ""), mo = shop.optString("mobile", "");
        if (!ad.isEmpty() || !mo.isEmpty()) {
            // Trimming drops the joining space when only one of address or mobile is present.
            TextView a = Ui.tv(this, (ad + " " + mo).trim(), 12, Ui.MUTED, false);
            a.setGravity(Gravity.CENTER);
            c.addView(a);
        }
        c.addView(Ui.tv(this, Lang.t(this, "rc_memo_no") + Ui.intL(this, (int) MemoNo.memoOf(sale))
                + "   " + Lang.t(this, "rc_date") + Ui.digits(this, sale.optString("date", "")), 13, Ui.INK, false));
        String cust = sale.optString("customer_name", "");
        // org.json's optString returns the text "null" for a JSON null, so that is rejected as
        // well as an empty string.
        if (!cust.isEmpty() && !"null".equals(cust)) {
            c.addView(Ui.tv(this, Lang.t(this, "rc_customer") + cust + " "
                    + sale.optString("customer_mobile", ""), 13, Ui.INK, false));
        }
        String seller = sale.optString("seller_name", "");
        if (!seller.isEmpty()) {
            c.addView(Ui.tv(this, Lang.t(this, "rc_seller") + seller, 13, Ui.MUTED, false));
        }
        int token = sale.optInt("token_no", 0);
        // A missing token_no defaults to 0, which hides the token line.
        if (token > 0) {
            TextView tk = Ui.tv(this, Lang.t(this, "token_lbl") + Ui.intL(this, token), 17, Ui.GREEN, true);
            tk.setGravity(Gravity.CENTER); c.addView(tk);
        }
        c.addView(Ui.spacer(this, 6));

        // Items table
        org.json.JSONArray items = r.optJSONArray("items");
        // Header and item cells use zero width with weights 0.5/3.4/0.7/1.2/1.4. The weights alone
        // set the column widths, so header and rows must keep matching weights to stay aligned.
        TextView hSl = Ui.tv(this, Lang.t(this, "v358_col_sl"), 13, Ui.MUTED, true);
        hSl.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        TextView hItem = Ui.tv(this, Lang.t(this, "v358_col_name"), 13, Ui.MUTED, true);
        hItem.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3.4f));
        TextView hQty = Ui.tv(this, Lang.t(this, "v358_col_qty"), 13, Ui.MUTED, true);
        hQty.setGravity(Gravity.END);
        hQty.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f));
        TextView hRate = Ui.tv(this, Lang.t(this, "v358_col_rate"), 13, Ui.MUTED, true);
        hRate.setGravity(Gravity.END);
        hRate.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
        TextView hAmt = Ui.tv(this, Lang.t(this, "v358_col_amount"), 13, Ui.MUTED, true);
        hAmt.setGravity(Gravity.END);
        hAmt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
        LinearLayout hdr = Ui.row(this);
        hdr.addView(hSl); hdr.addView(hItem); hdr.addView(hQty); hdr.addView(hRate); hdr.addView(hAmt);
        c.addView(hdr);
        // A full-width divider 2 pixels high under the header.
        View line = new View(this); line.setBackgroundColor(Ui.LINE);
        line.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 2)); c.addView(line);
        if (items != null) {
            // Counts only entries that are objects, so numbering has no gaps. For example, [obj,
            // "x", obj] is numbered 1 and 2.
            int sl = 0;
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                sl++;
                LinearLayout row = Ui.row(this);
                TextView rSl = Ui.tv(this, Ui.intL(this, sl), 15, Ui.INK, false);
                rSl.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
                row.addView(rSl);
                TextView rItem = Ui.tv(this, it.optString("name", ""), 15, Ui.INK, false);
                rItem.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3.4f));
                row.addView(rItem);
                // Missing qty, price or line_total show as 0. The amount column shows the server's
                // line_total and does not compute qty × price.
                TextView rQty = Ui.tv(this, Ui.numL(this, it.optDouble("qty", 0)), 15, Ui.INK, false);
                rQty.setGravity(Gravity.END);
                rQty.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f));
                row.addView(rQty);
                TextView rRate = Ui.tv(this, Ui.moneyL(this, it.optDouble("price", 0)), 15, Ui.INK, false);
                rRate.setGravity(Gravity.END);
                rRate.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
                row.addView(rRate);
                TextView rAmt = Ui.tv(this, Ui.moneyL(this, it.optDouble("line_total", 0)), 15, Ui.INK, false);
                rAmt.setGravity(Gravity.END);
                rAmt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
                row.addView(rAmt);
                c.addView(row);
            }
        }

        c.addView(Ui.spacer(this, 6));
        // Totals
        ReceiptLines.Totals t = ReceiptLines.of(sale, r);
        String summary = Lang.t(this, "subtotal") + ": " + Ui.moneyL(this, t.subtotal);
        // Each discount is shown only when its flag is set, appended to the subtotal on one line.
        if (t.showDiscount()) summary += "  ·  " + Lang.t(this, "discount_lbl") + ": " + Ui.moneyL(this, t.discount);
        if (t.showTierDiscount()) summary += "  ·  " + Lang.t(this, "tier_discount_lbl") + ": " + Ui.moneyL(this, t.tierDiscount);
        if (t.showBirthdayDiscount()) summary += "  ·  " + Lang.t(this, "birthday_discount_lbl") + ": " + Ui.moneyL(this, t.birthdayDiscount);
        c.addView(Ui.tv(this, summary, 14, Ui.INK, false));
        if (t.showTax()) {
            c.addView(Ui.tv(this, Lang.t(this, "tax_vat") + ": " + Ui.moneyL(this, t.taxAmount), 14, Ui.INK, false));
        }
        if (t.showPointsDiscount()) {
            c.addView(Ui.tv(this, Lang.t(this, "rc_points_discount") + ": −" + Ui.moneyL(this, t.pointsValue)
                    + " (" + Ui.intL(this, t.pointsUsed) + " " + Lang.t(this, "rc_points_word") + ")", 14, Ui.INK, false));
        }
        c.addView(Ui.tv(this, Lang.t(this, "rc_total") + " " + Ui.moneyL(this, t.total), 15, Ui.GREEN, true));
        if (t.showPrevDue()) {
            c.addView(Ui.tv(this, Lang.t(this, "rc_prev_due") + " " + Ui.moneyL(this, t.prevDue)
                    + "  ·  " + Lang.t(this, "rc_grand_total") + " " + Ui.moneyL(this, t.grandTotal()), 14, Ui.INK, false));
        }
        // A separator is added only when some text already comes before it, so no line starts with
        // a dot.
        if (t.showClosing()) {
            StringBuilder closing = new StringBuilder();
            if (t.showCash()) closing.append(Lang.t(this, "rc_cash")).append(" ").append(Ui.moneyL(this, t.tendered));
            if (t.showChange()) {
                if (closing.length() > 0) closing.append("  ·  ");
                closing.append(Lang.t(this, "rc_change")).append(" ").append(Ui.moneyL(this, t.change));
            }
            if (t.showPaid()) {
                if (closing.length() > 0) closing.append("  ·  ");
                closing.append(Lang.t(this, "rc_paid_cash")).append(" ").append(Ui.moneyL(this, t.paid));
            }
            if (t.showDue()) {
                if (closing.length() > 0) closing.append("  ·  ");
                // When a previous due is shown, both the label and the amount switch to the
                // combined total due.
                closing.append(t.showPrevDue() ? Lang.t(this, "rc_due_total") : Lang.t(this, "rc_due"))
                        .append(" ").append(Ui.moneyL(this, t.showPrevDue() ? t.totalDue() : t.due));
            }
            c.addView(Ui.tv(this, closing.toString(), 14, Ui.INK, false));
        }
        // A split payment lists each part and takes precedence over the single-method line.
        if (t.showPaymentParts()) {
            for (ReceiptLines.PayPart p : t.paymentParts) {
                c.addView(Ui.tv(this, Lang.t(this, "rc_payment") + " — "
                        + Lang.methodName(this, p.method) + ": " + Ui.moneyL(this, p.amount), 14, Ui.INK, false));
            }
        } else if (t.showPayment()) {
            c.addView(Ui.tv(this, Lang.t(this, "rc_payment") + " " + Lang.methodName(this, t.paymentMethod), 14, Ui.INK, false));
        }
        body.addView(c);
        body.addView(Ui.spacer(this, 10));

        LinearLayout act = Ui.row(this);
        Button another = Ui.btn(this, Lang.t(this, "receipt_verify_again"), true);
        // Opens the scanner again; its result goes back through onActivityResult into verify.
        another.setOnClickListener(v -> {
            Intent s = new Intent(this, ScanActivity.class);
            startActivityForResult(s, REQ_SCAN_VERIFY);
        });
        act.addView(another, Ui.matchWrap(4));
        Button home = Ui.btn(this, "🏠 " + Lang.t(this, "home"), false);
        home.setOnClickListener(v -> finish());
        act.addView(home, Ui.matchWrap(4));
        body.addView(act);
    }

    /** A plain message card with an optional note, plus scan-again and home buttons. */
    private void renderFailure(String message, String subNote) {
        // Resets the title because renderReceipt appends the memo number to it.
        setScaffoldTitle(Lang.t(this, "receipt_verify_title"));
        body.removeAllViews();
        LinearLayout c = Ui.card(this);
        // A null message is shown as an empty red line rather than failing.
        c.addView(Ui.tv(this, message == null ? "" : message, 15, Ui.RED, true));
        if (subNote != null && !subNote.isEmpty()) {
            c.addView(Ui.tv(this, subNote, 14, Ui.INK, false));
        }
        body.addView(c);
        body.addView(Ui.spacer(this, 10));
        LinearLayout act = Ui.row(this);
        Button again = Ui.btn(this, Lang.t(this, "receipt_verify_scan_again"), true);
        again.setOnClickListener(v -> {
            Intent s = new Intent(this, ScanActivity.class);
            startActivityForResult(s, REQ_SCAN_VERIFY);
        });
        act.addView(again, Ui.matchWrap(4));
        Button home = Ui.btn(this, "🏠 " + Lang.t(this, "home"), false);
        home.setOnClickListener(v -> finish());
        act.addView(home, Ui.matchWrap(4));
        body.addView(act);
    }
}
