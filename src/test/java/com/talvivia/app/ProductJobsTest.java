/*
 * Drives the product, stock-count, transfer, warehouse, alert and wastage screens end to end under
 * Robolectric. Each test starts from paidShop and seeds data through the app's own product save or
 * direct posts to the test API. It then taps, types and answers dialogs on the real activities.
 * Last, it checks both what the screen shows and the rows the test server's store holds, read back
 * through rows and row. Expected texts join label strings with values exactly as the screens
 * render them, so a label followed by a count is matched as one run of text.
 */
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

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Products, variants, recipes, import/export, stock counts, transfers, warehouses and wastage, through the screens. */
public class ProductJobsTest extends AppTestBase {

    // ---------- helpers ----------

    /** Saves a product through the app's own product_save call; returns its id. */
    private long product(String name, String sku, Object stock, Object... more) throws Exception {
        // Builds the key/value list with sku first, then any pairs the caller adds, such as
        // variants, expiry_date or a threshold. saveProduct is given purchase price 2 and sale
        // price 5, which the CSV and count-variance checks below depend on.
        List<Object> fields = new ArrayList<>(Arrays.asList("sku", sku));
        fields.addAll(Arrays.asList(more));
        return saveProduct(name, 2, 5, stock, fields.toArray());
    }

    /**
     * Reads the first input whose hint matches. The edit tests poll it to learn when a loaded
     * product has filled the form.
     */
    private String text(Activity a, String hint) { return inputWithHint(a, hint, 0).getText().toString(); }

    /** A picture source as SAF gives it: no file descriptor here, so readers fall back to its stream. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Refusing every file descriptor forces an image reader onto openInputStream, which k5
         * serves through the content resolver's registered supplier.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException(uri.toString());
        }
        /**
         * Only the JPEG type matters to the picker flow; the other calls return empty results.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ProductEditActivity edit(long id) {
        // Id 0 opens a blank form for a new product; any other id loads that product.
        return open(ProductEditActivity.class, new Intent(ctx, ProductEditActivity.class).putExtra("product_id", id));
    }

    private void save(ProductEditActivity e) {
        // Waits for the screen to finish, so the row checks that follow run after the save it
        // triggers.
        tap(e, "💾");
        waitFor(e::isFinishing);
    }

    // ---------- products ----------

    @Test
    public void k1_browseAndSearchProducts() throws Exception {
        paidShop();
        // Green Tea's own stock is null and its one variant carries barcode 5550001. Coffee holds
        // 1 against a threshold of 3, so it should get the low-stock badge.
        product("Green Tea", "GT-1", JSONObject.NULL, "variants",
                jsonArray(json("name", "Jar", "barcode", "5550001", "sale_price", 9, "stock", 6)));
        product("Coffee", "CF-1", 1, "low_stock_threshold", 3);
        ProductsActivity p = fromHome("products");
        waitText(p, "Green Tea");
        assertTrue(shows(p, "variant 1"));
        // The badge text follows the stock label and the count 1 with nothing between them.
        assertTrue(shows(p, "prod_stock_lbl1prod_low_stock_badge"));
        typeSearch(p, "search", "Coffee");
        assertFalse(shows(p, "Green Tea"));
        // A search by the variant's barcode finds its parent product and hides the other one.
        typeSearch(p, "search", "5550001");
        assertTrue(shows(p, "Green Tea"));
        assertFalse(shows(p, "Coffee"));
    }

    @Test
    public void k2_exportProducts() throws Exception {
        paidShop();
        product("Ghee, pure", "GH-1", 4);
        syncRound();
        ProductsActivity p = open(ProductsActivity.class);
        tap(p, "⬇ CSV");
        waitText(p, "file_created_title");
        // The neutral button of the file-created dialog starts a create-document request for
        // saving a copy.
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        Intent create = started(p);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri dest = Uri.parse("content://docs/products.csv");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registering an output stream for the chosen URI captures whatever the screen writes
        // there once the result arrives.
        shadowOf(ctx.getContentResolver()).registerOutputStream(dest, saved);
        shadowOf(p).receiveResult(create, Activity.RESULT_OK, new Intent().setData(dest));
        assertEquals("file_saved", latestToast());
        String csv = saved.toString("UTF-8");
        assertTrue(csv, csv.contains("id,name,sku,category,purchase_price,sale_price,stock"));
        // The name holds a comma, so it is quoted; the empty field is the category, then purchase
        // 2, sale 5 and stock 4.
        assertTrue(csv, csv.contains(",\"Ghee, pure\",GH-1,,2,5,4,"));
    }

    @Test
    public void k3_importProductsBack() throws Exception {
        paidShop();
        product("Honey", "HN-1", 8, "expiry_date", "2031-05-01");
        syncRound();
        ProductsActivity p = open(ProductsActivity.class);
        tap(p, "⬇ Excel");
        waitText(p, "file_created_title");
        // The Excel export is written under the cache's exports folder; the first file listed is
        // taken as the workbook.
        File[] files = new File(ctx.getCacheDir(), "exports").listFiles();
        byte[] xlsx = Files.readAllBytes(files[0].toPath());
        // A second shop takes the file in.
        paidShop();
        // Starts the second shop with an empty local store, so the import is judged against
        // nothing cached from the first shop.
        LocalDb.get(ctx).clearAllLocal();
        ProductsActivity p2 = open(ProductsActivity.class);
        tap(p2, "prod_import_btn");
        Intent pick = started(p2);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri src = Uri.parse("content://docs/products.xlsx");
        shadowOf(ctx.getContentResolver()).registerInputStream(src, new ByteArrayInputStream(xlsx));
        shadowOf(p2).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(src));
        // The preview counts 1 new, 0 updated and 0 skipped rows; the positive button then
        // confirms the import.
        waitText(p2, "prod_new_lbl1prod_updated_sep0prod_skipped_sep0");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitText(p2, "Honey");
        // The SKU, stock and expiry date all survive the round trip through the workbook.
        JSONObject h = rows("products").get(0);
        assertEquals("HN-1", h.getString("sku"));
        assertEquals(8, h.getDouble("stock"), 0);
        assertEquals("2031-05-01", h.getString("expiry_date"));
    }

    @Test
    public void k4_addProductWithVariants() throws Exception {
        paidShop();
        ProductsActivity list = open(ProductsActivity.class);
        tap(list, "product_new_title");
        ProductEditActivity e = follow(started(list));
        // Index 0 of each hint is the product's own field. After two add_variant taps,
        // variant_name and barcode take indices 0 and 1, while stock_lbl 1 and 2 belong to Small
        // and Large.
        typeExactHint(e, "product_name_req_lbl", 0, "Tea");
        typeExactHint(e, "sku_barcode_lbl", 0, "TEA-1");
        typeExactHint(e, "sale_price_money_lbl", 0, "50");
        tap(e, "add_variant");
        tap(e, "add_variant");
        typeExactHint(e, "variant_name", 0, "Small");
        typeExactHint(e, "barcode", 0, "111");
        typeExactHint(e, "sell_price_money_lbl", 0, "40");
        typeExactHint(e, "stock_lbl", 1, "5");
        typeExactHint(e, "variant_name", 1, "Large");
        typeExactHint(e, "barcode", 1, "222");
        typeExactHint(e, "stock_lbl", 2, "7");
        save(e);
        JSONObject p = rows("products").get(0);
        assertEquals("Tea", p.getString("name"));
        // With variants, the product's stock is the sum of theirs: 5 + 7 = 12.
        assertEquals(12, p.getDouble("stock"), 0);
        List<JSONObject> vs = rows("variants");
        assertEquals(2, vs.size());
        assertEquals(40, vs.get(0).getDouble("sell_price"), 0);
        assertEquals("222", vs.get(1).getString("barcode"));
        ProductsActivity after = open(ProductsActivity.class);
        waitText(after, "Tea");
        assertTrue(shows(after, "variant 2"));
    }

    @Test
    public void k4_addProductOfflineGoesThroughSyncPush() throws Exception {
        paidShop();
        // Offline, the save is queued rather than sent, and the toast confirms that path.
        setOnline(false);
        ProductEditActivity e = edit(0);
        typeExactHint(e, "product_name_req_lbl", 0, "Candle");
        // A blank stock field means untracked and is stored as null, not 0.
        typeExactHint(e, "stock_lbl", 0, "");
        save(e);
        assertEquals("offline_saved", latestToast());
        setOnline(true);
        syncRound();
        // After one round nothing is left queued, and the local row carries the same id as the
        // server row.
        assertEquals(0, LocalDb.get(ctx).pendingCount());
        JSONObject p = rows("products").get(0);
        assertEquals("Candle", p.getString("name"));
        assertTrue(p.isNull("stock"));
        assertEquals(p.getLong("id"), LocalDb.get(ctx).listProducts("Candle", "").get(0).getLong("id"));
    }

    @Test
    public void k5_editProduct() throws Exception {
        paidShop();
        long id = product("Oil", "OL-1", 9);
        syncRound();
        ProductsActivity list = open(ProductsActivity.class);
        tap(list, "Oil");
        ProductEditActivity e = follow(started(list));
        // Waits for the loaded stock 9 before typing, so the edits land on a filled form.
        waitFor(() -> "9".equals(text(e, "stock_lbl")));
        typeExactHint(e, "product_name_req_lbl", 0, "Mustard Oil");
        // Clearing stock turns tracking off; the product is then stored with null stock.
        typeExactHint(e, "stock_lbl", 0, "");
        typeExactHint(e, "reorder_level_lbl", 0, "4");
        tap(e, "pick_image_btn");
        Intent pick = started(e);
        Uri photo = Uri.parse("content://media/photo.jpg");
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A real 4×4 JPEG, so the picked photo can actually be decoded.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "jpg", jpg);
        byte[] jpeg = jpg.toByteArray();
        // The media authority goes to Gallery, which refuses file descriptors. The supplier hands
        // out a fresh stream on each open, so the photo can be read more than once.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(jpeg));
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        save(e);
        assertEquals("product_image_saved", latestToast());
        JSONObject p = row("products", id);
        assertEquals("Mustard Oil", p.getString("name"));
        assertTrue(p.isNull("stock"));
        assertEquals(4, p.getDouble("reorder_level"), 0);
        // The saved product points at an uploaded image by https URL.
        assertTrue(p.getString("image_url").startsWith("https://"));
        ProductsActivity after = open(ProductsActivity.class);
        waitText(after, "Mustard Oil");
        // Untracked stock shows as a dash after the stock label.
        assertTrue(shows(after, "prod_stock_lbl—"));
        // Reopening the product offers to remove the current image, so the upload stayed attached.
        waitText(edit(id), "remove_current_image");
    }

    @Test
    public void k6_manageVariants() throws Exception {
        paidShop();
        // The product's own stock is null; its one variant, Small, holds 5.
        long id = product("Shirt", "SH-1", JSONObject.NULL, "variants",
                jsonArray(json("name", "Small", "barcode", "701", "sale_price", 9, "stock", 5)));
        ProductEditActivity e = edit(id);
        waitText(e, "Small  ·  active");
        waitFor(() -> "Shirt".equals(text(e, "product_name_req_lbl")));
        type(e, "product_name_req_lbl", "Shirt XL");      // not saved yet: a variant change keeps it
        tap(e, "add_variant");
        typeExactHint(e, "variant_name", 0, "Large");
        typeExactHint(e, "barcode", 0, "702");
        typeExactHint(e, "sell_price_money_lbl", 0, "60");
        typeExactHint(e, "stock_lbl", 0, "4");
        // The variant form is a dialog whose positive button saves the variant straight away,
        // apart from the product's save button.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitText(e, "Large  ·  active");
        waitForBackgroundWork();
        // The unsaved name survives the variant save, and the product's stock is now Small 5 +
        // Large 4 = 9.
        assertEquals("Shirt XL", text(e, "product_name_req_lbl"));
        assertEquals(9, row("products", id).getDouble("stock"), 0);
        tap(e, "delete");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !shows(e, "Small"));
        assertEquals("variant_deleted", latestToast());
        List<JSONObject> vs = rows("variants");
        assertEquals(1, vs.size());
        assertEquals(60, vs.get(0).getDouble("sell_price"), 0);
        // After Small is deleted only Large remains, so product stock drops to 4 and the remaining
        // price is 60.
        assertEquals(4, row("products", id).getDouble("stock"), 0);
    }

    @Test
    public void k7_makeRecipe() throws Exception {
        paidShop();
        // Turns restaurant mode on, with no tables, before the edit screen opens.
        Prefs.saveRestaurantConfig(ctx, true, new ArrayList<>());
        long rice = product("Rice", "RC-1", 100);
        long dish = product("Biryani", "BR-1", JSONObject.NULL);
        syncRound();
        ProductEditActivity e = edit(dish);
        waitFor(() -> "Biryani".equals(text(e, "product_name_req_lbl")));
        waitForBackgroundWork();   // the recipe has loaded: a save before that leaves the recipe out
        tap(e, "recipe_add");
        tap(e, "recipe_pick");
        chooseListItem("Rice");
        typeExactHint(e, "recipe_qty_hint", 0, "0.2");
        save(e);
        JSONObject line = rows("recipes").get(0);
        assertEquals(dish, line.getLong("product_id"));
        assertEquals(rice, line.getLong("ingredient_id"));
        // The ingredient quantity is kept as a fraction of a unit, here 0.2 of Rice per Biryani.
        assertEquals(0.2, line.getDouble("qty"), 1e-9);
        ProductEditActivity again = edit(dish);
        // Reopening the dish lists the saved ingredient line.
        waitText(again, "🥘 Rice");
    }

    @Test
    public void k8_scanBarcodeThenFindByIt() throws Exception {
        paidShop();
        product("Shampoo", "SP-1", 3);
        ProductEditActivity e = edit(0);
        typeExactHint(e, "product_name_req_lbl", 0, "Soap");
        tap(e, "scan");
        Intent scan = started(e);
        ScanActivity s = follow(scan);
        // A code passed to handleCode finishes the scanner when it was opened for a single scan.
        s.handleCode("8901234567890");
        assertTrue(s.isFinishing());
        // The scanner's result code and intent are delivered to the editor by hand, since the two
        // activities are driven separately here.
        shadowOf(e).receiveResult(scan, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("8901234567890", text(e, "sku_barcode_lbl"));
        save(e);
        syncRound();
        ProductsActivity list = open(ProductsActivity.class);
        waitText(list, "Shampoo");
        // Searching by the scanned code finds only Soap.
        typeSearch(list, "search", "8901234567890");
        assertTrue(shows(list, "Soap"));
        assertFalse(shows(list, "Shampoo"));
    }

    // ---------- stock counts ----------

    @Test
    public void t1_browseAndOpenCount() throws Exception {
        paidShop();
        product("Flour", "FL-1", 20);
        long first = 0, id = 0;
        // Twelve counts are made through the API; first keeps the oldest id and id ends as the
        // newest.
        for (int i = 0; i < 12; i++) {
            id = post("stock_count.php", "action", "create").getLong("id");
            if (first == 0) first = id;
        }
        StockCountActivity a = open(StockCountActivity.class);
        // The newest count heads the list as a draft with 0 of its 1 line counted.
        waitText(a, "#" + id + "  ·  stock_count_draft");
        assertTrue(shows(a, "stock_count_counted: 0/1"));
        // The oldest count sits at the foot of the list; opening it brings the screen back to the top.
        a.scroll.scrollTo(0, 5000);
        assertTrue(a.scroll.getScrollY() > 0);
        // The trailing space keeps the id from also matching longer ids that start with it, as 1
        // would match 10.
        tap(a, "#" + first + " ");
        waitText(a, "Flour");
        assertTrue(shows(a, "stock_count_system: 20"));
        assertEquals(0, a.scroll.getScrollY());
    }

    @Test
    public void t2_startCount() throws Exception {
        paidShop();
        product("Flour", "FL-1", 20);
        product("Loose salt", "LS-1", JSONObject.NULL);
        StockCountActivity a = fromHome("stock_count_title");
        waitText(a, "stock_count_empty");
        tap(a, "stock_count_new");
        waitText(a, "stock_count_system: 20");
        JSONObject c = rows("stock_counts").get(0);
        assertEquals("draft", c.getString("status"));
        // Only tracked products get lines: Loose salt has null stock, so the count holds one line.
        assertEquals(1, c.getJSONArray("lines").length());
        assertFalse(shows(a, "Loose salt"));
    }

    @Test
    public void t3_enterCountAndPost() throws Exception {
        paidShop();
        long flour = product("Flour", "FL-1", 20);
        StockCountActivity a = open(StockCountActivity.class);
        tap(a, "stock_count_new");
        waitText(a, "Flour");
        typeExactHint(a, "stock_count_counted", 0, "18");
        tap(a, "💾");
        // Counting 18 against a system stock of 20 is 2 short; at the helper's purchase price of 2
        // that is a variance of -4.
        waitText(a, "stock_count_variance (report_profit_lbl): " + Ui.money(-4));
        // Saving the count leaves product stock at 20; only posting it writes 18.
        assertEquals(20, row("products", flour).getDouble("stock"), 0);
        tap(a, "✅");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        waitText(a, "stock_count_posted");
        assertEquals(18, row("products", flour).getDouble("stock"), 0);
        assertEquals("posted", rows("stock_counts").get(0).getString("status"));
    }

    // ---------- transfers between shops ----------

    /** A second shop of the same owner (paid); the app stays signed in to the first. */
    private JSONObject branch() throws Exception {
        // Puts 01 before the last nine digits of nanoTime, so each branch gets its own mobile
        // number.
        JSONObject d = post("shop_create.php", "name", "Branch",
                "category", "Grocery", "mobile", "01" + System.nanoTime() % 1000000000L, "address", "");
        // Marks the branch paid far ahead so it can take part in transfers.
        setPaidUntil(d.getJSONObject("shop").getLong("id"), "2099-12-31");
        return d;
    }

    private long sendSugar(JSONObject to, long sugar) throws Exception {
        // Creates a pending transfer of 4 units of the given product to the branch and returns its
        // id. x3 shows that creating it leaves the sender's stock unchanged.
        return post("transfer.php", "action", "create",
                "to_shop", to.getJSONObject("shop").getLong("id"),
                "items", jsonArray(json("product_id", sugar, "qty", 4))).getLong("id");
    }

    @Test
    public void x1_browseAndViewTransfer() throws Exception {
        paidShop();
        long id = sendSugar(branch(), product("Sugar", "SG-1", 10));
        TransferActivity a = open(TransferActivity.class);
        waitText(a, "#" + id + "  ·  transfer_pending");
        // The summary names the receiving shop and the number of product lines.
        assertTrue(shows(a, " → Branch  ·  1 products"));
        tap(a, "#" + id);
        waitText(a, "• Sugar × 4");
        assertTrue(shows(a, "transfer_receive"));
    }

    @Test
    public void x2_receiveTransfer() throws Exception {
        paidShop();
        long sugar = product("Sugar", "SG-1", 10);
        JSONObject b = branch();
        long id = sendSugar(b, sugar);
        keepSession(b);
        TransferActivity a = open(TransferActivity.class);
        tap(a, "#" + id);
        tap(a, "✅ transfer_receive");
        waitText(a, "transfer_received");
        assertEquals("transfer_received_msg", latestToast());
        // Receiving takes the 4 off the sender, 10 - 4 = 6, and gives the branch a product with
        // the same SKU holding 4.
        assertEquals(6, row("products", sugar).getDouble("stock"), 0);
        JSONObject there = api.store.rows(b.getJSONObject("shop").getLong("id"), "products").get(0);
        assertEquals("SG-1", there.getString("sku"));
        assertEquals(4, there.getDouble("stock"), 0);
    }

    @Test
    public void x3_createTransfer() throws Exception {
        paidShop();
        long sugar = product("Sugar", "SG-1", 10);
        syncRound();
        long to = branch().getJSONObject("shop").getLong("id");
        TransferActivity a = fromHome("transfer_title");
        tap(a, "transfer_new");
        waitText(a, "transfer_to");
        // Keeps the form dialog, since the product picker opens over it and its positive button is
        // clicked directly afterwards.
        AlertDialog form = shownAlert();
        tap(a, "transfer_pick_product");
        typeSearch(a, "search_product_hint", "Sug");
        // The pick row shows the product with its stock of 10.
        tap(a, "📦 Sugar — 10");
        typeExactHint(a, "transfer_qty", 0, "4");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitText(a, "transfer_pending");
        // The newest transfer is the last row of shop_transfers.
        JSONObject t = api.store.rows(0, "shop_transfers").get(api.store.rows(0, "shop_transfers").size() - 1);
        assertEquals(to, t.getLong("to_shop"));
        assertEquals(4, t.getJSONArray("items").getJSONObject(0).getDouble("qty"), 0);
        // A transfer that is only created leaves the sender's stock at 10.
        assertEquals(10, row("products", sugar).getDouble("stock"), 0);
    }

    // ---------- warehouses ----------

    private long warehouse(String name) throws Exception {
        return post("warehouses.php?action=save", "name", name).getLong("id");
    }

    /** The id a warehouse's row shows ("#id · name"). */
    private String shownId(Activity a, String name) {
        String t = ((android.widget.TextView) waitText(a, " · " + name)).getText().toString();
        // Takes the text between the leading # and the first space, so "#12 · Main" gives "12".
        return t.substring(1, t.indexOf(' '));
    }

    @Test
    public void h1_browseWarehouseStock() throws Exception {
        paidShop();
        warehouse("Main");
        warehouse("Shelf");
        product("Rice", "RC-1", 10);
        WarehousesActivity a = open(WarehousesActivity.class);
        waitText(a, "Shelf");
        pressButton(a, "warehouse_stock");
        waitText(a, "Rice");
        // The stock view opens on Main and lists Rice at 10.
        assertTrue(shows(a, "Main — warehouse_stock"));
        assertNotNull(findExact(a, "10"));
    }

    @Test
    public void h2_addWarehouse() throws Exception {
        paidShop();
        WarehousesActivity a = fromHome("warehouse");
        waitText(a, "warehouse_list_empty");
        tap(a, "warehouse_new");
        typeExactHint(a, "warehouse_name_hint", 0, "Back room");
        tap(a, "v351_save");
        waitToastEquals("warehouse_saved");
        assertEquals("Back room", rows("warehouses").get(0).getString("name"));
        waitText(open(WarehousesActivity.class), "Back room");
    }

    @Test
    public void h3_lowStockAcrossWarehouses() throws Exception {
        paidShop();
        product("Salt", "SL-1", 2, "low_stock_threshold", 5);
        product("Rice", "RC-1", 50, "low_stock_threshold", 5);
        WarehousesActivity a = open(WarehousesActivity.class);
        tap(a, "warehouse_low_stock");
        // Salt at 2 is under its threshold of 5 and is listed; Rice at 50 is not.
        waitText(a, "Salt");
        assertTrue(shows(a, "warehouse_stock: 2"));
        assertFalse(shows(a, "Rice"));
    }

    @Test
    public void h4_moveStockBetweenWarehouses() throws Exception {
        paidShop();
        long main = warehouse("Main"), shelf = warehouse("Shelf");
        product("Rice", "RC-1", 10);
        syncRound();
        WarehousesActivity a = open(WarehousesActivity.class);
        // The ids are read off the screen and typed into the form as a user would enter them.
        String from = shownId(a, "Main"), to = shownId(a, "Shelf");
        pressButton(a, "warehouse_transfer");
        typeExactHint(a, "warehouse_from", 0, from);
        typeExactHint(a, "warehouse_to", 0, to);
        tap(a, "product_pick_title");
        tap(a, "📦 Rice");
        typeExactHint(a, "warehouse_qty", 0, "3");
        pressButton(a, "warehouse_transfer");
        waitToastEquals("warehouse_transferred");
        // Row 1 of warehouse_stock is Shelf with 3; Main, read back through the API, keeps 10 - 3
        // = 7.
        JSONObject held = rows("warehouse_stock").get(1);
        assertEquals(shelf, held.getLong("warehouse_id"));
        assertEquals(3, held.getDouble("qty"), 0);
        JSONObject stock = ApiClient.getBlocking(ctx, "warehouses.php?action=stock&warehouse_id=" + main);
        assertEquals(7, stock.getJSONArray("stock").getJSONObject(0).getDouble("qty"), 0);
    }

    // ---------- product alerts ----------

    @Test
    public void alerts_expiringSoonAndReorderBuy() throws Exception {
        paidShop();
        // Dates are set relative to today. Yesterday is expired, 30 days ahead falls in the
        // expiring window and 31 days ahead does not.
        java.time.LocalDate today = java.time.LocalDate.now();
        product("Old Milk", "OM-1", 4, "expiry_date", today.minusDays(1).toString());
        product("Yogurt", "YG-1", JSONObject.NULL, "expiry_date", today.plusDays(30).toString());
        product("Cheese", "CH-1", 9, "expiry_date", today.plusDays(31).toString());
        // Flour at 2 is under reorder level 5 and needs buying; Salt at 6 does not.
        product("Flour", "FL-1", 2, "reorder_level", 5);
        product("Salt", "SL-1", 6, "reorder_level", 5);
        syncRound();
        AlertsActivity a = fromHome("alerts_title", AlertsActivity.class);
        waitText(a, "alerts_expired (1)");
        assertTrue(shows(a, "Old Milk  ·  label_expiry" + Ui.digits(ctx, today.minusDays(1).toString())));
        assertTrue(shows(a, "alerts_expiring (1)"));
        assertTrue(shows(a, "Yogurt  ·  label_expiry" + Ui.digits(ctx, today.plusDays(30).toString())));
        // Yogurt's untracked stock is shown as a dash.
        assertTrue(shows(a, "stock_sep_lbl—"));
        assertFalse(shows(a, "Cheese"));
        assertTrue(shows(a, "alerts_reorder (1)"));
        assertFalse(shows(a, "Salt"));
        tap(a, "🛒 buy");
        // The buy button opens a purchase prefilled with Flour, whose total of 2 is shown.
        PurchaseCreateActivity buy = follow(waitStarted(a, PurchaseCreateActivity.class));
        waitText(buy, "Flour");
        assertTrue(shows(buy, "grand_total_lbl৳2"));
    }

    // ---------- wastage ----------

    @Test
    public void w1_writeOffStock() throws Exception {
        paidShop();
        long milk = product("Milk", "MK-1", 10);
        syncRound();
        WastageActivity a = fromHome("wastage");
        waitText(a, "wastage_empty");
        tap(a, "product_pick_title");
        tap(a, "📦 Milk");
        typeExactHint(a, "wastage_qty", 0, "3");
        typeExactHint(a, "wastage_reason", 0, "spoiled");
        tap(a, "wastage_save");
        // The history shows the written-off quantity as -3, with its reason.
        waitText(a, "-3");
        assertTrue(shows(a, "spoiled"));
        // Stock falls 10 - 3 = 7 both on the server and in the local copy.
        assertEquals(7, row("products", milk).getDouble("stock"), 0);
        assertEquals(7, LocalDb.get(ctx).getProduct(milk).getDouble("stock"), 0);
        assertEquals("Milk", rows("wastage").get(0).getString("product_name"));
    }
}
