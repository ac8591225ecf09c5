/*
 * Shows the saved sales tickets, merging server tickets with the device's pending ones, and lets
 * the user filter, sort, resume, check out, print, edit, split, move, merge and delete them.
 * onCreate builds the search box, the sort spinner and two containers, then calls load() to fill
 * allTickets. Every chip, search or sort change goes through renderFiltered(), which narrows a
 * copy of the list and hands it to render() and ticketCard(). Each ticket operation routes by id:
 * an id of 0 or less means a pending ticket kept in LocalDb under its client_uuid, and a positive
 * id means a server ticket reached through the PHP endpoints. Each operation ends by calling
 * load() again. The static helpers ticketItems, fillCartFromTicket and buildTicketPayload convert
 * between ticket JSON and the shared PosCart state.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members used here but not declared here, such as scaffold, body, scroll, showProgress,
 * hideProgress, toast and toastLong, are inherited from BaseActivity. All list state lives in the
 * fields below and is rebuilt by load().
 */
public class TicketsActivity extends BaseActivity {

    // Intent extra: when non-zero, render() scrolls to and highlights this
    // ticket's card once.
    public static final String EXTRA_TICKET_ID = "tickets_highlight_id";

    /**
     * Holds the ticket cards, the offline notice, the error text or the empty state. load() and
     * render() clear it before adding anything, so views never pile up across reloads.
     */
    private LinearLayout listBox;
    /**
     * Holds only the All / My Tickets row. renderChips() rebuilds it from scratch each time, so
     * the chip passed the active flag always matches the current mineOnly value.
     */
    private LinearLayout chipsBox;
    /**
     * Server id of the ticket to scroll to; 0 means none. render() resets it to 0 on the first
     * match, so the highlight happens only once per screen instance.
     */
    private long highlightTicketId = 0;
    private boolean mineOnly = false;          // true ⇒ show only "My Tickets"
    private String  ticketSearch = "";         // search text; "" ⇒ show all

    // ── Client-side sort & search ──────────────────────────────────
    // allTickets is the full, unfiltered list; renderFiltered() filters and
    // sorts a copy via the TicketMerge helpers without any server call.
    private JSONArray allTickets;
    /**
     * Holds one of the keys "modified", "name", "total" or "employee", which is passed to
     * TicketMerge.sort. It starts at "modified", which matches spinner position 0.
     */
    private String  sortMode       = "modified";
    /**
     * When true, the spinner listener returns before touching sortMode, so a selection made while
     * it is set neither changes the order nor re-renders.
     */
    private boolean suppressSort   = false;
    /**
     * Kept as a field rather than a local so that suppressSort-guarded code can reach the spinner
     * outside onCreate.
     */
    private Spinner spSort;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The "sales" permission is checked before any view is built. On failure, finish()
        // followed by return stops the rest of onCreate from running on a closing activity.
        if (!Prefs.hasPerm(this, "sales")) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        scaffold("🎟 " + Lang.t(this, "tickets_title"), true, true);

        // The search box is the first child of body, so it stays above the sort row, the chips and
        // the list.
        EditText etSearch = Ui.et(this, Lang.t(this, "ticket_search_hint"));
        // Filter as the user types — re-filters the already-loaded allTickets.
        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            // Fires on every keystroke. Trimming means leading or trailing spaces never change the
            // result, and a query of only spaces becomes empty, which renderFiltered treats as
            // "show all".
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {
                ticketSearch = s.toString().trim();
                renderFiltered();
            }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });
        body.addView(etSearch);

        // ── Sort control ────────────────
        // Selecting an entry sets sortMode and re-renders client-side; ignored
        // while suppressSort is set.
        body.addView(Ui.spacer(this, 8));
        // The sort row has a muted label on the left and a spinner that takes up the remaining
        // width.
        LinearLayout rowSort = Ui.row(this);
        rowSort.addView(Ui.tv(this, Lang.t(this, "sort_by"), 14, Ui.MUTED, true));
        spSort = new Spinner(this);
        Ui.styleSpinner(this, spSort);
        // The label order here must match the keys array in the listener: position 0 is modified,
        // 1 name, 2 total and 3 employee.
        List<String> sortLabels = new ArrayList<>();
        sortLabels.add(Lang.t(this, "sort_modified"));
        sortLabels.add(Lang.t(this, "sort_name"));
        sortLabels.add(Lang.t(this, "sort_total"));
        sortLabels.add(Lang.t(this, "sort_employee"));
        ArrayAdapter<String> sortAd = Ui.themedAdapter(this, android.R.layout.simple_spinner_item, sortLabels);
        sortAd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSort.setAdapter(sortAd);
        spSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (suppressSort) return;
                // Maps the spinner position to the sort key by index. A position outside 0..3
                // falls back to "modified", so sortMode always holds a key TicketMerge.sort is
                // given.
                final String[] keys = {"modified", "name", "total", "employee"};
                sortMode = (pos >= 0 && pos < keys.length) ? keys[pos] : "modified";
                // Pure client-side sort — re-render immediately, NO net call.
                renderFiltered();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        // A zero width with weight 1 lets the spinner fill whatever row width the label leaves.
        // The 8dp left margin separates it from the label.
        LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        spLp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        spSort.setLayoutParams(spLp);
        rowSort.addView(spSort);
        body.addView(rowSort);

        body.addView(Ui.spacer(this, 8));
        // chipsBox is added before listBox, so the chip row always sits above the cards even
        // though both are filled later by separate methods.
        chipsBox = new LinearLayout(this);
        chipsBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(chipsBox);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        // Stash the ticket id to scroll to and highlight once load() has
        // rendered the list.
        if (getIntent() != null) highlightTicketId = getIntent().getLongExtra(EXTRA_TICKET_ID, 0);

        // This is the only call from onCreate. The menu operations call load() again after each
        // change, so the list is always re-read rather than patched in place.
        load();
    }

    /**
     * Refreshes allTickets and renders it. There are three outcomes: offline (local tickets only),
     * online success (server and local merged), and online failure (local tickets only, with the
     * error shown only when there are none).
     */
    private void load() {
        // Cleared first so the notices or error text from an earlier call are not stacked above
        // the new content.
        listBox.removeAllViews();

        // The local tickets are read up front: they are shown offline, used as
        // the fallback on a server error, and merged with the server list.
        final JSONArray localTickets = LocalDb.get(this).listLocalTicketsJson();

        // Offline path: allTickets is pointed at the local list before rendering, so the chips,
        // search, sort and the move/merge choosers all work on the same data.
        if (!ApiClient.isOnline(this)) {
            allTickets = localTickets;
            // With nothing local, the method stops after the two notices. It never calls
            // renderChips(), so no filter chips appear.
            if (localTickets.length() == 0) {
                // No local tickets and no net — nothing to show.
                listBox.addView(Ui.tv(this, Lang.t(this, "tickets_need_net"), 15, Ui.RED, true));
                listBox.addView(Ui.tv(this, Lang.t(this, "internet_needed"), 13, Ui.MUTED, false));
                return;
            }
            renderChips();      // show "All | My Tickets" chips
            renderFiltered();
            return;
        }

        // The progress indicator is shown only on the network path. Every callback below hides it
        // before doing anything else.
        showProgress(Lang.t(this, "loading"));
        ApiClient.get(this, "tickets.php", new ApiClient.Cb(){ public void onOk(JSONObject j){
            hideProgress();
            // optJSONArray yields null when the response has no "tickets" array. TicketMerge.merge
            // receives that together with the local array read before the request.
            allTickets = TicketMerge.merge(j.optJSONArray("tickets"), localTickets);
            // Prune per-ticket KOT snapshots against the live server ids.
            if (allTickets != null) {
                // Collects the server ids still present. Pending tickets have no positive id and
                // so never enter the set.
                java.util.Set<Long> live = new java.util.HashSet<Long>();
                for (int i = 0; i < allTickets.length(); i++) {
                    JSONObject t = allTickets.optJSONObject(i);
                    if (t != null && t.optLong("id", 0) > 0) live.add(t.optLong("id", 0));
                }
                // Given the set of positive ids present in the merged list. When the network call
                // fails, this pruning step does not run at all.
                Prefs.pruneKotSnapshots(TicketsActivity.this, live);
            }
            renderChips();      // show/update the "All | My Tickets" chip row
            renderFiltered();
        }
        // On failure, allTickets is still replaced, so later filters and choosers act on the local
        // tickets rather than on a list from an earlier load.
        public void onErr(String e){ hideProgress();
            // Server error → fall back to the local tickets; show the error
            // only when there are none.
            allTickets = localTickets;
            if (localTickets.length() == 0) {
                listBox.addView(Ui.tv(TicketsActivity.this, e, 14, Ui.RED, false));
            } else {
                renderChips();
                renderFiltered();
            }
        }}); }

    /**
     * Whether a ticket belongs to the signed-in user. When the user has a
     * known id, the ticket's {@code created_by} decides alone; otherwise the
     * ticket's {@code waiter_name} is compared to the user's {@code name}.
     */
    private boolean isMine(JSONObject t) {
        // Prefs.getUser may return null. Both branches treat that case as a user with no id and no
        // name, which makes every ticket "not mine".
        JSONObject user = Prefs.getUser(this);
        long uid = user == null ? 0 : user.optLong("id", 0);
        if (uid > 0) {
            // The default of -1 means a ticket without created_by never equals a positive uid. For
            // example, with uid 7, created_by 7 is mine, while a missing created_by (-1) or
            // created_by 3 is not.
            return t.optLong("created_by", -1) == uid;
        }
        String me = user == null ? "" : user.optString("name", "");
        String waiter = t.optString("waiter_name", "");
        // Requiring a non-empty name stops an unnamed user from matching every ticket whose
        // waiter_name is also empty. With no id and no name, "My Tickets" shows an empty list.
        return !me.isEmpty() && me.equals(waiter);
    }

    /**
     * Rebuilds both chips so the active flag passed to Ui.btn follows mineOnly. It is called after
     * every load and after every chip tap.
     */
    private void renderChips() {
        chipsBox.removeAllViews();
        LinearLayout row = Ui.row(this);

        // The third argument is true for the chip that matches the current mode: All when mineOnly
        // is false, and My Tickets when it is true.
        Button btnAll = Ui.btn(this, Lang.t(this, "tickets_all"), !mineOnly);
        btnAll.setTextSize(13);
        btnAll.setOnClickListener(v -> {
            // Tapping the chip that is already active returns early, so nothing is rebuilt or
            // re-filtered.
            if (!mineOnly) return;
            mineOnly = false;
            // The chip row is rebuilt first, so the active state flips, and then the list is
            // re-filtered with the new mode.
            renderChips();
            renderFiltered();
        });
        row.addView(btnAll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button btnMine = Ui.btn(this, Lang.t(this, "tickets_mine"), mineOnly);
        btnMine.setTextSize(13);
        LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Only the second chip gets a left margin, giving a 6dp gap between the two equal-weight
        // buttons.
        mLp.setMargins(Ui.dp(this, 6), 0, 0, 0);
        btnMine.setOnClickListener(v -> {
            if (mineOnly) return;
            mineOnly = true;
            renderChips();
            renderFiltered();
        });
        row.addView(btnMine, mLp);

        chipsBox.addView(row);
        chipsBox.addView(Ui.spacer(this, 8));
    }

    /** Applies the "mine only" filter then the search on top of the full
     *  list, sorts it client-side (TicketMerge.sort), and hands the result to
     *  render(). No server round trip is needed. */
    private void renderFiltered() {
        // src starts as allTickets itself. Each filter builds a fresh JSONArray, so filtering
        // never removes entries from allTickets. The order is: mine filter, then search, then
        // sort. For example, 10 tickets with 4 mine, 1 of which matches the query, leads to render
        // receiving that 1 ticket.
        JSONArray src = allTickets;
        // The null check covers calls made before load() has set allTickets, such as typing in the
        // search box while the request is still running.
        if (mineOnly && src != null) {
            JSONArray f = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                JSONObject t = src.optJSONObject(i);
                // Null slots are dropped here as well as filtered, so the filtered array holds
                // only real ticket objects.
                if (t != null && isMine(t)) f.put(t);
            }
            src = f;
        }
        // Client-side search via TicketMerge.matchesSearch — works offline.
        // Empty query keeps everything.
        if (src != null && !ticketSearch.isEmpty()) {
            JSONArray f = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                JSONObject t = src.optJSONObject(i);
                if (t != null && TicketMerge.matchesSearch(t, ticketSearch)) f.put(t);
            }
            src = f;
        }
        // Client-side sort via TicketMerge.sort.
        render(TicketMerge.sort(src, sortMode));
    }

    /**
     * Fills listBox with one card plus an 8dp spacer per ticket. It also consumes
     * highlightTicketId when the target ticket is among the shown cards.
     */
    private void render(JSONArray arr) {
        listBox.removeAllViews();
        // Offline, every render of the local list starts with the notice.
        if (!ApiClient.isOnline(this)) listBox.addView(Ui.tv(this, Lang.t(this, "internet_needed"), 13, Ui.MUTED, false));
        // A null or empty array shows the empty state instead of cards. highlightTicketId is left
        // untouched in that case, so a later render can still find the ticket.
        if (arr == null || arr.length() == 0) { listBox.addView(Ui.emptyState(this, Lang.t(this, "no_tickets"), Lang.t(this, "save_as_ticket"))); return; }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            // Null entries are skipped before normalization, so they add neither a card nor a
            // spacer.
            if (t == null) continue;
            try {
                // Normalize the stored order_type before rendering.
                t.put("order_type", Ui.normalizeOrderType(t.optString("order_type", "")));
            } catch (Throwable ignored) {}
            View card = ticketCard(t);
            listBox.addView(card);
            listBox.addView(Ui.spacer(this, 8));
            // Scroll this ticket into view + highlight it (once), then clear
            // so a later reload doesn't repeat.
            if (highlightTicketId > 0 && t.optLong("id", 0) == highlightTicketId) {
                highlightTicketId = 0;
                if (card instanceof LinearLayout) ((LinearLayout) card).setBackground(Ui.warnDrawable(this, true));
                // The scroll is posted because getTop() is only meaningful after the card has been
                // laid out; read right after addView it would still be 0. The null check covers a
                // layout without a scroll container.
                if (scroll != null) card.post(() -> scroll.scrollTo(0, card.getTop()));
            }
        }
    }

    /**
     * Builds one card: a title line, a multi-line muted summary, optional badges, the action row,
     * and the kitchen-copy button. Every button's listener captures this same t.
     */
    private View ticketCard(final JSONObject t) {
        LinearLayout c = Ui.card(this);
        // optString returns the text "null" for a JSON null value, so both that and an empty name
        // fall back to the ticket_of label. The same double check recurs for every optional field
        // below.
        String name = t.optString("name", ""); if (name.isEmpty() || "null".equals(name)) name = Lang.t(this, "ticket_of");
        StringBuilder title = new StringBuilder("🎟 ").append(name);
        int tokenNo = t.optInt("token_no", 0);
        // The token part is added only when token_no is positive. A ticket without a token shows
        // just the icon and name.
        if (tokenNo > 0) title.append("  ·  ").append(Lang.t(this, "token_lbl")).append(Ui.intL(this, tokenNo));
        c.addView(Ui.tv(this, title.toString(), 16, Ui.INK, true));

        StringBuilder sub = new StringBuilder();
        String ot = Ui.orderTypeLabel(this, t.optString("order_type", ""));
        if (!ot.isEmpty()) sub.append(ot);
        // The separator is added only when the order-type label is already in sub, so a ticket
        // with no order type starts directly with the table part.
        String table = t.optString("table_no", ""); if (!table.isEmpty() && !"null".equals(table)) { if (sub.length() > 0) sub.append("  ·  "); sub.append(Lang.t(this, "table_no")).append(": ").append(table); }
        // Always appended: the line count from item_count, then "×", then the money-formatted
        // total. For example, item_count 3 and total 450 gives the count 3 followed by
        // Ui.money(450).
        sub.append("  ·  ").append(Ui.intL(this, t.optInt("item_count", 0))).append(" × ").append(Ui.money(t.optDouble("total", 0)));
        // Last-updated time (falls back to created_at), shown in the locale's
        // digits.
        String upd = t.optString("updated_at", t.optString("created_at", ""));
        if (!upd.isEmpty() && !"null".equals(upd)) {
            sub.append("\n").append(Ui.digits(this, upd));
        }
        // Waiter line — omitted when no waiter was chosen.
        String waiter = t.optString("waiter_name", "");
        if (!waiter.isEmpty() && !"null".equals(waiter)) {
            sub.append("\n").append(Lang.t(this, "waiter_lbl"))
               .append(": ").append(waiter);
        }
        // Customer row (optional) — omitted when no customer name is set.
        String cname = t.optString("customer_name", "");
        if (!cname.isEmpty() && !"null".equals(cname)) {
            sub.append("\n").append(cname);
            String cphone = t.optString("customer_phone", "");
            if (!cphone.isEmpty() && !"null".equals(cphone)) sub.append(" · ").append(cphone);
        }
        // Delivery/takeaway tickets show their preparation status.
        String order_type = t.optString("order_type", "");
        // Only takeaway and delivery tickets show a status line. TicketMerge.statusOf picks the
        // ticket's status, and OrderStatus.labelKey turns it into a language key for Lang.t.
        if ("takeaway".equals(order_type) || "delivery".equals(order_type)) {
            sub.append("\n").append(Lang.t(this, "prep_status")).append(": ")
                .append(Lang.t(this, OrderStatus.labelKey(TicketMerge.statusOf(t))));
        }
        // Optional order note — shown only when present.
        String note = t.optString("order_note", "");
        if (!note.isEmpty() && !"null".equals(note)) {
            sub.append("\n").append(Lang.t(this, "note_lbl")).append(": ").append(note);
        }
        c.addView(Ui.tv(this, sub.toString(), 13, Ui.MUTED, false));

        // ── Per-ticket badges ──────────────
        // "Sync pending" for tickets not yet synced; "QR order" for tickets
        // whose source is "qr".
        if (t.optBoolean("local_pending", false)
                || "pending".equals(t.optString("sync_state", ""))) {
            TextView badge = Ui.tv(this, "\u2601 " + Lang.t(this, "ticket_sync_pending"), 12, 0xFFEF6C00, true);
            badge.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 4));
            c.addView(badge);
        }
        if ("qr".equals(t.optString("source", ""))) {
            TextView qr = Ui.tv(this, "\uD83D\uDCF1 " + Lang.t(this, "qr_order"), 12, 0xFFEF6C00, true);
            qr.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 4));
            c.addView(qr);
        }

        // [▶ Resume] ([💳 Checkout] if charge perm) [🗑]
        LinearLayout acts = Ui.row(this);
        Button resume = Ui.btn(this, Lang.t(this, "ticket_resume"), false); resume.setTextSize(13);
        // loadIntoCart returns true only when it filled the cart itself. When it shows the
        // replace-cart dialog, it returns false and the dialog starts PosActivity and finishes, so
        // navigation never happens twice.
        resume.setOnClickListener(v -> { if (loadIntoCart(t)) { startActivity(new Intent(this, PosActivity.class)); finish(); } });
        acts.addView(resume, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Checked per card at build time. Without the "charge" permission the row has three
        // buttons instead of four, and the weights share the width among them.
        if (Prefs.hasPerm(this, "charge")) {
            Button checkout = Ui.btn(this, Lang.t(this, "ticket_checkout"), true); checkout.setTextSize(13);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cp.setMargins(Ui.dp(this, 6), 0, 0, 0);
            // Passing true makes the confirm dialog inside loadIntoCart open checkout itself. Here
            // openCheckout runs only when the cart was filled without asking.
            checkout.setOnClickListener(v -> { if (loadIntoCart(t, true)) openCheckout(); });
            acts.addView(checkout, cp);
        }

        Button del = Ui.btnDanger(this, Lang.t(this, "delete")); del.setTextSize(13);
        LinearLayout.LayoutParams dp_ = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        dp_.setMargins(Ui.dp(this, 6), 0, 0, 0);
        // Delete always goes through confirmDelete, which shows a confirmation dialog before any
        // store or server change.
        del.setOnClickListener(v -> confirmDelete(t));
        acts.addView(del, dp_);

        // ⋮ — the overflow menu. Same dialog as a long-press, surfaced as a
        // visible button.
        Button more = Ui.btn(this, "\u22ee", false); more.setTextSize(13);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.setMargins(Ui.dp(this, 6), 0, 0, 0);
        more.setOnClickListener(v -> showTicketMenu(t));
        acts.addView(more, mp);

        // Long-press the card as an alternative path to the same overflow menu.
        c.setOnLongClickListener(v -> { showTicketMenu(t); return true; });

        c.addView(acts);

        // [🖨 Kitchen Copy] — prints a full kitchen copy of the ticket; never
        // touches the cart.
        Button kot = Ui.btn(this, Lang.t(this, "kitchen_copy_print"), false);
        kot.setTextSize(13);
        // Printing is separate from Resume and Checkout: it passes t straight to the printer path
        // and never reads or writes PosCart.
        kot.setOnClickListener(v -> printKitchenCopy(t));
        c.addView(Ui.spacer(this, 6));
        // The button is added after a 6dp spacer, below the action row, using the Ui.matchWrap(2)
        // layout params.
        c.addView(kot, Ui.matchWrap(2));
        return c;
    }

    /** Print a full kitchen copy of a saved ticket on a worker thread. The
     *  ticket itself is left untouched. */
    private void printKitchenCopy(final JSONObject t) {
        // The progress indicator is shown on the UI thread before the worker starts. The worker
        // only prints and then posts its result back.
        showProgress(Lang.t(this, "printing"));
        new Thread(new Runnable(){ public void run(){
            // Runs on the worker thread, keeping printer work off the main thread. ok is assigned
            // once, so the UI lambda can capture it.
            boolean ok = KotAutoPrint.printFull(TicketsActivity.this, t);
            // The toast and hideProgress must run on the main thread, hence runOnUiThread. Success
            // or failure picks between print_sent and print_failed.
            runOnUiThread(() -> { hideProgress();
                toastLong(Lang.t(TicketsActivity.this, ok ? "print_sent" : "print_failed")); });
        }}).start();
    }

    // ── Manual ticket management: overflow menu, edit, split, move, merge ──
    // Each op either updates the local store (tickets without a server id) or
    // calls its endpoint, then load() re-reads the list.

    /** The ⋮ / long-press overflow menu for a ticket card. */
    private void showTicketMenu(final JSONObject t) {
        // The option order fixes the indices used below: 0 edit, 1 split, 2 move to ticket, 3 move
        // to table, 4 merge, 5 print bill.
        String[] opts = new String[]{
            Lang.t(this, "ticket_edit"),
            Lang.t(this, "ticket_split"),
            Lang.t(this, "ticket_move_to"),
            Lang.t(this, "ticket_move_table"),
            Lang.t(this, "ticket_merge"),
            Lang.t(this, "bill_print")
        };
        new AlertDialog.Builder(this)
            .setTitle(t.optString("name", ""))
            .setItems(opts, (d, which) -> {
                // The final else catches index 5, so any index other than 0 to 4 prints the bill.
                if (which == 0) showEditTicketDialog(t);
                else if (which == 1) showSplitDialog(t);
                else if (which == 2) showMoveTicketChooser(t);
                else if (which == 3) showMoveChooser(t);
                else if (which == 4) showMergeChooser(t);
                else printBill(t);
            })
            .setNegativeButton(Lang.t(this, "cancel"), null)
            .show();
    }

    /** Rename a ticket / edit its note. A ticket without a server id is saved
     *  locally by its client_uuid; a server ticket is saved via
     *  ticket_save.php, which needs internet. */
    private void showEditTicketDialog(final JSONObject t) {
        // A two-field form. The name and note are pre-filled from the ticket, except when they
        // hold the literal "null", in which case the field stays empty and shows its hint.
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        final EditText etName = Ui.et(this, Lang.t(this, "ticket_name_hint"));
        String name = t.optString("name", "");
        if (!"null".equals(name)) etName.setText(name);
        col.addView(etName);
        col.addView(Ui.spacer(this, 8));
        final EditText etNote = Ui.et(this, Lang.t(this, "order_note_hint"));
        String note = t.optString("order_note", "");
        if (!note.isEmpty() && !"null".equals(note)) etNote.setText(note);
        col.addView(etNote);

        new AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "ticket_edit"))
            .setView(col)
            .setNegativeButton(Lang.t(this, "cancel"), null)
            .setPositiveButton(Lang.t(this, "save"), (d, w) -> {
                final String newName = etName.getText().toString().trim();
                final String newNote = etNote.getText().toString().trim();
                // uuid and sid are read before t is modified. The id decides between the local
                // path and the server path.
                final String uuid = t.optString("client_uuid", "");
                final long sid = t.optLong("id", 0);
                // Reflect the edit on the ticket object first.
                try { t.put("name", newName); t.put("order_note", newNote); } catch (Throwable ignored) {}
                // A pending ticket is saved without any network check, so it can be edited
                // offline. Without a uuid there is no store row to update, and load() simply
                // re-reads the unchanged store.
                if (sid <= 0) {
                    // Pending ticket: no server id. Keep the edit in the local
                    // store by UUID.
                    if (!uuid.isEmpty()) {
                        try {
                            // Stamps updated_at_ms with the current time in milliseconds before
                            // the ticket is serialized into the local store as "pending".
                            t.put("updated_at_ms", System.currentTimeMillis());
                            LocalDb.get(this).saveLocalTicket(uuid, t.toString(), null, "pending");
                        } catch (Throwable ignored) {}
                    }
                    load();
                    return;
                }
                // Offline server ticket: toast and return without load(), so nothing is re-read
                // and no request is sent.
                if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this, "tickets_need_net")); return; }
                JSONObject body = new JSONObject();
                try {
                    body.put("id", sid);
                    body.put("name", newName);
                    // order_type defaults to takeaway and table_no to empty. The client_uuid is
                    // included only when the ticket has one.
                    body.put("order_type", t.optString("order_type", "takeaway"));
                    body.put("table_no", t.optString("table_no", ""));
                    body.put("order_note", newNote);
                    if (!uuid.isEmpty()) body.put("client_uuid", uuid);
                    JSONObject cart = new JSONObject();
                    // ticketItems handles both cart shapes. A null result becomes an empty array,
                    // so the body always carries cart.items.
                    JSONArray items = ticketItems(t);
                    cart.put("items", items == null ? new JSONArray() : items);
                    TicketBill.copyFrom(cart, t);      // keep bill adjustments through a rename
                    body.put("cart", cart);
                } catch (Throwable ignored) {}
                showProgress(Lang.t(this, "saving"));
                // Success reloads the list to show the new name. Errors only toast, and the
                // offline flag is not used here.
                ApiClient.postEx(this, "ticket_save.php", body, new ApiClient.CbEx() {
                    public void onOk(JSONObject j) { hideProgress(); load(); }
                    public void onErr(String e, boolean offline) { hideProgress(); toastLong(e); }
                });
            })
            .show();
    }

    /** Partial split: move chosen quantities of the ticket's items into a NEW
     *  ticket. Pending tickets split locally; server tickets need internet. */
    private void showSplitDialog(final JSONObject t) {
        // Reads the lines in either cart shape. A ticket with no lines cannot be split, so the
        // method stops before building any dialog.
        final JSONArray items = ticketItems(t);
        if (items == null || items.length() == 0) {
            toastLong(Lang.t(this, "cart_empty_hint"));
            return;
        }
        // Refuse when TicketSplit.canSplit rejects the current ticket count.
        if (allTickets != null && !TicketSplit.canSplit(allTickets.length())) {
            toastLong(Lang.t(this, "split_max_reached"));
            return;
        }
        final long sid = t.optLong("id", 0);
        final String uuid = t.optString("client_uuid", "");
        boolean pending = (sid <= 0);            // un-acked client ticket — local split

        // Not-yet-synced tickets split LOCALLY; server-backed tickets need net.
        if (!pending && !ApiClient.isOnline(this)) {
            toastLong(Lang.t(this, "split_needs_net")); return;
        }

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        col.addView(Ui.tv(this, Lang.t(this, "split_move_qty"), 14, Ui.MUTED, true));

        // qtys and qtyViews run parallel to items by index. Every amount starts at 0, meaning
        // nothing is moved. Indices of null lines keep 0 and a null view and get no row.
        final double[] qtys = new double[items.length()];
        final TextView[] qtyViews = new TextView[items.length()];
        for (int i = 0; i < items.length(); i++) {
            final int idx = i;
            final JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            // The line's full quantity is the upper cap for both the plus button and the typed
            // entry.
            final double qty = it.optDouble("qty", 0);
            LinearLayout row = Ui.row(this);
            String nm = KotModel.displayName(it.optString("name", ""), it.optString("variant_name", ""));
            TextView name = Ui.tv(this, nm + "  × " + Ui.num(qty), 14, Ui.INK, true);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(name);
            // The step size comes from the line: whole quantities move by 1, fractional ones by
            // 0.5. For example, a line of 3 allows 0, 1, 2, 3; a line of 2.5 steps 0, 0.5, ... up
            // to 2.5.
            final double step = (qty == Math.floor(qty)) ? 1.0 : 0.5;
            Button minus = Ui.btn(this, "\u2212", false);
            minus.setOnClickListener(v -> {
                // Clamped at 0, so the minus button can never produce a negative amount to move.
                // CartEdit.round2 is applied to the difference before the clamp.
                qtys[idx] = Math.max(0, CartEdit.round2(qtys[idx] - step));
                qtyViews[idx].setText(Ui.num(qtys[idx]));
            });
            row.addView(minus);
            final TextView qv = Ui.tv(this, "0", 15, Ui.INK, true);
            qv.setMinWidth(Ui.dp(this, 36)); qv.setGravity(Gravity.CENTER);
            // Tappable: open a typed-qty dialog pre-filled with the currently
            // selected quantity, capped at the line's quantity.
                qv.setOnClickListener(v -> {
                    final EditText etQty = Ui.etNum(this, Lang.t(this, "split_type_qty"));
                    etQty.setText(String.valueOf(qtys[idx]));
                    new AlertDialog.Builder(this)
                        .setTitle(KotModel.displayName(it.optString("name", ""), it.optString("variant_name", "")))
                        .setView(etQty)
                        .setNegativeButton(Lang.t(this, "cancel"), null)
                        .setPositiveButton(Lang.t(this, "ok_btn"), (d, w) -> {
                            // Unparsable text yields -1, as does any negative number, and both
                            // leave the previous amount unchanged.
                            double typed = Ui.parseDouble(etQty.getText().toString(), -1);
                            if (typed < 0) return;
                            // The typed amount is capped at the line quantity before rounding; for
                            // example, typing 5 on a line of 3 selects 3.
                            qtys[idx] = CartEdit.round2(Math.min(qty, typed));
                            qtyViews[idx].setText(Ui.num(qtys[idx]));
                        })
                        .show();
                });
            qtyViews[i] = qv;
            row.addView(qv);
            Button plus = Ui.btn(this, "+", false);
            plus.setOnClickListener(v -> {
                // The cap is applied after rounding, so repeated taps stop exactly at the line
                // quantity.
                qtys[idx] = Math.min(qty, CartEdit.round2(qtys[idx] + step));
                qtyViews[idx].setText(Ui.num(qtys[idx]));
            });
            row.addView(plus);
            col.addView(row);
            col.addView(Ui.spacer(this, 4));
        }

        new AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "ticket_split"))
            .setView(col)
            .setNegativeButton(Lang.t(this, "cancel"), null)
            .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> {
                // sel maps item index to amount and includes only positive amounts. For example,
                // lines [A×3, B×1] with 2 of A chosen gives {0: 2.0}.
                Map<Integer, Double> sel = new HashMap<>();
                for (int i = 0; i < qtys.length; i++) if (qtys[i] > 0) sel.put(i, qtys[i]);
                // TicketSplit.split returns two arrays: the moved lines for the new ticket and the
                // remaining lines for the original.
                TicketSplit.Result r = TicketSplit.split(items, sel);
                // Confirming with nothing chosen, or with amounts the split moves none of, only
                // toasts. No ticket is created or changed.
                if (r.moved.length() == 0) { toastLong(Lang.t(this, "split_no_items")); return; }
                // pending was fixed when the dialog opened, so the route does not change even if
                // the network state changes while the dialog is open.
                if (pending) splitLocally(t, uuid, r);   // pending ticket → local split
                else splitOnServer(t, sid, r);           // server-backed split
            })
            .show();
    }

    /**
     * Pending (un-acked) → LOCAL split. The moved items go into a new local
     * ticket (new client_uuid, pending); the original is trimmed in place, or
     * removed entirely when all items moved.
     */
    private void splitLocally(JSONObject t, String uuid, TicketSplit.Result r) {
        // Both writes go to the same LocalDb. Any exception from building the JSON or from the
        // store is caught at the end.
        LocalDb db = LocalDb.get(this);
        try {
            // New ticket carrying the selected items.
            String name = t.optString("name", ""); if (name.isEmpty() || "null".equals(name)) name = Lang.t(this, "ticket_of");
            // Round-tripping through toString gives an independent copy, so the new ticket
            // inherits the customer, order type and note fields without modifying t.
            JSONObject newTicket = new JSONObject(t.toString());
            JSONObject newCart = new JSONObject();
            newCart.put("items", r.moved);
            newTicket.put("cart", newCart);
            // Dropping id and token_no makes the copy a pending local ticket with no server
            // identity.
            newTicket.remove("id");
            newTicket.remove("token_no");
            // The name is always base name plus " (2)". Splitting that ticket again yields "...
            // (2) (2)".
            newTicket.put("name", name + " (2)");
            String newUuid = OfflineTicket.newUuid();
            // OfflineTicket.buildLocalTicket receives the copy, the fresh uuid and the current
            // time, and its result replaces newTicket.
            newTicket = OfflineTicket.buildLocalTicket(newTicket, newUuid, System.currentTimeMillis());
            // The new ticket is saved before the original is touched. A failure after this point
            // leaves the moved lines in both tickets rather than in neither.
            db.saveLocalTicket(newUuid, newTicket.toString(), null, "pending");

            if (r.remaining.length() == 0) {
                // When every line moved, the original's row is deleted. Without a uuid there is no
                // row to delete.
                if (!uuid.isEmpty()) db.deleteLocalTicket(uuid);   // all items split out
            } else {
                // Trim the original in place under its own UUID.
                JSONObject rem = new JSONObject(t.toString());
                JSONObject remCart = new JSONObject();
                remCart.put("items", r.remaining);
                TicketBill.copyFrom(remCart, t);   // keep bill adjustments on the residual
                rem.put("cart", remCart);
                // total and item_count are recomputed from the remaining lines so the card shows
                // correct figures. item_count counts lines, not the sum of quantities.
                rem.put("total", TicketSplit.totalOf(r.remaining));
                rem.put("item_count", r.remaining.length());
                rem.put("updated_at_ms", System.currentTimeMillis());
                if (!uuid.isEmpty()) db.saveLocalTicket(uuid, rem.toString(), null, "pending");
            }
            toast(Lang.t(this, "ticket_split_done"));
            load();
        } catch (Throwable ignored) {
            toastLong(Lang.t(this, "split_no_items"));
        }
    }

    /**
     * Server-backed split:
     *
     *   1. Create the NEW ticket with just the moved items.
     *   2. Rewrite the ORIGINAL to the REMAINING items, or delete it when the
     *      whole order was split off.
     *
     * If step 2 fails the new ticket already holds the moved items, so the
     * order ends up duplicated rather than losing items.
     */
    private void splitOnServer(final JSONObject t,
                               final long sid, final TicketSplit.Result r) {
        // An empty or "null" name becomes the ticket_of label, so the new ticket is named from
        // that label plus " (2)".
        String baseName = t.optString("name", "");
        if (baseName.isEmpty() || "null".equals(baseName)) baseName = Lang.t(this, "ticket_of");

        // 1. New ticket with the moved items.
        JSONObject newTicket = new JSONObject();
        try {
            newTicket.put("name", baseName + " (2)");
            newTicket.put("order_type", t.optString("order_type", "takeaway"));
            newTicket.put("table_no", t.optString("table_no", ""));
            // The new ticket gets its own fresh client_uuid. No id is sent, so ticket_save.php
            // receives it as a ticket without a server id.
            newTicket.put("client_uuid", OfflineTicket.newUuid());
            JSONObject cart = new JSONObject();
            cart.put("items", r.moved);
            newTicket.put("cart", cart);
        } catch (Throwable ignored) {}

        // The progress indicator stays up through the chained requests. Only a terminal callback
        // hides it.
        showProgress("…");
        ApiClient.postEx(this, "ticket_save.php", newTicket, new ApiClient.CbEx() {
            public void onOk(JSONObject nj) {
                // When every line moved, the original is deleted rather than saved with an empty
                // cart.
                if (r.remaining.length() == 0) {
                    // Whole order split off — the original is now empty; remove it.
                    JSONObject del = new JSONObject();
                    try { del.put("id", sid); } catch (Throwable ignored) {}
                    ApiClient.postEx(TicketsActivity.this, "ticket_delete.php", del, new ApiClient.CbEx() {
                        public void onOk(JSONObject dj) { hideProgress();
                            // The KOT snapshot is dropped only after the server confirms the
                            // delete.
                            Prefs.removeKotSnapshot(TicketsActivity.this, sid);
                            toast(Lang.t(TicketsActivity.this, "ticket_split_done")); load(); }
                        // Reloads even on error, because the new ticket already exists on the
                        // server and should appear in the list.
                        public void onErr(String e, boolean offline) { hideProgress(); toastLong(e); load(); }
                    });
                } else {
                    // 2. Trim the original down to the remaining items.
                    JSONObject upd = new JSONObject();
                    try {
                        upd.put("id", sid);
                        // Uses t's own name, not baseName, so an unnamed original is sent with an
                        // empty name rather than the ticket_of label.
                        upd.put("name", t.optString("name", ""));
                        upd.put("order_type", t.optString("order_type", "takeaway"));
                        upd.put("table_no", t.optString("table_no", ""));
                        String origUuid = t.optString("client_uuid", "");
                        if (!origUuid.isEmpty()) upd.put("client_uuid", origUuid);
                        JSONObject cart = new JSONObject();
                        cart.put("items", r.remaining);
                        TicketBill.copyFrom(cart, t);   // keep bill adjustments on the residual
                        upd.put("cart", cart);
                    } catch (Throwable ignored) {}
                    ApiClient.postEx(TicketsActivity.this, "ticket_save.php", upd, new ApiClient.CbEx() {
                        public void onOk(JSONObject uj) { hideProgress();
                            toast(Lang.t(TicketsActivity.this, "ticket_split_done")); load(); }
                        public void onErr(String e, boolean offline) { hideProgress(); toastLong(e); load(); }
                    });
                }
            }
            // The first save failed, so nothing changed on the server. It only toasts and hides
            // progress, with no reload.
            public void onErr(String e, boolean offline) { hideProgress(); toastLong(e); }
        });
    }

    // ── "Move ticket to another ticket" (source -> dest) ──────────

    /** Lists every OTHER ticket (excluding the source itself) as a move
     *  destination. */
    private void showMoveTicketChooser(final JSONObject src) {
        // targets and labels are parallel lists, so the index chosen in the dialog maps directly
        // to targets.get(w).
        final List<JSONObject> targets = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        if (allTickets != null) {
        for (int i = 0; i < allTickets.length(); i++) {
            JSONObject t = allTickets.optJSONObject(i);
            // sameTicket excludes the source. Null slots are skipped too, so they never become a
            // choice.
            if (t == null || sameTicket(t, src)) continue;
                targets.add(t);
                StringBuilder lb = new StringBuilder("🎟 ");
                String name = t.optString("name", ""); if (name.isEmpty() || "null".equals(name)) name = Lang.t(this, "ticket_of");
                lb.append(name);
                int tn = t.optInt("token_no", 0);
                if (tn > 0) lb.append("  ·  ").append(Lang.t(this, "token_lbl")).append(Ui.intL(this, tn));
                String table = t.optString("table_no", "");
                if (!table.isEmpty() && !"null".equals(table)) lb.append("  ·  ").append(Lang.t(this, "table_no")).append(": ").append(table);
                labels.add(lb.toString());
            }
        }
        // With one ticket loaded, or none, there is nothing to move into, so no dialog is shown.
        if (targets.isEmpty()) { toastLong(Lang.t(this, "no_other_tickets")); return; }
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "ticket_move_dest"))
                .setItems(labels.toArray(new String[0]), (d, w) -> confirmMoveTicket(src, targets.get(w)))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .show();
    }

    /** True when two ticket objects refer to the same ticket — matched by
     *  client_uuid when both carry one, else by a positive matching server id. */
    private static boolean sameTicket(JSONObject a, JSONObject b) {
        // Matches by uuid first, then by id. For example, uuids "a" and "a" match; no uuids but
        // ids 12 and 12 match; two tickets without uuids and id 0 never match.
        String ua = a.optString("client_uuid", ""), ub = b.optString("client_uuid", "");
        if (!ua.isEmpty() && ua.equals(ub)) return true;
        long ida = a.optLong("id", 0), idb = b.optLong("id", 0);
        // The ida > 0 check stops two pending tickets, both with id 0, from counting as the same
        // ticket.
        return ida > 0 && ida == idb;
    }

    /** Both local → move on-device; both server-backed → move on the server;
     *  a mixed pair is refused. */
    private void confirmMoveTicket(final JSONObject source, final JSONObject target) {
        // The message shows "source → destination" using the raw names, even when a name is empty.
        String msg = source.optString("name", "") + "  →  " + target.optString("name", "");
        new AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "ticket_move_to"))
            .setMessage(msg)
            .setNegativeButton(Lang.t(this, "cancel"), null)
            .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> {
                long sid = source.optLong("id", 0);
                // Each side is judged by its own id. A non-positive id means the ticket exists
                // only in the local store.
                boolean srcLocal = (sid <= 0), dstLocal = (target.optLong("id", 0) <= 0);
                if (srcLocal && dstLocal) { moveLocally(source, target); return; }
                if (!srcLocal && !dstLocal) { moveOnServer(source, target); return; }
                // A mixed pair (one local, one server) is refused with the move_needs_sync
                // message, and neither ticket is changed.
                toastLong(Lang.t(this, "move_needs_sync"));
            })
            .show();
    }

    /** Local move — both tickets still pending. Concatenates source items onto
     *  the destination (dest lines first, then source) and drops the source. */
    private void moveLocally(JSONObject src, JSONObject dst) {
        LocalDb db = LocalDb.get(this);
        try {
            JSONArray merged = new JSONArray();
            JSONArray dstItems = ticketItems(dst), srcItems = ticketItems(src);
            // Lines are deep-copied through toString, so the saved destination does not share line
            // objects with the in-memory tickets.
            if (dstItems != null) for (int i = 0; i < dstItems.length(); i++)
                merged.put(new JSONObject(dstItems.optJSONObject(i).toString()));
            if (srcItems != null) for (int i = 0; i < srcItems.length(); i++)
                merged.put(new JSONObject(srcItems.optJSONObject(i).toString()));

            JSONObject newDst = new JSONObject(dst.toString());
            JSONObject newCart = new JSONObject();
            newCart.put("items", merged);
            // Only the destination's bill adjustments are copied onto the new cart. The source's
            // adjustments are not carried over.
            TicketBill.copyFrom(newCart, dst);
            newDst.put("cart", newCart);
            // total is recomputed from the combined lines, and item_count is the combined line
            // count. For example, 2 lines plus 3 lines gives item_count 5.
            newDst.put("total", TicketSplit.totalOf(merged));
            newDst.put("item_count", merged.length());
            newDst.put("updated_at_ms", System.currentTimeMillis());

            String dstUuid = dst.optString("client_uuid", "");
            String srcUuid = src.optString("client_uuid", "");
            // The destination is saved before the source is deleted. A failure in between leaves
            // the lines in both tickets rather than losing them.
            if (!dstUuid.isEmpty()) db.saveLocalTicket(dstUuid, newDst.toString(), null, "pending");
            if (!srcUuid.isEmpty()) db.deleteLocalTicket(srcUuid);
            // If the user was editing the MOVED-AWAY ticket, clear it off the
            // device so the next Save can't resurrect it as a duplicate.
            if (PosCart.ticketId == 0 && srcUuid.equals(PosCart.ticketUuid)) { PosCart.clear(); PosCart.clearTicket(); }
            toast(Lang.t(this, "ticket_moved_to"));
            load();
        } catch (Throwable ignored) {
            toastLong(Lang.t(this, "split_no_items"));
        }
    }

    /** Server move. Step 1 saves the DESTINATION with the source items
     *  appended to its own (and the source note folded into its note). Step 2
     *  deletes the SOURCE via ticket_delete.php; if that fails the destination
     *  still holds everything, so nothing is lost. */
    private void moveOnServer(JSONObject source, JSONObject target) {
        // Checked again here even though both tickets have server ids, because both the save and
        // the delete need the network.
        if (!ApiClient.isOnline(this)) {
            toastLong(Lang.t(this, "tickets_need_net"));
            return;
        }
        try {
            // Destination lines come first, then the source lines, each deep-copied through
            // toString.
            JSONArray merged = new JSONArray();
            JSONArray dstItems = ticketItems(target), srcItems = ticketItems(source);
            if (dstItems != null) for (int i = 0; i < dstItems.length(); i++)
                merged.put(new JSONObject(dstItems.optJSONObject(i).toString()));
            if (srcItems != null) for (int i = 0; i < srcItems.length(); i++)
                merged.put(new JSONObject(srcItems.optJSONObject(i).toString()));

            JSONObject upd = new JSONObject();
        // Sending the target's id makes ticket_save.php update the destination in place instead of
        // creating a new ticket.
        upd.put("id", target.optLong("id", 0));
        upd.put("name", target.optString("name", ""));
        upd.put("order_type", target.optString("order_type", "takeaway"));
        upd.put("table_no", target.optString("table_no", ""));
        String targetUuid = target.optString("client_uuid", "");
        if (!targetUuid.isEmpty()) upd.put("client_uuid", targetUuid);
        // Keep the dest's own note and fold in the source's, so a source note is
        // never silently dropped when the tickets merge.
        String dstNote = target.optString("order_note", "");
        String srcNote = source.optString("order_note", "");
        if ("null".equals(dstNote)) dstNote = "";
        if ("null".equals(srcNote)) srcNote = "";
        // For example, dst "no onion" and src "extra spicy" give "no onion · extra spicy". A src
        // note equal to dst keeps dst. An empty dst takes src alone. Two empty notes leave
        // order_note out.
        if (!srcNote.isEmpty() && !srcNote.equals(dstNote)) {
            upd.put("order_note", dstNote.isEmpty() ? srcNote : dstNote + " · " + srcNote);
        } else if (!dstNote.isEmpty()) {
            upd.put("order_note", dstNote);
        }
        JSONObject cart = new JSONObject();
        cart.put("items", merged);
        TicketBill.copyFrom(cart, target);   // keep the dest ticket's bill adjustments
        upd.put("cart", cart);
        final JSONObject mergedUpd = upd;      // the destination save body, reused for the auto KOT
        // The source id is captured now, because the delete request is sent only after the save
        // callback returns.
        final long srcId = source.optLong("id", 0);
        showProgress("…");
        ApiClient.postEx(this, "ticket_save.php", upd, new ApiClient.CbEx() {
            // dj, the save response, is used again inside the delete callback to build the
            // auto-KOT ticket.
            public void onOk(JSONObject dj) {
                // Destination saved. Now delete the source so the moved items
                // aren't left double-ticketed.
                JSONObject del = new JSONObject();
                try { del.put("id", srcId); } catch (Throwable ignored) {}
                ApiClient.postEx(TicketsActivity.this, "ticket_delete.php", del, new ApiClient.CbEx() {
                    public void onOk(JSONObject dj2) { hideProgress();
                        // The moved-away source is gone server-side — drop its KOT
                        // snapshot and clear it from the cart if it was open.
                        Prefs.removeKotSnapshot(TicketsActivity.this, srcId);
                        // This compares server ids: the cart is cleared only when the open ticket
                        // is the deleted source.
                        if (PosCart.ticketId == srcId) { PosCart.clear(); PosCart.clearTicket(); }
                        // Auto-KOT for the destination's new items, on a worker thread.
                        JSONObject saved = KotAutoPrint.ticketForSave(dj, mergedUpd, target.optLong("id", 0),
                                Prefs.getUser(TicketsActivity.this).optString("name", ""));
                        // Auto-KOT runs only when it is enabled and ticketForSave returned a
                        // ticket. kot_queued_bridges defaults to 0 when the response lacks it.
                        if (Prefs.isAutoKot(TicketsActivity.this) && saved != null) {
                            int queuedBridges = dj.optInt("kot_queued_bridges", 0);
                            new Thread(() -> KotAutoPrint.autoPrintAfterSave(TicketsActivity.this, saved, queuedBridges))
                                    .start();
                        }
                        toast(Lang.t(TicketsActivity.this, "ticket_moved_to")); load(); }
                    // The delete failed, but the destination already holds every line. The reload
                    // therefore shows both tickets with the moved lines duplicated.
                    public void onErr(String e, boolean offline) { hideProgress(); toastLong(e); load(); }
                });
            }
            // The destination save failed, so neither ticket changed. There is no reload.
            public void onErr(String e, boolean offline) { hideProgress(); toastLong(e); }
        });
        } catch (Throwable ignored) {
            toastLong(Lang.t(this, "split_no_items"));
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Print Bill — full itemized bill built from the ticket in hand plus the
    //  locally cached shop/settings; no server fetch at print time, so it also
    //  works for pending tickets and offline.
    // ══════════════════════════════════════════════════════════════════════

    private void printBill(final JSONObject t) {
        // The receipt is built and printed entirely on the worker thread. Only the result toast
        // returns to the UI thread.
        showProgress(Lang.t(this, "printing"));
        new Thread(() -> {
            boolean ok = false;
            try {
                JSONObject receipt = buildBillReceipt(t);
                // Both a text rendering and a bitmap are built from the same receipt object, and
                // both are handed to PrintRouter together.
                String text = ReceiptActivity.buildText(this, receipt);
                // The paper width is read once and used both to draw the receipt image and to fit
                // it for printing.
                int pw = Prefs.getPaperWidth(this);
                Bitmap raster = PrintImage.forPrint(ReceiptImage.saleReceiptPrint(this, receipt, pw), pw);
                // A null raster leaves ok false, so the user sees print_failed and no print is
                // attempted.
                if (raster != null) ok = PrintRouter.printBitmapCopies(this, raster, text);
            } catch (Throwable ignored) {}
            final boolean done = ok;
            runOnUiThread(() -> { hideProgress();
                toastLong(Lang.t(TicketsActivity.this, done ? "print_sent" : "print_failed")); });
        }).start();
    }

    /** Build the full itemized bill receipt from a saved ticket: shop and
     *  footer, items with qty/price/line_total, and a sale block with
     *  subtotal, discount, tax and total. */
    private JSONObject buildBillReceipt(JSONObject t) {
        // Any exception stops filling, and whatever was added so far is returned. A failure never
        // yields null.
        JSONObject receipt = new JSONObject();
        try {
            // is_bill marks the receipt as an unpaid bill rather than a completed sale.
            receipt.put("is_bill", true);

            // Shop — from the LocalDb meta cache, else from Prefs.
            JSONObject shopCache = LocalDb.get(this).getMetaJson("shop_json");
            // If the meta cache has no shop entry, the shop saved in Prefs is used. With neither,
            // the shop object is empty.
            if (shopCache == null) shopCache = Prefs.getShop(this);
            JSONObject shop = new JSONObject();
            if (shopCache != null) {
                shop.put("name", shopCache.optString("name", ""));
                shop.put("mobile", shopCache.optString("mobile", ""));
                shop.put("address", shopCache.optString("address", ""));
                String logo = shopCache.optString("logo_url", "");
                // The logo key is added only for a real URL, so an empty or "null" value leaves it
                // out altogether.
                if (!logo.isEmpty() && !"null".equals(logo)) shop.put("logo_url", logo);
            }
            receipt.put("shop", shop);
            JSONObject sc = LocalDb.get(this).getMetaJson("settings_json");
            // The built-in default footer is used only when the settings cache is missing. Cached
            // settings without print_footer give an empty footer.
            String footer = (sc == null) ? "ধন্যবাদ! আবার আসবেন।" : sc.optString("print_footer", "");
            receipt.put("footer", footer);
            // True only when the footer text equals the built-in default exactly. A custom footer,
            // or an empty one, gives false.
            receipt.put("footer_is_default", "ধন্যবাদ! আবার আসবেন।".equals(footer));

            // Subtotal = Σ line_total (qty × price), before any discount.
            JSONArray items = ticketItems(t), lines = new JSONArray();
            double subtotal = 0;
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    JSONObject line = new JSONObject();
                    line.put("name", KotModel.displayName(it.optString("name", ""), it.optString("variant_name", "")));
                    line.put("qty", it.optDouble("qty", 0));
                    line.put("price", it.optDouble("price", 0));
                    // The line total is qty × price computed here, not read from the ticket; for
                    // example, qty 2 at price 150 gives 300. The subtotal sums these unrounded
                    // values.
                    double lt = it.optDouble("qty", 0) * it.optDouble("price", 0);
                    line.put("line_total", lt);
                    subtotal += lt;
                    lines.put(line);
                }
            }
            // total = subtotal − discount + tax + delivery_charge − delivery_discount
            double deliv = t.optDouble("delivery_charge", 0);
            double dd = t.optDouble("delivery_discount", 0);
            // TicketBill.discountOf works from the ticket and the subtotal. Tax is then computed
            // on the amount after the discount, not on the subtotal.
            double discount = TicketBill.discountOf(t, subtotal);
            double taxable = subtotal - discount;
            double tax = TicketBill.taxOf(t, taxable);
            // For example, subtotal 1000 with discount 100 gives taxable 900. With a tax of 45,
            // delivery charge 50 and delivery discount 20, the total is 975.
            double total = taxable + tax + deliv - dd;

            JSONObject sale = new JSONObject();
            // id 0 because the bill is not a recorded sale.
            sale.put("id", 0);
            sale.put("date", t.optString("created_at", ""));   // order date-time under header
            // When customer_name is absent, the ticket's own name is printed as the customer.
            sale.put("customer_name", t.optString("customer_name", t.optString("name", "")));
            sale.put("customer_mobile", t.optString("customer_phone", ""));
            sale.put("token_no", t.optInt("token_no", 0));
            // Order type and table number as stored on the ticket.
            sale.put("order_type", t.optString("order_type", ""));
            sale.put("table_no", t.optString("table_no", ""));
            // Amounts are rounded only as they are written. The total was computed from the
            // unrounded parts and is rounded once, on its own.
            sale.put("subtotal", CartEdit.round2(subtotal));
            sale.put("discount", CartEdit.round2(discount));
            sale.put("tax_amount", CartEdit.round2(tax));
            // Delivery charge only when positive.
            if (deliv > 0) sale.put("delivery_charge", deliv);
            sale.put("total", CartEdit.round2(total));
            // paid is fixed at 0 because the ticket has not been charged.
            sale.put("paid", 0);   // unpaid bill
            receipt.put("sale", sale);

            receipt.put("items", lines);
        } catch (Throwable ignored) {}
        return receipt;
    }

    /** Move a ticket to one of the configured restaurant tables: server
     *  tickets via ticket_move.php, pending ones in the local store. */
    private void showMoveChooser(final JSONObject t) {
        // The choices are the table names stored in Prefs. With none defined, the method toasts
        // and stops before showing a dialog.
        final List<String> tables = Prefs.getRestaurantTables(this);
        if (tables.isEmpty()) { toastLong(Lang.t(this, "no_tables_defined")); return; }
        new AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "ticket_move_table"))
            .setItems(tables.toArray(new String[0]), (d, which) -> {
                final long sid = t.optLong("id", 0);
                if (sid <= 0) {
                    // Pending ticket: no server id. Keep the new table in the local
                    // store by UUID.
                    String uuid = t.optString("client_uuid", "");
                    if (!uuid.isEmpty()) {
                        try {
                            t.put("table_no", tables.get(which));
                            t.put("order_type", "dine_in");
                            t.put("updated_at_ms", System.currentTimeMillis());
                            LocalDb.get(this).saveLocalTicket(uuid, t.toString(), null, "pending");
                        } catch (Throwable ignored) {}
                        if (PosCart.ticketId == 0 && uuid.equals(PosCart.ticketUuid)) PosCart.tableNo = tables.get(which);
                    }
                    toast(Lang.t(this, "ticket_moved")); load(); return;
                }
                JSONObject b = new JSONObject();
                // The request carries the ticket's id and the chosen table name, read from tables
                // by the tapped index.
                try { b.put("ticket_id", t.optLong("id", 0)); b.put("table_no", tables.get(which)); } catch (Throwable ignored) {}
                showProgress("…");
                ApiClient.post(this, "ticket_move.php", b, new ApiClient.Cb(){ public void onOk(JSONObject j){ hideProgress();
                    // If this ticket is open in the cart, the cart's table is updated as well, so
                    // a later save from POS keeps the new table.
                    if (PosCart.ticketId == t.optLong("id", 0)) PosCart.tableNo = tables.get(which);
                    toast(Lang.t(TicketsActivity.this, "ticket_moved")); load(); }
                // On failure it only toasts. The list is not reloaded.
                public void onErr(String e){ hideProgress(); toastLong(e); }});
            })
            .setNegativeButton(Lang.t(this, "cancel"), null).show();
    }

    /** Pick the destination ticket to merge this ticket into. */
    private void showMergeChooser(final JSONObject t) {
        // Builds the same kind of parallel target and label lists as the move chooser, excluding t
        // itself and any null slots.
        final List<JSONObject> targets = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        if (allTickets != null) for (int i = 0; i < allTickets.length(); i++) {
            JSONObject x = allTickets.optJSONObject(i);
            if (x == null || sameTicket(x, t)) continue;
            targets.add(x);
            StringBuilder lb = new StringBuilder();
            String nm = x.optString("name", ""); if (nm.isEmpty() || "null".equals(nm)) nm = Lang.t(this, "ticket_of");
            lb.append("🎟 ").append(nm);
            int tn = x.optInt("token_no", 0);
            if (tn > 0) lb.append("  ·  ").append(Lang.t(this, "token_lbl")).append(Ui.intL(this, tn));
            String tbl = x.optString("table_no", "");
            if (!tbl.isEmpty() && !"null".equals(tbl)) lb.append("  ·  ").append(Lang.t(this, "table_no")).append(": ").append(tbl);
            labels.add(lb.toString());
        }
        // With no other ticket loaded there is nothing to merge into, so it toasts instead of
        // showing an empty dialog.
        if (targets.isEmpty()) { toastLong(Lang.t(this, "no_other_tickets")); return; }
        new AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "ticket_merge"))
            .setItems(labels.toArray(new String[0]), (d, which) -> confirmMerge(t, targets.get(which)))
            .setNegativeButton(Lang.t(this, "cancel"), null)
            .show();
    }

    /** Confirm then merge {@code src} INTO {@code dst}. Routes by where EACH
     *  ticket lives (id &gt; 0 = server; else local under client_uuid): two
     *  local tickets merge on-device, two server tickets via ticket_merge.php,
     *  and a mixed pair is refused. */
    private void confirmMerge(final JSONObject src, final JSONObject dst) {
        new AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "ticket_merge"))
            .setMessage(Lang.t(this, "ticket_merge_msg"))
            .setNegativeButton(Lang.t(this, "cancel"), null)
            .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> {
                // Routing is the same as for a move: a non-positive id means local.
                long sid = src.optLong("id", 0);
                boolean srcLocal = (sid <= 0), dstLocal = (dst.optLong("id", 0) <= 0);
                if (srcLocal && dstLocal) { mergeLocally(src, dst); return; }   // both local → on-device
                // A mixed pair is refused before any request, with the same move_needs_sync
                // message the move path uses.
                if (srcLocal != dstLocal) { toastLong(Lang.t(this, "move_needs_sync")); return; }
                // Both server-backed → network merge.
                JSONObject b = new JSONObject();
                // ticket_id is the ticket merged away and into_id is the one that keeps the lines.
                // ticket_merge.php does the combining.
                try { b.put("ticket_id", src.optLong("id", 0)); b.put("into_id", dst.optLong("id", 0)); } catch (Throwable ignored) {}
                showProgress("…");
                ApiClient.post(this, "ticket_merge.php", b, new ApiClient.Cb(){ public void onOk(JSONObject j){ hideProgress();
                    // If the user was editing the MERGED-AWAY ticket, clear the
                    // stale cart so the next Save can't resurrect it as a duplicate.
                    if (PosCart.ticketId == src.optLong("id", 0)) { PosCart.clear(); PosCart.clearTicket(); }
                    toast(Lang.t(TicketsActivity.this, "ticket_merged"));
                    load(); }
                // On failure it toasts without reloading, so the list still shows both tickets.
                public void onErr(String e){ hideProgress(); toastLong(e); }});
            }).show();
    }

    /**
     * LOCAL merge — both tickets still pending. Appends the source items to
     * the destination and deletes the source from the local store.
     */
    private void mergeLocally(JSONObject src, JSONObject dst) {
        // Mirrors moveLocally, except that null line slots are skipped instead of copied.
        LocalDb db = LocalDb.get(this);
        try {
            JSONArray merged = new JSONArray();
            JSONArray dstItems = ticketItems(dst), srcItems = ticketItems(src);
            if (dstItems != null) for (int i = 0; i < dstItems.length(); i++) {
                // A null slot is dropped instead of failing the whole merge, so the combined count
                // can be smaller than the sum of the two arrays' lengths.
                JSONObject it = dstItems.optJSONObject(i); if (it != null) merged.put(new JSONObject(it.toString()));
            }
            if (srcItems != null) for (int i = 0; i < srcItems.length(); i++) {
                JSONObject it = srcItems.optJSONObject(i); if (it != null) merged.put(new JSONObject(it.toString()));
            }
            JSONObject newDst = new JSONObject(dst.toString());
            JSONObject newCart = new JSONObject();
            newCart.put("items", merged);
            TicketBill.copyFrom(newCart, dst);   // keep the dest ticket's bill adjustments
            newDst.put("cart", newCart);
            newDst.put("total", TicketSplit.totalOf(merged));
            newDst.put("item_count", merged.length());
            newDst.put("updated_at_ms", System.currentTimeMillis());
            String dstUuid = dst.optString("client_uuid", "");
            String srcUuid = src.optString("client_uuid", "");
            // The destination is written before the source is deleted, so a failure between the
            // two writes duplicates lines rather than losing them.
            if (!dstUuid.isEmpty()) db.saveLocalTicket(dstUuid, newDst.toString(), null, "pending");
            if (!srcUuid.isEmpty()) db.deleteLocalTicket(srcUuid);   // drop the merged-away ticket
            // If the user was editing the MERGED-AWAY ticket, clear the stale cart
            // so the next Save can't resurrect it as a duplicate.
            if (PosCart.ticketId == 0 && srcUuid.equals(PosCart.ticketUuid)) { PosCart.clear(); PosCart.clearTicket(); }
            toast(Lang.t(this, "ticket_merged"));
            load();
        } catch (Throwable ignored) {
            toastLong(Lang.t(this, "split_no_items"));
        }
    }

    /** The cart line array of a ticket — either a bare "cart" array or the
     *  object shape (cart.items). */
    static JSONArray ticketItems(JSONObject t) {
        // For example, {"cart":[...]} returns that array and {"cart":{"items":[...]}} returns the
        // items. A missing cart, a cart of another type, or a null ticket gives null.
        if (t == null) return null;
        JSONArray a = t.optJSONArray("cart");
        if (a != null) return a;
        JSONObject cart = t.optJSONObject("cart");
        return cart == null ? null : cart.optJSONArray("items");
    }

    /**
     * Used by Resume. It goes to the POS screen rather than checkout.
     */
    private boolean loadIntoCart(JSONObject t) {
        return loadIntoCart(t, false);
    }

    /** Fill the POS cart from a ticket. When the cart already holds items of
     *  another ticket, asks first and continues from the dialog (to checkout
     *  or the POS screen); returns true only when the cart was filled here. */
    private boolean loadIntoCart(final JSONObject t, final boolean toCheckout) {
        // A ticket with no lines is never loaded, so the current cart stays untouched.
        JSONArray items = ticketItems(t);
        if (items == null || items.length() == 0) {
            toastLong(Lang.t(this, "cart_empty_hint"));
            return false;
        }
        // The prompt appears only when the cart has items and its ticket id or client uuid differs
        // from this ticket's. An empty cart, or the same ticket, loads straight away.
        if (!PosCart.ITEMS.isEmpty() && (PosCart.ticketId != t.optLong("id", 0)
                || !PosCart.ticketUuid.equals(cleanStr(t.optString("client_uuid", ""))))) {
            new AlertDialog.Builder(this)
                .setMessage(Lang.t(this, "cart_summary") + " \u2014 " + Lang.t(this, "ticket_of") + ": "
                        + t.optString("name", ""))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> {
                    // fillCartFromTicket clears the cart before filling it, so confirming replaces
                    // the current cart completely.
                    fillCartFromTicket(t, LocalDb.get(this));
                    if (toCheckout) { openCheckout(); return; }
                    startActivity(new Intent(this, PosActivity.class));
                    finish();
                })
                .show();
            // Returning false tells the caller the dialog now owns navigation, so the caller must
            // not start any screen itself.
            return false;
        }
        fillCartFromTicket(t, LocalDb.get(this));
        return true;
    }

    /** Open checkout with an empty snapshot and close this screen. */
    private void openCheckout() {
        // The snapshot carries an empty items array and customer_id 0. The ticket's lines were put
        // into PosCart just before this call.
        Intent intent = new Intent(this, CheckoutActivity.class);
        try {
            JSONObject snapshot = new JSONObject();
            snapshot.put("items", new JSONArray());
            snapshot.put("customer_id", 0);
            intent.putExtra("checkout_snapshot", snapshot.toString());
        } catch (Throwable ignored) {}
        startActivity(intent);
        // finish() removes the list from the back stack, so going back from checkout does not
        // return here.
        finish();
    }

    /**
     * Populate the POS cart from a saved ticket. Manual lines are restored as
     * they are. For product lines the cached product/variant
     * ({@link LocalDb#getProduct} / {@link LocalDb#variantById}) refreshes the
     * stock cap ({@link StockLogic#capOrMax}) and the price
     * ({@link CartEdit#ticketReloadPrice}); without a cached row the line stays
     * uncapped ({@link Double#MAX_VALUE}) at the ticket's own price. Then the
     * ticket-level fields and bill adjustments are restored.
     */
    public static void fillCartFromTicket(JSONObject t, LocalDb db) {
        // Fills the shared static PosCart, so the result is visible to whichever screen opens
        // next. It is public static so other screens can reuse it.
        JSONArray items = ticketItems(t);
        // The cart is emptied first, so no lines from an earlier ticket or sale survive.
        PosCart.clear();
        // A null items array ends the loop at once. The ticket-level fields below are still set.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i); if (it == null) continue;
            if (ManualLine.isManual(it)) {
            PosCart.Item ci = new PosCart.Item();
                ci.manual = true;
                String mk = it.optString("key", "");
                // A stored key is kept only when ManualLine.seqOf gives it a positive number.
                // Otherwise a new one comes from PosCart.nextManualKey. Every restored key is
                // reported to noteManualKey.
                if (ManualLine.seqOf(mk) <= 0) mk = PosCart.nextManualKey();
                ci.key = mk; PosCart.noteManualKey(ci.key);
                ci.productId = 0; ci.variantId = 0;
                ci.name = it.optString("name", "");
                ci.price = it.optDouble("price", 0);
                // A missing quantity becomes 1, and so does a zero or negative one. For example,
                // qty 0 loads as 1 and qty 2 loads as round2(2).
                double mq = it.optDouble("qty", 1); ci.qty = mq > 0 ? CartEdit.round2(mq) : 1;
                ci.stock = Double.MAX_VALUE;          // not stock-tracked
                ci.note = it.optString("note", ""); if ("null".equals(ci.note)) ci.note = "";
                PosCart.ITEMS.add(ci);
                continue;
            }
            long pid = it.optLong("product_id", 0), vid = it.optLong("variant_id", 0);
            PosCart.Item ci = new PosCart.Item();
            ci.productId = pid; ci.variantId = vid;
            // Same rule as for manual lines: a non-positive or missing quantity is restored as 1.
            double tq = it.optDouble("qty", 1); ci.qty = tq > 0 ? CartEdit.round2(tq) : 1;
            ci.price = it.optDouble("price", 0);
            ci.warranty = it.optInt("warranty_months", 0);
            // The ticket's own warranty becomes the line's default warranty.
            ci.defaultWarranty = ci.warranty;
            // Uncapped until a cached product/variant below sets a real cap.
            ci.stock = Double.MAX_VALUE;

            String tName = it.optString("name", "");          // the ticket's own line label
            String tVar = it.optString("variant_name", "");
            // The product is looked up only for a positive product id. Otherwise p stays null and
            // the ticket's own label and price are used.
            JSONObject p = pid > 0 ? db.getProduct(pid) : null;
            if (vid > 0) {
                JSONObject v = db.variantById(vid);
                // A variant line shows its product's name; without a cached
                // product, strip a trailing " — variant" from the ticket label.
                ci.name = p != null ? p.optString("name", "") : stripVariantSuffix(tName, tVar);
                // The variant name stored on the line wins. The cached variant's name is used only
                // when the line has no variant_name key.
                ci.variantName = it.optString("variant_name", v == null ? "" : v.optString("name", ""));
                if (v != null) {
                    ci.stock = StockLogic.capOrMax(v);
                    // CartEdit.ticketReloadPrice is told whether the line carried a price, what
                    // that price is, and what the cached sell price is, and it decides which one
                    // the cart uses.
                    ci.price = CartEdit.ticketReloadPrice(it.has("price"), ci.price, v.optDouble("sell_price", 0));
                    // No sell price in the cache → treat the line as open-price.
                    ci.open = v.optDouble("sell_price", 0) <= 0;
                }
            } else {
                ci.name = p != null ? p.optString("name", "") : tName;
                if (p != null) {
                    // The stock cap comes from the cached product through StockLogic.capOrMax.
                    // Without a cached product the line stays at Double.MAX_VALUE.
                    ci.stock = StockLogic.capOrMax(p);
                    ci.price = CartEdit.ticketReloadPrice(it.has("price"), ci.price, p.optDouble("sale_price", 0));
                    ci.open = p.optDouble("sale_price", 0) <= 0;
                }
            }
            ci.note = it.optString("note", "");
            if ("null".equals(ci.note)) ci.note = "";
            if (ci.name.isEmpty()) ci.name = tName;        // last resort: never show a blank name
            PosCart.ITEMS.add(ci);
        }
        // The ticket-level fields are set after the lines. A pending ticket gives ticketId 0, and
        // the delete, move and merge paths then identify it by ticketUuid.
        PosCart.ticketId = t.optLong("id", 0);
        PosCart.ticketName = t.optString("name", "");
        PosCart.orderType = Ui.normalizeOrderType(t.optString("order_type", ""));
        // A stored "null" becomes an empty table, so the cart never shows the literal text.
        String tb = t.optString("table_no", ""); PosCart.tableNo = "null".equals(tb) ? "" : tb;
        PosCart.tokenNo = t.optInt("token_no", 0);
        String tu = t.optString("client_uuid", ""); PosCart.ticketUuid = "null".equals(tu) ? "" : tu;
        // Restore the order note so an edit/park round-trip keeps it.
        String on = t.optString("order_note", ""); PosCart.orderNote = "null".equals(on) ? "" : on;
        // Restore the optional ticket customer and delivery extras; "null" is
        // treated as empty.
        PosCart.ticketCustomerName  = cleanStr(t.optString("customer_name", ""));
        PosCart.ticketCustomerPhone = cleanStr(t.optString("customer_phone", ""));
        PosCart.ticketAddress      = cleanStr(t.optString("address", ""));
        PosCart.ticketInstructions = cleanStr(t.optString("instructions", ""));
        // Delivery amounts default to 0 when absent, so a ticket that is not for delivery leaves
        // no charge in the cart.
        PosCart.ticketDeliveryCharge      = t.optDouble("delivery_charge", 0);
        
        PosCart.ticketDeliveryDiscount    = t.optDouble("delivery_discount", 0);
        PosCart.ticketRiderId             = t.optLong("rider_id", 0);
        PosCart.ticketPickupTime          = cleanStr(t.optString("pickup_time", ""));
            // Restore the bill adjustments stored on the ticket.
            TicketBill.restore(t);
    }

    /** Map null or the literal "null" string optString can return back to "". */
    private static String cleanStr(String v) {
        // For example, "null" becomes "", null becomes "", and "Gate 2" is returned unchanged.
        return (v == null || "null".equals(v)) ? "" : v;
    }

    /** Remove a trailing " — variant" from a line label. */
    private static String stripVariantSuffix(String name, String variant) {
        // For example, name "Tea — Large" with variant "Large" gives "Tea". A name without that
        // exact em-dash suffix, or an empty variant, is returned unchanged.
        if (name == null) return "";
        if (variant == null || variant.isEmpty()) return name;
        String suffix = " — " + variant;
        return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }

    /**
     * Three routes: a pending ticket is removed locally, an offline server ticket is queued for
     * SyncEngine and removed locally, and an online server ticket is deleted through
     * ticket_delete.php.
     */
    private void confirmDelete(final JSONObject t) {
        new AlertDialog.Builder(this).setTitle(Lang.t(this, "delete")).setMessage(t.optString("name", ""))
            .setNegativeButton(Lang.t(this, "cancel"), null)
            .setPositiveButton(Lang.t(this, "delete"), (d,w) -> {
                final String uuid = t.optString("client_uuid", "");
                final long sid = t.optLong("id", 0);
                // ── Never-synced local ticket → local-only delete ──────
                // It has no server id, so there is nothing to delete on the
                // server; removing the local row is the whole cleanup.
                if (sid <= 0) {
                    // Without a uuid a pending ticket has no store row, so there is nothing to
                    // delete. The reload simply re-reads the store.
                    if (!uuid.isEmpty()) LocalDb.get(this).deleteLocalTicket(uuid);
                    // Clear the cart only when THIS ticket is the one being
                    // edited (compared by uuid).
                    if (PosCart.ticketId == 0 && uuid.equals(PosCart.ticketUuid)) { PosCart.clear(); PosCart.clearTicket(); }
                    load();
                    return;
                }
                if (!ApiClient.isOnline(this)) {
                    // Offline server ticket: queue the server delete in
                    // SyncEngine and remove the local copy right away.
                    try {
                        JSONObject body = new JSONObject();
                        body.put("id", sid);
                        // If enqueuing throws, the exception is swallowed. The local copy is still
                        // removed below, and the ticket disappears from the list.
                        SyncEngine.enqueueAndKick(this, "ticket_delete", body, Lang.t(this, "ticket_delete_title"));
                    } catch (Throwable ignored) {}
                    if (!uuid.isEmpty()) LocalDb.get(this).deleteLocalTicket(uuid);
                    else LocalDb.get(this).deleteLocalTicketByServerId(sid);
                    // Compared by server id, since this ticket has a positive id.
                    if (PosCart.ticketId == sid) { PosCart.clear(); PosCart.clearTicket(); }
                    load(); return;
                }
                // Online server-backed ticket: delete on the server.
                JSONObject delBody = new JSONObject();
                try { delBody.put("id", sid); } catch (Throwable ignored) {}
                showProgress(Lang.t(this, "deleting"));
                // The cart, the KOT snapshot and the local copy are cleaned up only after the
                // server confirms the delete, and then the list reloads.
                ApiClient.postEx(this, "ticket_delete.php", delBody, new ApiClient.CbEx(){ public void onOk(JSONObject j){
                    hideProgress();
                    if (PosCart.ticketId == sid) { PosCart.clear(); PosCart.clearTicket(); }
                    // Drop the deleted ticket's KOT snapshot.
                    Prefs.removeKotSnapshot(TicketsActivity.this, sid);
                    // Remove the cached local copy too so this ticket never
                    // reappears in the merged list on the next load.
                    if (!uuid.isEmpty()) LocalDb.get(TicketsActivity.this).deleteLocalTicket(uuid);
                    else LocalDb.get(TicketsActivity.this).deleteLocalTicketByServerId(sid);
                    load();
                }
                // On failure nothing local is removed and the list is not reloaded, so the ticket
                // stays visible.
                public void onErr(String e, boolean offline){ hideProgress();
                    // An offline failure shows the "needs internet" message;
                    // any other error is shown as-is.
                    toastLong(offline ? Lang.t(TicketsActivity.this, "tickets_need_net") : e); }});
            }).show();
    }

    // ── payload builder ──────────────────────────────────────────────────────

    /** Build the ticket save body from the given cart items; the name is
     *  omitted when blank. */
    public static JSONObject buildTicketPayload(String name, String orderType,
                                                String tableNo, List<PosCart.Item> items) {
        // Defaults applyTicketWarranty to true and passes no existing ticket, so none of the
        // optional extras are copied.
        return buildTicketPayload(name, orderType, tableNo, items, true);
    }

    /** Overload with the flag passed to WarrantyGate.appliedWarranty for each
     *  line's warranty. */
    public static JSONObject buildTicketPayload(String name, String orderType,
                                                String tableNo, List<PosCart.Item> items, boolean applyTicketWarranty) {
        // Passes null as existing, so the body holds only the name, type, table and cart.
        return buildTicketPayload(name, orderType, tableNo, items, applyTicketWarranty, null);
    }

    /** Overload that ALSO carries the optional extras — client_uuid /
     *  customer / delivery fields / order note / rider — copied from
     *  {@code existing} when present. Every key is omitted when absent or
     *  empty. */
    public static JSONObject buildTicketPayload(String name, String orderType,
                                                String tableNo, List<PosCart.Item> items, boolean applyTicketWarranty,
                                                JSONObject existing) {
        // Any exception leaves a partly filled body, which is returned rather than null.
        JSONObject body = new JSONObject();
        try {
            // The name is trimmed. A null or blank name leaves the key out entirely.
            if (name != null && !name.trim().isEmpty()) body.put("name", name.trim());
            // A null or empty order type becomes "takeaway", and a null table becomes "".
            body.put("order_type", orderType == null || orderType.isEmpty() ? "takeaway" : orderType);
            body.put("table_no", tableNo == null ? "" : tableNo);
            JSONArray arr = new JSONArray();
            for (PosCart.Item it : items) {
                if (it.manual) {
                    // Manual lines are written through ManualLine.ticketItem, which stores the key
                    // that fillCartFromTicket reads back.
                    arr.put(ManualLine.ticketItem(it.key, it.displayName(), it.price, it.qty, it.note));
                    continue;
                }
                JSONObject o = new JSONObject();
                // product_id is always written. variant_id and variant_name are written only for a
                // positive variant id, matching how fillCartFromTicket checks vid > 0.
                o.put("product_id", it.productId);
                if (it.variantId > 0) o.put("variant_id", it.variantId);
                o.put("name", it.displayName());
                if (it.variantId > 0) o.put("variant_name", it.variantName);
                o.put("qty", it.qty);
                o.put("price", it.price);
                // The warranty written is whatever WarrantyGate.appliedWarranty returns for the
                // flag and the line's warranty.
                o.put("warranty_months", WarrantyGate.appliedWarranty(applyTicketWarranty, it.warranty));
                // Per-line note — key omitted when empty.
                if (it.note != null && !it.note.trim().isEmpty()) o.put("note", it.note.trim());
                arr.put(o);
            }
            // Line items are stored as an object — {"items": [...]} — which
            // ticketItems() reads back.
            JSONObject cart = new JSONObject();
            cart.put("items", arr);
            // Bill adjustments are written onto the cart object by TicketBill.
            TicketBill.write(cart);
            body.put("cart", cart);
            // ── Optional extras ──
            // Only copied when present in {@code existing}.
            if (existing != null) {
                copyExtra(body, existing, "client_uuid");
                copyExtra(body, existing, "customer_name");
                copyExtra(body, existing, "customer_phone");
                copyExtra(body, existing, "address");
                copyExtra(body, existing, "instructions");
                copyExtra(body, existing, "pickup_time");
                copyExtra(body, existing, "order_note");
                // The delivery amounts are copied whenever the key exists and is not JSON null,
                // including a value of 0.
                if (existing.has("delivery_charge") && !existing.isNull("delivery_charge"))
                    body.put("delivery_charge", existing.optDouble("delivery_charge", 0));
                if (existing.has("delivery_discount") && !existing.isNull("delivery_discount"))
                    body.put("delivery_discount", existing.optDouble("delivery_discount", 0));
                // rider_id is copied only when positive, so an absent or 0 rider leaves the key
                // out.
                if (existing.optLong("rider_id", 0) > 0)
                    body.put("rider_id", existing.optLong("rider_id", 0));
            }
        } catch (Throwable ignored) {}
        return body;
    }

    /** Copy one optional string key from {@code src} onto the outgoing save
     *  body (trimmed), skipping it when absent, empty or "null". */
    private static void copyExtra(JSONObject body, JSONObject src, String key) {
        // For example, "  Road 5 " is written as "Road 5". An absent key, an empty or blank value,
        // or "null" writes nothing. A failing put is swallowed.
        try {
            String v = src.optString(key, "");
            if (v != null && !v.trim().isEmpty() && !"null".equals(v)) body.put(key, v.trim());
        } catch (Throwable ignored) {}
    }
}
