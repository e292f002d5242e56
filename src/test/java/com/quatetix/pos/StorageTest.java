/*
 * Exercises the fs and vault methods of AuroraNative through Page.call, whose envelope holds v or
 * ok on success and code or e on failure. The tests cover file work inside the files folder, the
 * codes for paths that storage rules forbid, and reads of bundled assets under /android_asset.
 * They also cover the copy of Download files into the media collection, and sealing text, where a
 * tampered blob is rejected.
 */
package com.quatetix.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.quatetix.pos.stubs.Page;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

  private Page page;
  private String files;

  @Before
  public void open() throws Exception {
    page = Page.open();
    files = page.activity().getFilesDir().getAbsolutePath();
  }

  /**
   * Prefixes the method with fs. and returns the parsed envelope.
   */
  private JSONObject fs(String method, String args) throws Exception {
    return page.call("fs." + method, args);
  }

  private String code(String method, String args) throws Exception {
    return fs(method, args).getString("code");
  }

  @Test
  public void managesFilesInAppStorage() throws Exception {
    fs("mkdir", "{'p':'" + files + "/box'}");
    // café is four characters but five UTF-8 bytes, since é takes two, hence the size 5 checked
    // below.
    fs("writeText", "{'p':'" + files + "/box/b.txt','t':'caf\u00e9'}");
    fs("copy", "{'from':'" + files + "/box/b.txt','to':'" + files + "/box/a.txt'}");
    assertEquals("caf\u00e9", fs("readText", "{'p':'" + files + "/box/a.txt'}").getString("v"));
    JSONObject stat = fs("stat", "{'p':'" + files + "/box/a.txt'}").getJSONObject("v");
    assertEquals(5, stat.getLong("size"));
    assertFalse(stat.getBoolean("dir"));
    assertTrue(fs("stat", "{'p':'" + files + "/box'}").getJSONObject("v").getBoolean("dir"));
    // b.txt was written first, yet a.txt is listed first, so names come back sorted, not in
    // creation order.
    assertEquals("[\"a.txt\",\"b.txt\"]", fs("readdir", "{'p':'" + files + "/box'}").get("v").toString());

    fs("rename", "{'from':'" + files + "/box/b.txt','to':'" + files + "/box/c.txt'}");
    assertEquals("[\"a.txt\",\"c.txt\"]", fs("readdir", "{'p':'" + files + "/box'}").get("v").toString());
    // recursive removes the folder together with the files inside it.
    assertTrue(fs("rm", "{'p':'" + files + "/box','recursive':true}").getBoolean("ok"));
    assertFalse(fs("exists", "{'p':'" + files + "/box'}").getBoolean("v"));
  }

  @Test
  public void refusesWhatStorageRulesForbid() throws Exception {
    assertEquals("EACCES", code("readText", "{'p':'/etc/hosts'}"));
    // A relative path is refused just like one outside app storage, and a missing parent folder is
    // not created for the write.
    assertEquals("EACCES", code("writeText", "{'p':'notes.txt','t':'x'}"));
    assertEquals("ENOENT", code("writeText", "{'p':'" + files + "/no/notes.txt','t':'x'}"));
    // The files folder itself cannot be removed, even recursively.
    assertEquals("EPERM", code("rm", "{'p':'" + files + "','recursive':true}"));
    assertEquals("ENOENT", code("rm", "{'p':'" + files + "/gone.txt'}"));
    // force makes removing a missing file succeed.
    assertTrue(fs("rm", "{'p':'" + files + "/gone.txt','force':true}").getBoolean("ok"));
    assertEquals("EISDIR", code("read", "{'p':'" + files + "'}"));
  }

  @Test
  public void readsBundledAssets() throws Exception {
    assertTrue(fs("readText", "{'p':'/android_asset/www/index.html'}").getString("v").contains("__auroraNative"));
    assertEquals("[\"index.html\"]", fs("readdir", "{'p':'/android_asset/www'}").get("v").toString());
    // A .. that leaves www is refused rather than followed.
    assertEquals("EACCES", code("readText", "{'p':'/android_asset/www/../x'}"));
    assertEquals("ENOENT", code("readText", "{'p':'/android_asset/www/none.js'}"));
    assertFalse(fs("exists", "{'p':'/android_asset/www/none.js'}").getBoolean("v"));
  }

  @Test
  public void mirrorsDownloadsToTheMediaStore() throws Exception {
    String downloads = page.activity().getExternalFilesDir("Download").getAbsolutePath();
    fs("writeText", "{'p':'" + downloads + "/report.csv','t':'a,b'}");
    // Only the file in the external Download folder is mirrored; the private one adds no row.
    fs("writeText", "{'p':'" + files + "/private.csv','t':'c,d'}");
    Uri collection = Uri.parse("content://media/external/downloads");
    try (Cursor rows = page.activity().getContentResolver().query(collection, null, null, null, null)) {
      assertEquals(1, rows.getCount());
      rows.moveToFirst();
      assertEquals("report.csv", rows.getString(1));
      // The indexes follow the media collection's columns _id, _display_name, relative_path and
      // is_pending; is_pending 0 means the row is no longer pending.
      assertEquals("Download/NukePOS", rows.getString(2));
      assertEquals(0, rows.getInt(3));
      try (InputStream in = page.activity().getContentResolver().openInputStream(
          collection.buildUpon().appendPath(rows.getString(0)).build())) {
        assertEquals("a,b", new String(in.readAllBytes(), "UTF-8"));
      }
    }
  }

  @Test
  public void sealsAndUnsealsSecrets() throws Exception {
    assertTrue(page.call("vault.available", "{}").getBoolean("v"));
    String sealed = page.call("vault.seal", "{'t':'pin 1234'}").getString("v");
    assertEquals("pin 1234", page.call("vault.unseal", "{'b':'" + sealed + "'}").getString("v"));

    byte[] tampered = android.util.Base64.decode(sealed, 0);
    // Flipping the last bit of the sealed bytes must make unseal fail; Base64 flags 0 and 2 are
    // DEFAULT and NO_WRAP.
    tampered[tampered.length - 1] ^= 1;
    assertFalse(page.call("vault.unseal",
        "{'b':'" + android.util.Base64.encodeToString(tampered, 2) + "'}").getBoolean("ok"));
    assertEquals("Nothing sealed", page.call("vault.unseal", "{'b':'AAAAAAAAAAAAAAAA'}").getString("e"));
  }
}
