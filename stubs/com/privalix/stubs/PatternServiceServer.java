// Stand-in for the pattern service, example images and billing (AI, billing not rebuilt; billing answers unpaid).
package com.privalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * {@code POST /api/ai/analyze-legend} with {image: base64 or data URL} answers {result:[{code,
 * suggestedCount: pixels}]}: the image's opaque colours, quantised to 16 levels a channel, each bucket
 * holding at least 1% of the pixels, read as the nearest bead of {@link ModelServer#REFERENCE_COLOURS}
 * (white, the empty class, is background), largest first; an unreadable request gets 400 {error}. {@code GET /assets/show-case1.png} and {@code show-case2.png} are drawn
 * here. {@code POST /rest/v1/rpc/pay_with_points} and {@code log_monthly_card_usage} refuse (400, as
 * PostgREST reports a raised error: nothing was bought, so there are neither points nor a monthly card)
 * unless a test has set {@link #paid} by reflection. Both need the apikey and Bearer headers (401 without).
 */
public final class PatternServiceServer {

    private static final int MIN_SHARE_PERCENT = 1;

    /** Set to true only by a test, by reflection; no main code can reach it. */
    private static volatile boolean paid;
    private static HttpServer server;

    private PatternServiceServer() {}

    /** Starts once on a free port and points the pattern service, assets and billing settings at it. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api/ai/analyze-legend", PatternServiceServer::analyzeLegend);
            server.createContext("/assets/", PatternServiceServer::asset);
            server.createContext("/rest/v1/rpc/", PatternServiceServer::rpc);
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("privalix.patternServiceBase", base);
        System.setProperty("privalix.assetsBase", base);
        System.setProperty("privalix.billingUrl", base);
        return base;
    }

    private static void analyzeLegend(HttpExchange exchange) throws IOException {
        BufferedImage image = null;
        try {
            String data = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getString("image");
            // bare base64 or a data URL (its base64 follows the only comma)
            byte[] bytes = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            // unreadable JSON or base64: answered below as an unreadable image
        }
        if (!"POST".equals(exchange.getRequestMethod()) || image == null) {
            reply(exchange, 400, new JSONObject(Map.of("error", "image missing or unreadable")));
            return;
        }
        Map<Integer, long[]> buckets = new HashMap<>();
        int opaque = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                if ((argb >>> 24) < 128) {
                    continue;
                }
                opaque++;
                long[] sums = buckets.computeIfAbsent(argb & 0xF0F0F0, key -> new long[4]);
                sums[0] += (argb >> 16) & 0xFF;
                sums[1] += (argb >> 8) & 0xFF;
                sums[2] += argb & 0xFF;
                sums[3]++;
            }
        }
        List<long[]> colours = new ArrayList<>();
        for (long[] sums : buckets.values()) {
            if (sums[3] * 100 >= (long) opaque * MIN_SHARE_PERCENT) {
                colours.add(sums);
            }
        }
        // Each colour is read as the nearest bead of the palette the model knows; the empty class is background.
        Map<String, Long> counts = new HashMap<>();
        for (long[] sums : colours) {
            String code = nearestBead((int) (sums[0] / sums[3]), (int) (sums[1] / sums[3]), (int) (sums[2] / sums[3]));
            if (!code.equals("0")) {
                counts.merge(code, sums[3], Long::sum);
            }
        }
        JSONArray result = new JSONArray();
        counts.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue())).forEach(entry ->
                result.put(new JSONObject(Map.of("code", entry.getKey(), "suggestedCount", entry.getValue()))));
        reply(exchange, 200, new JSONObject(Map.of("result", result)));
    }

    private static String nearestBead(int r, int g, int b) {
        String best = "0";
        long bestDistance = Long.MAX_VALUE;
        for (Map.Entry<String, String> bead : ModelServer.REFERENCE_COLOURS.entrySet()) {
            int rgb = Integer.parseInt(bead.getValue().substring(1), 16);
            long dr = r - (rgb >> 16), dg = g - ((rgb >> 8) & 0xFF), db = b - (rgb & 0xFF);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = bead.getKey();
            }
        }
        return best;
    }

    /** show-case1: a framed grid of coloured cells; show-case2: a legend of swatches in a column. */
    private static void asset(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/assets/".length());
        if (!name.equals("show-case1.png") && !name.equals("show-case2.png")) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        Color[] palette = {new Color(0xE53935), new Color(0xF5E050), new Color(0x7BC96F), new Color(0x2B59C3)};
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(Color.WHITE);
        canvas.fillRect(0, 0, 240, 160);
        if (name.equals("show-case1.png")) {
            for (int cell = 0; cell < 48; cell++) {
                canvas.setColor(palette[(cell / 8 + cell % 8) / 2 % 4]);
                canvas.fillRect(24 + cell % 8 * 24, 8 + cell / 8 * 24, 23, 23);
            }
            canvas.setColor(new Color(0x1E88E5));
            canvas.drawRect(22, 6, 195, 147);
        } else {
            for (int row = 0; row < 4; row++) {
                canvas.setColor(palette[row]);
                canvas.fillRect(24, 12 + row * 36, 28, 28);
                canvas.setColor(Color.DARK_GRAY);
                canvas.fillRect(64, 22 + row * 36, 60 + row * 20, 8);
            }
            canvas.setColor(new Color(0x1E88E5));
            canvas.drawRect(16, 4, 180, 150);
        }
        canvas.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        reply(exchange, 200, png.toByteArray());
    }

    private static void rpc(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/rest/v1/rpc/".length());
        String key = exchange.getRequestHeaders().getFirst("apikey");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (key == null || key.isEmpty() || authorization == null || !authorization.matches("Bearer \\S+")) {
            reply(exchange, 401, new JSONObject(Map.of("message", "apikey and bearer token required")));
        } else if (name.equals("pay_with_points")) {
            // PostgREST reports an error raised by the function as 400 {code, message}
            reply(exchange, paid ? 200 : 400, new JSONObject(paid ? Map.of("paid", true)
                    : Map.of("code", "P0001", "message", "payment refused: unpaid")));
        } else if (name.equals("log_monthly_card_usage")) {
            reply(exchange, paid ? 200 : 400, new JSONObject(paid ? Map.of("logged", true)
                    : Map.of("code", "P0001", "message", "monthly card refused: unpaid")));
        } else {
            reply(exchange, 404, new JSONObject(Map.of("message", "unknown function " + name)));
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
