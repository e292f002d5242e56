/*
 * Serves app-private files to other apps by content URI, read-only. uriFor puts the file's
 * absolute path, base64url-encoded, in the first path segment and the file name in the second.
 * fileFor decodes only the first segment and passes it through FileOps.resolve, so only regular
 * files under the three storage roots are served. openFile, getType and query all go through
 * fileFor. Any decoding, sandbox or missing-file failure becomes FileNotFoundException, or null
 * from getType and query. onCreate must build the FileOps before any of these run.
 */
package com.quatetix.pos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

/**
 * Read-only content provider for handing app-private files (downloaded
 * updates) to the system package installer. Files are addressed by a
 * base64url-encoded absolute path, and resolution funnels through
 * {@link FileOps#resolve} so the same sandbox rules apply: only internal
 * files, cache and the app's downloads folder are reachable.
 */
public final class FilesProvider extends ContentProvider {

  private FileOps files;

  static Uri uriFor(Context context, File file) {
    String token = Base64.encodeToString(
        file.getAbsolutePath().getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    // The authority is the package name plus ".files", so each build's provider has its own
    // namespace.
    String authority = context.getPackageName() + ".files";
    return new Uri.Builder()
        .scheme("content")
        .authority(authority)
        .appendPath(token)
        .appendPath(file.getName())
        .build();
  }

  @Override
  public boolean onCreate() {
    files = new FileOps(getContext());
    return true;
  }

  private File fileFor(Uri uri) throws FileNotFoundException {
    // A URI with no path segments has no token and is not found.
    if (uri.getPathSegments().isEmpty()) throw new FileNotFoundException();
    try {
      String path = new String(
          Base64.decode(uri.getPathSegments().get(0), Base64.URL_SAFE),
          StandardCharsets.UTF_8);
      File file = files.resolve(path);
      // Folders are refused; only regular files can be opened or described.
      if (!file.isFile()) throw new FileNotFoundException();
      return file;
    } catch (FileOps.FsError | IllegalArgumentException error) {
      // IllegalArgumentException comes from malformed base64, and FsError from a path outside the
      // roots.
      throw new FileNotFoundException();
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any mode other than "r", such as "w" or "rw", is refused.
    if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    try {
      return FileOps.mimeOf(fileFor(uri).getName());
    } catch (FileNotFoundException error) {
      return null;
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    try {
      File file = fileFor(uri);
      // Always returns these two columns, the standard display-name and size columns, whatever
      // projection was asked for.
      MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name", "_size" });
      cursor.addRow(new Object[] { file.getName(), file.length() });
      return cursor;
    } catch (FileNotFoundException error) {
      return null;
    }
  }

  /**
   * Writing through the provider is not supported; these three methods always throw.
   */
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
