/*
 * Carries an SQLite result code along with its message, and turns that code into a symbolic name
 * for reporting.
 */
package com.quatetix.pos;

/**
 * SQLite's own failure, carrying the result code SQLite reported.
 */
public final class SQLiteError extends RuntimeException {

    public final int code;

    public SQLiteError(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * Exact codes are matched first, so 2067 names the unique constraint; any other code falls
     * back to its low byte, so 261 & 0xff = 5 gives SQLITE_BUSY, and a low byte that is not listed
     * gives SQLITE_ERROR.
     */
    public String codeName() {
        // The extended result code supplies the precise constraint; the low
        // byte supplies the broad reason. `code & 0xff` gives the latter.
        switch (code) {
            case 1555: return "SQLITE_CONSTRAINT_PRIMARYKEY";
            case 2067: return "SQLITE_CONSTRAINT_UNIQUE";
            case 787:  return "SQLITE_CONSTRAINT_FOREIGNKEY";
            case 1299: return "SQLITE_CONSTRAINT_NOTNULL";
            case 275:  return "SQLITE_CONSTRAINT_CHECK";
            default:
                switch (code & 0xff) {
                    case 5:  return "SQLITE_BUSY";
                    case 6:  return "SQLITE_LOCKED";
                    case 7:  return "SQLITE_NOMEM";
                    case 8:  return "SQLITE_READONLY";
                    case 10: return "SQLITE_IOERR";
                    case 11: return "SQLITE_CORRUPT";
                    case 13: return "SQLITE_FULL";
                    case 14: return "SQLITE_CANTOPEN";
                    case 19: return "SQLITE_CONSTRAINT";
                    case 20: return "SQLITE_MISMATCH";
                    case 21: return "SQLITE_MISUSE";
                    case 25: return "SQLITE_RANGE";
                    case 26: return "SQLITE_NOTADB";
                    default: return "SQLITE_ERROR";
                }
        }
    }
}
