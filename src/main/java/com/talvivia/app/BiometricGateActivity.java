/*
 * Shows a simple screen at launch that asks for a biometric unlock and sends the user onward.
 * onResume calls tryPrompt, which goes to login unless a session exists and a biometric blob is
 * stored, then runs BiometricAuth.unlock and accepts the result only when the decrypted token
 * equals the current API token. The prompted flag keeps repeated resumes from opening a second
 * prompt. The done flag makes the first navigation final, so later callbacks or button taps start
 * nothing else.
 */
package com.talvivia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Cold-launch biometric gate. It tries an OS BiometricPrompt via
 * BiometricAuth.unlock(); if the decrypted token matches the stored API
 * token it syncs and opens home (or the deep-linked screen), otherwise it falls back to the
 * PIN login.
 */
public class BiometricGateActivity extends Activity {

    /**
     * Set when an attempt starts; only the retry button resets it.
     */
    private boolean prompted = false;
    /**
     * Once true, tryPrompt and goLogin do nothing; it is set before goHome and inside goLogin.
     */
    private boolean done = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int p = 64;
        root.setPadding(p, p, p, p);

        TextView t = new TextView(this);
        t.setText("🔐 " + Lang.t(this, "bio_prompt_title"));
        t.setTextSize(20);
        t.setGravity(Gravity.CENTER);
        root.addView(t);

        TextView s = new TextView(this);
        s.setText(Lang.t(this, "bio_prompt_sub"));
        s.setTextSize(14);
        s.setGravity(Gravity.CENTER);
        root.addView(s);

        Button retry = new Button(this);
        retry.setText(Lang.t(this, "bio_title"));
        // Has no effect once done is true.
        retry.setOnClickListener(v -> { prompted = false; tryPrompt(); });
        root.addView(retry);

        Button usePin = new Button(this);
        usePin.setText(Lang.t(this, "use_pin"));
        usePin.setOnClickListener(v -> goLogin());
        root.addView(usePin);

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the system prompt resumes the activity, but the prompted flag keeps this
        // call from opening a second prompt.
        tryPrompt();
    }

    private void tryPrompt() {
        if (prompted || done) return;
        prompted = true;
        // Without a session or a stored blob there is nothing to unlock, so the user goes straight
        // to the PIN login.
        if (!Prefs.isLoggedIn(this) || !BiometricAuth.hasBlob(this)) { goLogin(); return; }
        BiometricAuth.unlock(this, new BiometricAuth.Cb() {
            @Override public void onSuccess(String token) {
                // The token is compared with the one saved at login: if they are equal the app
                // syncs and opens home; a null or different token means the blob belongs to an
                // older session.
                if (token != null && token.equals(Prefs.getApiToken(BiometricGateActivity.this))) {
                    done = true;
                    SyncEngine.syncNow(BiometricGateActivity.this);
                    goHome();
                } else {
                    // Token mismatch — stored blob is stale; drop it, force PIN.
                    BiometricAuth.clear(BiometricGateActivity.this);
                    goLogin();
                }
            }
            // Covers both a system cancel and the "use PIN" button of the prompt.
            @Override public void onCancel() { goLogin(); }
            @Override public void onError(String message) {
                // The message is the localised bio_error text supplied by BiometricAuth.
                Toast.makeText(BiometricGateActivity.this, message, Toast.LENGTH_LONG).show();
                goLogin();
            }
            @Override public void onInvalidated() {
                Toast.makeText(BiometricGateActivity.this,
                        Lang.t(BiometricGateActivity.this, "bio_changed"),
                        Toast.LENGTH_LONG).show();
                goLogin();
            }
        });
    }

    private void goHome() {
        // The deep link extras passed on by MainActivity route the same way there: the
        // notifications inbox, a ticket, or Home.
        Intent i = MainActivity.destination(this, getIntent());
        // Clearing the task keeps Back from returning to this gate.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    private void goLogin() {
        if (done) return;
        done = true;
        Intent i = new Intent(this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
