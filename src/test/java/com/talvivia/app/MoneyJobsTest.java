package com.talvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The 38 jobs of money-staff-reports.md and Home's attendance card, through the screens, on data made through the app. */
public class MoneyJobsTest extends AppTestBase {
    static final String TODAY = LocalDate.now().toString();
    long shop;
    String ownerMobile;

    // ── helpers ──

    @Before
    public void quietSync() throws Exception {
        waitFor(() -> !SyncEngine.syncing);
        java.lang.reflect.Field f = LocalDb.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void drainSync() { sync(); }

    long owner() throws Exception {
        shop = paidShop();
        ownerMobile = api.store.shop(shop).getString("mobile");
        return shop;
    }

    List<JSONObject> rows(String t) { return api.store.rows(shop, t); }

    JSONObject last(String t) { List<JSONObject> l = rows(t); return l.get(l.size() - 1); }

    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    void waitToast(String s) { waitFor(() -> toast().contains(s)); }

    static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    JSONObject post(String path, Object... kv) throws Exception { return ApiClient.postBlocking(ctx, path, o(kv)); }

    void sync() {
        boolean[] done = {false};
        SyncEngine.syncNow(ctx, () -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** The visible view whose text is exactly the given text, a button before a label. */
    View exact(Activity a, String text) {
        View label = null;
        for (View v : visible(a))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                if (v instanceof Button) return v;
                if (label == null) label = v;
            }
        return label;
    }

    /** Taps the view whose text is exactly the given text (dialogs first). */
    void tapX(Activity a, String text) {
        waitFor(() -> exact(a, text) != null);
        View v = exact(a, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the visible input whose hint is exactly the given text. */
    void typeX(Activity a, String hint, String value) {
        waitFor(() -> !inputs(a, hint).isEmpty());
        for (View v : visible(a))
            if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) { ((EditText) v).setText(value); return; }
        throw new AssertionError("no input " + hint);
    }

    List<EditText> inputs(Activity a, String hint) {
        List<EditText> out = new ArrayList<>();
        for (View v : visible(a)) if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) out.add((EditText) v);
        return out;
    }

    List<Spinner> spinners(Activity a) {
        List<Spinner> out = new ArrayList<>();
        for (View v : visible(a)) if (v instanceof Spinner) out.add((Spinner) v);
        return out;
    }

    <T extends Activity> T fromHome(String label) throws Exception {
        HomeActivity home = open(HomeActivity.class);
        tapX(home, label);
        Intent it, tile = null;
        while ((it = started(home)) != null) if (tile == null && it.getComponent() != null) tile = it;
        return follow(tile);
    }

    long product(String name, double price, Object stock, String category) throws Exception {
        return post("product_save.php", "name", name, "sku", "S" + name, "sale_price", price, "purchase_price", price / 2,
                "stock", stock, "category", category, "low_stock_threshold", 5).getLong("id");
    }

    /** Sells qty × the product at checkout, paying `paid` ("" = all), to a customer (0 = walk-in). */
    JSONObject sell(long pid, String name, double price, double qty, String paid, long customer) throws Exception {
        PosCart.Item it = new PosCart.Item();
        it.productId = pid; it.name = name; it.price = price; it.qty = qty; it.stock = Double.MAX_VALUE;
        PosCart.ITEMS.add(it);
        int before = rows("sales").size();
        CheckoutActivity co = open(CheckoutActivity.class, new Intent(ctx, CheckoutActivity.class)
                .putExtra("checkout_snapshot", o("items", new JSONArray(), "customer_id", customer).toString()));
        if (!paid.isEmpty()) type(co, "co_paid_amount", paid);
        tap(co, "co_pay_btn");
        waitFor(() -> rows("sales").size() > before && LocalDb.get(ctx).listUnsyncedSales().isEmpty());
        return rows("sales").get(before);
    }

    long staff(String name, String mobile, double salary) throws Exception {
        long id = post("staff_save.php", "name", name, "mobile", mobile, "pin", "123456", "designation", "SR",
                "permissions", new JSONArray().put("sales")).getLong("id");
        api.store.user(id).put("salary", salary); // set on the web panel: the app has no salary field
        return id;
    }

    void signIn(String mobile, String pin) throws Exception {
        JSONObject d = post("login.php", "identifier", mobile, "pin", pin, "device_name", "t");
        Prefs.saveLoginSession(ctx, d.getString("token"), d.getJSONObject("user"), d.getJSONObject("shop"));
    }

    void distribution() throws Exception {
        api.store.shop(shop).getJSONObject("modes").put("distribution", true);
        Prefs.saveModes(ctx, api.store.shop(shop).getJSONObject("modes"));
    }

    AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    void ok(AlertDialog d) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    String dialogText() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static String m(double v) { return Ui.money(v); }

    /** What a Bluetooth printer receives over its socket. */
    static final class Paper extends PipedOutputStream {
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        @Override public synchronized void write(int b) { got.write(b); }
        @Override public synchronized void write(byte[] b, int o, int n) { got.write(b, o, n); }
        @Override public void flush() {}
        @Override public void close() {}
    }

    Paper printer() throws Exception {
        String addr = "00:11:22:33:44:55";
        Prefs.savePrinter(ctx, Prefs.TYPE_BT, addr, "XP-58");
        shadowOf((android.app.Application) ctx).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothDevice dev = ad.getRemoteDevice(addr);
        shadowOf(ad).setBondedDevices(new HashSet<>(Collections.singletonList(dev)));
        ShadowBluetoothDevice.reset();
        BluetoothSocket s = dev.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        Paper p = new Paper();
        shadowOf(s).setOutputStream(p);
        return p;
    }

    /** Forgets the screens started so far (the started list is shared by all activities). */
    void drain(Activity a) { while (started(a) != null) { } }

    Intent chooser(Activity a) {
        Intent[] it = {null};
        waitFor(() -> (it[0] = started(a)) != null);
        assertEquals(Intent.ACTION_CHOOSER, it[0].getAction());
        return it[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The device's PDF engine: pages are kept as the text drawn on them. */
    @Implements(PdfDocument.class)
    public static class PdfText {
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

    // ── expenses ──

    @Test
    public void j01_browseMonthExpenses() throws Exception {
        owner();
        String lastMonth = LocalDate.now().minusMonths(1).withDayOfMonth(3).toString();
        post("expense_save.php", "id", 0, "category", "সাধারণ", "amount", 90, "expense_date", lastMonth, "note", "old");
        for (int i = 0; i < 21; i++) post("expense_save.php", "id", 0, "category", "Rent", "amount", 10, "expense_date", TODAY, "note", "n" + i);
        ExpensesActivity a = fromHome("expenses");
        String month = TODAY.substring(0, 7);
        waitText(a, month + "ax_46c9d9a0" + m(210));
        assertTrue(shows(a, TODAY + "  ·  Rent"));
        assertTrue(shows(a, "n20  ·  written_by_lbl" + Prefs.getUser(ctx).optString("name")));
        assertFalse(shows(a, "n0  ·"));
        tapX(a, "load_more");
        waitText(a, "n0  ·");
        assertNull(exact(a, "load_more"));
        tapX(a, "prev_month_btn");
        waitText(a, lastMonth.substring(0, 7) + "ax_46c9d9a0" + m(90));
        assertTrue(shows(a, "old  ·"));
        assertFalse(shows(a, "n1  ·"));
    }

    @Test
    public void j02_addOrEditExpenseOnlineAndOffline() throws Exception {
        owner();
        ExpensesActivity a = open(ExpensesActivity.class);
        waitText(a, "expense_empty_month");
        tapX(a, "expense_new_btn");
        type(a, "expense_category_lbl", "Rent");
        type(a, "expense_amount_lbl", "500");
        type(a, "note_optional_lbl", "June");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, m(500));
        JSONObject e = last("expenses");
        assertEquals("Rent", e.getString("category"));
        assertEquals(TODAY, e.getString("expense_date"));
        tap(a, "June  ·");
        type(a, "expense_amount_lbl", "650");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "ax_46c9d9a0" + m(650));
        assertEquals(1, rows("expenses").size());
        assertEquals(650, e.getDouble("amount"), 0);

        shadowOf((android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapX(a, "expense_new_btn");
        type(a, "expense_category_lbl", "Tea");
        type(a, "expense_amount_lbl", "40");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("offline_saved", toast());
        shadowOf((android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, true));
        sync();
        waitFor(() -> rows("expenses").size() == 2);
        assertEquals(40, last("expenses").getDouble("amount"), 0);
        assertEquals("Tea", last("expenses").getString("category"));
    }

    // ── recurring expenses ──

    @Test
    public void j03_listRecurringSchedules() throws Exception {
        owner();
        post("recurring_expenses.php", "action", "save", "category", "Rent", "amount", 5000, "freq", "monthly", "day_of_month", 5);
        post("recurring_expenses.php", "action", "save", "category", "Tea", "amount", 70, "freq", "weekly", "day_of_week", 0, "note", "x");
        RecurringExpenseActivity a = fromHome("recurring_title");
        waitText(a, "Rent — " + m(5000));
        assertTrue(shows(a, "Monthly, day 5  ·  recurring_active"));
        assertTrue(shows(a, "Tea — " + m(70)));
        assertTrue(shows(a, "Weekly, every Saturday  ·  recurring_active"));
    }

    @Test
    public void j04_createOrEditRecurringSchedule() throws Exception {
        owner();
        RecurringExpenseActivity a = open(RecurringExpenseActivity.class);
        waitText(a, "recurring_empty");
        tap(a, "recurring_new");
        type(a, "expense_head_lbl", "Tea");
        type(a, "amount_lbl", "70");
        spinners(a).get(0).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        spinners(a).get(1).setSelection(0);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "Weekly, every Saturday");
        JSONObject s = last("recurring");
        assertEquals("weekly", s.getString("freq"));
        assertEquals(0, s.getInt("day_of_week"));
        tap(a, "edit");
        assertEquals("70", inputs(a, "amount_lbl").get(0).getText().toString());
        spinners(a).get(1).setSelection(6);
        type(a, "amount_lbl", "75.5");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "Weekly, every Friday");
        assertTrue(shows(a, "Tea — " + m(75.5)));
        assertEquals(1, rows("recurring").size());
        assertEquals(6, s.getInt("day_of_week"));
    }

    @Test
    public void j05_pauseResumeOrDeleteSchedule() throws Exception {
        owner();
        post("recurring_expenses.php", "action", "save", "category", "Rent", "amount", 5000, "freq", "monthly", "day_of_month", 5);
        RecurringExpenseActivity a = open(RecurringExpenseActivity.class);
        tapX(a, "recurring_paused");
        waitText(a, "Monthly, day 5  ·  recurring_paused");
        assertEquals(0, last("recurring").getInt("is_active"));
        tapX(a, "recurring_active");
        waitText(a, "Monthly, day 5  ·  recurring_active");
        tapX(a, "🗑️");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "recurring_empty");
        assertTrue(rows("recurring").isEmpty());
    }

    @Test
    public void j06_generateDueRecurringExpenses() throws Exception {
        owner();
        post("recurring_expenses.php", "action", "save", "category", "Tea", "amount", 70, "freq", "weekly", "day_of_week", 0);
        post("recurring_expenses.php", "action", "save", "category", "Rent", "amount", 5000, "freq", "monthly", "day_of_month", 31);
        long paused = post("recurring_expenses.php", "action", "save", "category", "Gas", "amount", 9, "freq", "monthly", "day_of_month", 1).getLong("id");
        post("recurring_expenses.php", "action", "toggle", "id", paused);
        RecurringExpenseActivity a = open(RecurringExpenseActivity.class);
        tap(a, "recurring_generate");
        waitToast("recurring_generated_msg");
        LocalDate t = LocalDate.now(), rent = t.withDayOfMonth(t.lengthOfMonth());
        if (rent.isAfter(t)) rent = t.minusMonths(1).withDayOfMonth(t.minusMonths(1).lengthOfMonth());
        assertEquals(2, rows("expenses").size());
        assertEquals(t.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY)).toString(), rows("expenses").get(0).getString("expense_date"));
        assertEquals(rent.toString(), rows("expenses").get(1).getString("expense_date"));
        tap(a, "recurring_generate");
        waitFor(() -> !shows(a, "loading"));
        settle();
        assertEquals(2, rows("expenses").size());
    }

    // ── cash counter ──

    @Test
    public void j07_openCashCounter() throws Exception {
        owner();
        CashCounterActivity a = fromHome("cash_counter");
        waitText(a, "cash_counter_no_open");
        typeX(a, "cash_counter_opening_float", "500");
        tapX(a, "cash_counter_open");
        waitText(a, "cash_counter_expected: " + m(500));
        assertEquals("open", last("cash_counters").getString("status"));
        assertEquals(500, last("cash_counters").getDouble("opening_float"), 0);
        assertNull(exact(a, "cash_counter_open"));
    }

    @Test
    public void j08_closeCounterWithDenominations() throws Exception {
        owner();
        long rice = product("Rice", 100, 10, "Food");
        post("cash_counter.php?action=open", "opening_float", 500);
        sell(rice, "Rice", 100, 3, "", 0);
        CashCounterActivity a = open(CashCounterActivity.class);
        waitText(a, "cash_counter_expected: " + m(800));
        typeX(a, "৳500", "1");
        typeX(a, "৳100", "2");
        waitText(a, "cash_counter_counted: " + m(700));
        tapX(a, "cash_counter_close");
        waitFor(() -> dialog() != null && dialog().isShowing() && dialogText().contains("cash_counter_difference"));
        assertEquals("cash_counter_expected: " + m(800) + "\ncash_counter_counted: " + m(700) + "\ncash_counter_difference: " + m(-100), dialogText());
        JSONObject c = last("cash_counters");
        assertEquals("closed", c.getString("status"));
        assertEquals(-100, c.getDouble("difference"), 0);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "cash_counter_no_open");
    }

    @Test
    public void j09_cashCounterReport() throws Exception {
        owner();
        long id = post("cash_counter.php?action=open", "opening_float", 200).getLong("id");
        post("cash_counter.php?action=close", "id", id, "denominations", o("100", 1, "50", 1));
        CashCounterActivity a = open(CashCounterActivity.class);
        tapX(a, "cash_counter_report");
        waitFor(() -> dialog() != null && dialogText().contains(TODAY));
        assertEquals(TODAY + "  ·  cash_counter_expected: " + m(200) + "  ·  cash_counter_difference: " + m(-50) + "\n", dialogText());
    }

    // ── cashbox ──

    @Test
    public void j10_viewCashboxDayBook() throws Exception {
        owner();
        post("cashbox_save.php", "type", "in", "amount", 1000, "category", "মূলধন", "note", "seed");
        for (int i = 0; i < 20; i++) post("cashbox_save.php", "type", "out", "amount", 10, "category", "অন্যান্য", "note", "o" + i);
        CashboxActivity a = fromHome("cashbox");
        waitText(a, m(800));
        assertTrue(shows(a, "cb_opening: " + m(0) + "  ·  cb_total_in: " + m(1000) + "  ·  cb_total_out: " + m(200)));
        assertTrue(shows(a, "📅 " + TODAY + "  ·  cb_running"));
        assertTrue(shows(a, "−" + m(10)));
        assertFalse(shows(a, "seed"));
        tapX(a, "load_more");
        waitText(a, "+" + m(1000));
        assertTrue(shows(a, "seed  ·  " + api.store.user(rows("cashbox").get(0).getLong("user_id")).getString("name")));
        assertEquals(800, cashboxBalance(), 0);
    }

    double cashboxBalance() throws Exception { return ApiClient.getBlocking(ctx, "bootstrap.php").getJSONObject("stats").getDouble("cashbox_balance"); }

    @Test
    public void j11_cashboxHistoryOpensPastDay() throws Exception {
        owner();
        post("cashbox_save.php", "type", "in", "amount", 1000, "category", "ওপেনিং", "note", "");
        post("cashbox_save.php", "type", "out", "amount", 300, "category", "মালিকের তোলা", "note", "");
        String yesterday = LocalDate.now().minusDays(1).toString();
        rows("cashbox").get(0).put("entry_date", yesterday + " 09:00:00"); // yesterday's entry
        CashboxActivity a = open(CashboxActivity.class);
        waitText(a, "cb_deposit");
        tapX(a, "cb_history");
        waitText(a, "📅 " + yesterday + "  ·  cb_running");
        assertTrue(shows(a, "cb_opening: " + m(1000) + "  ·  cb_total_in: " + m(0) + "  ·  cb_total_out: " + m(300)));
        tap(a, "📅 " + yesterday);
        waitText(a, "cb_back_today");
        assertTrue(shows(a, "+" + m(1000)));
        assertNull(exact(a, "cb_deposit"));
        tapX(a, "cb_back_today");
        waitText(a, "cb_deposit");
        assertTrue(shows(a, m(700)));
    }

    @Test
    public void j12_depositOrWithdraw() throws Exception {
        owner();
        CashboxActivity a = open(CashboxActivity.class);
        tapX(a, "cb_deposit");
        AlertDialog move = dialog();
        type(a, "cb_amount", "1000");
        tap(a, "cb_category: ওপেনিং");
        dialog().getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ok(move);
        waitText(a, "মূলধন");
        tapX(a, "cb_withdraw");
        move = dialog();
        type(a, "cb_amount", "1500");
        ok(move);
        waitFor(() -> toast().contains("not enough cash"));
        tapX(a, "cb_withdraw");
        move = dialog();
        type(a, "cb_amount", "300");
        type(a, "cb_note", "deposit slip");
        ok(move);
        waitText(a, "deposit slip");
        assertTrue(shows(a, "−" + m(300)));
        assertTrue(shows(a, m(700)));
        assertEquals("মূলধন", rows("cashbox").get(0).getString("category"));
        assertEquals("ব্যাংকে জমা", last("cashbox").getString("category"));
        assertEquals(700, cashboxBalance(), 0);
    }

    @Test
    public void j13_closeCashboxDay() throws Exception {
        owner();
        post("cashbox_save.php", "type", "in", "amount", 1000, "category", "মূলধন", "note", "");
        CashboxActivity a = open(CashboxActivity.class);
        tapX(a, "cb_close_day");
        List<EditText> counts = inputs(a, "×");
        counts.get(1).setText("1");
        counts.get(2).setText("2");
        assertTrue(shows(a, "cb_difference: " + m(-100) + " (cb_short)"));
        ok(dialog());
        waitText(a, "cb_counted: " + m(900) + "  ·  cb_difference: " + m(-100) + " (cb_short)");
        assertTrue(shows(a, TODAY + "  ·  cb_closed"));
        assertNull(exact(a, "cb_deposit"));
        JSONObject day = last("cashbox_days");
        assertEquals(900, day.getDouble("counted"), 0);
        assertEquals(o("500", 1, "200", 2).toString(), day.getJSONObject("denominations").toString());
    }

    @Test
    public void j14_reopenClosedDay() throws Exception {
        owner();
        post("cashbox_close.php", "counted_amount", 0);
        CashboxActivity a = open(CashboxActivity.class);
        tapX(a, "cb_reopen");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "cb_deposit");
        assertTrue(shows(a, "cb_running"));
        assertTrue(rows("cashbox_days").isEmpty());
    }

    @Test
    public void j15_printDayStatement() throws Exception {
        owner();
        post("cashbox_save.php", "type", "in", "amount", 1000, "category", "মূলধন", "note", "");
        Paper p = printer();
        CashboxActivity a = open(CashboxActivity.class);
        tapX(a, "🖨 print");
        waitToast("print_sent");
        assertTrue(p.got.size() > 100);
    }

    @Test
    public void j16_shareDayStatement() throws Exception {
        owner();
        post("cashbox_save.php", "type", "in", "amount", 1000, "category", "মূলধন", "note", "");
        CashboxActivity a = open(CashboxActivity.class);
        tapX(a, "↗ share");
        Intent send = chooser(a);
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(png.toString().contains("cashbox-" + TODAY));
    }

    // ── payroll and staff ──

    /** A staff member (salary 30000) checked in and out today from the given place. */
    long workedToday(String mobile) throws Exception {
        long id = staff("Rafi", mobile, 30000);
        signIn(mobile, "123456");
        post("attendance_toggle.php", "action", "checkin", "lat", 23.81, "lng", 90.41);
        post("attendance_toggle.php", "action", "checkout", "lat", 23.82, "lng", 90.42);
        signIn(ownerMobile, "1234");
        return id;
    }

    @Test
    public void j17_viewMonthPayroll() throws Exception {
        owner();
        workedToday("01810000001");
        PayrollActivity a = fromHome("payroll_title");
        LocalDate t = LocalDate.now();
        int absent = t.getDayOfMonth() - 1;
        double deduction = Math.round(30000.0 / t.lengthOfMonth() * absent * 100) / 100.0;
        waitText(a, "payroll_month: " + Ui.digits(ctx, TODAY.substring(0, 7)) + "  ·  payroll_present/" + t.lengthOfMonth());
        assertTrue(shows(a, "payroll_present: 1/" + t.getDayOfMonth() + "  ·  payroll_absent: " + absent + "  ·  report_profit_lbl " + m(deduction)));
        assertTrue(shows(a, "payroll_payable: " + m(30000 - deduction)));
        tapX(a, "◀");
        waitText(a, "payroll_present: 0/" + t.minusMonths(1).lengthOfMonth());
        assertTrue(shows(a, "payroll_payable: " + m(0)));
    }

    @Test
    public void j18_payMonthSalary() throws Exception {
        owner();
        long id = workedToday("01810000002");
        PayrollActivity a = open(PayrollActivity.class);
        typeX(a, "payroll_payable (৳)", "20000");
        tapX(a, "💵 payroll_pay");
        waitText(a, "✅ payroll_paid: " + m(20000) + " (" + Ui.digits(ctx, TODAY) + ")");
        assertTrue(shows(a, "Rafi — " + m(20000) + "  ·  " + Ui.digits(ctx, TODAY + " (" + TODAY.substring(0, 7) + ")")));
        JSONObject p = last("salary_payments");
        assertEquals(id, p.getLong("user_id"));
        assertEquals("কর্মচারীর বেতন", last("expenses").getString("category"));
        assertEquals(20000, last("expenses").getDouble("amount"), 0);
    }

    @Test
    public void j19_viewStaffThisOrLastMonth() throws Exception {
        owner();
        workedToday("01810000003");
        StaffActivity a = fromHome("staff");
        waitText(a, "📱 01810000003");
        assertTrue(shows(a, "on_lbl"));
        assertTrue(shows(a, "attendance_month_lbl1days_sep0hours_sep1shifts_suffix"));
        assertTrue(shows(a, "📍 att_loc_in: 23.81000, 90.41000"));
        assertTrue(shows(a, "📍 att_loc_out: 23.82000, 90.42000"));
        assertTrue(shows(a, "salary_lbl" + m(30000) + "paid_sep_lbl" + m(0) + "due_sep_lbl" + m(30000)));
        assertTrue(shows(a, "permission_lblsales"));
        tapX(a, "prev_month_chip");
        waitText(a, "attendance_month_lbl0days_sep");
        assertFalse(shows(a, "att_loc_in"));
    }

    @Test
    public void j20_activateOrDeactivateStaff() throws Exception {
        owner();
        long id = staff("Rafi", "01810000004", 0);
        StaffActivity a = open(StaffActivity.class);
        tapX(a, "account_deactivate_btn");
        waitText(a, "off_lbl");
        assertFalse(api.store.user(id).getBoolean("is_active"));
        try { post("login.php", "identifier", "01810000004", "pin", "123456"); throw new AssertionError("inactive staff signed in"); }
        catch (ApiClient.ApiException e) { assertEquals(403, e.httpCode); }
        tapX(a, "account_activate_btn");
        waitFor(() -> api.store.user(id).optBoolean("is_active"));
        waitText(a, "account_deactivate_btn");
    }

    @Test
    public void j21_recordSalaryPayment() throws Exception {
        owner();
        long id = staff("Rafi", "01810000005", 30000);
        StaffActivity a = open(StaffActivity.class);
        tapX(a, "pay_salary_btn");
        type(a, "salary_amount_lbl", "5000");
        type(a, "note_optional_lbl", "advance");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "salary_paid_lbl" + m(5000) + " · " + TODAY + " · advance");
        assertTrue(shows(a, "paid_sep_lbl" + m(5000) + "due_sep_lbl" + m(25000)));
        assertEquals(id, last("salary_payments").getLong("user_id"));
        assertEquals(TODAY.substring(0, 7), last("salary_payments").getString("period"));
    }

    @Test
    public void j22_deleteStaffWithSettlement() throws Exception {
        owner();
        long clean = staff("Nila", "01810000006", 0), busy = staff("Rafi", "01810000007", 0);
        signIn("01810000007", "123456");
        post("employee_expense.php", "action", "save", "amount", 40, "note", "fuel", "expense_date", TODAY);
        signIn(ownerMobile, "1234");
        StaffActivity a = open(StaffActivity.class);
        waitText(a, "Nila");
        List<View> del = new ArrayList<>();
        for (View v : visible(a)) if (v instanceof Button && "staff_delete_btn".equals(((Button) v).getText().toString())) del.add(v);
        del.get(0).performClick();
        waitFor(() -> dialog() != null && "staff_delete_confirm".equals(dialogText()));
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !shows(a, "Nila"));
        assertNull(api.store.user(clean));
        tapX(a, "staff_delete_btn");
        waitFor(() -> dialog() != null && dialogText().contains("settle_expenses_lbl: 1 (" + m(40) + ")"));
        assertTrue(dialogText().contains("distribution_due: " + m(-40)));
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitToast("staff_delete_settled_toast");
        assertNull(api.store.user(busy));
        try { signIn("01810000007", "123456"); throw new AssertionError("deleted staff signed in"); }
        catch (ApiClient.ApiException e) { assertEquals(404, e.httpCode); }
    }

    // ── distribution hub ──

    /** An owner in distribution mode with a van seller (Rafi) holding 5 of 10 Rice. */
    long van(String mobile) throws Exception {
        owner();
        distribution();
        long rice = product("Rice", 100, 10, "Food");
        long id = staff("Rafi", mobile, 0);
        post("employee_stock.php", "action", "allocate", "user_id", id, "product_id", rice, "variant_id", 0, "qty", 5, "note", "");
        return rice;
    }

    @Test
    public void j23_distributionHubLedger() throws Exception {
        long rice = van("01820000001");
        post("deposit_methods.php", "action", "add", "name", "bKash");
        signIn("01820000001", "123456");
        Prefs.saveModes(ctx, api.store.shop(shop).getJSONObject("modes"));
        JSONObject sale = sell(rice, "Rice", 100, 3, "", 0);
        post("employee_expense.php", "action", "save", "amount", 50, "note", "fuel", "expense_date", TODAY);
        post("employee_deposit.php", "action", "save", "amount", 100, "method", "bKash", "note", "", "deposit_date", TODAY);
        signIn(ownerMobile, "1234");
        DistributionActivity a = fromHome("distribution_title");
        waitText(a, "👤 Rafi · " + TODAY);
        String[] card = {"distribution_opening", m(0), "distribution_sales", m(300), "distribution_total_payable", m(300),
                "distribution_expense", m(50), "distribution_deposit", m(100), "distribution_due", m(150)};
        for (int i = 0; i < card.length; i += 2) assertEquals(card[i], card[i + 1], kv(a, card[i]));
        assertTrue(shows(a, "ax_2ac37b8e" + sale.get("memo_no") + " · "));
        assertTrue(shows(a, m(100) + " · bKash"));
        assertTrue(shows(a, m(50) + " · fuel"));
        assertEquals("2", kv(a, "Rice"));
        waitText(a, "dist_due_now");
        assertEquals(m(150), kv(a, "dist_due_now"));
        assertEquals(m(100), kv(a, "dist_stock_value"));
        typeX(a, "YYYY-MM-DD", LocalDate.now().plusDays(1).toString());
        tapX(a, "distribution_date");
        waitText(a, "👤 Rafi · " + LocalDate.now().plusDays(1));
        assertEquals(m(150), kv(a, "distribution_opening"));
    }

    /** A plain label (not a button or an input) with exactly the text. */
    View label(Activity a, String text) {
        for (View v : visible(a))
            if (v instanceof TextView && !(v instanceof Button) && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    /** The view beside a row's label (the value of a key-value row, the ✕ of a method). */
    View beside(Activity a, String text) { return ((android.view.ViewGroup) label(a, text).getParent()).getChildAt(1); }

    String kv(Activity a, String text) { return label(a, text) == null ? null : ((TextView) beside(a, text)).getText().toString(); }

    @Test
    public void j24_recordEmployeeExpense() throws Exception {
        van("01820000002");
        signIn("01820000002", "123456");
        DistributionActivity a = open(DistributionActivity.class);
        tap(a, "💸 distribution_expense");
        type(a, "distribution_amount", "60");
        type(a, "distribution_note", "fuel");
        tapX(a, "distribution_expense");
        waitToast("distribution_saved");
        waitFor(() -> m(60).equals(kv(a, "distribution_expense")));
        assertEquals(m(-60), kv(a, "distribution_due"));
        JSONObject e = last("expenses");
        assertEquals(api.store.user(e.getLong("employee_id")).getString("mobile"), "01820000002");
        assertEquals("fuel", e.getString("note"));
    }

    @Test
    public void j25_recordEmployeeDeposit() throws Exception {
        van("01820000003");
        post("deposit_methods.php", "action", "add", "name", "Bank");
        signIn("01820000003", "123456");
        DistributionActivity a = open(DistributionActivity.class);
        tap(a, "💵 distribution_deposit");
        waitFor(() -> spinners(a).get(0).getCount() == 1);
        type(a, "distribution_amount", "250");
        tapX(a, "distribution_deposit");
        waitToast("distribution_saved");
        waitFor(() -> m(250).equals(kv(a, "distribution_deposit")));
        assertTrue(shows(a, m(250) + " · Bank"));
        assertEquals("Bank", last("employee_deposits").getString("method"));
        assertEquals(TODAY, last("employee_deposits").getString("deposit_date"));
    }

    @Test
    public void j26_addDistributionStaff() throws Exception {
        owner();
        distribution();
        DistributionActivity a = open(DistributionActivity.class);
        tap(a, "👤 dist_staff_add");
        type(a, "dist_staff_name", "Sumon");
        type(a, "dist_staff_mobile", "01820000004");
        type(a, "dist_staff_pin", "654321");
        type(a, "dist_staff_role", "SR");
        tapX(a, "dist_staff_add");
        waitToast("distribution_saved");
        waitText(a, "👤 Sumon · " + TODAY);
        JSONObject u = api.store.users().stream().filter(x -> "01820000004".equals(x.optString("mobile"))).findFirst().get();
        assertEquals("[\"sales\"]", u.getJSONArray("permissions").toString());
        assertEquals(shop, u.getLong("shop_id"));
        signIn("01820000004", "654321");
        assertEquals("Sumon", Prefs.getUser(ctx).getString("name"));
        assertFalse(Prefs.isOwner(ctx));
    }

    @Test
    public void j27_allocateStockToEmployee() throws Exception {
        long rice = van("01820000005");
        DistributionActivity a = open(DistributionActivity.class);
        waitText(a, "👤 Rafi");
        assertEquals("5", kv(a, "Rice"));
        tap(a, "📦 distribution_allocate");
        waitFor(() -> spinners(a).get(1).getCount() == 1);
        type(a, "distribution_amount", "6");
        tapX(a, "distribution_allocate");
        waitToast("not enough stock");
        type(a, "distribution_amount", "2");
        tapX(a, "distribution_allocate");
        waitToast("distribution_saved");
        waitFor(() -> exact(a, "Rice") != null && "7".equals(kv(a, "Rice")));
        assertEquals(2, last("employee_stock").getDouble("qty"), 0);
        signIn("01820000005", "123456");
        JSONObject held = ApiClient.getBlocking(ctx, "employee_stock.php").getJSONArray("stock").getJSONObject(0);
        assertEquals(rice, held.getLong("product_id"));
        assertEquals(7, held.getDouble("qty"), 0);
    }

    @Test
    public void j28_manageDepositMethods() throws Exception {
        van("01820000006");
        DistributionActivity a = open(DistributionActivity.class);
        tap(a, "💳 distribution_methods");
        type(a, "distribution_method", "bKash");
        tapX(a, "distribution_method_add");
        waitToast("distribution_saved");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the ledger has reloaded
        type(a, "distribution_method", "Bank");
        tapX(a, "distribution_method_add");
        waitFor(() -> "✕".equals(kv(a, "bKash"))); // the card lists the methods loaded before this save
        assertEquals(2, rows("deposit_methods").size());
        tapX(a, "distribution_date");
        waitFor(() -> "✕".equals(kv(a, "Bank")));
        beside(a, "bKash").performClick();
        waitFor(() -> rows("deposit_methods").size() == 1);
        assertEquals("Bank", rows("deposit_methods").get(0).getString("name"));
    }

    @Test
    public void j29_daySalesReportPerEmployee() throws Exception {
        long rice = van("01820000007");
        long karim = post("customer_save.php", "name", "Karim", "mobile", "01999").getLong("id");
        signIn("01820000007", "123456");
        sync();
        sell(rice, "Rice", 100, 3, "200", karim);
        signIn(ownerMobile, "1234");
        DistributionActivity a = open(DistributionActivity.class);
        tap(a, "📊 distribution_report");
        tapX(a, "distribution_report");
        waitText(a, "👤 Rafi — distribution_sold " + m(300) + " · distribution_received " + m(200));
        assertTrue(shows(a, "  🏪 Karim — " + m(300)));
        assertTrue(shows(a, "  distribution_items_sold: Rice × 3"));
        assertTrue(shows(a, "  distribution_items_returned: —"));
    }

    @Test
    public void j30_deleteSelectedEmployee() throws Exception {
        van("01820000008");
        DistributionActivity a = open(DistributionActivity.class);
        tap(a, "🗑️ staff_delete_btn");
        waitFor(() -> dialog() != null && dialogText().contains("staff_delete_stock_lbl: 5 · " + m(250)));
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitToast("staff_delete_settled_toast");
        assertTrue(api.store.users().stream().noneMatch(u -> "01820000008".equals(u.optString("mobile"))));
        assertTrue(rows("employee_stock").isEmpty());
        waitFor(() -> !shows(a, "👤 Rafi"));
    }

    // ── reports ──

    /** Two sales today (3 and 2 Rice at 100, cost 50; the second 50 paid to Karim), one item returned, a 100 expense and a purchase. */
    JSONObject trade() throws Exception {
        owner();
        long rice = product("Rice", 100, 10, "Food");
        long karim = post("customer_save.php", "name", "Karim", "mobile", "01999").getLong("id");
        sync();
        sell(rice, "Rice", 100, 3, "", 0);
        JSONObject due = sell(rice, "Rice", 100, 2, "50", karim);
        post("sale_refund.php", "sale_id", due.getLong("id"), "items",
                new JSONArray().put(o("sale_item_id", due.getJSONArray("items").getJSONObject(0).getLong("id"), "qty", 1)), "reason", "bad");
        post("expense_save.php", "id", 0, "category", "Rent", "amount", 100, "expense_date", TODAY, "note", "");
        post("purchase_create.php", "items", new JSONArray().put(o("product_id", rice, "qty", 4, "cost", 50)), "paid", 0,
                "new_supplier_name", "Rahim", "new_supplier_mobile", "01888");
        return due;
    }

    @Test
    public void j31_viewBusinessReport() throws Exception {
        trade();
        ReportsActivity a = fromHome("reports");
        waitText(a, "🧾 report_sales (2report_sales_unit)");
        String refund = m(last("refunds").getDouble("amount"));
        assertEquals(m(500 - 100), value(a, "🧾 report_sales"));
        assertTrue(shows(a, "↩️ refunds_deducted_lbl: " + refund));
        assertEquals(m(350), value(a, "💵 report_collection"));
        assertEquals(m(200), value(a, "📦 report_purchases (1"));
        assertEquals(m(100), value(a, "💸 report_expenses (1"));
        assertEquals(m(4 * 50), value(a, "📈 report_gross"));
        assertEquals(m(100), value(a, "💰 report_net"));
        assertEquals(refund, value(a, "↩️ report_refunds (1"));
        assertEquals(m(200), value(a, "📗 report_payable"));
        assertEquals(m(10 * 50), value(a, "🏷 report_stock: 1report_stock_products"));
        tapX(a, "report_period_custom");
        LocalDate past = LocalDate.now().minusDays(9);
        pickDate(past);
        pickDate(past);
        waitText(a, "🧾 report_sales (0report_sales_unit)");
        assertNotNull(exact(a, ReportLines.formatRange(past.toString(), past.toString(), true)));
        assertEquals(m(0), value(a, "💸 report_expenses (0"));
    }

    void pickDate(LocalDate d) {
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        p.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        ok(p);
    }

    String value(Activity a, String label) {
        View v = find(a, label);
        return ((TextView) ((android.view.ViewGroup) v.getParent()).getChildAt(1)).getText().toString();
    }

    @Test
    public void j32_printReport() throws Exception {
        trade();
        Paper p = printer();
        ReportsActivity a = open(ReportsActivity.class);
        waitText(a, "🧾 report_sales (2");
        tapX(a, "🖨 print");
        waitToast("print_sent");
        assertTrue(p.got.size() > 100);
    }

    @Test
    public void j33_fullReportExcel() throws Exception {
        trade();
        ReportsActivity a = open(ReportsActivity.class);
        drain(a);
        tapX(a, "📊 full_report_excel");
        Intent send = chooser(a);
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", send.getType());
        File f = new File(ctx.getCacheDir(), "exports/talvivia-full-report-" + TODAY + "-to-" + TODAY + ".xlsx");
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(f.getName()));
        StringBuilder all = new StringBuilder();
        try (ZipInputStream z = new ZipInputStream(new java.io.FileInputStream(f))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) all.append(e.getName()).append(':').append(new String(z.readAllBytes(), "UTF-8"));
        }
        assertTrue(all.toString().contains("xl/workbook.xml:"));
        assertTrue(all.toString().contains("<sheet name=\"Expenses\""));
        assertTrue(all.toString().contains("<t>Sales (net)</t></is></c><c r=\"B5\"><v>400.0</v>"));
        assertTrue(all.toString().contains("<t>Rent</t></is></c><c r=\"C2\" t=\"inlineStr\"><is><t></t></is></c><c r=\"D2\"><v>100.0</v>"));
    }

    @Test
    @Config(shadows = PdfText.class)
    public void j34_fullReportPdf() throws Exception {
        JSONObject due = trade();
        ReportsActivity a = open(ReportsActivity.class);
        drain(a);
        tapX(a, "📄 full_report_pdf");
        Intent send = chooser(a);
        assertEquals("application/pdf", send.getType());
        File dir = new File(ctx.getCacheDir(), "exports");
        File pdf = null;
        for (File f : dir.listFiles()) if (f.getName().endsWith(".pdf")) pdf = f;
        String text = new String(Files.readAllBytes(pdf.toPath()), "UTF-8");
        assertTrue(text, text.contains("Karim"));
        assertTrue(text.contains("Rahim"));
        assertTrue(text.contains(m(400)));
    }

    @Test
    public void j35_openBillsForPeriod() throws Exception {
        owner();
        ReportsActivity a = open(ReportsActivity.class);
        tapX(a, "report_bills_open");
        Intent it = started(a);
        assertEquals(SalesActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(TODAY, it.getStringExtra("sales_from"));
        assertEquals(TODAY, it.getStringExtra("sales_to"));
        tapX(a, "report_period_month");
        tapX(a, "report_bills_open");
        it = started(a);
        assertEquals(TODAY.substring(0, 8) + "01", it.getStringExtra("sales_from"));
        tapX(a, "report_period_all");
        tapX(a, "report_bills_open");
        assertFalse(started(a).hasExtra("sales_from"));
    }

    @Test
    public void j36_profitBestStaffComparison() throws Exception {
        owner();
        long rice = product("Rice", 100, 10, "Food"), soap = product("Soap", 40, 10, "Home");
        sell(rice, "Rice", 100, 2, "", 0);
        sell(soap, "Soap", 40, 5, "", 0);
        ReportsV340Activity a = fromHome("reports_v340_title");
        waitText(a, "Rice");
        assertTrue(shows(a, "report_revenue_lbl: " + m(200) + "  ·  report_profit_lbl: " + m(100)));
        tapX(a, "report_by_category");
        waitText(a, "Home");
        assertTrue(shows(a, "report_revenue_lbl: " + m(200) + "  ·  report_profit_lbl: " + m(100)));
        tapX(a, "report_best");
        waitText(a, "report_qty_lbl: 5  ·  report_revenue_lbl: " + m(200));
        tapX(a, "report_staff");
        waitText(a, "sale_count: 2  ·  report_revenue_lbl: " + m(400));
        tapX(a, "report_comparison");
        waitText(a, "report_today — report_revenue_lbl: " + m(400) + "  ·  report_profit_lbl: " + m(200));
        assertTrue(shows(a, "▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓"));
        assertTrue(shows(a, "report_yesterday — report_revenue_lbl: " + m(0)));
    }

    // ── sales assistant ──

    @Test
    public void j37_askAboutNumbers() throws Exception {
        trade();
        SalesAssistantActivity a = fromHome("sales_assistant");
        type(a, "sales_assistant_ask_hint", "How much did I sell today?");
        tapX(a, "sales_assistant_ask");
        waitText(a, "Sales today: " + m(400) + " from 2 bills.");
        assertTrue(shows(a, "sales: 400"));
        type(a, "sales_assistant_ask_hint", "What was my profit this month?");
        tapX(a, "sales_assistant_ask");
        waitText(a, "Gross profit this month: " + m(200) + "; after expenses: " + m(100) + ".");
        type(a, "sales_assistant_ask_hint", "sales yesterday");
        tapX(a, "sales_assistant_ask");
        waitText(a, "Sales yesterday: " + m(0) + " from 0 bills.");
    }

    @Test
    public void j38_salesDigest() throws Exception {
        owner();
        long rice = product("Rice", 100, 10, "Food");
        product("Oil", 90, 20, "Food");
        sell(rice, "Rice", 100, 2, "", 0);
        JSONObject old = sell(rice, "Rice", 100, 1, "", 0);
        old.put("sale_date", LocalDate.now().minusDays(1) + " 10:00:00"); // yesterday's sale
        SalesAssistantActivity a = open(SalesAssistantActivity.class);
        waitText(a, "• Sales today " + m(200) + " — +100% against yesterday (" + m(100) + ")");
        assertTrue(shows(a, "sales_assistant_best_sellers"));
        assertNotNull(exact(a, "• Rice"));
        assertNotNull(exact(a, "• Oil"));
    }

    // ── Home's attendance card ──

    /** A fresh GPS fix at the latitude (longitude 90.41). */
    static void fix(LocationManager lm, double lat) {
        Location f = new Location(LocationManager.GPS_PROVIDER);
        f.setLatitude(lat); f.setLongitude(90.41);
        f.setTime(System.currentTimeMillis()); f.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(f);
    }

    @Test
    public void j39_homeAttendanceCheckInOut() throws Exception {
        owner();
        staff("Rafi", "01830000001", 0);
        signIn("01830000001", "123456");
        shadowOf((android.app.Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomeActivity home = open(HomeActivity.class);
        waitText(home, "attendance_today");
        fix(lm, 23.81);
        tapX(home, "checkin_btn");
        waitText(home, "checkout_btn");
        JSONObject shift = last("attendance");
        assertEquals(23.81, shift.getDouble("check_in_lat"), 1e-9);
        assertTrue(shows(home, "• " + shift.getString("check_in") + " → shift_running"));
        assertTrue(shows(home, "📍 att_loc_in: 23.81000, 90.41000"));
        fix(lm, 23.9);
        tapX(home, "checkout_btn");
        waitText(home, "checkin_btn");
        assertTrue(shows(home, "📍 att_loc_out: 23.90000, 90.41000"));
        assertTrue(shows(home, "this_month_lbl1days_sep"));
        assertEquals(23.9, shift.getDouble("check_out_lat"), 1e-9);
    }
}
