/*
 * Shows an owner-only payroll screen for one "yyyy-MM" month. Arrow buttons step the month, and
 * each step refetches that month from the payroll endpoint into one vertical list. The reply is
 * shown as a summary header, a card per staff row and an optional payment history. Unpaid rows
 * carry an editable amount and a pay button; a successful POST reloads the month, so the row
 * redraws as paid. The period field is the shared state: load, render and doPay read it, and only
 * onCreate and shiftMonth write it.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayrollActivity extends BaseActivity {

    private String period;
    private LinearLayout listBox;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-owners are turned away before any view is built, and the return keeps the rest of
        // onCreate from running after finish().
        if (!Prefs.isOwner(this)) { toastLong(Lang.t(this, "no_perm")); finish(); return; }

        scaffold("💵 " + Lang.t(this, "payroll_title"), true, true);
        // Locale.US keeps the digits ASCII, which shiftMonth relies on when it parses the string
        // back with substring and parseInt.
        period = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());

        LinearLayout nav = Ui.row(this);
        Button prev = Ui.btn(this, "◀", false);
        prev.setOnClickListener(v -> { shiftMonth(-1); load(); });
        nav.addView(prev);
        Button next = Ui.btn(this, "▶", false);
        next.setOnClickListener(v -> { shiftMonth(1); load(); });
        nav.addView(next);
        body.addView(nav);
        body.addView(Ui.spacer(this, 8));

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        load();
    }

    private void shiftMonth(int delta) {
        try {
            Calendar c = Calendar.getInstance();
            // The month is turned into Calendar's zero-based form by subtracting 1, and the day is
            // pinned to 1, which every month has, so running on the 31st cannot roll a 30-day
            // month into the next one before the add.
            c.set(Integer.parseInt(period.substring(0, 4)),
                    Integer.parseInt(period.substring(5, 7)) - 1, 1);
            c.add(Calendar.MONTH, delta);
            // This is reached only if parsing succeeded; any failure is swallowed and leaves
            // period as it was, so the following load() refetches the same month.
            period = new SimpleDateFormat("yyyy-MM", Locale.US).format(c.getTime());
        } catch (Throwable ignored) {}
    }

    /**
     * Every load shows a progress indicator that both callbacks hide, and on error the whole list
     * is replaced by the message in red.
     */
    private void load() {
        showProgress(Lang.t(this, "loading"));
        ApiClient.get(this, "payroll.php?period=" + period, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) { hideProgress(); render(data); }
            @Override public void onErr(String err) {
                hideProgress(); listBox.removeAllViews();
                listBox.addView(Ui.tv(PayrollActivity.this, err, 14, Ui.RED, false));
            }
        });
    }

    private void render(final JSONObject data) {
        listBox.removeAllViews();
        // The header prefers the period echoed by the server and falls back to the local one; days
        // defaults to 0 when absent.
        listBox.addView(Ui.tv(this, Lang.t(this, "payroll_month") + ": "
                        + Ui.digits(this, data.optString("period", period))
                        + "  ·  " + Lang.t(this, "payroll_present") + "/"
                        + data.optInt("days", 0) + " " + Lang.t(this, "report_qty_lbl"),
                15, Ui.GREEN, true));

        JSONArray rows = data.optJSONArray("rows");
        // A missing or empty rows array shows the empty state, while non-object entries inside a
        // non-empty array are skipped silently.
        if (rows == null || rows.length() == 0) {
            listBox.addView(Ui.emptyState(this, Lang.t(this, "payroll_no_staff"), ""));
        } else {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                if (r != null) listBox.addView(payRow(r));
            }
        }

        // History.
        JSONArray hist = data.optJSONArray("history");
        if (hist != null && hist.length() > 0) {
            listBox.addView(Ui.spacer(this, 12));
            listBox.addView(Ui.tv(this, Lang.t(this, "payroll_history"), 16, Ui.GREEN, true));
            for (int i = 0; i < hist.length(); i++) {
                JSONObject h = hist.optJSONObject(i);
                if (h != null) listBox.addView(Ui.tv(this, h.optString("name", "") + " — "
                                + Ui.money(h.optDouble("amount", 0)) + "  ·  "
                                + Ui.digits(this, h.optString("pay_date", ""))
                                + " (" + Ui.digits(this, h.optString("period", "")) + ")",
                        13, Ui.INK, false));
            }
        }
    }

    private View payRow(final JSONObject r) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, r.optString("name", ""), 16, Ui.INK, true));
        card.addView(Ui.tv(this,
                Lang.t(this, "payroll_present") + ": "
                        + Ui.num(r.optInt("present_days", 0)) + "/"
                        + Ui.num(r.optInt("elapsed_days", 0))
                        + "  ·  " + Lang.t(this, "payroll_absent") + ": "
                        + Ui.num(r.optInt("absent_days", 0))
                        + "  ·  " + Lang.t(this, "report_profit_lbl") + " "
                        + Ui.money(r.optDouble("deduction", 0)),
                13, Ui.MUTED, false));
        card.addView(Ui.tv(this,
                Lang.t(this, "payroll_payable") + ": "
                        + Ui.money(r.optDouble("payable", 0)), 15, Ui.GREEN, true));

        // isNull is true both for an absent key and for an explicit JSON null, so any non-null
        // paid value, even 0, shows the paid line instead of the pay form.
        if (!r.isNull("paid")) {
            card.addView(Ui.tv(this, "✅ " + Lang.t(this, "payroll_paid") + ": "
                            + Ui.money(r.optDouble("paid", 0))
                            + " (" + Ui.digits(this, r.optString("paid_date", "")) + ")",
                    13, Ui.GREEN, false));
        } else {
            final EditText amt = Ui.etNum(this, Lang.t(this, "payroll_payable") + " (৳)");
            // The amount box is prefilled with payable, so the default action pays the computed
            // figure, though the owner may edit it first.
            amt.setText(Ui.num(r.optDouble("payable", 0)));
            card.addView(Ui.spacer(this, 6));
            card.addView(amt);
            Button pay = Ui.btn(this, "💵 " + Lang.t(this, "payroll_pay"), true);
            pay.setOnClickListener(v -> {
                // Unparseable text falls back to 0, which the next check rejects along with
                // negative amounts.
                double a = Ui.parseDouble(amt.getText().toString(), 0);
                if (a <= 0) { toastLong(Lang.t(this, "amount_needed")); return; }
                doPay(r.optLong("user_id", 0), a);
            });
            card.addView(Ui.spacer(this, 6));
            card.addView(pay, Ui.matchWrap(4));
        }

        card.setLayoutParams(Ui.matchWrap(4));
        return card;
    }

    private void doPay(long userId, double amount) {
        JSONObject j = new JSONObject();
        try {
            j.put("action", "pay");
            j.put("user_id", userId);
            j.put("amount", amount);
            j.put("period", period);
        } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "loading"));
        ApiClient.post(this, "payroll.php", j, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                hideProgress();
                toastLong(Lang.t(PayrollActivity.this, "payroll_paid_msg"));
                load();
            }
            @Override public void onErr(String err) { hideProgress(); toastLong(err); }
        });
    }
}
