/*
 * Shows the day's collection screen. load chooses between a network fetch and the cached payload,
 * and render rebuilds the content container from a TodayCollection each time it is called. Every
 * successful fetch rewrites the cache, so the offline branch and later failures can show the most
 * recent totals, but only when their date equals today's. Views are built in code with the Ui
 * helpers; payment rows open the customer screen and cash-sale rows open the receipt screen.
 */
package com.talvivia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Live "today's collection" screen.
 *
 * Fetches today_collection.php; a 403 means no permission. Offline-first:
 * the last fetched JSON is cached in Prefs and re-rendered when the network
 * is unavailable or the request fails.
 */
public class TodayCollectionActivity extends BaseActivity {

    /**
     * Holds everything that load and render produce; it is added to body above the refresh button,
     * so the button stays at the bottom and is never cleared.
     */
    private LinearLayout content;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold("💵 " + Lang.t(this, "today_collection_title"), true, false);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        body.addView(content);
        body.addView(Ui.spacer(this, 10));

        Button refresh = Ui.btn(this, "🔄 " + Lang.t(this, "refresh"), false);
        refresh.setOnClickListener(v -> load());
        body.addView(refresh, Ui.matchWrap(4));

        load();
    }

    /**
     * onCreate has already started a load and the first resume follows right away; while that
     * request is pending, content is empty, so no second request starts.
     */
    @Override protected void onResume() {
        super.onResume();
        // Reload only once something has been shown.
        if (content != null && content.getChildCount() > 0) load();
    }

    private void load() {
        if (!ApiClient.isOnline(this)) {
            // Last-known totals beat "no internet" as long as they are for
            // TODAY — a stale day must never render under a today label.
            TodayCollection cached = TodayCollection.fromCache(Prefs.getTodayCollectionCache(this));
            if (cached != null && cached.isToday(TodayCollection.todayYmd())) {
                render(cached, true);
                return;
            }
            // Clearing first removes any earlier render, so old figures do not stay beside the
            // message.
            content.removeAllViews();
            content.addView(Ui.tv(this, Lang.t(this, "internet_needed"), 15, Ui.RED, false));
            return;
        }
        // The progress indicator is hidden at the top of the callback, before any branch, so it
        // closes on success and on failure alike.
        showProgress(Lang.t(this, "loading"));
        ApiClient.getWithCode(this, "today_collection.php", (status, data, err, raw) -> {
            hideProgress();
            // Only a 200 with a parsed body is cached, so an error response never replaces the
            // last good payload.
            if (status == 200 && data != null) {
                TodayCollection tc = TodayCollection.fromJson(data);
                if (tc != null) {
                    Prefs.saveTodayCollectionCache(this, data.toString());
                    render(tc, false);
                    return;
                }
            }
            content.removeAllViews();
            // The permission case skips the cache, so a user who is denied access does not see
            // cached totals.
            if (status == 403) {
                // No permission to view the collection.
                content.addView(Ui.tv(this, Lang.t(this, "today_collection_no_perm"), 15, Ui.RED, false));
                return;
            }
            // Any other failure: fall back to cache, else surface the error.
            TodayCollection cached = TodayCollection.fromCache(Prefs.getTodayCollectionCache(this));
            // When err is null, the error line is empty rather than showing the text null.
            if (cached != null && cached.isToday(TodayCollection.todayYmd())) render(cached, true);
            else content.addView(Ui.tv(this, err == null ? "" : err, 15, Ui.RED, false));
        });
    }

    private void render(TodayCollection tc, boolean fromCache) {
        // Every render starts from an empty container, so reloads and cache fallbacks never stack
        // sections.
        content.removeAllViews();

        // --- Big total ---
        LinearLayout total = Ui.card(this);
        total.addView(Ui.tv(this, Lang.t(this, "today_collection_cash"), 13, Ui.MUTED, false));
        total.addView(Ui.tv(this, Ui.money(tc.totalCash), 26, Ui.GREEN, true));
        // The line holds the date and the payment count with its suffix; the grand total is added
        // only when non-cash methods contributed.
        String sub = tc.date + "  ·  " + Ui.num(tc.count) + Lang.t(this, "today_collection_count_suffix");
        if (tc.hasOtherMethods()) {
            sub += "  ·  " + Lang.t(this, "today_collection_total") + " " + Ui.money(tc.totalAll);
        }
        total.addView(Ui.tv(this, sub, 13, Ui.MUTED, false));
        // Marks totals that came from the cache rather than from a live response.
        if (fromCache) {
            total.addView(Ui.tv(this, Lang.t(this, "today_collection_offline_note"), 13, Ui.RED, false));
        }
        content.addView(total);
        content.addView(Ui.spacer(this, 10));

        // --- Cash sales, due and total: always the same three lines (zero included). ---
        LinearLayout mix = Ui.card(this);
        mix.addView(kvRow(Lang.t(this, "today_collection_cash_sales"), Ui.money(tc.cashSalesTotal)));
        mix.addView(kvRow(Lang.t(this, "today_collection_due"), Ui.money(tc.dueTotal)));
        mix.addView(kvRow(Lang.t(this, "today_collection_total"), Ui.money(tc.totalAll)));
        content.addView(mix);
        content.addView(Ui.spacer(this, 10));

        // --- By method ---
        if (!tc.byMethod.isEmpty()) {
            // The whole section is skipped when no method rows were parsed.
            content.addView(Ui.tv(this, Lang.t(this, "today_collection_by_method"), 15, Ui.INK, true));
            content.addView(Ui.spacer(this, 4));
            LinearLayout mc = Ui.card(this);
            for (final TodayCollection.MethodRow m : tc.byMethod) {
                mc.addView(kvRow(Lang.methodName(this, m.method), Ui.money(m.amount)));
            }
            content.addView(mc);
            content.addView(Ui.spacer(this, 10));
        }

        // --- Cash sales list: only when the payload carries it. Tap → receipt. ---
        if (tc.hasCashSales) {
            // The header uses cashSalesCount, which can come from the payload and differ from the
            // number of rows listed.
            content.addView(Ui.tv(this, "🛒 " + Lang.t(this, "today_collection_cash_sales")
                + " (" + Ui.num(tc.cashSalesCount) + ")", 15, Ui.INK, true));
            content.addView(Ui.spacer(this, 4));
            if (tc.cashSales.isEmpty()) {
                content.addView(Ui.tv(this, Lang.t(this, "today_collection_cash_sales_empty"), 14, Ui.MUTED, false));
            } else {
                LinearLayout sc = Ui.card(this);
                for (final TodayCollection.CashSale s : tc.cashSales) {
                    LinearLayout line = Ui.row(this);
                    // The label holds the memo number (the sale id when no memo was sent),
                    // followed by the customer name when there is one.
                    String label = Lang.t(this, "ax_2ac37b8e") + s.memoNo;
                    if (!s.customerName.isEmpty()) label += " · " + s.customerName;
                    TextView l = Ui.tv(this, label, 15, Ui.INK, true);
                    // Width 0 with weight 1 lets the label take the spare width and pushes the
                    // amount to the right edge.
                    l.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    line.addView(l);
                    TextView a = Ui.tv(this, Ui.money(s.amount), 15, Ui.GREEN, true);
                    a.setGravity(Gravity.END);
                    line.addView(a);
                    // The receipt is opened by sale id, not by the memo number shown: the sale's
                    // receipt is fetched by that id and handed over as receipt_json.
                    line.setOnClickListener(v -> ApiClient.get(this, "sale.php?id=" + s.saleId, new ApiClient.Cb() {
                        @Override public void onOk(org.json.JSONObject d) { startActivity(new Intent(TodayCollectionActivity.this, ReceiptActivity.class)
                                .putExtra("sale_id", s.saleId).putExtra(ReceiptActivity.EXTRA_RECEIPT, String.valueOf(d.optJSONObject("receipt")))); }
                        @Override public void onErr(String m) { toastLong(m); }
                    }));
                    sc.addView(line);
                    // The time goes on its own line under the row and is left out when empty.
                    if (!s.time.isEmpty()) sc.addView(Ui.tv(this, s.time, 12, Ui.MUTED, false));
                    sc.addView(Ui.spacer(this, 6));
                }
                content.addView(sc);
            }
            content.addView(Ui.spacer(this, 10));
        }

        // --- Payments list ---
        content.addView(Ui.tv(this, Lang.t(this, "today_collection_payments"), 15, Ui.INK, true));
        content.addView(Ui.spacer(this, 4));
        if (tc.payments.isEmpty()) {
            content.addView(Ui.tv(this, Lang.t(this, "today_collection_empty"), 14, Ui.MUTED, false));
        } else {
            LinearLayout pc = Ui.card(this);
            for (final TodayCollection.Payment p : tc.payments) {
                // Row: customer + amount; tappable to the customer detail
                // screen when the customer id is known.
                LinearLayout line = Ui.row(this);
                // Without a name, the customer id is shown instead; it is 0 when neither was sent.
                String who = (p.customerName.isEmpty()
                    ? String.valueOf(p.customerId) : p.customerName);
                TextView l = Ui.tv(this, "👤 " + who, 15, Ui.INK, true);
                l.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                line.addView(l);
                TextView a = Ui.tv(this, Ui.money(p.amount), 15, Ui.GREEN, true);
                a.setGravity(Gravity.END);
                line.addView(a);
                // Rows without a positive customer id get no click handler.
                if (p.customerId > 0) {
                    line.setOnClickListener(v -> {
                        Intent i = new Intent(this, CustomerDetailActivity.class);
                        i.putExtra("customer_detail_id", p.customerId);
                        startActivity(i);
                    });
                }
                pc.addView(line);
                // Detail line: method · time.
                String time = p.method;
                if (!p.time.isEmpty()) time += " · " + p.time;
                if (!time.isEmpty()) pc.addView(Ui.tv(this, time, 12, Ui.MUTED, false));
                pc.addView(Ui.spacer(this, 6));
            }
            content.addView(pc);
        }
    }

    /** A label-left / value-right row. */
    private LinearLayout kvRow(String label, String value) {
        // Uses the same zero-width, weighted label as the list rows, so values line up on the
        // right across the mix and method cards.
        LinearLayout r = Ui.row(this);
        TextView l = Ui.tv(this, label, 14, Ui.INK, false);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        r.addView(l);
        TextView vc = Ui.tv(this, value, 14, Ui.INK, true);
        vc.setGravity(Gravity.END);
        r.addView(vc);
        return r;
    }
}
