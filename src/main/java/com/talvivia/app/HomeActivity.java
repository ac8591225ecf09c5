/*
 * Drives the home screen: it paints dashboard cards, sync status strips, an ad strip and the
 * module tiles at once from cached stats and Prefs, then calls bootstrap.php, saves what it
 * returns for offline starts, and paints again. Tile visibility combines permission gates, mode
 * flags, the app_menu hidden list and the owner's hidden tiles. Tile order comes from a saved
 * order merged through TileOrder, and it can be changed in an in-place editor that reuses the
 * TileDefs of the last render. The today-collection card and the attendance card fill in
 * asynchronously. Check-in and check-out need a location fix approved by AttGate before the toggle
 * is posted. An expired subscription, a demo mode or a locked mode can send the user to another
 * screen before anything is drawn.
 */
package com.talvivia.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity {

    /**
     * Support link or number from the last bootstrap. An empty value makes readers fall back to
     * Prefs.getLiveChatUrl.
     */
    private String liveChatUrl = "";
    /**
     * Badge count for the bell button. Each successful bootstrap sets it to the server's unread
     * count plus the number of bootstrap alerts. A cache render shows whatever is held in memory,
     * which is 0 on a fresh create.
     */
    private int unread = 0;
    // When true the body shows the tile order editor instead of the tile grid.
    private boolean tileEditMode = false;
    // Tiles built by the last render(), reused by the order editor.
    private java.util.List<TileDef> lastTileDefs;
    // Tile keys in the order being edited; saved via Prefs.saveTileOrder on Done.
    private java.util.List<String> editorOrder;

    /** Each distinct tile key, in tile-definition order. {@code null} tiles -> empty. */
    private static java.util.List<String> defaultOrderOf(java.util.List<TileDef> tiles) {
        // Keeps the first occurrence of each key, so tiles keyed [sales, customers, sales] give
        // [sales, customers]. The result is a new mutable list, which callers such as the Reset
        // button remove entries from.
        java.util.List<String> out = new java.util.ArrayList<>();
        if (tiles != null) {
            for (TileDef t : tiles) {
                if (!out.contains(t.key)) out.add(t.key);
            }
        }
        return out;
    }

    /** The activity a tile key opens, or null if it has none. */
    private static Class<?> tileTarget(String key) {
        // Switching on a null String throws NullPointerException in Java, so null is handled
        // before the switch.
        if (key == null) return null;
        // A key that maps to nothing here returns null, and render drops that tile. Several keys
        // share one activity, for example due_ledger and customers both map to CustomersActivity.
        // render builds its own listeners for due_ledger and sales_payment before it reaches this
        // lookup, so those two entries do not decide the targets of those tiles there.
        switch (key) {
            case "support":           return SupportActivity.class;
            case "expenses":          return ExpensesActivity.class;
            case "warehouses":        return WarehousesActivity.class;
            case "suppliers":         return SuppliersActivity.class;
            case "due_ledger":        return CustomersActivity.class;
            case "staff":             return StaffActivity.class;
            case "stock_counts":      return StockCountActivity.class;
            case "alerts":            return AlertsActivity.class;
            case "reports_v340":      return ReportsV340Activity.class;
            case "reports":           return ReportsActivity.class;
            case "subscription":      return SubscriptionActivity.class;
            case "kitchen_analytics": return KitchenAnalyticsActivity.class;
            case "hide_tiles":        return HideTilesActivity.class;
            case "statements":        return CustomerStatementActivity.class;
            case "parking":           return ParkingActivity.class;
            case "hospital":          return HospitalActivity.class;
            case "park":              return ParkActivity.class;
            case "bus":               return BusActivity.class;
            case "distribution":      return DistributionActivity.class;
            case "bridge":            return BridgeSetupActivity.class;
            case "public_invoice":    return PublicInvoiceActivity.class;
            case "receipt_verify":    return ReceiptVerifyActivity.class;
            case "custom_print":      return CustomPrintActivity.class;
            case "installments":      return InstallmentsActivity.class;
            case "payroll":           return PayrollActivity.class;
            case "cashbox":           return CashboxActivity.class;
            case "refunds":           return RefundsActivity.class;
            case "credit_notes":      return CreditNotesActivity.class;
            case "sales_assistant":   return SalesAssistantActivity.class;
            case "notifications":     return NotificationsActivity.class;
            case "due_reminders":     return DueRemindersActivity.class;
            case "devices":           return DevicesActivity.class;
            case "themes":            return ThemesActivity.class;
            case "quotations":        return QuotationsActivity.class;
            case "warranties":        return WarrantiesActivity.class;
            case "wastage":           return WastageActivity.class;
            case "recurring":         return RecurringExpenseActivity.class;
            case "today_collection":  return TodayCollectionActivity.class;
            case "receipt_settings":  return PrintSettingsActivity.class;
            case "wallet":            return WalletActivity.class;
            case "sales":             return SalesActivity.class;
            case "purchases":         return PurchasesActivity.class;
            case "purchase_orders":   return PurchaseOrdersActivity.class;
            case "transfers":         return TransferActivity.class;
            case "cash_counter":      return CashCounterActivity.class;
            case "products":          return ProductsActivity.class;
            case "approvals":         return ApprovalsActivity.class;
            case "customers":         return CustomersActivity.class;
            case "printer":           return PrinterActivity.class;
            case "labels":            return LabelsActivity.class;
            case "settings":          return SettingsActivity.class;
            case "sales_payment":     return SettingsActivity.class;
            default:                  return null;
        }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Titles the screen with the shop name from Prefs, falling back to the product name when
        // none is saved.
        scaffold(shopName(), false, true);
        // Expired subscription: open the block screen instead.
        if (SubscriptionBlock.isExpiredOffline(this)) {
            // The return after finish() keeps the expired path from starting a sync or a render on
            // an activity that is closing.
            SubscriptionBlock.openBlocked(this);
            finish();
            return;
        }
        // Ask for the notification permission (Android 13+).
        requestNotifPermission();
        // A demo shop in a mode other than general/restaurant goes to that mode's hub.
        if (Prefs.isDemoShop(this)) {
            String dm = Prefs.getDemoMode(this);
            // An empty mode, "general" and "restaurant" all stay on this screen. Any other value,
            // for example "bus", hands off to DemoModes.hubFor("bus") and finishes this activity.
            if (!dm.isEmpty() && !"general".equals(dm) && !"restaurant".equals(dm)) {
                openDemoHub(dm);
                return;
            }
        }
        // A locked mode other than general/restaurant also goes to that mode's hub.
        String lm = Prefs.getLockedMode(this);
        // This runs for every shop, not only demo shops. The demo check above takes precedence
        // when both are set.
        if (!lm.isEmpty() && !"general".equals(lm) && !"restaurant".equals(lm)) {
            openDemoHub(lm);
            return;
        }
        SyncEngine.syncNow(this); // silent background push
        // Painting from cache does not wait for the sync started on the line above. The bootstrap
        // refresh it triggers repaints when the server answers.
        renderFromCacheOrBootstrap();
        // Offer any pending crash report.
        SessionKick.showPendingCrashReport(this);
    }

    @Override protected void onResume() {
        // onResume also runs right after onCreate, so the expiry check and the redirect logic
        // cover both entry paths.
        super.onResume();
        // The subscription may have expired while away.
        if (SubscriptionBlock.isExpiredOffline(this)) {
            SubscriptionBlock.openBlocked(this);
            finish();
            return;
        }
        // Refresh offline counters/labels whenever returning to this screen.
        SyncEngine.refreshCounts(this);
        // Re-renders only when something has already been drawn. After onCreate redirects to a
        // mode hub the body is empty, and nothing is rebuilt here.
        if (body != null && body.getChildCount() > 0) renderFromCacheOrBootstrap();
        try { GuideHost.maybeShow(this); } catch (Throwable ignored) { }
        // A new account gets the guide offered once.
        if (Prefs.isGuideNewAccount(this) && !Prefs.isGuideOfferShown(this)) {
            // The flag is cleared before posting, so the guide is offered at most once even if the
            // screen resumes again. The post defers the offer until after layout, and the
            // isFinishing check covers the activity closing in the meantime.
            Prefs.clearGuideNewAccount(this);
            body.post(() -> { if (!isFinishing()) GuideHost.offerGuide(this); });
        }
    }

    private String shopName() {
        JSONObject shop = Prefs.getShop(this);
        // optString with a default of "" means a missing or non-string name also falls back to the
        // product name.
        String name = shop.optString("name", "");
        return name.isEmpty() ? "TalviVia" : name;
    }

    // Opens the support chat on WhatsApp. The saved value may be a bare number
    // (reduced to its digits) or a full link; a help message is pre-filled.
    private void openSupportWhatsApp() {
        String numPref = liveChatUrl;
        // The in-memory value from the latest bootstrap wins. Prefs is read only when that value
        // is empty.
        if (numPref == null || numPref.trim().isEmpty()) numPref = Prefs.getLiveChatUrl(this);
        if (numPref == null || numPref.trim().isEmpty()) {
            toastLong(Lang.t(this, "support_number_unset"));
            return;
        }
        String raw = numPref.trim();
        String url;
        // A full link — use as-is.
        if (raw.startsWith("http://") || raw.startsWith("https://") || raw.contains("wa.me")) {
            url = raw;
        } else {
            // Bare number: strip everything but digits.
            String digits = raw.replaceAll("[^0-9]", "");
            if (digits.isEmpty()) { toastLong(Lang.t(this, "support_number_unset")); return; }
            url = "https://wa.me/" + digits;
        }
        try {
            if (!url.contains("text=")) {
                String msg = Lang.t(this, "help_needed_shop_lbl") + shopName();
                String sep = url.contains("?") ? "&text=" : "?text=";
                // URLEncoder applies form encoding, so spaces in the message become '+'.
                url = url + sep + URLEncoder.encode(msg, "UTF-8");
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable t) {
            toastLong(Lang.t(this, "link_open_failed"));
        }
    }

    /* ---------------------- notification runtime permission ---------------------- */

    /** Request code for POST_NOTIFICATIONS (runtime on Android 13+). */
    private static final int REQ_NOTIF = 1004;
    /** Request code for ACCESS_FINE_LOCATION, used by attendance. */
    private static final int REQ_LOC = 1005;

    private void requestNotifPermission() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // the prompt.
            if (android.os.Build.VERSION.SDK_INT < 33) return;
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        REQ_NOTIF);
            }
        } catch (Throwable ignored) { /* best-effort; never crash home on the prompt */ }
    }

    /* ---------------------- render from cache, then refresh from server ---------------------- */

    private void renderFromCacheOrBootstrap() {
        // Paint at once from cached data and Prefs, then refresh from the server.
        LocalDb db = LocalDb.get(this);
        // Stats are cached only by a successful bootstrap. On a first launch this is null, and
        // render shows zeros.
        JSONObject stats = db.getMetaJson("stats_json");
        JSONObject shop = db.getMetaJson("shop_json");
        // The shop stored in the local database is preferred, with the Prefs copy as the fallback.
        if (shop == null) shop = Prefs.getShop(this);
        JSONObject data = new JSONObject();
        try {
            data.put("shop", shop);
            data.put("user", Prefs.getUser(this));
            if (stats != null) data.put("stats", stats);
            // At this point unread still holds the count from the previous bootstrap in this
            // activity's lifetime.
            data.put("notifications_unread", unread);
            // Fills liveChatUrl from Prefs when it is empty, so the chat button works before
            // bootstrap answers.
            if (liveChatUrl == null || liveChatUrl.isEmpty()) liveChatUrl = Prefs.getLiveChatUrl(this);
            data.put("live_chat_url", liveChatUrl);
            data.put("support_contact", Prefs.getSupportContact(this));
            data.put("ads", Prefs.getAds(this));
            data.put("app_menu", Prefs.getAppMenu(this));
        } catch (Throwable ignored) {}
        // The object mirrors the bootstrap response's keys, so render reads cached and server data
        // the same way.
        render(data, stats != null);
        // Every cache paint is followed by a network refresh. The Sync, Refresh and Done buttons
        // all go through this method, so each of them also triggers bootstrap.php.
        loadBootstrap();
    }

    private void loadBootstrap() {
        ApiClient.get(this, "bootstrap.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                // Subscription data is stored first, so the expiry check in the next onCreate or
                // onResume uses the latest state even if a mode redirect returns early below.
                SubscriptionBlock.saveFromData(HomeActivity.this, data);
                JSONObject shop = data.optJSONObject("shop");
                if (shop != null) Prefs.saveShopJson(HomeActivity.this, shop);
                JSONObject user = data.optJSONObject("user");
                if (user != null) Prefs.saveUserJson(HomeActivity.this, user);
                // An absent live_chat_url becomes "", which clears both the field and the saved
                // value.
                liveChatUrl = data.optString("live_chat_url", "");
                Prefs.saveLiveChatUrl(HomeActivity.this, liveChatUrl);
                Prefs.saveSupportContact(HomeActivity.this, data.optString("support_contact", ""));
                Prefs.saveAdsJson(HomeActivity.this, data.optJSONArray("ads"));
                // Cache the per-tile show/hide menu so an offline start still applies it.
                Prefs.saveAppMenuJson(HomeActivity.this, data.optJSONObject("app_menu"));
                Prefs.savePaymentMethods(HomeActivity.this, data.optJSONArray("payment_methods"));
                Prefs.saveTaxConfig(HomeActivity.this, data.optJSONObject("tax_config"));
                Prefs.savePointsConfig(HomeActivity.this, data.optJSONObject("points_config"));
                Prefs.saveRestaurant(HomeActivity.this, data.optJSONObject("restaurant"));
                Prefs.saveModes(HomeActivity.this, data.optJSONObject("modes"));
                Prefs.saveDemo(HomeActivity.this, data.optBoolean("is_demo", false));
                // A changed demo mode or locked mode (other than general/restaurant)
                // switches to that mode's hub.
                String prevDemo = Prefs.getDemoMode(HomeActivity.this);
                String nd = data.optString("demo_mode", "");
                Prefs.saveDemoMode(HomeActivity.this, nd);
                if (data.optBoolean("is_demo", false) && !nd.isEmpty()
                        && !"general".equals(nd) && !"restaurant".equals(nd)
                        && !nd.equals(prevDemo)) {
                    openDemoHub(nd);
                    // Returning skips the rest of the caching, the stats save and the repaint,
                    // because this activity is finishing.
                    return;
                }
                String prevLocked = Prefs.getLockedMode(HomeActivity.this);
                // Unlike the demo check, a locked mode redirects whether or not the shop is a
                // demo.
                String locked = data.optString("locked_mode", "");
                Prefs.saveLockedMode(HomeActivity.this, locked);
                if (!locked.isEmpty() && !"general".equals(locked)
                        && !"restaurant".equals(locked) && !locked.equals(prevLocked)) {
                    openDemoHub(locked);
                    return;
                }
                Prefs.noteWarrantySettings(HomeActivity.this, data);
                Prefs.noteSalesSystem(HomeActivity.this, data);
                // Cache the categories list for offline use.
                JSONArray cats = data.optJSONArray("categories");
                if (cats != null) {
                    Prefs.saveCategories(HomeActivity.this, cats);
                    // Categories are written to both Prefs and the local database meta table under
                    // categories_json.
                    LocalDb.get(HomeActivity.this).setMeta("categories_json", cats.toString());
                }
                // Unread is replaced, not added to, so stale counts do not pile up. With 3 unread
                // and 2 alerts the bell shows "🔔 5".
                unread = data.optInt("notifications_unread", 0);
                // Bootstrap alerts count as unread and are handed to the notification checker.
                org.json.JSONArray alertsArr = data.optJSONArray("alerts");
                if (alertsArr != null && alertsArr.length() > 0) {
                    unread += alertsArr.length();
                    NotificationChecker.noteBootstrapAlerts(HomeActivity.this, alertsArr);
                }
                JSONObject stats = data.optJSONObject("stats");
                // Saved so the next cache render, for example on resume or offline, shows these
                // numbers at once.
                if (stats != null) LocalDb.get(HomeActivity.this).setMeta("stats_json", stats.toString());
                SalesWidgetProvider.refreshAll(HomeActivity.this);
                // Repaints with the full bootstrap data, including the fresh ads and app_menu that
                // were saved above.
                render(data, false);
                VersionCheck.checkAfterBootstrap(HomeActivity.this);
            }
            @Override public void onErr(String msg) {
                // Show the error only if no stats are cached, once per render.
                if (LocalDb.get(HomeActivity.this).getMetaJson("stats_json") == null
                        && body.findViewWithTag("bootstrap_err") == null) {
                    TextView err = Ui.tv(HomeActivity.this, msg, 15, Ui.RED, false);
                    err.setTag("bootstrap_err");
                    body.addView(err);
                }
            }
        });
    }

    /* ---------------------- UI ---------------------- */

    /** One renderable home tile; the click listener is captured when it is built,
     *  so the order editor can reuse it by key. */
    private static final class TileDef {
        /**
         * section is an index from 0 to 2 into the three section grids. click is built once per
         * render, and the editor and the grid both use it by key.
         */
        final int section; final String key; final String icon; final String label; final OnClickListener click;
        TileDef(int s, String k, String i, String l, OnClickListener c) {
            section = s; key = k; icon = i; label = l; click = c;
        }
    }

    private void render(JSONObject data, boolean fromCache) {
        // Every render starts from an empty body, so each caller gets a full rebuild rather than
        // an update of views.
        body.removeAllViews();
        // Cleared so that a today-collection response for the old card fails the todayDash
        // identity check in loadTodayCollection and is dropped.
        todayDash = null; // previous render's card refs are gone
        // While arranging, the order editor replaces the grid.
        if (tileEditMode) {
            // In edit mode the data passed in is not drawn at all. The editor uses lastTileDefs
            // from the previous grid render.
            renderTileEditor();
            return;
        }
        data.optJSONObject("shop");
        data.optJSONObject("user");
        JSONObject stats = data.optJSONObject("stats"); if (stats == null) stats = new JSONObject();

        LocalDb db = LocalDb.get(this);
        // A value of 0 means no pull has been recorded, and the "last sync" line is left out.
        long lastPull = db.getMetaLong("last_pull_at", 0);

        // Top row: Sync  ..  Chat  Notification  Settings  Logout
        LinearLayout top = Ui.row(this);

        Button sync = Ui.btn(this, "🔄", false);
        sync.setOnClickListener(v -> {
            toast(Lang.t(this, "sync_running"));
            // The callback reports SyncEngine.lastError if one is set, otherwise a success toast,
            // and then re-renders so the pending and failed counts update.
            SyncEngine.syncNow(this, () -> {
                toastLong(SyncEngine.lastError != null && !SyncEngine.lastError.isEmpty()
                        ? SyncEngine.lastError : Lang.t(this, "sync_done"));
                renderFromCacheOrBootstrap(); // re-read + refresh count badges
            });
        });
        top.addView(sync);

        View spacer = new View(this);
        // Width 0 with weight 1 takes all leftover space, which pushes the chat, bell, settings
        // and logout buttons to the right edge.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        spacer.setLayoutParams(sp);
        top.addView(spacer);

        Button chat = Ui.btn(this, "💬", false);
        chat.setOnClickListener(v -> openSupportWhatsApp());
        top.addView(chat);

        // The count appears next to the bell only when positive.
        Button bell = Ui.btn(this, unread > 0 ? "🔔 " + unread : "🔔", false);
        bell.setOnClickListener(v -> startActivity(new Intent(this, NotificationsActivity.class)));
        top.addView(bell);

        Button settings = Ui.btn(this, "⚙", false);
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        top.addView(settings);

        Button logout = Ui.btn(this, "🚪", false);
        logout.setOnClickListener(v -> doLogout());
        top.addView(logout);

        body.addView(top);
        body.addView(Ui.spacer(this, 6));

        // Offline / pending sync status strip
        SyncEngine.refreshCounts(this);
        // Counts are read after refreshCounts. Pending and failed items are summed into one
        // waiting figure.
        int pending = db.pendingCount();
        int failed = db.failedCount();
        boolean online = ApiClient.isOnline(this);
        int waiting = pending + failed;
        // The strip shows when anything is waiting or the device is offline. Offline with 0
        // waiting shows just the offline badge. Online with 2 pending and 1 failed shows "🔄 3"
        // followed by the suffix.
        if (waiting > 0 || !online) {
            String msg;
            if (!online) {
                msg = Lang.t(this, "offline_badge")
                        + (waiting > 0 ? " — " + waiting + Lang.t(this, "pending_syncs_suffix") : "");
            } else {
                msg = "🔄 " + waiting + Lang.t(this, "pending_syncs_suffix");
            }
            TextView status = Ui.tv(this, msg, 13, Ui.INK, true);
            status.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
            GradientDrawable bgd = new GradientDrawable();
            bgd.setColor(Ui.WARN_BG);
            bgd.setCornerRadius(Ui.dp(this, 14));
            bgd.setStroke(1, Ui.LINE);
            status.setBackground(bgd);
            body.addView(status);
            body.addView(Ui.spacer(this, 6));
        }
        // Failed items also get a red line of their own that opens SyncIssuesActivity.
        if (failed > 0) {
            TextView f = Ui.tv(this, "⚠️ " + Lang.t(this, "sync_problem") + " (" + failed + ")", 14, Ui.RED, true);
            f.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
            f.setOnClickListener(v -> startActivity(new Intent(this, SyncIssuesActivity.class)));
            body.addView(f);
        }
        // The raw sync error is shown only when there are no failed items, since the failed line
        // already covers that case.
        if (SyncEngine.lastError != null && !SyncEngine.lastError.isEmpty() && failed == 0) {
            body.addView(Ui.tv(this, SyncEngine.lastError, 12, 0xFFEF6C00, false));
        }

        // Tile keys hidden by the app menu; empty when none are set.
        java.util.Set<String> adminHide = hiddenTileKeys(data);

        // Dashboard stat grid — each card gated by its permission and tile visibility.
        GridLayout g = new GridLayout(this);
        // Four columns. Each card uses width 0 with column weight 1, so the visible cards share
        // the row evenly whatever number pass their gates.
        g.setColumnCount(4);
        // The value has two lines, the amount and then the bill count. dashValueCard splits it at
        // the newline.
        if (!adminHide.contains("sales")) g.addView(dashCard("💰 " + Lang.t(this, "today_sales"),
                Ui.money(stats.optDouble("today_sales_amount", 0)) + "\n" + stats.optInt("today_sales_count", 0) + Lang.t(this, "bills_suffix")));
        // Today's income: owners or holders of the 'ledger' perm, hidden with either
        // the "sales" or the "today_collection" tile.
        if ((Prefs.isOwner(this) || Prefs.hasPerm(this, "ledger"))
                && !adminHide.contains("sales") && !adminHide.contains("today_collection"))
            g.addView(dashCard("💵 " + Lang.t(this, "today_income"), Ui.money(stats.optDouble("today_income", 0))));
        if (Prefs.hasPerm(this, "expenses") && !adminHide.contains("expenses"))
            g.addView(dashCard("💸 " + Lang.t(this, "today_expenses"), Ui.money(stats.optDouble("today_expenses", 0))));
        if (Prefs.hasPerm(this, "products") && !adminHide.contains("products"))
            g.addView(dashCard("📦 " + Lang.t(this, "stock_value"), Ui.money(stats.optDouble("stock_value", 0))));
        body.addView(g);

        // Second stat grid, two columns, with each card gated only by tile visibility.
        GridLayout g2 = new GridLayout(this);
        g2.setColumnCount(2);
        if (!adminHide.contains("reports"))
            g2.addView(dashCard(Lang.t(this, "today_profit_lbl"), Ui.money(stats.optDouble("today_profit", 0))));
        if (!adminHide.contains("customers"))
            g2.addView(dashCard("📕 " + Lang.t(this, "receivable"), Ui.money(stats.optDouble("receivable", 0))));
        if (!adminHide.contains("suppliers"))
            g2.addView(dashCard("📗 " + Lang.t(this, "payable"), Ui.money(stats.optDouble("payable", 0))));
        if (!adminHide.contains("products"))
            g2.addView(dashCard("⚠️ " + Lang.t(this, "low_stock"), stats.optInt("low_stock_count", 0) + Lang.t(this, "items_total_products") + stats.optInt("product_count", 0)));
        // The collection card is hidden with either the "sales" or the "today_collection"
        // tile; its value is filled in later by loadTodayCollection().
        if (!adminHide.contains("sales") && !adminHide.contains("today_collection")) {
            // Stored so loadTodayCollection can fill it in later. The "—" placeholder stays if no
            // value arrives.
            todayDash = dashValueCard(Lang.t(this, "today_collection_title"), "—");
            todayDash.card.setOnClickListener(v -> startActivity(new Intent(this, TodayCollectionActivity.class)));
            g2.addView(todayDash.card);
        }
        body.addView(g2);

        if (Prefs.isDemoShop(this)) addDemoCard();

        // A non-demo shop locked to restaurant mode gets a mode banner.
        if (!Prefs.isDemoShop(this) && "restaurant".equals(Prefs.getLockedMode(this)))
            addLockedModeCard();

        // The cashbox line needs both the owner role or the cashbox permission and a visible
        // cashbox tile.
        if (Prefs.isOwner(this) || Prefs.hasPerm(this, "cashbox")) {
            if (!adminHide.contains("cashbox")) {
                TextView cb = Ui.tv(this, Lang.t(this, "cashbox_balance_lbl")
                        + Ui.money(stats.optDouble("cashbox_balance", 0)), 14, Ui.GREEN, true);
                LinearLayout.LayoutParams cbp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cbp.setMargins(Ui.dp(this, 12), 0, 0, 0);
                cb.setLayoutParams(cbp);
                body.addView(cb);
            }
        }
        if (lastPull > 0) {
            // SyncEngine.bdTime turns the stored millisecond timestamp into display text.
            TextView lp = Ui.tv(this, Lang.t(this, "last_sync") + ": " + SyncEngine.bdTime(lastPull), 12, Ui.MUTED, false);
            LinearLayout.LayoutParams lbp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lbp.setMargins(Ui.dp(this, 12), 0, 0, 0);
            lp.setLayoutParams(lbp);
            body.addView(lp);
        }
        // Attendance card, filled in by loadAttendanceCard() below.
        LinearLayout attBox = new LinearLayout(this);
        attBox.setOrientation(LinearLayout.VERTICAL);
        attBox.setTag("attendance_box");
        body.addView(attBox);
        body.addView(Ui.spacer(this, 8));

        // Ads carousel.
        renderAds(data.optJSONArray("ads"));

        // ---- Hero: Quick Sell + Buy ----
        sectionLabel(Lang.t(this, "section_main"));
        LinearLayout hero = Ui.row(this);
        // The hero buttons follow the pos and purchases keys in the app menu, which are separate
        // from the tiles keyed sales and purchases.
        if (Prefs.hasPerm(this, "sales") && !adminHide.contains("pos")) {
            Button qs = Ui.btn(this, "🛒 " + Lang.t(this, "quick_sell"), true);
            qs.setTextSize(17);
            qs.setOnClickListener(v -> startActivity(new Intent(this, PosActivity.class)));
            // Each hero button has weight 1, so one visible button fills the row and two share it.
            hero.addView(qs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        if (Prefs.hasPerm(this, "purchases") && !adminHide.contains("purchases")) {
            Button buy = Ui.btn(this, "📦 " + Lang.t(this, "buy"), true);
            buy.setTextSize(17);
            buy.setOnClickListener(v -> startActivity(new Intent(this, PurchaseCreateActivity.class)));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            bp.setMargins(Ui.dp(this, 8), 0, 0, 0);
            hero.addView(buy, bp);
        }
        body.addView(hero);

        body.addView(Ui.spacer(this, 6));
        // "Arrange" entry: switches to the tile order editor.
        LinearLayout arrangeRow = Ui.row(this);
        View arrSp = new View(this);
        arrSp.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        arrangeRow.addView(arrSp);
        Button arrange = Ui.btn(this, Lang.t(this, "arrange_tiles"), false);
        arrange.setTextSize(12);
        // The seed order must be set before renderTileEditor, which falls back to the grid when
        // editorOrder is null. The seed depends on lastTileDefs, which only a full grid render
        // sets.
        arrange.setOnClickListener(v -> {
            tileEditMode = true;
            editorOrder = editorSeedOrder();
            body.removeAllViews();
            renderTileEditor();
        });
        arrangeRow.addView(arrange);
        body.addView(arrangeRow);

        // ---- 3-column section grids ----
        // Build every visible tile, then place each into its section's grid.
        GridLayout[] sectionGrid = new GridLayout[3];
        String[] sectionKeys = {"section_ledgers", "section_business", "section_more"};
        // Tiles the owner has hidden.
        java.util.Set<String> hiddenTiles = Prefs.getHiddenTiles(this);
        java.util.List<TileDef> tiles = new java.util.ArrayList<>();
        // Visibility is decided per definition in this order: mode flags, permission gate,
        // app-menu hide, warranty setting, owner hide. Any failure skips the tile.
        for (HomeTiles.Def td : HomeTiles.ALL) {
            // Restaurant-only tiles are added separately below.
            if (td.restaurantOnly) continue;
            // Mode-specific tiles only when their mode is enabled.
            if (td.distributionOnly && !Prefs.isDistributionEnabled(this)) continue;
            if (td.parkingOnly && !Prefs.isParkingEnabled(this)) continue;
            if (td.hospitalOnly && !Prefs.isHospitalEnabled(this)) continue;
            if (td.parkOnly && !Prefs.isParkEnabled(this)) continue;
            if (td.busOnly && !Prefs.isBusEnabled(this)) continue;

            // The gate string is either "always", "owner", or the name of a permission checked
            // with Prefs.hasPerm.
            String gate = PermCatalog.gateFor(td.key);
            boolean show;
            if ("always".equals(gate)) show = true;
            else if ("owner".equals(gate)) show = Prefs.isOwner(this);
            else show = Prefs.hasPerm(this, gate); // gate is a perm key

            // Tiles marked never-hideable ignore the app-menu hide, but the warranty check and the
            // owner hide below still apply to them.
            if (adminHide.contains(td.key) && !HomeTiles.isNeverHideable(td.key)) show = false; // app-menu hide
            if ("warranties".equals(td.key) && !Prefs.isWarrantyEnabled(this)) show = false;
            if (HomeTiles.isHiddenByOwner(td.key, hiddenTiles)) show = false; // owner hide toggle
            if (!show) continue;

            OnClickListener click;
            // These two keys get custom intents and never use tileTarget.
            if ("due_ledger".equals(td.key)) {
                // Customers list filtered to those with dues.
                click = v -> {
                    Intent i = new Intent(this, CustomersActivity.class);
                    i.putExtra("due_only", true);
                    startActivity(i);
                };
            } else if ("sales_payment".equals(td.key)) {
                // Settings opened on the sales category only.
                click = v -> {
                    Intent i = new Intent(this, SettingsActivity.class);
                    i.putExtra("only_category", "sales");
                    startActivity(i);
                };
            } else {
                final Class<?> target = tileTarget(td.key);
                // A key with no mapped activity is dropped silently rather than drawn as a dead
                // tile.
                if (target == null) continue;
                click = v -> startActivity(new Intent(this, target));
            }
            // The label is translated at build time, so the editor shows the same text as the
            // grid.
            tiles.add(new TileDef(td.section, td.key, td.icon, Lang.t(this, td.labelKey), click));
        }

        // "Tickets" tile: restaurant mode with the 'sales' perm, unless hidden by
        // the app menu or by the owner.
        HomeTiles.Def tickDef = HomeTiles.byKey("tickets");
        // The tickets tile is added outside the HomeTiles loop, and only if HomeTiles still
        // defines it.
        if (Prefs.isRestaurantEnabled(this) && Prefs.hasPerm(this, "sales")
                && !adminHide.contains("tickets")
                && !HomeTiles.isHiddenByOwner("tickets", hiddenTiles)
                && tickDef != null) {
            tiles.add(new TileDef(0, "tickets", tickDef.icon, Lang.t(this, tickDef.labelKey),
                    v -> startActivity(new Intent(this, TicketsActivity.class))));
        }

        // Restaurant operation tiles; which ones show is decided by RestaurantTiles.
        java.util.Set<String> effHideEarly = HomeTiles.effectiveHidden(hiddenTiles, adminHide);
        for (String key : RestaurantTiles.extraKeys(Prefs.isRestaurantEnabled(this),
                Prefs.hasPerm(this, "reservations"), Prefs.hasPerm(this, "sales"),
                Prefs.hasPerm(this, "kitchen"), Prefs.hasPerm(this, "kitchen_analytics"),
                effHideEarly)) {
            HomeTiles.Def rd = HomeTiles.byKey(key);
            if (rd == null) continue;
            final Class<?> act;
            // Only these six keys have a screen here. Any other key from extraKeys is skipped.
            if ("qr_menu".equals(key)) act = QrMenuActivity.class;
            else if ("reservations".equals(key)) act = ReservationsActivity.class;
            else if ("floor_map".equals(key)) act = TablesMapActivity.class;
            else if ("kitchen_display".equals(key)) act = KitchenActivity.class;
            else if ("orders".equals(key)) act = OrdersActivity.class;
            else if ("kitchen_analytics".equals(key)) act = KitchenAnalyticsActivity.class;
            else continue;
            tiles.add(new TileDef(0, key, rd.icon, Lang.t(this, rd.labelKey),
                    v -> startActivity(new Intent(this, act))));
        }

        // Custom tiles from `app_menu.custom`; each opens its url outside the app.
        org.json.JSONObject menu = data.optJSONObject("app_menu");
        if (menu == null) menu = Prefs.getAppMenu(this);
        org.json.JSONArray custom = menu == null ? null : menu.optJSONArray("custom");
        if (custom != null) {
            for (int i = 0; i < custom.length(); i++) {
                org.json.JSONObject ct = custom.optJSONObject(i);
                if (ct == null) continue;
                String ckey = ct.optString("key", "");
                // Custom entries are filtered by the app-menu hidden list only, not by the owner's
                // hidden tiles.
                if (adminHide.contains(ckey)) continue;
                String curl = ct.optString("url", "");
                // An entry without a url is skipped. A missing icon becomes 🔗 and a missing label
                // becomes the url itself.
                if (curl.isEmpty()) continue;
                String cicon = ct.optString("icon", "");
                if (cicon.isEmpty()) cicon = "🔗";
                String clabel = ct.optString("label", "");
                if (clabel.isEmpty()) clabel = curl;
                final String openUrl = curl;
                // A custom tile without a key gets one derived from its url.
                tiles.add(new TileDef(2, ckey.isEmpty() ? "custom:" + curl : ckey, cicon, clabel, v -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl))); }
                    catch (Throwable t) { toastLong(Lang.t(this, "link_open_failed")); }
                }));
            }
        }

        // Keep the built tiles for the editor, then place them in the saved order.
        lastTileDefs = tiles;
        for (int i = 0; i < 3; i++) {
            sectionLabel(Lang.t(this, sectionKeys[i]));
            sectionGrid[i] = grid3();
            body.addView(sectionGrid[i]);
        }
        java.util.Map<String, TileDef> tileByKey = new java.util.HashMap<>();
        // If two TileDefs share a key, the map keeps the later one, and only that one is placed.
        for (TileDef t : tiles) tileByKey.put(t.key, t);
        // "tickets" is pinned within the section-0 tiles that are shown this render.
        java.util.Set<String> shown = new java.util.HashSet<>();
        // Only section-0 keys shown in this render are passed to the pin logic for "tickets".
        for (TileDef t : tiles) if (t.section == 0) shown.add(t.key);
        java.util.List<String> order =
                TileOrder.mergeWithPin(Prefs.getTileOrder(this), defaultOrderOf(tiles), "tickets", shown);
        for (String k : order) {
            TileDef t = tileByKey.get(k);
            // A key can be in the saved order yet not built this render, for example because of a
            // missing permission or a turned-off mode.
            if (t == null) continue; // key not rendered this time
            View tv = addTile(sectionGrid[t.section], t.icon, t.label, t.click);
            // Guide anchor named by the tile key.
            if (tv != null) tv.setTag("guide:tile_" + k);
        }

        Button refresh = Ui.btn(this, "🔄 " + Lang.t(this, "refresh"), false);
        // Starts a push in the background and repaints at once from cache, which also calls
        // bootstrap again.
        refresh.setOnClickListener(v -> { SyncEngine.syncNow(this); renderFromCacheOrBootstrap(); });
        body.addView(Ui.spacer(this, 10));
        body.addView(refresh, Ui.matchWrap(4));
        // Fill in the today-collection card and the attendance card.
        loadTodayCollection();
        loadAttendanceCard();
    }

    /** The editor's starting order: the saved order merged with the current tiles;
     *  "tickets" is left out while restaurant mode is on. */
    private java.util.List<String> editorSeedOrder() {
        // Copied into a new ArrayList so the editor can reorder and remove entries whatever kind
        // of list TileOrder returns.
        java.util.List<String> merged = new java.util.ArrayList<>(
                TileOrder.merge(Prefs.getTileOrder(this), defaultOrderOf(lastTileDefs)));
        // The editor therefore never lists the tickets tile while restaurant mode is on.
        if (Prefs.isRestaurantEnabled(this)) merged.remove("tickets");
        return merged;
    }

    /** Tile order editor: one row per tile, grouped by section, each with ↑/↓
     *  buttons; Reset clears the saved order, Done saves it and re-renders. */
    private void renderTileEditor() {
        // Either value can be null if Arrange was never reached through a grid render. Turning the
        // mode off first keeps the fallback render from coming straight back here.
        if (lastTileDefs == null || editorOrder == null) {
            // No tile model — fall back to the grid.
            tileEditMode = false;
            renderFromCacheOrBootstrap();
            return;
        }
        java.util.Map<String, TileDef> byKey = new java.util.HashMap<>();
        java.util.Map<String, Integer> sectionOf = new java.util.HashMap<>();
        // sectionOf lets TileOrder keep moves inside one section, even though editorOrder is a
        // single flat list across all three.
        for (TileDef t : lastTileDefs) { byKey.put(t.key, t); sectionOf.put(t.key, t.section); }

        body.addView(Ui.tv(this, Lang.t(this, "arrange_hint"), 13, Ui.MUTED, false));
        body.addView(Ui.spacer(this, 6));

        // Reset (back to the default tile order) and Done.
        LinearLayout topBar = Ui.row(this);
        Button reset = Ui.btn(this, Lang.t(this, "arrange_reset"), false);
        reset.setOnClickListener(v -> {
            // The saved order is cleared right away, even if the user leaves without tapping Done.
            Prefs.clearTileOrder(this);
            editorOrder = defaultOrderOf(lastTileDefs);
            // Applies the same tickets removal as editorSeedOrder, so Reset and the first seed
            // list the same tiles.
            if (Prefs.isRestaurantEnabled(this)) editorOrder.remove("tickets");
            body.removeAllViews();
            renderTileEditor();
        });
        topBar.addView(reset, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button done = Ui.btn(this, Lang.t(this, "arrange_done"), true);
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        dp2.setMargins(Ui.dp(this, 8), 0, 0, 0);
        done.setOnClickListener(v -> {
            // Saves the list exactly as edited. The next grid render merges it with the current
            // tiles again.
            Prefs.saveTileOrder(this, editorOrder);
            tileEditMode = false;
            // Returns to the grid through the full cache-then-bootstrap path.
            renderFromCacheOrBootstrap();
        });
        topBar.addView(done, dp2);
        body.addView(topBar);

        String[] sectionKeys = {"section_ledgers", "section_business", "section_more"};
        for (int s = 0; s < 3; s++) {
            sectionLabel(Lang.t(this, sectionKeys[s]));
            // Each section pass walks the whole flat order and keeps its own tiles, so rows keep
            // their relative order within each section.
            for (String key : editorOrder) {
                TileDef t = byKey.get(key);
                if (t == null || t.section != s) continue;
                final String k = key;
                LinearLayout r = Ui.card(this);
                LinearLayout row = Ui.row(this);
                TextView lbl = Ui.tv(this, t.icon + "  " + t.label, 15, Ui.INK, false);
                lbl.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(lbl);
                Button up = Ui.btn(this, "↑", false);
                up.setOnClickListener(v -> {
                    // The editor is rebuilt only when TileOrder reports an actual move. A tap at
                    // the top or bottom of a section does nothing.
                    if (TileOrder.moveWithinSection(editorOrder, k, sectionOf, true)) {
                        body.removeAllViews(); renderTileEditor();
                    }
                });
                row.addView(up);
                Button dn = Ui.btn(this, "↓", false);
                dn.setOnClickListener(v -> {
                    if (TileOrder.moveWithinSection(editorOrder, k, sectionOf, false)) {
                        body.removeAllViews(); renderTileEditor();
                    }
                });
                row.addView(dn);
                r.addView(row);
                body.addView(r);
                body.addView(Ui.spacer(this, 6));
            }
        }
    }

    /* ---------------------- ads carousel ---------------------- */

    /** A fixed-height horizontal strip of ad images. Ads without an image_url are
     *  skipped; with more than one ad, scrolling snaps to whole cards and a dot
     *  pager shows the current card. */
    private void renderAds(JSONArray ads) {
        // Nothing is drawn, not even the spacer, when no ads exist.
        if (ads == null || ads.length() == 0) return;
        java.util.List<JSONObject> shown = new java.util.ArrayList<>();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.optJSONObject(i);
            // Ads without an image_url are dropped before layout, so the card count and the dot
            // count match.
            if (ad != null && !ad.optString("image_url", "").isEmpty()) shown.add(ad);
        }
        if (shown.isEmpty()) return;

        // Each card is one screen width minus the body's horizontal padding, so one card fills the
        // view.
        int screenW = getResources().getDisplayMetrics().widthPixels - Ui.dp(this, 24); // minus body padding
        int cardH = Ui.dp(this, 90);
        int gap = Ui.dp(this, 8);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, cardH));

        LinearLayout strip = new LinearLayout(this);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < shown.size(); i++) {
            JSONObject ad = shown.get(i);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setColor(Ui.GREEN_SOFT);
            cardBg.setCornerRadius(Ui.dp(this, 12));
            cardBg.setStroke(1, Ui.LINE);
            iv.setBackground(cardBg);
            iv.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dp(HomeActivity.this, 12));
                }
            });
            iv.setClipToOutline(true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenW, cardH);
            // The right margin goes on every card except the last, so the step between card starts
            // is screenW plus gap.
            if (i < shown.size() - 1) lp.setMargins(0, 0, gap, 0);
            iv.setLayoutParams(lp);
            ImageLoader.load(this, ad.optString("image_url", ""), iv);
            String title = ad.optString("title", "");
            if (!title.isEmpty()) iv.setContentDescription(title);
            final String link = ad.optString("link", "");
            if (!link.isEmpty()) {
                iv.setOnClickListener(v -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }
                    catch (Throwable t) { toastLong(Lang.t(this, "link_open_failed")); }
                });
            }
            strip.addView(iv);
        }
        scroll.addView(strip);
        body.addView(scroll);

        if (shown.size() > 1) {
            // Snap to the nearest whole card shortly after scrolling stops. The flag
            // ignores scroll callbacks caused by the snap animation itself.
            android.os.Handler snapHandler
                    = new android.os.Handler(android.os.Looper.getMainLooper());
            // Single-element holder, so the scroll listener can refer to the snap runnable that is
            // assigned after it is declared.
            java.lang.Runnable[] snapper = new java.lang.Runnable[1];
            final boolean[] programmatic = {false};
            snapper[0] = () -> {
                int step = screenW + gap;
                if (step <= 0) return;
                // Rounds to the nearest card start. With a step of 1020px and scrollX 1600,
                // 1600/1020 ≈ 1.57 rounds to 2, so the target is 2040.
                int target = Math.round((float) scroll.getScrollX() / step) * step;
                if (target != scroll.getScrollX()) {
                    programmatic[0] = true;
                    scroll.smoothScrollTo(target, 0);
                    // The flag stays set for 350ms so scroll events from the smooth scroll do not
                    // schedule another snap.
                    snapHandler.postDelayed(() -> programmatic[0] = false, 350);
                }
            };
            scroll.setOnScrollChangeListener((v, sx, sy, osx, osy) -> {
                if (programmatic[0]) return;
                // Each user scroll cancels the pending snap and schedules a new one, so snapping
                // happens only once scrolling has been still for 140ms.
                snapHandler.removeCallbacks(snapper[0]);
                snapHandler.postDelayed(snapper[0], 140); // after the drag rests
            });
            TextView dots = Ui.tv(this, dotsText(0, shown.size()), 12, Ui.MUTED, false);
            dots.setGravity(Gravity.CENTER);
            body.addView(dots);
            // Uses the view tree observer for the dot pager because the view's own scroll-change
            // listener slot is already taken by the snapper.
            final android.view.ViewTreeObserver.OnScrollChangedListener dotsListener = () -> {
                int step = screenW + gap;
                if (step > 0) {
                    // The index is clamped to the last card, and below to 0, before updating the
                    // dots.
                    int card = Math.min(Math.round((float) scroll.getScrollX() / step),
                            shown.size() - 1);
                    dots.setText(dotsText(Math.max(0, card), shown.size()));
                }
            };
            scroll.getViewTreeObserver().addOnScrollChangedListener(dotsListener);
            scroll.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { }
                @Override public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnScrollChangedListener(dotsListener);
                }
            });
        }
        body.addView(Ui.spacer(this, 8));
    }

    private String dotsText(int active, int total) {
        StringBuilder sb = new StringBuilder();
        // For dotsText(1, 3) this produces "○ ● ○", with the trailing space trimmed.
        for (int i = 0; i < total; i++) sb.append(i == active ? "● " : "○ ");
        return sb.toString().trim();
    }

    /** Tile keys listed in `app_menu.hidden`; empty when absent. */
    private java.util.Set<String> hiddenTileKeys(JSONObject data) {
        java.util.Set<String> out = new java.util.HashSet<>();
        // A null data argument is allowed and goes straight to the Prefs copy of the menu.
        JSONObject menu = data == null ? null : data.optJSONObject("app_menu");
        if (menu == null) menu = Prefs.getAppMenu(this);          // offline-safe fallback
        if (menu == null) return out;
        JSONArray hidden = menu.optJSONArray("hidden");
        if (hidden == null) return out;
        for (int i = 0; i < hidden.length(); i++) {
            String k = hidden.optString(i, "");
            // Blank or non-string entries read as "" and are left out.
            if (!k.isEmpty()) out.add(k);
        }
        return out;
    }

    private void sectionLabel(String title) {
        // Each section header is a row with a small colored bar and a bold title, added straight
        // to the body.
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 12), 0, Ui.dp(this, 4));
        // Ui.GREEN-filled bar + ink bold title.
        View bar = new View(this);
        GradientDrawable barBg = new GradientDrawable();
        barBg.setColor(Ui.GREEN);
        barBg.setCornerRadius(Ui.dp(this, 2));
        bar.setBackground(barBg);
        bar.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 4), Ui.dp(this, 16)));
        row.addView(bar);
        TextView t = Ui.tv(this, title, 14.5f, Ui.INK, true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.setMargins(Ui.dp(this, 8), 0, 0, 0);
        t.setLayoutParams(tp);
        row.addView(t);
        body.addView(row);
    }

    // Fixed 3-column grid for module tiles (wraps to as many rows as needed).
    private GridLayout grid3() {
        GridLayout gl = new GridLayout(this);
        // Only the column count is fixed. Rows are added as tiles come in, and each tile's layout
        // params share the width.
        gl.setColumnCount(3);
        return gl;
    }

    private View dashCard(String label, String value) {
        // Convenience wrapper that drops the label and value references for cards that are never
        // updated.
        return dashValueCard(label, value).card;
    }

    /** The today-collection card of the current render, refilled asynchronously. */
    private DashValue todayDash;

    private DashValue dashValueCard(String label, String value) {
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        TextView l = Ui.tv(this, label, 10, Ui.MUTED, false);
        c.addView(l);
        TextView v = Ui.tv(this, value, 15, Ui.GREEN, true);
        // A two-line value: first line bold green, the rest as a muted second line.
        int nl = value == null ? -1 : value.indexOf('\n');
        if (nl >= 0) {
            v.setText(value.substring(0, nl));
            c.addView(v);
            c.addView(Ui.tv(this, value.substring(nl + 1), 12, Ui.MUTED, false));
        } else {
            c.addView(v);
        }
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // Width 0 with column weight 1 makes the cards in one row share the grid width evenly.
        lp.width = 0;
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.setMargins(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        c.setLayoutParams(lp);
        DashValue dv = new DashValue();
        dv.card = c; dv.label = l; dv.value = v;
        return dv;
    }

    private static final class DashValue {
        /**
         * Keeps the card and its two text views so async code can update text or hide the card
         * without searching the view tree.
         */
        View card; TextView label; TextView value;
    }

private void addTile(GridLayout gl, String icon, String label, final Class<?> target) {
        // Wraps a plain activity class in a click listener that starts it, then uses the listener
        // overload.
        addTile(gl, icon, label, v -> startActivity(new Intent(this, target)));
    }

    // Compact tile (icon + label of up to two lines) that shares its column's width.
    private LinearLayout newTile(String icon, String label) {
        LinearLayout t = new LinearLayout(this);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12));
        GradientDrawable tileBg = new GradientDrawable();
        tileBg.setColor(Ui.CARD);
        tileBg.setCornerRadius(Ui.dp(this, 12));
        tileBg.setStroke(1, Ui.LINE);
        t.setBackground(tileBg);
        // A minimum height keeps tiles with one-line and two-line labels the same size.
        t.setMinimumHeight(Ui.dp(this, 84));
        TextView ic = Ui.tv(this, icon, 24, Ui.INK, false);
        ic.setGravity(Gravity.CENTER);
        int iconSize = Ui.dp(this, 44);
        ic.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        ic.setBackground(Ui.chipCircle(this));
        t.addView(ic);
        TextView lb = Ui.tv(this, label, 13, Ui.INK, false);
        lb.setGravity(Gravity.CENTER);
        lb.setMaxLines(2);
        // Long labels stop at two lines with a trailing ellipsis instead of making their row
        // taller.
        lb.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lbl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lbl.setMargins(0, Ui.dp(this, 6), 0, 0);
        lb.setLayoutParams(lbl);
        t.addView(lb);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        // Combined with column weight 1, every tile in a 3-column row gets a third of the width
        // whatever its label length.
        lp.width = 0; // share the column width equally (wraps within it)
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.setMargins(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        t.setLayoutParams(lp);
        return t;
    }

    private View addTile(GridLayout gl, String icon, String label, OnClickListener onClick) {
        LinearLayout t = newTile(icon, label);
        // The same listener object from the TileDef is attached, so the grid tile and the editor
        // entry refer to one action.
        t.setOnClickListener(onClick);
        gl.addView(t);
        return t;
    }

    private void openDemoHub(String mode) {
        // Guards against starting a second hub when both onCreate and a bootstrap callback try to
        // redirect a closing activity.
        if (isFinishing()) return;
        startActivity(new Intent(this, DemoModes.hubFor(mode)));
        finish();
    }

    private void addLockedModeCard() {
        LinearLayout c = Ui.card(this);
        // Shows only the restaurant mode's icon and display name. It has no action.
        c.addView(Ui.tv(this, DemoModes.iconFor("restaurant") + " " + DemoModes.displayName(this,"restaurant"), 15, Ui.INK, true));
        body.addView(c);
    }

    private void addDemoCard() {
        LinearLayout c = Ui.card(this);
        String mode = Prefs.getDemoMode(this);
        // A shop without a saved demo mode is shown as general.
        if (mode.isEmpty()) mode = "general";
        c.addView(Ui.tv(this, "🎛️ " + Lang.t(this, "demo_mode_current") + ": "
                        + DemoModes.displayName(this,mode), 15, Ui.INK, true));
        // Button into this mode's own hub.
        if (!"general".equals(mode) && !"restaurant".equals(mode)) {
            Button open = Ui.btn(this, DemoModes.iconFor(mode)
                    + " " + DemoModes.displayName(this,mode) + Lang.t(this, "ax_4543f51a"), true);
            final String modeFinal = mode;
            open.setOnClickListener(v -> openDemoHub(modeFinal));
            c.addView(open);
        }
        // General mode: pick a demo category; the first entry means all categories.
        if ("general".equals(mode)) {
            c.addView(Ui.tv(this, Lang.t(this, "demo_pick_category"), 14, Ui.INK, false));
            final java.util.List<String> cats = Prefs.getCategories(this);
            Spinner catSp = new Spinner(this);
            Ui.styleSpinner(this, catSp);
            java.util.List<String> catLabels = new java.util.ArrayList<>();
            catLabels.add(Lang.t(this, "demo_all_categories"));
            catLabels.addAll(cats);
            catSp.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, catLabels));
            String saved = Prefs.getDemoCategory(this);
            int sel = 0;
            // The list shown has an extra first entry, so a saved category at cats index i selects
            // position i+1. For cats ["A","B"] and saved "B" the selection is 2. An unknown or
            // empty saved value stays on 0.
            for (int i = 0; i < cats.size(); i++) if (cats.get(i).equals(saved)) { sel = i + 1; break; }
            catSp.setSelection(sel);
            catSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                    // Position 0 stores "", meaning all categories. Any other position maps back
                    // by subtracting 1.
                    String val = pos <= 0 ? "" : cats.get(pos - 1);
                    Prefs.saveDemoCategory(HomeActivity.this, val);
                }
                @Override public void onNothingSelected(AdapterView<?> p) {}
            });
            c.addView(catSp);
        }
        body.addView(c);
        body.addView(Ui.spacer(this, 10));
    }

    /* ---------------------- today's collection on home ---------------------- */

    /** Fills the today-collection card: today's cached total first (marked offline
     *  when not online), then, when online, the fresh value from the server, which
     *  is cached. A 403 hides the card. Results for a card replaced by a newer
     *  render are ignored. */
    private void loadTodayCollection() {
        // The card this call fills is captured here and compared with todayDash on return, so a
        // later render's card is never written by an older request.
        final DashValue dv = todayDash;
        if (dv == null) return;
        final String today = TodayCollection.todayYmd();
        TodayCollection cached = TodayCollection.fromCache(Prefs.getTodayCollectionCache(this));
        // A cache from an earlier day is ignored, so yesterday's total is never shown as today's.
        boolean cachedToday = cached != null && cached.isToday(today);
        if (!ApiClient.isOnline(this)) {
            if (cachedToday) showTodayValue(dv, cached, true);
            else dv.value.setText("—"); // no cache while offline
            return;
        }
        // The cached value, without the offline note, stays on screen until the response replaces
        // it.
        if (cachedToday) showTodayValue(dv, cached, false); // shown while the fresh fetch runs
        ApiClient.getWithCode(this, "today_collection.php", (code, data, err, fromCache) -> {
            if (todayDash != dv) return; // a newer render replaced our card
            if (code == 200 && data != null) {
                TodayCollection fresh = TodayCollection.fromJson(data);
                if (fresh != null) {
                    // The raw JSON is cached so the next call can rebuild the value offline with
                    // TodayCollection.fromCache.
                    Prefs.saveTodayCollectionCache(this, data.toString());
                    showTodayValue(dv, fresh, false);
                    return;
                }
            }
            if (code == 403) {
                // A 403 hides the whole card for this render. The next render creates it again and
                // asks again.
                dv.card.setVisibility(View.GONE);
                return;
            }
            // Other failures: the cached value if it is still today's, else a dash.
            TodayCollection still = TodayCollection.fromCache(Prefs.getTodayCollectionCache(this));
            if (still != null && still.isToday(TodayCollection.todayYmd())) showTodayValue(dv, still, true);
            else dv.value.setText("—");
        });
    }

    /** Shows a collection total; the label gets the offline note when the value
     *  comes from the cache. */
    private void showTodayValue(DashValue dv, TodayCollection tc, boolean readouts) {
        // Only totalCash is displayed. The label is reset on every call, so the offline note is
        // removed once a fresh value arrives.
        dv.value.setText(Ui.money(tc.totalCash));
        dv.label.setText(readouts
                ? Lang.t(this, "today_collection_title") + " · "
                        + Lang.t(this, "today_collection_offline_note")
                : Lang.t(this, "today_collection_title"));
    }

    /* ---------------------- attendance card ---------------------- */

    /** Reloads the attendance card in place, if one is on screen. */
    private void loadAttendanceCard() {
        // Works only when a child tagged "attendance_box" is on screen. Otherwise no request is
        // made.
        final LinearLayout box = findAttendanceBox();
        if (box == null) return;
        ApiClient.get(this, "attendance.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) { renderAttendance(box, data); }
            // An error empties the box instead of leaving an outdated card.
            @Override public void onErr(String msg) { box.removeAllViews(); }
        });
    }

    /** Finds the attendance card among the body's children by its "attendance_box" tag. */
    private LinearLayout findAttendanceBox() {
        if (body == null) return null;
        for (int i = 0; i < body.getChildCount(); i++) {
            View child = body.getChildAt(i);
            // Only direct children of body are searched, so a box nested inside another view is
            // not found.
            if (child instanceof LinearLayout && "attendance_box".equals(child.getTag())) return (LinearLayout) child;
        }
        return null;
    }

    /** Renders today's shifts, the monthly totals and one check-in/out button. */
    private void renderAttendance(LinearLayout box, JSONObject data) {
        // Clearing first lets this method be called repeatedly on the same box, both for the
        // initial load and after each toggle.
        box.removeAllViews();
        LinearLayout c = Ui.card(this);
        c.addView(Ui.tv(this, Lang.t(this, "attendance_today"), 15, Ui.GREEN, true));

        JSONObject open = data.optJSONObject("open_shift");
        JSONArray today = data.optJSONArray("today_shifts");
        if (today != null) {
            for (int i = 0; i < today.length(); i++) {
                JSONObject s = today.optJSONObject(i); if (s == null) continue;
                // Android's org.json optString returns the literal text "null" for a JSON null, so
                // that value counts as still open, the same as an empty or missing check_out.
                boolean closed = !s.optString("check_out", "").isEmpty() && !"null".equals(s.optString("check_out", ""));
                String cin = s.optString("check_in", "");
                String cout = closed ? s.optString("check_out", "") : Lang.t(this, "shift_running");
                // Hours are added only when the key exists and is not JSON null. The value is
                // printed as given, followed by the closing text.
                String hrs = (s.has("hours") && !s.isNull("hours")) ? "  (" + s.opt("hours") + Lang.t(this, "hours_close") : "";
                c.addView(Ui.tv(this, "• " + cin + " → " + cout + hrs, 13, Ui.MUTED, false));
                AttLocUi.addLocationRows(this, c, s, closed);
            }
        }
        JSONObject month = data.optJSONObject("month");
        if (month != null) {
            c.addView(Ui.tv(this, Lang.t(this, "this_month_lbl") + month.optInt("days", 0)
                            + Lang.t(this, "days_sep") + month.opt("total_hours") + Lang.t(this, "hours_sep")
                            + month.optInt("shift_count", 0) + Lang.t(this, "shifts_suffix"),
                    13, Ui.MUTED, false));
        }

        // The button's action is fixed when the card is drawn: an open_shift means checkout,
        // otherwise checkin. The next toggle response redraws it with the new state.
        final boolean isOpen = (open != null);
        Button btn = Ui.btn(this, Lang.t(this, isOpen ? "checkout_btn" : "checkin_btn"), true);
        btn.setOnClickListener(v -> doAttendanceToggle(isOpen ? "checkout" : "checkin", box));
        c.addView(Ui.spacer(this, 8));
        c.addView(btn, Ui.matchWrap(4));

        box.addView(c);
        box.addView(Ui.spacer(this, 10));
        // Ask for location up front so the check-in/out tap does not wait on it.
        ensureLocationPermission();
    }

    /** Set once the user has answered a location ask on this Home screen, so a denial is not asked again on each repaint. */
    private boolean locationAnswered;

    /** Requests ACCESS_FINE_LOCATION if it is not granted yet and not answered before; never throws. */
    private void ensureLocationPermission() {
        // Result codes come back as REQ_LOC. With no toggle stashed, onRequestPermissionsResult
        // ignores them.
        if (locationAnswered) return;
        try {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQ_LOC);
            }
        } catch (Throwable ignored) { /* card render must never fail on the permission ask */ }
    }

    // Attendance is location-gated locally before any network call; the verdicts
    // come from AttGate, these methods are platform plumbing around it.
    private boolean attFetchInFlight;
    // Toggle waiting for the permission result, resumed in onRequestPermissionsResult.
    private String pendingAttAction;
    /**
     * The pending action and box are always set and cleared together.
     */
    private LinearLayout pendingAttBox;

    private boolean hasLocPermission() {
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private boolean anyLocProviderOn() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;
            // Either GPS or network location being on counts, which matches the providers
            // fetchFixThenToggle may choose.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Throwable ignored) {
            return false; // could not determine -> treat as off
        }
    }

    /** Newest cached fix across enabled providers, without a fresh request.
     *  {@code null} when permission is missing or nothing is cached. */
    private Location lastKnownLocation() {
        try {
            if (!hasLocPermission()) return null;
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            Location best = null;
            // Only enabled providers are searched. The newest fix by wall-clock time wins, and a
            // missing last fix is skipped.
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** A fix's age in ms, from elapsed realtime, falling back to wall-clock time;
     *  -1 for no fix, never negative otherwise. */
    private static long fixAgeMs(Location loc) {
        if (loc == null) return -1L;
        try {
            // Elapsed realtime is used first because it does not jump when the wall clock changes.
            // A fix taken at 2,000,000,000ns when the clock reads 5,000,000,000ns is 3000ms old.
            long ageNs = SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos();
            long ms = ageNs / 1_000_000L;
            // Any negative result, for example from clock skew, is clamped to 0.
            return ms < 0 ? 0 : ms;
        } catch (Throwable t) {
            long ms = System.currentTimeMillis() - loc.getTime();
            return ms < 0 ? 0 : ms;
        }
    }

    /**
     * Check-in/out entry point. Without location permission the toggle is stashed
     * and the permission requested; the result resumes it. Any other blocking
     * pre-check shows its message. Otherwise a fix is fetched before sending.
     */
    private void doAttendanceToggle(final String action, final LinearLayout box) {
        // Taps are dropped while a location fetch is running. The flag does not cover the network
        // post that follows.
        if (attFetchInFlight) return; // one fetch at a time
        final boolean isCheckout = "checkout".equals(action);

        // Result 0 proceeds and result 1 means the permission is missing. Any other value is shown
        // as a message. Below, code 2 is used when no provider is on and code 3 when the location
        // service cannot be obtained.
        int perm = AttGate.preCheck(hasLocPermission(), anyLocProviderOn());
        if (perm == 1) {
            // Stashed so the permission result can resume this exact toggle on this box.
            pendingAttAction = action;
            pendingAttBox = box;
            try {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQ_LOC);
            } catch (Throwable t) {
                // If the request itself throws, the stash is cleared so a later permission result
                // does not replay this toggle.
                pendingAttAction = null;
                pendingAttBox = null;
                toastLong(Lang.t(this, AttGate.messageKey(perm, isCheckout)));
            }
            return;
        }
        if (perm != 0) {
            toastLong(Lang.t(this, AttGate.messageKey(perm, isCheckout)));
            return;
        }

        fetchFixThenToggle(action, box);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results mean the ask was cancelled before the user saw it.
        if (requestCode == REQ_LOC && grantResults.length > 0) locationAnswered = true;
        // Results for REQ_NOTIF, and REQ_LOC results from the card's own upfront request, stop
        // here because nothing is stashed.
        if (requestCode != REQ_LOC || pendingAttAction == null) return;
        String action = pendingAttAction;
        LinearLayout box = pendingAttBox;
        // Cleared before re-running, so a second permission request made by that run starts with a
        // fresh stash and cannot loop on the same one.
        pendingAttAction = null;
        pendingAttBox = null;
        if (grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            doAttendanceToggle(action, box); // re-run the gate with the fresh grant
        } else {
            // A denial shows the same message as precheck result 1 without a location.
            toastLong(Lang.t(this, AttGate.messageKey(1,
                    "checkout".equals(action))));
        }
    }

    /** Requests one fresh fix — getCurrentLocation on API 30+, requestSingleUpdate
     *  otherwise — falling back to the last known fix after 10 s or when neither
     *  request can be made, then decides. */
    private void fetchFixThenToggle(final String action, final LinearLayout box) {
        LocationManager service;
        try {
            service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        } catch (Throwable t) {
            toastLong(Lang.t(this, AttGate.messageKey(3,
                    "checkout".equals(action))));
            return;
        }
        if (service == null) {
            // Cannot even ask the OS: the toggle is never sent.
            toastLong(Lang.t(this, AttGate.messageKey(3,
                    "checkout".equals(action))));
            return;
        }
        final LocationManager lm = service;
        String provider;
        try {
            // GPS is preferred. Network location is used only when GPS is off.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else {
                provider = null;
            }
        } catch (Throwable t) {
            provider = null;
        }
        if (provider == null) {
            // No provider on: the toggle is never sent.
            toastLong(Lang.t(this, AttGate.messageKey(2,
                    "checkout".equals(action))));
            return;
        }

        // The flag is raised only after every early return above, so those paths cannot leave taps
        // blocked.
        attFetchInFlight = true;
        showProgress(Lang.t(this, "att_loc_fetching"));

        final Handler handler = new Handler(Looper.getMainLooper());
        // One-shot guard shared by the timeout, the fix callback and the fallback path. All three
        // run on the main thread, through the main looper or the main executor, so only the first
        // one to run finishes the fetch.
        final boolean[] fired = {false};
        // Filled in when the single-update listener is used, so the timeout can remove it.
        final LocationListener[] holder = {null};

        final Runnable timeout = () -> {
            if (fired[0]) return; // the fresh fix already resolved it
            fired[0] = true;
            if (holder[0] != null) {
                try { lm.removeUpdates(holder[0]); } catch (Throwable ignored) { }
            }
            finishAttFetch(action, box, lastKnownLocation()); // cached fallback
        };
        // After 10 seconds without a fresh fix, the newest cached fix is used.
        handler.postDelayed(timeout, 10000L);

        // getCurrentLocation may deliver null when no fix could be found, and finishAttFetch then
        // decides with an age of -1.
        final Consumer<Location> onFix = loc -> {
            if (fired[0]) return;
            fired[0] = true;
            handler.removeCallbacks(timeout);
            finishAttFetch(action, box, loc);
        };

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                lm.getCurrentLocation(provider, null, getMainExecutor(), onFix);
            } else {
                // Throwing sends devices older than API 30 to the same single-update branch used
                // when getCurrentLocation fails.
                throw new IllegalStateException("pre-30: single update path");
            }
        } catch (Throwable t) {
            // Older API or getCurrentLocation failed: single update instead.
            try {
                holder[0] = new LocationListener() {
                    @Override public void onLocationChanged(Location loc) { onFix.accept(loc); }
                    @Override public void onProviderDisabled(String p) { }
                    @Override public void onProviderEnabled(String p) { }
                    @Override public void onStatusChanged(String p, int s, android.os.Bundle e) { }
                };
                // The listener is stored in holder first, so the timeout can unregister it if no
                // update arrives.
                lm.requestSingleUpdate(provider, holder[0], Looper.getMainLooper());
            } catch (Throwable t2) {
                // Can't even single-update: fall straight back to the cached fix.
                if (!fired[0]) {
                    fired[0] = true;
                    handler.removeCallbacks(timeout);
                    finishAttFetch(action, box, lastKnownLocation());
                }
            }
        }
    }

    /** Ends the fetch: hides the progress, re-runs the AttGate decision on the fix
     *  in hand, then either shows the block message (toggle not sent) or sends. */
    private void finishAttFetch(String action, LinearLayout box, Location loc) {
        // The flag is cleared before deciding, so a blocked result allows an immediate retry.
        attFetchInFlight = false;
        hideProgress();
        boolean isCheckout = "checkout".equals(action);
        // Permission and provider state are read again because they may have changed during the
        // wait of up to 10 seconds. The fix age then lets AttGate reject a stale or missing fix.
        int decision = AttGate.decide(hasLocPermission(), anyLocProviderOn(), fixAgeMs(loc));
        if (!AttGate.sends(decision)) {
            toastLong(Lang.t(this, AttGate.messageKey(decision, isCheckout)));
            return;
        }
        // The toggle is sent only after AttGate approves the decision, using the coordinates of
        // the fix that was checked.
        sendAttendanceToggle(action, box, loc.getLatitude(), loc.getLongitude());
    }

    /** Posts the toggle with its lat/lng; on success the returned attendance data
     *  is re-rendered in place. */
    private void sendAttendanceToggle(String action, LinearLayout box, double lat, double lng) {
        // This local named body hides the activity's body view inside this method. It is only the
        // request payload.
        JSONObject body = new JSONObject();
        try {
            body.put("action", action);
            body.put("lat", lat);
            body.put("lng", lng);
        } catch (Throwable ignored) {
        }
        showProgress(Lang.t(this, "attendance_saving"));
        ApiClient.post(this, "attendance_toggle.php", body, new ApiClient.Cb() {
            @Override public void onOk(JSONObject data) {
                hideProgress();
                toast(Lang.t(HomeActivity.this, "attendance_done"));
                // The response holds the same attendance data as attendance.php, so the card
                // redraws with the check-in/out button flipped. A repaint since the tap may have
                // replaced the box, so the one on screen is painted.
                LinearLayout shown = findAttendanceBox();
                renderAttendance(shown != null ? shown : box, data);
            }
            // On error the card stays as it was, so the user can tap the same button again.
            @Override public void onErr(String msg) { hideProgress(); toastLong(msg); }
        });
    }
}
