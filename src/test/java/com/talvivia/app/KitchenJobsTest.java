package com.talvivia.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ICancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/** One test per job of the kitchen, tables, reservations, QR menu, orders and printing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KitchenJobsTest extends AppTestBase {
    static final String PRINTER = "00:11:22:33:44:55", KITCHEN = "66:77:88:99:AA:BB";
    static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    long shop;

    // ---------- helpers ----------

    /** A paid restaurant shop with tables T1 and T2 (saved through restaurant_save) and a menu link. */
    void restaurant() throws Exception {
        JSONObject body = new JSONObject().put("name", "Cafe").put("mobile", "01" + (System.nanoTime() % 1000000000L))
                .put("address", "").put("category", "Restaurant").put("pin", "1234").put("pin_confirm", "1234")
                .put("device_name", ApiClient.deviceName());
        JSONObject d = ApiClient.postBlocking(ctx, "register.php", body);
        Prefs.saveLoginSession(ctx, d.getString("token"), d.getJSONObject("user"), d.getJSONObject("shop"));
        shop = d.getJSONObject("shop").getLong("id");
        setPaid(shop);
        Prefs.setLang(ctx, "en");
        api.store.shop(shop).getJSONObject("restaurant").put("menu_url", "https://menu.example/m/" + shop);
        Prefs.saveRestaurant(ctx, ApiClient.postBlocking(ctx, "restaurant_save.php",
                new JSONObject().put("restaurant_tables", "[\"T1\",\"T2\"]")).getJSONObject("restaurant"));
    }

    List<JSONObject> rows(String table) { return api.store.rows(shop, table); }

    JSONObject last(String table) { List<JSONObject> l = rows(table); return l.get(l.size() - 1); }

    /** Captures what a Bluetooth printer receives over its RFCOMM socket. */
    static final class Paper extends PipedOutputStream {
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        @Override public synchronized void write(int b) { got.write(b); }
        @Override public synchronized void write(byte[] b, int o, int n) { got.write(b, o, n); }
        @Override public void flush() {}
        @Override public void close() {}
        synchronized byte[] bytes() { return got.toByteArray(); }
    }

    /** A paired printer at the address with a fresh socket (the app opens one socket per print job). */
    Paper paired(String addr) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        BluetoothDevice dev = ad.getRemoteDevice(addr);
        shadowOf(ad).setBondedDevices(new HashSet<>(Collections.singletonList(dev)));
        ShadowBluetoothDevice.reset();
        BluetoothSocket s = dev.createRfcommSocketToServiceRecord(SPP);
        Paper p = new Paper();
        shadowOf(s).setOutputStream(p);
        return p;
    }

    /** The receipt printer: a paired Bluetooth printer, chosen as PrinterActivity saves it. */
    Paper btPrinter() throws IOException {
        Prefs.savePrinter(ctx, Prefs.TYPE_BT, PRINTER, "XP-58");
        return paired(PRINTER);
    }

    /** The built-in printer service, bound the way SunmiPrinter binds it; it keeps what it is sent. */
    static final class Sunmi extends IWoyouService.Stub {
        final List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        volatile int fed;
        public void printerInit(ICallback c) {}
        public void setAlignment(int a, ICallback c) {}
        public void printText(String t, ICallback c) {}
        public void lineWrap(int n, ICallback c) { fed += n; }
        public void printBitmap(Bitmap b, ICallback c) { bitmaps.add(b.copy(Bitmap.Config.ARGB_8888, false)); }
        public synchronized void sendRAWData(byte[] d, ICallback c) { raw.write(d, 0, d.length); }
        public void printBarCode(String d, int s, int h, int w, int p, ICallback c) {}
    }

    Sunmi sunmi() {
        Sunmi s = new Sunmi();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(SunmiPrinter.SERVICE_ACTION).setPackage(SunmiPrinter.SERVICE_PACKAGE),
                new ComponentName(SunmiPrinter.SERVICE_PACKAGE, "PrinterService"), s);
        Prefs.savePrinter(ctx, Prefs.TYPE_SUNMI, "", "Sunmi");
        return s;
    }

    /** The bands the service printed, one under the other. */
    static Bitmap stitch(List<Bitmap> bands) {
        int h = 0;
        for (Bitmap b : bands) h += b.getHeight();
        Bitmap out = Bitmap.createBitmap(bands.get(0).getWidth(), h, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(out);
        int y = 0;
        for (Bitmap b : bands) { c.drawBitmap(b, 0, y, null); y += b.getHeight(); }
        return out;
    }

    static String decode(Bitmap b) throws Exception {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    static boolean starts(byte[] b, int... head) {
        if (b.length < head.length) return false;
        for (int i = 0; i < head.length; i++) if ((b[i] & 0xFF) != head[i]) return false;
        return true;
    }

    static boolean ends(byte[] b, int... tail) {
        if (b.length < tail.length) return false;
        for (int i = 0; i < tail.length; i++) if ((b[b.length - tail.length + i] & 0xFF) != tail[i]) return false;
        return true;
    }

    /** {bytes per row of the first strip, rows of raster printed}: from the GS v 0 strip headers. */
    static int[] raster(byte[] b) {
        int[] r = {0, 0};
        for (int i = 0; i + 7 < b.length; ) {
            if (b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30) {
                int w = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8, h = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
                if (r[0] == 0) r[0] = w;
                r[1] += h;
                i += 8 + w * h;
            } else i++;
        }
        return r;
    }

    /** Rows the app's KOT of these name/qty lines takes on the paper. */
    int kotRows(boolean addition, Object... nameQty) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < nameQty.length; i += 2) items.put(new JSONObject().put("name", nameQty[i]).put("qty", nameQty[i + 1]));
        KotModel m = KotImage.modelFromTicket(new JSONObject().put("id", 1).put("items", items), "Cafe", false);
        int w = Prefs.getPaperWidth(ctx);
        return PrintImage.forPrint(KotImage.ticketKotPrint(ctx, m.withLines(m.lines, addition), w), w).getHeight();
    }

    List<Button> buttons(Activity act, String text) {
        List<Button> out = new ArrayList<>();
        for (View v : visible(act)) if (v instanceof Button && ((Button) v).getText().toString().contains(text)) out.add((Button) v);
        return out;
    }

    void press(Activity act, String text) {
        waitFor(() -> !buttons(act, text).isEmpty());
        buttons(act, text).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void ok() { ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick(); idle(); }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void waitToast(String text) {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
    }

    /** Opens a screen from its Home tile, as the user does. */
    <T extends Activity> T fromHome(String label) throws Exception {
        HomeActivity home = open(HomeActivity.class);
        waitFor(() -> exact(home, label) != null);
        View v = exact(home, label);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        return follow(next(home, null));
    }

    /** The next intent the activity started with this action (or, for null, naming a component). */
    Intent next(Activity a, String action) {
        Intent[] it = {null};
        waitFor(() -> {
            for (Intent i; (i = started(a)) != null; )
                if (action == null ? i.getComponent() != null : action.equals(i.getAction())) { it[0] = i; return true; }
            return false;
        });
        return it[0];
    }

    View exact(Activity a, String text) {
        for (View v : visible(a)) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    static PosCart.Item item(long pid, String name, double qty, double price) {
        PosCart.Item i = new PosCart.Item();
        i.productId = pid; i.name = name; i.qty = qty; i.price = price; i.stock = 100;
        return i;
    }

    /** Puts the lines in the POS cart and saves it as a ticket through SaveTicketActivity; returns its row. */
    JSONObject saveTicket(String orderType, String table, PosCart.Item... items) {
        PosCart.clear();
        Collections.addAll(PosCart.ITEMS, items);
        return saveCart(orderType, table);
    }

    /** SaveTicketActivity on the cart as it is (order type and table tapped when given); returns the saved row. */
    JSONObject saveCart(String orderType, String table) {
        long editing = PosCart.ticketId;
        SaveTicketActivity a = open(SaveTicketActivity.class);
        if (orderType != null) press(a, "ot_" + orderType);
        if (table != null) press(a, table);
        press(a, "save");
        waitFor(() -> shows(a, "ticket_saved"));
        return editing > 0 ? api.store.find(shop, "tickets", editing) : last("tickets");
    }

    /** A cash sale of one Biryani, as checkout posts it (sale_create); returns its id. */
    long sell(String orderType, String customer) throws Exception {
        return ApiClient.postBlocking(ctx, "sale_create.php", new JSONObject().put("order_type", orderType).put("table_no", "")
                .put("new_customer_name", customer).put("new_customer_mobile", "").put("paid", 250).put("payment_method", "cash")
                .put("items", new JSONArray().put(new JSONObject().put("product_id", 0).put("manual", true)
                        .put("name", "Biryani").put("qty", 1).put("price", 250)))).getLong("id");
    }

    String ago(int minutes) {
        return LocalDateTime.now().minusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // ---------- kitchen ----------

    @Test
    public void j01_ticketSavedInPosShowsInKitchen() throws Exception {
        restaurant();
        JSONObject t = saveTicket("dine_in", "T1", item(1, "Biryani", 2, 250));
        t.put("created_at", ago(8));
        KitchenActivity k = fromHome("kitchen_display_title");
        waitText(k, "Biryani");
        assertTrue(shows(k, "kitchen_pending"));
        assertEquals(Ui.RED, ((TextView) find(k, t.getString("name"))).getCurrentTextColor());
        assertTrue(shows(k, "T1"));
    }

    @Test
    public void j02_tickItemCooked() throws Exception {
        restaurant();
        JSONObject t = saveTicket("dine_in", "T1", item(1, "Biryani", 1, 250), item(2, "Lassi", 1, 80));
        KitchenActivity k = open(KitchenActivity.class);
        TextView lassi = (TextView) waitText(k, "Lassi");
        lassi.performClick();
        waitFor(() -> cookedOf(t).equals("[1]"));
        assertTrue((lassi.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        lassi.performClick();
        waitFor(() -> cookedOf(t).equals("[]"));
        assertEquals(0, lassi.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
    }

    static String cookedOf(JSONObject t) { return String.valueOf(t.optJSONArray("cooked")); }

    @Test
    public void j03_markTicketDone() throws Exception {
        restaurant();
        JSONObject t = saveTicket("takeaway", null, item(1, "Burger", 1, 200));
        KitchenActivity k = open(KitchenActivity.class);
        press(k, "kitchen_done_btn");
        waitText(k, "kitchen_done_section");
        assertEquals(1, t.getInt("kitchen_done"));
        assertTrue(shows(k, "kitchen_undo_btn"));
        press(k, "kitchen_undo_btn");
        waitText(k, "kitchen_pending");
        assertEquals(0, t.getInt("kitchen_done"));
    }

    @Test
    public void j04_kitchenTimingReportFromHomeTile() throws Exception {
        restaurant();
        JSONObject t = saveTicket("dine_in", "T2", item(1, "Biryani", 1, 250));
        t.put("created_at", ago(12));
        ApiClient.postBlocking(ctx, "kitchen_done.php", new JSONObject().put("ticket_id", t.getLong("id")).put("done", 1));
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
        JSONObject t = saveTicket("dine_in", "T1", item(1, "Biryani", 2, 250));
        TablesMapActivity m = fromHome("floor_title");
        waitText(m, "floor_busy");
        tap(m, "T1");
        waitFor(() -> PosCart.ticketId == t.optLong("id"));
        assertEquals("Biryani", PosCart.ITEMS.get(0).name);
        assertEquals(2, PosCart.ITEMS.get(0).qty, 0);
        assertEquals(PosActivity.class.getName(), next(m, null).getComponent().getClassName());
    }

    @Test
    public void j06_newOrderAtFreeTable() throws Exception {
        restaurant();
        TablesMapActivity m = open(TablesMapActivity.class);
        waitText(m, "floor_free");
        tap(m, "T2");
        assertEquals("dine_in", PosCart.orderType);
        assertEquals("T2", PosCart.tableNo);
        assertEquals(0, PosCart.ticketId);
        assertEquals(PosActivity.class.getName(), next(m, null).getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    // ---------- reservations ----------

    JSONObject book(String name, String date, String time) throws Exception {
        return ApiClient.postBlocking(ctx, "reservation_save.php", new JSONObject().put("customer_name", name)
                .put("table_no", "T2").put("guests", 2).put("reserve_date", date).put("reserve_time", time).put("mobile", "").put("note", ""));
    }

    @Test
    public void j07_browseReservationsByDay() throws Exception {
        restaurant();
        book("Karim", LocalDate.now().toString(), "19:00");
        book("Nadia", LocalDate.now().plusDays(1).toString(), "13:00");
        ReservationsActivity a = fromHome("reservations_title");
        waitText(a, "Karim");
        assertFalse(shows(a, "Nadia"));
        press(a, "▶");
        waitText(a, "Nadia");
        assertFalse(shows(a, "Karim"));
        assertTrue(shows(a, "res_status_booked"));
    }

    @Test
    public void j08_addReservation() throws Exception {
        restaurant();
        ReservationsActivity a = open(ReservationsActivity.class);
        waitText(a, "res_empty");
        press(a, "res_add");
        type(a, "res_customer", "Rahim");
        type(a, "res_mobile", "01711");
        type(a, "res_guests", "4");
        type(a, "res_time", "20:30");
        ok();
        waitText(a, "Rahim");
        JSONObject b = last("reservations");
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
        press(a, "res_edit");
        type(a, "res_time", "21:15");
        ok();
        waitFor(() -> "cancelled".equals(api.store.find(shop, "reservations", old).optString("status")));
        JSONObject now = last("reservations");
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
        press(a, "res_done_btn");
        waitFor(() -> "done".equals(api.store.find(shop, "reservations", a1).optString("status")));
        waitText(a, "res_status_done");
        buttons(a, "cancel").get(0).performClick();
        idle();
        ok();
        waitFor(() -> "cancelled".equals(api.store.find(shop, "reservations", a2).optString("status")));
        waitText(a, "res_status_cancelled");
    }

    // ---------- QR menu ----------

    @Test
    public void j11_showAndShareTableQr() throws Exception {
        restaurant();
        QrMenuActivity q = fromHome("qr_menu_title");
        settle();
        android.graphics.drawable.Drawable general = qrImage(q);
        press(q, "T2");
        String url = "https://menu.example/m/" + shop + "?table=T2";
        waitText(q, url);
        waitFor(() -> qrImage(q) != general);
        press(q, "share");
        Intent send = next(q, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap png = android.graphics.BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(u));
        assertEquals(url, decode(png));
    }

    @Test
    public void j12_printQrMenuCard() throws Exception {
        restaurant();
        Sunmi s = sunmi();
        QrMenuActivity q = open(QrMenuActivity.class);
        settle();
        press(q, "print");
        waitToast("print_sent");
        assertEquals("https://menu.example/m/" + shop, decode(stitch(s.bitmaps)));
        assertEquals(3, s.fed);
    }

    android.graphics.drawable.Drawable qrImage(Activity q) {
        for (View v : visible(q)) if (v instanceof android.widget.ImageView) return ((android.widget.ImageView) v).getDrawable();
        return null;
    }

    // ---------- orders ----------

    @Test
    public void j13_browseFilterAndViewOrders() throws Exception {
        restaurant();
        saveTicket("dine_in", "T1", item(1, "Biryani", 1, 250));
        saveTicket("takeaway", null, item(2, "Burger", 1, 200));
        OrdersActivity o = fromHome("orders_title");
        waitFor(() -> shows(o, "T1") && shows(o, "ot_takeaway"));
        press(o, "orders_takeaway");
        waitFor(() -> !shows(o, "T1"));
        tap(o, "ot_takeaway");
        waitText(o, "Burger");
        assertTrue(shows(o, "view_ticket"));
        ShadowDialog.getLatestDialog().dismiss();
        sell("delivery", "Rina");
        OrdersActivity again = open(OrdersActivity.class);
        press(again, "orders_delivery");
        waitText(again, "Rina");
        assertFalse(shows(again, "Burger"));
    }

    @Test
    public void j14_advanceTakeawayStatus() throws Exception {
        restaurant();
        JSONObject t = saveTicket("takeaway", null, item(2, "Burger", 1, 200));
        OrdersActivity o = open(OrdersActivity.class);
        press(o, "advance_status");
        waitFor(() -> "preparing".equals(t.optString("prep_status")));
        waitToast("status_updated");
        waitFor(() -> shows(o, "advance_status: " + OrderStatus.labelKey("ready")));
    }

    @Test
    public void j15_flagTableForCleaningAndFree() throws Exception {
        restaurant();
        saveTicket("dine_in", "T2", item(1, "Tea", 1, 20));
        OrdersActivity o = open(OrdersActivity.class);
        press(o, "mark_cleaning");
        waitToast("table_status_updated");
        assertEquals("cleaning", last("table_flags").getString("status"));
        assertTrue(Prefs.getCleaningTables(ctx).contains("T2"));
        press(o, "orders_dine_in");
        press(o, "mark_available");
        waitFor(() -> rows("table_flags").isEmpty());
        assertFalse(Prefs.getCleaningTables(ctx).contains("T2"));
    }

    // ---------- KOT ----------

    @Test
    public void j16_autoKotPrintsOnlyNewLines() throws Exception {
        restaurant();
        Prefs.setAutoKot(ctx, true);
        Paper first = btPrinter();
        JSONObject t = saveTicket("dine_in", "T1", item(1, "Biryani", 2, 250));
        long id = t.getLong("id");
        waitFor(() -> Prefs.getKotSnapshotItems(ctx, id) != null);
        int printed1 = raster(first.bytes())[1];
        Paper second = paired(PRINTER);
        TicketsActivity.fillCartFromTicket(t, LocalDb.get(ctx));
        PosCart.ITEMS.add(item(3, "Lassi", 1, 80));
        saveCart(null, null);
        waitFor(() -> Prefs.getKotSnapshotItems(ctx, id).size() == 2);
        int printed2 = raster(second.bytes())[1];
        // The same fields frame both slips, so they differ only as the lines do: the new line alone.
        assertEquals(kotRows(true, "Lassi", 1) - kotRows(false, "Biryani", 2), printed2 - printed1);
        assertNotEquals(kotRows(true, "Biryani", 2, "Lassi", 1) - kotRows(false, "Biryani", 2), printed2 - printed1);
    }

    @Test
    public void j17_printFullKitchenCopy() throws Exception {
        restaurant();
        Paper p = btPrinter();
        saveTicket("dine_in", "T1", item(1, "Biryani", 2, 250), item(3, "Lassi", 1, 80));
        ok();
        waitToast("print_sent");
        assertTrue(starts(p.bytes(), 0x1B, 0x40, 0x1D, 0x76, 0x30));
        assertTrue(ends(p.bytes(), 0x1B, 0x64, 0x03, 0x1D, 0x56, 0x42, 0x00));
    }

    @Test
    public void j18_qrOrderAutoKotFromBootstrapAlerts() throws Exception {
        restaurant();
        Prefs.setAutoKot(ctx, true);
        Paper p = btPrinter();
        JSONObject qr = api.store.insert(shop, "tickets", new JSONObject().put("name", "Table T2").put("source", "qr")
                .put("order_type", "dine_in").put("table_no", "T2").put("cart", new JSONObject().put("items",
                        new JSONArray().put(new JSONObject().put("product_id", 1).put("name", "Biryani").put("qty", 1).put("price", 250)))));
        api.store.insert(shop, "alerts", new JSONObject().put("message", "QR order T2").put("ticket_id", qr.getLong("id")));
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
                .putExtra("receipt_json", new JSONObject().put("sale", new JSONObject().put("order_type", "dine_in")).toString()));
        press(r, "remote_kot");
        waitToast("remote_kot_sent");
        JSONObject req = last("print_requests");
        assertEquals("pending", req.getString("status"));
        Paper p = btPrinter();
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
        paired(PRINTER);
        PrinterActivity p = fromHome("printer");
        ListView lv = p.findViewById(R.id.lvDevices);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertTrue(lv.getAdapter().getItem(0).toString().contains(PRINTER));
        lv.performItemClick(null, 0, 0);
        assertEquals(Prefs.TYPE_BT, Prefs.getPrinterType(ctx));
        assertEquals(PRINTER, Prefs.getPrinterAddress(ctx));
    }

    @Test
    public void j22_receiptReachesBluetoothPrinter() throws Exception {
        restaurant();
        Paper paper = btPrinter();
        JSONObject receipt = new JSONObject().put("shop", new JSONObject().put("name", "Cafe"))
                .put("sale", new JSONObject().put("id", 7).put("memo_no", 7).put("total", 120).put("paid", 120))
                .put("items", new JSONArray().put(new JSONObject().put("name", "Tea").put("qty", 2).put("price", 60)));
        ReceiptActivity r = open(ReceiptActivity.class, new Intent(ctx, ReceiptActivity.class).putExtra("receipt_json", receipt.toString()));
        press(r, "print");
        waitToast("ax_8eea41c6");
        byte[] b = paper.bytes();
        assertTrue(starts(b, 0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00));
        assertEquals(48, raster(b)[0]);
        assertTrue(raster(b)[1] > 100);
        assertTrue(ends(b, 0x1B, 0x64, 0x03, 0x1D, 0x56, 0x42, 0x00));
        assertTrue(PrintDiag.read(ctx).contains("bt-bitmap"));
    }

    @Test
    public void j22_labelsPrintEan13() throws Exception {
        restaurant();
        Sunmi s = sunmi();
        ApiClient.postBlocking(ctx, "product_save.php", new JSONObject().put("id", 0).put("name", "Soap").put("sku", "4006381333931")
                .put("category", "").put("purchase_price", 20).put("sale_price", 35).put("stock", 10).put("low_stock_threshold", 0)
                .put("expiry_date", "").put("reorder_level", JSONObject.NULL).put("warranty_months", 0)
                .put("sales_system", JSONObject.NULL).put("remove_image", false));
        LabelsActivity l = fromHome("labels_tile");
        tap(l, "ax_3d19f33f");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        press(l, "ax_d0538653");
        waitFor(() -> s.bitmaps.size() == 1 && s.fed > 0);
        assertEquals("4006381333931", decode(s.bitmaps.get(0)));
    }

    @Test
    public void j23_kotGoesToKitchenPrinter() throws Exception {
        restaurant();
        paired(KITCHEN);
        PrinterActivity p = open(PrinterActivity.class);
        p.findViewById(R.id.btnKitchenBt).performClick();
        ListView lv = p.findViewById(R.id.lvDevices);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        lv.performItemClick(null, 0, 0);
        ((Switch) p.findViewById(R.id.swAutoKot)).setChecked(true);
        assertEquals(Prefs.KITCHEN_BT, Prefs.getKitchenMode(ctx));
        assertEquals(KITCHEN, Prefs.getKitchenAddress(ctx));
        assertTrue(Prefs.isAutoKot(ctx));
        assertEquals(Prefs.TYPE_NONE, Prefs.getPrinterType(ctx));
        Paper kitchen = paired(KITCHEN);
        JSONObject receipt = new JSONObject().put("sale", new JSONObject().put("order_type", "dine_in").put("table_no", "T1"))
                .put("items", new JSONArray().put(new JSONObject().put("name", "Biryani").put("qty", 1)));
        ReceiptActivity r = open(ReceiptActivity.class, new Intent(ctx, ReceiptActivity.class).putExtra("receipt_json", receipt.toString()));
        press(r, "kot_print");
        waitToast("ax_8eea41c6");
        assertTrue(raster(kitchen.bytes())[1] > 0);
        assertTrue(PrintDiag.read(ctx).contains("kitchen_printer"));
    }

    @Test
    public void j24_paperWidthCopiesAndAutoCut() throws Exception {
        restaurant();
        Paper paper = btPrinter();
        PrinterActivity p = open(PrinterActivity.class);
        p.findViewById(R.id.btnPaper80).performClick();
        p.findViewById(R.id.btnCopy2).performClick();
        p.findViewById(R.id.btnSizeL).performClick();
        ((Switch) p.findViewById(R.id.swAutoCut)).setChecked(false);
        assertEquals(576, Prefs.getPaperWidth(ctx));
        assertEquals(2, Prefs.getPrintCopies(ctx));
        assertEquals("L", Prefs.getTextSizeMode(ctx));
        assertTrue(((TextView) p.findViewById(R.id.tvCopies)).getText().toString().endsWith("2"));
        p.findViewById(R.id.btnTestPrint).performClick();
        waitToast("ax_8606b41d");
        assertEquals(72, raster(paper.bytes())[0]);
        assertFalse(Prefs.isAutoCut(ctx));
        assertTrue(ends(paper.bytes(), 0x1B, 0x64, 0x03));
    }

    @Test
    public void j25_failedConnectionTestReportsReason() throws Exception {
        restaurant();
        btPrinter();
        BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(SPP);
        s.close();
        shadowOf(s).setConnectException(new IOException("read failed, socket might closed"));
        PrinterActivity p = open(PrinterActivity.class);
        p.findViewById(R.id.btnTestConn).performClick();
        waitToast("print_connect_failed");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("read failed, socket might closed"));
        Prefs.savePrinter(ctx, Prefs.TYPE_NONE, "", "");
        p.findViewById(R.id.btnTestConn).performClick();
        waitToast("print_no_printer");
    }

    @Test
    public void j26_openCashDrawer() throws Exception {
        restaurant();
        Paper paper = btPrinter();
        PrinterActivity p = open(PrinterActivity.class);
        press(p, "drawer_open_now");
        waitToast("drawer_opened");
        assertArrayEquals(DrawerKick.pulse(), paper.bytes());
    }

    @Test
    public void j27_editReceiptPrintSettings() throws Exception {
        restaurant();
        PrintSettingsActivity s = fromHome("receipt_settings");
        waitFor(() -> !buttons(s, "save").isEmpty() && buttons(s, "save").get(0).isEnabled());
        type(s, "ps_header_note", "Welcome");
        type(s, "ps_footer", "Come again");
        press(s, "save");
        waitToast("ps_saved");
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
        shadowOf(ctx.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(png.toByteArray()));
        PrintSettingsActivity s = open(PrintSettingsActivity.class);
        press(s, "ps_logo_upload");
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitToast("ps_logo_saved");
        String url = api.store.shop(shop).getString("logo_url");
        assertEquals(url, Prefs.getShop(ctx).getString("logo_url"));
    }

    @Test
    public void j29_pdfThroughSystemPrintDialog() throws Exception {
        restaurant();
        Activity host = open(QuotationsActivity.class);
        // The caller's document (DocPdf's PdfDocument has no native part under Robolectric).
        File pdf = new File(ctx.getCacheDir(), "Q-0001.pdf");
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj"
                + " 3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes("ISO-8859-1"));
        IPrintDocumentAdapter[] adapter = {null};
        // The system's print service: an activity's PrintManager carries that activity and hands the
        // adapter to the spooler, played here by the test.
        PrintManager pm = (PrintManager) host.getSystemService(Context.PRINT_SERVICE);
        Field cf = PrintManager.class.getDeclaredField("mContext"), f = PrintManager.class.getDeclaredField("mService");
        cf.setAccessible(true);
        cf.set(pm, host);
        f.setAccessible(true);
        f.set(pm, Proxy.newProxyInstance(IPrintManager.class.getClassLoader(), new Class<?>[]{IPrintManager.class}, (o, m, a) -> {
            if (m.getName().equals("print")) adapter[0] = (IPrintDocumentAdapter) a[1];
            return null;
        }));
        PdfPrint.print(host, pdf, "Q-0001");
        assertNotNull(adapter[0]);
        PrintDocumentInfo[] info = {null};
        adapter[0].start();
        adapter[0].layout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(), new ILayoutResultCallback.Stub() {
            public void onLayoutStarted(ICancellationSignal s, int q) {}
            public void onLayoutFinished(PrintDocumentInfo i, boolean c, int q) { info[0] = i; }
            public void onLayoutFailed(CharSequence e, int q) {}
            public void onLayoutCanceled(int q) {}
        }, new Bundle(), 1);
        waitFor(() -> info[0] != null);
        assertEquals("Q-0001.pdf", info[0].getName());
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
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void customPrintFromHomeTile() throws Exception {
        restaurant();
        Paper paper = btPrinter();
        CustomPrintActivity c = fromHome("custom_print");
        type(c, "custom_print_hint", "Closed on Friday");
        press(c, "print");
        waitToast("print_sent");
        assertTrue(starts(paper.bytes(), 0x1B, 0x40, 0x1D, 0x76, 0x30));
        assertTrue(raster(paper.bytes())[1] > 0);
    }
}
