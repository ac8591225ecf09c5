/*
 * Lists the recurring expense schedules held by recurring_expenses.php and lets the user add,
 * edit, pause, resume, delete or run them. load fetches the list into the items field, and render
 * rebuilds listBox from it with one card per schedule, each built by row. Every write (doAction,
 * generateNow and the editor's save) posts to the same endpoint with an action field. On success
 * each of them calls load again, so the list always shows what the server returned rather than a
 * local edit. Only users holding the expenses permission get past onCreate.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recurring expenses (recurring_expenses.php): schedule expenses monthly or
 * weekly, pause/resume or delete them, and trigger generation on demand.
 */
public class RecurringExpenseActivity extends BaseActivity {
    private LinearLayout listBox;
    /**
     * Last list from the server. It starts empty so render is safe before the first response, and
     * each successful load replaces it whole.
     */
    private JSONArray items = new JSONArray();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The permission check runs before scaffold, so a user without it sees only the toast and
        // the screen closes without building views or calling the server.
        if (!Prefs.hasPerm(this, "expenses")) {
            toastLong(Lang.t(this, "no_perm"));
            finish();
            return;
        }
        scaffold("🔁 " + Lang.t(this, "recurring_title"), true, true);

        Button add = Ui.btn(this, "➕ " + Lang.t(this, "recurring_new"), true);
        add.setOnClickListener(v -> showEditor(null));
        body.addView(add, Ui.matchWrap(4));

        Button gen = Ui.btn(this, "⚡ " + Lang.t(this, "recurring_generate"), false);
        gen.setOnClickListener(v -> generateNow());
        body.addView(Ui.spacer(this, 6));
        body.addView(gen, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 8));

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        load();
    }

    private void load() {
        ApiClient.get(this, "recurring_expenses.php?action=list", new ApiClient.Cb() {
            @Override
            public void onOk(JSONObject d) {
                // A missing or non-array items key falls back to an empty array, which render
                // shows as the empty state instead of failing.
                items = d.optJSONArray("items");
                if (items == null) items = new JSONArray();
                render();
            }

            @Override
            public void onErr(String msg) {
                // On failure the visible list is replaced by the error text, while items keeps its
                // old value until the next successful load.
                listBox.removeAllViews();
                listBox.addView(Ui.tv(RecurringExpenseActivity.this, msg, 14, Ui.RED, false));
            }
        });
    }

    private void render() {
        listBox.removeAllViews();
        if (items.length() == 0) {
            listBox.addView(Ui.emptyState(this, Lang.t(this, "recurring_empty"), ""));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject r = items.optJSONObject(i);
            if (r != null) listBox.addView(row(r));
        }
    }

    private View row(final JSONObject r) {
        LinearLayout c = Ui.card(this);
        // is_active defaults to 1, so a schedule without the field is shown and labelled as
        // active.
        boolean active = r.optInt("is_active", 1) == 1;
        c.addView(Ui.tv(this, r.optString("category", "") + " — "
                + Ui.money(r.optDouble("amount", 0)), 15, Ui.INK, true));
        c.addView(Ui.tv(this, r.optString("schedule_text", "") + "  ·  "
                + Lang.t(this, active ? "recurring_active" : "recurring_paused"), 13,
                active ? Ui.GREEN : Ui.MUTED, false));

        LinearLayout actions = Ui.row(this);
        Button edit = Ui.btn(this, "✏️ " + Lang.t(this, "edit"), false);
        edit.setOnClickListener(v -> showEditor(r));
        actions.addView(edit);
        // The toggle label names the state the schedule will move to: an active row shows the
        // paused text and a paused row the active text.
        Button toggle = Ui.btn(this,
                Lang.t(this, active ? "recurring_paused" : "recurring_active"), false);
        toggle.setOnClickListener(v -> doAction(r.optLong("id", 0), "toggle"));
        actions.addView(toggle);
        Button del = Ui.btn(this, "🗑️", false);
        // Deletion goes through a confirmation dialog that shows the category, and only its
        // positive button reaches doAction.
        del.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "delete"))
                .setMessage(r.optString("category", ""))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "delete"), (d, w) ->
                        doAction(r.optLong("id", 0), "delete"))
                .show());
        actions.addView(del);
        c.addView(Ui.spacer(this, 6));
        c.addView(actions);
        c.setLayoutParams(Ui.matchWrap(4));
        return c;
    }

    /**
     * Shared by toggle and delete. It posts the action and id, blocks with a progress indicator,
     * and on success reloads the whole list instead of patching the single row.
     */
    private void doAction(long id, String action) {
        JSONObject body = new JSONObject();
        try { body.put("action", action); body.put("id", id); } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "loading"));
        ApiClient.post(this, "recurring_expenses.php", body, new ApiClient.Cb() {
            @Override
            public void onOk(JSONObject d) {
                hideProgress();
                load();
            }

            @Override
            public void onErr(String msg) {
                hideProgress();
                toastLong(msg);
            }
        });
    }

    private void generateNow() {
        JSONObject body = new JSONObject();
        try { body.put("action", "generate"); } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "loading"));
        ApiClient.post(this, "recurring_expenses.php", body, new ApiClient.Cb() {
            @Override
            public void onOk(JSONObject d) {
                hideProgress();
                toastLong(Lang.t(RecurringExpenseActivity.this, "recurring_generated_msg"));
                load();
            }

            @Override
            public void onErr(String msg) {
                hideProgress();
                toastLong(msg);
            }
        });
    }

    /**
     * Builds one form for both create (existing is null) and edit. The day-of-month field and the
     * weekday spinner share a slot, and only the one matching the chosen frequency is visible.
     */
    private void showEditor(final JSONObject existing) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        final EditText etCat = Ui.et(this, Lang.t(this, "expense_head_lbl"));
        final EditText etAmt = Ui.etNum(this, Lang.t(this, "amount_lbl"));
        form.addView(etCat);
        form.addView(etAmt);

        /* freq selector: 0=monthly, 1=weekly */
        final Spinner spFreq = new Spinner(this);
        // Item order fixes the meaning of each position: 0 is monthly and 1 is weekly, which both
        // the visibility listener and the save handler rely on.
        List<String> fl = new ArrayList<>();
        fl.add(Lang.t(this, "recurring_monthly"));
        fl.add(Lang.t(this, "recurring_weekly"));
        ArrayAdapter<String> fa = Ui.themedAdapter(
                this, android.R.layout.simple_spinner_item, fl);
        fa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFreq.setAdapter(fa);
        Ui.styleSpinner(this, spFreq);
        form.addView(spFreq);

        final EditText etDay = Ui.etNum(this,
                Lang.t(this, "recurring_day_month") + " (1–31)");
        form.addView(etDay);

        /* weekday: Saturday-first */
        final Spinner spDow = new Spinner(this);
        // Positions 0 to 6 run Saturday to Friday, and the position is sent and read back directly
        // as day_of_week, so reordering these lines would shift every saved weekday.
        List<String> dl = new ArrayList<>();
        dl.add(Lang.t(this, "day_sat"));
        dl.add(Lang.t(this, "day_sun"));
        dl.add(Lang.t(this, "day_mon"));
        dl.add(Lang.t(this, "day_tue"));
        dl.add(Lang.t(this, "day_wed"));
        dl.add(Lang.t(this, "day_thu"));
        dl.add(Lang.t(this, "day_fri"));
        ArrayAdapter<String> da = Ui.themedAdapter(
                this, android.R.layout.simple_spinner_item, dl);
        da.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDow.setAdapter(da);
        Ui.styleSpinner(this, spDow);
        form.addView(spDow);

        final EditText etNote = Ui.et(this, Lang.t(this, "note_lbl"));
        form.addView(etNote);

        /* show day-of-month vs day-of-week fields per freq */
        spFreq.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Position 0 shows the day-of-month box and hides the weekday spinner; position 1
                // does the reverse.
                boolean monthly = pos == 0;
                etDay.setVisibility(monthly ? View.VISIBLE : View.GONE);
                spDow.setVisibility(monthly ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });

        if (existing != null) {
            etCat.setText(existing.optString("category", ""));
            etAmt.setText(Ui.num(existing.optDouble("amount", 0)));
            // Any freq other than monthly, including an unknown value, selects weekly.
            spFreq.setSelection("monthly".equals(existing.optString("freq", "monthly")) ? 0 : 1);
            etDay.setText(String.valueOf(existing.optInt("day_of_month", 1)));
            // day_of_week is used directly as the spinner position, defaulting to 0, which is
            // Saturday.
            spDow.setSelection(existing.optInt("day_of_week", 0));
            String note = existing.optString("note", "");
            // optString turns a JSON null into the text null, which is filtered out so the note
            // box stays empty.
            if (!note.isEmpty() && !"null".equals(note)) etNote.setText(note);
        } else {
            etDay.setText("1");
            // New schedules start as monthly on day 1, so the weekday spinner is hidden at once
            // rather than waiting for the selection listener.
            spDow.setVisibility(View.GONE);
        }
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "recurring_title"))
                .setView(form)
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "save"), (d, w) -> {
                    String cat = etCat.getText().toString().trim();
                    double amt = Ui.parseDouble(etAmt.getText().toString(), 0d);
                    // A blank category or a non-positive amount (including unparsable text, which
                    // falls back to 0) aborts with a toast. The dialog still closes, so the user
                    // has to reopen the editor.
                    if (cat.isEmpty() || amt <= 0) {
                        toastLong(Lang.t(this, "amount_needed"));
                        return;
                    }
                    boolean monthly = spFreq.getSelectedItemPosition() == 0;
                    JSONObject body = new JSONObject();
                    try {
                        body.put("action", "save");
                        // An id is included only when editing; create requests omit it.
                        if (existing != null) body.put("id", existing.optLong("id", 0));
                        body.put("category", cat);
                        body.put("amount", amt);
                        body.put("freq", monthly ? "monthly" : "weekly");
                        if (monthly) {
                            // The text is truncated to an int and clamped. For example, 0 becomes
                            // 1, 45 becomes 31, 15.7 becomes 15, and unparsable text uses the
                            // fallback 1.
                            int day = (int) Ui.parseDouble(etDay.getText().toString(), 1d);
                            if (day < 1) day = 1;
                            if (day > 31) day = 31;
                            body.put("day_of_month", day);
                        } else {
                            // Weekly sends only day_of_week and monthly sends only day_of_month,
                            // so the hidden field's leftover value never reaches the server.
                            body.put("day_of_week", spDow.getSelectedItemPosition());
                        }
                        String note = etNote.getText().toString().trim();
                        if (!note.isEmpty()) body.put("note", note);
                    } catch (Throwable ignored) {
                    }
                    showProgress(Lang.t(this, "saving"));
                    ApiClient.post(this, "recurring_expenses.php", body, new ApiClient.Cb() {
                        @Override
                        public void onOk(JSONObject res) {
                            hideProgress();
                            toast(Lang.t(RecurringExpenseActivity.this, "save_done"));
                            load();
                        }

                        @Override
                        public void onErr(String msg) {
                            hideProgress();
                            toastLong(msg);
                        }
                    });
                })
                .show();
    }
}
