/*
 * Shows the restaurant floor as a two-column grid of table cards built from the floor.php
 * response, and turns a tap into a POS session. A tap either loads that table's existing ticket
 * into PosCart or starts a dine-in order for the table. onCreate builds the screen and does the
 * first load. onResume and onPause arm and disarm a repeating main-thread tick that reloads the
 * floor. PosCart is static shared state, so each tap path checks whether it already holds items
 * before replacing them. Every path into PosActivity finishes this screen.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * خريطة الطاولات الحية: تُجلب من floor.php عند الاتصال، وتُحدَّث تلقائياً كل 30 ثانية.
 *
 * السلوك:
 *   - طاولة مشغولة (busy) لها تذكرة → فتح التذكرة في POS لإضافة أصناف (مع حماية السلة غير الفارغة).
 *   - طاولة قيد التنظيف (cleaning) → إشعار فقط.
 *   - غير ذلك (free / reserved) → بدء طلب جديد لهذه الطاولة.
 *
 * في وضع الأوفلاين لا يمكن جلب الحالة الحية، فتظهر رسالة تطلب الاتصال بالإنترنت.
 */
public class TablesMapActivity extends BaseActivity {
    /**
     * Every load and render clears and refills this container, so status messages, errors and the
     * grid never pile up in body.
     */
    private LinearLayout gridBox;
    private final Handler refresher = new Handler(Looper.getMainLooper());
    /**
     * Each run reloads and then reposts itself after 30000 ms, so a single post keeps refreshing
     * until removeCallbacks stops it.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() { load(); refresher.postDelayed(this, 30000); }
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Without the sales permission the activity closes before any view is built.
        if (!Prefs.hasPerm(this, "sales")) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        scaffold("🗺 " + Lang.t(this, "floor_title"), true, true);

        Button ref = Ui.btn(this, "🔄 " + Lang.t(this, "refresh"), false);
        ref.setOnClickListener(v -> { if (Prefs.isRestaurantEnabled(this)) load(); });
        body.addView(ref, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 8));

        gridBox = new LinearLayout(this);
        gridBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(gridBox);

        // With restaurant mode off, only the empty state is shown and the initial load is skipped.
        if (!Prefs.isRestaurantEnabled(this)) {
            gridBox.addView(Ui.emptyState(this,
                    Lang.t(this, "floor_title"),
                    Lang.t(this, "restaurant_off")));
            return;
        }
        load();
    }

    /**
     * Removing before posting leaves at most one pending tick even if onResume runs repeatedly.
     * The first automatic refresh comes 30 s after resuming, not immediately.
     */
    @Override protected void onResume()       { super.onResume();  refresher.removeCallbacks(tick); if (Prefs.isRestaurantEnabled(this)) refresher.postDelayed(tick, 30000); }
    @Override protected void onPause()        { super.onPause();   refresher.removeCallbacks(tick); }

    /* ───────────────── تحميل الأدوار ───────────────── */
    private void load() {
        // When offline, the previously rendered grid is discarded and replaced by the two
        // messages, with no request sent.
        if (!ApiClient.isOnline(this)) {
            gridBox.removeAllViews();
            gridBox.addView(Ui.tv(this, Lang.t(this, "tickets_need_net"),
                    15, Ui.RED, true));
            gridBox.addView(Ui.tv(this, Lang.t(this, "internet_needed"),
                    13, Ui.MUTED, false));
            return;
        }
        // optJSONArray yields null when the response has no tables key, and render turns that into
        // the empty state. onErr replaces the grid with a card holding the server message plus the
        // server_old_hint text.
        ApiClient.get(this, "floor.php", new ApiClient.Cb() {
            @Override public void onOk(JSONObject res) {
                render(res.optJSONArray("tables"));
            }
            @Override public void onErr(String msg) {
                gridBox.removeAllViews();
                LinearLayout c = Ui.card(TablesMapActivity.this);
                c.addView(Ui.tv(TablesMapActivity.this, msg, 14, Ui.RED, false));
                c.addView(Ui.tv(TablesMapActivity.this,
                        Lang.t(TablesMapActivity.this, "server_old_hint"), 13, Ui.MUTED, false));
                gridBox.addView(c);
            }
        });
    }

    /* ───────────────── رسم الشبكة ───────────────── */
    private void render(JSONArray tables) {
        // The scroll offset is read before removeAllViews, because clearing shrinks the content.
        // Posting the restore lets the new cards lay out first. For example, a user at 600 px
        // stays at 600 after a 30-second refresh instead of jumping to the top.
        int savedPos = scroll == null ? 0 : scroll.getScrollY();
        gridBox.removeAllViews();
        if (scroll != null) scroll.post(() -> scroll.scrollTo(0, savedPos));

        if (tables == null || tables.length() == 0) {
            gridBox.addView(Ui.emptyState(this,
                    Lang.t(this, "floor_title"),
                    Lang.t(this, "no_tables_defined")));
            return;
        }
        GridLayout g = new GridLayout(this);
        g.setColumnCount(2);
        gridBox.addView(g);
        // Entries that are not objects are skipped, so they leave no empty cell. Cards fill the
        // two columns row by row.
        for (int i = 0; i < tables.length(); i++) {
            JSONObject t = tables.optJSONObject(i);
            if (t == null) continue;
            g.addView(tableCard(t));
        }
    }

    private LinearLayout tableCard(JSONObject t) {
        // A missing status defaults to free. Any unrecognised status also gets the free colour and
        // label, and tapping it starts a new order.
        String no = t.optString("table_no", "");
        String status = t.optString("status", "free");
        int statusColor;
        if ("busy".equals(status))             statusColor = Ui.RED;
        else if ("reserved".equals(status))    statusColor = 0xFFEF6C00;
        else if ("cleaning".equals(status))    statusColor = Ui.MUTED;
        else                                    statusColor = Ui.GREEN;

        LinearLayout card = Ui.card(this);

        card.addView(Ui.tv(this, "🍽 " + no, 17, Ui.INK, true));

        String statusLabelKey;
        if ("busy".equals(status))             statusLabelKey = "floor_busy";
        else if ("reserved".equals(status))    statusLabelKey = "floor_reserved";
        else if ("cleaning".equals(status))    statusLabelKey = "floor_cleaning";
        else                                    statusLabelKey = "floor_free";
        card.addView(Ui.tv(this, "● " + Lang.t(this, statusLabelKey), 13, statusColor, true));

        // Busy detail line: the token label and number appear only when token_no > 0, then a
        // separator, then the formatted total, which is always shown (0 if absent). With no token,
        // the line starts with the total. The waiter and elapsed minutes go on their own lines
        // when present.
        if ("busy".equals(status)) {
            StringBuilder line = new StringBuilder();
            int tno2 = t.optInt("token_no", 0);
            if (tno2 > 0) {
                line.append(Lang.t(this, "token_lbl")).append(Ui.intL(this, tno2));
            }
            double totalAmt = t.optDouble("total", 0);
            if (line.length() > 0) line.append("  ·  ");
            line.append(Ui.money(totalAmt));
            String wn = t.optString("waiter_name", "");
            // optString can return the literal text "null" for a JSON null, so that value is
            // filtered out along with empty.
            if (!wn.isEmpty() && !"null".equals(wn)) {
                line.append("\n").append(Lang.t(this, "waiter_lbl")).append(": ").append(wn);
            }
            int minElapsed = t.optInt("elapsed_min", 0);
            if (minElapsed > 0) {
                line.append("\n⏱ ").append(Ui.intL(this, minElapsed)).append(" ").append(Lang.t(this, "floor_min"));
            }
            card.addView(Ui.tv(this, line.toString(), 13, Ui.MUTED, false));
        } else if ("reserved".equals(status)) {
            String when = t.optString("next_reservation_time", "");
            if (!when.isEmpty() && !"null".equals(when)) {
                card.addView(Ui.tv(this, "🕒 " + Ui.digits(this, when), 13, Ui.MUTED, false));
            }
        }

        // Zero width plus weight 1 on the column spec makes both columns share the row width
        // equally, whatever each card contains.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.width   = 0;
        lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        lp.setMargins(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        card.setLayoutParams(lp);

        // The lambda captures this render's JSON, number and status, so a tap acts on data from
        // the last refresh.
        card.setOnClickListener(v -> onTableTap(t, no, status));
        return card;
    }

    /* ───────────────── مقبض النقر على الطاولة ───────────────── */
    private void onTableTap(JSONObject t, String tableNo, String status) {
        if ("cleaning".equals(status)) {
            toastLong(Lang.t(this, "floor_cleaning_toast"));
            return;
        }
        // A missing ticket_id reads as 0, so a busy table without a ticket falls through to the
        // new-order path below.
        long ticketId = t.optLong("ticket_id", 0);

        if ("busy".equals(status) && ticketId > 0) {
            // فتح تذكرة مشغولة: نحلّل ticketId لتذكرة كاملة، ثم نضعها في PosCart.
            showProgress(Lang.t(this, "ax_a2a767e8"));
            // The whole ticket list is fetched and searched by id. If the ticket is not in the
            // returned list, the user is sent to TicketsActivity instead.
            ApiClient.get(this, "tickets.php", new ApiClient.Cb() {
                @Override public void onOk(JSONObject res) {
                    hideProgress();
                    JSONArray arr = res.optJSONArray("tickets");
                    JSONObject found = null;
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject tk = arr.optJSONObject(i);
                            if (tk != null && tk.optLong("id", 0) == ticketId) { found = tk; break; }
                        }
                    }
                    if (found == null) {
                        // التذكرة ليست ضمن القائمة المُعادة؛ نحيل لشاشة التذاكر.
                        startActivity(new Intent(TablesMapActivity.this, TicketsActivity.class));
                        return;
                    }
                    // لا نستبدل سلة غير فارغة بصمت (لها تذكرة مختلفة).
                    if (!PosCart.ITEMS.isEmpty() && PosCart.ticketId != ticketId) {
                        // found is reassigned inside the loop, so the dialog lambda needs this
                        // final copy.
                        final JSONObject fFound = found;
                        new AlertDialog.Builder(TablesMapActivity.this)
                                .setMessage(Lang.t(TablesMapActivity.this, "floor_cart_busy"))
                                .setNegativeButton(Lang.t(TablesMapActivity.this, "cancel"), null)
                                .setPositiveButton(Lang.t(TablesMapActivity.this, "confirm"),
                                        (d, w) -> openTicketInPos(fFound))
                                .show();
                        return;
                    }
                    openTicketInPos(found);
                }
                @Override public void onErr(String msg) {
                    hideProgress();
                    toastLong(msg);
                }
            });
            return;
        }

        // Free / Reserved → بدء طلب جديد لهذه الطاولة، مع حماية تجاوز السلة غير الفارغة.
        if (!PosCart.ITEMS.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setMessage(Lang.t(this, "floor_cart_confirm"))
                    .setNegativeButton(Lang.t(this, "cancel"), null)
                    .setPositiveButton(Lang.t(this, "confirm"), (d, w) ->
                            startNewOrderAt(tableNo))
                    .show();
        } else {
            startNewOrderAt(tableNo);
        }
    }

    /**
     * Items and the ticket link are both cleared before the table is set, so the new order can
     * never attach to a previous ticket. finish removes the map from the back stack.
     */
    private void startNewOrderAt(String tableNo) {
        PosCart.clear();
        PosCart.clearTicket();
        PosCart.orderType = "dine_in";
        PosCart.tableNo   = tableNo;
        startActivity(new Intent(this, PosActivity.class));
        finish();
    }

    /**
     * The cart is filled from the full ticket object using the local database. The map then
     * closes, like the new-order path.
     */
    private void openTicketInPos(JSONObject t) {
        TicketsActivity.fillCartFromTicket(t, LocalDb.get(this));
        startActivity(new Intent(this, PosActivity.class));
        finish();
    }
}
