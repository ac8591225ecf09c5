/*
 * API stand-in, settings, notifications, approvals, today's collection, backup/restore, demo data and devices.
 * Settings live on the shop row (CoreApi.newShop), so bootstrap and sync_pull hand back what is saved here.
 * Approvals: a staff member's refund (sale_refund, served by the sales area, which asks holdRefund
 * first) is held as a pending approval and answered 403 APPROVAL_REQUIRED; the owner's approval then runs it.
 * Devices are the sessions of the shop's users; CoreApi's sign-ins record the device name they send (noteDevice).
 * Order alerts (alerts.php): the shop's "alerts" rows {message, ticket_id, table_no?, seen}, e.g. a web-menu
 * order; listed while unseen, marked seen one by one or all at once.
 */
package com.talvivia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static com.talvivia.stub.ApiStub.PUBLIC;
import static com.talvivia.stub.ApiStub.UNPAID_OK;

final class SettingsApi {
    private SettingsApi() {}

    static final long MAX_LOGO = 2 * 1024 * 1024;
    /** Shop-row keys a restore never writes: identity, ownership, the subscription and the demo and locked modes. */
    static final String[] PROTECTED = {"id", "owner_id", "subscription_ends_at", "plan_name", "status", "created_at",
            "is_demo", "demo_mode", "locked_mode"};
    static void register(ApiStub s) {
        s.on("profile_save", SettingsApi::profileSave);
        s.on("shop_logo", SettingsApi::logoUpload);
        s.on("logo_upload", SettingsApi::logoUpload);
        s.on("logo_file", PUBLIC, SettingsApi::logoFile);
        s.on("payment_methods_save", SettingsApi::paymentMethodsSave);
        s.on("tax_config_save", SettingsApi::taxConfigSave);
        s.on("points_config_save", SettingsApi::pointsConfigSave);
        s.on("sales_system_save", SettingsApi::salesSystemSave);
        s.on("restaurant_save", SettingsApi::restaurantSave);
        s.on("demo", SettingsApi::demo);
        s.on("backup", SettingsApi::backup);
        s.on("restore", SettingsApi::restore);
        s.on("notifications", UNPAID_OK, SettingsApi::notifications);
        s.on("notifications_read", UNPAID_OK, SettingsApi::notificationsRead);
        s.on("alerts", UNPAID_OK, SettingsApi::alerts);
        s.on("approvals", SettingsApi::approvals);
        s.on("devices", SettingsApi::devices);
        s.on("today_collection", SettingsApi::todayCollection);
    }

    // ───── profile, logo ─────

    static JSONObject profileSave(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        String name = r.str("name").trim();
        if (name.isEmpty()) throw new ApiStub.Fail("shop name is required");
        JSONObject shop = r.shop().put("name", name).put("mobile", r.str("mobile").trim())
                .put("address", r.str("address").trim()).put("category", r.str("category").trim());
        return new JSONObject().put("shop", shop);
    }

    /** Stores the uploaded logo and points the shop's logo_url at the address that serves it back. */
    static JSONObject logoUpload(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        byte[] img = r.files.get("logo");
        if (img == null || img.length == 0) throw new ApiStub.Fail("no logo file");
        if (img.length > MAX_LOGO) throw new ApiStub.Fail(413, "logo is larger than 2 MB", "TOO_LARGE");
        String type = imageType(img);
        if (type == null) throw new ApiStub.Fail("logo must be a JPEG, PNG, GIF or WebP image");
        JSONObject f = r.store.insert(r.shopId(), "logo_files", new JSONObject().put("type", type)
                .put("data", Base64.getEncoder().encodeToString(img)));
        String url = "https://pos-api.example/api/logo_file.php?shop=" + r.shopId() + "&id=" + f.getLong("id");
        r.shop().put("logo_url", url);
        return new JSONObject().put("logo_url", url);
    }

    static Object logoFile(ApiStub.Req r) throws Exception {
        JSONObject f = r.store.find(r.num("shop"), "logo_files", r.num("id"));
        if (f == null) throw new ApiStub.Fail(404, "no such file", "NOT_FOUND");
        return new ApiStub.Raw(200, f.getString("type"), Base64.getDecoder().decode(f.getString("data")), null);
    }

    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E') return "image/webp";
        return null;
    }

    // ───── sales settings ─────

    static JSONObject paymentMethodsSave(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        JSONArray in = r.body.optJSONArray("methods"), out = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (int i = 0; in != null && i < in.length(); i++) {
            String m = in.optString(i, "").trim();
            if (m.isEmpty() || seen.contains(m)) continue;
            if (m.length() > 30) throw new ApiStub.Fail("payment method names are at most 30 characters");
            seen.add(m);
            out.put(m);
        }
        if (seen.isEmpty()) throw new ApiStub.Fail("at least one payment method is required");
        if (seen.size() > 8) throw new ApiStub.Fail("at most 8 payment methods");
        r.shop().put("payment_methods", out);
        return new JSONObject().put("payment_methods", out);
    }

    static JSONObject taxConfigSave(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        String mode = r.str("mode");
        double v = r.dbl("value");
        if (!"percent".equals(mode) && !"amount".equals(mode)) throw new ApiStub.Fail("mode must be percent or amount");
        if (v < 0 || ("percent".equals(mode) && v > 100)) throw new ApiStub.Fail("tax value out of range");
        JSONObject tc = new JSONObject().put("enabled", r.body.optBoolean("enabled", false)).put("mode", mode).put("value", v);
        r.shop().put("tax_config", tc);
        return new JSONObject().put("tax_config", tc);
    }

    static JSONObject pointsConfigSave(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        String mode = r.str("earn_mode");
        if (!"percent".equals(mode) && !"per_amount".equals(mode)) throw new ApiStub.Fail("earn_mode must be percent or per_amount");
        if (r.dbl("redeem_rate") <= 0) throw new ApiStub.Fail("redeem rate must be above 0");
        if (r.dbl("earn_percent") < 0 || r.num("earn_per_amount") < 0 || r.num("earn_points") < 0)
            throw new ApiStub.Fail("earn values cannot be negative");
        JSONObject pc = new JSONObject().put("enabled", r.body.optBoolean("enabled", false)).put("earn_mode", mode)
                .put("earn_percent", r.dbl("earn_percent")).put("earn_per_amount", r.num("earn_per_amount"))
                .put("earn_points", r.num("earn_points")).put("redeem_rate", r.dbl("redeem_rate"));
        r.shop().put("points_config", pc);
        return new JSONObject().put("points_config", pc);
    }

    static JSONObject salesSystemSave(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        String mode = r.str("mode");
        if (!"each".equals(mode) && !"weight".equals(mode)) throw new ApiStub.Fail("mode must be each or weight");
        r.shop().put("sales_system", mode);
        return new JSONObject().put("sales_system", mode);
    }

    /** restaurant_tables arrives as the text of a JSON array. */
    static JSONObject restaurantSave(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        JSONArray in;
        try { in = new JSONArray(r.str("restaurant_tables")); } catch (Exception e) { throw new ApiStub.Fail("restaurant_tables must be a JSON array"); }
        JSONArray tables = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < in.length(); i++) {
            String t = in.optString(i, "").trim();
            if (!t.isEmpty() && !seen.contains(t)) { seen.add(t); tables.put(t); }
        }
        JSONObject rs = r.shop().optJSONObject("restaurant");
        if (rs == null) rs = new JSONObject().put("enabled", false).put("menu_url", "");
        r.shop().put("restaurant", rs.put("tables", tables));
        return new JSONObject().put("restaurant", rs);
    }

    // ───── demo data ─────

    static final String[][] DEMO_PRODUCTS = {
            {"Miniket Rice 5kg", "320", "360"}, {"Red Lentils 1kg", "105", "120"}, {"Soybean Oil 1L", "165", "180"},
            {"Sugar 1kg", "120", "135"}, {"Black Tea 400g", "190", "220"}};
    static final String[][] DEMO_PEOPLE = {{"Rahim Uddin", "01700000001"}, {"Karim Mia", "01700000002"},
            {"Salma Begum", "01700000003"}, {"Fresh Foods Ltd", "01800000001"}, {"City Traders", "01800000002"}};

    static Object demo(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        long shop = r.shopId();
        String category = r.shop().optString("category", "");
        if ("GET".equals(r.method)) {
            JSONObject counts = demoCounts(r.store, shop);
            boolean added = anyDemo(counts);
            return new JSONObject().put("added", added).put("added_at", added ? r.shop().optString("demo_added_at", "") : "")
                    .put("category", category).put("counts", counts);
        }
        String action = r.str("action");
        if ("add".equals(action)) {
            if (anyDemo(demoCounts(r.store, shop))) throw new ApiStub.Fail(409, "demo data is already added", "DEMO_EXISTS");
            for (int i = 0; i < DEMO_PRODUCTS.length; i++) {
                String[] p = DEMO_PRODUCTS[i];
                r.store.insert(shop, "products", new JSONObject().put("name", p[0]).put("sku", "DEMO-" + (i + 1))
                        .put("category", category).put("purchase_price", Double.parseDouble(p[1])).put("sale_price", Double.parseDouble(p[2]))
                        .put("stock", 20 + 5 * i).put("low_stock_threshold", 5).put("reorder_level", 5).put("expiry_date", "")
                        .put("warranty_months", 0).put("image_url", "").put("archived", false).put("demo", true));
            }
            for (int i = 0; i < 3; i++)
                r.store.insert(shop, "customers", new JSONObject().put("name", DEMO_PEOPLE[i][0]).put("mobile", DEMO_PEOPLE[i][1])
                        .put("address", "").put("balance", 0).put("points_balance", 0).put("archived", false).put("demo", true));
            for (int i = 3; i < 5; i++)
                r.store.insert(shop, "suppliers", new JSONObject().put("name", DEMO_PEOPLE[i][0]).put("mobile", DEMO_PEOPLE[i][1])
                        .put("address", "").put("balance", 0).put("demo", true));
            r.shop().put("demo_added_at", Store.now());
            JSONObject counts = demoCounts(r.store, shop);
            return new JSONObject().put("message", "Demo data added").put("counts", counts).put("category", category);
        }
        if ("remove".equals(action)) {
            JSONObject removed = new JSONObject().put("products", 0).put("customers", 0).put("suppliers", 0);
            JSONArray skipped = new JSONArray();
            for (String table : new String[]{"products", "customers", "suppliers"}) {
                for (JSONObject row : new ArrayList<>(r.store.rows(shop, table))) {
                    if (!row.optBoolean("demo", false)) continue;
                    String why = inUse(r.store, shop, table, row);
                    if (why != null) { skipped.put(row.optString("name") + " (" + why + ")"); continue; }
                    r.store.remove(shop, table, row.getLong("id"));
                    if ("products".equals(table)) r.store.rows(shop, "variants").removeIf(v -> v.optLong("product_id") == row.optLong("id"));
                    removed.put(table, removed.getInt(table) + 1);
                }
            }
            if (skipped.length() == 0) r.shop().remove("demo_added_at");
            return new JSONObject().put("message", "Demo data removed").put("counts", demoCounts(r.store, shop))
                    .put("removed", removed).put("category", category).put("skipped", skipped);
        }
        throw new ApiStub.Fail("action must be add or remove");
    }

    static JSONObject demoCounts(Store st, long shop) throws Exception {
        JSONObject c = new JSONObject();
        for (String t : new String[]{"products", "customers", "suppliers"}) {
            int n = 0;
            for (JSONObject row : st.rows(shop, t)) if (row.optBoolean("demo", false)) n++;
            c.put(t, n);
        }
        return c;
    }

    static boolean anyDemo(JSONObject counts) throws Exception {
        return counts.getInt("products") + counts.getInt("customers") + counts.getInt("suppliers") > 0;
    }

    /** Why a demo row must stay: it is on a sale or purchase, or carries a balance; null when free to remove. */
    static String inUse(Store st, long shop, String table, JSONObject row) {
        long id = row.optLong("id");
        if (Math.abs(row.optDouble("balance", 0)) > 0.005) return "has a balance";
        String key = "products".equals(table) ? "product_id" : "customers".equals(table) ? "customer_id" : "supplier_id";
        for (String t : new String[]{"sales", "purchases"}) {
            for (JSONObject doc : st.rows(shop, t)) {
                if (doc.optLong(key) == id) return "used in " + t;
                JSONArray items = doc.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++)
                    if (items.optJSONObject(i) != null && items.optJSONObject(i).optLong(key) == id) return "used in " + t;
            }
        }
        return null;
    }

    // ───── backup, restore ─────

    /** The names of every table the store holds for a shop, but its backups. */
    static TreeSet<String> tableNames(Store st, long shop) {
        TreeSet<String> names = st.tableNames(shop);
        names.remove("backups");
        return names;
    }

    static byte[] archive(Store st, long shop) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        JSONObject shopRow = st.shop(shop);
        JSONArray users = new JSONArray();
        for (JSONObject u : st.users()) if (u.optLong("shop_id") == shop) users.put(CoreApi.publicUser(u));
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            ApiStub.zipText(z, "manifest.json", new JSONObject().put("format", "talvivia-backup").put("version", 1)
                    .put("shop_id", shop).put("shop_name", shopRow.optString("name")).put("created_at", Store.now()).toString());
            ApiStub.zipText(z, "shop.json", shopRow.toString());
            ApiStub.zipText(z, "users.json", users.toString());
            for (String t : tableNames(st, shop)) ApiStub.zipText(z, "tables/" + t + ".json", Store.array(st.rows(shop, t)).toString());
        }
        return bo.toByteArray();
    }

    static String stamp() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")); }

    static Object backup(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        return new ApiStub.Raw(200, "application/zip", archive(r.store, r.shopId()), "talvivia-backup-" + r.shopId() + "-" + stamp() + ".zip");
    }

    /** Reads a backup back: every table and the shop's settings become what the archive holds. */
    static JSONObject restore(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        byte[] zip = r.files.get("file");
        if (zip == null || zip.length == 0) throw new ApiStub.Fail("no backup file");
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; )
                entries.put(e.getName(), new String(ApiStub.readAll(z), StandardCharsets.UTF_8));
        } catch (Exception e) { throw new ApiStub.Fail("the file is not a zip archive"); }
        JSONObject manifest;
        try { manifest = new JSONObject(entries.get("manifest.json")); } catch (Exception e) { manifest = new JSONObject(); }
        if (!"talvivia-backup".equals(manifest.optString("format"))) throw new ApiStub.Fail("not a Talvivia backup");
        long shop = r.shopId();
        String pre = "pre-restore-" + stamp() + ".zip";
        r.store.insert(shop, "backups", new JSONObject().put("name", pre)
                .put("data", Base64.getEncoder().encodeToString(archive(r.store, shop))));
        JSONObject counts = new JSONObject();
        TreeSet<String> current = tableNames(r.store, shop);
        for (Map.Entry<String, String> e : entries.entrySet()) {
            if (!e.getKey().startsWith("tables/") || !e.getKey().endsWith(".json")) continue;
            String t = e.getKey().substring(7, e.getKey().length() - 5);
            if ("backups".equals(t)) continue;
            JSONArray rows = new JSONArray(e.getValue());
            List<JSONObject> live = r.store.rows(shop, t);
            live.clear();
            for (int i = 0; i < rows.length(); i++) live.add(rows.getJSONObject(i));
            counts.put(t, rows.length());
            current.remove(t);
        }
        for (String t : current) r.store.rows(shop, t).clear();
        if (entries.containsKey("shop.json")) {
            JSONObject saved = new JSONObject(entries.get("shop.json"));
            ApiStub.copyAllBut(saved, r.shop(), PROTECTED);
        }
        int skippedUsers = 0;
        JSONArray users = entries.containsKey("users.json") ? new JSONArray(entries.get("users.json")) : new JSONArray();
        for (int i = 0; i < users.length(); i++) if (r.store.user(users.getJSONObject(i).optLong("id")) == null) skippedUsers++;
        return new JSONObject().put("message", "Backup restored").put("counts", counts)
                .put("skipped_users", skippedUsers).put("pre_backup", pre);
    }

    // ───── notifications ─────

    /** Adds a notification for the shop unless one with this key exists. */
    static void notify(Store st, long shop, String key, String icon, String text, String level) throws Exception {
        for (JSONObject n : st.rows(shop, "notifications")) if (key.equals(n.optString("key"))) return;
        st.insert(shop, "notifications", new JSONObject().put("key", key).put("icon", icon).put("text", text)
                .put("level", level).put("read", false));
    }

    /** Low stock raises a notification; once restocked it goes away so the next drop notifies again. */
    static void refreshStockNotes(Store st, long shop) throws Exception {
        for (JSONObject p : st.rows(shop, "products")) {
            String key = "low_stock:" + p.optLong("id");
            boolean low = !p.optBoolean("archived", false) && Figures.lowStock(p);
            if (low) notify(st, shop, key, "📦", "Low stock: " + p.optString("name") + " (" + Figures.qty(p.optDouble("stock", 0)) + " left)", "warning");
            else st.rows(shop, "notifications").removeIf(n -> key.equals(n.optString("key")));
        }
    }

    static JSONObject notifications(ApiStub.Req r) throws Exception {
        refreshStockNotes(r.store, r.shopId());
        List<JSONObject> rows = new ArrayList<>(r.store.rows(r.shopId(), "notifications"));
        rows.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        return new JSONObject().put("unread", CoreApi.unread(r)).put("items", Store.array(rows));
    }

    /** {key} marks one read, {} marks all. */
    static JSONObject notificationsRead(ApiStub.Req r) throws Exception {
        String key = r.str("key");
        boolean found = key.isEmpty();
        for (JSONObject n : r.store.rows(r.shopId(), "notifications")) {
            if (key.isEmpty() || key.equals(n.optString("key"))) { n.put("read", true); found = true; }
        }
        if (!found) throw new ApiStub.Fail(404, "no such notification", "NOT_FOUND");
        return new JSONObject().put("unread", CoreApi.unread(r));
    }

    // ───── order alerts ─────

    /** The shop's unseen order alerts, newest first, as alerts.php and bootstrap hand them out. */
    static JSONArray openAlerts(Store st, long shop) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject a : st.rows(shop, "alerts")) if (!a.optBoolean("seen", false)) rows.add(a);
        rows.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        JSONArray items = new JSONArray();
        for (JSONObject a : rows) {
            long ticketId = a.optLong("ticket_id", 0);
            String table = Figures.str(a, "table_no");
            JSONObject t = ticketId > 0 ? st.find(shop, "tickets", ticketId) : null;
            if (table.isEmpty() && t != null) table = Figures.str(t, "table_no");
            items.put(new JSONObject().put("id", a.getLong("id")).put("message", Figures.str(a, "message"))
                    .put("ticket_id", ticketId).put("table_no", table).put("created_at", Figures.str(a, "created_at")));
        }
        return items;
    }

    /** GET lists the unseen alerts; POST {id} marks one seen (the user tapped it), {all: true} marks all. */
    static JSONObject alerts(ApiStub.Req r) throws Exception {
        if ("POST".equals(r.method)) {
            boolean all = r.body.optBoolean("all", false);
            boolean found = all;
            for (JSONObject a : r.store.rows(r.shopId(), "alerts"))
                if (all || a.optLong("id") == r.num("id")) { a.put("seen", true); found = true; }
            if (!found) throw new ApiStub.Fail(404, "no such alert", "NOT_FOUND");
            return null;
        }
        return new JSONObject().put("items", openAlerts(r.store, r.shopId()));
    }

    // ───── approvals ─────

    /**
     * A refund by staff is held for the owner: stored as a pending approval and answered 403
     * APPROVAL_REQUIRED. SalesApi.saleRefund asks this once it has checked the refunds permission and
     * the sale (found, not cancelled); the owner's own refunds go straight through.
     */
    static void holdRefund(ApiStub.Req r, JSONObject sale) throws Exception {
        if (r.isOwner()) return;
        double amount = 0;
        JSONArray want = r.body.optJSONArray("items"), items = sale.optJSONArray("items");
        for (int i = 0; want != null && i < want.length(); i++)
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject it = items.optJSONObject(j), w = want.optJSONObject(i);
                if (it != null && w != null && it.optLong("id") == w.optLong("sale_item_id")) amount += w.optDouble("qty", 0) * it.optDouble("price", 0);
            }
        JSONObject a = r.store.insert(r.shopId(), "approvals", new JSONObject().put("type", "refund").put("ref_id", sale.optLong("id"))
                .put("amount", amount).put("requested_by", r.session.userId).put("requested_by_name", r.userName())
                .put("reason", r.str("reason")).put("status", "pending").put("request", new JSONObject(r.body.toString())));
        notify(r.store, r.shopId(), "approval:" + a.getLong("id"), "✅", "Approval needed: refund on sale #"
                + sale.optLong("memo_no", sale.optLong("id")) + " by " + r.userName(), "warning");
        throw new ApiStub.Fail(403, "owner approval required", "APPROVAL_REQUIRED");
    }

    static JSONObject approvals(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        List<JSONObject> rows = r.store.rows(r.shopId(), "approvals");
        String action = r.str("action");
        if ("pending_count".equals(action)) {
            int n = 0;
            for (JSONObject a : rows) if ("pending".equals(a.optString("status"))) n++;
            return new JSONObject().put("count", n);
        }
        if ("list".equals(action)) {
            String status = r.str("status");
            JSONArray out = new JSONArray();
            for (JSONObject a : rows)
                if (status.isEmpty() || status.equals(a.optString("status"))) out.put(ApiStub.copyAllBut(a, new JSONObject(), "request"));
            return new JSONObject().put("approvals", out);
        }
        if ("decide".equals(action) && "POST".equals(r.method)) {
            JSONObject a = r.store.find(r.shopId(), "approvals", r.num("id"));
            if (a == null) throw new ApiStub.Fail(404, "no such approval", "NOT_FOUND");
            if (!"pending".equals(a.optString("status"))) throw new ApiStub.Fail(409, "already decided", "DECIDED");
            String decision = r.str("decision");
            if (!"approved".equals(decision) && !"rejected".equals(decision)) throw new ApiStub.Fail("decision must be approved or rejected");
            if ("approved".equals(decision)) {
                // The held refund runs now, as the staff member who asked for it.
                ApiStub.Req run = new ApiStub.Req("POST", r.host, "sale_refund", r.store);
                run.session = new Store.Session(r.session.token, a.getLong("requested_by"), r.shopId());
                run.body = new JSONObject(a.getJSONObject("request").toString());
                SalesApi.refund(run);
            }
            a.put("status", decision).put("decided_at", Store.now()).put("decided_by", r.session.userId);
            return null;
        }
        throw new ApiStub.Fail("unknown approvals action");
    }

    // ───── devices ─────

    /** A sign-in's new session (CoreApi.signIn) keeps the device name sent by login and register, else the caller's. */
    static void noteDevice(ApiStub.Req r, String token) throws Exception {
        String name = r.str("device_name");
        JSONObject mine = r.session == null ? null : device(r.store, r.session.token);
        if (name.isEmpty() && mine != null) name = mine.optString("device_name");
        r.store.insert(0, "devices", new JSONObject().put("token", token).put("device_name", name).put("last_seen", Store.now()));
    }

    static JSONObject device(Store st, String token) {
        for (JSONObject d : st.rows(0, "devices")) if (token.equals(d.optString("token"))) return d;
        return null;
    }

    /** The caller's session was seen now. */
    static void seen(ApiStub.Req r) throws Exception {
        if (r.session == null) return;
        JSONObject d = device(r.store, r.session.token);
        if (d == null) d = r.store.insert(0, "devices", new JSONObject().put("token", r.session.token).put("device_name", ""));
        d.put("last_seen", Store.now());
    }

    static JSONObject devices(ApiStub.Req r) throws Exception {
        ApiStub.owner(r);
        seen(r);
        List<JSONObject> mine = new ArrayList<>();
        for (Store.Session s : new ArrayList<>(r.store.sessions.values())) {
            if (s.shopId != r.shopId()) continue;
            JSONObject d = device(r.store, s.token);
            if (d == null) d = r.store.insert(0, "devices", new JSONObject().put("token", s.token).put("device_name", "").put("last_seen", ""));
            mine.add(d);
        }
        if ("logout".equals(r.str("action"))) {
            if (!"POST".equals(r.method)) throw new ApiStub.Fail(405, "POST only", "METHOD");
            for (JSONObject d : mine) {
                if (d.optLong("id") != r.num("id")) continue;
                r.store.endSession(d.getString("token"));
                r.store.remove(0, "devices", d.getLong("id"));
                return new JSONObject().put("id", d.getLong("id"));
            }
            throw new ApiStub.Fail(404, "no such device", "NOT_FOUND");
        }
        mine.sort((a, b) -> b.optString("last_seen").compareTo(a.optString("last_seen")));
        JSONArray items = new JSONArray();
        for (JSONObject d : mine) items.put(ApiStub.copy(d, new JSONObject(), "id", "device_name", "last_seen"));
        return new JSONObject().put("items", items);
    }

    // ───── today's collection ─────

    /** Money in today, from today's live sales (amounts paid at the sale) and customers' due payments. */
    static JSONObject todayCollection(ApiStub.Req r) throws Exception {
        if (!r.can("ledger")) throw new ApiStub.Fail(403, "no permission to view the collection", "FORBIDDEN");
        long shop = r.shopId();
        Map<String, Double> byMethod = new LinkedHashMap<>();
        JSONArray cashSales = new JSONArray(), payments = new JSONArray();
        double cashSalesTotal = 0, dueTotal = 0;
        for (JSONObject s : r.store.rows(shop, "sales")) {
            if (!Figures.live(s) || !Figures.isToday(s, "sale_date")) continue;
            dueTotal += s.optDouble("due", 0);
            double paid = s.optDouble("paid", 0);
            if (paid <= 0) continue;
            String method = s.optString("payment_method", "");
            byMethod.merge(method.isEmpty() ? "নগদ" : method, paid, Double::sum);
            if (!Figures.isCash(method)) continue;
            JSONObject c = s.optLong("customer_id") > 0 ? r.store.find(shop, "customers", s.optLong("customer_id")) : null;
            cashSales.put(new JSONObject().put("sale_id", s.optLong("id")).put("memo_no", s.optLong("memo_no", 0))
                    .put("time", Figures.hhmm(s, "created_at")).put("customer_name", c == null ? s.optString("customer_name", "") : c.optString("name"))
                    .put("amount", paid));
            cashSalesTotal += paid;
        }
        for (JSONObject p : r.store.rows(shop, "customer_payments")) {
            if (!Figures.isToday(p, "payment_date")) continue;
            String method = p.optString("method", "");
            byMethod.merge(method.isEmpty() ? "নগদ" : method, p.optDouble("amount", 0), Double::sum);
            JSONObject c = r.store.find(shop, "customers", p.optLong("customer_id"));
            payments.put(new JSONObject().put("id", p.optLong("id")).put("customer_id", p.optLong("customer_id"))
                    .put("customer_name", c == null ? "" : c.optString("name")).put("amount", p.optDouble("amount", 0))
                    .put("method", method).put("time", Figures.hhmm(p, "created_at")).put("created_at", p.optString("created_at", "")));
        }
        double cash = 0, all = 0;
        JSONArray methods = new JSONArray();
        for (Map.Entry<String, Double> e : byMethod.entrySet()) {
            methods.put(new JSONObject().put("method", e.getKey()).put("amount", e.getValue()));
            all += e.getValue();
            if (Figures.isCash(e.getKey())) cash += e.getValue();
        }
        return new JSONObject().put("date", Store.today()).put("total_cash", cash).put("total_all", all)
                .put("count", payments.length()).put("by_method", methods).put("payments", payments)
                .put("cash_sales", cashSales).put("cash_sales_total", cashSalesTotal).put("due_total", dueTotal)
                .put("cash_sales_count", cashSales.length());
    }
}
