/*
 * Runs the selling flows end to end under Robolectric: POS catalog and cart, checkout and
 * receipts, restaurant tickets, and the sales ledger with dues, refunds, cancels and edits. Each
 * test seeds a paid shop and products through the app's own client, then works the real activities
 * with taps, typed fields and dialog buttons. It checks PosCart's static state, the latest toast
 * and the rows in the test server's store. Ticket and sale rows are held as objects and read again
 * after screen actions, with the tests expecting updated values in them.
 */
package com.talvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/** Selling jobs J1–J29 of pos-tickets-sales.md, plus checkout and sale edit, through the screens. */
public class SalesJobsTest extends AppTestBase {
    // ── helpers ──

    /** A product saved through the app's own client (stock null = untracked); returns its id. */
    long product(String name, double price, Object stock) throws Exception { return saveProduct(name, price / 2, price, stock); }

    long customer(String name) throws Exception {
        // The mobile is 017 plus the name's length, 0175 for Karim; a sync round runs before the
        // id is returned.
        long id = saveCustomer(name, "017" + name.length());
        syncRound();
        return id;
    }

    /** A shop with a customer who bought 3 × Rice (stock 10) at 100 and paid 100 of 300. */
    JSONObject dueSale() throws Exception {
        paidShop();
        long rice = product("Rice", 100, 10), cid = customer("Karim");
        addCartLine(rice, "Rice", 100, 3);
        // Returns the sale row, which the due, refund, cancel and edit tests then read for totals
        // and status.
        return chargeAtCheckout("100", cid);
    }

    /**
     * Waits for the print button's text, so the sale has loaded before the caller looks at it.
     */
    SaleDetailActivity detail(JSONObject sale) {
        SaleDetailActivity d = open(SaleDetailActivity.class, new Intent(ctx, SaleDetailActivity.class)
                .putExtra(SaleDetailActivity.EXTRA_ID, sale.optLong("id")));
        waitText(d, "sd_print_receipt");
        return d;
    }

    void restaurant() throws Exception {
        // Tables T1 and T2 are the ones the ticket tests pick from. The same config goes into the
        // server's shop and into local prefs.
        JSONObject rs = json("enabled", true, "tables", jsonArray("T1", "T2"), "menu_url", "");
        api.store.shop(shop).put("restaurant", rs);
        Prefs.saveRestaurant(ctx, rs);
    }

    /** A ticket saved through the app's own payload builder and client. */
    JSONObject ticket(String name, String table, PosCart.Item... items) throws Exception {
        // Builds the payload the way the ticket screen does, with a fresh client_uuid, then
        // returns the store row for the id the server sends back.
        JSONObject body = TicketsActivity.buildTicketPayload(name, "dine_in", table, Arrays.asList(items), false,
                json("client_uuid", OfflineTicket.newUuid()));
        return row("tickets", ApiClient.postBlocking(ctx, "ticket_save.php", body).getLong("id"));
    }

    TicketsActivity tickets(String waitFor) {
        TicketsActivity t = open(TicketsActivity.class);
        waitText(t, waitFor);
        return t;
    }

    /** Opens the ⋮ menu of the first ticket card and picks entry i. */
    void ticketMenu(TicketsActivity t, int i) {
        // The list entries, in the order these tests use them, are rename 0, split 1, move into
        // another ticket 2, move to table 3 and merge 4.
        tapExact(t, "\u22ee");
        chooseListItem(i);
    }

    // ── POS and cart ──

    @Test
    public void j01_posLoadsCatalogAndSearches() throws Exception {
        paidShop();
        product("Rice", 60, 10);
        product("Soap", 25, null);
        PosActivity pos = open(PosActivity.class);
        waitText(pos, "Rice");
        assertTrue(shows(pos, "Soap"));
        // Soap was saved with null stock, so its stock reads as a dash.
        assertTrue(shows(pos, "—"));
        // Search matches part of the name regardless of case: "ric" keeps Rice and drops Soap.
        type(pos, "pos_search_hint", "ric");
        assertTrue(shows(pos, "Rice"));
        assertFalse(shows(pos, "Soap"));
    }

    @Test
    public void j02_tapAddsWithinStockAndVariants() throws Exception {
        paidShop();
        long rice = product("Rice", 60, 2);
        // Tea has one variant, Large, at 40 with 5 in stock.
        post("product_save.php", "name", "Tea", "sale_price", 30,
                "variants", jsonArray(json("name", "Large", "sale_price", 40, "stock", 5)));
        PosActivity pos = open(PosActivity.class);
        for (int i = 0; i < 3; i++) tap(pos, "Rice");
        // Stock 2 caps three taps at qty 2, and the third tap raises the stock-limit toast.
        assertEquals(2, PosCart.find(rice, 0).qty, 0);
        assertEquals("pos_stock_limit", latestToast());
        tap(pos, "Tea");
        // Tapping a product with variants asks which one; Large becomes the second cart line at
        // its own price of 40.
        tap(pos, "Large");
        assertEquals("Large", PosCart.ITEMS.get(1).variantName);
        assertEquals(40, PosCart.ITEMS.get(1).price, 0);
    }

    @Test
    public void j03_barcodeFromScannerAndCamera() throws Exception {
        paidShop();
        long rice = product("Rice", 60, 10);
        PosActivity pos = open(PosActivity.class);
        waitText(pos, "Rice");
        EditText search = type(pos, "pos_search_hint", "SKU-Rice");
        // The keyboard's search action with an exact code adds one unit straight to the cart.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, PosCart.find(rice, 0).qty, 0);
        tap(pos, "scan");
        // The camera scanner starts in continuous mode and feeds codes to continuousHandler. A
        // known code adds another unit and returns true; an unknown one returns false.
        assertTrue(started(pos).getBooleanExtra("scan_continuous", false));
        assertTrue(ScanActivity.continuousHandler.onCode("SKU-Rice"));
        assertEquals(2, PosCart.find(rice, 0).qty, 0);
        assertFalse(ScanActivity.continuousHandler.onCode("nope"));
    }

    @Test
    public void j04_manualLine() throws Exception {
        paidShop();
        product("Rice", 60, 10);
        PosActivity pos = open(PosActivity.class);
        tap(pos, "manual_sale");
        type(pos, "manual_name_hint", "Gift wrap");
        type(pos, "enter_price", "15");
        type(pos, "manual_qty_hint", "2");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        PosCart.Item m = PosCart.ITEMS.get(0);
        assertTrue(m.manual);
        assertEquals("Gift wrap", m.name);
        assertEquals(30, m.price * m.qty, 0);
        waitText(pos, Ui.moneyL(ctx, 30));
    }

    @Test
    public void j05_distributionStaffSellsOwnStock() throws Exception {
        paidShop();
        long rice = product("Rice", 50, 20);
        product("Oil", 90, 20);
        // Distribution mode is on for the shop, and the staff member gets 3 of Rice allocated out
        // of the shop's 20.
        api.store.shop(shop).getJSONObject("modes").put("distribution", true);
        String mobile = freshMobile();
        long staff = saveStaff("Van", mobile, "1234", "permissions", jsonArray("sales", "charge"));
        post("employee_stock.php?action=allocate", "user_id", staff, "product_id", rice, "qty", 3);
        signIn(mobile, "1234");
        // The modes are stored locally after signing in as staff, so the POS opens in distribution
        // mode.
        Prefs.saveModes(ctx, api.store.shop(shop).getJSONObject("modes"));
        PosActivity pos = open(PosActivity.class);
        // The POS shows the staff's own 3 rather than the shop's 20; Oil, with nothing allocated,
        // shows as out of stock.
        waitText(pos, "stock_sep_lbl3");
        assertTrue(shows(pos, "stock_out_badge"));
        tap(pos, "Rice");
        // Qty 4, above the 3 held, is refused with a toast; 2 is accepted.
        type(pos, "cart_qty", "4");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("ax_cbc6bd96", latestToast());
        type(pos, "cart_qty", "2");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, PosCart.find(rice, 0).qty, 0);
        JSONObject s = chargeAtCheckout("", 0);
        assertEquals(1, s.getInt("is_distribution"));
        assertEquals(staff, s.getLong("user_id"));
        // The sale is marked as a distribution sale by the staff user and leaves 3 - 2 = 1
        // allocated.
        assertEquals(1, ApiClient.getBlocking(ctx, "employee_stock.php").getJSONArray("stock").getJSONObject(0).getDouble("qty"), 0);
    }

    @Test
    public void j06_holdAndResume() throws Exception {
        paidShop();
        long rice = product("Rice", 60, 10);
        PosActivity pos = open(PosActivity.class);
        tap(pos, "Rice");
        tap(pos, "hold_sale");
        // Holding empties the cart, and the held count (1) appears on the hold button.
        assertTrue(PosCart.ITEMS.isEmpty());
        assertEquals("hold_sale_saved", latestToast());
        waitText(pos, "(" + Ui.intL(ctx, 1) + ")");
        tap(pos, "hold_sale");
        chooseListItem(0);
        assertEquals(1, PosCart.find(rice, 0).qty, 0);
        // Resuming puts Rice back and removes the sale from the held list.
        assertTrue(HeldSales.listSales(Prefs.getHeldSales(ctx)).isEmpty());
        // With a ticket loaded into the cart, holding is refused and the cart keeps its line.
        PosCart.ticketUuid = "pending-ticket";
        tap(pos, "hold_sale");
        assertEquals("hold_ticket_blocked", latestToast());
        assertEquals(1, PosCart.ITEMS.size());
    }

    @Test
    public void j07_drawerNeedsPrinter() throws Exception {
        paidShop();
        Prefs.setDrawerEnabled(ctx, true);
        PosActivity pos = open(PosActivity.class);
        tap(pos, "pos_drawer");
        // With the drawer enabled but no printer set up, opening the drawer only raises a toast.
        assertEquals("drawer_no_printer", latestToast());
    }

    @Test
    public void j08_cartEditsLines() throws Exception {
        paidShop();
        PosCart.Item a = addCartLine(1, "Rice", 50, 1), b = addCartLine(2, "Oil", 80, 1);
        // Oil can go no higher than 1.
        b.stock = 1;
        CartActivity cart = open(CartActivity.class);
        // The first + and − act on Rice, the first line. + makes 2, and two − take it to 0, which
        // drops the line and leaves only Oil.
        tapExact(cart, "+");
        assertEquals(2, a.qty, 0);
        tapExact(cart, "−");
        tapExact(cart, "−");
        assertEquals(Arrays.asList(b), PosCart.ITEMS);
        // Oil is already at its stock of 1, so + is refused.
        tapExact(cart, "+");
        assertEquals("pos_stock_limit", latestToast());
        tap(cart, "add_note");
        type(cart, "item_note_hint", "no box");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(cart, "no box");
        tap(cart, "clear_all");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PosCart.ITEMS.isEmpty());
    }

    @Test
    public void j09_discountAndVat() throws Exception {
        paidShop();
        Prefs.saveTaxConfig(ctx, json("enabled", true, "mode", "percent", "value", 5));
        addCartLine(1, "Rice", 100, 2);
        CartActivity cart = open(CartActivity.class);
        // 2 × 100 = 200 plus 5% VAT is 210. A flat discount of 10 gives (200 - 10) × 1.05 = 199.5,
        // and switching it to percent gives 200 × 0.9 × 1.05 = 189.
        waitText(cart, "total_lbl: " + Ui.money(210));
        type(cart, "discount_lbl", "10");
        waitText(cart, "total_lbl: " + Ui.money(199.5));
        tapExact(cart, "%");
        waitText(cart, "total_lbl: " + Ui.money(189));
        assertTrue(PosCart.discountPct);
        assertEquals(5, PosCart.taxRaw, 0);
    }

    // ── checkout and receipt ──

    @Test
    public void j10_checkoutCashSaleWithReceipt() throws Exception {
        paidShop();
        long rice = product("Rice", 50, 10);
        PosActivity pos = open(PosActivity.class);
        tap(pos, "Rice");
        tap(pos, "Rice");
        tap(pos, "manual_sale");
        type(pos, "manual_name_hint", "Bag");
        type(pos, "enter_price", "35");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        tap(pos, "charge_now_btn");
        CartActivity cart = follow(started(pos));
        tap(cart, "charge_btn");
        CheckoutActivity co = follow(started(cart));
        // Two Rice at 50 and one Bag at 35 come to 135; paying 200 leaves 65 change.
        waitText(co, "total_lbl: " + Ui.money(135));
        type(co, "co_paid_amount", "200");
        waitText(co, "rc_change " + Ui.money(65));
        tap(co, "co_pay_btn");
        ReceiptActivity rc = follow(started(co));
        waitText(rc, "rc_total " + Ui.moneyL(ctx, 135));
        assertTrue(shows(rc, "rc_change " + Ui.moneyL(ctx, 65)));
        assertTrue(PosCart.ITEMS.isEmpty());
        // Waits until the server holds the sale and no local sale is left unsynced before the rows
        // are read.
        waitFor(() -> rows("sales").size() == 1 && LocalDb.get(ctx).listUnsyncedSales().isEmpty());
        JSONObject s = rows("sales").get(0);
        assertEquals(135, s.getDouble("total"), 0);
        assertEquals(200, s.getDouble("tendered"), 0);
        assertEquals(0, s.getDouble("due"), 0);
        // The shop's first sale gets memo 1, and the local memo counter under the shop's key also
        // stands at 1.
        assertEquals(1, s.getLong("memo_no"));
        // Stock falls 10 - 2 = 8.
        assertEquals(8, row("products", rice).getDouble("stock"), 0);
        assertEquals(1, LocalDb.get(ctx).getMetaLong(MemoNo.metaKey(shop), 0));
    }

    @Test
    public void checkoutDueGoesToNewCustomer() throws Exception {
        paidShop();
        long rice = product("Rice", 100, 5);
        addCartLine(rice, "Rice", 100, 3);
        CheckoutActivity co = openCheckout(0);
        type(co, "co_paid_amount", "120");
        tap(co, "co_pay_btn");
        // Paying 120 of 300 leaves a due, and the pay button refuses until a customer is attached.
        assertEquals("co_due_needs_customer", latestToast());
        type(co, "co_new_customer_name", "Rahim");
        // Creates a customer from the typed name and attaches it to the sale.
        tap(co, "v357_new_customer");
        waitText(co, "rc_customerRahim");
        tap(co, "installment_sale");
        // As an installment sale over 3 payments 30 days apart, the due becomes a plan totalling
        // 180.
        type(co, "co_inst_count", "3");
        type(co, "co_inst_interval_days", "30");
        tap(co, "co_pay_btn");
        waitFor(() -> rows("sales").size() == 1 && LocalDb.get(ctx).listUnsyncedSales().isEmpty());
        JSONObject s = rows("sales").get(0), c = row("customers", s.getLong("customer_id"));
        // 300 - 120 = 180 is due, both on the sale and as the new customer's balance; stock falls
        // 5 - 3 = 2.
        assertEquals(180, s.getDouble("due"), 0);
        assertEquals("Rahim", c.getString("name"));
        assertEquals(180, c.getDouble("balance"), 0);
        assertEquals(2, row("products", rice).getDouble("stock"), 0);
        assertEquals(180, rows("installment_plans").get(0).getDouble("total"), 0);
        SaleDetailActivity d = detail(s);
        assertTrue(shows(d, "sd_view_installments"));
        // A sale under an installment plan shows its installments and offers no edit button.
        assertFalse(shows(d, "se_edit_sale_btn"));
    }

    // ── tickets ──

    @Test
    public void j11_saveCartAsTicket() throws Exception {
        paidShop();
        restaurant();
        // Two Rice at 50 plus a manual Water at 20 make 120 over 2 lines.
        addCartLine(product("Rice", 50, 10), "Rice", 50, 2);
        PosCart.addManual("Water", 20, 1);
        CartActivity cart = open(CartActivity.class);
        tapExact(cart, "save");
        SaveTicketActivity st = follow(started(cart));
        // Picking table T2 sets both the ticket's name and its table to T2.
        tapExact(st, "T2");
        type(st, "order_note_hint", "spicy");
        tapExact(st, "save");
        waitText(st, "ticket_saved");
        tapDialog(AlertDialog.BUTTON_NEGATIVE);
        JSONObject t = rows("tickets").get(0);
        assertEquals("T2", t.getString("name"));
        assertEquals("T2", t.getString("table_no"));
        // The first ticket gets token 1. The local copy under the same client_uuid records the
        // server id, the cart is emptied and the screen finishes.
        assertEquals(1, t.getInt("token_no"));
        assertEquals(2, t.getInt("item_count"));
        assertEquals(120, t.getDouble("total"), 0);
        assertEquals("spicy", t.getString("order_note"));
        assertEquals(t.getLong("id"), (long) LocalDb.get(ctx).getLocalTicket(t.getString("client_uuid")).serverId);
        assertTrue(PosCart.ITEMS.isEmpty());
        assertTrue(st.isFinishing());
    }

    @Test
    public void j12_browseAndSearchTickets() throws Exception {
        paidShop();
        restaurant();
        ticket("Patio", "T1", cartItem(0, "Tea", 20, 2));
        ticket("Window", "T2", cartItem(0, "Cake", 50, 1));
        TicketsActivity t = tickets("Patio");
        assertTrue(shows(t, "Window"));
        // Tickets saved online carry no pending-sync mark.
        assertFalse(shows(t, "ticket_sync_pending"));
        type(t, "ticket_search_hint", "wind");
        assertTrue(shows(t, "Window"));
        assertFalse(shows(t, "Patio"));
    }

    @Test
    public void j13_resumeAndCheckOutTicket() throws Exception {
        paidShop();
        restaurant();
        long rice = product("Rice", 50, 10);
        JSONObject tk = ticket("Patio", "T1", cartItem(rice, "Rice", 50, 2));
        syncRound();
        TicketsActivity t = tickets("Patio");
        // Resuming loads the ticket into the cart and opens the POS, with ticketId set and Rice
        // back at qty 2.
        tap(t, "ticket_resume");
        assertEquals(PosActivity.class.getName(), started(t).getComponent().getClassName());
        assertEquals(tk.getLong("id"), PosCart.ticketId);
        assertEquals(2, PosCart.find(rice, 0).qty, 0);
        t = tickets("Patio");
        tap(t, "ticket_checkout");
        CheckoutActivity co = follow(started(t));
        // Checking out from the list opens checkout for that ticket by name.
        waitText(co, "ticket_of: Patio");
        tap(co, "co_pay_btn");
        waitFor(() -> rows("sales").size() == 1);
        waitForBackgroundWork();   // the sale's sync round goes on to push pending tickets: Booth below must not join it
        // The sale links to the ticket, the ticket is marked checked_out and stock falls 10 - 2 =
        // 8.
        assertEquals(tk.getLong("id"), rows("sales").get(0).getLong("ticket_id"));
        assertEquals("checked_out", tk.getString("status"));
        assertEquals(8, row("products", rice).getDouble("stock"), 0);
        String uuid = OfflineTicket.newUuid();
        // Booth exists only in the local store, as pending and with no server id.
        LocalDb.get(ctx).saveLocalTicket(uuid, OfflineTicket.buildLocalTicket(TicketsActivity.buildTicketPayload("Booth",
                "takeaway", "", Arrays.asList(cartItem(0, "Tea", 20, 1))), uuid, System.currentTimeMillis()).toString(), null, "pending");
        addCartLine(0, "Pen", 10, 1);
        // Offline, with Pen already in the cart, resuming Booth shows the cart summary and leaves
        // Pen as the first line.
        setOnline(false);
        t = tickets("Booth");
        tap(t, "ticket_resume");
        waitText(t, "cart_summary");
        assertEquals("Pen", PosCart.ITEMS.get(0).name);
    }

    @Test
    public void j14_renameTicket() throws Exception {
        paidShop();
        restaurant();
        JSONObject tk = ticket("Patio", "T1", cartItem(0, "Tea", 20, 2));
        TicketsActivity t = tickets("Patio");
        // Entry 0 renames. Name and note change while the total stays 2 × 20 = 40.
        ticketMenu(t, 0);
        type(t, "ticket_name_hint", "Garden");
        type(t, "order_note_hint", "birthday");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(t, "Garden");
        assertEquals("Garden", tk.getString("name"));
        assertEquals("birthday", tk.getString("order_note"));
        assertEquals(40, tk.getDouble("total"), 0);
    }

    @Test
    public void j15_splitTicket() throws Exception {
        paidShop();
        restaurant();
        JSONObject tk = ticket("Patio", "T1", cartItem(0, "Tea", 20, 3), cartItem(0, "Cake", 50, 1));
        TicketsActivity t = tickets("Patio");
        // Entry 1 splits, and each + moves one Tea to the new ticket. From Tea 3 × 20 and Cake 50,
        // two Tea move: Patio (2) totals 40, and the original keeps 1 Tea plus Cake, 70.
        ticketMenu(t, 1);
        tapExact(t, "+");
        tapExact(t, "+");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(t, "Patio (2)");
        JSONObject split = rows("tickets").get(1);
        assertEquals("Patio (2)", split.getString("name"));
        assertEquals(40, split.getDouble("total"), 0);
        assertEquals(1, TicketsActivity.ticketItems(tk).getJSONObject(0).getDouble("qty"), 0);
        assertEquals(70, tk.getDouble("total"), 0);
    }

    @Test
    public void j16_moveIntoAndMergeTickets() throws Exception {
        paidShop();
        restaurant();
        JSONObject a = ticket("Patio", "T1", cartItem(0, "Tea", 20, 1));
        JSONObject b = ticket("Window", "T2", cartItem(0, "Cake", 50, 1));
        JSONObject c = ticket("Bar", "T2", cartItem(0, "Juice", 30, 1));
        TicketsActivity t = tickets("Patio");
        ticketMenu(t, 2);            // newest card (Bar) → move to ticket
        chooseListItem(0);                 // Window
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        // Bar, moved into Window, is deleted, and Window now holds Cake and Juice, 50 + 30 = 80.
        waitFor(() -> "deleted".equals(c.optString("status")));
        assertEquals(2, b.getInt("item_count"));
        assertEquals(80, b.getDouble("total"), 0);
        t = tickets("Window");
        ticketMenu(t, 4);            // newest card (Window) → merge
        chooseListItem(0);                 // Patio
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        // Merging Window into Patio marks Window merged. Patio then lists Tea, Cake and Juice in
        // that order, totalling 20 + 80 = 100.
        waitFor(() -> "merged".equals(b.optString("status")));
        assertEquals(Arrays.asList("Tea", "Cake", "Juice"), Arrays.asList(TicketsActivity.ticketItems(a).getJSONObject(0).getString("name"),
                TicketsActivity.ticketItems(a).getJSONObject(1).getString("name"), TicketsActivity.ticketItems(a).getJSONObject(2).getString("name")));
        assertEquals(100, a.getDouble("total"), 0);
    }

    @Test
    public void j17_moveTicketToTable() throws Exception {
        paidShop();
        restaurant();
        JSONObject tk = ticket("Patio", "T1", cartItem(0, "Tea", 20, 1));
        TicketsActivity t = tickets("Patio");
        // Entry 3 moves the ticket to a table; list item 1 is T2.
        ticketMenu(t, 3);
        chooseListItem(1);
        waitFor(() -> "T2".equals(tk.optString("table_no")));
        waitToastEquals("ticket_moved");

        // A ticket not yet sent has no server id: it moves in the local store and goes up at its new table.
        String uuid = OfflineTicket.newUuid();
        LocalDb.get(ctx).saveLocalTicket(uuid, OfflineTicket.buildLocalTicket(TicketsActivity.buildTicketPayload("Booth",
                "takeaway", "", Arrays.asList(cartItem(0, "Tea", 20, 1))), uuid, System.currentTimeMillis()).toString(), null, "pending");
        setOnline(false);
        ticketMenu(tickets("Booth"), 3);
        chooseListItem(1);
        // Offline, the move is written into the pending local payload.
        waitFor(() -> "T2".equals(LocalDb.get(ctx).getLocalTicket(uuid).payloadJson().optString("table_no")));
        setOnline(true);
        syncRound();
        JSONObject booth = rows("tickets").stream().filter(r -> "Booth".equals(r.optString("name"))).findFirst().get();
        assertEquals("T2", booth.getString("table_no"));
        // Booth was takeaway; once given a table it syncs as dine_in.
        assertEquals("dine_in", booth.getString("order_type"));
    }

    @Test
    public void j18_deleteTicket() throws Exception {
        paidShop();
        restaurant();
        JSONObject tk = ticket("Patio", "T1", cartItem(0, "Tea", 20, 1));
        // The ticket is loaded into the cart first, so the test also shows that deleting it
        // empties the cart.
        TicketsActivity.fillCartFromTicket(tk, LocalDb.get(ctx));
        TicketsActivity t = tickets("Patio");
        tapExact(t, "delete");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(t, "no_tickets");
        assertEquals("deleted", tk.getString("status"));
        assertTrue(PosCart.ITEMS.isEmpty());
        // tickets.php then returns no tickets.
        assertEquals(0, ApiClient.getBlocking(ctx, "tickets.php").getJSONArray("tickets").length());
    }

    @Test
    public void j19_kitchenCopyWithoutPrinter() throws Exception {
        paidShop();
        restaurant();
        ticket("Patio", "T1", cartItem(0, "Tea", 20, 1));
        TicketsActivity t = tickets("Patio");
        tap(t, "kitchen_copy_print");
        // With no printer set up, the kitchen copy fails with a toast.
        waitToastEquals("print_failed");
    }

    // ── ledger, detail, dues, refunds, cancel, edit ──

    @Test
    public void j20_salesLedgerWithTotals() throws Exception {
        JSONObject s = dueSale();
        // A second sale of a 10 Pen, paid in full, takes memo 2.
        addCartLine(0, "Pen", 10, 1);
        chargeAtCheckout("", 0);
        SalesActivity l = open(SalesActivity.class);
        waitText(l, "memo_no_prefix2");
        assertTrue(shows(l, "memo_no_prefix1"));
        assertTrue(shows(l, "sd_due_lbl" + Ui.money(200)));
        // The ledger totals 300 + 10 = 310 sold and 200 still due, all from the first sale.
        assertTrue(shows(l, "sales_total_sales" + Ui.money(310) + "sales_total_due_sep" + Ui.money(200)));
        assertEquals(1, s.getLong("memo_no"));
    }

    @Test
    public void j21_saleDetail() throws Exception {
        JSONObject s = dueSale();
        SaleDetailActivity d = detail(s);
        // The item line reads 3 × 100 = 300, and 200 is both this sale's due and Karim's total
        // due.
        assertTrue(shows(d, "• Rice × 3 @ " + Ui.money(100) + " = " + Ui.money(300)));
        assertTrue(shows(d, "sd_due_lbl" + Ui.money(200)));
        assertTrue(shows(d, "sd_customer_total_due" + Ui.money(200)));
        assertTrue(shows(d, "rc_customerKarim"));
    }

    @Test
    public void j22_collectDueOnlineAndQueued() throws Exception {
        JSONObject s = dueSale();
        JSONObject c = row("customers", s.getLong("customer_id"));
        SaleDetailActivity d = detail(s);
        tap(d, "due_collect_btn");
        type(d, "deposit_amount_lbl", "50");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        // Collecting 50 online lowers both the due and the balance, 200 → 150.
        waitText(d, "sd_due_lbl" + Ui.money(150));
        assertEquals(150, c.getDouble("balance"), 0);
        // Offline, 30 more is queued with a toast. Once the sync engine has nothing pending, the
        // balance is 120 and the server holds both payments.
        setOnline(false);
        tap(d, "due_collect_btn");
        type(d, "deposit_amount_lbl", "30");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("offline_saved", latestToast());
        waitFor(() -> c.optDouble("balance") == 120 && SyncEngine.pendingCount == 0);
        assertEquals(2, rows("customer_payments").size());
    }

    @Test
    public void j23_refundPartOfSale() throws Exception {
        JSONObject s = dueSale();
        SaleDetailActivity d = detail(s);
        tap(d, "sd_refund_take_btn");
        // Entering 1 refunds one Rice worth 100. Stock goes back 7 + 1 = 8, and Karim's balance
        // falls 200 → 100.
        type(d, "sd_refund_amount", "1");
        type(d, "sd_refund_reason", "torn bag");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(d, "sd_refund_history");
        assertTrue(shows(d, "sd_refund_part1)"));
        assertTrue(latestToast().contains("sd_refunded_lbl" + Ui.money(100)));
        assertEquals(8, rows("products").get(0).getDouble("stock"), 0);
        assertEquals(100, row("customers", s.getLong("customer_id")).getDouble("balance"), 0);
        assertEquals(100, s.getDouble("refund_amount"), 0);
    }

    @Test
    public void j24_cancelSale() throws Exception {
        JSONObject s = dueSale();
        SaleDetailActivity d = detail(s);
        tap(d, "sd_cancel_sale_btn");
        tapDialog(AlertDialog.BUTTON_POSITIVE);
        waitText(d, "sd_cancelled_banner");
        assertFalse(shows(d, "sd_refund_take_btn"));
        assertEquals("cancelled", s.getString("status"));
        // Cancelling returns all 3 Rice, 7 + 3 = 10, clears Karim's 200 due and hides the refund
        // button.
        assertEquals(10, rows("products").get(0).getDouble("stock"), 0);
        assertEquals(0, row("customers", s.getLong("customer_id")).getDouble("balance"), 0);
    }

    @Test
    public void j25_printAndShareReceipt() throws Exception {
        JSONObject s = dueSale();
        SaleDetailActivity d = detail(s);
        tap(d, "sd_print_receipt");
        // Printing without printer settings only raises a toast.
        waitToastEquals("print_not_done_settings");
        tapExact(d, "share");
        // Entry 2 of the share list sends the receipt as text that includes the item name.
        chooseListItem(2);
        Intent send = waitShared(d);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Rice"));
    }

    @Test
    public void j26_editSaleAndOpenInvoice() throws Exception {
        PosCart.ticketDeliveryCharge = 50; PosCart.ticketDeliveryDiscount = 10; // a delivery sale
        JSONObject s = dueSale();
        SaleDetailActivity d = detail(s);
        tap(d, "public_invoice");
        // The public invoice is opened with memo 1.
        assertEquals("1", started(d).getStringExtra("memo"));
        tap(d, "se_edit_sale_btn");
        Intent it = started(d);
        assertEquals(s.getLong("id"), it.getLongExtra("sale_edit_id", 0));
        SaleEditActivity e = follow(it);
        waitText(e, "Rice");
        type(e, "qty_lbl", "2");
        type(e, "discount_lbl", "20");
        // 2 × 100 - 20 discount + 50 delivery - 10 delivery discount = 220.
        waitText(e, "total_lbl: " + Ui.money(220));
        tapExact(e, "💾 save");
        waitFor(() -> shadowOf(e).getResultCode() == Activity.RESULT_OK);
        assertEquals(220, s.getDouble("total"), 0);
        // The 100 paid stays, so the due and Karim's balance both become 220 - 100 = 120; one Rice
        // returns to stock, 7 + 1 = 8.
        assertEquals(120, s.getDouble("due"), 0);
        assertEquals(120, row("customers", s.getLong("customer_id")).getDouble("balance"), 0);
        assertEquals(8, rows("products").get(0).getDouble("stock"), 0);
    }

    @Test
    public void j27_refundsOfTheDay() throws Exception {
        JSONObject s = dueSale();
        post("sale_refund.php", "sale_id", s.getLong("id"), "reason", "wet",
                "items", jsonArray(json("sale_item_id", s.getJSONArray("items").getJSONObject(0).getLong("id"), "qty", 2)));
        RefundsActivity r = open(RefundsActivity.class);
        // The day's refunds show the 200 with the customer and the reason.
        waitText(r, "ax_fef9f819" + Ui.money(200));
        assertTrue(shows(r, "Karim"));
        assertTrue(shows(r, "wet"));
        assertTrue(shows(r, "ax_b729a99a" + Ui.money(200) + "ax_4576e30d" + Ui.money(0)));
        tap(r, "ax_0f058b94");
        waitText(r, "ax_54cdf8e2");
    }

    @Test
    public void j28_offlineTicketSyncsLater() throws Exception {
        paidShop();
        restaurant();
        addCartLine(product("Rice", 50, 10), "Rice", 50, 1);
        setOnline(false);
        // Offline, the ticket is kept locally as pending. Sync later pushes it, leaving nothing
        // pending and a server id on the local copy.
        SaveTicketActivity st = open(SaveTicketActivity.class);
        tapExact(st, "T1");
        tapExact(st, "save");
        assertEquals("ticket_offline_saved", latestToast());
        waitFor(() -> rows("tickets").size() == 1 && LocalDb.get(ctx).listPendingLocalTickets().isEmpty());
        JSONObject t = rows("tickets").get(0);
        assertEquals("T1", t.getString("table_no"));
        assertNotNull(LocalDb.get(ctx).getLocalTicket(t.getString("client_uuid")).serverId);
    }

    @Test
    public void j29_whereToPayForSubscription() throws Exception {
        paidShop();
        SubscriptionActivity none = fromHome("subscription");
        // With no payout row, the screen shows its unset message.
        waitText(none, "recv_pay_unset");
        // the platform operator sets where it takes payment (outside the app)
        JSONObject payout = api.store.insert(0, "payout", json("payment_number", "01700000029", "payment_method", "bKash"));
        try {
            SubscriptionActivity sub = fromHome("subscription");
            waitText(sub, "💳 recv_pay_title: 01700000029 (bKash)");
            tap(sub, "buy_package");
            waitFor(() -> dialogShows("💳 recv_pay_dialog: 01700000029 (bKash)"));
        } finally {
            // Removing the payout row in finally keeps it from outlasting this test even when an
            // assertion fails.
            api.store.remove(0, "payout", payout.getLong("id"));
        }
    }
}
