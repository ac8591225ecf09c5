/*
 * Builds a shareable bitmap of a customer's due statement from a server JSON reply. buildLines
 * turns the parsed statement into an ordered list of draw steps. Each step calls a Pen method that
 * draws only when the Pen has a canvas and always advances its y. dueStatementShareImage runs the
 * same list twice: first with a canvas-less Pen to find the total height, then with a canvas Pen
 * of that height. Because both passes run the same steps, measuring and drawing cannot drift
 * apart. Images taller than the cap are scaled down proportionally.
 */
package com.talvivia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Renders a customer due statement to a bitmap for sharing: shop header, customer line,
 * each memo with its items, the total due and the generation time.
 */
public final class DueStatementImage {
    private DueStatementImage() {}

    /**
     * Pen derives its margin and top padding from the page width relative to this value, giving 28
     * px and 30 px at this width.
     */
    private static final int SHARE_W = 576; // width the image is rendered/shared at

    /**
     * Text sizes in pixels at SHARE_W.
     */
    private static final float F_TITLE = 40, F_PARTY = 30, F_HEAD = 25, F_ROW = 26,
            F_ITEM = 21, F_TOTAL = 33, F_META = 21, F_BODY = 24;

    /**
     * A step returns the height it consumed, but the callers shown ignore it and read the running
     * total from the Pen's y.
     */
    private interface Line { float apply(Pen p); }

    /** Build the ordered page as a list of draw steps (so measuring == drawing). */
    private static List<Line> buildLines(final Context ctx, final DueReminder.Statement s) {
        final boolean bn = Lang.isBn(ctx);
        final List<Line> L = new ArrayList<>();

        L.add(p -> p.center(s.shopName, F_TITLE, true, 4));
        if (!s.shopMobile.trim().isEmpty()) {
            // Values are computed here, outside the lambdas, so they are built once and captured
            // as finals.
            final String shopLine = Ui.digits(ctx, s.shopMobile.trim());
            L.add(p -> p.center(shopLine, F_BODY, false, 2));
        }
        L.add(p -> p.divider(10, 12));
        L.add(p -> p.center(Lang.t(ctx, "due_stmt_title"), F_PARTY, true, 6));

        String party = Lang.t(ctx, "due_stmt_customer") + ": " + s.customerName;
        if (!s.customerMobile.trim().isEmpty()) party += " · " + Ui.digits(ctx, s.customerMobile.trim());
        final String partyLine = party;
        L.add(p -> p.left(partyLine, F_HEAD, true, 4));
        L.add(p -> p.divider(8, 12));

        if (s.lines.isEmpty()) {
            L.add(p -> p.left(Lang.t(ctx, "due_stmt_none"), F_BODY, false, 6));
        } else {
            for (final DueReminder.Line line : s.lines) {
                final String memo = DueReminder.digits(line.date, bn) + " · "
                        + Lang.t(ctx, "due_stmt_memo") + " #"
                        + DueReminder.digits(String.valueOf(line.memoNo), bn);
                final String due = DueReminder.moneyL(line.due, bn);
                L.add(p -> p.row(memo, due, F_ROW, false, 1));

                final String sub = "  " + Lang.t(ctx, "due_stmt_bought") + " "
                        + DueReminder.moneyL(line.total, bn) + " · "
                        + Lang.t(ctx, "due_stmt_paid") + " "
                        + DueReminder.moneyL(line.paid, bn);
                // The gap after the bought/paid line is 7 when the memo has no items, to separate
                // memos, and 2 when item rows follow.
                L.add(p -> p.left(sub, F_META, false, line.items.isEmpty() ? 7 : 2));

                for (final DueReminder.Item it : line.items) {
                    final String row = "    " + it.name + " × "
                            + DueReminder.digits(DueReminder.qtyText(it.qty), bn)
                            + " — " + DueReminder.moneyL(it.lineTotal, bn);
                    L.add(p -> p.left(row, F_ITEM, false, 1));
                }
                if (!line.items.isEmpty()) L.add(p -> { p.y += 4; return 4f; });
            }
        }

        L.add(p -> p.divider(8, 12));
        final String totalVal = DueReminder.moneyL(s.totalDue, bn);
        L.add(p -> p.row(Lang.t(ctx, "due_stmt_total"), totalVal, F_TOTAL, true, 4));

        L.add(p -> p.divider(10, 10));
        if (!s.generatedAt.isEmpty()) {
            final String gen = Lang.t(ctx, "due_stmt_generated") + ": " + DueReminder.digits(s.generatedAt, bn);
            L.add(p -> p.center(gen, F_META, false, 0));
        }
        return L;
    }

    /** Renders the statement parsed from the given JSON to a Bitmap. */
    public static Bitmap dueStatementShareImage(Context ctx, JSONObject resp) {
        List<Line> lines = buildLines(ctx, DueReminder.fromJson(resp));
        // A null canvas makes every Pen call only advance y, so this pass measures without
        // drawing.
        Pen measure = new Pen(null, SHARE_W);
        for (Line ln : lines) ln.apply(measure);
        // y already starts at the top padding, so adding topPad() again gives an equal bottom
        // margin; the minimum of 1 keeps createBitmap from getting a zero height.
        int h = Math.max((int) Math.ceil(measure.y + measure.topPad()), 1);

        Bitmap bmp = Bitmap.createBitmap(SHARE_W, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        Pen draw = new Pen(c, SHARE_W);
        for (Line ln : lines) ln.apply(draw);

        // Both sides use the same factor: a 20000 px image gives sc 0.8, so it becomes round(576 ×
        // 0.8) = 461 wide by 16000 tall, and the unscaled bitmap is recycled.
        if (bmp.getHeight() > 16000) { // cap the height at 16000 px, scaling proportionally
            float sc = 16000f / bmp.getHeight();
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.round(SHARE_W * sc), 16000, true);
            bmp.recycle();
            return scaled;
        }
        return bmp;
    }

    /** Tiny stateful pen: y advance + draw, sized for one page width. */
    private static class Pen {
        final TextPaint pt = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A null c means measure-only; y is the next free vertical position in page pixels.
         */
        Canvas c; final int w; final int contentW; final int margin; float y;

        Pen(Canvas canvas, int pageW) {
            // At SHARE_W this gives a 28 px margin and a content width of 576 − 56 = 520.
            c = canvas; w = pageW; margin = Math.round(pageW * 28f / SHARE_W); contentW = w - 2 * margin; y = topPad();
        }
        float topPad() { return Math.round(w * 30f / SHARE_W); }

        void setup(float size, boolean bold, boolean mono) {
            pt.setTextSize(size); pt.setColor(Color.BLACK); pt.setFakeBoldText(bold);
            pt.setTypeface(mono ? Typeface.MONOSPACE : Typeface.DEFAULT);
        }

        float text(String s, float size, boolean bold, boolean mono, Layout.Alignment a, float after) {
            // Null or empty text consumes nothing, including its after gap.
            if (s == null || s.isEmpty()) return 0;
            setup(size, bold, mono);
            // Wraps at the content width, with a line-spacing multiplier of 1.08 and 2 px extra
            // per line.
            StaticLayout lay = new StaticLayout(s, pt, contentW, a, 1.08f, 2f, false);
            int h = lay.getHeight();
            // The canvas is shifted to the margin and the current y because StaticLayout draws
            // from its own origin.
            if (c != null) { c.save(); c.translate(margin, y); lay.draw(c); c.restore(); }
            y += h + after; return h + after;
        }
        float center(String s, float size, boolean bold, float after) { return text(s, size, bold, false, Layout.Alignment.ALIGN_CENTER, after); }
        float left(String s, float size, boolean bold, float after) { return text(s, size, bold, false, Layout.Alignment.ALIGN_NORMAL, after); }

        /** Left label + right-aligned value on one row (the label wraps before the value). */
        float row(String left, String right, float size, boolean bold, float after) {
            // The value is laid out across the full content width with opposite alignment, so it
            // sits at the right edge. The label gets the remaining width minus an 8 px gap, never
            // less than 40. For example, a 120 px value leaves the label 520 − 120 − 8 = 392 px.
            // Both are drawn from the same origin, and the row is as tall as the taller of the
            // two.
            setup(size, bold, true); // row text is monospaced
            StaticLayout vl = new StaticLayout(right, pt, contentW, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
            float vw = pt.measureText(right == null ? "" : right);
            int lw = Math.max(40, contentW - (int) Math.ceil(vw) - 8);
            StaticLayout ll = new StaticLayout(left, pt, lw, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            int h = Math.max(vl.getHeight(), ll.getHeight());
            if (c != null) {
                c.save(); c.translate(margin, y);
                ll.draw(c);
                vl.draw(c);
                c.restore();
            }
            y += h + after; return h + after;
        }

        /**
         * The gap before is added first, so the dashed 2 px line (8 on, 6 off) sits between the
         * margins at that height, and the gap after follows it.
         */
        float divider(float before, float after) {
            y += before;
            if (c != null) {
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.DKGRAY); p.setStrokeWidth(2);
                p.setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
                c.drawLine(margin, y, w - margin, y, p);
            }
            y += after; return before + after;
        }
    }
}
