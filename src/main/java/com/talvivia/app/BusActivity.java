/*
 * Runs the bus ticketing screen against the bus.php actions. A dashboard request fills the screen
 * with mode tiles, a summary card and a set of named sections, and most other actions send one
 * request and then reload that dashboard. Trip search leads to loadSeats, which stores the chosen
 * trip and its seats in fields that showBookingForm and its book button share; a successful
 * booking prints a ticket. A PNR can be typed or returned by a scanner activity through
 * onActivityResult, and both paths end in verifyBooking. Owner-only sections add buses, routes,
 * trips, counters and drivers, and their spinners use the buses, routes and counters lists kept
 * from the last dashboard.
 */
package com.talvivia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds its views into the inherited body. Uses scaffold, showProgress, hideProgress, toast,
 * markSection, showSection, openSection and sectionViews, which are inherited from BaseActivity.
 */
public class BusActivity extends BaseActivity {

    /**
     * Holds all dynamic content. render and every section builder add views to it, and render
     * clears it on each dashboard load.
     */
    private LinearLayout content;
    /**
     * Read once in onCreate. It decides whether render builds the owner tiles and the owner
     * sections.
     */
    private boolean isOwner;
    /**
     * Today as yyyy-MM-dd, computed once in onCreate, so it stays the creation day if the screen
     * lives past midnight. It is the default date for search, new trips and reports, and the fixed
     * date for the bookings list and counter close.
     */
    private String today;

    /**
     * The trip picked from the search results. loadSeats sets it only after its seat request
     * succeeds, so showBookingForm can read it without a null check.
     */
    private JSONObject selTrip;
    /**
     * Seat objects for selTrip, each read for seat_no, price and status. loadSeats replaces a
     * missing array with an empty one, so this is never null.
     */
    private JSONArray selSeats = new JSONArray();

    /**
     * Set only by addVerifyCard and null until the verify section is built, which is why
     * verifyBooking checks it before writing.
     */
    private TextView verifyResult;
    /**
     * Has the same lifetime as verifyResult. onActivityResult writes a scanned code into it only
     * when it exists.
     */
    private EditText verifyEt;
    /** Set by onActivityResult before a scanned lookup, so the resume that follows keeps its result. */
    private boolean scanReturn;

    /**
     * Request code matched in onActivityResult, so the scanner reply is told apart from any other
     * activity result.
     */
    private static final int REQ_SCAN_TICKET = 9001;
    /**
     * render replaces these three lists from each dashboard response and falls back to empty
     * arrays, so the spinner loops in the owner cards never meet null.
     */
    private JSONArray buses = new JSONArray();
    private JSONArray routes = new JSONArray();
    private JSONArray counters = new JSONArray();

    /**
     * Encodes user-typed values for query strings. For example, "A B" becomes "A+B" and a
     * yyyy-MM-dd date passes unchanged. If encoding throws, the raw text is returned.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Sets the title bar through scaffold, reads the owner flag and fixes today. Locale.US keeps
     * the date digits ASCII whatever the device language. It then attaches content to body and
     * starts the first dashboard load. content must be attached before loadDashboard, because
     * every path of that method writes into content.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold("\uD83D\uDE8C " + Lang.t(this, "bus_title"), true, false);
        isOwner = Prefs.isOwner(this);
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        body.addView(content);
        loadDashboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // content stays empty until the first dashboard reply renders, so the resume that follows
        // onCreate normally starts no second request. The exception is when the offline message
        // was already added. Later resumes refresh the data, except the one right after a scan,
        // which would wipe the scanned booking.
        if (content != null && content.getChildCount() > 0 && !scanReturn) {
            loadDashboard();
        }
        scanReturn = false;
    }

    /**
     * The offline check runs first, so no request is sent without a network, and its message
     * replaces whatever was shown. On a non-200 code or a missing body, the error text replaces
     * the content; an empty line is used when err is null. Otherwise render rebuilds everything.
     * The cached flag is not used.
     */
    private void loadDashboard() {
        if (!ApiClient.isOnline(this)) {
            content.removeAllViews();
            content.addView(Ui.tv(this, Lang.t(this, "internet_needed"), 15,
                    Ui.RED, false));
            return;
        }
        showProgress(Lang.t(this, "loading"));
        ApiClient.getWithCode(this, "bus.php?action=dashboard", (code, res, err, cached) -> {
            hideProgress();
            if (code != 200 || res == null) {
                content.removeAllViews();
                content.addView(Ui.tv(this, err == null ? "" : err, 15, Ui.RED, false));
                return;
            }
            render(res);
        });
    }

    /**
     * Rebuilds the whole screen from one dashboard response. Any open booking form, search results
     * or half-typed input are lost on every reload, including the reloads after a booking or an
     * add.
     */
    private void render(JSONObject res) {
        content.removeAllViews();
        // Old section registrations are cleared here, because markSection below registers all
        // sections again for the fresh views.
        sectionViews.clear();
        addReceiptSettingsButton(content);
        addLogoutButton(content);

        // Tile order here sets the order on screen. Owner tiles sit between bookings and parcels.
        // receiptVerifyTile and the v351HubTiles entries always come last.
        java.util.List<ModeTile> tiles = new java.util.ArrayList<>();
        tiles.add(new ModeTile("\uD83C\uDFAB", Lang.t(this, "bus_verify"), () -> showSection("verify")));
        tiles.add(new ModeTile("\uD83D\uDD0D", Lang.t(this, "bus_search"), () -> showSection("search")));
        tiles.add(new ModeTile("\uD83D\uDCCB", Lang.t(this, "bus_booking"), () -> showSection("bookings")));
        if (isOwner) {
            tiles.add(new ModeTile("\uD83D\uDE8C", Lang.t(this, "bus_buses"), () -> showSection("buses")));
            tiles.add(new ModeTile("\uD83D\uDEE3\uFE0F", Lang.t(this, "bus_routes"), () -> showSection("routes")));
            tiles.add(new ModeTile("\uD83D\uDE8C", Lang.t(this, "bus_trips"), () -> showSection("trips")));
            tiles.add(new ModeTile("\uD83C\uDFEA", Lang.t(this, "bus_counters"), () -> showSection("counters")));
            tiles.add(new ModeTile("\uD83D\uDC68\u200D\u2708\uFE0F", Lang.t(this, "bus_drivers"), () -> showSection("drivers")));
        }
        tiles.add(new ModeTile("\uD83D\uDCE6", Lang.t(this, "bus_parcels"), () -> showSection("parcels")));
        tiles.add(new ModeTile("\uD83D\uDCCA", Lang.t(this, "bus_reports"), () -> showSection("reports")));
        tiles.add(receiptVerifyTile());
        tiles.addAll(v351HubTiles());
        addModeTiles(content, tiles.toArray(new ModeTile[0]));

        // These lists are assigned before the sections are registered, so any card builder that
        // reads buses, routes or counters sees this response. A missing key becomes an empty array
        // instead of null.
        buses = res.optJSONArray("buses");
        if (buses == null) buses = new JSONArray();
        routes = res.optJSONArray("routes");
        if (routes == null) routes = new JSONArray();
        counters = res.optJSONArray("counters");
        if (counters == null) counters = new JSONArray();

        // The summary card is built only when the response has a dashboard object. Every count and
        // amount in it defaults to 0 when absent.
        JSONObject d = res.optJSONObject("dashboard");
        if (d != null) {
            LinearLayout card = Ui.card(this);
            card.addView(Ui.tv(this, "\uD83D\uDE8C " + Lang.t(this, "bus_dashboard"), 15, Ui.INK, true));
            card.addView(Ui.tv(this,
                    Lang.t(this, "bus_buses") + ": " + d.optInt("total_buses", 0)
                            + " \u00B7 " + Lang.t(this, "bus_routes") + ": " + d.optInt("total_routes", 0)
                            + " \u00B7 " + Lang.t(this, "bus_trips") + ": " + d.optInt("today_trips", 0),
                    14, Ui.INK, false));
            // Occupancy passes the booked seats and, as capacity, the sum of available and booked
            // seats. For example, 30 booked and 10 available give 30 of 40.
            card.addView(Ui.tv(this,
                    Lang.t(this, "bus_available") + ": " + d.optInt("available_seats", 0)
                            + " \u00B7 " + Lang.t(this, "bus_booked") + ": " + d.optInt("booked_seats", 0)
                            + " \u00B7 " + Lang.t(this, "bus_occupancy") + ": "
                            + BusCalc.occupancyPct(d.optInt("booked_seats", 0),
                            d.optInt("available_seats", 0) + d.optInt("booked_seats", 0)) + "%",
                    14, Ui.INK, false));
            card.addView(Ui.tv(this,
                    Lang.t(this, "today_collection_title") + ": " + Ui.money(d.optDouble("today_revenue", 0))
                            + " \u00B7 " + Lang.t(this, "bus_booked") + ": " + d.optInt("today_ticket_sales", 0),
                    14, Ui.INK, false));
            Button lnk = Ui.btn(this, "\uD83C\uDF10 " + Lang.t(this, "bus_online_link"), false);
            lnk.setOnClickListener(v -> {
                try {
                    // A trailing api/ is stripped from the base address, so the public booking
                    // page is opened from the site root with the shop id appended (0 when the
                    // stored shop has no id). Any failure, such as no app able to open the link,
                    // ends in a toast instead of a crash.
                    String base = "https://ticketing.example/api/".replaceAll("api/$", "");
                    String url = base + "bus_public.php?shop=" + Prefs.getShop(this).optLong("id", 0);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Throwable ex) {
                    toastLong(Lang.t(this, "link_open_failed"));
                }
            });
            card.addView(lnk);
            content.addView(card);
            content.addView(Ui.spacer(this, 10));
        }

        // Each section is registered under the key its tile passes to showSection. Owner sections
        // are registered only for owners, which matches the owner tiles above.
        markSection(content, "search", () -> addTripSearch());
        markSection(content, "verify", () -> addVerifyCard());
        markSection(content, "bookings", () -> addTodayBookings());
        if (isOwner) {
            markSection(content, "buses", () -> addBusCard());
            markSection(content, "routes", () -> addRouteCard());
            markSection(content, "trips", () -> addTripCard());
            markSection(content, "counters", () -> addCounterCard());
            markSection(content, "drivers", () -> addDriverCard());
        }
        markSection(content, "parcels", () -> addParcelCard());
        markSection(content, "reports", () -> addReportCard());
        // Shows the section named by the inherited openSection. This call must come after all
        // markSection calls so the target is registered.
        showSection(openSection);
    }

    /**
     * Acts only on this screen's scan request, and only with RESULT_OK and non-null data. A
     * missing or blank scan_code is ignored. The trimmed code goes into the PNR box when the
     * verify card exists and is then looked up, so scanning and typing end in the same
     * verifyBooking call.
     */
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_SCAN_TICKET || res != RESULT_OK || data == null) return;
        String code = data.getStringExtra("scan_code");
        if (code == null || code.trim().isEmpty()) return;
        if (verifyEt != null) verifyEt.setText(code.trim());
        scanReturn = true;
        verifyBooking(code.trim());
    }

    // \u2500\u2500 Section: Verify PNR \u2500\u2500

    private void addVerifyCard() {
        // Builds the PNR card: a weighted text field, a verify button and a scan button in one
        // row, then the result text that verifyBooking fills.
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this, "\uD83C\uDFAB " + Lang.t(this, "bus_verify"), 15, Ui.INK, true));
        l.addView(Ui.tv(this, Lang.t(this, "bus_verify_hint"), 13, Ui.MUTED, false));

        LinearLayout row = Ui.row(this);
        verifyEt = Ui.et(this, "PNR");
        // Zero width with weight 1 lets the PNR field take whatever row width the two buttons
        // leave.
        verifyEt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(verifyEt);

        Button btn = Ui.btn(this, Lang.t(this, "bus_verify"), true);
        btn.setOnClickListener(v -> {
            String pnr = verifyEt.getText().toString().trim();
            // Empty input sends nothing, and any previous result stays shown.
            if (pnr.isEmpty()) return;
            verifyBooking(pnr);
        });
        row.addView(btn);

        Button sc = Ui.btn(this, "\uD83D\uDCF7 " + Lang.t(this, "scan_qr"), false);
        // Launching with REQ_SCAN_TICKET is what lets onActivityResult recognise the reply.
        sc.setOnClickListener(v -> startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN_TICKET));
        row.addView(sc);
        l.addView(row);
        // Starts empty. verifyBooking later writes either the booking summary or the not-found
        // text here.
        verifyResult = Ui.tv(this, "", 14, Ui.INK, false);
        l.addView(verifyResult);
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Looks up the PNR with booking_get. Transport or status errors only show a toast and leave
     * the previous result text. A reply without a booking object counts as not found. A found
     * booking is written as five lines: ticket and PNR; customer and mobile; bus, registration and
     * route; date, time and seats; then total, paid and status.
     */
    private void verifyBooking(String pnr) {
        if (pnr == null || pnr.isEmpty()) return;
        showProgress(Lang.t(this, "loading"));
        ApiClient.getWithCode(this, "bus.php?action=booking_get&pnr=" + enc(pnr), (code, res, err, cached) -> {
            hideProgress();
            if (code != 200 || res == null) {
                toast(err == null ? "" : err);
                return;
            }
            JSONObject b = res.optJSONObject("booking");
            if (b == null) {
                if (verifyResult != null) {
                    verifyResult.setText(Lang.t(this, "bus_verify_not_found"));
                    // showSection brings the verify card into view. This matters when the lookup
                    // came from a scan while another section was open.
                    showSection("verify");
                }
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("\uD83C\uDFAB ").append(b.optString("ticket_no", ""))
                    .append(" \u00B7 PNR ").append(b.optString("pnr", "")).append("\n");
            sb.append(b.optString("customer_name", "")).append(" \u00B7 ")
                    .append(b.optString("customer_mobile", "")).append("\n");
            sb.append(b.optString("bus_name", "")).append(" (")
                    .append(b.optString("bus_reg_no", "")).append(") \u00B7 ")
                    .append(b.optString("from_point", "")).append(" \u2192 ")
                    .append(b.optString("to_point", "")).append("\n");
            sb.append(b.optString("journey_date", "")).append(" ")
                    .append(b.optString("departure_time", "")).append(" \u00B7 ")
                    .append(Lang.t(this, "bus_seats")).append(": ")
                    .append(seatNos(b.optJSONArray("seats"))).append("\n");
            sb.append(Lang.t(this, "total_lbl")).append(": ")
                    .append(Ui.money(b.optDouble("total_amount", 0))).append(" \u00B7 ")
                    .append(Lang.t(this, "paid_lbl")).append(": ")
                    .append(Ui.money(b.optDouble("paid_amount", 0))).append(" \u00B7 ")
                    .append(Lang.t(this, "bus_status")).append(": ").append(b.optString("status", ""));
            if (verifyResult != null) {
                verifyResult.setText(sb.toString());
            }
            // Called whether or not verifyResult exists. The found case always switches to the
            // verify section.
            showSection("verify");
        });
    }

    /**
     * Joins seat_no values with a comma and space, so seats A1 and A2 give "A1, A2". A null or
     * empty array gives an empty string.
     */
    private String seatNos(JSONArray arr) {
        if (arr == null || arr.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            if (i > 0) sb.append(", ");
            JSONObject s = arr.optJSONObject(i);
            if (s != null) sb.append(s.optString("seat_no", ""));
        }
        return sb.toString();
    }

    // \u2500\u2500 Section: Trip search \u2500\u2500

    private void addTripSearch() {
        // Builds the search form with the date prefilled to today. All three fields must be
        // filled. Only the date goes to the server; from and to filter the returned trips locally
        // in showTrips.
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this, Lang.t(this, "bus_search"), 15, Ui.INK, true));
        final EditText from = Ui.et(this, Lang.t(this, "bus_from"));
        l.addView(from);
        final EditText to = Ui.et(this, Lang.t(this, "bus_to"));
        l.addView(to);
        final EditText date = Ui.et(this, "YYYY-MM-DD");
        date.setText(today);
        l.addView(date);
        Button search = Ui.btn(this, Lang.t(this, "bus_search"), true);
        search.setOnClickListener(v -> {
            String f = from.getText().toString().trim();
            String t = to.getText().toString().trim();
            String d = date.getText().toString().trim();
            if (f.isEmpty() || t.isEmpty() || d.isEmpty()) return;
            showProgress(Lang.t(this, "loading"));
            ApiClient.getWithCode(this, "bus.php?action=trips&date=" + enc(d), (code, res, err, cached) -> {
                hideProgress();
                if (code != 200 || res == null) {
                    toast(err == null ? "" : err);
                    return;
                }
                // The filter strings were read from the form at click time, so later edits do not
                // change these results.
                showTrips(res.optJSONArray("trips"), f, t);
            });
        });
        l.addView(search);
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Appends a new result card below the existing content on every search, rather than replacing
     * earlier results. A trip is listed only when its from_point and to_point contain the typed
     * text and its status is exactly scheduled. The match is case-sensitive: typing ab matches a
     * point named xaby but not Ab.
     */
    private void showTrips(JSONArray arr, String from, String to) {
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this, Lang.t(this, "bus_trips"), 15, Ui.INK, true));
        if (arr == null || arr.length() == 0) {
            // When the reply has no trips, the card shows the parking_empty text instead of rows.
            l.addView(Ui.tv(this, Lang.t(this, "parking_empty"), 14, Ui.MUTED, false));
            content.addView(l);
            content.addView(Ui.spacer(this, 10));
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject t = arr.optJSONObject(i);
            if (t == null) continue;
            // Trips that fail the text or status check are skipped silently, so the card can end
            // up with only its header even when the server returned trips.
            if (!t.optString("from_point", "").contains(from)
                    || !t.optString("to_point", "").contains(to)
                    || !"scheduled".equals(t.optString("status", ""))) continue;
            LinearLayout row = Ui.row(this);
            TextView tvv = Ui.tv(this,
                    t.optString("bus_name", "") + " \u00B7 " + t.optString("route_name", "")
                            + "\n" + t.optString("departure_time", "")
                            + " \u00B7 " + Ui.money(t.optDouble("fare", 0))
                            + " \u00B7 " + Lang.t(this, "bus_available") + ": "
                            + t.optInt("seats_available", 0), 14, Ui.INK, false);
            tvv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(tvv);
            Button book = Ui.btn(this, Lang.t(this, "bus_seats"), true);
            // The trip object is captured final per loop pass, so each button opens its own trip's
            // seats.
            book.setOnClickListener(v -> loadSeats(t));
            row.addView(book);
            l.addView(row);
        }
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    // \u2500\u2500 Booking form \u2500\u2500

    private void loadSeats(final JSONObject trip) {
        // Fetches the seat map for the trip id, sending 0 if the trip has none. The shared trip
        // and seat state are replaced only after a successful reply, so a failed request keeps any
        // earlier state. Each new form starts with no seat ticked.
        showProgress(Lang.t(this, "loading"));
        ApiClient.getWithCode(this, "bus.php?action=trip_seats&trip_id=" + trip.optInt("id", 0),
                (code, res, err, cached) -> {
            hideProgress();
            if (code != 200 || res == null) {
                toast(err == null ? "" : err);
                return;
            }
            selTrip = trip;
            selSeats = res.optJSONArray("seats");
            if (selSeats == null) selSeats = new JSONArray();
            showBookingForm();
        });
    }

    /**
     * Appends a booking card for selTrip with a seat grid, customer fields, amount fields and a
     * counter picker. The book button then builds the request from this form's own trip and seat
     * selection.
     */
    private void showBookingForm() {
        final JSONObject trip = selTrip;
        final List<String> seatNos = new ArrayList<>();
        final Map<String, Double> seatPrices = new LinkedHashMap<>();
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this,
                Lang.t(this, "bus_book") + " \u2014 " + selTrip.optString("bus_name", "")
                        + " \u00B7 " + selTrip.optString("departure_time", ""), 15, Ui.INK, true));

        LinearLayout seatGrid = new LinearLayout(this);
        seatGrid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        int col = 0;
        for (int i = 0; i < selSeats.length(); i++) {
            final JSONObject s = selSeats.optJSONObject(i);
            if (s == null) continue;
            // Seats are placed four per row. col counts only non-null seats, so null entries leave
            // no gap: six seats give a row of four and a row of two. col starts at 0, so a row
            // always exists before the first addView.
            if (col % 4 == 0) {
                row = Ui.row(this);
                seatGrid.addView(row);
            }
            col++;
            final String seatNo = s.optString("seat_no", "");
            final double price = s.optDouble("price", 0);
            final String seatStatus = s.optString("status", "");
            final CheckBox chk = new CheckBox(this);
            chk.setText(seatNo + " " + Ui.money(price));
            // Only seats whose status is exactly available are enabled. The others show their
            // status in place of the price and cannot be ticked.
            chk.setEnabled("available".equals(seatStatus));
            if (!"available".equals(seatStatus)) {
                chk.setText(seatNo + " (" + seatStatus + ")");
            }
            // Ticking adds the seat to both the ordered list and the price map. Unticking removes
            // it from both by value, so the two stay in step.
            chk.setOnCheckedChangeListener((cv, checked) -> {
                if (checked) {
                    seatNos.add(seatNo);
                    seatPrices.put(seatNo, price);
                } else {
                    seatNos.remove(seatNo);
                    seatPrices.remove(seatNo);
                }
            });
            row.addView(chk);
        }
        l.addView(seatGrid);

        final EditText customer = Ui.et(this, Lang.t(this, "parking_customer"));
        l.addView(customer);
        final EditText mobile = Ui.et(this, Lang.t(this, "ax_69de6b47"));
        mobile.setHint(Lang.t(this, "ax_69de6b47"));
        l.addView(mobile);
        // Boarding and dropping points default to the trip's endpoints but stay editable.
        final EditText boarding = Ui.et(this, Lang.t(this, "bus_from"));
        boarding.setText(selTrip.optString("from_point", ""));
        l.addView(boarding);
        final EditText dropping = Ui.et(this, Lang.t(this, "bus_to"));
        dropping.setText(selTrip.optString("to_point", ""));
        l.addView(dropping);
        final EditText discount = Ui.etNum(this, Lang.t(this, "parking_discount"));
        l.addView(discount);
        final EditText paid = Ui.etNum(this, Lang.t(this, "parking_paid"));
        l.addView(paid);

        // Index 0 is a dash placeholder mapped to id 0, so by default no counter is chosen. cNames
        // and cIds are filled together, so a spinner position indexes both lists.
        final Spinner cSp = new Spinner(this);
        final List<String> cNames = new ArrayList<>();
        final List<Integer> cIds = new ArrayList<>();
        cNames.add("—");
        cIds.add(0);
        for (int i = 0; i < counters.length(); i++) {
            JSONObject c = counters.optJSONObject(i);
            if (c != null) { cNames.add(c.optString("name", "")); cIds.add(c.optInt("id", 0)); }
        }
        cSp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, cNames));
        l.addView(cSp);

        Button book = Ui.btn(this, Lang.t(this, "bus_book"), true);
        book.setOnClickListener(v -> {
            // At least one seat must be ticked. The toast reuses the seats label as its prompt.
            if (seatNos.isEmpty()) {
                toast(Lang.t(this, "bus_seats"));
                return;
            }
            // Prices follow the tick order of seatNos. For example, ticking B2 at 500 and then
            // A1 at 450 gives {500, 450}.
            double[] prices = new double[seatNos.size()];
            for (int i = 0; i < seatNos.size(); i++) {
                prices[i] = seatPrices.get(seatNos.get(i));
            }
            double disc = 0;
            // A blank or non-numeric discount counts as 0 before BusCalc.total combines it with
            // the seat prices.
            try { disc = Double.parseDouble(discount.getText().toString().trim()); } catch (Exception e) { disc = 0; }
            double total = BusCalc.total(prices, disc);
            String paidStr = paid.getText().toString().trim();
            Double pa = null;
            try {
                if (!paidStr.isEmpty()) pa = Double.parseDouble(paidStr);
            } catch (Exception e) {
                pa = null;
            }
            // A blank or unreadable paid amount falls back to the total from BusCalc.total.
            // Leaving the field empty therefore books the ticket as fully paid.
            if (pa == null) pa = total;
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try {
                // Seat numbers are sent in tick order and the payment method is a fixed string.
                // counter_id is 0 when the placeholder entry is selected.
                body.put("trip_id", trip.optInt("id", 0));
                JSONArray sn = new JSONArray();
                for (String s2 : seatNos) sn.put(s2);
                body.put("seat_nos", sn);
                body.put("customer_name", customer.getText().toString().trim());
                body.put("customer_mobile", mobile.getText().toString().trim());
                body.put("boarding_point", boarding.getText().toString().trim());
                body.put("dropping_point", dropping.getText().toString().trim());
                body.put("discount", disc);
                body.put("paid_amount", pa);
                body.put("payment_method", "\u09a8\u0997\u09a6");
                body.put("counter_id", cIds.get(cSp.getSelectedItemPosition()));
            } catch (Exception ignored) {
            }
            // On success, the returned booking is toasted with its PNR and printed, and then the
            // dashboard reloads. The reload rebuilds the screen and removes this form. If the
            // reply has no booking object, only the reload happens.
            ApiClient.postWithCode(this, "bus.php?action=book", body, (code, res, err, cached) -> {
                hideProgress();
                if (code != 200 || res == null) {
                    toast(err == null ? "" : err);
                    return;
                }
                JSONObject b = res.optJSONObject("booking");
                if (b != null) {
                    toast(Lang.t(this, "bus_booked_ok") + " \u2014 " + b.optString("pnr", ""));
                    printTicket(b);
                }
                loadDashboard();
            });
        });
        l.addView(book);
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    // \u2500\u2500 Today's bookings \u2500\u2500

    private void addTodayBookings() {
        // Adds the card at once with only its header; rows are added later in the callback. A
        // failed request leaves just the header and shows no toast.
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this, Lang.t(this, "bus_booking") + " \u2014 " + today, 15, Ui.INK, true));
        showProgress(Lang.t(this, "loading"));
        // today is already yyyy-MM-dd, so it is sent without encoding.
        ApiClient.getWithCode(this, "bus.php?action=bookings&date=" + today, (code, res, err, cached) -> {
            hideProgress();
            if (code != 200 || res == null) return;
            JSONArray arr = res.optJSONArray("bookings");
            if (arr == null || arr.length() == 0) {
                l.addView(Ui.tv(this, Lang.t(this, "parking_empty"), 14, Ui.MUTED, false));
                return;
            }
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject b = arr.optJSONObject(i);
                if (b == null) continue;
                LinearLayout row = Ui.row(this);
                TextView tvv = Ui.tv(this,
                        b.optString("pnr", "") + " \u00B7 " + b.optString("customer_name", "")
                                + " \u00B7 " + b.optString("bus_name", "") + " "
                                + b.optString("departure_time", "")
                                + "\n" + Ui.money(b.optDouble("total_amount", 0))
                                + " \u00B7 " + b.optString("status", ""), 14, Ui.INK, false);
                tvv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(tvv);
                // Cancel appears only for bookings whose status is exactly booked.
                if ("booked".equals(b.optString("status", ""))) {
                    Button cancelBtn = Ui.btnDanger(this, Lang.t(this, "bus_cancel"));
                    cancelBtn.setOnClickListener(v -> cancelBooking(b));
                    row.addView(cancelBtn);
                }
                // Pay appears only for a booked ticket that still has a positive due_amount. The
                // row captures b so the button acts on that booking.
                if (b.optDouble("due_amount", 0) > 0 && "booked".equals(b.optString("status", ""))) {
                    Button pay = Ui.btn(this, Lang.t(this, "park_pay"), true);
                    pay.setOnClickListener(v -> payBooking(b));
                    row.addView(pay);
                }
                l.addView(row);
            }
        });
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Posts the booking id, or 0 if it is missing. Success is judged by a 200 code alone, and the
     * reload that follows rebuilds the bookings list.
     */
    private void cancelBooking(JSONObject b) {
        showProgress(Lang.t(this, "loading"));
        JSONObject body = new JSONObject();
        try { body.put("booking_id", b.optInt("id", 0)); } catch (Exception ignored) {}
        ApiClient.postWithCode(this, "bus.php?action=booking_cancel", body, (code, res, err, cached) -> {
            hideProgress();
            if (code != 200) {
                toast(err == null ? "" : err);
                return;
            }
            toast(Lang.t(this, "bus_cancelled"));
            loadDashboard();
        });
    }

    /**
     * Pays the whole due_amount in one request, with the same fixed payment-method string used for
     * booking. There is no input for a partial amount.
     */
    private void payBooking(JSONObject b) {
        showProgress(Lang.t(this, "loading"));
        JSONObject body = new JSONObject();
        try {
            body.put("booking_id", b.optInt("id", 0));
            body.put("amount", b.optDouble("due_amount", 0));
            body.put("payment_method", "\u09a8\u0997\u09a6");
        } catch (Exception ignored) {}
        ApiClient.postWithCode(this, "bus.php?action=booking_pay", body, (code, res, err, cached) -> {
            hideProgress();
            if (code != 200) {
                toast(err == null ? "" : err);
                return;
            }
            toast(Lang.t(this, "save_done"));
            loadDashboard();
        });
    }

    // \u2500\u2500 Owner cards \u2500\u2500

    private void addBusCard() {
        // Builds the add-bus form with a layout picker. After a successful add the dashboard
        // reloads, so the trip card's bus spinner includes the new bus.
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this, Lang.t(this, "bus_bus_add"), 15, Ui.INK, true));
        final EditText name = Ui.et(this, Lang.t(this, "bus_buses"));
        l.addView(name);
        final EditText reg = Ui.et(this, Lang.t(this, "ax_f8d73c33"));
        l.addView(reg);
        final EditText capacity = Ui.etNum(this, Lang.t(this, "bus_seats"));
        l.addView(capacity);
        final Spinner layoutSp = new Spinner(this);
        // Spinner positions map directly into this array, so the chosen position picks the
        // layout_type sent.
        final String[] layouts = {"2+2", "2+1", "sleeper", "double_decker"};
        layoutSp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, layouts));
        l.addView(layoutSp);
        Button add = Ui.btn(this, Lang.t(this, "bus_bus_add"), true);
        add.setOnClickListener(v -> {
            String n = name.getText().toString().trim();
            int cap = 0;
            // The name must not be blank and the seat capacity must parse to a positive integer.
            // Otherwise the click does nothing.
            try { cap = Integer.parseInt(capacity.getText().toString().trim()); } catch (Exception e) { cap = 0; }
            if (n.isEmpty() || cap <= 0) return;
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try {
                body.put("name", n);
                body.put("reg_no", reg.getText().toString().trim());
                body.put("seat_capacity", cap);
                body.put("layout_type", layouts[layoutSp.getSelectedItemPosition()]);
            } catch (Exception ignored) {
            }
            ApiClient.postWithCode(this, "bus.php?action=bus_add", body, (code, res, err, cached) -> {
                hideProgress();
                if (code != 200) {
                    toast(err == null ? "" : err);
                    return;
                }
                toast(Lang.t(this, "save_done"));
                loadDashboard();
            });
        });
        l.addView(add);
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Name, from and to are required. A blank or invalid fare becomes 0 and is sent under the key
     * price.
     */
    private void addRouteCard() {
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this, Lang.t(this, "bus_route_add"), 15, Ui.INK, true));
        final EditText name = Ui.et(this, Lang.t(this, "bus_routes"));
        l.addView(name);
        final EditText from = Ui.et(this, Lang.t(this, "bus_from"));
        l.addView(from);
        final EditText to = Ui.et(this, Lang.t(this, "bus_to"));
        l.addView(to);
        final EditText fare = Ui.etNum(this, Lang.t(this, "bus_fare"));
        l.addView(fare);
        Button add = Ui.btn(this, Lang.t(this, "bus_route_add"), true);
        add.setOnClickListener(v -> {
            String n = name.getText().toString().trim();
            String f = from.getText().toString().trim();
            String t = to.getText().toString().trim();
            double fr = 0;
            try { fr = Double.parseDouble(fare.getText().toString().trim()); } catch (Exception e) { fr = 0; }
            if (n.isEmpty() || f.isEmpty() || t.isEmpty()) return;
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try {
                body.put("name", n);
                body.put("from_point", f);
                body.put("to_point", t);
                body.put("price", fr);
            } catch (Exception ignored) {
            }
            ApiClient.postWithCode(this, "bus.php?action=route_add", body, (code, res, err, cached) -> {
                hideProgress();
                if (code != 200) {
                    toast(err == null ? "" : err);
                    return;
                }
                toast(Lang.t(this, "save_done"));
                loadDashboard();
            });
        });
        l.addView(add);
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Builds the bus and route pickers from the last dashboard. bn/bi and rn/ri are filled in
     * pairs, so a spinner position indexes the matching id list.
     */
    private void addTripCard() {
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this, Lang.t(this, "bus_trip_add"), 15, Ui.INK, true));
        final Spinner busSp = new Spinner(this);
        final List<String> bn = new ArrayList<>();
        final List<Integer> bi = new ArrayList<>();
        for (int i = 0; i < buses.length(); i++) {
            JSONObject x = buses.optJSONObject(i);
            if (x != null) { bn.add(x.optString("name", "")); bi.add(x.optInt("id", 0)); }
        }
        busSp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                bn.isEmpty() ? new String[]{"—"} : bn.toArray(new String[0])));
        l.addView(busSp);
        final Spinner routeSp = new Spinner(this);
        final List<String> rn = new ArrayList<>();
        final List<Integer> ri = new ArrayList<>();
        for (int i = 0; i < routes.length(); i++) {
            JSONObject x = routes.optJSONObject(i);
            if (x != null) { rn.add(x.optString("name", "")); ri.add(x.optInt("id", 0)); }
        }
        routeSp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                rn.isEmpty() ? new String[]{"—"} : rn.toArray(new String[0])));
        l.addView(routeSp);
        final EditText tDate = Ui.et(this, "YYYY-MM-DD");
        tDate.setText(today);
        l.addView(tDate);
        // The departure time is sent as typed; only emptiness is checked here.
        final EditText dep = Ui.et(this, Lang.t(this, "bus_departure") + " (HH:MM)");
        l.addView(dep);
        final EditText tFare = Ui.etNum(this, Lang.t(this, "bus_fare"));
        l.addView(tFare);
        Button add = Ui.btn(this, Lang.t(this, "bus_trip_add"), true);
        add.setOnClickListener(v -> {
            if (bi.isEmpty() || ri.isEmpty()) return;
            String d = tDate.getText().toString().trim();
            String dt = dep.getText().toString().trim();
            double fr = 0;
            // A blank or invalid fare is sent as 0 rather than blocking the add.
            try { fr = Double.parseDouble(tFare.getText().toString().trim()); } catch (Exception e) { fr = 0; }
            if (d.isEmpty() || dt.isEmpty()) return;
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try {
                body.put("bus_id", bi.get(busSp.getSelectedItemPosition()));
                body.put("route_id", ri.get(routeSp.getSelectedItemPosition()));
                body.put("trip_date", d);
                body.put("departure_time", dt);
                body.put("fare", fr);
            } catch (Exception ignored) {
            }
            ApiClient.postWithCode(this, "bus.php?action=trip_add", body, (code, res, err, cached) -> {
                hideProgress();
                if (code != 200) {
                    toast(err == null ? "" : err);
                    return;
                }
                toast(Lang.t(this, "save_done"));
                loadDashboard();
            });
        });
        l.addView(add);
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Adds counters with a commission percentage, where blank or invalid input becomes 0. When
     * counters exist, the card also offers a day close for one of them.
     */
    private void addCounterCard() {
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this, Lang.t(this, "bus_counters"), 15, Ui.INK, true));
        final EditText name = Ui.et(this, Lang.t(this, "bus_counters"));
        l.addView(name);
        final EditText comm = Ui.etNum(this, Lang.t(this, "parking_discount"));
        comm.setHint(Lang.t(this, "ax_1cd58c00"));
        l.addView(comm);
        Button add = Ui.btn(this, Lang.t(this, "bus_counter_add"), true);
        add.setOnClickListener(v -> {
            String n = name.getText().toString().trim();
            if (n.isEmpty()) return;
            double c = 0;
            try { c = Double.parseDouble(comm.getText().toString().trim()); } catch (Exception e) { c = 0; }
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try {
                body.put("name", n);
                body.put("commission_pct", c);
            } catch (Exception ignored) {
            }
            ApiClient.postWithCode(this, "bus.php?action=counter_add", body, (code, res, err, cached) -> {
                hideProgress();
                if (code != 200) {
                    toast(err == null ? "" : err);
                    return;
                }
                toast(Lang.t(this, "save_done"));
                loadDashboard();
            });
        });
        l.addView(add);
        // The close controls exist only when the last dashboard listed at least one counter, so
        // the ci lookup always has an entry.
        if (counters.length() > 0) {
            final Spinner cSp = new Spinner(this);
            final List<String> cn = new ArrayList<>();
            final List<Integer> ci = new ArrayList<>();
            for (int i = 0; i < counters.length(); i++) {
                JSONObject c = counters.optJSONObject(i);
                if (c != null) { cn.add(c.optString("name", "")); ci.add(c.optInt("id", 0)); }
            }
            cSp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, cn));
            l.addView(cSp);
            Button close = Ui.btn(this, Lang.t(this, "bus_counter_close"), true);
            // Posts the selected counter with today's date. The reply's cash_total is shown in a
            // toast, and no dashboard reload follows.
            close.setOnClickListener(v -> {
                showProgress(Lang.t(this, "loading"));
                JSONObject body = new JSONObject();
                try {
                    body.put("counter_id", ci.get(cSp.getSelectedItemPosition()));
                    body.put("close_date", today);
                } catch (Exception ignored) {
                }
                ApiClient.postWithCode(this, "bus.php?action=counter_close", body, (code, res, err, cached) -> {
                    hideProgress();
                    if (code != 200 || res == null) {
                        toast(err == null ? "" : err);
                        return;
                    }
                    toast(Lang.t(this, "bus_counter_close") + " \u2014 "
                            + Ui.money(res.optDouble("cash_total", 0)));
                });
            });
            l.addView(close);
        }
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Posts kind driver with a required name and an optional mobile. The mobile field's hint is
     * replaced after it is created.
     */
    private void addDriverCard() {
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this, Lang.t(this, "bus_driver_add"), 15, Ui.INK, true));
        final EditText name = Ui.et(this, Lang.t(this, "bus_drivers"));
        l.addView(name);
        final EditText mob = Ui.et(this, Lang.t(this, "parking_customer"));
        mob.setHint(Lang.t(this, "ax_69de6b47"));
        l.addView(mob);
        Button add = Ui.btn(this, Lang.t(this, "bus_driver_add"), true);
        add.setOnClickListener(v -> {
            String n = name.getText().toString().trim();
            if (n.isEmpty()) return;
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try {
                body.put("kind", "driver");
                body.put("name", n);
                body.put("mobile", mob.getText().toString().trim());
            } catch (Exception ignored) {
            }
            ApiClient.postWithCode(this, "bus.php?action=driver_add", body, (code, res, err, cached) -> {
                hideProgress();
                if (code != 200) {
                    toast(err == null ? "" : err);
                    return;
                }
                toast(Lang.t(this, "save_done"));
                loadDashboard();
            });
        });
        l.addView(add);
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Sender and receiver are required. The charge, or 0 if blank or invalid, is also sent as the
     * paid amount, so every parcel is recorded as paid in full.
     */
    private void addParcelCard() {
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this, Lang.t(this, "bus_parcel_add"), 15, Ui.INK, true));
        final EditText sender = Ui.et(this, Lang.t(this, "ax_8d4f147d"));
        l.addView(sender);
        final EditText receiver = Ui.et(this, Lang.t(this, "ax_0c9cf872"));
        l.addView(receiver);
        final EditText charge = Ui.etNum(this, Lang.t(this, "bus_fare"));
        charge.setHint(Lang.t(this, "ax_fdd0b1e8"));
        l.addView(charge);
        Button add = Ui.btn(this, Lang.t(this, "bus_parcel_add"), true);
        add.setOnClickListener(v -> {
            String s = sender.getText().toString().trim();
            String r = receiver.getText().toString().trim();
            double ch = 0;
            try { ch = Double.parseDouble(charge.getText().toString().trim()); } catch (Exception e) { ch = 0; }
            if (s.isEmpty() || r.isEmpty()) return;
            showProgress(Lang.t(this, "loading"));
            JSONObject body = new JSONObject();
            try {
                body.put("sender_name", s);
                body.put("receiver_name", r);
                body.put("charge", ch);
                body.put("paid_amount", ch);
            } catch (Exception ignored) {
            }
            ApiClient.postWithCode(this, "bus.php?action=parcel_add", body, (code, res, err, cached) -> {
                hideProgress();
                if (code != 200 || res == null) {
                    toast(err == null ? "" : err);
                    return;
                }
                JSONObject p = res.optJSONObject("parcel");
                // The tracking number from the reply is shown in a toast, and no reload follows. A
                // missing parcel object leaves the number empty.
                toast(Lang.t(this, "save_done") + " \u2014 " + (p != null ? p.optString("tracking_no", "") : ""));
            });
        });
        l.addView(add);
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Both dates default to today and are encoded into the query. The result is only a toast of
     * revenue and refunds, and a reply without a report object shows nothing.
     */
    private void addReportCard() {
        LinearLayout l = Ui.card(this);
        l.addView(Ui.tv(this, Lang.t(this, "bus_reports"), 15, Ui.INK, true));
        final EditText from = Ui.et(this, "YYYY-MM-DD");
        from.setText(today);
        l.addView(from);
        final EditText to = Ui.et(this, "YYYY-MM-DD");
        to.setText(today);
        l.addView(to);
        Button rep = Ui.btn(this, Lang.t(this, "bus_reports"), true);
        rep.setOnClickListener(v -> {
            String f = from.getText().toString().trim();
            String t = to.getText().toString().trim();
            if (f.isEmpty() || t.isEmpty()) return;
            showProgress(Lang.t(this, "loading"));
            ApiClient.getWithCode(this, "bus.php?action=reports&from=" + enc(f) + "&to=" + enc(t),
                    (code, res, err, cached) -> {
                hideProgress();
                if (code != 200 || res == null) {
                    toast(err == null ? "" : err);
                    return;
                }
                JSONObject r = res.optJSONObject("report");
                if (r == null) return;
                toast(Lang.t(this, "bus_reports") + ": "
                        + Ui.money(r.optDouble("revenue", 0))
                        + " \u00B7 " + Lang.t(this, "bus_refund") + " "
                        + Ui.money(r.optDouble("refunds", 0)));
            });
        });
        l.addView(rep);
        content.addView(l);
        content.addView(Ui.spacer(this, 10));
    }

    // \u2500\u2500 Print \u2500\u2500

    private void printTicket(JSONObject b) {
        // Builds plain text lines from the booking returned by the book action: shop name, title,
        // PNR, ticket number, bus with date and time, and route. Then come seats when present,
        // total, paid and a thank-you line. The text is handed to PrintRouter on a worker thread.
        StringBuilder sb = new StringBuilder();
        sb.append(Prefs.getShopName(this)).append("\n");
        sb.append(Lang.t(this, "bus_title")).append("\n");
        sb.append("PNR: ").append(b.optString("pnr", "")).append("\n");
        sb.append(Lang.t(this, "bus_title")).append(": ")
                .append(b.optString("ticket_no", "")).append("\n");
        sb.append(b.optString("bus_name", "")).append(" \u00B7 ")
                .append(b.optString("journey_date", "")).append(" ")
                .append(b.optString("departure_time", "")).append("\n");
        sb.append(b.optString("from_point", "")).append(" \u2192 ")
                .append(b.optString("to_point", "")).append("\n");
        JSONArray seats = b.optJSONArray("seats");
        // The seats line is added only when the booking has a seats array. Null entries inside it
        // are skipped.
        if (seats != null) {
            sb.append(Lang.t(this, "bus_seats")).append(": ");
            for (int i = 0; i < seats.length(); i++) {
                JSONObject s = seats.optJSONObject(i);
                if (s != null) {
                    if (i > 0) sb.append(", ");
                    sb.append(s.optString("seat_no", ""));
                }
            }
            sb.append("\n");
        }
        sb.append(Lang.t(this, "parking_total")).append(": ")
                .append(Ui.money(b.optDouble("total_amount", 0))).append("\n");
        sb.append(Lang.t(this, "parking_paid")).append(": ")
                .append(Ui.money(b.optDouble("paid_amount", 0))).append("\n");
        sb.append(Lang.t(this, "parking_thank_you")).append("\n");
        printInBackground(sb.toString());
    }
}
