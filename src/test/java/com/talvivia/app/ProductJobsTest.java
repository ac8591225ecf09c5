package com.talvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Products, variants, recipes, import/export, stock counts, transfers, warehouses and wastage, through the screens. */
public class ProductJobsTest extends AppTestBase {
    private long shop;

    // ---------- helpers ----------

    /** Saves a product through the app's own product_save call; returns its id. */
    private long product(String name, String sku, Object stock, Object... more) throws Exception {
        JSONObject b = new JSONObject().put("id", 0).put("name", name).put("sku", sku).put("purchase_price", 2)
                .put("sale_price", 5).put("stock", stock);
        for (int i = 0; i < more.length; i += 2) b.put((String) more[i], more[i + 1]);
        return ApiClient.postBlocking(ctx, "product_save.php", b).getLong("id");
    }

    private JSONObject row(String table, long id) { return api.store.find(shop, table, id); }

    /** Fills the local catalog as the app does: one sync round. */
    private void pull() {
        boolean[] done = {false};
        SyncEngine.syncNow(ctx, () -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Opens a screen from its Home tile, as the user does. */
    private <T extends Activity> T fromHome(String label) throws Exception {
        HomeActivity home = open(HomeActivity.class);
        waitFor(() -> exact(home, label) != null);
        View v = exact(home, label);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        return follow(started(home));
    }

    private View exact(Activity a, String text) {
        for (View v : visible(a)) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        return null;
    }

    /** Types into the nth visible input whose hint is exactly the given one (dialogs first). */
    private void put(Activity a, String hint, int nth, String value) {
        field(visible(a), hint, nth).setText(value);
    }

    private static void put(List<View> views, String hint, int nth, String value) {
        field(views, hint, nth).setText(value);
    }

    private String text(Activity a, String hint) { return field(visible(a), hint, 0).getText().toString(); }

    private static EditText field(List<View> views, String hint, int nth) {
        for (View v : views)
            if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())) && nth-- == 0) return (EditText) v;
        throw new AssertionError("no input " + hint);
    }

    private static List<View> in(AlertDialog d) {
        List<View> out = new ArrayList<>();
        collect(d.getWindow().getDecorView(), out);
        return out;
    }

    private static void click(List<View> views, String text) {
        for (View v : views)
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
                while (!v.isClickable()) v = (View) v.getParent();
                v.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no view " + text);
    }

    private void button(Activity a, String text) {
        List<View> buttons = new ArrayList<>();
        for (View v : visible(a)) if (v instanceof Button) buttons.add(v);
        click(buttons, text);
    }

    /** Picks an entry of the list dialog that shows now. */
    private void pickItem(String text) {
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (String.valueOf(lv.getAdapter().getItem(i)).contains(text)) {
                lv.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no item " + text);
    }

    private void search(Activity a, String hintPart, String q) {
        type(a, hintPart, q);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** A picture source as SAF gives it: no file descriptor here, so readers fall back to its stream. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException(uri.toString());
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ProductEditActivity edit(long id) {
        return open(ProductEditActivity.class, new Intent(ctx, ProductEditActivity.class).putExtra("product_id", id));
    }

    private void save(ProductEditActivity e) {
        tap(e, "💾");
        waitFor(e::isFinishing);
    }

    // ---------- products ----------

    @Test
    public void k1_browseAndSearchProducts() throws Exception {
        shop = paidShop();
        product("Green Tea", "GT-1", JSONObject.NULL, "variants", new JSONArray()
                .put(new JSONObject().put("name", "Jar").put("barcode", "5550001").put("sale_price", 9).put("stock", 6)));
        product("Coffee", "CF-1", 1, "low_stock_threshold", 3);
        ProductsActivity p = fromHome("products");
        waitText(p, "Green Tea");
        assertTrue(shows(p, "variant 1"));
        assertTrue(shows(p, "prod_stock_lbl1prod_low_stock_badge"));
        search(p, "search", "Coffee");
        assertFalse(shows(p, "Green Tea"));
        search(p, "search", "5550001");
        assertTrue(shows(p, "Green Tea"));
        assertFalse(shows(p, "Coffee"));
    }

    @Test
    public void k2_exportProducts() throws Exception {
        shop = paidShop();
        product("Ghee, pure", "GH-1", 4);
        pull();
        ProductsActivity p = open(ProductsActivity.class);
        tap(p, "⬇ CSV");
        waitText(p, "file_created_title");
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        Intent create = started(p);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri dest = Uri.parse("content://docs/products.csv");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(ctx.getContentResolver()).registerOutputStream(dest, saved);
        shadowOf(p).receiveResult(create, Activity.RESULT_OK, new Intent().setData(dest));
        assertEquals("file_saved", toast());
        String csv = saved.toString("UTF-8");
        assertTrue(csv, csv.contains("id,name,sku,category,purchase_price,sale_price,stock"));
        assertTrue(csv, csv.contains(",\"Ghee, pure\",GH-1,,2,5,4,"));
    }

    @Test
    public void k3_importProductsBack() throws Exception {
        shop = paidShop();
        product("Honey", "HN-1", 8, "expiry_date", "2031-05-01");
        pull();
        ProductsActivity p = open(ProductsActivity.class);
        tap(p, "⬇ Excel");
        waitText(p, "file_created_title");
        File[] files = new File(ctx.getCacheDir(), "exports").listFiles();
        byte[] xlsx = Files.readAllBytes(files[0].toPath());
        // A second shop takes the file in.
        shop = paidShop();
        LocalDb.get(ctx).clearAllLocal();
        ProductsActivity p2 = open(ProductsActivity.class);
        tap(p2, "prod_import_btn");
        Intent pick = started(p2);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri src = Uri.parse("content://docs/products.xlsx");
        shadowOf(ctx.getContentResolver()).registerInputStream(src, new ByteArrayInputStream(xlsx));
        shadowOf(p2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(src));
        waitText(p2, "prod_new_lbl1prod_updated_sep0prod_skipped_sep0");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitText(p2, "Honey");
        JSONObject h = api.store.rows(shop, "products").get(0);
        assertEquals("HN-1", h.getString("sku"));
        assertEquals(8, h.getDouble("stock"), 0);
        assertEquals("2031-05-01", h.getString("expiry_date"));
    }

    @Test
    public void k4_addProductWithVariants() throws Exception {
        shop = paidShop();
        ProductsActivity list = open(ProductsActivity.class);
        tap(list, "product_new_title");
        ProductEditActivity e = follow(started(list));
        put(e, "product_name_req_lbl", 0, "Tea");
        put(e, "sku_barcode_lbl", 0, "TEA-1");
        put(e, "sale_price_money_lbl", 0, "50");
        tap(e, "add_variant");
        tap(e, "add_variant");
        put(e, "variant_name", 0, "Small");
        put(e, "barcode", 0, "111");
        put(e, "sell_price_money_lbl", 0, "40");
        put(e, "stock_lbl", 1, "5");
        put(e, "variant_name", 1, "Large");
        put(e, "barcode", 1, "222");
        put(e, "stock_lbl", 2, "7");
        save(e);
        JSONObject p = api.store.rows(shop, "products").get(0);
        assertEquals("Tea", p.getString("name"));
        assertEquals(12, p.getDouble("stock"), 0);
        List<JSONObject> vs = api.store.rows(shop, "variants");
        assertEquals(2, vs.size());
        assertEquals(40, vs.get(0).getDouble("sell_price"), 0);
        assertEquals("222", vs.get(1).getString("barcode"));
        ProductsActivity after = open(ProductsActivity.class);
        waitText(after, "Tea");
        assertTrue(shows(after, "variant 2"));
    }

    @Test
    public void k4_addProductOfflineGoesThroughSyncPush() throws Exception {
        shop = paidShop();
        android.net.ConnectivityManager cm = ctx.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ProductEditActivity e = edit(0);
        put(e, "product_name_req_lbl", 0, "Candle");
        put(e, "stock_lbl", 0, "");
        save(e);
        assertEquals("offline_saved", toast());
        shadowOf(cm).setActiveNetworkInfo(online);
        pull();
        assertEquals(0, LocalDb.get(ctx).pendingCount());
        JSONObject p = api.store.rows(shop, "products").get(0);
        assertEquals("Candle", p.getString("name"));
        assertTrue(p.isNull("stock"));
        assertEquals(p.getLong("id"), LocalDb.get(ctx).listProducts("Candle", "").get(0).getLong("id"));
    }

    @Test
    public void k5_editProduct() throws Exception {
        shop = paidShop();
        long id = product("Oil", "OL-1", 9);
        pull();
        ProductsActivity list = open(ProductsActivity.class);
        tap(list, "Oil");
        ProductEditActivity e = follow(started(list));
        waitFor(() -> "9".equals(text(e, "stock_lbl")));
        put(e, "product_name_req_lbl", 0, "Mustard Oil");
        put(e, "stock_lbl", 0, "");
        put(e, "reorder_level_lbl", 0, "4");
        tap(e, "pick_image_btn");
        Intent pick = started(e);
        Uri photo = Uri.parse("content://media/photo.jpg");
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "jpg", jpg);
        byte[] jpeg = jpg.toByteArray();
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        save(e);
        assertEquals("product_image_saved", toast());
        JSONObject p = row("products", id);
        assertEquals("Mustard Oil", p.getString("name"));
        assertTrue(p.isNull("stock"));
        assertEquals(4, p.getDouble("reorder_level"), 0);
        assertTrue(p.getString("image_url").startsWith("https://"));
        ProductsActivity after = open(ProductsActivity.class);
        waitText(after, "Mustard Oil");
        assertTrue(shows(after, "prod_stock_lbl—"));
        waitText(edit(id), "remove_current_image");
    }

    @Test
    public void k6_manageVariants() throws Exception {
        shop = paidShop();
        long id = product("Shirt", "SH-1", JSONObject.NULL, "variants", new JSONArray()
                .put(new JSONObject().put("name", "Small").put("barcode", "701").put("sale_price", 9).put("stock", 5)));
        ProductEditActivity e = edit(id);
        waitText(e, "Small  ·  active");
        tap(e, "add_variant");
        put(e, "variant_name", 0, "Large");
        put(e, "barcode", 0, "702");
        put(e, "sell_price_money_lbl", 0, "60");
        put(e, "stock_lbl", 0, "4");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitText(e, "Large  ·  active");
        assertEquals(9, row("products", id).getDouble("stock"), 0);
        tap(e, "delete");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !shows(e, "Small"));
        assertEquals("variant_deleted", toast());
        List<JSONObject> vs = api.store.rows(shop, "variants");
        assertEquals(1, vs.size());
        assertEquals(60, vs.get(0).getDouble("sell_price"), 0);
        assertEquals(4, row("products", id).getDouble("stock"), 0);
    }

    @Test
    public void k7_makeRecipe() throws Exception {
        shop = paidShop();
        Prefs.saveRestaurantConfig(ctx, true, new ArrayList<>());
        long rice = product("Rice", "RC-1", 100);
        long dish = product("Biryani", "BR-1", JSONObject.NULL);
        pull();
        ProductEditActivity e = edit(dish);
        waitFor(() -> "Biryani".equals(text(e, "product_name_req_lbl")));
        settle();
        tap(e, "recipe_add");
        tap(e, "recipe_pick");
        pickItem("Rice");
        put(e, "recipe_qty_hint", 0, "0.2");
        save(e);
        JSONObject line = api.store.rows(shop, "recipes").get(0);
        assertEquals(dish, line.getLong("product_id"));
        assertEquals(rice, line.getLong("ingredient_id"));
        assertEquals(0.2, line.getDouble("qty"), 1e-9);
        ProductEditActivity again = edit(dish);
        waitText(again, "🥘 Rice");
    }

    @Test
    public void k8_scanBarcodeThenFindByIt() throws Exception {
        shop = paidShop();
        product("Shampoo", "SP-1", 3);
        ProductEditActivity e = edit(0);
        put(e, "product_name_req_lbl", 0, "Soap");
        tap(e, "scan");
        Intent scan = started(e);
        ScanActivity s = follow(scan);
        s.handleCode("8901234567890");
        assertTrue(s.isFinishing());
        shadowOf(e).receiveResult(scan, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("8901234567890", text(e, "sku_barcode_lbl"));
        save(e);
        pull();
        ProductsActivity list = open(ProductsActivity.class);
        waitText(list, "Shampoo");
        search(list, "search", "8901234567890");
        assertTrue(shows(list, "Soap"));
        assertFalse(shows(list, "Shampoo"));
    }

    // ---------- stock counts ----------

    @Test
    public void t1_browseAndOpenCount() throws Exception {
        shop = paidShop();
        product("Flour", "FL-1", 20);
        long first = 0, id = 0;
        for (int i = 0; i < 12; i++) {
            id = ApiClient.postBlocking(ctx, "stock_count.php", new JSONObject().put("action", "create")).getLong("id");
            if (first == 0) first = id;
        }
        StockCountActivity a = open(StockCountActivity.class);
        waitText(a, "#" + id + "  ·  stock_count_draft");
        assertTrue(shows(a, "stock_count_counted: 0/1"));
        // The oldest count sits at the foot of the list; opening it brings the screen back to the top.
        a.scroll.scrollTo(0, 5000);
        assertTrue(a.scroll.getScrollY() > 0);
        tap(a, "#" + first + " ");
        waitText(a, "Flour");
        assertTrue(shows(a, "stock_count_system: 20"));
        assertEquals(0, a.scroll.getScrollY());
    }

    @Test
    public void t2_startCount() throws Exception {
        shop = paidShop();
        product("Flour", "FL-1", 20);
        product("Loose salt", "LS-1", JSONObject.NULL);
        StockCountActivity a = fromHome("stock_count_title");
        waitText(a, "stock_count_empty");
        tap(a, "stock_count_new");
        waitText(a, "stock_count_system: 20");
        JSONObject c = api.store.rows(shop, "stock_counts").get(0);
        assertEquals("draft", c.getString("status"));
        assertEquals(1, c.getJSONArray("lines").length());
        assertFalse(shows(a, "Loose salt"));
    }

    @Test
    public void t3_enterCountAndPost() throws Exception {
        shop = paidShop();
        long flour = product("Flour", "FL-1", 20);
        StockCountActivity a = open(StockCountActivity.class);
        tap(a, "stock_count_new");
        waitText(a, "Flour");
        put(a, "stock_count_counted", 0, "18");
        tap(a, "💾");
        waitText(a, "stock_count_variance (report_profit_lbl): " + Ui.money(-4));
        assertEquals(20, row("products", flour).getDouble("stock"), 0);
        tap(a, "✅");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitText(a, "stock_count_posted");
        assertEquals(18, row("products", flour).getDouble("stock"), 0);
        assertEquals("posted", api.store.rows(shop, "stock_counts").get(0).getString("status"));
    }

    // ---------- transfers between shops ----------

    /** A second shop of the same owner (paid); the app stays signed in to the first. */
    private JSONObject branch() throws Exception {
        JSONObject d = ApiClient.postBlocking(ctx, "shop_create.php", new JSONObject().put("name", "Branch")
                .put("category", "Grocery").put("mobile", "01" + System.nanoTime() % 1000000000L).put("address", ""));
        api.setPaidUntil(d.getJSONObject("shop").getLong("id"), "2099-12-31");
        return d;
    }

    private long sendSugar(JSONObject to, long sugar) throws Exception {
        return ApiClient.postBlocking(ctx, "transfer.php", new JSONObject().put("action", "create")
                .put("to_shop", to.getJSONObject("shop").getLong("id"))
                .put("items", new JSONArray().put(new JSONObject().put("product_id", sugar).put("qty", 4)))).getLong("id");
    }

    @Test
    public void x1_browseAndViewTransfer() throws Exception {
        shop = paidShop();
        long id = sendSugar(branch(), product("Sugar", "SG-1", 10));
        TransferActivity a = open(TransferActivity.class);
        waitText(a, "#" + id + "  ·  transfer_pending");
        assertTrue(shows(a, " → Branch  ·  1 products"));
        tap(a, "#" + id);
        waitText(a, "• Sugar × 4");
        assertTrue(shows(a, "transfer_receive"));
    }

    @Test
    public void x2_receiveTransfer() throws Exception {
        shop = paidShop();
        long sugar = product("Sugar", "SG-1", 10);
        JSONObject b = branch();
        long id = sendSugar(b, sugar);
        Prefs.saveLoginSession(ctx, b.getString("token"), b.getJSONObject("user"), b.getJSONObject("shop"));
        TransferActivity a = open(TransferActivity.class);
        tap(a, "#" + id);
        tap(a, "✅ transfer_receive");
        waitText(a, "transfer_received");
        assertEquals("transfer_received_msg", toast());
        assertEquals(6, row("products", sugar).getDouble("stock"), 0);
        JSONObject there = api.store.rows(b.getJSONObject("shop").getLong("id"), "products").get(0);
        assertEquals("SG-1", there.getString("sku"));
        assertEquals(4, there.getDouble("stock"), 0);
    }

    @Test
    public void x3_createTransfer() throws Exception {
        shop = paidShop();
        long sugar = product("Sugar", "SG-1", 10);
        pull();
        long to = branch().getJSONObject("shop").getLong("id");
        TransferActivity a = fromHome("transfer_title");
        tap(a, "transfer_new");
        waitText(a, "transfer_to");
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        click(in(form), "transfer_pick_product");
        search(a, "search_product_hint", "Sug");
        tap(a, "📦 Sugar — 10");
        put(in(form), "transfer_qty", 0, "4");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitText(a, "transfer_pending");
        JSONObject t = api.store.rows(0, "shop_transfers").get(api.store.rows(0, "shop_transfers").size() - 1);
        assertEquals(to, t.getLong("to_shop"));
        assertEquals(4, t.getJSONArray("items").getJSONObject(0).getDouble("qty"), 0);
        assertEquals(10, row("products", sugar).getDouble("stock"), 0);
    }

    // ---------- warehouses ----------

    private long warehouse(String name) throws Exception {
        return ApiClient.postBlocking(ctx, "warehouses.php?action=save", new JSONObject().put("name", name)).getLong("id");
    }

    @Test
    public void h1_browseWarehouseStock() throws Exception {
        shop = paidShop();
        warehouse("Main");
        warehouse("Shelf");
        product("Rice", "RC-1", 10);
        WarehousesActivity a = open(WarehousesActivity.class);
        waitText(a, "Shelf");
        button(a, "warehouse_stock");
        waitText(a, "Rice");
        assertTrue(shows(a, "Main — warehouse_stock"));
        assertNotNull(exact(a, "10"));
    }

    @Test
    public void h2_addWarehouse() throws Exception {
        shop = paidShop();
        WarehousesActivity a = fromHome("warehouse");
        waitText(a, "warehouse_list_empty");
        tap(a, "warehouse_new");
        put(a, "warehouse_name_hint", 0, "Back room");
        tap(a, "v351_save");
        waitFor(() -> "warehouse_saved".equals(toast()));
        assertEquals("Back room", api.store.rows(shop, "warehouses").get(0).getString("name"));
        waitText(open(WarehousesActivity.class), "Back room");
    }

    @Test
    public void h3_lowStockAcrossWarehouses() throws Exception {
        shop = paidShop();
        product("Salt", "SL-1", 2, "low_stock_threshold", 5);
        product("Rice", "RC-1", 50, "low_stock_threshold", 5);
        WarehousesActivity a = open(WarehousesActivity.class);
        tap(a, "warehouse_low_stock");
        waitText(a, "Salt");
        assertTrue(shows(a, "warehouse_stock: 2"));
        assertFalse(shows(a, "Rice"));
    }

    @Test
    public void h4_moveStockBetweenWarehouses() throws Exception {
        shop = paidShop();
        long main = warehouse("Main"), shelf = warehouse("Shelf");
        product("Rice", "RC-1", 10);
        pull();
        WarehousesActivity a = open(WarehousesActivity.class);
        waitText(a, "Shelf");
        button(a, "warehouse_transfer");
        put(a, "warehouse_from", 0, String.valueOf(main));
        put(a, "warehouse_to", 0, String.valueOf(shelf));
        tap(a, "product_pick_title");
        tap(a, "📦 Rice");
        put(a, "warehouse_qty", 0, "3");
        button(a, "warehouse_transfer");
        waitFor(() -> "warehouse_transferred".equals(toast()));
        JSONObject held = api.store.rows(shop, "warehouse_stock").get(1);
        assertEquals(shelf, held.getLong("warehouse_id"));
        assertEquals(3, held.getDouble("qty"), 0);
        JSONObject stock = ApiClient.getBlocking(ctx, "warehouses.php?action=stock&warehouse_id=" + main);
        assertEquals(7, stock.getJSONArray("stock").getJSONObject(0).getDouble("qty"), 0);
    }

    // ---------- wastage ----------

    @Test
    public void w1_writeOffStock() throws Exception {
        shop = paidShop();
        long milk = product("Milk", "MK-1", 10);
        pull();
        WastageActivity a = fromHome("wastage");
        waitText(a, "wastage_empty");
        tap(a, "product_pick_title");
        tap(a, "📦 Milk");
        put(a, "wastage_qty", 0, "3");
        put(a, "wastage_reason", 0, "spoiled");
        tap(a, "wastage_save");
        waitText(a, "-3");
        assertTrue(shows(a, "spoiled"));
        assertEquals(7, row("products", milk).getDouble("stock"), 0);
        assertEquals(7, LocalDb.get(ctx).getProduct(milk).getDouble("stock"), 0);
        assertEquals("Milk", api.store.rows(shop, "wastage").get(0).getString("product_name"));
    }
}
