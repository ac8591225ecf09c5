/*
 * Shows the point-of-sale order list as four tabs, each filtered by order type, and lets staff
 * advance prep status, cancel delivery orders and flag tables for cleaning. load() fills the
 * tickets and deliveryHistory fields, first from the local database and the cache and then from
 * three server calls. Each callback replaces its field and calls render(). render() rebuilds every
 * card from viewRows(), which filters by tab, then status, then date, then search text. Status and
 * table changes are applied locally first and rendered at once. They are then posted, queued
 * through SyncEngine when offline or on a network/server error, and rolled back on any other
 * error.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unified order dashboard: Open / Dine-in / Takeaway / Delivery tabs. Reads the
 * local tickets first (instant, works offline) and merges them with the
 * server's tickets, then splits them by order_type locally.
 *
 * Tapping a card opens the detail dialog; non-sale rows can be opened in
 * TicketsActivity from there.
 *
 * Takeaway/Delivery additionally track a prep status, advanced with a button
 * on the card; delivery orders can also be cancelled.
 */
public class OrdersActivity extends BaseActivity {
    /**
     * Tab indexes match the order of the label keys in renderTabs(), so the index of a tapped
     * button is stored directly in tab.
     */
    private static final int TAB_OPEN = 0, TAB_DINE_IN = 1, TAB_TAKEAWAY = 2, TAB_DELIVERY = 3;
    /**
     * Selects which source rows viewRows() uses and which status values statusValues() offers; tab
     * changes reset statusFilter because the valid values differ per tab.
     */
    private int tab = TAB_OPEN;

    /** Raw tickets (local first, then merged with the server's). */
    private JSONArray tickets = new JSONArray();
    /** From delivery_orders.php — kept separate and merged into the Delivery
     *  tab view at render time only. */
    private JSONArray deliveryHistory = new JSONArray();

    /**
     * An empty string means no filter for each of these; searchText is trimmed input, statusFilter
     * is a raw status value and dateFilter is a yyyy-MM-dd day.
     */
    private String searchText = "", statusFilter = "", dateFilter = "";
    /**
     * Set only while a spinner's adapter is being replaced, so selection callbacks that arrive
     * during the swap return without changing the filter or re-rendering.
     */
    private boolean suppressStatus = false, suppressDate = false;

    private LinearLayout tabsBox, listBox;
    private Spinner spStatus, spDate;

    @Override protected void onCreate(Bundle st) {
        super.onCreate(st);
        // The permission check runs before any UI is built, and the early return keeps finish()
        // from being followed by scaffolding and loading.
        if (!Prefs.hasPerm(this, "sales")) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        scaffold("📋 " + Lang.t(this, "orders_title"), true, true);
        buildUi();
        load();
    }

    /**
     * Reloads whenever the screen returns to the foreground, so changes made in TicketsActivity or
     * by sync show up without a manual refresh.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    private void buildUi() {
        tabsBox = new LinearLayout(this); tabsBox.setOrientation(LinearLayout.HORIZONTAL);
        body.addView(tabsBox);
        body.addView(Ui.spacer(this, 8));

        EditText search = Ui.et(this, Lang.t(this, "order_search_hint"));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Every keystroke re-filters the already-loaded rows in memory; no network request is
            // made for search.
            public void onTextChanged(CharSequence s, int a, int b, int c) { searchText = s.toString().trim(); render(); }
            public void afterTextChanged(Editable e) {}
        });
        body.addView(search);
        body.addView(Ui.spacer(this, 8));

        LinearLayout filters = Ui.row(this);
        spStatus = new Spinner(this); Ui.styleSpinner(this, spStatus);
        spStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (suppressStatus) return;
                // Maps the spinner position back to a raw status value through the same list that
                // built the labels, so positions and values stay aligned.
                statusFilter = statusValueAt(pos); render();
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        filters.addView(spStatus, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        spDate = new Spinner(this); Ui.styleSpinner(this, spDate);
        spDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (suppressDate) return;
                // Position 0 clears the filter; 1 and 2 resolve to today's and yesterday's date at
                // the moment of selection.
                dateFilter = dateValueAt(pos); render();
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        dateLp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        spDate.setLayoutParams(dateLp);
        filters.addView(spDate);
        body.addView(filters);
        body.addView(Ui.spacer(this, 8));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        // Tabs and spinners are filled once here; load() later triggers render() into the listBox
        // created just above.
        renderTabs();
        renderStatusSpinner();
        renderDateSpinner();
    }

    private void renderTabs() {
        tabsBox.removeAllViews();
        String[] labels = { "orders_open", "orders_dine_in", "orders_takeaway", "orders_delivery" };
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            // The third argument highlights the currently selected tab's button.
            Button b = Ui.btn(this, Lang.t(this, labels[i]), i == tab);
            b.setTextSize(12);
            b.setOnClickListener(v -> {
                // Tapping the active tab again does nothing, which keeps the current status filter
                // from being reset.
                if (tab == idx) return;
                tab = idx;
                statusFilter = "";
                // Tabs are rebuilt to move the highlight, and the status spinner is rebuilt
                // because its value list depends on the tab.
                renderTabs();
                renderStatusSpinner();
                render();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) lp.setMargins(Ui.dp(this, 4), 0, 0, 0);
            tabsBox.addView(b, lp);
        }
    }

    // ---- filters ----

    private List<String> statusValues() {
        // Index 0 is always the empty "all statuses" value, matching the filter_status label in
        // renderStatusSpinner().
        List<String> out = new ArrayList<>();
        out.add("");
        // Takeaway lists only TAKEAWAY_FLOW; Delivery lists DELIVERY_FLOW plus "cancelled";
        // Dine-in gets only the empty entry, so its status spinner has no real choices.
        if (tab == TAB_TAKEAWAY) for (String s : OrderStatus.TAKEAWAY_FLOW) out.add(s);
        else if (tab == TAB_DELIVERY) { for (String s : OrderStatus.DELIVERY_FLOW) out.add(s); out.add("cancelled"); }
        else if (tab != TAB_DINE_IN) {
            // On the Open tab both flows are combined; contains() skips delivery steps already
            // added from the takeaway flow, so shared statuses appear once.
            for (String s : OrderStatus.TAKEAWAY_FLOW) out.add(s);
            for (String s : OrderStatus.DELIVERY_FLOW) if (!out.contains(s)) out.add(s);
            out.add("cancelled");
        }
        return out;
    }
    /**
     * Any position outside the list, including -1 for no selection, falls back to "" (no filter).
     */
    private String statusValueAt(int pos) { List<String> v = statusValues(); return (pos >= 0 && pos < v.size()) ? v.get(pos) : ""; }
    private void renderStatusSpinner() {
        List<String> labels = new ArrayList<>();
        // The empty value is shown with the generic filter label; every other value is shown
        // through its OrderStatus label key.
        for (String v : statusValues()) labels.add(v.isEmpty() ? Lang.t(this, "filter_status") : Lang.t(this, OrderStatus.labelKey(v)));
        ArrayAdapter<String> ad = Ui.themedAdapter(this, android.R.layout.simple_spinner_item, labels);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        suppressStatus = true;
        // Selection is reset to 0 together with the new adapter, which matches statusFilter having
        // been cleared by the tab change.
        spStatus.setAdapter(ad); spStatus.setSelection(0);
        suppressStatus = false;
    }

    private String dateValueAt(int pos) {
        // The positions follow the labels in renderDateSpinner(): 1 is today (offset 0) and 2 is
        // yesterday (offset -1).
        if (pos == 1) return dateStr(0);
        if (pos == 2) return dateStr(-1);
        return "";
    }
    private String dateStr(int dayOffset) {
        // Adding to DAY_OF_YEAR rolls over month and year boundaries, so an offset of -1 on the
        // first day of a month gives the last day of the previous month.
        Calendar c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, dayOffset);
        // Locale.US keeps the digits ASCII so the string compares against the dates stored in
        // tickets, whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }
    private void renderDateSpinner() {
        List<String> labels = new ArrayList<>();
        labels.add(Lang.t(this, "date_all"));
        labels.add(Lang.t(this, "date_today"));
        labels.add(Lang.t(this, "date_yesterday"));
        ArrayAdapter<String> ad = Ui.themedAdapter(this, android.R.layout.simple_spinner_item, labels);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        suppressDate = true;
        spDate.setAdapter(ad); spDate.setSelection(0);
        suppressDate = false;
    }

    // ---- data ----

    private void load() {
        // Captured as final so the tickets.php callback merges the server rows with the same local
        // snapshot that was shown first.
        final JSONArray local = LocalDb.get(this).listLocalTicketsJson();
        tickets = local;
        // Show the last cached delivery list instantly (stored by the
        // delivery_orders.php callback below) instead of a blank Delivery tab
        // until the network round-trip returns.
        String[] cachedDelivery = LocalDb.get(this).cacheGet("delivery_orders");
        // A missing cache entry, an empty string or unparseable JSON leaves deliveryHistory as it
        // was, the empty array or the previous load's data.
        if (cachedDelivery != null && cachedDelivery[0] != null && !cachedDelivery[0].isEmpty()) {
            try { deliveryHistory = new JSONArray(cachedDelivery[0]); } catch (Throwable ignored) {}
        }
        // This first render uses only local and cached data, so the list appears even when the
        // device is offline and the method returns below.
        render();
        if (!ApiClient.isOnline(this)) return;

        ApiClient.get(this, "tickets.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject r) {
                // Replaces tickets with the merged result; a failed request leaves the local-only
                // list on screen, because onErr does nothing.
                tickets = TicketMerge.merge(r.optJSONArray("tickets"), local);
                render();
            }
            @Override public void onErr(String m) {}
        });
        ApiClient.get(this, "delivery_orders.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject r) {
                JSONArray del = r.optJSONArray("orders");
                // Accepts the list under either the "orders" or the "sales" key, and an absent
                // list becomes empty rather than keeping stale rows.
                if (del == null) del = r.optJSONArray("sales");
                if (del == null) del = new JSONArray();
                deliveryHistory = del;
                // The cache written here is what the next load() shows before the network answers.
                LocalDb.get(OrdersActivity.this).cachePut("delivery_orders", deliveryHistory.toString());
                render();
            }
            @Override public void onErr(String m) {}
        });
        // Pulls the server's list of tables marked for cleaning and stores it
        // locally, re-rendering only when it changed.
        ApiClient.get(this, "floor.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject r) {
                JSONArray tables = r.optJSONArray("tables");
                // A response without a tables array leaves the stored cleaning set unchanged.
                if (tables == null) return;
                Set<String> cleaning = new HashSet<>();
                for (int i = 0; i < tables.length(); i++) {
                    JSONObject t = tables.optJSONObject(i);
                    if (t == null) continue;
                    if ("cleaning".equals(t.optString("status", ""))) {
                        cleaning.add(t.optString("table_no", ""));
                    }
                }
                // Tables with no table_no would all collapse into a single "" entry; removing it
                // keeps a blank row out of the cleaning card.
                cleaning.remove("");
                // Comparing with the stored set avoids a needless rebuild of the list when the
                // cleaning state has not changed.
                if (!Prefs.getCleaningTables(OrdersActivity.this).equals(cleaning)) {
                    Prefs.setCleaningTables(OrdersActivity.this, cleaning);
                    render();
                }
            }
            @Override public void onErr(String m) {}
        });
    }

    private JSONArray viewRows() {
        // Source set depends on tab first, then the shared filters.
        JSONArray src;
        if (tab == TAB_DELIVERY) {
            // A fresh array is built so that appending history rows does not add to the filtered
            // ticket array or to tickets itself.
            src = new JSONArray();
            JSONArray deliveryTickets = TicketMerge.filterByType(tickets, "delivery");
            for (int i = 0; i < deliveryTickets.length(); i++) src.put(deliveryTickets.optJSONObject(i));
            // Add the delivery history rows too, marked as sales.
            for (int i = 0; i < deliveryHistory.length(); i++) {
                JSONObject o = deliveryHistory.optJSONObject(i);
                if (o == null) continue;
                try {
                    // Copying through toString() keeps the is_sale and order_type marks off the
                    // objects held in deliveryHistory and in the cache.
                    JSONObject copy = new JSONObject(o.toString());
                    // is_sale later makes changeStatus() send ref_type "sale" and hides the
                    // view-ticket button in the detail dialog; order_type makes the card treat the
                    // row as a delivery.
                    copy.put("is_sale", true); copy.put("order_type", "delivery");
                    src.put(copy);
                } catch (Throwable ignored) {}
            }
        } else if (tab == TAB_DINE_IN) src = TicketMerge.filterByType(tickets, "dine_in");
        else if (tab == TAB_TAKEAWAY) src = TicketMerge.filterByType(tickets, "takeaway");
        else src = tickets;

        // Status and date filters apply to every tab, including the history rows merged above;
        // empty filter strings are passed through to TicketMerge as well.
        src = TicketMerge.filterByStatus(src, statusFilter);
        src = TicketMerge.filterByDate(src, dateFilter);

        // Text search last (client-side).
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject t = src.optJSONObject(i);
            // Null entries are dropped here, so render() and orderCard() only receive objects.
            if (t != null && TicketMerge.matchesSearch(t, searchText)) out.put(t);
        }
        return out;
    }

    private void render() {
        // Guards against a call arriving before buildUi() has created the list container.
        if (listBox == null) return;
        listBox.removeAllViews();
        // The cleaning section is added before the empty check, so flagged tables still show on
        // Dine-in when no orders match.
        if (tab == TAB_DINE_IN) renderCleaningSection();
        JSONArray rows = viewRows();
        if (rows.length() == 0) {
            listBox.addView(Ui.emptyState(this, Lang.t(this, "no_orders"), ""));
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject t = rows.optJSONObject(i);
            if (t == null) continue;
            listBox.addView(orderCard(t));
            listBox.addView(Ui.spacer(this, 8));
        }
    }

    /** Dine-in only: tables currently holding a needs-cleaning flag, with a
     *  one-tap way to flip them back to available. */
    private void renderCleaningSection() {
        // Reads the set stored by the floor.php callback and by setTableStatus(); an empty set
        // adds nothing, not even the header.
        Set<String> cleaning = Prefs.getCleaningTables(this);
        if (cleaning.isEmpty()) return;

        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, "🧹 " + Lang.t(this, "table_cleaning"), 15, 0xFFEF6C00, true));
        for (String tableNo : cleaning) {
            LinearLayout row = Ui.row(this);
            TextView lbl = Ui.tv(this, tableNo, 14, Ui.INK, true);
            lbl.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(lbl);
            Button done = Ui.btn(this, Lang.t(this, "mark_available"), false);
            done.setTextSize(12);
            // Sending "free" clears the flag because setTableStatus() only stores true for the
            // "cleaning" status.
            done.setOnClickListener(v -> setTableStatus(tableNo, "free"));
            row.addView(done);
            card.addView(row);
        }
        // The card and its spacer sit above the order cards, because render() calls this before
        // adding any rows.
        listBox.addView(card);
        listBox.addView(Ui.spacer(this, 8));
    }

    // ---- card ----

    private View orderCard(JSONObject t) {
        LinearLayout card = Ui.card(this);
        String rawType = t.optString("order_type", "");
        // The raw order_type is normalized once here; every type comparison on the card uses this
        // normalized value.
        String type = Ui.normalizeOrderType(rawType);

        // Top row: order/token # + type
        StringBuilder head = new StringBuilder("📋 ");
        int token = t.optInt("token_no", 0);
        // A positive token number takes precedence; otherwise the numeric id is shown, cast to int
        // for Ui.intL.
        if (token > 0) head.append(Lang.t(this, "token_lbl")).append(Ui.intL(this, token));
        else head.append(Lang.t(this, "order_no")).append(" #").append(Ui.intL(this, (int) t.optLong("id", 0)));
        String tLabel = Ui.orderTypeLabel(this, type);
        if (!tLabel.isEmpty()) head.append("  ·  ").append(tLabel);
        card.addView(Ui.tv(this, head.toString(), 16, Ui.INK, true));

        // Middle: table / customer / total / payment / time
        StringBuilder mid = new StringBuilder();
        String table = t.optString("table_no", "");
        // The literal string "null" is treated as absent here and throughout the card, along with
        // empty values.
        if (!table.isEmpty() && !"null".equals(table)) mid.append(Lang.t(this, "table_no")).append(": ").append(table);
        String cust = t.optString("customer_name", "");
        // Falls back to the "name" field when customer_name is empty or "null", which covers rows
        // that carry the customer under that key.
        if (cust.isEmpty() || "null".equals(cust)) cust = t.optString("name", "");
        if (!cust.isEmpty() && !"null".equals(cust)) {
            if (mid.length() > 0) mid.append("  ·  ");
            mid.append(cust);
            String phone = t.optString("customer_phone", "");
            if (!phone.isEmpty() && !"null".equals(phone)) mid.append(" · ").append(phone);
        }
        // The total always starts its own line, after a line break only when table or customer
        // text came first.
        if (mid.length() > 0) mid.append("\n");
        mid.append(Ui.money(t.optDouble("total", 0)));
        String pay = paymentLabel(t);
        if (!pay.isEmpty()) mid.append("  ·  ").append(Lang.t(this, "payment_status")).append(": ").append(pay);
        // created_at is preferred; updated_at is used only when created_at is absent.
        String time = t.optString("created_at", t.optString("updated_at", ""));
        if (!time.isEmpty() && !"null".equals(time)) mid.append("\n").append(Ui.digits(this, time));
        if ("takeaway".equals(type) || "delivery".equals(type)) {
            // Only takeaway and delivery cards show a prep status, matching the types that get an
            // advance button below.
            mid.append("\n").append(Lang.t(this, "prep_status")).append(": ").append(Lang.t(this, OrderStatus.labelKey(TicketMerge.statusOf(t))));
        }
        String addr = t.optString("address", "");
        if (!addr.isEmpty() && !"null".equals(addr)) mid.append("\n").append(addr);
        String note = t.optString("order_note", "");
        if (!note.isEmpty() && !"null".equals(note)) mid.append("\n").append(Lang.t(this, "note_lbl")).append(": ").append(note);
        card.addView(Ui.tv(this, mid.toString(), 13, Ui.MUTED, false));

        // Either local marker shows the pending-sync notice: the local_pending flag or a
        // sync_state of "pending".
        if (t.optBoolean("local_pending", false) || "pending".equals(t.optString("sync_state", ""))) {
            card.addView(Ui.tv(this, "☁ " + Lang.t(this, "ticket_sync_pending"), 12, 0xFFEF6C00, true));
        }

        // Whole card is tappable → details dialog.
        card.setOnClickListener(v -> showDetail(t));

        // Action buttons row.
        LinearLayout actions = Ui.row(this);
        boolean tracked = "takeaway".equals(type) || "delivery".equals(type);
        String status = TicketMerge.statusOf(t);
        // Untracked types get no next status, so dine-in and other cards never show an advance
        // button.
        String next = tracked ? OrderStatus.nextStatus(status, type) : "";
        if (!next.isEmpty()) {
            Button adv = Ui.btn(this, Lang.t(this, "advance_status") + ": " + Lang.t(this, OrderStatus.labelKey(next)), true);
            adv.setTextSize(12);
            final String nextStatus = next;
            adv.setOnClickListener(v -> {
                // Moving to "assigned" first asks for a rider; every other step goes straight to
                // changeStatus() with rider id 0.
                if ("assigned".equals(nextStatus)) showRiderPicker(t, nextStatus);
                else changeStatus(t, nextStatus, 0);
            });
            actions.addView(adv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // Cancel is offered only on delivery cards whose status is not terminal, so cancelled or
        // finished deliveries have no cancel button.
        if ("delivery".equals(type) && !OrderStatus.isTerminal(status, type)) {
            Button cancel = Ui.btnDanger(this, Lang.t(this, "cancel_order"));
            cancel.setTextSize(12);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(Ui.dp(this, 6), 0, 0, 0);
            cancel.setOnClickListener(v -> confirmCancel(t));
            actions.addView(cancel, lp);
        }
        // The cleaning button needs a real table number, because setTableStatus() is keyed by it.
        if ("dine_in".equals(type) && !table.isEmpty() && !"null".equals(table)) {
            Button clean = Ui.btn(this, Lang.t(this, "mark_cleaning"), false);
            clean.setTextSize(12);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(Ui.dp(this, 6), 0, 0, 0);
            final String tableNo = table;
            clean.setOnClickListener(v -> setTableStatus(tableNo, "cleaning"));
            actions.addView(clean, lp);
        }
        // The actions row and its spacer are added only when at least one button was created, so
        // plain cards get no empty gap.
        if (actions.getChildCount() > 0) {
            card.addView(Ui.spacer(this, 6));
            card.addView(actions);
        }
        return card;
    }

    /**
     * Precedence is an explicit payment_status, then the due amount, then the payment method; for
     * example due 12.5 gives the rc_due label and due 0 gives paid_lbl.
     */
    private String paymentLabel(JSONObject t) {
        String ps = t.optString("payment_status", "");
        if (!ps.isEmpty() && !"null".equals(ps)) return ps;
        // has() is checked so that a missing due field falls through to payment_method instead of
        // reading as 0 and showing paid.
        if (t.has("due")) {
            return Lang.t(this, t.optDouble("due", 0) > 0 ? "rc_due" : "paid_lbl");
        }
        String pm = t.optString("payment_method", "");
        if (!pm.isEmpty() && !"null".equals(pm)) return pm;
        return "";
    }

    // ---- details dialog ----

    private void showDetail(JSONObject t) {
        StringBuilder sb = new StringBuilder();
        String type = Ui.normalizeOrderType(t.optString("order_type", ""));
        // appendLine() skips empty values, so fields absent from this row never print a bare
        // label.
        appendLine(sb, Lang.t(this, "order_type"), Ui.orderTypeLabel(this, type));
        appendLine(sb, Lang.t(this, "table_no"), cleanStr(t.optString("table_no", "")));
        appendLine(sb, Lang.t(this, "delivery_customer_name"), cleanStr(t.optString("customer_name", "")));
        appendLine(sb, Lang.t(this, "delivery_phone"), cleanStr(t.optString("customer_phone", "")));
        appendLine(sb, Lang.t(this, "delivery_address"), cleanStr(t.optString("address", "")));
        appendLine(sb, Lang.t(this, "delivery_instructions"), cleanStr(t.optString("instructions", "")));
        appendLine(sb, Lang.t(this, "pickup_time"), cleanStr(t.optString("pickup_time", "")));
        appendLine(sb, Lang.t(this, "rider_lbl"), cleanStr(t.optString("rider_name", "")));
        appendLine(sb, Lang.t(this, "note_lbl"), cleanStr(t.optString("order_note", "")));
        appendLine(sb, Lang.t(this, "prep_status"), Lang.t(this, OrderStatus.labelKey(TicketMerge.statusOf(t))));
        double charge = t.optDouble("delivery_charge", 0);
        // Charge and discount lines appear only when positive, so zero or missing amounts are
        // omitted.
        if (charge > 0) appendLine(sb, Lang.t(this, "delivery_charge_lbl"), Ui.money(charge));
        double disc = t.optDouble("delivery_discount", 0);
        if (disc > 0) appendLine(sb, Lang.t(this, "delivery_discount"), Ui.money(disc));

        // Items are read the same way TicketsActivity reads them; the plain "items" array is used
        // only when that returns null.
        JSONArray items = TicketsActivity.ticketItems(t);
        if (items == null) items = t.optJSONArray("items"); // fall back to a plain "items" array
        if (items != null && items.length() > 0) {
            sb.append("\n");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                // Each line shows name, quantity and unit price; missing numbers print as 0.
                sb.append("• ").append(it.optString("name", "")).append("  ×").append(Ui.num(it.optDouble("qty", 0)))
                    .append("  —  ").append(Ui.money(it.optDouble("price", 0))).append("\n");
                String modTxt = cleanStr(it.optString("note", ""));
                if (!modTxt.isEmpty()) sb.append("    ↳ ").append(modTxt).append("\n");
            }
        }
        // The total is always printed, even when the row has no items.
        sb.append("\n").append(Lang.t(this, "rc_total")).append(" ").append(Ui.money(t.optDouble("total", 0)));

        TextView tv = Ui.tv(this, sb.toString(), 14, Ui.INK, false);
        tv.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 8));

        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "orders_title"))
            .setView(tv)
            .setNegativeButton(Lang.t(this, "ok_btn"), null);
        // The view-ticket button is offered only for non-sale rows, since it opens TicketsActivity
        // by highlighting this id.
        if (!t.optBoolean("is_sale", false)) {
            b.setNeutralButton(Lang.t(this, "view_ticket"), (d, w) -> {
                Intent i = new Intent(this, TicketsActivity.class);
                // A missing id sends 0 as the highlight id.
                i.putExtra("tickets_highlight_id", t.optLong("id", 0));
                startActivity(i);
            });
        }
        b.show();
    }

    /**
     * A null or empty value adds nothing, which lets showDetail() pass every optional field
     * without checking it first.
     */
    private static void appendLine(StringBuilder sb, String label, String value) {
        if (value == null || value.isEmpty()) return;
        sb.append(label).append(": ").append(value).append("\n");
    }
    /**
     * Maps null and the literal "null" to "" so appendLine() skips them.
     */
    private static String cleanStr(String v) { return (v == null || "null".equals(v)) ? "" : v; }

    // ---- actions (status / cancel / cleaning) ----

    private void confirmCancel(JSONObject t) {
        // The dialog shows only the customer name as its message, falling back to "name" like the
        // card does.
        new AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "cancel_order"))
            .setMessage(t.optString("customer_name", t.optString("name", "")))
            .setNegativeButton(Lang.t(this, "cancel"), null)
            .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> changeStatus(t, "cancelled", 0))
            .show();
    }

    private void showRiderPicker(JSONObject t, String nextStatus) {
        // Riders come from the local database, so the picker also works offline.
        JSONArray riders = LocalDb.get(this).getRidersJson();
        List<JSONObject> riderList = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < riders.length(); i++) {
            JSONObject r = riders.optJSONObject(i);
            if (r == null) continue;
            riderList.add(r);
            String label = r.optString("name", "");
            String phone = r.optString("phone", "");
            // The phone is appended only when present, so labels stay readable for riders without
            // one.
            if (!phone.isEmpty()) label = label + " · " + phone;
            names.add(label);
        }
        // With no riders stored the status still advances, sent without a rider id.
        if (riderList.isEmpty()) { changeStatus(t, nextStatus, 0); return; }
        new AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "rider_choose"))
            .setItems(names.toArray(new String[0]), (d, which) -> changeStatus(t, nextStatus, riderList.get(which).optLong("id", 0)))
            .setNegativeButton(Lang.t(this, "cancel"), null)
            .show();
    }

    /**
     * Applies the status change locally first, then sends it to
     * order_status.php. Rows without a server id only trigger a sync; when
     * offline or on a network/server error the change is queued instead, and
     * any other error reverts the local change.
     */
    private void changeStatus(JSONObject t, String nextStatus, long riderId) {
        String type = Ui.normalizeOrderType(t.optString("order_type", ""));
        String current = TicketMerge.statusOf(t);
        // An invalid transition changes nothing locally or remotely and only shows a message.
        if (!OrderStatus.isValidTransition(current, nextStatus, type)) { toastLong(Lang.t(this, "status_invalid")); return; }
        // Rows marked is_sale, the delivery history copies from viewRows(), are sent as sales; all
        // others are sent as tickets.
        boolean remote = t.optBoolean("is_sale", false);

        final long orderId = t.optLong("id", 0);
        // The request body is built before the optimistic update, so queued or retried requests
        // carry exactly this change.
        JSONObject body = new JSONObject();
        try {
            body.put("ref_type", remote ? "sale" : "ticket");
            body.put("ref_id", orderId);
            body.put("to_status", nextStatus);
            if (riderId > 0) body.put("rider_id", riderId);
        } catch (Throwable ignored) {}

        // Optimistic local update first (instant feedback + works offline).
        long prevRiderId = t.optLong("rider_id", 0);
        updateLocalStatus(t, nextStatus, riderId);
        // The in-memory row is updated as well as the database, because render() builds cards from
        // these same objects until the next load() replaces them.
        try { t.put("prep_status", nextStatus); if (riderId > 0) t.put("rider_id", riderId); } catch (Throwable ignored) {}
        mirrorSaleRow(t);
        render();

        // A row without a server id exists only locally; no request is queued, and the sync run
        // pushes the saved local change.
        if (orderId <= 0) {
            toast(Lang.t(this, "status_queued"));
            SyncEngine.syncNow(this);
            return;
        }

        // Offline changes are queued through SyncEngine with the same body that would have been
        // posted.
        if (!ApiClient.isOnline(this)) {
            SyncEngine.enqueueAndKick(this, "order_status", body, Lang.t(this, "ax_12afe7b9"));
            toast(Lang.t(this, "status_queued"));
            return;
        }

        ApiClient.postEx(this, "order_status.php", body, new ApiClient.CbEx() {
            @Override public void onOk(JSONObject r) {
                toast(Lang.t(OrdersActivity.this, "status_updated"));
                load(); // pick up server-confirmed data
            }
            @Override public void onErr(String message, boolean networkOrServer) {
                // Errors that are neither network nor server errors undo the change in both the
                // local database and the in-memory row, then reload from the server.
                if (!networkOrServer) {
                    revertLocalStatus(t, current, prevRiderId);
                    try {
                        t.put("prep_status", current);
                        if (prevRiderId > 0) t.put("rider_id", prevRiderId); else t.remove("rider_id");
                    } catch (Throwable ignored) {}
                    mirrorSaleRow(t);
                    render(); toastLong(message);
                    load(); // re-sync against the server
                    return;
                }
                // Network or server errors keep the optimistic change on screen and queue the same
                // request for retry.
                SyncEngine.enqueueAndKick(OrdersActivity.this, "order_status", body, Lang.t(OrdersActivity.this, "ax_12afe7b9"));
                toastLong(Lang.t(OrdersActivity.this, "status_queued"));
            }
        });
    }

    private void revertLocalStatus(JSONObject t, String prevStatus, long prevRiderId) {
        String clientUuid = t.optString("client_uuid", "");
        LocalDb db = LocalDb.get(this);
        // Looks the ticket up by client_uuid first and falls back to the server id; a row found by
        // neither, such as a sale, is left alone.
        LocalDb.LocalTicket lt = !clientUuid.isEmpty() ? db.getLocalTicket(clientUuid) : null;
        if (lt == null && !t.optBoolean("is_sale", false)) { long sid = t.optLong("id", 0); if (sid > 0) lt = db.getLocalTicketByServerId(sid); }
        if (lt == null) return;
        try {
            JSONObject payload = lt.payloadJson();
            payload.put("prep_status", prevStatus);
            // A rider id of 0 means there was no rider before, so the key is removed instead of
            // written as 0.
            if (prevRiderId > 0) payload.put("rider_id", prevRiderId); else payload.remove("rider_id");
            // A fresh updated_at_ms timestamp and the "pending" state mark the restored payload
            // for the next sync.
            payload.put("updated_at_ms", System.currentTimeMillis());
            db.saveLocalTicket(lt.clientUuid, payload.toString(), lt.serverId, "pending");
        } catch (Throwable ignored) {}
    }

    /** Copies a sale row's status and rider onto its entry in deliveryHistory and the cache,
     *  since viewRows() rebuilds the Delivery tab from fresh copies of those entries. */
    private void mirrorSaleRow(JSONObject t) {
        if (!t.optBoolean("is_sale", false)) return;
        long id = t.optLong("id", 0);
        for (int i = 0; i < deliveryHistory.length(); i++) {
            JSONObject o = deliveryHistory.optJSONObject(i);
            if (o == null || o.optLong("id", 0) != id) continue;
            try {
                o.put("prep_status", t.optString("prep_status", ""));
                if (t.has("rider_id")) o.put("rider_id", t.optLong("rider_id", 0)); else o.remove("rider_id");
            } catch (Throwable ignored) {}
            LocalDb.get(this).cachePut("delivery_orders", deliveryHistory.toString());
            return;
        }
    }

    /** Best-effort local mirror update so the card reflects the status
     *  immediately even before the server responds / when offline. */
    private void updateLocalStatus(JSONObject t, String nextStatus, long riderId) {
        String clientUuid = t.optString("client_uuid", "");
        long serverId = t.optLong("id", 0);
        LocalDb db = LocalDb.get(this);
        LocalDb.LocalTicket lt = !clientUuid.isEmpty() ? db.getLocalTicket(clientUuid) : null;
        // Same lookup order as revertLocalStatus(), so both methods edit the same local ticket.
        if (lt == null && serverId > 0 && !t.optBoolean("is_sale", false)) lt = db.getLocalTicketByServerId(serverId);
        if (lt == null) return;
        try {
            JSONObject payload = lt.payloadJson();
            payload.put("prep_status", nextStatus);
            // The rider is written only when one was chosen; an existing rider_id is kept
            // otherwise.
            if (riderId > 0) payload.put("rider_id", riderId);
            payload.put("updated_at_ms", System.currentTimeMillis());
            db.saveLocalTicket(lt.clientUuid, payload.toString(), lt.serverId, "pending");
        } catch (Throwable ignored) {}
    }

    /**
     * Sets a table's cleaning flag locally, then sends the status to
     * table_status.php. When offline or on a network/server error the change
     * is queued; any other error restores the previous local flag.
     */
    private void setTableStatus(String tableNo, String status) {
        // The previous flag is captured before the change, so a rejected request can restore
        // exactly that state.
        boolean wasCleaning = Prefs.getCleaningTables(this).contains(tableNo);
        // Only the "cleaning" status sets the flag; any other status, such as "free", clears it.
        Prefs.setTableCleaning(this, tableNo, "cleaning".equals(status));
        render();

        JSONObject body = new JSONObject();
        try { body.put("table_no", tableNo); body.put("status", status); } catch (Throwable ignored) {}
        // When offline the change is queued and the local flag stays set as already rendered.
        if (!ApiClient.isOnline(this)) { SyncEngine.enqueueAndKick(this, "table_status", body, Lang.t(this, "ax_392763ae")); toast(Lang.t(this, "status_queued")); return; }
        ApiClient.postEx(this, "table_status.php", body, new ApiClient.CbEx() {
            @Override public void onOk(JSONObject r) { toast(Lang.t(OrdersActivity.this, "table_status_updated")); }
            @Override public void onErr(String message, boolean networkOrServer) {
                if (!networkOrServer) {
                    // Errors that are neither network nor server errors restore the captured flag;
                    // network or server errors below keep it and queue the request.
                    Prefs.setTableCleaning(OrdersActivity.this, tableNo, wasCleaning);
                    render(); toastLong(message);
                    return;
                }
                SyncEngine.enqueueAndKick(OrdersActivity.this, "table_status", body, Lang.t(OrdersActivity.this, "ax_392763ae"));
                toastLong(Lang.t(OrdersActivity.this, "status_queued"));
            }
        });
    }
}
