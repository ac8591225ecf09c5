/*
 * Polls two backend endpoints with the stored API token and turns unread items into Android
 * notifications, and for restaurant shops with auto-KOT enabled prints kitchen slips for QR
 * tickets named by alerts. checkNow is the blocking entry point, wrapped by checkAsync and the
 * alarm receiver, and runs the generic notification pass before the order-alert pass;
 * noteBootstrapAlerts feeds alerts from elsewhere into the same alert processing. Both passes keep
 * their own seen-set in one private SharedPreferences file so a key or id is posted once, and both
 * cap posts per pass. Every network or storage failure is swallowed, leaving the next poll to
 * retry.
 */
package com.talvivia.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Polls {@code notifications.php} and {@code alerts.php} and posts newly
 * arrived <b>unread</b> items as Android system notifications.
 *
 * <p>If there is no api token, no network, or any error, the poll silently
 * no-ops and the next attempt catches up. Seen keys / alert ids are
 * remembered in small SharedPreferences sets so each notification fires
 * once.</p>
 */
public final class NotificationChecker {

    private NotificationChecker() {}

    private static final String PREFS_NAME = "talvivia_notif";
    /**
     * Holds entries of the form hashCode:key; key "a", for example, is stored as "97:a".
     */
    private static final String KEY_SEEN = "seen_keys_v3";
    /** Separate seen-set for order alerts (ids, not keys). */
    private static final String KEY_SEEN_ALERTS = "seen_alert_ids_v1";
    /** Keep the seen-set bounded so SharedPreferences doesn't grow forever. */
    private static final int MAX_SEEN_KEEP = 400;
    /** Cap how many we notify for in a single poll (avoid a notification storm
     *  if a backlog of unread items appears at once). */
    private static final int MAX_NOTIFY = 5;
    /**
     * Upper bound handed to AlertLogic.mergeSeen for the persisted alert-id set.
     */
    private static final int MAX_ALERT_SEEN_KEEP = 400;
    /**
     * One channel is shared by every post from this class, alerts and due reminders alike.
     */
    private static final String CHANNEL_ID = "talvivia_alerts";

    /** Fire-and-forget background poll; the caller never blocks. */
    public static void checkAsync(Context ctx) {
        // The application context is taken so the worker thread doesn't hold onto an Activity.
        final Context appCtx = ctx.getApplicationContext();
        new Thread(() -> {
            try { checkNow(appCtx); } catch (Throwable ignored) {}
        }).start();
    }

    /** Synchronous poll — call ONLY from a background thread. */
    public static void checkNow(Context ctx) {
        try {
            String token = Prefs.getApiToken(ctx);
            if (token == null || token.isEmpty()) return;

            // On Android 13+ skip the notifications fetch without POST_NOTIFICATIONS.
            JSONObject root = null;
            // Without the permission only the generic fetch is skipped; the order-alert pass below
            // still runs and can still trigger kitchen printing.
            if (Build.VERSION.SDK_INT < 33
                    || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED) {
                root = fetchNotifications(token);
            }

            JSONArray items = root != null ? root.optJSONArray("items") : null;
            if (items != null) {
                SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // Copied into a new HashSet because the set returned by SharedPreferences must not
                // be modified in place.
                Set<String> seenSet = new HashSet<>(
                        p.getStringSet(KEY_SEEN, new HashSet<String>()));
                int notified = 0;
                Set<String> fresh = new LinkedHashSet<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    if (it == null) continue;
                    // A missing read flag defaults to true, so only items explicitly marked unread
                    // can notify.
                    if (it.optBoolean("read", true)) continue; // already read
                    String key = it.optString("key", "");
                    if (key.isEmpty()) continue;
                    String flagged = String.valueOf(key.hashCode()) + ":" + key;
                    fresh.add(flagged);
                    if (seenSet.contains(flagged)) continue;       // already shown
                    // Marking happens before the cap check, so an item passed over by the cap or
                    // by empty text is not offered again on later polls.
                    seenSet.add(flagged);
                    if (notified >= MAX_NOTIFY) continue;           // storm cap
                    String icon = it.optString("icon", "");
                    String text = it.optString("text", "");
                    String line = (icon.isEmpty() ? "" : icon + " ") + text;
                    if (line.trim().isEmpty()) continue;
                    post(ctx, key, line.trim());
                    notified++;
                }
                // Trim the seen set so it stays bounded.
                if (seenSet.size() > MAX_SEEN_KEEP) {
                    Set<String> trimmed = new LinkedHashSet<>();
                    // Keys of unread items in this poll survive first; the remaining room is
                    // filled with other entries in arbitrary HashSet order.
                    for (String s : fresh) { if (trimmed.size() >= MAX_SEEN_KEEP) break; trimmed.add(s); }
                    for (String s : seenSet) { if (trimmed.size() >= MAX_SEEN_KEEP) break; trimmed.add(s); }
                    seenSet = trimmed;
                }
                // The seen-set is saved only when the fetch returned an items array; a failed
                // fetch leaves it untouched.
                p.edit().putStringSet(KEY_SEEN, seenSet).apply();
            }

            // Runs after the generic pass, whether or not that pass fetched anything.
            checkOrderAlerts(ctx, token);
        } catch (Throwable ignored) {
            // Fully defensive: never bubble out and crash a background thread.
        }
    }

    /** Alert items carrying a ticket_id open Tickets; the rest open
     *  Notifications. */
    private static void checkOrderAlerts(Context ctx, String token) {
        JSONObject root = fetchJson(token, "alerts.php");
        if (root == null) return;
        JSONArray items = root.optJSONArray("items");
        if (items == null) return;
        processAlerts(ctx, items);
        // The same alert items drive both the notification pass and kitchen printing.
        attemptQrKot(ctx, items);
    }

    // Print the kitchen slip for QR tickets referenced by the alerts: fetches
    // the tickets once from tickets.php and hands each matching QR ticket to
    // KotAutoPrint.
    private static synchronized void attemptQrKot(Context ctx, JSONArray alertItems) {
        try {
            // Both settings must be on; otherwise no tickets request is made.
            if (!Prefs.isAutoKot(ctx) || !Prefs.isRestaurantEnabled(ctx)) return;
            // LinkedHashSet drops duplicate ticket ids while keeping alert order.
            Set<Long> wantIds = new LinkedHashSet<>();
            for (int i = 0; i < alertItems.length(); i++) {
                JSONObject it = alertItems.optJSONObject(i);
                if (it == null) continue;
                long ticketId = it.optLong("ticket_id", 0);
                if (ticketId > 0) wantIds.add(ticketId);
            }
            if (wantIds.isEmpty()) return;
            String token = Prefs.getApiToken(ctx);
            if (token.isEmpty()) return;
            // A single tickets.php request covers every wanted id, however many there are.
            JSONObject root = fetchJson(token, "tickets.php");
            if (root == null) return;
            JSONArray tickets = root.optJSONArray("tickets");
            if (tickets == null) return;
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject t = tickets.optJSONObject(i);
                if (t == null || !wantIds.contains(t.optLong("id", 0))) continue;
                // Only tickets whose source is exactly "qr" are printed; tickets from other
                // sources named by alerts are skipped.
                if ("qr".equals(t.optString("source", ""))) {
                    KotAutoPrint.autoPrintQr(ctx, t);
                }
            }
        } catch (Throwable ignored) { /* defensive */ }
    }

    /** Feed externally supplied alert items through the same processor on a
     *  background thread. Fully defensive. */
    public static void noteBootstrapAlerts(Context ctx, JSONArray alerts) {
        if (alerts == null || alerts.length() == 0) return;
        final Context appCtx = ctx.getApplicationContext();
        // Each step has its own catch, so a failure while posting never skips the kitchen print.
        new Thread(() -> {
            try { processAlerts(appCtx, alerts); } catch (Throwable ignored) {}
            try { attemptQrKot(appCtx, alerts); } catch (Throwable ignored) {}
        }).start();
    }

    /** Post NEW order-alerts (deduped via the KEY_SEEN_ALERTS set, capped per
     *  pass) and remember the seen ids. */
    private static synchronized void processAlerts(Context ctx, JSONArray items) {
        try {
            if (Build.VERSION.SDK_INT >= 33
                    && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                // Returning before the seen-set is read or saved leaves these alerts unrecorded,
                // so they can still be posted once permission is granted.
                return; // no POST_NOTIFICATIONS — retry next poll
            }

            List<Long> ids = new ArrayList<>();
            Map<Long, String> txtById = new HashMap<>();
            Map<Long, Long> ticketById = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                // Items without a positive id are ignored; if an id repeats, the list holds it
                // twice and the maps keep the last message and ticket.
                long id = it.optLong("id", 0);
                if (id <= 0) continue;
                ids.add(id);
                txtById.put(id, it.optString("message", ""));
                ticketById.put(id, it.optLong("ticket_id", 0));
            }
            if (ids.isEmpty()) return;

            SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<Long> seenSet = new HashSet<>();
            for (String raw : p.getStringSet(KEY_SEEN_ALERTS, new HashSet<String>())) {
                // Ids are stored as strings, so each entry is parsed back to a long.
                try { seenSet.add(Long.parseLong(raw)); } catch (Throwable ignored) {} // skip corrupt entries
            }
            int notified = 0;
            // AlertLogic.newIds receives every fetched id and the persisted seen ids, and its
            // result is walked in order.
            for (Long id : AlertLogic.newIds(ids, seenSet)) {
                if (notified >= MAX_NOTIFY) break; // storm cap
                String txt = txtById.get(id);
                // Blank messages are skipped without using up the cap.
                if (txt == null || txt.trim().isEmpty()) continue;
                Long tk = ticketById.get(id);
                // A positive ticket_id routes the tap to the tickets screen; zero or missing
                // routes it to notifications.
                Class<?> target = (tk != null && tk > 0) ? TicketsActivity.class : NotificationsActivity.class;
                post(ctx, "alert:" + id, txt.trim(), target,
                        100000 + (int) (id % 90000));
                notified++;
            }
            Set<String> kept = new HashSet<>();
            // All fetched ids go to mergeSeen, including ones the cap or blank text skipped,
            // bounded at MAX_ALERT_SEEN_KEEP.
            for (Long id : AlertLogic.mergeSeen(seenSet, ids, MAX_ALERT_SEEN_KEEP)) kept.add(String.valueOf(id));
            p.edit().putStringSet(KEY_SEEN_ALERTS, kept).apply();
        } catch (Throwable ignored) { /* defensive around set/SharedPrefs/post JSON */ }
    }

    /** Generic notifications.php poll. */
    private static JSONObject fetchNotifications(String token) {
        return fetchJson(token, "notifications.php");
    }

    /** One online GET + envelope-unwrap for an API endpoint; returns the DATA
     *  object or null on a non-200 status, a not-ok envelope or any error.
     *  Defensive — never throws; 8s connect / 12s read timeouts. */
    private static JSONObject fetchJson(String token, String endpoint) {
        HttpURLConnection conn = null;
        // Every failure path below returns null, so callers handle errors, bad status and bad
        // envelopes the same way.
        try {
            String base = "https://backend.example/api/";
            URL url = new URL(base + endpoint);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(12000);
            conn.setRequestProperty("User-Agent", ApiClient.UA);
            conn.setRequestProperty("X-App-Version-Code", UpdateGate.headerValue(72));
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            // Only an exact 200 is read; any other status yields null without reading the body.
            if (conn.getResponseCode() != 200) return null;
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            char[] cb = new char[4096];
            int n;
            while ((n = br.read(cb)) > 0) sb.append(cb, 0, n);
            br.close();
            JSONObject root = new JSONObject(sb.toString());
            // The body must be an envelope like {"ok":true,"data":{...}}; a missing ok counts as
            // false, and data that isn't an object yields null.
            if (!root.optBoolean("ok", false)) return null;
            Object data = root.opt("data");
            return (data instanceof JSONObject) ? (JSONObject) data : null;
        } catch (Throwable t) {
            return null;
        } finally {
            // disconnect runs on every path, including early returns and exceptions.
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /** Post one alert line to the default target with a hashCode-based id. */
    private static void post(Context ctx, String key, String text) {
        // Key "a" hashes to 97, giving notification id 2097; a repeated key maps to the same id
        // and replaces the earlier notification.
        post(ctx, key, text, NotificationsActivity.class,
                2000 + (Math.abs(key.hashCode()) % 90000));
    }

    /** Post a due-reminder notification; tap → DueRemindersActivity.
     *  Fail-silent, never throws. */
    public static void postDueReminder(Context ctx, long dueId, String text) {
        try {
            // Blank text posts nothing; the text is trimmed before posting.
            if (text == null || text.trim().isEmpty()) return;
            if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return;
            // Reminder ids are 41000 plus dueId modulo 10000, so dueId 12345 gives 43345.
            post(ctx, "due-rem-local:" + dueId, text.trim(),
                    DueRemindersActivity.class, 41000 + (int) (dueId % 10000));
        } catch (Throwable ignored) {}
    }

    /** Single choke point: ensures the channel exists, then posts. Never throws. */
    private static void post(Context ctx, String key, String text,
            Class<?> targetActivity, int notificationId) {
        try {
            NotificationManager nm = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Creating a channel with an existing id does not duplicate it, so the channel is
            // simply recreated on every post rather than tracked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                        Lang.t(ctx, "ax_62ae8a70"),
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription(Lang.t(ctx, "ax_98ad3c51"));
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
            // Tapping opens the target activity.
            Intent open = new Intent(ctx, targetActivity);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The notification id doubles as the request code, giving each notification its own
            // PendingIntent; an explicit mutability flag is required on Android 12 and later.
            PendingIntent pi = PendingIntent.getActivity(ctx, notificationId, open, flags);

            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(ctx, CHANNEL_ID);
            } else {
                // Before API 26 there are no channels, so the builder is made without one.
                b = new Notification.Builder(ctx);
            }
            String shop = Prefs.getShopName(ctx);
            // The title shows the stored shop name after the app name, or the app name alone when
            // none is stored.
            b.setSmallIcon(R.mipmap.ic_launcher)
             .setContentTitle(shop.isEmpty() ? "TalviVia" : "TalviVia — " + shop)
             .setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setVisibility(Notification.VISIBILITY_PUBLIC)
             .setAutoCancel(true)
             .setContentIntent(pi);
            // Posting with an id that is already shown replaces that notification rather than
            // adding a second one.
            nm.notify(notificationId, b.build());
        } catch (Throwable ignored) {}
    }
}
