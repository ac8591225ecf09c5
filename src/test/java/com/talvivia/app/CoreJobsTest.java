/*
 * Drives the app's screens under Robolectric, one test per user job, and checks what each screen
 * shows as well as what ends up in api.store, Prefs and LocalDb. Each test first seeds state with
 * paidShop, registerShop or store inserts, then opens an activity and acts on it by tapping and
 * typing into views found by their text. It then moves to the next screen through the launched
 * intent, using follow or open. Waiting helpers poll until background work has landed, so asserts
 * run only after sync or network replies have reached the screen. The helpers in this class add
 * picker handling, a way to run delayed main-thread work, and two shortcuts into Home and the shop
 * list.
 */
package com.talvivia.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.talvivia.stub.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;

/** One test per job of sign-in, registration, Home, shops, subscription, update, logout and the guide (J1–J25). */
public class CoreJobsTest extends AppTestBase {

    /** Clicks the input whose hint contains the text (pickers open on a click). */
    protected void clickHint(Activity a, String hint) {
        // input finds the field by its hint text, and the assert names that hint, so a missing
        // field fails with a readable message instead of a null pointer on the click.
        EditText input = input(a, hint);
        assertNotNull("no input " + hint, input);
        input.performClick();
    }

    /** Opens the picker behind an input (retrying while its list loads) and picks the named row. */
    protected void pick(Activity a, String hint, String item) {
        // The click sits inside waitFor because the picker's list may still be loading. Each retry
        // clicks again, and the condition holds only once the latest dialog is showing and holds a
        // ListView.
        waitFor(() -> {
            clickHint(a, hint);
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && findOfType(d.getWindow().getDecorView(), ListView.class) != null;
        });
        // Rows are matched by equality with the item string, and the break stops at the first
        // match. If no row matches, nothing is clicked.
        ListView lv = findOfType(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (item.equals(lv.getAdapter().getItem(i))) { lv.performItemClick(null, i, i); break; }
        // idle lets the main looper run the item-click handling before the caller goes on.
        idle();
    }

    /** Runs delayed main-thread work (the guide places its ring 150 ms after a screen shows). */
    static void later() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); }

    /**
     * Returns Home only once stats_json exists in LocalDb's meta, so callers read figures from a
     * finished first load rather than an empty screen.
     */
    HomeActivity home() {
        HomeActivity h = open(HomeActivity.class);
        waitFor(() -> LocalDb.get(ctx).getMetaJson("stats_json") != null);
        return h;
    }

    /**
     * Reaches the shop list the way a user does: the search text narrows Settings so the shops
     * button can be tapped, and the launched intent is followed into a live ShopsActivity.
     */
    ShopsActivity shopsFromSettings() throws Exception {
        SettingsActivity s = open(SettingsActivity.class);
        type(s, "search", "My Shops");
        tap(s, "shops_open_btn");
        return follow(waitStarted(s, ShopsActivity.class));
    }

    // ---------------------------------------------------------------- J1–J7: start and sign-in

    @Test
    public void j01_appStartRecordsCrashes() throws Exception {
        // Clearing first means readCrash can only return the report written by this test.
        TalviviaApp.clearCrash(ctx);
        // The installed default handler is called directly with a new thread rather than by
        // throwing, so the test process keeps running. The read right after relies on the handler
        // writing its report before it returns.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom-j1"));
        String crash = TalviviaApp.readCrash(ctx);
        // The report itself is the failure message, and it must open with the fixed header line.
        assertTrue(crash, crash.startsWith("===== TalviVia crash · "));
        assertTrue(crash.contains("IllegalStateException: boom-j1"));
    }

    @Test
    public void j02_lastCrashReportOffered() throws Exception {
        // The report file is written directly, bypassing the handler, so only the login screen's
        // reading of it is under test.
        java.nio.file.Files.write(TalviviaApp.crashFile(ctx).toPath(), "===== TalviVia crash =====\nboom-j2".getBytes());
        LoginActivity a = open(LoginActivity.class);
        waitText(a, "crash_report_title");
        assertTrue(shows(a, "boom-j2"));
        // Once shown, the stored report is gone, so a later launch has nothing to offer.
        assertNull("offered once", TalviviaApp.readCrash(ctx));
    }

    @Test
    @Config(shadows = TestBiometrics.Prompt.class)
    public void j03_biometricUnlockOrFallBackToPin() throws Exception {
        // The try-with-resources closes the test key store at the end of the block, even when an
        // assert fails.
        setBiometricAvailable(true);
        try (AutoCloseable keys = TestBiometrics.keyStore()) {
            paidShop();                                                  // the gate routes past the offline expiry check
            // Enabling binds to the current API token. The callbacks do nothing because only the
            // stored blob matters, and the blob exists only after the prompt is accepted, which
            // the waitFor confirms.
            BiometricAuth.enable(open(Activity.class), Prefs.getApiToken(ctx), new BiometricAuth.Cb() {   // as Settings turns it on
                public void onSuccess(String t) {} public void onCancel() {} public void onError(String m) {} public void onInvalidated() {}
            });
            TestBiometrics.Prompt.accept();
            waitFor(() -> BiometricAuth.hasBlob(ctx));
            // The open extra is a deep-link target; MainActivity must pass it unchanged through
            // the gate, as the next assert checks.
            MainActivity m = open(MainActivity.class, new Intent(ctx, MainActivity.class).putExtra("open", "notifications"));
            Intent gate = waitStarted(m, BiometricGateActivity.class);
            assertEquals("notifications", gate.getStringExtra("open"));
            BiometricGateActivity g = follow(gate);
            waitFor(TestBiometrics.Prompt::showing);
            TestBiometrics.Prompt.accept();
            // Accepting the prompt at the gate lands on the forwarded notifications screen.
            waitStarted(g, NotificationsActivity.class);

            // A blob the key no longer opens is dropped, and the PIN is asked for.
            ctx.getSharedPreferences("talvivia", 0).edit().putString("bio_blob", "AAAAAAAAAAAAAAAA:BBBBBBBBBBBBBBBBBBBBBBBB").commit();
            BiometricGateActivity again = open(BiometricGateActivity.class);
            waitFor(TestBiometrics.Prompt::showing);
            TestBiometrics.Prompt.accept();
            waitStarted(again, LoginActivity.class);
            assertEquals("bio_error", latestToast());
            assertFalse(BiometricAuth.hasBlob(ctx));
            // A failed unlock removes only the biometric blob; the session in Prefs stays, because
            // the gate guards the screen and not the account.
            assertTrue("the gate is only a UI lock", Prefs.isLoggedIn(ctx));
        }
    }

    @Test
    public void j04_signInWithPin_wrongPinSignsNobodyOut() throws Exception {
        String mob = freshMobile();
        long shop = registerShop("Login " + System.nanoTime() % 1000, mob);
        // registerShop leaves a signed-in session, and its token is kept to prove that a failed
        // attempt neither replaces nor revokes it.
        String before = Prefs.getApiToken(ctx);
        setBiometricAvailable(false);   // no biometric offer on this device
        LoginActivity a = open(LoginActivity.class);
        // The spaces around the number are never removed before the second, successful attempt,
        // which shows the login id is trimmed.
        type(a, "login_id_lbl", " " + mob + " ");
        type(a, "pin_password_lbl", "9999");
        tap(a, "login_btn");
        waitText(a, "wrong PIN");
        assertEquals(before, Prefs.getApiToken(ctx));
        assertNotNull("still signed in on the stand-in", api.store.session(before));

        // Only the PIN is retyped; the padded id from before stays in its field.
        type(a, "pin_password_lbl", "1234");
        tap(a, "login_btn");
        waitStarted(a, HomeActivity.class);
        String token = Prefs.getApiToken(ctx);
        // A good sign-in issues a new token bound to the registered shop, and Prefs holds that
        // shop and the owner role.
        assertNotEquals(before, token);
        assertEquals(shop, api.store.session(token).shopId);
        assertEquals(shop, Prefs.getShop(ctx).optLong("id"));
        assertEquals("owner", Prefs.getUser(ctx).optString("role"));
    }

    @Test
    @Config(shadows = TestBiometrics.Prompt.class)
    public void j05_biometricOfferAfterPinSignIn() throws Exception {
        String mob = freshMobile();
        registerShop("Offer " + System.nanoTime() % 1000, mob);
        // Clearing the session makes Login open signed out, so the PIN path and its offer run.
        Prefs.clearSession(ctx);
        setBiometricAvailable(true);
        try (AutoCloseable keys = TestBiometrics.keyStore()) {
            LoginActivity a = open(LoginActivity.class);
            type(a, "login_id_lbl", mob);
            type(a, "pin_password_lbl", "1234");
            tap(a, "login_btn");
            // The biometric offer appears after the PIN is accepted and before Home. The positive
            // button starts enrolment, and Home opens only after the prompt is accepted.
            waitText(a, "bio_offer");
            tapDialog(BUTTON_POSITIVE);
            waitFor(TestBiometrics.Prompt::showing);
            TestBiometrics.Prompt.accept();
            waitStarted(a, HomeActivity.class);
            assertEquals("bio_enabled_msg", latestToast());
            // Enabled means both the flag and the stored blob are present.
            assertTrue(BiometricAuth.isEnabled(ctx) && BiometricAuth.hasBlob(ctx));
            assertTrue(Prefs.isLoggedIn(ctx));
        }
    }

    @Test
    public void j06_googleSignInCallbackSignsIn() throws Exception {
        String mob = freshMobile();
        long shop = registerShop("Google " + System.nanoTime() % 1000, mob);
        Prefs.clearSession(ctx);
        LoginActivity a = open(LoginActivity.class);
        tap(a, "google_signin_btn");
        // started returns the activity's next launched intent, here the browser view of the
        // sign-in start address carrying a per-attempt app_state.
        Intent browser = started(a);
        String url = browser.getData().toString();
        assertTrue(url, url.startsWith("https://shop.example/oauth/google/start?platform=app&app_state="));
        // The web page: the user names the account and answers with its PIN.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "&identifier=" + mob + "&pin=1234").openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read; that header
        // is the app-scheme callback carrying the token.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String back = c.getHeaderField("Location");
        assertTrue(back, back.startsWith("talvivia://oauth?token="));
        // The callback arrives as a VIEW intent with the link, as it would from the browser.
        OAuthCallbackActivity cb = open(OAuthCallbackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        waitStarted(cb, HomeActivity.class);
        String token = Prefs.getApiToken(ctx);
        // The saved token is exactly the one in the link, followed by further parameters, hence
        // the trailing ampersand.
        assertTrue(back.contains("token=" + token + "&"));
        assertEquals(shop, api.store.session(token).shopId);
        // The shop in Prefs is filled in after the token is saved, so it is awaited rather than
        // asserted at once.
        waitFor(() -> Prefs.getShop(ctx).optLong("id") == shop);

        // The state is single-use: the same link again is refused.
        OAuthCallbackActivity again = open(OAuthCallbackActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
        // Replaying the same link ends at LoginActivity with the refusal toast instead of signing
        // in again.
        waitStarted(again, LoginActivity.class);
        assertEquals("ax_cb08884f", latestToast());
    }

    @Test
    public void j07_registerNewShop() throws Exception {
        LoginActivity a = open(LoginActivity.class);
        tap(a, "open_shop_btn");
        RegisterActivity r = follow(waitStarted(a, RegisterActivity.class));
        // Waiting for the submit button's label means the form has rendered.
        waitText(r, "ax_95bfc052");
        assertTrue("no trial", shows(r, "ax_cfe21b2f0ax_0e8c3e79"));
        String mob = freshMobile();
        type(r, "ax_3fd9110c", "Rahim Store");
        type(r, "ax_d9b800be", mob);
        type(r, "ax_f18d393b", "4321");
        type(r, "ax_ddccd2ce", "4321");
        // The first submit has no category, so the category message shows and no shop is created.
        tap(r, "ax_95bfc052");
        assertTrue("category first", shows(r, "ax_ad99473d"));
        // pick opens the category picker through its input and chooses the Pharmacy row.
        pick(r, "ax_79d3fbdc", "Pharmacy");
        tap(r, "ax_95bfc052");
        waitStarted(r, HomeActivity.class);
        JSONObject shop = api.store.shop(Prefs.getShop(ctx).optLong("id"));
        assertEquals("Pharmacy", shop.getString("category"));
        assertEquals(mob, shop.getString("mobile"));
        // A new shop's subscription ends yesterday, so it starts out already expired.
        assertEquals(LocalDate.now().minusDays(1).toString(), Prefs.getSubscriptionEndsAt(ctx));
        assertEquals(shop.getLong("owner_id"), api.store.session(Prefs.getApiToken(ctx)).userId);
        // The new-account flag marks the account for the guide offer.
        assertTrue(Prefs.isGuideNewAccount(ctx));
    }

    // ---------------------------------------------------------------- J8–J16: Home

    @Test
    public void j08_homeShowsFiguresFromStoredData() throws Exception {
        long shop = paidShop();
        String today = Store.today();
        // Traced figures: the completed sale gives 500 in sales, 300 paid and 200 due, and counts
        // as one bill. The cancelled 9000 sale is left out of every figure.
        JSONArray items = jsonArray(json("product_id", 1, "qty", 2, "price", 250, "purchase_price", 150));
        api.store.insert(shop, "sales", json("total", 500, "paid", 300, "due", 200, "discount", 0, "status", "completed", "sale_date", today, "items", items));
        api.store.insert(shop, "sales", json("total", 9000, "paid", 9000, "status", "cancelled", "sale_date", today));
        api.store.insert(shop, "expenses", json("amount", 40, "expense_date", today));
        api.store.insert(shop, "products", json("name", "Rice", "stock", 10, "purchase_price", 20, "low_stock_threshold", 2));
        api.store.insert(shop, "products", json("name", "Salt", "stock", 1, "purchase_price", 20, "low_stock_threshold", 2));
        HomeActivity h = home();
        waitText(h, Ui.money(500));
        // 160 is 500 minus the cost 2×150 minus the 40 expense, and 220 is stock at cost, 10×20 +
        // 1×20. In the last string, 1 is Salt, the one product at or below its threshold, and 2 is
        // the product count.
        for (String s : new String[]{"1bills_suffix", Ui.money(300), Ui.money(40), Ui.money(220), Ui.money(160), "1items_total_products2"})
            assertTrue(s, shows(h, s));
        // The stored stats hold the same 500, so the screen is painted from LocalDb's copy.
        assertEquals(500, LocalDb.get(ctx).getMetaJson("stats_json").getDouble("today_sales_amount"), 0.001);
    }

    @Test
    public void j08b_manualSyncRepaints() throws Exception {
        long shop = paidShop();
        HomeActivity h = home();
        // This sale is added on the server after Home has loaded, so only a new pull can bring 777
        // onto the screen.
        api.store.insert(shop, "sales", json("total", 777, "paid", 777, "status", "completed", "sale_date", Store.today()));
        tap(h, "🔄");
        assertEquals("sync_running", latestToast());
        // The toast changes once the sync ends, and waiting for that change marks the finish
        // before the figure is checked.
        waitFor(() -> !"sync_running".equals(latestToast()));
        waitText(h, Ui.money(777));
    }

    @Test
    public void j09_tileOpensItsModule() throws Exception {
        long shop = paidShop();
        // The server's app_menu hides two tiles, and Home applies it when it loads.
        api.store.shop(shop).put("app_menu", json("hidden", jsonArray("expenses", "settings"), "custom", new JSONArray()));
        HomeActivity h = home();
        // Once the expenses tile is gone, the menu has been applied.
        waitFor(() -> findByTag(h, "guide:tile_expenses") == null);
        findByTag(h, "guide:tile_due_ledger").performClick();
        Intent due = waitStarted(h, CustomersActivity.class);
        // The due-ledger tile reuses CustomersActivity, filtered through the due_only extra.
        assertTrue(due.getBooleanExtra("due_only", false));
        findByTag(h, "guide:tile_products").performClick();
        waitStarted(h, ProductsActivity.class);
        // Settings is in the hidden list, yet its tile stays.
        assertNotNull("never-hideable", findByTag(h, "guide:tile_settings"));
    }

    @Test
    public void j10_arrangeTiles() throws Exception {
        paidShop();
        HomeActivity h = home();
        tap(h, "arrange_tiles");
        tap(h, "↓");                       // first row of the first section: sales moves below receipt_verify
        tap(h, "arrange_done");
        java.util.List<String> order = Prefs.getTileOrder(ctx);
        // The new order is saved to Prefs when done is tapped.
        assertTrue(order.toString(), order.indexOf("receipt_verify") < order.indexOf("sales"));
        waitFor(() -> findByTag(h, "guide:tile_receipt_verify") != null);
        ViewGroup grid = (ViewGroup) findByTag(h, "guide:tile_receipt_verify").getParent();
        // The grid's first child is now receipt_verify, so the painted order follows Prefs.
        assertEquals("guide:tile_receipt_verify", grid.getChildAt(0).getTag());
    }

    @Test
    public void j11_hideTileAndCheckoutOption() throws Exception {
        paidShop();
        HomeActivity h = home();
        findByTag(h, "guide:tile_hide_tiles").performClick();
        HideTilesActivity hide = follow(waitStarted(h, HideTilesActivity.class));
        // Switches take effect on toggling, with no save step, as the Prefs check right after
        // shows.
        rowSwitch(hide, "📦  products").setChecked(false);
        // The discount row's label begins with an emoji written as escapes, and its Switch is
        // found through the label's parent row.
        findOfType((View) exactMatches(hide, "\uD83C\uDFF7\uFE0F  discount_lbl").get(0).getParent(), Switch.class).setChecked(false);
        assertTrue(Prefs.getHiddenTiles(ctx).contains("products"));
        // A freshly opened Home drops the hidden products tile and keeps the others.
        HomeActivity again = home();
        assertNull(findByTag(again, "guide:tile_products"));
        assertNotNull(findByTag(again, "guide:tile_suppliers"));
        addCartLine(1, "Rice", 50, 1);
        CartActivity cart = open(CartActivity.class);                    // receipt buttons: CustomerJobsTest j10
        waitText(cart, "Rice");
        // Hiding the discount option removes the cart's discount input entirely.
        assertNull("the cart offers no discount", input(cart, "discount_lbl"));
    }

    @Test
    public void j12_todayCollectionCard() throws Exception {
        long shop = paidShop();
        String today = Store.today();
        // A 250 cash customer payment and a 100 sale paid by another method are seeded. The card
        // shows 250, and the cached cash total is 250, so the sale's method is kept apart from
        // cash.
        api.store.insert(shop, "customer_payments", json("customer_id", 0, "amount", 250, "method", "cash", "payment_date", today));
        api.store.insert(shop, "sales", json("total", 100, "paid", 100, "payment_method", "bkash", "sale_date", today));
        HomeActivity h = home();
        waitText(h, Ui.money(250));
        assertTrue(Prefs.getTodayCollectionCache(ctx).contains("\"total_cash\":250"));
        // The card is tapped by its amount text.
        tap(h, Ui.money(250));
        waitStarted(h, TodayCollectionActivity.class);
    }

    @Test
    public void j14_demoShopCardAndModeHub() throws Exception {
        long shop = paidShop();
        // A demo shop with an empty mode shows the current-mode card. After the mode is set to
        // parking, a refresh sends Home straight to ParkingActivity and saves the mode in Prefs.
        api.store.shop(shop).put("is_demo", true).put("demo_mode", "");
        HomeActivity h = home();
        waitText(h, "demo_mode_current");
        assertTrue(Prefs.isDemoShop(ctx));
        api.store.shop(shop).put("demo_mode", "parking");
        tap(h, "refresh");
        waitStarted(h, ParkingActivity.class);
        assertEquals("parking", Prefs.getDemoMode(ctx));
    }

    @Test
    public void j15_supportChat() throws Exception {
        long shop = paidShop();
        // The server value is a phone number written with a plus, spaces and dashes.
        api.store.shop(shop).put("live_chat_url", "+880 1711-000000");
        HomeActivity h = home();
        // Home's load copies the chat value into Prefs, and the button is tapped only after that.
        waitFor(() -> !Prefs.getLiveChatUrl(ctx).isEmpty());
        tap(h, "💬");
        Intent chat = waitStartedAction(h, Intent.ACTION_VIEW);
        // The chat opens as a VIEW link whose number keeps only its digits, followed by a
        // prefilled text parameter.
        assertTrue(chat.getDataString(), chat.getDataString().startsWith("https://wa.me/8801711000000?text=help_needed_shop_lbl"));
    }

    @Test
    public void j16_darkModeRestartsHome() throws Exception {
        paidShop();
        HomeActivity h = home();
        findByTag(h, "guide:tile_themes").performClick();
        ThemesActivity t = follow(waitStarted(h, ThemesActivity.class));
        // Turning dark mode on restarts Home in a cleared task and saves the choice as on.
        tap(t, "dark_mode_on");
        Intent back = waitStarted(t, HomeActivity.class);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("on", Prefs.getDarkMode(ctx));
    }

    // ---------------------------------------------------------------- J17–J22: shops, subscription, update, logout

    @Test
    public void j17_switchShop_blockedByUnsyncedWork() throws Exception {
        long a = paidShop();
        String before = Prefs.getApiToken(ctx);
        // The second shop is created through the API directly and belongs to the same account.
        long b = post("shop_create.php", "name", "Second", "mobile", "0199", "address", "", "category", "Grocery")
                .getJSONObject("shop").getLong("id");
        ShopsActivity s = shopsFromSettings();
        waitText(s, "goto_shop_btn");
        assertTrue(shows(s, "Grocery · 0199"));
        // One queued operation in LocalDb makes the switch refuse, and the dialog gives the
        // pending count, which is one here.
        String ref = LocalDb.get(ctx).enqueue("expense_save", "{}", "x");
        tap(s, "goto_shop_btn");
        assertTrue(shows(s, "switch_blocked_title"));
        assertTrue("tells of the unsynced item", shows(s, Ui.digits(ctx, "1") + "pending_syncs_suffix"));
        ShadowDialog.getLatestDialog().dismiss();
        // Deleting the queued item by its ref lets the next switch proceed once confirmed.
        LocalDb.get(ctx).deleteOpByRef(ref);

        tap(s, "goto_shop_btn");
        tapDialog(BUTTON_POSITIVE);
        waitStarted(s, HomeActivity.class);
        String token = Prefs.getApiToken(ctx);
        // Switching issues a new token bound to shop b.
        assertNotEquals(before, token);
        assertEquals(b, api.store.session(token).shopId);
        assertEquals(b, Prefs.getShop(ctx).optLong("id"));
        assertNotEquals(a, b);
    }

    @Test
    public void j18_createShop() throws Exception {
        long a = paidShop();
        String before = Prefs.getApiToken(ctx);
        ShopsActivity s = open(ShopsActivity.class);
        tap(s, "new_shop_btn");
        type(s, "shop_name_req_lbl", "Branch Two");
        tap(s, "create_shop_btn");
        // Submitting without a category shows the category's message as a toast, and no shop is
        // created.
        assertEquals("the category's own message", "ax_ad99473d", latestToast());
        pick(s, "business_category_req_lbl", "Electronics");
        tap(s, "create_shop_btn");
        waitStarted(s, HomeActivity.class);
        assertEquals("shop_created", latestToast());
        String token = Prefs.getApiToken(ctx);
        assertNotEquals(before, token);
        JSONObject shop = api.store.shop(api.store.session(token).shopId);
        assertEquals("Branch Two", shop.getString("name"));
        assertEquals("Electronics", shop.getString("category"));
        // The new shop shares the owner of the first shop.
        assertEquals(api.store.shop(a).getLong("owner_id"), shop.getLong("owner_id"));
    }

    @Test
    public void j19_paymentRequestShowsPending() throws Exception {
        long shop = registerShop("Renew " + System.nanoTime() % 1000, freshMobile());
        SubscriptionExpiredActivity x = open(SubscriptionExpiredActivity.class);
        tap(x, "sub_renew_btn");
        SubscriptionActivity sub = follow(waitStarted(x, SubscriptionActivity.class));
        waitText(sub, "buy_package");
        assertTrue("expired", shows(sub, "ax_91e4d553"));
        // buy_package opens a form taking the payment number and the transaction id, and the
        // positive button sends the request.
        tap(sub, "buy_package");
        type(sub, "ax_e31d7e9d", "01811111111");
        type(sub, "ax_4272b243", "TX9J19");
        tapDialog(BUTTON_POSITIVE);
        // The screen then lists the request by its TrxID.
        waitText(sub, "TrxID: TX9J19");
        assertTrue(shows(sub, "ax_ca0e079d"));
        JSONObject req = api.store.rows(shop, "subscription_requests").get(0);
        assertEquals("pending", req.getString("status"));
        assertEquals("01811111111", req.getString("payment_number"));
        // The request is stored as pending, and on its own it does not mark the shop paid.
        assertFalse("a request never makes a shop paid", api.store.isPaid(shop));
    }

    @Test
    public void j20_newShopMeetsSubscriptionTakeover() throws Exception {
        long shop = registerShop("Gate " + System.nanoTime() % 1000, freshMobile());
        HomeActivity h = open(HomeActivity.class);
        SubscriptionExpiredActivity x = follow(waitStarted(h, SubscriptionExpiredActivity.class));
        // Home finishes itself when it hands over to the expired screen.
        assertTrue(h.isFinishing());
        assertTrue(shows(x, "sub_expired_on" + LocalDate.now().minusDays(1)));
        // For an unpaid shop the server refuses sync with HTTP 403, and the client turns that into
        // an ApiException carrying the code SUBSCRIPTION_EXPIRED.
        try { ApiClient.getBlocking(ctx, "sync_pull.php"); fail("an unpaid shop is refused"); }
        catch (ApiClient.ApiException e) { assertEquals(403, e.httpCode); assertEquals("SUBSCRIPTION_EXPIRED", e.code); }

        // A retry while still unpaid shows the note again, so there are two matches.
        tap(x, "sub_retry_btn");
        waitFor(() -> exactMatches(x, "sub_expired_note").size() == 2);
        // Once the shop is paid until the far date, a retry leads to Home and stores that end
        // date.
        setPaidUntil(shop, "2099-12-31");
        tap(x, "sub_retry_btn");
        waitStarted(x, HomeActivity.class);
        assertEquals("2099-12-31", Prefs.getSubscriptionEndsAt(ctx));
    }

    @Test
    public void j21_minVersionAbove72Blocks() throws Exception {
        // The config is shared across tests, so its three keys are saved as text first and written
        // back in finally.
        JSONObject cfg = api.store.config;
        String saved = cfg.toString();
        try {
            // A minimum version code of 73 makes Login hand over to UpdateRequiredActivity.
            cfg.put("min_version_code", 73).put("latest_version_name", "3.60.0").put("download_url", "https://elsewhere.example/x.apk");
            LoginActivity a = open(LoginActivity.class);
            UpdateRequiredActivity u = follow(waitStarted(a, UpdateRequiredActivity.class));
            assertTrue(shows(u, "upd_latest 3.60.0"));
            tap(u, "upd_now");
            // The update button opens a fixed download address, not the download_url set in the
            // config.
            assertEquals("https://shoptill.example/download", started(u).getDataString());
        } finally {
            JSONObject old = new JSONObject(saved);
            // Each key is restored from the saved copy, even when an assert has failed.
            for (String k : new String[]{"min_version_code", "latest_version_name", "download_url"}) cfg.put(k, old.get(k));
        }
    }

    @Test
    public void j22_logout() throws Exception {
        paidShop();
        String token = Prefs.getApiToken(ctx);
        long user = api.store.session(token).userId;
        HomeActivity h = home();
        // The test waits for the first pull to finish so that no sync is running when the item is
        // queued.
        waitFor(() -> LocalDb.get(ctx).getMetaLong("last_pull_at", 0) > 0 && !SyncEngine.syncing);
        String ref = LocalDb.get(ctx).enqueue("expense_save", "{}", "x");
        tap(h, "🚪");
        tapDialog(BUTTON_POSITIVE);
        // Logout is refused while one item is pending.
        assertTrue(shows(h, "logout_blocked_title"));
        assertTrue(shows(h, Ui.digits(ctx, "1") + "pending_syncs_suffix"));
        ShadowDialog.getLatestDialog().dismiss();
        LocalDb.get(ctx).deleteOpByRef(ref);

        // A push token is saved locally and registered for this user, so logout must remove it
        // from push_tokens.
        Prefs.saveFcmToken(ctx, "fcm-j22");
        api.store.insert(0, "push_tokens", json("token", "fcm-j22", "device", "x", "user_id", user));
        tap(h, "🚪");
        tapDialog(BUTTON_POSITIVE);
        waitStarted(h, LoginActivity.class);
        // Logout revokes the token on the server and clears the signed-in state in Prefs.
        assertNull("token revoked", api.store.session(token));
        assertFalse(Prefs.isLoggedIn(ctx));
        // The push token may be removed after the screen has changed, so its removal is awaited.
        waitFor(() -> api.store.rows(0, "push_tokens").stream().noneMatch(t -> "fcm-j22".equals(t.optString("token"))));
        settle();
        // Every remaining launched intent is drained; any one naming a component would be a second
        // screen.
        for (Intent other; (other = started(h)) != null; )   // Home's notification-permission prompt may still be there
            assertNull("no second sign-in screen", other.getComponent());
    }

    // ---------------------------------------------------------------- J23–J25

    @Test
    public void j23_guidedTourFromSettingsContinues() throws Exception {
        long shop = paidShop();
        // Tea gives the sale tour's POS step a tile to point at.
        api.store.insert(shop, "products", json("name", "Tea", "sale_price", 10, "purchase_price", 6, "stock", 5));
        try {
            SettingsActivity s = open(SettingsActivity.class);
            type(s, "search", "Support");
            tap(s, "guide_reopen");
            // The first item in the guide list starts the add-product tour.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);   // add_product
            // The Home intent launched from Settings is opened as a new activity.
            HomeActivity h = open(HomeActivity.class, waitStarted(s, HomeActivity.class));
            waitForBackgroundWork();   // Home has repainted from its bootstrap before the step is placed
            later();
            waitText(h, "guide_add_1");
            assertTrue(shows(h, "guide_step_of"));
            tap(h, "guide_next");
            ProductsActivity p = open(ProductsActivity.class, waitStarted(h, ProductsActivity.class));
            later();
            waitText(p, "guide_add_2");
            tap(p, "guide_next");
            Intent edit = waitStarted(p, ProductEditActivity.class);
            assertEquals(0L, edit.getLongExtra("product_id", -1));
            ProductEditActivity e = open(ProductEditActivity.class, edit);
            later();
            waitText(e, "guide_add_3");
            // The third screen stores step 2, so steps count from zero.
            assertEquals(2, Prefs.getGuideStep(ctx, "add_product"));

            // The sale flow, offered on Home, runs through POS and the cart.
            GuideHost.startGuide(h, "sale");
            // Starting a guide also posts delayed placement, which later runs.
            later();
            waitText(h, "guide_sale_1");
            tap(h, "guide_next");
            PosActivity pos = open(PosActivity.class, waitStarted(h, PosActivity.class));
            waitForBackgroundWork();   // POS lists Tea once its sync round answers: the step points at that tile
            later();
            waitText(pos, "guide_sale_2");
            tap(pos, "guide_next");
            later();
            waitText(pos, "guide_sale_3");
            tap(pos, "guide_next");
            CartActivity cart = open(CartActivity.class, waitStarted(pos, CartActivity.class));
            later();
            waitText(cart, "guide_sale_4");
        } finally {
            // finishGuide runs even when an assert fails, so a tour left running cannot reach
            // other tests.
            GuideHost.finishGuide(null);
        }
    }

    @Test
    public void j24_bottomNavigation() throws Exception {
        paidShop();
        HomeActivity h = home();
        findByTag(h, "guide:nav_pos").performClick();
        PosActivity pos = follow(waitStarted(h, PosActivity.class));
        findByTag(pos, "guide:nav_cart").performClick();
        // POS starts the cart for a result, so the check reads that record instead of a plain
        // started intent.
        assertEquals(CartActivity.class.getName(), shadowOf(pos).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tapExact(pos, "home");
        Intent back = waitStarted(pos, HomeActivity.class);
        // Going home sets both CLEAR_TOP and SINGLE_TOP, so an existing Home is reused rather than
        // stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Test
    public void j25_accountDeletion() throws Exception {
        paidShop();
        String token = Prefs.getApiToken(ctx);
        // user is read once and checked again later without refetching, so it reflects the store's
        // live row.
        JSONObject user = api.store.user(api.store.session(token).userId);
        SettingsActivity s = open(SettingsActivity.class);
        type(s, "search", "Deletion");
        tap(s, "del_consequences");
        AccountDeleteActivity d = follow(waitStarted(s, AccountDeleteActivity.class));
        waitText(d, "del_submit");
        type(d, "del_pin_hint", "0000");
        tap(d, "del_submit");
        tapDialog(BUTTON_POSITIVE);
        waitToastEquals("wrong PIN");
        // A wrong PIN only shows a toast; the local and server sessions both remain.
        assertTrue("a wrong PIN signs nobody out", Prefs.isLoggedIn(ctx) && api.store.session(token) != null);

        type(d, "del_pin_hint", "1234");
        tap(d, "del_submit");
        tapDialog(BUTTON_POSITIVE);
        // The correct PIN leads to a pending state dated by delete_requested_at, and cancelling
        // removes that date.
        waitText(d, "del_pending_title");
        assertTrue(user.has("delete_requested_at"));
        assertTrue(shows(d, "del_pending_since" + user.getString("delete_requested_at")));
        tap(d, "del_cancel_btn");
        tapDialog(BUTTON_POSITIVE);
        waitText(d, "del_consequences");
        assertFalse(user.has("delete_requested_at"));
    }
}
