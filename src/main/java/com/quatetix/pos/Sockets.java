package com.quatetix.pos;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Client sockets for the JS side: plain or TLS connects, in-place STARTTLS
 * upgrades and base64 byte transfer. Incoming data and closes are reported
 * through a {@link Sink} as "socket" events.
 */
final class Sockets {

    /** Receives socket events. */
    interface Sink {
        void emit(String channel, JSONObject payload);
    }

    /** sid → session. One reader thread per socket. */
    private final Map<Integer, Conn> conns = new ConcurrentHashMap<>();

    /**
     * One per sid. startTls replaces socket and reader in place, so writers must re-read c.socket
     * rather than keep a copy.
     */
    private static final class Conn {
        volatile Socket  socket;
        /** The reader thread for the current socket. STARTTLS nulls this
         *  first, so the old reader sees that it has been superseded and
         *  exits silently instead of reporting a close. */
        volatile Thread  reader;
        /** Serialises writes so two callers cannot interleave their bytes. */
        final Object     writeLock = new Object();
    }

    private final Sink sink;

    Sockets(Sink sink) {
        this.sink = sink;
    }

    // ===== client sockets ==================================================

    /** The promise's error code, from the underlying cause, worded like
     *  Node's libuv messages. */
    private static NativeBridge.CodedError friendly(Exception e, String host, int port) {
        if (e instanceof UnknownHostException)
            return new NativeBridge.CodedError("ENOTFOUND", "getaddrinfo ENOTFOUND " + host);
        if (e instanceof SocketTimeoutException)
            return new NativeBridge.CodedError("ETIMEDOUT", "connect ETIMEDOUT " + host + ":" + port);
        if (e instanceof ConnectException)
            return new NativeBridge.CodedError("ECONNREFUSED", "connect ECONNREFUSED " + host + ":" + port);
        if (e instanceof SSLHandshakeException)
            return new NativeBridge.CodedError("CERT_INVALID", "certificate could not be verified: " + e.getMessage());
        return new NativeBridge.CodedError("ECONNRESET",
                e.getMessage() != null ? e.getMessage() : e.toString());
    }

    /** {sid,host,port,tls,servername?,timeout?} - open a socket, optionally
     *  under TLS. tls:true wraps the socket in TLS right away; tls:false is a
     *  plain socket the caller may upgrade in place with startTls. */
    void connect(JSONObject q) throws Exception {
        int    sid    = q.getInt("sid");
        String host   = q.getString("host");
        int    port   = q.getInt("port");
        boolean tls   = q.optBoolean("tls", false);
        // isNull covers both an absent key and an explicit JSON null, so either falls back to
        // host.
        String sni    = q.isNull("servername") ? host : q.optString("servername", host);
        int    timeout = q.optInt("timeout", 30_000);

        Conn c = new Conn();
        // Registered before the connect; every failure path below removes it again, so a failed
        // sid leaves no entry.
        conns.put(sid, c);
        try {
            Socket s = new Socket();
            // An explicit connect timeout, so an unreachable host does not
            // block until the OS gives up.
            s.connect(new InetSocketAddress(host, port), timeout);
            // Disable Nagle's algorithm so small frames go out immediately.
            s.setTcpNoDelay(true);
            if (tls) {
                // TLS sockets get no read timeout; their reader is stopped by closing the socket,
                // which makes the blocked read throw.
                c.socket = upgrade(s, sni, port);
            } else {
                // Plain readers poll so they can notice being replaced.
                s.setSoTimeout(250);
                c.socket = s;
            }
        } catch (Exception e) {
            conns.remove(sid);
            throw friendly(e, host, port);
        }
        // Outside the try, so the reader starts only once the socket and any handshake are ready.
        startReader(sid, c);
    }

    /** {sid,servername} - upgrade an open socket to TLS in place. The plain
     *  reader is stopped and joined first so it cannot read handshake bytes. */
    void startTls(JSONObject q) throws Exception {
        int sid = q.getInt("sid");
        Conn c = conns.get(sid);
        if (c == null || c.socket == null) throw new NativeBridge.CodedError("EPIPE", "The connection is closed");
        // Defaults to the peer's host name, which may need a reverse lookup.
        String sni = q.optString("servername", c.socket.getInetAddress().getHostName());

        // Clearing reader before the join makes the old thread exit at its next check; the 250 ms
        // poll bounds that wait, and the join gives up after 2 s.
        Thread old = c.reader;
        c.reader = null;
        if (old != null) old.join(2000);

        // Drop the plain-phase poll timeout before TLS takes over the socket.
        c.socket.setSoTimeout(0);
        try {
            c.socket = upgrade(c.socket, sni, c.socket.getPort());
        } catch (Exception e) {
            // A failed handshake leaves the socket unusable, so the whole session is dropped; no
            // close event follows because reader is already null.
            close(sid);
            throw friendly(e, sni, 0);
        }
        startReader(sid, c);
    }

    /** Wraps the socket in TLS using the platform trust store, with HTTPS
     *  endpoint identification and an explicit host name check. */
    private static SSLSocket upgrade(Socket s, String sni, int port) throws Exception {
        SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // autoClose true: closing the SSLSocket also closes the plain socket underneath it.
        SSLSocket ssl = (SSLSocket) f.createSocket(s, sni, port, true); // autoClose
        SSLParameters p = ssl.getSSLParameters();
        // With endpoint identification, the handshake itself rejects a certificate whose names do
        // not match sni.
        p.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(p);
        ssl.startHandshake();
        // IP literals skip this second check and rely on the handshake's endpoint identification.
        if (!isIpAddress(sni) && !HttpsURLConnection.getDefaultHostnameVerifier().verify(sni, ssl.getSession())) {
            ssl.close();
            throw new SSLHandshakeException("The certificate is not for " + sni);
        }
        return ssl;
    }

    private static boolean isIpAddress(String host) {
        return host.matches("^[0-9.]+$") || host.contains(":");
    }

    private void startReader(int sid, Conn c) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[16384];
            try {
                InputStream in = c.socket.getInputStream();
                for (;;) {
                    // Leave as soon as this thread is no longer the socket's
                    // reader: it was closed or replaced by STARTTLS.
                    if (c.reader != Thread.currentThread()) break;
                    int n;
                    try { n = in.read(buf); }
                    catch (SocketTimeoutException e) { continue; } // poll elapsed - re-check and read again
                    if (n < 0) break;            // clean EOF
                    if (n == 0) continue;
                    // Superseded while the read was blocked: drop the bytes.
                    if (c.reader != Thread.currentThread()) return;
                    JSONObject data = new JSONObject();
                    data.put("sid", sid);
                    data.put("type", "data");
                    // Only the first n bytes are sent, because buf is reused for every read.
                    data.put("b", Base64.encodeToString(buf, 0, n, Base64.NO_WRAP));
                    sink.emit("socket", data);
                }
                if (c.reader != Thread.currentThread()) return;   // superseded or closed
                // Clean EOF: the close event is sent with no error event before it.
                closeWithEvent(sid, null);
            } catch (Exception e) {
                if (c.reader != Thread.currentThread()) return;   // superseded or closed
                closeWithEvent(sid, e);
            }
        }, "aurora-socket-" + sid);
        // Daemon, so an idle reader does not keep the process alive.
        t.setDaemon(true);
        // Set before start(), so the thread's first check already finds itself as the reader.
        c.reader = t;
        t.start();
    }

    private void closeWithEvent(int sid, Exception err) {
        // Removing the entry first makes this idempotent: a concurrent close() or a second call
        // finds nothing and returns.
        Conn c = conns.remove(sid);
        if (c == null) return;
        try { if (c.socket != null) c.socket.close(); } catch (Exception ignored) {}
        try {
            JSONObject ev = new JSONObject().put("sid", sid);
            // For the same sid, an error event always comes before the close event.
            if (err != null) sink.emit("socket", ev.put("type", "error")
                .put("e", err.getMessage() != null ? err.getMessage() : err.toString())
                .put("code", "ECONNRESET"));
            sink.emit("socket", new JSONObject().put("sid", sid).put("type", "close"));
        } catch (Exception ignored) {}
    }

    /** {sid,b} - send base64 bytes. */
    void write(JSONObject q) throws Exception {
        int sid = q.getInt("sid");
        Conn c = conns.get(sid);
        if (c == null || c.socket == null) throw new NativeBridge.CodedError("EPIPE", "The connection is closed");
        // Malformed input throws here, before any byte is written.
        byte[] b = Base64.decode(q.getString("b"), Base64.DEFAULT);
        synchronized (c.writeLock) {
            OutputStream out = c.socket.getOutputStream();
            out.write(b);
            out.flush();
        }
    }

    /** {sid} - close one socket. c.reader is cleared first so the reader
     *  thread exits without emitting a close event. */
    void close(int sid) {
        Conn c = conns.remove(sid);
        if (c == null) return;
        c.reader = null;
        try { if (c.socket != null) c.socket.close(); } catch (Exception ignored) {}
    }

    /** Closes every open socket. */
    void closeAll() {
        // close removes entries during this loop; the weakly consistent key view of
        // ConcurrentHashMap allows that.
        for (Integer sid : conns.keySet()) close(sid);
    }
}
