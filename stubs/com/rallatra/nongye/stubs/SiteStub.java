/*
 * Stand-in for the three servers the app talks to and that can't be had here: the site
 * https://qinxin-app.example (MainActivity.HOST), https://app.example (QxBridge.bridgeLog's default
 * origin) and the update server https://app-update.example (UpdateChecker.HOST). One NanoWSD
 * listener on 127.0.0.1:443 serves all three over HTTPS and the call WebSocket; the JVM is pointed
 * at it by settings alone (stubs/hosts as jdk.net.hosts.file, the build's key store as the trust
 * store, see pom.xml and README.md). It is compiled onto the test class path and started
 * in-process by the tests and by the start.
 *
 *   POST /api/app/bridge-log    keeps and prints each JSON entry (failBridgeLogs answers 503)
 *   GET  /api/app/version       the release handed to setRelease
 *   GET  any path of serveFile  its bytes, with Range (206 from the asked offset, else 200)
 *   GET  /api/app/push          the notifications queued for the Bearer token, once each
 *   WS   /api/app/call-ws       one socket per Bearer token; placeCall sends it a call, dropCall
 *                               closes it
 */
package com.rallatra.nongye.stubs;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;

public final class SiteStub extends NanoWSD {

    private static SiteStub instance;

    private final List<JSONObject> bridgeLogs = new ArrayList<>();
    private final Map<String, List<JSONObject>> pushQueue = new HashMap<>();
    private final List<String> pushTokensAsked = new ArrayList<>();
    private final Map<String, CallSocket> callSockets = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> cutOnce = new ConcurrentHashMap<>();
    private final List<String> fileRanges = new ArrayList<>();
    private final Map<String, Integer> bridgeLogFailures = new HashMap<>();
    private volatile JSONObject release;

    private SiteStub() {
        super("127.0.0.1", 443);
    }

    /** Starts the listener once for this JVM and returns it. */
    public static synchronized SiteStub running() throws Exception {
        if (instance != null) return instance;
        SiteStub s = new SiteStub();
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        s.makeSecure(NanoHTTPD.makeSSLSocketFactory(ks, kmf), null);
        s.start(0, true);
        instance = s;
        return s;
    }

    // ----- what a run hands in and reads back -----

    public synchronized List<JSONObject> bridgeLogs() {
        return new ArrayList<>(bridgeLogs);
    }

    /** The next n bridge-log posts of stage are answered 503 and not kept. */
    public synchronized void failBridgeLogs(String stage, int n) {
        bridgeLogFailures.put(stage, n);
    }

    public void setRelease(long versionCode, String versionName, String notes, boolean force, String url) throws Exception {
        release = new JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                .put("notes", notes).put("force", force).put("url", url);
    }

    /** Serves bytes at path; with cutAfter > 0 the next full answer breaks off after that many bytes. */
    public void serveFile(String path, byte[] bytes, int cutAfter) {
        files.put(path, bytes);
        if (cutAfter > 0) cutOnce.put(path, cutAfter);
    }

    /** The Range header of each request for a served file, "" where there was none. */
    public synchronized List<String> fileRanges() {
        return new ArrayList<>(fileRanges);
    }

    public synchronized void queuePush(String token, String title, String body, String url) throws Exception {
        pushQueue.computeIfAbsent(token, k -> new ArrayList<>())
                .add(new JSONObject().put("title", title).put("body", body).put("url", url));
    }

    /** The Bearer token of each push poll, in order. */
    public synchronized List<String> pushTokensAsked() {
        return new ArrayList<>(pushTokensAsked);
    }

    public boolean hasCallSocket(String token) {
        CallSocket s = callSockets.get(token);
        return s != null && s.isOpen();
    }

    /** Closes the call socket of token, as a server restart would. */
    public void dropCall(String token) throws IOException {
        CallSocket s = callSockets.get(token);
        if (s != null) s.close(WebSocketFrame.CloseCode.GoingAway, "restart", false);
    }

    /** Sends a call to the socket of token; false when that token holds none. */
    public boolean placeCall(String token, String title, String url) throws Exception {
        CallSocket s = callSockets.get(token);
        if (s == null || !s.isOpen()) return false;
        s.send(new JSONObject().put("type", "call").put("title", title).put("url", url).toString());
        return true;
    }

    // ----- the server -----

    private static String bearer(IHTTPSession session) {
        String auth = session.getHeaders().get("authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String path = session.getUri();
        try {
            if (session.getMethod() == Method.POST && "/api/app/bridge-log".equals(path)) {
                // Read as UTF-8, JSON's encoding: parseBody would decode it as US-ASCII.
                byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
                new DataInputStream(session.getInputStream()).readFully(body);
                JSONObject entry = new JSONObject(new String(body, StandardCharsets.UTF_8));
                synchronized (this) {
                    int fail = bridgeLogFailures.getOrDefault(entry.optString("stage"), 0);
                    if (fail > 0) {
                        bridgeLogFailures.put(entry.optString("stage"), fail - 1);
                        return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "busy");
                    }
                    bridgeLogs.add(entry);
                }
                System.out.println("[stub bridge-log " + session.getHeaders().get("host") + "] " + entry);
                return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"ok\":true}");
            }
            if (session.getMethod() == Method.GET && "/api/app/version".equals(path)) {
                JSONObject r = release;
                if (r == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no release");
                return newFixedLengthResponse(Response.Status.OK, "application/json", r.toString());
            }
            if (session.getMethod() == Method.GET && "/api/app/push".equals(path)) {
                String token = bearer(session);
                if (token == null) return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "no token");
                JSONArray out = new JSONArray();
                synchronized (this) {
                    pushTokensAsked.add(token);
                    List<JSONObject> queued = pushQueue.remove(token);
                    if (queued != null) for (JSONObject o : queued) out.put(o);
                }
                return newFixedLengthResponse(Response.Status.OK, "application/json", out.toString());
            }
            byte[] bytes = files.get(path);
            if (session.getMethod() == Method.GET && bytes != null) return serveBytes(session, path, bytes);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
    }

    private Response serveBytes(IHTTPSession session, String path, byte[] bytes) {
        String range = session.getHeaders().get("range");
        synchronized (this) { fileRanges.add(range == null ? "" : range); }
        long from = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        if (from > 0 && from < bytes.length) {
            Response r = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "application/vnd.android.package-archive",
                    new ByteArrayInputStream(bytes, (int) from, bytes.length - (int) from), bytes.length - from);
            r.addHeader("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            return r;
        }
        Integer cut = cutOnce.remove(path);
        if (cut == null) {
            return newFixedLengthResponse(Response.Status.OK, "application/vnd.android.package-archive",
                    new ByteArrayInputStream(bytes), bytes.length);
        }
        // Sent chunked and broken off after cut bytes: the connection closes before the last
        // chunk, so the client sees the transfer fail.
        final int limit = cut;
        InputStream in = new FilterInputStream(new ByteArrayInputStream(bytes)) {
            private int sent;
            @Override public int read(byte[] b, int off, int len) throws IOException {
                if (sent >= limit) throw new IOException("cut");
                int n = super.read(b, off, Math.min(len, limit - sent));
                if (n > 0) sent += n;
                return n;
            }
        };
        Response r = newChunkedResponse(Response.Status.OK, "application/vnd.android.package-archive", in);
        r.closeConnection(true);
        return r;
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new CallSocket(handshake, bearer(handshake));
    }

    private final class CallSocket extends WebSocket {
        private final String token;

        CallSocket(IHTTPSession handshake, String token) {
            super(handshake);
            this.token = token;
        }

        @Override protected void onOpen() {
            if (!"/api/app/call-ws".equals(getHandshakeRequest().getUri()) || token == null) {
                try { close(WebSocketFrame.CloseCode.PolicyViolation, "no token", false); } catch (IOException ignored) {}
                return;
            }
            callSockets.put(token, this);
            System.out.println("[stub call-ws] open for token " + token);
        }

        @Override protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            if (token != null) callSockets.remove(token, this);
        }

        // Called by the reading thread before it handles a frame. Synchronized like sendFrame, so
        // the client's answer to dropCall's close frame is handled, and the socket closed, only
        // after dropCall's sendFrame has flushed.
        @Override protected synchronized void debugFrameReceived(WebSocketFrame frame) {}

        @Override protected void onMessage(WebSocketFrame message) {}

        @Override protected void onPong(WebSocketFrame pong) {}

        @Override protected void onException(IOException exception) {
            if (token != null) callSockets.remove(token, this);
        }
    }
}
