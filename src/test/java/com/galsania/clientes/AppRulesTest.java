/*
 * Unit checks of the pure text rules in AppRules, with no activity or Robolectric runner. They
 * cover normalising text, splitting and matching search words, ranking results, matching module
 * names, and pulling a TV code out of a bare code or a link.
 */
package com.galsania.clientes;

import static com.galsania.clientes.AppRules.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AppRulesTest {
    /**
     * 48 hex characters in mixed case; the tests show tvClaim lowercases it and rejects 47 or 49
     * characters.
     */
    private static final String HEX = "0123456789ABCDEF0123456789abcdef0123456789ABCDEF";
    private static final String LINK = "https://orders.shop.example/tv#vincular-tv=";

    /**
     * Accents and ñ lose their marks, case is folded and outer spaces are trimmed; null gives an
     * empty string, not an exception.
     */
    @Test public void normalDropsMarksCaseAndSpaces() {
        assertEquals("cancion", normal(" Canción "));
        assertEquals("arbol nandu", normal("ÁRBOL Ñandú"));
        assertEquals("", normal(null));
    }

    /**
     * Runs of whitespace split words, and a blank query gives no words, which containsWords treats
     * as matching any text.
     */
    @Test public void searchWordsSplitNormalisedQuery() {
        String[] words = searchWords("  Mi   Canción ");
        assertArrayEquals(new String[] {"mi", "cancion"}, words);
        assertTrue(containsWords("la cancion de mi vida", words));
        assertFalse(containsWords("mi vida", words));
        assertEquals(0, searchWords(" \t ").length);
        assertTrue(containsWords("cualquiera", searchWords(null)));
    }

    /**
     * Every query word must appear in the text, in any order; a blank query matches everything.
     */
    @Test public void matchesNormalisesBothSides() {
        assertTrue(matches("La Canción Triste", "  TRISTE cancion"));
        assertFalse(matches("La Canción", "cancion triste"));
        assertTrue(matches("Lo que sea", "   "));
    }

    /**
     * Smaller ranks sort first, and these cases pin every rank from 0 to 4, so reordering any rule
     * shows up here.
     */
    @Test public void searchRankOrdersExactThenPrefix() {
        assertEquals(0, searchRank("rock", "rock", "rock"));
        assertEquals(1, searchRank("rock y roll", "rock", "rock"));
        assertEquals(2, searchRank("rock y roll", "rock pop", "rock"));
        assertEquals(3, searchRank("pop", "rock pop", "rock"));
        assertEquals(4, searchRank("pop rock", "pop rock", "rock"));
    }

    /**
     * infantil counts only as a prefix followed by a dash and more text; other modules must match
     * exactly.
     */
    @Test public void moduleTreatsInfantilAsPrefix() {
        assertTrue(module("infantil-cuentos", "infantil"));
        assertFalse(module("infantil", "infantil"));
        assertFalse(module("infantiles", "infantil"));
        assertTrue(module("musica", "musica"));
        assertFalse(module("musica-infantil", "musica"));
    }

    @Test public void tvClaimTakesBareCode() {
        assertEquals(HEX.toLowerCase(), tvClaim("  " + HEX + " "));
        assertEquals("", tvClaim(HEX.substring(1)));
        assertEquals("", tvClaim(HEX + "0"));
        assertEquals("", tvClaim(null));
    }

    /**
     * Only https on that exact host with the default port is accepted, with no user part. The code
     * must be the whole fragment value at full length, so a query string, a trailing parameter or
     * a space all give "".
     */
    @Test public void tvClaimTakesOnlyHttpsLinkOfItsHost() {
        assertEquals(HEX.toLowerCase(), tvClaim(LINK + HEX));
        assertEquals(HEX.toLowerCase(), tvClaim("https://orders.shop.example:443/#vincular-tv=" + HEX));
        assertEquals("", tvClaim(LINK.replace("https", "http") + HEX));
        assertEquals("", tvClaim("https://orders.shop.example:8443/#vincular-tv=" + HEX));
        assertEquals("", tvClaim("https://u@orders.shop.example/#vincular-tv=" + HEX));
        assertEquals("", tvClaim("https://otro.example/tv#vincular-tv=" + HEX));
        assertEquals("", tvClaim(LINK + HEX.substring(1)));
        assertEquals("", tvClaim(LINK + HEX + "&x=1"));
        assertEquals("", tvClaim("https://orders.shop.example/tv?vincular-tv=" + HEX));
        assertEquals("", tvClaim("https://orders.shop.example/ #vincular-tv=" + HEX));
    }
}
