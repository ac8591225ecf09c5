/*
 * Robolectric tests, one per user job across Settings, sync, notifications, approvals, today's
 * collection, the home-screen widget and device sessions. Each test seeds the fake API store
 * (api.store) and the app's local state, drives real activities through taps and typing, then
 * checks the UI, SharedPreferences-backed Prefs, LocalDb and the store. The helpers above the
 * tests open Settings at a given entry, feed picked files back to a screen, record sales through
 * the sync queue and locate buttons near a piece of text. Most tests start with paidShop() so that
 * requests are not refused for a lapsed subscription.
 */
package com.talvivia.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** One test per job of settings, sync, notifications, approvals, today's collection, the widget and devices. */
public class SettingsJobsTest extends AppTestBase {

    /**
     * Returns the shop's row in the fake API store. Tests put fields into this row and expect the
     * app to see them, and they read back from it what the app saved.
     */
    JSONObject shopRow() { return api.store.shop(shop); }

    /**
     * Inserts a product straight into the store at a purchase price of 50 and a sale price of 80,
     * so the app learns of it only by fetching or syncing. When stock is at or below low, the
     * alert tests treat the product as low in stock.
     */
    JSONObject product(String name, double stock, double low) throws Exception {
        return api.store.insert(shop, "products", json("name", name, "sku", "", "category", "", "purchase_price", 50,
                "sale_price", 80, "stock", stock, "low_stock_threshold", low, "archived", false));
    }

    /** The first (or last) visible text that equals the given one exactly. */
    View exact(Activity a, String text, boolean last) {
        // Every matching view is collected so the caller can take either end: index 0 for the
        // first match, size − 1 for the last. An empty list gives null, which callers assert on.
        List<View> all = exactMatches(a, text);
        return all.isEmpty() ? null : all.get(last ? all.size() - 1 : 0);
    }

    /**
     * Builds the label in whichever language the app is set to, so lookups keep working after the
     * language test switches it.
     */
    String label(String entryKey) { return SettingsGroups.entryLabel(entryKey, Lang.isBn(ctx)); }

    /** The full Settings screen with the given entry's card and entry opened. */
    SettingsActivity settings(String entryKey) {
        SettingsActivity a = open(SettingsActivity.class);
        // With a null key the screen is left on its category overview.
        if (entryKey != null) {
            // Opens the card that holds the entry by clicking the first view whose text equals
            // that category's title.
            click(exact(a, SettingsGroups.categoryTitle(SettingsGroups.categoryOf(entryKey), Lang.isBn(ctx)), false));
            // The profile entry is not clicked, because opening its card is enough for its fields
            // to appear. For every other entry the last view with that exact label is clicked.
            if (!"profile".equals(entryKey)) click(exact(a, label(entryKey), true));
        }
        return a;
    }

    /** The sales-only Settings screen (Home tile sales_payment) with one entry opened. */
    SettingsActivity sales(String entryTitle) {
        // The only_category extra limits the screen to the sales category, so the entry can be
        // clicked without opening a card first.
        SettingsActivity a = open(SettingsActivity.class, new Intent(ctx, SettingsActivity.class).putExtra("only_category", "sales"));
        click(exact(a, entryTitle, true));
        return a;
    }

    /** Hands a picked document back to the screen that asked for it. */
    void pick(Activity a, byte[] bytes, String name) {
        // Takes the intent the screen most recently started, which is the document-picker request,
        // so the result can be matched back to it.
        Intent ask = started(a);
        Uri uri = Uri.parse("content://picked/" + name);
        // Registers the bytes under a content URI that is made up for the test, so the screen can
        // read them through its ContentResolver as if a real file had been picked.
        shadowOf(ctx.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(uri));
        // Lets the main looper run so the screen finishes handling the result before the caller
        // goes on.
        idle();
    }

    /** A sale recorded the way checkout records it: a sale_create op pushed by the sync engine. */
    void sell(double total, double paid, String method, long customerId) throws Exception {
        JSONObject item = json("name", "Loose item", "manual", true, "qty", 1, "price", total);
        // The amount due is worked out here rather than by the app. For example, a total of 200
        // with 50 paid queues a due of 150.
        SyncEngine.enqueueAndKick(ctx, "sale_create", json("items", jsonArray(item), "customer_id", customerId,
                "total", total, "paid", paid, "due", total - paid, "payment_method", method, "sale_date", now()), "sale");
        // Waits until the queue is empty and nothing has failed, so the sale is known to be on the
        // server before the test reads server rows.
        waitFor(() -> LocalDb.get(ctx).pendingCount() == 0 && LocalDb.get(ctx).failedCount() == 0);
    }

    /**
     * Formatting with Locale.US keeps the digits ASCII even while the app shows Bengali, which
     * keeps the sale_date value in a fixed format.
     */
    static String now() { return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date()); }

    /** The first button of the card that shows the given text. */
    View buttonNear(Activity a, String text) {
        // Walks up from the view that shows the text, one ancestor at a time, and searches each
        // ancestor's descendants. The first level that holds any Button wins, so the nearest
        // enclosing card supplies the button. It returns null only if no ancestor up to the root
        // holds a button.
        for (ViewParent p = waitText(a, text).getParent(); p instanceof ViewGroup; p = p.getParent()) {
            List<View> in = new ArrayList<>();
            collect((View) p, in);
            for (View v : in) if (v instanceof Button) return v;
        }
        return null;
    }

    File downloadBackup(SettingsActivity a) {
        // Clicks the first view whose text is exactly the download entry's text.
        click(exact(a, "backup_download", false));
        // Waits for the file-created dialog, which shows only after the backup has been written.
        waitText(a, "file_created_title");
        File[] files = new File(ctx.getCacheDir(), "backups").listFiles();
        // Expects exactly one file in the cache's backups folder, so any backup already there from
        // earlier in the same test would fail this check.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void j01_openAndSearchSettings() throws Exception {
        paidShop();
        SettingsActivity a = fromHome("⚙", SettingsActivity.class);
        // "demo" should leave the demo entry visible and filter out unrelated entries such as
        // language.
        type(a, "search", "demo");
        assertNotNull(exact(a, label("demo"), true));
        assertNull(exact(a, label("language"), true));
        type(a, "search", "printer");
        // A term that matches no entry shows the no-results text together with the moved-settings
        // hint.
        waitText(a, "no_settings_found\nsettings_moved_hint");
        type(a, "search", "");
        assertNull(find(a, "no_settings_found"));
        // Clearing the search brings back the category cards.
        assertNotNull(exact(a, SettingsGroups.categoryTitle("general", true), false));
    }

    @Test
    public void j02_editBusinessProfile() throws Exception {
        paidShop();
        // The flag is stored as the number 1 rather than a boolean, and the profile screen is
        // expected to show it as on.
        shopRow().put("kitchen_copy", 1);                              // set on the receipt settings, carried as 0/1
        SettingsActivity a = settings("profile");
        // The form fills in asynchronously, so the test waits until the name field holds the
        // server's current name before typing.
        waitFor(() -> input(a, "shop_name_lbl") != null && input(a, "shop_name_lbl").getText().toString().equals(shopRow().optString("name")));
        assertTrue(shows(a, "kitchen_copy_lbl: on_lbl"));
        type(a, "shop_name_lbl", "Rahman Store");
        type(a, "address_lbl", "Mirpur 10");
        tap(a, "save");
        waitToastEquals("profile_saved");
        assertEquals("Mirpur 10", shopRow().getString("address"));
        // The new name is checked in three places: the store row, what the app would get from a
        // fresh bootstrap, and the cached name in Prefs.
        assertEquals("Rahman Store", ApiClient.getBlocking(ctx, "bootstrap.php").getJSONObject("shop").getString("name"));
        assertEquals("Rahman Store", Prefs.getShopName(ctx));

        // A profile that failed to load is not saved over with blank fields: Save loads it first.
        String mobile = shopRow().getString("mobile");
        offline(true);
        // Opened while offline, so the profile load fails and the form stays unfilled.
        SettingsActivity off = settings("profile");
        waitForBackgroundWork();
        offline(false);
        type(off, "shop_name_lbl", "Corner");
        tap(off, "save");
        // Save reloads the profile before writing, so the typed name is replaced by the stored one
        // and nothing blank reaches the server.
        waitFor(() -> input(off, "shop_name_lbl").getText().toString().equals("Rahman Store"));
        assertEquals(mobile, shopRow().getString("mobile"));
    }

    @Test
    public void j03_uploadShopLogo() throws Exception {
        paidShop();
        SettingsActivity a = settings("profile");
        // The image bytes are decoded from base64 and handed to the screen as logo.png.
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        tap(a, "logo_upload_btn");
        pick(a, png, "logo.png");
        waitToastEquals("logo_uploaded");
        String url = shopRow().getString("logo_url");
        // The stored URL must point at the API host, which shows the upload went through the
        // server.
        assertTrue(url, url.startsWith("https://pos-api.example/"));
        // Takes the first visible ImageView on the screen as the logo view.
        ImageView logo = (ImageView) visible(a).stream().filter(v -> v instanceof ImageView).findFirst().get();
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);         // fetched back from logo_url
    }

    @Test
    public void j04_managePaymentMethods() throws Exception {
        paidShop();
        SettingsActivity a = fromHome("sales_payment_tile", SettingsActivity.class);
        waitForBackgroundWork();   // Home's bootstrap, answering later, would put back the old methods
        click(exact(a, "payment_methods", true));
        java.util.List<String> methods = Prefs.getPaymentMethods(ctx);
        type(a, "new_payment_method_hint", "Nagad");
        tap(a, "add");
        click(exact(a, "✕", false));
        // The ternary yields an int, so this uses List.remove(int) and removes by position. It
        // copies what the first ✕ on screen removed: index 1 when the list starts with that
        // method, otherwise index 0.
        methods.remove(methods.get(0).equals("নগদ") ? 1 : 0);
        methods.add("Nagad");
        tap(a, "save");
        waitToastEquals("methods_saved");
        // Both the local list and the settings returned by sync_pull must hold the same methods in
        // the same order.
        assertEquals(methods, Prefs.getPaymentMethods(ctx));
        assertEquals(new JSONArray(methods).toString(), ApiClient.getBlocking(ctx, "sync_pull.php").getJSONObject("settings").getJSONArray("payment_methods").toString());
    }

    @Test
    public void j05_setDefaultTax() throws Exception {
        paidShop();
        SettingsActivity a = sales("default_tax");
        // Turns tax on, and tapping the currency sign selects fixed-amount mode, which the server
        // stores as "amount".
        tap(a, "tax_enabled_lbl");
        tap(a, "৳");
        type(a, "tax_value_lbl", "15");
        tap(a, "save");
        waitToastEquals("tax_saved");
        JSONObject tc = ApiClient.getBlocking(ctx, "bootstrap.php").getJSONObject("tax_config");
        assertEquals("amount", tc.getString("mode"));
        assertEquals(15, tc.getDouble("value"), 0.001);
        assertTrue(tc.getBoolean("enabled") && Prefs.isTaxEnabled(ctx));
    }

    @Test
    public void j06_configureLoyaltyPoints() throws Exception {
        paidShop();
        SettingsActivity a = sales("points_title");
        tap(a, "points_enabled_lbl");
        // In per-amount mode every 200 spent earns 3 points, and redemption runs at 0.5.
        tap(a, "points_mode_per_amount");
        type(a, "points_per_amount_lbl", "200");
        type(a, "points_earn_points_lbl", "3");
        type(a, "points_redeem_rate_lbl", "0.5");
        tap(a, "save");
        waitToastEquals("points_saved");
        JSONObject pc = shopRow().getJSONObject("points_config");
        assertEquals("per_amount", pc.getString("earn_mode"));
        assertEquals(200, pc.getInt("earn_per_amount"));
        // Worked number: 450 holds two whole blocks of 200, and 2 × 3 gives the 6 points expected.
        assertEquals(6, Prefs.pointsEarnedFor(ctx, 450));
    }

    @Test
    public void j07_chooseSalesSystem() throws Exception {
        paidShop();
        SettingsActivity a = sales("sales_system_title");
        waitForBackgroundWork();   // a pull already under way would answer the old setting
        tap(a, "sales_system_weight");
        tap(a, "save");
        waitToastEquals("sales_system_saved");
        assertEquals("weight", shopRow().getString("sales_system"));
        // The setting must reach both the shop row and the bootstrap response, and Prefs must
        // switch to weight sales as well.
        assertEquals("weight", ApiClient.getBlocking(ctx, "bootstrap.php").getString("sales_system"));
        assertTrue(Prefs.isWeightSales(ctx));
    }

    @Test
    public void j08_editRestaurantTables() throws Exception {
        paidShop();
        // Seeds one table, T1, on the server and in Prefs, so the new table is expected to be
        // added after it.
        shopRow().getJSONObject("restaurant").put("enabled", true).put("tables", jsonArray("T1"));
        Prefs.saveRestaurant(ctx, shopRow().getJSONObject("restaurant"));
        SettingsActivity a = settings("restaurant");
        type(a, "table_name_hint", "Roof 2");
        tap(a, "add");
        waitText(a, "🪑 Roof 2");
        tap(a, "save");
        waitToastEquals("restaurant_saved");
        // The server keeps the tables in the order they were added, and Prefs matches that order.
        assertEquals("[\"T1\",\"Roof 2\"]", shopRow().getJSONObject("restaurant").getJSONArray("tables").toString());
        assertEquals("[T1, Roof 2]", Prefs.getRestaurantTables(ctx).toString());
    }

    @Test
    public void j09_addAndRemoveDemoData() throws Exception {
        paidShop();
        SettingsActivity a = settings("demo");
        waitText(a, "demo_not_added");
        tap(a, "demo_add");
        // Confirms the add-demo dialog, and the screen then reports both the result message and
        // the new status.
        tapDialog(BUTTON_POSITIVE);
        waitText(a, "Demo data added");
        waitText(a, "demo_added");
        // Records a sale against the first product, so that product counts as used when demo data
        // is removed.
        long sold = rows("products").get(0).getLong("id");
        api.store.insert(shop, "sales", json("total", 360, "paid", 360, "due", 0, "items",
                jsonArray(json("product_id", sold, "qty", 1, "price", 360))));
        tap(a, "demo_remove");
        tapDialog(BUTTON_POSITIVE);
        // Removal keeps the product that has a sale and names it in its report. One product is
        // left, and all customers are gone.
        waitText(a, "Miniket Rice 5kg (used in sales)");
        assertEquals(1, rows("products").size());
        assertEquals(0, rows("customers").size());
    }

    @Test
    public void j10_downloadBackup() throws Exception {
        paidShop();
        // This product must appear in the backup's products table.
        product("Backup Soap", 7, 0);
        SettingsActivity a = settings("backup");
        File f = downloadBackup(a);
        assertTrue(f.getName().endsWith(".zip"));
        String products = null;
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(f.toPath()))) {
            // Scans every zip entry and keeps only the contents of tables/products.json, read as
            // UTF-8.
            for (ZipEntry e; (e = z.getNextEntry()) != null; )
                if (e.getName().equals("tables/products.json")) products = new String(z.readAllBytes(), "UTF-8");
        }
        assertTrue(products, products.contains("Backup Soap"));
        // Confirming the file-created dialog must open a share chooser.
        tapDialog(BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, started(a).getAction());
    }

    @Test
    public void j11_restoreBackup() throws Exception {
        paidShop();
        long id = product("Kept Tea", 4, 0).getLong("id");
        SettingsActivity a = settings("backup");
        // Marks the shop as a demo shop only while the backup is taken, then clears the flag.
        api.store.shop(shop).put("is_demo", true);                      // a backup taken from a demo shop
        byte[] zip = Files.readAllBytes(downloadBackup(a).toPath());
        api.store.shop(shop).remove("is_demo");
        // After the backup, the kept product is deleted and a new one is added, so the restore
        // must undo both changes.
        api.store.remove(shop, "products", id);
        product("Later Juice", 2, 0);
        tap(a, "backup_restore_btn");
        pick(a, zip, "b.zip");
        // Two confirmation dialogs come before the restore runs.
        tapDialog(BUTTON_POSITIVE);
        tapDialog(BUTTON_POSITIVE);
        // The result reports one product, the state the backup held.
        waitText(a, "products: 1");
        assertEquals("Kept Tea", rows("products").get(0).getString("name"));
        assertEquals(1, rows("products").size());
        assertFalse("a restore leaves the demo flag alone", api.store.shop(shop).has("is_demo"));
        // Closing the result dialog lets the local database pick up the restored product under its
        // old id.
        tapDialog(BUTTON_POSITIVE);
        waitFor(() -> LocalDb.get(ctx).getProduct(id) != null);
    }

    @Test
    public void j12_switchLanguage() throws Exception {
        paidShop();
        SettingsActivity a = settings("language");
        tap(a, "English");
        // Tapping English takes effect at once, with no save step.
        assertFalse(Lang.isBn(ctx));
        // A fresh Settings screen must show the English category title.
        SettingsActivity again = open(SettingsActivity.class);
        assertNotNull(exact(again, "Security & Data", false));
    }

    @Test
    @Config(shadows = TestBiometrics.Prompt.class)
    public void j13_toggleBiometricUnlock() throws Exception {
        setBiometricAvailable(true);
        try (AutoCloseable keys = TestBiometrics.keyStore()) {
            // Signing in here, once the key store is in place, lets the enable step encrypt the
            // token that is already saved.
            paidShop();   // signed in with the key store in place, so the session token is vaulted once
            SettingsActivity a = settings("account");
            CheckBox bio = (CheckBox) find(a, "bio_title");
            assertFalse(bio.isChecked());
            click(bio);
            // Enabling shows the test biometric prompt, and accepting it lets the encrypted token
            // be written.
            waitFor(TestBiometrics.Prompt::showing);
            TestBiometrics.Prompt.accept();
            waitToastEquals("bio_enabled_msg");
            // Reads the stored blob straight from the shared preferences file named talvivia.
            String blob = ctx.getSharedPreferences("talvivia", 0).getString("bio_blob", "");
            assertTrue(BiometricAuth.isEnabled(ctx) && blob.contains(":"));
            assertFalse("the token is kept encrypted", blob.contains(Prefs.getApiToken(ctx)));
            click(bio);
            waitToastEquals("bio_disabled_msg");
            // Unchecking both removes the blob and turns the feature off.
            assertFalse(BiometricAuth.hasBlob(ctx) || BiometricAuth.isEnabled(ctx));
        }
    }

    @Test
    public void j14_logOut() throws Exception {
        paidShop();
        String token = Prefs.getApiToken(ctx);
        SettingsActivity a = settings("account");
        tap(a, "🚪 logout");
        tapDialog(BUTTON_POSITIVE);
        // Logout must end the session on the server, finish Settings and open Login.
        waitFor(() -> api.store.session(token) == null);
        waitFor(() -> a.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(a).getComponent().getClassName());
        assertFalse(Prefs.isLoggedIn(ctx));
    }

    @Test
    public void j15_otherSettingsLinks() throws Exception {
        paidShop();
        // Each row gives the entry key, the text to click and the screen that text must open.
        Object[][] links = {{"shops", "shops_open_btn", ShopsActivity.class}, {"support", "💬 support", SupportActivity.class},
                {"theme", "theme_change", ThemesActivity.class}, {"notifications", "notifications_open_btn", NotificationsActivity.class},
                {"delete_account", "del_consequences", AccountDeleteActivity.class}};
        for (Object[] l : links) {
            SettingsActivity a = settings((String) l[0]);
            // Clicks the last view whose text is exactly that text, or falls back to find() when
            // there is no exact match.
            click(exact(a, (String) l[1], true) != null ? exact(a, (String) l[1], true) : find(a, (String) l[1]));
            assertEquals(((Class<?>) l[2]).getName(), started(a).getComponent().getClassName());
        }
        SettingsActivity a = settings("about");
        // The about entry opens content on the same screen, so the test checks for the site text
        // instead of a started activity.
        tap(a, "ℹ️ about");
        waitText(a, "pos-app.example");
    }

    @Test
    public void j16_readNotifications() throws Exception {
        paidShop();
        // Both products are at or below their thresholds (1 of 5 and 0 of 2), which gives two
        // unread notifications.
        long dal = product("Dal", 1, 5).getLong("id");
        product("Salt", 0, 2);
        NotificationsActivity a = fromHome("🔔", NotificationsActivity.class);
        waitText(a, "unread_lbl2");
        tap(a, "Low stock: Dal (1 left)");
        waitText(a, "unread_lbl1");
        // Only Dal's notification, keyed low_stock:<id>, may be marked read after it is tapped.
        for (JSONObject n : rows("notifications"))
            assertEquals(n.getString("key").equals("low_stock:" + dal), n.getBoolean("read"));
        tap(a, "all_read");
        waitToastEquals("all_read_done");
        waitText(a, "unread_lbl0");
        assertNull(find(a, "new_badge"));
    }

    @Test
    public void j17_orderAlertsNotifiedShownAndSeen() throws Exception {
        paidShop();
        allowNotifications();
        // Creates a ticket for table T2 so the order alert can refer to it by ticket_id.
        long ticket = api.store.insert(shop, "tickets", json("name", "Table T2", "source", "qr", "table_no", "T2")).getLong("id");
        // orders placed on the web menu, outside the app
        JSONObject order = api.store.insert(shop, "alerts", json("message", "QR order: 2 items", "ticket_id", ticket));
        // The waiter call has no ticket (ticket_id 0) and carries only a table number.
        JSONObject call = api.store.insert(shop, "alerts", json("message", "Waiter call", "ticket_id", 0, "table_no", "T1"));
        SettingsActivity s = settings("notifications");
        tap(s, "check_now_btn");
        // The order alert, which has a ticket, opens Tickets from the tray, while the waiter call
        // opens Notifications.
        assertEquals(TicketsActivity.class.getName(), tappedIntent(postedNotification("QR order: 2 items")).getComponent().getClassName());
        assertEquals(NotificationsActivity.class.getName(), tappedIntent(postedNotification("Waiter call")).getComponent().getClassName());
        NotificationsActivity a = fromHome("🔔", NotificationsActivity.class);
        waitText(a, "🍳 order_alerts");
        assertTrue(shows(a, "table_no: T2  ·  "));                       // the table comes from the order's ticket
        tap(a, "Waiter call");
        // Tapping the waiter call marks it seen and takes it off the list, while the order stays
        // unseen.
        waitFor(() -> call.optBoolean("seen") && !shows(a, "Waiter call"));
        assertFalse(order.optBoolean("seen"));
        tap(a, "QR order: 2 items");
        waitStarted(a, TicketsActivity.class);
        waitFor(() -> order.optBoolean("seen"));
        // Once both alerts are seen, the alerts endpoint has nothing left to return.
        assertEquals(0, ApiClient.getBlocking(ctx, "alerts.php").getJSONArray("items").length());
    }

    @Test
    public void j20_todayCollection() throws Exception {
        paidShop();
        long mina = api.store.insert(shop, "customers", json("name", "Mina", "mobile", "01710000000", "balance", 0,
                "points_balance", 0, "archived", false)).getLong("id");
        // Worked numbers: a sale of 300 paid in full in cash, a sale of 200 with 50 paid by the
        // other method for Mina, and 100 of Mina's due paid in cash.
        sell(300, 300, "নগদ", 0);
        sell(200, 50, "বিকাশ", mina);
        post("customer_payment.php", "customer_id", mina, "amount", 100, "method", "নগদ");
        TodayCollectionActivity a = fromHome("today_collection_title", TodayCollectionActivity.class);
        // Cash is 300 + 100 = 400, and adding the 50 paid by the other method gives the 450 total.
        waitText(a, Ui.money(400));                                   // cash: the cash sale and the due payment
        waitText(a, "today_collection_total " + Ui.money(450));        // with bKash
        assertNotNull(waitText(a, "👤 Mina"));
        tap(a, "ax_2ac37b8e1");
        // Tapping the row starts a receipt screen, and the receipt it is handed is the 300 sale.
        ReceiptActivity r = follow(waitStarted(a, ReceiptActivity.class));
        JSONObject receipt = new JSONObject(r.getIntent().getStringExtra(ReceiptActivity.EXTRA_RECEIPT));
        assertEquals(300, receipt.getJSONObject("sale").getDouble("total"), 0.001);
        // The cached summary records the 150 still owed, which is 200 − 50.
        assertTrue(Prefs.getTodayCollectionCache(ctx).contains("\"due_total\":150"));
    }

    @Test
    public void j21_offlineWriteQueuedThenSent() throws Exception {
        paidShop();
        offline(true);
        CustomerEditActivity a = open(CustomerEditActivity.class);
        type(a, "ax_03511e3a", "Offline Ali");
        type(a, "ax_69de6b47", "01811111111");
        tap(a, "save");
        waitToastEquals("offline_saved");
        // Without this wait, the pending count could be read while that round is still running.
        waitForBackgroundWork();   // the sync round the save kicked has given up
        assertEquals(1, LocalDb.get(ctx).pendingCount());
        // Nothing reached the server while the app was offline.
        assertFalse(rows("customers").stream().anyMatch(c -> c.optString("name").equals("Offline Ali")));
        offline(false);
        open(HomeActivity.class);                                      // Home starts a sync round
        waitFor(() -> rows("customers").stream().anyMatch(c -> c.optString("name").equals("Offline Ali")));
        waitFor(() -> LocalDb.get(ctx).pendingCount() == 0);
    }

    @Test
    public void j22_syncRoundPullsCatalog() throws Exception {
        paidShop();
        // The product, the customer and the shop flags are changed only on the server, so their
        // values can only come from a pull.
        long pid = product("Pulled Rice", 12, 2).getLong("id");
        long cid = api.store.insert(shop, "customers", json("name", "Pulled Rahim", "mobile", "", "balance", 75, "points_balance", 4)).getLong("id");
        shopRow().put("sales_system", "weight").put("warranty_enabled", true);
        HomeActivity h = open(HomeActivity.class);
        tap(h, "🔄");
        waitToastEquals("sync_done");
        assertEquals(12, LocalDb.get(ctx).getProduct(pid).getDouble("stock"), 0.001);
        assertEquals(75, LocalDb.get(ctx).getCustomer(cid).getDouble("balance"), 0.001);
        assertTrue(Prefs.isWeightSales(ctx) && Prefs.isWarrantyEnabled(ctx));
        // A completed pull records its time both in the database meta and in SyncEngine.
        assertTrue(LocalDb.get(ctx).getMetaLong("last_pull_at", 0) > 0 && SyncEngine.lastSyncAt > 0);
    }

    @Test
    public void j23_failedOpRetriedAndDiscarded() throws Exception {
        paidShop();
        offline(true);
        // Queues two supplier saves while offline.
        for (String name : new String[]{"Retry Traders", "Drop Traders"}) {
            SupplierEditActivity e = open(SupplierEditActivity.class);
            type(e, "ax_03511e3a", name);
            tap(e, "save");
            waitToastEquals("offline_saved");
        }
        // An end date in the past makes the server refuse both queued saves, so both end up
        // failed.
        setPaidUntil(shop, "2000-01-01");                            // the subscription lapses meanwhile
        offline(false);
        SyncEngine.syncNow(ctx);
        waitFor(() -> LocalDb.get(ctx).failedCount() == 2);
        // Paying again lets the retry go through.
        setPaid(shop);
        SyncIssuesActivity a = open(SyncIssuesActivity.class);
        waitText(a, "ax_e54d0496subscription expired");
        // Retries only the first supplier by clicking the button in that supplier's card.
        click(buttonNear(a, "supplier_save  ·  ax_f003dfafRetry Traders"));
        waitToastEquals("ax_4e287bc8");
        waitFor(() -> LocalDb.get(ctx).pendingCount() == 0 && !SyncEngine.syncing);
        assertTrue(rows("suppliers").stream().anyMatch(x -> x.optString("name").equals("Retry Traders")));
        // Discarding the remaining failed op drops it for good, so that supplier never reaches the
        // server.
        tap(a, "discard");
        tapDialog(BUTTON_POSITIVE);
        waitText(a, "ax_d61757b3");
        assertEquals(0, LocalDb.get(ctx).failedCount());
        assertFalse(rows("suppliers").stream().anyMatch(x -> x.optString("name").equals("Drop Traders")));
    }

    @Test
    public void j24_pollPostsSystemNotification() throws Exception {
        paidShop();
        // Starts the background poll and schedules the alarm that is fired below.
        SessionKick.kickNotifications(ctx);   // what sign-in starts: the background poll
        product("Mustard Oil", 1, 3);
        allowNotifications();
        SettingsActivity a = settings("notifications");
        tap(a, "check_now_btn");
        waitToastEquals("checking");
        // The notification title joins the app name and the shop name, and tapping the
        // notification opens Notifications.
        Notification n = postedNotification("📦 Low stock: Mustard Oil (1 left)");
        assertEquals("TalviVia — " + Prefs.getShopName(ctx), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationsActivity.class.getName(), tappedIntent(n).getComponent().getClassName());
        product("Sugar", 0, 1);
        // Fires the next scheduled alarm directly, which runs the poll that picks up the second
        // low-stock product.
        shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();   // the app's background poll
        postedNotification("📦 Low stock: Sugar (0 left)");
        settle();
        // Two notifications in all: one from the manual check and one from the alarm poll, with no
        // duplicate.
        assertEquals(2, shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void j25_dueReminderNotification() throws Exception {
        paidShop();
        allowNotifications();
        long cid = api.store.insert(shop, "customers", json("name", "Due Karim", "mobile", "01900000000", "balance", 350,
                "points_balance", 0, "archived", false)).getLong("id");
        // A reminder dated today for a customer who owes 350.
        long id = post("due_reminders.php", "customer_id", cid, "remind_date", TodayCollection.todayYmd(), "note", "").getLong("id");
        // Sends the broadcast that the reminder's alarm would send, naming the reminder by id.
        ctx.sendBroadcast(new Intent(ctx, DueReminderFireReceiver.class).putExtra("due_reminder_id", id));
        Notification n = postedNotification("Due Karim");
        assertEquals(DueRemindersActivity.class.getName(), tappedIntent(n).getComponent().getClassName());
    }

    @Test
    public void j26_pushTokenRemovedAtLogout() throws Exception {
        paidShop();
        FcmClient.registerToken(ctx);                                      // no Firebase here: nothing is sent
        // Without Firebase, registering leaves the stored token empty.
        assertEquals("", Prefs.getFcmToken(ctx));
        Prefs.saveFcmToken(ctx, "fcm-token-1");
        // Stores the token under shop id 0, where the logout check below looks for it.
        api.store.insert(0, "push_tokens", json("token", "fcm-token-1", "device", "phone"));
        HomeActivity h = open(HomeActivity.class);
        tap(h, "🚪");
        tapDialog(BUTTON_POSITIVE);
        // Logout must delete the token from the server and clear it locally.
        waitFor(() -> api.store.rows(0, "push_tokens").stream().noneMatch(t -> t.optString("token").equals("fcm-token-1")));
        assertEquals("", Prefs.getFcmToken(ctx));
    }

    @Test
    public void j27_pushNotificationRoutesToTicket() throws Exception {
        paidShop();
        // The ticket id arrives as the string "55" and must come out as a number.
        PushRouter.Route route = PushRouter.route(json("type", "qr_order", "ticket_id", "55", "table_no", "4"));
        assertEquals("ticket", route.target);
        PushNotify.showOrder(ctx, "QR order", "Table 4", route.ticketId);
        Notification n = postedNotification("Table 4");
        assertEquals(PushNotify.CHANNEL_ORDERS, n.getChannelId());
        // Tapping the notification opens MainActivity, which forwards to Tickets with ticket id
        // 55.
        MainActivity m = follow(tappedIntent(n));
        Intent next = started(m);
        assertEquals(TicketsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(55, next.getLongExtra(TicketsActivity.EXTRA_TICKET_ID, 0));
        // A system-tray push launches with its data payload as extras.
        MainActivity tray = open(MainActivity.class, new Intent(ctx, MainActivity.class).putExtra("type", "qr_order").putExtra("ticket_id", "56"));
        assertEquals(56, started(tray).getLongExtra(TicketsActivity.EXTRA_TICKET_ID, 0));
        // An end date that has passed, as stored offline, lands on Home, which shows the takeover.
        Prefs.saveSubscriptionEndsAt(ctx, "2000-01-01");
        HomeActivity home = follow(started(open(MainActivity.class, tappedIntent(n))));
        waitStarted(home, SubscriptionExpiredActivity.class);
    }

    @Test
    public void j28_widgetAfterSale() throws Exception {
        paidShop();
        // Creates a sales widget instance for the sync round after the sale to update.
        int id = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(SalesWidgetProvider.class, R.layout.widget_sales);
        sell(250, 250, "নগদ", 0);                                        // its sync round refreshes the widget
        View w = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id);
        // One sale of 250: the amount text matches moneyL(250, true), and the subtitle starts with
        // the count "1" followed by the bills suffix.
        waitFor(() -> DueReminder.moneyL(250, true).equals(((TextView) w.findViewById(R.id.widget_amount)).getText().toString()));
        String sub = ((TextView) w.findViewById(R.id.widget_sub)).getText().toString();
        assertTrue(sub, sub.startsWith(DueReminder.digits("1", true) + Lang.tBn("bills_suffix")));
        assertEquals("today_sales", ((TextView) w.findViewById(R.id.widget_title)).getText().toString());
    }

    @Test
    public void j29_sessionEndedByServer() throws Exception {
        paidShop();
        // Ends the session on the server only, so the app still holds its token.
        api.store.endSession(Prefs.getApiToken(ctx));
        NotificationsActivity a = open(NotificationsActivity.class);
        waitToastEquals("session_expired");
        assertFalse(Prefs.isLoggedIn(ctx));
        waitStarted(a, LoginActivity.class);
    }

    @Test
    public void devices_listAndSignOut() throws Exception {
        paidShop();
        // A second sign-in from another device gives a second session named Counter Tab.
        String other = post("login.php", "identifier", Prefs.getUser(ctx).getString("mobile"),
                "pin", "1234", "device_name", "Counter Tab").getString("token");
        DevicesActivity a = fromHome("devices", DevicesActivity.class);
        waitText(a, ApiClient.deviceName());
        click(buttonNear(a, "Counter Tab"));
        waitToastEquals("device_signed_out");
        assertNull(api.store.session(other));
        // The other device drops off the list, while the current device stays on it.
        waitFor(() -> find(a, "Counter Tab") == null && find(a, ApiClient.deviceName()) != null);
    }

    @Test
    public void j18_approveStaffRefund() throws Exception {
        paidShop();
        String ownerToken = Prefs.getApiToken(ctx);
        JSONObject owner = Prefs.getUser(ctx), ownerShop = Prefs.getShop(ctx);
        String mobile = freshMobile();
        // Creates a staff member allowed to make sales and refunds.
        saveStaff("Rina", mobile, "4321", "permissions", jsonArray("sales", "refunds"));
        sell(300, 300, "নগদ", 0);
        long saleId = rows("sales").get(0).getLong("id");
        // Switches the app to the staff session before the refund is requested.
        signIn(mobile, "4321");
        SaleDetailActivity sd = open(SaleDetailActivity.class, new Intent(ctx, SaleDetailActivity.class).putExtra("sale_detail_id", saleId));
        tap(sd, "sd_refund_take_btn");
        type(sd, "sd_refund_amount", "1");
        type(sd, "sd_refund_reason", "torn pack");
        tapDialog(BUTTON_POSITIVE);
        waitToastEquals("approvals_sent");
        // A staff refund only sends an approval request, so no refund exists yet.
        assertEquals(0, rows("refunds").size());
        // Restores the owner's session so the owner can decide on the request.
        Prefs.saveLoginSession(ctx, ownerToken, owner, ownerShop);
        NotificationsActivity n = open(NotificationsActivity.class);
        // The inbox button shows a count of one pending request.
        tap(n, "approvals_inbox (" + Ui.intL(ctx, 1) + ")");
        ApprovalsActivity a = follow(waitStarted(n, ApprovalsActivity.class));
        waitText(a, "approvals_type_refund  ·  #" + saleId);
        waitText(a, "approvals_requested_by: Rina");
        waitText(a, "approvals_reason: torn pack");
        tap(a, "approvals_approve");
        waitToastEquals("approvals_decided");
        waitText(a, "approvals_empty");
        // The refund exists only after approval, and it is recorded under the staff member's name.
        JSONObject refund = rows("refunds").get(0);
        assertEquals(300, refund.getDouble("amount"), 0.001);
        assertEquals("Rina", refund.getString("by_name"));
    }

    @Test
    public void j19_productAlerts() throws Exception {
        paidShop();
        // An expiry date in the past puts this product on the alerts list.
        product("Old Milk", 3, 0).put("expiry_date", "2020-01-01");
        // Stock of 2 under a reorder level of 5 puts this product on the reorder list, which
        // counts one.
        long low = product("Flour", 2, 0).put("reorder_level", 5).getLong("id");
        AlertsActivity a = fromHome("alerts_title", AlertsActivity.class);
        waitText(a, "Old Milk");
        waitText(a, "alerts_reorder (1)");
        tap(a, "🛒 buy");
        // The buy button opens a purchase prefilled with that product's id.
        assertEquals(low, waitStarted(a, PurchaseCreateActivity.class).getLongExtra("purchase_product_id", 0));
    }
}
