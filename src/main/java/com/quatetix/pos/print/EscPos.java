package com.quatetix.pos.print;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** ESC/POS commands for a receipt printer, appended in order. */
final class EscPos {

  private static final int ESC = 0x1B, GS = 0x1D;

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  private EscPos put(int... bytes) {
    for (int b : bytes) out.write(b);
    return this;
  }

  /** ESC @: reset the printer. */
  EscPos init() {
    return put(ESC, '@');
  }

  /** ESC p: a pulse on drawer pin 2, 50 ms on, 500 ms off. */
  EscPos openDrawer() {
    return put(ESC, 'p', 0, 25, 250);
  }

  /** GS v 0: the bitmap as one raster band, a bit a dot, dark dots set. */
  EscPos raster(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int rowBytes = (width + 7) / 8;
    put(GS, 'v', '0', 0, rowBytes & 0xFF, rowBytes >> 8, height & 0xFF, height >> 8);
    int[] pixels = new int[width];
    byte[] row = new byte[rowBytes];
    for (int y = 0; y < height; y++) {
      bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
      Arrays.fill(row, (byte) 0);
      for (int x = 0; x < width; x++) {
        if (dark(pixels[x])) row[x >> 3] |= (byte) (0x80 >> (x & 7));
      }
      out.write(row, 0, rowBytes);
    }
    return this;
  }

  /** Darker than half, seen over white paper, so a transparent pixel is white. */
  private static boolean dark(int pixel) {
    int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
    int onPaper = 255 - (255 - luminance) * Color.alpha(pixel) / 255;
    return onPaper < 128;
  }

  /** ESC d: print and feed n lines. */
  EscPos feed(int lines) {
    return put(ESC, 'd', lines);
  }

  /** GS V 66 0: feed to the cutter and cut. */
  EscPos cut() {
    return put(GS, 'V', 66, 0);
  }

  byte[] bytes() {
    return out.toByteArray();
  }
}
