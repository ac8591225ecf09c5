/*
 * Shows a modal form for paying a supplier's outstanding balance. The amount field starts with the
 * current due, a chip group sets the payment method, and an optional note can be added. A positive
 * amount is posted to supplier_payment.php. On success the caller's Done callback gets the new
 * balance from the server.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** Shared "payment" dialog for settling a supplier due — the call site supplies the {@link Done} callback.
 *  Sends the payment to supplier_payment.php. */
public final class SupplierPayDialog {
    private SupplierPayDialog() {}

    /** Callback after a successful payment (new balance). */
    public interface Done { void onDone(double newBalance); }

    /**
     * A null supplier is tolerated: the id falls back to 0 and the title shows an empty name.
     */
    public static void show(final BaseActivity act, final JSONObject supplier, final double due,
                            final Done cb) {
        final long sid = supplier == null ? 0 : supplier.optLong("id", 0);
        final String sname = supplier == null ? "" : supplier.optString("name", "");
        LinearLayout v = new LinearLayout(act); v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(Ui.dp(act,16), Ui.dp(act,12), Ui.dp(act,16), Ui.dp(act,8));
        final EditText etAmt = Ui.etNum(act, Lang.t(act, "supplier_pay_amount_lbl"));
        etAmt.setText(Ui.num(due)); v.addView(etAmt);
        // A one-element array is used so the button lambda can read a value changed after capture;
        // it is handed to Ui.methodChips and read back as method[0] at submit time.
        final String[] method = {"নগদ"};
        v.addView(Ui.tv(act, Lang.t(act, "payment_method"), 14f, Ui.MUTED, true));
        v.addView(Ui.methodChips(act, method));
        final EditText etNote = Ui.et(act, Lang.t(act, "note_optional_lbl")); v.addView(etNote);
        new AlertDialog.Builder(act)
                .setTitle(Lang.t(act, "supplier_pay_title") + " — " + sname)
                .setView(v)
                .setNegativeButton(Lang.t(act, "cancel"), null)
                .setPositiveButton(Lang.t(act, "supplier_pay"), (a, w) -> {
                    // Text that cannot be parsed becomes 0 and is rejected by the next check. The
                    // standard AlertDialog button has already closed the dialog, so the user must
                    // reopen it.
                    final double amt = Ui.parseDouble(etAmt.getText().toString(), 0);
                    if (amt <= 0) { act.toastLong(Lang.t(act, "amt_write_correct")); return; }
                    JSONObject body = new JSONObject();
                    try { body.put("supplier_id", sid); body.put("amount", amt);
                          // JSONObject.put declares JSONException (for example on a non-finite
                          // double); any failure here is ignored and the request still goes out.
                          body.put("method", method[0]); body.put("note", etNote.getText().toString().trim()); } catch (Throwable ignored) {}
                    act.showProgress(Lang.t(act, "paying_progress"));
                    ApiClient.post(act, "supplier_payment.php", body, new ApiClient.Cb() {
                        @Override public void onOk(JSONObject data) {
                            act.hideProgress();
                            // If the server omits "balance", the new balance is computed locally:
                            // a due of 500 and a payment of 200 give 300.
                            double newDue = data.optDouble("balance", due - amt);
                            act.toastLong(Lang.t(act, "supplier_pay_done") + Ui.money(newDue));
                            if (cb != null) cb.onDone(newDue);
                        }
                        @Override public void onErr(String e) { act.hideProgress(); act.toastLong(e); }
                    });
                }).show();
    }
}
