/*
 * Hands an app-private file to other apps, either through the share sheet or by copying it into a
 * document the user creates through the storage access framework. To save, the caller starts
 * createDocumentIntent, receives the chosen uri in its activity result, and passes that uri with
 * the same file to copyToUri.
 */
package com.talvivia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * Native file share + save: system share sheet and the SAF "save to…"
 * document intent.
 */
public final class FileShare {
    private FileShare() {}

    /** Open the system share sheet for an app-private file. */
    public static void share(Activity act, File f, String mime) {
        if (f == null || !f.exists()) {
            Toast.makeText(act, Lang.t(act, "ax_813b4bcf"), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            // A null or empty mime falls back to a generic binary type; createDocumentIntent
            // applies the same rule.
            i.setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
            i.putExtra(Intent.EXTRA_STREAM, ReceiptProvider.uriForFile(f));
            // ReceiptProvider supplies a content uri for the file, and this flag lets the chosen
            // app read the file through that uri.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(Intent.createChooser(i, Lang.t(act, "ax_6b809f5d")));
        } catch (Throwable t) {
            Toast.makeText(act, Lang.t(act, "ax_3348273d"), Toast.LENGTH_LONG).show();
        }
    }

    /** SAF intent to create-and-save a document (caller handles the result and
     *  streams bytes via {@link #copyToUri}). */
    public static Intent createDocumentIntent(File f, String mime) {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
        i.putExtra(Intent.EXTRA_TITLE, f.getName());
        return i;
    }

    /** Stream an app-private file into a SAF-chosen uri. Returns true on success. */
    public static boolean copyToUri(Context ctx, File src, Uri dest) {
        try (FileInputStream in = new FileInputStream(src);
             // Mode wt truncates the target, so writing into an existing document replaces its
             // content instead of leaving old bytes past the new end.
             OutputStream out = ctx.getContentResolver().openOutputStream(dest, "wt")) {
            if (out == null) { return false; }
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            return true;
        } catch (Throwable t) { return false; }
    }
}
