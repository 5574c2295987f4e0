/*
 * Stand-in for the store's backend (shop, customer API and media host), not the real service.
 * One JDK HttpsServer on port 443 of the address the hosts setting gives the shop (127.0.0.1 in
 * stubs/hosts) answers the three host names with in-memory state; only a test's own Java call on
 * this class approves orders, revokes sessions or bumps the catalogue.
 * It is loaded outside Robolectric's sandbox, so its public API uses JDK types only.
 */
package backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Backend {
    static final String SHOP = "tienda.example", CUSTOMER = "pedidos.tienda.example", MEDIA = "media.tienda.example";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Backend instance;

    private final Media media = new Media();
    private final Customers customers = new Customers(media);
    private final List<String> log = new ArrayList<>();
    private HttpsServer server;
    private ExecutorService pool;

    private final Set<String> lost = ConcurrentHashMap.newKeySet();

    private Backend() {}

    /**
     * Starts the listener once per JVM and returns the running backend; the first start seeds
     * fresh state. After stop() it listens again with the state it had (a server back online).
     */
    public static synchronized Backend start() {
        if (instance == null) instance = new Backend();
        instance.listen();
        return instance;
    }

    /** Back to the seeded accounts and catalogue, with no sessions, orders or logged requests. */
    public synchronized void reset() {
        customers.reset();
        lost.clear();
        media.reset();
        synchronized (log) { log.clear(); }
    }

    /** Closes the listener and every open connection, as a server that went down. */
    public void stop() {
        HttpsServer https;
        ExecutorService workers;
        synchronized (this) {
            https = server;
            workers = pool;
            server = null;
            pool = null;
        }
        if (https == null) return;
        media.wake();
        https.stop(0);
        workers.shutdownNow();
    }

    public synchronized boolean running() { return server != null; }

    /** Approves the account's pending music order or checkout purchase; the plan runs 30 days per month bought. */
    public void approveOrder(String username) { customers.approve(username); }

    /** Every session of the account becomes invalid (401 SESSION_INVALID). */
    public void revokeSessions(String username) { customers.revoke(username); }

    /** A new catalogue revision that renames one track; held long polls answer. */
    public void bumpCatalogue() {
        try { media.bump(); } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /** "METHOD host path?query|range=<Range or ->|cookie=<Cookie or ->", oldest first. */
    public List<String> requests() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    /** The media file of this title goes missing: its stream answers 404 until reset(). */
    public void loseFile(String id) { lost.add(id); }

    public String password(String username) { return customers.password(username); }

    public int sessions(String username) { return customers.sessions(username); }

    /** Ids reported by musica/escuchado, oldest first. */
    public List<String> listens(String username) { return customers.listens(username); }

    // ---- the listener ----

    private synchronized void listen() {
        if (server != null) return;
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            char[] secret = "changeit".toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend/server.p12"))) {
                store.load(in, secret);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, secret);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("tienda.example"), 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            ExecutorService workers = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "backend");
                thread.setDaemon(true);
                return thread;
            });
            https.setExecutor(workers);
            https.createContext("/", this::serve);
            https.start();
            server = https;
            pool = workers;
        } catch (Exception error) {
            throw new IllegalStateException("The backend stand-in could not listen on port 443", error);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join("; ", values)));
            Reply reply = handle(exchange.getRequestMethod(), exchange.getRequestURI().toString(), headers,
                    exchange.getRequestBody().readNBytes(1 << 20));
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            for (String[] header : reply.headers) exchange.getResponseHeaders().add(header[0], header[1]);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) exchange.getResponseBody().write(reply.body);
        }
    }

    private Reply handle(String method, String target, Map<String, String> headers, byte[] body) {
        String host = headers.getOrDefault("Host", "").replaceFirst(":[0-9]+$", "").toLowerCase(Locale.ROOT);
        String range = headers.get("Range"), cookie = headers.get("Cookie");
        synchronized (log) {
            if (log.size() >= 20_000) log.remove(0);
            log.add(method + " " + host + " " + target + "|range=" + (range == null ? "-" : range) + "|cookie=" + (cookie == null ? "-" : cookie));
        }
        try {
            URI uri = new URI(target);
            return route(new Call(method, host, uri.getRawPath(), uri.getRawQuery(), cookie, range, body));
        } catch (Failure failure) {
            return error(failure.status, failure.code, failure.getMessage());
        } catch (Exception failure) {
            return error(500, "INTERNAL", "El servidor no pudo completar la solicitud.");
        }
    }

    private Reply route(Call call) throws Exception {
        String path = call.path;
        if (path.matches("/musica/caratulas/[a-f0-9]{20}\\.png") && call.is("GET")) {
            String id = path.substring(18, 38);
            if (media.track(id) == null) throw new Failure(404, "NOT_FOUND", "Carátula no encontrada.");
            return new Reply(200, "image/png", Media.cover(id));
        }
        if (CUSTOMER.equals(call.host) && path.startsWith("/api/")) return customers.call(call, path.substring(5));
        if (MEDIA.equals(call.host)) {
            if (path.equals("/api/musica/catalogo")) {
                call.method("GET");
                return new Reply(200, Reply.JSON, media.catalogue().getBytes(StandardCharsets.UTF_8));
            }
            if (path.equals("/musica/cambios")) {
                call.method("GET");
                return Reply.json(new JSONObject().put("revision", media.await(call.param("desde"))));
            }
            if (path.matches("/api/musica/preparar/[a-f0-9]{20}")) {
                call.method("POST");
                return customers.prepare(call, path.substring(21));
            }
            if (path.matches("/api/musica/archivo/[a-f0-9]{20}")) {
                call.method("GET");
                String id = path.substring(20);
                JSONObject track = customers.playable(call, id);
                if (lost.contains(id)) throw new Failure(404, "FILE_NOT_FOUND", "El archivo no está disponible.");
                String kind = track.getString("kind");
                return Media.ranged(media.file(id, kind), "video".equals(kind) ? "video/mp4" : "audio/mpeg", call.range);
            }
        }
        if (SHOP.equals(call.host)) {
            if (path.equals("/api/peliculas")) {
                call.method("GET");
                return new Reply(200, Reply.JSON, Customers.MOVIES.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (path.equals("/api/pedidos")) {
                call.method("POST");
                return customers.claim(call);
            }
            if (path.equals("/pagos/qr-nequi.png") && call.is("GET")) return new Reply(200, "image/png", Media.qr());
            if (path.matches("/caratulas/(?:miniatura/|peliculas/)?[0-9]{1,8}\\.(?:jpg|webp)") && call.is("GET"))
                return new Reply(200, "image/png", Media.cover(path));
        }
        throw new Failure(404, "NOT_FOUND", "No encontramos lo que buscas.");
    }

    // ---- shared pieces ----

    static Reply error(int status, String code, String message) {
        try {
            Reply reply = Reply.json(new JSONObject().put("error", message).put("code", code));
            reply.status = status;
            return reply;
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    static String sha256(String text) { return hex(digest().digest(text.getBytes(StandardCharsets.UTF_8))); }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
        return out.toString();
    }

    /** Random bytes as lowercase hex, or as unpadded base64url ([A-Za-z0-9_-]). */
    static String random(boolean base64, int bytes) {
        byte[] out = new byte[bytes];
        RANDOM.nextBytes(out);
        return base64 ? Base64.getUrlEncoder().withoutPadding().encodeToString(out) : hex(out);
    }

    /** A request as the handlers see it. */
    static final class Call {
        final String method, host, path, range;
        final byte[] body;
        final Map<String, String> cookies = new HashMap<>(), params = new HashMap<>();

        Call(String method, String host, String path, String query, String cookie, String range, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.range = range;
            this.body = body;
            if (cookie != null) for (String part : cookie.split(";")) {
                int equals = part.indexOf('=');
                if (equals > 0) cookies.putIfAbsent(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
            }
            if (query != null) for (String part : query.split("&")) {
                int equals = part.indexOf('=');
                String key = equals < 0 ? part : part.substring(0, equals), value = equals < 0 ? "" : part.substring(equals + 1);
                params.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        boolean is(String expected) { return expected.equals(method); }

        void method(String expected) {
            if (!is(expected)) throw new Failure(405, "METHOD_NOT_ALLOWED", "Método no permitido.");
        }

        String param(String name) { return params.getOrDefault(name, ""); }

        JSONObject json() {
            try { return new JSONObject(new String(body, StandardCharsets.UTF_8)); }
            catch (Exception error) { throw new Failure(400, "BAD_REQUEST", "La solicitud no es un JSON válido."); }
        }
    }

    static final class Reply {
        static final String JSON = "application/json; charset=utf-8";
        int status;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) { return new Reply(200, JSON, value.toString().getBytes(StandardCharsets.UTF_8)); }

        Reply header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        /** A host-only cookie for the whole host, sent over HTTPS only and hidden from scripts. */
        Reply cookie(String name, String value) { return header("Set-Cookie", name + "=" + value + "; Path=/; Secure; HttpOnly"); }
    }

    /** An error reply: {"error": message, "code": code} with that status. */
    static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
