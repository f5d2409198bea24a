/*
 * An in-memory PDF writer for tests: it keeps the size of each finished page and writes a minimal
 * PDF from those sizes.
 */
package app.myagent.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the platform's PDF writer behind PdfDocument, which Robolectric lacks (its natives
 * give no document, so startPage throws "document is closed!"). A page's Canvas draws on a Bitmap
 * of the page's size; writeTo writes a minimal PDF with one empty page of the same MediaBox for
 * each finished page. What was drawn is not written.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    @RealObject private PdfDocument document;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private boolean closed;

    /**
     * A new page can start while another is still open, unlike the platform class, which throws
     * until the current page is finished.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        throwIfClosed();
        Bitmap page = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(page)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Any page is accepted here, even one that is not current, already finished or null, unlike
     * the platform class, which throws for each of these.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        pages.add(page.getInfo());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(i + 3).append(" 0 R ");
        offsets.add(pdf.size());
        write(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(pdf.size());
        write(pdf, "2 0 obj\n<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>\nendobj\n");
        for (int i = 0; i < pages.size(); i++) {
            offsets.add(pdf.size());
            write(pdf, (i + 3) + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "
                    + pages.get(i).getPageWidth() + " " + pages.get(i).getPageHeight() + "] >>\nendobj\n");
        }
        int xref = pdf.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) tail.append(String.format("%010d 00000 n \n", off));
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(pdf, tail.toString());
        pdf.writeTo(out);
    }

    @Implementation
    protected void close() {
        closed = true;
        ReflectionHelpers.<CloseGuard>getField(document, "mCloseGuard").close();
    }

    private void throwIfClosed() {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    private static void write(ByteArrayOutputStream pdf, String s) {
        pdf.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }
}
