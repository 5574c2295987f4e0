package com.galsania.clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeClient {
  private final Activity activity;
  private OfflineMusic offline;
  private boolean offlineMode;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newFixedThreadPool(3);
  private final ExecutorService images = Executors.newSingleThreadExecutor();
  private volatile boolean closed;
  private volatile int screenVersion;
  private JSONArray musicData;
  private String route = "home";
  private String module = "musica";
  private String movieKind = "Todos";
  private String libraryKind = "Vigentes";
  private String query = "";
  private String artist = "";
  private String cartClaim = "";
  private JSONArray orders = new JSONArray();
  private final LinkedHashSet<String> cart = new LinkedHashSet<>();
  private JSONObject musicState = new JSONObject();
  private JSONArray seriesTitles = new JSONArray();
  private JSONObject commerce = new JSONObject();
  private String libraryModule = "Películas";
  private TextView status;
  private JSONObject receiptOrder;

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
      r.addView(button("Quitar", false, () -> { cart.remove(code); cartClaim = ""; route("cart"); }));
      add(p, r, 14);
    }
    int plain = 0, monthlyMovies = 0;
    boolean monthlyPlan = false;
    for (String code : cart) if (monthly(movie(code))) monthlyMovies++; else plain++;
    monthlyPlan = monthlyMovies > 0;
    // Each movie not on the monthly plan costs 1000, and any number of monthly movies adds one
    // flat 7000 between them. For example, 3 plain and 2 monthly give 3000 + 7000 = 10000 COP.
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
      // Captures the screen version, a copy of the cart and the stored claim before leaving the
      // main thread, so later cart edits do not change this request and results for a screen the
      // user has left are dropped.
      int version = screenVersion; JSONArray items = new JSONArray(new ArrayList<>(cart)); String saved = cartClaim;
      worker.execute(() -> {
        try {
          // A claim saved by an earlier attempt is reused, so a retry after the linking step fails
          // does not create a second order for the same cart.
          String claim = saved.isEmpty()
              ? NativeApi.json("https://tienda.example/api/pedidos", NativeApi.object("codes", items)).getString("claim")
              : saved;
          // The claim is stored as soon as it exists, before linking, so that a failure in the
          // next call still leaves it available for the retry.
          main.post(() -> { if (version == screenVersion) cartClaim = claim; });
          JSONObject sale = NativeApi.customer("pedido/vincular", NativeApi.object("claim", claim));
          main.post(() -> {
            if (version != screenVersion) return;
            // The cart and claim are cleared only after linking succeeds. The confirmation runs
            // before the route change.
            cart.clear(); cartClaim = ""; orderConfirmation(sale); route("account"); refresh();
          });
        } catch (Exception e) { main.post(() -> { if (version == screenVersion) { status.setText(error(e)); confirm.setEnabled(true); } }); }
      });
    });
  }

  private void purchase(JSONObject sale, JSONArray films, boolean music) {
    PurchaseDialog.show(activity, films, sale, music,
        commerce == null ? null : commerce.optJSONArray("musicPlans"),
        musicState.optBoolean("active"), (body, started, finished) -> worker.execute(() -> {
          try {
            String url = NativeApi.customer("compras/crear", body).getString("url");
            // The payment URL is opened only when its host is exactly checkout.wompi.co. Any other
            // or missing host is reported through the same error path as a failed request.
            if (!"checkout.wompi.co".equals(android.net.Uri.parse(url).getHost()))
              throw new Exception("No se pudo abrir la compra.");
            main.post(() -> {
              // Nothing is started or cleared once the client is closed.
              if (closed) return;
              started.run(); external(url); cart.clear(); cartClaim = ""; refresh();
            });
          } catch (Exception e) { main.post(() -> { if (!closed) finished.accept(error(e)); }); }
        }));
  }

  private void commerceCart() {
    LinearLayout p = scrollPage();
    heading(p, "Tu próxima selección", cart.size() + " películas");
    for (String code : new ArrayList<>(cart)) {
      LinearLayout r = row();
      r.addView(text(movie(code).optString("title"), 15, -1), new LinearLayout.LayoutParams(0, -2, 1));
      r.addView(button("Quitar", false, () -> { cart.remove(code); route("cart"); }));
      add(p, r, 12);
    }
    // The per-film price drops when the cart holds more than 10 films. For example, 10 films at
    // 1500 cost 15000, and 11 films at 1300 cost 14300.
    int price = cart.size() > 10 ? 1300 : 1500;
    add(p, title("Total: $" + (cart.size() * price) + " COP", 22), 16);
    add(p, text("Puedes añadir Música y pagar todo en una sola compra.", 14, -4665409), 16);
    // A purchase built from the cart has no sale, so a null sale is passed.
    Button button = button("Comprar", true, () -> purchase(null, new JSONArray(new ArrayList<>(cart)), false));
    button.setEnabled(!cart.isEmpty());
    add(p, button, 12);
  }

  /**
   * In commerce mode the sale becomes a purchase: the item code "MUSICA" turns on music and every
   * other code is treated as a film. Otherwise a transfer dialog with the QR is shown.
   */
  private void orderConfirmation(JSONObject sale) {
    if (commerceEnabled()) {
      JSONArray films = new JSONArray(); boolean includesMusic = false;
      JSONArray items = sale.optJSONArray("items");
      if (items != null) for (int i = 0; i < items.length(); i++) {
        String item = items.optJSONObject(i).optString("code");
        if ("MUSICA".equals(item)) includesMusic = true; else films.put(item);
      }
      purchase(sale, films, includesMusic); return;
    }
    LinearLayout p = column(); p.setPadding(dp(20), dp(12), dp(20), dp(20));
    add(p, title("Pague aquí", 24), 10);
    // Colombian grouping, so 10000 is shown as "10.000".
    add(p, text("Total a transferir: $" + String.format(new Locale("es", "CO"), "%,d", sale.optLong("price")) + " COP", 19, -7148111), 10);
    add(p, text((sale.optInt("filmCount") > 0 ? sale.optInt("filmCount") + " películas" : "Plan mensual") + " · Pedido " + sale.optString("code"), 14, -3941686), 10);
    ImageView img = new ImageView(activity); img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    img.setContentDescription("QR de pago Nequi Negocios"); p.addView(img, new LinearLayout.LayoutParams(-1, dp(300)));
    images.execute(() -> {
      try {
        // The QR download is capped at 4 MiB. On failure the image stays empty and only a toast is
        // shown.
        byte[] qr = NativeApi.bytes("https://tienda.example/pagos/qr-nequi.png", null, 4 * 1024 * 1024);
        Bitmap bmp = BitmapFactory.decodeByteArray(qr, 0, qr.length);
        main.post(() -> { if (!closed) img.setImageBitmap(bmp); });
      } catch (Exception ignore) { main.post(() -> { if (!closed) toast("Abre el QR en tamaño completo para verlo."); }); }
    });
    add(p, button("Ver o guardar QR", false, () -> external("https://tienda.example/pagos/qr-nequi.png")), 12);
    add(p, text("Escanea con tu banco. Después adjunta el comprobante en WhatsApp. El acceso queda pendiente hasta que se verifique y autorice el pago.", 14, -4928067), 12);
    ScrollView sv = new ScrollView(activity); sv.addView(p);
    LinearLayout root = column();
    // The scroll area is the smaller of 400dp and 55% of the screen height. For example, on a 2000
    // px tall screen at density 3 that is min(1200, 1100) = 1100 px.
    int max = Math.min(dp(400), activity.getResources().getDisplayMetrics().heightPixels * 55 / 100);
    root.addView(sv, new LinearLayout.LayoutParams(-1, max));
    LinearLayout actions = row(); actions.setPadding(dp(12), dp(12), dp(12), dp(12)); actions.setBackgroundColor(-15192029);
    // A one-slot array lets the button actions reach the dialog, which is only created after the
    // buttons.
    AlertDialog[] ref = new AlertDialog[1];
    Button receipt = button("Seleccionar comprobante", true, () -> { ref[0].dismiss(); chooseReceipt(sale); });
    receipt.setTextSize(12); actions.addView(receipt, new LinearLayout.LayoutParams(0, dp(60), 1));
    Button skip = button("Continuar sin comprobante", false, () -> { ref[0].dismiss(); external(sale.optString("whatsapp")); });
    skip.setTextSize(12); LinearLayout.LayoutParams skipLayout = new LinearLayout.LayoutParams(0, dp(60), 1);
    skipLayout.leftMargin = dp(8); actions.addView(skip, skipLayout); root.addView(actions);
    ref[0] = new AlertDialog.Builder(activity).setTitle("Pedido " + sale.optString("code")).setView(root).create();
    // The width is set after show(), because the window is only set up by then. It fills the
    // screen width and wraps its height.
    ref[0].show(); if (ref[0].getWindow() != null) ref[0].getWindow().setLayout(-1, -2);
    refresh();
  }

  private void chooseReceipt(JSONObject sale) {
    // The sale is kept until the picker result returns. Request code 43 must match the code the
    // activity uses to route results to receiptResult.
    receiptOrder = sale;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("image/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try { activity.startActivityForResult(intent, 43); }
    catch (Exception ignore) { receiptOrder = null; toast("No se pudo abrir la galería. Puedes adjuntar la foto dentro de WhatsApp."); }
  }

  public void receiptResult(int code, Intent intent) {
    // The pending sale is cleared first, so each result is handled at most once, including a
    // cancelled one.
    JSONObject sale = receiptOrder; receiptOrder = null;
    if (code != Activity.RESULT_OK || intent == null || intent.getData() == null || sale == null) return;
    Uri uri = intent.getData(); String mime;
    try { mime = activity.getContentResolver().getType(uri); }
    catch (Exception e) { toast("No se pudo acceder a la imagen seleccionada."); return; }
    // Only content URIs whose resolved type is an image are accepted.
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
        // The sample size doubles until the longer side fits within 1024 px. For example, 4000 px
        // gives 4000 → 2000 → 1000, so the sample is 4. If the bounds cannot be read, the size is
        // negative and the sample stays 1.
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

  private void shareReceipt(JSONObject sale, Uri uri, String mime) {
    Intent share = new Intent(Intent.ACTION_SEND); share.setType(mime);
    share.putExtra(Intent.EXTRA_STREAM, uri);
    // The prefilled message is the "text" query parameter of the sale's WhatsApp link.
    share.putExtra(Intent.EXTRA_TEXT, android.net.Uri.parse(sale.optString("whatsapp")).getQueryParameter("text"));
    // The read grant covers URIs in the intent's data and ClipData, so the stream URI is also
    // placed in ClipData.
    share.setClipData(ClipData.newRawUri("Comprobante", uri));
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The order is WhatsApp first, then WhatsApp Business, then a general chooser.
    share.setPackage("com.whatsapp");
    try { activity.startActivity(share); return; } catch (ActivityNotFoundException ignore) {}
    share.setPackage("com.whatsapp.w4b");
    try { activity.startActivity(share); return; } catch (ActivityNotFoundException ignore) {}
    share.setPackage(null); activity.startActivity(Intent.createChooser(share, "Compartir comprobante"));
  }

  private void external(String target) {
    // Only links that SiteRules.isExternal accepts are opened.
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
   * Uses approved orders only and skips music, series and "S<digits>" codes. For each code it
   * keeps the item with the latest expiry and merges in series titles by the same rule.
   * current=true keeps expiries strictly in the future, so a missing expiry (0) counts as expired.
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

  private void library() {
    // Music and Infantil leave the library for the music home without changing libraryModule.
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
      // A rental is shown when being a series title agrees with libraryModule being "Series".
      if (series == "Series".equals(libraryModule)) shown.add(rental);
    }
    add(p, button("Alquilar películas", false, () -> { movieKind = "Películas"; route("movies"); }), 12);
    if (shown.isEmpty()) add(p, text("No tienes películas listas para reproducir en esta sección.", 15, -5191753), 14);
    LinearLayout row = null;
    for (int i = 0; i < shown.size(); i++) {
      JSONObject rental = shown.get(i);
      // Cards go two per row, and a new row starts at each even index.
      if (i % 2 == 0) { row = row(); row.setGravity(Gravity.TOP); add(p, row, 12); }
      LinearLayout card = column(); card.setPadding(dp(7), dp(7), dp(7), dp(10));
      card.setBackground(background(-15260388, -13283266, 14));
      LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(0, -2, 1);
      cardLayout.setMargins(dp(4), 0, dp(4), 0); row.addView(card, cardLayout);
      ImageView cover = new ImageView(activity); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
      cover.setBackground(background(-14399694, 0, 12)); cover.setClipToOutline(true);
      cover.setContentDescription(rental.optString("title"));
      card.addView(cover, new LinearLayout.LayoutParams(-1, dp(230)));
      JSONObject media = NativeApi.object("id", rental.optString("code"));
      try { media.put("poster", rental.optString("poster")); } catch (Exception ignore) {}
      loadCover(media, cover, false);
      TextView name = title(rental.optString("title"), 14); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
      add(card, name, 8);
      if (!"Vigentes".equals(libraryKind)) add(card, text("Venció el " + date(rental.optLong("expires")), 11, -5913167), 6);
      Button play = button("▶ Reproducir", true, () -> playMovie(rental));
      play.setEnabled("Vigentes".equals(libraryKind)); add(card, play, 6);
      cover.setOnClickListener(v -> { if ("Vigentes".equals(libraryKind)) playMovie(rental); });
      // When the count is odd, a weighted spacer keeps the last lone card at half width. For
      // example, with 3 rentals the second row holds one card and a spacer.
      if (i == shown.size() - 1 && i % 2 == 0) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    }
    if ("Películas".equals(libraryModule) && "Vigentes".equals(libraryKind)) pendingMovieOrders(p);
    add(p, button("Actualizar mis alquileres", false, this::refresh), 18);
    reloadMovies(false);
  }

  private String date(long millis) { return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
      DateFormat.SHORT, new Locale("es", "CO")).format(new Date(millis)); }

  private void playMovie(JSONObject rental) {
    // Access is granted before the video list is requested.
    task(() -> { NativeApi.grant(rental.getString("code"), false);
      return NativeApi.media("reproducciones/" + rental.getString("code"), null).getJSONArray("videos"); },
      videos -> seriesFiles(rental.optString("title"), videos));
  }

  /**
   * Returns false unless on the "music" route with music loaded and an audio song. The selected
   * artist must match exactly. With none selected, a typed query of at least 2 characters must be
   * contained in an artist name.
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
    List<JSONObject> selectedSongs = new ArrayList<>(), rest = new ArrayList<>();
    for (int i = 0; i < musicData.length(); i++) {
      JSONObject item = musicData.optJSONObject(i);
      if (item == null || !"musica".equals(item.optString("section")) || !"audio".equals(item.optString("kind"))) continue;
      // In offline mode only songs available offline join the queue.
      if (offlineMode && !offline.available(item.optString("id"))) continue;
      boolean artistMatch = false;
      for (String name : item.optString("artist").split(",\\s*")) if (match.equals(AppRules.normal(name))) { artistMatch = true; break; }
      (artistMatch ? selectedSongs : rest).add(item);
    }
    if (selectedSongs.isEmpty()) return false;
    // The queue is the tapped song, then the artist's other songs, then up to 200 shuffled
    // unrelated songs. start marks where the unrelated part begins. For example, a tapped song
    // plus 4 more by the artist gives start 5.
    List<JSONObject> list = new ArrayList<>(); list.add(song);
    for (JSONObject item : selectedSongs) if (!song.optString("id").equals(item.optString("id"))) list.add(item);
    int start = list.size(); Collections.shuffle(rest); list.addAll(rest.subList(0, Math.min(200, rest.size())));
    PlaybackService.playArtistSearch(activity, list, start); return true;
  }

  private void playMusic(JSONObject item) { playMusic(item, false); }

}
