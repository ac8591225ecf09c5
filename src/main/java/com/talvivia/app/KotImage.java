/*
 * Turns a kitchen order into a printable white bitmap or a plain-text string, from either a raw
 * JSON payload or a flattened KotModel. Both bitmap paths run one drawing routine twice over a
 * shared Pen: first with no canvas, so the Pen only advances its y cursor to measure the height,
 * then on a bitmap of that height after y is reset to the top padding. modelFromTicket reads a
 * ticket JSON, replaces missing or literal "null" fields with empty strings, and its result feeds
 * ticketKotPrint or buildTicketText. Every text size is a base size that the Pen multiplies by one
 * textScale factor.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders the Kitchen Order Ticket to a Bitmap, or to plain text.
 *
 * <p>The bitmap is laid out with Android's text engine. Measurement and drawing
 * share one layout routine so the bitmap height always matches the drawn content.
 */
public final class KotImage {

    /** Kitchen-printer width in dots. */
    private static final int W = 576;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private KotImage() {}

    /** Render {@code data} (a KOT JSON payload) to a bitmap at the configured item text size. */
    public static Bitmap kotPrint(Context ctx, JSONObject data, int width) {
        float target = Prefs.getItemTextPx384(ctx);   // item text size is relative to 31px at 384px width
        // Converts from the 384-dot reference width to the real width: at 576 dots the factor is
        // 1.5, so a stored size of 31 gives textScale 1.5 and a stored 40 gives about 1.94.
        float scale = width / 384f;
        // 1.16 is the line-spacing multiplier applied to every wrapping text block.
        return render(ctx, data, width, (target / 31f) * scale, 1.16f);
    }

    /** Two-pass renderer: measure the content height, then draw it. */
    private static Bitmap render(Context ctx, JSONObject data, int width, float textScale, float lineSpacingMult) {
        // Measure pass: the Pen starts with a null canvas, so draw only moves pen.y.
        Pen pen = new Pen(ctx, null, width, textScale, lineSpacingMult);
        draw(pen, data);
        // Height is the final cursor plus the same padding again at the bottom. ceil keeps a
        // fractional last line from being clipped, and the floor of 1 stops createBitmap from
        // getting zero. Example at width 576: top pad 30 plus 700 of content ends y at 730, so
        // height is 760.
        int height = Math.max((int) Math.ceil(pen.y + pen.topPad()), 1);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Pixels no block covers would otherwise stay transparent.
        canvas.drawColor(Color.WHITE);
        pen.canvas = canvas;
        // Without this reset, drawing would start where the measure pass ended, below the bitmap.
        pen.y = pen.topPad();
        // Draw pass; it issues the same Pen calls in the same order as the measure pass, so the
        // content fills the measured height.
        draw(pen, data);
        return bmp;
    }

    /**
     * Lays out the JSON-payload ticket from top to bottom. Each Pen call draws when a canvas is
     * set and always advances y, so the order of calls here is the vertical order on paper.
     */
    private static void draw(Pen p, JSONObject data) {
        Context ctx = p.ctx;
        JSONObject shop = data.optJSONObject("shop");
        JSONObject sale = data.optJSONObject("sale");

        // A missing shop object drops only the name; the divider and title always print.
        if (shop != null) p.center(shop.optString("name", ""), 42, true, 4);
        p.divider(8, 10);
        p.center(Lang.t(ctx, "kot_title"), 36, true, 6);

        if (sale != null) {
            // Only a positive memo number prints, and it is cast to int for Ui.intL.
            long memo = MemoNo.memoOf(sale);
            if (memo > 0)
                p.center(Lang.t(ctx, "rc_memo_no") + Ui.intL(ctx, (int) memo), 48, true, 4);
            int token = sale.optInt("token_no", 0);
            if (token > 0)
                p.center(Lang.t(ctx, "token_lbl") + Ui.intL(ctx, token), 44, true, 4);
            String orderType = Ui.orderTypeLabel(ctx, sale.optString("order_type", ""));
            if (!orderType.isEmpty())
                p.left(Lang.t(ctx, "order_type") + ": " + orderType, 30, true, 2);
            String table = sale.optString("table_no", "");
            // Both empty and the literal text "null" count as absent.
            if (!table.isEmpty() && !"null".equals(table))
                p.left(Lang.t(ctx, "table_no") + ": " + table, 32, true, 2);
            String waiter = sale.optString("waiter_name", "");
            if (!waiter.isEmpty() && !"null".equals(waiter))
                p.left(Lang.t(ctx, "waiter_lbl") + ": " + waiter, 30, true, 2);
            String date = sale.optString("date", "");
            // When there is no usable date, the current device time is used, formatted with a
            // fixed US locale before it goes through Ui.digits.
            if (date.isEmpty() || "null".equals(date))
                date = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(new Date());
            // The time line always prints when a sale object exists.
            p.left(Lang.t(ctx, "kot_time") + Ui.digits(ctx, date), 26, false, 2);
        }

        p.divider(8, 10);

        JSONArray items = data.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                // Entries that are not objects are skipped, so the rest of the ticket still
                // prints.
                if (o == null) continue;
                // A missing qty shows as 0. The name wraps on the left and the quantity stays
                // right-aligned.
                p.itemRow(o.optString("name", ""), "× " + Ui.numL(ctx, o.optDouble("qty", 0)), 32, 6);
            }
        }

        if (sale != null) {
            String note = sale.optString("note", "");
            // The extra divider appears only when a note prints, so a ticket without a note ends
            // right after the items.
            if (!note.isEmpty() && !"null".equals(note)) {
                p.divider(8, 10);
                p.left(Lang.t(ctx, "kot_note") + note, 28, false, 2);
            }
        }
    }

    /**
     * Plain-text version of the ticket, without wrapping or column arrangement.
     */
    public static String buildText(Context ctx, JSONObject data) {
        // Follows the same field order and "null" checks as draw, one field per line.
        StringBuilder sb = new StringBuilder();
        JSONObject shop = data.optJSONObject("shop");
        JSONObject sale = data.optJSONObject("sale");

        if (shop != null) sb.append(shop.optString("name", "")).append('\n');
        sb.append(Lang.t(ctx, "kot_title")).append('\n');
        // A fixed rule of 32 dashes stands in for the drawn divider.
        sb.append("--------------------------------\n");

        if (sale != null) {
            long memo = MemoNo.memoOf(sale);
            if (memo > 0)
                sb.append(Lang.t(ctx, "rc_memo_no")).append(Ui.intL(ctx, (int) memo)).append('\n');
            int token = sale.optInt("token_no", 0);
            if (token > 0)
                sb.append(Lang.t(ctx, "token_lbl")).append(Ui.intL(ctx, token)).append('\n');
            String orderType = Ui.orderTypeLabel(ctx, sale.optString("order_type", ""));
            if (!orderType.isEmpty())
                sb.append(Lang.t(ctx, "order_type")).append(": ").append(orderType).append('\n');
            String table = sale.optString("table_no", "");
            if (!table.isEmpty() && !"null".equals(table))
                sb.append(Lang.t(ctx, "table_no")).append(": ").append(table).append('\n');
            String waiter = sale.optString("waiter_name", "");
            if (!waiter.isEmpty() && !"null".equals(waiter))
                sb.append(Lang.t(ctx, "waiter_lbl")).append(": ").append(waiter).append('\n');
        }

        JSONArray items = data.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                // Quantity goes after two spaces and an "x", and a missing qty gives 0.
                sb.append(o.optString("name", "")).append("  x").append(Ui.numL(ctx, o.optDouble("qty", 0)))
                  .append('\n');
            }
        }

        if (sale != null) {
            String note = sale.optString("note", "");
            if (!note.isEmpty() && !"null".equals(note))
                sb.append(Lang.t(ctx, "kot_note")).append(note).append('\n');
        }
        return sb.toString();
    }

    /**
     * Flatten a ticket JSON object into a {@link KotModel}, turning "null" strings into "".
     *
     * @param shopNameFallback shop name to use when the ticket carries none
     */
    public static KotModel modelFromTicket(JSONObject t, String shopNameFallback, boolean addition) {
        // Shop name priority is the flat shop_name, then shop.name, then the caller's fallback,
        // then empty. Each step treats empty or "null" as missing.
        String shop = t.optString("shop_name", "");
        if (shop.isEmpty() || "null".equals(shop)) {
            JSONObject shopObj = t.optJSONObject("shop");
            if (shopObj != null) shop = shopObj.optString("name", "");
        }
        if (shop.isEmpty() || "null".equals(shop)) shop = shopNameFallback != null ? shopNameFallback : "";

        List<KotModel.Line> lines = new ArrayList<>();
        JSONArray items = t.optJSONArray("items");
        // With no items array, items come from TicketsActivity.ticketItems; a null result there
        // leaves the line list empty.
        if (items == null) items = TicketsActivity.ticketItems(t);
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                if (o == null) continue;
                String note = o.optString("note", "");
                if ("null".equals(note)) note = "";
                // Name and variant are joined by KotModel.displayName.
                lines.add(new KotModel.Line(
                        KotModel.displayName(o.optString("name", ""), o.optString("variant_name", "")),
                        o.optDouble("qty", 0),
                        note));
            }
        }

        String table = t.optString("table_no", "");
        if ("null".equals(table)) table = "";
        String waiter = t.optString("waiter_name", "");
        if ("null".equals(waiter)) waiter = "";
        String time = t.optString("created_at", "");
        // created_at wins. updated_at is read only when created_at is empty or "null", and a
        // "null" there becomes empty so drawTicket prints the current time instead.
        if (time.isEmpty() || "null".equals(time)) time = t.optString("updated_at", "");
        if ("null".equals(time)) time = "";

        // order-level note; the per-item note is handled above in Line.note
        String orderNote = t.optString("order_note", "");
        orderNote = ("null".equals(orderNote)) ? "" : orderNote;
        String customerName = t.optString("customer_name", "");
        // Each optional field is normalised the same way, so the model never holds null or "null".
        customerName = customerName == null || "null".equals(customerName) ? "" : customerName;
        String customerPhone = t.optString("customer_phone", "");
        customerPhone = customerPhone == null || "null".equals(customerPhone) ? "" : customerPhone;
        String address = t.optString("address", "");
        address = address == null || "null".equals(address) ? "" : address;
        String instructions = t.optString("instructions", "");
        instructions = instructions == null || "null".equals(instructions) ? "" : instructions;
        String riderName = t.optString("rider_name", "");
        riderName = riderName == null || "null".equals(riderName) ? "" : riderName;

        // source defaults to "staff", so isQr stays false unless the ticket says "qr". The order
        // type goes through Ui.normalizeOrderType, and this constructor always sets reprint and
        // voided to false.
        return new KotModel(
                shop,
                t.optInt("token_no", 0),
                table,
                Ui.normalizeOrderType(t.optString("order_type", "")),
                waiter,
                t.optString("source", "staff"),
                addition,
                time,
                lines,
                orderNote,
                customerName,
                customerPhone,
                address,
                instructions,
                riderName);
    }

    /** Render a KotModel to a bitmap at the configured item text size. */
    public static Bitmap ticketKotPrint(Context ctx, KotModel model, int width) {
        // Same scaling as kotPrint; for example, a stored 31 at width 384 gives textScale 1.0.
        float target = Prefs.getItemTextPx384(ctx);   // item text size is relative to 31px at 384px width
        float scale = width / 384f;
        float textScale = (target / 31f) * scale;
        // Measure pass for drawTicket, with no canvas.
        Pen pen = new Pen(ctx, null, width, textScale, 1.16f);
        drawTicket(pen, model);
        // Same height rule as render: cursor plus bottom padding, at least 1.
        int height = Math.max((int) Math.ceil(pen.y + pen.topPad()), 1);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        pen.canvas = canvas;
        // Back to the top for the draw pass, which must repeat the measure pass exactly.
        pen.y = pen.topPad();
        drawTicket(pen, model);
        return bmp;
    }

    /**
     * Lays out a KotModel ticket: heading, order details, delivery block, then item lines with
     * their notes.
     */
    private static void drawTicket(Pen p, KotModel m) {
        Context ctx = p.ctx;
        if (!m.shopName.isEmpty()) p.center(m.shopName, 42, true, 4);
        p.divider(8, 10);
        // The heading has one precedence: voided beats addition, so a voided additional ticket
        // shows only the voided heading.
        if (m.voided) {
            p.center(Lang.t(ctx, "kot_voided_title"), 40, true, 6);
        } else if (m.addition) {
            p.center(Lang.t(ctx, "kot_additional_items"), 40, true, 6);
        } else {
            p.center(Lang.t(ctx, "kot_title"), 36, true, 6);
        }
        // The reprint caption is added under whichever heading was chosen.
        if (m.reprint) p.center(Lang.t(ctx, "kot_reprint"), 30, true, 4);
        if (m.token > 0) p.center(Lang.t(ctx, "token_lbl") + Ui.intL(ctx, m.token), 48, true, 4);
        String orderType = Ui.orderTypeLabel(ctx, m.orderType);
        if (!orderType.isEmpty()) p.left(Lang.t(ctx, "order_type") + ": " + orderType, 30, true, 2);
        if (!m.tableNo.isEmpty()) p.left(Lang.t(ctx, "table_no") + ": " + m.tableNo, 32, true, 2);
        // hasWaiter trims, so a name made only of spaces prints nothing.
        if (m.hasWaiter()) p.left(Lang.t(ctx, "waiter_lbl") + ": " + m.waiterName, 32, true, 2);
        if (m.isQr()) p.center("\uD83D\uDCF1 " + Lang.t(ctx, "qr_order"), 30, true, 4);
        String time = m.time;
        // An empty model time means the time of printing.
        if (time.isEmpty()) time = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(new Date());
        p.left(Lang.t(ctx, "kot_time") + Ui.digits(ctx, time), 26, false, 2);
        // Name and phone share one line when both exist; otherwise the phone prints alone.
        if (!m.customerName.isEmpty())
            p.left(m.customerName + (m.customerPhone.isEmpty() ? "" : " \u00b7 " + m.customerPhone), 30, true, 2);
        else if (!m.customerPhone.isEmpty())
            p.left(m.customerPhone, 30, true, 2);
        if (!m.address.isEmpty())
            p.left(Lang.t(ctx, "delivery_address") + ": " + m.address, 28, false, 2);
        if (!m.instructions.isEmpty())
            p.left(Lang.t(ctx, "delivery_instructions") + ": " + m.instructions, 28, false, 2);
        if (!m.riderName.isEmpty())
            p.left(Lang.t(ctx, "rider_lbl") + ": " + m.riderName, 28, false, 2);
        // order-level remark, distinct from the per-line note rendered under each KotModel.Line below
        if (!m.orderNote.isEmpty())
            p.left(Lang.t(ctx, "kot_note") + m.orderNote, 30, true, 2);
        p.divider(8, 10);

        // Each item row is followed by its own indented note when it has one.
        for (KotModel.Line line : m.lines) {
            p.itemRow(line.name, "× " + Ui.numL(ctx, line.qty), 32, 6);
            if (line.note != null && !line.note.isEmpty())
                p.left("  \u21B3 " + line.note, 26, false, 2);
        }
    }

    /** Plain-text version of a KotModel ticket. */
    public static String buildTicketText(Context ctx, KotModel m) {
        // Uses the same fields and heading precedence as drawTicket, but puts the heading and
        // reprint caption before the dash rule and has no time line.
        StringBuilder sb = new StringBuilder();
        if (!m.shopName.isEmpty()) sb.append(m.shopName).append('\n');
        // Voided beats addition, and addition beats the plain title.
        sb.append(Lang.t(ctx, m.voided ? "kot_voided_title"
                : (m.addition ? "kot_additional_items" : "kot_title"))).append('\n');
        if (m.reprint) sb.append(Lang.t(ctx, "kot_reprint")).append('\n');
        sb.append("--------------------------------\n");
        if (m.token > 0) sb.append(Lang.t(ctx, "token_lbl")).append(Ui.intL(ctx, m.token)).append('\n');
        String orderType = Ui.orderTypeLabel(ctx, m.orderType);
        if (!orderType.isEmpty()) sb.append(Lang.t(ctx, "order_type")).append(": ").append(orderType).append('\n');
        if (!m.tableNo.isEmpty()) sb.append(Lang.t(ctx, "table_no")).append(": ").append(m.tableNo).append('\n');
        if (m.hasWaiter()) sb.append(Lang.t(ctx, "waiter_lbl")).append(": ").append(m.waiterName).append('\n');
        if (m.isQr()) sb.append("\uD83D\uDCF1 ").append(Lang.t(ctx, "qr_order")).append('\n');
        if (!m.customerName.isEmpty()) {
            sb.append(m.customerName);
            if (!m.customerPhone.isEmpty()) sb.append(" \u00b7 ").append(m.customerPhone);
            sb.append('\n');
        } else if (!m.customerPhone.isEmpty()) {
            sb.append(m.customerPhone).append('\n');
        }
        if (!m.address.isEmpty())
            sb.append(Lang.t(ctx, "delivery_address")).append(": ").append(m.address).append('\n');
        if (!m.instructions.isEmpty())
            sb.append(Lang.t(ctx, "delivery_instructions")).append(": ").append(m.instructions).append('\n');
        if (!m.riderName.isEmpty())
            sb.append(Lang.t(ctx, "rider_lbl")).append(": ").append(m.riderName).append('\n');
        if (!m.orderNote.isEmpty())
            sb.append(Lang.t(ctx, "kot_note")).append(m.orderNote).append('\n');
        for (KotModel.Line line : m.lines) {
            // Quantity follows two spaces and an "x", as in buildText.
            sb.append(line.name).append("  x").append(Ui.numL(ctx, line.qty)).append('\n');
            if (line.note != null && !line.note.isEmpty())
                sb.append("  \u21B3 ").append(line.note).append('\n');
        }
        return sb.toString();
    }

    /** Cursor that advances down the bitmap as lines are appended. */
    private static class Pen {
        final Context ctx;
        /**
         * margin is 28/576 of the width on each side, and contentWidth is what remains: 28 and 520
         * at 576 dots; at 384, 18.67 rounds to 19, giving 346.
         */
        final int width, margin, contentWidth;
        final float textScale, spacing;
        /**
         * One paint object is reused. setup reconfigures it before every block, so no call relies
         * on settings left by an earlier one.
         */
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas;   // null during the measure pass
        /**
         * Top of the next block, in bitmap pixels; both passes advance it the same way.
         */
        float y;

        Pen(Context ctx, Canvas canvas, int width, float textScale, float spacing) {
            this.ctx = ctx;
            this.canvas = canvas;
            this.width = width;
            this.margin = Math.round(width * 28f / 576f);
            this.contentWidth = width - margin * 2;
            this.textScale = textScale;
            this.spacing = spacing;
            // Content starts below the top padding.
            this.y = topPad();
        }

        /**
         * 30/576 of the width, rounded: 30 at 576 dots and 20 at 384. It is used as both the top
         * and the bottom padding.
         */
        float topPad() { return Math.round(width * 30f / 576f); }

        void setup(float base, boolean bold, boolean mono) {
            // Final size is base times textScale. For example, item base 32 at textScale 1.5 gives
            // 48px.
            paint.setTextSize(base * textScale);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(bold);
            paint.setTypeface(mono ? Typeface.MONOSPACE : Typeface.DEFAULT);
        }

        /** Draw a (possibly wrapping) block and return the height it occupied. */
        float text(String body, float base, boolean bold, boolean mono, Layout.Alignment align, float gapAfter) {
            // Empty or null text adds no height and no gap, so omitted fields leave no blank
            // space.
            if (body == null || body.isEmpty()) return 0f;
            setup(base, bold, mono);
            // Wraps at contentWidth with the shared spacing multiplier plus 2px extra per line.
            StaticLayout lay = new StaticLayout(body, paint, contentWidth, align, spacing, 2, false);
            float h = lay.getHeight();
            // The height counts in both passes, but drawing happens only when a canvas is set.
            if (canvas != null) {
                canvas.save();
                canvas.translate(margin, y);
                lay.draw(canvas);
                canvas.restore();
            }
            // Cursor advances past the block and its trailing gap.
            y += h + gapAfter;
            return h + gapAfter;
        }

        float center(String body, float base, boolean bold, float gapAfter) {
            return text(body, base, bold, false, Layout.Alignment.ALIGN_CENTER, gapAfter);
        }

        float left(String body, float base, boolean bold, float gapAfter) {
            return text(body, base, bold, false, Layout.Alignment.ALIGN_NORMAL, gapAfter);
        }

        /** Two-column row — name wraps on the left, value is right-aligned. */
        float itemRow(String namePart, String valuePart, float base, float gapAfter) {
            // Both columns are bold at the same size.
            setup(base, true, false);
            // The value spans the full content width with opposite alignment, so it ends at the
            // right margin, with no extra line spacing.
            StaticLayout valLay = new StaticLayout(valuePart, paint, contentWidth,
                    Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0, false);
            // The measured value width narrows the name column. With contentWidth 520 and a value
            // 60 wide, the name wraps at 450, and the column is never narrower than 40.
            int valW = (int) Math.ceil(paint.measureText(valuePart == null ? "" : valuePart));
            int nameW = Math.max(40, contentWidth - valW - 10);
            StaticLayout nameLay = new StaticLayout(namePart, paint, nameW,
                    Layout.Alignment.ALIGN_NORMAL, spacing, 2, false);
            // Row height is the taller of the two layouts, so a wrapping name pushes the next row
            // down while the value stays on the first line.
            float h = Math.max(valLay.getHeight(), nameLay.getHeight());
            if (canvas != null) {
                canvas.save();
                canvas.translate(margin, y);
                nameLay.draw(canvas);
                valLay.draw(canvas);
                canvas.restore();
            }
            y += h + gapAfter;
            return h + gapAfter;
        }

        float divider(float gapBefore, float gapAfter) {
            // The gap is added in both passes so the measured height includes it.
            y += gapBefore;
            if (canvas != null) {
                // Dashes are 8 on and 6 off, 2 wide, spanning from margin to margin at the current
                // y.
                Paint dash = new Paint(Paint.ANTI_ALIAS_FLAG);
                dash.setColor(Color.DKGRAY);
                dash.setStrokeWidth(2f);
                dash.setPathEffect(new DashPathEffect(new float[]{8f, 6f}, 0f));
                canvas.drawLine(margin, y, width - margin, y, dash);
            }
            y += gapAfter;
            // Returns the total vertical space used, gaps included.
            return gapBefore + gapAfter;
        }
    }
}
