/*
 * Turns a full-report JSON object into a multi-page PDF file in the app's cache directory. build
 * creates a PdfDocument and a Writer, then runs writeReport. writeReport emits the title block,
 * summary, receipts, collection, refunds, purchases, expenses and, when present, the restaurant
 * breakdown, always in that order. It then finishes the last page and streams the document to
 * disk. Writer owns the only mutable state: the open page, its canvas and a vertical cursor y.
 * Every drawing call advances y and starts a new page when the next line would cross the bottom
 * margin.
 */
package com.talvivia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full report PDF built with Android's native android.graphics.pdf.PdfDocument API.
 * Renders the complete report document (summary, every section listed in the period,
 * restaurant breakdown) from the full-report JSON, with cancelled sales flagged.
 * Pagination is manual (page-height overflow starts a new page) so the whole report,
 * however long, is one file.
 */
public final class ReportPdf {
    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private ReportPdf() {}

    /**
     * Page size is in PDF points, so the usable text width is 595 - 2 * 36 = 523 points.
     */
    private static final int PAGE_W = 595;
    private static final int PAGE_H = 842;
    private static final int MARGIN = 36;
    /**
     * Line advances per style: headings use HEAD_H, body and kv rows use BODY_H, the title uses
     * TITLE_H, and muted text uses BODY_H - 2 = 15.
     */
    private static final int HEAD_H = 22;
    private static final int BODY_H = 17;
    private static final int TITLE_H = 26;

    /** talvivia-full-report-<from>-to-<to>.pdf, or talvivia-full-report-all.pdf for an open range. */
    public static String fileNameFor(JSONObject report) {
        // A null report is treated like one with missing fields, so it yields the "all" file name.
        String from = report == null ? "" : report.optString("from", "");
        String to = report == null ? "" : report.optString("to", "");
        // Any of three cases selects the open-range name: an empty from, the from value the code
        // treats as unbounded, or an empty to. For example, a set from with an empty to still
        // gives talvivia-full-report-all.pdf.
        if (from.isEmpty() || from.equals("1970-01-01") || to.isEmpty()) {
            return "talvivia-full-report-all.pdf";
        }
        return "talvivia-full-report-" + from + "-to-" + to + ".pdf";
    }

    /** Builds the PDF into cacheDir/exports/<fileNameFor>. Returns null on any error or an empty file. */
    public static File build(Context context, JSONObject report, String periodLabel) {
        // Null inputs return before any directory or document is created.
        if (context == null || report == null) return null;
        File dir = new File(context.getCacheDir(), "exports");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The name depends only on the range, so exporting the same range again overwrites the
        // earlier file.
        File file = new File(dir, fileNameFor(report));
        PdfDocument doc = new PdfDocument();
        // The Writer constructor already starts page 1, so even a report with no rows produces at
        // least one page.
        Writer w = new Writer(context, doc);
        try {
            writeReport(w, report, periodLabel);
            // The open page must be finished before writeTo, because PdfDocument refuses to write
            // while a page is still open.
            w.finishPage();
            try (FileOutputStream out = new FileOutputStream(file)) {
                doc.writeTo(out);
            }
            // A zero-length file is left on disk, but the caller receives null.
            if (file.length() == 0) return null;
        } catch (Throwable t) {
            // Catching Throwable turns any failure, including errors from drawing or I/O, into a
            // null result.
            return null;
        } finally {
            // Runs on every path, including the early returns, and any close failure is swallowed
            // so it cannot replace the result.
            try { doc.close(); } catch (Throwable ignored) {}
        }
        return file;
    }

    // ============ Document body ============
    private static void writeReport(Writer w, JSONObject r, String periodLabel) {
        String shop = r.optString("shop", "");
        // The title falls back to the localized report title when the shop name is empty.
        w.title(shop.isEmpty() ? Lang.t(w.ctx, "full_report_title") : shop);
        w.muted(Lang.t(w.ctx, "full_report_title") + " — " + periodLabel);
        w.muted(Lang.t(w.ctx, "full_report_generated") + ": " + r.optString("generated_at", ""));
        w.gap(6);

        JSONObject s = r.optJSONObject("summary");
        // A missing summary is replaced by an empty object, so every optDouble below yields 0
        // instead of failing; collection and refunds_made use the same pattern.
        if (s == null) s = new JSONObject();
        JSONObject col = s.optJSONObject("collection");
        if (col == null) col = new JSONObject();
        w.heading(Lang.t(w.ctx, "full_report_summary"));
        // Counts arrive as numbers and are truncated by the int cast, so a sales_count of 3.0
        // prints "(3)".
        w.kv(Lang.t(w.ctx, "report_sales") + " (" + (int) s.optDouble("sales_count", 0) + ")", Ui.money(s.optDouble("sales_net", 0)));
        w.kv(Lang.t(w.ctx, "refunds_deducted_lbl"), Ui.money(s.optDouble("sales_refunds_deducted", 0)));
        w.kv(Lang.t(w.ctx, "report_collection"), Ui.money(col.optDouble("total_cash", 0)));
        w.kv("  " + Lang.t(w.ctx, "today_collection_cash_sales"), Ui.money(col.optDouble("cash_sales_total", 0)));
        w.kv("  " + Lang.t(w.ctx, "today_collection_due"), Ui.money(col.optDouble("due_total", 0)));
        w.kv(Lang.t(w.ctx, "report_purchases") + " (" + (int) s.optDouble("purchases_count", 0) + ")", Ui.money(s.optDouble("purchases_total", 0)));
        w.kv(Lang.t(w.ctx, "report_expenses") + " (" + (int) s.optDouble("expenses_count", 0) + ")", Ui.money(s.optDouble("expenses_total", 0)));
        JSONObject refundsMade = s.optJSONObject("refunds_made");
        if (refundsMade == null) refundsMade = new JSONObject();
        w.kv(Lang.t(w.ctx, "report_refunds") + " (" + (int) refundsMade.optDouble("count", 0) + ")", Ui.money(refundsMade.optDouble("total", 0)));
        w.kv(Lang.t(w.ctx, "report_gross"), Ui.money(s.optDouble("gross_profit", 0)));
        w.kv(Lang.t(w.ctx, "report_net"), Ui.money(s.optDouble("net_estimate", 0)));
        w.kv(Lang.t(w.ctx, "report_receivable"), Ui.money(s.optDouble("receivable", 0)));
        w.kv(Lang.t(w.ctx, "report_payable"), Ui.money(s.optDouble("payable", 0)));

        JSONArray sales = r.optJSONArray("sales");
        // The header count is the raw array length, so non-object entries skipped by the loop are
        // still counted.
        int salesCount = sales == null ? 0 : sales.length();
        w.heading(Lang.t(w.ctx, "full_report_receipts") + " (" + salesCount + ")");
        if (salesCount == 0) {
            w.muted(Lang.t(w.ctx, "full_report_no_sales"));
        } else {
            for (int i = 0; i < salesCount; i++) {
                JSONObject x = sales.optJSONObject(i);
                if (x == null) continue;
                String customer = x.optString("customer_name", "");
                if (customer.isEmpty()) customer = Lang.t(w.ctx, "walk_in");
                // The header row reads "#<memo> · <date> <time> · <customer>", with the walk-in
                // label used when no customer name is given.
                String head = "#" + MemoNo.memoOf(x) + " · " + x.optString("date", "") + " "
                        + x.optString("time", "") + " · " + customer;
                // Cancelled sales stay in the list and only get the cancelled label appended, so
                // they remain visible but flagged.
                if (x.optBoolean("cancelled", false)) head += " · " + Lang.t(w.ctx, "cancelled_lbl");
                w.body(head);
                String items = x.optString("items", "");
                if (!items.isEmpty()) w.muted(items);
                // The emptiness test runs on the cleaned note, so a note that cleans to nothing
                // prints no line.
                String note = MemoNo.cleanNote(x.optString("note", ""));
                if (!note.isEmpty()) w.muted(Lang.t(w.ctx, "sale_note_lbl") + ": " + note);
                String line = Lang.t(w.ctx, "total_lbl") + " " + Ui.money(x.optDouble("total", 0))
                        + " · " + Lang.t(w.ctx, "paid_lbl") + " " + Ui.money(x.optDouble("paid", 0))
                        + " · " + Lang.t(w.ctx, "due_lbl") + " " + Ui.money(x.optDouble("due", 0))
                        + " · " + x.optString("method", "");
                double refund = x.optDouble("refund", 0);
                // The refunded amount is appended only when positive; a zero or negative refund
                // leaves the line unchanged.
                if (refund > 0) line += " · " + Lang.t(w.ctx, "refunded_lbl") + " " + Ui.money(refund);
                w.body(line);
                // A 3-point spacer between receipts; like any gap, it can start a new page.
                w.gap(3);
            }
        }

        JSONObject collection = r.optJSONObject("collection");
        if (collection == null) collection = new JSONObject();
        w.heading(Lang.t(w.ctx, "report_collection"));
        // The collection section always shows its three subsections, each falling back to an empty
        // message when its array is missing or empty.
        JSONArray dp = collection.optJSONArray("due_payments");
        int dpCount = dp == null ? 0 : dp.length();
        w.subhead(Lang.t(w.ctx, "today_collection_payments") + " (" + dpCount + ")");
        if (dpCount == 0) {
            w.muted(Lang.t(w.ctx, "today_collection_empty"));
        } else {
            for (int i = 0; i < dpCount; i++) {
                JSONObject p = dp.optJSONObject(i);
                if (p == null) continue;
                String label = p.optString("date", "") + " " + p.optString("time", "")
                        + " · " + p.optString("customer_name", "") + " (" + p.optString("method", "") + ")";
                w.kv(label, Ui.money(p.optDouble("amount", 0)));
            }
        }
        JSONArray cbd = collection.optJSONArray("cash_sales_by_day");
        int cbdCount = cbd == null ? 0 : cbd.length();
        w.subhead(Lang.t(w.ctx, "full_report_cash_sales_by_day"));
        if (cbdCount == 0) {
            w.muted(Lang.t(w.ctx, "today_collection_cash_sales_empty"));
        } else {
            for (int i = 0; i < cbdCount; i++) {
                JSONObject d = cbd.optJSONObject(i);
                if (d == null) continue;
                w.kv(d.optString("date", "") + " (" + (int) d.optDouble("count", 0) + ")", Ui.money(d.optDouble("amount", 0)));
            }
        }
        JSONArray bm = collection.optJSONArray("by_method");
        int bmCount = bm == null ? 0 : bm.length();
        w.subhead(Lang.t(w.ctx, "full_report_by_method"));
        // The by-method subsection reuses the payments empty message.
        if (bmCount == 0) {
            w.muted(Lang.t(w.ctx, "today_collection_empty"));
        } else {
            for (int i = 0; i < bmCount; i++) {
                JSONObject m = bm.optJSONObject(i);
                if (m == null) continue;
                w.kv(m.optString("method", ""), Ui.money(m.optDouble("amount", 0)));
            }
        }

        JSONArray refunds = r.optJSONArray("refunds");
        int refundCount = refunds == null ? 0 : refunds.length();
        w.heading(Lang.t(w.ctx, "report_refunds") + " (" + refundCount + ")");
        if (refundCount == 0) {
            w.muted(Lang.t(w.ctx, "full_report_no_refunds"));
        } else {
            for (int i = 0; i < refundCount; i++) {
                JSONObject x = refunds.optJSONObject(i);
                if (x == null) continue;
                String rc = x.optString("customer_name", "");
                // A refund's memo number is taken from its sale_id field rather than from the
                // object itself, unlike the receipts above.
                long memo = MemoNo.memoOf(x, "sale_id");
                String date = x.optString("date", "");
                w.body("#" + memo + " · " + date + (rc.isEmpty() ? "" : " · " + rc));
                String line = Lang.t(w.ctx, "refunded_lbl") + " " + Ui.money(x.optDouble("amount", 0))
                        + " · " + Lang.t(w.ctx, "cash_returned_lbl") + " " + Ui.money(x.optDouble("cash_returned", 0))
                        + " · " + Lang.t(w.ctx, "due_adjusted_lbl") + " " + Ui.money(x.optDouble("due_adjusted", 0));
                w.body(line);
                w.gap(3);
            }
        }

        JSONArray purchases = r.optJSONArray("purchases");
        int purchaseCount = purchases == null ? 0 : purchases.length();
        w.heading(Lang.t(w.ctx, "report_purchases") + " (" + purchaseCount + ")");
        if (purchaseCount == 0) {
            w.muted(Lang.t(w.ctx, "full_report_no_purchases"));
        } else {
            for (int i = 0; i < purchaseCount; i++) {
                JSONObject p = purchases.optJSONObject(i);
                if (p == null) continue;
                String supplier = p.optString("supplier_name", "");
                // Purchases print their raw numeric id, defaulting to 0 when absent.
                w.body("#" + p.optInt("id", 0) + " · " + p.optString("date", "") + " " + p.optString("time", "")
                        + (supplier.isEmpty() ? "" : " · " + supplier));
                String items = p.optString("items", "");
                if (!items.isEmpty()) w.muted(items);
                w.body(Lang.t(w.ctx, "total_lbl") + " " + Ui.money(p.optDouble("total", 0))
                        + " · " + Lang.t(w.ctx, "paid_lbl") + " " + Ui.money(p.optDouble("paid", 0))
                        + " · " + Lang.t(w.ctx, "due_lbl") + " " + Ui.money(p.optDouble("due", 0)));
                w.gap(3);
            }
        }

        JSONArray expenses = r.optJSONArray("expenses");
        int expenseCount = expenses == null ? 0 : expenses.length();
        w.heading(Lang.t(w.ctx, "report_expenses") + " (" + expenseCount + ")");
        if (expenseCount == 0) {
            w.muted(Lang.t(w.ctx, "full_report_no_expenses"));
        } else {
            for (int i = 0; i < expenseCount; i++) {
                JSONObject e = expenses.optJSONObject(i);
                if (e == null) continue;
                String note = e.optString("note", "");
                // The label is "date · head", with " — note" added only when a note exists; an
                // over-long label is wrapped by kv.
                String left = e.optString("date", "") + " · " + e.optString("head", "") + (note.isEmpty() ? "" : " — " + note);
                w.kv(left, Ui.money(e.optDouble("amount", 0)));
            }
        }

        JSONObject res = r.optJSONObject("restaurant");
        // The restaurant section is drawn only when the key holds an object; otherwise it is
        // omitted, whereas the other sections print an empty marker.
        if (res != null) {
            w.heading(Lang.t(w.ctx, "full_report_restaurant"));
            breakdown(w, res, "waiter", "full_report_waiter");
            breakdown(w, res, "table", "full_report_table");
            breakdown(w, res, "type", "full_report_order_type");
        }
    }

    /** Renders one restaurant breakdown section (subhead + "name (count)" / total rows, or the "—" empty marker). */
    private static void breakdown(Writer w, JSONObject res, String key, String titleId) {
        // A missing key and an empty array are handled the same way, both printing a single dash.
        JSONArray arr = res.optJSONArray(key);
        w.subhead(Lang.t(w.ctx, titleId));
        if (arr == null || arr.length() == 0) {
            w.muted("—");
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            w.kv(o.optString("name", "") + " (" + (int) o.optDouble("count", 0) + ")", Ui.money(o.optDouble("total", 0)));
        }
    }

    /** Flow writer with manual pagination. */
    private static final class Writer {
        /**
         * Shared with writeReport so it can look up localized strings while drawing.
         */
        final Context ctx;
        final PdfDocument doc;
        /**
         * page and canvas are non-null only while a page is open; they are cleared together by
         * finishPage.
         */
        private PdfDocument.Page page;
        private Canvas canvas;
        /**
         * y is the baseline of the next line to draw, measured from the page top and reset to the
         * top margin on each new page.
         */
        private int y = MARGIN;
        /**
         * One-based page number, incremented before each PageInfo is built.
         */
        private int pageNo = 0;
        final Paint titlePaint;
        final Paint headPaint;
        final Paint subPaint;
        final Paint bodyPaint;
        final Paint mutedPaint;

        Writer(Context ctx, PdfDocument doc) {
            this.ctx = ctx;
            this.doc = doc;
            // The five paints differ only in size, weight and colour; muted text is dark grey at
            // 10 points.
            titlePaint = new Paint();
            titlePaint.setColor(Color.BLACK);
            titlePaint.setTextSize(18);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            headPaint = new Paint();
            headPaint.setColor(Color.BLACK);
            headPaint.setTextSize(14);
            headPaint.setTypeface(Typeface.DEFAULT_BOLD);
            subPaint = new Paint();
            subPaint.setColor(Color.BLACK);
            subPaint.setTextSize(12);
            subPaint.setTypeface(Typeface.DEFAULT_BOLD);
            bodyPaint = new Paint();
            bodyPaint.setColor(Color.BLACK);
            bodyPaint.setTextSize(11);
            mutedPaint = new Paint();
            mutedPaint.setColor(0xFF555555);
            mutedPaint.setTextSize(10);
            // Opening the first page here guarantees a canvas exists before any draw call.
            newPage();
        }

        private void newPage() {
            // Closes any open page first, because PdfDocument allows only one page to be open at a
            // time.
            finishPage();
            pageNo++;
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create();
            page = doc.startPage(info);
            canvas = page.getCanvas();
            y = MARGIN;
        }

        void finishPage() {
            if (page != null) {
                doc.finishPage(page);
                // Clearing the field makes a second finishPage call a no-op, which build relies on
                // after writeReport.
                page = null;
                canvas = null;
            }
        }

        private void ensureSpace(int needed) {
            // The bottom limit is 842 - 36 = 806. For example, with y = 800 and needed = 17, the
            // row would reach 817, so a new page starts with y = 36.
            if (y + needed > PAGE_H - MARGIN) newPage();
        }

        void gap(int px) {
            y += px;
            // A gap that lands exactly on 806 stays on the page; one that passes it discards the
            // leftover space and moves to a fresh page.
            if (y > PAGE_H - MARGIN) newPage();
        }

        /** Wraps one string into visual lines by measured width, breaking words too long for a line. */
        private void wrapped(String text, Paint paint, int lineH) {
            // Null text becomes an empty string, which still consumes one empty line of height
            // lineH.
            String s = text == null ? "" : text;
            List<String> lines = new ArrayList<>();
            // Splitting on single spaces turns runs of spaces into empty words, which keeps the
            // extra spaces inside the joined line.
            String[] words = s.split(" ");
            StringBuilder line = new StringBuilder();
            for (String word : words) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // A word is added to the current line only while the measured width stays within
                // 523 points.
                if (paint.measureText(candidate) <= PAGE_W - 2 * MARGIN) {
                    line = new StringBuilder(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line = new StringBuilder();
                }
                // Words wider than a full line are cut into chunks that fit, using breakText. The
                // cut is forced to at least 1 so the loop always progresses. The final remainder
                // starts the next line.
                while (paint.measureText(word) > PAGE_W - 2 * MARGIN && word.length() > 1) {
                    int cut = paint.breakText(word, true, PAGE_W - 2 * MARGIN, null);
                    if (cut <= 0) cut = 1;
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line = new StringBuilder(word);
            }
            if (line.length() > 0) lines.add(line.toString());
            if (lines.isEmpty()) lines.add("");
            // Space is checked per visual line, so a long wrapped paragraph can continue on the
            // next page.
            for (String l : lines) {
                ensureSpace(lineH);
                canvas.drawText(l, MARGIN, y, paint);
                y += lineH;
            }
        }

        void title(String text) {
            // Reserves a title line before wrapping so the title's first line starts on a page
            // with room for it.
            ensureSpace(TITLE_H);
            wrapped(text, titlePaint, TITLE_H);
        }

        void heading(String text) {
            // Headings get 8 points of space above them, and HEAD_H + 4 is reserved so the first
            // heading line and its underline start together.
            gap(8);
            ensureSpace(HEAD_H + 4);
            wrapped(text, headPaint, HEAD_H);
            // The rule is drawn at the cursor left below the last heading line, with 4 more points
            // added beneath it.
            canvas.drawLine(MARGIN, y, PAGE_W - MARGIN, y, bodyPaint);
            y += 4;
        }

        void subhead(String text) {
            // Subheads get a 4-point gap above them and are set in bold 12-point text with body
            // line height.
            gap(4);
            ensureSpace(BODY_H + 2);
            wrapped(text, subPaint, BODY_H + 0);
        }

        void body(String text) {
            wrapped(text, bodyPaint, BODY_H);
        }

        void muted(String text) {
            // Muted lines advance 15 points instead of 17, packing secondary detail tighter than
            // body text.
            wrapped(text, mutedPaint, BODY_H - 2);
        }

        /** Left label + right-aligned amount on one row; a label too wide is wrapped above the amount. */
        void kv(String label, String value) {
            // The label gets the full width minus the amount's width and a 12-point gutter. For
            // example, a 60-point amount leaves 523 - 60 - 12 = 451 points for the label.
            float valW = bodyPaint.measureText(value);
            float labelW = PAGE_W - 2 * MARGIN - valW - 12;
            // The label allowance never drops below 80 points, however wide the amount is.
            if (labelW < 80) labelW = 80;
            // When the label fits, the label and the right-aligned amount share one row.
            if (bodyPaint.measureText(label) <= labelW) {
                ensureSpace(BODY_H);
                canvas.drawText(label, MARGIN, y, bodyPaint);
                canvas.drawText(value, PAGE_W - MARGIN - valW, y, bodyPaint);
                y += BODY_H;
            } else {
                // Otherwise the label wraps at full width, and the amount drops to its own row
                // beneath it, right-aligned.
                wrapped(label, bodyPaint, BODY_H);
                ensureSpace(BODY_H);
                canvas.drawText(value, PAGE_W - MARGIN - valW, y, bodyPaint);
                y += BODY_H;
            }
        }
    }
}
