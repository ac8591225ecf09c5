/*
 * Fetches the server's version policy on a worker thread and posts the parsed values to a callback
 * on the main looper. Each entry point passes those values to UpdateGate.decide together with this
 * build's code. A decision of 2 opens UpdateRequiredActivity. From checkAfterBootstrap, another
 * decision may instead show a one-time dialog whose button opens the download link. The static
 * fields are written only inside the posted main-thread runnable. No-network, HTTP and parse
 * failures end without any callback.
 */
package com.talvivia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Checks the published minimum/latest app version from the backend. Runs the
 * network and JSON work in a background thread; the UI thread is only touched via
 * Handler.post.
 *
 *   GET /api/app_version.php
 *   -> {"ok":true,"data":{"min_version_code":N,"latest_version_code":M,
 *        "latest_version_name":"x","download_url":"..."}}
 *
 * Offline-safe: if it can't reach the server no callback is made.
 *
 * The decision logic lives in {@link UpdateGate}. An advisory (soft-update) prompt
 * is shown at most once per session; the required update routes to
 * {@link UpdateRequiredActivity}.
 */
public final class VersionCheck {

    private VersionCheck() {}

    /**
     * Runnables posted here run on the UI thread, whichever thread posts them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** One soft (advisory) prompt per app session. */
    private static boolean softShownThisSession = false;

    /** Last known latest version name + download URL (from the most recent policy
     *  fetched). */
    private static String lastLatestName = "";
    /**
     * Holds the URL after it has passed through UpdateGate.resolveDownloadUrl, not the raw server
     * value.
     */
    private static String lastDownloadUrl = "";

    /**
     * Both getters return "" until a fetch has succeeded and its runnable has run.
     */
    public static String lastLatestName() { return lastLatestName; }
    public static String lastDownloadUrl() { return lastDownloadUrl; }

    /**
     * Called at most once per fetchPolicy call, and never when the fetch fails.
     */
    public interface PolicyCb {
        /** Invoked on the main thread with the published policy. */
        void onPolicy(int minVersionCode, int latestVersionCode, String latestName, String downloadUrl);
    }

    /**
     * App-start background check. Does nothing while offline; opens the blocking
     * update screen only when the server has confirmed the build below the minimum.
     */
    public static void checkOnStart(final Context ctx) {
        // This path acts only on a required update and never reads or sets softShownThisSession,
        // so the advisory prompt is still available for checkAfterBootstrap.
        fetchPolicy(ctx, (minCode, latestCode, latestName, downloadUrl) -> {
            // 72 is this build's version code; 2 means a required update.
            int action = UpdateGate.decide(72, minCode, latestCode);
            if (action == 2) {
                UpdateRequiredActivity.open(ctx, latestName, downloadUrl);
            }
        });
    }

    /**
     * Called after a session bootstrap succeeds. Opens the blocking update screen if
     * the build is too old, otherwise shows a soft "new version available" prompt
     * once per session.
     */
    public static void checkAfterBootstrap(final Activity a) {
        fetchPolicy(a, (minCode, latestCode, latestName, downloadUrl) -> {
            int action = UpdateGate.decide(72, minCode, latestCode);
            if (action == 2) {
                UpdateRequiredActivity.open(a, latestName, downloadUrl);
                return;
            }
            // shouldSoftPrompt receives the session flag. The flag is set before the activity
            // check, so a dialog skipped because the activity was closing is not retried later in
            // the session.
            if (!UpdateGate.shouldSoftPrompt(action, softShownThisSession)) return;
            softShownThisSession = true;
            try {
                // The callback arrives asynchronously, and building a dialog on a finishing or
                // destroyed activity would fail. The catch below also absorbs that case.
                if (a.isFinishing() || a.isDestroyed()) return;
                String msg = Lang.t(a, "upd_soft_msg");
                // latestName is never null, because optString defaults it to "".
                if (!latestName.isEmpty()) msg = msg + " (" + latestName + ")";
                new AlertDialog.Builder(a)
                        .setTitle(Lang.t(a, "upd_title"))
                        .setMessage(msg)
                        .setPositiveButton(Lang.t(a, "upd_now_short"),
                                (d, w) -> openDownload(a, downloadUrl))
                        .setNegativeButton(Lang.t(a, "upd_later"), null)
                        .show();
            } catch (Throwable t) { /* activity gone */ }
        });
    }

    /** Open the download URL as resolved by UpdateGate. */
    static void openDownload(Context ctx, String downloadUrl) {
        try {
            // The argument is run through resolveDownloadUrl before parsing, even when it has
            // already been resolved.
            String target = UpdateGate.resolveDownloadUrl(downloadUrl);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            // An Application (not Activity) context needs NEW_TASK.
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable t) {
            // The fallback toast is nested in its own try, so even a failing toast cannot
            // propagate.
            try {
                Toast.makeText(ctx.getApplicationContext(),
                        Lang.t(ctx, "upd_open_fail"),
                        Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {}
        }
    }

    /** Performs the HTTP GET on a background thread and delivers the policy on the
     *  main thread. Silent / no callback when offline or on any error. */
    public static void fetchPolicy(final Context ctx, final PolicyCb cb) {
        // The connectivity check runs on the caller's thread, and ctx must be non-null. When
        // offline, no thread is started and nothing is posted.
        if (!ApiClient.isOnline(ctx.getApplicationContext())) return;
        // Each call starts its own thread. Overlapping calls fetch independently and may post in
        // either order, and the last one to post sets the stored fields.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL("https://app-backend.example/api/app_version.php").openConnection();
                // These timeouts limit how long the worker thread can hang on an unreachable
                // server.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", ApiClient.UA);
                conn.setRequestProperty("X-App-Version-Code",
                        UpdateGate.headerValue(72));
                conn.setRequestProperty("Accept", "application/json");
                // Returning here still runs the finally block, so the connection is disconnected.
                if (conn.getResponseCode() != 200) return;
                String body = ApiClient.readAll(conn.getInputStream());
                JSONObject root = new JSONObject(body);
                if (!root.optBoolean("ok", false)) return;
                JSONObject d = root.optJSONObject("data");
                if (d == null) return;
                // Missing codes default to 0. The name and URL default to "" before resolution.
                final int minCode = d.optInt("min_version_code", 0);
                final int latestCode = d.optInt("latest_version_code", 0);
                final String latestName = d.optString("latest_version_name", "");
                // The URL is resolved once on the worker thread, so the callback and
                // lastDownloadUrl get the same resolved value.
                final String dl = UpdateGate.resolveDownloadUrl(d.optString("download_url", ""));
                MAIN.post(() -> {
                    lastLatestName = latestName;
                    lastDownloadUrl = dl;
                    // Exceptions from the callback are swallowed so they cannot escape the
                    // main-thread runnable.
                    try { cb.onPolicy(minCode, latestCode, latestName, dl); } catch (Throwable t) {}
                });
            } catch (Throwable ignore) {
                // offline / bad JSON — never block the user.
            } finally {
                // Runs on every exit path, including the early returns for a bad status, ok false
                // or missing data.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

}
