/*
 * Builds the cart screen from the shared PosCart state: one card per item with qty, price,
 * warranty and note editing, an optional discount and VAT card, a live total line, and Save/Charge
 * buttons that depend on the user's role. Every edit writes straight into PosCart.ITEMS or
 * PosCart's bill fields and then calls renderCart or refreshTotal, which rebuild the views from
 * that state instead of patching them. onResume re-applies the tax default, the bill fields, the
 * action row and the item list, so changes made on other screens show up here. Checkout receives a
 * JSON snapshot of the items. A successful save or checkout passes RESULT_OK back and closes this
 * screen.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cart screen: item rows with qty/price/warranty/note editing, bill-level
 * discount and tax inputs, a live total and the save/charge actions.
 */
public class CartActivity extends BaseActivity {

    /**
     * These request codes are how onActivityResult tells a Save Ticket result from a Checkout
     * result, so the two must differ.
     */
    private static final int REQ_CHECKOUT = 3501;
    private static final int REQ_SAVE = 3502;

    /**
     * Points at the static PosCart.ITEMS list rather than a copy, so rows removed or edited here
     * change the shared cart directly.
     */
    private final List<PosCart.Item> cart = PosCart.ITEMS;
    /**
     * Emptied and refilled on every renderCart call.
     */
    private LinearLayout cartBox;
    /**
     * Emptied and refilled by buildActionButtons.
     */
    private LinearLayout actionBox;

    // Bill-level discount/tax inputs (synced to PosCart values).
    private EditText etDiscount;
    /**
     * Stays null when its section is hidden; syncBillFields and styleToggle both check for null
     * before touching these views.
     */
    private EditText etTax;
    // Pct/\u09f3 toggle buttons (primary style when active, secondary when not).
    private Button btnDiscTaka, btnDiscPct, btnTaxTaka, btnTaxPct;
    /**
     * Created only after syncBillFields has run in onCreate, so refreshTotal must tolerate it
     * being null.
     */
    private TextView tvTotal;
    // Checkout sections hidden by the owner are hidden here too.
    private boolean hideDiscount = false, hideTax = false, showTax = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaffold("🧺 " + Lang.t(this, "cart"), true, true);
        // When editing a saved ticket, show which one.
        if (PosCart.ticketId > 0 || !PosCart.ticketName.isEmpty()) {
            // Falls back to "#" plus the id when the ticket has an id but no name.
            String tn = PosCart.ticketName.isEmpty()
                    ? ("#" + PosCart.ticketId) : PosCart.ticketName;
            body.addView(Ui.tv(this, "🎫 " + Lang.t(this, "ticket_of")
                              + ": " + tn, 14, Ui.GREEN, true));
            body.addView(Ui.spacer(this, 8));
        }

        cartBox = new LinearLayout(this);
        cartBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(cartBox);

        // Read once here. The discount/VAT card is not rebuilt in onResume, so a change to these
        // options only shows when the screen is created again.
        Set<String> hidden = Prefs.getHiddenCheckoutOptions(this);
        hideDiscount = CheckoutOptions.isHiddenByOwner("co_discount", hidden);
        hideTax = CheckoutOptions.isHiddenByOwner("co_tax", hidden);
        // VAT needs both the owner's permission and tax enabled in the store settings, whereas
        // discount only needs the owner's permission.
        showTax = !hideTax && Prefs.isTaxEnabled(this);
        // Seed the VAT field from the store's saved tax setting.
        ensureTaxDefault();
        // The discount + VAT card is omitted when both are hidden/disabled.
        if (!hideDiscount || showTax) {
            LinearLayout bill = Ui.card(this);
            if (!hideDiscount) {
            bill.addView(Ui.tv(this, Lang.t(this, "discount_lbl"), 14, Ui.MUTED, true));
            LinearLayout discRow = Ui.row(this);
            etDiscount = Ui.etNum(this, Lang.t(this, "discount_lbl"));
            // billWatcher(true) routes edits to PosCart.discountRaw; the false variant below
            // routes them to taxRaw.
            etDiscount.addTextChangedListener(billWatcher(true));
            discRow.addView(etDiscount,
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            // The active flag passed here is only a starting style. syncBillFields calls
            // refreshToggles, which restyles both buttons from PosCart.discountPct.
            btnDiscTaka = toggleBtn("\u09f3", true, v -> { PosCart.discountPct = false; refreshToggles(); refreshTotal(); });
            btnDiscPct = toggleBtn("%", false, v -> { PosCart.discountPct = true; refreshToggles(); refreshTotal(); });
            discRow.addView(btnDiscTaka, toggleLp());
            discRow.addView(btnDiscPct, toggleLp());
            bill.addView(discRow);
            bill.addView(Ui.spacer(this, 8));
            }
            if (showTax) {
                bill.addView(Ui.tv(this, Lang.t(this, "tax_vat"), 14, Ui.MUTED, true));
                LinearLayout taxRow = Ui.row(this);
                etTax = Ui.etNum(this, Lang.t(this, "tax_vat"));
                etTax.addTextChangedListener(billWatcher(false));
                taxRow.addView(etTax,
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                btnTaxTaka = toggleBtn("\u09f3", true, v -> { PosCart.taxPct = false; refreshToggles(); refreshTotal(); });
                btnTaxPct = toggleBtn("%", false, v -> { PosCart.taxPct = true; refreshToggles(); refreshTotal(); });
                taxRow.addView(btnTaxTaka, toggleLp());
                taxRow.addView(btnTaxPct, toggleLp());
                bill.addView(taxRow);
            }
            body.addView(bill);
            body.addView(Ui.spacer(this, 8));
        }
        // Runs after the inputs exist but before tvTotal is created. Any setText here fires
        // billWatcher, whose refreshTotal returns early, so the first real total comes from
        // renderCart at the end of onCreate.
        syncBillFields();

        // Live grand total = subtotal \u2212 discount + tax.
        tvTotal = Ui.tv(this, "", 17, Ui.GREEN, true);
        body.addView(tvTotal);
        body.addView(Ui.spacer(this, 8));

        // Action buttons \u2014 layout depends on role/features.
        actionBox = new LinearLayout(this);
        actionBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(actionBox);
        // Fills actionBox, which has just been added to body, so the buttons sit between the total
        // and the Clear button.
        buildActionButtons();

        Button btnClear = Ui.btnDanger(this, "🗑️ " + Lang.t(this, "clear_all"));
        btnClear.setOnClickListener(v -> confirmClearAll());
        body.addView(btnClear, Ui.matchWrap(4));

        // renderCart ends with refreshTotal, so this call also paints the first total.
        renderCart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so these steps repeat on first launch. That
        // does no harm because ensureTaxDefault is gated by taxSet and syncBillFields only writes
        // text that differs.
        ensureTaxDefault();
        syncBillFields();
        // Permissions/features may have changed; rebuild the action row too.
        buildActionButtons();
        renderCart();
        try { GuideHost.maybeShow(this); } catch (Throwable ignored) { }
    }

    /**
     * Action row, gated by role/feature; the layout choice comes from
     * ChargeGate.cartLayout().
     */
    private void buildActionButtons() {
        // Returns quietly if actionBox has not been created yet.
        if (actionBox == null) {
            return;
        }
        // Clearing first keeps repeated calls from onResume and onActivityResult from stacking
        // duplicate rows.
        actionBox.removeAllViews();
        // Charge is allowed with the charge permission, or with the sales
        // permission when distribution is enabled.
        boolean canCharge = Prefs.hasPerm(this, "charge")
                || Prefs.isDistributionEnabled(this) && Prefs.hasPerm(this, "sales");
        // canCharge above means charge, or sales together with distribution, because && binds
        // tighter than ||.
        boolean restaurant = Prefs.isRestaurantEnabled(this);
        // The codes handled below are: 1 for a Save+Charge row, 2 for Save alone, 3 for the
        // no-permission note, and any other value for Charge alone.
        int layout = ChargeGate.cartLayout(restaurant, canCharge);
        if (layout == 1) {
            // Save on the left, Charge on the right.
            LinearLayout row = Ui.row(this);
            Button btnSave = Ui.btn(this, Lang.t(this, "save"), false);
            btnSave.setOnClickListener(v -> openSavePage());
            row.addView(btnSave, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            Button btnCharge = Ui.btn(this, Lang.t(this, "charge_btn"), true);
            btnCharge.setTag("guide:cart_charge");
            btnCharge.setOnClickListener(v -> openCheckout());
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // Puts an 8dp gap between Save and Charge; both take equal width through weight 1.
            clp.setMargins(Ui.dp(this, 8), 0, 0, 0);
            row.addView(btnCharge, clp);
            actionBox.addView(row, Ui.matchWrap(4));
            return;
        }
        if (layout == 2) {
            // A lone Save button.
            Button btnSave = Ui.btn(this, Lang.t(this, "save"), true);
            btnSave.setOnClickListener(v -> openSavePage());
            actionBox.addView(btnSave, Ui.matchWrap(4));
            return;
        }
        if (layout == 3) {
            // No charge permission: only a note.
            actionBox.addView(Ui.tv(this,
                    Lang.t(this, "charge_no_permission"),
                    14, Ui.MUTED, false));
            return;
        }
        // Otherwise: Charge alone.
        Button btnCharge = Ui.btn(this, Lang.t(this, "charge_btn"), true);
        btnCharge.setTag("guide:cart_charge");
        btnCharge.setOnClickListener(v -> openCheckout());
        actionBox.addView(btnCharge, Ui.matchWrap(4));
    }

    // ====== Render ======

    private void renderCart() {
        // The whole list is rebuilt on every change. Each card's listeners capture their own Item,
        // so no view positions need to stay in step with the list.
        cartBox.removeAllViews();
        // There is no early return here: with an empty cart the loop simply does nothing, and the
        // total and badge still refresh.
        if (cart.isEmpty()) {
            cartBox.addView(Ui.tv(this, Lang.t(this, "cart_empty_hint_tap"),
                    14, Ui.MUTED, false));
        }
        for (PosCart.Item ci : cart) {
            LinearLayout card = Ui.card(this);
            if (ci.manual) {
                card.addView(Ui.tv(this, "✎ " + Lang.t(this, "manual_badge"),
                        12, Ui.MUTED, true));
            }

            // Name
            LinearLayout topRow = Ui.row(this);
            TextView tvName = Ui.tv(this, ci.displayName(), 14, Ui.INK, true);
            tvName.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            topRow.addView(tvName);

            Button btnMinus = Ui.btn(this, "−", false);
            btnMinus.setOnClickListener(v -> {
                // Steps down by one whole unit. A qty of 1 becomes 0 and a qty of 0.5 becomes
                // -0.5, and both are then removed by the check below.
                ci.qty = CartEdit.round2(ci.qty - 1);
                if (ci.qty <= 0) {
                    // Removing inside the click handler is fine because the for-each loop over
                    // cart has already finished; renderCart then rebuilds from the shorter list.
                    cart.remove(ci);
                }
                renderCart();
            });
            topRow.addView(btnMinus);

            // Qty box: tap opens the qty dialog; OK repaints the cart.
            TextView tvq = CartEditUi.fieldText(this, Ui.num(ci.qty), 15, true);
            tvq.setMinWidth(Ui.dp(this, 52));
            // After the qty dialog's OK, the callback repaints everything, including the total.
            tvq.setOnClickListener(v -> CartEditUi.promptQty(this, ci, () -> renderCart()));
            topRow.addView(tvq);

            Button btnPlus = Ui.btn(this, "+", false);
            btnPlus.setOnClickListener(v -> {
                // For open rows the check uses PosCart.qtyFor for this product and variant plus
                // one; other rows only check their own qty plus one. For example, qty 4 with stock
                // 5 gives next 5, which is allowed, while qty 5 gives 6, which is blocked with a
                // toast.
                double next = ci.open ? PosCart.qtyFor(ci.productId, ci.variantId) + 1 : ci.qty + 1;
                // Rounding first keeps fractional quantities such as 4.3 + 1 from slipping past
                // the stock check through floating-point drift.
                if (CartEdit.round2(next) > ci.stock) {
                    toastLong(Lang.t(this, "pos_stock_limit"));
                    return;
                }
                // The increment always applies to this row's own qty, even when the check above
                // used the combined figure.
                ci.qty = CartEdit.round2(ci.qty + 1);
                renderCart();
            });
            topRow.addView(btnPlus);

            card.addView(topRow);

            // Per-row note as a one-line summary (omitted when empty).
            if (ci.note != null && !ci.note.trim().isEmpty()) {
                card.addView(Ui.tv(this, "📝 " + ci.note.trim(), 12, Ui.MUTED, false));
            }

            // Price row: tap the price to edit it.
            LinearLayout priceRow = Ui.row(this);
            TextView tvLine = CartEditUi.fieldText(this, Ui.num(ci.price), 15, false);
            // A tap opens the price dialog, and its callback repaints the cart so the total
            // follows the new price.
            tvLine.setOnClickListener(v -> CartEditUi.promptPrice(this, ci, () -> renderCart()));
            priceRow.addView(tvLine, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            // Warranty months input + per-item note button
            EditText etWarranty = Ui.etNum(this,
                    Lang.t(this, "warranty_months_lbl"));
            // The value is set before the watcher is attached, so filling the field does not write
            // back into ci.warranty.
            etWarranty.setText(String.valueOf(ci.warranty));
            // Every keystroke updates ci.warranty immediately. There is no save step, and the
            // value goes into the checkout snapshot as warranty_months.
            etWarranty.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Uses 0 as the fallback value passed to Ui.parseInt.
                    ci.warranty = Ui.parseInt(s.toString(), 0);
                }
                @Override public void afterTextChanged(Editable s) { }
            });
            LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            elp.setMargins(Ui.dp(this, 8), 0, 0, 0);
            // Hidden for manual rows or when warranty is disabled.
            if (ci.manual || !Prefs.isWarrantyEnabled(this)) {
                // The field is only hidden with GONE: it stays in the row with its watcher
                // attached, and ci.warranty keeps whatever value it already had.
                etWarranty.setVisibility(android.view.View.GONE);
            }
            priceRow.addView(etWarranty, elp);

            Button btnNote = Ui.btn(this, Lang.t(this, "add_note"), false);
            btnNote.setTextSize(12);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            nlp.setMargins(Ui.dp(this, 8), 0, 0, 0);
            btnNote.setLayoutParams(nlp);
            btnNote.setOnClickListener(v -> promptItemNote(ci));
            priceRow.addView(btnNote);

            card.addView(priceRow);

            // Long-press the row \u2192 same note popup.
            card.setOnLongClickListener(v -> {
                promptItemNote(ci);
                // Returning true consumes the long-press, so no ordinary click fires after it.
                return true;
            });

            cartBox.addView(card);
            cartBox.addView(Ui.spacer(this, 6));
        }
        // Refreshing after the rebuild keeps the total in step with rows added, removed or
        // repriced above.
        refreshTotal();
        refreshCartBadge();
    }

    // ======================================================================
    //  Default VAT from the store's tax settings
    // ======================================================================

    /**
     * Seed the cart's tax value and mode from the store's saved tax
     * settings, once per cart.
     */
    private void ensureTaxDefault() {
        // taxSet makes this seed run once per cart, so later onResume calls never overwrite a VAT
        // value or mode the user typed. When tax is disabled nothing is seeded and taxSet stays
        // false, so enabling tax later still seeds.
        if (!PosCart.taxSet && Prefs.isTaxEnabled(this)) {
            PosCart.taxRaw = Prefs.getTaxValue(this);
            // Any saved mode other than "percent" selects the fixed-amount mode.
            PosCart.taxPct = "percent".equals(Prefs.getTaxMode(this));
            PosCart.taxSet = true;
        }
    }

    // ======================================================================
    //  Bill discount/tax inputs + live grand total
    //  discountRaw/taxRaw are shared through PosCart; discount applies on
    //  the subtotal, tax on the discounted base.
    // ======================================================================

    private void syncBillFields() {
        if (etDiscount != null) {
            String s = fmtNum(PosCart.discountRaw);
            // Comparing first avoids a setText when the text already matches; setText would fire
            // billWatcher and refreshTotal again for no change.
            if (!etDiscount.getText().toString().equals(s)) {
                etDiscount.setText(s);
            }
        }
        if (etTax != null) {
            String s = fmtNum(PosCart.taxRaw);
            if (!etTax.getText().toString().equals(s)) {
                etTax.setText(s);
            }
        }
        // Restyles the mode buttons, because PosCart's pct flags may have changed on another
        // screen.
        refreshToggles();
    }

    private static String fmtNum(double v) {
        // Whole numbers drop the fraction and others keep it, so 5.0 shows as "5" and 2.5 as
        // "2.5".
        return (v == Math.rint(v)) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** Stores the typed discount or tax value in PosCart and repaints the total. */
    private TextWatcher billWatcher(final boolean disc) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // An empty or unparseable field stores 0, so clearing the input removes that
                // discount or tax from the total.
                double v = Ui.parseDouble(s == null ? "" : s.toString(), 0.0);
                if (disc) {
                    PosCart.discountRaw = v;
                } else {
                    PosCart.taxRaw = v;
                }
                refreshTotal();
            }
            @Override public void afterTextChanged(Editable s) { }
        };
    }

    private void refreshTotal() {
        // Needed because the watchers can fire during onCreate before tvTotal exists.
        if (tvTotal == null) {
            return;
        }
        double subtotal = 0;
        for (PosCart.Item it : cart) {
            // For example, price 120 × qty 2 plus price 35.5 × qty 1 gives a subtotal of 275.5.
            subtotal += it.price * it.qty;
        }
        // Rounded before it feeds both the discount and the tax base, so both work from the same
        // cent value.
        subtotal = CartEdit.round2(subtotal);
        // A hidden section's value never reaches the displayed total.
        double discAmt = CheckoutOptions.discountAmount(subtotal, PosCart.discountRaw,
                PosCart.discountPct, hideDiscount);
        // Tax is charged on the discounted base: a subtotal of 275.5 with discAmt 25.5 gives a
        // base of 250. When tax is off in the store settings, taxAmt is 0 whatever value taxRaw
        // still holds.
        double taxAmt = Prefs.isTaxEnabled(this)
                ? CheckoutOptions.taxAmount(subtotal - discAmt,
                        PosCart.taxRaw, PosCart.taxPct, hideTax,
                        Prefs.isTaxEnabled(this), Prefs.getTaxValue(this),
                        "percent".equals(Prefs.getTaxMode(this)))
                : 0;
        // Writes the same result the user sees before checkout.
        double grand = CheckoutOptions.grossTotal(subtotal, discAmt, taxAmt);
        tvTotal.setText(Lang.t(this, "total_lbl") + ": " + Ui.money(grand));
    }

    private Button toggleBtn(String text, boolean active, View.OnClickListener l) {
        Button b = Ui.btn(this, text, active);
        b.setTextSize(14);
        b.setOnClickListener(l);
        return b;
    }

    private LinearLayout.LayoutParams toggleLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 6), 0, 0, 0);
        return lp;
    }

    /** Styles the active mode button as primary, the inactive one as secondary. */
    private void refreshToggles() {
        // styleToggle skips null buttons, so a hidden discount or VAT section is simply ignored.
        styleToggle(btnDiscTaka, !PosCart.discountPct);
        styleToggle(btnDiscPct, PosCart.discountPct);
        styleToggle(btnTaxTaka, !PosCart.taxPct);
        styleToggle(btnTaxPct, PosCart.taxPct);
    }

    private void styleToggle(Button b, boolean active) {
        if (b == null) {
            return;
        }
        if (active) {
            Ui.stylePrimaryButton(this, b);
        } else {
            Ui.styleSecondaryButton(this, b);
        }
    }

    // ====== Item note ======

    private void promptItemNote(PosCart.Item ci) {
        EditText et = Ui.et(this, Lang.t(this, "item_note_hint"));
        // Pre-fills the dialog with the existing note so the user edits it rather than retyping
        // it.
        if (ci.note != null && !ci.note.isEmpty()) {
            et.setText(ci.note);
        }
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
        wrap.addView(et);
        new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "note_lbl") + " — " + ci.displayName())
                .setView(wrap)
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "save"), (d, w) -> {
                    // The note is trimmed, so saving blank text stores "", which renderCart's
                    // non-empty check leaves undisplayed.
                    ci.note = et.getText().toString().trim();
                    renderCart();
                })
                .show();
    }

    private void confirmClearAll() {
        // An empty cart gets no dialog at all.
        if (cart.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("🗑️ " + Lang.t(this, "clear_all"))
                .setMessage(Lang.t(this, "clear_cart_confirm"))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "confirm"), (d, w) -> {
                    // The ticket link is cleared along with the items, so the ticket banner
                    // condition in onCreate no longer holds.
                    PosCart.clear();
                    PosCart.clearTicket();
                    renderCart();
                    toast(Lang.t(this, "cart_cleared"));
                })
                .show();
    }

    // ====== Checkout ======

    private void openCheckout() {
        if (cart.isEmpty()) {
            toastLong(Lang.t(this, "add_cart_first"));
            return;
        }
        // Open-price rows must have a price > 0.
        for (PosCart.Item ci : cart) {
            // The first open-price row without a positive price blocks checkout, and the toast
            // does not say which row it is.
            if (ci.open && ci.price <= 0) {
                toastLong(Lang.t(this, "price_required"));
                return;
            }
        }
        // Pass a JSON snapshot of the cart to CheckoutActivity.
        try {
            // Only these fields go into the snapshot; the note and stock do not.
            JSONArray arr = new JSONArray();
            for (PosCart.Item ci : cart) {
                JSONObject jo = new JSONObject();
                jo.put("product_id", ci.productId);
                jo.put("variant_id", ci.variantId);
                jo.put("variant_name", ci.variantName);
                jo.put("name", ci.name);
                jo.put("qty", ci.qty);
                jo.put("price", ci.price);
                jo.put("open", ci.open);
                jo.put("warranty_months", ci.warranty);
                jo.put("manual", ci.manual);
                jo.put("key", ci.key);
                arr.put(jo);
            }
            JSONObject snap = new JSONObject();
            snap.put("items", arr);
            // The customer fields start empty: id 0 with a blank new name and mobile.
            snap.put("customer_id", 0);
            snap.put("new_customer_name", "");
            snap.put("new_customer_mobile", "");
            Intent i = new Intent(this, CheckoutActivity.class);
            i.putExtra("checkout_snapshot", snap.toString());
            startActivityForResult(i, REQ_CHECKOUT);
        } catch (Throwable t) {
            // Any failure while building the JSON or starting the activity shows the same
            // add-to-cart-first toast.
            toastLong(Lang.t(this, "add_cart_first"));
        }
    }

    /** Opens the Save Ticket page for a result. */
    private void openSavePage() {
        if (cart.isEmpty()) {
            toastLong(Lang.t(this, "add_cart_first"));
            return;
        }
        // No extras are passed here, unlike checkout, which receives a snapshot.
        startActivityForResult(new Intent(this, SaveTicketActivity.class), REQ_SAVE);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // A successful save or checkout passes RESULT_OK to the caller and closes this screen. A
        // cancelled save rebuilds the action row and the cart, while a cancelled checkout only
        // re-renders the cart.
        if (reqCode == REQ_SAVE && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (reqCode == REQ_SAVE) {
            buildActionButtons();
            renderCart();
        } else if (reqCode == REQ_CHECKOUT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (reqCode == REQ_CHECKOUT) {
            renderCart();
        }
    }
}
