package com.quatetix.pos;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JavaScript-facing SQLite bridge. It opens only paths under the app's
 * private storage and exposes small JSON-returning methods over the JNI layer.
 */
final class SqliteBridge {

    /**
     * The canonical path of this folder bounds every database path that open accepts.
     */
    private final File root;
    /** db handle → native database pointer. */
    private final Map<Integer, Long> dbs   = new HashMap<>();
    /**
     * stmt handle → prepared statement plus the connection it belongs to.
     * Keeping the owner here lets close() finalize every statement first, so
     * a connection can never be freed while one of its statements is live.
     */
    private final Map<Integer, Stmt> stmts = new HashMap<>();

    /**
     * Databases and statements share one counter, so a db handle and a stmt handle never have the
     * same number.
     */
    private int nextId = 1;

    SqliteBridge(File root) { this.root = root; }

    private static String error(String message, String code) {
        try {
            return new JSONObject().put("e", message != null ? message : "SQLite error")
                    .put("code", code).toString();
        } catch (JSONException e) {
            // Hand-written fallback so an error reply is always valid JSON.
            return "{\"e\":\"SQLite error\",\"code\":\"SQLITE_ERROR\"}";
        }
    }

    private static String error(Throwable t) {
        if (t instanceof SQLiteError) return error(t.getMessage(), ((SQLiteError) t).codeName());
        // Failures outside SQLite, such as bad JSON parameters, base64 or number parsing, are all
        // reported as SQLITE_ERROR.
        return error(t.getMessage() != null ? t.getMessage() : t.toString(), "SQLITE_ERROR");
    }

    // ===== connections =====================================================

    /** → {@code {"h":db}}. The path must resolve under the root folder. */
    @JavascriptInterface
    public synchronized String open(String filename) {
        try {
            // Canonicalising resolves ".." and symlinks before the prefix check. Example with root
            // /data/app/files: "/data/app/files/../x.db" becomes "/data/app/x.db" and is refused.
            File file = new File(filename).getCanonicalFile();
            String root = this.root.getCanonicalPath();
            // The trailing separator stops a sibling like "files2/x.db" from matching root
            // "files". It also refuses the root folder itself.
            if (!file.getPath().startsWith(root + File.separator)) {
                return error("The database must live in the app's own storage.", "SQLITE_CANTOPEN");
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return error("Could not create the database folder.", "SQLITE_CANTOPEN");
            }
            // Only one database is open at a time: close any previous ones.
            closeAll();
            // If the native open throws, no handle number is used and dbs is left unchanged.
            long ptr = SQLiteNative.open(file.getPath());
            int h = nextId++;
            dbs.put(h, ptr);
            return "{\"h\":" + h + "}";
        } catch (Throwable t) {
            return error(t);
        }
    }

    /** Execute statement(s) with no bind parameters and no rows reported.
     *  Returns {@code {}} or an error. */
    @JavascriptInterface
    public synchronized String exec(int db, String sql) {
        Long ptr = dbs.get(db);
        if (ptr == null) return error("The database connection is not open", "SQLITE_MISUSE");
        try {
            SQLiteNative.exec(ptr, sql.getBytes(StandardCharsets.UTF_8));
            return "{}";
        } catch (Throwable t) {
            return error(t);
        }
    }

    // ===== statements ======================================================

    /**
     * Prepare and list the statement's parameters in one trip. → {@code
     * {"s":stmt,"r":true,"p":[":id",null]}} - "r" is whether it yields
     * rows; "p" is the parameter list, null for a positional one.
     * Parameters are bound separately by {@link #run}/{@link #query}.
     */
    @JavascriptInterface
    public synchronized String prepare(int db, String sql) {
        Long dbPtr = dbs.get(db);
        if (dbPtr == null) return error("The database connection is not open", "SQLITE_MISUSE");
        try {
            long ptr = SQLiteNative.prepare(dbPtr, sql);
            // Column count is read once and cached in Stmt; query uses it for every row.
            int columns = SQLiteNative.columnCount(ptr);
            int params  = SQLiteNative.paramCount(ptr);
            int h = nextId++;
            stmts.put(h, new Stmt(ptr, dbPtr, columns));
            StringBuilder out = new StringBuilder(64);
            // "r" is true whenever the statement has result columns, even if one execution yields
            // no rows.
            out.append("{\"s\":").append(h).append(",\"r\":").append(columns > 0)
               .append(",\"p\":[");
            // Parameters are numbered from 1. Example: "SELECT ?, :id" gives "p":[null,":id"].
            for (int i = 1; i <= params; i++) {
                if (i > 1) out.append(',');
                String name = SQLiteNative.paramName(ptr, i);
                out.append(name == null ? "null" : JSONObject.quote(name));
            }
            out.append("]}");
            return out.toString();
        } catch (Throwable t) {
            return error(t);
        }
    }

    /** Binds a JSON array of parameters: null, strings, numbers (as doubles),
     *  and objects {"b":base64 blob}, {"i":integer string} or {"d":infinity
     *  sign}. */
    private static void bind(Stmt s, String json) throws JSONException {
        JSONArray params = new JSONArray(json);
        for (int i = 0; i < params.length(); i++) {
            // Array position i binds parameter i+1; named parameters are also bound by position.
            int index = i + 1;
            Object value = params.get(i);
            if (value == JSONObject.NULL) SQLiteNative.bindNull(s.ptr, index);
            else if (value instanceof String) {
                SQLiteNative.bindText(s.ptr, index, (String) value);
            } else if (value instanceof Number) {
                // Every plain JSON number is bound as a double, whole numbers included; {"i":...}
                // binds an exact 64-bit integer.
                SQLiteNative.bindDouble(s.ptr, index, ((Number) value).doubleValue());
            } else if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                if (object.has("b")) {
                    SQLiteNative.bindBlob(s.ptr, index, Base64.decode(object.getString("b"), Base64.DEFAULT));
                } else if (object.has("i")) {
                    // Parsed from a string so values beyond 2^53 keep every digit; a non-numeric
                    // or out-of-range string throws NumberFormatException.
                    SQLiteNative.bindLong(s.ptr, index, Long.parseLong(object.getString("i")));
                } else if (object.has("d")) {
                    // Only the sign matters: "-Infinity" binds negative infinity, anything else
                    // binds positive.
                    String number = object.getString("d");
                    SQLiteNative.bindDouble(s.ptr, index,
                            number.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
                } else throw new JSONException("Unsupported parameter");
            } else throw new JSONException("Unsupported parameter");
        }
    }

    /** Execute a prepared statement to completion, binding parameters from a
     *  JSON array. → {@code {"c":changes,"i":lastInsertId}} or an error. */
    @JavascriptInterface
    public synchronized String run(int stmt, String params) {
        Stmt s = stmts.get(stmt);
        if (s == null) return error("The statement has been finalized", "SQLITE_MISUSE");
        try {
            bind(s, params);
            // Step through any rows without reading them.
            while (SQLiteNative.step(s.ptr) == SQLiteNative.ROW) { /* discard */ }
            // changes and lastInsertRowid are per connection, so they are read from the
            // statement's owning db.
            long c = SQLiteNative.changes(s.db);
            long i = SQLiteNative.lastInsertRowid(s.db);
            return "{\"c\":" + c + ",\"i\":" + i + "}";
        } catch (Throwable t) {
            return error(t);
        } finally {
            // Reset after every run, success or failure, so the statement can be executed again.
            SQLiteNative.reset(s.ptr);
        }
    }

    // Value encoding: integers and doubles as JSON numbers (NaN as null,
    // infinities as ±1e999), text as JSON strings, blobs as {"b":base64}.
    private static void appendCell(StringBuilder out, long s, int column) {
        switch (SQLiteNative.columnType(s, column)) {
            case SQLiteNative.INTEGER:
                out.append(SQLiteNative.columnLong(s, column));
                break;
            case SQLiteNative.FLOAT: {
                double value = SQLiteNative.columnDouble(s, column);
                if (Double.isNaN(value)) out.append("null");
                else if (Double.isInfinite(value)) out.append(value > 0 ? "1e999" : "-1e999");
                else out.append(value);
                break;
            }
            case SQLiteNative.TEXT:
                out.append(JSONObject.quote(SQLiteNative.columnText(s, column)));
                break;
            case SQLiteNative.BLOB:
                out.append("{\"b\":\"")
                   .append(Base64.encodeToString(SQLiteNative.columnBlob(s, column), Base64.NO_WRAP))
                   .append("\"}");
                break;
            // NULL and any unknown type code are both sent as null.
            default:
                out.append("null");
                break;
        }
    }

    /** Execute a prepared statement and gather its rows, binding parameters
     *  from a JSON array. With {@code firstRow} stepping stops after the first
     *  row. → {@code {"c":[names..],"r":[[v,..],..]}} or an error. */
    @JavascriptInterface
    public synchronized String query(int stmt, String params, boolean firstRow) {
        Stmt s = stmts.get(stmt);
        if (s == null) return error("The statement has been finalized", "SQLITE_MISUSE");
        try {
            bind(s, params);
            StringBuilder out = new StringBuilder(256);
            out.append("{\"c\":[");
            for (int c = 0; c < s.columns; c++) {
                if (c > 0) out.append(',');
                // Column names come from the prepared statement and are available before the first
                // step.
                out.append(JSONObject.quote(SQLiteNative.columnName(s.ptr, c)));
            }
            out.append("],\"r\":[");
            boolean first = true;
            while (SQLiteNative.step(s.ptr) == SQLiteNative.ROW) {
                if (!first) out.append(',');
                first = false;
                out.append('[');
                for (int c = 0; c < s.columns; c++) {
                    if (c > 0) out.append(',');
                    appendCell(out, s.ptr, c);
                }
                out.append(']');
                // Stepping stops early here; the reset in finally discards the rest of the result
                // set.
                if (firstRow) break;
            }
            out.append("]}");
            return out.toString();
        } catch (Throwable t) {
            return error(t);
        } finally {
            SQLiteNative.reset(s.ptr);
        }
    }

    @JavascriptInterface
    public synchronized void finalize(int stmt) {
        Stmt s = stmts.remove(stmt);
        if (s != null) SQLiteNative.finalizeStmt(s.ptr);
    }

    @JavascriptInterface
    public synchronized boolean autocommit(int db) {
        Long ptr = dbs.get(db);
        // An unknown handle reports true, since no transaction can be open on it.
        return ptr == null || SQLiteNative.autocommit(ptr);
    }

    @JavascriptInterface
    public synchronized String close(int db) {
        Long ptr = dbs.remove(db);
        if (ptr == null) return "{}";
        try {
            // Finalize this connection's statements before closing it.
            stmts.entrySet().removeIf(entry -> {
                Stmt s = entry.getValue();
                if (s.db != ptr) return false;
                SQLiteNative.finalizeStmt(s.ptr);
                return true;
            });
            // By this point the db entry is already removed, so the handle is unusable even if
            // this close throws.
            SQLiteNative.close(ptr);
            return "{}";
        } catch (Throwable t) {
            return error(t);
        }
    }

    synchronized void closeAll() {
        // Statements first, then connections, the same order as close().
        for (Stmt s : stmts.values()) SQLiteNative.finalizeStmt(s.ptr);
        stmts.clear();
        for (long db : dbs.values()) {
            // Each connection's close is tried even if an earlier one throws.
            try { SQLiteNative.close(db); } catch (Throwable ignored) {}
        }
        dbs.clear();
    }

    private static final class Stmt {
        final long ptr;
        final long db;
        final int  columns;
        Stmt(long ptr, long db, int columns) {
            this.ptr = ptr;
            this.db = db;
            this.columns = columns;
        }
    }
}
