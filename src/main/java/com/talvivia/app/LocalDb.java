/*
 * Keeps a per-device SQLite copy of the shop catalog, plus the queues and caches that let the app
 * sell and record work while offline. One process-wide instance, obtained through get, serializes
 * every public call on its own monitor. replaceCatalog rebuilds products, variants, customers and
 * several meta snapshots from a server pull, while the insert and upsert helpers patch single rows
 * between pulls, using negative ids for rows not yet known to the server. Offline actions are
 * queued in outbox under a random client_ref; sale_create ops share that ref with a local_sales
 * row, which is how sync and discard reach the matching receipt. Tickets, cached responses and
 * rider lists have their own stores.
 */
package com.talvivia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single local SQLite store shared by a shop device. Holds:
 *  - catalog mirror  (products, variants, customers)
 *  - outbox          (ops queued for the server)
 *  - local_sales     (locally recorded sales)
 *  - resp_cache      (cached JSON responses)
 *  - local_tickets   (locally stored tickets)
 */
public class LocalDb extends SQLiteOpenHelper {

    private static final String DB_NAME = "talvivia_local.db";
    /**
     * Raising this number runs onUpgrade on existing installs. A schema change must be added both
     * to onCreate and as a new oldV step in onUpgrade, or fresh and upgraded devices will end up
     * with different tables.
     */
    private static final int DB_VERSION = 8;

    /**
     * Shared by every caller; it is created lazily and never replaced or closed by this class.
     */
    private static LocalDb instance;

    public static synchronized LocalDb get(Context ctx) {
        // Only the application context is kept, so the singleton never holds on to a short-lived
        // Activity context. The first caller's context decides which one is used.
        if (instance == null) instance = new LocalDb(ctx.getApplicationContext());
        return instance;
    }

    private LocalDb(Context ctx) { super(ctx, DB_NAME, null, DB_VERSION); }

    /**
     * Runs only for a database file that does not exist yet. It creates the full current schema at
     * once, so none of the onUpgrade steps run on a fresh install.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT)");
        db.execSQL("CREATE TABLE products(id INTEGER PRIMARY KEY, name TEXT, sku TEXT, category TEXT, purchase_price REAL, sale_price REAL, stock REAL, low_stock_threshold REAL, warranty_months INTEGER, image_url TEXT, sales_system TEXT, expiry_date TEXT, reorder_level REAL)");
        db.execSQL("CREATE TABLE variants(id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT, barcode TEXT, purchase_price REAL, sell_price REAL, stock REAL, active INTEGER)");
        db.execSQL("CREATE TABLE customers(id INTEGER PRIMARY KEY, name TEXT, mobile TEXT, address TEXT, balance REAL, points_balance INTEGER DEFAULT 0, dob TEXT, tier_key TEXT, tier_pct REAL)");
        db.execSQL("CREATE TABLE outbox(id INTEGER PRIMARY KEY AUTOINCREMENT, client_ref TEXT UNIQUE, kind TEXT, payload TEXT, summary TEXT, created_at INTEGER, status TEXT DEFAULT 'pending', error TEXT)");
        // client_ref is UNIQUE, which lets insertLocalSale overwrite an earlier row for the same
        // sale. synced_server_id stays NULL until the server accepts the sale.
        db.execSQL("CREATE TABLE local_sales(id INTEGER PRIMARY KEY AUTOINCREMENT, client_ref TEXT UNIQUE, receipt_json TEXT, total REAL, created_at INTEGER, synced_server_id INTEGER NULL, discarded INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE resp_cache(cache_key TEXT PRIMARY KEY, body TEXT, fetched_at INTEGER)");
        db.execSQL("CREATE TABLE local_tickets(client_uuid TEXT PRIMARY KEY, payload TEXT, server_id INTEGER NULL, sync_state TEXT, updated_at INTEGER)");
    }

    /**
     * Every step is guarded by oldV rather than by equality, so a device several versions behind
     * runs all missing steps in order. For example, from version 5 the steps for 6, 7 and 8 all
     * run. Each statement swallows its own error, such as a duplicate column, so one failure never
     * blocks the later steps.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Non-destructive column/table additions; existing rows are kept.
        if (oldV < 2) { try { db.execSQL("ALTER TABLE customers ADD COLUMN points_balance INTEGER DEFAULT 0"); } catch (Throwable ignored) {} }
        if (oldV < 3) { try { db.execSQL("CREATE TABLE IF NOT EXISTS variants(id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT, barcode TEXT, purchase_price REAL, sell_price REAL, stock REAL, active INTEGER)"); } catch (Throwable ignored) {} }
        if (oldV < 4) { try { db.execSQL("CREATE TABLE IF NOT EXISTS local_tickets(client_uuid TEXT PRIMARY KEY, payload TEXT, server_id INTEGER NULL, sync_state TEXT, updated_at INTEGER)"); } catch (Throwable ignored) {} }
        if (oldV < 5) { try { db.execSQL("ALTER TABLE products ADD COLUMN sales_system TEXT"); } catch (Throwable ignored) {} }
        if (oldV < 6) { try { db.execSQL("ALTER TABLE products ADD COLUMN expiry_date TEXT"); } catch (Throwable ignored) {} }
        if (oldV < 7) { try { db.execSQL("ALTER TABLE products ADD COLUMN reorder_level REAL"); } catch (Throwable ignored) {} }
        // Each ALTER in this step has its own try, so if dob already exists the tier columns are
        // still added.
        if (oldV < 8) {
            // Birthday column + cached reward tier.
            try { db.execSQL("ALTER TABLE customers ADD COLUMN dob TEXT"); } catch (Throwable ignored) {}
            try { db.execSQL("ALTER TABLE customers ADD COLUMN tier_key TEXT"); } catch (Throwable ignored) {}
            try { db.execSQL("ALTER TABLE customers ADD COLUMN tier_pct REAL"); } catch (Throwable ignored) {}
        }
    }

    /* ---------------- meta ---------------- */

    public synchronized void setMeta(String k, String v) {
        // meta is a plain key/value table; CONFLICT_REPLACE turns the insert into an upsert on the
        // key.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // A null value is stored as the empty string, so getMeta later returns "" for that key,
        // not its default.
        cv.put("k", k); cv.put("v", v == null ? "" : v);
        db.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns def only when the key has no row or its value is SQL NULL. A stored empty string
     * comes back as "".
     */
    public synchronized String getMeta(String k, String def) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("meta", new String[]{"v"}, "k=?", new String[]{k}, null, null, null);
        try {
            if (c.moveToFirst()) { String v = c.getString(0); return v == null ? def : v; }
            return def;
        } finally { c.close(); }
    }

    public synchronized JSONObject getMetaJson(String k) {
        String s = getMeta(k, "");
        // Missing keys and empty values both give null without trying to parse.
        if (s == null || s.isEmpty()) return null;
        // Any unparsable value also gives null. For example, replaceCatalog stores the text "null"
        // for a missing subscription, which fails to parse as an object here and so returns null.
        try { return new JSONObject(s); } catch (Throwable t) { return null; }
    }

    public synchronized long getMetaLong(String k, long def) {
        // A missing key reads as "", which fails to parse and yields def. For example, a device
        // that has never pulled gets def for last_pull_at.
        try { return Long.parseLong(getMeta(k, "")); } catch (Throwable t) { return def; }
    }

    /* ---------------- catalog mirror ---------------- */

    /** Replace local catalog mirror. Also records pull time & server time. */
    public synchronized void replaceCatalog(JSONArray products, JSONArray customers,
            JSONObject shop, JSONObject settings, JSONObject sub, JSONArray categories,
            JSONObject stats, String serverTimeIso) {
        // The whole rebuild runs in one transaction. If any insert throws, endTransaction rolls
        // back without setTransactionSuccessful, and the previous mirror, including its meta
        // snapshots, stays intact.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Every product and variant row is wiped first, including rows created locally with
            // negative ids, so after a pull only server data remains.
            db.delete("products", null, null);
            db.delete("variants", null, null);
            if (products != null) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject p = products.optJSONObject(i); if (p == null) continue;
                    ContentValues cv = new ContentValues();
                    // Objects without an id are stored under id 0. Duplicate ids are allowed by
                    // CONFLICT_REPLACE, and the last one in the array wins.
                    cv.put("id", p.optLong("id", 0));
                    cv.put("name", p.optString("name", ""));
                    cv.put("sku", p.optString("sku", ""));
                    cv.put("category", p.optString("category", ""));
                    cv.put("purchase_price", p.optDouble("purchase_price", 0));
                    cv.put("sale_price", p.optDouble("sale_price", 0));
                    // Stock is written as NULL or as a number, depending on what
                    // StockLogic.stockOrNull returns for this object.
                    putStockOrNull(cv, p);
                    cv.put("low_stock_threshold", p.optDouble("low_stock_threshold", 0));
                    cv.put("warranty_months", p.optInt("warranty_months", 0));
                    cv.put("image_url", p.optString("image_url", ""));
                    putSalesSystemOrNull(cv, p);
                    putExpiryOrNull(cv, p);
                    putReorderOrNull(cv, p);
                    db.insertWithOnConflict("products", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    // Variants are read from an array nested inside each product, so no separate
                    // variant list is needed from the server.
                    JSONArray variants = p.optJSONArray("variants");
                    if (variants != null) {
                        for (int j = 0; j < variants.length(); j++) {
                            JSONObject v = variants.optJSONObject(j); if (v == null) continue;
                            ContentValues vcv = new ContentValues();
                            vcv.put("id", v.optLong("id", 0));
                            // The foreign key comes from the parent product object, not the
                            // variant, so variants always attach to the product they were nested
                            // in.
                            vcv.put("product_id", p.optLong("id", 0));
                            // Explicit has/isNull checks make a missing or JSON-null name or
                            // barcode stored as "" rather than the text "null".
                            if (v.has("name") && !v.isNull("name")) vcv.put("name", v.optString("name", ""));
                            else vcv.put("name", "");
                            if (v.has("barcode") && !v.isNull("barcode")) vcv.put("barcode", v.optString("barcode", ""));
                            else vcv.put("barcode", "");
                            vcv.put("purchase_price", v.optDouble("purchase_price", 0));
                            vcv.put("sell_price", v.optDouble("sell_price", 0));
                            putStockOrNull(vcv, v);
                            // Variants with no active flag count as active. variantByBarcode and
                            // activeVariantCount only see rows with active = 1.
                            vcv.put("active", v.optInt("active", 1));
                            db.insertWithOnConflict("variants", null, vcv, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                }
            }
            db.delete("customers", null, null);
            if (customers != null) {
                for (int i = 0; i < customers.length(); i++) {
                    JSONObject c = customers.optJSONObject(i); if (c == null) continue;
                    ContentValues cv = new ContentValues();
                    cv.put("id", c.optLong("id", 0));
                    cv.put("name", c.optString("name", ""));
                    cv.put("mobile", c.optString("mobile", ""));
                    cv.put("address", c.optString("address", ""));
                    cv.put("balance", c.optDouble("balance", 0));
                    cv.put("points_balance", c.optInt("points_balance", 0));
                    // dob + cached reward tier.
                    String dob = c.optString("dob", "");
                    // The text "null" is treated as absent, like a missing key or an empty value,
                    // so the column holds SQL NULL instead of that literal string.
                    if (dob == null || dob.isEmpty() || "null".equals(dob)) cv.putNull("dob");
                    else cv.put("dob", dob);
                    JSONObject tier = c.optJSONObject("tier");
                    // Without a tier object both tier columns are NULL. listCustomers later reads
                    // them back as "regular" and 0.
                    if (tier == null) { cv.putNull("tier_key"); cv.putNull("tier_pct"); }
                    else { cv.put("tier_key", tier.optString("key", "regular")); cv.put("tier_pct", tier.optDouble("pct", 0)); }
                    db.insertWithOnConflict("customers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // The pull time is the device's own clock in milliseconds, readable through
            // getMetaLong. server_time keeps the server's ISO string as given.
            putMetaTx(db, "last_pull_at", String.valueOf(System.currentTimeMillis()));
            putMetaTx(db, "server_time", serverTimeIso == null ? "" : serverTimeIso);
            putMetaTx(db, "shop_json", shop == null ? "" : shop.toString());
            putMetaTx(db, "stats_json", stats == null ? "" : stats.toString());
            putMetaTx(db, "settings_json", settings == null ? "" : settings.toString());
            // The fallbacks differ per key: subscription gets the text "null", categories gets
            // "[]" (which distinctCategories skips), and the rest get "".
            putMetaTx(db, "subscription_json", sub == null ? "null" : sub.toString());
            putMetaTx(db, "categories_json", categories == null ? "[]" : categories.toString());
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    // ----- Offline stock helpers (NULL stock = unlimited) -----
    private static void putStockOrNull(ContentValues cv, JSONObject o) {
        // Only the decision to write a number or NULL is made here. Which JSON values map to null
        // comes entirely from StockLogic.stockOrNull.
        Double s = StockLogic.stockOrNull(o);
        if (s == null) cv.putNull("stock"); else cv.put("stock", s);
    }

    /**
     * NULL stock is copied out as JSONObject.NULL, so readers can tell it apart from a real 0. If
     * the column is missing, the error is swallowed and "stock" is left unset on the object.
     */
    private static void putCursorStock(JSONObject o, Cursor c) {
        try {
            int i = c.getColumnIndexOrThrow("stock");
            if (c.isNull(i)) o.put("stock", JSONObject.NULL);
            else o.put("stock", c.getDouble(i));
        } catch (Throwable ignored) {}
    }

    // ----- Sales-system helpers -----

    /** Store the sales_system extracted from a JSON object, or NULL when none is extracted. */
    private static void putSalesSystemOrNull(ContentValues cv, JSONObject o) {
        // Whatever SalesSystem.extract returns is stored verbatim; a null result becomes SQL NULL.
        String v = SalesSystem.extract(o);
        if (v == null) cv.putNull("sales_system"); else cv.put("sales_system", v);
    }

    /** Read sales_system from a DB cursor into a JSON object as NULL or a string. */
    private static void putCursorSalesSystem(JSONObject o, Cursor c) {
        // Like putCursorStock, a missing column is swallowed and leaves the key unset on the JSON.
        try {
            int i = c.getColumnIndexOrThrow("sales_system");
            if (c.isNull(i)) o.put("sales_system", JSONObject.NULL);
            else o.put("sales_system", c.getString(i));
        } catch (Throwable ignored) {}
    }

    /**
     * Empty, missing and "null" values all become SQL NULL, so the stored column only ever holds a
     * real date string or NULL.
     */
    private static void putExpiryOrNull(ContentValues cv, JSONObject o) {
        String v = o.optString("expiry_date", "");
        if (v == null || v.isEmpty() || "null".equals(v)) cv.putNull("expiry_date");
        else cv.put("expiry_date", v);
    }

    private static void putCursorExpiry(JSONObject o, Cursor c) {
        // Uses getColumnIndex, not the throwing variant, and maps both a missing column and NULL
        // to "", the reverse of putExpiryOrNull's mapping.
        try { int i = c.getColumnIndex("expiry_date"); if (i < 0 || c.isNull(i)) o.put("expiry_date", ""); else o.put("expiry_date", c.getString(i)); }
        catch (Throwable ignored) {}
    }

    private static void putReorderOrNull(ContentValues cv, JSONObject o) {
        // isNull is true for both a missing key and a JSON null, so either one clears the column.
        // A value that is present but not numeric falls back to 0.
        if (o.isNull("reorder_level")) cv.putNull("reorder_level");
        else cv.put("reorder_level", o.optDouble("reorder_level", 0));
    }

    private static void putCursorReorder(JSONObject o, Cursor c) {
        // Unlike expiry, an absent reorder level is returned as JSONObject.NULL, not an empty
        // value.
        try { int i = c.getColumnIndex("reorder_level"); if (i < 0 || c.isNull(i)) o.put("reorder_level", JSONObject.NULL); else o.put("reorder_level", c.getDouble(i)); }
        catch (Throwable ignored) {}
    }

    /**
     * Takes the handle already inside replaceCatalog's transaction, so these meta writes commit or
     * roll back together with the catalog rows.
     */
    private void putMetaTx(SQLiteDatabase db, String k, String v) {
        ContentValues cv = new ContentValues(); cv.put("k", k); cv.put("v", v == null ? "" : v);
        db.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /* ---------------- reads for UI ---------------- */

    public synchronized List<JSONObject> listProducts(String search, String category) {
        List<JSONObject> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Starting from the always-true 1=1 lets each optional filter be appended with AND,
        // whether or not a previous one was added.
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<>();
        // Category is an exact, case-sensitive match, unlike the search text.
        if (category != null && !category.isEmpty()) {
            where.append(" AND category=?"); args.add(category);
        }
        if (search != null && !search.trim().isEmpty()) {
            where.append(" AND (name LIKE ? OR sku LIKE ? OR category LIKE ? OR id IN (SELECT product_id FROM variants WHERE barcode LIKE ? OR name LIKE ?))");
            String pat = "%" + search.trim() + "%";
            // The same %text% pattern fills all five placeholders. For example, search "cola"
            // matches the name "Diet Cola" or a variant barcode containing "cola".
            args.add(pat); args.add(pat); args.add(pat); args.add(pat); args.add(pat);
        }
        Cursor c = db.query("products", null, where.toString(), args.toArray(new String[0]),
                null, null, "name ASC");
        try {
            while (c.moveToNext()) {
                JSONObject o = productFromCursor(c);
                // Each row then runs a COUNT query on variants through enrichProduct, so a list of
                // N products costs N extra queries.
                out.add(enrichProduct(o));
            }
        } finally { c.close(); }
        return out;
    }

    public synchronized List<JSONObject> listCustomers(String search) {
        List<JSONObject> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String where = null; String[] args = null;
        // A null or blank search returns every customer, ordered by name.
        if (search != null && !search.trim().isEmpty()) {
            where = "(name LIKE ? OR mobile LIKE ?)";
            String pat = "%" + search.trim() + "%";
            args = new String[]{pat, pat};
        }
        Cursor c = db.query("customers", null, where, args, null, null, "name ASC");
        try {
            while (c.moveToNext()) {
                JSONObject o = new JSONObject();
                // If a column read throws partway through, the partially filled object is still
                // added to the result rather than dropped.
                try {
                    o.put("id", c.getLong(c.getColumnIndexOrThrow("id")));
                    o.put("name", nullToEmpty(c.getString(c.getColumnIndexOrThrow("name"))));
                    o.put("mobile", nullToEmpty(c.getString(c.getColumnIndexOrThrow("mobile"))));
                    o.put("address", nullToEmpty(c.getString(c.getColumnIndexOrThrow("address"))));
                    o.put("balance", c.getDouble(c.getColumnIndexOrThrow("balance")));
                    int pbCol = c.getColumnIndex("points_balance");
                    // getColumnIndex returns -1 when a column is missing, so each of these reads
                    // falls back to a default instead of throwing.
                    o.put("points_balance", pbCol >= 0 ? c.getInt(pbCol) : 0);
                    // dob + cached reward tier (defaults to "regular" / 0).
                    int dobCol = c.getColumnIndex("dob");
                    o.put("dob", dobCol >= 0 && !c.isNull(dobCol) ? c.getString(dobCol) : JSONObject.NULL);
                    int tkCol = c.getColumnIndex("tier_key"), tpCol = c.getColumnIndex("tier_pct");
                    JSONObject tier = new JSONObject();
                    try {
                        tier.put("key", tkCol >= 0 && !c.isNull(tkCol) ? c.getString(tkCol) : "regular");
                        tier.put("pct", tpCol >= 0 && !c.isNull(tpCol) ? c.getDouble(tpCol) : 0);
                    } catch (Throwable ignored) {}
                    o.put("tier", tier);
                } catch (Throwable ignored) {}
                out.add(o);
            }
        } finally { c.close(); }
        return out;
    }

    public synchronized JSONObject getProduct(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("products", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        // Returns null when the id is not in the mirror; otherwise the same enriched shape that
        // listProducts returns.
        try { if (c.moveToFirst()) return enrichProduct(productFromCursor(c)); return null; }
        finally { c.close(); }
    }

    private JSONObject enrichProduct(JSONObject p) {
        if (p == null) return null;
        try {
            long pid = p.optLong("id", 0);
            // Only active variants are counted, so a product whose variants are all inactive
            // reports has_variants false.
            int vc = activeVariantCount(pid);
            p.put("variant_count", vc);
            p.put("has_variants", vc > 0);
        } catch (Throwable ignored) {}
        return p;
    }

    private JSONObject variantFromCursor(Cursor c) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", c.getLong(c.getColumnIndexOrThrow("id")));
            o.put("product_id", c.getLong(c.getColumnIndexOrThrow("product_id")));
            o.put("name", nullToEmpty(c.getString(c.getColumnIndexOrThrow("name"))));
            String barcode = c.getString(c.getColumnIndexOrThrow("barcode"));
            // Both empty and "null" barcodes come back as JSONObject.NULL, so a variant saved with
            // barcode "" reads as having no barcode.
            if (barcode == null || barcode.isEmpty() || "null".equals(barcode)) o.put("barcode", JSONObject.NULL);
            else o.put("barcode", barcode);
            o.put("purchase_price", c.getDouble(c.getColumnIndexOrThrow("purchase_price")));
            o.put("sell_price", c.getDouble(c.getColumnIndexOrThrow("sell_price")));
            putCursorStock(o, c);
            // Any read failure is swallowed, leaving a partly filled object.
            o.put("active", c.getInt(c.getColumnIndexOrThrow("active")));
        } catch (Throwable ignored) {}
        return o;
    }

    /** All variants for a product, active and inactive. */
    public synchronized List<JSONObject> variantsForProduct(long productId) {
        return variantsForProduct(productId, false);
    }

    public synchronized List<JSONObject> variantsForProduct(long productId, boolean activeOnly) {
        List<JSONObject> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // With activeOnly false, inactive variants are included. Either way the list is sorted by
        // name.
        String where = activeOnly ? "product_id=? AND active=1" : "product_id=?";
        Cursor c = db.query("variants", null, where, new String[]{String.valueOf(productId)},
                null, null, "name ASC");
        try { while (c.moveToNext()) out.add(variantFromCursor(c)); }
        finally { c.close(); }
        return out;
    }

    public synchronized JSONObject variantById(long variantId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("variants", null, "id=?", new String[]{String.valueOf(variantId)},
                null, null, null);
        try { if (c.moveToFirst()) return variantFromCursor(c); return null; }
        finally { c.close(); }
    }

    /** Barcode scan resolution: only active variants (inactive must not bind). */
    public synchronized JSONObject variantByBarcode(String barcode) {
        // Surrounding whitespace is trimmed before the exact-match lookup, and a blank code
        // returns null without querying.
        if (barcode == null || barcode.trim().isEmpty()) return null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("variants", null,
                "barcode=? AND active=1", new String[]{barcode.trim()},
                null, null, null);
        // If several active variants share a barcode, whichever row SQLite returns first is used.
        try { if (c.moveToFirst()) return variantFromCursor(c); return null; }
        finally { c.close(); }
    }

    public synchronized int activeVariantCount(long productId) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM variants WHERE product_id=? AND active=1",
                    new String[]{String.valueOf(productId)});
            // Returns 0 both when there are no active variants and when the query throws, so
            // callers cannot tell the two apart.
            try { if (c.moveToFirst()) return c.getInt(0); return 0; }
            finally { c.close(); }
        } catch (Throwable t) { return 0; }
    }

    public synchronized boolean productHasVariants(long productId) {
        return activeVariantCount(productId) > 0;
    }

    /** Local mirror variant stock adjust. NULL stock is untouched (SQL NULL + n = NULL). */
    public synchronized void adjustVariantStock(long variantId, double delta) {
        // Ids of zero or below are ignored. That includes the negative temporary ids given to
        // locally created or saved variants, whose stock this method never changes.
        if (variantId <= 0) return;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The change is applied in SQL as one statement, so there is no read-modify-write
            // race. Errors are swallowed.
            db.execSQL("UPDATE variants SET stock = stock + ? WHERE id = ?",
                    new Object[]{delta, variantId});
        } catch (Throwable ignored) {}
    }

    public synchronized JSONObject getCustomer(long id) {
        // Loads and builds every customer, then scans for the id, so the cost grows with the size
        // of the customer table. The returned object has the same shape as the list entries.
        List<JSONObject> list = listCustomers("");
        for (JSONObject c : list) { if (c.optLong("id", 0) == id) return c; }
        return null;
    }

    /** Remove a cached customer. */
    public synchronized void removeCustomer(long id) {
        // Rejects ids of zero or below, so customers created locally under a negative temporary id
        // are never removed here.
        if (id <= 0) return;
        try { SQLiteDatabase db = getWritableDatabase();
            db.delete("customers", "id = ?", new String[]{String.valueOf(id)});
        } catch (Throwable ignored) {}
    }

    /** Local mirror loyalty point adjust.
     *  Positive = points added, negative = points deducted.
     *  The balance is floored at zero. */
    public synchronized void adjustCustomerPoints(long customerId, int deltaPoints) {
        // A zero delta skips the write entirely.
        if (customerId <= 0 || deltaPoints == 0) return;
        try { SQLiteDatabase db = getWritableDatabase();
            // The floor is applied inside SQL. For example, a balance of 30 with delta -50 becomes
            // MAX(0, -20) = 0, not -20.
            db.execSQL("UPDATE customers SET points_balance = MAX(0, points_balance + ?) WHERE id = ?",
                    new Object[]{deltaPoints, customerId}); } catch (Throwable ignored) {}
    }

    /** Cached product count. */
    public synchronized int productCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM products", null);
        // Counts every mirrored product, including locally created rows with negative ids.
        try { if (c.moveToFirst()) return c.getInt(0); return 0; }
        finally { c.close(); }
    }

    /** Distinct category names from the cached category list, then from cached products. */
    public synchronized List<String> distinctCategories() {
        List<String> out = new ArrayList<>();
        String json = getMeta("categories_json", "");
        // The stored "[]" fallback from replaceCatalog is skipped here without parsing.
        if (json != null && !json.isEmpty() && !"[]".equals(json)) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    Object row = arr.opt(i);
                    // Entries may be objects, read through name and then title, or plain strings.
                    // For example, [{"title":"Snacks"},"Drinks"] yields Snacks, then Drinks.
                    String name = row instanceof JSONObject
                            ? ((JSONObject) row).optString("name", ((JSONObject) row).optString("title", ""))
                            : arr.optString(i, "");
                    // Names are trimmed and de-duplicated by exact, case-sensitive match, so
                    // "Drinks" and "drinks" both appear.
                    if (name != null && !name.trim().isEmpty() && !out.contains(name.trim())) out.add(name.trim());
                }
            } catch (Throwable ignored) {}
        }
        SQLiteDatabase db = getReadableDatabase();
        // Categories taken from products come after the cached list, alphabetically, and only
        // where not already listed. The cached list keeps its server order at the front.
        Cursor c = db.query(true, "products", new String[]{"category"}, null, null, null, null, "category ASC", null);
        try {
            while (c.moveToNext()) {
                String v = c.getString(0);
                if (v != null && !v.trim().isEmpty() && !out.contains(v.trim())) out.add(v.trim());
            }
        } finally { c.close(); }
        return out;
    }

    /** Insert a locally-created product into the mirror using a temp negative id.
     *  variantsJson may be null/empty for simple (no-variant) products. */
    public synchronized long insertLocalProduct(JSONObject data, JSONArray variantsJson) {
        // The id falls between -1 and -1500000000. For example, a clock of 1700000000123 ms leaves
        // 500000123 after the modulo, giving id -500000124. Two inserts within the same
        // millisecond get the same id, and CONFLICT_REPLACE overwrites the first.
        long tempId = -(System.currentTimeMillis() % 1500000000L) - 1L;
        // data must be non-null, since its fields are read directly without a guard.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            boolean hasVariants = variantsJson != null && variantsJson.length() > 0;
            ContentValues cv = new ContentValues();
            cv.put("id", tempId);
            cv.put("name", data.optString("name", ""));
            cv.put("sku", data.optString("sku", ""));
            String cat = data.optString("category", "").trim();
            // A blank category is stored as "No Category", which then also appears in
            // distinctCategories.
            cv.put("category", cat.isEmpty() ? "No Category" : cat);
            cv.put("purchase_price", data.optDouble("purchase_price", 0));
            cv.put("sale_price", data.optDouble("sale_price", 0));
            // NULL stock = unlimited.
            Double parentStock = StockLogic.localProductStock(data, variantsJson);
            if (parentStock == null) cv.putNull("stock"); else cv.put("stock", parentStock);
            cv.put("low_stock_threshold", data.optDouble("low_stock_threshold", 0));
            cv.put("warranty_months", data.optInt("warranty_months", 0));
            cv.put("image_url", "");
            putSalesSystemOrNull(cv, data);
            putExpiryOrNull(cv, data);
            putReorderOrNull(cv, data);
            db.insertWithOnConflict("products", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            if (hasVariants) {
                for (int i = 0; i < variantsJson.length(); i++) {
                    JSONObject v = variantsJson.optJSONObject(i); if (v == null) continue;
                    ContentValues vcv = new ContentValues();
                    // Temp negative id derived from the product's temp id.
                    vcv.put("id", tempId * 100 - i - 1);
                    vcv.put("product_id", tempId);
                    vcv.put("name", v.optString("name", ""));
                    String vbarcode = v.optString("barcode", "");
                    if ("null".equals(vbarcode)) vbarcode = "";
                    vcv.put("barcode", vbarcode);
                    vcv.put("purchase_price", v.optDouble("purchase_price", 0));
                    // The variant's selling price is read from the sale_price key of the input,
                    // not sell_price as in server catalog data.
                    vcv.put("sell_price", v.optDouble("sale_price", 0));
                    putStockOrNull(vcv, v);
                    // Every locally created variant is stored as active, so it shows up at once in
                    // barcode lookups and variant counts.
                    vcv.put("active", 1);
                    db.insertWithOnConflict("variants", null, vcv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return tempId;
    }

    /** Insert a device-local customer with a temp negative id; returns the mirror id. */
    public synchronized long insertLocalCustomer(JSONObject data) {
        // Uses the same clock-based negative id scheme as insertLocalProduct, with the same
        // collision within one millisecond.
        long tempId = -(System.currentTimeMillis() % 1500000000L) - 1L;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", tempId);
        cv.put("name", data.optString("name", ""));
        cv.put("mobile", data.optString("mobile", ""));
        cv.put("address", data.optString("address", ""));
        cv.put("balance", 0);
        cv.put("points_balance", 0);
        // dob and the tier columns are left NULL, so listCustomers reports this customer as dob
        // null and tier "regular" at 0.
        db.insertWithOnConflict("customers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return tempId;
    }

    /** Upsert a saved product into the local mirror. */
    public synchronized void upsertSavedProduct(long id, JSONObject data, JSONArray variantsJson) {
        // Only positive ids are upserted; negative local ids and null data are ignored.
        if (id <= 0 || data == null) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("name", data.optString("name", ""));
            cv.put("sku", data.optString("sku", ""));
            String cat = data.optString("category", "").trim();
            cv.put("category", cat.isEmpty() ? "No Category" : cat);
            cv.put("purchase_price", data.optDouble("purchase_price", 0));
            cv.put("sale_price", data.optDouble("sale_price", 0));
            // NULL stock = unlimited.
            Double parentStock = StockLogic.localProductStock(data, variantsJson);
            if (parentStock == null) cv.putNull("stock"); else cv.put("stock", parentStock);
            cv.put("low_stock_threshold", data.optDouble("low_stock_threshold", 0));
            cv.put("warranty_months", data.optInt("warranty_months", 0));
            // sales_system is rewritten on every save, while expiry_date and reorder_level change
            // only when the input has those keys. This leaves the stored values alone on partial
            // saves.
            putSalesSystemOrNull(cv, data);
            if (data.has("expiry_date")) putExpiryOrNull(cv, data);
            if (data.has("reorder_level")) putReorderOrNull(cv, data);
            // Trying the update first keeps columns this method does not set, notably image_url,
            // on rows that already exist.
            int updated = db.update("products", cv, "id=?", new String[]{String.valueOf(id)});
            // No row matched, so a new row is inserted with the same values plus the id and an
            // empty image_url.
            if (updated == 0) {
                cv.put("id", id);
                cv.put("image_url", "");
                db.insertWithOnConflict("products", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // A null or empty variant list leaves the product's existing variants untouched. A
            // non-empty list replaces all of them, including server variants with positive ids.
            if (variantsJson != null && variantsJson.length() > 0) {
                db.delete("variants", "product_id=?", new String[]{String.valueOf(id)});
                for (int i = 0; i < variantsJson.length(); i++) {
                    JSONObject v = variantsJson.optJSONObject(i); if (v == null) continue;
                    ContentValues vcv = new ContentValues();
                    // Negative unique id so repeated edits don't collide; delete-then-insert keeps it clean.
                    vcv.put("id", savedVariantTempId(id, i));
                    vcv.put("product_id", id);
                    vcv.put("name", v.optString("name", ""));
                    String vbarcode = v.optString("barcode", "");
                    if ("null".equals(vbarcode)) vbarcode = "";
                    vcv.put("barcode", vbarcode);
                    vcv.put("purchase_price", v.optDouble("purchase_price", 0));
                    vcv.put("sell_price", v.optDouble("sale_price", 0));
                    putStockOrNull(vcv, v);
                    vcv.put("active", 1);
                    db.insertWithOnConflict("variants", null, vcv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /** Upsert a saved customer into the local mirror. */
    public synchronized void upsertSavedCustomer(long id, JSONObject data) {
        // Only positive ids are handled, which matches removeCustomer's rule.
        if (id <= 0 || data == null) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", data.optString("name", ""));
        cv.put("mobile", data.optString("mobile", ""));
        cv.put("address", data.optString("address", ""));
        // Only name, mobile and address are changed on an existing row, so balance, points, dob
        // and tier survive an edit.
        int updated = db.update("customers", cv, "id=?", new String[]{String.valueOf(id)});
        if (updated == 0) {
            cv.put("id", id);
            cv.put("balance", 0);
            cv.put("points_balance", 0);
            // A customer that is not yet mirrored is inserted with zero balance and points.
            db.insertWithOnConflict("customers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static long savedVariantTempId(long productId, int index) {
        // Ids are distinct between products only while the index stays below 10000. Index 10000 of
        // product 1 gives -20001, the same as index 0 of product 2.
        return -(productId * 10000 + index + 1);
    }

    private JSONObject productFromCursor(Cursor c) {
        JSONObject o = new JSONObject();
        try {
            // Fields are filled in column order. A read that throws stops the rest, and a partly
            // filled object is returned.
            o.put("id", c.getLong(c.getColumnIndexOrThrow("id")));
            o.put("name", nullToEmpty(c.getString(c.getColumnIndexOrThrow("name"))));
            o.put("sku", nullToEmpty(c.getString(c.getColumnIndexOrThrow("sku"))));
            o.put("category", nullToEmpty(c.getString(c.getColumnIndexOrThrow("category"))));
            o.put("purchase_price", c.getDouble(c.getColumnIndexOrThrow("purchase_price")));
            o.put("sale_price", c.getDouble(c.getColumnIndexOrThrow("sale_price")));
            // stock may be NULL = unlimited; read back as JSONObject.NULL to keep it distinguishable.
            putCursorStock(o, c);
            o.put("low_stock_threshold", c.getDouble(c.getColumnIndexOrThrow("low_stock_threshold")));
            o.put("warranty_months", c.getInt(c.getColumnIndexOrThrow("warranty_months")));
            o.put("image_url", nullToEmpty(c.getString(c.getColumnIndexOrThrow("image_url"))));
            putCursorSalesSystem(o, c);
            putCursorExpiry(o, c);
            putCursorReorder(o, c);
        } catch (Throwable ignored) {}
        return o;
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /* ---------------- local mutation (offline sale) ---------------- */

    public synchronized void adjustStock(long productId, double delta) {
        // Takes a signed delta, so a sale passes a negative quantity. A NULL stock stays NULL
        // because NULL + delta is NULL. Unlike adjustVariantStock, there is no id guard, and
        // errors reach the caller.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE products SET stock = stock + ? WHERE id = ?",
                new Object[]{delta, productId});
    }

    /* ---------------- outbox ---------------- */

    public synchronized String enqueue(String kind, String payload, String summary) {
        // The random client_ref is returned so the caller can tie other records to this op.
        // markLocalSaleDiscardedByOp relies on a sale_create op sharing its ref with the
        // local_sales row.
        String ref = UUID.randomUUID().toString();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("client_ref", ref);
        cv.put("kind", kind);
        // Null payloads become "{}" and null summaries become "", so readers never see SQL NULL in
        // these columns.
        cv.put("payload", payload == null ? "{}" : payload);
        cv.put("summary", summary == null ? "" : summary);
        cv.put("created_at", System.currentTimeMillis());
        cv.put("status", "pending");
        cv.put("error", "");
        // Plain insert: if it fails, the UUID is still returned even though no row was written.
        db.insert("outbox", null, cv);
        return ref;
    }

    /**
     * Plain holder mirroring one outbox row; fields left at defaults mean the read failed partway.
     */
    public static class Op {
        public long id; public String clientRef; public String kind;
        public String payload; public String summary; public long createdAt;
        public String status; public String error;
    }

    /**
     * List outbox ops by status ("pending" or "failed").
     */
    public synchronized List<Op> listOps(String status, int limit) {
        List<Op> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("outbox", null, "status=?", new String[]{status},
                null, null, "id ASC", limit > 0 ? String.valueOf(limit) : null);
        try { while (c.moveToNext()) out.add(opFromCursor(c)); }
        finally { c.close(); }
        return out;
    }

    /** All failed ops. */
    public synchronized List<Op> listFailed() {
        return listOps("failed", 0);
    }

    /** Count ops by status. */
    public synchronized int countByStatus(String status) {
        SQLiteDatabase db = getReadableDatabase();
        // Counts only exact status matches; any other status string is counted by neither
        // pendingCount nor failedCount.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM outbox WHERE status=?", new String[]{status});
        try { if (c.moveToFirst()) return c.getInt(0); return 0; }
        finally { c.close(); }
    }

    public synchronized int pendingCount() { return countByStatus("pending"); }
    public synchronized int failedCount() { return countByStatus("failed"); }

    /** Delete an outbox op by client_ref. */
    public synchronized void deleteOpByRef(String clientRef) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes the op for one client_ref; because the column is UNIQUE at most one row matches.
        db.delete("outbox", "client_ref=?", new String[]{clientRef});
    }

    /** Delete a single outbox op by id. */
    public synchronized void deleteOpById(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("outbox", "id=?", new String[]{String.valueOf(id)});
    }

    /** Mark an op as failed so it is excluded from the pending queue. */
    public synchronized void markOpFailed(String clientRef, String error) {
        // Updates by client_ref, whereas markOpPending updates by row id. A null error is stored
        // as "".
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", "failed");
        cv.put("error", error == null ? "" : error);
        db.update("outbox", cv, "client_ref=?", new String[]{clientRef});
    }

    /** Reset a failed op back to pending for a manual retry. */
    public synchronized void markOpPending(long id) {
        // Also clears the stored error, so a retried op shows no old message.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("status", "pending");
        cv.put("error", "");
        db.update("outbox", cv, "id=?", new String[]{String.valueOf(id)});
    }

    /** Fetch a single op by id. */
    public synchronized Op getOpById(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("outbox", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        // Returns null when no op has this id.
        try { if (c.moveToFirst()) return opFromCursor(c); return null; }
        finally { c.close(); }
    }

    private Op opFromCursor(Cursor c) {
        Op op = new Op();
        try {
            op.id = c.getLong(c.getColumnIndexOrThrow("id"));
            // Text columns are turned into "" rather than null, so callers can compare them
            // without null checks.
            op.clientRef = nullToEmpty(c.getString(c.getColumnIndexOrThrow("client_ref")));
            op.kind = nullToEmpty(c.getString(c.getColumnIndexOrThrow("kind")));
            op.payload = nullToEmpty(c.getString(c.getColumnIndexOrThrow("payload")));
            op.summary = nullToEmpty(c.getString(c.getColumnIndexOrThrow("summary")));
            op.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
            op.status = nullToEmpty(c.getString(c.getColumnIndexOrThrow("status")));
            op.error = nullToEmpty(c.getString(c.getColumnIndexOrThrow("error")));
        } catch (Throwable ignored) {}
        return op;
    }

    /* ---------------- local sales (ledger fallback) ---------------- */

    public synchronized void insertLocalSale(String clientRef, String receiptJson, double total) {
        // This ledger is written separately from the outbox, with its own timestamp.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("client_ref", clientRef);
        cv.put("receipt_json", receiptJson == null ? "{}" : receiptJson);
        cv.put("total", total);
        cv.put("created_at", System.currentTimeMillis());
        // CONFLICT_REPLACE on the unique client_ref deletes the old row and inserts a new one. The
        // row gets a new id, and since synced_server_id and discarded are not set, a re-inserted
        // sale returns to unsynced and not discarded.
        db.insertWithOnConflict("local_sales", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * syncedServerId is a boxed Long so that an unsynced sale, with SQL NULL, is null rather than
     * 0.
     */
    public static class LocalSale {
        public long id; public String clientRef; public String receiptJson;
        public double total; public long createdAt; public Long syncedServerId; public boolean discarded;
    }

    public synchronized List<LocalSale> listUnsyncedSales() {
        List<LocalSale> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("local_sales", null,
                "synced_server_id IS NULL AND (discarded IS NULL OR discarded=0)", null, null, null, "id DESC");
        try {
            while (c.moveToNext()) {
                LocalSale s = new LocalSale();
                try {
                    s.id = c.getLong(c.getColumnIndexOrThrow("id"));
                    s.clientRef = nullToEmpty(c.getString(c.getColumnIndexOrThrow("client_ref")));
                    s.receiptJson = nullToEmpty(c.getString(c.getColumnIndexOrThrow("receipt_json")));
                    s.total = c.getDouble(c.getColumnIndexOrThrow("total"));
                    s.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
                    int sc = c.getColumnIndex("synced_server_id");
                    s.syncedServerId = (sc >= 0 && !c.isNull(sc)) ? c.getLong(sc) : null;
                    int dc = c.getColumnIndex("discarded");
                    s.discarded = dc >= 0 && c.getInt(dc) != 0;
                } catch (Throwable ignored) {}
                out.add(s);
            }
        } finally { c.close(); }
        return out;
    }

    public synchronized void markLocalSaleSynced(String clientRef, long serverId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("synced_server_id", serverId);
        // Updates by client_ref; it does nothing if no local sale has that ref.
        db.update("local_sales", cv, "client_ref=?", new String[]{clientRef});
    }

    /**
     * Write the server memo_no into the locally stored receipt JSON's "sale" object.
     * Only rewrites memo_no; the rest of the stored receipt is left untouched.
     */
    public synchronized void updateLocalSaleMemo(String clientRef, long memoNo) {
        // Null refs and non-positive memo numbers are ignored.
        if (clientRef == null || memoNo <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("local_sales", new String[]{"receipt_json"}, "client_ref=?",
                new String[]{clientRef}, null, null, null);
        try {
            // Returning from inside the try still runs the finally block, so the cursor is closed
            // on every early exit.
            if (!c.moveToFirst()) return;
            String existing = c.getString(0);
            if (existing == null || existing.isEmpty()) return;
            JSONObject root = new JSONObject(existing);
            JSONObject sale = root.optJSONObject("sale");
            if (sale == null) return;
            // The stored receipt is parsed, changed in memory and written back whole. Other
            // receipt fields pass through unchanged, and a missing sale object leaves the row
            // untouched.
            sale.put("memo_no", memoNo);
            ContentValues cv = new ContentValues();
            cv.put("receipt_json", root.toString());
            db.update("local_sales", cv, "client_ref=?", new String[]{clientRef});
        } catch (Throwable ignored) {
        } finally { c.close(); }
    }

    public synchronized void markLocalSaleDiscardedByRef(String clientRef) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("discarded", 1);
        // Discarded sales stay in the table but drop out of listUnsyncedSales.
        db.update("local_sales", cv, "client_ref=?", new String[]{clientRef});
    }

    public synchronized void markLocalSaleDiscardedByOp(long opId) {
        Op op = getOpById(opId);
        // Only sale_create ops map to a local sale. Any other kind, or an id that no longer
        // exists, does nothing, so the op must still be in the outbox when this is called.
        if (op != null && "sale_create".equals(op.kind)) {
            markLocalSaleDiscardedByRef(op.clientRef);
        }
    }

    /* ---------------- resp cache ---------------- */

    public synchronized void cachePut(String key, String json) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("cache_key", key);
        cv.put("body", json == null ? "" : json);
        // fetched_at is set on every write, so it always reflects the latest put.
        cv.put("fetched_at", System.currentTimeMillis());
        db.insertWithOnConflict("resp_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized String[] cacheGet(String key) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("resp_cache", new String[]{"body","fetched_at"},
                "cache_key=?", new String[]{key}, null, null, null);
        try {
            // Index 0 holds the body and index 1 the fetch time in milliseconds as text. Staleness
            // is left to the caller; null means nothing is cached.
            if (c.moveToFirst()) return new String[]{ c.getString(0), String.valueOf(c.getLong(1)) };
            return null;
        } finally { c.close(); }
    }

    /* ---------------- reset ---------------- */

    public synchronized void clearAllLocal() {
        // The deletes run without a transaction, so a failure partway leaves some tables cleared.
        // Pending outbox ops and unsynced sales are removed too.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("products", null, null);
        db.delete("variants", null, null);
        db.delete("customers", null, null);
        db.delete("outbox", null, null);
        db.delete("local_sales", null, null);
        db.delete("resp_cache", null, null);
        db.delete("local_tickets", null, null);
        // Clearing meta also drops last_pull_at, so getMetaLong returns its default until the next
        // pull.
        db.delete("meta", null, null);
    }

    /* ---------------- local_tickets ---------------- */

    /** One persisted ticket row. payload is the full ticket JSON. */
    public static class LocalTicket {
        public String clientUuid;   // stable UUID string
        public String payload;      // full ticket JSON
        /**
         * Boxed so that SQL NULL reads back as null; saveLocalTicket writes NULL for any id of
         * zero or below.
         */
        public Long serverId;       // null until a server id is known
        public String syncState;    // e.g. pending | synced
        public long updatedAt;

        public JSONObject payloadJson() {
            // A missing or unparsable payload gives an empty object instead of an exception.
            try { return new JSONObject(payload == null ? "{}" : payload); }
            catch (Throwable t) { return new JSONObject(); }
        }
    }

    private LocalTicket localTicketFromCursor(Cursor c) {
        LocalTicket t = new LocalTicket();
        try {
            t.clientUuid = nullToEmpty(c.getString(c.getColumnIndexOrThrow("client_uuid")));
            t.payload = nullToEmpty(c.getString(c.getColumnIndexOrThrow("payload")));
            int sc = c.getColumnIndex("server_id");
            // getColumnIndex is used here so a missing server_id column yields null instead of
            // throwing.
            t.serverId = (sc >= 0 && !c.isNull(sc)) ? c.getLong(sc) : null;
            t.syncState = nullToEmpty(c.getString(c.getColumnIndexOrThrow("sync_state")));
            t.updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));
        } catch (Throwable ignored) {}
        return t;
    }

    /** Insert or replace a ticket row by client_uuid. */
    public synchronized void saveLocalTicket(String clientUuid, String payload, Long serverId, String syncState) {
        // Rows are keyed by client_uuid, so a null or empty uuid is ignored rather than stored.
        if (clientUuid == null || clientUuid.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("client_uuid", clientUuid);
        cv.put("payload", payload == null ? "{}" : payload);
        if (serverId == null || serverId <= 0) cv.putNull("server_id");
        else cv.put("server_id", serverId.longValue());
        cv.put("sync_state", syncState == null ? "pending" : syncState);
        // Each save resets updated_at to now, which moves the ticket to the top of
        // listLocalTickets and the end of the pending queue.
        cv.put("updated_at", System.currentTimeMillis());
        // CONFLICT_REPLACE rewrites the whole row, so any column not set here is reset.
        db.insertWithOnConflict("local_tickets", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized LocalTicket getLocalTicket(String clientUuid) {
        if (clientUuid == null || clientUuid.isEmpty()) return null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("local_tickets", null, "client_uuid=?", new String[]{clientUuid}, null, null, null);
        try { if (c.moveToFirst()) return localTicketFromCursor(c); return null; }
        finally { c.close(); }
    }

    public synchronized LocalTicket getLocalTicketByServerId(long serverId) {
        if (serverId <= 0) return null;
        SQLiteDatabase db = getReadableDatabase();
        // server_id is not unique, so if several rows share it, whichever SQLite returns first is
        // used.
        Cursor c = db.query("local_tickets", null, "server_id=?", new String[]{String.valueOf(serverId)}, null, null, null);
        try { if (c.moveToFirst()) return localTicketFromCursor(c); return null; }
        finally { c.close(); }
    }

    /** All local tickets, newest first. */
    public synchronized List<LocalTicket> listLocalTickets() {
        List<LocalTicket> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("local_tickets", null, null, null, null, null, "updated_at DESC");
        try { while (c.moveToNext()) out.add(localTicketFromCursor(c)); }
        finally { c.close(); }
        return out;
    }

    /** Local tickets rendered as ticket-JSON objects (newest first). */
    public synchronized JSONArray listLocalTicketsJson() {
        JSONArray arr = new JSONArray();
        // Each ticket goes through payloadJson, so a corrupt payload shows up as an empty object
        // rather than being skipped.
        for (LocalTicket t : listLocalTickets()) arr.put(t.payloadJson());
        return arr;
    }

    /** Local tickets in the pending sync state, oldest first. */
    public synchronized List<LocalTicket> listPendingLocalTickets() {
        List<LocalTicket> out = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Oldest first by updated_at, the order a sync loop would push them in.
        Cursor c = db.query("local_tickets", null, "sync_state=?", new String[]{"pending"}, null, null, "updated_at ASC");
        try { while (c.moveToNext()) out.add(localTicketFromCursor(c)); }
        finally { c.close(); }
        return out;
    }

    public synchronized void deleteLocalTicket(String clientUuid) {
        if (clientUuid == null || clientUuid.isEmpty()) return;
        // Empty or null uuids are ignored without touching the database.
        getWritableDatabase().delete("local_tickets", "client_uuid=?", new String[]{clientUuid});
    }

    /** Remove a local ticket row by its server id. */
    public synchronized void deleteLocalTicketByServerId(long serverId) {
        if (serverId <= 0) return;
        // Removes every row with this server id, not just the first.
        getWritableDatabase().delete("local_tickets", "server_id=?", new String[]{String.valueOf(serverId)});
    }

    /** Mark a local ticket synced and record the server id assigned to it. */
    public synchronized void markLocalTicketSynced(String clientUuid, long serverId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("sync_state", "synced");
        // A non-positive server id keeps whatever server_id the row already had. updated_at is not
        // changed, so the ticket keeps its place in the newest-first list.
        if (serverId > 0) cv.put("server_id", serverId);
        db.update("local_tickets", cv, "client_uuid=?", new String[]{clientUuid});
    }

    public synchronized int pendingLocalTicketCount() {
        SQLiteDatabase db = getReadableDatabase();
        // Counts only the exact "pending" state used by listPendingLocalTickets.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM local_tickets WHERE sync_state=?", new String[]{"pending"});
        try { if (c.moveToFirst()) return c.getInt(0); return 0; }
        finally { c.close(); }
    }

    /* ---------------- riders cache ---------------- */

    public synchronized void saveRidersJson(String json) {
        // Two separate meta writes without a transaction. A null list is stored as "[]", and the
        // fetch time uses the device clock in milliseconds.
        setMeta("riders_json", json == null ? "[]" : json);
        setMeta("riders_fetched_at", String.valueOf(System.currentTimeMillis()));
    }

    public synchronized JSONArray getRidersJson() {
        String s = getMeta("riders_json", "");
        // Missing, empty or unparsable data all give an empty array, so callers never receive
        // null.
        if (s == null || s.isEmpty()) return new JSONArray();
        try { return new JSONArray(s); } catch (Throwable t) { return new JSONArray(); }
    }

}
