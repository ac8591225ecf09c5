/*
 * Shows one installment plan fetched by id, with its customer, totals and per-entry schedule, and
 * lets a user with the installments permission record a payment against an entry. load fetches
 * through ApiClient.getCached, and render rebuilds the whole body from the response. showPayDialog
 * posts a payment, or queues it in SyncEngine when the device is offline or the post hits a
 * network error. After a successful post, a returned receipt opens InstReceiptActivity, and load
 * runs again so the balances refresh.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** تفاصيل خطة أقساط + جدول الدفعات + تسجيل دفعة (تحت صلاحية installments). */
public class InstallmentDetailActivity extends BaseActivity {
    public static final String EXTRA_ID = "plan_id";
    /**
     * Stays 0 when the extra is missing, and the request is still sent with id=0.
     */
    private long planId = 0;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        planId = getIntent()==null ? 0 : getIntent().getLongExtra(EXTRA_ID, 0);
        scaffold(Lang.t(this, "ax_7ea4c99c"), true, false);
        load();
    }

    private void load() {
        showProgress(Lang.t(this, "ax_a2a767e8"));
        ApiClient.getCached(this, "installment.php?id=" + planId, 60000, new ApiClient.CachedCb() {
            // A response served from cache triggers a toast built from its age before the data is
            // drawn.
            @Override public void onOk(JSONObject d, boolean cached, long age) { hideProgress();
                if (cached) toastLong(SyncEngine.staleCaption(InstallmentDetailActivity.this, age));
                render(d); }
            // On failure the body is replaced by the error message in red.
            @Override public void onErr(String m) { hideProgress(); body.removeAllViews();
                body.addView(Ui.tv(InstallmentDetailActivity.this, m, 15, Ui.RED, false)); }
        });
    }

    private void render(JSONObject d) {
        // Clearing first lets load run again after a payment without duplicating views. A response
        // without "plan" leaves the body empty.
        body.removeAllViews();
        JSONObject plan = d.optJSONObject("plan"), customer = d.optJSONObject("customer"), t = d.optJSONObject("totals");
        if (plan == null) return;
        View h = Ui.card(this); LinearLayout c = (LinearLayout) h;
        if (customer != null) c.addView(Ui.tv(this, "👤 " + customer.optString("name", "") + "  ·  "
                + customer.optString("mobile", ""), 16, Ui.GREEN, true));
        c.addView(Ui.tv(this, Lang.t(this, "ax_fde3461a") + plan.optLong("sale_id", 0) + Lang.t(this, "ax_1cc15dcc") + plan.optString("start_date", ""), 13, Ui.MUTED, false));
        c.addView(Ui.tv(this, Lang.t(this, "ax_da968ed7") + Ui.money(plan.optDouble("total", 0)) + "  ·  "
                + plan.optInt("installments_count", 0) + Lang.t(this, "ax_0506b787") + plan.optInt("interval_days", 0) + Lang.t(this, "ax_5f24eff3"), 13, Ui.INK, false));
        String note = plan.optString("note", "");
        // Also skips the literal text "null", which optString returns for a JSON null value.
        if (!note.isEmpty() && !"null".equals(note)) c.addView(Ui.tv(this, Lang.t(this, "ax_db8cc7be") + note, 13, Ui.MUTED, false));
        if (t != null) {
            boolean done = t.optBoolean("done", false), overdue = t.optBoolean("overdue", false);
            c.addView(Ui.tv(this, Lang.t(this, "ax_9d6e1faf") + Ui.money(t.optDouble("paid", 0))
                    + Lang.t(this, "ax_bfd64088") + Ui.money(t.optDouble("remaining", 0)), 15, Ui.INK, true));
            // done takes precedence over overdue. Both the overdue and the pending text append
            // next_due, and the red color depends only on overdue.
            String status = done ? Lang.t(this, "ax_56aaafe8")
                : overdue ? Lang.t(this, "ax_1b9eed82") + t.optString("next_due", "")
                : Lang.t(this, "ax_27f2968b") + t.optString("next_due", "");
            c.addView(Ui.tv(this, status, 13, overdue ? Ui.RED : Ui.GREEN, true));
        }
        body.addView(h); body.addView(Ui.spacer(this, 10));
        body.addView(Ui.tv(this, Lang.t(this, "ax_a984bc7d"), 16, Ui.GREEN, true));

        JSONArray entries = d.optJSONArray("entries");
        if (entries != null) for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i); if (e == null) continue;
            View row = Ui.card(this); LinearLayout r = (LinearLayout) row;
            double rem = e.optDouble("remaining", 0);
            String status = e.optString("status", "");
            r.addView(Ui.tv(this, Lang.t(this, "ax_0fb4a05c") + e.optInt("seq", 0) + Lang.t(this, "ax_9f7cf929") + e.optString("due_date", "")
                    + "  ·  " + status, 14, Ui.INK, true));
            r.addView(Ui.tv(this, Lang.t(this, "ax_979ae41b") + Ui.money(e.optDouble("amount", 0))
                    + Lang.t(this, "ax_a1471061") + Ui.money(e.optDouble("paid_amount", 0))
                    + Lang.t(this, "ax_bfd64088") + Ui.money(rem), 13, Ui.MUTED, false));
            // The pay button appears only for entries that still have a balance and only when the
            // stored permission includes installments.
            if (rem > 0 && Prefs.hasPerm(this, "installments")) {
                Button pay = Ui.btn(this, Lang.t(this, "ax_0c4933d4"), true);
                pay.setOnClickListener(v -> showPayDialog(e));
                r.addView(pay, Ui.matchWrap(4));
            }
            r.setLayoutParams(Ui.matchWrap(4)); body.addView(r);
        }
    }

    private void showPayDialog(JSONObject entry) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this,16), Ui.dp(this,12), Ui.dp(this,16), Ui.dp(this,8));
        final EditText et = Ui.etNum(this, Lang.t(this, "ax_15aceb7f"));
        // Pre-filled with the entry's full remaining balance.
        et.setText(Ui.num(entry.optDouble("remaining", 0))); box.addView(et);
        new AlertDialog.Builder(this).setTitle(Lang.t(this, "ax_15985251") + entry.optInt("seq", 0)).setView(box)
            .setNegativeButton(Lang.t(this, "ax_ca21daf1"), null)
            .setPositiveButton(Lang.t(this, "ax_7a23ee12"), (d, w) -> {
            // Unparseable input becomes 0, and it is rejected along with zero and negative
            // amounts. The dialog still closes.
            double amt = Ui.parseDouble(et.getText().toString(), 0);
            if (amt <= 0) { toastLong(Lang.t(this, "ax_9902dea8")); return; }
            JSONObject body = new JSONObject();
            // Errors from put are ignored, so the payload can lack fields only if put throws.
            try { body.put("plan_id", planId); body.put("entry_id", entry.optLong("id", 0)); body.put("amount", amt); } catch (Throwable ignored) {}
            // When offline, the payment is queued with a label plus the formatted amount, and
            // nothing is posted now.
            if (!ApiClient.isOnline(this)) {
                SyncEngine.enqueueAndKick(this, "installment_pay", body, Lang.t(this, "ax_c45b1a3f") + Ui.money(amt));
                toastLong(Lang.t(this, "offline_saved")); return;
            }
            showProgress(Lang.t(this, "ax_11d25471"));
            ApiClient.postEx(this, "installment_pay.php", body, new ApiClient.CbEx() {
                @Override public void onOk(JSONObject resp) { hideProgress();
                    // The receipt screen opens only when the response carries a "receipt" object.
                    // load runs either way.
                    JSONObject r = resp.optJSONObject("receipt");
                    if (r != null) {
                        Intent ri = new Intent(InstallmentDetailActivity.this, InstReceiptActivity.class);
                        ri.putExtra(InstReceiptActivity.EXTRA_RECEIPT, r.toString());
                        startActivity(ri);
                    }
                    load();
                }
                @Override public void onErr(String m, boolean netErr) { hideProgress();
                    // Only network errors are queued for a later retry. Server-side rejections
                    // show their message and are dropped.
                    if (netErr) { SyncEngine.enqueueAndKick(InstallmentDetailActivity.this, "installment_pay", body, Lang.t(InstallmentDetailActivity.this, "ax_c45b1a3f") + Ui.money(amt));
                        toastLong(Lang.t(InstallmentDetailActivity.this, "offline_saved"));
                    } else toastLong(m);
                }
            });
        }).show();
    }
}
