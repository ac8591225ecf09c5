/*
 * Loads remote images into an ImageView or returns them as Bitmaps. It checks a shared in-memory
 * LRU cache first, then a file cache under the app cache directory, then downloads over HTTPS.
 * load does the disk and network work on a new thread and posts the result to the main thread,
 * while fetchBitmap runs the same chain on the caller's thread. Both paths key the disk file name
 * on the exact URL string; the memory cache uses it too, with full-size bitmaps under their own key.
 */
package com.talvivia.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/** تحميل الصور مع كاش ذاكرة + ملف. */
public final class ImageLoader {
    /**
     * The budget is 8 MiB of pixel bytes because sizeOf reports getByteCount. For example, a
     * 1000x800 ARGB_8888 bitmap counts 3,200,000 bytes, about 38% of the 8,388,608 limit, and the
     * least recently used entries are evicted once the total passes it.
     */
    private static final LruCache<String, Bitmap> MEM = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bmp) { return bmp == null ? 0 : bmp.getByteCount(); }
    };
    /**
     * Worker threads post view updates through this handler so they run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private ImageLoader(){}

    public static void load(final Context ctx, final String url, final ImageView target){
        // A null target is ignored. A blank url clears the tag as well as the image, so a load
        // still pending for an earlier url fails its tag check and never lands here.
        if (target == null) return;
        if (url == null || url.trim().isEmpty()) {
            target.setTag(null); target.setImageDrawable(null); target.setBackgroundColor(Ui.PLACEHOLDER); return;
        }
        // The tag holds the latest url asked for this view. The posted callback compares against
        // it, so a reused view that was given another url before the download finished keeps its
        // newer image.
        target.setTag(url);
        Bitmap cached = MEM.get(url);
        if (cached != null) { target.setImageBitmap(cached); return; }
        target.setImageDrawable(null);
        target.setBackgroundColor(Ui.PLACEHOLDER);
        // The worker thread captures only the application context, not the caller's context.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            Bitmap bmp = loadFromDisk(app, url);
            if (bmp == null) bmp = download(app, url);
            final Bitmap result = bmp;
            // The result is cached even if the view has since moved on, so the next request for
            // this url hits memory.
            if (result != null) MEM.put(url, result);
            MAIN.post(() -> {
                if (result != null && url.equals(target.getTag())) target.setImageBitmap(result);
            });
        }).start();
    }

    /** يجلب صورة URL كـ Bitmap مصغّرة إلى النصف. */
    public static Bitmap fetchBitmap(Context ctx, String url){
        return fetchBitmap(ctx, url, 2);
    }
    /** يجلب صورة URL كـ Bitmap بحجمها الكامل دون تصغير. */
    public static Bitmap fetchBitmapFull(Context ctx, String url){
        return fetchBitmap(ctx, url, 1);
    }
    /**
     * Blocks on disk and network I/O, so it belongs off the main thread. sample becomes the decode
     * inSampleSize: 2 halves width and height, and 1 keeps the full size.
     */
    private static Bitmap fetchBitmap(Context ctx, String url, int sample){
        if (ctx == null || url == null || url.trim().isEmpty()) return null;
        String key = sample == 2 ? url : url + "#s" + sample;
        Bitmap cached = MEM.get(key);
        if (cached != null) return cached;
        Context app = ctx.getApplicationContext();
        Bitmap bmp = loadFromDisk(app, url, sample);
        if (bmp == null) bmp = download(app, url, sample);
        if (bmp != null) MEM.put(key, bmp);
        return bmp;
    }

    /**
     * Names the file with the lowercase hex MD5 of the UTF-8 URL, which is 32 characters plus
     * ".img", inside cacheDir/imgcache. Any failure returns null, and callers treat that as no
     * disk entry.
     */
    private static File diskFile(Context ctx, String url){
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(url.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b));
            File dir = new File(ctx.getCacheDir(), "imgcache");
            if (!dir.exists()) dir.mkdirs();
            return new File(dir, hex.toString() + ".img");
        } catch (Throwable t){ return null; }
    }
    /**
     * Decodes only a non-empty file. Errors are swallowed and return null, so the caller falls
     * through to a download.
     */
    private static Bitmap loadFromDisk(Context ctx, String url){ return loadFromDisk(ctx, url, 2); }
    private static Bitmap loadFromDisk(Context ctx, String url, int sample){
        try {
            File f = diskFile(ctx, url);
            if (f != null && f.exists() && f.length() > 0) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = Math.max(1, sample);
                return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            }
        } catch (Throwable ignored){}
        return null;
    }
    private static Bitmap download(Context ctx, String url){ return download(ctx, url, 2); }
    private static Bitmap download(Context ctx, String url, int sample){
        // Only https URLs are fetched. Any other scheme returns null without opening a connection.
        if (url == null || !url.toLowerCase(Locale.ROOT).startsWith("https://")) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", ApiClient.UA);
            // Every status other than 200 yields null.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Buffers the whole body in memory so the same bytes can be both decoded and written
            // to disk.
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            byte[] bytes = bos.toByteArray();
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Clamped to at least 1. For example, sample 2 decodes a 1200x900 image as 600x450.
            o.inSampleSize = Math.max(1, sample);
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            // Writes the original bytes to disk only after they decoded, so the disk cache holds
            // only images that decode.
            if (bmp != null) {
                File f = diskFile(ctx, url);
                if (f != null) { try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(bytes); } }
            }
            return bmp;
        } catch (Throwable t) { return null; }
        finally { if (c != null) c.disconnect(); }
    }
}
