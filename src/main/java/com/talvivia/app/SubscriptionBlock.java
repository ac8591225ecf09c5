/*
 * Decides when the app should treat the shop's subscription as lapsed, and covers the app with
 * SubscriptionExpiredActivity when it is. Two signals feed it: an online API error with HTTP 403
 * and code SUBSCRIPTION_EXPIRED (isSubscriptionExpired), and an offline check comparing the stored
 * subscription_ends_at with the device date (isExpiredOffline, fed by saveFromData). openBlocked
 * starts the takeover screen in a fresh task and ignores repeat calls within two seconds, using
 * shared static state.
 */
package com.talvivia.app;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Handles the 403 (SUBSCRIPTION_EXPIRED) API response:
 * any screen whose API call is rejected with this covers itself
 * with {@link SubscriptionExpiredActivity}.
 *
 * Offline gate: the bootstrap payload's `subscription_ends_at`
 * (YYYY-MM-DD) is stored in Prefs; if today is after it we block
 * with no network call.
 */
public final class SubscriptionBlock {

    /**
     * Must match the error code the server sends. It is checked together with HTTP status 403.
     */
    public static final String CODE = "SUBSCRIPTION_EXPIRED";

    // Debounces concurrent 403s (e.g. a screen fires several calls at
    // once) so we don't stack multiple takeover Activities.
    private static long lastOpenAt = 0;

    private SubscriptionBlock() {}

    /**
     * True if {@code today} (YYYY-MM-DD) is after the server end
     * date {@code endsAt} (YYYY-MM-DD). Blank inputs → not blocked.
     */
    public static boolean isExpired(String endsAt, String today) {
        // Blank inputs never block, so a missing stored date or a failed date format leaves the
        // app usable.
        if (endsAt == null || endsAt.isEmpty()) return false;
        if (today == null || today.isEmpty()) return false;
        // ISO date strings compare correctly lexicographically.
        return today.compareTo(endsAt.trim()) > 0;
    }

    /** Device-local yyyy-MM-dd "today". */
    public static String todayStr() {
        try {
            // Locale.US keeps the digits ASCII so the string comparison with the server date
            // holds. A formatting failure yields "", which isExpired treats as not expired.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        } catch (Throwable ignored) { return ""; }
    }

    /** True when we KNOW the subscription expired (from the stored end date). */
    public static boolean isExpiredOffline(Context ctx) {
        if (ctx == null) return false;
        try {
            if (Prefs.isDemoShop(ctx)) return false; // demo shops never blocked
            String endsAt = Prefs.getSubscriptionEndsAt(ctx);
            if (endsAt == null || endsAt.isEmpty()) return false;
            // Only a strictly later date string compares greater, so the end day itself still
            // counts as active.
            return isExpired(endsAt, todayStr());
        } catch (Throwable ignored) { return false; }
    }

    /** Persist `subscription_ends_at` from a fresh bootstrap payload. */
    public static void saveFromData(Context ctx, JSONObject data) {
        if (ctx == null || data == null) return;
        try {
            // A payload without the key stores an empty string, which switches the offline gate
            // off.
            Prefs.saveSubscriptionEndsAt(ctx, data.optString("subscription_ends_at", ""));
        } catch (Throwable ignored) {}
    }

    /** True when an API error carries the 403 SUBSCRIPTION_EXPIRED code. */
    public static boolean isSubscriptionExpired(ApiClient.ApiException e) {
        // Both the HTTP status and the code must match. A null exception returns false.
        return e != null && e.httpCode == 403 && CODE.equals(e.code);
    }

    /** Cover the app: open SubscriptionExpiredActivity from this context. */
    public static void openBlocked(Context ctx) {
        try {
            if (ctx == null) return;
            // Calls made from the takeover screen itself are ignored, so it cannot reopen itself.
            if (ctx instanceof SubscriptionExpiredActivity) return; // already covering
            long now = System.currentTimeMillis();
            // A call within 2000 ms of the last successful open returns without starting anything.
            // Only opens that pass this check update lastOpenAt.
            if (now - lastOpenAt < 2000L) return; // debounced
            lastOpenAt = now;
            Intent i = new Intent(ctx, SubscriptionExpiredActivity.class);
            // NEW_TASK is needed when ctx is not an Activity, and CLEAR_TASK removes the screens
            // beneath, leaving the takeover as the only one.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(i);
        } catch (Throwable ignored) {}
    }
}
