/*
 * Shows server sales page by page, optionally limited to dist slips and to a from/to date range
 * chosen by chips or passed in the launching intent. load() rebuilds or appends to listBox. An
 * offline first-page load shows only unsynced local sales. An online load goes through the cached
 * API, renders each item with saleRow, raises the stored last memo number and rebuilds the
 * net-of-refund footer. from and to are state shared by load, rangeChip and refreshChips. moreBtn
 * tracks the current Load more button so a later page can remove or restore it.
 */
package com.talvivia.app;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * "বিক্রির তালিকা": paginated list of sales with date-range filter chips.
 * Tapping a row opens SaleDetailActivity for that sale.
 */
public class SalesActivity extends BaseActivity {

  private LinearLayout listBox;
  private TextView tvSummary;
  private Button moreBtn;
  /** Bumped by every first-page load; responses from an earlier range are dropped. */
  private int loadGen = 0;
  /**
   * An empty from means no date filter; from and to are set together and are sent to the server
   * only when from is non-empty.
   */
  private String from = "", to = "";
  private boolean distOnly = false;
  /**
   * Holds every chip built by rangeChip so refreshChips can restyle them; each chip's tag holds
   * "from|to" for matching.
   */
  private final List<Button> chips = new ArrayList<>();

  /** When set, the list is limited to dist/return slips (?dist=1). */
  public static final String EXTRA_DIST_ONLY = "sales_dist_only";
  /** Optional initial date range; used only when both ends are given. */
  public static final String EXTRA_FROM = "sales_from";
  public static final String EXTRA_TO = "sales_to";

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    distOnly = getIntent() != null && getIntent().getBooleanExtra(EXTRA_DIST_ONLY, false);
    scaffold("↩️ " + Lang.t(this, distOnly ? "dist_returns" : "sales_ledger"), true, true);
    addDistPinBar();
    String f = getIntent().getStringExtra(EXTRA_FROM), t = getIntent().getStringExtra(EXTRA_TO);
    // Both extras must be present; one alone is ignored and the list stays unfiltered, which also
    // selects the all chip built next.
    if (f != null && t != null) { from = f; to = t; }

    LinearLayout chipRow = Ui.row(this);
    // Chips are created after from/to are set so rangeChip can mark the one matching the initial
    // range as primary; the all chip matches the empty range.
    chipRow.addView(rangeChip(Lang.t(this, "cat_all"), "", ""));
    String todayStr = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        .format(java.util.Calendar.getInstance().getTime());
    chipRow.addView(rangeChip(Lang.t(this, "date_today"), todayStr, todayStr));
    java.util.Calendar first = java.util.Calendar.getInstance();
    // The month chip runs from the first day of the current month through today, both formatted
    // yyyy-MM-dd in the US locale, which is the same form the URL carries.
    first.set(java.util.Calendar.DAY_OF_MONTH, 1);
    String monthStart = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        .format(first.getTime());
    chipRow.addView(rangeChip(Lang.t(this, "this_month_chip"), monthStart, todayStr));
    body.addView(chipRow);
    body.addView(Ui.spacer(this, 8));

    listBox = new LinearLayout(this);
    listBox.setOrientation(LinearLayout.VERTICAL);
    body.addView(listBox);

    tvSummary = Ui.tv(this, "", 15, Ui.GREEN, true);
    body.addView(Ui.spacer(this, 8));
    body.addView(tvSummary);

    // onResume reloads only when listBox already has children, so while this first load has not
    // yet filled the list, resuming does not start another request.
    load(1, false);
  }

  @Override protected void onResume() {
    super.onResume();
    // Reload on return once the list has been populated.
    if (listBox != null && listBox.getChildCount() > 0) load(1, false);
  }

  private Button rangeChip(String label, String fromD, String toD) {
    // The selected style at creation compares against the current range; later changes go through
    // refreshChips.
    Button b = Ui.btn(this, label, fromD.equals(from) && toD.equals(to));
    b.setTextSize(13);
    b.setTag(fromD + "|" + toD);
    b.setSingleLine(true);
    b.setEllipsize(android.text.TextUtils.TruncateAt.END);
    // Equal-share width across the chip row.
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    int mg = Ui.dp(this, 3);
    lp.setMargins(mg, mg, mg, mg);
    b.setLayoutParams(lp);
    b.setOnClickListener(v -> {
      // The range must be set before reloading, because load reads from and to when it builds the
      // URL.
      from = fromD; to = toD;
      refreshChips();
      load(1, false);
    });
    chips.add(b);
    return b;
  }


  private void refreshChips() {
    String active = from + "|" + to;
    for (Button c : chips) {
      if (active.equals(c.getTag())) Ui.stylePrimaryButton(this, c);
      else Ui.styleSecondaryButton(this, c);
    }
  }

  private void addLocalSales() {
    // Sales saved on this device but not yet synced; each is shown as a warning-styled card ahead
    // of the server rows.
    java.util.List<LocalDb.LocalSale> locals = LocalDb.get(this).listUnsyncedSales();
    for (LocalDb.LocalSale ls : locals) {
      LinearLayout card = Ui.card(this);
      card.setBackground(Ui.warnDrawable(this, true));
      LinearLayout headR = Ui.row(this);
      TextView when = Ui.tv(this, Lang.t(this, "sales_local_sale") +
          SyncEngine.bdTime(ls.createdAt), 14, Ui.INK, true);
      when.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      headR.addView(when);
      headR.addView(Ui.tv(this, Ui.money(ls.total), 15, Ui.GREEN, true));
      card.addView(headR);
      card.addView(Ui.tv(this, "⏳ " + Lang.t(this, "sync_pending"),
          12, 0xFFEF6C00, true));
      final LocalDb.LocalSale rec = ls;
      card.setOnClickListener(v -> {
        android.content.Intent it = new android.content.Intent(this, ReceiptActivity.class);
        it.putExtra("receipt_json", rec.receiptJson);
        // The receipt screen is built from the stored receipt JSON, and 0 marks the absence of a
        // server id.
        it.putExtra("sale_id", 0L);        // local sale: no server id yet
        startActivity(it);
      });
      LinearLayout.LayoutParams lp = Ui.matchWrap(4);
      card.setLayoutParams(lp);
      listBox.addView(card);
    }
  }

  /**
   * Network-first, cache-fallback read ({@link ApiClient#getCached}). When the
   * device is offline on a first-page load, only the unsynced local sales are
   * shown together with an explainer.
   */
  private void load(int p, boolean append) {
    final int gen = append ? loadGen : ++loadGen;
    // The offline check applies only to page-1 loads; an append while offline still goes to
    // getCached.
    if (!append && !ApiClient.isOnline(this)) {
      listBox.removeAllViews();
      if (!distOnly) addLocalSales();
      listBox.addView(Ui.tv(this,
          Lang.t(this, "server_history_needs_net"),
          13, Ui.MUTED, false));
      tvSummary.setText("");
      return;
    }
    String url = "sales.php?page=" + p;
    if (distOnly) url += "&dist=1";
    // to is appended whenever from is set, so chip and intent ranges must both supply both ends.
    if (!from.isEmpty()) url += "&from=" + from + "&to=" + to;
    ApiClient.getCached(this, url, 60_000, new ApiClient.CachedCb() {
      @Override public void onOk(JSONObject j, boolean stale, long at) {
        if (gen != loadGen) return;
        if (!append) {
          listBox.removeAllViews();
          // Unsynced sales from this device lead the first page (not on the dist filter).
          if (!distOnly) addLocalSales();
          // stale marks a response served from cache; a caption built from its time at sits above
          // the rows.
          if (stale) listBox.addView(Ui.tv(SalesActivity.this,
              SyncEngine.staleCaption(SalesActivity.this, at), 12, 0xFFEF6C00, false));
        }
        JSONArray items = j.optJSONArray("items");
        if (items != null) {
          // Tracks the largest memo_no on this page; items without one count as 0 and never lower
          // the stored value.
          long maxMemo = 0;
          for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            listBox.addView(saleRow(it));
            maxMemo = Math.max(maxMemo, it.optLong("memo_no", 0));
          }
          // Raise the stored last memo number to the highest one in this page.
          if (maxMemo > 0) {
            try {
              LocalDb ldb = LocalDb.get(SalesActivity.this);
              String key = MemoNo.metaKey(Prefs.getShop(SalesActivity.this).optLong("id", 0));
              // The stored value only rises: with 120 stored, a page maximum of 118 leaves 120 and
              // a maximum of 125 stores 125. Any failure here is swallowed, so the list still
              // renders.
              if (maxMemo > ldb.getMetaLong(key, 0)) ldb.setMeta(key, String.valueOf(maxMemo));
            } catch (Throwable ignore) {}
          }
        }
        // The empty state appears only when no local card, stale caption or server row was added.
        if (listBox.getChildCount() == 0) {
          listBox.addView(Ui.emptyState(SalesActivity.this, Lang.t(SalesActivity.this, "sales_empty"),
              Lang.t(SalesActivity.this, "sales_empty_hint")));
        }
        // Footer totals come from RefundNet (net of refunds).
        RefundNet.SalesSummary s = RefundNet.salesSummary(j);
        String line = Lang.t(SalesActivity.this, "sales_total_sales") + Ui.money(s.netTotal)
            + Lang.t(SalesActivity.this, "sales_total_due_sep") + Ui.money(s.netDue);
        String sub = RefundNet.ledgerSubline(
            Lang.t(SalesActivity.this, "refunds_deducted_lbl"), Ui.money(s.refunds),
            Lang.t(SalesActivity.this, "due_adjusted_lbl"), Ui.money(s.dueAdjusted),
            s.refunds, s.dueAdjusted);
        // The sub-line is left out when ledgerSubline returns an empty string.
        tvSummary.setText(sub.isEmpty() ? line : line + "\n" + sub);
        if (j.optBoolean("has_more", false)) {
          // Removes the previous, already hidden Load more button so only one sits at the end of
          // the list.
          if (moreBtn != null) listBox.removeView(moreBtn);
          Button more = Ui.btn(SalesActivity.this, Lang.t(SalesActivity.this, "load_more"), false);
          moreBtn = more;
          more.setOnClickListener(v -> {
            // The button is hidden rather than removed so onErr can show it again if the next page
            // fails.
            more.setVisibility(View.GONE);
            // Each lambda captures its own p, so every button requests the page after the one that
            // created it.
            load(p + 1, true);
          });
          listBox.addView(more, Ui.matchWrap(4));
        } else moreBtn = null;
      }
      @Override public void onErr(String m) {
        if (gen != loadGen) return;
        // A failed first-page load still shows the local unsynced sales, with the red error text
        // below them.
        if (!append) { listBox.removeAllViews(); if (!distOnly) addLocalSales(); moreBtn = null; }
        else if (moreBtn != null) moreBtn.setVisibility(View.VISIBLE);
        listBox.addView(Ui.tv(SalesActivity.this, m, 14, Ui.RED, false));
      }
    });
  }

  private View saleRow(JSONObject it) {
    LinearLayout card = Ui.card(this);
    LinearLayout headR = Ui.row(this);
    // Cancelled or fully refunded sales are shown struck out in red.
    boolean struck = SaleRowState.isStruck(it);
    TextView meta = Ui.tv(this, Lang.t(this, "memo_no_prefix") + MemoNo.memoOf(it) + "  ·  "
        + it.optString("sale_date", ""), 14, struck ? Ui.RED : Ui.INK, true);
    meta.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    headR.addView(meta);
    TextView tot = Ui.tv(this, Ui.money(it.optDouble("total", 0)), 15,
        struck ? Ui.RED : Ui.GREEN, true);
    headR.addView(tot);
    card.addView(headR);
    String cname = it.optString("customer_name", "");
    TextView cust = Ui.tv(this, Lang.t(this, "rc_customer") +
        ((cname.isEmpty() || "null".equals(cname)) ? Lang.t(this, "walk_in") : cname)
        + Lang.t(this, "sales_seller_sep") + it.optString("seller_name", ""),
        13, struck ? Ui.RED : Ui.MUTED, false);
    card.addView(cust);
    // Struck rows get both red text and the strike-through line on the memo, total and customer
    // lines.
    if (struck) { strike(meta); strike(tot); strike(cust); }
    double due = it.optDouble("due", 0);
    // A due line is added only for a positive due; zero or missing adds nothing.
    if (due > 0) card.addView(Ui.tv(this, Lang.t(this, "sd_due_lbl") + Ui.money(due),
        13, Ui.RED, true));
    // Any positive refund gets a red badge with the refunded amount.
    double refunded = SaleRowState.refundedOf(it);
    if (refunded > 0) card.addView(Ui.tv(this, "↩️ " + Lang.t(this, "refunded_lbl")
        + ": " + Ui.money(refunded), 13, Ui.RED, true));
    card.setOnClickListener(v -> {
      android.content.Intent d = new android.content.Intent(this, SaleDetailActivity.class);
      // The detail screen receives the server id, and a missing id is passed as 0.
      d.putExtra("sale_detail_id", it.optLong("id", 0));
      startActivity(d);
    });
    LinearLayout.LayoutParams lp = Ui.matchWrap(4);
    card.setLayoutParams(lp);
    return card;
  }

  /** Strike-through row text — shared by fully-refunded and cancelled sales. */
  private static void strike(TextView t) {
    // The OR keeps the existing paint flags while adding strike-through.
    t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
  }
}
