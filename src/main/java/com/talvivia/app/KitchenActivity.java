/*
 * Polls the kitchen ticket list, sorts tickets into pending and done sections, and draws each as a
 * card. Each card has a header coloured by waiting time and tappable item lines. Cooked item state
 * lives in Prefs with a per-ticket in-memory cache in front of it; items on original tickets are
 * also mirrored to the server. onResume starts a self-rescheduling tick that calls a silent load,
 * and the loading flag stops requests from overlapping. render merges server-reported cooked items
 * into local storage before cards read them. Marking a whole ticket done or undone posts and then
 * reloads silently.
 */
package com.talvivia.app;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/**
 * Kitchen display.
 *
 * Polls kitchen_tickets.php every REFRESH_MS while resumed (and on manual
 * refresh) and renders the tickets as a card list.
 *
 *  - Header colour by elapsed minutes since the ticket was created
 *      (see KdsLogic): green, orange, red.
 *  - Per-item cooked tick-off: tapping an item line toggles it cooked
 *      (strikethrough + dim). The state is kept locally and, for original
 *      tickets, mirrored to kitchen_item_done.php.
 *  - Whole-ticket done/undo button (and a tap on the header) posts to
 *      kitchen_done.php. Done tickets are listed in a separate "Done" section
 *      below the pending ones.
 *
 * Requires the "kitchen" permission and the restaurant mode to be enabled.
 */
public class KitchenActivity extends BaseActivity {

    /**
     * 20000 ms is 20 seconds between background loads.
     */
    private static final long REFRESH_MS = 20000;   // poll cadence

    private LinearLayout listBox;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * tick checks this flag and stops rescheduling once the screen is paused.
     */
    private boolean resumed = false;
    /**
     * Set before each request and cleared in both callbacks. Any load() call made meanwhile,
     * including a manual refresh, is dropped.
     */
    private boolean loading = false;
    // Cooked item keys per ticket, cached from Prefs to avoid a read per item.
    private Map<Long, java.util.Set<String>> cookedCache = new java.util.HashMap<Long, java.util.Set<String>>();

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            // The silent flag hides the progress bar and keeps the last render when the request
            // fails.
            load(true);
            // The next run is queued only after load() was called, so the chain continues until
            // onPause removes it or resumed is false.
            h.postDelayed(this, REFRESH_MS);
        }
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Both guards finish the activity and return before scaffold, so no UI or polling is ever
        // set up without the permission and the restaurant mode.
        if (!Prefs.hasPerm(this, "kitchen")) {
            toastLong(Lang.t(this, "no_perm")); finish(); return;
        }
        if (!Prefs.isRestaurantEnabled(this)) {
            toastLong(Lang.t(this, "restaurant_off")); finish(); return;
        }
        scaffold("🍳 " + Lang.t(this, "kitchen_display_title"), true, true);

        Button bRef = Ui.btn(this, "🔄 " + Lang.t(this, "refresh"), false);
        bRef.setOnClickListener(vVal -> load(false));
        body.addView(bRef, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 8));

        // Owners get a shortcut to the receipt/print settings.
        if (Prefs.isOwner(this)) {
            Button bPrint = Ui.btn(this, "🧾 " + Lang.t(this, "receipt_settings"), false);
            bPrint.setOnClickListener(vVal -> startActivity(
                new Intent(this, PrintSettingsActivity.class)));
            body.addView(bPrint, Ui.matchWrap(4));
            body.addView(Ui.spacer(this, 8));
        }

        // Mode tiles for the restaurant screens.
        addModeTiles(body,
            new ModeTile("🍳", Lang.t(this, "kitchen_display_title"),  () -> load(false)),
            new ModeTile("📅", Lang.t(this, "reservations_title"),     () -> startActivity(new Intent(this, ReservationsActivity.class))),
            new ModeTile("🛒", Lang.t(this, "quick_sell"),             () -> startActivity(new Intent(this, PosActivity.class)))
        );

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        // This first load is visible. The first background tick follows REFRESH_MS after onResume.
        load(false);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Removing before posting keeps repeated onResume calls from stacking two tick chains.
        h.removeCallbacks(tick);
        h.postDelayed(tick, REFRESH_MS);
    }

    @Override protected void onPause() {
        resumed = false;
        h.removeCallbacks(tick);
        super.onPause();
    }

    /** @param silent when true (background tick) don't show the progress bar. */
    private void load(boolean silent) {
        if (loading) return;
        // The offline check comes before loading is set, so an offline attempt never blocks later
        // loads.
        if (!ApiClient.isOnline(this)) {
            // Offline: only explain it when the load was not a background tick.
            if (!silent) {
                listBox.removeAllViews();
                listBox.addView(Ui.tv(this, Lang.t(this, "tickets_need_net"), 15, Ui.RED, true));
                listBox.addView(Ui.tv(this, Lang.t(this, "internet_needed"), 13, Ui.MUTED, false));
            }
            return;
        }
        loading = true;
        if (!silent) showProgress(Lang.t(this, "ax_a2a767e8"));
        ApiClient.get(this, "kitchen_tickets.php",
            new ApiClient.Cb() {
                public void onOk(org.json.JSONObject r) {
                    loading = false; hideProgress();
                    render(r.optJSONArray("items"));
                }
                public void onErr(String error) {
                    loading = false; hideProgress();
                    // A background failure leaves the current cards in place. A visible failure,
                    // or one with nothing shown yet, replaces the list with an error card and a
                    // retry button.
                    if (silent && listBox.getChildCount() > 0) return;   // keep last render
                    listBox.removeAllViews();
                    LinearLayout box = Ui.card(KitchenActivity.this);
                    box.addView(Ui.tv(KitchenActivity.this, error, 14, Ui.RED, false));
                    box.addView(Ui.tv(KitchenActivity.this, Lang.t(KitchenActivity.this, "server_old_hint"), 13, Ui.MUTED, false));
                    Button retry = Ui.btn(KitchenActivity.this, "🔄 " + Lang.t(KitchenActivity.this, "refresh"), false);
                    retry.setOnClickListener(vVal -> load(false));
                    box.addView(Ui.spacer(KitchenActivity.this, 6)); box.addView(retry);
                    listBox.addView(box);
                }
            });
    }

    private void render(org.json.JSONArray items) {
        listBox.removeAllViews();
        if (items == null || items.length() == 0) {
            listBox.addView(Ui.emptyState(this, Lang.t(this, "kitchen_empty"), ""));
            return;
        }

        // 1) Split into pending and done tickets.
        org.json.JSONArray pending = new org.json.JSONArray();
        org.json.JSONArray done = new org.json.JSONArray();
        for (int i = 0; i < items.length(); i++) {
            // Null entries are skipped before any merge or split.
            org.json.JSONObject t = items.optJSONObject(i); if (t == null) continue;
            // Seed local cooked-item storage from what the server reports.
            mergeServerCooked(t);
            // Only an integer 1 counts as done. Any other value, or a missing field, puts the
            // ticket in pending.
            if (t.optInt("kitchen_done", 0) == 1) done.put(t); else pending.put(t);
        }

        // 2) Active queue first.
        if (pending.length() > 0) {
            listBox.addView(Ui.tv(this, "🔥 " + Lang.t(this, "kitchen_pending"), 15, Ui.INK, true));
            listBox.addView(Ui.spacer(this, 4));
            for (int i = 0; i < pending.length(); i++) {
                listBox.addView(ticketCard(pending.optJSONObject(i), false));
                listBox.addView(Ui.spacer(this, 8));
            }
        }
        // 3) Done tickets — dimmed, not hidden, in case an undo is needed.
        if (done.length() > 0) {
            listBox.addView(Ui.tv(this, "✓ " + Lang.t(this, "kitchen_done_section"), 15, Ui.MUTED, true));
            listBox.addView(Ui.spacer(this, 4));
            for (int i = 0; i < done.length(); i++) {
                listBox.addView(ticketCard(done.optJSONObject(i), true));
                listBox.addView(Ui.spacer(this, 8));
            }
        }
        // Reached only when every entry of items was null, since an empty array already returned
        // above.
        if (pending.length() == 0 && done.length() == 0)
            listBox.addView(Ui.emptyState(this, Lang.t(this, "kitchen_empty"), ""));
    }

    private View ticketCard(org.json.JSONObject t, boolean done) {
        LinearLayout c = Ui.card(this);
        if (done) c.setAlpha(0.55f);

        long ticketId = t.optLong("id", 0);
        // Accepts either a JSON boolean or the integer 1. optBoolean alone does not treat 1 as
        // true.
        boolean isAddition = t.optBoolean("is_addition", false) || t.optInt("is_addition", 0) == 1;
        // The addition id goes into every item key built below.
        long additionId = t.optLong("addition_id", 0);

        // ── Colour-coded header: token (or customer name) ──────────────────
        long ticketNo = t.optInt("token_no", 0);
        String custName = t.optString("name", "");
        if ("null".equals(custName)) custName = "";
        // With a token of 12 the title is the token label plus 12. With no token it is the
        // customer name, or the generic ticket label if that is empty too. When both exist, the
        // name is appended after a separator.
        String title = ticketNo > 0 ? Lang.t(this, "token_lbl") + Ui.intL(this, (int) ticketNo)
                                    : (custName.isEmpty() ? Lang.t(this, "ticket_of") : custName);
        // If a token AND a name exist, show both on the header row.
        if (ticketNo > 0 && !custName.isEmpty()) {
            title += "  ·  " + custName;
        }

        // Elapsed: prefer the server's computed value, fall back to local clock.
        int elapsedMin = t.optInt("elapsed_min", -1);
        // The local clock is used only when the server sent no elapsed_min or a negative one. An
        // unparseable created_at leaves elapsedMin at -1.
        if (elapsedMin < 0) {
            long e = KdsLogic.elapsedMin(t.optString("created_at", ""), System.currentTimeMillis());
            elapsedMin = e < 0 ? -1 : (int) e;
        }
        // An unknown elapsed time is shown green.
        int lvl = elapsedMin < 0 ? KdsLogic.LEVEL_GREEN : KdsLogic.level(elapsedMin);
        // Example: 5 minutes gives the yellow level, drawn in orange; 9 minutes gives red.
        int col = lvl == KdsLogic.LEVEL_RED ? Ui.RED
                : lvl == KdsLogic.LEVEL_YELLOW ? 0xFFEF6C00 : Ui.GREEN;     // orange = late-ish
        TextView head = Ui.tv(this, title, 20, col, true);
        c.addView(head);
        // Tapping the header marks the ticket done, but only on pending original tickets.
        if (!done && !isAddition)
            head.setOnClickListener(vVal -> setDone(t, true));

        // Secondary line: type + table + waiter + elapsed minutes.
        StringBuilder sub = new StringBuilder();
        String otype = Ui.normalizeOrderType(t.optString("order_type", ""));
        String otLbl = Ui.orderTypeLabel(this, otype);
        // Each part adds a separator only when text is already present, so missing parts leave no
        // dangling dots.
        if (!otLbl.isEmpty()) sub.append(otLbl);
        String tNo = t.optString("table_no", "");
        if (!tNo.isEmpty() && !"null".equals(tNo)) {
            if (sub.length() > 0) sub.append("  ·  ");
            sub.append(Lang.t(this, "table_no")).append(": ").append(tNo);
        }
        String wn = t.optString("waiter_name", "");
        if (!wn.isEmpty() && !"null".equals(wn)) {
            if (sub.length() > 0) sub.append("  ·  ");
            sub.append(Lang.t(this, "waiter_lbl")).append(": ").append(wn);
        }
        // The minutes are shown only when known, so -1 never appears.
        if (elapsedMin >= 0) {
            if (sub.length() > 0) sub.append("  ·  ");
            sub.append(Ui.intL(this, elapsedMin)).append(" ").append(Lang.t(this, "elapsed_min"));
        }
        if (sub.length() > 0) c.addView(Ui.tv(this, sub.toString(), 13, Ui.MUTED, false));
        // Flag tickets that came in through the QR ordering.
        if ("qr".equals(t.optString("source", ""))) {
            TextView qrTag = Ui.tv(this, "📱 " + Lang.t(this, "qr_order"), 12, 0xFFEF6C00, true);
            qrTag.setPadding(0, Ui.dp(this, 2.0f), 0, Ui.dp(this, 2.0f));
            c.addView(qrTag);
        }
        // Flag items added to an already-active ticket.
        if (isAddition) {
            TextView addTag = Ui.tv(this, "➕ " + Lang.t(this, "kitchen_addition"), 12, Ui.GREEN, true);
            addTag.setPadding(0, Ui.dp(this, 2.0f), 0, Ui.dp(this, 2.0f));
            c.addView(addTag);
        }

        // Items. Strike through voided lines and already-cooked ones. Cooked
        // state is persisted per ticket (see isCooked/setCooked) and mirrored
        // to the server (see mergeServerCooked/postItemDone).
        //
        // A line counts as voided when it is flagged itself or its name is
        // listed in the ticket's voided_items.
        org.json.JSONArray items = t.optJSONArray("items");
        // Voiding by name strikes every line on the ticket that shares a name with a voided entry,
        // whatever its quantity or position.
        java.util.Set<String> voidedNames = new java.util.HashSet<String>();
        org.json.JSONArray voidedItems = t.optJSONArray("voided_items");
        if (voidedItems != null) {
            for (int v = 0; v < voidedItems.length(); v++) {
                org.json.JSONObject vi = voidedItems.optJSONObject(v);
                if (vi != null) voidedNames.add(vi.optString("name", ""));
            }
        }
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject it = items.optJSONObject(i); if (it == null) continue;
                // The key uses additionId as received, and the item's position in the array as its
                // index.
                String key = KdsLogic.cookedKey(ticketId, additionId, i);
                boolean cooked = isCooked(ticketId, key);
                boolean voidedLine = it.optBoolean("voided", false) || it.optInt("voided", 0) == 1
                        || voidedNames.contains(it.optString("name", ""));
                TextView row = Ui.tv(this,
                    "• " + it.optString("name", "") + "  × " + Ui.numL(this, it.optDouble("qty", 0)),
                    15, voidedLine ? Ui.RED : Ui.INK, true);
                TextView noteTv = null;
                // Voided lines are struck through and red but keep full opacity. Only cooked lines
                // are dimmed.
                applyCookedStyle(row, null, cooked || voidedLine, cooked);
                String note = it.optString("note", "");
                if ("null".equals(note)) note = "";
                if (!note.isEmpty()) {
                    noteTv = Ui.tv(this, "    ↳ " + note, 13, Ui.MUTED, false);
                    // A note is struck with its line but never dimmed, since applyCookedStyle sets
                    // opacity only on the row.
                    applyCookedStyle(noteTv, null, cooked || voidedLine, false);
                }
                // Done tickets and voided lines get no tap handler, so their cooked state cannot
                // be changed here.
                if (!done && !voidedLine) {
                    final int ii = i;
                    final long tIdC = ticketId;
                    final String keyC = key;
                    final TextView noteC = noteTv;
                    final TextView rowC = row;
                    final boolean isAddC = isAddition;
                    row.setOnClickListener(vVal -> {
                        // The handler reads the stored state on every tap instead of the value
                        // captured when the card was built, so repeated taps alternate.
                        boolean nowCooked = !isCooked(tIdC, keyC);
                        setCooked(tIdC, keyC, nowCooked);
                        applyCookedStyle(rowC, noteC, nowCooked, nowCooked);
                        // Only original tickets are mirrored to the server.
                        if (!isAddC) postItemDone(tIdC, ii, nowCooked, rowC, noteC, keyC);
                    });
                }
                c.addView(row);
                if (noteTv != null) c.addView(noteTv);
            }
        }
        String note = t.optString("order_note", "");
        if ("null".equals(note)) note = "";
        if (!note.isEmpty())
            c.addView(Ui.tv(this, Lang.t(this, "kot_note") + note, 13, Ui.INK, true));

        // Addition cards carry no done/undo button; only original tickets do.
        if (!isAddition) {
            // The button reads undo on done tickets and done on pending ones, and it is styled as
            // primary only for pending tickets.
            Button bDone = Ui.btn(this, Lang.t(this, done ? "kitchen_undo_btn" : "kitchen_done_btn"), !done);
            bDone.setTextSize(14);
            // The captured done flag is inverted, so the same button serves both mark-done and
            // undo.
            bDone.setOnClickListener(vVal -> setDone(t, !done));
            c.addView(Ui.spacer(this, 6));
            c.addView(bDone, Ui.matchWrap(2));
        }
        return c;
    }

    // Strike through the row (and its note) when strike is set; dim the row
    // when cooked is set.
    private static void applyCookedStyle(TextView row, TextView noteRow, boolean strike, boolean cooked) {
        if (row == null) return;
        // Clearing uses AND-NOT, so the row's other paint flags are kept when the strike is
        // removed.
        row.setPaintFlags(strike ? row.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                                 : row.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        row.setAlpha(cooked ? 0.55f : 1f);
        if (noteRow != null) {
            noteRow.setPaintFlags(strike ? noteRow.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                                         : noteRow.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * Adds the item indices the server reports as cooked for this ticket to
     * local storage. Only ever adds keys, never removes a local one.
     */
    private void mergeServerCooked(org.json.JSONObject t) {
        org.json.JSONArray serverIdx = t.optJSONArray("cooked");
        // No cooked array, or an empty one, means nothing is merged. A server list can therefore
        // never clear a local tick here.
        if (serverIdx == null || serverIdx.length() == 0) return;
        long tId = t.optLong("id", 0);
        boolean isAdd = t.optBoolean("is_addition", false) || t.optInt("is_addition", 0) == 1;
        long aId = t.optLong("addition_id", 0);
        for (int k = 0; k < serverIdx.length(); k++) {
            int idx = serverIdx.optInt(k, -1);
            if (idx < 0) continue;
            // Additions use their own id in the key. Other tickets use 0, which matches the "a0"
            // prefix that postItemDone reconciles.
            String key = KdsLogic.cookedKey(tId, isAdd ? aId : 0L, idx);
            // Writes only missing keys, sparing a Prefs write on every render for items already
            // stored.
            if (!isCooked(tId, key)) setCooked(tId, key, true);
        }
    }

    /**
     * Mirrors one per-item cooked toggle to the server. On success the local
     * keys of the original ticket are reconciled with the server's list; a
     * failure reverts the row's visual state and the local flag.
     */
    private void postItemDone(long ticketId, int itemIndex, boolean cooked,
                              TextView row, TextView noteRow, String key) {
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("ticket_id", ticketId);
            body.put("item_index", itemIndex);
            body.put("done", cooked ? 1 : 0);
        } catch (Throwable ignored) {}
        ApiClient.post(this, "kitchen_item_done.php", body, new ApiClient.Cb() {
            public void onOk(org.json.JSONObject r) {
                // Reconcile against the server's list.
                org.json.JSONArray serverIdx = r.optJSONArray("cooked");
                if (serverIdx == null) return;
                java.util.Set<String> serverKeys = new java.util.HashSet<String>();
                for (int k = 0; k < serverIdx.length(); k++) {
                    int idx = serverIdx.optInt(k, -1);
                    // Server indices are turned into original-ticket keys with addition id 0.
                    if (idx >= 0) serverKeys.add(KdsLogic.cookedKey(ticketId, 0, idx));
                }
                // The loop iterates a copy, so the setCooked calls inside it never change the set
                // being walked.
                java.util.Set<String> local = new java.util.HashSet<String>(Prefs.getCookedItems(KitchenActivity.this, ticketId));
                for (String lk : local) {
                    // Only original-ticket keys are reconciled. Local keys that the server no
                    // longer lists are cleared, and listed ones stay. Example: local i0 and i2
                    // with a server list of [0] leaves only i0. Indices the server lists but the
                    // device lacks are added on the next render by mergeServerCooked.
                    boolean isOrig = lk.startsWith("t" + ticketId + ":a0:");
                    if (!isOrig) continue;
                    setCooked(ticketId, lk, serverKeys.contains(lk));
                }
                // The row is restyled from the reconciled state, which may differ from what the
                // tap set.
                boolean nowCooked = isCooked(ticketId, key);
                applyCookedStyle(row, noteRow, nowCooked, nowCooked);
            }
            public void onErr(String error) {
                // Revert both the visual state and the local flag.
                setCooked(ticketId, key, !cooked);
                applyCookedStyle(row, noteRow, !cooked, !cooked);
                toastLong(Lang.t(KitchenActivity.this, "kitchen_item_failed"));
            }
        });
    }

    // ── Persisted + cached cooked-item helpers ────────────────────────
    private boolean isCooked(long ticketId, String key) {
        // Prefs is read only on the first lookup for a ticket. Later lookups use the cached set.
        java.util.Set<String> s = cookedCache.get(ticketId);
        if (s == null) { s = Prefs.getCookedItems(this, ticketId); cookedCache.put(ticketId, s); }
        return s.contains(key);
    }
    private void setCooked(long ticketId, String key, boolean on) {
        // Prefs is written before the in-memory set, so the stored state follows every toggle.
        Prefs.setCookedItem(this, ticketId, key, on);
        java.util.Set<String> s = cookedCache.get(ticketId);
        if (s == null) { s = new java.util.HashSet<String>(); cookedCache.put(ticketId, s); }
        if (on) s.add(key); else s.remove(key);
    }

    private void setDone(org.json.JSONObject t, boolean done) {
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("ticket_id", t.optLong("id", 0));
            body.put("done", done ? 1 : 0);
        } catch (Throwable ignored) {}
        // The progress bar is shown even for header taps, and both callbacks hide it.
        showProgress("…");
        ApiClient.post(this, "kitchen_done.php", body, new ApiClient.Cb() {
            // Success triggers a silent reload, which moves the ticket between the pending and
            // done sections. A failure only shows a toast and keeps the current cards.
            public void onOk(org.json.JSONObject r) { hideProgress(); load(true); }
            public void onErr(String e) { hideProgress(); toastLong(e); }
        });
    }
}
