/*
 * Shows a finished sale's receipt and offers print, share, kitchen-order (KOT) and navigation
 * actions. onCreate reads the receipt JSON from the launching Intent, normalises its order type
 * and stores it in receiptJson. It then builds plainText with buildText before render lays out the
 * on-screen card. Printing, KOT and sharing all read those two fields later, and the owner's
 * hidden-action set decides which buttons exist. Slow work runs on plain background threads and
 * returns to the UI thread for progress and toasts. The drawerAfterPrint flag orders an automatic
 * cash-drawer kick after the automatic print.
 */
package com.talvivia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

/**
 * Relies on BaseActivity for scaffold, the inherited body container, and the progress and toast
 * helpers used below.
 */
public class ReceiptActivity extends BaseActivity {

    /**
     * Intent extra holding the receipt as a JSON string; a missing or unparseable value becomes an
     * empty object.
     */
    public static final String EXTRA_RECEIPT = "receipt_json";
    /**
     * Intent extra for the sale id; when absent it reads as 0, and the remote KOT button is then
     * not offered.
     */
    public static final String EXTRA_SALE_ID = "sale_id";
    /**
     * Intent extra that, when true, trims the on-screen card to totals and enables auto-print and
     * the automatic drawer kick.
     */
    public static final String EXTRA_FROM_POS = "from_pos";

    /**
     * Built once in onCreate and never rebuilt; passed to the printer along with the bitmap and
     * used as the body of a text share.
     */
    private String plainText = "";
    // Parsed receipt payload — shared by render(), printing and sharing.
    private org.json.JSONObject receiptJson = new org.json.JSONObject();
    /**
     * Stays 0 when the Intent has no id; doRemoteKot sends it to the server and shareImage uses it
     * in the file name.
     */
    private long saleId = 0;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold(Lang.t(this, "ax_95d5d025"), true, false);

        // getStringExtra returns null when the extra is missing, so the null check below is still
        // needed even when an Intent exists.
        String json = getIntent() == null ? "{}" : getIntent().getStringExtra(EXTRA_RECEIPT);
        saleId = getIntent() == null ? 0 : getIntent().getLongExtra(EXTRA_SALE_ID, 0);
        if (json == null) json = "{}";

        org.json.JSONObject receipt;
        // Any parse failure falls back to an empty object, so render and buildText still run and
        // produce a receipt with no shop, sale or items.
        try { receipt = new org.json.JSONObject(json); }
        catch (Throwable t) { receipt = new org.json.JSONObject(); }
        // Normalise the order type once so the on-screen card and the print
        // text both use the same form.
        try {
            // Named s0 to avoid clashing with the Bundle parameter s; the put changes the parsed
            // object in place, so receiptJson and plainText both see the normalised value.
            org.json.JSONObject s0 = receipt.optJSONObject("sale");
            if (s0 != null && s0.has("order_type")) {
                s0.put("order_type", com.talvivia.app.Ui.normalizeOrderType(s0.optString("order_type", "")));
            }
        } catch (Throwable ignored) {}
        // Order matters: receiptJson and plainText must be set before render and before any click
        // handler or posted print can read them.
        receiptJson = receipt;
        plainText = buildText(this, receipt);
        boolean fromPos = getIntent() != null && getIntent().getBooleanExtra(EXTRA_FROM_POS, false);
        // render runs before any button is added, so the receipt card sits above the action
        // buttons in body.
        render(receipt, fromPos);

        // Read once per creation, so a change to the hidden set made while this screen is open
        // takes effect only when it is recreated.
        Set<String> hiddenReceiptActions = Prefs.getHiddenReceiptActions(this);
        if (!ReceiptActions.isHiddenByOwner("receipt_print", hiddenReceiptActions)) {
            Button print = Ui.btn(this, "🖨 " + Lang.t(this, "print"), true);
            print.setOnClickListener(v -> doPrint());
            body.addView(print, Ui.matchWrap(4));
        }

        boolean hideShareImage = ReceiptActions.isHiddenByOwner("receipt_share_img", hiddenReceiptActions);
        boolean hideShareWhatsApp = ReceiptActions.isHiddenByOwner("receipt_share_wa", hiddenReceiptActions);
        boolean hideShareText = ReceiptActions.isHiddenByOwner("receipt_share_text", hiddenReceiptActions);
        // Inverted copies handed to the share sheet so it lists only the channels the owner has
        // not hidden.
        boolean canShareImage = !hideShareImage;
        boolean canShareWhatsApp = !hideShareWhatsApp;
        boolean canShareText = !hideShareText;
        LinearLayout actionRow = Ui.row(this);
        // Tracks whether a button already sits in the row, so that only the first one gets no left
        // gap. Example: Share hidden and Again shown gives Again first=true and Home an 8dp gap.
        boolean needLeftMargin = false;
        // The Share button appears when at least one of the three channels is still allowed; the
        // sheet then filters them.
        if (!(hideShareImage && hideShareWhatsApp && hideShareText)) {
            Button share = Ui.btn(this, "📤 " + Lang.t(this, "share"), false);
            styleRowButton(share);
            share.setOnClickListener(v -> ReceiptShare.showSheet(this,
                canShareImage, canShareWhatsApp, canShareText, new ReceiptShare.Choice() {
                    public void onImage() { shareImage(false); }
                    public void onWhatsApp() { shareImage(true); }
                    public void onText() { shareText(plainText); }
                }));
            actionRow.addView(share, rowButtonLp(true));
            needLeftMargin = true;
        }

        // "Sell again" — quick jump back to a fresh POS for the next customer.
        if (!ReceiptActions.isHiddenByOwner("receipt_again", hiddenReceiptActions)) {
            Button again = Ui.btn(this, "🛒 " + Lang.t(this, "receipt_sell_btn"), false);
            styleRowButton(again);
            again.setOnClickListener(v -> {
                // Opens a new POS screen and finishes this one, so Back from the POS does not
                // return to this receipt.
                Intent i = new Intent(this, PosActivity.class);
                startActivity(i);
                finish();
            });
            actionRow.addView(again, rowButtonLp(!needLeftMargin));
            needLeftMargin = true;
        }

        // Home is always shown; the hidden-action set has no key for it.
        Button home = Ui.btn(this, "🏠 " + Lang.t(this, "home"), false);
        styleRowButton(home);
        home.setOnClickListener(v -> goHomeClear());
        actionRow.addView(home, rowButtonLp(!needLeftMargin));

        // The row sits below the Print button when Print is present, otherwise directly under the
        // card.
        body.addView(actionRow, Ui.matchWrap(4));

        // KOT buttons only for restaurants, or for sales carrying a token or an order type.
        org.json.JSONObject sale = receipt.optJSONObject("sale");
        // && binds tighter than ||, so this reads: restaurant mode on, OR (a sale exists AND
        // (token > 0 OR the order type has a label)).
        if (com.talvivia.app.Prefs.isRestaurantEnabled(this) || sale != null && (sale.optInt("token_no", 0) > 0
                || !com.talvivia.app.Ui.orderTypeLabel(this, sale.optString("order_type", "")).isEmpty())) {
            if (!ReceiptActions.isHiddenByOwner("receipt_kot", hiddenReceiptActions)) {
                Button kot = Ui.btn(this, Lang.t(this, "kot_print"), false);
                kot.setOnClickListener(v -> doPrintKot());
                body.addView(kot, Ui.matchWrap(4));
            }
            // Remote KOT needs the server's sale id, so it is left out when saleId is 0 even if
            // the local KOT button shows.
            if (saleId > 0 && !ReceiptActions.isHiddenByOwner("receipt_remote_kot", hiddenReceiptActions)) {
                // Remote: ask the server to queue the KOT on another device's printer.
                Button rk = Ui.btn(this, Lang.t(this, "remote_kot"), false);
                rk.setOnClickListener(v -> doRemoteKot());
                body.addView(rk, Ui.matchWrap(4));
            }
        }

        // post defers doPrint until the current message finishes, after the layout built above is
        // attached.
        if (fromPos && Prefs.isAutoPrint(this)) {
            // Auto-print the customer receipt once the screen has been laid out.
            body.post(this::doPrint);
        }
        // Cash-drawer kick after a sale: chained after the auto-print when it
        // is on, otherwise fired right away.
        if (fromPos && com.talvivia.app.DrawerKick.shouldAutoOpen(Prefs.isDrawerEnabled(this),
                Prefs.isDrawerAuto(this))) {
            // The flag is set here, after doPrint was posted but before it can run, so the print's
            // completion callback sees it and opens the drawer then.
            if (Prefs.isAutoPrint(this)) {
                // doPrint() opens the drawer once the print job is done.
                drawerAfterPrint = true;
            } else {
                // Without auto-print the drawer kick is posted on its own and is not tied to any
                // print.
                body.post(this::openDrawerSilently);
            }
        }
    }

    /** Set when auto-print is on so doPrint() opens the drawer after printing. */
    private boolean drawerAfterPrint = false;

    /** Best-effort drawer kick — runs on a background thread and swallows
     * any exception so a failure doesn't surface to the cashier. */
    private void openDrawerSilently() {
        // A new thread per call; it reports no result, so the cashier gets no feedback either way.
        new Thread(() -> {
            try { PrintRouter.openDrawer(this); } catch (Throwable ignored) {}
        }).start();
    }

    private void doPrintKot() {
        // Shows progress on the UI thread before the render and print work moves to a background
        // thread.
        showProgress(Lang.t(this, "ax_de456580"));
        new Thread(() -> {
            // The paper width drives both the KOT layout and the bitmap scaling in
            // PrintImage.forPrint, so they always match.
            int w = Prefs.getPaperWidth(this);
            android.graphics.Bitmap kbmp = PrintImage.forPrint(KotImage.kotPrint(this, receiptJson, w), w);
            // Both a bitmap and a text form of the KOT are passed; PrintRouter picks how to use
            // them.
            boolean ok = PrintRouter.printKot(this, kbmp, KotImage.buildText(this, receiptJson));
            // The outcome toast uses the same two keys as doPrint, chosen by the boolean result.
            runOnUiThread(() -> { hideProgress(); toastLong(Lang.t(this, ok ? "ax_8eea41c6" : "ax_8f060cea")); });
        }).start();
    }

    /** Ask the server to queue a KOT print for this sale on another device. */
    private void doRemoteKot() {
        // Returns before showing progress, so an offline tap leaves no spinner behind.
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this, "internet_needed")); return; }
        org.json.JSONObject body = new org.json.JSONObject();
        // A failing put is ignored, so the request may go out without one of the fields.
        try { body.put("sale_id", saleId); body.put("kind", "kot"); } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "ax_0dcc98f9"));
        // Every path through both callbacks hides the progress shown above.
        ApiClient.post(this, "print_request.php", body, new ApiClient.Cb() {
            public void onOk(org.json.JSONObject o) {
                hideProgress();
                toast(Lang.t(ReceiptActivity.this, "remote_kot_sent"));
            }
            public void onErr(String err) {
                hideProgress();
                // The server's error text follows a dash only when it is non-empty; null or blank
                // errors show the plain failure message.
                toastLong(Lang.t(ReceiptActivity.this, "remote_kot_fail")
                        + (err == null || err.isEmpty() ? "" : (" — " + err)));
            }
        });
    }

    /** Compact button styling for the receipt action row (Share / Again / Home). */
    private void styleRowButton(Button b) {
        // Smaller text, padding and minimum height let up to three weighted buttons fit on one
        // row.
        b.setTextSize(13);
        b.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6));
        b.setMinHeight(Ui.dp(this, 40));
    }
    private LinearLayout.LayoutParams rowButtonLp(boolean first) {
        // Width 0 with weight 1 makes the row's buttons split the width equally whatever their
        // label lengths.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // The left gap goes only on buttons after the first, so the row keeps flush outer edges.
        if (!first) lp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        return lp;
    }

    private void doPrint() {
        // Shares the progress and outcome keys with doPrintKot; this path prints the full sale
        // receipt instead of the kitchen order.
        showProgress(Lang.t(this, "ax_de456580"));
        new Thread(() -> {
            int w = Prefs.getPaperWidth(this);
            // The print layout comes from saleReceiptPrint at the configured paper width;
            // shareImage uses the other saleReceipt variant.
            android.graphics.Bitmap bmp = PrintImage.forPrint(
                ReceiptImage.saleReceiptPrint(this, receiptJson, w), w);
            // printBitmapCopies receives both the image and plainText; how many copies are made is
            // decided inside PrintRouter.
            boolean ok = PrintRouter.printBitmapCopies(this, bmp, plainText);
            runOnUiThread(() -> {
                hideProgress();
                toastLong(Lang.t(this, ok ? "ax_8eea41c6" : "ax_8f060cea"));
                // Drawer kick chained after the auto-print.
                if (drawerAfterPrint) {
                    // Cleared before the kick, so a later manual Print does not open the drawer
                    // again.
                    drawerAfterPrint = false;
                    openDrawerSilently();
                }
            });
        }).start();
    }

    // ── on-screen render ──
    private void render(org.json.JSONObject r, boolean fromPos) {
        // The card always shows totals when a sale exists. With fromPos, the shop header, sale
        // details, items, note, footer and QR are left out.
        org.json.JSONObject shop = r.optJSONObject("shop");
        org.json.JSONObject sale = r.optJSONObject("sale");

        LinearLayout card = Ui.card(this);
        // The shop name size is derived from the receipt payload and the shop preferences through
        // ReceiptStyle, as the printed header is.
        if (!fromPos && shop != null) {
            // Shop header — centered, sized from the receipt style settings.
            float nameSp = com.talvivia.app.ReceiptStyle.shopNameCardSp(
                com.talvivia.app.ReceiptStyle.shopNamePx(r, com.talvivia.app.Prefs.getShop(this)));
            TextView shopName = Ui.tv(this, shop.optString("name", ""),
                nameSp, Ui.GREEN, true);
            shopName.setGravity(android.view.Gravity.CENTER); card.addView(shopName);
            // The subtitle appears when either field is non-empty. trim removes the joining space,
            // so an empty address and mobile "017" give "017".
            String mob = shop.optString("mobile", ""), addr = shop.optString("address", "");
            if (!mob.isEmpty() || !addr.isEmpty()) {
                TextView sh = Ui.tv(this, (addr + " " + mob).trim(), 12, Ui.MUTED, false);
                sh.setGravity(android.view.Gravity.CENTER); card.addView(sh);
            }
        }
        if (!fromPos && sale != null) {
            // The memo number comes from MemoNo.memoOf and is cast to int for localised display;
            // the date goes through Ui.digits.
            card.addView(Ui.tv(this, Lang.t(this, "rc_memo_no") + Ui.intL(this, (int) MemoNo.memoOf(sale)) + "   "
                + Lang.t(this, "rc_date") + Ui.digits(this, sale.optString("date", "")), 13, Ui.INK, false));
            // Cancelled memos are marked with a banner.
            if (ReceiptLines.isCancelled(sale)) {
                TextView can = Ui.tv(this, Lang.t(this, "rc_cancelled_banner"), 15, Ui.RED, true);
                can.setGravity(android.view.Gravity.CENTER); card.addView(can);
            }
            String cust = sale.optString("customer_name", "");
            // org.json's optString returns the text "null" for a JSON null, so that literal is
            // treated as no customer.
            if (!cust.isEmpty() && !"null".equals(cust)) {
                card.addView(Ui.tv(this, Lang.t(this, "rc_customer") + cust + " " + sale.optString("customer_mobile", ""), 13, Ui.INK, false));
                // The address line is printed only when ReceiptLines finds one and only under a
                // named customer.
                String ca = ReceiptLines.customerAddress(sale, r);
                if (!ca.isEmpty()) card.addView(Ui.tv(this, Lang.t(this, "rc_customer_address") + ca, 13, Ui.INK, false));
            }
            String seller = sale.optString("seller_name", "");
            if (!seller.isEmpty()) card.addView(Ui.tv(this, Lang.t(this, "rc_seller") + seller, 13, Ui.MUTED, false));
            int tok = sale.optInt("token_no", 0);
            // The token is shown large and centred so it stands out on the card.
            if (tok > 0) { TextView t = Ui.tv(this, Lang.t(this, "token_lbl") + Ui.intL(this, tok), 17, Ui.GREEN, true); t.setGravity(android.view.Gravity.CENTER); card.addView(t); }
            String orderType = com.talvivia.app.Ui.orderTypeLabel(this, sale.optString("order_type", ""));
            String table = sale.optString("table_no", "");
            // Order type and table share one line; the separator appears only when both exist, so
            // a table alone reads just "table label: 5".
            if (!orderType.isEmpty() || (!table.isEmpty() && !"null".equals(table))) {
                StringBuilder sb = new StringBuilder(orderType);
                if (!table.isEmpty() && !"null".equals(table)) {
                    if (sb.length() > 0) sb.append("  ·  ");
                    sb.append(Lang.t(this, "table_no")).append(": ").append(table);
                }
                card.addView(Ui.tv(this, sb.toString(), 13, Ui.INK, false));
            }
        }

        // items — SL · Name · Qty · Rate · Amount; skipped on a fromPos receipt.
        if (!fromPos) {
            card.addView(Ui.spacer(this, 6));
            org.json.JSONArray items = r.optJSONArray("items");
            if (items != null) {
                // header row
                TextView sHead = Ui.tv(this, Lang.t(this, "v358_col_sl"), 13, Ui.MUTED, true); sHead.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
                TextView nHead = Ui.tv(this, Lang.t(this, "v358_col_name"), 13, Ui.MUTED, true); nHead.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3.4f));
                TextView qHead = Ui.tv(this, Lang.t(this, "v358_col_qty"), 13, Ui.MUTED, true); qHead.setGravity(android.view.Gravity.END); qHead.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f));
                TextView rHead = Ui.tv(this, Lang.t(this, "v358_col_rate"), 13, Ui.MUTED, true); rHead.setGravity(android.view.Gravity.END); rHead.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
                TextView aHead = Ui.tv(this, Lang.t(this, "v358_col_amount"), 13, Ui.MUTED, true); aHead.setGravity(android.view.Gravity.END); aHead.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
                LinearLayout hdr = Ui.row(this); hdr.addView(sHead); hdr.addView(nHead); hdr.addView(qHead); hdr.addView(rHead); hdr.addView(aHead);
                card.addView(hdr);
                // divider
                View line = new View(this); line.setBackgroundColor(Ui.LINE); line.setLayoutParams(new LinearLayout.LayoutParams(-1, 2)); card.addView(line);
                // sl counts only object entries, so non-object items are skipped without a gap.
                // Example: [obj, "x", obj] is numbered 1, 2.
                int sl = 0;
                for (int i = 0; i < items.length(); i++) {
                    org.json.JSONObject it = items.optJSONObject(i); if (it == null) continue;
                    sl++;
                    LinearLayout rowLine = Ui.row(this);
                    TextView sl1 = Ui.tv(this, Ui.intL(this, sl), 15, Ui.INK, false); sl1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f)); rowLine.addView(sl1);
                    TextView nm = Ui.tv(this, it.optString("name", ""), 15, Ui.INK, false); nm.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3.4f)); rowLine.addView(nm);
                    // Quantity uses the number formatter, while rate and amount use the money
                    // formatter; a missing key shows as 0.
                    TextView qt = Ui.tv(this, Ui.numL(this, it.optDouble("qty", 0)), 15, Ui.INK, false); qt.setGravity(android.view.Gravity.END); qt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f)); rowLine.addView(qt);
                    TextView rt = Ui.tv(this, Ui.moneyL(this, it.optDouble("price", 0)), 15, Ui.INK, false); rt.setGravity(android.view.Gravity.END); rt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f)); rowLine.addView(rt);
                    TextView am = Ui.tv(this, Ui.moneyL(this, it.optDouble("line_total", 0)), 15, Ui.INK, false); am.setGravity(android.view.Gravity.END); am.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f)); rowLine.addView(am);
                    card.addView(rowLine);
                    // Warranty sub-line under the item.
                    int wm = it.optInt("warranty_months", 0);
                    if (wm > 0) {
                        card.addView(Ui.tv(this, "   " + Lang.t(this, "rc_warranty") + com.talvivia.app.ReceiptImage.warrantyText(this, wm), 12, Ui.MUTED, false));
                    }
                }
            }

            if (sale != null) {
                // The note passes through MemoNo.cleanNote first, and an empty result shows no
                // note line.
                String note = MemoNo.cleanNote(sale.optString("note", ""));
                if (!note.isEmpty()) card.addView(Ui.tv(this, Lang.t(this, "sale_note_lbl") + ": " + note, 13, Ui.INK, false));
            }
        }

        // totals — subtotal → discounts → tax → total, matching the printed receipt
        if (sale != null) {
            card.addView(Ui.spacer(this, 6));
            // render and buildText both take their values and show* decisions from the same Totals
            // object, so screen and print agree on which lines appear.
            ReceiptLines.Totals t = ReceiptLines.of(sale, r);
            String top = Lang.t(this, "subtotal") + ": " + Ui.moneyL(this, t.subtotal);
            // On screen the discounts join the subtotal line; buildText gives each one its own
            // line.
            if (t.showDiscount()) top += "  ·  " + Lang.t(this, "discount_lbl") + ": " + Ui.moneyL(this, t.discount);
            if (t.showTierDiscount()) top += "  ·  " + Lang.t(this, "tier_discount_lbl") + ": " + Ui.moneyL(this, t.tierDiscount);
            if (t.showBirthdayDiscount()) top += "  ·  " + Lang.t(this, "birthday_discount_lbl") + ": " + Ui.moneyL(this, t.birthdayDiscount);
            card.addView(Ui.tv(this, top, 14, Ui.INK, false));
            if (t.showTax()) card.addView(Ui.tv(this, Lang.t(this, "tax_vat") + ": " + Ui.moneyL(this, t.taxAmount), 14, Ui.INK, false));
            if (t.showPointsDiscount()) {
                card.addView(Ui.tv(this, Lang.t(this, "rc_points_discount") + ": −" + Ui.moneyL(this, t.pointsValue)
                    + " (" + Ui.intL(this, t.pointsUsed) + " " + Lang.t(this, "rc_points_word") + ")",
                    14, Ui.INK, false));
            }
            if (t.showDeliveryCharge()) {
                card.addView(Ui.tv(this, Lang.t(this, "delivery_charge_lbl") + ": " + Ui.moneyL(this, t.deliveryCharge), 14, Ui.INK, false));
            }
            card.addView(Ui.tv(this, Lang.t(this, "rc_total") + " " + Ui.moneyL(this, t.total), 15, Ui.GREEN, true));
            if (t.showPrevDue()) {
                card.addView(Ui.tv(this, Lang.t(this, "rc_prev_due") + " " + Ui.moneyL(this, t.prevDue)
                    + "  ·  " + Lang.t(this, "rc_grand_total") + " " + Ui.moneyL(this, t.grandTotal()), 14, Ui.INK, false));
            }
            // Cash, change, paid and due are joined with a separator added only after earlier
            // content. With a previous due, the due entry switches to the total-due label and
            // totalDue().
            if (t.showClosing()) {
                StringBuilder close = new StringBuilder();
                if (t.showCash())   close.append(Lang.t(this, "rc_cash"))      .append(" ").append(Ui.moneyL(this, t.tendered));
                if (t.showChange()) close.append(close.length() > 0 ? "  ·  " : "").append(Lang.t(this, "rc_change"))   .append(" ").append(Ui.moneyL(this, t.change));
                if (t.showPaid())   close.append(close.length() > 0 ? "  ·  " : "").append(Lang.t(this, "rc_paid_cash")) .append(" ").append(Ui.moneyL(this, t.paid));
                if (t.showDue())    close.append(close.length() > 0 ? "  ·  " : "").append(t.showPrevDue() ? Lang.t(this, "rc_due_total") : Lang.t(this, "rc_due")).append(" ").append(Ui.moneyL(this, t.showPrevDue() ? t.totalDue() : t.due));
                card.addView(Ui.tv(this, close.toString(), 14, Ui.INK, false));
            }
            // Split payment: one row per payment leg, else the single method.
            if (t.showPaymentParts()) {
                for (ReceiptLines.PayPart pp : t.paymentParts) {
                    card.addView(Ui.tv(this, Lang.t(this, "rc_payment") + " — "
                        + Lang.methodName(this, pp.method) + ": " + Ui.moneyL(this, pp.amount),
                        14, Ui.INK, false));
                }
            } else if (t.showPayment()) {
                card.addView(Ui.tv(this, Lang.t(this, "rc_payment") + " " + Lang.methodName(this, t.paymentMethod), 14, Ui.INK, false));
            }
            // Loyalty: points earned + the customer's new running balance.
            if (t.showPointsEarned()) {
                card.addView(Ui.tv(this, "⭐ " + Lang.t(this, "rc_points_new") + ": +" + Ui.intL(this, t.pointsEarned)
                    + " (" + Lang.t(this, "rc_points_total") + ": " + Ui.intL(this, t.pointsBalance) + " " + Lang.t(this, "rc_points_word") + ")",
                    14, Ui.INK, false));
            }
        }

        // footer — the receipt footer + optional QR; both skipped on a fromPos receipt.
        String footer = ReceiptImage.resolveFooter(this, r);
        // The footer text comes from ReceiptImage.resolveFooter, the same source buildText uses.
        if (!fromPos && !footer.isEmpty()) {
            TextView f = Ui.tv(this, footer, 12, Ui.MUTED, false); f.setGravity(android.view.Gravity.CENTER); card.addView(f);
        }
        if (!fromPos) {
            org.json.JSONObject qr = QrBitmap.qrOf(r);
            if (qr != null) {
                // On-screen QR size follows the configured print QR width.
                int shrunkDp = com.talvivia.app.ReceiptStyle.qrCardDp(com.talvivia.app.ReceiptStyle.qrWidthPx(r, com.talvivia.app.Prefs.getShop(this)));
                // The bitmap is encoded at twice the display dp, with a 220 floor, so it stays
                // sharp when scaled. Example: 90dp gives max(220, 180) = 220; 150dp gives 300.
                android.graphics.Bitmap qb = QrBitmap.encode(qr.optString("payload", ""), Math.max(220, shrunkDp * 2));
                // A failed encode skips the spacer, image and caption together.
                if (qb != null) {
                    card.addView(Ui.spacer(this, 10));
                    ImageView iv = new ImageView(this);
                    iv.setImageBitmap(qb);
                    LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(Ui.dp(this, shrunkDp), Ui.dp(this, shrunkDp));
                    ilp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                    iv.setLayoutParams(ilp);
                    card.addView(iv);
                    String cap = qr.optString("caption", "");
                    // The same literal "null" guard as the customer name, for a caption stored as
                    // JSON null.
                    if (!cap.isEmpty() && !"null".equals(cap)) {
                        TextView c = Ui.tv(this, cap, 12, Ui.MUTED, false); c.setGravity(android.view.Gravity.CENTER); card.addView(c);
                    }
                }
            }
        }

        // The card goes into body first; the trailing spacer separates it from the buttons
        // onCreate adds next.
        body.addView(card);
        body.addView(Ui.spacer(this, 12));
    }

    // ── sharing ─────────────────────────────────
    private void shareImage(boolean whatsappOnly) {
        // Progress stays up while the image is rendered and saved on a background thread.
        showProgress(Lang.t(this, "ax_24ac9d5f"));
        new Thread(() -> {
            android.graphics.Bitmap bmp = ReceiptImage.saleReceipt(this, receiptJson);
            // The file is named "receipt-" plus saleId, for example "receipt-0" when no id was
            // passed. A null bitmap yields a null Uri, which is still handed to ReceiptShare.
            Uri uri = bmp == null ? null : ReceiptShare.prepare(this, bmp, "receipt-" + saleId);
            runOnUiThread(() -> {
                hideProgress();
                if (whatsappOnly) ReceiptShare.sendWhatsApp(this, uri);
                else ReceiptShare.sendChooser(this, uri);
            });
        }).start();
    }

    /**
     * Sends the text through the system chooser; any failure, such as no app able to receive text,
     * becomes a toast instead of a crash.
     */
    void shareText(String text) {
        try {
            android.content.Intent si = new android.content.Intent(android.content.Intent.ACTION_SEND);
            si.setType("text/plain");
            si.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(android.content.Intent.createChooser(si, Lang.t(this, "ax_31ce825e")));
        } catch (Throwable t) { toastLong(Lang.t(this, "ax_3348273d")); }
    }

    // ── plain-text receipt for printing + text share ──
    public static String buildText(Context context, org.json.JSONObject r) {
        // Static so it needs only a Context. It emits the same sections as render in the same
        // order, one per line, but always includes header, items, note and footer because it has
        // no fromPos flag.
        StringBuilder b = new StringBuilder();
        org.json.JSONObject shop = r.optJSONObject("shop");
        org.json.JSONObject sale = r.optJSONObject("sale");
        if (shop != null) {
            b.append(shop.optString("name", "")).append("\n");
            // The header note may hold several lines; ReceiptStyle.lines splits it and each part
            // is printed on its own line.
            for (String l : com.talvivia.app.ReceiptStyle.lines(com.talvivia.app.ReceiptStyle.headerNote(r, shop))) b.append(l).append("\n");
            String addr = shop.optString("address", ""), mob = shop.optString("mobile", "");
            // The address and mobile show only when ReceiptStyle allows them and they are
            // non-empty, unlike the screen card, which checks emptiness only.
            if (com.talvivia.app.ReceiptStyle.showAddress(r, shop) && !addr.isEmpty()) b.append(addr).append("\n");
            if (com.talvivia.app.ReceiptStyle.showMobile(r, shop) && !mob.isEmpty()) b.append(mob).append("\n");
        }
        // A line of 32 dashes separates the header, sale details, items and totals; it is appended
        // even when a section is empty.
        String THIN = "--------------------------------\n";
        b.append(THIN);
        if (sale != null) {
            // Memo number and date share one line, separated by two spaces.
            b.append(Lang.t(context, "rc_memo_no")).append(Ui.intL(context, (int) MemoNo.memoOf(sale)))
             .append("  ").append(Ui.digits(context, sale.optString("date", ""))).append("\n");
            if (ReceiptLines.isCancelled(sale)) b.append(Lang.t(context, "rc_cancelled_banner")).append("\n");
            String cust = sale.optString("customer_name", "");
            if (!cust.isEmpty() && !"null".equals(cust)) {
                b.append(Lang.t(context, "rc_customer")).append(cust).append(" ").append(sale.optString("customer_mobile", "")).append("\n");
                String ca = ReceiptLines.customerAddress(sale, r);
                if (!ca.isEmpty()) b.append(Lang.t(context, "rc_customer_address")).append(ca).append("\n");
            }
            String seller = sale.optString("seller_name", "");
            if (!seller.isEmpty()) b.append(Lang.t(context, "rc_seller")).append(seller).append("\n");
            int tok = sale.optInt("token_no", 0);
            if (tok > 0) b.append(Lang.t(context, "token_lbl")).append(Ui.intL(context, tok)).append("\n");
            String orderType = com.talvivia.app.Ui.orderTypeLabel(context, sale.optString("order_type", ""));
            String table = sale.optString("table_no", "");
            boolean hasTable = !table.isEmpty() && !"null".equals(table);
            // The same order type and table rules as render; hasTable is computed once so the
            // "null" check is not repeated.
            if (!orderType.isEmpty() || hasTable) {
                if (!orderType.isEmpty()) b.append(orderType);
                if (hasTable) {
                    if (!orderType.isEmpty()) b.append("  ·  ");
                    b.append(Lang.t(context, "table_no")).append(": ").append(table);
                }
                b.append("\n");
            }
        }
        b.append(THIN);
        org.json.JSONArray items = r.optJSONArray("items");
        if (items != null) {
            int sl = 0;
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                sl++;
                // Each item becomes "sl. name xqty  amount". The text form omits the unit rate
                // column that the screen shows.
                b.append(Ui.intL(context, sl)).append(". ").append(it.optString("name", ""))
                 .append(" x").append(Ui.numL(context, it.optDouble("qty", 0))).append("  ")
                 .append(Ui.moneyL(context, it.optDouble("line_total", 0))).append("\n");
                int wm = it.optInt("warranty_months", 0);
                if (wm > 0) b.append("  ").append(Lang.t(context, "rc_warranty")).append(com.talvivia.app.ReceiptImage.warrantyText(context, wm)).append("\n");
            }
        }
        b.append(THIN);
        if (sale != null) {
            String note = MemoNo.cleanNote(sale.optString("note", ""));
            if (!note.isEmpty()) b.append(Lang.t(context, "sale_note_lbl")).append(": ").append(note).append("\n");
            // The note comes before the totals here, while on screen it sits after the items and
            // before the spacer.
            ReceiptLines.Totals t = ReceiptLines.of(sale, r);
            b.append(Lang.t(context, "subtotal")).append(": ").append(Ui.moneyL(context, t.subtotal)).append("\n");
            if (t.showDiscount())       b.append(Lang.t(context, "discount_lbl")).append(": ").append(Ui.moneyL(context, t.discount)).append("\n");
            if (t.showTierDiscount())   b.append(Lang.t(context, "tier_discount_lbl")).append(": ").append(Ui.moneyL(context, t.tierDiscount)).append("\n");
            if (t.showBirthdayDiscount()) b.append(Lang.t(context, "birthday_discount_lbl")).append(": ").append(Ui.moneyL(context, t.birthdayDiscount)).append("\n");
            if (t.showTax())            b.append(Lang.t(context, "tax_vat")).append(": ").append(Ui.moneyL(context, t.taxAmount)).append("\n");
            // The points discount is shown with a minus sign and the number of points spent.
            if (t.showPointsDiscount()) b.append(Lang.t(context, "rc_points_discount")).append(": −").append(Ui.moneyL(context, t.pointsValue))
                                            .append(" (").append(Ui.intL(context, t.pointsUsed)).append(" ").append(Lang.t(context, "rc_points_word")).append(")\n");
            if (t.showDeliveryCharge()) b.append(Lang.t(context, "delivery_charge_lbl")).append(": ").append(Ui.moneyL(context, t.deliveryCharge)).append("\n");
            b.append(Lang.t(context, "rc_total")).append(" ").append(Ui.moneyL(context, t.total)).append("\n");
            if (t.showPrevDue()) {
                b.append(Lang.t(context, "rc_prev_due")).append(" ").append(Ui.moneyL(context, t.prevDue)).append("\n");
                b.append(Lang.t(context, "rc_grand_total")).append(" ").append(Ui.moneyL(context, t.grandTotal())).append("\n");
            }
            if (t.showCash())   b.append(Lang.t(context, "rc_cash"))      .append(" ").append(Ui.moneyL(context, t.tendered)).append("\n");
            if (t.showChange()) b.append(Lang.t(context, "rc_change"))    .append(" ").append(Ui.moneyL(context, t.change)).append("\n");
            if (t.showPaid())   b.append(Lang.t(context, "rc_paid_cash")) .append(" ").append(Ui.moneyL(context, t.paid)).append("\n");
            // As on screen, a previous due switches the label to rc_due_total and the amount to
            // totalDue(); otherwise due is used.
            if (t.showDue())    b.append(Lang.t(context, t.showPrevDue() ? "rc_due_total" : "rc_due")).append(" ").append(Ui.moneyL(context, t.showPrevDue() ? t.totalDue() : t.due)).append("\n");
            if (t.showPaymentParts()) {
                for (ReceiptLines.PayPart pp : t.paymentParts) {
                    b.append(Lang.t(context, "rc_payment")).append(" — ")
                     .append(Lang.methodName(context, pp.method)).append(": ")
                     .append(Ui.moneyL(context, pp.amount)).append("\n");
                }
            } else if (t.showPayment()) {
                b.append(Lang.t(context, "rc_payment")).append(" ").append(Lang.methodName(context, t.paymentMethod)).append("\n");
            }
            if (t.showPointsEarned()) {
                b.append("⭐ ").append(Lang.t(context, "rc_points_new")).append(": +").append(Ui.intL(context, t.pointsEarned))
                 .append(" (").append(Lang.t(context, "rc_points_total")).append(": ").append(Ui.intL(context, t.pointsBalance))
                 .append(" ").append(Lang.t(context, "rc_points_word")).append(")\n");
            }
        }
        // The receipt note and the footer are split into lines and added after a blank line, only
        // when at least one of them has content.
        java.util.List<String> noteLines = com.talvivia.app.ReceiptStyle.lines(com.talvivia.app.ReceiptStyle.receiptNote(r, r.optJSONObject("shop")));
        java.util.List<String> footerLines = com.talvivia.app.ReceiptStyle.lines(ReceiptImage.resolveFooter(context, r));
        if (!noteLines.isEmpty() || !footerLines.isEmpty()) {
            b.append("\n");
            for (String l : noteLines) b.append(l).append("\n");
            for (String l : footerLines) b.append(l).append("\n");
        }
        return b.toString();
    }
}
