package com.quatetix.pos;

/**
 * Thin JNI surface for the bundled SQLite library. Every method is a blocking,
 * per-call primitive: there is no connection pool, transaction queue or row
 * cache here; the JS SQLite driver drives these directly.
 *
 * Handles (database, statement) are plain {@code long}s holding the native
 * pointers.
 */
final class SQLiteNative {

    static {
        // Loaded in the static initialiser, so a missing library surfaces on first use of this
        // class rather than at app start.
        System.loadLibrary("aurorasqlite");
    }

    private SQLiteNative() {}

    static native long open(String filename);
    static native void close(long db);

    /** Autocommit state of db: true outside an explicit transaction. */
    static native boolean autocommit(long db);

    /** Executes zero or more statements with no bind parameters or result
     *  reporting. */
    static native void exec(long db, byte[] sql);

    /**
     * The returned statement handle must be finalized before its database is closed; SqliteBridge
     * records the owning database for that.
     */
    static native long prepare(long db, String sql);

    /** Number of parameters the prepared statement declares. */
    static native int paramCount(long stmt);

    /** 1-based: a parameter's name, or null for a positional one. */
    static native String paramName(long stmt, int index);

    /** Bind. Indices are 1-based. */
    static native void bindNull(long stmt, int index);
    static native void bindLong(long stmt, int index, long value);
    static native void bindDouble(long stmt, int index, double value);
    static native void bindText(long stmt, int index, String value);
    static native void bindBlob(long stmt, int index, byte[] value);

    static native void reset(long stmt);

    /** Advances the statement by one step; returns {@link #ROW} or {@link #DONE}. */
    static native int step(long stmt);

    static native int columnCount(long stmt);
    static native String columnName(long stmt, int index);

    /**
     * SqliteBridge.appendCell compares columnType results against these codes; any other value is
     * sent as null.
     */
    static final int INTEGER = 1, FLOAT = 2, TEXT = 3, BLOB = 4, NULL = 5;

    /** A dynamic column type ({@link #INTEGER} … {@link #NULL}). */
    static native int columnType(long stmt, int index);

    /** Column reads, meant for a column whose columnType matches. */
    static native long columnLong(long stmt, int index);
    static native double columnDouble(long stmt, int index);
    static native String columnText(long stmt, int index);
    static native byte[] columnBlob(long stmt, int index);

    static native long changes(long db);
    static native long lastInsertRowid(long db);

    /**
     * After this call the handle is dangling, so SqliteBridge drops its map entry first and never
     * reuses it.
     */
    static native void finalizeStmt(long stmt);

    /**
     * Callers loop only while step returns ROW, so any other value ends the loop just as DONE
     * does.
     */
    static final int ROW = 100;
    static final int DONE = 101;
}
