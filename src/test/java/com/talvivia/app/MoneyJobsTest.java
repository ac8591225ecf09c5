/*
 * Works through the money, staff, distribution, report and sales-assistant screens end to end
 * under Robolectric, plus Home's attendance card, with permission answers and GPS fixes simulated.
 * Each test sets up a paid shop through owner(), builds data by posting to the app's endpoints or
 * by using the screens, then asserts both on the text shown and on the stored rows. Several
 * helpers sign in as a staff member, so the owner must be signed back in with ownerMobile before
 * the owner's screens are opened. Expected money strings come from m(), so they follow Ui.money's
 * format.
 */
package com.talvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The 38 jobs of money-staff-reports.md and Home's attendance card, through the screens, on data made through the app. */
public class MoneyJobsTest extends AppTestBase {
    /**
     * Today's ISO date, fixed once when the class loads; it is used both to post rows and to build
     * the expected texts.
     */
    static final String TODAY = LocalDate.now().toString();
    /**
     * Filled by owner() so tests can sign the owner back in after acting as staff.
     */
    String ownerMobile;

    // ── helpers ──

    long owner() throws Exception {
        // paidShop from the base class sets shop; the mobile is then read back from the stored
        // shop row.
        paidShop();
        ownerMobile = api.store.shop(shop).getString("mobile");
        return shop;
    }

    long product(String name, double price, Object stock, String category) throws Exception {
        // Cost is half the price, so each unit sold makes price / 2 profit. The reports below
        // depend on this, since Rice at 100 costs 50. The low-stock threshold is fixed at 5.
        return saveProduct(name, price / 2, price, stock, "category", category, "low_stock_threshold", 5);
    }

    /** Sells qty × the product at checkout, paying `paid` ("" = all), to a customer (0 = walk-in). */
    JSONObject sell(long pid, String name, double price, double qty, String paid, long customer) throws Exception {
        addCartLine(pid, name, price, qty);
        return chargeAtCheckout(paid, customer);
    }

    long staff(String name, String mobile, double salary) throws Exception {
        long id = saveStaff(name, mobile, "123456", "designation", "SR", "permissions", jsonArray("sales"));
        api.store.user(id).put("salary", salary); // set on the web panel: the app has no salary field
        return id;
    }

    void distribution() throws Exception {
        // Turns distribution on in the stored shop and also saves the modes on the device, so the
        // store and the app agree without a reload.
        api.store.shop(shop).getJSONObject("modes").put("distribution", true);
        Prefs.saveModes(ctx, api.store.shop(shop).getJSONObject("modes"));
    }

    /** The message of the alert dialog that shows. */
    static String dialogText() { return String.valueOf(shadowOf(shownAlert()).getMessage()); }

    /**
     * Formats the way the screens do, so expected texts follow Ui.money's currency format.
     */
    static String m(double v) { return Ui.money(v); }

    // ── expenses ──

    @Test
    public void j01_browseMonthExpenses() throws Exception {
        // The old expense goes on day 3 of last month, so it shows only in the previous month's
        // view; the 21 expenses of 10 today make 210.
        owner();
        String lastMonth = LocalDate.now().minusMonths(1).withDayOfMonth(3).toString();
        post("expense_save.php", "id", 0, "category", "সাধারণ", "amount", 90, "expense_date", lastMonth, "note", "old");
        for (int i = 0; i < 21; i++) post("expense_save.php", "id", 0, "category", "Rent", "amount", 10, "expense_date", TODAY, "note", "n" + i);
        ExpensesActivity a = fromHome("expenses");
        String month = TODAY.substring(0, 7);
        // The month header shows the total of all 21 rows, even though the first page leaves out
        // the oldest.
        waitText(a, month + "ax_46c9d9a0" + m(210));
        assertTrue(shows(a, TODAY + "  ·  Rent"));
        // The list runs newest first: n20 is on the first page and n0 is not; one load_more brings
        // the rest, and the button then goes away.
        assertTrue(shows(a, "n20  ·  written_by_lbl" + Prefs.getUser(ctx).optString("name")));
        assertFalse(shows(a, "n0  ·"));
        tapExact(a, "load_more");
        waitText(a, "n0  ·");
        assertNull(findExact(a, "load_more"));
        // Stepping back a month shows only last month's expense and total.
        tapExact(a, "prev_month_btn");
        waitText(a, lastMonth.substring(0, 7) + "ax_46c9d9a0" + m(90));
        assertTrue(shows(a, "old  ·"));
        assertFalse(shows(a, "n1  ·"));
    }

    @Test
    public void j02_addOrEditExpenseOnlineAndOffline() throws Exception {
        owner();
        ExpensesActivity a = open(ExpensesActivity.class);
        waitText(a, "expense_empty_month");
        tapExact(a, "expense_new_btn");
        type(a, "expense_category_lbl", "Rent");
        type(a, "expense_amount_lbl", "500");
        type(a, "note_optional_lbl", "June");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, m(500));
        // The assertion on amount after the edit reads this same object, so lastRow hands back the
        // live stored row, not a copy.
        JSONObject e = lastRow("expenses");
        assertEquals("Rent", e.getString("category"));
        assertEquals(TODAY, e.getString("expense_date"));
        // Tapping a row, found by its note, opens the same form filled in for editing; saving
        // updates that row, so the count stays at 1.
        tap(a, "June  ·");
        type(a, "expense_amount_lbl", "650");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "ax_46c9d9a0" + m(650));
        assertEquals(1, rows("expenses").size());
        assertEquals(650, e.getDouble("amount"), 0);

        // While offline the save is queued on the device and a toast is shown; after going back
        // online, syncRound pushes it, and waitFor then sees the second row.
        setOnline(false);
        tapExact(a, "expense_new_btn");
        type(a, "expense_category_lbl", "Tea");
        type(a, "expense_amount_lbl", "40");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("offline_saved", latestToast());
        setOnline(true);
        syncRound();
        waitFor(() -> rows("expenses").size() == 2);
        assertEquals(40, lastRow("expenses").getDouble("amount"), 0);
        assertEquals("Tea", lastRow("expenses").getString("category"));
    }

    // ── recurring expenses ──

    @Test
    public void j03_listRecurringSchedules() throws Exception {
        owner();
        // Monthly on day 5 and weekly on day_of_week 0, which the list labels as Saturday.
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
        // The first spinner sets the frequency (index 1 is weekly) and the second the weekday
        // (index 0 is Saturday, 6 is Friday); idle() lets the frequency change take effect before
        // the second spinner is used.
        spinners(a).get(0).setSelection(1);
        idle();
        spinners(a).get(1).setSelection(0);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "Weekly, every Saturday");
        JSONObject s = lastRow("recurring");
        assertEquals("weekly", s.getString("freq"));
        assertEquals(0, s.getInt("day_of_week"));
        tap(a, "edit");
        // The edit form is filled from the saved schedule.
        assertEquals("70", inputWithHint(a, "amount_lbl", 0).getText().toString());
        spinners(a).get(1).setSelection(6);
        type(a, "amount_lbl", "75.5");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "Weekly, every Friday");
        assertTrue(shows(a, "Tea — " + m(75.5)));
        // Editing updates the one stored row in place, so s now holds day 6.
        assertEquals(1, rows("recurring").size());
        assertEquals(6, s.getInt("day_of_week"));
    }

    @Test
    public void j05_pauseResumeOrDeleteSchedule() throws Exception {
        owner();
        post("recurring_expenses.php", "action", "save", "category", "Rent", "amount", 5000, "freq", "monthly", "day_of_month", 5);
        RecurringExpenseActivity a = open(RecurringExpenseActivity.class);
        // The status label works as a toggle: tapping the active label pauses the schedule
        // (is_active becomes 0), and tapping the paused label resumes it.
        tapExact(a, "recurring_paused");
        waitText(a, "Monthly, day 5  ·  recurring_paused");
        assertEquals(0, lastRow("recurring").getInt("is_active"));
        tapExact(a, "recurring_active");
        waitText(a, "Monthly, day 5  ·  recurring_active");
        tapExact(a, "🗑️");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "recurring_empty");
        assertTrue(rows("recurring").isEmpty());
    }

    @Test
    public void j06_generateDueRecurringExpenses() throws Exception {
        owner();
        // Three schedules: weekly on Saturday, monthly on day 31, and a third that the toggle call
        // pauses, so it must not generate anything.
        post("recurring_expenses.php", "action", "save", "category", "Tea", "amount", 70, "freq", "weekly", "day_of_week", 0);
        post("recurring_expenses.php", "action", "save", "category", "Rent", "amount", 5000, "freq", "monthly", "day_of_month", 31);
        long paused = post("recurring_expenses.php", "action", "save", "category", "Gas", "amount", 9, "freq", "monthly", "day_of_month", 1).getLong("id");
        post("recurring_expenses.php", "action", "toggle", "id", paused);
        RecurringExpenseActivity a = open(RecurringExpenseActivity.class);
        tap(a, "recurring_generate");
        waitToast("recurring_generated_msg");
        // Day 31 is clamped to the month's last day. If that date is still ahead, the due date is
        // last month's last day; on 15 April it is 31 March.
        LocalDate t = LocalDate.now(), rent = t.withDayOfMonth(t.lengthOfMonth());
        if (rent.isAfter(t)) rent = t.minusMonths(1).withDayOfMonth(t.minusMonths(1).lengthOfMonth());
        assertEquals(2, rows("expenses").size());
        // The weekly expense is dated the latest Saturday on or before today. Exactly two rows
        // show the paused schedule was skipped.
        assertEquals(t.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY)).toString(), rows("expenses").get(0).getString("expense_date"));
        assertEquals(rent.toString(), rows("expenses").get(1).getString("expense_date"));
        // A second generate must add nothing. Waiting for the loading text to clear, then
        // settling, lets the request finish before the rows are counted.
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
        // The opening float becomes the first expected amount, and the open button goes away once
        // a counter is open.
        typeExactHint(a, "cash_counter_opening_float", "500");
        tapExact(a, "cash_counter_open");
        waitText(a, "cash_counter_expected: " + m(500));
        assertEquals("open", lastRow("cash_counters").getString("status"));
        assertEquals(500, lastRow("cash_counters").getDouble("opening_float"), 0);
        assertNull(findExact(a, "cash_counter_open"));
    }

    @Test
    public void j08_closeCounterWithDenominations() throws Exception {
        owner();
        long rice = product("Rice", 100, 10, "Food");
        // An opening float of 500 plus a fully paid sale of 3 × 100 means 800 is expected in the
        // drawer.
        post("cash_counter.php?action=open", "opening_float", 500);
        sell(rice, "Rice", 100, 3, "", 0);
        CashCounterActivity a = open(CashCounterActivity.class);
        waitText(a, "cash_counter_expected: " + m(800));
        // One 500 note and two 100 notes count 700, so closing reports −100 and the stored counter
        // is closed with that difference.
        typeExactHint(a, "৳500", "1");
        typeExactHint(a, "৳100", "2");
        waitText(a, "cash_counter_counted: " + m(700));
        tapExact(a, "cash_counter_close");
        waitFor(() -> shownAlert() != null && dialogText().contains("cash_counter_difference"));
        assertEquals("cash_counter_expected: " + m(800) + "\ncash_counter_counted: " + m(700) + "\ncash_counter_difference: " + m(-100), dialogText());
        JSONObject c = lastRow("cash_counters");
        assertEquals("closed", c.getString("status"));
        assertEquals(-100, c.getDouble("difference"), 0);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "cash_counter_no_open");
    }

    @Test
    public void j09_cashCounterReport() throws Exception {
        owner();
        // Closed through the API with one 100 and one 50 counted against the 200 expected, so the
        // report line shows −50.
        long id = post("cash_counter.php?action=open", "opening_float", 200).getLong("id");
        post("cash_counter.php?action=close", "id", id, "denominations", json("100", 1, "50", 1));
        CashCounterActivity a = open(CashCounterActivity.class);
        tapExact(a, "cash_counter_report");
        waitFor(() -> shownAlert() != null && dialogText().contains(TODAY));
        assertEquals(TODAY + "  ·  cash_counter_expected: " + m(200) + "  ·  cash_counter_difference: " + m(-50) + "\n", dialogText());
    }

    // ── cashbox ──

    @Test
    public void j10_viewCashboxDayBook() throws Exception {
        owner();
        // 1000 in and 20 × 10 out leave a balance of 800; the opening is 0 because no earlier day
        // exists.
        post("cashbox_save.php", "type", "in", "amount", 1000, "category", "মূলধন", "note", "seed");
        for (int i = 0; i < 20; i++) post("cashbox_save.php", "type", "out", "amount", 10, "category", "অন্যান্য", "note", "o" + i);
        CashboxActivity a = fromHome("cashbox");
        waitText(a, m(800));
        assertTrue(shows(a, "cb_opening: " + m(0) + "  ·  cb_total_in: " + m(1000) + "  ·  cb_total_out: " + m(200)));
        assertTrue(shows(a, "📅 " + TODAY + "  ·  cb_running"));
        // The first page shows the newest withdrawals but not the oldest entry; load_more brings
        // in the seed deposit, along with the name of the user who wrote it.
        assertTrue(shows(a, "−" + m(10)));
        assertFalse(shows(a, "seed"));
        tapExact(a, "load_more");
        waitText(a, "+" + m(1000));
        assertTrue(shows(a, "seed  ·  " + api.store.user(rows("cashbox").get(0).getLong("user_id")).getString("name")));
        assertEquals(800, cashboxBalance(), 0);
    }

    /**
     * Reads the balance from the bootstrap stats, apart from what the screen shows.
     */
    double cashboxBalance() throws Exception { return ApiClient.getBlocking(ctx, "bootstrap.php").getJSONObject("stats").getDouble("cashbox_balance"); }

    @Test
    public void j11_cashboxHistoryOpensPastDay() throws Exception {
        owner();
        // Once the deposit is moved to yesterday, today opens at 1000 and holds only the 300
        // withdrawal.
        post("cashbox_save.php", "type", "in", "amount", 1000, "category", "ওপেনিং", "note", "");
        post("cashbox_save.php", "type", "out", "amount", 300, "category", "মালিকের তোলা", "note", "");
        String yesterday = LocalDate.now().minusDays(1).toString();
        rows("cashbox").get(0).put("entry_date", yesterday + " 09:00:00"); // yesterday's entry
        CashboxActivity a = open(CashboxActivity.class);
        waitText(a, "cb_deposit");
        tapExact(a, "cb_history");
        waitText(a, "📅 " + yesterday + "  ·  cb_running");
        assertTrue(shows(a, "cb_opening: " + m(1000) + "  ·  cb_total_in: " + m(0) + "  ·  cb_total_out: " + m(300)));
        tap(a, "📅 " + yesterday);
        waitText(a, "cb_back_today");
        assertTrue(shows(a, "+" + m(1000)));
        // A past day is read-only, so it has no deposit button; going back to today shows 1000 −
        // 300 = 700.
        assertNull(findExact(a, "cb_deposit"));
        tapExact(a, "cb_back_today");
        waitText(a, "cb_deposit");
        assertTrue(shows(a, m(700)));
    }

    @Test
    public void j12_depositOrWithdraw() throws Exception {
        owner();
        CashboxActivity a = open(CashboxActivity.class);
        tapExact(a, "cb_deposit");
        type(a, "cb_amount", "1000");
        // The category field opens a list, and item 1 replaces the default category, as the stored
        // first row confirms.
        tap(a, "cb_category: ওপেনিং");
        chooseListItem(1);
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "মূলধন");
        tapExact(a, "cb_withdraw");
        // 1500 is more than the 1000 in hand, so the withdrawal is refused and nothing is stored.
        type(a, "cb_amount", "1500");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitToast("not enough cash");
        tapExact(a, "cb_withdraw");
        type(a, "cb_amount", "300");
        type(a, "cb_note", "deposit slip");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "deposit slip");
        assertTrue(shows(a, "−" + m(300)));
        assertTrue(shows(a, m(700)));
        assertEquals("মূলধন", rows("cashbox").get(0).getString("category"));
        // The withdrawal, saved without choosing a category, is stored under the withdraw form's
        // default category.
        assertEquals("ব্যাংকে জমা", lastRow("cashbox").getString("category"));
        assertEquals(700, cashboxBalance(), 0);
    }

    @Test
    public void j13_closeCashboxDay() throws Exception {
        owner();
        post("cashbox_save.php", "type", "in", "amount", 1000, "category", "মূলধন", "note", "");
        CashboxActivity a = open(CashboxActivity.class);
        tapExact(a, "cb_close_day");
        // The denomination inputs share the × hint. Inputs 1 and 2 are the 500 and 200 rows, as
        // the stored denominations show, so 500 + 2 × 200 = 900 against 1000 is 100 short; the
        // difference updates before confirming.
        inputWithHint(a, "×", 1).setText("1");
        inputWithHint(a, "×", 2).setText("2");
        assertTrue(shows(a, "cb_difference: " + m(-100) + " (cb_short)"));
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "cb_counted: " + m(900) + "  ·  cb_difference: " + m(-100) + " (cb_short)");
        assertTrue(shows(a, TODAY + "  ·  cb_closed"));
        // A closed day hides the deposit button and stores the counted amount with only the
        // non-zero denominations.
        assertNull(findExact(a, "cb_deposit"));
        JSONObject day = lastRow("cashbox_days");
        assertEquals(900, day.getDouble("counted"), 0);
        assertEquals(json("500", 1, "200", 2).toString(), day.getJSONObject("denominations").toString());
    }

    @Test
    public void j14_reopenClosedDay() throws Exception {
        owner();
        // Closing through the API with 0 counted leaves a closed day; reopening removes the stored
        // day row and brings the day back to running.
        post("cashbox_close.php", "counted_amount", 0);
        CashboxActivity a = open(CashboxActivity.class);
        tapExact(a, "cb_reopen");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(a, "cb_deposit");
        assertTrue(shows(a, "cb_running"));
        assertTrue(rows("cashbox_days").isEmpty());
    }

    @Test
    public void j15_printDayStatement() throws Exception {
        owner();
        post("cashbox_save.php", "type", "in", "amount", 1000, "category", "মূলধন", "note", "");
        // Sets up a Bluetooth receipt printer that captures what it receives; more than 100 bytes
        // shows a statement was sent, without checking its content.
        TestDevices.Paper p = TestDevices.bluetoothReceiptPrinter(ctx);
        CashboxActivity a = open(CashboxActivity.class);
        tapExact(a, "🖨 print");
        waitToast("print_sent");
        assertTrue(p.bytes().length > 100);
    }

    @Test
    public void j16_shareDayStatement() throws Exception {
        owner();
        post("cashbox_save.php", "type", "in", "amount", 1000, "category", "মূলধন", "note", "");
        CashboxActivity a = open(CashboxActivity.class);
        tapExact(a, "↗ share");
        // The statement is shared as a PNG whose URI carries the day's date.
        Intent send = waitShared(a);
        assertEquals("image/png", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(png.toString().contains("cashbox-" + TODAY));
    }

    // ── payroll and staff ──

    /** A staff member (salary 30000) checked in and out today from the given place. */
    long workedToday(String mobile) throws Exception {
        // Signs in as the new staff member to check in and out at two nearby points, then signs
        // the owner back in, which leaves one attendance shift for today.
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
        // Only today counts as present, so every earlier day of the month is absent. The deduction
        // is salary / days in month × days absent, rounded to cents: on the 10th of a 30-day
        // month, 30000 / 30 × 9 = 9000.
        int absent = t.getDayOfMonth() - 1;
        double deduction = Math.round(30000.0 / t.lengthOfMonth() * absent * 100) / 100.0;
        waitText(a, "payroll_month: " + Ui.digits(ctx, TODAY.substring(0, 7)) + "  ·  payroll_present/" + t.lengthOfMonth());
        assertTrue(shows(a, "payroll_present: 1/" + t.getDayOfMonth() + "  ·  payroll_absent: " + absent + "  ·  report_profit_lbl " + m(deduction)));
        assertTrue(shows(a, "payroll_payable: " + m(30000 - deduction)));
        // The previous month has no attendance, so nothing is payable.
        tapExact(a, "◀");
        waitText(a, "payroll_present: 0/" + t.minusMonths(1).lengthOfMonth());
        assertTrue(shows(a, "payroll_payable: " + m(0)));
    }

    @Test
    public void j18_payMonthSalary() throws Exception {
        owner();
        long id = workedToday("01810000002");
        PayrollActivity a = open(PayrollActivity.class);
        // Pays 20000 instead of the amount computed; the payment is stored against the staff id
        // and also recorded as an expense of 20000 under the salary category.
        typeExactHint(a, "payroll_payable (৳)", "20000");
        tapExact(a, "💵 payroll_pay");
        waitText(a, "✅ payroll_paid: " + m(20000) + " (" + Ui.digits(ctx, TODAY) + ")");
        assertTrue(shows(a, "Rafi — " + m(20000) + "  ·  " + Ui.digits(ctx, TODAY + " (" + TODAY.substring(0, 7) + ")")));
        JSONObject p = lastRow("salary_payments");
        assertEquals(id, p.getLong("user_id"));
        assertEquals("কর্মচারীর বেতন", lastRow("expenses").getString("category"));
        assertEquals(20000, lastRow("expenses").getDouble("amount"), 0);
    }

    @Test
    public void j19_viewStaffThisOrLastMonth() throws Exception {
        owner();
        workedToday("01810000003");
        StaffActivity a = fromHome("staff");
        waitText(a, "📱 01810000003");
        assertEquals(1, exactMatches(a, "on_lbl").size());   // "permission_lbl" also contains on_lbl
        // The label names join with no separators here: one day, zero hours, one shift.
        assertTrue(shows(a, "attendance_month_lbl1days_sep0hours_sep1shifts_suffix"));
        // Check-in and check-out coordinates are shown to five decimal places.
        assertTrue(shows(a, "📍 att_loc_in: 23.81000, 90.41000"));
        assertTrue(shows(a, "📍 att_loc_out: 23.82000, 90.42000"));
        assertTrue(shows(a, "salary_lbl" + m(30000) + "paid_sep_lbl" + m(0) + "due_sep_lbl" + m(30000)));
        assertTrue(shows(a, "permission_lblsales"));
        // The previous month shows no days and no locations.
        tapExact(a, "prev_month_chip");
        waitText(a, "attendance_month_lbl0days_sep");
        assertFalse(shows(a, "att_loc_in"));
    }

    @Test
    public void j20_activateOrDeactivateStaff() throws Exception {
        owner();
        long id = staff("Rafi", "01810000004", 0);
        StaffActivity a = open(StaffActivity.class);
        // Deactivating clears is_active in the store, and a direct login must then fail with HTTP
        // 403.
        tapExact(a, "account_deactivate_btn");
        waitText(a, "off_lbl");
        assertFalse(api.store.user(id).getBoolean("is_active"));
        try { post("login.php", "identifier", "01810000004", "pin", "123456"); throw new AssertionError("inactive staff signed in"); }
        catch (ApiClient.ApiException e) { assertEquals(403, e.httpCode); }
        tapExact(a, "account_activate_btn");
        // Waits for the store change before checking that the button has switched back.
        waitFor(() -> api.store.user(id).optBoolean("is_active"));
        waitText(a, "account_deactivate_btn");
    }

    @Test
    public void j21_recordSalaryPayment() throws Exception {
        owner();
        long id = staff("Rafi", "01810000005", 30000);
        StaffActivity a = open(StaffActivity.class);
        tapExact(a, "pay_salary_btn");
        type(a, "salary_amount_lbl", "5000");
        type(a, "note_optional_lbl", "advance");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        // The payment is recorded under the current month's period, so the amount due drops from
        // 30000 to 25000.
        waitText(a, "salary_paid_lbl" + m(5000) + " · " + TODAY + " · advance");
        assertTrue(shows(a, "paid_sep_lbl" + m(5000) + "due_sep_lbl" + m(25000)));
        assertEquals(id, lastRow("salary_payments").getLong("user_id"));
        assertEquals(TODAY.substring(0, 7), lastRow("salary_payments").getString("period"));
    }

    @Test
    public void j22_deleteStaffWithSettlement() throws Exception {
        owner();
        // One staff member has no records; the other logs an expense while signed in as themself.
        long clean = staff("Nila", "01810000006", 0), busy = staff("Rafi", "01810000007", 0);
        signIn("01810000007", "123456");
        post("employee_expense.php", "action", "save", "amount", 40, "note", "fuel", "expense_date", TODAY);
        signIn(ownerMobile, "1234");
        StaffActivity a = open(StaffActivity.class);
        waitText(a, "Nila");
        // For someone with no records the delete shows only the plain confirmation text, and
        // confirming removes the user.
        pressButtonExactly(a, "staff_delete_btn");
        waitFor(() -> shownAlert() != null && "staff_delete_confirm".equals(dialogText()));
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !shows(a, "Nila"));
        assertNull(api.store.user(clean));
        // The other member's delete lists one unsettled expense of 40, and it counts against the
        // due, giving −40; confirming settles and deletes.
        tapExact(a, "staff_delete_btn");
        waitFor(() -> shownAlert() != null && dialogText().contains("settle_expenses_lbl: 1 (" + m(40) + ")"));
        assertTrue(dialogText().contains("distribution_due: " + m(-40)));
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitToast("staff_delete_settled_toast");
        assertNull(api.store.user(busy));
        // Signing in as a deleted user fails with 404, unlike the 403 for an inactive one.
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
        // Allocates 5 of the 10 units to the seller with no variant.
        post("employee_stock.php", "action", "allocate", "user_id", id, "product_id", rice, "variant_id", 0, "qty", 5, "note", "");
        return rice;
    }

    @Test
    public void j23_distributionHubLedger() throws Exception {
        long rice = van("01820000001");
        post("deposit_methods.php", "action", "add", "name", "bKash");
        signIn("01820000001", "123456");
        // The modes are saved again after the seller signs in, so the seller's session also has
        // distribution on.
        Prefs.saveModes(ctx, api.store.shop(shop).getJSONObject("modes"));
        // As the seller: a fully paid sale of 3 × 100, a 50 expense and a 100 deposit.
        JSONObject sale = sell(rice, "Rice", 100, 3, "", 0);
        post("employee_expense.php", "action", "save", "amount", 50, "note", "fuel", "expense_date", TODAY);
        post("employee_deposit.php", "action", "save", "amount", 100, "method", "bKash", "note", "", "deposit_date", TODAY);
        signIn(ownerMobile, "1234");
        DistributionActivity a = fromHome("distribution_title");
        waitText(a, "👤 Rafi · " + TODAY);
        // Due = opening 0 + sales 300 − expense 50 − deposit 100 = 150; each label is paired with
        // the value expected beside it.
        String[] card = {"distribution_opening", m(0), "distribution_sales", m(300), "distribution_total_payable", m(300),
                "distribution_expense", m(50), "distribution_deposit", m(100), "distribution_due", m(150)};
        for (int i = 0; i < card.length; i += 2) assertEquals(card[i], card[i + 1], kv(a, card[i]));
        assertTrue(shows(a, "ax_2ac37b8e" + sale.get("memo_no") + " · "));
        assertTrue(shows(a, m(100) + " · bKash"));
        assertTrue(shows(a, m(50) + " · fuel"));
        // 5 allocated less 3 sold leaves 2 held, valued at cost as 2 × 50 = 100.
        assertEquals("2", kv(a, "Rice"));
        waitText(a, "dist_due_now");
        assertEquals(m(150), kv(a, "dist_due_now"));
        assertEquals(m(100), kv(a, "dist_stock_value"));
        // Moving to tomorrow carries today's 150 due over as the opening.
        typeExactHint(a, "YYYY-MM-DD", LocalDate.now().plusDays(1).toString());
        tapExact(a, "distribution_date");
        waitText(a, "👤 Rafi · " + LocalDate.now().plusDays(1));
        assertEquals(m(150), kv(a, "distribution_opening"));
    }

    /** A plain label (not a button or an input) with exactly the text. */
    View label(Activity a, String text) {
        // Buttons and inputs are skipped so a row label is not mistaken for a button with the same
        // text; gives null when nothing matches.
        for (View v : visible(a))
            if (v instanceof TextView && !(v instanceof Button) && !(v instanceof EditText) && ((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    /** The view beside a row's label (the value of a key-value row, the ✕ of a method). */
    View beside(Activity a, String text) { return ((android.view.ViewGroup) label(a, text).getParent()).getChildAt(1); }

    /**
     * Gives null when the label is missing, so waitFor lambdas can poll it without throwing;
     * otherwise it reads the second child of the label's parent.
     */
    String kv(Activity a, String text) { return label(a, text) == null ? null : ((TextView) beside(a, text)).getText().toString(); }

    @Test
    public void j24_recordEmployeeExpense() throws Exception {
        van("01820000002");
        signIn("01820000002", "123456");
        DistributionActivity a = open(DistributionActivity.class);
        tap(a, "💸 distribution_expense");
        type(a, "distribution_amount", "60");
        type(a, "distribution_note", "fuel");
        tapExact(a, "distribution_expense");
        waitToast("distribution_saved");
        // With no sales, the seller's 60 expense makes the due −60, and the expense is stored with
        // the seller as employee_id.
        waitFor(() -> m(60).equals(kv(a, "distribution_expense")));
        assertEquals(m(-60), kv(a, "distribution_due"));
        JSONObject e = lastRow("expenses");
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
        // Waits for the method spinner to load its one method before the deposit is saved under
        // it.
        waitFor(() -> spinners(a).get(0).getCount() == 1);
        type(a, "distribution_amount", "250");
        tapExact(a, "distribution_deposit");
        waitToast("distribution_saved");
        waitFor(() -> m(250).equals(kv(a, "distribution_deposit")));
        assertTrue(shows(a, m(250) + " · Bank"));
        assertEquals("Bank", lastRow("employee_deposits").getString("method"));
        assertEquals(TODAY, lastRow("employee_deposits").getString("deposit_date"));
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
        tapExact(a, "dist_staff_add");
        waitToast("distribution_saved");
        waitText(a, "👤 Sumon · " + TODAY);
        // The new user gets only the sales permission and this shop, and can sign in with the PIN
        // given as a non-owner.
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
        // 6 is refused as more than the stock allows; 2 succeeds, the new row records 2, and the
        // seller's total holding becomes 7.
        type(a, "distribution_amount", "6");
        tapExact(a, "distribution_allocate");
        waitToast("not enough stock");
        type(a, "distribution_amount", "2");
        tapExact(a, "distribution_allocate");
        waitToast("distribution_saved");
        waitFor(() -> findExact(a, "Rice") != null && "7".equals(kv(a, "Rice")));
        assertEquals(2, lastRow("employee_stock").getDouble("qty"), 0);
        signIn("01820000005", "123456");
        JSONObject held = ApiClient.getBlocking(ctx, "employee_stock.php").getJSONArray("stock").getJSONObject(0);
        assertEquals(rice, held.getLong("product_id"));
        assertEquals(7, held.getDouble("qty"), 0);
    }

    @Test
    public void j28_manageDepositMethods() throws Exception {
        van("01820000006");
        post("deposit_methods.php", "action", "add", "name", "bKash");
        DistributionActivity a = open(DistributionActivity.class);
        tap(a, "💳 distribution_methods");
        waitFor(() -> "✕".equals(kv(a, "bKash"))); // listed on first view
        type(a, "distribution_method", "Bank");
        tapExact(a, "distribution_method_add");
        waitFor(() -> "✕".equals(kv(a, "Bank"))); // listed after the add, with no other reload
        assertEquals(2, rows("deposit_methods").size());
        // Next to a method's label sits its ✕, so clicking it deletes that method.
        beside(a, "bKash").performClick();
        waitFor(() -> rows("deposit_methods").size() == 1);
        assertEquals("Bank", rows("deposit_methods").get(0).getString("name"));
    }

    @Test
    public void j29_daySalesReportPerEmployee() throws Exception {
        long rice = van("01820000007");
        long karim = saveCustomer("Karim", "01999");
        signIn("01820000007", "123456");
        syncRound();
        // Sells 3 for 300 to the customer and takes 200, so the report shows 300 sold and 200
        // received.
        sell(rice, "Rice", 100, 3, "200", karim);
        signIn(ownerMobile, "1234");
        DistributionActivity a = open(DistributionActivity.class);
        // The first tap opens the report panel, and the second runs the report.
        tap(a, "📊 distribution_report");
        tapExact(a, "distribution_report");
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
        // The confirmation lists the 5 units held, worth 250 at cost 50; confirming deletes the
        // user and the stock rows.
        waitFor(() -> shownAlert() != null && dialogText().contains("staff_delete_stock_lbl: 5 · " + m(250)));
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
        long karim = saveCustomer("Karim", "01999");
        syncRound();
        // A fully paid sale of 3 × 100, then 2 × 100 with 50 paid by the customer; one unit of the
        // second sale is then refunded.
        sell(rice, "Rice", 100, 3, "", 0);
        JSONObject due = sell(rice, "Rice", 100, 2, "50", karim);
        post("sale_refund.php", "sale_id", due.getLong("id"), "items",
                jsonArray(json("sale_item_id", due.getJSONArray("items").getJSONObject(0).getLong("id"), "qty", 1)), "reason", "bad");
        post("expense_save.php", "id", 0, "category", "Rent", "amount", 100, "expense_date", TODAY, "note", "");
        // Buying 4 at cost 50 with nothing paid leaves 200 owed to a new supplier.
        post("purchase_create.php", "items", jsonArray(json("product_id", rice, "qty", 4, "cost", 50)), "paid", 0,
                "new_supplier_name", "Rahim", "new_supplier_mobile", "01888");
        return due;
    }

    @Test
    public void j31_viewBusinessReport() throws Exception {
        trade();
        ReportsActivity a = fromHome("reports");
        waitText(a, "🧾 report_sales (2report_sales_unit)");
        String refund = m(lastRow("refunds").getDouble("amount"));
        // Sales net of the refund: 500 − 100 = 400; collection is 300 + 50 = 350.
        assertEquals(m(500 - 100), value(a, "🧾 report_sales"));
        assertTrue(shows(a, "↩️ refunds_deducted_lbl: " + refund));
        assertEquals(m(350), value(a, "💵 report_collection"));
        assertEquals(m(200), value(a, "📦 report_purchases (1"));
        assertEquals(m(100), value(a, "💸 report_expenses (1"));
        // 4 units net sold at a margin of 50 make 200 gross, and after the 100 expense the net is
        // 100.
        assertEquals(m(4 * 50), value(a, "📈 report_gross"));
        assertEquals(m(100), value(a, "💰 report_net"));
        assertEquals(refund, value(a, "↩️ report_refunds (1"));
        assertEquals(m(200), value(a, "📗 report_payable"));
        // Stock is 10 − 5 sold + 1 returned + 4 bought = 10 units, at cost 50 = 500.
        assertEquals(m(10 * 50), value(a, "🏷 report_stock: 1report_stock_products"));
        // The custom period picks the same day nine days back as both start and end, a day with no
        // activity.
        tapExact(a, "report_period_custom");
        LocalDate past = LocalDate.now().minusDays(9);
        pickDate(past);
        pickDate(past);
        waitText(a, "🧾 report_sales (0report_sales_unit)");
        assertNotNull(findExact(a, ReportLines.formatRange(past.toString(), past.toString(), true)));
        assertEquals(m(0), value(a, "💸 report_expenses (0"));
    }

    /**
     * Like kv, but the labels passed are leading fragments such as "💸 report_expenses (1", so find
     * must match on part of the text; an absent label throws.
     */
    String value(Activity a, String label) {
        View v = find(a, label);
        return ((TextView) ((android.view.ViewGroup) v.getParent()).getChildAt(1)).getText().toString();
    }

    @Test
    public void j32_printReport() throws Exception {
        trade();
        TestDevices.Paper p = TestDevices.bluetoothReceiptPrinter(ctx);
        ReportsActivity a = open(ReportsActivity.class);
        waitText(a, "🧾 report_sales (2");
        tapExact(a, "🖨 print");
        waitToast("print_sent");
        assertTrue(p.bytes().length > 100);
    }

    @Test
    public void j33_fullReportExcel() throws Exception {
        trade();
        ReportsActivity a = open(ReportsActivity.class);
        drain(a);
        tapExact(a, "📊 full_report_excel");
        Intent send = waitShared(a);
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", send.getType());
        // The export is written under the cache's exports folder and named with the period's
        // dates, which here are both today.
        File f = new File(ctx.getCacheDir(), "exports/talvivia-full-report-" + TODAY + "-to-" + TODAY + ".xlsx");
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(f.getName()));
        StringBuilder all = new StringBuilder();
        // Joins every zip entry as name:contents so the asserts can search for fragments of the
        // workbook XML.
        try (ZipInputStream z = new ZipInputStream(new java.io.FileInputStream(f))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) all.append(e.getName()).append(':').append(new String(z.readAllBytes(), "UTF-8"));
        }
        assertTrue(all.toString().contains("xl/workbook.xml:"));
        assertTrue(all.toString().contains("<sheet name=\"Expenses\""));
        // The summary row 5 holds net sales of 400 in column B; expense row 2 holds Rent, an empty
        // note cell and 100.
        assertTrue(all.toString().contains("<t>Sales (net)</t></is></c><c r=\"B5\"><v>400.0</v>"));
        assertTrue(all.toString().contains("<t>Rent</t></is></c><c r=\"C2\" t=\"inlineStr\"><is><t></t></is></c><c r=\"D2\"><v>100.0</v>"));
    }

    @Test
    public void j34_fullReportPdf() throws Exception {
        JSONObject due = trade();
        ReportsActivity a = open(ReportsActivity.class);
        drain(a);
        tapExact(a, "📄 full_report_pdf");
        Intent send = waitShared(a);
        assertEquals("application/pdf", send.getType());
        File dir = new File(ctx.getCacheDir(), "exports");
        File pdf = null;
        // Takes the last .pdf listed in the exports folder and reads its page texts through the
        // PDF shadow.
        for (File f : dir.listFiles()) if (f.getName().endsWith(".pdf")) pdf = f;
        String text = String.join("\n", ShadowPdfDocument.pageTexts(pdf));
        assertTrue(text, text.contains("Karim"));
        assertTrue(text.contains("Rahim"));
        assertTrue(text.contains(m(400)));
    }

    @Test
    public void j35_openBillsForPeriod() throws Exception {
        owner();
        ReportsActivity a = open(ReportsActivity.class);
        tapExact(a, "report_bills_open");
        // Bills opens SalesActivity with the period as extras: today by default, the first of the
        // month for the month period, and no extras for all time.
        Intent it = started(a);
        assertEquals(SalesActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(TODAY, it.getStringExtra("sales_from"));
        assertEquals(TODAY, it.getStringExtra("sales_to"));
        tapExact(a, "report_period_month");
        tapExact(a, "report_bills_open");
        it = started(a);
        // substring(0, 8) keeps "yyyy-MM-", so appending 01 gives the first of the month.
        assertEquals(TODAY.substring(0, 8) + "01", it.getStringExtra("sales_from"));
        tapExact(a, "report_period_all");
        tapExact(a, "report_bills_open");
        assertFalse(started(a).hasExtra("sales_from"));
    }

    @Test
    public void j36_profitBestStaffComparison() throws Exception {
        owner();
        // The two products are in different categories; 2 × 100 and 5 × 40 each make 200 revenue
        // and, at half-price cost, 100 profit.
        long rice = product("Rice", 100, 10, "Food"), soap = product("Soap", 40, 10, "Home");
        sell(rice, "Rice", 100, 2, "", 0);
        sell(soap, "Soap", 40, 5, "", 0);
        ReportsV340Activity a = fromHome("reports_v340_title");
        waitText(a, "Rice");
        assertTrue(shows(a, "report_revenue_lbl: " + m(200) + "  ·  report_profit_lbl: " + m(100)));
        tapExact(a, "report_by_category");
        waitText(a, "Home");
        assertTrue(shows(a, "report_revenue_lbl: " + m(200) + "  ·  report_profit_lbl: " + m(100)));
        tapExact(a, "report_best");
        waitText(a, "report_qty_lbl: 5  ·  report_revenue_lbl: " + m(200));
        tapExact(a, "report_staff");
        // Both sales were made by the signed-in owner, so the staff view shows 2 sales and 400.
        waitText(a, "sale_count: 2  ·  report_revenue_lbl: " + m(400));
        tapExact(a, "report_comparison");
        waitText(a, "report_today — report_revenue_lbl: " + m(400) + "  ·  report_profit_lbl: " + m(200));
        // Today's row shows 20 blocks, while yesterday shows 0.
        assertTrue(shows(a, "▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓"));
        assertTrue(shows(a, "report_yesterday — report_revenue_lbl: " + m(0)));
    }

    // ── sales assistant ──

    @Test
    public void j37_askAboutNumbers() throws Exception {
        trade();
        SalesAssistantActivity a = fromHome("sales_assistant");
        type(a, "sales_assistant_ask_hint", "How much did I sell today?");
        tapExact(a, "sales_assistant_ask");
        // Net sales are 400 from 2 bills; for the month, gross profit is 200, or 100 after the 100
        // expense.
        waitText(a, "Sales today: " + m(400) + " from 2 bills.");
        assertTrue(shows(a, "sales: 400"));
        type(a, "sales_assistant_ask_hint", "What was my profit this month?");
        tapExact(a, "sales_assistant_ask");
        waitText(a, "Gross profit this month: " + m(200) + "; after expenses: " + m(100) + ".");
        type(a, "sales_assistant_ask_hint", "sales yesterday");
        tapExact(a, "sales_assistant_ask");
        waitText(a, "Sales yesterday: " + m(0) + " from 0 bills.");
    }

    @Test
    public void j38_salesDigest() throws Exception {
        owner();
        long rice = product("Rice", 100, 10, "Food");
        product("Oil", 90, 20, "Food");
        sell(rice, "Rice", 100, 2, "", 0);
        // The sale object returned is back-dated afterwards, so today has 200 and yesterday 100, a
        // +100% change.
        JSONObject old = sell(rice, "Rice", 100, 1, "", 0);
        old.put("sale_date", LocalDate.now().minusDays(1) + " 10:00:00"); // yesterday's sale
        SalesAssistantActivity a = open(SalesAssistantActivity.class);
        waitText(a, "• Sales today " + m(200) + " — +100% against yesterday (" + m(100) + ")");
        assertTrue(shows(a, "sales_assistant_best_sellers"));
        // Both products appear under the best-sellers heading, even though Oil sold nothing.
        assertNotNull(findExact(a, "• Rice"));
        assertNotNull(findExact(a, "• Oil"));
    }

    // ── Home's attendance card ──

    /** A fresh GPS fix at the latitude (longitude 90.41). */
    static void fix(LocationManager lm, double lat) {
        // Both wall-clock time and elapsed-realtime are set to now, so the fix counts as fresh.
        Location f = new Location(LocationManager.GPS_PROVIDER);
        f.setLatitude(lat); f.setLongitude(90.41);
        f.setTime(System.currentTimeMillis()); f.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(f);
    }

    /** The user answers the permission dialog Home shows: Home pauses under it, gets the answer, resumes and repaints. */
    void answerPermission(ActivityController<HomeActivity> screen, String permission, int result) {
        // Takes the permission request Home started and checks which permission it asks for. It
        // then plays the system's answer: pause, grant if granted, deliver the result with the
        // names and results extras, resume, and wait for background work so the repaint is done.
        Intent ask = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(permission, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        screen.pause();
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(screen.get()).grantPermissions(permission);
        shadowOf(screen.get()).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        screen.resume();
        waitForBackgroundWork();
    }

    @Test
    public void j39_homeAttendanceCheckInOut() throws Exception {
        owner();
        staff("Rafi", "01830000001", 0);
        signIn("01830000001", "123456");
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so the simulated fixes are delivered.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = screen.get();
        waitText(home, "attendance_today");
        waitForBackgroundWork();   // Home re-renders its card as each load answers; a tap before that is lost
        // Home asks first for notifications and then for location; both are denied.
        answerPermission(screen, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_DENIED);
        answerPermission(screen, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        assertNull("a denial is not asked again", shadowOf(home).getNextStartedActivityForResult());
        // Tapping check-in after the denial asks again, and this time the permission is granted.
        tapExact(home, "checkin_btn");                                   // the tap itself asks again
        answerPermission(screen, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        fix(lm, 23.81);                                                  // the card was repainted while the fix was awaited
        waitText(home, "checkout_btn");
        JSONObject shift = lastRow("attendance");
        // lastRow returns the live shift row, so the check-out latitude below is read from the
        // same object.
        assertEquals(23.81, shift.getDouble("check_in_lat"), 1e-9);
        assertTrue(shows(home, "• " + shift.getString("check_in") + " → shift_running"));
        assertTrue(shows(home, "📍 att_loc_in: 23.81000, 90.41000"));
        // A new fix before check-out stores 23.9 as the check-out latitude, and the month count
        // shows one day.
        fix(lm, 23.9);
        tapExact(home, "checkout_btn");
        waitText(home, "checkin_btn");
        assertTrue(shows(home, "📍 att_loc_out: 23.90000, 90.41000"));
        assertTrue(shows(home, "this_month_lbl1days_sep"));
        assertEquals(23.9, shift.getDouble("check_out_lat"), 1e-9);
    }
}
