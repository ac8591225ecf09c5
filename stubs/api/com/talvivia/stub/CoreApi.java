/*
 * API stand-in, sign-in and home: login, registration, Google sign-in's web leg, profile, logout,
 * push tokens, bootstrap, shops, account deletion, subscription and the app-version policy.
 */
package com.talvivia.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import static com.talvivia.stub.ApiStub.PUBLIC;
import static com.talvivia.stub.ApiStub.owner;
import static com.talvivia.stub.ApiStub.UNPAID_OK;

final class CoreApi {
    static final String[] PERMISSIONS = ("sales purchases products ledger expenses reports kitchen reservations sales_ledger"
            + " charge refunds installments warranties suppliers cashbox quotations purchase_orders warehouses wallet"
            + " cash_counter approvals kitchen_analytics credit_notes sales_assistant").split(" ");
    static final String[] CATEGORIES = {"Grocery", "Pharmacy", "Restaurant", "Electronics", "Clothing", "Distribution"};

    private CoreApi() {}

    static void register(ApiStub s) {
        s.on("register_meta", PUBLIC, r -> new JSONObject().put("registration_open", true).put("trial_days", 0)
                .put("categories", new JSONArray(CATEGORIES)));
        s.on("register", PUBLIC, CoreApi::register);
        s.on("login", PUBLIC, CoreApi::login);
        s.on("google_status", PUBLIC, r -> new JSONObject().put("configured", true));
        s.on("start", PUBLIC, CoreApi::googleStart);
        s.on("profile", UNPAID_OK, CoreApi::profile);
        s.on("logout", UNPAID_OK, r -> { r.store.endSession(r.session.token); return null; });
        s.on("push_token", PUBLIC, CoreApi::pushToken);
        s.on("bootstrap", UNPAID_OK, CoreApi::bootstrap);
        s.on("shops", UNPAID_OK, CoreApi::shops);
        s.on("shop_switch", UNPAID_OK, CoreApi::shopSwitch);
        s.on("shop_create", UNPAID_OK, CoreApi::shopCreate);
        s.on("account_delete", UNPAID_OK, CoreApi::accountDelete);
        s.on("subscription", UNPAID_OK, CoreApi::subscription);
        s.on("subscription_request", UNPAID_OK, CoreApi::subscriptionRequest);
        s.on("gateway_start", UNPAID_OK, r -> {
            owner(r);
            throw new ApiStub.Fail(503, "payment gateway not available", "GATEWAY_OFF");
        });
        s.on("app_version", PUBLIC, r -> r.store.config);
    }

    static JSONObject register(ApiStub.Req r) throws Exception {
        String name = r.str("name").trim(), mobile = r.str("mobile").trim(), pin = r.str("pin");
        if (name.isEmpty() || mobile.isEmpty()) throw new ApiStub.Fail("name and mobile are required");
        if (pin.length() < 4 || !pin.equals(r.str("pin_confirm"))) throw new ApiStub.Fail("PIN must be 4+ characters and match");
        if (r.str("category").isEmpty()) throw new ApiStub.Fail("category is required");
        mobileFree(r.store, mobile);
        long userId = r.store.nextId();
        JSONObject user = new JSONObject().put("id", userId).put("name", name).put("mobile", mobile).put("pin", pin)
                .put("role", "owner").put("permissions", new JSONArray(PERMISSIONS));
        r.store.users.put(userId, user);
        JSONObject shop = newShop(r.store, userId, name, mobile, r.str("address"), r.str("category"));
        return signIn(r, user, shop).put("subscription_ends_at", shop.getString("subscription_ends_at"));
    }

    /** 409 when an account already signs in with this mobile number (owners and staff alike). */
    static void mobileFree(Store st, String mobile) throws ApiStub.Fail {
        for (JSONObject u : st.users())
            if (mobile.equals(u.optString("mobile"))) throw new ApiStub.Fail(409, "mobile already registered", "DUPLICATE");
    }

    /** A new shop is unpaid: no trial, its subscription ended the day before it was created. */
    static JSONObject newShop(Store st, long ownerId, String name, String mobile, String address, String category) throws Exception {
        long id = st.nextId();
        JSONObject shop = new JSONObject().put("id", id).put("owner_id", ownerId).put("name", name).put("mobile", mobile)
                .put("address", address).put("category", category).put("logo_url", "").put("installment_enabled", true)
                .put("status", "active").put("created_at", Store.now())
                .put("subscription_ends_at", LocalDate.now().minusDays(1).toString())
                .put("payment_methods", new JSONArray().put("নগদ").put("বিকাশ"))
                .put("tax_config", new JSONObject().put("enabled", false).put("mode", "percent").put("value", 0))
                .put("points_config", new JSONObject().put("enabled", false))
                .put("restaurant", new JSONObject().put("enabled", "Restaurant".equals(category)).put("tables", new JSONArray()).put("menu_url", ""))
                .put("modes", new JSONObject().put("distribution", false).put("parking", false).put("hospital", false)
                        .put("park", false).put("bus", false))
                .put("sales_system", "each").put("warranty_enabled", false)
                .put("categories", new JSONArray()).put("app_menu", new JSONObject().put("hidden", new JSONArray()).put("custom", new JSONArray()))
                .put("live_chat_url", "").put("support_contact", "");
        st.shops.put(id, shop);
        return shop;
    }

    static JSONObject session(Store st, JSONObject user, JSONObject shop) throws Exception {
        Store.Session s = st.newSession(user.getLong("id"), shop.getLong("id"));
        return new JSONObject().put("token", s.token).put("user", publicUser(user)).put("shop", shop);
    }

    /** A sign-in through the app (login, register, switching or creating a shop): the new session keeps its device name. */
    static JSONObject signIn(ApiStub.Req r, JSONObject user, JSONObject shop) throws Exception {
        JSONObject out = session(r.store, user, shop);
        SettingsApi.noteDevice(r, out.getString("token"));
        return out;
    }

    static JSONObject publicUser(JSONObject u) throws Exception {
        return ApiStub.copyAllBut(u, new JSONObject(), "pin");
    }

    static JSONObject checkPin(Store st, String identifier, String pin) throws Exception {
        for (JSONObject u : st.users()) {
            if (identifier.equals(u.optString("mobile")) || identifier.equalsIgnoreCase(u.optString("name"))) {
                if (!pin.equals(u.optString("pin"))) throw new ApiStub.Fail(400, "wrong PIN", "WRONG_PIN");
                return u;
            }
        }
        throw new ApiStub.Fail(404, "no account for " + identifier, "NOT_FOUND");
    }

    static JSONObject login(ApiStub.Req r) throws Exception {
        JSONObject u = checkPin(r.store, r.str("identifier").trim(), r.str("pin"));
        if (!u.optBoolean("is_active", true)) throw new ApiStub.Fail(403, "this account is deactivated", "ACCOUNT_INACTIVE");
        return signIn(r, u, r.store.shop(u.optLong("shop_id") > 0 ? u.optLong("shop_id") : firstShopOf(r.store, u)));
    }

    private static long firstShopOf(Store st, JSONObject u) {
        long best = 0;
        for (JSONObject s : st.shops.values())
            if (s.optLong("owner_id") == u.optLong("id") && (best == 0 || s.optLong("id") < best)) best = s.optLong("id");
        return best;
    }

    /**
     * Google sign-in's web leg, standing in for the consent page: the account named by identifier
     * and PIN is signed in and the browser is sent back to talvivia://oauth with a new token.
     */
    static Object googleStart(ApiStub.Req r) throws Exception {
        String state = URLEncoder.encode(r.str("app_state"), "UTF-8");
        try {
            JSONObject u = checkPin(r.store, r.str("identifier"), r.str("pin"));
            String token = session(r.store, u, r.store.shop(firstShopOf(r.store, u))).getString("token");
            return ApiStub.Raw.redirect("talvivia://oauth?token=" + token + "&state=" + state);
        } catch (ApiStub.Fail f) {
            return ApiStub.Raw.redirect("talvivia://oauth?error=access_denied&state=" + state);
        }
    }

    /** The signed-in user and shop, with the shop's print settings (saved by print_settings_save). */
    static JSONObject profile(ApiStub.Req r) throws Exception {
        JSONObject shop = r.shop();
        JSONObject settings = new JSONObject().put("print_footer", shop.optString("print_footer", ""))
                .put("kitchen_copy", shop.optInt("kitchen_copy", 0))
                .put("receipt_format", shop.optString("receipt_format", "thermal"))
                .put("receipt_template", shop.optInt("receipt_template", 1))
                .put("warranty_enabled", shop.optBoolean("warranty_enabled", false));
        return new JSONObject().put("user", publicUser(r.user())).put("shop", shop).put("settings", settings);
    }

    static JSONObject pushToken(ApiStub.Req r) throws Exception {
        List<JSONObject> tokens = r.store.rows(0, "push_tokens");
        tokens.removeIf(t -> t.optString("token").equals(r.str("token")));
        if (!"delete".equals(r.str("action"))) {
            if (r.session == null) throw new ApiStub.Fail(401, "session expired", "UNAUTHORIZED");
            r.store.insert(0, "push_tokens", new JSONObject().put("token", r.str("token"))
                    .put("device", r.str("device")).put("user_id", r.session.userId));
        }
        return null;
    }

    static JSONObject bootstrap(ApiStub.Req r) throws Exception {
        JSONObject shop = r.shop();
        JSONObject d = new JSONObject()
                .put("shop", shop).put("user", publicUser(r.user()))
                .put("subscription_ends_at", shop.optString("subscription_ends_at"))
                .put("subscription_expired", r.store.isPaid(r.shopId()) ? 0 : 1)
                .put("ads", new JSONArray())
                .put("notifications_unread", unread(r))
                .put("alerts", SettingsApi.openAlerts(r.store, r.shopId()))
                .put("is_demo", shop.optBoolean("is_demo", false))
                .put("demo_mode", shop.optString("demo_mode", ""))
                .put("locked_mode", shop.optString("locked_mode", ""))
                .put("stats", Figures.stats(r.store, r.shopId()))
                .put("categories", categories(r));
        ApiStub.copy(shop, d, "live_chat_url", "support_contact", "app_menu", "payment_methods", "tax_config",
                "points_config", "restaurant", "modes", "sales_system", "warranty_enabled");
        return d;
    }

    /** The shop's own category list, then the categories of its live products. */
    static JSONArray categories(ApiStub.Req r) {
        List<String> seen = new ArrayList<>();
        JSONArray own = r.shop().optJSONArray("categories");
        for (int i = 0; own != null && i < own.length(); i++) if (!seen.contains(own.optString(i))) seen.add(own.optString(i));
        for (JSONObject p : r.store.rows(r.shopId(), "products")) {
            String c = p.optString("category", "");
            if (!c.isEmpty() && !p.optBoolean("archived", false) && !seen.contains(c)) seen.add(c);
        }
        return new JSONArray(seen);
    }

    static int unread(ApiStub.Req r) {
        int n = 0;
        for (JSONObject x : r.store.rows(r.shopId(), "notifications")) if (!x.optBoolean("read", false)) n++;
        return n;
    }

    static JSONObject shops(ApiStub.Req r) throws Exception {
        owner(r);
        JSONArray list = new JSONArray();
        for (JSONObject s : r.store.shops.values()) {
            if (s.optLong("owner_id") != r.session.userId) continue;
            list.put(new JSONObject().put("id", s.getLong("id")).put("name", s.optString("name"))
                    .put("mobile", s.optString("mobile")).put("address", s.optString("address"))
                    .put("category", s.optString("category")).put("status", s.optString("status"))
                    .put("current", s.getLong("id") == r.shopId()).put("days_left", daysLeft(s))
                    .put("plan_name", s.optString("plan_name", "")).put("kind", s.optString("category")));
        }
        Integer limit = shopLimit(r);
        return new JSONObject().put("shop_count", list.length()).put("shop_limit", limit == null ? JSONObject.NULL : limit)
                .put("shops", list);
    }

    /** Whole days from today to the shop's subscription end (0 once it has passed). */
    static long daysLeft(JSONObject shop) throws Exception {
        return Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(shop.getString("subscription_ends_at"))));
    }

    static int shopCount(ApiStub.Req r) {
        int n = 0;
        for (JSONObject s : r.store.shops.values()) if (s.optLong("owner_id") == r.session.userId) n++;
        return n;
    }

    /** The most shops the owner's plans allow (max_shops of the plans their shops are on); null = no plan, no limit. */
    static Integer shopLimit(ApiStub.Req r) throws Exception {
        Integer limit = null;
        for (JSONObject s : r.store.shops.values()) {
            if (s.optLong("owner_id") != r.session.userId) continue;
            for (int i = 0; i < PLANS.length(); i++) {
                JSONObject p = PLANS.getJSONObject(i);
                if (p.getString("name").equals(s.optString("plan_name")) && (limit == null || p.getInt("max_shops") > limit))
                    limit = p.getInt("max_shops");
            }
        }
        return limit;
    }

    static JSONObject shopSwitch(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject shop = r.store.shop(r.num("shop_id"));
        if (shop == null || shop.optLong("owner_id") != r.session.userId) throw new ApiStub.Fail(404, "shop not found", "NOT_FOUND");
        if (!"active".equals(shop.optString("status"))) throw new ApiStub.Fail(403, "shop paused", "SHOP_PAUSED");
        return signIn(r, r.user(), shop);
    }

    static JSONObject shopCreate(ApiStub.Req r) throws Exception {
        owner(r);
        if (r.str("name").trim().isEmpty() || r.str("mobile").trim().isEmpty() || r.str("category").trim().isEmpty())
            throw new ApiStub.Fail("name, mobile and category are required");
        Integer limit = shopLimit(r);
        if (limit != null && shopCount(r) >= limit) throw new ApiStub.Fail(409, "shop limit reached", "SHOP_LIMIT");
        JSONObject shop = newShop(r.store, r.session.userId, r.str("name").trim(), r.str("mobile").trim(), r.str("address").trim(),
                r.str("category").trim());
        return signIn(r, r.user(), shop);
    }

    static JSONObject accountDelete(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject u = r.user();
        String action = r.str("action");
        if ("request".equals(action)) {
            if (!u.optString("pin").equals(r.str("pin"))) throw new ApiStub.Fail(422, "wrong PIN", "WRONG_PIN");
            u.put("delete_requested_at", Store.now());
        } else if ("cancel".equals(action)) {
            u.remove("delete_requested_at");
        }
        boolean pending = u.has("delete_requested_at");
        JSONObject d = new JSONObject().put("pending", pending).put("requested_at", pending ? u.get("delete_requested_at") : "");
        if (!"status".equals(action)) d.put("message", pending ? "deletion requested" : "deletion cancelled");
        return d;
    }

    static final JSONArray PLANS = new JSONArray();
    static {
        try {
            PLANS.put(new JSONObject().put("id", 1).put("name", "Monthly").put("price", 500).put("days", 30).put("max_shops", 1)
                    .put("description", "One shop").put("payment_number", "").put("payment_method", ""));
            PLANS.put(new JSONObject().put("id", 2).put("name", "Yearly").put("price", 5000).put("days", 365).put("max_shops", 3)
                    .put("description", "Up to three shops").put("payment_number", "").put("payment_method", ""));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static JSONObject subscription(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject shop = r.shop();
        String ends = shop.getString("subscription_ends_at");
        JSONObject current = new JSONObject().put("status", r.store.isPaid(r.shopId()) ? "active" : "expired")
                .put("plan_name", shop.optString("plan_name", "")).put("starts_at", shop.optString("created_at").substring(0, 10))
                .put("expires_at", ends).put("price", 0).put("days", 0).put("days_left", daysLeft(shop));
        JSONArray plans = new JSONArray();
        for (int i = 0; i < PLANS.length(); i++) {
            JSONObject p = new JSONObject(PLANS.getJSONObject(i).toString());
            plans.put(p.put("is_current", p.getString("name").equals(shop.optString("plan_name"))));
        }
        JSONObject d = new JSONObject().put("current", current).put("shop_count", shopCount(r));
        // The app shows the usage row only when the key exists, so an unlimited owner gets none.
        Integer limit = shopLimit(r);
        if (limit != null) d.put("shop_limit", limit);
        // Where the platform takes payment: its operator's newest "payout" row (platform-wide, shop 0), else none set.
        List<JSONObject> payout = r.store.rows(0, "payout");
        JSONObject pay = payout.isEmpty() ? new JSONObject() : payout.get(payout.size() - 1);
        return d.put("payment_number", Figures.str(pay, "payment_number")).put("payment_method", Figures.str(pay, "payment_method"))
                .put("gateway", new JSONObject().put("bkash", false).put("nagad", false))
                .put("plans", plans).put("requests", Store.array(r.store.rows(r.shopId(), "subscription_requests")))
                .put("history", Store.array(r.store.rows(r.shopId(), "subscription_history")));
    }

    /** Stores the payment request as pending; the stand-in never approves one. */
    static JSONObject subscriptionRequest(ApiStub.Req r) throws Exception {
        owner(r);
        JSONObject plan = null;
        for (int i = 0; i < PLANS.length(); i++) if (PLANS.getJSONObject(i).getLong("id") == r.num("plan_id")) plan = PLANS.getJSONObject(i);
        if (plan == null) throw new ApiStub.Fail(404, "plan not found", "NOT_FOUND");
        if (r.str("payment_number").isEmpty() || r.str("transaction_id").isEmpty()) throw new ApiStub.Fail("payment number and TrxID are required");
        r.store.insert(r.shopId(), "subscription_requests", new JSONObject().put("plan_id", plan.getLong("id"))
                .put("plan_name", plan.getString("name")).put("payment_number", r.str("payment_number"))
                .put("transaction_id", r.str("transaction_id")).put("status", "pending"));
        return null;
    }
}
