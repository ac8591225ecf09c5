/*
 * Keeps the device's queue of offline writes in step with the server and refreshes the local
 * catalog cache. enqueueAndKick stores an op and calls syncNow, which runs one round on a
 * background thread. A round is pushInternal (direct posts for non-batch kinds, then one batch of
 * up to 50 batch kinds), then pushLocalTickets (queued bills, one request each), then pullInternal
 * (replaces the catalog and reconciles tickets). The static volatile counters and lastError are
 * shared state that screens read directly. refreshCounts reloads the counters from LocalDb after
 * each round, and the syncing flag, guarded by the class lock, marks a round in progress.
 */
package com.talvivia.app;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

/** Offline-first sync engine: push queued ops, pull catalog, update counters. */
public final class SyncEngine {

    /**
     * One worker thread, so submitted rounds run strictly one after another in submission order;
     * syncNow's re-queue relies on this.
     */
    private static final java.util.concurrent.ExecutorService EXEC = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * True while a round is running; syncNow reads and writes it only under the SyncEngine.class
     * lock.
     */
    public static volatile boolean syncing = false;
    /**
     * Cached counts of queued ops in pending and failed state, refreshed by refreshCounts, so
     * screens can show them without querying the database.
     */
    public static volatile int pendingCount = 0, failedCount = 0;
    /**
     * Epoch millis of the last pull; 0 means none yet, which bdTime renders as a dash.
     */
    public static volatile long lastSyncAt = 0;
    /**
     * Last message from any push or pull step; only a fully successful pull clears it back to "".
     */
    public static volatile String lastError = "";

    private SyncEngine() {}

    /** Opcodes that are flushed together through the sync_push.php batch endpoint. */
    private static final java.util.Set<String> BATCH_KINDS = new java.util.HashSet<>();
    static {
        // Kinds listed here go through sync_push.php in pushInternal; every other kind is posted
        // by pushDirect to its own endpoint.
        BATCH_KINDS.add("sale_create");
        BATCH_KINDS.add("sale_payment");
        BATCH_KINDS.add("installment_pay");
        BATCH_KINDS.add("expense_save");
        BATCH_KINDS.add("purchase_create");
        BATCH_KINDS.add("product_save");
        BATCH_KINDS.add("customer_save");
    }

    /** True when this opcode can be sent via the sync_push.php batch endpoint. */
    public static boolean isBatchKind(String kind) { return BATCH_KINDS.contains(kind); }

    /**
     * Any exception is swallowed and the counters keep their previous values; lastSyncAt keeps its
     * current value when the meta key is missing.
     */
    public static void refreshCounts(Context ctx) {
        try {
            LocalDb db = LocalDb.get(ctx);
            pendingCount = db.pendingCount();
            failedCount = db.failedCount();
            lastSyncAt = db.getMetaLong("last_pull_at", lastSyncAt);
        } catch (Throwable ignored) {}
    }

    /** Queue a write op then immediately try to flush + refresh. Returns client_ref. */
    public static String enqueueAndKick(Context ctx, String kind, JSONObject payload, String summary) {
        // The application context is used so the background task never holds on to an Activity.
        Context app = ctx.getApplicationContext();
        // A null payload is queued as an empty JSON object; the returned client_ref is what
        // sync_push.php results are matched on later.
        String ref = LocalDb.get(app).enqueue(kind, payload != null ? payload.toString() : "{}", summary);
        // Counts are refreshed before the network work so the UI shows the new pending op
        // immediately; syncNow itself returns at once.
        refreshCounts(app);
        syncNow(app);
        return ref;
    }

    /** Push then pull. Runs off the main thread. */
    public static void syncNow(Context ctx) { syncNow(ctx, null); }

    /** Callback invoked on the UI (main) thread when a sync round finishes. */
    public interface Done { void onDone(); }

    /**
     * Push then pull; {@code done} (called on main) fires after the round.
     */
    public static void syncNow(Context ctx, Done done) {
        Context app = ctx.getApplicationContext();
        // Without an API token no round runs, but done still fires, synchronously on the calling
        // thread, so a caller's spinner always settles.
        if (Prefs.getApiToken(app).isEmpty()) {
            if (done != null) done.onDone();
            return;
        }
        EXEC.execute(() -> {
            synchronized (SyncEngine.class) {
                // Check-and-set under the class lock lets only one round mark itself running; a
                // caller that finds one running resubmits itself behind it rather than being
                // dropped, so its done still fires and its pull happens.
                if (syncing) {
                    // A round is already running; let it finish, then run ours (which will pull).
                    EXEC.execute(() -> syncNow(app, done));
                    return;
                }
                syncing = true;
            }
            try {
                // Writes are pushed before the pull so the pulled catalog and the ticket reconcile
                // already reflect them.
                pushInternal(app);
                pushLocalTickets(app);   // flush queued offline bills
                pullInternal(app);
            } catch (Throwable e) {
                // An unexpected throw ends the round early; the message is kept for
                // SyncIssuesActivity.
                lastError = e.getMessage() == null ? "" : e.getMessage();
            } finally {
                // Cleared in finally so a failed round never blocks later rounds.
                synchronized (SyncEngine.class) { syncing = false; }
                // Counts are reloaded because the push may have deleted ops or marked them failed.
                refreshCounts(app);
                // Settle the caller's spinner on the main thread once the round is done.
                if (done != null) new android.os.Handler(android.os.Looper.getMainLooper()).post(done::onDone);
            }
        });
    }

    /**
     * Flush pending ops:
     *   • sale_create•sale_payment•installment_pay•expense_save•purchase_create•product_save•customer_save
     *     are grouped into a single sync_push.php batch call (returns per-op results).
     *   • product_image is uploaded directly; any other kind POSTs to `<kind>.php`.
     */
    private static boolean pushInternal(Context ctx) {
        LocalDb db = LocalDb.get(ctx);
        // The pending list is read once, so ops queued during this round wait for the next round.
        java.util.List<LocalDb.Op> pending = db.listOps("pending", 0);
        // Nothing queued means no request at all and a false result.
        if (pending.isEmpty()) return false;
        boolean anySuccess = false;

        // ── 1) Handle single-shot opcodes the server can't fold into a batch.
        for (LocalDb.Op op : pending) {
            // Non-batch kinds are each sent as their own request first; a transport failure here
            // does not stop the batch attempt below.
            if (BATCH_KINDS.contains(op.kind)) continue;
            anySuccess |= pushDirect(ctx, db, op);
        }

        // ── 2) Batch up the server-processed opcodes.
        java.util.List<LocalDb.Op> batch = new java.util.ArrayList<>();
        for (LocalDb.Op op : pending) {
            if (BATCH_KINDS.contains(op.kind)) batch.add(op);
            // The size check follows the add, so at most 50 ops go per request; e.g. 120 queued
            // batch ops take three rounds (50, 50, 20).
            if (batch.size() >= 50) break; // cap per request
        }
        if (batch.isEmpty()) return anySuccess;

        try {
            org.json.JSONArray ops = new org.json.JSONArray();
            // byRef maps each result back to its op; results whose client_ref is not in this batch
            // are skipped.
            java.util.Map<String, LocalDb.Op> byRef = new java.util.HashMap<>();
            for (LocalDb.Op o : batch) {
                byRef.put(o.clientRef, o);
                JSONObject e = new JSONObject();
                e.put("client_ref", o.clientRef);
                e.put("kind", o.kind);
                // payloadForBatch unwraps product_save payloads to their inner product row.
                e.put("payload", payloadForBatch(o));
                ops.put(e);
            }
            JSONObject body = new JSONObject();
            body.put("ops", ops);

            // Blocking call on the worker thread; any ApiException lands in the catch below and
            // leaves every batched op pending.
            JSONObject r = ApiClient.postBlocking(ctx, "sync_push.php", body);
            org.json.JSONArray results = r.optJSONArray("results");
            java.util.Set<String> seen = new java.util.HashSet<>();
            if (results != null) for (int j = 0; j < results.length(); j++) {
                JSONObject res = results.optJSONObject(j);
                if (res == null) continue;
                String cref = res.optString("client_ref", "");
                LocalDb.Op o = byRef.get(cref);
                if (o == null) continue;
                seen.add(cref);
                if (res.optBoolean("ok", false)) {
                    anySuccess = true;
                    // If this was a sale_create, stamp the queued local sale with its server_id.
                    if ("sale_create".equals(o.kind) && res.has("server_id") && !res.isNull("server_id")) {
                        // Links the offline sale row to its server id once the server has accepted
                        // the sale.
                        db.markLocalSaleSynced(cref, res.optLong("server_id", 0));
                    }
                    // Persist server-assigned memo_no so the next offline-queued bill continues
                    // the sequence instead of repeating the same fallback number.
                    long memoNo = res.optJSONObject("data") == null ? 0 : res.optJSONObject("data").optLong("memo_no", 0);
                    if ("sale_create".equals(o.kind) && memoNo > 0) {
                        // The key is per shop id from Prefs.getShop; a missing id gives 0.
                        String key = MemoNo.metaKey(Prefs.getShop(ctx).optLong("id", 0));
                        long prev = db.getMetaLong(key, 0);
                        if (memoNo > prev) db.setMeta(key, String.valueOf(memoNo));
                        db.updateLocalSaleMemo(cref, memoNo);
                    }
                    String pointsNote = res.optJSONObject("data") == null ? "" : res.optJSONObject("data").optString("points_note", "");
                    // A non-empty points_note keeps the op as failed with that note, so it shows
                    // in SyncIssuesActivity instead of being deleted.
                    if (!pointsNote.isEmpty()) {
                        db.markOpFailed(cref, pointsNote);
                        lastError = pointsNote;
                    } else {
                        db.deleteOpByRef(cref);
                    }
                    // Runs after the result is handled so the image upload can use the server_id
                    // the batch returned.
                    maybeUploadProductImage(ctx, db, o, res);
                } else {
                    // A rejected op is marked failed with the server's error, or a localized
                    // fallback, and is not re-sent until the user taps retry.
                    String err = res.optString("error", Lang.t(ctx, "ax_ef9e922c"));
                    db.markOpFailed(cref, err);
                    lastError = err;
                }
                anySuccess = true;
            }
        } catch (ApiClient.ApiException apiErr) {
            // Transport failure — keep all batched ops pending for the next cycle.
            if (!apiErr.transport) lastError = apiErr.getMessage() != null ? apiErr.getMessage() : "";
        } catch (Throwable t) {
            lastError = t.getMessage() != null ? t.getMessage() : "";
        }
        return anySuccess;
    }

    /** For product_save ops the payload carries the intended product row under `product`. Strip for batch. */
    private static JSONObject payloadForBatch(LocalDb.Op op) {
        try {
            // A null payload parses as an empty object, and any parse error yields an empty
            // object.
            JSONObject p = new JSONObject(op.payload == null ? "{}" : op.payload);
            // Only the inner product object is sent, so outer keys such as image_path_local stay
            // on the device.
            if ("product_save".equals(op.kind) && p.has("product")) {
                JSONObject prod = p.optJSONObject("product");
                return prod != null ? prod : p;
            }
            return p;
        } catch (Throwable t) { return new JSONObject(); }
    }

    /** After a product save lands with a real server_id, upload the queued image (if any). */
    private static void maybeUploadProductImage(Context ctx, LocalDb db, LocalDb.Op op, JSONObject result) {
        // Only product_save ops can carry a queued image.
        if (!"product_save".equals(op.kind)) return;
        try {
            JSONObject p = new JSONObject(op.payload == null ? "{}" : op.payload);
            String localImg = p.optString("image_path_local", "");
            if (localImg.isEmpty()) return;
            long serverId = result.optLong("server_id", 0);
            // The id in the queued product row is used when the result has no positive server_id.
            if (serverId <= 0) {
                // Fall back to the product id carried in the payload.
                JSONObject prod = p.optJSONObject("product");
                if (prod != null) serverId = prod.optLong("id", 0);
            }
            // Without any positive id, no upload happens and no retry op is queued.
            if (serverId <= 0) return;
            boolean ok = tryUploadImage(ctx, serverId, localImg);
            if (!ok) {
                // Retry later as a standalone product_image op.
                JSONObject img = new JSONObject();
                img.put("product_id", serverId);
                img.put("image_path_local", localImg);
                // A failed upload is re-queued as a product_image op, which pushDirect handles in
                // a later round.
                db.enqueue("product_image", img.toString(), Lang.t(ctx, "ax_b1fe2882"));
            }
        } catch (Throwable ignored) {}
    }

    private static boolean tryUploadImage(Context ctx, long productId, String localPath) {
        try {
            File f = new File(localPath);
            // A missing or empty file counts as a failed upload.
            if (!f.exists() || f.length() == 0) return false;
            java.io.FileInputStream fis = new java.io.FileInputStream(f);
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = fis.read(buf)) > 0) baos.write(buf, 0, n);
            fis.close();
            java.util.Map<String, String> form = new java.util.HashMap<>();
            form.put("id", String.valueOf(productId));
            // The bytes go as form field image named product.jpg, with the product id in field id;
            // any exception returns false.
            ApiClient.uploadBlocking(ctx, "product_image.php", "image", "product.jpg", baos.toByteArray(), form);
            return true;
        } catch (Throwable t) { return false; }
    }

    /**
     * Flush offline-queued bills (pending local tickets) to ticket_save.php, one by one.
     * On success the server ticket is merged back into the local row and marked synced.
     * On a transport failure the rest of the queue stays pending.
     */
    private static boolean pushLocalTickets(Context ctx) {
        LocalDb db = LocalDb.get(ctx);
        boolean any = false;
        // Tickets are sent one per request, in the order listListPendingLocalTickets returns them.
        for (LocalDb.LocalTicket t : db.listPendingLocalTickets()) {
            JSONObject payload = OfflineTicket.payloadForPush(t.payloadJson());
            JSONObject res = null;
            try {
                res = ApiClient.postBlocking(ctx, "ticket_save.php", payload);
                JSONObject server = res.optJSONObject("ticket");
                // The saved ticket may come back under "ticket" or as the response object itself.
                if (server == null) server = res;
                long serverId = server.optLong("id", 0);
                // A previously known server id is kept when the response carries none.
                if (serverId <= 0 && t.serverId != null) serverId = t.serverId;
                JSONObject merged = OfflineTicket.adoptServer(t.payloadJson(), server);
                db.saveLocalTicket(t.clientUuid, merged.toString(),
                        serverId > 0 ? serverId : null, "synced");
                any = true;
                // Auto-print runs only with a server id and both prefs on; print errors are
                // ignored so they never affect sync state.
                if (serverId > 0 && Prefs.isAutoKot(ctx) && Prefs.isRestaurantEnabled(ctx)) {
                    try { KotAutoPrint.autoPrintAfterSave(ctx, server, res.optInt("kot_queued_bridges", 0)); } catch (Throwable ignored) {}
                }
            } catch (ApiClient.ApiException e) {
                // Other API errors record the message and move to the next ticket, leaving this
                // one's status unchanged.
                if (e.transport) break;   // offline — bail out of the queue, keep pending
                lastError = e.getMessage() == null ? "" : e.getMessage();
            } catch (Throwable ignored) {
                // Any other error stops the loop; the remaining tickets stay pending.
                break;
            }
        }
        return any;
    }

    /**
     * Compare local tickets with the server ticket list and resolve drift:
     *   • locals with a server id that are absent from the server list are dropped.
     *   • when the server row is newer it replaces the local copy; a newer unlinked
     *     local copy is linked to the server id and kept pending.
     */
    private static void reconcileTickets(Context ctx) {
        LocalDb db = LocalDb.get(ctx);
        java.util.List<LocalDb.LocalTicket> locals = db.listLocalTickets();
        // With no local tickets, tickets.php is not fetched.
        if (locals.isEmpty()) return;
        try {
            JSONObject r = ApiClient.getBlocking(ctx, "tickets.php");
            org.json.JSONArray serverArr = r.optJSONArray("tickets");
            if (serverArr == null) return;
            java.util.Map<String, JSONObject> byUuid = new java.util.HashMap<>();
            java.util.Map<Long, JSONObject> byId = new java.util.HashMap<>();
            for (int i = 0; i < serverArr.length(); i++) {
                JSONObject s = serverArr.optJSONObject(i);
                if (s == null) continue;
                String u = s.optString("client_uuid", "");
                // Skips the literal "null" that optString returns for a JSON null.
                if (!u.isEmpty() && !"null".equals(u)) byUuid.put(u, s);
                long id = s.optLong("id", 0);
                if (id > 0) byId.put(id, s);
            }
            for (LocalDb.LocalTicket t : locals) {
                JSONObject s = byUuid.get(t.clientUuid);
                // Matching uses client_uuid first and falls back to the stored server id.
                if (s == null && t.serverId != null) s = byId.get(t.serverId);
                if (s == null) {
                    // Row no longer on server — drop rows linked to a server id; unlinked pending rows stay queued.
                    if (t.serverId != null && t.serverId > 0) {
                        db.deleteLocalTicket(t.clientUuid);
                    }
                    continue;
                }
                // Adopt server truth into the local row; reconcile pending-vs-server by timestamp.
                JSONObject merged = OfflineTicket.adoptServer(t.payloadJson(), s);
                long serverId = s.optLong("id", 0);
                long tServer = TicketMerge.updatedAtMillis(s);
                long tLocal = TicketMerge.updatedAtMillis(t.payloadJson());
                // Example: the server row's timestamp is 1000 and the local one is 900, so the
                // merged server copy replaces the local row as synced.
                if (tServer > tLocal) {
                    // Server row is newer → promote it even if pending.
                    db.saveLocalTicket(t.clientUuid, merged.toString(),
                            serverId > 0 ? serverId : t.serverId, "synced");
                } else if (t.serverId == null && serverId > 0) {
                    // Link the local row to the server id; if the local copy is newer, keep it
                    // pending so the next flush pushes it.
                    db.markLocalTicketSynced(t.clientUuid, serverId);
                    // The local copy is re-saved with its own payload, not the merge, and marked
                    // pending so the next pushLocalTickets sends the local edits.
                    if (tLocal > tServer) db.saveLocalTicket(t.clientUuid, t.payload, serverId, "pending");
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Direct POST for single-shot ops (product_image + anything else without a batch handler). */
    private static boolean pushDirect(Context ctx, LocalDb db, LocalDb.Op op) {
        try {
            JSONObject payload = new JSONObject(op.payload == null ? "{}" : op.payload);
            if ("product_image".equals(op.kind)) {
                long pid = payload.optLong("product_id", 0);
                String localImg = payload.optString("image_path_local", "");
                // Needs a positive product id, a path and a successful upload before the op is
                // deleted.
                if (pid > 0 && !localImg.isEmpty() && tryUploadImage(ctx, pid, localImg)) {
                    db.deleteOpByRef(op.clientRef);
                    return true;
                }
                // Mark it failed — user can hit retry later.
                db.markOpFailed(op.clientRef, Lang.t(ctx, "ax_d6c40d3d"));
                // The op is already marked failed, so true means it has been handled, not
                // uploaded.
                return true; // treated as success so the loop moves on
            }
            // The endpoint comes from the kind: a kind named x posts to x.php, and success deletes
            // the op.
            ApiClient.postBlocking(ctx, op.kind + ".php", payload);
            db.deleteOpByRef(op.clientRef);
            return true;
        } catch (ApiClient.ApiException e) {
            // Transport failure leaves the op pending and returns false.
            if (e.transport) return false;
            // A server rejection marks the op failed, with a localized fallback when there is no
            // message.
            db.markOpFailed(op.clientRef, e.getMessage() == null ? Lang.t(ctx, "ax_ef9e922c") : e.getMessage());
            lastError = e.getMessage() != null ? e.getMessage() : "";
            return true;
        } catch (Throwable t) { return false; }
    }

    /** Pull catalog + shop snapshots from sync_pull.php into the local cache. */
    private static void pullInternal(Context ctx) {
        LocalDb db = LocalDb.get(ctx);
        try {
            JSONObject r = ApiClient.getBlocking(ctx, "sync_pull.php");
            org.json.JSONArray products   = r.optJSONArray("products");
            org.json.JSONArray customers  = r.optJSONArray("customers");
            org.json.JSONArray categories = r.optJSONArray("categories");
            JSONObject shop     = r.optJSONObject("shop");
            JSONObject settings = r.optJSONObject("settings");
            JSONObject stats    = r.optJSONObject("stats");
            // Arrays or objects missing from the response are passed as null; server_time is ""
            // when absent.
            db.replaceCatalog(products, customers, shop, settings,
                              r.optJSONObject("subscription"), categories, stats,
                              r.optString("server_time", ""));
            // Cache the warranty settings from the pulled shop settings.
            Prefs.noteWarrantySettings(ctx, settings);
            // Cache the sales system setting as well.
            Prefs.noteSalesSystem(ctx, settings);
            // Refresh the home-screen sales widget once per pull round.
            com.talvivia.app.SalesWidgetProvider.refreshAll(ctx);
            // Keep the cached shop JSON fresh.
            if (shop != null) {
                try { Prefs.saveShopJson(ctx, shop); } catch (Throwable ignored) {}
            }
            // Reconcile offline bills against the authoritative server ticket list
            // so drift doesn't leave ghosts.
            reconcileTickets(ctx);
            // lastSyncAt advances and lastError clears only when every step above finished without
            // throwing.
            lastSyncAt = System.currentTimeMillis();
            lastError = "";
        } catch (ApiClient.ApiException e) {
            // Errors without a message keep the previous lastError.
            if (e.getMessage() != null) lastError = e.getMessage();
        }
        catch (Throwable t) { if (t.getMessage() != null) lastError = t.getMessage(); }
    }

    /** Format epoch millis as dd/MM/yyyy hh:mm a. */
    public static String bdTime(long epochMillis) {
        // Zero or negative input shows a dash, which is how a never-synced state is displayed.
        if (epochMillis <= 0) return "—";
        try {
            // A new formatter is made on each call, so no formatter instance is shared between
            // threads; the device's default time zone applies.
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("dd/MM/yyyy hh:mm a", java.util.Locale.US);
            return f.format(new java.util.Date(epochMillis));
        } catch (Throwable t) { return "—"; }
    }

    /** Caption prefix followed by the formatted sync time. */
    public static String staleCaption(Context ctx, long millis) {
        // The caption text comes from the string table, followed by the formatted time or a dash.
        return Lang.t(ctx, "ax_484d8780") + bdTime(millis);
    }
}
