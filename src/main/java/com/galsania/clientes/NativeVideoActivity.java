/*
 * Plays a queue of video or music-video entries in a player whose layout is built entirely in
 * code. The static launcher writes the queue JSON to a uniquely named cache file and passes only
 * its name. onCreate checks that name, reads the queue back, builds the views and opens the
 * restored or first index. Each accepted open call raises a shared generation counter, runs server
 * preparation on a worker thread, and sets the video URI on the UI thread only if no newer open,
 * session denial or destroy has raised the counter since. Track lists, subtitles and covers load
 * in the same guarded way. The fullscreen, picture-in-picture and music-layout states decide which
 * bars and whether the recommendation list are visible.
 */
package com.galsania.clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Almost all state is read and written on the main thread; background tasks hand their results
 * back through runOnUiThread, and there they are checked against the generation value captured
 * when the load began.
 */
public final class NativeVideoActivity extends Activity {
  /**
   * The covers pool has two threads and a queue of 24, and DiscardOldestPolicy drops the oldest
   * pending cover first, so fast scrolling favours the newest rows. coverCache is capped at 4 MiB,
   * counted in bitmap bytes rather than entries. generation is volatile because worker threads
   * read it to learn whether their load is still current.
   */
  private VideoView video; private TextView status, titleView, queueCount; private LinearLayout header, queueBar; private FrameLayout videoFrame; private LinearLayout videoRoot; private Button previousVideo, nextVideo, fullscreenToggle; private MediaSession mediaSession; private LinearLayout recommendations; private ListView recommendationsList; private JSONArray files; private JSONObject selected, tracks; private MediaPlayer media; private String activeUrl; private SessionGuard sessionGuard; private boolean musicLayout, sessionDenied, fullscreen = true, tracksLoading, subtitlesRequested; private final Runnable hideFullscreenToggle = () -> { if (fullscreenToggle != null && fullscreen && video != null && video.isPlaying()) fullscreenToggle.setVisibility(android.view.View.GONE); }; private File queueFile; private final android.os.Handler fullscreenHandler = new android.os.Handler(android.os.Looper.getMainLooper()); private int fileIndex, position; private volatile int generation; private final ThreadPoolExecutor covers = new ThreadPoolExecutor(2,2,0,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<>(24),new ThreadPoolExecutor.DiscardOldestPolicy()); private final LruCache<String,Bitmap> coverCache = new LruCache<String,Bitmap>(4*1024*1024){@Override protected int sizeOf(String k,Bitmap v){return v.getByteCount();}};
  /**
   * worker runs preparation, play reports and subtitle downloads one at a time. trackWorker lets
   * track-list fetches run without waiting behind that queue.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(), trackWorker = Executors.newSingleThreadExecutor();
  /**
   * Rounds to the nearest pixel. For example, at density 2.75, dp(52) is 143 + 0.5, which
   * truncates to 143.
   */
  private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density+.5f);}
  /**
   * Flat, transparent-background text button whose click runs the given action.
   */
  private Button button(String t, Runnable a){Button b=new Button(this);b.setText(t);b.setAllCaps(false);b.setTextSize(13);b.setMinWidth(0);b.setMinimumWidth(0);b.setPadding(12,0,12,0);b.setTextColor(0xffb9f5cb);b.setBackgroundColor(0);b.setOnClickListener(x->a.run());return b;}
  /**
   * The 4 MiB check runs before anything is written, and onCreate enforces the same limit. The
   * UUID-based name matches the pattern onCreate accepts. musicLayout is true only when the first
   * entry has a non-empty musicId. If startActivity throws, the cache file is deleted and the
   * error rethrown, so a failed launch leaves nothing behind.
   */
  public static void launch(Activity owner, String title, JSONArray tracks) throws Exception { byte[] bytes = tracks.toString().getBytes("UTF-8"); if (bytes.length > 4*1024*1024) throw new Exception("La lista es demasiado grande."); String fileName = "video-queue-" + UUID.randomUUID().toString() + ".json"; File file = new File(owner.getCacheDir(), fileName); try (FileOutputStream stream = new FileOutputStream(file)) { stream.write(bytes); } try { owner.startActivity(new Intent(owner, NativeVideoActivity.class).putExtra("title", title).putExtra("queue", fileName).putExtra("musicLayout", tracks.length() > 0 && !tracks.optJSONObject(0).optString("musicId").isEmpty())); } catch (Exception error) { file.delete(); throw error; } }
  /**
   * Builds the views in the order the later calls need: header and queueBar must exist before
   * setFullscreen, and the listeners must exist before open runs.
   */
  @Override public void onCreate(Bundle state){super.onCreate(state);
    // A saved state's flag takes priority, defaulting to !musicLayout. On a fresh start, a music
    // layout opens inline, except on a TV, where it starts fullscreen.
    musicLayout=getIntent().getBooleanExtra("musicLayout",false); int uiMode=getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_TYPE_MASK; boolean tv=uiMode==android.content.res.Configuration.UI_MODE_TYPE_TELEVISION; fullscreen=state!=null?state.getBoolean("fullscreen", !musicLayout):!musicLayout||tv;getWindow().setStatusBarColor(0xff0d120f);getWindow().setNavigationBarColor(0xff000000);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Musica y video no deben reproducirse al mismo tiempo.
    PlaybackService.command(this,"pause"); mediaSession=new MediaSession(this,"AlphaPlayVideo");mediaSession.setActive(true);
    // videoRoot is kept so that setFullscreen can switch fitsSystemWindows and sizeInlineVideo can
    // measure it.
    LinearLayout root=new LinearLayout(this);videoRoot=root;root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Color.BLACK);root.setFitsSystemWindows(true);
    // The title gets weight 1 with zero width, so it takes whatever room the buttons leave.
    header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.addView(button("‹",this::finish));titleView=new TextView(this);titleView.setText(getIntent().getStringExtra("title"));titleView.setTextColor(Color.WHITE);titleView.setTextSize(15);titleView.setMaxLines(2);header.addView(titleView,new LinearLayout.LayoutParams(0,-2,1));
    // Only non-music queues get the list, audio and subtitle pickers. The fullscreen button is
    // always added.
    if(!musicLayout){header.addView(button("Lista",this::chooseFile));header.addView(button("Audio",this::chooseAudio));header.addView(button("CC",this::chooseSubtitles));}Button full=button("⛶",()->setFullscreen(true));full.setContentDescription("Pantalla completa");header.addView(full);
    // Previous, counter and next share the bar equally, each 52dp tall.
    root.addView(header);queueBar=new LinearLayout(this);queueBar.setGravity(Gravity.CENTER_VERTICAL);previousVideo=button("Anterior",()->move(-1));previousVideo.setContentDescription("Video anterior");nextVideo=button("Siguiente",()->move(1));nextVideo.setContentDescription("Siguiente video");queueCount=new TextView(this);queueCount.setTextColor(0xffa6cfb3);queueCount.setGravity(Gravity.CENTER);queueBar.addView(previousVideo,new LinearLayout.LayoutParams(0,dp(52),1));queueBar.addView(queueCount,new LinearLayout.LayoutParams(0,dp(52),1));queueBar.addView(nextVideo,new LinearLayout.LayoutParams(0,dp(52),1));root.addView(queueBar);
    videoFrame=new FrameLayout(this);video=new VideoView(this);video.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN);videoFrame.addView(video,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
    // The status overlay sits centred over the video and carries every loading, error and
    // end-of-list message.
    status=new TextView(this);status.setTextColor(Color.WHITE);status.setGravity(Gravity.CENTER);status.setPadding(24,24,24,24);videoFrame.addView(status,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));
    // The touch listener returns false, so the VideoView still gets the touch and can show its
    // MediaController after the toggle appears.
    fullscreenToggle=button("Salir de pantalla completa",()->setFullscreen(!fullscreen));fullscreenToggle.setContentDescription("Salir o entrar en pantalla completa");fullscreenToggle.setBackgroundColor(0xaa101b14);FrameLayout.LayoutParams toggleParams=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.END);toggleParams.setMargins(12,12,12,12);videoFrame.addView(fullscreenToggle,toggleParams);video.setOnTouchListener((v,e)->{showFullscreenToggle();return false;});root.addView(videoFrame,new LinearLayout.LayoutParams(-1,0,1));
    // In music layout, header and queueBar are removed and added back after the video frame, which
    // moves them below it. The recommendation list then fills the remaining height. The layout
    // listener keeps the inline video size in step with the root's size whenever the player is not
    // fullscreen.
    if(musicLayout){ root.removeView(header); root.removeView(queueBar); root.addView(header); root.addView(queueBar); recommendations=new LinearLayout(this); recommendations.setOrientation(LinearLayout.VERTICAL); recommendations.setBackgroundColor(0xff0d120f); TextView heading=new TextView(this); heading.setText("A continuación"); heading.setTextColor(0xffb9f5cb); heading.setTextSize(18); heading.setPadding(dp(16),dp(12),dp(16),dp(8)); recommendations.addView(heading); android.widget.ListView list=new android.widget.ListView(this); recommendationsList=list; list.setDividerHeight(dp(7)); list.setDivider(new android.graphics.drawable.ColorDrawable(0xff0d120f)); list.setPadding(dp(12),0,dp(12),dp(12)); recommendations.addView(list,new LinearLayout.LayoutParams(-1,0,1)); root.addView(recommendations,new LinearLayout.LayoutParams(-1,0,1)); root.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->{ if (!fullscreen) sizeInlineVideo(); }); }
    // Applies the initial fullscreen state now that every view it changes exists.
    setContentView(root);setFullscreen(fullscreen);
    // When the session is refused, sessionDenied makes every later open return early and the
    // generation bump discards any load in flight. The dialog is shown only while the window has
    // focus and the activity is not finishing.
    sessionGuard=new SessionGuard(this,message->{sessionDenied=true;generation++;video.stopPlayback();status.setText(message);status.setVisibility(android.view.View.VISIBLE);if(hasWindowFocus()&&!isFinishing())new AlertDialog.Builder(this).setTitle("Sesión finalizada").setMessage(message).setPositiveButton("Volver a mi cuenta",(a,b)->finish()).show();});sessionGuard.start();
    MediaController controller=new MediaController(this);controller.setAnchorView(video);video.setMediaController(controller);
    // media is kept for the subtitle methods. The saved position is restored before start. For
    // music entries, a play report is sent on the worker, and its failure is ignored.
    video.setOnPreparedListener(mp->{media=mp;status.setVisibility(android.view.View.GONE);if(position>0)video.seekTo(position);video.start(); setFullscreen(fullscreen); showFullscreenToggle(); String musicId=selected.optString("musicId"); if(!musicId.isEmpty())worker.execute(()->{try{NativeApi.customer("musica/escuchado",NativeApi.object("id",musicId));}catch(Exception ignored){}});});
  // A negative result from PlaybackOrder.next ends the list with a message instead of opening an
  // entry.
  video.setOnCompletionListener(mp->{int next=PlaybackOrder.next(fileIndex,files.length(),false);if(next>=0)open(next,null,0);else{status.setText("Terminó la lista. Puedes elegir otro video.");status.setVisibility(android.view.View.VISIBLE);}});
    // A music entry that fails on a URL without compatible=1 is reopened once at the same index
    // and position, using the compatible URL and prepare path. Once activeUrl contains
    // compatible=1, a second error falls through to the message. Returning true marks the error as
    // handled.
    video.setOnErrorListener((mp,w,e)->{String musicId=selected==null?"":selected.optString("musicId");if(!musicId.isEmpty()&&activeUrl!=null&&!activeUrl.contains("compatible=1"))try{JSONObject fallback=NativeApi.object("url","/api/musica/archivo/"+musicId+"?compatible=1");fallback.put("prepare","musica/preparar/"+musicId+"?compatible=1");open(fileIndex,fallback,position);return true;}catch(Exception ignored){}
status.setText("No se pudo reproducir este video. Puedes pasar al siguiente o intentarlo de nuevo.");status.setVisibility(android.view.View.VISIBLE);return true;});
    // Only names matching the launcher's UUID pattern are read from the cache directory, with the
    // same 4 MiB cap. Without a queue name, the files extra is parsed instead. A restored index is
    // clamped into range; for example, index 7 with 5 entries becomes 4. Any failure, including an
    // empty list, shows the message and disables both navigation buttons.
    try{String key=getIntent().getStringExtra("queue");JSONArray array;if(key!=null){if(!key.matches("video-queue-[a-f0-9-]{36}\\.json"))throw new Exception();queueFile=new File(getCacheDir(),key);if(queueFile.length()>4*1024*1024)throw new Exception();array=new JSONArray(new String(Files.readAllBytes(queueFile.toPath()),"UTF-8"));}else array=new JSONArray(getIntent().getStringExtra("files"));files=array;if(files.length()==0)throw new Exception();open(state==null?0:Math.max(0,Math.min(state.getInt("index",0),files.length()-1)),null,state==null?0:state.getInt("position",0));}catch(Exception error){status.setText("No hay un archivo reproducible disponible.");previousVideo.setEnabled(false);nextVideo.setEnabled(false);}}
  /**
   * The toggle stays hidden in picture-in-picture. Each call restarts the 3-second hide timer, but
   * only in fullscreen; inline, the toggle stays visible.
   */
  private void showFullscreenToggle(){ if(fullscreenToggle==null||isInPictureInPictureMode())return; fullscreenToggle.setVisibility(android.view.View.VISIBLE); fullscreenHandler.removeCallbacks(hideFullscreenToggle); if(fullscreen)fullscreenHandler.postDelayed(hideFullscreenToggle,3000); }
  /**
   * Before the first layout, the display size stands in for the root size. For example, width
   * 1080, height 2200 and density 2.75 give min(607, max(385, 1100)), which is 607. Parameters are
   * set only when they change, so the layout listener that calls this method does not trigger
   * itself forever.
   */
  private void sizeInlineVideo(){ if(videoFrame==null)return; int width=videoRoot.getWidth()>0?videoRoot.getWidth():getResources().getDisplayMetrics().widthPixels; int height=videoRoot.getHeight()>0?videoRoot.getHeight():getResources().getDisplayMetrics().heightPixels; int target=Math.min(width*9/16,Math.max(dp(140),height/2)); LinearLayout.LayoutParams parameters=(LinearLayout.LayoutParams)videoFrame.getLayoutParams(); if(parameters.height!=target||parameters.weight!=0){parameters.height=target;parameters.weight=0;videoFrame.setLayoutParams(parameters);}}
  // La lista omite el elemento que se esta reproduciendo.
  private void refreshRecommendations(){ if(recommendationsList==null||files==null)return; recommendationsList.setAdapter(new android.widget.BaseAdapter(){ public int getCount(){return Math.max(0,files.length()-1);} public Object getItem(int p){return files.optJSONObject(p>=fileIndex?p+1:p);} public long getItemId(int p){return p;} public View getView(int p,View convert,ViewGroup parent){int actual=p>=fileIndex?p+1:p;JSONObject item=files.optJSONObject(actual);LinearLayout row=new LinearLayout(NativeVideoActivity.this);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(8),dp(8),dp(8),dp(8));GradientDrawable cardBack=new GradientDrawable();cardBack.setColor(0xff18281f);cardBack.setCornerRadius(dp(13));row.setBackground(cardBack);ImageView cover=new ImageView(NativeVideoActivity.this);cover.setScaleType(ImageView.ScaleType.CENTER_CROP);cover.setBackgroundColor(0xff284a35);row.addView(cover,new LinearLayout.LayoutParams(dp(116),dp(68)));loadRecommendationCover(item,cover);LinearLayout text=new LinearLayout(NativeVideoActivity.this);text.setOrientation(LinearLayout.VERTICAL);text.setPadding(dp(12),0,dp(4),0);TextView title=new TextView(NativeVideoActivity.this);title.setText(item.optString("title"));title.setTextColor(Color.WHITE);title.setTextSize(14);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);text.addView(title);TextView artist=new TextView(NativeVideoActivity.this);artist.setText(item.optString("artist","Video musical"));artist.setTextColor(0xffa6cfb3);artist.setTextSize(12);artist.setSingleLine(true);text.addView(artist);row.addView(text,new LinearLayout.LayoutParams(0,-2,1));row.setContentDescription("Reproducir "+item.optString("title"));row.setOnClickListener(v->open(actual,null,0));return row;}}); }
  /**
   * Only the two allowed path shapes are fetched. The view's tag records the URL it expects, so a
   * bitmap that arrives late is applied only if the view still wants that URL and the activity is
   * alive. Downloads are capped at 2 MiB and decoded with inSampleSize 3 to reduce memory. On
   * failure the placeholder colour stays.
   */
  private void loadRecommendationCover(JSONObject item,ImageView cover){String path=item.optString("cover");if(!path.matches("/(?:musica/caratulas/[a-f0-9]{20}\\.(?:jpg|png)|api/importaciones/caratula/[a-f0-9]{20,32})"))return;String url="https://tienda.example"+path;cover.setTag(url);Bitmap cached=coverCache.get(url);if(cached!=null){cover.setImageBitmap(cached);return;}covers.execute(()->{try{byte[] data=NativeApi.bytes(url,null,2*1024*1024);BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=3;Bitmap decoded=BitmapFactory.decodeByteArray(data,0,data.length,options);if(decoded!=null){coverCache.put(url,decoded);runOnUiThread(()->{if(!isFinishing()&&!isDestroyed()&&url.equals(cover.getTag()))cover.setImageBitmap(decoded);});}}catch(Exception ignored){}});}
  /**
   * The flag is stored even before the views exist, and the rest is skipped then. Fullscreen locks
   * the screen to landscape and hides the header, the queue bar and the recommendations. Inline
   * music mode uses the computed height, and every other case fills with weight. System bars are
   * hidden both through the older flags and, on Android 11 and later, through the insets
   * controller.
   */
  private void setFullscreen(boolean value){ fullscreen=value; if(header==null)return; setRequestedOrientation(value?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); if(recommendations!=null) recommendations.setVisibility(value?android.view.View.GONE:android.view.View.VISIBLE); if(!value&&musicLayout) sizeInlineVideo(); else videoFrame.setLayoutParams(new LinearLayout.LayoutParams(-1,0,1)); header.setVisibility(value?android.view.View.GONE:android.view.View.VISIBLE); queueBar.setVisibility(value?android.view.View.GONE:android.view.View.VISIBLE); videoRoot.setFitsSystemWindows(!value); fullscreenToggle.setText(value?"Salir de pantalla completa":"⛶ Pantalla completa"); if(value){ getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R&&getWindow().getInsetsController()!=null){getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);} } else { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R&&getWindow().getInsetsController()!=null)getWindow().getInsetsController().show(WindowInsets.Type.systemBars()); } showFullscreenToggle(); }
  /**
   * Back first leaves fullscreen, and only a second press leaves the activity.
   */
  @Override public void onBackPressed(){ if(fullscreen)setFullscreen(false); else super.onBackPressed(); }
  /**
   * Regaining focus can bring the system bars back, so fullscreen is reapplied.
   */
  @Override public void onWindowFocusChanged(boolean focus){super.onWindowFocusChanged(focus);if(focus&&fullscreen&&videoRoot!=null&&!isInPictureInPictureMode())setFullscreen(true);}
  /**
   * A negative index from PlaybackOrder means there is nowhere to move.
   */
  private void move(int direction){if(files!=null){int next=direction>0?PlaybackOrder.next(fileIndex,files.length(),false):PlaybackOrder.previous(fileIndex,files.length());if(next>=0)open(next,null,0);}}
  /**
   * Saves the three values onCreate reads back after the activity is recreated.
   */
  @Override public void onSaveInstanceState(Bundle state){super.onSaveInstanceState(state);state.putBoolean("fullscreen",fullscreen);state.putInt("index",fileIndex);state.putInt("position",video.getCurrentPosition());}
  /**
   * Entries without a title show a 1-based label, for example "Archivo 3" for index 2.
   */
  private void chooseFile(){if(files==null)return;String[] names=new String[files.length()];for(int i=0;i<names.length;i++)names[i]=files.optJSONObject(i).optString("title","Archivo " + (i+1));new AlertDialog.Builder(this).setTitle("Elige el archivo o episodio").setItems(names,(d,i)->open(i,null,0)).show();}
  /**
   * Calls for a denied session, an out-of-range index or a null entry are ignored. At index 0 of
   * 3, previous is disabled, next is enabled, and the counter reads "1 / 3". Subtitle and track
   * state is reset, and tracksLoading makes the pickers wait only when the entry has a tracks
   * path. The generation is raised before the URL check, so even a rejected path cancels older
   * loads. A chosen audio track supplies its own url and prepare path. The worker checks
   * generation before and after preparation, and the supplier passed in lets preparation see
   * whether its load is still current.
   */
  private void open(int index,JSONObject preferredTrack,int resumePosition){if(sessionDenied||files==null||index<0||index>=files.length())return;fileIndex=index;selected=files.optJSONObject(index);if(selected==null)return;previousVideo.setEnabled(index>0);nextVideo.setEnabled(index+1<files.length());queueCount.setText((index+1)+" / "+files.length());refreshRecommendations();String label=selected.has("musicId")?selected.optString("title"):getIntent().getStringExtra("title");titleView.setText(label);mediaSession.setMetadata(new android.media.MediaMetadata.Builder().putString(android.media.MediaMetadata.METADATA_KEY_TITLE,label).build());position=resumePosition;subtitlesRequested=false;tracks=null;tracksLoading=!selected.optString("tracks","").isEmpty();video.stopPlayback();status.setText("Preparando tu video…");status.setVisibility(android.view.View.VISIBLE);int loadGeneration=++generation;String preparePath=preferredTrack==null?selected.optString("prepare",""):preferredTrack.optString("prepare","");String path=(preferredTrack==null?selected:preferredTrack).optString("url");if(!path.matches("/api/(?:video/S?\\d+/\\d+(?:/\\d+)?|musica/archivo/[a-f0-9]{20}(?:\\?compatible=1)?)")){tracksLoading=false;status.setText("Dirección de reproducción inválida.");return;}JSONObject current=selected;worker.execute(()->{try{if(generation!=loadGeneration)return;String musicId=current.optString("musicId");if(!musicId.isEmpty()){if(!musicId.matches("[a-f0-9]{20}"))throw new Exception("Título inválido.");NativeApi.prepareMusic(musicId,path.endsWith("?compatible=1"),()->generation==loadGeneration);}else if(!preparePath.isEmpty()&&!"null".equals(preparePath)){NativeApi.prepare(preparePath,()->generation==loadGeneration);}if(generation!=loadGeneration)return;String url="https://media.tienda.example"+path;runOnUiThread(()->{if(generation!=loadGeneration)return;activeUrl=url;video.setVideoURI(Uri.parse(url),NativeApi.headers(url));video.requestFocus();});loadTracks(current,loadGeneration);}catch(Exception e){runOnUiThread(()->{if(generation==loadGeneration){tracksLoading=false;status.setText(e.getMessage());}});}});}
  /**
   * A failed fetch still clears tracksLoading and leaves tracks null, so the pickers then report
   * that no tracks are available.
   */
  private void loadTracks(JSONObject source,int loadGeneration){String path=source.optString("tracks","");if(path.isEmpty())return;trackWorker.execute(()->{if(generation!=loadGeneration)return;JSONObject result=null;try{result=NativeApi.media(path,null);}catch(Exception ignored){}JSONObject response=result;runOnUiThread(()->{if(generation!=loadGeneration)return;tracks=response;tracksLoading=false;});});}
  /**
   * Label 0 means the original audio, which reopens with no preferred track. Label i maps to audio
   * entry i-1. Either choice reopens the same index at the current position.
   */
  private void chooseAudio(){if(tracksLoading){Toast.makeText(this,"Cargando idiomas…",Toast.LENGTH_SHORT).show();return;}JSONArray audio=tracks==null?null:tracks.optJSONArray("audio");if(audio==null||audio.length()==0){new AlertDialog.Builder(this).setMessage("Este archivo utiliza su audio original.").setPositiveButton("Aceptar",null).show();return;}String[] labels=new String[audio.length()+1];labels[0]="Audio original";for(int i=0;i<audio.length();i++)labels[i+1]=audio.optJSONObject(i).optString("label","Audio " + (i+1));new AlertDialog.Builder(this).setTitle("Idioma de audio").setItems(labels,(d,i)->open(fileIndex,i==0?null:audio.optJSONObject(i-1),video.getCurrentPosition())).show();}
  /**
   * Deselects every subtitle and timed-text track, and ignores player errors.
   */
  private void disableSubtitles(){subtitlesRequested=false;if(media==null)return;try{MediaPlayer.TrackInfo[] info=media.getTrackInfo();for(int i=0;i<info.length;i++)if(info[i].getTrackType()==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE||info[i].getTrackType()==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)media.deselectTrack(i);}catch(Exception ignored){}}
  /**
   * Any choice first turns off the current subtitles. Image-format entries are listed but refused
   * with a message.
   */
  private void chooseSubtitles(){if(tracksLoading){Toast.makeText(this,"Cargando subtítulos…",Toast.LENGTH_SHORT).show();return;}JSONArray subtitles=tracks==null?null:tracks.optJSONArray("subtitles");if(subtitles==null||subtitles.length()==0){new AlertDialog.Builder(this).setMessage("Este archivo no tiene subtítulos de texto disponibles.").setPositiveButton("Aceptar",null).show();return;}String[] labels=new String[subtitles.length()+1];labels[0]="Desactivados";for(int i=0;i<subtitles.length();i++){JSONObject item=subtitles.optJSONObject(i);labels[i+1]=item.optString("label")+(item.optBoolean("supported")?"":" · No compatible");}new AlertDialog.Builder(this).setTitle("Subtítulos").setItems(labels,(d,i)->{disableSubtitles();if(i==0)return;JSONObject track=subtitles.optJSONObject(i-1);if(!track.optBoolean("supported")){new AlertDialog.Builder(this).setMessage("Este subtítulo está en formato de imagen. Usa una pista de texto si está disponible.").setPositiveButton("Aceptar",null).show();return;}loadSubtitle(track);}).show();}
  /**
   * The current generation is captured without raising it, so any later open discards this result.
   * The file is capped at 2 MiB and added as WebVTT, with "es" as the default language. Selection
   * then starts retrying every 200 ms, up to about 4 seconds, and takes the last subtitle track.
   */
  private void loadSubtitle(JSONObject track){int loadGeneration=generation;worker.execute(()->{try{String prepare=track.optString("prepare");if(!prepare.isEmpty())NativeApi.prepare(prepare,()->generation==loadGeneration);byte[] data=NativeApi.bytes("https://media.tienda.example"+track.getString("url"),null,2*1024*1024);runOnUiThread(()->{if(generation!=loadGeneration||media==null)return;subtitlesRequested=true;video.addSubtitleSource(new ByteArrayInputStream(data),MediaFormat.createSubtitleFormat(MediaFormat.MIMETYPE_TEXT_VTT,track.optString("language","es")));selectSubtitle(loadGeneration,0);});}catch(Exception error){runOnUiThread(()->new AlertDialog.Builder(this).setMessage("No se pudieron cargar los subtítulos.").setPositiveButton("Aceptar",null).show());}});}
  // La pista de subtitulos aparece con retraso; se reintenta hasta 20 veces.
  private void selectSubtitle(int loadGeneration,int attempt){if(loadGeneration!=generation||!subtitlesRequested||media==null)return;try{MediaPlayer.TrackInfo[] info=media.getTrackInfo();for(int i=info.length-1;i>=0;i--)if(info[i].getTrackType()==MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE){media.selectTrack(i);return;}}catch(Exception ignored){}if(attempt<20)video.postDelayed(()->selectSubtitle(loadGeneration,attempt+1),200);}
  /**
   * Leaving the app while a video is playing enters 16:9 picture-in-picture if the device supports
   * it. Failures are ignored.
   */
  @Override protected void onUserLeaveHint(){super.onUserLeaveHint();if(video!=null&&video.isPlaying()&&getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)){try{enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16,9)).build());}catch(Exception ignored){}}}
  /**
   * Picture-in-picture hides every control. On leaving it, the saved fullscreen state is
   * reapplied.
   */
  @Override public void onPictureInPictureModeChanged(boolean active,Configuration configuration){super.onPictureInPictureModeChanged(active,configuration);if(active){if(recommendations!=null)recommendations.setVisibility(android.view.View.GONE);videoFrame.setLayoutParams(new LinearLayout.LayoutParams(-1,0,1));header.setVisibility(android.view.View.GONE);queueBar.setVisibility(android.view.View.GONE);fullscreenToggle.setVisibility(android.view.View.GONE);}else setFullscreen(fullscreen);}
  /**
   * Playback continues in picture-in-picture. Otherwise the position is saved for the next open or
   * restore.
   */
  @Override protected void onPause(){super.onPause();if(!isInPictureInPictureMode()){position=video.getCurrentPosition();video.pause();}}
  /**
   * Pauses in every case, including when the picture-in-picture window has been closed.
   */
  @Override protected void onStop(){super.onStop();video.pause();}
  /**
   * Raising generation makes pending callbacks drop their results, and shutdownNow interrupts the
   * workers. The queue file is deleted only when finishing, so an activity recreated after
   * rotation can still read it.
   */
  @Override protected void onDestroy(){if(sessionGuard!=null)sessionGuard.close(); fullscreenHandler.removeCallbacksAndMessages(null);generation++;if(mediaSession!=null){mediaSession.setActive(false);mediaSession.release();}video.stopPlayback();worker.shutdownNow();trackWorker.shutdownNow();covers.shutdownNow();if(queueFile!=null&&isFinishing())queueFile.delete();super.onDestroy();}
}
