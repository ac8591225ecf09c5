/*
 * Full-screen takeover for a lapsed subscription. It shows the stored expiry date when one exists,
 * offers Renew to owners or a contact-owner note to others, and provides Retry and a local-only
 * Logout. Retry calls bootstrap.php, saves the returned end date through SubscriptionBlock, and
 * replaces this screen with HomeActivity in a cleared task unless the server still reports
 * subscription_expired as 1. Back moves the task to the background instead of closing the screen.
 */
package com.talvivia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Full-screen takeover shown when a subscription has lapsed:
 *  - 403 SUBSCRIPTION_EXPIRED from an API call
 *  - offline: subscription_ends_at stored in Prefs from bootstrap.php
 *
 *  - hardware/gesture back only sends the app to the background
 *  - "Renew" opens SubscriptionActivity ONLY for the Owner
 *  - "Retry" re-checks bootstrap and falls through to HomeActivity
 *    when the shop is renewed
 */
public class SubscriptionExpiredActivity extends BaseActivity {

    private TextView tvStatus;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaffold(Lang.t(this, "sub_expired_title"), false, false);

        body.addView(Ui.spacer(this, 24));

        TextView icon = Ui.tv(this, "💎", 54, Ui.INK, false);
        icon.setGravity(Gravity.CENTER);
        body.addView(icon);

        body.addView(Ui.spacer(this, 12));

        TextView title = Ui.tv(this, Lang.t(this, "sub_expired_title"), 20, Ui.INK, true);
        title.setGravity(Gravity.CENTER);
        body.addView(title);

        body.addView(Ui.spacer(this, 8));

        // Expiry date (the YYYY-MM-DD we stored) so the user knows
        // when it lapsed — only shown if we have it.
        String endsAt = Prefs.getSubscriptionEndsAt(this);
        // The date line appears only when a non-empty end date was stored.
        if (endsAt != null && !endsAt.isEmpty()) {
            TextView exp = Ui.tv(this, Lang.t(this, "sub_expired_on") + endsAt,
                    14, Ui.MUTED, false);
            exp.setGravity(Gravity.CENTER);
            body.addView(exp);
            body.addView(Ui.spacer(this, 6));
        }

        TextView note = Ui.tv(this, Lang.t(this, "sub_expired_note"), 14, Ui.MUTED, false);
        note.setGravity(Gravity.CENTER);
        body.addView(note);

        body.addView(Ui.spacer(this, 22));

        if (Prefs.isOwner(this)) {
            Button renew = Ui.btn(this, Lang.t(this, "sub_renew_btn"), true);
            renew.setTextSize(17);
            // Renew opens SubscriptionActivity on top without finishing this screen, so Back
            // returns here.
            renew.setOnClickListener(v -> startActivity(new Intent(this, SubscriptionActivity.class)));
            body.addView(renew, Ui.matchWrap(4));
            body.addView(Ui.spacer(this, 8));
        } else {
            // Non-owners can't renew — tell them to contact their shop owner.
            TextView contact = Ui.tv(this, Lang.t(this, "sub_contact_owner"), 14, 0xFFEF6C00, true);
            contact.setGravity(Gravity.CENTER);
            body.addView(contact);
            body.addView(Ui.spacer(this, 8));
        }

        Button retry = Ui.btn(this, Lang.t(this, "sub_retry_btn"), false);
        // The button is passed in so doRetry can disable it while the request is in flight.
        retry.setOnClickListener(v -> doRetry(retry));
        body.addView(retry, Ui.matchWrap(4));

        body.addView(Ui.spacer(this, 8));

        // Logout — wipe this device's session locally.
        Button logout = Ui.btn(this, "🚪 " + Lang.t(this, "logout"), false);
        logout.setOnClickListener(v -> doLogoutLocal());
        body.addView(logout, Ui.matchWrap(4));

        body.addView(Ui.spacer(this, 8));

        tvStatus = Ui.tv(this, "", 13, Ui.MUTED, false);
        tvStatus.setGravity(Gravity.CENTER);
        body.addView(tvStatus);
    }

    /** Re-check bootstrap; if the shop is renewed, drop through to Home. */
    private void doRetry(Button retry) {
        // Disabled to prevent overlapping bootstrap calls. Both callbacks enable it again.
        retry.setEnabled(false);
        setStatus("");
        ApiClient.get(this, "bootstrap.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                retry.setEnabled(true);
                // The end date is saved before the check, so the offline gate in SubscriptionBlock
                // uses the latest server value.
                SubscriptionBlock.saveFromData(SubscriptionExpiredActivity.this, data);
                // bootstrap signals the effective gate via subscription_expired.
                boolean stillExpired = data != null
                        && data.optInt("subscription_expired", 0) == 1;
                // Only an explicit 1 keeps the block. A missing or zero flag counts as renewed.
                if (stillExpired) {
                    setStatus(Lang.t(SubscriptionExpiredActivity.this, "sub_expired_note"));
                } else {
                    // Renewed — replace this screen with Home.
                    Intent i = new Intent(SubscriptionExpiredActivity.this, HomeActivity.class);
                    // Clearing the task drops this screen and anything beneath it, so Home becomes
                    // the root.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
            }
            @Override public void onErr(String err) {
                retry.setEnabled(true);
                // An empty or null error falls back to the standard expiry note.
                setStatus(err == null || err.isEmpty()
                        ? Lang.t(SubscriptionExpiredActivity.this, "sub_expired_note") : err);
            }
        });
    }

    /**
     * A null string clears the status text. The tvStatus check guards calls made before onCreate
     * builds the view.
     */
    private void setStatus(String s) { if (tvStatus != null) tvStatus.setText(s == null ? "" : s); }

    /**
     * Logout from the blocked state: local-only session wipe — DB
     * offline data + session (clearSession) + the due-reminder
     * schedule — then hand back to LoginActivity. No server logout
     * call is made.
     */
    private void doLogoutLocal() {
        // Failures in clearing the database or cancelling reminders are swallowed so that the
        // session is still cleared and Login still opens.
        try { LocalDb.get(this).clearAllLocal(); } catch (Throwable ignored) {}
        Prefs.clearSession(this);
        try { DueReminderAlarm.cancelAll(this); } catch (Throwable ignored) {}
        Intent i = new Intent(this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @Override public void onBackPressed() {
        // Block back — the user must renew (or log out) to proceed;
        // the task just moves to the background.
        moveTaskToBack(true);
    }
}
