package com.galsania.clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeClient {
    private final Activity activity;
    /**
     * Background requests and the logout revoke share this fixed pool of three threads.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    private OfflineMusic offline;
    private TextView status;
    private TvScanner scanner;
    private LinearLayout mini;
    private TextView miniTitle;
    private TextView miniSubtitle;
    private Button miniToggle;
    private Button miniShuffle;
    private Button miniRepeat;
    private ProgressBar miniProgress;
    private ImageView miniArt;
    private MusicLibraryView.IconAction miniSave;
    private String miniArtwork = "";
    private MusicLibraryView musicScreen;

    private boolean offlineMode;
    private String route = "home";
    private String name = "";
    private String musicMode = "Todo";
    private String selectedPlaylist = "";
    private JSONArray orders = new JSONArray();
    private JSONArray playlists = new JSONArray();
    private final Set<String> favorites = new HashSet<>();
    private JSONObject musicState = new JSONObject();
    private final List<JSONObject> visible = new ArrayList<>();

    private String musicLibraryFilter = "Todo";

    private void playMusic(JSONObject song, boolean offerPreview) {
        // The offline check runs before the plan check, so offline users see a connection message
        // rather than the plan dialog.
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
                    // videoIndex is taken before add, so it is the chosen video's position among
                    // videos only. For visible [audio, videoA, audio, videoB] with song videoB,
                    // videoIndex is 1. It stays 0 if the song is not in visible.
                    if (item.optString("id").equals(song.optString("id"))) videoIndex = videos.size();
                    videos.add(item);
                }
            }
            // With no videos in visible, the queue is just the chosen video, and videoIndex is
            // already 0.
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
        // The audio queue is every visible item in its shown order, so the queue includes any
        // videos still in the list. Playback starts at the song's id rather than at the head.
        List<JSONObject> queue = new ArrayList<>(visible);
        if (offlineMode) {
            queue.removeIf(item -> !offline.available(item.optString("id")));
        }
        // Offline, the song itself passed the availability check above, so falling back to it
        // alone always leaves a playable queue.
        if (queue.isEmpty()) queue.add(song);
        PlaybackService.playScoped(activity, queue, song.optString("id"), offerPreview);
        updateMini();
    }

    private void seriesFiles(String title, JSONArray episodes) {
        if (episodes.length() == 0) {
            toast("Todavía no hay capítulos disponibles.");
            return;
        }
        // LinkedHashMap keeps groups in the order their first episode appears. Episodes with an
        // empty or missing group go under "Episodios".
        LinkedHashMap<String, JSONArray> grouped = new LinkedHashMap<>();
        for (int index = 0; index < episodes.length(); index++) {
            JSONObject item = episodes.optJSONObject(index);
            if (item == null) continue;
            String group = item.optString("group", "");
            if (group.isEmpty()) group = "Episodios";
            if (!grouped.containsKey(group)) grouped.put(group, new JSONArray());
            grouped.get(group).put(item);
        }
        // A single episode with no group opens straight into the player. This counts raw entries,
        // so a lone null entry leaves grouped empty and falls through.
        if (episodes.length() == 1 && grouped.containsKey("Episodios")) {
            openVideo(title, episodes);
            return;
        }
        List<String> groupNames = new ArrayList<>(grouped.keySet());
        // With only one group the season chooser is skipped.
        if (groupNames.size() == 1) {
            seriesEpisodes(title, groupNames.get(0), grouped.get(groupNames.get(0)), episodes);
            return;
        }
        String[] names = new String[groupNames.size()];
        for (int index = 0; index < names.length; index++) {
            // Labels read like "Episodios · 3 capítulos", in the same order as groupNames, so
            // "which" maps straight back to a group.
            names[index] = groupNames.get(index) + " · " + grouped.get(groupNames.get(index)).length() + " capítulos";
        }
        new AlertDialog.Builder(activity).setTitle(title)
            .setItems(names, (dialog, which) -> seriesEpisodes(title, groupNames.get(which), grouped.get(groupNames.get(which)), episodes))
            .setNegativeButton("Cerrar", null).show();
    }

    private void seriesEpisodes(String title, String groupName, JSONArray input, JSONArray all) {
        List<JSONObject> episodes = new ArrayList<>();
        for (int index = 0; index < input.length(); index++) {
            if (input.optJSONObject(index) != null) episodes.add(input.optJSONObject(index));
        }
        // Episodes without episodeNumber count as 0 and sort first. Collections.sort is stable, so
        // ties keep the server's order.
        Collections.sort(episodes, (left, right) -> Integer.compare(left.optInt("episodeNumber"), right.optInt("episodeNumber")));
        LinearLayout page = column();
        page.setPadding(dp(12), dp(12), dp(12), dp(18));
        add(page, text(groupName + " · " + episodes.size() + " capítulos", 14, 0xff8fe7ad), 14);
        LinearLayout horizontal = null;
        // Episodes are laid out two per row
        for (int index = 0; index < episodes.size(); index++) {
            JSONObject episode = episodes.get(index);
            if (index % 2 == 0) {
                horizontal = row();
                horizontal.setGravity(Gravity.TOP);
                add(page, horizontal, 10);
            }
            LinearLayout card = column();
            card.setPadding(dp(12), dp(14), dp(12), dp(14));
            card.setBackground(background(0xff1b3023, 0xff3b6248, 15));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(4), 0, dp(4), 0);
            horizontal.addView(card, params);
            // Prefixes "T<season> · " only for a positive seasonNumber. The fallback label is the
            // 1-based position in the sorted list; for example index 2 gives "Capítulo 3".
            String number = (episode.optInt("seasonNumber") > 0 ? "T" + episode.optInt("seasonNumber") + " · " : "") + episode.optString("episodeLabel", "Capítulo " + (index + 1));
                add(card, text(number, 12, 0xff91ecae), 10);
            TextView captionText = title(episode.optString("episodeTitle", episode.optString("title")), 15);
            captionText.setMaxLines(4); captionText.setEllipsize(TextUtils.TruncateAt.END); captionText.setLineSpacing(dp(3), 1.05f);
            add(card, captionText, 12);
            final int selected = index;
            // Playing an episode queues it and every later one in sorted order. Starting at the
            // third of five episodes gives a playlist of three.
            Runnable listen = () -> { JSONArray playlist = new JSONArray(); for (int item = selected; item < episodes.size(); item++) playlist.put(episodes.get(item)); openVideo(title + " · " + groupName, playlist); }; add(card, button("▶ Reproducir", true, listen), 0); card.setOnClickListener(ignored -> listen.run());
            // Fill the empty half of an odd last row
            if (index == episodes.size() - 1 && index % 2 == 0) horizontal.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        }
        ScrollView scrollView = new ScrollView(activity); scrollView.addView(page);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scrollView)
            .setNeutralButton("Temporadas", (ignored, which) -> seriesFiles(title, all))
            .setNegativeButton("Cerrar", null).create(); dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void openVideo(String title, JSONArray playlist) {
        try { NativeVideoActivity.launch(activity, title, playlist); } catch (Exception error) { toast("No se pudo preparar la lista. Intenta nuevamente."); }
    }

    private void favorite(JSONObject song) {
        if (offlineMode) {
            toast("Conéctate para cambiar Tus me gusta.");
            return;
        }
        String musicId = song.optString("id");
        JSONObject body = NativeApi.object("id", musicId);
        try {
            // The request asks for the opposite of the current local state: saved if not yet a
            // favourite, unsaved if it is.
            body.put("saved", !favorites.contains(musicId));
        } catch (Exception ignored) {
        }
        task(() -> NativeApi.customer("musica/favoritos", body), value -> {
            // The server's id list replaces the local set entirely, so local and server favourites
            // match after each toggle.
            favorites.clear();
            JSONArray safeIds = value.optJSONArray("ids");
            for (int index = 0; index < safeIds.length(); index++) {
                favorites.add(safeIds.optString(index));
            }
            saveMusicLibrary();
            filter();
            // Only audio items are downloaded, and only when the song ended up saved after the
            // server reply.
            if (favorites.contains(musicId) && "audio".equals(song.optString("kind"))) {
                downloadFavorite(song);
            }
        });
    }

    private void saveMusicLibrary() {
        try {
            // Favourites are stored from a HashSet, so their saved order is not meaningful.
            // Storage failures are ignored and the in-memory state is kept.
            offline.saveLibrary(new JSONArray(new ArrayList<>(favorites)), playlists);
        } catch (Exception ignored) {
        }
    }

    private void restoreMusicLibrary() {
        JSONObject saved = offline.library();
        favorites.clear();
        JSONArray ids = saved.optJSONArray("favorites");
        if (ids != null) for (int index = 0; index < ids.length(); index++) favorites.add(ids.optString(index));
        // A missing key leaves an empty playlist array, so later code can index it without a null
        // check.
        playlists = saved.optJSONArray("playlists");
        if (playlists == null) playlists = new JSONArray();
    }

    private void showPlaylists() {
        // Online, the first entry creates a new playlist
        int create = offlineMode ? 0 : 1;
        // Online, labels are shifted by one for the create entry. With two playlists there are
        // three labels, and which=2 selects playlists[1].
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

    private void choosePlaylist() {
        // Offline uses the cached lists restored from local storage instead of fetching them.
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
                    // When creating from "add to list", the flow returns to addToPlaylist. That
                    // refetches the lists and shows the new one for selection.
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

    private void addToPlaylist(JSONObject item) {
        if (offlineMode) {
            toast("Conéctate para editar tus playlists.");
            return;
        }
        // The lists are fetched fresh each time, so the chooser's indices match the list used for
        // the request. Index 0 is the new-list entry, so playlists are at which - 1.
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
                            playlists = updated.optJSONArray("lists"); saveMusicLibrary(); syncSavedDownloads(); toast("Añadida a tu playlist · descargando");
                        });
                })
                .show();
        });
    }

    private void pendingMovieOrders(LinearLayout page) {
        add(page, title("Pendientes de pago", 22), 26);
        add(page, text("Aquí quedan tus pedidos hasta que se confirme el pago y se autoricen. Si ya enviaste el comprobante, espera la aprobación.", 13, 0xffa9c5b2), 10);
        boolean hasMedia = false;
        for (int index = 0; index < orders.length(); index++) {
            JSONObject order = orders.optJSONObject(index);
            // Only orders whose status is exactly "Pendiente" are shown. Orders whose items have
            // no 1–8 digit code are skipped entirely.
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
            for (String savedTitle : titles) add(card, text(savedTitle, 15, 0xffe7e8d3), 6);
            // Uses es-CO grouping, for example a price of 25000 shows as "$25.000 COP". A missing
            // price shows as 0.
            add(card, text("Total del pedido: $" + String.format(new Locale("es", "CO"), "%,d", order.optLong("price")) + " COP", 14, 0xffe4d790), 10);
            add(card, button("Ver QR y enviar comprobante", false, () -> orderConfirmation(order)), 8);
            add(page, card, 12);
        }
        // The empty message is shown only when no pending order had a listed item.
        if (!hasMedia) add(page, text("No tienes películas pendientes de pago.", 14, 0xffa9c5b2), 8);
    }

    private void account() {
        LinearLayout page = scrollPage();
        heading(page, name, "Tu cuenta de música");
        planCard(page);
        // Courtesy detail updates and password changes need the server, so they are offered only
        // online.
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

    private void logout() {
        // The session cookie is read before the cookies below are expired, so the background
        // revoke can still present it to the server.
        String sessionCookie = CookieManager.getInstance().getCookie("https://pedidos.lumenmedia.example");
        PlaybackService.stop(activity);
        offline.forget();
        // Max-Age=0 with an empty value expires each cookie at once. The three cookies cover both
        // hosts used for orders and media.
        CookieManager.getInstance().setCookie("https://pedidos.lumenmedia.example", "alpha_session=; Secure; HttpOnly; Path=/; Max-Age=0");
        CookieManager.getInstance().setCookie("https://media.lumenmedia.example", "alpha_music=; Secure; HttpOnly; Path=/; Max-Age=0");
        CookieManager.getInstance().setCookie("https://media.lumenmedia.example", "alpha_playback=; Secure; HttpOnly; Path=/; Max-Age=0");
        showAuth(false);
        // Revoke the old session on the server in the background
        if (sessionCookie != null) worker.execute(() -> { try { NativeApi.revoke(sessionCookie); } catch (Exception ignored) { } });
    }

    private void tv() {
        LinearLayout page = scrollPage();
        heading(page, "Tu pantalla grande te espera", "Abre lumenmedia.example/tv en el televisor. Escanea su QR y confirma el mismo código aquí.");
        add(page, button("Escanear QR del televisor", true, () -> scan(page)), 18);
        EditText codeInput = field(page, "O pega el enlace del QR", 17);
        add(page, button("Confirmar enlace", false, () -> confirmTv(codeInput.getText().toString())), 18);
        status = text("La cámara solo se activa cuando eliges escanear.", 14, 0xffb0c8b8);
        page.addView(status);
    }

    private void scan(LinearLayout page) {
        if (scanner != null) {
            // The old preview is detached before a new scanner is created. A view that still has a
            // parent cannot be added to the page again.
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
        // Inserts the preview after the page's first two children, or at the end if there are
        // fewer. Example: with six children it goes at index 2.
        int camera = Math.min(2, page.getChildCount());
        page.addView(scanner.preview, camera, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(310)));
        scanner.start();
    }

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

    public void cameraPermission() {
        // Restarts the existing scanner once camera permission arrives. Does nothing if scanning
        // was never requested.
        if (scanner != null) scanner.start();
    }

    private void updateMini() {
        syncFavoriteCache();
        MusicLibraryView library = musicScreen;
        // The library screen is refreshed even when the mini player view does not exist.
        if (library != null) library.refresh();
        if (mini == null) return;
        PlaybackService service = PlaybackService.live;
        // The mini player is hidden when no playback service is live or nothing is loaded.
        mini.setVisibility(service == null || service.title.isEmpty() ? View.GONE : View.VISIBLE);
        if (service == null) return;
        miniTitle.setText(service.title);
        miniSubtitle.setText(service.message.isEmpty() ? service.artist : service.message);
        miniToggle.setText(service.playing ? "Ⅱ" : "▶");
        if (miniProgress != null) {
            // The max is clamped to at least 1, so an unknown duration of 0 still gives a valid
            // bar.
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
                // miniArtwork holds the id of the song whose cover was last requested, not an
                // image URL. It is set before loading so repeated refreshes for the same song do
                // not reload.
                miniArtwork = songId;
                miniArt.setImageDrawable(null);
                mini.setBackground(background(0xff252525, 0, 9));
                loadCover(service.current, miniArt, true, bitmap -> {
                    // The artwork loads asynchronously, so this check drops a bitmap that arrives
                    // after the mini player has moved on to another song; otherwise an older cover
                    // could overwrite the current one.
                    if (mini != null && songId.equals(miniArtwork)) mini.setBackground(new ArtworkBackground(bitmap, dp(9), true));
                });
            }
        }
        if (miniShuffle != null) {
            miniShuffle.setTextColor(service.shuffled() ? 0xff1ed760 : 0xffd3eadd);
            miniShuffle.setContentDescription(service.shuffled() ? "Desactivar aleatorio" : "Activar aleatorio");
        }
        if (miniRepeat != null) {
            // repeatMode() is used as an index into these labels, so it must be 0, 1 or 2. 0 means
            // off, 1 means the list, and 2 means the current song.
            String[] labels = new String[] { "no", "lista", "canción" };
            miniRepeat.setText(service.repeatMode() == 2 ? "↻1" : "↻");
            miniRepeat.setTextColor(service.repeatMode() == 0 ? 0xffd3eadd : 0xff1ed760);
            miniRepeat.setContentDescription("Repetir: " + labels[service.repeatMode()]);
        }
    }
}
