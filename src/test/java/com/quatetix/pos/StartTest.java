/*
 * Starts MainActivity through Page and checks three things: the WebView loads the bundled index
 * page with both bridges registered, info reports the app's folders and version under v, and an
 * unknown method fails.
 */
package com.quatetix.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quatetix.pos.stubs.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startsThePageWithBothBridges() throws Exception {
    Page page = Page.open();
    MainActivity activity = page.activity();
    assertEquals("file:///android_asset/www/index.html", shadowOf(page.webView()).getLastLoadedUrl());
    assertTrue(page.bridge("AuroraNative") instanceof NativeBridge);
    assertTrue(page.bridge("AuroraSQLite") instanceof SqliteBridge);

    JSONObject info = page.call("info", "").getJSONObject("v");
    assertEquals(activity.getFilesDir().getAbsolutePath(), info.getString("filesDir"));
    assertEquals(activity.getCacheDir().getAbsolutePath(), info.getString("cacheDir"));
    // downloadsDir is the app's own external Download folder.
    assertEquals(activity.getExternalFilesDir("Download").getAbsolutePath(), info.getString("downloadsDir"));
    assertEquals("1.0", info.getString("appVersion"));

    // An unknown method gives ENOSYS both from the direct call and from start, whose answer comes
    // back through done.
    assertEquals("ENOSYS", page.call("no.such", "{}").getString("code"));
    assertEquals("ENOSYS", page.run("no.such", "{}").getString("code"));
  }
}
