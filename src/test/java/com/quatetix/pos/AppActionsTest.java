/*
 * Robolectric tests of the app-level actions the page calls through the Page stub, checked against
 * the intents the activity starts and the files it writes. Each test opens a fresh page and writes
 * a four-byte "%PDF" file named invoice.pdf into app storage, which serves as the file to open,
 * share and serve. The tests cover relaunching, opening links, handing a file to a chooser,
 * sharing to a messaging app, copying picked files in, and FilesProvider's read-only access.
 */
package com.quatetix.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.quatetix.pos.stubs.Page;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {

  private Page page;
  private File invoice;

  @Before
  public void open() throws Exception {
    page = Page.open();
    invoice = new File(page.activity().getFilesDir(), "invoice.pdf");
    Files.write(invoice.toPath(), new byte[] {'%', 'P', 'D', 'F'});
  }

  private Intent started() {
    // Pops the next intent the activity started, so each call sees the intents in order.
    return shadowOf(page.activity()).getNextStartedActivity();
  }

  @Test
  public void relaunchesWithANewBridge() throws Exception {
    MainActivity before = page.activity();
    Object bridge = page.bridge("AuroraNative");
    assertTrue(page.call("app.relaunch", "{}").getBoolean("ok"));
    page.pump();
    // After the relaunch and a pump, both the activity and the object behind the "AuroraNative"
    // interface are new instances.
    assertNotSame(before, page.activity());
    assertNotSame(bridge, page.bridge("AuroraNative"));
  }

  @Test
  public void opensOnlyWebMailAndPhoneLinks() throws Exception {
    page.call("app.openExternal", "{'url':'https://example.com/menu'}");
    Intent view = started();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.com/menu", view.getDataString());
    // A javascript: URL is refused with EINVAL before any intent is started.
    assertEquals("EINVAL", page.call("app.openExternal", "{'url':'javascript:alert(1)'}").getString("code"));
    // With activity checking on, starting an intent that nothing handles throws, so the tel: link
    // finds no handler and gets ENOENT.
    shadowOf(page.activity().getApplication()).checkActivities(true);
    assertEquals("ENOENT", page.call("app.openExternal", "{'url':'tel:123'}").getString("code"));
  }

  @Test
  public void handsAFileToAnotherAppThroughAChooser() throws Exception {
    page.call("app.openFile", "{'p':'" + invoice + "'}");
    Intent chooser = started();
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The file goes out as a FilesProvider content URI with a read grant, and its type comes from
    // the .pdf extension.
    assertEquals(FilesProvider.uriFor(page.activity(), invoice), view.getData());
    assertEquals("application/pdf", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("ENOENT", page.call("app.openFile", "{'p':'" + invoice + ".gone'}").getString("code"));
  }

  @Test
  public void sharesToWhatsAppWhenBusinessIsMissing() throws Exception {
    shadowOf(page.activity().getApplication()).checkActivities(true);
    String share = "{'phone':'+1 (555) 010-9999','text':'Your bill','p':'" + invoice + "'}";
    // With no activity registered to handle the share, the call answers ENOENT.
    assertEquals("ENOENT", page.call("app.shareWhatsApp", share).getString("code"));

    ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
    IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
    sends.addCategory(Intent.CATEGORY_DEFAULT);
    sends.addDataType("*/*");
    shadowOf(page.activity().getPackageManager()).addActivityIfNotPresent(whatsapp);
    shadowOf(page.activity().getPackageManager()).addIntentFilterForActivity(whatsapp, sends);
    // After an ACTION_SEND activity for any type is registered under that package, the call
    // answers with that package name.
    assertEquals("com.whatsapp", page.call("app.shareWhatsApp", share).getString("v"));
    Intent send = started();
    Uri uri = FilesProvider.uriFor(page.activity(), invoice);
    // The jid extra keeps only the phone's digits: "+1 (555) 010-9999" becomes "15550109999"
    // before the suffix.
    assertEquals("15550109999@s.whatsapp.net", send.getStringExtra("jid"));
    assertEquals("Your bill", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    // The URI travels both as EXTRA_STREAM and as ClipData; a five-digit phone number is refused
    // with EINVAL.
    assertEquals(uri, send.getClipData().getItemAt(0).getUri());
    assertEquals("EINVAL", page.call("app.shareWhatsApp", "{'phone':'12345'}").getString("code"));
  }

  @Test
  public void bringsPickedFilesIntoAppStorage() throws Exception {
    File menu = File.createTempFile("menu", ".csv");
    Files.writeString(menu.toPath(), "tea,2");
    // A "csv" filter yields one MIME type; page.pick answers the pending picker, and the copied
    // path is read back through fs.read.
    int one = page.start("dialog.open", "{'filters':[{'name':'Tables','extensions':['csv']}]}");
    page.pick(menu);
    String path = page.done(one).getString("v");
    String bytes = page.call("fs.read", "{'p':'" + path + "'}").getString("v");
    assertEquals("tea,2", new String(Base64.decode(bytes, 0), "UTF-8"));

    int many = page.start("dialog.open", "{'multiple':true}");
    page.pick(menu, invoice);
    // With multiple set, two picked files give an array of two paths.
    assertEquals(2, page.done(many).getJSONArray("v").length());

    int none = page.start("dialog.open", "{}");
    page.pick();
    // An empty pick answers null, matching the empty-selection case in onActivityResult.
    assertTrue(page.done(none).isNull("v"));
  }

  @Test
  public void servesAppFilesReadOnly() throws Exception {
    ContentResolver resolver = page.activity().getContentResolver();
    Uri uri = FilesProvider.uriFor(page.activity(), invoice);
    try (InputStream in = resolver.openInputStream(uri)) {
      assertArrayEquals(Files.readAllBytes(invoice.toPath()), in.readAllBytes());
    }
    // Opening for writing fails, so the provider serves reads only.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "w"));
    Uri outside = FilesProvider.uriFor(page.activity(), new File("/etc/hosts"));
    // A URI built for a file outside app storage cannot be opened, and its type is null.
    assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(outside));
    assertEquals("application/pdf", resolver.getType(uri));
    try (Cursor row = resolver.query(uri, null, null, null, null)) {
      row.moveToFirst();
      // The query row holds the display name in column 0 and the size in bytes in column 1, here
      // the four bytes written in setup.
      assertEquals("invoice.pdf", row.getString(0));
      assertEquals(4, row.getLong(1));
    }
    assertNull(resolver.getType(outside));
  }
}
