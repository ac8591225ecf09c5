/*
 * Turns a report JSON object into either a white bitmap or a plain-text string with the same order
 * of sections: shop header, title, range and print time, metric rows, an optional low-stock list
 * and an optional note and footer. For images, the same draw() layout runs twice through a Pen.
 * The first pass has no canvas and only adds up height in y; the second draws onto a bitmap of
 * exactly that height. Both output paths read the shop from Prefs and the footer from the stored
 * settings. Missing report sections are either skipped or shown as zero.
 */
package com.talvivia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/*
 * ReportImage renders the business report as a bitmap:
 *
 *   shop header -> --- -> REPORT -> range line -> Printed: line -> --- ->
 *   metric rows [label .... value] -> low-stock list -> note/footer.
 *
 *   - reportPrint(): printer paper width from settings, text scaled by the
 *     printer text size setting.
 *   - reportShare(): fixed 576px image for sharing.
 *   - buildText(): plain text for Save as Text.
 */
public final class ReportImage {
    private ReportImage() { }

    /** Printer paper width from settings, text scaled for the printer. */
    public static Bitmap reportPrint(Context c, JSONObject r, String range) {
        int w = Prefs.getPaperWidth(c);
        // The configured paper width drives both the bitmap width and the text multiplier, and
        // print copies use looser line spacing (1.16) than shared images (1.08).
        return render(c, r, range, w, printTs(c, w), 1.16f);
    }

    /** Fixed 576px image for sharing, text scale 1.0. */
    public static Bitmap reportShare(Context c, JSONObject r, String range) {
        // At 576 the Pen's width ratios are exactly 1, so the margin is 28 px, the top padding is
        // 30 px and the logo width is used as given.
        return render(c, r, range, 576, 1.0f, 1.08f);
    }

    /**
     * Print-copy text multiplier: the printer item text size relative to 31,
     * scaled by the paper width relative to 384px.
     */
    private static float printTs(Context c, int w) {
        // For example, an item text size of 31 on 576 px paper gives 31/31 × 576/384 = 1.5, so
        // every nominal text size is drawn 1.5 times larger.
        return Prefs.getItemTextPx384(c) / 31f * (w / 384f);
    }

    /** Raw paper footer from the stored settings, or the default footer. */
    private static String footerFor(Context c) {
        // Any failure reading the settings falls back to the built-in default footer, so a
        // settings problem never stops the report from rendering.
        try {
            JSONObject settings = LocalDb.get(c).getMetaJson("settings_json");
            if (settings == null) return "ধন্যবাদ! আবার আসবেন।";
            // A stored empty print_footer comes back as an empty string, which resolveFooter then
            // turns into no footer lines at all.
            return settings.optString("print_footer", "ধন্যবাদ! আবার আসবেন।");
        } catch (Throwable t) {
            return "ধন্যবাদ! আবার আসবেন।";
        }
    }

    /** Swaps the default footer for its translation; empty stays empty. */
    private static String resolveFooter(Context c, String f) {
        if (f == null || f.isEmpty()) return "";
        // Only an exact match with the built-in default text is swapped for the translated key; a
        // shop's own footer is printed as stored.
        return "ধন্যবাদ! আবার আসবেন।".equals(f)
                ? Lang.t(c, "receipt_footer_default") : f;
    }

    /** Shop header logo for the stripe/share image; null when absent. */
    private static Bitmap logoFor(Context c, JSONObject shop) {
        try {
            // A JSON null read through optString comes back as the text "null", so that text is
            // treated the same as no logo.
            String url = shop == null ? "" : shop.optString("logo_url", "");
            if (!url.isEmpty() && !"null".equals(url))
                return ImageLoader.fetchBitmapFull(c, url);
        } catch (Throwable ignored) { }
        return null;
    }

    /**
     * The logo is sized by logoWidthPx in 576-based units, with a 12 px gap below; imageWidth adds
     * nothing when the logo bitmap is null.
     */
    private static void drawHeader(Pen pen, JSONObject shop, Bitmap logo) {
        // Logo visibility and width come from ReceiptStyle.
        if (ReceiptStyle.showLogo(shop))
            pen.imageWidth(logo, ReceiptStyle.logoWidthPx(shop), 12);
        // Without a shop, the name, header note, address and mobile are all left out, and only the
        // logo step above has run.
        if (shop == null) return;
        pen.center(shop.optString("name", ""), 46, true, 4);
        // Optional header note.
        for (String ln : ReceiptStyle.lines(ReceiptStyle.headerNote(null, shop)))
            pen.center(ln, 27, false, 2);
        // Address and mobile, each behind its own toggle.
        if (ReceiptStyle.showAddress(shop)) {
            String a = shop.optString("address", "");
            if (!a.isEmpty()) pen.center(a, 27, false, 2);
        }
        if (ReceiptStyle.showMobile(shop)) {
            String m = shop.optString("mobile", "");
            if (!m.isEmpty()) pen.center(m, 27, false, 2);
        }
    }

    /** Receipt note and footer lines under a divider; skipped when both are empty. */
    private static void drawFooter(Pen pen, JSONObject shop) {
        // Note and footer lines are computed first, so the divider is added only when at least one
        // line will follow it.
        java.util.List<String> note = ReceiptStyle.lines(ReceiptStyle.receiptNote(null, shop));
        java.util.List<String> foot = ReceiptStyle.lines(
                resolveFooter(pen.ctx, footerFor(pen.ctx)));
        if (note.isEmpty() && foot.isEmpty()) return;
        pen.divider(10, 10);
        for (String ln : note) pen.center(ln, 26, false, 0);
        for (String ln : foot) pen.center(ln, 26, false, 0);
    }

    // ---------------------------------------------------------------------
    // Shared renderer (1-pass height measure, then draw on an exact canvas)
    // ---------------------------------------------------------------------

    private static Bitmap render(Context c, JSONObject r, String range, int w,
                                 float ts, float lineSp) {
        JSONObject shop = Prefs.getShop(c);
        // The logo is fetched once and reused in both passes, so the measuring and drawing passes
        // see the same bitmap size and the heights agree.
        Bitmap logo = logoFor(c, shop);
        // With a null canvas, every Pen method advances y exactly as drawing would, but paints
        // nothing.
        Pen meter = new Pen(c, null, w, ts, lineSp);
        draw(meter, r, range, shop, logo);
        // meter.y started at topPad and includes every element and gap, so adding topPad again
        // gives a matching bottom margin. For example, at 576 px: 30 + 900 of content = 930,
        // giving h = 960.
        int h = (int) Math.ceil(meter.y + meter.topPad());
        // The height is clamped to at least 1 because Bitmap.createBitmap rejects a zero height.
        Bitmap bm = Bitmap.createBitmap(w, Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bm);
        // A new ARGB_8888 bitmap starts fully transparent, so it is filled white before the black
        // text goes on.
        cv.drawColor(0xFFFFFFFF);
        Pen pen = new Pen(c, cv, w, ts, lineSp);
        pen.y = pen.topPad();
        // This pass must get the same inputs as the measuring pass; otherwise content could run
        // past the measured height or leave blank space.
        draw(pen, r, range, shop, logo);
        return bm;
    }

    /** The report layout in a Pen. */
    private static void draw(Pen pen, JSONObject r, String range, JSONObject shop,
                             Bitmap logo) {
        Context c = pen.ctx;
        // With a null report, every guarded section is skipped, but gross, net, receivable and
        // payable still print as zero.
        if (r == null) r = new JSONObject();
        drawHeader(pen, shop, logo);
        pen.divider(10, 12);
        pen.center(Lang.t(c, "report_title"), 36, true, 4);
        if (range == null) range = "";
        if (!range.isEmpty()) pen.center(range, 29, true, 2);
        // Locale.US fixes the date and AM/PM text before Ui.digits is applied for the display
        // language.
        String pa = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(new Date());
        pen.center(Lang.t(c, "stmt_printed_at") + Ui.digits(c, pa), 25, false, 2);
        pen.divider(8, 12);
        // Metric rows
        JSONObject s = r.optJSONObject("sales");
        if (s != null) {
            // The sales row shows RefundNet's net total and count, not the raw sales fields; the
            // refunds-deducted line appears only when deductedLine returns non-empty text.
            RefundNet.ReportSales sn = RefundNet.reportSales(s);
            pen.row(countLabel(c, "report_sales", "report_sales_unit", sn.count),
                    Ui.moneyL(c, sn.netTotal), 30, false, 3);
            String dl = RefundNet.deductedLine(Lang.t(c, "refunds_deducted_lbl"),
                    Ui.moneyL(c, sn.refundsDeducted), sn.refundsDeducted);
            if (!dl.isEmpty()) pen.left("↩️ " + dl, 26, false, 2);
        }
        JSONObject p = r.optJSONObject("purchases");
        if (p != null)
            pen.row(countLabel(c, "report_purchases", "report_purchases_unit",
                            p.optInt("count", 0)),
                    Ui.moneyL(c, p.optDouble("total", 0)), 30, false, 3);
        JSONObject e = r.optJSONObject("expenses");
        if (e != null)
            pen.row(countLabel(c, "report_expenses", "report_expenses_unit",
                            e.optInt("count", 0)),
                    Ui.moneyL(c, e.optDouble("total", 0)), 30, false, 3);
        // Gross profit and net estimate are always drawn, in bold, whether or not the sections
        // they come from are present.
        pen.row(Lang.t(c, "report_gross"),
                Ui.moneyL(c, r.optDouble("gross_profit", 0)), 30, true, 3);
        pen.row(Lang.t(c, "report_net"),
                Ui.moneyL(c, r.optDouble("net_estimate", 0)), 30, true, 3);
        JSONObject rf = r.optJSONObject("refunds");
        if (rf != null)
            pen.row(countLabel(c, "report_refunds", "report_refunds_unit",
                            rf.optInt("count", 0)),
                    Ui.moneyL(c, rf.optDouble("total", 0)), 30, false, 3);
        pen.row(Lang.t(c, "report_receivable"),
                Ui.moneyL(c, r.optDouble("receivable", 0)), 30, false, 3);
        pen.row(Lang.t(c, "report_payable"),
                Ui.moneyL(c, r.optDouble("payable", 0)), 30, false, 3);
        // Inventory line: product count and stock value.
        JSONObject st = r.optJSONObject("stock");
        if (st != null)
            pen.row(Lang.t(c, "report_stock") + ": "
                            + Ui.intL(c, st.optInt("product_count", 0)) + " "
                            + Lang.t(c, "report_stock_products") + " · "
                            + Lang.t(c, "report_stock_value"),
                    Ui.moneyL(c, st.optDouble("stock_value", 0)), 30, false, 3);
        // Low stock list (only when there are items), with a hint for hidden ones.
        java.util.List<JSONObject> low = ReportLines.lowStockShown(r);
        // The low-stock section appears if there is any listed item or any hidden count. A report
        // where all items are hidden still shows the heading and the "+ n" hint.
        int lowHidden = ReportLines.lowStockHidden(r);
        if (!low.isEmpty() || lowHidden > 0) {
            pen.divider(8, 12);
            pen.left("⚠️ " + Lang.t(c, "report_low_stock"), 30, true, 4);
            for (JSONObject it : low)
                pen.left("• " + it.optString("name", "") + " — "
                                + Lang.t(c, "report_stock_lbl") + ": "
                                + Ui.numL(c, it.optDouble("stock", 0))
                                + " (" + Lang.t(c, "report_limit_lbl") + ": "
                                + Ui.numL(c, it.optDouble("low_stock_threshold", 0)) + ")",
                        27, false, 2);
            if (lowHidden > 0)
                pen.left(moreLine(c, lowHidden), 27, true, 2);
        }
        drawFooter(pen, shop);
    }

    /** {label} ({count} {unit}). */
    private static String countLabel(Context c, String key, String unitKey, int n) {
        // For example, a count of 12 produces "label (12 unit)", using the translated key, the
        // count passed through Ui.intL and the unit text.
        return Lang.t(c, key) + " ("
                + Ui.intL(c, n) + " " + Lang.t(c, unitKey) + ")";
    }

    /** Hint for low-stock items not listed. */
    private static String moreLine(Context c, int n) {
        // Outside Bengali, the raw count comes before the text. In Bengali, the count is formatted
        // with Ui.intL and placed after the text, followed by the ax_caab2611 suffix.
        if (!Lang.isBn(c))
            return "+ " + n + " " + Lang.t(c, "report_low_more_bn");
        return "+ " + Lang.t(c, "report_low_more_bn")
                + " " + Ui.intL(c, n) + Lang.t(c, "ax_caab2611");
    }

    // ---------------------------------------------------------------------
    // Save as Text
    // ---------------------------------------------------------------------

    public static String buildText(Context c, JSONObject r, String range) {
        // Follows the same section order and guards as draw(). Dashed dividers become 32 hyphens,
        // each row is written as "label: value", and the logo is left out.
        if (r == null) r = new JSONObject();
        JSONObject shop = Prefs.getShop(c);
        StringBuilder b = new StringBuilder();
        // Unlike drawHeader, nothing at all is written for the header when there is no shop.
        if (shop != null) {
            b.append(shop.optString("name", "")).append("\n");
            for (String ln : ReceiptStyle.lines(ReceiptStyle.headerNote(null, shop)))
                b.append(ln).append("\n");
            String addr = shop.optString("address", "");
            String mob = shop.optString("mobile", "");
            if (ReceiptStyle.showAddress(shop) && !addr.isEmpty()) b.append(addr).append("\n");
            if (ReceiptStyle.showMobile(shop) && !mob.isEmpty()) b.append(mob).append("\n");
        }
        b.append("--------------------------------\n");
        b.append(Lang.t(c, "report_title")).append("\n");
        if (range != null && !range.isEmpty()) b.append(range).append("\n");
        String pa = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(new Date());
        b.append(Lang.t(c, "stmt_printed_at")).append(Ui.digits(c, pa))
                .append("\n--------------------------------\n");
        JSONObject s = r.optJSONObject("sales");
        if (s != null) {
            RefundNet.ReportSales sn = RefundNet.reportSales(s);
            b.append(countLabel(c, "report_sales", "report_sales_unit", sn.count)).append(": ")
                    .append(Ui.moneyL(c, sn.netTotal)).append("\n");
            String dl = RefundNet.deductedLine(Lang.t(c, "refunds_deducted_lbl"),
                    Ui.moneyL(c, sn.refundsDeducted), sn.refundsDeducted);
            if (!dl.isEmpty()) b.append("↩️ ").append(dl).append("\n");
        }
        JSONObject p = r.optJSONObject("purchases");
        if (p != null)
            b.append(countLabel(c, "report_purchases", "report_purchases_unit",
                            p.optInt("count", 0))).append(": ")
                    .append(Ui.moneyL(c, p.optDouble("total", 0))).append("\n");
        JSONObject e = r.optJSONObject("expenses");
        if (e != null)
            b.append(countLabel(c, "report_expenses", "report_expenses_unit",
                            e.optInt("count", 0))).append(": ")
                    .append(Ui.moneyL(c, e.optDouble("total", 0))).append("\n");
        b.append(Lang.t(c, "report_gross")).append(": ")
                .append(Ui.moneyL(c, r.optDouble("gross_profit", 0))).append("\n");
        b.append(Lang.t(c, "report_net")).append(": ")
                .append(Ui.moneyL(c, r.optDouble("net_estimate", 0))).append("\n");
        JSONObject rf = r.optJSONObject("refunds");
        if (rf != null)
            b.append(countLabel(c, "report_refunds", "report_refunds_unit",
                            rf.optInt("count", 0))).append(": ")
                    .append(Ui.moneyL(c, rf.optDouble("total", 0))).append("\n");
        b.append(Lang.t(c, "report_receivable")).append(": ")
                .append(Ui.moneyL(c, r.optDouble("receivable", 0))).append("\n");
        b.append(Lang.t(c, "report_payable")).append(": ")
                .append(Ui.moneyL(c, r.optDouble("payable", 0))).append("\n");
        JSONObject st = r.optJSONObject("stock");
        if (st != null)
            b.append(Lang.t(c, "report_stock")).append(": ")
                    .append(Ui.intL(c, st.optInt("product_count", 0))).append(" ")
                    .append(Lang.t(c, "report_stock_products")).append(" · ")
                    .append(Lang.t(c, "report_stock_value")).append(": ")
                    .append(Ui.moneyL(c, st.optDouble("stock_value", 0))).append("\n");
        java.util.List<JSONObject> low = ReportLines.lowStockShown(r);
        int lowHidden = ReportLines.lowStockHidden(r);
        if (!low.isEmpty() || lowHidden > 0) {
            b.append("--------------------------------\n⚠️ ")
                    .append(Lang.t(c, "report_low_stock")).append("\n");
            for (JSONObject it : low)
                b.append("• ").append(it.optString("name", "")).append(" — ")
                        .append(Lang.t(c, "report_stock_lbl")).append(": ")
                        .append(Ui.numL(c, it.optDouble("stock", 0))).append(" (")
                        .append(Lang.t(c, "report_limit_lbl")).append(": ")
                        .append(Ui.numL(c, it.optDouble("low_stock_threshold", 0)))
                        .append(")\n");
            if (lowHidden > 0) b.append(moreLine(c, lowHidden)).append("\n");
        }
        java.util.List<String> note = ReceiptStyle.lines(ReceiptStyle.receiptNote(null, shop));
        java.util.List<String> foot = ReceiptStyle.lines(resolveFooter(c, footerFor(c)));
        // A blank line separates the note and footer from the report body, where the image uses a
        // divider instead.
        if (!note.isEmpty() || !foot.isEmpty()) {
            b.append("\n");
            for (String ln : note) b.append(ln).append("\n");
            for (String ln : foot) b.append(ln).append("\n");
        }
        return b.toString();
    }

    // ---------------------------------------------------------------------
    // Drawing pen (report layout only)
    // ---------------------------------------------------------------------

    private static class Pen {
        /**
         * ctx is needed for translations and footer lookup inside the layout code.
         */
        final Context ctx;
        /**
         * width is the full bitmap width, margin is the blank side strip, and cw is the content
         * width that text wraps within.
         */
        final int width, margin, cw;
        final float ts, lineSp;
        final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A null cv marks the measuring pass. y is the top edge of the next element and only ever
         * grows.
         */
        Canvas cv;
        float y;

        Pen(Context c, Canvas cv, int width, float ts, float lineSp) {
            this.ctx = c;
            this.cv = cv;
            this.width = width;
            // Margin scales as 28/576 of the width.
            this.margin = Math.round(width * 28f / 576f);
            this.cw = width - 2 * margin;
            this.ts = ts;
            this.lineSp = lineSp;
            this.y = topPad();
        }

        /**
         * Rounded to a whole pixel, so at 384 px the top padding is 20; the same value serves as
         * the bottom margin in render.
         */
        float topPad() { return (int) Math.round(width * 30f / 576f); }

        void setup(float size, boolean bold, boolean mono, int c) {
            // The nominal sizes are multiplied by ts here, so every caller passes sizes on one
            // scale and print copies grow in step.
            tp.setTextSize(size * ts);
            tp.setColor(c);
            tp.setFakeBoldText(bold);
            tp.setTypeface(mono ? Typeface.MONOSPACE : Typeface.DEFAULT);
        }

        float text(String s, float size, boolean bold, boolean mono,
                   Layout.Alignment a, int c, float gap) {
            // Empty or null text adds no height and no gap, so optional lines leave no blank
            // space.
            if (s == null || s.isEmpty()) return 0;
            setup(size, bold, mono, c);
            // Wraps to the content width using the lineSp multiplier plus 2 px of extra leading.
            // Its height covers all wrapped lines, so long shop names or item names push later
            // content down.
            StaticLayout l = new StaticLayout(s, tp, cw, a, lineSp, 2f, false);
            float lh = l.getHeight();
            if (cv != null) {
                cv.save();
                // The layout draws from its own origin, so the canvas is shifted to the left
                // margin and the current y, and restored afterwards.
                cv.translate(margin, y);
                l.draw(cv);
                cv.restore();
            }
            y += lh + gap;
            return lh + gap;
        }

        float center(String s, float size, boolean bold, float gap) {
            return text(s, size, bold, false, Layout.Alignment.ALIGN_CENTER, 0xFF000000, gap);
        }

        float left(String s, float size, boolean bold, float gap) {
            return text(s, size, bold, false, Layout.Alignment.ALIGN_NORMAL, 0xFF000000, gap);
        }

        /** Label left + value right on one paper row (mono, wrap on overflow). */
        float row(String label, String value, float size, boolean bold, float gap) {
            setup(size, bold, true, 0xFF000000);
            // The value is laid out across the full content width with opposite alignment, so it
            // sits against the right edge.
            StaticLayout vl = new StaticLayout(value, tp, cw,
                    Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
            int vw = (int) Math.ceil(tp.measureText(value == null ? "" : value));
            // The label gets the space left after the value plus an 8 px gap, with a minimum of 40
            // px. For example, cw 520 and a value 150 px wide leave 362 px for the label.
            int lw = Math.max(40, cw - vw - 8);
            StaticLayout ll = new StaticLayout(label, tp, lw,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            // The row is as tall as its taller part, so a label that wraps onto several lines
            // pushes the next row down.
            float h = Math.max(vl.getHeight(), ll.getHeight());
            if (cv != null) {
                cv.save();
                cv.translate(margin, y);
                ll.draw(cv);
                vl.draw(cv);
                cv.restore();
            }
            y += h + gap;
            return h + gap;
        }

        float divider(float before, float after) {
            // Spacing before and after is added in both passes; only the line itself depends on
            // having a canvas.
            y += before;
            if (cv != null) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(0xFF444444);
                p.setStrokeWidth(2f);
                // A dashed 2 px grey line: 8 px drawn, 6 px skipped.
                p.setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
                cv.drawLine(margin, y, width - margin, y, p);
            }
            y += after;
            return before + after;
        }

        float imageWidth(Bitmap bmp, float pctOf576, float gap) {
            if (bmp == null) return 0;
            // pctOf576 is a target width on the 576 px scale. For example, 200 at width 384 gives
            // 133.3 px, and the height is scaled by the same factor so the aspect ratio is kept.
            float scale = (pctOf576 * (width / 576f)) / bmp.getWidth();
            float dw = bmp.getWidth() * scale, dh = bmp.getHeight() * scale;
            if (cv != null) {
                RectF dst = new RectF(
                        (width - dw) / 2f, y, (width + dw) / 2f, y + dh);
                cv.drawBitmap(bmp, null, dst, null);
            }
            y += dh + gap;
            return dh + gap;
        }
    }
}
