package com.talvivia.app;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the phone's PDF engine, which Robolectric lacks: the app's own code lays out and
 * draws its pages (drawing goes to Robolectric's canvas), and writeTo produces a plain, valid PDF
 * with one blank page of the same size for each page the app finished.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static int pageW, pageH;
    private final java.util.List<String> pages = new java.util.ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() { return 1; }

    @Implementation
    protected static long nativeStartPage(long doc, int width, int height, int l, int t, int r, int b) {
        pageW = width;
        pageH = height;
        // A canvas that Robolectric knows; the page's PdfCanvas takes over its handle.
        return new android.graphics.Canvas().getNativeCanvasWrapper();
    }

    @Implementation
    protected void nativeFinishPage(long doc) { pages.add(pageW + " " + pageH); }

    @Implementation
    protected void nativeClose(long doc) {}

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        java.util.List<Integer> offsets = new java.util.ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + i).append(" 0 R ");
        String[] objs = new String[2 + pages.size()];
        objs[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objs[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>";
        for (int i = 0; i < pages.size(); i++) objs[2 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pages.get(i) + "] >>";
        for (int i = 0; i < objs.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
