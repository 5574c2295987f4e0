/*
 * Normalizes text for accent- and case-insensitive search, ranks matches, checks module areas and
 * extracts a 48-hex-digit pairing code. The search helpers compare plain strings, so both sides
 * should already have gone through normal.
 */
package com.galsania.clientes;

import java.net.URI;
import java.text.Normalizer;
import java.util.Locale;

public final class AppRules {
    public static String normal(String text) {
        // NFD splits accented letters into a base letter plus a combining mark, and removing \p{M}
        // drops the mark, so "Canción" becomes "cancion"; null becomes "".
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    public static String[] searchWords(String query) {
        String normalized = normal(query);
        // A blank query gives an empty array, because splitting "" would give one empty word that
        // every text contains.
        return normalized.isEmpty() ? new String[0] : normalized.split("\\s+");
    }

    public static boolean containsWords(String text, String[] words) {
        for (String word : words) if (!text.contains(word)) return false;
        return true;
    }

    /**
     * Lower ranks sort first: exact title 0, exact tags 1, title prefix 2, tags prefix 3, anything
     * else 4.
     */
    public static int searchRank(String title, String tags, String words) {
        if (title.equals(words)) return 0;
        if (tags.equals(words)) return 1;
        if (title.startsWith(words)) return 2;
        if (tags.startsWith(words)) return 3;
        return 4;
    }

    public static boolean matches(String text, String query) {
        text = normal(text);
        // A blank query splits into one empty part, which every text contains, so it matches.
        for (String part : normal(query).split("\\s+")) if (!text.contains(part)) return false;
        return true;
    }

    public static boolean module(String area, String expected) {
        return "infantil".equals(expected) ? area.startsWith("infantil-") : area.equals(expected);
    }

    public static String tvClaim(String value) {
        // Accepts either the bare code or an https link to one fixed host on the default port with
        // no user info whose fragment holds the code; either way it is lowercased, and anything
        // else gives "".
        value = value == null ? "" : value.trim();
        if (value.matches("[a-fA-F0-9]{48}")) return value.toLowerCase(Locale.ROOT);
        try {
            URI uri = new URI(value);
            if ("https".equals(uri.getScheme()) && "orders.shop.example".equals(uri.getHost()) &&
                    uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)) {
                String fragment = uri.getRawFragment();
                if (fragment != null && fragment.matches("vincular-tv=[a-fA-F0-9]{48}"))
                    return fragment.substring(12).toLowerCase(Locale.ROOT);
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
