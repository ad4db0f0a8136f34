// Replacement for the drama-prepare server on this machine: answers GET ?uid= with the unlock extra built from the uid.
package com.privalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class DramaPrepareServer {

    public static final String URL_SETTING = "privalix.dramaPrepareUrl";
    private static final String PATH = "/api/drama-prepare";
    /** Points one unlock grants; the extra carries them as "p":"<uid>:<points>". */
    static final int POINTS = 10;

    private static HttpServer server;

    private DramaPrepareServer() {}

    /** Starts once on a free port of 127.0.0.1, points the app's setting at it and returns that URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext(PATH, DramaPrepareServer::prepare);
            server.start();
            System.setProperty(URL_SETTING, "http://127.0.0.1:" + server.getAddress().getPort() + PATH);
        }
        return System.getProperty(URL_SETTING);
    }

    /** 200 {"success":true,"extra":"{\"p\":\"<uid>:10\"}"} for a positive uid; 400 for a bad one, 405 for not GET. */
    private static void prepare(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, new JSONObject().put("success", false).put("message", "GET only"));
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            long uid;
            try {
                uid = query != null && query.startsWith("uid=") ? Long.parseLong(query.substring(4)) : 0;
            } catch (NumberFormatException e) {
                uid = 0;
            }
            if (uid <= 0) {
                reply(exchange, 400, new JSONObject().put("success", false).put("message", "bad uid"));
                return;
            }
            String extra = new JSONObject().put("p", uid + ":" + POINTS).toString();
            reply(exchange, 200, new JSONObject().put("success", true).put("extra", extra));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
