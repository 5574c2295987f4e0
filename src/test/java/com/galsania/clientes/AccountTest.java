/*
 * Exercises the account flows through the real MainActivity. Each test resets the backend,
 * launches the app afresh and drives the screens with App's click, type and wait helpers. It then
 * checks both the visible text and what the backend recorded, such as open sessions and the stored
 * password. Replies arrive on other threads, so results are awaited with waitFor or waitForText
 * rather than asserted straight after a click.
 */
package com.galsania.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The account jobs end to end, from MainActivity against the backend stand-in. */
@RunWith(AppRunner.class)
public class AccountTest {
    /**
     * Recreated by open for every test and closed by close, so no activity or playback service
     * carries over from one test to the next.
     */
    private App app;

    /**
     * The backend is static in App and shared by the whole JVM, so it is reset before launching;
     * otherwise sessions, passwords and orders from earlier tests would leak in.
     */
    @Before public void open() { App.backend.reset(); app = App.launch(); }
    @After public void close() { app.close(); }

    /**
     * signIn only waits for the "Hola, " prefix, so the full greeting and the recommended section
     * are awaited separately before the album title is checked.
     */
    @Test public void signInOpensTheMusicHome() {
        app.signIn("ana", "clave123");
        app.waitForText("Hola, Ana Ruiz");
        app.waitForText("Recomendado para ti");
        assertTrue(app.shows("Luz de Mayo"));
    }

    @Test public void signInRefusesEmptyFieldsAndAWrongPassword() {
        // With both fields empty the message is already on screen once click has idled, so no
        // waitFor is needed here.
        app.click("Iniciar sesión");
        assertTrue(app.shows("Completa tu usuario y contraseña."));
        app.type("Usuario o correo", "ana");
        app.type("Contraseña", "otra999");
        app.click("Iniciar sesión");
        // The button comes back enabled once the request has ended; the screen text is the
        // assertion message, so a failure shows what was on screen instead.
        app.waitFor(() -> app.find("Iniciar sesión").isEnabled());
        assertTrue(app.screen(), app.shows("Usuario o contraseña incorrectos."));
    }

    @Test public void registerSignsIn() {
        app.click("Registrarme");
        app.type("Nombre completo", "José Pérez");
        app.type("Correo electrónico", "jose@correo.example");
        app.type("Celular", "3001112233");
        // Ten letters with no digit is long enough, yet it gets the validity message, so the check
        // asks for more than length; clave77 passes below.
        app.type("Nueva contraseña", "sinnumeros");
        app.type("Confirma la contraseña", "sinnumeros");
        app.click("Crear cuenta");
        assertTrue(app.shows("Escribe y confirma una contraseña válida de 5 a 128 caracteres."));
        app.type("Nueva contraseña", "clave77");
        app.type("Confirma la contraseña", "clave77");
        app.click("Crear cuenta");
        app.waitForText("Hola, José Pérez");
    }

    @Test public void forgotPasswordAsksForTheEmail() {
        app.click("Olvidé mi usuario o contraseña");
        app.click("Enviar enlace");
        assertTrue(app.shows("Escribe tu correo registrado."));
        app.type("Correo registrado", "ana@correo.example");
        app.click("Enviar enlace");
        // The request has ended once neither the in-progress label nor the validation message is
        // left; a connection error must not have taken their place.
        app.waitFor(() -> !app.shows("Solicitando enlace…") && !app.shows("Escribe tu correo registrado."));
        assertFalse(app.shows("No se pudo conectar"));
    }

    @Test public void relaunchRestoresTheSession() {
        app.signIn("ana", "clave123");
        app.relaunch();
        app.waitForText("Hola, Ana Ruiz");
        assertFalse(app.shows("Iniciar sesión"));
        // A count of one shows the relaunch reused the stored session instead of opening a second
        // one.
        assertEquals(1, App.backend.sessions("ana"));
    }

    @Test public void changedPasswordReplacesTheOldOne() {
        app.signIn("ana", "clave123");
        app.click("◉ Mi perfil");
        // Lets the first refresh finish before typing, because its reply redraws the account
        // screen and would wipe the form.
        app.quiet();
        app.click("Cambiar contraseña");
        app.type("Contraseña actual", "clave123");
        app.type("Nueva contraseña", "nueva456");
        app.type("Confirma la contraseña", "nueva456");
        app.click("Guardar");
        app.waitFor(() -> "Contraseña actualizada.".equals(app.toast()));
        assertEquals("nueva456", App.backend.password("ana"));
    }

    @Test public void courtesyAccountUpdatesItsDetails() {
        // The courtesy account signs in with the same password and must still be able to edit its
        // details.
        app.signIn("cortesia", "clave123");
        app.click("◉ Mi perfil");
        app.quiet();
        app.click("Actualizar datos");
        // The form is awaited by one of its labels before anything is typed into it.
        app.waitForText("Celular con indicativo");
        app.type("Nombre completo", "Carla Cortés Díaz");
        app.type("Contraseña actual", "clave123");
        app.click("Guardar");
        app.waitFor(() -> "Datos actualizados.".equals(app.toast()));
        app.waitForText("Carla Cortés Díaz");
    }

    @Test public void logoutEndsTheSessionEverywhere() throws Exception {
        app.signIn("ana", "clave123");
        // Seeds a non-empty favourites list offline, so that its emptying on logout can be checked
        // below.
        OfflineMusic.get(app.activity).saveLibrary(new org.json.JSONArray("[\"x\"]"), new org.json.JSONArray());
        app.click("◉ Mi perfil");
        // A refresh still on its way keeps the plan for offline use again (noted, left alone), so it ends first.
        app.quiet();
        // The first click opens a confirmation; find searches the topmost window first, so the
        // second click hits the dialog's button.
        app.click("Cerrar sesión");
        app.click("Cerrar sesión");
        app.waitFor(() -> App.backend.sessions("ana") == 0);
        assertTrue(app.shows("Iniciar sesión"));
        assertEquals(0, OfflineMusic.get(app.activity).library().getJSONArray("favorites").length());
        String cookie = CookieManager.getInstance().getCookie("https://pedidos.tienda.example");
        // A null cookie counts as cleared; otherwise no 64-hex session value may remain for the
        // site.
        assertTrue(String.valueOf(cookie), cookie == null || !cookie.matches("(?s).*alpha_session=[a-f0-9]{64}.*"));
        assertNull(PlaybackService.live);
        // Relaunching still lands on sign-in, so nothing left on the phone restores the session.
        app.relaunch();
        assertTrue(app.shows("Iniciar sesión"));
    }

    @Test public void withoutAPlanPlayingOrDiscoveringAsksForThePlan() {
        app.signIn("ana", "clave123");
        app.waitForText("Luz de Mayo");
        // The album card opens the album; find takes the last matching view, so the next click on
        // the same text hits the song row inside it.
        app.click("Luz de Mayo");
        app.waitForText("Opciones de Luz de Mayo");
        app.click("Luz de Mayo");
        assertTrue(app.shows("Activa tu plan musical"));
        app.click("Ver plan");
        app.waitForText("Comprar Música");
        // Asking for the plan must not start the playback service.
        assertNull(PlaybackService.live);
        app.click("Volver a Música");
        app.click("Buscar");
        app.click("Descubrir");
        assertTrue(app.shows("Música · $9.900 COP al mes"));
        assertTrue(app.shows("Preparar pedido"));
    }
}
