/*
 * Drives the SQLite bridge with JSON text in and out, as the page does: before each test a new
 * page opens pos.db in the app's files folder and creates the item table. The tests round-trip
 * each kind of value and check error codes, transaction state, first-row queries and use after
 * close.
 */
package com.quatetix.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatetix.pos.stubs.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqliteTest {

  private Page page;
  private SqliteBridge sql;
  private int db;

  @Before
  public void openDatabase() throws Exception {
    page = Page.open();
    sql = (SqliteBridge) page.bridge("AuroraSQLite");
    db = new JSONObject(sql.open(page.activity().getFilesDir() + "/data/pos.db")).getInt("h");
    assertEquals("{}", sql.exec(db, "CREATE TABLE item (name TEXT UNIQUE, big INTEGER, raw BLOB, note TEXT)"));
  }

  private int prepare(String statement) throws Exception {
    return new JSONObject(sql.prepare(db, statement)).getInt("s");
  }

  private static String code(String reply) throws Exception {
    return new JSONObject(reply).getString("code");
  }

  @Test
  public void storesAndReadsBackEachKindOfValue() throws Exception {
    JSONObject insert = new JSONObject(sql.prepare(db, "INSERT INTO item VALUES (?, :big, ?, ?)"));
    // p names each parameter in order, with null for a bare ?.
    assertEquals("[null,\":big\",null,null]", insert.getJSONArray("p").toString());
    // 9007199254740993 is 2^53 + 1, beyond a double's exact range, so it goes as a string tagged
    // i; the blob goes as base64 tagged b.
    String run = sql.run(insert.getInt("s"), "['Tea \uD83C\uDF75', {'i':'9007199254740993'}, {'b':'AAEC/w=='}, null]");
    assertEquals("{\"c\":1,\"i\":1}", run);

    String rows = sql.query(prepare("SELECT name, big, raw, note FROM item"), "[]", false);
    // The big integer comes back as a bare JSON number with every digit kept.
    assertEquals("{\"c\":[\"name\",\"big\",\"raw\",\"note\"],"
        + "\"r\":[[\"Tea \uD83C\uDF75\",9007199254740993,{\"b\":\"AAEC/w==\"},null]]}", rows);
  }

  @Test
  public void answersWithSqliteRules() throws Exception {
    int insert = prepare("INSERT INTO item (name) VALUES (?)");
    sql.run(insert, "['tea']");
    assertEquals("SQLITE_CONSTRAINT_UNIQUE", code(sql.run(insert, "['tea']")));
    sql.run(insert, "['coffee']");

    assertEquals("SQLITE_CANTOPEN", code(sql.open(page.activity().getCacheDir() + "/elsewhere.db")));

    sql.exec(db, "BEGIN");
    assertFalse(sql.autocommit(db));
    sql.exec(db, "COMMIT");
    assertTrue(sql.autocommit(db));

    // With two rows stored, passing true as the last argument yields only one.
    JSONArray first = new JSONObject(sql.query(prepare("SELECT name FROM item"), "[]", true)).getJSONArray("r");
    assertEquals(1, first.length());

    sql.close(db);
    // The statement belongs to the closed database, so running it is reported as misuse.
    assertEquals("SQLITE_MISUSE", code(sql.run(insert, "['milk']")));
  }
}
