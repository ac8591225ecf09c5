/*
 * Reads receipt display settings from one or two JSON objects and turns them into visibility
 * flags, pixel sizes and note text. Most lookups take a template and an override: the template's
 * top level is tried first, then its nested "shop" object, then the override, and the first usable
 * value wins. Size names are normalized to small, medium, large or custom. Only custom uses a
 * numeric value, which is scaled and clamped per element, with medium as the fallback everywhere.
 * The card methods convert the same editor values into preview dp and sp, and the single-object
 * overloads pass that object as the override with no template.
 */
package com.talvivia.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Receipt display settings: logo / address / mobile visibility, logo, QR and
 * shop-name sizes, and header / footer notes. A toggle that is missing, null,
 * empty or not understood counts as shown.
 */
public final class ReceiptStyle {
    private ReceiptStyle() {}

    /** Logo width in pixels per size name, and the clamp for custom widths. */
    public static final int LOGO_SMALL_PX = 100;
    public static final int LOGO_MEDIUM_PX = 160;
    public static final int LOGO_LARGE_PX = 240;
    public static final int LOGO_MIN_PX = 40;
    public static final int LOGO_MAX_PX = 576;

    /** QR width in pixels per size name, and the clamp for custom widths. */
    public static final int QR_SMALL_PX = 100;
    public static final int QR_MEDIUM_PX = 160;
    public static final int QR_LARGE_PX = 240;
    public static final int QR_MIN_PX = 40;
    public static final int QR_MAX_PX = 576;

    /** Shop name text size in pixels per size name, and the clamp for custom values. */
    public static final int SHOP_NAME_SMALL_PX = 36;
    public static final int SHOP_NAME_MEDIUM_PX = 46;
    public static final int SHOP_NAME_LARGE_PX = 56;
    public static final int SHOP_NAME_MIN_PX = 24;
    public static final int SHOP_NAME_MAX_PX = 72;

    /** Visibility rule: numbers are shown unless zero, strings unless zero or "false". */
    public static boolean show(JSONObject settings, String key) {
        // A null object, a null key or a missing setting all mean shown, so an empty configuration
        // displays everything.
        if (settings == null || key == null || !settings.has(key) || settings.isNull(key)) return true;
        Object value = settings.opt(key);
        // Numbers are checked before booleans; 0 and 0.0 hide, and any other number shows.
        if (value instanceof Number) return ((Number) value).doubleValue() != 0;
        if (value instanceof Boolean) return (Boolean) value;
        String s = String.valueOf(value).trim();
        if (s.isEmpty()) return true;
        // Numeric text follows the number rule: "0" hides and "1" shows. Other text hides only for
        // "false", ignoring letter case, so "no" still shows.
        try { return Double.parseDouble(s) != 0; } catch (Throwable t) {
            return !"false".equalsIgnoreCase(s);
        }
    }

    public static boolean showLogo(JSONObject settings) { return show(settings, "show_logo"); }
    public static boolean showAddress(JSONObject settings) { return show(settings, "show_address"); }
    public static boolean showMobile(JSONObject settings) { return show(settings, "show_mobile"); }

    /**
     * The first object decides when it carries the key; otherwise the second
     * one does.
     */
    public static boolean show(JSONObject template, JSONObject override, String key) {
        // Only a present, non-null key in the template decides; an explicit null there defers to
        // the override.
        if (template != null && template.has(key) && !template.isNull(key)) return show(template, key);
        return show(override, key);
    }

    public static boolean showLogo(JSONObject template, JSONObject override) {
        return show(template, override, "show_logo");
    }
    public static boolean showAddress(JSONObject template, JSONObject override) {
        return show(template, override, "show_address");
    }
    public static boolean showMobile(JSONObject template, JSONObject override) {
        return show(template, override, "show_mobile");
    }

    /** Normalizes a size name to small, medium, large or custom; anything else is medium. */
    public static String logoSizeName(String raw) {
        if (raw == null) return "medium";
        String lower = raw.trim().toLowerCase(Locale.US);
        // Input is trimmed and lower-cased first, so " Large " counts as large, while "huge"
        // becomes medium.
        return "small".equals(lower) || "medium".equals(lower) || "large".equals(lower)
                || "custom".equals(lower)
            ? lower : "medium";
    }

    /** Logo width in pixels; a custom width is clamped to LOGO_MIN_PX..LOGO_MAX_PX. */
    public static int logoWidthPx(String sizeName, int customPct) {
        String s = logoSizeName(sizeName);
        if ("small".equals(s)) return LOGO_SMALL_PX;
        if ("large".equals(s)) return LOGO_LARGE_PX;
        if ("custom".equals(s)) {
            // Custom without a positive width falls back to the medium width.
            if (customPct <= 0) return LOGO_MEDIUM_PX;
            // The value is used as pixels directly: 30 becomes 40, 600 becomes 576, and 200 stays
            // 200.
            return java.lang.Math.max(LOGO_MIN_PX, java.lang.Math.min(LOGO_MAX_PX, customPct));
        }
        return LOGO_MEDIUM_PX;
    }

    public static int logoWidthPx(JSONObject settings) { return logoWidthPx(null, settings); }

    /** Top-level values of the first object win, then its "shop" object, then the second object. */
    public static int logoWidthPx(JSONObject template, JSONObject override) {
        JSONObject tShop = template == null ? null : template.optJSONObject("shop");
        String size = pickString(template, "logo_size");
        if (size == null) size = pickString(tShop, "logo_size");
        if (size == null) size = pickString(override, "logo_size");
        // Size and width are looked up separately, so the size name can come from the override
        // while the width comes from the template.
        int customPct = pickWidth(template, "logo_width");
        if (customPct <= 0) customPct = pickWidth(tShop, "logo_width");
        // Example: a template whose shop object holds logo_size custom and logo_width 200 gives
        // 200, even if the override names small.
        return logoWidthPx(size, customPct <= 0 ? pickWidth(override, "logo_width") : customPct);
    }

    public static String logoSizeOf(JSONObject settings) { return logoSizeOf(null, settings); }

    /** Same lookup order as logoWidthPx. */
    public static String logoSizeOf(JSONObject template, JSONObject override) {
        JSONObject tShop = template == null ? null : template.optJSONObject("shop");
        String size = pickString(template, "logo_size");
        if (size == null) size = pickString(tShop, "logo_size");
        if (size == null) size = pickString(override, "logo_size");
        return logoSizeName(size);
    }

    // ---- QR size ----

    public static String qrSizeName(String raw) { return logoSizeName(raw); }

    /** QR width in pixels; a custom value is scaled by 160/140 and clamped to QR_MIN_PX..QR_MAX_PX. */
    public static int qrWidthPx(String sizeName, int customPct) {
        String s = qrSizeName(sizeName);
        if ("small".equals(s)) return QR_SMALL_PX;
        if ("large".equals(s)) return QR_LARGE_PX;
        if ("custom".equals(s)) {
            if (customPct <= 0) return QR_MEDIUM_PX;
            // Example: 140 scales to 160 and 70 to 80; 20 scales to 23, which the clamp lifts to
            // 40.
            return java.lang.Math.max(QR_MIN_PX,
                java.lang.Math.min(QR_MAX_PX, java.lang.Math.round(customPct * 160f / 140f)));
        }
        return QR_MEDIUM_PX;
    }

    public static int qrWidthPx(JSONObject settings) { return qrWidthPx(null, settings); }

    /** Same lookup order as logoWidthPx. */
    public static int qrWidthPx(JSONObject template, JSONObject override) {
        JSONObject tShop = template == null ? null : template.optJSONObject("shop");
        String size = pickString(template, "qr_size");
        if (size == null) size = pickString(tShop, "qr_size");
        if (size == null) size = pickString(override, "qr_size");
        int customPct = pickWidth(template, "qr_width");
        if (customPct <= 0) customPct = pickWidth(tShop, "qr_width");
        return qrWidthPx(size, customPct <= 0 ? pickWidth(override, "qr_width") : customPct);
    }

    public static String qrSizeOf(JSONObject settings) { return qrSizeOf(null, settings); }

    /** Same lookup order as qrWidthPx. */
    public static String qrSizeOf(JSONObject template, JSONObject override) {
        JSONObject tShop = template == null ? null : template.optJSONObject("shop");
        String size = pickString(template, "qr_size");
        if (size == null) size = pickString(tShop, "qr_size");
        if (size == null) size = pickString(override, "qr_size");
        return qrSizeName(size);
    }

    // ---- Shop name size ----

    public static String shopNameSizeName(String raw) { return logoSizeName(raw); }

    /** Shop name size in pixels; a custom value is scaled by 46/19 and clamped to SHOP_NAME_MIN_PX..SHOP_NAME_MAX_PX. */
    public static int shopNamePx(String sizeName, int customPct) {
        String s = shopNameSizeName(sizeName);
        if ("small".equals(s)) return SHOP_NAME_SMALL_PX;
        if ("large".equals(s)) return SHOP_NAME_LARGE_PX;
        if ("custom".equals(s)) {
            if (customPct <= 0) return SHOP_NAME_MEDIUM_PX;
            // Example: 19 gives 46; 30 rounds to 73 and is capped at 72; 5 rounds to 12 and is
            // raised to 24.
            return java.lang.Math.max(SHOP_NAME_MIN_PX,
                java.lang.Math.min(SHOP_NAME_MAX_PX,
                    java.lang.Math.round(customPct * 46f / 19f)));
        }
        return SHOP_NAME_MEDIUM_PX;
    }

    public static int shopNamePx(JSONObject settings) { return shopNamePx(null, settings); }

    /** Same lookup order as logoWidthPx. */
    public static int shopNamePx(JSONObject template, JSONObject override) {
        JSONObject tShop = template == null ? null : template.optJSONObject("shop");
        String size = pickString(template, "shop_name_size");
        if (size == null) size = pickString(tShop, "shop_name_size");
        if (size == null) size = pickString(override, "shop_name_size");
        int customPct = pickWidth(template, "shop_name_px");
        if (customPct <= 0) customPct = pickWidth(tShop, "shop_name_px");
        // If neither template level has a positive shop_name_px, the override's value is used, and
        // it only matters when the size name resolves to custom.
        return shopNamePx(size, customPct <= 0 ? pickWidth(override, "shop_name_px") : customPct);
    }

    public static String shopNameSizeOf(JSONObject settings) { return shopNameSizeOf(null, settings); }

    /** Same lookup order as shopNamePx. */
    public static String shopNameSizeOf(JSONObject template, JSONObject override) {
        JSONObject tShop = template == null ? null : template.optJSONObject("shop");
        String size = pickString(template, "shop_name_size");
        if (size == null) size = pickString(tShop, "shop_name_size");
        if (size == null) size = pickString(override, "shop_name_size");
        return shopNameSizeName(size);
    }

    /** Preview card QR size in dp: 150 by default, otherwise scaled by 150/160 and clamped to 60..280. */
    public static int qrCardDp(int editorQrWidthPct) {
        // Zero or a negative value means no editor value, which gives the default.
        if (editorQrWidthPct <= 0) return 150;
        // Example: 160 gives 150, and 320 gives 300, which is capped at 280.
        return java.lang.Math.max(60,
            java.lang.Math.min(280, java.lang.Math.round(editorQrWidthPct * 150f / 160f)));
    }

    /** Preview card shop name size in sp: 19 by default, otherwise scaled by 19/46 and clamped to 12..30. */
    public static float shopNameCardSp(int editorShopNamePct) {
        if (editorShopNamePct <= 0) return 19f;
        // The value is rounded to a whole number before clamping: 46 gives 19, and 100 gives 41,
        // which is capped at 30.
        return java.lang.Math.max(12f,
            java.lang.Math.min(30f, java.lang.Math.round(editorShopNamePct * 19f / 46f)));
    }

    private static String pickString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        String value = json.optString(key, "");
        // Empty text and the literal "null" return null, so the caller moves on to the next
        // source.
        return value.isEmpty() || "null".equals(value) ? null : value;
    }

    private static int pickWidth(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return 0;
        // optInt yields 0 for values it cannot read as a number; zero and negatives both mean
        // unset.
        int value = json.optInt(key, 0);
        return value > 0 ? value : 0;
    }

    // ========== Header / footer notes ==========

    /** Note text from the first object, else from the second; empty when absent. */
    public static String note(JSONObject template, JSONObject override, String key) {
        // A blank or "null" template note counts as absent and the override is tried next; the
        // result is trimmed either way.
        String s = clean(template == null ? null : template.optString(key, ""));
        if (!s.isEmpty()) return s;
        return clean(override == null ? null : override.optString(key, ""));
    }

    /** Note at the top of the receipt; empty when absent. */
    public static String headerNote(JSONObject template, JSONObject override) {
        return note(template, override, "header_note");
    }

    /** Note at the bottom of the receipt; empty when absent. */
    public static String receiptNote(JSONObject template, JSONObject override) {
        return note(template, override, "receipt_note");
    }

    private static String clean(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        return "null".equals(s) ? "" : s;
    }

    /** Splits a note into its non-blank lines, dropping a trailing carriage return from each. */
    public static List<String> lines(String note) {
        List<String> out = new ArrayList<>();
        if (note == null || note.isEmpty()) return out;
        // The -1 limit keeps trailing empty pieces, which the blank check below then drops.
        for (String line : note.split("\n", -1)) {
            // Strips the carriage return left by CRLF line endings: "Thanks\r\n\r\nCome again"
            // gives Thanks and Come again.
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            // Lines are otherwise kept untrimmed, so leading spaces used for indentation survive.
            if (!line.trim().isEmpty()) out.add(line);
        }
        return out;
    }
}
