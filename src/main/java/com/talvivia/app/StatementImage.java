/*
 * Turns a day cash statement JSON object into receipt-style bitmaps. buildLines reads and formats
 * every value up front and wraps each row group in a Line lambda, so the same lambdas can be run
 * by a Pen with no canvas to measure and again by a Pen with a canvas to draw. render uses the
 * measured heights to cut the lines into pages and then draws each page at exactly its needed
 * height. statementPages sizes text for a printer width and caps pages at MAX_PAGE_H;
 * statementShareImage renders at a fixed width and stitches the pages into one bitmap, scaled down
 * if too tall. Pen's y is a shared moving cursor, so lines must be applied in list order.
 */
package com.talvivia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders the day cash statement into receipt-style bitmap page(s) for a
 * thermal printer and for sharing as a single image.
 *
 * White background, pure black ink, system MONOSPACE for the two-column rows
 * so values align, and the saved shop info header. Because a statement can be
 * taller than one print job should carry, the printable variant
 * {@link #statementPages} splits the lines into several pages;
 * {@link #statementShareImage} keeps everything in one image.
 */
public final class StatementImage {
    private StatementImage() {}

    /** Max height (px) of a single printed page image. */
    private static final int MAX_PAGE_H = 2200;
    /** Width of the in-memory share image. */
    private static final int SHARE_W = 576;

    /** One drawable row group; {@link #apply} does the layout at the current
     *  pen y and returns the height it consumed. The same function is run with a
     *  canvas-less Pen for measuring (page splitting) then again to draw — so the
     *  drawn output is identical to the split estimate. */
    private interface Line { float apply(Pen p); }

    /**
     * Moving layout cursor: y starts at topPad and every call adds the height it used, and with a
     * null canvas the calls only measure. Sizes are given for a 576px width and scaled, e.g. at
     * width 384 MARGIN is round(28*384/576) = round(18.67) = 19 and CW = 384 - 38 = 346.
     */
    private static final class Pen {
        final int W, MARGIN, CW;
        final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final float ts, sp;   // text scale, line-spacing multiplier
        Canvas canvas;
        float y;
        Pen(Canvas c, int width, float textScale, float spacing) {
            canvas = c; W = width;
            MARGIN = Math.round(28 * width / 576f);
            CW = W - MARGIN * 2;
            ts = textScale; sp = spacing;
            y = topPad();
        }
        /**
         * Also used by render as the bottom padding: 30px at width 576, 20px at width 384.
         */
        float topPad() { return Math.round(30 * W / 576f); }
        void setup(float px, boolean bold, boolean mono) {
            // Every requested size is multiplied by ts, so a 24px line at ts 0.75 is laid out at
            // 18px. The single TextPaint is shared, so each call must run setup before building
            // its layout.
            tp.setTextSize(px * ts); tp.setColor(Color.BLACK); tp.setFakeBoldText(bold);
            tp.setTypeface(mono ? Typeface.MONOSPACE : Typeface.DEFAULT);
        }
        /** Wrap + (optionally) draw a block; returns its height and advances y. */
        float text(String s, float px, boolean bold, boolean mono, Layout.Alignment al, float gapAfter) {
            // Missing or empty text uses no height, so an absent field leaves no blank gap.
            if (s == null || s.isEmpty()) return 0f;
            setup(px, bold, mono);
            // Wrapped to CW with the sp line-spacing multiplier plus 2px extra per line and no
            // font padding. row() instead uses a multiplier of 1.
            StaticLayout l = new StaticLayout(s, tp, CW, al, sp, 2f, false);
            float h = l.getHeight();
            if (canvas != null) {
                // The translate puts the layout at the left margin and current y; save/restore
                // keeps that offset from moving later draws.
                canvas.save(); canvas.translate(MARGIN, y); l.draw(canvas); canvas.restore();
            }
            y += h + gapAfter; return h + gapAfter;
        }
        float center(String s, float px, boolean bold, float g) { return text(s, px, bold, false, Layout.Alignment.ALIGN_CENTER, g); }
        float left(String s, float px, boolean bold, float g)   { return text(s, px, bold, false, Layout.Alignment.ALIGN_NORMAL, g); }
        /** Two-column row in the MONOSPACE font: the amount is right-aligned and
         *  the label fills (and wraps within) the remaining width, so the value
         *  column lines up down the receipt and the full description is shown. */
        float row(String left, String right, float px, boolean bold, float gapAfter) {
            setup(px, bold, true);
            // The amount layout spans the whole content width with opposite alignment, so it ends
            // at the right margin while sharing the label's origin.
            StaticLayout rl = new StaticLayout(right, tp, CW, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
            // The label gets what is left after the amount and an 8px gutter, but never less than
            // 40px. For example, CW 346 and a 120px amount leave 218px for the label.
            int rightW = (int) Math.ceil(tp.measureText(right == null ? "" : right));
            int lw = Math.max(40, CW - rightW - 8);
            StaticLayout ll = new StaticLayout(left, tp, lw,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            // The row is as tall as its taller half, so a label that wraps pushes the next row
            // down.
            float h = Math.max(rl.getHeight(), ll.getHeight());
            if (canvas != null) {
                canvas.save(); canvas.translate(MARGIN, y);
                ll.draw(canvas); rl.draw(canvas);
                canvas.restore();
            }
            y += h + gapAfter; return h + gapAfter;
        }
        /**
         * Both gaps are counted in the returned height, so measuring matches drawing. The dashed
         * rule is drawn at y after the first gap.
         */
        float divider(float before, float after) {
            y += before;
            if (canvas != null) {
                android.graphics.Paint p = new android.graphics.Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.DKGRAY); p.setStrokeWidth(2f);
                p.setPathEffect(new android.graphics.DashPathEffect(new float[]{8, 6}, 0));
                canvas.drawLine(MARGIN, y, W - MARGIN, y, p);
            }
            y += after; return before + after;
        }
    }

    // "#NNN" number tokens inside entry labels; their digits are shown in
    // Bengali when the Bengali language is active.
    private static final java.util.regex.Pattern LABEL_NUM =
            java.util.regex.Pattern.compile("#\\s*(\\d+)");

    // ── Build the statement into print-ready lines ─────────────────────────
    private static List<Line> buildLines(Context c, JSONObject d) {
        // Text is computed here, outside the lambdas, so the measuring pass and the drawing pass
        // lay out identical strings.
        List<Line> ls = new ArrayList<>();

        // With no shop object the whole header is left out and the output starts at the divider.
        JSONObject shop = d.optJSONObject("shop");
        if (shop != null) {
            String sh = shop.optString("name", "");
            ls.add(p -> p.center(sh, 40, true, 4));
            for (String ln : ReceiptStyle.lines(ReceiptStyle.headerNote(d, shop))) {
                // Header remark: same 24px size as the shop address/mobile,
                // not bold so it reads as a note, not a title.
                ls.add(p -> p.center(ln, 24, false, 2));
            }
            String adr = shop.optString("address", "");
            // An address equal to "null" is also skipped, since optString returns that text for a
            // JSON null. The mobile line is checked only for being empty.
            if (ReceiptStyle.showAddress(shop) && !adr.isEmpty() && !"null".equals(adr)) ls.add(p -> p.center(adr, 24, false, 2));
            String mob = shop.optString("mobile", "");
            if (ReceiptStyle.showMobile(shop)  && !mob.isEmpty())           ls.add(p -> p.center(mob, 24, false, 2));
        }

        ls.add(p -> p.divider(10, 12));
        ls.add(p -> p.center(Lang.t(c, "stmt_title"), 30, true, 4));

        // The date is followed by an open or closed marker, chosen from the same "closed" flag
        // that later adds the counted/difference rows.
        final String dayLine = Lang.t(c, "stmt_date") + Ui.digits(c, d.optString("day", ""))
                + (d.optBoolean("closed", false)
                    ? "  ·  " + Lang.t(c, "stmt_day_closed") : "  ·  " + Lang.t(c, "stmt_day_open"));
        ls.add(p -> p.center(dayLine, 24, false, 2));

        ls.add(p -> p.divider(8, 12));
        final String openAmt = Ui.moneyL(c, d.optDouble("opening", 0));
        ls.add(p -> p.row(Lang.t(c, "stmt_opening"), openAmt, 27, true, 8));

        JSONArray entries = d.optJSONArray("entries");
        // A missing or empty entries array gives a single no-transactions note instead of rows.
        if (entries == null || entries.length() == 0) {
            ls.add(p -> p.left(Lang.t(c, "stmt_no_tx"), 24, false, 6));
        } else {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.optJSONObject(i);
                // Elements that are not JSON objects are skipped.
                if (e == null) continue;
                final String desc = labelDigits(c, e.optString("label", ""));
                // A gap of 0 keeps the sub-line directly under its label.
                ls.add(p -> p.left(desc, 26, false, 0));
                // The indented sub-line is the time, then the note and the by-name when present,
                // each joined with " · ". Empty or "null" values are skipped.
                final StringBuilder sub = new StringBuilder(
                        "  " + Ui.digits(c, e.optString("time", "")));
                String note = e.optString("note", "");
                if (!note.isEmpty() && !"null".equals(note)) { sub.append(" · ").append(note); }
                String by = e.optString("by_name", "");
                if (!by.isEmpty() && !"null".equals(by))     { sub.append(" · ").append(by); }
                final String subtxt = sub.toString();
                final double amt = e.optDouble("amount", 0);
                // Only a positive amount gets the right-hand column. The sign is "+" only when
                // type is "in"; every other type gets "−". For example, type "out" with amount 50
                // gives "−" + moneyL(50). A zero or negative amount shows the sub-line alone.
                if (amt > 0) {
                    String type = e.optString("type", "");
                    final String sign = "in".equals(type) ? "+" : "−";
                    final String amtTxt = sign + Ui.moneyL(c, amt);
                    ls.add(p -> p.row(subtxt, amtTxt, 23, false, 7));
                } else {
                    ls.add(p -> p.left(subtxt, 23, false, 7));
                }
            }
        }

        ls.add(p -> p.divider(8, 12));
        final String totInAmt = Ui.moneyL(c, d.optDouble("total_in", 0));
        // The sign is added in front of the total whatever its value, so a total of 0 still reads
        // "+".
        ls.add(p -> p.row(Lang.t(c, "stmt_total_in"),
                "+" + totInAmt, 27, false, 3));
        final String totOutAmt = Ui.moneyL(c, d.optDouble("total_out", 0));
        ls.add(p -> p.row(Lang.t(c, "stmt_total_out"),
                "−" + totOutAmt, 27, false, 3));
        final String expAmt = Ui.moneyL(c, d.optDouble("expected", 0));
        ls.add(p -> p.row(Lang.t(c, "stmt_expected"), expAmt, 30, true, 3));

        // The counted, difference and closed-by rows appear only for a closed day.
        if (d.optBoolean("closed", false)) {
            final String countAmt = Ui.moneyL(c, d.optDouble("counted", 0));
            ls.add(p -> p.row(Lang.t(c, "stmt_counted"), countAmt, 27, false, 3));
            double diff = d.optDouble("difference", 0);
            // A positive difference is tagged with the extra label, a negative one with the short
            // label, and zero gets no tag.
            final String diffAmt = Ui.moneyL(c, diff)
                    + (diff > 0 ? " (" + Lang.t(c, "cb_extra") + ")"
                     : diff < 0 ? " (" + Lang.t(c, "cb_short") + ")" : "");
            ls.add(p -> p.row(Lang.t(c, "stmt_diff"), diffAmt, 27, true, 3));
            String cby = d.optString("closed_by_name", "");
            if (!cby.isEmpty() && !"null".equals(cby)) {
                String cat = d.optString("closed_at", "");
                final String closedTxt = Lang.t(c, "stmt_closed_by") + cby
                        + (cat.isEmpty() || "null".equals(cat) ? "" : " · " + Ui.digits(c, cat));
                ls.add(p -> p.left(closedTxt, 23, false, 3));
            }
        }

        ls.add(p -> p.divider(10, 10));
        // The stamp comes from the device clock when the lines are built. Locale.US fixes the
        // pattern's digits and AM/PM text before Ui.digits is applied, as with the other digit
        // strings.
        String stamp = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US).format(new Date());
        final String printedAt = Lang.t(c, "stmt_printed_at") + Ui.digits(c, stamp);
        ls.add(p -> p.center(printedAt, 21, false, 0));
        return ls;
    }

    /** Digit-swap an order number inside a label (see {@link #LABEL_NUM}). */
    private static String labelDigits(Context c, String label) {
        // A null label, or any language other than Bengali, returns the label unchanged.
        if (label == null || !Lang.isBn(c)) return label;
        java.util.regex.Matcher m = LABEL_NUM.matcher(label);
        StringBuffer sb = new StringBuffer();
        // quoteReplacement stops any "$" or "\" in the converted token from being read as a group
        // reference. For example, "Order #12" passes "#12" to toBnDigits and keeps the rest.
        while (m.find()) m.appendReplacement(sb,
                java.util.regex.Matcher.quoteReplacement(Ui.toBnDigits(m.group())));
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Lay the lines out at a given width and split them into pages no taller than
     * {@code pageMax}. Pass 1 (null canvases) measures each line's height to find
     * the cut points; pass 2 draws every page with the same deterministic layout.
     */
    private static List<Bitmap> render(Context c, JSONObject d, int width, float textScale,
                                       float spacing, int pageMax) {
        List<Line> lines = buildLines(c, d);

        // Pass 1 — measure with a canvas-less pen, split into page buckets.
        Pen est = new Pen(null, width, textScale, spacing);
        // Vertical room for lines on one page after top and bottom padding, e.g. 2200 - 2*20 =
        // 2160 at width 384.
        float avail = pageMax - est.topPad() * 2f;
        List<List<Line>> pages = new ArrayList<>();
        List<Line> cur = new ArrayList<>(); float used = 0f;
        for (Line ln : lines) {
            float h = measure(ln, est);
            // A page always takes its first line, so a line taller than avail gets a page of its
            // own and is never split.
            if (!cur.isEmpty() && used + h > avail) {
                pages.add(cur); cur = new ArrayList<>(); used = 0f;
            }
            cur.add(ln); used += h;
        }
        // There is always at least one page, even when nothing was added to cur.
        if (!cur.isEmpty() || pages.isEmpty()) pages.add(cur);

        // Pass 2 — draw each page bucket at its exact required height.
        List<Bitmap> out = new ArrayList<>();
        for (List<Line> pageLines : pages) {
            // Each page is measured again from a fresh pen, so y includes the top padding; adding
            // topPad once more gives the bottom padding.
            Pen meas = new Pen(null, width, textScale, spacing);
            for (Line ln : pageLines) ln.apply(meas);
            float total = meas.y + meas.topPad();
            // The height is rounded up and kept at least 1px, since createBitmap rejects a height
            // of zero.
            Bitmap img = Bitmap.createBitmap(width, Math.max((int) Math.ceil(total), 1),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(img);
            // Filled white because a new ARGB_8888 bitmap starts transparent.
            canvas.drawColor(Color.WHITE);
            // A fresh pen restarts y at topPad, so the drawn positions repeat the measured ones.
            Pen p = new Pen(canvas, width, textScale, spacing);
            for (Line ln : pageLines) ln.apply(p);
            out.add(img);
        }
        return out;
    }

    /** Height a line consumes (measure it without leaving a stray y mutation). */
    private static float measure(Line ln, Pen p) {
        // Restoring y keeps the estimating pen at topPad for every line. The height a line uses
        // does not depend on y.
        float before = p.y;
        float h = ln.apply(p);
        p.y = before;
        return h;
    }

    // ── Sizing: keep the thermal statement the same size as a receipt ─────

    private static float printTs(Context c, int printerPx) {
        // Scales the receipt item text size against a base of 31 at 384px and then to the printer
        // width. For example, a setting of 31 on a 576px printer gives 1.0 * 1.5 = 1.5.
        return (Prefs.getItemTextPx384(c) / 31f) * (printerPx / 384f);
    }

    /** The printed statement as page bitmaps for the given printer, matching a
     *  normal receipt's text size and width. */
    public static List<Bitmap> statementPages(Context c, JSONObject d, int printerPx) {
        // The 1.16 spacing and MAX_PAGE_H apply to printed pages only.
        return render(c, d, printerPx, printTs(c, printerPx), 1.16f, MAX_PAGE_H);
    }

    /** The whole statement as ONE image for sharing, stitched together from
     *  its pages when it does not fit in a single one. */
    public static Bitmap statementShareImage(Context c, JSONObject d) {
        // Fixed 576px width, unscaled text and a 30000px page cap, so most statements come back as
        // one page.
        List<Bitmap> pages = render(c, d, SHARE_W, 1.0f, 1.08f, 30000);
        if (pages.isEmpty()) return null;
        final int MAX = 16000;
        // A single page within the height cap is returned as is, without copying.
        if (pages.size() == 1 && pages.get(0).getHeight() <= MAX) return pages.get(0);
        int h = 0; for (Bitmap p : pages) h += p.getHeight();
        Bitmap out = Bitmap.createBitmap(SHARE_W, h, Bitmap.Config.ARGB_8888);
        Canvas cvs = new Canvas(out);
        cvs.drawColor(Color.WHITE);
        int yy = 0;
        // Pages are stacked top to bottom, and each one is recycled once it has been copied.
        for (Bitmap p : pages) { cvs.drawBitmap(p, 0, yy, null); yy += p.getHeight(); p.recycle(); }
        // Cap the single image's height by scaling the whole image down
        // uniformly, keeping its aspect ratio.
        // A taller image is scaled uniformly to 16000px high, e.g. h = 32000 gives width
        // round(16000/32000*576) = 288.
        if (h > MAX) {
            int nw = Math.round((float) MAX / h * SHARE_W);
            Bitmap scaled = Bitmap.createScaledBitmap(out, nw, MAX, true);
            out.recycle();
            return scaled;
        }
        return out;
    }
}
