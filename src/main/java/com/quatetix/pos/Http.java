package com.quatetix.pos;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One HTTP round trip, on the native wire, through the system's
 * {@code HttpURLConnection}. Redirects are followed by hand.
 */
final class Http {

    private static final int MAX_REDIRECTS = 8;
    /** A 32 MB cap: a server that never stops is answered, not remembered. */
    private static final int MAX_BODY = 32 * 1024 * 1024;

    private Http() {}

    /**
     * Reads one request spec: "url" is required; "method" defaults to GET; "redirect" is "follow",
     * "manual" or "error"; "timeout" is in milliseconds; "headers" holds [name, value] pairs;
     * "body" is base64 or null. Returns status, statusText, the final url, headers as pairs and a
     * base64 body or null.
     */
    static JSONObject request(JSONObject spec) throws Exception {
        String url = spec.getString("url");
        String method = spec.optString("method", "GET").toUpperCase(Locale.ROOT);
        String redirect = spec.optString("redirect", "follow");
        int timeout = spec.optInt("timeout", 60_000);
        JSONArray headers = spec.optJSONArray("headers");
        // isNull is also true when "body" is absent, so no key means no body.
        byte[] body = spec.isNull("body")
            ? null : android.util.Base64.decode(spec.getString("body"), android.util.Base64.DEFAULT);

        // Credentials given for this host are not sent on to another host that a redirect names.
        String host = new URL(url).getHost();
        // Hop 0 is the first request, so eight redirects are followed and a ninth ends in "Too
        // many redirects".
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            URL parsed = new URL(url);
            // Only the two web schemes are allowed.
            String protocol = parsed.getProtocol();
            if (!"https".equals(protocol) && !"http".equals(protocol))
                throw new IllegalArgumentException("Only http and https are allowed");

            HttpURLConnection conn = (HttpURLConnection) parsed.openConnection();
            // Redirects are walked by hand so each hop is re-validated, and so
            // "manual" and "error" can mean what they say.
            conn.setInstanceFollowRedirects(false);
            // Connecting is capped at 20 s while reading gets the full timeout: 60000 gives
            // connect 20000 and read 60000, and 5000 gives 5000 for both.
            conn.setConnectTimeout(Math.min(timeout, 20_000));
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (int i = 0; i < headers.length(); i++) {
                    JSONArray h = headers.getJSONArray(i);
                    if (!parsed.getHost().equalsIgnoreCase(host)
                        && ("Authorization".equalsIgnoreCase(h.getString(0)) || "Cookie".equalsIgnoreCase(h.getString(0))))
                        continue;
                    // addRequestProperty, not setRequestProperty: a repeated
                    // header must survive as two lines.
                    conn.addRequestProperty(h.getString(0), h.getString(1));
                }
            }
            try {
                // GET and HEAD never send a body. The fixed length sends a Content-Length instead
                // of chunking.
                if (body != null && !"GET".equals(method) && !"HEAD".equals(method)) {
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // A 3xx without Location, or under "manual", falls through and is returned as the
                // response.
                if (status >= 300 && status < 400 && location != null && "follow".equals(redirect)) {
                    // Resolved against the current URL, so a relative Location works; the next hop
                    // checks the new scheme again.
                    url = new URL(parsed, location).toString();
                    // A 303 continues as a GET (a HEAD stays a HEAD), and so does a POST
                    // answered with 301 or 302, as in browsers.
                    if ((status == 303 && !"HEAD".equals(method)) || ((status == 301 || status == 302) && "POST".equals(method))) {
                        method = "GET";
                        body = null;
                    }
                    conn.disconnect();
                    continue;
                }
                if (status >= 300 && status < 400 && "error".equals(redirect))
                    throw new IllegalStateException("Redirect refused");

                JSONObject out = new JSONObject();
                out.put("status", status);
                out.put("statusText", conn.getResponseMessage() == null ? "" : conn.getResponseMessage());
                out.put("url", url);

                JSONArray outHeaders = new JSONArray();
                // The status line is returned under a null key; it is not a header.
                for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                    if (entry.getKey() == null) continue;
                    for (String value : entry.getValue())
                        outHeaders.put(new JSONArray().put(entry.getKey()).put(value));
                }
                out.put("headers", outHeaders);

                if ("HEAD".equals(method)) {
                    out.put("body", JSONObject.NULL);
                } else {
                    // The error stream can be null when an error has no body, which becomes a null
                    // body.
                    InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    if (stream == null) {
                        out.put("body", JSONObject.NULL);
                    } else {
                        try (stream) {
                            byte[] bytes = readLimited(stream);
                            out.put("body", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP));
                        }
                    }
                }
                return out;
            } catch (java.net.UnknownHostException e) {
                // Only these two failures get codes; any other exception keeps its own message.
                throw new NativeBridge.CodedError("ENOTFOUND",
                    "Could not find " + parsed.getHost() + ". Check the internet connection.");
            } catch (java.net.SocketTimeoutException e) {
                throw new NativeBridge.CodedError("ETIMEDOUT", "The server did not answer in time.");
            } finally {
                conn.disconnect();
            }
        }
        throw new IllegalStateException("Too many redirects");
    }

    /**
     * The size is checked after each 16 KB chunk, so at most MAX_BODY plus one chunk is held
     * before failing.
     */
    private static byte[] readLimited(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
            if (out.size() > MAX_BODY)
                throw new IllegalStateException("The response was too large");
        }
        return out.toByteArray();
    }
}
