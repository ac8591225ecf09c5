/*
 * Shows one month of expenses as a paged list of cards. A month switcher sits above the list, and
 * its label also carries the month total. Users holding the expenses permission get an add/edit
 * dialog. The month field drives every request: onCreate sets it to the current month, shiftMonth
 * and a successful save change it, and each change calls load with page 1 to rebuild the list.
 * When the server reports has_more, load appends a load-more button that fetches the next page in
 * append mode. When online, saves post to expense_save.php; when offline they are queued through
 * SyncEngine, and a successful online save reloads the saved date's month.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expenses screen: records monthly costs per category.
 *
 * <p>How it works:</p>
 * <ul>
 *   <li><b>Month navigation</b> — a prev/next switcher defaulting to the current
 *       month; the month total is shown above the list. Changing month reloads
 *       from the server.</li>
 *   <li><b>Add / edit</b> — the add button opens a dialog (Category with autocomplete
 *       from the categories returned by the server, Amount, Date defaulting to
 *       today, Note). Tapping a row opens the same dialog pre-filled. Saves go
 *       through {@code expense_save.php}.</li>
 *   <li><b>Offline-capable</b> — a save with no network is queued through
 *       {@code SyncEngine#enqueueAndKick} ({@code expense_save}).</li>
 * </ul>
 */
public class ExpensesActivity extends BaseActivity {

    /**
     * Month being viewed, in yyyy-MM form with ASCII digits; it is put straight into the
     * expenses.php query and parsed back by shiftMonth, so it must keep that exact shape.
     */
    private String month;                 // "YYYY-MM"
    private TextView tvMonth;
    private LinearLayout listBox;
    /**
     * Load-more button currently at the end of listBox, or null when the last response had no more
     * pages; load uses it to remove a stale button and to re-show it after a failed page fetch.
     */
    private Button moreBtn;
    /** The expense categories returned by the API, used to feed the Category
     *  autocomplete in the add/edit dialog. */
    private final List<String> categories = new ArrayList<>();
    /** Bumped by every first-page load; responses carrying an older value are ignored. */
    private int loadGen;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold("💸 " + Lang.t(this, "expenses"), true, true);
        addDistPinBar();

        // Locale.US keeps the digits ASCII whatever the device language, so the value parses again
        // in shiftMonth and works as a query parameter.
        month = new SimpleDateFormat("yyyy-MM", Locale.US).format(Calendar.getInstance().getTime());

        // Month switcher: ◀ month ▶
        LinearLayout nav = Ui.row(this);
        Button prev = Ui.btn(this, Lang.t(this, "prev_month_btn"), false);
        prev.setOnClickListener(v -> shiftMonth(-1));
        // All three children use width 0 with weight 1, which splits the row into equal thirds and
        // keeps the month label centred between the buttons.
        nav.addView(prev, new LinearLayout.LayoutParams(0, -2, 1));
        tvMonth = Ui.tv(this, "", 16, Ui.GREEN, true);
        tvMonth.setGravity(Gravity.CENTER);
        nav.addView(tvMonth, new LinearLayout.LayoutParams(0, -2, 1));
        Button next = Ui.btn(this, Lang.t(this, "next_month_btn"), false);
        next.setOnClickListener(v -> shiftMonth(1));
        nav.addView(next, new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(nav);
        body.addView(Ui.spacer(this, 8));

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        // Add button — only for roles allowed to write expenses.
        if (Prefs.hasPerm(this, "expenses")) {
            Button add = Ui.btn(this, Lang.t(this, "expense_new_btn"), true);
            add.setOnClickListener(v -> showExpenseDialog(null));
            body.addView(Ui.spacer(this, 8));
            body.addView(add, Ui.matchWrap(4));
        }

        // Loads the first page, replacing the list content; load also writes the bare month into
        // tvMonth before the response arrives.
        load(1, false);
    }

    /** Move the viewed month by one (delta -1=prev, +1=next) and reload. */
    private void shiftMonth(int delta) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM", Locale.US);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(month));
            // Calendar.add carries across years, so month 12 with delta +1 becomes month 01 of the
            // next year, and month 01 with delta -1 becomes month 12 of the previous one.
            c.add(Calendar.MONTH, delta);
            month = f.format(c.getTime());
            load(1, false);
        } catch (Throwable ignored) { /* keep current month on parse fault */ }
    }

    /** Fetch a page of expenses + the month total + the category set. */
    private void load(int page, boolean append) {
        // Shows the bare month straight away; a successful response replaces it with the month
        // plus its total, and after an error it stays as the bare month.
        tvMonth.setText(month);
        if (!append) loadGen++;
        final int gen = loadGen;
        ApiClient.get(this, "expenses.php?month=" + month + "&page=" + page, new ApiClient.Cb() {
            @Override
            public void onOk(JSONObject r) {
                if (gen != loadGen) return;
                // The list is cleared only on success and only for a first page, so the old rows
                // stay visible while a request is in flight and appended pages keep the rows
                // already shown.
                if (!append) listBox.removeAllViews();

                // Refresh the category list (used to drive the typeahead).
                JSONArray cats = r.optJSONArray("categories");
                if (cats != null) {
                    // The suggestions are replaced only when the response carries a categories
                    // array, so a response without one keeps the previous suggestions.
                    categories.clear();
                    for (int i = 0; i < cats.length(); i++) categories.add(cats.optString(i));
                }

                // Month total above the list.
                tvMonth.setText(month + Lang.t(ExpensesActivity.this, "ax_46c9d9a0") + Ui.money(r.optDouble("month_total", 0)));

                JSONArray items = r.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject o = items.optJSONObject(i);
                        if (o != null) listBox.addView(rowView(o));
                    }
                }
                // During an append the list already holds rows, so the empty state can only appear
                // for a first page with no items.
                if (listBox.getChildCount() == 0) {
                    listBox.addView(Ui.emptyState(ExpensesActivity.this, Lang.t(ExpensesActivity.this, "expense_empty_month"), Lang.t(ExpensesActivity.this, "expense_empty_hint")));
                }

                // Paging — append a Load-more button while more remain.
                if (r.optBoolean("has_more", false)) {
                    // The previous button was already hidden by its own click, so it is removed
                    // here and the new one goes at the bottom, after the appended rows.
                    if (moreBtn != null) listBox.removeView(moreBtn);
                    final Button b = Ui.btn(ExpensesActivity.this, Lang.t(ExpensesActivity.this, "load_more"), false);
                    moreBtn = b;
                    // Hiding the button first stops a second tap from requesting the same page
                    // twice. The page value comes from this call, so page 1's button loads page 2,
                    // page 2's loads page 3, and so on.
                    b.setOnClickListener(v -> { b.setVisibility(View.GONE); load(page + 1, true); });
                    listBox.addView(b, Ui.matchWrap(4));
                } else {
                    // Forgetting the reference stops a later failed fetch from re-showing a button
                    // for a list that is finished.
                    moreBtn = null;
                }
            }
            @Override
            public void onErr(String msg) {
                if (gen != loadGen) return;
                // A failed first page wipes the list and its button. A failed appended page keeps
                // the rows and re-shows the hidden load-more button so the user can retry. In both
                // cases the error text is added below.
                if (!append) { listBox.removeAllViews(); moreBtn = null; }
                else if (moreBtn != null) moreBtn.setVisibility(View.VISIBLE);
                listBox.addView(Ui.tv(ExpensesActivity.this, msg, 14, Ui.RED, false));
            }
        });
    }

    /** One expense row: date · category / amount, with note + recorder sub-line. */
    private View rowView(JSONObject o) {
        // The card's bold first line joins the date with the category passed through
        // Lang.expenseHead, and the amount sits right-aligned in red. A muted second line holds
        // the optional note and the recorder's name. The click handler keeps this JSON object, so
        // the edit dialog opens with the exact values the server sent.
        LinearLayout card = Ui.card(this);
        LinearLayout top = Ui.row(this);
        TextView l1 = Ui.tv(this,
                o.optString("expense_date", "") + "  ·  " + Lang.expenseHead(this, o.optString("category", "")),
                14, Ui.INK, true);
        // Zero width with weight 1 lets the text take the remaining space and pushes the amount to
        // the right edge.
        l1.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(l1);
        top.addView(Ui.tv(this, Ui.money(o.optDouble("amount", 0)), 15, Ui.RED, true));
        card.addView(top);
        String note = o.optString("note", "");
        // An empty note drops both the note and its separator, leaving only the recorder label and
        // name.
        card.addView(Ui.tv(this,
                (note.isEmpty() ? "" : note + "  ·  ") + Lang.t(this, "written_by_lbl") + o.optString("by_name", ""),
                13, Ui.MUTED, false));
        card.setLayoutParams(Ui.matchWrap(4));

        // Without the expenses permission rows are read-only; the same check gates the add button
        // in onCreate.
        if (Prefs.hasPerm(this, "expenses")) {
            card.setOnClickListener(v -> showExpenseDialog(o));
        }
        return card;
    }

    /**
     * Add/edit dialog. {@code existing} != null primes it for editing and sends
     * the save to expense_save.php with the existing id; null = new.
     */
    private void showExpenseDialog(final JSONObject existing) {
        final boolean editing = existing != null;

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Ui.CARD);
        box.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));

        // Category — autocomplete suggesting the existing categories.
        List<String> suggestions = new ArrayList<>(categories);
        // The suggestions are a copy of categories, so the fallback entry never reaches the shared
        // field; that fallback is a single fixed string, offered only when the server sent no
        // categories.
        if (suggestions.isEmpty()) suggestions.add("সাধারণ");
        final AutoCompleteTextView etCat =
                Ui.etAuto(this, Lang.t(this, "expense_category_lbl"), suggestions);
        if (editing) etCat.setText(existing.optString("category", ""));
        box.addView(etCat);

        final EditText etAmt = Ui.etNum(this, Lang.t(this, "expense_amount_lbl"));
        if (editing) {
            double a = existing.optDouble("amount", 0);
            // Whole amounts are shown without a decimal part: 250.0 becomes 250, while 12.5 stays
            // 12.5.
            etAmt.setText(a == Math.floor(a) ? String.valueOf((long) a) : String.valueOf(a));
        }
        box.addView(etAmt);

        // Date — defaults to today for new entries, changed through a date picker.
        final EditText etDate = Ui.et(this, Lang.t(this, "date_lbl"));
        etDate.setText(editing ? existing.optString("expense_date", "")
                : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime()));
        etDate.setFocusable(false); // keyboard-free; open the picker on tap
        etDate.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            // DatePickerDialog reports a 0-based month, hence mo + 1; zero padding turns the third
            // day of the first month into yyyy-01-03, the same yyyy-MM-dd shape the server
            // returns.
            new DatePickerDialog(this, (view, y, mo, d) -> etDate.setText(
                    String.format(Locale.US, "%04d-%02d-%02d", y, mo + 1, d)),
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        box.addView(etDate);

        final EditText etNote = Ui.et(this, Lang.t(this, "note_optional_lbl"));
        if (editing) etNote.setText(existing.optString("note", ""));
        box.addView(etNote);

        new AlertDialog.Builder(this)
                .setTitle(editing ? Lang.t(this, "expense_edit_title") : Lang.t(this, "expense_new_title"))
                .setView(box)
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "save"), (d, w) -> {
                    // Checks run in this order: empty category, category over 100 characters,
                    // amount not positive. The first failure shows a toast and returns without
                    // saving. An amount that does not parse falls back to 0 and is rejected as not
                    // positive.
                    final String cat = etCat.getText().toString().trim();
                    if (cat.isEmpty()) { toastLong(Lang.t(this, "expense_category_empty")); return; }
                    if (cat.length() > 100) { toastLong(Lang.t(this, "expense_category_long")); return; }
                    final double amt = Ui.parseDouble(etAmt.getText().toString(), 0);
                    if (amt <= 0) { toastLong(Lang.t(this, "amt_write_correct")); return; }

                    final JSONObject body = new JSONObject();
                    try {
                        // An id of 0 marks a new expense; editing sends the row's id from the
                        // server data, or 0 if the row had none.
                        body.put("id", editing ? existing.optInt("id", 0) : 0);
                        body.put("category", cat);
                        body.put("amount", amt);
                        // The date is sent as typed or picked, with no further check here.
                        body.put("expense_date", etDate.getText().toString().trim());
                        body.put("note", etNote.getText().toString().trim());
                    } catch (Throwable ignore) { }

                    // The same body goes either to the queue or to the server. The queue label is
                    // the localised operation name followed by the formatted amount, the same
                    // label used if the online call later reports going offline.
                    if (!ApiClient.isOnline(this)) {
                        SyncEngine.enqueueAndKick(this, "expense_save", body,
                                Lang.t(this, "expense_op_lbl") + Ui.money(amt));
                        toastLong(Lang.t(this, "offline_saved"));
                        return; // queued — not shown in the list until synced
                    }

                    showProgress(Lang.t(this, "saving"));
                    ApiClient.postEx(this, "expense_save.php", body, new ApiClient.CbEx() {
                        @Override
                        public void onOk(JSONObject r) {
                            hideProgress();
                            toast(Lang.t(ExpensesActivity.this, "expense_saved"));
                            // Jump to the saved row's month (the date may differ from the viewed month).
                            String nd = body.optString("expense_date", "");
                            // The first seven characters of a yyyy-MM-dd date are its yyyy-MM
                            // month, so the list switches to the saved entry's month; a shorter
                            // date leaves the viewed month unchanged.
                            if (nd.length() >= 7) month = nd.substring(0, 7);
                            load(1, false);
                        }
                        @Override
                        public void onErr(String msg, boolean offlineNow) {
                            hideProgress();
                            // Only a failure flagged as a lost connection is queued for sync; any
                            // other error is shown as a toast and the entry is not saved.
                            if (offlineNow) {
                                SyncEngine.enqueueAndKick(ExpensesActivity.this,
                                        "expense_save", body,
                                        Lang.t(ExpensesActivity.this, "expense_op_lbl") + Ui.money(amt));
                                toastLong(Lang.t(ExpensesActivity.this, "offline_saved"));
                            } else {
                                toastLong(msg);
                            }
                        }
                    });
                })
                .show();
    }
}
