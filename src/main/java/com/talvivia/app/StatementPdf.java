/*
 * Writes a customer account statement into an A4 PDF under the cache directory's exports folder
 * and returns that file, or null on any failure. build reads the statement JSON in a fixed order
 * (header, opening, entry lines, closing) and passes plain text to Writer. Writer holds the
 * current page, its canvas and a baseline y cursor, and opens a new page whenever the next line
 * would cross the bottom margin. The Writer constructor opens page 1, and the last page must be
 * finished before the document is written.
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
 * Build a printable statement PDF for a customer: shop header, customer name,
 * date range, the opening balance, the entry lines and the closing balance.
 * Backed by android.graphics.pdf (no external lib).
 */
public final class StatementPdf {
    private StatementPdf() {}

    private static final int PAGE_W   = 595;   // A4 portrait @ 72dpi
    private static final int PAGE_H   = 842;
    /**
     * Margin in PDF points on all four sides; also the first baseline of each page.
     */
    private static final int MARGIN   = 36;
    /**
     * Line heights in points used to advance y for title, heading and body/muted text.
     */
    private static final int TITLE_H  = 26;
    private static final int HEAD_H   = 22;
    private static final int BODY_H   = 17;

    /**
     * Missing fields become empty strings and a missing customer id becomes 0. For example, id 7
     * with from "a" and to "b" gives "talvivia-statement-7-a-to-b.pdf".
     */
    public static String fileNameFor(JSONObject statement) {
        String from = statement == null ? "" : statement.optString("from", "");
        String to   = statement == null ? "" : statement.optString("to", "");
        JSONObject cust = statement == null ? null : statement.optJSONObject("customer");
        long cid = cust == null ? 0 : cust.optLong("id", 0);
        return "talvivia-statement-" + cid + "-" + from + "-to-" + to + ".pdf";
    }

    /** Render the statement to a temp PDF and return the file. */
    public static File build(Context ctx, JSONObject statement) {
        // No file is created when the context or the statement is null.
        if (ctx == null || statement == null) return null;
        File dir = new File(ctx.getCacheDir(), "exports");
        dir.mkdirs();
        // fileNameFor is deterministic, so an older export of the same name is overwritten.
        File f = new File(dir, fileNameFor(statement));

        PdfDocument doc = new PdfDocument();
        Writer w = new Writer(ctx, doc);
        // Catch Throwable (not just Exception) so any failure, including an
        // Error, results in a null return instead of escaping to the caller.
        try {
            JSONObject cust = statement.optJSONObject("customer");
            // With no customer object the name prints as an empty string.
            if (cust == null) cust = new JSONObject();
            String shopName = Prefs.getShopName(ctx);
            // Falls back to the statement title when no shop name is saved.
            w.title(shopName == null || shopName.isEmpty()
                    ? Lang.t(ctx, "statement_title") : shopName);
            w.muted(Lang.t(ctx, "statement_title") + " — " + cust.optString("name", ""));
            w.muted(Ui.digits(ctx, statement.optString("from", "")) + " → " + Ui.digits(ctx, statement.optString("to", "")));
            w.gap(6);
            // Opening balance
            w.kv(Lang.t(ctx, "statement_opening"), Ui.money(statement.optDouble("opening", 0)));
            w.heading(Lang.t(ctx, "statement_title"));
            JSONArray lines = statement.optJSONArray("lines");
            if (lines == null || lines.length() == 0) {
                w.muted(Lang.t(ctx, "no_data"));
            } else {
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject l = lines.optJSONObject(i); if (l == null) continue;
                    String type = l.optString("type", "");
                    // Any type other than payment or refund is labelled as a sale.
                    String typeLbl = "payment".equals(type) ? Lang.t(ctx, "statement_payment")
                                  : "refund".equals(type)   ? Lang.t(ctx, "statement_refund")
                                  :                          Lang.t(ctx, "statement_sale");
                    double debit  = l.optDouble("debit", 0);
                    double credit = l.optDouble("credit", 0);
                    // The debit is shown when positive, otherwise the credit. No sign is added, so
                    // only the type label tells them apart.
                    String amt = debit > 0 ? Ui.money(debit) : Ui.money(credit);
                    w.line(
                        l.optString("date", "") + "  " +
                        typeLbl + "  " +
                        l.optString("ref", "") + "  " +
                        l.optString("desc", ""),
                        amt
                    );
                }
            }
            w.gap(8);
            w.kv(Lang.t(ctx, "statement_closing"), Ui.money(statement.optDouble("closing", 0)));
            // Closes the open page; PdfDocument needs every page finished before writeTo.
            w.finishPage();
            FileOutputStream fos = new FileOutputStream(f);
            try { doc.writeTo(fos); } finally { fos.close(); }
            // A zero-byte file means nothing was written; report failure.
            if (f.length() == 0) {
                try { doc.close(); } catch (Throwable ignored) {}
                return null;
            }
        } catch (Throwable t) {
            try { doc.close(); } catch (Throwable ignored) {}
            return null;
        }
        // The document is closed on the success path too, as on both failure paths.
        try { doc.close(); } catch (Throwable ignored) {}
        return f;
    }

    /** Simple streaming PDF writer — keeps track of y-cursor and pages. */
    private static final class Writer {
        final Context ctx;
        final PdfDocument doc;
        final Paint titlePaint, headPaint, bodyPaint, mutedPaint;
        PdfDocument.Page page;
        Canvas canvas;
        /**
         * Baseline of the next line, since drawText places text on y.
         */
        int y = MARGIN;
        /**
         * Page numbers start at 1 because newPage increments before building PageInfo.
         */
        int pageNo = 0;

        Writer(Context ctx, PdfDocument doc) {
            this.ctx = ctx; this.doc = doc;
            titlePaint = new Paint(); titlePaint.setColor(Color.BLACK); titlePaint.setTextSize(18f); titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            headPaint  = new Paint(); headPaint.setColor(Color.BLACK); headPaint.setTextSize(14f); headPaint.setTypeface(Typeface.DEFAULT_BOLD);
            bodyPaint  = new Paint(); bodyPaint.setColor(Color.BLACK); bodyPaint.setTextSize(11f);
            mutedPaint = new Paint(); mutedPaint.setColor(0xFF555555); mutedPaint.setTextSize(10f);
            // Opening the first page here means canvas is ready before any text call.
            newPage();
        }

        void newPage() {
            // Closes the current page first. On the very first call page is still null, so this
            // does nothing.
            finishPage();
            pageNo++;
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create();
            page   = doc.startPage(info);
            canvas = page.getCanvas();
            y = MARGIN;
        }
        void finishPage() { if (page != null) { doc.finishPage(page); page = null; canvas = null; } }

        /**
         * A new page starts when the next line's height would cross PAGE_H - MARGIN, i.e. past y
         * 806.
         */
        void ensureSpace(int need) {
            if (y + need > PAGE_H - MARGIN) { newPage(); }
        }

        /**
         * When the gap itself crosses the bottom, the gap is dropped and the next page starts at
         * MARGIN.
         */
        void gap(int px) { y += px; if (y > PAGE_H - MARGIN) newPage(); }

        /**
         * Greedy word wrap over the text split on single spaces, up to 523pt wide (595 - 72). Each
         * output line checks space on its own, so a long block can run onto the next page. Null or
         * empty text still draws one empty line and uses lineH.
         */
        void wrapped(String s, Paint p, int lineH) {
            if (s == null) s = "";
            List<String> out = new ArrayList<>();
            String[] words = s.split(" ");
            StringBuilder line = new StringBuilder();
            int maxW = PAGE_W - MARGIN * 2;
            for (String word : words) {
                String test = line.length() == 0 ? word : line + " " + word;
                if (p.measureText(test) <= maxW) line = new StringBuilder(test);
                else {
                    if (line.length() > 0) out.add(line.toString());
                    // hard-break a token that's longer than the column
                    while (p.measureText(word) > maxW && word.length() > 1) {
                        int n = p.breakText(word, true, maxW, null);
                        if (n <= 0) n = 1;
                        out.add(word.substring(0, n));
                        word = word.substring(n);
                    }
                    line = new StringBuilder(word);
                }
            }
            if (line.length() > 0) out.add(line.toString());
            if (out.isEmpty()) out.add("");
            for (String ln : out) {
                ensureSpace(lineH);
                // Each line is drawn at the left margin with its baseline at y.
                canvas.drawText(ln, MARGIN, y, p);
                y += lineH;
            }
        }

        void title(String s) { ensureSpace(TITLE_H); wrapped(s, titlePaint, TITLE_H); }
        /**
         * Adds 8pt of space first, then draws a rule at the baseline after the wrapped heading,
         * then 4pt more.
         */
        void heading(String s) { gap(8); ensureSpace(TITLE_H); wrapped(s, headPaint, HEAD_H);
            canvas.drawLine(MARGIN, y, PAGE_W - MARGIN, y, bodyPaint); y += 4; }
        void muted(String s) { ensureSpace(BODY_H); wrapped(s, mutedPaint, BODY_H); }
        void kv(String k, String v) { ensureSpace(BODY_H); wrapped(k + ": " + v, bodyPaint, BODY_H); }
        /**
         * The description and amount are joined with an em dash and wrapped as one line of text,
         * not laid out as columns.
         */
        void line(String a, String b) { ensureSpace(BODY_H); wrapped(a + "  —  " + b, bodyPaint, BODY_H); }
    }
}
