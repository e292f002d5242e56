/*
 * Hosts the app's single screen: a full-size FrameLayout holds a hidden stage for laying out bills
 * and, above it, a WebView that loads the bundled page, which reaches the device only through the
 * two JavaScript interfaces registered in onCreate. One single-thread executor is shared by
 * Printing and by the copying of picked files, so those jobs run one after another in the order
 * they were queued. A file pick starts on a bridge thread and is launched from the UI thread. It
 * is answered in onActivityResult and finishes on the executor, and the pending callback waits in
 * picking between those steps. A Bluetooth permission request blocks a worker thread on a latch
 * that onRequestPermissionsResult releases.
 */
package com.quatetix.pos;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.quatetix.pos.print.Printing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one screen: the bundled page in a WebView, with NativeBridge and
 * SqliteBridge as its only way to the device.
 */
public final class MainActivity extends Activity {

    private static final String PAGE = "file:///android_asset/www/index.html";
    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell their own
     * answers apart from any other request.
     */
    private static final int PICK_FILES = 1;
    private static final int BLUETOOTH_PERMISSION = 2;

    private WebView webView;
    private NativeBridge bridge;
    private SqliteBridge sqlite;
    private Printing printing;
    /**
     * Created in onCreate before Printing, which receives it; shut down in onDestroy after
     * printing is released.
     */
    private ExecutorService io;

    /** The open dialog.open request, answered in onActivityResult. */
    private Printing.Done picking;
    /**
     * Saved together with picking so the answer has the shape that was asked for: an array of
     * paths when true, a single path otherwise.
     */
    private boolean pickingMany;
    /** Released when the Bluetooth permission request is answered. */
    private volatile CountDownLatch permissionAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        // Bills are laid out here, under the page, where the user never sees them.
        FrameLayout stage = new FrameLayout(this);
        // Added before the WebView, and a FrameLayout draws later children on top, so this order
        // keeps the stage beneath the page.
        root.addView(stage, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        root.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        FileOps files = new FileOps(this);
        // The executor must exist before Printing is built, because Printing is handed it in its
        // constructor.
        io = Executors.newSingleThreadExecutor();
        printing = new Printing(this, stage, io);
        bridge = new NativeBridge(this, webView, files, printing);
        sqlite = new SqliteBridge(getFilesDir());
        // Both interfaces are added before loadUrl, so the page can see them from its first load.
        webView.addJavascriptInterface(bridge, "AuroraNative");
        webView.addJavascriptInterface(sqlite, "AuroraSQLite");
        webView.loadUrl(PAGE);
    }

    @Override
    protected void onDestroy() {
        // The bridges and printing are released first; io.shutdown then lets already queued jobs
        // finish but accepts no new ones, and the WebView is destroyed last.
        bridge.shutdown();
        sqlite.closeAll();
        printing.release();
        io.shutdown();
        webView.destroy();
        super.onDestroy();
    }

    /** Starts the app over; the bridge calls this from a JavaScript thread. */
    void relaunch() {
        // recreate must run on the UI thread; it runs onCreate again, so the page gets a new
        // WebView, new bridge objects and a new executor.
        runOnUiThread(this::recreate);
    }

    String appVersion() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }

    /**
     * dialog.open: the system picker, filtered by the extensions of a's "filters". The picked
     * documents are copied into the cache, and done gets their paths.
     */
    void pickFiles(JSONObject a, Printing.Done done) {
        boolean multiple = a.optBoolean("multiple");
        List<String> types = new ArrayList<>();
        JSONArray filters = a.optJSONArray("filters");
        for (int i = 0; filters != null && i < filters.length(); i++) {
            JSONObject filter = filters.optJSONObject(i);
            JSONArray extensions = filter == null ? null : filter.optJSONArray("extensions");
            for (int j = 0; extensions != null && j < extensions.length(); j++) {
                String type = FileOps.mimeOf("." + extensions.optString(j));
                if (!types.contains(type)) types.add(type);
            }
        }
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            .setType(types.size() == 1 ? types.get(0) : "*/*");
        if (types.size() > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        // The pending state is written on the UI thread, where onActivityResult reads it; if the
        // picker cannot start, the state is cleared and the request fails at once.
        runOnUiThread(() -> {
            picking = done;
            pickingMany = multiple;
            try {
                startActivityForResult(pick, PICK_FILES);
            } catch (Exception e) {
                picking = null;
                done.fail(e);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or with no pick pending, are ignored.
        if (requestCode != PICK_FILES || picking == null) return;
        Printing.Done done = picking;
        boolean multiple = pickingMany;
        // Cleared before any answer, so a second result for the same request finds nothing and
        // returns.
        picking = null;
        // A cancelled or empty pick is answered with null, not with an error.
        if (resultCode != RESULT_OK || data == null) {
            done.ok(null);
            return;
        }
        List<Uri> picked = new ArrayList<>();
        // A multi-select result comes back as ClipData, which takes precedence; a single pick
        // comes back as the intent's data URI.
        ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) picked.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) picked.add(data.getData());
        if (picked.isEmpty()) {
            done.ok(null);
            return;
        }
        // Copies run on the shared executor, off the UI thread, queued behind any print job.
        io.execute(() -> {
            try {
                JSONArray paths = new JSONArray();
                for (Uri uri : picked) paths.put(copyToCache(uri));
                // With multiple set the answer is an array even for one file; without it only the
                // first copied path is returned.
                done.ok(multiple ? paths : paths.get(0));
            } catch (Exception e) {
                // A failure on any document fails the whole request, and copies already made stay
                // in the cache.
                done.fail(e);
            }
        });
    }

    /** Copies a picked document into the cache under its display name. */
    private String copyToCache(Uri uri) throws Exception {
        // The URI's last path segment is the fallback name when the provider reports no display
        // name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(
                uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        }
        // Only the final name segment is kept, so a name such as "a/b.csv" becomes "b.csv"
        // directly in the cache directory; a later pick with the same name overwrites it.
        File target = new File(getCacheDir(), new File(name).getName());
        byte[] bytes;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new NativeBridge.CodedError("ENOENT", "The picked file could not be read.");
            // The whole document is read into memory before the cache file is opened.
            bytes = FileOps.readAll(in);
        }
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
        }
        return target.getAbsolutePath();
    }

    /**
     * Whether the app may reach Bluetooth printers, asking the user when it may not yet. Called on
     * a worker thread: it waits for the answer.
     */
    boolean ensureBluetoothPermission() {
        // Below API 31 BLUETOOTH_CONNECT is not a runtime permission, so no request is made.
        if (Build.VERSION.SDK_INT < 31 || bluetoothAllowed()) return true;
        CountDownLatch answered = new CountDownLatch(1);
        // Published before the request is made, so the callback always finds the latch to release.
        permissionAnswered = answered;
        runOnUiThread(() -> requestPermissions(
            new String[] { Manifest.permission.BLUETOOTH_CONNECT }, BLUETOOTH_PERMISSION));
        try {
            // Waits at most 60 seconds. On timeout or interruption it falls through, restoring the
            // interrupt flag, and the permission is checked again.
            answered.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The result comes from the granted state itself, not from the callback's grantResults.
        return bluetoothAllowed();
    }

    private boolean bluetoothAllowed() {
        return checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CountDownLatch answered = permissionAnswered;
        // Other request codes are ignored; counting down a latch that is already released has no
        // effect.
        if (requestCode == BLUETOOTH_PERMISSION && answered != null) answered.countDown();
    }
}
