/*
 * Encodes a text payload into a black-on-white QR Bitmap with ZXing, and pulls a usable qr object
 * out of an order JSON. Both methods return null rather than throwing, so callers need only a null
 * check.
 */
package com.talvivia.app;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

/**
 * QR পেলোড থেকে রেন্ডারেবল Bitmap বানানো +
 * অর্ডার JSON থেকে QR অবজেক্ট বের করার ইউটিলিটি।
 *
 *   - {@link #qrOf(JSONObject)} → অর্ডার JSON থেকে তার qr অবজেক্ট বের করে (না থাকলে null)
 *   - {@link #encode(String, int)} → পেলোডকে QR Bitmap-এ এনকোড করে
 */
public final class QrBitmap {

    private QrBitmap() {}

    /** পেলোডকে size×size QR Bitmap-এ এনকোড। ব্যর্থ হলে null। */
    public static Bitmap encode(String payload, int size) {
        if (payload == null || payload.isEmpty() || size <= 0) return null;
        try {
            // The matrix is requested at size×size, so each matrix cell maps to exactly one bitmap
            // pixel. Any ZXing failure, such as a payload too long for a QR code, lands in the
            // catch and returns null.
            BitMatrix m = new MultiFormatWriter().encode(payload, BarcodeFormat.QR_CODE, size, size);
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    bmp.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            return bmp;
        } catch (Throwable ignore) {
            return null;
        }
    }

    /** অর্ডার JSON থেকে qr অবজেক্ট বের করো; না থাকলে বা payload খালি হলে null। */
    public static JSONObject qrOf(JSONObject order) {
        if (order == null) return null;
        JSONObject qr = order.optJSONObject("qr");
        if (qr == null) return null;
        String payload = qr.optString("payload", "");
        // optString reads a JSON null under payload back as the text "null", so that case is
        // rejected the same way as an empty string.
        if (payload.isEmpty() || "null".equals(payload)) return null;
        return qr;
    }
}
