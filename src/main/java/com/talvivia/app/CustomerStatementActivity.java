/*
 * Shows one customer's account statement between two dates and can export it as a PDF. The
 * customer comes from the EXTRA_CUSTOMER_ID extra or from a search dialog over LocalDb. The range
 * starts as the last 30 days and changes through date pickers that rewrite the from/to strings.
 * load fetches customer_statement.php for the current customer and range, keeps the response in
 * lastData and passes it to render, which rebuilds listBox. doPdf builds the file from lastData on
 * a background thread, so a PDF reflects the last successful load, not a range picked since then.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * كشف حساب العميل:
 *   - اختيار العميل.
 *   - نطاق تاريخ (من/إلى).
 *   - جلب الحركات من customer_statement.php.
 *   - عرض البيانات.
 *   - تحميل PDF (StatementPdf).
 */
public class CustomerStatementActivity extends BaseActivity {

    /**
     * Intent extra key; when it is absent no customer is preselected and the user must pick one.
     */
    public static final String EXTRA_CUSTOMER_ID = "statement_customer_id";

    /**
     * A value of zero or less means no customer is chosen; load refuses to run until it is
     * positive.
     */
    private long customerId = 0;
    private TextView tvCustomer, tvFrom, tvTo;
    /**
     * yyyy-MM-dd strings that are sent as query parameters and parsed back by pickDate.
     */
    private String from, to;
    private LinearLayout listBox;
    /**
     * Last successful statement response; null until the first load succeeds, and a failed load
     * leaves the previous value in place.
     */
    private JSONObject lastData;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Statements require the ledger permission; without it the screen closes at once.
        if (!Prefs.hasPerm(this, "ledger")) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        scaffold("📄 " + Lang.t(this, "statement_title"), true, true);

        customerId = getIntent()==null ? 0 : getIntent().getLongExtra(EXTRA_CUSTOMER_ID, 0);
        // default: من شهر قبل إلى اليوم
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        to = fmt.format(c.getTime());
        // Subtracts 30 days from the same Calendar after "to" was formatted, so "from" is 30 days
        // earlier; Calendar rolls back across month and year ends.
        c.add(Calendar.DATE, -30);
        from = fmt.format(c.getTime());

        tvCustomer = Ui.tv(this, Lang.t(this,"statement_pick_customer"), 15, Ui.GREEN, true);
        // Tapping the customer label opens the search picker.
        tvCustomer.setOnClickListener(v -> showCustomerPicker());
        body.addView(tvCustomer);
        body.addView(Ui.spacer(this, 8));

        LinearLayout range = Ui.row(this);
        tvFrom = Ui.tv(this, Lang.t(this,"statement_from") + ": " + Ui.digits(this,from), 14, Ui.INK, false);
        tvFrom.setOnClickListener(v -> pickDate(true));
        range.addView(tvFrom);
        tvTo = Ui.tv(this, Lang.t(this,"statement_to") + ": " + Ui.digits(this,to), 14, Ui.INK, false);
        tvTo.setOnClickListener(v -> pickDate(false));
        range.addView(tvTo);
        body.addView(range);

        Button load = Ui.btn(this, Lang.t(this,"load"), true);
        load.setOnClickListener(v -> load());
        body.addView(Ui.spacer(this, 6));
        body.addView(load, Ui.matchWrap(4));

        Button pdf = Ui.btn(this, "📥 " + Lang.t(this,"statement_pdf"), false);
        pdf.setOnClickListener(v -> doPdf());
        body.addView(Ui.spacer(this, 6));
        body.addView(pdf, Ui.matchWrap(4));

        body.addView(Ui.spacer(this, 8));
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        // With a preselected customer the cached name replaces the prompt and the statement loads
        // at once; if the customer is not cached the prompt text stays but the load still runs.
        if (customerId>0) {
            JSONObject cached = LocalDb.get(this).getCustomer(customerId);
            if (cached != null) tvCustomer.setText(cached.optString("name","") );
            load();
        }
    }

    private void pickDate(boolean isFrom) {
        String v = isFrom ? from : to;
        // Fallback values for the picker when the stored string is too short or not numeric.
        int y = 2026, m = 0, d = 1;
        try {
            y = Integer.parseInt(v.substring(0,4));
            // DatePickerDialog months are zero-based, so a stored "-03-" becomes 2.
            m = Integer.parseInt(v.substring(5,7)) - 1;
            d = Integer.parseInt(v.substring(8,10));
        } catch (Throwable ignored) {}
        DatePickerDialog dlg = new DatePickerDialog(this, (view, yy, mm, dd) -> {
            // Adds the month back and zero-pads, so month index 2 and day 5 become "-03-05".
            String s = String.format(Locale.US, "%04d-%02d-%02d", yy, mm+1, dd);
            // Picking a date only updates the state and the label; the statement is refetched only
            // when load is pressed.
            if (isFrom) { from = s; tvFrom.setText(Lang.t(this,"statement_from") + ": " + Ui.digits(this,from)); }
            else        { to = s;   tvTo.setText  (Lang.t(this,"statement_to")   + ": " + Ui.digits(this,to));   }
        }, y, m, d);
        dlg.show();
    }

    private void showCustomerPicker() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(Ui.dp(this,16), Ui.dp(this,12), Ui.dp(this,16), Ui.dp(this,8));
        EditText et = Ui.et(this, Lang.t(this,"search_customer_hint"));
        v.addView(et);
        LinearLayout results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        v.addView(results);
        AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle(Lang.t(this,"statement_pick_customer"))
            .setView(v).setNegativeButton(Lang.t(this,"cancel"), null).create();
        // Each keystroke requeries LocalDb, so the picker searches only locally cached customers
        // and works offline.
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                results.removeAllViews();
                String q = s.toString().trim();
                // An empty query clears the results instead of listing every customer.
                if (q.isEmpty()) return;
                java.util.List<JSONObject> rows = LocalDb.get(CustomerStatementActivity.this).listCustomers(q);
                for (JSONObject r : rows) {
                    TextView row = Ui.tv(CustomerStatementActivity.this, "👤 " + r.optString("name",""), 15, Ui.INK, false);
                    row.setPadding(0, Ui.dp(CustomerStatementActivity.this,8), 0, Ui.dp(CustomerStatementActivity.this,8));
                    // Choosing a row closes the dialog, switches customerId and loads the
                    // statement immediately.
                    row.setOnClickListener(vv -> {
                        dlg.dismiss();
                        customerId = r.optLong("id", 0);
                        tvCustomer.setText(r.optString("name",""));
                        load();
                    });
                    results.addView(row);
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        dlg.show();
    }

    private void load() {
        // The customer check comes first; the statement exists only on the server, so there is no
        // offline fallback.
        if (customerId<=0) { toastLong(Lang.t(this,"statement_pick_customer")); return; }
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this,"internet_needed")); return; }
        showProgress(Lang.t(this,"loading"));
        ApiClient.get(this, "customer_statement.php?customer_id=" + customerId + "&from=" + from + "&to=" + to, new ApiClient.Cb(){
            @Override public void onOk(JSONObject d) {
                hideProgress();
                lastData = d;
                render(d);
            }
            // A failed load replaces the list with the message, but lastData keeps the earlier
            // response, so the PDF button still exports that one.
            @Override public void onErr(String m) {
                hideProgress();
                listBox.removeAllViews();
                listBox.addView(Ui.tv(CustomerStatementActivity.this, m, 14, Ui.RED, false));
            }
        });
    }

    private void render(JSONObject d) {
        listBox.removeAllViews();
        // The opening balance shows as 0 when the response lacks it.
        listBox.addView(Ui.tv(this, Lang.t(this,"statement_opening") + ": " + Ui.money(d.optDouble("opening", 0)), 15, Ui.INK, true));
        JSONArray lines = d.optJSONArray("lines");
        if (lines==null || lines.length()==0) {
            listBox.addView(Ui.emptyState(this, Lang.t(this,"no_data"), ""));
        } else {
            for (int i=0; i<lines.length(); i++) {
                // Entries that are not JSON objects are skipped instead of failing the whole
                // render.
                JSONObject ln = lines.optJSONObject(i); if (ln==null) continue;
                LinearLayout card = Ui.card(this);
                String type = ln.optString("type","");
                // Any type other than payment or refund, including a missing type, is labelled as
                // a sale.
                String typeLbl = "payment".equals(type) ? Lang.t(this,"statement_payment")
                               : "refund".equals(type) ? Lang.t(this,"statement_refund")
                               : Lang.t(this,"statement_sale");
                card.addView(Ui.tv(this, Ui.digits(this,ln.optString("date","")) + "  ·  " + typeLbl + "  ·  " + ln.optString("ref",""), 14, Ui.INK, true));
                String desc = ln.optString("desc","");
                if (!desc.isEmpty()) card.addView(Ui.tv(this, desc, 13, Ui.MUTED, false));
                double debit = ln.optDouble("debit", 0);
                double credit = ln.optDouble("credit", 0);
                // Debit and credit lines appear only when positive, so a line with both at zero
                // shows just its header and description.
                if (debit > 0) card.addView(Ui.tv(this, Lang.t(this,"report_revenue_lbl") + ": " + Ui.money(debit), 13, Ui.RED, false));
                if (credit > 0) card.addView(Ui.tv(this, Lang.t(this,"statement_payment") + ": " + Ui.money(credit), 13, Ui.GREEN, false));
                card.setLayoutParams(Ui.matchWrap(4));
                listBox.addView(card);
            }
        }
        listBox.addView(Ui.spacer(this, 8));
        // The closing balance is taken from the server response, not summed from the rendered
        // lines.
        listBox.addView(Ui.tv(this, Lang.t(this,"statement_closing") + ": " + Ui.money(d.optDouble("closing", 0)), 16, Ui.GREEN, true));
    }

    private void doPdf() {
        // Copies lastData to a local so the worker thread uses one object even if a later load
        // replaces the field meanwhile.
        JSONObject data = lastData;
        if (data==null) { toastLong(Lang.t(this,"statement_pick_customer")); return; }
        showProgress(Lang.t(this,"downloading"));
        // The build runs off the UI thread; any exception leaves f null, which is reported as a
        // failure instead of crashing.
        new Thread(() -> {
            File f = null;
            try { f = StatementPdf.build(this, data); } catch (Throwable ignored) {}
            File fFinal = f;
            // Returns to the UI thread to hide progress and to share the file or show the failure
            // toast.
            runOnUiThread(() -> { hideProgress();
                if (fFinal != null) FileShare.share(this, fFinal, "application/pdf");
                else toastLong(Lang.t(this, "full_report_pdf_failed"));
            });
        }).start();
    }
}
