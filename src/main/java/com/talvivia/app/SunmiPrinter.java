/*
 * Talks to a printer service reached through Android service binding. bind() fires an explicit
 * Intent and waits on a latch, which the ServiceConnection releases once the IWoyouService proxy
 * arrives. Every print method then calls that shared proxy, starting with printerInit and ending
 * with a paper feed. Bitmaps are cut into bands and reported through BitmapResult, which the
 * throwing wrappers turn into exceptions. openDrawer chooses between a reflective openDrawer call
 * and a raw DrawerKick pulse. All service results arrive on one shared callback that only writes
 * to AppLog, and no method here waits for it.
 */
package com.talvivia.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Binder client for Sunmi's built-in printer service (IWoyouService).
 */
public class SunmiPrinter {

    /**
     * Action and package are set together in bind(), making the Intent explicit to this one
     * service package.
     */
    public static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    public static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";

    private final Context ctx;
    /**
     * Null until onServiceConnected, and null again after a disconnect or unbind(). Every print
     * path checks it first, and isBound() reports it.
     */
    private IWoyouService service;
    /**
     * Replaced with a fresh one-count latch on every bind(). The connection counts it down to wake
     * the waiting bind() thread, and it is null before the first bind, hence the guard below.
     */
    private CountDownLatch latch;

    // Detail of the last bind attempt (success or reason of failure).
    private volatile String lastBindDetail = "";

    // True while a binding is registered with the system, whether or not the proxy is connected.
    private volatile boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IWoyouService.Stub.asInterface(binder);
            if (latch != null) latch.countDown();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the proxy is dropped; the binding stays registered with the system, so
            // isBound() is false until a later onServiceConnected sets it again.
            service = null;
        }
    };

    // Printer callbacks only log their results.
    private final ICallback callback = new ICallback.Stub() {
        @Override public void onRunResult(boolean isSuccess) {
            AppLog.add(isSuccess ? "প্রিন্টার: কমান্ড সফল" : "প্রিন্টার: কমান্ড ব্যর্থ");
        }
        @Override public void onReturnString(String value) { /* no-op */ }
        @Override public void onRaiseException(int code, String msg) {
            AppLog.add("প্রিন্টার ত্রুটি " + code + ": " + msg);
        }
        @Override public void onPrintResult(int code, String msg) {
            AppLog.add("প্রিন্ট ফলাফল " + code + ": " + msg);
        }
    };

    public SunmiPrinter(Context ctx) {
        // The application context is kept so the binding is tied to the process rather than to one
        // Activity.
        this.ctx = ctx.getApplicationContext();
    }

    /** Last bind failure/success detail. */
    public String getLastBindDetail() { return lastBindDetail; }

    /** Bind then block up to {@code timeoutMs} for service to come up. */
    public boolean bind(long timeoutMs) {
        Intent it = new Intent();
        it.setAction(SERVICE_ACTION);
        it.setPackage(SERVICE_PACKAGE);
        // The latch is created before bindService so that a connection arriving during the call
        // counts down this latch and not an older one.
        latch = new CountDownLatch(1);
        // bindService may throw or return false; record which so the UI can show it.
        boolean ok;
        try {
            ok = ctx.bindService(it, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            lastBindDetail = Lang.t(ctx, "ax_f9f82993") + t.getClass().getSimpleName() + ": " + t.getMessage();
            AppLog.add("Sunmi bind ব্যর্থ — " + lastBindDetail);
            return false;
        }
        if (!ok) {
            lastBindDetail = Lang.t(ctx, "ax_bc2fcf0a") + SERVICE_PACKAGE + Lang.t(ctx, "ax_125be5f9");
            AppLog.add("Sunmi bind ব্যর্থ — " + lastBindDetail);
            return false;
        }
        bound = true;
        try {
            // Both checks are needed: await is true once counted down, but a disconnect may
            // already have cleared service. For example, with timeoutMs 3000 and no connection,
            // this returns false after about 3 s and the detail ends in "3000ms)".
            boolean connected = latch.await(timeoutMs, TimeUnit.MILLISECONDS) && service != null;
            lastBindDetail = connected ? Lang.t(ctx, "ax_64a5e869")
                    : Lang.t(ctx, "ax_e001335f") + timeoutMs + "ms)";
            // Callers skip unbind when bind fails, so a binding that never connected is released here.
            if (!connected) { AppLog.add("Sunmi bind ব্যর্থ — " + lastBindDetail); unbind(); }
            return connected;
        } catch (InterruptedException e) {
            lastBindDetail = Lang.t(ctx, "ax_6cd7f9f4");
            AppLog.add("Sunmi bind ব্যর্থ — " + lastBindDetail);
            unbind();
            return false;
        }
    }

    public void unbind() {
        if (bound) {
            // Exceptions from unbindService are ignored, and the proxy is cleared either way.
            try { ctx.unbindService(connection); } catch (Exception ignored) {}
            bound = false;
            service = null;
        }
    }

    public boolean isBound() { return service != null; }

    /**
     * Print a plain-text block, left aligned, followed by a 3-line feed.
     */
    public void printText(String text) throws Exception {
        if (service == null) throw new IllegalStateException(Lang.t(ctx, "ax_eb28223d"));
        service.printerInit(callback);
        // Force LEFT alignment; best-effort.
        try { service.setAlignment(0, callback); } catch (Throwable ignored) {}
        if (text == null) text = "";
        // With a final newline forced and split limit -1, empty lines survive, and the trailing
        // empty element gains its own newline. For example, "a\n\nb" becomes lines a, "", b, ""
        // and is sent as "a\n\nb\n\n".
        if (!text.endsWith("\n")) text = text + "\n";
        // Send the text in chunks of about 1200 chars to keep each AIDL call small.
        StringBuilder slice = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (String line : lines) {
            slice.append(line).append('\n');
            // A slice is flushed only at a line boundary, once it reaches 1200 chars, so one line
            // longer than that goes out whole. With 500-char lines, the flush happens after the
            // third line, at 1503 chars.
            if (slice.length() >= 1200) {
                service.printText(slice.toString(), callback);
                slice.setLength(0);
            }
        }
        // Sends whatever is left under the threshold before the 3-line feed.
        if (slice.length() > 0) service.printText(slice.toString(), callback);
        service.lineWrap(3, callback);
    }

    /**
     * Outcome of a banded bitmap print. bandsTotal is computed before printing, and bandsAttempted
     * counts bands handed to the service, including one that threw. A null error alone means
     * complete().
     */
    public static final class BitmapResult {
        public final int bandsTotal;
        public final int bandsAttempted;
        public final String failedStage;
        public final String error;
        BitmapResult(int t, int a, String fs, String e) {
            this.bandsTotal = t; this.bandsAttempted = a; this.failedStage = fs; this.error = e;
        }
        public boolean complete() { return error == null; }
        public boolean anyAttempted() { return bandsAttempted > 0; }
        public boolean nothingAttempted() { return bandsAttempted == 0; }
        public String describe(android.content.Context ctx) {
            if (complete()) return Lang.t(ctx, "ax_c87b4f5b") + bandsAttempted + "/" + bandsTotal + Lang.t(ctx, "ax_0e91affd");
            return Lang.t(ctx, "ax_c87b4f5b") + bandsAttempted + "/" + bandsTotal + Lang.t(ctx, "ax_1e1f3653") + failedStage + Lang.t(ctx, "ax_1d9a7e33") + error;
        }
    }

    // Stage attribution:
    //   • no service / no bitmap / printerInit throw → failedStage "init"
    //   • printBitmap throw on a band                → failedStage "band"
    //   • lineWrap throw                             → failedStage "feed"
    //   • ok                                         → failedStage = null, error = null
    public BitmapResult printBitmapResult(Bitmap bmp, int feedLines) {
        if (service == null) return new BitmapResult(0, 0, "init", Lang.t(ctx, "ax_eb28223d"));
        if (bmp == null)     return new BitmapResult(0, 0, "init", Lang.t(ctx, "ax_c42df467"));
        final int MAX_BAND = 320;   // band height in pixels
        // Ceiling division with a floor of 1. A 700-px-tall bitmap gives (700+319)/320 = 3 bands
        // of 320, 320 and 60 rows. Height 0 reports 1 band while the loop sends none, and it still
        // returns complete.
        int bands = Math.max(1, (bmp.getHeight() + MAX_BAND - 1) / MAX_BAND);
        try { service.printerInit(callback); }
        catch (Throwable t) { return new BitmapResult(bands, 0, "init", describeErr(t)); }
        int attempted = 0;
        try {
            for (int y = 0; y < bmp.getHeight(); y += MAX_BAND) {
                int h = Math.min(MAX_BAND, bmp.getHeight() - y);
                // A bitmap that fits in one band is passed as is; otherwise each band is a
                // full-width sub-bitmap starting at row y.
                Bitmap band = (y == 0 && h == bmp.getHeight())
                        ? bmp : Bitmap.createBitmap(bmp, 0, y, bmp.getWidth(), h);
                // Incremented before the call, so a band whose printBitmap throws is still counted
                // as attempted.
                attempted++;
                service.printBitmap(band, callback);
            }
        } catch (Throwable t) {
            return new BitmapResult(bands, attempted, "band", describeErr(t));
        }
        try { service.lineWrap(feedLines, callback); }
        catch (Throwable t) { return new BitmapResult(bands, attempted, "feed", describeErr(t)); }
        return new BitmapResult(bands, attempted, null, null);
    }

    /**
     * Returns the simple class name, plus ": message" only when the message is non-empty. For
     * example, a null message yields just "RemoteException".
     */
    private static String describeErr(Throwable t) {
        String m = t.getMessage();
        return t.getClass().getSimpleName() + ((m != null && !m.isEmpty()) ? (": " + m) : "");
    }

    /** Open the cash drawer. Calls the service's openDrawer method via reflection;
     *  if the service has no such method, sends a RAW drawer-kick pulse instead.
     *  Returns true if the command was sent without an exception. */
    public boolean openDrawer() {
        // Read once so the null check and the reflective lookup see the same proxy.
        IWoyouService s = service;
        if (s == null) return false;
        try {
            // Lookup by name on the proxy's runtime class, with a single ICallback parameter. Only
            // a NoSuchMethodException here selects the raw pulse. Failures thrown while invoking
            // go to the last catch and return false.
            java.lang.reflect.Method m = s.getClass().getMethod("openDrawer", ICallback.class);
            m.invoke(service, callback);
            AppLog.add("\u09a1\u09cd\u09b0\u09af\u09bc\u09be\u09b0: Sunmi openDrawer() \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09c7\u099b\u09c7");
            return true;
        } catch (NoSuchMethodException nse) {
            // No openDrawer method — fall back to the RAW pulse.
            try {
                service.sendRAWData(DrawerKick.pulse(), callback);
                AppLog.add("\u09a1\u09cd\u09b0\u09af\u09bc\u09be\u09b0: Sunmi RAW \u0995\u09bf\u0995 \u09aa\u09be\u09b2\u09b8 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09b9\u09af\u09bc\u09c7\u099b\u09c7");
                return true;
            } catch (Throwable t) {
                AppLog.add("\u09a1\u09cd\u09b0\u09af\u09bc\u09be\u09b0: Sunmi RAW \u0995\u09bf\u0995 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5: " + describeErr(t));
                return false;
            }
        } catch (Throwable t) {
            AppLog.add("\u09a1\u09cd\u09b0\u09af\u09bc\u09be\u09b0: Sunmi openDrawer \u09ac\u09cd\u09af\u09b0\u09cd\u09a5: " + describeErr(t));
            return false;
        }
    }

    /**
     * Full bitmap print with a 3-line feed. Any incomplete BitmapResult becomes an Exception whose
     * message is describe()'s stage-and-band text.
     */
    public void printBitmapData(Bitmap bmp) throws Exception {
        BitmapResult r = printBitmapResult(bmp, 3);
        if (!r.complete()) throw new Exception(r.describe(ctx));
    }

    /** Label bitmap print, followed by a single-line feed. */
    public void printLabelBitmapData(Bitmap bmp) throws Exception {
        // Same as printBitmapData but with a 1-line feed.
        BitmapResult r = printBitmapResult(bmp, 1);
        if (!r.complete()) throw new Exception(r.describe(ctx));
    }

    /** Centered text label: optional header text, EAN-13 barcode (13-char code only) and optional footer text. */
    public void printLabel(String businessName, String code, String priceText) throws Exception {
        if (service == null) throw new IllegalStateException(Lang.t(ctx, "ax_eb28223d"));
        service.printerInit(callback);
        // Alignment 1 is set for the label and 0 is restored after the feed. Both calls are
        // best-effort, so a failure there does not stop the print.
        try { service.setAlignment(1, callback); } catch (Throwable ignored) {}
        if (businessName != null && !businessName.isEmpty()) {
            service.printText(businessName.endsWith("\n") ? businessName : businessName + "\n", callback);
        }
        // A code of any length other than 13 skips the barcode silently, while the header and
        // footer text still print.
        if (code != null && code.length() == 13) {
            // EAN-13 barcode via the service's printBarCode.
            service.printBarCode(code, 2, 90, 2, 2, callback);
        }
        if (priceText != null && !priceText.isEmpty()) {
            service.printText(priceText.endsWith("\n") ? priceText : priceText + "\n", callback);
        }
        service.lineWrap(2, callback);
        try { service.setAlignment(0, callback); } catch (Throwable ignored) {}
    }
}
