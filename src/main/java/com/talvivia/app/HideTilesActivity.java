/*
 * Builds a settings screen where every home tile, receipt action and checkout option gets a switch
 * that shows or hides it, and each change is written to Prefs straight away. onCreate lays out a
 * hint, a button that clears all three hidden lists, and a container that renderRows rebuilds from
 * the current Prefs each time it runs. Every row comes from toggleRow, which takes a ToggleSaver
 * lambda, so the same row code can write to whichever hidden list the row belongs to. Home tiles
 * can also be locked, either by HomeTiles' never-hideable keys or by the keys listed under
 * "hidden" in the stored app menu.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HideTilesActivity extends BaseActivity {

    /**
     * Callback a row uses to save its switch; hidden is true when the switch was turned off.
     */
    private interface ToggleSaver { void save(String key, boolean hidden); }

    /**
     * Parent of every generated row; renderRows empties and refills it, so the screen can be
     * rebuilt without recreating the activity.
     */
    private LinearLayout rowsBox;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold("👁️ " + Lang.t(this, "hide_tiles_title"), true, true);

        body.addView(Ui.tv(this, Lang.t(this, "hide_tiles_hint"), 13, Ui.MUTED, false));
        body.addView(Ui.spacer(this, 8));

        Button showAll = Ui.btn(this, Lang.t(this, "hide_tiles_show_all"), false);
        // Clears only the three locally stored lists; admin-hidden keys come from the app menu, so
        // those rows stay locked after the rebuild.
        showAll.setOnClickListener(v -> {
            Prefs.clearHiddenTiles(this);
            Prefs.clearHiddenReceiptActions(this);
            Prefs.clearHiddenCheckoutOptions(this);
            renderRows();
        });
        body.addView(showAll, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 8));

        rowsBox = new LinearLayout(this);
        rowsBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(rowsBox);
        renderRows();
    }

    private void renderRows() {
        // Removing the old views first stops a repeat call, such as the one after Show all, from
        // appending a second copy of every row.
        rowsBox.removeAllViews();
        Set<String> hidden = Prefs.getHiddenTiles(this);
        Set<String> adminHidden = adminHiddenKeys();
        // Mode flags are read once per render; a tile tied to a mode that is off is skipped below
        // and gets no row at all.
        boolean restaurant = Prefs.isRestaurantEnabled(this);
        boolean distribution = Prefs.isDistributionEnabled(this);
        boolean parking = Prefs.isParkingEnabled(this);
        boolean hospital = Prefs.isHospitalEnabled(this);
        boolean park = Prefs.isParkEnabled(this);
        boolean bus = Prefs.isBusEnabled(this);

        // The index order matches HomeTiles' section numbers 0, 1 and 2, so each tile lands under
        // the header whose index equals its section field.
        String[] headerKeys = { "section_ledgers", "section_business", "section_more" };
        for (int section = 0; section < 3; section++) {
            rowsBox.addView(Ui.tv(this, Lang.t(this, headerKeys[section]), 15, Ui.GREEN, true));
            rowsBox.addView(Ui.spacer(this, 4));
            // ALL is walked once per section, so tiles keep their ALL order within a section; the
            // restaurant tiles, listed last in ALL, appear at the end of section 0.
            for (HomeTiles.Def d : HomeTiles.ALL) {
                if (d.section != section) continue;
                if (d.restaurantOnly && !restaurant) continue;
                if (d.distributionOnly && !distribution) continue;
                if (d.parkingOnly && !parking) continue;
                if (d.hospitalOnly && !hospital) continue;
                if (d.parkOnly && !park) continue;
                if (d.busOnly && !bus) continue;
                rowsBox.addView(toggleRow(d.icon, Lang.t(this, d.labelKey), d.key,
                        hidden.contains(d.key), HomeTiles.isNeverHideable(d.key), adminHidden.contains(d.key), (k, h) ->
                                Prefs.setTileHidden(this, k, h)));
                rowsBox.addView(Ui.spacer(this, 6));
            }
            // The restaurant note goes only after section 0, which is where the restaurant-only
            // tiles are listed.
            if (section == 0 && restaurant) {
                rowsBox.addView(Ui.tv(this, Lang.t(this, "hide_tiles_rest_note"), 12, Ui.MUTED, false));
                rowsBox.addView(Ui.spacer(this, 6));
            }
        }

        rowsBox.addView(Ui.spacer(this, 8));
        rowsBox.addView(Ui.tv(this, "🧾 " + Lang.t(this, "receipt_options"), 15, Ui.GREEN, true));
        rowsBox.addView(Ui.spacer(this, 4));
        Set<String> hiddenReceipt = Prefs.getHiddenReceiptActions(this);
        for (ReceiptActions.Def d : ReceiptActions.ALL) {
            // Receipt and checkout rows use the shorter overload, so they are never marked as
            // admin-hidden.
            rowsBox.addView(toggleRow(d.icon, Lang.t(this, d.labelKey), d.key,
                    hiddenReceipt.contains(d.key), ReceiptActions.isNeverHideable(d.key), (k, h) ->
                            Prefs.setReceiptActionHidden(this, k, h)));
            rowsBox.addView(Ui.spacer(this, 6));
        }

        // The two checkout sections below share this one hidden set; they split
        // CheckoutOptions.ALL on the "co_installment" key.
        Set<String> hiddenCheckout = Prefs.getHiddenCheckoutOptions(this);
        rowsBox.addView(Ui.spacer(this, 8));
        rowsBox.addView(Ui.tv(this, "🧺 " + Lang.t(this, "cart_options"), 15, Ui.GREEN, true));
        rowsBox.addView(Ui.spacer(this, 4));
        for (CheckoutOptions.Def d : CheckoutOptions.ALL) {
            // Installment is left out here because the next section lists only that key.
            if ("co_installment".equals(d.key)) continue;
            rowsBox.addView(toggleRow(d.icon, Lang.t(this, d.labelKey), d.key,
                    hiddenCheckout.contains(d.key), CheckoutOptions.isNeverHideable(d.key), (k, h) ->
                            Prefs.setCheckoutOptionHidden(this, k, h)));
            rowsBox.addView(Ui.spacer(this, 6));
        }

        rowsBox.addView(Ui.spacer(this, 8));
        rowsBox.addView(Ui.tv(this, "💰 " + Lang.t(this, "checkout_options"), 15, Ui.GREEN, true));
        rowsBox.addView(Ui.spacer(this, 4));
        for (CheckoutOptions.Def d : CheckoutOptions.ALL) {
            if (!"co_installment".equals(d.key)) continue;
            rowsBox.addView(toggleRow(d.icon, Lang.t(this, d.labelKey), d.key,
                    hiddenCheckout.contains(d.key), CheckoutOptions.isNeverHideable(d.key), (k, h) ->
                            Prefs.setCheckoutOptionHidden(this, k, h)));
            rowsBox.addView(Ui.spacer(this, 6));
        }
    }

    /**
     * Reads the "hidden" array of the stored app menu; a missing menu or array gives an empty set,
     * and blank entries are skipped.
     */
    private Set<String> adminHiddenKeys() {
        Set<String> out = new HashSet<>();
        JSONObject am = Prefs.getAppMenu(this);
        JSONArray arr = am == null ? null : am.optJSONArray("hidden");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            String k = arr.optString(i, "");
            if (!k.isEmpty()) out.add(k);
        }
        return out;
    }

    private View toggleRow(String icon, String label, String key, boolean isHidden, boolean never, ToggleSaver saver) {
        return toggleRow(icon, label, key, isHidden, never, false, saver);
    }

    private View toggleRow(String icon, String label, String key, boolean isHidden,
                           boolean never, boolean adminHidden, ToggleSaver saver) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);

        LinearLayout card = Ui.card(this);
        LinearLayout r = Ui.row(this);
        // Falls back to the bare label when icon is null or empty; the weight of 1 gives the label
        // whatever width the switch leaves.
        TextView tvIcon = Ui.tv(this, icon == null || icon.isEmpty() ? label : icon + "  " + label, 15, Ui.INK, false);
        tvIcon.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(tvIcon);

        // A checked switch means the item is shown.
        Switch sw = new Switch(this);
        // The initial state is set before any listener is attached, so drawing a row never writes
        // to Prefs.
        sw.setChecked(!isHidden);
        // Never-hideable takes priority over admin-hidden, so such a row stays on and disabled
        // even if the admin list names it.
        if (never) {
            sw.setChecked(true);
            sw.setEnabled(false);
        } else if (adminHidden) {
            sw.setChecked(false);
            sw.setEnabled(false);
        } else {
            // Only editable rows get a listener; the saver gets the inverse of the new checked
            // state, so switching a row off saves hidden=true.
            sw.setOnCheckedChangeListener((btn, aiOn) -> saver.save(key, !aiOn));
        }
        r.addView(sw);
        card.addView(r);
        row.addView(card);
        // A muted caption says why the switch is disabled.
        if (never) {
            row.addView(Ui.tv(this, "  " + Lang.t(this,"hide_tiles_always"), 12, Ui.MUTED, false));
        } else if (adminHidden) {
            row.addView(Ui.tv(this, "  " + Lang.t(this,"hide_tiles_admin_hidden"), 12, Ui.MUTED, false));
        }
        return row;
    }
}
