/*
 * Each hub screen runs under Robolectric, and the tests read the resulting rows back from
 * api.store to check what the server side holds. Fixtures are made either by posting to the same
 * endpoints the screens call or by writing rows straight into the store. hub then sets the mode
 * flag and opens the screen through Home, so all data must exist before hub runs. Printing is
 * checked by comparing what a test printer received with PrintImage's rendering of the expected
 * lines. scan and scanAndReturn answer the scanner request a screen made through the
 * activity-result channel.
 */
package com.talvivia.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

/**
 * One test per job of the bus, hospital, park and parking hubs, each opened from its Home tile.
 * The shop's mode flags, demo and locked modes are set on the stand-in's shop row from test code:
 * the app has no screen that sets them. Hospital doctors, beds and lab tests are server-side data
 * the app never writes, so tests put them in the stand-in's store.
 */
public class ModesJobsTest extends AppTestBase {
    /**
     * Both dates are fixed when the class loads and use the ISO yyyy-MM-dd form the date fields
     * expect. Putting trips two days out keeps them more than 24 hours away, which the
     * cancel-refund numbers depend on.
     */
    static final String D2 = LocalDate.now().plusDays(2).toString(), TODAY = LocalDate.now().toString();

    /**
     * paidShop runs before every test and sets the shop id that insert, hub and the store lookups
     * all use.
     */
    @Before
    public void shop() throws Exception { paidShop(); }

    // ---------- helpers ----------

    JSONObject insert(String table, Object... kv) throws Exception { return api.store.insert(shop, table, json(kv)); }

    /**
     * Tests use the index in creation order. For example, index 1 of bus_trips is the trip added
     * after the one fleet made.
     */
    JSONObject rowAt(String table, int index) { return rows(table).get(index); }

    /** Turns the mode on for the shop, opens Home and taps the mode's tile; returns the hub once it has rendered. */
    <T extends Activity> T hub(String mode, Class<T> cls) throws Exception {
        // The flag is written straight onto the shop row, so it must be set before Home loads the
        // shop and builds its tiles.
        api.store.shop(shop).getJSONObject("modes").put(mode, true);
        // The tile is found by the mode's title key, such as bus_title.
        T a = fromHome(mode + "_title", cls);
        waitText(a, "logout");
        return a;
    }

    /** Home sent to the hub of the demo or locked mode, which then opens. */
    <T extends Activity> T redirected(Class<T> cls) throws Exception {
        // The shop row already carries is_demo with demo_mode, or locked_mode. Home is opened
        // directly and is expected to start the hub itself.
        HomeActivity home = open(HomeActivity.class);
        T a = follow(waitStarted(home, cls));
        // This checks that Home finished itself instead of staying underneath the hub.
        assertTrue(home.isFinishing());
        waitText(a, "logout");
        return a;
    }

    /** Clicks the button in the same row as the text. */
    void pressIn(Activity a, String rowText, String exact) {
        // The button is searched among the siblings of the text's parent, so the text and the
        // button must share one direct parent layout.
        ViewGroup row = (ViewGroup) waitText(a, rowText).getParent();
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof Button && ((Button) row.getChildAt(i)).getText().toString().equals(exact)) {
                // Only the first button whose text matches exactly is clicked. idle then drains
                // queued main-thread work before returning.
                row.getChildAt(i).performClick();
                idle();
                return;
            }
        // Reached only when no sibling button has exactly that text.
        fail("no " + exact + " beside " + rowText);
    }

    /** Hands a scanned code back to the screen that opened the scanner. */
    void scan(Activity a, String code) {
        // The screen must have asked for a result. Reading the request consumes it, so each scan
        // answers one pending request.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), ask.getComponent().getClassName());
        // The code comes back in the scan_code extra with RESULT_OK.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("scan_code", code));
        idle();
    }

    /** Leaves the screen for the scanner, hands the code back, lets its lookup answer, then comes back to the screen. */
    void scanAndReturn(ActivityController<? extends Activity> c, String code) {
        // Pausing and stopping first means the result arrives while the screen is in the
        // background, as it does when the scanner is in front.
        c.pause().stop();
        scan(c.get(), code);
        // The lookup triggered by the code runs in the background and must finish before the
        // screen resumes.
        waitForBackgroundWork();
        // After restart and resume, a second wait lets any work queued by the result or the resume
        // finish before the caller checks the screen.
        c.restart().resume();
        waitForBackgroundWork();
    }

    /** The paper carries the app's rendering of exactly these lines. */
    void printed(TestDevices.Paper p, String... lines) {
        // The expected bytes are built as the app builds them. The lines are joined with newlines
        // plus a trailing newline, drawn at the saved paper width and text scale, and turned into
        // an ESC/POS raster.
        byte[] want = PrintImage.escposRaster(PrintImage.textToBitmap(String.join("\n", lines) + "\n",
                Prefs.getPaperWidth(ctx), Prefs.getTextScaleFactor(ctx)));
        // The test waits until more bytes than the raster have arrived, then compares only that
        // prefix. Anything the printer receives after the image is not checked.
        waitFor(() -> p.bytes().length > want.length);
        assertArrayEquals(want, Arrays.copyOf(p.bytes(), want.length));
    }

    /**
     * Operator and cashier lines print the name of the user found through the shop's owner_id.
     */
    String owner() { return api.store.user(api.store.shop(shop).optLong("owner_id")).optString("name"); }

    // ---------- bus ----------

    /** Bus Green Line (8 seats, 2+2), route Dhaka → Sylhet at 500, a trip on D2 at 10:00, counter Sayedabad (10%). */
    JSONObject fleet(String tripDate) throws Exception {
        // Each id comes from the post response, so the trip links to exactly this bus and route.
        // With 8 seats, every seat count in the bus tests is out of 8.
        long bus = post("bus.php?action=bus_add", "name", "Green Line", "reg_no", "DHA-11", "seat_capacity", 8, "layout_type", "2+2").getJSONObject("bus").getLong("id");
        long route = post("bus.php?action=route_add", "name", "Dhaka-Sylhet", "from_point", "Dhaka", "to_point", "Sylhet", "price", 500).getJSONObject("route").getLong("id");
        post("bus.php?action=counter_add", "name", "Sayedabad", "commission_pct", 10);
        // A fare of 0 leaves the trip priced at the route's 500, which is the figure the search
        // and booking screens show.
        return post("bus.php?action=trip_add", "bus_id", bus, "route_id", route, "trip_date", tripDate, "departure_time", "10:00", "fare", 0).getJSONObject("trip");
    }

    /**
     * A counter of 0 means no counter. Each seat costs 500, so paying less than 500 per seat
     * leaves a due.
     */
    JSONObject book(JSONObject trip, String name, double paid, long counter, String... seats) throws Exception {
        return post("bus.php?action=book", "trip_id", trip.getLong("id"), "seat_nos", new JSONArray(Arrays.asList(seats)), "customer_name", name,
                "customer_mobile", "01711", "boarding_point", "Dhaka", "dropping_point", "Sylhet", "discount", 0, "paid_amount", paid,
                "payment_method", "নগদ", "counter_id", counter).getJSONObject("booking");
    }

    @Test
    public void j01_busDashboard() throws Exception {
        // One booking for two seats on today's trip, paid 1000, gives 6 of 8 available, 25%
        // occupancy and one booking in today's collection.
        book(fleet(TODAY), "Rahim", 1000, 0, "A1", "A2");
        BusActivity a = hub("bus", BusActivity.class);
        waitText(a, "bus_buses: 1 · bus_routes: 1 · bus_trips: 1");
        assertTrue(shows(a, "bus_available: 6 · bus_booked: 2 · bus_occupancy: 25.0%"));
        assertTrue(shows(a, "today_collection_title: ৳1,000 · bus_booked: 1"));
        // Demo mode set to bus makes Home open the bus hub directly, and the hub must show the
        // same figures.
        api.store.shop(shop).put("is_demo", true).put("demo_mode", "bus");
        waitText(redirected(BusActivity.class), "bus_occupancy: 25.0%");
    }

    @Test
    public void j02_busPublicPage() throws Exception {
        fleet(D2);
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_online_link");
        Intent view = started(a);
        // The online link opens a view intent on the shop's public page.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://ticketing.example/bus_public.php?shop=" + shop, view.getDataString());
        String page;
        // The test reads the page the intent points at. It must list the trip's date, time, route,
        // bus, the fare with two decimals and all 8 seats.
        try (InputStream in = new URL(view.getDataString()).openStream()) { page = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        assertTrue(page, page.contains("<td>" + D2 + "</td><td>10:00</td><td>Dhaka → Sylhet</td><td>Green Line</td><td>500.00</td><td>8</td>"));
    }

    @Test
    public void j03_verifyBusTicketTypedAndScanned() throws Exception {
        String pnr = book(fleet(D2), "Rahim", 500, 0, "B2").getString("pnr");
        ActivityController<BusActivity> c = Robolectric.buildActivity(BusActivity.class).setup();   // to leave for the scanner and come back
        BusActivity a = c.get();
        tap(a, "bus_verify");
        // A PNR that matches no booking shows the not-found text.
        type(a, "PNR", "PNR000000");
        pressButtonExactly(a, "bus_verify");
        waitText(a, "bus_verify_not_found");
        tap(a, "scan_qr");
        // The code is padded with spaces and lower-cased, and the booking must still be found.
        scanAndReturn(c, " " + pnr.toLowerCase() + " ");
        // The card shows booking number BT-0001, seat B2, the full 500 paid and the status booked.
        assertTrue(shows(a, "🎫 BT-0001 · PNR " + pnr + "\nRahim · 01711\nGreen Line (DHA-11) · Dhaka → Sylhet\n" + D2 + " 10:00 · bus_seats: B2\n"
                + "total_lbl: ৳500 · paid_lbl: ৳500 · bus_status: booked"));
    }

    /** The bus screen with its trip search run for Dhaka → Sylhet on D2. */
    BusActivity searchTrips() throws Exception {
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_search");
        // Only the first letters of each place are typed, and the search must still find the
        // route.
        type(a, "bus_from", "Dha");
        type(a, "bus_to", "Syl");
        type(a, "YYYY-MM-DD", D2);
        pressButtonExactly(a, "bus_search");
        return a;
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j04_searchTripAndBookSeatsPrintsTicket() throws Exception {
        fleet(D2);
        TestDevices.SunmiService printer = TestDevices.sunmiPrinter(ctx);   // its connection arrives on the main thread
        BusActivity a = searchTrips();
        waitText(a, "Green Line · Dhaka-Sylhet\n10:00 · ৳500 · bus_available: 8");
        pressButtonExactly(a, "bus_seats");
        // Two seats at 500, less the 100 discount, make 900. No paid amount is typed, and the
        // booking records the full 900 as paid.
        tap(a, "A1 ৳500");
        tap(a, "A2 ৳500");
        type(a, "parking_customer", "Karim");
        type(a, "ax_69de6b47", "01811");
        type(a, "parking_discount", "100");
        pressButtonExactly(a, "bus_book");
        // The row is read first because the toast carries its PNR.
        waitFor(() -> !rows("bus_bookings").isEmpty());
        JSONObject b = rowAt("bus_bookings", 0);
        waitToast("bus_booked_ok — " + b.getString("pnr"));
        assertEquals("[{\"seat_no\":\"A1\",\"price\":500},{\"seat_no\":\"A2\",\"price\":500}]", b.getJSONArray("seats").toString());
        assertEquals(900, b.getDouble("total_amount"), 0);
        assertEquals(900, b.getDouble("paid_amount"), 0);
        assertEquals(0, b.getDouble("due_amount"), 0);
        String ticket = String.join("\n", Prefs.getShopName(ctx), "bus_title", "PNR: " + b.getString("pnr"), "bus_title: BT-0001", "Green Line · " + D2 + " 10:00",
                "Dhaka → Sylhet", "bus_seats: A1, A2", "parking_total: ৳900", "parking_paid: ৳900", "parking_thank_you") + "\n";
        waitFor(() -> printer.fed == 3);   // every band, then the feed
        // The printed bands are stitched into one bitmap and compared with a single rendering of
        // the whole ticket.
        assertTrue(KitchenJobsTest.stitch(printer.bitmaps).sameAs(PrintImage.textToBitmap(ticket, Prefs.getPaperWidth(ctx), Prefs.getTextScaleFactor(ctx))));
        // The trip's seat map lists A1 first and now marks it booked.
        JSONObject seats = ApiClient.getBlocking(ctx, "bus.php?action=trip_seats&trip_id=" + b.getLong("trip_id"));
        assertEquals("booked", seats.getJSONArray("seats").getJSONObject(0).getString("status"));
    }

    @Test
    public void j04_eachBookingFormBooksItsOwnTrip() throws Exception {
        // A second trip on the same bus and route at 14:00 makes the search return two results.
        JSONObject morning = row("bus_trips", fleet(D2).getLong("id"));
        post("bus.php?action=trip_add", "bus_id", morning.getLong("bus_id"), "route_id", morning.getLong("route_id"),
                "trip_date", D2, "departure_time", "14:00", "fare", 0);
        BusActivity a = searchTrips();
        waitText(a, "14:00 · ৳500");
        pressButtonExactly(a, "bus_seats");
        waitText(a, "A1 ৳500");
        // Opening the second trip's seat form keeps the first on screen. Two book buttons confirm
        // that both forms are open.
        buttonsExactly(a, "bus_seats").get(1).performClick();
        waitFor(() -> buttonsExactly(a, "bus_book").size() == 2);
        tap(a, "A1 ৳500");                                 // on the 10:00 form, still on screen
        pressButtonExactly(a, "bus_book");
        waitFor(() -> !rows("bus_bookings").isEmpty());
        // The booking must go to the 10:00 trip whose form held the tapped seat, not to the form
        // opened last.
        assertEquals(morning.getLong("id"), rowAt("bus_bookings", 0).getLong("trip_id"));
    }

    @Test
    public void j05_todaysBookings() throws Exception {
        String pnr = book(fleet(D2), "Karim", 200, 0, "B1").getString("pnr");
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_booking");
        // The line shows the 500 total even though only 200 was paid.
        waitText(a, pnr + " · Karim · Green Line 10:00\n৳500 · booked");
        assertTrue(buttonsExactly(a, "park_pay").size() == 1 && buttonsExactly(a, "bus_cancel").size() == 1);   // 300 still due
    }

    @Test
    public void j06_bookTwoSeatsCancelOne() throws Exception {
        JSONObject trip = fleet(D2);
        String p1 = book(trip, "Karim", 500, 0, "A1").getString("pnr");
        book(trip, "Mina", 500, 0, "A2");
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_booking");
        // pressIn finds the cancel button in the row whose text holds the first PNR.
        pressIn(a, p1, "bus_cancel");
        waitToast("bus_cancelled");
        waitText(a, p1 + " · Karim · Green Line 10:00\n৳500 · cancelled");
        assertEquals("cancelled", rowAt("bus_bookings", 0).getString("status"));
        assertEquals(450, rowAt("bus_bookings", 0).getDouble("refund_amount"), 0);   // more than 24 h before departure: 10% kept
        // Only the cancelled booking's seat, A1 at index 0, is released. A2 stays booked.
        JSONArray seats = ApiClient.getBlocking(ctx, "bus.php?action=trip_seats&trip_id=" + trip.getLong("id")).getJSONArray("seats");
        assertEquals("available", seats.getJSONObject(0).getString("status"));
        assertEquals("booked", seats.getJSONObject(1).getString("status"));
    }

    @Test
    public void j07_collectBookingDue() throws Exception {
        String pnr = book(fleet(D2), "Karim", 200, 0, "A1").getString("pnr");
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_booking");
        // With no amount typed, paying settles the whole remaining 300.
        pressIn(a, pnr, "park_pay");
        waitToast("save_done");
        waitFor(() -> rowAt("bus_bookings", 0).optDouble("due_amount") == 0);
        assertEquals(500, rowAt("bus_bookings", 0).getDouble("paid_amount"), 0);
        // Payment row 0 is the 200 taken at booking, and row 1 is this 300.
        assertEquals(300, rowAt("bus_payments", 1).getDouble("amount"), 0);
        // Once nothing is due, the pay button goes away while the booking line stays.
        waitFor(() -> buttonsExactly(a, "park_pay").isEmpty() && shows(a, pnr + " · Karim"));
    }

    @Test
    public void j08_addBus() throws Exception {
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_buses");
        type(a, "bus_buses", "Shyamoli");
        type(a, "ax_f8d73c33", "DHA-22");
        type(a, "bus_seats", "7");
        // Selection 1 picks the second layout. With 7 seats, the labels run three to a row: A1–A3,
        // B1–B3, then C1.
        spinners(a).get(0).setSelection(1);
        pressButtonExactly(a, "bus_bus_add");
        waitToast("save_done");
        waitText(a, "bus_buses: 1 ·");
        JSONObject bus = rowAt("bus_buses", 0);
        assertEquals("DHA-22", bus.getString("reg_no"));
        assertEquals("[\"A1\",\"A2\",\"A3\",\"B1\",\"B2\",\"B3\",\"C1\"]", bus.getJSONArray("seats").toString());
    }

    @Test
    public void j09_addRoute() throws Exception {
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_routes");
        type(a, "bus_routes", "Dhaka-Khulna");
        type(a, "bus_from", "Dhaka");
        type(a, "bus_to", "Khulna");
        type(a, "bus_fare", "650");
        pressButtonExactly(a, "bus_route_add");
        waitToast("save_done");
        waitText(a, "bus_routes: 1 ·");
        // The price typed as text is stored as the number 650.
        assertEquals("{\"name\":\"Dhaka-Khulna\",\"from_point\":\"Dhaka\",\"to_point\":\"Khulna\",\"price\":650}",
                pick(rowAt("bus_routes", 0), "name", "from_point", "to_point", "price"));
    }

    /**
     * Copies only the named keys into a new object, so part of a row can be compared as one JSON
     * string. A missing key makes get throw.
     */
    static String pick(JSONObject o, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : keys) out.put(k, o.get(k));
        return out.toString();
    }

    @Test
    public void j10_scheduleTrip() throws Exception {
        fleet(D2);
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_trips");
        // The new trip takes the existing bus and route by default and the route's 500 as its
        // fare.
        type(a, "YYYY-MM-DD", TODAY);
        type(a, "bus_departure", "21:30");
        pressButtonExactly(a, "bus_trip_add");
        waitToast("save_done");
        waitText(a, "bus_trips: 1");
        // Index 1 because fleet stored its trip first. The dashboard count of 1 covers only
        // today's trip, not the one two days out.
        JSONObject t = rowAt("bus_trips", 1);
        assertEquals(TODAY + " 21:30 500.0 scheduled", t.getString("trip_date") + " " + t.getString("departure_time") + " " + t.getDouble("fare") + " " + t.getString("status"));
    }

    @Test
    public void j11_addCounter() throws Exception {
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_counters");
        // The close-day button appears only once a counter exists.
        assertTrue(buttonsExactly(a, "bus_counter_close").isEmpty());
        type(a, "bus_counters", "Gabtoli");
        // The commission keeps its decimal part, 7.5.
        type(a, "ax_1cd58c00", "7.5");
        pressButtonExactly(a, "bus_counter_add");
        waitToast("save_done");
        waitFor(() -> !buttonsExactly(a, "bus_counter_close").isEmpty());
        assertEquals(7.5, rowAt("bus_counters", 0).getDouble("commission_pct"), 0);
    }

    @Test
    public void j12_closeCounterDay() throws Exception {
        JSONObject trip = fleet(D2);
        // fleet already made one counter at 10% commission.
        long counter = rowAt("bus_counters", 0).getLong("id");
        book(trip, "Karim", 900, counter, "A1", "A2");
        long cancelled = book(trip, "Mina", 500, counter, "A3").getLong("id");
        book(trip, "Walk-in", 500, 0, "A4");
        post("bus.php?action=booking_cancel", "booking_id", cancelled);
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_counters");
        pressButtonExactly(a, "bus_counter_close");
        waitToast("bus_counter_close — ৳950");   // 900 + 500 taken, 450 refunded
        JSONObject close = rowAt("bus_counter_closes", 0);
        // The close is dated today, the day of the payments, not the trip date.
        assertEquals(TODAY, close.getString("close_date"));
        // 10% of the 1,400 taken at the counter before the refund gives 140. The walk-in booking
        // with counter 0 adds nothing.
        assertEquals(140, close.getDouble("commission"), 0);
    }

    @Test
    public void j13_addDriver() throws Exception {
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_drivers");
        type(a, "bus_drivers", "Jalal");
        type(a, "ax_69de6b47", "01911");
        pressButtonExactly(a, "bus_driver_add");
        waitToast("save_done");
        // Drivers are stored in bus_staff with kind set to driver.
        assertEquals("{\"kind\":\"driver\",\"name\":\"Jalal\",\"mobile\":\"01911\"}", pick(rowAt("bus_staff", 0), "kind", "name", "mobile"));
    }

    @Test
    public void j14_bookParcel() throws Exception {
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_parcels");
        type(a, "ax_8d4f147d", "Rafi");
        type(a, "ax_0c9cf872", "Sumi");
        type(a, "ax_fdd0b1e8", "150");
        pressButtonExactly(a, "bus_parcel_add");
        // Parcel numbers take the form PCL-0001. With no paid amount typed, the whole 150 charge
        // is recorded as paid.
        waitToast("save_done — PCL-0001");
        assertEquals("{\"sender_name\":\"Rafi\",\"receiver_name\":\"Sumi\",\"charge\":150,\"paid_amount\":150}",
                pick(rowAt("bus_parcels", 0), "sender_name", "receiver_name", "charge", "paid_amount"));
    }

    @Test
    public void j15_busRevenueReport() throws Exception {
        JSONObject trip = fleet(D2);
        book(trip, "Karim", 900, 0, "A1", "A2");
        long due = book(trip, "Mina", 200, 0, "A3").getLong("id");
        // The due booking gets its 300 later, so it counts toward the takings too.
        post("bus.php?action=booking_pay", "booking_id", due, "amount", 300, "payment_method", "নগদ");
        post("bus.php?action=booking_cancel", "booking_id", book(trip, "Ali", 500, 0, "A4").getLong("id"));
        BusActivity a = hub("bus", BusActivity.class);
        tap(a, "bus_reports");
        pressButtonExactly(a, "bus_reports");
        // Takings are 900 + 200 + 300 + 500 = 1,900, with the 450 refunded on the cancelled
        // booking shown separately.
        waitToast("bus_reports: ৳1,900 · bus_refund ৳450");
        // Tomorrow comes before the trip date yet shows nothing, so the report follows payment
        // dates, not trip dates.
        type(a, "YYYY-MM-DD", LocalDate.now().plusDays(1).toString());
        pressButtonExactly(a, "bus_reports");
        waitToast("bus_reports: ৳0 · bus_refund ৳0");
    }

    // ---------- hospital ----------

    long patient;

    /** Two doctors, ward General (800 a day) with beds G-1 and G-2, lab test CBC (400), patient Rahim. */
    void hospital() throws Exception {
        // Doctors, beds and lab tests are written straight into the store. The ward and the
        // patient go through the endpoints so their ids come back.
        insert("hosp_doctors", "name", "Dr. Sen", "specialization", "Cardiology", "visit_fee", 500);
        insert("hosp_doctors", "name", "Dr. Roy", "specialization", "Medicine", "visit_fee", 300);
        // The bed charge is posted as text, the way a form field sends it.
        long ward = post("hospital.php?action=ward_add", "name", "General", "ward_type", "general", "bed_charge", "800").getJSONObject("ward").getLong("id");
        insert("hosp_beds", "ward_id", ward, "bed_no", "G-1", "status", "available");
        insert("hosp_beds", "ward_id", ward, "bed_no", "G-2", "status", "available");
        insert("hosp_lab_tests", "name", "CBC", "price", 400);
        // The tests reuse this id bare, as UH- plus the id, and in the expected toasts.
        patient = post("hospital.php?action=patient_add", "name", "Rahim", "age", "34", "mobile", "01711000000").getJSONObject("patient").getLong("id");
    }

    @Test
    public void j16_hospitalDashboard() throws Exception {
        hospital();
        insert("hosp_emergency", "patient_name", "Unknown", "case_type", "Accident", "severity", "high");
        insert("hosp_blood", "group", "A+", "units", 4);
        // One of two beds is filled: 50% occupancy, and one started bed day billed at 800.
        post("hospital.php?action=admit", "patient_id", "" + patient, "doctor_id", rowAt("hosp_doctors", 0).getLong("id"), "bed_id", rowAt("hosp_beds", 0).getLong("id"));
        HospitalActivity a = hub("hospital", HospitalActivity.class);
        waitText(a, "hospital_patients: 1 · hospital_doctors: 2 (hospital_appointments 0)");
        assertTrue(shows(a, "hospital_beds: 1/2 · hospital_occupancy: 50.0% · hospital_emergency: 1"));
        tap(a, "hospital_doctors");
        waitText(a, "Dr. Sen · Cardiology · hospital_visit_fee ৳500 ✅");
        tap(a, "hospital_emergency");
        waitText(a, "🚨 Unknown · Accident · high");
        assertTrue(shows(a, "hospital_blood: A+ 4 · "));
        assertTrue(shows(a, "hospital_billing — ৳800 · ৳0 · ৳800"));   // one started bed day
        // locked_mode on its own, with no demo flag, also makes Home redirect.
        api.store.shop(shop).put("locked_mode", "hospital");
        waitText(redirected(HospitalActivity.class), "hospital_occupancy: 50.0%");
    }

    @Test
    public void j17_searchPatients() throws Exception {
        hospital();
        // A second patient whose name does not contain rah checks that the search returns only the
        // first one.
        post("hospital.php?action=patient_add", "name", "Mina", "age", "", "mobile", "01899");
        HospitalActivity a = hub("hospital", HospitalActivity.class);
        tap(a, "hospital_patients");
        // A lowercase fragment must match the capitalised name.
        type(a, "hospital_patient_search", "rah");
        pressButtonExactly(a, "hospital_patient_search");
        waitToast("UH-" + patient + " · Rahim · 01711000000\n");
        type(a, "hospital_patient_search", "Zed");
        pressButtonExactly(a, "hospital_patient_search");
        // With no match, the toast holds nothing but the search title.
        waitToastEquals("hospital_patient_search");
    }

    @Test
    public void j18_registerPatient() throws Exception {
        HospitalActivity a = hub("hospital", HospitalActivity.class);
        tap(a, "hospital_patients");
        type(a, "hospital_patient_add", "Sumi");
        type(a, "ax_fc09c57c", "27");
        type(a, "ax_69de6b47", "01555");
        pressButtonExactly(a, "hospital_patient_add");
        // The row must exist before the toast check, because the toast includes the new patient's
        // id.
        waitFor(() -> !rows("hosp_patients").isEmpty());
        JSONObject p = rowAt("hosp_patients", 0);
        waitToast("hospital_patient_add — UH-" + p.getLong("id"));
        assertEquals("Sumi 27 01555", p.getString("name") + " " + p.getString("age") + " " + p.getString("mobile"));
        waitText(a, "hospital_patients: 1 ·");
    }

    @Test
    public void j19_bookAppointment() throws Exception {
        hospital();
        long roy = rowAt("hosp_doctors", 1).getLong("id");
        HospitalActivity a = hub("hospital", HospitalActivity.class);
        tap(a, "hospital_appointments");
        // Here the patient field takes the bare id. The OPD test shows it also accepts the UH-
        // form.
        type(a, "ax_f2db3947", "" + patient);
        spinners(a).get(0).setSelection(1);
        type(a, "ax_5a2d7104", "10:30");
        pressButtonExactly(a, "hospital_appointment_book");
        // The token is D, the doctor id and a two-digit serial.
        waitToast("hospital_serial 1 · D" + roy + "-01");
        waitText(a, "#1 D" + roy + "-01 · Rahim · Dr. Roy · 10:30 · scheduled");
        // With no date typed, the appointment is dated today.
        assertEquals(TODAY, rowAt("hosp_appointments", 0).getString("appt_date"));
        // An unknown id is refused, and no appointment row is added.
        type(a, "ax_f2db3947", "999");
        pressButtonExactly(a, "hospital_appointment_book");
        waitToast("no patient 999");
        assertEquals(1, rows("hosp_appointments").size());
    }

    @Test
    public void j20_recordOpdVisit() throws Exception {
        hospital();
        HospitalActivity a = hub("hospital", HospitalActivity.class);
        tap(a, "hospital_opd");
        // The UH- prefixed id resolves to the same patient.
        type(a, "ax_f2db3947", "UH-" + patient);
        type(a, "BP (120/80)", "130/85");
        type(a, "ax_ce8ab20d", "Headache");
        type(a, "ax_d4c1db45", "Migraine");
        pressButtonExactly(a, "hospital_opd");
        waitToast("hospital_opd");
        JSONObject v = rowAt("hosp_opd", 0);
        // The 500 fee matches the first doctor's visit fee, the spinner's default.
        assertEquals(patient + " 130/85 Headache Migraine 500.0", v.getLong("patient_id") + " " + v.getString("bp") + " "
                + v.getString("symptoms") + " " + v.getString("diagnosis") + " " + v.getDouble("fee"));
        waitText(a, "hospital_billing — ৳500");
    }

    @Test
    public void j21_writePrescription() throws Exception {
        hospital();
        HospitalActivity a = hub("hospital", HospitalActivity.class);
        tap(a, "hospital_opd");
        type(a, "ax_f2db3947", "" + patient);
        type(a, "ax_65782132", "Napa");
        type(a, "ax_c9d3ab04", "1+0+1");
        pressButtonExactly(a, "hospital_prescription");
        waitToast("hospital_prescription");
        // One medicine line becomes a one-element items array.
        assertEquals("[{\"medicine_name\":\"Napa\",\"dosage\":\"1+0+1\"}]", rowAt("hosp_prescriptions", 0).getJSONArray("items").toString());
    }

    @Test
    public void j22_addWard() throws Exception {
        HospitalActivity a = hub("hospital", HospitalActivity.class);
        tap(a, "hospital_beds");
        type(a, "ax_59ee5e0d", "Cabin");
        type(a, "hospital_bed_charge", "2500");
        pressButtonExactly(a, "hospital_wards");
        waitToast("hospital_wards");
        // A new ward has no beds, so both the bed count and occupancy are 0. The charge shows a
        // thousands separator.
        waitText(a, "Cabin · hospital_bed_charge ৳2,500 · hospital_beds 0 (hospital_occupancy 0)");
        assertEquals(2500, rowAt("hosp_wards", 0).getDouble("bed_charge"), 0);
    }

    @Test
    public void j23_admitPatientFillsBed() throws Exception {
        hospital();
        HospitalActivity a = hub("hospital", HospitalActivity.class);
        tap(a, "hospital_admissions");
        type(a, "ax_f2db3947", "" + patient);
        // The second spinner lists beds. Selection 1 picks G-2, so G-1 stays available.
        spinners(a).get(1).setSelection(1);
        pressButtonExactly(a, "hospital_admit");
        waitToast("hospital_admit — ADM-0001");
        waitText(a, "hospital_beds: 1/2 · hospital_occupancy: 50.0%");
        assertEquals("available occupied", rowAt("hosp_beds", 0).getString("status") + " " + rowAt("hosp_beds", 1).getString("status"));
        // The admission points at the bed that became occupied.
        assertEquals(rowAt("hosp_beds", 1).getLong("id"), rowAt("hosp_admissions", 0).getLong("bed_id"));
    }

    @Test
    public void j24_bookLabTest() throws Exception {
        hospital();
        HospitalActivity a = hub("hospital", HospitalActivity.class);
        tap(a, "hospital_lab");
        type(a, "ax_f2db3947", "" + patient);
        // With only one lab test available, just the patient is entered.
        pressButtonExactly(a, "hospital_lab_book");
        waitToast("hospital_lab_book");
        waitText(a, "CBC · Rahim · pending");
        // The booking is dated today and copies the 400 price from the test.
        assertEquals(TODAY + " 400.0", rowAt("hosp_lab_bookings", 0).getString("booking_date") + " " + rowAt("hosp_lab_bookings", 0).getDouble("price"));
    }

    // ---------- park ----------

    /** Rides Ferris (50) and Coaster (120). */
    void rides() throws Exception {
        // Prices are posted as text, as a form sends them.
        post("park.php?action=ride_add", "name", "Ferris", "price", "50");
        post("park.php?action=ride_add", "name", "Coaster", "price", "120");
    }

    /**
     * ride is an index into park_rides, not an id. A paid amount below qty × price leaves a due.
     */
    JSONObject ticket(int ride, int qty, double paid) throws Exception {
        return post("park.php?action=ticket_issue", "ride_id", rowAt("park_rides", ride).getLong("id"), "qty", qty, "customer_name", "",
                "payment_method", "নগদ", "paid", paid).getJSONObject("ticket");
    }

    @Test
    public void j25_parkDashboard() throws Exception {
        rides();
        // 2 × 50 plus 1 × 120 make 220 for the day.
        ticket(0, 2, 100);
        ticket(1, 1, 120);
        ParkActivity a = hub("park", ParkActivity.class);
        // The count is tickets issued, 2, not the 3 seats they cover.
        waitText(a, "park_rides: 2 · park_history " + TODAY + ": 2 · park_revenue_today: ৳220");
        // Demo mode set to park redirects Home to this hub with the same revenue.
        api.store.shop(shop).put("is_demo", true).put("demo_mode", "park");
        waitText(redirected(ParkActivity.class), "park_revenue_today: ৳220");
    }

    @Test
    public void j26_customerOneClickTicket() throws Exception {
        rides();
        ParkActivity a = hub("park", ParkActivity.class);
        tap(a, "park_customer");
        // Waiting for the second ride's entry makes sure rides have loaded before selection 1 is
        // set.
        waitText(a, "Coaster — ৳120");
        spinners(a).get(0).setSelection(1);
        type(a, "park_qty", "3");
        type(a, "parking_customer", "Mina");
        pressButtonExactly(a, "park_ticket_issue");
        // 3 × 120 = 360 with nothing paid. The customer page issues the ticket fully due, and it
        // stays valid.
        waitToast("PK-0001 · ৳360 (park_due — parking_paid)");
        JSONObject t = rowAt("park_tickets", 0);
        assertEquals("Coaster 3 360.0 0.0 360.0 valid", t.getString("ride_name") + " " + t.getInt("qty") + " " + t.getDouble("total_amount") + " "
                + t.getDouble("paid_amount") + " " + t.getDouble("due_amount") + " " + t.getString("status"));
        // Today's revenue counts the issued 360 even though it is unpaid.
        waitText(a, "park_revenue_today: ৳360");
    }

    @Test
    public void j27_officeTicketSale() throws Exception {
        rides();
        ParkActivity a = hub("park", ParkActivity.class);
        tap(a, "park_ticket_issue");
        type(a, "park_qty", "2");
        type(a, "parking_paid", "150");
        pressButtonExactly(a, "park_ticket_issue");
        waitToast("PK-0001 · ৳100");
        JSONObject t = rowAt("park_tickets", 0);
        // 150 handed over against 2 × 50 records 100 paid, nothing due and 50 in change.
        assertEquals("100.0 0.0 50.0", t.getDouble("paid_amount") + " " + t.getDouble("due_amount") + " " + t.getDouble("change_amount"));
    }

    @Test
    public void j28_verifyParkTicketTypedAndScanned() throws Exception {
        rides();
        JSONObject t = ticket(0, 2, 100);
        ParkActivity a = hub("park", ParkActivity.class);
        tap(a, "park_verify");
        // The lowercase number still matches PK-0001, and verifying marks the ticket used.
        type(a, "PK-0001", "pk-0001");
        pressButtonExactly(a, "park_verify");
        waitToast("park_verified");
        assertEquals("used", rowAt("park_tickets", 0).getString("status"));
        // The toast count taken before the scan lets the test prove that the scan adds exactly one
        // toast.
        int shown = ShadowToast.shownToastCount();
        tap(a, "scan_qr");
        scan(a, "PK-0001");
        // Scanning a used ticket shows its details instead of verifying it again.
        waitToast("PK-0001 · Ferris · " + t.getString("created_at") + " · ৳100 · ax_836481f6");
        settle();
        assertEquals(shown + 1, ShadowToast.shownToastCount());   // no second "verified"
    }

    @Test
    public void j29_addRide() throws Exception {
        ParkActivity a = hub("park", ParkActivity.class);
        tap(a, "park_rides");
        type(a, "park_ride_name", "Boat");
        // A price that is not a number is refused with a toast, and no ride row is made.
        type(a, "park_price", "abc");
        pressButtonExactly(a, "park_ride_add");
        waitToast("price must be a number");
        assertTrue(rows("park_rides").isEmpty());
        type(a, "park_price", "80");
        pressButtonExactly(a, "park_ride_add");
        waitToast("park_ride_add");
        waitText(a, "Boat · ৳80 ✅");
        waitText(a, "park_rides: 1 ·");
    }

    @Test
    public void j30_parkTicketHistory() throws Exception {
        rides();
        ticket(0, 1, 50);
        ticket(1, 2, 0);
        ParkActivity a = hub("park", ParkActivity.class);
        tap(a, "park_history");
        pressButtonExactly(a, "park_history");
        // 1 × 50 plus 2 × 120 = 290, counted from issued totals whether paid or not, with the
        // newest ticket listed first.
        waitToast("park_history: 2 · ৳290\nPK-0002 · Coaster · ৳240 · ax_6b8d83a6\nPK-0001 · Ferris · ৳50 · ax_6b8d83a6");
        // A date with no tickets reports a count of 0 and a total of 0.
        type(a, "YYYY-MM-DD", LocalDate.now().plusDays(1).toString());
        pressButtonExactly(a, "park_history");
        waitToast("park_history: 0 · ৳0");
    }

    @Test
    public void j31_chooseParkParts() throws Exception {
        ParkActivity a = hub("park", ParkActivity.class);
        tap(a, "park_parts");
        // Selection 1 is the customer_only choice.
        spinners(a).get(0).setSelection(1);
        pressButtonExactly(a, "park_parts");
        waitToast("park_parts");
        waitFor(() -> "customer_only".equals(rowAt("park_settings", 0).optString("parts")));
        waitFor(() -> spinners(a).get(0).getSelectedItemPosition() == 1);   // reloaded, and the owner still reaches this part
        assertEquals(1, rows("park_settings").size());
    }

    // ---------- parking ----------

    /** First hour 20, each further hour 10, VAT 5%, gate G2, emergency 999; slots A1 (car) and B1 (bike). */
    void lot() throws Exception {
        // With a discount of 0, every fee below is just the hourly rates plus 5% VAT.
        post("parking.php?action=settings_save", "first_hour_rate", 20, "extra_hour_rate", 10, "discount_amount", 0, "vat_percent", 5,
                "gate_no", "G2", "emergency_contact", "999");
        // Slot index 0 is A1 for cars and index 1 is B1 for bikes.
        post("parking.php?action=slot_add", "name", "A1", "vehicle_type", "car");
        post("parking.php?action=slot_add", "name", "B1", "vehicle_type", "bike");
    }

    /** Entries made today (one parked 150 minutes ago entered yesterday when the test runs just after midnight). */
    long enteredToday() { return rows("parking_entries").stream().filter(e -> e.optString("entry_at").startsWith(TODAY)).count(); }

    /** A vehicle parked in the slot the given minutes ago. */
    JSONObject parked(String no, int slot, int minutesAgo) throws Exception {
        // The entry goes through the endpoint, and only then is entry_at rewritten, so the stay
        // length is set by the test.
        JSONObject e = post("parking.php?action=entry", "vehicle_no", no, "vehicle_name", "", "vehicle_type", "car",
                "slot_id", rowAt("parking_slots", slot).getLong("id"), "customer_name", "Rafi", "customer_phone", "").getJSONObject("entry");
        // Fees computed later from entry_at see the chosen number of minutes.
        return row("parking_entries", e.getLong("id")).put("entry_at", minutesAgo(minutesAgo));
    }

    /** The vehicle leaves, paying cash with no discount. */
    void exit(JSONObject entry) throws Exception {
        // The car leaves paying cash, with a discount of 0.
        post("parking.php?action=exit", "entry_id", entry.getLong("id"), "discount", 0, "payment_method", "নগদ");
    }

    @Test
    public void j32_parkingDashboard() throws Exception {
        lot();
        // 150 minutes start three hours: 20 + 2 × 10 = 40, plus 5% VAT, gives 42. Only the exited
        // car adds to today's fees.
        parked("DHA-1", 0, 150);
        exit(parked("DHA-2", 1, 150));
        ParkingActivity a = hub("parking", ParkingActivity.class);
        waitText(a, "parking_parked_now: 1 · parking_entered_today: " + enteredToday() + " · parking_exited_today: 1 · parking_fees_today: ৳42");
        tap(a, "parking_live");
        waitText(a, "P-0001 · DHA-1 · Car · A1 · Rafi\n" + rowAt("parking_entries", 0).getString("entry_at") + " · 150 parking_duration");
        tap(a, "🚗 parking_entry");   // the pin bar
        // Tapping the pin bar opens the entry form.
        waitFor(() -> !buttonsExactly(a, "parking_entry").isEmpty());
        api.store.shop(shop).put("locked_mode", "parking");
        waitText(redirected(ParkingActivity.class), "parking_parked_now: 1");
    }

    @Test
    public void j33_lookupTicketTypedAndScanned() throws Exception {
        lot();
        parked("DHA-1", 0, 150);
        // The second car stays 10 minutes and leaves. Looking it up by typed number reports it as
        // exited.
        exit(parked("DHA-2", 1, 10));
        ActivityController<ParkingActivity> c = Robolectric.buildActivity(ParkingActivity.class).setup();   // to leave for the scanner and come back
        ParkingActivity a = c.get();
        tap(a, "parking_lookup");
        type(a, "P-0001", "P-0002");
        pressButtonExactly(a, "parking_lookup");
        waitToast("P-0002 · DHA-2 · parking_exited");
        tap(a, "scan_qr");
        scanAndReturn(c, "P-0001");
        // The still-parked ticket shows a live bill: 2 h 30 min, 20 for the first hour, 2 × 10
        // extra, 2 VAT and 42 due.
        assertTrue(shows(a, "parking_duration: 2 parking_hours 30 parking_minutes · parking_first_hour: ৳20 · parking_extra_hour: ৳20"));
        assertTrue(shows(a, "parking_vat: ৳2"));
        assertTrue(shows(a, "parking_amount_due: ৳42"));
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j34_vehicleEntryPrintsTicket() throws Exception {
        lot();
        // A receipt printer reached over Bluetooth, whose received bytes the test reads back.
        TestDevices.Paper paper = TestDevices.bluetoothReceiptPrinter(ctx);
        ParkingActivity a = hub("parking", ParkingActivity.class);
        tap(a, "parking_entry");
        type(a, "parking_vehicle_no", "DHA-1234");
        type(a, "parking_vehicle_name", "Toyota");
        // Selection 1 of the slot spinner is B1. Afterwards only A1 is offered.
        spinners(a).get(1).setSelection(1);
        type(a, "parking_customer", "Rafi");
        type(a, "ax_69de6b47", "01722");
        pressButtonExactly(a, "parking_entry");
        waitToast("parking_entered — P-0001");
        JSONObject e = rowAt("parking_entries", 0);
        assertEquals("DHA-1234 Toyota car B1 01722", e.getString("vehicle_no") + " " + e.getString("vehicle_name") + " " + e.getString("vehicle_type")
                + " " + e.getString("slot_name") + " " + e.getString("customer_phone"));
        printed(paper, Prefs.getShopName(ctx), "parking_ticket_no: P-0001", "parking_vehicle_no: DHA-1234 (Car)", "parking_entered_at: " + e.getString("entry_at"),
                "parking_slot: B1 · parking_gate: G2", "parking_operator: " + owner(), "parking_emergency_contact: 999", "parking_keep_ticket");
        tap(a, "parking_entry");
        waitFor(() -> spinners(a).get(1).getAdapter().getCount() == 1 && "A1".equals(spinners(a).get(1).getAdapter().getItem(0)));   // B1 is taken
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j35_vehicleExitWithPaymentPrintsReceipt() throws Exception {
        lot();
        parked("DHA-1", 0, 150);
        TestDevices.Paper paper = TestDevices.bluetoothReceiptPrinter(ctx);
        ParkingActivity a = hub("parking", ParkingActivity.class);
        tap(a, "parking_lookup");
        type(a, "P-0001", "P-0001");
        pressButtonExactly(a, "parking_lookup");
        // Fee 40 minus a discount of 2 is 38, and 5% VAT adds 1.9, for a total of 39.9. Paying 50
        // leaves 10.1 in change.
        type(a, "parking_discount", "2");
        type(a, "parking_paid", "50");
        pressButtonExactly(a, "parking_exit_and_print");
        // The exit toast carries the 39.9 total.
        waitToast("parking_exited — ৳39.9");
        JSONObject e = rowAt("parking_entries", 0);
        assertEquals("2.0 1.9 39.9 50.0 10.1", e.getDouble("discount") + " " + e.getDouble("vat_amount") + " " + e.getDouble("total_amount") + " "
                + e.getDouble("paid_amount") + " " + e.getDouble("change_amount"));
        printed(paper, Prefs.getShopName(ctx), "parking_receipt_no: R-0001", "parking_ticket_no: P-0001", "parking_vehicle_no: DHA-1",
                "parking_entered_at: " + e.getString("entry_at"), "parking_exited_at: " + e.getString("exit_at"), "parking_duration: 150 parking_minutes",
                "parking_first_hour: ৳20", "parking_extra_hour: ৳20", "parking_discount: -৳2", "parking_vat: ৳1.9", "parking_total: ৳39.9",
                "parking_paid: ৳50", "parking_change: ৳10.1", "parking_cashier: " + owner(), "parking_thank_you");
        // Today's fees now count this exit at 39.9, and no car is parked.
        waitText(a, "parking_parked_now: 0 · parking_entered_today: " + enteredToday() + " · parking_exited_today: 1 · parking_fees_today: ৳39.9");
    }

    @Test
    public void j36_lostTicket() throws Exception {
        lot();
        parked("DHA-1", 0, 150);
        TestDevices.SunmiService printer = TestDevices.sunmiPrinter(ctx);   // its connection arrives on the main thread
        ParkingActivity a = hub("parking", ParkingActivity.class);
        tap(a, "parking_live");
        pressButtonExactly(a, "parking_lost_ticket");
        waitToast("parking_lost_ticket — ৳262.5");   // a full day: 20 + 23 × 10, plus 5% VAT
        waitFor(() -> printer.fed == 3);   // the receipt printed
        JSONObject e = rowAt("parking_entries", 0);
        // The entry is flagged as a lost ticket and marked paid for the whole day's charge.
        assertTrue(e.getBoolean("lost_ticket"));
        assertEquals(262.5, e.getDouble("paid_amount"), 0);
        waitText(a, "parking_parked_now: 0");
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j37_reprintEntryTicket() throws Exception {
        lot();
        // A 30-minute stay that never exits, so the reprint can be checked not to close it.
        JSONObject e = parked("DHA-7", 0, 30);
        TestDevices.Paper paper = TestDevices.bluetoothReceiptPrinter(ctx);
        ParkingActivity a = hub("parking", ParkingActivity.class);
        tap(a, "parking_live");
        pressButtonExactly(a, "parking_print");
        printed(paper, Prefs.getShopName(ctx), "parking_ticket_no: P-0001", "parking_vehicle_no: DHA-7 (Car)", "parking_entered_at: " + e.getString("entry_at"),
                "parking_slot: A1 · parking_gate: G2", "parking_operator: " + owner(), "parking_emergency_contact: 999", "parking_keep_ticket");
        TestDevices.SunmiService printer = TestDevices.sunmiPrinter(ctx);   // its connection arrives on the main thread
        // With the service printer now set up, the same button prints again through it.
        pressButtonExactly(a, "parking_print");
        waitFor(() -> printer.fed == 3);
        // Neither print set an exit time on the entry.
        assertEquals("", e.optString("exit_at"));
    }

    @Test
    public void j38_parkingHistory() throws Exception {
        lot();
        exit(parked("DHA-1", 0, 150));
        exit(parked("DHA-2", 1, 50));
        parked("DHA-3", 0, 20);
        ParkingActivity a = hub("parking", ParkingActivity.class);
        tap(a, "parking_history");
        pressButtonExactly(a, "parking_history");
        // The exits cost 42 for 150 minutes and 20 + 5% = 21 for 50 minutes. The still-parked car
        // is left out, the total is 63, and the newest ticket is listed first.
        waitToast("parking_history: 2 · parking_total_fees ৳63\nP-0002 · DHA-2 · ৳21\nP-0001 · DHA-1 · ৳42");
    }

    @Test
    public void j39_manageSlots() throws Exception {
        lot();
        parked("DHA-1", 0, 10);
        ParkingActivity a = hub("parking", ParkingActivity.class);
        tap(a, "parking_slots");
        type(a, "parking_slot_name", "C1");
        // Selection 2 is the Other vehicle type.
        spinners(a).get(0).setSelection(2);
        pressButtonExactly(a, "parking_slot_add");
        waitToast("parking_slot_add");
        // Deleting an unused slot only deactivates it: the row stays with is_active 0 and is
        // listed with ⛔.
        pressIn(a, "C1 · Other · ✅", "delete");
        tapDialog(BUTTON_POSITIVE);
        waitToast("parking_slot_deleted");
        waitText(a, "C1 · Other · ⛔");
        assertEquals(0, rowAt("parking_slots", 2).getInt("is_active"));
        // A slot with a parked car is refused and stays active.
        pressIn(a, "A1 · Car · ✅", "delete");
        tapDialog(BUTTON_POSITIVE);
        waitToast("a vehicle is parked in A1");
        assertEquals(1, rowAt("parking_slots", 0).getInt("is_active"));
    }

    @Test
    public void j40_feeSettings() throws Exception {
        lot();
        ParkingActivity a = hub("parking", ParkingActivity.class);
        tap(a, "parking_fee_settings");
        // The test waits for the saved gate G2 to load into the form before typing over it.
        waitFor(() -> "G2".equals(input(a, "parking_gate").getText().toString()));
        type(a, "parking_gate", "G7");
        type(a, "parking_first_hour_rate", "30");
        type(a, "parking_extra_hour_rate", "15");
        type(a, "parking_discount", "5");
        type(a, "parking_vat_percent", "10");
        type(a, "parking_emergency_contact", "01700");
        pressButtonExactly(a, "parking_fee_settings");
        waitToast("parking_fee_settings");
        JSONObject s = rowAt("parking_settings", 0);
        assertEquals("30.0 15.0 5.0 10.0 G7 01700", s.getDouble("first_hour_rate") + " " + s.getDouble("extra_hour_rate") + " " + s.getDouble("discount_amount")
                + " " + s.getDouble("vat_percent") + " " + s.getString("gate_no") + " " + s.getString("emergency_contact"));
        parked("DHA-1", 0, 150);   // 30 + 2 × 15 − 5, plus 10% VAT
        // The lookup prices the still-parked entry live from the newly saved settings.
        assertEquals(60.5, ApiClient.getBlocking(ctx, "parking.php?action=lookup&ticket_no=P-0001").getJSONObject("entry").getDouble("total_amount"), 0);
    }

    @Test
    public void j41_manageOperators() throws Exception {
        // An existing staff member with a mobile number and PIN is offered for adding as an
        // operator.
        saveStaff("Karim", "01600", "1234");
        ParkingActivity a = hub("parking", ParkingActivity.class);
        tap(a, "parking_operators");
        pressButtonExactly(a, "parking_operator_add");
        waitToast("parking_operator_add");
        // The operator added this way has no gate, which leaves the gate part of the line empty.
        waitText(a, "Karim · parking_gate  · ✅");
        type(a, "parking_operator_name", "Jamal");
        type(a, "parking_operator_mobile", "01655");
        type(a, "parking_operator_pin", "246810");
        type(a, "parking_operator_role", "Guard");
        type(a, "parking_gate", "G3");
        pressButtonExactly(a, "parking_operator_create");
        waitToast("parking_operator_create");
        waitText(a, "Jamal · parking_gate G3 · ✅");
        // A login with the new operator's mobile and PIN shows a staff user with only the sales
        // permission.
        JSONObject login = post("login.php", "identifier", "01655", "pin", "246810");
        assertEquals("staff [\"sales\"]", login.getJSONObject("user").getString("role") + " " + login.getJSONObject("user").getJSONArray("permissions"));
    }

    @Test
    public void j42_vehicleNameSuggestions() throws Exception {
        ParkingActivity a = hub("parking", ParkingActivity.class);
        tap(a, "parking_settings");
        pressButtonExactly(a, "🚗 parking_vehicle_names");
        type(a, "parking_vehicle_name_new", "Toyota Axio");
        pressButtonExactly(a, "parking_vehicle_name_add");
        waitFor(() -> buttonsExactly(a, "delete").size() == 1);
        assertEquals("Toyota Axio", rowAt("parking_vehicle_names", 0).getString("name"));
        tap(a, "parking_entry");
        AutoCompleteTextView name = (AutoCompleteTextView) type(a, "parking_vehicle_name", "");
        // The saved name is the first suggestion in the entry form's vehicle name field.
        assertEquals("Toyota Axio", name.getAdapter().getItem(0));
        tap(a, "parking_settings");
        pressButtonExactly(a, "🚗 parking_vehicle_names");
        pressButtonExactly(a, "delete");
        // Deleting removes both the stored row and the listed name.
        waitFor(() -> rows("parking_vehicle_names").isEmpty() && !shows(a, "Toyota Axio"));
    }

    @Test
    public void j43_monthlyPass() throws Exception {
        lot();
        ParkingActivity a = hub("parking", ParkingActivity.class);
        tap(a, "parking_monthly");
        // The pass is for the current month, the yyyy-MM part of TODAY.
        String month = TODAY.substring(0, 7);
        type(a, "parking_vehicle_no", "DHA-9");
        type(a, "parking_monthly_fee", "3000");
        pressButtonExactly(a, "parking_monthly");
        waitToast("parking_monthly");
        waitText(a, "DHA-9 · " + month + " · ৳3,000 / ৳3,000");
        parked("DHA-9", 0, 150);   // a pass holder pays nothing
        assertEquals(0, ApiClient.getBlocking(ctx, "parking.php?action=lookup&ticket_no=P-0001").getJSONObject("entry").getDouble("total_amount"), 0);
    }

    @Test
    public void j44_parkingSettingsCard() throws Exception {
        ParkingActivity a = hub("parking", ParkingActivity.class);
        tap(a, "parking_settings");
        pressButtonExactly(a, "🅿️ parking_slots");
        waitFor(() -> !buttonsExactly(a, "parking_slot_add").isEmpty());
        tap(a, "parking_settings");
        pressButtonExactly(a, "🧾 receipt_settings");
        // The receipt settings entry leaves for the print settings screen.
        waitStarted(a, PrintSettingsActivity.class);
        // The token is read before logout so its server session can be checked afterwards.
        String token = Prefs.getApiToken(ctx);
        List<Button> out = buttonsExactly(a, "🚪 logout");
        // More than one logout button can exist, and the last one found is pressed.
        out.get(out.size() - 1).performClick();
        tapDialog(BUTTON_POSITIVE);
        waitStarted(a, LoginActivity.class);
        // Logging out removes the server session for that token.
        assertNull(api.store.session(token));
    }
}
