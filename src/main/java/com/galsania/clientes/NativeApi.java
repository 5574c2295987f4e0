package com.galsania.clientes;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every network call of the app. The backend answers under three hosts: the shop, the customer
 * API and the media host. Cookies live in CookieManager: a request sends the cookies of its URL
 * and each Set-Cookie is kept for it. Redirects are never followed.
 */
public final class NativeApi {
    private static final String SHOP = "https://tienda.example";
    private static final String CUSTOMER = "https://pedidos.tienda.example/api/";
    private static final String MEDIA = "https://media.tienda.example";
    private static final int JSON_LIMIT = 8 * 1024 * 1024;

    private NativeApi() {}

    /** A reply outside 2xx: the HTTP status, the server's error text and whether it revoked the session. */
    public static final class Failure extends Exception {
        public final int status;
        public final boolean sessionInvalid;

        Failure(int status, String message, String code) {
            super(message);
            this.status = status;
            this.sessionInvalid = OfflinePolicy.confirmedRevocation(status, code);
        }
    }

    /** The customer API: GET without a body, POST JSON with one. */
    public static JSONObject customer(String path, JSONObject body) throws Exception {
        return json(CUSTOMER + path, body);
    }

    public static JSONObject json(String url, JSONObject body) throws Exception {
        return new JSONObject(text(url, body));
    }

    public static JSONObject media(String path, JSONObject body) throws Exception {
        return json(MEDIA + "/api/" + path, body);
    }

    public static JSONArray music() throws Exception {
        return new JSONArray(text(MEDIA + "/api/musica/catalogo", null));
    }

    public static JSONArray movies() throws Exception {
        return new JSONArray(text(SHOP + "/api/peliculas", null));
    }

    public static byte[] bytes(String url, JSONObject body, int max) throws Exception {
        return request(url, body, null, max);
    }

    /** Asks for access to a title; the grant is kept as the media host's cookie. */
    public static void grant(String code, boolean music) throws Exception {
        JSONObject reply = customer(music ? "musica/autorizar" : "autorizar", object("id", code));
        String grant = reply.getString("grant");
        if (!grant.matches("[A-Za-z0-9_-]{16,128}")) throw new IOException("Autorización inválida.");
        CookieManager.getInstance().setCookie(MEDIA, (music ? "alpha_music=" : "alpha_media=") + grant
                + "; Secure; HttpOnly; Path=/");
    }

    /** Prepares a media path on the media host; a 401 there means the grant expired. */
    public static void prepare(String path, BooleanSupplier active) throws Exception {
        if (!active.getAsBoolean()) throw new IOException("Operación cancelada.");
        request(MEDIA + "/api/" + path, new JSONObject(), null, JSON_LIMIT);
        if (!active.getAsBoolean()) throw new IOException("Operación cancelada.");
    }

    /** Authorizes and prepares the track, asking for the compatible stream when told. */
    public static void prepareMusic(String id, boolean compatible, BooleanSupplier active) throws Exception {
        PlaybackStartup.prepareMusic(music(id, compatible, active), false, active);
    }

    /** With a grant already kept, the track is prepared first and authorized only if that fails. */
    public static void authorizeMusicIfMissing(String id, BooleanSupplier active) throws Exception {
        String cookie = CookieManager.getInstance().getCookie(MEDIA);
        boolean granted = cookie != null && cookie.matches("(?s)(?:.*;\\s*)?alpha_music=[^;\\s]+.*");
        PlaybackStartup.prepareMusic(music(id, false, active), granted, active);
    }

    private static PlaybackStartup.Connection music(String id, boolean compatible, BooleanSupplier active) {
        return new PlaybackStartup.Connection() {
            @Override public void authorize() throws Exception { grant(id, true); }
            @Override public void prepare() throws Exception {
                NativeApi.prepare("musica/preparar/" + id + (compatible ? "?compatible=1" : ""), active);
            }
            @Override public boolean sessionExpired(Exception error) {
                return error instanceof Failure && ((Failure) error).status == 401;
            }
        };
    }

    /** Ends that session on the server, presenting the cookie it is given. */
    public static void revoke(String cookie) throws Exception {
        request(CUSTOMER + "salir", new JSONObject(), cookie, JSON_LIMIT);
    }

    public static Map<String, String> headers(String url) {
        Map<String, String> headers = new HashMap<>();
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);
        return headers;
    }

    public static JSONObject object(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    private static String text(String url, JSONObject body) throws Exception {
        return new String(request(url, body, null, JSON_LIMIT), StandardCharsets.UTF_8);
    }

    /**
     * One request. A given cookie replaces the stored ones and the reply's cookies are then not
     * kept, so a revoke cannot touch the session that replaced it.
     */
    private static byte[] request(String url, JSONObject body, String cookie, int max) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setUseCaches(false);
            c.setRequestProperty("Accept", "application/json");
            String sent = cookie != null ? cookie : CookieManager.getInstance().getCookie(url);
            if (sent != null && !sent.isEmpty()) c.setRequestProperty("Cookie", sent);
            int status;
            try {
                if (body != null) {
                    byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
                    c.setDoOutput(true);
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream stream = c.getOutputStream()) { stream.write(out); }
                }
                status = c.getResponseCode();
            } catch (IOException error) {
                throw new IOException("No se pudo conectar. Intenta de nuevo.", error);
            }
            byte[] reply = read(status >= 400 ? c.getErrorStream() : c.getInputStream(), max);
            // Header names are case-insensitive, and servers differ in how they spell them.
            if (cookie == null) for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet())
                if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
                    for (String value : header.getValue()) CookieManager.getInstance().setCookie(url, value);
            if (status < 200 || status > 299) {
                String message = "La solicitud no se pudo completar (" + status + ").", code = "";
                try {
                    JSONObject error = new JSONObject(new String(reply, StandardCharsets.UTF_8));
                    message = error.optString("error", message);
                    code = error.optString("code");
                } catch (Exception ignored) {
                    // A reply without JSON keeps the generic message.
                }
                throw new Failure(status, message, code);
            }
            return reply;
        } finally {
            c.disconnect();
        }
    }

    private static byte[] read(InputStream in, int max) throws IOException {
        if (in == null) return new byte[0];
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = stream.read(buffer)) != -1; ) {
                if (out.size() + read > max) throw new IOException("La respuesta supera el tamaño permitido.");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
