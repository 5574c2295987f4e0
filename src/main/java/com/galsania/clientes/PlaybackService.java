/*
 * Runs a foreground Android service that plays a queue of audio track JSON objects and mirrors its
 * state into a MediaSession and a media notification. The static entry points store the chosen
 * tracks in static pending fields and start the service with a "load" intent; onStartCommand takes
 * that list, applies the preferred mode and calls start(). start() bumps generation, picks an
 * offline or network source on the worker thread, then builds or reuses a player on the main
 * thread; every asynchronous step compares its captured generation and drops its result once a
 * newer start or a shutdown has happened. A tick posted every second on the main handler polls the
 * player, preloads the next track, reports listens, checks offline access and syncs the
 * liked-track cache. Mode changes rebuild the queue on a one-slot worker guarded by modeRevision,
 * while separate single-thread executors handle telemetry, artwork, favorites and downloads.
 */
package com.galsania.clientes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackService extends Service {
    /**
     * Static handle to the running instance, set in onCreate and cleared at the end of onDestroy;
     * the static helpers use it to choose between forwarding to the instance and only updating the
     * preferred-mode fields.
     */
    public static volatile PlaybackService live;
    private FastAudioPlayer player;
    private MediaDataSource offlineSource;
    private MediaSession session;
    private SessionGuard sessionGuard;
    private AudioManager audio;
    private AudioFocusRequest focus;
    /**
     * Track object now loaded or playing; many checks treat null as "nothing to play" and return
     * early.
     */
    public volatile JSONObject current;
    /**
     * Play order that index points into; shuffle and mode changes reorder or replace it, and the
     * UI gets copies through queue().
     */
    private List<JSONObject> queue = new ArrayList<>();
    /**
     * Order as loaded plus any enqueued songs; turning shuffle off restores queue from it, and
     * mode rebuilds take their upcoming tracks from it.
     */
    private List<JSONObject> canonical = new ArrayList<>();
    private int index;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService telemetryWorker = Executors.newSingleThreadExecutor();
    /**
     * One thread with a waiting queue of capacity one and DiscardOldestPolicy: while one rebuild
     * runs, a newer request pushes out the waiting one, so bursts of mode taps only keep the
     * latest.
     */
    private final ExecutorService modeWorker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1),
            new ThreadPoolExecutor.DiscardOldestPolicy());
    private final ExecutorService artworkWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService favoriteWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService downloadWorker = Executors.newSingleThreadExecutor();
    /**
     * Static hand-off from the static play methods to onStartCommand, because the "load" intent
     * carries only its action; all four are read and cleared when a load is handled.
     */
    private static List<JSONObject> pending;
    private static int pendingArtistEnd;
    private static boolean pendingStrictSelection;
    private static Runnable pendingSelectionReady;
    /**
     * prepared turns true only in playerReady; recorded marks that the current listen was
     * reported; forceNetwork, retriedSession and forceCompatible are the retry stages used by
     * playbackFailed and are reset whenever a new track is chosen.
     */
    private boolean prepared, recorded, resumeFocus, forceCompatible, retriedSession, forceNetwork;
    private boolean offlinePlayback;
    private boolean closed;
    /**
     * Bumped by start, the session guard and onDestroy; callbacks capture the value they started
     * with and give up when it no longer matches, so only the latest start can touch player.
     */
    private volatile int generation;
    /**
     * Bumped by each playbackMode call and by repeat(); a queued or running rebuild whose revision
     * differs is dropped.
     */
    private volatile int modeRevision;
    /**
     * Milliseconds to seek to after a retry restarts the same track; zero means start from the
     * beginning.
     */
    private int recoveryPosition;
    private long lastOfflineCheckpoint;
    private long lastOfflineVerification;
    private long lastLikeFetch;
    /**
     * Starts at -1 so the first syncLikedCache call compares the sets unless the library revision
     * is also -1.
     */
    private long lastLikeRevision = -1L;
    private final Set<String> likedIds = new HashSet<>();
    /**
     * Concurrent sets because the main thread adds and the worker threads remove; a failed add
     * means that id is already being saved or downloaded, so duplicates are skipped.
     */
    private final Set<String> savingLikes = ConcurrentHashMap.newKeySet();
    private final Set<String> downloadingLikes = ConcurrentHashMap.newKeySet();
    private Bitmap coverArt;
    /**
     * Holds a player preloaded for the next track, keyed by track id; it is handed disposePlayer
     * to release players it drops.
     */
    private final NextTrackBuffer<FastAudioPlayer> nextBuffer =
            new NextTrackBuffer<>(this::disposePlayer);
    /**
     * Id whose preload last failed; preloadNext skips it until start resets this to empty.
     */
    private String preloadFailedId = "";
    private boolean shuffle;
    private boolean discovery;
    /**
     * 0 means no repeat, 1 repeats the list and 2 repeats the current track, as mapped in
     * selectedMode and modeLabel.
     */
    private int repeat;
    /**
     * Queue index where the artist's own results end in an artist search; next() reshuffles and
     * replays the part from here on, and zero turns this off.
     */
    private int artistEnd;
    /**
     * Mode picked while no track is playing, or remembered across loads; -1 means none, in which
     * case preferredShuffle decides.
     */
    private static int preferredMode = -1;
    private static boolean preferredShuffle;
    private static List<JSONObject> preferredRecommendations = new ArrayList<>();
    /**
     * Public volatile snapshot fields for the UI; the tick and the player callbacks refresh them
     * on the main thread.
     */
    public volatile int position, duration;
    public volatile String title = "", artist = "", message = "";
    public volatile boolean playing;
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        // ACTION_AUDIO_BECOMING_NOISY fires when output is about to move to the speaker, such as
        // when headphones are unplugged, so playback pauses instead of getting loud.
        @Override public void onReceive(Context c, Intent i) { pause(); }
    };
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            try {
                // Offline maintenance and like-cache sync run on every tick, even when nothing is
                // prepared.
                OfflineMusic.get(PlaybackService.this).maintain();
                if (syncLikedCache()) notifyState();
                // Checkpoint at most once per 60 s, measured with elapsedRealtime so wall-clock
                // changes do not affect it.
                if (SystemClock.elapsedRealtime() - lastOfflineCheckpoint > 60_000L) {
                    lastOfflineCheckpoint = SystemClock.elapsedRealtime();
                    OfflineMusic.get(PlaybackService.this).checkpoint();
                }
                // With no prepared player there is nothing to poll, so only the reschedule
                // happens.
                if (player == null || !prepared) {
                    main.postDelayed(this, 1000);
                    return;
                }
                // While an offline copy plays and the offline store asks for verification, renewal
                // is requested at most once per 15 minutes of wall-clock time, off the main
                // thread.
                if (offlinePlayback
                        && OfflineMusic.get(PlaybackService.this).needsVerification()
                        && System.currentTimeMillis() - lastOfflineVerification
                        > 15 * 60_000L) {
                    lastOfflineVerification = System.currentTimeMillis();
                    telemetryWorker.execute(() -> {
                        try {
                            OfflineMusic.get(PlaybackService.this).renew(
                                    NativeApi.customer("musica/estado", null), "");
                        } catch (Exception ignored) { }
                    });
                }
                // If offline access for this track has lapsed, the player is torn down and the
                // user is asked to go online.
                if (offlinePlayback && !OfflineMusic.get(PlaybackService.this)
                        .available(current.optString("id"))) {
                    release();
                    message = "Conéctate para renovar el acceso sin conexión.";
                    notifyState();
                    main.postDelayed(this, 1000);
                    return;
                }
                position = player.getCurrentPosition();
                duration = player.getDuration();
                playing = player.isPlaying() || player.isBuffering();
                // Preloading starts after 8 s of playback so short skips do not waste a download.
                if (playing && position >= 8000) preloadNext();
                // The listen is reported once per track after 5 s; recorded is reset in start and
                // when repeat-one loops the track.
                if (playing && position >= 5000 && !recorded) {
                    recorded = true;
                    String id = current.optString("id");
                    telemetryWorker.execute(() -> {
                        try { NativeApi.customer("musica/escuchado",
                                NativeApi.object("id", id)); } catch (Exception ignored) { }
                    });
                }
                state();
            } catch (Exception ignored) { }
            main.postDelayed(this, 1000);
        }
    };

    public static void play(Context c, List<JSONObject> tracks, String id) {
        play(c, tracks, id, null);
    }

    /**
     * ready runs on the main thread after the load starts, and only if a track became current.
     */
    public static void play(Context c, List<JSONObject> tracks, String id, Runnable ready) {
        playInternal(c, tracks, id, ready, false);
    }

    /**
     * A strict call also resets the preferred mode to normal order when the load is handled.
     */
    public static void playScoped(Context c, List<JSONObject> tracks, String id,
                                  boolean strict) {
        playInternal(c, tracks, id, null, strict);
    }

    /**
     * If several tracks share the id, the last match wins; if none match, start stays 0. The list
     * is passed to PlaybackOrder.rotate with that start index, and entries of kind "video" are
     * dropped from the result.
     */
    private static void playInternal(Context c, List<JSONObject> tracks, String id,
                                     Runnable ready, boolean strict) {
        pending = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < tracks.size(); i++)
            if (id.equals(tracks.get(i).optString("id"))) start = i;
        for (JSONObject song : PlaybackOrder.rotate(tracks, start))
            if (!"video".equals(song.optString("kind"))) pending.add(song);
        pendingArtistEnd = 0;
        pendingStrictSelection = strict;
        pendingSelectionReady = ready;
        // The service may not be running yet, so it is started in the foreground; onCreate calls
        // startForeground immediately.
        c.startForegroundService(new Intent(c, PlaybackService.class)
                .setAction("load"));
    }

    /**
     * The artist's tracks come first and are kept unfiltered; first is clamped into [0, size], so
     * 15 with 10 tracks becomes 10, which means next() never reshuffles past the end.
     */
    public static void playArtistSearch(Context c, List<JSONObject> tracks, int first) {
        pending = new ArrayList<>(tracks);
        pendingArtistEnd = Math.max(0, Math.min(first, pending.size()));
        pendingStrictSelection = false;
        pendingSelectionReady = null;
        c.startForegroundService(new Intent(c, PlaybackService.class)
                .setAction("load"));
    }

    public static void command(Context c, String action) {
        // Commands are only sent to a running service so that a notification tap cannot start a
        // fresh one.
        if (live != null) c.startService(new Intent(c, PlaybackService.class).setAction(action));
    }

    /**
     * Clears every static hand-off and preference so a later start begins from defaults.
     */
    public static void stop(Context c) {
        c.stopService(new Intent(c, PlaybackService.class));
        pending = null;
        pendingStrictSelection = false;
        pendingSelectionReady = null;
        pendingArtistEnd = 0;
        preferredMode = -1;
        preferredShuffle = false;
        preferredRecommendations = new ArrayList<>();
    }

    @Override public void onCreate() {
        super.onCreate();
        live = this;
        // Stops playback when the customer session is no longer valid.
        sessionGuard = new SessionGuard(this, reason -> {
            // generation is bumped first so worker and artwork results that are still pending see
            // a mismatch and drop themselves.
            generation++; nextBuffer.clear(); release(); queue.clear();
            canonical.clear(); pending = null; playing = false;
            message = reason; notifyState();
        });
        sessionGuard.start();
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(change -> {
                    // A duckable loss lowers the volume to 20%; any other loss pauses; regaining
                    // focus restores full volume.
                    if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        if (player != null) player.setVolume(0.2f, 0.2f);
                    } else if (change < 0) {
                        // This is computed before pause() clears playing, so only a transient loss
                        // during playback resumes later; a permanent loss never does.
                        resumeFocus = playing && change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                        pause();
                    } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                        if (player != null) player.setVolume(1f, 1f);
                        if (resumeFocus) { resumeFocus = false; resume(); }
                    }
                }, main).build();
        session = new MediaSession(this, "SampleMusic");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); } @Override public void onPause() { pause(); }
            @Override public void onSkipToNext() { next(); } @Override public void onSkipToPrevious() { previous(); }
            @Override public void onSeekTo(long ms) { seek((int) ms); }
            // Like actions carry the track id after the 10-character "save_like:" prefix, as built
            // in state().
            @Override public void onCustomAction(String action, Bundle extras) {
                if ("cycle_mode".equals(action)) cycleMode();
                else if (action.startsWith("save_like:")) saveBackgroundLike(action.substring(10));
            }
            @Override public void onStop() { stopSelf(); }
        });
        session.setActive(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("alpha_playback", "Reproducción de música",
                        NotificationManager.IMPORTANCE_LOW));
        // From API 33 a runtime receiver must declare its export state; this one only needs the
        // system broadcast.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // startForeground must follow startForegroundService quickly, so it happens before any
        // track is loaded.
        foreground();
        main.post(tick);
    }

    /**
     * Each caller passes its own request code; FLAG_IMMUTABLE keeps the intent fixed, and
     * FLAG_UPDATE_CURRENT replaces the extras of an existing match.
     */
    private PendingIntent action(String action, int code) {
        return PendingIntent.getService(this, code, new Intent(this, PlaybackService.class)
                        .setAction(action), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private int likeIcon() {
        String icon = current != null && likedIds
                .contains(current.optString("id")) ? "ic_like_saved" : "ic_like_add";
        return getResources().getIdentifier(icon, "drawable", getPackageName());
    }

    private String likeLabel() {
        return current != null && likedIds.contains(current.optString("id"))
                ? "En Tus me gusta" : "Añadir a Tus me gusta";
    }

    /**
     * The data Uri includes the track id, so every track gets its own PendingIntent even though
     * all share request code 7, and a stale notification still saves the track it showed.
     */
    private PendingIntent likeAction() {
        String id = current == null ? "" : current.optString("id");
        return PendingIntent.getService(this, 7,
                new Intent(this, PlaybackService.class).setAction("save_like")
                        .setData(Uri.parse("samplemusic://music-like/" + id))
                        .putExtra("music_id", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Built again on every notifyState; the title falls back to a fixed name and a non-empty
     * message replaces the artist line.
     */
    private Notification notification() {
        int icon = getResources().getIdentifier("alpha_notification", "drawable", getPackageName());
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, "alpha_playback")
                .setSmallIcon(icon).setLargeIcon(coverArt)
                .setContentTitle(title.isEmpty() ? "Radio Ejemplo" : title)
                .setContentText(message.isEmpty() ? artist : message)
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setDeleteIntent(action("stop", 5))
                .setOngoing(playing)
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(1, 2, 3));
        // Action order matters: indexes 1, 2 and 3 (play/pause, next, like) are the ones shown in
        // the compact view.
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                        android.R.drawable.ic_media_previous), "Anterior", action("previous", 1)).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                        playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play),
                        playing ? "Pausar" : "Reproducir", action("toggle", 2)).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                        android.R.drawable.ic_media_next), "Siguiente", action("next", 3)).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                        likeIcon()), likeLabel(), likeAction()).build());
        b.addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                        modeIcon()), modeActionLabel(), action("cycle_mode", 6)).build());
        return b.build();
    }

    /**
     * Returns true only when the set of liked ids actually changed; an unchanged library revision
     * returns at once without parsing.
     */
    private boolean syncLikedCache() {
        OfflineMusic manager = OfflineMusic.get(this);
        long revision = manager.libraryRevision();
        if (revision == lastLikeRevision) return false;
        lastLikeRevision = revision;
        JSONArray favorites = manager.library().optJSONArray("favorites");
        Set<String> latest = new HashSet<>();
        if (favorites != null)
            for (int i = 0; i < favorites.length(); i++)
                latest.add(favorites.optString(i));
        if (latest.equals(likedIds)) return false;
        likedIds.clear();
        likedIds.addAll(latest);
        return true;
    }

    /**
     * Compares the cookie captured when work was queued with the one now sent for the same host,
     * so results for a customer who has since changed or logged out are discarded.
     */
    private boolean sameCustomer(String cookie) {
        return !closed && cookie != null && Objects.equals(cookie,
                NativeApi.headers("https://pedidos.tienda.example").get("Cookie"));
    }

    /**
     * Fetches favorites at most once per 60 s; lastLikeFetch of zero means never fetched, so the
     * first call always goes through.
     */
    private void refreshBackgroundLikes() {
        syncLikedCache();
        long now = SystemClock.elapsedRealtime();
        if (lastLikeFetch > 0L && now - lastLikeFetch < 60_000L) return;
        lastLikeFetch = now;
        String cookie = NativeApi.headers("https://pedidos.tienda.example").get("Cookie");
        favoriteWorker.execute(() -> {
            try {
                // The customer is checked before the request, after the response and again on the
                // main thread, because a switch can happen at any of those points.
                if (!sameCustomer(cookie)) return;
                JSONObject response = NativeApi.customer("musica/favoritos", null);
                JSONArray ids = response.getJSONArray("ids");
                if (sameCustomer(cookie)) {
                    OfflineMusic.get(this).rememberFavorites(ids);
                    main.post(() -> {
                        if (sameCustomer(cookie)) {
                            syncLikedCache();
                            notifyState();
                        }
                    });
                }
            } catch (Exception ignored) { }
        });
    }

    /**
     * The id must be 20 lowercase hex characters, and the add fails while the same id is already
     * being saved. The target is looked up in current first, then in queue, and must be an audio
     * track.
     */
    private void saveBackgroundLike(String id) {
        if (id == null || !id.matches("[a-f0-9]{20}") || !savingLikes.add(id)) return;
        JSONObject target = null;
        if (current != null && id.equals(current.optString("id"))) target = current;
        else for (JSONObject item : queue)
            if (id.equals(item.optString("id"))) { target = item; break; }
        if (target == null || !"audio".equals(target.optString("kind"))) {
            savingLikes.remove(id); return;
        }
        String cookie = NativeApi.headers("https://pedidos.tienda.example").get("Cookie");
        JSONObject captured = target;
        favoriteWorker.execute(() -> {
            try {
                if (!sameCustomer(cookie)) return;
                JSONObject request = NativeApi.object("id", id);
                // saved=true asks the server to add the favorite; the reply's ids list replaces
                // the stored favorites.
                request.put("saved", true);
                JSONObject response = NativeApi.customer("musica/favoritos", request);
                JSONArray ids = response.getJSONArray("ids");
                if (sameCustomer(cookie)) {
                    OfflineMusic.get(this).rememberFavorites(ids);
                    main.post(() -> {
                        if (sameCustomer(cookie)) {
                            syncLikedCache();
                            notifyState();
                        }
                    });
                    // Liked tracks are also kept for offline listening.
                    if (downloadingLikes.add(id)) downloadWorker.execute(() -> {
                        try {
                            if (sameCustomer(cookie)
                                    && !OfflineMusic.get(this).saved(id))
                                OfflineMusic.get(this).download(captured, "", value -> { });
                        } catch (Exception ignored) { }
                        finally { downloadingLikes.remove(id); }
                    });
                }
            } catch (Exception ignored) { }
            finally { savingLikes.remove(id); }
        });
    }

    /**
     * duration is whatever the field holds, so it is zero until the player is prepared;
     * playerReady publishes again once duration is known.
     */
    private void publishMetadata() {
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        if (coverArt != null) metadata
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverArt)
                .putBitmap(MediaMetadata.METADATA_KEY_ART, coverArt)
                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, coverArt);
        session.setMetadata(metadata.build());
    }

    /**
     * Mode 3 gives "ic_mode_r1"; if no such drawable exists, getIdentifier returns 0 and a system
     * icon is used.
     */
    private int modeIcon() {
        String name = "ic_mode_" + modeCode(selectedMode()).toLowerCase(Locale.ROOT);
        int id = getResources().getIdentifier(name, "drawable", getPackageName());
        return id != 0 ? id : android.R.drawable.ic_menu_rotate;
    }

    private String modeActionLabel() {
        return modeCode(selectedMode()) + " · " + modeLabel() + ". Cambiar modo de reproducción";
    }

    /**
     * Steps through the five modes and wraps from 4 back to 0, passing no recommendations, so
     * discovery draws from the queue itself.
     */
    public void cycleMode() {
        if (!closed && current != null)
            configureMode((selectedMode() + 1) % 5, Collections.emptyList());
    }

    // Picks up to 40 same-section audio tracks, best matches to the seed first.
    private List<JSONObject> modeCandidates(List<JSONObject> source, JSONObject seed,
                                            boolean requireOffline,
                                            Set<String> liked) {
        // Tracks are kept in source order; later duplicates of an id are skipped, and with
        // requireOffline only tracks with an offline copy count.
        List<JSONObject> universe = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        boolean children = seed.optString("section").startsWith("infantil-");
        for (JSONObject song : source) {
            if (song == null || !"audio".equals(song.optString("kind"))
                    || (children
                            ? !song.optString("section").startsWith("infantil-")
                            : !"musica".equals(song.optString("section")))
                    || requireOffline && !OfflineMusic.get(this)
                            .available(song.optString("id"))
                    || !seen.add(song.optString("id"))) continue;
            universe.add(song);
        }
        // Scores are computed once and keyed by object identity because JSONObject does not define
        // equals; List.sort is stable, so ties keep source order.
        Map<JSONObject, Integer> scores = new IdentityHashMap<>();
        for (JSONObject song : universe)
            scores.put(song, modeScore(song, seed, liked));
        universe.sort((a, b) -> Integer.compare(
                scores.get(b), scores.get(a)));
        return new ArrayList<>(universe.subList(
                0, Math.min(40, universe.size())));
    }

    /**
     * A liked track gets 20, the same normalized artist 5 and the same genre 4, so a liked song of
     * the seed's genre by another artist scores 24; an empty seed artist or genre never matches.
     */
    private int modeScore(JSONObject song, JSONObject seed, Set<String> liked) {
        int score = 0;
        if (liked.contains(song.optString("id"))) score += 20;
        if (!seed.optString("artist").isEmpty()
                && AppRules.normal(song.optString("artist")).equals(
                        AppRules.normal(seed.optString("artist")))) score += 5;
        if (!seed.optString("genre").isEmpty()
                && AppRules.normal(song.optString("genre")).equals(
                        AppRules.normal(seed.optString("genre")))) score += 4;
        return score;
    }

    /**
     * A live track's real mode wins; otherwise the stored preference, then the shuffle flag as
     * mode 1 or 0.
     */
    public static int selectedPlaybackMode() {
        if (live != null && live.current != null) return live.selectedMode();
        if (preferredMode >= 0) return preferredMode;
        return preferredShuffle ? 1 : 0;
    }

    /**
     * The index is clamped, so 7 gives "DJ" and -2 gives "ORD".
     */
    public static String modeCode(int mode) {
        return new String[]{"ORD", "ALE", "REP", "R1", "DJ"}[Math.max(0, Math.min(4, mode))];
    }

    /**
     * Out-of-range modes are ignored; the preference is stored for the next load and applied at
     * once only when a track is current.
     */
    public static void configureMode(int mode, List<JSONObject> recommendations) {
        if (mode < 0 || mode > 4) return;
        preferredMode = mode;
        preferredRecommendations = new ArrayList<>(recommendations);
        preferredShuffle = mode == 1;
        if (live != null && live.current != null) live.playbackMode(mode, recommendations);
    }

    public String modeLabel() {
        String base = discovery ? "Recomendaciones" : shuffle ? "Aleatorio" : "Orden normal";
        return base + (repeat == 1 ? " · Repetir lista" : repeat == 2 ? " · Repetir canción" : "");
    }

    /**
     * Discovery wins over repeat, and repeat wins over shuffle, so one number can stand for the
     * combination of flags.
     */
    public int selectedMode() {
        if (discovery) return 4;
        if (repeat == 2) return 3;
        if (repeat == 1) return 2;
        return shuffle ? 1 : 0;
    }

    /**
     * Flags are set on the main thread at once so the UI shows the new mode right away; the
     * snapshots taken here let the worker avoid reading fields that are still changing.
     */
    public void playbackMode(int mode, List<JSONObject> recommendations) {
        if (mode < 0 || mode > 4 || closed || current == null) return;
        int revision = ++modeRevision;
        JSONObject playingTrack = current;
        int playingIndex = index;
        String id = playingTrack.optString("id");
        List<JSONObject> family = new ArrayList<>(canonical);
        List<JSONObject> historical = new ArrayList<>(
                queue.subList(0, Math.min(index, queue.size())));
        List<JSONObject> suggestions = new ArrayList<>(recommendations);
        preferredMode = mode;
        discovery = mode == 4;
        shuffle = mode == 1;
        preferredShuffle = mode == 1;
        // Mode 2 becomes repeat-list (1) and mode 3 becomes repeat-one (2); every other mode
        // clears repeat.
        repeat = mode == 2 ? 1 : mode == 3 ? 2 : 0;
        notifyState();
        // The new queue is built off the main thread; stale revisions are dropped.
        modeWorker.execute(() -> {
            if (closed || revision != modeRevision) return;
            // The tail keeps the playing track first, then canonical tracks not yet played or
            // already added. With history [A,B], current C and canonical [A,B,C,D,E], it becomes
            // [C,D,E].
            List<JSONObject> tail = new ArrayList<>();
            Set<String> used = new HashSet<>();
            for (JSONObject old : historical) used.add(old.optString("id"));
            tail.add(playingTrack);
            used.add(id);
            for (JSONObject source : family)
                if (used.add(source.optString("id"))) tail.add(source);
            // Discovery uses the given recommendations or, without any, the best candidates from
            // the family; candidates must be audio, in the playing track's section group and not
            // yet played.
            if (mode == 4) {
                List<JSONObject> candidates = suggestions.isEmpty()
                        ? modeCandidates(family, playingTrack, false, Collections.emptySet())
                        : suggestions;
                List<JSONObject> available = new ArrayList<>();
                Set<String> historicalIds = new HashSet<>();
                for (JSONObject old : historical) historicalIds.add(old.optString("id"));
                for (JSONObject candidate : candidates)
                    if ("audio".equals(candidate.optString("kind"))
                            && (playingTrack.optString("section").startsWith("infantil-")
                                    ? candidate.optString("section").startsWith(
                                            "infantil-")
                                    : "musica".equals(candidate.optString("section")))
                            && !historicalIds.contains(candidate.optString("id")))
                        available.add(candidate);
                tail = PlaybackOrder.mix(tail,
                        PlaybackOrder.withinSelection(
                                available, family, value -> value.optString("id")),
                        value -> value.optString("id"));
            } else if (mode == 1 && tail.size() > 2)
                Collections.shuffle(tail.subList(1, tail.size()));
            // History stays in front, so the new index equals its size and points at the playing
            // track.
            List<JSONObject> next = new ArrayList<>(historical);
            next.addAll(tail);
            main.post(() -> {
                if (closed || revision != modeRevision) return;
                // If the track moved while the worker ran, the rebuild starts again against the
                // new state with the same mode and suggestions.
                if (current == null || !id.equals(current.optString("id"))
                        || index != playingIndex) {
                    playbackMode(mode, suggestions);
                    return;
                }
                index = historical.size();
                queue = next;
                notifyState();
                preloadNext();
            });
        });
    }

    /**
     * Cycles off, list, one; bumping modeRevision drops any pending rebuild, and the queue is left
     * as it is.
     */
    public void repeat() {
        modeRevision++; discovery = false;
        repeat = (repeat + 1) % 3;
        preferredMode = selectedMode();
        notifyState();
        preloadNext();
    }
    public int repeatMode() { return repeat; }
    public boolean shuffled() { return shuffle; }

    /**
     * Leaving discovery needs a full rebuild, so that path goes through playbackMode.
     */
    public void shuffle() {
        if (discovery) { playbackMode(1, new ArrayList<>()); return; }
        preferredShuffle = shuffle = !shuffle;
        preferredMode = selectedMode();
        // Only the upcoming part is shuffled, and only when there are at least two tracks after
        // the current one.
        if (shuffle && queue.size() > index + 2)
            Collections.shuffle(queue.subList(index + 1, queue.size()));
        // Turning shuffle off restores the loaded order and moves index to the current track; if
        // the id occurs twice, the last match is used.
        if (!shuffle) {
            queue = new ArrayList<>(canonical);
            if (current != null) for (int i = 0; i < queue.size(); i++)
                if (current.optString("id").equals(queue.get(i).optString("id"))) index = i;
        }
    }

    /**
     * Without a service, only the preference flips, and preferredMode is cleared so the flip
     * decides the next load.
     */
    public static void toggleShuffle() {
        if (live != null) live.shuffle();
        else { preferredShuffle = !preferredShuffle; preferredMode = -1; }
    }

    public static boolean shuffleEnabled() {
        return live != null ? live.shuffled() : preferredShuffle;
    }

    /**
     * Non-audio items are ignored; the song is appended to both orders so it survives a shuffle
     * toggle.
     */
    public void enqueue(JSONObject song) {
        if (!"audio".equals(song.optString("kind"))) return;
        queue.add(song);
        canonical.add(song);
        notifyState();
    }

    /**
     * Non-audio items are removed before comparing, because the loaded queue never holds them.
     */
    public boolean matchesSelection(List<JSONObject> selection) {
        List<JSONObject> audio = new ArrayList<>();
        for (JSONObject song : selection)
            if ("audio".equals(song.optString("kind"))) audio.add(song);
        return PlaybackOrder.sameSelection(
                canonical, audio, value -> value.optString("id"));
    }

    /**
     * Every queue and canonical entry whose id is in fresh is replaced by the new object, keeping
     * the order.
     */
    public void catalogueChanged(Map<String, JSONObject> fresh) {
        if (closed || current == null) return;
        String oldCover = current.optString("cover");
        List<JSONObject> nextQueue = new ArrayList<>();
        List<JSONObject> nextCanonical = new ArrayList<>();
        for (JSONObject song : queue)
            nextQueue.add(fresh.containsKey(song.optString("id"))
                    ? fresh.get(song.optString("id")) : song);
        for (JSONObject song : canonical)
            nextCanonical.add(fresh.containsKey(song.optString("id"))
                    ? fresh.get(song.optString("id")) : song);
        queue = nextQueue; canonical = nextCanonical;
        // If the current track is missing from fresh, the lists are still swapped but the metadata
        // stays as it was.
        JSONObject latest = fresh.get(current.optString("id"));
        if (latest == null) return;
        current = latest;
        title = latest.optString("title");
        artist = latest.optString("artist", latest.optString("genre"));
        // Artwork is refetched only when the cover path changed; the current generation ties the
        // result to this track.
        if (!oldCover.equals(latest.optString("cover"))) {
            coverArt = null;
            loadArtwork(latest, generation);
        }
        publishMetadata(); notifyState();
    }

    public List<JSONObject> queue() { return new ArrayList<>(queue); }
    /**
     * Out-of-range indexes are ignored; choosing a track clears every retry stage and any recovery
     * seek.
     */
    public void jump(int queueIndex) {
        if (queueIndex < 0 || queueIndex >= queue.size()) return;
        index = queueIndex; forceCompatible = false; retriedSession = false; forceNetwork = false; recoveryPosition = 0; start();
    }
    private void loadArtwork(JSONObject song, int owner) {
        String cover = song.optString("cover");
        // Only cover paths of the expected form are loaded; anything else leaves the artwork
        // empty.
        if (!cover.matches("/musica/caratulas/[a-f0-9]{20}\\.(?:jpg|png)")) return;
        artworkWorker.execute(() -> {
        try {
            // The generation is checked before the fetch and again on the main thread, so a skip
            // during download drops the picture.
            if (closed || generation != owner) return;
            byte[] offline = OfflineMusic.get(this).cover(cover);
            byte[] bytes = offline != null ? offline : NativeApi.bytes(
                    "https://tienda.example" + cover, null, 2 * 1024 * 1024);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // Downsample so the longest side stays around 512 px.
            int scale = 1, size = Math.max(bounds.outWidth, bounds.outHeight);
            while (size / scale > 512) scale *= 2;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            Bitmap art = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            main.post(() -> { if (!closed && generation == owner && art != null) { coverArt = art; publishMetadata(); notifyState(); } });
        } catch (Exception ignored) { }
        });
    }

    /**
     * Notification id 34 is shared with notifyState so updates replace this one; API 29+ also
     * declares the media-playback type.
     */
    private void foreground() {
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(34, notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(34, notification());
    }
    /**
     * After onDestroy, notifications are skipped so none reappears once the service is gone.
     */
    private void notifyState() {
        if (closed) return;
        state();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(34, notification());
    }
    private void state() {
        if (session == null) return;
        PlaybackState.Builder state = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO
                        | PlaybackState.ACTION_STOP)
                .addCustomAction(new PlaybackState.CustomAction.Builder(
                        "save_like:" + (current == null ? "" : current.optString("id")),
                        likeLabel(), likeIcon()).build())
                .addCustomAction(new PlaybackState.CustomAction.Builder(
                        "cycle_mode", modeActionLabel(), modeIcon()).build());
        // Buffering also covers the time before the player is prepared; a prepared player that is
        // not playing reports paused.
        int playbackState = player != null && player.isBuffering()
                ? PlaybackState.STATE_BUFFERING
                : playing ? PlaybackState.STATE_PLAYING
                        : prepared ? PlaybackState.STATE_PAUSED
                                : PlaybackState.STATE_BUFFERING;
        // Speed 1 with an elapsedRealtime stamp lets controllers move the position forward between
        // updates.
        session.setPlaybackState(state.setState(playbackState, position,
                playing ? 1f : 0f, SystemClock.elapsedRealtime()).build());
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent from a system restart falls through as an empty action and does nothing.
        String action = intent == null ? "" : intent.getAction();
        // A load consumes every static hand-off at once so a second identical intent finds nothing
        // pending.
        if ("load".equals(action) && pending != null) {
            List<JSONObject> loaded = pending;
            Runnable ready = pendingSelectionReady;
            pendingSelectionReady = null;
            boolean strict = pendingStrictSelection;
            pendingStrictSelection = false;
            queue = loaded; artistEnd = pendingArtistEnd; pendingArtistEnd = 0;
            // Artist searches never start shuffled; otherwise the stored shuffle preference
            // applies.
            discovery = false; shuffle = artistEnd == 0 && preferredShuffle; repeat = 0; canonical = new ArrayList<>(queue);
            pending = null; index = 0; forceCompatible = false; retriedSession = false;
            forceNetwork = false; recoveryPosition = 0;
            if (strict) {
                preferredMode = 0;
                preferredShuffle = false;
                preferredRecommendations = new ArrayList<>();
                shuffle = false;
            }
            // current is set early because playbackMode returns without it; the rebuild then runs
            // in the background while start plays queue[0] at index 0.
            if (artistEnd == 0 && preferredMode >= 0 && !queue.isEmpty()) {
                current = queue.get(0);
                playbackMode(preferredMode, preferredRecommendations);
            }
            else if (shuffle && queue.size() > 2)
                Collections.shuffle(queue.subList(1, queue.size()));
            start();
            if (ready != null && current != null && !queue.isEmpty()) ready.run();
        } else if ("toggle".equals(action)) { if (playing) pause(); else resume(); }
        else if ("cycle_mode".equals(action)) cycleMode();
        else if ("save_like".equals(action)) saveBackgroundLike(
                intent.getStringExtra("music_id"));
        else if ("pause".equals(action)) pause();
        else if ("next".equals(action)) next();
        else if ("previous".equals(action)) previous();
        else if ("stop".equals(action) || "load".equals(action)) { stopSelf(); return START_NOT_STICKY; }
        return START_NOT_STICKY;
    }

    /**
     * Clears every playback field before releasing, so any reader sees a stopped state.
     */
    private void release() {
        prepared = false; playing = false; position = 0; duration = 0;
        if (player != null) { 
            try { player.reset(); player.release(); } 
            catch (Exception ignored) { } 
            player = null;
        }
        if (offlineSource != null) { try { offlineSource.close(); } catch (Exception ignored) { } offlineSource = null; }
        offlinePlayback = false;
    }

    private void disposePlayer(FastAudioPlayer value) {
        if (value == null) return;
        try { value.reset(); value.release(); } catch (Exception ignored) { }
    }

    /**
     * Only network playback with a prepared, playing player that allows it preloads; in every
     * other case the buffer is emptied.
     */
    private void preloadNext() {
        if (closed || !playing || !prepared || offlinePlayback || player == null
                || !player.canPreloadNext()) { nextBuffer.clear(); return; }
        // A negative result means no next track under the current repeat setting.
        int target = NextTrackBuffer.nextIndex(index, queue.size(), repeat);
        if (target < 0) { nextBuffer.clear(); return; }
        JSONObject next = queue.get(target);
        String id = next.optString("id");
        boolean children = current.optString("section").startsWith("infantil-");
        // Offline tracks are skipped because they play from local storage; tracks outside the
        // current section group are skipped too.
        if (!id.matches("[a-f0-9]{20}") || !"audio".equals(next.optString("kind"))
                || (children ? !next.optString("section").startsWith("infantil-")
                : !"musica".equals(next.optString("section")))
                || OfflineMusic.get(this).available(id)) {
            nextBuffer.clear(); return;
        }
        if (nextBuffer.contains(id) || id.equals(preloadFailedId)) return;
        FastAudioPlayer candidate = new FastAudioPlayer();
        // The token marks this attempt, so late callbacks from a dropped candidate do not change
        // the buffer.
        int token = nextBuffer.begin(id, candidate);
        try {
            candidate.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            candidate.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            candidate.setOnPreparedListener(value -> nextBuffer.markReady(token));
            candidate.setOnErrorListener((value, error, extra) -> {
                if (nextBuffer.current(token)) { preloadFailedId = id; nextBuffer.clear(); }
                return true;
            });
            String url = "https://media.tienda.example/api/musica/archivo/" + id;
            candidate.setDataSource(this, Uri.parse(url), NativeApi.headers(url));
            candidate.prepareAsync();
        } catch (Exception error) {
            if (nextBuffer.current(token)) { preloadFailedId = id; nextBuffer.clear(); }
        }
    }

    /**
     * Failures from an older generation are ignored; a prepared player's position is saved so the
     * retry resumes near the same point.
     */
    private void playbackFailed(int expectedGeneration, boolean offline) {
        if (closed || expectedGeneration != generation) return;
        nextBuffer.clear();
        if (player != null && prepared) {
            try { recoveryPosition = Math.max(position, player.getCurrentPosition()); }
            catch (Exception ignored) { }
        }
        // Retry order: network instead of offline copy, new session, then compatible stream.
        if (offline && !forceNetwork) {
            forceNetwork = true;
            start();
        }
        else if (!offline && !retriedSession) {
            retriedSession = true;
            start();
        }
        else if (!offline && !forceCompatible) {
            forceCompatible = true;
            start();
        }
        else {
            release();
            message = "No se pudo recuperar el audio. Comprueba tu conexión o elige otro título.";
            notifyState();
        }
    }

    /**
     * Callbacks for an older generation or a released player are ignored.
     */
    private void playerReady(int expectedGeneration) {
        if (closed || expectedGeneration != generation || player == null) return;
        prepared = true;
        duration = player.getDuration();
        // The saved position is applied unless it lies at or beyond a known duration; an unknown
        // duration (0 or less) still seeks.
        if (recoveryPosition > 0 && (duration <= 0 || recoveryPosition < duration)) {
            player.seekTo(recoveryPosition);
            position = recoveryPosition;
        }
        recoveryPosition = 0;
        message = "";
        publishMetadata();
        resume();
    }

    /**
     * An index outside the queue stops the service; a new generation invalidates any earlier start
     * still in flight.
     */
    private void start() {
        if (index < 0 || index >= queue.size()) { stopSelf(); return; }
        int owner = ++generation;
        preloadFailedId = "";
        JSONObject song = queue.get(index);
        // Retry stages are captured here because the fields may change before the worker runs.
        boolean compatible = forceCompatible, renewSession = retriedSession;
        // A preloaded player is used only for the normal stream; the compatible stream always
        // needs a fresh one.
        FastAudioPlayer preloaded = compatible ? null : nextBuffer.take(song.optString("id"));
        nextBuffer.clear();
        release();
        current = song; title = song.optString("title");
        artist = song.optString("artist", song.optString("genre"));
        recorded = false; message = "Preparando reproducción…";
        coverArt = null; publishMetadata(); loadArtwork(song, owner);
        refreshBackgroundLikes();
        foreground();
        worker.execute(() -> {
            try {
                // Disposal is posted to the main thread, where players are created and released.
                if (generation != owner) { main.post(() -> disposePlayer(preloaded)); return; }
                boolean offline = !forceNetwork && OfflineMusic.get(this)
                        .available(song.getString("id"));
                MediaDataSource local = offline ? OfflineMusic.get(this)
                        .open(song.getString("id")) : null;
                String query = compatible ? "?compatible=1" : "";
                // A compatible request or a renewed session prepares the track again; otherwise
                // authorization is requested only if missing. Both stop early once this start is
                // superseded.
                if (!offline && (compatible || renewSession)) {
                    NativeApi.prepareMusic(song.getString("id"), compatible,
                            () -> !closed && generation == owner);
                } else if (!offline) NativeApi.authorizeMusicIfMissing(
                        song.getString("id"), () -> !closed && generation == owner);
                String url = "https://media.tienda.example/api/musica/archivo/"
                        + song.getString("id") + query;
                main.post(() -> {
                    // A superseded start releases what it opened, including the local data source.
                    if (closed || generation != owner) {
                        disposePlayer(preloaded);
                        if (local != null) try { local.close(); } catch (Exception ignored) { }
                        return;
                    }
                    try {
                        offlineSource = local; offlinePlayback = offline;
                        // A preloaded player is only reused for network playback.
                        boolean reuse = !offline && preloaded != null;
                        if (!reuse) disposePlayer(preloaded);
                        player = reuse ? preloaded : new FastAudioPlayer();
                        if (!reuse) {
                            player.setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build());
                            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                            if (offline) player.setDataSource(local);
                            else player.setDataSource(this, Uri.parse(url),
                                    NativeApi.headers(url));
                        }
                        player.setOnPreparedListener(value -> playerReady(owner));
                        // Repeat-one loops by seeking to zero and clears recorded so the loop is
                        // reported again; otherwise it advances.
                        player.setOnCompletionListener(value -> { if (owner != generation) return; if (repeat == 2) { recorded = false; seek(0); resume(); } else next(); });
                        // The offlinePlayback field is read when the error arrives, so the retry
                        // stage matches the source actually in use.
                        player.setOnErrorListener((value, error, extra) -> { playbackFailed(owner, offlinePlayback); return true; });
                        // A reused preloaded player is already prepared, so prepareAsync is not
                        // called again.
                        if (reuse) playerReady(owner); else player.prepareAsync();
                    } catch (Exception error) { playbackFailed(owner, offline); }
                });
            } catch (Exception error) { main.post(() -> { disposePlayer(preloaded); if (owner == generation) { message = SiteRules.safeMessage(error.getMessage()); playing = false; notifyState(); } }); }
        });
    }
    /**
     * Resuming first rechecks offline access; a track without a prepared player is loaded from
     * scratch.
     */
    public void resume() { if (closed) return; if (offlinePlayback && current != null
            && !OfflineMusic.get(this).available(current.optString("id"))) {
        release(); message = "Conéctate para renovar el acceso sin conexión.";
        notifyState(); return; }
        if (player == null || !prepared) { if (current != null) start(); return; }
        // Playback starts only with granted focus; a refusal shows a message and leaves the player
        // paused.
        if (audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            try {
                player.start(); playing = true; message = ""; notifyState(); preloadNext();
            } catch (Exception ignored) { }
        } else { message = "Otra aplicación está usando el audio."; notifyState(); }
    }
    /**
     * Pausing drops the preloaded player, which is only kept while playing.
     */
    public void pause() { if (closed) return; nextBuffer.clear(); if (player != null && prepared) try { player.pause(); } catch (Exception ignored) {} playing = false; notifyState(); }
    /**
     * The player seek is clamped to [0, duration]; unprepared players ignore it.
     */
    public void seek(int value) { if (player != null && prepared) try { player.seekTo(Math.max(0, Math.min(value, duration))); position = value; state(); } catch (Exception ignored) {} }
    /**
     * Order of cases: next track, then a reshuffled replay of the part after the artist's results,
     * then repeat-list wrap, else pause. With 10 tracks, artistEnd 4 and index 9, tracks 4–9 are
     * reshuffled and index becomes 4.
     */
    public void next() {
        if (index + 1 < queue.size()) { index++; }
        else if (artistEnd > 0 && queue.size() > artistEnd) {
            Collections.shuffle(queue.subList(artistEnd, queue.size()));
            index = artistEnd;
        }
        else if (repeat == 1) index = 0;
        else { pause(); return; }
        forceCompatible = false; retriedSession = false; forceNetwork = false; recoveryPosition = 0; start();
    }
    /**
     * After 3 s, previous restarts the track; earlier it steps back, and at the first track it
     * restarts.
     */
    public void previous() { if (position > 3000) seek(0); else if (index > 0) { index--; forceCompatible = false; retriedSession = false; forceNetwork = false; recoveryPosition = 0; start(); } else seek(0); }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        // closed is set first so async steps and notifyState stop acting, and bumping generation
        // voids any start in flight.
        closed = true;
        if (sessionGuard != null) sessionGuard.close();
        generation++;
        main.removeCallbacks(tick);
        nextBuffer.clear();
        release();
        // shutdownNow interrupts running workers and drops queued tasks.
        worker.shutdownNow();
        telemetryWorker.shutdownNow();
        artworkWorker.shutdownNow();
        modeWorker.shutdownNow();
        favoriteWorker.shutdownNow();
        downloadWorker.shutdownNow();
        coverArt = null;
        audio.abandonAudioFocusRequest(focus);
        try { unregisterReceiver(noisy); } catch (Exception ignored) { }
        session.setActive(false);
        session.release();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // live is cleared last so the static helpers forward to this instance until teardown is
        // done.
        live = null;
        super.onDestroy();
    }
}
