/*
 * The launcher, and the screen that push notifications and the home-screen widget open. It shows
 * nothing: onCreate picks the next screen and finishes. Without a session that is the login; with
 * a session and a stored biometric blob it is the biometric gate, which receives the extras and
 * routes the same way after the unlock; otherwise destination() reads the deep link extras.
 */
package com.talvivia.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent src = getIntent();
        Intent i;
        if (!Prefs.isLoggedIn(this)) {
            i = new Intent(this, LoginActivity.class);
        } else if (BiometricAuth.hasBlob(this)) {
            i = new Intent(this, BiometricGateActivity.class);
            if (src != null && src.getExtras() != null) i.putExtras(src.getExtras());
        } else {
            i = destination(this, src);
        }
        startActivity(i);
        finish();
    }

    /**
     * The screen a signed-in launch opens: extra open="notifications" gives the inbox, and
     * open="ticket" with a positive open_ticket_id gives the tickets list highlighting that
     * ticket; without "open", a system-tray push's data extras go through PushRouter. Anything
     * else, or an end date that has passed offline, gives Home. BiometricGateActivity uses it
     * after a successful unlock.
     */
    static Intent destination(Context ctx, Intent src) {
        String open = src == null ? null : src.getStringExtra("open");
        long ticketId = src == null ? 0 : src.getLongExtra("open_ticket_id", 0);
        Bundle pushData = src == null ? null : src.getExtras();
        if (open == null && pushData != null) {
            JSONObject extras = new JSONObject();
            for (String k : pushData.keySet()) try { extras.put(k, pushData.get(k)); } catch (Exception ignored) {}
            PushRouter.Route r = PushRouter.route(extras);
            open = r.target;
            ticketId = r.ticketId;
        }
        if (SubscriptionBlock.isExpiredOffline(ctx)) return new Intent(ctx, HomeActivity.class);
        if ("notifications".equals(open)) return new Intent(ctx, NotificationsActivity.class);
        if ("ticket".equals(open) && ticketId > 0) {
            return new Intent(ctx, TicketsActivity.class).putExtra(TicketsActivity.EXTRA_TICKET_ID, ticketId);
        }
        return new Intent(ctx, HomeActivity.class);
    }
}
