package com.talvivia.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for the phone's PDF engine, which Robolectric lacks (PdfDocument has no native part
 * under it). The app's own code lays out and draws its pages; each finished page keeps the texts
 * drawn on it (Robolectric's canvas records them in the legacy graphics mode; in the native mode
 * a page keeps none), and writeTo produces a valid PDF: one page of the same size per finished
 * page, each text placed where it was drawn, in a standard font. pageTexts reads the texts back.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** The canvases whose native handles pages borrow, kept so that no second owner ever frees one. */
    private static final List<Canvas> lentCanvases = Collections.synchronizedList(new ArrayList<>());

    @RealObject private PdfDocument real;
    private final List<Page> pages = new ArrayList<>();

    /** One finished page: its size and the texts drawn on it, in order. */
    private static final class Page {
        final int width, height;
        final List<ShadowCanvas.TextHistoryEvent> texts = new ArrayList<>();
        Page(int width, int height) { this.width = width; this.height = height; }
    }

    @Implementation
    protected long nativeCreateDocument() { return 1; }

    @Implementation
    protected static long nativeStartPage(long doc, int width, int height, int l, int t, int r, int b) {
        // A canvas Robolectric knows; the page's own canvas takes over its handle.
        Canvas lent = new Canvas();
        lentCanvases.add(lent);
        return lent.getNativeCanvasWrapper();
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        Page done = new Page(page.getInfo().getPageWidth(), page.getInfo().getPageHeight());
        Object canvas = Shadow.extract(page.getCanvas());
        if (canvas instanceof ShadowCanvas) {
            ShadowCanvas c = (ShadowCanvas) canvas;
            for (int i = 0; i < c.getTextHistoryCount(); i++) done.texts.add(c.getDrawnTextEvent(i));
        }
        reflector(Document.class, real).finishPage(page);
        pages.add(done);
    }

    @Implementation
    protected void nativeFinishPage(long doc) {}

    @Implementation
    protected void nativeClose(long doc) {}

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        List<byte[]> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(5 + 2 * i).append(" 0 R ");
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
        objects.add(ascii("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold >>"));
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + p.width + " " + p.height + "]"
                    + " /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (6 + 2 * i) + " 0 R >>"));
            byte[] content = content(p);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(ascii("<< /Length " + content.length + " >>\nstream\n"));
            stream.write(content);
            stream.write(ascii("\nendstream"));
            objects.add(stream.toByteArray());
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(ascii("%PDF-1.4\n"));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.size());
            pdf.write(ascii((i + 1) + " 0 obj\n"));
            pdf.write(objects.get(i));
            pdf.write(ascii("\nendobj\n"));
        }
        int xref = pdf.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) tail.append(String.format(Locale.US, "%010d 00000 n \n", o));
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(ascii(tail.toString()));
        out.write(pdf.toByteArray());
    }

    /** The page's texts as text-showing operators at their drawn places (PDF's origin is bottom left). */
    private static byte[] content(Page p) throws IOException {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        for (ShadowCanvas.TextHistoryEvent t : p.texts) {
            boolean bold = t.paint != null && t.paint.getTypeface() == Typeface.DEFAULT_BOLD;
            float size = t.paint != null ? t.paint.getTextSize() : 12;
            c.write(ascii(String.format(Locale.US, "BT /%s %.1f Tf 1 0 0 1 %.1f %.1f Tm (", bold ? "F2" : "F1", size, t.x, p.height - t.y)));
            for (byte b : t.text.getBytes(StandardCharsets.UTF_8)) {
                if (b == '(' || b == ')' || b == '\\') c.write('\\');
                if (b == '\n') c.write(ascii("\\n"));
                else if (b == '\r') c.write(ascii("\\r"));
                else c.write(b);
            }
            c.write(ascii(") Tj ET\n"));
        }
        return c.toByteArray();
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    @ForType(PdfDocument.class)
    private interface Document { @Direct void finishPage(PdfDocument.Page page); }

    // ---------------------------------------------------------------- reading back

    /** The texts on each page of a PDF this engine wrote, one line per drawn text. */
    static List<String> pageTexts(File pdf) throws IOException { return pageTexts(Files.readAllBytes(pdf.toPath())); }

    static List<String> pageTexts(byte[] pdf) {
        String s = new String(pdf, StandardCharsets.ISO_8859_1);
        if (!s.startsWith("%PDF-") || !s.trim().endsWith("%%EOF")) throw new AssertionError("not a PDF");
        List<String> pages = new ArrayList<>();
        for (int at = s.indexOf("stream\n"); at >= 0; at = s.indexOf("stream\n", at)) {
            int end = s.indexOf("\nendstream", at);
            pages.add(texts(s.substring(at + 7, end)));
            at = end + 10;
        }
        int declared = s.split("/Type /Page ", -1).length - 1;
        if (declared != pages.size()) throw new AssertionError(declared + " pages, " + pages.size() + " contents");
        return pages;
    }

    /** The literal strings of a content stream, decoded, one a line. */
    private static String texts(String content) {
        StringBuilder lines = new StringBuilder();
        ByteArrayOutputStream text = null;
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if (text == null) {
                if (ch == '(') text = new ByteArrayOutputStream();
            } else if (ch == '\\') {
                char next = content.charAt(++i);
                text.write(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else if (ch == ')') {
                if (lines.length() > 0) lines.append('\n');
                lines.append(new String(text.toByteArray(), StandardCharsets.UTF_8));
                text = null;
            } else text.write(ch);
        }
        return lines.toString();
    }
}
