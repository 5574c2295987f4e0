/*
 * Drives the music library, search, favourites, playlists, catalogue updates and sharing end to
 * end through App. Most tests begin with open, which has Ana sign in through NativeApi and get her
 * music plan approved before launching, so playback and downloads are allowed. Steps are taken by
 * visible labels and content descriptions. Results are checked in several places: the screen text
 * joined by '|', the live PlaybackService queue, the favourites and lists on the server read back
 * through NativeApi, and OfflineMusic for what is saved on the phone.
 */
package com.galsania.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Library, search, likes, playlists, catalogue watch and share, from MainActivity against the backend stand-in. */
@RunWith(AppRunner.class)
public class LibraryTest {
    /**
     * The hex values are track ids compared against queue entries and server lists; HEART is the
     * description prefix of a song's heart button, followed by the song title.
     */
    static final String LUZ = PlaybackTest.LUZ, MAR = PlaybackTest.MAR, COMETAS = "8d58972bfcd94f58a6af",
            CORRIENTE = "132a2a0a39ad6e96444d", HEART = "Guardar o quitar de Tus me gusta: ", LIKED = "⌖ Playlist · Ana Ruiz";
    private App app;

    /**
     * The backend is reset here without launching, because some tests launch without a plan.
     */
    @Before public void reset() { App.backend.reset(); }
    /**
     * app stays null when a test fails before launching, hence the check.
     */
    @After public void close() { if (app != null) app.close(); }

    /** Ana with an active plan, on the music home. */
    private void open() throws Exception { App.planFor("ana"); app = App.launch(); app.waitForText("Hola, Ana Ruiz"); }

    /** From the music home, the album card opens the album. */
    private void openAlbum() { app.click("Luz de Mayo"); app.waitForText("Opciones de Cometas"); }

    /**
     * Opens the song's options menu through its description, then clicks the menu entry.
     */
    private void option(String song, String item) { app.click("Opciones de " + song); app.click(item); }

    /**
     * The search box is the first child of the row holding the view labelled "⌕ Buscar"; idle lets
     * the text listeners run.
     */
    private void query(String text) { ((EditText) ((ViewGroup) app.find("⌕ Buscar").getParent()).getChildAt(0)).setText(text); app.idle(); }

    /**
     * Depth-first search that returns the first EditText found, or null if there is none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Types into the text field of the topmost dialog. */
    private void typeInDialog(String text) { List<View> roots = app.roots(); field(roots.get(roots.size() - 1)).setText(text); }

    /** The account's favourite ids on the server, read through the app's client. */
    private static String favourites() { return server("musica/favoritos", "ids").toString(); }

    private static JSONArray lists() { return server("musica/listas", "lists"); }

    /**
     * Wraps checked exceptions in AssertionError so favourites and lists can be called inside
     * waitFor lambdas, which cannot throw them.
     */
    private static JSONArray server(String path, String key) {
        try { return NativeApi.customer(path, null).getJSONArray(key); } catch (Exception error) { throw new AssertionError(error); }
    }

    private boolean saved(String id) { return OfflineMusic.get(app.activity).saved(id); }

    /** The text of the share intent the app started inside a chooser. */
    private String shared() {
        // getNextStartedActivity consumes the intent it returns, so each call reads the next
        // share, and two shares need two calls.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test public void libraryFiltersListEachKindAndAnEntryOpensItsCollection() throws Exception {
        open();
        app.click("Tu biblioteca");
        // Joined with '|', the texts must appear next to each other and in this order, which
        // checks the entry order and not just whether the entries are present.
        app.waitForText("Tus me gusta|" + LIKED + "|Dos Orillas|Álbum · Ana Sol|");
        app.click("Álbumes");
        app.waitForText("Noches de Jazz|Álbum · Clara Vega|");
        assertFalse(app.shows(LIKED));
        app.click("Artistas");
        app.waitForText("Clara Vega|Artista · 4 canciones|");
        app.click("Géneros");
        app.waitForText("Jazz|Género · 3 canciones|");
        app.click("Descargadas");
        app.waitForText("Descargadas|0 canciones en este teléfono|");
        app.click("Playlists");
        app.waitForText("Tus me gusta|" + LIKED + "|");
        assertFalse(app.shows("Álbum · "));
        app.click("Artistas");
        app.waitForText("Leo Mar|Artista · 7 canciones|");
        app.click("Leo Mar");
        app.waitForText("Leo Mar|Artista · 7 canciones|Artista · 7 canciones|");
        assertTrue(app.shows("Sal y Viento|Leo Mar|Opciones de Sal y Viento|"));
        // The artist page lists only that artist's songs, so an album track by someone else must
        // be absent.
        assertFalse(app.shows("Opciones de Luz de Mayo"));
    }

    @Test public void collectionButtonsPlayPauseAndCycleTheMode() throws Exception {
        open();
        openAlbum();
        app.click("Reproducir o pausar colección");
        // The service is created by App's host step once playback starts, so it is awaited before
        // its fields are read.
        app.waitFor(() -> PlaybackService.live != null && PlaybackService.live.playing && "Luz de Mayo".equals(PlaybackService.live.title));
        PlaybackService service = PlaybackService.live;
        // The album holds three songs, and Cometas is third in the queue.
        assertEquals(3, service.queue().size());
        assertEquals(COMETAS, service.queue().get(2).optString("id"));
        app.click("Reproducir o pausar colección");
        assertFalse(service.playing);
        app.click("Reproducir o pausar colección");
        assertTrue(service.playing);
        // The mode button goes from ORD to ALE, which selectedMode reports as 1.
        app.click("Modo de reproducción: ORD");
        assertEquals(1, service.selectedMode());
        assertTrue(app.shows("Modo de reproducción: ALE"));
    }

    @Test public void collectionDownloadWaitsForAnActivePlan() throws Exception {
        // Launched without planFor, so the account has no active plan yet.
        app = App.launch().signIn("ana", "clave123");
        openAlbum();
        app.click("Descargar colección");
        // The refusal toast is already shown after click idles, without any request.
        assertEquals("Activa tu plan para descargar música.", app.toast());
        // The first tick's refresh ends before the plan is paid: its reply would bring back the unpaid plan.
        app.quiet();
        App.planFor("ana");
        app.click("Volver a Tu biblioteca");
        app.waitForText(LIKED);
        // A catalogue sync may draw the library first; the library's own load brings the paid plan.
        app.quiet();
        app.click("Luz de Mayo");
        app.waitForText("Opciones de Cometas");
        app.click("Descargar colección");
        // The toast counts all three album songs queued for download.
        assertEquals("3 canciones en la cola de descarga", app.toast());
        app.waitFor(() -> saved(LUZ) && saved(MAR) && saved(COMETAS));
    }

    @Test public void trackOptionsLikeQueueAndDownload() throws Exception {
        open();
        PlaybackService service = PlaybackTest.play(app, "Luz de Mayo", "Luz de Mayo");
        option("Cometas", "Añadir a Tus me gusta");
        // Liking a song also saves it to the phone, so both the server and OfflineMusic are
        // awaited.
        app.waitFor(() -> favourites().contains(COMETAS) && saved(COMETAS));
        option("Luz de Mayo", "Añadir a la cola");
        // The queue grows from three to four, with the added song at the end.
        assertEquals(4, service.queue().size());
        assertEquals(LUZ, service.queue().get(3).optString("id"));
        option("Mar Abierto", "Descargar canción");
        app.waitFor(() -> saved(MAR));
        app.click("Opciones de Cometas");
        // Once liked, the menu offers removing it from favourites instead of adding.
        assertTrue(app.shows("Quitar de Tus me gusta|Añadir a una playlist|Añadir a la cola|Gestionar descarga|Compartir|"));
    }

    @Test public void playlistsAreCreatedFilledFromCollectionsAndGetSongs() throws Exception {
        open();
        // The first click opens the name dialog; the second finds the dialog's button first,
        // because the topmost window is searched first.
        app.click("Crear");
        typeInDialog("Corriente");
        app.click("Crear");
        app.waitForText("Corriente|Playlist · Ana Ruiz|");
        app.click("Álbumes");
        // With the albums filter on, the album that shares the new playlist's name is the one
        // shown and opened.
        app.waitForText("Corriente|Álbum · Leo Mar|");
        app.click("Corriente");
        app.waitForText("Opciones de Sal y Viento");
        app.click("Guardar colección en una playlist");
        // Saving a collection creates a playlist on the server holding its songs.
        app.waitFor(() -> lists().toString().contains("132a2a0a39ad6e96444d"));
        app.click("Volver a Tu biblioteca");
        app.waitForText("Noches de Jazz");
        app.click("Luz de Mayo");
        app.waitForText("Opciones de Cometas");
        app.click("Guardar colección en una playlist");
        app.waitFor(() -> lists().length() == 2);
        option("Cometas", "Añadir a una playlist");
        app.waitForText("+ Nueva lista");
        // Picking an existing playlist appends the song to it.
        app.click("Corriente");
        // Later toasts (the downloads) may replace this one, so the server's lists are waited on.
        app.waitFor(() -> lists().optJSONObject(0).optJSONArray("ids").toString().contains(COMETAS));
        JSONArray lists = lists();
        assertEquals("Corriente", lists.getJSONObject(0).getString("name"));
        // The album's four songs come first in their order, then Cometas, appended last.
        assertEquals("[\"132a2a0a39ad6e96444d\",\"cd1fe8efb5da88df310c\",\"a97c43f953f8180166f1\",\"d6b0be1c105ef4922b94\",\"" + COMETAS + "\"]",
                lists.getJSONObject(0).getJSONArray("ids").toString());
        assertEquals("Luz de Mayo", lists.getJSONObject(1).getString("name"));
        assertEquals(3, lists.getJSONObject(1).getJSONArray("ids").length());
    }

    @Test public void searchFiltersLiveIgnoringAccentsAndCaseAndSuggestsFromTwoLetters() throws Exception {
        open();
        app.click("Buscar");
        app.waitForText(HEART + "Corriente");
        // After the 300 ms delay, one letter still shows no suggestion row, since suggestions
        // start at two letters.
        query("c");
        app.advance(300);
        assertFalse(app.shows("⌕  "));
        // An uppercase query without the accent still finds Café, because both sides are
        // normalised.
        query("CAFE");
        app.waitFor(() -> !app.shows(HEART + "Corriente"));
        assertTrue(app.shows(HEART + "Café de Medianoche"));
        app.advance(300);
        app.waitForText("⌕  Café de Medianoche");
        query("zzz");
        // With no match, the hint replaces the song rows entirely.
        app.waitForText("Prueba otra búsqueda o selección.");
        assertFalse(app.shows(HEART));
    }

    @Test public void artistAlbumAndGenrePickersNarrowTheSearch() throws Exception {
        open();
        app.click("Buscar");
        app.waitForText(HEART + "Corriente");
        app.click("Géneros");
        app.click("Jazz");
        app.waitFor(() -> !app.shows(HEART + "Corriente"));
        assertTrue(app.shows(HEART + "Noche Lenta"));
        app.click("Artistas");
        app.click("Leo Mar");
        app.waitForText(HEART + "Sal y Viento");
        assertTrue(app.shows(HEART + "Puente") && !app.shows(HEART + "Noche Lenta") && !app.shows(HEART + "Luz de Mayo"));
        app.click("Álbumes");
        app.click("Dos Orillas");
        app.waitFor(() -> !app.shows(HEART + "Sal y Viento"));
        assertTrue(app.shows(HEART + "Puente"));
    }

    @Test public void theHeartTogglesTheFavouriteOnTheServerAndInTusMeGusta() throws Exception {
        open();
        app.click("Buscar");
        app.waitForText(HEART + "Corriente");
        app.click(HEART + "Corriente");
        // The heart adds the song on the server and also saves it offline.
        app.waitFor(() -> favourites().contains(CORRIENTE) && saved(CORRIENTE));
        app.click("Tu biblioteca");
        app.waitForText(LIKED);
        app.click("Tus me gusta");
        app.waitForText("Playlist · 1 canciones|");
        assertTrue(app.shows("|Corriente|↓ Leo Mar|Opciones de Corriente|"));
        app.click("Buscar");
        app.waitForText(HEART + "Corriente");
        app.click(HEART + "Corriente");
        // A second press removes the song on the server again.
        app.waitFor(() -> !favourites().contains(CORRIENTE));
        app.click("Tu biblioteca");
        app.waitForText(LIKED);
        app.click("Tus me gusta");
        app.waitForText("Playlist · 0 canciones");
    }

    @Test public void aCatalogueChangeReachesTheOpenScreenAndTheLiveQueue() throws Exception {
        open();
        PlaybackService service = PlaybackTest.play(app, "Luz de Mayo", "Mar Abierto");
        // The watch's first answer starts a sync of its own; the change comes once it has ended.
        app.waitFor(() -> PlaybackTest.requests("/musica/cambios").size() > 1 && !app.<Boolean>client("musicCatalogueSyncing"));
        App.backend.bumpCatalogue();
        app.waitForText("Opciones de Luz de Mayo (Edición 1)");
        String titles = "|";
        // The live queue gets the new title too, without playback being restarted.
        for (JSONObject track : service.queue()) titles += track.optString("title") + "|";
        assertTrue(titles, titles.contains("|Luz de Mayo (Edición 1)|"));
    }

    @Test public void aSongAndAnAlbumAreSharedAsTextWithAMusicLink() throws Exception {
        open();
        openAlbum();
        option("Cometas", "Compartir");
        // Both the song and the album share the album's link, with the album name percent-encoded.
        assertEquals("Cometas · Music App\n" + SiteRules.MUSIC + "?modulo=musica&album=Luz%20de%20Mayo", shared());
        app.click("Compartir colección");
        assertEquals("Luz de Mayo · Music App\n" + SiteRules.MUSIC + "?modulo=musica&album=Luz%20de%20Mayo", shared());
    }

    @Test public void backOnTheMusicHomeLeavesItToTheSystem() throws Exception {
        open();
        openAlbum();
        // Back from an album returns to the library and keeps the activity open.
        app.activity.onBackPressed();
        app.waitForText(LIKED);
        assertFalse(app.activity.isFinishing());
        app.click("Inicio");
        app.waitForText("Hola, Ana Ruiz");
        // On the music home, back is left to the system, which finishes the activity.
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());
    }

    @Test public void offlineMusicOnTheAccountShowsTheDownloadedOnlyLibrary() throws Exception {
        open();
        openAlbum();
        option("Cometas", "Descargar canción");
        app.waitFor(() -> saved(COMETAS));
        app.click("Inicio");
        app.waitForText("Hola, Ana Ruiz");
        app.click("◉ Mi perfil");
        app.quiet();
        app.click("Mi música sin conexión");
        // Only the one downloaded song is counted.
        app.waitForText("Descargadas|1 canciones en este teléfono|");
        app.click("Descargadas");
        app.waitForText("Opciones de Cometas");
        // The downloaded-only library leaves out songs that were never saved.
        assertFalse(app.shows("Opciones de Mar Abierto"));
    }

    @Test public void afterACatalogueSyncTheProfileButtonStillOpensTheAccount() throws Exception {
        open();
        // Keeps the first button so its replacement can be detected; only a rebuilt home puts a
        // new view in its place.
        View before = app.find("◉ Mi perfil");
        // The watch's first answer syncs the catalogue, which rebuilds the home.
        app.waitFor(() -> app.find("◉ Mi perfil") != before);
        app.click("◉ Mi perfil");
        app.waitForText("Cambiar contraseña");
    }
}
