/*
 * Starts the background work of a new session (the notification poll alarm, a poll right away and
 * the due-reminder alarms), which nothing else starts, and offers a crash report left by the last
 * run once, to share or copy, before clearing it.
 */
package com.talvivia.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

public final class SessionKick {
    private SessionKick() {}

    /** Request code of the repeating NotificationAlarmReceiver broadcast; re-arming replaces it. */
    private static final int POLL_REQUEST = 30999;

    /** Each step is best-effort: a failure in one never stops the others or the sign-in. */
    public static void kickNotifications(Context ctx) {
        Context app = ctx.getApplicationContext();
        try {
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getBroadcast(app, POLL_REQUEST,
                    new Intent(app, NotificationAlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
        } catch (Throwable ignored) {}
        try { NotificationChecker.checkAsync(app); } catch (Throwable ignored) {}
        try { DueReminderAlarm.rescheduleAll(app); } catch (Throwable ignored) {}
    }

    /** Shows the stored crash text, if any, once: it is cleared as soon as the dialog is up. */
    public static void showPendingCrashReport(final Activity a) {
        final String crash = TalviviaApp.readCrash(a);
        if (crash == null) return;
        new AlertDialog.Builder(a)
                .setTitle(Lang.t(a, "crash_report_title"))
                .setMessage(crash)
                .setPositiveButton(Lang.t(a, "share"), (d, w) -> V351Share.shareText(a, crash))
                .setNeutralButton(Lang.t(a, "crash_report_copy"), (d, w) -> copy(a, crash))
                .setNegativeButton(Lang.t(a, "ok_btn"), null)
                .show();
        TalviviaApp.clearCrash(a);
    }

    private static void copy(Activity a, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("TalviVia", text));
            Toast.makeText(a, Lang.t(a, "crash_report_copied"), Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Toast.makeText(a, Lang.t(a, "share_failed"), Toast.LENGTH_LONG).show();
        }
    }
}
