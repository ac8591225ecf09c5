/*
 * Checks the pure rules behind alerts, the day's collection summary, settings search, the
 * home-screen widget and push routing by calling their static helpers with hand-built inputs. No
 * test shares state with another, and each assertion pins one outcome of a rule: a fallback, a
 * guard against null or bad input, or the exact text built from the numbers given. Several inputs
 * are JSON written with unquoted keys and single quotes, which org.json's lenient parser accepts.
 */
package com.talvivia.app;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules under the settings, notification and collection jobs. */
public class SettingsRulesTest {

    @Test
    public void alertIdsAreNewOnceAndTheSeenSetStaysCapped() {
        // The list has a repeated 5, a null and an id that was already seen, so every filtering
        // rule of newIds is exercised at once.
        List<Long> shown = Arrays.asList(5L, 3L, 5L, null, 7L);
        // With 3 already seen, the result keeps 5 and 7 in first-seen order, counts the second 5
        // once and skips the null.
        assertEquals(Arrays.asList(5L, 7L), AlertLogic.newIds(shown, new HashSet<>(Arrays.asList(3L))));
        // A null seen set filters nothing but still drops the repeat and the null, giving 5, 3, 7.
        assertEquals(Arrays.asList(5L, 3L, 7L), AlertLogic.newIds(shown, null));
        // A null input list yields an empty list rather than null.
        assertTrue(AlertLogic.newIds(null, new HashSet<>()).isEmpty());
        // above the cap the newest (largest) ids survive; no cap keeps all; nulls never enter
        assertEquals(new HashSet<>(Arrays.asList(3L, 4L, 5L)),
                AlertLogic.mergeSeen(new HashSet<>(Arrays.asList(1L, 2L, 3L)), Arrays.asList(4L, 5L, null), 3));
        // A cap of 0 disables the trim, so all five ids (1 to 5) remain.
        assertEquals(5, AlertLogic.mergeSeen(new HashSet<>(Arrays.asList(1L, 2L, 3L)), Arrays.asList(4L, 5L), 0).size());
    }

    @Test
    public void todayCollectionParsesFallbacksAndGuardsTheDay() throws Exception {
        // The payments array holds a bare string between two objects; fromJson skips it, so only
        // two payments are parsed.
        TodayCollection tc = TodayCollection.fromJson(new JSONObject("{date:'2024-05-01', total_cash:100, total_all:100.004,"
                + "payments:[{id:1, customer_id:9, amount:40, created_at:'2024-05-01 09:07:33'}, 'junk', {id:2, amount:60, time:'10:00'}],"
                + "cash_sales:[{sale_id:42, memo_no:0, amount:25}, {sale_id:43, memo_no:7, amount:5}]}"));
        // With no count key, count falls back to the number of parsed payments: 2, not the 3 array
        // elements.
        assertEquals(2, tc.count);                                   // no count key: the parsed payments
        // The hour and minute come from the time part of created_at when the payment has no time
        // key.
        assertEquals("09:07", tc.payments.get(0).time);              // derived from created_at
        assertEquals("10:00", tc.payments.get(1).time);
        // The second payment has no customer fields, so its name is the empty string rather than
        // null.
        assertEquals("", tc.payments.get(1).customerName);
        // A memo_no of 0 counts as absent, so the sale id 42 stands in; the non-zero 7 on the next
        // sale is kept.
        assertEquals(42, tc.cashSales.get(0).memoNo);                // memo falls back to the sale id
        assertEquals(7, tc.cashSales.get(1).memoNo);
        // Like count, cashSalesCount falls back to the number of parsed cash sales when its key is
        // missing.
        assertEquals(2, tc.cashSalesCount);
        assertTrue(tc.hasCashSales);
        // total_all exceeds total_cash by only 0.004, which is treated as rounding, so no other
        // payment method is reported.
        assertFalse(tc.hasOtherMethods());                           // rounding noise is not another method
        assertTrue(tc.isToday("2024-05-01"));
        // isToday compares against the stored date string; a different day and a null argument are
        // both false.
        assertFalse(tc.isToday("2024-05-02") || tc.isToday(null));

        // This object has counts but no arrays, so the counts come from their keys and the lists
        // stay empty.
        TodayCollection bare = TodayCollection.fromJson(new JSONObject("{total_cash:95, total_all:100, count:4, cash_sales_count:3}"));
        // hasCashSales follows the presence of sale rows, not cash_sales_count, so it is false
        // here even though the count is 3.
        assertFalse(bare.hasCashSales);
        // A gap of 5 between total_all (100) and total_cash (95) is real, so other methods are
        // reported.
        assertTrue(bare.hasOtherMethods());
        assertEquals(4, bare.count);
        assertEquals(3, bare.cashSalesCount);
        assertFalse(bare.isToday(TodayCollection.todayYmd()));       // no date never counts as today
        // Unparseable cached text and an empty string both give null instead of throwing.
        assertNull(TodayCollection.fromCache("{not json"));
        assertNull(TodayCollection.fromCache(""));
        assertNull(TodayCollection.fromJson(null));
    }

    @Test
    public void settingsSearchMatchesLabelsAndCardTitles() {
        // matches takes the query first and the entry key second, and compares without regard to
        // case.
        assertTrue(SettingsGroups.matches("BACKUP", "backup"));                 // English label, any case
        assertTrue(SettingsGroups.matches("ব্যাকআপ", "backup"));                // Bangla label
        assertTrue(SettingsGroups.matches("security", "account"));              // through the card title
        assertFalse(SettingsGroups.matches("theme", "language"));
        // An entry that sits on no card never matches, even for the empty query.
        assertFalse(SettingsGroups.matches("", "payment_methods"));             // not on any card: never shown
        // A blank query matches an entry that is on a card.
        assertTrue(SettingsGroups.matches("  ", "profile"));
        // A query that matches a card's title returns every entry of that card in card order, not
        // only the entries whose own labels match.
        assertArrayEquals(new String[]{"notifications", "demo", "backup", "account", "delete_account"},
                SettingsGroups.visibleEntries("data"));                       // "Security & Data" takes its whole card
        assertArrayEquals(new String[]{"theme"}, SettingsGroups.visibleEntries("theme"));
        // matchesMoved checks the query against entries that now live elsewhere; it works in both
        // languages but a blank query never matches.
        assertTrue(SettingsGroups.matchesMoved("print"));
        assertTrue(SettingsGroups.matchesMoved("ট্যাক্স"));
        assertFalse(SettingsGroups.matchesMoved(" "));
        assertFalse(SettingsGroups.matchesMoved("zzz"));
        // The subtitle joins the category's entry labels with " · ".
        assertEquals("Language · About TalviVia · Support", SettingsGroups.categorySubtitle("general", false));
        // With the second argument true, the sales category yields an empty subtitle.
        assertEquals("", SettingsGroups.categorySubtitle("sales", true));
    }

    @Test
    public void widgetTextsFollowLoginStatsAndSyncAge() {
        // A fixed clock keeps the relative-time texts deterministic.
        long now = 10_000_000_000L;
        // When the first flag (login) is false, the amount shows a dash whatever the totals are.
        assertEquals("—", WidgetData.compute(false, true, 500, 3, now, now, false).amountText);
        // With the second flag false, the sub-text is the no-data message.
        assertEquals(Lang.tEn("no_data"), WidgetData.compute(true, false, 0, 0, now, now, false).subText);
        // The sync was 2 hours and 5 ms ago; whole hours are counted, so the text reads 2 hours
        // ago.
        WidgetData.Display d = WidgetData.compute(true, true, 1234.5, 3, now - 2 * 3600_000L - 5, now, false);
        assertEquals(DueReminder.moneyL(1234.5, false), d.amountText);
        assertEquals("3" + Lang.tEn("bills_suffix") + " · " + Lang.tEn("last_sync") + ": 2 " + Lang.tEn("widget_hours_ago"), d.subText);
        // A sync time of 0 means no sync has happened, and the age is shown as a dash.
        assertTrue(WidgetData.compute(true, true, 0, 0, 0, now, false).subText.endsWith(": —"));
        // A sync only 30 seconds old reads as just now.
        assertTrue(WidgetData.compute(true, true, 0, 0, now - 30_000, now, false).subText.endsWith(Lang.tEn("widget_just_now")));
        // With the last flag set, digits are written in Bangla, so a count of 1 bill starts the
        // text with the Bangla one.
        assertTrue(WidgetData.compute(true, true, 0, 1, now - 3 * 86_400_000L, now, true).subText.startsWith("১"));
    }

    @Test
    public void pushPayloadsRouteByTypeAndFallBackHome() throws Exception {
        // ticket_id arrives as a string and is parsed to a number; table and token numbers become
        // strings.
        PushRouter.Route r = PushRouter.route(new JSONObject("{type:'qr_order', ticket_id:'12', table_no:4, token_no:7}"));
        assertEquals("ticket", r.target);
        assertEquals(12, r.ticketId);
        assertEquals("4", r.tableNo);
        assertEquals("7", r.tokenNo);
        // When ticket_id cannot be parsed, the QR order routes to the notifications inbox and
        // ticketId stays 0.
        r = PushRouter.route(new JSONObject("{type:'qr_order', ticket_id:'x', table_no:4}"));   // no usable ticket: the inbox
        assertEquals("notifications", r.target);
        assertEquals(0, r.ticketId);
        // A waiter call keeps the table number but drops the token number.
        r = PushRouter.route(new JSONObject("{type:'waiter_call', table_no:'T1', token_no:9}"));
        assertEquals("notifications", r.target);
        assertEquals("T1", r.tableNo);
        assertEquals("", r.tokenNo);
        // An offer carries only notice_id; the table number it also sends is ignored.
        r = PushRouter.route(new JSONObject("{type:'offer', notice_id:33, table_no:'T1'}"));
        assertEquals("notifications", r.target);
        assertEquals(33, r.noticeId);
        assertEquals("", r.tableNo);
        // Type matching is case-sensitive, so an upper-case type falls through to home, as a null
        // payload does.
        assertEquals("home", PushRouter.route(new JSONObject("{type:'QR_ORDER', ticket_id:5}")).target);
        assertEquals("home", PushRouter.route(null).target);
    }
}
