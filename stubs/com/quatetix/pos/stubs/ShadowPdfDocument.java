/*
 * Enforces one open page at a time across startPage and finishPage, keeps finished page sizes in
 * order, and has writeTo number the catalog 1, the page tree 2 and the pages from 3.
 */
package com.quatetix.pos.stubs;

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
 * Stand-in for the platform PDF renderer behind PdfDocument (listed in robolectric.properties).
 * A page's canvas draws into a bitmap of the page's size; writeTo writes a plain PDF with one
 * empty page per finished page, its MediaBox at that page's size in points. The drawing is not
 * encoded. Closing it closes the document's close guard, as the platform's close does.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

  @RealObject private PdfDocument document;
  private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
  private PdfDocument.Page current;
  private boolean closed;

  private void throwIfClosed() {
    if (closed) throw new IllegalStateException("document is closed!");
  }

  private void throwIfPageOpen() {
    if (current != null) throw new IllegalStateException("current page not finished!");
  }

  @Implementation
  protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    throwIfClosed();
    throwIfPageOpen();
    Canvas canvas = new Canvas(
        Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
    current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    return current;
  }

  @Implementation
  protected void finishPage(PdfDocument.Page page) {
    throwIfClosed();
    if (page == null) throw new IllegalArgumentException("page cannot be null");
    if (page != current) throw new IllegalStateException("invalid page");
    pages.add(page.getInfo());
    current = null;
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    throwIfClosed();
    throwIfPageOpen();
    List<String> objects = new ArrayList<>();
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < pages.size(); i++) kids.append(i + 3).append(" 0 R ");
    objects.add("<< /Type /Catalog /Pages 2 0 R >>");
    objects.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>");
    for (PdfDocument.PageInfo page : pages) {
      objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.getPageWidth() + " "
          + page.getPageHeight() + "] >>");
    }
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    List<Integer> offsets = new ArrayList<>();
    write(pdf, "%PDF-1.4\n");
    for (int i = 0; i < objects.size(); i++) {
      offsets.add(pdf.size());
      write(pdf, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
    }
    int xref = pdf.size();
    StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
    for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
    table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
        .append(xref).append("\n%%EOF\n");
    write(pdf, table.toString());
    pdf.writeTo(out);
  }

  private static void write(ByteArrayOutputStream out, String text) {
    out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
  }

  @Implementation
  protected void close() {
    closed = true;
    current = null;
    ReflectionHelpers.<CloseGuard>getField(document, "mCloseGuard").close();
  }
}
