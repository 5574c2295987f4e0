/*
 * Checks that, with a reset backend and no session, launching shows the sign-in screen with its
 * register and recovery options.
 */
package com.galsania.clientes;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class StartTest {
    private App app;

    /**
     * app stays null if the launch failed, so close skips it.
     */
    @After public void close() { if (app != null) app.close(); }

    @Test public void withoutSessionTheSignInScreenShows() {
        App.backend.reset();
        app = App.launch();
        assertTrue(app.shows("Iniciar sesión"));
        assertTrue(app.shows("Registrarme"));
        assertTrue(app.shows("Olvidé mi usuario o contraseña"));
    }
}
