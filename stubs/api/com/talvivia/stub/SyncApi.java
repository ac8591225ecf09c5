/*
 * API stand-in, offline sync: sync_push runs each queued op through the endpoint that its kind
 * names (sale_create, expense_save, product_save, ...), once per client_ref, and sync_pull hands
 * the catalog, customers, shop, settings and figures to the app's local cache.
 */
package com.talvivia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

final class SyncApi {
    private SyncApi() {}

    static void register(ApiStub s) {
        s.on("sync_push", r -> push(s, r));
        s.on("sync_pull", SyncApi::pull);
    }

    static JSONObject push(ApiStub s, ApiStub.Req r) throws Exception {
        JSONArray ops = r.body.optJSONArray("ops"), results = new JSONArray();
        Map<String, JSONObject> done = s.store.done;
        for (int i = 0; ops != null && i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            String ref = op.optString("client_ref");
            String key = r.shopId() + "/" + ref;
            JSONObject res = done.get(key);
            if (res == null) {
                res = runOp(s, r, op);
                // Only an applied op is remembered: a re-send gets the same answer, less the one-time
                // points note; a refused op may be retried once its cause is mended.
                if (res.optBoolean("ok")) {
                    JSONObject again = new JSONObject(res.toString());
                    if (again.optJSONObject("data") != null) again.getJSONObject("data").remove("points_note");
                    done.put(key, again);
                }
            }
            results.put(res);
        }
        SettingsApi.seen(r);
        return new JSONObject().put("results", results);
    }

    /** One op through its endpoint; a refused op answers ok:false with the endpoint's error. */
    static JSONObject runOp(ApiStub s, ApiStub.Req r, JSONObject op) throws Exception {
        JSONObject res = new JSONObject().put("client_ref", op.optString("client_ref"));
        ApiStub.Req sub = new ApiStub.Req("POST", r.host, op.optString("kind"), r.store);
        sub.session = r.session;
        sub.body = op.optJSONObject("payload") == null ? new JSONObject() : op.getJSONObject("payload");
        sub.body.put("client_ref", op.optString("client_ref"));
        try {
            Object out = s.call(sub);
            JSONObject data = out instanceof JSONObject ? (JSONObject) out : new JSONObject();
            long id = data.optLong("server_id", data.optLong("id", 0));
            return res.put("ok", true).put("server_id", id > 0 ? id : JSONObject.NULL).put("data", data);
        } catch (ApiStub.Fail f) {
            return res.put("ok", false).put("error", f.getMessage()).put("code", f.code);
        } catch (Exception e) {
            return res.put("ok", false).put("error", "server error: " + e).put("code", "SERVER_ERROR");
        }
    }

    static JSONObject pull(ApiStub.Req r) throws Exception {
        JSONArray products = new JSONArray();
        for (JSONObject p : r.store.rows(r.shopId(), "products")) {
            if (p.optBoolean("archived", false)) continue;
            JSONObject copy = new JSONObject(p.toString());
            JSONArray vs = new JSONArray();
            for (JSONObject v : r.store.rows(r.shopId(), "variants")) if (v.optLong("product_id") == p.optLong("id")) vs.put(v);
            products.put(copy.put("variants", vs));
        }
        JSONArray customers = new JSONArray();
        for (JSONObject c : r.store.rows(r.shopId(), "customers")) if (!c.optBoolean("archived", false)) customers.put(c);
        JSONObject shop = r.shop();
        JSONObject settings = ApiStub.copy(shop, new JSONObject(), "warranty_enabled", "sales_system", "tax_config",
                "points_config", "payment_methods", "restaurant", "modes", "print_footer", "kitchen_copy");
        if (!settings.has("print_footer")) settings.put("print_footer", CustomerApi.FOOTER_DEFAULT);
        SettingsApi.seen(r);
        return new JSONObject().put("products", products).put("customers", customers)
                .put("categories", shop.optJSONArray("categories") == null ? new JSONArray() : shop.getJSONArray("categories"))
                .put("shop", shop).put("settings", settings)
                .put("subscription", new JSONObject().put("ends_at", shop.optString("subscription_ends_at")))
                .put("stats", Figures.stats(r.store, r.shopId())).put("server_time", Store.now());
    }
}
