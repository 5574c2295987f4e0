package com.galsania.clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeClient {
    private final Activity activity;
    private TextView status;
    private GridView grid;
    private GridAdapter adapter;
    /**
     * Empty strings mean "no filter" for genre, artist, album and query.
     */
    private String route = "home", module = "musica", musicKind = "audio", musicMode = "Todo", movieKind = "Todos", query = "", genre = "", artist = "", album = "", selectedPlaylist = "", cartClaim = "";
    private JSONArray musicData, movieData, playlists = new JSONArray();
    /**
     * Insertion order keeps cart items in the order they were added.
     */
    private final LinkedHashSet<String> cart = new LinkedHashSet<>(); private final Set<String> favorites = new HashSet<>();
    private final Map<ImageView, JSONObject> movieArtworkBindings = new WeakHashMap<>();
    private List<String> recent = new ArrayList<>(), recommended = new ArrayList<>(), discoverIds = new ArrayList<>();
    private OfflineMusic offline;
    private final List<JSONObject> visible = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the filter worker reads both counters while the main thread increments
     * them.
     */
    private volatile int screenVersion, filterGeneration;
    private volatile boolean closed;
    private final ArtworkQueue<Bitmap> artworkJobs = new ArtworkQueue<>(3);
    // One worker with a one-slot queue: a newer search replaces older queued work.
    private final ThreadPoolExecutor filterWorker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Cached search fields are tied to the data array, so they are released once that array is no
     * longer referenced.
     */
    private final Map<JSONArray, Map<JSONObject, String[]>> searchIndexes = new WeakHashMap<>();
    private Button cartButton, playAllButton; private List<JSONObject> lastSearchMatches = new ArrayList<>();
    /**
     * The cache limit is counted in bitmap bytes (16 MiB), because sizeOf returns getByteCount.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(16 * 1024 * 1024) { @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); } };

    private List<String> ids(JSONArray a) { List<String> r = new ArrayList<>(); if (a != null) for (int i=0;i<a.length();i++) r.add(a.optJSONObject(i).optString("id")); return r; }
    private List<String> rotateRecommendations(List<String> source) {
        // Fewer than two ids returns the same list instance, not a copy.
        if (source.size() < 2) return source;
        // The start offset moves once a minute. For example, with 5 ids and minute count 123, 123
        // % 5 = 3, so the order starts at the fourth id and wraps.
        int offset = (int) ((System.currentTimeMillis() / 60_000L) % source.size());
        List<String> rotated = new ArrayList<>(source.size());
        rotated.addAll(source.subList(offset, source.size()));
        rotated.addAll(source.subList(0, offset));
        return rotated;
    }
    private void filter() { filter(false); }
    private void filter(boolean showMatches) { if (grid == null) return; final int generation = ++filterGeneration, version = screenVersion; boolean music = "music".equals(route); JSONArray done = music ? musicData : movieData; if (done == null) return;
        // Capture every UI-owned predicate before leaving the main thread.
        final JSONArray source = done; final String searchModule = module, audioKind = musicKind, mode = musicMode, movieFilter = movieKind, searchGenre = genre, searchArtist = AppRules.normal(artist), searchAlbum = album, rawQuery = query;
        // Favorites are copied so later taps don't change the set the worker is reading.
        final String terms[] = AppRules.searchWords(rawQuery); final Set<String> likes = new HashSet<>(favorites); final List<String> restrictedIds; final Map<String, Integer> order = new HashMap<>();
        // A newer filter call bumps the generation, so this worker stops at its next check and its
        // result is dropped. Results reach the grid only if, on the main thread, the screen
        // version, generation and grid still equal the values captured here. In "Mis listas", an
        // unmatched playlist leaves the id list null, which lifts the id restriction instead of
        // showing nothing. A duplicate id keeps its last position. With search words, matches sort
        // by searchRank on normalized title and artist; otherwise a restricted list keeps its
        // stored order. The popup gets at most 12 matches.
        if (music) { List<String> local = null; if ("Descubrir".equals(mode)) local = new ArrayList<>(discoverIds); else if ("Descargadas".equals(mode)) local = ids(offline.tracks()); else if ("Recientes".equals(mode)) local = new ArrayList<>(recent); else if ("Para ti".equals(mode)) local = new ArrayList<>(recommended); else if ("Mis listas".equals(mode)) for (int i=0;i<playlists.length();i++) { JSONObject item=playlists.optJSONObject(i); if (selectedPlaylist.equals(item.optString("id"))) { local=new ArrayList<>(); JSONArray array=item.optJSONArray("ids"); for(int j=0;j<array.length();j++) local.add(array.optString(j)); } } restrictedIds=local; } else restrictedIds = null; if (restrictedIds != null) for (int i=0;i<restrictedIds.size();i++) order.put(restrictedIds.get(i), i); final boolean restrictToIds=restrictedIds != null; final GridView expectedGrid = grid; filterWorker.execute(() -> { if (generation != filterGeneration) return; Map<JSONObject,String[]> index = searchIndexes.get(source); if (index == null) { index = new IdentityHashMap<>(); searchIndexes.put(source, index); } final Map<JSONObject,String[]> ranked = index; List<JSONObject> matches = new ArrayList<>(); for (int i = 0; i < source.length(); i++) { if (generation != filterGeneration) return; JSONObject x = source.optJSONObject(i); if (x == null) continue; String id = x.optString("id"), type = x.optString("type", "movie"), itemGenre = x.optString("genre"); boolean keep; if (music) { keep = AppRules.module(x.optString("section"), searchModule) && (!"infantil".equals(searchModule) || !"Todo".equals(mode) || audioKind.equals(x.optString("kind"))) && (!"Tus me gusta".equals(mode) || likes.contains(id)) && (!restrictToIds || order.containsKey(id)); } else keep = (!"Series".equals(movieFilter) || "series".equals(type)) && (!"Pel\u00edculas".equals(movieFilter) || !"series".equals(type)) && (!"Anime".equals(movieFilter) || AppRules.normal(itemGenre).contains("anime")); keep &= searchGenre.isEmpty() || searchGenre.equals(itemGenre); if (!keep) continue; String[] fields = index.get(x); if (fields == null) { fields = new String[]{AppRules.normal(x.optString("title")+" "+x.optString("artist")+" "+itemGenre+" "+x.optString("album")+" "+id), AppRules.normal(x.optString("title")), AppRules.normal(x.optString("artist"))}; index.put(x, fields); } boolean matchesWords = AppRules.containsWords(fields[0], terms); keep = (searchArtist.isEmpty() || Arrays.asList(fields[2].split(",\\s*")).contains(searchArtist)) && (!music || searchAlbum.isEmpty() || searchAlbum.equals(x.optString("album"))) && (matchesWords || (music && terms.length > 0 && MusicSuggestions.rank(x.optString("title"), x.optString("artist"), rawQuery) >= 0)); if (!keep) continue; matches.add(x); } if (terms.length > 0) { String normalizedQuery=AppRules.normal(rawQuery); Collections.sort(matches, (a, b) -> Integer.compare(AppRules.searchRank(ranked.get(a)[1], ranked.get(a)[2], normalizedQuery), AppRules.searchRank(ranked.get(b)[1], ranked.get(b)[2], normalizedQuery))); } else if (restrictToIds) Collections.sort(matches, (a,b) -> Integer.compare(order.get(a.optString("id")), order.get(b.optString("id")))); main.post(() -> { if (closed || version != screenVersion || generation != filterGeneration || grid != expectedGrid) return; visible.clear(); visible.addAll(matches); status.setText(music ? (visible.isEmpty() ? "Prueba otra b\u00fasqueda o selecci\u00f3n." : "") : visible.size() + " t\u00edtulos" + (visible.isEmpty() ? " \u00b7 Prueba otra b\u00fasqueda o selecci\u00f3n." : "")); adapter.notifyDataSetChanged(); if (music && playAllButton != null) playAllButton.setEnabled(!visible.isEmpty()); if (showMatches) { lastSearchMatches = new ArrayList<>(matches.subList(0, Math.min(12, matches.size()))); showSearchPopup(lastSearchMatches, matches.isEmpty() ? "Sin coincidencias" : music ? "" : matches.size()+" coincidencias"); } }); }); }
    /**
     * Picking a genre clears the artist, so both are never applied together.
     */
    private void pickGenre(boolean music) { JSONArray a = music ? musicData : movieData; if (a == null) return; TreeSet<String> v = new TreeSet<>(); for (int i = 0; i < a.length(); i++) { JSONObject x = a.optJSONObject(i); if (!music || AppRules.module(x.optString("section"), module)) v.add(x.optString("genre")); } choose("G\u00e9nero", new ArrayList<>(v), value -> { genre = value; artist = ""; filter(); }); }
    /**
     * Artist strings are split on commas so that each credited artist appears once in the sorted
     * set.
     */
    private void pickArtist() { if (musicData == null) return; TreeSet<String> v = new TreeSet<>(); for (int i = 0; i < musicData.length(); i++) { JSONObject x = musicData.optJSONObject(i); if (AppRules.module(x.optString("section"), module)) for (String s : x.optString("artist").split(",\\s*")) if (!s.trim().isEmpty()) v.add(s.trim()); } choose("Artistas", new ArrayList<>(v), value -> { artist = value; genre = ""; album = ""; filter(); }); }
    /**
     * Albums are limited to the chosen artist, compared after normalization on both sides.
     */
    private void pickAlbum() { if (musicData == null) return; TreeSet<String> v = new TreeSet<>(); for (int i = 0; i < musicData.length(); i++) { JSONObject x = musicData.optJSONObject(i); if (AppRules.module(x.optString("section"), module) && (artist.isEmpty() || Arrays.asList(AppRules.normal(x.optString("artist")).split(",\\s*")).contains(AppRules.normal(artist))) && !x.optString("album").isEmpty()) v.add(x.optString("album")); } choose("\u00c1lbumes", new ArrayList<>(v), value -> { album = value; filter(); }); }
    private void choose(String title, List<String> base, Consumer<String> callback) { base.add(0, "Todos"); LinearLayout box = column(); box.setPadding(dp(18), dp(8), dp(18), dp(8)); EditText search = new EditText(activity); search.setTextColor(Color.WHITE); search.setTextSize(16); search.setHint("Buscar"); box.addView(search); ListView values = new ListView(activity); List<String> filtered = new ArrayList<>(base); ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, filtered); values.setAdapter(adapter); box.addView(values, new LinearLayout.LayoutParams(-1, dp(330))); AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(box).setNegativeButton("Cerrar", null).create(); values.setOnItemClickListener((p, v, pos, id) -> { String value = filtered.get(pos); callback.accept("Todos".equals(value) ? "" : value); dialog.dismiss(); }); search.addTextChangedListener(new TextWatcher() { public void onTextChanged(CharSequence s, int a, int b, int c) { filtered.clear(); for (String item : base) if (AppRules.matches(item, s.toString())) filtered.add(item); adapter.notifyDataSetChanged(); } public void beforeTextChanged(CharSequence a, int b, int c, int d) { } public void afterTextChanged(Editable s) { } }); dialog.show(); }

    /**
     * The download option exists only for audio items, so which == 1 always means download.
     */
    private View musicRow(JSONObject track) { LinearLayout row = row(); row.setPadding(dp(8), dp(9), dp(5), dp(9)); row.setBackground(background(0xff142019, 0xff24392b, 12)); ImageView cover = new ImageView(activity); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); cover.setBackground(background(0xff284b35, 0, 10)); cover.setClipToOutline(true); row.addView(cover, new LinearLayout.LayoutParams(dp(58), dp(58))); loadCover(track, cover, true); LinearLayout text = column(); text.setPadding(dp(12), 0, dp(4), 0); TextView t = title(track.optString("title"), 14), a = text(track.optString("artist").isEmpty() ? track.optString("genre"): track.optString("artist"), 12, 0xffa9c0b1); t.setMaxLines(1); t.setEllipsize(TextUtils.TruncateAt.END); a.setMaxLines(1); a.setEllipsize(TextUtils.TruncateAt.END); add(text,t,5); text.addView(a); if (offline.saved(track.optString("id"))) add(text,text("\u2193 Descargada",10,0xff1ed760),0); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); Button heart = button(favorites.contains(track.optString("id")) ? "\u2665" : "\u2661", false, () -> favorite(track)); heart.setTextColor(favorites.contains(track.optString("id")) ? 0xff1ed760 : 0xffc4d9cc); heart.setContentDescription("Guardar o quitar de Tus me gusta: " + track.optString("title")); row.addView(heart, new LinearLayout.LayoutParams(dp(36), dp(42))); Button more = button("\u22ee", false, () -> new AlertDialog.Builder(activity).setTitle(track.optString("title")).setItems("audio".equals(track.optString("kind")) ? new String[]{"A\u00f1adir a una playlist", "Escuchar sin conexi\u00f3n"} : new String[]{"A\u00f1adir a una playlist"}, (x, which) -> { if (which == 0) addToPlaylist(track); else downloadTrack(track); }).show()); more.setContentDescription("Opciones de la canci\u00f3n"); row.addView(more, new LinearLayout.LayoutParams(dp(32), dp(42))); View.OnClickListener open = view -> playMusic(track); row.setOnClickListener(open); cover.setOnClickListener(open); text.setOnClickListener(open); t.setOnClickListener(open); a.setOnClickListener(open); return row; }
    private void loadCover(JSONObject item, ImageView image, boolean music) { loadCover(item, image, music, null); }
    /**
     * Music covers must match the fixed path pattern, or loading stops without touching the view.
     * For movies, the view-to-item binding is recorded before the poster is resolved, even when no
     * artwork follows.
     */
    private void loadCover(JSONObject item, ImageView image, boolean music, Consumer<Bitmap> ready) { String art; if (music) { art=item.optString("cover"); if (!art.matches("/musica/caratulas/[a-f0-9]{20}\\.(?:jpg|png)")) return; } else { // Remember which movie this view currently shows.
        movieArtworkBindings.put(image, item); art=ArtworkRules.movieCover(
                item.optString("id", item.optString("code")), movie(item.optString("id", item.optString("code"))).optString("poster"), item.optString("poster")); if (art.isEmpty()) return; }
        // Movie URLs carry a cache-busting value that changes every 300000 ms, e.g.
        // elapsedRealtime 1,234,567 gives "?art=4". A movie view that already shows that URL is
        // not reloaded, while music always reloads. The worker checks the cache again because
        // another job may have filled it meanwhile. Music tries offline bytes before downloading,
        // and downloads are capped at 2 MiB. inSampleSize 2 halves both dimensions, so a 1000x1500
        // image decodes at 500x750. The bitmap is applied only if the view's tag still holds this
        // URL, so a recycled view never shows an older cover.
        String bitmapUrl=(music ? "https://media.streamhub.example" : "https://streamhub.example") + art + (music ? "" : "?art=" + SystemClock.elapsedRealtime()/300000L); if (music || !bitmapUrl.equals(image.getTag()) || image.getDrawable()==null) { image.setTag(bitmapUrl); } else return; Bitmap cached=bitmaps.get(bitmapUrl); if (cached==null) { final int version=screenVersion; final String localArt=art; artworkJobs.load(bitmapUrl, () -> !closed && version==screenVersion, () -> { Bitmap current=bitmaps.get(bitmapUrl); if (current!=null) return current; byte[] data=music?offline.cover(localArt):null; if (data==null) data=NativeApi.bytes(bitmapUrl,null,2*1024*1024); BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=2; Bitmap bitmap=BitmapFactory.decodeByteArray(data,0,data.length,options); if (bitmap!=null) bitmaps.put(bitmapUrl,bitmap); return bitmap; }, bitmap -> main.post(() -> { if (!closed && version==screenVersion && bitmapUrl.equals(image.getTag())) { image.setImageBitmap(bitmap); if (ready!=null) ready.accept(bitmap); }}) ); } else { image.setImageBitmap(cached); if(ready!=null) ready.accept(cached); } }

    private void updateCartIndicator() { if (cartButton == null) return; cartButton.setText("Carrito \u00b7 " + cart.size()); cartButton.setContentDescription("Carrito de pedidos, " + cart.size() + " t\u00edtulos"); cartButton.setBackground(background(cart.isEmpty() ? 0xff193024 : 0xff1ed760, 0xff3e6d4c, 12)); cartButton.setTextColor(cart.isEmpty() ? 0xffd8f1e0 : 0xff092c15); cartButton.announceForAccessibility("Carrito actualizado: " + cart.size() + " t\u00edtulos"); }
    /**
     * An id already in the cart opens the cart instead of adding it again. The cart holds at most
     * 30 ids. Any change clears cartClaim. CONFIRM haptics are used from API 30 on.
     */
    private void addMovieToCart(JSONObject movie) { String id = movie.optString("id"); if (cart.contains(id)) { route("cart"); return; } if (cart.size() >= 30) { toast("Puedes pedir hasta 30 t\u00edtulos por vez."); return; } cart.add(id); cartClaim = ""; updateCartIndicator(); if (cartButton != null) cartButton.performHapticFeedback(Build.VERSION.SDK_INT >= 30 ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY); toast("A\u00f1adida al carrito"); if (adapter != null) adapter.notifyDataSetChanged(); }
    /**
     * Series are rejected before the dialog opens. The add button checks the 30-title limit again,
     * since the cart may have changed while the dialog was open.
     */
    private void movieDetails(JSONObject movie) { if ("series".equals(movie.optString("type"))) { toast("Este contenido ya no est\u00e1 disponible."); return; } LinearLayout layout = column(); layout.setPadding(dp(22), dp(12), dp(22), dp(18)); add(layout, text(movie.optString("genre") + " \u00b7 #" + movie.optString("id"), 13, 0xff86e8a6), 12); add(layout, text("series".equals(movie.optString("type")) ? "Precio por confirmar \u00b7 desde 30 d\u00edas" : "$1.000 COP \u00b7 5 d\u00edas desde la autorizaci\u00f3n", 14, 0xffc2daca), 16); add(layout, text("LA HISTORIA", 11, 0xff86e8a6), 14); TextView synopsis = text(movie.optString("synopsis", "Sinopsis por confirmar."), 17, 0xffd8eade); synopsis.setLineSpacing(dp(6), 1.10f); synopsis.setPadding(dp(18), dp(18), dp(18), dp(18)); synopsis.setBackground(background(0xff1b3123, 0xff33553e, 16)); add(layout, synopsis, 16); ScrollView scroll = new ScrollView(activity); scroll.addView(layout); new AlertDialog.Builder(activity).setTitle(movie.optString("title")).setView(scroll).setNegativeButton("Cerrar", null).setPositiveButton(cart.contains(movie.optString("id")) ? "En tu carrito" : "A\u00f1adir al carrito", (x, y) -> { if (cart.size() >= 30 && !cart.contains(movie.optString("id"))) toast("Puedes pedir hasta 30 t\u00edtulos por vez."); else addMovieToCart(movie); }).show(); }
    /**
     * Never returns null: an unknown id yields a placeholder with only a title.
     */
    private JSONObject movie(String id) { if (movieData != null) for (int i = 0; i < movieData.length(); i++) { JSONObject x = movieData.optJSONObject(i); if (id.equals(x.optString("id"))) return x; } return NativeApi.object("title", "T\u00edtulo #" + id); }

}
