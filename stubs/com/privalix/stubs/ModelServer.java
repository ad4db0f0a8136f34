// Replacement for the bead model's servers (model download and activation API), on 127.0.0.1: it serves
// the colour model that the TensorFlow Lite stand-in reads, encrypted under a weights key made at start,
// and answers activation with that key sealed in an envelope wrapped for the client's key.
package com.privalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * {@code GET <oss base><hash prefix>/pattern_import_android.tflite.enc} gives the model as
 * [12-byte nonce][AES-256-GCM ciphertext + tag] under the weights key. {@code POST /api/ml/activate}
 * with {version, client_public_key_b64} (a 65-byte uncompressed P-256 key) gives {version,
 * server_public_key_b64, wrapped_b64, iv_b64, expires_at_ms}: the 100-byte envelope
 * key(32) | expires_at u64 BE(8) | nonce(12) | weights key sealed under key with nonce(48), sealed
 * with AES-256-GCM under HKDF-SHA256(ECDH secret, salt iv, info "bead-model-wrap-v1") and nonce iv.
 * A version other than the model manifest's is refused (404), a malformed request too (400).
 * The model's classes are those of the app's pattern_import_classes.json, each scored by its
 * reference colour below (the empty class "0" by the white background).
 */
public final class ModelServer {

    public static final Map<String, String> REFERENCE_COLOURS = Map.ofEntries(
            Map.entry("0", "#FFFFFF"), Map.entry("A1", "#F5E050"), Map.entry("A5", "#F29B38"),
            Map.entry("B3", "#7BC96F"), Map.entry("B8", "#2E8B57"), Map.entry("C3", "#6EC6F0"),
            Map.entry("C8", "#2B59C3"), Map.entry("D6", "#8E5BC9"), Map.entry("E4", "#F28DB2"),
            Map.entry("F5", "#E53935"), Map.entry("G7", "#8D5A3B"), Map.entry("H5", "#9E9E9E"),
            Map.entry("H7", "#1E1E1E"));
    private static final long ACTIVATION_TTL_MS = 10 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    private static String version;
    private static JSONArray classes;
    private static byte[] weightsKey;
    private static volatile byte[] encryptedModel;

    private ModelServer() {}

    /** Starts the server once and points the app's model URL settings at it; returns its base URL. */
    public static synchronized String start() throws Exception {
        if (server == null) {
            Path assets = Path.of("src/main/assets");
            version = new JSONObject(Files.readString(assets.resolve("pattern_import_model_manifest.json")))
                    .getString("version");
            classes = new JSONObject(Files.readString(assets.resolve("pattern_import_classes.json")))
                    .getJSONArray("classes");
            weightsKey = random(32);
            setClassCountMismatch(false);
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/assets/model/", ModelServer::download);
            server.createContext("/api/ml/activate", ModelServer::activate);
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("privalix.modelOssBase", base + "/assets/model/");
        System.setProperty("privalix.modelApiBase", base);
        return base;
    }

    /** Activations answer with an expiry an hour ago instead of ten minutes ahead. */
    public static void setExpired(boolean expiredEnvelopes) {
        // A setting, so that a start script can switch it too (set privalix.modelServer.expired true).
        System.setProperty("privalix.modelServer.expired", String.valueOf(expiredEnvelopes));
    }

    /** Serves a model that lacks the last class, so its class count differs from the manifest's. */
    public static synchronized void setClassCountMismatch(boolean mismatch) throws Exception {
        int count = classes.length() - (mismatch ? 1 : 0);
        JSONArray colours = new JSONArray();
        for (int i = 0; i < count; i++) {
            colours.put(REFERENCE_COLOURS.get(classes.getString(i)));
        }
        JSONObject model = new JSONObject().put("format", "colour-reference-v1")
                .put("input", new JSONArray(new int[] {1, 80, 80, 3}))
                .put("output", new JSONArray(new int[] {1, count}))
                .put("inputMean", 0).put("inputStd", 255).put("logitScale", 0.1)
                .put("classes", colours);
        byte[] nonce = random(12);
        byte[] sealed = seal(weightsKey, nonce, model.toString().getBytes(StandardCharsets.UTF_8));
        encryptedModel = ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array();
        // The page's modelManifest names the blob's hash: scripts read it as ${privalix.modelEncSha256}.
        System.setProperty("privalix.modelEncSha256", encSha256());
    }

    /** The sha256 (hex) of the served blob: the page's modelManifest.android_tflite_enc_sha256. */
    public static String encSha256() throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(encryptedModel)));
    }

    private static void download(HttpExchange exchange) throws IOException {
        boolean found = exchange.getRequestMethod().equals("GET")
                && exchange.getRequestURI().getPath().endsWith("/pattern_import_android.tflite.enc");
        reply(exchange, found ? 200 : 404, found ? encryptedModel : new byte[0]);
    }

    private static void activate(HttpExchange exchange) throws IOException {
        int status = 400;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] clientKey = Base64.getDecoder().decode(request.getString("client_public_key_b64"));
            if (!version.equals(request.getString("version"))) {
                status = 404;
                throw new IllegalArgumentException("unknown model version " + request.getString("version"));
            }
            if (clientKey.length != 65 || clientKey[0] != 0x04) {
                throw new IllegalArgumentException("client key must be 65-byte uncompressed P-256");
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair pair = generator.generateKeyPair();
            ECPublicKey serverKey = (ECPublicKey) pair.getPublic();
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(clientKey, 1, 33)),
                    new BigInteger(1, Arrays.copyOfRange(clientKey, 33, 65)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(pair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC")
                    .generatePublic(new ECPublicKeySpec(point, serverKey.getParams())), true);
            byte[] iv = random(12);
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(iv, "HmacSHA256"));
            hmac.init(new SecretKeySpec(hmac.doFinal(agreement.generateSecret()), "HmacSHA256"));
            hmac.update("bead-model-wrap-v1".getBytes(StandardCharsets.UTF_8));
            byte[] wrappingKey = hmac.doFinal(new byte[] {1});
            long expiresAt = System.currentTimeMillis() + (Boolean.getBoolean("privalix.modelServer.expired") ? -6 * ACTIVATION_TTL_MS : ACTIVATION_TTL_MS);
            byte[] envelopeKey = random(32);
            byte[] nonce = random(12);
            byte[] envelope = ByteBuffer.allocate(100).put(envelopeKey).putLong(expiresAt).put(nonce)
                    .put(seal(envelopeKey, nonce, weightsKey)).array();
            byte[] serverPoint = new byte[65];
            serverPoint[0] = 0x04;
            fixed32(serverKey.getW().getAffineX(), serverPoint, 1);
            fixed32(serverKey.getW().getAffineY(), serverPoint, 33);
            Base64.Encoder base64 = Base64.getEncoder();
            answer.put("version", version)
                    .put("server_public_key_b64", base64.encodeToString(serverPoint))
                    .put("wrapped_b64", base64.encodeToString(seal(wrappingKey, iv, envelope)))
                    .put("iv_b64", base64.encodeToString(iv))
                    .put("expires_at_ms", expiresAt);
            status = 200;
        } catch (Exception e) {
            answer = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        }
        reply(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] seal(byte[] key, byte[] nonce, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher.doFinal(plain);
    }

    private static void fixed32(BigInteger value, byte[] out, int offset) {
        byte[] raw = value.toByteArray();
        int length = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - length, out, offset + 32 - length, length);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
