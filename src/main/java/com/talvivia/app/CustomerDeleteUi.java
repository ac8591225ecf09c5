package com.talvivia.app;

import android.app.AlertDialog;

import org.json.JSONObject;

/**
 * Customer archive / delete UI (shared by the customer list + detail screens).
 * The server decides whether a customer is archived or deleted; a server
 * blocker is shown verbatim.
 */
public final class CustomerDeleteUi {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private CustomerDeleteUi() {}

    /** Confirm then delete/archive. Finishes the activity when the customer is gone. */
    public static void confirmAndDelete(final BaseActivity ctx, final long customerId) {
        // A non-positive id returns silently, with no dialog or toast.
        if (customerId <= 0) return;
        // The connectivity check runs before the dialog, so the user is never asked to confirm a
        // request that cannot be sent.
        if (!ApiClient.isOnline(ctx)) {
            ctx.toastLong(Lang.t(ctx, "internet_needed"));
            return;
        }
        // The negative button has no listener and only dismisses; doDelete runs only from the
        // positive button.
        new AlertDialog.Builder(ctx)
                .setTitle(Lang.t(ctx, "cust_delete_title"))
                .setMessage(Lang.t(ctx, "cust_delete_rule"))
                .setNegativeButton(Lang.t(ctx, "ax_ca21daf1"), null)
                .setPositiveButton(Lang.t(ctx, "cust_delete_confirm"),
                        (d, w) -> doDelete(ctx, customerId))
                .show();
    }

    private static void doDelete(final BaseActivity ctx, final long customerId) {
        org.json.JSONObject b = new org.json.JSONObject();
        try { b.put("customer_id", customerId); } catch (Throwable ignored) { }
        // Progress is shown before the post and hidden first in the callback, so every outcome
        // branch clears it.
        ctx.showProgress(Lang.t(ctx, "ax_a2a767e8"));
        ApiClient.postWithCode(ctx, "customer_delete.php", b, (code, json, error, down) -> {
            ctx.hideProgress();
            // mapOutcome turns the HTTP code, body and error into one outcome plus a reason; the
            // default branch calls reason.isEmpty() directly, so it relies on that reason being
            // non-null.
            CustomerArchive.Result out = CustomerArchive.mapOutcome(code, json, error);
            switch (out.outcome) {
                // Archived and deleted have the same local effect: remove the row, sync, then
                // close the activity. Only the toast differs.
                case ARCHIVED:
                    afterRemoved(ctx, customerId);
                    ctx.toastLong(Lang.t(ctx, "cust_archived_done"));
                    ctx.finish();
                    break;
                case DELETED:
                    afterRemoved(ctx, customerId);
                    ctx.toastLong(Lang.t(ctx, "cust_deleted"));
                    ctx.finish();
                    break;
                // A blocker is shown in a dialog that must be acknowledged, and the activity stays
                // open.
                case BLOCKED:
                    showReason(ctx, out.reason);
                    break;
                case NOT_FOUND:
                    ctx.toastLong(notFoundText(ctx, out.reason,
                            Lang.t(ctx, "cust_not_found")));
                    break;
                // Any other outcome shows the server reason, or the generic failure text when the
                // reason is empty.
                default:
                    ctx.toastLong(out.reason.isEmpty()
                            ? Lang.t(ctx, "cust_delete_failed") : out.reason);
            }
        });
    }

    /** Restore an archived customer (customer_restore.php). Refresh via callback. */
    public static void restore(final BaseActivity ctx, final long customerId,
                               final Runnable onRestored) {
        // Same guards as delete, but restore asks for no confirmation.
        if (customerId <= 0) return;
        if (!ApiClient.isOnline(ctx)) {
            ctx.toastLong(Lang.t(ctx, "internet_needed"));
            return;
        }
        org.json.JSONObject b = new org.json.JSONObject();
        try { b.put("customer_id", customerId); } catch (Throwable ignored) { }
        ctx.showProgress(Lang.t(ctx, "ax_a2a767e8"));
        ApiClient.postWithCode(ctx, "customer_restore.php", b, (code, json, error, down) -> {
            ctx.hideProgress();
            CustomerArchive.Result out = CustomerArchive.mapOutcome(code, json, error);
            switch (out.outcome) {
                case RESTORED:
                    // Unlike delete, no local row is written here and the activity is not
                    // finished; the optional onRestored callback lets the caller refresh.
                    SyncEngine.syncNow(ctx);
                    ctx.toastLong(Lang.t(ctx, "cust_restored"));
                    if (onRestored != null) onRestored.run();
                    break;
                case BLOCKED:
                    showReason(ctx, out.reason);
                    break;
                case NOT_FOUND:
                    ctx.toastLong(notFoundText(ctx, out.reason,
                            Lang.t(ctx, "cust_not_found")));
                    break;
                default:
                    ctx.toastLong(out.reason.isEmpty()
                            ? Lang.t(ctx, "cust_restore_failed") : out.reason);
            }
        });
    }

    /** Removes the local row and triggers a sync. */
    private static void afterRemoved(BaseActivity ctx, long customerId) {
        // The local row is removed at once, before the sync is started.
        LocalDb.get(ctx).removeCustomer(customerId);
        SyncEngine.syncNow(ctx);
    }

    private static void showReason(BaseActivity ctx, String reason) {
        // Also used for restore blockers, so the title is the delete title in both cases; a null
        // or empty reason falls back to the generic failure text.
        new AlertDialog.Builder(ctx)
                .setTitle(Lang.t(ctx, "cust_delete_title"))
                .setMessage((reason == null || reason.isEmpty())
                        ? Lang.t(ctx, "cust_delete_failed") : reason)
                .setPositiveButton(Lang.t(ctx, "ok_btn"), null)
                .show();
    }

    /** A "(404)" reason shows the old-server hint instead of "customer not found". */
    private static String notFoundText(BaseActivity ctx, String reason, String notFound) {
        // The 404 check runs before the reason itself is returned, e.g. "failed (404)" gives the
        // hint, "" gives notFound, and "gone" gives "gone".
        if (reason != null && reason.contains("(404)")) {
            return Lang.t(ctx, "server_old_hint");
        }
        return (reason == null || reason.isEmpty()) ? notFound : reason;
    }
}
