/*
 * Hands an existing PDF file to the system print dialog through a PrintDocumentAdapter built
 * around that one file. Layout reports a page count read from the file, and writing streams the
 * file's bytes unchanged into the descriptor the print framework supplies. Every failure before
 * the dialog opens ends in the same localized toast.
 */
package com.talvivia.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints a PDF file through Android's print framework (PrintManager),
 * opening the system print dialog.
 */
public final class PdfPrint {

    private PdfPrint() {}

    public static void print(final Activity act, final File pdf, final String jobName) {
        // A null activity or a missing file stops here with the failure toast instead of opening a
        // print job with nothing to write.
        if (act == null || pdf == null || !pdf.exists()) {
            Toast.makeText(act, Lang.t(act, "full_report_pdf_failed"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            PrintManager pm = (PrintManager) act.getSystemService(Context.PRINT_SERVICE);
            if (pm == null) {
                Toast.makeText(act, Lang.t(act, "full_report_pdf_failed"),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // A null or empty job name falls back to the file name, which also becomes the base of
            // the document name given in onLayout.
            final String job = (jobName != null && !jobName.isEmpty()) ? jobName : pdf.getName();

            PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttrs, PrintAttributes newAttrs,
                                     CancellationSignal cancelSignal,
                                     LayoutResultCallback callback, Bundle extras) {
                    if (cancelSignal.isCanceled()) {
                        callback.onLayoutCancelled();
                        return;
                    }
                    PrintDocumentInfo info = new PrintDocumentInfo.Builder(job + ".pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(pageCount(pdf))
                            .build();
                    // The second argument is true only when the print attributes changed, which
                    // tells the framework the layout differs and a fresh write is needed.
                    callback.onLayoutFinished(info, !newAttrs.equals(oldAttrs));
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                    CancellationSignal cancelSignal,
                                    WriteResultCallback callback) {
                    // Copies the whole file in 8 KB chunks whatever range was requested, so
                    // finishing always reports ALL_PAGES; cancellation is checked before each
                    // chunk is written.
                    InputStream in = null;
                    try {
                        in = new FileInputStream(pdf);
                        OutputStream out = new FileOutputStream(
                                destination.getFileDescriptor());
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            if (cancelSignal.isCanceled()) {
                                in.close();
                                callback.onWriteCancelled();
                                return;
                            }
                            out.write(buf, 0, n);
                        }
                        out.flush();
                        in.close();
                        callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                    } catch (Throwable e) {
                        // Any read or write error becomes a write failure carrying the exception
                        // message.
                        callback.onWriteFailed(e.getMessage());
                    } finally {
                        if (in != null) try { in.close(); } catch (Throwable ignored) {}
                    }
                }
            };

            // An attribute set built with no values leaves the print choices to the dialog.
            pm.print(job, adapter, new PrintAttributes.Builder().build());
        } catch (Throwable t) {
            Toast.makeText(act, Lang.t(act, "full_report_pdf_failed"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the file read-only just to count pages; the result is at least 1, and any error while
     * opening or parsing also yields 1, so onLayout never reports zero pages.
     */
    private static int pageCount(File pdf) {
        ParcelFileDescriptor pfd = null;
        PdfRenderer renderer = null;
        try {
            pfd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(pfd);
            return Math.max(1, renderer.getPageCount());
        } catch (Throwable ignored) {
            return 1;
        } finally {
            // The renderer is closed before the descriptor it was built on, and close errors are
            // ignored so cleanup cannot replace the returned value.
            if (renderer != null) try { renderer.close(); } catch (Throwable ignored) {}
            if (pfd != null) try { pfd.close(); } catch (Throwable ignored) {}
        }
    }
}
