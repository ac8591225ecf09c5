/*
 * Each test feeds fixed inputs to static helpers and checks exact outputs, so no Android runtime,
 * server or device is involved. The two small helpers, l and show, build KotDelta lines and
 * flatten a list into one string of key=name x qty entries. A single assertEquals can then check
 * list order, merged quantities and the chosen names together.
 */
package com.talvivia.app;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The rules the kitchen and printing jobs rest on: KDS timing, KOT deltas, order flow, paced writes, receipt style. */
public class KitchenRulesTest {

    /**
     * Shorthand that keeps each cart list readable on one line.
     */
    static KotDelta.Line l(String key, String name, double qty) { return new KotDelta.Line(key, name, qty); }

    /**
     * Entries appear in list order as key=name x qty followed by a semicolon. Because qty is a
     * double, 3 prints as 3.0, which is why the expected strings read x3.0.
     */
    static String show(List<KotDelta.Line> lines) {
        StringBuilder sb = new StringBuilder();
        for (KotDelta.Line x : lines) sb.append(x.key).append('=').append(x.name).append('x').append(x.qty).append(';');
        return sb.toString();
    }

    @Test
    public void kdsWaitingTimeColourAndItemKeys() throws Exception {
        // The base time is parsed in the default time zone, so the tests compare epoch millis and
        // not wall-clock text.
        long created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2025-03-01 12:00:00").getTime();
        // 119,999 ms is one millisecond short of two minutes, and the result is 1. Minutes are
        // truncated, not rounded.
        assertEquals(1, KdsLogic.elapsedMin("2025-03-01 12:00:00", created + 119_999));
        // A clock one minute before the order time gives 0, so a negative gap never shows as
        // negative minutes.
        assertEquals(0, KdsLogic.elapsedMin("2025-03-01 12:00:00", created - 60_000));
        // -1 marks an unreadable time. The literal text null, a time with no date part and a null
        // reference all produce it.
        assertEquals(-1, KdsLogic.elapsedMin("null", created));
        assertEquals(-1, KdsLogic.elapsedMin("12:00", created));
        assertEquals(-1, KdsLogic.elapsedMin(null, created));
        // The bands are 3 minutes or less for green, 4 through 6 for yellow and 7 or more for red.
        // The -1 unreadable marker lands in green.
        assertEquals(KdsLogic.LEVEL_GREEN, KdsLogic.level(3));
        assertEquals(KdsLogic.LEVEL_YELLOW, KdsLogic.level(4));
        assertEquals(KdsLogic.LEVEL_YELLOW, KdsLogic.level(6));
        assertEquals(KdsLogic.LEVEL_RED, KdsLogic.level(7));
        assertEquals(KdsLogic.LEVEL_GREEN, KdsLogic.level(-1));
        // The key joins the three numbers with t, a and i prefixes. Changing only the middle one
        // gives a different key, so the two are tracked apart.
        assertEquals("t12:a0:i3", KdsLogic.cookedKey(12, 0, 3));
        assertNotEquals(KdsLogic.cookedKey(12, 5, 3), KdsLogic.cookedKey(12, 0, 3));
    }

    @Test
    public void kotDeltaPrintsIncreasesAndVoidsReductions() {
        // The key joins the product and variant ids. A product id of 0 falls back to n: plus the
        // name, so such lines still merge by name.
        assertEquals("p5v0", KotDelta.keyFor(5, 0, "Tea"));
        assertEquals("p5v2", KotDelta.keyFor(5, 2, "Tea"));
        assertEquals("n:Water", KotDelta.keyFor(0, 0, "Water"));
        // Lines of one product merge (first name kept); non-positive lines drop out.
        List<KotDelta.Line> cart = Arrays.asList(l("p5v0", "Tea", 1), l("p5v0", "Tea 2", 2), l("p9v0", "Cake", 0));
        // The zero-quantity line is dropped, and the two lines sharing p5v0 sum to 1 + 2 = 3 under
        // the first name, Tea.
        assertEquals("p5v0=Teax3.0;", show(KotDelta.aggregate(cart)));
        // Nothing sent yet: the whole cart is the delta and nothing is voided.
        assertEquals("p5v0=Teax3.0;", show(KotDelta.delta(null, cart)));
        assertTrue(KotDelta.voided(null, cart).isEmpty());
        // The snapshot is what was last sent: 2 of p5v0 and 1 of p9v0.
        Map<String, Double> snap = new LinkedHashMap<>();
        snap.put("p5v0", 2.0);
        snap.put("p9v0", 1.0);
        List<KotDelta.Line> now = Arrays.asList(l("p5v0", "Tea", 5), l("p7v0", "Lassi", 1));
        // Only increases are printed: p5v0 goes from 2 to 5, a delta of 3, and p7v0 is new at 1.
        // The missing p9v0 is not a delta.
        assertEquals("p5v0=Teax3.0;p7v0=Lassix1.0;", show(KotDelta.delta(snap, now)));
        Map<String, String> names = new HashMap<>();
        names.put("p9v0", "Cake");
        // p9v0 went from 1 to 0, so 1 is voided. The names map supplies its printed name.
        assertEquals("p9v0=Cakex1.0;", show(KotDelta.voided(snap, now, names)));
        // Without a names map, the key itself is used as the printed name.
        assertEquals("p9v0=p9v0x1.0;", show(KotDelta.voided(snap, now)));
        // An unchanged cart prints nothing either way.
        assertTrue(KotDelta.delta(KotDelta.snapshotOf(now), now).isEmpty());
        assertTrue(KotDelta.voided(KotDelta.snapshotOf(now), now).isEmpty());
        // Bridge bookkeeping: add onto, subtract from (never below zero, never new keys).
        assertEquals("{p5v0=3.0, p7v0=1.0}", KotDelta.add(Map.of("p5v0", 2.0), Arrays.asList(l("p5v0", "Tea", 1), l("p7v0", "L", 1))).toString());
        // p5v0 has 2 minus 3 and drops out entirely instead of going negative. The unknown p1v0 is
        // not added, so only p9v0 remains.
        assertEquals("{p9v0=1.0}", KotDelta.subtract(snap, Arrays.asList(l("p5v0", "Tea", 3), l("p1v0", "X", 1))).toString());
        // A missing snapshot stays null instead of becoming an empty map.
        assertNull(KotDelta.subtract(null, now));
        // From five ids, with a second set of four and a limit of 2, the result keeps 1, which is
        // outside the second set, along with 3 and 8, and drops 15 and 20.
        assertEquals(new HashSet<>(Arrays.asList(1L, 3L, 8L)),
                KotDelta.pruneIds(new HashSet<>(Arrays.asList(1L, 3L, 8L, 15L, 20L)), new HashSet<>(Arrays.asList(3L, 8L, 15L, 20L)), 2));
    }

    @Test
    public void orderStatusFollowsItsFlowOnly() {
        // nextStatus moves one stage forward. After ready, takeaway goes to picked_up, while
        // Delivery, matched regardless of case, goes to assigned.
        assertEquals("preparing", OrderStatus.nextStatus("pending", "takeaway"));
        assertEquals("picked_up", OrderStatus.nextStatus("ready", "takeaway"));
        assertEquals("assigned", OrderStatus.nextStatus("ready", "Delivery"));
        // A final status has no next step and yields the empty string.
        assertEquals("", OrderStatus.nextStatus("completed", "takeaway"));
        // normalize trims and lowercases known statuses and turns an unknown one into pending. For
        // takeaway, assigned also leads to pending.
        assertEquals("pending", OrderStatus.nextStatus("assigned", "takeaway"));
        assertEquals("pending", OrderStatus.normalize("shipped"));
        assertEquals("ready", OrderStatus.normalize(" Ready "));
        // Only the single next step is valid; skipping ahead or staying put fails. Cancelling is
        // refused from pending for takeaway but allowed from out_for_delivery for delivery, and
        // delivered and cancelled accept no further change.
        assertTrue(OrderStatus.isValidTransition("pending", "preparing", "takeaway"));
        assertFalse(OrderStatus.isValidTransition("pending", "ready", "takeaway"));
        assertFalse(OrderStatus.isValidTransition("preparing", "preparing", "takeaway"));
        assertFalse(OrderStatus.isValidTransition("pending", "cancelled", "takeaway"));
        assertTrue(OrderStatus.isValidTransition("out_for_delivery", "cancelled", "delivery"));
        assertFalse(OrderStatus.isValidTransition("delivered", "cancelled", "delivery"));
        assertFalse(OrderStatus.isValidTransition("cancelled", "pending", "delivery"));
        // completed ends a takeaway order but not a delivery one.
        assertTrue(OrderStatus.isTerminal("completed", "takeaway"));
        assertFalse(OrderStatus.isTerminal("completed", "delivery"));
        assertTrue(OrderStatus.isTerminal("cancelled", "takeaway"));
        // The label key is st_ plus the trimmed, lowercased status.
        assertEquals("st_ready", OrderStatus.labelKey(" Ready"));
    }

    @Test
    public void pacedWriteChunksAndPausesBetweenOnly() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> pauses = new ArrayList<>();
        // Every byte holds a different value for its position, so a misplaced or repeated chunk
        // fails the array comparison.
        byte[] data = new byte[1200];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // 1200 bytes at 512 per chunk are written as 512 + 512 + 176: three writes with a 30 ms
        // pause between each pair and none after the last.
        assertEquals(3, BtPacedWrite.write(out, data, 512, 30, pauses::add));
        assertArrayEquals(data, out.toByteArray());
        assertEquals(Arrays.asList(30, 30), pauses);
        pauses.clear();
        // Empty data makes no write. Exactly one chunk's worth makes one write. Neither case
        // pauses.
        assertEquals(0, BtPacedWrite.write(out, new byte[0], 512, 30, pauses::add));
        assertEquals(1, BtPacedWrite.write(out, new byte[512], 512, 30, pauses::add));
        assertTrue(pauses.isEmpty());
        // A chunk size of 0 is not used as given: 1100 bytes are still split into 3 writes.
        assertEquals(3, BtPacedWrite.write(new ByteArrayOutputStream(), new byte[1100], 0, 30, pauses::add));
        // An interrupted pause stops the pausing, never the writing.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int[] calls = {0};
        // 2000 bytes at 512 make four writes. The pause callback runs once and throws, after which
        // no pause is tried, yet every byte is still written.
        assertEquals(4, BtPacedWrite.write(all, new byte[2000], 512, 30, ms -> { calls[0]++; throw new InterruptedException(); }));
        assertEquals(2000, all.size());
        assertEquals(1, calls[0]);
        // The interrupt flag is set again on the thread. Thread.interrupted also clears it, so
        // later tests start uninterrupted.
        assertTrue(Thread.interrupted());
        // The two-argument overload reports a null stream as an IOException.
        try { BtPacedWrite.write(null, data); fail(); } catch (IOException expected) {}
    }

    @Test
    public void receiptStyleVisibilitySizesAndNotes() throws Exception {
        // 0 and "false" switch an item off, but "no" does not, so only certain spellings count as
        // false.
        JSONObject s = new JSONObject().put("show_logo", 0).put("show_address", "false").put("show_mobile", "no");
        assertFalse(ReceiptStyle.showLogo(s));
        assertFalse(ReceiptStyle.showAddress(s));
        assertTrue(ReceiptStyle.showMobile(s));
        // JSON null counts as unset and shows the item. The string "0" hides it, just as the
        // number 0 does.
        assertTrue(ReceiptStyle.showLogo(new JSONObject().put("show_logo", JSONObject.NULL)));
        assertFalse(ReceiptStyle.show(new JSONObject().put("show_logo", "0"), "show_logo"));
        // The template decides when it has the key, else the override does.
        assertTrue(ReceiptStyle.showLogo(new JSONObject().put("show_logo", 1), s));
        assertFalse(ReceiptStyle.showLogo(new JSONObject(), s));
        // Size names are trimmed and case-insensitive. An unknown name falls back to medium and
        // ignores the width given.
        assertEquals(ReceiptStyle.LOGO_LARGE_PX, ReceiptStyle.logoWidthPx(" Large ", 0));
        assertEquals(ReceiptStyle.LOGO_MEDIUM_PX, ReceiptStyle.logoWidthPx("huge", 300));
        // Custom widths are clamped to 40 through 576 px: 30 becomes 40 and 600 becomes 576. A
        // custom width of 0 counts as unset and gives medium.
        assertEquals(40, ReceiptStyle.logoWidthPx("custom", 30));
        assertEquals(576, ReceiptStyle.logoWidthPx("custom", 600));
        assertEquals(ReceiptStyle.LOGO_MEDIUM_PX, ReceiptStyle.logoWidthPx("custom", 0));
        assertEquals(160, ReceiptStyle.qrWidthPx("custom", 140));
        assertEquals(40, ReceiptStyle.qrWidthPx("custom", 20));
        assertEquals(72, ReceiptStyle.shopNamePx("custom", 30));
        assertEquals(24, ReceiptStyle.shopNamePx("custom", 5));
        // The template's shop object carries a custom size with a width of 200, which wins over
        // the override's small.
        JSONObject template = new JSONObject().put("shop", new JSONObject().put("logo_size", "custom").put("logo_width", 200));
        assertEquals(200, ReceiptStyle.logoWidthPx(template, new JSONObject().put("logo_size", "small")));
        // An empty size in the template counts as missing, so the override's size is used. A null
        // template likewise defers to the override.
        assertEquals("small", ReceiptStyle.logoSizeOf(new JSONObject().put("logo_size", ""), new JSONObject().put("logo_size", "small")));
        assertEquals(ReceiptStyle.QR_LARGE_PX, ReceiptStyle.qrWidthPx(null, new JSONObject().put("qr_size", "large")));
        assertEquals(150, ReceiptStyle.qrCardDp(160));
        assertEquals(280, ReceiptStyle.qrCardDp(320));
        assertEquals(30f, ReceiptStyle.shopNameCardSp(100), 0);
        // Notes are trimmed, and the text null counts as no note, so the override's Hi is used.
        // With both sides null, the note is empty.
        assertEquals("Hi", ReceiptStyle.headerNote(new JSONObject().put("header_note", " null "), new JSONObject().put("header_note", " Hi ")));
        assertEquals("", ReceiptStyle.receiptNote(null, null));
        // Text splits on both \r\n and \n. Empty lines and trailing breaks are dropped, but the
        // leading spaces of a line are kept.
        assertEquals(Arrays.asList("Thanks", "  Come again"), ReceiptStyle.lines("Thanks\r\n\r\n  Come again\n"));
    }
}
