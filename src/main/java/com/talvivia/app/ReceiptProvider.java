/*
 * Lets other apps read files from three subfolders of the app cache, mapping each content uri back
 * to a file and opening it read-only whatever mode is asked. The static helpers build the uris and
 * resolve decodes them; resolve is the only path from a uri to a file. The table-style operations
 * do nothing, so the provider serves file streams only.
 */
package com.talvivia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/**
 * Serves files from the app's cache folders (receipts, backups, exports)
 * read-only through content:// uris.
 */
public class ReceiptProvider extends ContentProvider {

    public static final String AUTHORITY = "com.talvivia.app.receipts";

    public static Uri uriFor(File receiptFile) {
        // Produces a single-segment uri, which resolve maps to the receipts folder.
        return Uri.parse("content://" + AUTHORITY + "/" + receiptFile.getName());
    }

    /**
     * Uri whose first segment is the file's cache folder when that folder is
     * allowed, else "receipts".
     */
    public static Uri uriForFile(File shareFile) {
        File parent = shareFile.getParentFile();
        String scope = parent == null ? "receipts" : parent.getName();
        // A file outside the three allowed folders still gets a receipts uri, so it is found only
        // if a file of that name also sits in receipts.
        if (!isAllowedSub(scope)) scope = "receipts";
        return Uri.parse("content://" + AUTHORITY + "/" + scope + "/" + shareFile.getName());
    }

    private static boolean isAllowedSub(String s) {
        return "receipts".equals(s) || "backups".equals(s) || "exports".equals(s);
    }

    private File resolve(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String sub = "receipts", name;
        if (seg.size() >= 2) {
            sub = seg.get(0);
            name = seg.get(seg.size() - 1);
            if (!isAllowedSub(sub)) return null;
        } else {
            name = uri.getLastPathSegment();
        }
        // Refuse anything that could escape the cache directory.
        if (name == null || name.contains("/") || name.contains("..")) return null;
        return new File(new File(getContext().getCacheDir(), sub), name);
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        if (f == null || !f.exists()) throw new FileNotFoundException(String.valueOf(uri));
        // The requested mode is ignored; callers always get a read-only descriptor.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        if (n != null) {
            String lower = n.toLowerCase(Locale.US);
            if (lower.endsWith(".zip")) return "application/zip";
            if (lower.endsWith(".csv")) return "text/csv";
            if (lower.endsWith(".pdf")) return "application/pdf";
            if (lower.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        // Any other or missing extension is reported as PNG, the format ReceiptShare writes.
        return "image/png";
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
