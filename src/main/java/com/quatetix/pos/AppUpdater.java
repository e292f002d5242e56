package com.quatetix.pos;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Downloads a NukePOS update APK from the update host, checks it, and hands it to
 * the system installer. The download lives in this app's private cache; only
 * the installer itself is given read access to it through a temporary grant.
 */
final class AppUpdater {

  interface Progress {
    void at(int percent);
  }

  private static final String HOST = "updates.example";
  private static final long MAX_BYTES = 300L * 1024 * 1024;

  private final MainActivity activity;
  private final FileOps files;

  AppUpdater(MainActivity activity, FileOps files) {
    this.activity = activity;
    this.files = files;
  }

  /** Only download over https from the update host or its subdomains. */
  private static URL checked(String raw) throws NativeBridge.CodedError {
    try {
      URL url = new URL(raw);
      String host = url.getHost().toLowerCase(Locale.ROOT);
      boolean ours = HOST.equals(host) || host.endsWith("." + HOST);
      if (!"https".equals(url.getProtocol()) || !ours || url.getUserInfo() != null) {
        throw new NativeBridge.CodedError("EINVAL", "Updates only come from updates.example.");
      }
      return url;
    } catch (MalformedURLException error) {
      throw new NativeBridge.CodedError("EINVAL", "That is not an update link.");
    }
  }

  /**
   * Download the APK to the cache and verify it. Returns its absolute path,
   * which stays inside the sandbox for a later {@link #install(String)}.
   */
  String download(JSONObject input, Progress progress) throws Exception {
    URL url = checked(input.getString("url"));
    // An absent or empty sha256 skips the digest comparison entirely. Lower-casing matches the
    // lower-case hex built below.
    String expectedSha = input.optString("sha256", "").toLowerCase(Locale.ROOT);

    File dir = new File(files.cacheDir(), "updates");
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new NativeBridge.CodedError("EIO", "No room to save the update.");
    }
    // Clear out files from earlier attempts.
    File[] old = dir.listFiles();
    if (old != null) {
      for (File stale : old) {
        //noinspection ResultOfMethodCallIgnored
        stale.delete();
      }
    }
    File partial = new File(dir, "NukePOS-update.apk.part");
    File apk = new File(dir, "NukePOS-update.apk");

    HttpURLConnection connection = null;
    // Follow a few redirects ourselves so every hop stays on the update host.
    URL at = url;
    // Each Location is resolved against the current URL and rechecked. After five redirects, a
    // further 3xx falls through to the non-200 error.
    for (int hops = 0; ; hops++) {
      connection = (HttpURLConnection) at.openConnection();
      // Redirects are followed manually in this loop so that every hop passes through checked().
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(60000);
      int response = connection.getResponseCode();
      if (response >= 300 && response < 400 && hops < 5) {
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null) throw new NativeBridge.CodedError("EIO", "The update link moved.");
        at = checked(new URL(at, location).toString());
        continue;
      }
      if (response != 200) {
        connection.disconnect();
        throw new NativeBridge.CodedError("EIO",
            "The update could not be downloaded (" + response + ").");
      }
      break;
    }

    // This is -1 when the server sends no length. The size limit is then enforced only by counting
    // bytes during the copy.
    long announced = connection.getContentLengthLong();
    if (announced > MAX_BYTES) {
      connection.disconnect();
      throw new NativeBridge.CodedError("EIO", "The update is too large.");
    }

    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long copied = 0;
    int percent = -1;
    try (InputStream in = connection.getInputStream();
         OutputStream out = new FileOutputStream(partial)) {
      byte[] buffer = new byte[65536];
      for (int read; (read = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, read);
        digest.update(buffer, 0, read);
        copied += read;
        if (copied > MAX_BYTES) throw new NativeBridge.CodedError("EIO", "The update is too large.");
        // Progress stays at 99 or below until every check passes; 100 is sent only at the end. For
        // example, 150 MB of 300 MB gives 50. With no known length it reports -1. copied*100 stays
        // within a long because copied is capped at MAX_BYTES.
        int next = announced > 0 ? (int) Math.min(99, copied * 100 / announced) : -1;
        if (next != percent) {
          percent = next;
          progress.at(percent);
        }
      }
    } finally {
      connection.disconnect();
    }
    // Catches a connection that closed early without an error, which would otherwise look like a
    // complete file.
    if (announced > 0 && copied != announced) {
      throw new NativeBridge.CodedError("EIO", "The download was cut short. Try again.");
    }

    if (!expectedSha.isEmpty()) {
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
      if (!hex.toString().equals(expectedSha)) {
        throw new NativeBridge.CodedError("EIO", "The update did not pass its check. Try again.");
      }
    }

    // The final .apk name is only assigned after the size and digest checks, so a rejected or
    // interrupted download stays under the .part name.
    if (!partial.renameTo(apk)) {
      throw new NativeBridge.CodedError("EIO", "The update could not be saved.");
    }

    // It must be a NukePOS build, and it must be newer, or the file is dropped.
    PackageManager manager = activity.getPackageManager();
    PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
    if (archive == null || !activity.getPackageName().equals(archive.packageName)) {
      //noinspection ResultOfMethodCallIgnored
      apk.delete();
      throw new NativeBridge.CodedError("EIO", "That download is not a NukePOS update.");
    }
    PackageInfo running = manager.getPackageInfo(activity.getPackageName(), 0);
    // Equal versions are rejected too, so reinstalling the running build is refused with EEXIST.
    if (versionOf(archive) <= versionOf(running)) {
      //noinspection ResultOfMethodCallIgnored
      apk.delete();
      throw new NativeBridge.CodedError("EEXIST", "This phone already has this version or a newer one.");
    }
    progress.at(100);
    return apk.getAbsolutePath();
  }

  @SuppressWarnings("deprecation")
  private static long versionOf(PackageInfo info) {
    // API 28 and later report the full long version code, including the major part. Older levels
    // only have the int field.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * Open the system installer on a downloaded update. Android asks the user to
   * confirm; the app never installs silently.
   *
   * @return "installer" or "permission" describing where the app sent the user.
   */
  String install(String absolutePath) throws Exception {
    // resolve() confines the path to app storage, and its canonical result is what gets handed to
    // the installer.
    File apk = files.resolve(absolutePath);
    if (!apk.isFile() || !apk.getName().endsWith(".apk")) {
      throw new NativeBridge.CodedError("ENOENT", "Download the update first.");
    }

    // Returns without launching the installer. The caller has to call install again after the user
    // allows this app to install packages.
    if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
      // Without the permission, send the user to the switch that lets this app install.
      Intent allow = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(allow);
      return "permission";
    }

    // Hand the installer a content URI with a read grant.
    Uri uri = FilesProvider.uriFor(activity, apk);
    Intent view = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      activity.startActivity(view);
    } catch (ActivityNotFoundException error) {
      throw new NativeBridge.CodedError("ENOENT", "This phone cannot install apps from NukePOS.");
    }
    return "installer";
  }
}
