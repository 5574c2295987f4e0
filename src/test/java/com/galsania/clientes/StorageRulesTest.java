/*
 * Pins pure static rules with plain JUnit: which artwork paths are accepted and which cover a
 * movie gets, when a refresh is due, when an audio URL and its range reply are accepted, when an
 * update manifest is valid and newer, and how much storage a download must leave free.
 */
package com.galsania.clientes;

import static com.galsania.clientes.ArtworkRules.*;
import static com.galsania.clientes.AudioRangePolicy.*;
import static com.galsania.clientes.UpdatePolicy.*;
import static com.galsania.clientes.DownloadStorage.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StorageRulesTest {
    private static final long MIB = 1_048_576L;
    /**
     * H20 is 20 lowercase hex digits, the id length the track and cover routes use. SHA repeats it
     * three times plus four more digits, giving 64 digits, the length of a hex SHA-256.
     */
    private static final String H20 = "0123456789abcdef0123", SHA = H20 + H20 + H20 + "abcd";
    private static final String MEDIA = "https://media.tienda.example", TRACK = MEDIA + "/api/musica/archivo/" + H20;
    private static final String APK = "https://tienda.example/app/tienda-clientes-1.4.0.apk";

    /**
     * Fixes the package, a version code of 7 and a valid hash, so each call varies only the
     * version, URL and size.
     */
    private static boolean update(String version, String url, long size) {
        return valid(PACKAGE, 7, version, url, SHA, size);
    }

    /**
     * Accepted: numeric ids of 1 to 8 digits as .jpg or .webp, optionally under miniatura/ or
     * peliculas/; the thumbnail folder also allows an uppercase S prefix. Import covers need 20 to
     * 32 lowercase hex digits, and the path must start with a slash. Nine digits, 19 or 33 hex
     * digits, a query, a full URL or ".." are refused.
     */
    @Test public void moviePathAcceptsOnlyRelativeCoverPaths() {
        for (String ok : new String[] {"/caratulas/12.jpg", "/caratulas/miniatura/S12345678.webp",
                "/caratulas/peliculas/7.jpg", "/api/importaciones/caratula/" + H20, "/api/importaciones/caratula/" + H20 + "0123456789ab"})
            assertTrue(ok, moviePath(ok));
        for (String bad : new String[] {null, "/caratulas/123456789.jpg", "/caratulas/12.png", "caratulas/12.jpg",
                "/caratulas/s12.jpg", "/caratulas/12.jpg?x=1", "https://x.example/caratulas/1.jpg",
                "/api/importaciones/caratula/" + H20.substring(1), "/api/importaciones/caratula/" + H20 + "0123456789abc",
                "/api/importaciones/caratula/" + H20.toUpperCase(), "/caratulas/../secreto/1.jpg"})
            assertFalse(bad, moviePath(bad));
    }

    /**
     * The cover is used only if moviePath accepts it, then the thumbnail; otherwise the path is
     * built from the id. "S9" gives .jpg and "42" gives .webp; a nine-digit id or null gives "".
     */
    @Test public void movieCoverPrefersCoverThenThumbnailThenId() {
        assertEquals("/caratulas/1.jpg", movieCover("S9", "/caratulas/1.jpg", "/caratulas/2.jpg"));
        assertEquals("/caratulas/2.jpg", movieCover("S9", "https://x.example/1.jpg", "/caratulas/2.jpg"));
        assertEquals("/caratulas/S9.jpg", movieCover("S9", null, ""));
        assertEquals("/caratulas/42.webp", movieCover("42", null, null));
        assertEquals("", movieCover("123456789", null, null));
        assertEquals("", movieCover(null, null, null));
    }

    /**
     * A last time of 0 is always due, and forcing skips the wait. Otherwise the gap must reach
     * 60,000 ms: 159,999 − 100,000 = 59,999 is not due, while 160,000 is.
     */
    @Test public void refreshDueEveryMinuteFirstOrForced() {
        assertTrue(refreshDue(1_000, 0, false));
        assertTrue(refreshDue(100_000, 99_999, true));
        assertFalse(refreshDue(159_999, 100_000, false));
        assertTrue(refreshDue(160_000, 100_000, false));
    }

    /**
     * The URL must be HTTPS on the base host at port 443 or none, and its path must be the base
     * path plus /api/musica/archivo/ and exactly 20 lowercase hex digits. The base path is
     * compared literally, so /a.b does not match /axb. A base without a host refuses everything.
     */
    @Test public void audioAuthorizedOnlyForTrackRouteOfBase() {
        assertTrue(authorized(MEDIA, TRACK));
        assertTrue(authorized(MEDIA, TRACK.replace(".example/", ".example:443/")));
        assertTrue(authorized(MEDIA + "/v1", MEDIA + "/v1/api/musica/archivo/" + H20));
        assertFalse(authorized(MEDIA + "/v1", TRACK));
        assertFalse(authorized(MEDIA + "/a.b", MEDIA + "/axb/api/musica/archivo/" + H20));
        for (String bad : new String[] {TRACK.replace("https", "http"), TRACK.replace("media.", "pedidos."),
                TRACK.replace(".example/", ".example:8443/"), TRACK.replace("//", "//u@"), TRACK + "#x", TRACK + "0",
                TRACK.substring(0, TRACK.length() - 1), MEDIA + "/api/musica/archivo/" + H20.toUpperCase(), "no es url " + TRACK, null})
            assertFalse(bad, authorized(MEDIA, bad));
        assertFalse(authorized("sin-host", TRACK));
    }

    @Test public void rangeLengthWhenReplyMatchesRequest() {
        // "bytes 100-199/1000" covers 100 bytes. The third argument equals the start, the fourth
        // is -1 or exactly 100, and the fifth is 100, so the result is 100.
        assertEquals(100, length(206, "bytes 100-199/1000", 100, -1, 100));
        assertEquals(100, length(206, "bytes 100-199/1000", 100, 100, 100));
        assertEquals(1, length(206, "bytes 0-0/1", 0, 1, 1));
    }

    /**
     * Every mismatch gives -1: a status other than 206, no header, or a different start, span or
     * fifth value. So do a range ending at or past the total, a start after the end, an unknown
     * total, or numbers too large for a long.
     */
    @Test public void rangeLengthRejectsMismatches() {
        String r = "bytes 100-199/1000";
        assertEquals(-1, length(200, r, 100, -1, 100));
        assertEquals(-1, length(206, null, 100, -1, 100));
        assertEquals(-1, length(206, r, -1, -1, 100));
        assertEquals(-1, length(206, r, 100, 0, 100));
        assertEquals(-1, length(206, r, 100, -2, 100));
        assertEquals(-1, length(206, r, 99, -1, 100));
        assertEquals(-1, length(206, r, 100, 99, 100));
        assertEquals(-1, length(206, r, 100, -1, 99));
        assertEquals(-1, length(206, r, 100, -1, -1));
        assertEquals(-1, length(206, "bytes 100-199/199", 100, -1, 100));
        assertEquals(-1, length(206, "bytes 200-199/1000", 200, -1, 0));
        assertEquals(-1, length(206, "bytes 100-199/*", 100, -1, 100));
        assertEquals(-1, length(206, "bytes 0-99999999999999999999/99999999999999999999", 0, -1, 1));
    }

    /**
     * Size runs from 1,024 bytes to 50 MiB inclusive, and the code must be at least 1. The version
     * needs three parts and must match the URL exactly. The hash is 64 hex digits in either case.
     * The URL must be HTTPS on the shop host at port 443 or none, with no user info, query or
     * fragment.
     */
    @Test public void updateValidNeedsPackageVersionHashSizeAndExactUrl() {
        assertTrue(update("1.4.0", APK, 1024));
        assertTrue(update("1.4.0", APK.replace(".example/", ".example:443/"), 50 * MIB));
        assertTrue(valid(PACKAGE, 1, "1.4.0", APK, SHA.toUpperCase(), 2048));
        assertFalse(update("1.4.0", APK, 1023));
        assertFalse(update("1.4.0", APK, 50 * MIB + 1));
        assertFalse(update("1.4", APK.replace("1.4.0", "1.4"), 2048));
        assertFalse(update(null, APK, 2048));
        assertFalse(update("1.4.1", APK, 2048));
        assertFalse(valid("com.otra.app", 7, "1.4.0", APK, SHA, 2048));
        assertFalse(valid(PACKAGE, 0, "1.4.0", APK, SHA, 2048));
        assertFalse(valid(PACKAGE, 7, "1.4.0", APK, SHA.substring(1), 2048));
        assertFalse(valid(PACKAGE, 7, "1.4.0", APK, null, 2048));
        for (String bad : new String[] {APK.replace("https", "http"), APK.replace("//", "//u@"), APK + "?v=2", APK + "#x",
                APK.replace("tienda.example", "media.tienda.example"), APK.replace(".example/", ".example:8443/"), "no es url " + APK, null})
            assertFalse(bad, update("1.4.0", bad, 2048));
    }

    @Test public void newerOnlyForHigherCode() {
        // Only a strictly higher second code counts as newer.
        assertTrue(newer(5, 6));
        assertFalse(newer(5, 5));
        assertFalse(newer(6, 5));
    }

    /**
     * The reserve is 2 % of capacity, held between 256 MiB and 1 GiB. 32 GiB gives about 655 MiB.
     * 1 GiB gives about 20 MiB, raised to 256 MiB. 1 TiB gives about 20,972 MiB, lowered to 1,024.
     * A negative capacity gives the floor.
     */
    @Test public void reserveIsTwoPercentClamped() {
        assertEquals(32768 * MIB / 50, reserve(32768 * MIB));
        assertEquals(256 * MIB, reserve(1024 * MIB));
        assertEquals(256 * MIB, reserve(-1));
        assertEquals(1024 * MIB, reserve(1024 * 1024 * MIB));
    }

    @Test public void fitsNeedsReservePlusFileAndMargin() {
        // For 32 GiB and a 100 MiB file, the need is about 655 + 100 + 1 + 1 = 757 MiB: reserve,
        // the file, 1 % of it and 1 MiB. One byte less fails. A zero-length file, negative free
        // space or zero capacity always fail.
        long capacity = 32768 * MIB, file = 100 * MIB, need = reserve(capacity) + file + file / 100 + MIB;
        assertTrue(fits(need, capacity, file));
        assertFalse(fits(need - 1, capacity, file));
        assertFalse(fits(reserve(capacity), capacity, 1));
        assertFalse(fits(need, capacity, 0));
        assertFalse(fits(-1, capacity, file));
        assertFalse(fits(need, 0, file));
    }
}
