package com.quatetix.pos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.quatetix.pos.MainActivity;
import com.quatetix.pos.NativeBridge;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the web page. Robolectric starts MainActivity; this takes the page's part: it
 * calls the interfaces MainActivity registered, reads each done and emit NativeBridge sends the
 * page, and plays the user at the permission dialog and the picker. It installs the other
 * stand-ins, and renders each bill the app lays out (see Renderer). The start and the tests use it.
 */
public final class Page {

  /** Whether the user allows Bluetooth when asked. */
  public boolean allowBluetooth = true;
  /** The height, in CSS px, the renderer measures for a bill; null: a page that never finishes. */
  public Integer billHeight = 400;
  /** Where each done and emit is printed as it arrives, or null. */
  public PrintStream log;

  private final ActivityController<MainActivity> controller;
  private final Map<Integer, JSONObject> dones = new HashMap<>();
  private final List<JSONObject> emits = new ArrayList<>();
  private int nextId = 1;

  private Page(ActivityController<MainActivity> controller) {
    this.controller = controller;
  }

  /** Installs the stand-ins and starts MainActivity. */
  public static Page open() {
    KeyStoreProvider.install();
    Robolectric.setupContentProvider(MediaProvider.class, "media");
    Robolectric.setupContentProvider(Picker.class, "picker");
    return new Page(Robolectric.buildActivity(MainActivity.class).setup());
  }

  public MainActivity activity() {
    return controller.get();
  }

  public WebView webView() {
    ViewGroup content = activity().findViewById(android.R.id.content);
    ViewGroup root = (ViewGroup) content.getChildAt(0);
    for (int i = 0; i < root.getChildCount(); i++) {
      if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
    }
    throw new IllegalStateException("The page has no WebView");
  }

  /** The object MainActivity registered under that name. */
  public Object bridge(String name) {
    return shadowOf(webView()).getJavascriptInterface(name);
  }

  /** AuroraNative.call, its envelope parsed. */
  public JSONObject call(String method, Object args) throws Exception {
    return new JSONObject(((NativeBridge) bridge("AuroraNative")).call(method, String.valueOf(args)));
  }

  /** AuroraNative.start with a fresh id, which is returned. */
  public int start(String method, Object args) {
    int id = nextId++;
    ((NativeBridge) bridge("AuroraNative")).start(method, String.valueOf(args), id);
    return id;
  }

  /** Waits for the done of that id, and returns its envelope. */
  public JSONObject done(int id) throws Exception {
    long deadline = System.nanoTime() + 60_000_000_000L;
    while (!dones.containsKey(id)) {
      if (System.nanoTime() > deadline) throw new AssertionError("No answer to call " + id);
      pump();
      LockSupport.parkNanos(2_000_000);
    }
    return dones.remove(id);
  }

  public JSONObject run(String method, Object args) throws Exception {
    return done(start(method, args));
  }

  /** The payloads emitted so far under that event. */
  public List<JSONObject> emitted(String event) throws Exception {
    pump();
    List<JSONObject> payloads = new ArrayList<>();
    for (JSONObject emit : emits) {
      if (emit.getString("event").equals(event)) payloads.add(emit.getJSONObject("payload"));
    }
    return payloads;
  }

  /** AuroraSQLite's method of that name, given the arguments as JSON values. */
  public Object sql(String method, JSONArray args) throws Exception {
    Object sqlite = bridge("AuroraSQLite");
    for (Method m : sqlite.getClass().getMethods()) {
      if (!m.getName().equals(method) || m.getParameterCount() != args.length()
          || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
      Object[] values = new Object[args.length()];
      for (int i = 0; i < values.length; i++) {
        Class<?> type = m.getParameterTypes()[i];
        values[i] = type == int.class ? args.getInt(i)
            : type == boolean.class ? args.getBoolean(i)
            : args.get(i) instanceof String ? args.getString(i) : args.get(i).toString();
      }
      m.setAccessible(true);
      return m.invoke(sqlite, values);
    }
    throw new IllegalArgumentException("AuroraSQLite has no " + method + " with " + args.length() + " arguments");
  }

  /** The user picks these files in the open picker; none cancels it. */
  public void pick(File... files) {
    ShadowActivity.IntentForResult request = shadowOf(activity()).getNextStartedActivityForResult();
    if (request == null) throw new IllegalStateException("No picker is open");
    shadowOf(activity()).receiveResult(request.intent,
        files.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        files.length == 0 ? null : Picker.answer(files));
  }

  /** Runs what is due on the main looper, and takes the page's part in it. */
  public void pump() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    Renderer page = Shadow.extract(webView());
    for (String script : page.takeScripts()) receive(script);
    ShadowActivity.IntentForResult asked = shadowOf(activity()).peekNextStartedActivityForResult();
    if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
      shadowOf(activity()).getNextStartedActivityForResult();
      String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      int[] results = new int[names.length];
      if (allowBluetooth) shadowOf(activity().getApplication()).grantPermissions(names);
      else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
      shadowOf(activity()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
    Renderer bill = billHeight == null ? null : Renderer.nextDocument();
    if (bill != null) bill.render(billHeight);
  }

  /** window.__auroraNative.done(id, envelope) or .emit(event, payload), as NativeBridge wrote it. */
  private void receive(String script) throws Exception {
    String receiver = "window.__auroraNative.";
    int at = script.lastIndexOf(receiver);
    if (at < 0) return;
    String call = script.substring(at + receiver.length());
    JSONArray args = new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')) + "]");
    if (call.startsWith("done(")) {
      dones.put(args.getInt(0), new JSONObject(args.getString(1)));
      if (log != null) log.println("done " + args.getInt(0) + " " + args.getString(1));
    } else if (call.startsWith("emit(")) {
      emits.add(new JSONObject().put("event", args.getString(0)).put("payload", new JSONObject(args.getString(1))));
      if (log != null) log.println("emit " + args.getString(0) + " " + args.getString(1));
    }
  }
}
