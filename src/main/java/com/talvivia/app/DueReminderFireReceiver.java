/*
 * Handles the broadcast of an armed due-reminder alarm and decides whether to post its
 * notification. onReceive reads the id and date extras, then runs the check on a new thread under
 * goAsync so the network fetch can outlive onReceive. fireIfStillDue prefers the server's current
 * list and refreshes the cache with it, falling back to the cache only when the fetch fails. It
 * notifies only for a reminder that is still listed, fireable today, not yet marked for its date
 * and matching the alarm's date.
 */
package com.talvivia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * BroadcastReceiver for fired due-reminder alarms.
 *
 * Fires when AlarmManager delivers an intent scheduled via DueReminderAlarm.
 * It re-checks the reminder against the server (or the cached list when the
 * fetch fails), skips reminders already fired for their date, and then posts
 * the notification.
 */
public class DueReminderFireReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    // goAsync keeps the broadcast alive after onReceive returns; finish must run exactly once,
    // which the finally below ensures.
    final android.content.BroadcastReceiver.PendingResult pr = goAsync();
    final Context app = ctx.getApplicationContext();
    // A missing intent or extra gives id 0, which fireIfStillDue rejects.
    long id = intent != null ? intent.getLongExtra(DueReminderAlarm.EXTRA_ID, 0) : 0;
    final String dateKey = intent != null ? intent.getStringExtra(DueReminderAlarm.EXTRA_DATE) : null;

    new Thread(() -> {
      try {
        fireIfStillDue(app, id, dateKey);
      } catch (Throwable t) {
        // best-effort
      } finally {
        pr.finish();
      }
    }).start();
  }

  private void fireIfStillDue(Context ctx, long id, String dateKey) {
    if (id <= 0) return;
    String today = DueReminder.todayString();

    // Try a live-server fetch so we don't notify on a just-canceled
    // reminder. Fall back to the cached entry if the fetch fails (e.g. the
    // device is offline at the alarm moment).
    DueReminder.Scheduled live = null;
    List<DueReminder.Scheduled> fetched = DueReminderAlarm.fetchPending(ctx);
    // A successful fetch is authoritative: its list replaces the cache before the id is looked up.
    if (fetched != null) {
      DueReminderAlarm.saveCache(ctx, fetched);
      for (DueReminder.Scheduled s : fetched) {
        if (s.id == id) { live = s; break; }
      }
      // Live fetch said the reminder is no longer pending. Cancel the alarm
      // silently — do NOT fire.
      if (live == null) {
        DueReminderAlarm.cancel(ctx, id);
        DueReminderAlarm.removeFromCache(ctx, id);
        return;
      }
    } else {
      // When offline, a reminder absent from the cache is dropped without cancelling its alarm.
      List<DueReminder.Scheduled> cached = DueReminderAlarm.cachedPending(ctx);
      for (DueReminder.Scheduled s : cached) {
        if (s.id == id) { live = s; break; }
      }
      if (live == null) return;
    }
    if (!DueReminder.isFireable(live, today)) return;
    // The fired check uses the reminder's current date, not the intent's, so a repeat delivery for
    // the same id and date after a notification is ignored.
    if (DueReminderAlarm.wasFired(ctx, id, live.remindDate)) return;
    // Drift protection: if AlarmManager delivered a stale intent (an older
    // pending alarm for a reminder that's since been rescheduled to a new
    // date), ignore it. The newer alarm will cover the actual remind time.
    if (dateKey != null && !dateKey.isEmpty() && !dateKey.equals(live.remindDate)) return;
    // Marked before posting, so if posting throws, the same id and date is still not notified
    // again.
    DueReminderAlarm.markFired(ctx, id, live.remindDate);
    String body = DueReminder.notificationText(live, today, Lang.isBn(ctx));
    NotificationChecker.postDueReminder(ctx, id, body);
  }
}
