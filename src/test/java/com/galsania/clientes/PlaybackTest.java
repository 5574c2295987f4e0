package com.galsania.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Music playback from MainActivity and PlaybackService as the app joins them. */
@RunWith(AppRunner.class)
public class PlaybackTest {
    static final String LUZ = "f4e528c325493bbdf28e";
    private App app;

    @Before public void open() throws Exception { App.backend.reset(); App.planFor("ana"); app = App.launch(); app.waitForText("Hola, Ana Ruiz"); }
    @After public void close() { app.close(); }

    /** Opens the album from the music home and taps the song. */
    static PlaybackService play(App app, String album, String song) {
        app.waitForText(album);
        app.click(album);
        app.waitForText("Opciones de " + song);
        app.click(song);
        app.waitFor(() -> PlaybackService.live != null && PlaybackService.live.playing && song.equals(PlaybackService.live.title));
        app.advance(1100);
        return PlaybackService.live;
    }

    static List<String> requests(String part) {
        List<String> found = new ArrayList<>();
        for (String line : App.backend.requests()) if (line.contains(part)) found.add(line);
        return found;
    }

    private void mode() { app.click("Modo de reproducción: " + PlaybackService.modeCode(PlaybackService.selectedPlaybackMode())); }

    @Test public void songStreamsAndTheMiniPlayerControlsIt() {
        PlaybackService service = play(app, "Luz de Mayo", "Luz de Mayo");
        assertTrue(requests("GET media.tienda.example /api/musica/archivo/" + LUZ + "|range=bytes=0-|").get(0).contains("alpha_playback="));
        assertTrue(app.shows("|Luz de Mayo|Ana Sol|Añadir a Tus me gusta y descargar|Ⅱ|Inicio|"));
        app.click("Ⅱ");
        assertFalse(service.playing);
        app.advance(1100);
        app.click("▶");
        assertTrue(service.playing);
        app.advance(6000);
        app.waitFor(() -> App.backend.listens("ana").contains(LUZ));
    }

    @Test public void nextPreviousAndTheQueueChangeTheTrack() {
        PlaybackService service = play(app, "Luz de Mayo", "Luz de Mayo");
        service.next();
        app.waitFor(() -> "Mar Abierto".equals(service.title) && service.playing);
        service.previous();
        app.waitFor(() -> "Luz de Mayo".equals(service.title) && service.playing);
        app.advance(1100);
        app.click("Ana Sol");
        app.click("Ver cola de reproducción");
        app.waitForText("A continuación");
        app.click("Cometas");
        app.waitFor(() -> "Cometas".equals(service.title) && service.playing);
    }

    @Test public void modesCycleAndDjBuildsItsQueueFromTheCatalogue() {
        app.click("Luz de Mayo");
        app.waitForText("Opciones de Cometas");
        for (int i = 0; i < 3; i++) mode();
        assertEquals(3, PlaybackService.selectedPlaybackMode());
        mode();
        app.waitFor(() -> "DJ · Recomendaciones".equals(app.toast()));
        app.click("Buscar");
        app.waitForText("Guardar o quitar de Tus me gusta: Corriente");
        app.click("Corriente");

        app.waitFor(() -> PlaybackService.live != null && PlaybackService.live.playing);
        PlaybackService service = PlaybackService.live;
        app.waitFor(() -> service.queue().size() > 3);
        assertEquals(4, service.selectedMode());
        boolean catalogue = false;
        for (JSONObject track : service.queue()) catalogue |= !"Luz de Mayo".equals(track.optString("album"));
        assertTrue(catalogue);
        app.advance(1100);
        app.click("Corriente");
        for (int expected : new int[]{0, 1, 2, 3, 4}) { app.click("Modo de reproducción: *"); assertEquals(expected, service.selectedMode()); }
        for (int expected : new int[]{1, 2, 0}) { app.click("Repetir: *"); assertEquals(expected, service.repeatMode()); }
    }
}
