/*
 * Purchase-order and quotation PDFs for sharing and printing. docFor* turns the screen's order or
 * quotation into a small document model (texts already localised); build draws it on A4 pages with
 * android.graphics.pdf.PdfDocument into cacheDir/exports, the folder ReceiptProvider serves to
 * FileShare and PdfPrint. Both run on the caller's worker thread.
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

import org.json.JSONArray;
import org.json.JSONObject;

public final class DocPdf {
    private DocPdf() {}

    /**
     * A4 in PDF points (595 × 842), with a 36-point margin on each side and 17 points per ordinary
     * line.
     */
    private static final int PAGE_W = 595, PAGE_H = 842, MARGIN = 36, LINE_H = 17;

    /** docNo = po_no (else the id); supplier as the party line. */
    public static JSONObject docForPurchaseOrder(Context c, JSONObject po, JSONArray lines, double subtotal, double total) {
        // Uses po_no when present, else the numeric id as text, which is 0 when the id is missing
        // too.
        String no = po.optString("po_no", String.valueOf(po.optLong("id", 0)));
        JSONArray meta = new JSONArray();
        addMeta(meta, Lang.t(c, "po_supplier") + ": ", po.optString("supplier_name", ""));
        // The "po-" prefix keeps a purchase-order file apart from a quotation file with the same
        // number.
        return doc(c, "po-" + no, no, Lang.t(c, "po") + " — " + no, meta, lines, subtotal, total);
    }

    /** docNo = quote_no (else the id); customer and validity as party lines. */
    public static JSONObject docForQuotation(Context c, JSONObject q, JSONArray lines, double subtotal, double total) {
        String no = q.optString("quote_no", String.valueOf(q.optLong("id", 0)));
        JSONArray meta = new JSONArray();
        addMeta(meta, Lang.t(c, "quotation_customer") + ": ", q.optString("customer_name", ""));
        addMeta(meta, Lang.t(c, "quotation_valid_until") + ": ", q.optString("valid_until", ""));
        return doc(c, "quotation-" + no, no, Lang.t(c, "quotation_title") + " — " + no, meta, lines, subtotal, total);
    }

    private static void addMeta(JSONArray meta, String label, String value) {
        // Empty values and the literal text "null" add no line, so a missing supplier or validity
        // date is simply left out.
        if (!value.isEmpty() && !"null".equals(value)) meta.put(label + value);
    }

    private static JSONObject doc(Context c, String name, String no, String title, JSONArray meta,
                                  JSONArray lines, double subtotal, double total) {
        JSONObject d = new JSONObject();
        try {
            d.put("docNo", no);
            // Every character other than a letter, digit, underscore or hyphen becomes "_"; for
            // example "po-PO/12 A" gives talvivia-po-PO_12_A.pdf, one file name inside exports.
            d.put("fileName", "talvivia-" + name.replaceAll("[^A-Za-z0-9_-]", "_") + ".pdf");
            d.put("shop", Prefs.getShopName(c));
            d.put("title", title);
            d.put("meta", meta);
            JSONArray rows = new JSONArray();
            // Null lines give a document with no rows, and entries that are not objects are
            // skipped.
            if (lines != null) for (int i = 0; i < lines.length(); i++) {
                JSONObject l = lines.optJSONObject(i);
                if (l == null) continue;
                double qty = l.optDouble("qty", 0), price = l.optDouble("price", 0);
                // The right column is qty × price rounded to 2 decimals, so 3 × 12.5 gives 37.5;
                // subtotal and total come from the caller and are not summed from these rows.
                rows.put(new JSONObject().put("left", l.optString("name", "") + " × " + Ui.num(qty) + " @ " + Ui.money(price))
                        .put("right", Ui.money(V351Logic.round2(qty * price))));
            }
            d.put("rows", rows);
            d.put("subtotal", Lang.t(c, "subtotal") + ": " + Ui.money(subtotal));
            d.put("total", Lang.t(c, "rc_total") + " " + Ui.money(total));
        } catch (Exception ignored) {}
        return d;
    }

    /** Writes cacheDir/exports/<fileName>; the same document again overwrites its file. */
    public static File build(Context c, JSONObject doc) throws Exception {
        File dir = new File(c.getCacheDir(), "exports");
        // The result of mkdirs is not checked; it also returns false when the folder already
        // exists.
        dir.mkdirs();
        File f = new File(dir, doc.optString("fileName", "talvivia-doc.pdf"));
        PdfDocument pdf = new PdfDocument();
        try {
            Pages p = new Pages(pdf);
            String shop = doc.optString("shop", "");
            // Drawing order: shop name (only if set), title, meta lines, an 8-point gap, the item
            // rows, another gap, the subtotal, then the bold total.
            if (!shop.isEmpty()) p.text(shop, 18, true, 26);
            p.text(doc.optString("title", ""), 14, true, 22);
            JSONArray meta = doc.optJSONArray("meta");
            if (meta != null) for (int i = 0; i < meta.length(); i++) p.text(meta.optString(i), 11, false, LINE_H);
            p.y += 8;
            JSONArray rows = doc.optJSONArray("rows");
            if (rows != null) for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                p.row(r.optString("left", ""), r.optString("right", ""));
            }
            p.y += 8;
            p.text(doc.optString("subtotal", ""), 11, false, LINE_H);
            p.text(doc.optString("total", ""), 13, true, 20);
            // The open page must be finished before writeTo, because PdfDocument does not write
            // while a page is still started.
            p.finish();
            try (FileOutputStream out = new FileOutputStream(f)) { pdf.writeTo(out); }
        } finally {
            // close runs even when drawing or writing throws, and the exception still reaches the
            // caller.
            pdf.close();
        }
        return f;
    }

    /** Top-down writer that opens a new page when the next line would pass the bottom margin. */
    private static final class Pages {
        final PdfDocument pdf;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        PdfDocument.Page page;
        Canvas canvas;
        /**
         * y is the baseline of the last drawn line, in points from the top of the page; pageNo
         * counts pages from 1.
         */
        int y, pageNo;

        Pages(PdfDocument pdf) { this.pdf = pdf; paint.setColor(Color.BLACK); newPage(); }

        void newPage() {
            // The current page is finished first, because PdfDocument allows only one started page
            // at a time.
            finish();
            page = pdf.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, ++pageNo).create());
            canvas = page.getCanvas();
            y = MARGIN;
        }

        void finish() {
            if (page != null) { pdf.finishPage(page); page = null; canvas = null; }
        }

        void style(float size, boolean bold) {
            paint.setTextSize(size);
            paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }

        void text(String s, float size, boolean bold, int h) {
            // A 17-point line at y = 800 would reach 817, past 806 (842 − 36), so it moves to a
            // new page where y restarts at 36.
            if (y + h > PAGE_H - MARGIN) newPage();
            style(size, bold);
            // drawText places text on a baseline, so y moves down first and the text sits above
            // the new y.
            y += h;
            canvas.drawText(s, MARGIN, y, paint);
        }

        void row(String left, String right) {
            if (y + LINE_H > PAGE_H - MARGIN) newPage();
            style(11, false);
            y += LINE_H;
            canvas.drawText(left, MARGIN, y, paint);
            // Right-aligned by measuring the text with the 11-point paint just set, e.g. a
            // 60-point-wide amount starts at 595 − 36 − 60 = 499.
            canvas.drawText(right, PAGE_W - MARGIN - paint.measureText(right), y, paint);
        }
    }
}
