/*
 * Puts every file operation the bundle can reach behind one path check. resolve turns a path into
 * its canonical form and accepts it only under the internal files, cache or downloads root. Paths
 * under ASSET_ROOT skip that check and go through assetName instead, for exists, read and readdir
 * only. Writes go to a dot-prefixed temp sibling, which is then renamed over the target. write and
 * rename then copy any new file under the downloads root into the public Downloads collection.
 * Failures surface as FsError carrying errno-style codes such as ENOENT, EACCES, EISDIR or EIO.
 */
package com.quatetix.pos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The whole file-system surface the bundle uses, behind an allow-list.
 *
 * Reads may reach the app's private folders and the bundled assets. Writes are
 * only allowed under internal files, cache and the app's downloads folder —
 * never under assets, never elsewhere on the device.
 */
final class FileOps {

  /** Bundled files, as the bundle addresses them. */
  static final String ASSET_ROOT = "/android_asset/www";

  /**
   * Checked error whose code field holds an errno-style string, kept apart from the human-readable
   * message.
   */
  static final class FsError extends Exception {
    final String code;

    FsError(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  private final Context context;
  private final File files;
  private final File cache;
  private final File downloads;

  FileOps(Context context) {
    this.context = context;
    this.files = context.getFilesDir();
    this.cache = context.getCacheDir();
    // App-specific downloads folder, or a fallback under internal files.
    File ext = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    // getExternalFilesDir returns null when shared storage is not available, so downloads then
    // falls back to a Downloads folder inside internal files.
    this.downloads = ext != null ? ext : new File(files, "Downloads");
    if (!this.downloads.exists()) this.downloads.mkdirs();
  }

  String filesDir() { return files.getAbsolutePath(); }
  String cacheDir() { return cache.getAbsolutePath(); }
  String downloadsDir() { return downloads.getAbsolutePath(); }

  // --- path handling ---------------------------------------------------------

  private static boolean within(File target, File root) throws IOException {
    // Both sides are canonicalised first, so symlinks and ".." are resolved before the prefix
    // test. The appended separator stops a sibling such as ".../files2" from counting as inside
    // root ".../files".
    String t = target.getCanonicalPath();
    String r = root.getCanonicalPath();
    return t.equals(r) || t.startsWith(r + File.separator);
  }

  /** Resolves an absolute path under the app's storage, or throws. */
  File resolve(String raw) throws FsError {
    if (raw == null || raw.isEmpty()) throw new FsError("EINVAL", "No path given");
    try {
      File candidate = new File(raw);
      // Relative paths are refused rather than resolved against the process working directory.
      if (!candidate.isAbsolute()) {
        throw new FsError("EACCES", "Paths must be absolute");
      }
      // The target may be the root itself or anything below it; the canonical file returned is
      // what every caller then touches.
      if (within(candidate, files)
          || within(candidate, cache)
          || within(candidate, downloads)) {
        // Canonical form: follows symlinks and collapses ../, defeating escapes.
        return candidate.getCanonicalFile();
      }
    } catch (IOException error) {
      // getCanonicalPath can throw IOException, which is reported as EIO.
      throw new FsError("EIO", error.getMessage());
    }
    // Reached when the path is absolute but lies under none of the three roots.
    throw new FsError("EACCES", "Outside the app's storage");
  }

  private static boolean isAsset(String raw) {
    // Requires either the exact root or a slash after it, so "/android_asset/wwwx" is not treated
    // as an asset.
    return raw != null && (raw.equals(ASSET_ROOT) || raw.startsWith(ASSET_ROOT + "/"));
  }

  private static String assetName(String raw) throws FsError {
    // Keeps "www" as the first segment. Example: "/android_asset/www/js/../app.js" becomes [www,
    // js], then ".." drops js, then [www, app.js], giving "www/app.js".
    String relative = raw.substring("/android_asset/".length());
    // Normalise: drop empty and "." segments, resolve ".." without leaving the root.
    List<String> parts = new ArrayList<>();
    for (String part : relative.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      if (part.equals("..")) {
        // A ".." with nothing left to pop would climb above the asset root, so it is refused.
        if (parts.isEmpty()) throw new FsError("EACCES", "Outside the bundled assets");
        parts.remove(parts.size() - 1);
      } else {
        parts.add(part);
      }
    }
    if (parts.isEmpty() || !parts.get(0).equals("www")) {
      throw new FsError("EACCES", "Outside the bundled assets");
    }
    return String.join("/", parts);
  }

  // --- operations ------------------------------------------------------------

  boolean exists(String raw) {
    try {
      if (isAsset(raw)) {
        // Asset files can be opened but asset folders cannot, so a failed open falls back to
        // listing. A folder with no entries counts as absent.
        String name = assetName(raw);
        AssetManager assets = context.getAssets();
        try (InputStream stream = assets.open(name)) {
          return true;
        } catch (IOException notAFile) {
          String[] children = assets.list(name);
          return children != null && children.length > 0;
        }
      }
      return resolve(raw).exists();
    } catch (Exception e) {
      // Any failure, including EACCES from resolve, reads as "does not exist" rather than an
      // error.
      return false;
    }
  }

  /** [size, mtimeMs, isDirectory]. */
  long[] stat(String raw) throws FsError {
    File file = resolve(raw);
    if (!file.exists()) throw new FsError("ENOENT", "no such file or directory");
    // Directory flag is 1 or 0; mtime is milliseconds since the epoch, as File.lastModified gives
    // it.
    return new long[] { file.length(), file.lastModified(), file.isDirectory() ? 1 : 0 };
  }

  void mkdir(String raw) throws FsError {
    File dir = resolve(raw);
    // An existing folder is success; mkdirs also creates missing parents.
    if (dir.isDirectory()) return;
    if (!dir.mkdirs()) throw new FsError("EIO", "could not create the folder");
  }

  byte[] read(String raw) throws FsError {
    if (isAsset(raw)) {
      try (InputStream stream = context.getAssets().open(assetName(raw))) {
        return readAll(stream);
      } catch (IOException missing) {
        // Any failure to open or read an asset is reported as ENOENT, including a path that names
        // an asset folder.
        throw new FsError("ENOENT", "no such file or directory");
      }
    }
    File file = resolve(raw);
    if (!file.isFile()) {
      throw new FsError(file.isDirectory() ? "EISDIR" : "ENOENT",
          file.isDirectory() ? "is a directory" : "no such file or directory");
    }
    try (InputStream stream = new FileInputStream(file)) {
      return readAll(stream);
    } catch (IOException error) {
      throw new FsError("EIO", error.getMessage());
    }
  }

  String readText(String raw) throws FsError {
    // Decodes as UTF-8; malformed byte sequences become replacement characters instead of failing.
    return new String(read(raw), StandardCharsets.UTF_8);
  }

  void write(String raw, byte[] data) throws FsError {
    File file = resolve(raw);
    File parent = file.getParentFile();
    // write never creates folders, so a missing parent must be made with mkdir first.
    if (parent != null && !parent.isDirectory()) {
      throw new FsError("ENOENT", "no such file or directory");
    }
    // Write to a temp sibling then rename, so a crash can never leave a torn file.
    File partial = new File(parent, "." + file.getName() + ".tmp");
    // The temp name for "notes.txt" is ".notes.txt.tmp". sync forces the bytes to disk before the
    // rename, and the leading dot makes publishIfDownload skip the temp file.
    try (FileOutputStream out = new FileOutputStream(partial)) {
      out.write(data);
      out.getFD().sync();
    } catch (IOException error) {
      //noinspection ResultOfMethodCallIgnored
      partial.delete();
      throw new FsError("EIO", error.getMessage());
    }
    // On failure the temp file is removed and the call reports EIO.
    if (!partial.renameTo(file)) {
      //noinspection ResultOfMethodCallIgnored
      partial.delete();
      throw new FsError("EIO", "could not replace the file");
    }
    // Runs only after the target has its final content, so the public copy matches it.
    publishIfDownload(file);
  }

  String[] readdir(String raw) throws FsError {
    if (isAsset(raw)) {
      try {
        String[] listing = context.getAssets().list(assetName(raw));
        // AssetManager.list gives an empty array for a missing path, so an empty listing is
        // treated as not found.
        if (listing == null || listing.length == 0) {
          throw new FsError("ENOENT", "no such file or directory");
        }
        return listing;
      } catch (IOException error) {
        throw new FsError("ENOENT", "no such file or directory");
      }
    }
    File dir = resolve(raw);
    if (!dir.isDirectory()) {
      // ENOTDIR when something exists there but is not a folder, ENOENT when nothing does.
      throw new FsError(dir.exists() ? "ENOTDIR" : "ENOENT", "not a directory");
    }
    String[] names = dir.list();
    // File.list returns null on an I/O error; that case yields an empty listing.
    if (names == null) return new String[0];
    // Sorted so callers get a stable order.
    Arrays.sort(names);
    return names;
  }

  void rm(String raw, boolean recursive, boolean force) throws FsError {
    File target = resolve(raw);
    try {
      String path = target.getCanonicalPath();
      // The three roots themselves can never be removed, even with recursive set; the comparison
      // is on canonical paths.
      if (path.equals(files.getCanonicalPath())
          || path.equals(cache.getCanonicalPath())
          || path.equals(downloads.getCanonicalPath())) {
        throw new FsError("EPERM", "refusing to remove a storage root");
      }
    } catch (IOException error) {
      throw new FsError("EIO", error.getMessage());
    }
    if (!target.exists()) {
      // With force, a missing target is a silent success, as with rm -f.
      if (force) return;
      throw new FsError("ENOENT", "no such file or directory");
    }
    if (target.isDirectory()) {
      if (!recursive) throw new FsError("EISDIR", "is a directory");
      // deleteTree removes children depth-first before the folder itself.
      deleteTree(target);
    } else if (!target.delete()) {
      throw new FsError("EIO", "could not delete the file");
    }
  }

  void copy(String fromRaw, String toRaw) throws FsError {
    // Reads the whole source into memory. The source may be a bundled asset, while the destination
    // must be under a writable root; a copy into downloads is also published.
    write(toRaw, read(fromRaw));
  }

  void rename(String fromRaw, String toRaw) throws FsError {
    File from = resolve(fromRaw);
    File to = resolve(toRaw);
    if (!from.exists()) throw new FsError("ENOENT", "no such file or directory");
    // Os.rename replaces an existing target.
    try {
      // POSIX rename replaces an existing target but cannot cross mounts. A move between internal
      // storage and an external downloads folder therefore fails with an ErrnoException, reported
      // as EIO.
      Os.rename(from.getAbsolutePath(), to.getAbsolutePath());
    } catch (ErrnoException error) {
      throw new FsError("EIO", "could not rename: " + error.getMessage());
    }
    publishIfDownload(to);
  }

  private static void deleteTree(File dir) {
    // listFiles returns null for a plain file, so the recursion just deletes files.
    File[] children = dir.listFiles();
    if (children != null) for (File child : children) deleteTree(child);
    //noinspection ResultOfMethodCallIgnored
    dir.delete();
  }

  static byte[] readAll(InputStream stream) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[16384];
    // Reads 16 KiB at a time until read returns -1 and keeps the whole stream in memory.
    for (int read; (read = stream.read(buffer)) > 0; ) out.write(buffer, 0, read);
    return out.toByteArray();
  }

  static String mimeOf(String name) {
    int dot = name.lastIndexOf('.');
    // Example: "App.JS" gives "js". A name with no dot gives an empty extension, which falls
    // through to the default branch.
    String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    return switch (ext) {
      case "js", "mjs" -> "text/javascript";
      case "css" -> "text/css";
      case "html" -> "text/html";
      case "json" -> "application/json";
      case "wasm" -> "application/wasm";
      case "db" -> "application/vnd.sqlite3";
      case "svg" -> "image/svg+xml";
      case "webp" -> "image/webp";
      case "mp4" -> "video/mp4";
      case "webm" -> "video/webm";
      case "woff" -> "font/woff";
      case "woff2" -> "font/woff2";
      default -> {
        // Types not listed above come from the platform table, and unknown extensions become
        // application/octet-stream.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        yield mime != null ? mime : "application/octet-stream";
      }
    };
  }

  static String b64(byte[] bytes) {
    // NO_WRAP keeps the encoded text on one line with no newlines.
    return Base64.encodeToString(bytes, Base64.NO_WRAP);
  }

  /**
   * Best-effort mirror of a freshly written download into the public
   * Downloads/NukePOS folder via MediaStore so it shows up in Files/Downloads.
   * No-op for files outside the downloads root or on older API levels.
   */
  private void publishIfDownload(File file) {
    try {
      // Only files under the downloads root are mirrored.
      if (!within(file, downloads)) return;
      if (file.getName().startsWith(".")) return; // skip our temp files
      if (Build.VERSION.SDK_INT < 29) return; // MediaStore.Downloads needs API 29
      ContentResolver resolver = context.getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(file.getName()));
      values.put(MediaStore.MediaColumns.RELATIVE_PATH,
          Environment.DIRECTORY_DOWNLOADS + "/NukePOS");
      // IS_PENDING 1 keeps the new entry hidden from other apps while its bytes are copied; it is
      // cleared once the copy completes.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      // A null URI means MediaStore refused the insert, and the mirror is skipped.
      if (uri == null) return;
      try (OutputStream out = resolver.openOutputStream(uri);
           InputStream in = new FileInputStream(file)) {
        if (out == null) return;
        byte[] buffer = new byte[16384];
        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
      }
      values.clear();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // Clearing IS_PENDING makes the finished entry visible in the public Downloads/NukePOS
      // folder.
      resolver.update(uri, values, null, null);
    } catch (Exception ignored) {
      // Visibility in Files is nice-to-have; never fail the write over it.
    }
  }
}
