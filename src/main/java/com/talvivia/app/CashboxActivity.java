/*
 * Shows a cash drawer's day book from the server and lets permitted users record deposits and
 * withdrawals, close a day by counting notes, reopen a closed day, and print or share a day's
 * statement. onCreate builds a tab row above three stacked containers, and loadDay and loadHistory
 * clear and refill those containers from cached GET responses. viewDay chooses which day loadDay
 * asks for, while todayStr remembers the day the server reported for an undated request; renderDay
 * and historyRow compare the two to decide whether a shown day counts as today. Every successful
 * save, close or reopen calls loadDay again, so totals and entries are always repainted from the
 * server. The pagination fields keep the last page number and the Load-more button, so later pages
 * are inserted above that button.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cashbox drawer journal — drawer-only ledger + day close with denomination count + statement print/share.
 *
 * Opening the Cashbox tab paints the cached day + entries when available ("Updated …" caption when showing cache).
 */
public class CashboxActivity extends BaseActivity {
    /** Taka denominations for the close-day counter (largest first). */
    private static final int[] DENOMS = {1000, 500, 200, 100, 50, 20, 10, 5, 2, 1};
    /**
     * The Bengali entries are the values sent as "category"; CATS_IN_EN holds display labels only,
     * matched by index, so both arrays must keep the same length and order.
     */
    private static final String[] CATS_IN = {"ওপেনিং", "মূলধন", "অন্যান্য"};
    private static final String[] CATS_IN_EN = {"Opening", "Capital", "Other"};
    /**
     * Same index pairing as the inflow categories: CATS_OUT is sent to the server and CATS_OUT_EN
     * is shown when the app language is not Bengali.
     */
    private static final String[] CATS_OUT = {"ব্যাংকে জমা", "বিকাশ ক্যাশআউট", "মালিকের তোলা", "অন্যান্য"};
    private static final String[] CATS_OUT_EN = {"Bank deposit", "bKash cash-out", "Owner's withdrawal", "Other"};

    private LinearLayout headerBox;      // day status + totals + close result + cache caption
    private LinearLayout actionBox;      // print/share + optional back/reopen + deposit / withdraw / close-day
    private LinearLayout listBox;        // day entries OR history list
    private Button btnTodayTab, btnHistoryTab;
    /**
     * Replaced on every successful loadDay; the close dialog is given the rendered response
     * directly instead of reading this field.
     */
    private JSONObject book;             // current day book
    /**
     * Set to a past day only from a history row tap, and reset to null by the Today tab and the
     * back-to-today button.
     */
    private String viewDay = null;       // null = today
    /**
     * Filled only from responses to the undated request, so it stays null until today's book first
     * loads; the isToday checks guard against that.
     */
    private String todayStr = null;

    // Pagination state for the day-entries list, so load-more can insert new rows
    // before the Load-more button.
    private int entriesPage = 1;
    /**
     * Empty until a day has been rendered; loadMoreEntries does nothing while it is empty.
     */
    private String entriesDay = "";
    /**
     * Null when the shown day has no further page, which also stops loadMoreEntries.
     */
    private Button entriesMoreBtn = null;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold("🧰 " + Lang.t(this, "cashbox"), true, true);

        // Tab row (Today / History)
        LinearLayout tabs = Ui.row(this);
        btnTodayTab = Ui.btn(this, Lang.t(this, "cb_today"), true);
        // Clearing viewDay makes loadDay send no day parameter, so the server picks the current
        // day.
        btnTodayTab.setOnClickListener(x -> { viewDay = null; loadDay(); });
        tabs.addView(btnTodayTab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        btnHistoryTab = Ui.btn(this, Lang.t(this, "cb_history"), false);
        // History leaves viewDay as it is; the Today tab resets it anyway.
        btnHistoryTab.setOnClickListener(x -> loadHistory());
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        hp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        tabs.addView(btnHistoryTab, hp);
        body.addView(tabs);
        body.addView(Ui.spacer(this, 8));

        // Added in this order, so they stack as header, actions, list under the fixed tab row;
        // only their contents are rebuilt later.
        headerBox = new LinearLayout(this); headerBox.setOrientation(LinearLayout.VERTICAL); body.addView(headerBox);
        actionBox = new LinearLayout(this); actionBox.setOrientation(LinearLayout.VERTICAL); body.addView(actionBox);
        listBox = new LinearLayout(this);   listBox.setOrientation(LinearLayout.VERTICAL);   body.addView(listBox);

        // The first paint is always the current day, because viewDay starts as null.
        loadDay();
    }

    /**
     * Called at the start of each load, so the highlighted tab changes before the response
     * arrives.
     */
    private void styleTabs(boolean history) {
        if (history) { Ui.styleSecondaryButton(this, btnTodayTab); Ui.stylePrimaryButton(this, btnHistoryTab); }
        else { Ui.stylePrimaryButton(this, btnTodayTab); Ui.styleSecondaryButton(this, btnHistoryTab); }
    }

    private void loadDay() {
        styleTabs(false);
        // Without a day parameter the server decides which day is today.
        String url = "cashbox.php" + (viewDay == null ? "" : ("?day=" + viewDay));
        // 60s cache TTL; a cached result is rendered with a stale caption.
        ApiClient.getCached(this, url, 60_000, new ApiClient.CachedCb() {
            @Override public void onOk(JSONObject r, boolean fromCache, long cachedAtMillis) {
                book = r;
                // Only an undated request reports the current day; a past-day response would
                // overwrite todayStr with that past day.
                if (viewDay == null) todayStr = r.optString("day", "");
                renderDay(r);
                // Added after renderDay because renderDay empties headerBox first; in the other
                // order the caption would be wiped.
                if (fromCache) headerBox.addView(Ui.tv(CashboxActivity.this, 
                        SyncEngine.staleCaption(CashboxActivity.this, cachedAtMillis), 12, 0xFFEF6C00, false));
            }
            @Override public void onErr(String msg) {
                // All three boxes are emptied so content from a previous day is not left beneath
                // the error text.
                headerBox.removeAllViews(); actionBox.removeAllViews(); listBox.removeAllViews();
                listBox.addView(Ui.tv(CashboxActivity.this, msg, 14, Ui.RED, false));
            }
        });
    }

    private void renderDay(JSONObject r) {
        headerBox.removeAllViews(); actionBox.removeAllViews(); listBox.removeAllViews();
        boolean closed = r.optBoolean("closed", false);
        String day = r.optString("day", "");
        // True when no day was requested, or when the returned day equals the remembered current
        // day; with todayStr still null, a dated request is treated as a past day.
        boolean isToday = viewDay == null || (todayStr != null && todayStr.equals(day));

        LinearLayout summary = Ui.card(this);
        summary.addView(Ui.tv(this, "📅 " + day + "  ·  " + Lang.t(this, closed ? "cb_closed" : "cb_running"), 13, Ui.MUTED, true));
        summary.addView(Ui.tv(this, Lang.t(this, "cb_expected"), 13, Ui.MUTED, false));
        summary.addView(Ui.tv(this, Ui.money(r.optDouble("expected", 0)), 24, Ui.GREEN, true));
        summary.addView(Ui.tv(this,
                Lang.t(this, "cb_opening") + ": " + Ui.money(r.optDouble("opening", 0)) + "  ·  "
                + Lang.t(this, "cb_total_in") + ": " + Ui.money(r.optDouble("total_in", 0)) + "  ·  "
                + Lang.t(this, "cb_total_out") + ": " + Ui.money(r.optDouble("total_out", 0)),
                13, Ui.INK, false));
        if (closed) {
            // Positive means more cash was counted than expected (labelled extra, green), negative
            // means short (red), zero gets no suffix and the neutral ink colour.
            double diff = r.optDouble("difference", 0);
            String diffLabel = Lang.t(this, "cb_difference") + ": " + Ui.money(diff) + (diff > 0 ? (" (" + Lang.t(this, "cb_extra") + ")") : (diff < 0 ? (" (" + Lang.t(this, "cb_short") + ")") : ""));
            summary.addView(Ui.tv(this,
                    Lang.t(this, "cb_counted") + ": " + Ui.money(r.optDouble("counted", 0)) + "  ·  " + diffLabel,
                    13, diff == 0 ? Ui.INK : (diff > 0 ? Ui.GREEN : Ui.RED), true));
        }
        headerBox.addView(summary);
        headerBox.addView(Ui.spacer(this, 8));

        // Report action row — owner OR cashbox-permitted
        if (Prefs.isOwner(this) || Prefs.hasPerm(this, "cashbox")) {
            LinearLayout report = Ui.row(this);
            Button prn = Ui.btn(this, "🖨 " + Lang.t(this, "print"), false);
            // Both buttons capture the rendered day, not viewDay, so the statement always matches
            // the book on screen.
            prn.setOnClickListener(x -> printStatement(day));
            report.addView(prn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button shr = Ui.btn(this, "↗ " + Lang.t(this, "share"), false);
            shr.setOnClickListener(x -> shareStatement(day));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            sp.setMargins(Ui.dp(this, 8), 0, 0, 0);
            report.addView(shr, sp);
            actionBox.addView(report);
        }
        // "Back to today" button when viewing an earlier day
        if (!isToday) {
            Button rt = Ui.btn(this, Lang.t(this, "cb_back_today"), false);
            rt.setOnClickListener(x -> { viewDay = null; loadDay(); });
            actionBox.addView(rt, Ui.matchWrap(4));
        }
        // Closed wins over isToday, so even a closed current day shows no deposit, withdraw or
        // close buttons.
        if (closed) {
            // A closed day is read-only — owner can re-open it.
            actionBox.addView(Ui.tv(this, Lang.t(this, "cb_day_closed_note"), 12, Ui.MUTED, false));
            // Only the owner gets the reopen button; other users only see the read-only note.
            if (Prefs.isOwner(this)) {
                Button ro = Ui.btn(this, Lang.t(this, "cb_reopen"), false);
                ro.setOnClickListener(x -> confirmReopen(day));
                actionBox.addView(ro, Ui.matchWrap(4));
            }
        } else if (isToday && Prefs.hasPerm(this, "cashbox")) {
            // Live mutation buttons — only on today's open book.
            LinearLayout lv = Ui.row(this);
            // This branch requires both the current day and the cashbox permission; a past open
            // day gets no mutation buttons.
            Button moveIn = Ui.btn(this, Lang.t(this, "cb_deposit"), true);
            moveIn.setOnClickListener(x -> showMoveDialog("in"));
            lv.addView(moveIn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button moveOut = Ui.btn(this, Lang.t(this, "cb_withdraw"), false);
            moveOut.setOnClickListener(x -> showMoveDialog("out"));
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            mp.setMargins(Ui.dp(this, 8), 0, 0, 0);
            lv.addView(moveOut, mp);
            actionBox.addView(lv);
            Button close = Ui.btn(this, Lang.t(this, "cb_close_day"), false);
            // The close dialog receives this response, so its expected amount is the one just
            // displayed.
            close.setOnClickListener(x -> showCloseDialog(r));
            actionBox.addView(close, Ui.matchWrap(4));
        }
        actionBox.addView(Ui.spacer(this, 6));

        // Day entries list (paginated, with a Load-more button at the bottom when has_more).
        JSONArray items = r.optJSONArray("items");
        // The server's page number is kept so loadMoreEntries asks for the following one; a
        // missing value counts as page 1.
        entriesPage = r.optInt("page", 1);
        entriesDay = day;
        // Cleared on every render so a button from an earlier day's list is never used as the
        // insertion point.
        entriesMoreBtn = null;
        // Returning here also skips the has_more check, so an empty first page never shows
        // Load-more.
        if (items == null || items.length() == 0) {
            listBox.addView(Ui.emptyState(this, Lang.t(this, "cashbox_empty_title"), Lang.t(this, "cashbox_empty_hint")));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null) listBox.addView(entryRow(it));
        }
        if (r.optBoolean("has_more", false)) {
            entriesMoreBtn = Ui.btn(this, Lang.t(this, "load_more"), false);
            entriesMoreBtn.setOnClickListener(x -> loadMoreEntries());
            listBox.addView(entriesMoreBtn, Ui.matchWrap(4));
        }
    }

    /** Append the next entry page to the list above the Load-more button. */
    private void loadMoreEntries() {
        // A null button means there is no further page; an empty day means nothing has been
        // rendered yet.
        if (entriesMoreBtn == null || entriesDay.isEmpty()) return;
        final int nextPage = entriesPage + 1;
        final String url = "cashbox.php?day=" + entriesDay + "&page=" + nextPage;
        // Hiding rather than removing keeps the button in the list as the insertion anchor while
        // also blocking a second tap during the request.
        entriesMoreBtn.setVisibility(View.GONE);
        ApiClient.get(this, url, new ApiClient.Cb() {
            @Override public void onOk(JSONObject r) {
                // Falls back to the requested page if the response omits it, so the next tap still
                // advances.
                entriesPage = r.optInt("page", nextPage);
                JSONArray items = r.optJSONArray("items");
                // New rows go at the button's index, i.e. above it; when the button is gone or no
                // longer a child (index -1) they are appended at the end.
                int insertAt = entriesMoreBtn == null ? listBox.getChildCount() : listBox.indexOfChild(entriesMoreBtn);
                if (insertAt < 0) insertAt = listBox.getChildCount();
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject it = items.optJSONObject(i);
                        // Incrementing keeps the page's order: with 20 rows and the button at
                        // index 20, three new rows land at 20, 21 and 22 and the button moves to
                        // 23.
                        if (it != null) listBox.addView(entryRow(it), insertAt++);
                    }
                }
                if (r.optBoolean("has_more", false)) {
                    if (entriesMoreBtn != null) entriesMoreBtn.setVisibility(View.VISIBLE);
                } else if (entriesMoreBtn != null) {
                    // On the last page the button is dropped and nulled, so further
                    // loadMoreEntries calls return at the guard.
                    listBox.removeView(entriesMoreBtn);
                    entriesMoreBtn = null;
                }
            }
            @Override public void onErr(String msg) {
                // Showing the button again lets the user retry the same page, since entriesPage
                // was not advanced.
                if (entriesMoreBtn != null) entriesMoreBtn.setVisibility(View.VISIBLE);
                toastLong(msg);
            }
        });
    }

    private View entryRow(JSONObject it) {
        LinearLayout c = Ui.card(this); LinearLayout row = Ui.row(this);
        String type = it.optString("type", "");
        // Only the exact type "in" counts as inflow; any other value is shown as an outflow with a
        // minus sign in red.
        boolean in = "in".equals(type);
        TextView tl = Ui.tv(this, it.optString("label", ""), 14, Ui.INK, true);
        tl.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(tl);
        row.addView(Ui.tv(this, (in ? "+" : "−") + Ui.money(it.optDouble("amount", 0)), 15,
                in ? Ui.GREEN : Ui.RED, true));
        c.addView(row);
        String when = it.optString("entry_date", "");
        String note = it.optString("note", "");
        // A JSON null can come back from optString as the text "null", so both that and the empty
        // string are skipped.
        if (!note.isEmpty() && !"null".equals(note)) when += "  ·  " + note;
        String by = it.optString("by_name", "");
        if (!by.isEmpty() && !"null".equals(by)) when += "  ·  " + by;
        c.addView(Ui.tv(this, when, 12, Ui.MUTED, false));
        c.setLayoutParams(Ui.matchWrap(4)); return c;
    }

    /** History view — recent days, tap a row to view that day. */
    private void loadHistory() {
        styleTabs(true);
        // The history list has its own 60-second cache entry, separate from the day books.
        ApiClient.getCached(this, "cashbox.php?view=history", 60_000, new ApiClient.CachedCb() {
            @Override public void onOk(JSONObject r, boolean fromCache, long cachedAtMillis) {
                headerBox.removeAllViews(); actionBox.removeAllViews(); listBox.removeAllViews();
                // Unlike the day book, history rows come under the "days" key.
                JSONArray items = r.optJSONArray("days");
                if (items == null || items.length() == 0) {
                    listBox.addView(Ui.emptyState(CashboxActivity.this, Lang.t(CashboxActivity.this, "no_history"), "")); return;
                }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it != null) listBox.addView(historyRow(it));
                }
            }
            @Override public void onErr(String msg) {
                // Only the list is cleared here, so header and actions from the previous view stay
                // above the error.
                listBox.removeAllViews();
                listBox.addView(Ui.tv(CashboxActivity.this, msg, 14, Ui.RED, false));
            }
        });
    }

    private View historyRow(JSONObject it) {
        LinearLayout c = Ui.card(this);
        boolean closed = it.optBoolean("closed", false);
        LinearLayout top = Ui.row(this);
        TextView dayTv = Ui.tv(this, "📅 " + it.optString("day", "") + "  ·  " + Lang.t(this, closed ? "cb_closed" : "cb_running"), 14, Ui.INK, true);
        dayTv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(dayTv);
        // The right-hand figure is the day's closing amount, whereas the day view leads with the
        // expected amount.
        top.addView(Ui.tv(this, Ui.money(it.optDouble("closing", 0)), 15, Ui.GREEN, true));
        c.addView(top);
        String sub = Lang.t(this, "cb_opening") + ": " + Ui.money(it.optDouble("opening", 0)) + "  ·  "
                + Lang.t(this, "cb_total_in") + ": " + Ui.money(it.optDouble("total_in", 0)) + "  ·  "
                + Lang.t(this, "cb_total_out") + ": " + Ui.money(it.optDouble("total_out", 0));
        // isNull is true for a missing key as well as JSON null, so the difference appears only
        // for closed days that report one.
        if (closed && !it.isNull("difference")) sub += "  ·  " + Lang.t(this, "cb_difference") + ": " + Ui.money(it.optDouble("difference", 0));
        c.addView(Ui.tv(this, sub, 12, Ui.MUTED, false));
        // Tap → open that day's view in the Today tab.
        c.setOnClickListener(v -> {
            String d = it.optString("day", "");
            // Tapping the current day maps back to null, so it loads through the undated request
            // and gets the live buttons; any other day is requested by date.
            viewDay = (todayStr != null && todayStr.equals(d)) ? null : d;
            loadDay();
        });
        c.setLayoutParams(Ui.matchWrap(4)); return c;
    }

    /** Deposit / withdraw form — type is already chosen; collect amount + category + note. */
    private void showMoveDialog(String type) {
        boolean in = "in".equals(type);
        final String[] cats = in ? CATS_IN : CATS_OUT;
        // In Bengali the stored values are shown as they are; otherwise the English label at the
        // same index is shown while the Bengali value is still sent.
        final String[] catLabels = Lang.isBn(this) ? cats : (in ? CATS_IN_EN : CATS_OUT_EN);

        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        EditText amt = Ui.etNum(this, Lang.t(this, "cb_amount")); form.addView(amt);
        // Category picker — tap to open a list
        Button picker = Ui.btn(this, Lang.t(this, "cb_category") + ": " + catLabels[0], false);
        // A one-element array lets the picker lambda change the choice; untouched, the first
        // category is sent.
        final String[] chosen = new String[]{cats[0]};
        picker.setOnClickListener(x -> new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "cb_category"))
                .setItems(catLabels, (d, w) -> { chosen[0] = cats[w]; picker.setText(Lang.t(this, "cb_category") + ": " + catLabels[w]); })
                .show());
        form.addView(picker, Ui.matchWrap(3));
        EditText note = Ui.et(this, Lang.t(this, "cb_note")); form.addView(note);

        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, in ? "cb_deposit" : "cb_withdraw"))
                .setView(form).setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> {
                    // Empty or unparseable input becomes 0, so it is rejected together with zero
                    // and negative amounts.
                    double a = Ui.parseDouble(amt.getText().toString(), 0);
                    if (a <= 0) { toastLong(Lang.t(this, "amt_needed_money")); return; }
                    JSONObject body = new JSONObject();
                    try {
                        // type is "in" or "out", as passed by the deposit and withdraw buttons.
                        body.put("type", type);
                        body.put("amount", a);
                        body.put("category", chosen[0]);
                        body.put("note", note.getText().toString().trim());
                    } catch (Throwable ignored) {}
                    showProgress(Lang.t(this, "saving"));
                    ApiClient.postEx(this, "cashbox_save.php", body, new ApiClient.CbEx() {
                        // Reloading after a save repaints totals and the entry list from the
                        // server instead of patching them locally.
                        @Override public void onOk(JSONObject resp) { hideProgress(); toastLong(Lang.t(CashboxActivity.this, "cb_saved")); loadDay(); }
                        @Override public void onErr(String m, boolean unlicensed) { hideProgress(); toastLong(m); }
                    });
                })
                .show();
    }

    /** Close-day dialog with denomination counter — counted total is computed live as the user types. */
    private void showCloseDialog(JSONObject book) {
        // Captured once when the dialog opens; the live difference always compares against this
        // snapshot.
        final double expected = book.optDouble("expected", 0);
        LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        form.addView(Ui.tv(this, Lang.t(this, "cb_expected") + ": " + Ui.money(expected), 15, Ui.INK, true));
        form.addView(Ui.tv(this, Lang.t(this, "cb_denom_title"), 13, Ui.MUTED, true));
        // LinkedHashMap keeps the DENOMS order, largest note first, when the submit body is built.
        final Map<Integer, EditText> denomInputs = new LinkedHashMap<>();
        // One-element arrays let the watcher, created before these views, reach them once they are
        // assigned below.
        final TextView[] liveCount = new TextView[1];
        final TextView[] liveDiff = new TextView[1];
        // Optional override field — alternative to filling in denomination counts.
        final EditText plainCounted = Ui.etNum(this, Lang.t(this, "cb_counted") + " (৳)");

        // One watcher serves every input and always recomputes from all fields, not only the one
        // that changed.
        TextWatcher recompute = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int c, int a) {
                double counted = countedOf(denomInputs, plainCounted);
                liveCount[0].setText(Lang.t(CashboxActivity.this, "cb_counted") + ": " + Ui.money(counted));
                // Rounded to two decimals so float noise reads as zero: counted 1234.5 against
                // expected 1234.499 gives 0.001, which rounds to 0.00 and shows no extra or short
                // suffix.
                double diff = Math.round((counted - expected) * 100.0) / 100.0;
                liveDiff[0].setText(Lang.t(CashboxActivity.this, "cb_difference") + ": " + Ui.money(diff)
                        + (diff > 0 ? (" (" + Lang.t(CashboxActivity.this, "cb_extra") + ")") : (diff < 0 ? (" (" + Lang.t(CashboxActivity.this, "cb_short") + ")") : "")));
                liveDiff[0].setTextColor(diff == 0 ? Ui.INK : (diff > 0 ? Ui.GREEN : Ui.RED));
            }
            @Override public void afterTextChanged(Editable s) {}
        };

        // Build a row per denomination: "৳ value × count" with the count input on the right.
        for (int denom : DENOMS) {
            LinearLayout row = Ui.row(this);
            TextView lbl = Ui.tv(this, "৳" + denom, 14, Ui.INK, false);
            lbl.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(lbl);
            EditText cnt = Ui.etNum(this, "×"); cnt.addTextChangedListener(recompute);
            // Count inputs get a fixed width, so the denomination labels take the remaining row
            // space.
            row.addView(cnt, new LinearLayout.LayoutParams(Ui.dp(this, 110), LinearLayout.LayoutParams.WRAP_CONTENT));
            denomInputs.put(denom, cnt);
            form.addView(row);
        }
        plainCounted.addTextChangedListener(recompute);
        form.addView(plainCounted);
        liveCount[0] = Ui.tv(this, "", 15, Ui.INK, true); form.addView(liveCount[0]);
        liveDiff[0]  = Ui.tv(this, "", 14, Ui.INK, true); form.addView(liveDiff[0]);
        // Must run after liveCount and liveDiff are assigned, otherwise the watcher would hit null
        // views; its arguments are ignored.
        recompute.onTextChanged("", 0, 0, 0); // initial paint

        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "cb_close_day")).setView(form)
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> {
                    JSONObject body = new JSONObject();
                    try {
                        JSONObject denoms = new JSONObject();
                        boolean any = false;
                        // Sent as an object keyed by the denomination as text, such as "500"
                        // mapped to 3; zero, empty and unparseable counts are left out.
                        for (Map.Entry<Integer, EditText> e : denomInputs.entrySet()) {
                            int n = Ui.parseInt(e.getValue().getText().toString(), 0);
                            if (n > 0) { denoms.put(String.valueOf(e.getKey()), n); any = true; }
                        }
                        if (any) body.put("denominations", denoms);
                        String plain = plainCounted.getText().toString().trim();
                        // Both fields may be sent together; the live preview inside this dialog
                        // favours denominations whenever any count is set.
                        if (!plain.isEmpty()) body.put("counted_amount", Ui.parseDouble(plain, 0));
                        // Submitting needs at least one positive denomination count or a non-empty
                        // plain amount.
                        if (!any && plain.isEmpty()) { toastLong(Lang.t(this, "cb_counted_needed")); return; }
                    } catch (Throwable ignored) {}
                    showProgress(Lang.t(this, "saving"));
                    ApiClient.postEx(this, "cashbox_close.php", body, new ApiClient.CbEx() {
                        @Override public void onOk(JSONObject resp) { hideProgress(); toastLong(Lang.t(CashboxActivity.this, "cb_saved")); loadDay(); }
                        @Override public void onErr(String m, boolean unlicensed) { hideProgress(); toastLong(m); }
                    });
                })
                .show();
    }

    /**
     * Denomination counts win whenever any count is positive: 2 × 500 plus 3 × 100 gives 1300 even
     * if the plain field says 2000. The plain field is used only when every count is empty, zero
     * or unparseable.
     */
    private double countedOf(Map<Integer, EditText> denomInputs, EditText plain) {
        double total = 0; boolean any = false;
        for (Map.Entry<Integer, EditText> e : denomInputs.entrySet()) {
            int n = Ui.parseInt(e.getValue().getText().toString(), 0);
            if (n > 0) { total += e.getKey() * (double) n; any = true; }
        }
        if (any) return total;
        return Ui.parseDouble(plain.getText().toString(), 0);
    }

    // ── Statement print / share ────────────────────────────────────────

    private void printStatement(final String day) {
        showProgress(Lang.t(this, "preparing"));
        final String lang = Prefs.getLang(this);
        // The statement request carries the day and the app language, so the printed text follows
        // the current language setting.
        ApiClient.get(this, "cashbox_statement.php?date=" + day + "&lang=" + lang, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                // Bitmap rendering and printing run on a background thread; only the final toast
                // returns to the UI thread.
                new Thread(() -> {
                    int width = Prefs.getPaperWidth(CashboxActivity.this);
                    List<Bitmap> chunks = StatementImage.statementPages(CashboxActivity.this, data, width);
                    // At least one copy is printed, even when the stored setting is zero or
                    // negative.
                    int copies = Math.max(1, Prefs.getPrintCopies(CashboxActivity.this));
                    boolean ok = false;
                    // Send the configured number of copies, stopping at the first failure.
                    for (int i = 0; i < copies; i++) {
                        // ok records that at least one copy went out: with 3 copies and the second
                        // failing, the loop stops and the success toast still shows.
                        if (PrintRouter.printStatementBitmaps(CashboxActivity.this, chunks)) ok = true; else break;
                    }
                    final boolean sent = ok;
                    // Progress and toasts touch views, so they are posted back to the UI thread.
                    runOnUiThread(() -> { hideProgress(); toastLong(sent ? Lang.t(CashboxActivity.this, "print_sent") : Lang.t(CashboxActivity.this, "print_failed_settings")); });
                }).start();
            }
            @Override public void onErr(String msg) { hideProgress(); toastLong(msg); }
        });
    }

    private void shareStatement(final String day) {
        showProgress(Lang.t(this, "preparing"));
        final String lang = Prefs.getLang(this);
        ApiClient.get(this, "cashbox_statement.php?date=" + day + "&lang=" + lang, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                new Thread(() -> {
                    Bitmap bitmap = StatementImage.statementShareImage(CashboxActivity.this, data);
                    // The shared file is named after the day; when no image is produced, a null
                    // uri is passed on to the chooser.
                    Uri uri = bitmap == null ? null : ReceiptShare.prepare(CashboxActivity.this, bitmap, "cashbox-" + day);
                    runOnUiThread(() -> { hideProgress(); ReceiptShare.sendChooser(CashboxActivity.this, uri); });
                }).start();
            }
            @Override public void onErr(String msg) { hideProgress(); toastLong(msg); }
        });
    }

    /**
     * Posts only the day; on success loadDay repaints with the current viewDay, so a reopened
     * current day gets its live buttons back.
     */
    private void confirmReopen(final String day) {
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "cb_reopen"))
                .setMessage(Lang.t(this, "cb_reopen_confirm"))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> {
                    JSONObject body = new JSONObject();
                    try { body.put("day", day); } catch (Throwable ignored) {}
                    showProgress(Lang.t(this, "saving"));
                    ApiClient.postEx(this, "cashbox_reopen.php", body, new ApiClient.CbEx() {
                        @Override public void onOk(JSONObject resp) { hideProgress(); loadDay(); }
                        @Override public void onErr(String m, boolean unlicensed) { hideProgress(); toastLong(m); }
                    });
                })
                .show();
    }
}
