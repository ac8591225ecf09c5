/*
 * Broadcast handler that runs a notification poll on a worker thread while holding the broadcast
 * open, then requests a sync from the receiving thread.
 */
package com.talvivia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs an online {@link NotificationChecker#checkNow} poll on a background
 * thread when the broadcast arrives, and kicks {@link SyncEngine#syncNow}.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        // Keep the broadcast alive while the poll runs on its own thread.
        final PendingResult pr = goAsync();
        final Context appCtx = context.getApplicationContext();
        // pr.finish() sits in finally, so the broadcast is released even when the poll throws.
        new Thread(() -> {
            try { NotificationChecker.checkNow(appCtx); }
            catch (Throwable ignored) {}
            finally { pr.finish(); }
        }).start();

        try { SyncEngine.syncNow(appCtx); }
        catch (Throwable ignored) {}
    }
}
