/*
 * Robolectric tests of receipt printing driven through the page's print and printer calls, with a
 * stub paired Bluetooth printer that captures everything sent to it. They check that settings
 * round-trip and persist, that paired printers are listed only once Bluetooth is allowed, and the
 * exact ESC/POS stream of a two-copy bill. They also check the error code for each printer type,
 * the page sizes of rendered PDFs, and the timeout when layout never finishes. page.billHeight is
 * set before each render, and the expected row and page counts follow from it.
 */
package com.quatetix.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.quatetix.pos.print.PrinterConfig;
import com.quatetix.pos.stubs.Page;
import com.quatetix.pos.stubs.ReceiptPrinter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

  /**
   * Upper-case and colon-separated, the form that the address check in PrinterLinks.send accepts.
   */
  private static final String ADDRESS = "00:11:22:33:44:55";

  private Page page;
  private ReceiptPrinter printer;

  @Before
  public void openWithPrinter() throws Exception {
    page = Page.open();
    printer = new ReceiptPrinter(page.activity(), "Counter printer", ADDRESS);
  }

  /**
   * Sets drawer but leaves cut out, so cut keeps its default of true.
   */
  private JSONObject configure(String type) throws Exception {
    return page.call("printer.setConfig",
        "{'cfg':{'type':'" + type + "','address':'" + ADDRESS + "','drawer':true}}");
  }

  @Test
  public void keepsPrinterSettings() throws Exception {
    JSONObject saved = configure("bluetooth").getJSONObject("v");
    assertEquals(saved.toString(), page.call("printer.getConfig", "{}").getJSONObject("v").toString());
    assertTrue(saved.getBoolean("cut"));
    assertEquals(ADDRESS, PrinterConfig.load(page.activity()).address);
  }

  @Test
  public void listsPairedPrintersOnceBluetoothIsAllowed() throws Exception {
    page.allowBluetooth = false;
    // Without the permission the list is empty rather than an error.
    assertEquals("[]", page.run("print.printers", "{}").get("v").toString());
    page.allowBluetooth = true;
    JSONObject found = page.run("print.printers", "{}").getJSONArray("v").getJSONObject(0);
    assertEquals("Counter printer", found.getString("name"));
    assertEquals(ADDRESS, found.getString("address"));
  }

  @Test
  public void printsABillAsRasterToTheBluetoothPrinter() throws Exception {
    configure("bluetooth");
    page.billHeight = 1000;
    assertTrue(page.run("print.html", "{'html':'<p>Tea</p>','widthMm':80,'copies':2}").getBoolean("ok"));
    byte[] sent = printer.take();
    int at = 0;
    for (int copy = 0; copy < 2; copy++) {
      // Each copy starts with ESC @ and then the ESC p drawer pulse, because drawer is set.
      assertArrayEquals(new byte[] {0x1B, '@', 0x1B, 'p', 0, 25, (byte) 250}, slice(sent, at, 7));
      at += 7;
      int rows = 0;
      // The bill may be split into several GS v 0 bands; the loop walks them until the next
      // command byte.
      while (sent[at] == 0x1D && sent[at + 1] == 'v') {
        // 80 mm gives 576 dots, so each row is 576 / 8 = 72 bytes.
        assertEquals(72, (sent[at + 4] & 0xFF) | (sent[at + 5] & 0xFF) << 8);
        int band = (sent[at + 6] & 0xFF) | (sent[at + 7] & 0xFF) << 8;
        assertTrue(band <= 1024);
        rows += band;
        // Each band is an 8-byte header followed by 72 bytes for each of its rows.
        at += 8 + 72 * band;
      }
      // 1000 * 576 / 303 = 1900.99, so the bands must add up to 1901 rows.
      assertEquals((int) Math.ceil(1000 * 576 / 303.0), rows);
      // ESC d 4 feeds four lines and GS V 66 0 cuts, because cut stayed true.
      assertArrayEquals(new byte[] {0x1B, 'd', 4, 0x1D, 'V', 66, 0}, slice(sent, at, 7));
      at += 7;
    }
    // Nothing follows the second copy.
    assertEquals(sent.length, at);
  }

  private static byte[] slice(byte[] bytes, int from, int length) {
    byte[] part = new byte[length];
    System.arraycopy(bytes, from, part, 0, length);
    return part;
  }

  @Test
  public void answersForEachPrinterType() throws Exception {
    configure("system");
    assertTrue(page.run("print.html", "{'html':'<p>Tea</p>'}").getBoolean("ok"));
    configure("none");
    assertEquals("ENODEV", page.run("print.html", "{'html':'<p>Tea</p>'}").getString("code"));
    configure("bluetooth");
    page.allowBluetooth = false;
    // A Bluetooth printer without the permission is refused with EACCES.
    assertEquals("EACCES", page.run("print.html", "{'html':'<p>Tea</p>'}").getString("code"));
  }

  private List<String> pdfPages(String args) throws Exception {
    JSONObject done = page.run("print.pdf", args);
    String pdf = new String(Base64.decode(done.getJSONObject("v").getString("pdf"), 0), "US-ASCII");
    List<String> sizes = new ArrayList<>();
    // Counts pages by their MediaBox entries, each giving width and height in points.
    for (Matcher box = Pattern.compile("/MediaBox \\[0 0 (\\d+ \\d+)]").matcher(pdf); box.find(); ) {
      sizes.add(box.group(1));
    }
    return sizes;
  }

  @Test
  public void rendersPdfPagesOrOneReceiptPage() throws Exception {
    page.billHeight = 2000;
    // A 2000-high bill at 210 mm fills two A4-sized pages of 596 by 842 points.
    assertEquals(List.of("596 842", "596 842"), pdfPages("{'html':'<p>Invoice</p>','widthMm':210}"));
    page.billHeight = 1000;
    // With a4 false the bill becomes one page 227 points wide whose height follows the bill: 1000
    // gives 750 and 200 gives 150.
    assertEquals(List.of("227 750"), pdfPages("{'html':'<p>Bill</p>','widthMm':80,'a4':false}"));
    page.billHeight = 200;
    assertEquals(List.of("227 150"), pdfPages("{'html':'<p>Tea</p>','widthMm':80,'a4':false}"));
  }

  @Test
  public void givesUpOnALayoutThatNeverFinishes() throws Exception {
    page.billHeight = null;
    int id = page.start("print.pdf", "{'html':'<p>Bill</p>'}");
    page.pump();
    // Advances the main looper's clock by 20 seconds, so the layout wait passes its limit without
    // any real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    assertEquals("ETIMEDOUT", page.done(id).getString("code"));
  }
}
