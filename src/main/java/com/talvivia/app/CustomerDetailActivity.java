/*
 * Shows one customer's full profile. onCreate reads the id from the intent, and load fetches
 * customer.php; render turns that JSON into a header card, an optional points card, action
 * buttons, and lists of sales, payments and installment plans. Every rebuild clears body first, so
 * reloading after a payment, a restore, a reminder change or a return from another screen never
 * duplicates rows. The scheduled-reminder rows and the due-payment reprint use separate requests
 * that fill in after the main page. The collect-due dialog posts a payment, offers a receipt built
 * from the reply, then reloads the page.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * কাস্টমারের সম্পূর্ণ ইতিহাস—নাম/মোবাইল/ঠিকানা, বাকি, পয়েন্ট, ক্রয়, পেমেন্ট ও কিস্তি।
 * onResume-এ ট্র্যাকিং ফ্ল্যাগ দিয়ে রিফ্রেশ।
 */
public class CustomerDetailActivity extends BaseActivity {

    /**
     * Key under which callers put the customer id as a long; getLongExtra reads it back with 0 as
     * the default.
     */
    public static final String EXTRA_ID = "customer_detail_id";

    /**
     * Id of the customer on show. It is set once in onCreate and used by every request and button
     * below; it is 0 when the intent carried none.
     */
    private long customerId = 0;
    /**
     * Lets the first onResume, which follows onCreate's own load, skip reloading; without it the
     * page would be fetched twice at launch.
     */
    private boolean resumedOnce = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A missing intent or extra leaves the id at 0, and that value is still sent to the server
        // as id=0.
        customerId = getIntent() != null ? getIntent().getLongExtra(EXTRA_ID, 0) : 0;
        scaffold(Lang.t(this, "customer_detail_title"), true, false);
        // The first fetch happens here; later fetches come from onResume and from the callbacks of
        // dialogs and buttons.
        load();
    }

    @Override protected void onResume() {
        super.onResume();
        // edit/delete/due-payment থেকে ফেরার পর পেজ রিফ্রেশ
        if (resumedOnce) load();
        // Set after the check, so only the second and later resumes reload.
        resumedOnce = true;
    }

    /**
     * Shows a progress indicator, fetches the customer bundle and hands it to render. On failure
     * it clears the page and shows the error text in red, so stale content from an earlier load
     * disappears as well.
     */
    private void load() {
        showProgress(Lang.t(this, "loading"));
        // One reply feeds every section: customer, balance, purchase_count, lifetime_total,
        // points, sales, payments and plans.
        ApiClient.get(this, "customer.php?id=" + customerId, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                hideProgress();
                render(data);
            }
            @Override public void onErr(String err) {
                hideProgress(); body.removeAllViews();
                body.addView(Ui.tv(CustomerDetailActivity.this, err, 15, Ui.RED, false));
            }
        });
    }

    private void render(JSONObject data) {
        // Clearing first is what lets render run again and again on the same body without stacking
        // copies of the page.
        body.removeAllViews();
        JSONObject customer = data.optJSONObject("customer");
        // With no customer object the page stays empty after the clear; not even the sales or
        // payment lists are drawn.
        if (customer == null) return;

        // This flag decides below whether the collect, reminder, edit and delete buttons appear,
        // or only the archived note and restore button.
        boolean archived = CustomerArchive.isArchived(customer);

        // ── হেডার কার্ড ──
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, customer.optString("name", ""), 19, Ui.GREEN, true));
        card.addView(Ui.tv(this, "📱 " + customer.optString("mobile", ""), 14, Ui.INK, false));
        String address = customer.optString("address", "");
        // The address line is added only when non-empty; a missing key also yields "" through
        // optString.
        if (!address.isEmpty()) card.addView(Ui.tv(this, "🏠 " + address, 13, Ui.MUTED, false));
        if (archived) card.addView(
                Ui.tv(this, "🗄️ " + Lang.t(this, "cust_archived_badge"), 13, 0xFFEF6C00, true));
        // ধনাত্মক ব্যালেন্স = বাকি, ঋণাত্মক = অগ্রিম; শূন্য ছাড়া সব লাল
        double balance = data.optDouble("balance", 0);
        int balColor; String balText;
        // Example: a balance of 250 shows the due label with money(250) in red. A balance of -100
        // shows the advance label with money(100), sign dropped, also in red. A balance of 0 shows
        // the due label with money(0) in green.
        if (balance > 0)      { balColor = Ui.RED;   balText = Lang.t(this, "current_due_lbl") + Ui.money(balance); }
        else if (balance < 0) { balColor = Ui.RED;   balText = Lang.t(this, "advance_lbl") + " " + Ui.money(-balance); }
        else                  { balColor = Ui.GREEN; balText = Lang.t(this, "current_due_lbl") + Ui.money(balance); }
        card.addView(Ui.tv(this, balText, 17, balColor, true));
        // isNull is true for both a missing key and a JSON null, so the credit-limit line shows
        // only when the server sent a value.
        if (!customer.isNull("credit_limit")) {
            card.addView(Ui.tv(this, "💳 " + Lang.t(this, "cust_credit_limit") + ": "
                    + Ui.money(customer.optDouble("credit_limit", 0)), 14, Ui.INK, false));
        }
        int totalPurch = data.optInt("purchase_count", 0);
        // The summary appears only after at least one purchase. In Bengali the count is followed
        // by a Bengali word suffix; otherwise it is followed by "×", then the lifetime total.
        if (totalPurch > 0) {
            card.addView(Ui.tv(this, "🛍 " + Lang.t(this, "purchase_summary") + ": " + totalPurch
                    + (Lang.isBn(this) ? " বার · " : " × · ")
                    + Ui.money(data.optDouble("lifetime_total", 0)), 14, Ui.INK, false));
        }
        body.addView(card);
        body.addView(Ui.spacer(this, 10));

        // ── পয়েন্ট ব্যালেন্স ও ইতিহাস (loyalty চালু থাকলে) ──
        JSONObject pObj = data.optJSONObject("points");
        // The points card is drawn only when the points object exists and its enabled flag is
        // true; a missing flag counts as off.
        if (pObj != null && pObj.optBoolean("enabled", false)) {
            LinearLayout pcard = Ui.card(this);
            pcard.addView(Ui.tv(this, "⭐ " + Lang.t(this, "points_balance_lbl") + ": "
                    + pObj.optInt("balance", 0), 17, 0xFFEF6C00, true));
            JSONArray ph = pObj.optJSONArray("history");
            if (ph != null && ph.length() > 0) {
                pcard.addView(Ui.tv(this, Lang.t(this, "points_history"), 14, Ui.MUTED, true));
                for (int i = 0; i < ph.length(); i++) {
                    // Non-object entries in the history are skipped rather than drawn as blank
                    // lines.
                    JSONObject e = ph.optJSONObject(i); if (e == null) continue;
                    int pt = e.optInt("points", 0);
                    // The kind becomes a translation key with the points_kind_ prefix; a missing
                    // kind falls back to adjust.
                    String kind = Lang.t(this, "points_kind_" + e.optString("kind", "adjust"));
                    // Positive points get an explicit plus sign: 20 gives "+20", -5 gives "-5"
                    // through String.valueOf, and 0 gives "0".
                    String khat = e.optString("date", "") + "  ·  " + kind + "  ·  "
                            + (pt > 0 ? "+" + pt : String.valueOf(pt))
                            + " (" + Ui.money(e.optDouble("taka_value", 0)) + ")";
                    // The sale reference is appended only when the key is present and not null;
                    // has alone would let a JSON null through.
                    if (e.has("sale_id") && !e.isNull("sale_id"))
                        khat += "  ·  #" + e.optLong("sale_id", 0);
                    pcard.addView(Ui.tv(this, khat, 13, Ui.INK, false));
                }
            }
            body.addView(pcard);
            body.addView(Ui.spacer(this, 10));
        }

        // ── বাকি সংগ্রহ + ঋণের স্মরণ + ঐচ্ছিক আগাম অনুস্মারক ──
        if (!archived) {
            // Collect, remind and schedule appear only for a positive balance, meaning a due
            // rather than an advance or zero, and only with the ledger permission.
            if (balance > 0 && Prefs.hasPerm(this, "ledger")) {
                // The collect dialog receives the balance as drawn and this customer object. They
                // are used for the receipt amounts, and the customer object is the fallback when
                // the payment reply lacks one.
                final double finalBalance = balance;
                final JSONObject finalCustomer = customer;
                Button dueBtn = Ui.btn(this, Lang.t(this, "due_collect_btn"), true);
                dueBtn.setOnClickListener(v -> showPaymentDialog(finalBalance, finalCustomer));
                body.addView(dueBtn, Ui.matchWrap(4));
                body.addView(Ui.spacer(this, 6));
                Button remindBtn = Ui.btn(this, "📩 " + Lang.t(this, "due_remind"), false);
                remindBtn.setOnClickListener(v ->
                        DueReminderUi.start(CustomerDetailActivity.this, customerId));
                body.addView(remindBtn, Ui.matchWrap(4));
                body.addView(Ui.spacer(this, 6));
                String custName = customer.optString("name", "");
                Button schedBtn = Ui.btn(this, Lang.t(this, "due_sched_set"), false);
                // Scheduling gets this customer's id and name; its callback reloads the whole page
                // so a new reminder shows up in the reminder section.
                schedBtn.setOnClickListener(v -> DueReminderUi.setReminder(
                        CustomerDetailActivity.this, customerId, custName, null,
                        () -> load()));
                body.addView(schedBtn, Ui.matchWrap(4));
                body.addView(Ui.spacer(this, 6));
            }

            // ── নির্ধারিত স্মরণ; লোড ব্যর্থ হলে কিছুই দেখানো হবে না ──
            if (Prefs.hasPerm(this, "ledger")) {
                // The empty section is placed in body before the asynchronous request, so reminder
                // rows land between the collect buttons and the edit/delete buttons whenever the
                // reply arrives.
                LinearLayout remSection = new LinearLayout(this);
                remSection.setOrientation(LinearLayout.VERTICAL);
                body.addView(remSection);
                loadReminders(remSection);
            }

            // ── সম্পাদনা/মুছে ফেলা ──
            if (Prefs.hasPerm(this, "ledger")) {
                // The edit screen gets the id under its own extra key; returning from it triggers
                // the onResume reload.
                Button editBtn = Ui.btn(this, Lang.t(this, "edit_info_btn"), false);
                editBtn.setOnClickListener(v -> {
                    Intent e = new Intent(CustomerDetailActivity.this, CustomerEditActivity.class);
                    e.putExtra("customer_edit_id", customerId);
                    startActivity(e);
                });
                body.addView(editBtn, Ui.matchWrap(4));
                body.addView(Ui.spacer(this, 6));
                Button delBtn = Ui.btnDanger(this, Lang.t(this, "cust_delete_btn"));
                // Deletion is handed only the id, with no reload callback from this screen.
                delBtn.setOnClickListener(v ->
                        CustomerDeleteUi.confirmAndDelete(CustomerDetailActivity.this, customerId));
                body.addView(delBtn, Ui.matchWrap(4));
            }
        } else {
            // Archived customers get an explanatory note instead of the collect, reminder, edit
            // and delete actions.
            body.addView(Ui.tv(this, Lang.t(this, "cust_archived_note"), 13,
                    Ui.MUTED, false));
            if (Prefs.hasPerm(this, "ledger")) {
                body.addView(Ui.spacer(this, 6));
                Button restoreBtn = Ui.btn(this, Lang.t(this, "cust_restore_btn"), true);
                // Restore is given load as its callback, so the page can rebuild in its active
                // form.
                restoreBtn.setOnClickListener(v ->
                        CustomerDeleteUi.restore(CustomerDetailActivity.this, customerId,
                                CustomerDetailActivity.this::load));
                body.addView(restoreBtn, Ui.matchWrap(4));
            }
        }

        // ── ক্রয়ের রসিদ ──
        JSONArray sales = data.optJSONArray("sales");
        if (sales != null && sales.length() > 0) {
            body.addView(Ui.spacer(this, 10));
            body.addView(Ui.tv(this, "🧾 " + Lang.t(this, "purchase_receipts"), 16, Ui.GREEN, true));
            for (int i = 0; i < sales.length(); i++) {
                // Each iteration declares its own s, so every row's listener opens its own sale.
                JSONObject s = sales.optJSONObject(i); if (s == null) continue;
                LinearLayout row = Ui.card(this);
                // struck হলে শিরোনাম ও বিস্তারিত দুটোতেই কাটা দাগ
                boolean struck = SaleRowState.isStruck(s);
                TextView head = Ui.tv(this,
                        Lang.t(this, "memo_no_prefix") + MemoNo.memoOf(s) + "  ·  " + s.optString("sale_date", "") + "  ·  " +
                        Ui.money(s.optDouble("total", 0)), 14, struck ? Ui.RED : Ui.INK, true);
                row.addView(head);
                TextView det = Ui.tv(this,
                        Lang.t(this, "paid_amount_lbl") + Ui.money(s.optDouble("paid", 0))
                                + Lang.t(this, "due_sep_lbl") + Ui.money(s.optDouble("due", 0)),
                        13, struck ? Ui.RED : Ui.MUTED, false);
                row.addView(det);
                if (struck) { strike(head); strike(det); }
                // The refund line is added whenever the refunded amount is positive, whether or
                // not the row is struck.
                double refunded = SaleRowState.refundedOf(s);
                if (refunded > 0)
                    row.addView(Ui.tv(this, "↩️ " + Lang.t(this, "refunded_lbl")
                            + ": " + Ui.money(refunded), 13, Ui.RED, true));
                row.setOnClickListener(v -> {
                    Intent d = new Intent(CustomerDetailActivity.this, SaleDetailActivity.class);
                    // A sale without an id passes 0 to the sale detail screen.
                    d.putExtra("sale_detail_id", s.optLong("id", 0));
                    startActivity(d);
                });
                row.setLayoutParams(Ui.matchWrap(4));
                body.addView(row);
            }
        }

        // ── পেমেন্ট ইতিহাস ──
        JSONArray payments = data.optJSONArray("payments");
        if (payments != null && payments.length() > 0) {
            body.addView(Ui.spacer(this, 10));
            body.addView(Ui.tv(this, Lang.t(this, "payment_history_title"), 16, Ui.GREEN, true));
            for (int i = 0; i < payments.length(); i++) {
                JSONObject p = payments.optJSONObject(i); if (p == null) continue;
                LinearLayout row = Ui.card(this);
                row.addView(Ui.tv(this, p.optString("payment_date", "") + "  ·  " + Ui.money(p.optDouble("amount", 0)), 14, Ui.INK, true));
                String note = p.optString("note", "");
                // The note and its separator are added only when the note is non-empty; otherwise
                // the line starts directly with the received-by label.
                row.addView(Ui.tv(this, (note.isEmpty() ? "" : note + "  ·  ") +
                        Lang.t(this, "received_by_lbl") + p.optString("by_name", ""), 13, Ui.MUTED, false));
                // এই পেমেন্টের রসিদ পুনর্মুদ্রণ
                Button repr = Ui.btn(this, Lang.t(this, "duepay_reprint"), false);
                // Each button carries its own payment's id. A missing id becomes 0, which
                // reprintDuePayment ignores.
                repr.setOnClickListener(v -> reprintDuePayment(p.optLong("id", 0)));
                row.addView(repr, Ui.matchWrap(4));
                row.setLayoutParams(Ui.matchWrap(4));
                body.addView(row);
            }
        }

        // ── কিস্তি পরিকল্পনার তালিকা ──
        JSONArray plans = data.optJSONArray("plans");
        if (plans != null && plans.length() > 0) {
            body.addView(Ui.spacer(this, 10));
            body.addView(Ui.tv(this, Lang.t(this, "installment_plan_title"), 16, Ui.GREEN, true));
            for (int i = 0; i < plans.length(); i++) {
                JSONObject pl = plans.optJSONObject(i); if (pl == null) continue;
                LinearLayout row = Ui.card(this);
                boolean done = pl.optBoolean("done", false);
                boolean overdue = pl.optBoolean("overdue", false);
                // The status check tests done first, so a plan flagged both done and overdue shows
                // as done; a plan with neither flag shows as active.
                row.addView(Ui.tv(this, Lang.t(this, "bill_no_prefix") + MemoNo.memoOf(pl, "sale_id") + Lang.t(this, "total_sep_lbl")
                        + Ui.money(pl.optDouble("total", 0))
                        + "  ·  " + Lang.t(this, done ? "inst_done" : (overdue ? "inst_overdue" : "inst_active")),
                        14, Ui.INK, true));
                // The next-due part is left out for finished plans.
                row.addView(Ui.tv(this,
                        Lang.t(this, "paid_amount_lbl") + Ui.money(pl.optDouble("paid", 0))
                                + Lang.t(this, "due_sep_lbl") + Ui.money(pl.optDouble("remaining", 0))
                                + (done ? "" : Lang.t(this, "next_inst_sep_lbl") + pl.optString("next_due", "")), 13, Ui.MUTED, false));
                row.setOnClickListener(v -> {
                    Intent d = new Intent(CustomerDetailActivity.this, InstallmentDetailActivity.class);
                    d.putExtra("plan_id", pl.optLong("id", 0));
                    startActivity(d);
                });
                row.setLayoutParams(Ui.matchWrap(4));
                body.addView(row);
            }
        }
    }

    /** নির্ধারিত স্মরণের সারি; ট্যাপ করলে {@link DueReminderUi#manageReminder} খোলে। */
    private void loadReminders(final LinearLayout section) {
        // When offline, the method returns before any request and the section stays an empty
        // placeholder.
        if (!ApiClient.isOnline(this)) return; // অফলাইনে কিছুই দেখানো হয় না
        ApiClient.get(this, "due_reminders.php?customer_id=" + customerId, new ApiClient.Cb() {
            @Override public void onOk(JSONObject j) {
                JSONArray items = j.optJSONArray("items");
                if (items == null || items.length() == 0) return; // নেই → কিছুই দেখাব না
                section.addView(Ui.tv(CustomerDetailActivity.this, "⏰ "
                        + Lang.t(CustomerDetailActivity.this, "due_sched_title"), 16, Ui.GREEN, true));
                // Today's key is computed once per reply and compared with each reminder's date.
                // An overdue bucket is red, today is orange, and anything else is green.
                String todayKey = DueReminder.todayString();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject r = items.optJSONObject(i); if (r == null) continue;
                    String bucket = DueReminder.bucket(r.optString("remind_date", ""), todayKey);
                    int coloring = "overdue".equals(bucket) ? Ui.RED
                            : ("today".equals(bucket) ? 0xFFEF6C00 : Ui.GREEN);
                    LinearLayout row = Ui.card(CustomerDetailActivity.this);
                    row.addView(Ui.tv(CustomerDetailActivity.this,
                            "📅 " + r.optString("remind_date", ""), 14, coloring, true));
                    String note = r.optString("note", "");
                    if (!note.isEmpty())
                        row.addView(Ui.tv(CustomerDetailActivity.this, "📝 " + note, 13, Ui.MUTED, false));
                    // Each row passes its own reminder object plus a reload callback, so managing
                    // it refreshes the whole page.
                    row.setOnClickListener(v -> DueReminderUi.manageReminder(
                            CustomerDetailActivity.this, r, () -> load()));
                    row.setLayoutParams(Ui.matchWrap(4));
                    section.addView(row);
                }
                // The trailing spacer is added only after at least one row, so an empty section
                // adds no gap.
                section.addView(Ui.spacer(CustomerDetailActivity.this, 6));
            }
            @Override public void onErr(String err) { /* নির্ধারিত-স্মরণ সারি শুধু অতিরিক্ত—ব্যর্থতায় নীরব */ }
        });
    }

    /** বাকি সংগ্রহের ডায়ালগ; সফল হলে রসিদ দেখার সুযোগ দেয়। */
    private void showPaymentDialog(final double balanceBefore, final JSONObject customer) {
        // Builds the amount, method and note form and posts it on the positive button. On success
        // it shows the new due, offers the receipt and reloads.
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        final EditText amountEt = Ui.etNum(this, Lang.t(this, "deposit_amount_lbl"));
        form.addView(amountEt);
        // A one-element array lets the method chips write the selection back while the submit
        // lambda reads it later; it starts at the default method.
        final String[] method = { "নগদ" };
        form.addView(Ui.tv(this, Lang.t(this, "payment_method"), 14, Ui.MUTED, true));
        form.addView(Ui.methodChips(this, method));
        final EditText noteEt = Ui.et(this, Lang.t(this, "note_optional_lbl"));
        form.addView(noteEt);
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "due_collect_title"))
                .setView(form)
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "deposit_btn"), (d, w) -> {
                    // Empty or unparseable input becomes 0. Zero or negative amounts get a toast
                    // and no request is sent, though the dialog has already closed.
                    final double amt = Ui.parseDouble(amountEt.getText().toString(), 0);
                    if (amt <= 0) { toastLong(Lang.t(this, "amt_write_correct")); return; }
                    // This local body shadows the activity's body field inside the lambda; it is
                    // only the JSON payload.
                    JSONObject body = new JSONObject();
                    try {
                        body.put("customer_id", customerId); body.put("amount", amt);
                        body.put("method", method[0]);
                        body.put("note", noteEt.getText().toString().trim());
                    } catch (Throwable ignored) {}
                    showProgress(Lang.t(this, "depositing"));
                    ApiClient.post(this, "customer_payment.php", body, new ApiClient.Cb() {
                        @Override public void onOk(JSONObject j) {
                            hideProgress();
                            // The collection cache is refreshed as soon as the server confirms,
                            // before the receipt is built.
                            TodayCollection.refreshCache(CustomerDetailActivity.this);
                            DuePaymentReceipt.Amounts am =
                                    DuePaymentReceipt.resolveAmounts(j, amt, balanceBefore);
                            JSONObject sent = j.optJSONObject("customer");
                            if (sent == null) sent = customer;
                            JSONObject meta = LocalDb.get(CustomerDetailActivity.this)
                                    .getMetaJson("settings_json");
                            // Without stored settings the footer is the built-in thank-you text,
                            // and the boolean tells buildJson that the default is in use. Settings
                            // lacking print_footer give an empty footer.
                            String footer = meta == null ? "ধন্যবাদ! আবার আসবেন।"
                                    : meta.optString("print_footer", "");
                            final JSONObject receipt = DuePaymentReceipt.buildJson(
                                    Prefs.getShop(CustomerDetailActivity.this), footer,
                                    "ধন্যবাদ! আবার আসবেন।".equals(footer),
                                    j.optLong("payment_id", 0),
                                    new SimpleDateFormat("dd/MM/yyyy hh:mm a",
                                            Locale.US).format(new Date()), sent, am);
                            new AlertDialog.Builder(CustomerDetailActivity.this)
                                    .setTitle(Lang.t(CustomerDetailActivity.this, "payment_done_title"))
                                    .setMessage(Lang.t(CustomerDetailActivity.this, "current_due_lbl")
                                            + Ui.money(am.dueAfter))
                                    .setPositiveButton(Lang.t(CustomerDetailActivity.this,
                                            "duepay_view_receipt"), (d2, w2) -> {
                                        Intent i = new Intent(CustomerDetailActivity.this,
                                                DuePaymentReceiptActivity.class);
                                        i.putExtra("duepay_receipt_json", receipt.toString());
                                        startActivity(i);
                                    })
                                    .setNegativeButton(Lang.t(CustomerDetailActivity.this, "ok_btn"), null)
                                    .show();
                            // load runs right away behind the result dialog, so the page already
                            // shows the new balance when the dialog closes.
                            load();
                        }
                        // On failure only the progress indicator is hidden and the error is shown;
                        // the page is not reloaded.
                        @Override public void onErr(String err) { hideProgress(); toastLong(err); }
                    });
                })
                .show();
    }

    /** সার্ভার থেকে due-payment রসিদ লোড করে রসিদ স্ক্রিন খোলে। */
    private void reprintDuePayment(long paymentId) {
        // Ids of 0 or less, from payments without an id, are ignored without a message.
        if (paymentId <= 0) return;
        // Reprinting needs the server copy, so being offline is reported before any request is
        // made.
        if (!ApiClient.isOnline(this)) {
            toastLong(Lang.t(this, "duepay_reprint_offline"));
            return;
        }
        showProgress(Lang.t(this, "receipt_loading"));
        ApiClient.get(this, "due_payment_receipt.php?payment_id=" + paymentId, new ApiClient.Cb() {
            @Override public void onOk(JSONObject j) {
                hideProgress();
                // A reply that cannot be turned into a receipt gives null, which leads to the
                // failure toast instead of an empty receipt screen.
                JSONObject receipt = DuePaymentReceipt.fromReprintResponse(j);
                if (receipt == null) {
                    toastLong(Lang.t(CustomerDetailActivity.this, "duepay_reprint_failed"));
                    return;
                }
                startActivity(new Intent(CustomerDetailActivity.this,
                        DuePaymentReceiptActivity.class)
                        .putExtra("duepay_receipt_json", receipt.toString()));
            }

            @Override public void onErr(String err) {
                hideProgress();
                toastLong(err);
            }
        });
    }

    private static void strike(TextView tv) {
        // OR-ing the flag keeps the view's existing paint flags and adds only the strikethrough.
        tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
