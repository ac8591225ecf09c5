/*
 * Renders one barcode label for the bitmap print path: the job's text above, an EAN-13 barcode drawn
 * with ZXing and its digits, then the text below, centred at the paper width. Null when the label
 * can't be made (for example a code ZXing rejects), so PrintRouter takes its legacy label route.
 */
package com.talvivia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.List;

public final class LabelImage {
    private LabelImage() {}

    public static Bitmap render(PrintRouter.LabelJob job, int widthPx) {
        try {
            float ts = widthPx >= 576 ? 26f : 20f;
            List<Bitmap> parts = new ArrayList<>();
            if (job.before != null && !job.before.trim().isEmpty())
                parts.add(PrintImage.styledTextToBitmap(job.before.trim(), widthPx, ts, true, Layout.Alignment.ALIGN_CENTER));
            if (job.ean13 != null) {
                parts.add(barcode(job.ean13, widthPx));
                parts.add(PrintImage.styledTextToBitmap(job.ean13, widthPx, ts, false, Layout.Alignment.ALIGN_CENTER));
            }
            if (job.after != null && !job.after.trim().isEmpty())
                parts.add(PrintImage.styledTextToBitmap(job.after.trim(), widthPx, ts, false, Layout.Alignment.ALIGN_CENTER));
            if (parts.isEmpty()) return null;
            int h = 0;
            for (Bitmap b : parts) h += b.getHeight();
            Bitmap out = Bitmap.createBitmap(widthPx, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            c.drawColor(Color.WHITE);
            int y = 0;
            for (Bitmap b : parts) { c.drawBitmap(b, 0, y, null); y += b.getHeight(); }
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Bars over about 80% of the width, a quarter of the width tall (at least 60 px). */
    private static Bitmap barcode(String ean13, int widthPx) throws Exception {
        int w = widthPx * 4 / 5, h = Math.max(60, widthPx / 4);
        BitMatrix m = new MultiFormatWriter().encode(ean13, BarcodeFormat.EAN_13, w, h);
        int mw = m.getWidth();
        int[] row = new int[widthPx];
        int left = Math.max(0, (widthPx - mw) / 2);
        for (int x = 0; x < widthPx; x++) {
            int mx = x - left;
            row[x] = (mx >= 0 && mx < mw && m.get(mx, 0)) ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap bmp = Bitmap.createBitmap(widthPx, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) bmp.setPixels(row, 0, widthPx, 0, y, widthPx, 1);
        return bmp;
    }
}
