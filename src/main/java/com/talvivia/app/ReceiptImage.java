/*
 * Renders sale, installment and due-payment receipts as white bitmaps, at a fixed 576px screen
 * width or at a printer's pixel width with scaled text. Each public entry point loads the logo
 * (and, for sales, the QR image) once, then runs the same draw routine twice through one Pen. The
 * first pass has no canvas and only advances the cursor to find the height. finish then builds the
 * bitmap, attaches its canvas and rewinds the cursor, and the second pass draws the same steps
 * into it. Both passes must issue identical calls, or the content will not match the bitmap
 * height.
 */
package com.talvivia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native-Android receipt image renderer. It draws the receipt with
 * {@link android.graphics.Canvas} / {@link StaticLayout} so Bengali and English
 * shape and render correctly.
 *
 * <h3>Two-pass sizing</h3>
 * Each receipt is first drawn without a canvas to measure the true content
 * height, then drawn for real into a bitmap of exactly that height.
 */
public final class ReceiptImage {

    public static final String FOOTER_DEFAULT_BN = "ধন্যবাদ! আবার আসবেন।";

    private static final int W = 576;

    private ReceiptImage() {}

    /** Print text scale: the printer's item text size relative to 31px, scaled by page width vs 384px. */
    private static float printTs(Context ctx, int wPx) {
        // Worked example: with an item text size of 31 and a 384px page the scale is 1.0, and on a
        // 576px page it becomes 1.5. Every size passed to Pen is multiplied by this factor.
        return Prefs.getItemTextPx384(ctx) / 31.0f * (wPx / 384.0f);
    }

    // ──────────────── settings (resolveFooter) ────────────────

    /**
     * The footer line(s) to draw: the shop's own {@code footer}, or the
     * localized default only when the shop is still on the default. The legacy
     * hard-coded Bengali line is treated the same as an un-customised shop.
     * Empty in → empty out.
     */
    public static String resolveFooter(Context ctx, JSONObject d) {
        // A missing or empty footer stays empty, so drawFooter gets no footer lines and may skip
        // its divider.
        String footer = d.optString("footer", "");
        if (footer.isEmpty()) return "";
        boolean isDefault = d.optBoolean("footer_is_default", false);
        // A customised footer is returned as-is unless it is the hard-coded Bengali constant,
        // which is swapped for the localized default exactly as a flagged default is.
        if (!isDefault && !FOOTER_DEFAULT_BN.equals(footer)) return footer;
        return Lang.t(ctx, "receipt_footer_default");
    }

    /** "1 Year" / "6 Months" (Bangla digits in bn). */
    public static String warrantyText(Context ctx, int m) {
        // 12 and 24 months become a year count, and every other value is written as months. For
        // example, 6 in English gives "6 " + month word + "s", and 1 gets no plural suffix.
        boolean bn = Lang.isBn(ctx);
        if (bn) {
            if (m == 12) return Ui.intL(ctx, 1) + " " + Lang.t(ctx, "year_word");
            if (m == 24) return Ui.intL(ctx, 2) + " " + Lang.t(ctx, "year_word");
            return Ui.bnInt(m) + " " + Lang.t(ctx, "month_word");
        }
        if (m == 12) return "1 " + Lang.t(ctx, "year_word");
        // English plural for two years is formed by appending "s" to the localized year word.
        if (m == 24) return "2 " + Lang.t(ctx, "year_word") + "s";
        return m + " " + Lang.t(ctx, "month_word") + (m == 1 ? "" : "s");
    }

    // ──────────────── finalisation ────────────────

    /** Finalise a measured Pen into a white bitmap sized to its cursorY and rewind the cursor. */
    private static Bitmap finish(Pen p) {
        // The height is the measured content plus one extra topPad, which leaves a bottom margin
        // equal to the top one. Attaching the canvas and resetting cursorY to topPad is what makes
        // the second draw pass actually paint from the top.
        int h = (int) Math.ceil(p.cursorY + p.topPad());
        Bitmap out = Bitmap.createBitmap(p.width, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        cv.drawColor(Color.WHITE);
        p.canvas = cv;
        p.cursorY = p.topPad();
        return out;
    }

    /**
     * Looks for the logo URL in the receipt's own shop object first, then in the stored shop
     * prefs. Any failure, including a thrown error from the fetch, yields null, and Pen.imageWidth
     * then takes no space.
     */
    private static Bitmap logoFor(Context ctx, JSONObject d) {
        try {
            String url = "";
            JSONObject sh = d.optJSONObject("shop");
            if (sh != null) url = sh.optString("logo_url", "");
            if (url.isEmpty()) url = Prefs.getShop(ctx).optString("logo_url", "");
            if (url.isEmpty()) return null;
            return ImageLoader.fetchBitmapFull(ctx, url);
        } catch (Throwable ignored) { return null; }
    }

    // ──────────────── two-pass render ────────────────

    /** Screen sale receipt at the 576px reference width. */
    public static Bitmap saleReceipt(Context ctx, JSONObject d) {
        return renderSale(ctx, d, W, 1.0f, 1.08f);
    }

    /** Print sale receipt at the printer's px width with the width-scaled text size. */
    public static Bitmap saleReceiptPrint(Context ctx, JSONObject d, int widthPx) {
        return renderSale(ctx, d, widthPx, printTs(ctx, widthPx), 1.16f);
    }

    private static Bitmap renderSale(Context ctx, JSONObject d, int widthPx, float ts, float lh) {
        // The logo and QR bitmaps are fetched once and passed to both passes, so the measured and
        // drawn image heights agree.
        Bitmap logo = logoFor(ctx, d);
        Bitmap gridBm = qrBitmapFor(d, Prefs.getShop(ctx));
        Pen measure = new Pen(ctx, null, widthPx, ts, lh);
        // Measuring pass: the Pen has a null canvas, so every call only advances cursorY.
        drawSale(measure, d, logo, gridBm);
        Bitmap out = finish(measure);
        // Same call sequence as the measuring pass, now drawing into the bitmap that finish
        // attached to the Pen.
        drawSale(measure, d, logo, gridBm);
        return out;
    }

    /** The QR bitmap for the receipt, or null when there is no QR. */
    private static Bitmap qrBitmapFor(JSONObject d, JSONObject shop) {
        JSONObject qr = QrBitmap.qrOf(d);
        if (qr == null) return null;
        // The QR is encoded at the same reference width that drawSale later passes to imageWidth.
        // An absent payload falls back to an empty string.
        return QrBitmap.encode(qr.optString("payload", ""), ReceiptStyle.qrWidthPx(d, shop));
    }

    // ──────────────── SALE receipt ────────────────

    private static void drawHeader(Pen p, JSONObject d, Bitmap logo) {
        JSONObject sh = d.optJSONObject("shop");
        // The logo is drawn at the configured reference width. A null logo (no URL or failed
        // fetch) adds no height even when the logo is enabled.
        if (ReceiptStyle.showLogo(d, sh)) {
            p.imageWidth(logo, ReceiptStyle.logoWidthPx(d, Prefs.getShop(p.ctx)), 12f);
        }
        // Without a shop object nothing but the optional logo is drawn, not even the name.
        if (sh != null) {
            p.center(sh.optString("name", ""), ReceiptStyle.shopNamePx(d, Prefs.getShop(p.ctx)), true, 4f);
            // Each line of the header note is centered on its own, so a multi-line note keeps its
            // breaks.
            for (String ln : ReceiptStyle.lines(ReceiptStyle.headerNote(d, sh))) p.center(ln, 27f, false, 2f);
            if (ReceiptStyle.showAddress(d, sh)) {
                String addr = sh.optString("address", "");
                if (!addr.isEmpty()) p.center(addr, 27f, false, 2f);
            }
            if (ReceiptStyle.showMobile(d, sh)) {
                String mobile = sh.optString("mobile", "");
                if (!mobile.isEmpty()) p.center(mobile, 27f, false, 2f);
            }
        }
    }

    private static void drawFooter(Pen p, JSONObject d) {
        JSONObject sh = d.optJSONObject("shop");
        List<String> rn = ReceiptStyle.lines(ReceiptStyle.receiptNote(d, sh));
        List<String> ft = ReceiptStyle.lines(resolveFooter(p.ctx, d));
        // The divider and both blocks appear only when there is at least one note or footer line,
        // so a receipt with neither ends without a trailing rule.
        if (!rn.isEmpty() || !ft.isEmpty()) {
            p.divider(10f, 10f);
            for (String l : rn) p.center(l, 26f, false, 0f);
            for (String l : ft) p.center(l, 26f, false, 0f);
        }
    }

    private static void drawSale(Pen p, JSONObject d, Bitmap logo, Bitmap qr) {
        JSONObject sale = d.optJSONObject("sale");
        drawHeader(p, d, logo);
        p.divider(10f, 12f);
        Context ctx = p.ctx;
        boolean isBill = d.optBoolean("is_bill", false);
        // A bill gets its own title and an unpaid line, and the memo number below is suppressed
        // for it.
        if (isBill) {
            p.center("\uD83E\uDDFE " + Lang.t(ctx, "bill_title"), 40f, true, 4f);
            p.center(Lang.t(ctx, "bill_not_paid"), 28f, true, 6f);
        }
        if (sale != null) {
            // The memo number is cast to int before formatting, so values beyond the int range
            // would wrap.
            if (!isBill) p.left(Lang.t(ctx, "rc_memo_no") + Ui.intL(ctx, (int) MemoNo.memoOf(sale)), 30f, true, 2f);
            String date = sale.optString("date", "");
            if (!date.isEmpty()) p.left(Lang.t(ctx, "rc_date") + Ui.digits(ctx, date), 27f, false, 2f);
            if (ReceiptLines.isCancelled(sale)) {
                p.center(Lang.t(ctx, "rc_cancelled_banner"), 32f, true, 4f);
            }
            String cname = sale.optString("customer_name", "");
            // Guards against the literal text "null", which optString yields for a JSON null, as
            // well as against an empty name. The address is shown only under a real customer line.
            if (!cname.isEmpty() && !"null".equals(cname)) {
                p.left(Lang.t(ctx, "rc_customer") + cname + " " + sale.optString("customer_mobile", ""), 28f, false, 2f);
                String addr = ReceiptLines.customerAddress(sale, d);
                if (!addr.isEmpty()) p.left(Lang.t(ctx, "rc_customer_address") + addr, 27f, false, 2f);
            }
            String seller = sale.optString("seller_name", "");
            if (!seller.isEmpty()) p.left(Lang.t(ctx, "rc_seller") + seller, 26f, false, 2f);
            // Token + order type + table, each only when set.
            int tokenNo = sale.optInt("token_no", 0);
            // The token is shown only for positive values, large and bold so it stands out.
            if (tokenNo > 0) p.center(Lang.t(ctx, "token_lbl") + Ui.intL(ctx, tokenNo), 38f, true, 2f);
            String orderType = Ui.orderTypeLabel(ctx, sale.optString("order_type", ""));
            String tableNo = sale.optString("table_no", "");
            boolean showTable = !tableNo.isEmpty() && !"null".equals(tableNo);
            // Order type and table are joined on one line with a separator only when both are
            // present. For example, an empty type with table 5 gives just the table label, a colon
            // and 5.
            if (!orderType.isEmpty() || showTable) {
                StringBuilder ot = new StringBuilder(orderType);
                if (showTable) {
                    if (ot.length() > 0) ot.append("  ·  ");
                    ot.append(Lang.t(ctx, "table_no")).append(": ").append(tableNo);
                }
                p.left(ot.toString(), 27f, false, 2f);
            }
        }
        p.divider(8f, 12f);
        JSONArray items = d.optJSONArray("items");
        // Without an items array the whole table, including its header row, is skipped, leaving
        // two consecutive dividers.
        if (items != null) {
            // Fixed-column table — header then one row per item.
            p.cols(Lang.t(ctx, "v358_col_sl"), Lang.t(ctx, "v358_col_name"),
                    Lang.t(ctx, "v358_col_qty"), Lang.t(ctx, "v358_col_rate"),
                    Lang.t(ctx, "v358_col_amount"), 21f, true, 2f);
            p.divider(2f, 4f);
            int n = 0;
            for (int i = 0; i < items.length(); i++) {
                // Non-object entries are skipped without using up a serial. For example, entries
                // [obj, null, obj] are numbered 1 and 2.
                JSONObject it = items.optJSONObject(i); if (it == null) continue;
                n++;
                p.cols(Ui.intL(ctx, n), it.optString("name", ""),
                        Ui.numL(ctx, it.optDouble("qty", 0)), Ui.numL(ctx, it.optDouble("price", 0)),
                        Ui.moneyL(ctx, it.optDouble("line_total", 0)), 25f, false, 4f);
                int w = it.optInt("warranty_months", 0);
                // The warranty line sits under its item row, indented by two spaces, and only for
                // a positive month count.
                if (w > 0) p.left("  " + Lang.t(ctx, "rc_warranty") + warrantyText(ctx, w), 25f, false, 4f);
            }
        }
        p.divider(8f, 12f);
        if (sale != null) {
            String note = MemoNo.cleanNote(sale.optString("note", ""));
            if (!note.isEmpty()) p.left(Lang.t(ctx, "sale_note_lbl") + ": " + note, 27f, false, 6f);
            // ReceiptLines computes the totals and the show* flags, and this method only decides
            // order, labels and emphasis.
            ReceiptLines.Totals t = ReceiptLines.of(sale, d);
            p.row(Lang.t(ctx, "subtotal") + ":", Ui.moneyL(ctx, t.subtotal), 30f, false, 3f);
            if (t.showDiscount())
                p.row(Lang.t(ctx, "discount_lbl") + ":", Ui.moneyL(ctx, t.discount), 30f, false, 3f);
            if (t.showTierDiscount())
                p.row(Lang.t(ctx, "tier_discount_lbl") + ":", Ui.moneyL(ctx, t.tierDiscount), 30f, false, 3f);
            if (t.showBirthdayDiscount())
                p.row(Lang.t(ctx, "birthday_discount_lbl") + ":", Ui.moneyL(ctx, t.birthdayDiscount), 30f, false, 3f);
            // Tax and VAT are exclusive: when the tax line is shown, the VAT line is never drawn.
            if (t.showTax())
                p.row(Lang.t(ctx, "tax_vat") + ":", Ui.moneyL(ctx, t.taxAmount), 30f, false, 3f);
            else if (t.showVat())
                p.row(Lang.t(ctx, "rc_vat"), Ui.moneyL(ctx, t.vat), 30f, false, 3f);
            if (t.showPointsDiscount())
                p.row(Lang.t(ctx, "rc_points_discount") + ":",
                        "\u2212" + Ui.moneyL(ctx, t.pointsValue) + " ("
                                + Ui.intL(ctx, t.pointsUsed) + " " + Lang.t(ctx, "rc_points_word") + ")",
                        30f, false, 3f);
            if (t.showDeliveryCharge())
                p.row(Lang.t(ctx, "delivery_charge_lbl") + ":", Ui.moneyL(ctx, t.deliveryCharge), 30f, false, 3f);
            // The total is always printed, bold and larger than the other rows.
            p.row(Lang.t(ctx, "rc_total"), Ui.moneyL(ctx, t.total), 34f, true, 3f);
            // With a previous due, a grand-total row follows the total, and the due row further
            // down switches to the combined due label and amount.
            if (t.showPrevDue()) {
                p.row(Lang.t(ctx, "rc_prev_due"), Ui.moneyL(ctx, t.prevDue), 30f, false, 3f);
                p.row(Lang.t(ctx, "rc_grand_total"), Ui.moneyL(ctx, t.grandTotal()), 30f, true, 3f);
            }
            if (t.showCash())
                p.row(Lang.t(ctx, "rc_cash"), Ui.moneyL(ctx, t.tendered), 30f, false, 3f);
            if (t.showChange())
                p.row(Lang.t(ctx, "rc_change"), Ui.moneyL(ctx, t.change), 30f, false, 3f);
            if (t.showPaid())
                p.row(Lang.t(ctx, "rc_paid_cash"), Ui.moneyL(ctx, t.paid), 30f, false, 3f);
            if (t.showDue())
                p.row(Lang.t(ctx, t.showPrevDue() ? "rc_due_total" : "rc_due"),
                        Ui.moneyL(ctx, t.showPrevDue() ? t.totalDue() : t.due), 30f, true, 3f);
            // Split payments list each part with its method, and only otherwise is the single
            // payment method shown.
            if (t.showPaymentParts()) {
                // Split payment: one row per part with the method's name.
                for (ReceiptLines.PayPart pp : t.paymentParts)
                    p.row(Lang.t(ctx, "rc_payment") + " \u2014 " + Lang.methodName(ctx, pp.method),
                            Ui.moneyL(ctx, pp.amount), 30f, false, 3f);
            } else if (t.showPayment())
                p.row(Lang.t(ctx, "rc_payment"), Lang.methodName(ctx, t.paymentMethod), 30f, false, 3f);
            if (t.showPointsEarned()) {
                String ptsLine = "\u2b50 " + Lang.t(ctx, "rc_points_new") + ": +" + Ui.intL(ctx, t.pointsEarned)
                        + " (" + Lang.t(ctx, "rc_points_total") + ": " + Ui.intL(ctx, t.pointsBalance)
                        + " " + Lang.t(ctx, "rc_points_word") + ")";
                p.left(ptsLine, 28f, false, 3f);
            }
        }
        drawFooter(p, d);
        // QR image with its caption; caption omitted when empty (no "null").
        if (qr != null) {
            p.divider(10f, 10f);
            p.imageWidth(qr, ReceiptStyle.qrWidthPx(d, Prefs.getShop(p.ctx)), 4f);
            JSONObject qrCap = QrBitmap.qrOf(d);
            String qrCaption = qrCap == null ? "" : qrCap.optString("caption", "");
            // The caption is re-read from the receipt data because qrBitmapFor keeps only the
            // bitmap.
            if (!qrCaption.isEmpty() && !"null".equals(qrCaption)) {
                p.center(qrCaption, 26f, false, 0f);
            }
        }
    }

    // ──────────────── INSTALLMENT receipt ────────────────

    public static Bitmap installmentReceipt(Context ctx, JSONObject d) {
        return renderInst(ctx, d, W, 1.0f, 1.08f);
    }

    public static Bitmap installmentReceiptPrint(Context ctx, JSONObject d, int widthPx) {
        return renderInst(ctx, d, widthPx, printTs(ctx, widthPx), 1.16f);
    }

    /**
     * Same two-pass scheme as renderSale, but with no QR.
     */
    private static Bitmap renderInst(Context ctx, JSONObject d, int widthPx, float ts, float lh) {
        Bitmap logo = logoFor(ctx, d);
        Pen measure = new Pen(ctx, null, widthPx, ts, lh);
        drawInst(measure, d, logo);
        Bitmap out = finish(measure);
        drawInst(measure, d, logo);
        return out;
    }

    private static void drawInst(Pen p, JSONObject d, Bitmap logo) {
        drawHeader(p, d, logo);
        p.divider(10f, 12f);
        Context ctx = p.ctx;
        p.center(Lang.t(ctx, "inst_title"), 34f, true, 8f);
        // Unlike the sale receipt, the customer line is always drawn here, even when the name is
        // empty.
        p.left(Lang.t(ctx, "rc_customer") + d.optString("customer_name", "") + " " + d.optString("customer_mobile", ""), 29f, false, 2f);
        p.left(Lang.t(ctx, "inst_no") + " " + Ui.intL(ctx, d.optInt("seq", 0)) + " / "
                + Ui.intL(ctx, d.optInt("count", 0)) + "   "
                + Lang.t(ctx, "rc_date") + Ui.digits(ctx, d.optString("due_date", "")), 27f, false, 2f);
        // The sale id is read as a long and then cast to int for display.
        p.left(Lang.t(ctx, "inst_sale_no") + Ui.intL(ctx, (int) d.optLong("sale_id", 0)), 27f, false, 2f);
        p.divider(8f, 12f);
        p.row(Lang.t(ctx, "inst_plan_total"), Ui.moneyL(ctx, d.optDouble("plan_total", 0)), 30f, false, 3f);
        p.row(Lang.t(ctx, "inst_this_pay"), Ui.moneyL(ctx, d.optDouble("this_pay", 0)), 34f, true, 3f);
        p.row(Lang.t(ctx, "inst_paid_total"), Ui.moneyL(ctx, d.optDouble("paid_total", 0)), 30f, false, 3f);
        // The due amount is bold only while something remains owed, and zero or negative stays
        // regular weight.
        p.row(Lang.t(ctx, "rc_due"), Ui.moneyL(ctx, d.optDouble("remaining", 0)), 30f,
                d.optDouble("remaining", 0) > 0, 3f);
        drawFooter(p, d);
    }

    // ──────────────── DUE-PAYMENT receipt ────────────────

    public static Bitmap duePaymentReceipt(Context ctx, JSONObject d) {
        return renderDuePayment(ctx, d, W, 1.0f, 1.08f);
    }

    public static Bitmap duePaymentReceiptPrint(Context ctx, JSONObject d, int widthPx) {
        return renderDuePayment(ctx, d, widthPx, printTs(ctx, widthPx), 1.16f);
    }

    /**
     * Same two-pass scheme as renderSale, without a QR.
     */
    private static Bitmap renderDuePayment(Context ctx, JSONObject d, int widthPx, float ts, float lh) {
        Bitmap logo = logoFor(ctx, d);
        Pen measure = new Pen(ctx, null, widthPx, ts, lh);
        drawDuePayment(measure, d, logo);
        Bitmap out = finish(measure);
        drawDuePayment(measure, d, logo);
        return out;
    }

    private static void drawDuePayment(Pen p, JSONObject d, Bitmap logo) {
        drawHeader(p, d, logo);
        p.divider(10f, 12f);
        Context ctx = p.ctx;
        p.center(Lang.t(ctx, "duepay_title"), 34f, true, 8f);
        long pid = d.optLong("payment_id", 0);
        // The payment number appears only for a positive id, and the long is narrowed to int for
        // display.
        if (pid > 0) p.left(Lang.t(ctx, "duepay_no") + Ui.intL(ctx, (int) pid), 27f, false, 2f);
        String date = d.optString("date", "");
        if (!date.isEmpty()) p.left(Lang.t(ctx, "rc_date") + Ui.digits(ctx, date), 27f, false, 2f);
        String cname = d.optString("customer_name", "");
        if (!cname.isEmpty() && !"null".equals(cname)) {
            p.left(Lang.t(ctx, "rc_customer") + cname + " " + d.optString("customer_mobile", ""), 29f, false, 2f);
            String addr = d.optString("customer_address", "");
            if (!addr.isEmpty() && !"null".equals(addr))
                p.left(Lang.t(ctx, "rc_customer_address") + addr, 27f, false, 2f);
        }
        p.divider(8f, 12f);
        p.row(Lang.t(ctx, "duepay_before"), Ui.moneyL(ctx, d.optDouble("due_before", 0)), 30f, false, 3f);
        p.row(Lang.t(ctx, "duepay_amount"), Ui.moneyL(ctx, d.optDouble("amount", 0)), 34f, true, 3f);
        // As on the installment receipt, the remaining due is bold only when it is above zero.
        p.row(Lang.t(ctx, "duepay_after"), Ui.moneyL(ctx, d.optDouble("due_after", 0)), 30f,
                d.optDouble("due_after", 0) > 0, 3f);
        drawFooter(p, d);
    }

    // ──────────────── drawing cursor ────────────────

    /**
     * Cursor-advancing drawing helper. With a null canvas it only measures;
     * every helper returns and adds the height it used.
     */
    private static class Pen {
        /**
         * Shared paint reconfigured by setup before every text or row layout. Each layout must be
         * built right after its own setup, because the next call changes size, weight and
         * typeface.
         */
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        final Context ctx;
        Canvas canvas;
        final int width;
        /**
         * The side margin and content width scale with page width. At 576 the margin is 28 and cw
         * is 520, and at 384 the margin is round(18.67) = 19 and cw is 346.
         */
        final int margin;
        final int cw;
        /**
         * ts multiplies every requested size, while spacing is the line-height multiplier used
         * only by text().
         */
        final float ts;
        final float spacing;
        /**
         * The vertical position of the next element. It starts at topPad, and every helper adds
         * exactly the height it used plus its gap.
         */
        float cursorY;

        Pen(Context ctx, Canvas canvas, int width, float ts, float spacing) {
            this.ctx = ctx;
            this.canvas = canvas;
            this.width = width;
            margin = Math.round(width * 28f / 576f);
            cw = width - margin * 2;
            this.ts = ts;
            this.spacing = spacing;
            cursorY = topPad();
        }

        float topPad() {
            // The top padding scales like the margin: 30 at 576px and 20 at 384px.
            return Math.round(width * 30f / 576f);
        }

        void setup(float size, boolean bold, boolean mono, int color) {
            paint.setTextSize(size * ts);
            paint.setColor(color);
            paint.setFakeBoldText(bold);
            paint.setTypeface(mono ? Typeface.MONOSPACE : Typeface.DEFAULT);
        }

        float text(String s, float size, boolean bold, boolean mono, Layout.Alignment align, int color, float gap) {
            // Null or empty text consumes nothing, not even its gap, so optional lines leave no
            // blank space.
            if (s == null || s.isEmpty()) return 0f;
            setup(size, bold, mono, color);
            // The text wraps within the content width using the spacing multiplier plus 2px extra
            // per line. The layout height is what advances the cursor, so wrapped text pushes
            // everything below it down.
            StaticLayout layout = new StaticLayout(s, paint, cw, align, spacing, 2f, false);
            float h = layout.getHeight();
            if (canvas != null) {
                canvas.save();
                canvas.translate(margin, cursorY);
                layout.draw(canvas);
                canvas.restore();
            }
            float adv = h + gap;
            cursorY += adv;
            return adv;
        }

        float center(String s, float size, boolean bold, float gap) {
            return text(s, size, bold, false, Layout.Alignment.ALIGN_CENTER, Color.BLACK, gap);
        }

        float left(String s, float size, boolean bold, float gap) {
            return text(s, size, bold, false, Layout.Alignment.ALIGN_NORMAL, Color.BLACK, gap);
        }

        /** Label on the left, value right-aligned on the same line. */
        float row(String label, String value, float size, boolean bold, float gap) {
            setup(size, bold, true, Color.BLACK);
            // The value is laid out across the full content width with opposite alignment, so it
            // lands on the right edge.
            StaticLayout valueLayout = new StaticLayout(value, paint, cw, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
            int valueW = (int) Math.ceil(paint.measureText(value == null ? "" : value));
            // The label wraps within the space left of the value, minus an 8px gap, with a floor
            // of 40. For example, with cw 520 and a 120px value the label gets 392px.
            int labelW = Math.max(40, cw - valueW - 8);
            StaticLayout labelLayout = new StaticLayout(label, paint, labelW, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            // The row is as tall as its taller side, so a wrapped label grows the row.
            float h = Math.max(valueLayout.getHeight(), labelLayout.getHeight());
            if (canvas != null) {
                canvas.save();
                canvas.translate(margin, cursorY);
                labelLayout.draw(canvas);
                valueLayout.draw(canvas);
                canvas.restore();
            }
            float adv = h + gap;
            cursorY += adv;
            return adv;
        }

        /** Five-column item row: SL, name, qty, rate, amount. */
        float cols(String sl, String name, String qty, String rate, String amount, float size, boolean bold, float gap) {
            // Column stops are fractions of cw. At cw 520 they are 0, 62, 218, 286, 380 and 520,
            // so the cells are 58, 152, 64, 90 and 136px wide after the 4px gutter.
            int[] stops = {0, Math.round(cw * 0.12f), Math.round(cw * 0.42f), Math.round(cw * 0.55f),
                    Math.round(cw * 0.73f), cw};
            String[] cells = {sl, name, qty, rate, amount};
            Layout.Alignment[] aligns = {Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_NORMAL,
                    Layout.Alignment.ALIGN_OPPOSITE, Layout.Alignment.ALIGN_OPPOSITE, Layout.Alignment.ALIGN_OPPOSITE};
            StaticLayout[] layouts = new StaticLayout[5];
            float h = 0f;
            for (int c = 0; c < 5; c++) {
                int cellW = Math.max(20, stops[c + 1] - stops[c] - 4);
                // A fresh paint per cell lets one cell shrink without touching the other cells or
                // the shared paint used by text and row.
                TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                tp.setColor(Color.BLACK);
                tp.setFakeBoldText(bold);
                tp.setTypeface(c < 2 ? Typeface.DEFAULT : Typeface.MONOSPACE);
                String cell = cells[c] == null ? "" : cells[c];
                if (c != 1) {
                    // Shrink every cell but the name until it fits, down to a floor size.
                    int minSize = c == 0 ? 14 : 16;
                    tp.setTextSize(ts * size);
                    float fs = size;
                    while (fs > minSize) {
                        if (!(tp.measureText(cell) > cellW)) break;
                        fs -= 1f;
                        tp.setTextSize(ts * fs);
                    }
                } else {
                    tp.setTextSize(ts * size);
                }
                layouts[c] = new StaticLayout(cell, tp, cellW, aligns[c], 1f, 0f, false);
                h = Math.max(h, layouts[c].getHeight());
            }
            if (canvas != null) {
                for (int c = 0; c < 5; c++) {
                    canvas.save();
                    canvas.translate(margin + stops[c], cursorY);
                    layouts[c].draw(canvas);
                    canvas.restore();
                }
            }
            float adv = h + gap;
            cursorY += adv;
            return adv;
        }

        /** Dashed horizontal rule with space before and after. */
        float divider(float before, float after) {
            // Spacing before and after is counted in both passes, but the dashed line (8 on, 6
            // off) is drawn only when a canvas is attached.
            cursorY += before;
            if (canvas != null) {
                Paint dash = new Paint(Paint.ANTI_ALIAS_FLAG);
                dash.setColor(Color.DKGRAY);
                dash.setStrokeWidth(2f);
                dash.setPathEffect(new DashPathEffect(new float[]{8f, 6f}, 0f));
                canvas.drawLine(margin, cursorY, width - margin, cursorY, dash);
            }
            cursorY += after;
            return before + after;
        }

        /** Centered image fitted into a max box (576px reference units), never upscaled. */
        float image(Bitmap bm, float maxW, float maxH, float gap) {
            if (bm == null) return 0f;
            float scale = width / 576f;
            // Fits inside a box given in 576-reference units, keeping the aspect ratio. For
            // example, a 1000x500 bitmap in a 300x200 box at 576px gives k = min(0.3, 0.4) = 0.3,
            // so it is drawn at 300x150.
            float k = Math.min(maxW * scale / bm.getWidth(), maxH * scale / bm.getHeight());
            // Capping k at 1 keeps a small bitmap at its native size instead of enlarging it.
            if (k > 1f) k = 1f;
            float w = bm.getWidth() * k;
            float h = bm.getHeight() * k;
            if (canvas != null) {
                RectF dst = new RectF((width - w) / 2f, cursorY, (width + w) / 2f, cursorY + h);
                canvas.drawBitmap(bm, null, dst, null);
            }
            float adv = h + gap;
            cursorY += adv;
            return adv;
        }

        /** Centered image scaled to a target width (576px reference units). */
        float imageWidth(Bitmap bm, float targetW, float gap) {
            if (bm == null) return 0f;
            // Unlike image(), this always scales to the target width, up or down. For example, a
            // target of 200 on a 384px page gives 133.3px, and a 400x200 bitmap is then drawn at
            // 133.3x66.7.
            float k = targetW * (width / 576f) / bm.getWidth();
            float w = bm.getWidth() * k;
            float h = bm.getHeight() * k;
            if (canvas != null) {
                RectF dst = new RectF((width - w) / 2f, cursorY, (width + w) / 2f, cursorY + h);
                canvas.drawBitmap(bm, null, dst, null);
            }
            float adv = h + gap;
            cursorY += adv;
            return adv;
        }
    }
}
