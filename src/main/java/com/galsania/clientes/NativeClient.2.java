package com.galsania.clientes;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds every screen in code inside root. Network calls run on the worker pool and their results
 * are posted back through main. Those callbacks check closed before they touch the UI.
 */
public final class NativeClient {

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Up to three requests run in parallel, so their callbacks can arrive on the main thread in
     * any order.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    private final Activity activity;
    private final LinearLayout root;
    private LinearLayout body;
    private Button cartButton;
    private String route = "home";
    private boolean signed;
    private String name = "";
    private String module = "musica";
    private String musicMode = "Todo";
    private String movieKind = "Todos";
    private String libraryKind = "Vigentes";
    private String query = "";
    private String genre = "", artist = "", album = "";
    private JSONArray movieData;
    private final LinkedHashSet<String> cart = new LinkedHashSet<>();
    private JSONObject musicState = new JSONObject();
    private JSONObject seriesState = new JSONObject();
    private JSONArray seriesTitles = new JSONArray();
    private String musicLibraryFilter = "Todo";
    private MusicLibraryView.Entry musicCollection;
    private boolean musicSearchActive;
    private String libraryModule = "Películas";
    private OfflineMusic offline;
    private boolean offlineMode;
    /**
     * This flag is read in callbacks posted from worker tasks. Any screen update that arrives
     * after it is set is skipped.
     */
    private volatile boolean closed;

    private void accountForm(boolean create) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout f = column(); f.setPadding(dp(22), dp(12), dp(22), dp(12));
        scroll.addView(f);
        // In change mode this field holds the current password, not a name. It is sent as
        // currentPassword.
        EditText name = field(f, create ? "Nombre completo" : "Contraseña actual",
                create ? InputType.TYPE_CLASS_TEXT : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
        EditText email = create ? field(f, "Correo electrónico", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) : null;
        EditText phone = create ? field(f, "Celular", InputType.TYPE_CLASS_PHONE) : null;
        EditText p1 = field(f, "Nueva contraseña", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText p2 = field(f, "Confirma la contraseña", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextView status = text("Mínimo 5 caracteres, con letras y números.", 14, 0xFFF3CD83); add(f, status, 8);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(create ? "Crear cuenta" : "Cambiar contraseña").setView(scroll)
                .setNegativeButton("Cancelar", null).setPositiveButton(create ? "Crear cuenta" : "Guardar", null)
                .create();
        // The click handler is attached after show and replaces the builder's one. This keeps a
        // failed validation or a failed request from closing the dialog. getButton returns null
        // before the dialog is shown.
        dialog.setOnShowListener(i -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> {
                String password = p1.getText().toString();
                // The password must be 5 to 128 ASCII letters and digits, with at least one of
                // each. It must also equal the confirmation. For example, "abc12" passes, while
                // "abcde" and "abc1!" fail.
                if (!password.matches("(?=.*[A-Za-z])(?=.*[0-9])[A-Za-z0-9]{5,128}") || !password.equals(p2.getText().toString())) {
                    status.setText("Escribe y confirma una contraseña válida de 5 a 128 caracteres."); return;
                }
                String nameValue = name.getText().toString();
                // email and phone are null in change mode, so they are only read when create is
                // true.
                String emailValue = create ? email.getText().toString().trim() : ""; String phoneValue = create ? phone.getText().toString().trim() : "";
                // Locks every way out of the dialog while the request runs, which prevents double
                // submits. The error path undoes all three.
                save.setEnabled(false); dialog.setCancelable(false); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                worker.execute(() -> {
                    try {
                        NativeApi.customer(create ? "registro" : "cuenta/cambiar-clave", create
                                ? new JSONObject().put("name", nameValue).put("email", emailValue).put("phone", phoneValue).put("password", password)
                                : new JSONObject().put("currentPassword", nameValue).put("newPassword", password));
                        main.post(() -> {
                            // Dismisses even after close so the window is not left open, then
                            // stops before any further UI work.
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

    private void updateCourtesyDetails() {
        // The form is built only after the current account data loads, so the fields start
        // prefilled.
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
                    String val1 = username.getText().toString(), val2 = name.getText().toString(),
                            val3 = email.getText().toString(), val4 = phone.getText().toString(), pass = password.getText().toString();
                    // Only Guard is disabled; Cancelar still works during the request. Because of
                    // that, the error path checks isShowing before writing status.
                    save.setEnabled(false);
                    worker.execute(() -> {
                        try {
                            JSONObject result = NativeApi.customer("cuenta/datos", new JSONObject().put("username", val1)
                                    .put("name", val2).put("email", val3).put("phone", val4).put("currentPassword", pass));
                            // Keeps the cached name when the response has none. The account screen
                            // is rebuilt only when it is the one on display.
                            main.post(() -> { if (!closed) { dialog.dismiss(); this.name = result.optString("name", this.name); toast("Datos actualizados."); if ("account".equals(route)) route("account"); } });
                        } catch (Exception e) { main.post(() -> { if (dialog.isShowing()) { status.setText(error(e)); save.setEnabled(true); } }); }
                    });
                });
            });
            dialog.show();
        });
    }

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
                // Whitespace-only input counts as empty because of the trim.
                if (value.isEmpty()) { status.setText("Escribe tu correo registrado."); return; }
                send.setEnabled(false); status.setText("Solicitando enlace…");
                worker.execute(() -> {
                    try {
                        JSONObject result = NativeApi.customer("clave/solicitar", NativeApi.object("email", value));
                        // Guard is re-enabled on success too, so the user can request the link
                        // again.
                        main.post(() -> { if (dialog.isShowing()) { send.setEnabled(true); status.setText(result.optString("message")); } });
                    } catch (Exception e) { main.post(() -> { if (dialog.isShowing()) { send.setEnabled(true); status.setText(error(e)); } }); }
                });
            });
        });
        dialog.show();
    }

    public void route(String value) {
        // Every route requires a session; without one the auth screen is shown instead.
        if (!signed) { showAuth(false); return; }
        String desired = value;
        // Every navigation resets the active module to music.
        module = "musica";
        // Home, movies, library, cart and TV all open the music home.
        if ("home".equals(value) || "movies".equals(value) || "library".equals(value) || "cart".equals(value) || "tv".equals(value))
            desired = "music-home";
        // Downloads opens the music route with the downloaded-only filter.
        if ("downloads".equals(desired)) { musicMode = "Descargadas"; desired = "music"; }
        // Opening the music home or library clears collection and search state. That lets a later
        // "music" route fall back to the library.
        if ("music-library".equals(desired) || "music-home".equals(desired)) { musicCollection = null; musicSearchActive = false; }
        // This runs before route is assigned, so when offline the current screen stays as it was.
        if (offlineMode && !desired.startsWith("music") && !"home".equals(desired)) { toast("Se necesita conexión al servidor para abrir esta sección."); return; }
        route = desired;
        root.setBackgroundColor(desired.startsWith("music") ? 0xFF121212 : 0xFF0D120F);
        // Search text and music filters do not carry over from one screen to the next.
        query = ""; genre = ""; artist = ""; album = ""; clearScreen();
        LinearLayout header = row(); header.setPadding(dp(18), dp(12), dp(18), dp(10));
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
        // cartButton is rebuilt on every navigation. Its count reflects the cart size at build
        // time.
        cartButton = button("Carrito · " + cart.size(), false, () -> route("cart")); cartButton.setTextSize(11);
        cartButton.setContentDescription("Carrito de pedidos");
        header.addView(cartButton, new LinearLayout.LayoutParams(dp(88), dp(42)));
        // Music and account screens draw their own headers, so this shared header is left out for
        // them.
        if (!route.startsWith("music") && !"account".equals(route)) root.addView(header);
        // Weight 1 with zero height makes body fill the space between the header and the bottom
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
        // The mini player is added on every screen. Music screens use their own navigation and
        // return before the account bar.
        buildMusicMini();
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

    public void openNotificationMovie() {
        if (!signed) return;
        String movieId = activity.getIntent().getStringExtra("movie_id");
        // Only ids of 1 to 8 digits are accepted; anything else is ignored.
        if (movieId == null || !movieId.matches("[0-9]{1,8}")) return;
        // The extra is removed before the fetch, so a later call does not open the same movie
        // again.
        activity.getIntent().removeExtra("movie_id");
        task(NativeApi::movies, movies -> {
            movieData = movies;
            JSONObject movie = movie(movieId);
            // Details open only when the returned object has an id.
            if (movie.has("id")) movieDetails(movie);
        });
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
        // Offline playback is offered only with an active music plan and at least one downloaded
        // track.
        if (offlineMode && musicState.optBoolean("active") && offline.tracks().length() > 0)
            add(page, button("Escuchar mis descargas", true, () -> {
                musicCollection = null; musicSearchActive = false; musicLibraryFilter = "Descargadas"; module = "musica";
                route("music-library");
            }), 16);

        dashboardCard(page, "Mis películas alquiladas", "Tus películas listas para ver y tus pedidos pendientes.",
                "play", 0xFF214D35, 0xFF17271E, () -> { libraryModule = "Películas"; libraryKind = "Vigentes"; route("library"); });
        if (musicState.optBoolean("active"))
            dashboardCard(page, "Mi música", days(musicState.optLong("expires")) + " días restantes · Artistas, álbumes y Tus me gusta",
                    "music", 0xFF234538, 0xFF182720, () -> { module = "musica"; route("music-home"); });

        TextView nextStory = title("Tu próxima historia", 21); nextStory.setPadding(0, dp(16), 0, dp(12));
        page.addView(nextStory);
        dashboardCard(page, "Alquilar películas", "Explora el catálogo y añade tus favoritas al carrito.",
                "search", 0xFF28352E, 0xFF1B231E, () -> { movieKind = "Películas"; route("movies"); });
        TextView planNote = text("Gestiona tu plan de Música desde Cuenta.", 13, 0xFF9EB2A5);
        planNote.setPadding(dp(2), dp(6), dp(2), dp(4)); page.addView(planNote);

        // Logout appears here only when offline. The confirmation warns that signing back in needs
        // a connection.
        if (offlineMode) add(page, button("Cerrar sesión", false, () -> new AlertDialog.Builder(activity).setMessage("¿Cerrar tu sesión? Para volver a entrar necesitarás conexión al servidor.").setNegativeButton("Cancelar", null).setPositiveButton("Cerrar sesión", (d, w) -> logout()).show()), 14);
    }

    /**
     * The icon is made non-clickable so taps fall through to the card. Heading and detail are
     * joined for accessibility.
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
        TextView heading2 = title(heading, 21); heading2.setMaxLines(2); labels.addView(heading2);
        TextView body1 = text(detail, 13, 0xFFBBCEC1); body1.setPadding(0, dp(7), 0, 0); labels.addView(body1);
        card.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(text("›", 28, 0xFFB3EAC4));
        card.setContentDescription(heading + ". " + detail);
        card.setOnClickListener(v -> action.run());
        add(parent, card, 12);
    }

    private void applySeries(JSONObject state) {
        seriesState = new JSONObject(); seriesTitles = new JSONArray();
        offline.rememberSeries(seriesState);
    }

    private void enterSeries() { libraryModule = "Series"; libraryKind = "Vigentes"; route("library"); }

    private void seriesCard(LinearLayout parent) {
        LinearLayout card = column(); card.setPadding(dp(18), dp(16), dp(18), dp(16));
        card.setBackground(background(0xFF17271C, 0xFF345B40, 18));
        add(card, title("Series", 21), 8);
        boolean active = seriesState.optBoolean("active");
        JSONObject pending = seriesState.optJSONObject("pending");
        add(card, text(active ? days(seriesState.optLong("expires")) + " días restantes · Plan conjunto"
                : "Todas las series y anime · $7.000 COP / mes", 14, 0xFFACD7BA), 12);
        // Label order: active plan, then pending order code, then purchase. Without an active
        // plan, requestSeries shows any pending order rather than creating a new one.
        add(card, button(active ? "Entrar a Series" : pending != null
                ? "Pedido " + pending.optString("code") + " pendiente" : "Adquirir Series · $7.000",
                true, () -> { if (active) enterSeries(); else requestSeries(); }), 0);
        // Plan management is shown only on the account screen and only while the plan is active.
        if (active && "account".equals(route))
            add(card, button("Gestionar plan", false, this::requestSeries), 8);
        add(parent, card, 18);
    }

    private void requestSeries() {
        JSONObject pending = seriesState.optJSONObject("pending");
        // An existing pending order is shown again instead of placing a second one.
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
        // Access is read once, when the dialog is built. It is not read again when the button is
        // pressed.
        boolean active = seriesState.optBoolean("active");
        new AlertDialog.Builder(activity).setTitle(show.optString("title")).setView(scroll)
                .setNegativeButton("Cerrar", null)
                .setPositiveButton(active ? "Ver temporadas y capítulos" : "Adquirir plan", (d, w) -> {
                    if (!active) { requestSeries(); return; }
                    try {
                        // Copying through toString lets "code" be added without altering the show
                        // object passed in. Parse errors are reported in a toast.
                        JSONObject playable = new JSONObject(show.toString());
                        playable.put("code", show.optString("id"));
                        playMovie(playable);
                    } catch (Exception e) { toast(error(e)); }
                })
                .show();
    }

}
