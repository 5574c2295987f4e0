package com.galsania.clientes;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Music startup sequence of authorize and prepare steps, checking for
 *  cancellation between every step. */
public final class PlaybackStartup {
    private PlaybackStartup() {}

    public interface Connection {
        void authorize() throws Exception;
        void prepare() throws Exception;
        boolean sessionExpired(Exception exception);
    }

    /** With an existing grant, prepares directly and falls back to authorize
        and prepare only when the session has expired; otherwise authorizes
        first and then prepares. */
    public static void prepareMusic(Connection connection, boolean trackAlreadyGranted,
                                    BooleanSupplier active) throws Exception {
        check(active);
        if (trackAlreadyGranted) {
            try {
                connection.prepare();
                // Checked after prepare too, so a cancellation during it is reported even if
                // prepare succeeds.
                check(active);
                return;
            } catch (Exception error) {
                // Only an expired session falls through to authorize and prepare again. Other
                // errors propagate.
                if (!connection.sessionExpired(error)) throw error;
            }
        }
        check(active);
        connection.authorize();
        check(active);
        connection.prepare();
        check(active);
    }

    private static void check(BooleanSupplier active) throws IOException {
        // Tests the interrupt flag without clearing it.
        if (!active.getAsBoolean() || Thread.currentThread().isInterrupted())
            throw new IOException("Operación cancelada.");
    }
}
