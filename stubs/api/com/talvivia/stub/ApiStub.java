/*
 * The API stand-in: a small HTTP server of our own that replaces the app's backend, which is not
 * part of this repository. It listens on 127.0.0.1 (port chosen at start), serves the endpoints
 * the app calls (one class per area registers its own), and keeps everything in an in-memory Store.
 * Replies use the app's envelope {ok:true,data:{...}}; errors are {ok:false,error,code} with a real
 * 4xx/5xx status. A shop is unpaid unless test code writes a later subscription end date into the
 * store: every endpoint that a real server refuses to an unpaid shop answers 403 SUBSCRIPTION_EXPIRED.
 */
package com.talvivia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ApiStub {
    /** No session needed. */
    public static final int PUBLIC = 1;
    /** Served to a signed-in shop whose subscription has ended. */
    public static final int UNPAID_OK = 2;

    public interface Handler { Object handle(Req r) throws Exception; }

    /** An error reply: status, message and code. */
    public static final class Fail extends Exception {
        final int status; final String code;
        public Fail(int status, String error, String code) { super(error); this.status = status; this.code = code; }
        public Fail(String error) { this(422, error, "INVALID"); }
    }

    /** A reply sent as is, outside the envelope (files, form-protocol answers). */
    public static final class Raw {
        final int status; final String type; final byte[] bytes; final String fileName;
        String location;
        public Raw(int status, String type, byte[] bytes, String fileName) {
            this.status = status; this.type = type; this.bytes = bytes; this.fileName = fileName;
        }

        /** A redirect to the given address. */
        public static Raw redirect(String location) {
            Raw r = new Raw(302, "text/plain", new byte[0], null);
            r.location = location;
            return r;
        }
    }

    /** One request: its endpoint name, query, body fields, uploaded files and session. */
    public static final class Req {
        public final String method, host, name;
        public final Map<String, String> query = new HashMap<>();
        public JSONObject body = new JSONObject();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public Store.Session session;
        public final Store store;

        Req(String method, String host, String name, Store store) {
            this.method = method; this.host = host; this.name = name; this.store = store;
        }

        /** A field from the query, else from the body ("" when absent). */
        public String str(String key) {
            String q = query.get(key);
            return q != null ? q : body.optString(key, "");
        }

        public long num(String key) {
            try { return Long.parseLong(str(key).trim()); } catch (Exception e) { return body.optLong(key, 0); }
        }

        public double dbl(String key) {
            try { return Double.parseDouble(str(key).trim()); } catch (Exception e) { return body.optDouble(key, 0); }
        }

        public long shopId() { return session.shopId; }
        public JSONObject shop() { return store.shop(session.shopId); }
        public JSONObject user() { return store.user(session.userId); }
        public boolean isOwner() { return "owner".equals(user().optString("role")); }
        public String userName() { return user().optString("name", ""); }

        /** The owner, or a user holding any of the permissions. */
        public boolean can(String... any) { return ApiStub.can(user(), any); }
    }

    // ───── shared checks and lookups for the areas ─────

    static boolean can(JSONObject user, String... any) {
        if ("owner".equals(user.optString("role"))) return true;
        JSONArray perms = user.optJSONArray("permissions");
        for (int i = 0; perms != null && i < perms.length(); i++)
            for (String p : any) if (p.equals(perms.optString(i))) return true;
        return false;
    }

    /** The owner, or a user holding any of the permissions; else 403. */
    static void perm(Req r, String... any) throws Fail {
        if (!r.can(any)) throw new Fail(403, "no permission", "FORBIDDEN");
    }

    static void owner(Req r) throws Fail {
        if (!r.isOwner()) throw new Fail(403, "owner only", "FORBIDDEN");
    }

    /** The shop's row of a table by id; 404 "<what> not found" when there is none. */
    static JSONObject row(Req r, String table, long id, String what) throws Fail {
        JSONObject o = id > 0 ? r.store.find(r.shopId(), table, id) : null;
        if (o == null) throw new Fail(404, what + " not found", "NOT_FOUND");
        return o;
    }

    /** The shop's rows of a table whose key field holds id, in stored order. */
    static List<JSONObject> rowsWhere(Req r, String table, String key, long id) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : r.store.rows(r.shopId(), table)) if (o.optLong(key) == id) out.add(o);
        return out;
    }

    private static ApiStub running;

    public final Store store = new Store();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Integer> flags = new HashMap<>();
    private HttpServer server;

    /** Starts the stand-in once per JVM and points the app's hosts at it. */
    public static synchronized ApiStub start() throws Exception {
        if (running != null) {
            // Another Robolectric sandbox may have pointed the hosts at its own copy meanwhile.
            Hosts.pointAt(running.server.getAddress().getPort());
            return running;
        }
        ApiStub s = new ApiStub();
        CoreApi.register(s);
        SyncApi.register(s);
        SalesApi.register(s);
        CustomerApi.register(s);
        SupplierApi.register(s);
        ProductApi.register(s);
        MoneyApi.register(s);
        SettingsApi.register(s);
        KitchenApi.register(s);
        ModesApi.register(s);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.server.createContext("/", s::serve);
        s.server.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        }));
        s.server.start();
        Hosts.pointAt(s.server.getAddress().getPort());
        running = s;
        return s;
    }

    public void on(String name, int flag, Handler h) {
        handlers.put(name, h);
        flags.put(name, flag);
    }

    public void on(String name, Handler h) { on(name, 0, h); }

    /** Runs a request through its endpoint (used by sync_push for each queued op). */
    Object call(Req r) throws Exception {
        Handler h = handlers.get(r.name);
        if (h == null) throw new Fail(404, "unknown op " + r.name, "NOT_FOUND");
        return h.handle(r);
    }

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            String[] parts = path.split("/");
            String host = parts.length > 1 ? parts[1] : "";
            String last = parts[parts.length - 1];
            String name = last.endsWith(".php") ? last.substring(0, last.length() - 4) : last;
            Req r = new Req(ex.getRequestMethod(), host, name, store);
            parseQuery(ex.getRequestURI().getRawQuery(), r.query);
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
            parseBody(readAll(ex.getRequestBody()), r.headers.getOrDefault("content-type", ""), r);
            Handler h = handlers.get(name);
            if (h == null) { send(ex, 404, envelopeError("unknown endpoint " + name, "NOT_FOUND")); return; }
            int f = flags.get(name);
            String auth = r.headers.getOrDefault("authorization", "");
            r.session = store.session(auth.startsWith("Bearer ") ? auth.substring(7).trim() : null);
            if ((f & PUBLIC) == 0) {
                if (r.session == null) { send(ex, 401, envelopeError("session expired", "UNAUTHORIZED")); return; }
                if ((f & UNPAID_OK) == 0 && !store.isPaid(r.session.shopId)) {
                    send(ex, 403, envelopeError("subscription expired", "SUBSCRIPTION_EXPIRED"));
                    return;
                }
            }
            Object out;
            synchronized (store) { out = h.handle(r); }

            if (out instanceof Raw) {
                Raw raw = (Raw) out;
                ex.getResponseHeaders().set("Content-Type", raw.type);
                if (raw.location != null) ex.getResponseHeaders().set("Location", raw.location);
                if (raw.fileName != null)
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + raw.fileName + "\"");
                sendBytes(ex, raw.status, raw.bytes);
                return;
            }
            JSONObject env = new JSONObject().put("ok", true);
            env.put("data", out == null ? new JSONObject() : out);
            send(ex, 200, env);
        } catch (Fail fail) {
            sendQuietly(ex, fail.status, envelopeError(fail.getMessage(), fail.code));
        } catch (Throwable t) {
            t.printStackTrace();
            sendQuietly(ex, 500, envelopeError(String.valueOf(t), "SERVER_ERROR"));
        }
    }

    /** The error envelope {ok:false, error, code}. */
    static JSONObject envelopeError(String error, String code) {
        JSONObject j = new JSONObject();
        try { j.put("ok", false).put("error", error).put("code", code); } catch (Exception ignore) {}
        return j;
    }

    private static void sendQuietly(HttpExchange ex, int status, JSONObject body) {
        try { send(ex, status, body); } catch (Exception ignore) {}
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        sendBytes(ex, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, byte[] bytes) throws Exception {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    /** Adds one text file to a zip archive. */
    static void zipText(ZipOutputStream z, String name, String text) throws Exception {
        z.putNextEntry(new ZipEntry(name));
        z.write(text.getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
    }

    /** An .xlsx workbook: one worksheet per entry (name → its worksheet XML), in order. */
    static byte[] workbook(Map<String, String> sheets) throws Exception {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
        String rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
        StringBuilder types = new StringBuilder(head + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>");
        StringBuilder book = new StringBuilder(head + "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
                + "xmlns:r=\"" + rel + "\"><sheets>");
        StringBuilder rels = new StringBuilder(head + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            int n = 0;
            for (Map.Entry<String, String> e : sheets.entrySet()) {
                n++;
                types.append("<Override PartName=\"/xl/worksheets/sheet").append(n)
                        .append(".xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>");
                book.append("<sheet name=\"").append(e.getKey()).append("\" sheetId=\"").append(n).append("\" r:id=\"rId").append(n).append("\"/>");
                rels.append("<Relationship Id=\"rId").append(n).append("\" Type=\"").append(rel).append("/worksheet\" Target=\"worksheets/sheet")
                        .append(n).append(".xml\"/>");
                zipText(z, "xl/worksheets/sheet" + n + ".xml", e.getValue());
            }
            zipText(z, "[Content_Types].xml", types.append("</Types>").toString());
            zipText(z, "_rels/.rels", head + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                    + "<Relationship Id=\"rId1\" Type=\"" + rel + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>");
            zipText(z, "xl/workbook.xml", book.append("</sheets></workbook>").toString());
            zipText(z, "xl/_rels/workbook.xml.rels", rels.append("</Relationships>").toString());
        }
        return bo.toByteArray();
    }

    static void parseQuery(String raw, Map<String, String> into) throws Exception {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void parseBody(byte[] bytes, String type, Req r) throws Exception {
        if (bytes.length == 0) return;
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            Map<String, String> form = new HashMap<>();
            parseQuery(text, form);
            for (Map.Entry<String, String> e : form.entrySet()) r.body.put(e.getKey(), e.getValue());
        } else if (type.startsWith("multipart/form-data")) {
            parseMultipart(bytes, type.substring(type.indexOf("boundary=") + 9), r);
        } else {
            String t = text.trim();
            if (t.startsWith("{")) r.body = new JSONObject(t);
            else if (t.startsWith("[")) r.body = new JSONObject().put("value", new JSONArray(t));
        }
    }

    /** Text parts become body fields; a part with a filename becomes a file (its bytes kept as sent). */
    private static void parseMultipart(byte[] bytes, String boundary, Req r) throws Exception {
        String latin = new String(bytes, StandardCharsets.ISO_8859_1);
        String sep = "--" + boundary;
        int pos = latin.indexOf(sep);
        while (pos >= 0) {
            int start = pos + sep.length();
            if (latin.startsWith("--", start)) break;
            int headEnd = latin.indexOf("\r\n\r\n", start);
            int next = latin.indexOf("\r\n" + sep, headEnd);
            if (headEnd < 0 || next < 0) break;
            String head = latin.substring(start, headEnd);
            byte[] content = latin.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            String name = attr(head, "name");
            String file = attr(head, "filename");
            if (file != null) {
                r.files.put(name, content);
                r.body.put(name + "_filename", file);
            } else if (name != null) {
                r.body.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String attr(String head, String key) {
        String k = " " + key + "=\"";
        int i = head.indexOf(k);
        if (i < 0) {
            k = ";" + key + "=\"";
            i = head.indexOf(k);
        }
        if (i < 0) return null;
        int s = i + k.length();
        return head.substring(s, head.indexOf('"', s));
    }

    /** Copies the listed keys that the body carries onto a row. */
    public static JSONObject copy(JSONObject from, JSONObject into, String... keys) throws Exception {
        for (String k : keys) if (from.has(k)) into.put(k, from.get(k));
        return into;
    }

    /** Copies every body key except the listed ones. */
    public static JSONObject copyAllBut(JSONObject from, JSONObject into, String... skip) throws Exception {
        java.util.Set<String> s = new java.util.HashSet<>(java.util.Arrays.asList(skip));
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!s.contains(k)) into.put(k, from.get(k));
        }
        return into;
    }
}
