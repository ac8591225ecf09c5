/*
 * Drives the app's real screens through each supplier-side job (suppliers, purchases, purchase
 * orders, quotations, wallet, credit notes, warranties and the pickers) on top of AppTestBase's
 * fake server. Each test first seeds data with direct post calls to the server endpoints, often
 * calls syncRound so the app holds that data, then opens a screen, taps and types, and checks both
 * what is shown and the rows the server stored. Expected screen texts are string keys joined to
 * values and amounts, so each assertion pins the exact layout of a line. The helpers at the top
 * return ids or responses that later calls need.
 */
package com.talvivia.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.List;

/** One test per job of suppliers, purchases, POs, quotations, wallet, credit notes, warranties, pickers. */
public class SupplierJobsTest extends AppTestBase {

    // ---------- helpers ----------

    long supplier(String name) throws Exception {
        // The mobile number ends in the name's length ("Rahim Traders" gives 017113), so names of
        // different lengths get different numbers.
        return post("supplier_save.php", "name", name, "mobile", "0171" + name.length(), "address", "").getLong("id");
    }

    /** A product through the app's own product_save call (K4 body); variants as name, cost, price, stock. */
    long product(String name, double buy, double sell, Object stock, int warranty, Object... variants) throws Exception {
        // Variants arrive flat, in groups of four (name, cost, price, stock), so the loop steps by
        // 4; "L", 200, 300, 3 becomes one variant.
        JSONArray vs = new JSONArray();
        for (int i = 0; i < variants.length; i += 4)
            vs.put(json("name", variants[i], "barcode", "", "purchase_price", variants[i + 1], "sale_price", variants[i + 2], "stock", variants[i + 3]));
        // When no variants are given, the variants field is sent as null rather than as an empty
        // array.
        return saveProduct(name, buy, sell, stock, "sku", "", "category", "", "low_stock_threshold", 0, "expiry_date", "",
                "reorder_level", JSONObject.NULL, "warranty_months", warranty, "sales_system", JSONObject.NULL, "remove_image", false,
                "variants", vs.length() > 0 ? vs : null);
    }

    /**
     * The mobile number is built from the name length, following the same scheme as supplier().
     */
    long customer(String name) throws Exception { return saveCustomer(name, "0181" + name.length()); }

    JSONObject purchase(long sup, double paid, JSONObject... items) throws Exception {
        // The new-supplier fields are left blank and the existing supplier id is sent; the whole
        // response is returned so callers can read any field.
        return post("purchase_create.php", "supplier_id", sup, "new_supplier_name", "", "new_supplier_mobile", "",
                "items", jsonArray((Object[]) items), "paid", paid);
    }

    long quotation(long cust, JSONObject... lines) throws Exception {
        // A customer id of 0 or less sends null, so quotation(0, ...) creates a quotation with no
        // customer.
        return post("quotations.php?action=save", "lines", jsonArray((Object[]) lines), "valid_until", "2030-01-31",
                "customer_id", cust > 0 ? cust : null).getLong("id");
    }

    /** Holds the next instance of the class that gets created (recreate() builds a new one). */
    Activity[] track(Class<?> cls) {
        // A one-element array lets the anonymous callback store the activity where the caller can
        // poll it, for example with waitFor(() -> now[0] != null).
        Activity[] now = {null};
        ((android.app.Application) ctx).registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            // An exact class comparison, so a subclass of cls is not recorded.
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
        // A paid shop is set up before any server call in each test.
        paidShop();
        long rahim = supplier("Rahim Traders");
        supplier("Karim Store");
        long rice = product("Rice", 50, 60, 10, 0);
        // This purchase is 4 × 50 = 200 with nothing paid, so Rahim owes ৳200 and is the only
        // supplier given a pay button.
        purchase(rahim, 0, json("product_id", rice, "qty", 4, "cost", 50));
        SuppliersActivity act = fromHome("suppliers");
        waitText(act, "Karim Store");
        assertTrue(shows(act, "Rahim Traders"));
        assertTrue(shows(act, "৳200"));
        assertEquals(1, buttons(act, "supplier_pay").size());
        // A lower-case query still finds "Karim Store" and hides the other supplier.
        typeSearch(act, "search", "karim");
        waitFor(() -> !shows(act, "Rahim Traders"));
        assertTrue(shows(act, "Karim Store"));
    }

    @Test
    public void s2_viewSupplier() throws Exception {
        paidShop();
        long sup = supplier("Rahim Traders");
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        // The purchase totals 2 × 50 + 1 × 120 = 220, with 100 paid and 120 due.
        purchase(sup, 100, json("product_id", rice, "qty", 2, "cost", 50), json("product_id", oil, "qty", 1, "cost", 120));
        // A later payment of 20 lowers the supplier's due from 120 to 100, while the purchase line
        // still shows its own 220, 100 and 120.
        post("supplier_payment.php", "supplier_id", sup, "amount", 20, "method", "নগদ", "note", "first part");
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
        paidShop();
        SuppliersActivity list = open(SuppliersActivity.class);
        waitText(list, "supplier_empty_title");
        pressButton(list, "new_supplier");
        SupplierEditActivity add = follow(started(list));
        // Saving the empty form shows an error and stores no supplier.
        pressButton(add, "save");
        waitText(add, "ax_ab6937f1");
        assertTrue(rows("suppliers").isEmpty());
        type(add, "ax_03511e3a", "Rahim Traders");
        type(add, "ax_69de6b47", "01711000001");
        type(add, "ax_253e533f", "Dhaka");
        pressButton(add, "save");
        waitFor(add::isFinishing);
        JSONObject s = rows("suppliers").get(0);
        assertEquals("01711000001", s.getString("mobile"));
        SupplierDetailActivity det = open(SupplierDetailActivity.class,
                new Intent(ctx, SupplierDetailActivity.class).putExtra(SupplierDetailActivity.EXTRA_ID, s.getLong("id")));
        pressButton(det, "edit_supplier");
        SupplierEditActivity edit = follow(started(det));
        // The edit screen opens already filled with the stored address.
        assertEquals("Dhaka", input(edit, "ax_253e533f", 0).getText().toString());
        type(edit, "ax_03511e3a", "Rahim & Sons");
        pressButton(edit, "save");
        waitFor(edit::isFinishing);
        // The edit changes the same row rather than adding a second one.
        assertEquals(1, rows("suppliers").size());
        // s is the stored row object itself, so it shows the new name without being read again.
        assertEquals("Rahim & Sons", s.getString("name"));
    }

    @Test
    public void s4_paySupplier() throws Exception {
        paidShop();
        long sup = supplier("Rahim Traders");
        long rice = product("Rice", 50, 60, 10, 0);
        // Ten units at 50 with nothing paid leave a due of 500.
        purchase(sup, 0, json("product_id", rice, "qty", 10, "cost", 50));
        SupplierDetailActivity act = open(SupplierDetailActivity.class,
                new Intent(ctx, SupplierDetailActivity.class).putExtra(SupplierDetailActivity.EXTRA_ID, sup));
        pressButton(act, "supplier_pay");
        // The pay dialog starts with the full due amount filled in.
        assertEquals("500", input(act, "supplier_pay_amount_lbl", 0).getText().toString());
        // An amount of 0 is rejected with a toast and no payment is stored.
        input(act, "supplier_pay_amount_lbl", 0).setText("0");
        tapDialog(BUTTON_POSITIVE);
        waitToast("amt_write_correct");
        assertTrue(rows("supplier_payments").isEmpty());
        pressButton(act, "supplier_pay");
        input(act, "supplier_pay_amount_lbl", 0).setText("200");
        pressButton(act, "বিকাশ");
        type(act, "note_optional_lbl", "cheque 12");
        tapDialog(BUTTON_POSITIVE);
        // Paying 200 of the 500 leaves 300, which the toast, the supplier balance and the screen
        // all show.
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
        paidShop();
        long sup = supplier("Rahim Traders");
        // Shirt has variants L (stock 3) and XL (stock 2), and its product stock is 5.
        long rice = product("Rice", 50, 60, 10, 0), shirt = product("Shirt", 200, 300, 5, 0, "L", 200, 300, 3, "XL", 200, 300, 2);
        // Synced before the screen opens so the new products are there to pick.
        syncRound();
        PurchasesActivity list = open(PurchasesActivity.class);
        pressButton(list, "ax_5e971679");
        PurchaseCreateActivity act = follow(started(list));
        // Submitting with no lines is refused first.
        pressButton(act, "purchase_submit_btn");
        waitToast("add_product_first");
        pressButton(act, "add_product_btn");
        tap(act, "Rice");
        pressButton(act, "add_product_btn");
        tap(act, "Shirt");
        tap(act, "XL");
        input(act, "qty_lbl", 0).setText("4");
        input(act, "cost_price_lbl", 0).setText("55");
        input(act, "qty_lbl", 1).setText("0");
        type(act, "deposit_pay_lbl", "100");
        pressButton(act, "purchase_submit_btn");
        waitToast("supplier_pick_or_new");
        tap(act, "supplier_pick_hint");
        tap(act, "Rahim Traders");
        // With a supplier picked, the zero quantity is now what blocks the save, and nothing is
        // stored.
        pressButton(act, "purchase_submit_btn");
        waitToast("purchase_qty_needed");
        assertTrue(rows("purchases").isEmpty());
        input(act, "qty_lbl", 1).setText("2");
        // The total is 4 × 55 + 2 × 200 = 620; with 100 paid, 520 stays due.
        assertTrue(shows(act, "grand_total_lbl৳620"));
        pressButton(act, "purchase_submit_btn");
        waitFor(act::isFinishing);
        JSONObject p = rows("purchases").get(0);
        waitToast("purchase_saved_no" + p.getLong("id"));
        assertEquals(620, p.getDouble("total"), 0.001);
        assertEquals(520, p.getDouble("due"), 0.001);
        assertEquals(2, p.getJSONArray("items").length());
        // Stock rises by the amounts received: Rice 10 + 4 = 14, Shirt 5 + 2 = 7, and its XL
        // variant 2 + 2 = 4.
        assertEquals(14, row("products", rice).getDouble("stock"), 0.001);
        assertEquals(7, row("products", shirt).getDouble("stock"), 0.001);
        for (JSONObject v : rows("variants")) if ("XL".equals(v.optString("name"))) assertEquals(4, v.getDouble("stock"), 0.001);
        assertEquals(520, row("suppliers", sup).getDouble("balance"), 0.001);
    }

    @Test
    public void p1_recordPurchaseOfflineWithNewSupplier() throws Exception {
        paidShop();
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        syncRound();
        // Opening with a product id starts the form with that product as a line.
        PurchaseCreateActivity act = open(PurchaseCreateActivity.class,
                new Intent(ctx, PurchaseCreateActivity.class).putExtra(PurchaseCreateActivity.EXTRA_PRODUCT_ID, rice));
        pressButton(act, "add_product_btn");
        tap(act, "Oil");
        // Each line defaults to quantity 1 at cost price: 50 + 120 = 170.
        assertTrue(shows(act, "grand_total_lbl৳170"));
        type(act, "new_supplier_name_lbl", "Nadia Imports");
        type(act, "new_supplier_mobile_lbl", "01900000000");
        // Offline, the purchase is saved locally and queued; it reaches the server only on the
        // syncRound after going back online.
        setOnline(false);
        pressButton(act, "purchase_submit_btn");
        waitToast("offline_saved");
        setOnline(true);
        syncRound();
        // Waits until the queue is empty and exactly one purchase exists.
        waitFor(() -> LocalDb.get(ctx).pendingCount() == 0 && rows("purchases").size() == 1);
        JSONObject s = rows("suppliers").get(0);
        assertEquals("Nadia Imports", s.getString("name"));
        // The new supplier is created with the whole 170 as its balance, because nothing was paid.
        assertEquals(170, s.getDouble("balance"), 0.001);
        assertEquals(11, row("products", rice).getDouble("stock"), 0.001);
        assertEquals(6, row("products", oil).getDouble("stock"), 0.001);
    }

    @Test
    public void p2_purchaseLedger() throws Exception {
        paidShop();
        long sup = supplier("Rahim Traders");
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        // Twenty purchases plus the one below make 21, one more than the first page shows.
        for (int i = 0; i < 20; i++) purchase(sup, 0, json("product_id", oil, "qty", 1, "cost", 120));
        purchase(sup, 30, json("product_id", rice, "qty", 2, "cost", 50), json("product_id", oil, "qty", 1, "cost", 110));
        PurchasesActivity act = fromHome("purchases_ledger");
        waitText(act, "load_more");
        // The first page holds 20 purchases, and a load-more button is offered.
        assertEquals(20, countShowing(act, "  ·  Rahim Traders"));
        pressButton(act, "load_more");
        waitFor(() -> countShowing(act, "  ·  Rahim Traders") == 21);
        // The last purchase is 2 × 50 + 110 = 210 with 30 paid; tapping its total expands its
        // items and the 180 due.
        tap(act, "৳210");
        waitText(act, "• Rice × 2 @ ৳50 = ৳100");
        assertTrue(shows(act, "• Oil × 1 @ ৳110 = ৳110"));
        assertTrue(shows(act, "ax_da968ed7৳210ax_a1471061৳30ax_bfd64088৳180"));
    }

    // ---------- purchase orders ----------

    long po(long sup, JSONObject... lines) throws Exception {
        return post("purchase_orders.php?action=save", "supplier_id", sup, "lines", jsonArray((Object[]) lines)).getLong("id");
    }

    @Test
    public void o1_browsePurchaseOrders() throws Exception {
        paidShop();
        long sup = supplier("Rahim Traders");
        // The first order totals 10 × 50 + 2 × 5 = 510 and the second 3 × 120 = 360; order numbers
        // are assigned in sequence.
        po(sup, priceLine("Rice", 10, 50), priceLine("Bags", 2, 5));
        po(sup, priceLine("Oil", 3, 120));
        PurchaseOrdersActivity act = fromHome("po");
        waitText(act, "po_noPO-0002");
        assertTrue(shows(act, "po_noPO-0001"));
        assertTrue(shows(act, "৳510"));
        assertTrue(shows(act, "৳360"));
        assertEquals(2, countShowing(act, "po_supplier: Rahim Traders"));
        assertEquals(2, countShowing(act, "po_status: pending"));
    }

    @Test
    public void o2_createPurchaseOrder() throws Exception {
        paidShop();
        long sup = supplier("Rahim Traders");
        long rice = product("Rice", 50, 60, 10, 0);
        syncRound();
        PurchaseOrdersActivity act = open(PurchaseOrdersActivity.class);
        pressButton(act, "po_new");
        pressButton(act, "v351_save");
        // Saving without a supplier is refused first, then saving without a line.
        waitToast("v357_need_supplier");
        tap(act, "supplier_pick_title");
        tap(act, "Rahim Traders");
        pressButton(act, "v351_save");
        waitToast("po_need_line");
        input(act, "v357_pick_product_hint", 0).performClick();
        tap(act, "Rice");
        pressButton(act, "quotation_add_line");
        input(act, "v357_pick_product_hint", 1).performClick();
        type(act, "v357_type_name", "Packing bags");
        pressButton(act, "v357_manual_name_btn");
        // Rice takes its cost price of 50, so 10 of it is 500; the typed line Packing bags is 3 ×
        // 20 = 60, for 560 in all.
        input(act, "v351_qty_hint", 0).setText("10");
        input(act, "v351_qty_hint", 1).setText("3");
        input(act, "v351_price_hint", 1).setText("20");
        type(act, "v351_date_hint", "2030-02-01");
        assertTrue(shows(act, "v351_lines_total৳560"));
        pressButton(act, "v351_save");
        waitToast("po_saved");
        JSONObject po = rows("purchase_orders").get(0);
        assertEquals(sup, po.getLong("supplier_id"));
        assertEquals(560, po.getDouble("total"), 0.001);
        assertEquals("2030-02-01", po.getString("expected_date"));
        JSONArray lines = po.getJSONArray("lines");
        assertEquals(rice, lines.getJSONObject(0).getLong("product_id"));
        assertEquals(50, lines.getJSONObject(0).getDouble("price"), 0.001);
        assertEquals("Packing bags", lines.getJSONObject(1).getString("name"));
        // A line named by hand is saved with product id 0.
        assertEquals(0, lines.getJSONObject(1).getLong("product_id"));
    }

    @Test
    public void o3_receivePurchaseOrder() throws Exception {
        paidShop();
        long sup = supplier("Rahim Traders");
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        long id = po(sup, json("product_id", rice, "name", "Rice", "qty", 10, "price", 50),
                json("product_id", oil, "name", "Oil", "qty", 5, "price", 120));
        PurchaseOrdersActivity act = open(PurchaseOrdersActivity.class);
        pressButton(act, "v351_view");
        waitText(act, "po_pending_qty: 10");
        // Receiving 11 against the 10 pending is refused, and no purchase is made.
        input(act, "po_receive_qty", 0).setText("11");
        input(act, "po_receive_qty", 1).setText("5");
        pressButton(act, "po_receive");
        waitToast("po_receive_qty");
        assertTrue(rows("purchases").isEmpty());
        // Receiving 4 Rice and 5 Oil books a purchase of 4 × 50 + 5 × 120 = 800 and leaves 6 Rice
        // pending, so the order becomes partial.
        input(act, "po_receive_qty", 0).setText("4");
        pressButton(act, "po_receive");
        waitToast("po_received");
        waitText(act, "po_pending_qty: 6");
        assertTrue(shows(act, "po_status: partial"));
        JSONObject p = rows("purchases").get(0);
        assertEquals(800, p.getDouble("total"), 0.001);
        // Receiving raises stock (Rice 10 + 4, Oil 5 + 5) and the supplier's balance by the unpaid
        // 800.
        assertEquals(14, row("products", rice).getDouble("stock"), 0.001);
        assertEquals(10, row("products", oil).getDouble("stock"), 0.001);
        assertEquals(800, row("suppliers", sup).getDouble("balance"), 0.001);
        assertEquals("partial", row("purchase_orders", id).getString("status"));
    }

    @Test
    public void o4_sharePurchaseOrderPdf() throws Exception {
        paidShop();
        po(supplier("Rahim Traders"), priceLine("Rice", 10, 50), priceLine("Bags", 2, 5));
        PurchaseOrdersActivity act = open(PurchaseOrdersActivity.class);
        pressButton(act, "v351_view");
        pressButton(act, "v358_pdf_share");
        Intent send = waitShared(act);
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file name carries the order number.
        assertTrue(pdf.toString(), pdf.toString().endsWith("talvivia-po-PO-0001.pdf"));
        // The PDF is read back from the cache's exports folder, one string per page, one drawn
        // text per line.
        List<String> pages = ShadowPdfDocument.pageTexts(new File(ctx.getCacheDir(), "exports/" + pdf.getLastPathSegment()));
        assertEquals(1, pages.size());
        assertTrue(pages.get(0), pages.get(0).contains("po — PO-0001\npo_supplier: Rahim Traders\n"
                + "Rice × 10 @ ৳50\n৳500\nBags × 2 @ ৳5\n৳10\nsubtotal: ৳510\nrc_total ৳510"));
    }

    // ---------- quotations ----------

    @Test
    public void q1_browseQuotations() throws Exception {
        paidShop();
        long karim = customer("Karim");
        // Totals are 3 × 60 + 150 = 330 and 2 × 90 = 180; only the first quotation has a customer.
        quotation(karim, priceLine("Rice", 3, 60), priceLine("Oil", 1, 150));
        quotation(0, priceLine("Sugar", 2, 90));
        QuotationsActivity act = fromHome("quotation");
        waitText(act, "quotation_noQT-0002");
        assertTrue(shows(act, "quotation_noQT-0001"));
        assertTrue(shows(act, "৳330"));
        assertTrue(shows(act, "৳180"));
        assertEquals(1, countShowing(act, "quotation_customer: Karim"));
        assertEquals(2, countShowing(act, "v351_status_lblquotation_status_draft"));
        assertEquals(2, countShowing(act, "quotation_valid_until: 2030-01-31"));
    }

    @Test
    public void q2_createQuotation() throws Exception {
        paidShop();
        long karim = customer("Karim");
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        syncRound();
        QuotationsActivity act = open(QuotationsActivity.class);
        pressButton(act, "quotation_new");
        pressButton(act, "v351_save");
        // Saving with no lines is refused.
        waitToast("quotation_need_line");
        tap(act, "v357_no_customer");
        tap(act, "Karim");
        waitText(act, "👤 Karim");
        input(act, "v357_pick_product_hint", 0).performClick();
        tap(act, "Rice");
        // Products are priced at their sale price: Rice 3 × 60 = 180 plus Oil at the default
        // quantity of 1, 150, giving 330.
        input(act, "v351_qty_hint", 0).setText("3");
        pressButton(act, "quotation_add_line");
        input(act, "v357_pick_product_hint", 1).performClick();
        tap(act, "Oil");
        type(act, "v351_date_hint", "2030-01-31");
        type(act, "v351_notes_hint", "delivery extra");
        assertTrue(shows(act, "v351_lines_total৳330"));
        pressButton(act, "v351_save");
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
        paidShop();
        long id = quotation(0, priceLine("Rice", 3, 60), priceLine("Oil", 1, 150));
        QuotationsActivity act = open(QuotationsActivity.class);
        pressButton(act, "v351_view");
        waitText(act, "Rice × 3");
        assertTrue(shows(act, "subtotal: ৳330"));
        // Sending moves a draft to sent; cancelling then hides both the send and convert buttons.
        pressButton(act, "quotation_send");
        waitText(act, "v351_status_lblquotation_status_sent");
        assertEquals("sent", row("quotations", id).getString("status"));
        pressButton(act, "quotation_cancel");
        waitText(act, "quotation_status_cancelled");
        assertEquals("cancelled", row("quotations", id).getString("status"));
        assertTrue(buttons(act, "quotation_send").isEmpty());
        assertTrue(buttons(act, "quotation_convert").isEmpty());
    }

    @Test
    public void q4_convertQuotationToSale() throws Exception {
        paidShop();
        long karim = customer("Karim");
        long rice = product("Rice", 50, 60, 10, 0), oil = product("Oil", 120, 150, 5, 0);
        long id = quotation(karim, json("product_id", rice, "name", "Rice", "qty", 3, "price", 60),
                json("product_id", oil, "name", "Oil", "qty", 1, "price", 150));
        QuotationsActivity act = open(QuotationsActivity.class);
        pressButton(act, "v351_view");
        pressButton(act, "quotation_convert");
        // Converting creates a sale for the full 330 with nothing paid, so all of it is due.
        waitToast("quotation_converted1");
        JSONObject sale = rows("sales").get(0);
        assertEquals(330, sale.getDouble("total"), 0.001);
        assertEquals(330, sale.getDouble("due"), 0.001);
        assertEquals(2, sale.getJSONArray("items").length());
        // Stock falls by the quoted quantities (Rice 10 − 3, Oil 5 − 1), the customer owes 330,
        // and the quotation records the new sale's id.
        assertEquals(7, row("products", rice).getDouble("stock"), 0.001);
        assertEquals(4, row("products", oil).getDouble("stock"), 0.001);
        assertEquals(330, row("customers", karim).getDouble("balance"), 0.001);
        assertEquals(sale.getLong("id"), row("quotations", id).getLong("sale_id"));
    }

    @Test
    public void q5_shareQuotationTextAndPdf() throws Exception {
        paidShop();
        quotation(0, priceLine("Rice", 3, 60), priceLine("Oil", 1, 150));
        QuotationsActivity act = open(QuotationsActivity.class);
        pressButton(act, "v351_view");
        pressButton(act, "quotation_share");
        // The text share lists each line as quantity = amount, then the subtotal and total.
        String text = waitShared(act).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("quotation_title — QT-0001\nRice × 3 = ৳180\nOil × 1 = ৳150\nsubtotal: ৳330\nrc_total ৳330"));
        pressButton(act, "v358_pdf_share");
        Intent send = waitShared(act);
        assertEquals("application/pdf", send.getType());
        Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> pages = ShadowPdfDocument.pageTexts(new File(ctx.getCacheDir(), "exports/" + pdf.getLastPathSegment()));
        assertEquals(1, pages.size());
        assertTrue(pages.get(0), pages.get(0).contains("quotation_title — QT-0001\nquotation_valid_until: 2030-01-31\n"
                + "Rice × 3 @ ৳60\n৳180\nOil × 1 @ ৳150\n৳150\nsubtotal: ৳330\nrc_total ৳330"));
    }
    // ---------- wallet ----------

    WalletActivity wallet(long customer) {
        WalletActivity act = open(WalletActivity.class);
        lookUp(act, String.valueOf(customer));
        return act;
    }

    /** Looks up the wallet of the customer (an id as typed). */
    void lookUp(WalletActivity act, String customer) {
        // The customer is chosen by typing their id as text.
        type(act, "wallet_choose_customer", customer);
        pressButton(act, "v351_view");
    }

    @Test
    public void w1_lookUpWallet() throws Exception {
        paidShop();
        long karim = customer("Karim"), salma = customer("Salma");
        // Two top-ups of 100 and 50 give a balance of 150 and two history lines dated today.
        post("wallet.php?action=topup", "customer_id", karim, "amount", 100);
        post("wallet.php?action=topup", "customer_id", karim, "amount", 50, "method", "বিকাশ");
        WalletActivity act = wallet(karim);
        waitText(act, "wallet_balance: ৳150");
        waitText(act, "topup  ·  " + api.store.today());
        assertEquals(2, countShowing(act, "topup  ·  "));
        assertTrue(shows(act, "৳50"));
        // A customer with no top-ups shows the empty-history text and a zero balance.
        lookUp(act, String.valueOf(salma));
        waitText(act, "wallet_history_empty");
        waitText(act, "wallet_balance: ৳0");
        // An unknown id makes "customer not found" appear twice and removes the balance line.
        lookUp(act, "999999");
        waitFor(() -> countShowing(act, "customer not found") == 2);
        assertFalse(shows(act, "wallet_balance"));
    }

    @Test
    public void w2_topUpWallet() throws Exception {
        paidShop();
        long karim = customer("Karim");
        WalletActivity act = wallet(karim);
        waitText(act, "wallet_balance: ৳0");
        // A zero amount is rejected with a toast and no transaction is stored.
        input(act, "wallet_amount", 0).setText("0");
        pressButton(act, "wallet_topup");
        waitToast("wallet_amount");
        assertTrue(rows("wallet_transactions").isEmpty());
        input(act, "wallet_amount", 0).setText("250");
        type(act, "wallet_method", "বিকাশ");
        pressButton(act, "wallet_topup");
        waitToast("wallet_topped_up৳250");
        waitText(act, "wallet_balance: ৳250");
        waitText(act, "topup  ·  ");
        JSONObject t = rows("wallet_transactions").get(0);
        assertEquals(karim, t.getLong("customer_id"));
        assertEquals("বিকাশ", t.getString("method"));
    }

    @Test
    public void w3_walletLiability() throws Exception {
        paidShop();
        post("wallet.php?action=topup", "customer_id", customer("Karim"), "amount", 100);
        // The liability is the sum across customers: 100 + 40.5 = 140.5.
        post("wallet.php?action=topup", "customer_id", customer("Salma"), "amount", 40.5);
        WalletActivity act = fromHome("wallet");
        pressButton(act, "wallet_liability");
        waitText(act, "wallet_liability: ৳140.5");
    }

    // ---------- credit notes ----------

    @Test
    public void c1_browseCreditNotes() throws Exception {
        paidShop();
        long karim = customer("Karim");
        post("credit_notes.php?action=create", "customer_id", karim, "amount", 150, "reason", "damaged");
        post("credit_notes.php?action=create", "amount", 75.5);
        CreditNotesActivity act = fromHome("credit_note");
        waitText(act, "credit_note_noCN-0002");
        assertTrue(shows(act, "credit_note_noCN-0001"));
        assertTrue(shows(act, "৳75.5"));
        assertEquals(1, countShowing(act, "credit_note_reason: damaged"));
        assertEquals(1, countShowing(act, "quotation_customer: Karim"));
        assertEquals(2, countShowing(act, api.store.today()));
        assertFalse(shows(act, "null"));
    }

    @Test
    public void c2_createCreditNote() throws Exception {
        paidShop();
        long karim = customer("Karim");
        // The sale comes from converting a quotation for one Fan at 900.
        long sale = post("quotations.php?action=convert", "id", quotation(karim, priceLine("Fan", 1, 900))).getLong("sale_id");
        syncRound();
        CreditNotesActivity act = open(CreditNotesActivity.class);
        pressButton(act, "credit_note_new");
        type(act, "credit_note_sale", String.valueOf(sale));
        tap(act, "v357_no_customer");
        tap(act, "Karim");
        // Saving without an amount is refused and nothing is stored.
        pressButton(act, "v351_save");
        waitToast("credit_note_amount");
        assertTrue(rows("credit_notes").isEmpty());
        type(act, "credit_note_amount", "150");
        type(act, "credit_note_reason", "returned fan");
        // Tracking starts before the save because a fresh list screen is created after it; that
        // new instance is checked for the new note.
        Activity[] list = track(CreditNotesActivity.class);
        pressButton(act, "v351_save");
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
        paidShop();
        post("credit_notes.php?action=create", "customer_id", customer("Karim"), "amount", 150, "reason", "damaged");
        CreditNotesActivity act = open(CreditNotesActivity.class);
        pressButton(act, "credit_note_view");
        waitText(act, "rc_total ৳150");
        assertTrue(shows(act, "quotation_customer: Karim"));
        pressButton(act, "v351_share");
        // The shared text is exact: title and number, subtotal, total, then the reason on its own
        // line.
        assertEquals("credit_note_title — CN-0001\nsubtotal: ৳150\nrc_total ৳150\ndamaged\n",
                waitShared(act).getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---------- warranties ----------

    /** A warranty shop with one sale: Phone (12 months), 2 Chargers (6 months) and Rice (none). */
    WarrantiesActivity warranties() throws Exception {
        paidShop();
        // Warranties are turned on for the shop before any product is made.
        api.store.shop(shop).put("warranty_enabled", true);
        // Warranty months are 12 for Phone, 6 for Charger and 0 for Rice; Rice is listed on the
        // sale but should get no warranty row.
        long phone = product("Phone", 9000, 12000, 5, 12), charger = product("Charger", 300, 500, 9, 6), rice = product("Rice", 50, 60, 10, 0);
        post("quotations.php?action=convert", "id", quotation(customer("Karim"), json("product_id", phone, "name", "Phone", "qty", 1, "price", 12000),
                json("product_id", charger, "name", "Charger", "qty", 2, "price", 500), json("product_id", rice, "name", "Rice", "qty", 1, "price", 60)));
        syncRound();
        WarrantiesActivity act = fromHome("warranties");
        waitText(act, "Phone ×1");
        return act;
    }

    /**
     * Filter chips are found by their view tag rather than by text.
     */
    void chip(Activity act, String key) { click(findByTag(act, key)); }

    /**
     * Phone is the first line of the only sale, so it is item 0.
     */
    JSONObject phoneItem() throws Exception { return rows("sales").get(0).getJSONArray("items").getJSONObject(0); }

    @Test
    public void r1_browseWarranties() throws Exception {
        WarrantiesActivity act = warranties();
        assertTrue(shows(act, "Charger ×2"));
        assertFalse(shows(act, "Rice"));
        // Phone's warranty ends 12 months after today's sale.
        assertTrue(shows(act, "ax_1e7238cf" + java.time.LocalDate.now().plusMonths(12)));
        // The customer appears on both warranty rows, Phone and Charger.
        assertEquals(2, countShowing(act, "Karim"));
        // Nothing has expired yet, so the expired filter shows its empty label and hides Phone.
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
        // The first option of the item's menu starts a new claim.
        chooseListItem(0);
        type(act, "ax_5573599a", "screen cracked");
        tapDialog(BUTTON_POSITIVE);
        waitToast("ax_f8faedb1");
        JSONObject c = rows("warranty_claims").get(0);
        assertEquals(phoneItem().getLong("id"), c.getLong("sale_item_id"));
        // A new claim starts as received and is dated today.
        assertEquals("received", c.getString("status"));
        assertEquals(api.store.today(), c.getString("claim_date"));
        waitText(act, "ax_a42db410" + c.getLong("id") + " · " + api.store.today());
        assertTrue(shows(act, "screen cracked"));
    }

    @Test
    public void r3_changeClaimStatus() throws Exception {
        WarrantiesActivity act = warranties();
        long id = post("warranty_claim.php", "sale_item_id", phoneItem().getLong("id"), "status", "received", "note", "").getLong("id");
        // The received filter lists only items with a received claim, so Charger is hidden.
        chip(act, "received");
        waitText(act, "ax_a42db410" + id);
        assertFalse(shows(act, "Charger"));
        tap(act, "Phone ×1");
        chooseListItem(1);
        // Setting every spinner to position 2 picks the done status.
        for (Spinner s : spinners(act)) s.setSelection(2);
        tapDialog(BUTTON_POSITIVE);
        waitToast("ax_7739e4f8");
        assertEquals("done", row("warranty_claims", id).getString("status"));
        // With the claim now done, the received filter is left with the same empty label as an
        // empty expired filter.
        waitText(act, "ax_59512e27");
        chip(act, "done");
        waitText(act, "Phone ×1");
    }

    // ---------- pickers ----------

    @Test
    public void pk1_pickOrAddCustomer() throws Exception {
        paidShop();
        customer("Karim");
        syncRound();
        QuotationsActivity act = open(QuotationsActivity.class);
        pressButton(act, "quotation_new");
        tap(act, "v357_no_customer");
        waitText(act, "Karim");
        pressButton(act, "v357_new_customer");
        // Adding a customer with no name is refused and a hint is shown.
        waitToast("co_new_customer_name_hint");
        type(act, "co_new_customer_name", "Salma");
        type(act, "co_new_customer_mobile", "01555000111");
        pressButton(act, "v357_new_customer");
        waitText(act, "👤 Salma");
        assertEquals(2, rows("customers").size());
        tap(act, "👤 Salma");
        type(act, "co_search_customer", "sal");
        waitFor(() -> !shows(act, "Karim"));
        // Tapping the existing Salma by mobile number selects her without creating a second
        // customer.
        tap(act, "01555000111");
        waitText(act, "👤 Salma");
        assertEquals(2, rows("customers").size());
        input(act, "v357_pick_product_hint", 0).performClick();
        // A line named by hand satisfies the need for a line, so the quotation can be saved.
        type(act, "v357_type_name", "Service");
        pressButton(act, "v357_manual_name_btn");
        pressButton(act, "v351_save");
        waitToast("quotation_saved");
        assertEquals("Salma", row("customers", rows("quotations").get(0).getLong("customer_id")).getString("name"));
    }

    @Test
    public void pk2_pickOrAddSupplier() throws Exception {
        paidShop();
        supplier("Rahim Traders");
        supplier("Karim Store");
        PurchaseOrdersActivity act = open(PurchaseOrdersActivity.class);
        pressButton(act, "po_new");
        tap(act, "supplier_pick_title");
        waitText(act, "Rahim Traders");
        // The results list stays within a parent that allows less than its 320dp cap.
        View list = findOfType(shownAlert().getWindow().getDecorView(), MaxHeightScrollView.class);
        // The list gets an at-most limit of 20, below its own cap, and must measure no taller than
        // that limit.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.AT_MOST));
        assertEquals(20, list.getMeasuredHeight());
        type(act, "search_supplier_hint", "kar");
        waitFor(() -> !shows(act, "Rahim Traders"));
        assertTrue(shows(act, "Karim Store"));
        pressButton(act, "v357_new_supplier");
        // As with customers, a new supplier without a name is refused with a hint.
        waitToast("v357_new_supplier_name");
        type(act, "v357_new_supplier_name", "Nadia Imports");
        pressButton(act, "v357_new_supplier");
        waitText(act, "🏭 Nadia Imports");
        input(act, "v357_pick_product_hint", 0).performClick();
        type(act, "v357_type_name", "Cartons");
        pressButton(act, "v357_manual_name_btn");
        pressButton(act, "v351_save");
        waitToast("po_saved");
        assertEquals("Nadia Imports", row("suppliers", rows("purchase_orders").get(0).getLong("supplier_id")).getString("name"));
    }

    @Test
    public void pk3_pickProductLines() throws Exception {
        paidShop();
        product("Rice", 50, 60, 10, 0);
        long oil = product("Oil", 120, 150, 5, 0);
        syncRound();
        QuotationsActivity act = open(QuotationsActivity.class);
        pressButton(act, "quotation_new");
        input(act, "v357_pick_product_hint", 0).performClick();
        waitText(act, "📦 Rice — ৳60");
        type(act, "search_product_hint", "oi");
        assertFalse(shows(act, "📦 Rice"));
        // Picking Oil fills the line price with its sale price of 150.
        tap(act, "📦 Oil — ৳150");
        assertEquals("150", input(act, "v351_price_hint", 0).getText().toString());
        pressButton(act, "quotation_add_line");
        input(act, "v357_pick_product_hint", 1).performClick();
        // A hand-named line with an empty name is refused.
        pressButton(act, "v357_manual_name_btn");
        waitToast("v357_type_name");
        type(act, "v357_type_name", "Delivery");
        pressButton(act, "v357_manual_name_btn");
        input(act, "v351_price_hint", 1).setText("50");
        pressButton(act, "quotation_add_line");
        // Oil 150 plus Delivery 50 give 200; the third, empty line adds nothing.
        assertTrue(shows(act, "v351_lines_total৳200"));
        // The second remove button deletes the Delivery line, bringing the total back to 150.
        buttons(act, "✕").get(1).performClick();
        assertTrue(shows(act, "v351_lines_total৳150"));
        pressButton(act, "v351_save");
        waitToast("quotation_saved");
        JSONArray lines = rows("quotations").get(0).getJSONArray("lines");
        // Only Oil is saved; the empty line is not stored.
        assertEquals(1, lines.length());
        assertEquals(oil, lines.getJSONObject(0).getLong("product_id"));
    }
}
