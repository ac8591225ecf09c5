/*
 * Writes a receipt bitmap into the receipts cache folder and hands its content uri to other apps
 * through a send intent. prepare must run first. Its uri, or null on failure, is what sendChooser
 * and sendWhatsApp take, and both show a toast instead of sending when it is null. The share sheet
 * lists only the options the caller enables and routes the tapped one to a Choice callback,
 * leaving what each option does to the caller.
 */
package com.talvivia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shares receipt images through the system chooser or directly to WhatsApp
 * when it is installed, and shows the share option sheet.
 */
public final class ReceiptShare {
    private ReceiptShare() {}

    /** Option ids used by the share sheet. */
    public static final int OPT_IMAGE = 0;
    public static final int OPT_WHATSAPP = 1;
    public static final int OPT_TEXT = 2;

    /** Writes the bitmap as a PNG into the receipts cache; its content:// uri, or null on failure. */
    public static Uri prepare(Activity context, Bitmap receipt, String receiptNo) {
        try {
            File dir = new File(context.getCacheDir(), "receipts");
            if (!dir.exists()) dir.mkdirs();
            String name = receiptNo == null ? "receipt" : receiptNo;
            // Anything other than letters, digits, underscore and hyphen becomes an underscore, so
            // "INV/7 A" becomes "INV_7_A" and the name stays a single path segment the provider
            // accepts.
            name = name.replaceAll("[^A-Za-z0-9_-]", "_");
            // The millisecond stamp keeps repeated shares of the same receipt from overwriting
            // each other.
            File out = new File(dir, name + "-" + System.currentTimeMillis() + ".png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                receipt.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            // The one-segment uri resolves back to this receipts folder through ReceiptProvider.
            return ReceiptProvider.uriFor(out);
        } catch (Throwable t) {
            // Any failure while writing returns null, which the send methods report with a toast.
            return null;
        }
    }

    private static Intent imageIntent(Uri image) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, image);
        // Lets the receiving app read the uri without holding its own permission on the provider.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return send;
    }

    /** Opens the generic chooser for the image. */
    public static void sendChooser(Activity context, Uri image) {
        if (image == null) {
            Toast.makeText(context, Lang.t(context, "ax_2418be8a"), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            context.startActivity(Intent.createChooser(imageIntent(image), Lang.t(context, "ax_31ce825e")));
        } catch (Throwable t) {
            Toast.makeText(context, Lang.t(context, "ax_3348273d"), Toast.LENGTH_LONG).show();
        }
    }

    /** Sends directly to WhatsApp when installed; otherwise falls back to the chooser. */
    public static void sendWhatsApp(Activity context, Uri image) {
        if (image == null) {
            Toast.makeText(context, Lang.t(context, "ax_2418be8a"), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // Throws NameNotFoundException when the package is not installed, which sends control
            // to the chooser fallback below.
            context.getPackageManager().getPackageInfo("com.whatsapp", 0);
        } catch (PackageManager.NameNotFoundException missing) {
            Toast.makeText(context, Lang.t(context, "ax_fbf186cb"), Toast.LENGTH_LONG).show();
            sendChooser(context, image);
            return;
        }
        try {
            Intent wa = imageIntent(image);
            wa.setPackage("com.whatsapp");
            context.startActivity(wa);
        } catch (Throwable t) {
            // A failed direct send also falls back to the chooser, which shows its own error toast
            // if it fails too.
            sendChooser(context, image);
        }
    }

    public static int[] visibleOptions(boolean image, boolean whatsApp, boolean text) {
        // Options keep a fixed order of image, WhatsApp, text. For example, enabling image and
        // text gives {OPT_IMAGE, OPT_TEXT}.
        int count = (image ? 1 : 0) + (whatsApp ? 1 : 0) + (text ? 1 : 0);
        int[] out = new int[count];
        int i = 0;
        if (image) out[i++] = OPT_IMAGE;
        if (whatsApp) out[i++] = OPT_WHATSAPP;
        if (text) out[i++] = OPT_TEXT;
        return out;
    }

    /** Lang key for an option's label. */
    public static String optionLangKey(int option) {
        if (option == OPT_WHATSAPP) return "receipt_share_wa";
        if (option == OPT_TEXT) return "receipt_share_text";
        // Any unknown id gets the image label.
        return "receipt_share_img";
    }

    public static void showSheet(Activity context, boolean image, boolean whatsApp, boolean text, final Choice choice) {
        final int[] options = visibleOptions(image, whatsApp, text);
        // No dialog appears when no option is enabled or there is no callback.
        if (options.length == 0 || choice == null) return;
        CharSequence[] labels = new CharSequence[options.length];
        for (int i = 0; i < options.length; i++) labels[i] = Lang.t(context, optionLangKey(options[i]));
        new AlertDialog.Builder(context)
            .setTitle(Lang.t(context, "share"))
            .setItems(labels, (dialog, which) -> {
                // labels and options share the same indexes, so the tapped row maps straight back
                // to its option id.
                int option = options[which];
                if (option == OPT_IMAGE) choice.onImage();
                else if (option == OPT_WHATSAPP) choice.onWhatsApp();
                else choice.onText();
            })
            .show();
    }

    /** Callbacks for the share sheet's options. */
    public interface Choice {
        void onImage();
        void onWhatsApp();
        void onText();
    }
}
