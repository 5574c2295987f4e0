/*
 * Runs the offline features end to end through the app helper: an account with a plan downloads a
 * track, the backend is stopped, the app relaunches, and the kept session plays the encrypted
 * file. Each test starts from a reset backend and ends by closing the app and restarting the
 * backend, because playOffline leaves it stopped. Assertions inspect the encrypted store, the
 * decrypting media source, the discover state and the service's message to tell what the app did.
 */
package com.galsania.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaDataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Encrypted downloads and offline listening, from MainActivity against the backend stand-in. */
@RunWith(AppRunner.class)
public class OfflineTest {
    static final String LUZ = PlaybackTest.LUZ;
    private App app;

    @Before public void open() { App.backend.reset(); }
    /**
     * Restarting the backend here keeps a test that stopped it from leaving it down for the next
     * test.
     */
    @After public void close() { app.close(); App.backend.start(); }

    /**
     * Reads app.activity on each call, so after a relaunch it uses the current activity.
     */
    private OfflineMusic offline() { return OfflineMusic.get(app.activity); }

    /** Asks for Luz de Mayo's download from its options in the album. */
    private void askDownload() {
        // The album has the same name as the song, so this first tap opens the album.
        app.click("Luz de Mayo");
        app.waitForText("Opciones de Luz de Mayo");
        app.click("Opciones de Luz de Mayo");
        app.click("Descargar canción");
    }

    private void download() {
        askDownload();
        // Waiting for the success toast means the file is complete before the caller goes on.
        app.waitFor(() -> "Canción descargada".equals(app.toast()));
    }

    /** A downloaded track, then the server goes down and the app starts again; plays the track offline. */
    private PlaybackService playOffline() throws Exception {
        App.planFor("ana");
        app = App.launch();
        app.waitForText("Hola, Ana Ruiz");
        download();
        // With the server stopped before the relaunch, the greeting can only come from the kept
        // session.
        App.backend.stop();
        app.relaunch();
        app.waitForText("Hola, Ana Ruiz");
        // The host's part: the media framework knows how to play what it is handed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20_000, 0));
        app.click("Luz de Mayo");
        app.waitForText("Opciones de Luz de Mayo");
        // The second tap on the same text plays the song from inside the album.
        app.click("Luz de Mayo");
        app.waitFor(() -> PlaybackService.live != null && PlaybackService.live.playing);
        return PlaybackService.live;
    }

    @Test public void aTrackIsDownloadedListedAndRemoved() throws Exception {
        App.planFor("ana");
        app = App.launch();
        app.waitForText("Hola, Ana Ruiz");
        download();
        assertTrue(offline().saved(LUZ));
        app.click("Tu biblioteca");
        app.waitForText("Descargadas");
        app.click("Descargadas");
        app.waitForText("1 canciones en este teléfono");
        app.click("Descargadas");
        app.waitForText("Opciones de Luz de Mayo");
        app.click("Opciones de Luz de Mayo");
        app.click("Gestionar descarga");
        app.click("Eliminar descarga");
        assertEquals("Descarga eliminada.", app.toast());
        assertFalse(offline().saved(LUZ));
        assertTrue(app.shows("0 canciones en este teléfono"));
        assertFalse(app.shows("Opciones de Luz de Mayo"));
    }

    @Test public void withTheServerDownTheKeptSessionPlaysTheEncryptedFile() throws Exception {
        PlaybackService service = playOffline();
        assertTrue(app.shows("Luz de Mayo"));
        MediaDataSource source = ReflectionHelpers.getField(service, "offlineSource");
        byte[] head = new byte[64];
        // Reading through the service's source yields plaintext, while the same bytes on disk do
        // not contain the marker.
        assertEquals(64, source.readAt(0, head, 0, 64));
        String plain = new String(head, StandardCharsets.US_ASCII);
        assertTrue(plain, plain.startsWith("ID3AUDIO:" + LUZ));
        byte[] stored = Files.readAllBytes(new File(app.activity.getFilesDir(), "offline/" + LUZ + ".bin").toPath());
        // ISO-8859-1 maps each byte to one character, so the text search scans the raw file.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("ID3AUDIO"));
    }

    @Test public void offlineDiscoverDrawsFromTheDownloadsAndStaysOffline() throws Exception {
        playOffline();
        app.click("Buscar");
        app.click("Descubrir");
        app.waitFor(() -> app.<List<String>>client("discoverIds").contains(LUZ));
        assertTrue(app.<Boolean>client("offlineMode"));
    }

    @Test public void pastTheDeadlineTheTrackIsNoLongerAvailable() throws Exception {
        PlaybackService service = playOffline();
        // Moves the clocks eight days ahead, then lets the app's timers run for 1100 ms so the
        // deadline check runs.
        ShadowSystemClock.advanceBy(Duration.ofDays(8));
        app.advance(1100);
        assertFalse(offline().available(LUZ));
        assertEquals("Conéctate para renovar el acceso sin conexión.", service.message);
        assertFalse(service.playing);
    }

    @Test public void aDownloadWithoutAnActivePlanStaysBehindThePlanCheck() {
        app = App.launch();
        // Signing in without planFor leaves the account with no active plan.
        app.signIn("ana", "clave123");
        askDownload();
        assertEquals("Favorito guardado. Activa tu plan para descargarlo.", app.toast());
        assertFalse(offline().saved(LUZ));
        // No audio file request reached the backend, so nothing was fetched before the plan check
        // refused the download.
        assertTrue(PlaybackTest.requests("/api/musica/archivo/").isEmpty());
    }
}
