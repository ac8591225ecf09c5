/*
 * Tests the app's selling rules by calling static helpers of the cart, checkout, ticket, refund,
 * sync and scanner classes with fixed inputs and checking exact results, often with worked
 * numbers. Cart tests share the static PosCart state, so later assertions in cartEdits depend on
 * the lines added before them, and billMaths clears that cart before restoring a ticket into it.
 * The sync test uses inherited helpers (paidShop, post, syncRound) together with the device
 * LocalDb. The frame helper turns ZXing-encoded matrices into camera preview bytes for
 * ScanActivity.decode.
 */
package com.talvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the selling jobs rest on: cart edits, bill maths, split and merge, refund netting, sync order. */
public class SalesRulesTest extends AppTestBase {

    @Test
    public void cartEdits() {
        // The trailing numbers are this line's quantity, the product's total in the cart and the
        // stock, as the worked case below shows (5 − 2 = 3 held elsewhere); a typed zero means the
        // line is removed.
        assertEquals(CartEdit.QTY_REMOVE, CartEdit.parseQty("0", 2, 2, 10).status);
        assertEquals(CartEdit.QTY_INVALID, CartEdit.parseQty("-1", 2, 2, 10).status);
        // Text that is not a number leaves the line at its current quantity of 2.
        assertEquals(2, CartEdit.parseQty("abc", 2, 2, 10).qty, 0);
        // Other lines of the same product count against the stock: 3 held elsewhere + 8 > 10.
        assertEquals(CartEdit.QTY_OVER_STOCK, CartEdit.parseQty("8", 2, 5, 10).status);
        // Grouping commas are accepted, so "1,000" reads as 1000, and a stock of Double.MAX_VALUE
        // puts no cap on it.
        assertEquals(1000, CartEdit.parseQty("1,000", 1, 1, Double.MAX_VALUE).qty, 0);
        // A zero price is refused unless the flag allows it.
        assertFalse(CartEdit.parsePrice("0", false).ok);
        assertTrue(CartEdit.parsePrice("0", true).ok);
        assertEquals(3, LongPressAdd.parseAddQty("2.5", 3, 5).status);

        // Open-price lines of one product merge only at the same price, yet share its stock.
        assertTrue(LongPressAdd.addWithQty(7, 0, "Fish", "", 300, true, 3, 1, 0));
        // Price 320 differs from the first line's 300, so this starts a second line.
        assertTrue(LongPressAdd.addWithQty(7, 0, "Fish", "", 320, true, 3, 1.5, 0));
        // Same price as the first line, so it merges into it: 1 + 0.5 = 1.5.
        assertTrue(LongPressAdd.addWithQty(7, 0, "Fish", "", 300, true, 3, 0.5, 0));
        assertEquals(2, PosCart.ITEMS.size());
        // Both lines together already hold 1.5 + 1.5 = 3, the stock of 3, so even 0.01 more is
        // refused.
        assertFalse(LongPressAdd.addWithQty(7, 0, "Fish", "", 300, true, 3, 0.01, 0));
        assertEquals(3, PosCart.qtyFor(7, 0), 0);

        // Manual lines never merge and get their own keys; a held cart keeps them with their notes.
        PosCart.Item m1 = PosCart.addManual("Wrap|\u001f \"gift\"", 10, 1), m2 = PosCart.addManual("Wrap", 10, 1);
        // The first manual name holds a pipe, a unit separator and quotes, so the held-sale round
        // trip is checked on characters an encoding might use as delimiters.
        m1.note = "red, 2 ribbons";
        // Manual keys take consecutive sequence numbers in the order the lines were added.
        assertTrue(ManualLine.seqOf(m2.key) == ManualLine.seqOf(m1.key) + 1);
        HeldSales.HeldSale back = HeldSales.decodeSale(HeldSales.encodeSale(5, PosCart.ITEMS));
        // Two Fish lines plus two manual lines; index 2 is m1 and index 1 is the Fish line at 320.
        assertEquals(4, back.items.size());
        assertEquals("Wrap|\u001f \"gift\"", back.items.get(2).name);
        assertEquals("red, 2 ribbons", back.items.get(2).note);
        assertTrue(back.items.get(2).manual);
        assertEquals(320, back.items.get(1).price, 0);
        assertEquals(HeldSales.itemTotal(PosCart.ITEMS), HeldSales.itemTotal(back.items), 0.001);
        // The list gets a plain "1" entry and then a real encoded sale; removing entry 0 leaves
        // one listed sale.
        String list = HeldSales.addSale(HeldSales.addSale("", "1"), HeldSales.encodeSale(2, back.items));
        assertEquals(1, HeldSales.listSales(HeldSales.removeSale(list, 0)).size());
    }

    @Test
    public void billMaths() throws Exception {
        // A raw discount of 150 on a 100 subtotal is capped at the subtotal.
        assertEquals(100, CheckoutOptions.discountAmount(100, 150, false, false), 0);
        assertEquals(0, CheckoutOptions.discountAmount(100, 10, false, true), 0);
        // A percentage discount: 10% of 125 = 12.5.
        assertEquals(12.5, CheckoutOptions.discountAmount(125, 10, true, false), 0);
        // VAT on the discounted base; hidden VAT applies the store rate, switched-off VAT none.
        assertEquals(4.5, CheckoutOptions.taxAmount(90, 5, true, false, true, 15, true), 0);
        // 15% of 90 = 13.5, so the store rate replaces the 5% set on the cart.
        assertEquals(13.5, CheckoutOptions.taxAmount(90, 5, true, true, true, 15, true), 0);
        assertEquals(0, CheckoutOptions.taxAmount(90, 5, true, true, false, 15, true), 0);
        // 100 − 10 + 4.5 = 94.5.
        assertEquals(94.5, CheckoutOptions.grossTotal(100, 10, 4.5), 0);
        assertEquals(1, ChargeGate.cartLayout(true, true));
        assertEquals(2, ChargeGate.cartLayout(true, false));
        assertEquals(3, ChargeGate.cartLayout(false, false));

        // The ticket carries its cart with raw discount and tax values and their percent flags,
        // plus delivery charge and delivery discount outside the cart.
        JSONObject t = json("delivery_charge", 30, "delivery_discount", 10, "cart", json("items", jsonArray(priceLine("Tea", 2, 50)),
                "disc_raw", 10, "disc_pct", true, "tax_raw", 5, "tax_pct", true));
        assertEquals(114.5, TicketBill.netTotalOf(t), 0);   // 100 − 10% + 5% VAT + 30 − 10
        // Clearing first means the flags checked below can only come from the restored ticket.
        PosCart.clear();
        assertTrue(TicketBill.restore(t));
        assertTrue(PosCart.discountPct && PosCart.taxSet);
        assertEquals(10, PosCart.discountRaw, 0);
        JSONObject legacy = json("cart", json("discount", 500));
        // An older ticket holding only a flat discount of 500 is capped at the subtotal of 100.
        assertEquals(100, TicketBill.discountOf(legacy, 100), 0);
        // A negative input still yields memo 1.
        assertEquals(1, MemoNo.nextProvisional(-3));
        // A memo_no of 0 falls back to the named field, here sale_id 7.
        assertEquals(7, MemoNo.memoOf(json("memo_no", 0, "sale_id", 7), "sale_id"));
        // Bengali-script digits with surrounding spaces are read as 42.
        assertEquals(42, MemoNo.parseCustom(" \u09EA\u09E8 "));
        // Both the number and the name are trimmed before they are put into the label text.
        assertEquals("Bkash no: 017 (Rahim)", RecvPay.compose(" 017 ", " Rahim ", "Bkash no"));
        // A blank number gives null rather than a label.
        assertNull(RecvPay.compose(" ", "x", "y"));
    }

    @Test
    public void splitAndMergeMaths() throws Exception {
        JSONArray items = jsonArray(priceLine("Tea", 3, 20), priceLine("Rice", 2.5, 40), priceLine("Cake", 1, 50));
        Map<Integer, Double> sel = new HashMap<>();
        sel.put(0, 5.0);      // more than the line: clamped to 3, nothing left behind
        sel.put(1, 0.5);
        // Tea moves 3 × 20 = 60 and Rice 0.5 × 40 = 20, so 80 moves; Rice 2 × 40 = 80 plus Cake 50
        // stays, giving 130.
        TicketSplit.Result r = TicketSplit.split(items, sel);
        assertEquals(2, r.moved.length());
        assertEquals(3, r.moved.getJSONObject(0).getDouble("qty"), 0);
        assertEquals(2, r.remaining.length());
        // Rice keeps 2.5 − 0.5 = 2.
        assertEquals(2, r.remaining.getJSONObject(0).getDouble("qty"), 0);
        assertEquals(80, TicketSplit.totalOf(r.moved), 0);
        assertEquals(130, TicketSplit.totalOf(r.remaining), 0);
        assertEquals(3, items.getJSONObject(0).getDouble("qty"), 0);   // the original is untouched
        // Once the ticket count reaches MAX_TICKETS, no further split is allowed.
        assertFalse(TicketSplit.canSplit(TicketSplit.MAX_TICKETS));

        // merge(server, local) as TicketsActivity calls it: newer device copy wins and is flagged.
        JSONArray server = new JSONArray()
                .put(json("id", 1, "client_uuid", "a", "name", "Patio", "updated_at_ms", 1000))
                .put(json("id", 2, "name", "Bar", "updated_at_ms", 3000));
        JSONArray local = new JSONArray()
                .put(json("client_uuid", "a", "name", "Patio*", "updated_at_ms", 2000))
                .put(json("server_id", 2, "client_uuid", "b", "name", "Bar old", "updated_at_ms", 10))
                .put(json("client_uuid", "c", "name", "Booth", "updated_at_ms", 500));
        // Ticket "a" has a newer local copy (2000 over 1000), so the local copy wins; local "b"
        // (10) is older than server ticket 2 (3000), so the server copy stays; "c" exists only on
        // the device and is kept and flagged.
        JSONArray m = TicketMerge.merge(server, local);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < m.length(); i++) names.add(m.getJSONObject(i).getString("name")
                + (m.getJSONObject(i).optBoolean("local_pending") ? "+" : ""));
        assertEquals(java.util.Arrays.asList("Bar", "Patio*+", "Booth+"), names);
        JSONObject tk = json("token_no", 12, "name", "Window", "customer_name", "Mina");
        // Matches on the token number, and on the customer name case-insensitively ("min" finds
        // "Mina").
        assertTrue(TicketMerge.matchesSearch(tk, "12"));
        assertTrue(TicketMerge.matchesSearch(tk, "min"));
        assertFalse(TicketMerge.matchesSearch(tk, "patio"));
    }

    @Test
    public void refundNetting() throws Exception {
        // 100 − 30.456 = 69.544, rounded to 69.54.
        assertEquals(69.54, RefundNet.netSale(100, 30.456), 0);
        // A negative refund is ignored and the sale stays at 100.
        assertEquals(100, RefundNet.netSale(100, -5), 0);
        // A refund larger than the sale floors the net at 0.
        assertEquals(0, RefundNet.netSale(20, 50), 0);
        RefundNet.SalesSummary s = RefundNet.salesSummary(json("sum_total", 310, "sum_due", 200,
                "sum_refunds", 0, "sum_due_adjusted", 0));
        assertFalse(s.hasDeduction());
        // With both amounts zero the subline is empty; below, a zero part is dropped and two parts
        // are joined by a middle dot.
        assertEquals("", RefundNet.ledgerSubline("r", "৳0", "d", "৳0", 0, 0));
        assertEquals("(r: ৳5 \u00B7 d: ৳3)", RefundNet.ledgerSubline("r", "৳5", "d", "৳3", 5, 3));
        assertEquals("(d: ৳3)", RefundNet.ledgerSubline("r", "৳0", "d", "৳3", 0, 3));
        // A refund of 99.996 on a total of 100 counts as fully refunded.
        assertTrue(SaleRowState.isStruck(json("total", 100, "refund_amount", 99.996)));
        assertTrue(SaleRowState.isPartiallyRefunded(json("total", 100, "refunded", 40)));
        // A partial refund does not strike the row, and the text "null" in cancelled_at is not
        // read as a cancellation.
        assertFalse(SaleRowState.isStruck(json("total", 100, "refunded", 40, "cancelled_at", "null")));
        assertTrue(SaleRowState.isStruck(json("total", 100, "cancelled_at", "2025-01-01 10:00:00")));
    }

    /** Queued sales go out in the order they were made, and the catalog is pulled only after them. */
    @Test
    public void syncPushesInOrderThenPulls() throws Exception {
        long shop = paidShop();
        long rice = post("product_save.php", "name", "Rice",
                "sale_price", 100, "stock", 10).getLong("id");
        LocalDb db = LocalDb.get(ctx);
        List<String> refs = new ArrayList<>();
        // Two sales are queued, qty 2 then qty 1, and both start with provisional memo 1.
        for (int qty = 2; qty >= 1; qty--) {
            JSONObject p = json("items", jsonArray(json("product_id", rice,
                    "name", "Rice", "qty", qty, "price", 100)), "total", 100 * qty, "paid", 100 * qty);
            String ref = db.enqueue("sale_create", p.toString(), "sale");
            db.insertLocalSale(ref, json("sale", json("memo_no", 1)).toString(), 100 * qty);
            refs.add(ref);
        }
        assertTrue(SyncEngine.isBatchKind("sale_payment") && !SyncEngine.isBatchKind("ticket_delete"));
        JSONObject local = json("id", 0, "token_no", 0, "sync_state", "pending", "total", 9,
                "client_uuid", "u", "cart", new JSONArray());
        // Local-only fields (id, token number, sync state, total) are stripped before upload.
        JSONObject push = OfflineTicket.payloadForPush(local);
        assertFalse(push.has("id") || push.has("token_no") || push.has("sync_state") || push.has("total"));

        syncRound();
        assertEquals(0, db.pendingCount() + db.failedCount());
        // After the pull, the stock is 10 − 2 − 1 = 7.
        assertEquals(7, db.getProduct(rice).getDouble("stock"), 0);
        // The shop's memo counter ends at 2, one number for each pushed sale.
        assertEquals(2, db.getMetaLong(MemoNo.metaKey(shop), 0));
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT client_ref, receipt_json FROM local_sales", null)) {
            while (c.moveToNext()) {
                long memo = new JSONObject(c.getString(1)).getJSONObject("sale").getLong("memo_no");
                // Each receipt gets its queue position plus one as its memo: the first-queued sale
                // gets 1 and the second gets 2.
                assertEquals(refs.indexOf(c.getString(0)) + 1, memo);
            }
        }
        assertTrue(db.listUnsyncedSales().isEmpty());
    }

    /** A camera preview frame (NV21: luminance plane first) showing the code, turned 90° when sideways. */
    static byte[] frame(BitMatrix m, boolean sideways) {
        // Turning the frame sideways swaps the width and the height.
        int w = sideways ? m.getHeight() : m.getWidth(), h = sideways ? m.getWidth() : m.getHeight();
        // NV21 needs w × h luminance bytes plus half that for chroma; the chroma part is left at
        // zero.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[y * w + x] = (byte) ((sideways ? m.get(y, m.getHeight() - 1 - x) : m.get(x, y)) ? 20 : 235);
        return nv21;
    }

    @Test
    public void scannerDecodesCameraFramesUprightAndSideways() throws Exception {
        MultiFormatWriter zx = new MultiFormatWriter();
        // An upright QR code in a 320 × 240 frame.
        assertEquals("TV-RCPT-42", ScanActivity.decode(frame(zx.encode("TV-RCPT-42", BarcodeFormat.QR_CODE, 320, 240), false), 320, 240));
        BitMatrix bars = zx.encode("SKU-Rice", BarcodeFormat.CODE_128, 480, 120);
        assertEquals("SKU-Rice", ScanActivity.decode(frame(bars, false), 480, 120));
        assertEquals("SKU-Rice", ScanActivity.decode(frame(bars, true), 120, 480));   // a barcode held level on a portrait screen
        // An EAN-13 code turned sideways, passed with the frame's swapped dimensions of 150 × 400.
        assertEquals("4006381333931", ScanActivity.decode(frame(zx.encode("4006381333931", BarcodeFormat.EAN_13, 400, 150), true), 150, 400));
        assertNull(ScanActivity.decode(new byte[320 * 240], 320, 240));                // nothing in view
        assertNull(ScanActivity.decode(new byte[100], 320, 240));                      // a short frame
    }
}
