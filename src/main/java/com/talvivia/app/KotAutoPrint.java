/*
 * Turns ticket and bridge-job JSON into KotDelta lines and decides what goes to the kitchen
 * printer. It keeps a per-ticket snapshot in Prefs of quantities already sent. autoPrint compares
 * the current lines with that snapshot, prints a void slip for reduced lines and then a slip for
 * added ones, moves the snapshot past the voids once their slip prints and saves the full new
 * snapshot after the additions print, so a failed print is recomputed on the next call. When the
 * server or an active bridge takes the job, the save paths only log.
 * recordBridgePrint and bridgeJobCovered keep the snapshot in step with jobs the bridge printed.
 * printModel is the single point that renders and routes a slip.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Prints kitchen order tickets (KOT) for tickets: only the lines added or voided since the
 * last snapshot of that ticket.
 */
public final class KotAutoPrint {
    private KotAutoPrint() {}

    /** Lines of cart items; manual lines keep their own key. */
    public static List<KotDelta.Line> linesOfItems(org.json.JSONArray items) {
        List<KotDelta.Line> out = new ArrayList<>();
        // A null array gives an empty list; entries that are not objects are skipped.
        if (items == null) return out;
        for (int i = 0; i < items.length(); i++) {
            org.json.JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            // The combined name from KotModel.displayName is both the printed name and the basis
            // of the name key for lines without a product.
            String name = KotModel.displayName(it.optString("name", ""), it.optString("variant_name", ""));
            // A manual line keeps its stored key only when ManualLine.seqOf finds a positive
            // sequence in it. Every other line is keyed by product and variant ids, so the same
            // product on two cart rows merges into one key.
            String key = ManualLine.isManual(it) && ManualLine.seqOf(it.optString("key", "")) > 0
                    ? it.optString("key", "") : KotDelta.keyFor(it.optLong("product_id", 0L), it.optLong("variant_id", 0L), name);
            // A JSON null read as text comes back as the string "null", which is treated as no
            // note.
            String note = it.optString("note", ""); if ("null".equals(note)) note = "";
            // Zero or negative quantities pass through here and are dropped later by
            // KotDelta.aggregate.
            double qty = it.optDouble("qty", 0);
            out.add(new KotDelta.Line(key, name, qty, note));
        }
        return out;
    }

    /** Lines of a ticket's items. */
    public static List<KotDelta.Line> linesOfTicket(org.json.JSONObject t) {
        if (t == null) return new ArrayList<>();
        org.json.JSONArray cart = t.optJSONArray("items");
        // Without a top-level items array, TicketsActivity.ticketItems supplies the cart; if that
        // is null too, linesOfItems returns an empty list.
        if (cart == null) cart = TicketsActivity.ticketItems(t);
        return linesOfItems(cart);
    }

    /** Prints the full KOT of a ticket, with other flags once a snapshot exists for it. */
    public static boolean printFull(android.content.Context ctx, org.json.JSONObject ticketStub) {
        if (ticketStub == null) return false;
        android.content.Context app = ctx.getApplicationContext();
        KotModel m = KotImage.modelFromTicket(ticketStub, Prefs.getShopName(app), false);
        long rerunKotId = ticketStub.optLong("id", 0L);
        // A positive id with a stored snapshot means this ticket was already sent, so the full
        // slip is rebuilt through withFlags with the same lines. Otherwise the model prints as
        // built.
        if (rerunKotId > 0 && Prefs.getKotSnapshotItems(app, rerunKotId) != null) {
            m = m.withFlags(m.lines, false, true, false);
        }
        return printModel(app, m);
    }

    /** Prints voided and newly added lines since the last snapshot, then advances the snapshot. */
    public static boolean autoPrint(android.content.Context ctx, org.json.JSONObject ticket) {
        if (ticket == null) return false;
        android.content.Context app = ctx.getApplicationContext();
        // Auto KOT must be enabled in Prefs, and the id must be positive because snapshots are
        // stored per ticket id.
        if (!Prefs.isAutoKot(app)) return false;
        long tid = ticket.optLong("id", 0);
        if (tid <= 0) return false;
        java.util.List<KotDelta.Line> cur = linesOfTicket(ticket);
        java.util.Map<String, Double> snap = Prefs.getKotSnapshotItems(app, tid);
        // An empty cart that has a snapshot still continues, so removing every item prints a void
        // slip.
        if (cur.isEmpty() && snap == null) return false;   // nothing ever sent to the kitchen

        List<KotDelta.Line> toPrint = KotDelta.delta(snap, cur);
        // Example: snapshot {p5v0: 2, p9v0: 1} with only p5v0×3 in the cart. delta gives p5v0 qty
        // 1 to add; voided gives p9v0 qty 1, named from the stored snapshot names because it is no
        // longer in the cart.
        List<KotDelta.Line> voided = KotDelta.voided(snap, cur, Prefs.getKotSnapshotNames(app, tid));
        // No change since the last slip means nothing prints and the snapshot stays as it is.
        if (toPrint.isEmpty() && voided.isEmpty()) return false;
        String stamp = ticket.optString("updated_at", "");
        // The update stamp is saved with the snapshot; a JSON null read as text becomes empty.
        if ("null".equals(stamp)) stamp = "";
        KotModel base = KotImage.modelFromTicket(ticket, Prefs.getShopName(app), false);
        // removals go on their own slip, before the additions
        if (!voided.isEmpty()) {
            List<com.talvivia.app.KotModel.Line> vl = new ArrayList<>();
            for (KotDelta.Line l : voided) vl.add(new com.talvivia.app.KotModel.Line(l.name, l.qty, l.note));
            // A failed void print returns before the additions and before the snapshot moves, so
            // the next call recomputes both lists.
            if (!printModel(app, base.withFlags(vl, false, false, true))) return false;
            java.util.Map<String, Double> afterVoid = KotDelta.subtract(snap, voided);
            if (afterVoid != null) Prefs.putKotSnapshot(app, tid, "", afterVoid, cur);
        }
        if (!toPrint.isEmpty()) {
            List<com.talvivia.app.KotModel.Line> lines = new ArrayList<>();
            for (KotDelta.Line l : toPrint) lines.add(new com.talvivia.app.KotModel.Line(l.name, l.qty, l.note));
            // withLines is told whether the ticket already had a snapshot, which is false only for
            // the ticket's first slip.
            KotModel model = base.withLines(lines, snap != null);
            if (!printModel(app, model)) return false; // print failed: the snapshot stays past the printed voids
        }
        // The snapshot becomes the aggregated current quantities, not the printed delta, and is
        // saved together with the current lines.
        Prefs.putKotSnapshot(app, tid, stamp, KotDelta.snapshotOf(cur), cur);
        return true;
    }

    /** After a save: if the server queued bridge print jobs, only log it; else print locally. */
    public static boolean autoPrintAfterSave(android.content.Context ctx,
                                             org.json.JSONObject ticket, int serverPrintQueued) {
        if (ticket == null) return false;
        // A positive queued count means the server has bridge jobs for this KOT, so only a log
        // entry and a diagnostic record are written and no snapshot changes here. Zero or less
        // prints locally.
        if (serverPrintQueued > 0) {
            com.talvivia.app.AppLog.add("কিচেন কপি ব্রিজে গেছে (টিকেট #" + ticket.optLong("id", 0)
                    + ", " + serverPrintQueued + Lang.t(ctx, "ax_c09dd2a1"));
            com.talvivia.app.PrintDiag.record(ctx.getApplicationContext(), "kot-bridge",
                    Lang.t(ctx, "ax_aeeaa755") + ticket.optLong("id", 0) + Lang.t(ctx, "ax_080402d6"));
            return true;
        }
        return autoPrint(ctx, ticket);
    }
    /**
     * For QR tickets, hasActiveBridge asks the server whether a print bridge is running. If one
     * is, the hand-off is only logged and recorded and true is returned; otherwise autoPrint
     * prints locally.
     */
    public static boolean autoPrintQr(android.content.Context ctx, org.json.JSONObject ticket) {
        if (ticket == null) return false;
        android.content.Context app = ctx.getApplicationContext();
        if (hasActiveBridge(app)) {
            com.talvivia.app.AppLog.add("QR কিচেন কপি ব্রিজে গেছে (টিকেট #" + ticket.optLong("id", 0)
                    + Lang.t(ctx, "ax_743469bd"));
            com.talvivia.app.PrintDiag.record(app, "kot-bridge",
                    Lang.t(ctx, "ax_fda4e0e2") + ticket.optLong("id", 0) + Lang.t(ctx, "ax_080402d6"));
            return true;
        }
        return autoPrint(ctx, ticket);
    }

    /** True when a bridge job adds nothing beyond the ticket's current snapshot. */
    public static boolean bridgeJobCovered(android.content.Context ctx, org.json.JSONObject job) {
        if (job == null) return false;
        // Void jobs and tickets without a snapshot are never reported as covered.
        if (job.optBoolean("is_void", false)) return false;
        long tid = job.optLong("ticket_id", 0);
        if (tid <= 0) return false;
        java.util.Map<String, Double> snap = Prefs.getKotSnapshotItems(ctx.getApplicationContext(), tid);
        if (snap == null) return false;
        java.util.List<KotDelta.Line> bjLines = linesOfBridgeKot(job);
        if (bjLines.isEmpty()) return false;
        // Covered means no key in the job exceeds the snapshot qty. Snapshot {p5v0: 3} with a job
        // of p5v0×2 gives an empty delta, so true; p5v0×4 gives a delta of 1, so false.
        return KotDelta.delta(snap, bjLines).isEmpty();
    }

    /** Lines of a bridge KOT job: cart_items when present, else items. */
    public static java.util.List<KotDelta.Line> linesOfBridgeKot(org.json.JSONObject job) {
        if (job == null) return new ArrayList<>();
        org.json.JSONArray cart = job.optJSONArray("cart_items");
        // An empty cart_items array counts as absent, so items is used instead.
        if (cart != null && cart.length() > 0) return linesOfItems(cart);
        return linesOfItems(job.optJSONArray("items"));
    }

    /** Advances the snapshot for a printed bridge job; voids subtract only their own items. */
    public static void recordBridgePrint(android.content.Context ctx, org.json.JSONObject job) {
        if (job == null) return;
        long tid = job.optLong("ticket_id", 0);
        if (tid <= 0) return;
        android.content.Context app = ctx.getApplicationContext();
        if (job.optBoolean("is_void", false)) {
            java.util.Map<String, Double> snap = Prefs.getKotSnapshotItems(app, tid);
            // Without a snapshot there is nothing to reduce, so a void job leaves the stored state
            // unchanged.
            if (snap == null) return;
            // Void items are subtracted key by key: {p5v0: 3, p9v0: 1} minus p5v0×1 and p9v0×1
            // leaves {p5v0: 2}.
            java.util.Map<String, Double> remaining = KotDelta.subtract(snap,
                    linesOfItems(job.optJSONArray("items")));
            if (remaining == null) return;
            java.util.Map<String, String> names = Prefs.getKotSnapshotNames(app, tid);
            java.util.List<KotDelta.Line> remLines = new java.util.ArrayList<>();
            for (java.util.Map.Entry<String, Double> e : remaining.entrySet()) {
                // Names come from the stored snapshot names, falling back to the raw key, since
                // the void job only lists what was removed.
                String nm = names.get(e.getKey());
                remLines.add(new KotDelta.Line(e.getKey(), nm != null ? nm : e.getKey(),
                        e.getValue() == null ? 0 : e.getValue()));
            }
            // The remaining quantities replace the snapshot, and its update stamp is stored empty.
            Prefs.putKotSnapshot(app, tid, "", remaining, remLines);
        } else {
            List<KotDelta.Line> lines = linesOfBridgeKot(job);
            if (lines.isEmpty()) return;
            org.json.JSONArray cart = job.optJSONArray("cart_items");
            Map<String, Double> setTo;
            if (cart != null && cart.length() > 0) {
                setTo = KotDelta.snapshotOf(lines);          // full kitchen set → set to it
            } else {
                // An items-only job adds onto the stored snapshot when is_addition is set, and
                // otherwise replaces it outright; add treats a null stored snapshot as empty.
                boolean isAdd = job.optBoolean("is_addition", false);
                setTo = isAdd ? KotDelta.add(Prefs.getKotSnapshotItems(app, tid), lines)
                              : KotDelta.snapshotOf(lines);
            }
            // The job's own lines are saved with the new quantities, again with an empty stamp.
            Prefs.putKotSnapshot(app, tid, "", setTo, lines);
        }
    }

    /** Asks the server whether a print bridge is active. */
    private static boolean hasActiveBridge(android.content.Context ctx) {
        try {
            org.json.JSONObject r = ApiClient.getBlocking(ctx, "bridge_status.php");
            // Any exception, null reply or missing flag counts as no bridge, which sends QR
            // tickets to local printing.
            return r != null && r.optBoolean("has_active_bridge", false);
        } catch (Throwable t) { return false; }
    }

    /**
     * Ticket to print after a save: the server's object, or one built from the local request when
     * the server's has neither id nor items. A missing waiter name is filled with the acting staff
     * member, except on QR tickets.
     */
    public static org.json.JSONObject ticketForSave(org.json.JSONObject persisted, org.json.JSONObject localFallback,
                                                    long clientTicketId, String actorName) {
        org.json.JSONObject src = persisted;
        // && binds tighter than ||, so the fallback is built when persisted is null, or when it
        // has neither a positive id nor items that TicketsActivity.ticketItems can find. A
        // positive id alone keeps the server object.
        if ((src == null || src.optLong("id", 0) <= 0 && TicketsActivity.ticketItems(src) == null)
                && localFallback != null) {
            src = new org.json.JSONObject();
            try {
                // The client ticket id becomes the id of the rebuilt ticket. The local cart object
                // goes under "cart", and source is set to staff, so the waiter fill below applies.
                src.put("id", clientTicketId);
                src.put("order_type", localFallback.optString("order_type", ""));
                src.put("table_no", localFallback.optString("table_no", ""));
                src.put("cart", localFallback.optJSONObject("cart"));
                src.put("source", "staff");
            } catch (Throwable ignored) {}
        }
        if (src == null) return null;
        String haveWaiter = src.optString("waiter_name", "");
        // The waiter is filled only when it is empty or the text "null", an actor name is given,
        // and the source is not qr.
        if ((haveWaiter.isEmpty() || "null".equals(haveWaiter))
                && actorName != null && !actorName.isEmpty()
                && !"qr".equals(src.optString("source", ""))) {
            try { src.put("waiter_name", actorName); } catch (Throwable ignored) {}
        }
        return src;
    }

    /** Renders the KOT and sends it to the kitchen printer. */
    private static boolean printModel(android.content.Context app, KotModel model) {
        try {
            // The paper width from Prefs sizes both the KOT layout and the print fitting.
            int w = Prefs.getPaperWidth(app);
            android.graphics.Bitmap bmp = PrintImage.forPrint(KotImage.ticketKotPrint(app, model, w), w);
            // A null bitmap counts as a failed print.
            if (bmp == null) return false;
            // The router receives the bitmap and a text rendering of the same model.
            return PrintRouter.printKot(app, bmp, KotImage.buildTicketText(app, model));
        } catch (Throwable t) { AppLog.add("টিকিট KOT প্রিন্ট ব্যর্থ: " + t.getMessage()); return false; }
    }
}
