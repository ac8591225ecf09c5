/*
 * Checks the pure rules behind customer dues, feeding literal JSON and comparing exact outputs, so
 * any change of wording in these classes breaks the tests. DueReminder builds reminder texts in
 * English and Bengali, sorts reminder dates into overdue, today and upcoming, and decides which
 * reminders may be scheduled, which may fire and at what time. CustomerArchive turns an HTTP
 * status, a body and a message into an outcome with a reason, and reads the archived flag in its
 * loose forms. DuePaymentReceipt takes the before, paid and after amounts from a server reply or
 * derives them, then builds or rebuilds the receipt JSON.
 */
package com.talvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;

/** The rules under the customer and due jobs: reminder texts and timing, archive outcomes, due-payment amounts. */
public class CustomerRulesTest {

    /**
     * Builds a two-sale statement whose dues add up to the total_due: 3000 on the first sale plus
     * 500 on the second gives 3500. The first sale has memo_no 0 and the second has memo_no 7, so
     * the full text shows that a zero memo falls back to the sale id, 41.
     */
    private static DueReminder.Statement statement(String shopMobile) throws Exception {
        JSONObject item = new JSONObject().put("name", "Rice").put("qty", 2.0).put("price", 60).put("line_total", 120);
        // The second sale's item is a copy made from the first item's text, so setting its qty to
        // 1.5 leaves the first item at 2.
        JSONArray lines = new JSONArray()
                .put(new JSONObject().put("sale_id", 41).put("memo_no", 0).put("date", "2025-03-01").put("total", 3120)
                        .put("paid", 120).put("due", 3000).put("items", new JSONArray().put(item)))
                .put(new JSONObject().put("sale_id", 42).put("memo_no", 7).put("date", "2025-03-02").put("total", 500)
                        .put("paid", 0).put("due", 500).put("items", new JSONArray().put(new JSONObject(item.toString()).put("qty", 1.5))));
        return DueReminder.fromJson(new JSONObject().put("shop_name", "Mina Store").put("shop_mobile", shopMobile)
                .put("customer_name", "Rahim").put("customer_mobile", "+880 1711-000001").put("total_due", 3500)
                .put("lines", lines));
    }

    @Test
    public void dueReminderTexts() throws Exception {
        // The shop mobile has spaces on both sides, and the expected texts show it trimmed.
        DueReminder.Statement st = statement(" 01911000000 ");
        // 3500 is shown with a thousands comma; with true, the Bengali text uses Bengali digits
        // for both the amount and the phone number.
        assertEquals("Hello Rahim, your total due at Mina Store is ৳3,500. Please call 01911000000 for details. Thank you.",
                DueReminder.smsBody(st, false));
        assertEquals("আসসালামু আলাইকুম, Rahim। Mina Store-এ আপনার মোট বাকী ৳৩,৫০০। বিস্তারিত জানতে কল করুন ০১৯১১০০০০০০। ধন্যবাদ।",
                DueReminder.smsBody(st, true));
        // An empty shop mobile drops the call sentence entirely.
        assertEquals("Hello Rahim, your total due at Mina Store is ৳3,500. Thank you.", DueReminder.smsBody(statement(""), false));

        String full = DueReminder.fullText(st, false);
        // Memo #41 is the sale id, because this sale's memo_no is 0; a qty of 2.0 prints as "2",
        // while 1.5 keeps its decimal.
        assertTrue(full, full.contains("• 2025-03-01 · Memo #41: Total ৳3,120 · Paid ৳120 · Due ৳3,000\n    Rice × 2 — ৳120\n"));
        assertTrue(full, full.contains("Memo #7: Total ৳500") && full.contains("Rice × 1.5"));
        assertTrue(full, full.contains("Total due: ৳3,500\n") && full.endsWith("Contact: 01911000000"));
        assertTrue(DueReminder.fullText(st, true).contains("মেমো #৪১"));

        // The customer mobile loses its plus sign, space and dash; the message opens with the shop
        // name and a line break, form-encoded as + for spaces and %0A for the newline.
        assertTrue(DueReminder.whatsAppUrl(st, false).startsWith("https://wa.me/8801711000001?text=Mina+Store%0AHello+Rahim"));
        // A ten-digit number without the leading zero and the eleven-digit form with it both gain
        // the 880 prefix; five digits give null.
        assertEquals("8801711000001", DueReminder.normalizeBdMobile("1711000001"));
        assertEquals("8801711000001", DueReminder.normalizeBdMobile("01711000001"));
        assertNull(DueReminder.normalizeBdMobile("12345"));
        // A mobile made only of blanks counts as no mobile.
        assertFalse(DueReminder.fromJson(new JSONObject().put("customer_mobile", "  ")).hasMobile());
    }

    /**
     * Only the date, status and due balance vary between the reminder rows built here.
     */
    private static DueReminder.Scheduled rem(String date, String status, double due) throws Exception {
        return DueReminder.scheduledFromJson(new JSONObject().put("id", 5).put("customer_name", "Rahim")
                .put("remind_date", date).put("status", status).put("due_balance", due));
    }

    @Test
    public void reminderTimingAndNotice() throws Exception {
        String today = "2025-03-10";
        // Only the date part decides, so a value with a time of day on today's date is "today"; an
        // empty date counts as upcoming, not overdue.
        assertEquals("overdue", DueReminder.bucket("2025-03-09", today));
        assertEquals("today", DueReminder.bucket("2025-03-10 18:00", today));
        assertEquals("upcoming", DueReminder.bucket("", today));
        // Firing needs three things at once: a date on or before today, pending status and a due
        // balance above zero. Each false case breaks exactly one of them.
        assertTrue(DueReminder.isFireable(rem("2025-03-01", "pending", 10), today));
        assertFalse(DueReminder.isFireable(rem("2025-03-11", "pending", 10), today));
        assertFalse(DueReminder.isFireable(rem("2025-03-01", "pending", 0), today));
        assertFalse(DueReminder.isFireable(rem("2025-03-01", "done", 10), today));
        // Scheduling ignores the balance but refuses a date that cannot exist, such as 31
        // February.
        assertTrue(DueReminder.shouldSchedule(rem("2025-03-01", "pending", 0)));
        assertFalse(DueReminder.shouldSchedule(rem("2025-02-31", "pending", 10)));

        Calendar c = Calendar.getInstance();
        // clear() wipes the current seconds and milliseconds, so the instant is exactly
        // 09:00:00.000 local time.
        c.clear();
        c.set(2025, Calendar.MARCH, 12, 9, 0);
        // Before 09:00 the fire time is 09:00 on the date; at 09:00 or later it moves to one
        // minute after now, so 09:00 gives 09:01. A day-month-year string yields -1.
        assertEquals(c.getTimeInMillis(), DueReminder.fireTimeMillis("2025-03-12", c.getTimeInMillis() - 1));
        assertEquals(c.getTimeInMillis() + 60_000, DueReminder.fireTimeMillis("2025-03-12", c.getTimeInMillis()));
        assertEquals(-1, DueReminder.fireTimeMillis("12-03-2025", 0));

        // A past date gives the "has passed" wording, and today's date gives the "today" wording.
        assertEquals("⏰ Due reminder: Rahim — due ৳1,250 — the reminder date has passed.",
                DueReminder.notificationText(rem("2025-03-01", "pending", 1250), today, false));
        assertEquals("⏰ বাকীর রিমাইন্ডার: Rahim — বাকী ৳১,২৫০ — আজ রিমাইন্ডারের তারিখ।",
                DueReminder.notificationText(rem(today, "pending", 1250), today, true));
        // A row must survive a round trip through toJson with its date and balance intact.
        DueReminder.Scheduled back = DueReminder.scheduledFromJson(rem(today, "pending", 3).toJson());
        assertEquals(today, back.remindDate);
        assertEquals(3, back.dueBalance, 0);
    }

    @Test
    public void archiveOutcomes() throws Exception {
        // The same object is reused, so each put replaces the previous result value.
        JSONObject ok = new JSONObject();
        assertEquals(CustomerArchive.Outcome.ARCHIVED, CustomerArchive.mapOutcome(200, ok.put("result", "archived"), "x").outcome);
        assertEquals(CustomerArchive.Outcome.DELETED, CustomerArchive.mapOutcome(200, ok.put("result", "deleted"), "x").outcome);
        assertEquals(CustomerArchive.Outcome.RESTORED, CustomerArchive.mapOutcome(200, ok.put("result", "restored"), "x").outcome);
        // A 200 status with no known result is still FAILED, and the passed message is dropped
        // from the reason.
        CustomerArchive.Result odd = CustomerArchive.mapOutcome(200, new JSONObject(), "generic text");
        assertEquals(CustomerArchive.Outcome.FAILED, odd.outcome);
        assertEquals("", odd.reason);
        // A 409 status keeps the given message as the reason.
        CustomerArchive.Result blocked = CustomerArchive.mapOutcome(409, null, "holds an advance");
        assertEquals(CustomerArchive.Outcome.BLOCKED, blocked.outcome);
        assertEquals("holds an advance", blocked.reason);
        assertEquals(CustomerArchive.Outcome.NOT_FOUND, CustomerArchive.mapOutcome(404, null, "gone").outcome);
        CustomerArchive.Result down = CustomerArchive.mapOutcome(0, null, null);
        assertEquals(CustomerArchive.Outcome.FAILED, down.outcome);
        assertEquals("", down.reason);

        // Boolean, number and string forms all count as true; a missing key, an empty string and a
        // null object do not.
        for (Object yes : new Object[]{true, 1, "1", "true"}) assertTrue(CustomerArchive.isArchived(new JSONObject().put("archived", yes)));
        for (Object no : new Object[]{false, 0, "0", ""}) assertFalse(CustomerArchive.isArchived(new JSONObject().put("archived", no)));
        assertFalse(CustomerArchive.isArchived(new JSONObject().put("name", "local row")));
        assertFalse(CustomerArchive.isArchived(null));
    }

    @Test
    public void duePaymentReceiptAmounts() throws Exception {
        // Fields in the reply win over the passed amount of 250 and prior due of 800.
        DuePaymentReceipt.Amounts server = DuePaymentReceipt.resolveAmounts(new JSONObject()
                .put("due_before", 900).put("amount", 300).put("due_after", 600), 250, 800);
        assertEquals(900, server.dueBefore, 0);
        assertEquals(300, server.amount, 0);
        assertEquals(600, server.dueAfter, 0);
        // With no reply fields, before = 800 and after = 800 - 1000 = -200; the result is not
        // floored at zero.
        DuePaymentReceipt.Amounts derived = DuePaymentReceipt.resolveAmounts(new JSONObject().put("payment_id", 3), 1000, 800);
        assertEquals(800, derived.dueBefore, 0);
        assertEquals(-200, derived.dueAfter, 0);
        // A JSON null due_after also falls back: 800 - 300 = 500.
        assertEquals(500, DuePaymentReceipt.resolveAmounts(new JSONObject().put("due_after", JSONObject.NULL), 300, 800).dueAfter, 0);

        // Null leading arguments still give empty strings for footer and address, and the amount
        // comes from the derived 1000.
        JSONObject rc = DuePaymentReceipt.buildJson(null, null, true, 9, "01/03/2025 10:00 AM",
                new JSONObject().put("name", "Rahim").put("mobile", "017"), derived);
        assertEquals("", rc.getString("footer"));
        assertEquals("", rc.getString("customer_address"));
        assertEquals(1000, rc.getDouble("amount"), 0);

        // A reply carrying only an amount gives null.
        assertNull(DuePaymentReceipt.fromReprintResponse(new JSONObject().put("amount", 5)));
        // The nested customer is flattened into customer_name and customer_address, the shop stays
        // nested, and the server's footer is kept.
        JSONObject again = DuePaymentReceipt.fromReprintResponse(new JSONObject().put("payment_id", 9).put("date", "d")
                .put("customer", new JSONObject().put("name", "Rahim").put("address", "Mirpur"))
                .put("due_before", 500).put("amount", 200).put("due_after", 300).put("footer", "Thanks").put("footer_is_default", false)
                .put("shop", new JSONObject().put("name", "Mina Store")));
        assertEquals("Rahim", again.getString("customer_name"));
        assertEquals("Mirpur", again.getString("customer_address"));
        assertEquals(300, again.getDouble("due_after"), 0);
        assertEquals("Mina Store", again.getJSONObject("shop").getString("name"));
        assertEquals("Thanks", again.getString("footer"));
    }
}
