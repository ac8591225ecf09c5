/*
 * Charges the cart. It lists the lines and totals, offers the checkout options the owner has not
 * hidden (discount, VAT, installment), a customer, a payment method and the amount paid, and then
 * records the sale offline-first: pay() queues a sale_create op through SyncEngine and keeps the
 * receipt in local_sales under the same client_ref, lowers the cached stock, clears PosCart and
 * its ticket, and opens ReceiptActivity with from_pos, which prints as the auto-print settings say.
 * The lines come from the checkout_snapshot extra, or from PosCart when the snapshot has none
 * (TicketsActivity and the guided tour pass no items). Discount and VAT edits are written to
 * PosCart, as the cart screen does.
 */
package com.talvivia.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the whole screen once in onCreate, after readSnapshot has filled lines and the customer
 * fields. Every edit to the paid amount, discount or VAT, and every ৳/% toggle, ends in refresh,
 * which redraws the figures from totals(). pay() calls the same totals(), so the sale records
 * exactly what was last shown. Discount, VAT, ticket and delivery values are read live from
 * PosCart's static fields, which the cart screen also uses. pay() works in a fixed order:
 * validate, build the payload and receipt, enqueue and store, adjust stock and points, clear the
 * cart, then open the receipt.
 */
public class CheckoutActivity extends BaseActivity {

    /** The lines being charged; PosCart's own items when the snapshot carries none. */
    private final List<PosCart.Item> lines = new ArrayList<>();
    /** 0 with an empty newCustomerName means a walk-in sale, which cannot leave a due. */
    private long customerId = 0;
    /**
     * customerName is what the screen and receipt show. newCustomerName holds a name chosen
     * without a stored id and is sent as new_customer_name in place of one. Both are empty for a
     * walk-in.
     */
    private String customerName = "", newCustomerName = "", newCustomerMobile = "";
    /**
     * Set in onCreate from the owner's hidden options before the first refresh, so totals() always
     * sees them.
     */
    private boolean hideDiscount, hideTax;
    /** The chosen stored (Bengali) payment method, written by Ui.methodChips. */
    private final String[] method = new String[1];
    /**
     * tvDue also tells whether the screen is built: refresh returns while it is still null.
     */
    private TextView tvTotals, tvTotal, tvDue, tvCustomer;
    /**
     * etInstCount and etInstDays exist only when cbInstallment does. pay() reads them only when
     * that box is ticked.
     */
    private EditText etPaid, etInstCount, etInstDays;
    /** Null when the installment option is not offered. */
    private CheckBox cbInstallment;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold("💳 " + Lang.t(this, "checkout"), true, false);
        // Must run before the item card is drawn, because it fills lines and the customer fields
        // the later views use.
        readSnapshot();

        // Shows the ticket's name, or "#" plus its id when it has none; for example, ticket 12
        // with no name shows "#12".
        if (PosCart.ticketId > 0 || !PosCart.ticketName.isEmpty()) {
            String tn = PosCart.ticketName.isEmpty() ? ("#" + PosCart.ticketId) : PosCart.ticketName;
            body.addView(Ui.tv(this, "🎫 " + Lang.t(this, "ticket_of") + ": " + tn, 14, Ui.GREEN, true));
            body.addView(Ui.spacer(this, 8));
        }
        LinearLayout items = Ui.card(this);
        if (lines.isEmpty()) items.addView(Ui.tv(this, Lang.t(this, "cart_empty_hint"), 14, Ui.MUTED, false));
        for (PosCart.Item it : lines) {
            // Each line total is rounded on its own; for example, price 12.5 at qty 3 shows "=
            // 37.5".
            items.addView(Ui.tv(this, "• " + it.displayName() + " × " + Ui.num(it.qty) + " @ " + Ui.money(it.price)
                    + " = " + Ui.money(CartEdit.round2(it.price * it.qty)), 14, Ui.INK, false));
        }
        body.addView(items);
        body.addView(Ui.spacer(this, 8));

        // visible is every checkout option key minus the owner's hidden list, so each hide flag is
        // just that key's absence.
        List<String> visible = CheckoutOptions.visibleKeys(CheckoutOptions.keys(),
                Prefs.getHiddenCheckoutOptions(this));
        hideDiscount = !visible.contains(CheckoutOptions.KEY_DISCOUNT);
        hideTax = !visible.contains(CheckoutOptions.KEY_TAX);
        // Same once-per-cart VAT seed as the cart screen, for carts that come straight from a
        // ticket.
        if (!PosCart.taxSet && Prefs.isTaxEnabled(this)) {
            // taxSet keeps this seed from overwriting a VAT rate the cashier already edited for
            // this cart.
            PosCart.taxRaw = Prefs.getTaxValue(this);
            PosCart.taxPct = "percent".equals(Prefs.getTaxMode(this));
            PosCart.taxSet = true;
        }
        // With VAT enabled but hidden, no row is drawn, yet totals() still charges the store rate.
        boolean showTax = !hideTax && Prefs.isTaxEnabled(this);
        if (!hideDiscount || showTax) {
            LinearLayout bill = Ui.card(this);
            if (!hideDiscount) bill.addView(billRow(Lang.t(this, "discount_lbl"), true));
            if (showTax) bill.addView(billRow(Lang.t(this, "tax_vat"), false));
            body.addView(bill);
            body.addView(Ui.spacer(this, 8));
        }
        // Both total views start empty; the refresh at the end of onCreate fills them.
        tvTotals = Ui.tv(this, "", 14, Ui.INK, false);
        body.addView(tvTotals);
        tvTotal = Ui.tv(this, "", 17, Ui.GREEN, true);
        body.addView(tvTotal);
        body.addView(Ui.spacer(this, 8));

        LinearLayout cust = Ui.card(this);
        tvCustomer = Ui.tv(this, "", 15, Ui.INK, true);
        cust.addView(tvCustomer);
        Button pick = Ui.btn(this, "👤 " + Lang.t(this, "select_customer"), false);
        pick.setOnClickListener(v -> pickCustomer());
        cust.addView(pick, Ui.matchWrap(4));
        body.addView(cust);
        body.addView(Ui.spacer(this, 8));

        body.addView(Ui.tv(this, Lang.t(this, "payment_method"), 14, Ui.MUTED, true));
        // Preselects the first configured payment method, so a sale always carries one even if no
        // chip is tapped.
        method[0] = Prefs.getPaymentMethods(this).get(0);
        body.addView(Ui.methodChips(this, method));
        // Left empty, the whole total counts as paid.
        etPaid = Ui.etNum(this, Lang.t(this, "co_paid_amount"));
        // The null runnable means typing here only reruns refresh, keeping the due/change line
        // current.
        etPaid.addTextChangedListener(watcher(null));
        body.addView(etPaid, Ui.matchWrap(4));
        tvDue = Ui.tv(this, "", 15, Ui.RED, true);
        body.addView(tvDue);

        // Installment needs the shop's installment feature and the owner not hiding it.
        if (visible.contains(CheckoutOptions.KEY_INSTALLMENT) && Prefs.isInstallmentEnabled(this)) {
            LinearLayout inst = Ui.card(this);
            cbInstallment = new CheckBox(this);
            Ui.styleCheckBox(this, cbInstallment);
            cbInstallment.setText("💳 " + Lang.t(this, "installment_sale"));
            inst.addView(cbInstallment);
            etInstCount = Ui.etNum(this, Lang.t(this, "co_inst_count"));
            etInstDays = Ui.etNum(this, Lang.t(this, "co_inst_interval_days"));
            inst.addView(etInstCount);
            inst.addView(etInstDays);
            // Both fields stay hidden until the box is ticked, and pay() ignores them while it is
            // unticked.
            etInstCount.setVisibility(View.GONE);
            etInstDays.setVisibility(View.GONE);
            cbInstallment.setOnCheckedChangeListener((b, on) -> {
                etInstCount.setVisibility(on ? View.VISIBLE : View.GONE);
                etInstDays.setVisibility(on ? View.VISIBLE : View.GONE);
            });
            body.addView(Ui.spacer(this, 8));
            body.addView(inst);
        }

        Button pay = Ui.btn(this, "✅ " + Lang.t(this, "co_pay_btn"), true);
        pay.setTag("guide:checkout_pay");
        pay.setOnClickListener(this::pay);
        body.addView(pay, Ui.matchWrap(8));

        showCustomer();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any failure of the guided tour is swallowed, so a tour problem cannot stop checkout from
        // opening.
        try { GuideHost.maybeShow(this); } catch (Throwable ignored) { }
    }

    private void readSnapshot() {
        JSONObject snap;
        // A missing or malformed extra throws here. It is caught and leaves an empty snapshot, so
        // lines fall back to PosCart's items.
        try { snap = new JSONObject(getIntent().getStringExtra("checkout_snapshot")); }
        catch (Throwable t) { snap = new JSONObject(); }
        JSONArray arr = snap.optJSONArray("items");
        // The null check sits in the loop condition, so a snapshot without "items" simply adds
        // nothing.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            PosCart.Item it = new PosCart.Item();
            it.productId = o.optLong("product_id", 0);
            it.variantId = o.optLong("variant_id", 0);
            it.variantName = o.optString("variant_name", "");
            it.name = o.optString("name", "");
            // A line missing qty counts as 1, and one missing price counts as 0.
            it.qty = o.optDouble("qty", 1);
            it.price = o.optDouble("price", 0);
            it.open = o.optBoolean("open", false);
            it.warranty = o.optInt("warranty_months", 0);
            it.manual = o.optBoolean("manual", false);
            it.key = o.optString("key", "");
            lines.add(it);
        }
        if (lines.isEmpty()) lines.addAll(PosCart.ITEMS);
        customerId = snap.optLong("customer_id", 0);
        newCustomerName = snap.optString("new_customer_name", "").trim();
        newCustomerMobile = snap.optString("new_customer_mobile", "").trim();
        // A positive id whose row is not in LocalDb falls back to newCustomerName for the shown
        // name.
        JSONObject c = customerId > 0 ? LocalDb.get(this).getCustomer(customerId) : null;
        customerName = c != null ? c.optString("name", "") : newCustomerName;
    }

    /** An amount field plus a ৳/% toggle for the bill discount (disc) or VAT, kept in PosCart. */
    private View billRow(String label, boolean disc) {
        LinearLayout row = Ui.row(this);
        EditText et = Ui.etNum(this, label);
        // The field starts from the current PosCart value, so edits made earlier on the cart
        // screen carry over.
        et.setText(Ui.num(disc ? PosCart.discountRaw : PosCart.taxRaw));
        et.addTextChangedListener(watcher(() -> {
            // Empty or unparsable text counts as 0, which removes the discount or VAT.
            double v = Ui.parseDouble(et.getText().toString(), 0);
            if (disc) PosCart.discountRaw = v; else PosCart.taxRaw = v;
        }));
        // Zero width with weight 1 lets the field take all the row space the toggle leaves.
        row.addView(et, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        boolean pct = disc ? PosCart.discountPct : PosCart.taxPct;
        Button mode = Ui.btn(this, pct ? "%" : "\u09f3", false);
        mode.setOnClickListener(v -> {
            // The assignment inside the ternary flips the PosCart flag and yields its new value.
            // For example, discountPct false becomes true and the label turns to "%". refresh then
            // recomputes with the new mode.
            boolean now = disc ? (PosCart.discountPct = !PosCart.discountPct) : (PosCart.taxPct = !PosCart.taxPct);
            mode.setText(now ? "%" : "\u09f3");
            refresh();
        });
        row.addView(mode);
        return row;
    }

    /**
     * r runs before refresh, so PosCart already holds the new value when totals are recomputed.
     */
    private TextWatcher watcher(Runnable r) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                if (r != null) r.run();
                refresh();
            }
            @Override public void afterTextChanged(Editable e) { }
        };
    }

    /**
     * {subtotal, discount, tax, total}, worked out as the cart screen does (a hidden discount
     * counts as 0, a hidden VAT applies the store rate), plus the ticket's delivery charge less
     * its delivery discount, as TicketBill.netTotalOf does.
     */
    private double[] totals() {
        // The subtotal is the rounded sum of price times qty; for example, 12.5×3 plus 10×1 gives
        // 47.5.
        double sub = 0;
        for (PosCart.Item it : lines) sub += it.price * it.qty;
        sub = CartEdit.round2(sub);
        // The discount is taken first and VAT is computed on what remains. For example, a subtotal
        // of 100 with a discount of 10 passes 90 as the VAT base.
        double disc = CheckoutOptions.discountAmount(sub, PosCart.discountRaw, PosCart.discountPct, hideDiscount);
        double tax = Prefs.isTaxEnabled(this)
                ? CheckoutOptions.taxAmount(sub - disc, PosCart.taxRaw, PosCart.taxPct, hideTax,
                        true, Prefs.getTaxValue(this), "percent".equals(Prefs.getTaxMode(this)))
                : 0;
        // Delivery is added after the gross total, then the whole is rounded; for example, a gross
        // of 94.5 with charge 60 and delivery discount 10 gives 144.5.
        double total = CartEdit.round2(CheckoutOptions.grossTotal(sub, disc, tax)
                + PosCart.ticketDeliveryCharge - PosCart.ticketDeliveryDiscount);
        return new double[]{sub, disc, tax, total};
    }

    /** The typed paid amount, the total when the field is empty, or -1 when it does not parse. */
    private double given(double total) {
        String s = etPaid.getText().toString().trim();
        return s.isEmpty() ? total : Ui.parseDouble(s, -1);
    }

    private void refresh() {
        // refresh can be reached before onCreate has built the total views, so it returns until
        // tvDue exists.
        if (tvDue == null) return;
        double[] t = totals();
        StringBuilder sb = new StringBuilder(Lang.t(this, "subtotal")).append(": ").append(Ui.money(t[0]));
        if (t[1] > 0) sb.append("\n").append(Lang.t(this, "discount_lbl")).append(": ").append(Ui.money(t[1]));
        if (t[2] > 0) sb.append("\n").append(Lang.t(this, "tax_vat")).append(": ").append(Ui.money(t[2]));
        if (PosCart.ticketDeliveryCharge > 0) sb.append("\n").append(Lang.t(this, "delivery_charge_lbl"))
                .append(": ").append(Ui.money(PosCart.ticketDeliveryCharge));
        tvTotals.setText(sb.toString());
        tvTotal.setText(Lang.t(this, "total_lbl") + ": " + Ui.money(t[3]));
        // With a total of 150: 100 given shows a due of 50, 200 shows change of 50, and 150 or an
        // unparsable -1 shows nothing.
        double g = given(t[3]);
        String due = "";
        if (g >= 0 && g < t[3]) due = Lang.t(this, "rc_due") + " " + Ui.money(CartEdit.round2(t[3] - g));
        else if (g > t[3]) due = Lang.t(this, "rc_change") + " " + Ui.money(CartEdit.round2(g - t[3]));
        tvDue.setText(due);
    }

    private void showCustomer() {
        tvCustomer.setText(Lang.t(this, "rc_customer")
                + (customerName.isEmpty() ? Lang.t(this, "walk_in") : customerName));
    }

    private void pickCustomer() {
        Pickers.showCustomerPicker(this, (id, name) -> {
            customerId = id;
            customerName = name == null ? "" : name;
            // Picking a stored customer clears newCustomerName. A name picked without a positive
            // id is kept as a new customer's name. The mobile is always reset.
            newCustomerName = id > 0 ? "" : customerName;
            newCustomerMobile = "";
            showCustomer();
        });
    }

    /** Validates, records the sale, opens its receipt and closes with RESULT_OK. */
    private void pay(View btn) {
        // A sale needs at least one line, whether it came from the snapshot or from PosCart.
        if (lines.isEmpty()) { toastLong(Lang.t(this, "add_cart_first")); return; }
        double[] t = totals();
        double total = t[3];
        double given = given(total);
        if (given < 0) { toastLong(Lang.t(this, "amt_write_correct")); return; }
        // paid is capped at the total. With a total of 150, 200 given becomes paid 150 and due 0,
        // with 200 sent as tendered. 100 given becomes paid 100 and due 50.
        double paid = Math.min(given, total), due = CartEdit.round2(total - paid);
        boolean inst = cbInstallment != null && cbInstallment.isChecked();
        int instCount = inst ? Ui.parseInt(etInstCount.getText().toString(), 0) : 0;
        int instDays = inst ? Ui.parseInt(etInstDays.getText().toString(), 0) : 0;
        // An installment plan needs something owed and positive count and interval. An empty field
        // parses to 0 and is rejected.
        if (inst && (due <= 0 || instCount <= 0 || instDays <= 0)) {
            toastLong(Lang.t(this, "co_installment_invalid")); return;
        }
        // A due (and so an installment plan) is owed by a customer.
        if (due > 0 && customerId <= 0 && newCustomerName.isEmpty()) {
            // The picker opens right after the message, so the cashier can attach a customer and
            // press pay again.
            toastLong(Lang.t(this, "co_due_needs_customer")); pickCustomer(); return;
        }
        // Disabled before anything is recorded, so a second tap cannot queue a second sale. The
        // activity finishes at the end of this method.
        btn.setEnabled(false);

        LocalDb db = LocalDb.get(this);
        JSONObject cust = customerId > 0 ? db.getCustomer(customerId) : null;
        boolean named = customerId > 0 || !newCustomerName.isEmpty();
        // Only a stored customer earns points; a new or walk-in customer earns none.
        int points = customerId > 0 ? Prefs.pointsEarnedFor(this, total) : 0;
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        boolean warranty = Prefs.isWarrantyEnabled(this);
        JSONObject payload = new JSONObject(), receipt = new JSONObject(), sale = new JSONObject();
        try {
            JSONArray items = new JSONArray(), rItems = new JSONArray();
            for (PosCart.Item it : lines) {
                // Manual lines carry no warranty. Other lines get the months WarrantyGate allows
                // for the shop's warranty setting.
                int wm = it.manual ? 0 : WarrantyGate.appliedWarranty(warranty, it.warranty);
                // The payload items carry product and variant ids for the server. The receipt
                // items below carry only what is printed.
                JSONObject o = it.manual ? ManualLine.saleItem(it.name, it.price, it.qty) : new JSONObject();
                if (!it.manual) {
                    o.put("product_id", it.productId);
                    if (it.variantId > 0) o.put("variant_id", it.variantId);
                    o.put("name", it.displayName());
                    o.put("qty", it.qty);
                    o.put("price", it.price);
                    o.put("warranty_months", wm);
                }
                items.put(o);
                JSONObject r = new JSONObject();
                r.put("name", it.displayName());
                r.put("qty", it.qty);
                r.put("price", it.price);
                r.put("line_total", CartEdit.round2(it.price * it.qty));
                r.put("warranty_months", wm);
                rItems.put(r);
            }
            payload.put("items", items);
            payload.put("customer_id", customerId);
            // When a stored id is sent, the new-customer fields are blanked, so the server gets
            // either an id or a new name, not both.
            payload.put("new_customer_name", customerId > 0 ? "" : newCustomerName);
            payload.put("new_customer_mobile", customerId > 0 ? "" : newCustomerMobile);
            payload.put("subtotal", t[0]);
            payload.put("discount", t[1]);
            payload.put("tax_amount", t[2]);
            payload.put("delivery_charge", PosCart.ticketDeliveryCharge);
            payload.put("delivery_discount", PosCart.ticketDeliveryDiscount);
            payload.put("total", total);
            payload.put("paid", paid);
            payload.put("due", due);
            // tendered is included only when more than the total was handed over, so change can be
            // worked out from it.
            if (given > total) payload.put("tendered", given);
            payload.put("payment_method", method[0]);
            payload.put("ticket_id", PosCart.ticketId);
            payload.put("ticket_uuid", PosCart.ticketUuid);
            payload.put("order_type", PosCart.orderType);
            payload.put("table_no", PosCart.tableNo);
            payload.put("token_no", PosCart.tokenNo);
            payload.put("note", PosCart.orderNote);
            payload.put("sale_date", date);
            if (inst) {
                JSONObject plan = new JSONObject();
                plan.put("installments_count", instCount);
                plan.put("interval_days", instDays);
                payload.put("installment", plan);
            }

            JSONObject shop = db.getMetaJson("shop_json");
            // Prefers the shop cached in LocalDb meta and falls back to the one kept in Prefs.
            receipt.put("shop", shop != null ? shop : Prefs.getShop(this));
            // Same footer rule as the ticket bill: the default text only without cached settings.
            JSONObject settings = db.getMetaJson("settings_json");
            String footer = settings == null ? ReceiptImage.FOOTER_DEFAULT_BN : settings.optString("print_footer", "");
            receipt.put("footer", footer);
            receipt.put("footer_is_default", ReceiptImage.FOOTER_DEFAULT_BN.equals(footer));
            receipt.put("items", rItems);
            sale.put("id", 0);
            // Provisional memo after the highest known one; SyncEngine writes the server's memo_no
            // into this receipt once the sale is pushed.
            sale.put("memo_no", MemoNo.nextProvisional(db.getMetaLong(
                    MemoNo.metaKey(Prefs.getShop(this).optLong("id", 0)), 0)));
            sale.put("date", date);
            // Without a chosen customer, the receipt falls back to the ticket's customer name and
            // phone.
            sale.put("customer_name", named ? customerName : PosCart.ticketCustomerName);
            sale.put("customer_mobile", !named ? PosCart.ticketCustomerPhone
                    : cust != null ? cust.optString("mobile", "") : newCustomerMobile);
            sale.put("seller_name", Prefs.getUser(this).optString("name", ""));
            sale.put("token_no", PosCart.tokenNo);
            sale.put("order_type", PosCart.orderType);
            sale.put("table_no", PosCart.tableNo);
            sale.put("note", PosCart.orderNote);
            sale.put("subtotal", t[0]);
            sale.put("discount", t[1]);
            sale.put("tax_amount", t[2]);
            if (PosCart.ticketDeliveryCharge > 0) sale.put("delivery_charge", PosCart.ticketDeliveryCharge);
            sale.put("total", total);
            if (given > total) sale.put("tendered", given);
            sale.put("paid", paid);
            sale.put("due", due);
            sale.put("payment_method", method[0]);
            if (points > 0) {
                sale.put("points_earned", points);
                // The printed balance is the cached balance plus this sale's points, since the
                // server has not seen the sale yet.
                sale.put("points_balance", (cust == null ? 0 : cust.optInt("points_balance", 0)) + points);
            }
            receipt.put("sale", sale);
        } catch (Throwable ignored) { }

        // The sync round that enqueueAndKick starts marks the local sale synced by this ref, so
        // the row is written before that round can reach the database.
        synchronized (db) {
            // enqueueAndKick returns the client_ref that ties the queued op to the local_sales row
            // written next.
            String ref = SyncEngine.enqueueAndKick(this, "sale_create", payload,
                    Lang.t(this, "co_sale_summary") + Ui.money(total));
            db.insertLocalSale(ref, receipt.toString(), total);
        }
        // The cached stock is lowered per line: variant stock when a variant is set, otherwise
        // product stock. Manual lines and lines without a product id are skipped.
        for (PosCart.Item it : lines) {
            if (it.manual) continue;
            if (it.variantId > 0) db.adjustVariantStock(it.variantId, -it.qty);
            else if (it.productId > 0) db.adjustStock(it.productId, -it.qty);
        }
        if (points > 0) db.adjustCustomerPoints(customerId, points);
        // The sold ticket must not be pushed or listed again.
        if (!PosCart.ticketUuid.isEmpty()) db.deleteLocalTicket(PosCart.ticketUuid);
        // Every PosCart value this sale needs, including ticketUuid, has already been read above,
        // before the cart and ticket are cleared.
        PosCart.clear();
        PosCart.clearTicket();

        // The receipt goes as a JSON string. The from_pos flag lets ReceiptActivity apply the
        // auto-print settings.
        Intent r = new Intent(this, ReceiptActivity.class);
        r.putExtra(ReceiptActivity.EXTRA_RECEIPT, receipt.toString());
        r.putExtra(ReceiptActivity.EXTRA_FROM_POS, true);
        startActivity(r);
        // RESULT_OK tells the opener that the sale was recorded, so it can react when this screen
        // closes.
        setResult(RESULT_OK);
        finish();
    }
}
