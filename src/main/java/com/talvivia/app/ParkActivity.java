/*
 * Fetches the park's live state from park.php (action=live) and rebuilds the whole screen from it:
 * tab tiles, an optional dashboard card and one card per section, registered with markSection and
 * switched by showSection. render fills three parallel ride lists that the customer and office
 * ticket cards later index by spinner position, so render must run before any card's button is
 * used. Every successful mutation (ticket issue, verify, ride add, settings save) calls loadLive
 * again, so the screen and dashboard always come from a fresh server response rather than local
 * edits.
 */
package com.talvivia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * নাগরদোলা পার্ক — {@code park.php} REST।
 * <p>
 * সেকশনগুলো {@link BaseActivity#addModeTiles} ট্যাব-হাবের পেছনে। "কাস্টমার"
 * = রাইড তালিকা + হার + ১‑ক্লিক টিকেট (বাকি হিসেবে)। "টিকেট ভেরিফাই" = টিকেট
 * নম্বর {@code verify}। "টিকেট ইস্যু" = কাউন্টারে নগদ পরিশোধ। "রাইড"/"সেটিং"
 * = শুধু মালিক। ড্যাশবোর্ডে রাইড, আজকের টিকেট ও আয় দেখায়।
 */
public class ParkActivity extends BaseActivity {
    /**
     * rideIds, rideNames and ridePrices are parallel lists. Entry i of each describes the same
     * active ride, and a spinner position indexes all three. They are cleared and refilled
     * together in render only.
     */
    private final List<Integer> rideIds = new ArrayList<>();
    /**
     * Display text for spinners and the customer list. Each entry is the ride name plus " — " and
     * the formatted price, so it is not a bare name.
     */
    private final List<String> rideNames = new ArrayList<>();
    private final List<Double> ridePrices = new ArrayList<>();
    /**
     * Cleared and refilled on every render or load error. onResume also uses its child count to
     * tell whether a first load has already produced something.
     */
    private LinearLayout content;
    /**
     * Read once in onCreate. It gates the owner-only rides and parts tiles and sections.
     */
    private boolean isOwner;
    /**
     * Computed once in onCreate, so it keeps the creation date for as long as this activity
     * instance lives. It feeds the dashboard label and the default history range.
     */
    private String today;
    /**
     * histFrom and histTo outlive re-renders, so the history card refills the last range the user
     * asked for after loadLive rebuilds the views.
     */
    private String histFrom;
    private String histTo;
    /**
     * Assigned each time the verify card is built. It stays null while that section has not been
     * built, which is why onActivityResult checks it before writing the scanned code.
     */
    private EditText verifyEt;
    /**
     * Request code passed to startActivityForResult for ScanActivity and matched in
     * onActivityResult, so other results are ignored there.
     */
    private static final int REQ_SCAN_TICKET = 9001;

    /**
     * URL-encodes a query value as UTF-8 for the history request. If encoding throws, the raw
     * string is sent unchanged.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold("🎡 " + Lang.t(this, "park_title"), true, false);
        isOwner = Prefs.isOwner(this);
        // Locale.US keeps the digits ASCII whatever the device locale is, so the date matches the
        // yyyy-MM-dd text sent to and shown beside server data.
        today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        histFrom = today;
        histTo = today;
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        body.addView(content);
        // The first load happens here. The onResume call that follows is skipped because content
        // is still empty while this request is in flight.
        loadLive();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads only after something has been rendered, so the first start does not fire a
        // second live request. Returning from ScanActivity also passes here, so a scan leads to a
        // reload as well.
        if (content != null && content.getChildCount() > 0) loadLive();
    }

    private void loadLive() {
        // When offline, no request is made and content holds only the red message. That also makes
        // later onResume calls retry the load.
        if (!ApiClient.isOnline(this)) {
            content.removeAllViews();
            content.addView(Ui.tv(this, Lang.t(this, "internet_needed"), 15, Ui.RED, false));
            return;
        }
        showProgress(Lang.t(this, "loading"));
        ApiClient.getWithCode(this, "park.php?action=live", (code, data, err, raw) -> {
            hideProgress();
            // A non-200 code or a missing body replaces the screen with the error text, or with an
            // empty label when err is null.
            if (code != 200 || data == null) {
                content.removeAllViews();
                content.addView(Ui.tv(this, err == null ? "" : err, 15, Ui.RED, false));
                return;
            }
            render(data);
        });
    }

    private void render(JSONObject data) {
        content.removeAllViews();
        // sectionViews is emptied before this render's markSection calls register their sections.
        sectionViews.clear();
        addReceiptSettingsButton(content);
        addLogoutButton(content);
        // Both flags default to true, so a response without them shows the customer part and the
        // office part.
        boolean showOffice = data.optBoolean("show_office", true);
        boolean showCustomer = data.optBoolean("show_customer", true);

        // Tile order: customer, verify, office sale, owner rides, history, owner parts, then
        // receipt verify and the hub tiles. The tile keys must match the markSection keys below.
        List<ModeTile> tiles = new ArrayList<>();
        if (showCustomer) {
            tiles.add(new ModeTile("🎡", Lang.t(this, "park_customer"), () -> showSection("customer")));
        }
        if (showOffice) {
            tiles.add(new ModeTile("✅", Lang.t(this, "park_verify"), () -> showSection("verify")));
            tiles.add(new ModeTile("🎟️", Lang.t(this, "park_ticket_issue"), () -> showSection("sale")));
        }
        if (isOwner) {
            tiles.add(new ModeTile("🎡", Lang.t(this, "park_rides"), () -> showSection("rides")));
        }
        if (showOffice) {
            tiles.add(new ModeTile("📋", Lang.t(this, "park_history"), () -> showSection("history")));
        }
        if (isOwner) {
            tiles.add(new ModeTile("⚙️", Lang.t(this, "park_parts"), () -> showSection("parts")));
        }
        // রিসিট ভেরিফাই + হাব টাইল
        tiles.add(receiptVerifyTile());
        tiles.addAll(v351HubTiles());
        addModeTiles(content, tiles.toArray(new ModeTile[0]));

        // Dashboard KPIs
        JSONObject dash = data.optJSONObject("dashboard");
        if (dash != null) {
            LinearLayout card = Ui.card(this);
            card.addView(Ui.tv(this, "🎡 " + Lang.t(this, "park_title"), 15, Ui.INK, true));
            card.addView(Ui.tv(this,
                    Lang.t(this, "park_rides") + ": " + dash.optInt("active_rides", 0)
                            + " · " + Lang.t(this, "park_history") + " " + today + ": "
                            + dash.optInt("tickets_today", 0)
                            + " · " + Lang.t(this, "park_revenue_today") + ": " + Ui.money(dash.optDouble("revenue_today", 0)),
                    14, Ui.INK, false));
            content.addView(card);
            content.addView(Ui.spacer(this, 10));
        }

        // Cache active rides for ticket actions
        JSONArray rides = data.optJSONArray("active_rides");
        // All three lists are cleared together before refilling, keeping their sizes equal.
        rideIds.clear();
        rideNames.clear();
        ridePrices.clear();
        if (rides != null) {
            for (int i = 0; i < rides.length(); i++) {
                JSONObject r = rides.optJSONObject(i);
                // Non-object entries are skipped for all three lists at once, so index i still
                // refers to the same ride in each. A missing id becomes 0.
                if (r == null) continue;
                rideIds.add(r.optInt("id", 0));
                rideNames.add(r.optString("name", "") + " — " + Ui.money(r.optDouble("price", 0)));
                ridePrices.add(r.optDouble("price", 0));
            }
        }

        // Each section is registered under the key its tile passes to showSection. The rides and
        // parts builders read their arrays from this same response.
        if (showCustomer) markSection(content, "customer", () -> addCustomerCard());
        if (showOffice) {
            markSection(content, "verify", () -> addVerifyCard());
            markSection(content, "sale", () -> addTicketSaleCard());
            if (isOwner) markSection(content, "rides", () -> addRidesCard(data.optJSONArray("rides")));
            markSection(content, "history", () -> addHistoryCard());
            if (isOwner) markSection(content, "parts", () -> addPartsCard(data.optJSONObject("settings")));
        }
        // Re-selects whichever section key openSection holds after a rebuild.
        showSection(openSection);
    }

    /** 🎡 "কাস্টমার" — রাইড তালিকা + হার + ১‑ক্লিক ক্রয় (পরিশোধ ০, বাকি হিসেবে)। */
    private void addCustomerCard() {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, "🎡 " + Lang.t(this, "park_customer"), 15, Ui.INK, true));
        // With no cached rides, a muted rides label is shown in place of the list.
        if (rideIds.isEmpty()) {
            card.addView(Ui.tv(this, Lang.t(this, "park_rides"), 14, Ui.MUTED, false));
        } else {
            for (int idx = 0; idx < rideIds.size(); idx++) {
                card.addView(Ui.tv(this, rideNames.get(idx), 14, Ui.INK, false));
            }
        }
        final Spinner ride = new Spinner(this);
        // When no rides are cached, the spinner gets a single placeholder entry. Its position
        // never reaches rideIds because the click handler returns first.
        ride.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                rideNames.isEmpty() ? new String[]{Lang.t(this, "park_rides")} : rideNames.toArray(new String[0])));
        card.addView(ride);
        final EditText qty = Ui.etNum(this, Lang.t(this, "park_qty"));
        qty.setText("1");
        card.addView(qty);
        final EditText cust = Ui.et(this, Lang.t(this, "parking_customer"));
        card.addView(cust);
        final Button buy = Ui.btn(this, Lang.t(this, "park_ticket_issue"), true);
        buy.setOnClickListener(v -> {
            // Guards the rideIds.get below. With the placeholder spinner, position 0 would
            // otherwise index an empty list.
            if (rideIds.isEmpty()) return;
            int q = 1;
            try {
                q = Integer.parseInt(qty.getText().toString().trim());
            } catch (Exception ignored) {
            }
            // An empty, non-numeric, zero or negative quantity becomes 1. For example, "abc" and
            // "0" both send qty 1.
            if (q < 1) q = 1;
            showProgress(Lang.t(this, "loading"));
            JSONObject b = new JSONObject();
            try {
                // The spinner position indexes rideIds directly because the spinner items were
                // built from rideNames in the same order.
                b.put("ride_id", rideIds.get(ride.getSelectedItemPosition()));
                b.put("qty", q);
                b.put("customer_name", cust.getText().toString().trim());
                b.put("payment_method", "কাউন্টারে নগদ");
                // Unlike the office card, this always sends paid 0 with a fixed payment-method
                // text, leaving the whole ticket amount as due.
                b.put("paid", 0); // ১‑ক্লিক: পুরোটা বাকি (due)
            } catch (Exception ignored) {
            }
            ApiClient.postWithCode(this, "park.php?action=ticket_issue", b, (code, data, err, raw) -> {
                hideProgress();
                if (code == 200 && data != null) {
                    JSONObject t = data.optJSONObject("ticket");
                    // The toast shows the server's ticket number and total_amount. If the response
                    // has no ticket object, the number is blank and the amount shows as 0.
                    toast((t != null ? t.optString("ticket_no", "") : "") + " · "
                            + Ui.money(t != null ? t.optDouble("total_amount", 0) : 0)
                            + " (" + Lang.t(this, "park_due") + " — "
                            + Lang.t(this, "parking_paid") + ")");
                    // Reloads so the dashboard ticket count and revenue include the new ticket.
                    loadLive();
                } else {
                    toast(err == null ? "" : err);
                }
            });
        });
        card.addView(buy);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on this activity's scan request, a RESULT_OK result and a non-blank scan_code.
        // The trimmed code is copied into the field when the verify card exists, then verified at
        // once.
        if (requestCode == REQ_SCAN_TICKET && resultCode == RESULT_OK && data != null) {
            String sc = data.getStringExtra("scan_code");
            if (sc != null && !sc.trim().isEmpty()) {
                if (verifyEt != null) verifyEt.setText(sc.trim());
                verifyTicket(sc.trim());
            }
        }
    }

    /** ✅ "টিকেট ভেরিফাই" — টিকেট নম্বর লিখে বা QR স্ক্যান করে লুকআপ। */
    private void addVerifyCard() {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, "✅ " + Lang.t(this, "park_verify"), 15, Ui.INK, true));
        card.addView(Ui.tv(this, Lang.t(this, "park_verify_hint"), 13, Ui.MUTED, false));
        LinearLayout row = Ui.row(this);
        // Re-created on every render, replacing the reference that onActivityResult writes into.
        verifyEt = Ui.et(this, "PK-0001");
        // Zero width with weight 1 makes the field take the row space left over by the two
        // buttons.
        verifyEt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(verifyEt);
        Button go = Ui.btn(this, Lang.t(this, "park_verify"), true);
        go.setOnClickListener(v -> {
            // Typed numbers are trimmed, and blank input sends nothing.
            String tn = verifyEt.getText().toString().trim();
            if (tn.isEmpty()) return;
            verifyTicket(tn);
        });
        row.addView(go);
        Button scan = Ui.btn(this, "📷 " + Lang.t(this, "scan_qr"), false);
        // The scanned code comes back through onActivityResult under REQ_SCAN_TICKET.
        scan.setOnClickListener(v -> startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN_TICKET));
        row.addView(scan);
        card.addView(row);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    private void verifyTicket(String tn) {
        // Shared by the verify button and the scan result, so blank or null input is rejected here
        // as well.
        if (tn == null || tn.isEmpty()) return;
        showProgress(Lang.t(this, "loading"));
        JSONObject vb = new JSONObject();
        try { vb.put("ticket_no", tn); } catch (Exception ignored) {}
        ApiClient.postWithCode(this, "park.php?action=verify", vb, (code2, vdata, verr, raw2) -> {
            hideProgress();
            if (code2 == 200 && vdata != null) {
                JSONObject t = vdata.optJSONObject("ticket");
                if (t != null) {
                    // The toast shows ticket number, ride, creation time, amount and the status
                    // label from ParkCalc.statusLabel.
                    toast(t.optString("ticket_no", "") + " · "
                            + t.optString("ride_name", "") + " · "
                            + t.optString("created_at", "") + " · "
                            + Ui.money(t.optDouble("total_amount", 0)) + " · "
                            + ParkCalc.statusLabel(this, t.optString("status", "")));
                    // A second toast appears only when the server marks the verified flag as true.
                    if (vdata.optBoolean("verified", false)) {
                        toast(Lang.t(this, "park_verified"));
                    }
                }
                // Reloads after any 200 response, even one without a ticket object, so the ticket
                // status and counts are refreshed.
                loadLive();
            } else {
                toast(verr == null ? "" : verr);
            }
        });
    }

    /** 🎫 অফিস টিকেট সেল — কাউন্টারে নগদে টিকেট ইস্যু (পরিশোধিত পরিমাণ সহ)। */
    private void addTicketSaleCard() {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, "🎫 " + Lang.t(this, "park_office"), 15, Ui.INK, true));
        final Spinner ride = new Spinner(this);
        ride.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                rideNames.isEmpty() ? new String[]{Lang.t(this, "park_rides")} : rideNames.toArray(new String[0])));
        card.addView(ride);
        final EditText qty2 = Ui.etNum(this, Lang.t(this, "park_qty"));
        qty2.setText("1");
        card.addView(qty2);
        final EditText cust2 = Ui.et(this, Lang.t(this, "parking_customer"));
        card.addView(cust2);
        final EditText paidEt = Ui.etNum(this, Lang.t(this, "parking_paid"));
        card.addView(paidEt);
        Button issue = Ui.btn(this, Lang.t(this, "park_ticket_issue"), true);
        issue.setOnClickListener(v -> {
            // Same guard as the customer card: the placeholder spinner entry has no matching ride.
            if (rideIds.isEmpty()) return;
            int q2 = 1;
            try {
                q2 = Integer.parseInt(qty2.getText().toString().trim());
            } catch (Exception ignored) {
            }
            if (q2 < 1) q2 = 1;
            // Total is computed locally only to default the paid amount. For example, qty 3 at
            // price 40 gives 120.
            double tot = ParkCalc.total(q2, ridePrices.get(ride.getSelectedItemPosition()));
            // পরিশোধ খালি থাকলে পূর্ণ মোট পরিশোধ ধরা হয়
            String ps = paidEt.getText().toString().trim();
            // Blank input pays the full total (120 above), "50" sends 50, and unparseable text
            // keeps the 120.
            double paid = tot;
            if (!ps.isEmpty()) {
                try { paid = Double.parseDouble(ps); } catch (Exception ignored) {}
            }
            showProgress(Lang.t(this, "loading"));
            JSONObject b = new JSONObject();
            try {
                b.put("ride_id", rideIds.get(ride.getSelectedItemPosition()));
                b.put("qty", q2);
                b.put("customer_name", cust2.getText().toString().trim());
                // This path sends the user's paid amount, while the customer card always sends 0.
                b.put("payment_method", "নগদ");
                b.put("paid", paid);
            } catch (Exception ignored) {
            }
            ApiClient.postWithCode(this, "park.php?action=ticket_issue", b, (code, data, err, raw) -> {
                hideProgress();
                if (code == 200 && data != null) {
                    JSONObject t = data.optJSONObject("ticket");
                    toast((t != null ? t.optString("ticket_no", "") : "") + " · "
                            + Ui.money(t != null ? t.optDouble("total_amount", 0) : 0));
                    loadLive();
                } else {
                    toast(err == null ? "" : err);
                }
            });
        });
        card.addView(issue);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    /** 🎡 রাইড ব্যবস্থাপনা (ownerOnly) — তালিকা (সক্রিয় অবস্থা সহ) + নাম/দাম দিয়ে যোগ। */
    private void addRidesCard(JSONArray rides) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "park_rides"), 15, Ui.INK, true));
        // This list is the full rides array, inactive ones included. A missing is_active counts as
        // active (1).
        if (rides != null) {
            for (int idx = 0; idx < rides.length(); idx++) {
                JSONObject r = rides.optJSONObject(idx);
                if (r == null) continue;
                card.addView(Ui.tv(this,
                        r.optString("name", "") + " · " + Ui.money(r.optDouble("price", 0))
                                + (r.optInt("is_active", 1) == 1 ? " ✅" : " ⛔"),
                        14, Ui.INK, false));
            }
        }
        final EditText rn = Ui.et(this, Lang.t(this, "park_ride_name"));
        card.addView(rn);
        final EditText rp = Ui.etNum(this, Lang.t(this, "park_price"));
        card.addView(rp);
        Button add = Ui.btn(this, Lang.t(this, "park_ride_add"), true);
        add.setOnClickListener(v -> {
            String name = rn.getText().toString().trim();
            // A name is required. The price is sent as the trimmed raw text, even when it is empty
            // or not a number.
            if (name.isEmpty()) return;
            showProgress(Lang.t(this, "loading"));
            JSONObject b = new JSONObject();
            try {
                b.put("name", name);
                b.put("price", rp.getText().toString().trim());
            } catch (Exception ignored) {
            }
            ApiClient.postWithCode(this, "park.php?action=ride_add", b, (code, data, err, raw) -> {
                hideProgress();
                // Success here needs only code 200; no response body is required.
                if (code == 200) {
                    toast(Lang.t(this, "park_ride_add"));
                    loadLive();
                } else {
                    toast(err == null ? "" : err);
                }
            });
        });
        card.addView(add);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    /** 📋 ইতিহাস — তারিখ রেঞ্জ টিকেট তালিকা + মোট সেল/আয়। */
    private void addHistoryCard() {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "park_history"), 15, Ui.INK, true));
        LinearLayout dates = Ui.row(this);
        final EditText fromEt = Ui.et(this, "YYYY-MM-DD");
        // The fields are prefilled from the last range asked for, which starts as today to today.
        fromEt.setText(histFrom);
        fromEt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dates.addView(fromEt);
        final EditText toEt = Ui.et(this, "YYYY-MM-DD");
        toEt.setText(histTo);
        toEt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dates.addView(toEt);
        Button show = Ui.btn(this, Lang.t(this, "park_history"), true);
        show.setOnClickListener(v -> {
            // The range is stored before the request, so it survives the next re-render even if
            // this request fails.
            histFrom = fromEt.getText().toString().trim();
            histTo = toEt.getText().toString().trim();
            showProgress(Lang.t(this, "loading"));
            // Dates are sent as typed, with no client-side check of the YYYY-MM-DD format. They
            // are only URL-encoded.
            ApiClient.getWithCode(this, "park.php?action=tickets&from=" + enc(histFrom) + "&to=" + enc(histTo),
                    (code, data, err, raw) -> {
                        hideProgress();
                        if (code == 200 && data != null) {
                            JSONArray ts = data.optJSONArray("tickets");
                            StringBuilder sb = new StringBuilder();
                            // A single toast holds a summary line with count and revenue, then one
                            // line per ticket with number, ride, amount and status label.
                            sb.append(Lang.t(this, "park_history")).append(": ").append(data.optInt("count", 0))
                                    .append(" · ").append(Ui.money(data.optDouble("revenue", 0)));
                            if (ts != null) {
                                for (int idx = 0; idx < ts.length(); idx++) {
                                    JSONObject t = ts.optJSONObject(idx);
                                    if (t == null) continue;
                                    sb.append("\n").append(t.optString("ticket_no", "")).append(" · ")
                                            .append(t.optString("ride_name", "")).append(" · ")
                                            .append(Ui.money(t.optDouble("total_amount", 0))).append(" · ")
                                            .append(ParkCalc.statusLabel(this, t.optString("status", "")));
                                }
                            }
                            toast(sb.toString());
                        } else {
                            toast(err == null ? "" : err);
                        }
                    });
        });
        dates.addView(show);
        card.addView(dates);
        content.addView(card);
        content.addView(Ui.spacer(this, 10));
    }

    /** ⚙️ সেটিং → অংশ (ownerOnly) — {@code parts} both/customer_only/office_only। */
    private void addPartsCard(JSONObject settings) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, Lang.t(this, "park_parts"), 15, Ui.INK, true));
        // A null settings object or a missing parts value falls back to "both".
        String cur = settings == null ? "both" : settings.optString("parts", "both");
        final Spinner parts = new Spinner(this);
        final String[] keys = {"both", "customer_only", "office_only"};
        String[] labels = {
                Lang.t(this, "park_parts_both"),
                Lang.t(this, "park_parts_customer_only"),
                Lang.t(this, "park_parts_office_only")};
        int sel = 0;
        // keys and labels share an order. An unknown server value leaves the selection at index 0,
        // which is "both".
        for (int idx = 0; idx < keys.length; idx++) {
            if (keys[idx].equals(cur)) sel = idx;
        }
        parts.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        parts.setSelection(sel);
        card.addView(parts);
        Button save = Ui.btn(this, Lang.t(this, "park_parts"), true);
        save.setOnClickListener(v -> {
            showProgress(Lang.t(this, "loading"));
            JSONObject b = new JSONObject();
            try {
                // The selected spinner position maps back to the key string the server expects.
                b.put("parts", keys[parts.getSelectedItemPosition()]);
            } catch (Exception ignored) {
            }
            ApiClient.postWithCode(this, "park.php?action=settings_save", b, (code, data, err, raw) -> {
                hideProgress();
                if (code == 200) {
                    toast(Lang.t(this, "park_parts"));
                    // Reloads so that tiles and sections follow the saved parts choice.
                    loadLive();
                } else {
                    toast(err == null ? "" : err);
                }
            });
        });
        card.addView(save);
        content.addView(card);
    }
}
