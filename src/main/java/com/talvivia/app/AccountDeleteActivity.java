/*
 * Lets the owner ask for their account to be deleted, or cancel that request, through one
 * endpoint, with the screen chosen from server state. onCreate checks owner status, then
 * loadStatus posts action=status and passes the reply to render. render draws either a pending
 * card with a cancel button, or the consequences with a PIN form. Submitting goes through a
 * confirmation dialog to doRequest, and cancelling goes through another dialog to doCancel. Both
 * post their action and feed the reply back to render, so the screen always shows the server's
 * latest answer and no deletion state is kept locally.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Self-service account deletion (owner only).
 * Shows the consequences, asks for the PIN and a confirmation dialog, then sends
 * POST account_delete.php action=request {pin}. The pending/requested_at state comes from the
 * server; while a deletion is pending, only a cancel button is offered.
 */
public class AccountDeleteActivity extends BaseActivity {

    private static final String ENDPOINT = "account_delete.php";
    /**
     * Single container that loadStatus and render clear and refill, so each response replaces all
     * of the screen's content.
     */
    private LinearLayout box;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Owner-only gate.
        if (!Prefs.isOwner(this)) { toastLong(Lang.t(this, "no_perm")); finish(); return; }

        scaffold("🗑 " + Lang.t(this, "delete_account"), true, true);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        body.addView(box);
        loadStatus();
    }

    // Ask the server what the current deletion state is (pending or not).
    private void loadStatus() {
        // The loading line stays until a callback clears it; on error, a message and a retry
        // button take its place, and retry calls loadStatus again, which clears them.
        box.removeAllViews();
        box.addView(Ui.tv(this, Lang.t(this, "ax_a2a767e8"), 14, Ui.MUTED, false));
        JSONObject body2 = new JSONObject();
        try { body2.put("action", "status"); } catch (Throwable ignored) {}
        ApiClient.post(this, ENDPOINT, body2, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) { render(data); }
            @Override public void onErr(String message) {
                box.removeAllViews();
                box.addView(Ui.tv(AccountDeleteActivity.this, message, 14, Ui.RED, false));
                Button retry = Ui.btn(AccountDeleteActivity.this, Lang.t(AccountDeleteActivity.this, "retry"), true);
                retry.setOnClickListener(v -> loadStatus());
                box.addView(retry, Ui.matchWrap(6));
            }
        });
    }

    // Render based on whether deletion is already pending server-side; otherwise show
    // the consequences and the PIN entry form.
    private void render(JSONObject data) {
        box.removeAllViews();
        // A reply without "pending" counts as not pending; this also decides what appears after
        // request and cancel replies.
        boolean pending = data.optBoolean("pending", false);
        if (pending) {
            LinearLayout card = Ui.card(this);
            card.addView(Ui.tv(this, Lang.t(this, "del_pending_title"), 16, Ui.RED, true));
            String since = data.optString("requested_at", "");
            // A requested_at sent as JSON null comes back from optString as the text "null", so
            // either that or an empty string skips the "since" line.
            if (!since.isEmpty() && !"null".equals(since)) {
                card.addView(Ui.tv(this, Lang.t(this, "del_pending_since") + since, 13, Ui.MUTED, false));
            }
            card.addView(Ui.tv(this, Lang.t(this, "del_backup_hint"), 13, Ui.MUTED, false));
            // Only affordance offered while pending: cancel.
            Button cancel = Ui.btn(this, Lang.t(this, "del_cancel_btn"), false);
            cancel.setOnClickListener(v -> confirmCancel());
            card.addView(Ui.spacer(this, 8));
            card.addView(cancel, Ui.matchWrap(4));
            box.addView(card);
            return;
        }

        // Consequences + PIN entry.
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, "⚠️ " + Lang.t(this, "delete_account"), 16, Ui.RED, true));
        card.addView(Ui.tv(this, Lang.t(this, "del_consequences"), 14, Ui.INK, false));
        card.addView(Ui.tv(this, Lang.t(this, "del_backup_hint"), 13, Ui.MUTED, false));

        final EditText pinEt = Ui.et(this, Lang.t(this, "del_pin_hint"));
        // The password variation masks the PIN while typing; the text class means letters are
        // accepted too.
        pinEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(Ui.spacer(this, 10));
        card.addView(pinEt);

        Button send = Ui.btn(this, Lang.t(this, "del_submit"), true);
        send.setOnClickListener(v -> {
            String pin = pinEt.getText().toString();
            // A blank or whitespace-only entry stops here with a toast; otherwise the untrimmed
            // text is what gets sent.
            if (pin.trim().isEmpty()) { toastLong(Lang.t(this, "del_pin_empty")); return; }
            confirmSend(pin);
        });
        card.addView(Ui.spacer(this, 8));
        card.addView(send, Ui.matchWrap(4));
        box.addView(card);
    }

    // Confirmation dialog before the request is sent.
    private void confirmSend(final String pin) {
        // The negative button has no listener, so dismissing sends nothing; only the positive
        // button reaches doRequest.
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "del_submit"))
                .setMessage(Lang.t(this, "del_confirm_msg"))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> doRequest(pin))
                .show();
    }

    private void doRequest(String pin) {
        JSONObject b = new JSONObject();
        try { b.put("action", "request"); b.put("pin", pin); } catch (Throwable ignored) {}
        // Progress stays visible until one of the two callbacks hides it.
        showProgress("…");
        ApiClient.post(this, ENDPOINT, b, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                hideProgress();
                String t = data.optString("message", "");
                if (!t.isEmpty()) toastLong(t);
                // The reply is rendered as the new status, so if it leaves out "pending" the PIN
                // form appears again instead of the pending card.
                render(data);
            }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    private void confirmCancel() {
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "del_cancel_btn"))
                .setMessage(Lang.t(this, "del_cancel_confirm"))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> doCancel())
                .show();
    }

    /**
     * Works like doRequest but with action=cancel and no PIN; a reply whose pending is false
     * brings back the PIN form.
     */
    private void doCancel() {
        JSONObject b = new JSONObject();
        try { b.put("action", "cancel"); } catch (Throwable ignored) {}
        showProgress("…");
        ApiClient.post(this, ENDPOINT, b, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                hideProgress();
                String t = data.optString("message", "");
                if (!t.isEmpty()) toastLong(t);
                render(data);
            }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }
}
