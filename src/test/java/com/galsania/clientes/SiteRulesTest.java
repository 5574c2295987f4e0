/*
 * Pins the static URL and message rules of SiteRules with plain JUnit, without an Android runtime:
 * which hosts count as internal, which origins get the camera, how two origins compare, which
 * links may open outside, and how error text is scrubbed.
 */
package com.galsania.clientes;

import static com.galsania.clientes.SiteRules.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SiteRulesTest {
    private static final String GENERIC = "No se pudo completar la conexión. Intenta de nuevo.";

    /**
     * Internal means HTTPS with no user info and a known host in any case. The shop hosts take
     * only the default port, written or not, and the tailnet node only 8443. Lookalike suffixes,
     * relative paths, spaces and null are all refused.
     */
    @Test public void internalHostsOnHttpsAndTheirPort() {
        assertTrue(isInternal(MUSIC));
        assertTrue(isInternal("HTTPS://PEDIDOS.Tienda.example:443/api"));
        assertTrue(isInternal("https://media.tienda.example/x"));
        assertTrue(isInternal("https://nodo.tailnet.example:8443/"));
        assertFalse(isInternal("https://nodo.tailnet.example/"));
        assertFalse(isInternal("https://nodo.tailnet.example:443/"));
        assertFalse(isInternal("https://tienda.example:8443/"));
        assertFalse(isInternal("http://tienda.example/"));
        assertFalse(isInternal("https://user@tienda.example/"));
        assertFalse(isInternal("https://tienda.example.evil/"));
        assertFalse(isInternal("/musica/"));
        assertFalse(isInternal("https://tienda.example/ a"));
        assertFalse(isInternal(null));
    }

    /**
     * The camera origin is narrower than internal: the shop and order hosts qualify, the media and
     * tailnet hosts do not, and plain HTTP never does.
     */
    @Test public void cameraOriginExcludesTailnetAndMedia() {
        assertTrue(isCameraOrigin(HOME));
        assertTrue(isCameraOrigin("https://pedidos.tienda.example/pagar"));
        assertFalse(isCameraOrigin("https://MEDIA.tienda.example/"));
        assertFalse(isCameraOrigin("https://NODO.tailnet.example:8443/"));
        assertFalse(isCameraOrigin("http://tienda.example/"));
    }

    /**
     * Hosts compare without case, and an explicit 443 equals no port. Plain HTTP, relative paths
     * and unparsable URLs never match, not even themselves.
     */
    @Test public void sameOriginComparesHostCaseAndNormalisedPort() {
        assertTrue(sameOrigin("https://Tienda.example/a", "https://tienda.example:443/b"));
        assertFalse(sameOrigin("https://tienda.example/", "https://tienda.example:8443/"));
        assertFalse(sameOrigin("https://tienda.example/", "http://tienda.example/"));
        assertFalse(sameOrigin("http://tienda.example/", "http://tienda.example/"));
        assertFalse(sameOrigin("https://a.example/", "https://b.example/"));
        assertFalse(sameOrigin("/a", "/a"));
        assertFalse(sameOrigin("https://a.example/ x", "https://a.example/ x"));
    }

    /**
     * External means HTTPS without credentials, or the whatsapp scheme with host send in any case;
     * "https:" without slashes is refused.
     */
    @Test public void externalIsHttpsOrWhatsappSend() {
        assertTrue(isExternal("https://ejemplo.org/x"));
        assertTrue(isExternal("whatsapp://send?phone=573001234567"));
        assertTrue(isExternal("WhatsApp://SEND?text=hola"));
        assertFalse(isExternal("whatsapp://chat?phone=1"));
        assertFalse(isExternal("http://ejemplo.org/"));
        assertFalse(isExternal("https://u:p@ejemplo.org/"));
        assertFalse(isExternal("https:ejemplo.org"));
    }

    /**
     * Plain text passes through unchanged, and a three-part version number is not mistaken for an
     * address. Null, URLs, IPs with or without a port (even on a later line), drive paths and Unix
     * paths give the generic text.
     */
    @Test public void safeMessageHidesUrlsAddressesAndPaths() {
        assertEquals("Error: 404 no encontrado", safeMessage("Error: 404 no encontrado"));
        assertEquals("Versión 1.2.3", safeMessage("Versión 1.2.3"));
        for (String leak : new String[] {null, "falló https://x.example/a", "host 10.0.0.1 caído",
                "primero\nluego 192.168.1.20:443", "abre C:\\datos\\a", "abre d:/datos", "/home/u/a.db",
                "en /var/lib/x", "en /Users/ana/x"})
            assertEquals(leak, GENERIC, safeMessage(leak));
    }
}
