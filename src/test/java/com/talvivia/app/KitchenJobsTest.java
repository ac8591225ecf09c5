/*
 * Drives the restaurant screens end to end under Robolectric, against the API store of AppTestBase
 * and the printer doubles of TestDevices. The areas covered are POS tickets, the kitchen display
 * and its timing report, the table floor, reservations, the QR menu, the orders list, KOT
 * printing, the bridge phone, and printer and receipt settings. Most tests start with
 * restaurant(), act through buttons, taps and dialogs, then wait and check store rows, Prefs or
 * the bytes a printer double received. Printed bytes are read with raster(), starts() and ends();
 * printed bitmaps are stitched and decoded with ZXing. PosCart is static state, so saveTicket
 * clears it before filling it.
 */
package com.talvivia.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ICancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

/** One test per job of the kitchen, tables, reservations, QR menu, orders and printing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KitchenJobsTest extends AppTestBase {

    // ---------- helpers ----------

    /** A paid restaurant shop with tables T1 and T2 (saved through restaurant_save) and a menu link. */
    void restaurant() throws Exception {
        // The shop is made paid and English, and menu_url is put straight into the stored shop
        // row, so the QR screens have a link to encode.
        shop = registerShop("Cafe", freshMobile(), "Restaurant");
        setPaid(shop);
        Prefs.setLang(ctx, "en");
        api.store.shop(shop).getJSONObject("restaurant").put("menu_url", "https://menu.example/m/" + shop);
        // Tables go through restaurant_save, so the server holds T1 and T2, and Prefs keeps the
        // restaurant object that the reply returns.
        Prefs.saveRestaurant(ctx, post("restaurant_save.php", "restaurant_tables", "[\"T1\",\"T2\"]").getJSONObject("restaurant"));
    }

    /** The bands the service printed, one under the other. */
    static Bitmap stitch(List<Bitmap> bands) {
        // The height is the sum of band heights and the width comes from the first band, so an
        // empty list fails at get(0).
        int h = 0;
        for (Bitmap b : bands) h += b.getHeight();
        Bitmap out = Bitmap.createBitmap(bands.get(0).getWidth(), h, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(out);
        int y = 0;
        // Each band is drawn at the running y offset: bands of 100 and 60 rows land at y 0 and y
        // 100 in a 160-row image.
        for (Bitmap b : bands) { c.drawBitmap(b, 0, y, null); y += b.getHeight(); }
        return out;
    }

    /**
     * Returns the text of the barcode or QR code ZXing finds in the pixels; ZXing throws when it
     * finds none, which fails the test.
     */
    static String decode(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    static boolean starts(byte[] b, int... head) {
        if (b.length < head.length) return false;
        // Java bytes are signed, so each byte is masked to 0–255 before it is compared with the
        // int list; 0xFA is held as -6.
        for (int i = 0; i < head.length; i++) if ((b[i] & 0xFF) != head[i]) return false;
        return true;
    }

    static boolean ends(byte[] b, int... tail) {
        if (b.length < tail.length) return false;
        // Compares the last tail.length bytes in order; an array shorter than the tail gives
        // false.
        for (int i = 0; i < tail.length; i++) if ((b[b.length - tail.length + i] & 0xFF) != tail[i]) return false;
        return true;
    }

    /** {bytes per row of the first strip, rows of raster printed}: from the GS v 0 strip headers. */
    static int[] raster(byte[] b) {
        int[] r = {0, 0};
        // The i + 7 < length guard keeps all eight header bytes inside the array before any is
        // read.
        for (int i = 0; i + 7 < b.length; ) {
            if (b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30) {
                // Width in bytes and height in rows are little-endian 16-bit values, so the bytes
                // 0x30, 0x00 give 48.
                int w = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8, h = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
                if (r[0] == 0) r[0] = w;
                r[1] += h;
                // Skips the header and the w × h image bytes, so image data that happens to match
                // the header pattern is not counted as a strip.
                i += 8 + w * h;
            } else i++;
        }
        return r;
    }

    /** Rows the app's KOT of these name/qty lines takes on the paper. */
    int kotRows(boolean addition, Object... nameQty) throws Exception {
        JSONArray items = new JSONArray();
        // Arguments are read as name/qty pairs, so an odd count throws at nameQty[i + 1].
        for (int i = 0; i < nameQty.length; i += 2) items.put(json("name", nameQty[i], "qty", nameQty[i + 1]));
        KotModel m = KotImage.modelFromTicket(json("id", 1, "items", items), "Cafe", false);
        int w = Prefs.getPaperWidth(ctx);
        // Renders through the KOT model and print-image steps at the current paper width, so the
        // height is in printed rows and comparable with raster()[1].
        return PrintImage.forPrint(KotImage.ticketKotPrint(ctx, m.withLines(m.lines, addition), w), w).getHeight();
    }

    /** Puts the lines in the POS cart and saves it as a ticket through SaveTicketActivity; returns its row. */
    JSONObject saveTicket(String orderType, String table, PosCart.Item... items) {
        // Clearing first keeps lines from an earlier save out of this ticket.
        PosCart.clear();
        Collections.addAll(PosCart.ITEMS, items);
        return saveCart(orderType, table);
    }

    /** SaveTicketActivity on the cart as it is (order type and table tapped when given); returns the saved row. */
    JSONObject saveCart(String orderType, String table) {
        // Read before the save, because a nonzero ticketId means the cart edits an existing
        // ticket; that ticket is then fetched by id instead of as the last row.
        long editing = PosCart.ticketId;
        SaveTicketActivity a = open(SaveTicketActivity.class);
        // Order-type buttons are pressed by ot_ plus the type, and the table by its name.
        if (orderType != null) pressButton(a, "ot_" + orderType);
        if (table != null) pressButton(a, table);
        pressButton(a, "save");
        waitText(a, "ticket_saved");
        return editing > 0 ? row("tickets", editing) : lastRow("tickets");
    }

    /** A cash sale of one Biryani, as checkout posts it (sale_create); returns its id. */
    long sell(String orderType, String customer) throws Exception {
        // Posts straight to sale_create without the UI; paid equals the 250 price, so the sale has
        // no due.
        return post("sale_create.php", "order_type", orderType, "table_no", "",
                "new_customer_name", customer, "new_customer_mobile", "", "paid", 250, "payment_method", "cash",
                "items", jsonArray(json("product_id", 0, "manual", true, "name", "Biryani", "qty", 1, "price", 250))).getLong("id");
    }

    // ---------- kitchen ----------

    @Test
    public void j01_ticketSavedInPosShowsInKitchen() throws Exception {
        restaurant();
        JSONObject t = saveTicket("dine_in", "T1", cartItem(1, "Biryani", 250, 2));
        // Backdates the stored ticket by eight minutes; the display then shows its name in red and
        // its table.
        t.put("created_at", minutesAgo(8));
        KitchenActivity k = fromHome("kitchen_display_title");
        waitText(k, "Biryani");
        assertTrue(shows(k, "kitchen_pending"));
        assertEquals(Ui.RED, ((TextView) find(k, t.getString("name"))).getCurrentTextColor());
        assertTrue(shows(k, "T1"));
    }

    @Test
    public void j02_tickItemCooked() throws Exception {
        restaurant();
        JSONObject t = saveTicket("dine_in", "T1", cartItem(1, "Biryani", 250, 1), cartItem(2, "Lassi", 80, 1));
        KitchenActivity k = open(KitchenActivity.class);
        TextView lassi = (TextView) waitText(k, "Lassi");
        // cooked holds the positions of ticked lines, so Lassi, the second line, is recorded as 1;
        // a second tap removes it and clears the strike-through.
        lassi.performClick();
        waitFor(() -> cookedOf(t).equals("[1]"));
        assertTrue((lassi.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        lassi.performClick();
        waitFor(() -> cookedOf(t).equals("[]"));
        assertEquals(0, lassi.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * String.valueOf turns a missing array into "null", which matches neither "[1]" nor "[]", so
     * the waits keep polling.
     */
    static String cookedOf(JSONObject t) { return String.valueOf(t.optJSONArray("cooked")); }

    @Test
    public void j03_markTicketDone() throws Exception {
        restaurant();
        JSONObject t = saveTicket("takeaway", null, cartItem(1, "Burger", 200, 1));
        KitchenActivity k = open(KitchenActivity.class);
        // Done moves the ticket to the done section with kitchen_done 1; undo brings back 0 and
        // the pending section.
        pressButton(k, "kitchen_done_btn");
        waitText(k, "kitchen_done_section");
        assertEquals(1, t.getInt("kitchen_done"));
        assertTrue(shows(k, "kitchen_undo_btn"));
        pressButton(k, "kitchen_undo_btn");
        waitText(k, "kitchen_pending");
        assertEquals(0, t.getInt("kitchen_done"));
    }

    @Test
    public void j04_kitchenTimingReportFromHomeTile() throws Exception {
        restaurant();
        JSONObject t = saveTicket("dine_in", "T2", cartItem(1, "Biryani", 250, 1));
        // Backdating by twelve minutes before posting done gives the 12-minute average in the
        // report.
        t.put("created_at", minutesAgo(12));
        post("kitchen_done.php", "ticket_id", t.getLong("id"), "done", 1);
        KitchenAnalyticsActivity a = fromHome("kitchen_analytics");
        waitText(a, "kitchen_total_kots: 1");
        assertTrue(shows(a, "Biryani"));
        assertTrue(shows(a, "kitchen_avg_minutes 12"));
        assertTrue(shows(a, "kitchen_busiest_hours"));
    }

    // ---------- floor ----------

    @Test
    public void j05_openBusyTableResumesItsTicket() throws Exception {
        restaurant();
        JSONObject t = saveTicket("dine_in", "T1", cartItem(1, "Biryani", 250, 2));
        TablesMapActivity m = fromHome("floor_title");
        waitText(m, "floor_busy");
        // A busy table resumes its saved ticket: the cart takes its id and its line with quantity
        // 2, then POS opens.
        tap(m, "T1");
        waitFor(() -> PosCart.ticketId == t.optLong("id"));
        assertEquals("Biryani", PosCart.ITEMS.get(0).name);
        assertEquals(2, PosCart.ITEMS.get(0).qty, 0);
        assertEquals(PosActivity.class.getName(), waitStartedScreen(m).getComponent().getClassName());
    }

    @Test
    public void j06_newOrderAtFreeTable() throws Exception {
        restaurant();
        TablesMapActivity m = open(TablesMapActivity.class);
        waitText(m, "floor_free");
        // A free table starts a new dine-in order for that table with ticketId 0, and the floor
        // screen finishes.
        tap(m, "T2");
        assertEquals("dine_in", PosCart.orderType);
        assertEquals("T2", PosCart.tableNo);
        assertEquals(0, PosCart.ticketId);
        assertEquals(PosActivity.class.getName(), waitStartedScreen(m).getComponent().getClassName());
        assertTrue(m.isFinishing());

        // With restaurant mode off the floor keeps its notice through Refresh and the 30 s refresh.
        Prefs.saveRestaurant(ctx, json("enabled", false, "tables", jsonArray("T1", "T2")));
        TablesMapActivity off = open(TablesMapActivity.class);
        tap(off, "refresh");
        // Idling 31 seconds passes the 30-second refresh, so both the manual and the timed refresh
        // are checked while restaurant mode is off.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        waitForBackgroundWork();
        assertTrue(shows(off, "restaurant_off"));
        assertFalse(shows(off, "T1"));
    }

    // ---------- reservations ----------

    JSONObject book(String name, String date, String time) throws Exception {
        // Every booking uses table T2 and two guests; only name, date and time vary.
        return post("reservation_save.php", "customer_name", name,
                "table_no", "T2", "guests", 2, "reserve_date", date, "reserve_time", time, "mobile", "", "note", "");
    }

    @Test
    public void j07_browseReservationsByDay() throws Exception {
        restaurant();
        book("Karim", LocalDate.now().toString(), "19:00");
        book("Nadia", LocalDate.now().plusDays(1).toString(), "13:00");
        ReservationsActivity a = fromHome("reservations_title");
        waitText(a, "Karim");
        assertFalse(shows(a, "Nadia"));
        // ▶ steps one day ahead, so tomorrow's booking replaces today's.
        pressButton(a, "▶");
        waitText(a, "Nadia");
        assertFalse(shows(a, "Karim"));
        assertTrue(shows(a, "res_status_booked"));
    }

    @Test
    public void j08_addReservation() throws Exception {
        restaurant();
        ReservationsActivity a = open(ReservationsActivity.class);
        waitText(a, "res_empty");
        pressButton(a, "res_add");
        type(a, "res_customer", "Rahim");
        type(a, "res_mobile", "01711");
        type(a, "res_guests", "4");
        type(a, "res_time", "20:30");
        // The new booking gets table T1 and today's date, though neither was typed, and is stored
        // as booked.
        tapDialog(BUTTON_POSITIVE);
        waitText(a, "res_status_booked");   // the dialog stays open, "Rahim" in its input, until the save returns
        assertTrue(shows(a, "Rahim"));
        JSONObject b = lastRow("reservations");
        assertEquals("T1", b.getString("table_no"));
        assertEquals(4, b.getInt("guests"));
        assertEquals("booked", b.getString("status"));
        assertEquals(LocalDate.now().toString(), b.getString("reserve_date"));
    }

    @Test
    public void j09_editReservation() throws Exception {
        restaurant();
        long old = book("Karim", LocalDate.now().toString(), "19:00").getLong("id");
        ReservationsActivity a = open(ReservationsActivity.class);
        waitText(a, "Karim");
        pressButton(a, "res_edit");
        type(a, "res_time", "21:15");
        tapDialog(BUTTON_POSITIVE);
        // Editing cancels the old row and books a new one with the new time, so the list then also
        // shows a cancelled entry.
        waitFor(() -> "cancelled".equals(row("reservations", old).optString("status")));
        JSONObject now = lastRow("reservations");
        assertEquals("21:15", now.getString("reserve_time"));
        assertEquals("booked", now.getString("status"));
        waitText(a, "res_status_cancelled");
    }

    @Test
    public void j10_completeAndCancelReservations() throws Exception {
        restaurant();
        long a1 = book("Karim", LocalDate.now().toString(), "19:00").getLong("id");
        long a2 = book("Sumi", LocalDate.now().toString(), "20:00").getLong("id");
        ReservationsActivity a = open(ReservationsActivity.class);
        waitText(a, "Sumi");
        // Completing acts on the first booking without a prompt, while cancelling the second asks
        // for confirmation first.
        pressButton(a, "res_done_btn");
        waitFor(() -> "done".equals(row("reservations", a1).optString("status")));
        waitText(a, "res_status_done");
        pressButton(a, "cancel");
        tapDialog(BUTTON_POSITIVE);
        waitFor(() -> "cancelled".equals(row("reservations", a2).optString("status")));
        waitText(a, "res_status_cancelled");
    }

    // ---------- QR menu ----------

    @Test
    public void j11_showAndShareTableQr() throws Exception {
        restaurant();
        QrMenuActivity q = fromHome("qr_menu_title");
        waitFor(() -> qrImage(q) != null);   // the general code, encoded off the main thread
        android.graphics.drawable.Drawable general = qrImage(q);
        pressButton(q, "T2");
        String url = "https://menu.example/m/" + shop + "?table=T2";
        waitText(q, url);
        // Choosing a table adds ?table=T2 to the menu link and replaces the drawable; the
        // replacement is detected by identity.
        waitFor(() -> qrImage(q) != general);
        pressButton(q, "share");
        Intent send = waitShared(q);
        assertEquals("image/png", send.getType());
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared PNG is read back through the content resolver and decoded, so the image
        // itself must carry the table link.
        Bitmap png = android.graphics.BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(u));
        assertEquals(url, decode(png));
    }

    @Test
    public void j12_printQrMenuCard() throws Exception {
        restaurant();
        TestDevices.SunmiService s = TestDevices.sunmiPrinter(ctx);
        QrMenuActivity q = open(QrMenuActivity.class);
        waitFor(() -> qrImage(q) != null);   // print does nothing until the code is encoded
        pressButton(q, "print");
        waitToast("print_sent");
        // The printer double receives the card as bitmap bands, which must decode, once stitched
        // in order, to the plain menu link; the paper is fed 3 times.
        assertEquals("https://menu.example/m/" + shop, decode(stitch(s.bitmaps)));
        assertEquals(3, s.fed);
    }

    android.graphics.drawable.Drawable qrImage(Activity q) {
        // Returns the drawable of the first visible ImageView, or null when none is on screen.
        for (View v : visible(q)) if (v instanceof android.widget.ImageView) return ((android.widget.ImageView) v).getDrawable();
        return null;
    }

    // ---------- orders ----------

    @Test
    public void j13_browseFilterAndViewOrders() throws Exception {
        restaurant();
        saveTicket("dine_in", "T1", cartItem(1, "Biryani", 250, 1));
        saveTicket("takeaway", null, cartItem(2, "Burger", 200, 1));
        OrdersActivity o = fromHome("orders_title");
        // Both order types are listed before the takeaway filter removes the dine-in T1 row;
        // tapping the order opens a dialog with its lines.
        waitFor(() -> shows(o, "T1") && shows(o, "ot_takeaway"));
        pressButton(o, "orders_takeaway");
        waitFor(() -> !shows(o, "T1"));
        tap(o, "ot_takeaway");
        waitText(o, "Burger");
        assertTrue(shows(o, "view_ticket"));
        ShadowDialog.getLatestDialog().dismiss();
        // The sale posted by sell() appears under the delivery filter, and the takeaway burger
        // ticket does not.
        sell("delivery", "Rina");
        OrdersActivity again = open(OrdersActivity.class);
        pressButton(again, "orders_delivery");
        waitText(again, "Rina");
        assertFalse(shows(again, "Burger"));
    }

    @Test
    public void j14_advanceTakeawayStatus() throws Exception {
        restaurant();
        JSONObject t = saveTicket("takeaway", null, cartItem(2, "Burger", 200, 1));
        OrdersActivity o = open(OrdersActivity.class);
        // Advancing a pending takeaway sets prep_status to preparing and relabels the button with
        // the next step, ready.
        pressButton(o, "advance_status");
        waitFor(() -> "preparing".equals(t.optString("prep_status")));
        waitToast("status_updated");
        waitText(o, "advance_status: " + OrderStatus.labelKey("ready"));
        long sale = sell("delivery", "Rina");
        String other = json("order_type", "takeaway", "prep_status", "pending").toString();
        // The local ticket shares the sale's number; advancing the sale must change only the sales
        // row and leave this payload as saved.
        LocalDb.get(ctx).saveLocalTicket("other", other, sale, "synced"); // a local ticket with the sale's number
        OrdersActivity d = open(OrdersActivity.class);
        pressButton(d, "orders_delivery");
        waitText(d, "Rina");
        pressButton(d, "advance_status");
        waitFor(() -> "preparing".equals(row("sales", sale).optString("prep_status")));
        assertEquals(other, LocalDb.get(ctx).getLocalTicket("other").payload);
    }

    @Test
    public void j15_flagTableForCleaningAndFree() throws Exception {
        restaurant();
        saveTicket("dine_in", "T2", cartItem(1, "Tea", 20, 1));
        OrdersActivity o = open(OrdersActivity.class);
        // Flagging adds a cleaning row on the server and puts T2 in the cleaning set in Prefs;
        // marking it available removes both.
        pressButton(o, "mark_cleaning");
        waitToast("table_status_updated");
        assertEquals("cleaning", lastRow("table_flags").getString("status"));
        assertTrue(Prefs.getCleaningTables(ctx).contains("T2"));
        pressButton(o, "orders_dine_in");
        pressButton(o, "mark_available");
        waitFor(() -> rows("table_flags").isEmpty());
        assertFalse(Prefs.getCleaningTables(ctx).contains("T2"));
    }

    // ---------- KOT ----------

    @Test
    public void j16_autoKotPrintsOnlyNewLines() throws Exception {
        restaurant();
        // With auto KOT on, each save prints, and the per-ticket snapshot records which items have
        // already been printed.
        Prefs.setAutoKot(ctx, true);
        TestDevices.Paper first = TestDevices.bluetoothReceiptPrinter(ctx);
        JSONObject t = saveTicket("dine_in", "T1", cartItem(1, "Biryani", 250, 2));
        long id = t.getLong("id");
        waitFor(() -> Prefs.getKotSnapshotItems(ctx, id) != null);
        int printed1 = raster(first.bytes())[1];
        // A second pairing gives a fresh paper, so its bytes hold only the second slip.
        TestDevices.Paper second = TestDevices.pairedPrinter(ctx, TestDevices.RECEIPT_PRINTER);
        // Reloads the saved ticket into the cart and adds one line, so the next save goes to the
        // same ticket id.
        TicketsActivity.fillCartFromTicket(t, LocalDb.get(ctx));
        PosCart.ITEMS.add(cartItem(3, "Lassi", 80, 1));
        saveCart(null, null);
        waitFor(() -> Prefs.getKotSnapshotItems(ctx, id).size() == 2);
        int printed2 = raster(second.bytes())[1];
        // The same fields frame both slips, so they differ only as the lines do: the new line alone.
        assertEquals(kotRows(true, "Lassi", 1) - kotRows(false, "Biryani", 2), printed2 - printed1);
        // Reprinting the whole ticket as an addition would change the row count by a different
        // amount, so this rules out a full reprint.
        assertNotEquals(kotRows(true, "Biryani", 2, "Lassi", 1) - kotRows(false, "Biryani", 2), printed2 - printed1);
    }

    @Test
    public void j17_printFullKitchenCopy() throws Exception {
        restaurant();
        TestDevices.Paper p = TestDevices.bluetoothReceiptPrinter(ctx);
        saveTicket("dine_in", "T1", cartItem(1, "Biryani", 250, 2), cartItem(3, "Lassi", 80, 1));
        // Saving shows a print prompt, and accepting it sends the full kitchen copy, framed by the
        // expected head and tail bytes.
        tapDialog(BUTTON_POSITIVE);
        waitToast("print_sent");
        assertTrue(starts(p.bytes(), 0x1B, 0x40, 0x1D, 0x76, 0x30));
        assertTrue(ends(p.bytes(), 0x1B, 0x64, 0x03, 0x1D, 0x56, 0x42, 0x00));
    }

    @Test
    public void j18_qrOrderAutoKotFromBootstrapAlerts() throws Exception {
        restaurant();
        Prefs.setAutoKot(ctx, true);
        TestDevices.Paper p = TestDevices.bluetoothReceiptPrinter(ctx);
        // The ticket is inserted straight into the store as a QR order with an alert that points
        // at it; opening Home alone must print its KOT.
        JSONObject qr = api.store.insert(shop, "tickets", json("name", "Table T2", "source", "qr",
                "order_type", "dine_in", "table_no", "T2",
                "cart", json("items", jsonArray(json("product_id", 1, "name", "Biryani", "qty", 1, "price", 250)))));
        api.store.insert(shop, "alerts", json("message", "QR order T2", "ticket_id", qr.getLong("id")));
        open(HomeActivity.class);
        waitFor(() -> Prefs.getKotSnapshotItems(ctx, qr.optLong("id")) != null);
        assertTrue(raster(p.bytes())[1] > 0);
    }

    // ---------- bridge ----------

    @Test
    public void j19_pairPhoneAsBridge() throws Exception {
        restaurant();
        BridgeSetupActivity b = fromHome("bridge");
        EditText url = b.findViewById(R.id.etUrl), token = b.findViewById(R.id.etToken);
        url.setText("http://server.example");
        // A plain http URL is refused with a toast and no service starts; an https URL is
        // accepted, and the URL and token go into Prefs.
        b.findViewById(R.id.btnSave).performClick();
        waitToast("bridge_https_only");
        assertNull(shadowOf(b).getNextStartedService());
        url.setText("https://server.example");
        token.setText(Prefs.getApiToken(ctx));
        b.findViewById(R.id.btnSave).performClick();
        assertEquals(Prefs.getApiToken(ctx), Prefs.getToken(ctx));
        assertEquals("https://server.example", Prefs.getUrl(ctx));
        assertEquals(BridgePollService.class.getName(), shadowOf(b).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void j20_bridgePollsAndPrintsStoredRequest() throws Exception {
        restaurant();
        long sale = sell("dine_in", "");
        ReceiptActivity r = open(ReceiptActivity.class, new Intent(ctx, ReceiptActivity.class).putExtra("sale_id", sale)
                .putExtra("receipt_json", json("sale", json("order_type", "dine_in")).toString()));
        // The remote KOT is stored as a pending request; the bridge service, started with the same
        // API token, prints it on this phone's printer and marks it done.
        pressButton(r, "remote_kot");
        waitToast("remote_kot_sent");
        JSONObject req = lastRow("print_requests");
        assertEquals("pending", req.getString("status"));
        TestDevices.Paper p = TestDevices.bluetoothReceiptPrinter(ctx);
        Prefs.saveBridge(ctx, "https://server.example", Prefs.getApiToken(ctx));
        Robolectric.buildService(BridgePollService.class).create().startCommand(0, 1);
        waitFor(() -> "done".equals(req.optString("status")));
        assertTrue(raster(p.bytes())[1] > 0);
        assertTrue(ApiClient.getBlocking(ctx, "bridge_status.php").getBoolean("has_active_bridge"));
    }

    // ---------- printer settings ----------

    @Test
    public void j21_chooseBluetoothPrinter() throws Exception {
        restaurant();
        TestDevices.pairedPrinter(ctx, TestDevices.RECEIPT_PRINTER);
        PrinterActivity p = fromHome("printer");
        ListView lv = p.findViewById(R.id.lvDevices);
        // Only the one paired device is listed; choosing it saves the Bluetooth type and the
        // device address.
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertTrue(lv.getAdapter().getItem(0).toString().contains(TestDevices.RECEIPT_PRINTER));
        lv.performItemClick(null, 0, 0);
        assertEquals(Prefs.TYPE_BT, Prefs.getPrinterType(ctx));
        assertEquals(TestDevices.RECEIPT_PRINTER, Prefs.getPrinterAddress(ctx));
    }

    @Test
    public void j22_receiptReachesBluetoothPrinter() throws Exception {
        restaurant();
        TestDevices.Paper paper = TestDevices.bluetoothReceiptPrinter(ctx);
        JSONObject receipt = json("shop", json("name", "Cafe"),
                "sale", json("id", 7, "memo_no", 7, "total", 120, "paid", 120),
                "items", jsonArray(priceLine("Tea", 2, 60)));
        ReceiptActivity r = open(ReceiptActivity.class, new Intent(ctx, ReceiptActivity.class).putExtra("receipt_json", receipt.toString()));
        pressButton(r, "print");
        waitToast("ax_8eea41c6");
        byte[] b = paper.bytes();
        // The raster starts right after the head bytes, is 48 bytes (384 dots) per row and runs
        // over 100 rows; PrintDiag records the path that printed.
        assertTrue(starts(b, 0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00));
        assertEquals(48, raster(b)[0]);
        assertTrue(raster(b)[1] > 100);
        assertTrue(ends(b, 0x1B, 0x64, 0x03, 0x1D, 0x56, 0x42, 0x00));
        assertTrue(PrintDiag.read(ctx).contains("bt-bitmap"));
    }

    @Test
    public void j22_labelsPrintEan13() throws Exception {
        restaurant();
        TestDevices.SunmiService s = TestDevices.sunmiPrinter(ctx);
        // The sku is a valid EAN-13 number, and the printed label bitmap must decode back to it.
        saveProduct("Soap", 20, 35, 10, "sku", "4006381333931", "category", "", "low_stock_threshold", 0, "expiry_date", "",
                "reorder_level", JSONObject.NULL, "warranty_months", 0, "sales_system", JSONObject.NULL, "remove_image", false);
        LabelsActivity l = fromHome("labels_tile");
        tap(l, "ax_3d19f33f");
        chooseListItem(0);
        pressButton(l, "ax_d0538653");
        waitFor(() -> s.bitmaps.size() == 1 && s.fed > 0);
        assertEquals("4006381333931", decode(s.bitmaps.get(0)));
    }

    @Test
    public void j23_kotGoesToKitchenPrinter() throws Exception {
        restaurant();
        TestDevices.pairedPrinter(ctx, TestDevices.KITCHEN_PRINTER);
        PrinterActivity p = open(PrinterActivity.class);
        // Picking a device after the kitchen button stores it as the kitchen printer and leaves
        // the receipt printer type at none.
        p.findViewById(R.id.btnKitchenBt).performClick();
        ListView lv = p.findViewById(R.id.lvDevices);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(null, 0, 0);
        ((Switch) p.findViewById(R.id.swAutoKot)).setChecked(true);
        assertEquals(Prefs.KITCHEN_BT, Prefs.getKitchenMode(ctx));
        assertEquals(TestDevices.KITCHEN_PRINTER, Prefs.getKitchenAddress(ctx));
        assertTrue(Prefs.isAutoKot(ctx));
        assertEquals(Prefs.TYPE_NONE, Prefs.getPrinterType(ctx));
        // A fresh paper on the kitchen address must receive the KOT sent from the receipt screen.
        TestDevices.Paper kitchen = TestDevices.pairedPrinter(ctx, TestDevices.KITCHEN_PRINTER);
        JSONObject receipt = json("sale", json("order_type", "dine_in", "table_no", "T1"),
                "items", jsonArray(json("name", "Biryani", "qty", 1)));
        ReceiptActivity r = open(ReceiptActivity.class, new Intent(ctx, ReceiptActivity.class).putExtra("receipt_json", receipt.toString()));
        pressButton(r, "kot_print");
        waitToast("ax_8eea41c6");
        assertTrue(raster(kitchen.bytes())[1] > 0);
        assertTrue(PrintDiag.read(ctx).contains("kitchen_printer"));
    }

    @Test
    public void j24_paperWidthCopiesAndAutoCut() throws Exception {
        restaurant();
        TestDevices.Paper paper = TestDevices.bluetoothReceiptPrinter(ctx);
        PrinterActivity p = open(PrinterActivity.class);
        p.findViewById(R.id.btnPaper80).performClick();
        p.findViewById(R.id.btnCopy2).performClick();
        p.findViewById(R.id.btnSizeL).performClick();
        ((Switch) p.findViewById(R.id.swAutoCut)).setChecked(false);
        // The 80 button sets 576 dots, so the test print's raster is 576 / 8 = 72 bytes per row.
        assertEquals(576, Prefs.getPaperWidth(ctx));
        assertEquals(2, Prefs.getPrintCopies(ctx));
        assertEquals("L", Prefs.getTextSizeMode(ctx));
        assertTrue(((TextView) p.findViewById(R.id.tvCopies)).getText().toString().endsWith("2"));
        p.findViewById(R.id.btnTestPrint).performClick();
        waitToast("ax_8606b41d");
        assertEquals(72, raster(paper.bytes())[0]);
        assertFalse(Prefs.isAutoCut(ctx));
        // With auto cut off, the output ends on the feed bytes without the cut sequence the other
        // tests expect.
        assertTrue(ends(paper.bytes(), 0x1B, 0x64, 0x03));
        SeekBar seek = p.findViewById(R.id.seekText);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) // dragged to its end
            seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 0 : seek.getWidth(), 0, 0));
        // The full drag stores 40 px as the custom text size, and the thumb stays at the maximum.
        assertEquals(40, Prefs.getTextCustomPx(ctx));
        assertEquals(seek.getMax(), seek.getProgress()); // the thumb stays at the end
    }

    @Test
    public void j25_failedConnectionTestReportsReason() throws Exception {
        restaurant();
        TestDevices.bluetoothReceiptPrinter(ctx);
        // The socket for the receipt printer is closed and set to throw, so the connection test
        // fails with that message in its toast.
        BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TestDevices.RECEIPT_PRINTER).createRfcommSocketToServiceRecord(TestDevices.SERIAL_PORT);
        s.close();
        shadowOf(s).setConnectException(new IOException("read failed, socket might closed"));
        PrinterActivity p = open(PrinterActivity.class);
        p.findViewById(R.id.btnTestConn).performClick();
        waitToast("print_connect_failed");
        assertTrue(latestToast().contains("read failed, socket might closed"));
        // With no printer saved, the same button reports that no printer is set.
        Prefs.savePrinter(ctx, Prefs.TYPE_NONE, "", "");
        p.findViewById(R.id.btnTestConn).performClick();
        waitToast("print_no_printer");
    }

    @Test
    public void j26_openCashDrawer() throws Exception {
        restaurant();
        TestDevices.Paper paper = TestDevices.bluetoothReceiptPrinter(ctx);
        PrinterActivity p = open(PrinterActivity.class);
        pressButton(p, "drawer_open_now");
        waitToast("drawer_opened");
        // The drawer pulse is the whole output; no other bytes are sent.
        assertArrayEquals(DRAWER_PULSE, paper.bytes());
    }

    /** ESC p 0 25 250: the kick on drawer pin 2 that cash drawers answer. */
    static final byte[] DRAWER_PULSE = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};

    /** A one-line cash sale charged at checkout; returns the receipt screen it opens (from POS). */
    ReceiptActivity posSale() throws Exception {
        addCartLine(1, "Tea", 20, 1);
        return payAtCheckout();
    }

    @Test
    public void j26_drawerOpensAfterPosSale() throws Exception {
        // This is a plain paid shop; auto-open starts checked, and marking the drawer as connected
        // makes a POS sale send the pulse alone.
        paidShop();
        TestDevices.Paper paper = TestDevices.bluetoothReceiptPrinter(ctx);
        PrinterActivity p = fromHome("printer");
        Switch connected = (Switch) find(p, "drawer_connected"), auto = (Switch) find(p, "drawer_auto");
        assertTrue(auto.isChecked());
        connected.setChecked(true);
        posSale();
        waitFor(() -> paper.bytes().length > 0);
        assertArrayEquals(DRAWER_PULSE, paper.bytes());
        auto.setChecked(false);
        // With auto-open off, a fresh paper must stay empty; waiting for the second sale row and
        // the background work gives a stray pulse time to arrive before the check.
        TestDevices.Paper untouched = TestDevices.pairedPrinter(ctx, TestDevices.RECEIPT_PRINTER);
        posSale();
        waitFor(() -> rows("sales").size() == 2);
        waitForBackgroundWork();
        assertEquals(0, untouched.bytes().length);
    }

    @Test
    public void j27_editReceiptPrintSettings() throws Exception {
        restaurant();
        PrintSettingsActivity s = fromHome("receipt_settings");
        // Save is pressed only once it exists and is enabled.
        waitFor(() -> !buttons(s, "save").isEmpty() && buttons(s, "save").get(0).isEnabled());
        type(s, "ps_header_note", "Welcome");
        type(s, "ps_footer", "Come again");
        pressButton(s, "save");
        waitToast("ps_saved");
        // The header note and footer reach both the server's shop row and the shop cached in
        // Prefs.
        JSONObject row = api.store.shop(shop);
        assertEquals("Welcome", row.getString("header_note"));
        assertEquals("Come again", row.getString("print_footer"));
        assertEquals("Welcome", Prefs.getShop(ctx).getString("header_note"));
    }

    @Test
    public void j28_uploadReceiptLogo() throws Exception {
        restaurant();
        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/logo.png");
        // Registers a 40 × 40 PNG under a content URI, which later answers the document picker.
        shadowOf(ctx.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
        PrintSettingsActivity s = open(PrintSettingsActivity.class);
        pressButton(s, "ps_logo_upload");
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitToast("ps_logo_saved");
        // The logo URL stored on the server must match the cached one.
        String url = api.store.shop(shop).getString("logo_url");
        assertEquals(url, Prefs.getShop(ctx).getString("logo_url"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)   // the PDF engine keeps drawn texts on the legacy canvas
    public void j29_pdfThroughSystemPrintDialog() throws Exception {
        restaurant();
        // Saves one quotation of 2 × 250, which becomes QT-0001.
        post("quotations.php?action=save", "lines", jsonArray(priceLine("Biryani", 2, 250)), "valid_until", "2030-01-31");
        QuotationsActivity host = open(QuotationsActivity.class);
        IPrintDocumentAdapter[] adapter = {null};
        // The system's print service: an activity's PrintManager carries that activity and hands the
        // adapter to the spooler, played here by the test.
        PrintManager pm = (PrintManager) host.getSystemService(Context.PRINT_SERVICE);
        // Reflection gives the PrintManager the host activity as its context and a proxy as its
        // service; the proxy's print call keeps the adapter, its second argument.
        Field cf = PrintManager.class.getDeclaredField("mContext"), f = PrintManager.class.getDeclaredField("mService");
        cf.setAccessible(true);
        cf.set(pm, host);
        f.setAccessible(true);
        f.set(pm, Proxy.newProxyInstance(IPrintManager.class.getClassLoader(), new Class<?>[]{IPrintManager.class}, (o, m, a) -> {
            if (m.getName().equals("print")) adapter[0] = (IPrintDocumentAdapter) a[1];
            return null;
        }));
        pressButton(host, "v351_view");
        pressButton(host, "v358_print");
        waitFor(() -> adapter[0] != null);
        PrintDocumentInfo[] info = {null};
        // Drives the adapter in the spooler's order: start, layout on A4, then write all pages; 1
        // and 2 are the sequence numbers passed to layout and write.
        adapter[0].start();
        adapter[0].layout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(), new ILayoutResultCallback.Stub() {
            public void onLayoutStarted(ICancellationSignal s, int q) {}
            public void onLayoutFinished(PrintDocumentInfo i, boolean c, int q) { info[0] = i; }
            public void onLayoutFailed(CharSequence e, int q) {}
            public void onLayoutCanceled(int q) {}
        }, new Bundle(), 1);
        waitFor(() -> info[0] != null);
        // Layout names the document after the quotation number.
        assertEquals("QT-0001.pdf", info[0].getName());
        File out = new File(ctx.getCacheDir(), "spool.pdf");
        boolean[] written = {false};
        adapter[0].write(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE), new IWriteResultCallback.Stub() {
            public void onWriteStarted(ICancellationSignal s, int q) {}
            public void onWriteFinished(PageRange[] p, int q) { written[0] = true; }
            public void onWriteFailed(CharSequence e, int q) {}
            public void onWriteCanceled(int q) {}
        }, 2);
        waitFor(() -> written[0]);
        File pdf = new File(ctx.getCacheDir(), "exports/talvivia-quotation-QT-0001.pdf");
        // The spooled file must match the exported PDF byte for byte, and its first page holds the
        // title and the line total 2 × 250 = 500.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(out.toPath()));
        String page = ShadowPdfDocument.pageTexts(out).get(0);
        assertTrue(page, page.contains("quotation_title — QT-0001\n"));
        assertTrue(page, page.contains("Biryani × 2 @ " + Ui.money(250) + "\n" + Ui.money(500)));
    }

    @Test
    public void customPrintFromHomeTile() throws Exception {
        restaurant();
        TestDevices.Paper paper = TestDevices.bluetoothReceiptPrinter(ctx);
        CustomPrintActivity c = fromHome("custom_print");
        // The typed text is printed as a raster after the head bytes.
        type(c, "custom_print_hint", "Closed on Friday");
        pressButton(c, "print");
        waitToast("print_sent");
        assertTrue(starts(paper.bytes(), 0x1B, 0x40, 0x1D, 0x76, 0x30));
        assertTrue(raster(paper.bytes())[1] > 0);
    }
}
