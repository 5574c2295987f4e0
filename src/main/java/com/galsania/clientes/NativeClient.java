/*
 * Runs a native Android client for a store account, built entirely in code on a root column inside
 * the host layout. A session comes from a cached offline profile or from a session cookie checked
 * against the server; otherwise the login form appears. After that, route() clears and redraws the
 * whole screen for the music home, library, collections, search, account, cart or TV linking.
 * Server work runs on background executors and posts back to the main Handler. There, the
 * screenVersion, filterGeneration and suggestionGeneration counters drop results meant for a
 * screen that has since been rebuilt. The catalogue, favorites, playlists and plan are shared by
 * the library views, the search grid, the mini player and PlaybackService, and saved tracks are
 * queued for offline download. A one-second tick, started by start() and resume() and removed by
 * pause() and close(), keeps the mini player, catalogue polling and account refresh running.
 */
package com.galsania.clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method here touches views or the UI state fields and runs on the main thread; background
 * jobs only read captured values and post back through main. After close() every executor is shut
 * down, so anything submitted afterwards is rejected by the executor.
 */
public final class NativeClient {
  /**
   * Unit of work for task(): it runs on the worker pool and may throw. An exception never reaches
   * the done callback; it is shown in the status line and as a toast instead.
   */
  private interface Job<T> { T run() throws Exception; }

  private final Activity activity;
  private final FrameLayout host;
  /**
   * The web view that shares host with root; clearScreen hides it and shows root each time a
   * native screen is drawn.
   */
  private final View web;
  /**
   * The single column attached to host in the constructor; each route() empties it and adds
   * header, body, mini player and navigation again.
   */
  private final LinearLayout root;

  /**
   * body holds the current route's content and must exist before scrollPage, chips or grid add to
   * it. mini is the mini player bar; clearScreen nulls it, and updateMini treats null as "not on
   * screen".
   */
  private LinearLayout body, mini;
  private MusicLibraryView musicScreen;
  private ImageView miniArt;
  private MusicLibraryView.IconAction miniSave;
  private ProgressBar miniProgress;
  private Button miniShuffle, miniRepeat, miniToggle;
  /**
   * count and status point at the same TextView created by grid(); task() writes its error text
   * into status when one exists.
   */
  private TextView miniTitle, miniSubtitle, count, counter, status;
  private GridView grid;
  private Button cartButton;
  private Button playAllButton;
  private TvScanner scanner;
  private GridAdapter adapter;
  private EditText searchInput;
  private android.widget.TextView planLabel;
  /**
   * searchPopup is the floating match list under the search field; it is dismissed on every
   * keystroke, submit and screen change.
   */
  private PopupWindow searchPopup;
  private LinearLayout suggestionBox;
  /**
   * The debounced suggestion runnable waiting on the main handler; it is kept so a newer
   * keystroke, a submit or clearScreen can remove it before it fires.
   */
  private Runnable suggestionTask;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Three threads for server requests, so a slow call such as a catalogue fetch does not block
   * login, refresh or playlist calls queued behind it.
   */
  private final ExecutorService worker = Executors.newFixedThreadPool(3);
  /**
   * One thread for the payment QR and the receipt preview, so these decodes never compete with the
   * worker pool.
   */
  private final ExecutorService images = Executors.newSingleThreadExecutor();
  private final ArtworkQueue<Bitmap> artworkJobs = new ArtworkQueue<>(3);
  /**
   * One thread with a one-slot queue whose policy drops the oldest waiting job. While one filter
   * pass runs, only the newest queued pass survives: typing three letters quickly runs the first
   * pass and the last. The first pass also stops early once filterGeneration has moved on.
   */
  private final ThreadPoolExecutor filterWorker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
  /**
   * Normalized search fields cached per catalogue array, so a second search over the same
   * catalogue skips normalizing every item again. Weak keys let a replaced catalogue's index go;
   * the inner map is identity-keyed per item and is only used on the filterWorker thread.
   */
  private final Map<JSONArray, Map<JSONObject, String[]>> searchIndexes = new WeakHashMap<>();
  /**
   * Up to 12 matches from the last popup, kept so showSuggestions can add server suggestions below
   * them without losing them.
   */
  private List<JSONObject> lastSearchMatches = new ArrayList<>();
  /**
   * Same one-slot, drop-oldest setup as filterWorker, used for suggestion work, so only the latest
   * pending suggestion job waits behind a running one.
   */
  private final ThreadPoolExecutor searchWorker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
  private JSONArray musicData;
  private JSONArray movieData;
  /**
   * A cover cache limited by decoded size, since sizeOf returns getByteCount. 16 << 20 is
   * 16,777,216 bytes, for example about sixteen 512×512 ARGB covers at 1,048,576 bytes each.
   */
  private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(16 << 20) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
  };

  /**
   * Navigation and filter state read by route() and filter(). route() clears query, genre, artist
   * and album on every navigation, so a filter never carries over to another screen.
   */
  private String route = "home", name = "", module = "musica", musicKind = "audio", musicMode = "Todo",
      movieKind = "Todos", libraryKind = "Vigentes", query = "", genre = "", artist = "", album = "", selectedPlaylist = "";
  /**
   * Claim returned by the order endpoint for the current cart contents. A retried confirmation
   * reuses it, and any change to the cart blanks it so a new claim is requested.
   */
  private String cartClaim = "";
  /**
   * Which movie each poster view currently shows, so refreshMovieArtwork can reload posters after
   * a catalogue fetch; weak keys let views that are no longer shown be collected.
   */
  private final Map<ImageView, JSONObject> movieArtworkBindings = new WeakHashMap<>();
  /**
   * String form of the last movie catalogue received; reloadMovies compares a new reply with it to
   * decide whether the grid must be filtered again.
   */
  private String movieCatalogueSnapshot = "";
  /**
   * Main-thread flags. Several of them (movieLoading, musicSessionWarming, musicCatalogueSyncing,
   * musicWelcomeOpen, changingPlaybackMode) keep a second request or dialog from starting while
   * one is already running or open.
   */
  private boolean signed, offlineMode, movieLoading, musicSessionWarming, musicCatalogueSyncing, musicWelcomeOpen, suppressSuggestion, musicSearchActive, changingPlaybackMode;
  /**
   * Volatile because background jobs read it to skip or drop work after close().
   */
  private volatile boolean closed;
  /**
   * Counters that background jobs capture and compare later. A mismatch means the screen, the
   * filter pass, the suggestion request or the download batch was replaced, and the late result is
   * thrown away. downloadBatch is the only one also changed off the main thread, by a failing
   * download.
   */
  private volatile int screenVersion, filterGeneration, suggestionGeneration, downloadBatch;
  private JSONArray orders = new JSONArray(), playlists = new JSONArray();
  private final LinkedHashSet<String> cart = new LinkedHashSet<>();
  private final Set<String> favorites = new HashSet<>();
  private List<String> recent = new ArrayList<>(), recommended = new ArrayList<>();
  /**
   * Music throttles and the movie attempt time use SystemClock.elapsedRealtime(); lastRefresh,
   * declared below, uses wall-clock time.
   */
  private long lastMusicSessionWarm, lastMusicCatalogueCheck, movieCatalogAttempt;
  /**
   * commerce comes from cachePlan. Its enabled flag switches the plan card, the cart and order
   * confirmation to the checkout flow.
   */
  private JSONObject musicState = new JSONObject(), seriesState = new JSONObject(), commerce = new JSONObject();
  private JSONArray seriesTitles = new JSONArray();
  /**
   * Items the grid shows, in order. It also serves as the play queue: playMusic builds the
   * PlaybackService queue from it.
   */
  private final List<JSONObject> visible = new ArrayList<>();
  /**
   * The collection a library view asked to open; route("music") shows it while it is non-null, and
   * library, home and search clear it.
   */
  private MusicLibraryView.Entry musicCollection;
  /**
   * One download thread, so offline saves run one at a time in the order they were queued.
   */
  private final ExecutorService downloads=Executors.newSingleThreadExecutor();
  /**
   * Forces a catalogue sync whenever it fires; the tick starts it only while signed in, online, in
   * the foreground and with a catalogue loaded.
   */
  private final CatalogWatch catalogWatch=new CatalogWatch(()->syncMusicCatalogue(true));
  private String musicLibraryFilter="Todo";
  private JSONObject receiptOrder;
  /**
   * Id of the song whose cover the mini player shows. Setting it to "" forces updateMini to load
   * the cover again.
   */
  private String miniArtwork="";
  private boolean foregroundUi=true;
  /**
   * favoriteCacheRevision starts at -1 so the first syncFavoriteCache always reads the stored
   * library.
   */
  private long lastRefresh, favoriteCacheRevision=-1;
  /**
   * Ids from the latest Descubrir draw, in order; filter uses them as the Descubrir list, and
   * discoverMusic sends up to 120 as history to avoid.
   */
  private List<String> discoverIds=new ArrayList<>();
  /**
   * Raised for each discovery request and on logout, so a slower earlier draw cannot start
   * playback after a newer one or after sign-out.
   */
  private int discoverRequest;
  /**
   * Callbacks given to every MusicLibraryView. They route the view's taps back into this client's
   * state, dialogs and navigation.
   */
  private final MusicLibraryView.Actions musicActions=new MusicLibraryView.Actions() {
    @Override public void artwork(JSONObject track, ImageView target, Consumer<Bitmap> decoded) { loadCover(track, target, true, decoded); }
    // The view's list replaces visible so playMusic queues from it; the preview offer is passed as
    // true only when the open collection is of type liked.
    @Override public void play(List<JSONObject> list, JSONObject track) { visible.clear(); visible.addAll(list); playMusic(track, musicCollection!=null&&"liked".equals(musicCollection.type)); }
    @Override public boolean liked(String id) { return favorites.contains(id); }
    @Override public boolean downloaded(String id) { return offline.saved(id); }
    @Override public void like(JSONObject track) { favorite(track); }
    @Override public void createPlaylist() { NativeClient.this.createPlaylist(null); }
    @Override public void saveCollection(String type, List<JSONObject> tracks) { saveMusicCollection(type, tracks); }
    // Bulk download from a collection. It refuses without an active plan and queues only audio
    // tracks that are neither saved nor already in flight.
    @Override public void download(List<JSONObject> tracks) {
      if (!musicState.optBoolean("active")) { toast("Activa tu plan para descargar m\u00fasica."); return; }
      int added = 0;
      for (JSONObject track : tracks) {
        if (!"audio".equals(track.optString("kind")) || offline.saved(track.optString("id"))
            || favoriteDownloads.contains(track.optString("id"))) continue;
        enqueueMusicDownload(track, false); added++;
      }
      // For example, a list of five songs where two are already saved reports "3 canciones en la
      // cola de descarga".
      toast(added == 0 ? "Las canciones ya est\u00e1n descargadas." : (added + " canciones en la cola de descarga"));
    }
    @Override public void share(String title, String type) { shareMusic(title, type); }
    @Override public void options(JSONObject track, List<JSONObject> tracks) { musicOptions(track, tracks); }
    @Override public void search() { openMusicSearch(); }
    @Override public void library() { route("music-library"); }
    // Opening a collection turns the search off, so route("music") shows the collection and not
    // the search grid.
    @Override public void open(MusicLibraryView.Entry entry) { musicCollection = entry; musicSearchActive = false; route("music"); }
    @Override public void mode() { cyclePlaybackMode(); }
    @Override public void exit() { NativeClient.this.route("home"); }
    /** Filter change on the full library screen: re-render it. */
    @Override public void filter(String kind) { musicLibraryFilter = kind; route("music-library"); }
  };
  private String libraryModule = "Pel\u00edculas";
  private OfflineMusic offline;
  /**
   * Ids with a download queued or running. A concurrent set is used because the downloads thread
   * removes ids while the main thread adds them, and add() returning false is the duplicate guard
   * in enqueueMusicDownload.
   */
  private final Set<String> favoriteDownloads = ConcurrentHashMap.newKeySet();
  /**
   * Main-thread loop that reposts itself every 1000 ms until closed; pause() removes it and
   * resume() posts it again.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (closed) return;
      offline.maintain(); updateMini();
      // The catalogue watcher runs only in the conditions where a forced sync could do something;
      // otherwise it is stopped.
      if (signed && !offlineMode && foregroundUi && musicData != null) catalogWatch.start(); else catalogWatch.stop();
      // Called on every tick, but syncMusicCatalogue returns early unless 60 s have passed since
      // its last check.
      syncMusicCatalogue(false);
      if (signed && viewingMovies()) reloadMovies(false);
      // A wall-clock throttle: the account refresh runs at most once every 30,000 ms while signed
      // in.
      if (signed && System.currentTimeMillis() - lastRefresh > 30_000) { lastRefresh = System.currentTimeMillis(); refresh(); }
      main.postDelayed(this, 1000);
    }
  };

  /**
   * Adding at index childCount - 1 puts root just below the last child, which stays on top in the
   * FrameLayout's drawing order. With an empty host, Math.max turns -1 into 0.
   */
  public NativeClient(Activity activity, FrameLayout host, View web) {
    // offline is set first because the tick and every music path use it.
    this.activity = activity; offline = OfflineMusic.get(activity); this.host = host; this.web = web;
    root = column(); root.setBackgroundColor(0xff0d120f);
    host.addView(root, Math.max(0, host.getChildCount() - 1), new FrameLayout.LayoutParams(-1, -1));
  }

  public boolean authenticated() { return signed; }
  /**
   * Converts dp to pixels, rounded to nearest. At density 2.75, dp(46) = (int)(126.5 + 0.5) = 127.
   */
  private int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f); }
  /**
   * A stroke color of 0 means no border; when a border is drawn it is always 1 dp wide.
   */
  private GradientDrawable background(int color, int stroke, int radius) {
    GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius));
    if (stroke != 0) d.setStroke(dp(1), stroke); return d;
  }
  private LinearLayout column() { LinearLayout l=new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
  private LinearLayout row() { LinearLayout l=new LinearLayout(activity); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
  private TextView text(String value, int size, int color) { TextView t=new TextView(activity); t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setLineSpacing(dp(3), 1); return t; }
  private TextView title(String value, int size) { TextView t=text(value,size,0xfff1fff5); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
  /**
   * Primary buttons use the bright fill with dark text, others a dark fill with light text and a
   * border; the click runs the given action.
   */
  private Button button(String label, boolean primary, Runnable action) { Button b=new Button(activity); b.setText(label); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(primary?0xff082c16:0xffd3eadd); b.setTypeface(null, Typeface.BOLD); b.setMinHeight(dp(46)); b.setMinimumWidth(0); b.setMinWidth(0); b.setPadding(dp(12),dp(5),dp(12),dp(5)); b.setBackground(background(primary?0xff1ed760:0xff1b2c21,primary?0:0xff35503e,14)); b.setOnClickListener(v->action.run()); return b; }
  /**
   * The bottom margin is set after addView, because addView gives a child without params the
   * parent's default params. For a LinearLayout parent those are LinearLayout.LayoutParams; for
   * any other parent the margin is skipped.
   */
  private void add(ViewGroup parent, View view, int bottom) { parent.addView(view); if(view.getLayoutParams() instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin=dp(bottom); }
  /**
   * Toasts are dropped while the UI is in the background or after close().
   */
  private void toast(String m) { if (foregroundUi && !closed) Toast.makeText(activity,m,Toast.LENGTH_LONG).show(); }
  /** Reloads the favourites when the offline library revision changed. */
  private void syncFavoriteCache() {
    if (!signed) return;
    // Comparing revisions keeps this cheap enough for the one-second tick: the stored library is
    // read only when the offline store reports a new revision.
    long revision = offline.libraryRevision();
    if (revision == favoriteCacheRevision) return;
    // The revision is recorded before the null check, so a stored library without favorites is not
    // read again until the revision changes.
    favoriteCacheRevision = revision;
    JSONArray stored = offline.library().optJSONArray("favorites");
    if (stored == null) return;
    Set<String> refreshed = new HashSet<>();
    for (int i = 0; i < stored.length(); i++) refreshed.add(stored.optString(i));
    // An unchanged set ends here without a grid redraw or a new filter pass.
    if (refreshed.equals(favorites)) return;
    favorites.clear(); favorites.addAll(refreshed);
    // The adapter field is copied into a local variable before the null check and the redraw call.
    GridAdapter current = adapter; if (current != null) current.notifyDataSetChanged();
    // Only the liked-songs mode depends on the favorites set for membership, so only that mode
    // filters again.
    if ("Tus me gusta".equals(musicMode)) filter();
  }
  /**
   * Exceptions without a message are shown as a generic connection error.
   */
  private String error(Exception error) { return error.getMessage()==null?"No se pudo conectar. Intenta de nuevo.":error.getMessage(); }

  /**
   * Runs job on the worker pool and calls done on the main thread only if the client is open and
   * no screen rebuild happened since the call. For example, a request started at screenVersion 7
   * whose reply arrives after route() raised it to 8 is dropped, errors included.
   */
  private <T> void task(Job<T> job, Consumer<T> done) {
    int version = screenVersion;
    worker.execute(() -> {
      try { T result = job.run(); main.post(() -> { if (!closed && version == screenVersion) done.accept(result); }); }
      catch (Exception error) { main.post(() -> { if (!closed && version == screenVersion) {
        if (status != null) status.setText(error(error)); toast(error(error)); } }); }
    });
  }

  /**
   * Starts the one-second tick right after the first screen has been chosen.
   */
  public void start() { restoreSession(); main.post(tick); }
  /**
   * Chooses the first screen. A cached offline profile wins and is refreshed in the background.
   * Otherwise a well-formed session cookie leads to a server check, and without one the login form
   * appears.
   */
  private void restoreSession() {
    // openOffline has already routed home; refresh then tries the server and leaves offline mode
    // if it answers.
    if (openOffline()) { refresh(); return; }
    String cookie=CookieManager.getInstance().getCookie("https://pedidos.tienda.example");
    // (?s) lets .* cross separators. The cookie must contain alpha_session followed by exactly 64
    // lowercase hex characters, ending the header or followed by ';'.
    if (cookie==null||!cookie.matches("(?s).*\\balpha_session=[a-f0-9]{64}(?:;.*)?")) {
      if (openOffline()) return;
      showAuth(false); return;
    }
    // A waiting page is shown while history and plan are fetched, with a retry button that stays
    // hidden until a failure.
    clearScreen(); body=column(); root.addView(body,new LinearLayout.LayoutParams(-1,-1));
    LinearLayout p=scrollPage(); add(p,title("Bienvenido de nuevo",28),16);
    TextView note=text("Recuperando tu sesión…",16,0xffb6cbbb); add(p,note,18);
    Button retry=button("Reintentar",true,this::restoreSession); retry.setVisibility(View.GONE); add(p,retry,12);
    // The shortcut appears only when downloaded tracks exist; it fails with a toast if no offline
    // profile can be opened.
    if (offline.tracks().length()>0) add(p,button("Escuchar mis descargas",false,()->{ if (!openOffline()) toast("Conéctate para renovar el acceso sin conexión."); }),12);
    // Captured so a reply for a screen that was replaced in the meantime is ignored.
    int version=screenVersion;
    worker.execute(()->{ try {
      JSONObject h=NativeApi.customer("historial",null);
      JSONObject m=NativeApi.customer("musica/estado",null);
      // cachePlan runs on the worker thread here, so the offline profile is renewed before the UI
      // is updated.
      cachePlan(m,h.optJSONObject("profile").optString("name","Cliente"));
      // Applies history, orders, name and plan, leaves offline mode and goes home, only if this
      // waiting screen is still current.
      main.post(()->{ if(!closed&&version==screenVersion){applySeries(h);orders=h.optJSONArray("orders");if(orders==null)orders=new JSONArray();name=h.optJSONObject("profile").optString("name","Cliente");musicState=m;offlineMode=false;signed=true;route("home");}});
    } catch (Exception e) { main.post(()->{ if(!closed&&version==screenVersion){ if (e instanceof NativeApi.Failure && ((NativeApi.Failure)e).sessionInvalid) { offline.forget(); showAuth(false); return; } if (!openOffline()) { note.setText("No se pudo conectar. Tu sesión sigue guardada; vuelve a intentarlo cuando tengas conexión."); retry.setVisibility(View.VISIBLE); } }}); }});
  }
  private boolean commerceEnabled() { return commerce.optBoolean("enabled"); }

  /**
   * Keeps the previous commerce block when the reply has none, and renews the offline session
   * profile with the plan. A failed renew is ignored so online use continues.
   */
  private void cachePlan(JSONObject plan, String profileName) {
    JSONObject serverCommerce = plan.optJSONObject("commerce");
    if (serverCommerce != null) commerce = serverCommerce;

    try { offline.renew(plan, profileName); } catch (Exception ignored) {}
  }
  /** Opens the cached session locally, without contacting the server. */
  private boolean openOffline() {
    try {
      // sessionProfile and getJSONObject("plan") throw when no usable profile is cached, which
      // makes this method return false.
      JSONObject cached = offline.sessionProfile(); offlineMode = true; signed = true;
      name = cached.optString("name"); musicState = cached.getJSONObject("plan");
      seriesState = cached.optJSONObject("seriesPlan");
      if (seriesState == null) seriesState = new JSONObject();

      // History cannot be fetched offline, so orders start empty until a refresh succeeds.
      orders = new JSONArray(); route("home"); return true;
    } catch (Exception ignored) { return false; }
  }
  /**
   * Tears down the current screen. Raising screenVersion, filterGeneration and
   * suggestionGeneration makes every pending task, filter pass and suggestion for the old views
   * drop its result. The view fields are nulled so late callbacks see no views.
   */
  private void clearScreen() {
    movieArtworkBindings.clear();
    screenVersion++;
    filterGeneration++;
    dismissSearch();
    suggestionGeneration++; if (suggestionTask!=null) main.removeCallbacks(suggestionTask); suggestionBox=null; searchInput=null;
    // Closing the scanner here ensures no screen change leaves the camera running.
    if (scanner!=null) { scanner.close(); scanner=null; }
    web.setVisibility(View.GONE); root.setVisibility(View.VISIBLE);
    root.removeAllViews(); status=null; mini=null; musicScreen=null; miniArt=null; miniSave=null; miniProgress=null; grid=null; counter=null; planLabel=null;
  }
  /**
   * Requires body to be attached already; the page column sits in a ScrollView that fills body.
   */
  private LinearLayout scrollPage() { ScrollView scroll=new ScrollView(activity); scroll.setFillViewport(true); LinearLayout p=column(); p.setPadding(dp(22),dp(20),dp(22),dp(28)); scroll.addView(p,new FrameLayout.LayoutParams(-1,-2)); body.addView(scroll,new LinearLayout.LayoutParams(-1,-1)); return p; }
  /**
   * Adds a small label above a single-line input and returns the input.
   */
  private EditText field(LinearLayout p,String label,int type) { add(p,text(label,13,0xffb6cbbb),4); EditText e=new EditText(activity); e.setSingleLine(true); e.setTextSize(16); e.setTextColor(0xffffffff); e.setHintTextColor(0xff7e9787); e.setInputType(type); e.setPadding(dp(14),dp(12),dp(14),dp(12)); e.setBackground(background(0xff17251c,0xff3d5e48,13)); add(p,e,16); return e; }

  /**
   * Resets every piece of account state before drawing the login form, so another account never
   * sees the previous one's cart, favorites, playlists or plan.
   */
  public void showAuth(boolean register) {
    // Raising discoverRequest also cancels the playback start of any discovery still in flight.
    discoverIds.clear(); discoverRequest++; offlineMode=false; signed=false; orders=new JSONArray(); playlists=new JSONArray(); favorites.clear(); recent.clear(); recommended.clear(); musicState=new JSONObject(); seriesState=new JSONObject(); seriesTitles=new JSONArray(); name=""; selectedPlaylist=""; musicMode="Todo"; cart.clear(); cartClaim=""; commerce=new JSONObject(); clearScreen(); body=column(); root.addView(body,new LinearLayout.LayoutParams(-1,-1));
    LinearLayout p=scrollPage(); ImageView logo=new ImageView(activity); logo.setImageResource(activity.getResources().getIdentifier("alpha_icon","drawable",activity.getPackageName()));
    LinearLayout.LayoutParams logoParams=new LinearLayout.LayoutParams(dp(82),dp(82)); logoParams.bottomMargin=dp(18); p.addView(logo,logoParams);
    add(p,text("NOVA STREAM",12,0xff73e99b),10); add(p,title("Qu\u00e9 bueno verte.",31),9); add(p,text("Inicia sesi\u00f3n para escuchar tu m\u00fasica.",15,0xffaabeaf),24);
    LinearLayout form=column(); form.setPadding(dp(20),dp(22),dp(20),dp(22)); form.setBackground(background(0xff141f18,0xff304936,22)); p.addView(form,new LinearLayout.LayoutParams(-1,-2));
    EditText user=field(form,"Usuario o correo",InputType.TYPE_CLASS_TEXT);
    EditText pass=field(form,"Contraseña",InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
    // The login button is created with an empty action because its real listener, set below, needs
    // a reference to the button to disable it.
    TextView message=text("",14,0xfff3cd83); add(form,message,8); Button action=button("Iniciar sesión",true,()->{});
    form.addView(action,new LinearLayout.LayoutParams(-1,dp(50)));
    // Only the username is trimmed. Playback is stopped before signing in so the previous
    // account's stream does not keep playing.
    action.setOnClickListener(v->{ String u=user.getText().toString().trim(),pw=pass.getText().toString(); if(u.isEmpty()||pw.isEmpty()){message.setText("Completa tu usuario y contraseña.");return;} action.setEnabled(false);message.setText("Entrando a tu cuenta…");PlaybackService.stop(activity);
      // Login, history and plan are requested in sequence on one worker job; on success the
      // password field is cleared and the client routes home. A failure re-enables the button only
      // if the login screen is still current.
      int version=screenVersion; worker.execute(()->{ try{ JSONObject credentials=new JSONObject(); credentials.put("username",u); credentials.put("password",pw); NativeApi.customer("entrar",credentials); JSONObject h=NativeApi.customer("historial",null); JSONObject m=NativeApi.customer("musica/estado",null); cachePlan(m,h.optJSONObject("profile").optString("name","Cliente")); main.post(()->{if(closed||version!=screenVersion)return; applySeries(h); orders=h.optJSONArray("orders"); if(orders==null)orders=new JSONArray(); name=h.optJSONObject("profile").optString("name","Cliente"); musicState=m; offlineMode=false; signed=true; pass.setText(""); route("home");});}catch(Exception e){main.post(()->{if(version==screenVersion){message.setText(error(e));action.setEnabled(true);}});};}); });
    add(form,button("Olvidé mi usuario o contraseña",false,this::forgotPassword),12);
    add(form,button("Registrarme",false,()->accountForm(true)),12);
  }

    /**
     * One dialog for two flows. With create it registers with name, email, phone and password,
     * then calls restoreSession. Otherwise the first field holds the current password and a new
     * one is set.
     */
    private void accountForm(boolean create) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout f = column(); f.setPadding(dp(22), dp(12), dp(22), dp(12));
        scroll.addView(f);
        // The field is named name but, when changing the password, it carries the current
        // password.
        EditText name = field(f, create ? "Nombre completo" : "Contraseña actual",
                create ? InputType.TYPE_CLASS_TEXT : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        EditText email = create ? field(f, "Correo electrónico", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) : null;
        EditText phone = create ? field(f, "Celular", InputType.TYPE_CLASS_PHONE) : null;
        EditText newPassword = field(f, "Nueva contraseña", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText confirmation = field(f, "Confirma la contraseña", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView status = text("Mínimo 5 caracteres, con letras y números.", 14, 0xFFF3CD83); add(f, status, 8);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(create ? "Crear cuenta" : "Cambiar contraseña").setView(scroll)
                .setNegativeButton("Cancelar", null).setPositiveButton(create ? "Crear cuenta" : "Guardar", null)
                .create();
        // The positive button's listener is replaced once the dialog is shown, because an
        // AlertDialog button dismisses by default; this way a validation error keeps the dialog
        // open.
        dialog.setOnShowListener(i -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> {
                String password = newPassword.getText().toString();
                // The password needs at least one ASCII letter and one digit, only ASCII letters
                // and digits, and 5 to 128 characters. "abc12" passes; "abcde" and "ab1!x" fail.
                if (!password.matches("(?=.*[A-Za-z])(?=.*[0-9])[A-Za-z0-9]{5,128}") || !password.equals(confirmation.getText().toString())) {
                    status.setText("Escribe y confirma una contraseña válida de 5 a 128 caracteres."); return;
                }
                String nameValue = name.getText().toString();
                String emailValue = create ? email.getText().toString().trim() : ""; String phoneValue = create ? phone.getText().toString().trim() : "";
                // All ways out are disabled during the request and restored if it fails.
                save.setEnabled(false); dialog.setCancelable(false); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                worker.execute(() -> {
                    try {
                        NativeApi.customer(create ? "registro" : "cuenta/cambiar-clave", create
                                ? new JSONObject().put("name", nameValue).put("email", emailValue).put("phone", phoneValue).put("password", password)
                                : new JSONObject().put("currentPassword", nameValue).put("newPassword", password));
                        main.post(() -> {
                            // The dialog is dismissed before the closed check, so it never stays
                            // on screen after a success.
                            dialog.dismiss(); if (closed) return;
                            if (create) { toast("Cuenta creada. Compra tu plan desde Música."); restoreSession(); }
                            else { PlaybackService.stop(activity); toast("Contraseña actualizada."); }
                        });
                    } catch (Exception e) { main.post(() -> { status.setText(error(e)); save.setEnabled(true); dialog.setCancelable(true); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true); }); }
                });
            });
        });
        dialog.show();
    }

    /**
     * Loads the current account data, fills an edit dialog with it, and sends the changes together
     * with the current password.
     */
    private void updateCourtesyDetails() {
        task(() -> NativeApi.customer("cuenta/datos", null), data -> {
            ScrollView scroll = new ScrollView(activity);
            LinearLayout layout = column(); layout.setPadding(dp(22), dp(12), dp(22), dp(12)); scroll.addView(layout);
            EditText username = field(layout, "Usuario", InputType.TYPE_CLASS_TEXT);
            EditText name = field(layout, "Nombre completo", InputType.TYPE_CLASS_TEXT);
            EditText email = field(layout, "Correo electrónico", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            EditText phone = field(layout, "Celular con indicativo", InputType.TYPE_CLASS_PHONE);
            EditText password = field(layout, "Contraseña actual", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            username.setText(data.optString("username")); name.setText(data.optString("name"));
            email.setText(data.optString("email")); phone.setText(data.optString("phone"));
            TextView status = text("", 14, 0xFFF3CD83); add(layout, status, 8);
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Actualizar datos").setView(scroll)
                    .setNegativeButton("Cancelar", null).setNeutralButton("Cambiar contraseña", (d, w) -> accountForm(false))
                    .setPositiveButton("Guardar", null).create();
            dialog.setOnShowListener(i -> {
                Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                save.setOnClickListener(v -> {
                    String usernameValue = username.getText().toString(), nameValue = name.getText().toString(),
                            emailValue = email.getText().toString(), phoneValue = phone.getText().toString(), pass = password.getText().toString();
                    // Only Guardar is disabled; Cancelar still works during the request. Because of
                    // that, the error path checks isShowing before writing status.
                    save.setEnabled(false);
                    worker.execute(() -> {
                        try {
                            JSONObject result = NativeApi.customer("cuenta/datos", new JSONObject().put("username", usernameValue)
                                    .put("name", nameValue).put("email", emailValue).put("phone", phoneValue).put("currentPassword", pass));
                            // The shown name takes the server's value; the account screen is
                            // rebuilt only if it is the current route.
                            main.post(() -> { if (!closed) { dialog.dismiss(); this.name = result.optString("name", this.name); toast("Datos actualizados."); if ("account".equals(route)) route("account"); } });
                        } catch (Exception e) { main.post(() -> { if (dialog.isShowing()) { status.setText(error(e)); save.setEnabled(true); } }); }
                    });
                });
            });
            dialog.show();
        });
    }

    /**
     * Asks the server to email the username and a reset link. The reply's message is shown as it
     * is.
     */
    private void forgotPassword() {
        LinearLayout f = column(); f.setPadding(dp(22), dp(10), dp(22), dp(12));
        add(f, text("Recibirás tu usuario y un enlace temporal en tu correo registrado. Si olvidaste la contraseña, usa el enlace para crear una nueva y luego vuelve a iniciar sesión.", 14, 0xFFB6CBBB), 16);
        EditText email = field(f, "Correo registrado", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        TextView status = text("", 14, 0xFFF3CD83); f.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Recuperar acceso").setView(f)
                .setNegativeButton("Cerrar", null).setPositiveButton("Enviar enlace", null).create();
        dialog.setOnShowListener(i -> {
            Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            send.setOnClickListener(v -> {
                String value = email.getText().toString().trim();
                // Only a non-empty address is checked on the device; any other check is left to
                // the server.
                if (value.isEmpty()) { status.setText("Escribe tu correo registrado."); return; }
                send.setEnabled(false); status.setText("Solicitando enlace…");
                worker.execute(() -> {
                    try {
                        JSONObject result = NativeApi.customer("clave/solicitar", NativeApi.object("email", value));
                        // Enviar enlace is re-enabled on success too, so the user can request the link
                        // again.
                        main.post(() -> { if (dialog.isShowing()) { send.setEnabled(true); status.setText(result.optString("message")); } });
                    } catch (Exception e) { main.post(() -> { if (dialog.isShowing()) { send.setEnabled(true); status.setText(error(e)); } }); }
                });
            });
        });
        dialog.show();
    }

    /**
     * All navigation goes through here: signed out, it shows the login form; otherwise it tears
     * down root and rebuilds header, body, mini player and navigation. route(route) therefore
     * redraws the current screen.
     */
    public void route(String value) {
        if (!signed) { showAuth(false); return; }
        String desired = value;
        module = "musica";
        // Home, movies, library, cart and TV all open the music home.
        if ("home".equals(value) || "movies".equals(value) || "library".equals(value) || "cart".equals(value) || "tv".equals(value))
            desired = "music-home";
        // Downloads opens the music route on the downloaded-only library.
        if ("downloads".equals(desired)) { musicMode = "Descargadas"; musicLibraryFilter = "Descargadas"; musicCollection = null; musicSearchActive = false; desired = "music"; }
        // The library and the music home always open without a collection or search, so their nav
        // highlights match.
        if ("music-library".equals(desired) || "music-home".equals(desired)) { musicCollection = null; musicSearchActive = false; }
        // Offline, any route that does not start with music is refused with a toast and the
        // current screen stays as it is.
        if (offlineMode && !desired.startsWith("music") && !"home".equals(desired)) { toast("Se necesita conexión al servidor para abrir esta sección."); return; }
        route = desired;
        // Music screens use a darker background than the other screens.
        root.setBackgroundColor(desired.startsWith("music") ? 0xFF121212 : 0xFF0D120F);
        // Search and picker filters are cleared before the rebuild, so each screen opens
        // unfiltered.
        query = ""; genre = ""; artist = ""; album = ""; clearScreen();
        LinearLayout header = row(); header.setPadding(dp(18), dp(12), dp(18), dp(10));
        // Only routes outside music and home get a back arrow in the header.
        if (!"home".equals(route) && !route.startsWith("music")) {
            MusicLibraryView.IconAction back = new MusicLibraryView.IconAction(activity, "back");
            back.setContentDescription("Volver a Música"); back.setOnClickListener(v -> route("home"));
            header.addView(back, new LinearLayout.LayoutParams(dp(38), dp(42)));
        }
        ImageView logo = new ImageView(activity);
        logo.setImageResource(activity.getResources().getIdentifier("alpha_icon", "drawable", activity.getPackageName()));
        header.addView(logo, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView brand = title("ALPHA PLAY", 17); brand.setPadding(dp(10), 0, 0, 0);
        header.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
        // The cart button is built for every route, so updateCartIndicator always has a target,
        // even when the header is not added.
        cartButton = button("Carrito · " + cart.size(), false, () -> route("cart")); cartButton.setTextSize(11);
        cartButton.setContentDescription("Carrito de pedidos");
        header.addView(cartButton, new LinearLayout.LayoutParams(dp(88), dp(42)));
        // Music routes and the account screen draw without this header.
        if (!route.startsWith("music") && !"account".equals(route)) root.addView(header);
        // Weight 1 with zero height lets body fill the space between the header and the bottom
        // bars.
        body = column(); root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        if ("home".equals(route)) home();
        else if ("movies".equals(route)) browseMovies();
        else if ("music-home".equals(route)) showMusicHome();
        else if ("music-library".equals(route)) showMusicLibrary();
        else if ("music".equals(route)) { if (musicCollection != null) showMusicCollection(); else if (musicSearchActive) browseMusic(); else showMusicLibrary(); }
        else if ("library".equals(route)) library();
        else if ("account".equals(route)) account();
        else if ("cart".equals(route)) cart();
        else if ("tv".equals(route)) tv();
        else if ("downloads".equals(route)) offlineLibrary();
        // The mini player bar is built on every route; updateMini hides it when nothing is
        // playing.
        buildMusicMini();
        // Music routes end with the music bottom bar; the rest get the account card as their
        // bottom bar.
        if (route.startsWith("music")) { buildMusicNavigation(); return; }

        LinearLayout nav = row(); nav.setPadding(dp(18), dp(8), dp(18), dp(12));
        nav.setBackgroundColor(0xFF101712);
        LinearLayout account = row(); account.setPadding(dp(16), dp(10), dp(16), dp(10));
        account.setBackground(background("account".equals(route) ? 0xFF24412D : 0xFF19251D, 0xFF304537, 20));
        MusicLibraryView.IconAction accountIcon = new MusicLibraryView.IconAction(activity, "library");
        accountIcon.color = 0xFF8EE5AC; accountIcon.setClickable(false);
        account.addView(accountIcon, new LinearLayout.LayoutParams(dp(32), dp(32)));
        LinearLayout accountText = column(); accountText.setPadding(dp(12), 0, 0, 0);
        accountText.addView(title("Cuenta", 16));
        accountText.addView(text("Planes, renovaciones y pedidos", 12, 0xFFA9BDAE));
        account.addView(accountText, new LinearLayout.LayoutParams(0, -2, 1));
        account.addView(text("›", 25, 0xFF9CE9B6));
        account.setContentDescription("Cuenta: planes, renovaciones y pedidos");
        account.setOnClickListener(v -> route("account"));
        nav.addView(account, new LinearLayout.LayoutParams(-1, -2));
        root.addView(nav);
    }

    /**
     * Handles a launch intent carrying movie_id. Only 1 to 8 digits are accepted, and the extra is
     * removed so a later call does not reopen it. The catalogue is fetched before the details
     * dialog is shown.
     */
    public void openNotificationMovie() {
        if (!signed) return;
        String movieId = activity.getIntent().getStringExtra("movie_id");
        if (movieId == null || !movieId.matches("[0-9]{1,8}")) return;
        activity.getIntent().removeExtra("movie_id");
        // A dialog over any screen, so the launch's own refresh redrawing the screen does not drop it.
        worker.execute(() -> { try { JSONArray movies = NativeApi.movies(); main.post(() -> {
            if (closed || !signed) return;
            movieData = movies;
            JSONObject movie = movie(movieId);
            // movie() returns a placeholder without an id when the code is not in the catalogue,
            // so nothing is shown for an unknown code.
            if (movie.has("id")) movieDetails(movie);
        }); } catch (Exception error) { main.post(() -> { if (!closed) toast(error(error)); }); } });
    }

    private void heading(LinearLayout parent, String value, String detail) {
        add(parent, title(value, 27), 8); add(parent, text(detail, 14, 0xFFA8BDAE), 20);
    }

    private void home() {
        LinearLayout page = scrollPage(); page.setPadding(dp(20), dp(12), dp(20), dp(24));
        TextView mark = text("TU ESPACIO · ALPHA PLAY", 11, 0xFF8EDFA8); mark.setLetterSpacing(.12f);
        add(page, mark, 10);
        add(page, title("Hola, " + name, 29), 8);
        add(page, text(offlineMode ? "Sin conexión al servidor · Cuenta guardada" : "Todo lo que disfrutas, en un solo lugar.", 15, 0xFFAEBFB3), 24);
        // Offline, with an active plan and at least one downloaded track, home offers a direct
        // route to the downloaded library.
        if (offlineMode && musicState.optBoolean("active") && offline.tracks().length() > 0)
            add(page, button("Escuchar mis descargas", true, () -> {
                musicCollection = null; musicSearchActive = false; musicLibraryFilter = "Descargadas"; module = "musica";
                route("music-library");
            }), 16);

        dashboardCard(page, "Mis películas alquiladas", "Tus películas listas para ver y tus pedidos pendientes.",
                "play", 0xFF214D35, 0xFF17271E, () -> { libraryModule = "Películas"; libraryKind = "Vigentes"; route("library"); });
        // The music card appears only with an active plan and shows the whole days left, as
        // computed by days().
        if (musicState.optBoolean("active"))
            dashboardCard(page, "Mi música", days(musicState.optLong("expires")) + " días restantes · Artistas, álbumes y Tus me gusta",
                    "music", 0xFF234538, 0xFF182720, () -> { module = "musica"; route("music-home"); });

        TextView nextStory = title("Tu próxima historia", 21); nextStory.setPadding(0, dp(16), 0, dp(12));
        page.addView(nextStory);
        dashboardCard(page, "Alquilar películas", "Explora el catálogo y añade tus favoritas al carrito.",
                "search", 0xFF28352E, 0xFF1B231E, () -> { movieKind = "Películas"; route("movies"); });
        TextView planNote = text("Gestiona tu plan de Música desde Cuenta.", 13, 0xFF9EB2A5);
        planNote.setPadding(dp(2), dp(6), dp(2), dp(4)); page.addView(planNote);

        // The offline home offers sign-out behind a confirmation, since signing back in needs the
        // server.
        if (offlineMode) add(page, button("Cerrar sesión", false, () -> new AlertDialog.Builder(activity).setMessage("¿Cerrar tu sesión? Para volver a entrar necesitarás conexión al servidor.").setNegativeButton("Cancelar", null).setPositiveButton("Cerrar sesión", (d, w) -> logout()).show()), 14);
    }

    /**
     * A tappable card with a diagonal gradient, an icon box, a heading and a detail line; its
     * content description joins heading and detail for screen readers.
     */
    private void dashboardCard(LinearLayout parent, String heading, String detail, String icon,
                               int startColor, int endColor, Runnable action) {
        LinearLayout card = row(); card.setPadding(dp(18), dp(22), dp(16), dp(22));
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{startColor, endColor});
        gradient.setCornerRadius(dp(24)); card.setBackground(gradient);
        FrameLayout iconBox = new FrameLayout(activity);
        iconBox.setBackground(background(0x253BE17A, 0, 16));
        MusicLibraryView.IconAction iconView = new MusicLibraryView.IconAction(activity, icon);
        iconView.color = 0xFFB5F6CA; iconView.setClickable(false);
        iconBox.addView(iconView, new FrameLayout.LayoutParams(-1, -1));
        card.addView(iconBox, new LinearLayout.LayoutParams(dp(54), dp(62)));
        LinearLayout labels = column(); labels.setPadding(dp(15), 0, dp(8), 0);
        TextView headingView = title(heading, 21); headingView.setMaxLines(2); labels.addView(headingView);
        TextView detailView = text(detail, 13, 0xFFBBCEC1); detailView.setPadding(0, dp(7), 0, 0); labels.addView(detailView);
        card.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(text("›", 28, 0xFFB3EAC4));
        card.setContentDescription(heading + ". " + detail);
        card.setOnClickListener(v -> action.run());
        add(parent, card, 12);
    }

    /**
     * Resets series plan and titles to empty objects and stores that empty state in the offline
     * store.
     */
    private void applySeries(JSONObject state) {
        seriesState = new JSONObject(); seriesTitles = new JSONArray();
        offline.rememberSeries(seriesState);
    }

    private void enterSeries() { libraryModule = "Series"; libraryKind = "Vigentes"; route("library"); }

    /**
     * The button label has three states: enter when active, the pending order code when one
     * exists, and the purchase offer otherwise.
     */
    private void seriesCard(LinearLayout parent) {
        LinearLayout card = column(); card.setPadding(dp(18), dp(16), dp(18), dp(16));
        card.setBackground(background(0xFF17271C, 0xFF345B40, 18));
        add(card, title("Series", 21), 8);
        boolean active = seriesState.optBoolean("active");
        JSONObject pending = seriesState.optJSONObject("pending");
        add(card, text(active ? days(seriesState.optLong("expires")) + " días restantes · Plan conjunto"
                : "Todas las series y anime · $7.000 COP / mes", 14, 0xFFACD7BA), 12);
        add(card, button(active ? "Entrar a Series" : pending != null
                ? "Pedido " + pending.optString("code") + " pendiente" : "Adquirir Series · $7.000",
                true, () -> { if (active) enterSeries(); else requestSeries(); }), 0);
        if (active && "account".equals(route))
            add(card, button("Gestionar plan", false, this::requestSeries), 8);
        add(parent, card, 18);
    }

    /**
     * A pending series order reopens its payment instructions. Otherwise a confirmation dialog
     * posts a new order and shows its confirmation.
     */
    private void requestSeries() {
        JSONObject pending = seriesState.optJSONObject("pending");
        if (pending != null) { orderConfirmation(pending); return; }
        new AlertDialog.Builder(activity).setTitle("Series · $7.000 COP / mes")
                .setMessage(seriesState.optBoolean("active")
                        ? "¿Deseas agregar un mes adicional a tu plan actual? Conservas los días que te quedan. El mes adicional se suma al vencimiento vigente cuando se verifique el pago y se autorice la renovación. Total: $7.000 COP."
                        : "Un solo plan para todas las series y el catálogo Anime por $7.000 COP. El mes empieza al autorizar el pago. Las películas normales y el plan de Música van por separado.")
                .setNegativeButton("Cancelar", null).setPositiveButton(
                        seriesState.optBoolean("active") ? "Agregar un mes" : "Solicitar plan",
                        (d, w) -> task(() -> NativeApi.customer("series/pedido", new JSONObject()), this::orderConfirmation))
                .show();
    }

    /**
     * Shows a series' code, genre, episode count, synopsis and note. The positive button plays the
     * series when the plan is active, or requests the plan when it is not.
     */
    private void seriesDetails(JSONObject show) {
        LinearLayout f = column(); f.setPadding(dp(20), dp(10), dp(20), dp(10));
        add(f, text("Código #" + show.optString("id") + " · " + show.optString("genre"), 13, 0xFF86E8A6), 10);
        add(f, title("Incluido en Series", 20), 8);
        add(f, !seriesState.optBoolean("active") ? text("$7.000 COP al mes por todo el catálogo de Series.", 14, 0xFFB6CBBB)
                : text(days(seriesState.optLong("expires")) + " días restantes · Acceso activo", 14, 0xFF8FE7AD), 12);
        if (show.optInt("episodes") > 0)
            add(f, text(show.optInt("episodes") + " episodios · temporadas y partes ordenadas", 14, 0xFFB6CBBB), 10);
        add(f, text(show.optString("synopsis", "Sinopsis por confirmar."), 15, 0xFFB6CBBB), 12);
        if (!show.optString("availabilityNote").isEmpty())
            add(f, text(show.optString("availabilityNote"), 14, 0xFFE7C38A), 12);
        ScrollView scroll = new ScrollView(activity); scroll.addView(f);
        boolean active = seriesState.optBoolean("active");
        new AlertDialog.Builder(activity).setTitle(show.optString("title")).setView(scroll)
                .setNegativeButton("Cerrar", null)
                .setPositiveButton(active ? "Ver temporadas y capítulos" : "Adquirir plan", (d, w) -> {
                    if (!active) { requestSeries(); return; }
                    try {
                        // The copy made through toString lets code be added without changing the
                        // catalogue object the dialog was built from.
                        JSONObject playable = new JSONObject(show.toString());
                        playable.put("code", show.optString("id"));
                        playMovie(playable);
                    } catch (Exception e) { toast(error(e)); }
                })
                .show();
    }

  /**
   * Three layouts. With commerce enabled, a card with buy or renew goes to checkout. Otherwise an
   * active plan outside the account screen gets only a days-left label, and every other case gets
   * the full card with pending-order handling.
   */
  private void planCard(LinearLayout page) {
    if (commerceEnabled()) {
      LinearLayout card = column(); card.setPadding(dp(18),dp(18),dp(18),dp(18)); card.setBackground(background(-15259876,-13345984,18));
      boolean active = musicState.optBoolean("active"); add(card,title("Música",21),8); add(card,text(active ? days(musicState.optLong("expires"))+" días restantes" : musicPrice(),14,-5449798),12);
      // Only the first add depends on active; the Renovar or Comprar button is added in both cases
      // and is primary only when the plan is inactive.
      if (active) add(card,button("Entrar a Música",true,()->{module="musica";route("music-home");}),8); add(card,button(active?"Renovar":"Comprar",!active,this::requestMusic),8); add(page,card,20); return;
    }
    if (musicState.optBoolean("active") && !"account".equals(route)) {
      // planLabel is kept so refresh can update the days-left text without rebuilding the screen.
      planLabel=text("♫ "+days(musicState.optLong("expires"))+" días restantes",13,-7346259); add(page,planLabel,14); return;
    }
    LinearLayout card=column(); card.setPadding(dp(18),dp(18),dp(18),dp(18)); card.setBackground(background(-15259876,-13345984,18));
    boolean active=musicState.optBoolean("active"); JSONObject pending=musicState.optJSONObject("pending");
    add(card,title("Música",21),8);
    add(card,planLabel=text(active?days(musicState.optLong("expires"))+" días restantes":musicPrice(),14,-5449798),12);
    add(card,button(!active?pending!=null?"Ver pedido pendiente":"Comprar Música":"Entrar a Música",true,()->{if(active){module="musica";route("music-home");}else requestMusic();}),0);
    if (active) add(card,button("Gestionar plan",false,this::requestMusic),8);
    add(page,card,20);
  }
  /**
   * Formats with the Colombian Spanish locale, which groups thousands with a dot: 12000 becomes
   * "$12.000 COP al mes". A missing or zero price gives a generic text.
   */
  private String musicPrice(){int p=musicState.optInt("price");return p>0?String.format(new Locale("es","CO"),"$%,d COP al mes",p):"Consulta el precio de tu plan";}
  /**
   * With commerce enabled it opens checkout for the plan alone. Otherwise a pending order is
   * reopened, or a confirmation dialog posts a new plan order.
   */
  private void requestMusic(){
    if(commerceEnabled()){purchase(null,new JSONArray(),true);return;}
    JSONObject pending=musicState.optJSONObject("pending");
    if(pending!=null){orderConfirmation(pending);return;}
    new AlertDialog.Builder(activity).setTitle("Música · "+musicPrice()).setMessage(musicState.optBoolean("active")?"¿Deseas agregar un mes adicional a tu plan actual? Conservas los días que te quedan. Se suman 30 días al vencimiento vigente cuando se verifique el pago y se autorice la renovación.":"Incluye Música por 30 días desde la autorización. Puedes revisar el QR y enviar tu pedido por WhatsApp. El acceso requiere verificar y autorizar el pago.").setNegativeButton("Volver",null).setPositiveButton(musicState.optBoolean("active")?"Agregar un mes":"Preparar pedido",(d,w)->task(()->NativeApi.customer("musica/pedido",new JSONObject()),this::orderConfirmation)).show();
  }
  // Whole days left until the given epoch millis, never negative.
  private long days(long x){return Math.max(0,(long)Math.ceil((x-System.currentTimeMillis())/86400000.0));}

  private void dismissSearch(){if(searchPopup!=null){searchPopup.dismiss();searchPopup=null;}}
  /**
   * Commits the typed query: earlier matches and pending suggestions are dropped and the keyboard
   * is hidden. On the music route results go only to the grid; elsewhere a "Buscando…" popup is
   * shown first and filter(true) replaces it with the matches.
   */
  private void submitSearch(){
    if(searchInput==null) return;
    lastSearchMatches=new ArrayList<>(); query=searchInput.getText().toString(); suggestionGeneration++;
    if(suggestionTask!=null)main.removeCallbacks(suggestionTask); if(suggestionBox!=null)suggestionBox.removeAllViews();
    ((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(),0);
    boolean music="music".equals(route); if(music){dismissSearch();if(status!=null)status.setText("Buscando…");} else showSearchPopup(Collections.<JSONObject>emptyList(),"Buscando…"); filter(!music);
  }
  private void browserBase(String title,String placeholder){
    LinearLayout base=column(); base.setPadding(dp(18),dp(8),dp(18),dp(8)); add(base,title(title,26),8);
    // Input is capped at 100 characters; the keyboard's action key is set to search.
    LinearLayout searchRow=row(); searchInput=new EditText(activity); searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)}); searchInput.setSingleLine(true); searchInput.setTextSize(14); searchInput.setTextColor(Color.WHITE); searchInput.setHintTextColor(-7230823); searchInput.setHint(placeholder); searchInput.setPadding(dp(14),dp(10),dp(8),dp(10)); searchInput.setBackground(background(-15062496,-13283266,15)); searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH); searchRow.addView(searchInput,new LinearLayout.LayoutParams(0,dp(46),1));
    Button action=button("⌕ Buscar",true,this::submitSearch); action.setContentDescription("Buscar y mostrar coincidencias"); action.setTextSize(12); LinearLayout.LayoutParams actionParams=new LinearLayout.LayoutParams(dp(95),dp(46)); actionParams.leftMargin=dp(6); searchRow.addView(action,actionParams); base.addView(searchRow);
    suggestionBox=column(); base.addView(suggestionBox);
    // The keyboard search key does the same as the Buscar button.
    searchInput.setOnEditorActionListener((view,actionId,event)->{if(actionId==EditorInfo.IME_ACTION_SEARCH){submitSearch();return true;}return false;});
    // Each keystroke raises both generations, cancels the pending suggestion and closes the popup.
    // On the music route it filters live and queues local suggestions; elsewhere only query
    // changes until a submit.
    searchInput.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}@Override public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString();filterGeneration++;suggestionGeneration++;if(suggestionTask!=null)main.removeCallbacks(suggestionTask);dismissSearch();if("music".equals(route)){filter();queueMusicSuggestions(s.toString());}}@Override public void afterTextChanged(Editable s){}});
    body.addView(base);
  }
  /**
   * Shows up to three suggestion chips from the local catalogue, 220 ms after the last keystroke,
   * ranked by MusicSuggestions.rank with a genre fallback.
   */
  private void queueMusicSuggestions(String raw){
    // Generation, screen, section and kind are captured so the background scan uses the values
    // from this keystroke.
    int generation=++suggestionGeneration; int screen=screenVersion; String typed=raw.trim(); String section=module; String kind=musicKind;
    if(suggestionTask!=null)main.removeCallbacks(suggestionTask); if(suggestionBox!=null)suggestionBox.removeAllViews();
    // Fewer than two typed characters only clear the chips.
    if(typed.length()<2)return;
    suggestionTask=()->searchWorker.execute(()->{
      // The catalogue reference is read once, so a sync that replaces musicData during the scan
      // does not affect it.
      JSONArray snapshotData=musicData; if(snapshotData==null||generation!=suggestionGeneration||closed)return;
      List<JSONObject> matches=new ArrayList<>(); List<Integer> priorities=new ArrayList<>();
      for(int index=0;index<snapshotData.length();index++){
        // Checked on every item so a newer keystroke or close() can abort a long scan.
        if(generation!=suggestionGeneration||closed)return;
        JSONObject item=snapshotData.optJSONObject(index);
        // Items outside the current section are skipped; in the infantil section the kind (audio
        // or video) must also match.
        if(item==null||!AppRules.module(item.optString("section"),section)||("infantil".equals(section)&&!kind.equals(item.optString("kind"))))continue;
        int priority=MusicSuggestions.rank(item.optString("title"),item.optString("artist"),typed);
        // When title and artist do not match, a genre containing the typed text gets rank 7.
        if(priority<0&&AppRules.normal(item.optString("genre")).contains(AppRules.normal(typed)))priority=7;
        if(priority<0)continue;
        // Keep the seven best-ranked items, ordered by rank.
        int place=0; while(place<priorities.size()&&priorities.get(place)<=priority)place++;
        // Placing after equal ranks keeps catalogue order among ties: ranks [0,2,7] plus a new 2
        // become [0,2,2,7]. When an eighth item is held, the last one is dropped.
        if(place<7){priorities.add(place,priority);matches.add(place,item);if(matches.size()>7){matches.remove(7);priorities.remove(7);}}
      }
      main.post(()->{
        // The chips are drawn only if the same screen, the same generation and the suggestion box
        // are all still current.
        if(closed||screen!=screenVersion||generation!=suggestionGeneration||suggestionBox==null)return;
        suggestionBox.removeAllViews(); if(matches.isEmpty())return; Set<String> shown=new HashSet<>();
        for(JSONObject item:matches){
          for(String candidate:new String[]{item.optString("title"),item.optString("artist"),item.optString("genre")}){
            // A candidate must contain the typed text; chips are deduplicated by normalized text,
            // so the same artist on several songs appears once.
            if(candidate.isEmpty()||!AppRules.normal(candidate).contains(AppRules.normal(typed))||!shown.add(AppRules.normal(candidate)))continue;
            // Tapping a chip puts its text in the field, and the text watcher then filters and
            // suggests again.
            Button chip=button("⌕  "+candidate,false,()->{if(searchInput==null)return;searchInput.setText(candidate);searchInput.setSelection(searchInput.length());});
            chip.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); chip.setSingleLine(true); chip.setEllipsize(TextUtils.TruncateAt.END); add(suggestionBox,chip,2);
            if(shown.size()>=3)break;
          }
          // The search stops after three chips, counting over all items.
          if(shown.size()>=3)return;
        }
      });
    });
    main.postDelayed(suggestionTask,220);
  }
  /**
   * Requests server suggestions 450 ms after typing, when at least three characters are typed. Up
   * to six returned ids are mapped to catalogue items in the same section, and they are shown only
   * while a search popup is open.
   */
  private void suggestMusic(String raw){
    int generation=++suggestionGeneration; int screen=screenVersion; String query=raw.trim(); String section=module; String kind=musicKind; JSONArray snapshotData=musicData; if(suggestionTask!=null)main.removeCallbacks(suggestionTask);
    if(query.length()<3)return;
    suggestionTask=()->searchWorker.execute(()->{
      if(generation!=suggestionGeneration||closed)return;
      try{
        JSONObject body=NativeApi.object("q",query); body.put("module",section); body.put("kind",kind);
        JSONObject data=NativeApi.json("https://streaming.example/api/musica/sugerencias",body);
        JSONArray ids=data.optJSONArray("items"); List<JSONObject> result=new ArrayList<>();
        // Ids with no matching local item are skipped, so the server never adds items the device
        // cannot show.
        if(ids!=null&&snapshotData!=null)for(int index=0;index<Math.min(6,ids.length());index++){
          String id=ids.optJSONObject(index).optString("id");
          for(int item=0;item<snapshotData.length();item++){
            JSONObject candidate=snapshotData.optJSONObject(item);
            if(candidate!=null&&id.equals(candidate.optString("id"))&&AppRules.module(candidate.optString("section"),section)&&(!"infantil".equals(section)||kind.equals(candidate.optString("kind")))){result.add(candidate);break;}
          }
        }
        main.post(()->{if(!closed&&screen==screenVersion&&generation==suggestionGeneration&&searchPopup!=null&&!result.isEmpty())showSuggestions(result);});
      }catch(Exception ignored){}
    });
    main.postDelayed(suggestionTask,450);
  }
  /**
   * Keeps the earlier matches first and appends each addition whose id is not already present.
   */
  private void showSuggestions(List<JSONObject> additions){
    List<JSONObject> combined=new ArrayList<>(lastSearchMatches); Set<String> ids=new HashSet<>();
    for(JSONObject existing:combined)ids.add(existing.optString("id"));
    for(JSONObject addition:additions)if(ids.add(addition.optString("id")))combined.add(addition);
    showSearchPopup(combined,"Coincidencias y sugerencias");
  }
  /**
   * The music route never shows the popup; its results go to the grid.
   */
  private void showSearchPopup(List<JSONObject> matches,String heading){
    if("music".equals(route)){dismissSearch();return;}
    // Without a window token the search field is not attached, and a popup cannot anchor to it.
    if(searchInput==null||searchInput.getWindowToken()==null)return; dismissSearch();
    LinearLayout content=column(); content.setPadding(dp(12),dp(10),dp(12),dp(10)); content.setBackground(background(-15325923,-12618927,16));
    LinearLayout sheetHeader=row(); sheetHeader.addView(text(heading,13,-7346259),new LinearLayout.LayoutParams(0,-2,1)); Button close=button("✕",false,this::dismissSearch); close.setContentDescription("Cerrar coincidencias"); sheetHeader.addView(close,new LinearLayout.LayoutParams(dp(42),dp(36))); content.addView(sheetHeader);
    // The empty-result text is skipped while the heading still says "Buscando…".
    LinearLayout results=column(); if(matches.isEmpty()&&!"Buscando…".equals(heading))add(results,text("No encontramos coincidencias. Prueba otro título o artista.",14,-4797509),8);
    // Shows at most 12 options. A music option is added to visible if missing so the queue
    // contains it, then played; any other option opens the movie details.
    for(JSONObject match:matches.subList(0,Math.min(12,matches.size()))){Button option=button(match.optString("title")+"\n"+match.optString("artist",match.optString("genre")),false,()->{dismissSearch();if("music".equals(route)){boolean found=false;for(JSONObject existing:visible)if(existing.optString("id").equals(match.optString("id")))found=true;if(!found)visible.add(match);playMusic(match);}else movieDetails(match);});option.setTextSize(13);option.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);option.setMaxLines(2);option.setEllipsize(TextUtils.TruncateAt.END);add(results,option,5);}
    // Each row takes about 65 dp, capped by half the screen height clamped to 100–330 dp. At
    // density 3 on a 2000 px tall screen the cap is 990 px, and three matches take 585 px.
    ScrollView scroll=new ScrollView(activity); scroll.addView(results); int maxContentHeight=Math.max(dp(100),Math.min(dp(330),activity.getResources().getDisplayMetrics().heightPixels/2)); content.addView(scroll,new LinearLayout.LayoutParams(-1,matches.isEmpty()?-2:Math.min(maxContentHeight,dp(65)*Math.min(12,matches.size()))));
    // The width is the screen width minus 36 dp, at most 520 dp. The popup is not focusable, so
    // typing stays in the search field.
    searchPopup=new PopupWindow(content,Math.min(activity.getResources().getDisplayMetrics().widthPixels-dp(36),dp(520)),-2,false); searchPopup.setBackgroundDrawable(background(-15325923,-12618927,16)); searchPopup.setElevation(dp(14)); searchPopup.setOutsideTouchable(true); searchPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED); searchPopup.showAsDropDown(searchInput,0,dp(6));
  }
  /**
   * The chip equal to selection is drawn primary to show it is selected; each tap passes the
   * chip's label to action.
   */
  private void chips(String[] values,String selection,Consumer<String> action){ HorizontalScrollView scroller=new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false); LinearLayout row=row(); row.setPadding(dp(18),dp(5),dp(18),dp(5)); for(String item:values){Button chip=button(item,item.equals(selection),()->action.accept(item));chip.setTextSize(12);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,dp(40));params.rightMargin=dp(7);row.addView(chip,params);} scroller.addView(row); body.addView(scroller); }
  /**
   * Music shows one row per line, movies show four columns on screens at least 700 dp wide and two
   * otherwise; the weight lets the grid take the remaining height.
   */
  private void grid(){ visible.clear(); status=text("Cargando…",13,-4798020); status.setPadding(dp(18),dp(5),dp(18),dp(7)); body.addView(status); count=status; grid=new GridView(activity); grid.setNumColumns("music".equals(route)?1:activity.getResources().getConfiguration().screenWidthDp>=700?4:2); grid.setHorizontalSpacing(dp(12)); grid.setVerticalSpacing(dp(12)); grid.setPadding(dp(18),dp(5),dp(18),dp(14)); grid.setClipToPadding(false); adapter=new GridAdapter(); grid.setAdapter(adapter); body.addView(grid,new LinearLayout.LayoutParams(-1,0,1)); }
  private boolean viewingMovies(){return "movies".equals(route)||"library".equals(route);}
  /**
   * The entries are copied first because loadCover writes into the same map while the loop runs.
   */
  private void refreshMovieArtwork(){for(Map.Entry<ImageView,JSONObject> binding:new ArrayList<>(movieArtworkBindings.entrySet()))if(binding.getKey()!=null)loadCover(binding.getValue(),binding.getKey(),false);}
  /**
   * Fetches the movie catalogue when ArtworkRules.refreshDue allows it on the elapsed-time clock.
   * Only one fetch runs at a time, and never offline, signed out or after close.
   */
  private void reloadMovies(boolean manual){
    if(closed||offlineMode||!signed||movieLoading)return;
    long now=SystemClock.elapsedRealtime();if(!ArtworkRules.refreshDue(now,movieCatalogAttempt,manual))return;
    // The attempt time is stored before the request, so a failed fetch also counts toward the next
    // due time.
    movieCatalogAttempt=now;movieLoading=true;if(manual)toast("Actualizando catálogo…");
    // The catalogue is compared with the previous one as text. The movie grid filters again only
    // when the content changed; otherwise visible posters are reloaded. Both paths clear
    // movieLoading first.
    worker.execute(()->{try{JSONArray movies=NativeApi.movies();String snapshot=movies.toString();main.post(()->{movieLoading=false;if(closed||!signed)return;boolean changed=!snapshot.equals(movieCatalogueSnapshot);movieCatalogueSnapshot=snapshot;movieData=movies;if("movies".equals(route)&&changed)filter();else if(viewingMovies())refreshMovieArtwork();if(manual)toast("Catálogo actualizado.");});}catch(Exception e){main.post(()->{movieLoading=false;if(closed)return;if(viewingMovies())refreshMovieArtwork();if("movies".equals(route)&&movieData==null&&status!=null)status.setText(error(e));if(manual)toast(error(e));});}});
  }
  /**
   * A cached catalogue is filtered at once, then a background reload is tried.
   */
  private void browseMovies(){ browserBase("Encuentra tu historia","Buscar película o código"); movieKind="Películas"; LinearLayout tools=row(); tools.setPadding(dp(18),dp(4),dp(18),dp(4)); tools.addView(button("Géneros",false,()->pickGenre(false))); tools.addView(button("Actualizar catálogo",false,()->reloadMovies(true))); body.addView(tools); grid(); if(movieData!=null)filter(); reloadMovies(false); }

    /**
     * Builds the search screen for the current module. Infantil gets a switch between music and
     * videos; the main module gets artist, album, genre and discover buttons. Either way, results
     * are filtered once the catalogue is loaded.
     */
    private void browseMusic() {
        Runnable done;
        if ("infantil".equals(module)) {
            browserBase("Buscar en Infantil", "Buscar canciones, cuentos o videos infantiles");
            chips(new String[]{"Música infantil", "Videos infantiles"},
                    "video".equals(musicKind) ? "Videos infantiles" : "Música infantil",
                    label -> {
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
            // The four buttons get equal widths and tighter padding so they fit on one row.
            for (int i = 0; i < row.getChildCount(); i++) {
                final Button b = (Button) row.getChildAt(i);
                b.setTextSize(12);
                b.setPadding(dp(5), 0, dp(5), 0);
                b.setMinWidth(0);
                b.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1));
            }
            body.addView(row);
            grid();
            done = this::filter;
        }
        loadMusicData(done);
    }

    /**
     * Items of the loaded catalogue that belong to the current module; it returns an empty list
     * when nothing is loaded.
     */
    private List<JSONObject> moduleTracks() {
        List<JSONObject> out = new ArrayList<>();
        if (musicData != null) for (int i = 0; i < musicData.length(); i++) {
            JSONObject item = musicData.optJSONObject(i);
            if (item != null && AppRules.module(item.optString("section"), module)) out.add(item);
        }
        return out;
    }

    /**
     * Builds a Descubrir queue and starts it. Candidates are available audio tracks in the musica
     * section; online, downloaded ones are left out. DiscoverOrder draws from them, avoiding
     * recent plays and up to 120 earlier discoveries.
     */
    private void discoverMusic() {
        if (!"musica".equals(module)) return;
        // Without an active plan this opens the plan purchase instead.
        if (!musicState.optBoolean("active")) {
            requestMusic();
            return;
        }
        final int generation = ++discoverRequest;
        final int version = screenVersion;
        final List<String> avoid = new ArrayList<>(recent);
        final List<String> history = new ArrayList<>(discoverIds.subList(0,
                Math.min(120, discoverIds.size())));
        final JSONObject state = musicState.optJSONObject("offline");
        // The offline profile's account value names the per-account history key; an empty profile
        // means no history is stored.
        final String profile = state == null ? "" : state.optString("account");
        final SharedPreferences discoveries = activity.getSharedPreferences("discover-history", Context.MODE_PRIVATE);
        toast("Buscando música nueva…");
        worker.execute(() -> {
            try {
                // Offline, the draw uses the downloaded tracks instead of the server catalogue.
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
                    // Only a 64-character hex account value is used as a preference key. If the
                    // stored history cannot be parsed, the in-memory list from discoverIds is
                    // kept.
                    if (profile.matches("[a-f0-9]{64}")) {
                        JSONArray storedHistory = new JSONArray(discoveries.getString(profile, "[]"));
                        profileHistory.clear();
                        for (int i = 0; i < Math.min(120, storedHistory.length()); i++)
                            profileHistory.add(storedHistory.optString(i));
                    }
                } catch (Exception ignored) {}
                List<JSONObject> candidates = new ArrayList<>();
                for (int i = 0; i < catalog.length(); i++) {
                    JSONObject item = catalog.optJSONObject(i);
                    if (item != null && "audio".equals(item.optString("kind"))
                            && "musica".equals(item.optString("section"))
                            && item.optBoolean("available", true)) candidates.add(item);
                }
                // Offline every downloaded candidate is eligible; online tracks already saved on
                // the device are filtered out so Descubrir brings new music.
                List<JSONObject> pool = offlineOnly
                        ? candidates
                        : DiscoverOrder.notDownloaded(candidates, saved, track -> track.optString("id"));
                List<JSONObject> selected = DiscoverOrder.draw(pool, avoid, profileHistory,
                        track -> track.optString("id"));
                List<String> nextHistory = DiscoverOrder.history(selected, profileHistory,
                        track -> track.optString("id"));
                main.post(() -> {
                    // The result is dropped if the client closed, signed out, changed screen,
                    // started a newer discovery or left the musica module.
                    if (closed || !signed || version != screenVersion || generation != discoverRequest
                            || !"musica".equals(module)) return;
                    musicData = catalog;
                    // Only a draw from the server's catalogue shows that the connection is back.
                    if (!offlineOnly) offlineMode = false;
                    if (selected.isEmpty()) {
                        toast("No hay canciones nuevas fuera de tus descargas. Puedes seguir escuchando tu biblioteca.");
                        return;
                    }
                    // History is stored only for a non-empty draw and only under a valid account
                    // key.
                    if (profile.matches("[a-f0-9]{64}")) discoveries.edit().putString(profile,
                            new JSONArray(nextHistory).toString()).apply();
                    discoverIds = new ArrayList<>();
                    for (JSONObject item : selected) discoverIds.add(item.optString("id"));
                    // Switches the service to mode 4, the mode that cyclePlaybackMode labels "DJ ·
                    // Recomendaciones", with no preset queue, before the drawn tracks start.
                    PlaybackService.configureMode(4, Collections.emptyList());
                    // The full player opens after playback starts, only if the same conditions
                    // still hold and the app is in the foreground.
                    PlaybackService.play(activity, selected, selected.get(0).optString("id"),
                            () -> {
                                if (closed || !signed || !foregroundUi || version != screenVersion
                                        || generation != discoverRequest || !"musica".equals(module)) return;
                                updateMini();
                                playerDialog();
                            });
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (closed || !signed || version != screenVersion || generation != discoverRequest) return;
                    toast("Descubrir necesita conexión para buscar música nueva. Tus descargas siguen disponibles en Tu biblioteca.");
                });
            }
        });
    }

    /**
     * Pre-authorizes music playback for the first audio track of the current module, at most once
     * every 60 s. The predicate passed in lets the call stop once the client is closed.
     */
    private void warmMusicSession() {
        if (closed || offlineMode || !signed || !musicState.optBoolean("active")
                || musicSessionWarming || musicData == null) return;
        long now = SystemClock.elapsedRealtime();
        if (lastMusicSessionWarm > 0 && now - lastMusicSessionWarm < 60_000) return;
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
        musicSessionWarming = true;
        lastMusicSessionWarm = now;
        String requestedTrack = trackId;
        worker.execute(() -> {
            try {
                NativeApi.authorizeMusicIfMissing(requestedTrack, () -> !closed);
            } catch (Exception ignored) {
            } finally {
                // The flag is cleared on the main thread whether the call succeeded or not.
                main.post(() -> musicSessionWarming = false);
            }
        });
    }

    /**
     * Loads the music data with three paths. Offline, downloaded tracks and the saved library are
     * used at once. Online, a cached active plan with saved tracks is shown immediately, then a
     * worker fetches the rest. Note that after can run twice, once now and once when the fetch
     * returns.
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
            // The cached copy is used only for the first load (musicData null) and only for an
            // active cached plan with saved tracks.
            if (musicData == null && cached.getJSONObject("plan").optBoolean("active")
                    && cachedTracks.length() > 0) {
                musicData = cachedTracks;
                restoreMusicLibrary();
                after.run();
                shownCached = true;
            }
        } catch (Exception ignored) {}
        // The catalog is fetched when nothing is loaded yet or only the saved copy was shown.
        final boolean fetchCatalog = musicData == null || shownCached;
        worker.execute(() -> {
            try {
                    final JSONObject data = new JSONObject();
                    // The catalogue is requested only when needed. Favorites, recent,
                    // recommendations, plan and playlists are always fetched, in sequence; any
                    // failure falls through to the catch.
                    if (fetchCatalog) data.put("catalog", NativeApi.music());
                    data.put("favorites", NativeApi.customer("musica/favoritos", null));
                    data.put("recent", NativeApi.customer("musica/recientes", null));
                    data.put("recommended", NativeApi.customer(
                            "musica/recomendaciones?modulo=" + module, null));
                    data.put("plan", NativeApi.customer("musica/estado", null));
                    data.put("lists", NativeApi.customer("musica/listas", null));
                    main.post(() -> {
                        if (closed || version != screenVersion || !signed) return;
                        if (data.has("catalog")) musicData = data.optJSONArray("catalog");
                        favorites.clear();
                        // The server's favorites replace the local set completely.
                        JSONArray saved = data.optJSONObject("favorites").optJSONArray("ids");
                        for (int i = 0; i < saved.length(); i++) favorites.add(saved.optString(i));
                        recent = ids(data.optJSONObject("recent").optJSONArray("items"));
                        // Recommendations are rotated so the order on the home screen changes from
                        // minute to minute.
                        recommended = rotateRecommendations(ids(
                                data.optJSONObject("recommended").optJSONArray("items")));
                        musicState = data.optJSONObject("plan");
                        // cachePlan renews the offline profile with the new plan and the current
                        // name.
                        cachePlan(musicState, name);
                        playlists = data.optJSONObject("lists").optJSONArray("lists");
                        saveMusicLibrary();
                        warmMusicSession();
                        syncSavedDownloads();
                        after.run();
                        // The welcome dialog is posted after after.run, so the screen is drawn
                        // before the dialog appears.
                        main.post(NativeClient.this::musicWelcome);
                    });
            } catch (Exception exception) {
                main.post(() -> {
                    if (closed || version != screenVersion || !signed) return;
                    // An invalid session stops playback and wipes the offline data before showing
                    // the login form.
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
                        musicState = cached.getJSONObject("plan");
                        musicData = offline.tracks();
                        restoreMusicLibrary();
                        after.run();
                    } catch (Exception ignored) {
                        // Without a cached profile, body shows an error with a retry button that
                        // redraws the same route.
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

    /**
     * A loading line holds the page until loadMusicData calls back, then the home view replaces
     * it; the route check ignores a callback that arrives after navigation.
     */
    private void showMusicHome() {
        final int version = screenVersion;
        module = "musica";
        TextView loading = text("Preparando tu música…", 16, -5000269);
        loading.setPadding(dp(20), dp(24), dp(20), dp(24));
        body.addView(loading);
        loadMusicData(() -> {
            if (closed || version != screenVersion || !"music-home".equals(route)) return;
            body.removeAllViews();
            musicScreen = new MusicLibraryView(activity, musicActions, moduleTracks(), playlists, name);
            body.addView(musicScreen.home(recent, recommended, () -> route("account")),
                    new LinearLayout.LayoutParams(-1, -1));
        });
    }

    /**
     * Infantil shows the children's view; the main module shows the library with the current
     * filter chip.
     */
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

    /**
     * Built at once from the data already loaded; it fetches nothing.
     */
    private void showMusicCollection() {
        musicScreen = new MusicLibraryView(activity, musicActions, moduleTracks(), playlists, name);
        body.addView(musicScreen.collection(musicCollection),
                new LinearLayout.LayoutParams(-1, -1));
    }

    /**
     * route("music") with the search flag set builds the search screen, which sets searchInput
     * before it is focused here.
     */
    private void openMusicSearch() {
        musicMode = "Todo";
        musicSearchActive = true;
        musicCollection = null;
        route("music");
        if (searchInput != null) {
            searchInput.requestFocus();
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Saves a collection as a playlist of the same name in one background task: it finds or
     * creates the playlist, then adds every track id. On success the saved tracks are queued for
     * download.
     */
    private void saveMusicCollection(String title, List<JSONObject> tracks) {
        if (tracks.isEmpty()) { toast("Todavía no hay canciones en esta colección."); return; }
        if (offlineMode) { toast("Conéctate para guardar una playlist."); return; }
        task(() -> {
            JSONArray existing = NativeApi.customer("musica/listas", null).optJSONArray("lists");
            String destination = "";
            // Names are stored at most 80 characters long, so matching uses the same cut.
            String storedName = title.substring(0, Math.min(80, title.length()));
            // Name match is exact, against the title cut to 80 characters as it is stored; with
            // duplicate names the last matching playlist receives the tracks.
            for (int i = 0; i < existing.length(); i++)
                if (storedName.equals(existing.optJSONObject(i).optString("name")))
                    destination = existing.optJSONObject(i).optString("id");
            if (destination.isEmpty()) {
                JSONObject create = NativeApi.object("action", "create");
                create.put("name", storedName);
                // After creating, the new id is taken from the returned lists by the same name;
                // with duplicates the last match wins.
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
            playlists = result.optJSONArray("lists");
            saveMusicLibrary();
            syncSavedDownloads();
            toast("Guardado en tus playlists · descargando canciones");
        });
    }

    /**
     * Shares a link built from SiteRules.MUSIC. A known album is linked by album, otherwise by a
     * search for the title, with both values URI-encoded.
     */
    private void shareMusic(String title, String albumTitle) {
        String link = SiteRules.MUSIC + "?modulo=" + module
                + (albumTitle.isEmpty() ? "&buscar=" + Uri.encode(title) : "&album=" + Uri.encode(albumTitle));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title + " · Music App\n" + link);
        activity.startActivity(Intent.createChooser(intent, "Compartir"));
    }

    /**
     * Track menu. The option indexes are fixed: 0 like or unlike, 1 add to playlist, 2 add to
     * queue, 3 download or manage, 4 share.
     */
    private void musicOptions(JSONObject track, List<JSONObject> queue) {
        final String id = track.optString("id");
        new AlertDialog.Builder(activity).setTitle(track.optString("title"))
                .setItems(new String[]{favorites.contains(id) ? "Quitar de Tus me gusta"
                        : "Añadir a Tus me gusta",
                        "Añadir a una playlist", "Añadir a la cola",
                        offline.saved(id) ? "Gestionar descarga" : "Descargar canción", "Compartir"},
                        (dialog, option) -> {
                    if (option == 0) { favorite(track); return; }
                    if (option == 1) { addToPlaylist(track); return; }
                    if (option == 2) {
                        // With a live service the track is appended to its queue; otherwise
                        // playback starts from the given list.
                        PlaybackService service = PlaybackService.live;
                        if (service != null) { service.enqueue(track); toast("Añadida a la cola"); }
                        else { visible.clear(); visible.addAll(queue); playMusic(track); }
                        return;
                    }
                    // A saved track opens the manage dialog with its remove option; an unsaved one
                    // is queued for download.
                    if (option == 3) {
                        if (offline.saved(id)) downloadTrack(track);
                        else enqueueMusicDownload(track, false);
                        return;
                    }
                    shareMusic(track.optString("title"), track.optString("album"));
                }).show();
    }

    /**
     * Builds the mini player bar. Tapping the bar, the art or the text opens the full player, plus
     * saves to favorites, and the button toggles playback through PlaybackService.
     */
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
            // Nothing happens when no service is live or no song is current.
            if (playing != null && playing.current != null) favorite(playing.current);
        });
        row.addView(miniSave, new LinearLayout.LayoutParams(dp(44), dp(44)));
        miniToggle = button("▶", false, () -> PlaybackService.command(activity, "toggle"));
        miniToggle.setTextColor(Color.WHITE); miniToggle.setTextSize(25);
        miniToggle.setPadding(0, 0, 0, 0); miniToggle.setBackgroundColor(Color.TRANSPARENT);
        row.addView(miniToggle, new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The shuffle and repeat buttons are not built here, so updateMini's branches for them do
        // nothing for this bar.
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
        // miniArt is a new view, so miniArtwork is reset to make updateMini load the cover again.
        miniArtwork = ""; updateMini();
    }

    /**
     * Draws the bottom bar for music routes: three buttons for infantil, four icons (home, search,
     * library, create) for the main module, with the current screen highlighted.
     */
    private void buildMusicNavigation() {
        LinearLayout nav;
        if ("infantil".equals(module)) {
            nav = row(); nav.setPadding(dp(12), dp(8), dp(12), dp(10));
            nav.setBackgroundColor(-15327702);
            for (int item = 0; item < 3; item++) {
                String label = new String[]{"Infantil", "Buscar", "Música"}[item];
                // && binds tighter than ||, so the first button is selected when not searching and
                // the second while searching.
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
                nav.addView(column, new LinearLayout.LayoutParams(0, dp(55), 1));
            }
        }
        root.addView(nav);
    }

    /**
     * Turns an array of objects into their id strings; a null array gives an empty list.
     */
    private List<String> ids(JSONArray a) { List<String> r = new ArrayList<>(); if (a != null) for (int i=0;i<a.length();i++) r.add(a.optJSONObject(i).optString("id")); return r; }
    /**
     * Rotates the list by the minutes since the epoch modulo its size. With five ids at minute
     * 1,000,003 the offset is 3, so [a,b,c,d,e] becomes [d,e,a,b,c]. Lists shorter than two are
     * returned unchanged.
     */
    private List<String> rotateRecommendations(List<String> source) {
        if (source.size() < 2) return source;
        int offset = (int) ((System.currentTimeMillis() / 60_000L) % source.size());
        List<String> rotated = new ArrayList<>(source.size());
        rotated.addAll(source.subList(offset, source.size()));
        rotated.addAll(source.subList(0, offset));
        return rotated;
    }
    private void filter() { filter(false); }
    /**
     * A pass is dropped when superseded twice over: filterGeneration catches a newer pass before,
     * during and after the scan, and screenVersion plus the grid identity catch a rebuilt screen.
     * Without a grid or source data it returns with the status text unchanged.
     */
    private void filter(boolean showMatches) { if (grid == null) return; final int generation = ++filterGeneration, version = screenVersion; boolean music = "music".equals(route); final JSONArray source = music ? musicData : movieData; if (source == null) return;
        // Capture every UI-owned predicate before leaving the main thread.
        final String searchModule = module, audioKind = musicKind, mode = musicMode, movieFilter = movieKind, searchGenre = genre, searchArtist = AppRules.normal(artist), searchAlbum = album, rawQuery = query;
        // searchWords splits the query into terms. likes is a copy, so the worker thread never
        // reads the live favorites set.
        final String terms[] = AppRules.searchWords(rawQuery); final Set<String> likes = new HashSet<>(favorites); final List<String> restrictedIds; final Map<String, Integer> order = new HashMap<>();
        // Music modes limit results to an id list, whose order sorts results when there is no
        // query. A query sorts by AppRules.searchRank instead, and a title also passes through
        // MusicSuggestions.rank when not every word matches. The artist must equal one whole
        // comma-separated name. Fields are normalized once per item and cached per catalogue.
        if (music) { List<String> local = null; if ("Descubrir".equals(mode)) local = new ArrayList<>(discoverIds); else if ("Descargadas".equals(mode)) local = ids(offline.tracks()); else if ("Recientes".equals(mode)) local = new ArrayList<>(recent); else if ("Para ti".equals(mode)) local = new ArrayList<>(recommended); else if ("Mis listas".equals(mode)) for (int i=0;i<playlists.length();i++) { JSONObject item=playlists.optJSONObject(i); if (selectedPlaylist.equals(item.optString("id"))) { local=new ArrayList<>(); JSONArray array=item.optJSONArray("ids"); for(int j=0;j<array.length();j++) local.add(array.optString(j)); } } restrictedIds=local; } else restrictedIds = null; if (restrictedIds != null) for (int i=0;i<restrictedIds.size();i++) order.put(restrictedIds.get(i), i); final boolean restrictToIds=restrictedIds != null; final GridView expectedGrid = grid; filterWorker.execute(() -> { if (generation != filterGeneration) return; Map<JSONObject,String[]> index = searchIndexes.get(source); if (index == null) { index = new IdentityHashMap<>(); searchIndexes.put(source, index); } final Map<JSONObject,String[]> ranked = index; List<JSONObject> matches = new ArrayList<>(); for (int i = 0; i < source.length(); i++) { if (generation != filterGeneration) return; JSONObject x = source.optJSONObject(i); if (x == null) continue; String id = x.optString("id"), type = x.optString("type", "movie"), itemGenre = x.optString("genre"); boolean keep; if (music) { keep = AppRules.module(x.optString("section"), searchModule) && (!"infantil".equals(searchModule) || !"Todo".equals(mode) || audioKind.equals(x.optString("kind"))) && (!"Tus me gusta".equals(mode) || likes.contains(id)) && (!restrictToIds || order.containsKey(id)); } else keep = (!"Series".equals(movieFilter) || "series".equals(type)) && (!"Pel\u00edculas".equals(movieFilter) || !"series".equals(type)) && (!"Anime".equals(movieFilter) || AppRules.normal(itemGenre).contains("anime")); keep &= searchGenre.isEmpty() || searchGenre.equals(itemGenre); if (!keep) continue; String[] fields = index.get(x); if (fields == null) { fields = new String[]{AppRules.normal(x.optString("title")+" "+x.optString("artist")+" "+itemGenre+" "+x.optString("album")+" "+id), AppRules.normal(x.optString("title")), AppRules.normal(x.optString("artist"))}; index.put(x, fields); } boolean matchesWords = AppRules.containsWords(fields[0], terms); keep = (searchArtist.isEmpty() || Arrays.asList(fields[2].split(",\\s*")).contains(searchArtist)) && (!music || searchAlbum.isEmpty() || searchAlbum.equals(x.optString("album"))) && (matchesWords || (music && terms.length > 0 && MusicSuggestions.rank(x.optString("title"), x.optString("artist"), rawQuery) >= 0)); if (!keep) continue; matches.add(x); } if (terms.length > 0) { String normalizedQuery=AppRules.normal(rawQuery); Collections.sort(matches, (a, b) -> Integer.compare(AppRules.searchRank(ranked.get(a)[1], ranked.get(a)[2], normalizedQuery), AppRules.searchRank(ranked.get(b)[1], ranked.get(b)[2], normalizedQuery))); } else if (restrictToIds) Collections.sort(matches, (a,b) -> Integer.compare(order.get(a.optString("id")), order.get(b.optString("id")))); main.post(() -> { if (closed || version != screenVersion || generation != filterGeneration || grid != expectedGrid) return; visible.clear(); visible.addAll(matches); status.setText(music ? (visible.isEmpty() ? "Prueba otra b\u00fasqueda o selecci\u00f3n." : "") : visible.size() + " t\u00edtulos" + (visible.isEmpty() ? " \u00b7 Prueba otra b\u00fasqueda o selecci\u00f3n." : "")); adapter.notifyDataSetChanged(); if (music && playAllButton != null) playAllButton.setEnabled(!visible.isEmpty()); if (showMatches) { lastSearchMatches = new ArrayList<>(matches.subList(0, Math.min(12, matches.size()))); showSearchPopup(lastSearchMatches, matches.isEmpty() ? "Sin coincidencias" : music ? "" : matches.size()+" coincidencias"); } }); }); }
    /**
     * TreeSet removes duplicate genres and sorts them. Picking a genre clears the artist; music
     * genres come only from the current module.
     */
    private void pickGenre(boolean music) { JSONArray a = music ? musicData : movieData; if (a == null) return; TreeSet<String> genres = new TreeSet<>(); for (int i = 0; i < a.length(); i++) { JSONObject x = a.optJSONObject(i); if (!music || AppRules.module(x.optString("section"), module)) genres.add(x.optString("genre")); } choose("G\u00e9nero", new ArrayList<>(genres), value -> { genre = value; artist = ""; filter(); }); }
    /**
     * Comma-separated artist fields add each name separately. Picking an artist clears genre and
     * album.
     */
    private void pickArtist() { if (musicData == null) return; TreeSet<String> artists = new TreeSet<>(); for (int i = 0; i < musicData.length(); i++) { JSONObject x = musicData.optJSONObject(i); if (AppRules.module(x.optString("section"), module)) for (String s : x.optString("artist").split(",\\s*")) if (!s.trim().isEmpty()) artists.add(s.trim()); } choose("Artistas", new ArrayList<>(artists), value -> { artist = value; genre = ""; album = ""; filter(); }); }
    /**
     * With an artist chosen, only albums of that artist's tracks are offered, compared by
     * normalized name.
     */
    private void pickAlbum() { if (musicData == null) return; TreeSet<String> albums = new TreeSet<>(); for (int i = 0; i < musicData.length(); i++) { JSONObject x = musicData.optJSONObject(i); if (AppRules.module(x.optString("section"), module) && (artist.isEmpty() || Arrays.asList(AppRules.normal(x.optString("artist")).split(",\\s*")).contains(AppRules.normal(artist))) && !x.optString("album").isEmpty()) albums.add(x.optString("album")); } choose("\u00c1lbumes", new ArrayList<>(albums), value -> { album = value; filter(); }); }
    private void choose(String title, List<String> base, Consumer<String> callback) { base.add(0, "Todos"); LinearLayout box = column(); box.setPadding(dp(18), dp(8), dp(18), dp(8)); EditText search = new EditText(activity); search.setTextColor(Color.WHITE); search.setTextSize(16); search.setHint("Buscar"); box.addView(search); ListView values = new ListView(activity); List<String> filtered = new ArrayList<>(base); ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, filtered); values.setAdapter(adapter); box.addView(values, new LinearLayout.LayoutParams(-1, dp(330))); AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(box).setNegativeButton("Cerrar", null).create(); values.setOnItemClickListener((p, v, pos, id) -> { String value = filtered.get(pos); callback.accept("Todos".equals(value) ? "" : value); dialog.dismiss(); }); search.addTextChangedListener(new TextWatcher() { public void onTextChanged(CharSequence s, int a, int b, int c) { filtered.clear(); for (String item : base) if (AppRules.matches(item, s.toString())) filtered.add(item); adapter.notifyDataSetChanged(); } public void beforeTextChanged(CharSequence a, int b, int c, int d) { } public void afterTextChanged(Editable s) { } }); dialog.show(); }

    /**
     * Builds one row of the music grid. The menu's item 1, offered only for audio, opens the
     * download dialog; tapping the row, cover or text plays the track.
     */
    private View musicRow(JSONObject track) { LinearLayout row = row(); row.setPadding(dp(8), dp(9), dp(5), dp(9)); row.setBackground(background(0xff142019, 0xff24392b, 12)); ImageView cover = new ImageView(activity); cover.setScaleType(ImageView.ScaleType.CENTER_CROP); cover.setBackground(background(0xff284b35, 0, 10)); cover.setClipToOutline(true); row.addView(cover, new LinearLayout.LayoutParams(dp(58), dp(58))); loadCover(track, cover, true); LinearLayout details = column(); details.setPadding(dp(12), 0, dp(4), 0); TextView titleView = title(track.optString("title"), 14), artistView = text(track.optString("artist").isEmpty() ? track.optString("genre"): track.optString("artist"), 12, 0xffa9c0b1); titleView.setMaxLines(1); titleView.setEllipsize(TextUtils.TruncateAt.END); artistView.setMaxLines(1); artistView.setEllipsize(TextUtils.TruncateAt.END); add(details,titleView,5); details.addView(artistView); if (offline.saved(track.optString("id"))) add(details,text("\u2193 Descargada",10,0xff1ed760),0); row.addView(details, new LinearLayout.LayoutParams(0, -2, 1)); Button heart = button(favorites.contains(track.optString("id")) ? "\u2665" : "\u2661", false, () -> favorite(track)); heart.setTextColor(favorites.contains(track.optString("id")) ? 0xff1ed760 : 0xffc4d9cc); heart.setContentDescription("Guardar o quitar de Tus me gusta: " + track.optString("title")); row.addView(heart, new LinearLayout.LayoutParams(dp(36), dp(42))); Button more = button("\u22ee", false, () -> new AlertDialog.Builder(activity).setTitle(track.optString("title")).setItems("audio".equals(track.optString("kind")) ? new String[]{"A\u00f1adir a una playlist", "Escuchar sin conexi\u00f3n"} : new String[]{"A\u00f1adir a una playlist"}, (x, which) -> { if (which == 0) addToPlaylist(track); else downloadTrack(track); }).show()); more.setContentDescription("Opciones de la canci\u00f3n"); row.addView(more, new LinearLayout.LayoutParams(dp(32), dp(42))); View.OnClickListener open = view -> playMusic(track); row.setOnClickListener(open); cover.setOnClickListener(open); details.setOnClickListener(open); titleView.setOnClickListener(open); artistView.setOnClickListener(open); return row; }
    private void loadCover(JSONObject item, ImageView image, boolean music) { loadCover(item, image, music, null); }
    /**
     * Music covers must match the fixed path pattern. For movies, the view-to-item binding is
     * recorded before the poster is resolved. With no usable artwork, loading stops and the view is
     * cleared, so a load still pending for its previous item is dropped.
     */
    private void loadCover(JSONObject item, ImageView image, boolean music, Consumer<Bitmap> ready) { String art; if (music) { art=item.optString("cover"); if (!art.matches("/musica/caratulas/[a-f0-9]{20}\\.(?:jpg|png)")) art=""; } else { // Remember which movie this view currently shows.
        movieArtworkBindings.put(image, item); art=ArtworkRules.movieCover(
                item.optString("id", item.optString("code")), movie(item.optString("id", item.optString("code"))).optString("poster"), item.optString("poster")); }
        if (art.isEmpty()) { image.setTag(null); image.setImageDrawable(null); return; }
        // The view's tag holds the URL it should show, and a decoded bitmap is applied only while
        // the tag still matches. Movie URLs add elapsedRealtime/300000, a value that changes every
        // five minutes (1,234,567 ms gives 4). Music prefers the local offline cover, downloads
        // are capped at 2 MiB, and images are decoded at half size.
        String bitmapUrl=(music ? "https://media.tienda.example" : "https://tienda.example") + art + (music ? "" : "?art=" + SystemClock.elapsedRealtime()/300000L); if (music || !bitmapUrl.equals(image.getTag()) || image.getDrawable()==null) { image.setTag(bitmapUrl); } else return; Bitmap cached=bitmaps.get(bitmapUrl); if (cached==null) { final int version=screenVersion; final String localArt=art; artworkJobs.load(bitmapUrl, () -> !closed && version==screenVersion, () -> { Bitmap current=bitmaps.get(bitmapUrl); if (current!=null) return current; byte[] data=music?offline.cover(localArt):null; if (data==null) data=NativeApi.bytes(bitmapUrl,null,2*1024*1024); BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=2; Bitmap bitmap=BitmapFactory.decodeByteArray(data,0,data.length,options); if (bitmap!=null) bitmaps.put(bitmapUrl,bitmap); return bitmap; }, bitmap -> main.post(() -> { if (!closed && version==screenVersion && bitmapUrl.equals(image.getTag())) { image.setImageBitmap(bitmap); if (ready!=null) ready.accept(bitmap); }}) ); } else { image.setImageBitmap(cached); if(ready!=null) ready.accept(cached); } }

    /**
     * Updates text, content description, colors and the accessibility announcement from the cart
     * size; it does nothing when no cart button exists.
     */
    private void updateCartIndicator() { if (cartButton == null) return; cartButton.setText("Carrito \u00b7 " + cart.size()); cartButton.setContentDescription("Carrito de pedidos, " + cart.size() + " t\u00edtulos"); cartButton.setBackground(background(cart.isEmpty() ? 0xff193024 : 0xff1ed760, 0xff3e6d4c, 12)); cartButton.setTextColor(cart.isEmpty() ? 0xffd8f1e0 : 0xff092c15); cartButton.announceForAccessibility("Carrito actualizado: " + cart.size() + " t\u00edtulos"); }
    /**
     * A title already in the cart opens the cart instead. The cart holds at most 30 titles, and
     * each addition blanks the stored claim because it belonged to the earlier contents.
     */
    private void addMovieToCart(JSONObject movie) { String id = movie.optString("id"); if (cart.contains(id)) { route("cart"); return; } if (cart.size() >= 30) { toast("Puedes pedir hasta 30 t\u00edtulos por vez."); return; } cart.add(id); cartClaim = ""; updateCartIndicator(); if (cartButton != null) cartButton.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY); toast("A\u00f1adida al carrito"); if (adapter != null) adapter.notifyDataSetChanged(); }
    /**
     * Series entries are refused with a toast. For other titles a dialog shows genre, code, price
     * and synopsis, and its button adds to the cart within the 30-title limit.
     */
    private void movieDetails(JSONObject movie) { if ("series".equals(movie.optString("type"))) { toast("Este contenido ya no est\u00e1 disponible."); return; } LinearLayout layout = column(); layout.setPadding(dp(22), dp(12), dp(22), dp(18)); add(layout, text(movie.optString("genre") + " \u00b7 #" + movie.optString("id"), 13, 0xff86e8a6), 12); add(layout, text("series".equals(movie.optString("type")) ? "Precio por confirmar \u00b7 desde 30 d\u00edas" : "$1.000 COP \u00b7 5 d\u00edas desde la autorizaci\u00f3n", 14, 0xffc2daca), 16); add(layout, text("LA HISTORIA", 11, 0xff86e8a6), 14); TextView synopsis = text(movie.optString("synopsis", "Sinopsis por confirmar."), 17, 0xffd8eade); synopsis.setLineSpacing(dp(6), 1.10f); synopsis.setPadding(dp(18), dp(18), dp(18), dp(18)); synopsis.setBackground(background(0xff1b3123, 0xff33553e, 16)); add(layout, synopsis, 16); ScrollView scroll = new ScrollView(activity); scroll.addView(layout); new AlertDialog.Builder(activity).setTitle(movie.optString("title")).setView(scroll).setNegativeButton("Cerrar", null).setPositiveButton(cart.contains(movie.optString("id")) ? "En tu carrito" : "A\u00f1adir al carrito", (x, y) -> { if (cart.size() >= 30 && !cart.contains(movie.optString("id"))) toast("Puedes pedir hasta 30 t\u00edtulos por vez."); else addMovieToCart(movie); }).show(); }
    /**
     * Linear search by id. A missing id returns a placeholder with only a title and no id key,
     * which callers can test with has("id").
     */
    private JSONObject movie(String id) { if (movieData != null) for (int i = 0; i < movieData.length(); i++) { JSONObject x = movieData.optJSONObject(i); if (id.equals(x.optString("id"))) return x; } return NativeApi.object("title", "T\u00edtulo #" + id); }

  /**
   * Draws the cart when checkout is disabled. Confirming sends the codes for a claim, links that
   * claim to the account, then shows the payment instructions.
   */
  private void cart() {
    if (commerceEnabled()) {
      commerceCart();
      return;
    }
    LinearLayout p = scrollPage();
    heading(p, "Tu próxima selección", cart.size() + " títulos en tu carrito");
    for (String code : new ArrayList<>(cart)) {
      LinearLayout r = row();
      r.addView(text(movie(code).optString("title") + "\n#" + code, 15, -2494752),
          new LinearLayout.LayoutParams(0, -2, 1));
      // Removing a title also blanks the claim and redraws the cart.
      r.addView(button("Quitar", false, () -> { cart.remove(code); cartClaim = ""; route("cart"); }));
      add(p, r, 14);
    }
    int plain = 0, monthlyMovies = 0;
    boolean monthlyPlan = false;
    for (String code : cart) if (monthly(movie(code))) monthlyMovies++; else plain++;
    monthlyPlan = monthlyMovies > 0;
    // Each plain title adds 1000 and any monthly title adds a single 7000; for example, four plain
    // titles give 4000.
    long total = plain * 1000L + (monthlyPlan ? 7000 : 0);
    add(p, title("Total: $" + total + " COP" + (monthlyPlan ? " · incluye un mes de Series" : ""), 21), 10);
    add(p, text("El acceso se habilita después de confirmar tu pedido y recibir autorización.", 14, -5652560), 20);
    p.addView(status = text("", 14, -1588342));
    Button confirm = button("Confirmar pedido", true, () -> {});
    confirm.setEnabled(!cart.isEmpty());
    p.addView(confirm);
    confirm.setOnClickListener(v -> {
      confirm.setEnabled(false);
      status.setText("Guardando tu pedido…");
      // Codes and the stored claim are copied so the worker uses the cart as it was when tapped.
      int version = screenVersion; JSONArray items = new JSONArray(new ArrayList<>(cart)); String saved = cartClaim;
      worker.execute(() -> {
        try {
          // A new claim is requested only when none is stored, so a retry after a failed link
          // reuses the same claim.
          String claim = saved.isEmpty()
              ? NativeApi.json("https://tienda.example/api/pedidos", NativeApi.object("codes", items)).getString("claim")
              : saved;
          // The claim is stored before linking, so it survives a failure at the next step.
          main.post(() -> { if (version == screenVersion) cartClaim = claim; });
          JSONObject sale = NativeApi.customer("pedido/vincular", NativeApi.object("claim", claim));
          main.post(() -> {
            if (version != screenVersion) return;
            // Only on success are the cart and claim cleared; then the payment instructions and
            // the account screen are shown and a refresh runs.
            cart.clear(); cartClaim = ""; orderConfirmation(sale); route("account"); refresh();
          });
        } catch (Exception e) { main.post(() -> { if (version == screenVersion) { status.setText(error(e)); confirm.setEnabled(true); } }); }
      });
    });
  }

  /**
   * Opens the purchase dialog; its callback asks the server for a checkout URL. The URL's host
   * must equal one fixed checkout host or the purchase fails with an error. On success the browser
   * opens, and the cart is cleared and refreshed.
   */
  private void purchase(JSONObject sale, JSONArray films, boolean music) {
    PurchaseDialog.show(activity, films, sale, music,
        commerce == null ? null : commerce.optJSONArray("musicPlans"),
        musicState.optBoolean("active"), (body, started, finished) -> worker.execute(() -> {
          try {
            String url = NativeApi.customer("compras/crear", body).getString("url");
            if (!"checkout.wompi.co".equals(android.net.Uri.parse(url).getHost()))
              throw new Exception("No se pudo abrir la compra.");
            main.post(() -> {
              if (closed) return;
              started.run(); external(url); cart.clear(); cartClaim = ""; refresh();
            });
          } catch (Exception e) { main.post(() -> { if (!closed) finished.accept(error(e)); }); }
        }));
  }

  /**
   * Checkout cart: each film costs 1500, or 1300 when more than ten are in the cart, so ten films
   * total 15000 and eleven total 14300.
   */
  private void commerceCart() {
    LinearLayout p = scrollPage();
    heading(p, "Tu próxima selección", cart.size() + " películas");
    for (String code : new ArrayList<>(cart)) {
      LinearLayout r = row();
      r.addView(text(movie(code).optString("title"), 15, -1), new LinearLayout.LayoutParams(0, -2, 1));
      r.addView(button("Quitar", false, () -> { cart.remove(code); route("cart"); }));
      add(p, r, 12);
    }
    int price = cart.size() > 10 ? 1300 : 1500;
    add(p, title("Total: $" + (cart.size() * price) + " COP", 22), 16);
    add(p, text("Puedes añadir Música y pagar todo en una sola compra.", 14, -4665409), 16);
    Button button = button("Comprar", true, () -> purchase(null, new JSONArray(new ArrayList<>(cart)), false));
    button.setEnabled(!cart.isEmpty());
    add(p, button, 12);
  }

  /**
   * With checkout enabled, a stored order reopens the purchase with its film codes and its music
   * flag. Otherwise a dialog shows the transfer total, a payment QR and the receipt options.
   */
  private void orderConfirmation(JSONObject sale) {
    if (commerceEnabled()) {
      JSONArray films = new JSONArray(); boolean includesMusic = false;
      JSONArray items = sale.optJSONArray("items");
      if (items != null) for (int i = 0; i < items.length(); i++) {
        String code = items.optJSONObject(i).optString("code");
        if ("MUSICA".equals(code)) includesMusic = true; else films.put(code);
      }
      purchase(sale, films, includesMusic); return;
    }
    LinearLayout p = column(); p.setPadding(dp(20), dp(12), dp(20), dp(20));
    add(p, title("Pague aquí", 24), 10);
    add(p, text("Total a transferir: $" + String.format(new Locale("es", "CO"), "%,d", sale.optLong("price")) + " COP", 19, -7148111), 10);
    add(p, text((sale.optInt("filmCount") > 0 ? sale.optInt("filmCount") + " películas" : "Plan mensual") + " · Pedido " + sale.optString("code"), 14, -3941686), 10);
    ImageView img = new ImageView(activity); img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    img.setContentDescription("QR de pago Nequi Negocios"); p.addView(img, new LinearLayout.LayoutParams(-1, dp(300)));
    // The QR is fetched on the images thread with a 4 MiB cap; a failure points the user to the
    // full-size link.
    images.execute(() -> {
      try {
        byte[] qr = NativeApi.bytes("https://tienda.example/pagos/qr-nequi.png", null, 4 * 1024 * 1024);
        Bitmap bmp = BitmapFactory.decodeByteArray(qr, 0, qr.length);
        main.post(() -> { if (!closed) img.setImageBitmap(bmp); });
      } catch (Exception ignore) { main.post(() -> { if (!closed) toast("Abre el QR en tamaño completo para verlo."); }); }
    });
    add(p, button("Ver o guardar QR", false, () -> external("https://tienda.example/pagos/qr-nequi.png")), 12);
    add(p, text("Escanea con tu banco. Después adjunta el comprobante en WhatsApp. El acceso queda pendiente hasta que se verifique y autorice el pago.", 14, -4928067), 12);
    ScrollView sv = new ScrollView(activity); sv.addView(p);
    LinearLayout content = column();
    // The scrolling part is at most 400 dp or 55% of the screen height, so the action row stays
    // visible.
    int max = Math.min(dp(400), activity.getResources().getDisplayMetrics().heightPixels * 55 / 100);
    content.addView(sv, new LinearLayout.LayoutParams(-1, max));
    LinearLayout actions = row(); actions.setPadding(dp(12), dp(12), dp(12), dp(12)); actions.setBackgroundColor(-15192029);
    // A one-element array lets the buttons, built before the dialog exists, dismiss it.
    AlertDialog[] ref = new AlertDialog[1];
    Button receipt = button("Seleccionar comprobante", true, () -> { ref[0].dismiss(); chooseReceipt(sale); });
    receipt.setTextSize(12); actions.addView(receipt, new LinearLayout.LayoutParams(0, dp(60), 1));
    Button skip = button("Continuar sin comprobante", false, () -> { ref[0].dismiss(); external(sale.optString("whatsapp")); });
    skip.setTextSize(12); LinearLayout.LayoutParams skipLayout = new LinearLayout.LayoutParams(0, dp(60), 1);
    skipLayout.leftMargin = dp(8); actions.addView(skip, skipLayout); content.addView(actions);
    ref[0] = new AlertDialog.Builder(activity).setTitle("Pedido " + sale.optString("code")).setView(content).create();
    // The window layout is widened only after show(), once the window exists.
    ref[0].show(); if (ref[0].getWindow() != null) ref[0].getWindow().setLayout(-1, -2);
    refresh();
  }

  /**
   * The order is stored in receiptOrder until the activity delivers the picker result to
   * receiptResult. If no picker can start, it is cleared at once.
   */
  private void chooseReceipt(JSONObject sale) {
    receiptOrder = sale;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("image/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try { activity.startActivityForResult(intent, 43); }
    catch (Exception ignore) { receiptOrder = null; toast("No se pudo abrir la galería. Puedes adjuntar la foto dentro de WhatsApp."); }
  }

  /**
   * Reads and clears the stored order first, so a result is handled only once. A cancelled pick,
   * missing data or no stored order ends here.
   */
  public void receiptResult(int resultCode, Intent intent) {
    JSONObject sale = receiptOrder; receiptOrder = null;
    if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null || sale == null) return;
    Uri uri = intent.getData(); String mime;
    try { mime = activity.getContentResolver().getType(uri); }
    catch (Exception e) { toast("No se pudo acceder a la imagen seleccionada."); return; }
    // Only content URIs whose type is an image are accepted.
    if (!"content".equals(uri.getScheme()) || mime == null || !mime.startsWith("image/")) {
      toast("Selecciona una imagen de tu comprobante."); return;
    }
    LinearLayout p = column(); p.setPadding(dp(20), dp(12), dp(20), dp(20));
    add(p, text("Comprobante seleccionado · Pedido " + sale.optString("code"), 15, -4331831), 12);
    ImageView preview = new ImageView(activity); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setContentDescription("Vista previa del comprobante");
    p.addView(preview, new LinearLayout.LayoutParams(-1, dp(250)));
    images.execute(() -> {
      try {
        // Read the bounds first, then decode a downsampled preview of about 1024 px.
        BitmapFactory.Options opts = new BitmapFactory.Options(); opts.inJustDecodeBounds = true;
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, opts); }
        // The sample doubles until the longer side is at most 1024 px: 4000×3000 gives 4 (4000,
        // 2000, 1000), and failed bounds (0) keep 1.
        int sample = 1, size = Math.max(opts.outWidth, opts.outHeight);
        while (size / sample > 1024) sample *= 2; opts.inJustDecodeBounds = false; opts.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(input, null, opts); }
        main.post(() -> { if (!closed) preview.setImageBitmap(bitmap); });
      } catch (Exception ignore) {}
    });
    add(p, text("Se compartirá esta foto con el resumen del pedido. Confirma el destinatario y pulsa Enviar dentro de WhatsApp.", 14, -4665152), 12);
    new AlertDialog.Builder(activity).setTitle("Enviar comprobante").setView(p)
        .setNegativeButton("Continuar sin comprobante", (d, w) -> external(sale.optString("whatsapp")))
        .setPositiveButton("Compartir por WhatsApp", (d, w) -> shareReceipt(sale, uri, mime)).show();
  }

  /**
   * Shares the receipt image with the order text taken from the text parameter of the order's
   * link. It tries two fixed messaging app packages in turn, then falls back to the system
   * chooser.
   */
  private void shareReceipt(JSONObject sale, Uri uri, String mime) {
    Intent share = new Intent(Intent.ACTION_SEND); share.setType(mime);
    share.putExtra(Intent.EXTRA_STREAM, uri);
    share.putExtra(Intent.EXTRA_TEXT, android.net.Uri.parse(sale.optString("whatsapp")).getQueryParameter("text"));
    share.setClipData(ClipData.newRawUri("Comprobante", uri));
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    share.setPackage("com.whatsapp");
    try { activity.startActivity(share); return; } catch (ActivityNotFoundException ignore) {}
    share.setPackage("com.whatsapp.w4b");
    try { activity.startActivity(share); return; } catch (ActivityNotFoundException ignore) {}
    share.setPackage(null); activity.startActivity(Intent.createChooser(share, "Compartir comprobante"));
  }

  /**
   * Opens only targets that SiteRules.isExternal accepts; a missing handler app gives a toast.
   */
  private void external(String target) {
    if (!SiteRules.isExternal(target)) { toast("Enlace no disponible."); return; }
    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))); }
    catch (Exception e) { toast("No se encontró una aplicación para abrir el enlace."); }
  }

  private int pendingCount() {
    int count = 0;
    for (int i = 0; i < orders.length(); i++) if ("Pendiente".equals(orders.optJSONObject(i).optString("status"))) count++;
    return count;
  }

  /**
   * Builds the film rentals from approved orders, keeping the latest expiry for each code. Plan
   * codes (MUSICA, SERIES and S followed by digits) are skipped, and series titles are merged the
   * same way. current keeps unexpired entries, otherwise expired ones.
   */
  private List<JSONObject> rentals(boolean current) {
    LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
    for (int i = 0; i < orders.length(); i++) {
      JSONObject o = orders.optJSONObject(i);
      if (!"Aprobado".equals(o.optString("status"))) continue;
      JSONArray items = o.optJSONArray("items"); if (items == null) continue;
      for (int j = 0; j < items.length(); j++) {
        JSONObject item = items.optJSONObject(j); String code = item.optString("code");
        if ("MUSICA".equals(code) || "SERIES".equals(code) || code.matches("S[0-9]+")) continue;
        JSONObject old = map.get(code);
        if (old == null || old.optLong("expires") < item.optLong("expires")) map.put(code, item);
      }
    }
    for (int i = 0; i < seriesTitles.length(); i++) {
      JSONObject item = seriesTitles.optJSONObject(i); JSONObject old = map.get(item.optString("code"));
      if (old == null || old.optLong("expires") < item.optLong("expires")) map.put(item.optString("code"), item);
    }
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject rental : map.values()) if ((rental.optLong("expires") > System.currentTimeMillis()) == current) out.add(rental);
    return out;
  }

  /**
   * Library screen: tabs for films, music and infantil, chips for current or expired, then a
   * two-column grid of rentals and, for current films, the pending orders.
   */
  private void library() {
    chips(new String[]{"Películas", "Música", "Infantil"}, libraryModule, selected -> {
      if ("Música".equals(selected) || "Infantil".equals(selected)) {
        module = "Infantil".equals(selected) ? "infantil" : "musica";
        route("music-home");
      } else { libraryModule = selected; route("library"); }
    });
    chips(new String[]{"Vigentes", "Vencidas"}, libraryKind, selected -> { libraryKind = selected; route("library"); });
    LinearLayout p = scrollPage(); heading(p, "Tu biblioteca", "Vigentes".equals(libraryKind) ? "" : "Tu historial de películas.");
    List<JSONObject> all = rentals("Vigentes".equals(libraryKind));
    java.util.ArrayList<JSONObject> shown = new java.util.ArrayList<>();
    for (JSONObject rental : all) {
      boolean series = false; for (int i = 0; i < seriesTitles.length(); i++)
        if (rental.optString("code").equals(seriesTitles.optJSONObject(i).optString("code"))) { series = true; break; }
      // Series is a rental whose code appears in seriesTitles; it is shown only on the Series tab,
      // and everything else only outside it.
      if (series == "Series".equals(libraryModule)) shown.add(rental);
    }
    add(p, button("Alquilar películas", false, () -> { movieKind = "Películas"; route("movies"); }), 12);
    if (shown.isEmpty()) add(p, text("No tienes películas listas para reproducir en esta sección.", 15, -5191753), 14);
    LinearLayout row = null;
    for (int i = 0; i < shown.size(); i++) {
      JSONObject rental = shown.get(i);
      if (i % 2 == 0) { row = row(); row.setGravity(Gravity.TOP); add(p, row, 12); }
      LinearLayout card = column(); card.setPadding(dp(7), dp(7), dp(7), dp(10));
      card.setBackground(background(-15260388, -13283266, 14));
      LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(0, -2, 1);
      cardLayout.setMargins(dp(4), 0, dp(4), 0); row.addView(card, cardLayout);
      ImageView cover = new ImageView(activity); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
      cover.setBackground(background(-14399694, 0, 12)); cover.setClipToOutline(true);
      cover.setContentDescription(rental.optString("title"));
      card.addView(cover, new LinearLayout.LayoutParams(-1, dp(230)));
      // A minimal item with the rental code as id and its poster is enough for loadCover's movie
      // path.
      JSONObject media = NativeApi.object("id", rental.optString("code"));
      try { media.put("poster", rental.optString("poster")); } catch (Exception ignore) {}
      loadCover(media, cover, false);
      TextView name = title(rental.optString("title"), 14); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
      add(card, name, 8);
      if (!"Vigentes".equals(libraryKind)) add(card, text("Venció el " + date(rental.optLong("expires")), 11, -5913167), 6);
      Button play = button("▶ Reproducir", true, () -> playMovie(rental));
      play.setEnabled("Vigentes".equals(libraryKind)); add(card, play, 6);
      cover.setOnClickListener(v -> { if ("Vigentes".equals(libraryKind)) playMovie(rental); });
      // When the last row holds a single card, an empty weighted view takes the other half so the
      // card keeps half width.
      if (i == shown.size() - 1 && i % 2 == 0) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    }
    if ("Películas".equals(libraryModule) && "Vigentes".equals(libraryKind)) pendingMovieOrders(p);
    add(p, button("Actualizar mis alquileres", false, this::refresh), 18);
    reloadMovies(false);
  }

  /**
   * Medium date with short time in the Colombian Spanish locale.
   */
  private String date(long millis) { return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
      DateFormat.SHORT, new Locale("es", "CO")).format(new Date(millis)); }

  /**
   * Requests playback access for the code, then fetches its video list; an error in either step
   * goes to task's error path.
   */
  private void playMovie(JSONObject rental) {
    task(() -> { NativeApi.grant(rental.getString("code"), false);
      return NativeApi.media("reproducciones/" + rental.getString("code"), null).getJSONArray("videos"); },
      videos -> seriesFiles(rental.optString("title"), videos));
  }

  /**
   * When the music search points at an artist (chosen in the picker, or a query of two or more
   * characters that is part of an artist name), plays this song, then the artist's other songs,
   * then up to 200 random others. It returns false to fall back to normal playback.
   */
  private boolean playArtistFromSearch(JSONObject song) {
    if (!"music".equals(route) || musicData == null || !"audio".equals(song.optString("kind"))) return false;
    String selected = AppRules.normal(artist), typed = AppRules.normal(query.trim()), match = "";
    for (String name : song.optString("artist").split(",\\s*")) {
      String normalized = AppRules.normal(name);
      if ((!selected.isEmpty() && selected.equals(normalized)) || (selected.isEmpty() && typed.length() >= 2 && normalized.contains(typed))) {
        match = normalized; break;
      }
    }
    if (match.isEmpty()) return false;
    List<JSONObject> artistSongs = new ArrayList<>(), rest = new ArrayList<>();
    for (int i = 0; i < musicData.length(); i++) {
      JSONObject item = musicData.optJSONObject(i);
      if (item == null || !"musica".equals(item.optString("section")) || !"audio".equals(item.optString("kind"))) continue;
      // Offline, tracks the store cannot play are left out of both lists.
      if (offlineMode && !offline.available(item.optString("id"))) continue;
      boolean artistMatch = false;
      for (String name : item.optString("artist").split(",\\s*")) if (match.equals(AppRules.normal(name))) { artistMatch = true; break; }
      (artistMatch ? artistSongs : rest).add(item);
    }
    if (artistSongs.isEmpty()) return false;
    List<JSONObject> queue = new ArrayList<>(); queue.add(song);
    for (JSONObject item : artistSongs) if (!song.optString("id").equals(item.optString("id"))) queue.add(item);
    // start is the index of the first track from other artists. For example, an artist with five
    // songs including the chosen one gives a queue of five artist songs, so start is 5.
    int start = queue.size(); Collections.shuffle(rest); queue.addAll(rest.subList(0, Math.min(200, rest.size())));
    PlaybackService.playArtistSearch(activity, queue, start); return true;
  }

  private void playMusic(JSONObject item) { playMusic(item, false); }

    /**
     * Plays a track from the current list. Offline it needs a playable download, and it needs an
     * active plan. Videos open the video player with the shown videos; audio first tries artist
     * playback, then queues visible.
     */
    private void playMusic(JSONObject song, boolean offerPreview) {
        if (offlineMode && !offline.available(song.optString("id"))) {
            toast("Conéctate para verificar el acceso a esta canción.");
            return;
        }
        if (!musicState.optBoolean("active")) {
            new AlertDialog.Builder(activity)
                .setTitle("Activa tu plan musical")
                .setMessage("Activa tu plan de Música para escuchar y guardar canciones.")
                .setNegativeButton("Luego", null)
                .setPositiveButton("Ver plan", (dialog, which) -> route("account"))
                .show();
            return;
        }
        if ("video".equals(song.optString("kind"))) {
            List<JSONObject> videos = new ArrayList<>();
            int videoIndex = 0;
            for (JSONObject item : visible) {
                if ("video".equals(item.optString("kind"))) {
                    // The chosen video's position among the visible videos becomes the rotation
                    // point, so the queue starts with it.
                    if (item.optString("id").equals(song.optString("id"))) videoIndex = videos.size();
                    videos.add(item);
                }
            }
            // If visible holds no videos, the chosen one plays alone.
            if (videos.isEmpty()) videos.add(song);
            JSONArray playlist = new JSONArray();
            try {
                // Start the video queue at the chosen video
                for (JSONObject video : PlaybackOrder.rotate(videos, videoIndex)) {
                    JSONObject item = new JSONObject();
                    item.put("title", video.optString("title"));
                    item.put("musicId", video.optString("id"));
                    item.put("cover", video.optString("cover"));
                    item.put("artist", video.optString("artist"));
                    // Each entry points to a relative file path and a prepare call for that video
                    // id.
                    item.put("url", "/api/musica/archivo/" + video.optString("id"));
                    item.put("prepare", "musica/preparar/" + video.optString("id"));
                    playlist.put(item);
                }
                openVideo(song.optString("title"), playlist);
            } catch (Exception error) {
                toast("No se pudo abrir la selección de videos.");
            }
            return;
        }
        if (playArtistFromSearch(song)) {
            updateMini();
            return;
        }
        // The queue is a copy of visible so later grid changes do not alter it; offline it is
        // trimmed to playable downloads, and an empty result plays just the song.
        List<JSONObject> queue = new ArrayList<>(visible);
        if (offlineMode) {
            queue.removeIf(item -> !offline.available(item.optString("id")));
        }
        if (queue.isEmpty()) queue.add(song);
        PlaybackService.playScoped(activity, queue, song.optString("id"), offerPreview);
        updateMini();
    }

    /**
     * Groups episodes by their group field, with "Episodios" for none. A single ungrouped episode
     * plays at once, a single group opens its episode list, and several groups open a chooser with
     * episode counts.
     */
    private void seriesFiles(String title, JSONArray episodes) {
        if (episodes.length() == 0) {
            toast("Todavía no hay capítulos disponibles.");
            return;
        }
        LinkedHashMap<String, JSONArray> grouped = new LinkedHashMap<>();
        for (int index = 0; index < episodes.length(); index++) {
            JSONObject item = episodes.optJSONObject(index);
            if (item == null) continue;
            String group = item.optString("group", "");
            if (group.isEmpty()) group = "Episodios";
            if (!grouped.containsKey(group)) grouped.put(group, new JSONArray());
            grouped.get(group).put(item);
        }
        if (episodes.length() == 1 && grouped.containsKey("Episodios")) {
            openVideo(title, episodes);
            return;
        }
        List<String> groupNames = new ArrayList<>(grouped.keySet());
        if (groupNames.size() == 1) {
            seriesEpisodes(title, groupNames.get(0), grouped.get(groupNames.get(0)), episodes);
            return;
        }
        String[] names = new String[groupNames.size()];
        for (int index = 0; index < names.length; index++) {
            names[index] = groupNames.get(index) + " · " + grouped.get(groupNames.get(index)).length() + " capítulos";
        }
        new AlertDialog.Builder(activity).setTitle(title)
            .setItems(names, (dialog, which) -> seriesEpisodes(title, groupNames.get(which), grouped.get(groupNames.get(which)), episodes))
            .setNegativeButton("Cerrar", null).show();
    }

    /**
     * Sorts episodes by episodeNumber, where a missing number counts as 0 and comes first. They
     * are shown as cards, and playing one queues it with every later episode of the group.
     */
    private void seriesEpisodes(String title, String groupName, JSONArray input, JSONArray all) {
        List<JSONObject> episodes = new ArrayList<>();
        for (int index = 0; index < input.length(); index++) {
            if (input.optJSONObject(index) != null) episodes.add(input.optJSONObject(index));
        }
        Collections.sort(episodes, (left, right) -> Integer.compare(left.optInt("episodeNumber"), right.optInt("episodeNumber")));
        LinearLayout page = column();
        page.setPadding(dp(12), dp(12), dp(12), dp(18));
        add(page, text(groupName + " · " + episodes.size() + " capítulos", 14, 0xff8fe7ad), 14);
        LinearLayout episodeRow = null;
        // Episodes are laid out two per row
        for (int index = 0; index < episodes.size(); index++) {
            JSONObject episode = episodes.get(index);
            if (index % 2 == 0) {
                episodeRow = row();
                episodeRow.setGravity(Gravity.TOP);
                add(page, episodeRow, 10);
            }
            LinearLayout card = column();
            card.setPadding(dp(12), dp(14), dp(12), dp(14));
            card.setBackground(background(0xff1b3023, 0xff3b6248, 15));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(4), 0, dp(4), 0);
            episodeRow.addView(card, params);
            // The season prefix appears only for a positive seasonNumber; without episodeLabel the
            // position gives "Capítulo n".
            String label = (episode.optInt("seasonNumber") > 0 ? "T" + episode.optInt("seasonNumber") + " · " : "") + episode.optString("episodeLabel", "Capítulo " + (index + 1));
                add(card, text(label, 12, 0xff91ecae), 10);
            TextView captionText = title(episode.optString("episodeTitle", episode.optString("title")), 15);
            captionText.setMaxLines(4); captionText.setEllipsize(TextUtils.TruncateAt.END); captionText.setLineSpacing(dp(3), 1.05f);
            add(card, captionText, 12);
            final int selected = index;
            Runnable listen = () -> { JSONArray playlist = new JSONArray(); for (int position = selected; position < episodes.size(); position++) playlist.put(episodes.get(position)); openVideo(title + " · " + groupName, playlist); }; add(card, button("▶ Reproducir", true, listen), 0); card.setOnClickListener(ignored -> listen.run());
            // Fill the empty half of an odd last row
            if (index == episodes.size() - 1 && index % 2 == 0) episodeRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        }
        ScrollView scrollView = new ScrollView(activity); scrollView.addView(page);
        // The neutral button goes back to the group chooser with the full episode list.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scrollView)
            .setNeutralButton("Temporadas", (ignored, which) -> seriesFiles(title, all))
            .setNegativeButton("Cerrar", null).create(); dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void openVideo(String title, JSONArray playlist) {
        try { NativeVideoActivity.launch(activity, title, playlist); } catch (Exception error) { toast("No se pudo preparar la lista. Intenta nuevamente."); }
    }

    /**
     * Toggles a like based on the local set, then replaces the set with the server's reply. A
     * newly liked audio track is then queued for download.
     */
    private void favorite(JSONObject song) {
        if (offlineMode) {
            toast("Conéctate para cambiar Tus me gusta.");
            return;
        }
        String musicId = song.optString("id");
        JSONObject body = NativeApi.object("id", musicId);
        try {
            body.put("saved", !favorites.contains(musicId));
        } catch (Exception ignored) {
        }
        task(() -> NativeApi.customer("musica/favoritos", body), value -> {
            favorites.clear();
            JSONArray ids = value.optJSONArray("ids");
            for (int index = 0; index < ids.length(); index++) {
                favorites.add(ids.optString(index));
            }
            saveMusicLibrary();
            filter();
            if (favorites.contains(musicId) && "audio".equals(song.optString("kind"))) {
                downloadFavorite(song);
            }
        });
    }

    /**
     * Stores favorites and playlists for offline use; a storage failure is ignored.
     */
    private void saveMusicLibrary() {
        try {
            offline.saveLibrary(new JSONArray(new ArrayList<>(favorites)), playlists);
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads favorites and playlists from the offline store, using an empty list when none is
     * saved.
     */
    private void restoreMusicLibrary() {
        JSONObject saved = offline.library();
        favorites.clear();
        JSONArray ids = saved.optJSONArray("favorites");
        if (ids != null) for (int index = 0; index < ids.length(); index++) favorites.add(ids.optString(index));
        playlists = saved.optJSONArray("playlists");
        if (playlists == null) playlists = new JSONArray();
    }

    /**
     * Online, index 0 creates a playlist and every playlist index shifts by one; offline the list
     * starts at 0.
     */
    private void showPlaylists() {
        // Online, the first entry creates a new playlist
        int create = offlineMode ? 0 : 1;
        String[] labels = new String[playlists.length() + create];
        if (create == 1) labels[0] = "+ Crear playlist";
        for (int index = 0; index < playlists.length(); index++) labels[index + create] = playlists.optJSONObject(index).optString("name");
        new AlertDialog.Builder(activity).setTitle("Tus playlists").setItems(labels, (dialog, which) -> {
            if (create == 1 && which == 0) {
                createPlaylist(null);
            } else {
                selectedPlaylist = playlists.optJSONObject(which - create).optString("id");
                musicMode = "Mis listas";
                route("music");
            }
        }).show();
    }

    /**
     * Online, the lists are fetched and stored first so the chooser matches the server.
     */
    private void choosePlaylist() {
        if (offlineMode) {
            showPlaylists();
            return;
        }
        task(() -> NativeApi.customer("musica/listas", null), result -> {
            playlists = result.optJSONArray("lists");
            saveMusicLibrary();
            showPlaylists();
        });
    }

    /**
     * Asks for a name and creates the playlist. With an item it then reopens the add-to-playlist
     * chooser; otherwise it opens the library on the playlists filter.
     */
    private void createPlaylist(JSONObject itemToAdd) {
        if (offlineMode) {
            toast("Conéctate para crear una playlist.");
            return;
        }
        EditText nameInput = new EditText(activity);
        nameInput.setSingleLine(true);
        nameInput.setTextColor(0xffffffff);
        nameInput.setHintTextColor(0xffaaaaaa);
        nameInput.setHint("Nombre de la playlist");
        nameInput.setPadding(dp(18), dp(18), dp(18), dp(18));
        new AlertDialog.Builder(activity)
            .setTitle("Crear playlist")
            .setView(nameInput)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Crear", (dialog, which) -> {
                String playlistName = nameInput.getText().toString().trim();
                JSONObject body = NativeApi.object("action", "create");
                try {
                    body.put("name", playlistName);
                } catch (Exception ignored) {
                }
                task(() -> NativeApi.customer("musica/listas", body), result -> {
                    playlists = result.optJSONArray("lists");
                    saveMusicLibrary();
                    if (itemToAdd != null) {
                        addToPlaylist(itemToAdd);
                    } else {
                        musicLibraryFilter = "Playlists";
                        route("music-library");
                    }
                });
            })
            .show();
    }

    /**
     * Fetches the lists first so the chooser's indexes match the server. Index 0 creates a new
     * list; the rest map to which - 1.
     */
    private void addToPlaylist(JSONObject item) {
        if (offlineMode) {
            toast("Conéctate para editar tus playlists.");
            return;
        }
        task(() -> NativeApi.customer("musica/listas", null), result -> {
            playlists = result.optJSONArray("lists");
            saveMusicLibrary();
            String[] labels = new String[playlists.length() + 1];
            labels[0] = "+ Nueva lista";
            for (int index = 0; index < playlists.length(); index++) {
                labels[index + 1] = playlists.optJSONObject(index).optString("name");
            }
            new AlertDialog.Builder(activity)
                .setTitle("Añadir a una lista")
                .setItems(labels, (dialog, which) -> {
                    if (which == 0) {
                        createPlaylist(item);
                        return;
                    }
                    JSONObject body = NativeApi.object("action", "add");
                    try {
                        body.put("id", playlists.optJSONObject(which - 1).getString("id"));
                        body.put("ids", new JSONArray().put(item.optString("id")));
                    } catch (Exception ignored) {
                    }
                    task(() -> NativeApi.customer("musica/listas", body), updated -> {
                            // After adding, syncSavedDownloads queues the newly saved track for
                            // download.
                            playlists = updated.optJSONArray("lists"); saveMusicLibrary(); syncSavedDownloads(); toast("Añadida a tu playlist · descargando");
                        });
                })
                .show();
        });
    }

    /**
     * Lists pending orders that contain film codes of 1 to 8 digits; orders with only other codes
     * are skipped, each card offers the payment instructions again.
     */
    private void pendingMovieOrders(LinearLayout page) {
        add(page, title("Pendientes de pago", 22), 26);
        add(page, text("Aquí quedan tus pedidos hasta que se confirme el pago y se autoricen. Si ya enviaste el comprobante, espera la aprobación.", 13, 0xffa9c5b2), 10);
        boolean hasMedia = false;
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.optJSONObject(index);
            if (!"Pendiente".equals(order.optString("status"))) continue;
            JSONArray items = order.optJSONArray("items");
            if (items == null) continue;
            List<String> titles = new ArrayList<>();
            // Only items with a numeric code are listed
            for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                JSONObject item = items.optJSONObject(itemIndex);
                if (item.optString("code").matches("[0-9]{1,8}")) titles.add(item.optString("title"));
            }
            if (titles.isEmpty()) continue;
            hasMedia = true;
            LinearLayout card = column();
            card.setPadding(dp(16), dp(15), dp(16), dp(15));
            card.setBackground(background(0xff25281b, 0xff5a5632, 16));
            add(card, title("Pedido " + order.optString("code"), 16), 6);
            for (String itemTitle : titles) add(card, text(itemTitle, 15, 0xffe7e8d3), 6);
            add(card, text("Total del pedido: $" + String.format(new Locale("es", "CO"), "%,d", order.optLong("price")) + " COP", 14, 0xffe4d790), 10);
            add(card, button("Ver QR y enviar comprobante", false, () -> orderConfirmation(order)), 8);
            add(page, card, 12);
        }
        if (!hasMedia) add(page, text("No tienes películas pendientes de pago.", 14, 0xffa9c5b2), 8);
    }

    /**
     * Account screen: name, plan card, account actions (hidden offline), downloads, back to music
     * and sign-out.
     */
    private void account() {
        LinearLayout page = scrollPage();
        heading(page, name, "Tu cuenta de música");
        planCard(page);
        if (!offlineMode && musicState.optBoolean("courtesyAccount")) {
            add(page, button("Actualizar datos", false, this::updateCourtesyDetails), 15);
        }
        if (!offlineMode) add(page, button("Cambiar contraseña", false, () -> accountForm(false)), 15);
        add(page, button("Mi música sin conexión", false, () -> route("downloads")), 15);
        add(page, button("Volver a Música", true, () -> route("music-home")), 15);
        add(page, button("Cerrar sesión", false, () -> new AlertDialog.Builder(activity)
            .setMessage("¿Cerrar tu sesión y detener la reproducción?")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Cerrar sesión", (dialog, button) -> logout())
            .show()), 0);
    }

    /**
     * Reads the session cookie before expiring it, so the server-side revoke can still use it
     * after local state is gone. Max-Age=0 expires each cookie at once.
     */
    private void logout() {
        String sessionCookie = CookieManager.getInstance().getCookie("https://pedidos.tienda.example");
        PlaybackService.stop(activity);
        offline.forget();
        CookieManager.getInstance().setCookie("https://pedidos.tienda.example", "alpha_session=; Secure; HttpOnly; Path=/; Max-Age=0");
        CookieManager.getInstance().setCookie("https://media.tienda.example", "alpha_music=; Secure; HttpOnly; Path=/; Max-Age=0");
        CookieManager.getInstance().setCookie("https://media.tienda.example", "alpha_playback=; Secure; HttpOnly; Path=/; Max-Age=0");
        showAuth(false);
        // Revoke the old session on the server in the background
        if (sessionCookie != null) worker.execute(() -> { try { NativeApi.revoke(sessionCookie); } catch (Exception ignored) { } });
    }

    /**
     * TV linking screen: scan the TV's QR or paste its link; status is kept for scanner errors.
     */
    private void tv() {
        LinearLayout page = scrollPage();
        heading(page, "Tu pantalla grande te espera", "Abre lumenmedia.example/tv en el televisor. Escanea su QR y confirma el mismo código aquí.");
        add(page, button("Escanear QR del televisor", true, () -> scan(page)), 18);
        EditText codeInput = field(page, "O pega el enlace del QR", 17);
        add(page, button("Confirmar enlace", false, () -> confirmTv(codeInput.getText().toString())), 18);
        status = text("La cámara solo se activa cuando eliges escanear.", 14, 0xffb0c8b8);
        page.addView(status);
    }

    /**
     * Any previous scanner is closed and its preview removed. The new preview goes at index 2,
     * below the heading's two views, or at the end of a shorter page.
     */
    private void scan(LinearLayout page) {
        if (scanner != null) {
            scanner.close();
            if (scanner.preview.getParent() instanceof ViewGroup) ((ViewGroup) scanner.preview.getParent()).removeView(scanner.preview);
        }
        scanner = new TvScanner(activity, new TvScanner.Listener() {
            @Override
            public void found(String value) {
                confirmTv(value);
            }

            @Override
            public void error(String message) {
                if (status != null) status.setText(message);
            }
        });
        int previewIndex = Math.min(2, page.getChildCount());
        page.addView(scanner.preview, previewIndex, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(310)));
        scanner.start();
    }

    /**
     * AppRules.tvClaim returns "" for values it does not accept; the title shows the first six
     * characters of the claim in upper case.
     */
    private void confirmTv(String value) {
        String claim = AppRules.tvClaim(value);
        if (claim.isEmpty()) {
            toast("Ese QR no corresponde a un televisor de Lumen Media.");
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle("Vincular televisor " + claim.substring(0, 6).toUpperCase(Locale.ROOT))
            .setMessage("Confirma únicamente si este es el código que aparece en tu televisor.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Es mi televisor", (dialog, button) -> task(() -> NativeApi.customer("tv/vincular", NativeApi.object("claim", claim)), result -> {
                toast("Televisor vinculado a tu cuenta.");
                route("library");
            }))
            .show();
    }

    /**
     * Called when camera permission is granted; it restarts a scanner that is waiting.
     */
    public void cameraPermission() {
        if (scanner != null) scanner.start();
    }

    /**
     * Refreshes the library view and the mini player from PlaybackService.live. It is called on
     * every tick, after playback actions and after catalogue changes.
     */
    private void updateMini() {
        syncFavoriteCache();
        MusicLibraryView library = musicScreen;
        if (library != null) library.refresh();
        if (mini == null) return;
        PlaybackService service = PlaybackService.live;
        // The bar is hidden with no live service or an empty title.
        mini.setVisibility(service == null || service.title.isEmpty() ? View.GONE : View.VISIBLE);
        if (service == null) return;
        miniTitle.setText(service.title);
        miniSubtitle.setText(service.message.isEmpty() ? service.artist : service.message);
        miniToggle.setText(service.playing ? "Ⅱ" : "▶");
        if (miniProgress != null) {
            // A max of at least 1 keeps the progress bar valid before the duration is known.
            miniProgress.setMax(Math.max(1, service.duration));
            miniProgress.setProgress(service.position);
        }
        if (service.current != null && miniSave != null) {
            String songId = service.current.optString("id");
            miniSave.kind = favorites.contains(songId) ? "check" : "plus";
            miniSave.color = favorites.contains(songId) ? 0xff1ed760 : 0xffffffff;
            miniSave.invalidate();
            // Reload the artwork only when the song changes
            if (miniArt != null && !miniArtwork.equals(songId)) {
                miniArtwork = songId;
                miniArt.setImageDrawable(null);
                mini.setBackground(background(0xff252525, 0, 9));
                loadCover(service.current, miniArt, true, bitmap -> {
                    // The artwork background is applied only if the same song is still shown when
                    // decoding ends.
                    if (mini != null && songId.equals(miniArtwork)) mini.setBackground(new ArtworkBackground(bitmap, dp(9), true));
                });
            }
        }
        if (miniShuffle != null) {
            miniShuffle.setTextColor(service.shuffled() ? 0xff1ed760 : 0xffd3eadd);
            miniShuffle.setContentDescription(service.shuffled() ? "Desactivar aleatorio" : "Activar aleatorio");
        }
        if (miniRepeat != null) {
            String[] labels = new String[] { "no", "lista", "canción" };
            miniRepeat.setText(service.repeatMode() == 2 ? "↻1" : "↻");
            miniRepeat.setTextColor(service.repeatMode() == 0 ? 0xffd3eadd : 0xff1ed760);
            miniRepeat.setContentDescription("Repetir: " + labels[service.repeatMode()]);
        }
    }

    /**
     * Shows the download introduction on music screens until "Entendido" stores its preference.
     * Dismissing the dialog any other way leaves the preference unset, so it can appear again.
     */
    private void musicWelcome() {
        if (closed || !signed || musicWelcomeOpen || !"musica".equals(module) || !route.startsWith("music")) return;
        SharedPreferences preferences=activity.getSharedPreferences("music-introduction",Context.MODE_PRIVATE);
        if (preferences.getBoolean("mascot-downloads-v2",false)) return;
        musicWelcomeOpen=true;
        Dialog dialog=new Dialog(activity);
        LinearLayout content=column();
        content.setPadding(dp(22),dp(18),dp(22),dp(22));
        content.setBackground(background(0xFF0B1715,0xFF1C805C,24));
        TextView brand=text("NOVA MUSIC",12,0xFF32E8A0);
        brand.setGravity(Gravity.CENTER); add(content,brand,2);
        MascotGreeting mascot=new MascotGreeting(activity);
        content.addView(mascot,new LinearLayout.LayoutParams(-1,dp(180)));
        TextView heading=title("Lleva tu música contigo",25); heading.setGravity(Gravity.CENTER); add(content,heading,12);
        TextView message=text("Crea tus playlists o guarda canciones en Tus me gusta. Se descargarán automáticamente en calidad original. Mientras escuchas en línea, usaremos una versión ligera.",16,0xFFD0DDD7);
        message.setGravity(Gravity.CENTER); message.setLineSpacing(dp(4),1.0f); add(content,message,20);
        add(content,button("Entendido",true,()->{preferences.edit().putBoolean("mascot-downloads-v2",true).apply();dialog.dismiss();}),0);
        ScrollView scroll=new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(content); dialog.setContentView(scroll);
        dialog.setOnDismissListener(d->musicWelcomeOpen=false); dialog.show();
        if(dialog.getWindow()!=null){dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(.72f);
            dialog.getWindow().setLayout(Math.min(dp(370),activity.getResources().getDisplayMetrics().widthPixels-dp(28)),-2);}
    }

    /**
     * Queues a download for every audio track that is liked or in a playlist, not yet saved and
     * not already in flight. Only with an active plan, online and with a catalogue loaded.
     */
    private void syncSavedDownloads(){
        if(closed||offlineMode||!signed||!musicState.optBoolean("active")||musicData==null)return;
        Set<String> saved=new HashSet<>(favorites);
        for(int p=0;p<playlists.length();p++){JSONArray ids=playlists.optJSONObject(p).optJSONArray("ids");
            if(ids!=null)for(int i=0;i<ids.length();i++)saved.add(ids.optString(i));}
        for(int i=0;i<musicData.length();i++){
            JSONObject track=musicData.optJSONObject(i); String id=track.optString("id");
            if(saved.contains(id)&&"audio".equals(track.optString("kind"))&&!offline.saved(id)&&!favoriteDownloads.contains(id))
                enqueueMusicDownload(track,false);
        }
    }

    private void downloadFavorite(JSONObject track){
        enqueueMusicDownload(track,true);
    }

    /**
     * Queues one offline download on the single download thread. The name and the session cookie
     * are captured now, so a job queued under one account does not run under another.
     */
    private void enqueueMusicDownload(JSONObject track,boolean notifyFavorite){
        String id=track.optString("id"),customer=name,sessionCookie=CookieManager.getInstance().getCookie("https://pedidos.tienda.example");
        // add() returns false when the id is already queued, which keeps duplicates out.
        if(offline.saved(id)||!favoriteDownloads.add(id))return;
        // Without an active plan the id is released again and nothing is queued.
        if(!musicState.optBoolean("active")){favoriteDownloads.remove(id);
            toast("Favorito guardado. Activa tu plan para descargarlo.");return;}
        if(notifyFavorite)toast("Añadida a Tus me gusta · descargando");
        final int batch=downloadBatch;
        downloads.execute(()->{
            try{// skipped when closed, a batch failed meanwhile or the session cookie changed
                if(!closed&&batch==downloadBatch&&
                        Objects.equals(sessionCookie,CookieManager.getInstance().getCookie("https://pedidos.tienda.example"))){
                    if(!offline.saved(id))offline.download(track,customer,m->{});
                    main.post(()->{
                        if(!closed){toast(notifyFavorite
                            ?"Me gusta descargado para escuchar sin conexión"
                            :"Canción descargada");if(adapter!=null)adapter.notifyDataSetChanged();
                        }});
                }
            }catch(Exception error){
                // A failure raises downloadBatch, so every job queued before it is skipped
                // silently: three queued, the first fails, and the other two do not run.
                downloadBatch++;
                main.post(()->{
                    if(!closed)toast((notifyFavorite?"Me gusta guardado. ":"")+
                        "No se completó la descarga: "+error(error));});
            }finally{
                // The id is always released, so the track can be queued again later.
                favoriteDownloads.remove(id);
            }});}

    /**
     * For a saved track, offers removal. Otherwise, online only, it explains the offline rules and
     * downloads on the download thread, posting progress messages as toasts.
     */
    private void downloadTrack(JSONObject track){
        if(offline.saved(track.optString("id"))){new AlertDialog.Builder(activity).setTitle(track.optString("title"))
            .setMessage("Guardada cifrada dentro de la app. Solo se reproduce con la autorización vigente de tu plan.").setNegativeButton("Cerrar",null)
            .setPositiveButton("Eliminar descarga",(d,i)->{try{offline.remove(track.optString("id"));toast("Descarga eliminada.");
                // On the downloads screen (the Descargadas library or its open collection) the route is
                // rebuilt so the removed track disappears. Elsewhere only the list is redrawn.
                if(route.startsWith("music")&&!"music-home".equals(route)&&!musicSearchActive&&"Descargadas".equals(musicLibraryFilter)
                        &&(musicCollection==null||"Descargadas".equals(musicCollection.title))){
                    // An open collection is rebuilt from the current data before the route is
                    // redrawn.
                    if(musicCollection!=null)musicCollection=musicScreen.refreshed(musicCollection);route(route);}
                else if(adapter!=null)adapter.notifyDataSetChanged();
            }catch(Exception error){toast(error(error));}}).show();return;}
        if(offlineMode){toast("Conéctate para descargar más canciones.");return;}
        new AlertDialog.Builder(activity).setTitle("Escuchar sin conexión")
            .setMessage("Se guardará cifrada dentro de la app. La verificación comienza dos días antes del vencimiento total de tu plan. Al vencer, se bloquea y se conserva 15 días: si renuevas y se autoriza el pago, recuperas el acceso sin descargar de nuevo. Después se elimina cuando la app pueda verificar la fecha. Puedes escuchar tras reiniciar si conservas tu sesión y la fecha es válida. Si cambia la fecha o se pierde la autorización, conéctate para verificar. Mantén la app abierta hasta terminar la descarga. No se guarda un MP3 compartible.")
            .setNegativeButton("Cancelar",null).setPositiveButton("Guardar canción",(d,i)->{
                toast("Preparando descarga…");
                downloads.execute(()->{try{offline.download(track,name,m->main.post(()->{if(!closed)toast(m);}));
                    main.post(()->{if(!closed){toast("Canción lista para escuchar sin conexión.");
                        if(adapter!=null)adapter.notifyDataSetChanged();}});}
                    catch(Exception error){main.post(()->{if(!closed)toast(error(error));});}});}).show();
    }

    /**
     * Sets the downloaded-only mode, then shows the music route.
     */
    private void offlineLibrary(){musicMode="Descargadas";route("music");}

    private MusicLibraryView.IconAction musicIcon(String kind,String label,Runnable action){
        MusicLibraryView.IconAction button=new MusicLibraryView.IconAction(activity,kind);
        button.setContentDescription(label);button.setOnClickListener(v->action.run());return button;}

    /**
     * With a current song, the service cycles its own mode. Otherwise modes 0 to 4 cycle here;
     * modes 0–3 are set directly, and mode 4 needs a ranked queue built in the background.
     */
    private void cyclePlaybackMode(){
        PlaybackService service=PlaybackService.live;
        if(service!=null&&service.current!=null){service.cycleMode();updateMini();
            toast(service.modeLabel());return;}
        if(changingPlaybackMode)return;
        // Wraps around after the fifth mode: selected 3 gives 4, and 4 gives 0.
        int next=(PlaybackService.selectedPlaybackMode()+1)%5;
        if(next!=4){PlaybackService.configureMode(next,Collections.emptyList());updateMini();
            toast(new String[]{"Orden normal","Aleatorio","Repetir lista","Repetir canción",
                "DJ · Recomendaciones"}[next]);return;}
        changingPlaybackMode=true;
        PlaybackService observedService=PlaybackService.live;
        // The section comes from the current track when one exists: sections starting with
        // "infantil-" map to infantil, others to musica; otherwise the current module is used.
        final String section=observedService!=null&&observedService.current!=null?
            (observedService.current.optString("section").startsWith("infantil-")?"infantil":"musica") : module;
        final Set<String>likes=new HashSet<>(favorites);
        worker.execute(()->{List<JSONObject>queue=new ArrayList<>();
            try{JSONArray tracks=musicData;
                if(tracks==null)tracks=offlineMode?offline.tracks():NativeApi.music();
                Set<String>recommendedIds=new HashSet<>();
                // If fetching recommendations fails, recommendedIds stays empty, and the ranking
                // then relies only on likes, artist and genre.
                if(!offlineMode){try{JSONArray items=NativeApi.customer("musica/recomendaciones?modulo="+section,
                            null).optJSONArray("items");if(items!=null)for(int i=0;i<items.length();i++)
                                recommendedIds.add(items.optJSONObject(i).optString("id"));}catch(Exception ignored){}}
                JSONObject source=observedService==null?new JSONObject():observedService.current;
                for(int i=0;i<tracks.length();i++){JSONObject item=tracks.optJSONObject(i);
                    if(item==null||!"audio".equals(item.optString("kind"))||
                            !AppRules.module(item.optString("section"),section))continue;
                    if(offlineMode&&!offline.available(item.optString("id")))continue;
                    queue.add(item);}
                // Sorts in descending order of recommendationScore, so the best-scored tracks come
                // first.
                queue.sort((a,b)->Integer.compare(recommendationScore(b,source,recommendedIds,likes),
                    recommendationScore(a,source,recommendedIds,likes)));
            }catch(Exception ignored){}// whatever was collected is still reported below
            main.post(()->{changingPlaybackMode=false;if(!closed&&signed&&
                    observedService==PlaybackService.live){
                    String message;
                    if(queue.isEmpty())message="No hay canciones disponibles para DJ en este momento.";
                    else{PlaybackService.configureMode(4,queue.subList(0,Math.min(40,queue.size())));
                        updateMini();message="DJ · Recomendaciones";}
                    toast(message);
                }});});
    }

    /**
     * Scores 20 for a server recommendation, 3 for a like, 5 for the same artist and 4 for the
     * same genre. A recommended track in the same genre (24) ranks above a liked track by the same
     * artist (8).
     */
    private int recommendationScore(JSONObject item,JSONObject source,Set<String>recommendedIds,
            Set<String>likes){
        int score=recommendedIds.contains(item.optString("id"))?20:0;
        if(likes.contains(item.optString("id")))score+=3;
        if(source!=null){
            if(!source.optString("artist").isEmpty()&&AppRules.normal(item.optString("artist"))
                .equals(AppRules.normal(source.optString("artist"))))score+=5;
            if(!source.optString("genre").isEmpty()&&AppRules.normal(item.optString("genre"))
                .equals(AppRules.normal(source.optString("genre"))))score+=4;}
        return score;
    }

    /**
     * Full-screen player bound to the live service. A 500 ms tick keeps title, progress, mode
     * icons and cover in step until the dialog is dismissed.
     */
    private void playerDialog(){
        PlaybackService service=PlaybackService.live;
        if(service==null||service.current==null)return;
        Dialog dialog=new Dialog(activity);dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout page=column();page.setPadding(dp(24),dp(14),dp(24),dp(22));
        page.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFF42312B,0xFF141414}));
        LinearLayout top=row();MusicLibraryView.IconAction down=musicIcon("down","Volver a la biblioteca",()->dialog.dismiss());
        top.addView(down,new LinearLayout.LayoutParams(dp(40),dp(44)));TextView topLabel=text("SONANDO DESDE TU BIBLIOTECA",10,0xFFFFFFFF);
        topLabel.setGravity(Gravity.CENTER);topLabel.setLetterSpacing(.08f);top.addView(topLabel,new LinearLayout.LayoutParams(0,-2,1));
        MusicLibraryView.IconAction options=musicIcon("more","Opciones de la canción",()->musicOptions(service.current,service.queue()));
        top.addView(options,new LinearLayout.LayoutParams(dp(40),dp(44)));add(page,top,30);
        ImageView cover=new ImageView(activity);cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(background(0xFF3A3A3A,0,5));cover.setClipToOutline(true);
        int art=Math.min(340,activity.getResources().getConfiguration().screenWidthDp-48);
        LinearLayout.LayoutParams artParams=new LinearLayout.LayoutParams(dp(art),dp(art));artParams.gravity=Gravity.CENTER_HORIZONTAL;
        artParams.bottomMargin=dp(34);page.addView(cover,artParams);
        final float[] touchStart=new float[2];
        // A horizontal swipe longer than 64 dp and at least 1.3 times the vertical movement
        // changes song: left goes to the next, right to the previous. Anything else counts as a
        // click.
        cover.setOnTouchListener((v,event)->{
            if(event.getActionMasked()==MotionEvent.ACTION_DOWN){touchStart[0]=event.getX();touchStart[1]=event.getY();return true;}
            if(event.getActionMasked()==MotionEvent.ACTION_UP){float dx=event.getX()-touchStart[0],dy=event.getY()-touchStart[1];
                if(Math.abs(dx)>dp(64)&&Math.abs(dx)>Math.abs(dy)*1.3f){if(dx<0)service.next();else service.previous();}
                else v.performClick();return true;}return true;});
        cover.setContentDescription("Carátula. Desliza para cambiar de canción");
        LinearLayout info=row();LinearLayout titles=column();TextView titleText=title(service.title,24);
        TextView artistText=text(service.artist,16,0xFFBCBCBC);titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);add(titles,titleText,8);titles.addView(artistText);
        info.addView(titles,new LinearLayout.LayoutParams(0,-2,1));
        MusicLibraryView.IconAction save=musicIcon("plus","Añadir a Tus me gusta y descargar",()->favorite(service.current));
        info.addView(save,new LinearLayout.LayoutParams(dp(48),dp(48)));add(page,info,18);
        SeekBar seek=new SeekBar(activity);seek.setProgressTintList(ColorStateList.valueOf(0xFFFFFFFF));
        seek.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
        page.addView(seek,new LinearLayout.LayoutParams(-1,dp(26)));
        // Only seeks made by the user are sent to the service; the tick's own setProgress calls
        // are ignored.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){if(u)service.seek(p);}
            public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});
        LinearLayout times=row();TextView elapsed=text("0:00",12,0xFFBCBCBC);
        TextView total=text("0:00",12,0xFFBCBCBC);times.addView(elapsed,new LinearLayout.LayoutParams(0,-2,1));
        times.addView(total);add(page,times,18);
        LinearLayout buttons=row();MusicLibraryView.IconAction shuffle=musicIcon("mode"+service.selectedMode(),
            "Cambiar modo de reproducción",this::cyclePlaybackMode);
        MusicLibraryView.IconAction prev=musicIcon("previous","Canción anterior",service::previous);
        MusicLibraryView.IconAction play=musicIcon("play-circle","Reproducir o pausar",()->{if(service.playing)service.pause();else service.resume();});
        MusicLibraryView.IconAction next=musicIcon("next","Siguiente canción",service::next);
        MusicLibraryView.IconAction repeat=musicIcon("repeat","Cambiar repetición de lista o canción",()->{service.repeat();updateMini();});
        for(MusicLibraryView.IconAction button:new MusicLibraryView.IconAction[]{shuffle,prev,play,next,repeat})
            buttons.addView(button,new LinearLayout.LayoutParams(0,dp(68),1));add(page,buttons,28);
        LinearLayout bar=row();View spacer=new View(activity);bar.addView(spacer,new LinearLayout.LayoutParams(0,1,1));
        MusicLibraryView.IconAction share=musicIcon("share","Compartir canción",()->shareMusic(service.title,service.current.optString("album")));
        bar.addView(share,new LinearLayout.LayoutParams(dp(42),dp(42)));
        bar.addView(musicIcon("library","Ver cola de reproducción",()->{List<JSONObject>queue=service.queue();String[]items=new String[queue.size()];
            for(int i=0;i<items.length;i++)items[i]=queue.get(i).optString("title");
            new AlertDialog.Builder(activity).setTitle("A continuación").setItems(items,(d,i)->service.jump(i)).show();}),new LinearLayout.LayoutParams(dp(42),dp(42)));
        page.addView(bar);
        TextView status=text("",12,0xFFBCBCBC);status.setPadding(0,dp(8),0,0);page.addView(status);
        ScrollView scroll=new ScrollView(activity);scroll.setFillViewport(true);scroll.addView(page);
        dialog.setContentView(scroll);
        if(dialog.getWindow()!=null){dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setStatusBarColor(0xFF42312B);dialog.getWindow().setNavigationBarColor(0xFF141414);}
        // The cover key combines id and cover path, so the artwork reloads only when the song or
        // its cover changes.
        final String[]shownCover={""};
        final Runnable[]tick=new Runnable[1];
        // Stops when the dialog is gone or the client is closed, and dismisses the dialog after
        // sign-out.
        tick[0]=new Runnable(){public void run(){if(!dialog.isShowing()||closed)return;
            if(!signed){dialog.dismiss();return;}
            titleText.setText(service.title);artistText.setText(service.artist);
            seek.setMax(Math.max(1,service.duration));if(!seek.isPressed())seek.setProgress(service.position);
            // Minutes and zero-padded seconds: 125,000 ms shows as 2:05.
            elapsed.setText(String.format(Locale.ROOT,"%d:%02d",service.position/60000,service.position/1000%60));
            total.setText(String.format(Locale.ROOT,"%d:%02d",service.duration/60000,service.duration/1000%60));
            play.kind=service.playing?"pause-circle":"play-circle";play.invalidate();
            shuffle.kind="mode"+service.selectedMode();
            shuffle.setContentDescription("Modo de reproducción: "+service.modeLabel());
            shuffle.color=service.selectedMode()!=0?0xFF1ED760:0xFFFFFFFF;
            shuffle.invalidate();repeat.color=service.repeatMode()!=0?0xFF1ED760:0xFFFFFFFF;
            repeat.setContentDescription("Repetir: "+new String[]{"no","lista","canción"}[service.repeatMode()]);
            repeat.invalidate();
            status.setText(!service.message.isEmpty()?service.message:
                (service.repeatMode()==2?"Repetir canción":""));
            if(service.current!=null){String id=service.current.optString("id");
                save.kind=favorites.contains(id)?"check":"plus";save.color=favorites.contains(id)?0xFF1ED760:0xFFFFFFFF;
                save.invalidate();String coverKey=id+"|"+service.current.optString("cover");
                if(!coverKey.equals(shownCover[0])){shownCover[0]=coverKey;cover.setImageDrawable(null);
                    page.setBackgroundColor(0xFF141414);
                    loadCover(service.current,cover,true,bitmap->{int artworkColor=MusicLibraryView.palette(bitmap);
                        page.setBackground(new ArtworkBackground(bitmap,0.0f,false));
                        if(dialog.getWindow()!=null) dialog.getWindow().setStatusBarColor(artworkColor);});}}
            main.postDelayed(this,500);}};
        // Dismissing removes the pending tick, so it stops reposting itself.
        dialog.setOnDismissListener(d->main.removeCallbacks(tick[0]));dialog.show();if(dialog.getWindow()!=null)
            dialog.getWindow().setLayout(-1,-1);main.post(tick[0]);
    }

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
     * Polls the music catalogue at most once per 60 s unless forced. A new catalogue replaces
     * musicData and is passed to the live service, and the current music view is rebuilt with its
     * scroll position kept.
     */
    private void syncMusicCatalogue(boolean force) {
        if (closed || !signed || offlineMode || !foregroundUi || musicData == null || musicCatalogueSyncing) return;
        long now = SystemClock.elapsedRealtime();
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
                    if (closed || !signed || offlineMode || musicData == tracks) return;
                    musicData = tracks;
                    PlaybackService active = PlaybackService.live;
                    if (active != null) active.catalogueChanged(byId);
                    miniArtwork = "";
                    updateMini();
                    if (!foregroundUi || !route.startsWith("music")) return;
                    // The search grid only needs a new filter pass over the new catalogue.
                    if ("music".equals(route) && musicCollection == null) {
                        filter();
                        return;
                    }
                    View oldScroller = catalogueScroller(body);
                    // Records the first visible position and its offset, or the scroll offset,
                    // before the old view is removed.
                    int firstVisible = oldScroller instanceof AbsListView ? ((AbsListView) oldScroller).getFirstVisiblePosition() : 0;
                    int top = 0;
                    if (oldScroller instanceof AbsListView && ((AbsListView) oldScroller).getChildCount() > 0) top = ((AbsListView) oldScroller).getChildAt(0).getTop();
                    else if (oldScroller != null) top = oldScroller.getScrollY();
                    int savedTop = top;
                    body.removeAllViews();
                    musicScreen = new MusicLibraryView(activity, musicActions, moduleTracks(), playlists, name);
                    View view;
                    if (musicCollection != null) {
                        musicCollection = musicScreen.refreshed(musicCollection);
                        view = musicScreen.collection(musicCollection);
                    } else if ("infantil".equals(module)) view = musicScreen.children();
                    else if ("music-home".equals(route)) view = musicScreen.home(recent, recommended, () -> route("account"));
                    else view = musicScreen.library(musicLibraryFilter);
                    body.addView(view, new LinearLayout.LayoutParams(-1, -1));
                    int token = screenVersion;
                    // Posted so the new view has been laid out before the scroll position is
                    // restored; a rebuild in the meantime cancels it.
                    main.post(() -> {
                        if (closed || token != screenVersion) return;
                        View newScroller = catalogueScroller(view);
                        if (newScroller instanceof ListView) ((ListView) newScroller).setSelectionFromTop(firstVisible, savedTop);
                        else if (newScroller instanceof ScrollView) newScroller.scrollTo(0, savedTop);
                    });
                });
            } catch (Exception ignored) {
                main.post(() -> musicCatalogueSyncing = false);
            }
        });
    }

    /**
     * Fetches history and plan. Returning from offline always redraws and drops the cached
     * catalogue so it reloads. Online, the screen is redrawn only when the data changed and the
     * current route is library, account, home or movies.
     */
    private void refresh() {
        if (!signed) return;
        boolean currentOffline = offlineMode;
        String beforeState = musicState.toString(), beforeOrders = orders.toString(), beforeSeries = seriesState.toString(), beforeTitles = seriesTitles.toString();
        worker.execute(() -> {
            try {
                JSONObject historyReply = NativeApi.customer("historial", null);
                JSONObject musicReply = NativeApi.customer("musica/estado", null);
                cachePlan(musicReply, historyReply.optJSONObject("profile").optString("name", "Cliente"));
                main.post(() -> {
                    if (closed || !signed) return;
                    // A null musicData makes the next loadMusicData fetch the server catalogue
                    // instead of the downloaded copy.
                    if (currentOffline) { offlineMode = false; musicData = null; }
                    applySeries(historyReply);
                    JSONArray replyOrders = historyReply.optJSONArray("orders");
                    if (replyOrders != null) orders = replyOrders;
                    musicState = musicReply;
                    if (!currentOffline) {
                        // The days-left label is updated in place even when the screen is not
                        // redrawn.
                        if (planLabel != null && musicState.optBoolean("active")) planLabel.setText(days(musicState.optLong("expires")) + " días restantes");
                        boolean dataChanged = !beforeState.equals(musicState.toString()) || !beforeOrders.equals(orders.toString()) || !beforeSeries.equals(seriesState.toString()) || !beforeTitles.equals(seriesTitles.toString());
                        if (!dataChanged || !("library".equals(route) || "account".equals(route) || "home".equals(route) || "movies".equals(route))) return;
                    }
                    route(route);
                });
            } catch (NativeApi.Failure failure) { if (failure.sessionInvalid) main.post(() -> { if (signed) { PlaybackService.stop(activity); offline.forget(); showAuth(false); toast(failure.getMessage()); } }); }
            catch (Exception ignored) { }
        });
    }
    /**
     * Returns false on home (which route shows as the music home), or when signed out, so the
     * system handles back. The song list steps back to the music library, and every other route
     * goes to home.
     */
    public boolean back() { if (!signed) return false; if ("music".equals(route)) { route("music-library"); return true; } if (!"home".equals(route) && !"music-home".equals(route)) { route("home"); return true; } return false; }
    /**
     * Stops polling and the tick, saves the offline store's state and pauses the camera.
     */
    public void pause() { catalogWatch.stop(); foregroundUi = false; offline.checkpoint(); if (scanner != null) scanner.pause(); main.removeCallbacks(tick); }
    /**
     * After returning from checkout, refreshes once now and again 3 s later, since the payment
     * result may arrive later.
     */
    public void purchaseReturn() { if (closed || !signed) return; route("account"); refresh(); main.postDelayed(() -> { if (!closed && signed) refresh(); }, 3000); }
    /**
     * movieCatalogAttempt = 0 makes the movie reload due at once; the tick is removed before
     * posting so only one loop runs.
     */
    public void resume() { foregroundUi = true; if (signed) refresh(); syncMusicCatalogue(true); syncFavoriteCache(); if (viewingMovies()) { movieCatalogAttempt = 0; reloadMovies(false); } if (scanner != null) scanner.resume(); main.removeCallbacks(tick); main.post(tick); }
    /**
     * Marks the client closed and invalidates pending filter and suggestion work before shutting
     * down every executor and the artwork queue, so late results are dropped.
     */
    public void close() { catalogWatch.close(); closed = true; filterGeneration++; dismissSearch(); filterWorker.shutdownNow(); suggestionGeneration++; if (suggestionTask != null) main.removeCallbacks(suggestionTask); searchWorker.shutdownNow(); downloads.shutdownNow(); main.removeCallbacks(tick); if (scanner != null) scanner.close(); worker.shutdownNow(); images.shutdownNow(); artworkJobs.close(); }
    private boolean monthly(JSONObject o) { return false; }
    /**
     * Builds a new view for every position without reusing old views, so each row starts fresh and
     * loadCover's tag check guards its image.
     */
    private final class GridAdapter extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public Object getItem(int index) { return visible.get(index); }
        @Override public long getItemId(int index) { return index; }
        @Override public View getView(int index, View ignored, ViewGroup parent) {
            // The music route uses the compact row from musicRow; other routes get a poster card.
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
            // Audio items get a button that opens the download dialog, showing whether the track
            // is already saved.
            if (song && "audio".equals(item.optString("kind"))) add(box, button(offline.saved(item.optString("id")) ? "✓ Guardada en el teléfono" : "↓ Escuchar sin conexión", false, () -> downloadTrack(item)), 0);
            image.setOnClickListener(event -> { if (song) playMusic(item); else movieDetails(item); });
            return box;
        }
    }
}
