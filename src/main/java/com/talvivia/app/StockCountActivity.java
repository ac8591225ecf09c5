/*
 * Drives a stock-count screen against the stock_count.php endpoint: it lists counts, creates one,
 * opens one into an inline detail panel, saves entered quantities and posts a draft. Each step is
 * a request whose onOk callback rebuilds part of the UI. createCount and the list rows call
 * openCount, openCount feeds renderDetail, and a draft's buttons go through saveLines, which
 * either reloads the same count or moves on to postCount. openId, openStatus and countedFields
 * describe the count that renderDetail drew last, so saving and posting always act on that count.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sayım (Stok Sayımı). Liste/detay GET, "sayımı başlat", satır kaydet
 * (save_lines) ve "sayımı bitir" (post) çevrimiçi çalışır.
 */
public class StockCountActivity extends BaseActivity {

    /**
     * Holds the summary cards built by loadList, while detailBox holds the one opened count and is
     * emptied again after a successful post.
     */
    private LinearLayout listBox;
    private LinearLayout detailBox;
    private long openId = 0;                 // Şu an açık sayım (0 = liste)
    /**
     * Status of the open count as last loaded. renderDetail sets it, and only "draft" enables
     * editing.
     */
    private String openStatus = "";
    /**
     * Maps each line's server id to its quantity input. lineRow fills it only for draft counts and
     * saveLines reads it, so for a posted count it stays empty.
     */
    private final Map<Long, EditText> countedFields = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the products permission the activity closes before any view is built or any
        // request is sent.
        if (!Prefs.hasPerm(this, "products")) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        scaffold("📋 " + Lang.t(this, "stock_count_title"), true, true);

        Button newBtn = Ui.btn(this, "➕ " + Lang.t(this, "stock_count_new"), true);
        newBtn.setOnClickListener(v -> createCount());
        body.addView(newBtn, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 8));

        // detailBox is added to body before listBox, so an opened count appears above the list
        // while the list stays visible underneath.
        detailBox = new LinearLayout(this);
        detailBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(detailBox);

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        loadList();
    }

    private void createCount() {
        // The online check comes before the progress dialog, so an offline tap only shows a toast.
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this, "internet_needed")); return; }
        showProgress(Lang.t(this, "loading"));
        JSONObject p = new JSONObject();
        try { p.put("action", "create"); } catch (Throwable ignored) {}
        ApiClient.post(this, "stock_count.php", p, new ApiClient.Cb() {
            // The new count's id comes back in "id". A missing id yields 0, which openCount
            // ignores, so nothing opens and the list is not refreshed.
            @Override public void onOk(JSONObject r) { hideProgress(); openCount(r.optLong("id", 0)); }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    /**
     * Replaces the list contents on every answer, success or error. Unlike the other requests it
     * has no online check or progress dialog, and an error message is shown in place of the list
     * rather than as a toast.
     */
    private void loadList() {
        ApiClient.get(this, "stock_count.php?action=list", new ApiClient.Cb() {
            @Override public void onOk(JSONObject r) {
                listBox.removeAllViews();
                JSONArray items = r.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    listBox.addView(Ui.emptyState(StockCountActivity.this,
                        Lang.t(StockCountActivity.this, "stock_count_empty"),
                        Lang.t(StockCountActivity.this, "stock_count_empty_hint")));
                    return;
                }
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.optJSONObject(i);
                    // Entries in items that are not JSON objects are skipped.
                    if (it != null) listBox.addView(countRow(it));
                }
            }
            @Override public void onErr(String m) {
                listBox.removeAllViews();
                listBox.addView(Ui.tv(StockCountActivity.this, m, 14, Ui.RED, false));
            }
        });
    }

    private View countRow(JSONObject c) {
        LinearLayout card = Ui.card(this);
        // Any status other than exactly "posted" is labelled as a draft in the list.
        boolean posted = "posted".equals(c.optString("status", ""));
        card.addView(Ui.tv(this, "#" + c.optLong("id", 0) + "  ·  "
            + Lang.t(this, posted ? "stock_count_posted" : "stock_count_draft")
            + "  ·  " + c.optString("created_at", ""), 14, Ui.INK, true));
        card.addView(Ui.tv(this, Lang.t(this, "stock_count_counted") + ": "
            + c.optInt("counted", 0) + "/" + c.optInt("lines", 0)
            + "  ·  " + c.optString("user_name", ""), 13, Ui.MUTED, false));
        String note = c.optString("note", "");
        // A note that arrives as the literal text "null" is treated the same as an empty one.
        if (!note.isEmpty() && !"null".equals(note))
            card.addView(Ui.tv(this, note, 13, Ui.MUTED, false));
        card.setOnClickListener(v -> openCount(c.optLong("id", 0)));
        card.setLayoutParams(Ui.matchWrap(4));
        return card;
    }

    private void openCount(long id) {
        // Ignores ids of 0 or less, which the optLong fallbacks produce when an id is missing.
        if (id <= 0) return;
        showProgress(Lang.t(this, "loading"));
        ApiClient.get(this, "stock_count.php?action=get&id=" + id, new ApiClient.Cb() {
            @Override public void onOk(JSONObject r) { hideProgress(); renderDetail(r); }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    /**
     * Rebuilds the whole detail panel from a get response and resets the open-count state. A
     * response without a "count" object changes nothing.
     */
    private void renderDetail(JSONObject r) {
        JSONObject c = r.optJSONObject("count");
        JSONArray lines = r.optJSONArray("lines");
        if (c == null) return;
        openId = c.optLong("id", 0);
        openStatus = c.optString("status", "");
        // Only the exact status "draft" is editable; any other value is drawn read-only with the
        // posted label.
        boolean draft = "draft".equals(openStatus);
        // Clearing the map before drawing keeps inputs from a previously opened count out of the
        // next save.
        countedFields.clear();
        detailBox.removeAllViews();

        detailBox.addView(Ui.tv(this, "#" + openId + "  ·  "
            + Lang.t(this, draft ? "stock_count_draft" : "stock_count_posted")
            + "  ·  " + c.optString("created_at", ""), 16, Ui.GREEN, true));

        // For each line with a counted quantity this adds (counted − system) × purchase price; for
        // example, counted 8, system 10 and price 2.5 add −5.0. Uncounted lines add nothing, and
        // the total reflects the loaded values, not unsaved edits.
        double variance = 0;
        if (lines != null) for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.optJSONObject(i);
            if (l == null) continue;
            detailBox.addView(lineRow(l, draft));
            if (!l.isNull("counted_qty"))
                variance += (l.optDouble("counted_qty", 0) - l.optDouble("system_qty", 0))
                          * l.optDouble("purchase_price", 0);
        }
        detailBox.addView(Ui.tv(this, Lang.t(this, "stock_count_variance") + " ("
            + Lang.t(this, "report_profit_lbl") + "): " + Ui.money(variance), 14,
            variance < 0 ? Ui.RED : Ui.INK, true));
        detailBox.addView(Ui.spacer(this, 8));

        if (draft) {
            Button save = Ui.btn(this, "💾 " + Lang.t(this, "stock_count_save"), false);
            save.setOnClickListener(v -> saveLines(false));
            detailBox.addView(save, Ui.matchWrap(4));

            Button post = Ui.btn(this, "✅ " + Lang.t(this, "stock_count_post"), true);
            // Posting first asks for confirmation, then saves the current inputs and only then
            // posts, so entries that were typed but not yet saved are included.
            post.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "stock_count_post"))
                .setMessage(Lang.t(this, "stock_count_post_confirm"))
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "stock_count_post"), (d, w) -> saveLines(true))
                .show());
            detailBox.addView(Ui.spacer(this, 6));
            detailBox.addView(post, Ui.matchWrap(4));
        }
        detailBox.addView(Ui.spacer(this, 12));
        // Queued to run after layout, so the scroll back to the top sees the newly added content.
        body.post(() -> scroll.scrollTo(0, 0));
    }

    private View lineRow(JSONObject l, boolean draft) {
        LinearLayout card = Ui.card(this);
        String name = l.optString("name", "");
        String vname = l.optString("variant_name", "");
        // The variant name is appended after a dash unless it is empty or the literal text "null".
        if (!vname.isEmpty() && !"null".equals(vname)) name += " — " + vname;
        card.addView(Ui.tv(this, name, 15, Ui.INK, true));
        double sysQty = l.optDouble("system_qty", 0);
        card.addView(Ui.tv(this, Lang.t(this, "stock_count_system") + ": "
            + Ui.num(sysQty), 13, Ui.MUTED, false));
        if (draft) {
            EditText et = Ui.etNum(this, Lang.t(this, "stock_count_counted"));
            // An unset counted_qty leaves the field empty, which saveLines sends back as JSON
            // null.
            if (!l.isNull("counted_qty")) et.setText(Ui.num(l.optDouble("counted_qty", 0)));
            card.addView(et);
            // Lines without an id all map to key 0, so a later one replaces an earlier one in the
            // map.
            countedFields.put(l.optLong("id", 0), et);
        } else if (!l.isNull("counted_qty")) {
            // Read-only difference; for example, counted 7 against system 5 shows "+2". Any
            // nonzero difference is drawn red and zero is muted.
            double cq = l.optDouble("counted_qty", 0);
            double diff = cq - sysQty;
            card.addView(Ui.tv(this, Lang.t(this, "stock_count_counted") + ": " + Ui.num(cq)
                + "  ·  " + Lang.t(this, "stock_count_variance") + ": "
                + (diff > 0 ? "+" : "") + Ui.num(diff), 13,
                diff == 0 ? Ui.MUTED : Ui.RED, true));
        }
        card.setLayoutParams(Ui.matchWrap(4));
        return card;
    }

    /** Ekrandaki sayılanları kaydeder; postAfter ise ardından sayımı bitirir. */
    private void saveLines(final boolean postAfter) {
        // When offline, nothing is sent and the inputs stay as typed.
        if (!ApiClient.isOnline(this)) { toastLong(Lang.t(this, "internet_needed")); return; }
        JSONObject counted = new JSONObject();
        try {
            for (Map.Entry<Long, EditText> e : countedFields.entrySet()) {
                String v = e.getValue().getText().toString().trim();
                // An emptied field is sent as JSON null, so the server can tell "not counted"
                // apart from 0. Other text goes through Ui.parseDouble with 0 as the fallback, and
                // the keys are line ids written as strings.
                if (v.isEmpty()) counted.put(String.valueOf(e.getKey()), JSONObject.NULL);
                else counted.put(String.valueOf(e.getKey()), Ui.parseDouble(v, 0));
            }
        } catch (Throwable ignored) {}
        JSONObject p = new JSONObject();
        try { p.put("action", "save_lines"); p.put("id", openId); p.put("counted", counted); }
        catch (Throwable ignored) {}
        showProgress(Lang.t(this, "saving"));
        ApiClient.post(this, "stock_count.php", p, new ApiClient.Cb() {
            @Override public void onOk(JSONObject r) {
                // When posting, the progress dialog is left up for postCount to hide, and the post
                // is only attempted after the save succeeded.
                if (postAfter) { postCount(); return; }
                hideProgress();
                toast(Lang.t(StockCountActivity.this, "save_done"));
                // Otherwise the count is reloaded so the panel shows what the server now stores,
                // including the recomputed variance.
                openCount(openId);
            }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }

    /**
     * Posts the open count and expects the progress dialog from saveLines to still be showing.
     */
    private void postCount() {
        JSONObject p = new JSONObject();
        try { p.put("action", "post"); p.put("id", openId); } catch (Throwable ignored) {}
        ApiClient.post(this, "stock_count.php", p, new ApiClient.Cb() {
            @Override public void onOk(JSONObject r) {
                hideProgress();
                toastLong(Lang.t(StockCountActivity.this, "stock_count_posted_msg"));
                // On success the panel closes, openId returns to 0 and the list reloads to show
                // the count as posted. On failure the panel stays open for another attempt.
                detailBox.removeAllViews();
                openId = 0;
                loadList();
            }
            @Override public void onErr(String m) { hideProgress(); toastLong(m); }
        });
    }
}
