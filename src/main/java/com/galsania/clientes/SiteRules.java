/*
 * Classifies URL strings as internal, camera-origin, same-origin or external, and replaces error
 * messages that may expose addresses or paths. Every check parses through parse, which gives null
 * for a bad string, and each predicate then returns false. isCameraOrigin narrows isInternal down
 * to the two shop hosts.
 */
package com.galsania.clientes;

import java.net.URI;
import java.util.Locale;

public final class SiteRules {
    public static final String HOME = "https://tienda.example/";
    public static final String MUSIC = "https://tienda.example/musica/";

    /**
     * Catching every exception makes unparsable or null input a rejection for callers instead of
     * an error.
     */
    private static URI parse(String value) {
        try {
            return new URI(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean isInternal(String value) {
        URI u = parse(value);
        if (u == null || !"https".equalsIgnoreCase(u.getScheme()) || u.getRawUserInfo() != null || u.getHost() == null) {
            return false;
        }
        String host = u.getHost().toLowerCase(Locale.ROOT);
        if ("nodo.tailnet.example".equals(host)) {
            return u.getPort() == 8443;
        }
        // Hosts must match exactly, so "x.tienda.example" fails, and the port must be implicit or
        // 443.
        return ("tienda.example".equals(host)
                || "pedidos.tienda.example".equals(host)
                || "media.tienda.example".equals(host))
                && (u.getPort() == -1 || u.getPort() == 443);
    }

    /**
     * Only tienda.example and pedidos.tienda.example pass, because isInternal has already limited
     * the hosts and ports.
     */
    public static boolean isCameraOrigin(String value) {
        URI u = parse(value);
        return isInternal(value)
                && u != null
                && !"nodo.tailnet.example".equalsIgnoreCase(u.getHost())
                && !"media.tienda.example".equalsIgnoreCase(u.getHost());
    }

    public static boolean sameOrigin(String left, String right) {
        URI a = parse(left);
        URI b = parse(right);
        return a != null && b != null && a.getHost() != null && b.getHost() != null
                && a.getHost().equalsIgnoreCase(b.getHost())
                && "https".equalsIgnoreCase(a.getScheme())
                && "https".equalsIgnoreCase(b.getScheme())
                && port(a) == port(b);
    }

    private static int port(URI u) {
        return u.getPort() == -1 ? 443 : u.getPort();
    }

    public static boolean isExternal(String value) {
        URI u = parse(value);
        if (u == null || u.getRawUserInfo() != null) return false;
        return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null
                || "whatsapp".equalsIgnoreCase(u.getScheme()) && "send".equalsIgnoreCase(u.getHost());
    }

    // Replaces messages that could reveal URLs, IP addresses or file paths with a generic one.
    public static String safeMessage(String message) {
        if (message == null
                || message.contains("://")
                || message.matches("(?s).*([0-9]{1,3}\\.){3}[0-9]{1,3}.*")
                || message.matches("(?s).*[A-Za-z]:[\\\\/].*")
                || message.contains("/home/")
                || message.contains("/var/")
                || message.contains("/Users/")) {
            return "No se pudo completar la conexión. Intenta de nuevo.";
        }
        return message;
    }
}
