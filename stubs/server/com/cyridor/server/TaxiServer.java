/*
 * Stand-in for the taxi server the app talks to (/TaxiServer/...): a small in-memory HTTP server on
 * this machine, for tests and the launcher. Every service answers in the shape PlaceService uses:
 * GET <path>?get=<method>&data=<url-encoded JSON>, or POST <path> with {"method":..,"data":..}; a reply
 * {"data":...} with status 200, or {"error":code,"message":..} with a non-200 status. A GET without
 * "data" hands its other query parameters on as the data object (for image addresses).
 */
package com.cyridor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaxiServer {
    public interface Handler {
        /**
         * Returns the reply's "data": a JSONObject, a JSONArray or null; a byte[] is sent as it is, as
         * an image. Any other exception answers 400.
         */
        Object handle(Request r) throws Exception;
    }

    public static class Request {
        public final String method;
        public final JSONObject data;
        /** The signed-in client, from the X-Session-Token header; null without a session. */
        public final Long clientId;

        Request(String method, JSONObject data, Long clientId) {
            this.method = method;
            this.data = data;
            this.clientId = clientId;
        }

        public long client() throws Failure {
            if (clientId == null) {
                throw new Failure(401, 401, "not signed in");
            }
            return clientId;
        }
    }

    public static class Failure extends Exception {
        public final int status;
        public final int code;

        public Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public final Map<Long, JSONObject> clients = new ConcurrentHashMap<>();
    public final Map<Long, JSONObject> jobs = new ConcurrentHashMap<>();
    public final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final Map<String, Handler> mHandlers = new ConcurrentHashMap<>();
    private final AtomicLong mIds = new AtomicLong(1000);
    private HttpServer mServer;

    public TaxiServer() {
        new SessionService().register(this);
        new PlacesService().register(this);
        new BookerService().register(this);
        new ProviderService().register(this);
        new PaymentService().register(this);
        new JobsService().register(this);
        new LiveService().register(this);
        new FavoritesService().register(this);
        new VouchersService().register(this);
    }

    public long nextId() {
        return mIds.incrementAndGet();
    }

    public void on(String service, String method, Handler h) {
        mHandlers.put(service + "/" + method, h);
    }

    /** Starts on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/TaxiServer/", this::serve);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            try {
                Object result = dispatch(ex);
                if (result instanceof byte[]) {
                    send(ex, 200, "image/png", (byte[]) result);
                    return;
                }
                reply.put("data", result == null ? JSONObject.NULL : result);
            } catch (Failure f) {
                status = f.status;
                reply.put("error", f.code).put("message", f.getMessage());
            } catch (Exception e) {
                status = 400;
                reply.put("error", 400).put("message", String.valueOf(e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object dispatch(HttpExchange ex) throws Exception {
        String service = ex.getRequestURI().getPath().substring("/TaxiServer/".length());
        String method;
        String data;
        if ("POST".equals(ex.getRequestMethod())) {
            JSONObject body = new JSONObject(read(ex.getRequestBody(), ex.getRequestHeaders().getFirst("Content-Type")));
            method = body.optString("method");
            Object d = body.opt("data");
            data = d == null ? null : d.toString();
        } else {
            Map<String, String> q = new ConcurrentHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
            method = q.remove("get");
            data = q.containsKey("data") ? q.get("data") : new JSONObject(q).toString();
        }
        Handler h = mHandlers.get(service + "/" + method);
        if (h == null) {
            throw new Failure(404, 404, "no method " + service + "/" + method);
        }
        String token = ex.getRequestHeaders().getFirst("X-Session-Token");
        Long clientId = token == null ? null : sessions.get(token);
        return h.handle(new Request(method, data == null || data.isEmpty() || data.equals("null") ? new JSONObject() : new JSONObject(data), clientId));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The body in the charset its Content-Type names (UTF-8 when it names none). */
    private static String read(InputStream in, String type) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        Matcher charset = Pattern.compile("charset=([^;\\s]+)").matcher(String.valueOf(type));
        return b.toString(charset.find() ? charset.group(1) : "UTF-8");
    }

    /** Runs the stand-in alone: `TaxiServer [port]` (default 8080). */
    public static void main(String[] args) throws IOException {
        int port = new TaxiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("TaxiServer stand-in on http://127.0.0.1:" + port + "/TaxiServer/");
    }
}
