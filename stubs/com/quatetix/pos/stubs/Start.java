package com.quatetix.pos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: README's start command runs this under Robolectric. MainActivity starts, and the
 * page stand-in runs the calls file named by -Dcalls, a line each:
 *   call METHOD {json}        AuroraNative.call, its reply printed
 *   start METHOD {json}       AuroraNative.start with a fresh id, waiting for its done
 *   sql METHOD [json args]    that AuroraSQLite method
 * $FILES, $CACHE and $DOWNLOADS stand for the app's folders. Each done and emit the page receives
 * is printed, and so are the activities the app starts, what the receipt printer receives and the
 * media store's new rows. At the picker the user picks the calls file.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() throws Exception {
    File calls = new File(System.getProperty("calls", "stubs/example.calls"));
    Page page = Page.open();
    page.log = System.out;
    ReceiptPrinter printer = new ReceiptPrinter(page.activity(), "Receipt printer", "00:11:22:33:44:55");
    JSONObject info = page.call("info", "{}").getJSONObject("v");
    Uri media = Uri.parse("content://media/external/downloads");
    int mediaRows = 0;
    for (String line : Files.readAllLines(calls.toPath())) {
      line = line.strip()
          .replace("$FILES", info.getString("filesDir"))
          .replace("$CACHE", info.getString("cacheDir"))
          .replace("$DOWNLOADS", info.getString("downloadsDir"));
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] parts = line.split(" ", 3);
      String method = parts.length > 1 ? parts[1] : "";
      switch (parts[0]) {
        case "call":
          System.out.println("< " + page.call(method, parts.length > 2 ? parts[2] : "{}"));
          break;
        case "start":
          int id = page.start(method, parts.length > 2 ? parts[2] : "{}");
          if (method.equals("dialog.open")) page.pick(calls);
          page.done(id);
          break;
        case "sql":
          System.out.println("< " + page.sql(method, new JSONArray(parts.length > 2 ? parts[2] : "[]")));
          break;
        default:
          System.out.println("? not a call, start or sql line");
      }
      byte[] printed = printer.take();
      if (printed.length > 0) System.out.println("  printer received " + printed.length + " bytes");
      for (Intent started; (started = shadowOf(page.activity()).getNextStartedActivity()) != null; ) {
        System.out.println("  started " + started + " " + started.getExtras());
      }
      try (Cursor rows = page.activity().getContentResolver().query(media, null, null, null, null)) {
        for (; rows.moveToPosition(mediaRows); mediaRows++) {
          System.out.println("  media store: " + rows.getString(2) + "/" + rows.getString(1) + ", "
              + rows.getLong(4) + " bytes, pending " + rows.getInt(3));
        }
      }
    }
  }
}
