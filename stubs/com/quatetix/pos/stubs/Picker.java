/*
 * Any mode but exactly "r" is refused, and every query gives display name and size whatever
 * projection is asked, where a document provider can open writable documents and answers the
 * requested columns; uris end in an index into a static list that only grows.
 */
package com.quatetix.pos.stubs;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the system document picker: a provider on the "picker" authority that serves the
 * files it was given, read only, each under its file name as display name, and the answer the
 * picker gives to an open-document request.
 */
public final class Picker extends ContentProvider {

  private static final String AUTHORITY = "picker";
  private static final List<File> given = new CopyOnWriteArrayList<>();

  /** The picker's answer when the user picks these files. */
  public static Intent answer(File... files) {
    Intent result = new Intent();
    for (File file : files) {
      given.add(file);
      Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY)
          .appendPath(String.valueOf(given.size() - 1)).build();
      if (result.getClipData() == null) result.setClipData(ClipData.newRawUri(file.getName(), uri));
      else result.getClipData().addItem(new ClipData.Item(uri));
    }
    if (files.length == 1) result.setData(result.getClipData().getItemAt(0).getUri()).setClipData(null);
    return result;
  }

  private static File fileFor(Uri uri) throws FileNotFoundException {
    try {
      return given.get(Integer.parseInt(uri.getLastPathSegment()));
    } catch (RuntimeException e) {
      throw new FileNotFoundException(uri.toString());
    }
  }

  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    try {
      File file = fileFor(uri);
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[] {file.getName(), file.length()});
      return cursor;
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
