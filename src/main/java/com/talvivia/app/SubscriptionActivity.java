/*
 * Shows the shop owner's subscription screen from the subscription.php payload: the current
 * package and shop usage, where to send payment, the plans on offer, recent payment requests and
 * past subscriptions. onCreate gates the screen to owners, then load fetches the payload through
 * the cache and render rebuilds everything inside listBox from scratch on each response. render
 * also stores the payout number, payout method and gateway flags in fields, which planCard reads
 * during the same pass and showBuyDialog reads later on click. A plan can be bought two ways: a
 * manual request (payment number plus transaction id) posted to subscription_request.php, followed
 * by a reload, or a bKash/Nagad checkout whose URL comes from gateway_start.php and opens in a
 * browser.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subscription/Packages screen.
 *  - Current package (plan, days left, expiry)
 *  - Expired/active status
 *  - Available packages list (Owner only can buy)
 *  - Payment request form (Owner): payment number + transaction id
 *  - Recent requests history
 */
public class SubscriptionActivity extends BaseActivity {

    /**
     * Container for all rendered content. Views are added only here, so clearing it at the start
     * of render or onErr removes the previous output.
     */
    private LinearLayout listBox;
    /** Owner payment receive info from subscription.php (fallback). */
    private String payNumRecv = "", payMethodRecv = "";
    /** Which gateway (bKash/Nagad) is ON — decides the pay buttons. */
    private boolean gwBkash = false, gwNagad = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-owners are turned away before any view is built or any request is sent.
        if (!Prefs.isOwner(this)) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        scaffold("💎 " + Lang.t(this, "subscription"), true, true);

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        load();
    }

    private void load() {
        // The 60,000 ms argument goes to ApiClient's cache. The callback reports whether the data
        // is stale and how old it is, so cached data can render while flagged as old.
        ApiClient.getCached(this, "subscription.php", 60_000L, new ApiClient.CachedCb() {
            @Override public void onOk(JSONObject data, boolean stale, long ageMs) {
                render(data, stale, ageMs);
            }
            // An error replaces whatever was shown with a single red message line.
            @Override public void onErr(String err) { listBox.removeAllViews(); listBox.addView(Ui.tv(SubscriptionActivity.this, err, 14, Ui.RED, false)); }
        });
    }

    private void render(JSONObject data, boolean stale, long ageMs) {
        // Every call starts from an empty container, so a second response (for example after a
        // purchase request) replaces the screen instead of appending to it.
        listBox.removeAllViews();
        // Stale cached data is shown with an age caption above everything else, rather than being
        // hidden.
        if (stale) listBox.addView(Ui.tv(this, SyncEngine.staleCaption(this, ageMs), 12, 0xFFEF6C00, false));
        JSONObject cur = data.optJSONObject("current");

        // ---- Current package card ----
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, "💎 " + Lang.t(this, "current_package"), 16, Ui.GREEN, true));
        // A missing or empty "current" object falls through to the no-package message.
        if (cur != null && cur.length() > 0) {
            // Only the exact status string "expired" selects the red label. Any other value,
            // including a missing one, shows the green label.
            boolean expired = "expired".equals(cur.optString("status", ""));
            card.addView(Ui.tv(this, cur.optString("plan_name", ""), 17, Ui.INK, true));
            card.addView(Ui.tv(this, Lang.t(this, expired ? "ax_91e4d553" : "ax_49199e61"), 13, expired ? Ui.RED : Ui.GREEN, true));
            // starts_at/expires_at, falling back to start_date/end_date
            String sd = cur.optString("starts_at", cur.optString("start_date", "")),
                   ed = cur.optString("expires_at", cur.optString("end_date", ""));
            // The price, days, start date and end date are combined into one line. Missing numbers
            // show as 0 and missing dates as empty text.
            card.addView(Ui.tv(this, Lang.t(this, "ax_88ccd828") + Ui.money(cur.optDouble("price", 0)) + Lang.t(this, "ax_888f90a8") + cur.optInt("days", 0) + Lang.t(this, "ax_d07565e7") + sd + Lang.t(this, "ax_c3591ede") + ed, 13, Ui.MUTED, false));
            // Shown only when the key exists. opt returns the raw value, so a number or a string
            // prints as-is.
            if (cur.has("days_left")) card.addView(Ui.tv(this, Lang.t(this, "ax_2c7a4b7a") + cur.opt("days_left") + Lang.t(this, "ax_364421a3"), 13, Ui.INK, true));
        } else {
            card.addView(Ui.tv(this, Lang.t(this, "ax_12e4ed31"), 14, Ui.MUTED, false));
        }
        // Shop usage (shop_count / shop_limit) on the current package.
        JSONObject shop = data.has("shop_limit") ? data : null;
        // Shop usage is read from the top level of the payload, not from "current". The row
        // appears only when shop_limit is present.
        if (shop != null) {
            // For example, shop_count 2 and shop_limit 3 give "2/3". In Bengali mode the digits
            // are converted and a Bengali suffix is appended on the next line.
            String txt = shop.optInt("shop_count", 0) + "/" + shop.optInt("shop_limit", 1);
            if (Lang.isBn(this)) txt = Ui.toBnDigits(txt);
            card.addView(Ui.tv(this, "🏪 " + Lang.t(this, "shops_used") + ": " + txt + (Lang.isBn(this) ? "টি" : ""), 14, Ui.INK, true));
        }
        listBox.addView(card);
        listBox.addView(Ui.spacer(this, 10));

        // ---- ON gateways + fallback Owner payout (number + method) ----
        payNumRecv = data.optString("payment_number", "");
        payMethodRecv = data.optString("payment_method", "");
        // The gateway flags must be set before the plan loop below, because planCard reads them to
        // decide which pay buttons to add. A missing "gateway" object turns both off.
        JSONObject gw = data.optJSONObject("gateway");
        gwBkash = gw != null && gw.optBoolean("bkash", false);
        gwNagad = gw != null && gw.optBoolean("nagad", false);
        // compose returns null when there is nothing to show, and the unset message is rendered
        // instead.
        String recvLine = RecvPay.compose(payNumRecv, payMethodRecv, Lang.t(this, "recv_pay_title"));
        if (recvLine != null) {
            LinearLayout row = Ui.card(this);
            row.addView(Ui.tv(this, "💳 " + recvLine, 16, Ui.GREEN, true));
            listBox.addView(row); listBox.addView(Ui.spacer(this, 10));
        } else {
            listBox.addView(Ui.tv(this, Lang.t(this, "recv_pay_unset"), 13, Ui.MUTED, false));
            listBox.addView(Ui.spacer(this, 10));
        }

        // ---- Package list ----
        listBox.addView(Ui.tv(this, Lang.t(this, "packages"), 16, Ui.GREEN, true));
        JSONArray plans = data.optJSONArray("plans");
        // Null array entries are skipped silently.
        if (plans != null) for (int i = 0; i < plans.length(); i++) {
            JSONObject p = plans.optJSONObject(i);
            if (p != null) listBox.addView(planCard(p));
        }
        // The empty message covers both a missing array and an empty one.
        if (plans == null || plans.length() == 0)
            listBox.addView(Ui.tv(this, Lang.t(this, "ax_47d3eb04"), 14, Ui.MUTED, false));

        // ---- Recent requests ----
        JSONArray reqs = data.optJSONArray("requests");
        // The whole section, including its heading, is omitted when there are no requests.
        if (reqs != null && reqs.length() > 0) {
            listBox.addView(Ui.spacer(this, 10));
            listBox.addView(Ui.tv(this, Lang.t(this, "ax_6f98760f") + Lang.t(this, "history"), 16, Ui.GREEN, true));
            for (int i = 0; i < reqs.length(); i++) {
                JSONObject r = reqs.optJSONObject(i); if (r == null) continue;
                LinearLayout rc = Ui.card(this);
                rc.addView(Ui.tv(this, r.optString("plan_name", ""), 14, Ui.INK, true));
                // The payer number and transaction id are shown exactly as the server returned
                // them.
                rc.addView(Ui.tv(this, Lang.t(this, "ax_950b2d03") + r.optString("payment_number", "") + "  ·  TrxID: " + r.optString("transaction_id", ""), 12, Ui.MUTED, false));
                rc.addView(Ui.tv(this, statusLabel(r.optString("status", "")) + "  ·  " + r.optString("created_at", ""), 13, Ui.MUTED, false));
                rc.setLayoutParams(Ui.matchWrap(4));
                listBox.addView(rc);
            }
        }
        // Subscription history — plan, price, status and date range, one card each.
        // Shown after the recent-requests block.
        JSONArray hist = data.optJSONArray("history");
        // Each entry uses the same start/expiry key fallback as the current-package card.
        if (hist != null && hist.length() > 0) {
            listBox.addView(Ui.spacer(this, 10));
            listBox.addView(Ui.tv(this, Lang.t(this, "ax_43437207") + Lang.t(this, "history"), 16, Ui.GREEN, true));
            for (int i = 0; i < hist.length(); i++) {
                JSONObject h = hist.optJSONObject(i); if (h == null) continue;
                String sd = h.optString("starts_at", h.optString("start_date", ""));
                String ed = h.optString("expires_at", h.optString("end_date", ""));
                LinearLayout hc = Ui.card(this);
                hc.addView(Ui.tv(this, h.optString("plan_name", "") + " — " + Ui.money(h.optDouble("price", 0)) + "  ·  " + statusLabel(h.optString("status", "")), 13, Ui.INK, false));
                hc.addView(Ui.tv(this, sd + " → " + ed, 12, Ui.MUTED, false));
                hc.setLayoutParams(Ui.matchWrap(4));
                listBox.addView(hc);
            }
        }
    }

    /**
     * Opens SupportActivity. The View parameter lets it serve as a click-listener method
     * reference.
     */
    private void openSupport(View v) { startActivity(new Intent(this, SupportActivity.class)); }

    /**
     * Maps the three known request statuses to localized labels. Any other value, including an
     * empty string, is returned unchanged.
     */
    private String statusLabel(String s) {
        if ("pending".equals(s)) return Lang.t(this, "ax_ca0e079d");
        if ("approved".equals(s)) return Lang.t(this, "ax_4cce09e8");
        if ("rejected".equals(s)) return Lang.t(this, "ax_ca21daf1");
        return s;
    }

    /**
     * Builds one plan card. Owners also get a manual buy button plus one pay button for each
     * gateway flag that render enabled.
     */
    private View planCard(JSONObject p) {
        LinearLayout c = Ui.card(this);
        boolean isCurrent = p.optBoolean("is_current", false);
        c.addView(Ui.tv(this, p.optString("name", "") + (isCurrent ? Lang.t(this, "ax_2f1a3b20") : ""), 16, Ui.INK, true));
        c.addView(Ui.tv(this, Ui.money(p.optDouble("price", 0)) + Lang.t(this, "ax_888f90a8") + p.optInt("days", 0) + Lang.t(this, "ax_364421a3"), 14, Ui.GREEN, true));
        c.addView(Ui.tv(this, "🏪 " + Lang.t(this, "max_shops") + ": " + p.optInt("max_shops", 1), 13, Ui.MUTED, false));
        String desc = p.optString("description", "");
        // org.json's optString turns a JSON null into the text "null", so that text is filtered
        // out along with empty descriptions.
        if (!desc.isEmpty() && !"null".equals(desc)) c.addView(Ui.tv(this, desc, 13, Ui.MUTED, false));
        // A plan-specific receive number is shown on the plan card
        String rn = p.optString("payment_number", "");
        // Only plans carrying their own receive number show a payment line. Even then, compose may
        // return null, and nothing is added.
        if (RecvPay.has(rn)) {
            String rl = RecvPay.compose(rn, p.optString("payment_method", ""), Lang.t(this, "recv_pay_title"));
            if (rl != null) c.addView(Ui.tv(this, "💳 " + rl, 13, Ui.GREEN, true));
        }

        // This repeats the owner check from onCreate, so the buttons follow Prefs at the time the
        // card is built.
        if (Prefs.isOwner(this)) {
            Button buy = Ui.btn(this, Lang.t(this, "buy_package"), true);
            // The lambda captures this plan's JSON object, so the dialog shows this plan's name
            // and id.
            buy.setOnClickListener(v -> showBuyDialog(p));
            c.addView(Ui.spacer(this, 6));
            c.addView(buy, Ui.matchWrap(4));
            // A "Pay via bKash/Nagad" button per ON gateway → gateway_start.php
            // → opens the hosted pay page in the browser.
            if (gwBkash) {
                Button gb = Ui.btn(this, "🩷 " + Lang.t(this, "sub_pay_bkash"), false);
                gb.setOnClickListener(v -> startGateway(p, "bkash"));
                c.addView(Ui.spacer(this, 6)); c.addView(gb, Ui.matchWrap(4));
            }
            if (gwNagad) {
                Button gn = Ui.btn(this, "🧡 " + Lang.t(this, "sub_pay_nagad"), false);
                gn.setOnClickListener(v -> startGateway(p, "nagad"));
                c.addView(Ui.spacer(this, 6)); c.addView(gn, Ui.matchWrap(4));
            }
        }
        c.setLayoutParams(Ui.matchWrap(4));
        return c;
    }

    /** bKash/Nagad checkout — asks the server for a payment URL and opens it. */
    private void startGateway(JSONObject p, String provider) {
        // Offline taps stop here, before a progress indicator is shown or a request is built.
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this, "internet_needed")); return; }
        JSONObject body = new JSONObject();
        // A missing plan id is sent as 0. A failure while filling the body is ignored and the
        // request is still posted.
        try { body.put("plan_id", p.optLong("id", 0)); body.put("provider", provider); } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "loading"));
        ApiClient.post(this, "gateway_start.php", body, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                hideProgress();
                String url = data.optString("payment_url", "");
                // A successful response without payment_url is treated as a gateway failure.
                if (url.isEmpty()) { toastLong(Lang.t(SubscriptionActivity.this, "sub_gateway_failed")); return; }
                // The hosted page opens in whatever app handles ACTION_VIEW for the URL. Any
                // failure to start it shows a toast instead of crashing.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Throwable t) { toastLong(Lang.t(SubscriptionActivity.this, "browser_open_failed")); }
            }
            // Progress is hidden on both paths so the indicator never stays up.
            @Override public void onErr(String err) { hideProgress(); toastLong(err); }
        });
    }

    private void showBuyDialog(JSONObject plan) {
        // The offline message is built from two localized pieces. No dialog opens while offline.
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this, "internet_needed") + Lang.t(this, "ax_4df5f2ab")); return; }

        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        // Show which number to pay — a plan-specific number takes priority over the global one
        String payNumSel = payNumRecv, payMethodSel = payMethodRecv;
        String rn = plan.optString("payment_number", "");
        // A plan-specific number replaces the global one, and its method is taken from the plan
        // even if that method is blank. A plan without its own number uses the payout details
        // saved by render.
        if (RecvPay.has(rn)) { payNumSel = rn; payMethodSel = plan.optString("payment_method", ""); }
        // If dialogLine returns null, the dialog shows only the two input fields.
        String recvLine = RecvPay.dialogLine(payNumSel, payMethodSel, Lang.t(this, "recv_pay_dialog"));
        if (recvLine != null) { box.addView(Ui.tv(this, "💳 " + recvLine, 14, Ui.GREEN, true)); box.addView(Ui.spacer(this, 8)); }

        EditText etPayNum = Ui.et(this, Lang.t(this, "ax_e31d7e9d")); box.addView(etPayNum);
        EditText etTx = Ui.et(this, Lang.t(this, "ax_4272b243")); box.addView(etTx);

        // The dialog is built anew on every tap, and its fields start empty each time.
        new AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "buy_package") + " — " + plan.optString("name", ""))
            .setView(box)
            .setNegativeButton(Lang.t(this, "cancel"), null)
            .setPositiveButton(Lang.t(this, "ax_d7b5f8df"), (d, w) -> {
                String pn = etPayNum.getText().toString().trim();
                String tx = etTx.getText().toString().trim();
                // AlertDialog's positive button dismisses the dialog anyway, so after this toast
                // the owner must reopen it to try again.
                if (pn.isEmpty() || tx.isEmpty()) { toastLong(Lang.t(this, "ax_d7df3486")); return; }
                JSONObject body = new JSONObject();
                try { body.put("plan_id", plan.optLong("id", 0));
                      body.put("payment_number", pn); body.put("transaction_id", tx); } catch (Throwable ignored) {}
                showProgress(Lang.t(this, "ax_413d81db"));
                // The request body carries the plan id plus the trimmed payer number and
                // transaction id.
                ApiClient.post(this, "subscription_request.php", body, new ApiClient.Cb() {
                    @Override public void onOk(JSONObject data) {
                        // After a successful submit, load runs again so the screen re-renders from
                        // subscription.php.
                        hideProgress(); toastLong(Lang.t(SubscriptionActivity.this, "ax_2953c430")); load();
                    }
                    @Override public void onErr(String err) { hideProgress(); toastLong(err); }
                });
            })
            .show();
    }
}
