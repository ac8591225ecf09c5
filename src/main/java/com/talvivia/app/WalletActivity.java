/*
 * Staff screen for a customer wallet. A customer id is typed in and the View button loads that
 * customer's balance and transaction history from wallet.php. A successful balance load also draws
 * a top-up form under the balance. A successful top-up reloads both balance and history.
 * customerId is set only by that button and is shared by every request. Owners get an extra button
 * that shows the total wallet liability in a dialog. Server replies arrive through ApiClient
 * callbacks that rebuild the balanceBox and historyBox containers.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer wallet management (wallet.php).
 *
 * Routes:
 *  • ?action=balance&customer_id=  → {balance}
 *  • ?action=topup   POST {customer_id, amount, method?}
 *  • ?action=transactions&customer_id= → {transactions|items:[{type,amount,date|created_at}]}
 *  • ?action=liability (owner only) → {total_liability}
 */
public class WalletActivity extends BaseActivity {

    private EditText etCustomer;
    private LinearLayout balanceBox;
    private LinearLayout historyBox;
    /**
     * 0 means no customer has been loaded yet. Every request URL and top-up body uses the current
     * value.
     */
    private long customerId = 0;
    /**
     * Cached from the latest balance reply. It serves as the fallback for the post-top-up toast
     * when the server omits balance.
     */
    private double balance = 0;
    /** Bumped by each history request so that only the latest reply fills historyBox. */
    private int historySeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaffold(Lang.t(this, "wallet_title"), true, false);

        etCustomer = Ui.etNum(this, Lang.t(this, "wallet_choose_customer"));
        body.addView(Ui.labeledField(this, Lang.t(this, "quotation_customer"), etCustomer));
        Button bLoad = Ui.btn(this, Lang.t(this, "v351_view"), true);
        bLoad.setOnClickListener(v -> {
            // Text that does not parse falls back to 0, which the next check rejects before any
            // request is sent.
            customerId = Ui.parseInt(etCustomer.getText().toString(), 0);
            if (customerId <= 0) { toastLong(Lang.t(this, "wallet_no_customer")); return; }
            // The two requests run independently, and each clears only its own container.
            loadBalance();
            loadHistory();
        });
        body.addView(bLoad, Ui.matchWrap(4));

        body.addView(Ui.spacer(this, 10));
        balanceBox = new LinearLayout(this); balanceBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(balanceBox);
        historyBox = new LinearLayout(this); historyBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(historyBox);

        // Owner status is read once, when the screen is created.
        if (Prefs.isOwner(this)) {
            Button bLiab = Ui.btn(this, Lang.t(this, "wallet_liability"), false);
            bLiab.setOnClickListener(v -> loadLiability());
            body.addView(bLiab, Ui.matchWrap(4));
        }
    }

    private void loadBalance() {
        // A loading placeholder shows until the reply clears the box.
        balanceBox.removeAllViews();
        balanceBox.addView(Ui.tv(this, Lang.t(this, "v351_load"), 14, Ui.MUTED, false));
        ApiClient.getWithCode(this, "wallet.php?action=balance&customer_id=" + customerId,
                (code, data, err, offline) -> {
                    balanceBox.removeAllViews();
                    // On failure only the error is shown and no top-up form is drawn, so a top-up
                    // needs a successful balance load first.
                    if (code != 200 || data == null) {
                        balanceBox.addView(Ui.tv(this, err == null ? "" : err, 14, Ui.RED, false));
                        return;
                    }
                    balance = data.optDouble("balance", 0);
                    LinearLayout c = Ui.card(this);
                    c.addView(Ui.tv(this, Lang.t(this, "wallet_balance") + ": "
                            + Ui.money(balance), 17, Ui.GREEN, true));
                    balanceBox.addView(c);
                    // The form is added after the balance card. Each load clears the box first, so
                    // only one form exists at a time.
                    renderTopup();
                });
    }

    private void renderTopup() {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "wallet_topup"), 15, Ui.INK, true));
        EditText etAmt = Ui.etNum(this, Lang.t(this, "wallet_amount"));
        c.addView(etAmt);
        EditText etMethod = Ui.et(this, Lang.t(this, "wallet_method"));
        c.addView(etMethod);
        Button bTop = Ui.btn(this, Lang.t(this, "wallet_topup"), true);
        bTop.setOnClickListener(v -> {
            // Text that does not parse becomes 0 and fails validTopup. The toast then shows the
            // amount label as its message.
            double amt = Ui.parseDouble(etAmt.getText().toString(), 0);
            if (!V351Logic.validTopup(amt)) { toastLong(Lang.t(this, "wallet_amount")); return; }
            JSONObject body = new JSONObject();
            try {
                body.put("customer_id", customerId);
                body.put("amount", amt);
                String m = etMethod.getText().toString().trim();
                // The method is sent only when it is non-empty after trimming.
                if (!m.isEmpty()) body.put("method", m);
            } catch (Throwable ignored) {}
            // Every reply path hides this progress first.
            showProgress(Lang.t(this, "saving"));
            ApiClient.postWithCode(this, "wallet.php?action=topup", body,
                    (code, data, err, offline) -> {
                        hideProgress();
                        if (code == 200 && data != null) {
                            // Example: with a cached balance of 100 and a reply without balance, a
                            // top-up of 25 shows 125. loadBalance then refetches the server's
                            // figure anyway.
                            double newBal = data.optDouble("balance", balance + amt);
                            balance = newBal;
                            toastLong(Lang.t(this, "wallet_topped_up")
                                    + Ui.money(newBal));
                            // Reloading rebuilds both containers, which also replaces this form
                            // with a fresh one.
                            loadBalance();
                            loadHistory();
                        } else toastLong(err == null ? "" : err);
                    });
        });
        c.addView(bTop, Ui.matchWrap(4));
        balanceBox.addView(c);
    }

    private void loadHistory() {
        // The heading goes in first, and the error, the empty message or the rows are appended
        // below it.
        historyBox.removeAllViews();
        historyBox.addView(Ui.tv(this, Lang.t(this, "wallet_history"), 15, Ui.INK, true));
        final int seq = ++historySeq;
        ApiClient.getWithCode(this, "wallet.php?action=transactions&customer_id=" + customerId,
                (code, data, err, offline) -> {
                    if (seq != historySeq) return;
                    if (code != 200 || data == null) {
                        historyBox.addView(Ui.tv(this, err == null ? "" : err, 14, Ui.RED, false));
                        return;
                    }
                    // The list is read from "transactions" first, then from "items".
                    JSONArray arr = data.optJSONArray("transactions");
                    if (arr == null) arr = data.optJSONArray("items");
                    if (arr == null || arr.length() == 0) {
                        historyBox.addView(Ui.tv(this, Lang.t(this, "wallet_history_empty"),
                                14, Ui.MUTED, false));
                        return;
                    }
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject t = arr.optJSONObject(i);
                        if (t == null) continue;
                        LinearLayout row = Ui.row(this);
                        // date and created_at are written back to back, so whichever key is
                        // present shows; an absent key adds "".
                        TextView l = Ui.tv(this, t.optString("type", "") + "  ·  "
                                + t.optString("date", "") + t.optString("created_at", ""),
                                13, Ui.INK, false);
                        // Zero width with weight 1 makes the label take the remaining width, which
                        // pushes the amount to the row's end.
                        l.setLayoutParams(new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        row.addView(l);
                        row.addView(Ui.tv(this, Ui.money(t.optDouble("amount", 0)),
                                14, Ui.INK, true));
                        historyBox.addView(row);
                    }
                });
    }

    private void loadLiability() {
        showProgress(Lang.t(this, "v351_load"));
        // Only owners reach this button. A successful reply shows the amount in a dialog; a
        // failure shows err as a toast, or an empty toast when err is null.
        ApiClient.getWithCode(this, "wallet.php?action=liability", (code, data, err, offline) -> {
            hideProgress();
            if (code == 200 && data != null) {
                double l = data.optDouble("total_liability", 0);
                new AlertDialog.Builder(this)
                        .setTitle(Lang.t(this, "wallet_liability"))
                        .setMessage(Lang.t(this, "wallet_liability") + ": " + Ui.money(l))
                        .setPositiveButton(Lang.t(this, "ok_btn"), null).show();
            } else toastLong(err == null ? "" : err);
        });
    }
}
