/*
 * Screen listing queued ops that ended in failed state, plus the latest sync error, so the user
 * can re-send or discard each one. render rebuilds the whole body from LocalDb every time it is
 * called. The retry and discard actions change the database and then call render again, so the
 * list always matches stored state.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

/** Lists failed ops; user can retry individually or discard. */
public class SyncIssuesActivity extends BaseActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        scaffold("⚠️ " + Lang.t(this, "sync_problem"), true, false);
        render();
    }

    private void render() {
        body.removeAllViews();
        java.util.List<LocalDb.Op> failed = LocalDb.get(this).listFailed();
        String pullErr = LocalDb.get(this).getMeta("sync_pull_error", "");
        // A non-empty SyncEngine.lastError from the current process takes priority over the stored
        // pull error.
        if (SyncEngine.lastError != null && !SyncEngine.lastError.isEmpty()) pullErr = SyncEngine.lastError;
        if (!pullErr.isEmpty()) {
            LinearLayout c = Ui.card(this); c.setBackground(Ui.warnDrawable(this, false));
            c.addView(Ui.tv(this, pullErr, 14, Ui.RED, true));
            body.addView(c);
            body.addView(Ui.spacer(this, 8));
        }
        // With no failed ops, only a muted message shows below any error card.
        if (failed.isEmpty()) {
            body.addView(Ui.tv(this, Lang.t(this, "ax_d61757b3"),
                    14, Ui.MUTED, false));
            return;
        }
        for (LocalDb.Op op : failed) {
            LinearLayout c = Ui.card(this);
            c.addView(Ui.tv(this, op.kind + "  ·  " + op.summary, 15, Ui.INK, true));
            c.addView(Ui.tv(this, SyncEngine.bdTime(op.createdAt), 12, Ui.MUTED, false));
            if (op.error != null && !op.error.isEmpty()) {
                c.addView(Ui.tv(this, Lang.t(this, "ax_e54d0496") + op.error, 13, Ui.RED, false));
            }
            LinearLayout row = Ui.row(this);
            Button retry = Ui.btn(this, Lang.t(this, "retry"), true);
            retry.setOnClickListener(v -> {
                // The op goes back to pending before the sync starts, so the round picks it up.
                // The immediate render drops it from this list, and it reappears only if the round
                // fails it again and the screen is redrawn.
                LocalDb.get(this).markOpPending(op.id);
                SyncEngine.syncNow(this);
                toast(Lang.t(this, "ax_4e287bc8"));
                render();
            });
            row.addView(retry, new LinearLayout.LayoutParams(0, -2, 1));
            Button discard = Ui.btn(this, Lang.t(this, "discard"), false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1); lp.setMargins(Ui.dp(this, 8), 0, 0, 0);
            discard.setOnClickListener(v -> confirmDiscard(op));
            row.addView(discard, lp);
            c.addView(Ui.spacer(this, 6));
            c.addView(row);
            body.addView(c);
            body.addView(Ui.spacer(this, 8));
        }
    }

    private void confirmDiscard(LocalDb.Op op) {
        String msg = Lang.t(this, "ax_097cdff0");
        // Discarding a sale_create gets extra warning text in the dialog.
        if ("sale_create".equals(op.kind)) msg = Lang.t(this, "ax_5b8dc1c7") + Lang.t(this, "ax_ef09c877");
        new android.app.AlertDialog.Builder(this)
            .setTitle(Lang.t(this, "discard")).setMessage(msg)
            .setNegativeButton(Lang.t(this, "cancel"), null)
            .setPositiveButton(Lang.t(this, "discard"), (d, w) -> {
                LocalDb db = LocalDb.get(this);
                // Sale ops: also mark the offline sale row as discarded.
                if ("sale_create".equals(op.kind)) db.markLocalSaleDiscardedByOp(op.id);
                db.deleteOpById(op.id);
                // Counts are refreshed directly so the counters drop without waiting for a sync
                // round.
                SyncEngine.refreshCounts(this);
                render();
            }).show();
    }
}
