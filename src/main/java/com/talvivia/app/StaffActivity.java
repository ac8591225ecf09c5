/*
 * Shows the owner a staff list for one month and lets them toggle a member's activity, record a
 * salary payment or delete a member. onCreate blocks non-owners, builds the two month chips and a
 * list container, then load fetches a cached staff report for the selected yyyy-MM month and
 * rebuilds one card per member. Every card action goes through a connectivity check, then posts a
 * JSON body with an action and user_id to staff_action.php. A successful post calls load again, so
 * the list always redraws from the server response. Deletion first asks the server for a history
 * summary, then shows one of two confirm dialogs.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Staff — staff tiles with attendance, check-in/check-out locations,
 * salary, and owner-only Activate/Deactivate, Pay salary and Delete.
 * Actions need a connection.
 */
public class StaffActivity extends BaseActivity {

    /**
     * Holds only the stale banner, the member cards and an empty or error message, and is cleared
     * at the start of every load callback.
     */
    private LinearLayout listBox;
    private Button chipCur, chipPrev;
    // Month toggle: false = current calendar month, true = the one before.
    private boolean prevMonth = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Non-owners leave before any view or request is made, so nothing below runs for them.
        if (!Prefs.isOwner(this)) { toastLong(Lang.t(this,"no_perm")); finish(); return; }
        scaffold("👥 " + Lang.t(this,"staff"), true, true);

        // This month / Last month chips.
        android.widget.LinearLayout chips = Ui.row(this);
        // Initial styling comes from the prevMonth default (false), so "this month" starts
        // highlighted; refreshChips keeps the two chips opposite after each tap.
        chipCur = Ui.btn(this, Lang.t(this,"this_month_chip"), !prevMonth);
        // Both chips set the flag before calling load, because monthParam reads prevMonth when the
        // URL is built.
        chipCur.setOnClickListener(v -> { prevMonth = false; refreshChips(); load(); });
        chips.addView(chipCur, new android.widget.LinearLayout.LayoutParams(0, -2, 1f));
        chipPrev = Ui.btn(this, Lang.t(this,"prev_month_chip"), prevMonth);
        android.widget.LinearLayout.LayoutParams pm = new android.widget.LinearLayout.LayoutParams(0, -2, 1f);
        pm.setMargins(Ui.dp(this,8),0,0,0);
        chipPrev.setOnClickListener(v -> { prevMonth = true; refreshChips(); load(); });
        chips.addView(chipPrev, pm);
        body.addView(chips);
        body.addView(Ui.spacer(this, 8));

        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        load();
    }

    /** Restyle the month chips for the currently-selected month. */
    private void refreshChips() {
        // The null checks cover calls made before onCreate assigns the chips.
        if (chipCur != null) {
            if (prevMonth) Ui.styleSecondaryButton(this, chipCur); else Ui.stylePrimaryButton(this, chipCur);
        }
        if (chipPrev != null) {
            if (prevMonth) Ui.stylePrimaryButton(this, chipPrev); else Ui.styleSecondaryButton(this, chipPrev);
        }
    }

    /** "yyyy-MM" for the selected month (current, or the previous calendar month). */
    private String monthParam() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Calendar rolls the year back as needed, so a current month of January gives December of
        // the previous year, for example "2023-12" rather than "2024-00".
        if (prevMonth) c.add(java.util.Calendar.MONTH, -1);
        // Locale.US keeps Western digits in the query parameter whatever the device language is.
        return new java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.US).format(c.getTime());
    }

    private void load() {
        // The month is part of the cache key, so each month is cached separately; 60_000 is passed
        // as the cache window in milliseconds, and stale results still render under a warning
        // banner.
        ApiClient.getCached(this, "staff.php?month=" + monthParam(), 60_000, new ApiClient.CachedCb() {
            @Override public void onOk(JSONObject res, boolean stale, long cachedAt) {
                listBox.removeAllViews();
                if (stale) {
                    // Banner carries the age from the cached fetch time.
                    listBox.addView(Ui.tv(StaffActivity.this,
                        SyncEngine.staleCaption(StaffActivity.this, cachedAt), 12, 0xFFEF6C00, false));
                }
                // Accepts the member list under either "items" or "staff"; if neither is present
                // the list stays empty.
                JSONArray a = res.optJSONArray("items"); if (a == null) a = res.optJSONArray("staff");
                if (a != null) for (int i=0;i<a.length();i++) {
                    JSONObject u = a.optJSONObject(i); if (u!=null) listBox.addView(card(u));
                }
                // When stale, the banner is the first child, so a count of one still means no
                // member cards and the empty state is shown.
                if (listBox.getChildCount() == 0 || (stale && listBox.getChildCount() == 1))
                    listBox.addView(Ui.emptyState(StaffActivity.this, Lang.t(StaffActivity.this,"staff_empty_title"), Lang.t(StaffActivity.this,"staff_empty_hint")));
            }
            // Errors replace the whole list with the message in red, so no earlier cards stay
            // visible.
            @Override public void onErr(String m) { listBox.removeAllViews(); listBox.addView(Ui.tv(StaffActivity.this, m, 14, Ui.RED, false)); }
        });
    }

    private View card(JSONObject u) {
        LinearLayout card = Ui.card(this);
        // A missing is_active key counts as active; otherwise true, any non-zero number, "1" or
        // "true" count as active, while JSON null becomes the string "null" and counts as
        // inactive.
        Object a = u.opt("is_active"); boolean active = a==null || Boolean.TRUE.equals(a) || (a instanceof Number && ((Number)a).intValue()!=0) || "1".equals(String.valueOf(a)) || "true".equals(String.valueOf(a));

        LinearLayout head = Ui.row(this);
        TextView name = Ui.tv(this, u.optString("name",""), 15, Ui.INK, true);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        head.addView(name);
        head.addView(Ui.tv(this, Lang.t(this,active?"on_lbl":"off_lbl"), 13, active?Ui.GREEN:Ui.RED, true));
        card.addView(head);
        card.addView(Ui.tv(this, "📱 "+u.optString("mobile",""), 13, Ui.MUTED, false));

        JSONObject att = u.optJSONObject("attendance");
        if (att != null) {
            card.addView(Ui.tv(this, Lang.t(this,"attendance_month_lbl")+att.optInt("present_days",0)+Lang.t(this,"days_sep")+ Ui.num(att.optDouble("total_hours",0))+Lang.t(this,"hours_sep")+att.optInt("shift_count",0)+Lang.t(this,"shifts_suffix"), 13, Ui.INK, false));
        }
        // Shift rows come from attendance.shifts first, then a top-level "shifts", then
        // "attendance_shifts"; the first non-null array is used.
        JSONArray shifts = att!=null ? att.optJSONArray("shifts") : null;
        if (shifts == null) shifts = u.optJSONArray("shifts");
        // Fall back to `attendance_shifts`; an open shift has an empty or
        // "null" check_out and is shown as running.
        if (shifts == null) shifts = u.optJSONArray("attendance_shifts");
        if (shifts != null) for (int i=0;i<shifts.length();i++) {
            JSONObject s = shifts.optJSONObject(i); if (s==null) continue;
            String out = s.optString("check_out","");
            // A check_out of "" or the literal text "null" both mean the shift is still open.
            boolean closed = !out.isEmpty() && !"null".equals(out);
            // The hours suffix is only added when "hours" is present and not JSON null, and its
            // raw value is printed as given.
            card.addView(Ui.tv(this, "• "+s.optString("check_in","")+" → "+(closed?out:Lang.t(this,"shift_running"))+(s.has("hours")&&!s.isNull("hours")?"  ("+s.opt("hours")+Lang.t(this,"hours_close"):""), 12, Ui.MUTED, false));
            // Where the staff checked in / clocked out.
            AttLocUi.addLocationRows(this, card, s, closed);
        }

        double salary = u.optDouble("salary", 0);
        double paid = u.optDouble("salary_paid", 0);
        // A server-sent salary_remaining is used as given; otherwise due is salary minus paid
        // floored at zero, e.g. salary 10000 and paid 12000 gives 0.
        double due = u.has("salary_remaining") ? u.optDouble("salary_remaining", 0) : Math.max(0, salary-paid);
        // The salary line is hidden when salary is zero or missing, but payment rows below are
        // still listed.
        if (salary > 0) card.addView(Ui.tv(this, Lang.t(this,"salary_lbl")+Ui.money(salary)+Lang.t(this,"paid_sep_lbl")+Ui.money(paid)+Lang.t(this,"due_sep_lbl")+Ui.money(due), 13, Ui.INK, false));
        JSONArray pays = u.optJSONArray("salary_payments");
        if (pays != null) for (int p=0;p<pays.length();p++) { JSONObject pay = pays.optJSONObject(p); if (pay!=null)
            card.addView(Ui.tv(this, Lang.t(this,"salary_paid_lbl")+Ui.money(pay.optDouble("amount",0))+" · "+pay.optString("pay_date","")+(pay.optString("note","").isEmpty()?"":" · "+pay.optString("note","")), 12, Ui.MUTED, false)); }

        String perm = u.optString("permissions_text", "");
        if (!perm.isEmpty()) card.addView(Ui.tv(this, Lang.t(this,"permission_lbl")+perm, 12, Ui.MUTED, false));

        // The deactivate/activate label follows the same active flag as the status badge.
        if (Prefs.isOwner(this)) {
            LinearLayout act = Ui.row(this);
            Button tog = Ui.btn(this, Lang.t(this,active?"account_deactivate_btn":"account_activate_btn"), false);
            // Toggling sends no target state, only the action and id, so the new state comes back
            // through load.
            tog.setOnClickListener(v -> doAction(u, "toggle_active", null));
            act.addView(tog, new LinearLayout.LayoutParams(0, -2, 1f));
            Button pay = Ui.btn(this, Lang.t(this,"pay_salary_btn"), true);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(0, -2, 1f); pp.setMargins(Ui.dp(this,8),0,0,0);
            pay.setOnClickListener(v -> showSalaryDialog(u));
            act.addView(pay, pp);
            Button del = Ui.btnDanger(this, Lang.t(this,"staff_delete_btn"));
            LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(0, -2, 1f); dp2.setMargins(Ui.dp(this,8),0,0,0);
            del.setOnClickListener(v -> confirmDelete(u));
            act.addView(del, dp2);
            card.addView(Ui.spacer(this, 6));
            card.addView(act);
        }
        card.setLayoutParams(Ui.matchWrap(4));
        return card;
    }

    private void showSalaryDialog(JSONObject u) {
        // Checked before the dialog opens, so an offline owner never types an amount that cannot
        // be sent.
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this,"internet_needed")); return; }
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,8));
        EditText amt = Ui.etNum(this, Lang.t(this,"salary_amount_lbl")); box.addView(amt);
        // Date — picked with a DatePickerDialog, defaults to today.
        EditText d = Ui.et(this, Lang.t(this,"date_lbl"));
        // Defaults to today's date in the same yyyy-MM-dd form the positive button later
        // validates.
        d.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime()));
        // Not focusable, so the keyboard cannot open and the text is normally set only through the
        // picker.
        d.setFocusable(false); d.setClickable(true);
        d.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            // DatePicker months are zero-based, hence m + 1; the picker always opens on today, not
            // on the date already in the field.
            new DatePickerDialog(this, (dp, y, m, day) ->
                d.setText(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, day)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        box.addView(d);
        EditText note = Ui.et(this, Lang.t(this,"note_optional_lbl")); box.addView(note);
        new AlertDialog.Builder(this).setTitle(Lang.t(this,"salary_paid_dash")+u.optString("name","")).setView(box)
            .setNegativeButton(Lang.t(this,"cancel"),null)
            .setPositiveButton(Lang.t(this,"pay_btn"), (dlg,which)->{
                double a = Ui.parseDouble(amt.getText().toString(),0);
                // Zero, negative or unparseable input (parsed to the 0 default) is rejected and
                // the dialog closes without posting.
                if (a<=0){toastLong(Lang.t(this,"amt_needed"));return;}
                String payDate = d.getText().toString().trim();
                boolean validDate;
                // Strict parsing rejects out-of-range values such as a month of 13 or a 30th day
                // in February; an empty field throws and is caught as invalid.
                try { java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US); sdf.setLenient(false); sdf.parse(payDate); validDate = true; }
                catch (Throwable t) { validDate = false; }
                if (!validDate) { toastLong(Lang.t(this,"date_needed")); return; }
                JSONObject body = new JSONObject();
                // The id defaults to 0 when the member JSON has none.
                try { body.put("action","salary_pay"); body.put("user_id",u.optLong("id",0)); body.put("amount",a); body.put("pay_date",d.getText().toString().trim()); body.put("note",note.getText().toString().trim()); } catch (Throwable ignored) {}
                doPost(body);
            }).show();
    }

    /** Safe delete: asks the server for a summary of the staff member's
     *  linked records first. Without history a plain Delete/Cancel dialog
     *  follows; otherwise a second dialog spells out what will be settled
     *  and requires explicit confirmation before the settling delete is
     *  sent. */
    private void confirmDelete(JSONObject u) {
        // The summary probe posts to the same endpoint as the delete, so it also needs a
        // connection.
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this,"internet_needed")); return; }
        JSONObject probe = new JSONObject();
        try { probe.put("action","delete_summary"); probe.put("user_id",u.optLong("id",0)); } catch (Throwable ignored) {}
        showProgress(Lang.t(this,"loading"));
        ApiClient.postWithCode(this, "staff_action.php", probe,
            (code, res, error, transport) -> {
            hideProgress();
            // Any non-200 status or missing body aborts with the error text, or an empty toast
            // when error is null, and no dialog is shown.
            if (code != 200 || res == null) { toastLong(error==null?"":error); return; }
            // A missing has_history flag counts as false, which leads to the plain delete without
            // settlement.
            if (!res.optBoolean("has_history", false)) {
                // No linked records at all — plain Delete/Cancel.
                new AlertDialog.Builder(this).setTitle(Lang.t(this,"staff_delete_btn"))
                    .setMessage(Lang.t(this,"staff_delete_confirm"))
                    .setNegativeButton(Lang.t(this,"cancel"),null)
                    .setPositiveButton(Lang.t(this,"delete"), (dlg,w)->doAction(u,"delete",null))
                    .show();
            } else {
                // Linked to something — must explicitly confirm settlement.
                new AlertDialog.Builder(this).setTitle(Lang.t(this,"staff_delete_settle_title"))
                    .setMessage(deleteSummaryText(res))
                    .setNegativeButton(Lang.t(this,"cancel"),null)
                    .setPositiveButton(Lang.t(this,"staff_delete_settle_btn"), (dlg,w)->doActionSettle(u))
                    .show();
            }
        });
    }

    private String deleteSummaryText(JSONObject res) {
        // Missing counts or money objects become empty ones, so each line prints 0 instead of
        // failing.
        JSONObject counts = res.optJSONObject("counts"); if (counts == null) counts = new JSONObject();
        JSONObject money = res.optJSONObject("money"); if (money == null) money = new JSONObject();
        StringBuilder sb = new StringBuilder();
        sb.append(Lang.t(this,"staff_delete_settle_info")).append("\n\n");
        sb.append(Lang.t(this,"settle_sales_lbl")).append(": ").append(counts.optInt("sales",0)).append("\n");
        sb.append(Lang.t(this,"settle_refunds_lbl")).append(": ").append(counts.optInt("refunds",0)).append("\n");
        sb.append(Lang.t(this,"settle_expenses_lbl")).append(": ").append(counts.optInt("expenses",0)).append(" (").append(Ui.money(money.optDouble("expenses",0))).append(")\n");
        sb.append(Lang.t(this,"settle_deposits_lbl")).append(": ").append(counts.optInt("deposits",0)).append(" (").append(Ui.money(money.optDouble("deposits",0))).append(")\n");
        sb.append(Lang.t(this,"distribution_due")).append(": ").append(Ui.money(money.optDouble("due",0))).append("\n");
        // Stock quantity is cast to int, so a fractional 2.7 is shown as 2.
        sb.append(Lang.t(this,"staff_delete_stock_lbl")).append(": ").append((int)res.optDouble("stock_qty",0)).append(" · ").append(Ui.money(res.optDouble("stock_value",0)));
        return sb.toString();
    }

    /** Final, explicit confirmation after the second dialog — the actual
     *  destructive, settling POST. */
    private void doActionSettle(JSONObject u) {
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this,"internet_needed")); return; }
        JSONObject body = new JSONObject();
        // The only difference from a plain delete is settle=1, and a separate toast key confirms
        // success.
        try { body.put("action","delete"); body.put("user_id",u.optLong("id",0)); body.put("settle",1); } catch (Throwable ignored) {}
        doPost(body, "staff_delete_settled_toast");
    }

    private void doAction(JSONObject u, String action, JSONObject extra) {
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this,"internet_needed")); return; }
        // When extra is supplied, action and user_id are written into that same object,
        // overwriting any keys of those names.
        JSONObject body = extra!=null ? extra : new JSONObject();
        try { body.put("action",action); body.put("user_id",u.optLong("id",0)); } catch (Throwable ignored) {}
        doPost(body);
    }

    /**
     * Uses the generic done_toast key for every action except the settling delete.
     */
    private void doPost(JSONObject body) { doPost(body, "done_toast"); }

    private void doPost(JSONObject body, String doneMsgKey) {
        showProgress(Lang.t(this,"depositing"));
        ApiClient.post(this, "staff_action.php", body, new ApiClient.Cb(){
            // Reloading after success redraws all cards with the server's new state instead of
            // patching the clicked card.
            @Override public void onOk(JSONObject res){ hideProgress(); toast(Lang.t(StaffActivity.this,doneMsgKey)); load(); }
            @Override public void onErr(String m){ hideProgress(); toastLong(m); }
        });
    }
}
