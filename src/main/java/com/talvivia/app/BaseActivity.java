/*
 * Builds the shared screen frame for inner activities and supplies navigation, dialogs and section
 * helpers that subclasses call after it is built. scaffold must run first: it creates root, scroll
 * and body, and the pin bars, the scroll helpers and the bottom-nav badge all depend on those
 * fields. The bottom nav's tabs and Sell button start other activities, and refreshCartBadge
 * redraws the badge from PosCart totals. Logout goes through a confirm dialog, a pending-sync
 * check, a server call and a local wipe, and always ends on the login screen. markSection records
 * which body rows belong to a key, and showSection shows only that key's rows, or none of them for
 * the hub.
 */
package com.talvivia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Common layout & helpers for every inner screen.
 *   scaffold(title, showBack, showBottomNav) -> navy header (back button + title) + scrollable body + optional bottom nav
 *   body rows are in `body`.
 */
public abstract class BaseActivity extends Activity {

    /**
     * Set only by scaffold and null until it runs; body is the vertical container that subclasses
     * fill with rows.
     */
    protected LinearLayout root, body;
    /**
     * The ScrollView that wraps body; scrollToView and showSection return early while it is null.
     */
    protected ScrollView scroll;
    /**
     * Created lazily on the first showProgress and then reused for every later message.
     */
    private ProgressDialog progress;
    private TextView scaffoldTitleTv; // live pointer to header title
    /**
     * Request code that the cart tab passes to startActivityForResult, so subclasses can match the
     * result in onActivityResult.
     */
    public static final int REQ_CART = 3601;

    /** @param showBottomNav  show the floating bottom nav (Home / Cart / Buy + Sell button) */
    protected void scaffold(String title, boolean showBack, boolean showBottomNav) {
        Ui.ensureTheme(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Ui.rootDrawable(this));

        // header
        LinearLayout header = new LinearLayout(this);
        // The header is a horizontal row: an optional back arrow, then the title, which takes all
        // the remaining width.
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setBackgroundColor(Ui.NAVY);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        if (showBack) {
            TextView back = Ui.tv(this, "←", 22, Ui.HEADER_INK, true);
            back.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4));
            // The back arrow only finishes this activity, so the user lands on whatever screen is
            // below it in the back stack.
            back.setOnClickListener(v -> finish());
            header.addView(back);
        }
        TextView t = Ui.tv(this, title, 18, Ui.HEADER_INK, true);
        // Kept so that setScaffoldTitle can change the text later without rebuilding the header.
        scaffoldTitleTv = t;
        // Width 0 with weight 1 lets the title fill the space left after the back arrow.
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(t);

        // rounded "pill" header card under the status bar.
        if (Ui.HEADER_PILL) {
            // This rounded drawable replaces the plain navy background set above, and the margins
            // keep the card clear of the screen edges.
            android.graphics.drawable.GradientDrawable hp = new android.graphics.drawable.GradientDrawable();
            hp.setColor(Ui.NAVY);
            hp.setCornerRadius(Ui.dp(this, 18));
            header.setBackground(hp);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hlp.setMargins(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), 0);
            header.setLayoutParams(hlp);
        }
        // religious theme: thin accent line under the header
        if (Theme.current().isReligious()) {
            // The header and a 2dp colored line are wrapped in a vertical container, so the line
            // sits under the header and both still count as one child of root.
            LinearLayout wrap = new LinearLayout(this);
            wrap.setOrientation(LinearLayout.VERTICAL);
            wrap.addView(header);
            View gold = new View(this);
            gold.setBackgroundColor(Ui.GREEN2);
            gold.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 2)));
            wrap.addView(gold);
            root.addView(wrap);
        } else {
            // In both branches the header ends up as root's child 0, and addDistPinBar relies on
            // that when it inserts at index 1.
            root.addView(header);
        }

        scroll = new ScrollView(this);
        // Height 0 with weight 1 makes the scroll area take all the height that the header and the
        // optional nav leave free.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // bottom padding leaves room for the floating pill nav + center Sell button
        body.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 104));
        scroll.addView(body);
        root.addView(scroll);

        // When showBottomNav is false, buildBottomNav never runs, navCartBadge stays null and
        // refreshCartBadge does nothing.
        if (showBottomNav) {
            root.addView(buildBottomNav());
        }
        // The content view is set only after the whole tree is built, and the two Ui calls after
        // it run on the attached root.
        setContentView(root);
        Ui.applyInsets(this);
        Ui.armFocusScroll(root);
    }

    /** Rename the header title in place. No-op if the header is missing or the title is null. */
    protected void setScaffoldTitle(String title) {
        if (scaffoldTitleTv != null && title != null) scaffoldTitleTv.setText(title);
    }

    // Persistent Sell + Home bar under the header — Sell hidden without the sales perm, Home always.
    private boolean distPinBarAdded = false;
    private boolean parkingPinBarAdded = false;

    /**
     * Adds a Sell/Home bar once per activity. It requires scaffold to have built root and
     * distribution to be enabled in Prefs.
     */
    protected void addDistPinBar() {
        // The flag stops repeated calls, for example from a rebuild or a resume, from stacking
        // several bars.
        if (distPinBarAdded) return;
        if (root == null || !Prefs.isDistributionEnabled(this)) return;
        distPinBarAdded = true;
        LinearLayout pin = new LinearLayout(this);
        pin.setOrientation(LinearLayout.HORIZONTAL);
        pin.setBackgroundColor(Ui.NAVY);
        pin.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        // The Sell button needs owner status or the "sales" permission; the Home button is always
        // added.
        if (Prefs.isOwner(this) || Prefs.hasPerm(this, "sales")) {
            Button sell = new Button(this);
            sell.setText("🛒 "+Lang.t(this,"sell"));
            sell.setTextSize(15); sell.setAllCaps(false);
            android.graphics.drawable.GradientDrawable sg = new android.graphics.drawable.GradientDrawable();
            sg.setColor(Ui.GREEN2); sg.setCornerRadius(Ui.dp(this,10)); sell.setBackground(sg);
            sell.setTextColor(Ui.ON_ACCENT); sell.setMinHeight(Ui.dp(this,48));
            sell.setOnClickListener(v -> {
                // Tapping Sell on the POS screen does nothing, so no second POS instance is
                // stacked.
                if (this instanceof PosActivity) return;
                startActivity(new Intent(this, PosActivity.class));
            });
            pin.addView(sell, weightLp());
        }
        Button home = new Button(this);
        home.setText("🏠 "+Lang.t(this,"home"));
        home.setTextSize(15); home.setAllCaps(false);
        android.graphics.drawable.GradientDrawable hg = new android.graphics.drawable.GradientDrawable();
        hg.setColor(Ui.GREEN2); hg.setCornerRadius(Ui.dp(this,10)); home.setBackground(hg);
        home.setTextColor(Ui.ON_ACCENT); home.setMinHeight(Ui.dp(this,48));
        home.setOnClickListener(v -> {
            // already on the distribution screen -> just go back to its hub
            if (this instanceof DistributionActivity) { showHub(); return; }
            Intent hi = new Intent(this, DistributionActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a DistributionActivity already in the stack and
            // closes the screens above it.
            hi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(hi);
        });
        pin.addView(home, weightLp());
        // Index 1 places the bar right under the header (or the header wrap) and above the scroll
        // view.
        root.addView(pin, 1);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Floating bottom nav — Home / Cart / Buy tabs plus a raised center Sell button
    // ─────────────────────────────────────────────────────────────────────────

    protected View buildBottomNav() {
        // a locked sub-app mode (demo mode or forced lock) hides the main app nav, except restaurant mode.
        String dm = Prefs.isDemoShop(this) ? Prefs.getDemoMode(this) : "";
        // A null, empty or "general" demo mode counts as no mode. The demo mode is read only for a
        // demo shop, so for other shops the locked mode decides.
        if (dm == null || dm.isEmpty() || "general".equals(dm)) dm = "";
        if (dm.isEmpty()) {
            // The locked mode applies only when no demo mode is set. Example: a normal shop locked
            // to "parking" gives dm "parking".
            String lm = Prefs.getLockedMode(this);
            if (lm != null && !lm.isEmpty() && !"general".equals(lm)) dm = lm;
        }
        // Any mode other than restaurant gets an invisible placeholder, so the caller can still
        // add a view. navCartBadge is not set on this path.
        if (!dm.isEmpty() && !"restaurant".equals(dm)) {
            View none = new View(this); none.setVisibility(View.GONE); return none;
        }
        // In restaurant mode only the cart tab (when the user has the sales perm) and the Sell
        // button remain; Home and Buy need dm to be empty.
        boolean restaurantLocked = "restaurant".equals(dm);

        // The container is 96dp tall, the pill fills the bottom 64dp above an 8dp margin (8 to
        // 72dp), and the 76dp Sell button sits 16dp up (16 to 92dp), so it rises about 20dp above
        // the pill's top edge.
        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            Ui.dp(this, 96)));

        LinearLayout pill = new LinearLayout(this);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        android.graphics.drawable.GradientDrawable pillBg = new android.graphics.drawable.GradientDrawable();
        pillBg.setColor(Ui.CARD);
        pillBg.setCornerRadius(Ui.dp(this, 24));
        pillBg.setStroke(1, Ui.LINE);
        pill.setBackground(pillBg);
        // Elevation calls are wrapped so that a Throwable from them only skips the shadow.
        try { pill.setElevation(Ui.dp(this, 2)); } catch (Throwable ignored) {}
        FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64), Gravity.BOTTOM);
        pillLp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 12), Ui.dp(this, 8));
        pill.setLayoutParams(pillLp);

        LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        if (!restaurantLocked && dm.isEmpty())
            pill.addView(navTab("🏠", Lang.t(this,"home"), HomeActivity.class, false, false), colLp);
        // The cart tab appears only with the "sales" permission. Its tab opens CartActivity for a
        // result, and its label leans to the bottom of the column.
        if (Prefs.hasPerm(this, "sales"))
            pill.addView(navTab("🧺", Lang.t(this,"cart"), CartActivity.class, true, true), colLp);
        if (!restaurantLocked && dm.isEmpty())
            pill.addView(navTab("📦", Lang.t(this,"buy"), PurchaseCreateActivity.class, false, false), colLp);
        container.addView(pill);

        // raised Sell button centered over the pill
        View fab = raisedSellButton();
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(Ui.dp(this, 76), Ui.dp(this, 76), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        flp.bottomMargin = Ui.dp(this, 16);
        fab.setLayoutParams(flp);
        container.addView(fab);

        // The badge starts hidden; refreshCartBadge decides whether it shows, and it is called
        // once here so a fresh nav already reflects the current cart.
        navCartBadge = Ui.tv(this, "", 11, 0xFFFFFFFF, true);
        android.graphics.drawable.GradientDrawable bad = new android.graphics.drawable.GradientDrawable();
        bad.setColor(Ui.RED); bad.setCornerRadius(Ui.dp(this, 10));
        navCartBadge.setBackground(bad);
        navCartBadge.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Centered like the Sell button, then pushed sideways by the left margin and raised 30dp
        // so it sits beside the button.
        blp.leftMargin = Ui.dp(this, 56); blp.bottomMargin = Ui.dp(this, 30);
        navCartBadge.setLayoutParams(blp);
        navCartBadge.setVisibility(View.GONE);
        container.addView(navCartBadge);
        refreshCartBadge();
        return container;
    }

    /**
     * Builds one tab column: icon, label and a 3dp underline. All three are green when the current
     * activity is the tab's target and muted otherwise.
     */
    private View navTab(String icon, String label, Class<?> target, boolean forResult, boolean leaningLeft) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(leaningLeft ? Gravity.BOTTOM : Gravity.CENTER);
        boolean active = (target == PosActivity.class && this instanceof PosActivity) || (target == HomeActivity.class && this instanceof HomeActivity) || (target == CartActivity.class && this instanceof CartActivity) || (target == PurchaseCreateActivity.class && this instanceof PurchaseCreateActivity);
        TextView i = Ui.tv(this, icon, 18, active ? Ui.GREEN : Ui.MUTED, false);
        i.setGravity(Gravity.CENTER);
        col.addView(i);
        TextView l = Ui.tv(this, label, 12, active ? Ui.GREEN : Ui.MUTED, active);
        l.setGravity(Gravity.CENTER);
        col.addView(l);
        View bar = new View(this);
        bar.setBackgroundColor(active ? Ui.GREEN : android.graphics.Color.TRANSPARENT);
        LinearLayout.LayoutParams blp2 = new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 3));
        blp2.gravity = Gravity.CENTER_HORIZONTAL; blp2.setMargins(0, Ui.dp(this, 3), 0, 0);
        bar.setLayoutParams(blp2);
        col.addView(bar);
        // tutorial anchor for the cart tab
        if (target == CartActivity.class) col.setTag("guide:nav_cart");
        col.setOnClickListener(v -> {
            // No-op if already on the tab that was tapped.
            if ((target == HomeActivity.class && this instanceof HomeActivity)
             || (target == PosActivity.class && this instanceof PosActivity)
             || (target == CartActivity.class && this instanceof CartActivity)) return;
            Intent i2 = new Intent(this, target);
            if (target == HomeActivity.class) {
                // Home reuses an existing HomeActivity and clears the screens above it, rather
                // than stacking another copy.
                i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            if (forResult) startActivityForResult(i2, REQ_CART);
            else startActivity(i2);
        });
        return col;
    }

    /**
     * Green oval with the cart icon and the localized sell label. It always opens PosActivity
     * unless that is the current screen.
     */
    private View raisedSellButton() {
        LinearLayout fab = new LinearLayout(this);
        fab.setOrientation(LinearLayout.VERTICAL);
        fab.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        bg.setColor(Ui.GREEN);
        fab.setBackground(bg);
        try { fab.setElevation(Ui.dp(this, 6)); } catch (Throwable ignored) {}
        TextView ic = Ui.tv(this, "🛒", 22, Ui.ON_PRIMARY, false);
        ic.setGravity(Gravity.CENTER);
        fab.addView(ic);
        TextView l = Ui.tv(this, Lang.t(this,"sell"), 13, Ui.ON_PRIMARY, true);
        l.setGravity(Gravity.CENTER);
        fab.addView(l);
        // tutorial anchor for the Sell button
        fab.setTag("guide:nav_pos");
        fab.setOnClickListener(v -> {
            if (this instanceof PosActivity) return;
            startActivity(new Intent(this, PosActivity.class));
        });
        return fab;
    }

    private TextView navCartBadge;
    /**
     * Hides the badge for an empty cart and otherwise shows the quantity, a separator and the
     * total. Example: 3 items in a non-Bengali locale show the digits for 3, then " • ", then the
     * formatted total. Bengali adds its count suffix before the separator.
     */
    protected void refreshCartBadge() {
        // Null when no bottom nav was built (nav disabled, or a locked non-restaurant mode), so
        // screens can call this without checking.
        if (navCartBadge == null) return;
        double q = PosCart.cartQty();
        // Zero or negative quantities both hide the badge.
        if (q <= 0) { navCartBadge.setVisibility(View.GONE); return; }
        navCartBadge.setVisibility(View.VISIBLE);
        navCartBadge.setText(Ui.digits(this, Ui.num(q)) + (com.talvivia.app.Lang.isBn(this) ? "টি • " : " • ") + Ui.moneyL(this, PosCart.cartTotal()));
    }

    /**
     * Equal weights with width 0 split the bar evenly. Example: with Sell present, Sell and Home
     * each get half the width; without it, Home takes it all.
     */
    private LinearLayout.LayoutParams weightLp() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    protected void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
    protected void toastLong(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /** Prints the text through PrintRouter on a worker thread, since a printer-service bind waits for the UI thread; toasts print_failed when it fails. */
    protected void printInBackground(String text) {
        new Thread(() -> {
            if (!PrintRouter.print(this, text)) runOnUiThread(() -> toast(Lang.t(this, "print_failed")));
        }).start();
    }

    /**
     * A null message falls back to a localized default. The dialog cannot be cancelled by the
     * user, so it stays up until hideProgress, and any Throwable from showing it is swallowed.
     */
    protected void showProgress(String msg) {
        try {
            if (progress == null) { progress = new ProgressDialog(this); progress.setCancelable(false); }
            progress.setMessage(msg == null ? Lang.t(this,"ax_a2a767e8") : msg);
            // Calling again while the dialog is open only changes its message and does not open a
            // second dialog.
            if (!progress.isShowing()) progress.show();
        } catch (Throwable ignored) {}
    }
    protected void hideProgress() {
        try { if (progress != null && progress.isShowing()) progress.dismiss(); } catch (Throwable ignored) {}
    }
    /**
     * The dialog is dismissed before destruction so it does not outlive its activity's window.
     */
    @Override protected void onDestroy() { hideProgress(); super.onDestroy(); }

    /**
     * NEW_TASK with CLEAR_TASK drops the whole back stack, so Home becomes the only screen, and
     * this activity finishes too.
     */
    protected void goHomeClear() {
        Intent i = new Intent(this, HomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Adds a "🧾 Receipt settings" button to a settings/admin page, but ONLY for the owner.
     */
    protected void addReceiptSettingsButton(LinearLayout into) {
        // Non-owners get nothing added, not even the spacer.
        if (!Prefs.isOwner(this)) return;
        Button b = Ui.btn(this, "🧾 "+Lang.t(this,"receipt_settings"), false);
        b.setOnClickListener(v -> startActivity(new Intent(this, PrintSettingsActivity.class)));
        into.addView(b);
        into.addView(Ui.spacer(this, 10));
    }

    /** "🧾" tile that opens the receipt verification screen. */
    protected ModeTile receiptVerifyTile() {
        return new ModeTile("🧾", Lang.t(this,"receipt_verify"),
            () -> startActivity(new Intent(this, ReceiptVerifyActivity.class)));
    }

    /** Hub tiles for the extra modules, each shown only with its permission (approvals: owner only). */
    protected List<ModeTile> v351HubTiles() {
        // Each module tile is added only when its permission is granted, and approvals only for
        // the owner. The list order is the display order, and it can be empty.
        List<ModeTile> list = new ArrayList<>();
        if (Prefs.hasPerm(this, "quotations")) {
            list.add(new ModeTile("📄", Lang.t(this,"quotation"),
                () -> startActivity(new Intent(this, QuotationsActivity.class))));
        }
        if (Prefs.hasPerm(this, "purchase_orders")) {
            list.add(new ModeTile("🧾", Lang.t(this,"po"),
                () -> startActivity(new Intent(this, PurchaseOrdersActivity.class))));
        }
        if (Prefs.hasPerm(this, "warehouses")) {
            list.add(new ModeTile("🏬", Lang.t(this,"warehouse"),
                () -> startActivity(new Intent(this, WarehousesActivity.class))));
        }
        if (Prefs.hasPerm(this, "wallet")) {
            list.add(new ModeTile("👛", Lang.t(this,"wallet"),
                () -> startActivity(new Intent(this, WalletActivity.class))));
        }
        if (Prefs.hasPerm(this, "cash_counter")) {
            list.add(new ModeTile("💵", Lang.t(this,"cash_counter"),
                () -> startActivity(new Intent(this, CashCounterActivity.class))));
        }
        if (Prefs.isOwner(this)) {
            list.add(new ModeTile("✅", Lang.t(this,"approvals"),
                () -> startActivity(new Intent(this, ApprovalsActivity.class))));
        }
        if (Prefs.hasPerm(this, "credit_notes")) {
            list.add(new ModeTile("🧾", Lang.t(this,"credit_note"),
                () -> startActivity(new Intent(this, CreditNotesActivity.class))));
        }
        if (Prefs.hasPerm(this, "sales_ledger")) {
            list.add(new ModeTile("🔗", Lang.t(this,"public_invoice"),
                () -> startActivity(new Intent(this, PublicInvoiceActivity.class))));
        }
        if (Prefs.hasPerm(this, "sales_assistant")) {
            list.add(new ModeTile("💡", Lang.t(this,"sales_assistant"),
                () -> startActivity(new Intent(this, SalesAssistantActivity.class))));
        }
        return list;
    }

    /**
     * Horizontal row of mode tiles, styled with the Ui.btn helper.
     */
    protected void addModeTiles(LinearLayout dp, ModeTile... tiles) {
        // Null or empty input adds nothing, not even the spacer.
        if (tiles == null || tiles.length == 0) return;
        android.widget.HorizontalScrollView hs = new android.widget.HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        for (ModeTile t : tiles) {
            Button b = Ui.btn(this, t.icon + " " + t.label, false);
            // The tile's action is checked for null at click time, so a tile without an action is
            // a button that does nothing.
            b.setOnClickListener(v -> { if (t.action != null) t.action.run(); });
            row.addView(b);
            android.view.View sep = new android.view.View(this);
            // A 6dp gap follows every tile, the last one included.
            sep.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 6), 1));
            row.addView(sep);
        }
        hs.addView(row);
        dp.addView(hs);
        dp.addView(Ui.spacer(this, 10));
    }

    /**
     * GRID version of addModeTiles — equal-width 3-column grid, icon in a circular badge
     * with the label beneath (up to 2 lines).
     */
    protected void addModeTilesGrid(LinearLayout dp, ModeTile... tiles) {
        if (tiles == null || tiles.length == 0) return;
        // Three columns, with tiles filling row by row. Example: 7 tiles make three rows, and the
        // last row holds one tile in the first column.
        android.widget.GridLayout g = new android.widget.GridLayout(this);
        g.setColumnCount(3);
        for (ModeTile t : tiles) {
            LinearLayout btn = new LinearLayout(this);
            btn.setOrientation(LinearLayout.VERTICAL);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12));
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Ui.CARD); bg.setCornerRadius(Ui.dp(this, 12));
            bg.setStroke(1, Ui.LINE);
            btn.setBackground(bg);
            btn.setMinimumHeight(Ui.dp(this, 84));
            // icon inside a circular badge
            TextView i = Ui.tv(this, t.icon, 24, Ui.INK, false);
            i.setGravity(Gravity.CENTER);
            int cSize = Ui.dp(this, 44);
            i.setLayoutParams(new LinearLayout.LayoutParams(cSize, cSize));
            i.setBackground(Ui.chipCircle(this));
            btn.addView(i);
            TextView l = Ui.tv(this, t.label, 13, Ui.INK, false);
            l.setGravity(Gravity.CENTER); l.setMaxLines(2); l.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, Ui.dp(this, 6), 0, 0);
            l.setLayoutParams(llp);
            btn.addView(l);
            btn.setOnClickListener(v -> { if (t.action != null) t.action.run(); });
            android.widget.GridLayout.LayoutParams lp = new android.widget.GridLayout.LayoutParams();
            // Width 0 with a column weight of 1 makes all three columns share the row width
            // equally, whatever the label lengths.
            lp.width = 0; lp.columnSpec = android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f);
            lp.rowSpec = android.widget.GridLayout.spec(android.widget.GridLayout.UNDEFINED, 1f);
            lp.setMargins(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
            btn.setLayoutParams(lp);
            g.addView(btn);
        }
        dp.addView(g);
        dp.addView(Ui.spacer(this, 10));
    }
    /** Mode tile: icon == emoji, label == short label. */
    protected static final class ModeTile {
        /**
         * Immutable holder; action may be null, and both tile builders then ignore clicks.
         */
        final String icon; final String label; final Runnable action;
        ModeTile(String icon, String label, Runnable action) { this.icon = icon; this.label = label; this.action = action; }
    }

    // ─────────────────────────────────────────────────────────────
    // Logout button, shared by every BaseActivity-derived page.
    // ─────────────────────────────────────────────────────────────
    protected void addLogoutButton(LinearLayout into) {
        Button b = Ui.btn(this, "🚪 "+Lang.t(this,"logout"), true);
        b.setOnClickListener(v -> doLogout());
        into.addView(b);
        into.addView(Ui.spacer(this, 10));
    }

    /**
     * Nothing is cleared until the user confirms; Cancel just closes the dialog.
     */
    protected void doLogout() {
        // confirmation dialog before logging out
        new AlertDialog.Builder(this)
            .setTitle(Lang.t(this,"logout_confirm_title"))
            .setMessage(Lang.t(this,"logout_confirm_msg"))
            .setPositiveButton(Lang.t(this,"logout"), (d, w) -> doLogoutConfirmed())
            .setNegativeButton(Lang.t(this,"cancel"), null)
            .show();
    }

    protected void doLogoutConfirmed() {
        LocalDb db = LocalDb.get(this);
        // Logout is blocked while ShopSwitch returns a reason based on pending, failed and pending
        // local-ticket counts, so unsynced local data is not wiped.
        String blockMsg = ShopSwitch.switchBlockReason(this, db.pendingCount(),
            db.failedCount(), db.pendingLocalTicketCount());
        if (blockMsg != null) {
            new AlertDialog.Builder(this)
                .setTitle(Lang.t(this,"logout_blocked_title"))
                .setMessage(blockMsg)
                .setPositiveButton(Lang.t(this,"sync_now"), (d, i) ->
                    SyncEngine.syncNow(this, this::doLogoutConfirmed))
                .setNegativeButton(Lang.t(this,"ok_btn"), null)
                .show();
            return;
        }
        showProgress(Lang.t(this,"logout_progress"));
        ApiClient.post(this, "logout.php", new org.json.JSONObject(), new ApiClient.Cb() {
            // Both success and error finish the logout, so a server that cannot be reached never
            // keeps the user logged in on this device.
            @Override public void onOk(org.json.JSONObject r) { finishLogout(); }
            @Override public void onErr(String msg) { finishLogout(); }
        });
    }

    protected void finishLogout() {
        // Order: close the dialog, wipe the local database, clear the session, cancel the reminder
        // alarms, then open login on a fresh task. Failures of the wipe and of the alarm cancel
        // are swallowed so the rest still runs.
        hideProgress();
        // wipe the local offline DB before clearing the session
        try { LocalDb.get(this).clearAllLocal(); } catch (Throwable ignored) {}
        Prefs.clearSession(this);
        // cancel all due reminder alarms on logout
        try { DueReminderAlarm.cancelAll(this); } catch (Throwable ignored) {}
        Intent i = new Intent(this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Parking bar at the bottom of the root: Entry (only with owner/sales), Home and Scan QR,
     * each running the caller-supplied action.
     */
    protected void addParkingPinBar(Runnable onEntry, Runnable onHome, Runnable onScan) {
        // Like addDistPinBar, this runs once per activity and needs root and parking mode enabled.
        // It appends the bar at the end of root, below the scroll view and below the bottom nav if
        // one was added.
        if (parkingPinBarAdded) return;
        if (root == null || !Prefs.isParkingEnabled(this)) return;
        parkingPinBarAdded = true;
        LinearLayout pin = new LinearLayout(this);
        pin.setOrientation(LinearLayout.HORIZONTAL);
        pin.setBackgroundColor(Ui.NAVY);
        pin.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        // Entry needs owner status or the "sales" permission; Home and Scan QR are always shown.
        if (Prefs.isOwner(this) || Prefs.hasPerm(this, "sales")) {
            Button entry = new Button(this);
            entry.setText("🚗 "+Lang.t(this,"parking_entry"));
            entry.setTextSize(15); entry.setAllCaps(false);
            GradientDrawable eg = new GradientDrawable();
            eg.setColor(Ui.GREEN2); eg.setCornerRadius(Ui.dp(this,10)); entry.setBackground(eg);
            entry.setTextColor(Ui.ON_ACCENT); entry.setMinHeight(Ui.dp(this,48));
            // Each button runs the caller's Runnable and ignores a null one, so navigation here is
            // entirely up to the caller.
            entry.setOnClickListener(v -> { if (onEntry != null) onEntry.run(); });
            pin.addView(entry, weightLp());
        }
        Button home = new Button(this);
        home.setText("🏠 "+Lang.t(this,"home"));
        home.setTextSize(15); home.setAllCaps(false);
        GradientDrawable hg = new GradientDrawable();
        hg.setColor(Ui.GREEN2); hg.setCornerRadius(Ui.dp(this,10)); home.setBackground(hg);
        home.setTextColor(Ui.ON_ACCENT); home.setMinHeight(Ui.dp(this,48));
        home.setOnClickListener(v -> { if (onHome != null) onHome.run(); });
        pin.addView(home, weightLp());
        Button scan = new Button(this);
        scan.setText("📷 "+Lang.t(this,"scan_qr"));
        scan.setTextSize(15); scan.setAllCaps(false);
        GradientDrawable qg = new GradientDrawable();
        qg.setColor(Ui.GREEN2); qg.setCornerRadius(Ui.dp(this,10)); scan.setBackground(qg);
        scan.setTextColor(Ui.ON_ACCENT); scan.setMinHeight(Ui.dp(this,48));
        scan.setOnClickListener(v -> { if (onScan != null) onScan.run(); });
        pin.addView(scan, weightLp());
        root.addView(pin);
    }

    // ─────────────────────────────────────────────────────────────
    // Section helpers: let a screen show one section at a time and scroll to it.
    // ─────────────────────────────────────────────────────────────

    /** Smoothly scrolls the page so the top of {@code target} is at the top of the scroll view. */
    protected void scrollToView(View target) {
        // Does nothing before scaffold or for a null target.
        if (target == null || scroll == null) return;
        // Posted so that it measures after the pending layout pass, when newly shown views have
        // positions.
        scroll.post(() -> {
            int[] targetLoc = new int[2];
            target.getLocationInWindow(targetLoc);
            int[] scrollLoc = new int[2];
            scroll.getLocationInWindow(scrollLoc);
            // Adds the target's offset from the scroll view's top to the current scroll. Example:
            // scrollY 200, target at window y 900 and scroll view at y 150 give smoothScrollTo(0,
            // 950).
            scroll.smoothScrollTo(0, scroll.getScrollY() + targetLoc[1] - scrollLoc[1]);
        });
    }

    /**
     * Tracked section container: rows added inside {@code build} are recorded under {@code key};
     * showSection(key) reveals exactly one section at a time.
     */
    protected final java.util.Map<String, java.util.List<View>> sectionViews = new java.util.LinkedHashMap<>();
    /**
     * Key of the visible section; an empty string means the hub, where every tracked section is
     * hidden.
     */
    protected String openSection = "";

    protected void markSection(LinearLayout body, String key, Runnable build) {
        // Children are captured by index, as those appended while build runs. Build must only
        // append to this body; rows inserted before the old count would be misattributed.
        int before = body.getChildCount();
        build.run();
        java.util.List<View> bucket = new java.util.ArrayList<>();
        for (int i = before; i < body.getChildCount(); i++) bucket.add(body.getChildAt(i));
        // A build that adds nothing registers no key, and a repeated key replaces the earlier
        // list, so the older rows are no longer toggled.
        if (!bucket.isEmpty()) sectionViews.put(key, bucket);
    }

    protected void showSection(String key) {
        if (key == null) key = "";
        openSection = key;
        // an unknown or empty key shows no section
        if (!sectionViews.containsKey(openSection)) openSection = "";
        for (java.util.Map.Entry<String, java.util.List<View>> en : sectionViews.entrySet()) {
            boolean show = en.getKey().equals(openSection);
            for (View v : en.getValue()) v.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (scroll == null) return;
        // It scrolls to the top first and then to the section's first row. Because the lambda
        // reads openSection when it runs, a newer showSection call made before then decides the
        // target.
        scroll.post(() -> {
            scroll.smoothScrollTo(0, 0);
            if (!openSection.isEmpty() && sectionViews.containsKey(openSection)
                    && !sectionViews.get(openSection).isEmpty()) {
                scrollToView(sectionViews.get(openSection).get(0));
            }
        });
    }

    /**
     * Shows the hub by hiding every tracked section and scrolling back to the top.
     */
    protected void showHub() {
        showSection("");
    }

}
