package com.talvivia.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** One test per job of suppliers, purchases, POs, quotations, wallet, credit notes, warranties, pickers. */
public class SupplierJobsTest extends AppTestBase {
    long shop;

    // ---------- helpers ----------

    JSONObject post(String path, JSONObject body) throws Exception { return ApiClient.postBlocking(ctx, path, body); }

    static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static JSONArray a(Object... v) { JSONArray x = new JSONArray(); for (Object e : v) x.put(e); return x; }

    JSONObject row(String table, long id) { return api.store.find(shop, table, id); }

    List<JSONObject> rows(String table) { return api.store.rows(shop, table); }

    long supplier(String name) throws Exception {
        return post("supplier_save.php", o("name", name, "mobile", "0171" + name.length(), "address", "")).getLong("id");
    }

    /** A product through the app's own product_save call (K4 body); variants as name, cost, price, stock. */
    long product(String name, double buy, double sell, Object stock, int warranty, Object... variants) throws Exception {
        JSONObject b = o("id", 0, "name", name, "sku", "", "category", "", "purchase_price", buy, "sale_price", sell,
                "stock", stock, "low_stock_threshold", 0, "expiry_date", "", "reorder_level", JSONObject.NULL,
                "warranty_months", warranty, "sales_system", JSONObject.NULL, "remove_image", false);
        JSONArray vs = new JSONArray();
        for (int i = 0; i < variants.length; i += 4)
            vs.put(o("name", variants[i], "barcode", "", "purchase_price", variants[i + 1], "sale_price", variants[i + 2], "stock", variants[i + 3]));
        if (vs.length() > 0) b.put("variants", vs);
        return post("product_save.php", b).getLong("id");
    }

    long customer(String name) throws Exception {
        return post("customer_save.php", o("name", name, "mobile", "0181" + name.length())).getLong("id");
    }

    /** One sync round (push, then pull into LocalDb). */
    void pull() {
        boolean[] done = {false};
        SyncEngine.syncNow(ctx, () -> done[0] = true);
        waitFor(() -> done[0]);
    }

    JSONObject purchase(long sup, double paid, JSONObject... items) throws Exception {
        return post("purchase_create.php", o("supplier_id", sup, "new_supplier_name", "", "new_supplier_mobile", "",
                "items", a((Object[]) items), "paid", paid));
    }

    long quotation(long cust, JSONObject... lines) throws Exception {
        JSONObject b = o("lines", a((Object[]) lines), "valid_until", "2030-01-31");
        if (cust > 0) b.put("customer_id", cust);
        return post("quotations.php?action=save", b).getLong("id");
    }

    /** Visible buttons (dialogs first) whose text contains the given text. */
    List<Button> buttons(Activity act, String text) {
        List<Button> out = new ArrayList<>();
        for (View v : visible(act)) if (v instanceof Button && ((Button) v).getText().toString().contains(text)) out.add((Button) v);
        return out;
    }

    void press(Activity act, String text) {
        waitFor(() -> !buttons(act, text).isEmpty());
        buttons(act, text).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The n-th visible input whose hint contains the text. */
    EditText field(Activity act, String hint, int n) {
        List<EditText> l = new ArrayList<>();
        for (View v : visible(act))
            if (v instanceof EditText && ((EditText) v).getHint() != null && ((EditText) v).getHint().toString().contains(hint)) l.add((EditText) v);
        assertTrue("no input " + hint + " #" + n, l.size() > n);
        return l.get(n);
    }

    void waitToast(String text) {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(text));
    }

    int count(Activity act, String text) {
        int n = 0;
        for (View v : visible(act)) if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)) n++;
        return n;
    }

    /** The chooser's inner intent, once the screen has started one. */
    Intent shared(Activity act) {
        Intent[] it = {null};
        waitFor(() -> (it[0] = started(act)) != null);
        assertEquals(Intent.ACTION_CHOOSER, it[0].getAction());
        return it[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Opens a screen from its Home tile, as the user does. */
    <T extends Activity> T fromHome(String label) throws Exception {
        HomeActivity home = open(HomeActivity.class);
        View[] v = {null};
        waitFor(() -> {
            for (View x : visible(home))
                if (x instanceof android.widget.TextView && ((android.widget.TextView) x).getText().toString().equals(label)) v[0] = x;
            return v[0] != null;
        });
        while (!v[0].isClickable()) v[0] = (View) v[0].getParent();
        v[0].performClick();
        return follow(started(home));
    }

    /** Holds the next instance of the class that gets created (recreate() builds a new one). */
    Activity[] track(Class<?> cls) {
        Activity[] now = {null};
        ((android.app.Application) ctx).registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity x, android.os.Bundle b) { if (x.getClass() == cls) now[0] = x; }
            public void onActivityStarted(Activity x) {}
            public void onActivityResumed(Activity x) {}
            public void onActivityPaused(Activity x) {}
            public void onActivityStopped(Activity x) {}
            public void onActivitySaveInstanceState(Activity x, android.os.Bundle b) {}
            public void onActivityDestroyed(Activity x) {}
        });
        return now;
    }

    // ---------- suppliers ----------

    @Test
    public void s1_browseSearchSuppliers() throws Exception {
        shop = paidShop();
        long rahim = supplier("Rahim Traders");
        supplier("Karim Store");
        long rice = product("Rice", 50, 60, 10, 0);
        purchase(rahim, 0, o("product_id", rice, "qty", 4, "cost", 50));
        SuppliersActivity act = fromHome("suppliers");
        waitText(act, "Karim Store");
        assertTrue(shows(act, "Rahim Traders"));
        assertTrue(shows(act, "৳200"));
        assertEquals(1, buttons(act, "supplier_pay").size());
        type(act, "search", "karim");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> !shows(act, "Rahim Traders"));
        assertTrue(shows(act, "Karim Store"));
    }

    @Test
    public void s2_viewSupplier() throws Exception {
        shop = paidShop();
        long sup = supplier("Rahim Traders");
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        purchase(sup, 100, o("product_id", rice, "qty", 2, "cost", 50), o("product_id", oil, "qty", 1, "cost", 120));
        post("supplier_payment.php", o("supplier_id", sup, "amount", 20, "method", "নগদ", "note", "first part"));
        SuppliersActivity list = open(SuppliersActivity.class);
        tap(list, "Rahim Traders");
        SupplierDetailActivity act = follow(started(list));
        waitText(act, "supplier_purchases_title");
        assertTrue(shows(act, "supplier_due_lbl৳100"));
        assertTrue(shows(act, "total_lbl: ৳220  ·  paid_lbl: ৳100  ·  due_lbl: ৳120"));
        assertTrue(shows(act, "payment_history_title"));
        assertTrue(shows(act, "first part  ·  paid_by_lbl"));
    }

    @Test
    public void s3_addAndEditSupplier() throws Exception {
        shop = paidShop();
        SuppliersActivity list = open(SuppliersActivity.class);
        waitText(list, "supplier_empty_title");
        press(list, "new_supplier");
        SupplierEditActivity add = follow(started(list));
        press(add, "save");
        waitText(add, "ax_ab6937f1");
        assertTrue(rows("suppliers").isEmpty());
        type(add, "ax_03511e3a", "Rahim Traders");
        type(add, "ax_69de6b47", "01711000001");
        type(add, "ax_253e533f", "Dhaka");
        press(add, "save");
        waitFor(add::isFinishing);
        JSONObject s = rows("suppliers").get(0);
        assertEquals("01711000001", s.getString("mobile"));
        SupplierDetailActivity det = open(SupplierDetailActivity.class,
                new Intent(ctx, SupplierDetailActivity.class).putExtra(SupplierDetailActivity.EXTRA_ID, s.getLong("id")));
        press(det, "edit_supplier");
        SupplierEditActivity edit = follow(started(det));
        assertEquals("Dhaka", field(edit, "ax_253e533f", 0).getText().toString());
        type(edit, "ax_03511e3a", "Rahim & Sons");
        press(edit, "save");
        waitFor(edit::isFinishing);
        assertEquals(1, rows("suppliers").size());
        assertEquals("Rahim & Sons", s.getString("name"));
    }

    @Test
    public void s4_paySupplier() throws Exception {
        shop = paidShop();
        long sup = supplier("Rahim Traders");
        long rice = product("Rice", 50, 60, 10, 0);
        purchase(sup, 0, o("product_id", rice, "qty", 10, "cost", 50));
        SupplierDetailActivity act = open(SupplierDetailActivity.class,
                new Intent(ctx, SupplierDetailActivity.class).putExtra(SupplierDetailActivity.EXTRA_ID, sup));
        press(act, "supplier_pay");
        assertEquals("500", field(act, "supplier_pay_amount_lbl", 0).getText().toString());
        field(act, "supplier_pay_amount_lbl", 0).setText("0");
        tapDialog(BUTTON_POSITIVE);
        waitToast("amt_write_correct");
        assertTrue(rows("supplier_payments").isEmpty());
        press(act, "supplier_pay");
        field(act, "supplier_pay_amount_lbl", 0).setText("200");
        press(act, "বিকাশ");
        type(act, "note_optional_lbl", "cheque 12");
        tapDialog(BUTTON_POSITIVE);
        waitToast("supplier_pay_done৳300");
        assertEquals(300, row("suppliers", sup).getDouble("balance"), 0.001);
        JSONObject pay = rows("supplier_payments").get(0);
        assertEquals("বিকাশ", pay.getString("method"));
        assertEquals("cheque 12", pay.getString("note"));
        waitText(act, "supplier_due_lbl৳300");
    }

    // ---------- purchases ----------

    @Test
    public void p1_recordPurchase() throws Exception {
        shop = paidShop();
        long sup = supplier("Rahim Traders");
        long rice = product("Rice", 50, 60, 10, 0), shirt = product("Shirt", 200, 300, 5, 0, "L", 200, 300, 3, "XL", 200, 300, 2);
        pull();
        PurchasesActivity list = open(PurchasesActivity.class);
        press(list, "ax_5e971679");
        PurchaseCreateActivity act = follow(started(list));
        press(act, "purchase_submit_btn");
        waitToast("add_product_first");
        press(act, "add_product_btn");
        tap(act, "Rice");
        press(act, "add_product_btn");
        tap(act, "Shirt");
        tap(act, "XL");
        field(act, "qty_lbl", 0).setText("4");
        field(act, "cost_price_lbl", 0).setText("55");
        field(act, "qty_lbl", 1).setText("0");
        type(act, "deposit_pay_lbl", "100");
        press(act, "purchase_submit_btn");
        waitToast("supplier_pick_or_new");
        tap(act, "supplier_pick_hint");
        tap(act, "Rahim Traders");
        press(act, "purchase_submit_btn");
        waitToast("purchase_qty_needed");
        assertTrue(rows("purchases").isEmpty());
        field(act, "qty_lbl", 1).setText("2");
        assertTrue(shows(act, "grand_total_lbl৳620"));
        press(act, "purchase_submit_btn");
        waitFor(act::isFinishing);
        JSONObject p = rows("purchases").get(0);
        waitToast("purchase_saved_no" + p.getLong("id"));
        assertEquals(620, p.getDouble("total"), 0.001);
        assertEquals(520, p.getDouble("due"), 0.001);
        assertEquals(2, p.getJSONArray("items").length());
        assertEquals(14, row("products", rice).getDouble("stock"), 0.001);
        assertEquals(7, row("products", shirt).getDouble("stock"), 0.001);
        for (JSONObject v : rows("variants")) if ("XL".equals(v.optString("name"))) assertEquals(4, v.getDouble("stock"), 0.001);
        assertEquals(520, row("suppliers", sup).getDouble("balance"), 0.001);
    }

    @Test
    public void p1_recordPurchaseOfflineWithNewSupplier() throws Exception {
        shop = paidShop();
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        pull();
        PurchaseCreateActivity act = open(PurchaseCreateActivity.class,
                new Intent(ctx, PurchaseCreateActivity.class).putExtra(PurchaseCreateActivity.EXTRA_PRODUCT_ID, rice));
        press(act, "add_product_btn");
        tap(act, "Oil");
        assertTrue(shows(act, "grand_total_lbl৳170"));
        type(act, "new_supplier_name_lbl", "Nadia Imports");
        type(act, "new_supplier_mobile_lbl", "01900000000");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            press(act, "purchase_submit_btn");
            waitToast("offline_saved");
        } finally {
            shadowOf(cm).setActiveNetworkInfo(net);
        }
        pull();
        waitFor(() -> LocalDb.get(ctx).pendingCount() == 0 && rows("purchases").size() == 1);
        JSONObject s = rows("suppliers").get(0);
        assertEquals("Nadia Imports", s.getString("name"));
        assertEquals(170, s.getDouble("balance"), 0.001);
        assertEquals(11, row("products", rice).getDouble("stock"), 0.001);
        assertEquals(6, row("products", oil).getDouble("stock"), 0.001);
    }

    @Test
    public void p2_purchaseLedger() throws Exception {
        shop = paidShop();
        long sup = supplier("Rahim Traders");
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        for (int i = 0; i < 20; i++) purchase(sup, 0, o("product_id", oil, "qty", 1, "cost", 120));
        purchase(sup, 30, o("product_id", rice, "qty", 2, "cost", 50), o("product_id", oil, "qty", 1, "cost", 110));
        PurchasesActivity act = fromHome("purchases_ledger");
        waitText(act, "load_more");
        assertEquals(20, count(act, "  ·  Rahim Traders"));
        press(act, "load_more");
        waitFor(() -> count(act, "  ·  Rahim Traders") == 21);
        tap(act, "৳210");
        waitText(act, "• Rice × 2 @ ৳50 = ৳100");
        assertTrue(shows(act, "• Oil × 1 @ ৳110 = ৳110"));
        assertTrue(shows(act, "ax_da968ed7৳210ax_a1471061৳30ax_bfd64088৳180"));
    }

    // ---------- purchase orders ----------

    long po(long sup, JSONObject... lines) throws Exception {
        return post("purchase_orders.php?action=save", o("supplier_id", sup, "lines", a((Object[]) lines))).getLong("id");
    }

    @Test
    public void o1_browsePurchaseOrders() throws Exception {
        shop = paidShop();
        long sup = supplier("Rahim Traders");
        po(sup, o("name", "Rice", "qty", 10, "price", 50), o("name", "Bags", "qty", 2, "price", 5));
        po(sup, o("name", "Oil", "qty", 3, "price", 120));
        PurchaseOrdersActivity act = fromHome("po");
        waitText(act, "po_noPO-0002");
        assertTrue(shows(act, "po_noPO-0001"));
        assertTrue(shows(act, "৳510"));
        assertTrue(shows(act, "৳360"));
        assertEquals(2, count(act, "po_supplier: Rahim Traders"));
        assertEquals(2, count(act, "po_status: pending"));
    }

    @Test
    public void o2_createPurchaseOrder() throws Exception {
        shop = paidShop();
        long sup = supplier("Rahim Traders");
        long rice = product("Rice", 50, 60, 10, 0);
        pull();
        PurchaseOrdersActivity act = open(PurchaseOrdersActivity.class);
        press(act, "po_new");
        press(act, "v351_save");
        waitToast("v357_need_supplier");
        tap(act, "supplier_pick_title");
        tap(act, "Rahim Traders");
        press(act, "v351_save");
        waitToast("po_need_line");
        field(act, "v357_pick_product_hint", 0).performClick();
        tap(act, "Rice");
        press(act, "quotation_add_line");
        field(act, "v357_pick_product_hint", 1).performClick();
        type(act, "v357_type_name", "Packing bags");
        press(act, "v357_manual_name_btn");
        field(act, "v351_qty_hint", 0).setText("10");
        field(act, "v351_qty_hint", 1).setText("3");
        field(act, "v351_price_hint", 1).setText("20");
        type(act, "v351_date_hint", "2030-02-01");
        assertTrue(shows(act, "v351_lines_total৳560"));
        press(act, "v351_save");
        waitToast("po_saved");
        JSONObject po = rows("purchase_orders").get(0);
        assertEquals(sup, po.getLong("supplier_id"));
        assertEquals(560, po.getDouble("total"), 0.001);
        assertEquals("2030-02-01", po.getString("expected_date"));
        JSONArray lines = po.getJSONArray("lines");
        assertEquals(rice, lines.getJSONObject(0).getLong("product_id"));
        assertEquals(50, lines.getJSONObject(0).getDouble("price"), 0.001);
        assertEquals("Packing bags", lines.getJSONObject(1).getString("name"));
        assertEquals(0, lines.getJSONObject(1).getLong("product_id"));
    }

    @Test
    public void o3_receivePurchaseOrder() throws Exception {
        shop = paidShop();
        long sup = supplier("Rahim Traders");
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        long id = po(sup, o("product_id", rice, "name", "Rice", "qty", 10, "price", 50),
                o("product_id", oil, "name", "Oil", "qty", 5, "price", 120));
        PurchaseOrdersActivity act = open(PurchaseOrdersActivity.class);
        press(act, "v351_view");
        waitText(act, "po_pending_qty: 10");
        field(act, "po_receive_qty", 0).setText("11");
        field(act, "po_receive_qty", 1).setText("5");
        press(act, "po_receive");
        waitToast("po_receive_qty");
        assertTrue(rows("purchases").isEmpty());
        field(act, "po_receive_qty", 0).setText("4");
        press(act, "po_receive");
        waitToast("po_received");
        waitText(act, "po_pending_qty: 6");
        assertTrue(shows(act, "po_status: partial"));
        JSONObject p = rows("purchases").get(0);
        assertEquals(800, p.getDouble("total"), 0.001);
        assertEquals(14, row("products", rice).getDouble("stock"), 0.001);
        assertEquals(10, row("products", oil).getDouble("stock"), 0.001);
        assertEquals(800, row("suppliers", sup).getDouble("balance"), 0.001);
        assertEquals("partial", row("purchase_orders", id).getString("status"));
    }

    // ---------- quotations ----------

    @Test
    public void q1_browseQuotations() throws Exception {
        shop = paidShop();
        long karim = customer("Karim");
        quotation(karim, o("name", "Rice", "qty", 3, "price", 60), o("name", "Oil", "qty", 1, "price", 150));
        quotation(0, o("name", "Sugar", "qty", 2, "price", 90));
        QuotationsActivity act = fromHome("quotation");
        waitText(act, "quotation_noQT-0002");
        assertTrue(shows(act, "quotation_noQT-0001"));
        assertTrue(shows(act, "৳330"));
        assertTrue(shows(act, "৳180"));
        assertEquals(1, count(act, "quotation_customer: Karim"));
        assertEquals(2, count(act, "v351_status_lblquotation_status_draft"));
        assertEquals(2, count(act, "quotation_valid_until: 2030-01-31"));
    }

    @Test
    public void q2_createQuotation() throws Exception {
        shop = paidShop();
        long karim = customer("Karim");
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        pull();
        QuotationsActivity act = open(QuotationsActivity.class);
        press(act, "quotation_new");
        press(act, "v351_save");
        waitToast("quotation_need_line");
        tap(act, "v357_no_customer");
        tap(act, "Karim");
        waitText(act, "👤 Karim");
        field(act, "v357_pick_product_hint", 0).performClick();
        tap(act, "Rice");
        field(act, "v351_qty_hint", 0).setText("3");
        press(act, "quotation_add_line");
        field(act, "v357_pick_product_hint", 1).performClick();
        tap(act, "Oil");
        type(act, "v351_date_hint", "2030-01-31");
        type(act, "v351_notes_hint", "delivery extra");
        assertTrue(shows(act, "v351_lines_total৳330"));
        press(act, "v351_save");
        waitToast("quotation_saved");
        JSONObject q = rows("quotations").get(0);
        assertEquals(karim, q.getLong("customer_id"));
        assertEquals(330, q.getDouble("total"), 0.001);
        assertEquals("delivery extra", q.getString("notes"));
        assertEquals(oil, q.getJSONArray("lines").getJSONObject(1).getLong("product_id"));
        assertEquals(rice, q.getJSONArray("lines").getJSONObject(0).getLong("product_id"));
    }

    @Test
    public void q3_viewQuotationAndChangeStatus() throws Exception {
        shop = paidShop();
        long id = quotation(0, o("name", "Rice", "qty", 3, "price", 60), o("name", "Oil", "qty", 1, "price", 150));
        QuotationsActivity act = open(QuotationsActivity.class);
        press(act, "v351_view");
        waitText(act, "Rice × 3");
        assertTrue(shows(act, "subtotal: ৳330"));
        press(act, "quotation_send");
        waitText(act, "v351_status_lblquotation_status_sent");
        assertEquals("sent", row("quotations", id).getString("status"));
        press(act, "quotation_cancel");
        waitText(act, "quotation_status_cancelled");
        assertEquals("cancelled", row("quotations", id).getString("status"));
        assertTrue(buttons(act, "quotation_send").isEmpty());
        assertTrue(buttons(act, "quotation_convert").isEmpty());
    }

    @Test
    public void q4_convertQuotationToSale() throws Exception {
        shop = paidShop();
        long karim = customer("Karim");
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        long id = quotation(karim, o("product_id", rice, "name", "Rice", "qty", 3, "price", 60),
                o("product_id", oil, "name", "Oil", "qty", 1, "price", 150));
        QuotationsActivity act = open(QuotationsActivity.class);
        press(act, "v351_view");
        press(act, "quotation_convert");
        waitToast("quotation_converted1");
        JSONObject sale = rows("sales").get(0);
        assertEquals(330, sale.getDouble("total"), 0.001);
        assertEquals(330, sale.getDouble("due"), 0.001);
        assertEquals(2, sale.getJSONArray("items").length());
        assertEquals(7, row("products", rice).getDouble("stock"), 0.001);
        assertEquals(4, row("products", oil).getDouble("stock"), 0.001);
        assertEquals(330, row("customers", karim).getDouble("balance"), 0.001);
        assertEquals(sale.getLong("id"), row("quotations", id).getLong("sale_id"));
    }

    @Test
    public void q5_shareQuotationText() throws Exception {
        shop = paidShop();
        quotation(0, o("name", "Rice", "qty", 3, "price", 60), o("name", "Oil", "qty", 1, "price", 150));
        QuotationsActivity act = open(QuotationsActivity.class);
        press(act, "v351_view");
        press(act, "quotation_share");
        String text = shared(act).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("quotation_title — QT-0001\nRice × 3 = ৳180\nOil × 1 = ৳150\nsubtotal: ৳330\nrc_total ৳330"));
    }
    // ---------- wallet ----------

    WalletActivity wallet(long customer) {
        WalletActivity act = open(WalletActivity.class);
        type(act, "wallet_choose_customer", String.valueOf(customer));
        press(act, "v351_view");
        return act;
    }

    @Test
    public void w1_lookUpWallet() throws Exception {
        shop = paidShop();
        long karim = customer("Karim"), salma = customer("Salma");
        post("wallet.php?action=topup", o("customer_id", karim, "amount", 100));
        post("wallet.php?action=topup", o("customer_id", karim, "amount", 50, "method", "বিকাশ"));
        WalletActivity act = wallet(karim);
        waitText(act, "wallet_balance: ৳150");
        waitText(act, "topup  ·  " + api.store.today());
        assertEquals(2, count(act, "topup  ·  "));
        assertTrue(shows(act, "৳50"));
        type(act, "wallet_choose_customer", String.valueOf(salma));
        press(act, "v351_view");
        waitText(act, "wallet_history_empty");
        waitText(act, "wallet_balance: ৳0");
        type(act, "wallet_choose_customer", "999999");
        press(act, "v351_view");
        waitFor(() -> count(act, "customer not found") == 2);
        assertFalse(shows(act, "wallet_balance"));
    }

    @Test
    public void w2_topUpWallet() throws Exception {
        shop = paidShop();
        long karim = customer("Karim");
        WalletActivity act = wallet(karim);
        waitText(act, "wallet_balance: ৳0");
        field(act, "wallet_amount", 0).setText("0");
        press(act, "wallet_topup");
        waitToast("wallet_amount");
        assertTrue(rows("wallet_transactions").isEmpty());
        field(act, "wallet_amount", 0).setText("250");
        type(act, "wallet_method", "বিকাশ");
        press(act, "wallet_topup");
        waitToast("wallet_topped_up৳250");
        waitText(act, "wallet_balance: ৳250");
        waitText(act, "topup  ·  ");
        JSONObject t = rows("wallet_transactions").get(0);
        assertEquals(karim, t.getLong("customer_id"));
        assertEquals("বিকাশ", t.getString("method"));
    }

    @Test
    public void w3_walletLiability() throws Exception {
        shop = paidShop();
        post("wallet.php?action=topup", o("customer_id", customer("Karim"), "amount", 100));
        post("wallet.php?action=topup", o("customer_id", customer("Salma"), "amount", 40.5));
        WalletActivity act = fromHome("wallet");
        press(act, "wallet_liability");
        waitText(act, "wallet_liability: ৳140.5");
    }

    // ---------- credit notes ----------

    @Test
    public void c1_browseCreditNotes() throws Exception {
        shop = paidShop();
        long karim = customer("Karim");
        post("credit_notes.php?action=create", o("customer_id", karim, "amount", 150, "reason", "damaged"));
        post("credit_notes.php?action=create", o("amount", 75.5));
        CreditNotesActivity act = fromHome("credit_note");
        waitText(act, "credit_note_noCN-0002");
        assertTrue(shows(act, "credit_note_noCN-0001"));
        assertTrue(shows(act, "৳75.5"));
        assertEquals(1, count(act, "credit_note_reason: damaged"));
        assertEquals(1, count(act, "quotation_customer: Karim"));
        assertEquals(2, count(act, api.store.today()));
        assertFalse(shows(act, "null"));
    }

    @Test
    public void c2_createCreditNote() throws Exception {
        shop = paidShop();
        long karim = customer("Karim");
        long sale = post("quotations.php?action=convert", o("id", quotation(karim, o("name", "Fan", "qty", 1, "price", 900)))).getLong("sale_id");
        pull();
        CreditNotesActivity act = open(CreditNotesActivity.class);
        press(act, "credit_note_new");
        type(act, "credit_note_sale", String.valueOf(sale));
        tap(act, "v357_no_customer");
        tap(act, "Karim");
        press(act, "v351_save");
        waitToast("credit_note_amount");
        assertTrue(rows("credit_notes").isEmpty());
        type(act, "credit_note_amount", "150");
        type(act, "credit_note_reason", "returned fan");
        Activity[] list = track(CreditNotesActivity.class);
        press(act, "v351_save");
        waitToast("credit_note_created — CN-0001");
        JSONObject cn = rows("credit_notes").get(0);
        assertEquals(sale, cn.getLong("sale_id"));
        assertEquals(karim, cn.getLong("customer_id"));
        assertEquals(150, cn.getDouble("amount"), 0.001);
        waitFor(() -> list[0] != null);
        waitText(list[0], "credit_note_reason: returned fan");
    }

    @Test
    public void c3_viewShareCreditNote() throws Exception {
        shop = paidShop();
        post("credit_notes.php?action=create", o("customer_id", customer("Karim"), "amount", 150, "reason", "damaged"));
        CreditNotesActivity act = open(CreditNotesActivity.class);
        press(act, "credit_note_view");
        waitText(act, "rc_total ৳150");
        assertTrue(shows(act, "quotation_customer: Karim"));
        press(act, "v351_share");
        assertEquals("credit_note_title — CN-0001\nsubtotal: ৳150\nrc_total ৳150\ndamaged\n",
                shared(act).getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---------- warranties ----------

    /** A warranty shop with one sale: Phone (12 months), 2 Chargers (6 months) and Rice (none). */
    WarrantiesActivity warranties() throws Exception {
        shop = paidShop();
        api.store.shop(shop).put("warranty_enabled", true);
        long phone = product("Phone", 9000, 12000, 5, 12), charger = product("Charger", 300, 500, 9, 6), rice = product("Rice", 50, 60, 10, 0);
        post("quotations.php?action=convert", o("id", quotation(customer("Karim"), o("product_id", phone, "name", "Phone", "qty", 1, "price", 12000),
                o("product_id", charger, "name", "Charger", "qty", 2, "price", 500), o("product_id", rice, "name", "Rice", "qty", 1, "price", 60))));
        pull();
        WarrantiesActivity act = fromHome("warranties");
        waitText(act, "Phone ×1");
        return act;
    }

    void chip(Activity act, String key) {
        for (View v : visible(act)) if (key.equals(v.getTag())) { v.performClick(); break; }
        shadowOf(Looper.getMainLooper()).idle();
    }

    JSONObject phoneItem() throws Exception {
        JSONArray items = rows("sales").get(0).getJSONArray("items");
        return items.getJSONObject(0);
    }

    @Test
    public void r1_browseWarranties() throws Exception {
        WarrantiesActivity act = warranties();
        assertTrue(shows(act, "Charger ×2"));
        assertFalse(shows(act, "Rice"));
        assertTrue(shows(act, "ax_1e7238cf" + java.time.LocalDate.now().plusMonths(12)));
        assertEquals(2, count(act, "Karim"));
        chip(act, "expired");
        waitText(act, "ax_59512e27");
        assertFalse(shows(act, "Phone"));
        chip(act, "active");
        waitText(act, "Charger ×2");
    }

    @Test
    public void r2_newWarrantyClaim() throws Exception {
        WarrantiesActivity act = warranties();
        tap(act, "Phone ×1");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        type(act, "ax_5573599a", "screen cracked");
        tapDialog(BUTTON_POSITIVE);
        waitToast("ax_f8faedb1");
        JSONObject c = rows("warranty_claims").get(0);
        assertEquals(phoneItem().getLong("id"), c.getLong("sale_item_id"));
        assertEquals("received", c.getString("status"));
        assertEquals(api.store.today(), c.getString("claim_date"));
        waitText(act, "ax_a42db410" + c.getLong("id") + " · " + api.store.today());
        assertTrue(shows(act, "screen cracked"));
    }

    @Test
    public void r3_changeClaimStatus() throws Exception {
        WarrantiesActivity act = warranties();
        long id = post("warranty_claim.php", o("sale_item_id", phoneItem().getLong("id"), "status", "received", "note", "")).getLong("id");
        chip(act, "received");
        waitText(act, "ax_a42db410" + id);
        assertFalse(shows(act, "Charger"));
        tap(act, "Phone ×1");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        for (View v : visible(act)) if (v instanceof Spinner) ((Spinner) v).setSelection(2);
        tapDialog(BUTTON_POSITIVE);
        waitToast("ax_7739e4f8");
        assertEquals("done", row("warranty_claims", id).getString("status"));
        waitText(act, "ax_59512e27");
        chip(act, "done");
        waitText(act, "Phone ×1");
    }

    // ---------- pickers ----------

    @Test
    public void pk1_pickOrAddCustomer() throws Exception {
        shop = paidShop();
        customer("Karim");
        pull();
        QuotationsActivity act = open(QuotationsActivity.class);
        press(act, "quotation_new");
        tap(act, "v357_no_customer");
        waitText(act, "Karim");
        press(act, "v357_new_customer");
        waitToast("co_new_customer_name_hint");
        type(act, "co_new_customer_name", "Salma");
        type(act, "co_new_customer_mobile", "01555000111");
        press(act, "v357_new_customer");
        waitText(act, "👤 Salma");
        assertEquals(2, rows("customers").size());
        tap(act, "👤 Salma");
        type(act, "co_search_customer", "sal");
        waitFor(() -> !shows(act, "Karim"));
        tap(act, "01555000111");
        waitText(act, "👤 Salma");
        assertEquals(2, rows("customers").size());
        field(act, "v357_pick_product_hint", 0).performClick();
        type(act, "v357_type_name", "Service");
        press(act, "v357_manual_name_btn");
        press(act, "v351_save");
        waitToast("quotation_saved");
        assertEquals("Salma", row("customers", rows("quotations").get(0).getLong("customer_id")).getString("name"));
    }

    @Test
    public void pk2_pickOrAddSupplier() throws Exception {
        shop = paidShop();
        supplier("Rahim Traders");
        supplier("Karim Store");
        PurchaseOrdersActivity act = open(PurchaseOrdersActivity.class);
        press(act, "po_new");
        tap(act, "supplier_pick_title");
        waitText(act, "Rahim Traders");
        type(act, "search_supplier_hint", "kar");
        waitFor(() -> !shows(act, "Rahim Traders"));
        assertTrue(shows(act, "Karim Store"));
        press(act, "v357_new_supplier");
        waitToast("v357_new_supplier_name");
        type(act, "v357_new_supplier_name", "Nadia Imports");
        press(act, "v357_new_supplier");
        waitText(act, "🏭 Nadia Imports");
        field(act, "v357_pick_product_hint", 0).performClick();
        type(act, "v357_type_name", "Cartons");
        press(act, "v357_manual_name_btn");
        press(act, "v351_save");
        waitToast("po_saved");
        assertEquals("Nadia Imports", row("suppliers", rows("purchase_orders").get(0).getLong("supplier_id")).getString("name"));
    }

    @Test
    public void pk3_pickProductLines() throws Exception {
        shop = paidShop();
        product("Rice", 50, 60, 10, 0);
        long oil = product("Oil", 120, 150, 5, 0);
        pull();
        QuotationsActivity act = open(QuotationsActivity.class);
        press(act, "quotation_new");
        field(act, "v357_pick_product_hint", 0).performClick();
        waitText(act, "📦 Rice — ৳60");
        type(act, "search_product_hint", "oi");
        assertFalse(shows(act, "📦 Rice"));
        tap(act, "📦 Oil — ৳150");
        assertEquals("150", field(act, "v351_price_hint", 0).getText().toString());
        press(act, "quotation_add_line");
        field(act, "v357_pick_product_hint", 1).performClick();
        press(act, "v357_manual_name_btn");
        waitToast("v357_type_name");
        type(act, "v357_type_name", "Delivery");
        press(act, "v357_manual_name_btn");
        field(act, "v351_price_hint", 1).setText("50");
        press(act, "quotation_add_line");
        assertTrue(shows(act, "v351_lines_total৳200"));
        buttons(act, "✕").get(1).performClick();
        assertTrue(shows(act, "v351_lines_total৳150"));
        press(act, "v351_save");
        waitToast("quotation_saved");
        JSONArray lines = rows("quotations").get(0).getJSONArray("lines");
        assertEquals(1, lines.length());
        assertEquals(oil, lines.getJSONObject(0).getLong("product_id"));
    }
}
