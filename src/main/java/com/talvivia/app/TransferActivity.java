/*
 * Lists stock transfers from transfer.php, shows one transfer's items when its card is tapped, and
 * lets a pending transfer be received or cancelled or a new one created. Each section is rebuilt
 * from a server reply. loadList fills listBox, openTransfer fetches a transfer that renderDetail
 * draws into detailBox, and doAction posts receive or cancel, then clears the detail and reloads
 * the list. Creating starts in newTransfer, which fetches the shops and drops the current one.
 * showCreateDialog then collects a destination and product lines, added through showProductPicker
 * and addPick from the local product store, and posts a create action.
 */
package com.talvivia.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stock transfers between shops, synced with the server through transfer.php.
 * Moving stock needs the products permission.
 */
public class TransferActivity extends BaseActivity {

    /**
     * Holds the transfer cards; it is cleared on every list reply before refilling, so rows from
     * two loads never mix.
     */
    private LinearLayout listBox;
    /**
     * Holds the opened transfer. It is added to body before listBox, so the detail sits above the
     * list, and it is emptied after a receive or cancel succeeds.
     */
    private LinearLayout detailBox;
    /**
     * Set from each shops reply in newTransfer and 0 before the first one; it is used only to
     * leave the current shop out of the destination list.
     */
    private long currentShopId = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The permission check runs before scaffold, so a user without the products permission
        // sees a toast and the screen ends without building any view; the return keeps the rest of
        // onCreate from running after finish.
        if (!Prefs.hasPerm(this, "products")) {
            toastLong(Lang.t(this, "no_perm"));
            finish();
            return;
        }
        scaffold("🚛 " + Lang.t(this, "transfer_title"), true, true);

        Button newBtn = Ui.btn(this, "➕ " + Lang.t(this, "transfer_new"), true);
        newBtn.setOnClickListener(v -> newTransfer());
        body.addView(newBtn, Ui.matchWrap(4));
        body.addView(Ui.spacer(this, 8));

        detailBox = new LinearLayout(this);
        detailBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(detailBox);

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);

        // The list loads once here; later reloads come only after a successful receive, cancel or
        // create.
        loadList();
    }

    // ── list ─────────────────────────────────────────────────────────────
    private void loadList() {
        // The reply's items array gives one card per object; entries that are not objects are
        // skipped.
        ApiClient.get(this, "transfer.php?action=list", new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                // Clearing before the empty check means an empty reply replaces old rows with the
                // empty state instead of appending to them.
                listBox.removeAllViews();
                JSONArray arr = d.optJSONArray("items");
                if (arr == null || arr.length() == 0) {
                    listBox.addView(Ui.emptyState(TransferActivity.this, Lang.t(TransferActivity.this, "transfer_empty"), ""));
                    return;
                }
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject t = arr.optJSONObject(i);
                    if (t != null) listBox.addView(transferRow(t));
                }
            }

            // On failure the list area shows only the error text in red, replacing any earlier
            // rows.
            @Override public void onErr(String m) {
                listBox.removeAllViews();
                listBox.addView(Ui.tv(TransferActivity.this, m, 14, Ui.RED, false));
            }
        });
    }

    /**
     * Any status other than received or cancelled, including a missing or unknown one, is shown as
     * pending.
     */
    private String statusLabel(String status) {
        if ("received".equals(status)) return Lang.t(this, "transfer_received");
        if ("cancelled".equals(status)) return Lang.t(this, "transfer_cancelled");
        return Lang.t(this, "transfer_pending");
    }

    /**
     * Builds a tappable card: the id and status on top, the from and to shop names with the item
     * count below, then created_at; missing fields show as 0 or blank.
     */
    private View transferRow(JSONObject t) {
        LinearLayout card = Ui.card(this);
        card.addView(Ui.tv(this, "#" + t.optLong("id", 0) + "  ·  " + statusLabel(t.optString("status", "")), 14, Ui.INK, true));
        card.addView(Ui.tv(this,
                t.optString("from_name", "") + " → " + t.optString("to_name", "") + "  ·  "
                        + t.optInt("items", 0) + " " + Lang.t(this, "products"),
                13, Ui.MUTED, false));
        card.addView(Ui.tv(this, t.optString("created_at", ""), 12, Ui.MUTED, false));
        // A card whose transfer has no id passes 0, which openTransfer ignores, so tapping it does
        // nothing.
        card.setOnClickListener(v -> openTransfer(t.optLong("id", 0)));
        card.setLayoutParams(Ui.matchWrap(4));
        return card;
    }

    // ── detail ───────────────────────────────────────────────────────────
    private void openTransfer(final long id) {
        // Ids of 0 or less are dropped before any request or progress dialog.
        if (id <= 0) return;
        showProgress(Lang.t(this, "loading"));
        // Both callbacks hide the progress dialog first, so it never stays up after a reply.
        ApiClient.get(this, "transfer.php?action=get&id=" + id, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                hideProgress();
                renderDetail(d);
            }

            @Override public void onErr(String m) {
                hideProgress();
                toastLong(m);
            }
        });
    }

    /**
     * Draws the get reply's transfer and items into detailBox, replacing any transfer opened
     * before; a reply without a transfer object leaves the current detail untouched.
     */
    private void renderDetail(JSONObject d) {
        JSONObject t = d.optJSONObject("transfer");
        JSONArray items = d.optJSONArray("items");
        if (t == null) return;
        final long id = t.optLong("id", 0);
        // Only an exact pending status offers receive and cancel; received, cancelled or any other
        // value gives a read-only detail.
        final boolean pending = "pending".equals(t.optString("status", ""));

        detailBox.removeAllViews();
        detailBox.addView(Ui.tv(this, "#" + id + "  ·  " + statusLabel(t.optString("status", "")), 16, Ui.GREEN, true));
        detailBox.addView(Ui.tv(this, t.optString("from_name", "") + " → " + t.optString("to_name", ""), 14, Ui.INK, false));
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null) continue;
                String name = it.optString("name", "");
                String var = it.optString("variant_name", "");
                // The variant is appended only when present and not the literal text null, which
                // org.json's optString returns for a JSON null; e.g. name Shirt with variant Red
                // shows as Shirt — Red.
                if (!var.isEmpty() && !"null".equals(var)) name = name + " — " + var;
                // The quantity is formatted by Ui.num; a line without qty shows 0.
                detailBox.addView(Ui.tv(this, "• " + name + " × " + Ui.num(it.optDouble("qty", 0)), 14, Ui.INK, false));
            }
        }
        detailBox.addView(Ui.spacer(this, 8));
        if (pending) {
            Button recv = Ui.btn(this, "✅ " + Lang.t(this, "transfer_receive"), true);
            recv.setOnClickListener(v -> doAction(id, "receive"));
            detailBox.addView(recv, Ui.matchWrap(4));
            Button cancel = Ui.btn(this, Lang.t(this, "transfer_cancel"), false);
            // Cancel asks for confirmation and only the dialog's positive button calls doAction,
            // while receive posts at once.
            cancel.setOnClickListener(v -> new AlertDialog.Builder(TransferActivity.this)
                    .setTitle(Lang.t(TransferActivity.this, "transfer_cancel"))
                    .setMessage(Lang.t(TransferActivity.this, "transfer_cancelled_msg"))
                    .setNegativeButton(Lang.t(TransferActivity.this, "cancel"), null)
                    .setPositiveButton(Lang.t(TransferActivity.this, "transfer_cancel"), (dialog, which) -> doAction(id, "cancel"))
                    .show());
            detailBox.addView(Ui.spacer(this, 6));
            detailBox.addView(cancel, Ui.matchWrap(4));
        }
        detailBox.addView(Ui.spacer(this, 12));
    }

    /**
     * Posts the action and id to transfer.php; on success it shows the message for that action,
     * empties the detail and reloads the list so the card shows its new status.
     */
    private void doAction(final long id, final String action) {
        JSONObject body = new JSONObject();
        // Putting a string and a long under fixed keys does not fail in practice; the catch only
        // satisfies org.json's checked exception.
        try {
            body.put("action", action);
            body.put("id", id);
        } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "loading"));
        ApiClient.post(this, "transfer.php", body, new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                hideProgress();
                toastLong(Lang.t(TransferActivity.this,
                        "receive".equals(action) ? "transfer_received_msg" : "transfer_cancelled_msg"));
                detailBox.removeAllViews();
                loadList();
            }

            @Override public void onErr(String m) {
                hideProgress();
                toastLong(m);
            }
        });
    }

    // ── create ───────────────────────────────────────────────────────────
    private void newTransfer() {
        // Creating needs the server's shop list, so an offline device stops here before any
        // progress dialog.
        if (!ApiClient.isOnline(this)) {
            toastLong(Lang.t(this, "internet_needed"));
            return;
        }
        showProgress(Lang.t(this, "loading"));
        ApiClient.get(this, "transfer.php?action=shops", new ApiClient.Cb() {
            @Override public void onOk(JSONObject d) {
                hideProgress();
                // Stored for the filter below. A missing value gives 0, which no positive shop id
                // matches, so in that case every listed shop is a destination.
                currentShopId = d.optLong("current_shop_id", 0);
                JSONArray arr = d.optJSONArray("shops");
                List<JSONObject> dests = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject s = arr.optJSONObject(i);
                        if (s != null && s.optLong("id", 0) != currentShopId) dests.add(s);
                    }
                }
                // With no other shop left there is nowhere to send stock, so the dialog is not
                // opened.
                if (dests.isEmpty()) {
                    toastLong(Lang.t(TransferActivity.this, "transfer_no_shops"));
                    return;
                }
                showCreateDialog(dests);
            }

            @Override public void onErr(String m) {
                hideProgress();
                toastLong(m);
            }
        });
    }

    /** One picked line in the create-transfer dialog. */
    private static final class Pick {
        /**
         * Product object from the local search; its id is sent as product_id.
         */
        JSONObject product;
        /**
         * The live quantity field, read only when create is pressed, so edits made after adding
         * the line still count.
         */
        EditText qty;
    }

    /**
     * Builds the create form: a spinner whose positions match dests one to one, a growing list of
     * picked products, and an optional note. The request is built and posted from the positive
     * button.
     */
    private void showCreateDialog(final List<JSONObject> dests) {
        final LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));

        form.addView(Ui.tv(this, Lang.t(this, "transfer_to"), 14, Ui.MUTED, true));
        final Spinner destSp = new Spinner(this);
        List<String> names = new ArrayList<>();
        // Names are added in dests order, so the spinner position indexes dests directly in the
        // create handler.
        for (JSONObject s : dests) names.add(s.optString("name", ""));
        ArrayAdapter<String> a = Ui.themedAdapter(this, android.R.layout.simple_spinner_item, names);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destSp.setAdapter(a);
        Ui.styleSpinner(this, destSp);
        form.addView(destSp);
        form.addView(Ui.spacer(this, 10));

        final LinearLayout pickWrap = new LinearLayout(this);
        pickWrap.setOrientation(LinearLayout.VERTICAL);
        form.addView(pickWrap);
        // picks and pickWrap are shared with the picker dialogs; every addPick appends a row view
        // and a Pick together, keeping them in the same order.
        final List<Pick> picks = new ArrayList<>();

        Button addProd = Ui.btn(this, "➕ " + Lang.t(this, "transfer_pick_product"), false);
        addProd.setOnClickListener(v -> showProductPicker(pickWrap, picks));
        form.addView(addProd, Ui.matchWrap(4));

        final EditText note = Ui.et(this, Lang.t(this, "note_lbl"));
        form.addView(Ui.spacer(this, 8));
        form.addView(note);

        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "transfer_new"))
                .setView(form)
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .setPositiveButton(Lang.t(this, "transfer_new"), null)
                .show();
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(btn -> {
                    // An out-of-range spinner position or an empty pick list stops the create
                    // before any request is built.
                    int sel = destSp.getSelectedItemPosition();
                    if (sel < 0 || sel >= dests.size() || picks.isEmpty()) {
                        toastLong(Lang.t(TransferActivity.this, "transfer_pick_product"));
                        return;
                    }
                    JSONArray arr = new JSONArray();
                    try {
                        for (Pick p : picks) {
                            // Blank or unparsable quantities parse to 0 and, like negatives, drop
                            // that line; e.g. lines of 5, blank and -2 send one line of 5.
                            double q = Ui.parseDouble(p.qty.getText().toString(), 0);
                            if (q <= 0) continue;
                            JSONObject row = new JSONObject();
                            row.put("product_id", p.product.optLong("id", 0));
                            row.put("qty", q);
                            arr.put(row);
                        }
                    } catch (Throwable ignored) {}
                    // If every line was dropped there is nothing to move, so no request is sent.
                    if (arr.length() == 0) {
                        toastLong(Lang.t(TransferActivity.this, "transfer_qty"));
                        return;
                    }
                    JSONObject body = new JSONObject();
                    try {
                        body.put("action", "create");
                        // to_shop comes from dests at the spinner position; the note is sent only
                        // when it is non-blank after trimming.
                        body.put("to_shop", dests.get(sel).optLong("id", 0));
                        body.put("items", arr);
                        String n = note.getText().toString().trim();
                        if (!n.isEmpty()) body.put("note", n);
                    } catch (Throwable ignored) {}
                    dlg.dismiss();
                    showProgress(Lang.t(TransferActivity.this, "loading"));
                    ApiClient.post(TransferActivity.this, "transfer.php", body, new ApiClient.Cb() {
                        @Override public void onOk(JSONObject r) {
                            hideProgress();
                            toast(Lang.t(TransferActivity.this, "save_done"));
                            // Success reloads the list so the new transfer shows up.
                            loadList();
                        }

                        @Override public void onErr(String m) {
                            hideProgress();
                            toastLong(m);
                        }
                    });
                });
    }

    /** Product search → tap to add a line (qty). Searches the local product store. */
    private void showProductPicker(final LinearLayout pickWrap, final List<Pick> picks) {
        final LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 8));
        final EditText q = Ui.et(this, Lang.t(this, "search_product_hint"));
        v.addView(q);
        final LinearLayout results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        v.addView(results);

        // The dialog is created before the watcher is attached so the result rows' click handlers
        // can dismiss it.
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(Lang.t(this, "transfer_pick_product"))
                .setView(v)
                .setNegativeButton(Lang.t(this, "cancel"), null)
                .create();
        q.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}

            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                results.removeAllViews();
                String term = s.toString().trim();
                // A blank term clears the results without searching, so nothing is listed until
                // something is typed.
                if (term.isEmpty()) return;
                // Each result row shows the product name and the stock text from
                // StockLogic.displayOrDash, fed with the stock formatted by Ui.num.
                for (JSONObject p : LocalDb.get(TransferActivity.this).listProducts(term, "")) {
                    TextView row = Ui.tv(TransferActivity.this,
                            "📦 " + p.optString("name", "") + " — " + StockLogic.displayOrDash(p, Ui.num(p.optDouble("stock", 0))),
                            15, Ui.INK, false);
                    row.setPadding(0, Ui.dp(TransferActivity.this, 8), 0, Ui.dp(TransferActivity.this, 8));
                    row.setOnClickListener(vi -> {
                        dlg.dismiss();
                        // Picking the same product again adds a second line; lines are never
                        // merged.
                        addPick(pickWrap, picks, p);
                    });
                    results.addView(row);
                }
            }

            @Override public void afterTextChanged(Editable s) {}
        });
        dlg.show();
    }

    /**
     * Appends a row to pickWrap with the name, stretched by weight 1, beside a 90dp quantity
     * field, then records its Pick. The quantity starts blank, so a line left empty is dropped
     * when the transfer is created.
     */
    private void addPick(final LinearLayout pickWrap, final List<Pick> picks, final JSONObject p) {
        LinearLayout r = Ui.row(this);
        TextView name = Ui.tv(this, p.optString("name", ""), 14, Ui.INK, true);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(name);
        EditText qty = Ui.etNum(this, Lang.t(this, "transfer_qty"));
        qty.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 90), ViewGroup.LayoutParams.WRAP_CONTENT));
        r.addView(qty);
        pickWrap.addView(r);
        Pick pk = new Pick();
        pk.product = p;
        pk.qty = qty;
        picks.add(pk);
    }
}
