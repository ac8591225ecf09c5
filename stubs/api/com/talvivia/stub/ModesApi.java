/*
 * API stand-in, the bus, hospital, park and parking modes: bus.php, bus_public.php (the public
 * booking page a browser opens), hospital.php, park.php and parking.php, each one endpoint with an
 * ?action=. The money and time rules are ported from the app's BusCalc, HospitalCalc, ParkCalc and
 * ParkingFee (the stand-in does not call the app's classes).
 * Rows (per shop):
 *  bus_buses {name, reg_no, seat_capacity, layout_type, seats[seat_no]}, bus_routes {name, from_point, to_point,
 *  price}, bus_trips {bus_id, route_id, trip_date, departure_time, fare, status "scheduled"}, bus_counters {name,
 *  commission_pct}, bus_staff {kind "driver", name, mobile}, bus_bookings {pnr, ticket_no, trip_id, seats[{seat_no,
 *  price}], customer_name, customer_mobile, boarding_point, dropping_point, discount, total_amount, paid_amount,
 *  due_amount, counter_id, status "booked"|"cancelled", refund_amount, cancel_charge, cancelled_at},
 *  bus_payments {booking_id, counter_id, amount, payment_method, payment_date}, bus_parcels {tracking_no, ...},
 *  bus_counter_closes {counter_id, close_date, cash_total, commission}.
 *  hosp_patients {uhid, name, age, mobile}, hosp_doctors / hosp_beds {ward_id, bed_no, status} / hosp_lab_tests /
 *  hosp_emergency / hosp_ambulances / hosp_blood (group, units) / hosp_payments: server-side data the app never
 *  writes; hosp_wards {name, ward_type, bed_charge}, hosp_appointments, hosp_opd {fee}, hosp_prescriptions,
 *  hosp_admissions {admission_no, bed_id, admitted_at, status "admitted"}, hosp_lab_bookings {price, status, result}.
 *  park_rides {name, price, is_active}, park_tickets {ticket_no, ride_id, qty, total_amount, paid_amount, due_amount,
 *  change_amount, status "valid"|"used"}, park_settings {parts}.
 *  parking_slots {name, vehicle_type, is_active}, parking_entries {ticket_no, vehicle_no, slot_id, entry_at, exit_at
 *  ("" while parked), charges...}, parking_settings {first_hour_rate, extra_hour_rate, discount_amount, vat_percent,
 *  gate_no, emergency_contact}, parking_operators {user_id, user_name, gate_no, is_active}, parking_vehicle_names
 *  {name}, parking_monthly {vehicle_no, month, fee, paid}.
 */
package com.talvivia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talvivia.stub.ApiStub.PUBLIC;
import static com.talvivia.stub.ApiStub.owner;
import static com.talvivia.stub.ApiStub.row;
import static com.talvivia.stub.Figures.r2;

final class ModesApi {
    private ModesApi() {}

    static final List<String> LAYOUTS = Arrays.asList("2+2", "2+1", "sleeper", "double_decker");
    static final List<String> VEHICLES = Arrays.asList("car", "bike", "other");
    static final List<String> PARTS = Arrays.asList("both", "customer_only", "office_only");

    static void register(ApiStub s) {
        s.on("bus", ModesApi::bus);
        s.on("bus_public", PUBLIC, ModesApi::busPublic);
        s.on("hospital", ModesApi::hospital);
        s.on("park", ModesApi::park);
        s.on("parking", ModesApi::parking);
    }

    // ───── shared ─────

    static List<JSONObject> rows(ApiStub.Req r, String t) { return r.store.rows(r.shopId(), t); }

    static String need(ApiStub.Req r, String k, String what) throws ApiStub.Fail {
        String v = r.str(k).trim();
        if (v.isEmpty()) throw new ApiStub.Fail(what + " is required");
        return v;
    }

    static ApiStub.Fail unknown(ApiStub.Req r) { return new ApiStub.Fail(404, "unknown action " + r.str("action"), "NOT_FOUND"); }

    /** The next number of a shop's series: prefix + 4 digits (PK-0001). */
    static String serial(ApiStub.Req r, String table, String prefix) { return String.format(java.util.Locale.ROOT, "%s%04d", prefix, rows(r, table).size() + 1); }

    /** The day of a row's date field (no fallback: a blank field has no day). */
    static String day(JSONObject o, String k) { return Figures.day(o.optString(k, "")); }

    static boolean inRange(String d, String from, String to) { return !d.isEmpty() && d.compareTo(from) >= 0 && d.compareTo(to) <= 0; }

    static long ms(String ts) {
        LocalDateTime t = Figures.time(ts);
        return t == null ? System.currentTimeMillis() : t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static String ts(long ms) { return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(Store.TS); }

    // ═════════════════════ bus ═════════════════════

    static Object bus(ApiStub.Req r) throws Exception {
        switch (r.str("action")) {
            case "dashboard": return busDashboard(r);
            case "bookings": return busBookings(r);
            case "booking_get": return bookingGet(r);
            case "trips": return trips(r);
            case "trip_seats": return tripSeats(r);
            case "book": return book(r);
            case "booking_cancel": return bookingCancel(r);
            case "booking_pay": return bookingPay(r);
            case "bus_add": return busAdd(r);
            case "route_add": return routeAdd(r);
            case "trip_add": return tripAdd(r);
            case "counter_add": return counterAdd(r);
            case "counter_close": return counterClose(r);
            case "driver_add": return driverAdd(r);
            case "parcel_add": return parcelAdd(r);
            case "reports": return busReports(r);
            default: throw unknown(r);
        }
    }

    /** Seat numbers for a layout: rows of 4 (2+2) or 3 (2+1, sleeper berths) lettered A, B, ...; a double decker is L1.. then U1... */
    static JSONArray seatNos(String layout, int cap) {
        JSONArray a = new JSONArray();
        if ("double_decker".equals(layout)) {
            int lower = (cap + 1) / 2;
            for (int i = 1; i <= cap; i++) a.put(i <= lower ? "L" + i : "U" + (i - lower));
            return a;
        }
        int per = "2+2".equals(layout) ? 4 : 3;
        for (int i = 0; i < cap; i++) a.put((char) ('A' + (i / per) % 26) + String.valueOf(i % per + 1));
        return a;
    }

    static boolean live(JSONObject booking) { return "booked".equals(booking.optString("status")); }

    /** Seat numbers held by the trip's live bookings. */
    static List<String> taken(ApiStub.Req r, long tripId) {
        List<String> t = new ArrayList<>();
        for (JSONObject b : rows(r, "bus_bookings")) {
            if (b.optLong("trip_id") != tripId || !live(b)) continue;
            JSONArray s = b.optJSONArray("seats");
            for (int i = 0; s != null && i < s.length(); i++) t.add(s.optJSONObject(i).optString("seat_no"));
        }
        return t;
    }

    static JSONObject tripView(ApiStub.Req r, JSONObject t) throws Exception {
        JSONObject bus = r.store.find(r.shopId(), "bus_buses", t.optLong("bus_id"));
        JSONObject route = r.store.find(r.shopId(), "bus_routes", t.optLong("route_id"));
        int cap = bus == null ? 0 : bus.optInt("seat_capacity");
        return new JSONObject().put("id", t.getLong("id")).put("status", t.optString("status"))
                .put("bus_name", bus == null ? "" : bus.optString("name")).put("bus_reg_no", bus == null ? "" : bus.optString("reg_no"))
                .put("route_name", route == null ? "" : route.optString("name"))
                .put("from_point", route == null ? "" : route.optString("from_point"))
                .put("to_point", route == null ? "" : route.optString("to_point"))
                .put("trip_date", t.optString("trip_date")).put("departure_time", t.optString("departure_time"))
                .put("fare", t.optDouble("fare", 0)).put("seats_available", Math.max(0, cap - taken(r, t.getLong("id")).size()))
                .put("seat_capacity", cap);
    }

    static JSONObject bookingView(ApiStub.Req r, JSONObject b) throws Exception {
        JSONObject trip = r.store.find(r.shopId(), "bus_trips", b.optLong("trip_id"));
        JSONObject tv = trip == null ? new JSONObject() : tripView(r, trip);
        JSONObject v = ApiStub.copyAllBut(b, new JSONObject());
        return v.put("bus_name", tv.optString("bus_name", "")).put("bus_reg_no", tv.optString("bus_reg_no", ""))
                .put("from_point", tv.optString("from_point", "")).put("to_point", tv.optString("to_point", ""))
                .put("journey_date", tv.optString("trip_date", "")).put("departure_time", tv.optString("departure_time", ""));
    }

    static JSONArray named(List<JSONObject> list) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) a.put(new JSONObject().put("id", o.getLong("id")).put("name", o.optString("name")));
        return a;
    }

    /** Ticket money taken in the range (bookings and due collections). */
    static double collected(ApiStub.Req r, String from, String to, long counterId) {
        double sum = 0;
        for (JSONObject p : rows(r, "bus_payments"))
            if (inRange(day(p, "payment_date"), from, to) && (counterId == 0 || p.optLong("counter_id") == counterId)) sum += p.optDouble("amount", 0);
        return r2(sum);
    }

    static double refunded(ApiStub.Req r, String from, String to, long counterId) {
        double sum = 0;
        for (JSONObject b : rows(r, "bus_bookings"))
            if ("cancelled".equals(b.optString("status")) && inRange(day(b, "cancelled_at"), from, to)
                    && (counterId == 0 || b.optLong("counter_id") == counterId)) sum += b.optDouble("refund_amount", 0);
        return r2(sum);
    }

    static JSONObject busDashboard(ApiStub.Req r) throws Exception {
        String today = Store.today();
        int trips = 0, booked = 0, cap = 0, sales = 0;
        for (JSONObject t : rows(r, "bus_trips")) {
            if (!today.equals(t.optString("trip_date"))) continue;
            JSONObject v = tripView(r, t);
            trips++;
            cap += v.optInt("seat_capacity");
            booked += v.optInt("seat_capacity") - v.optInt("seats_available");
        }
        for (JSONObject b : rows(r, "bus_bookings")) if (live(b) && today.equals(day(b, "created_at"))) sales++;
        JSONObject d = new JSONObject().put("total_buses", rows(r, "bus_buses").size()).put("total_routes", rows(r, "bus_routes").size())
                .put("today_trips", trips).put("available_seats", cap - booked).put("booked_seats", booked)
                .put("today_revenue", collected(r, today, today, 0)).put("today_ticket_sales", sales);
        return new JSONObject().put("buses", named(rows(r, "bus_buses"))).put("routes", named(rows(r, "bus_routes")))
                .put("counters", named(rows(r, "bus_counters"))).put("dashboard", d);
    }

    /** Bookings sold on the day or travelling on it. */
    static JSONObject busBookings(ApiStub.Req r) throws Exception {
        String date = r.str("date").isEmpty() ? Store.today() : r.str("date");
        JSONArray out = new JSONArray();
        for (JSONObject b : rows(r, "bus_bookings")) {
            JSONObject v = bookingView(r, b);
            if (date.equals(day(b, "created_at")) || date.equals(v.optString("journey_date"))) out.put(v);
        }
        return new JSONObject().put("bookings", out);
    }

    /** The booking with this PNR or ticket number; none found is an empty answer (the screen says not found). */
    static JSONObject bookingGet(ApiStub.Req r) throws Exception {
        String pnr = need(r, "pnr", "pnr");
        for (JSONObject b : rows(r, "bus_bookings"))
            if (pnr.equalsIgnoreCase(b.optString("pnr")) || pnr.equalsIgnoreCase(b.optString("ticket_no")))
                return new JSONObject().put("booking", bookingView(r, b));
        return new JSONObject();
    }

    static JSONObject trips(ApiStub.Req r) throws Exception {
        String date = need(r, "date", "date");
        JSONArray out = new JSONArray();
        for (JSONObject t : rows(r, "bus_trips")) if (date.equals(t.optString("trip_date"))) out.put(tripView(r, t));
        return new JSONObject().put("trips", out);
    }

    static JSONObject tripSeats(ApiStub.Req r) throws Exception {
        JSONObject t = row(r, "bus_trips", r.num("trip_id"), "trip");
        JSONObject bus = row(r, "bus_buses", t.optLong("bus_id"), "bus");
        List<String> taken = taken(r, t.getLong("id"));
        JSONArray seats = new JSONArray(), nos = bus.optJSONArray("seats");
        for (int i = 0; nos != null && i < nos.length(); i++)
            seats.put(new JSONObject().put("seat_no", nos.getString(i)).put("price", t.optDouble("fare", 0))
                    .put("status", taken.contains(nos.getString(i)) ? "booked" : "available"));
        return new JSONObject().put("seats", seats);
    }

    static void payment(ApiStub.Req r, JSONObject b, double amount, String method) throws Exception {
        if (amount <= 0) return;
        r.store.insert(r.shopId(), "bus_payments", new JSONObject().put("booking_id", b.getLong("id"))
                .put("counter_id", b.optLong("counter_id")).put("amount", r2(amount)).put("payment_method", method)
                .put("payment_date", Store.today()));
    }

    static JSONObject book(ApiStub.Req r) throws Exception {
        JSONObject trip = row(r, "bus_trips", r.num("trip_id"), "trip");
        if (!"scheduled".equals(trip.optString("status"))) throw new ApiStub.Fail(409, "trip is not open for booking", "TRIP_CLOSED");
        JSONObject bus = row(r, "bus_buses", trip.optLong("bus_id"), "bus");
        JSONArray want = r.body.optJSONArray("seat_nos");
        if (want == null || want.length() == 0) throw new ApiStub.Fail("choose at least one seat");
        long counter = r.num("counter_id");
        if (counter != 0) row(r, "bus_counters", counter, "counter");
        List<String> taken = taken(r, trip.getLong("id")), all = new ArrayList<>();
        JSONArray nos = bus.optJSONArray("seats");
        for (int i = 0; nos != null && i < nos.length(); i++) all.add(nos.getString(i));
        JSONArray seats = new JSONArray();
        double sum = 0, fare = trip.optDouble("fare", 0);
        for (int i = 0; i < want.length(); i++) {
            String s = want.optString(i);
            if (!all.contains(s)) throw new ApiStub.Fail(404, "no seat " + s + " on this bus", "NOT_FOUND");
            if (taken.contains(s)) throw new ApiStub.Fail(409, "seat " + s + " is already booked", "SEAT_TAKEN");
            taken.add(s);
            seats.put(new JSONObject().put("seat_no", s).put("price", fare));
            sum += fare;
        }
        // BusCalc.total and BusCalc.due
        double total = r2(Math.max(0, sum - Math.max(0, r.dbl("discount"))));
        double paid = r2(Math.max(0, Math.min(r.dbl("paid_amount"), total)));
        JSONObject b = r.store.insert(r.shopId(), "bus_bookings", new JSONObject().put("id", r.store.nextId())
                .put("ticket_no", serial(r, "bus_bookings", "BT-")).put("trip_id", trip.getLong("id")).put("seats", seats)
                .put("customer_name", r.str("customer_name").trim()).put("customer_mobile", r.str("customer_mobile").trim())
                .put("boarding_point", r.str("boarding_point").trim()).put("dropping_point", r.str("dropping_point").trim())
                .put("discount", r2(sum - total)).put("total_amount", total).put("paid_amount", paid)
                .put("due_amount", r2(Math.max(0, total - paid))).put("payment_method", r.str("payment_method"))
                .put("counter_id", counter).put("status", "booked").put("refund_amount", 0).put("user_id", r.session.userId));
        b.put("pnr", String.format(java.util.Locale.ROOT, "PNR%06d", b.getLong("id")));
        payment(r, b, paid, r.str("payment_method"));
        return new JSONObject().put("booking", bookingView(r, b));
    }

    /** Hours from now until the trip leaves (its date at the departure time, or midnight when the time does not read). */
    static double hoursToDeparture(JSONObject trip) {
        LocalDate d;
        try { d = LocalDate.parse(trip.optString("trip_date")); } catch (Exception e) { return 0; }
        LocalTime t;
        try { t = LocalTime.parse(String.format(java.util.Locale.ROOT, "%5s", trip.optString("departure_time").trim()).replace(' ', '0')); }
        catch (Exception e) { t = LocalTime.MIDNIGHT; }
        return Duration.between(LocalDateTime.now(), d.atTime(t)).toMinutes() / 60.0;
    }

    /**
     * Cancels a booked ticket and frees its seats. The refund follows BusCalc: the charge rate by hours
     * before departure (chargeRate) is kept and the rest of what was paid is refunded (refundAmount).
     */
    static JSONObject bookingCancel(ApiStub.Req r) throws Exception {
        JSONObject b = row(r, "bus_bookings", r.num("booking_id"), "booking");
        if (!live(b)) throw new ApiStub.Fail(409, "booking is already " + b.optString("status"), "NOT_BOOKED");
        JSONObject trip = r.store.find(r.shopId(), "bus_trips", b.optLong("trip_id"));
        double hours = trip == null ? 0 : hoursToDeparture(trip);
        double rate = hours <= 0 ? 1.0 : hours > 24 ? 0.1 : 0.25;
        double paid = b.optDouble("paid_amount", 0);
        b.put("status", "cancelled").put("cancelled_at", Store.now()).put("due_amount", 0)
                .put("refund_amount", r2(Math.max(0, paid * (1.0 - rate)))).put("cancel_charge", r2(Math.max(0, paid * rate)));
        return new JSONObject().put("booking", bookingView(r, b));
    }

    static JSONObject bookingPay(ApiStub.Req r) throws Exception {
        JSONObject b = row(r, "bus_bookings", r.num("booking_id"), "booking");
        if (!live(b)) throw new ApiStub.Fail(409, "booking is " + b.optString("status"), "NOT_BOOKED");
        double amount = r2(r.dbl("amount")), due = b.optDouble("due_amount", 0);
        if (amount <= 0 || amount > due) throw new ApiStub.Fail("amount must be above 0 and at most the due " + due);
        b.put("paid_amount", r2(b.optDouble("paid_amount", 0) + amount)).put("due_amount", r2(Math.max(0, due - amount)));
        payment(r, b, amount, r.str("payment_method"));
        return new JSONObject().put("booking", bookingView(r, b));
    }

    static JSONObject busAdd(ApiStub.Req r) throws Exception {
        owner(r);
        String name = need(r, "name", "name");
        int cap = (int) r.num("seat_capacity");
        String layout = r.str("layout_type");
        if (cap <= 0) throw new ApiStub.Fail("seat capacity must be above 0");
        if (!LAYOUTS.contains(layout)) throw new ApiStub.Fail("unknown layout " + layout);
        return new JSONObject().put("bus", r.store.insert(r.shopId(), "bus_buses", new JSONObject().put("name", name)
                .put("reg_no", r.str("reg_no").trim()).put("seat_capacity", cap).put("layout_type", layout).put("seats", seatNos(layout, cap))));
    }

    static JSONObject routeAdd(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject o = new JSONObject().put("name", need(r, "name", "name")).put("from_point", need(r, "from_point", "from"))
                .put("to_point", need(r, "to_point", "to")).put("price", r2(r.dbl("price")));
        if (r.dbl("price") < 0) throw new ApiStub.Fail("fare cannot be negative");
        return new JSONObject().put("route", r.store.insert(r.shopId(), "bus_routes", o));
    }

    /** A trip without a fare of its own takes its route's fare. */
    static JSONObject tripAdd(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject bus = row(r, "bus_buses", r.num("bus_id"), "bus"), route = row(r, "bus_routes", r.num("route_id"), "route");
        String date = need(r, "trip_date", "date"), dep = need(r, "departure_time", "departure time");
        try { LocalDate.parse(date); } catch (Exception e) { throw new ApiStub.Fail("date must be YYYY-MM-DD"); }
        double fare = r.dbl("fare");
        if (fare < 0) throw new ApiStub.Fail("fare cannot be negative");
        JSONObject t = r.store.insert(r.shopId(), "bus_trips", new JSONObject().put("bus_id", bus.getLong("id"))
                .put("route_id", route.getLong("id")).put("trip_date", date).put("departure_time", dep)
                .put("fare", r2(fare > 0 ? fare : route.optDouble("price", 0))).put("status", "scheduled"));
        return new JSONObject().put("trip", tripView(r, t));
    }

    static JSONObject counterAdd(ApiStub.Req r) throws Exception {
        owner(r);
        double pct = r.dbl("commission_pct");
        if (pct < 0) throw new ApiStub.Fail("commission cannot be negative");
        return new JSONObject().put("counter", r.store.insert(r.shopId(), "bus_counters",
                new JSONObject().put("name", need(r, "name", "name")).put("commission_pct", pct)));
    }

    /**
     * Closes a counter's day: the cash it took (bookings and collections) less the refunds of its
     * cancelled tickets; its commission is BusCalc.commission of the takings.
     */
    static JSONObject counterClose(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject c = row(r, "bus_counters", r.num("counter_id"), "counter");
        String date = need(r, "close_date", "date");
        for (JSONObject x : rows(r, "bus_counter_closes"))
            if (x.optLong("counter_id") == c.getLong("id") && date.equals(x.optString("close_date")))
                throw new ApiStub.Fail(409, "this counter is already closed for " + date, "ALREADY_CLOSED");
        double taken = collected(r, date, date, c.getLong("id"));
        double pct = Math.min(100, c.optDouble("commission_pct", 0));
        double commission = pct <= 0 ? 0 : r2(taken * pct / 100.0);
        double cash = r2(taken - refunded(r, date, date, c.getLong("id")));
        r.store.insert(r.shopId(), "bus_counter_closes", new JSONObject().put("counter_id", c.getLong("id")).put("close_date", date)
                .put("collected", taken).put("cash_total", cash).put("commission", commission).put("closed_by", r.session.userId));
        return new JSONObject().put("cash_total", cash).put("collected", taken).put("commission", commission);
    }

    static JSONObject driverAdd(ApiStub.Req r) throws Exception {
        owner(r);
        String kind = r.str("kind").isEmpty() ? "driver" : r.str("kind");
        return new JSONObject().put("staff", r.store.insert(r.shopId(), "bus_staff", new JSONObject().put("kind", kind)
                .put("name", need(r, "name", "name")).put("mobile", r.str("mobile").trim())));
    }

    static JSONObject parcelAdd(ApiStub.Req r) throws Exception {
        double charge = r2(r.dbl("charge")), paid = r2(r.dbl("paid_amount"));
        if (charge < 0 || paid < 0) throw new ApiStub.Fail("amounts cannot be negative");
        JSONObject p = new JSONObject().put("sender_name", need(r, "sender_name", "sender")).put("receiver_name", need(r, "receiver_name", "receiver"))
                .put("charge", charge).put("paid_amount", Math.min(paid, charge)).put("due_amount", r2(Math.max(0, charge - paid)))
                .put("tracking_no", serial(r, "bus_parcels", "PCL-")).put("status", "booked");
        return new JSONObject().put("parcel", r.store.insert(r.shopId(), "bus_parcels", p));
    }

    static JSONObject busReports(ApiStub.Req r) throws Exception {
        String from = need(r, "from", "from"), to = need(r, "to", "to");
        return new JSONObject().put("report", new JSONObject().put("revenue", collected(r, from, to, 0)).put("refunds", refunded(r, from, to, 0)));
    }

    /** The public booking page: the shop's upcoming trips with their free seats, as plain HTML. */
    static Object busPublic(ApiStub.Req r) throws Exception {
        long shopId = r.num("shop");
        JSONObject shop = r.store.shop(shopId);
        if (shop == null) return html(404, "<h1>Not found</h1><p>No such operator.</p>");
        if (!r.store.isPaid(shopId)) return html(403, "<h1>" + Figures.xml(shop.optString("name")) + "</h1><p>Online booking is not available.</p>");
        Store.Session own = new Store.Session("", shop.optLong("owner_id"), shopId);
        ApiStub.Req q = new ApiStub.Req("GET", r.host, "bus", r.store);
        q.session = own;
        StringBuilder sb = new StringBuilder("<h1>").append(Figures.xml(shop.optString("name"))).append("</h1><table>")
                .append("<tr><th>Date</th><th>Time</th><th>Route</th><th>Bus</th><th>Fare</th><th>Seats left</th></tr>");
        String today = Store.today();
        for (JSONObject t : rows(q, "bus_trips")) {
            JSONObject v = tripView(q, t);
            if (!"scheduled".equals(v.optString("status")) || v.optString("trip_date").compareTo(today) < 0) continue;
            sb.append("<tr><td>").append(Figures.xml(v.optString("trip_date"))).append("</td><td>").append(Figures.xml(v.optString("departure_time")))
                    .append("</td><td>").append(Figures.xml(v.optString("from_point"))).append(" → ").append(Figures.xml(v.optString("to_point")))
                    .append("</td><td>").append(Figures.xml(v.optString("bus_name"))).append("</td><td>").append(String.format(java.util.Locale.ROOT, "%.2f", v.optDouble("fare")))
                    .append("</td><td>").append(v.optInt("seats_available")).append("</td></tr>");
        }
        return html(200, sb.append("</table>").toString());
    }

    static ApiStub.Raw html(int status, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Bus tickets</title></head><body>" + body + "</body></html>";
        return new ApiStub.Raw(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
    }

    // ═════════════════════ hospital ═════════════════════

    static Object hospital(ApiStub.Req r) throws Exception {
        switch (r.str("action")) {
            case "dashboard": return hospDashboard(r);
            case "patients_search": return patientsSearch(r);
            case "patient_add": return patientAdd(r);
            case "appointment_book": return appointmentBook(r);
            case "opd_add": return opdAdd(r);
            case "prescription_add": return prescriptionAdd(r);
            case "ward_add": return wardAdd(r);
            case "admit": return admit(r);
            case "lab_book": return labBook(r);
            default: throw unknown(r);
        }
    }

    /** A patient by row id or UHID (the form's field takes either). */
    static JSONObject patient(ApiStub.Req r) throws ApiStub.Fail {
        String id = need(r, "patient_id", "patient id");
        for (JSONObject p : rows(r, "hosp_patients"))
            if (id.equals(String.valueOf(p.optLong("id"))) || id.equalsIgnoreCase(p.optString("uhid"))) return p;
        throw new ApiStub.Fail(404, "no patient " + id, "NOT_FOUND");
    }

    static JSONObject doctor(ApiStub.Req r) throws ApiStub.Fail { return row(r, "hosp_doctors", r.num("doctor_id"), "doctor"); }

    static String nameOf(ApiStub.Req r, String table, long id) {
        JSONObject o = r.store.find(r.shopId(), table, id);
        return o == null ? "" : o.optString("name", "");
    }

    /** HospitalCalc.bedTotal of one admission, up to its discharge or now. */
    static double bedCharge(ApiStub.Req r, JSONObject adm) {
        JSONObject bed = r.store.find(r.shopId(), "hosp_beds", adm.optLong("bed_id"));
        JSONObject ward = bed == null ? null : r.store.find(r.shopId(), "hosp_wards", bed.optLong("ward_id"));
        double daily = ward == null ? 0 : ward.optDouble("bed_charge", 0);
        long start = ms(adm.optString("admitted_at")), end = adm.optString("discharged_at", "").isEmpty() ? System.currentTimeMillis() : ms(adm.optString("discharged_at"));
        long secs = (end - start) / 1000L;
        long days = secs <= 0 ? 1 : Math.max(1, (secs + 86399) / 86400);
        return r2(days * Math.max(0, daily));
    }

    static JSONObject hospDashboard(ApiStub.Req r) throws Exception {
        String today = Store.today();
        JSONArray doctors = new JSONArray(), appts = new JSONArray(), wards = new JSONArray(), beds = new JSONArray(), tests = new JSONArray(),
                labs = new JSONArray(), emergency = new JSONArray(), ambulances = new JSONArray();
        for (JSONObject d : rows(r, "hosp_doctors"))
            doctors.put(new JSONObject().put("id", d.getLong("id")).put("name", d.optString("name")).put("specialization", d.optString("specialization", ""))
                    .put("visit_fee", d.optDouble("visit_fee", 0)).put("is_available", d.optInt("is_available", 1)));
        int todayAppts = 0;
        for (JSONObject a : rows(r, "hosp_appointments")) {
            if (!today.equals(a.optString("appt_date"))) continue;
            todayAppts++;
            appts.put(new JSONObject().put("serial_no", a.optInt("serial_no")).put("token_no", a.optString("token_no"))
                    .put("patient_name", nameOf(r, "hosp_patients", a.optLong("patient_id"))).put("doctor_name", nameOf(r, "hosp_doctors", a.optLong("doctor_id")))
                    .put("appt_time", a.optString("appt_time")).put("status", a.optString("status")));
        }
        int total = 0, occupied = 0;
        for (JSONObject w : rows(r, "hosp_wards")) {
            int n = 0, occ = 0;
            for (JSONObject b : rows(r, "hosp_beds")) if (b.optLong("ward_id") == w.getLong("id")) { n++; if (!"available".equals(b.optString("status"))) occ++; }
            wards.put(new JSONObject().put("name", w.optString("name")).put("bed_charge", w.optDouble("bed_charge", 0)).put("beds_total", n).put("beds_occupied", occ));
        }
        for (JSONObject b : rows(r, "hosp_beds")) {
            total++;
            if (!"available".equals(b.optString("status"))) occupied++;
            beds.put(new JSONObject().put("id", b.getLong("id")).put("status", b.optString("status", "available"))
                    .put("ward_name", nameOf(r, "hosp_wards", b.optLong("ward_id"))).put("bed_no", b.optString("bed_no")));
        }
        for (JSONObject t : rows(r, "hosp_lab_tests"))
            tests.put(new JSONObject().put("id", t.getLong("id")).put("name", t.optString("name")).put("price", t.optDouble("price", 0)));
        double services = 0, todayRevenue = 0;
        for (JSONObject l : rows(r, "hosp_lab_bookings")) {
            services += l.optDouble("price", 0);
            if (today.equals(l.optString("booking_date"))) todayRevenue += l.optDouble("price", 0);
            labs.put(new JSONObject().put("test_name", nameOf(r, "hosp_lab_tests", l.optLong("test_id")))
                    .put("patient_name", nameOf(r, "hosp_patients", l.optLong("patient_id"))).put("status", l.optString("status"))
                    .put("is_abnormal", l.optInt("is_abnormal", 0)).put("result", l.optString("result", "")));
        }
        for (JSONObject o : rows(r, "hosp_opd")) {
            services += o.optDouble("fee", 0);
            if (today.equals(day(o, "created_at"))) todayRevenue += o.optDouble("fee", 0);
        }
        double bedTotal = 0;
        for (JSONObject a : rows(r, "hosp_admissions")) bedTotal += bedCharge(r, a);
        int active = 0;
        for (JSONObject e : rows(r, "hosp_emergency")) {
            if ("closed".equals(e.optString("status"))) continue;
            active++;
            emergency.put(new JSONObject().put("patient_name", e.optString("patient_name", "")).put("case_type", e.optString("case_type", ""))
                    .put("severity", e.optString("severity", "")));
        }
        for (JSONObject a : rows(r, "hosp_ambulances"))
            ambulances.put(new JSONObject().put("vehicle_no", a.optString("vehicle_no", "")).put("driver_name", a.optString("driver_name", ""))
                    .put("is_available", a.optInt("is_available", 1)));
        JSONObject blood = new JSONObject();
        for (JSONObject b : rows(r, "hosp_blood")) blood.put(b.optString("group"), blood.optInt(b.optString("group"), 0) + b.optInt("units", 0));
        double paid = 0;
        for (JSONObject p : rows(r, "hosp_payments")) paid += p.optDouble("amount", 0);
        double bill = r2(Math.max(0, r2(bedTotal)) + Math.max(0, r2(services)));
        JSONObject d = new JSONObject().put("total_patients", rows(r, "hosp_patients").size()).put("total_doctors", rows(r, "hosp_doctors").size())
                .put("today_appointments", todayAppts).put("available_beds", total - occupied).put("total_beds", total)
                .put("bed_occupancy_pct", total <= 0 ? 0.0 : r2(occupied * 100.0 / total)).put("emergency_active", active)
                .put("today_revenue", r2(todayRevenue));
        return new JSONObject().put("dashboard", d).put("doctors", doctors).put("appointments", appts).put("wards", wards).put("beds", beds)
                .put("lab_tests", tests).put("lab_bookings", labs).put("emergency", emergency).put("ambulances", ambulances).put("blood_stock", blood)
                .put("billing", new JSONObject().put("total", bill).put("paid", r2(paid)).put("due", r2(Math.max(0, bill - paid))));
    }

    static JSONObject patientsSearch(ApiStub.Req r) throws Exception {
        String q = need(r, "q", "search text").toLowerCase();
        JSONArray out = new JSONArray();
        for (JSONObject p : rows(r, "hosp_patients"))
            if (p.optString("name").toLowerCase().contains(q) || p.optString("mobile").contains(q) || p.optString("uhid").toLowerCase().contains(q))
                out.put(new JSONObject().put("id", p.getLong("id")).put("uhid", p.optString("uhid")).put("name", p.optString("name")).put("mobile", p.optString("mobile")));
        return new JSONObject().put("patients", out);
    }

    static JSONObject patientAdd(ApiStub.Req r) throws Exception {
        String age = r.str("age").trim();
        if (!age.isEmpty() && !age.matches("\\d{1,3}")) throw new ApiStub.Fail("age must be a whole number");
        JSONObject p = new JSONObject().put("id", r.store.nextId()).put("name", need(r, "name", "name")).put("age", age).put("mobile", r.str("mobile").trim());
        p.put("uhid", "UH-" + p.getLong("id"));
        return new JSONObject().put("patient", r.store.insert(r.shopId(), "hosp_patients", p));
    }

    /** Serial numbers run per doctor and day; the token is the doctor's row id and the serial (D1007-02). */
    static JSONObject appointmentBook(ApiStub.Req r) throws Exception {
        JSONObject p = patient(r), d = doctor(r);
        String date = need(r, "appt_date", "date");
        int serial = 1;
        for (JSONObject a : rows(r, "hosp_appointments")) if (a.optLong("doctor_id") == d.getLong("id") && date.equals(a.optString("appt_date"))) serial++;
        JSONObject a = r.store.insert(r.shopId(), "hosp_appointments", new JSONObject().put("patient_id", p.getLong("id")).put("doctor_id", d.getLong("id"))
                .put("appt_date", date).put("appt_time", r.str("appt_time").trim()).put("serial_no", serial)
                .put("token_no", String.format(java.util.Locale.ROOT, "D%d-%02d", d.getLong("id"), serial)).put("status", "scheduled"));
        return new JSONObject().put("appointment", a);
    }

    /** A visit bills the doctor's visit fee. */
    static JSONObject opdAdd(ApiStub.Req r) throws Exception {
        JSONObject p = patient(r), d = doctor(r);
        return new JSONObject().put("visit", r.store.insert(r.shopId(), "hosp_opd", new JSONObject().put("patient_id", p.getLong("id"))
                .put("doctor_id", d.getLong("id")).put("bp", r.str("bp").trim()).put("symptoms", r.str("symptoms").trim())
                .put("diagnosis", r.str("diagnosis").trim()).put("fee", d.optDouble("visit_fee", 0))));
    }

    static JSONObject prescriptionAdd(ApiStub.Req r) throws Exception {
        JSONObject p = patient(r), d = doctor(r);
        JSONArray items = r.body.optJSONArray("items"), keep = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null && !it.optString("medicine_name", "").trim().isEmpty())
                keep.put(new JSONObject().put("medicine_name", it.optString("medicine_name").trim()).put("dosage", it.optString("dosage", "").trim()));
        }
        if (keep.length() == 0) throw new ApiStub.Fail("a medicine is required");
        return new JSONObject().put("prescription", r.store.insert(r.shopId(), "hosp_prescriptions", new JSONObject()
                .put("patient_id", p.getLong("id")).put("doctor_id", d.getLong("id")).put("items", keep)));
    }

    static JSONObject wardAdd(ApiStub.Req r) throws Exception {
        owner(r);
        String name = need(r, "name", "ward name"), charge = r.str("bed_charge").trim();
        double c;
        try { c = charge.isEmpty() ? 0 : Double.parseDouble(charge); } catch (Exception e) { throw new ApiStub.Fail("bed charge must be a number"); }
        if (c < 0) throw new ApiStub.Fail("bed charge cannot be negative");
        for (JSONObject w : rows(r, "hosp_wards")) if (name.equalsIgnoreCase(w.optString("name"))) throw new ApiStub.Fail(409, "ward " + name + " exists", "DUPLICATE");
        return new JSONObject().put("ward", r.store.insert(r.shopId(), "hosp_wards", new JSONObject().put("name", name)
                .put("ward_type", r.str("ward_type").isEmpty() ? "general" : r.str("ward_type")).put("bed_charge", r2(c))));
    }

    static JSONObject admit(ApiStub.Req r) throws Exception {
        JSONObject p = patient(r), d = doctor(r), bed = row(r, "hosp_beds", r.num("bed_id"), "bed");
        if (!"available".equals(bed.optString("status", "available"))) throw new ApiStub.Fail(409, "bed is not free", "BED_TAKEN");
        for (JSONObject a : rows(r, "hosp_admissions"))
            if (a.optLong("patient_id") == p.getLong("id") && "admitted".equals(a.optString("status")))
                throw new ApiStub.Fail(409, "patient is already admitted", "ADMITTED");
        String no = serial(r, "hosp_admissions", "ADM-");
        bed.put("status", "occupied");
        r.store.insert(r.shopId(), "hosp_admissions", new JSONObject().put("admission_no", no).put("patient_id", p.getLong("id"))
                .put("doctor_id", d.getLong("id")).put("bed_id", bed.getLong("id")).put("admitted_at", Store.now()).put("status", "admitted"));
        return new JSONObject().put("admission_no", no);
    }

    static JSONObject labBook(ApiStub.Req r) throws Exception {
        JSONObject p = patient(r), t = row(r, "hosp_lab_tests", r.num("test_id"), "test");
        return new JSONObject().put("booking", r.store.insert(r.shopId(), "hosp_lab_bookings", new JSONObject().put("patient_id", p.getLong("id"))
                .put("test_id", t.getLong("id")).put("booking_date", need(r, "booking_date", "date")).put("price", t.optDouble("price", 0))
                .put("status", "pending").put("is_abnormal", 0).put("result", "")));
    }

    // ═════════════════════ park ═════════════════════

    static Object park(ApiStub.Req r) throws Exception {
        switch (r.str("action")) {
            case "live": return parkLive(r);
            case "ticket_issue": return ticketIssue(r);
            case "verify": return parkVerify(r);
            case "ride_add": return rideAdd(r);
            case "tickets": return parkTickets(r);
            case "settings_save": return parkSettingsSave(r);
            default: throw unknown(r);
        }
    }

    static JSONObject settings(ApiStub.Req r, String table, JSONObject defaults) {
        List<JSONObject> l = rows(r, table);
        if (l.isEmpty()) r.store.insert(r.shopId(), table, defaults);
        return l.get(0);
    }

    static JSONObject parkSettings(ApiStub.Req r) throws Exception { return settings(r, "park_settings", new JSONObject().put("parts", "both")); }

    static String parts(ApiStub.Req r) throws Exception { return parkSettings(r).optString("parts", "both"); }

    /**
     * The parts setting hides the office (customer_only) or the customer part (office_only) from the
     * counter staff; the owner keeps the office part, where the rides and this setting are.
     */
    static JSONObject parkLive(ApiStub.Req r) throws Exception {
        String today = Store.today(), parts = parts(r);
        JSONArray active = new JSONArray(), all = new JSONArray();
        for (JSONObject x : rows(r, "park_rides")) {
            JSONObject v = new JSONObject().put("id", x.getLong("id")).put("name", x.optString("name")).put("price", x.optDouble("price", 0));
            if (x.optInt("is_active", 1) == 1) active.put(v);
            all.put(new JSONObject(v.toString()).put("is_active", x.optInt("is_active", 1)));
        }
        int count = 0;
        double revenue = 0;
        for (JSONObject t : rows(r, "park_tickets")) if (today.equals(day(t, "created_at"))) { count++; revenue += t.optDouble("total_amount", 0); }
        JSONObject d = new JSONObject().put("show_office", r.isOwner() || !"customer_only".equals(parts)).put("show_customer", !"office_only".equals(parts))
                .put("dashboard", new JSONObject().put("active_rides", active.length()).put("tickets_today", count).put("revenue_today", r2(revenue)))
                .put("active_rides", active);
        if (r.isOwner()) d.put("rides", all).put("settings", new JSONObject().put("parts", parts));
        return d;
    }

    static JSONObject ticketView(JSONObject t) throws Exception { return ApiStub.copyAllBut(t, new JSONObject()); }

    /** ParkCalc: total = qty × price; what is paid above the total is change, what is short is due. */
    static JSONObject ticketIssue(ApiStub.Req r) throws Exception {
        JSONObject ride = row(r, "park_rides", r.num("ride_id"), "ride");
        if (ride.optInt("is_active", 1) != 1) throw new ApiStub.Fail(409, "ride is closed", "RIDE_CLOSED");
        long qty = r.num("qty");
        if (qty < 1) throw new ApiStub.Fail("quantity must be at least 1");
        double paid = r.dbl("paid");
        if (paid < 0) throw new ApiStub.Fail("paid cannot be negative");
        double total = r2(qty * Math.max(0, ride.optDouble("price", 0)));
        JSONObject t = r.store.insert(r.shopId(), "park_tickets", new JSONObject().put("ticket_no", serial(r, "park_tickets", "PK-"))
                .put("ride_id", ride.getLong("id")).put("ride_name", ride.optString("name")).put("qty", qty).put("unit_price", ride.optDouble("price", 0))
                .put("total_amount", total).put("paid_amount", r2(Math.min(paid, total))).put("due_amount", r2(Math.max(0, total - paid)))
                .put("change_amount", r2(Math.max(0, paid - total))).put("customer_name", r.str("customer_name").trim())
                .put("payment_method", r.str("payment_method")).put("status", "valid").put("user_id", r.session.userId));
        return new JSONObject().put("ticket", ticketView(t));
    }

    /** The first verify of a valid ticket passes (verified, shown as it was) and uses it up; a used ticket answers verified false. */
    static JSONObject parkVerify(ApiStub.Req r) throws Exception {
        String no = need(r, "ticket_no", "ticket number");
        for (JSONObject t : rows(r, "park_tickets")) {
            if (!no.equalsIgnoreCase(t.optString("ticket_no"))) continue;
            boolean ok = "valid".equals(t.optString("status"));
            JSONObject seen = ticketView(t);
            if (ok) t.put("status", "used").put("verified_at", Store.now());
            return new JSONObject().put("ticket", seen).put("verified", ok);
        }
        throw new ApiStub.Fail(404, "no ticket " + no, "NOT_FOUND");
    }

    static JSONObject rideAdd(ApiStub.Req r) throws Exception {
        owner(r);
        String name = need(r, "name", "ride name"), price = need(r, "price", "price");
        double p;
        try { p = Double.parseDouble(price); } catch (Exception e) { throw new ApiStub.Fail("price must be a number"); }
        if (p < 0) throw new ApiStub.Fail("price cannot be negative");
        return new JSONObject().put("ride", r.store.insert(r.shopId(), "park_rides", new JSONObject().put("name", name).put("price", r2(p)).put("is_active", 1)));
    }

    static JSONObject parkTickets(ApiStub.Req r) throws Exception {
        String from = need(r, "from", "from"), to = need(r, "to", "to");
        JSONArray out = new JSONArray();
        double revenue = 0;
        List<JSONObject> l = rows(r, "park_tickets");
        for (int i = l.size() - 1; i >= 0; i--) {
            JSONObject t = l.get(i);
            if (!inRange(day(t, "created_at"), from, to)) continue;
            revenue += t.optDouble("total_amount", 0);
            out.put(ticketView(t));
        }
        return new JSONObject().put("count", out.length()).put("revenue", r2(revenue)).put("tickets", out);
    }

    static JSONObject parkSettingsSave(ApiStub.Req r) throws Exception {
        owner(r);
        String p = r.str("parts");
        if (!PARTS.contains(p)) throw new ApiStub.Fail("parts must be one of " + PARTS);
        parkSettings(r).put("parts", p);
        return new JSONObject().put("settings", new JSONObject().put("parts", p));
    }

    // ═════════════════════ parking ═════════════════════

    static Object parking(ApiStub.Req r) throws Exception {
        switch (r.str("action")) {
            case "live": return parkingLive(r);
            case "lookup": return lookup(r);
            case "entry": return entry(r);
            case "exit": return exit(r, false);
            case "lost_ticket": return exit(r, true);
            case "history": return parkingHistory(r);
            case "slot_add": return slotAdd(r);
            case "slot_delete": return slotDelete(r);
            case "settings_save": return parkingSettingsSave(r);
            case "operator_add": return operatorAdd(r);
            case "operator_create": return operatorCreate(r);
            case "vehicle_names": return vehicleNames(r);
            case "vehicle_name_add": return vehicleNameAdd(r);
            case "vehicle_name_delete": return vehicleNameDelete(r);
            case "monthly_add": return monthlyAdd(r);
            default: throw unknown(r);
        }
    }

    static JSONObject pset(ApiStub.Req r) throws Exception {
        return settings(r, "parking_settings", new JSONObject().put("first_hour_rate", 0.0).put("extra_hour_rate", 0.0).put("discount_amount", 0.0)
                .put("vat_percent", 0.0).put("gate_no", "").put("emergency_contact", ""));
    }

    static String typeLabel(String t) { return "bike".equals(t) ? "Bike" : "car".equals(t) ? "Car" : "Other"; }

    static boolean open(JSONObject e) { return e.optString("exit_at", "").isEmpty(); }

    static boolean occupied(ApiStub.Req r, long slotId) {
        for (JSONObject e : rows(r, "parking_entries")) if (open(e) && e.optLong("slot_id") == slotId) return true;
        return false;
    }

    static boolean monthlyPass(ApiStub.Req r, String vehicleNo, String month) {
        for (JSONObject m : rows(r, "parking_monthly"))
            if (vehicleNo.equalsIgnoreCase(m.optString("vehicle_no")) && month.equals(m.optString("month"))) return true;
        return false;
    }

    /**
     * ParkingFee.feeBreakdown from the entry time to exitMs: the first started hour at the first-hour
     * rate, each further started hour at the extra rate, the settings' discount (plus any discount given
     * at the exit) taken off up to the base, then VAT on the rest. A vehicle with a monthly pass for
     * the month pays nothing.
     */
    static JSONObject charges(ApiStub.Req r, JSONObject e, long exitMs, double extraDiscount) throws Exception {
        JSONObject s = pset(r);
        long entryMs = ms(e.optString("entry_at")), diff = exitMs - entryMs;
        long secs = diff / 1000L, hours = secs <= 0 ? 0 : (secs + 3599L) / 3600L;
        double first = s.optDouble("first_hour_rate", 0), extraRate = s.optDouble("extra_hour_rate", 0);
        JSONObject f = new JSONObject().put("duration_minutes", diff <= 0 ? 0 : diff / 60000L).put("started_hours", hours);
        if (hours <= 0 || (first <= 0 && extraRate <= 0) || monthlyPass(r, e.optString("vehicle_no"), ts(exitMs).substring(0, 7)))
            return f.put("first_hour_charge", 0.0).put("extra_charge", 0.0).put("discount", 0.0).put("vat_amount", 0.0).put("total_amount", 0.0);
        double firstCharge = r2(first), extra = r2((hours - 1) * Math.max(0, extraRate));
        double base = r2(firstCharge + Math.max(0, extra));
        double discount = r2(Math.min(Math.max(0, s.optDouble("discount_amount", 0) + Math.max(0, extraDiscount)), base));
        double vat = r2((base - discount) * Math.max(0, s.optDouble("vat_percent", 0)) / 100.0);
        return f.put("first_hour_charge", firstCharge).put("extra_charge", Math.max(0, extra)).put("discount", discount)
                .put("vat_amount", vat).put("total_amount", r2(base - discount + vat));
    }

    /** An entry as the screens read it; an open one carries its charges up to now. */
    static JSONObject entryView(ApiStub.Req r, JSONObject e) throws Exception {
        JSONObject v = ApiStub.copyAllBut(e, new JSONObject(), "exit_at");
        if (!open(e)) return v.put("exit_at", e.getString("exit_at"));
        return ApiStub.copyAllBut(charges(r, e, System.currentTimeMillis(), 0), v);
    }

    static JSONObject parkingLive(ApiStub.Req r) throws Exception {
        String today = Store.today();
        int parked = 0, entered = 0, exited = 0;
        double fees = 0;
        JSONArray live = new JSONArray(), free = new JSONArray(), names = new JSONArray(), slots = new JSONArray();
        for (JSONObject e : rows(r, "parking_entries")) {
            if (today.equals(day(e, "entry_at"))) entered++;
            if (open(e)) { parked++; live.put(entryView(r, e)); }
            else if (today.equals(day(e, "exit_at"))) { exited++; fees += e.optDouble("total_amount", 0); }
        }
        for (JSONObject s : rows(r, "parking_slots")) {
            JSONObject v = new JSONObject().put("id", s.getLong("id")).put("name", s.optString("name"));
            if (s.optInt("is_active", 1) == 1 && !occupied(r, s.getLong("id"))) free.put(v);
            slots.put(new JSONObject(v.toString()).put("vehicle_type", s.optString("vehicle_type")).put("vehicle_type_label", typeLabel(s.optString("vehicle_type")))
                    .put("is_active", s.optInt("is_active", 1)));
        }
        for (JSONObject n : rows(r, "parking_vehicle_names")) names.put(n.optString("name"));
        JSONObject d = new JSONObject().put("dashboard", new JSONObject().put("parked_now", parked).put("entered_today", entered)
                .put("exited_today", exited).put("fees_today", r2(fees))).put("vehicle_names", names).put("live", live).put("free_slots", free);
        if (!r.isOwner()) return d;
        JSONArray ops = new JSONArray(), staff = new JSONArray(), monthly = new JSONArray();
        List<Long> opIds = new ArrayList<>();
        for (JSONObject o : rows(r, "parking_operators")) {
            opIds.add(o.optLong("user_id"));
            ops.put(new JSONObject().put("user_id", o.optLong("user_id")).put("user_name", o.optString("user_name")).put("gate_no", o.optString("gate_no"))
                    .put("is_active", o.optInt("is_active", 1)));
        }
        for (JSONObject u : r.store.users())
            if (u.optLong("shop_id") == r.shopId() && !"owner".equals(u.optString("role")) && !opIds.contains(u.optLong("id")))
                staff.put(new JSONObject().put("id", u.optLong("id")).put("name", u.optString("name")));
        for (JSONObject m : rows(r, "parking_monthly")) monthly.put(ApiStub.copyAllBut(m, new JSONObject()));
        return d.put("slots", slots).put("settings", ApiStub.copyAllBut(pset(r), new JSONObject(), "id", "created_at"))
                .put("operators", ops).put("staff", staff).put("monthly", monthly);
    }

    static JSONObject byTicket(ApiStub.Req r, String no) throws ApiStub.Fail {
        for (JSONObject e : rows(r, "parking_entries")) if (no.equalsIgnoreCase(e.optString("ticket_no"))) return e;
        throw new ApiStub.Fail(404, "no ticket " + no, "NOT_FOUND");
    }

    static JSONObject lookup(ApiStub.Req r) throws Exception {
        return new JSONObject().put("entry", entryView(r, byTicket(r, need(r, "ticket_no", "ticket number"))));
    }

    /** The operator's gate when the signed-in user is an operator with one, else the shop's gate. */
    static String gate(ApiStub.Req r) throws Exception {
        for (JSONObject o : rows(r, "parking_operators"))
            if (o.optLong("user_id") == r.session.userId && !o.optString("gate_no").isEmpty()) return o.optString("gate_no");
        return pset(r).optString("gate_no", "");
    }

    static JSONObject entry(ApiStub.Req r) throws Exception {
        String no = need(r, "vehicle_no", "vehicle number"), type = r.str("vehicle_type");
        if (!VEHICLES.contains(type)) throw new ApiStub.Fail("vehicle type must be one of " + VEHICLES);
        JSONObject slot = row(r, "parking_slots", r.num("slot_id"), "slot");
        if (slot.optInt("is_active", 1) != 1) throw new ApiStub.Fail(409, "slot is closed", "SLOT_CLOSED");
        if (occupied(r, slot.getLong("id"))) throw new ApiStub.Fail(409, "slot " + slot.optString("name") + " is taken", "SLOT_TAKEN");
        for (JSONObject e : rows(r, "parking_entries"))
            if (open(e) && no.equalsIgnoreCase(e.optString("vehicle_no"))) throw new ApiStub.Fail(409, no + " is already parked", "PARKED");
        JSONObject e = r.store.insert(r.shopId(), "parking_entries", new JSONObject().put("ticket_no", serial(r, "parking_entries", "P-"))
                .put("vehicle_no", no).put("vehicle_name", r.str("vehicle_name").trim()).put("vehicle_type", type).put("vehicle_type_label", typeLabel(type))
                .put("slot_id", slot.getLong("id")).put("slot_name", slot.optString("name")).put("customer_name", r.str("customer_name").trim())
                .put("customer_phone", r.str("customer_phone").trim()).put("entry_at", Store.now()).put("gate_no", gate(r))
                .put("operator_id", r.session.userId).put("operator_name", r.userName()).put("emergency_contact", pset(r).optString("emergency_contact", "")));
        return new JSONObject().put("entry", entryView(r, e));
    }

    /**
     * Closes a parked entry. A lost ticket is charged for at least one full day (24 started hours)
     * and paid in full; a normal exit takes the given discount and the paid amount (the total when
     * none is given), which may not be short of the total.
     */
    static JSONObject exit(ApiStub.Req r, boolean lost) throws Exception {
        JSONObject e = row(r, "parking_entries", r.num("entry_id"), "entry");
        if (!open(e)) throw new ApiStub.Fail(409, e.optString("ticket_no") + " has already exited", "EXITED");
        long now = System.currentTimeMillis();
        double discount = lost ? 0 : r.dbl("discount");
        if (discount < 0) throw new ApiStub.Fail("discount cannot be negative");
        JSONObject c = charges(r, e, lost ? Math.max(now, ms(e.optString("entry_at")) + 24L * 3600_000L) : now, discount);
        double total = c.getDouble("total_amount");
        double paid = !lost && r.body.has("paid") ? r2(r.dbl("paid")) : total;
        if (paid < total) throw new ApiStub.Fail("paid " + paid + " is less than the total " + total);
        ApiStub.copyAllBut(c, e);
        e.put("duration_minutes", Math.max(0, (now - ms(e.optString("entry_at"))) / 60000L));
        e.put("exit_at", ts(now)).put("paid_amount", paid).put("change_amount", r2(paid - total))
                .put("payment_method", lost ? "নগদ" : r.str("payment_method")).put("receipt_no", String.format(java.util.Locale.ROOT, "R-%04d", countExited(r) + 1))
                .put("cashier_id", r.session.userId).put("cashier_name", r.userName()).put("lost_ticket", lost);
        return new JSONObject().put("entry", entryView(r, e));
    }

    static int countExited(ApiStub.Req r) {
        int n = 0;
        for (JSONObject e : rows(r, "parking_entries")) if (!e.optString("receipt_no", "").isEmpty()) n++;
        return n;
    }

    /** Entries that left in the range, newest first, with their fees. */
    static JSONObject parkingHistory(ApiStub.Req r) throws Exception {
        String from = need(r, "from", "from"), to = need(r, "to", "to");
        JSONArray out = new JSONArray();
        double fees = 0;
        List<JSONObject> l = rows(r, "parking_entries");
        for (int i = l.size() - 1; i >= 0; i--) {
            JSONObject e = l.get(i);
            if (open(e) || !inRange(day(e, "exit_at"), from, to)) continue;
            fees += e.optDouble("total_amount", 0);
            out.put(entryView(r, e));
        }
        return new JSONObject().put("count", out.length()).put("fees", r2(fees)).put("entries", out);
    }

    static JSONObject slotAdd(ApiStub.Req r) throws Exception {
        owner(r);
        String name = need(r, "name", "slot name"), type = r.str("vehicle_type");
        if (!VEHICLES.contains(type)) throw new ApiStub.Fail("vehicle type must be one of " + VEHICLES);
        for (JSONObject s : rows(r, "parking_slots"))
            if (s.optInt("is_active", 1) == 1 && name.equalsIgnoreCase(s.optString("name"))) throw new ApiStub.Fail(409, "slot " + name + " exists", "DUPLICATE");
        return new JSONObject().put("slot", r.store.insert(r.shopId(), "parking_slots", new JSONObject().put("name", name).put("vehicle_type", type).put("is_active", 1)));
    }

    /** A slot is closed, not removed: its past entries keep their slot. */
    static JSONObject slotDelete(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject s = row(r, "parking_slots", r.num("slot_id"), "slot");
        if (occupied(r, s.getLong("id"))) throw new ApiStub.Fail(409, "a vehicle is parked in " + s.optString("name"), "SLOT_TAKEN");
        s.put("is_active", 0);
        return null;
    }

    static JSONObject parkingSettingsSave(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject s = pset(r);
        for (String k : new String[]{"first_hour_rate", "extra_hour_rate", "discount_amount", "vat_percent"}) {
            if (r.dbl(k) < 0) throw new ApiStub.Fail(k + " cannot be negative");
            s.put(k, r2(r.dbl(k)));
        }
        s.put("gate_no", r.str("gate_no").trim()).put("emergency_contact", r.str("emergency_contact").trim());
        return new JSONObject().put("settings", s);
    }

    static void addOperator(ApiStub.Req r, JSONObject u, String gate) throws Exception {
        for (JSONObject o : rows(r, "parking_operators"))
            if (o.optLong("user_id") == u.optLong("id")) throw new ApiStub.Fail(409, u.optString("name") + " is already an operator", "DUPLICATE");
        r.store.insert(r.shopId(), "parking_operators", new JSONObject().put("user_id", u.optLong("id")).put("user_name", u.optString("name"))
                .put("gate_no", gate).put("is_active", 1));
    }

    static JSONObject operatorAdd(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject u = r.store.user(r.num("user_id"));
        if (u == null || u.optLong("shop_id") != r.shopId() || "owner".equals(u.optString("role"))) throw new ApiStub.Fail(404, "no such staff member", "NOT_FOUND");
        addOperator(r, u, "");
        return null;
    }

    /** A new staff account that can sign in, with the ticked permissions (sales always) and its gate. */
    static JSONObject operatorCreate(ApiStub.Req r) throws Exception {
        owner(r);
        String name = need(r, "name", "name"), mobile = need(r, "mobile", "mobile"), pin = r.str("pin").trim();
        if (pin.length() < 6) throw new ApiStub.Fail("PIN must be 6+ characters");
        CoreApi.mobileFree(r.store, mobile);
        JSONArray perms = r.body.optJSONArray("permissions"), keep = new JSONArray().put("sales");
        for (int i = 0; perms != null && i < perms.length(); i++) if (!"sales".equals(perms.optString(i))) keep.put(perms.optString(i));
        long id = r.store.nextId();
        JSONObject u = new JSONObject().put("id", id).put("name", name).put("mobile", mobile).put("pin", pin).put("role", "staff")
                .put("shop_id", r.shopId()).put("permissions", keep).put("designation", r.str("designation").trim()).put("salary", 0)
                .put("is_active", true).put("created_at", Store.now());
        r.store.users.put(id, u);
        addOperator(r, u, r.str("gate_no").trim());
        return new JSONObject().put("user", CoreApi.publicUser(u));
    }

    static JSONObject vehicleNames(ApiStub.Req r) throws Exception {
        owner(r);
        return new JSONObject().put("vehicle_names", named(rows(r, "parking_vehicle_names")));
    }

    static JSONObject vehicleNameAdd(ApiStub.Req r) throws Exception {
        owner(r);
        String name = need(r, "name", "name");
        for (JSONObject n : rows(r, "parking_vehicle_names"))
            if (name.equalsIgnoreCase(n.optString("name"))) throw new ApiStub.Fail(409, name + " is already listed", "DUPLICATE");
        r.store.insert(r.shopId(), "parking_vehicle_names", new JSONObject().put("name", name));
        return null;
    }

    static JSONObject vehicleNameDelete(ApiStub.Req r) throws Exception {
        owner(r);
        if (!r.store.remove(r.shopId(), "parking_vehicle_names", r.num("id"))) throw new ApiStub.Fail(404, "name not found", "NOT_FOUND");
        return null;
    }

    static JSONObject monthlyAdd(ApiStub.Req r) throws Exception {
        owner(r);
        String no = need(r, "vehicle_no", "vehicle number"), month = r.str("month");
        if (!month.matches("\\d{4}-(0[1-9]|1[0-2])")) throw new ApiStub.Fail("month must be YYYY-MM");
        double fee = r.dbl("fee"), paid = r.dbl("paid");
        if (fee < 0 || paid < 0) throw new ApiStub.Fail("amounts cannot be negative");
        if (monthlyPass(r, no, month)) throw new ApiStub.Fail(409, no + " already has a pass for " + month, "DUPLICATE");
        return new JSONObject().put("pass", r.store.insert(r.shopId(), "parking_monthly", new JSONObject().put("vehicle_no", no).put("month", month)
                .put("fee", r2(fee)).put("paid", r2(Math.min(paid, fee)))));
    }
}
