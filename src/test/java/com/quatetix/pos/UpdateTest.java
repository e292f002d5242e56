/*
 * Serves update archives from a local HTTPS server, built with NetworkTest's TLS setup and reply
 * helper, and runs app.downloadUpdate and app.installUpdate against it. A download is expected to
 * match the given SHA-256 and to report rising progress. It is refused with a code for a bad hash,
 * plain http, another host, an archive that is no package or that matches the app, and a redirect
 * away. Installation first sends the user to allow unknown sources, then opens the system
 * installer.
 */
package com.quatetix.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.quatetix.pos.stubs.Page;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

  private Page page;
  private HttpsServer host;
  private String updates;
  /**
   * The field initializer reads target/update.apk, which must exist before the tests run; its
   * IOException is why the constructor declares throws Exception.
   */
  private final byte[] update = Files.readAllBytes(new File("target/update.apk").toPath());

  public UpdateTest() throws Exception {}

  @Before
  public void startUpdateHost() throws Exception {
    page = Page.open();
    // Port 0 lets the system choose a free port, which is read back for the base URL.
    host = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    host.setHttpsConfigurator(new HttpsConfigurator(NetworkTest.serverTls()));
    host.createContext("/update.apk", exchange -> NetworkTest.reply(exchange, 200, update));
    host.createContext("/same.apk", exchange ->
        NetworkTest.reply(exchange, 200, Files.readAllBytes(new File("target/resources.ap_").toPath())));
    host.createContext("/junk.apk", exchange -> NetworkTest.reply(exchange, 200, "not a package".getBytes()));
    host.createContext("/away", exchange -> {
      exchange.getResponseHeaders().add("Location", "https://elsewhere.example/update.apk");
      NetworkTest.reply(exchange, 302, new byte[0]);
    });
    host.start();
    // The URL names updates.example with the port actually bound; a URL on example.com is expected
    // to be refused.
    updates = "https://updates.example:" + host.getAddress().getPort();
  }

  @After
  public void stopUpdateHost() {
    host.stop(0);
  }

  private JSONObject download(String url, String sha256) throws Exception {
    return page.run("app.downloadUpdate", "{'url':'" + url + "','sha256':'" + sha256 + "'}");
  }

  @Test
  public void downloadsAndChecksAnUpdate() throws Exception {
    StringBuilder sha = new StringBuilder();
    // %02x turns each digest byte into two lowercase hex digits, 64 in all.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(update)) sha.append(String.format("%02x", b));
    String path = download(updates + "/update.apk", sha.toString()).getString("v");
    assertArrayEquals(update, Files.readAllBytes(new File(path).toPath()));

    List<JSONObject> progress = page.emitted("update.progress");
    for (int i = 1; i < progress.size(); i++) {
      // Each progress event must be strictly above the one before it.
      assertTrue(progress.get(i).getInt("percent") > progress.get(i - 1).getInt("percent"));
    }
    assertEquals(100, progress.get(progress.size() - 1).getInt("percent"));
  }

  @Test
  public void refusesUpdatesThatFailTheirChecks() throws Exception {
    // 64 zeros have the form of a SHA-256 hex digest but not its value, so the download fails with
    // EIO.
    assertEquals("EIO", download(updates + "/update.apk", "00".repeat(32)).getString("code"));
    // The rejected download leaves no .apk in the updates cache folder.
    assertEquals(List.of(), List.of(new File(page.activity().getCacheDir(), "updates").list((dir, name) -> name.endsWith(".apk"))));
    assertEquals("EINVAL", download(updates.replace("https:", "http:") + "/update.apk", "").getString("code"));
    assertEquals("EINVAL", download("https://example.com/update.apk", "").getString("code"));
    // Robolectric keeps an archive it parsed by its path, so the one that is no package goes first.
    assertEquals("EIO", download(updates + "/junk.apk", "").getString("code"));
    assertEquals("EEXIST", download(updates + "/same.apk", "").getString("code"));
    // A redirect to another host is refused rather than followed.
    assertEquals("EINVAL", download(updates + "/away", "").getString("code"));
  }

  @Test
  public void installsThroughTheSystemInstaller() throws Exception {
    File apk = new File(page.activity().getCacheDir(), "NukePOS-update.apk");
    Files.write(apk.toPath(), update);
    String install = "{'p':'" + apk + "'}";

    // Without leave to request installs, the answer is permission, and the unknown-sources
    // settings for this package open.
    shadowOf(page.activity().getPackageManager()).setCanRequestPackageInstalls(false);
    assertEquals("permission", page.call("app.installUpdate", install).getString("v"));
    Intent settings = shadowOf(page.activity()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.quatetix.pos", settings.getDataString());

    shadowOf(page.activity().getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("installer", page.call("app.installUpdate", install).getString("v"));
    Intent installer = shadowOf(page.activity()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The installer gets a content uri built from the file's canonical path, with read access
    // granted.
    assertEquals(FilesProvider.uriFor(page.activity(), apk.getCanonicalFile()), installer.getData());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    assertEquals("ENOENT", page.call("app.installUpdate", "{'p':'" + apk + ".txt'}").getString("code"));
  }
}
