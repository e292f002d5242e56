/*
 * Unlike the Android media store, every query here returns all rows in these five columns by
 * ascending id, ignoring projection, selection and sort, and delete removes nothing and returns 0.
 */
package com.quatetix.pos.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the system media store, on the "media" authority: it keeps each inserted row,
 * the bytes written to it, and the updates applied to it (IS_PENDING). A query of the collection
 * lists the rows with _id, _display_name, relative_path, is_pending and _size.
 */
public final class MediaProvider extends ContentProvider {

  private static final String[] COLUMNS = {"_id", "_display_name", "relative_path", "is_pending", "_size"};

  private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
  private File store;

  @Override public boolean onCreate() {
    store = getContext().getDir("media_store", Context.MODE_PRIVATE);
    return true;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    long id = rows.size() + 1;
    rows.put(id, new ContentValues(values));
    return ContentUris.withAppendedId(uri, id);
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row == null) return 0;
    row.putAll(values);
    return 1;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    int flags = mode.contains("w")
        ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
        : ParcelFileDescriptor.MODE_READ_ONLY;
    return ParcelFileDescriptor.open(new File(store, String.valueOf(ContentUris.parseId(uri))), flags);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    MatrixCursor cursor = new MatrixCursor(COLUMNS);
    List<Long> ids = new ArrayList<>(rows.keySet());
    ids.sort(null);
    for (long id : ids) {
      ContentValues row = rows.get(id);
      cursor.addRow(new Object[] {id, row.getAsString("_display_name"), row.getAsString("relative_path"),
          row.getAsInteger("is_pending"), new File(store, String.valueOf(id)).length()});
    }
    return cursor;
  }

  @Override public String getType(Uri uri) { return null; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
