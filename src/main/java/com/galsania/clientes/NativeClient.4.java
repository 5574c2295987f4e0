package com.galsania.clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native screen controller for the music modules; UI fields are touched only on the main thread,
 * and worker results are posted back through main.
 */
public final class NativeClient {
    private LinearLayout body;
    /**
     * Volatile because worker threads read it as the cancel signal passed to
     * NativeApi.authorizeMusicIfMissing.
     */
    private volatile boolean closed;
    /**
     * Raised on every Discover tap, so only the newest request may apply its result; older ones
     * are dropped in the main-thread callbacks.
     */
    private int discoverRequest;
    private GridView grid;
    private long lastMusicSessionWarm;
    private LinearLayout mini;
    private ImageView miniArt;
    private ProgressBar miniProgress;
    private Button miniRepeat;
    private MusicLibraryView.IconAction miniSave;
    private Button miniShuffle;
    private TextView miniSubtitle;
    private TextView miniTitle;
    private Button miniToggle;
    private MusicLibraryView.Entry musicCollection;
    private JSONArray musicData;
    private MusicLibraryView musicScreen;
    private boolean musicSearchActive;
    private boolean musicSessionWarming;
    private boolean offlineMode;
    /**
     * Callbacks capture this value before going async and drop their result if it changed
     * meanwhile.
     */
    private volatile int screenVersion;
    private EditText searchInput;
    private boolean signed;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Three threads, so a catalog load, a discover draw and a session warm-up can run at once;
     * each result is checked again on the main thread.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    private String route = "home";
    private String name = "";
    private String module = "musica";
    private String musicKind = "audio";
    private String musicMode = "Todo";
    private JSONArray playlists = new JSONArray();
    private final Set<String> favorites = new HashSet<>();
    private List<String> recent = new ArrayList<>();
    private List<String> recommended = new ArrayList<>();
    private JSONObject musicState = new JSONObject();
    private final List<JSONObject> visible = new ArrayList<>();
    private String musicLibraryFilter = "Todo";
    private String miniArtwork = "";
    private boolean foregroundUi = true;
    private List<String> discoverIds = new ArrayList<>();
    private final Activity activity;
    private OfflineMusic offline;
    private final LinearLayout root;

    private void browseMusic() {
        Runnable done;
        if ("infantil".equals(module)) {
            browserBase("Buscar en Infantil", "Buscar canciones, cuentos o videos infantiles");
            chips(new String[]{"Música infantil", "Videos infantiles"},
                    "video".equals(musicKind) ? "Videos infantiles" : "Música infantil",
                    label -> {
                        // Chip labels map to a kind by prefix: "Videos…" selects video, anything
                        // else audio.
                        musicKind = label.startsWith("Videos") ? "video" : "audio";
                        filter();
                    });
            grid();
            done = this::filter;
        } else {
            browserBase("Descubrir".equals(musicMode) ? "Descubrir" : "Buscar",
                    "¿Qué quieres escuchar?");
            LinearLayout row = row();
            row.setPadding(dp(16), dp(4), dp(16), dp(10));
            row.addView(button("Artistas", false, this::pickArtist));
            row.addView(button("Álbumes", false, this::pickAlbum));
            row.addView(button("Géneros", false, () -> pickGenre(true)));
            row.addView(button("Descubrir", true, this::discoverMusic));
            for (int i = 0; i < row.getChildCount(); i++) {
                final Button b = (Button) row.getChildAt(i);
                b.setTextSize(12);
                b.setPadding(dp(5), 0, dp(5), 0);
                b.setMinWidth(0);
                // Zero width with weight 1 splits the row evenly among the four buttons.
                b.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1));
            }
            body.addView(row);
            grid();
            done = this::filter;
        }
        // filter runs only after data is available, and may run again when the network refresh
        // lands.
        loadMusicData(done);
    }

    private List<JSONObject> moduleTracks() {
        List<JSONObject> out = new ArrayList<>();
        // With no data loaded yet the result is an empty list.
        if (musicData != null) for (int i = 0; i < musicData.length(); i++) {
            JSONObject item = musicData.optJSONObject(i);
            if (item != null && AppRules.module(item.optString("section"), module)) out.add(item);
        }
        return out;
    }

    private void discoverMusic() {
        if (!"musica".equals(module)) return;
        if (!musicState.optBoolean("active")) {
            requestMusic();
            return;
        }
        // Everything the worker needs is captured here on the main thread, so it never reads
        // fields that later callbacks replace.
        final int generation = ++discoverRequest;
        final int version = screenVersion;
        final List<String> avoid = new ArrayList<>(recent);
        // subList is only a view; copying it keeps at most the first 120 ids even if discoverIds
        // is replaced while the draw runs.
        final List<String> history = new ArrayList<>(discoverIds.subList(0,
                Math.min(120, discoverIds.size())));
        final JSONObject state = musicState.optJSONObject("offline");
        final String profile = state == null ? "" : state.optString("account");
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences discoveries = activity.getSharedPreferences("discover-history", 0);
        toast("Buscando música nueva…");
        worker.execute(() -> {
            try {
                boolean offlineOnly = offlineMode;
                JSONArray catalog = offlineOnly ? offline.tracks() : NativeApi.music();
                final Set<String> saved = new HashSet<>();
                JSONArray stored = offline.tracks();
                for (int i = 0; i < stored.length(); i++) {
                    JSONObject item = stored.optJSONObject(i);
                    if (item != null) saved.add(item.optString("id"));
                }
                List<String> profileHistory = new ArrayList<>(history);
                try {
                    // Only a 64-character lowercase hex account key is used as a preference key;
                    // any other profile falls back to the in-memory history. A corrupt stored
                    // value is ignored and leaves that fallback in place.
                    if (profile.matches("[a-f0-9]{64}")) {
                        JSONArray storedHistory = new JSONArray(discoveries.getString(profile, "[]"));
                        profileHistory.clear();
                        // Stored history is read back with the same 120-id cap used for the
                        // in-memory copy.
                        for (int i = 0; i < Math.min(120, storedHistory.length()); i++)
                            profileHistory.add(storedHistory.optString(i));
                    }
                } catch (Exception ignored) {}
                List<JSONObject> candidates = new ArrayList<>();
                for (int i = 0; i < catalog.length(); i++) {
                    JSONObject item = catalog.optJSONObject(i);
                    // Tracks without an "available" flag count as available.
                    if (item != null && "audio".equals(item.optString("kind"))
                            && "musica".equals(item.optString("section"))
                            && item.optBoolean("available", true)) candidates.add(item);
                }
                List<JSONObject> pool = offlineOnly
                        ? DiscoverOrder.notDownloaded(candidates, saved, track -> track.optString("id"))
                        : candidates;
                List<JSONObject> selected = DiscoverOrder.draw(pool, avoid, profileHistory,
                        track -> track.optString("id"));
                List<String> nextHistory = DiscoverOrder.history(selected, profileHistory,
                        track -> track.optString("id"));
                main.post(() -> {
                    // Dropped if the client closed, signed out, changed screen, started a newer
                    // Discover or left the music module.
                    if (closed || !signed || version != screenVersion || generation != discoverRequest
                            || !"musica".equals(module)) return;
                    musicData = catalog;
                    offlineMode = false;
                    // An empty draw still keeps the fetched catalog but writes no history, so
                    // nothing is recorded for a draw that played nothing.
                    if (selected.isEmpty()) {
                        toast("No hay canciones nuevas fuera de tus descargas. Puedes seguir escuchando tu biblioteca.");
                        return;
                    }
                    if (profile.matches("[a-f0-9]{64}")) discoveries.edit().putString(profile,
                            new JSONArray(nextHistory).toString()).apply();
                    discoverIds = new ArrayList<>();
                    for (JSONObject item : selected) discoverIds.add(item.optString("id"));
                    PlaybackService.configureMode(4, Collections.emptyList());
                    PlaybackService.play(activity, selected, selected.get(0).optString("id"),
                            () -> {
                                // Also requires foregroundUi, so playback can start while the app
                                // is in the background without opening the player dialog.
                                if (closed || !signed || !foregroundUi || version != screenVersion
                                        || generation != discoverRequest || !"musica".equals(module)) return;
                                updateMini();
                                playerDialog();
                            });
                });
            } catch (Exception ignored) {
                // Any failure, offline or online, ends here and is reported only if this request
                // is still the current one.
                main.post(() -> {
                    if (closed || !signed || version != screenVersion || generation != discoverRequest) return;
                    toast("Descubrir necesita conexión para buscar música nueva. Tus descargas siguen disponibles en Tu biblioteca.");
                });
            }
        });
    }

    private void warmMusicSession() {
        if (closed || offlineMode || !signed || !musicState.optBoolean("active")
                || musicSessionWarming || musicData == null) return;
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so wall-clock changes cannot bypass the 60-second
        // throttle; the first call (stamp 0) always passes.
        if (lastMusicSessionWarm > 0 && now - lastMusicSessionWarm < 60_000) return;
        // Warms the session with the first audio track of the current module; with none there is
        // nothing to authorize.
        String trackId = null;
        for (int i = 0; i < musicData.length(); i++) {
            JSONObject item = musicData.optJSONObject(i);
            if (item != null && "audio".equals(item.optString("kind"))
                    && AppRules.module(item.optString("section"), module)) {
                trackId = item.optString("id");
                break;
            }
        }
        if (trackId == null) return;
        // Flag and timestamp are set before the worker starts, so repeated calls within the
        // throttle window do nothing.
        musicSessionWarming = true;
        lastMusicSessionWarm = now;
        String requestedTrack = trackId;
        worker.execute(() -> {
            try {
                NativeApi.authorizeMusicIfMissing(requestedTrack, () -> !closed);
            } catch (Exception ignored) {
            } finally {
                // Cleared in finally and on the main thread, so even a failed warm-up frees the
                // next one and the flag is only ever written on one thread.
                main.post(() -> musicSessionWarming = false);
            }
        });
    }

    /**
     * Runs after either once or twice: once immediately from the offline or saved copy, and again
     * when the network result arrives. Callers must rebuild their views idempotently.
     */
    private void loadMusicData(Runnable after) {
        if (offlineMode) {
            musicData = offline.tracks();
            restoreMusicLibrary();
            after.run();
            return;
        }
        final int version = screenVersion;
        boolean shownCached = false;
        try {
            final JSONObject cached = offline.sessionProfile();
            final JSONArray cachedTracks = offline.tracks();
            // A missing "plan" throws and is ignored, so the saved copy is only shown for an
            // active plan with at least one track.
            if (musicData == null && cached.getJSONObject("plan").optBoolean("active")
                    && cachedTracks.length() > 0) {
                musicData = cachedTracks;
                restoreMusicLibrary();
                after.run();
                shownCached = true;
            }
        } catch (Exception ignored) {}
        // The catalog is fetched when nothing is loaded yet or only the saved copy was shown.
        final boolean catalogMissing = musicData == null || shownCached;
        worker.execute(() -> {
            try {
                    final JSONObject data = new JSONObject();
                    if (catalogMissing) data.put("catalog", NativeApi.music());
                    data.put("favorites", NativeApi.customer("musica/favoritos", null));
                    data.put("recent", NativeApi.customer("musica/recientes", null));
                    data.put("recommended", NativeApi.customer(
                            "musica/recomendaciones?modulo=" + module, null));
                    data.put("plan", NativeApi.customer("musica/estado", null));
                    data.put("lists", NativeApi.customer("musica/listas", null));
                    main.post(() -> {
                        if (closed || version != screenVersion || !signed) return;
                        // The catalog is replaced only when it was requested; favorites, recent,
                        // recommendations, plan and playlists are always refreshed.
                        if (data.has("catalog")) musicData = data.optJSONArray("catalog");
                        favorites.clear();
                        JSONArray saved = data.optJSONObject("favorites").optJSONArray("ids");
                        for (int i = 0; i < saved.length(); i++) favorites.add(saved.optString(i));
                        recent = ids(data.optJSONObject("recent").optJSONArray("items"));
                        recommended = rotateRecommendations(ids(
                                data.optJSONObject("recommended").optJSONArray("items")));
                        musicState = data.optJSONObject("plan");
                        cachePlan(musicState, name);
                        playlists = data.optJSONObject("lists").optJSONArray("lists");
                        saveMusicLibrary();
                        warmMusicSession();
                        syncSavedDownloads();
                        after.run();
                        // Posted rather than called, so the welcome runs after the screen built by
                        // after.
                        main.post(NativeClient.this::musicWelcome);
                    });
            } catch (Exception exception) {
                main.post(() -> {
                    if (closed || version != screenVersion || !signed) return;
                    if (exception instanceof NativeApi.Failure
                            && ((NativeApi.Failure) exception).sessionInvalid) {
                        PlaybackService.stop(activity);
                        offline.forget();
                        showAuth(false);
                        return;
                    }

                    // Sin conexión se usa la copia guardada del perfil; si no existe, se ofrece reintentar.
                    try {
                        JSONObject cached = offline.sessionProfile();
                        offlineMode = true;
                        // Throws when no plan was saved, which sends the user to the retry screen
                        // instead of offline mode.
                        musicState = cached.getJSONObject("plan");
                        musicData = offline.tracks();
                        restoreMusicLibrary();
                        after.run();
                    } catch (Exception ignored) {
                        body.removeAllViews();
                        add(body, text("No se pudo conectar al servidor. Tus descargas guardadas no se han eliminado.",
                                15, -4797509), 16);
                        add(body, button("Reintentar", true,
                                () -> route(route)), 12);
                    }
                });
            }
        });
    }

    private void showMusicHome() {
        final int version = screenVersion;
        module = "musica";
        TextView loading = text("Preparando tu música…", 16, -5000269);
        loading.setPadding(dp(20), dp(24), dp(20), dp(24));
        body.addView(loading);
        loadMusicData(() -> {
            // Route is checked too, because the user may have moved to another screen sharing the
            // same load.
            if (closed || version != screenVersion || !"music-home".equals(route)) return;
            body.removeAllViews();
            musicScreen = new MusicLibraryView(activity, musicActions, moduleTracks(), playlists, name);
            body.addView(musicScreen.home(recent, recommended, () -> route("account")),
                    new LinearLayout.LayoutParams(-1, -1));
        });
    }

    private void showMusicLibrary() {
        TextView loading = text("Cargando tu biblioteca…", 15, -5592406);
        loading.setPadding(dp(20), dp(30), dp(20), dp(10));
        body.addView(loading);
        loadMusicData(() -> {
            body.removeAllViews();
            musicScreen = new MusicLibraryView(activity, musicActions, moduleTracks(), playlists, name);
            View library = "infantil".equals(module)
                    ? musicScreen.children()
                    : musicScreen.library(musicLibraryFilter);
            body.addView(library, new LinearLayout.LayoutParams(-1, -1));
        });
    }

    private void showMusicCollection() {
        musicScreen = new MusicLibraryView(activity, musicActions, moduleTracks(), playlists, name);
        body.addView(musicScreen.collection(musicCollection),
                new LinearLayout.LayoutParams(-1, -1));
    }

    private void openMusicSearch() {
        musicMode = "Todo";
        musicSearchActive = true;
        musicCollection = null;
        route("music");
        // Focus is requested after routing; when no search field exists, the keyboard is not
        // shown.
        if (searchInput != null) {
            searchInput.requestFocus();
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void saveMusicCollection(String title, List<JSONObject> tracks) {
        // Empty collections and offline mode are rejected before any network call.
        if (tracks.isEmpty()) { toast("Todavía no hay canciones en esta colección."); return; }
        if (offlineMode) { toast("Conéctate para guardar una playlist."); return; }
        task(() -> {
            JSONArray existing = NativeApi.customer("musica/listas", null).optJSONArray("lists");
            String destination = "";
            // Name match is exact; with duplicate names the last matching playlist receives the
            // tracks.
            for (int i = 0; i < existing.length(); i++)
                if (title.equals(existing.optJSONObject(i).optString("name")))
                    destination = existing.optJSONObject(i).optString("id");
            if (destination.isEmpty()) {
                JSONObject create = NativeApi.object("action", "create");
                // Names are cut to 80 characters, e.g. a 100-character title is stored as its
                // first 80, and the new list is then found by that shortened name.
                create.put("name", title.substring(0, Math.min(80, title.length())));
                JSONArray lists = NativeApi.customer("musica/listas", create).getJSONArray("lists");
                for (int i = 0; i < lists.length(); i++)
                    if (create.getString("name").equals(lists.getJSONObject(i).optString("name")))
                        destination = lists.getJSONObject(i).getString("id");
            }
            JSONObject add = NativeApi.object("action", "add");
            add.put("id", destination);
            JSONArray ids = new JSONArray();
            for (JSONObject track : tracks) ids.put(track.optString("id"));
            add.put("ids", ids);
            return NativeApi.customer("musica/listas", add);
        }, result -> {
            // The add response carries the full playlist set, which replaces the local copy before
            // the downloads sync.
            playlists = result.optJSONArray("lists");
            saveMusicLibrary();
            syncSavedDownloads();
            toast("Guardado en tus playlists · descargando canciones");
        });
    }

    private void shareMusic(String title, String query) {
        // With no album the title is sent as a search; otherwise the album is linked. Uri.encode
        // percent-encodes both.
        String link = "https://music-app.example/musica/?modulo=" + module
                + (query.isEmpty() ? "&buscar=" + Uri.encode(title) : "&album=" + Uri.encode(query));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title + " · Music App\n" + link);
        activity.startActivity(Intent.createChooser(intent, "Compartir"));
    }

    private void musicOptions(JSONObject track, List<JSONObject> queue) {
        final String id = track.optString("id");
        new AlertDialog.Builder(activity).setTitle(track.optString("title"))
                .setItems(new String[]{favorites.contains(id) ? "Quitar de Tus me gusta"
                        : "Añadir a Tus me gusta",
                        "Añadir a una playlist", "Añadir a la cola",
                        offline.saved(id) ? "Gestionar descarga" : "Descargar canción", "Compartir"},
                        (dialog, option) -> {
                    // Option indices follow the order of the item array above; index 4, Share,
                    // falls through to the last line.
                    if (option == 0) { favorite(track); return; }
                    if (option == 1) { addToPlaylist(track); return; }
                    if (option == 2) {
                        PlaybackService service = PlaybackService.live;
                        // A running service gets the track appended; otherwise the given queue
                        // becomes the visible list and playback starts from this track.
                        if (service != null) { service.enqueue(track); toast("Añadida a la cola"); }
                        else { visible.clear(); visible.addAll(queue); playMusic(track); }
                        return;
                    }
                    if (option == 3) {
                        // Already saved tracks open download management; others are queued for
                        // download.
                        if (offline.saved(id)) downloadTrack(track);
                        else enqueueMusicDownload(track, false);
                        return;
                    }
                    shareMusic(track.optString("title"), track.optString("album"));
                }).show();
    }

    private void buildMusicMini() {
        mini = column(); mini.setBackground(background(-13292761, 0, 9));
        mini.setPadding(dp(7), dp(6), dp(7), dp(3));
        LinearLayout row = row();
        miniArt = new ImageView(activity); miniArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        miniArt.setBackground(background(-13348802, 0, 5)); miniArt.setClipToOutline(true);
        row.addView(miniArt, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout meta = column(); meta.setPadding(dp(10), 0, dp(5), 0);
        miniTitle = title("", 14); miniTitle.setSingleLine(true); miniTitle.setEllipsize(TextUtils.TruncateAt.END);
        miniSubtitle = text("", 12, -3751747); miniSubtitle.setSingleLine(true);
        miniSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(miniTitle); meta.addView(miniSubtitle);
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        miniSave = new MusicLibraryView.IconAction(activity, "plus");
        miniSave.setContentDescription("Añadir a Tus me gusta y descargar");
        miniSave.setOnClickListener(v -> {
            PlaybackService playing = PlaybackService.live;
            // Does nothing when no track is playing.
            if (playing != null && playing.current != null) favorite(playing.current);
        });
        row.addView(miniSave, new LinearLayout.LayoutParams(dp(44), dp(44)));
        miniToggle = button("▶", false, () -> PlaybackService.command(activity, "toggle"));
        miniToggle.setTextColor(Color.WHITE); miniToggle.setTextSize(25);
        miniToggle.setPadding(0, 0, 0, 0); miniToggle.setBackgroundColor(Color.TRANSPARENT);
        row.addView(miniToggle, new LinearLayout.LayoutParams(dp(44), dp(44)));
        miniShuffle = null; miniRepeat = null;
        meta.setOnClickListener(v -> playerDialog()); miniArt.setOnClickListener(v -> playerDialog());
        mini.setOnClickListener(v -> playerDialog());
        mini.addView(row);
        miniProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        miniProgress.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        miniProgress.setProgressBackgroundTintList(ColorStateList.valueOf(-9675177));
        mini.addView(miniProgress, new LinearLayout.LayoutParams(-1, dp(2)));
        LinearLayout.LayoutParams miniParams = new LinearLayout.LayoutParams(-1, -2);
        miniParams.setMargins(dp(8), dp(4), dp(8), dp(3));
        root.addView(mini, miniParams);
        // The views are new, so the remembered artwork is cleared before the first update.
        miniArtwork = ""; updateMini();
    }

    private void buildMusicNavigation() {
        LinearLayout nav;
        if ("infantil".equals(module)) {
            nav = row(); nav.setPadding(dp(12), dp(8), dp(12), dp(10));
            nav.setBackgroundColor(-15327702);
            for (int item = 0; item < 3; item++) {
                String label = new String[]{"Infantil", "Buscar", "Música"}[item];
                // The Infantil tab is marked while browsing and the Search tab while searching,
                // never both.
                boolean selected = item == 0 && !musicSearchActive
                        || item == 1 && musicSearchActive;
                int target = item;
                Button button = button(label, selected, () -> {
                    if (target == 0) route("music-home");
                    else if (target == 1) openMusicSearch();
                    else { module = "musica"; route("music-home"); }
                });
                button.setTextSize(13);
                nav.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1));
            }
        } else {
            nav = row(); nav.setPadding(dp(4), dp(6), dp(4), dp(8));
            nav.setBackgroundColor(-15724528);
            String[] icons = {"home", "search", "library", "plus"};
            String[] labels = {"Inicio", "Buscar", "Tu biblioteca", "Crear"};
            for (int item = 0; item < 4; item++) {
                LinearLayout column = column(); column.setGravity(Gravity.CENTER);
                MusicLibraryView.IconAction icon = new MusicLibraryView.IconAction(activity, icons[item]);
                // Home and Library highlight by current route, Search by the search flag.
                icon.color = item == 0 && "music-home".equals(route)
                        || item == 2 && "music-library".equals(route)
                        || item == 1 && musicSearchActive ? -10429563 : -5851222;
                column.addView(icon, new LinearLayout.LayoutParams(dp(30), dp(30)));
                TextView caption = text(labels[item], 10, icon.color);
                caption.setGravity(Gravity.CENTER); column.addView(caption);
                int target = item;
                Runnable action = () -> {
                    if (target == 0) route("music-home");
                    else if (target == 1) openMusicSearch();
                    else if (target == 2) route("music-library");
                    else createPlaylist(null);
                };
                icon.setOnClickListener(v -> action.run()); column.setOnClickListener(v -> action.run());
                column.setContentDescription(labels[item]);
                // Zero width with weight 1 gives every tab an equal share of the row.
                nav.addView(column, new LinearLayout.LayoutParams(0, dp(55), 1));
            }
        }
        root.addView(nav);
    }
}
