/*
 * Robolectric tests of the page's http and socket calls against real servers on the loopback
 * address. An HttpServer checks request headers, bodies, status text and how redirects are
 * followed. A hand-written echo server checks plain sockets, TLS from the start, and STARTTLS
 * upgrades in place. Socket answers come back to the page as emitted events, which receives polls
 * and adds up per socket id. The server's TLS key is loaded from the same file the JVM is told to
 * use as its trust store.
 */
package com.quatetix.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.quatetix.pos.stubs.Page;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

  private Page page;

  @Before
  public void open() {
    page = Page.open();
  }

  /** The key and certificate the build made for this machine, as a server's TLS context. */
  static SSLContext serverTls() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    // The same PKCS12 file is both loaded here and named as the JVM trust store, and its password
    // is given to both load and the key manager.
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    return tls;
  }

  private static String b64(String text) {
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  private static String text(String b64) {
    return new String(Base64.decode(b64, 0), StandardCharsets.UTF_8);
  }

  static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Test
  public void makesHttpRoundTripsAndFollowsRedirectsByHand() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    List<String>[] tags = new List[2];
    // /echo records the X-Tag and Authorization headers as received and answers 201 with
    // "METHOD:body", so each test can see what arrived after any redirect.
    server.createContext("/echo", exchange -> {
      tags[0] = exchange.getRequestHeaders().get("X-Tag");
      tags[1] = exchange.getRequestHeaders().get("Authorization");
      exchange.getResponseHeaders().add("X-Reply", "one");
      reply(exchange, 201, (exchange.getRequestMethod() + ":"
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/moved", exchange -> {
      exchange.getRequestBody().readAllBytes();
      // A relative Location ("echo") that the client must resolve against the /moved URL.
      exchange.getResponseHeaders().add("Location", "echo");
      reply(exchange, 302, new byte[0]);
    });
    server.createContext("/away", exchange -> {
      exchange.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/echo");
      reply(exchange, 302, new byte[0]);
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      JSONObject out = page.run("http.request", "{'url':'" + base + "/echo','method':'POST','body':'" + b64("hi")
          + "','headers':[['X-Tag','a'],['X-Tag','b']]}").getJSONObject("v");
      // Both X-Tag values arrive as separate headers, in order.
      assertEquals(List.of("a", "b"), tags[0]);
      assertEquals(201, out.getInt("status"));
      assertEquals("Created", out.getString("statusText"));
      assertEquals("POST:hi", text(out.getString("body")));
      boolean replied = false;
      JSONArray headers = out.getJSONArray("headers");
      // Response headers come back as [name, value] pairs; the name is compared without case.
      for (int i = 0; i < headers.length(); i++) {
        replied |= headers.getJSONArray(i).getString(0).equalsIgnoreCase("X-Reply")
            && headers.getJSONArray(i).getString(1).equals("one");
      }
      assertTrue(replied);

      String moved = "{'url':'" + base + "/moved','method':'POST','body':'" + b64("hi") + "'";
      JSONObject followed = page.run("http.request", moved + "}").getJSONObject("v");
      // A 302 after a POST is followed as a GET with no body, and the final URL is reported.
      assertEquals("GET:", text(followed.getString("body")));
      assertEquals(base + "/echo", followed.getString("url"));
      String signedIn = ",'headers':[['Authorization','Basic cG9zOnBvcw=='],['X-Tag','c']]}";
      page.run("http.request", moved + signedIn);
      // A redirect that stays on the same host keeps the Authorization header.
      assertEquals(List.of("Basic cG9zOnBvcw=="), tags[1]);
      page.run("http.request", "{'url':'" + base + "/away'" + signedIn);
      assertEquals(List.of("c"), tags[0]);
      // A redirect to another host drops Authorization but keeps the other headers.
      assertNull(tags[1]);
      // "manual" returns the 302 itself, "error" fails the request, and a non-http scheme fails it
      // too.
      assertEquals(302, page.run("http.request", moved + ",'redirect':'manual'}").getJSONObject("v").getInt("status"));
      assertFalse(page.run("http.request", moved + ",'redirect':'error'}").getBoolean("ok"));
      assertFalse(page.run("http.request", "{'url':'ftp://127.0.0.1/x'}").getBoolean("ok"));
      // A host under .invalid never resolves, so the lookup failure is reported as ENOTFOUND.
      assertEquals("ENOTFOUND", page.run("http.request", "{'url':'http://nowhere.invalid/'}").getString("code"));
    } finally {
      server.stop(0);
    }
  }

  /** Echoes what it reads; "STARTTLS\r\n" upgrades the connection, "BYE" ends it from this side. */
  private static int echoServer(boolean tlsAtOnce) throws Exception {
    SSLContext tls = serverTls();
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    // Serves one connection at a time, so the next client is accepted only after the current
    // socket's reader sees end of stream or "BYE".
    Thread accepting = new Thread(() -> {
      try {
        while (true) {
          Socket socket = server.accept();
          if (tlsAtOnce) socket = upgrade(tls, socket);
          byte[] buffer = new byte[4096];
          // A command is recognized only when it arrives as one whole read; anything else is
          // echoed back unchanged.
          for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) {
            String got = new String(buffer, 0, n, StandardCharsets.UTF_8);
            if (got.equals("BYE")) {
              socket.getOutputStream().write("bye".getBytes(StandardCharsets.UTF_8));
              break;
            }
            if (got.equals("STARTTLS\r\n")) {
              socket.getOutputStream().write("GO\r\n".getBytes(StandardCharsets.UTF_8));
              // "GO\r\n" is written in plain text before the handshake, so the client sees it
              // before it starts TLS.
              socket = upgrade(tls, socket);
            } else {
              socket.getOutputStream().write(buffer, 0, n);
            }
          }
          socket.close();
        }
      } catch (Exception closed) {
        // The test is over.
      }
    });
    accepting.setDaemon(true);
    accepting.start();
    return server.getLocalPort();
  }

  private static Socket upgrade(SSLContext tls, Socket plain) throws Exception {
    // The TLS socket is layered over the already connected plain socket and closes it when it is
    // closed.
    SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), true);
    // Server mode, because this side accepted the connection; startHandshake blocks until the
    // client completes it.
    socket.setUseClientMode(false);
    socket.startHandshake();
    return socket;
  }

  /** Waits until the socket's data events add up to the text, or its close event when text is null. */
  private void receives(int sid, String text) throws Exception {
    // Polls every 5 ms for up to 10 seconds, rebuilding the text from all events of that socket on
    // each pass.
    for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
      StringBuilder data = new StringBuilder();
      boolean closed = false;
      for (JSONObject event : page.emitted("socket")) {
        if (event.getInt("sid") != sid) continue;
        if (event.getString("type").equals("data")) data.append(text(event.getString("b")));
        closed |= event.getString("type").equals("close");
      }
      // The match is exact, so extra or missing bytes keep it waiting until the deadline.
      if (text == null ? closed : data.toString().equals(text)) return;
    }
    throw new AssertionError("Socket " + sid + " did not receive " + text);
  }

  private void connectAndSend(int sid, int port, boolean tls, String text) throws Exception {
    assertTrue(page.run("socket.connect", "{'sid':" + sid + ",'host':'127.0.0.1','port':" + port + ",'tls':" + tls + "}")
        .getBoolean("ok"));
    assertTrue(page.run("socket.write", "{'sid':" + sid + ",'b':'" + b64(text) + "'}").getBoolean("ok"));
  }

  @Test
  public void talksThroughPlainAndTlsSockets() throws Exception {
    int plain = echoServer(false);
    connectAndSend(1, plain, false, "ping");
    receives(1, "ping");
    // Closing sid 1 from the page ends that connection, which lets the one-at-a-time echo server
    // accept sid 2.
    assertTrue(page.call("socket.close", "{'sid':1}").getBoolean("ok"));

    connectAndSend(2, plain, false, "BYE");
    // After "BYE" the server closes its side, and the page emits a close event for sid 2.
    receives(2, null);

    connectAndSend(3, echoServer(true), true, "over tls");
    receives(3, "over tls");

    connectAndSend(4, plain, false, "STARTTLS\r\n");
    receives(4, "GO\r\n");
    assertTrue(page.run("socket.startTls", "{'sid':4,'servername':'127.0.0.1'}").getBoolean("ok"));
    page.run("socket.write", "{'sid':4,'b':'" + b64("secret") + "'}");
    // Data events from before and after the upgrade add up, so the expected text is "GO\r\n"
    // followed by the echoed "secret".
    receives(4, "GO\r\nsecret");

    // A socket closed by the page itself emits no close event.
    for (JSONObject event : page.emitted("socket")) assertFalse(event.getInt("sid") == 1 && event.getString("type").equals("close"));
  }

  @Test
  public void refusesClosedPortsAndSockets() throws Exception {
    // Binding to port 0 and closing again gives a local port where nothing listens.
    ServerSocket gone = new ServerSocket(0);
    gone.close();
    assertEquals("ECONNREFUSED", page.run("socket.connect",
        "{'sid':5,'host':'127.0.0.1','port':" + gone.getLocalPort() + "}").getString("code"));
    // Writing to a socket id whose connect failed answers EPIPE.
    assertEquals("EPIPE", page.run("socket.write", "{'sid':5,'b':'AA=='}").getString("code"));
  }
}
