/*
 * Drives music playback through the launched app and the live PlaybackService. The tests cover
 * tapping songs, the mini player and player dialog, playback modes, notification and media-session
 * actions, preloading, discover, stream failures, session revocation and the video player. Every
 * test starts with a reset backend and a signed-in account that has a plan, then waits on the
 * service's static live instance for its title, playing state and message. The backend's request
 * log, read through requests, shows which files and authorizations the app asked for. Reflection
 * reaches private fields such as the next-track buffer, the media session and the video URI, and
 * app.advance moves the app's timers so timed work such as listen reporting, preloading and
 * session checks runs.
 */
package com.galsania.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Music playback from MainActivity and PlaybackService as the app joins them. */
@RunWith(AppRunner.class)
public class PlaybackTest {
    static final String LUZ = "f4e528c325493bbdf28e", MAR = "1b703fff2f6fbe35282c";
    private App app;

    /**
     * The account gets an active plan before launch, so songs stream instead of stopping at the
     * plan check.
     */
    @Before public void open() throws Exception { App.backend.reset(); App.planFor("ana"); app = App.launch(); app.waitForText("Hola, Ana Ruiz"); }
    @After public void close() { app.close(); }

    /** Opens the album from the music home and taps the song. */
    static PlaybackService play(App app, String album, String song) {
        app.waitForText(album);
        app.click(album);
        app.waitForText("Opciones de " + song);
        app.click(song);
        // Waits for this exact title so that an earlier track still playing does not count, then
        // lets 1100 ms of timers run before the caller asserts.
        app.waitFor(() -> PlaybackService.live != null && PlaybackService.live.playing && song.equals(PlaybackService.live.title));
        app.advance(1100);
        return PlaybackService.live;
    }

    static List<String> requests(String part) {
        List<String> found = new ArrayList<>();
        // Each logged line is matched by substring, so part can be a path, an id or a query
        // fragment.
        for (String line : App.backend.requests()) if (line.contains(part)) found.add(line);
        return found;
    }

    /**
     * The button's label carries the current mode code, so the name is rebuilt before each click
     * to advance one step.
     */
    private void mode() { app.click("Modo de reproducción: " + PlaybackService.modeCode(PlaybackService.selectedPlaybackMode())); }

    @Test public void songStreamsAndTheMiniPlayerControlsIt() {
        PlaybackService service = play(app, "Luz de Mayo", "Luz de Mayo");
        // The first file request starts at byte 0 with an open range and carries the
        // alpha_playback query value.
        assertTrue(requests("GET media.tienda.example /api/musica/archivo/" + LUZ + "|range=bytes=0-|").get(0).contains("alpha_playback="));
        // While playing, the mini player row shows the title, the artist, the like action and the
        // pause sign.
        assertTrue(app.shows("|Luz de Mayo|Ana Sol|Añadir a Tus me gusta y descargar|Ⅱ|Inicio|"));
        app.click("Ⅱ");
        assertFalse(service.playing);
        app.advance(1100);
        app.click("▶");
        assertTrue(service.playing);
        // Six seconds of playback lets the listen be reported for the account.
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
        // Tapping the artist name opens the player dialog, from which the queue is reached.
        app.click("Ana Sol");
        app.click("Ver cola de reproducción");
        app.waitForText("A continuación");
        app.click("Cometas");
        app.waitFor(() -> "Cometas".equals(service.title) && service.playing);
    }

    @Test public void modesCycleAndDjBuildsItsQueueFromTheCatalogue() {
        app.click("Luz de Mayo");
        app.waitForText("Opciones de Cometas");
        // Three clicks from the start reach mode 3, and the fourth reaches the DJ mode, which a
        // toast announces.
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
        // At least one queued track must come from outside the Luz de Mayo album, which shows that
        // the catalogue feeds the DJ queue.
        for (JSONObject track : service.queue()) catalogue |= !"Luz de Mayo".equals(track.optString("album"));
        assertTrue(catalogue);
        app.advance(1100);
        app.click("Corriente");
        // From mode 4, each click wraps through 0 up to 4, and the repeat button cycles 1, 2, 0.
        for (int expected : new int[]{0, 1, 2, 3, 4}) { app.click("Modo de reproducción: *"); assertEquals(expected, service.selectedMode()); }
        for (int expected : new int[]{1, 2, 0}) { app.click("Repetir: *"); assertEquals(expected, service.repeatMode()); }
    }

    @Test public void playerDialogShowsTheTrackTimesShareAndQueue() {
        play(app, "Luz de Mayo", "Luz de Mayo");
        app.click("Ana Sol");
        app.advance(1100);
        // Elapsed time depends on the timers advanced so far, so one to three seconds is accepted;
        // 0:20 matches the 20_000 ms maximum checked below.
        assertTrue(app.screen().matches(".*\\|Luz de Mayo\\|Ana Sol\\|Añadir a Tus me gusta y descargar\\|0:0[1-3]\\|0:20\\|.*"));
        View times = (View) app.find("0:20").getParent();
        ViewGroup page = (ViewGroup) times.getParent();
        // The seek bar sits just before the times row in the same page.
        SeekBar seek = (SeekBar) page.getChildAt(page.indexOfChild(times) - 1);
        assertEquals(20_000, seek.getMax());
        app.click("Compartir canción");
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text gives the album link with the album name percent-encoded.
        assertEquals("Luz de Mayo · Music App\n" + SiteRules.MUSIC + "?modulo=musica&album=Luz%20de%20Mayo", share.getStringExtra(Intent.EXTRA_TEXT));
        app.click("Ver cola de reproducción");
        assertTrue(app.shows("A continuación|Luz de Mayo|Mar Abierto|Cometas|"));
    }

    /** Delivers the notification action with this title to the service, as the system would. */
    private void fire(String title) {
        NotificationManager manager = (NotificationManager) App.application().getSystemService(Context.NOTIFICATION_SERVICE);
        // Actions are matched by title prefix because a title may carry more text after it, as the
        // mode action does.
        for (Notification.Action action : shadowOf(manager).getNotification(34).actions)
            if (action.title.toString().startsWith(title)) {
                // Delivers the action's saved intent as a start command, then idles the app so the
                // service's work finishes before asserting.
                app.service.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 2);
                app.idle();
                return;
            }
        throw new AssertionError("No action " + title);
    }

    @Test public void notificationAndMediaSessionActionsControlPlayback() throws Exception {
        PlaybackService service = play(app, "Luz de Mayo", "Luz de Mayo");
        fire("Siguiente");
        app.waitFor(() -> "Mar Abierto".equals(service.title) && service.playing);
        fire("Anterior");
        app.waitFor(() -> "Luz de Mayo".equals(service.title) && service.playing);
        fire("Pausar");
        assertFalse(service.playing);
        fire("Reproducir");
        assertTrue(service.playing);
        fire("Añadir a Tus me gusta");
        app.waitFor(() -> OfflineMusic.get(app.activity).library().toString().contains(LUZ));
        // The mode action's title starts with the current mode code, and firing it moves the mode
        // from 0 to 1.
        fire("ORD · ");
        assertEquals(1, service.selectedMode());
        // The system hands media-button and controller commands to the session's callback.
        MediaSession session = ReflectionHelpers.getField(service, "session");
        // The session keeps a wrapper whose own mCallback field holds the service's callback, so
        // two reflective reads are needed.
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        callback.onCustomAction("cycle_mode", null);
        assertEquals(2, service.selectedMode());
        callback.onSkipToNext();
        app.waitFor(() -> !"Luz de Mayo".equals(service.title) && service.playing);
        callback.onPause();
        assertFalse(service.playing);
        NotificationManager manager = (NotificationManager) App.application().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's delete intent, sent as a start command, makes the service stop
        // itself.
        app.service.withIntent(shadowOf(shadowOf(manager).getNotification(34).deleteIntent).getSavedIntent()).startCommand(0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void theNextTrackIsPreloadedAndReused() {
        PlaybackService service = play(app, "Luz de Mayo", "Luz de Mayo");
        // Nine seconds into the first track, the next one has been fetched into the buffer.
        app.advance(9000);
        NextTrackBuffer<?> buffer = ReflectionHelpers.getField(service, "nextBuffer");
        app.waitFor(() -> ReflectionHelpers.<Boolean>getField(buffer, "ready"));
        assertEquals(1, requests("/api/musica/archivo/" + MAR).size());
        service.next();
        app.waitFor(() -> "Mar Abierto".equals(service.title) && service.playing);
        // There is still one request after skipping, so the preloaded bytes were used.
        assertEquals(1, requests("/api/musica/archivo/" + MAR).size());
    }

    @Test public void discoverPlaysTracksNotHeardRecently() throws Exception {
        play(app, "Luz de Mayo", "Luz de Mayo");
        app.click("Opciones de Mar Abierto");
        // Downloading Mar Abierto makes it a saved track, which the discover draw leaves out.
        app.click("Descargar canción");
        app.waitFor(() -> "Canción descargada".equals(app.toast()));
        app.advance(6000);
        app.waitFor(() -> App.backend.listens("ana").contains(LUZ));
        app.click("Buscar");
        // The search screen reloads the recent songs.
        app.waitFor(() -> app.<List<String>>client("recent").contains(LUZ));
        app.click("Descubrir");
        app.waitFor(() -> PlaybackService.live.playing && !"Luz de Mayo".equals(PlaybackService.live.title));
        // The draw is kept per account in its order, without the downloaded song: the song heard recently comes last.
        String drawn = app.activity.getSharedPreferences("discover-history", 0).getAll().values().iterator().next().toString();
        JSONArray order = new JSONArray(drawn);
        assertEquals(17, order.length());
        assertFalse(drawn.contains(MAR));
        // Seventeen tracks are drawn, and LUZ, heard recently, sits last at index 16.
        assertEquals(LUZ, order.getString(16));
    }

    @Test public void aFailingStreamIsRetriedThenReported() {
        // Every request for this file fails on the backend.
        App.backend.loseFile(LUZ);
        // The home's warm-up authorizes and keeps a grant before the song is tapped.
        app.quiet();
        int authorized = requests("/api/musica/autorizar").size();
        app.click("Luz de Mayo");
        app.waitForText("Opciones de Luz de Mayo");
        app.click("Luz de Mayo");
        app.waitFor(() -> PlaybackService.live != null && PlaybackService.live.message.startsWith("No se pudo recuperar el audio"));
        List<String> tries = requests("/api/musica/archivo/" + LUZ);
        // There are three tries, and the third adds compatible=1.
        assertEquals(3, tries.size());
        assertTrue(tries.get(2).contains(LUZ + "?compatible=1|"));
        // The kept grant serves the first try; the new session and the compatible stream authorize again.
        assertEquals(2, requests("/api/musica/autorizar").size() - authorized);
    }

    @Test public void aRevokedSessionStopsPlaybackWithTheServersMessage() {
        PlaybackService service = play(app, "Luz de Mayo", "Luz de Mayo");
        // The screen's own requests end first, so the player's check meets the revocation.
        app.quiet();
        App.backend.revokeSessions("ana");
        // 5100 ms lets the player's next session check run and meet the revoked session.
        app.advance(5100);
        app.waitFor(() -> "Tu sesión terminó. Inicia sesión de nuevo.".equals(service.message));
        assertFalse(service.playing);
        // The queue is cleared along with stopping.
        assertTrue(service.queue().isEmpty());
    }

    private static VideoView videoView(View view) {
        // Searches the view tree depth-first and returns null when no VideoView is found.
        if (view instanceof VideoView) return (VideoView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = videoView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test public void aVideoOpensItsQueueInTheVideoPlayer() {
        app.click("Buscar");
        ((EditText) app.find("¿Qué quieres escuchar?")).setText("leo mar");
        app.waitForText("Guardar o quitar de Tus me gusta: Dos Orillas (En vivo)");
        app.click("Faro (Video oficial)");
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        // The video activity is asked for the music layout through this extra.
        assertTrue(intent.getBooleanExtra("musicLayout", false));
        // Robolectric records the intent without starting it, so the activity is built from it by
        // hand.
        NativeVideoActivity player = Robolectric.buildActivity(NativeVideoActivity.class, intent).setup().get();
        VideoView view = videoView(player.getWindow().getDecorView());
        ShadowVideoView video = shadowOf(view);
        // The two-argument setVideoURI keeps the address in the view itself.
        Supplier<String> uri = () -> String.valueOf((Object) ReflectionHelpers.getField(view, "mUri"));
        String faro = "https://media.tienda.example/api/musica/archivo/d6b0be1c105ef4922b94";
        String enVivo = "https://media.tienda.example/api/musica/archivo/5f3f825e1bc7c26cca58";
        app.waitFor(() -> faro.equals(uri.get()));
        ((Button) videoText(player, "Siguiente")).performClick();
        app.waitFor(() -> enVivo.equals(uri.get()));
        ((Button) videoText(player, "Anterior")).performClick();
        app.waitFor(() -> faro.equals(uri.get()));
        ((View) videoText(player, "Dos Orillas (En vivo)").getParent().getParent()).performClick();
        app.waitFor(() -> enVivo.equals(uri.get()));
        video.getOnErrorListener().onError(null, 1, 0);
        // The first error retries the same video with compatible=1.
        app.waitFor(() -> (enVivo + "?compatible=1").equals(uri.get()));
        video.getOnErrorListener().onError(null, 1, 0);
        // A second error stops retrying and shows the message instead.
        assertTrue(videoText(player, "No se pudo reproducir este video. Puedes pasar al siguiente o intentarlo de nuevo.").isShown());
        player.finish();
    }

    private TextView videoText(NativeVideoActivity player, String text) {
        ArrayList<View> views = new ArrayList<>();
        player.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also matches partial and differently cased text, so only a view whose
        // text equals the argument exactly is returned.
        for (View view : views) if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        throw new AssertionError("No " + text);
    }
}
