/*
 * Stand-in for the app's backend (the API hosts), which can't be had: one small HTTP server on
 * 127.0.0.1 with its own state. It issues handshake challenges, enrolls a device key only for a
 * challenge it issued within its ttl, and checks every signed request against the key enrolled for
 * its kid. It answers the app and web version checks from what its data folder holds (and serves
 * those downloads with their md5s), records every request it is sent (stats, tracks, splash report,
 * quota sync, log-upload PUTs) so a run can read them back, and answers the security codes the
 * client handles (X-Sec-Code, with X-Server-Time and X-Ts-Resync):
 *   1006  the request's ts is outside TS_WINDOW_MS of the server clock (not on an X-Ts-Resync retry);
 *   1007  X-Kid is a kid this server never issued (UNKNOWN_KID);
 *   1009  X-Sign doesn't verify, as SHA256withECDSA over "METHOD\npath\nX-Ts", with the kid's key (BAD_SIGNATURE);
 *   1008 and the others only when set by secCodeNext: server decisions that no request shows.
 * Its API answers read by RequestHandler with auto_decrypt are DES/ECB/PKCS5 hex under the
 * client's default key, as that client decrypts them.
 *
 * Data folder: web/<versionCode>.zip and app/<versionCode>.apk (each with an optional
 * <versionCode>.json whose members are added to the check's "result"), api/<path>.json for any
 * other GET/POST /api/<path>. Start: BackendServer.start(port or 0, dataDir), or
 * java backend.BackendServer [port] [dataDir].
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class BackendServer {
    /** The key RequestHandler.Config decrypts with unless a page sets its own. */
    public static final String CLIENT_DEFAULT_DES_KEY = "DES_KEY_PLACEHOLDER";
    /** A request whose ts differs from the server clock by more than this gets X-Sec-Code 1006. */
    public static final long TS_WINDOW_MS = 5 * 60_000L;
    /** How long an issued challenge can be enrolled with. */
    public static final int CHALLENGE_TTL_S = 300;
    public static final int UNKNOWN_KID = 1007;
    public static final int BAD_SIGNATURE = 1009;

    /** One request as received, with the status it was answered. */
    public static final class Req {
        public String method, path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> form = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body;
        public int status;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** A form field, else a query parameter. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    private final HttpServer server;
    private final File dataDir;
    private final SecureRandom random = new SecureRandom();
    private final List<Req> received = new ArrayList<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> kids = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> keys = new ConcurrentHashMap<>();
    private final Map<String, Long> challenges = new ConcurrentHashMap<>();
    private final Map<String, int[]> failures = new ConcurrentHashMap<>();
    private volatile int secCode, secCodeTimes;
    private volatile long clockSkewMs;
    private volatile String desKey = CLIENT_DEFAULT_DES_KEY;

    private BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. dataDir may be null (nothing to serve). */
    public static BackendServer start(int port, File dataDir) throws IOException {
        return new BackendServer(port, dataDir);
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The host the app is set to: http://127.0.0.1:port */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Recorded requests to a path (all when path is null). */
    public List<Req> received(String path) {
        List<Req> out = new ArrayList<>();
        synchronized (received) {
            for (Req r : received) {
                if (path == null || path.equals(r.path)) out.add(r);
            }
        }
        return out;
    }

    /** Waits until at least count requests to path were answered, or the timeout; returns them. */
    public List<Req> await(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        synchronized (received) {
            while (received(path).size() < count && System.nanoTime() < end) {
                received.wait(Math.max(1, (end - System.nanoTime()) / 1_000_000L));
            }
        }
        return received(path);
    }

    /** Bytes stored by a PUT to path, or null. */
    public byte[] object(String path) {
        return objects.get(path);
    }

    /** Kids issued by enroll, with the enroll body each was issued for. */
    public Map<String, String> kids() {
        return Collections.unmodifiableMap(kids);
    }

    /** The next times requests to path are answered with this HTTP status. */
    public void failNext(String path, int status, int times) {
        failures.put(path, new int[]{status, times});
    }

    /** The next times /api requests (handshake aside) are answered with X-Sec-Code code. */
    public void secCodeNext(int code, int times) {
        secCode = code;
        secCodeTimes = times;
    }

    /** Moves the server clock (X-Server-Time and the ts check) by skewMs. */
    public void setClockSkewMs(long skewMs) {
        clockSkewMs = skewMs;
    }

    /** The DES key API answers are encrypted with; null answers them in plain JSON. */
    public void setDesKey(String key) {
        desKey = key;
    }

    private long now() {
        return System.currentTimeMillis() + clockSkewMs;
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        parsePairs(ex.getRequestURI().getRawQuery(), r.query);
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
        r.body = ex.getRequestBody().readAllBytes();
        String type = r.header("Content-Type");
        if (type != null && type.contains("x-www-form-urlencoded")) parsePairs(r.text(), r.form);
        ex.getResponseHeaders().set("X-Server-Time", String.valueOf(now()));
        try {
            answer(ex, r);
        } catch (RuntimeException e) {
            send(ex, r, 500, json("status", 0, "msg", String.valueOf(e)));
        }
    }

    private void answer(HttpExchange ex, Req r) throws IOException {
        String p = r.path;
        if (!p.startsWith("/api/")) {
            if (p.equals("/generate_204")) {
                send(ex, r, 204, null);
            } else if (p.startsWith("/download/")) {
                File f = dataFile(p.substring("/download/".length()));
                send(ex, r, f != null ? 200 : 404, f != null ? Files.readAllBytes(f.toPath()) : null);
            } else if (r.method.equals("PUT")) {
                // Log upload: the object store under any bucket path, answered with its ETag.
                objects.put(p, r.body);
                ex.getResponseHeaders().set("ETag", "\"" + md5(r.body).toUpperCase() + "\"");
                send(ex, r, 200, null);
            } else {
                byte[] o = objects.get(p);
                send(ex, r, o != null ? 200 : 404, o);
            }
            return;
        }
        int[] fail = failures.get(p);
        if (fail != null && fail[1]-- > 0) {
            send(ex, r, fail[0], json("status", 0, "msg", "failure set by the test"));
            return;
        }
        if (!p.startsWith("/api/v1/handshake/")) {
            boolean resync = "1".equals(r.header("X-Ts-Resync"));
            int code = 0;
            if (secCodeTimes > 0 && !(secCode == 1006 && resync)) {
                secCodeTimes--;
                code = secCode;
            } else if (!resync && r.param("ts") != null) {
                try {
                    if (Math.abs(Long.parseLong(r.param("ts")) - now()) > TS_WINDOW_MS) code = 1006;
                } catch (NumberFormatException e) {
                    code = 1006;
                }
            }
            if (code == 0 && r.header("X-Kid") != null) {
                code = signatureCode(r, ex.getRequestURI().getRawPath());
            }
            if (code != 0) {
                ex.getResponseHeaders().set("X-Sec-Code", String.valueOf(code));
                send(ex, r, 403, json("status", 0, "code", code, "msg", "security verify failed"));
                return;
            }
        }
        switch (p) {
            case "/api/v1/ping":
                send(ex, r, 200, json("status", 1, "time", now()));
                return;
            case "/api/v1/handshake/challenge": {
                byte[] c = new byte[32];
                random.nextBytes(c);
                String b64 = Base64.getEncoder().encodeToString(c);
                challenges.put(b64, System.currentTimeMillis());
                send(ex, r, 200, json("status", 1, "challenge", b64, "ttl", CHALLENGE_TTL_S));
                return;
            }
            case "/api/v1/handshake/enroll": {
                PublicKey key = enrollKey(r.text());
                if (key == null) {
                    send(ex, r, 403, json("status", 0, "msg", "challenge not issued here or expired, or no key"));
                    return;
                }
                String kid = "k" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                kids.put(kid, r.text());
                keys.put(kid, key);
                send(ex, r, 200, json("status", 1, "kid", kid, "expire", 86400));
                return;
            }
            case "/api/v1/web/version/check":
                send(ex, r, 200, encrypt(versionCheck("web", ".zip")));
                return;
            case "/api/v1/app/version/check":
                send(ex, r, 200, encrypt(versionCheck("app", ".apk")));
                return;
            case "/api/v1/log/re":
                record(ex, r, "type", "eid", "label");
                return;
            case "/api/v1/log/rx":
                record(ex, r, "type", "value");
                return;
            case "/api/v1/log/track":
                record(ex, r, "\"e\"");
                return;
            case "/api/v1/ad/splash/report":
                record(ex, r, "\"token\"", "\"eventId\"");
                return;
            case "/api/v1/log/quota/sync-usage":
                record(ex, r, "status", "deviceId");
                return;
            default:
                File f = dataFile(p.substring(1) + ".json");
                if (f == null) {
                    send(ex, r, 404, json("status", 0, "msg", "no such api"));
                } else {
                    send(ex, r, 200, encrypt(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                }
        }
    }

    /** The snapshot's key (pub) when its challenge was issued here within its ttl, else null. */
    private PublicKey enrollKey(String snapshot) {
        try {
            JsonObject o = JsonParser.parseString(snapshot).getAsJsonObject();
            Long issued = challenges.get(o.get("challenge").getAsString());
            if (issued == null || System.currentTimeMillis() - issued > CHALLENGE_TTL_S * 1000L) {
                return null;
            }
            return KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(o.get("pub").getAsString())));
        } catch (Exception e) {
            return null;
        }
    }

    /** 0 when X-Sign verifies with the key enrolled for X-Kid, else UNKNOWN_KID or BAD_SIGNATURE. */
    private int signatureCode(Req r, String rawPath) {
        PublicKey key = keys.get(r.header("X-Kid"));
        if (key == null) {
            return UNKNOWN_KID;
        }
        try {
            Signature verify = Signature.getInstance("SHA256withECDSA");
            verify.initVerify(key);
            verify.update((r.method + "\n" + rawPath + "\n" + r.header("X-Ts")).getBytes(StandardCharsets.UTF_8));
            return verify.verify(Base64.getDecoder().decode(r.header("X-Sign"))) ? 0 : BAD_SIGNATURE;
        } catch (Exception e) {
            return BAD_SIGNATURE;
        }
    }

    /** A recorded report: 400 when a field is missing (a quoted name means a JSON body member). */
    private void record(HttpExchange ex, Req r, String... required) throws IOException {
        for (String field : required) {
            boolean present = field.startsWith("\"") ? r.text().contains(field) : r.param(field) != null;
            if (!present) {
                send(ex, r, 400, json("status", 0, "msg", "missing " + field));
                return;
            }
        }
        send(ex, r, 200, json("status", 1));
    }

    /** The check's answer: the highest versionCode file in dir, with its download link and md5. */
    private String versionCheck(String dir, String ext) throws IOException {
        File[] files = dataDir == null ? null : new File(dataDir, dir).listFiles();
        File best = null;
        int bestCode = -1;
        for (File f : files == null ? new File[0] : files) {
            String n = f.getName();
            if (n.endsWith(ext) && n.substring(0, n.length() - ext.length()).matches("\\d+")) {
                int code = Integer.parseInt(n.substring(0, n.length() - ext.length()));
                if (code > bestCode) {
                    bestCode = code;
                    best = f;
                }
            }
        }
        JsonObject root = new JsonObject();
        root.addProperty("status", 1);
        if (best == null) return root.toString();
        JsonObject result = new JsonObject();
        JsonArray links = new JsonArray();
        links.add(baseUrl() + "/download/" + dir + "/" + best.getName());
        result.addProperty("versionCode", bestCode);
        result.add("links", links);
        if (dir.equals("app")) result.add("preloadSilentLinks", links);
        result.addProperty("md5", md5(Files.readAllBytes(best.toPath())));
        File side = new File(best.getParentFile(), bestCode + ".json");
        if (side.isFile()) {
            String text = new String(Files.readAllBytes(side.toPath()), StandardCharsets.UTF_8);
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                result.add(e.getKey(), e.getValue());
            }
            JsonElement a = result.get("buttonA");
            if (a != null && a.isJsonObject() && !a.getAsJsonObject().has("links")) {
                a.getAsJsonObject().add("links", links);
            }
        }
        root.add("result", result);
        return root.toString();
    }

    private File dataFile(String rel) throws IOException {
        if (dataDir == null) return null;
        File f = new File(dataDir, rel).getCanonicalFile();
        return f.isFile() && f.getPath().startsWith(dataDir.getCanonicalPath() + File.separator) ? f : null;
    }

    /** Hex of DES/ECB/PKCS5 under desKey, the form RequestHandler.decryptDES reads. */
    private String encrypt(String plain) {
        String key = desKey;
        if (key == null) return plain;
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                    .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            return hex(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(HttpExchange ex, Req r, int status, Object body) throws IOException {
        byte[] bytes = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
        if (body instanceof String) {
            String s = (String) body;
            ex.getResponseHeaders().set("Content-Type", s.startsWith("{") ? "application/json; charset=utf-8" : "text/plain");
        }
        r.status = status;
        // Recorded before the answer goes out, so a caller that has its answer finds it here.
        synchronized (received) {
            received.add(r);
            received.notifyAll();
        }
        ex.sendResponseHeaders(status, bytes == null || status == 204 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (bytes != null && status != 204) out.write(bytes);
        }
    }

    private static String json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number) o.addProperty((String) kv[i], (Number) kv[i + 1]);
            else o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return o.toString();
    }

    private static void parsePairs(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v); // kept as sent when it isn't valid URL encoding
            }
        }
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = args.length > 1 ? new File(args[1]) : null;
        BackendServer s = start(port, data);
        System.out.println("backend stand-in on " + s.baseUrl() + " data=" + data);
        Thread.currentThread().join();
    }
}
