/*
 * Android helpers that move sales-document text out of the app. They can build the text, send it
 * to the share sheet, copy it to the clipboard, or open a link in a viewer. Each launcher returns
 * silently on a null activity or missing input. Any exception thrown while launching becomes a
 * localized "share_failed" toast instead of a crash. docText only assembles text and hands it to
 * none of the launchers, so the caller picks where it goes.
 */
package com.talvivia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared text builder + link opener for receipt/invoice sharing. Builds a plain-text
 * version of a sales document for Android share / copy, and opens public token
 * links in the browser.
 */
public final class V351Share {
    private V351Share() {}

    /** Launch the system share sheet. */
    public static void shareText(Activity a, String text) {
        // Empty or null text makes the method do nothing, with no toast.
        if (a == null || text == null || text.isEmpty()) return;
        try {
            Intent si = new Intent(Intent.ACTION_SEND);
            si.setType("text/plain");
            si.putExtra(Intent.EXTRA_TEXT, text);
            // The chooser shows a localized title. A failure while starting the activity falls
            // through to the catch.
            a.startActivity(Intent.createChooser(si, Lang.t(a, "v351_share")));
        } catch (Throwable t) {
            Toast.makeText(a, Lang.t(a, "share_failed"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Open a public token link (quotation/invoice preview) in the browser. */
    public static void openUrl(Activity a, String url) {
        // A blank URL is ignored. The same trimmed string is both checked and parsed, so leading
        // or trailing spaces never reach Uri.parse.
        if (a == null || url == null || url.trim().isEmpty()) return;
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
        } catch (Throwable t) {
            Toast.makeText(a, Lang.t(a, "share_failed"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Copy plain text to the clipboard. */
    public static void copyText(Activity a, String text) {
        // Only null is rejected here, so an empty string is still copied, unlike in shareText. The
        // confirmation toast appears only after setPrimaryClip returns.
        if (a == null || text == null) return;
        try {
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("TalviVia", text));
            Toast.makeText(a, Lang.t(a, "public_invoice_copy"),
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(a, Lang.t(a, "share_failed"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Build a plain-text document body. {@code title} is the doc
     * number/label; items are printed as name × qty = line total. Pure string build.
     */
    public static String docText(Activity a, String title, JSONArray items,
                                  double subtotal, double total, double discount, double tax,
                                  double paid, double due, String pm, String footer) {
        StringBuilder sb = new StringBuilder();
        // The title is the first line. Item lines follow, then the totals block.
        sb.append(title).append("\n");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                // Each line total is recomputed here as qty × price rounded to cents; it is not
                // taken from the subtotal argument. Example: qty 3 at price 1.25 prints the name,
                // × 3, and = followed by 3.75 formatted by Ui.money.
                sb.append(o.optString("name", "")).append(" × ")
                  .append(Ui.num(o.optDouble("qty", 0))).append(" = ")
                  .append(Ui.money(V351Logic.round2(o.optDouble("qty", 0)
                          * o.optDouble("price", 0)))).append("\n");
            }
        }
        // Subtotal and total are always printed. Discount, tax, paid and due appear only when
        // greater than zero, so zero amounts leave no line. The payment method code is turned into
        // a display name by Lang.methodName.
        sb.append(Lang.t(a, "subtotal")).append(": ").append(Ui.money(subtotal)).append("\n");
        if (discount > 0) sb.append(Lang.t(a, "discount_lbl")).append(": ").append(Ui.money(discount)).append("\n");
        if (tax > 0) sb.append(Lang.t(a, "tax_vat")).append(": ").append(Ui.money(tax)).append("\n");
        sb.append(Lang.t(a, "rc_total")).append(" ").append(Ui.money(total)).append("\n");
        if (paid > 0) sb.append(Lang.t(a, "rc_paid_cash")).append(" ").append(Ui.money(paid)).append("\n");
        if (due > 0) sb.append(Lang.t(a, "rc_due")).append(" ").append(Ui.money(due)).append("\n");
        if (pm != null && !pm.isEmpty()) sb.append(Lang.t(a, "rc_payment")).append(" ").append(Lang.methodName(a, pm)).append("\n");
        if (footer != null && !footer.isEmpty()) sb.append(footer).append("\n");
        return sb.toString();
    }
}
