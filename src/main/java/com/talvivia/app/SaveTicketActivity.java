/*
 * Turns the shared PosCart into a parked ticket, either new or an edit of a restored one. onCreate
 * builds a name field, order-type buttons, a table picker and the takeaway/delivery extras.
 * saveTicket reads the ot, table and riderId fields, which the click, text and spinner listeners
 * keep current. It merges the extras and a client uuid into a payload and then either posts it or
 * stores it locally as pending. Both paths clear PosCart's cart and edit context, then show a
 * dialog whose every exit finishes with RESULT_OK.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Save the current cart as a parked ticket (with optional order type, table,
 * takeaway / delivery extras and a rider assignment).
 */
public class SaveTicketActivity extends BaseActivity {

    /** Selected order type: dine_in, takeaway or delivery. */
    private String ot = "takeaway";
    /**
     * Table label, seeded from PosCart.tableNo and changed by the table buttons or the free-text
     * field; saveTicket sends it only when ot is dine_in.
     */
    private String table = "";

    // extras
    private EditText etName;
    /**
     * These three containers are emptied and refilled by renderOt, renderTbl and renderExtra, so
     * each render method can be called again to redraw its section.
     */
    private LinearLayout otBox;
    private LinearLayout tblBox;
    private LinearLayout extraBox;
    // takeaway / delivery groups
    private LinearLayout grpTakeaway;
    private LinearLayout grpDelivery;
    private EditText etCustName;
    private EditText etCustPhone;
    private EditText etPickup;
    private TextView tvPickup;
    private EditText etAddress;
    private EditText etInstr;
    private EditText etCharge;
    private EditText etDiscount;
    private Spinner spRider;
    private EditText etOrderNote;

    // riders cache
    private List<JSONObject> riders = new ArrayList<>();
    /**
     * Rider id for the delivery extras; 0 means no rider, and collectExtra only sends it when it
     * is above 0.
     */
    private long riderId = 0;

    /**
     * Holds a reference to the shared PosCart.ITEMS list rather than a copy, so the emptiness
     * checks here see changes made through PosCart.
     */
    private final List<PosCart.Item> cart = PosCart.ITEMS;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // An empty cart ends the screen before any UI is built; the return stops scaffold and the
        // field setup from running.
        if (cart.isEmpty()) { toastLong(Lang.t(this, "add_cart_first")); finish(); return; }

        scaffold(Lang.t(this, "save_as_ticket"), true, false);

        etName = Ui.et(this, Lang.t(this, "ticket_name_hint"));
        // if opened to EDIT an existing ticket, prefill its name
        if (!PosCart.ticketName.isEmpty()) etName.setText(PosCart.ticketName);
        body.addView(etName);

        // default order type / resume an edited ticket's order type
        ot = !PosCart.orderType.isEmpty() ? Ui.normalizeOrderType(PosCart.orderType)
                : (Prefs.getRestaurantTables(this).isEmpty() ? "takeaway" : "dine_in");
        // With no stored order type the default follows the configured tables: none configured
        // gives takeaway, any configured gives dine_in.
        table = PosCart.tableNo;

        body.addView(Ui.spacer(this, 8));
        body.addView(Ui.tv(this, Lang.t(this, "order_type"), 14, Ui.MUTED, true));
        otBox = new LinearLayout(this); otBox.setOrientation(LinearLayout.HORIZONTAL); body.addView(otBox);

        tblBox = new LinearLayout(this); tblBox.setOrientation(LinearLayout.VERTICAL); body.addView(tblBox);
        extraBox = new LinearLayout(this); extraBox.setOrientation(LinearLayout.VERTICAL); body.addView(extraBox);
        // renderExtra must run before applyExtraVisibility, which returns early while the groups
        // are still null. It also fills the rider spinner from the local cache.
        renderOt(); renderTbl(); renderExtra(); applyExtraVisibility();
        // Refreshes the cached rider list from the server when online and redraws the spinner;
        // offline the cached list stays.
        fetchRiders();

        body.addView(Ui.spacer(this, 16));
        Button save = Ui.btn(this, Lang.t(this, "save"), true);
        save.setOnClickListener(v -> saveTicket());
        body.addView(save);
        body.addView(Ui.spacer(this, 8));
    }

    private void saveTicket() {
        if (cart.isEmpty()) { toastLong(Lang.t(this, "add_cart_first")); return; }
        // The table is passed only for dine_in so a stale table from another type never reaches
        // the name. The current time goes in alongside it.
        String name = TicketNaming.resolve(etName.getText().toString(), ot,
                "dine_in".equals(ot) ? table : "", System.currentTimeMillis());
        JSONObject extra = collectExtra();
        // reuse the held offline-order uuid if this cart is a restored ticket; else mint one.
        String clientUuid = !PosCart.ticketUuid.isEmpty() ? PosCart.ticketUuid : OfflineTicket.newUuid();
        // client_uuid rides inside the extras so the online and offline payloads carry the same
        // key. A restored ticket reuses its uuid and so keeps the same local row.
        try { extra.put("client_uuid", clientUuid); } catch (Throwable ignore) {}
        final JSONObject payload = TicketsActivity.buildTicketPayload(
                name, ot, "dine_in".equals(ot) ? table : "", cart,
                Prefs.isWarrantyEnabled(this), extra);
        // editing a restored ticket → keep its id
        final long savedTicketId = PosCart.ticketId;
        // Only a restored ticket (id above 0) gets an id in the payload, so the server can treat
        // it as an update; new tickets omit it.
        if (savedTicketId > 0) {
            try { payload.put("id", savedTicketId); } catch (Throwable ignore) {}
        }
        // The connectivity check comes before the progress dialog, so an offline save never shows
        // or has to hide it.
        if (!ApiClient.isOnline(this)) { saveTicketOffline(payload, clientUuid); return; }

        showProgress(Lang.t(this, "ax_4afd20a9"));
        ApiClient.postEx(this, "ticket_save.php", payload, new ApiClient.CbEx() {
            @Override public void onOk(JSONObject res) {
                hideProgress();
                // resolve the actual saved ticket for printing
                JSONObject payloadTicket = KotAutoPrint.ticketForSave(res, payload, savedTicketId,
                        Prefs.getUser(SaveTicketActivity.this).optString("name", ""));
                // mirror the POSTED payload to a local ticket row, adopting the server id (synced).
                if (payloadTicket != null) {
                    // Failures while writing the local mirror are swallowed, because the server
                    // save has already succeeded.
                    try {
                        JSONObject lt = OfflineTicket.adoptServer(
                                OfflineTicket.buildLocalTicket(payload, clientUuid, System.currentTimeMillis()), payloadTicket);
                        // A missing or zero server id is stored as null rather than 0.
                        long sid = payloadTicket.optLong("id", 0);
                        LocalDb.get(SaveTicketActivity.this).saveLocalTicket(clientUuid, lt.toString(),
                                sid > 0 ? Long.valueOf(sid) : null, "synced");
                    } catch (Throwable ignore) {}
                }
                // The cart and edit context are cleared before the dialog, so every way out of the
                // dialog leaves an empty cart and no edit context.
                PosCart.clear(); PosCart.clearTicket(); // saved (new or updated) — don't leak the edit context
                // When auto-KOT is on, print the resolved kitchen ticket from the save response.
                if (Prefs.isAutoKot(SaveTicketActivity.this) && Prefs.isRestaurantEnabled(SaveTicketActivity.this)
                        && payloadTicket != null) {
                    final JSONObject kitchenTicket = payloadTicket;
                    // Defaults to 0 when the response has no kot_queued_bridges field.
                    final int queuedBridges = res.optInt("kot_queued_bridges", 0);
                    // Auto-printing runs on its own thread so the dialog below is not held up by
                    // the printer.
                    new Thread(() -> KotAutoPrint.autoPrintAfterSave(SaveTicketActivity.this, kitchenTicket, queuedBridges)).start();
                }
                // When ticketForSave returns null the dialog still appears, but without the
                // kitchen print button.
                showTicketSavedDialog(payloadTicket);
            }
            @Override public void onErr(String msg, boolean off) {
                hideProgress();
                // Only an offline-flagged error falls back to local storage. Other errors show the
                // message and leave the cart untouched, so the user can retry.
                if (off) saveTicketOffline(payload, clientUuid);
                else toastLong(msg);
            }
        });
    }

    /**
     * Offline save. The ticket is stored in LocalDb as pending and a sync is triggered.
     */
    private void saveTicketOffline(JSONObject payload, String clientUuid) {
        // The local row is built from the same payload the online path would post, stamped with
        // the current time.
        final JSONObject localTicket = OfflineTicket.buildLocalTicket(payload, clientUuid, System.currentTimeMillis());
        // editing a restored ticket while offline → link its id
        Long lookupId = PosCart.ticketId > 0 ? Long.valueOf(PosCart.ticketId) : null;
        // New tickets pass a null id; restored tickets pass their id so the pending row stays
        // linked to the server ticket.
        LocalDb.get(this).saveLocalTicket(clientUuid, localTicket.toString(), lookupId, "pending");
        PosCart.clear(); PosCart.clearTicket();
        toastLong(Lang.t(this, "ticket_offline_saved"));
        showTicketSavedDialog(localTicket);
        // Sync is requested after the dialog is shown; the dialog does not block, so this runs
        // straight away.
        SyncEngine.syncNow(this);
    }

    // -------------------------------------------------------------------------
    // rendering
    // -------------------------------------------------------------------------

    private void renderExtra() {
        // Rebuilds every extra field from scratch. Anything typed so far is discarded and the
        // fields are refilled from the PosCart edit context.
        if (extraBox == null) return;
        extraBox.removeAllViews();
        grpTakeaway = new LinearLayout(this); grpTakeaway.setOrientation(LinearLayout.VERTICAL);
        grpDelivery = new LinearLayout(this); grpDelivery.setOrientation(LinearLayout.VERTICAL);
        // takeaway: customer + pickup time
        etCustName = Ui.et(this, Lang.t(this, "delivery_customer_name"));
        etCustPhone = Ui.et(this, Lang.t(this, "delivery_phone"));
        etPickup = Ui.et(this, Lang.t(this, "pickup_time_hint"));
        // prefill customer + pickup time when editing a saved ticket
        if (!PosCart.ticketCustomerName.isEmpty()) etCustName.setText(PosCart.ticketCustomerName);
        if (!PosCart.ticketCustomerPhone.isEmpty()) etCustPhone.setText(PosCart.ticketCustomerPhone);
        if (!PosCart.ticketPickupTime.isEmpty()) etPickup.setText(PosCart.ticketPickupTime);
        grpTakeaway.addView(Ui.spacer(this, 8)); grpTakeaway.addView(etCustName);
        grpTakeaway.addView(Ui.spacer(this, 8)); grpTakeaway.addView(etCustPhone);
        grpTakeaway.addView(Ui.spacer(this, 8));
        tvPickup = Ui.tv(this, Lang.t(this, "pickup_time"), 14, Ui.MUTED, true);
        grpTakeaway.addView(tvPickup); grpTakeaway.addView(etPickup);
        // delivery: address+instr+charge+discount+rider
        etAddress = Ui.et(this, Lang.t(this, "delivery_address"));
        etInstr = Ui.et(this, Lang.t(this, "delivery_instructions"));
        etCharge = Ui.etNum(this, Lang.t(this, "delivery_charge"));
        etDiscount = Ui.etNum(this, Lang.t(this, "delivery_discount"));
        // prefill delivery fields when editing a saved ticket
        if (!PosCart.ticketAddress.isEmpty()) etAddress.setText(PosCart.ticketAddress);
        if (!PosCart.ticketInstructions.isEmpty()) etInstr.setText(PosCart.ticketInstructions);
        if (PosCart.ticketDeliveryCharge > 0) etCharge.setText(Ui.num(PosCart.ticketDeliveryCharge));
        if (PosCart.ticketDeliveryDiscount > 0) etDiscount.setText(Ui.num(PosCart.ticketDeliveryDiscount));
        // Seeded from the edit context before the spinner exists, so renderRiders can preselect
        // that rider.
        riderId = PosCart.ticketRiderId;
        spRider = new Spinner(this);
        Ui.styleSpinner(this, spRider);
        spRider.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            // Spinner positions are shifted by one for the "none" entry. Position 2 maps to
            // riders.get(1); position 0, or one past the list, gives 0.
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                // pos 0 = "no rider"
                riderId = (pos <= 0 || pos - 1 >= riders.size()) ? 0 : riders.get(pos - 1).optLong("id", 0);
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });
        grpDelivery.addView(Ui.spacer(this, 8)); grpDelivery.addView(etAddress);
        grpDelivery.addView(Ui.spacer(this, 8)); grpDelivery.addView(etInstr);
        grpDelivery.addView(Ui.spacer(this, 8)); grpDelivery.addView(etCharge);
        grpDelivery.addView(Ui.spacer(this, 8)); grpDelivery.addView(etDiscount);
        grpDelivery.addView(Ui.spacer(this, 8));
        grpDelivery.addView(Ui.tv(this, Lang.t(this, "rider_lbl"), 14, Ui.MUTED, true));
        grpDelivery.addView(spRider);

        // Both groups are always added; applyExtraVisibility decides which of them is shown.
        extraBox.addView(grpTakeaway);
        extraBox.addView(grpDelivery);
        extraBox.addView(Ui.spacer(this, 8));
        // order-level note — applies to every order type
        etOrderNote = Ui.et(this, Lang.t(this, "order_note_hint"));
        if (!PosCart.orderNote.isEmpty()) etOrderNote.setText(PosCart.orderNote);
        extraBox.addView(etOrderNote);

        // Fills the spinner from the cache and restores the rider chosen above.
        renderRiders();
    }

    /**
     * Dine-in hides both groups. Takeaway shows the customer fields plus the pickup time. Delivery
     * shows the customer fields without the pickup time, plus the delivery group. The order note
     * is never hidden.
     */
    private void applyExtraVisibility() {
        if (grpTakeaway == null || grpDelivery == null) return;
        boolean takeaway = "takeaway".equals(ot);
        boolean delivery = "delivery".equals(ot);
        grpTakeaway.setVisibility((takeaway || delivery) ? View.VISIBLE : View.GONE);
        grpDelivery.setVisibility(delivery ? View.VISIBLE : View.GONE);
        if (etPickup != null) etPickup.setVisibility(takeaway ? View.VISIBLE : View.GONE);
        if (tvPickup != null) tvPickup.setVisibility(takeaway ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps labels and riders index-aligned: label i+1 belongs to riders[i], because "none" sits
     * at 0. Null entries are skipped in both lists, so the alignment holds.
     */
    private void renderRiders() {
        if (spRider == null) return;
        List<String> labels = new ArrayList<>();
        labels.add(Lang.t(this, "rider_none"));
        riders = new ArrayList<>();
        org.json.JSONArray arr = LocalDb.get(this).getRidersJson();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.optJSONObject(i);
            if (r == null) continue;
            riders.add(r);
            String nm = r.optString("name", "");
            String phone = r.optString("phone", "");
            labels.add(phone.isEmpty() ? nm : (nm + " · " + phone));
        }
        ArrayAdapter<String> ad = Ui.themedAdapter(this, android.R.layout.simple_spinner_item, labels);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRider.setAdapter(ad);
        // Prefers the rider already chosen, else the ticket's. If wanted is 7 and riders[2] has id
        // 7, sel becomes 3. If it is not found, sel stays 0 and riderId is reset to 0.
        long wanted = riderId > 0 ? riderId : PosCart.ticketRiderId;
        int sel = 0;
        if (wanted > 0) {
            for (int i = 0; i < riders.size(); i++) {
                if (riders.get(i).optLong("id", 0) == wanted) { sel = i + 1; break; }
            }
        }
        spRider.setSelection(sel);
        riderId = sel == 0 ? 0 : wanted;
    }

    /**
     * A successful response is written to LocalDb before redrawing. A response without a riders
     * array stores an empty list, which clears the cache.
     */
    private void fetchRiders() {
        if (!ApiClient.isOnline(this)) return; // operate from the cache
        ApiClient.get(this, "delivery_riders.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                org.json.JSONArray arr = d.optJSONArray("riders");
                if (arr == null) arr = new org.json.JSONArray();
                LocalDb.get(SaveTicketActivity.this).saveRidersJson(arr.toString());
                renderRiders();
            }
            @Override public void onErr(String msg) { /* keep showing the cached list */ }
        });
    }

    // -------------------------------------------------------------------------
    private JSONObject collectExtra() {
        // Adds only the keys that belong to the current order type. A non-numeric or non-positive
        // charge or discount parses to at most 0 and is left out. Any exception is swallowed, so a
        // partly filled object can be returned.
        JSONObject x = new JSONObject();
        try {
            boolean takeaway = "takeaway".equals(ot);
            boolean delivery = "delivery".equals(ot);
            if (takeaway || delivery) {
                x.put("customer_name", textOf(etCustName));
                x.put("customer_phone", textOf(etCustPhone));
            }
            if (takeaway) {
                x.put("pickup_time", textOf(etPickup));
            }
            if (delivery) {
                x.put("address", textOf(etAddress));
                x.put("instructions", textOf(etInstr));
                double charge = Ui.parseDouble(textOf(etCharge), 0);
                double disc = Ui.parseDouble(textOf(etDiscount), 0);
                if (charge > 0) x.put("delivery_charge", charge);
                if (disc > 0)   x.put("delivery_discount", disc);
                if (riderId > 0) x.put("rider_id", riderId);
            }
            // order-level note applies to every order type
            x.put("order_note", textOf(etOrderNote));
        } catch (Throwable ignore) {}
        return x;
    }
    /**
     * Null-safe: a field that was never built yields an empty string, and text is trimmed.
     */
    private static String textOf(EditText e) { return e == null || e.getText() == null ? "" : e.getText().toString().trim(); }

    /** Success dialog:
     *  positive = "Kitchen Copy & Print", neutral = View, negative = OK. */
    private void showTicketSavedDialog(org.json.JSONObject savedTicket) {
        // Every button and cancelling the dialog all route through finishWithSaved, so the caller
        // always sees RESULT_OK after a save.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "ticket_saved"))
            .setNegativeButton(Lang.t(this, "ok_btn"), (d, w) -> finishWithSaved())
            .setNeutralButton(Lang.t(this, "view_ticket"), (d, w) -> {
                startActivity(new Intent(this, TicketsActivity.class));
                finishWithSaved();
            });
        // The print button appears only when there is a ticket to print; a failed resolve leaves
        // just OK and View.
        if (savedTicket != null) {
            // POSITIVE = "Kitchen Copy & Print"
            b.setPositiveButton(Lang.t(this, "kitchen_copy_print"), (d, w) -> {
                showProgress(Lang.t(this, "printing"));
                // Printing runs off the UI thread; the progress dialog, the toast and finishing
                // are posted back with runOnUiThread.
                new Thread(() -> {
                    // full-size kitchen copy
                    final boolean sent = KotAutoPrint.printFull(this, savedTicket);
                    runOnUiThread(() -> { hideProgress();
                        toastLong(Lang.t(this, sent ? "print_sent" : "print_failed"));
                        finishWithSaved(); });
                }).start();
            });
        }
        b.setOnCancelListener(d -> finishWithSaved());
        b.show();
    }
    /**
     * Marks the save as done for the calling activity and closes this screen.
     */
    private void finishWithSaved() { setResult(RESULT_OK); finish(); }

    /**
     * Rebuilds the three type buttons with the current type highlighted. A click updates ot and
     * redraws the table picker and extras visibility, but not the extras themselves, so typed
     * customer data survives switching types.
     */
    private void renderOt() {
        if (otBox == null) return; otBox.removeAllViews();
        String[][] types = {
            {"dine_in",  Lang.t(this, "ot_dine_in")},
            {"takeaway", Lang.t(this, "ot_takeaway")},
            {"delivery", Lang.t(this, "ot_delivery")}
        };
        for (String[] t : types) {
            Button b = Ui.btn(this, t[1], t[0].equals(ot)); b.setTextSize(13);
            b.setOnClickListener(v -> { ot = t[0]; renderOt(); renderTbl(); applyExtraVisibility(); });
            LinearLayout.LayoutParams p = Ui.matchWrap(3); p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            b.setLayoutParams(p); otBox.addView(b);
        }
    }

    /**
     * Shows a free-text table field when no tables are configured and a scrolling row of table
     * buttons otherwise. For other order types the box is emptied, but table keeps its value.
     */
    private void renderTbl() {
        if (tblBox == null) return; tblBox.removeAllViews();
        if (!"dine_in".equals(ot)) return; // table picker only for dine-in
        tblBox.addView(Ui.tv(this, Lang.t(this, "table_no"), 14, Ui.MUTED, true));
        List<String> tables = Prefs.getRestaurantTables(this);
        if (tables.isEmpty()) {
            EditText et = Ui.et(this, Lang.t(this, "table_no")); et.setText(table);
            et.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                // The table value is updated and trimmed on every keystroke, so saving never needs
                // to read the field.
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) { table = s.toString().trim(); }
                @Override public void afterTextChanged(android.text.Editable s) {}
            });
            tblBox.addView(et); return;
        }
        android.widget.HorizontalScrollView hs = new android.widget.HorizontalScrollView(this);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); hs.addView(row);
        tblBox.addView(hs);
        for (String t : tables) {
            Button b = Ui.btn(this, t, t.equals(table)); b.setTextSize(13);
            // Redraws the whole picker so the highlight moves to the tapped table.
            b.setOnClickListener(v -> { table = t; renderTbl(); });
            LinearLayout.LayoutParams p = Ui.matchWrap(3); p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            b.setLayoutParams(p); row.addView(b);
        }
    }
}
