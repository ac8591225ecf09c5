/*
 * Runs the quick-sell screen: a search line with a scan button, a pinned row of category chips and
 * action buttons, a product grid or list read from the local database, and a sticky bar showing
 * the shared cart's unit count and total. Taps, long presses, keyboard Enter and camera scans all
 * lead into add paths (addToCart, addVariantToCart, addOpenLine, promptAddQty). These check a
 * stock cap, change PosCart.ITEMS and then call renderCart and renderProducts to redraw. For
 * distribution staff the cap is also limited by an employee_stock map fetched online, and until
 * that map loads the normal product stock rules apply. Held sales are encoded into Prefs and
 * merged back into the cart on resume; buildUi must run before loadProducts because every render
 * writes into gridBox.
 */
package com.talvivia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Point of Sale — product grid + cart (local-first, syncable).
 *  লেআউট: উপরে পণ্য খোঁজার লাইন (স্ক্যান করলে সরাসরি কার্টে), তার নিচে ক্যাটাগরি চিপ।
 *  কার্টে পণ্য সংখ্যা ও মোট দেখাতে নিচে একটি স্টিকি বার; সেখানে ট্যাপ করলে CartActivity-তে যায়। */
public class PosActivity extends BaseActivity {
  /**
   * Request code for ScanActivity; onActivityResult uses it to tell a scan return apart from the
   * cart return, which uses 3601.
   */
  private static final int REQ_SCAN = 3502;   // স্ক্যানারে বারকোড পড়ানোর জন্য
  private final List<JSONObject> products = new ArrayList<>();
  private final List<String> categories = new ArrayList<>();
  /**
   * The same list object as PosCart.ITEMS, so lines added through PosCart or directly to ITEMS are
   * seen here by cartQty, subtotal and the hold logic.
   */
  private final List<PosCart.Item> cart = PosCart.ITEMS;     // shared process-wide cart
  /**
   * Product ids whose expired-product warning was already confirmed; addToCart skips the dialog
   * for these. It lives only as long as this activity instance.
   */
  private final java.util.Set<Long> expiryWarned = new java.util.HashSet<>();

  // বিতরণ staff mode: POS শুধু employee_stock-এ যা আছে তা-ই বিক্রি করবে।
  private boolean distStaffMode = false;
  /**
   * Stays false until a successful employee_stock response. While false, distStockCap returns
   * Double.MAX_VALUE and tiles show products.stock, so selling offline or before the feed arrives
   * follows normal stock rules.
   */
  private boolean empStockLoaded = false;
  /**
   * Example keys: product 12 with no variant is "12"; variant 5 of product 12 is "12:5".
   */
  private final Map<String, Double> empStock = new HashMap<>();  // key: productId or productId:variantId

  private LinearLayout catRow, gridBox, topRow;
  private HorizontalScrollView catScroll;
  private EditText etSearch;
  private Button btnCharge, btnManual, btnHold, btnView;       // btnCharge = স্টিকি বারের বাটন
  private TextView tvStickyTotal;      // স্টিকি বারের "X টি পণ্য • মোট ৳…" লাইন

  /**
   * The empty value is the "all" chip and disables the category filter in renderProducts; in a
   * demo shop renderCategoryChips overwrites it.
   */
  private String activeCategory = "";  // "" = সব
  /**
   * Kept trimmed and lowercased with Locale.US, so renderProducts can compare it by contains
   * against names and SKUs lowercased the same way.
   */
  private String searchText = "";
  private String viewMode = "medium";  // ডিসপ্লে মোড — PosViewMode-এর ভ্যালু।

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Read before buildUi so the view button label and the first grid render both use the saved
    // mode.
    viewMode = Prefs.getPosViewMode(this);
    scaffold("🛒 " + Lang.t(this, "quick_sell"), true, true);
    buildUi();
    loadProducts(1);
    // বিতরণ staff mode হলে তার employee_stock আনি — grid-এর product card-গুলো স্টক-সীমাবদ্ধ করতে।
    loadEmpStock();
  }

  /**
   * বিতরণ staff (owner না) হলে employee_stock endpoint থেকে map ভরি।
   * key = String product_id (variant_id 0) অথবা "productId:variantId" (variant row)।
   */
  private void loadEmpStock() {
    // Recomputed on every call (onCreate and onResume), so a change in the owner flag or the
    // distribution setting takes effect when the screen comes back.
    distStaffMode = Prefs.isDistributionEnabled(this) && !Prefs.isOwner(this);
    // Reset before any request, so the old map stops limiting sales when the user is not staff, is
    // offline, or the fetch fails.
    empStockLoaded = false;
    if (!distStaffMode || !ApiClient.isOnline(this)) return;
    ApiClient.get(this, "employee_stock.php", new ApiClient.Cb() {
      @Override public void onOk(JSONObject resp) {
        // The map is replaced wholesale on each success. onErr leaves empStockLoaded false, so
        // entries left over from an earlier load are ignored by every cap.
        empStock.clear();
        JSONArray sa = resp.optJSONArray("stock");
        if (sa != null) {
          for (int i = 0; i < sa.length(); i++) {
            JSONObject o = sa.optJSONObject(i);
            if (o == null) continue;
            int pid = o.optInt("product_id", 0);
            int vid = o.optInt("variant_id", 0);
            // A missing or zero variant_id gives a plain product key, matching the key
            // distStockCap builds for a variantId of 0.
            String k = (vid > 0) ? (pid + ":" + vid) : String.valueOf(pid);
            empStock.put(k, o.optDouble("qty", 0));
          }
        }
        empStockLoaded = true;
        // Redraw so tiles switch from products.stock to the summed employee stock and grey out
        // products with no rows.
        renderProducts();   // grid redraw — stock-এ নেই এমন card grey করবে
      }
      @Override public void onErr(String m) { /* read-only feed, silent */ }
    });
  }

  /** distribution staff-এর জন্য একটা product/variant pair-এ তার employee_stock qty।
   *  row না থাকলে 0 (বিক্রি blocked); normal POS বা map লোড না হলে Double.MAX_VALUE। */
  private double distStockCap(long productId, long variantId) {
    // Double.MAX_VALUE is neutral in the callers' Math.min, so only StockLogic's cap counts
    // outside staff mode.
    if (!distStaffMode || !empStockLoaded) return Double.MAX_VALUE;
    String k = (variantId > 0) ? (productId + ":" + variantId) : String.valueOf(productId);
    Double q = empStock.get(k);
    // A missing row means the staff member holds none, so the add paths toast "no stock". Example:
    // the map holds "12:5"=3; asking for variant 6 of product 12 gives 0.
    return q == null ? 0 : q;
  }

  /** দেওয়া product-এর সব employee_stock row-এর মোট qty (variant-সহ)। */
  private double distStockForTile(JSONObject product) {
    // Sums every row for the product, plain and variant. Example: "12"=2, "12:5"=3 and "12:6"=0
    // give 5 for product 12.
    long pid = product.optLong("id", 0);
    double sum = 0; boolean any = false;
    for (Map.Entry<String, Double> e : empStock.entrySet()) {
      String k = e.getKey();
      // Exact match on the id and a prefix that includes the colon, so rows of product 120 ("120"
      // or "120:4") are never counted for product 12.
      if (k.equals(String.valueOf(pid)) || k.startsWith(pid + ":")) {
        sum += e.getValue().doubleValue(); any = true;
      }
    }
    return any ? sum : 0;   // কোনো stock row নেই = 0 stock
  }

  private void buildUi() {
    etSearch = Ui.et(this, Lang.t(this, "pos_search_hint"));
    etSearch.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    etSearch.addTextChangedListener(new android.text.TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
        // Every keystroke rebuilds the whole grid; the Enter handler below clears the field on a
        // match, and that also resets this filter.
        searchText = s.toString().trim().toLowerCase(java.util.Locale.US); renderProducts();
      }
      @Override public void afterTextChanged(android.text.Editable s) {}
    });
    etSearch.setOnEditorActionListener((v, actionId, event) -> {
      // Covers the soft keyboard's search and done actions and a hardware Enter key-down, which is
      // how a keyboard-type barcode scanner ends a code.
      if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
          || actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE
          || (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER
              && event.getAction() == android.view.KeyEvent.ACTION_DOWN)) {
        String code = etSearch.getText().toString().trim();
        // Returning true consumes the action, and clearing the text drops the search filter so the
        // full grid is shown again.
        if (!code.isEmpty() && matchSku(code)) { etSearch.setText(""); return true; }  // হার্ডওয়্যার বারকোড স্ক্যানারের Enter
        if (!code.isEmpty()) toastLong(Lang.t(this, "barcode_not_found"));
        // The typed text stays, so after the toast the grid remains filtered to what was entered.
        return false;
      }
      return false;
    });

    // সার্চ বারের পাশে ক্যামেরা বাটন — স্ক্যান করলে সরাসরি পণ্য খুঁজে কার্টে যোগ হবে
    android.widget.LinearLayout row = Ui.row(this);
    row.addView(etSearch, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    Button bScan = Ui.btn(this, Lang.t(this, "scan"), false);
    android.widget.LinearLayout.LayoutParams sp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    sp.setMargins(Ui.dp(this, 8), 0, 0, 0); bScan.setLayoutParams(sp);
    bScan.setOnClickListener(v -> startPosScan());
    row.addView(bScan);
    body.addView(row);
    body.addView(Ui.spacer(this, 8));

    // horizontal-scroll চিপ বার + ডানে বাটনগুলো — ক্যাটাগরি বেশি হলেও বাটনগুলো ঢেকে যাবে না
    topRow = Ui.row(this); topRow.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
    catScroll = new HorizontalScrollView(this);
    catScroll.setHorizontalScrollBarEnabled(false);
    catRow = Ui.row(this);
    catScroll.addView(catRow);
    android.widget.LinearLayout.LayoutParams catLp = new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    topRow.addView(catScroll, catLp);
    // ম্যানুয়াল বিক্রি বাটন — ক্যাটালগের বাইরের আইটেম বিল করতে
    btnManual = Ui.btn(this, "✎ " + Lang.t(this, "manual_sale"), false);
    btnManual.setTextSize(12);
    btnManual.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6));
    btnManual.setMinHeight(Ui.dp(this, 40));
    android.widget.LinearLayout.LayoutParams mm = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mm.setMargins(Ui.dp(this, 4), 0, 0, 0);
    btnManual.setLayoutParams(mm);
    btnManual.setOnClickListener(v -> showManualDialog());
    // 'sales' permission না থাকলে ম্যানুয়াল বিক্রির বাটন লুকানো
    if (!Prefs.hasPerm(this, "sales")) btnManual.setVisibility(android.view.View.GONE);
    topRow.addView(btnManual);
    // ভিউ-টগল বাটন — বর্তমান ভিউ মোডের লেবেল দেখায়
    btnView = Ui.btn(this, "", false);
    btnView.setTextSize(13);
    btnView.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6));
    btnView.setMinHeight(Ui.dp(this, 40));
    android.widget.LinearLayout.LayoutParams bv = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    bv.setMargins(Ui.dp(this, 4), 0, 0, 0);
    btnView.setLayoutParams(bv);
    btnView.setOnClickListener(v -> showViewChooser());
    topRow.addView(btnView);
    // হোল্ড বাটন — কার্ট hold করা / hold-করা বিল ফেরত আনা
    btnHold = Ui.btn(this, "⏸ " + Lang.t(this, "hold_sale"), false);
    btnHold.setTextSize(12);
    btnHold.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6));
    btnHold.setMinHeight(Ui.dp(this, 40));
    android.widget.LinearLayout.LayoutParams hh = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    hh.setMargins(Ui.dp(this, 4), 0, 0, 0);
    btnHold.setLayoutParams(hh);
    btnHold.setOnClickListener(v -> onHoldTap());
    topRow.addView(btnHold);
    // টুলবারের নিচে স্থির — স্ক্রলের সাথে নড়ে না
    root.addView(topRow, 1);
    addDistPinBar();
    updateViewButton();

    // gridBox is the only container renderProducts clears and refills; the rest of body stays in
    // place.
    gridBox = new android.widget.LinearLayout(this); gridBox.setOrientation(android.widget.LinearLayout.VERTICAL); body.addView(gridBox);
    body.addView(Ui.spacer(this, 10));
    // নিচে স্টিকি কার্ট বার — সবসময় দৃশ্যমান, ট্যাপ করলে কার্ট খোলে
    buildStickyBar();
    // Sets the sticky bar text and cart badge for whatever is already in the shared cart when the
    // screen opens.
    renderCart();
  }

  @Override protected void onResume() {
    super.onResume();
    // The cart is process-wide and may have changed in another screen, so the bar, the grid's
    // in-cart counts and the staff stock are all refreshed on every return.
    renderCart();
    renderProducts();
    loadEmpStock();
    try { GuideHost.maybeShow(this); } catch (Throwable ignored) { }
    if (ApiClient.isOnline(this))      // সিস্টেম টাইপ/মোড বদলালে fresh সেটিং আনি
      ApiClient.get(this, "bootstrap.php", new ApiClient.Cb() {
        @Override public void onOk(JSONObject r) {
          Prefs.saveRestaurant(PosActivity.this, r.optJSONObject("restaurant"));
          Prefs.saveModes(PosActivity.this, r.optJSONObject("modes"));
          Prefs.noteSalesSystem(PosActivity.this, r);
          // renderProducts reads Prefs each time (for example the weight check through
          // Prefs.getSalesSystem), so it runs again after the saved settings are refreshed.
          renderProducts();
        }
        @Override public void onErr(String m) {}
      });
  }

  /** স্টিকি কার্ট বার — স্ক্রলের বাইরে স্ক্রিনের নিচে fixed; ট্যাপ করলে কার্ট */
  private void buildStickyBar() {
    android.widget.LinearLayout bar = new android.widget.LinearLayout(this);
    bar.setOrientation(android.widget.LinearLayout.VERTICAL);
    bar.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 12));
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
    bg.setColor(Ui.CARD);
    // ডিজাইন থিমে বারের উপরের দুই কোণ গোল
    if (Theme.current().isDesign()) {
      // GradientDrawable takes x/y radius pairs for top-left, top-right, bottom-right and
      // bottom-left, so the first four values round only the two top corners.
      float r = Ui.dp(this, Ui.BTN_RADIUS_DP); bg.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
    }
    bg.setStroke(1, Ui.LINE);
    bar.setBackground(bg);

    // উপরে: "X টি পণ্য • মোট ৳…" + ড্রয়ার চালু থাকলে ডানে ক্যাশ ড্রয়ার বাটন
    android.widget.LinearLayout topLine = Ui.row(this);
    tvStickyTotal = Ui.tv(this, "", 15, Ui.INK, true);
    tvStickyTotal.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    topLine.addView(tvStickyTotal);
    if (Prefs.isDrawerEnabled(this)) {
      TextView tvDrawer = Ui.tv(this, "🧰 " + Lang.t(this, "pos_drawer"), 15, Ui.GREEN, true);
      tvDrawer.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
      tvDrawer.setOnClickListener(v -> {
        // With no printer type saved, nothing is attempted; only a toast is shown.
        if (Prefs.getPrinterType(this).isEmpty()) {
          toastLong(Lang.t(this, "drawer_no_printer"));
          return;
        }
        // PrintRouter.openDrawer is called off the main thread and returns a boolean; the result
        // toast is posted back with runOnUiThread because widgets and toasts belong to the UI
        // thread.
        new Thread(() -> {
          boolean ok = PrintRouter.openDrawer(this);
          runOnUiThread(() -> toastLong(Lang.t(this,
              ok ? "drawer_opened" : "drawer_failed")));
        }).start();
      });
      topLine.addView(tvDrawer);
    }
    bar.addView(topLine);
    bar.addView(Ui.spacer(this, 8));

    // নিচে: চার্জ বাটন — ট্যাপে CartActivity
    btnCharge = Ui.btn(this, "", true);
    btnCharge.setTextSize(17);
    btnCharge.setMinHeight(Ui.dp(this, 52));
    btnCharge.setOnClickListener(v -> openCart());
    bar.addView(btnCharge);

    // বারের যেকোনো জায়গা ট্যাপ করলেও কার্ট খুলবে
    bar.setOnClickListener(v -> openCart());
    // root-এর শেষ ভিউয়ের আগে বসাই
    int afterToggle = Math.max(1, root.getChildCount() - 1);
    root.addView(bar, afterToggle);
    updateStickyBar();
  }

  /** কার্ট বদলালে স্টিকি বারের টেক্সট রিফ্রেশ */
  private void updateStickyBar() {
    // The total uses the same unrounded price times qty sum as subtotal, so the bar and the charge
    // button always show the same figure.
    double total = subtotal();
    if (tvStickyTotal != null) {
      // The count is PosCart.cartQty, a unit total, not the number of lines, so 2.5 kg of one
      // product shows as 2.5.
      tvStickyTotal.setText(Ui.digits(this, Ui.num(PosCart.cartQty()))
          + (Lang.isBn(this) ? "টি পণ্য • " : " items • ") + Lang.t(this, "total_lbl") + " " + Ui.moneyL(this, total));
    }
    if (btnCharge != null) {
      btnCharge.setText("🛒 " + Lang.t(this, "charge_now_btn") + " " + Ui.moneyL(this, total));
    }
    // hold-করা বিলের সংখ্যা বাটনেই দেখাই
    if (btnHold != null) {
      // Decodes the stored held list on every cart refresh, so the count on the button follows
      // holds and resumes at once.
      int n = HeldSales.listSales(Prefs.getHeldSales(this)).size();
      btnHold.setText("⏸ " + Lang.t(this, "hold_sale")
          + (n > 0 ? " (" + Ui.intL(this, n) + ")" : ""));
    }
  }

  /**
   * হোল্ড বাটন: কার্টে পণ্য থাকলে সেটা hold করে রাখি + কার্ট ফাঁকা করি;
   * কার্ট ফাঁকা হলে hold-করা বিলের তালিকা খুলি (ট্যাপ করলে কার্টে ফেরত আসে)।
   */
  private void onHoldTap() {
    // One button with two jobs: with a non-empty cart it holds it; with an empty cart it offers
    // the held list.
    if (!cart.isEmpty()) {
      // ticket-এর সাথে যুক্ত কার্ট hold করা যায় না
      if (PosCart.ticketId > 0 || !PosCart.ticketUuid.isEmpty()) { toastLong(Lang.t(this, "hold_ticket_blocked")); return; }
      // The snapshot is encoded before PosCart.clear, because clear empties the very list that
      // encodeSale reads.
      String enc = HeldSales.encodeSale(System.currentTimeMillis(), cart);  // snapshot নেওয়ার পরই কার্ট ফাঁকা
      String cur = HeldSales.addSale(Prefs.getHeldSales(this), enc);
      Prefs.setHeldSales(this, cur);
      PosCart.clear();
      renderCart();
      renderProducts();
      toastLong(Lang.t(this, "hold_sale_saved"));
    } else {
      List<String> held = HeldSales.listSales(Prefs.getHeldSales(this));
      if (held.isEmpty()) { toastLong(Lang.t(this, "held_empty")); return; }
      // Each label is built from the decoded sale: its unit count and item total. Label order
      // matches listSales, and resumeHeld reads the same list again by that index.
      String[] labels = new String[held.size()];
      for (int i = 0; i < held.size(); i++) {
        HeldSales.HeldSale h = HeldSales.decodeSale(held.get(i));
        labels[i] = Ui.digits(this, Ui.num(HeldSales.itemQty(h.items)))
            + (Lang.isBn(this) ? "টি পণ্য • " : " items • ") + Ui.moneyL(this, HeldSales.itemTotal(h.items));
      }
      new AlertDialog.Builder(this)
          .setTitle(Lang.t(this, "held_sales"))
          .setItems(labels, (d, which) -> resumeHeld(which))
          .setNegativeButton(Lang.t(this, "cancel"), null)
          .show();
    }
  }

  /** hold-করা বিল কার্টে ফিরিয়ে আনি — আগে থেকে থাকা আইটেমের সাথে merge, তারপর তালিকা থেকে মুছি */
  private void resumeHeld(int index) {
    // Reads the stored list again instead of keeping the dialog's data, and ignores an index that
    // no longer fits it.
    List<String> held = HeldSales.listSales(Prefs.getHeldSales(this));
    if (index < 0 || index >= held.size()) return;
    HeldSales.HeldSale hs = HeldSales.decodeSale(held.get(index));
    // Merge rules: a manual line is always added as a new line; an open-price line joins only a
    // line with the same product, variant and price; any other line joins the product and variant
    // line. Example: cart has product 7 qty 1.5, the held sale has 2, so the result is 3.5.
    for (PosCart.Item it : hs.items) {
      if (it.manual) {                       // ম্যানুয়াল লাইন — নতুন করে add, নোটসহ
        PosCart.Item m = PosCart.addManual(it.name, it.price, it.qty);
        m.note = it.note;
      } else if (it.open) {                  // open-price — একই দামের লাইনের সাথেই merge
        PosCart.Item same = PosCart.findOpen(it.productId, it.variantId, it.price);
        // round2 keeps the summed quantity at two decimals, so repeated fractional adds do not
        // build up float error.
        if (same != null) same.qty = CartEdit.round2(same.qty + it.qty);
        else PosCart.ITEMS.add(copyHeldItem(it));
      } else {
        PosCart.Item same = PosCart.find(it.productId, it.variantId);
        if (same != null) same.qty = CartEdit.round2(same.qty + it.qty);
        else PosCart.ITEMS.add(copyHeldItem(it));
      }
    }
    // The held entry is removed only after its items are in the cart, by the same index that was
    // decoded.
    Prefs.setHeldSales(this, HeldSales.removeSale(Prefs.getHeldSales(this), index));
    renderCart();
    renderProducts();
  }

  /**
   * Builds a separate cart line from the held one. It is used only in the non-manual branches, so
   * the manual flag keeps its default.
   */
  private PosCart.Item copyHeldItem(PosCart.Item src) {
    PosCart.Item n = new PosCart.Item();
    n.productId = src.productId; n.variantId = src.variantId; n.name = src.name;
    n.variantName = src.variantName; n.price = src.price; n.stock = src.stock;
    n.qty = src.qty; n.open = src.open; n.defaultWarranty = src.defaultWarranty;
    n.warranty = src.warranty; n.splitPart = src.splitPart; n.note = src.note;
    return n;
  }

  /**
   * Request code 3601 is matched in onActivityResult: RESULT_OK ends this screen, and any other
   * result just redraws.
   */
  private void openCart() { startActivityForResult(new Intent(this, CartActivity.class), 3601); }

  /** static scan handler এই activity ধরে রাখে — destroy-এ ছেড়ে দিই। */
  @Override protected void onDestroy() {
    // The static handler's lambda refers to this activity, so it is cleared when the activity is
    // destroyed.
    if (ScanActivity.continuousHandler != null) ScanActivity.continuousHandler = null;
    super.onDestroy();
  }

  @Override protected void onActivityResult(int req, int code, Intent data) {
    super.onActivityResult(req, code, data);
    if (req == REQ_SCAN) {
      // স্ক্যান সেশন শেষ — continuous handler সরাই
      ScanActivity.continuousHandler = null;
      if (code == RESULT_OK && data != null) {
        String sku = data.getStringExtra("scan_code");
        // The code returned in the "scan_code" extra goes through matchSku as well, and a toast is
        // shown only when nothing matches it.
        if (sku != null && !sku.isEmpty() && !matchSku(sku)) toastLong(Lang.t(this, "barcode_not_found"));
      }
    }
    else if (req == 3601 && code == RESULT_OK) {
      // চেকআউট সম্পন্ন
      finish();
    }
    else if (req == 3601) {
      // কার্ট থেকে ফিরে এলে কার্ট বদলে থাকতে পারে
      renderCart();
      renderProducts();
    }
  }

  /**
   * Reads the whole product list and the distinct categories from LocalDb into memory. Category
   * and search filtering is then done in renderProducts without further queries.
   */
  private void loadProducts(int page) {
    // অফলাইন-ফার্স্ট: সব পণ্য লোকাল ডেটাবেস থেকে
    products.clear();
    products.addAll(LocalDb.get(this).listProducts("", ""));
    categories.clear();
    categories.addAll(LocalDb.get(this).distinctCategories());
    renderCategoryChips();
    renderProducts();

    // লোকালে কোনো পণ্য নেই — অনলাইনে থাকলে sync করে আবার লোড
    if (products.isEmpty()) {
      gridBox.removeAllViews();
      gridBox.addView(Ui.tv(this, Lang.t(this, "products_loading"), 14, Ui.MUTED, false));
      if (ApiClient.isOnline(this)) {
        SyncEngine.syncNow(this, () -> {
          products.clear();
          products.addAll(LocalDb.get(this).listProducts("", ""));
          categories.clear();
          categories.addAll(LocalDb.get(this).distinctCategories());
          renderCategoryChips();
          renderProducts();
        });
      } else {
        gridBox.addView(Ui.tv(this, Lang.t(this, "internet_needed") + Lang.t(this, "pos_first_load_net"), 13, Ui.RED, false));
      }
    }
  }

  private void renderCategoryChips() {
    if (catRow == null) return;
    // ডেমো শপে নির্ধারিত ক্যাটাগরি সক্রিয় রাখি
    if (Prefs.isDemoShop(this)) {
      String demoCat = Prefs.getDemoCategory(this);
      if (demoCat != null && !demoCat.isEmpty()) {
        activeCategory = demoCat;
      }
    }
    catRow.removeAllViews();
    addCatChip("", Lang.t(this, "cat_all"));
    for (String c : categories) addCatChip(c, Ui.categoryLabel(this, c));   // hardcoded default name translated to active language
  }

  private void addCatChip(String cat, String label) {
    // The chip is highlighted when its key equals activeCategory; the empty key is the "all" chip.
    Button b = Ui.catChip(this, label, cat.equals(activeCategory));
    b.setOnClickListener(v -> {
      // A tap on the chip that is already active does nothing, so no redraw happens.
      if (!cat.equals(activeCategory)) { activeCategory = cat; renderCategoryChips(); renderProducts(); }
    });
    android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, 0, Ui.dp(this, 6), 0);
    b.setLayoutParams(lp);
    catRow.addView(b);
  }

  private void updateViewButton() {
    if (btnView != null) {
      btnView.setText("👁 " + Lang.t(this, PosViewMode.labelKey(viewMode)));
    }
  }

  /** ভিউ বাছাই ডায়ালগ — বেছে নিলে মোড সেভ করে grid আবার আঁকি। */
  private void showViewChooser() {
    String[] modes = PosViewMode.ALL;
    String[] labels = new String[modes.length];
    // If the saved mode is not in PosViewMode.ALL, the first entry is shown as checked.
    int cur = 0;
    for (int i = 0; i < modes.length; i++) {
      labels[i] = Lang.t(this, PosViewMode.labelKey(modes[i]));
      if (modes[i].equals(viewMode)) cur = i;
    }
    new AlertDialog.Builder(this)
        .setTitle(Lang.t(this, "pos_view"))
        .setSingleChoiceItems(labels, cur, (d, which) -> {
          viewMode = modes[which];
          Prefs.setPosViewMode(this, viewMode);
          updateViewButton();
          renderProducts();
          d.dismiss();
        })
        .setNegativeButton(Lang.t(this, "cancel"), null)
        .show();
  }

  private void renderProducts() {
    gridBox.removeAllViews();
    // Row building: a new row starts when col is a multiple of cols. Example with 3 columns:
    // products 0 to 2 share the first row and product 3 opens the second. List mode resets row
    // after each item, so each product gets a row of its own.
    int cols = PosViewMode.columns(viewMode);
    boolean list = "list".equals(viewMode);
    boolean isListRow = list;   // লিস্ট মোডে প্রতিটি পণ্য নিজের সারিতে
    int col = 0;
    android.widget.LinearLayout row = null;
    int shown = 0;
    for (JSONObject p : products) {
      String name = p.optString("name", "");
      String cat = p.optString("category", "");
      String sku = p.optString("sku", "");
      if (!activeCategory.isEmpty() && !activeCategory.equals(cat)) continue;
      // The search matches name or SKU; matchesVariantSearch is checked last because it queries
      // LocalDb for each product.
      if (!searchText.isEmpty()
          && !(name.toLowerCase(java.util.Locale.US).contains(searchText) || sku.toLowerCase(java.util.Locale.US).contains(searchText))
          && !matchesVariantSearch(p)) continue;
      if (row == null || col % cols == 0) { row = Ui.row(this); gridBox.addView(row); }
      row.addView(productCell(p), new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      // Only the first product shown gets the guide tag. getChildAt on the last index returns the
      // cell that was just added.
      if (shown == 0) {
        // প্রথম পণ্য কার্ডে গাইডের জন্য ট্যাগ
        android.view.View firstCell = row.getChildAt(row.getChildCount() - 1);
        if (firstCell != null) firstCell.setTag("guide:pos_product");
      }
      shown++;
      if (isListRow) { col = 0; row = null; }
      else col++;
    }
    // Shown when no product passes the category and search filters, including an empty catalogue.
    if (shown == 0) gridBox.addView(Ui.emptyState(this,
        Lang.t(this, "pos_no_product"), Lang.t(this, "pos_search_other")));
  }

  /** একটি পণ্য টাইল — ছবি + নাম + দাম + স্টক */
  private View productCell(JSONObject p) {
    if ("list".equals(viewMode)) return productListRow(p);
    int thumb = PosViewMode.thumbDp(viewMode);
    int nameSp = PosViewMode.nameSp(viewMode), metaSp = PosViewMode.metaSp(viewMode);
    android.widget.LinearLayout box = Ui.flatTile(this);

    // distribution staff mode-এ employee_stock qty; normal POS-এ products.stock
    double stock = (distStaffMode && empStockLoaded) ? distStockForTile(p) : p.optDouble("stock", 0);
    // In staff mode a zero total always means out of stock; in normal mode a product counts as out
    // only when StockLogic tracks its stock.
    boolean oos = (distStaffMode && empStockLoaded)
        ? stock <= 0
        : StockLogic.isTracked(p) && stock <= 0;
    // ছবি থাকলে নাম ছবির উপর বসতে পারে (টাইল স্টাইল অনুযায়ী)
    boolean hasImg = !p.optString("image_url", "").equals(""); boolean overlay = PosTileStyle.nameOverlaysImage(hasImg);
    ImageView img = new ImageView(this); img.setScaleType(ImageView.ScaleType.CENTER_CROP); ImageLoader.load(this, p.optString("image_url",""), img);
    TextView nm = Ui.tv(this, p.optString("name",""), nameSp, overlay ? 0xFFFFFFFF : Ui.tileInk(), true);
    nm.setMaxLines(2); nm.setEllipsize(TextUtils.TruncateAt.END); nm.setBackgroundColor(Color.TRANSPARENT);
    if (overlay) {
      nm.setShadowLayer(Ui.dp(this, 4), 0, Ui.dp(this, 1), 0xCC000000);     // ছবির উপর নাম পড়া যায় এমন ছায়া
      android.widget.FrameLayout ov = new android.widget.FrameLayout(this);
      ov.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, thumb)));
      img.setLayoutParams(new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      ov.addView(img);
      android.widget.FrameLayout.LayoutParams nparams = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
      nparams.setMargins(Ui.dp(this, 4), Ui.dp(this, 2), Ui.dp(this, 4), Ui.dp(this, 4));
      nm.setLayoutParams(nparams); ov.addView(nm);
      box.addView(ov);
    } else {
      img.setLayoutParams(new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, thumb)));
      box.addView(img);                                                      // ছবির নিচে নাম
      box.addView(nm);
    }
    // Staff mode prints the raw summed number, while normal mode lets StockLogic.displayOrDash
    // choose what to show.
    box.addView(Ui.tv(this, Ui.priceLabel(this, p.optDouble("sale_price", 0)) + Lang.t(this, "stock_sep_lbl")
        + ((distStaffMode && empStockLoaded) ? Ui.num((double) stock) : StockLogic.displayOrDash(p, Ui.num((double) stock))), metaSp, oos ? Ui.tileDanger() : Ui.tileMuted(), false));
    if (p.optBoolean("has_variants", false))
      box.addView(Ui.tv(this, Lang.t(this, "variant") + " " + p.optInt("variant_count", 0)
          + (Lang.isBn(this) ? "টি" : ""), metaSp, Ui.tileAccent(), true));
    if (ExpiryUtil.isExpired(p.optString("expiry_date", "")))
      box.addView(Ui.tv(this, "⚠️ " + Lang.t(this, "expired_badge"), metaSp, Ui.tileDanger(), true));
    // cartQty adds every line with this product id, including variant, open-price and held-back
    // lines, so the badge is the product total.
    double inCart = cartQty(p.optLong("id", 0));                             // ইতিমধ্যে কার্টে এত ইউনিট
    if (inCart > 0) box.addView(Ui.tv(this, Lang.t(this, "pos_in_cart_lbl") + Ui.num(inCart), metaSp, Ui.tileAccent(), true));
    if (oos) {
      // An out-of-stock tile gets neither a click listener nor a long-press listener, so taps on
      // it do nothing.
      box.setAlpha(0.45f);  // স্টক নেই — dim card, ট্যাপ নেয় না
    } else {
      // ওজনের পণ্য বা distribution staff mode-এ ট্যাপ = long-press পথ; বাকি পণ্য সরাসরি কার্টে
      box.setOnClickListener(v -> {
        // Weight products, and every product in staff mode, go through the quantity dialog path;
        // other products add one unit at once.
        if (isWeightForProduct(p) || distStaffMode) {
          onTileLongPress(p);
        } else {
          addToCart(p);
        }
      });
      attachLongPress(box, p);
    }

    // স্টক কম/খালি ব্যাজ — tile-এর উপর ডান কোণে
    boolean low = !oos && StockLogic.isLowStock(p); boolean showBadge = oos || low;
    // The FrameLayout wrapper lets the badge pill sit over the tile's top end corner.
    android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
    wrap.addView(box, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    if (showBadge) {
      TextView pill = Ui.badgePill(this, Lang.t(this, oos ? "stock_out_badge" : "stock_low_badge"),
          oos ? 0xFF6B7280 : Ui.RED, Color.WHITE);
      android.widget.FrameLayout.LayoutParams pLp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
      pLp.setMargins(0, Ui.dp(this, 6), Ui.dp(this, 6), 0);
      wrap.addView(pill, pLp);
    }
    // Zero width with weight 1 gives each cell an equal share of its row.
    android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    lp.setMargins(Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3));
    wrap.setLayoutParams(lp); return wrap;
  }

  /** লিস্ট ভিউয়ের একটি সারি — ছোট ছবি + নাম + দাম/স্টক লাইন */
  private View productListRow(JSONObject p) {
    // Same stock, out-of-stock, badge and tap rules as productCell, laid out as a horizontal row
    // with a 56 dp image.
    LinearLayout box = Ui.flatTile(this);
    box.setOrientation(LinearLayout.HORIZONTAL);
    box.setGravity(Gravity.CENTER_VERTICAL);
    box.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
    double stock = (distStaffMode && empStockLoaded) ? distStockForTile(p) : p.optDouble("stock", 0);
    boolean oos = (distStaffMode && empStockLoaded)
        ? stock <= 0
        : StockLogic.isTracked(p) && stock <= 0;
    ImageView img = new ImageView(this);
    img.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)));
    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    ImageLoader.load(this, p.optString("image_url", ""), img);
    box.addView(img);
    LinearLayout info = new LinearLayout(this);
    info.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    ip.setMargins(Ui.dp(this, 10), 0, 0, 0);
    info.setLayoutParams(ip);
    TextView nm = Ui.tv(this, p.optString("name", ""), 15, Ui.tileInk(), true);
    nm.setMaxLines(2); nm.setEllipsize(TextUtils.TruncateAt.END); nm.setBackgroundColor(Color.TRANSPARENT);
    info.addView(nm);
    StringBuilder meta = new StringBuilder(Ui.priceLabel(this, p.optDouble("sale_price", 0)));
    meta.append(Lang.t(this, "stock_sep_lbl"));
    meta.append((distStaffMode && empStockLoaded) ? Ui.num(stock) : StockLogic.displayOrDash(p, Ui.num(stock)));
    if (p.optBoolean("has_variants", false)) {
      meta.append("  ·  ");
      meta.append(Lang.t(this, "variant"));
      meta.append(" ");
      meta.append(p.optInt("variant_count", 0));
      meta.append(Lang.isBn(this) ? "টি" : "");
    }
    double inCart = cartQty(p.optLong("id", 0));
    if (inCart > 0) {
      meta.append(Lang.t(this, "pos_in_cart_sep"));
      meta.append(Ui.num(inCart));
    }
    info.addView(Ui.tv(this, meta.toString(), 13, oos ? Ui.tileDanger() : Ui.tileMuted(), false));
    if (oos) {
      info.addView(Ui.tv(this, Lang.t(this, "stock_out_badge"), 13, Ui.tileDanger(), true));
    } else if (StockLogic.isLowStock(p)) {
      info.addView(Ui.tv(this, Lang.t(this, "stock_low_badge"), 13, Ui.tileDanger(), true));
    }
    if (ExpiryUtil.isExpired(p.optString("expiry_date", "")))
      info.addView(Ui.tv(this, "⚠️ " + Lang.t(this, "expired_badge"), 13, Ui.tileDanger(), true));
    box.addView(info);
    if (oos) {
      box.setAlpha(0.45f);
    } else {
      box.setOnClickListener(v -> {
        if (isWeightForProduct(p) || distStaffMode) {
          onTileLongPress(p);
        } else {
          addToCart(p);
        }
      });
      attachLongPress(box, p);
    }
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3), Ui.dp(this, 3));
    box.setLayoutParams(lp);
    return box;
  }

  /** বর্তমান সেলস সিস্টেমে পণ্যটি ওজনে বিক্রি হয় কিনা */
  private boolean isWeightForProduct(JSONObject p) {
    return SalesSystem.isWeightProduct(p, Prefs.getSalesSystem(this));
  }

  /** পণ্য এক ইউনিট কার্টে যোগ — এক্সপায়ারি সতর্কতা, ভেরিয়েন্ট, open-price ও স্টক সীমা মেনে। */
  private void addToCart(JSONObject p) {
    // এক্সপায়ার্ড পণ্য → প্রথমবার সতর্কতা ডায়ালগ
    long pid0 = p.optLong("id", 0);
    // The first tap on an expired product shows a dialog. Confirming stores the id and calls
    // addToCart again, so all later checks still run.
    if (ExpiryUtil.isExpired(p.optString("expiry_date", "")) && !expiryWarned.contains(pid0)) {
      new AlertDialog.Builder(this)
          .setTitle(Lang.t(this, "expired_warn_title"))
          .setMessage(p.optString("name","") + "\n" + Lang.t(this, "expired_warn_msg"))
          .setPositiveButton(Lang.t(this, "expired_add_anyway"), (d, w) -> { expiryWarned.add(pid0); addToCart(p); })
          .setNegativeButton(Lang.t(this, "cancel"), null)
          .show();
      return;
    }
    // Products with variants never add a plain line here; the chooser hands the chosen variant to
    // addVariantToCart.
    if (LocalDb.get(this).productHasVariants(p.optLong("id", 0))) { showVariantChooser(p); return; }   // ভেরিয়েন্ট → সিলেকশন
    // স্টক সীমা: পণ্যের স্টক ও distribution cap-এর মধ্যে কম যেটা
    double stockAvail = StockLogic.capOrMax(p);
    double distCap = distStockCap(p.optLong("id", 0), 0);
    stockAvail = Math.min(stockAvail, distCap);
    double price = p.optDouble("sale_price", 0);
    // A zero or negative sale_price means the price is set at sale time; stock is checked first,
    // then the price dialog leads to addOpenLine.
    if (price <= 0) {
      if (stockAvail <= 0) { toastLong(Lang.t(this, "pos_no_stock")); return; }
      // open-price পণ্য (sale_price 0) — add-এর আগে দাম জিজ্ঞেস করি
      promptPrice(this, p.optString("name", ""), 0, price2 -> addOpenLine(p, null, price2));
      return;
    }
    // find with variant 0 gets the plain line. Example: with stockAvail 3 and the line at qty 3,
    // the rounded 4 is over 3, so a toast is shown and nothing changes.
    PosCart.Item e = PosCart.find(p.optLong("id", 0), 0);
    if (e != null) {
      if (CartEdit.round2(e.qty + 1) > stockAvail) { toastLong(Lang.t(this, "pos_stock_limit")); return; }
      e.qty = CartEdit.round2(e.qty + 1);
    } else if (stockAvail <= 0) {
      toastLong(Lang.t(this, "pos_no_stock")); return;
    } else {
      PosCart.Item it = new PosCart.Item();
      it.productId = p.optLong("id", 0);
      it.variantId = 0;
      it.name = p.optString("name", "");
      it.price = p.optDouble("sale_price", 0);
      // The cap is stored on the line so later edits can be limited by it.
      it.stock = stockAvail;   // distribution mode-এ effective cap, normal mode-এ products.stock
      it.defaultWarranty = p.optInt("warranty_months", 0);
      it.warranty = it.defaultWarranty;
      PosCart.ITEMS.add(it);
    }
    renderCart();
    renderProducts();
  }

  /** ১ সেকেন্ড চেপে ধরলে long-press; আঙুল সরে গেলে বা দ্বিতীয় আঙুল পড়লে বাতিল। */
  private void attachLongPress(View box, JSONObject p) {
    // The detector is built with the system touch slop, which decides how far a finger may drift
    // before the hold is dropped.
    final HoldDetector detector = new HoldDetector(android.view.ViewConfiguration.get(this).getScaledTouchSlop());
    // A one-element array gives the touch listener a fixed reference to the runnable it posts and
    // removes.
    final Runnable[] lpRunnable = new Runnable[1];
    lpRunnable[0] = () -> {
      // Posted to run after 1000 ms; it fires only if the detector still agrees when the time is
      // up, which lets a cancelled hold do nothing.
      if (detector.shouldFire(SystemClock.uptimeMillis())) {
        box.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        onTileLongPress(p);
      }
    };
    box.setOnTouchListener((v, e) -> {
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          detector.arm(e.getX(), e.getY(), e.getEventTime());
          box.postDelayed(lpRunnable[0], 1000);
          // Returning false leaves the view's normal click handling in place, so a short tap still
          // reaches the click listener.
          return false;
        case MotionEvent.ACTION_MOVE:
          if (!detector.move(e.getX(), e.getY())) {  // touch slop ছাড়িয়ে গেছে
            box.removeCallbacks(lpRunnable[0]);
            detector.cancel();
          }
          return false;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          box.removeCallbacks(lpRunnable[0]);
          boolean fired = detector.wasFired();
          detector.cancel();
          // After a fired long press the up event is consumed and the pressed state cleared, so
          // the click listener does not add another unit.
          if (fired) { v.setPressed(false); return true; }   // eat the tap-up
          return false;     // short press — click pipeline handles
        // A second finger cancels the pending hold, as the file's method comment states.
        case MotionEvent.ACTION_POINTER_DOWN:
          box.removeCallbacks(lpRunnable[0]);
          detector.cancel();
          return false;
        default: return false;
      }
    });
  }

  private void onTileLongPress(JSONObject p) {
    long pid = p.optLong("id", 0);
    // ভেরিয়েন্ট পণ্য — আগে ভেরিয়েন্ট বাছাই
    if (LocalDb.get(this).productHasVariants(pid)) {
      showVariantChooser(p, v -> longPressAdd(p, v));
      return;
    }
    longPressAdd(p, null);
  }

  /** long-press পথ — স্টক যাচাই, দরকারে দাম জিজ্ঞেস, তারপর পরিমাণ ডায়ালগ। */
  private void longPressAdd(JSONObject p, JSONObject v) {
    long vid = (v != null) ? v.optLong("id", 0) : 0;
    long pid = p.optLong("id", 0);
    String displayName = (v == null) ? p.optString("name", "") : (p.optString("name", "") + " — " + v.optString("name", ""));
    double price = (v == null) ? p.optDouble("sale_price", 0) : v.optDouble("sell_price", 0);
    // The cap comes from the variant when there is one, else from the product, and is then limited
    // by the staff cap for that pair.
    double cap = Math.min(StockLogic.capOrMax(v != null ? v : p),
        distStockCap(pid, vid));
    int warranty = p.optInt("warranty_months", 0);
    if (cap <= 0) { toastLong(Lang.t(this, v == null ? "pos_no_stock" : "pos_no_variant_stock")); return; }
    // Checks that more fits before any dialog opens: one more unit, or for a weight product any
    // amount left. Example: cap 2 with 2 already in the cart gives 3, which is over 2, so a toast
    // is shown.
    double inCartQ = PosCart.qtyFor(pid, vid);
    boolean full = isWeightForProduct(p) ? CartEdit.round2(inCartQ) >= cap : CartEdit.round2(inCartQ + 1) > cap;
    if (full) { toastLong(Lang.t(this, "pos_stock_limit")); return; }

    // An open price is asked for first, and that price is then passed to the quantity dialog as an
    // open-price line.
    if (LongPressAdd.isOpenPrice(price)) {
      promptPrice(this, displayName, 0, ep -> promptAddQty(p, v, displayName, ep, true, cap, warranty));
      return;
    }
    promptAddQty(p, v, displayName, price, false, cap, warranty);
  }

  /** পরিমাণ ডায়ালগ — বেছে নেওয়া পরিমাণ স্টক সীমার মধ্যে কার্টে যোগ */
  private void promptAddQty(JSONObject p, JSONObject v, String displayName, double price, boolean isOpenPrice,
                            double cap, int warranty) {
    long vid = (v != null) ? v.optLong("id", 0) : 0;
    long pid = p.optLong("id", 0);
    double current = PosCart.qtyFor(pid, vid);
    // The dialog gets the current cart quantity and the cap. addWithQty returns false when the
    // chosen quantity cannot be added, which shows the stock-limit toast.
    CartEditUi.promptAddQty(this, displayName, current, cap, qty -> {
      if (LongPressAdd.addWithQty(pid, vid, p.optString("name", ""),
          v != null ? v.optString("name", "") : "", price, isOpenPrice, cap, qty, warranty)) {
        renderCart();
        renderProducts();
      } else {
        toastLong(Lang.t(this, "pos_stock_limit"));
      }
    });
  }

  /** ভেরিয়েন্ট বাছাই হলে ডাকা হয়। */
  public interface VariantCb { void onVariant(JSONObject v); }

  /** ভেরিয়েন্ট বাছাই করে কার্টে ভেরিয়েন্ট লাইন যোগ। */
  private void showVariantChooser(JSONObject p) {
    showVariantChooser(p, v -> addVariantToCart(p, v));
  }
  /**
   * Lists the product's variants from LocalDb; an empty list toasts that no active variant exists
   * and opens no dialog.
   */
  private void showVariantChooser(JSONObject p, VariantCb cb) {
    List<JSONObject> vars = LocalDb.get(this).variantsForProduct(p.optLong("id", 0), true);
    if (vars.isEmpty()) { toastLong(Lang.t(this, "variant_none_active")); return; }
    android.widget.LinearLayout col = new android.widget.LinearLayout(this);
    col.setOrientation(android.widget.LinearLayout.VERTICAL);
    col.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
    AlertDialog d = new AlertDialog.Builder(this)
        .setTitle(Lang.t(this, "choose_variant") + " — " + p.optString("name", ""))
        .setView(col).setNegativeButton(Lang.t(this, "cancel"), null).create();
    for (JSONObject v : vars) {
      double vStock = v.optDouble("stock", 0);
      // A variant is greyed and not tappable only when its stock is tracked and at or below zero.
      boolean outStock = StockLogic.isTracked(v) && vStock <= 0;   // স্টক নেই — dim, ট্যাপ নেয় না
      TextView opt = Ui.tv(this, v.optString("name", "") + "  ·  " + Ui.priceLabel(this, v.optDouble("sell_price", 0))
          + Lang.t(this, "stock_sep_lbl") + StockLogic.displayOrDash(v, Ui.num(vStock)), 15, outStock ? Ui.MUTED : Ui.INK, false);
      opt.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
      if (outStock) opt.setAlpha(0.45f);
      else opt.setOnClickListener(vv -> { d.dismiss(); cb.onVariant(v); });
      col.addView(opt);
    }
    d.show();
  }

  private void addVariantToCart(JSONObject p, JSONObject v) {
    long pid = p.optLong("id", 0), vid = v.optLong("id", 0);
    // Cap for this variant: the smaller of StockLogic's variant cap and the staff cap for the
    // product and variant pair.
    double cap = StockLogic.capOrMax(v);
    cap = Math.min(cap, distStockCap(pid, vid));
    double vPrice = v.optDouble("sell_price", 0);
    // A zero-priced variant becomes an open-price line; stock is checked before the price dialog
    // so a prompt is not shown for nothing.
    if (vPrice <= 0) {   // দামহীন ভেরিয়েন্ট — দাম জিজ্ঞেস করে open-price লাইন
      if (cap <= 0) { toastLong(Lang.t(this, "pos_no_variant_stock")); return; }
      promptPrice(this, p.optString("name", "") + " — " + v.optString("name", ""), 0,
          price -> addOpenLine(p, v, price));
      return;
    }
    // The same one-unit rule as addToCart, applied to the product and variant line.
    PosCart.Item e = PosCart.find(pid, vid);
    if (e != null) {
      if (CartEdit.round2(e.qty + 1) > cap) { toastLong(Lang.t(this, "pos_stock_limit")); return; }
      e.qty = CartEdit.round2(e.qty + 1);
    } else if (cap <= 0) {
      toastLong(Lang.t(this, "pos_no_variant_stock")); return;
    } else {
      PosCart.Item it = new PosCart.Item();
      it.productId = pid; it.variantId = vid;
      it.name = p.optString("name", ""); it.variantName = v.optString("name", "");
      it.price = v.optDouble("sell_price", 0); it.stock = cap;
      it.defaultWarranty = p.optInt("warranty_months", 0);
      it.warranty = it.defaultWarranty;
      PosCart.ITEMS.add(it);
    }
    renderCart(); renderProducts();
  }

  /** open-price লাইন যোগ — একই পণ্য/ভেরিয়েন্ট ও একই দামের লাইন থাকলে সেখানে qty বাড়াই। */
  private void addOpenLine(JSONObject p, JSONObject v, double price) {
    long pid = p.optLong("id", 0), vid = (v != null) ? v.optLong("id", 0) : 0;
    double cap = v != null ? StockLogic.capOrMax(v) : StockLogic.capOrMax(p);
    cap = Math.min(cap, distStockCap(pid, vid));
    // The check uses qtyFor, the total over all lines for this product and variant, so several
    // open-price lines at different prices share one cap. Example: cap 3, lines of 1 and 2 give 4,
    // so a toast is shown.
    double would = CartEdit.round2(PosCart.qtyFor(pid, vid) + 1);
    if (would > cap) { toastLong(Lang.t(this, "pos_stock_limit")); return; }
    // Only a line with the same product, variant and price is merged; a different price starts a
    // new open-price line.
    PosCart.Item same = PosCart.findOpen(pid, vid, price);
    if (same != null) { same.qty = CartEdit.round2(same.qty + 1); }
    else {
      PosCart.Item it = new PosCart.Item();
      it.productId = pid; it.variantId = vid;
      it.name = p.optString("name", "");
      it.variantName = v != null ? v.optString("name", "") : "";
      it.price = price; it.open = true; it.stock = cap;
      it.defaultWarranty = p.optInt("warranty_months", 0);
      it.warranty = it.defaultWarranty;
      PosCart.ITEMS.add(it);
    }
    renderCart(); renderProducts();
  }

  /** open-price পণ্যের দাম পেলে ডাকা হয়। */
  public interface PriceCb { void onPrice(double price); }

  /**
   * Static and taking any Activity, so other screens can use the same price dialog; cb runs only
   * with a price above zero.
   */
  public static void promptPrice(Activity act, String name, double initial, PriceCb cb) {
    EditText et = Ui.etNum(act, Lang.t(act, "enter_price"));
    if (initial > 0) et.setText(Ui.num(initial));
    et.setSelectAllOnFocus(true);
    android.widget.LinearLayout col = new android.widget.LinearLayout(act);
    col.setOrientation(android.widget.LinearLayout.VERTICAL);
    col.setPadding(Ui.dp(act, 20), Ui.dp(act, 8), Ui.dp(act, 20), 0);
    col.addView(et);
    AlertDialog d = new AlertDialog.Builder(act)
        .setTitle(Lang.t(act, "enter_price") + " — " + name).setView(col)
        .setNegativeButton(Lang.t(act, "cancel"), null)
        .setPositiveButton(Lang.t(act, "add"), null).create();
    // The positive button's listener is replaced once the dialog is shown, so invalid input leaves
    // the dialog open instead of letting the button close it.
    d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ox -> {
      double price = 0;
      // Any parse failure leaves price at 0, which the next line turns into the "price required"
      // toast.
      try { price = Double.parseDouble(et.getText().toString().trim()); } catch (Throwable ig) {}
      if (price <= 0) { Toast.makeText(act, Lang.t(act, "price_required"), Toast.LENGTH_LONG).show(); return; }
      d.dismiss();
      cb.onPrice(price);
    }));
    Ui.autoKeyboard(act, d, et);
    d.show();
  }

  /** ম্যানুয়াল বিক্রি — বারকোড-বিহীন ফ্রি-টাইপ লাইন (নাম + দাম + পরিমাণ)। */
  private void showManualDialog() {
    EditText etName = Ui.et(this, Lang.t(this, "manual_name_hint"));
    EditText etPrice = Ui.etNum(this, Lang.t(this, "enter_price"));
    EditText etQty = Ui.etNum(this, Lang.t(this, "manual_qty_hint"));
    etQty.setText("1");
    android.widget.LinearLayout col = new android.widget.LinearLayout(this);
    col.setOrientation(android.widget.LinearLayout.VERTICAL);
    col.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
    col.addView(etName); col.addView(Ui.spacer(this, 8));
    col.addView(etPrice); col.addView(Ui.spacer(this, 8));
    col.addView(etQty);
    AlertDialog d = new AlertDialog.Builder(this)
        .setTitle("✎ " + Lang.t(this, "manual_sale"))
        .setView(col)
        .setNegativeButton(Lang.t(this, "cancel"), null)
        .setPositiveButton(Lang.t(this, "add"), null)   // listener নিচে → invalid হলে ডায়ালগ খোলা রাখতে
        .create();
    d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      String name = etName.getText().toString().trim();
      // An unreadable price becomes -1 and an unreadable quantity 0; ManualLine.valid decides
      // whether the line may be added.
      double price = Ui.parseDouble(etPrice.getText().toString(), -1);
      double qty = Ui.parseDouble(etQty.getText().toString(), 0);
      if (!ManualLine.valid(name, price, qty)) { Toast.makeText(this, Lang.t(this, "manual_invalid"), Toast.LENGTH_LONG).show(); return; }
      d.dismiss();
      // A manual line has no product, so no stock cap applies and only the cart bar is refreshed,
      // not the grid.
      PosCart.addManual(name, price, qty);   // ম্যানুয়াল লাইন — নিজের আলাদা লাইন
      renderCart();
    }));
    Ui.autoKeyboard(this, d, etName);
    d.show();
  }

  /**
   * Sums every cart line with this product id, whatever its variant or price, rounded to two
   * decimals.
   */
  private double cartQty(long productId) {
    double s = 0; for (PosCart.Item it : cart) if (it.productId == productId) s += it.qty;
    return CartEdit.round2(s);
  }

  /** সার্চ টেক্সট কোনো সক্রিয় ভেরিয়েন্টের নাম বা বারকোডে মেলে কিনা */
  private boolean matchesVariantSearch(JSONObject p) {
    try {
      for (JSONObject v : LocalDb.get(this).variantsForProduct(p.optLong("id", 0), true)) {
        if (v.optString("name", "").toLowerCase(Locale.US).contains(searchText)) return true;
        String bc = v.optString("barcode", "");
        // An empty barcode, or the literal text "null", is skipped so it cannot match a search.
        if (!bc.isEmpty() && !"null".equals(bc) && bc.toLowerCase(Locale.US).contains(searchText)) return true;
      }
    } catch (Throwable ignored) {}
    return false;
  }

  /** ক্যামেরা স্ক্যান — continuous মোডে প্রতিটি পড়া কোড tryFastAdd-এ যায়। */
  private void startPosScan() {
    // During a continuous scan each code read goes to tryFastAdd while ScanActivity stays open;
    // onActivityResult and onDestroy clear this handler.
    ScanActivity.continuousHandler = code -> tryFastAdd(code);
    Intent it = new Intent(this, ScanActivity.class);
    it.putExtra("scan_continuous", true);
    startActivityForResult(it, REQ_SCAN);
  }

  /**
   * continuous স্ক্যানের দ্রুত পথ: ভেরিয়েন্ট বারকোড, তারপর SKU exact match।
   * ডায়ালগ লাগলে (ভেরিয়েন্ট বাছাই, open-price) false ফেরত দেয়।
   */
  private boolean tryFastAdd(String sku) {
    // Same lookup order as matchSku, but it returns false instead of opening a dialog when a
    // variant must be chosen or a price entered.
    JSONObject v = LocalDb.get(this).variantByBarcode(sku);
    if (v != null) {
      long pid = v.optLong("product_id", 0);
      JSONObject p = null;
      // The in-memory list is tried first; LocalDb.getProduct is the fallback when the product is
      // not loaded.
      for (JSONObject q : products) if (q.optLong("id", 0) == pid) { p = q; break; }
      if (p == null) p = LocalDb.get(this).getProduct(pid);
      if (p == null) return false;
      // Out of stock: matchSku is called only for its toast, since its own stock check stops
      // before adding, and true marks the code as handled.
      if (StockLogic.isTracked(v) && v.optDouble("stock", 0) <= 0) {
        matchSku(sku);   // স্টক নেই — matchSku টোস্ট দেখায়
        return true;
      }
      if (v.optDouble("sell_price", 0) <= 0) return false;  // open-price — দাম ডায়ালগ লাগবে
      addVariantToCart(p, v);
      return true;
    }
    for (JSONObject p : products) {
      // The SKU must match exactly and case-sensitively, unlike the grid search, which is
      // lowercased and partial.
      if (sku.equals(p.optString("sku", ""))) {
        if (StockLogic.isTracked(p) && p.optDouble("stock", 0) <= 0) {
          matchSku(sku);        // স্টক নেই — matchSku টোস্ট দেখায়
          return true;
        }
        // ভেরিয়েন্ট পণ্য — বাছাই ডায়ালগ লাগবে
        if (LocalDb.get(this).productHasVariants(p.optLong("id", 0))) return false;
        if (p.optDouble("sale_price", 0) <= 0) return false;  // open-price
        addToCart(p);
        return true;
      }
    }
    return false;
  }

  /**
   * বারকোড/SKU দিয়ে পণ্য খুঁজে কার্টে যোগ।
   * ক্রম: ১) ভেরিয়েন্ট বারকোড exact match, ২) পণ্যের SKU exact match। কিছু না মিললে false।
   */
  private boolean matchSku(String sku) {
    JSONObject v = LocalDb.get(this).variantByBarcode(sku);
    if (v != null) {
      long pid = v.optLong("product_id", 0);
      JSONObject p = null;
      for (JSONObject q : products) if (q.optLong("id", 0) == pid) { p = q; break; }
      if (p == null) p = LocalDb.get(this).getProduct(pid);
      // When the variant's product cannot be found anywhere, the code falls through to the SKU
      // loop instead of failing.
      if (p != null) {
        if (StockLogic.isTracked(v) && v.optDouble("stock", 0) <= 0) {
          toastLong(Lang.t(this, "pos_no_variant_stock"));
          return true;
        }
        addVariantToCart(p, v);   // stock-aware add
        return true;
      }
    }
    for (JSONObject p : products) {
      if (sku.equals(p.optString("sku", ""))) {
        if (StockLogic.isTracked(p) && p.optDouble("stock", 0) <= 0) {
          toastLong(Lang.t(this, "pos_no_stock"));
          return true;
        }
        addToCart(p);
        return true;
      }
    }
    return false;
  }

  /**
   * Updates only the sticky bar and the cart badge; callers that change in-cart counts call
   * renderProducts as well.
   */
  private void renderCart() {
    updateStickyBar();
    refreshCartBadge();
  }

  private double subtotal() {
    double s = 0;
    // The unrounded sum of price times qty over all lines, including manual and open-price lines
    // at their own prices.
    for (PosCart.Item it : cart) s += it.price * it.qty;
    return s;
  }
}
