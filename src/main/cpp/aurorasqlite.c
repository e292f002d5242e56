/*
 * aurorasqlite: the JNI side of com.quatetix.pos.SQLiteNative, over SQLite.
 *
 * Handles are the sqlite3 and sqlite3_stmt pointers as Java longs. Every
 * failure throws com.quatetix.pos.SQLiteError(message, extended result code).
 * Text crosses as UTF-16, so characters beyond the BMP come back whole.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdlib.h>

#define JNI(name) Java_com_quatetix_pos_SQLiteNative_##name

#define DB(handle) ((sqlite3 *) (intptr_t) (handle))
#define STMT(handle) ((sqlite3_stmt *) (intptr_t) (handle))

static void throw_error(JNIEnv *env, const char *message, int code) {
    jclass type = (*env)->FindClass(env, "com/quatetix/pos/SQLiteError");
    if (type == NULL) return;
    jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(Ljava/lang/String;I)V");
    jstring text = (*env)->NewStringUTF(env, message != NULL ? message : "SQLite error");
    if (init == NULL || text == NULL) return;
    jobject error = (*env)->NewObject(env, type, init, text, (jint) code);
    if (error != NULL) (*env)->Throw(env, (jthrowable) error);
}

/* Throws the connection's last error. */
static void throw_db(JNIEnv *env, sqlite3 *db) {
    throw_error(env, sqlite3_errmsg(db), sqlite3_extended_errcode(db));
}

/* Throws unless rc is SQLITE_OK. */
static void check_stmt(JNIEnv *env, sqlite3_stmt *stmt, int rc) {
    if (rc != SQLITE_OK) throw_db(env, sqlite3_db_handle(stmt));
}

JNIEXPORT jlong JNICALL JNI(open)(JNIEnv *env, jclass cls, jstring filename) {
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL) return 0;
    sqlite3 *db = NULL;
    int rc = sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (rc != SQLITE_OK) {
        if (db != NULL) {
            throw_db(env, db);
            sqlite3_close(db);
        } else {
            throw_error(env, sqlite3_errstr(rc), rc);
        }
        return 0;
    }
    sqlite3_extended_result_codes(db, 1);
    return (jlong) (intptr_t) db;
}

JNIEXPORT void JNICALL JNI(close)(JNIEnv *env, jclass cls, jlong db) {
    if (sqlite3_close(DB(db)) != SQLITE_OK) throw_db(env, DB(db));
}

JNIEXPORT jboolean JNICALL JNI(autocommit)(JNIEnv *env, jclass cls, jlong db) {
    return sqlite3_get_autocommit(DB(db)) != 0;
}

JNIEXPORT void JNICALL JNI(exec)(JNIEnv *env, jclass cls, jlong db, jbyteArray sql) {
    /* The bytes are not NUL-terminated: run a terminated copy. */
    jsize length = (*env)->GetArrayLength(env, sql);
    char *text = malloc((size_t) length + 1);
    if (text == NULL) {
        throw_error(env, "out of memory", SQLITE_NOMEM);
        return;
    }
    (*env)->GetByteArrayRegion(env, sql, 0, length, (jbyte *) text);
    text[length] = '\0';
    int rc = sqlite3_exec(DB(db), text, NULL, NULL, NULL);
    free(text);
    if (rc != SQLITE_OK) throw_db(env, DB(db));
}

JNIEXPORT jlong JNICALL JNI(prepare)(JNIEnv *env, jclass cls, jlong db, jstring sql) {
    const jchar *text = (*env)->GetStringChars(env, sql, NULL);
    if (text == NULL) return 0;
    jsize length = (*env)->GetStringLength(env, sql);
    sqlite3_stmt *stmt = NULL;
    int rc = sqlite3_prepare16_v2(DB(db), text, length * 2, &stmt, NULL);
    (*env)->ReleaseStringChars(env, sql, text);
    if (rc != SQLITE_OK) {
        throw_db(env, DB(db));
        return 0;
    }
    return (jlong) (intptr_t) stmt;
}

JNIEXPORT jint JNICALL JNI(paramCount)(JNIEnv *env, jclass cls, jlong stmt) {
    return sqlite3_bind_parameter_count(STMT(stmt));
}

JNIEXPORT jstring JNICALL JNI(paramName)(JNIEnv *env, jclass cls, jlong stmt, jint index) {
    const char *name = sqlite3_bind_parameter_name(STMT(stmt), index);
    return name == NULL ? NULL : (*env)->NewStringUTF(env, name);
}

JNIEXPORT void JNICALL JNI(bindNull)(JNIEnv *env, jclass cls, jlong stmt, jint index) {
    check_stmt(env, STMT(stmt), sqlite3_bind_null(STMT(stmt), index));
}

JNIEXPORT void JNICALL JNI(bindLong)(JNIEnv *env, jclass cls, jlong stmt, jint index, jlong value) {
    check_stmt(env, STMT(stmt), sqlite3_bind_int64(STMT(stmt), index, value));
}

JNIEXPORT void JNICALL JNI(bindDouble)(JNIEnv *env, jclass cls, jlong stmt, jint index, jdouble value) {
    check_stmt(env, STMT(stmt), sqlite3_bind_double(STMT(stmt), index, value));
}

JNIEXPORT void JNICALL JNI(bindText)(JNIEnv *env, jclass cls, jlong stmt, jint index, jstring value) {
    const jchar *text = (*env)->GetStringChars(env, value, NULL);
    if (text == NULL) return;
    jsize length = (*env)->GetStringLength(env, value);
    int rc = sqlite3_bind_text16(STMT(stmt), index, text, length * 2, SQLITE_TRANSIENT);
    (*env)->ReleaseStringChars(env, value, text);
    check_stmt(env, STMT(stmt), rc);
}

JNIEXPORT void JNICALL JNI(bindBlob)(JNIEnv *env, jclass cls, jlong stmt, jint index, jbyteArray value) {
    jsize length = (*env)->GetArrayLength(env, value);
    jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
    if (bytes == NULL) return;
    int rc = length == 0
        ? sqlite3_bind_zeroblob(STMT(stmt), index, 0)
        : sqlite3_bind_blob(STMT(stmt), index, bytes, length, SQLITE_TRANSIENT);
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
    check_stmt(env, STMT(stmt), rc);
}

/* Never throws: the error it repeats was already thrown by step. */
JNIEXPORT void JNICALL JNI(reset)(JNIEnv *env, jclass cls, jlong stmt) {
    sqlite3_reset(STMT(stmt));
}

JNIEXPORT jint JNICALL JNI(step)(JNIEnv *env, jclass cls, jlong stmt) {
    /* SQL that holds no statement prepares to NULL, and runs as done. */
    if (STMT(stmt) == NULL) return SQLITE_DONE;
    int rc = sqlite3_step(STMT(stmt));
    if (rc != SQLITE_ROW && rc != SQLITE_DONE) throw_db(env, sqlite3_db_handle(STMT(stmt)));
    return rc;
}

JNIEXPORT jint JNICALL JNI(columnCount)(JNIEnv *env, jclass cls, jlong stmt) {
    return sqlite3_column_count(STMT(stmt));
}

JNIEXPORT jstring JNICALL JNI(columnName)(JNIEnv *env, jclass cls, jlong stmt, jint index) {
    const jchar *name = sqlite3_column_name16(STMT(stmt), index);
    if (name == NULL) return NULL;
    jsize length = 0;
    while (name[length] != 0) length++;
    return (*env)->NewString(env, name, length);
}

JNIEXPORT jint JNICALL JNI(columnType)(JNIEnv *env, jclass cls, jlong stmt, jint index) {
    return sqlite3_column_type(STMT(stmt), index);
}

JNIEXPORT jlong JNICALL JNI(columnLong)(JNIEnv *env, jclass cls, jlong stmt, jint index) {
    return sqlite3_column_int64(STMT(stmt), index);
}

JNIEXPORT jdouble JNICALL JNI(columnDouble)(JNIEnv *env, jclass cls, jlong stmt, jint index) {
    return sqlite3_column_double(STMT(stmt), index);
}

JNIEXPORT jstring JNICALL JNI(columnText)(JNIEnv *env, jclass cls, jlong stmt, jint index) {
    const jchar *text = sqlite3_column_text16(STMT(stmt), index);
    if (text == NULL) return NULL;
    return (*env)->NewString(env, text, sqlite3_column_bytes16(STMT(stmt), index) / 2);
}

JNIEXPORT jbyteArray JNICALL JNI(columnBlob)(JNIEnv *env, jclass cls, jlong stmt, jint index) {
    const void *bytes = sqlite3_column_blob(STMT(stmt), index);
    int length = sqlite3_column_bytes(STMT(stmt), index);
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (array != NULL && length > 0) (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
    return array;
}

JNIEXPORT jlong JNICALL JNI(changes)(JNIEnv *env, jclass cls, jlong db) {
    return sqlite3_changes(DB(db));
}

JNIEXPORT jlong JNICALL JNI(lastInsertRowid)(JNIEnv *env, jclass cls, jlong db) {
    return sqlite3_last_insert_rowid(DB(db));
}

/* Never throws. */
JNIEXPORT void JNICALL JNI(finalizeStmt)(JNIEnv *env, jclass cls, jlong stmt) {
    sqlite3_finalize(STMT(stmt));
}
