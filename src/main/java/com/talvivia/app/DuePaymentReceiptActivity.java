/*
 * Shows a due-payment receipt passed in as a JSON string, draws it as an on-screen card, and
 * offers print, share and home buttons below it. onCreate parses the extra once into receiptJson
 * and builds plainText once, before any button exists, so every click handler reads values that
 * are already set. Printing and image sharing build bitmaps on a background thread and return to
 * the UI thread to hide progress and report the result. buildText is static and lays out the same
 * fields in the same order as render.
 */
package com.talvivia.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/** Receipt for a due payment, with print and share. */
public class DuePaymentReceiptActivity extends BaseActivity {

    /**
     * Intent extra key under which the caller puts the receipt as a JSON string.
     */
    public static final String EXTRA_RECEIPT = "duepay_receipt_json";

    /**
     * Starts as an empty object so it is never null; render, printing and shareImage all read from
     * it.
     */
    private JSONObject receiptJson = new JSONObject();
    /**
     * Built once in onCreate; used both as the text handed to the printer and as the text-share
     * body.
     */
    private String plainText = "";

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold("🧾 " + Lang.t(this, "duepay_title"), true, false);

        String json = "{}";
        if (getIntent() != null) {
            String e = getIntent().getStringExtra(EXTRA_RECEIPT);
            if (e != null) json = e;
        }
        JSONObject r;
        // A missing or unparsable extra becomes an empty object, and every later read uses opt*
        // defaults, so the screen still shows with zeros and blanks instead of crashing.
        try { r = new JSONObject(json); } catch (Throwable t) { r = new JSONObject(); }
        receiptJson = r;
        plainText = buildText(this, r);

        // The card is added to body before the buttons, so it appears above them.
        render(r);

        Button print = Ui.btn(this, "🖨 " + Lang.t(this, "print"), true);
        print.setOnClickListener(v -> {
            showProgress(Lang.t(this, "printing"));
            new Thread(() -> {
                // Paper width is read on each click, so a changed setting applies to the next
                // print without reopening the screen.
                int w = Prefs.getPaperWidth(this);
                // Image receipt for the printer; the plain text is passed along as well.
                Bitmap img = ReceiptImage.duePaymentReceiptPrint(this, receiptJson, w);
                // The rendered image is sized to the paper width, and plainText goes with it; a
                // false result leads to the toast that points the user to the print settings.
                boolean ok = PrintRouter.printBitmapCopies(this, PrintImage.forPrint(img, w), plainText);
                runOnUiThread(() -> { hideProgress();
                    toastLong(Lang.t(this, ok ? "print_sent" : "print_not_done_settings")); });
            }).start();
        });
        body.addView(print, Ui.matchWrap(4));

        Button share = Ui.btn(this, Lang.t(this, "share"), true);
        share.setOnClickListener(v -> ReceiptShare.showSheet(this, true, true,
                true, new ReceiptShare.Choice() {
                    @Override public void onImage() { shareImage(false); }
                    @Override public void onWhatsApp() { shareImage(true); }
                    @Override public void onText() {
                        // Any failure while starting the chooser is caught and shown as a
                        // share_failed toast rather than closing the screen.
                        try {
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, plainText);
                            startActivity(Intent.createChooser(i, Lang.t(DuePaymentReceiptActivity.this,
                                    "share_receipt_title")));
                        } catch (Throwable th) { toastLong(Lang.t(DuePaymentReceiptActivity.this, "share_failed")); }
                    }
                }));
        body.addView(share, Ui.matchWrap(4));

        Button home = Ui.btn(this, "🏠 " + Lang.t(this, "home"), false);
        home.setOnClickListener(v -> goHomeClear());
        body.addView(home, Ui.matchWrap(4));
    }

    /**
     * Renders the on-screen image variant (not the print variant) off the UI thread, then hands
     * the resulting uri to WhatsApp or the general chooser on the UI thread.
     */
    private void shareImage(boolean whatsapp) {
        showProgress(Lang.t(this, "image_preparing"));
        new Thread(() -> {
            Bitmap bmp = ReceiptImage.duePaymentReceipt(this, receiptJson);
            // The file name comes from payment_id, e.g. 42 gives "duepay-receipt-42"; if no bitmap
            // was made, uri stays null and is passed on as such.
            Uri uri = bmp == null ? null : ReceiptShare.prepare(this, bmp,
                    "duepay-receipt-" + receiptJson.optLong("payment_id", 0));
            runOnUiThread(() -> {
                hideProgress();
                if (whatsapp) ReceiptShare.sendWhatsApp(this, uri);
                else ReceiptShare.sendChooser(this, uri);
            });
        }).start();
    }

    /**
     * Builds the on-screen card with the same fields and order as buildText, so the screen matches
     * the shared and printed text.
     */
    private void render(JSONObject r) {
        LinearLayout card = Ui.card(this);
        JSONObject shop = r.optJSONObject("shop");
        if (shop != null) {
            TextView sn = Ui.tv(this, shop.optString("name", ""), 19, Ui.GREEN, true);
            sn.setGravity(Gravity.CENTER);
            card.addView(sn);
        }
        card.addView(Ui.tv(this, Lang.t(this, "duepay_title"), 15, Ui.INK, true));
        card.addView(Ui.tv(this, Lang.t(this, "rc_customer")
                + r.optString("customer_name", "") + " " + r.optString("customer_mobile", ""), 14, Ui.INK, false));
        String addr = r.optString("customer_address", "");
        // The customer address is skipped when it is empty or is the literal text "null".
        if (!addr.isEmpty() && !"null".equals(addr))
            card.addView(Ui.tv(this, Lang.t(this, "rc_customer_address") + " " + addr, 13, Ui.MUTED, false));
        card.addView(Ui.tv(this, Lang.t(this, "duepay_no")
                + Ui.intL(this, (int) r.optLong("payment_id", 0)) + "   "
                + Lang.t(this, "rc_date") + Ui.digits(this, r.optString("date", "")), 13, Ui.MUTED, false));
        card.addView(Ui.spacer(this, 6));
        card.addView(Ui.tv(this, Lang.t(this, "duepay_before") + " "
                + Ui.moneyL(this, r.optDouble("due_before", 0)), 14, Ui.INK, false));
        card.addView(Ui.tv(this, Lang.t(this, "duepay_amount") + " "
                + Ui.moneyL(this, r.optDouble("amount", 0)), 15, Ui.GREEN, true));
        card.addView(Ui.tv(this, Lang.t(this, "duepay_after") + " "
                + Ui.moneyL(this, r.optDouble("due_after", 0)), 15, Ui.INK, true));
        // The footer line is added only when resolveFooter returns non-empty text.
        String footer = ReceiptImage.resolveFooter(this, r);
        if (!footer.isEmpty()) card.addView(Ui.tv(this, footer, 12, Ui.MUTED, false));
        body.addView(card);
        body.addView(Ui.spacer(this, 12));
    }

    /** Plain-text version for printing / sharing. */
    public static String buildText(Context c, JSONObject r) {
        StringBuilder s = new StringBuilder();
        JSONObject shop = r.optJSONObject("shop");
        if (shop != null) {
            // Shop header: name, header note, then address and mobile where enabled.
            s.append(shop.optString("name", "")).append("\n");
            for (String l : ReceiptStyle.lines(ReceiptStyle.headerNote(r, shop))) s.append(l).append("\n");
            String addr = shop.optString("address", "");
            String mobile = shop.optString("mobile", "");
            // Address and mobile each need both the ReceiptStyle flag and a non-empty value.
            if (ReceiptStyle.showAddress(r, shop) && !addr.isEmpty()) s.append(addr).append("\n");
            if (ReceiptStyle.showMobile(r, shop) && !mobile.isEmpty()) s.append(mobile).append("\n");
        }
        s.append("--------------------------------\n");
        s.append(Lang.t(c, "duepay_title")).append("\n");
        s.append(Lang.t(c, "rc_customer")).append(r.optString("customer_name", ""))
                .append(" ").append(r.optString("customer_mobile", "")).append("\n");
        String addr = r.optString("customer_address", "");
        if (!addr.isEmpty() && !"null".equals(addr))
            s.append(Lang.t(c, "rc_customer_address")).append(" ").append(addr).append("\n");
        s.append(Lang.t(c, "duepay_no")).append(Ui.intL(c, (int) r.optLong("payment_id", 0)))
                .append("  ").append(Lang.t(c, "rc_date")).append(Ui.digits(c, r.optString("date", ""))).append("\n");
        s.append("--------------------------------\n");
        s.append(Lang.t(c, "duepay_before")).append(" ")
                .append(Ui.moneyL(c, r.optDouble("due_before", 0))).append("\n");
        s.append(Lang.t(c, "duepay_amount")).append(" ")
                .append(Ui.moneyL(c, r.optDouble("amount", 0))).append("\n");
        s.append(Lang.t(c, "duepay_after")).append(" ")
                .append(Ui.moneyL(c, r.optDouble("due_after", 0))).append("\n");
        List<String> receiptLines = ReceiptStyle.lines(ReceiptStyle.receiptNote(r, shop));
        List<String> footerLines = ReceiptStyle.lines(ReceiptImage.resolveFooter(c, r));
        // A blank separator line is written only when the receipt note or the footer has at least
        // one line; when both are empty, the text ends right after the due-after line.
        if (!receiptLines.isEmpty() || !footerLines.isEmpty()) {
            s.append("\n");
            for (String l : receiptLines) s.append(l).append("\n");
            for (String l : footerLines) s.append(l).append("\n");
        }
        return s.toString();
    }
}
