/*
 * Shows the receipt for one installment payment, built from JSON passed as an intent extra, and
 * offers printing, image or WhatsApp sharing, and plain-text sharing. onCreate parses the extra
 * once into receiptJson and precomputes plainText with buildText. render draws the on-screen card.
 * The print and image-share actions rebuild bitmaps from the same receiptJson on worker threads
 * and return to the UI through runOnUiThread. buildText is static and depends only on its
 * arguments.
 */
package com.talvivia.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/** إيصال دفعة قسط — معاينة + طباعة + مشاركة. */
public class InstReceiptActivity extends BaseActivity {
    /**
     * Intent extra key whose value is the receipt JSON as a string.
     */
    public static final String EXTRA_RECEIPT = "inst_receipt_json";

    /**
     * Both fields start as empty values, so the button handlers never see null.
     */
    private JSONObject receiptJson = new JSONObject();
    private String plainText = "";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        scaffold(Lang.t(this, "ax_da5ddd8a"), true, false);
        // A missing intent or extra falls back to "{}", and unparseable text also yields an empty
        // object. The card and text then show their labels with 0 and empty values instead of
        // failing.
        String raw = getIntent()==null ? "{}" : getIntent().getStringExtra(EXTRA_RECEIPT);
        JSONObject d;
        try { d = new JSONObject(raw != null ? raw : "{}"); } catch (Throwable t) { d = new JSONObject(); }
        receiptJson = d;
        // Computed once, before the buttons exist, so printing and text sharing use identical
        // text.
        plainText = buildText(this, d);
        render(d);

        Button print = Ui.btn(this, "🖨 " + Lang.t(this, "print"), true);
        print.setOnClickListener(v -> {
            showProgress(Lang.t(this, "ax_de456580"));
            // The paper width from Prefs sizes both the receipt bitmap and PrintImage.forPrint.
            // plainText goes along with the image. The ok result picks which toast appears after
            // the progress is hidden on the UI thread.
            new Thread(() -> {
                int w = Prefs.getPaperWidth(this);
                Bitmap full = ReceiptImage.installmentReceiptPrint(this, receiptJson, w);
                boolean ok = PrintRouter.printBitmapCopies(this, PrintImage.forPrint(full, w), plainText);
                runOnUiThread(() -> { hideProgress(); toastLong(Lang.t(this, ok ? "ax_8eea41c6" : "ax_8f060cea")); });
            }).start();
        });
        body.addView(print, Ui.matchWrap(4));

        Button share = Ui.btn(this, Lang.t(this, "share"), true);
        // The sheet's callbacks send the image and WhatsApp choices to shareImage and the text
        // choice to a system chooser.
        share.setOnClickListener(v -> ReceiptShare.showSheet(this, true, true, true, new ReceiptShare.Choice() {
            @Override
            public void onImage() {
                shareImage(false);
            }

            @Override
            public void onWhatsApp() {
                shareImage(true);
            }

            @Override
            public void onText() {
                // Shares plainText as text/plain through a chooser. Anything that startActivity
                // throws is caught and shown as a share_failed toast.
                try {
                    Intent si = new Intent(Intent.ACTION_SEND);
                    si.setType("text/plain");
                    si.putExtra(Intent.EXTRA_TEXT, plainText);
                    startActivity(Intent.createChooser(si, Lang.t(InstReceiptActivity.this, "share_receipt_title")));
                } catch (Throwable t) {
                    toastLong(Lang.t(InstReceiptActivity.this, "share_failed"));
                }
            }
        }));
        body.addView(share, Ui.matchWrap(4));

        Button home = Ui.btn(this, "🏠 " + Lang.t(this, "home"), false);
        home.setOnClickListener(v -> goHomeClear());
        body.addView(home, Ui.matchWrap(4));
    }

    /**
     * Renders with ReceiptImage.installmentReceipt, not the print variant, and names the prepared
     * file from sale_id: sale_id 57 gives "inst-receipt-57", and a missing id gives
     * "inst-receipt-0". If rendering returns null, the null uri is still handed to the chosen send
     * method.
     */
    private void shareImage(boolean whatsApp) {
        showProgress(Lang.t(this, "ax_24ac9d5f"));
        new Thread(() -> {
            Bitmap bmp = ReceiptImage.installmentReceipt(this, receiptJson);
            Uri uri = bmp == null ? null : ReceiptShare.prepare(this, bmp, "inst-receipt-" + receiptJson.optLong("sale_id", 0));
            runOnUiThread(() -> { hideProgress(); if (whatsApp) ReceiptShare.sendWhatsApp(this, uri); else ReceiptShare.sendChooser(this, uri); });
        }).start();
    }

    /**
     * Builds one card. The shop name appears only when a "shop" object exists. Counts and amounts
     * go through Ui.intL and Ui.moneyL with 0 defaults, and the footer is added only when
     * resolveFooter returns non-empty text.
     */
    private void render(JSONObject d) {
        View card = Ui.card(this); LinearLayout col = (LinearLayout) card;
        JSONObject shop = d.optJSONObject("shop");
        if (shop != null) {
            TextView shopName = Ui.tv(this, shop.optString("name", ""), 19, Ui.GREEN, true);
            shopName.setGravity(Gravity.CENTER); col.addView(shopName);
        }
        col.addView(Ui.tv(this, Lang.t(this, "inst_title"), 15, Ui.INK, true));
        col.addView(Ui.tv(this, Lang.t(this, "rc_customer") + d.optString("customer_name", "") + " "
                + d.optString("customer_mobile", ""), 14, Ui.INK, false));
        col.addView(Ui.tv(this, Lang.t(this, "inst_no") + " " + Ui.intL(this, d.optInt("seq", 0)) + " / "
                + Ui.intL(this, d.optInt("count", 0)) + "   " + Lang.t(this, "rc_date")
                + Ui.digits(this, d.optString("due_date", "")), 13, Ui.MUTED, false));
        col.addView(Ui.tv(this, Lang.t(this, "inst_sale_no") + Ui.intL(this, (int) d.optLong("sale_id", 0)),
                13, Ui.MUTED, false));
        col.addView(Ui.spacer(this, 6));
        col.addView(Ui.tv(this, Lang.t(this, "inst_plan_total") + " " + Ui.moneyL(this, d.optDouble("plan_total", 0)),
                14, Ui.INK, false));
        col.addView(Ui.tv(this, Lang.t(this, "inst_this_pay") + " " + Ui.moneyL(this, d.optDouble("this_pay", 0)),
                15, Ui.GREEN, true));
        col.addView(Ui.tv(this, Lang.t(this, "inst_paid_total") + " " + Ui.moneyL(this, d.optDouble("paid_total", 0))
                + "  ·  " + Lang.t(this, "rc_due") + " " + Ui.moneyL(this, d.optDouble("remaining", 0)),
                14, Ui.INK, false));
        // ذيل الإيصال إن وُجد.
        String footer = ReceiptImage.resolveFooter(this, d);
        if (!footer.isEmpty()) col.addView(Ui.tv(this, footer, 12, Ui.MUTED, false));
        // The card is followed by a 12-unit spacer before the buttons that onCreate adds next.
        body.addView(col); body.addView(Ui.spacer(this, 12));
    }

    /**
     * Lays out the text in sections separated by a 32-dash rule. The shop block prints the name
     * and the header note lines, then the address and mobile only when ReceiptStyle allows them
     * and they are non-empty. The installment line joins seq and count with "/", so seq 3 of count
     * 6 reads 3/6 in the digits that Ui.intL produces.
     */
    public static String buildText(Context ctx, JSONObject d) {
        StringBuilder sb = new StringBuilder();
        JSONObject shop = d.optJSONObject("shop");
        if (shop != null) {
            sb.append(shop.optString("name", "")).append("\n");
            for (String l : ReceiptStyle.lines(ReceiptStyle.headerNote(d, shop))) sb.append(l).append("\n");
            String addr = shop.optString("address", ""), mob = shop.optString("mobile", "");
            if (ReceiptStyle.showAddress(d, shop) && !addr.isEmpty()) sb.append(addr).append("\n");
            if (ReceiptStyle.showMobile(d, shop) && !mob.isEmpty()) sb.append(mob).append("\n");
        }
        sb.append("--------------------------------\n");
        sb.append(Lang.t(ctx, "inst_title")).append("\n");
        sb.append(Lang.t(ctx, "rc_customer"))
          .append(d.optString("customer_name", "")).append(" ")
          .append(d.optString("customer_mobile", "")).append("\n");
        sb.append(Lang.t(ctx, "inst_no")).append(" ")
          .append(Ui.intL(ctx, d.optInt("seq", 0))).append("/")
          .append(Ui.intL(ctx, d.optInt("count", 0))).append("  ")
          .append(Lang.t(ctx, "rc_date")).append(Ui.digits(ctx, d.optString("due_date", ""))).append("\n");
        sb.append(Lang.t(ctx, "inst_sale_no"))
          .append(Ui.intL(ctx, (int) d.optLong("sale_id", 0))).append("\n");
        sb.append("--------------------------------\n");
        sb.append(Lang.t(ctx, "inst_plan_total")).append(" ")
          .append(Ui.moneyL(ctx, d.optDouble("plan_total", 0))).append("\n");
        sb.append(Lang.t(ctx, "inst_this_pay")).append(" ")
          .append(Ui.moneyL(ctx, d.optDouble("this_pay", 0))).append("\n");
        sb.append(Lang.t(ctx, "inst_paid_total")).append(" ")
          .append(Ui.moneyL(ctx, d.optDouble("paid_total", 0))).append("\n");
        sb.append(Lang.t(ctx, "rc_due")).append(" ")
          .append(Ui.moneyL(ctx, d.optDouble("remaining", 0))).append("\n");
        // The shop object may be null here, unlike the guarded block above.
        List<String> np = ReceiptStyle.lines(ReceiptStyle.receiptNote(d, d.optJSONObject("shop")));
        List<String> fl = ReceiptStyle.lines(ReceiptImage.resolveFooter(ctx, d));
        // Adds the blank separator line only when a note or footer line follows. If both lists are
        // empty, the text ends at the remaining-amount line.
        if (!np.isEmpty() || !fl.isEmpty()) {
            sb.append("\n");
            for (String l : np) sb.append(l).append("\n");
            for (String l : fl) sb.append(l).append("\n");
        }
        return sb.toString();
    }
}
