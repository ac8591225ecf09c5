/*
 * Keeps every device-side setting and cached server value the app uses in one private
 * SharedPreferences file: the server link and tokens, printer and receipt layout, the login
 * session, owner-configured sales features, restaurant and kitchen state, and per-user screen
 * choices. Getters read through prefs() and normalize what they find, returning a fixed default
 * when a key is missing, blank, out of range or holds unparseable JSON, so most of them never
 * return null. Setters clamp or normalize the same way and commit with apply(). Tokens pass
 * through TokenVault, and a plaintext token left in storage is moved into an encrypted key the
 * first time it is read. Several keys are built from the cached shop and user ids, so they depend
 * on saveLoginSession having stored those objects and must be read or cleared before clearSession
 * removes them.
 */
package com.talvivia.app;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    /**
     * Name of the single private preferences file that prefs() opens for every key here; renaming
     * it would leave all previously saved settings, tokens and caches unread.
     */
    private static final String NAME = "talvivia";

    /**
     * Fallback that getUrl returns when no URL was ever saved or the saved one is blank, for
     * example after saveBridge was passed a null URL.
     */
    public static final String DEFAULT_URL = "https://server.example";

    private static final String KEY_URL = "server_url";
    private static final String KEY_TOKEN = "token";
    /**
     * Encrypted bridge token written by saveBridge and by the migration in getToken; whenever it
     * holds a non-empty value, getToken reads only this key and ignores KEY_TOKEN.
     */
    private static final String KEY_TOKEN_ENC = "bridge_token_enc";
    private static final String KEY_SHOP_NAME = "shop_name";
    private static final String KEY_PRINTER_TYPE = "printer_type";
    private static final String KEY_PRINTER_ADDR = "printer_address";
    private static final String KEY_PRINTER_NAME = "printer_name";
    private static final String KEY_LANG = "app_lang";

    /**
     * Printer type values stored under KEY_PRINTER_TYPE; getPrinterLabel recognises three of them
     * and returns an empty label for TYPE_NONE or any other stored text.
     */
    public static final String TYPE_BT = "bt";
    public static final String TYPE_SUNMI = "sunmi";
    public static final String TYPE_AUTO = "auto";
    public static final String TYPE_NONE = "";

    private Prefs() {
    }

    public static String getUrl(Context context) {
        // A missing key yields DEFAULT_URL directly, while a key saved as empty or whitespace is
        // caught by the blank check below and also yields DEFAULT_URL.
        String raw = prefs(context).getString(KEY_URL, DEFAULT_URL);
        if (raw == null || raw.trim().isEmpty()) {
            return DEFAULT_URL;
        }
        String url = raw.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String getToken(Context context) {
        // The encrypted key wins whenever it is non-empty, even if an old plaintext value is still
        // stored.
        String enc = prefs(context).getString(KEY_TOKEN_ENC, "");
        if (enc != null && !enc.isEmpty()) {
            // A value TokenVault cannot decrypt comes back as an empty token; this branch never
            // falls through to the plaintext key.
            String dec = TokenVault.decrypt(enc);
            return dec == null ? "" : dec.trim();
        }
        // Migrate a plaintext token into the vault, then remove it.
        String legacy = prefs(context).getString(KEY_TOKEN, "");
        if (legacy != null && !legacy.isEmpty()) {
            // Plaintext from older storage is trimmed, encrypted into KEY_TOKEN_ENC and removed in
            // one editor commit, so the next call takes the encrypted path above; while the vault
            // fails, the plaintext stays.
            String token = legacy.trim();
            String vaulted = TokenVault.encrypt(token);
            android.content.SharedPreferences.Editor ed = prefs(context).edit();
            // The plaintext copy goes only once the vault holds the token.
            if (vaulted != null) {
                ed.putString(KEY_TOKEN_ENC, vaulted).remove(KEY_TOKEN).apply();
            }
            return token;
        }
        return "";
    }

    public static void saveBridge(Context context, String serverUrl, String token) {
        // Null and whitespace-only tokens become empty, which selects the clearing branch below.
        String t = token == null ? "" : token.trim();
        android.content.SharedPreferences.Editor ed = prefs(context).edit()
                .putString(KEY_URL, serverUrl == null ? "" : serverUrl.trim());
        // Encryption is attempted only for a non-empty token; a null result means the vault could
        // not encrypt, and it selects the plaintext fallback.
        String vaulted = t.isEmpty() ? null : TokenVault.encrypt(t);
        if (vaulted != null) {
            // Each branch removes the other stored form. Dropping the plaintext stops getToken
            // from migrating an old token if the encrypted value is later cleared. Dropping the
            // encrypted key in the fallback matters because getToken checks it first and would
            // keep returning the previous token.
            ed.putString(KEY_TOKEN_ENC, vaulted).remove(KEY_TOKEN);
        } else if (!t.isEmpty()) {
            // Vault unavailable: keep the plaintext token rather than lose it.
            ed.putString(KEY_TOKEN, t).remove(KEY_TOKEN_ENC);
        } else {
            // An empty token wipes both stored forms, so getToken then returns an empty string.
            ed.remove(KEY_TOKEN).remove(KEY_TOKEN_ENC);
        }
        // The URL and token changes go out together in one apply(), which updates memory at once
        // and writes to disk in the background.
        ed.apply();
    }

    public static String getShopName(Context context) {
        String v = prefs(context).getString(KEY_SHOP_NAME, "");
        return v == null ? "" : v;
    }

    public static void saveShopName(Context context, String name) {
        prefs(context).edit().putString(KEY_SHOP_NAME, name == null ? "" : name.trim()).apply();
    }

    public static String getPrinterType(Context context) {
        String v = prefs(context).getString(KEY_PRINTER_TYPE, TYPE_NONE);
        return v == null ? TYPE_NONE : v;
    }

    public static String getPrinterAddress(Context context) {
        String v = prefs(context).getString(KEY_PRINTER_ADDR, "");
        return v == null ? "" : v;
    }

    public static String getPrinterName(Context context) {
        String v = prefs(context).getString(KEY_PRINTER_NAME, "");
        return v == null ? "" : v;
    }

    public static String getPrinterLabel(Context context) {
        // Labels by stored type: the built-in printer type gets a fixed English name, auto gets a
        // translated label through Lang.t, Bluetooth shows the saved device, and anything else
        // gives an empty string.
        String type = getPrinterType(context);
        if (TYPE_SUNMI.equals(type)) {
            return "Sunmi Inner Printer";
        }
        if (TYPE_AUTO.equals(type)) {
            return Lang.t(context, "ax_a834e960");
        }
        if (TYPE_BT.equals(type)) {
            String name = getPrinterName(context);
            // A Bluetooth printer saved without a name falls back to its address, so the label is
            // empty only when both were saved empty.
            return name.isEmpty() ? getPrinterAddress(context) : name;
        }
        return "";
    }

    public static void savePrinter(Context context, String type, String address, String name) {
        // Nulls are stored as empty strings, and the type is saved without checking it against the
        // TYPE constants, so getPrinterLabel is where an unknown type turns into an empty label.
        prefs(context).edit()
                .putString(KEY_PRINTER_TYPE, type == null ? TYPE_NONE : type)
                .putString(KEY_PRINTER_ADDR, address == null ? "" : address)
                .putString(KEY_PRINTER_NAME, name == null ? "" : name)
                .apply();
    }

    /* ---------- Paper width ---------- */
    public static final int PAPER_80 = 576;
    /**
     * Dot widths used by getPaperWidth; only these two values are ever returned or stored.
     */
    public static final int PAPER_58 = 384;

    private static final String KEY_PAPER = "paper_width";

    /** Printable width in px: 576 for 80mm, 384 for 58mm. */
    public static int getPaperWidth(Context context) {
        int v = prefs(context).getInt(KEY_PAPER, PAPER_58);
        // Any stored width other than PAPER_80 collapses to PAPER_58: a stored 500 reads back as
        // 384, and a missing key also gives 384.
        return v == PAPER_80 ? PAPER_80 : PAPER_58;
    }

    public static void setPaperWidth(Context context, int widthPx) {
        // Normalized the same way on write, so setPaperWidth(ctx, 576) stores 576 while 600 stores
        // 384.
        prefs(context).edit().putInt(KEY_PAPER, widthPx == PAPER_80 ? PAPER_80 : PAPER_58).apply();
    }

    public static String getPaperLabel(Context context) {
        // Picks one of two Lang keys by the normalized width, so the label always matches what
        // getPaperWidth reports.
        return Lang.t(context, getPaperWidth(context) == PAPER_80 ? "ax_a4fc63cd" : "ax_833c754e");
    }

    /* ---------- Font size (S/M/L/custom) ---------- */
    private static final String KEY_TEXT_MODE = "print_text_mode";
    private static final String KEY_TEXT_CUSTOM = "print_text_custom_px";
    /**
     * Medium item-text size in px on the 384px reference, the divisor in getTextScaleFactor, and
     * the default for a custom size that was never set.
     */
    public static final int TEXT_BASE_PX = 27;
    public static final String TEXT_SMALL = "S";
    public static final String TEXT_MEDIUM = "M";
    public static final String TEXT_LARGE = "L";
    public static final String TEXT_CUSTOM = "C";
    /** Custom size range (px at the 384px/58mm reference) for the slider. */
    public static final int TEXT_CUSTOM_MIN = 20;
    /**
     * Both bounds are applied on read and on write, so the custom size always stays within 20..40.
     */
    public static final int TEXT_CUSTOM_MAX = 40;

    /** Saved text size mode (S/M/L/C); M when unset or unknown. */
    public static String getTextSizeMode(Context context) {
        String v = prefs(context).getString(KEY_TEXT_MODE, TEXT_MEDIUM);
        // Unknown or missing values read as TEXT_MEDIUM, so a stored "XL" reads back as M; a
        // stored M also ends up here.
        return TEXT_SMALL.equals(v) || TEXT_LARGE.equals(v) || TEXT_CUSTOM.equals(v)
                ? v : TEXT_MEDIUM;
    }

    public static void setTextSizeMode(Context context, String mode) {
        // The mode is written without validation apart from null becoming M; getTextSizeMode does
        // the normalizing when the value is read back.
        prefs(context).edit()
                .putString(KEY_TEXT_MODE, mode == null ? TEXT_MEDIUM : mode)
                .apply();
    }

    /** Owner-dragged custom item-text size, clamped to the supported range. */
    public static int getTextCustomPx(Context context) {
        int v = prefs(context).getInt(KEY_TEXT_CUSTOM, TEXT_BASE_PX);
        // Clamped on read as well as write: 50 becomes 40 and 10 becomes 20, while an unset key
        // gives TEXT_BASE_PX, 27.
        return Math.max(TEXT_CUSTOM_MIN, Math.min(TEXT_CUSTOM_MAX, v));
    }

    public static void setTextCustomPx(Context context, int px) {
        prefs(context).edit().putInt(KEY_TEXT_CUSTOM,
                Math.max(TEXT_CUSTOM_MIN, Math.min(TEXT_CUSTOM_MAX, px))).apply();
    }

    /** Item text size in px on a 384px (58mm) reference printer. */
    public static int getItemTextPx384(Context context) {
        // The mode is normalized first, so the default branch covers M as well as any unknown
        // value.
        switch (getTextSizeMode(context)) {
            case TEXT_SMALL:
                // 27 × 0.85 = 22.95, which Math.round turns into 23px for S.
                return Math.round(TEXT_BASE_PX * 0.85f);
            case TEXT_LARGE:
                // 27 × 1.25 = 33.75, which rounds to 34px for L.
                return Math.round(TEXT_BASE_PX * 1.25f);
            case TEXT_CUSTOM: {
                // Custom mode returns the clamped slider value directly, with no scaling.
                return getTextCustomPx(context);
            }
            default:
                return TEXT_BASE_PX;
        }
    }

    /** Item text size relative to TEXT_BASE_PX (matches getItemTextPx384). */
    public static float getTextScaleFactor(Context context) {
        // Dividing by a float keeps the fraction: S gives 23/27 ≈ 0.852, M gives 1.0 and L gives
        // 34/27 ≈ 1.259.
        return getItemTextPx384(context) / (float) TEXT_BASE_PX;
    }

    public static String getTextSizeLabel(Context context) {
        String mode = getTextSizeMode(context);
        // S and L have their own Lang keys; C and M share one call that picks between two keys, so
        // any other mode is labelled as medium.
        String name = TEXT_SMALL.equals(mode)
                ? Lang.t(context, "ax_7f5c3e1f")
                : TEXT_LARGE.equals(mode)
                ? Lang.t(context, "ax_841938af")
                : Lang.t(context, TEXT_CUSTOM.equals(mode) ? "ax_2a6b7a24" : "ax_71cdc373");
        // Appends the effective size, such as the translated S name followed by " (23px)", or the
        // current slider value in custom mode.
        return name + " (" + getItemTextPx384(context) + "px)";
    }

    /* ---------- Print copies / auto print / auto cut ---------- */
    private static final String KEY_COPIES = "print_copies";
    private static final String KEY_AUTO_PRINT = "print_auto";
    private static final String KEY_AUTO_CUT = "print_auto_cut";
    private static final String KEY_DRAWER_ENABLED = "drawer_enabled";
    private static final String KEY_DRAWER_AUTO = "drawer_auto";

    /** Whether the cash drawer is enabled. Default off. */
    public static boolean isDrawerEnabled(Context context) {
        // The drawer is off until enabled, but isDrawerAuto below defaults to true, so once the
        // drawer is enabled the auto flag reads true unless it was switched off.
        return prefs(context).getBoolean(KEY_DRAWER_ENABLED, false);
    }

    public static void setDrawerEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_DRAWER_ENABLED, enabled).apply();
    }

    public static boolean isDrawerAuto(Context context) {
        return prefs(context).getBoolean(KEY_DRAWER_AUTO, true);
    }

    public static void setDrawerAuto(Context context, boolean auto) {
        prefs(context).edit().putBoolean(KEY_DRAWER_AUTO, auto).apply();
    }

    /* Owner Google session state, stored on this device. */
    private static final String KEY_GOOGLE_APP_STATE = "google_app_state";

    public static void saveGoogleAppState(Context context, String appState) {
        // The state string is stored as given, with null becoming empty; clearGoogleAppState
        // removes the key, and clearSession does not touch it.
        prefs(context).edit().putString(KEY_GOOGLE_APP_STATE, appState == null ? "" : appState).apply();
    }

    public static String getGoogleAppState(Context context) {
        String v = prefs(context).getString(KEY_GOOGLE_APP_STATE, "");
        return v == null ? "" : v;
    }

    public static void clearGoogleAppState(Context context) {
        prefs(context).edit().remove(KEY_GOOGLE_APP_STATE).apply();
    }

    /** Clamped to 1..3 copies. */
    public static int getPrintCopies(Context context) {
        int v = prefs(context).getInt(KEY_COPIES, 1);
        // A missing key gives 1, and out-of-range values are pulled into 1..3, so 0 reads as 1 and
        // 5 reads as 3.
        return Math.max(1, Math.min(3, v));
    }

    public static void setPrintCopies(Context context, int copies) {
        // Clamped before storing too, so setPrintCopies(ctx, 10) saves 3.
        prefs(context).edit().putInt(KEY_COPIES, Math.max(1, Math.min(3, copies))).apply();
    }

    /** When on, a finished sale prints its receipt automatically. Default off. */
    public static boolean isAutoPrint(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_PRINT, false);
    }

    public static void setAutoPrint(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_AUTO_PRINT, on).apply();
    }

    /** Auto-cut after each receipt. Defaults to on. */
    public static boolean isAutoCut(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_CUT, true);
    }

    public static void setAutoCut(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_AUTO_CUT, on).apply();
    }

    /* ===== Secure token (v3) ===== */
    private static final String KEY_API_TOKEN = "api_token_v3";
    /**
     * Encrypted login token; getApiToken prefers it over the plaintext key api_token_v3 whenever
     * it is non-empty.
     */
    private static final String KEY_API_TOKEN_ENC = "api_token_enc";
    private static final String KEY_USER_JSON = "api_user_json";
    private static final String KEY_SHOP_JSON = "api_shop_json";

    public static String getApiToken(Context context) {
        // Same read-and-migrate flow as getToken but over the login-token keys: the encrypted
        // value first, then a one-time move of the plaintext value into the vault.
        String enc = prefs(context).getString(KEY_API_TOKEN_ENC, "");
        if (enc != null && !enc.isEmpty()) {
            // An undecryptable value yields an empty token, which isLoggedIn treats as logged out.
            String dec = TokenVault.decrypt(enc);
            return dec == null ? "" : dec.trim();
        }
        // Auto-migrate the pre-encryption token in place.
        String legacy = prefs(context).getString(KEY_API_TOKEN, "");
        if (legacy != null && !legacy.isEmpty()) {
            String token = legacy.trim();
            String vaulted = TokenVault.encrypt(token);
            android.content.SharedPreferences.Editor ed = prefs(context).edit();
            // The plaintext copy goes only once the vault holds the token.
            if (vaulted != null) {
                ed.putString(KEY_API_TOKEN_ENC, vaulted).remove(KEY_API_TOKEN).apply();
            }
            return token;
        }
        return "";
    }


    public static boolean isLoggedIn(Context context) {
        // Decrypts on every call through getApiToken, so a token the vault can no longer read
        // counts as not logged in.
        return !getApiToken(context).isEmpty();
    }

    public static void saveLoginSession(Context context, String token, org.json.JSONObject user, org.json.JSONObject shop) {
        // The trimmed token goes through the same three-way store as saveBridge: encrypted when
        // possible, plaintext if the vault fails, and both keys removed when it is empty.
        String t = token == null ? "" : token.trim();
        android.content.SharedPreferences.Editor ed = prefs(context).edit();

        String vaulted = t.isEmpty() ? null : TokenVault.encrypt(t);
        if (vaulted != null) {
            // In each branch the other form is removed, so getApiToken never reads a stale token
            // from the key it checks first.
            ed.putString(KEY_API_TOKEN_ENC, vaulted).remove(KEY_API_TOKEN);
        } else if (!t.isEmpty()) {
            // Vault unavailable: keep the plaintext token rather than lose it.
            ed.putString(KEY_API_TOKEN, t).remove(KEY_API_TOKEN_ENC);
        } else {
            // An empty token removes both keys, so isLoggedIn becomes false once this editor is
            // applied.
            ed.remove(KEY_API_TOKEN).remove(KEY_API_TOKEN_ENC);
        }

        // Cache the user/shop payloads as-is.
        ed.putString(KEY_USER_JSON, user == null ? "" : user.toString());
        // A null user or shop is stored as an empty string, which getUser and getShop read back as
        // an empty JSONObject; a null user therefore gives role "" and no permissions.
        ed.putString(KEY_SHOP_JSON, shop == null ? "" : shop.toString());

        // Keep the existing shop-name plumbing in sync.
        if (shop != null) {
            // The shop name is copied from the shop's "name" field, or empty when that field is
            // absent, so getShopName agrees with the cached shop; a null shop leaves the old name
            // in place.
            ed.putString(KEY_SHOP_NAME, shop.optString("name", ""));
        }
        // Logging in clears the demo and locked modes.
        ed.remove(KEY_DEMO_MODE).remove(KEY_LOCKED_MODE);
        // Demo and locked modes are cleared in the same commit as the new token, while is_demo and
        // demo_category are left as they were.
        ed.apply();
    }

    public static void saveUserJson(Context context, org.json.JSONObject user) {
        // A null user is ignored and the cached user is kept, unlike saveLoginSession, which
        // stores an empty string for a null user.
        if (user == null) return;
        prefs(context).edit().putString(KEY_USER_JSON, user.toString()).apply();
    }

    public static void saveShopJson(Context context, org.json.JSONObject shop) {
        if (shop == null) return;
        // Writes the shop JSON and its name in one commit, as saveLoginSession does, so the two
        // agree after this apply.
        prefs(context).edit()
                .putString(KEY_SHOP_JSON, shop.toString())
                .putString(KEY_SHOP_NAME, shop.optString("name", ""))
                .apply();
    }

    public static org.json.JSONObject getUser(Context context) {
        try {
            String raw = prefs(context).getString(KEY_USER_JSON, "");
            // Never returns null: a missing, empty or unparseable value becomes a fresh empty
            // JSONObject, so callers can use the opt* readers freely.
            return (raw == null || raw.isEmpty()) ? new org.json.JSONObject() : new org.json.JSONObject(raw);
        } catch (Throwable e) {
            return new org.json.JSONObject();
        }
    }

    public static org.json.JSONObject getShop(Context context) {
        try {
            String raw = prefs(context).getString(KEY_SHOP_JSON, "");
            // Same fallback as getUser; the tile and cache keys further down use this object's
            // "id", which is 0 when no shop is cached.
            return (raw == null || raw.isEmpty()) ? new org.json.JSONObject() : new org.json.JSONObject(raw);
        } catch (Throwable e) {
            return new org.json.JSONObject();
        }
    }

    /** "owner" for the shop owner; "" when unknown (pre-login). */
    public static String getRole(Context context) {
        // Reads "role" from the cached user; before login, or with a null user, the user object is
        // empty and the role is "".
        return getUser(context).optString("role", "");
    }

    public static boolean isOwner(Context context) {
        return "owner".equals(getRole(context));
    }

    public static boolean hasPerm(Context context, String perm) {
        // The owner check short-circuits, so an owner passes even without a "permissions" array.
        if (isOwner(context)) return true; // owner is implicitly all-access
        try {
            // Non-owners need an exact string match in the user's "permissions" array:
            // ["refund","stock"] grants "refund" but not "Refund", and a missing array denies
            // everything.
            org.json.JSONArray perms = getUser(context).optJSONArray("permissions");
            if (perms == null) return false;
            for (int i = 0; i < perms.length(); i++) {
                if (perm.equals(perms.optString(i))) return true;
            }
        } catch (Throwable ignored) {
        }
        // Any exception during the scan is swallowed and ends in a denial.
        return false;
    }

    public static void clearSession(Context context) {
        // Unregister this device's FCM token first (best-effort).
        try {
            // FcmClient.unregisterToken(Context) is looked up and invoked reflectively as a static
            // method; a missing class or method, or any exception it throws, is swallowed, so
            // logout always continues.
            Class.forName("com.talvivia.app.FcmClient")
                    .getMethod("unregisterToken", Context.class)
                    .invoke(null, context);
        } catch (Throwable ignored) {
        }
        // Drop today's collection cache so a logged-out/switched account never
        // sees the previous shop's Money-In summary.
        clearTodayCollectionCache(context);
        // Runs after clearTodayCollectionCache because that cache key is built from the shop and
        // user ids in the JSON removed here; clearing afterwards would target the _0_0 key
        // instead. Tile order and the hidden-tile, receipt-action and checkout selections are not
        // removed.
        prefs(context).edit()
                .remove(KEY_API_TOKEN)
                .remove(KEY_API_TOKEN_ENC)
                .remove(KEY_USER_JSON)
                .remove(KEY_SHOP_JSON)
                .remove(KEY_SUBSCRIPTION_ENDS_AT)
                .apply();
        BiometricAuth.clear(context);
    }

    /* ===== Live chat URL ===== */
    private static final String KEY_LIVE_CHAT_URL = "live_chat_url";

    public static void saveLiveChatUrl(Context context, String url) {
        // Stored exactly as given, with only null becoming empty; no URL check or slash trimming
        // happens here, unlike in getUrl.
        prefs(context).edit().putString(KEY_LIVE_CHAT_URL, url == null ? "" : url).apply();
    }

    public static String getLiveChatUrl(Context context) {
        String v = prefs(context).getString(KEY_LIVE_CHAT_URL, "");
        return v == null ? "" : v;
    }

    /** Platform support contact. */
    private static final String KEY_SUPPORT_CONTACT = "support_contact";

    public static void saveSupportContact(Context context, String json) {
        // Holds a raw JSON string that this class never parses; callers decode it.
        prefs(context).edit().putString(KEY_SUPPORT_CONTACT, json == null ? "" : json).apply();
    }

    public static String getSupportContact(Context context) {
        String v = prefs(context).getString(KEY_SUPPORT_CONTACT, "");
        return v == null ? "" : v;
    }

    /* ===== Ad banners (cached JSON array) ===== */
    private static final String KEY_ADS_JSON = "bootstrap_ads_json";

    public static void saveAdsJson(Context context, org.json.JSONArray ads) {
        // Null is stored as "[]", so getAds always has an array to parse.
        prefs(context).edit().putString(KEY_ADS_JSON, ads == null ? "[]" : ads.toString()).apply();
    }

    public static org.json.JSONArray getAds(Context context) {
        try {
            String raw = prefs(context).getString(KEY_ADS_JSON, "[]");
            // An empty or missing value parses as "[]", and corrupt JSON falls to the catch, so
            // the result is never null.
            return new org.json.JSONArray(raw == null || raw.isEmpty() ? "[]" : raw);
        } catch (Throwable e) {
            return new org.json.JSONArray();
        }
    }

    /* ===== App menu (cached JSON object) ===== */
    private static final String KEY_APP_MENU_JSON = "bootstrap_app_menu_json";

    public static void saveAppMenuJson(Context context, org.json.JSONObject appMenu) {
        // Null clears the cache to an empty string, which getAppMenu reads back as an empty
        // object.
        prefs(context).edit().putString(KEY_APP_MENU_JSON, appMenu == null ? "" : appMenu.toString())
                .apply();
    }

    public static org.json.JSONObject getAppMenu(Context context) {
        try {
            String raw = prefs(context).getString(KEY_APP_MENU_JSON, "");
            return (raw == null || raw.isEmpty()) ? new org.json.JSONObject() : new org.json.JSONObject(raw);
        } catch (Throwable e) {
            return new org.json.JSONObject();
        }
    }

    /* ===== Owner-configured payment methods ===== */
    private static final String KEY_PAYMENT_METHODS = "payment_methods_json";

    public static void savePaymentMethods(Context context, org.json.JSONArray methods) {
        // A null array is ignored and the previous list stays; an empty array is saved, but
        // getPaymentMethods then reports the defaults.
        if (methods == null) return;
        prefs(context).edit().putString(KEY_PAYMENT_METHODS, methods.toString()).apply();
    }

    /** Saves a plain list of payment method names. */
    public static void savePaymentMethodsList(Context context, java.util.List<String> methods) {
        if (methods == null) return;
        // Names are put in list order without trimming or removing duplicates; getPaymentMethods
        // does both when reading.
        org.json.JSONArray arr = new org.json.JSONArray();
        for (String m : methods) arr.put(m);
        savePaymentMethods(context, arr);
    }

    /** Owner-configured payment methods; falls back to the defaults when none are saved. */
    public static java.util.List<String> getPaymentMethods(Context context) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            String raw = prefs(context).getString(KEY_PAYMENT_METHODS, "");
            if (raw != null && !raw.isEmpty()) {
                org.json.JSONArray arr = new org.json.JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    String m = arr.optString(i, "").trim();
                    // Entries are trimmed, blanks are dropped and duplicates are skipped while
                    // keeping first order, so [" A","A","","B"] reads as [A, B].
                    if (!m.isEmpty() && !out.contains(m)) {
                        out.add(m);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // With nothing usable saved, or on corrupt JSON, two fixed default names are returned;
        // they are not written back to preferences.
        if (out.isEmpty()) {
            out.add("নগদ");
            out.add("বিকাশ");
        }
        return out;
    }

    /* ===== Owner-configured POS VAT/tax ===== */
    private static final String KEY_TAX_CONFIG = "tax_config_json";

    public static void saveTaxConfig(Context context, org.json.JSONObject tax) {
        if (tax == null) return;
        // A null config is ignored; otherwise the object is stored as is, and each tax getter
        // below reads one field from it.
        prefs(context).edit().putString(KEY_TAX_CONFIG, tax.toString()).apply();
    }

    public static org.json.JSONObject getTaxConfig(Context context) {
        try {
            String raw = prefs(context).getString(KEY_TAX_CONFIG, "");
            if (raw != null && !raw.isEmpty()) {
                return new org.json.JSONObject(raw);
            }
        } catch (Throwable ignored) {
        }
        try {
            // JSONObject.put declares the checked JSONException, hence the second try; the default
            // is tax off, percent mode and value 0.
            return new org.json.JSONObject().put("enabled", false).put("mode", "percent").put("value", 0);
        } catch (Throwable e) {
            return new org.json.JSONObject();
        }
    }

    public static boolean isTaxEnabled(Context context) {
        return getTaxConfig(context).optBoolean("enabled", false);
    }

    public static String getTaxMode(Context context) {
        String mode = getTaxConfig(context).optString("mode", "percent");
        // Only "amount" is kept; any other mode, including a missing one, reads as "percent".
        return "amount".equals(mode) ? "amount" : "percent";
    }

    public static double getTaxValue(Context context) {
        // Negative values are clamped to 0, and a missing or non-numeric value also reads as 0.
        return Math.max(0, getTaxConfig(context).optDouble("value", 0));
    }

    /* ===== Owner-configured customer points ===== */
    private static final String KEY_POINTS_CONFIG = "points_config_json";

    public static void savePointsConfig(Context context, org.json.JSONObject config) {
        if (config == null) return;
        prefs(context).edit().putString(KEY_POINTS_CONFIG, config.toString()).apply();
    }

    public static org.json.JSONObject getPointsConfig(Context context) {
        try {
            String raw = prefs(context).getString(KEY_POINTS_CONFIG, "");
            if (raw != null && !raw.isEmpty()) return new org.json.JSONObject(raw);
        } catch (Throwable ignored) {
        }
        try {
            // Default when nothing valid is stored: points off, percent mode at 0%, 0 points per
            // 100 in per-amount mode, and a redeem rate of 1.
            return new org.json.JSONObject()
                    .put("enabled", false)
                    .put("earn_mode", "percent")
                    .put("earn_percent", 0)
                    .put("earn_per_amount", 100)
                    .put("earn_points", 0)
                    .put("redeem_rate", 1);
        } catch (Throwable e) {
            return new org.json.JSONObject();
        }
    }

    public static boolean isPointsEnabled(Context context) {
        return getPointsConfig(context).optBoolean("enabled", false);
    }

    public static String getPointsEarnMode(Context context) {
        String mode = getPointsConfig(context).optString("earn_mode", "percent");
        // Only "per_amount" is kept; anything else means percent.
        return "per_amount".equals(mode) ? "per_amount" : "percent";
    }

    /** Redeem rate; 1 when unset or not positive. */
    public static double getPointsRedeemRate(Context context) {
        double v = getPointsConfig(context).optDouble("redeem_rate", 1);
        // Zero and negative rates read as 1: a stored 0 or -2 gives 1, while 0.5 stays 0.5.
        return v > 0 ? v : 1;
    }

    /** Points the owner's config earns on this amount. */
    public static int pointsEarnedFor(Context context, double amount) {
        // A disabled config or a non-positive amount earns nothing before any earn field is read.
        if (!isPointsEnabled(context) || amount <= 0) return 0;
        org.json.JSONObject cfg = getPointsConfig(context);
        if ("per_amount".equals(getPointsEarnMode(context))) {
            int every = cfg.optInt("earn_per_amount", 0);
            int pts = cfg.optInt("earn_points", 0);
            // Points per completed block: with every 100 and 2 points, amount 350 gives floor(3.5)
            // = 3 blocks × 2 = 6. The cast applies to the floor before multiplying, and either
            // setting at 0 gives 0.
            return (every > 0 && pts > 0) ? (int) Math.floor(amount / every) * pts : 0;
        }
        double pct = cfg.optDouble("earn_percent", 0);
        // Percent mode floors the result, so 2.5% of 399 is 9.975 and earns 9 points.
        return pct > 0 ? (int) Math.floor(amount * pct / 100.0) : 0;
    }

    /* ===== Warranty feature gate ===== */
    private static final String KEY_WARRANTY_ENABLED = "warranty_enabled";

    public static void saveWarrantyEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_WARRANTY_ENABLED, enabled).apply();
    }

    public static boolean isWarrantyEnabled(Context context) {
        // Off until a payload sets it; noteWarrantySettings updates it from server responses.
        return prefs(context).getBoolean(KEY_WARRANTY_ENABLED, false);
    }

    /**
     * Installment visibility mirrors the shop's installment_enabled flag from the cached
     * shop JSON; off when the flag is absent or null.
     */
    public static boolean isInstallmentEnabled(Context context) {
        org.json.JSONObject shop = getShop(context);
        // A missing or JSON-null flag means off.
        if (shop == null || !shop.has("installment_enabled") || shop.isNull("installment_enabled")) {
            return false;
        }
        // A boolean or "true"/"false" text is read as such; otherwise only a value that reads as
        // the integer 1 enables installments.
        return shop.optInt("installment_enabled", shop.optBoolean("installment_enabled", false) ? 1 : 0) == 1;
    }

    /** Updates the warranty gate from a success payload (any shape WarrantyGate understands). */
    public static void noteWarrantySettings(Context context, org.json.JSONObject payload) {
        // WarrantyGate.extract returns null when the payload carries no gate, and the saved flag
        // is then left unchanged.
        Boolean gate = WarrantyGate.extract(payload);
        if (gate != null) {
            saveWarrantyEnabled(context, gate.booleanValue());
        }
    }

    /* ===== FCM device token ===== */
    private static final String KEY_FCM_TOKEN = "fcm_token";

    public static String getFcmToken(Context context) {
        // Returns whatever was stored, or empty until saveFcmToken runs; clearSession does not
        // remove this key.
        return prefs(context).getString(KEY_FCM_TOKEN, "");
    }

    public static void saveFcmToken(Context context, String token) {
        prefs(context).edit().putString(KEY_FCM_TOKEN, token == null ? "" : token).apply();
    }

    /* Per-screen coach-guide completion/skip flags. */
    private static final String KEY_GUIDE_PREFIX = "guide_";

    public static boolean isGuideDone(Context context, String guideId) {
        // Keys are built as prefix + id + suffix, so guide id "pos" uses "guide_pos_done" and
        // "guide_pos_step".
        return prefs(context).getBoolean(KEY_GUIDE_PREFIX + guideId + "_done", false);
    }

    public static void setGuideDone(Context context, String guideId) {
        prefs(context).edit().putBoolean(KEY_GUIDE_PREFIX + guideId + "_done", true).apply();
    }

    /** Resume point inside a screen's guide (next step to run; 0 = start). */
    public static int getGuideStep(Context context, String guideId) {
        // 0 means start from the first step, which is also the value for a guide that has never
        // run.
        return prefs(context).getInt(KEY_GUIDE_PREFIX + guideId + "_step", 0);
    }

    public static void setGuideStep(Context context, String guideId, int step) {
        // Negative steps are stored as 0.
        prefs(context).edit().putInt(KEY_GUIDE_PREFIX + guideId + "_step", Math.max(0, step)).apply();
    }

    /** Reset a saved screen guide so it replays from the start next time it is opened. */
    public static void resetGuide(Context context, String guideId) {
        // Removing both keys makes isGuideDone false and getGuideStep 0 again.
        prefs(context).edit()
                .remove(KEY_GUIDE_PREFIX + guideId + "_done")
                .remove(KEY_GUIDE_PREFIX + guideId + "_step")
                .apply();
    }

    /** Had the "want a guided tour of the POS?" offer already been asked on this device? */
    public static boolean isGuideOfferShown(Context context) {
        // Uses a literal key; setGuideOfferShown only ever sets it to true, and nothing here
        // clears it.
        return prefs(context).getBoolean("guide_offer_shown", false);
    }

    public static void setGuideOfferShown(Context context) {
        prefs(context).edit().putBoolean("guide_offer_shown", true).apply();
    }

    /** Flag marking a newly registered account for its first guide. */
    private static final String KEY_GUIDE_NEW_ACCOUNT = "guide_new_account";

    public static boolean isGuideNewAccount(Context context) {
        // clearGuideNewAccount removes the key rather than storing false, so the getter falls back
        // to its false default.
        return prefs(context).getBoolean(KEY_GUIDE_NEW_ACCOUNT, false);
    }

    public static void setGuideNewAccount(Context context) {
        prefs(context).edit().putBoolean(KEY_GUIDE_NEW_ACCOUNT, true).apply();
    }

    public static void clearGuideNewAccount(Context context) {
        prefs(context).edit().remove(KEY_GUIDE_NEW_ACCOUNT).apply();
    }

    /* ===== Sales system: each | weight ===== */
    private static final String KEY_SALES_SYSTEM = "sales_system";

    public static void saveSalesSystem(Context context, String salesSystem) {
        // SalesSystem.normalize is applied on both write and read, so the getter returns
        // normalized output even for a raw stored value.
        prefs(context).edit().putString(KEY_SALES_SYSTEM, SalesSystem.normalize(salesSystem)).apply();
    }

    public static String getSalesSystem(Context context) {
        // An unset key starts from "each" before normalizing.
        return SalesSystem.normalize(prefs(context).getString(KEY_SALES_SYSTEM, "each"));
    }

    public static boolean isWeightSales(Context context) {
        // Weight-based sales only when the normalized value equals "weight".
        return "weight".equals(getSalesSystem(context));
    }

    /** Updates the gate from a settings payload. */
    public static void noteSalesSystem(Context context, org.json.JSONObject payload) {
        String mode = SalesSystem.extract(payload);
        // A null from SalesSystem.extract means the payload holds no setting, and the stored value
        // is kept.
        if (mode != null) saveSalesSystem(context, mode);
    }

    /* ===== Restaurant mode (shop settings "restaurant" object, device-cached). ===== */
    private static final String KEY_RESTAURANT_JSON = "restaurant_json";

    public static void saveRestaurant(Context context, org.json.JSONObject restaurant) {
        if (restaurant == null) return;
        // Null is ignored; the whole object is replaced, so a caller changing one field has to
        // start from getRestaurant, as saveRestaurantConfig does.
        prefs(context).edit().putString(KEY_RESTAURANT_JSON, restaurant.toString()).apply();
    }

    public static org.json.JSONObject getRestaurant(Context context) {
        try {
            String raw = prefs(context).getString(KEY_RESTAURANT_JSON, "");
            if (raw != null && !raw.isEmpty()) return new org.json.JSONObject(raw);
        } catch (Throwable ignored) {
        }
        try {
            // Default is restaurant mode off with an empty table list.
            return new org.json.JSONObject()
                    .put("enabled", false).put("tables", new org.json.JSONArray());
        } catch (Throwable e) {
            return new org.json.JSONObject();
        }
    }

    public static boolean isRestaurantEnabled(Context context) {
        return getRestaurant(context).optBoolean("enabled", false);
    }

    public static java.util.List<String> getRestaurantTables(Context context) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // A missing "tables" array gives an empty list; otherwise names are trimmed, blanks
        // dropped and duplicates skipped in first-seen order.
        org.json.JSONArray arr = getRestaurant(context).optJSONArray("tables");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            String t = arr.optString(i, "").trim();
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /** Toggle / table-list update. */
    public static void saveRestaurantConfig(Context context, boolean enabled, java.util.List<String> tables) {
        try {
            // Starts from the current object, so other fields such as "menu_url" survive; only
            // enabled and tables are replaced.
            org.json.JSONObject rs = getRestaurant(context);
            rs.put("enabled", enabled);
            org.json.JSONArray arr = new org.json.JSONArray();
            // Table names are stored untrimmed; getRestaurantTables cleans them when reading.
            if (tables != null) for (String t : tables) arr.put(t);
            rs.put("tables", arr);
            saveRestaurant(context, rs);
        } catch (Throwable ignored) {
        }
    }

    /** Menu link from the restaurant config; "" when absent. */
    public static String getMenuUrl(Context context) {
        // Trimmed on read, and "" when the field is absent.
        String url = getRestaurant(context).optString("menu_url", "");
        return url == null ? "" : url.trim();
    }

    /* ===== Feature mode flags (cached JSON object). ===== */
    private static final String KEY_MODES_JSON = "modes_json";

    public static void saveModes(Context context, org.json.JSONObject modes) {
        if (modes == null) return;
        prefs(context).edit().putString(KEY_MODES_JSON, modes.toString()).apply();
    }

    public static org.json.JSONObject getModes(Context context) {
        try {
            String raw = prefs(context).getString(KEY_MODES_JSON, "");
            if (raw != null && !raw.isEmpty()) return new org.json.JSONObject(raw);
        } catch (Throwable ignored) {
        }
        // Missing or corrupt JSON yields an empty object, so every mode flag below reads false.
        return new org.json.JSONObject();
    }

    public static boolean isDistributionEnabled(Context context) {
        // Each feature flag is a boolean field of the cached modes object; a missing field counts
        // as off.
        return getModes(context).optBoolean("distribution", false);
    }

    public static boolean isParkingEnabled(Context context) {
        return getModes(context).optBoolean("parking", false);
    }

    public static boolean isHospitalEnabled(Context context) {
        return getModes(context).optBoolean("hospital", false);
    }

    public static boolean isParkEnabled(Context context) {
        return getModes(context).optBoolean("park", false);
    }

    public static boolean isBusEnabled(Context context) {
        return getModes(context).optBoolean("bus", false);
    }

    /* ===== Demo account + lockdown (cached for offline reads). ===== */
    private static final String KEY_IS_DEMO = "is_demo";
    private static final String KEY_DEMO_CATEGORY = "demo_category";
    private static final String KEY_DEMO_MODE = "demo_mode";
    private static final String KEY_LOCKED_MODE = "locked_mode";

    public static void saveDemo(Context context, boolean isDemo) {
        // Read back by isDemoShop with a false default; unlike demo_mode, this key is not cleared
        // by saveLoginSession.
        prefs(context).edit().putBoolean(KEY_IS_DEMO, isDemo).apply();
    }

    public static boolean isDemoShop(Context context) {
        return prefs(context).getBoolean(KEY_IS_DEMO, false);
    }

    public static void saveDemoCategory(Context context, String category) {
        prefs(context).edit().putString(KEY_DEMO_CATEGORY, category == null ? "" : category).apply();
    }

    public static String getDemoCategory(Context context) {
        return prefs(context).getString(KEY_DEMO_CATEGORY, "");
    }

    public static void saveDemoMode(Context context, String demoMode) {
        // Null becomes empty; this key and the locked mode are both removed by saveLoginSession.
        prefs(context).edit().putString(KEY_DEMO_MODE, demoMode == null ? "" : demoMode).apply();
    }

    public static String getDemoMode(Context context) {
        return prefs(context).getString(KEY_DEMO_MODE, "");
    }

    public static void saveLockedMode(Context context, String lockedMode) {
        prefs(context).edit().putString(KEY_LOCKED_MODE, lockedMode == null ? "" : lockedMode).apply();
    }

    public static String getLockedMode(Context context) {
        return prefs(context).getString(KEY_LOCKED_MODE, "");
    }

    /* Subscription period end; removed when empty. */
    private static final String KEY_SUBSCRIPTION_ENDS_AT = "subscription_ends_at";

    public static void saveSubscriptionEndsAt(Context context, String iso) {
        // Null or empty removes the key instead of storing an empty string; clearSession removes
        // it too.
        if (iso == null || iso.isEmpty()) {
            prefs(context).edit().remove(KEY_SUBSCRIPTION_ENDS_AT).apply();
        } else {
            prefs(context).edit().putString(KEY_SUBSCRIPTION_ENDS_AT, iso).apply();
        }
    }

    public static String getSubscriptionEndsAt(Context context) {
        // Returns the stored text as given, or "" when unset.
        return prefs(context).getString(KEY_SUBSCRIPTION_ENDS_AT, "");
    }

    /* ===== Per-device POS cell-size mode ===== */
    private static final String KEY_POS_VIEW_MODE = "pos_view_mode";

    public static String getPosViewMode(Context context) {
        // PosViewMode.normalize runs on read and on write; an unset key starts from "medium".
        return PosViewMode.normalize(prefs(context).getString(KEY_POS_VIEW_MODE, "medium"));
    }

    public static void setPosViewMode(Context context, String mode) {
        prefs(context).edit().putString(KEY_POS_VIEW_MODE, PosViewMode.normalize(mode)).apply();
    }

    /* Per-device "being cleaned" flags for tables (restaurant mode). */
    private static final String KEY_CLEANING_TABLES = "cleaning_tables_json";

    /** Tables currently marked as being cleaned. */
    public static java.util.Set<String> getCleaningTables(Context context) {
        // The stored JSON array is loaded into a HashSet, so order is not kept and duplicates
        // disappear.
        java.util.Set<String> out = new java.util.HashSet<>();
        try {
            String raw = prefs(context).getString(KEY_CLEANING_TABLES, "");
            if (raw == null || raw.isEmpty()) return out;
            org.json.JSONArray arr = new org.json.JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String t = arr.optString(i, "").trim();
                // Blank entries are skipped on read, and corrupt JSON gives an empty set.
                if (!t.isEmpty()) out.add(t);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** Bulk replace. */
    public static void setCleaningTables(Context context, java.util.Set<String> tables) {
        // Replaces the whole stored list: null stores an empty array, names are trimmed, and
        // blanks are dropped.
        org.json.JSONArray arr = new org.json.JSONArray();
        if (tables != null) {
            for (String t : tables) if (t != null && !t.trim().isEmpty()) arr.put(t.trim());
        }
        prefs(context).edit().putString(KEY_CLEANING_TABLES, arr.toString()).apply();
    }

    public static void setTableCleaning(Context context, String name, boolean cleaning) {
        // Null or blank names are ignored before any read or write.
        if (name == null || name.trim().isEmpty()) return;
        // Read-modify-write on the whole set: the current set is loaded, one trimmed name is added
        // or removed, and the full array is saved again.
        java.util.Set<String> set = getCleaningTables(context);
        if (cleaning) set.add(name.trim()); else set.remove(name.trim());
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            for (String t : set) arr.put(t);
            prefs(context).edit().putString(KEY_CLEANING_TABLES, arr.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /* ===== Shop categories (cached names). ===== */
    private static final String KEY_CATEGORIES_JSON = "categories_json";

    public static void saveCategories(Context context, org.json.JSONArray categories) {
        // Stored as given, whether the entries are names or objects; getCategories accepts both.
        if (categories == null) return;
        prefs(context).edit().putString(KEY_CATEGORIES_JSON, categories.toString()).apply();
    }

    public static java.util.List<String> getCategories(Context context) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            String raw = prefs(context).getString(KEY_CATEGORIES_JSON, "");
            if (raw == null || raw.isEmpty()) return out;
            org.json.JSONArray arr = new org.json.JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                Object v = arr.opt(i);
                // Each element may be an object with a "name" field or a plain string, so
                // [{"name":"Tea"},"Snacks"] reads as [Tea, Snacks].
                String name = (v instanceof org.json.JSONObject)
                        ? ((org.json.JSONObject) v).optString("name", "")
                        : arr.optString(i, "");
                name = name.trim();
                // Trimmed, with blanks dropped and only the first occurrence kept.
                if (!name.isEmpty() && !out.contains(name)) out.add(name);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /* ===== Kitchen (KDS) printing routing.
     * mode = "same"  : KOTs go to the global printer
     *        "bt"    : KOTs go to a dedicated Bluetooth kitchen printer (address) ===== */
    private static final String KEY_KITCHEN_MODE = "kitchen_mode";
    private static final String KEY_KITCHEN_ADDR = "kitchen_address";
    private static final String KEY_KITCHEN_NAME = "kitchen_name";
    public static final String KITCHEN_SAME = "same";
    public static final String KITCHEN_BT = "bt";

    public static String getKitchenMode(Context context) {
        // Only an exact "bt" selects the dedicated printer; a missing or any other value means
        // KITCHEN_SAME.
        return KITCHEN_BT.equals(prefs(context).getString(KEY_KITCHEN_MODE, KITCHEN_SAME))
                ? KITCHEN_BT : KITCHEN_SAME;
    }

    public static String getKitchenAddress(Context context) {
        String v = prefs(context).getString(KEY_KITCHEN_ADDR, "");
        return v == null ? "" : v;
    }

    public static String getKitchenName(Context context) {
        String v = prefs(context).getString(KEY_KITCHEN_NAME, "");
        return v == null ? "" : v;
    }

    /**
     * Switches the mode only; the saved kitchen address and name are kept, and getKitchenLabel
     * ignores them while the mode is same.
     */
    public static void saveKitchenSame(Context context) {
        prefs(context).edit().putString(KEY_KITCHEN_MODE, KITCHEN_SAME).apply();
    }

    public static void saveKitchenBt(Context context, String address, String name) {
        // Sets the mode and the device in one commit; nulls are stored as empty strings.
        prefs(context).edit()
                .putString(KEY_KITCHEN_MODE, KITCHEN_BT)
                .putString(KEY_KITCHEN_ADDR, address == null ? "" : address)
                .putString(KEY_KITCHEN_NAME, name == null ? "" : name)
                .apply();
    }

    public static String getKitchenLabel(Context context) {
        if (!KITCHEN_BT.equals(getKitchenMode(context))) return "";
        String name = getKitchenName(context);
        // The name first, then the address when the name is empty, the same rule getPrinterLabel
        // uses for Bluetooth.
        return name.isEmpty() ? getKitchenAddress(context) : name;
    }

    /* ===== Auto-KOT: print the sale's kitchen ticket(s) automatically. Default OFF. ===== */
    private static final String KEY_AUTO_KOT = "kot_auto";

    public static boolean isAutoKot(Context context) {
        return prefs(context).getBoolean(KEY_AUTO_KOT, false);
    }

    public static void setAutoKot(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_AUTO_KOT, on).apply();
    }

    /* ===== Per-order KOT snapshot for delta printing. Stored as ONE JSON blob:
     * { "<orderId>": { "u": unitKey, "i": {lineKey: qty}, "n": {lineKey: name} } } */
    private static final String KEY_KOT_SNAPS = "kot_snapshots_v1";

    /**
     * Parses the whole snapshot blob on every call; missing or corrupt data is treated as having
     * no snapshots at all.
     */
    private static org.json.JSONObject kotSnapsRoot(Context context) {
        try {
            String raw = prefs(context).getString(KEY_KOT_SNAPS, "");
            if (raw != null && !raw.isEmpty()) return new org.json.JSONObject(raw);
        } catch (Throwable ignored) {
        }
        return new org.json.JSONObject();
    }

    /** Lines last printed for this order (lineKey → qty). Null = no prior KOT. */
    public static java.util.Map<String, Double> getKotSnapshotItems(Context context, long orderId) {
        org.json.JSONObject root = kotSnapsRoot(context);
        org.json.JSONObject snap = root.optJSONObject(String.valueOf(orderId));
        // Returns null rather than an empty map when the order has no snapshot or no "i" object,
        // so callers can tell "never printed" apart from "printed with no lines".
        if (snap == null) return null;
        org.json.JSONObject items = snap.optJSONObject("i");
        if (items == null) return null;
        java.util.Map<String, Double> out = new java.util.LinkedHashMap<>();
        java.util.Iterator<String> it = items.keys();
        while (it.hasNext()) {
            String k = it.next();
            // Quantities that are not numeric read as 0; the LinkedHashMap keeps the order in
            // which the keys were iterated.
            out.put(k, items.optDouble(k, 0));
        }
        return out;
    }

    public static void putKotSnapshot(Context context, long orderId, String unitKey,
            java.util.Map<String, Double> lines) {
        // Overload without names, so the stored snapshot has no "n" entry and getKotSnapshotNames
        // returns an empty map for it.
        putKotSnapshot(context, orderId, unitKey, lines, null);
    }

    /** Stores the unit key, the printed lines, and — when given — the names of the
     *  snapshotted lines, so later deltas can render removed items with their names. */
    public static void putKotSnapshot(Context context, long orderId, String unitKey,
            java.util.Map<String, Double> lines, java.util.List<KotDelta.Line> snapshotLines) {
        // Non-positive order ids are never stored.
        if (orderId <= 0) return;
        try {
            // Each call replaces this order's whole snapshot inside the shared blob and then
            // rewrites the blob, so the cost of a write grows with the number of stored orders.
            org.json.JSONObject root = kotSnapsRoot(context);
            org.json.JSONObject snap = new org.json.JSONObject();
            snap.put("u", unitKey == null ? "" : unitKey);
            org.json.JSONObject items = new org.json.JSONObject();
            if (lines != null) {
                for (java.util.Map.Entry<String, Double> e : lines.entrySet()) {
                    items.put(e.getKey(), e.getValue());
                }
            }
            snap.put("i", items);
            if (snapshotLines != null) {
                org.json.JSONObject names = new org.json.JSONObject();
                // Names come from KotDelta.aggregate over the given lines, keyed by each line's
                // key; if two lines share a key, the later name wins.
                for (KotDelta.Line l : KotDelta.aggregate(snapshotLines)) {
                    names.put(l.key, l.name);
                }
                snap.put("n", names);
            }
            // Order ids become string keys, so 57 is stored under "57", the same form the getters
            // and removeKotSnapshot look up.
            root.put(String.valueOf(orderId), snap);
            // Any exception before this point leaves the stored blob untouched, because nothing is
            // written until the new root is complete.
            prefs(context).edit().putString(KEY_KOT_SNAPS, root.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /** Names captured with the last snapshot (lineKey → name); empty when absent. */
    public static java.util.Map<String, String> getKotSnapshotNames(Context context, long orderId) {
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        org.json.JSONObject root = kotSnapsRoot(context);
        org.json.JSONObject snap = root.optJSONObject(String.valueOf(orderId));
        if (snap == null) return out;
        org.json.JSONObject names = snap.optJSONObject("n");
        // Returns an empty map, never null, when the order or its names are absent.
        if (names == null) return out;
        java.util.Iterator<String> it = names.keys();
        while (it.hasNext()) {
            String k = it.next();
            out.put(k, names.optString(k, ""));
        }
        return out;
    }

    public static void removeKotSnapshot(Context context, long orderId) {
        try {
            org.json.JSONObject root = kotSnapsRoot(context);
            // Rewrites the blob only when the order is present, so nothing is written when there
            // is nothing to remove.
            if (root.has(String.valueOf(orderId))) {
                root.remove(String.valueOf(orderId));
                prefs(context).edit().putString(KEY_KOT_SNAPS, root.toString()).apply();
            }
        } catch (Throwable ignored) {
        }
    }

    /** Drops the stored snapshots that KotDelta.pruneIds selects (limit 400). */
    public static void pruneKotSnapshots(Context context, java.util.Set<Long> keepOpenIds) {
        try {
            org.json.JSONObject root = kotSnapsRoot(context);
            java.util.Set<Long> stored = new java.util.HashSet<>();
            java.util.Iterator<String> it = root.keys();
            while (it.hasNext()) {
                try {
                    // Collects every stored id and skips keys that are not valid longs; those keys
                    // are never offered for pruning and stay in the blob.
                    stored.add(Long.parseLong(it.next()));
                } catch (Throwable ignored) {
                }
            }
            if (!stored.isEmpty()) {
                // KotDelta.pruneIds receives the stored ids, the ids to keep and a limit of 400,
                // and returns the ids to delete; the blob is rewritten only if it returns any.
                java.util.Set<Long> drop = KotDelta.pruneIds(stored, keepOpenIds, 400);
                if (!drop.isEmpty()) {
                    for (Long id : drop) root.remove(String.valueOf(id));
                    prefs(context).edit().putString(KEY_KOT_SNAPS, root.toString()).apply();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /* ===== KDS cooked/ready marks, stored per device.
     * JSON { "<orderId>": ["mi:3", ...] }. ===== */
    private static final String KEY_KDS_COOKED = "kds_cooked_v1";

    /**
     * Same lenient parse as kotSnapsRoot: missing or corrupt data becomes an empty object.
     */
    private static org.json.JSONObject cookedRoot(Context context) {
        try {
            String raw = prefs(context).getString(KEY_KDS_COOKED, "");
            if (raw != null && !raw.isEmpty()) return new org.json.JSONObject(raw);
        } catch (Throwable ignored) {
        }
        return new org.json.JSONObject();
    }

    public static java.util.Set<String> getCookedItems(Context context, long orderId) {
        java.util.Set<String> out = new java.util.HashSet<>();
        try {
            org.json.JSONArray arr = cookedRoot(context).optJSONArray(String.valueOf(orderId));
            if (arr != null) {
                // Entries are read as strings into a set, and an unknown order gives an empty set.
                for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i, ""));
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    public static void setCookedItem(Context context, long orderId, String key, boolean cooked) {
        // Non-positive ids and null keys are ignored.
        if (orderId <= 0 || key == null) return;
        try {
            org.json.JSONObject root = cookedRoot(context);
            // The set is read separately from root, changed, and then written back into root under
            // the order id.
            java.util.Set<String> set = getCookedItems(context, orderId);
            if (cooked) set.add(key); else set.remove(key);
            // The order's entry is dropped once its last cooked mark is cleared, so no empty
            // arrays are left in the blob.
            if (set.isEmpty()) {
                root.remove(String.valueOf(orderId));
            } else {
                org.json.JSONArray arr = new org.json.JSONArray();
                for (String k : set) arr.put(k);
                root.put(String.valueOf(orderId), arr);
            }
            prefs(context).edit().putString(KEY_KDS_COOKED, root.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    /* ===== App theme key ("emerald" by default). ===== */
    private static final String KEY_APP_THEME = "app_theme";

    public static String getThemeKey(Context context) {
        // Any stored string is returned without validation; only a null turns into "emerald".
        String v = prefs(context).getString(KEY_APP_THEME, "emerald");
        return v == null ? "emerald" : v;
    }

    public static void setThemeKey(Context context, String key) {
        prefs(context).edit().putString(KEY_APP_THEME, key == null ? "emerald" : key).apply();
    }

    /* ===== Held sale (JSON string). ===== */
    private static final String KEY_HELD_SALES = "held_sales";

    public static String getHeldSales(Context context) {
        // Opaque JSON text, stored and returned as given, with null as empty.
        String v = prefs(context).getString(KEY_HELD_SALES, "");
        return v == null ? "" : v;
    }

    public static void setHeldSales(Context context, String json) {
        prefs(context).edit().putString(KEY_HELD_SALES, json == null ? "" : json).apply();
    }

    /* ===== Dark mode: "off" (light, default) | "on" (dark) | "system" (auto) ===== */
    private static final String KEY_DARK_MODE = "dark_mode";

    public static String getDarkMode(Context context) {
        String v = prefs(context).getString(KEY_DARK_MODE, "off");
        // Only "on" and "system" are kept; a missing value or anything else reads as "off".
        return ("on".equals(v) || "system".equals(v)) ? v : "off";
    }

    public static void setDarkMode(Context context, String mode) {
        // Normalized before storing, so the getter and the setter accept the same three values.
        String m = ("on".equals(mode) || "system".equals(mode)) ? mode : "off";
        prefs(context).edit().putString(KEY_DARK_MODE, m).apply();
    }

    public static String getLang(Context context) {
        // Defaults to "bn" when unset; setLang stores any string as given.
        String v = prefs(context).getString(KEY_LANG, "bn");
        return v == null ? "bn" : v;
    }

    /* ===== Home tile order. Saved per shop+user so several users on one phone each
     * keep their own arrangement. ===== */
    private static String tileOrderKey(Context context) {
        // The key depends on the cached shop and user ids: shop 12 and user 5 give
        // "tile_order_12_5", and before login both ids are 0, so the key becomes "tile_order_0_0".
        org.json.JSONObject shop = getShop(context);
        org.json.JSONObject user = getUser(context);
        return "tile_order_" + shop.optLong("id", 0) + "_" + user.optLong("id", 0);
    }

    public static java.util.List<String> getTileOrder(Context context) {
        java.util.List<String> out = new java.util.ArrayList<>();
        try {
            String raw = prefs(context).getString(tileOrderKey(context), "");
            // Gives an empty list when nothing is saved; otherwise empty ids are dropped and
            // duplicates skipped in first-seen order.
            if (raw == null || raw.isEmpty()) return out;
            org.json.JSONArray arr = new org.json.JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i, "");
                if (!id.isEmpty() && !out.contains(id)) out.add(id);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    public static void saveTileOrder(Context context, java.util.List<String> order) {
        try {
            org.json.JSONArray arr = new org.json.JSONArray();
            if (order != null) {
                for (String id : order) arr.put(id);
            }
            // Saved as given, and a null order stores an empty array.
            prefs(context).edit().putString(tileOrderKey(context), arr.toString()).apply();
        } catch (Throwable ignored) {
        }
    }

    public static void clearTileOrder(Context context) {
        // Removes only the current shop+user's order; other users on the device keep theirs.
        prefs(context).edit().remove(tileOrderKey(context)).apply();
    }

    /* ===== Cached "Money In – Today" summary (per shop+user). ===== */
    private static String todayCollectionKey(Context context) {
        // Same shop+user key scheme as tileOrderKey; clearSession calls the clear below before
        // removing the shop and user JSON so that it still targets the right key.
        org.json.JSONObject shop = getShop(context);
        org.json.JSONObject user = getUser(context);
        return "today_collection_" + shop.optLong("id", 0) + "_" + user.optLong("id", 0);
    }

    public static String getTodayCollectionCache(Context context) {
        try {
            // Any failure while reading the key returns an empty string.
            return prefs(context).getString(todayCollectionKey(context), "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    public static void saveTodayCollectionCache(Context context, String json) {
        try {
            prefs(context).edit().putString(todayCollectionKey(context), json == null ? "" : json).apply();
        } catch (Throwable ignored) {
        }
    }

    /** Drop this shop+user's cache (logout / account switch) so a different shop never
     *  sees this shop's remembered totals. */
    public static void clearTodayCollectionCache(Context context) {
        try {
            prefs(context).edit().remove(todayCollectionKey(context)).apply();
        } catch (Throwable ignored) {
        }
    }

    /* ===== Owner-managed hidden home tiles (per shop+user). Not cleared on logout,
     * so the hidden selection survives later logins. ===== */
    private static String hiddenTilesKey(Context context) {
        // hidden_tiles_<shopId>_<userId>, built the same way as the tile-order key.
        org.json.JSONObject shop = getShop(context);
        org.json.JSONObject user = getUser(context);
        return "hidden_tiles_" + shop.optLong("id", 0) + "_" + user.optLong("id", 0);
    }

    public static java.util.Set<String> getHiddenTiles(Context context) {
        // HomeTiles converts between JSON and the set in both directions; this class only stores
        // the text.
        return HomeTiles.fromJson(prefs(context).getString(hiddenTilesKey(context), ""));
    }

    public static void saveHiddenTiles(Context context, java.util.Set<String> hidden) {
        prefs(context).edit().putString(hiddenTilesKey(context), HomeTiles.toJson(hidden)).apply();
    }

    public static void setTileHidden(Context context, String routeId, boolean hidden) {
        // Null ids, empty ids and ids that HomeTiles marks as never hideable are ignored, so such
        // a tile cannot be hidden through this method.
        if (routeId == null || routeId.isEmpty() || HomeTiles.isNeverHideable(routeId)) {
            return;
        }
        java.util.Set<String> set = getHiddenTiles(context);
        if (hidden) {
            set.add(routeId);
        } else {
            set.remove(routeId);
        }
        // Saves the whole set back after the single add or remove.
        saveHiddenTiles(context, set);
    }

    public static boolean isTileHidden(Context context, String routeId) {
        // HomeTiles.isHiddenByOwner decides from the id and the stored set whether the tile counts
        // as hidden.
        return HomeTiles.isHiddenByOwner(routeId, getHiddenTiles(context));
    }

    /* Clears the hidden-tile selection for this shop+user. */
    public static void clearHiddenTiles(Context context) {
        prefs(context).edit().remove(hiddenTilesKey(context)).apply();
    }

    /* ===== Sale-print button visibility (per shop+user, like hidden tiles). ===== */
    private static String hiddenReceiptKey(Context context) {
        // hidden_receipt_<shopId>_<userId>, the same scheme as the hidden-tile key.
        org.json.JSONObject shop = getShop(context);
        org.json.JSONObject user = getUser(context);
        return "hidden_receipt_" + shop.optLong("id", 0) + "_" + user.optLong("id", 0);
    }

    public static java.util.Set<String> getHiddenReceiptActions(Context context) {
        return ReceiptActions.fromJson(prefs(context).getString(hiddenReceiptKey(context), ""));
    }

    public static void saveHiddenReceiptActions(Context context, java.util.Set<String> hidden) {
        prefs(context).edit().putString(hiddenReceiptKey(context),
                ReceiptActions.toJson(hidden)).apply();
    }

    public static void setReceiptActionHidden(Context context, String actionId, boolean hidden) {
        // Same guard as setTileHidden, but ReceiptActions does the never-hideable check.
        if (actionId == null || actionId.isEmpty() || ReceiptActions.isNeverHideable(actionId)) {
            return;
        }
        java.util.Set<String> set = getHiddenReceiptActions(context);
        if (hidden) {
            set.add(actionId);
        } else {
            set.remove(actionId);
        }
        saveHiddenReceiptActions(context, set);
    }

    public static boolean isReceiptActionHidden(Context context, String actionId) {
        return ReceiptActions.isHiddenByOwner(actionId, getHiddenReceiptActions(context));
    }

    public static void clearHiddenReceiptActions(Context context) {
        prefs(context).edit().remove(hiddenReceiptKey(context)).apply();
    }

    /* ===== Owner-managed hidden checkout options — per shop+user, same pattern as
     * hidden tiles/actions. ===== */
    private static String hiddenCheckoutKey(Context context) {
        // hidden_checkout_<shopId>_<userId>, the same scheme as hidden tiles and receipt actions.
        org.json.JSONObject shop = getShop(context);
        org.json.JSONObject user = getUser(context);
        return "hidden_checkout_" + shop.optLong("id", 0) + "_" + user.optLong("id", 0);
    }

    public static java.util.Set<String> getHiddenCheckoutOptions(Context context) {
        return CheckoutOptions.fromJson(prefs(context).getString(hiddenCheckoutKey(context), ""));
    }

    public static void saveHiddenCheckoutOptions(Context context, java.util.Set<String> hidden) {
        prefs(context).edit().putString(hiddenCheckoutKey(context),
                CheckoutOptions.toJson(hidden)).apply();
    }

    public static void setCheckoutOptionHidden(Context context, String optionId, boolean hidden) {
        // Only null and empty ids are rejected; unlike tiles and receipt actions, there is no
        // never-hideable check here.
        if (optionId == null || optionId.isEmpty()) {
            return;
        }
        java.util.Set<String> set = getHiddenCheckoutOptions(context);
        if (hidden) {
            set.add(optionId);
        } else {
            set.remove(optionId);
        }
        saveHiddenCheckoutOptions(context, set);
    }

    public static boolean isCheckoutOptionHidden(Context context, String optionId) {
        return CheckoutOptions.isHiddenByOwner(optionId, getHiddenCheckoutOptions(context));
    }

    public static void clearHiddenCheckoutOptions(Context context) {
        prefs(context).edit().remove(hiddenCheckoutKey(context)).apply();
    }

    public static void setLang(Context context, String lang) {
        prefs(context).edit().putString(KEY_LANG, lang).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Every accessor opens the same private file by name, and Android returns one shared
        // SharedPreferences instance per name within the process, so a value applied by one call
        // is seen by the next read at once.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
