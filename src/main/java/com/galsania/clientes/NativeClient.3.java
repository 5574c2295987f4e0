package com.galsania.clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen builder for the client. Views are built and changed on the main thread, network and
 * search work runs on the worker pools, and generation counters let late results be dropped.
 */
public final class NativeClient {
  private GridAdapter adapter;
  private LinearLayout body;
  private volatile boolean closed;
  private TextView count;
  private volatile int filterGeneration;
  private GridView grid;
  private long movieCatalogAttempt;
  private JSONArray movieData;
  private boolean movieLoading;
  private JSONArray musicData;
  private boolean offlineMode;
  private TextView planLabel;
  private volatile int screenVersion;
  private EditText searchInput;
  private PopupWindow searchPopup;
  private boolean signed;
  private TextView status;
  private LinearLayout suggestionBox;
  /**
   * Bumped on every keystroke and submit. Pending suggestion work compares its captured value with
   * this one and quits on a mismatch.
   */
  private volatile int suggestionGeneration;
  private Runnable suggestionTask;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newFixedThreadPool(3);
  private List<JSONObject> lastSearchMatches = new ArrayList<>();
  // Single-slot queue: a newer suggestion search replaces the one still waiting.
  private final ThreadPoolExecutor searchWorker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
  private String route = "home";
  private String module = "musica";
  private String musicKind = "audio";
  private String movieKind = "Todos";
  private String query = "";
  /**
   * Weak keys let image views that leave the screen be collected without being unbound here.
   */
  private final Map<ImageView, JSONObject> movieArtworkBindings = new WeakHashMap<>();
  /**
   * The last catalogue as text. A reload refilters the grid only when this changes.
   */
  private String movieCatalogueSnapshot = "";
  private JSONObject musicState = new JSONObject();
  private final List<JSONObject> visible = new ArrayList<>();
  private final Activity activity;

  private void planCard(LinearLayout page) {
    if (commerceEnabled()) {
      LinearLayout card = column(); card.setPadding(dp(18),dp(18),dp(18),dp(18)); card.setBackground(background(-15259876,-13345984,18));
      boolean active = musicState.optBoolean("active"); add(card,title("Música",21),8); add(card,text(active ? days(musicState.optLong("expires"))+" días restantes" : musicPrice(),14,-5449798),12);
      // Only the enter button depends on the plan being active. The buy or renew button is always
      // added.
      if (active) add(card,button("Entrar a Música",true,()->{module="musica";route("music-home");}),8); add(card,button(active?"Renovar":"Comprar",!active,this::requestMusic),8); add(page,card,20); return;
    }
    // Without commerce, an active plan shows just a one-line label, except on the account route.
    if (musicState.optBoolean("active") && !"account".equals(route)) {
      planLabel=text("♫ "+days(musicState.optLong("expires"))+" días restantes",13,-7346259); add(page,planLabel,14); return;
    }
    LinearLayout card=column(); card.setPadding(dp(18),dp(18),dp(18),dp(18)); card.setBackground(background(-15259876,-13345984,18));
    boolean active=musicState.optBoolean("active"); JSONObject pending=musicState.optJSONObject("pending");
    add(card,title("Música",21),8);
    add(card,planLabel=text(active?days(musicState.optLong("expires"))+" días restantes":musicPrice(),14,-5449798),12);
    // Inactive with a pending order shows "Ver pedido pendiente", inactive without one shows
    // "Comprar Música", and active shows "Entrar a Música".
    add(card,button(!active?pending!=null?"Ver pedido pendiente":"Comprar Música":"Entrar a Música",true,()->{if(active){module="musica";route("music-home");}else requestMusic();}),0);
    if (active) add(card,button("Gestionar plan",false,this::requestMusic),8);
    add(page,card,20);
  }
  /**
   * Zero or a missing price falls back to the consult text. The amount is grouped using the es-CO
   * locale.
   */
  private String musicPrice(){int p=musicState.optInt("price");return p>0?String.format(new Locale("es","CO"),"$%,d COP al mes",p):"Consulta el precio de tu plan";}
  private void requestMusic(){
    if(commerceEnabled()){purchase(null,new JSONArray(),true);return;}
    JSONObject pending=musicState.optJSONObject("pending");
    // An existing pending order is shown again rather than creating a second one.
    if(pending!=null){orderConfirmation(pending);return;}
    new AlertDialog.Builder(activity).setTitle("Música · "+musicPrice()).setMessage(musicState.optBoolean("active")?"¿Deseas agregar un mes adicional a tu plan actual? Conservas los días que te quedan. Se suman 30 días al vencimiento vigente cuando se verifique el pago y se autorice la renovación.":"Incluye Música por 30 días desde la autorización. Puedes revisar el QR y enviar tu pedido por WhatsApp. El acceso requiere verificar y autorizar el pago.").setNegativeButton("Volver",null).setPositiveButton(musicState.optBoolean("active")?"Agregar un mes":"Preparar pedido",(d,w)->task(()->NativeApi.customer("musica/pedido",new JSONObject()),this::orderConfirmation)).show();
  }
  // Whole days left until the given epoch millis, never negative.
  private long days(long x){return Math.max(0,(long)Math.ceil((x-System.currentTimeMillis())/86400000.0));}

  private void dismissSearch(){if(searchPopup!=null){searchPopup.dismiss();searchPopup=null;}}
  private void submitSearch(){
    if(searchInput==null) return;
    // Bumping the generation makes any suggestion still in flight discard its result.
    lastSearchMatches=new ArrayList<>(); query=searchInput.getText().toString(); suggestionGeneration++;
    if(suggestionTask!=null)main.removeCallbacks(suggestionTask); if(suggestionBox!=null)suggestionBox.removeAllViews();
    ((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(),0);
    // The music route reports progress in the status line. Other routes open the popup with a
    // placeholder until filtering finishes.
    boolean music="music".equals(route); if(music){dismissSearch();if(status!=null)status.setText("Buscando…");} else showSearchPopup(Collections.<JSONObject>emptyList(),"Buscando…"); filter(!music);
  }
  private void browserBase(String title,String placeholder){
    LinearLayout base=column(); base.setPadding(dp(18),dp(8),dp(18),dp(8)); add(base,title(title,26),8);
    // Queries are capped at 100 characters.
    LinearLayout searchRow=row(); searchInput=new EditText(activity); searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)}); searchInput.setSingleLine(true); searchInput.setTextSize(14); searchInput.setTextColor(-1); searchInput.setHintTextColor(-7230823); searchInput.setHint(placeholder); searchInput.setPadding(dp(14),dp(10),dp(8),dp(10)); searchInput.setBackground(background(-15062496,-13283266,15)); searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH); searchRow.addView(searchInput,new LinearLayout.LayoutParams(0,dp(46),1));
    Button action=button("⌕ Buscar",true,this::submitSearch); action.setContentDescription("Buscar y mostrar coincidencias"); action.setTextSize(12); LinearLayout.LayoutParams actionParams=new LinearLayout.LayoutParams(dp(95),dp(46)); actionParams.leftMargin=dp(6); searchRow.addView(action,actionParams); base.addView(searchRow);
    suggestionBox=column(); base.addView(suggestionBox);
    searchInput.setOnEditorActionListener((view,actionId,event)->{if(actionId==EditorInfo.IME_ACTION_SEARCH){submitSearch();return true;}return false;});
    // Each keystroke cancels pending suggestions and closes the popup. Only the music route
    // filters live; other routes wait for an explicit search.
    searchInput.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}@Override public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString();filterGeneration++;suggestionGeneration++;if(suggestionTask!=null)main.removeCallbacks(suggestionTask);dismissSearch();if("music".equals(route)){filter();queueMusicSuggestions(s.toString());}}@Override public void afterTextChanged(Editable s){}});
    body.addView(base);
  }
  private void queueMusicSuggestions(String raw){
    // Section and kind are captured now, so a later module switch does not change this search.
    int snapshot=++suggestionGeneration; int screen=screenVersion; String typed=raw.trim(); String section=module; String kind=musicKind;
    if(suggestionTask!=null)main.removeCallbacks(suggestionTask); if(suggestionBox!=null)suggestionBox.removeAllViews();
    // Under two trimmed characters nothing is suggested. The box was already cleared above.
    if(typed.length()<2)return;
    // Debounce. After 220 ms of no typing, the scan moves to the single-slot search worker, where
    // a newer scan replaces one still waiting.
    suggestionTask=()->searchWorker.execute(()->{
      // The catalogue is read once, so a replacement during the scan cannot mix two arrays.
      JSONArray snapshotData=musicData; if(snapshotData==null||snapshot!=suggestionGeneration||closed)return;
      List<JSONObject> matches=new ArrayList<>(); List<Integer> priorities=new ArrayList<>();
      for(int index=0;index<snapshotData.length();index++){
        // Rechecked on every item so a long scan stops as soon as the user types again.
        if(snapshot!=suggestionGeneration||closed)return;
        JSONObject item=snapshotData.optJSONObject(index);
        if(item==null||!AppRules.module(item.optString("section"),section)||("infantil".equals(section)&&!kind.equals(item.optString("kind"))))continue;
        int priority=MusicSuggestions.rank(item.optString("title"),item.optString("artist"),typed);
        // A negative rank counts as no match. A genre hit is only a fallback and ranks 7.
        if(priority<0&&AppRules.normal(item.optString("genre")).contains(AppRules.normal(typed)))priority=7;
        if(priority<0)continue;
        // Keep the seven best-ranked items, ordered by rank.
        int place=0; while(place<priorities.size()&&priorities.get(place)<=priority)place++;
        // Equal ranks go after existing ones, so catalogue order breaks ties. For example, with
        // ranks [1,3,3] a new 3 lands at place 3.
        if(place<7){priorities.add(place,priority);matches.add(place,item);if(matches.size()>7){matches.remove(7);priorities.remove(7);}}
      }
      main.post(()->{
        // Dropped if the screen was rebuilt or newer typing happened while scanning.
        if(closed||screen!=screenVersion||snapshot!=suggestionGeneration||suggestionBox==null)return;
        suggestionBox.removeAllViews(); if(matches.isEmpty())return; Set<String> shown=new HashSet<>();
        for(JSONObject item:matches){
          for(String candidate:new String[]{item.optString("title"),item.optString("artist"),item.optString("genre")}){
            // Chips are texts, not items. A title, artist or genre is shown once, and only if it
            // contains the typed text.
            if(candidate.isEmpty()||!AppRules.normal(candidate).contains(AppRules.normal(typed))||!shown.add(AppRules.normal(candidate)))continue;
            // Setting the text fires the watcher, which refilters and queues new suggestions.
            Button chip=button("⌕  "+candidate,false,()->{if(searchInput==null)return;searchInput.setText(candidate);searchInput.setSelection(searchInput.length());});
            chip.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); chip.setSingleLine(true); chip.setEllipsize(TextUtils.TruncateAt.END); add(suggestionBox,chip,2);
            if(shown.size()>=3)break;
          }
          // Returning here ends the whole update once three chips exist.
          if(shown.size()>=3)return;
        }
      });
    });
    main.postDelayed(suggestionTask,220);
  }
  private void suggestMusic(String raw){
    // Unlike the local scan, this captures the catalogue at call time and needs three characters.
    int snapshot=++suggestionGeneration; int screen=screenVersion; String query=raw.trim(); String section=module; String kind=musicKind; JSONArray snapshotData=musicData; if(suggestionTask!=null)main.removeCallbacks(suggestionTask);
    if(query.length()<3)return;
    suggestionTask=()->searchWorker.execute(()->{
      if(snapshot!=suggestionGeneration||closed)return;
      try{
        JSONObject body=NativeApi.object("q",query); body.put("module",section); body.put("kind",kind);
        // The server returns ids only. Each is resolved against the local catalogue, and ids that
        // are absent or in another section are dropped.
        JSONObject data=NativeApi.json("https://streaming.example/api/musica/sugerencias",body);
        JSONArray ids=data.optJSONArray("items"); List<JSONObject> result=new ArrayList<>();
        if(ids!=null&&snapshotData!=null)for(int index=0;index<Math.min(6,ids.length());index++){
          String id=ids.optJSONObject(index).optString("id");
          for(int item=0;item<snapshotData.length();item++){
            JSONObject candidate=snapshotData.optJSONObject(item);
            if(candidate!=null&&id.equals(candidate.optString("id"))&&AppRules.module(candidate.optString("section"),section)&&(!"infantil".equals(section)||kind.equals(candidate.optString("kind")))){result.add(candidate);break;}
          }
        }
        // Results appear only while the popup is still open.
        main.post(()->{if(!closed&&screen==screenVersion&&snapshot==suggestionGeneration&&searchPopup!=null&&!result.isEmpty())showSuggestions(result);});
      }catch(Exception ignored){}
    });
    main.postDelayed(suggestionTask,450);
  }
  private void showSuggestions(List<JSONObject> additions){
    // Current matches stay first. Suggested items are appended, skipping ids already listed.
    List<JSONObject> combined=new ArrayList<>(lastSearchMatches); Set<String> ids=new HashSet<>();
    for(JSONObject existing:combined)ids.add(existing.optString("id"));
    for(JSONObject addition:additions)if(ids.add(addition.optString("id")))combined.add(addition);
    showSearchPopup(combined,"Coincidencias y sugerencias");
  }
  private void showSearchPopup(List<JSONObject> matches,String heading){
    if("music".equals(route)){dismissSearch();return;}
    // The popup is anchored to the input, so it cannot be shown until the input is attached to a
    // window.
    if(searchInput==null||searchInput.getWindowToken()==null)return; dismissSearch();
    LinearLayout content=column(); content.setPadding(dp(12),dp(10),dp(12),dp(10)); content.setBackground(background(-15325923,-12618927,16));
    LinearLayout sheetHeader=row(); sheetHeader.addView(text(heading,13,-7346259),new LinearLayout.LayoutParams(0,-2,1)); Button close=button("✕",false,this::dismissSearch); close.setContentDescription("Cerrar coincidencias"); sheetHeader.addView(close,new LinearLayout.LayoutParams(dp(42),dp(36))); content.addView(sheetHeader);
    LinearLayout results=column(); if(matches.isEmpty()&&!"Buscando…".equals(heading))add(results,text("No encontramos coincidencias. Prueba otro título o artista.",14,-4797509),8);
    for(JSONObject match:matches.subList(0,Math.min(12,matches.size()))){Button option=button(match.optString("title")+"\n"+match.optString("artist",match.optString("genre")),false,()->{dismissSearch();if("music".equals(route)){boolean found=false;for(JSONObject existing:visible)if(existing.optString("id").equals(match.optString("id")))found=true;if(!found)visible.add(match);playMusic(match);}else movieDetails(match);});option.setTextSize(13);option.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);option.setMaxLines(2);option.setEllipsize(TextUtils.TruncateAt.END);add(results,option,5);}
    // 65 dp per row, capped at half the screen height within 100 to 330 dp. For example, 4 matches
    // give 260 dp, and 12 give 780 dp, which is cut to the cap.
    ScrollView scroll=new ScrollView(activity); scroll.addView(results); int maxContentHeight=Math.max(dp(100),Math.min(dp(330),activity.getResources().getDisplayMetrics().heightPixels/2)); content.addView(scroll,new LinearLayout.LayoutParams(-1,matches.isEmpty()?-2:Math.min(maxContentHeight,dp(65)*Math.min(12,matches.size()))));
    // Not focusable and needing no keyboard, so typing stays in the search field.
    searchPopup=new PopupWindow(content,Math.min(activity.getResources().getDisplayMetrics().widthPixels-dp(36),dp(520)),-2,false); searchPopup.setBackgroundDrawable(background(-15325923,-12618927,16)); searchPopup.setElevation(dp(14)); searchPopup.setOutsideTouchable(true); searchPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED); searchPopup.showAsDropDown(searchInput,0,dp(6));
  }
  private void chips(String[] values,String selection,Consumer<String> action){ HorizontalScrollView off=new HorizontalScrollView(activity); off.setHorizontalScrollBarEnabled(false); LinearLayout row=row(); row.setPadding(dp(18),dp(5),dp(18),dp(5)); for(String item:values){Button chip=button(item,item.equals(selection),()->action.accept(item));chip.setTextSize(12);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,dp(40));params.rightMargin=dp(7);row.addView(chip,params);} off.addView(row); body.addView(off); }
  /**
   * Music uses one column, and screens at least 700 dp wide use four. Height 0 with weight 1 fills
   * the remaining space.
   */
  private void grid(){ visible.clear(); status=text("Cargando…",13,-4798020); status.setPadding(dp(18),dp(5),dp(18),dp(7)); body.addView(status); count=status; grid=new GridView(activity); grid.setNumColumns("music".equals(route)?1:activity.getResources().getConfiguration().screenWidthDp>=700?4:2); grid.setHorizontalSpacing(dp(12)); grid.setVerticalSpacing(dp(12)); grid.setPadding(dp(18),dp(5),dp(18),dp(14)); grid.setClipToPadding(false); adapter=new GridAdapter(); grid.setAdapter(adapter); body.addView(grid,new LinearLayout.LayoutParams(-1,0,1)); }
  private boolean viewingMovies(){return "movies".equals(route)||"library".equals(route);}
  /**
   * Iterates a copy so the map may change during the loop. Weak keys can already be cleared.
   */
  private void refreshMovieArtwork(){for(Map.Entry<ImageView,JSONObject> binding:new ArrayList<>(movieArtworkBindings.entrySet()))if(binding.getKey()!=null)loadCover(binding.getValue(),binding.getKey(),false);}
  private void reloadMovies(boolean manual){
    // The loading flag prevents two catalogue requests from overlapping.
    if(closed||offlineMode||!signed||movieLoading)return;
    long now=SystemClock.elapsedRealtime();if(!ArtworkRules.refreshDue(now,movieCatalogAttempt,manual))return;
    // The attempt time is stored before the request, so a failed load also counts toward the
    // refresh interval.
    movieCatalogAttempt=now;movieLoading=true;if(manual)toast("Actualizando catálogo…");
    // The loading flag is cleared on the main thread even after close. A load error replaces the
    // status only when no catalogue exists yet.
    worker.execute(()->{try{JSONArray item=NativeApi.movies();String snapshot=item.toString();main.post(()->{movieLoading=false;if(closed||!signed)return;boolean changed=!snapshot.equals(movieCatalogueSnapshot);movieCatalogueSnapshot=snapshot;movieData=item;if("movies".equals(route)&&changed)filter();else if(viewingMovies())refreshMovieArtwork();if(manual)toast("Catálogo actualizado.");});}catch(Exception e){main.post(()->{movieLoading=false;if(closed)return;if(viewingMovies())refreshMovieArtwork();if("movies".equals(route)&&movieData==null&&status!=null)status.setText(error(e));if(manual)toast(error(e));});}});
  }
  /**
   * A cached catalogue is shown at once. The reload may then be skipped if no refresh is due.
   */
  private void browseMovies(){ browserBase("Encuentra tu historia","Buscar película o código"); movieKind="Películas"; LinearLayout tools=row(); tools.setPadding(dp(18),dp(4),dp(18),dp(4)); tools.addView(button("Géneros",false,()->pickGenre(false))); tools.addView(button("Actualizar catálogo",false,()->reloadMovies(true))); body.addView(tools); grid(); if(movieData!=null)filter(); reloadMovies(false); }
}
