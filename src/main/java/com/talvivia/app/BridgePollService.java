/*
 * Runs a foreground service that, every seven seconds on the main looper, starts one background
 * round: poll the server's bridge_poll.php, print any returned request, then post an ack. The tick
 * Runnable re-posts itself after each pollOnce. The inFlight flag makes a tick return early while
 * an earlier round is still on its worker thread, so at most one round runs at a time.
 * printRequest picks a rendering path from the request's kind, ticket, receipt and sale_id fields
 * and returns a RESULT_ code, which pollOnce maps to a done, skipped or failed ack. postForm does
 * the HTTP exchange for both calls and reports any failure as null.
 */
package com.talvivia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Always-on background poller. Every few seconds it asks the bridge endpoint
 * if a print request is waiting; if so it prints it, then acknowledges the
 * outcome so it is not offered again. Runs as a foreground service so Android
 * does not kill it while backgrounded.
 */
public class BridgePollService extends Service {

    /**
     * The channel is created only once, by buildNotification, the first time it is missing; later
     * starts reuse it.
     */
    private static final String CHANNEL_ID = "talvivia_bridge";
    /**
     * The same id is passed on every onStartCommand, so repeated starts keep a single ongoing
     * notification instead of adding new ones.
     */
    private static final int NOTIF_ID = 1001;
    /**
     * Measured between tick starts, not between round ends: a round that takes longer than this
     * makes the next tick return early, and the following chance comes one more interval later.
     */
    private static final long POLL_MS = 7000;

    /** How printRequest() dispatched the job — drives the ack action + the log line. */
    private static final int RESULT_FAILED          = 0;
    private static final int RESULT_PRINTED         = 1;   // sent to a printer → ack done
    private static final int RESULT_SKIPPED_AUTO    = 2;   // auto-KOT off for an auto job → ack skipped
    private static final int RESULT_ALREADY_PRINTED = 3;   // same KOT already printed on this phone → ack done, don't double-print

    /**
     * Volatile so another thread reads the latest value; it says only that an instance sits
     * between onCreate and onDestroy, not that polls are succeeding.
     */
    private static volatile boolean running = false;
    public static boolean isRunning() { return running; }

    /**
     * Ticks and the inFlight check run on the main thread; all network and printer work is moved
     * onto a new Thread in pollOnce.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread just before the worker starts and cleared in the worker's finally
     * block, so early returns and exceptions all release it.
     */
    private volatile boolean inFlight = false;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            pollOnce();
            // Re-posted unconditionally, so the loop keeps running even when pollOnce returns
            // early; only removeCallbacks stops it.
            handler.postDelayed(this, POLL_MS);
        }
    };

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 34 startForeground must be given a foreground-service type; this service
        // declares itself as data sync.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIF_ID, buildNotification());
        }
        // Clearing first keeps a second start command, such as a Save on the setup screen, from
        // creating a second self-reposting tick chain.
        handler.removeCallbacks(tick);
        handler.post(tick);
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again and restarts the tick, and the intent is not used.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Stops future ticks only; a worker thread that has already started runs its round to the
        // end.
        handler.removeCallbacks(tick);
        running = false;
        super.onDestroy();
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Low importance shows the ongoing notification without sound.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, Lang.t(this, "ax_5856e86b"),
                        NotificationManager.IMPORTANCE_LOW);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
        }
        // Before API 26 there are no channels, so the builder is created without one.
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return b.setContentTitle("TalviVia")
                .setContentText(Lang.t(this, "ax_22a92351"))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
    }

    private void pollOnce() {
        // Skips this tick while the previous poll, print and ack round is unfinished.
        if (inFlight) return;
        final String token = Prefs.getToken(this);
        final String url = Prefs.getUrl(this);
        // Returns before inFlight is set, so an unpaired phone never starts a thread.
        if (token.isEmpty()) return; // not paired yet
        // The auto-KOT switch is sent to the server with every poll as 1 or 0.
        final String autoFlag = Prefs.isAutoKot(this) ? "1" : "0";

        inFlight = true;
        new Thread(() -> {
            try {
                JSONObject resp = postForm(url + "/bridge_poll.php", token,
                        "action=poll&auto_kot=" + autoFlag, null);
                // A null response is a transport, HTTP or JSON failure in postForm and is not
                // logged; only a parsed body without ok=true is logged.
                if (resp == null || !resp.optBoolean("ok", false)) {
                    if (resp != null) AppLog.add("পোল ব্যর্থ: সার্ভার ok বলেনি");
                    return;
                }
                JSONObject req = resp.optJSONObject("request");
                // The finally block still clears inFlight on this early return.
                if (req == null) return; // nothing waiting

                // A missing id becomes 0, and the ack is still sent with id=0.
                final int id = req.optInt("id", 0);
                final String rawText = req.optString("text", "");
                // Printing runs on this worker thread, so blocking printer I/O delays only this
                // round.
                final int result = printRequest(req, rawText);
                // Ack tells the server what happened, so a skipped or failed job
                // isn't recorded as printed.
                final String ackAction = (result == RESULT_PRINTED || result == RESULT_ALREADY_PRINTED)
                        ? "action=done"
                        : (result == RESULT_SKIPPED_AUTO ? "action=skipped" : "action=failed");

                // Always tell the server so it stops offering this request.
                JSONObject ack = postForm(url + "/bridge_poll.php", token, ackAction, id);
                // A failed ack is logged and not retried here.
                if (ack == null || !ack.optBoolean("ok", false)) {
                    AppLog.add("ফলাফল জানানো যায়নি (#" + id + ")");
                } else if (result == RESULT_PRINTED) {
                    AppLog.add("রিমোট রসিদ ছাপা হয়েছে (#" + id + ")");
                } else if (result == RESULT_ALREADY_PRINTED) {
                    AppLog.add("রিমোট KOT আগেই ছাপা ছিল — ডবল কপি বাদ (#" + id + ")");
                } else if (result == RESULT_SKIPPED_AUTO) {
                    AppLog.add("অটো কিচেন বন্ধ থাকায় ব্রিজের কাজ বাদ দেওয়া হয়েছে (#" + id + ")");
                } else {
                    AppLog.add("রিমোট রসিদ ব্যর্থ হিসেবে জানানো হয়েছে (#" + id + ")");
                }
            } catch (Exception e) {
                // An exception from the poll or from printRequest lands here before any ack is
                // sent, so no result is reported for that round.
                AppLog.add("পোল ব্যর্থ: " + e.getMessage());
            } finally {
                inFlight = false;
            }
        }).start();
    }

    /**
     * Print the server-composed request. Returns RESULT_PRINTED when it reached a printer,
     * RESULT_ALREADY_PRINTED for a KOT this phone already printed, RESULT_SKIPPED_AUTO for
     * an auto job that arrived while auto-KOT is off, and RESULT_FAILED otherwise.
     */
    private int printRequest(JSONObject req, String text) {
        // The application context is what gets passed to Prefs, the renderers and PrintRouter.
        Context ctx = getApplicationContext();
        // Auto jobs only print while the auto-KOT switch is on.
        if (req.optBoolean("is_auto", false) && !Prefs.isAutoKot(ctx)) {
            // The request id is included in the log entry.
            AppLog.add("অটো কিচেন কপি বন্ধ — ব্রিজের অটো কাজ বাদ (#" + req.optInt("id", 0) + ")");
            PrintDiag.record(ctx, "kot-bridge", Lang.t(ctx, "ax_78e2d5ed")
                    + req.optInt("id", 0) + ")");
            return RESULT_SKIPPED_AUTO;
        }
        // A missing sale_id becomes 0, which rules out the sale-receipt branch further down.
        int saleId = req.optInt("sale_id", 0);
        // Normalise the sale's order_type in the receipt payload before it is rendered.
        org.json.JSONObject rx = req.optJSONObject("receipt");
        // The normalised order_type is written back into req's own receipt object, so every later
        // branch that renders rx sees it.
        if (rx != null) {
            try { org.json.JSONObject sx = rx.optJSONObject("sale");
                  if (sx != null && sx.has("order_type"))
                      sx.put("order_type", Ui.normalizeOrderType(sx.optString("order_type", ""))); }
            catch (Throwable ignored) { /* normalize is best-effort */ }
        }
        // Ticket-based KOT: use the `ticket` object, or the `kot` object for a KOT with a ticket id.
        JSONObject brTicket = req.optJSONObject("ticket");
        if (brTicket == null && "kot".equals(req.optString("kind", ""))
                && req.optInt("ticket_id", 0) > 0) {
            // For example, kind "kot" with no ticket object and ticket_id 5 uses the kot object;
            // with ticket_id 0 brTicket stays null and the request falls through to the
            // receipt-KOT branch.
            brTicket = req.optJSONObject("kot");
        }
        if ("kot".equals(req.optString("kind", "")) && brTicket != null) {
            // A KOT this phone already printed for the same ticket is skipped, not printed twice.
            if (KotAutoPrint.bridgeJobCovered(ctx, brTicket)) {
                AppLog.add("ব্রিজের KOT আগেই এই ফোনে ছাপা হয়েছে (টিকেট #"
                        + req.optInt("ticket_id", 0) + Lang.t(ctx, "ax_236e3784"));
                PrintDiag.record(ctx, "kot-bridge", Lang.t(ctx, "ax_aeeaa755")
                        + req.optInt("ticket_id", 0) + Lang.t(ctx, "ax_92f5b843"));
                return RESULT_ALREADY_PRINTED;
            }
            // Both start as null, so a throw at any step leaves kot null and sends the request
            // down the text fallback.
            KotModel m = null; Bitmap kot = null;
            try {
                m = KotImage.modelFromTicket(brTicket, Prefs.getShopName(ctx),
                        brTicket.optBoolean("is_addition", false));
                // For a void ticket the model keeps its lines and only has its flags replaced.
                if (brTicket.optBoolean("is_void", false)) m = m.withFlags(m.lines, false, false, true);
                kot = PrintImage.forPrint(
                        KotImage.ticketKotPrint(ctx, m, Prefs.getPaperWidth(ctx)),
                        Prefs.getPaperWidth(ctx));
            } catch (Throwable t) {
                AppLog.add("রিমোট টিকিট KOT ছবি তৈরি ব্যর্থ — টেক্সট ছাপা হচ্ছে: " + t.getMessage());
            }
            // The image path needs both the model, which builds the text, and the bitmap.
            if (kot != null && m != null) {
                // Print exactly what was rendered.
                boolean ok = PrintRouter.printKot(ctx, kot, KotImage.buildTicketText(ctx, m));
                // Record it so a later poll won't double-print this ticket.
                if (ok) KotAutoPrint.recordBridgePrint(ctx, brTicket);
                // A failed image print returns RESULT_FAILED without also trying the plain text.
                return ok ? RESULT_PRINTED : RESULT_FAILED;
            }
            // When the image can't be built, the server text is printed, and a successful print is
            // still recorded against the ticket.
            boolean okTxt = PrintRouter.print(ctx, text);
            if (okTxt) KotAutoPrint.recordBridgePrint(ctx, brTicket);
            return okTxt ? RESULT_PRINTED : RESULT_FAILED;
        }
        // KOT with a receipt payload: compose and print our own KOT from the receipt
        // structure; anything we can't render keeps the server's `text`.
        if ("kot".equals(req.optString("kind", "")) && rx != null) {
            Bitmap kotImg = null;
            try {
                kotImg = PrintImage.forPrint(
                        KotImage.kotPrint(ctx, rx, Prefs.getPaperWidth(ctx)),
                        Prefs.getPaperWidth(ctx));
            } catch (Throwable t) {
                AppLog.add("রিমোট KOT ছবি তৈরি ব্যর্থ — টেক্সট ছাপা হচ্ছে: " + t.getMessage());
            }
            if (kotImg != null) {
                // A broken text builder keeps the server's text.
                String kotText = text;
                try {
                    String built = KotImage.buildText(ctx, rx);
                    if (built != null && !built.isEmpty()) kotText = built;
                } catch (Throwable ignored) { /* keep server text */ }
                // The image and the text are sent together to printKot.
                return PrintRouter.printKot(ctx, kotImg, kotText) ? RESULT_PRINTED : RESULT_FAILED;
            }
            // The bitmap failed, so the server's text is printed as-is.
            return PrintRouter.print(ctx, text) ? RESULT_PRINTED : RESULT_FAILED;
        }
        // Sale receipt: print our own receipt bitmap; falls back to the server text
        // if the bitmap can't be built.
        if (saleId > 0 && rx != null) {
            Bitmap saleRx = null;
            try { saleRx = ReceiptImage.saleReceiptPrint(ctx, rx, Prefs.getPaperWidth(ctx)); }
            catch (Throwable t) {
                AppLog.add("রসিদ ছবি তৈরি ব্যর্থ — টেক্সট ছাপা হচ্ছে: " + t.getMessage());
            }
            if (saleRx != null) {
                // Success or failure here is final; a failed bitmap print does not retry with
                // plain text.
                return PrintRouter.printBitmapCopies(ctx, saleRx, text)
                        ? RESULT_PRINTED : RESULT_FAILED;
            }
        }
        // no receipt payload → plain text path
        return PrintRouter.print(ctx, text) ? RESULT_PRINTED : RESULT_FAILED;
    }

    /** POST a form body (action=…&id=…) with the bridge token header. */
    static JSONObject postForm(String url, String token, String body, Integer id) {
        HttpURLConnection con = null;
        try {
            // The caller's body must already be form-encoded; only the id is appended here, for
            // example "action=done" with id 42 becomes "action=done&id=42".
            StringBuilder sb = new StringBuilder(body);
            if (id != null) sb.append("&id=").append(URLEncoder.encode(String.valueOf(id), "UTF-8"));
            byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);

            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            // Up to 10 s to connect plus 15 s to read per call, so a poll plus ack round can
            // outlast POLL_MS.
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The pairing token travels only in this header, never in the body.
            con.setRequestProperty("X-Bridge-Token", token);
            OutputStream os = con.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();

            int code = con.getResponseCode();
            // Non-2xx replies are read from the error stream, which can be null, and that also
            // yields null.
            InputStream is = (code >= 200 && code < 300) ? con.getInputStream() : con.getErrorStream();
            if (is == null) return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            StringBuilder out = new StringBuilder();
            while ((line = br.readLine()) != null) out.append(line);
            br.close();
            // HTTP failures return null instead of parsing the error body as a result.
            if (code < 200 || code >= 300) return null;
            return new JSONObject(out.toString());
        } catch (Exception e) {
            // Any exception, including an unparsable body, becomes null, so callers see one
            // failure value.
            return null;
        } finally {
            // The connection is released on every path, including early returns.
            if (con != null) con.disconnect();
        }
    }
}
