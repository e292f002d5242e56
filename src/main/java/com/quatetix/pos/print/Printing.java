/*
 * Lays out an HTML bill in an off-screen WebView and turns it into ESC/POS raster bytes for a
 * receipt printer, a job for the Android print framework, or a base64 PDF. print and pdf both go
 * through layout, which runs on the main thread: it loads the HTML, waits for page finish and
 * fonts, measures the height, resizes the view, waits briefly, then hands the view to a Laid
 * callback and destroys it. A shared finished flag lets only one of that settle callback or the
 * 20s watchdog end the job. systemPrint keeps its WebView in a field until the next system print
 * or release.
 */
package com.quatetix.pos.print;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.quatetix.pos.NativeBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Bill layout engine.
 *
 * One WebView per job (no reused shell), a 20s watchdog on the whole job, and
 * rasterisation *after* the engine has fully laid out (page finished + fonts +
 * measurement + a settle delay) — never on a transitional first-frame bitmap.
 */
public final class Printing {

  /**
   * Covers the whole job from posting the view to rasterising, not just page load; on expiry the
   * job fails with ETIMEDOUT.
   */
  private static final long LAYOUT_TIMEOUT_MS = 20_000;
  /**
   * Raster slices are at most this many printer rows tall, so one tall bill never needs a single
   * huge bitmap.
   */
  private static final int SLICE_ROWS = 1024; // bitmap slice height, printer rows

  private final Activity activity;
  private final FrameLayout stage;
  private final ExecutorService io;
  /**
   * Bound to the main looper, so every WebView creation, callback and delayed step in this class
   * runs on the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Only set by systemPrint; it stays referenced after the print callback returns, and the next
   * systemPrint or release destroys it.
   */
  private WebView systemPrintView;

  public Printing(Activity activity, FrameLayout stage, ExecutorService io) {
    this.activity = activity;
    this.stage = stage;
    this.io = io;
  }

  /**
   * Result callback: ok and fail may be called from the UI thread (pdf, system print, layout
   * errors) or from the io executor (raster send).
   */
  public interface Done {
    void ok(Object value);
    void fail(Exception error);
  }

  /** CSS page width (96 px per inch) for a paper width in millimetres. */
  private static int cssWidthFor(double widthMm) {
    // Converts at 96 CSS px per 25.4 mm, rounding up: 80 mm gives ceil(302.36) = 303, 210 mm gives
    // ceil(793.7) = 794.
    return (int) Math.ceil(widthMm * 96.0 / 25.4);
  }

  /**
   * w is the CSS width given to layout, h the measured CSS height, density the display scale from
   * CSS px to device px.
   */
  private interface Laid {
    void ready(WebView view, int w, int h, float density) throws Exception;
  }

  /** Lay the bill out off-screen; call back once measured and settled. */
  private void layout(String html, int cssWidth, Laid laid, Done done) {
    ui.post(() -> {
      final float density = activity.getResources().getDisplayMetrics().density;
      final WebView view = new WebView(activity);
      view.getSettings().setJavaScriptEnabled(true); // measurement + font poll
      // Bills must not reach the network; sub-resources are also refused in
      // shouldInterceptRequest below.
      view.getSettings().setBlockNetworkLoads(true);
      view.getSettings().setAllowFileAccess(false);
      view.getSettings().setAllowContentAccess(false);
      view.getSettings().setTextZoom(100);
      view.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // clean full-view drawing
      view.setBackgroundColor(Color.WHITE);
      view.setVerticalScrollBarEnabled(false);
      view.setHorizontalScrollBarEnabled(false);

      // The view is sized in device pixels, so 303 CSS px at density 2 becomes 606 px wide, making
      // CSS layout match the requested paper width.
      final int widthPx = Math.round(cssWidth * density);
      final FrameLayout.LayoutParams lp =
          new FrameLayout.LayoutParams(widthPx, Math.round(40 * density));
      stage.addView(view, lp); // laid out in real pixels

      // One-element arrays let the lambdas below share and set state; finished turns true exactly
      // once, by whichever of the watchdog or the settle step runs first.
      final boolean[] finished = {false};
      // Declared before the watchdog so its callback can tear the view down too
      // (the lambda captures the array, so cleanup may be assigned afterwards).
      final Runnable cleanup[] = new Runnable[1];
      final Runnable watchdog = () -> {
        if (finished[0]) return;
        finished[0] = true;
        cleanup[0].run();
        done.fail(new NativeBridge.CodedError(
            "ETIMEDOUT", "The bill took too long to lay out."));
      };
      cleanup[0] = () -> {
        stage.removeView(view);
        view.destroy();
      };

      ui.postDelayed(watchdog, LAYOUT_TIMEOUT_MS);

      view.setWebViewClient(
          new WebViewClient() {
            private boolean started;

            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView webView, WebResourceRequest request) {
              String scheme = request.getUrl().getScheme();
              // Only sub-resources on schemes other than data, blob and about are answered with an
              // empty 403; returning null lets the main frame and inline data load normally.
              if (!request.isForMainFrame()
                  && !"data".equals(scheme)
                  && !"blob".equals(scheme)
                  && !"about".equals(scheme)) {
                return new WebResourceResponse(
                    "text/plain",
                    "utf-8",
                    403,
                    "Blocked",
                    null,
                    new ByteArrayInputStream(new byte[0]));
              }
              return null;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
              // onPageFinished can fire more than once, so started keeps font polling and
              // measuring to a single run, and nothing starts after a timeout.
              if (started || finished[0]) return;
              started = true;
              waitForFonts(webView, 0, () -> measure(webView));
            }

            private void measure(WebView webView) {
              // Largest of the document, body and bounding-box heights.
              String js =
                  "(function(){var d=document.documentElement,b=document.body;"
                      + "return Math.ceil(Math.max(d.scrollHeight,b?b.scrollHeight:0,"
                      + "d.getBoundingClientRect().height));})()";
              webView.evaluateJavascript(
                  js,
                  result -> {
                    if (finished[0]) return;
                    // If the script result cannot be parsed as a number, 800 CSS px is used;
                    // otherwise the height is rounded up and never below 40.
                    int heightCss = 800;
                    try {
                      heightCss = Math.max(40, (int) Math.ceil(Double.parseDouble(result)));
                    } catch (Exception ignored) {
                      // fall through to the safety height
                    }
                    // Resizes the view from its provisional 40-unit height (kept low, as the document
                    // never measures shorter than the view) to the measured content, so view.draw
                    // covers the whole bill.
                    lp.height = Math.round(heightCss * density);
                    webView.setLayoutParams(lp);
                    // Let the view settle at its final size, then rasterise.
                    final int settledHeight = heightCss;
                    // The 350 ms delay gives the resized view time to relayout before drawing, so
                    // view.draw does not see the old 40-unit frame.
                    ui.postDelayed(
                        () -> {
                          if (finished[0]) return;
                          finished[0] = true;
                          // Cancelling the watchdog here, after finished is set, keeps a slow
                          // ready callback from also reporting a timeout.
                          ui.removeCallbacks(watchdog);
                          try {
                            laid.ready(webView, cssWidth, settledHeight, density);
                          } catch (Exception e) {
                            done.fail(e);
                          } finally {
                            // Runs whether ready succeeds or throws, so the view is always removed
                            // and destroyed; print copies its bytes out before this point, so the
                            // io task never touches the view.
                            cleanup[0].run();
                          }
                        },
                        350);
                  });
            }
          });
      // Stable non-network base URL.
      view.loadDataWithBaseURL("https://print.invalid/", html, "text/html", "utf-8", null);
    });
  }

  /** Bounded font readiness — a missing face never blocks the bill. */
  private void waitForFonts(WebView view, int attempt, Runnable runnable) {
    view.evaluateJavascript(
        "document.fonts ? document.fonts.status : 'loaded'",
        status -> {
          // evaluateJavascript returns a JSON-quoted string such as "loaded" with quotes, hence
          // contains; a null result counts as ready.
          boolean ready = status == null || status.contains("loaded");
          // At most 20 retries 100 ms apart, about 2 s, before measuring anyway; a further 120 ms
          // passes before the callback runs.
          if (ready || attempt >= 20) {
            ui.postDelayed(runnable, 120);
          } else {
            ui.postDelayed(() -> waitForFonts(view, attempt + 1, runnable), 100);
          }
        });
  }

  public void print(final JSONObject options, final Done done) {
    final PrinterConfig cfg = PrinterConfig.load(activity);
    final String html = options.optString("html", "");
    final double widthMm = options.optDouble("widthMm", 80);
    // a4 defaults to true for paper of 140 mm or wider, so widthMm 210 alone gives page output.
    final boolean a4 = options.optBoolean("a4", widthMm >= 140);
    // Copies are clamped to 1..5: 0 becomes 1 and 9 becomes 5.
    final int copies = Math.max(1, Math.min(5, options.optInt("copies", 1)));

    if ("none".equals(cfg.type)) {
      done.fail(
          new NativeBridge.CodedError(
              "ENODEV", "No receipt printer is set up. Choose one in Settings \u2192 Hardware."));
      return;
    }
    // The system type bypasses raster layout entirely and lets the print framework render the HTML
    // itself.
    if ("system".equals(cfg.type)) {
      systemPrint(html, widthMm, a4, done);
      return;
    }

    final int dots = cfg.dotsFor(widthMm);
    layout(
        html,
        cssWidthFor(widthMm),
        (view, w, h, density) -> {
          // Maps device pixels to printer dots: with 576 dots, w 303 and density 2, scale = 576 /
          // 606 ≈ 0.95.
          final float scale = (float) dots / (w * density); // device px -> printer dots
          // Continuing that example, a 1000 CSS px bill gives ceil(1000 × 2 × 0.95) = 1901 rows,
          // drawn as slices of 1024 and 877.
          final int totalRows = (int) Math.ceil(h * density * scale);

          EscPos pos = new EscPos().init();
          if (cfg.drawer) pos.openDrawer();
          for (int offset = 0; offset < totalRows; offset += SLICE_ROWS) {
            int rows = Math.min(SLICE_ROWS, totalRows - offset);
            Bitmap bmp = Bitmap.createBitmap(dots, rows, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            // Translating before scaling makes the offset count in printer rows, so each slice
            // shows the next band of the scaled bill.
            canvas.translate(0, -offset);
            canvas.scale(scale, scale);
            view.draw(canvas);
            pos.raster(bmp);
            bmp.recycle();
          }
          pos.feed(4);
          if (cfg.cut) pos.cut();
          final byte[] all = pos.bytes();

          // Only the copy assembly and send run on the io executor; rasterising above stays on the
          // UI thread because it draws the view.
          io.execute(
              () -> {
                try {
                  // Presized to the exact total, since the same command bytes are written once per
                  // copy back to back.
                  ByteArrayOutputStream out =
                      new ByteArrayOutputStream(all.length * copies);
                  for (int i = 0; i < copies; i++) out.write(all, 0, all.length);
                  PrinterLinks.send(activity, cfg, out.toByteArray());
                  done.ok(new JSONObject().put("ok", true));
                } catch (Exception e) {
                  done.fail(e);
                }
              });
        },
        done);
  }

  /** Hands the bill to the Android print framework without margins; A4/A5 media when asked. */
  private void systemPrint(String html, double widthMm, boolean a4, Done done) {
    ui.post(
        () -> {
          try {
            if (systemPrintView != null) {
              systemPrintView.destroy();
              systemPrintView = null;
            }
            WebView view = new WebView(activity);
            view.getSettings().setBlockNetworkLoads(true);
            view.getSettings().setTextZoom(100);
            view.setWebViewClient(
                new WebViewClient() {
                  private boolean sent;

                  @Override
                  public void onPageFinished(WebView webView, String url) {
                    if (sent) return;
                    sent = true;
                    PrintManager printManager =
                        activity.getSystemService(PrintManager.class);
                    PrintDocumentAdapter adapter =
                        webView.createPrintDocumentAdapter("NukePOS");
                    PrintAttributes.Builder builder =
                        new PrintAttributes.Builder().setMinMargins(PrintAttributes.Margins.NO_MARGINS);
                    // Media is chosen only for page output: over 180 mm selects A4, otherwise A5;
                    // receipts leave the media to the print dialog.
                    if (a4) {
                      builder.setMediaSize(
                          widthMm > 180 ? PrintAttributes.MediaSize.ISO_A4 : PrintAttributes.MediaSize.ISO_A5);
                    }
                    printManager.print("NukePOS", adapter, builder.build());
                    try {
                      // Success is reported once the job is handed to PrintManager, not when the
                      // page has actually printed.
                      done.ok(new JSONObject().put("ok", true));
                    } catch (Exception e) {
                      done.fail(e);
                    }
                  }
                });
            systemPrintView = view;
            view.loadDataWithBaseURL("https://print.invalid/", html, "text/html", "utf-8", null);
          } catch (Exception e) {
            done.fail(e);
          }
        });
  }

  /** A4 slices to pages; receipts stay one continuous page. */
  public void pdf(final JSONObject params, final Done done) {
    final String html = params.optString("html", "");
    final double widthMm = params.optDouble("widthMm", 210);
    final boolean a4 = params.optBoolean("a4", widthMm >= 140);

    layout(
        html,
        cssWidthFor(widthMm),
        (view, w, h, density) -> {
          // 0.75 converts CSS px to PDF points (72 per 96): 794 CSS px gives a 596 pt wide page.
          final int pageWidthPt = Math.round(w * 0.75f); // CSS px -> PDF points
          // The view draws in device pixels, so dividing by density first makes one CSS px land on
          // 0.75 pt.
          final float scale = 0.75f / density;
          PdfDocument document = new PdfDocument();
          try {
            if (a4) {
              // Page height in CSS px from the A4 (or A5) aspect of the width.
              double pageCssPx =
                  w * (widthMm > 180 ? (297.0 / 210.0) : (210.0 / 148.0));
              // A 2500 CSS px bill on A4 pages gives ceil(2500 / 1123) = 3 pages; an empty or tiny
              // bill still yields one.
              int pages = Math.max(1, (int) Math.ceil(h / pageCssPx));
              for (int p = 0; p < pages; p++) {
                PdfDocument.Page page =
                    document.startPage(
                        new PdfDocument.PageInfo.Builder(
                                pageWidthPt, (int) Math.round(pageCssPx * 0.75f), p + 1)
                            .create());
                Canvas canvas = page.getCanvas();
                canvas.scale(scale, scale);
                // This translate comes after the scale, so it is in device pixels: page p shifts
                // by p × pageCssPx × density.
                canvas.translate(0, (float) (-p * pageCssPx * density));
                view.draw(canvas);
                document.finishPage(page);
              }
            } else {
              PdfDocument.Page page =
                  document.startPage(
                      new PdfDocument.PageInfo.Builder(
                              pageWidthPt, Math.max(72, Math.round(h * 0.75f)), 1)
                          .create());
              Canvas canvas = page.getCanvas();
              canvas.scale(scale, scale);
              view.draw(canvas);
              document.finishPage(page);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.writeTo(out);
            done.ok(
                new JSONObject()
                    .put("pdf", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)));
          } finally {
            // The document is closed even when writing or the callback throws; layout then routes
            // that exception to done.fail.
            document.close();
          }
        },
        done);
  }

  /** Destroys the system-print WebView, if any. */
  public void release() {
    // Posted to the UI thread, since WebView must be destroyed there and systemPrint sets the
    // field on that thread.
    ui.post(
        () -> {
          if (systemPrintView != null) {
            systemPrintView.destroy();
            systemPrintView = null;
          }
        });
  }
}
