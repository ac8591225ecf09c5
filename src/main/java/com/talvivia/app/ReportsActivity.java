/*
 * Shows a report from reports.php for a chosen period (today, month, all, or a custom from–to
 * range), and offers printing, Excel and PDF exports and a jump to the sales list. The period
 * chips and date pickers set the shared period, fromDate and toDate state. load() builds a path
 * from that state, clears the last drawn data and fetches it; render() draws stat cards and
 * records the data, path and label it drew. doPrint uses that record only while its path still
 * matches the current selection. The exports build their own full_report.php path from the same
 * state and pass the resulting file to a share sheet.
 */
package com.talvivia.app;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reports (server reports.php)。期間リンク + 印刷 + フル・レポート Excel/PDF + 日付範囲 (from/to) カスタム選択。 */
public class ReportsActivity extends BaseActivity {

    /**
     * Becomes "custom" only in pickToDate after a valid range is picked; tapping the custom chip
     * alone never changes it.
     */
    private String period = "today"; // today / month / all / custom
    /**
     * Not cleared when another period is chosen, so a later custom pick reopens the picker at this
     * date.
     */
    private String fromDate;          // カスタム時の from (yyyy-MM-dd)、custom のときのみ意味を持つ
    private String toDate;            // カスタム時の to (yyyy-MM-dd)
    private LinearLayout contentBox;
    private TextView tvRange;
    private final List<Button> chips = new ArrayList<>();
    /**
     * lastData, lastDataPath and lastDataLabel are always written together in render and cleared
     * together in load and onErr, so doPrint can check all three as one unit.
     */
    private JSONObject lastData;      // 直近に描画した API レスポンス（印刷イメージ生成用）
    private String lastDataPath;      // 直近に描画した path（印刷時の期間一致確認用）
    private String lastDataLabel;     // 直近に取得した label
    private Button printBtn;
    /**
     * True from the start of load until either callback runs; doPrint refuses to print while it is
     * set.
     */
    private boolean loading;          // いま取得中か

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaffold("📊 " + Lang.t(this, "reports"), true, true);
        addDistPinBar();

        // The chips go into this row in a fixed order, and every chip is also registered in chips
        // for highlighting.
        LinearLayout lay = Ui.row(this);
        lay.addView(periodChip(Lang.t(this, "report_period_today"), "today"));
        lay.addView(periodChip(Lang.t(this, "report_period_month"), "month"));
        lay.addView(periodChip(Lang.t(this, "report_period_all"), "all"));
        lay.addView(periodChip(Lang.t(this, "report_period_custom"), "custom"));
        body.addView(lay);

        // カスタム期間が選ばれているときだけ表示するレンジ行
        tvRange = Ui.tv(this, "", 14, Ui.GREEN, true);
        // Starts hidden because period starts as "today"; updateRangeLabel shows it only for a
        // complete custom range.
        tvRange.setVisibility(View.GONE);
        body.addView(tvRange);

        // load disables this button while a fetch is running, and both callbacks enable it again.
        printBtn = Ui.btn(this, "🖨 " + Lang.t(this, "print"), false);
        printBtn.setOnClickListener(v -> doPrint());
        body.addView(printBtn, Ui.matchWrap(4));

        body.addView(Ui.spacer(this, 8));

        // フル・レポート — Excel / PDF ダウンロード
        body.addView(Ui.tv(this, "📥 " + Lang.t(this, "full_report_title"), 15, Ui.INK, true));
        Button xlsx = Ui.btn(this, "📊 " + Lang.t(this, "full_report_excel"), false);
        xlsx.setOnClickListener(v -> doExcelDownload());
        body.addView(xlsx, Ui.matchWrap(4));
        Button pdf = Ui.btn(this, "📄 " + Lang.t(this, "full_report_pdf"), false);
        pdf.setOnClickListener(v -> doPdfDownload());
        body.addView(pdf, Ui.matchWrap(4));

        Button openBills = Ui.btn(this, Lang.t(this, "report_bills_open"), false);
        openBills.setOnClickListener(v -> openBillsForPeriod());
        body.addView(openBills, Ui.matchWrap(4));

        body.addView(Ui.spacer(this, 8));

        // The only area that load and render clear, so the buttons above it survive every reload.
        contentBox = new LinearLayout(this);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(contentBox);

        load();
    }

    /**
     * Builds one period chip and highlights it if its key matches the current period. The key is
     * stored as the tag, and refreshChips later compares it against period.
     */
    private Button periodChip(String label, String key) {
        Button b = Ui.btn(this, label, key.equals(period));
        b.setTextSize(13);
        b.setTag(key);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 splits the row equally among the four chips; -2 is WRAP_CONTENT
        // for the height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        int m = Ui.dp(this, 3);
        lp.setMargins(m, m, m, m);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> {
            // The custom chip only opens the date pickers. If the user cancels, the previous
            // period and its highlight stay as they were.
            if ("custom".equals(key)) {
                pickCustomRange();
                return;
            }
            // period is set first because refreshChips, updateRangeLabel and load all read it.
            period = key;
            refreshChips();
            updateRangeLabel();
            load();
        });
        chips.add(b);
        return b;
    }

    /** 選択中の Chip をハイライト（カスタム選択後も「カスタム」Chip ハイライト）。 */
    private void refreshChips() {
        // Primary style for the chip whose tag equals period, secondary for all the others.
        for (Button b : chips) {
            if (period.equals(b.getTag())) Ui.stylePrimaryButton(this, b);
            else Ui.styleSecondaryButton(this, b);
        }
    }

    /** カスタム期間のレンジ表示更新。 */
    private void updateRangeLabel() {
        // Both dates are needed. Switching back to "today" hides the label but keeps fromDate and
        // toDate.
        if ("custom".equals(period) && fromDate != null && toDate != null) {
            tvRange.setText(ReportLines.formatRange(fromDate, toDate, Lang.isBn(this)));
            tvRange.setVisibility(View.VISIBLE);
        } else {
            tvRange.setVisibility(View.GONE);
        }
    }

    /** 期間ラベル（印刷 / PDF タイトル用）。カスタムは from〜to、それ以外は期間名ラベル。 */
    private String periodLabel() {
        // The same text is captured by load for printing and by doPrint and doPdfDownload as the
        // title.
        if ("custom".equals(period) && fromDate != null && toDate != null)
            return ReportLines.formatRange(fromDate, toDate, Lang.isBn(this));
        return Lang.t(this, ReportLines.periodLabelKey(period));
    }

    /** 選択中期間の reports.php path。 */
    private String reportPath() {
        // For a custom range F to T this gives "reports.php?period=custom&from=F&to=T"; otherwise
        // just the period. doPrint compares this string with lastDataPath.
        String path = "reports.php?period=" + period;
        if ("custom".equals(period) && fromDate != null && toDate != null)
            path = path + "&from=" + fromDate + "&to=" + toDate;
        return path;
    }

    /**
     * Opens the sales list filtered to the current period. "all", or a custom period missing a
     * date, adds no extras, so no range is passed.
     */
    private void openBillsForPeriod() {
        Intent i = new Intent(this, SalesActivity.class);
        // Locale.US keeps the digits ASCII, matching the yyyy-MM-dd strings used everywhere else.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();
        String today = f.format(cal.getTime());
        if ("today".equals(period)) {
            i.putExtra("sales_from", today);
            i.putExtra("sales_to", today);
        } else if ("month".equals(period)) {
            // Moves the calendar to day 1 of the current month, giving a range from the first of
            // the month to today.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            i.putExtra("sales_from", f.format(cal.getTime()));
            i.putExtra("sales_to", today);
        } else if ("custom".equals(period) && fromDate != null && toDate != null) {
            i.putExtra("sales_from", fromDate);
            i.putExtra("sales_to", toDate);
        }
        startActivity(i);
    }

    private void load() {
        // Path and label are captured when the request starts, so the callback records the values
        // this request was made for.
        final String path = reportPath();
        final String label = periodLabel();
        // 有効な取得が終わる前は、古い period の JSON で印刷しない。
        lastData = null;
        lastDataPath = null;
        lastDataLabel = null;
        loading = true;
        // A null check guards against a load that runs before the button exists.
        if (printBtn != null) printBtn.setEnabled(false);
        contentBox.removeAllViews();
        contentBox.addView(Ui.tv(this, Lang.t(this, "report_loading"), 14, Ui.MUTED, false));
        // The report is fetched through the cached call with a 60000L argument. A cached answer
        // gets a stale-age caption.
        ApiClient.getCached(this, path, 60000L, new ApiClient.CachedCb() {
            @Override public void onOk(JSONObject data, boolean fromCache, long ageMs) {
                loading = false;
                if (printBtn != null) printBtn.setEnabled(true);
                render(data, path, label);
                // Inserted at index 0 so the caption appears above the cards that render just
                // drew.
                if (fromCache) contentBox.addView(
                        Ui.tv(ReportsActivity.this, SyncEngine.staleCaption(ReportsActivity.this, ageMs), 12, 0xFFEF6C00, false), 0);
            }
            // Clears the record again and re-enables print, so a tap shows the not-loaded toast
            // rather than doing nothing.
            @Override public void onErr(String msg) {
                loading = false;
                lastData = null;
                lastDataPath = null;
                lastDataLabel = null;
                if (printBtn != null) printBtn.setEnabled(true);
                contentBox.removeAllViews();
                contentBox.addView(Ui.tv(ReportsActivity.this, msg, 14, Ui.RED, false));
            }
        });
    }

    /** カスタム期間ピッカー: from を選ばせてから to。to は from 以降しか選べないようにする。 */
    private void pickCustomRange() {
        // The from picker opens on the previous fromDate, or on today if there is none or it does
        // not parse.
        final int[] dateParts = fromDate == null ? null : splitDate(fromDate);
        Calendar cal = Calendar.getInstance();
        final int startY = dateParts == null ? cal.get(Calendar.YEAR) : dateParts[0];
        // splitDate returns a 1-based month but DatePickerDialog expects 0-based, hence the -1.
        final int startM = dateParts == null ? cal.get(Calendar.MONTH) : dateParts[1] - 1;
        final int startD = dateParts == null ? cal.get(Calendar.DAY_OF_MONTH) : dateParts[2];
        DatePickerDialog dp = new DatePickerDialog(this, (view, y, m, d) -> {
            // The listener gives a 0-based month, so m + 1; for example m=0, d=5 formats as
            // "-01-05" after the zero-padded year.
            String from = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            pickToDate(from);
        }, startY, startM, startD);
        dp.show();
    }

    private void pickToDate(String from) {
        // The to picker starts at the previous toDate, or at the chosen from date the first time.
        final int[] dateParts = toDate == null ? splitDate(from) : splitDate(toDate);
        Calendar cal = Calendar.getInstance();
        final int startY = dateParts == null ? cal.get(Calendar.YEAR) : dateParts[0];
        final int startM = dateParts == null ? cal.get(Calendar.MONTH) : dateParts[1] - 1;
        final int startD = dateParts == null ? cal.get(Calendar.DAY_OF_MONTH) : dateParts[2];
        DatePickerDialog dp = new DatePickerDialog(this, (view, y, m, d) -> {
            String to = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            // A range ReportLines rejects is discarded with a toast, leaving the earlier dates and
            // period unchanged.
            if (!ReportLines.isValidRange(from, to)) {
                toastLong(Lang.t(this, "report_bad_range"));
                return;
            }
            // Both dates are saved only here, after validation, so fromDate and toDate are always
            // set as a pair.
            fromDate = from;
            toDate = to;
            period = "custom";
            refreshChips();
            updateRangeLabel();
            load();
        }, startY, startM, startD);
        // from 以降しか選べないように下限をセット
        dp.getDatePicker().setMinDate(dateMillis(from));
        dp.show();
    }

    /** "yyyy-MM-dd" → { y, m, d }。不正形式なら null（日付ピッカーの初期値フォールバック用）。 */
    private static int[] splitDate(String ymd) {
        // Only the length is checked. Digits are read at positions 0–3, 5–6 and 8–9, and the
        // separators are skipped without checking them.
        if (ymd == null || ymd.length() != 10) return null;
        try {
            int y = Integer.parseInt(ymd.substring(0, 4));
            int m = Integer.parseInt(ymd.substring(5, 7));
            int d = Integer.parseInt(ymd.substring(8, 10));
            // Only loose bounds are checked: month 13 or day 0 returns null, but day 31 in any
            // month is accepted.
            if (m < 1 || m > 12 || d < 1 || d > 31) return null;
            return new int[]{ y, m, d };
        } catch (Throwable t) { return null; }
    }

    /**
     * Converts a yyyy-MM-dd string to local-midnight epoch millis; an unparsable string gives the
     * current time instead.
     */
    private static long dateMillis(String ymd) {
        int[] p = splitDate(ymd);
        Calendar c = Calendar.getInstance();
        if (p != null) {
            c.set(p[0], p[1] - 1, p[2], 0, 0, 0);
            // getInstance carries the current milliseconds, so they are zeroed to get exact
            // midnight.
            c.set(Calendar.MILLISECOND, 0);
        }
        return c.getTimeInMillis();
    }

    /**
     * Prints the report that is already drawn; it never fetches.
     */
    private void doPrint() {
        if (loading) {
            toastLong(Lang.t(this, "report_loading"));
            return;
        }
        // The path comparison stops printing data drawn for a different period, for example when a
        // response arrives after the selection changed.
        if (lastData == null || lastDataPath == null || lastDataLabel == null
                || !lastDataPath.equals(reportPath())) {
            toastLong(Lang.t(this, "report_not_loaded"));
            return;
        }
        // The data and label are copied into finals before the worker thread starts, so later
        // loads cannot change what gets printed.
        final JSONObject data = lastData;
        final String label = lastDataLabel;
        showProgress(Lang.t(this, "printing"));
        // The text, the full bitmap and its scaling to the paper width all run off the UI thread;
        // only the result toast goes back to it.
        new Thread(() -> {
            String text = ReportImage.buildText(this, data, label);
            int paperMm = Prefs.getPaperWidth(this);
            android.graphics.Bitmap full = ReportImage.reportPrint(this, data, label);
            android.graphics.Bitmap bmp = PrintImage.forPrint(full, paperMm);
            boolean ok = PrintRouter.printBitmapCopies(this, bmp, text);
            runOnUiThread(() -> {
                hideProgress();
                toastLong(ok ? Lang.t(this, "print_sent") : Lang.t(this, "print_failed"));
            });
        }).start();
    }

    /** フル・レポートの path。 */
    private String fullReportPath(String format) {
        // For example period=month with format xlsx gives
        // "full_report.php?period=month&format=xlsx"; a custom range adds from and to before
        // format.
        String path = "full_report.php?period=" + period;
        if ("custom".equals(period) && fromDate != null && toDate != null)
            path = path + "&from=" + fromDate + "&to=" + toDate;
        return path + "&format=" + format;
    }

    /** フル・レポート Excel ダウンロード — ファイル保存 → 共有シート。 */
    private void doExcelDownload() {
        // Checked up front so the user sees the need for internet instead of a failed download.
        if (!ApiClient.isOnline(this)) {
            toastLong(Lang.t(this, "internet_needed"));
            return;
        }
        showProgress(Lang.t(this, "downloading"));
        // The export lives in the app cache under a fixed name, so each download overwrites the
        // previous one.
        File dir = new File(getCacheDir(), "exports");
        dir.mkdirs();
        File dest = new File(dir, "talvivia-full-report.xlsx");
        ApiClient.downloadToFile(this, fullReportPath("xlsx"), dest, new ApiClient.DlCb() {
            @Override public void onOk(File file, String mime) {
                hideProgress();
                // The share uses a fixed spreadsheet MIME type, not the mime value passed to this
                // callback.
                FileShare.share(ReportsActivity.this, file, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            }
            @Override public void onErr(String msg) {
                hideProgress();
                toastLong(msg);
            }
        });
    }

    /** フル・レポート PDF 生成 — json モードのデータから ReportPdf で生成 → 共有。 */
    private void doPdfDownload() {
        if (!ApiClient.isOnline(this)) {
            toastLong(Lang.t(this, "internet_needed"));
            return;
        }
        // Captured before the request so the PDF title matches the period that was asked for.
        final String label = periodLabel(); // 現在期間を捕捉
        showProgress(Lang.t(this, "downloading"));
        // The json format returns data, and the PDF is built on the device from it.
        ApiClient.get(this, fullReportPath("json"), new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                // The PDF is built on a worker thread. Any throwable becomes a null file, which
                // shows the failure toast.
                new Thread(() -> {
                    File pdf = null;
                    try { pdf = ReportPdf.build(ReportsActivity.this, data, label); }
                    catch (Throwable ignored) { pdf = null; }
                    final File out = pdf;
                    runOnUiThread(() -> {
                        hideProgress();
                        if (out != null) FileShare.share(ReportsActivity.this, out, "application/pdf");
                        else toastLong(Lang.t(ReportsActivity.this, "full_report_pdf_failed"));
                    });
                }).start();
            }
            @Override public void onErr(String msg) {
                hideProgress();
                toastLong(msg);
            }
        });
    }

    /** Stat カード（ラベルと Stat 値）を構築。 */
    private LinearLayout statCard(String label, String value) {
        // One labelled card with a small muted label over a large green value, plus a 4 margin.
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, label, 13, Ui.MUTED, false));
        c.addView(Ui.tv(this, value, 18, Ui.GREEN, true));
        LinearLayout.LayoutParams lp = Ui.matchWrap(4);
        c.setLayoutParams(lp);
        return c;
    }

    /** API レスポンスを整形して表示し、印刷用に保持する。 */
    private void render(JSONObject o, String path, String label) {
        // Records what was drawn, which doPrint later checks against the current reportPath.
        lastData = o;
        lastDataPath = path;
        lastDataLabel = label;
        // Also removes the loading placeholder that load added.
        contentBox.removeAllViews();

        // A missing section gives null and its cards are skipped. Gross, net, receivable and
        // payable are always shown, with 0 when missing.
        JSONObject sales = o.optJSONObject("sales");
        JSONObject purchases = o.optJSONObject("purchases");
        JSONObject expenses = o.optJSONObject("expenses");
        JSONObject refunds = o.optJSONObject("refunds");
        JSONObject stock = o.optJSONObject("stock");

        // 1 Sales (件数 + 返品控除描写)
        if (sales != null) {
            // RefundNet supplies the count, the total net of refunds and the refund amount used
            // for the deduction line.
            RefundNet.ReportSales rs = RefundNet.reportSales(sales);
            contentBox.addView(statCard("🧾 " + Lang.t(this, "report_sales")
                    + " (" + rs.count + Lang.t(this, "report_sales_unit") + ")",
                    Ui.money(rs.netTotal)));
            String deduct = RefundNet.deductedLine(
                    Lang.t(this, "refunds_deducted_lbl"), Ui.money(rs.refundsDeducted), rs.refundsDeducted);
            // An empty deduction line is not shown.
            if (!deduct.isEmpty()) {
                contentBox.addView(Ui.tv(this, "↩️ " + deduct, 13, Ui.RED, false));
            }
        }

        // 現金回収: 現金売り + 売掛回収
        JSONObject collection = o.optJSONObject("collection");
        // The total card is followed by a line splitting it into cash sales and dues collected.
        if (collection != null) {
            contentBox.addView(statCard("💵 " + Lang.t(this, "report_collection"),
                    Ui.money(collection.optDouble("total_cash", 0))));
            contentBox.addView(Ui.tv(this,
                    Lang.t(this, "today_collection_cash_sales") + " "
                    + Ui.money(collection.optDouble("cash_sales_total", 0)) + " + "
                    + Lang.t(this, "today_collection_due") + " "
                    + Ui.money(collection.optDouble("due_total", 0)),
                    13, Ui.MUTED, false));
        }

        // 3 Purchases
        if (purchases != null) {
            contentBox.addView(statCard("📦 " + Lang.t(this, "report_purchases")
                    + " (" + purchases.optInt("count", 0) + Lang.t(this, "report_purchases_unit") + ")",
                    Ui.money(purchases.optDouble("total", 0))));
        }

        // 4 Expenses
        if (expenses != null) {
            contentBox.addView(statCard("💸 " + Lang.t(this, "report_expenses")
                    + " (" + expenses.optInt("count", 0) + Lang.t(this, "report_expenses_unit") + ")",
                    Ui.money(expenses.optDouble("total", 0))));
        }

        // 5 Gross Profit
        contentBox.addView(statCard("📈 " + Lang.t(this, "report_gross"),
                Ui.money(o.optDouble("gross_profit", 0))));

        // 6 Net Profit (Estimate)
        contentBox.addView(statCard("💰 " + Lang.t(this, "report_net"),
                Ui.money(o.optDouble("net_estimate", 0))));

        // 6b 返品
        if (refunds != null) {
            contentBox.addView(statCard("↩️ " + Lang.t(this, "report_refunds")
                    + " (" + refunds.optInt("count", 0) + Lang.t(this, "report_refunds_unit") + ")",
                    Ui.money(refunds.optDouble("total", 0))));
        }

        // 7 Receivable / Payable
        contentBox.addView(statCard("📕 " + Lang.t(this, "report_receivable"),
                Ui.money(o.optDouble("receivable", 0))));
        contentBox.addView(statCard("📗 " + Lang.t(this, "report_payable"),
                Ui.money(o.optDouble("payable", 0))));

        // 8 在庫 (Stock valuation)
        if (stock != null) {
            contentBox.addView(statCard(
                    "🏷 " + Lang.t(this, "report_stock") + ": "
                    + stock.optInt("product_count", 0) + Lang.t(this, "report_stock_products")
                    + " · " + Lang.t(this, "report_stock_value"),
                    Ui.money(stock.optDouble("stock_value", 0))));
        }

        // 9 在庫不足 Products
        JSONArray low = o.optJSONArray("low_stock");
        // The low-stock section, with its spacer and heading, appears only when the array has
        // entries.
        if (low != null && low.length() > 0) {
            contentBox.addView(Ui.spacer(this, 8));
            contentBox.addView(Ui.tv(this, "⚠️ " + Lang.t(this, "report_low_stock"), 15, Ui.RED, true));
            for (int i = 0; i < low.length(); i++) {
                JSONObject p = low.optJSONObject(i);
                // Entries that are not objects are skipped rather than printed as blanks.
                if (p == null) continue;
                String line = "• " + p.optString("name", "")
                        + " — " + Lang.t(this, "report_stock_lbl") + ": " + Ui.num(p.optDouble("stock", 0))
                        + " (" + Lang.t(this, "report_limit_lbl") + ": " + Ui.num(p.optDouble("low_stock_threshold", 0)) + ")";
                contentBox.addView(Ui.tv(this, line, 13, Ui.INK, false));
            }
            // ReportLines works out how many low-stock items were not listed; a positive count
            // adds a "+ N" line.
            int hidden = ReportLines.lowStockHidden(o);
            if (hidden > 0) {
                contentBox.addView(Ui.tv(this, "+ " + hidden + " " + Lang.t(this, "report_low_more_bn"), 13, Ui.MUTED, false));
            }
        }
    }
}
