/*
 * Turns text and existing bitmaps into black/white images and packs them into ESC/POS raster bytes
 * for a receipt printer. The text renderers lay text out with StaticLayout inside a margin of
 * max(10, width/24) pixels, draw it on a white canvas and, except for testPageBitmap, pass the
 * result through toMono. forPrint first scales a bitmap to the paper width. escposRaster is always
 * the last step: it reads only the red channel of each pixel, so it works best on a bitmap that
 * toMono has already reduced to pure black and white.
 */
package com.talvivia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;

/**
 * PrintImage — টেক্সট/লোগো → 1-bit বিটম্যাপ ও ESC/POS GS v 0 রাস্টার কমান্ড।
 */
public final class PrintImage {

  /**
   * The private constructor means the class is only ever used through its static helpers.
   */
  private PrintImage() {}

  /** Scales the bitmap (bilinear) to targetPx wide, then converts it to black/white.
      No scaling when it already has the target width. */
  public static Bitmap forPrint(Bitmap b, int targetPx) {
    if (b == null) return null;
    if (b.getWidth() == targetPx) return toMono(b);
    // The height keeps the aspect ratio: a 1000x500 bitmap at targetPx 384 becomes 384 x round(500
    // * 0.384) = 192, and max(1, …) stops a very flat image from rounding to zero rows.
    int h = Math.max(1, Math.round(b.getHeight() * ((float) targetPx / b.getWidth())));
    Bitmap scaled = Bitmap.createScaledBitmap(b, targetPx, h, true);
    return toMono(scaled);
  }

  /** যেকোনো বিটম্যাপকে সাদা/কালো করে: অস্বচ্ছ ও luminance < 160 হলে কালো, বাকি সব সাদা। */
  public static Bitmap toMono(Bitmap b) {
    int w = b.getWidth(), h = b.getHeight();
    // A zero-sized bitmap is returned unchanged, because Bitmap.createBitmap rejects zero
    // dimensions.
    if (w <= 0 || h <= 0) return b;
    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    // One row buffer is reused for every line, so the extra memory is w ints rather than w*h.
    int[] px = new int[w];
    for (int y = 0; y < h; y++) {
      b.getPixels(px, 0, w, 0, y, w, 1);
      for (int i = 0; i < w; i++) {
        int c = px[i];
        // Perceived-brightness luminance (weights sum to 1000).
        int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
        int a = Color.alpha(c);
        // Only opaque DARK ink becomes black; light or transparent pixels stay white.
        int v = (a >= 128 && lum < 160) ? 0xFF000000 : 0xFFFFFFFF;
        px[i] = v;
      }
      // Rows are written into a new ARGB_8888 bitmap, so the caller's bitmap is not modified.
      out.setPixels(px, 0, w, 0, y, w, 1);
    }
    return out;
  }

  /** Monospace text rendered at the default scale. */
  public static Bitmap textToBitmap(String text, int widthPx) {
    // A scale of 1.0 keeps the base text size that the three-argument overload picks from the
    // width.
    return textToBitmap(text, widthPx, 1.0f);
  }

  /** Monospace text with the font size multiplied by scale. */
  public static Bitmap textToBitmap(String text, int widthPx, float scale) {
    // Tabs become four spaces, and blank input becomes one space so that the layout still has text
    // and the bitmap gets a non-zero height.
    String safe = text == null ? "" : text.replace("\t", "    ");
    if (safe.trim().isEmpty()) safe = " ";

    // For 384 px paper, pad = max(10, 16) = 16 and the text area is 352 px; for 576 px paper, pad
    // is 24 and the text area is 528 px.
    int pad = Math.max(10, widthPx / 24);
    int textWidth = widthPx - pad * 2;

    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTypeface(Typeface.MONOSPACE);
    // Paper 576 px or wider gets 26 px type and narrower paper gets 19 px, both multiplied by
    // scale; scale 1.5 at 384 px gives 28.5 px.
    paint.setTextSize((widthPx >= 576 ? 26f : 19f) * scale);
    // Lines are spaced at 1.18 times their height plus 2 px, and includePad is false so no extra
    // font padding is added above or below.
    StaticLayout layout = new StaticLayout(safe, paint, textWidth,
        Layout.Alignment.ALIGN_NORMAL, 1.18f, 2f, false);

    // The bitmap height is the laid-out text height plus the same padding above and below.
    Bitmap bmp = Bitmap.createBitmap(widthPx, layout.getHeight() + pad * 2, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    c.drawColor(Color.WHITE);
    // save/translate/restore draw the layout at the padding offset without changing the canvas
    // state for later drawing.
    c.save();
    c.translate(pad, pad);
    layout.draw(c);
    c.restore();
    // Anti-aliased glyph edges are gray at this point; toMono snaps them to pure black or white.
    return toMono(bmp);
  }

  /**
   * Styled text (alignment + size + bold) rasterized as a black/white bitmap
   * for image printing.
   */
  public static Bitmap styledTextToBitmap(String text, int widthPx, float textSizePx,
                                          boolean bold, Layout.Alignment alignment) {
    String safe = text == null ? "" : text.replace("\t", "    ");
    if (safe.trim().isEmpty()) safe = " ";

    int pad = Math.max(10, widthPx / 24);
    int contentW = widthPx - pad * 2;

    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    // Unlike textToBitmap, this uses the default proportional typeface, and bold is simulated with
    // fake bold rather than a bold font file.
    paint.setTypeface(Typeface.DEFAULT);
    paint.setTextSize(textSizePx);
    paint.setFakeBoldText(bold);
    StaticLayout layout = new StaticLayout(safe, paint, contentW,
        alignment == null ? Layout.Alignment.ALIGN_NORMAL : alignment, 1.18f, 2f, false);

    Bitmap bmp = Bitmap.createBitmap(widthPx, layout.getHeight() + pad * 2, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    c.drawColor(Color.WHITE);
    c.save();
    c.translate(pad, pad);
    layout.draw(c);
    c.restore();
    return toMono(bmp);
  }

  /**
   * Test print page: centred bold title, a dashed rule, up to four lines from
   * [lines] and a centred footer [chinha].
   */
  public static Bitmap testPageBitmap(String title, int widthPx, int base, String[] lines, String chinha) {
    int pad = Math.max(10, widthPx / 24);
    int w = widthPx - pad * 2;
    // A blank or null title falls back to "TalviVia".
    String head = (title == null || title.trim().isEmpty()) ? "TalviVia" : title.trim();
    String t = lines != null && lines.length > 0 ? lines[0] : "";
    String f = lines != null && lines.length > 1 ? lines[1] : "";
    String bn = lines != null && lines.length > 2 ? lines[2] : "";
    String conv = lines != null && lines.length > 3 ? lines[3] : "";
    // Six blocks are drawn top to bottom; missing entries in lines, and a null chinha, become
    // empty strings.
    String[] txt = {head, t, f, bn, conv, (chinha == null ? "" : chinha)};
    // With base 20, the sizes are 30, 17, 20, 25, 22 and 16 px, in the same order as txt.
    float[]  sz  = {base * 1.5f, base * .85f, base, base * 1.25f, base * 1.1f, base * .8f};
    boolean[] bold = {true, false, false, false, true, false};
    Layout.Alignment[] al = {Layout.Alignment.ALIGN_CENTER, Layout.Alignment.ALIGN_NORMAL,
        Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_NORMAL, Layout.Alignment.ALIGN_CENTER};
    StaticLayout[] L = new StaticLayout[txt.length];
    int h = pad * 2;
    TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(Color.BLACK);
    // This first pass only measures: it adds each layout height plus a 10 px gap after the title
    // and 6 px after the others, which the drawing loop must repeat exactly.
    for (int i = 0; i < txt.length; i++) {
      p.setTextSize(sz[i]);
      p.setFakeBoldText(bold[i]);
      L[i] = new StaticLayout(txt[i], p, w, al[i], 1.15f, 2f, false);
      h += L[i].getHeight() + (i == 0 ? 10 : 6);
    }
    Bitmap b = Bitmap.createBitmap(widthPx, h, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    c.drawColor(Color.WHITE);
    int y = pad;
    for (int i = 0; i < L.length; i++) {
      c.save(); c.translate(pad, y); L[i].draw(c); c.restore();
      // y advances by the same height and gap as in the measuring loop, so the last block ends
      // exactly at h - pad.
      y += L[i].getHeight() + (i == 0 ? 10 : 6);
      if (i == 0) {
        Paint gray = new Paint(Paint.ANTI_ALIAS_FLAG);
        gray.setColor(Color.DKGRAY); gray.setStrokeWidth(2f);
        gray.setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
        // The dash pattern is 8 px drawn and 6 px gap, placed 4 px above the next block inside the
        // 10 px gap after the title.
        c.drawLine(pad, y - 4, widthPx - pad, y - 4, gray);
      }
    }
    // The result is not passed through toMono, so anti-aliased gray stays in the image until
    // escposRaster thresholds it.
    return b;
  }

  /** মনো বিটম্যাপ → ESC/POS GS v 0 রাস্টার ইমেজ কমান্ড (192 লাইনের স্ট্রিপে ভাঙা)। */
  public static byte[] escposRaster(Bitmap b) {
    int w = b.getWidth(), h = b.getHeight();
    // Each row is rounded up to whole bytes: a width of 380 needs 48 bytes, and the last 4 bits
    // stay 0.
    int bytesPerRow = (w + 7) / 8;
    int[] px = new int[w];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // ESC @ resets the printer before the first image strip.
    out.write(0x1B); out.write(0x40); // init

    int y = 0;
    while (y < h) {
      // The image is sent in strips of at most 192 rows, each with its own header; 500 rows become
      // strips of 192, 192 and 116.
      int sh = Math.min(192, h - y);
      // The header is GS v 0 with mode 0, followed by the bytes per row and the strip height, each
      // as a little-endian low/high pair.
      out.write(0x1D); out.write(0x76); out.write(0x30); out.write(0);
      out.write(bytesPerRow & 0xFF); out.write((bytesPerRow >> 8) & 0xFF);
      out.write(sh & 0xFF); out.write((sh >> 8) & 0xFF);
      for (int r = y; r < y + sh; r++) {
        b.getPixels(px, 0, w, 0, r, w, 1);
        for (int bx = 0; bx < bytesPerRow; bx++) {
          int bv = 0;
          for (int bit = 0; bit < 8; bit++) {
            int x = bx * 8 + bit;
            if (x < w) {
              int red = Color.red(px[x]);
              // The most significant bit is the leftmost of the 8 pixels, and a set bit prints a
              // dot.
              if (red < 128) bv |= (0x80 >> bit); // কালো → বিট
            }
          }
          out.write(bv);
        }
      }
      y += sh;
    }
    return out.toByteArray();
  }
}
