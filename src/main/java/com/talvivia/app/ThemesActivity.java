/*
 * Builds a settings screen with a dark-mode choice and theme cards, and restarts the app's screens
 * into whichever one the user picks. onCreate first lays out three mode buttons, then sorts
 * Theme.ALL into three lists and passes each to addThemeSection. addThemeSection places cards two
 * to a row, and previewCard paints each one. Each card is painted only from that theme's own
 * colour and radius fields, never from the running theme, so every card shows how its theme looks.
 * The current mode and the active theme key are read once, so the highlighting reflects state at
 * the time the screen was built.
 */
package com.talvivia.app;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** "Themes" picker: a dark-mode switch plus three theme sections —
 *  Design, Religious and Colour — each card a live miniature
 *  preview (the theme's own background, header, an accent button
 *  and a category tile). Picking one restarts the app into it. */
public class ThemesActivity extends BaseActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold("🎨 " + Lang.t(this, "themes"), true, true);
        body.addView(Ui.tv(this, Lang.t(this, "theme_hint"), 12, Ui.MUTED, false));
        body.addView(Ui.spacer(this, 8));

        // ── Dark mode: On / Off / Follow system ──────────────────
        body.addView(Ui.tv(this, "🌙 " + Lang.t(this, "dark_mode"), 14, Ui.INK, true));
        // The button whose key equals this stored mode is passed true as Ui.btn's third argument,
        // which marks the current choice.
        final String curMode = Prefs.getDarkMode(this);
        // modeKeys and modeLabels are parallel arrays read with the same index, and the loop bound
        // of 3 must match both lengths.
        final String[] modeKeys = {"off", "on", "system"};
        final String[] modeLabels = {
                Lang.t(this, "dark_mode_off"),
                Lang.t(this, "dark_mode_on"),
                Lang.t(this, "dark_mode_system")};
        LinearLayout modeRow = Ui.row(this);
        for (int i = 0; i < 3; i++) {
            // Copied into a final local on each pass so each button's listener applies its own
            // mode, not the last one.
            final String key = modeKeys[i];
            Button mb = Ui.btn(this, modeLabels[i], key.equals(curMode));
            // Width 0 with weight 1 splits the row into three equal columns, whatever the label
            // lengths.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // Only the second and third buttons get a 6dp left margin, so the gaps fall between
            // buttons and not at the row's left edge.
            if (i > 0) lp.setMargins(Ui.dp(this, 6), 0, 0, 0);
            mb.setLayoutParams(lp);
            mb.setOnClickListener(v -> applyDarkMode(key));
            modeRow.addView(mb);
        }
        body.addView(modeRow);
        body.addView(Ui.tv(this, Lang.t(this, "dark_mode_hint"), 12, Ui.MUTED, false));
        body.addView(Ui.spacer(this, 14));
        // Read once here, and each card compares its own key with this value to decide whether it
        // is drawn as active.
        String active = Theme.current().key;

        // Three sections — Design, Religious, Colour; non-design themes
        // go under "Colour Themes".
        List<Theme> design = new ArrayList<>();
        List<Theme> religious = new ArrayList<>();
        List<Theme> colour = new ArrayList<>();
        // A theme goes to Colour whenever isDesign is false, even if isReligious is true. Only
        // design themes are then split by isReligious into the Religious and Design lists.
        for (Theme t : Theme.ALL) {
            if (!t.isDesign()) colour.add(t);
            else if (t.isReligious()) religious.add(t);
            else design.add(t);
        }
        // Sections appear in call order. An empty list still adds its title and spacers, because
        // addThemeSection adds those before and after the loop.
        addThemeSection(Lang.t(this, "design_themes"), design.toArray(new Theme[0]), active);
        addThemeSection(Lang.t(this, "religious_themes"), religious.toArray(new Theme[0]), active);
        addThemeSection(Lang.t(this, "colour_themes"), colour.toArray(new Theme[0]), active);
    }

    /** Renders one titled section of theme preview cards in a 2-column
     *  grid. The grid rows are created per pair, and every card in a row
     *  gets weight 1 so an odd/uneven section can never leave a card at
     *  its default unweighted width. */
    private void addThemeSection(String title, Theme[] themes, String active) {
        body.addView(Ui.tv(this, title, 14, Ui.INK, true));
        body.addView(Ui.spacer(this, 8));
        // Stays null until the loop's first pass, where i is 0 and i % 2 == 0 creates a row before
        // any card is added.
        LinearLayout row = null;
        for (int i = 0; i < themes.length; i++) {
            // A new row starts on every even index. For example, five themes create rows at 0, 2
            // and 4, and the last row holds a single card. The spacer goes into body right after
            // its row, before that row is filled.
            if (i % 2 == 0) {
                row = Ui.row(this);
                body.addView(row);
                body.addView(Ui.spacer(this, 8));
            }
            // Every card gets weight 1 with width 0. A lone card at the end of an odd-length
            // section is then the row's only weighted child, so it spans the full width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // The left card gets a 4dp right margin and the right card a 4dp left margin, which
            // together leave an 8dp gap between columns.
            if (i % 2 == 0) lp.setMargins(0, 0, Ui.dp(this, 4), 0);
            else lp.setMargins(Ui.dp(this, 4), 0, 0, 0);
            final Theme t = themes[i];
            row.addView(previewCard(t, t.key.equals(active)), lp);
        }
        body.addView(Ui.spacer(this, 6));
    }

    /** One theme's full-fidelity preview card — its own background
     *  (incl. gradient), its own header/button/tile/ink colours. */
    private View previewCard(final Theme t, boolean active) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(t.card);
        cardBg.setCornerRadius(Ui.dp(this, t.cardRadiusDp));
        // The active card gets a 2dp border in the theme's primary colour. Other cards get a
        // 1-pixel border (raw pixels, not dp) in the theme's line colour.
        cardBg.setStroke(active ? Ui.dp(this, 2) : 1, active ? t.primary : t.line);
        card.setBackground(cardBg);
        card.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 10));
        card.setClickable(true);

        // Miniature of the full screen.
        LinearLayout mini = new LinearLayout(this);
        mini.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable mb = new GradientDrawable();
        // A gradient theme runs vertically from bgTop to bgBottom. Otherwise bg alone is used as a
        // solid fill.
        if (t.hasGradient) {
            mb.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            mb.setColors(new int[]{t.bgTop, t.bgBottom});
        } else {
            mb.setColor(t.bg);
        }
        mb.setCornerRadius(Ui.dp(this, 8));
        mb.setStroke(1, t.line);
        mini.setBackground(mb);
        mini.setPadding(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 8));

        // Slim header bar.
        TextView head = Ui.tv(this, "TalviVia", 10, t.headerInk, true);
        GradientDrawable hb = new GradientDrawable();
        hb.setColor(t.header);
        hb.setCornerRadius(Ui.dp(this, 5));
        head.setBackground(hb);
        head.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
        mini.addView(head);

        // An accent button — theme-correct contrast via t.onPrimary, and
        // the theme's button corner radius.
        TextView btn = Ui.tv(this, "🛒 " + Lang.t(this, "sell"), 11, t.onPrimary, true);
        btn.setGravity(Gravity.CENTER);
        GradientDrawable bb = new GradientDrawable();
        bb.setColor(t.primary);
        bb.setCornerRadius(Ui.dp(this, t.btnRadiusDp));
        btn.setBackground(bb);
        btn.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 5));
        // -2 is WRAP_CONTENT for both dimensions. The gravity centres the button within the
        // vertical mini layout.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
        blp.gravity = Gravity.CENTER_HORIZONTAL;
        blp.setMargins(0, Ui.dp(this, 8), 0, 0);
        btn.setLayoutParams(blp);
        mini.addView(btn);

        // A category-style tile, solid-accent when the theme asks for it.
        TextView tile = Ui.tv(this, "◉", 11, t.tileSolid ? t.onPrimary : t.ink, true);
        tile.setGravity(Gravity.CENTER);
        GradientDrawable tb = new GradientDrawable();
        tb.setColor(t.tileSolid ? t.primary : t.card);
        tb.setCornerRadius(Ui.dp(this, t.tileRadiusDp));
        tb.setStroke(1, t.line);
        tile.setBackground(tb);
        tile.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.gravity = Gravity.CENTER_HORIZONTAL;
        tlp.setMargins(0, Ui.dp(this, 6), 0, 0);
        tile.setLayoutParams(tlp);
        mini.addView(tile);

        card.addView(mini);

        // nameBn is the large label in the theme's ink colour, and nameEn follows it in a smaller
        // muted style.
        TextView name = Ui.tv(this, t.nameBn, 14, t.ink, true);
        name.setGravity(Gravity.CENTER);
        // -1 is MATCH_PARENT, which lets the centre gravity centre the name across the whole card
        // width.
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, -2);
        nlp.setMargins(0, Ui.dp(this, 8), 0, 0);
        name.setLayoutParams(nlp);
        card.addView(name);

        TextView en = Ui.tv(this, t.nameEn, 11, t.muted, false);
        en.setGravity(Gravity.CENTER);
        card.addView(en);

        // Design themes get a "New" badge so they stand out from the
        // plain colour themes.
        if (t.isDesign()) {
            TextView nw = Ui.tv(this, Lang.t(this, "theme_new"), 11, t.primary, true);
            nw.setGravity(Gravity.CENTER);
            GradientDrawable nb = new GradientDrawable();
            nb.setColor(t.tint);
            nb.setCornerRadius(Ui.dp(this, 10));
            nb.setStroke(1, t.primary);
            nw.setBackground(nb);
            nw.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
            LinearLayout.LayoutParams newlp = new LinearLayout.LayoutParams(-2, -2);
            newlp.gravity = Gravity.CENTER_HORIZONTAL;
            newlp.setMargins(0, Ui.dp(this, 6), 0, 0);
            nw.setLayoutParams(newlp);
            card.addView(nw);
        }

        // Only the card whose key matched the active key gets this badge, drawn as onPrimary text
        // on a primary fill.
        if (active) {
            TextView badge = Ui.tv(this, Lang.t(this, "theme_active"), 11,
                    t.onPrimary, true);
            badge.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(t.primary);
            bg.setCornerRadius(Ui.dp(this, 10));
            badge.setBackground(bg);
            badge.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
            LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-2, -2);
            alp.gravity = Gravity.CENTER_HORIZONTAL;
            alp.setMargins(0, Ui.dp(this, 6), 0, 0);
            badge.setLayoutParams(alp);
            card.addView(badge);
        }

        // The lambda captures the final t, so each card applies the theme it previews.
        card.setOnClickListener(v -> applyTheme(t));
        return card;
    }

    /** Save the theme and rebuild the activity stack like a dark-mode
     *  flip — fresh HomeActivity painted with the new theme. */
    private void applyTheme(Theme t) {
        // Choosing the theme already in use only closes this screen, without saving anything or
        // rebuilding the stack.
        if (t.key.equals(Theme.current().key)) { finish(); return; }
        // The theme is applied before HomeActivity starts, so the new screen is created after the
        // change.
        Theme.apply(this, t.key);
        Intent i = new Intent(this, HomeActivity.class);
        // Android requires CLEAR_TASK to be combined with NEW_TASK. Together they drop every
        // existing activity in the task, so no older screen keeps the previous look.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /** Flip On / Off / Follow-system and rebuild the stack on the fresh
     *  day/night palette, exactly like picking a theme does. */
    private void applyDarkMode(String mode) {
        // Compares against the mode stored now, not curMode, and just closes the screen if nothing
        // would change.
        if (mode.equals(Prefs.getDarkMode(this))) { finish(); return; }
        Theme.applyDarkMode(this, mode);
        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
