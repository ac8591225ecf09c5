/*
 * API stand-in, products, variants, recipes, import/export, stock counts, transfers, warehouses and wastage.
 * Rows (Figures' names): products {name, sku, category, purchase_price, sale_price, stock (JSON null =
 * untracked), low_stock_threshold, reorder_level (null = none), expiry_date ("" = none), warranty_months,
 * sales_system (null = shop's), image_url, archived}, variants {product_id, name, barcode, purchase_price,
 * sell_price, stock, active}, recipes {product_id, ingredient_id, qty}, stock_counts {status draft|posted,
 * user_name, note, lines[{id, product_id, variant_id, name, variant_name, system_qty, counted_qty, purchase_price}]},
 * warehouses {name}, warehouse_stock {warehouse_id, product_id, qty}, wastage {product_id, product_name, qty,
 * reason}; shop 0's shop_transfers {from_shop, to_shop, status pending|received|cancelled, note, items[]}.
 * A product with active variants holds the sum of its variants' stock. The shop's first warehouse holds
 * whatever stock the other warehouses do not. Posting a count sets stock, receiving a transfer moves it
 * from shop to shop, wastage lowers it.
 */
package com.talvivia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static com.talvivia.stub.ApiStub.perm;
import static com.talvivia.stub.Figures.r3;
import static com.talvivia.stub.Figures.tracked;

final class ProductApi {
    private ProductApi() {}

    /** Days ahead of today in which a product counts as expiring. */
    static final int EXPIRY_WARN_DAYS = 30;
    static final String[] COLUMNS = {"id", "name", "sku", "category", "purchase_price", "sale_price", "stock",
            "low_stock_threshold", "reorder_level", "expiry_date", "warranty_months"};

    static void register(ApiStub s) {
        s.on("product_save", ProductApi::productSave);
        s.on("products", ProductApi::products);
        s.on("product", ProductApi::product);
        s.on("variants", ProductApi::variants);
        s.on("variant_save", ProductApi::variantSave);
        s.on("variant_delete", ProductApi::variantDelete);
        s.on("recipe", ProductApi::recipe);
        s.on("products_export", ProductApi::productsExport);
        s.on("products_import", ProductApi::productsImport);
        s.on("stock_count", ProductApi::stockCount);
        s.on("transfer", ProductApi::transfer);
        s.on("warehouses", ProductApi::warehouses);
        s.on("wastage", ProductApi::wastage);
    }

    // ---------- shared ----------

    static JSONObject need(ApiStub.Req r, String table, long id, String what) throws ApiStub.Fail {
        JSONObject row = id > 0 ? r.store.find(r.shopId(), table, id) : null;
        if (row == null) throw new ApiStub.Fail(404, what + " not found", id <= 0 ? "NOT_SYNCED" : "NOT_FOUND");
        return row;
    }

    /** A number field: a number or numeric text, else the default (blank) or a refusal. */
    static double number(Object v, double def, String what) throws ApiStub.Fail {
        if (v == null || JSONObject.NULL.equals(v) || String.valueOf(v).trim().isEmpty()) return def;
        try {
            double d = v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v).trim().replace(",", ""));
            if (Double.isNaN(d) || Double.isInfinite(d) || d < 0) throw new NumberFormatException();
            return d;
        } catch (NumberFormatException e) {
            throw new ApiStub.Fail(what + " must be a number of 0 or more");
        }
    }

    /** A stock value as stored: JSON null (blank, untracked) or a number of 0 or more. */
    static Object stockValue(Object v) throws ApiStub.Fail {
        double d = number(v, -1, "stock");
        return d < 0 ? JSONObject.NULL : (Object) r3(d);
    }

    static String text(JSONObject o, String k) { return Figures.text(o, k).trim(); }

    static List<JSONObject> variantsOf(ApiStub.Req r, long productId) { return ApiStub.rowsWhere(r, "variants", "product_id", productId); }

    static boolean hasActiveVariants(ApiStub.Req r, long productId) {
        for (JSONObject v : variantsOf(r, productId)) if (v.optInt("active", 1) == 1) return true;
        return false;
    }

    /** A product with active variants holds their summed stock (null when none of them is tracked). */
    static void syncStock(ApiStub.Req r, JSONObject p) throws Exception {
        if (!hasActiveVariants(r, p.getLong("id"))) return;
        double sum = 0;
        boolean any = false;
        for (JSONObject v : variantsOf(r, p.getLong("id"))) if (tracked(v)) { sum += v.optDouble("stock", 0); any = true; }
        p.put("stock", any ? (Object) r3(sum) : JSONObject.NULL);
    }

    /** Sets a product's (or variant's) stock and keeps the product's sum in step. */
    static void setStock(ApiStub.Req r, JSONObject product, JSONObject variant, double qty) throws Exception {
        (variant != null ? variant : product).put("stock", r3(qty));
        syncStock(r, product);
    }

    static void barcodeFree(ApiStub.Req r, String code, long exceptVariant) throws ApiStub.Fail {
        if (code.isEmpty()) return;
        for (JSONObject v : r.store.rows(r.shopId(), "variants"))
            if (v.optLong("id") != exceptVariant && v.optInt("active", 1) == 1 && code.equals(v.optString("barcode")))
                throw new ApiStub.Fail(409, "barcode " + code + " is already used by " + v.optString("name"), "DUPLICATE");
    }

    // ---------- products ----------

    /** Applies the product fields that a save or an import row carries. */
    static void applyFields(JSONObject from, JSONObject p) throws Exception {
        if (from.has("name")) p.put("name", text(from, "name"));
        if (from.has("sku")) p.put("sku", text(from, "sku"));
        if (from.has("category")) p.put("category", text(from, "category"));
        if (from.has("purchase_price")) p.put("purchase_price", number(from.opt("purchase_price"), 0, "purchase_price"));
        if (from.has("sale_price")) p.put("sale_price", number(from.opt("sale_price"), 0, "sale_price"));
        if (from.has("stock")) p.put("stock", stockValue(from.opt("stock")));
        if (from.has("low_stock_threshold")) p.put("low_stock_threshold", number(from.opt("low_stock_threshold"), 0, "low_stock_threshold"));
        if (from.has("reorder_level")) {
            double lvl = number(from.opt("reorder_level"), -1, "reorder_level");
            p.put("reorder_level", lvl < 0 ? JSONObject.NULL : (Object) lvl);
        }
        if (from.has("expiry_date")) {
            String e = text(from, "expiry_date");
            if ("null".equals(e)) e = "";
            if (!e.isEmpty()) {
                try { LocalDate.parse(e); } catch (Exception x) { throw new ApiStub.Fail("expiry_date must be yyyy-MM-dd"); }
            }
            p.put("expiry_date", e);
        }
        if (from.has("warranty_months")) p.put("warranty_months", (int) number(from.opt("warranty_months"), 0, "warranty_months"));
        if (from.has("sales_system")) {
            String ss = text(from, "sales_system");
            p.put("sales_system", "each".equals(ss) || "weight".equals(ss) ? ss : JSONObject.NULL);
        }
    }

    static JSONObject newProduct() throws Exception {
        return new JSONObject().put("name", "").put("sku", "").put("category", "").put("purchase_price", 0.0)
                .put("sale_price", 0.0).put("stock", JSONObject.NULL).put("low_stock_threshold", 0.0)
                .put("reorder_level", JSONObject.NULL).put("expiry_date", "").put("warranty_months", 0)
                .put("sales_system", JSONObject.NULL).put("image_url", "").put("archived", false);
    }

    static JSONObject productSave(ApiStub.Req r) throws Exception {
        perm(r, "products");
        JSONObject b = r.body;
        long id = b.optLong("id", 0);
        if (id < 0) throw new ApiStub.Fail(422, "product " + id + " is not synced yet", "NOT_SYNCED");
        if (text(b, "name").isEmpty()) throw new ApiStub.Fail("name is required");
        JSONArray vs = b.optJSONArray("variants"), recipes = b.optJSONArray("recipes");
        JSONObject p = id > 0 ? need(r, "products", id, "product") : newProduct();
        // Check everything first, so a refused save leaves the rows as they were.
        JSONObject check = new JSONObject(p.toString());
        applyFields(b, check);
        for (int i = 0; vs != null && i < vs.length(); i++) {
            JSONObject v = vs.getJSONObject(i);
            if (text(v, "name").isEmpty()) throw new ApiStub.Fail("variant name is required");
            number(v.opt("sale_price"), 0, "variant sale_price");
            number(v.opt("purchase_price"), 0, "variant purchase_price");
            stockValue(v.opt("stock"));
            barcodeFree(r, text(v, "barcode"), 0);
        }
        for (int i = 0; recipes != null && i < recipes.length(); i++) {
            JSONObject line = recipes.getJSONObject(i);
            long ing = line.optLong("ingredient_id", 0);
            if (ing == id && id > 0) throw new ApiStub.Fail("a dish cannot be its own ingredient");
            need(r, "products", ing, "ingredient " + ing);
            if (number(line.opt("qty"), 0, "recipe qty") <= 0) throw new ApiStub.Fail("recipe qty must be above 0");
        }
        applyFields(b, p);
        if (b.optBoolean("remove_image", false)) {
            p.put("image_url", "");
            // The picture itself is SalesApi's product_image file row.
            r.store.rows(r.shopId(), "files").removeIf(f -> "product_image".equals(f.optString("kind")) && f.optLong("product_id") == id);
        }
        if (id == 0) r.store.insert(r.shopId(), "products", p);
        long pid = p.getLong("id");
        for (int i = 0; vs != null && i < vs.length(); i++) {
            JSONObject v = vs.getJSONObject(i);
            r.store.insert(r.shopId(), "variants", new JSONObject().put("product_id", pid).put("name", text(v, "name"))
                    .put("barcode", text(v, "barcode")).put("purchase_price", number(v.opt("purchase_price"), 0, ""))
                    .put("sell_price", number(v.opt("sale_price"), 0, "")).put("stock", stockValue(v.opt("stock")))
                    .put("active", 1));
        }
        syncStock(r, p);
        if (recipes != null) {
            r.store.rows(r.shopId(), "recipes").removeIf(x -> x.optLong("product_id") == pid);
            for (int i = 0; i < recipes.length(); i++) {
                JSONObject line = recipes.getJSONObject(i);
                r.store.insert(r.shopId(), "recipes", new JSONObject().put("product_id", pid)
                        .put("ingredient_id", line.getLong("ingredient_id")).put("qty", line.getDouble("qty")));
            }
        }
        return new JSONObject().put("id", pid).put("product", withVariants(r, p));
    }

    static JSONObject withVariants(ApiStub.Req r, JSONObject p) throws Exception {
        JSONObject out = new JSONObject(p.toString());
        JSONArray vs = new JSONArray();
        for (JSONObject v : variantsOf(r, p.getLong("id"))) vs.put(v);
        return out.put("variants", vs).put("has_variants", hasActiveVariants(r, p.getLong("id")));
    }

    static JSONObject product(ApiStub.Req r) throws Exception {
        return new JSONObject().put("product", withVariants(r, need(r, "products", r.num("id"), "product")));
    }

    static List<JSONObject> liveProducts(ApiStub.Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : r.store.rows(r.shopId(), "products")) if (!p.optBoolean("archived", false)) out.add(p);
        return out;
    }

    /** A page of 50 products (with their variants, name or sku matching q) and the shop's categories. */
    static JSONObject products(ApiStub.Req r) throws Exception {
        String q = r.str("q").trim().toLowerCase();
        int page = (int) Math.max(1, r.num("page"));
        JSONArray items = new JSONArray(), cats = new JSONArray();
        List<String> seen = new ArrayList<>();
        JSONArray shopCats = r.shop().optJSONArray("categories");
        for (int i = 0; shopCats != null && i < shopCats.length(); i++) seen.add(shopCats.optString(i));
        int n = 0;
        for (JSONObject p : liveProducts(r)) {
            String c = p.optString("category", "");
            if (!c.isEmpty() && !seen.contains(c)) seen.add(c);
            if (!q.isEmpty() && !(p.optString("name").toLowerCase().contains(q) || p.optString("sku").toLowerCase().contains(q))) continue;
            if (n++ / 50 + 1 == page) items.put(withVariants(r, p));
        }
        for (String c : seen) cats.put(c);
        return new JSONObject().put("items", items).put("categories", cats).put("page", page).put("total", n);
    }

    // ---------- variants and recipes ----------

    static JSONObject variants(ApiStub.Req r) throws Exception {
        need(r, "products", r.num("product_id"), "product");
        return new JSONObject().put("items", Store.array(variantsOf(r, r.num("product_id"))));
    }

    static JSONObject variantSave(ApiStub.Req r) throws Exception {
        perm(r, "products");
        JSONObject b = r.body;
        JSONObject p = need(r, "products", b.optLong("product_id", 0), "product");
        long id = b.optLong("id", 0);
        JSONObject v = id > 0 ? need(r, "variants", id, "variant") : new JSONObject().put("product_id", p.getLong("id"));
        if (v.optLong("product_id") != p.getLong("id")) throw new ApiStub.Fail("variant " + id + " is not of this product");
        if (text(b, "name").isEmpty()) throw new ApiStub.Fail("variant name is required");
        int active = b.has("active") ? b.optInt("active", 1) : 1;
        if (active == 1) barcodeFree(r, text(b, "barcode"), id);
        double buy = number(b.opt("purchase_price"), 0, "purchase_price"), sell = number(b.opt("sell_price"), 0, "sell_price");
        Object stock = stockValue(b.opt("stock"));
        v.put("name", text(b, "name")).put("barcode", text(b, "barcode")).put("purchase_price", buy)
                .put("sell_price", sell).put("stock", stock).put("active", active == 1 ? 1 : 0);
        if (id == 0) r.store.insert(r.shopId(), "variants", v);
        syncStock(r, p);
        return new JSONObject().put("id", v.getLong("id")).put("variant", v);
    }

    /** A variant that a sale names is kept (deactivated) for its history; any other is deleted. */
    static JSONObject variantDelete(ApiStub.Req r) throws Exception {
        perm(r, "products");
        JSONObject v = need(r, "variants", r.body.optLong("id", 0), "variant");
        boolean sold = false;
        for (JSONObject s : r.store.rows(r.shopId(), "sales")) {
            JSONArray items = s.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++)
                if (items.optJSONObject(i) != null && items.optJSONObject(i).optLong("variant_id") == v.getLong("id")) sold = true;
        }
        if (sold) v.put("active", 0);
        else r.store.remove(r.shopId(), "variants", v.getLong("id"));
        JSONObject p = r.store.find(r.shopId(), "products", v.optLong("product_id"));
        if (p != null) syncStock(r, p);
        return new JSONObject().put("mode", sold ? "deactivated" : "deleted").put("id", v.getLong("id"));
    }

    static JSONObject recipe(ApiStub.Req r) throws Exception {
        long pid = r.num("product_id");
        need(r, "products", pid, "product " + pid);
        JSONArray items = new JSONArray();
        for (JSONObject line : r.store.rows(r.shopId(), "recipes")) {
            if (line.optLong("product_id") != pid) continue;
            JSONObject ing = r.store.find(r.shopId(), "products", line.optLong("ingredient_id"));
            items.put(new JSONObject().put("ingredient_id", line.optLong("ingredient_id"))
                    .put("name", ing == null ? "" : ing.optString("name", "")).put("qty", line.optDouble("qty", 0)));
        }
        return new JSONObject().put("items", items);
    }

    // ---------- export and import ----------

    static String cell(JSONObject p, String col) {
        if (p.isNull(col)) return "";
        Object v = p.opt(col);
        return v instanceof Number ? Figures.qty(((Number) v).doubleValue()) : String.valueOf(v);
    }

    static Object productsExport(ApiStub.Req r) throws Exception {
        perm(r, "products");
        List<String[]> rows = new ArrayList<>();
        rows.add(COLUMNS);
        for (JSONObject p : liveProducts(r)) {
            String[] row = new String[COLUMNS.length];
            for (int i = 0; i < COLUMNS.length; i++) row[i] = cell(p, COLUMNS[i]);
            rows.add(row);
        }
        String name = "products-" + Store.today().replace("-", "");
        if ("csv".equals(r.str("format"))) {
            StringBuilder sb = new StringBuilder("\uFEFF");
            for (String[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    String c = row[i];
                    if (c.contains(",") || c.contains("\"") || c.contains("\n")) c = "\"" + c.replace("\"", "\"\"") + "\"";
                    sb.append(i > 0 ? "," : "").append(c);
                }
                sb.append("\r\n");
            }
            return new ApiStub.Raw(200, "text/csv; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8), name + ".csv");
        }
        if (!"xlsx".equals(r.str("format"))) throw new ApiStub.Fail("format must be xlsx or csv");
        return new ApiStub.Raw(200, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx(rows), name + ".xlsx");
    }

    /** A one-sheet workbook "Products": numbers as numbers, other cells as inline strings. */
    static byte[] xlsx(List<String[]> rows) throws Exception {
        StringBuilder sheet = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><worksheet xmlns=\""
                + "http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        for (int i = 0; i < rows.size(); i++) {
            sheet.append("<row r=\"").append(i + 1).append("\">");
            for (int j = 0; j < rows.get(i).length; j++) {
                String c = rows.get(i)[j], ref = (char) ('A' + j) + String.valueOf(i + 1);
                if (i > 0 && c.matches("-?\\d+(\\.\\d+)?")) sheet.append("<c r=\"").append(ref).append("\"><v>").append(c).append("</v></c>");
                else if (!c.isEmpty()) sheet.append("<c r=\"").append(ref).append("\" t=\"inlineStr\"><is><t>").append(Figures.xml(c)).append("</t></is></c>");
            }
            sheet.append("</row>");
        }
        sheet.append("</sheetData></worksheet>");
        Map<String, String> sheets = new LinkedHashMap<>();
        sheets.put("Products", sheet.toString());
        return ApiStub.workbook(sheets);
    }

    static List<List<String>> readCsv(String text) {
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder c = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                if (ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') { c.append('"'); i++; }
                else if (ch == '"') quoted = false;
                else c.append(ch);
            } else if (ch == '"') quoted = true;
            else if (ch == ',' || ch == ';') { row.add(c.toString()); c.setLength(0); }
            else if (ch == '\n' || ch == '\r') {
                if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                row.add(c.toString()); c.setLength(0);
                rows.add(row); row = new ArrayList<>();
            } else c.append(ch);
        }
        if (c.length() > 0 || !row.isEmpty()) { row.add(c.toString()); rows.add(row); }
        return rows;
    }

    static String unxml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** The first worksheet of an .xlsx: shared, inline and plain cells, placed by their column letters. */
    static List<List<String>> readXlsx(byte[] bytes) throws Exception {
        Map<String, String> parts = new HashMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; )
                if (e.getName().equals("xl/sharedStrings.xml") || e.getName().matches("xl/worksheets/sheet\\d+\\.xml"))
                    parts.put(e.getName(), new String(ApiStub.readAll(z), StandardCharsets.UTF_8));
        }
        String sheet = parts.get("xl/worksheets/sheet1.xml");
        if (sheet == null) throw new ApiStub.Fail("the file is not an .xlsx workbook");
        List<String> shared = new ArrayList<>();
        Matcher si = Pattern.compile("<si>(.*?)</si>", Pattern.DOTALL).matcher(parts.getOrDefault("xl/sharedStrings.xml", ""));
        while (si.find()) shared.add(texts(si.group(1)));
        List<List<String>> rows = new ArrayList<>();
        Matcher row = Pattern.compile("<row[^>]*>(.*?)</row>", Pattern.DOTALL).matcher(sheet);
        Pattern cellP = Pattern.compile("<c r=\"([A-Z]+)\\d+\"([^>]*?)(?:/>|>(.*?)</c>)", Pattern.DOTALL);
        while (row.find()) {
            List<String> cells = new ArrayList<>();
            Matcher c = cellP.matcher(row.group(1));
            while (c.find()) {
                int col = 0;
                for (char ch : c.group(1).toCharArray()) col = col * 26 + (ch - 'A' + 1);
                while (cells.size() < col - 1) cells.add("");
                String body = c.group(3) == null ? "" : c.group(3);
                Matcher v = Pattern.compile("<v>(.*?)</v>", Pattern.DOTALL).matcher(body);
                String val = c.group(2).contains("t=\"inlineStr\"") ? texts(body) : v.find() ? unxml(v.group(1)) : "";
                if (c.group(2).contains("t=\"s\"") && !val.isEmpty()) val = shared.get(Integer.parseInt(val.trim()));
                cells.add(val);
            }
            rows.add(cells);
        }
        return rows;
    }

    static String texts(String xml) {
        StringBuilder sb = new StringBuilder();
        Matcher t = Pattern.compile("<t[^>]*>(.*?)</t>", Pattern.DOTALL).matcher(xml);
        while (t.find()) sb.append(unxml(t.group(1)));
        return sb.toString();
    }

    /** Each row creates a product, or updates the one its id (else its sku) names; bad rows are skipped with a reason. */
    static JSONObject productsImport(ApiStub.Req r) throws Exception {
        perm(r, "products");
        byte[] file = r.files.get("file");
        if (file == null || file.length == 0) throw new ApiStub.Fail("no file was uploaded");
        String fname = r.body.optString("file_filename", "").toLowerCase();
        boolean zip = file.length > 1 && file[0] == 'P' && file[1] == 'K';
        if (fname.endsWith(".xls") && !zip) throw new ApiStub.Fail(415, "old .xls files are not read: save it as .xlsx or .csv", "UNSUPPORTED");
        List<List<String>> rows = zip ? readXlsx(file) : readCsv(new String(file, StandardCharsets.UTF_8));
        if (rows.isEmpty()) throw new ApiStub.Fail("the file is empty");
        List<String> head = new ArrayList<>();
        for (String h : rows.get(0)) head.add(h.trim().toLowerCase().replace(' ', '_'));
        if (!head.contains("name")) throw new ApiStub.Fail("the first row must name the columns, with a name column");
        int created = 0, updated = 0;
        JSONArray skipped = new JSONArray();
        for (int i = 1; i < rows.size(); i++) {
            List<String> cells = rows.get(i);
            JSONObject in = new JSONObject();
            boolean blank = true;
            for (int j = 0; j < head.size(); j++) {
                String c = j < cells.size() ? cells.get(j).trim() : "";
                blank &= c.isEmpty();
                if (!"id".equals(head.get(j)) && java.util.Arrays.asList(COLUMNS).contains(head.get(j))) in.put(head.get(j), c);
            }
            if (blank) continue;
            int at = head.indexOf("id");
            long id = 0;
            try { id = at >= 0 && at < cells.size() && !cells.get(at).trim().isEmpty() ? Long.parseLong(cells.get(at).trim()) : 0; }
            catch (NumberFormatException e) { id = -1; }
            try {
                if (id < 0) throw new ApiStub.Fail("id must be a number");
                if (text(in, "name").isEmpty()) throw new ApiStub.Fail("name is required");
                JSONObject p = id > 0 ? r.store.find(r.shopId(), "products", id) : null;
                String sku = text(in, "sku");
                if (p == null && !sku.isEmpty())
                    for (JSONObject x : liveProducts(r)) if (sku.equals(x.optString("sku"))) p = x;
                JSONObject target = p != null ? new JSONObject(p.toString()) : newProduct();
                if (p != null && hasActiveVariants(r, p.getLong("id"))) in.remove("stock");
                applyFields(in, target);
                if (p == null) { r.store.insert(r.shopId(), "products", target); created++; }
                else {
                    ApiStub.copyAllBut(target, p);
                    updated++;
                }
            } catch (ApiStub.Fail f) {
                skipped.put(new JSONObject().put("row", i + 1).put("reason", f.getMessage()));
            }
        }
        return new JSONObject().put("created", created).put("updated", updated).put("skipped", skipped);
    }

    // ---------- stock counts ----------

    static JSONObject stockCount(ApiStub.Req r) throws Exception {
        perm(r, "products");
        String action = r.str("action");
        if ("list".equals(action)) {
            JSONArray items = new JSONArray();
            List<JSONObject> rows = new ArrayList<>(r.store.rows(r.shopId(), "stock_counts"));
            Collections.reverse(rows);
            for (JSONObject c : rows) {
                JSONArray lines = c.getJSONArray("lines");
                int counted = 0;
                for (int i = 0; i < lines.length(); i++) if (!lines.getJSONObject(i).isNull("counted_qty")) counted++;
                items.put(ApiStub.copy(c, new JSONObject(), "id", "status", "created_at", "user_name", "note")
                        .put("counted", counted).put("lines", lines.length()));
            }
            return new JSONObject().put("items", items);
        }
        if ("create".equals(action)) {
            JSONArray lines = new JSONArray();
            for (JSONObject p : liveProducts(r)) {
                List<JSONObject> vs = new ArrayList<>();
                for (JSONObject v : variantsOf(r, p.getLong("id"))) if (v.optInt("active", 1) == 1) vs.add(v);
                if (vs.isEmpty()) vs.add(null);
                for (JSONObject v : vs) {
                    JSONObject row = v == null ? p : v;
                    if (!tracked(row)) continue;
                    lines.put(new JSONObject().put("id", r.store.nextId()).put("product_id", p.getLong("id"))
                            .put("variant_id", v == null ? 0 : v.getLong("id")).put("name", p.optString("name", ""))
                            .put("variant_name", v == null ? "" : v.optString("name", "")).put("system_qty", row.optDouble("stock", 0))
                            .put("counted_qty", JSONObject.NULL)
                            .put("purchase_price", row.optDouble("purchase_price", 0)));
                }
            }
            JSONObject c = r.store.insert(r.shopId(), "stock_counts", new JSONObject().put("status", "draft")
                    .put("user_name", r.userName()).put("note", r.str("note")).put("lines", lines));
            return new JSONObject().put("id", c.getLong("id"));
        }
        JSONObject c = need(r, "stock_counts", r.num("id"), "stock count");
        JSONArray lines = c.getJSONArray("lines");
        if ("get".equals(action)) {
            return new JSONObject().put("count", ApiStub.copy(c, new JSONObject(), "id", "status", "created_at", "user_name", "note"))
                    .put("lines", lines);
        }
        if (!"draft".equals(c.optString("status"))) throw new ApiStub.Fail(409, "this count is already posted", "POSTED");
        if ("save_lines".equals(action)) {
            JSONObject counted = r.body.optJSONObject("counted");
            if (counted == null) throw new ApiStub.Fail("counted is required");
            Map<String, Object> values = new HashMap<>();
            for (java.util.Iterator<String> it = counted.keys(); it.hasNext(); ) { String k = it.next(); values.put(k, stockValue(counted.get(k))); }
            for (int i = 0; i < lines.length(); i++) {
                JSONObject l = lines.getJSONObject(i);
                String k = String.valueOf(l.getLong("id"));
                if (values.containsKey(k)) l.put("counted_qty", values.get(k));
            }
            return new JSONObject().put("id", c.getLong("id"));
        }
        if ("post".equals(action)) {
            for (int i = 0; i < lines.length(); i++) {
                JSONObject l = lines.getJSONObject(i);
                if (l.isNull("counted_qty")) continue;
                JSONObject p = r.store.find(r.shopId(), "products", l.optLong("product_id"));
                if (p == null) continue;
                JSONObject v = l.optLong("variant_id") > 0 ? r.store.find(r.shopId(), "variants", l.optLong("variant_id")) : null;
                if (l.optLong("variant_id") > 0 && v == null) continue;
                setStock(r, p, v, l.getDouble("counted_qty"));
            }
            c.put("status", "posted").put("posted_at", Store.now());
            return new JSONObject().put("id", c.getLong("id"));
        }
        throw new ApiStub.Fail("unknown action " + action);
    }

    // ---------- transfers between shops ----------

    static long ownerOf(ApiStub.Req r) { return r.shop().optLong("owner_id"); }

    static JSONObject transferRow(ApiStub.Req r, JSONObject t) throws Exception {
        return ApiStub.copy(t, new JSONObject(), "id", "status", "created_at", "note")
                .put("from_name", r.store.shop(t.getLong("from_shop")).optString("name", ""))
                .put("to_name", r.store.shop(t.getLong("to_shop")).optString("name", ""));
    }

    static JSONObject transfer(ApiStub.Req r) throws Exception {
        perm(r, "products");
        String action = r.str("action");
        List<JSONObject> all = r.store.rows(0, "shop_transfers");
        if ("shops".equals(action)) {
            JSONArray shops = new JSONArray();
            for (JSONObject s : allShops(r))
                shops.put(new JSONObject().put("id", s.getLong("id")).put("name", s.optString("name", "")));
            return new JSONObject().put("current_shop_id", r.shopId()).put("shops", shops);
        }
        if ("list".equals(action)) {
            JSONArray items = new JSONArray();
            for (int i = all.size() - 1; i >= 0; i--) {
                JSONObject t = all.get(i);
                if (t.getLong("from_shop") != r.shopId() && t.getLong("to_shop") != r.shopId()) continue;
                items.put(transferRow(r, t).put("items", t.getJSONArray("items").length()));
            }
            return new JSONObject().put("items", items);
        }
        if ("create".equals(action)) {
            JSONObject to = r.store.shop(r.body.optLong("to_shop", 0));
            if (to == null || to.optLong("owner_id") != ownerOf(r) || to.getLong("id") == r.shopId())
                throw new ApiStub.Fail(404, "pick another shop of yours", "NOT_FOUND");
            JSONArray in = r.body.optJSONArray("items"), items = new JSONArray();
            if (in == null || in.length() == 0) throw new ApiStub.Fail("add at least one product");
            for (int i = 0; i < in.length(); i++) {
                JSONObject it = in.getJSONObject(i);
                long pid = it.optLong("product_id", 0);
                JSONObject p = need(r, "products", pid, "product " + pid);
                double qty = number(it.opt("qty"), 0, "qty");
                if (qty <= 0) throw new ApiStub.Fail("qty must be above 0");
                if (hasActiveVariants(r, pid)) throw new ApiStub.Fail(p.optString("name") + " has variants: move it by purchase or count");
                if (tracked(p) && p.optDouble("stock", 0) < qty) throw new ApiStub.Fail("only " + cell(p, "stock") + " of " + p.optString("name") + " in stock");
                items.put(new JSONObject().put("product_id", pid).put("name", p.optString("name", "")).put("variant_name", "").put("qty", qty));
            }
            JSONObject t = new JSONObject().put("id", r.store.nextId()).put("created_at", Store.now()).put("from_shop", r.shopId())
                    .put("to_shop", to.getLong("id")).put("status", "pending").put("note", r.str("note").trim()).put("items", items);
            r.store.insert(0, "shop_transfers", t);
            return new JSONObject().put("id", t.getLong("id"));
        }
        JSONObject t = null;
        for (JSONObject x : all)
            if (x.getLong("id") == r.num("id") && (x.getLong("from_shop") == r.shopId() || x.getLong("to_shop") == r.shopId())) t = x;
        if (t == null) throw new ApiStub.Fail(404, "transfer not found", "NOT_FOUND");
        if ("get".equals(action)) return new JSONObject().put("transfer", transferRow(r, t)).put("items", t.getJSONArray("items"));
        if (!"pending".equals(t.optString("status"))) throw new ApiStub.Fail(409, "this transfer is already " + t.optString("status"), "NOT_PENDING");
        if ("cancel".equals(action)) {
            t.put("status", "cancelled");
            return new JSONObject().put("id", t.getLong("id"));
        }
        if ("receive".equals(action)) {
            if (t.getLong("to_shop") != r.shopId()) throw new ApiStub.Fail(403, "only the receiving shop can receive it", "FORBIDDEN");
            long from = t.getLong("from_shop"), here = r.shopId();
            JSONArray items = t.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                JSONObject src = r.store.find(from, "products", it.getLong("product_id"));
                if (src != null && tracked(src) && src.optDouble("stock", 0) < it.getDouble("qty"))
                    throw new ApiStub.Fail("the sending shop has only " + cell(src, "stock") + " of " + it.optString("name"));
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                double qty = it.getDouble("qty");
                JSONObject src = r.store.find(from, "products", it.getLong("product_id"));
                if (src != null && tracked(src)) src.put("stock", r3(src.optDouble("stock", 0) - qty));
                JSONObject dst = null;
                for (JSONObject p : r.store.rows(here, "products")) {
                    boolean sameSku = src != null && !src.optString("sku").isEmpty() && src.optString("sku").equals(p.optString("sku"));
                    if (sameSku || (dst == null && it.optString("name").equals(p.optString("name")))) dst = p;
                }
                if (dst == null) {
                    dst = newProduct().put("name", it.optString("name")).put("stock", 0.0);
                    if (src != null) ApiStub.copy(src, dst, "sku", "category", "purchase_price", "sale_price", "low_stock_threshold", "warranty_months");
                    r.store.insert(here, "products", dst);
                }
                if (tracked(dst)) dst.put("stock", r3(dst.optDouble("stock", 0) + qty));
            }
            t.put("status", "received").put("received_at", Store.now());
            return new JSONObject().put("id", t.getLong("id"));
        }
        throw new ApiStub.Fail("unknown action " + action);
    }

    /** The shops of the signed-in shop's owner, oldest first. */
    static List<JSONObject> allShops(ApiStub.Req r) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : r.store.shops.values()) if (s.optLong("owner_id") == ownerOf(r)) out.add(s);
        out.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
        return out;
    }

    // ---------- warehouses ----------

    /** What a warehouse holds of a product: the first warehouse holds all stock the others do not. */
    static double held(ApiStub.Req r, long warehouseId, JSONObject p) {
        List<JSONObject> whs = r.store.rows(r.shopId(), "warehouses");
        double others = 0, own = 0;
        for (JSONObject s : r.store.rows(r.shopId(), "warehouse_stock")) {
            if (s.optLong("product_id") != p.optLong("id")) continue;
            if (s.optLong("warehouse_id") == warehouseId) own = s.optDouble("qty", 0);
            else others += s.optDouble("qty", 0);
        }
        boolean main = !whs.isEmpty() && whs.get(0).optLong("id") == warehouseId;
        return r3(main ? p.optDouble("stock", 0) - others : own);
    }

    static JSONObject warehouses(ApiStub.Req r) throws Exception {
        perm(r, "warehouses");
        String action = r.str("action");
        List<JSONObject> whs = r.store.rows(r.shopId(), "warehouses");
        if ("list".equals(action)) return new JSONObject().put("warehouses", Store.array(whs));
        if ("save".equals(action)) {
            String name = r.str("name").trim();
            if (name.isEmpty()) throw new ApiStub.Fail("name is required");
            return new JSONObject().put("id", r.store.insert(r.shopId(), "warehouses", new JSONObject().put("name", name)).getLong("id"));
        }
        if ("stock".equals(action)) {
            long wid = r.num("warehouse_id");
            if (wid > 0) need(r, "warehouses", wid, "warehouse");
            JSONArray rows = new JSONArray();
            for (JSONObject p : liveProducts(r)) {
                if (!tracked(p)) continue;
                double qty = wid > 0 ? held(r, wid, p) : p.optDouble("stock", 0);
                if (wid <= 0 || qty != 0) rows.put(new JSONObject().put("product_id", p.getLong("id")).put("name", p.optString("name", "")).put("qty", qty));
            }
            return new JSONObject().put("stock", rows);
        }
        if ("low_stock".equals(action)) {
            JSONArray rows = new JSONArray();
            for (JSONObject p : liveProducts(r))
                if (Figures.lowStock(p))
                    rows.put(new JSONObject().put("product_id", p.getLong("id")).put("name", p.optString("name", "")).put("qty", p.optDouble("stock", 0)));
            return new JSONObject().put("low_stock", rows);
        }
        if ("transfer".equals(action)) {
            JSONObject from = need(r, "warehouses", r.body.optLong("from_warehouse_id", 0), "from warehouse");
            JSONObject to = need(r, "warehouses", r.body.optLong("to_warehouse_id", 0), "to warehouse");
            if (from == to) throw new ApiStub.Fail("pick two different warehouses");
            JSONObject p = need(r, "products", r.body.optLong("product_id", 0), "product");
            double qty = number(r.body.opt("qty"), 0, "qty");
            if (qty <= 0) throw new ApiStub.Fail("qty must be above 0");
            if (!tracked(p)) throw new ApiStub.Fail(p.optString("name") + " has no stock count to move");
            double has = held(r, from.getLong("id"), p);
            if (has < qty) throw new ApiStub.Fail(from.optString("name") + " holds only " + Figures.qty(has) + " of " + p.optString("name"));
            for (JSONObject w : new JSONObject[]{from, to}) {
                JSONObject row = null;
                for (JSONObject s : r.store.rows(r.shopId(), "warehouse_stock"))
                    if (s.optLong("warehouse_id") == w.getLong("id") && s.optLong("product_id") == p.getLong("id")) row = s;
                if (row == null) row = r.store.insert(r.shopId(), "warehouse_stock", new JSONObject()
                        .put("warehouse_id", w.getLong("id")).put("product_id", p.getLong("id")).put("qty", 0.0));
                row.put("qty", r3(row.optDouble("qty", 0) + (w == from ? -qty : qty)));
            }
            return new JSONObject().put("from_qty", held(r, from.getLong("id"), p)).put("to_qty", held(r, to.getLong("id"), p));
        }
        throw new ApiStub.Fail("unknown action " + action);
    }

    // ---------- wastage ----------

    static JSONObject wastage(ApiStub.Req r) throws Exception {
        perm(r, "products");
        if ("GET".equals(r.method)) {
            JSONArray items = new JSONArray();
            List<JSONObject> rows = r.store.rows(r.shopId(), "wastage");
            for (int i = rows.size() - 1; i >= 0 && items.length() < 100; i--) items.put(rows.get(i));
            return new JSONObject().put("items", items);
        }
        long pid = r.body.optLong("product_id", 0);
        JSONObject p = need(r, "products", pid, "product " + pid);
        double qty = number(r.body.opt("qty"), 0, "qty");
        if (qty <= 0) throw new ApiStub.Fail("qty must be above 0");
        if (hasActiveVariants(r, pid)) throw new ApiStub.Fail(p.optString("name") + " has variants: write it off by a stock count");
        if (tracked(p) && p.optDouble("stock", 0) < qty) throw new ApiStub.Fail("only " + cell(p, "stock") + " of " + p.optString("name") + " in stock");
        if (tracked(p)) p.put("stock", r3(p.optDouble("stock", 0) - qty));
        JSONObject w = r.store.insert(r.shopId(), "wastage", new JSONObject().put("product_id", pid)
                .put("product_name", p.optString("name", "")).put("qty", qty).put("reason", r.str("reason").trim())
                .put("cost", r3(qty * p.optDouble("purchase_price", 0))).put("user_name", r.userName()));
        return new JSONObject().put("id", w.getLong("id")).put("stock", p.opt("stock"));
    }

    // ---------- product alerts ----------

    /**
     * The product alerts (AlertsActivity reads them from reports_v340.php?action=alerts): expired and
     * expiring-soon products by their stored expiry dates, and tracked products at or under their reorder level.
     */
    static JSONObject productAlerts(ApiStub.Req r) throws Exception {
        JSONArray expired = new JSONArray(), expiring = new JSONArray(), reorder = new JSONArray();
        String today = Store.today(), limit = LocalDate.now().plusDays(EXPIRY_WARN_DAYS).toString();
        for (JSONObject p : liveProducts(r)) {
            String exp = p.isNull("expiry_date") ? "" : p.optString("expiry_date", "");
            JSONObject row = new JSONObject().put("id", p.getLong("id")).put("name", p.optString("name", ""))
                    .put("expiry_date", exp).put("stock", p.isNull("stock") ? JSONObject.NULL : p.opt("stock"));
            if (!exp.isEmpty() && exp.compareTo(today) < 0) expired.put(row);
            else if (!exp.isEmpty() && exp.compareTo(limit) <= 0) expiring.put(row);
            if (tracked(p) && !p.isNull("reorder_level") && p.optDouble("stock", 0) <= p.optDouble("reorder_level", 0))
                reorder.put(new JSONObject().put("id", p.getLong("id")).put("name", p.optString("name", ""))
                        .put("stock", p.optDouble("stock", 0)).put("reorder_level", p.optDouble("reorder_level", 0)));
        }
        return new JSONObject().put("expired", expired).put("expiring", expiring).put("reorder", reorder);
    }
}
