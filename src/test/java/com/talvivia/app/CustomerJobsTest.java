/*
 * Drives the customer, due, reminder, installment, receipt-verify and public-invoice features end
 * to end through the app's activities under Robolectric, using AppTestBase helpers to open
 * screens, tap, type, wait and read server rows. The helpers at the top create customers and sales
 * by the app's own routes: a sale goes in as a sale_create op posted to sync_push.php, and its
 * stored server row is returned. Each test begins with paidShop(), directly or through
 * rahimOwing500(), then builds its data and walks the screens with taps and dialog buttons. It
 * then checks launched intents, toasts, shared files, printer output and server rows. Network
 * state is switched with offline or setOnline and set back before the last assertions.
 */
package com.talvivia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;

/** Customers, dues, reminders, installments, receipt verify and public invoice, through the screens. */
public class CustomerJobsTest extends AppTestBase {

    // ── arrange helpers: the app's own calls ──

    protected long customer(String name, String mobile) throws Exception { return saveCustomer(name, mobile, "address", "Mirpur"); }

    /** A sale queued the way checkout queues it (one manual line), pushed through sync_push. */
    protected JSONObject sale(long customerId, double total, double paid, JSONObject installment) throws Exception {
        // Dates the sale today. The five-argument form lets the statement test date a sale in the
        // past.
        return sale(customerId, total, paid, installment, LocalDate.now());
    }

    protected JSONObject sale(long customerId, double total, double paid, JSONObject installment, LocalDate day) throws Exception {
        // The payload carries the totals checkout computes: due is total minus paid and discount
        // is 0. The single manual line is quantity 2 at half the total, so 700 becomes 2 × 350 and
        // the line sums to the total.
        JSONObject p = json("customer_id", customerId, "subtotal", total, "total", total,
                "paid", paid, "due", total - paid, "discount", 0, "payment_method", "নগদ",
                "sale_date", day + " 10:00:00",
                "items", jsonArray(ManualLine.saleItem("Rice 5kg", total / 2, 2)));
        // An installment object is added only when one is given; the installment test passes a
        // count and an interval here.
        if (installment != null) p.put("installment", installment);
        // nanoTime gives each op its own client_ref, so two sales made in one test never share a
        // reference.
        String ref = "t-" + System.nanoTime();
        JSONObject op = json("client_ref", ref, "kind", "sale_create", "payload", p);
        // Posts one op and reads its first result. The ok flag must be true, and on failure the
        // assertion message shows the whole result.
        JSONObject res = post("sync_push.php", "ops", jsonArray(op))
                .getJSONArray("results").getJSONObject(0);
        assertTrue(res.toString(), res.getBoolean("ok"));
        // Returns the stored sales row found by the reported server_id, so callers can read its
        // id, memo and public_token.
        return row("sales", res.getLong("server_id"));
    }

    /** A paid shop whose customer Rahim (01711000001) owes 500 of a 700 sale; returns his id. */
    protected long rahimOwing500() throws Exception {
        paidShop();
        long id = customer("Rahim", "01711000001");
        // 700 sold with 200 paid leaves 500 due, the amount the reminder tests look for.
        sale(id, 700, 200, null);
        return id;
    }

    protected CustomerDetailActivity profile(long id) {
        CustomerDetailActivity a = open(CustomerDetailActivity.class,
                new Intent(ctx, CustomerDetailActivity.class).putExtra(CustomerDetailActivity.EXTRA_ID, id));
        // Waits until text containing the phone icon shows, so the profile has its data before
        // callers read or tap.
        waitText(a, "📱");
        return a;
    }

    /** Charges a cart of 2 × Rice at 60 (a manual line) at checkout, as the cart opens it; the receipt screen it opens. */
    protected ReceiptActivity checkout() throws Exception {
        // Two units at 60 make a total of 120, which the receipt assertions check.
        PosCart.addManual("Rice", 60, 2);
        return payAtCheckout();
    }

    // ── jobs ──

    @Test
    public void j01_receiptOfUnsyncedSaleFromLedger() throws Exception {
        paidShop();
        offline(true);                                                       // off the network: the sale stays on the phone
        try {
            checkout();
            SalesActivity l = fromHome("sales_ledger");
            // The unsynced sale is tapped from the ledger and opens a receipt with sale id 0,
            // because it has no server id.
            tap(l, "sales_local_sale");
            Intent it = waitStarted(l, ReceiptActivity.class);
            assertEquals(0, it.getLongExtra(ReceiptActivity.EXTRA_SALE_ID, -1));
            ReceiptActivity r = follow(it);
            // The first sale made on the phone shows memo 1, written in the locale's digits.
            waitText(r, "rc_memo_no" + Ui.intL(ctx, 1));
            assertTrue(shows(r, Prefs.getShopName(ctx)));
            // Exactly one text view shows "Rice", so the item is listed once.
            assertEquals(1, exactMatches(r, "Rice").size());                 // the item rows
            assertTrue(shows(r, "rc_total " + Ui.moneyL(ctx, 120)));
            assertTrue(shows(r, "receipt_footer_default"));                  // the full card, footer included
            assertFalse(shows(r, "remote_kot"));
        } finally {
            offline(false);
        }
        // Back online with no sync round run, the server still holds no sale, so the receipt was
        // built from the phone's copy alone.
        assertTrue(rows("sales").isEmpty());
    }

    @Test
    public void j02_autoPrintAndDrawerAfterPosSale() throws Exception {
        paidShop();
        TestDevices.SunmiService printer = TestDevices.sunmiPrinter(ctx);
        // Auto print together with an enabled, automatic drawer makes checkout print and then send
        // the drawer kick.
        Prefs.setAutoPrint(ctx, true);
        Prefs.setDrawerEnabled(ctx, true);
        Prefs.setDrawerAuto(ctx, true);
        checkout();
        waitToast("ax_8eea41c6");
        assertFalse(printer.bitmaps.isEmpty());
        // The raw write comes after the bitmap, and the single raw write must equal the DrawerKick
        // pulse.
        waitFor(() -> printer.raw.size() == 1);                              // the kick follows the print
        assertArrayEquals(DrawerKick.pulse(), printer.raw.get(0));
        // The sale still reaches the server after printing.
        waitFor(() -> rows("sales").size() == 1);
    }

    @Test
    public void j05_shareReceiptImageWhatsAppText() throws Exception {
        paidShop();
        ReceiptActivity r = checkout();
        tap(r, "📤 share");
        chooseListItem("receipt_share_img");
        Uri img = waitShared(r).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image is served under the receipts content authority. Its file in
        // cache/receipts must not be empty.
        assertTrue(img.toString(), img.toString().startsWith("content://com.talvivia.app.receipts/receipt-0-"));
        assertTrue(new File(ctx.getCacheDir(), "receipts/" + img.getLastPathSegment()).length() > 0);
        tap(r, "📤 share");
        chooseListItem("receipt_share_wa");
        waitToast("ax_fbf186cb");                                            // no WhatsApp: the chooser instead
        assertEquals("image/png", waitShared(r).getType());
        PackageInfo wa = new PackageInfo();
        wa.packageName = "com.whatsapp";
        // Installing a package named com.whatsapp makes the same choice target WhatsApp directly
        // instead of the chooser.
        shadowOf(ctx.getPackageManager()).installPackage(wa);
        tap(r, "📤 share");
        chooseListItem("receipt_share_wa");
        assertEquals("com.whatsapp", waitStartedAction(r, Intent.ACTION_SEND).getPackage());
        tap(r, "📤 share");
        chooseListItem("receipt_share_text");
        String text = waitShared(r).getStringExtra(Intent.EXTRA_TEXT);
        // Shared text carries item lines and the total of 120.
        assertTrue(text, text.contains("Rice x") && text.contains("rc_total " + Ui.moneyL(ctx, 120)));
    }

    @Test
    public void j06_sellAgainOrGoHomeFromReceipt() throws Exception {
        paidShop();
        ReceiptActivity r = checkout();
        tap(r, "🛒 receipt_sell_btn");
        waitStarted(r, PosActivity.class);
        // The receipt finishes when the POS screen starts.
        assertTrue(r.isFinishing());
        ReceiptActivity again = open(ReceiptActivity.class, r.getIntent());
        tap(again, "🏠 home");
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Home opens as a new, cleared task. The mask checks both flags while ignoring any others.
        assertEquals(task, waitStarted(again, HomeActivity.class).getFlags() & task);
    }

    @Test
    public void j10_ownerHidesReceiptButtons() throws Exception {
        paidShop();
        HideTilesActivity hide = fromHome("hide_tiles_title");
        for (String row : new String[]{"🖨  print", "📤  receipt_share_img", "💬  receipt_share_wa"})
            rowSwitch(hide, row).setChecked(false);
        // The home row cannot be switched off.
        assertFalse(rowSwitch(hide, "🏠  home").isEnabled());
        // The stored set holds action keys, not the row labels.
        assertEquals(new HashSet<>(Arrays.asList("receipt_print", "receipt_share_img", "receipt_share_wa")), Prefs.getHiddenReceiptActions(ctx));
        ReceiptActivity r = checkout();
        waitText(r, "🏠 home");
        // No button with the print icon is left on the receipt.
        assertTrue(buttons(r, "🖨").isEmpty());
        tap(r, "📤 share");
        chooseListItem(0);                                                   // the one channel left
        assertEquals("text/plain", waitShared(r).getType());
    }


    @Test
    public void customersList_fromTile_searchAndDueOnly() throws Exception {
        paidShop();
        long rahim = customer("Rahim", "01711000001");
        customer("Karim", "01711000002");
        sale(rahim, 500, 100, null);
        CustomersActivity list = fromHome("customer_list");
        waitText(list, "Karim");
        // Rahim's 500 sale with 100 paid shows 400 due in the list.
        assertTrue(shows(list, Ui.moneyL(ctx, 400)));
        typeSearch(list, "search", "Rah");
        // Search filters as text is typed, so the wait ends once Rahim shows and Karim is gone.
        waitFor(() -> shows(list, "Rahim") && !shows(list, "Karim"));
        tap(list, "Rahim");
        Intent detail = started(list);
        assertEquals(rahim, detail.getLongExtra(CustomerDetailActivity.EXTRA_ID, 0));

        // The due ledger tile opens the same activity showing only customers who owe, so Karim,
        // who has no sale, is absent.
        CustomersActivity due = fromHome("due_ledger");
        waitText(due, "Rahim");
        assertFalse(shows(due, "Karim"));
    }

    @Test
    public void j15_createAndEditCustomer() throws Exception {
        paidShop();
        CustomersActivity list = open(CustomersActivity.class);
        tap(list, "v357_new_customer");
        CustomerEditActivity edit = follow(started(list));
        type(edit, "ax_03511e3a", "Salma Begum");
        type(edit, "ax_69de6b47", "01811000003");
        type(edit, "ax_253e533f", "Uttara");
        type(edit, "cust_credit_limit_lbl", "2000");
        tap(edit, "💾");
        waitFor(edit::isFinishing);
        JSONObject c = rows("customers").get(0);
        assertEquals("Salma Begum", c.getString("name"));
        assertEquals("01811000003", c.getString("mobile"));
        assertEquals(2000, c.getDouble("credit_limit"), 0.001);
        // The address is read back from LocalDb, so the save also reaches the phone's copy.
        assertEquals("Uttara", LocalDb.get(ctx).getCustomer(c.getLong("id")).getString("address"));

        CustomerDetailActivity profile = profile(c.getLong("id"));
        assertTrue(shows(profile, "cust_credit_limit: " + Ui.money(2000)));
        tap(profile, "edit_info_btn");
        CustomerEditActivity again = follow(started(profile));
        // Waits until the edit form shows the stored limit of 2000 before typing over it.
        waitFor(() -> "2000".equals(input(again, "cust_credit_limit_lbl", 0).getText().toString()));
        type(again, "ax_03511e3a", "Salma Akter");
        type(again, "cust_credit_limit_lbl", "");
        tap(again, "💾");
        waitFor(again::isFinishing);
        // c was not fetched again, so rows() hands back the live server row and the edit shows in
        // it directly.
        assertEquals("Salma Akter", c.getString("name"));
        // An emptied credit-limit field sets the limit to null rather than keeping 2000.
        assertTrue(c.isNull("credit_limit"));
        // The edit changed the row in place and added no customer.
        assertEquals(1, rows("customers").size());

        setOnline(false);
        tap(list, "v357_new_customer");
        CustomerEditActivity off = follow(started(list));
        type(off, "ax_03511e3a", "Nur Alam");
        tap(off, "💾");
        // Saving while offline shows offline_saved. The second server row must appear before the
        // network is switched back on.
        waitToast("offline_saved");
        waitFor(() -> rows("customers").size() == 2);
        setOnline(true);
        assertEquals("Nur Alam", rows("customers").get(1).getString("name"));

        // Offline the form cannot read the credit limit, so saving leaves the server's limit alone.
        c.put("credit_limit", 1500);
        setOnline(false);
        CustomerEditActivity offEdit = open(CustomerEditActivity.class,
                new Intent(ctx, CustomerEditActivity.class).putExtra(CustomerEditActivity.EXTRA_ID, c.getLong("id")));
        type(offEdit, "ax_253e533f", "Mirpur");
        tap(offEdit, "💾");
        // Waiting on the address confirms the offline save reached the server row. The limit check
        // after it relies on that.
        waitFor(() -> "Mirpur".equals(c.optString("address")));
        setOnline(true);
        assertEquals(1500, c.getDouble("credit_limit"), 0.001);
    }

    @Test
    public void j11_customerProfile() throws Exception {
        paidShop();
        long id = customer("Rahim", "01711000001");
        JSONObject s = sale(id, 1000, 400, null);
        // A 150 payment against 1000 with 400 paid leaves 450 due, which the profile shows.
        post("customer_payment.php", "customer_id", id, "amount", 150,
                "method", "নগদ", "note", "part");
        CustomerDetailActivity p = profile(id);
        waitText(p, "current_due_lbl" + Ui.money(450));
        assertTrue(shows(p, "purchase_summary: 1"));
        assertTrue(shows(p, Ui.money(1000)));
        assertTrue(shows(p, "part  ·  received_by_lbl"));
        assertTrue(shows(p, "due_collect_btn"));
        // Tapping a memo line opens sale detail, passing the sale id in sale_detail_id.
        tap(p, "memo_no_prefix" + MemoNo.memoOf(s));
        assertEquals(s.getLong("id"), started(p).getLongExtra("sale_detail_id", 0));
    }

    @Test
    public void j12_j14_collectDueAndPrintShareReceipt() throws Exception {
        paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 800, 300, null);
        CustomerDetailActivity p = profile(id);
        tap(p, "due_collect_btn");
        // Collecting 200 against 800 with 300 paid takes the due from 500 to 300.
        type(p, "deposit_amount_lbl", "200");
        type(p, "note_optional_lbl", "cash at door");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // After the first positive button the dialog stays open showing the new due. Its next
        // positive button opens the payment receipt.
        waitFor(() -> dialogShows("current_due_lbl" + Ui.money(300)));
        JSONObject pay = rows("customer_payments").get(0);
        assertEquals(200, pay.getDouble("amount"), 0.001);
        assertEquals("cash at door", pay.getString("note"));
        assertEquals(300, row("customers", id).getDouble("balance"), 0.001);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        Intent ri = started(p);
        JSONObject rc = new JSONObject(ri.getStringExtra("duepay_receipt_json"));
        assertEquals(pay.getLong("id"), rc.getLong("payment_id"));
        // due_before is 500, the due before the 200 was taken.
        assertEquals(500, rc.getDouble("due_before"), 0.001);

        DuePaymentReceiptActivity r = follow(ri);
        assertTrue(shows(r, Ui.moneyL(ctx, 500)));
        assertTrue(shows(r, "Rahim 01711000001"));
        // The printer helper is set up before the print tap so it can capture the bitmap.
        TestDevices.SunmiService printer = TestDevices.sunmiPrinter(ctx);
        tap(r, "🖨");
        waitToast("print_sent");
        assertTrue(printer.bitmaps.get(0).getWidth() > 0);
        tap(r, "share");
        chooseListItem("receipt_share_img");
        Intent send = waitShared(r);
        Uri img = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(img.toString().contains("duepay-receipt-" + pay.getLong("id")));
        assertTrue(new File(ctx.getCacheDir(), "receipts/" + img.getLastPathSegment()).length() > 0);
    }

    @Test
    public void j13_reprintDuePayment() throws Exception {
        paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 600, 0, null);
        // A 250 payment against a 600 sale with nothing paid gives a reprint of before 600, amount
        // 250 and after 350.
        long payId = post("customer_payment.php", "customer_id", id,
                "amount", 250, "method", "নগদ", "note", "").getLong("payment_id");
        CustomerDetailActivity p = profile(id);
        tap(p, "duepay_reprint");
        JSONObject rc = new JSONObject(waitStarted(p).getStringExtra("duepay_receipt_json"));
        assertEquals(payId, rc.getLong("payment_id"));
        assertEquals(600, rc.getDouble("due_before"), 0.001);
        assertEquals(250, rc.getDouble("amount"), 0.001);
        assertEquals(350, rc.getDouble("due_after"), 0.001);
        // Mirpur is the address the customer() helper always sets.
        assertEquals("Mirpur", rc.getString("customer_address"));
        assertTrue(rc.getBoolean("footer_is_default"));
    }

    @Test
    public void j16_j17_archiveRestoreAndDelete() throws Exception {
        paidShop();
        long owing = customer("Rahim", "01711000001"), fresh = customer("Nobody", "");
        sale(owing, 500, 0, null);
        syncRound();
        CustomerDetailActivity p = profile(owing);
        // Deleting a customer who owes archives them instead. The server row is flagged archived,
        // the profile closes and the local copy is gone.
        tap(p, "cust_delete_btn");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitToast("cust_archived_done");
        assertTrue(row("customers", owing).getBoolean("archived"));
        assertTrue(p.isFinishing());
        assertNull(LocalDb.get(ctx).getCustomer(owing));

        // An archived profile still opens. It shows a badge and hides due collection until the
        // customer is restored.
        CustomerDetailActivity again = profile(owing);
        assertTrue(shows(again, "cust_archived_badge"));
        assertFalse(shows(again, "due_collect_btn"));
        tap(again, "cust_restore_btn");
        waitToast("cust_restored");
        waitText(again, "due_collect_btn");
        assertFalse(row("customers", owing).getBoolean("archived"));

        CustomerEditActivity edit = open(CustomerEditActivity.class,
                new Intent(ctx, CustomerEditActivity.class).putExtra(CustomerEditActivity.EXTRA_ID, fresh));
        // The customer with no sales is deleted outright, so the server row is removed.
        tap(edit, "cust_delete_btn");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitToast("cust_deleted");
        assertNull(row("customers", fresh));
    }

    @Test
    public void j18_j32_statementForRangeAndPdf() throws Exception {
        paidShop();
        long id = customer("Rahim", "01711000001");
        // The sale is dated 10 days back, inside the default 30-day range. 400 paid at the sale
        // plus a later 100 give two payment lines and a closing due of 500.
        JSONObject s = sale(id, 1000, 400, null, LocalDate.now().minusDays(10));
        post("customer_payment.php", "customer_id", id, "amount", 100,
                "method", "নগদ", "note", "");
        syncRound();
        CustomerStatementActivity st = fromHome("statement_title");
        tap(st, "statement_pick_customer");
        type(st, "search_customer_hint", "Rah");
        tap(st, "👤 Rahim");
        waitText(st, "statement_closing: " + Ui.money(500));
        assertTrue(shows(st, "statement_opening: " + Ui.money(0)));
        assertTrue(shows(st, "report_revenue_lbl: " + Ui.money(1000)));
        assertTrue(shows(st, "statement_payment: " + Ui.money(400)));
        assertEquals(2, countShowing(st, "statement_payment: "));

        tap(st, "📥");
        Intent share = waitShared(st);
        Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/pdf", share.getType());
        // The PDF name holds the customer id and the default range, from today minus 30 days to
        // today.
        File f = new File(ctx.getCacheDir(), "exports/talvivia-statement-" + id + "-" + LocalDate.now().minusDays(30)
                + "-to-" + LocalDate.now() + ".pdf");
        assertTrue(pdf.toString().endsWith(f.getName()));
        String text = String.join("\n", ShadowPdfDocument.pageTexts(f));
        assertTrue(text, text.contains("statement_title — Rahim"));
        assertTrue(text.contains(LocalDate.now().minusDays(10) + "  statement_sale  #" + MemoNo.memoOf(s) + "  1 item(s)  —  " + Ui.money(1000)));
        assertTrue(text.contains("statement_closing: " + Ui.money(500)));

        tap(st, "statement_from");
        // Moving the start to 5 days back leaves the sale before the range. The opening due
        // becomes 600 (1000 minus the 400 paid at sale), only the 100 payment remains, and closing
        // stays 500.
        pickDate(LocalDate.now().minusDays(5));
        tap(st, "load");
        waitText(st, "statement_opening: " + Ui.money(600));
        assertEquals(1, countShowing(st, "statement_payment: " + Ui.money(100)));
        assertFalse(shows(st, "report_revenue_lbl"));
        assertTrue(shows(st, "statement_closing: " + Ui.money(500)));
    }

    @Test
    public void j19_remindThroughPhoneApps() throws Exception {
        long id = rahimOwing500();
        CustomerDetailActivity p = profile(id);
        tap(p, "📩 due_remind");
        chooseListItem("due_via_sms");
        Intent sms = waitStarted(p);
        // The SMS goes to smsto with the stored mobile, and its body holds the name and the due in
        // locale money form.
        assertEquals(Uri.parse("smsto:01711000001"), sms.getData());
        assertTrue(sms.getStringExtra("sms_body").contains("Rahim"));
        assertTrue(sms.getStringExtra("sms_body").contains(DueReminder.moneyL(500, Lang.isBn(ctx))));
        tap(p, "📩 due_remind");
        chooseListItem("due_via_whatsapp");
        // The WhatsApp link puts 88 before the local number, so 01711000001 becomes 8801711000001.
        assertTrue(waitStarted(p).getDataString().startsWith("https://wa.me/8801711000001?text="));
        tap(p, "📩 due_remind");
        chooseListItem("due_share_text");
        // The shared text includes the sale's memo in the locale's digits.
        assertTrue(waitShared(p).getStringExtra(Intent.EXTRA_TEXT).contains("#" + DueReminder.digits("" + MemoNo.memoOf(rows("sales").get(0)), Lang.isBn(ctx))));
        tap(p, "📩 due_remind");
        chooseListItem("due_share_image");
        Uri img = waitShared(p).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(img.toString().contains("due-" + id));

        // For a customer with no mobile, SMS gives a due_no_mobile toast, but text sharing still
        // works.
        long noMobile = customer("Karim", "");
        sale(noMobile, 300, 0, null);
        CustomerDetailActivity k = profile(noMobile);
        tap(k, "📩 due_remind");
        chooseListItem("due_via_sms");
        waitToast("due_no_mobile");
        tap(k, "📩 due_remind");
        chooseListItem("due_share_text");
        assertTrue(waitShared(k).getStringExtra(Intent.EXTRA_TEXT).contains("Karim"));
    }

    @Test
    public void j20_autoCallFallsBackToDialer() throws Exception {
        long id = rahimOwing500();
        CustomerDetailActivity p = profile(id);
        tap(p, "📩 due_remind");
        chooseListItem("due_auto_call");
        // Confirming the auto call falls back to the dialer with a due_call_manual toast. A
        // due_calls row records the 500 owed.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitToast("due_call_manual");
        Intent dial = started(p);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01711000001", dial.getDataString());
        assertEquals(500, rows("due_calls").get(0).getDouble("amount"), 0.001);
    }

    @Test
    public void j21_serverSmsFallsBackToSmsApp() throws Exception {
        long id = rahimOwing500();
        CustomerDetailActivity p = profile(id);
        tap(p, "📩 due_remind");
        chooseListItem("due_server_sms");
        Intent sms = waitStarted(p);
        assertEquals("smsto:01711000001", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(DueReminder.moneyL(500, Lang.isBn(ctx))));
        // The server SMS attempt is logged with status manual, and the phone's SMS app opens with
        // the due.
        assertEquals("manual", rows("due_sms").get(0).getString("status"));
    }

    @Test
    public void j22_callAndSmsHistory() throws Exception {
        long id = rahimOwing500();
        post("due_call.php", "customer_id", id);
        post("due_sms.php", "customer_id", id);
        CustomerDetailActivity p = profile(id);
        tap(p, "📩 due_remind");
        chooseListItem("due_call_sms_history");
        String call = rows("due_calls").get(0).getString("created_at");
        // A call history line shows a bullet, created_at, the amount and the status. An SMS line
        // leaves out the amount.
        waitText(p, "• " + call + " — " + Ui.money(500) + " — manual");
        assertTrue(shows(p, "• " + rows("due_sms").get(0).getString("created_at") + " — manual"));
    }

    @Test
    public void j23_scheduleReminderFromProfile() throws Exception {
        long id = rahimOwing500();
        CustomerDetailActivity p = profile(id);
        tap(p, "due_sched_set");
        type(p, "due_sched_note", "promised Friday");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitToast("due_sched_set_done");
        waitText(p, "📝 promised Friday");
        JSONObject rem = rows("due_reminders").get(0);
        // Accepting the dialog without changing the date schedules the reminder for today with
        // status pending.
        assertEquals(LocalDate.now().toString(), rem.getString("remind_date"));
        assertEquals("pending", rem.getString("status"));
        assertTrue(shows(p, "📅 " + LocalDate.now()));
    }

    protected long reminder(long customerId, LocalDate date, String note) throws Exception {
        return post("due_reminders.php", "customer_id", customerId,
                "remind_date", date.toString(), "note", note).getLong("id");
    }

    @Test
    public void j24_manageReminder() throws Exception {
        long id = rahimOwing500();
        // Reminder a falls in three days and b falls today.
        long a = reminder(id, LocalDate.now().plusDays(3), "call"), b = reminder(id, LocalDate.now(), "visit");
        DueRemindersActivity list = open(DueRemindersActivity.class);
        tap(list, "📝 call");
        chooseListItem("due_sched_change_date");
        type(list, "due_sched_note", "call again");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitToast("due_sched_updated");
        assertEquals("call again", row("due_reminders", a).getString("note"));
        tap(list, "📝 visit");
        chooseListItem("due_sched_mark_done");
        waitToast("due_sched_done");
        assertEquals("done", row("due_reminders", b).getString("status"));
        // A reminder marked done leaves the default list.
        waitFor(() -> !shows(list, "📝 visit"));
        tap(list, "📝 call again");
        chooseListItem("due_sched_delete");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitToast("due_sched_deleted");
        assertNull(row("due_reminders", a));
    }

    @Test
    public void j25_browseReminders() throws Exception {
        long id = rahimOwing500();
        reminder(id, LocalDate.now().minusDays(2), "past");
        reminder(id, LocalDate.now(), "now");
        long done = reminder(id, LocalDate.now().plusDays(5), "later");
        // One reminder is marked done directly in its server row, which leaves three pending:
        // past, today and nine days ahead.
        row("due_reminders", done).put("status", "done");
        reminder(id, LocalDate.now().plusDays(9), "next week");
        DueRemindersActivity list = fromHome("due_sched_title");
        waitText(list, "due_sched_all (3)");
        // Of the three pending, only the past one counts as overdue and only the one nine days out
        // as upcoming. Today's reminder is in neither count.
        assertTrue(shows(list, "due_sched_overdue (1)"));
        assertTrue(shows(list, "due_sched_upcoming (1)"));
        assertTrue(shows(list, "due_sched_due_lbl: " + Ui.money(500)));
        assertFalse(shows(list, "📝 later"));
        tap(list, "due_sched_done_list");
        waitText(list, "📝 later");
        assertFalse(shows(list, "📝 past"));
        assertFalse(shows(list, "📝 now"));
        tap(list, "due_sched_overdue");
        waitText(list, "📝 past");
        assertFalse(shows(list, "📝 next week"));
    }

    @Test
    public void j27_armReminderAlarms() throws Exception {
        long id = rahimOwing500();
        LocalDate d = LocalDate.now().plusDays(2);
        long rem = reminder(id, d, "");
        // rescheduleAll arms alarms for pending reminders. The loop keeps the alarm whose saved
        // intent targets DueReminderFireReceiver.
        DueReminderAlarm.rescheduleAll(ctx);
        ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
        waitFor(() -> {
            for (ShadowAlarmManager.ScheduledAlarm x : am.getScheduledAlarms())
                if (x.operation != null && String.valueOf(shadowOf(x.operation).getSavedIntent().getComponent()).contains("DueReminderFireReceiver")) alarm[0] = x;
            return alarm[0] != null;
        });
        // The trigger is 09:00 on the remind date, as computed by triggerMillis.
        assertEquals(DueReminder.triggerMillis(d.toString(), 9, 0), alarm[0].getTriggerAtMs());
        Intent fire = shadowOf(alarm[0].operation).getSavedIntent();
        assertEquals(rem, fire.getLongExtra(DueReminderAlarm.EXTRA_ID, 0));
        assertEquals(d.toString(), fire.getStringExtra(DueReminderAlarm.EXTRA_DATE));
        // After rescheduling, cachedPending lists the reminder first.
        assertEquals(rem, DueReminderAlarm.cachedPending(ctx).get(0).id);
    }

    @Test
    public void j26_alarmFiresNotification() throws Exception {
        long id = rahimOwing500();
        long rem = reminder(id, LocalDate.now(), "");
        allowNotifications();
        ctx.sendBroadcast(new Intent(ctx, DueReminderFireReceiver.class).setAction(DueReminderAlarm.ACTION_FIRE)
                .putExtra(DueReminderAlarm.EXTRA_ID, rem).putExtra(DueReminderAlarm.EXTRA_DATE, LocalDate.now().toString()));
        Notification n = postedNotification("Rahim");
        // The notification id is 41000 plus the reminder id mod 10000, so id 12345 gives 43345.
        assertSame(n, shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(41000 + (int) (rem % 10000)));
        String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(text, text.contains(DueReminder.moneyL(500, Lang.isBn(ctx))));
    }

    @Test
    public void j28_j29_j30_installmentPlanPaidOff() throws Exception {
        paidShop();
        long id = customer("Rahim", "01711000001");
        // 900 in 3 installments every 30 days makes each installment 300, and the first falls due
        // 30 days after the sale.
        JSONObject s = sale(id, 900, 0, json("installments_count", 3, "interval_days", 30));
        InstallmentsActivity list = fromHome("installments");
        waitText(list, "Rahim  ·  ax_5f348750");
        assertTrue(shows(list, "ax_930f9a30" + LocalDate.now().plusDays(30)));
        tap(list, "Rahim");
        InstallmentDetailActivity plan = follow(started(list));
        for (int i = 1; i <= 2; i++) {
            // The wait expects three unpaid pay buttons on the first pass and two on the second.
            int unpaid = 4 - i;
            waitFor(() -> countShowing(plan, "ax_0c4933d4") == unpaid);
            tap(plan, "ax_0c4933d4");
            assertEquals("300", input(plan, "ax_15aceb7f", 0).getText().toString());
            tapDialog(DialogInterface.BUTTON_POSITIVE);
            Intent ri = waitStarted(plan);
            JSONObject rc = new JSONObject(ri.getStringExtra(InstReceiptActivity.EXTRA_RECEIPT));
            assertEquals(i, rc.getInt("seq"));
            // remaining falls to 600 after the first payment and 300 after the second.
            assertEquals(900 - 300 * i, rc.getDouble("remaining"), 0.001);
            if (i == 2) {
                InstReceiptActivity r = follow(ri);
                assertTrue(shows(r, "Rahim"));
                tap(r, "share");
                chooseListItem("receipt_share_text");
                assertTrue(waitShared(r).getStringExtra(Intent.EXTRA_TEXT).contains("Rahim"));
            }
        }
        waitFor(() -> countShowing(plan, "ax_0c4933d4") == 1);
        setOnline(false);
        tap(plan, "ax_0c4933d4");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitToast("offline_saved");
        // The last installment is paid offline, and the balance reaching 0 shows it still reached
        // the server.
        waitFor(() -> row("customers", id).optDouble("balance") == 0);
        setOnline(true);
        InstallmentsActivity after = open(InstallmentsActivity.class);
        waitText(after, "Rahim  ·  ax_56aaafe8");
        // All three installment payments are stored as customer payments.
        assertEquals(3, rows("customer_payments").size());
        assertEquals(s.getLong("id"), rows("installment_plans").get(0).getLong("sale_id"));
    }

    @Test
    public void j7_verifyReceiptByMemoAndScan() throws Exception {
        paidShop();
        long id = customer("Rahim", "01711000001");
        JSONObject s = sale(id, 640, 640, null);
        long memo = MemoNo.memoOf(s);
        ReceiptVerifyActivity v = fromHome("receipt_verify");
        Intent scan = started(v);
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        // The verify screen opens the scanner at once. Cancelling it leaves manual memo entry.
        shadowOf(v).receiveResult(scan, Activity.RESULT_CANCELED, null);
        type(v, "receipt_verify_memo_hint", "999999");
        tap(v, "receipt_verify_verify");
        waitText(v, "receipt_verify_not_found");
        tap(v, "receipt_verify_scan_again");
        JSONObject receipt = ApiClient.getBlocking(ctx, "sale.php?id=" + s.getLong("id")).getJSONObject("receipt");
        String qr = QrBitmap.qrOf(receipt).getString("payload");        // what the printed receipt's QR holds
        // Spaces around the scanned code are dropped before the lookup.
        shadowOf(v).receiveResult(started(v), Activity.RESULT_OK, new Intent().putExtra("scan_code", " " + qr + " "));
        waitText(v, "Rice 5kg");
        assertTrue(shows(v, "rc_memo_no" + Ui.intL(ctx, (int) memo)));
        assertTrue(shows(v, "rc_customer" + "Rahim"));
        assertTrue(shows(v, "rc_total " + Ui.moneyL(ctx, 640)));
    }

    @Test
    public void j8_publicInvoiceLink() throws Exception {
        paidShop();
        long id = customer("Rahim", "01711000001");
        JSONObject s = sale(id, 640, 640, null);
        String memo = String.valueOf(MemoNo.memoOf(s));
        PublicInvoiceActivity pi = open(PublicInvoiceActivity.class,
                new Intent(ctx, PublicInvoiceActivity.class).putExtra(PublicInvoiceActivity.EXTRA_MEMO, memo));
        waitText(pi, "https://");
        String url = ((TextView) find(pi, "https://")).getText().toString();
        // The public link ends with the sale's public_token.
        assertTrue(url.endsWith(s.getString("public_token")));
        tap(pi, "public_invoice_copy");
        ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cb.getPrimaryClip().getItemAt(0).getText().toString());
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        // Fetching the link returns a page that names the memo.
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("Memo " + memo));

        type(pi, "public_invoice_memo_hint", "987654");
        tap(pi, "public_invoice_get_link");
        // An unknown memo shows an inline message instead of a link.
        waitText(pi, "no sale with memo 987654");
    }
}
