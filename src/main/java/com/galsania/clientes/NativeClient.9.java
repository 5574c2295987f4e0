package com.galsania.clientes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeClient {
    private final Activity activity;
    private OfflineMusic offline;
    private LinearLayout body;
    private volatile boolean closed;
    private boolean signed;
    private boolean foregroundUi = true;
    private volatile int screenVersion;
    private long movieCatalogAttempt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    private final ArtworkQueue<Bitmap> artworkJobs = new ArtworkQueue<>(3);
    /**
     * A single thread with a one-slot queue and DiscardOldestPolicy holds at most one pending
     * filter job. A newer submission evicts the queued one, so only the latest request waits
     * behind the running job.
     */
    private final ThreadPoolExecutor filterWorker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(1), new java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy());
    private final ThreadPoolExecutor searchWorker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(1), new java.util.concurrent.ThreadPoolExecutor.DiscardOldestPolicy());
    private final CatalogWatch catalogWatch = new CatalogWatch(() -> syncMusicCatalogue(true));
    private volatile int filterGeneration;
    private volatile int suggestionGeneration;
    private Runnable suggestionTask;
    private String route = "home", name = "";
    private String module = "musica";
    private boolean offlineMode;
    private boolean musicCatalogueSyncing;
    private long lastMusicCatalogueCheck;
    private JSONArray musicData;
    private JSONArray orders = new JSONArray(), playlists = new JSONArray();
    private final LinkedHashSet<String> cart = new LinkedHashSet<>();
    private final Set<String> favorites = new HashSet<>();
    private List<String> recent = new ArrayList<>(), recommended = new ArrayList<>();
    private JSONObject musicState = new JSONObject(), seriesState = new JSONObject();
    private JSONArray seriesTitles = new JSONArray(); private TextView planLabel;
    private TvScanner scanner;
    private String musicLibraryFilter = "Todo";
    private MusicLibraryView musicScreen;
    private MusicLibraryView.Entry musicCollection;
    private String miniArtwork = "";
    private final List<JSONObject> visible = new ArrayList<>();

    // Finds the first list or scroll view in the given view tree.
    private View catalogueScroller(View view) {
        if (view instanceof AbsListView || view instanceof ScrollView) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = catalogueScroller(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs at most one catalogue fetch at a time and only while signed in, online, in the
     * foreground and with a catalogue already loaded. The result is applied on the main thread,
     * and the syncing flag is cleared there on both success and failure.
     */
    private void syncMusicCatalogue(boolean force) {
        if (closed || !signed || offlineMode || !foregroundUi || musicData == null || musicCatalogueSyncing) return;
        long now = SystemClock.elapsedRealtime();
        // Unforced calls are throttled to one per 60000 ms. For example, with the last check at
        // 100000 ms, a call at 150000 ms is skipped and a call at 160000 ms proceeds.
        if (!force && now - lastMusicCatalogueCheck < 60000) return;
        lastMusicCatalogueCheck = now;
        musicCatalogueSyncing = true;
        worker.execute(() -> {
            try {
                JSONArray tracks = NativeApi.music();
                Map<String, JSONObject> byId = new HashMap<>();
                for (int index = 0; index < tracks.length(); index++) {
                    JSONObject track = tracks.optJSONObject(index);
                    if (track != null) byId.put(track.optString("id"), track);
                }
                main.post(() -> {
                    musicCatalogueSyncing = false;
                    // The state is checked again because the user may have signed out, closed the
                    // client or gone offline while the fetch ran.
                    if (closed || !signed || offlineMode || musicData == tracks) return;
                    musicData = tracks;
                    PlaybackService active = PlaybackService.live;
                    if (active != null) active.catalogueChanged(byId);
                    // Clearing the cached artwork key makes updateMini reload the mini player
                    // cover from the new catalogue.
                    miniArtwork = "";
                    updateMini();
                    if (!foregroundUi || !route.startsWith("music")) return;
                    // The plain song list with no collection open is refiltered in place instead
                    // of being rebuilt.
                    if ("music".equals(route) && musicCollection == null) {
                        filter();
                        return;
                    }
                    // The scroll position is captured before the views are removed, as the first
                    // visible row plus its pixel offset for lists, or scrollY for scroll views.
                    View oldScroller = catalogueScroller(body);
                    int firstVisible = oldScroller instanceof AbsListView ? ((AbsListView) oldScroller).getFirstVisiblePosition() : 0;
                    int top = 0;
                    if (oldScroller instanceof AbsListView && ((AbsListView) oldScroller).getChildCount() > 0) top = ((AbsListView) oldScroller).getChildAt(0).getTop();
                    else if (oldScroller != null) top = oldScroller.getScrollY();
                    int savedTop = top;
                    body.removeAllViews();
                    musicScreen = new MusicLibraryView(activity, musicActions, moduleTracks(), playlists, name);
                    View view;
                    if (musicCollection != null) {
                        // The open collection is resolved again against the new screen so that it
                        // reflects the updated track data.
                        musicCollection = musicScreen.refreshed(musicCollection);
                        view = musicScreen.collection(musicCollection);
                    } else if ("infantil".equals(module)) view = musicScreen.children();
                    else if ("music-home".equals(route)) view = musicScreen.home(recent, recommended, () -> route("home"));
                    else view = musicScreen.library(musicLibraryFilter);
                    body.addView(view, new LinearLayout.LayoutParams(-1, -1));
                    int token = screenVersion;
                    int savedPosition = firstVisible;
                    // Restoration is posted so it runs after the new view has been laid out. The
                    // token makes it a no-op if another screen was shown in the meantime.
                    main.post(() -> {
                        if (closed || token != screenVersion) return;
                        View newScroller = catalogueScroller(view);
                        if (newScroller instanceof ListView) ((ListView) newScroller).setSelectionFromTop(savedPosition, savedTop);
                        else if (newScroller instanceof ScrollView) newScroller.scrollTo(0, savedTop);
                    });
                });
            } catch (Exception ignored) {
                main.post(() -> musicCatalogueSyncing = false);
            }
        });
    }

    private void refresh() {
        if (!signed) return;
        boolean currentOffline = offlineMode;
        // Serialized snapshots taken before the fetch let the reply be compared by string, so an
        // unchanged reply does not rebuild the screen.
        String beforeState = musicState.toString(), beforeOrders = orders.toString(), beforeSeries = seriesState.toString(), beforeTitles = seriesTitles.toString();
        worker.execute(() -> {
            try {
                JSONObject historyReply = NativeApi.customer("historial", null);
                JSONObject musicReply = NativeApi.customer("musica/estado", null);
                cachePlan(musicReply, historyReply.optJSONObject("profile").optString("name", "Cliente"));
                main.post(() -> {
                    if (closed || !signed) return;
                    // Leaving offline mode drops the offline track list so the online catalogue is
                    // fetched again. The route is then always redrawn.
                    if (currentOffline) { offlineMode = false; musicData = null; }
                    applySeries(historyReply);
                    JSONArray reply = historyReply.optJSONArray("orders");
                    if (reply != null) orders = reply;
                    musicState = musicReply;
                    if (!currentOffline) {
                        if (planLabel != null && musicState.optBoolean("active")) planLabel.setText(days(musicState.optLong("expires")) + " días restantes");
                        boolean dataChanged = !beforeState.equals(musicState.toString()) || !beforeOrders.equals(orders.toString()) || !beforeSeries.equals(seriesState.toString()) || !beforeTitles.equals(seriesTitles.toString());
                        // Only these four routes show data from these replies. Other routes are
                        // left alone so the user's screen is not reset.
                        if (!dataChanged || !("library".equals(route) || "account".equals(route) || "home".equals(route) || "movies".equals(route))) return;
                    }
                    route(route);
                });
            } catch (NativeApi.Failure failure) { if (failure.sessionInvalid) main.post(() -> { if (signed) { PlaybackService.stop(activity); offline.forget(); showAuth(false); toast(failure.getMessage()); } }); }
            catch (Exception ignored) { }
        });
    }
    /**
     * Returns false on home, or when signed out, so the system handles back. The song list steps
     * back to the music library, and every other route goes to home.
     */
    public boolean back() { if (!signed) return false; if ("music".equals(route)) { route("music-library"); return true; } if (!"home".equals(route)) { route("home"); return true; } return false; }
    public void pause() { catalogWatch.stop(); foregroundUi = false; offline.checkpoint(); if (scanner != null) scanner.pause(); main.removeCallbacks(tick); }
    /**
     * A second refresh after 3000 ms picks up a purchase state that was not yet reflected in the
     * first reply.
     */
    public void purchaseReturn() { if (closed || !signed) return; route("account"); refresh(); main.postDelayed(() -> { if (!closed && signed) refresh(); }, 3000); }
    /**
     * Resetting the attempt time lets the movie catalogue reload at once. The tick is removed
     * before posting so only one tick loop runs.
     */
    public void resume() { foregroundUi = true; if (signed) refresh(); syncMusicCatalogue(true); syncFavoriteCache(); if (viewingMovies()) { movieCatalogAttempt = 0; reloadMovies(false); } if (scanner != null) scanner.resume(); main.removeCallbacks(tick); main.post(tick); }
    /**
     * The generation counters are incremented so any in-flight filter or suggestion results see a
     * newer generation when they finish.
     */
    public void close() { catalogWatch.close(); closed = true; filterGeneration++; dismissSearch(); filterWorker.shutdownNow(); suggestionGeneration++; if (suggestionTask != null) main.removeCallbacks(suggestionTask); searchWorker.shutdownNow(); downloads.shutdownNow(); main.removeCallbacks(tick); if (scanner != null) scanner.close(); worker.shutdownNow(); images.shutdownNow(); artworkJobs.close(); }
    private boolean monthly(JSONObject o) { return false; }
    private interface Job<T> { T run() throws Exception; }
    private final class GridAdapter extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public Object getItem(int index) { return visible.get(index); }
        /**
         * Ids are list positions, so they change whenever the visible list is replaced.
         */
        @Override public long getItemId(int index) { return index; }
        @Override public View getView(int index, View ignored, ViewGroup parent) {
            // The row style is chosen from the route at bind time. The "music" route renders song
            // rows and every other route renders movie cards.
            JSONObject item = visible.get(index); boolean song = "music".equals(route);
            if (song) return musicRow(item); LinearLayout box = column(); box.setPadding(dp(9), dp(9), dp(9), dp(11)); box.setBackground(background(0xff17221b, 0xff2c4133, 17));
            ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(background(0xff244732, 0, 12)); image.setClipToOutline(true); box.addView(image, new LinearLayout.LayoutParams(-1, dp(song ? 142 : 210)));
            loadCover(item, image, song);
            TextView head = title(item.optString("title"), 14); head.setMaxLines(2); head.setEllipsize(TextUtils.TruncateAt.END); head.setPadding(0, dp(10), 0, dp(5)); box.addView(head);
            TextView sub = text(song ? item.optString("artist", item.optString("genre")) : "#" + item.optString("id") + " · " + item.optString("genre"), 11, 0xffa9beb0); sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END); box.addView(sub);
            LinearLayout components = row(); components.setPadding(0, dp(9), 0, 0);
            if (song) {
                components.addView(button("▶", true, () -> playMusic(item)), new LinearLayout.LayoutParams(0, dp(40), 1));
                boolean saved = favorites.contains(item.optString("id")); Button favorite = button(saved ? "♥" : "♡", false, () -> favorite(item)); favorite.setContentDescription("Favorito: " + item.optString("title")); components.addView(favorite, new LinearLayout.LayoutParams(dp(40), dp(40)));
                Button playlistButton = button("+", false, () -> addToPlaylist(item)); playlistButton.setContentDescription("Añadir a lista"); components.addView(playlistButton, new LinearLayout.LayoutParams(dp(35), dp(40)));
            } else {
                components.addView(button(cart.contains(item.optString("id")) ? "✓ En el carrito" : "Añadir al carrito", true, () -> addMovieToCart(item)), new LinearLayout.LayoutParams(-1, dp(44)));
            }
            box.addView(components);
            if (!song) add(box, button("⌄ Ver sinopsis", false, () -> movieDetails(item)), 6);
            if (song && "audio".equals(item.optString("kind"))) add(box, button(offline.saved(item.optString("id")) ? "✓ Guardada en el teléfono" : "↓ Escuchar sin conexión", false, () -> downloadTrack(item)), 0);
            image.setOnClickListener(event -> { if (song) playMusic(item); else movieDetails(item); });
            return box;
        }
    }
}
