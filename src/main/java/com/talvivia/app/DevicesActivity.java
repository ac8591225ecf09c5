/*
 * Owner-only list of the devices signed in to the shop, from devices.php. Each row shows the
 * device name and when it was last seen, with a button that signs that device out; after a
 * successful sign-out the list is fetched again.
 */
package com.talvivia.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signed-in devices — list + sign out one (devices.php?action=list / action=logout). API-only. */
public class DevicesActivity extends BaseActivity {
    /**
     * The container that holds only the list, so load() can clear and refill it without touching
     * other views in body.
     */
    private LinearLayout listBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Non-owners leave before scaffold runs, so listBox stays null and load() is never reached
        // for them.
        if (!Prefs.isOwner(this)) { toastLong(Lang.t(this, "no_perm")); finish(); return; }
        scaffold("📱 " + Lang.t(this, "devices"), true, false);
        listBox = new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        body.addView(listBox);
        load();
    }

    private void load() {
        // A loading line shows until the reply arrives, and the callback clears it first on every
        // path.
        listBox.removeAllViews(); listBox.addView(Ui.tv(this, Lang.t(this, "loading"), 14f, Ui.MUTED, false));
        ApiClient.getWithCode(this, "devices.php?action=list", (code, d, err, stale) -> {
            listBox.removeAllViews();
            // Any code other than 200, or a missing payload, shows the error text in red; a null
            // error gives an empty line.
            if (code != 200 || d == null) { listBox.addView(Ui.tv(this, err == null ? "" : err, 14f, Ui.RED, false)); return; }
            JSONArray a = d.optJSONArray("items");
            // A missing "items" array and an empty one both show the empty-state text.
            if (a == null || a.length() == 0) { listBox.addView(Ui.tv(this, Lang.t(this, "devices_empty"), 14f, Ui.MUTED, false)); return; }
            for (int i = 0; i < a.length(); i++) {
                // Entries that are not objects are skipped, and the rest of the list still
                // renders.
                JSONObject o = a.optJSONObject(i); if (o == null) continue;
                LinearLayout c = Ui.card(this);
                c.addView(Ui.tv(this, o.optString("device_name", ""), 15f, Ui.INK, true));
                String seen = o.optString("last_seen", "");
                if (!seen.isEmpty()) c.addView(Ui.tv(this, Lang.t(this, "device_last_seen") + " " + seen, 13f, Ui.MUTED, false));
                Button out = Ui.btn(this, Lang.t(this, "device_sign_out"), false);
                // The lambda captures this row's object, so each button signs out its own device;
                // a missing id sends 0.
                out.setOnClickListener(v -> signOut(o.optLong("id", 0)));
                c.addView(out, Ui.matchWrap(4));
                c.setLayoutParams(Ui.matchWrap(4));
                listBox.addView(c);
            }
        });
    }

    private void signOut(long id) {
        JSONObject req = new JSONObject();
        // put declares JSONException, so the call is wrapped and any failure is ignored.
        try { req.put("id", id); } catch (Throwable ignored) {}
        showProgress(Lang.t(this, "saving"));
        ApiClient.postWithCode(this, "devices.php?action=logout", req, (code, d, err, stale) -> {
            hideProgress();
            // On failure the list is left as it was; only a 200 reply rebuilds every row through
            // load().
            if (code != 200) { toastLong(err == null ? "" : err); return; }
            toastLong(Lang.t(this, "device_signed_out"));
            load();
        });
    }
}
