/*
 * Keeps the device's due-reminder alarms in line with a server list of pending reminders.
 * rescheduleAll fetches that list on a background thread, stores it in private preferences as a
 * JSON cache and arms one AlarmManager broadcast per reminder; when the fetch fails it arms from
 * the last cache instead. The receiver uses fetchPending, the cache helpers and the fired set,
 * keyed by id and remind date, to decide whether to notify. Each reminder's PendingIntent is
 * rebuilt from its id alone, so arming, replacing and cancelling all address the same alarm slot.
 */
package com.talvivia.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.talvivia.app.DueReminder.Scheduled;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native OS-level scheduler for due reminders.
 *
 * Alarms are registered with AlarmManager so they survive process death. At
 * fire time, AlarmManager delivers an intent to DueReminderFireReceiver, which
 * re-checks the reminder before posting a notification.
 *
 * Exact alarms are tried first; if the exact-alarm permission is missing,
 * AlarmManager throws SecurityException and an inexact
 * `setAndAllowWhileIdle` alarm is used instead.
 */
public final class DueReminderAlarm {

  private static final String PREFS_NAME = "talvivia_due_reminders";
  private static final String KEY_CACHE = "cached_pending_v1";
  /**
   * Holds "id:date" strings for reminders already notified, so the same reminder and date notify
   * at most once, up to MAX_FIRED_KEEP entries.
   */
  private static final String KEY_FIRED = "fired_v1";
  /**
   * Request codes run from 31000 to 50999 for non-negative ids, since pendingIntent adds id %
   * 20000 to this base.
   */
  private static final int REQUEST_BASE = 31000;
  private static final int MAX_FIRED_KEEP = 400;

  /**
   * Action, id extra and date extra of the broadcast that DueReminderFireReceiver reads back.
   */
  static final String ACTION_FIRE = "com.talvivia.app.DUE_REMINDER_FIRE";
  static final String EXTRA_ID = "due_reminder_id";
  static final String EXTRA_DATE = "due_reminder_date";

  private DueReminderAlarm() {}

  public static void rescheduleAll(Context ctx) {
    final Context app = ctx.getApplicationContext();
    // The network fetch blocks, so it runs on its own thread; the method returns before any alarm
    // is armed.
    new Thread(() -> {
      try {
        List<Scheduled> fetched = fetchPending(app);
        // A null from fetchPending means no token or a failed request, so the cached list is armed
        // instead; a non-null list, even an empty one, replaces the cache.
        List<Scheduled> pending = fetched != null ? fetched : cachedPending(app);
        if (fetched != null) {
          saveCache(app, fetched);
        }
        armAll(app, pending);
      } catch (Throwable t) {
        // best-effort
      }
    }).start();
  }

  /**
   * Same arming as rescheduleAll but only from the stored list, on the calling thread and without
   * network access.
   */
  public static void rescheduleFromCache(Context ctx) {
    try {
      Context app = ctx.getApplicationContext();
      armAll(app, cachedPending(ctx));
    } catch (Throwable t) {
      // best-effort
    }
  }

  /**
   * Cancel the alarm for a single reminder id. Safe to call for ids that were
   * never scheduled.
   */
  public static void cancel(Context ctx, long id) {
    try {
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      // A null date still matches the armed alarm: the request code comes from the id alone and
      // PendingIntent matching ignores extras, so this cancels whatever date was armed for the id.
      PendingIntent pi = pendingIntent(ctx, id, null);
      am.cancel(pi);
    } catch (Throwable t) {
      // best-effort
    }
  }

  /**
   * Cancel ALL cached due-reminder alarms and clear the cache and fired set.
   */
  public static void cancelAll(Context ctx) {
    try {
      // Cancels by the cached ids, so it must run before the cache entry is removed below.
      List<Scheduled> known = cachedPending(ctx);
      for (Scheduled s : known) cancel(ctx, s.id);
      ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit().remove(KEY_CACHE).remove(KEY_FIRED).apply();
    } catch (Throwable t) {
      // best-effort
    }
  }

  static List<Scheduled> cachedPending(Context ctx) {
    List<Scheduled> out = new ArrayList<>();
    try {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String raw = prefs.getString(KEY_CACHE, null);
      // A missing or empty entry gives an empty list rather than null, so callers can loop without
      // checks.
      if (raw == null || raw.isEmpty()) return out;
      JSONArray arr = new JSONArray(raw);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.optJSONObject(i);
        // Non-object elements are skipped; a parse failure anywhere returns the entries read up to
        // that point.
        if (o == null) continue;
        out.add(DueReminder.scheduledFromJson(o));
      }
    } catch (Throwable t) {
      // tolerate corrupt cache
    }
    return out;
  }

  static void saveCache(Context ctx, List<Scheduled> list) {
    try {
      JSONArray arr = new JSONArray();
      // Stored in list order via Scheduled.toJson, which cachedPending reads back with
      // DueReminder.scheduledFromJson.
      for (Scheduled s : list) arr.put(s.toJson());
      ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit().putString(KEY_CACHE, arr.toString()).apply();
    } catch (Throwable t) {
      // best-effort
    }
  }

  /** Remove a single reminder from the scheduled cache. Called at fire time. */
  static void removeFromCache(Context ctx, long id) {
    try {
      // Read, filter, write of the whole list; every entry with this id is dropped and the rest
      // keep their order.
      List<Scheduled> cur = cachedPending(ctx);
      List<Scheduled> next = new ArrayList<>();
      for (Scheduled s : cur) if (s.id != id) next.add(s);
      saveCache(ctx, next);
    } catch (Throwable t) {
      // best-effort
    }
  }

  static boolean wasFired(Context ctx, long id, String dateKey) {
    try {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      // Keys have the form id + ":" + date, so reminder 42 with date key D is stored as "42:D".
      Set<String> fired = prefs.getStringSet(KEY_FIRED, new HashSet<>());
      return fired.contains(id + ":" + dateKey);
    } catch (Throwable t) {
      return false;
    }
  }

  static void markFired(Context ctx, long id, String dateKey) {
    try {
      SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      // Copied into a new set because the set returned by getStringSet must not be modified in
      // place.
      Set<String> fired = new HashSet<>(prefs.getStringSet(KEY_FIRED, new HashSet<>()));
      fired.add(id + ":" + dateKey);
      // Cap memory at MAX_FIRED_KEEP entries. A Set has no order, so apart from the
      // key just added, which entries survive the trim is arbitrary.
      if (fired.size() > MAX_FIRED_KEEP) {
        // With 401 entries, the new key is kept along with the first 399 other keys the iterator
        // yields.
        Set<String> trimmed = new HashSet<>();
        trimmed.add(id + ":" + dateKey);
        int kept = 1;
        for (String s : fired) {
          if (trimmed.add(s) && ++kept >= MAX_FIRED_KEEP) break;
        }
        fired = trimmed;
      }
      prefs.edit().putStringSet(KEY_FIRED, fired).apply();
    } catch (Throwable t) {
      // best-effort
    }
  }

  private static void armAll(Context ctx, List<Scheduled> pending) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    long now = System.currentTimeMillis();
    for (Scheduled s : pending) {
      // Reminders that DueReminder.shouldSchedule rejects get any earlier alarm cancelled rather
      // than just being left out.
      if (!DueReminder.shouldSchedule(s)) {
        cancel(ctx, s.id);
        continue;
      }
      long fireAt = DueReminder.fireTimeMillis(s.remindDate, now);
      // A negative fire time skips the reminder without cancelling an alarm it may already have.
      if (fireAt < 0) continue;
      // The intent carries this remind date, which the receiver later compares with the reminder's
      // current date.
      PendingIntent pi = pendingIntent(ctx, s.id, s.remindDate);
      // The outer catch keeps one failing reminder from stopping the rest of the loop.
      try {
        // Prefer exact; without the exact-alarm permission AlarmManager
        // throws SecurityException → fallback to inexact.
        try {
          am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi);
        } catch (SecurityException se) {
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi);
        }
      } catch (Throwable t) {
        // best-effort
      }
    }
  }

  private static PendingIntent pendingIntent(Context ctx, long id, String dateKey) {
    Intent intent = new Intent(ctx, DueReminderFireReceiver.class);
    intent.setAction(ACTION_FIRE);
    // The id in the data keeps ids that share a request code apart, since matching compares data.
    intent.setData(Uri.fromParts("talvivia-due", String.valueOf(id), null));
    intent.putExtra(EXTRA_ID, id);
    if (dateKey != null) intent.putExtra(EXTRA_DATE, dateKey);
    // PendingIntent.FLAG_UPDATE_CURRENT so rescheduling replaces the trigger.
    // FLAG_IMMUTABLE hard requirement on API 31+.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // For example id 12345 gives request code 31000 + 12345 = 43345; the remainder's magnitude is
    // below 20000, so the int cast keeps its value.
    int reqCode = REQUEST_BASE + (int) (id % 20000);
    // Every date for an id yields the same system PendingIntent record, so re-arming an id
    // replaces its alarm rather than adding a second one.
    return PendingIntent.getBroadcast(ctx, reqCode, intent, flags);
  }

  /** Blocking fetch — MUST be run off the main thread. */
  static List<Scheduled> fetchPending(Context ctx) {
    // Returns null on a missing token, a failed request or any exception, which callers treat as a
    // failed fetch, distinct from an empty list.
    try {
      String token = Prefs.getApiToken(ctx);
      if (token == null || token.isEmpty()) return null;
      JSONObject data = fetchJson(token, "due_reminders.php?filter=all");
      if (data == null) return null;
      // A missing items array is passed on as null to DueReminder.scheduledListFromJson.
      return DueReminder.scheduledListFromJson(data.optJSONArray("items"));
    } catch (Throwable t) {
      return null;
    }
  }

  static JSONObject fetchJson(String token, String pathAndQuery) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL("https://reminders-service.example/api/" + pathAndQuery);
      conn = (HttpURLConnection) url.openConnection();
      // Connect and read timeouts of 8 s and 12 s keep a stalled server from holding the thread
      // indefinitely; the receiver runs this inside its goAsync window.
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(12000);
      conn.setRequestProperty("User-Agent", ApiClient.UA);
      conn.setRequestProperty("X-App-Version-Code", UpdateGate.headerValue(72));
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Authorization", "Bearer " + token);
      // Any status other than 200 yields null without reading the body.
      if (conn.getResponseCode() != 200) return null;
      BufferedReader reader = new BufferedReader(
        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[4096];
      int r;
      while ((r = reader.read(buf)) > 0) sb.append(buf, 0, r);
      reader.close();
      JSONObject root = new JSONObject(sb.toString());
      // The body must be an object with ok set to true and a data member that is itself an object;
      // anything else counts as failure.
      if (!root.optBoolean("ok", false)) return null;
      Object dataObj = root.opt("data");
      return dataObj instanceof JSONObject ? (JSONObject) dataObj : null;
    } catch (Throwable t) {
      return null;
    } finally {
      // Runs on every path, including the early null returns.
      if (conn != null) conn.disconnect();
    }
  }
}
