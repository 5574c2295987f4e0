/*
 * Picks a cover image path for a movie and decides when data should be refreshed.
 */
package com.galsania.clientes;

public final class ArtworkRules {
    private ArtworkRules() {}

    public static boolean moviePath(String path) {
        return path != null && path.matches(
                "/(?:caratulas/(?:miniatura/|peliculas/)?S?\\d{1,8}\\.(?:jpg|webp)|api/importaciones/caratula/[a-f0-9]{20,32})");
    }

    public static String movieCover(String id, String cover, String thumbnail) {
        if (moviePath(cover)) return cover;
        if (moviePath(thumbnail)) return thumbnail;
        // Falls back to a path built from the id: an S-prefixed id maps to .jpg, a plain numeric
        // id to .webp, and any other id to "".
        if (id != null && id.matches("S\\d{1,8}")) return "/caratulas/" + id + ".jpg";
        if (id != null && id.matches("\\d{1,8}")) return "/caratulas/" + id + ".webp";
        return "";
    }

    public static boolean refreshDue(long now, long last, boolean forced) {
        return forced || last == 0 || now - last >= 60_000;
    }
}
