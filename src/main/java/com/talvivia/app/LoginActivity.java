/*
 * Runs the sign-in screen: an identifier and PIN are posted to login.php, and a successful reply
 * is stored as the session. After that come notification, sync and push-token setup, and then the
 * home screen, optionally after a biometric unlock offer. On creation it also asks the server in
 * the background whether Google sign-in is configured, revealing that button only then, and its
 * browser flow saves a random state for the later callback. Registration opens in-app or in the
 * browser, and pending crash reports and a version check run once the screen is built.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Login screen: identifier + PIN sign-in via login.php, an optional Google sign-in button,
 * and links to open a new shop in the app or on the web.
 */
public class LoginActivity extends BaseActivity {

    private EditText etId, etPin;
    private TextView tvError;
    private Button btnLogin, btnGoogle;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold(Lang.t(this, "login_screen_title"), false, false);

        LinearLayout logoCard = Ui.card(this);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.talvivia_logo);
        logo.setAdjustViewBounds(true);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo is fixed at 180 dp wide and setAdjustViewBounds lets its height follow the
        // image's aspect ratio.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 180), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        logo.setLayoutParams(lp);
        logoCard.addView(logo);
        body.addView(logoCard);
        body.addView(Ui.spacer(this, 8));
        body.addView(Ui.tv(this, Lang.t(this, "login_subtitle"), 14, Ui.MUTED, false));
        body.addView(Ui.spacer(this, 14));

        LinearLayout form = Ui.card(this);
        etId = Ui.et(this, Lang.t(this, "login_id_lbl"));
        etId.setInputType(InputType.TYPE_CLASS_TEXT);
        form.addView(etId);
        form.addView(Ui.spacer(this, 10));
        etPin = Ui.et(this, Lang.t(this, "pin_password_lbl"));
        // The password variation masks the PIN while still allowing letters, not only digits.
        etPin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(etPin);
        form.addView(Ui.spacer(this, 12));
        tvError = Ui.tv(this, "", 14, Ui.RED, false);
        // The error row takes no space until showError makes it visible.
        tvError.setVisibility(View.GONE);
        form.addView(tvError);
        btnLogin = Ui.btn(this, Lang.t(this, "login_btn"), true);
        btnLogin.setOnClickListener(v -> doLogin());
        form.addView(btnLogin, Ui.matchWrap(4));
        body.addView(form);

        body.addView(Ui.spacer(this, 14));
        btnGoogle = Ui.btn(this, Lang.t(this, "google_signin_btn"), false);
        btnGoogle.setVisibility(View.GONE);      // shown only if the server has Google OAuth configured
        btnGoogle.setOnClickListener(v -> doGoogleSignIn());
        body.addView(btnGoogle, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 14));

        // Called after the Google button exists, because the asynchronous reply makes that button
        // visible.
        checkGoogleStatus();
        body.addView(Ui.tv(this, Lang.t(this, "login_same_account_hint"), 13, Ui.MUTED, false));
        body.addView(Ui.spacer(this, 14));

        Button btnOpen = Ui.btn(this, Lang.t(this, "open_shop_btn"), true);
        btnOpen.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        body.addView(btnOpen, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 8));
        TextView openFull = Ui.tv(this, Lang.t(this, "open_shop_web_link"), 13, Ui.GREEN2, false);
        openFull.setOnClickListener(v -> {
            // A device with no browser makes startActivity throw, which is caught and shown as a
            // toast.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/register.php"))); }
            catch (Throwable t) { toastLong(Lang.t(this, "browser_open_failed")); }
        });
        body.addView(openFull);

        SessionKick.showPendingCrashReport(this);
        VersionCheck.checkOnStart(this);
    }

    private void doLogin() {
        // Sign-in is refused offline before any input is checked, so an empty form shows the
        // connectivity message first.
        if (!ApiClient.isOnline(this)) {
            showError(Lang.t(this, "internet_needed") + Lang.t(this, "login_needs_net_suffix"));
            return;
        }
        // The identifier is trimmed but the PIN is sent exactly as typed, so spaces in a PIN
        // count.
        String id = etId.getText().toString().trim(), pin = etPin.getText().toString();
        if (id.isEmpty())  { showError(Lang.t(this, "login_id_needed")); return; }
        if (pin.isEmpty()) { showError(Lang.t(this, "login_pin_needed")); return; }
        tvError.setVisibility(View.GONE);
        // Disabling the button until a callback arrives stops a second tap from posting a
        // duplicate login; both callbacks enable it again.
        btnLogin.setEnabled(false);
        showProgress(Lang.t(this, "login_progress"));
        JSONObject body = new JSONObject();
        // A failing put is ignored, so the request would then go out without that field.
        try { body.put("identifier", id); body.put("pin", pin); body.put("device_name", ApiClient.deviceName()); } catch (Throwable ignored) {}
        ApiClient.post(this, "login.php", body, new ApiClient.Cb() {
            public void onOk(JSONObject data) { hideProgress(); btnLogin.setEnabled(true); onSession(data); }
            public void onErr(String msg) {
                hideProgress(); btnLogin.setEnabled(true);
                // Prefix the localized "internet needed" phrase only for transport failures.
                showError(ApiClient.isTransportMsg(msg) ? Lang.t(LoginActivity.this, "internet_needed") + " — " + msg : msg);
            }
        });
    }

    /**
     * A null message shows an empty but visible error row.
     */
    private void showError(String msg) { tvError.setText(msg == null ? "" : msg); tvError.setVisibility(View.VISIBLE); }

    /**
     * Stores the session and subscription data, kicks notifications, starts a sync, registers the
     * FCM token and goes Home.
     */
    static void saveSessionAndGoHome(BaseActivity a, JSONObject data) {
        // Unlike onSession, this path also stores subscription data and makes no biometric offer;
        // a failure while saving is swallowed and the remaining steps still run.
        try {
            Prefs.saveLoginSession(a, data.optString("token", ""), data.optJSONObject("user"), data.optJSONObject("shop"));
            SubscriptionBlock.saveFromData(a, data);
        } catch (Throwable ignored) {}
        SessionKick.kickNotifications(a);
        SyncEngine.syncNow(a);
        try { FcmClient.registerToken(a); } catch (Throwable ignored) {}
        a.goHomeClear();
    }

    private void onSession(JSONObject data) {
        // The PIN field is cleared first so it is not left on screen whatever happens next.
        if (etPin != null) etPin.setText("");
        try {
            Prefs.saveLoginSession(this, data.optString("token", ""), data.optJSONObject("user"), data.optJSONObject("shop"));
        } catch (Throwable ignored) {}
        SessionKick.kickNotifications(this);
        SyncEngine.syncNow(this);
        try { FcmClient.registerToken(this); } catch (Throwable ignored) {}
        // Offer biometric unlock when supported and not yet enabled; every outcome goes Home.
        String token = Prefs.getApiToken(this);
        if (!token.isEmpty() && BiometricAuth.isSupported(this) && !BiometricAuth.isEnabled(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("🔐 " + Lang.t(this, "bio_offer"))
                    .setMessage(Lang.t(this, "bio_offer_msg"))
                    .setPositiveButton(Lang.isBn(this) ? Lang.t(this, "yes_enable_btn") : "Yes, enable", (d, w) ->
                            BiometricAuth.enable(this, token, new BiometricAuth.Cb() {
                                // Every biometric outcome, including failure and invalidation,
                                // still ends on the home screen.
                                public void onSuccess(String t) { toast(Lang.t(LoginActivity.this, "bio_enabled_msg")); goHomeClear(); }
                                public void onCancel() { goHomeClear(); }
                                public void onError(String m) { toastLong(m); goHomeClear(); }
                                public void onInvalidated() { toastLong(Lang.t(LoginActivity.this, "bio_changed")); goHomeClear(); }
                            }))
                    .setNegativeButton(Lang.isBn(this) ? "না" : "No", (d, w) -> goHomeClear())
                    .setOnCancelListener(d -> goHomeClear())
                    .show();
            // Returning leaves navigation to the dialog buttons, the cancel listener and the
            // biometric callbacks, all of which end in goHomeClear.
            return;
        }
        goHomeClear();
    }

    // Show the Google button only when the server reports Google sign-in as configured.
    private void checkGoogleStatus() {
        // Offline, no request is made and the Google button stays hidden.
        if (!ApiClient.isOnline(this)) return;
        ApiClient.get(this, "google_status.php", new ApiClient.Cb() {
            public void onOk(JSONObject data) {
                // A null reply or a missing configured flag keeps the button hidden.
                if (data != null && data.optBoolean("configured", false)) btnGoogle.setVisibility(View.VISIBLE);
            }
            public void onErr(String msg) { /* keep the button hidden */ }
        });
    }

    // Open the system browser on the OAuth start URL with a fresh random state.
    private void doGoogleSignIn() {
        // A random UUID with its dashes removed gives a 32-character hex state.
        String st = UUID.randomUUID().toString().replace("-", "");
        Prefs.saveGoogleAppState(this, st);                        // remember the state for the callback
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(OAuthDeepLink.startUrl(st)))); }
        catch (Throwable t) { toastLong(Lang.t(this, "browser_open_failed")); }
    }
}
