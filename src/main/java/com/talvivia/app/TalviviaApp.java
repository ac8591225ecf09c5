/*
 * Application start-up wiring: on process creation it applies the theme, records uncaught
 * exceptions to an app-private file, listens for internet becoming available to trigger a sync,
 * sets up notification channels, drains the offline queue and registers the push token. Each
 * start-up step is wrapped on its own so one failure never stops the rest or the launch. The crash
 * file is appended by the handler and read back or cleared through static helpers that take any
 * Context.
 */
package com.talvivia.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application entry point.
 *
 * 1. Installs an uncaught-exception handler that appends the full stack trace
 *    to a file in app-private storage and then defers to the previous handler.
 *    {@link #readCrash} reads this file back later.
 *
 * 2. Registers a connectivity listener that calls {@link SyncEngine#syncNow}
 *    whenever the device gains internet WHILE the app is alive.
 */
public class TalviviaApp extends Application {

    /**
     * Name of the append-only crash log under getFilesDir(); crashFile builds the full path from
     * it.
     */
    public static final String CRASH_FILE = "last_crash.txt";
    /** Cap how much of the crash file we read back (guard against OOM from a huge stack). */
    private static final int MAX_READ_BYTES = 64 * 1024;

    @Override
    public void onCreate() {
        super.onCreate();
        try { Ui.ensureTheme(this); } catch (Throwable ignored) {}
        // Install the crash recorder early so anything below that throws is captured.
        try { installCrashRecorder(); } catch (Throwable ignored) {}
        // Not wrapped here because the method catches everything itself.
        registerSyncConnectivity();
        try { PushNotify.ensureChannels(this); } catch (Throwable ignored) {}
        // Drain the offline queue on every cold start.
        try { SyncEngine.syncNow(this); } catch (Throwable ignored) {}
        try { FcmClient.registerToken(this); } catch (Throwable ignored) {}
    }

    /** Sync the moment the device regains internet (only fires while the
     *  process is alive). */
    private void registerSyncConnectivity() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            NetworkRequest req = new NetworkRequest.Builder()
                    .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            final Context appCtx = getApplicationContext();
            // The callback is not unregistered here, so it stays active for as long as the process
            // lives.
            cm.registerNetworkCallback(req, new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    try {
                        // Sync only runs once a login token is stored, so a device with no account
                        // makes no sync attempts from this path.
                        if (!Prefs.getApiToken(appCtx).isEmpty()) {
                            SyncEngine.syncNow(appCtx);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Chain a handler that persists the crash, then defers to the previous
     *  handler, or kills the process when there is none. */
    private void installCrashRecorder() {
        // The previous handler is captured before being replaced, so the platform's normal crash
        // handling still runs after the file is written.
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        final Context appCtx = this;
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Writing is best-effort; a failure here must not stop the crash from propagating.
            try { writeCrash(appCtx, throwable); } catch (Throwable ignored) {}
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            } else {
                try { android.os.Process.killProcess(android.os.Process.myPid()); }
                catch (Throwable ignored) {}
            }
        });
    }

    private static void writeCrash(Context ctx, Throwable t) throws Exception {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        // Locale.US keeps the timestamp digits ASCII regardless of the device language.
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String body = "\n===== TalviVia crash · " + ts + " · " + versionText(ctx)
                + " · Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ") =====\n"
                + sw.toString();
        FileWriter fw = new FileWriter(crashFile(ctx), true); // append: keep a short history
        try { fw.write(body); fw.flush(); } finally { fw.close(); }
    }

    private static String versionText(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older devices fall back to the int
            // versionCode field.
            long code = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
            return "version " + pi.versionName + " (" + code + ")";
        } catch (Throwable t) { return "version ?"; }
    }

    public static File crashFile(Context ctx) {
        return new File(ctx.getFilesDir(), CRASH_FILE);
    }

    /** Returns the last persisted crash text (capped at 64KB), or null if none. */
    public static String readCrash(Context ctx) {
        try {
            File f = crashFile(ctx);
            if (!f.exists() || f.length() == 0) return null;
            // Read only the LAST ~64KB: avoids an OOM on a huge stack trace
            // and shows the most recent crash.
            FileInputStream is = new FileInputStream(f);
            byte[] data;
            try {
                // Example: a 102400-byte file skips 36864 bytes and reads the final 65536, so the
                // newest entries survive and older ones drop off the front.
                long total = f.length();
                long toRead = Math.min(total, (long) MAX_READ_BYTES);
                if (total > MAX_READ_BYTES) {
                    long skipped = is.skip(total - MAX_READ_BYTES);
                    // A short skip means the tail can't be reached, so nothing is returned rather
                    // than text from the wrong offset.
                    if (skipped < total - MAX_READ_BYTES) return null; // couldn't reach the tail
                }
                data = new byte[(int) toRead];
                int off = 0;
                while (off < data.length) {
                    int r = is.read(data, off, data.length - off);
                    // read may return fewer bytes than asked for, so the loop keeps filling until
                    // the buffer is full or the stream ends.
                    if (r <= 0) break;
                    off += r;
                }
                if (off == 0) return null;
            } finally {
                is.close();
            }
            // Trimming removes the leading newline each entry starts with; a blank result counts
            // as no crash.
            String s = new String(data, "UTF-8").trim();
            return s.isEmpty() ? null : s;
        } catch (Throwable t) { return null; }
    }

    public static void clearCrash(Context ctx) {
        try {
            File f = crashFile(ctx);
            // If delete() fails, fall back to truncating; never throws.
            if (f.exists() && !f.delete()) {
                // Opening a FileWriter without append truncates the file to zero length, which
                // readCrash also treats as no crash.
                new FileWriter(f, false).close();
            }
        } catch (Throwable ignored) {}
    }
}
