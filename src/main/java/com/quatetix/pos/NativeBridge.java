/*
 * Routes named calls from the page's JavaScript to native handlers and answers with JSON
 * envelopes. Synchronous calls go through call, which parses the arguments, switches on the method
 * name and returns an ok or fail envelope string at once. Asynchronous calls go through start,
 * which hands the work to an executor or a callee; the envelope arrives later as a script that
 * passes the caller's numeric id back to the page. Events with no id, from sockets and update
 * downloads, reach the page through emit. shutdown closes the sockets and then stops both
 * executors.
 */
package com.quatetix.pos;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.quatetix.pos.print.PrinterConfig;
import com.quatetix.pos.print.Printing;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the WebView may reach, and only this.
 *
 * A fixed table of named native calls behind one {@code @JavascriptInterface}.
 * The method, its arguments, and its result are strings in both directions,
 * carrying JSON.
 */
public final class NativeBridge {

    /**
     * Log tag used when an asynchronous call in start fails.
     */
    private static final String TAG = "AuroraPOS";

    /** A failure that owns its own code, so the page can branch on it. */
    public static final class CodedError extends Exception {
        /**
         * fail copies this into the envelope's code field, next to the message.
         */
        public final String code;
        public CodedError(String code, String message) { super(message); this.code = code; }
    }

    private final MainActivity activity;
    private final WebView webView;
    private final FileOps files;
    private final Sockets sockets;
    private final AppUpdater updater;
    private final Printing printing;

    /**
     * A cached pool adds threads as needed, so a long download or a slow HTTP request does not
     * hold up a connect or a printer scan started after it.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /** Socket writes and TLS upgrades run one at a time, in order. */
    private final ExecutorService socketWrites = Executors.newSingleThreadExecutor();

    /**
     * Sockets gets emit as its event sink, so socket events reach the page the same way update
     * progress does; the updater shares the FileOps used by the fs calls.
     */
    NativeBridge(MainActivity activity, WebView webView, FileOps files, Printing printing) {
        this.activity = activity;
        this.webView = webView;
        this.files = files;
        this.printing = printing;
        this.sockets = new Sockets(this::emit);
        this.updater = new AppUpdater(activity, files);
    }

    // -- envelope ---------------------------------------------------------

    private static String ok(Object v) {
        // Wraps any result as {"ok":true,"v":...}, and a null result becomes JSON null, so
        // ok(null) gives {"ok":true,"v":null}; if put rejects the value, such as a non-finite
        // double, the failure envelope is returned instead.
        try {
            return new JSONObject().put("ok", true).put("v", v == null ? JSONObject.NULL : v).toString();
        } catch (JSONException e) {
            return fail(e);
        }
    }

    private static String fail(Throwable e) {
        try {
            JSONObject o = new JSONObject().put("ok", false);
            // The message falls back to toString, so an exception without a message still names
            // its class; only CodedError and FileOps.FsError add a code, and other errors reach
            // the page with a message alone.
            o.put("e", e.getMessage() != null ? e.getMessage() : e.toString());
            if (e instanceof CodedError) o.put("code", ((CodedError) e).code);
            else if (e instanceof FileOps.FsError) o.put("code", ((FileOps.FsError) e).code);
            return o.toString();
        } catch (JSONException ex) {
            // Reached only if building the failure object throws; the fixed literal still gives
            // the page parseable JSON.
            return "{\"ok\":false,\"e\":\"Internal error\"}";
        }
    }

    /**
     * A literal safe to inline in a script. U+2028 and U+2029 end a JavaScript
     * line, so they are escaped; without this a crafted payload breaks out of
     * the string and runs.
     */
    private static String jsString(String s) {
        // quote adds the surrounding double quotes and escapes quotes, backslashes and control
        // characters, so an envelope such as {"ok":true} becomes the literal "{\"ok\":true}",
        // which the page receives as text to parse.
        return JSONObject.quote(s)
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
    }

    private void deliver(int id, String envelope) {
        // The guard turns the script into a no-op when the page has not defined
        // window.__auroraNative, so the result is dropped instead of throwing in the page.
        String js = "window.__auroraNative&&window.__auroraNative.done(" + id + "," + jsString(envelope) + ")";
        // Bridge methods run off the main thread, while evaluateJavascript must run on the
        // WebView's thread, so the script is posted there; the null callback discards the script's
        // own return value.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /** Pushes an event to the page, posted to the WebView's thread. */
    void emit(String event, JSONObject payload) {
        // Both the event name and the payload travel as string literals, so the page receives the
        // payload as JSON text.
        String js = "window.__auroraNative&&window.__auroraNative.emit(" + jsString(event)
            + "," + jsString(payload.toString()) + ")";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    // -- the synchronous bridge ------------------------------------------

    @JavascriptInterface
    public String call(String method, String argsJson) {
        try {
            // Null or empty arguments become an empty object: opt lookups then return their
            // defaults, while get lookups throw JSONException, which the catch turns into a
            // failure envelope.
            JSONObject a = (argsJson == null || argsJson.isEmpty()) ? new JSONObject() : new JSONObject(argsJson);
            // A null method name makes the string switch throw NullPointerException, which also
            // comes back as a failure envelope.
            switch (method) {
                case "info": return ok(info());

                // Filesystem, through FileOps.
                case "fs.exists": return ok(files.exists(a.getString("p")));
                case "fs.stat": {
                    // stat returns three longs in a fixed order: size, modification time in
                    // milliseconds, and a directory flag where 1 means a directory.
                    long[] s = files.stat(a.getString("p"));
                    return ok(new JSONObject().put("size", s[0]).put("mtimeMs", s[1]).put("dir", s[2] == 1));
                }
                case "fs.mkdir": files.mkdir(a.getString("p")); return ok(null);
                case "fs.read": return ok(FileOps.b64(files.read(a.getString("p"))));
                case "fs.readText": return ok(files.readText(a.getString("p")));
                case "fs.write":
                    // b is base64 decoded with the DEFAULT flag; fs.writeText instead encodes t as
                    // UTF-8, so both end in the same files.write.
                    files.write(a.getString("p"), android.util.Base64.decode(a.getString("b"), android.util.Base64.DEFAULT));
                    return ok(null);
                case "fs.writeText":
                    files.write(a.getString("p"), a.getString("t").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    return ok(null);
                case "fs.readdir": return ok(new JSONArray(files.readdir(a.getString("p"))));
                case "fs.rm":
                    // optBoolean gives false for a missing key, so recursive and force apply only
                    // when the page asks for them.
                    files.rm(a.getString("p"), a.optBoolean("recursive"), a.optBoolean("force"));
                    return ok(null);
                case "fs.copy": files.copy(a.getString("from"), a.getString("to")); return ok(null);
                case "fs.rename": files.rename(a.getString("from"), a.getString("to")); return ok(null);

                // The secure store.
                case "vault.available": return ok(Vault.available());
                case "vault.seal":
                    // The sealed bytes go out as base64 without line breaks, the same form
                    // vault.unseal decodes from b.
                    return ok(android.util.Base64.encodeToString(
                        Vault.seal(a.getString("t")), android.util.Base64.NO_WRAP));
                case "vault.unseal":
                    return ok(Vault.unseal(android.util.Base64.decode(a.getString("b"), android.util.Base64.DEFAULT)));

                // App actions.
                case "app.relaunch": activity.relaunch(); return ok(null);
                case "app.openExternal": openExternal(a.getString("url")); return ok(null);
                case "app.openFile": openFile(a.getString("p")); return ok(null);
                case "app.shareWhatsApp": return ok(shareWhatsApp(a));
                case "app.installUpdate": return ok(updater.install(a.getString("p")));

                // Printer settings, kept on the native side where printing reads them.
                case "printer.getConfig": return ok(PrinterConfig.load(activity).toJson());
                case "printer.setConfig": {
                    PrinterConfig cfg = PrinterConfig.fromJson(a.getJSONObject("cfg"));
                    cfg.save(activity);
                    return ok(cfg.toJson());
                }

                // socket.close runs synchronously, unlike connect, write and startTls, which are
                // queued through start.
                case "socket.close": sockets.close(a.getInt("sid")); return ok(null);

                default:
                    // A name this table does not know is refused.
                    return fail(new CodedError("ENOSYS", "Unknown native call: " + method));
            }
        } catch (Throwable e) {
            // Throwable rather than Exception, so an Error thrown by a handler also reaches the
            // page as a failure envelope instead of escaping the bridge method.
            return fail(e);
        }
    }

    // -- the asynchronous bridge ------------------------------------------

    @JavascriptInterface
    public void start(String method, String argsJson, int id) {
        JSONObject a;
        try {
            // start returns nothing the page can read, so a parse error is reported through
            // deliver under the caller's id.
            a = (argsJson == null || argsJson.isEmpty()) ? new JSONObject() : new JSONObject(argsJson);
        } catch (JSONException e) {
            deliver(id, fail(e));
            return;
        }

        // Every asynchronous path ends in this one callback, which sends success and failure
        // through deliver under the same id and also logs failures with the method name.
        Printing.Done done = new Printing.Done() {
            @Override public void ok(Object value) { deliver(id, NativeBridge.ok(value)); }
            @Override public void fail(Exception e) {
                android.util.Log.w(TAG, method + " failed: " + e.getMessage());
                deliver(id, NativeBridge.fail(e));
            }
        };

        switch (method) {
            case "socket.connect":
                // Connects run on the io pool, so several sockets may connect at once; only writes
                // and TLS upgrades share the single-thread queue.
                io.execute(() -> {
                    try { sockets.connect(a); done.ok(null); } catch (Exception e) { done.fail(e); }
                });
                return;
            case "socket.write":
                // The writes of all sockets share this one queue, so a slow write on one socket
                // delays the writes queued behind it on every other socket.
                socketWrites.execute(() -> {
                    try { sockets.write(a); done.ok(null); } catch (Exception e) { done.fail(e); }
                });
                return;
            case "socket.startTls":
                socketWrites.execute(() -> {
                    try { sockets.startTls(a); done.ok(null); } catch (Exception e) { done.fail(e); }
                });
                return;

            case "dialog.open":
                // dialog.open and print.pdf are called directly on the bridge thread and given
                // done, so they complete it themselves instead of through an io task.
                activity.pickFiles(a, done);
                return;

            case "http.request":
                io.execute(() -> {
                    try { done.ok(Http.request(a)); } catch (Exception e) { done.fail(e); }
                });
                return;

            // Downloading is long-running and reports its progress to the
            // page as update.progress events.
            case "app.downloadUpdate":
                io.execute(() -> {
                    try {
                        // The listener turns each percent value into an update.progress event; a
                        // JSONException while building it is ignored, so a failed progress event
                        // cannot abort the download.
                        done.ok(updater.download(a, percent -> {
                            try { emit("update.progress", new JSONObject().put("percent", percent)); }
                            catch (JSONException ignored) {}
                        }));
                    } catch (Exception e) { done.fail(e); }
                });
                return;

            case "print.printers":
                io.execute(() -> {
                    try {
                        // The permission answer is passed to discover rather than stopping the
                        // scan, so discovery runs either way and is told whether Bluetooth may be
                        // used.
                        boolean btReady = activity.ensureBluetoothPermission();
                        done.ok(com.quatetix.pos.print.PrinterLinks.discover(activity, btReady));
                    } catch (Exception e) { done.fail(e); }
                });
                return;

            case "print.html":
                // The configured printer type is checked on the io thread; when it is Bluetooth
                // and the permission is not granted, done fails with EACCES and print is never
                // called.
                io.execute(() -> {
                    // A Bluetooth printer needs the permission before printing.
                    if ("bluetooth".equals(PrinterConfig.load(activity).type)
                        && !activity.ensureBluetoothPermission()) {
                        done.fail(new CodedError("EACCES",
                            "Allow NukePOS to use Bluetooth, so it can reach the printer."));
                        return;
                    }
                    printing.print(a, done);
                });
                return;
            case "print.pdf":
                printing.pdf(a, done);
                return;

            default:
                // Unknown names fail through done, so the page still gets a reply for its id.
                done.fail(new CodedError("ENOSYS", "Unknown native call: " + method));
        }
    }

    // -- handlers ---------------------------------------------------------

    private JSONObject info() throws Exception {
        android.content.ContentResolver resolver = activity.getContentResolver();
        String androidId = android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.ANDROID_ID);
        String webview = "";
        // getCurrentWebViewPackage exists only from SDK 26, so on older devices, or when no
        // package is reported, webview stays an empty string.
        if (Build.VERSION.SDK_INT >= 26) {
            android.content.pm.PackageInfo pkg = WebView.getCurrentWebViewPackage();
            if (pkg != null) webview = pkg.versionName;
        }
        // put with a null value removes the key, so the null Build fields and a null Android ID
        // are replaced with strings to keep those keys in the result.
        return new JSONObject()
            .put("filesDir", files.filesDir())
            .put("cacheDir", files.cacheDir())
            .put("downloadsDir", files.downloadsDir())
            .put("assetRoot", "/android_asset/www")
            .put("appVersion", activity.appVersion())
            .put("model", Build.MODEL == null ? "" : Build.MODEL)
            .put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
            .put("androidId", androidId == null ? "0000000000000000" : androidId)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("webview", webview);
    }

    /**
     * Only web, mail and phone links are opened. Anything else is refused
     * before it reaches the system.
     */
    private void openExternal(String raw) throws CodedError {
        Uri uri = Uri.parse(raw);
        // The scheme is lowercased, so HTTPS: passes like https:, and a link without a scheme
        // becomes the empty string and is refused.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")
            && !scheme.equals("mailto") && !scheme.equals("tel"))
            throw new CodedError("EINVAL", "Refusing to open that link.");
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (android.content.ActivityNotFoundException e) {
            // A missing handler becomes ENOENT, which lets the page tell it apart from a refused
            // scheme, which is EINVAL.
            throw new CodedError("ENOENT", "No app on this device can open that link.");
        }
    }

    /** Hands a file from the app's storage to another app through a chooser. */
    private void openFile(String p) throws Exception {
        java.io.File file = files.resolve(p);
        // Only regular files pass; a directory or a missing path fails with ENOENT before any URI
        // is built.
        if (!file.isFile()) throw new CodedError("ENOENT", "That file is missing.");
        // The file goes out as a content URI, and the read grant is set on both the inner intent
        // and the chooser so the chosen app can read it.
        Uri uri = FilesProvider.uriFor(activity, file);
        Intent view = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, FileOps.mimeOf(file.getName()))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(Intent.createChooser(view, file.getName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (android.content.ActivityNotFoundException e) {
            throw new CodedError("ENOENT", "No app on this device can open " + file.getName() + ".");
        }
    }

    /**
     * Sends the text, and the invoice PDF when one is given, to WhatsApp as an
     * {@code ACTION_SEND}. Tries WhatsApp Business, then WhatsApp, unless a
     * package is named, and returns the package that took it.
     */
    private String shareWhatsApp(JSONObject a) throws Exception {
        // Non-digits are stripped first, so "+1 (555) 010-2030" becomes "15550102030", eleven
        // digits, which passes the 8 to 15 digit check.
        String phone = a.optString("phone", "").replaceAll("\\D", "");
        if (phone.length() < 8 || phone.length() > 15)
            throw new CodedError("EINVAL", "That is not a WhatsApp number.");

        Uri attachment = null;
        String p = a.optString("p", "");
        // An empty p sends text alone; a given p must resolve to a regular file, or the call fails
        // before any app is tried.
        if (!p.isEmpty()) {
            java.io.File file = files.resolve(p);
            if (!file.isFile()) throw new CodedError("ENOENT", "The invoice file is missing.");
            attachment = FilesProvider.uriFor(activity, file);
        }

        String pinned = a.optString("pkg", "");
        // With no pkg, the two built-in packages are tried in order; a given pkg is the only
        // candidate.
        String[] candidates = pinned.isEmpty()
            ? new String[]{"com.whatsapp.w4b", "com.whatsapp"}
            : new String[]{pinned};

        for (String pkg : candidates) {
            Intent send = new Intent(Intent.ACTION_SEND)
                .setPackage(pkg)
                .putExtra("jid", phone + "@s.whatsapp.net")
                .putExtra(Intent.EXTRA_TEXT, a.optString("text", ""))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (attachment != null) {
                send.setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, attachment)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The URI is also set as ClipData, because the read grant flag covers data and
                // ClipData URIs but not an EXTRA_STREAM extra on its own.
                send.setClipData(android.content.ClipData.newRawUri("invoice", attachment));
            } else {
                send.setType("text/plain");
            }
            try {
                // A package that is not installed throws ActivityNotFoundException, and the loop
                // moves on to the next candidate; the first one that starts is returned.
                activity.startActivity(send);
                return pkg;
            } catch (android.content.ActivityNotFoundException ignored) {}
        }
        // Reached only when every candidate failed to start.
        throw new CodedError("ENOENT", "WhatsApp is not installed on this phone.");
    }

    /**
     * Sockets close before the executors stop; shutdownNow interrupts running tasks and drops
     * queued ones, so their callbacks may never deliver a result.
     */
    void shutdown() {
        sockets.closeAll();
        io.shutdownNow();
        socketWrites.shutdownNow();
    }
}
