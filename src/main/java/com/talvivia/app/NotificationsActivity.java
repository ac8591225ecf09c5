/*
 * Builds a screen with two stacked lists inside the scaffold's body. The first is order alerts
 * from alerts.php, rendered into alertsBox. The second is general notifications from
 * notifications.php, cached for up to 60 seconds, rendered into listBox, with the unread count
 * shown in tvUnread. Tapping a row posts a read marker and then re-runs the matching loader, and
 * the "all read" buttons do the same for a whole list. Owners also get an approvals-inbox button
 * whose label gains a pending count. Both loaders start together from onCreate and each only
 * touches its own container, so their replies can arrive in any order.
 */
package com.talvivia.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsActivity extends BaseActivity {

    /**
     * Shows the unread count, and when the data came from a stale cache it also shows how old it
     * is.
     */
    private TextView tvUnread;
    /**
     * Holds notification rows, the empty state, or an error line, and is rebuilt from scratch by
     * every load().
     */
    private LinearLayout listBox;
    /**
     * Holds the order-alerts section, which is left empty when there are no alerts or the request
     * fails.
     */
    private LinearLayout alertsBox;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        scaffold("🔔 " + Lang.t(this, "notifications"), true, false);

        Button allRead = Ui.btn(this, Lang.t(this, "all_read"), true);
        allRead.setOnClickListener(v -> markAll());
        body.addView(allRead, Ui.matchWrap(4));

        // Only owners get the approvals shortcut.
        if (Prefs.isOwner(this)) {
            Button ap = Ui.btn(this, Lang.t(this, "approvals_inbox"), false);
            ap.setOnClickListener(v -> startActivity(
                new android.content.Intent(this, ApprovalsActivity.class)));
            body.addView(ap, Ui.matchWrap(4));
            // The count is appended only when it is positive, so a zero count leaves the plain
            // label.
            ApprovalsActivity.pendingCount(this, n -> ap.setText(
                Lang.t(this, "approvals_inbox")
                + (n > 0 ? " (" + Ui.intL(this, n) + ")" : "")));
        }

        tvUnread = Ui.tv(this, "", 13, Ui.MUTED, false);
        body.addView(tvUnread);
        body.addView(Ui.spacer(this, 6));
        // alertsBox is added to body before listBox, so alerts always sit above notifications
        // whichever reply lands first.
        alertsBox = new LinearLayout(this);
        alertsBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(alertsBox);
        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        loadAlerts();
        load();
    }

    private void loadAlerts() {
        ApiClient.get(this, "alerts.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject o) {
                renderAlerts(o.optJSONArray("items"));
            }
            // A failed alerts request just hides the section, and the notifications list is left
            // as it was.
            @Override public void onErr(String m) { alertsBox.removeAllViews(); }
        });
    }

    private void renderAlerts(JSONArray arr) {
        // Clearing first lets this method be re-run after a tap or "mark all" without duplicating
        // rows.
        alertsBox.removeAllViews();
        // A missing or empty array leaves no header either, so the whole section disappears.
        if (arr == null || arr.length() == 0) return;

        LinearLayout head = Ui.row(this);
        TextView title = Ui.tv(this, "🍳 " + Lang.t(this, "order_alerts"), 15, Ui.INK, true);
        // Zero width with weight 1 lets the title take the leftover space and pushes the button to
        // the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(title);
        Button allRead = Ui.btn(this, Lang.t(this, "all_read"), false);
        allRead.setTextSize(12);
        allRead.setOnClickListener(v -> markAllAlerts());
        head.addView(allRead);
        alertsBox.addView(head);
        alertsBox.addView(Ui.spacer(this, 4));

        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            // Entries that are not JSON objects are skipped silently.
            if (it != null) alertsBox.addView(alertRow(it));
        }
        alertsBox.addView(Ui.spacer(this, 10));
    }

    private View alertRow(JSONObject it) {
        LinearLayout c = Ui.card(this);
        c.setBackground(Ui.warnDrawable(this, true)); // always unread-style, it clears on tap
        c.addView(Ui.tv(this, it.optString("message", ""), 14, Ui.INK, true));
        StringBuilder sub = new StringBuilder();
        String t = it.optString("table_no", "");
        // Skips both an empty value and the literal text "null", so neither shows up as a table
        // number.
        if (!t.isEmpty() && !"null".equals(t))
            sub.append(Lang.t(this, "table_no")).append(": ").append(t);
        String when = it.optString("created_at", "");
        if (!when.isEmpty() && !"null".equals(when)) {
            // The separator is added only when a table part already exists, giving "<table label>:
            // 5  ·  <time>" or just one of the two.
            if (sub.length() > 0) sub.append("  ·  ");
            sub.append(Ui.digits(this, when));
        }
        if (sub.length() > 0)
            c.addView(Ui.tv(this, sub.toString(), 12, Ui.MUTED, false));

        c.setOnClickListener(v -> {
            // A positive ticket_id means the tap also opens the tickets screen.
            final long tid = it.optLong("ticket_id", 0);
            org.json.JSONObject b = new org.json.JSONObject();
            // A missing id is sent as 0.
            try { b.put("id", it.optLong("id", 0)); } catch (Throwable ignore) {}
            ApiClient.post(this, "alerts.php", b, new ApiClient.Cb() {
                // The alerts reload happens only when this screen stays in front; with a ticket
                // the activity switches right away without waiting for the reply.
                @Override public void onOk(org.json.JSONObject o) { if (tid <= 0) loadAlerts(); }
                @Override public void onErr(String m) { if (tid <= 0) loadAlerts(); }
            });
            if (tid > 0) startActivity(new android.content.Intent(this, TicketsActivity.class));
        });

        c.setLayoutParams(Ui.matchWrap(4));
        return c;
    }

    /**
     * Posts {"all": true} under a progress dialog, reloads alerts on success, and shows the error
     * text on failure.
     */
    private void markAllAlerts() {
        org.json.JSONObject b = new org.json.JSONObject();
        try { b.put("all", true); } catch (Throwable ignore) {}
        showProgress(Lang.t(this, "updating"));
        ApiClient.post(this, "alerts.php", b, new ApiClient.Cb() {
            @Override public void onOk(org.json.JSONObject o) { hideProgress(); loadAlerts(); }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    private void load() {
        // Allows a cached reply up to 60,000 ms old; the stale flag and its age decide the extra
        // caption.
        ApiClient.getCached(this, "notifications.php", 60_000L, new ApiClient.CachedCb() {
            @Override public void onOk(JSONObject o, boolean stale, long ageMs) {
                // The label and the count are joined with no separator, so the "unread_lbl" text
                // has to carry its own spacing.
                tvUnread.setText(Lang.t(NotificationsActivity.this, "unread_lbl") +
                    o.optInt("unread", 0) + (stale ? "  ·  " + SyncEngine.staleCaption(NotificationsActivity.this, ageMs) : ""));
                listBox.removeAllViews();
                JSONArray arr = o.optJSONArray("items");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.optJSONObject(i); if (it != null) listBox.addView(rowView(it));
                }
                // The empty state appears both when items is missing and when no entry was a valid
                // object.
                if (listBox.getChildCount() == 0) listBox.addView(
                    Ui.emptyState(NotificationsActivity.this,
                        Lang.t(NotificationsActivity.this, "notif_empty_title"),
                        Lang.t(NotificationsActivity.this, "notif_empty_hint")));
            }
            // On error the list shows the message in red, and tvUnread keeps its previous text.
            @Override public void onErr(String m) {
                listBox.removeAllViews();
                listBox.addView(Ui.tv(NotificationsActivity.this, m, 14, Ui.RED, false));
            }
        });
    }

    private View rowView(JSONObject it) {
        LinearLayout c = Ui.card(this);
        // A missing "read" field counts as read, so that row gets no bold text and no badge.
        final boolean read = it.optBoolean("read", true);

        LinearLayout rowBox = Ui.row(this);
        rowBox.addView(Ui.tv(this, it.optString("icon", "🔔"), 20, Ui.INK, false));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
        cp.setMargins(Ui.dp(this, 10), 0, 0, 0);
        col.setLayoutParams(cp);

        col.addView(Ui.tv(this, it.optString("text", ""), 14, Ui.INK, !read));
        if (!read) col.addView(Ui.tv(this, Lang.t(this, "new_badge"), 11, Ui.RED, true));
        rowBox.addView(col);
        c.addView(rowBox);

        String level = it.optString("level", "");
        // Only "warning" and "danger" levels change the background, and they use the non-unread
        // variant of the warning drawable.
        if ("warning".equals(level) || "danger".equals(level))
            c.setBackground(Ui.warnDrawable(this, false));

        c.setOnClickListener(v -> {
            String key = it.optString("key", "");
            // Rows with no key, or already read, send nothing, so tapping them does nothing.
            if (key.isEmpty() || it.optBoolean("read", true)) return;
            JSONObject b = new JSONObject();
            try { b.put("key", key); } catch (Throwable ignore) {}
            ApiClient.post(this, "notifications_read.php", b, new ApiClient.Cb() {
                @Override public void onOk(JSONObject o) {
                    // The count from the reply shows at once, before load() rebuilds the list.
                    tvUnread.setText(Lang.t(NotificationsActivity.this, "unread_lbl") +
                        o.optInt("unread", 0));
                    load();
                }
                // A failed read marker is ignored and the row stays unread.
                @Override public void onErr(String m) {}
            });
        });
        c.setLayoutParams(Ui.matchWrap(4));
        return c;
    }

    private void markAll() {
        showProgress(Lang.t(this, "updating"));
        // Sends an empty object, where a row tap sends a key, then shows a toast and reloads the
        // list on success.
        ApiClient.post(this, "notifications_read.php", new JSONObject(), new ApiClient.Cb() {
            @Override public void onOk(JSONObject o) { hideProgress(); toast(Lang.t(NotificationsActivity.this, "all_read_done")); load(); }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }
}
