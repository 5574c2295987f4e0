/*
 * Builds the app's music screens in code: a kids' section, a home page, a filterable library list
 * and the track list of one collection, plus a small vector icon view. All grouping works over one
 * shared list of JSON track objects. entries() builds Entry groups on demand and libraryRow()
 * draws them. Every user intent goes to the Actions callbacks instead of being handled here.
 * collection() stores the shown entry and its play and mode buttons in fields. refresh() then
 * reads the static PlaybackService.live to restyle those buttons, and it redraws the list built
 * last only when the playback state string changes.
 */
package com.galsania.clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needs an Activity for every view it creates, so each screen method must run on that activity's
 * UI thread; views are rebuilt on each call rather than reused.
 */
public final class MusicLibraryView {
    /**
     * A titled group of tracks shown as one library row or collection page; type is compared
     * against "playlist", "liked", "album", "artist" and "genre" to pick artwork, labels and
     * lookup filters.
     */
    public static final class Entry {
        public final String title, subtitle, type; public final List<JSONObject> tracks;
        Entry(String title, String subtitle, String type, List<JSONObject> tracks) { this.title = title; this.subtitle = subtitle; this.type = type; this.tracks = tracks; }
    }

    /**
     * Every navigation, playback, download and sharing request leaves the view through these
     * callbacks, and liked() and downloaded() are queried per track whenever lists are filtered or
     * rows are drawn.
     */
    public interface Actions { void open(Entry entry); void play(List<JSONObject> queue, JSONObject track); void artwork(JSONObject track, ImageView target, Consumer<Bitmap> done); void like(JSONObject track); boolean liked(String id); boolean downloaded(String id); void download(List<JSONObject> tracks); void options(JSONObject track, List<JSONObject> queue); void saveCollection(String title, List<JSONObject> tracks); void search(); void library(); void filter(String filter); void createPlaylist(); void mode(); void share(String text, String url); void exit(); }

    /**
     * tracks is the single source for every grouping and lookup; playlists holds objects whose
     * "name" and "ids" array define user playlists, and owner is shown in greetings, the avatar
     * initial and playlist subtitles.
     */
    private final Activity activity; private final Actions actions; private final List<JSONObject> tracks; private final JSONArray playlists; private final String owner;
    /**
     * These fields are set by collection() and library() and read by refresh(); collectionPlay and
     * collectionShuffle stay null until a collection page is built. lastState starts empty, which
     * is also the state reported when no playback service is live.
     */
    private IconAction collectionPlay, collectionShuffle; private Entry collection; private BaseAdapter adapter; private String lastState = "";
    /**
     * The track list and playlist array are stored as given, so later changes to them show up the
     * next time a screen or entry list is built.
     */
    public MusicLibraryView(Activity activity, Actions actions, List<JSONObject> tracks, JSONArray playlists, String owner) { this.activity = activity; this.actions = actions; this.tracks = tracks; this.playlists = playlists; this.owner = owner; }
    /**
     * Converts density-independent units to pixels with rounding to nearest, e.g. 18 at density
     * 2.625 gives 47.25 + 0.5 = 47.75, truncated to 47.
     */
    private int dp(float value) { return (int) (value * activity.getResources().getDisplayMetrics().density + .5f); }
    private LinearLayout column() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(activity); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    /**
     * Every label uses the sans-serif family with kerning enabled; size is in scaled pixels as
     * TextView.setTextSize takes them.
     */
    private TextView text(String value,int size,int color,boolean bold) { TextView t = new TextView(activity); t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setFontFeatureSettings("kern"); t.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); return t; }
    private GradientDrawable background(int color,int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * Builds a drawn icon button whose content description carries the accessible label, since the
     * view itself has no text.
     */
    private IconAction icon(String kind,String label,Runnable task) { IconAction b = new IconAction(activity, kind); b.setContentDescription(label); b.setOnClickListener(v -> task.run()); return b; }
    /**
     * Keeps the order of the shared track list, so every group built from it lists tracks in that
     * order.
     */
    private List<JSONObject> matching(Predicate<JSONObject> test) { List<JSONObject> found = new ArrayList<>(); for (JSONObject track : tracks) if (test.test(track)) found.add(track); return found; }
    /**
     * Returns an empty JSONObject for an empty list so callers can call optString safely; its "id"
     * is then empty, which homeCard() uses to skip artwork.
     */
    private JSONObject first(List<JSONObject> values) { return values.isEmpty() ? new JSONObject() : values.get(0); }
    /**
     * Takes the text before the first comma of the artist field, e.g. "Ana, Luis" gives "Ana"; an
     * empty artist yields an empty string.
     */
    private String primary(JSONObject track) { return track.optString("artist").split(",\\s*")[0]; }

    /**
     * Builds the kids' landing screen with three fixed cards (audio, video, liked), each opening
     * its group through actions.open.
     */
    public View children() {
        LinearLayout root = column(); root.setPadding(dp(18),dp(16),dp(18),dp(12));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF25334A,0xFF131A24}));
        LinearLayout top = row(); top.addView(text("Infantil", 30, 0xFFFFFFFF, true), new LinearLayout.LayoutParams(0, -2, 1)); TextView back = text("Volver a Música", 12, 0xFFB8E5F0, true); back.setOnClickListener(v -> actions.exit()); top.addView(back); root.addView(top);
        TextView hint = text("Canciones, cuentos y videos para descubrir.", 15, 0xFFC5D0E7, false); hint.setPadding(0,dp(10),0,dp(22)); root.addView(hint);
        // Groups are filtered by the track's "kind" field and the liked callback; tracks of any
        // other kind appear in neither media card.
        List<JSONObject> audio = matching(t -> "audio".equals(t.optString("kind"))), video = matching(t -> "video".equals(t.optString("kind"))), liked = matching(t -> actions.liked(t.optString("id")));
        // The video card shows a prompt instead of a count when there are no video tracks, while
        // the other two always show their count.
        List<Entry> sections = Arrays.asList(new Entry("Música infantil", audio.size() + " canciones y audios", "playlist", audio), new Entry("Videos infantiles", video.isEmpty() ? "Conéctate para ver los videos" : video.size() + " videos", "playlist", video), new Entry("Favoritos infantiles", liked.size() + " títulos guardados", "liked", liked));
        // Card colour is chosen by position, so reordering the sections list also reorders the
        // colours.
        for (int i = 0; i < sections.size(); i++) { Entry entry = sections.get(i); View card = libraryRow(entry); card.setBackground(background(i == 0 ? 0xFF254B48 : i == 1 ? 0xFF443858 : 0xFF33354D, 20)); card.setPadding(dp(12),dp(17),dp(12),dp(17)); card.setOnClickListener(v -> actions.open(entry)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,-2); p.bottomMargin = dp(14); root.addView(card,p); }
        // fillViewport stretches the content to the screen height so the gradient covers it even
        // when the cards are short.
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.addView(root); return scroll;
    }

    /**
     * Builds the home page: up to six shortcut tiles, shelves for recent and recommended ids, an
     * album strip and an empty-state note; profile runs when the avatar chip is tapped.
     */
    public View home(List<String> recent, List<String> recommended, Runnable profile) {
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); LinearLayout root = column(); root.setPadding(dp(16),dp(16),dp(16),dp(20)); root.setBackgroundColor(0xFF121212); scroll.addView(root);
        LinearLayout top = row(); top.addView(text("Inicio · Música", 25, 0xFFFFFFFF, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView avatar = text("◉ Mi perfil", 13, 0xFFFFFFFF, true); avatar.setGravity(Gravity.CENTER); avatar.setPadding(dp(12),dp(8),dp(12),dp(8)); avatar.setBackground(background(0xFF237A48, 18)); avatar.setOnClickListener(v -> profile.run()); top.addView(avatar, new LinearLayout.LayoutParams(-2, dp(48))); root.addView(top);
        // An empty owner gets a generic tagline instead of a greeting.
        TextView note = text(owner.isEmpty() ? "Tu música, a tu ritmo" : "Hola, " + owner, 14, 0xFFB3B3B3, false); note.setPadding(0,dp(12),0,dp(18)); root.addView(note);
        // The liked and recent shortcuts are always added first, even when they hold no tracks.
        List<Entry> shortcuts = new ArrayList<>(); shortcuts.add(new Entry("Tus me gusta", "Tus canciones guardadas", "liked", matching(t -> actions.liked(t.optString("id")))));
        shortcuts.add(new Entry("Escuchados recientemente", "Vuelve a tus canciones", "playlist", ordered(recent)));
        // entries("Playlists") also returns the liked entry, which is skipped here so it is not
        // shown twice; playlists fill slots until six tiles exist.
        for (Entry e : entries("Playlists")) if (!"liked".equals(e.type) && shortcuts.size() < 6) shortcuts.add(e);
        // Albums only fill the slots left after playlists, and empty ones are skipped.
        for (Entry e : entries("Álbumes")) if (shortcuts.size() < 6 && !e.tracks.isEmpty()) shortcuts.add(e);
        // Quick-access tiles, two per row
        for (int index = 0; index < shortcuts.size(); index += 2) {
            LinearLayout rowBox = row();
            // Fills at most two tiles per row; the left tile carries a 7dp right margin as the
            // gap.
            for (int column = index; column < Math.min(index + 2, shortcuts.size()); column++) {
                Entry entry = shortcuts.get(column); LinearLayout item = row(); item.setPadding(dp(6),dp(6),dp(7),dp(6)); item.setBackground(background(0xFF292929,7));
                ImageView art = new ImageView(activity); art.setScaleType(ImageView.ScaleType.CENTER_CROP); item.addView(art,new LinearLayout.LayoutParams(dp(48),dp(48)));
                // The liked tile uses a fixed gradient instead of a cover, and an empty non-liked
                // entry gets no artwork call.
                if ("liked".equals(entry.type)) { art.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF5621DF,0xFFA7DED2})); art.setImageDrawable(null); }
                else if (!entry.tracks.isEmpty()) actions.artwork(first(entry.tracks), art, null);
                TextView label = text((("liked".equals(entry.type) ? "♥ " : "") + entry.title),13,0xFFFFFFFF,true); label.setPadding(dp(8),0,0,0); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); item.addView(label,new LinearLayout.LayoutParams(0,-2,1));
                // Both tiles have weight 1 and zero width, so they split the row evenly.
                item.setOnClickListener(v -> actions.open(entry)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,dp(64),1); p.setMargins(0,0,column==index?dp(7):0,dp(8)); rowBox.addView(item,p);
            }
            // With an odd count the last row gets an empty weighted spacer, e.g. five tiles leave
            // index 4 alone, so its tile keeps half width instead of spanning the row.
            if (index+1 == shortcuts.size()) rowBox.addView(new View(activity),new LinearLayout.LayoutParams(0,1,1)); root.addView(rowBox);
        }
        // Each shelf is skipped when none of its ids match a known track.
        shelf(root,"Escuchados recientemente",ordered(recent)); shelf(root,"Recomendado para ti",ordered(recommended));
        // Shows at most twelve albums; tapping a card opens the album rather than playing it.
        List<Entry> albums = entries("Álbumes"); if (!albums.isEmpty()) { TextView title = text("Álbumes para explorar", 23, 0xFFFFFFFF, true); title.setPadding(0,dp(24),0,dp(14)); root.addView(title); HorizontalScrollView h = new HorizontalScrollView(activity); h.setHorizontalScrollBarEnabled(false); LinearLayout row = row(); for (Entry album : albums.subList(0,Math.min(12,albums.size()))) row.addView(homeCard(first(album.tracks),album.title,album.subtitle,() -> actions.open(album))); h.addView(row); root.addView(h); }
        // The empty note depends only on the shared track list, not on whether recent or
        // recommended ids were given.
        if (tracks.isEmpty()) { TextView empty = text("Aquí aparecerá tu música cuando esté disponible.", 16, 0xFFB3B3B3, false); empty.setPadding(0,dp(24),0,dp(24)); root.addView(empty); }
        return scroll;
    }
    /**
     * Resolves ids to tracks in the order given, dropping unknown ids; a repeated id appears again
     * in the result, and if two tracks share an id the later one wins.
     */
    private List<JSONObject> ordered(List<String> identifiers) { Map<String,JSONObject> map = new HashMap<>(); for (JSONObject track : tracks) map.put(track.optString("id"),track); List<JSONObject> result = new ArrayList<>(); for (String id : identifiers) if (map.containsKey(id)) result.add(map.get(id)); return result; }
    /**
     * Shows twelve cards at most, but a tap queues the whole list starting at the tapped track.
     */
    private void shelf(LinearLayout root,String title,List<JSONObject> values) { if (values.isEmpty()) return; TextView heading = text(title, 23, 0xFFFFFFFF, true); heading.setPadding(0,dp(24),0,dp(14)); root.addView(heading); HorizontalScrollView h = new HorizontalScrollView(activity); h.setHorizontalScrollBarEnabled(false); LinearLayout row = row(); for (JSONObject track : values.subList(0,Math.min(12,values.size()))) row.addView(homeCard(track,track.optString("title"),track.optString("artist"),() -> actions.play(values,track))); h.addView(row); root.addView(h); }
    /**
     * Fixed 146dp width keeps titles and artists wrapping to two lines under square artwork;
     * artwork is requested only for tracks that have an id.
     */
    private View homeCard(JSONObject track,String title,String artist,Runnable open) { LinearLayout card = column(); card.setPadding(0,0,dp(14),0); ImageView art = new ImageView(activity); art.setScaleType(ImageView.ScaleType.CENTER_CROP); art.setBackground(background(0xFF282828,7)); art.setClipToOutline(true); card.addView(art,new LinearLayout.LayoutParams(dp(146),dp(146))); if (!track.optString("id").isEmpty()) actions.artwork(track,art,null); TextView name=text(title,15,0xFFFFFFFF,true); name.setPadding(0,dp(9),0,dp(5)); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); card.addView(name,new LinearLayout.LayoutParams(dp(146),-2)); TextView sub=text(artist,13,0xFFAAAAAA,false); sub.setMaxLines(2); sub.setEllipsize(TextUtils.TruncateAt.END); card.addView(sub,new LinearLayout.LayoutParams(dp(146),-2)); card.setOnClickListener(v -> open.run()); return card; }

    public View library(String selectedFilter) {
        LinearLayout root = column(); root.setBackgroundColor(0xFF121212);
        // The avatar shows the owner's first letter in upper case, or "A" when owner is empty.
        LinearLayout header = row(); header.setPadding(dp(16),dp(18),dp(12),dp(20)); TextView avatar=text(owner.isEmpty()?"A":owner.substring(0,1).toUpperCase(Locale.ROOT),21,0xFF111A15,true); avatar.setGravity(Gravity.CENTER); avatar.setBackground(background(0xFF85B6FA,48)); header.addView(avatar,new LinearLayout.LayoutParams(dp(42),dp(42))); TextView title=text("Tu biblioteca",27,0xFFFFFFFF,true); title.setPadding(dp(14),0,0,0); header.addView(title,new LinearLayout.LayoutParams(0,-2,1)); header.addView(icon("search","Buscar música",actions::search),new LinearLayout.LayoutParams(dp(42),dp(44))); header.addView(icon("plus","Crear playlist",actions::createPlaylist),new LinearLayout.LayoutParams(dp(42),dp(44))); root.addView(header);
        HorizontalScrollView filterScroll = new HorizontalScrollView(activity); filterScroll.setHorizontalScrollBarEnabled(false); LinearLayout filterRow = row(); filterRow.setPadding(dp(16),0,dp(16),dp(18)); String[] filters = {"Playlists","Álbumes","Artistas","Géneros","Descargadas"}; for (String name:filters){ TextView chip=text(name,14,name.equals(selectedFilter)?0xFF082C16:0xFFFFFFFF,false); chip.setGravity(Gravity.CENTER); chip.setPadding(dp(17),dp(10),dp(17),dp(10)); chip.setBackground(background(name.equals(selectedFilter)?0xFF1ED760:0xFF282828,28)); chip.setOnClickListener(v -> actions.filter(name.equals(selectedFilter)?"Todo":name)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,dp(40)); p.rightMargin=dp(8); filterRow.addView(chip,p); } filterScroll.addView(filterRow); root.addView(filterScroll);
        // getView ignores the recycled view and builds a fresh row each time. The list takes the
        // remaining height through weight 1, and the empty note is added below it. The adapter
        // field is overwritten here, so refresh() then notifies this list.
        List<Entry> values=entries(selectedFilter); adapter=new BaseAdapter(){ public int getCount(){return values.size();} public Object getItem(int i){return values.get(i);} public long getItemId(int i){return i;} public View getView(int i,View v,ViewGroup p){return libraryRow(values.get(i));} }; ListView list=new ListView(activity); list.setDivider(null); list.setPadding(dp(12),dp(4),dp(12),dp(8)); list.setClipToPadding(false); list.setAdapter(adapter); list.setOnItemClickListener((p,v,i,id)->actions.open(values.get(i))); root.addView(list,new LinearLayout.LayoutParams(-1,0,1)); if(values.isEmpty()){TextView empty=text("Tu biblioteca está lista para tus canciones.",15,0xFFAAAAAA,false); empty.setPadding(dp(20),dp(20),dp(20),dp(20)); root.addView(empty);} return root;
    }

    // Finds the up-to-date version of an entry; albums, artists and genres with a changed subtitle still match when they share a track
    public Entry refreshed(Entry entry) { String filter="album".equals(entry.type)?"Álbumes":"artist".equals(entry.type)?"Artistas":"genre".equals(entry.type)?"Géneros":"Descargadas".equals(entry.title)?"Descargadas":"Playlists"; Set<String> ids=new HashSet<>(); for(JSONObject track:entry.tracks) ids.add(track.optString("id")); for(Entry candidate:entries(filter)) if(candidate.type.equals(entry.type)&&candidate.title.equals(entry.title)){ if("liked".equals(candidate.type)||"playlist".equals(candidate.type)||candidate.subtitle.equals(entry.subtitle)) return candidate; for(JSONObject track:candidate.tracks) if(ids.contains(track.optString("id"))) return candidate; } return new Entry(entry.title,entry.subtitle,entry.type,matching(t->ids.contains(t.optString("id")))); }
    /**
     * Builds the entries for one filter; unknown filter names produce an empty list.
     */
    private List<Entry> entries(String filter) {
        List<Entry> entries=new ArrayList<>(); boolean all="Todo".equals(filter); boolean downloads="Descargadas".equals(filter);
        if(all&&!tracks.isEmpty()&&tracks.get(0).optString("section").startsWith("infantil-")){
            List<JSONObject> audio=matching(t->"audio".equals(t.optString("kind"))); List<JSONObject> video=matching(t->"video".equals(t.optString("kind")));
            entries.add(new Entry("Música infantil",audio.size()+" canciones","playlist",audio));
            entries.add(new Entry("Videos infantiles",video.size()+" videos","playlist",video));
        }
        // Under "Descargadas" the downloaded-tracks group comes first, ahead of the liked entry
        // and the playlists.
        if(downloads){ List<JSONObject> downloaded=matching(t->actions.downloaded(t.optString("id"))); entries.add(new Entry("Descargadas",downloaded.size()+" canciones en este teléfono","playlist",downloaded)); }
        // The liked entry is always added, even when empty. The downloads filter keeps only
        // downloaded tracks there and in playlists, and drops playlists left empty. Null playlist
        // objects are skipped. A missing "ids" array gives an empty playlist. Tracks are sorted by
        // their index in "ids"; for a repeated id the last index counts.
        if(all||"Playlists".equals(filter)||downloads){ List<JSONObject> liked=matching(t->actions.liked(t.optString("id"))&&(!downloads||actions.downloaded(t.optString("id")))); entries.add(new Entry("Tus me gusta","Playlist · "+owner,"liked",liked)); if(playlists!=null){for(int i=0;i<playlists.length();i++){JSONObject p=playlists.optJSONObject(i); if(p==null) continue; Set<String> ids=new HashSet<>(); JSONArray a=p.optJSONArray("ids"); if(a!=null) for(int j=0;j<a.length();j++) ids.add(a.optString(j)); List<JSONObject> selected=matching(t->ids.contains(t.optString("id"))&&(!downloads||actions.downloaded(t.optString("id")))); Map<String,Integer> positions=new HashMap<>(); if(a!=null) for(int j=0;j<a.length();j++) positions.put(a.optString(j),j); selected.sort(Comparator.comparingInt(t->positions.get(t.optString("id")))); if(!downloads||!selected.isEmpty()) entries.add(new Entry(p.optString("name"),"Playlist · "+owner,"playlist",selected)); }}}
        // Albums are keyed by primary artist plus album name and ordered case-insensitively, so
        // equal album names by different primary artists stay separate; tracks without an album
        // are left out.
        if(all||"Álbumes".equals(filter)){ Map<String,List<JSONObject>> albums=new TreeMap<>(String.CASE_INSENSITIVE_ORDER); for(JSONObject track:tracks) if(!track.optString("album").isEmpty()) albums.computeIfAbsent(primary(track)+"\n"+track.optString("album"),k->new ArrayList<>()).add(track); for(List<JSONObject> album:albums.values()) entries.add(new Entry(first(album).optString("album"),"Álbum · "+primary(first(album)),"album",album)); }
        // Artist mode splits the artist field on commas, so a track credited to "A, B" joins both
        // groups. Genre mode uses the single genre field. Empty names are skipped, and
        // case-insensitive keys merge spellings under the first one seen.
        if("Artistas".equals(filter)||"Géneros".equals(filter)){ Map<String,List<JSONObject>> groups=new TreeMap<>(String.CASE_INSENSITIVE_ORDER); for(JSONObject track:tracks) for(String name:"Artistas".equals(filter)?track.optString("artist").split(",\\s*"):new String[]{track.optString("genre")}) if(!name.isEmpty()) groups.computeIfAbsent(name,k->new ArrayList<>()).add(track); for(Map.Entry<String,List<JSONObject>> group:groups.entrySet()) entries.add(new Entry(group.getKey(),("Artistas".equals(filter)?"Artista":"Género")+" · "+group.getValue().size()+" canciones","Artistas".equals(filter)?"artist":"genre",group.getValue())); } return entries;
    }
    /**
     * Artist rows get a 48dp corner radius on a 64dp tile, which rounds it into a circle. Liked
     * rows show a heart on a gradient, empty entries a note symbol, and others the first track's
     * cover.
     */
    private View libraryRow(Entry entry) { LinearLayout row = row(); row.setPadding(dp(4),dp(9),dp(6),dp(9)); FrameLayout art=new FrameLayout(activity); art.setBackground(background(0xFF292929,"artist".equals(entry.type)?48:4)); art.setClipToOutline(true); row.addView(art,new LinearLayout.LayoutParams(dp(64),dp(64))); if("liked".equals(entry.type)){art.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF5621DF,0xFFA7DED2}));TextView heart=text("♥",37,0xFFFFFFFF,true);heart.setGravity(Gravity.CENTER);art.addView(heart,new FrameLayout.LayoutParams(-1,-1));} else if(!entry.tracks.isEmpty()){ImageView cover=new ImageView(activity);cover.setScaleType(ImageView.ScaleType.CENTER_CROP);art.addView(cover,new FrameLayout.LayoutParams(-1,-1));actions.artwork(first(entry.tracks),cover,null);} else {TextView note=text("♫",28,0xFFB9C3BD,false);note.setGravity(Gravity.CENTER);art.addView(note,new FrameLayout.LayoutParams(-1,-1));} LinearLayout labels=column(); labels.setPadding(dp(15),0,0,0); TextView title=text(entry.title,18,0xFFFFFFFF,false); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); labels.addView(title); TextView subtitle=text(("liked".equals(entry.type)?"⌖ ":"")+entry.subtitle,13,0xFFAAAAAA,false); subtitle.setPadding(0,dp(5),0,0); subtitle.setSingleLine(true); subtitle.setEllipsize(TextUtils.TruncateAt.END); labels.addView(subtitle); row.addView(labels,new LinearLayout.LayoutParams(0,-2,1)); return row; }

    /**
     * Builds one collection's page; it must run before refresh() can update the play and mode
     * buttons, since it stores the entry and those buttons in fields.
     */
    public View collection(Entry entry) {
        // The entry stored here is what refresh() checks against the playing track.
        collection=entry; LinearLayout root=column(); root.setBackgroundColor(0xFF121212); ListView list=new ListView(activity); list.setDivider(null); list.setClipToPadding(false);
        LinearLayout header=column(); header.setPadding(dp(16),0,dp(16),dp(14)); header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xFF51312C,0xFF121212}));
        // The options dialog maps items by index: 0 saves, 1 downloads, 2 shares. Only albums pass
        // their title as the share URL argument; others pass an empty string.
        LinearLayout controls=row(); controls.addView(icon("back","Volver a Tu biblioteca",actions::library),new LinearLayout.LayoutParams(dp(44),dp(50))); controls.addView(new View(activity),new LinearLayout.LayoutParams(0,1,1)); controls.addView(icon("more","Opciones de la colección",()->new AlertDialog.Builder(activity).setTitle(entry.title).setItems(new String[]{"Guardar en una playlist","Descargar canciones","Compartir"},(d,i)->{if(i==0)actions.saveCollection(entry.title,entry.tracks);if(i==1)actions.download(entry.tracks);if(i==2)actions.share(entry.title,"album".equals(entry.type)?entry.title:"");}).show()),new LinearLayout.LayoutParams(dp(44),dp(50))); header.addView(controls);
        FrameLayout art=new FrameLayout(activity); art.setBackground(background(0xFF49344E,4)); LinearLayout.LayoutParams artParams=new LinearLayout.LayoutParams(dp(238),dp(238)); artParams.gravity=Gravity.CENTER_HORIZONTAL; artParams.bottomMargin=dp(23); header.addView(art,artParams);
        // When the cover loads, the callback replaces the header gradient's top colour with a
        // darkened average of the bitmap.
        if("liked".equals(entry.type)){art.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF5621DF,0xFFA7DED2}));TextView heart=text("♥",94,0xFFFFFFFF,true);heart.setGravity(Gravity.CENTER);art.addView(heart,new FrameLayout.LayoutParams(-1,-1));} else {ImageView image=new ImageView(activity);image.setScaleType(ImageView.ScaleType.CENTER_CROP);art.addView(image,new FrameLayout.LayoutParams(-1,-1));if(!entry.tracks.isEmpty())actions.artwork(first(entry.tracks),image,bitmap->header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{palette(bitmap),0xFF121212})));}
        // For albums the line under the title is the primary artist of the first track rather than
        // the subtitle. The count says "videos" only when the first track's kind is video, and
        // genre pages are labelled as playlists.
        TextView title=text(entry.title,28,0xFFFFFFFF,true); title.setPadding(0,dp(2),0,dp(12)); header.addView(title); header.addView(text("album".equals(entry.type)?primary(first(entry.tracks)):entry.subtitle,15,0xFFFFFFFF,true)); TextView count=text(("album".equals(entry.type)?"Álbum":"artist".equals(entry.type)?"Artista":"Playlist")+" · "+entry.tracks.size()+("video".equals(first(entry.tracks).optString("kind"))?" videos":" canciones"),14,0xFFAAAAAA,false); count.setPadding(0,dp(12),0,dp(10)); header.addView(count);
        // The play button toggles pause and resume only when the live service's current track
        // belongs to this entry and its selection matches. Otherwise it starts the entry from its
        // first track. Both buttons call refresh() so the icons change at once.
        LinearLayout buttons=row(); buttons.addView(icon("plus","Guardar colección en una playlist",()->actions.saveCollection(entry.title,entry.tracks)),new LinearLayout.LayoutParams(dp(44),dp(52))); buttons.addView(icon("download","Descargar colección",()->actions.download(entry.tracks)),new LinearLayout.LayoutParams(dp(44),dp(52))); buttons.addView(icon("share","Compartir colección",()->actions.share(entry.title,"album".equals(entry.type)?entry.title:"")),new LinearLayout.LayoutParams(dp(44),dp(52))); buttons.addView(new View(activity),new LinearLayout.LayoutParams(0,1,1)); collectionShuffle=icon("shuffle","Activar o desactivar aleatorio",()->{this.actions.mode();refresh();}); buttons.addView(collectionShuffle,new LinearLayout.LayoutParams(dp(44),dp(52))); collectionPlay=icon("play-circle","Reproducir o pausar colección",()->{PlaybackService live=PlaybackService.live; if(live!=null&&live.current!=null&&live.matchesSelection(entry.tracks)&&contains(entry.tracks,live.current.optString("id"))){if(live.playing)live.pause();else live.resume();}else if(!entry.tracks.isEmpty())this.actions.play(entry.tracks,first(entry.tracks));refresh();}); buttons.addView(collectionPlay,new LinearLayout.LayoutParams(dp(66),dp(66))); header.addView(buttons); list.addHeaderView(header,null,false);
        // Highlights the row whose id equals the live current track and prefixes a marker while it
        // plays. Tapping the labels plays the queue from that track, and the more icon opens
        // per-track options with the whole entry as queue.
        adapter=new BaseAdapter(){public int getCount(){return entry.tracks.size();} public Object getItem(int i){return entry.tracks.get(i);} public long getItemId(int i){return i;} public View getView(int i,View v,ViewGroup p){JSONObject track=entry.tracks.get(i);LinearLayout row=row();row.setPadding(dp(18),dp(12),dp(10),dp(12));LinearLayout labels=column();PlaybackService live=PlaybackService.live;boolean active=live!=null&&live.current!=null&&track.optString("id").equals(live.current.optString("id"));TextView title=text((active&&live.playing?"▥ ":"")+track.optString("title"),18,active?0xFF1ED760:0xFFFFFFFF,false);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);labels.addView(title);TextView subtitle=text((actions.downloaded(track.optString("id"))?"↓ ":"")+track.optString("artist"),14,0xFFAAAAAA,false);subtitle.setPadding(0,dp(5),0,0);subtitle.setSingleLine(true);subtitle.setEllipsize(TextUtils.TruncateAt.END);labels.addView(subtitle);row.addView(labels,new LinearLayout.LayoutParams(0,-2,1));row.addView(icon("more","Opciones de "+track.optString("title"),()->actions.options(track,entry.tracks)),new LinearLayout.LayoutParams(dp(42),dp(48)));labels.setOnClickListener(clicked->actions.play(entry.tracks,track));return row;}};
        // Item positions include the header view, so the header count is subtracted and
        // out-of-range taps are ignored.
        list.setAdapter(adapter); list.setOnItemClickListener((p,v,i,id)->{int position=i-list.getHeaderViewsCount(); if(position>=0&&position<entry.tracks.size())actions.play(entry.tracks,entry.tracks.get(position));}); root.addView(list,new LinearLayout.LayoutParams(-1,-1)); refresh(); return root;
    }
    /**
     * Compares against each track's "id" field with a linear scan; an empty id matches tracks
     * whose id is also empty.
     */
    private boolean contains(List<JSONObject> source,String id){for(JSONObject track:source)if(id.equals(track.optString("id")))return true;return false;}
    /**
     * Can run at any time: button styling is skipped until collection() has built the buttons. The
     * state string joins the live title, playing flag and shuffle flag. The list is rebuilt only
     * when that string changes, so repeated calls with unchanged playback do not redraw every row.
     */
    public void refresh(){PlaybackService live=PlaybackService.live;String state=live==null?"":live.title+live.playing+live.shuffled();if(collectionPlay!=null){boolean active=live!=null&&live.playing&&live.current!=null&&collection!=null&&live.matchesSelection(collection.tracks)&&contains(collection.tracks,live.current.optString("id"));collectionPlay.kind=active?"pause-circle":"play-circle";collectionPlay.invalidate();collectionShuffle.kind="mode"+PlaybackService.selectedPlaybackMode();collectionShuffle.setContentDescription("Modo de reproducción: "+PlaybackService.modeCode(PlaybackService.selectedPlaybackMode()));collectionShuffle.color=PlaybackService.selectedPlaybackMode()!=0?0xFF1ED760:0xFFB7B7B7;collectionShuffle.invalidate();}if(!state.equals(lastState)){lastState=state;if(adapter!=null)adapter.notifyDataSetChanged();}}
    // Average colour of a sparse pixel grid, darkened for the header gradient
    public static int palette(Bitmap bitmap){if(bitmap==null)return 0xFF42312B;long r=0,g=0,b=0,n=0;for(int x=0;x<bitmap.getWidth();x+=Math.max(1,bitmap.getWidth()/12))for(int y=0;y<bitmap.getHeight();y+=Math.max(1,bitmap.getHeight()/12)){int color=bitmap.getPixel(x,y);r+=Color.red(color);g+=Color.green(color);b+=Color.blue(color);n++;}return Color.rgb((int)(r/n*.45),(int)(g/n*.45),(int)(b/n*.45));}

    /**
     * Draws icons as strokes in a 24-unit square selected by kind; kind and color are public so
     * refresh() can restyle an existing button before invalidating it.
     */
    public static final class IconAction extends View {
        /**
         * The paint is reused across draws, and onDraw resets each property it needs before
         * drawing.
         */
        public String kind; public int color=0xFFE8E8E8; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Focusable and clickable so the view works as a button and accepts the click listener set
         * in icon().
         */
        public IconAction(Activity activity,String kind){super(activity);this.kind=kind;setFocusable(true);setClickable(true);}
        /**
         * Kinds ending in "-circle" fill the view minus 8dp, e.g. a 66dp button gives a 58dp green
         * disc; others draw 24dp. The square is centred and scaled by size × density / 24. "mode"
         * kinds draw the code for the number after "mode" and return early after restoring the
         * canvas. Circle kinds then draw their base glyph in dark strokes.
         */
        @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();float density=getResources().getDisplayMetrics().density,desiredDp=kind.endsWith("-circle")?Math.min(getWidth(),getHeight())/density-8f:24f,scale=desiredDp*density/24f;canvas.translate((getWidth()-desiredDp*density)/2f,(getHeight()-desiredDp*density)/2f);canvas.scale(scale,scale);paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.8f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);String glyph=kind;if(glyph.startsWith("mode")){paint.setStyle(Paint.Style.FILL);paint.setTextSize(11f);paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));paint.setTextAlign(Paint.Align.CENTER);canvas.drawText(PlaybackService.modeCode(Integer.parseInt(glyph.substring(4))),12f,16f,paint);canvas.restore();return;}if(glyph.endsWith("-circle")){paint.setColor(0xFF1ED760);paint.setStyle(Paint.Style.FILL);canvas.drawCircle(12f,12f,12f,paint);paint.setColor(0xFF101510);paint.setStyle(Paint.Style.STROKE);glyph=glyph.replace("-circle","");}
        // The plus glyph draws its outer ring only without the "-circle" suffix, "previous" is
        // "next" mirrored across the square's width, and any unknown kind falls back to a note
        // character.
        if("search".equals(glyph)){canvas.drawCircle(10,10,7,paint);canvas.drawLine(15,15,21,21,paint);}else if("home".equals(glyph)){Path house=new Path();house.moveTo(3,10);house.lineTo(12,3);house.lineTo(21,10);house.lineTo(21,21);house.lineTo(15,21);house.lineTo(15,14);house.lineTo(9,14);house.lineTo(9,21);house.lineTo(3,21);house.close();canvas.drawPath(house,paint);}else if("library".equals(glyph)){canvas.drawLine(4,3,4,21,paint);canvas.drawLine(10,3,10,21,paint);canvas.drawLine(16,4,21,20,paint);}else if("play".equals(glyph)){paint.setStyle(Paint.Style.FILL);Path triangle=new Path();triangle.moveTo(9,6);triangle.lineTo(18,12);triangle.lineTo(9,18);triangle.close();canvas.drawPath(triangle,paint);}else if("pause".equals(glyph)){paint.setStrokeWidth(3.4f);canvas.drawLine(8,6,8,18,paint);canvas.drawLine(16,6,16,18,paint);}else if("plus".equals(glyph)){if(!kind.endsWith("-circle"))canvas.drawCircle(12,12,9,paint);canvas.drawLine(7,12,17,12,paint);canvas.drawLine(12,7,12,17,paint);}else if("check".equals(glyph)){canvas.drawCircle(12,12,9,paint);Path mark=new Path();mark.moveTo(7,12);mark.lineTo(10,15);mark.lineTo(17,8);canvas.drawPath(mark,paint);}else if("down".equals(glyph)){canvas.drawLine(5,9,12,16,paint);canvas.drawLine(12,16,19,9,paint);}else if("back".equals(glyph)){canvas.drawLine(20,12,4,12,paint);canvas.drawLine(4,12,11,5,paint);canvas.drawLine(4,12,11,19,paint);}else if("more".equals(glyph)){paint.setStyle(Paint.Style.FILL);for(int y:new int[]{5,12,19})canvas.drawCircle(12,y,1.5f,paint);}else if("download".equals(glyph)){canvas.drawCircle(12,12,9,paint);canvas.drawLine(12,5,12,17,paint);canvas.drawLine(7,12,12,17,paint);canvas.drawLine(12,17,17,12,paint);}else if("share".equals(glyph)){float[][] nodes={{5,12},{18,5},{18,19}};for(float[] p:nodes)canvas.drawCircle(p[0],p[1],2.5f,paint);canvas.drawLine(7,11,15.5f,6,paint);canvas.drawLine(7,13,15.5f,18,paint);}else if("shuffle".equals(glyph)){Path top=new Path();top.moveTo(3,5);top.lineTo(7,5);top.lineTo(17,19);top.lineTo(21,19);canvas.drawPath(top,paint);Path bottom=new Path();bottom.moveTo(3,19);bottom.lineTo(7,19);bottom.lineTo(17,5);bottom.lineTo(21,5);canvas.drawPath(bottom,paint);canvas.drawLine(18,2,21,5,paint);canvas.drawLine(21,5,18,8,paint);canvas.drawLine(18,16,21,19,paint);canvas.drawLine(21,19,18,22,paint);}else if("repeat".equals(glyph)){canvas.drawRoundRect(3,5,21,19,5,5,paint);canvas.drawLine(15,2,19,5,paint);canvas.drawLine(19,5,15,8,paint);}else if("next".equals(glyph)||"previous".equals(glyph)){boolean reversed="previous".equals(glyph);if(reversed){canvas.translate(24,0);canvas.scale(-1,1);}paint.setStyle(Paint.Style.FILL);Path triangle=new Path();triangle.moveTo(5,5);triangle.lineTo(17,12);triangle.lineTo(5,19);triangle.close();canvas.drawPath(triangle,paint);canvas.drawRect(18,5,21,19,paint);} else {paint.setTextSize(18f);paint.setStyle(Paint.Style.FILL);canvas.drawText("♫",4,19,paint);}canvas.restore();}
    }
}
