/*
 * Both launch paths, a fresh start and a re-delivered intent, go through handleIntent. Every
 * rejection goes to backToLogin, which shows a long toast, opens the login screen and finishes
 * this one. Acceptance saves the session token, fetches the profile, starts notification and sync
 * work, and always ends in goHomeClear, whether or not the profile request succeeds.
 */
package com.talvivia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Handles the OAuth deep link the app receives after a Google sign-in.
 *
 * Flow:
 *   1. Receive talvivia://oauth?token=...&state=... (or &error=...).
 *   2. Parse it with OAuthDeepLink.parse().
 *   3. Compare the returned state against the one stored before sign-in.
 *   4. Save the session token via Prefs.saveLoginSession().
 *   5. Load the profile and route into the app.
 */
public class OAuthCallbackActivity extends BaseActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold(Lang.t(this, "ax_9d416620"), false, false);
        body.addView(Ui.tv(this, Lang.t(this, "ax_f008b191"), 14, Ui.MUTED, false));
        handleIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps a later getIntent() pointing at the newest link rather
        // than the one that first launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) { backToLogin(Lang.t(this, "ax_87e1ffb7")); return; }
        OAuthDeepLink.Result r = OAuthDeepLink.parse(data.toString());
        if (r == null) { backToLogin(Lang.t(this, "ax_87e1ffb7")); return; }
        if (!r.error.isEmpty()) { backToLogin(Lang.t(this, "ax_caec3ecd")); return; }

        String expectedState = Prefs.getGoogleAppState(this);
        // Single-use: clear it immediately so a replayed callback can't reuse it.
        Prefs.clearGoogleAppState(this);
        // The stored state has already been cleared, so a link with no token still uses up the
        // state.
        if (!r.isSuccess()) { backToLogin(Lang.t(this, "ax_caec3ecd")); return; }
        // verifyState fails when nothing was stored, so a callback with no sign-in started from
        // this device is rejected.
        if (!OAuthDeepLink.verifyState(r.state, expectedState)) {
            backToLogin(Lang.t(this, "ax_cb08884f"));
            return;
        }

        // Only the token is known here; user and shop are passed as null and filled from the
        // profile reply.
        Prefs.saveLoginSession(this, r.token, null, null);
        // Fetch user/shop profile, then go home.
        showProgress(Lang.t(this, "ax_1f50b5c1"));
        ApiClient.get(this, "profile.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject o) {
                hideProgress();
                try {
                    Prefs.saveUserJson(OAuthCallbackActivity.this, o.optJSONObject("user"));
                    Prefs.saveShopJson(OAuthCallbackActivity.this, o.optJSONObject("shop"));
                } catch (Throwable ignore) {}
                SessionKick.kickNotifications(OAuthCallbackActivity.this);
                SyncEngine.syncNow(OAuthCallbackActivity.this);
                goHomeClear();
            }
            @Override public void onErr(String m) {
                // The session is already saved; start background work and go home anyway.
                hideProgress();
                SessionKick.kickNotifications(OAuthCallbackActivity.this);
                SyncEngine.syncNow(OAuthCallbackActivity.this);
                goHomeClear();
            }
        });
    }

    private void backToLogin(String message) {
        toastLong(message);
        Intent i = new Intent(this, LoginActivity.class);
        // CLEAR_TOP drops any activities above an existing login screen, and NEW_TASK allows the
        // start even though this activity finishes right after.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
