package com.galsania.clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeClient {
    private GridAdapter adapter;
    private boolean changingPlaybackMode;
    private boolean musicWelcomeOpen;

    private void musicWelcome() {
        // musicWelcomeOpen stops the dialog from stacking if this is called again while it is
        // visible.
        if (closed || !signed || musicWelcomeOpen || !"musica".equals(module) || !route.startsWith("music")) return;
        SharedPreferences preferences=activity.getSharedPreferences("music-introduction",Context.MODE_PRIVATE);
        // The flag is written only by the "Entendido" button. Dismissing the dialog any other way
        // means it is shown again next time.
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
            // The width is capped at 370 dp and leaves 14 dp per side on narrow screens. The
            // height wraps its content.
            dialog.getWindow().setLayout(Math.min(dp(370),activity.getResources().getDisplayMetrics().widthPixels-dp(28)),-2);}
    }

    private final Handler main=new Handler(Looper.getMainLooper());
    private final ExecutorService worker=Executors.newFixedThreadPool(3);
    private String route="home", name="", module="musica", musicMode="Todo", artist="";
    private JSONArray musicData, playlists=new JSONArray(); private final Set<String> favorites=new HashSet<>();
    private JSONObject musicState=new JSONObject();
    private boolean offlineMode,signed;
    private volatile boolean closed;
    /**
     * A single thread runs downloads one at a time, in the order they were enqueued.
     */
    private final java.util.concurrent.ExecutorService downloads=java.util.concurrent.Executors.newSingleThreadExecutor();
    private final Set<String> favoriteDownloads=ConcurrentHashMap.newKeySet();
    /**
     * This field is written and read on the download thread and read on the main thread, hence
     * volatile.
     */
    private volatile int downloadBatch;
    private final Activity activity;
    private OfflineMusic offline;

    private void syncSavedDownloads(){
        if(closed||offlineMode||!signed||!musicState.optBoolean("active")||musicData==null)return;
        Set<String> saved=new HashSet<>(favorites);
        for(int p=0;p<playlists.length();p++){JSONArray ids=playlists.optJSONObject(p).optJSONArray("ids");
            if(ids!=null)for(int i=0;i<ids.length();i++)saved.add(ids.optString(i));}
        for(int i=0;i<musicData.length();i++){
            JSONObject track=musicData.optJSONObject(i); String id=track.optString("id");
            // Only audio tracks are queued, and only if they are not stored and not already in
            // flight. The toast-on-favorite flag is false, so the bulk sync uses the plain
            // completion message.
            if(saved.contains(id)&&"audio".equals(track.optString("kind"))&&!offline.saved(id)&&!favoriteDownloads.contains(id))
                enqueueMusicDownload(track,false);
        }
    }

    private void downloadFavorite(JSONObject track){
        enqueueMusicDownload(track,true);
    }

    private void enqueueMusicDownload(JSONObject track,boolean notifyFavorite){
        // The customer name and the session cookie are captured now. The job later skips if the
        // cookie has changed in the meantime, so a download never runs under a session other than
        // the one that requested it.
        String id=track.optString("id"),customer=name,epoch=CookieManager.getInstance().getCookie("https://pedidos.example");
        // The add call doubles as the in-flight guard. If it returns false, the same id is already
        // queued, and a second request is dropped.
        if(offline.saved(id)||!favoriteDownloads.add(id))return;
        // The id is released here so that a later call can retry once the plan is active.
        if(!musicState.optBoolean("active")){favoriteDownloads.remove(id);
            toast("Favorito guardado. Activa tu plan para descargarlo.");return;}
        if(notifyFavorite)toast("Añadida a Tus me gusta · descargando");
        // The batch number is captured at enqueue time. A failed download bumps downloadBatch, so
        // every job queued before the failure sees a mismatch and does nothing, while later
        // enqueues capture the new value.
        final int batch=downloadBatch;
        downloads.execute(()->{
            try{// skipped when closed, a batch failed meanwhile or the session cookie changed
                if(!closed&&batch==downloadBatch&&
                        Objects.equals(epoch,CookieManager.getInstance().getCookie("https://pedidos.example"))){
                    // This re-check covers a copy saved by another path between enqueue and
                    // execution.
                    if(!offline.saved(id))offline.download(track,customer,m->{});
                    main.post(()->{
                        if(!closed){toast(notifyFavorite
                            ?"Me gusta descargado para escuchar sin conexión"
                            :"Canción descargada");if(adapter!=null)adapter.notifyDataSetChanged();
                        }});
                }
            }catch(Exception error){
                // Raising the counter cancels the rest of the current batch, because each pending
                // job compares its captured number with this field before it starts.
                downloadBatch++;
                main.post(()->{
                    if(!closed)toast((notifyFavorite?"Me gusta guardado. ":"")+
                        "No se completó la descarga: "+error(error));});
            }finally{
                // The id is always released, whether the job succeeded, failed or was skipped.
                // This lets the same track be enqueued again, and offline.saved then stops repeats
                // after a successful download.
                favoriteDownloads.remove(id);
            }});}

    private void downloadTrack(JSONObject track){
        if(offline.saved(track.optString("id"))){new AlertDialog.Builder(activity).setTitle(track.optString("title"))
            .setMessage("Guardada cifrada dentro de la app. Solo se reproduce con la autorización vigente de tu plan.").setNegativeButton("Cerrar",null)
            .setPositiveButton("Eliminar descarga",(d,i)->{try{offline.remove(track.optString("id"));toast("Descarga eliminada.");
                // On the downloads screen the route is rebuilt so the removed track disappears.
                // Elsewhere only the list is redrawn.
                if("downloads".equals(route))route("downloads");else if(adapter!=null)adapter.notifyDataSetChanged();
            }catch(Exception error){toast(error(error));}}).show();return;}
        if(offlineMode){toast("Conéctate para descargar más canciones.");return;}
        new AlertDialog.Builder(activity).setTitle("Escuchar sin conexión")
            .setMessage("Se guardará cifrada dentro de la app. La verificación comienza dos días antes del vencimiento total de tu plan. Al vencer, se bloquea y se conserva 15 días: si renuevas y se autoriza el pago, recuperas el acceso sin descargar de nuevo. Después se elimina cuando la app pueda verificar la fecha. Puedes escuchar tras reiniciar si conservas tu sesión y la fecha es válida. Si cambia la fecha o se pierde la autorización, conéctate para verificar. Mantén la app abierta hasta terminar la descarga. No se guarda un MP3 compartible.")
            .setNegativeButton("Cancelar",null).setPositiveButton("Guardar canción",(d,i)->{
                toast("Preparando descarga…");
                // Progress messages come from the download thread, so they are posted to the main
                // thread before showing a toast.
                downloads.execute(()->{try{offline.download(track,name,m->main.post(()->{if(!closed)toast(m);}));
                    main.post(()->{if(!closed){toast("Canción lista para escuchar sin conexión.");
                        if(adapter!=null)adapter.notifyDataSetChanged();}});}
                    catch(Exception error){main.post(()->{if(!closed)toast(error(error));});}});}).show();
    }

    private void offlineLibrary(){musicMode="Descargadas";route("music");}

    private MusicLibraryView.IconAction musicIcon(String kind,String label,Runnable action){
        MusicLibraryView.IconAction button=new MusicLibraryView.IconAction(activity,kind);
        button.setContentDescription(label);button.setOnClickListener(v->action.run());return button;}

    private void cyclePlaybackMode(){
        PlaybackService service=PlaybackService.live;
        if(service!=null&&service.current!=null){service.cycleMode();updateMini();
            toast(service.modeLabel());return;}
        // This flag blocks a second DJ build while one is still running on the worker. It is
        // cleared only in the main-thread post below.
        if(changingPlaybackMode)return;
        // There are five modes, 0 to 4, and they wrap around: 3 goes to 4 and 4 goes to 0. Modes 0
        // to 3 switch immediately; mode 4, the DJ mode, needs a queue built off the main thread.
        int next=(PlaybackService.selectedPlaybackMode()+1)%5;
        if(next!=4){PlaybackService.configureMode(next,Collections.emptyList());updateMini();
            toast(new String[]{"Orden normal","Aleatorio","Repetir lista","Repetir canción",
                "DJ · Recomendaciones"}[next]);return;}
        changingPlaybackMode=true;
        PlaybackService observedService=PlaybackService.live;
        final String section=observedService!=null&&observedService.current!=null?
            (observedService.current.optString("section").startsWith("infantil-")?"infantil":"musica") : module;
        // The worker reads this copy rather than the favorites set, which is only touched on the
        // main thread.
        final Set<String>likes=new HashSet<>(favorites);
        worker.execute(()->{List<JSONObject>queue=new ArrayList<>();
            try{JSONArray tracks=musicData;
                if(tracks==null)tracks=offlineMode?offline.tracks():NativeApi.music();
                Set<String>codes=new HashSet<>();
                // If fetching recommendations fails, codes stays empty, and the ranking then
                // relies only on likes, artist and genre.
                if(!offlineMode){try{JSONArray items=NativeApi.customer("musica/recomendaciones?modulo="+section,
                            null).optJSONArray("items");if(items!=null)for(int i=0;i<items.length();i++)
                                codes.add(items.optJSONObject(i).optString("id"));}catch(Exception ignored){}}
                JSONObject source=observedService==null?new JSONObject():observedService.current;
                for(int i=0;i<tracks.length();i++){JSONObject item=tracks.optJSONObject(i);
                    if(item==null||!"audio".equals(item.optString("kind"))||
                            !AppRules.module(item.optString("section"),section))continue;
                    if(offlineMode&&!offline.available(item.optString("id")))continue;
                    queue.add(item);}
                // Sorting is descending by score. List.sort is stable, so tracks with equal scores
                // keep their catalogue order.
                queue.sort((a,b)->Integer.compare(recommendationScore(b,source,codes,likes),
                    recommendationScore(a,source,codes,likes)));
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

    private int recommendationScore(JSONObject item,JSONObject source,Set<String>codes,
            Set<String>likes){
        // Scores add up. For example, a recommended and liked track by the same artist and genre
        // scores 20 + 3 + 5 + 4 = 32. An empty artist or genre on the source adds nothing.
        int score=codes.contains(item.optString("id"))?20:0;
        if(likes.contains(item.optString("id")))score+=3;
        // The source is null when the live service has no current track.
        if(source!=null){
            if(!source.optString("artist").isEmpty()&&AppRules.normal(item.optString("artist"))
                .equals(AppRules.normal(source.optString("artist"))))score+=5;
            if(!source.optString("genre").isEmpty()&&AppRules.normal(item.optString("genre"))
                .equals(AppRules.normal(source.optString("genre"))))score+=4;}
        return score;
    }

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
        // The artwork size is in dp, capped at 340, with 48 dp of side margin. For example, a 360
        // dp wide screen gives 312 dp.
        int art=Math.min(340,activity.getResources().getConfiguration().screenWidthDp-48);
        LinearLayout.LayoutParams artParams=new LinearLayout.LayoutParams(dp(art),dp(art));artParams.gravity=Gravity.CENTER_HORIZONTAL;
        artParams.bottomMargin=dp(34);page.addView(cover,artParams);
        final float[] touchX=new float[2];
        cover.setOnTouchListener((v,event)->{
            // Returning true on ACTION_DOWN is what makes the view receive the matching ACTION_UP.
            if(event.getActionMasked()==MotionEvent.ACTION_DOWN){touchX[0]=event.getX();touchX[1]=event.getY();return true;}
            if(event.getActionMasked()==MotionEvent.ACTION_UP){float dx=event.getX()-touchX[0],dy=event.getY()-touchX[1];
                // A swipe must cover more than 64 dp horizontally and be at least 1.3 times the
                // vertical movement. For example, dx = -100 dp with dy = 50 dp counts as a left
                // swipe and goes to the next track. Anything shorter is treated as a click.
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
        // Only user-initiated changes seek. Otherwise the tick's own setProgress calls would seek
        // playback every 500 ms.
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
        // This key holds the id and cover URL of the current artwork. The cover is reloaded only
        // when the key changes, not on every tick.
        final String[]shownCover={""};
        final Runnable[]tick=new Runnable[1];
        // The loop stops by itself once the dialog is hidden or the client is closed. Signing out
        // closes the player.
        tick[0]=new Runnable(){public void run(){if(!dialog.isShowing()||closed)return;
            if(!signed){dialog.dismiss();return;}
            titleText.setText(service.title);artistText.setText(service.artist);
            // A floor of 1 keeps the bar's range non-zero before the duration is known. A bar the
            // user is pressing is not overwritten mid-drag.
            seek.setMax(Math.max(1,service.duration));if(!seek.isPressed())seek.setProgress(service.position);
            // Milliseconds are shown as m:ss. For example, 125000 ms is shown as 2:05.
            elapsed.setText(String.format(Locale.ROOT,"%d:%02d",service.position/60000,service.position/1000%60));
            total.setText(String.format(Locale.ROOT,"%d:%02d",service.duration/60000,service.duration/1000%60));
            play.kind=service.playing?"pause-circle":"play-circle";play.invalidate();
            shuffle.kind="mode"+service.selectedMode();
            shuffle.setContentDescription("Modo de reproducción: "+service.modeLabel());
            shuffle.color=service.selectedMode()!=0?0xFF1ED760:0xFFFFFFFF;
            shuffle.invalidate();repeat.color=service.repeatMode()!=0?0xFF1ED760:0xFFFFFFFF;
            // repeatMode is used as an index into this array, so it must stay within 0 to 2.
            repeat.setContentDescription("Repetir: "+new String[]{"no","lista","canción"}[service.repeatMode()]);
            repeat.invalidate();
            status.setText(!service.message.isEmpty()?service.message:
                (service.repeatMode()==2?"Repetir canción":""));
            if(service.current!=null){String id=service.current.optString("id");
                save.kind=favorites.contains(id)?"check":"plus";save.color=favorites.contains(id)?0xFF1ED760:0xFFFFFFFF;
                save.invalidate();String expected=id+"|"+service.current.optString("cover");
                // The previous artwork and tinted background are cleared while the new cover
                // loads.
                if(!expected.equals(shownCover[0])){shownCover[0]=expected;cover.setImageDrawable(null);
                    page.setBackgroundColor(0xFF141414);
                    loadCover(service.current,cover,true,bitmap->{int top=MusicLibraryView.palette(bitmap);
                        page.setBackground(new ArtworkBackground(bitmap,0.0f,false));
                        if(dialog.getWindow()!=null) dialog.getWindow().setStatusBarColor(top);});}}
            // The tick reschedules itself every 500 ms until the dismiss listener removes it.
            main.postDelayed(this,500);}};
        dialog.setOnDismissListener(d->main.removeCallbacks(tick[0]));dialog.show();if(dialog.getWindow()!=null)
            dialog.getWindow().setLayout(-1,-1);main.post(tick[0]);
    }

}
