/*
 * Shows four server-computed reports (profit, best sellers, staff sales and a period comparison)
 * for a window ending today and starting 30 days earlier. onCreate checks the reports permission,
 * sets the window and builds a tab row above a content container. Every tab click or profit
 * grouping toggle updates the tab or groupCategory field and calls load. load picks the query from
 * the current tab and hands the JSON reply to render. render and rowCard read tab again when the
 * reply arrives, not the value it had when the request was sent.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsV340Activity extends BaseActivity {

    /**
     * Tab indices double as positions in the labels array built in buildTabs, so the order here
     * must match that array.
     */
    private static final int TAB_PROFIT = 0;
    private static final int TAB_BEST = 1;
    private static final int TAB_STAFF = 2;
    private static final int TAB_COMP = 3;

    /**
     * Current tab, read by load, render and rowCard; groupCategory survives tab switches and only
     * affects the profit query.
     */
    private int tab = TAB_PROFIT;
    private boolean groupCategory = false;

    /**
     * yyyy-MM-dd strings set only in onCreate and placed directly into query strings; Locale.US
     * keeps their digits ASCII whatever the device locale.
     */
    private String from;
    private String to;

    private LinearLayout tabRow;
    private LinearLayout contentBox;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Without the permission the activity finishes before any layout is built, so none of the
        // fields below is set.
        if (!Prefs.hasPerm(this, "reports")) {
            toastLong(Lang.t(this, "no_perm"));
            finish();
            return;
        }
        scaffold("📈 " + Lang.t(this, "reports_v340_title"), true, true);

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        to = df.format(cal.getTime());
        // to is formatted before the calendar is moved back, so to is today and from is 30 days
        // earlier.
        cal.add(Calendar.DATE, -30);
        from = df.format(cal.getTime());

        tabRow = Ui.row(this);
        body.addView(tabRow);
        body.addView(Ui.spacer(this, 8));

        contentBox = new LinearLayout(this);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(contentBox);

        buildTabs();
        load();
    }

    /**
     * Rebuilds all four buttons on every tab change so the flag passed to Ui.btn is true only for
     * the new tab; removeAllViews first prevents duplicate buttons.
     */
    private void buildTabs() {
        tabRow.removeAllViews();
        String[] labels = new String[]{
                Lang.t(this, "report_profit"),
                Lang.t(this, "report_best"),
                Lang.t(this, "report_staff"),
                Lang.t(this, "report_comparison"),
        };
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            Button bt = Ui.btn(this, labels[i], i == tab);
            bt.setOnClickListener(v -> {
                tab = idx;
                buildTabs();
                load();
            });
            // Zero width with weight 1 splits the row equally among the four buttons.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(2, 2, 2, 2);
            bt.setLayoutParams(lp);
            tabRow.addView(bt);
        }
    }

    /**
     * Comparison sends no dates; the other three send the from/to window, and profit also sends
     * group=category or group=product depending on groupCategory.
     */
    private void load() {
        String path;
        switch (tab) {
            case TAB_BEST:
                path = "reports_v340.php?action=best&from=" + from + "&to=" + to;
                break;
            case TAB_STAFF:
                path = "reports_v340.php?action=staff&from=" + from + "&to=" + to;
                break;
            case TAB_COMP:
                path = "reports_v340.php?action=comparison";
                break;
            default:
                path = "reports_v340.php?action=profit&from=" + from + "&to=" + to
                        + "&group=" + (groupCategory ? "category" : "product");
                break;
        }
        // Progress is hidden in both callbacks; on error the previous content is replaced by the
        // message alone.
        showProgress(Lang.t(this, "loading"));
        ApiClient.get(this, path, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                hideProgress();
                render(data);
            }
            @Override public void onErr(String msg) {
                hideProgress();
                contentBox.removeAllViews();
                contentBox.addView(Ui.tv(ReportsV340Activity.this, msg, 14, Ui.RED, false));
            }
        });
    }

    /**
     * Clears earlier output first; comparison data has a different shape, with named period
     * objects instead of a rows array, so it is drawn separately.
     */
    private void render(JSONObject data) {
        contentBox.removeAllViews();
        if (tab == TAB_COMP) {
            renderComparison(data);
            return;
        }

        // Each sub-toggle sets groupCategory and reloads; render then runs again on the reply, so
        // both buttons are rebuilt with the new flag.
        if (tab == TAB_PROFIT) {
            // sub-toggle by product / category
            LinearLayout sub = Ui.row(this);
            Button bP = Ui.btn(this, Lang.t(this, "report_by_product"), !groupCategory);
            bP.setOnClickListener(v -> { groupCategory = false; load(); });
            sub.addView(bP);
            Button bC = Ui.btn(this, Lang.t(this, "report_by_category"), groupCategory);
            bC.setOnClickListener(v -> { groupCategory = true; load(); });
            sub.addView(bC);
            contentBox.addView(sub);
            contentBox.addView(Ui.spacer(this, 6));
        }

        contentBox.addView(Ui.tv(this, Ui.digits(this, from) + " → " + Ui.digits(this, to), 13, Ui.MUTED, false));

        // A missing or empty rows array shows the empty state, and null entries inside the array
        // are skipped without a card.
        JSONArray arr = data.optJSONArray("rows");
        if (arr == null || arr.length() == 0) {
            contentBox.addView(Ui.emptyState(this, Lang.t(this, "no_data"), ""));
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.optJSONObject(i);
            if (r == null) continue;
            contentBox.addView(rowCard(r));
        }
    }

    /**
     * Picks two fields per tab: best uses qty and revenue, staff uses count and total, and profit
     * uses revenue and profit; absent fields show as 0.
     */
    private View rowCard(JSONObject r) {
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, r.optString("name", ""), 15, Ui.INK, true));

        StringBuilder sb = new StringBuilder();
        if (tab == TAB_BEST) {
            sb.append(Lang.t(this, "report_qty_lbl")).append(": ").append(Ui.num(r.optDouble("qty", 0))).append("  ·  ");
            sb.append(Lang.t(this, "report_revenue_lbl")).append(": ").append(Ui.money(r.optDouble("revenue", 0)));
        } else if (tab == TAB_STAFF) {
            sb.append(Lang.t(this, "sale_count")).append(": ").append(Ui.num(r.optInt("count", 0))).append("  ·  ");
            sb.append(Lang.t(this, "report_revenue_lbl")).append(": ").append(Ui.money(r.optDouble("total", 0)));
        } else {
            sb.append(Lang.t(this, "report_revenue_lbl")).append(": ").append(Ui.money(r.optDouble("revenue", 0))).append("  ·  ");
            sb.append(Lang.t(this, "report_profit_lbl")).append(": ").append(Ui.money(r.optDouble("profit", 0)));
        }
        c.addView(Ui.tv(this, sb.toString(), 13, Ui.MUTED, false));
        c.setLayoutParams(Ui.matchWrap(4));
        return c;
    }

    /**
     * Two passes: the first finds the largest sales among the periods present, and the second
     * scales each period's bar against it.
     */
    private void renderComparison(JSONObject data) {
        String[] keys = new String[]{"today", "yesterday", "this_month", "last_month"};
        String[] titles = new String[]{
                Lang.t(this, "report_today"),
                Lang.t(this, "report_yesterday"),
                Lang.t(this, "report_this_month"),
                Lang.t(this, "report_last_month"),
        };
        double maxVal = 0;
        for (int i = 0; i < keys.length; i++) {
            JSONObject o = data.optJSONObject(keys[i]);
            if (o == null) continue;
            double s = o.optDouble("sales", 0);
            maxVal = Math.max(maxVal, s);
        }
        for (int i = 0; i < keys.length; i++) {
            JSONObject o = data.optJSONObject(keys[i]);
            if (o == null) continue;
            double sales = o.optDouble("sales", 0);
            double profit = o.optDouble("profit", 0);
            contentBox.addView(Ui.tv(this, titles[i] + " — " + Lang.t(this, "report_revenue_lbl") + ": " + Ui.money(sales)
                    + "  ·  " + Lang.t(this, "report_profit_lbl") + ": " + Ui.money(profit), 14, Ui.INK, true));
            // Bars are sales scaled to 20 characters: with max 500 and sales 250, 0.5×20 gives 10;
            // sales 10 gives 0.4, which rounds to 0 and is drawn as a dash. A maxVal of 0 skips
            // the division entirely.
            int bars = (maxVal > 0) ? (int) Math.round((sales / maxVal) * 20) : 0;
            StringBuilder bar = new StringBuilder();
            for (int k = 0; k < bars; k++) bar.append('▓');
            if (bars == 0) bar.append('—');
            contentBox.addView(Ui.tv(this, bar.toString(), 13, Ui.GREEN, false));
            contentBox.addView(Ui.spacer(this, 8));
        }
    }
}
