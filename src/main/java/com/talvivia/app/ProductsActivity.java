/*
 * Shows the product list from the local database with a debounced search, opens the editor, and
 * exports or imports products through server endpoints. onCreate builds the search field, the list
 * container and, with the "products" permission, the add, export and import buttons, then calls
 * load. load fills listBox from LocalDb and, on an empty result while online, starts one sync that
 * reloads the list when it finishes. An export downloads into the cache and offers share or save;
 * a save goes through a document-create request whose result arrives in onActivityResult together
 * with pendingSaveFile. An import picks a document, uploads it, shows a summary, then reloads both
 * immediately and after a sync.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class ProductsActivity extends BaseActivity {
  private EditText etSearch;
  private LinearLayout listBox;
  /**
   * The handler is bound to the main looper, so debounced searches run on the UI thread and can
   * touch listBox.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Holds the last scheduled search so that a newer keystroke can cancel it.
   */
  private Runnable pendingSearch;
  /** একবারই online sync চালাব — খালি তালিকা পেলে sync করে আবার দেখাই। */
  private boolean syncedOnce;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    scaffold("📦 " + Lang.t(this, "products"), true, true);
    addDistPinBar();

    etSearch = Ui.et(this, "🔍 " + Lang.t(this, "search") + "…");
    etSearch.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
      public void onTextChanged(CharSequence s, int a, int c, int d) {
        // The trimmed text is captured at keystroke time, so the delayed load uses the query as it
        // was then.
        final String q = s.toString().trim();
        // Cancelling the earlier runnable means a burst of typing triggers only one load, 350 ms
        // after the last change.
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        pendingSearch = () -> load(q, 1, false);
        handler.postDelayed(pendingSearch, 350); // debounce
      }
      public void afterTextChanged(Editable s) {}
    });
    body.addView(etSearch);
    body.addView(Ui.spacer(this, 8));

    listBox = new LinearLayout(this);
    listBox.setOrientation(LinearLayout.VERTICAL);
    body.addView(listBox);

    // The list is shown to everyone, but the add, export and import controls only appear with the
    // "products" permission.
    if (Prefs.hasPerm(this, "products")) {
      Button addBtn = Ui.btn(this, Lang.t(this, "product_new_title"), true);
      addBtn.setTag("guide:products_add");
      addBtn.setOnClickListener(v -> {
        Intent i = new Intent(this, ProductEditActivity.class);
        // An id of 0 is passed here, while rowView passes the row's own id, so 0 marks the
        // new-product case.
        i.putExtra("product_id", 0L);
        startActivity(i);
      });
      body.addView(Ui.spacer(this, 8));
      body.addView(addBtn, Ui.matchWrap(4));

      // Export (Excel/CSV) and import buttons.
      LinearLayout ioRow = Ui.row(this);
      Button xlsx = Ui.btn(this, "⬇ Excel", false);
      xlsx.setTextSize(13);
      xlsx.setOnClickListener(v -> downloadExport("xlsx"));
      // Width 0 with weight 1 (and -2 for WRAP_CONTENT height) makes the three buttons share the
      // row equally.
      ioRow.addView(xlsx, new LinearLayout.LayoutParams(0, -2, 1));
      Button csv = Ui.btn(this, "⬇ CSV", false);
      csv.setTextSize(13);
      LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -2, 1);
      lp2.setMargins(Ui.dp(this, 6), 0, 0, 0);
      csv.setOnClickListener(v -> downloadExport("csv"));
      ioRow.addView(csv, lp2);
      Button imp = Ui.btn(this, Lang.t(this, "prod_import_btn"), false);
      imp.setTextSize(13);
      LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0, -2, 1);
      lp3.setMargins(Ui.dp(this, 6), 0, 0, 0);
      imp.setOnClickListener(v -> pickImport());
      ioRow.addView(imp, lp3);
      body.addView(Ui.spacer(this, 4));
      body.addView(ioRow);
    }

    load("", 1, false);
  }

  /** Downloads the product export into the cache, then offers share or save. */
  private void downloadExport(final String format) {
    // Any format other than "xlsx" is given the text/csv MIME type.
    final String mime = "xlsx".equals(format) ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : "text/csv";
    // Locale.US keeps the digits of the yyyyMMdd-HHmm stamp ASCII whatever the device language, so
    // the file name stays predictable.
    final String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmm", java.util.Locale.US).format(new java.util.Date());
    final File dest = new File(new File(getCacheDir(), "exports"), "products-" + stamp + "." + format);
    showProgress(Lang.t(this, "downloading"));
    ApiClient.downloadToFile(this, "products_export.php?format=" + format, dest, new ApiClient.DlCb() {
      @Override public void onOk(final File f, final String mt) {
        hideProgress();
        new AlertDialog.Builder(ProductsActivity.this)
          .setTitle(Lang.t(ProductsActivity.this, "file_created_title"))
          .setMessage(f.getName() + "  (" + (f.length() / 1024) + " KB)")
          .setPositiveButton(Lang.t(ProductsActivity.this, "share_file"), (d, w) -> FileShare.share(ProductsActivity.this, f, mime))
          .setNeutralButton(Lang.t(ProductsActivity.this, "save_file"), (d, w) -> {
            // The file and MIME type are kept in fields because the chosen destination only
            // arrives later in onActivityResult.
            pendingSaveFile = f; pendingSaveMime = mime;
            // If the create-document intent cannot be started, the user sees save_failed instead
            // of a crash.
            try { startActivityForResult(FileShare.createDocumentIntent(f, mime), REQ_EXPORT_SAVE); }
            catch (Throwable t) { toastLong(Lang.t(ProductsActivity.this, "save_failed")); }
          })
          .setNegativeButton(Lang.t(ProductsActivity.this, "cancel"), null)
          .show();
      }
      @Override public void onErr(String m) { hideProgress(); toastLong(m); }
    });
  }

  private void pickImport() {
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    i.setType("*/*");
    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/csv", "text/comma-separated-values", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-excel", "*/*"});
    i.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(i, REQ_IMPORT_PICK);
  }

  private void doImport(Uri uri) {
    byte[] data = ApiClient.readUri(this, uri);
    // A null result from readUri means the file could not be read, so nothing is uploaded.
    if (data == null) { toastLong(Lang.t(this, "file_read_failed")); return; }
    String name = ApiClient.displayName(this, uri);
    // An empty display name falls back to "products.csv" so the upload always carries a file name.
    if (name.isEmpty()) name = "products.csv";
    showProgress(Lang.t(this, "prod_importing"));
    // The bytes are sent under the field name "file" with an empty map of extra parameters.
    ApiClient.upload(this, "products_import.php", "file", name, data, new HashMap<>(), new ApiClient.Cb() {
      @Override public void onOk(JSONObject r) {
        hideProgress();
        // Missing counts default to 0, and the skipped count is the length of the "skipped" array.
        int created = r.optInt("created", 0), updated = r.optInt("updated", 0);
        org.json.JSONArray sk = r.optJSONArray("skipped");
        int skc = sk == null ? 0 : sk.length();
        StringBuilder sb = new StringBuilder();
        sb.append(Lang.t(ProductsActivity.this, "prod_new_lbl")).append(created).append(Lang.t(ProductsActivity.this, "prod_updated_sep")).append(updated)
            .append(Lang.t(ProductsActivity.this, "prod_skipped_sep")).append(skc);
        // Each skipped entry adds its row number and reason; entries that are not JSON objects are
        // ignored.
        if (sk != null) for (int i = 0; i < sk.length(); i++) {
          JSONObject s = sk.optJSONObject(i); if (s == null) continue;
          sb.append(Lang.t(ProductsActivity.this, "prod_row_nl")).append(s.optInt("row", 0)).append(": ").append(s.optString("reason", ""));
        }
        // The summary sits in a ScrollView so that a long list of skipped rows can still be read
        // in the dialog.
        ScrollView sv = new ScrollView(ProductsActivity.this);
        TextView tv = Ui.tv(ProductsActivity.this, sb.toString(), 14, Ui.INK, false);
        tv.setPadding(Ui.dp(ProductsActivity.this, 20), Ui.dp(ProductsActivity.this, 12), Ui.dp(ProductsActivity.this, 20), 0);
        sv.addView(tv);
        new AlertDialog.Builder(ProductsActivity.this).setTitle(Lang.t(ProductsActivity.this, "prod_import_result"))
            .setView(sv).setPositiveButton(Lang.t(ProductsActivity.this, "ok_btn"), null).show();
        // Reload now, then again after a sync.
        load(currentSearch(), 1, false);
        SyncEngine.syncNow(ProductsActivity.this, () -> load(currentSearch(), 1, false));
      }
      @Override public void onErr(String m) { hideProgress(); toastLong(m); }
    });
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // Cancelled or empty results are ignored; a cancelled save leaves pendingSaveFile set until
    // the next export replaces it.
    if (res != RESULT_OK || data == null || data.getData() == null) return;
    if (req == REQ_IMPORT_PICK) { doImport(data.getData()); return; }
    if (req == REQ_EXPORT_SAVE && pendingSaveFile != null) {
      boolean ok = FileShare.copyToUri(this, pendingSaveFile, data.getData());
      toastLong(Lang.t(this, ok ? "file_saved" : "save_failed"));
      // Clearing the field stops a later result with the same request code from copying the file
      // again.
      pendingSaveFile = null;
    }
  }
  /**
   * These request codes tell the import picker result apart from the export save result in
   * onActivityResult.
   */
  private static final int REQ_IMPORT_PICK = 701;
  private static final int REQ_EXPORT_SAVE = 702;
  private File pendingSaveFile;
  private String pendingSaveMime = "application/octet-stream";

  @Override protected void onResume() {
    super.onResume();
    // Refresh an already shown list with the current search.
    if (listBox != null && listBox.getChildCount() > 0)
      load(currentSearch(), 1, false);
    try { GuideHost.maybeShow(this); } catch (Throwable ignored) { }
  }

  private String currentSearch() {
    return etSearch == null ? "" : etSearch.getText().toString().trim();
  }

  /** লোকাল ডাটাবেস থেকে পণ্য দেখায়; তালিকা খালি ও অনলাইন হলে একবার sync করে আবার লোড করে। */
  private void load(String search, int page, boolean append) {
    // With append false, the list is rebuilt from scratch instead of being added to.
    if (!append) listBox.removeAllViews();
    for (JSONObject p : LocalDb.get(this).listProducts(search, "")) {
      listBox.addView(rowView(p));
    }
    // The empty-state text depends on the permission, because only users with "products" can add
    // products.
    if (listBox.getChildCount() == 0) {
      if (Prefs.hasPerm(this, "products")) {
        listBox.addView(Ui.emptyState(this, Lang.t(this, "products_empty_all"), Lang.t(this, "products_empty_hint")));
      } else {
        listBox.addView(Ui.emptyState(this, Lang.t(this, "products_empty_plain"), ""));
      }
      if (ApiClient.isOnline(this) && !syncedOnce) {
        // The flag is set before the sync starts, so the reload in the callback cannot start a
        // second sync if the list is still empty.
        syncedOnce = true;
        SyncEngine.syncNow(this, () -> load(currentSearch(), 1, false));
      }
    }
  }

  private View rowView(JSONObject p) {
    LinearLayout card = Ui.card(this);
    card.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
    LinearLayout row = Ui.row(this);

    ImageView img = new ImageView(this);
    img.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    ImageLoader.load(this, p.optString("image_url", ""), img);
    row.addView(img);

    LinearLayout info = new LinearLayout(this);
    info.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0, -2, 1);
    ip.setMargins(Ui.dp(this, 10), 0, 0, 0);
    info.setLayoutParams(ip);
    info.addView(Ui.tv(this, p.optString("name", ""), 15, Ui.INK, true));
    String sub = Ui.categoryLabel(this, p.optString("category", "")) + "  ·  " + Ui.priceLabel(this, p.optDouble("sale_price", 0));
    info.addView(Ui.tv(this, sub, 13, Ui.MUTED, false));
    if (p.optBoolean("has_variants", false)) {
      // In Bangla the count gets the "টি" suffix; in other languages only the number is shown.
      info.addView(Ui.tv(this, Lang.t(this, "variant") + " " + p.optInt("variant_count", 0) + (Lang.isBn(this) ? "টি" : ""), 13, Ui.GREEN, true));
    }
    double stock = p.optDouble("stock", 0);
    // Low stock turns the stock line red and bold and adds the badge text.
    boolean low = StockLogic.isLowStock(p);
    info.addView(Ui.tv(this, Lang.t(this, "prod_stock_lbl") + StockLogic.displayOrDash(p, Ui.num(stock)) +
        (low ? Lang.t(this, "prod_low_stock_badge") : ""),
        13, low ? Ui.RED : Ui.MUTED, low));
    row.addView(info);
    card.addView(row);

    // Rows can only be tapped to edit with the "products" permission; without it they are
    // read-only.
    if (Prefs.hasPerm(this, "products")) {
      card.setOnClickListener(v -> {
        Intent i = new Intent(this, ProductEditActivity.class);
        // A row without an "id" field sends 0.
        i.putExtra("product_id", p.optLong("id", 0));
        startActivity(i);
      });
    }
    card.setLayoutParams(Ui.matchWrap(4));
    return card;
  }
}
