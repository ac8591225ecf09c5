/*
 * Sends JSON and multipart requests to one REST base on background threads and hands results back
 * on the main thread through small callback interfaces. Every request goes through doRequest,
 * uploadBlocking or the download loop in downloadToFile. Each of these adds the shared headers and
 * a lang query parameter. Each also turns non-ok replies and I/O failures into ApiException, which
 * carries a transport flag, the HTTP status and the server's code. The async wrappers then check
 * that exception in a fixed order: update gate, subscription gate, then 401 session handling; when
 * a gate is opened, the caller's callback is never invoked. getCached puts a LocalDb cache in
 * front of getEx.
 */
package com.talvivia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiClient {

    /**
     * Every path is appended to this string as is, then the lang parameter is added.
     */
    public static final String BASE = "https://pos-api.example/api/";
    public static final String UA = UpdateGate.userAgent("3.53.0", 72);
    /**
     * Main-thread handler; all caller callbacks, gate screens and the login redirect are posted
     * through it so UI work never runs on a worker thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Localized text used as the message of transport ApiExceptions from doRequest and
     * downloadToFile; isTransportMsg matches against the same key.
     */
    public static String transportMsg(Context c) {
        return Lang.t(c, "ax_1819753f");
    }

    private ApiClient() {}

    /**
     * Returns false when there is no ConnectivityManager, no active network, or any throwable is
     * raised, so callers treat doubt as offline.
     */
    public static boolean isOnline(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) { return false; }
    }

    /**
     * Both language renderings are checked because the message may have been built under either
     * language setting; null gives false.
     */
    public static boolean isTransportMsg(String msg) {
        return msg != null && (msg.contains(Lang.tBn("ax_1819753f")) || msg.contains(Lang.tEn("ax_1819753f")));
    }

    /**
     * Plain result callback; wrap drops the transport flag when feeding it from request.
     */
    public interface Cb {
        void onOk(JSONObject data);
        void onErr(String msg);
    }

    /**
     * Like Cb but onErr also says whether the failure was network-level (true) or a server or
     * parse reply (false), which getCached uses to decide on cache fallback.
     */
    public interface CbEx {
        void onOk(JSONObject data);
        void onErr(String msg, boolean isTransport);
    }

    /**
     * A null body means doRequest opens no output stream and sends no Content-Type.
     */
    public static void get(Context ctx, String path, Cb cb) { request(ctx, "GET", path, null, wrap(cb)); }
    /**
     * A missing body becomes an empty JSON object, so a POST always sends at least "{}".
     */
    public static void post(Context ctx, String path, JSONObject body, Cb cb) {
        request(ctx, "POST", path, body == null ? new JSONObject() : body, wrap(cb));
    }
    public static void getEx(Context ctx, String path, CbEx cb) { request(ctx, "GET", path, null, cb); }
    public static void postEx(Context ctx, String path, JSONObject body, CbEx cb) {
        request(ctx, "POST", path, body == null ? new JSONObject() : body, cb);
    }

    /**
     * httpCode is 200 on success, the exception's status on failure, and 0 for transport errors.
     * error is never null, even on success, so callers must test data rather than error.
     */
    public interface CodeCb {
        void onResult(int httpCode, JSONObject data, String error, boolean transport);
    }

    /**
     * Same as CodeCb plus errCode, which is "" when the server sent none or the call succeeded.
     */
    public interface CodeCbEx {
        void onResult(int httpCode, JSONObject data, String error, boolean transport, String errCode);
    }

    /**
     * Async POST that reports the HTTP status; failures go through the same gate and 401 steps as
     * request.
     */
    public static void postWithCode(Context ctx, String path, JSONObject body, CodeCb cb) {
        // Network work uses the application context, while the original ctx is kept for gate
        // routing and for handle401, which skips login screens and needs to know whether it was an
        // Activity.
        final Context app = ctx.getApplicationContext();
        final boolean act = ctx instanceof Activity;
        final JSONObject b = body == null ? new JSONObject() : body;
        new Thread(() -> {
            JSONObject d = null;
            String err = null;
            boolean transport = false;
            boolean routed = false;
            // Stays 200 unless an exception is caught, so any successful 2xx reply is reported as
            // 200.
            int code = 200;
            try {
                d = doRequest(app, "POST", path, b);
            } catch (ApiException ae) {
                err = ae.getMessage();
                transport = ae.transport;
                code = ae.httpCode;
                // The update check runs first; if it routes, the subscription check is skipped by
                // short-circuit.
                if (routeIfUpdateRequired(ctx, ae) || routeIfSubscriptionExpired(ctx, ae)) {
                    routed = true;
                } else if (err != null && err.startsWith("HTTP401")) {
                    handle401(ctx, act);
                    String m = err.substring(7);
                    err = m.isEmpty() ? Lang.t(ctx, "ax_8b08b423") : m;
                    code = 401;
                }
            }
            // Copies into final locals so the main-thread lambda can capture them.
            final JSONObject fd = d; final String fe = err; final int fc = code; final boolean ft = transport; final boolean fr = routed;
            MAIN.post(() -> {
                // A gate screen was opened, so the caller gets no callback at all.
                if (fr) return;
                // Substitutes a generic localized message whenever fe is null, including on
                // success.
                cb.onResult(fc, fd, fe == null ? Lang.t(ctx, "ax_86b331e7") : fe, ft);
            });
        }).start();
    }

    /**
     * Same flow as postWithCode, but it also forwards the server error code taken from the
     * exception.
     */
    public static void postWithCodeEx(Context ctx, String path, JSONObject body, CodeCbEx cb) {
        final Context app = ctx.getApplicationContext();
        final boolean act = ctx instanceof Activity;
        final JSONObject b = body == null ? new JSONObject() : body;
        new Thread(() -> {
            JSONObject d = null; String err = null; String ecode = ""; boolean transport = false; boolean routed = false; int code = 200;
            try {
                d = doRequest(app, "POST", path, b);
            } catch (ApiException ae) {
                err = ae.getMessage(); transport = ae.transport; code = ae.httpCode;
                if (ae.code != null) ecode = ae.code;
                if (routeIfUpdateRequired(ctx, ae) || routeIfSubscriptionExpired(ctx, ae)) {
                    routed = true;
                } else if (err != null && err.startsWith("HTTP401")) {
                    handle401(ctx, act);
                    String m = err.substring(7);
                    err = m.isEmpty() ? Lang.t(ctx, "ax_8b08b423") : m;
                    code = 401;
                }
            }
            final JSONObject fd = d; final String fe = err; final int fc = code; final boolean ft = transport; final String fec = ecode; final boolean fr = routed;
            MAIN.post(() -> {
                if (fr) return;
                cb.onResult(fc, fd, fe == null ? Lang.t(ctx, "ax_86b331e7") : fe, ft, fec);
            });
        }).start();
    }

    /**
     * Only a 403 can mean approval is required. The structured code is checked first, then the
     * message text. For example, 403 with errCode "" and error "APPROVAL_REQUIRED: manager" gives
     * true, while 409 with errCode "APPROVAL_REQUIRED" gives false.
     */
    public static boolean isApprovalRequired(int httpCode, String error, String errCode) {
        if (httpCode != 403) return false;
        if ("APPROVAL_REQUIRED".equals(errCode)) return true;
        return error != null && error.contains("APPROVAL_REQUIRED");
    }

    public static void verifyReceipt(Context ctx, String code, CodeCb cb) {
        JSONObject b = new JSONObject();
        // A null code is sent as "" and others are trimmed, so stray whitespace from input is not
        // sent to the server.
        try { b.put("code", code == null ? "" : code.trim()); } catch (Exception ignore) {}
        postWithCode(ctx, "receipt_verify.php", b, cb);
    }

    /**
     * GET counterpart of postWithCode with the same status, gate and 401 rules.
     */
    public static void getWithCode(Context ctx, String path, CodeCb cb) {
        final Context app = ctx.getApplicationContext();
        final boolean act = ctx instanceof Activity;
        new Thread(() -> {
            JSONObject d = null; String err = null; boolean transport = false; boolean routed = false; int code = 200;
            try {
                d = doRequest(app, "GET", path, null);
            } catch (ApiException ae) {
                err = ae.getMessage(); transport = ae.transport; code = ae.httpCode;
                if (routeIfUpdateRequired(ctx, ae) || routeIfSubscriptionExpired(ctx, ae)) {
                    routed = true;
                } else if (err != null && err.startsWith("HTTP401")) {
                    handle401(ctx, act);
                    String m = err.substring(7);
                    err = m.isEmpty() ? Lang.t(ctx, "ax_8b08b423") : m;
                    code = 401;
                }
            }
            final JSONObject fd = d; final String fe = err; final int fc = code; final boolean ft = transport; final boolean fr = routed;
            MAIN.post(() -> {
                if (fr) return;
                cb.onResult(fc, fd, fe == null ? Lang.t(ctx, "ax_86b331e7") : fe, ft);
            });
        }).start();
    }

    /**
     * Adapts a Cb to CbEx by dropping the transport flag, so get/post share request with
     * getEx/postEx.
     */
    private static CbEx wrap(Cb cb) {
        return new CbEx() {
            @Override public void onOk(JSONObject data) { cb.onOk(data); }
            @Override public void onErr(String msg, boolean isTransport) { cb.onErr(msg); }
        };
    }

    /**
     * Core async path for Cb and CbEx callers. It does the same gate and 401 processing as the
     * CodeCb variants but reports no HTTP status.
     */
    private static void request(Context ctx, String method, String path, JSONObject body, CbEx cb) {
        final Context app = ctx.getApplicationContext();
        final boolean act = ctx instanceof Activity;
        new Thread(() -> {
            JSONObject result = null; String err = null; boolean transport = false; boolean routed = false;
            try {
                result = doRequest(app, method, path, body);
            } catch (ApiException ae) {
                err = ae.getMessage(); transport = ae.transport;
                if (routeIfUpdateRequired(ctx, ae) || routeIfSubscriptionExpired(ctx, ae)) {
                    routed = true;
                } else if (err != null && err.startsWith("HTTP401")) {
                    handle401(ctx, act);
                    String m = err.substring(7);
                    err = m.isEmpty() ? Lang.t(ctx, "ax_8b08b423") : m;
                }
            }
            final JSONObject fData = result; final String fErr = err; final boolean fTrans = transport; final boolean fRouted = routed;
            MAIN.post(() -> {
                // A routed gate screen owns the UI; the caller gets no callback.
                if (fRouted) return;
                // Success is decided by non-null data, which doRequest always returns when it does
                // not throw.
                if (fData != null) cb.onOk(fData);
                else cb.onErr(fErr == null ? Lang.t(ctx, "ax_86b331e7") : fErr, fTrans);
            });
        }).start();
    }

    /**
     * Any stored language other than "en", or a failure reading it, becomes "bn". For example,
     * "sales.php" becomes "sales.php?lang=bn", and "sales.php?d=1" with English becomes
     * "sales.php?d=1&lang=en".
     */
    private static String withLang(Context ctx, String path) {
        String lang = "bn";
        try { lang = Prefs.getLang(ctx); } catch (Exception ignore) {}
        if (!"en".equals(lang)) lang = "bn";
        String sep = path.contains("?") ? "&" : "?";
        return path + sep + "lang=" + lang;
    }

    /**
     * Synchronous request; it must run off the main thread. It returns the reply's data field as
     * an object or throws ApiException; the connection is always disconnected.
     */
    static JSONObject doRequest(Context ctx, String method, String path, JSONObject body) throws ApiException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(BASE + withLang(ctx, path));
            conn = (HttpURLConnection) url.openConnection();
            // 12 s to connect and 25 s per read; exceeding either throws and becomes a transport
            // error in the catch below.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(25000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("User-Agent", UA);
            conn.setRequestProperty("X-App-Version-Code", UpdateGate.headerValue(72));
            conn.setRequestProperty("Accept", "application/json");
            String tok = Prefs.getApiToken(ctx);
            // No Authorization header is sent when the stored token is empty, e.g. before login.
            if (!tok.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + tok);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body is serialized to UTF-8 bytes to match the charset declared in
                // Content-Type.
                byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                OutputStream os = conn.getOutputStream();
                os.write(out); os.flush(); os.close();
            }
            int code = conn.getResponseCode();
            // For status 400 and above, HttpURLConnection's getInputStream throws, so the error
            // stream is read instead; a null error stream reads as "".
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String txt = readAll(is);
            // 401 is handled before general parsing so that even a non-JSON 401 body still yields
            // the "HTTP401" marker; error text and code are taken from the body only when it
            // parses.
            if (code == 401) {
                String errMsg = "";
                String errCode = "";
                try {
                    JSONObject j = new JSONObject(txt);
                    errMsg = j.optString("error", "");
                    errCode = j.optString("code", "");
                } catch (Throwable ignore) {}
                throw new ApiException("HTTP401" + errMsg, false, 401, errCode);
            }
            JSONObject j;
            try { j = new JSONObject(txt); }
            catch (Throwable t) {
                // A body that is not JSON is a server-side failure, not transport. For status 400
                // and above, the message wraps the status number between two localized pieces;
                // otherwise a different message is used.
                throw new ApiException(code >= 400 ? Lang.t(ctx, "ax_345dff29") + code + Lang.t(ctx, "ax_f9c45638") : Lang.t(ctx, "ax_571a3c3d"), false, code);
            }
            // The reply must carry ok:true; a missing ok counts as failure even with HTTP 200, and
            // the server's error and code are passed on.
            if (!j.optBoolean("ok", false))
                throw new ApiException(j.optString("error", Lang.t(ctx, "ax_ef9e922c")), false, code, j.optString("code", ""));
            Object data = j.opt("data");
            // Normalizes data to an object. An object is returned as is, and a missing field gives
            // {}. A scalar such as 5 gives {"value":5}. An array [1,2] gives
            // {"value":[1,2],"array_value":[1,2]}.
            JSONObject res = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
            if (data != null && !(data instanceof JSONObject)) { try { res.put("value", data); } catch (Exception ignore) {} }
            if (data instanceof JSONArray) { try { res.put("array_value", data); } catch (Exception ignore) {} }
            return res;
        } catch (ApiException ae) {
            throw ae;
        } catch (Throwable t) {
            throw new ApiException(transportMsg(ctx), true);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Synchronous GET with no gate routing or 401 handling; a 401 arrives as an ApiException whose
     * message still starts with "HTTP401".
     */
    public static JSONObject getBlocking(Context ctx, String path) throws ApiException {
        return doRequest(ctx.getApplicationContext(), "GET", path, null);
    }

    /**
     * Synchronous POST; a null body is sent as "{}" and exceptions reach the caller untouched.
     */
    public static JSONObject postBlocking(Context ctx, String path, JSONObject body) throws ApiException {
        return doRequest(ctx.getApplicationContext(), "POST", path, body == null ? new JSONObject() : body);
    }

    /**
     * isCache is true with the stored time for cached data, or false with the current time for
     * fresh data.
     */
    public interface CachedCb {
        void onOk(JSONObject data, boolean isCache, long cacheTime);
        void onErr(String msg);
    }

    /**
     * Offline, a stored copy is tried first. Otherwise, or when the stored copy can't be parsed,
     * the network is used, with the cache as fallback on transport errors.
     */
    public static void getCached(Context ctx, final String path, long staleMs, final CachedCb cb) {
        final Context app = ctx.getApplicationContext();
        final LocalDb db = LocalDb.get(app);
        if (!isOnline(app)) {
            // cacheGet yields the JSON text at index 0 and its stored time at index 1.
            String[] c = db.cacheGet(path);
            if (c != null) {
                // Returning here skips the network call; a parse failure falls through to getEx.
                try { cb.onOk(new JSONObject(c[0]), true, Long.parseLong(c[1])); return; }
                catch (Throwable ignored) {}
            }
        }
        // The network path uses getEx, so gate routing and 401 handling apply, and a routed gate
        // means neither onOk nor onErr is called.
        getEx(ctx, path, new CbEx() {
            @Override public void onOk(JSONObject d) {
                // Every fresh reply overwrites the stored copy; a cache write failure does not
                // stop delivery.
                try { db.cachePut(path, d.toString()); } catch (Throwable ignored) {}
                cb.onOk(d, false, System.currentTimeMillis());
            }
            @Override public void onErr(String m, boolean tr) {
                // Only transport failures fall back to the cache; server errors reach onErr so
                // stale data does not hide them.
                if (tr) {
                    String[] c = db.cacheGet(path);
                    if (c != null) {
                        try { cb.onOk(new JSONObject(c[0]), true, Long.parseLong(c[1])); return; }
                        catch (Throwable ignored) {}
                    }
                }
                cb.onErr(m);
            }
        });
    }

    /**
     * Async multipart upload with the same gate and 401 order as request; errors are reported
     * without a transport flag.
     */
    public static void upload(Context ctx, String path, String imageField, String fileName,
                              byte[] bytes, Map<String, String> fields, Cb cb) {
        final Context app = ctx.getApplicationContext();
        final boolean act = ctx instanceof Activity;
        new Thread(() -> {
            JSONObject data = null; String err = null; boolean routed = false;
            try {
                data = uploadBlocking(app, path, imageField, fileName, bytes, fields);
            } catch (ApiException ae) {
                err = ae.getMessage();
                if (routeIfUpdateRequired(ctx, ae) || routeIfSubscriptionExpired(ctx, ae)) {
                    routed = true;
                } else if (err != null && err.startsWith("HTTP401")) {
                    handle401(ctx, act);
                    // uploadBlocking's 401 carries no server text, so the localized session
                    // message is always used.
                    err = Lang.t(ctx, "ax_8b08b423");
                }
            }
            final JSONObject fD = data; final String fE = err; final boolean fRouted = routed;
            MAIN.post(() -> {
                // A gate screen was opened; stay silent.
                if (fRouted) return;
                if (fD != null) cb.onOk(fD); else cb.onErr(fE == null ? Lang.t(ctx, "ax_86b331e7") : fE);
            });
        }).start();
    }

    /**
     * Sends the text fields, then a single file part, as multipart/form-data and returns the
     * reply's data object.
     */
    public static JSONObject uploadBlocking(Context ctx, String path, String imageField, String fileName,
                                            byte[] bytes, Map<String, String> fields) throws ApiException {
        // The boundary is derived from the current time, so each upload gets its own separator.
        String boundary = "----TalviVia" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BASE + withLang(ctx, path)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", UA);
            conn.setRequestProperty("X-App-Version-Code", UpdateGate.headerValue(72));
            conn.setRequestProperty("Accept", "application/json");
            String tok = Prefs.getApiToken(ctx);
            if (!tok.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + tok);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream os = conn.getOutputStream();
            // Each text field is written as its own part before the file part; a null map sends
            // only the file.
            if (fields != null) {
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    os.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                    os.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    os.write((e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            os.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(("Content-Disposition: form-data; name=\"" + imageField + "\"; filename=\"" + fileName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
            // The file part's Content-Type is chosen from the file name extension by mimeFor.
            os.write(("Content-Type: " + mimeFor(fileName) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(bytes);
            // The leading CRLF ends the file bytes and the trailing "--" marks the final boundary.
            os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            os.flush(); os.close();
            int code = conn.getResponseCode();
            String txt = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // The 401 body is not read for text, so the marker carries nothing after "HTTP401".
            if (code == 401) throw new ApiException("HTTP401", false, 401);
            // A non-JSON reply throws here and ends up in the Throwable catch as a transport error
            // with the upload message, unlike doRequest.
            JSONObject j = new JSONObject(txt);
            if (!j.optBoolean("ok", false))
                throw new ApiException(j.optString("error", Lang.t(ctx, "ax_ce6d707f")), false, code, j.optString("code", ""));
            Object d = j.opt("data");
            // Unlike doRequest, non-object data yields an empty object without value keys.
            return d instanceof JSONObject ? (JSONObject) d : new JSONObject();
        } catch (ApiException ae) {
            throw ae;
        } catch (Throwable t) {
            throw new ApiException(Lang.t(ctx, "ax_b035af9b"), true);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * serverFileName is the cleaned name from Content-Disposition, or "" when dest was used
     * unchanged.
     */
    public interface DlCb {
        void onOk(File file, String serverFileName);
        void onErr(String msg);
    }

    public static void downloadToFile(Context ctx, final String path, final File dest, final DlCb cb) {
        final Context app = ctx.getApplicationContext();
        final boolean act = ctx instanceof Activity;
        new Thread(() -> {
            File out = null; String name = ""; String err = null; boolean routed = false;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(BASE + withLang(app, path)).openConnection();
                conn.setConnectTimeout(15000);
                // 60 s read timeout, longer than JSON calls, for large files.
                conn.setReadTimeout(60000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", UA);
                conn.setRequestProperty("X-App-Version-Code", UpdateGate.headerValue(72));
                conn.setRequestProperty("Accept", "*/*");
                String tok = Prefs.getApiToken(app);
                if (!tok.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + tok);
                int code = conn.getResponseCode();
                // The session is cleared and the login redirect queued before throwing; 401 is not
                // a gate, so onErr still fires with the message.
                if (code == 401) {
                    String txt = readAll(conn.getErrorStream()); String em = "";
                    try { JSONObject j = new JSONObject(txt); em = j.optString("error", ""); } catch (Throwable ignore) {}
                    handle401(ctx, act);
                    throw new ApiException(em.isEmpty() ? Lang.t(ctx, "ax_8b08b423") : em, false);
                }
                // Other error statuses are parsed for a server message and code. If a gate opens,
                // the exception is still thrown to leave the loop, but the callback is suppressed.
                if (code >= 400) {
                    String txt = readAll(conn.getErrorStream());
                    String em = "", ecode = "";
                    try { JSONObject j = new JSONObject(txt); em = j.optString("error", ""); ecode = j.optString("code", ""); } catch (Throwable ignore) {}
                    ApiException ae = new ApiException(em.isEmpty() ? Lang.t(ctx, "ax_345dff29") + code + Lang.t(ctx, "ax_f9c45638") : em, false, code, ecode);
                    if (routeIfUpdateRequired(ctx, ae) || routeIfSubscriptionExpired(ctx, ae)) {
                        // Stay silent so the blocking activity owns the screen.
                        routed = true;
                    }
                    throw ae;
                }
                // Use the file name from Content-Disposition when present; otherwise
                // fall back to the caller-supplied dest.
                String cd = conn.getHeaderField("Content-Disposition");
                name = fileNameFromDisposition(cd);
                // The server's name is placed in dest's directory; an empty name or a dest with no
                // parent keeps dest. For example, dest /cache/out.bin with filename="report.xlsx"
                // writes /cache/report.xlsx.
                File target = (name.isEmpty() || dest.getParentFile() == null)
                        ? dest
                        : new File(dest.getParentFile(), name);
                File parent = target.getParentFile();
                // A failed mkdirs shows up as a FileOutputStream exception and is reported as a
                // transport message.
                if (parent != null && !parent.exists()) parent.mkdirs();
                try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(target)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                }
                // A zero-length result is reported as a non-transport error instead of success.
                if (target.length() == 0) throw new ApiException(Lang.t(ctx, "ax_24c2cc44"), false);
                out = target;
            } catch (ApiException ae) {
                err = ae.getMessage();
            } catch (Throwable t) {
                // Any I/O failure during connect or streaming becomes the transport message.
                err = transportMsg(ctx);
            } finally {
                if (conn != null) conn.disconnect();
            }
            final File fOut = out; final String fName = name; final String fE = err; final boolean fRouted = routed;
            MAIN.post(() -> {
                if (fRouted) return;
                if (fOut != null) cb.onOk(fOut, fName); else cb.onErr(fE == null ? Lang.t(ctx, "ax_86b331e7") : fE);
            });
        }).start();
    }

    /** Extract a safe bare filename from a Content-Disposition header; filename*= wins over filename=. */
    static String fileNameFromDisposition(String cd) {
        // A missing header gives "", so the caller falls back to dest.
        if (cd == null) return "";
        try {
            String name = "";
            // filename*= breaks out at once, while filename= keeps scanning in case a filename*=
            // part follows, so the encoded form wins regardless of order.
            for (String part : cd.split(";")) {
                part = part.trim();
                if (part.startsWith("filename*=")) {
                    String v = part.substring("filename*=".length()).trim();
                    int q = v.indexOf("''");
                    // Drops the charset and language prefix up to '', e.g. UTF-8''report%20v2.csv
                    // leaves report%20v2.csv, which decodes to "report v2.csv".
                    if (q >= 0) v = v.substring(q + 2);
                    name = URLDecoder.decode(v, "UTF-8");
                    break;
                }
                if (part.startsWith("filename=")) {
                    name = part.substring("filename=".length()).trim().replace("\"", "");
                }
            }
            // Backslashes are treated as separators and only the last segment is kept, so
            // "..\\..\\x.txt" becomes "x.txt".
            String s = name.replace("\\", "/");
            int slash = s.lastIndexOf('/');
            if (slash >= 0) s = s.substring(slash + 1);
            // Every character outside letters, digits, dot, underscore and hyphen becomes '_', so
            // "report v2.csv" becomes "report_v2.csv".
            s = s.replaceAll("[^A-Za-z0-9._\\-]", "_");
            // Names longer than 120 characters are cut, which can remove the extension.
            if (s.length() > 120) s = s.substring(0, 120);
            return s;
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * Matches the extension case-insensitively; null or unknown names get
     * application/octet-stream.
     */
    static String mimeFor(String fileName) {
        String n = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".csv")) return "text/csv";
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n.endsWith(".xls")) return "application/vnd.ms-excel";
        return "application/octet-stream";
    }

    /**
     * Prefers the provider's DISPLAY_NAME, then the URI's last path segment, then "".
     */
    public static String displayName(Context c, Uri uri) {
        try {
            Cursor cur = c.getContentResolver().query(uri, null, null, null, null);
            if (cur != null) {
                try {
                    int i = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // A null display name gives "" rather than null, and the cursor is closed in
                    // every case.
                    if (i >= 0 && cur.moveToFirst()) return cur.getString(i) == null ? "" : cur.getString(i);
                } finally { cur.close(); }
            }
        } catch (Throwable ignored) {}
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "";
    }

    /** If the exception carries an update-required signal, open the update gate. */
    static boolean routeIfUpdateRequired(Context ctx, ApiException e) {
        // Returns true even if posting the screen fails, so the caller still suppresses its own
        // callback.
        if (e != null && UpdateGate.isUpdateRequired(e.httpCode, e.code)) {
            try {
                final Context app = ctx.getApplicationContext();
                // The screen is opened from the application context on the main thread with empty
                // arguments.
                MAIN.post(() -> UpdateRequiredActivity.open(app, "", ""));
            } catch (Throwable ignored) {}
            return true;
        }
        return false;
    }

    /** If the exception marks an expired subscription, open the blocked screen so
     *  normal screens don't show generic API errors. */
    static boolean routeIfSubscriptionExpired(Context ctx, ApiException e) {
        // SubscriptionBlock decides from the whole exception; a match opens the blocked screen and
        // suppresses the caller's callback.
        if (e != null && SubscriptionBlock.isSubscriptionExpired(e)) {
            try {
                final Context app = ctx.getApplicationContext();
                MAIN.post(() -> SubscriptionBlock.openBlocked(app));
            } catch (Throwable ignored) {}
            return true;
        }
        return false;
    }

    /**
     * Login and register screens are skipped so a failed sign-in does not clear or redirect. Other
     * contexts always clear the session, but only an Activity context is redirected.
     */
    private static void handle401(Context ctx, boolean fromActivity) {
        try {
            if (ctx instanceof LoginActivity || ctx instanceof RegisterActivity) return;
            Prefs.clearSession(ctx.getApplicationContext());
            if (fromActivity) {
                MAIN.post(() -> {
                    try {
                        Toast.makeText(ctx.getApplicationContext(), Lang.t(ctx, "session_expired"), Toast.LENGTH_LONG).show();
                        Intent i = new Intent(ctx, LoginActivity.class);
                        // CLEAR_TASK with NEW_TASK starts login as the only task entry, so Back
                        // cannot return to screens needing the old session.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(i);
                    } catch (Throwable ignored) {}
                });
            }
        } catch (Throwable ignored) {}
    }

    /**
     * A null stream gives "", which covers a missing error stream; bytes are decoded as UTF-8 and
     * the reader is closed.
     */
    static String readAll(InputStream is) throws Exception {
        if (is == null) return "";
        BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        char[] b = new char[4096]; int n;
        while ((n = r.read(b)) > 0) sb.append(b, 0, n);
        r.close();
        return sb.toString();
    }

    /**
     * Reads the whole content into memory; returns null when the resolver gives no stream or any
     * error occurs.
     */
    public static byte[] readUri(Context ctx, Uri uri) {
        try {
            InputStream is = ctx.getContentResolver().openInputStream(uri);
            if (is == null) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = is.read(b)) > 0) bo.write(b, 0, n);
            is.close();
            return bo.toByteArray();
        } catch (Throwable e) { return null; }
    }

    /**
     * Appends the trimmed device model in parentheses when one is present.
     */
    public static String deviceName() {
        String m = Build.MODEL == null ? "" : Build.MODEL.trim();
        return "TalviVia Android 3.53.0" + (m.isEmpty() ? "" : " (" + m + ")");
    }

    /**
     * transport is true for network-level failures, httpCode is 0 when no status is known, and
     * code is never null.
     */
    public static class ApiException extends Exception {
        public final boolean transport;
        public final int httpCode;
        public final String code;
        public ApiException(String msg, boolean transport) { this(msg, transport, 0, ""); }
        public ApiException(String msg, boolean transport, int httpCode) { this(msg, transport, httpCode, ""); }
        public ApiException(String msg, boolean transport, int httpCode, String code) {
            super(msg); this.transport = transport; this.httpCode = httpCode; this.code = code == null ? "" : code;
        }
    }
}
