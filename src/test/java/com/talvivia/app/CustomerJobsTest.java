package com.talvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfDocument;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/** Customers, dues, reminders, installments, receipt verify and public invoice, through the screens. */
public class CustomerJobsTest extends AppTestBase {
    long shop;

    // ── arrange helpers: the app's own calls ──

    protected long customer(String name, String mobile) throws Exception {
        JSONObject d = ApiClient.postBlocking(ctx, "customer_save.php",
                new JSONObject().put("name", name).put("mobile", mobile).put("address", "Mirpur"));
        return d.getLong("id");
    }

    /** A sale queued the way checkout queues it (one manual line), pushed through sync_push. */
    protected JSONObject sale(long customerId, double total, double paid, JSONObject installment) throws Exception {
        return sale(customerId, total, paid, installment, LocalDate.now());
    }

    protected JSONObject sale(long customerId, double total, double paid, JSONObject installment, LocalDate day) throws Exception {
        JSONObject p = new JSONObject().put("customer_id", customerId).put("subtotal", total).put("total", total)
                .put("paid", paid).put("due", total - paid).put("discount", 0).put("payment_method", "নগদ")
                .put("sale_date", day + " 10:00:00")
                .put("items", new JSONArray().put(ManualLine.saleItem("Rice 5kg", total / 2, 2)));
        if (installment != null) p.put("installment", installment);
        String ref = "t-" + System.nanoTime();
        JSONObject op = new JSONObject().put("client_ref", ref).put("kind", "sale_create").put("payload", p);
        JSONObject res = ApiClient.postBlocking(ctx, "sync_push.php", new JSONObject().put("ops", new JSONArray().put(op)))
                .getJSONArray("results").getJSONObject(0);
        assertTrue(res.toString(), res.getBoolean("ok"));
        return api.store.find(shop, "sales", res.getLong("server_id"));
    }

    protected JSONObject row(String table, long id) { return api.store.find(shop, table, id); }

    protected List<JSONObject> rows(String table) { return api.store.rows(shop, table); }

    protected CustomerDetailActivity profile(long id) {
        CustomerDetailActivity a = open(CustomerDetailActivity.class,
                new Intent(ctx, CustomerDetailActivity.class).putExtra(CustomerDetailActivity.EXTRA_ID, id));
        waitText(a, "📱");
        return a;
    }

    /** Opens a screen from its Home tile, as the user does. */
    protected <T extends Activity> T fromTile(String label) throws Exception {
        HomeActivity home = open(HomeActivity.class);
        tap(home, label);
        Intent it, tile = null;
        while ((it = started(home)) != null) if (tile == null && it.getComponent() != null) tile = it;
        return follow(tile);
    }

    private NetworkInfo network;

    protected void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    protected void syncCustomers(long id) {
        SyncEngine.syncNow(ctx);
        waitFor(() -> LocalDb.get(ctx).getCustomer(id) != null);
    }

    /** Waits for a list dialog holding the item and taps it. */
    protected void chooseItem(String label) {
        waitFor(() -> index(label) >= 0);
        shadowOf(alert()).clickOnItem(index(label));
        settle();
    }

    private int index(String label) {
        AlertDialog d = alert();
        // The list must really show: a dialog given a message as well drops its list.
        if (d == null || d.getListView() == null || !d.getListView().isShown()) return -1;
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; items != null && i < items.length; i++) if (items[i].toString().contains(label)) return i;
        return -1;
    }

    /** Taps a button of the open alert dialog (progress dialogs left out). */
    protected void button(int which) {
        AlertDialog[] d = new AlertDialog[1];
        waitFor(() -> (d[0] = alert()) != null);
        d[0].getButton(which).performClick();
        settle();
    }

    protected AlertDialog alert() {
        List<android.app.Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i) instanceof AlertDialog && !(all.get(i) instanceof android.app.ProgressDialog) && all.get(i).isShowing())
                return (AlertDialog) all.get(i);
        return null;
    }

    protected boolean alertShows(String text) {
        AlertDialog d = alert();
        List<View> vs = new ArrayList<>();
        if (d != null) collect(d.getWindow().getDecorView(), vs);
        for (View v : vs)
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        return false;
    }

    protected int count(Activity a, String text) {
        int n = 0;
        for (View v : visible(a))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) n++;
        return n;
    }

    protected void typeSearch(Activity a, String hint, String value) {
        type(a, hint, value);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    protected void waitToast(String text) {
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
    }

    protected Intent waitStarted(Activity a) {
        Intent[] got = new Intent[1];
        waitFor(() -> (got[0] = started(a)) != null);
        return got[0];
    }

    /** The built-in (Sunmi) printer service, bound the way SunmiPrinter binds it; it keeps the bitmaps it prints. */
    static final class Printer extends IWoyouService.Stub {
        final List<Bitmap> printed = new CopyOnWriteArrayList<>();
        public void printerInit(ICallback c) {}
        public void setAlignment(int a, ICallback c) {}
        public void printText(String t, ICallback c) {}
        public void lineWrap(int n, ICallback c) {}
        public void printBitmap(Bitmap b, ICallback c) { printed.add(b); }
        public void sendRAWData(byte[] d, ICallback c) {}
        public void printBarCode(String d, int s, int h, int w, int p, ICallback c) {}
    }

    protected Printer printer() {
        Printer s = new Printer();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SunmiPrinter.SERVICE_ACTION).setPackage(SunmiPrinter.SERVICE_PACKAGE),
                new ComponentName(SunmiPrinter.SERVICE_PACKAGE, "PrinterService"), s);
        Prefs.savePrinter(ctx, Prefs.TYPE_SUNMI, "", "Sunmi");
        return s;
    }

    protected static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // ── jobs ──

    @Test
    public void customersList_fromTile_searchAndDueOnly() throws Exception {
        shop = paidShop();
        long rahim = customer("Rahim", "01711000001");
        customer("Karim", "01711000002");
        sale(rahim, 500, 100, null);
        CustomersActivity list = fromTile("customer_list");
        waitText(list, "Karim");
        assertTrue(shows(list, Ui.moneyL(ctx, 400)));
        typeSearch(list, "search", "Rah");
        waitFor(() -> shows(list, "Rahim") && !shows(list, "Karim"));
        tap(list, "Rahim");
        Intent detail = started(list);
        assertEquals(rahim, detail.getLongExtra(CustomerDetailActivity.EXTRA_ID, 0));

        CustomersActivity due = fromTile("due_ledger");
        waitText(due, "Rahim");
        assertFalse(shows(due, "Karim"));
    }

    @Test
    public void j15_createAndEditCustomer() throws Exception {
        shop = paidShop();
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
        assertEquals("Uttara", LocalDb.get(ctx).getCustomer(c.getLong("id")).getString("address"));

        CustomerDetailActivity profile = profile(c.getLong("id"));
        assertTrue(shows(profile, "cust_credit_limit: " + Ui.money(2000)));
        tap(profile, "edit_info_btn");
        CustomerEditActivity again = follow(started(profile));
        waitFor(() -> "2000".equals(etText(again, "cust_credit_limit_lbl")));
        type(again, "ax_03511e3a", "Salma Akter");
        type(again, "cust_credit_limit_lbl", "");
        tap(again, "💾");
        waitFor(again::isFinishing);
        assertEquals("Salma Akter", c.getString("name"));
        assertTrue(c.isNull("credit_limit"));
        assertEquals(1, rows("customers").size());

        online(false);
        tap(list, "v357_new_customer");
        CustomerEditActivity off = follow(started(list));
        type(off, "ax_03511e3a", "Nur Alam");
        tap(off, "💾");
        waitToast("offline_saved");
        waitFor(() -> rows("customers").size() == 2);
        online(true);
        assertEquals("Nur Alam", rows("customers").get(1).getString("name"));
    }

    private String etText(Activity a, String hint) {
        for (View v : visible(a))
            if (v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains(hint))
                return ((EditText) v).getText().toString();
        return null;
    }

    @Test
    public void j11_customerProfile() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        JSONObject s = sale(id, 1000, 400, null);
        ApiClient.postBlocking(ctx, "customer_payment.php", new JSONObject().put("customer_id", id).put("amount", 150)
                .put("method", "নগদ").put("note", "part"));
        CustomerDetailActivity p = profile(id);
        waitText(p, "current_due_lbl" + Ui.money(450));
        assertTrue(shows(p, "purchase_summary: 1"));
        assertTrue(shows(p, Ui.money(1000)));
        assertTrue(shows(p, "part  ·  received_by_lbl"));
        assertTrue(shows(p, "due_collect_btn"));
        tap(p, "memo_no_prefix" + MemoNo.memoOf(s));
        assertEquals(s.getLong("id"), started(p).getLongExtra("sale_detail_id", 0));
    }

    @Test
    public void j12_j14_collectDueAndPrintShareReceipt() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 800, 300, null);
        CustomerDetailActivity p = profile(id);
        tap(p, "due_collect_btn");
        type(p, "deposit_amount_lbl", "200");
        type(p, "note_optional_lbl", "cash at door");
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> alertShows("current_due_lbl" + Ui.money(300)));
        JSONObject pay = rows("customer_payments").get(0);
        assertEquals(200, pay.getDouble("amount"), 0.001);
        assertEquals("cash at door", pay.getString("note"));
        assertEquals(300, row("customers", id).getDouble("balance"), 0.001);
        button(DialogInterface.BUTTON_POSITIVE);
        Intent ri = started(p);
        JSONObject rc = new JSONObject(ri.getStringExtra("duepay_receipt_json"));
        assertEquals(pay.getLong("id"), rc.getLong("payment_id"));
        assertEquals(500, rc.getDouble("due_before"), 0.001);

        DuePaymentReceiptActivity r = follow(ri);
        assertTrue(shows(r, Ui.moneyL(ctx, 500)));
        assertTrue(shows(r, "Rahim 01711000001"));
        Printer printer = printer();
        tap(r, "🖨");
        waitToast("print_sent");
        assertTrue(printer.printed.get(0).getWidth() > 0);
        tap(r, "share");
        chooseItem("receipt_share_img");
        Intent send = inner(waitStarted(r));
        Uri img = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(img.toString().contains("duepay-receipt-" + pay.getLong("id")));
        assertTrue(new File(ctx.getCacheDir(), "receipts/" + img.getLastPathSegment()).length() > 0);
    }

    @Test
    public void j13_reprintDuePayment() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 600, 0, null);
        long payId = ApiClient.postBlocking(ctx, "customer_payment.php", new JSONObject().put("customer_id", id)
                .put("amount", 250).put("method", "নগদ").put("note", "")).getLong("payment_id");
        CustomerDetailActivity p = profile(id);
        tap(p, "duepay_reprint");
        JSONObject rc = new JSONObject(waitStarted(p).getStringExtra("duepay_receipt_json"));
        assertEquals(payId, rc.getLong("payment_id"));
        assertEquals(600, rc.getDouble("due_before"), 0.001);
        assertEquals(250, rc.getDouble("amount"), 0.001);
        assertEquals(350, rc.getDouble("due_after"), 0.001);
        assertEquals("Mirpur", rc.getString("customer_address"));
        assertTrue(rc.getBoolean("footer_is_default"));
    }

    @Test
    public void j16_j17_archiveRestoreAndDelete() throws Exception {
        shop = paidShop();
        long owing = customer("Rahim", "01711000001"), fresh = customer("Nobody", "");
        sale(owing, 500, 0, null);
        syncCustomers(owing);
        CustomerDetailActivity p = profile(owing);
        tap(p, "cust_delete_btn");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("cust_archived_done");
        assertTrue(row("customers", owing).getBoolean("archived"));
        assertTrue(p.isFinishing());
        assertNull(LocalDb.get(ctx).getCustomer(owing));

        CustomerDetailActivity again = profile(owing);
        assertTrue(shows(again, "cust_archived_badge"));
        assertFalse(shows(again, "due_collect_btn"));
        tap(again, "cust_restore_btn");
        waitToast("cust_restored");
        waitText(again, "due_collect_btn");
        assertFalse(row("customers", owing).getBoolean("archived"));

        CustomerEditActivity edit = open(CustomerEditActivity.class,
                new Intent(ctx, CustomerEditActivity.class).putExtra(CustomerEditActivity.EXTRA_ID, fresh));
        tap(edit, "cust_delete_btn");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("cust_deleted");
        assertNull(row("customers", fresh));
    }

    /**
     * The device's PDF engine: Robolectric has no PdfDocument natives (not in native graphics mode
     * either), so pages are kept as the text drawn on them and written out as plain lines.
     */
    @Implements(PdfDocument.class)
    public static class PdfEngine {
        @RealObject PdfDocument real;
        final StringBuilder text = new StringBuilder("%PDF-1.4\n");
        @Implementation protected long nativeCreateDocument() { return 1; }
        @Implementation protected static long nativeStartPage(long d, int w, int h, int l, int t, int r, int b) {
            return ReflectionHelpers.getField(new android.graphics.Canvas(), "mNativeCanvasWrapper");
        }
        @Implementation protected void nativeFinishPage(long d) {}
        @Implementation protected void nativeClose(long d) {}
        @Implementation protected void finishPage(PdfDocument.Page page) {
            ShadowCanvas c = Shadow.extract(page.getCanvas());
            for (int i = 0; i < c.getTextHistoryCount(); i++) text.append(c.getDrawnTextEvent(i).text).append('\n');
            reflector(Doc.class, real).finishPage(page);
        }
        @Implementation protected void nativeWriteTo(long d, java.io.OutputStream out, byte[] chunk) throws java.io.IOException {
            out.write(text.append("%%EOF\n").toString().getBytes("UTF-8"));
        }
        @ForType(PdfDocument.class) interface Doc { @Direct void finishPage(PdfDocument.Page p); }
    }

    @Test
    @Config(shadows = PdfEngine.class)
    public void j18_j32_statementForRangeAndPdf() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        JSONObject s = sale(id, 1000, 400, null, LocalDate.now().minusDays(10));
        ApiClient.postBlocking(ctx, "customer_payment.php", new JSONObject().put("customer_id", id).put("amount", 100)
                .put("method", "নগদ").put("note", ""));
        syncCustomers(id);
        CustomerStatementActivity st = fromTile("statement_title");
        tap(st, "statement_pick_customer");
        type(st, "search_customer_hint", "Rah");
        tap(st, "👤 Rahim");
        waitText(st, "statement_closing: " + Ui.money(500));
        assertTrue(shows(st, "statement_opening: " + Ui.money(0)));
        assertTrue(shows(st, "report_revenue_lbl: " + Ui.money(1000)));
        assertTrue(shows(st, "statement_payment: " + Ui.money(400)));
        assertEquals(2, count(st, "statement_payment: "));

        tap(st, "📥");
        Intent share = inner(waitStarted(st));
        Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/pdf", share.getType());
        File f = new File(ctx.getCacheDir(), "exports/talvivia-statement-" + id + "-" + LocalDate.now().minusDays(30)
                + "-to-" + LocalDate.now() + ".pdf");
        assertTrue(pdf.toString().endsWith(f.getName()));
        String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        assertTrue(text, text.contains("statement_title — Rahim"));
        assertTrue(text.contains(LocalDate.now().minusDays(10) + "  statement_sale  #" + MemoNo.memoOf(s) + "  1 item(s)  —  " + Ui.money(1000)));
        assertTrue(text.contains("statement_closing: " + Ui.money(500)));

        tap(st, "statement_from");
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate from = LocalDate.now().minusDays(5);
        dp.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(st, "load");
        waitText(st, "statement_opening: " + Ui.money(600));
        assertEquals(1, count(st, "statement_payment: " + Ui.money(100)));
        assertFalse(shows(st, "report_revenue_lbl"));
        assertTrue(shows(st, "statement_closing: " + Ui.money(500)));
    }

    @Test
    public void j19_remindThroughPhoneApps() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 700, 200, null);
        CustomerDetailActivity p = profile(id);
        tap(p, "📩 due_remind");
        chooseItem("due_via_sms");
        Intent sms = waitStarted(p);
        assertEquals(Uri.parse("smsto:01711000001"), sms.getData());
        assertTrue(sms.getStringExtra("sms_body").contains("Rahim"));
        assertTrue(sms.getStringExtra("sms_body").contains(DueReminder.moneyL(500, Lang.isBn(ctx))));
        tap(p, "📩 due_remind");
        chooseItem("due_via_whatsapp");
        assertTrue(waitStarted(p).getDataString().startsWith("https://wa.me/8801711000001?text="));
        tap(p, "📩 due_remind");
        chooseItem("due_share_text");
        assertTrue(inner(waitStarted(p)).getStringExtra(Intent.EXTRA_TEXT).contains("#" + DueReminder.digits("" + MemoNo.memoOf(rows("sales").get(0)), Lang.isBn(ctx))));
        tap(p, "📩 due_remind");
        chooseItem("due_share_image");
        Uri img = inner(waitStarted(p)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(img.toString().contains("due-" + id));

        long noMobile = customer("Karim", "");
        sale(noMobile, 300, 0, null);
        CustomerDetailActivity k = profile(noMobile);
        tap(k, "📩 due_remind");
        chooseItem("due_via_sms");
        waitToast("due_no_mobile");
        tap(k, "📩 due_remind");
        chooseItem("due_share_text");
        assertTrue(inner(waitStarted(k)).getStringExtra(Intent.EXTRA_TEXT).contains("Karim"));
    }

    @Test
    public void j20_autoCallFallsBackToDialer() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 700, 200, null);
        CustomerDetailActivity p = profile(id);
        tap(p, "📩 due_remind");
        chooseItem("due_auto_call");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("due_call_manual");
        Intent dial = started(p);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01711000001", dial.getDataString());
        assertEquals(500, rows("due_calls").get(0).getDouble("amount"), 0.001);
    }

    @Test
    public void j21_serverSmsFallsBackToSmsApp() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 700, 200, null);
        CustomerDetailActivity p = profile(id);
        tap(p, "📩 due_remind");
        chooseItem("due_server_sms");
        Intent sms = waitStarted(p);
        assertEquals("smsto:01711000001", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(DueReminder.moneyL(500, Lang.isBn(ctx))));
        assertEquals("manual", rows("due_sms").get(0).getString("status"));
    }

    @Test
    public void j22_callAndSmsHistory() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 700, 200, null);
        JSONObject body = new JSONObject().put("customer_id", id);
        ApiClient.postBlocking(ctx, "due_call.php", body);
        ApiClient.postBlocking(ctx, "due_sms.php", body);
        CustomerDetailActivity p = profile(id);
        tap(p, "📩 due_remind");
        chooseItem("due_call_sms_history");
        String call = rows("due_calls").get(0).getString("created_at");
        waitText(p, "• " + call + " — " + Ui.money(500) + " — manual");
        assertTrue(shows(p, "• " + rows("due_sms").get(0).getString("created_at") + " — manual"));
    }

    @Test
    public void j23_scheduleReminderFromProfile() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 700, 200, null);
        CustomerDetailActivity p = profile(id);
        tap(p, "due_sched_set");
        type(p, "due_sched_note", "promised Friday");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("due_sched_set_done");
        waitText(p, "📝 promised Friday");
        JSONObject rem = rows("due_reminders").get(0);
        assertEquals(LocalDate.now().toString(), rem.getString("remind_date"));
        assertEquals("pending", rem.getString("status"));
        assertTrue(shows(p, "📅 " + LocalDate.now()));
    }

    protected long reminder(long customerId, LocalDate date, String note) throws Exception {
        return ApiClient.postBlocking(ctx, "due_reminders.php", new JSONObject().put("customer_id", customerId)
                .put("remind_date", date.toString()).put("note", note)).getLong("id");
    }

    @Test
    public void j24_manageReminder() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 700, 200, null);
        long a = reminder(id, LocalDate.now().plusDays(3), "call"), b = reminder(id, LocalDate.now(), "visit");
        DueRemindersActivity list = open(DueRemindersActivity.class);
        tap(list, "📝 call");
        chooseItem("due_sched_change_date");
        type(list, "due_sched_note", "call again");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("due_sched_updated");
        assertEquals("call again", row("due_reminders", a).getString("note"));
        tap(list, "📝 visit");
        chooseItem("due_sched_mark_done");
        waitToast("due_sched_done");
        assertEquals("done", row("due_reminders", b).getString("status"));
        waitFor(() -> !shows(list, "📝 visit"));
        tap(list, "📝 call again");
        chooseItem("due_sched_delete");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("due_sched_deleted");
        assertNull(row("due_reminders", a));
    }

    @Test
    public void j25_browseReminders() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 700, 200, null);
        reminder(id, LocalDate.now().minusDays(2), "past");
        reminder(id, LocalDate.now(), "now");
        long done = reminder(id, LocalDate.now().plusDays(5), "later");
        row("due_reminders", done).put("status", "done");
        reminder(id, LocalDate.now().plusDays(9), "next week");
        DueRemindersActivity list = fromTile("due_sched_title");
        waitText(list, "due_sched_all (3)");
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
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 700, 200, null);
        LocalDate d = LocalDate.now().plusDays(2);
        long rem = reminder(id, d, "");
        DueReminderAlarm.rescheduleAll(ctx);
        ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
        waitFor(() -> {
            for (ShadowAlarmManager.ScheduledAlarm x : am.getScheduledAlarms())
                if (x.operation != null && String.valueOf(shadowOf(x.operation).getSavedIntent().getComponent()).contains("DueReminderFireReceiver")) alarm[0] = x;
            return alarm[0] != null;
        });
        assertEquals(DueReminder.triggerMillis(d.toString(), 9, 0), alarm[0].getTriggerAtMs());
        Intent fire = shadowOf(alarm[0].operation).getSavedIntent();
        assertEquals(rem, fire.getLongExtra(DueReminderAlarm.EXTRA_ID, 0));
        assertEquals(d.toString(), fire.getStringExtra(DueReminderAlarm.EXTRA_DATE));
        assertEquals(rem, DueReminderAlarm.cachedPending(ctx).get(0).id);
    }

    @Test
    public void j26_alarmFiresNotification() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        sale(id, 700, 200, null);
        long rem = reminder(id, LocalDate.now(), "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ctx.sendBroadcast(new Intent(ctx, DueReminderFireReceiver.class).setAction(DueReminderAlarm.ACTION_FIRE)
                .putExtra(DueReminderAlarm.EXTRA_ID, rem).putExtra(DueReminderAlarm.EXTRA_DATE, LocalDate.now().toString()));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(41000 + (int) (rem % 10000)) != null);
        Notification n = shadowOf(nm).getNotification(41000 + (int) (rem % 10000));
        String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(text, text.contains("Rahim") && text.contains(DueReminder.moneyL(500, Lang.isBn(ctx))));
    }

    @Test
    public void j28_j29_j30_installmentPlanPaidOff() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        JSONObject s = sale(id, 900, 0, new JSONObject().put("installments_count", 3).put("interval_days", 30));
        InstallmentsActivity list = fromTile("installments");
        waitText(list, "Rahim  ·  ax_5f348750");
        assertTrue(shows(list, "ax_930f9a30" + LocalDate.now().plusDays(30)));
        tap(list, "Rahim");
        InstallmentDetailActivity plan = follow(started(list));
        for (int i = 1; i <= 2; i++) {
            int unpaid = 4 - i;
            waitFor(() -> count(plan, "ax_0c4933d4") == unpaid);
            tap(plan, "ax_0c4933d4");
            assertEquals("300", etText(plan, "ax_15aceb7f"));
            button(DialogInterface.BUTTON_POSITIVE);
            Intent ri = waitStarted(plan);
            JSONObject rc = new JSONObject(ri.getStringExtra(InstReceiptActivity.EXTRA_RECEIPT));
            assertEquals(i, rc.getInt("seq"));
            assertEquals(900 - 300 * i, rc.getDouble("remaining"), 0.001);
            if (i == 2) {
                InstReceiptActivity r = follow(ri);
                assertTrue(shows(r, "Rahim"));
                tap(r, "share");
                chooseItem("receipt_share_text");
                assertTrue(inner(waitStarted(r)).getStringExtra(Intent.EXTRA_TEXT).contains("Rahim"));
            }
        }
        waitFor(() -> count(plan, "ax_0c4933d4") == 1);
        online(false);
        tap(plan, "ax_0c4933d4");
        button(DialogInterface.BUTTON_POSITIVE);
        waitToast("offline_saved");
        waitFor(() -> row("customers", id).optDouble("balance") == 0);
        online(true);
        InstallmentsActivity after = open(InstallmentsActivity.class);
        waitText(after, "Rahim  ·  ax_56aaafe8");
        assertEquals(3, rows("customer_payments").size());
        assertEquals(s.getLong("id"), rows("installment_plans").get(0).getLong("sale_id"));
    }

    @Test
    public void j7_verifyReceiptByMemoAndScan() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        JSONObject s = sale(id, 640, 640, null);
        long memo = MemoNo.memoOf(s);
        ReceiptVerifyActivity v = fromTile("receipt_verify");
        Intent scan = started(v);
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(v).receiveResult(scan, Activity.RESULT_CANCELED, null);
        type(v, "receipt_verify_memo_hint", "999999");
        tap(v, "receipt_verify_verify");
        waitText(v, "receipt_verify_not_found");
        tap(v, "receipt_verify_scan_again");
        shadowOf(v).receiveResult(started(v), Activity.RESULT_OK, new Intent().putExtra("scan_code", " " + memo + " "));
        waitText(v, "Rice 5kg");
        assertTrue(shows(v, "rc_memo_no" + Ui.intL(ctx, (int) memo)));
        assertTrue(shows(v, "rc_customer" + "Rahim"));
        assertTrue(shows(v, "rc_total " + Ui.moneyL(ctx, 640)));
    }

    @Test
    public void j8_publicInvoiceLink() throws Exception {
        shop = paidShop();
        long id = customer("Rahim", "01711000001");
        JSONObject s = sale(id, 640, 640, null);
        String memo = String.valueOf(MemoNo.memoOf(s));
        PublicInvoiceActivity pi = open(PublicInvoiceActivity.class,
                new Intent(ctx, PublicInvoiceActivity.class).putExtra(PublicInvoiceActivity.EXTRA_MEMO, memo));
        waitText(pi, "https://");
        String url = ((TextView) find(pi, "https://")).getText().toString();
        assertTrue(url.endsWith(s.getString("public_token")));
        tap(pi, "public_invoice_copy");
        ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, cb.getPrimaryClip().getItemAt(0).getText().toString());
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("Memo " + memo));

        type(pi, "public_invoice_memo_hint", "987654");
        tap(pi, "public_invoice_get_link");
        waitText(pi, "no sale with memo 987654");
    }
}
