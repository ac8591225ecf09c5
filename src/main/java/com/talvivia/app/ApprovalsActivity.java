/*
 * Lists pending approvals and lets the user approve or reject each one; it also supplies a pending
 * count for a badge. load fetches the pending list and builds one card per entry with rowView.
 * Each card's buttons call decide, which posts the decision and, on a 200, reloads the list so the
 * decided entry drops out. Every call goes through getWithCode or postWithCode and treats any code
 * other than 200 as failure.
 */
package com.talvivia.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** قائمة الموافقات المعلّقة مع قبول/رفض. endpoint: approvals.php. */
public class ApprovalsActivity extends BaseActivity {

    private LinearLayout listBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaffold(Lang.t(this, "approvals_title"), true, false);
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        load();
    }

    /** عدد آمن للشارة: يرجع 0 عند أي خطأ أو غياب المفتاح. */
    public interface CountCb { void onCount(int n); }
    /**
     * Reports 0 for a non-200 code, a missing body or a missing count key, so callers show no
     * badge instead of an error; every branch calls cb.
     */
    public static void pendingCount(Context c, CountCb cb) {
        ApiClient.getWithCode(c, "approvals.php?action=pending_count", (code, body, err, noInst) -> {
            if (code == 200 && body != null) cb.onCount(body.optInt("count", 0));
            else cb.onCount(0); // خطأ → لا شارة
        });
    }

    private void load() {
        listBox.removeAllViews();
        listBox.addView(Ui.tv(this, Lang.t(this, "v351_load"), 14, Ui.MUTED, false));
        ApiClient.getWithCode(this, "approvals.php?action=list&status=pending", (code, body, err, noInst) -> {
            listBox.removeAllViews();
            // A null error message shows an empty red line rather than the text "null".
            if (code != 200 || body == null) { listBox.addView(Ui.tv(this, err == null ? "" : err, 14, Ui.RED, false)); return; }
            // Accepts the list under "approvals" or "items", trying "approvals" first.
            JSONArray arr = body.optJSONArray("approvals"); if (arr == null) arr = body.optJSONArray("items");
            if (arr == null || arr.length() == 0) { listBox.addView(Ui.tv(this, Lang.t(this, "approvals_empty"), 14, Ui.MUTED, false)); return; }
            // Entries that are not JSON objects are skipped.
            for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) listBox.addView(rowView(o)); }
        });
    }

    /** تسمية مترجمة لنوع الاعتماد؛ النوع الخام لغير المعروف. */
    private String typeLabel(String type) {
        if (type == null) return "";
        switch (type) {
            case "refund":   return Lang.t(this, "approvals_type_refund");
            case "void":     return Lang.t(this, "approvals_type_void");
            case "discount": return Lang.t(this, "approvals_type_discount");
            // Unknown types show as they are; an empty type gives an empty label in front of "  ·
            // #".
            default:         return type;
        }
    }

    private View rowView(JSONObject o) {
        LinearLayout card = Ui.card(this);
        LinearLayout top = Ui.row(this);
        TextView head = Ui.tv(this, typeLabel(o.optString("type", "")) + "  ·  #" + o.optLong("ref_id", 0),
                14, Ui.INK, true);
        // Zero width with weight 1 makes the heading take the leftover space, which pushes the
        // amount to the end of the row.
        head.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(head);
        // The amount is shown only if the key exists; a value that isn't numeric shows as 0.
        if (o.has("amount")) top.addView(Ui.tv(this, Ui.money(o.optDouble("amount", 0)), 15, Ui.RED, true));
        card.addView(top);
        String reqBy = o.optString("requested_by_name", "");
        if (!reqBy.isEmpty() && !"null".equals(reqBy))
            card.addView(Ui.tv(this, Lang.t(this, "approvals_requested_by") + ": " + reqBy, 13, Ui.MUTED, false));
        String reason = o.optString("reason", "");
        if (!reason.isEmpty() && !"null".equals(reason))
            card.addView(Ui.tv(this, Lang.t(this, "approvals_reason") + ": " + reason, 13, Ui.MUTED, false));
        LinearLayout btns = Ui.row(this);
        Button apprBtn = Ui.btn(this, Lang.t(this, "approvals_approve"), true);
        // Both buttons read the id when tapped; a missing id sends 0.
        apprBtn.setOnClickListener(v -> decide(o.optLong("id", 0), "approved"));
        btns.addView(apprBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button rejBtn = Ui.btn(this, Lang.t(this, "approvals_reject"), false);
        rejBtn.setOnClickListener(v -> decide(o.optLong("id", 0), "rejected"));
        btns.addView(rejBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        card.addView(btns);
        card.setLayoutParams(Ui.matchWrap(4));
        return card;
    }

    private void decide(long id, String decision) {
        JSONObject b = new JSONObject();
        try { b.put("id", id); b.put("decision", decision); } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "saving"));
        ApiClient.postWithCode(this, "approvals.php?action=decide", b, (code, body, err, noInst) -> {
            hideProgress();
            // Only code 200 counts as success; the reload fetches pending items again, so the
            // decided row disappears.
            if (code == 200) { toastLong(Lang.t(this, "approvals_decided")); load(); }
            else toastLong(err == null ? "" : err);
        });
    }
}
