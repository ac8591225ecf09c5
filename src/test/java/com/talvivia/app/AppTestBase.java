package com.talvivia.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.talvivia.stub.ApiStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Base for the job tests: starts the API stand-in once, points the app's hosts at it, gives each
 * test a fresh local database and cart, and drives screens by their visible texts and hints.
 * Also the helpers the job classes share: exact-text taps, inputs, toasts, dialogs, started
 * screens, posted notifications, sync rounds, JSON builders and seeding through the app's own
 * calls. Printer stand-ins live in TestDevices; every test gets ShadowPdfDocument as its PDF engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public abstract class AppTestBase {
    protected static ApiStub api;
    protected Context ctx;
    /** The shop this test registered (paidShop sets it). */
    protected long shop;
    /** The network that was active before the test went offline. */
    private NetworkInfo networkBeforeOffline;

    @Before
    public void startStandIn() throws Exception {
        api = ApiStub.start();
        ctx = RuntimeEnvironment.getApplication();
        // Work an earlier test left running must not write into this test's database.
        awaitBackgroundWork();
        java.lang.reflect.Field f = LocalDb.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        PosCart.clear();
        PosCart.clearTicket();
        resetTakeoverDebounce();
    }

    /**
     * Lets the app's background threads finish before the next test: a reply posted to the main
     * looper after a test ended would otherwise run during the next test's set-up.
     */
    @After
    public void quiesce() { awaitBackgroundWork(); }

    private static void awaitBackgroundWork() {
        long end = System.currentTimeMillis() + 10000;
        while (backgroundBusy() && System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        idle();
    }

    /**
     * Waits until the app's background work (requests, sync rounds) has finished and what it
     * posted back has run: a screen that loads in several rounds has settled.
     */
    protected void waitForBackgroundWork() {
        int[] quiet = {0};
        waitFor(() -> (quiet[0] = backgroundBusy() ? 0 : quiet[0] + 1) >= 3);
    }

    private static boolean backgroundBusy() { return appThreadBusy() || SyncEngine.syncing; }

    private static boolean appThreadBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : e.getValue()) if (f.getClassName().startsWith("com.talvivia.app.")) return true;
        }
        return false;
    }

    /** Test code alone: lets the subscription takeover open again within its 2 s debounce. */
    private static void resetTakeoverDebounce() throws Exception {
        java.lang.reflect.Field f = SubscriptionBlock.class.getDeclaredField("lastOpenAt");
        f.setAccessible(true);
        f.setLong(null, 0L);
    }

    // ---------------------------------------------------------------- shops, sessions, seeding

    /** A mobile number no other test uses. */
    protected static String freshMobile() { return "017" + String.format("%08d", System.nanoTime() % 100000000L); }

    /** Registers a new shop through the app's own register call and session store; returns its shop id. */
    protected long registerShop(String name, String mobile) throws Exception { return registerShop(name, mobile, "Grocery"); }

    protected long registerShop(String name, String mobile, String category) throws Exception {
        JSONObject d = post("register.php", "name", name, "mobile", mobile, "address", "", "category", category,
                "pin", "1234", "pin_confirm", "1234", "device_name", ApiClient.deviceName());
        keepSession(d);
        Prefs.saveSubscriptionEndsAt(ctx, d.getString("subscription_ends_at"));
        return d.getJSONObject("shop").getLong("id");
    }

    /** Sets a shop's end date in the stand-in's store; only test code can set a shop paid. */
    protected static void setPaidUntil(long shopId, String yyyyMmDd) throws Exception {
        api.store.shop(shopId).put("subscription_ends_at", yyyyMmDd);
    }

    /** Test code alone sets a shop paid: a later end date in the stand-in's store and the app's copy. */
    protected void setPaid(long shopId) throws Exception {
        setPaidUntil(shopId, "2099-12-31");
        Prefs.saveSubscriptionEndsAt(ctx, "2099-12-31");
    }

    /** A registered, paid shop (kept in `shop`): the usual start of a job test behind the subscription gate. */
    protected long paidShop() throws Exception {
        shop = registerShop("Shop " + System.nanoTime() % 100000, freshMobile());
        setPaid(shop);
        return shop;
    }

    /** Signs in through the app's login call and keeps the session as the login screen does. */
    protected void signIn(String mobile, String pin) throws Exception {
        JSONObject d = post("login.php", "identifier", mobile, "pin", pin, "device_name", "t");
        keepSession(d);
    }

    /** Keeps the session of a register, login or shop_create answer (token, user, shop) as the app's screens do. */
    protected void keepSession(JSONObject d) throws Exception {
        Prefs.saveLoginSession(ctx, d.getString("token"), d.getJSONObject("user"), d.getJSONObject("shop"));
    }

    /** A JSON object of the given keys and values, in turn. */
    protected static JSONObject json(Object... keysAndValues) throws Exception { return putAll(new JSONObject(), keysAndValues); }

    /** Puts the keys and values, in turn, into the object (a null value removes its key); returns the object. */
    private static JSONObject putAll(JSONObject target, Object... keysAndValues) throws Exception {
        for (int i = 0; i < keysAndValues.length; i += 2) target.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return target;
    }

    protected static JSONArray jsonArray(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }

    /** A request as the screens send it, through the app's client (set-up for jobs tested elsewhere). */
    protected JSONObject post(String path, Object... keysAndValues) throws Exception {
        return ApiClient.postBlocking(ctx, path, json(keysAndValues));
    }

    /** A {name, qty, price} line as quotations, orders and bills carry it. */
    protected static JSONObject priceLine(Object name, Object qty, Object price) throws Exception {
        return json("name", name, "qty", qty, "price", price);
    }

    /** A product saved through the app's product_save call (sku SKU-name unless given; stock null = left out); returns its id. */
    protected long saveProduct(String name, double purchasePrice, double salePrice, Object stock, Object... moreFields) throws Exception {
        return ApiClient.postBlocking(ctx, "product_save.php", putAll(json("id", 0, "name", name, "sku", "SKU-" + name,
                "purchase_price", purchasePrice, "sale_price", salePrice, "stock", stock), moreFields)).getLong("id");
    }

    /** A customer saved through the app's customer_save call; returns its id. */
    protected long saveCustomer(String name, String mobile, Object... moreFields) throws Exception {
        return ApiClient.postBlocking(ctx, "customer_save.php", putAll(json("name", name, "mobile", mobile), moreFields)).getLong("id");
    }

    /** A staff member saved through the app's staff_save call; returns the user id. */
    protected long saveStaff(String name, String mobile, String pin, Object... moreFields) throws Exception {
        return ApiClient.postBlocking(ctx, "staff_save.php", putAll(json("name", name, "mobile", mobile, "pin", pin), moreFields)).getLong("id");
    }

    /** This test's shop's rows of the table, live. */
    protected List<JSONObject> rows(String table) { return api.store.rows(shop, table); }

    protected JSONObject row(String table, long id) { return api.store.find(shop, table, id); }

    protected JSONObject lastRow(String table) { List<JSONObject> l = rows(table); return l.get(l.size() - 1); }

    /** A cart line as POS builds it (no stock limit). */
    protected static PosCart.Item cartItem(long productId, String name, double price, double qty) {
        PosCart.Item it = new PosCart.Item();
        it.productId = productId; it.name = name; it.price = price; it.qty = qty; it.stock = Double.MAX_VALUE;
        return it;
    }

    /** Puts a line in the POS cart. */
    protected static PosCart.Item addCartLine(long productId, String name, double price, double qty) {
        PosCart.Item it = cartItem(productId, name, price, qty);
        PosCart.ITEMS.add(it);
        return it;
    }

    /** Checkout on the POS cart, opened as the cart opens it, with the customer (0 = walk-in) chosen. */
    protected CheckoutActivity openCheckout(long customerId) throws Exception {
        return open(CheckoutActivity.class, new Intent(ctx, CheckoutActivity.class)
                .putExtra("checkout_snapshot", json("items", new JSONArray(), "customer_id", customerId).toString()));
    }

    /** Pays the POS cart in full at checkout, for a walk-in; the receipt screen it opens. */
    protected ReceiptActivity payAtCheckout() throws Exception {
        CheckoutActivity co = openCheckout(0);
        tap(co, "co_pay_btn");
        return follow(waitStarted(co, ReceiptActivity.class));
    }

    /** Charges the POS cart at checkout (opened as the cart opens it), paying `paid` ("" = all); returns the stored sale. */
    protected JSONObject chargeAtCheckout(String paid, long customerId) throws Exception {
        int before = rows("sales").size();
        CheckoutActivity co = openCheckout(customerId);
        if (!paid.isEmpty()) type(co, "co_paid_amount", paid);
        tap(co, "co_pay_btn");
        waitFor(() -> rows("sales").size() > before && LocalDb.get(ctx).listUnsyncedSales().isEmpty());
        return rows("sales").get(before);
    }

    /** One sync round of the app (push, then pull into LocalDb), waited for. */
    protected void syncRound() {
        boolean[] done = {false};
        SyncEngine.syncNow(ctx, () -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Takes the device off the network, or puts it back on. */
    protected void setOnline(boolean on) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        if (!on) {
            if (cm.getActiveNetworkInfo() != null) networkBeforeOffline = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            shadowOf(cm).setActiveNetworkInfo(networkBeforeOffline != null ? networkBeforeOffline
                    : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        }
    }

    private String stubPort;

    /** Offline (or back on): no active network, and the stand-in's address unreachable. */
    protected void offline(boolean off) {
        if (off) {
            stubPort = System.getProperty("talvivia.stub.port");
            setOnline(false);
            System.setProperty("talvivia.stub.port", "1");
        } else if (stubPort != null) {
            setOnline(true);
            System.setProperty("talvivia.stub.port", stubPort);
            stubPort = null;
        }
    }

    /** A test that went offline and failed before coming back leaves the next one online. */
    @After
    public void online() { offline(false); }

    protected void setBiometricAvailable(boolean available) {
        ((ShadowBiometricManager) Shadow.extract(ctx.getSystemService(BiometricManager.class))).setCanAuthenticate(available);
    }

    protected static String minutesAgo(int minutes) {
        return LocalDateTime.now().minusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    // ---------------------------------------------------------------- waiting and screens

    /** Lets background threads and main-looper posts run until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try { Thread.sleep(15); } catch (InterruptedException e) { return; }
        }
    }

    /** Lets background work settle: idles the main looper for a short while. */
    protected void settle() {
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(15); } catch (InterruptedException e) { return; }
        }
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    protected <T extends Activity> T open(Class<T> cls) { return open(cls, new Intent(ctx, cls)); }

    protected <T extends Activity> T open(Class<T> cls, Intent it) {
        T a = Robolectric.buildActivity(cls, it).setup().get();
        idle();
        return a;
    }

    /** Opens Home, taps the tile labelled exactly so and starts the screen it opened. */
    protected <T extends Activity> T fromHome(String tileLabel) throws Exception {
        HomeActivity home = open(HomeActivity.class);
        tapExact(home, tileLabel);
        return follow(forgetOtherStarts(home, waitStartedScreen(home)));
    }

    /** Opens Home, taps the first view showing the text and starts the screen of the given class it opened. */
    protected <T extends Activity> T fromHome(String text, Class<T> screen) throws Exception {
        HomeActivity home = open(HomeActivity.class);
        tap(home, text);
        return follow(forgetOtherStarts(home, waitStarted(home, screen)));
    }

    /**
     * Passes over what else the activity started (Home asks for the notification permission), so
     * that the next screen's waits see only its own starts; returns the given intent.
     */
    private Intent forgetOtherStarts(Activity a, Intent keep) {
        drain(a);
        return keep;
    }

    /** The roots that show now: the activity's window and the newest dialog that shows. */
    protected List<View> roots(Activity a) {
        List<View> roots = new ArrayList<>();
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) { roots.add(dialogs.get(i).getWindow().getDecorView()); break; }
        roots.add(a.getWindow().getDecorView());
        return roots;
    }

    protected static void collect(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The first view of the class in the tree under v (v itself included), visible or not. */
    @SuppressWarnings("unchecked")
    protected static <T extends View> T findOfType(View v, Class<T> cls) {
        if (cls.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = findOfType(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

    protected List<View> visible(Activity a) {
        List<View> all = new ArrayList<>();
        for (View r : roots(a)) collect(r, all);
        return all;
    }

    /** The first visible view whose text contains the given text (dialogs first). */
    protected View find(Activity a, String text) {
        for (View v : visible(a))
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        return null;
    }

    protected boolean shows(Activity a, String text) { return find(a, text) != null; }

    /** How many visible views contain the text. */
    protected int countShowing(Activity a, String text) {
        int n = 0;
        for (View v : visible(a)) if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) n++;
        return n;
    }

    /** The visible views whose text is exactly the given text (dialogs first). */
    protected List<View> exactMatches(Activity a, String text) {
        List<View> out = new ArrayList<>();
        for (View v : visible(a)) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) out.add(v);
        return out;
    }

    /** The switch in the row of the last visible view labelled exactly so (a row of Hide Tiles). */
    protected Switch rowSwitch(Activity a, String label) {
        List<View> l = exactMatches(a, label);
        return findOfType((View) l.get(l.size() - 1).getParent(), Switch.class);
    }

    /** The visible view whose text is exactly the given text, a button before a label. */
    protected View findExact(Activity a, String text) {
        List<View> all = exactMatches(a, text);
        for (View v : all) if (v instanceof Button) return v;
        return all.isEmpty() ? null : all.get(0);
    }

    protected View findByTag(Activity a, Object tag) {
        for (View v : visible(a)) if (tag.equals(v.getTag())) return v;
        return null;
    }

    /** Waits until the screen shows the text. */
    protected View waitText(Activity a, String text) {
        waitFor(() -> find(a, text) != null);
        return find(a, text);
    }

    /** Clicks the view, or the nearest clickable parent. */
    protected static void click(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    protected void tap(Activity a, String text) {
        View v = waitText(a, text);
        assertNotNull(text, v);
        click(v);
    }

    /** Taps the view whose text is exactly the given text (a button before a label; dialogs first). */
    protected void tapExact(Activity a, String text) {
        waitFor(() -> findExact(a, text) != null);
        click(findExact(a, text));
    }

    /** Visible buttons (dialogs first) whose text contains the given text. */
    protected List<Button> buttons(Activity a, String text) {
        List<Button> out = new ArrayList<>();
        for (View v : visible(a)) if (v instanceof Button && ((Button) v).getText().toString().contains(text)) out.add((Button) v);
        return out;
    }

    /** Clicks the first visible button whose text contains the given text. */
    protected void pressButton(Activity a, String text) {
        waitFor(() -> !buttons(a, text).isEmpty());
        buttons(a, text).get(0).performClick();
        idle();
    }

    protected List<Button> buttonsExactly(Activity a, String text) {
        List<Button> out = new ArrayList<>();
        for (View v : visible(a)) if (v instanceof Button && ((Button) v).getText().toString().equals(text)) out.add((Button) v);
        return out;
    }

    /** Clicks the first visible button labelled exactly so. */
    protected void pressButtonExactly(Activity a, String text) {
        waitFor(() -> !buttonsExactly(a, text).isEmpty());
        buttonsExactly(a, text).get(0).performClick();
        idle();
    }

    private List<EditText> inputs(Activity a, String hint, boolean exactHint) {
        List<EditText> out = new ArrayList<>();
        for (View v : visible(a)) {
            if (!(v instanceof EditText)) continue;
            String h = String.valueOf(((EditText) v).getHint());
            if (exactHint ? h.equals(hint) : h.contains(hint)) out.add((EditText) v);
        }
        return out;
    }

    /** The first visible input whose hint contains the given text (null if none shows). */
    protected EditText input(Activity a, String hint) {
        List<EditText> l = inputs(a, hint, false);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The n-th visible input whose hint contains the given text, once it shows. */
    protected EditText input(Activity a, String hint, int nth) {
        waitFor(() -> inputs(a, hint, false).size() > nth);
        return inputs(a, hint, false).get(nth);
    }

    /** The n-th visible input whose hint is exactly the given text, once it shows. */
    protected EditText inputWithHint(Activity a, String hint, int nth) {
        waitFor(() -> inputs(a, hint, true).size() > nth);
        return inputs(a, hint, true).get(nth);
    }

    /** Types into the visible input whose hint contains the given text, once it shows. */
    protected EditText type(Activity a, String hint, String value) {
        EditText e = input(a, hint, 0);
        e.setText(value);
        return e;
    }

    /** Types into the visible input whose hint is exactly the given text, once it shows. */
    protected EditText typeExactHint(Activity a, String hint, String value) { return typeExactHint(a, hint, 0, value); }

    /** Types into the n-th visible input whose hint is exactly the given text, once it shows. */
    protected EditText typeExactHint(Activity a, String hint, int nth, String value) {
        EditText e = inputWithHint(a, hint, nth);
        e.setText(value);
        return e;
    }

    /** Types a search and lets the screen's debounce pass. */
    protected void typeSearch(Activity a, String hint, String value) {
        type(a, hint, value);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    protected List<Spinner> spinners(Activity a) {
        List<Spinner> out = new ArrayList<>();
        for (View v : visible(a)) if (v instanceof Spinner) out.add((Spinner) v);
        return out;
    }

    // ---------------------------------------------------------------- toasts and dialogs

    protected static String latestToast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /** Waits for a toast that contains the text. */
    protected void waitToast(String text) { waitFor(() -> latestToast().contains(text)); }

    /** Waits for a toast that is exactly the text. */
    protected void waitToastEquals(String text) { waitFor(() -> latestToast().equals(text)); }

    /** The newest alert dialog that shows (progress dialogs left out). */
    protected static AlertDialog shownAlert() {
        List<android.app.Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i) instanceof AlertDialog && !(all.get(i) instanceof android.app.ProgressDialog) && all.get(i).isShowing())
                return (AlertDialog) all.get(i);
        return null;
    }

    /** Whether the alert dialog that shows has a view containing the text. */
    protected static boolean dialogShows(String text) {
        AlertDialog d = shownAlert();
        List<View> vs = new ArrayList<>();
        if (d != null) collect(d.getWindow().getDecorView(), vs);
        for (View v : vs) if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        return false;
    }

    /** Taps a button of the alert dialog that shows, once one shows. */
    protected void tapDialog(int which) {
        AlertDialog[] d = {null};
        waitFor(() -> (d[0] = shownAlert()) != null);
        d[0].getButton(which).performClick();
        idle();
    }

    /** Waits for a list dialog with an entry containing the label and picks it. */
    protected void chooseListItem(String label) {
        waitFor(() -> listItemIndex(label) >= 0);
        shadowOf(shownAlert()).clickOnItem(listItemIndex(label));
        idle();
    }

    /** Waits for a list dialog and picks its entry at the index. */
    protected void chooseListItem(int index) {
        waitFor(() -> shownList() != null && shownList().getAdapter().getCount() > index);
        shadowOf(shownAlert()).clickOnItem(index);
        idle();
    }

    /** The list of the alert dialog that shows (a dialog given a message as well drops its list). */
    private static android.widget.ListView shownList() {
        AlertDialog d = shownAlert();
        return d == null || d.getListView() == null || !d.getListView().isShown() ? null : d.getListView();
    }

    private static int listItemIndex(String label) {
        android.widget.ListView lv = shownList();
        for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++)
            if (String.valueOf(lv.getAdapter().getItem(i)).contains(label)) return i;
        return -1;
    }

    /** Sets the date picker that shows to the day and confirms it. */
    protected void pickDate(LocalDate day) {
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        p.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        p.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // ---------------------------------------------------------------- started screens and notifications

    /** The next activity the given one started, as an intent (null if none). */
    protected Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /** Passes over the screens started so far (the started list is shared by all activities). */
    protected void drain(Activity a) { while (started(a) != null) { } }

    /** Waits for the next started intent that passes the test (others are passed over). */
    private Intent waitStartedWhere(Activity a, Predicate<Intent> wanted) {
        Intent[] hit = {null};
        waitFor(() -> {
            for (Intent i; hit[0] == null && (i = started(a)) != null; ) if (wanted.test(i)) hit[0] = i;
            return hit[0] != null;
        });
        return hit[0];
    }

    /** Waits for the next started activity, whatever it is. */
    protected Intent waitStarted(Activity a) { return waitStartedWhere(a, i -> true); }

    /** Waits for the activity to start the given screen and returns its intent (other starts are passed over). */
    protected Intent waitStarted(Activity a, Class<?> screen) {
        return waitStartedWhere(a, i -> i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()));
    }

    /** Waits for the next started intent that names a screen of the app (others are passed over). */
    protected Intent waitStartedScreen(Activity a) { return waitStartedWhere(a, i -> i.getComponent() != null); }

    /** Waits for the next started intent with the action (others are passed over). */
    protected Intent waitStartedAction(Activity a, String action) { return waitStartedWhere(a, i -> action.equals(i.getAction())); }

    /** The share sheet the screen opened: its inner intent. */
    protected Intent waitShared(Activity a) {
        return waitStartedAction(a, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Intent it) throws Exception {
        assertNotNull("no activity was started", it);
        Class<T> cls = (Class<T>) Class.forName(it.getComponent().getClassName());
        return open(cls, it);
    }

    protected void allowNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The system notification whose text contains the given text, once it is posted. */
    protected Notification postedNotification(String text) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Notification[] hit = {null};
        waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) hit[0] = n;
            return hit[0] != null;
        });
        return hit[0];
    }

    /** The intent a tap on the notification sends. */
    protected static Intent tappedIntent(Notification n) { return shadowOf(n.contentIntent).getSavedIntent(); }
}
