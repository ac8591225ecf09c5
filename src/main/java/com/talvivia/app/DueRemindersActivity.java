/*
 * Shows the due reminders fetched from the server, with filter chips above a list of reminder
 * rows. Staff with the ledger permission also get a button that opens a customer picker. onCreate
 * builds the two containers and calls load, which requests the current filter and passes the reply
 * to render. render rebuilds both the chips and the rows each time, and tapping a chip changes the
 * shared filter field and loads again. Rows and picker buttons hand off to DueReminderUi with load
 * as the callback, so the list refreshes after any change; the picker works from the local
 * customer database rather than the server.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists due reminders (filterable by overdue / today / upcoming / done) and lets staff with
 * ledger permission set a new one by picking a customer who still owes money.
 */
public class DueRemindersActivity extends BaseActivity {

    /**
     * Sent as the query parameter on every request and compared with each chip's key to highlight
     * it; the starting value "all" also makes render group items into sections.
     */
    private String filter = "all";
    /**
     * Emptied and refilled on every successful render, so the counts in the chip labels always
     * match the latest reply.
     */
    private LinearLayout chipsBox;
    private LinearLayout listBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold("\u23f0 " + Lang.t(this, "due_sched_title"), true, false);

        chipsBox = new LinearLayout(this);
        chipsBox.setOrientation(LinearLayout.HORIZONTAL);
        body.addView(chipsBox);
        body.addView(Ui.spacer(this, 8));

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        // Only the add button depends on the ledger permission; the reminder list is loaded for
        // everyone.
        if (Prefs.hasPerm(this, "ledger")) {
            Button add = Ui.btn(this, Lang.t(this, "due_sched_new"), true);
            add.setOnClickListener(v -> pickCustomer());
            body.addView(Ui.spacer(this, 8));
            body.addView(add, Ui.matchWrap(4));
        }
        load();
    }

    /**
     * load fills listBox asynchronously, so on the first resume after onCreate the list is
     * normally still empty and no second request is sent; the offline message is added
     * synchronously, so in that case load runs again and redraws it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reload on return once the list has already been filled.
        if (listBox != null && listBox.getChildCount() > 0) load();
    }

    private void load() {
        // Offline handling clears only the rows; any chips from an earlier render stay as they
        // were.
        if (!ApiClient.isOnline(this)) {
            listBox.removeAllViews();
            listBox.addView(Ui.tv(this, Lang.t(this, "internet_needed"), 15, Ui.RED, false));
            return;
        }
        showProgress(Lang.t(this, "ax_a2a767e8"));
        ApiClient.get(this, "due_reminders.php?filter=" + filter, new ApiClient.Cb() {
            @Override public void onOk(JSONObject r) { hideProgress(); render(r); }
            @Override public void onErr(String m) {
                hideProgress();
                listBox.removeAllViews();
                // An error text containing "(404)" is shown as a hint about the server rather than
                // as the raw message; every other message is shown as received.
                if (m != null && m.contains("(404)")) {
                    listBox.addView(Ui.tv(DueRemindersActivity.this, Lang.t(DueRemindersActivity.this, "server_old_hint"), 15, Ui.RED, false));
                } else {
                    listBox.addView(Ui.tv(DueRemindersActivity.this, m, 15, Ui.RED, false));
                }
            }
        });
    }

    private void render(JSONObject r) {
        chipsBox.removeAllViews();
        // A reply without a counts object shows zero on every chip; the "all" chip shows the
        // pending count, and the "done" chip never has a count.
        JSONObject counts = r.optJSONObject("counts");
        int overdue  = counts == null ? 0 : counts.optInt("overdue", 0);
        int today    = counts == null ? 0 : counts.optInt("today", 0);
        int upcoming = counts == null ? 0 : counts.optInt("upcoming", 0);
        int pending  = counts == null ? 0 : counts.optInt("pending", 0);
        String[][] chips = {
            {"all",      Lang.t(this, "due_sched_all") + " (" + pending + ")"},
            {"overdue",  Lang.t(this, "due_sched_overdue") + " (" + overdue + ")"},
            {"today",    Lang.t(this, "due_sched_today") + " (" + today + ")"},
            {"upcoming", Lang.t(this, "due_sched_upcoming") + " (" + upcoming + ")"},
            {"done",     Lang.t(this, "due_sched_done_list")},
        };
        for (String[] ch : chips) {
            final String key = ch[0];
            Button bb = Ui.btn(this, ch[1], key.equals(filter));
            // key is a per-iteration final copy, so each chip sets its own filter value before
            // reloading.
            bb.setOnClickListener(v -> { filter = key; load(); });
            chipsBox.addView(bb);
        }

        listBox.removeAllViews();
        JSONArray items = r.optJSONArray("items");
        // The chips have already been rebuilt at this point, so an empty result still leaves the
        // filters usable.
        if (items == null || items.length() == 0) {
            listBox.addView(Ui.emptyState(this, Lang.t(this, "due_sched_no_reminders"), ""));
            return;
        }
        // Computed once so every item in this pass is bucketed against the same date.
        String today0 = DueReminder.todayString();
        if ("all".equals(filter)) {
            // Group into overdue / today / upcoming sections when showing everything.
            List<JSONObject> od = new ArrayList<>(), td = new ArrayList<>(), up = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                // Any bucket other than "overdue" or "today" falls into upcoming.
                String bkt = DueReminder.bucket(it.optString("remind_date", ""), today0);
                if ("overdue".equals(bkt)) od.add(it);
                else if ("today".equals(bkt)) td.add(it);
                else up.add(it);
            }
            // Sections always appear in the order overdue, today, upcoming; addSection draws
            // nothing for an empty group.
            addSection("\ud83d\udd34 " + Lang.t(this, "due_sched_overdue"), od);
            addSection("\ud83d\udfe1 " + Lang.t(this, "due_sched_today"), td);
            addSection("\ud83d\udfe2 " + Lang.t(this, "due_sched_upcoming"), up);
        } else {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it != null) listBox.addView(rowView(it));
            }
        }
    }

    private void addSection(String title, List<JSONObject> group) {
        if (group.isEmpty()) return;
        listBox.addView(Ui.tv(this, title + " (" + group.size() + ")", 15, Ui.INK, true));
        for (JSONObject it : group) listBox.addView(rowView(it));
        listBox.addView(Ui.spacer(this, 6));
    }

    private View rowView(final JSONObject it) {
        LinearLayout row = Ui.card(this);
        String bkt = DueReminder.bucket(it.optString("remind_date", ""), DueReminder.todayString());
        // Date colour follows the bucket: red for overdue, orange for today, green for everything
        // else.
        int col = "overdue".equals(bkt) ? Ui.RED : ("today".equals(bkt) ? 0xFFEF6C00 : Ui.GREEN);
        String status = it.optString("status", "");

        row.addView(Ui.tv(this, it.optString("customer_name", ""), 16, Ui.INK, true));
        row.addView(Ui.tv(this, "\uD83D\uDCC5 " + it.optString("remind_date", "") + "  ·  " + Lang.t(this, "due_sched_due_lbl") + ": " + Ui.money(it.optDouble("due_balance", 0)), 14, col, true));
        String note = it.optString("note", "");
        if (!note.isEmpty()) row.addView(Ui.tv(this, "\uD83D\uDCDD " + note, 13, Ui.MUTED, false));
        // Pending rows get no status line; "done" gets the done label, and any other status gets
        // the dismiss label.
        if (!"pending".equals(status)) {
            String sl = "done".equals(status) ? Lang.t(this, "due_sched_mark_done") : Lang.t(this, "due_sched_dismiss");
            row.addView(Ui.tv(this, sl, 13, Ui.MUTED, false));
        }
        row.setOnClickListener(v -> DueReminderUi.manageReminder(this, it, this::load));
        row.setLayoutParams(Ui.matchWrap(4));
        return row;
    }

    /** Pick a customer who actually owes money, then set a reminder for them. */
    private void pickCustomer() {
        // Only customers with a positive balance who are not archived can be picked.
        List<JSONObject> due = new ArrayList<>();
        for (JSONObject c : LocalDb.get(this).listCustomers("")) {
            if (c.optDouble("balance", 0) > 0 && !CustomerArchive.isArchived(c)) due.add(c);
        }
        if (due.isEmpty()) {
            toastLong(Lang.t(this, "due_sched_no_due"));
            // With nobody to pick, an online device starts a sync with an empty callback; this tap
            // still ends here, and a later tap sees whatever the sync stored.
            if (ApiClient.isOnline(this)) SyncEngine.syncNow(this, () -> {});
            return;
        }
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        EditText search = Ui.et(this, Lang.t(this, "due_sched_search_customer"));
        col.addView(search);
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        col.addView(rows);

        // One-element holder, because the search listener and the row buttons are created before
        // show() returns the dialog; the buttons check for null before dismissing.
        final AlertDialog[] dlg = new AlertDialog[1];
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) {
                renderPickerRows(rows, due, s.toString().trim(), dlg);
            }
            @Override public void afterTextChanged(Editable e) {}
        });
        renderPickerRows(rows, due, "", dlg);

        dlg[0] = new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "due_sched_pick_customer"))
                .setView(col)
                .setNegativeButton(Lang.t(this, "cancel"), null).show();
    }

    private void renderPickerRows(LinearLayout rows, List<JSONObject> due, String q, AlertDialog[] dlg) {
        rows.removeAllViews();
        // Names are matched case-insensitively, while the mobile is matched against the trimmed
        // query as typed, so "017" matches any mobile containing those digits even when no name
        // does.
        String low = q.toLowerCase(Locale.US);
        int shown = 0;
        for (JSONObject c : due) {
            String name = c.optString("name", "");
            if (!low.isEmpty() && !name.toLowerCase(Locale.US).contains(low)
                    && !c.optString("mobile", "").contains(q)) continue;
            Button b = Ui.btn(this, name + " — " + Ui.money(c.optDouble("balance", 0)), false);
            // A customer without an id passes 0 to setReminder.
            final long cid = c.optLong("id", 0);
            b.setOnClickListener(v -> {
                // The picker is closed before the reminder dialog opens, and no existing reminder
                // is passed.
                if (dlg[0] != null) dlg[0].dismiss();
                DueReminderUi.setReminder(this, cid, name, null, this::load);
            });
            rows.addView(b, Ui.matchWrap(4));
            if (++shown >= 20) break; // cap the list; user narrows via search
        }
    }
}
