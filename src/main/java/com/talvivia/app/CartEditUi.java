/*
 * Builds the point-of-sale dialogs that edit one cart line's quantity or unit price, or confirm a
 * quantity before an item is added. Each dialog wraps a numeric field with wrap and is created
 * with a null positive-button listener. Its show listener then replaces that button's click
 * handler, so a failed parse shows a toast and leaves the dialog open. Parsing goes to CartEdit or
 * LongPressAdd. On success the edit dialogs change the PosCart.Item they were given, or remove it
 * from PosCart.ITEMS, and then run the Refresh callback so the screen can redraw.
 */
package com.talvivia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Modals de edição de um item do carrinho (qtd, preço) compartilhados pela tela de PDV. */
public final class CartEditUi {

    /**
     * Callback run after a cart item has been changed or removed, so the caller can redraw the
     * cart; every prompt accepts null and then skips it.
     */
    public interface Refresh { void run(); }
    /**
     * Receives the accepted quantity from promptAddQty; this class adds nothing to the cart itself
     * on that path.
     */
    public interface QtyCb { void onQty(double qty); }

    private CartEditUi() {}

    /** Texto em negrito com fundo de cartão arredondado e contorno. */
    public static TextView fieldText(android.app.Activity a, String s, float sp, boolean center) {
        TextView t = new TextView(a);
        // Null text is mapped to an empty string before display.
        t.setText(s == null ? "" : s);
        t.setTextSize(sp);
        t.setTextColor(Ui.INK);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        // With center the text is centered on both axes; otherwise only vertical centering is
        // applied.
        t.setGravity(center ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        // Each call builds its own drawable, so restyling one field's background never touches
        // another.
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setColor(Ui.CARD);
        gd.setCornerRadius(Ui.dp(a, 8));
        gd.setStroke(1, Ui.LINE);
        t.setBackground(gd);
        t.setPadding(Ui.dp(a, 12), Ui.dp(a, 6), Ui.dp(a, 12), Ui.dp(a, 6));
        return t;
    }

    /** Editar a quantidade de um item do carrinho (selecionado pelo objeto). */
    public static void promptQty(Activity a, PosCart.Item it, Refresh r) {
        EditText etq = Ui.etNum(a, Lang.t(a, "cart_qty"));
        // Pre-fills the current quantity and selects it on focus, so typing replaces it outright.
        etq.setText(Ui.num(it.qty));
        etq.setSelectAllOnFocus(true);
        LinearLayout box = wrap(a, etq);

        // The positive button gets a null listener here and its real handler is attached after
        // show, so invalid input does not dismiss the dialog.
        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle(Lang.t(a, "cart_qty") + " — " + it.displayName())
                .setView(box)
                .setNegativeButton(Lang.t(a, "cancel"), null)
                .setPositiveButton(Lang.t(a, "save"), null)
                .create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // For an open item the upper bound comes from PosCart.qtyFor for that product and
            // variant; otherwise the item's own current quantity is passed as the maximum.
            double max = it.open ? PosCart.qtyFor(it.productId, it.variantId) : it.qty;
            CartEdit.QtyResult rr = CartEdit.parseQty(etq.getText().toString(), it.qty, max, it.stock);
            // Status 1 shows the invalid-quantity toast and returns without dismissing, leaving
            // the field for another try.
            if (rr.status == 1) {
                Toast.makeText(a, Lang.t(a, "qty_invalid"), Toast.LENGTH_LONG).show();
                return;
            }
            // Status 3 shows a different message and likewise keeps the dialog open.
            if (rr.status == 3) {
                Toast.makeText(a, Lang.t(a, "ax_cbc6bd96"), Toast.LENGTH_LONG).show();
                return;
            }
            dlg.dismiss();
            // Aplica pelo objeto; status 2 remove o item do carrinho.
            if (rr.status == 2) PosCart.ITEMS.remove(it); else it.qty = rr.qty;
            // Runs after the mutation, so the redrawn cart already reflects the new quantity or
            // the removal.
            if (r != null) r.run();
        }));
        Ui.autoKeyboard(a, dlg, etq);
        dlg.show();
    }

    /** Confirma a quantidade antes de somar o item ao carrinho. */
    public static void promptAddQty(Activity a, String name, double min, double max, QtyCb cb) {
        EditText etq = Ui.etNum(a, Lang.t(a, "cart_qty"));
        // Starts at 1 and is selected on focus, so confirming without typing submits 1.
        etq.setText("1");
        etq.setSelectAllOnFocus(true);
        LinearLayout box = wrap(a, etq);
        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle(Lang.t(a, "add_qty") + " — " + name)
                .setView(box)
                .setNegativeButton(Lang.t(a, "cancel"), null)
                .setPositiveButton(Lang.t(a, "add"), null)
                .create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Bounds come straight from the caller's min and max, and no cart state is read or
            // changed; the parsed quantity only goes to cb.
            CartEdit.QtyResult rr = LongPressAdd.parseAddQty(etq.getText().toString(), min, max);
            if (rr.status == 1) {
                Toast.makeText(a, Lang.t(a, "qty_invalid"), Toast.LENGTH_LONG).show();
                return;
            }
            if (rr.status == 3) {
                Toast.makeText(a, Lang.t(a, "ax_cbc6bd96"), Toast.LENGTH_LONG).show();
                return;
            }
            dlg.dismiss();
            // With a null callback, confirming simply closes the dialog.
            if (cb != null) cb.onQty(rr.qty);
        }));
        Ui.autoKeyboard(a, dlg, etq);
        dlg.show();
    }

    /** Editar o preço unitário de um item do carrinho (selecionado pelo objeto). */
    public static void promptPrice(Activity a, PosCart.Item it, Refresh r) {
        EditText etp = Ui.etNum(a, Lang.t(a, "cart_price"));
        // A zero or negative price leaves the field empty instead of pre-filling it.
        if (it.price > 0) etp.setText(Ui.num(it.price));
        etp.setSelectAllOnFocus(true);
        LinearLayout box = wrap(a, etp);

        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle(Lang.t(a, "cart_price") + " — " + it.displayName())
                .setView(box)
                .setNegativeButton(Lang.t(a, "cancel"), null)
                .setPositiveButton(Lang.t(a, "save"), null)
                .create();
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Passes !it.open, so open and non-open items are parsed under different flags.
            CartEdit.PriceResult rr = CartEdit.parsePrice(etp.getText().toString(), !it.open);
            if (!rr.ok) {
                Toast.makeText(a, Lang.t(a, "price_invalid"), Toast.LENGTH_LONG).show();
                return;
            }
            dlg.dismiss();
            // Only the unit price changes; the quantity is left as it was.
            it.price = rr.price;
            if (r != null) r.run();
        }));
        Ui.autoKeyboard(a, dlg, etp);
        dlg.show();
    }

    /**
     * Every dialog uses this vertical container, with side and top padding and none at the bottom,
     * as its view.
     */
    private static LinearLayout wrap(Activity a, EditText et) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(a, 20), Ui.dp(a, 8), Ui.dp(a, 20), 0);
        box.addView(et);
        return box;
    }
}
