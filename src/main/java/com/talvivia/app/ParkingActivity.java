/*
 * Drives a parking counter screen from one server report and re-fetches it after nearly every
 * change. loadLive fetches parking.php?action=live, and render rebuilds the whole body from that
 * report: mode tiles, an optional dashboard card, and one builder per named section. The builders
 * share state through fields. The live section fills parallel id and label lists that the exit
 * form reads, and the entry form fills the free-slot lists that its submit button indexes into.
 * Each action posts to a parking.php action, shows the server's error as a toast on failure,
 * prints a ticket or receipt where one applies, and calls loadLive so every section is rebuilt
 * from fresh data.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
 * Parking manager: one Activity whose sections (lookup, live, entry, exit,
 * history, settings and the owner-only cards) are built from the
 * parking.php?action=live report and swapped in and out of the body.
 */
public class ParkingActivity extends BaseActivity {
    /**
     * Holds every generated section. It sits inside the inherited body container, so clearing it
     * on each render leaves the scaffold and pin bar in place.
     */
    private LinearLayout content;

    /**
     * Read once in onCreate. It decides whether render adds the owner tiles and sections and
     * whether the settings card shows the owner-only buttons.
     */
    private boolean isOwner;
    /**
     * These two lists are parallel and are refilled by addEntryForm from the report's free_slots
     * array. The slot spinner's position is used directly as an index into freeSlotIds, so both
     * lists must always be appended together.
     */
    private final List<Integer> freeSlotIds = new ArrayList<Integer>();
    private final List<String> freeSlotNames = new ArrayList<String>();
    /**
     * These two lists are parallel and are refilled by the live section builder. addExitForm shows
     * liveLabels in a spinner and maps the selected position back through liveIds, so an entry
     * skipped in one list must be skipped in the other.
     */
    private final List<Integer> liveIds = new ArrayList<Integer>();
    private final List<String> liveLabels = new ArrayList<String>();
    /**
     * Plain name strings taken from the live report's vehicle_names array. They feed the
     * autocomplete on the entry form's vehicle name field.
     */
    private final List<String> vehicleNames = new ArrayList<String>();
    /**
     * Most recent live report that arrived with status 200 and a non-null body.
     */
    private JSONObject lastLive;

    /* ---- filters ---- */
    private String histFrom, histTo, today;

    /**
     * Request code shared by the pin bar's scan action and the lookup card's scan button.
     * onActivityResult handles both in the same way.
     */
    private static final int REQ_SCAN_TICKET = 9001;

    /* ---- ticket lookup state ---- */
    private EditText lookupEt;
    /**
     * Result area inside the lookup card. It is created hidden and filled by showScanCard when an
     * open ticket is found. It stays null until the lookup section builder has run.
     */
    private LinearLayout scanCard;
    /** Set by onActivityResult before a scanned lookup, so the resume that follows keeps its card. */
    private boolean scanReturn;

    /**
     * URL-encodes a query parameter as UTF-8, so a ticket number or date containing "&" or a space
     * cannot split or break the query string. If encoding throws, the raw value is returned
     * unchanged.
     */
    private static String enc(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception ignored) { return value; } }

    /**
     * Builds the scaffold and pin bar, captures today's date, attaches the content container and
     * starts the first load. The date and container must be set before loadLive, because render
     * and the builders read them.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaffold("🅿️ " + Lang.t(this, "parking_title"), true, false);
        // The three pin-bar callbacks open the entry section, return to the hub, and launch the
        // scanner with REQ_SCAN_TICKET.
        addParkingPinBar(new Runnable() { @Override public void run() { showSection("entry"); } },
                new Runnable() { @Override public void run() { showHub(); } },
                new Runnable() { @Override public void run() {
                    startActivityForResult(new Intent(ParkingActivity.this, ScanActivity.class), REQ_SCAN_TICKET);
                } });
        // Owner status is read only here, so a change in Prefs shows up only when the activity is
        // created again.
        isOwner = Prefs.isOwner(this);
        // Today's date is formatted with Locale.US so the digits stay ASCII in yyyy-MM-dd form
        // whatever the device language is. It seeds both history bounds and, through its first
        // seven characters, the monthly card's month field.
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        today = todayDate;
        histFrom = todayDate; histTo = todayDate;
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        body.addView(content);
        loadLive();
    }

    /**
     * Refreshes when returning from another screen, such as print settings. The resume right after
     * a scan is skipped, so the scanned ticket's card stays.
     */
    @Override protected void onResume() {
        super.onResume();
        // On first launch onCreate has already started a request and content is still empty, so
        // this guard avoids a second request. Once any view has been added, each resume reloads
        // the report.
        if (content != null && content.getChildCount() > 0 && !scanReturn) { loadLive(); }
        scanReturn = false;
    }

    /**
     * Fetches the live report and hands it to render. When offline, no request is made and the
     * content is replaced by a single red notice. On a failed response the content is replaced by
     * the error text, or by an empty line if error is null.
     */
    private void loadLive() {
        if (!ApiClient.isOnline(this)) {
            content.removeAllViews();
            content.addView(Ui.tv(this, Lang.t(this, "internet_needed"), 15, Ui.RED, false));
            return;
        }
        showProgress(Lang.t(this, "loading"));
        // The callback treats only status 200 with a parsed body as success. Any other status,
        // including an offline result, takes the error branch.
        ApiClient.getWithCode(this, "parking.php?action=live", (status, data, error, offline) -> {
            hideProgress();
            if (status == 200 && data != null) {
                lastLive = data;
                render(data);
            } else {
                content.removeAllViews();
                content.addView(Ui.tv(ParkingActivity.this, error == null ? "" : error, 15, Ui.RED, false));
            }
        });
    }

    /**
     * Rebuilds the whole screen from one live report. Each section runnable captures the same
     * report d, so all sections built from one render share one snapshot. The tile list and the
     * markSection calls use the same section keys that showSection later receives.
     */
    private void render(JSONObject d) {
        content.removeAllViews();
        // Clears the inherited section registry before the sections are marked again. Otherwise
        // keys from the previous render would still point at views that removeAllViews has just
        // detached.
        sectionViews.clear();
        addReceiptSettingsButton(content);
        addLogoutButton(content);
        // Tile order sets the grid order. Owner tiles sit between exit and history, and the
        // receipt-verify tile and the v351HubTiles tiles are always appended last.
        List<ModeTile> tiles = new ArrayList<ModeTile>();
        tiles.add(new ModeTile("🔍", Lang.t(this, "parking_lookup"), new Runnable() { @Override public void run() { showSection("lookup"); } }));
        tiles.add(new ModeTile("🅿️", Lang.t(this, "parking_live"), new Runnable() { @Override public void run() { showSection("live"); } }));
        tiles.add(new ModeTile("🚗", Lang.t(this, "parking_entry"), new Runnable() { @Override public void run() { showSection("entry"); } }));
        tiles.add(new ModeTile("💵", Lang.t(this, "parking_exit"), new Runnable() { @Override public void run() { showSection("exit"); } }));
        if (isOwner) {
            tiles.add(new ModeTile("🅿️", Lang.t(this, "parking_slots"), new Runnable() { @Override public void run() { showSection("slots"); } }));
            tiles.add(new ModeTile("💰", Lang.t(this, "parking_fee_settings"), new Runnable() { @Override public void run() { showSection("fees"); } }));
            tiles.add(new ModeTile("👷", Lang.t(this, "parking_operators"), new Runnable() { @Override public void run() { showSection("operators"); } }));
            tiles.add(new ModeTile("📅", Lang.t(this, "parking_monthly"), new Runnable() { @Override public void run() { showSection("monthly"); } }));
        }
        tiles.add(new ModeTile("📋", Lang.t(this, "parking_history"), new Runnable() { @Override public void run() { showSection("history"); } }));
        tiles.add(new ModeTile("⚙️", Lang.t(this, "parking_settings"), new Runnable() { @Override public void run() { showSection("settings"); } }));
        tiles.add(receiptVerifyTile());
        tiles.addAll(v351HubTiles());
        addModeTilesGrid(content, tiles.toArray(new ModeTile[0]));

        // The dashboard card is added only when the report has a dashboard object. Missing
        // counters show as 0 and missing fees as a money value of 0.
        JSONObject dashboard = d.optJSONObject("dashboard");
        if (dashboard != null) {
            LinearLayout card = Ui.card(this);
            card.addView(Ui.tv(this, "🅿️ " + Lang.t(this, "parking_dashboard"), 15, Ui.INK, true));
            card.addView(Ui.tv(this, Lang.t(this, "parking_parked_now") + ": " + dashboard.optInt("parked_now", 0)
                    + " · " + Lang.t(this, "parking_entered_today") + ": " + dashboard.optInt("entered_today", 0)
                    + " · " + Lang.t(this, "parking_exited_today") + ": " + dashboard.optInt("exited_today", 0)
                    + " · " + Lang.t(this, "parking_fees_today") + ": " + Ui.money(dashboard.optDouble("fees_today", 0)),
                    14, Ui.INK, false));
            content.addView(card);
            content.addView(Ui.spacer(this, 10));
        }

        // The suggestion list is cleared and refilled before any section builder runs, so the
        // entry form's autocomplete always reflects this report. A null entry in the array becomes
        // an empty string.
        vehicleNames.clear();
        JSONArray vn = d.optJSONArray("vehicle_names");
        if (vn != null) for (int i = 0; i < vn.length(); i++) vehicleNames.add(vn.optString(i, ""));

        markSection(content, "lookup", new Runnable() { @Override public void run() { addLookupBox(); } });

        // Lists the vehicles currently parked and refills liveIds and liveLabels. The heading
        // count is live.length(), which includes null array elements that the loop later skips.
        // With five elements and one null, the heading says 5 but four rows are listed.
        markSection(content, "live", new Runnable() { @Override public void run() {
            JSONArray live = d.optJSONArray("live");
            liveIds.clear(); liveLabels.clear();
            content.addView(Ui.tv(ParkingActivity.this, "🅿️ " + Lang.t(ParkingActivity.this, "parking_live")
                    + " (" + (live == null ? 0 : live.length()) + ")", 15, Ui.INK, true));
            if (live == null || live.length() == 0) {
                content.addView(Ui.tv(ParkingActivity.this, Lang.t(ParkingActivity.this, "parking_empty"), 14, Ui.MUTED, false));
            } else {
                LinearLayout card = Ui.card(ParkingActivity.this);
                // Each row gets a print button, a quick-exit button and a lost-ticket button. Each
                // listener captures its own final entry and entryId, so a click acts on the row
                // where it was made.
                for (int i = 0; i < live.length(); i++) {
                    final JSONObject entry = live.optJSONObject(i);
                    if (entry == null) continue;
                    // A missing id becomes 0 and is still stored in liveIds, which keeps liveIds
                    // and liveLabels aligned.
                    final int entryId = entry.optInt("id", 0);
                    liveIds.add(entryId);
                    liveLabels.add(entry.optString("ticket_no", "") + " · " + entry.optString("vehicle_no", ""));
                    String line = entry.optString("ticket_no", "") + " · " + entry.optString("vehicle_no", "")
                            + " · " + entry.optString("vehicle_type_label", "") + " · " + entry.optString("slot_name", "");
                    String customer = entry.optString("customer_name", "");
                    if (!customer.isEmpty()) line += " · " + customer;
                    // The second line shows entry time and duration. duration_minutes is printed
                    // as a raw minute count followed by the parking_duration label; it is not
                    // split into hours as in showScanCard.
                    line += "\n" + entry.optString("entry_at", "") + " · " + entry.optInt("duration_minutes", 0) + " " + Lang.t(ParkingActivity.this, "parking_duration");
                    LinearLayout basic = Ui.row(ParkingActivity.this);
                    TextView info = Ui.tv(ParkingActivity.this, line, 14, Ui.INK, false);
                    info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    basic.addView(info);
                    Button printBtn = Ui.btn(ParkingActivity.this, Lang.t(ParkingActivity.this, "parking_print"), false);
                    printBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { printTicket(entry); } });
                    basic.addView(printBtn);
                    Button exitBtn = Ui.btn(ParkingActivity.this, Lang.t(ParkingActivity.this, "parking_exit"), true);
                    // Quick exit sends discount 0, the fixed payment method string and no paid
                    // amount. The request body then has no "paid" key, and the server works out
                    // payment.
                    exitBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { exitVehicle(entryId, 0, "নগদ", null); } });
                    basic.addView(exitBtn);
                    card.addView(basic);
                    LinearLayout actions = Ui.row(ParkingActivity.this);
                    Button lostBtn = Ui.btn(ParkingActivity.this, Lang.t(ParkingActivity.this, "parking_lost_ticket"), false);
                    // The lost-ticket flow posts only the entry id. The fee comes back in the
                    // response and is printed as a receipt.
                    lostBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { lostTicket(entryId); } });
                    actions.addView(lostBtn);
                    card.addView(actions);
                }
                content.addView(card);
            }
            content.addView(Ui.spacer(ParkingActivity.this, 10));
        } });

        // The entry form receives only the free_slots array, so the slot spinner never offers an
        // occupied slot from this report.
        markSection(content, "entry",
                new Runnable() { @Override public void run() { addEntryForm(d.optJSONArray("free_slots")); } });
        // addExitForm reads liveIds and liveLabels, which only the live section's builder fills.
        // It therefore depends on that builder having run for this report. Before that, the lists
        // are empty or hold the previous report's entries.
        markSection(content, "exit", new Runnable() { @Override public void run() { addExitForm(); } });
        markSection(content, "history", new Runnable() { @Override public void run() { addHistorySection(); } });
        markSection(content, "settings", new Runnable() { @Override public void run() { addSettingsSection(); } });

        // Owner-only sections are registered only for owners. A showSection call for one of these
        // keys from a non-owner session has no section to show.
        if (isOwner) {
            markSection(content, "slots", new Runnable() { @Override public void run() { addSlotsCard(d.optJSONArray("slots")); } });
            markSection(content, "fees", new Runnable() { @Override public void run() { addFeeCard(d.optJSONObject("settings")); } });
            markSection(content, "operators", new Runnable() { @Override public void run() { addOperatorsCard(d.optJSONArray("operators"), d.optJSONArray("staff")); } });
            markSection(content, "monthly", new Runnable() { @Override public void run() { addMonthlyCard(d.optJSONArray("monthly")); } });
            markSection(content, "vehicle_names", new Runnable() { @Override public void run() { addVehicleNamesCard(); } });
        }

        // Reopens whichever section was showing before the rebuild, so a reload after an entry or
        // exit keeps the user on the same section.
        showSection(openSection);
    }

    /**
     * Takes the scanned code, drops blank results, copies the trimmed code into the lookup field
     * when that field exists, and runs the lookup. A cancelled scan or missing data does nothing.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SCAN_TICKET && resultCode == RESULT_OK && data != null) {
            String code = data.getStringExtra("scan_code");
            // A null or whitespace-only scan_code is ignored, so no lookup request goes out with
            // an empty ticket number.
            if (code == null || code.trim().isEmpty()) return;
            if (lookupEt != null) lookupEt.setText(code.trim());
            scanReturn = true;
            lookupTicket(code.trim());
        }
    }

    /**
     * Builds the lookup card: a ticket field, a lookup button, a scan button and the hidden
     * scanCard result area. It assigns lookupEt and scanCard, which later callbacks use.
     */
    private void addLookupBox() {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "parking_lookup"), 15, Ui.INK, true));
        LinearLayout row = Ui.row(this);
        // "P-0001" is only a hint showing the ticket-number format. Lookups send whatever the user
        // types, trimmed.
        lookupEt = Ui.et(this, "P-0001");
        Ui.highlightOnFocus(this, lookupEt);
        lookupEt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(lookupEt);
        Button lookupBtn = Ui.btn(this, Lang.t(this, "parking_lookup"), true);
        lookupBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            String ticketNo = lookupEt.getText().toString().trim();
            if (ticketNo.isEmpty()) return;
            lookupTicket(ticketNo);
        } });
        row.addView(lookupBtn);
        Button scanBtn = Ui.btn(this, "📷 " + Lang.t(this, "scan_qr"), false);
        scanBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            startActivityForResult(new Intent(ParkingActivity.this, ScanActivity.class), REQ_SCAN_TICKET);
        } });
        row.addView(scanBtn);
        card.addView(row);
        // A new scanCard replaces the old one on each render, so results from a previous lookup
        // never carry over after a reload.
        scanCard = Ui.card(this);
        scanCard.setVisibility(View.GONE);
        card.addView(scanCard);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Asks the server for one ticket. Open tickets get the payment card, closed ones a short
     * notice. A 200 response with no entry object does nothing. Other failures toast the error
     * text.
     */
    private void lookupTicket(final String ticketNo) {
        if (ticketNo == null || ticketNo.isEmpty()) return;
        showProgress(Lang.t(this, "loading"));
        ApiClient.getWithCode(this, "parking.php?action=lookup&ticket_no=" + enc(ticketNo), (status, data, error, offline) -> {
            hideProgress();
            if (status == 200 && data != null) {
                JSONObject entry = data.optJSONObject("entry");
                if (entry == null) return;
                // An empty or missing exit_at marks a vehicle still inside. Only then is payment
                // offered; otherwise a toast names the ticket and says it has already exited.
                if (entry.optString("exit_at", "").isEmpty()) {
                    showScanCard(entry);
                } else {
                    toast(entry.optString("ticket_no", "") + " · " + entry.optString("vehicle_no", "") + " · " + Lang.t(ParkingActivity.this, "parking_exited"));
                }
            } else {
                toast(error == null ? "" : error);
            }
        });
    }

    /**
     * Shows an open ticket's charges and a payment form in scanCard. The exit button sends the
     * typed discount and paid amount to exitVehicle. Returns without effect if the lookup card was
     * never built.
     */
    private void showScanCard(final JSONObject entry) {
        if (scanCard == null) return;
        scanCard.removeAllViews();
        scanCard.setVisibility(View.VISIBLE);
        // Switches to the lookup section so the card just filled is visible, even when the lookup
        // was started from the pin bar while another section was open.
        showSection("lookup");
        int minutes = entry.optInt("duration_minutes", 0);
        // Splits the duration into whole hours and leftover minutes. For example, 135 minutes
        // gives 135 / 60 = 2 hours and 135 % 60 = 15 minutes.
        String label = (minutes / 60) + " " + Lang.t(this, "parking_hours") + " " + (minutes % 60) + " " + Lang.t(this, "parking_minutes");
        scanCard.addView(Ui.tv(this, entry.optString("ticket_no", "") + " · " + entry.optString("vehicle_no", "")
                + " · " + entry.optString("vehicle_type_label", "") + " · " + entry.optString("slot_name", "")
                + (entry.optString("customer_name", "").isEmpty() ? "" : " · " + entry.optString("customer_name", ""))
                + "\n" + entry.optString("entry_at", "") + " · " + Lang.t(this, "parking_operator") + ": " + entry.optString("operator_name", ""),
                14, Ui.INK, true));
        scanCard.addView(Ui.tv(this, Lang.t(this, "parking_duration") + ": " + label
                + " · " + Lang.t(this, "parking_first_hour") + ": " + Ui.money(entry.optDouble("first_hour_charge", 0))
                + " · " + Lang.t(this, "parking_extra_hour") + ": " + Ui.money(entry.optDouble("extra_charge", 0)),
                14, Ui.INK, false));
        // Discount and VAT lines appear only when their amounts are above zero. Missing fields
        // read as 0 and are hidden.
        if (entry.optDouble("discount", 0) > 0) {
            scanCard.addView(Ui.tv(this, Lang.t(this, "parking_discount") + ": -" + Ui.money(entry.optDouble("discount", 0)), 14, Ui.INK, false));
        }
        if (entry.optDouble("vat_amount", 0) > 0) {
            scanCard.addView(Ui.tv(this, Lang.t(this, "parking_vat") + ": " + Ui.money(entry.optDouble("vat_amount", 0)), 14, Ui.INK, false));
        }
        scanCard.addView(Ui.tv(this, Lang.t(this, "parking_amount_due") + ": " + Ui.money(entry.optDouble("total_amount", 0)), 15, Ui.INK, true));
        final EditText discountEt = Ui.etNum(this, Lang.t(this, "parking_discount"));
        Ui.highlightOnFocus(this, discountEt);
        scanCard.addView(Ui.labeledField(this, Lang.t(this, "parking_discount"), discountEt));
        final EditText paidEt = Ui.etNum(this, Lang.t(this, "parking_paid"));
        Ui.highlightOnFocus(this, paidEt);
        // The hint shows the server's total_amount, so leaving the field empty is presented as
        // paying the shown total.
        paidEt.setHint(Lang.t(this, "parking_paid") + " (" + Ui.money(entry.optDouble("total_amount", 0)) + ")");
        Ui.highlightOnFocus(this, paidEt);
        scanCard.addView(Ui.labeledField(this, Lang.t(this, "parking_paid"), paidEt));
        Button exitBtn = Ui.btn(this, Lang.t(this, "parking_exit_and_print"), true);
        final int entryId = entry.optInt("id", 0);
        // A discount that is empty or cannot be parsed becomes 0. An empty paid field stays null,
        // and so does one that fails to parse, because the assignment never happens when the parse
        // throws.
        exitBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            double discount = 0;
            try { discount = Double.parseDouble(discountEt.getText().toString().trim()); } catch (Exception ignored) {}
            String paidString = paidEt.getText().toString().trim();
            Double paid = null;
            if (!paidString.isEmpty()) { try { paid = Double.parseDouble(paidString); } catch (Exception ignored) {} }
            exitVehicle(entryId, discount, "নগদ", paid);
        } });
        scanCard.addView(exitBtn);
    }

    /**
     * Builds the new-entry form: vehicle number, name with suggestions, type, free slot, and
     * customer name and phone. On success it prints the returned ticket and reloads.
     */
    private void addEntryForm(JSONArray slots) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "parking_entry"), 15, Ui.INK, true));
        final EditText vehicleEt = Ui.et(this, Lang.t(this, "parking_vehicle_no"));
        Ui.highlightOnFocus(this, vehicleEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_vehicle_no"), vehicleEt));
        final AutoCompleteTextView nameEt = Ui.etAuto(this, Lang.t(this, "parking_vehicle_name"), vehicleNames);
        Ui.highlightOnFocus(this, nameEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_vehicle_name"), nameEt));
        final Spinner typeSpinner = new Spinner(this);
        // vehicleTypes and typeLabels must stay the same length and order, because the spinner's
        // position is used directly as an index into vehicleTypes when the request is built.
        final String[] vehicleTypes = {"car", "bike", "other"};
        String[] typeLabels = {Lang.t(this, "parking_type_car"), Lang.t(this, "parking_type_bike"), Lang.t(this, "parking_type_other")};
        typeSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, typeLabels));
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_vehicle_type"), typeSpinner));
        // Refills the free-slot lists for this build. A null slot object is skipped in both lists,
        // so the spinner position still matches freeSlotIds.
        freeSlotIds.clear(); freeSlotNames.clear();
        if (slots != null) for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.optJSONObject(i);
            if (slot != null) { freeSlotIds.add(slot.optInt("id", 0)); freeSlotNames.add(slot.optString("name", "")); }
        }
        final Spinner slotSpinner = new Spinner(this);
        // With no free slots the spinner shows a single placeholder label, while freeSlotIds stays
        // empty. The submit guard below relies on that emptiness rather than on the spinner's
        // contents.
        slotSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                freeSlotNames.isEmpty() ? new String[] { Lang.t(this, "parking_no_free_slot") } : freeSlotNames.toArray(new String[0])));
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_slot"), slotSpinner));
        final EditText customerNameEt = Ui.et(this, Lang.t(this, "parking_customer"));
        Ui.highlightOnFocus(this, customerNameEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_customer"), customerNameEt));
        final EditText customerPhoneEt = Ui.et(this, Lang.t(this, "parking_customer"));
        Ui.highlightOnFocus(this, customerPhoneEt);
        customerPhoneEt.setHint(Lang.t(this, "ax_69de6b47"));
        Ui.highlightOnFocus(this, customerPhoneEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "ax_69de6b47"), customerPhoneEt));
        Button entryBtn = Ui.btn(this, Lang.t(this, "parking_entry"), true);
        entryBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            String vehicleNo = vehicleEt.getText().toString().trim();
            // Blocks submission when the vehicle number is empty or there is no free slot. This
            // also protects the freeSlotIds.get call below from indexing an empty list. Both cases
            // show the no-free-slot message.
            if (vehicleNo.isEmpty() || freeSlotIds.isEmpty()) { toast(Lang.t(ParkingActivity.this, "parking_no_free_slot")); return; }
            showProgress(Lang.t(ParkingActivity.this, "loading"));
            JSONObject body = new JSONObject();
            try {
                body.put("vehicle_no", vehicleNo);
                body.put("vehicle_name", nameEt.getText().toString().trim());
                body.put("vehicle_type", vehicleTypes[typeSpinner.getSelectedItemPosition()]);
                // The spinner position maps straight to freeSlotIds. With slots A (id 4) and B (id
                // 9), choosing B sends slot_id 9.
                body.put("slot_id", freeSlotIds.get(slotSpinner.getSelectedItemPosition()));
                body.put("customer_name", customerNameEt.getText().toString().trim());
                body.put("customer_phone", customerPhoneEt.getText().toString().trim());
            } catch (Exception ignored) {}
            // Runs only after the guard passes. The reload that follows rebuilds the form, which
            // clears the typed fields and refreshes the free-slot list without the slot just
            // taken.
            ApiClient.postWithCode(ParkingActivity.this, "parking.php?action=entry", body, (status, data, error, offline) -> {
                hideProgress();
                if (status == 200 && data != null) {
                    JSONObject entry = data.optJSONObject("entry");
                    toast(Lang.t(ParkingActivity.this, "parking_entered") + " — " + (entry != null ? entry.optString("ticket_no", "") : ""));
                    // The ticket is printed from the server's entry object, so the printed ticket
                    // number and entry time are the server's values.
                    if (entry != null) printTicket(entry);
                    loadLive();
                } else {
                    toast(error == null ? "" : error);
                }
            });
        } });
        card.addView(entryBtn);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Builds the exit form from the live list. The form is skipped entirely when nothing is
     * parked, which also keeps liveIds.get from being called on an empty list.
     */
    private void addExitForm() {
        if (liveIds.isEmpty()) return;
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "parking_exit"), 15, Ui.INK, true));
        final Spinner spinner = new Spinner(this);
        // The spinner shows liveLabels in the same order as liveIds, so the selected position
        // picks the matching entry id.
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, liveLabels.toArray(new String[0])));
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_vehicle_no"), spinner));
        final EditText discountEt = Ui.etNum(this, Lang.t(this, "parking_discount"));
        Ui.highlightOnFocus(this, discountEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_discount"), discountEt));
        final EditText paidEt = Ui.etNum(this, Lang.t(this, "parking_paid"));
        Ui.highlightOnFocus(this, paidEt);
        paidEt.setHint(Lang.t(this, "parking_paid") + " (" + Lang.t(this, "parking_total") + " = " + Lang.t(this, "parking_paid") + ")");
        Ui.highlightOnFocus(this, paidEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_paid"), paidEt));
        Button exitBtn = Ui.btn(this, Lang.t(this, "parking_exit"), true);
        exitBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            // Reads the typed discount and paid amount in the same way as the lookup payment card:
            // a bad discount becomes 0, and a bad or empty paid amount stays null.
            int entryId = liveIds.get(spinner.getSelectedItemPosition());
            double discount = 0;
            try { discount = Double.parseDouble(discountEt.getText().toString().trim()); } catch (Exception ignored) {}
            String paidString = paidEt.getText().toString().trim();
            Double paid = null;
            if (!paidString.isEmpty()) { try { paid = Double.parseDouble(paidString); } catch (Exception ignored) {} }
            exitVehicle(entryId, discount, "নগদ", paid);
        } });
        card.addView(exitBtn);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Closes a parking entry on the server. The discount and payment method are always sent, and
     * "paid" only when given. On success it toasts the total, prints the returned entry as a
     * receipt, and reloads.
     */
    private void exitVehicle(int entryId, double discount, String paymentMethod, Double paid) {
        showProgress(Lang.t(this, "loading"));
        JSONObject body = new JSONObject();
        try {
            body.put("entry_id", entryId);
            body.put("discount", discount);
            body.put("payment_method", paymentMethod);
            // Leaving paid out of the body, rather than sending 0, lets the server tell "no amount
            // given" apart from "paid zero".
            if (paid != null) body.put("paid", paid.doubleValue());
        } catch (Exception ignored) {}
        ApiClient.postWithCode(this, "parking.php?action=exit", body, (status, data, error, offline) -> {
            hideProgress();
            if (status == 200 && data != null) {
                JSONObject entry = data.optJSONObject("entry");
                // The receipt is printed only when the response carries an entry object. The
                // reload happens either way after a 200.
                if (entry != null) { toast(Lang.t(ParkingActivity.this, "parking_exited") + " — " + Ui.money(entry.optDouble("total_amount", 0))); printReceipt(entry); }
                loadLive();
            } else {
                toast(error == null ? "" : error);
            }
        });
    }

    /**
     * Marks an entry's ticket as lost. The server returns the closed entry with its charged total,
     * which is toasted and printed as a receipt like a normal exit.
     */
    private void lostTicket(int entryId) {
        showProgress(Lang.t(this, "loading"));
        JSONObject body = new JSONObject();
        try { body.put("entry_id", entryId); } catch (Exception ignored) {}
        ApiClient.postWithCode(this, "parking.php?action=lost_ticket", body, (status, data, error, offline) -> {
            hideProgress();
            if (status == 200 && data != null) {
                JSONObject entry = data.optJSONObject("entry");
                if (entry != null) { toast(Lang.t(ParkingActivity.this, "parking_lost_ticket") + " — " + Ui.money(entry.optDouble("total_amount", 0))); printReceipt(entry); }
                loadLive();
            } else {
                toast(error == null ? "" : error);
            }
        });
    }

    /**
     * Assembles the entry ticket as plain text lines and hands the text to PrintRouter. Fields
     * missing from the entry print as empty values after their labels.
     */
    private void printTicket(JSONObject entry) {
        StringBuilder sb = new StringBuilder();
        sb.append(Prefs.getShopName(this)).append("\n");
        sb.append(Lang.t(this, "parking_ticket_no")).append(": ").append(entry.optString("ticket_no", "")).append("\n");
        sb.append(Lang.t(this, "parking_vehicle_no")).append(": ").append(entry.optString("vehicle_no", ""))
                .append(" (").append(entry.optString("vehicle_type_label", "")).append(")\n");
        sb.append(Lang.t(this, "parking_entered_at")).append(": ").append(entry.optString("entry_at", "")).append("\n");
        sb.append(Lang.t(this, "parking_slot")).append(": ").append(entry.optString("slot_name", ""))
                .append(" · ").append(Lang.t(this, "parking_gate")).append(": ").append(entry.optString("gate_no", "")).append("\n");
        sb.append(Lang.t(this, "parking_operator")).append(": ").append(entry.optString("operator_name", "")).append("\n");
        sb.append(Lang.t(this, "parking_emergency_contact")).append(": ").append(entry.optString("emergency_contact", "")).append("\n");
        sb.append(Lang.t(this, "parking_keep_ticket")).append("\n");
        printInBackground(sb.toString());
    }

    /**
     * Assembles the exit receipt as plain text from the closed entry returned by the server. Every
     * amount comes from that response rather than from the typed inputs.
     */
    private void printReceipt(JSONObject entry) {
        StringBuilder sb = new StringBuilder();
        sb.append(Prefs.getShopName(this)).append("\n");
        sb.append(Lang.t(this, "parking_receipt_no")).append(": ").append(entry.optString("receipt_no", "")).append("\n");
        sb.append(Lang.t(this, "parking_ticket_no")).append(": ").append(entry.optString("ticket_no", "")).append("\n");
        sb.append(Lang.t(this, "parking_vehicle_no")).append(": ").append(entry.optString("vehicle_no", "")).append("\n");
        sb.append(Lang.t(this, "parking_entered_at")).append(": ").append(entry.optString("entry_at", "")).append("\n");
        sb.append(Lang.t(this, "parking_exited_at")).append(": ").append(entry.optString("exit_at", "")).append("\n");
        sb.append(Lang.t(this, "parking_duration")).append(": ").append(entry.optInt("duration_minutes", 0)).append(" ").append(Lang.t(this, "parking_minutes")).append("\n");
        sb.append(Lang.t(this, "parking_first_hour")).append(": ").append(Ui.money(entry.optDouble("first_hour_charge", 0))).append("\n");
        sb.append(Lang.t(this, "parking_extra_hour")).append(": ").append(Ui.money(entry.optDouble("extra_charge", 0))).append("\n");
        // Discount, VAT and change lines are printed only when they are above zero. Total and paid
        // are always printed, with 0 when missing.
        if (entry.optDouble("discount", 0) > 0) sb.append(Lang.t(this, "parking_discount")).append(": -").append(Ui.money(entry.optDouble("discount", 0))).append("\n");
        if (entry.optDouble("vat_amount", 0) > 0) sb.append(Lang.t(this, "parking_vat")).append(": ").append(Ui.money(entry.optDouble("vat_amount", 0))).append("\n");
        sb.append(Lang.t(this, "parking_total")).append(": ").append(Ui.money(entry.optDouble("total_amount", 0))).append("\n");
        sb.append(Lang.t(this, "parking_paid")).append(": ").append(Ui.money(entry.optDouble("paid_amount", 0))).append("\n");
        if (entry.optDouble("change_amount", 0) > 0) sb.append(Lang.t(this, "parking_change")).append(": ").append(Ui.money(entry.optDouble("change_amount", 0))).append("\n");
        sb.append(Lang.t(this, "parking_cashier")).append(": ").append(entry.optString("cashier_name", "")).append("\n");
        sb.append(Lang.t(this, "parking_thank_you")).append("\n");
        printInBackground(sb.toString());
    }

    /**
     * Builds the history card with from/to date fields. The search result is shown as a single
     * toast with the count, total fees and one line per entry.
     */
    private void addHistorySection() {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "parking_history"), 15, Ui.INK, true));
        LinearLayout row = Ui.row(this);
        final EditText fromEt = Ui.et(this, "YYYY-MM-DD");
        Ui.highlightOnFocus(this, fromEt);
        // The fields are filled from histFrom and histTo, so the last searched range survives the
        // rebuild that every loadLive causes.
        fromEt.setText(histFrom);
        fromEt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(fromEt);
        final EditText toEt = Ui.et(this, "YYYY-MM-DD");
        Ui.highlightOnFocus(this, toEt);
        toEt.setText(histTo);
        toEt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(toEt);
        Button searchBtn = Ui.btn(this, Lang.t(this, "parking_history"), true);
        searchBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            // The range is saved before the request is sent, so it is kept even when the search
            // fails. The dates are not checked on the device; they are sent as typed, URL-encoded.
            histFrom = fromEt.getText().toString().trim();
            histTo = toEt.getText().toString().trim();
            showProgress(Lang.t(ParkingActivity.this, "loading"));
            ApiClient.getWithCode(ParkingActivity.this, "parking.php?action=history&from=" + enc(histFrom) + "&to=" + enc(histTo), (status, data, error, offline) -> {
                hideProgress();
                if (status == 200 && data != null) {
                    JSONArray entries = data.optJSONArray("entries");
                    StringBuilder sb = new StringBuilder();
                    // count and fees come from the server response, not from the entries array, so
                    // the header can differ from the number of lines listed after it.
                    sb.append(Lang.t(ParkingActivity.this, "parking_history")).append(": ").append(data.optInt("count", 0))
                            .append(" · ").append(Lang.t(ParkingActivity.this, "parking_total_fees")).append(" ").append(Ui.money(data.optDouble("fees", 0)));
                    if (entries != null) for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.optJSONObject(i);
                        if (entry == null) continue;
                        sb.append("\n").append(entry.optString("ticket_no", "")).append(" · ").append(entry.optString("vehicle_no", ""))
                                .append(" · ").append(Ui.money(entry.optDouble("total_amount", 0)));
                    }
                    toast(sb.toString());
                } else {
                    toast(error == null ? "" : error);
                }
            });
        } });
        row.addView(searchBtn);
        card.addView(row);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Owner card listing every slot with its type and active state, plus a form to add a slot.
     * Only active slots get a delete button, and deleting asks for confirmation first.
     */
    private void addSlotsCard(JSONArray slots) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "parking_slots"), 15, Ui.INK, true));
        if (slots != null) for (int i = 0; i < slots.length(); i++) {
            final JSONObject slot = slots.optJSONObject(i);
            if (slot == null) continue;
            LinearLayout row = Ui.row(this);
            // A missing is_active counts as 1, so the slot shows as active and gets a delete
            // button.
            TextView info = Ui.tv(this, slot.optString("name", "") + " · " + slot.optString("vehicle_type_label", "") + " · " + (slot.optInt("is_active", 1) == 1 ? "✅" : "⛔"), 14, Ui.INK, false);
            info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(info);
            if (slot.optInt("is_active", 1) == 1) {
                final int slotId = slot.optInt("id", 0);
                Button deleteBtn = Ui.btnDanger(this, Lang.t(this, "delete"));
                deleteBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                    // Deletion runs only from the dialog's positive button. The negative button
                    // passes a null listener, which just closes the dialog.
                    new AlertDialog.Builder(ParkingActivity.this)
                            .setMessage(Lang.t(ParkingActivity.this, "parking_slot_delete_confirm"))
                            .setPositiveButton(Lang.t(ParkingActivity.this, "delete"), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) { deleteSlot(slotId); }
                            })
                            .setNegativeButton(Lang.t(ParkingActivity.this, "cancel"), null).show();
                } });
                row.addView(deleteBtn);
            }
            card.addView(row);
        }
        final EditText slotNameEt = Ui.et(this, Lang.t(this, "parking_slot_name"));
        Ui.highlightOnFocus(this, slotNameEt);
        card.addView(slotNameEt);
        final Spinner typeSpinner = new Spinner(this);
        typeSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, new String[] {
                Lang.t(this, "parking_type_car"), Lang.t(this, "parking_type_bike"), Lang.t(this, "parking_type_other")}));
        card.addView(typeSpinner);
        Button addBtn = Ui.btn(this, Lang.t(this, "parking_slot_add"), true);
        addBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            String slotName = slotNameEt.getText().toString().trim();
            if (slotName.isEmpty()) return;
            showProgress(Lang.t(ParkingActivity.this, "loading"));
            JSONObject body = new JSONObject();
            // The type array is created inline and indexed by the spinner position. Its order must
            // match the three labels given to the spinner just above.
            try { body.put("name", slotName); body.put("vehicle_type", new String[] { "car", "bike", "other" }[typeSpinner.getSelectedItemPosition()]); } catch (Exception ignored) {}
            ApiClient.postWithCode(ParkingActivity.this, "parking.php?action=slot_add", body, (status, data, error, offline) -> {
                hideProgress();
                // Success here checks only the status, not the body, and then reloads so the new
                // slot appears in both the slot list and the entry form.
                if (status == 200) { toast(Lang.t(ParkingActivity.this, "parking_slot_add")); loadLive(); }
                else toast(error == null ? "" : error);
            });
        } });
        card.addView(addBtn);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Posts the slot id for deletion. On status 200 it toasts and reloads, so the slot disappears
     * from the slot list and from the free-slot spinner.
     */
    private void deleteSlot(int slotId) {
        showProgress(Lang.t(this, "loading"));
        JSONObject body = new JSONObject();
        try { body.put("slot_id", slotId); } catch (Exception ignored) {}
        ApiClient.postWithCode(this, "parking.php?action=slot_delete", body, (status, data, error, offline) -> {
            hideProgress();
            if (status == 200) { toast(Lang.t(ParkingActivity.this, "parking_slot_deleted")); loadLive(); }
            else toast(error == null ? "" : error);
        });
    }

    /**
     * Owner form for the fee rates, discount, VAT percent, gate and emergency contact. When the
     * report has a settings object, the fields are pre-filled from it; otherwise they start empty.
     */
    private void addFeeCard(JSONObject settings) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "parking_fee_settings"), 15, Ui.INK, true));
        final EditText firstEt = Ui.etNum(this, Lang.t(this, "parking_first_hour_rate"));
        Ui.highlightOnFocus(this, firstEt);
        // optDouble defaults to 0, so a missing rate shows as "0.0", because String.valueOf of a
        // double always prints a decimal part.
        if (settings != null) firstEt.setText(String.valueOf(settings.optDouble("first_hour_rate", 0)));
        card.addView(firstEt);
        final EditText extraEt = Ui.etNum(this, Lang.t(this, "parking_extra_hour_rate"));
        Ui.highlightOnFocus(this, extraEt);
        if (settings != null) extraEt.setText(String.valueOf(settings.optDouble("extra_hour_rate", 0)));
        card.addView(extraEt);
        final EditText discountEt = Ui.etNum(this, Lang.t(this, "parking_discount"));
        Ui.highlightOnFocus(this, discountEt);
        if (settings != null) discountEt.setText(String.valueOf(settings.optDouble("discount_amount", 0)));
        card.addView(discountEt);
        final EditText vatEt = Ui.etNum(this, Lang.t(this, "parking_vat_percent"));
        Ui.highlightOnFocus(this, vatEt);
        if (settings != null) vatEt.setText(String.valueOf(settings.optDouble("vat_percent", 0)));
        card.addView(vatEt);
        final EditText gateEt = Ui.et(this, Lang.t(this, "parking_gate"));
        Ui.highlightOnFocus(this, gateEt);
        // When settings exist but have no gate_no, the gate field falls back to the text of the
        // ax_34084d54 string.
        if (settings != null) gateEt.setText(settings.optString("gate_no", Lang.t(this, "ax_34084d54")));
        card.addView(gateEt);
        final EditText emergencyEt = Ui.et(this, Lang.t(this, "parking_emergency_contact"));
        Ui.highlightOnFocus(this, emergencyEt);
        if (settings != null) emergencyEt.setText(settings.optString("emergency_contact", ""));
        card.addView(emergencyEt);
        Button saveBtn = Ui.btn(this, Lang.t(this, "parking_fee_settings"), true);
        saveBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            showProgress(Lang.t(ParkingActivity.this, "loading"));
            JSONObject body = new JSONObject();
            try {
                // numOf turns empty or unparsable fields into 0, so a cleared rate field is saved
                // as a rate of 0 rather than being rejected.
                body.put("first_hour_rate", numOf(firstEt));
                body.put("extra_hour_rate", numOf(extraEt));
                body.put("discount_amount", numOf(discountEt));
                body.put("vat_percent", numOf(vatEt));
                body.put("gate_no", gateEt.getText().toString().trim());
                body.put("emergency_contact", emergencyEt.getText().toString().trim());
            } catch (Exception ignored) {}
            ApiClient.postWithCode(ParkingActivity.this, "parking.php?action=settings_save", body, (status, data, error, offline) -> {
                hideProgress();
                // A successful save does not reload the report. The fields keep what was typed,
                // and the report keeps the old settings until the next loadLive.
                if (status == 200) toast(Lang.t(ParkingActivity.this, "parking_fee_settings"));
                else toast(error == null ? "" : error);
            });
        } });
        card.addView(saveBtn);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Parses a number field after trimming. Any parse failure returns 0; for example "12.5" gives
     * 12.5, while "" or "abc" gives 0.
     */
    private double numOf(EditText et) {
        try { return Double.parseDouble(et.getText().toString().trim()); } catch (Exception ignored) { return 0; }
    }

    /**
     * Owner card that lists the current operators, can promote an existing staff member, and can
     * create a new operator account with chosen permissions. Each successful post reloads the
     * report.
     */
    private void addOperatorsCard(JSONArray operators, JSONArray staff) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "parking_operators"), 15, Ui.INK, true));
        if (operators != null) for (int i = 0; i < operators.length(); i++) {
            JSONObject operator = operators.optJSONObject(i);
            if (operator == null) continue;
            // Shows user_name when present and otherwise falls back to name. A missing is_active
            // counts as active.
            card.addView(Ui.tv(this, operator.optString("user_name", operator.optString("name", "")) + " · " + Lang.t(this, "parking_gate") + " " + operator.optString("gate_no", "")
                    + " · " + (operator.optInt("is_active", 1) == 1 ? "✅" : "⛔"), 14, Ui.INK, false));
        }
        // Local parallel lists for the staff spinner. A null staff object is skipped in both
        // lists, so the selected position still maps to the right user id.
        final List<Integer> staffIds = new ArrayList<Integer>();
        final List<String> staffNames = new ArrayList<String>();
        if (staff != null) for (int i = 0; i < staff.length(); i++) {
            JSONObject member = staff.optJSONObject(i);
            if (member == null) continue;
            staffIds.add(member.optInt("id", 0));
            staffNames.add(member.optString("name", ""));
        }
        // The promote controls are added only when at least one staff member exists, so
        // staffIds.get never runs on an empty list.
        if (!staffIds.isEmpty()) {
            final Spinner staffSpinner = new Spinner(this);
            staffSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, staffNames.toArray(new String[0])));
            card.addView(staffSpinner);
            Button addExisting = Ui.btn(this, Lang.t(this, "parking_operator_add"), true);
            addExisting.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                showProgress(Lang.t(ParkingActivity.this, "loading"));
                JSONObject body = new JSONObject();
                try { body.put("user_id", staffIds.get(staffSpinner.getSelectedItemPosition())); } catch (Exception ignored) {}
                ApiClient.postWithCode(ParkingActivity.this, "parking.php?action=operator_add", body, (status, data, error, offline) -> {
                    hideProgress();
                    if (status == 200) { toast(Lang.t(ParkingActivity.this, "parking_operator_add")); loadLive(); }
                    else toast(error == null ? "" : error);
                });
            } });
            card.addView(addExisting);
        }
        /* create a brand-new operator account */
        card.addView(Ui.tv(this, Lang.t(this, "parking_operator_create"), 15, Ui.INK, true));
        final EditText nameEt = Ui.et(this, Lang.t(this, "parking_operator_name"));
        Ui.highlightOnFocus(this, nameEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_operator_name"), nameEt));
        final EditText phoneEt = Ui.et(this, Lang.t(this, "parking_operator_mobile"));
        Ui.highlightOnFocus(this, phoneEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_operator_mobile"), phoneEt));
        final EditText pinEt = Ui.et(this, Lang.t(this, "parking_operator_pin"));
        Ui.highlightOnFocus(this, pinEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_operator_pin"), pinEt));
        final EditText designationEt = Ui.et(this, Lang.t(this, "parking_operator_role"));
        Ui.highlightOnFocus(this, designationEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_operator_role"), designationEt));
        final EditText gateEt = Ui.et(this, Lang.t(this, "parking_gate"));
        Ui.highlightOnFocus(this, gateEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_gate"), gateEt));
        card.addView(Ui.tv(this, Lang.t(this, "parking_operator_perms"), 14, Ui.INK, true));
        // LinkedHashMap keeps PermCatalog.KEYS order, so the permissions array is sent in the
        // catalog's order.
        final Map<String, CheckBox> permBoxes = new LinkedHashMap<String, CheckBox>();
        for (String permKey : PermCatalog.KEYS) {
            CheckBox box = new CheckBox(this);
            box.setText(Lang.t(this, PermCatalog.labelKey(permKey)));
            Ui.styleCheckBox(this, box);
            // The "sales" box is forced on and disabled. A disabled box still reports isChecked as
            // true, so "sales" is always included in the permissions sent.
            if ("sales".equals(permKey)) { box.setChecked(true); box.setEnabled(false); }
            permBoxes.put(permKey, box);
            card.addView(box);
        }
        Button createOperator = Ui.btn(this, Lang.t(this, "parking_operator_create"), true);
        createOperator.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            String name = nameEt.getText().toString().trim();
            String phone = phoneEt.getText().toString().trim();
            String pin = pinEt.getText().toString().trim();
            // Requires a name, a mobile number and a PIN of at least six characters, after
            // trimming. A five-character PIN is rejected. Every failed check shows the PIN label
            // as its message.
            if (name.isEmpty() || phone.isEmpty() || pin.length() < 6) { toast(Lang.t(ParkingActivity.this, "parking_operator_pin")); return; }
            showProgress(Lang.t(ParkingActivity.this, "loading"));
            JSONObject body = new JSONObject();
            try {
                body.put("name", name);
                body.put("mobile", phone);
                body.put("pin", pin);
                body.put("designation", designationEt.getText().toString().trim());
                body.put("gate_no", gateEt.getText().toString().trim());
                JSONArray permArr = new JSONArray();
                // Only checked boxes are sent. An operator with nothing else ticked still gets the
                // single forced "sales" permission.
                for (Map.Entry<String, CheckBox> entry : permBoxes.entrySet()) if (entry.getValue().isChecked()) permArr.put(entry.getKey());
                body.put("permissions", permArr);
            } catch (Exception ignored) {}
            ApiClient.postWithCode(ParkingActivity.this, "parking.php?action=operator_create", body, (status, data, error, offline) -> {
                hideProgress();
                if (status == 200) { toast(Lang.t(ParkingActivity.this, "parking_operator_create")); loadLive(); }
                else toast(error == null ? "" : error);
            });
        } });
        card.addView(createOperator);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Settings card with a logout button for everyone. Owners also get shortcuts to print
     * settings, vehicle names, slots, fees and operators.
     */
    private void addSettingsSection() {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, "⚙️ " + Lang.t(this, "parking_settings"), 15, Ui.INK, true));
        Button logoutBtn = Ui.btn(this, "🚪 " + Lang.t(this, "logout"), true);
        logoutBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { doLogout(); } });
        card.addView(logoutBtn);
        // The owner buttons call showSection with keys that render registers only for owners, and
        // this block is guarded by the same isOwner flag.
        if (isOwner) {
            Button receiptBtn = Ui.btn(this, "🧾 " + Lang.t(this, "receipt_settings"), false);
            receiptBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                startActivity(new Intent(ParkingActivity.this, PrintSettingsActivity.class));
            } });
            card.addView(receiptBtn);
            Button vehicleNamesBtn = Ui.btn(this, "🚗 " + Lang.t(this, "parking_vehicle_names"), false);
            vehicleNamesBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { showSection("vehicle_names"); } });
            card.addView(vehicleNamesBtn);
            Button slotsBtn = Ui.btn(this, "🅿️ " + Lang.t(this, "parking_slots"), false);
            slotsBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { showSection("slots"); } });
            card.addView(slotsBtn);
            Button feeSettingsBtn = Ui.btn(this, "💰 " + Lang.t(this, "parking_fee_settings"), false);
            feeSettingsBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { showSection("fees"); } });
            card.addView(feeSettingsBtn);
            Button operatorsBtn = Ui.btn(this, "👷 " + Lang.t(this, "parking_operators"), false);
            operatorsBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { showSection("operators"); } });
            card.addView(operatorsBtn);
        }
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    /**
     * Owner card that manages the vehicle name suggestions. It lays out an empty list box and an
     * add form, then fills the list from a separate vehicle_names request. Each add or delete
     * reloads the report, which rebuilds this card and its list.
     */
    private void addVehicleNamesCard() {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "parking_vehicle_names"), 15, Ui.INK, true));
        final LinearLayout listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        // The list box is added before the fetch starts, so the request's callback fills a
        // container that is already on screen.
        card.addView(listBox);
        final EditText addEt = Ui.et(this, Lang.t(this, "parking_vehicle_name_new"));
        Ui.highlightOnFocus(this, addEt);
        card.addView(Ui.labeledField(this, Lang.t(this, "parking_vehicle_name"), addEt));
        Button addBtn = Ui.btn(this, Lang.t(this, "parking_vehicle_name_add"), true);
        addBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            String newName = addEt.getText().toString().trim();
            if (newName.isEmpty()) return;
            showProgress(Lang.t(ParkingActivity.this, "loading"));
            JSONObject body = new JSONObject();
            try { body.put("name", newName); } catch (Exception ignored) {}
            ApiClient.postWithCode(ParkingActivity.this, "parking.php?action=vehicle_name_add", body, (status, data, error, offline) -> {
                hideProgress();
                // Success only reloads the report. The suggestions used by the entry form come
                // from the live report's vehicle_names array, not from this card's list.
                if (status == 200) loadLive();
                else toast(error == null ? "" : error);
            });
        } });
        card.addView(addBtn);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));

        // This request reads each item as an object with id and name, whereas render reads the
        // report's vehicle_names array as plain strings. A failed or empty response leaves the
        // list box blank without any message.
        showProgress(Lang.t(this, "loading"));
        ApiClient.getWithCode(this, "parking.php?action=vehicle_names", (status, data, error, offline) -> {
            hideProgress();
            // Non-200 responses and a null body return silently, unlike most handlers here, which
            // toast the error.
            if (status != 200 || data == null) return;
            JSONArray list = data.optJSONArray("vehicle_names");
            if (list == null) return;
            for (int i = 0; i < list.length(); i++) {
                final JSONObject item = list.optJSONObject(i);
                if (item == null) continue;
                final int itemId = item.optInt("id", 0);
                LinearLayout row = Ui.row(ParkingActivity.this);
                TextView nameView = Ui.tv(ParkingActivity.this, item.optString("name", ""), 14, Ui.INK, false);
                nameView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(nameView);
                Button deleteBtn = Ui.btnDanger(ParkingActivity.this, Lang.t(ParkingActivity.this, "delete"));
                deleteBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
                    showProgress(Lang.t(ParkingActivity.this, "loading"));
                    JSONObject deleteBody = new JSONObject();
                    try { deleteBody.put("id", itemId); } catch (Exception ignored) {}
                    ApiClient.postWithCode(ParkingActivity.this, "parking.php?action=vehicle_name_delete", deleteBody,
                            (deleteStatus, deleteData, deleteError, deleteOffline) -> {
                        hideProgress();
                        if (deleteStatus == 200) loadLive();
                        else toast(deleteError == null ? "" : deleteError);
                    });
                } });
                row.addView(deleteBtn);
                listBox.addView(row);
            }
        });
    }

    /**
     * Owner card that lists the monthly passes with fee and paid amounts and adds a new pass for a
     * vehicle and month. A successful add reloads the report.
     */
    private void addMonthlyCard(JSONArray monthly) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "parking_monthly"), 15, Ui.INK, true));
        if (monthly != null) for (int i = 0; i < monthly.length(); i++) {
            JSONObject record = monthly.optJSONObject(i);
            if (record == null) continue;
            card.addView(Ui.tv(this, record.optString("vehicle_no", "") + " · " + record.optString("month", "")
                    + " · " + Ui.money(record.optDouble("fee", 0)) + " / " + Ui.money(record.optDouble("paid", 0)), 14, Ui.INK, false));
        }
        final EditText vehicleEt = Ui.et(this, Lang.t(this, "parking_vehicle_no"));
        Ui.highlightOnFocus(this, vehicleEt);
        card.addView(vehicleEt);
        final EditText monthEt = Ui.et(this, "YYYY-MM");
        Ui.highlightOnFocus(this, monthEt);
        // Pre-fills the month with the first seven characters of today's yyyy-MM-dd string, which
        // is its yyyy-MM part.
        monthEt.setText(today.substring(0, 7));
        card.addView(monthEt);
        final EditText feeEt = Ui.etNum(this, Lang.t(this, "parking_monthly_fee"));
        Ui.highlightOnFocus(this, feeEt);
        card.addView(feeEt);
        Button addBtn = Ui.btn(this, Lang.t(this, "parking_monthly"), true);
        addBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            String vehicleNo = vehicleEt.getText().toString().trim();
            String month = monthEt.getText().toString().trim();
            // Requires a vehicle number and a month of four digits, a dash and two digits. A month
            // typed with a one-digit month number, or with the parts in the other order, is
            // rejected silently with no message.
            if (vehicleNo.isEmpty() || !month.matches("\\d{4}-\\d{2}")) return;
            showProgress(Lang.t(ParkingActivity.this, "loading"));
            JSONObject body = new JSONObject();
            try {
                body.put("vehicle_no", vehicleNo);
                body.put("month", month);
                // The fee field is parsed with numOf, so an empty or unparsable fee is sent as 0.
                body.put("fee", numOf(feeEt));
                body.put("paid", numOf(feeEt));
            } catch (Exception ignored) {}
            ApiClient.postWithCode(ParkingActivity.this, "parking.php?action=monthly_add", body, (status, data, error, offline) -> {
                hideProgress();
                if (status == 200) { toast(Lang.t(ParkingActivity.this, "parking_monthly")); loadLive(); }
                else toast(error == null ? "" : error);
            });
        } });
        card.addView(addBtn);
        content.addView(card);
    }
}
