package com.quatetix.pos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the web renderer, as a WebView shadow (listed in robolectric.properties). No
 * JavaScript runs here: it records every script a WebView is given, so the page stand-in sees each
 * done and emit, and it keeps the views given a document, so whoever drives a print job can finish
 * the page and answer Printing's font poll and measurement.
 */
@Implements(WebView.class)
public class Renderer extends ShadowWebView {

  private static final List<Renderer> documents = new ArrayList<>();

  @RealObject private WebView view;
  private final List<String> scripts = new ArrayList<>();
  private ValueCallback<String> waiting;
  private String waitingScript;

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    synchronized (scripts) {
      scripts.add(script);
    }
    waiting = callback;
    waitingScript = script;
  }

  @Implementation
  @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    synchronized (documents) {
      documents.add(this);
    }
  }

  /** The scripts evaluated since the last call. */
  List<String> takeScripts() {
    synchronized (scripts) {
      List<String> taken = new ArrayList<>(scripts);
      scripts.clear();
      return taken;
    }
  }

  /** The next view given a document and not yet rendered, or null. */
  static Renderer nextDocument() {
    synchronized (documents) {
      return documents.isEmpty() ? null : documents.remove(0);
    }
  }

  /**
   * Finishes the page, then answers each script it runs: the font poll with "loaded", the
   * measurement with heightCss, or the view's own height when that is taller (a document's scroll
   * height never falls below its viewport), letting the main looper's delays pass in between.
   */
  void render(int heightCss) {
    getWebViewClient().onPageFinished(view, getLastLoadDataWithBaseURL().baseUrl);
    while (waiting != null) {
      ValueCallback<String> callback = waiting;
      String script = waitingScript;
      waiting = null;
      int viewportCss = Math.round(view.getLayoutParams().height / view.getResources().getDisplayMetrics().density);
      callback.onReceiveValue(script.contains("document.fonts")
          ? "\"loaded\"" : String.valueOf(Math.max(heightCss, viewportCss)));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }
  }

  @Resetter
  public static void reset() {
    synchronized (documents) {
      documents.clear();
    }
    ShadowWebView.reset();
  }
}
