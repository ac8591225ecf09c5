/*
 * Renders the today-sales home screen widget from values stored locally, with no network call.
 * buildViews reads stats_json and last_pull_at from LocalDb only when the user is logged in. It
 * passes amount, count, last pull time, current time and language to WidgetData.compute, then puts
 * the resulting texts into one RemoteViews. onUpdate serves system update requests per widget id,
 * while refreshAll lets app code push fresh views to every placed widget.
 */
package com.talvivia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * Today-sales Home Screen widget. Numbers come from locally stored meta
 * (stats_json, last_pull_at); display decisions live in {@link WidgetData}.
 * Tapping the widget opens MainActivity.
 */
public class SalesWidgetProvider extends AppWidgetProvider {

  @Override
  public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
    for (int id : ids) {
      mgr.updateAppWidget(id, buildViews(context));
    }
  }

  /** Explicitly refresh every placed sales widget (no-op if none exist yet). */
  public static void refreshAll(Context context) {
    try {
      Context app = context.getApplicationContext();
      AppWidgetManager mgr = AppWidgetManager.getInstance(app);
      ComponentName cn = new ComponentName(app, SalesWidgetProvider.class);
      int[] ids = mgr.getAppWidgetIds(cn);
      if (ids == null || ids.length == 0) return;
      // One RemoteViews is built once and shared by every widget id, since its content does not
      // depend on the id.
      RemoteViews views = buildViews(app);
      for (int id : ids) {
        mgr.updateAppWidget(id, views);
      }
    } catch (Throwable ignore) {
      // Widget refresh must never crash the caller.
    }
  }

  private static RemoteViews buildViews(Context context) {
    boolean loggedIn = Prefs.isLoggedIn(context);
    // When logged out, stats are null and the last pull is 0, so no stored figures reach the
    // display.
    JSONObject statsJson = loggedIn ? LocalDb.get(context).getMetaJson("stats_json") : null;
    long lastPullAt = loggedIn ? LocalDb.get(context).getMetaLong("last_pull_at", 0) : 0;
    // Missing stats become amount 0 and count 0, and statsJson != null is passed as false so
    // compute can tell that they are absent.
    WidgetData.Display d = WidgetData.compute(
        loggedIn,
        statsJson != null,
        statsJson == null ? 0 : statsJson.optDouble("today_sales_amount", 0.0),
        statsJson == null ? 0 : statsJson.optInt("today_sales_count", 0),
        lastPullAt,
        System.currentTimeMillis(),
        Lang.isBn(context));

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sales);
    views.setTextViewText(R.id.widget_title, Lang.t(context, "today_sales"));
    views.setTextViewText(R.id.widget_amount, d.amountText);
    views.setTextViewText(R.id.widget_sub, d.subText);

    // Entire widget is one tap target → open the app in a fresh task.
    Intent open = new Intent(context, MainActivity.class);
    // NEW_TASK is needed to start an activity from a widget context, and CLEAR_TASK replaces any
    // existing task for the app.
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // UPDATE_CURRENT with the fixed request code 0 makes each rebuild refresh the same
    // PendingIntent rather than add another.
    PendingIntent pi = PendingIntent.getActivity(
        context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    views.setOnClickPendingIntent(R.id.widget_root, pi);
    return views;
  }
}
