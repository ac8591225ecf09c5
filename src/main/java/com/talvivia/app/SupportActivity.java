/*
 * Builds a help screen from stored preferences: a live chat button (or a not-configured notice), a
 * contact card, and four localised FAQ entries. Tapping the contact card dials it when it looks
 * like a phone number or starts an email when it contains '@'; any other value is shown without a
 * tap action. Chat links on wa.me get a prefilled greeting. Any failure to launch an app is
 * reported with a toast.
 */
package com.talvivia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

/** Support / help page. Surfaces the live chat link (open in the chat app / browser), the support
 *  contact (tap to dial a number or open an email) and a short FAQ. */
public class SupportActivity extends BaseActivity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold("💬 " + Lang.t(this, "support"), true, true);
        final String chat = Prefs.getLiveChatUrl(this);
        final String contact = Prefs.getSupportContact(this);

        // A null or whitespace-only chat link shows the not-configured card instead of the button.
        if (chat != null && !chat.trim().isEmpty()) {
            Button b = Ui.btn(this, "💬 " + Lang.t(this, "support_chat_btn"), true);
            b.setTextSize(17f);
            b.setOnClickListener(v -> openChat(chat.trim()));
            body.addView(b, Ui.matchWrap(4));
        } else {
            LinearLayout nc = Ui.card(this);
            nc.addView(Ui.tv(this, Lang.t(this, "support_not_configured"), 14f, Ui.MUTED, false));
            body.addView(nc);
        }
        body.addView(Ui.spacer(this, 10));

        if (contact != null && !contact.trim().isEmpty()) {
            final String c = contact.trim();
            LinearLayout cc = Ui.card(this);
            cc.addView(Ui.tv(this, Lang.t(this, "support_contact_label"), 13f, Ui.MUTED, true));
            TextView val = Ui.tv(this, c, 17f, Ui.GREEN, true);
            val.setPadding(0, Ui.dp(this, 4), 0, 0);
            cc.addView(val);
            // The phone check runs first, so a value made only of digits and phone punctuation
            // dials rather than emails.
            if (isPhoneLike(c)) {
                cc.setOnClickListener(v -> {
                    // Spaces are removed to build the tel: URI. If no app can handle the intent,
                    // the exception is caught and a toast is shown.
                    try { startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + c.replace(" ", "")))); }
                    catch (Throwable t) { toastLong(Lang.t(this, "ax_c443d0b7")); }
                });
            } else if (c.contains("@")) {
                cc.setOnClickListener(v -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + c))); }
                    catch (Throwable t) { toastLong(Lang.t(this, "ax_17f00bcb")); }
                });
            }
            body.addView(cc);
            body.addView(Ui.spacer(this, 10));
        }

        // Small FAQ (localised) — static help text.
        LinearLayout q = Ui.card(this);
        q.addView(Ui.tv(this, "❓ " + Lang.t(this, "faq_title"), 15f, Ui.GREEN, true));
        String[][] faq = {
            {Lang.t(this, "faq_q1"), Lang.t(this, "faq_a1")},
            {Lang.t(this, "faq_q2"), Lang.t(this, "faq_a2")},
            {Lang.t(this, "faq_q3"), Lang.t(this, "faq_a3")},
            {Lang.t(this, "faq_q4"), Lang.t(this, "faq_a4")}
        };
        for (String[] p : faq) {
            TextView tq = Ui.tv(this, p[0], 14f, Ui.INK, true); tq.setPadding(0, Ui.dp(this, 10), 0, 0);
            q.addView(tq);
            q.addView(Ui.tv(this, p[1], 13f, Ui.MUTED, false));
        }
        body.addView(q);
    }

    private void openChat(String url) {
        try {
            // Only wa.me links that have no text parameter get a greeting. A link without '?' gets
            // "?text=", and one that already has a query gets "&text=".
            if (url.contains("wa.me") && !url.contains("text=")) {
                String shop = Prefs.getShopName(this);
                // Falls back to the name in the stored shop JSON when the shop-name preference is
                // empty.
                if (shop.isEmpty()) shop = Prefs.getShop(this).optString("name", "");
                String greet = Lang.t(this, "ax_dadb22a4") + shop;
                // URLEncoder uses form encoding, so spaces in the greeting become '+'.
                url += (url.contains("?") ? "&text=" : "?text=") + URLEncoder.encode(greet, "UTF-8");
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) { toastLong(Lang.t(this, "ax_f4bb8497")); }
    }

    /**
     * Allows only digits, '+', space, '-' and parentheses, and needs at least six digits.
     * "12-34-56" passes, "(12) 345" fails with five digits, and an empty string fails with zero.
     */
    private static boolean isPhoneLike(String c) {
        int digits = 0;
        for (int i = 0; i < c.length(); i++) {
            char ch = c.charAt(i);
            if (Character.isDigit(ch)) digits++;
            else if (ch != '+' && ch != ' ' && ch != '-' && ch != '(' && ch != ')') return false;
        }
        return digits >= 6;
    }
}
