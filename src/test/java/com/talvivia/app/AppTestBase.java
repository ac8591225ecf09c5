package com.talvivia.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvivia.stub.ApiStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base for the job tests: starts the API stand-in once, points the app's hosts at it, gives each
 * test a fresh local database and cart, and drives screens by their visible texts and hints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiStub api;
    protected Context ctx;

    @Before
    public void startStandIn() throws Exception {
        api = ApiStub.start();
        ctx = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field f = LocalDb.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        PosCart.clear();
        PosCart.clearTicket();
    }

    /**
     * Lets the app's background threads finish before the next test: a reply posted to the main
     * looper after a test ended would otherwise run during the next test's set-up.
     */
    @After
    public void quiesce() {
        long end = System.currentTimeMillis() + 5000;
        while (appThreadBusy() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean appThreadBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : e.getValue()) if (f.getClassName().startsWith("com.talvivia.app.")) return true;
        }
        return false;
    }

    /** Registers a new shop through the app's own register call and session store; returns its shop id. */
    protected long registerShop(String name, String mobile) throws Exception {
        JSONObject body = new JSONObject().put("name", name).put("mobile", mobile).put("address", "")
                .put("category", "Grocery").put("pin", "1234").put("pin_confirm", "1234")
                .put("device_name", ApiClient.deviceName());
        JSONObject d = ApiClient.postBlocking(ctx, "register.php", body);
        Prefs.saveLoginSession(ctx, d.getString("token"), d.getJSONObject("user"), d.getJSONObject("shop"));
        Prefs.saveSubscriptionEndsAt(ctx, d.getString("subscription_ends_at"));
        return d.getJSONObject("shop").getLong("id");
    }

    /** Test code alone sets a shop paid: a later end date in the stand-in's store and the app's copy. */
    protected void setPaid(long shopId) throws Exception {
        api.setPaidUntil(shopId, "2099-12-31");
        Prefs.saveSubscriptionEndsAt(ctx, "2099-12-31");
    }

    /** A registered, paid shop: the usual start of a job test behind the subscription gate. */
    protected long paidShop() throws Exception {
        long id = registerShop("Shop " + System.nanoTime() % 100000, "01" + (System.nanoTime() % 1000000000L));
        setPaid(id);
        return id;
    }

    /** Lets background threads and main-looper posts run until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try { Thread.sleep(15); } catch (InterruptedException e) { return; }
        }
    }

    /** Lets background work settle: idles the main looper for a short while. */
    protected void settle() {
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(15); } catch (InterruptedException e) { return; }
        }
    }

    protected <T extends Activity> T open(Class<T> cls) { return open(cls, new Intent(ctx, cls)); }

    protected <T extends Activity> T open(Class<T> cls, Intent it) {
        T a = Robolectric.buildActivity(cls, it).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The roots that show now: the activity's window and any open dialog. */
    protected List<View> roots(Activity a) {
        List<View> roots = new ArrayList<>();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) roots.add(d.getWindow().getDecorView());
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

    /** Waits until the screen shows the text. */
    protected View waitText(Activity a, String text) {
        waitFor(() -> find(a, text) != null);
        return find(a, text);
    }

    protected void tap(Activity a, String text) {
        View v = waitText(a, text);
        assertNotNull(text, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the visible input whose hint contains the given text. */
    protected EditText type(Activity a, String hint, String value) {
        for (View v : visible(a)) {
            if (v instanceof EditText && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().contains(hint)) {
                ((EditText) v).setText(value);
                return (EditText) v;
            }
        }
        fail("no input with hint " + hint);
        return null;
    }

    /** Taps a button of the dialog that shows now. */
    protected void tapDialog(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the given one started, as an intent (null if none). */
    protected Intent started(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Intent it) throws Exception {
        assertNotNull("no activity was started", it);
        Class<T> cls = (Class<T>) Class.forName(it.getComponent().getClassName());
        return open(cls, it);
    }
}
