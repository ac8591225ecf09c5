/*
 * Shows the refunds recorded on one day, fetched page by page from refunds.php through the cached
 * API call. The date field holds the day as yyyy-MM-dd text; shiftDay moves it and reloads from
 * page 1. load either rebuilds listBox and the total line or, for later pages, appends rows after
 * the existing ones. A cached response adds an age banner as the first child of listBox, which the
 * empty-state check has to allow for.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Daily refund list loaded from refunds.php, with day navigation and paging;
 * cached results show a staleness banner.
 */
public class RefundsActivity extends BaseActivity {
    private String date;
    private TextView tvDay, tvSum;
    private LinearLayout listBox;
    private int dayGen;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold("↩️ " + Lang.t(this, "refund"), true, true);

        // Locale.US keeps the pattern and digits ASCII, because the same text goes straight into
        // the request query and is parsed back by shiftDay.
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());

        LinearLayout nav = Ui.row(this);
        Button prev = Ui.btn(this, Lang.t(this, "ax_3b187926"), false);
        prev.setOnClickListener(v -> shiftDay(-1));
        nav.addView(prev, new LinearLayout.LayoutParams(0, -2, 1f));
        tvDay = Ui.tv(this, "", 15, Ui.GREEN, true);
        tvDay.setGravity(Gravity.CENTER);
        nav.addView(tvDay, new LinearLayout.LayoutParams(0, -2, 1f));
        Button next = Ui.btn(this, Lang.t(this, "ax_0f058b94"), false);
        next.setOnClickListener(v -> shiftDay(1));
        nav.addView(next, new LinearLayout.LayoutParams(0, -2, 1f));
        body.addView(nav);

        tvSum = Ui.tv(this, "", 14, Ui.RED, true);
        body.addView(tvSum);
        body.addView(Ui.spacer(this, 8));

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        load(1, false);
    }

    private void shiftDay(int delta) {
        // Any parse failure is swallowed, leaving date unchanged and the list not reloaded.
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar cal = Calendar.getInstance();
            // Calendar handles month and year rollover, so stepping back from the first of a month
            // lands on the last day of the previous month.
            cal.setTime(f.parse(date));
            cal.add(Calendar.DATE, delta);
            date = f.format(cal.getTime());
            dayGen++;
            load(1, false);
        } catch (Throwable ignored) {
        }
    }

    private void load(final int page, final boolean append) {
        // The day label is updated before the request, so it shows the new date while the response
        // is pending or if the request fails.
        tvDay.setText(date);
        final int gen = dayGen;
        ApiClient.getCached(this, "refunds.php?date=" + date + "&page=" + page, 60_000,
                new ApiClient.CachedCb() {
            @Override
            public void onOk(JSONObject d, boolean cached, long ageMs) {
                if (gen != dayGen) return;
                // Only a first-page load clears the list, adds the stale banner and sets the
                // total. Appended pages add rows only, so the total stays the one from the first
                // page's response.
                if (!append) {
                    listBox.removeAllViews();
                    /* stale-cache banner before the list */
                    if (cached) listBox.addView(Ui.tv(RefundsActivity.this,
                            SyncEngine.staleCaption(RefundsActivity.this, ageMs), 12,
                            -1086464, false));
                    tvSum.setText(Lang.t(RefundsActivity.this, "ax_fef9f819")
                            + Ui.money(d.optDouble("sum_amount", 0)));
                }
                JSONArray items = d.optJSONArray("items");
                if (items != null) for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.optJSONObject(i);
                    if (o != null) listBox.addView(rowView(o));
                }
                // The empty message appears when listBox has no children, or when a fresh cached
                // load produced only the banner. For example, a cached reply with no items leaves
                // one child and still gets the message.
                if (listBox.getChildCount() == 0
                        || (!append && cached && listBox.getChildCount() == 1)) {
                    listBox.addView(Ui.tv(RefundsActivity.this,
                            Lang.t(RefundsActivity.this, "ax_54cdf8e2"),
                            14, Ui.MUTED, false));
                }
                // Each page reporting has_more adds its own button at the end. Tapping it hides
                // the button and loads page + 1 in append mode, whose rows land after the hidden
                // button and which may add a new button of its own.
                if (d.optBoolean("has_more", false)) {
                    final Button more = Ui.btn(RefundsActivity.this,
                            Lang.t(RefundsActivity.this, "ax_42aa7ace"), false);
                    more.setOnClickListener(v -> {
                        more.setVisibility(View.GONE);
                        load(page + 1, true);
                    });
                    listBox.addView(more, Ui.matchWrap(4));
                }
            }

            @Override
            public void onErr(String msg) {
                if (gen != dayGen) return;
                // Any failure, including one for a later page, replaces the whole list with the
                // error text.
                listBox.removeAllViews();
                listBox.addView(Ui.tv(RefundsActivity.this, msg, 14, Ui.RED, false));
            }
        });
    }

    private View rowView(JSONObject o) {
        LinearLayout c = Ui.card(this);
        LinearLayout r = Ui.row(this);
        TextView memo = Ui.tv(this,
                Lang.t(this, "ax_2ac37b8e")
                        + MemoNo.memoOf(o, "sale_id")
                        + "  ·  " + o.optString("date", ""),
                14, Ui.INK, true);
        // Zero width with weight 1 lets the memo take the spare width, pushing the amount to the
        // right edge of the row.
        memo.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        r.addView(memo);
        r.addView(Ui.tv(this, Ui.money(o.optDouble("amount", 0)), 15, Ui.RED, true));
        c.addView(r);
        String cn = o.optString("customer_name", "");
        /* translated placeholder when the customer name is missing */
        c.addView(Ui.tv(this, Lang.t(this, "ax_761928a6")
                        + ((cn.isEmpty() || "null".equals(cn))
                        ? Lang.t(this, "ax_7596d606") : cn),
                13, Ui.MUTED, false));
        c.addView(Ui.tv(this, Lang.t(this, "ax_b729a99a")
                        + Ui.money(o.optDouble("due_adjusted", 0))
                        + Lang.t(this, "ax_4576e30d")
                        + Ui.money(o.optDouble("cash_returned", 0)),
                13, Ui.MUTED, false));
        String reason = o.optString("reason", "");
        // optString returns the text null for a JSON null, so that value is treated like a missing
        // reason.
        if (!reason.isEmpty() && !"null".equals(reason))
            c.addView(Ui.tv(this, Lang.t(this, "ax_4503861f") + reason, 13, Ui.MUTED, false));
        String by = o.optString("by_name", "");
        if (!by.isEmpty())
            c.addView(Ui.tv(this, Lang.t(this, "ax_1ce420c8") + by, 12, Ui.MUTED, false));
        c.setLayoutParams(Ui.matchWrap(4));
        return c;
    }
}
