/*
 * Screen that opens, closes and reports a cash counter session through the cash_counter.php
 * endpoint. loadCurrent asks the server for the current counter and then renders either an opening
 * form or a closing form with one count field per denomination, followed by a report button.
 * openId holds the id of the counter last loaded and is sent with the close request. A successful
 * open or close calls loadCurrent again, so the view is rebuilt from the server's state rather
 * than patched locally.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cash counter: open / close (denominations) / report. */
public class CashCounterActivity extends BaseActivity {

    /**
     * Container that loadCurrent clears and refills on every reload; all forms and the report
     * button live inside it.
     */
    private LinearLayout box;
    /**
     * Id of the open counter from the last current response; 0 until one has been found.
     */
    private long openId = 0;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        scaffold(Lang.t(this, "cash_counter_title"), true, false);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        body.addView(box);
        // Initial fetch; everything below the title is built from its response.
        loadCurrent();
    }

    private void loadCurrent() {
        // Clears the container and shows a loading line until the callback replaces it.
        box.removeAllViews();
        box.addView(Ui.tv(this, Lang.t(this, "v351_load"), 14, Ui.MUTED, false));
        ApiClient.getWithCode(this, "cash_counter.php?action=current", (code, j, msg, off) -> {
            box.removeAllViews();
            // On a failed request the error text is shown and the open form offered, as if no
            // counter were open.
            if (code != 200 || j == null) {
                box.addView(Ui.tv(this, msg == null ? "" : msg, 14, Ui.RED, false));
                renderOpenForm();
                return;
            }
            // The open counter is either nested under "counter" or is the response itself.
            JSONObject cur = j.optJSONObject("counter");
            // A nested counter wins; with none nested, j itself is used only if it carries an id,
            // else cur stays null. E.g. {"id":5} resolves to j, while {"ok":true} resolves to
            // null.
            if (cur == null && !j.has("id")) cur = null; else if (cur == null) cur = j;
            // A missing, zero or negative id counts as no open counter.
            if (cur == null || cur.optLong("id", 0) <= 0) {
                box.addView(Ui.tv(this, Lang.t(this, "cash_counter_no_open"), 14, Ui.MUTED, false));
                renderOpenForm();
            } else {
                openId = cur.optLong("id", 0);
                renderCloseForm(cur);
            }
            // Added after either form, but not on the failure path above, which returns before
            // reaching this line.
            renderReportButton();
        });
    }

    private void renderOpenForm() {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "cash_counter_open"), 15, Ui.INK, true));
        final android.widget.EditText flt = Ui.etNum(this, Lang.t(this, "cash_counter_opening_float"));
        c.addView(flt);
        Button ok = Ui.btn(this, Lang.t(this, "cash_counter_open"), true);
        ok.setOnClickListener(v -> {
            // Ui.parseDouble is given 0 as its fallback; only a negative result is rejected, with
            // a toast naming the field.
            double f = Ui.parseDouble(flt.getText().toString(), 0);
            if (f < 0) { toastLong(Lang.t(this, "cash_counter_opening_float")); return; }
            JSONObject req = new JSONObject();
            // JSONObject.put throws only for NaN or infinite values; such a failure is swallowed
            // and the request goes out without opening_float.
            try { req.put("opening_float", f); } catch (Throwable ignore) {}
            showProgress(Lang.t(this, "saving"));
            ApiClient.postWithCode(this, "cash_counter.php?action=open", req, (code, j, msg, off) -> {
                hideProgress();
                // Success reloads, which now finds the open counter and shows the close form.
                if (code == 200) {
                    toastLong(Lang.t(this, "cash_counter_opened"));
                    loadCurrent();
                } else toastLong(msg == null ? "" : msg);
            });
        });
        c.addView(ok, Ui.matchWrap(4));
        box.addView(c);
    }

    private void renderCloseForm(JSONObject cur) {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "cash_counter_current"), 15, Ui.INK, true));
        // A missing expected value becomes 0; it is also the fallback used after closing if the
        // server omits its own figure.
        final double expected = cur.optDouble("expected", 0);
        c.addView(Ui.tv(this, Lang.t(this, "cash_counter_opening_float") + ": "
                + Ui.money(cur.optDouble("opening_float", 0)), 14, Ui.INK, false));
        // The expected line is shown only when the server sent that field.
        if (cur.has("expected")) {
            c.addView(Ui.tv(this, Lang.t(this, "cash_counter_expected") + ": " + Ui.money(expected),
                    14, Ui.INK, false));
        }
        box.addView(c);

        box.addView(Ui.spacer(this, 8));
        box.addView(Ui.tv(this, Lang.t(this, "cash_counter_denom"), 15, Ui.INK, true));
        // One field per entry of V351Logic.DENOMS; the index order is shared by readCounts and the
        // denominations map sent on close.
        final android.widget.EditText[] qIn = new android.widget.EditText[V351Logic.DENOMS.length];
        for (int i = 0; i < V351Logic.DENOMS.length; i++) {
            // Hint and label are the denomination value with a currency sign in front.
            android.widget.EditText e = Ui.etNum(this, "৳" + V351Logic.DENOMS[i]);
            e.setText("0");
            box.addView(Ui.labeledField(this, "৳" + V351Logic.DENOMS[i], e));
            qIn[i] = e;
        }
        final TextView tvCounted = Ui.tv(this, "", 15, Ui.GREEN, true);
        box.addView(tvCounted);
        // One shared watcher recomputes the total from all fields on any edit; the counted label
        // stays empty until the first edit.
        android.text.TextWatcher w = new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c2) {}
            public void onTextChanged(CharSequence s, int a, int b, int c2) {
                tvCounted.setText(Lang.t(CashCounterActivity.this, "cash_counter_counted") + ": "
                        + Ui.money(V351Logic.denomTotal(readCounts(qIn))));
            }
            public void afterTextChanged(android.text.Editable s) {}
        };
        for (android.widget.EditText e : qIn) e.addTextChangedListener(w);

        Button close = Ui.btn(this, Lang.t(this, "cash_counter_close"), true);
        close.setOnClickListener(v -> {
            // Counts are read at click time, not taken from the watcher's last total.
            int[] counts = readCounts(qIn);
            JSONObject den = new JSONObject();
            try {
                // Keys are the denomination values as strings and values are their counts, e.g.
                // {"100":2,"50":3}.
                for (int i = 0; i < V351Logic.DENOMS.length; i++)
                    den.put(String.valueOf(V351Logic.DENOMS[i]), counts[i]);
            } catch (Throwable ignore) {}
            JSONObject req = new JSONObject();
            // openId tells the server which counter to close.
            try { req.put("id", openId); req.put("denominations", den); } catch (Throwable ignore) {}
            showProgress(Lang.t(this, "saving"));
            ApiClient.postWithCode(this, "cash_counter.php?action=close", req, (code, j, msg, off) -> {
                hideProgress();
                if (code == 200 && j != null) {
                    // Server figures win, and each missing one falls back to a local value:
                    // expected from the loaded counter, counted from the local denomination total,
                    // difference as counted minus expected. E.g. counted 950 against expected 1000
                    // gives -50.
                    double exp = j.optDouble("expected", expected);
                    double counted = j.optDouble("counted", V351Logic.denomTotal(counts));
                    double diff = j.optDouble("difference", counted - exp);
                    new AlertDialog.Builder(this)
                        .setTitle(Lang.t(this, "cash_counter_closed"))
                        .setMessage(Lang.t(this, "cash_counter_expected") + ": " + Ui.money(exp) + "\n"
                            + Lang.t(this, "cash_counter_counted") + ": " + Ui.money(counted) + "\n"
                            + Lang.t(this, "cash_counter_difference") + ": " + Ui.money(diff))
                        .setPositiveButton(Lang.t(this, "ok_btn"), (d, w2) -> loadCurrent())
                        .show();
                } else toastLong(msg == null ? "" : msg);
            });
        });
        box.addView(close, Ui.matchWrap(4));
    }

    /**
     * The loop stops at the shorter of the two lengths so neither array is over-indexed. Each
     * field is parsed with default 0, and negative entries are raised to 0.
     */
    private int[] readCounts(android.widget.EditText[] qIn) {
        int[] c = new int[V351Logic.DENOMS.length];
        for (int i = 0; i < qIn.length && i < c.length; i++)
            c[i] = Math.max(0, Ui.parseInt(qIn[i].getText().toString(), 0));
        return c;
    }

    private void renderReportButton() {
        Button rep = Ui.btn(this, Lang.t(this, "cash_counter_report"), false);
        rep.setOnClickListener(v -> {
            showProgress(Lang.t(this, "v351_load"));
            ApiClient.getWithCode(this, "cash_counter.php?action=report", (code, j, msg, off) -> {
                hideProgress();
                if (code != 200 || j == null) { toastLong(msg == null ? "" : msg); return; }
                // Rows come from report, or from items when report is absent.
                JSONArray rows = j.optJSONArray("report");
                if (rows == null) rows = j.optJSONArray("items");
                StringBuilder sb = new StringBuilder();
                // Non-object entries are skipped; each remaining row becomes one line with its
                // date, expected amount and difference.
                if (rows != null) for (int i = 0; i < rows.length(); i++) {
                    JSONObject r = rows.optJSONObject(i);
                    if (r == null) continue;
                    sb.append(r.optString("date", "")).append("  ·  ")
                        .append(Lang.t(this, "cash_counter_expected")).append(": ")
                        .append(Ui.money(r.optDouble("expected", 0))).append("  ·  ")
                        .append(Lang.t(this, "cash_counter_difference")).append(": ")
                        .append(Ui.money(r.optDouble("difference", 0))).append("\n");
                }
                new AlertDialog.Builder(this)
                    .setTitle(Lang.t(this, "cash_counter_report"))
                    .setMessage(sb.length() == 0 ? Lang.t(this, "v351_empty_list") : sb.toString())
                    .setPositiveButton(Lang.t(this, "ok_btn"), null)
                    .show();
            });
        });
        box.addView(rep, Ui.matchWrap(4));
    }
}
