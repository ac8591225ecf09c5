/*
 * Builds and posts system notifications for orders and offers. showOrder and showOffer first call
 * ensureChannels, then build a MainActivity intent whose extras name the screen to open, and hand
 * it to post with a per-item notification id. post wraps the intent in a PendingIntent keyed by
 * that id. Every failure is swallowed, so a notification can fail to appear without any error.
 */
package com.talvivia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * App খোলা বা বন্ধ — দুই অবস্থাতেই push নোটিফিকেশন দেখাবার ইউটিলিটি।
 */
public final class PushNotify {

    public static final String CHANNEL_ORDERS = "talvivia_orders";
    public static final String CHANNEL_OFFERS = "talvivia_offers";

    private PushNotify() {}

    /** চ্যানেল নিশ্চিত করো (Android 8.0+) — বারবার কল করলে DB/okhttp নয়, শুধু NotificationManager — নিরাপদ। */
    public static void ensureChannels(Context ctx) {
        try {
            // Channels exist only from Android 8.0 (API 26); older devices return here, and post
            // sets sound and priority on each notification instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Orders get IMPORTANCE_HIGH and offers IMPORTANCE_DEFAULT. Re-creating an existing
            // channel id updates its name and description but keeps any importance the user has
            // changed, so calling this before every post is harmless.
            NotificationChannel orders = new NotificationChannel(CHANNEL_ORDERS,
                    Lang.t(ctx, "ax_781d5b11"), NotificationManager.IMPORTANCE_HIGH);
            orders.setDescription(Lang.t(ctx, "ax_78ca9737"));
            orders.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(orders);

            NotificationChannel offers = new NotificationChannel(CHANNEL_OFFERS,
                    Lang.t(ctx, "ax_6605f985"), NotificationManager.IMPORTANCE_DEFAULT);
            offers.setDescription(Lang.t(ctx, "ax_9a14772b"));
            offers.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(offers);
        } catch (Throwable ignore) {}
    }

    /** QR অর্ডার নোটিফিকেশন — ক্লিক করলে ওই টিকেট খুলবে। */
    public static void showOrder(Context ctx, String title, String body, long ticketId) {
        ensureChannels(ctx);
        Intent i = new Intent(ctx, MainActivity.class);
        if (ticketId > 0) {
            i.putExtra("open", "ticket");
            i.putExtra("open_ticket_id", ticketId);
        } else {
            i.putExtra("open", "notifications");
        }
        // Order ids fall in 200000..289999. For example, ticket 12345 gives 212345, while ticket
        // 90001 gives 200001, the same as ticket 1, so a later post with that id replaces the
        // earlier one. 299999 is the single shared slot for orders without a ticket.
        post(ctx, CHANNEL_ORDERS, title, body, i,
                ticketId > 0 ? 200000 + (int) (ticketId % 90000) : 299999);
    }

    /** অফার/ঘোষণা — ক্লিক করলে নোটিফিকেশন ট্যাব। */
    public static void showOffer(Context ctx, String title, String body, long noticeId) {
        ensureChannels(ctx);
        Intent i = new Intent(ctx, MainActivity.class);
        i.putExtra("open", "notifications");
        // Offers use 300000..389999 plus 399999 in the same way, which keeps them apart from order
        // ids.
        post(ctx, CHANNEL_OFFERS, title, body, i,
                noticeId > 0 ? 300000 + (int) (noticeId % 90000) : 399999);
    }

    private static void post(Context ctx, String channel, String title, String body, Intent intent, int id) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // NEW_TASK is needed because ctx may not be an Activity; CLEAR_TOP clears any
            // activities above an existing MainActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using id as the request code gives each notification its own PendingIntent, and
            // FLAG_UPDATE_CURRENT swaps in the new extras when an id is reused.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(ctx, channel)
                    : new Notification.Builder(ctx);
            b.setSmallIcon(R.mipmap.ic_launcher)
             .setContentTitle((title == null || title.isEmpty()) ? "TalviVia" : title)
             .setContentText(body == null ? "" : body)
             .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
             .setVisibility(Notification.VISIBILITY_PUBLIC)
             .setAutoCancel(true)
             .setContentIntent(pi);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // পুরনো ফোনে চ্যানেল নেই — নিজে সাউন্ড
                b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                b.setPriority(Notification.PRIORITY_HIGH);
            }
            nm.notify(id, b.build());
        } catch (Throwable ignore) {}
    }
}
