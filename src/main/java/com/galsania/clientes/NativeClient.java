package com.galsania.clientes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

public final class NativeClient {
  private interface Job<T> { T run() throws Exception; }

  private final Activity activity;
  private final FrameLayout host;
  private final View web;
  private final LinearLayout root;

  private LinearLayout body, mini;
  private MusicLibraryView musicScreen;
  private ImageView miniArt;
  private MusicLibraryView.IconAction miniSave;
  private ProgressBar miniProgress;
  private Button miniShuffle, miniRepeat, miniToggle;
  private TextView miniTitle, miniSubtitle, count, counter, status;
  private GridView grid;
  private Button cartButton;
  private Button playAllButton;
  private TvScanner scanner;
  private GridAdapter adapter;
  private EditText searchInput;
  private android.widget.TextView planLabel;
  private PopupWindow searchPopup;
  private LinearLayout suggestionBox;
  private Runnable suggestionTask;

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newFixedThreadPool(3);
  private final ExecutorService images = Executors.newSingleThreadExecutor();
  private final ArtworkQueue<Bitmap> artworkJobs = new ArtworkQueue<>(3);
  /**
   * One thread with a queue of one that discards the oldest entry: at most one filter runs and one
   * waits, and a newer submission replaces the waiting one.
   */
  private final ThreadPoolExecutor filterWorker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
  /**
   * Weak keys, so an index is dropped once its catalogue array is no longer referenced.
   */
  private final Map<JSONArray, Map<JSONObject, String[]>> searchIndexes = new WeakHashMap<>();
  private List<JSONObject> lastSearchMatches = new ArrayList<>();
  /**
   * Same single-slot policy as filterWorker, so rapid searches only keep the latest queued
   * request.
   */
  private final ThreadPoolExecutor searchWorker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
  private JSONArray musicData;
  private JSONArray movieData;
  /**
   * Budget is in bytes, not entries: 16 << 20 is 16 MiB. A 512x512 ARGB_8888 bitmap (1 MiB) takes
   * one sixteenth of it.
   */
  private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(16 << 20) {
    @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
  };

  private String route = "home", name = "", module = "musica", musicKind = "audio", musicMode = "Todo",
      movieKind = "Todos", libraryKind = "Vigentes", query = "", genre = "", artist = "", album = "", selectedPlaylist = "";
  private String cartClaim = "";
  /**
   * Weak keys, so bindings do not keep detached image views alive. clearScreen also empties it.
   */
  private final Map<ImageView, JSONObject> movieArtworkBindings = new WeakHashMap<>();
  private String movieCatalogueSnapshot = "";
  private boolean signed, offlineMode, movieLoading, musicSessionWarming, musicCatalogueSyncing, musicWelcomeOpen, suppressSuggestion, musicSearchActive, changingPlaybackMode;
  private volatile boolean closed;
  private volatile int screenVersion, filterGeneration, suggestionGeneration, downloadBatch;
  private JSONArray orders = new JSONArray(), playlists = new JSONArray();
  private final LinkedHashSet<String> cart = new LinkedHashSet<>();
  private final Set<String> favorites = new HashSet<>();
  private List<String> recent = new ArrayList<>(), recommended = new ArrayList<>();
  private long lastMusicSessionWarm, lastMusicCatalogueCheck, movieCatalogAttempt;
  private JSONObject musicState = new JSONObject(), seriesState = new JSONObject(), commerce = new JSONObject();
  private JSONArray seriesTitles = new JSONArray();
  private final List<JSONObject> visible = new ArrayList<>();
  private MusicLibraryView.Entry musicCollection;
  private final ExecutorService downloads=Executors.newSingleThreadExecutor();
  private final CatalogWatch catalogWatch=new CatalogWatch(()->syncMusicCatalogue(true));
  private String musicLibraryFilter="Todo";
  private JSONObject receiptOrder;
  private String miniArtwork="";
  private boolean foregroundUi=true;
  private long lastRefresh, favoriteCacheRevision=-1;
  private List<String> discoverIds=new ArrayList<>();
  private int discoverRequest;
  private final MusicLibraryView.Actions musicActions=new MusicLibraryView.Actions() {
    @Override public void artwork(JSONObject track, ImageView target, Consumer<Bitmap> decoded) { loadCover(track, target, true, decoded); }
    // The played list becomes the visible queue. The flag is true only when the open collection is
    // of type "liked".
    @Override public void play(List<JSONObject> list, JSONObject track) { visible.clear(); visible.addAll(list); playMusic(track, musicCollection!=null&&"liked".equals(musicCollection.type)); }
    @Override public boolean liked(String id) { return favorites.contains(id); }
    @Override public boolean downloaded(String id) { return offline.saved(id); }
    @Override public void like(JSONObject track) { favorite(track); }
    @Override public void createPlaylist() { NativeClient.this.createPlaylist(null); }
    @Override public void saveCollection(String type, List<JSONObject> tracks) { saveMusicCollection(type, tracks); }
    @Override public void download(List<JSONObject> tracks) {
      // Downloads require an active music plan.
      if (!musicState.optBoolean("active")) { toast("Activa tu plan para descargar m\u00fasica."); return; }
      int added = 0;
      for (JSONObject track : tracks) {
        // Skips non-audio items, tracks already stored offline and tracks already queued as
        // favourite downloads, so repeated taps do not enqueue duplicates.
        if (!"audio".equals(track.optString("kind")) || offline.saved(track.optString("id"))
            || favoriteDownloads.contains(track.optString("id"))) continue;
        enqueueMusicDownload(track, false); added++;
      }
      toast(added == 0 ? "Las canciones ya est\u00e1n descargadas." : (added + " canciones en la cola de descarga"));
    }
    @Override public void share(String title, String type) { shareMusic(title, type); }
    @Override public void options(JSONObject track, List<JSONObject> tracks) { musicOptions(track, tracks); }
    @Override public void search() { openMusicSearch(); }
    @Override public void library() { route("music-library"); }
    @Override public void open(MusicLibraryView.Entry entry) { musicCollection = entry; musicSearchActive = false; route("music"); }
    @Override public void mode() { cyclePlaybackMode(); }
    @Override public void exit() { NativeClient.this.route("home"); }
    /** Filter change on the full library screen: re-render it. */
    @Override public void filter(String kind) { musicLibraryFilter = kind; route("music-library"); }
  };
  private String libraryModule = "Pel\u00edculas";
  private OfflineMusic offline;
  private final Set<String> favoriteDownloads = ConcurrentHashMap.newKeySet();
  /**
   * Main-thread heartbeat, rescheduled every 1000 ms until closed is set.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (closed) return;
      offline.maintain(); updateMini();
      // Catalogue watching needs a signed-in, online, foreground session with the music catalogue
      // loaded. Otherwise it is stopped on every tick.
      if (signed && !offlineMode && foregroundUi && musicData != null) catalogWatch.start(); else catalogWatch.stop();
      syncMusicCatalogue(false);
      if (signed && viewingMovies()) reloadMovies(false);
      // Full refresh at most once every 30 s while signed in.
      if (signed && System.currentTimeMillis() - lastRefresh > 30_000) { lastRefresh = System.currentTimeMillis(); refresh(); }
      main.postDelayed(this, 1000);
    }
  };

  public NativeClient(Activity activity, FrameLayout host, View web) {
    this.activity = activity; offline = OfflineMusic.get(activity); this.host = host; this.web = web;
    root = column(); root.setBackgroundColor(0xff0d120f);
    // Inserts root just below the host's last child, so that child stays on top. With an empty
    // host the index clamps to 0.
    host.addView(root, Math.max(0, host.getChildCount() - 1), new FrameLayout.LayoutParams(-1, -1));
  }

  public boolean authenticated() { return signed; }
  /**
   * Rounds to the nearest pixel, for example 46 dp at density 2.75 gives 126.5 + 0.5, so 127 px.
   */
  private int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f); }
  private GradientDrawable background(int color, int stroke, int radius) {
    GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius));
    if (stroke != 0) d.setStroke(dp(1), stroke); return d;
  }
  private LinearLayout column() { LinearLayout l=new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
  private LinearLayout row() { LinearLayout l=new LinearLayout(activity); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
  private TextView text(String value, int size, int color) { TextView t=new TextView(activity); t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setLineSpacing(dp(3), 1); return t; }
  private TextView title(String value, int size) { TextView t=text(value,size,0xfff1fff5); t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t; }
  private Button button(String label, boolean primary, Runnable action) { Button b=new Button(activity); b.setText(label); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(primary?0xff082c16:0xffd3eadd); b.setTypeface(null, Typeface.BOLD); b.setMinHeight(dp(46)); b.setMinimumWidth(0); b.setMinWidth(0); b.setPadding(dp(12),dp(5),dp(12),dp(5)); b.setBackground(background(primary?0xff1ed760:0xff1b2c21,primary?0:0xff35503e,14)); b.setOnClickListener(v->action.run()); return b; }
  private void add(ViewGroup parent, View view, int bottom) { parent.addView(view); if(view.getLayoutParams() instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin=dp(bottom); }
  /**
   * Toasts are suppressed in the background and after close.
   */
  private void toast(String m) { if (foregroundUi && !closed) Toast.makeText(activity,m,Toast.LENGTH_LONG).show(); }
  /** Reloads the favourites when the offline library revision changed. */
  private void syncFavoriteCache() {
    if (!signed) return;
    long revision = offline.libraryRevision();
    // favoriteCacheRevision starts at -1, so the first call always reads the stored library.
    if (revision == favoriteCacheRevision) return;
    favoriteCacheRevision = revision;
    JSONArray stored = offline.library().optJSONArray("favorites");
    // The revision is already recorded here, so a library without favourites is not re-read until
    // the revision changes again.
    if (stored == null) return;
    Set<String> refreshed = new HashSet<>();
    for (int i = 0; i < stored.length(); i++) refreshed.add(stored.optString(i));
    // Skips adapter and filter work when the set did not change.
    if (refreshed.equals(favorites)) return;
    favorites.clear(); favorites.addAll(refreshed);
    GridAdapter current = adapter; if (current != null) current.notifyDataSetChanged();
    if ("Tus me gusta".equals(musicMode)) filter();
  }
  /**
   * Exceptions without a message fall back to a generic connection text.
   */
  private String error(Exception error) { return error.getMessage()==null?"No se pudo conectar. Intenta de nuevo.":error.getMessage(); }

  /**
   * Runs the job on the worker pool and delivers its result or error on the main thread, but only
   * if the client is still open and no screen change has bumped screenVersion since the call.
   * Stale results are dropped silently.
   */
  private <T> void task(Job<T> job, Consumer<T> done) {
    int version = screenVersion;
    worker.execute(() -> {
      try { T result = job.run(); main.post(() -> { if (!closed && version == screenVersion) done.accept(result); }); }
      catch (Exception error) { main.post(() -> { if (!closed && version == screenVersion) {
        if (status != null) status.setText(error(error)); toast(error(error)); } }); }
    });
  }

  public void start() { restoreSession(); main.post(tick); }
  private void restoreSession() {
    // A cached offline session wins and opens immediately; the server is only refreshed
    // afterwards.
    if (openOffline()) { refresh(); return; }
    String cookie=CookieManager.getInstance().getCookie("https://pedidos.shop.example");
    // Requires an alpha_session value of exactly 64 lowercase hex characters, at the end of the
    // cookie or followed by ';'.
    if (cookie==null||!cookie.matches("(?s).*\\balpha_session=[a-f0-9]{64}(?:;.*)?")) {
      if (openOffline()) return;
      showAuth(false); return;
    }
    clearScreen(); body=column(); root.addView(body,new LinearLayout.LayoutParams(-1,-1));
    LinearLayout p=scrollPage(); add(p,title("Bienvenido de nuevo",28),16);
    TextView note=text("Recuperando tu sesión…",16,0xffb6cbbb); add(p,note,18);
    Button retry=button("Reintentar",true,this::restoreSession); retry.setVisibility(View.GONE); add(p,retry,12);
    if (offline.tracks().length()>0) add(p,button("Escuchar mis descargas",false,()->{ if (!openOffline()) toast("Conéctate para renovar el acceso sin conexión."); }),12);
    // Captured so a reply that arrives after the user left this screen is ignored.
    int version=screenVersion;
    worker.execute(()->{ try {
      JSONObject h=NativeApi.customer("historial",null);
      JSONObject m=NativeApi.customer("musica/estado",null);
      // A missing profile name falls back to "Cliente".
      cachePlan(m,h.optJSONObject("profile").optString("name","Cliente"));
      main.post(()->{ if(!closed&&version==screenVersion){applySeries(h);orders=h.optJSONArray("orders");if(orders==null)orders=new JSONArray();name=h.optJSONObject("profile").optString("name","Cliente");musicState=m;offlineMode=false;signed=true;route("home");}});
    } catch (Exception e) { main.post(()->{ if(!closed&&version==screenVersion){ if (e instanceof NativeApi.Failure && ((NativeApi.Failure)e).sessionInvalid) { offline.forget(); showAuth(false); return; } if (!openOffline()) { note.setText("No se pudo conectar. Tu sesión sigue guardada; vuelve a intentarlo cuando tengas conexión."); retry.setVisibility(View.VISIBLE); } }}); }});
  }
  private boolean commerceEnabled() { return commerce.optBoolean("enabled"); }

  /**
   * Keeps the previous commerce settings when the plan carries none. A failed offline renewal does
   * not block sign-in.
   */
  private void cachePlan(JSONObject plan, String profileName) {
    JSONObject serverCommerce = plan.optJSONObject("commerce");
    if (serverCommerce != null) commerce = serverCommerce;

    try { offline.renew(plan, profileName); } catch (Exception ignored) {}
  }
  /** Opens the cached session locally, without contacting the server. */
  private boolean openOffline() {
    try {
      JSONObject cached = offline.sessionProfile(); offlineMode = true; signed = true;
      name = cached.optString("name"); musicState = cached.getJSONObject("plan");
      seriesState = cached.optJSONObject("seriesPlan");
      if (seriesState == null) seriesState = new JSONObject();

      orders = new JSONArray(); route("home"); return true;
    } catch (Exception ignored) { return false; }
  }
  /**
   * Bumping screenVersion and the filter and suggestion generations makes pending background
   * results discard themselves. The view fields are nulled so callbacks stop touching removed
   * views.
   */
  private void clearScreen() {
    movieArtworkBindings.clear();
    screenVersion++;
    filterGeneration++;
    dismissSearch();
    suggestionGeneration++; if (suggestionTask!=null) main.removeCallbacks(suggestionTask); suggestionBox=null; searchInput=null;
    if (scanner!=null) { scanner.close(); scanner=null; }
    web.setVisibility(View.GONE); root.setVisibility(View.VISIBLE);
    root.removeAllViews(); status=null; mini=null; musicScreen=null; miniArt=null; miniSave=null; miniProgress=null; grid=null; counter=null; planLabel=null;
  }
  private LinearLayout scrollPage() { ScrollView scroll=new ScrollView(activity); scroll.setFillViewport(true); LinearLayout p=column(); p.setPadding(dp(22),dp(20),dp(22),dp(28)); scroll.addView(p,new FrameLayout.LayoutParams(-1,-2)); body.addView(scroll,new LinearLayout.LayoutParams(-1,-1)); return p; }
  private EditText field(LinearLayout p,String name,int type) { add(p,text(name,13,0xffb6cbbb),4); EditText e=new EditText(activity); e.setSingleLine(true); e.setTextSize(16); e.setTextColor(0xffffffff); e.setHintTextColor(0xff7e9787); e.setInputType(type); e.setPadding(dp(14),dp(12),dp(14),dp(12)); e.setBackground(background(0xff17251c,0xff3d5e48,13)); add(p,e,16); return e; }

  public void showAuth(boolean register) {
    // Clears every piece of per-account state before the screen is rebuilt, so nothing from the
    // previous user remains on the login form.
    discoverIds.clear(); discoverRequest++; offlineMode=false; signed=false; orders=new JSONArray(); playlists=new JSONArray(); favorites.clear(); recent.clear(); recommended.clear(); musicState=new JSONObject(); seriesState=new JSONObject(); seriesTitles=new JSONArray(); name=""; selectedPlaylist=""; musicMode="Todo"; cart.clear(); cartClaim=""; clearScreen(); body=column(); root.addView(body,new LinearLayout.LayoutParams(-1,-1));
    LinearLayout p=scrollPage(); ImageView logo=new ImageView(activity); logo.setImageResource(activity.getResources().getIdentifier("alpha_icon","drawable",activity.getPackageName()));
    LinearLayout.LayoutParams logoParams=new LinearLayout.LayoutParams(dp(82),dp(82)); logoParams.bottomMargin=dp(18); p.addView(logo,logoParams);
    add(p,text("NOVA STREAM",12,0xff73e99b),10); add(p,title("Qu\u00e9 bueno verte.",31),9); add(p,text("Inicia sesi\u00f3n para escuchar tu m\u00fasica.",15,0xffaabeaf),24);
    LinearLayout form=column(); form.setPadding(dp(20),dp(22),dp(20),dp(22)); form.setBackground(background(0xff141f18,0xff304936,22)); p.addView(form,new LinearLayout.LayoutParams(-1,-2));
    EditText user=field(form,"Usuario o correo",InputType.TYPE_CLASS_TEXT);
    EditText pass=field(form,"Contraseña",InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
    TextView message=text("",14,0xfff3cd83); add(form,message,8); Button action=button("Iniciar sesión",true,()->{});
    form.addView(action,new LinearLayout.LayoutParams(-1,dp(50)));
    // Empty fields are rejected before any network call. The button stays disabled until the
    // request fails, and current playback stops before signing in.
    action.setOnClickListener(v->{ String u=user.getText().toString().trim(),pw=pass.getText().toString(); if(u.isEmpty()||pw.isEmpty()){message.setText("Completa tu usuario y contraseña.");return;} action.setEnabled(false);message.setText("Entrando a tu cuenta…");PlaybackService.stop(activity);
      // The entrar call must succeed before historial and musica/estado are fetched. The password
      // field is cleared only on success.
      int version=screenVersion; worker.execute(()->{ try{ JSONObject body=new JSONObject(); body.put("username",u); body.put("password",pw); NativeApi.customer("entrar",body); JSONObject h=NativeApi.customer("historial",null); JSONObject m=NativeApi.customer("musica/estado",null); cachePlan(m,h.optJSONObject("profile").optString("name","Cliente")); main.post(()->{if(closed||version!=screenVersion)return; applySeries(h); orders=h.optJSONArray("orders"); if(orders==null)orders=new JSONArray(); name=h.optJSONObject("profile").optString("name","Cliente"); musicState=m; offlineMode=false; signed=true; pass.setText(""); route("home");});}catch(Exception e){main.post(()->{if(version==screenVersion){message.setText(error(e));action.setEnabled(true);}});};}); });
    add(form,button("Olvidé mi usuario o contraseña",false,this::forgotPassword),12);
    add(form,button("Registrarme",false,()->accountForm(true)),12);
  }
}
