/*
 * Lists restaurant reservations for one day and lets staff add, edit, complete or cancel them
 * through the server. The day Calendar field is the only source of the shown date: the arrow
 * buttons shift it, dateStr formats it for both the label and the reservations.php query, and a
 * successful save moves it to the saved booking's date. load fetches that day's list and render
 * builds one card per item. Card buttons call setStatus, add and edit share showBookingDialog, and
 * setStatusSilent handles the follow-up status change after an edit. Every successful change ends
 * in load.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReservationsActivity extends BaseActivity {

    /**
     * Holds the displayed day and is changed in place by the arrow buttons and by a successful
     * save, so dateStr always reflects the latest choice.
     */
    private final Calendar day = Calendar.getInstance();
    private TextView dateLabel;
    private LinearLayout listBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Both the permission and the restaurant setting must hold; if either fails, the activity
        // finishes before any view or field is set.
        if (!Prefs.hasPerm(this, "reservations")) {
            toastLong(Lang.t(this, "no_perm"));
            finish();
            return;
        }
        if (!Prefs.isRestaurantEnabled(this)) {
            toastLong(Lang.t(this, "restaurant_off"));
            finish();
            return;
        }
        scaffold("📅 " + Lang.t(this, "reservations_title"), true, true);

        Button add = Ui.btn(this, "＋ " + Lang.t(this, "res_add"), true);
        add.setOnClickListener(v -> showAddDialog());
        body.addView(add, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 6));

        LinearLayout dateRow = Ui.row(this);
        Button prev = Ui.btn(this, "◀", false);
        // Each arrow shifts day by one and reloads at once; Calendar handles month and year
        // rollover.
        prev.setOnClickListener(v -> { day.add(Calendar.DATE, -1); updateDateLabel(); load(); });
        dateRow.addView(prev);
        dateLabel = Ui.tv(this, "", 16, Ui.INK, true);
        dateLabel.setGravity(Gravity.CENTER);
        dateLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dateRow.addView(dateLabel);
        Button next = Ui.btn(this, "▶", false);
        next.setOnClickListener(v -> { day.add(Calendar.DATE, 1); updateDateLabel(); load(); });
        dateRow.addView(next);
        body.addView(dateRow);
        body.addView(Ui.spacer(this, 8));

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        // The label is filled before the first load so the date is visible while the request runs.
        updateDateLabel();
        load();
    }

    /**
     * Locale.US keeps ASCII digits for the query; Ui.digits is applied separately when the date is
     * displayed.
     */
    private String dateStr() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    private void updateDateLabel() {
        // The null check covers any call made before onCreate has created the label.
        if (dateLabel != null) dateLabel.setText(Ui.digits(this, dateStr()));
    }

    /**
     * Clears the list first; when offline no request is made and two message lines are shown
     * instead.
     */
    private void load() {
        listBox.removeAllViews();
        if (!ApiClient.isOnline(this)) {
            listBox.addView(Ui.tv(this, Lang.t(this, "tickets_need_net"), 15, Ui.RED, true));
            listBox.addView(Ui.tv(this, Lang.t(this, "internet_needed"), 13, Ui.MUTED, false));
            return;
        }
        showProgress(Lang.t(this, "ax_a2a767e8"));
        ApiClient.get(this, "reservations.php?date=" + dateStr(), new ApiClient.Cb() {
            @Override
            public void onOk(JSONObject data) {
                hideProgress();
                render(data.optJSONArray("items"));
            }

            @Override
            public void onErr(String msg) {
                // On failure the list shows the message, a hint line and a retry button that
                // simply calls load again.
                hideProgress();
                listBox.removeAllViews();
                final LinearLayout c = Ui.card(ReservationsActivity.this);
                c.addView(Ui.tv(ReservationsActivity.this, msg, 14, Ui.RED, false));
                c.addView(Ui.tv(ReservationsActivity.this,
                        Lang.t(ReservationsActivity.this, "server_old_hint"), 13, Ui.MUTED, false));
                Button retry = Ui.btn(ReservationsActivity.this, "🔄 " + Lang.t(ReservationsActivity.this, "refresh"), false);
                retry.setOnClickListener(v -> load());
                c.addView(Ui.spacer(ReservationsActivity.this, 6));
                c.addView(retry);
                listBox.addView(c);
            }
        });
    }

    /**
     * Null or empty items show the empty state; null entries are skipped, and each card is
     * followed by a spacer.
     */
    private void render(JSONArray items) {
        listBox.removeAllViews();
        if (items == null || items.length() == 0) {
            listBox.addView(Ui.emptyState(this, Lang.t(this, "res_empty"),
                    Lang.t(this, "res_add")));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            final JSONObject r = items.optJSONObject(i);
            if (r == null) continue;
            listBox.addView(resCard(r));
            listBox.addView(Ui.spacer(this, 8));
        }
    }

    private LinearLayout resCard(final JSONObject r) {
        final LinearLayout c = Ui.card(this);

        LinearLayout top = Ui.row(this);
        TextView name = Ui.tv(this, r.optString("customer_name", ""), 16, Ui.INK, true);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(name);
        // A missing status counts as booked; done and cancelled get their own colors, and any
        // other value gets a third fixed color.
        String st = r.optString("status", "booked");
        int sc = "done".equals(st) ? Ui.GREEN : ("cancelled".equals(st) ? Ui.RED : 0xFFEF6C00);
        top.addView(Ui.tv(this, statusLabel(st), 12, sc, true));
        c.addView(top);

        StringBuilder sb = new StringBuilder();
        String mob = r.optString("mobile", "");
        // Optional fields get a separator only when something precedes them; an empty string and
        // the literal text "null" are both treated as absent.
        if (!mob.isEmpty() && !"null".equals(mob)) sb.append("📱 ").append(mob);
        String tno = r.optString("table_no", "");
        if (!tno.isEmpty() && !"null".equals(tno)) {
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(Lang.t(this, "table_no")).append(": ").append(tno);
        }
        String rt = r.optString("reserve_time", "");
        if (!rt.isEmpty() && !"null".equals(rt)) {
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append("🕒 ").append(Ui.digits(this, rt));
        }
        // Guests are printed only when positive, so a missing or zero count adds nothing.
        int guests = r.optInt("guests", 0);
        if (guests > 0) {
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append("👥 ").append(Ui.intL(this, guests));
        }
        if (sb.length() > 0) c.addView(Ui.tv(this, sb.toString(), 13, Ui.MUTED, false));
        String note = r.optString("note", "");
        if (!note.isEmpty() && !"null".equals(note)) {
            c.addView(Ui.tv(this, note, 13, Ui.MUTED, false));
        }

        // Action buttons appear only for booked reservations; done and cancelled cards are
        // read-only.
        if ("booked".equals(st)) {
            LinearLayout acts = Ui.row(this);
            Button done = Ui.btn(this, Lang.t(this, "res_done_btn"), true);
            done.setTextSize(13);
            // Both done and confirmed cancel send the row id; setStatus ignores ids of 0 or less,
            // which is what optLong returns when id is missing.
            done.setOnClickListener(v -> setStatus(r.optLong("id", 0), "done"));
            acts.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button edit = Ui.btn(this, Lang.t(this, "res_edit"), false);
            edit.setTextSize(13);
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            ep.setMargins(Ui.dp(this, 6), 0, 0, 0);
            edit.setOnClickListener(v -> showBookingDialog(r));
            acts.addView(edit, ep);
            Button cancel = Ui.btnDanger(this, Lang.t(this, "cancel"));
            cancel.setTextSize(13);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cp.setMargins(Ui.dp(this, 6), 0, 0, 0);
            // Cancel first asks for confirmation; only the positive button sends the status
            // change.
            cancel.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setMessage(Lang.t(this, "res_cancel_confirm"))
                    .setNegativeButton(Lang.t(this, "cancel"), null)
                    .setPositiveButton(Lang.t(this, "confirm"),
                            (d, w) -> setStatus(r.optLong("id", 0), "cancelled"))
                    .show());
            acts.addView(cancel, cp);
            c.addView(Ui.spacer(this, 6));
            c.addView(acts);
        }
        return c;
    }

    /**
     * Any status other than done or cancelled, including unknown values, is labelled booked,
     * matching the color choice in resCard.
     */
    private String statusLabel(String st) {
        if ("done".equals(st)) return Lang.t(this, "res_status_done");
        if ("cancelled".equals(st)) return Lang.t(this, "res_status_cancelled");
        return Lang.t(this, "res_status_booked");
    }

    /**
     * Posts only id and status; on success the list reloads, and on failure the error is toasted
     * and the list is left as it is.
     */
    private void setStatus(long id, String st) {
        if (id <= 0) return;
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("status", st);
        } catch (Throwable ignored) {
        }
        showProgress("…");
        ApiClient.post(this, "reservation_save.php", o, new ApiClient.Cb() {
            @Override
            public void onOk(JSONObject data) {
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

    private void showAddDialog() {
        showBookingDialog(null);
    }

    /**
     * A null editRow means a new booking; otherwise its fields prefill the form. The dialog's save
     * button validates and posts, and the dialog closes only after the server reports success.
     */
    private void showBookingDialog(final JSONObject editRow) {
        LinearLayout in = new LinearLayout(this);
        in.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 16);
        in.setPadding(pad, Ui.dp(this, 8), pad, 0);
        final EditText custE = Ui.et(this, Lang.t(this, "res_customer"));
        final EditText mobE = Ui.etNum(this, Lang.t(this, "res_mobile"));
        final EditText guestsE = Ui.etNum(this, Lang.t(this, "res_guests"));
        final EditText dateE = Ui.et(this, Lang.t(this, "res_date"));
        final EditText timeE = Ui.et(this, Lang.t(this, "res_time"));
        final EditText noteE = Ui.et(this, Lang.t(this, "res_note"));

        // Configured tables give a fixed spinner, and with none the table number is free text.
        // Exactly one of tableSpin and tableE is non-null, and later code branches on that.
        final List<String> tables = Prefs.getRestaurantTables(this);
        final android.widget.Spinner tableSpin;
        final EditText tableE;
        if (!tables.isEmpty()) {
            tableSpin = new android.widget.Spinner(this);
            Ui.styleSpinner(this, tableSpin);
            tableSpin.setAdapter(Ui.themedAdapter(this, android.R.layout.simple_spinner_dropdown_item, tables));
            tableE = null;
        } else {
            tableE = Ui.et(this, Lang.t(this, "table_no"));
            tableSpin = null;
        }

        if (editRow != null) {
            custE.setText(editRow.optString("customer_name", ""));
            mobE.setText(editRow.optString("mobile", ""));
            // Missing guests prefill as 1, and a missing date falls back to the day currently
            // shown.
            guestsE.setText(String.valueOf(editRow.optInt("guests", 1)));
            dateE.setText(editRow.optString("reserve_date", dateStr()));
            timeE.setText(editRow.optString("reserve_time", ""));
            noteE.setText(editRow.optString("note", ""));
            String tno = editRow.optString("table_no", "");
            // A saved table number that is not in the configured list cannot be selected, so the
            // spinner keeps its default item; the text field receives the raw value when it is the
            // one in use.
            if (tableSpin != null && tables.contains(tno)) tableSpin.setSelection(tables.indexOf(tno));
            else if (tableE != null) tableE.setText(tno);
        } else {
            dateE.setText(dateStr());
        }

        in.addView(custE);
        in.addView(mobE);
        if (tableSpin != null) in.addView(tableSpin); else in.addView(tableE);
        in.addView(guestsE);

        // Date picker
        dateE.setFocusable(false);
        // Non-focusable so the keyboard stays closed; a tap opens a picker seeded from the current
        // text, or from today if the text does not parse.
        dateE.setClickable(true);
        dateE.setOnClickListener(v -> {
            Calendar c = parseYmd(dateE.getText().toString().trim());
            if (c == null) c = Calendar.getInstance();
            // DatePickerDialog months are zero-based, so m + 1 converts back; zero padding keeps
            // the result 10 characters long, as parseYmd requires.
            new DatePickerDialog(this, (view, y, m, d) ->
                    dateE.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)),
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        in.addView(dateE);

        // Time picker
        timeE.setFocusable(false);
        timeE.setClickable(true);
        timeE.setOnClickListener(v -> {
            String cur = timeE.getText().toString().trim();
            // Defaults to 19:00 when the field is empty or has no colon; a number format error
            // also leaves the defaults. The picker runs in 24-hour mode.
            int hh = 19, mm = 0;
            try {
                String[] tt = cur.split(":");
                if (tt.length >= 2) {
                    hh = Integer.parseInt(tt[0]);
                    mm = Integer.parseInt(tt[1]);
                }
            } catch (Throwable ignored) {
            }
            new TimePickerDialog(this, (view, h, m) ->
                    timeE.setText(String.format(Locale.US, "%02d:%02d", h, m)),
                    hh, mm, true).show();
        });
        in.addView(timeE);

        in.addView(noteE);

        // The positive button gets a null listener here and is rewired in setOnShowListener,
        // because a builder listener would dismiss the dialog even when validation fails.
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, editRow == null ? "res_add" : "res_edit"))
                .setView(in)
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "save"), null)
                .create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String cust = custE.getText().toString().trim();
            String tableNo = (tableSpin != null)
                    ? String.valueOf(tableSpin.getSelectedItem())
                    : tableE.getText().toString().trim();
            String date = dateE.getText().toString().trim();
            String time = timeE.getText().toString().trim();
            // Customer, table, date and time are required; mobile, guests and note may be left
            // blank.
            if (cust.isEmpty() || tableNo.isEmpty() || date.isEmpty() || time.isEmpty()) {
                toastLong(Lang.t(this, "res_need_fields"));
                return;
            }
            // The date must parse strictly and the time must be two-digit 24-hour: 09:30 and 23:59
            // pass, while 9:30 and 24:00 fail with the same message as missing fields.
            if (parseYmd(date) == null || !time.matches("^([01]\\d|2[0-3]):[0-5]\\d$")) {
                toastLong(Lang.t(this, "res_need_fields"));
                return;
            }
            // Blank or non-numeric guests parse to 0, and like any value below 1 they become 1.
            int guests = Ui.parseInt(guestsE.getText().toString(), 0);
            if (guests < 1) guests = 1;
            // No id is put in the body, so add and edit send the same request shape.
            JSONObject o = new JSONObject();
            try {
                o.put("table_no", tableNo);
                o.put("customer_name", cust);
                o.put("mobile", mobE.getText().toString().trim());
                o.put("guests", guests);
                o.put("reserve_date", date);
                o.put("reserve_time", time);
                o.put("note", noteE.getText().toString().trim());
            } catch (Throwable ignored) {
            }
            showProgress("…");
            // Editing saves a new booking and then cancels the old one.
            ApiClient.post(this, "reservation_save.php", o, new ApiClient.Cb() {
                @Override
                public void onOk(JSONObject data) {
                    hideProgress();
                    toast(Lang.t(ReservationsActivity.this, "res_saved"));
                    dlg.dismiss();
                    // The old booking is cancelled only after the new one has saved; if that
                    // cancel fails, its error is toasted and the list still reloads, so both
                    // bookings may appear.
                    if (editRow != null) {
                        long oldId = editRow.optLong("id", 0);
                        if (oldId > 0) setStatusSilent(oldId, "cancelled");
                    }
                    // Moves the view to the saved booking's date so it shows in the reloaded list;
                    // the date was already validated, so the catch only guards the parse call.
                    try {
                        Date dd = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
                        if (dd != null) day.setTime(dd);
                    } catch (Throwable ignored) {
                    }
                    updateDateLabel();
                    load();
                }

                @Override
                public void onErr(String msg) {
                    hideProgress();
                    toastLong(msg);
                }
            });
        }));
        dlg.show();
    }

    /**
     * Returns null for null, any length other than 10, or a date that non-lenient parsing rejects,
     * such as month 13 or day 32; otherwise it returns a Calendar at that day's midnight in the
     * default time zone.
     */
    private static Calendar parseYmd(String ymd) {
        if (ymd == null || ymd.length() != 10) return null;
        try {
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            sf.setLenient(false);
            java.util.Date d = sf.parse(ymd);
            if (d == null) return null;
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            return c;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Works like setStatus but shows no progress indicator, and it reloads after both success and
     * failure.
     */
    private void setStatusSilent(long id, String st) {
        if (id <= 0) return;
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("status", st);
        } catch (Throwable ignored) {
        }
        ApiClient.post(this, "reservation_save.php", o, new ApiClient.Cb() {
            @Override
            public void onOk(JSONObject data) {
                load();
            }

            @Override
            public void onErr(String msg) {
                toastLong(msg);
                load();
            }
        });
    }
}
