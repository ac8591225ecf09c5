/*
 * Interprets a product's "stock" field, where JSON null means stock is not tracked and 0 means
 * sold out, and keeps the two apart in every helper. Readers return null, Double.MAX_VALUE or a
 * dash for untracked products. Writers turn entered text into the payload value, with blank text
 * becoming JSON null. Products with variants summarise stock as the sum of their tracked variants.
 */
package com.talvivia.app;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stok mantığı: {@code stock: null} "izlenmiyor" demektir; {@code 0} = tükendi.
 */
public final class StockLogic {
    private StockLogic() {}

    /** İzlenen stok, izlenmeyeninden AYRIDIR — birleşmezler. */
    public static boolean isTracked(JSONObject product) {
        // A null product, or a stock key that is absent or JSON null, counts as untracked.
        return product != null && !product.isNull("stock");
    }

    /** İzlenmiyorsa {@code null} döner; bu, "0"a çevrilemez. */
    public static Double stockOrNull(JSONObject product) {
        // A stock value that is present but not numeric falls back to 0.
        return product == null || product.isNull("stock") ? null : product.optDouble("stock", 0);
    }

    /** İzlenmiyorsa engelleme YOK demektir, yani sonsuz kabul edilir. */
    public static double capOrMax(JSONObject product) {
        // Untracked stock yields Double.MAX_VALUE, so any quantity check against it passes.
        return product == null || product.isNull("stock") ? Double.MAX_VALUE : product.optDouble("stock", 0);
    }

    /** İzlenmiyorsa stok yerine tire gösterir. */
    public static String displayOrDash(JSONObject product, String stockWithUnit) {
        return isTracked(product) ? stockWithUnit : "—";
    }

    /** İzlenmiyor = düşük stok yok. */
    public static boolean isLowStock(JSONObject product) {
        // A missing threshold counts as 0, so stock 0 is low but 1 is not; stock 3 with threshold
        // 5 is low.
        return isTracked(product)
                && product.optDouble("stock", 0) <= product.optDouble("low_stock_threshold", 0);
    }

    /** "boş = izlenmiyor" kontratı. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Kaydedilebilir mi? Boş geçerlidir; negatif veya okunamayan metin reddedilir. */
    public static boolean isValidStockText(String s) {
        if (isBlank(s)) return true; // izlenmiyor demek, engel YOK
        try {
            // Commas are removed, not read as decimal marks: "1,5" becomes 15 and "1,234.5"
            // becomes 1234.5. Text made only of commas is empty after cleaning and is accepted.
            String cleaned = s.trim().replace(",", "");
            if (cleaned.isEmpty()) return true;
            double d = Double.parseDouble(cleaned);
            // Negative or unparsable text falls through to false.
            if (d >= 0) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Sunucuya giden stok değeri: boş JSON null, negatif sıfır,
     * okunamayan metin sıfır.
     */
    public static Object payloadStock(String s) {
        if (isBlank(s)) return JSONObject.NULL; // izlenmiyor = stok YOK
        try {
            // This uses the same cleaning as isValidStockText, so "2,000" is sent as 2000.0 and
            // "," is sent as JSON null.
            String cleaned = s.trim().replace(",", "");
            if (cleaned.isEmpty()) return JSONObject.NULL;
            double d = Double.parseDouble(cleaned);
            return d < 0 ? 0.0 : d; // negatif sessizce sıfır, çevrilmez
        } catch (Throwable e) {
            return 0.0; // okunamıyorsa gürültü yapma, sıfır
        }
    }

    /** {@link #payloadStock} sonucunu "stock" alanına yazar. */
    public static void putPayloadStock(JSONObject o, String s) {
        try { o.put("stock", payloadStock(s)); } catch (Throwable ignored) {}
    }

    /** Satırdaki stoğu hedefe kopyalar; satır yoksa veya stok null ise JSON null yazar. */
    public static void putStockFromRow(JSONObject v, JSONObject row) {
        try {
            // A missing row or null stock keeps the target untracked rather than setting it to
            // zero.
            if (row == null || row.isNull("stock")) v.put("stock", JSONObject.NULL);
            else v.put("stock", row.optDouble("stock", 0));
        } catch (Throwable ignored) {}
    }

    /** Varyantların stok toplamı; hiçbir varyant izlenmiyorsa {@code null}. */
    public static Double sumVariantStocks(JSONArray variants) {
        // A missing or empty array gives null, the same as untracked.
        if (variants == null || variants.length() == 0) return null;
        double sum = 0;
        boolean any = false;
        for (int i = 0; i < variants.length(); i++) {
            JSONObject v = variants.optJSONObject(i);
            // For example, stocks 5, null and 3 give 8.0. All null gives null, while tracked zeros
            // give 0.0.
            if (v == null || v.isNull("stock")) continue;
            sum += v.optDouble("stock", 0);
            any = true;
        }
        return any ? sum : null;
    }

    /**
     * Yerel ürünün özet stoğu: varyantlı ürünse {@link #sumVariantStocks},
     * yoksa {@link #stockOrNull}.
     */
    public static Double localProductStock(JSONObject localProduct, JSONArray localVariants) {
        // Any non-empty variant array decides the result, and the product's own stock field is
        // then ignored.
        return localVariants != null && localVariants.length() > 0
            ? sumVariantStocks(localVariants) : stockOrNull(localProduct);
    }
}
