/*
 * Stand-in for the store's backend (customer API and shop orders), not the real service: accounts,
 * sessions, music grants, favourites, listens, recommendations, playlists and unpaid orders, all in
 * memory. Nothing here is ever paid by itself; only Backend.approveOrder (a test's Java call) is.
 */
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Backend.Call;
import backend.Backend.Failure;
import backend.Backend.Reply;

final class Customers {
    static final long DAY = 86_400_000L, LEASE = 7 * DAY, PASS = 6 * 3_600_000L;
    static final int PRICE = 9900;
    static final String SESSION = "alpha_session", GRANT = "alpha_music", PLAYBACK = "alpha_playback";
    private static final String PASSWORD = "(?=.*[A-Za-z])(?=.*[0-9])[A-Za-z0-9]{5,128}", EMAIL = "[^@\\s]{1,64}@[^@\\s]+\\.[^@\\s]{2,}";
    private static final int[][] PLANS = {{1, 9900}, {6, 8900}, {12, 7900}};
    private static final Set<String> SIGNED = new HashSet<>(Arrays.asList("perfil", "historial", "musica/estado",
            "cuenta/datos", "cuenta/cambiar-clave", "musica/autorizar", "musica/favoritos", "musica/escuchado",
            "musica/recientes", "musica/recomendaciones", "musica/listas", "musica/pedido", "compras/crear", "pedido/vincular"));
    static final JSONArray MOVIES = movies(
            "1001|El Último Faro|Drama|Una guardiana de faro recibe cartas de un barco que nadie ha visto.",
            "1002|Cazadores de Nubes|Aventura|Dos hermanos persiguen una tormenta por los Andes en un globo remendado.",
            "1003|Risas en Familia|Comedia|Una boda, tres abuelas y un pastel que nadie quiere cortar.",
            "1004|El Código Sur|Suspenso|Una programadora descubre un mensaje escondido en el sistema del metro.",
            "1005|La Casa del Río|Terror|Cada noche la casa amanece un poco más cerca del agua.",
            "1006|Estrellas de Barrio|Animación|Un perro callejero organiza el mejor concierto de la cuadra.");

    private final Media media;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Pass> grants = new HashMap<>(), plays = new HashMap<>();
    private final Map<String, List<String>> claims = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();

    Customers(Media media) {
        this.media = media;
        reset();
    }

    private static final class Account {
        final String key;
        String username, password, name, email, phone;
        boolean courtesy, commerce;
        long expires;
        final Set<String> favorites = new LinkedHashSet<>();
        final List<String> listens = new ArrayList<>();
        final List<JSONObject> lists = new ArrayList<>();

        Account(String username, String password, String name, String email, String phone) {
            key = Backend.sha256(username);
            this.username = username;
            this.password = password;
            this.name = name;
            this.email = email;
            this.phone = phone;
        }

        boolean active() { return expires > System.currentTimeMillis(); }
    }

    /** A music grant (id null) or a track's playback pass, bound to the session it came from. */
    private static final class Pass {
        final String session;
        final long until = System.currentTimeMillis() + PASS;

        Pass(String session) { this.session = session; }
    }

    private static final class Order {
        final int id;
        final String code;
        final Account owner;
        final JSONArray items = new JSONArray();
        String status = "Pendiente", intent, url, claim;
        long price, created = System.currentTimeMillis(), approved;
        int musicDays, filmDays;
        Order linked;

        Order(int id, String prefix, Account owner) {
            this.id = id;
            this.code = String.format(Locale.ROOT, "%s%05d", prefix, id);
            this.owner = owner;
        }

        int films() {
            int films = 0;
            for (int i = 0; i < items.length(); i++) if (!"MUSICA".equals(items.optJSONObject(i).optString("code"))) films++;
            return films;
        }

        JSONObject json() throws Exception {
            String text = "Hola, envío el comprobante del pedido " + code + " por $"
                    + String.format(Locale.forLanguageTag("es-CO"), "%,d", price) + " COP.";
            JSONObject out = new JSONObject().put("id", id).put("code", code).put("status", status).put("price", price)
                    .put("filmCount", films()).put("items", new JSONArray(items.toString())).put("created", created)
                    .put("whatsapp", "https://wa.me/573001234567?text=" + URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20"));
            if (approved > 0) out.put("approved", approved);
            if (url != null) out.put("url", url);
            return out;
        }
    }

    private static JSONArray movies(String... rows) {
        JSONArray out = new JSONArray();
        try {
            for (String row : rows) {
                String[] f = row.split("\\|");
                out.put(new JSONObject().put("id", f[0]).put("title", f[1]).put("genre", f[2]).put("synopsis", f[3])
                        .put("poster", "/caratulas/peliculas/" + f[0] + ".jpg").put("type", "movie"));
            }
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
        return out;
    }

    private static JSONObject movie(String code) {
        for (int i = 0; i < MOVIES.length(); i++) if (MOVIES.optJSONObject(i).optString("id").equals(code)) return MOVIES.optJSONObject(i);
        return null;
    }

    // ---- the test's calls ----

    synchronized void reset() {
        accounts.clear();
        sessions.clear();
        grants.clear();
        plays.clear();
        claims.clear();
        orders.clear();
        accounts.add(new Account("ana", "clave123", "Ana Ruiz", "ana@correo.example", "+57 300 111 2233"));
        Account courtesy = new Account("cortesia", "clave123", "Carla Cortés", "cortesia@correo.example", "+57 300 444 5566");
        courtesy.courtesy = true;
        courtesy.expires = System.currentTimeMillis() + 365 * DAY;
        accounts.add(courtesy);
        Account commerce = new Account("comercio", "clave123", "Mario Gómez", "comercio@correo.example", "+57 300 777 8899");
        commerce.commerce = true;
        accounts.add(commerce);
    }

    private Account named(String username) {
        for (Account a : accounts) if (a.username.equalsIgnoreCase(username)) return a;
        throw new IllegalArgumentException("No account " + username);
    }

    synchronized void approve(String username) {
        Account a = named(username);
        Order chosen = null;
        for (Order o : orders) if (o.owner == a && "Pendiente".equals(o.status) && o.musicDays > 0) chosen = o;
        if (chosen == null) for (Order o : orders) if (o.owner == a && "Pendiente".equals(o.status) && o.intent != null) chosen = o;
        if (chosen == null) throw new IllegalStateException(username + " has no pending music order or checkout purchase");
        long now = System.currentTimeMillis();
        for (Order o = chosen; o != null; o = o.linked) {
            o.status = "Aprobado";
            o.approved = now;
        }
        a.expires = Math.max(now, a.expires) + chosen.musicDays * DAY;
        try {
            for (int i = 0; i < chosen.items.length(); i++)
                if (!"MUSICA".equals(chosen.items.getJSONObject(i).getString("code")))
                    chosen.items.getJSONObject(i).put("expires", now + chosen.filmDays * DAY);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    synchronized void revoke(String username) {
        Account a = named(username);
        sessions.values().removeIf(owner -> owner == a);
    }

    synchronized String password(String username) { return named(username).password; }

    synchronized int sessions(String username) {
        Account a = named(username);
        return (int) sessions.values().stream().filter(owner -> owner == a).count();
    }

    synchronized List<String> listens(String username) { return new ArrayList<>(named(username).listens); }

    // ---- the customer API ----

    synchronized Reply call(Call c, String endpoint) throws Exception {
        JSONObject body = c.is("POST") ? c.json() : new JSONObject();
        switch (endpoint) {
            case "entrar": c.method("POST"); return signIn(body);
            case "registro": c.method("POST"); return register(body);
            case "salir":
                c.method("POST");
                sessions.remove(c.cookies.getOrDefault(SESSION, ""));
                return ok();
            case "clave/solicitar":
                c.method("POST");
                if (body.optString("email").trim().isEmpty()) throw bad("Escribe tu correo registrado.");
                return Reply.json(new JSONObject().put("message",
                        "Si el correo está registrado, te enviamos tu usuario y un enlace para crear una nueva contraseña."));
            default:
                break;
        }
        if (!SIGNED.contains(endpoint)) throw new Failure(404, "NOT_FOUND", "No encontramos lo que buscas.");
        String session = c.cookies.getOrDefault(SESSION, "");
        Account a = sessions.get(session);
        if (a == null) throw new Failure(401, "SESSION_INVALID", "Tu sesión terminó. Inicia sesión de nuevo.");
        switch (endpoint) {
            case "perfil": c.method("GET"); return Reply.json(profile(a));
            case "historial": {
                c.method("GET");
                JSONArray list = new JSONArray();
                for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).owner == a) list.put(orders.get(i).json());
                return Reply.json(new JSONObject().put("profile", profile(a)).put("orders", list));
            }
            case "musica/estado": c.method("GET"); return Reply.json(state(a, session));
            case "cuenta/datos": return details(c, body, a);
            case "cuenta/cambiar-clave": {
                c.method("POST");
                if (!a.password.equals(body.optString("currentPassword"))) throw wrongPassword();
                a.password = validPassword(body.optString("newPassword"));
                sessions.entrySet().removeIf(e -> e.getValue() == a && !e.getKey().equals(session));
                return ok();
            }
            case "musica/autorizar": {
                c.method("POST");
                track(body.optString("id"));
                if (!a.active()) throw inactive();
                String grant = Backend.random(true, 24);
                grants.values().removeIf(p -> p.until < System.currentTimeMillis());
                grants.put(grant, new Pass(session));
                return Reply.json(new JSONObject().put("grant", grant).put("expires", grants.get(grant).until));
            }
            case "musica/favoritos": {
                if (c.is("POST")) {
                    String id = track(body.optString("id")).getString("id");
                    if (body.optBoolean("saved", true)) a.favorites.add(id); else a.favorites.remove(id);
                } else c.method("GET");
                return Reply.json(new JSONObject().put("ids", new JSONArray(a.favorites)));
            }
            case "musica/escuchado":
                c.method("POST");
                a.listens.add(track(body.optString("id")).getString("id"));
                if (a.listens.size() > 500) a.listens.remove(0);
                return ok();
            case "musica/recientes": {
                c.method("GET");
                JSONArray items = new JSONArray();
                for (String id : recent(a, 30)) {
                    JSONObject t = media.track(id);
                    if (t != null) items.put(t);
                }
                return Reply.json(new JSONObject().put("items", items));
            }
            case "musica/recomendaciones": c.method("GET"); return Reply.json(new JSONObject().put("items", recommend(a, c.param("modulo"))));
            case "musica/listas": return lists(c, body, a);
            case "musica/pedido": {
                c.method("POST");
                for (Order o : orders) if (o.owner == a && o.intent == null && o.musicDays > 0 && "Pendiente".equals(o.status)) return Reply.json(o.json());
                Order o = new Order(orders.size() + 1, "M", a);
                o.items.put(new JSONObject().put("code", "MUSICA").put("title", "Música · 30 días").put("price", PRICE));
                o.price = PRICE;
                o.musicDays = 30;
                orders.add(o);
                return Reply.json(o.json());
            }
            case "compras/crear": c.method("POST"); return checkout(body, a);
            case "pedido/vincular": c.method("POST"); return link(body, a);
            default: throw new Failure(404, "NOT_FOUND", "No encontramos lo que buscas.");
        }
    }

    private static Reply ok() throws Exception { return Reply.json(new JSONObject().put("ok", true)); }

    private static Failure bad(String message) { return new Failure(400, "BAD_REQUEST", message); }

    private static Failure wrongPassword() { return new Failure(403, "WRONG_PASSWORD", "La contraseña actual no es correcta."); }

    private static Failure inactive() { return new Failure(403, "PLAN_INACTIVE", "Activa tu plan para escuchar música."); }

    private static String validPassword(String value) {
        if (!value.matches(PASSWORD)) throw new Failure(400, "PASSWORD_INVALID",
                "La contraseña debe tener de 5 a 128 letras y números, con al menos una letra y un número.");
        return value;
    }

    private JSONObject track(String id) throws Exception {
        JSONObject track = id.matches("[a-f0-9]{20}") ? media.track(id) : null;
        if (track == null) throw new Failure(404, "TRACK_NOT_FOUND", "No encontramos esa canción.");
        return track;
    }

    private Reply signIn(JSONObject body) throws Exception {
        String user = body.optString("username").trim(), password = body.optString("password");
        if (user.isEmpty() || password.isEmpty()) throw bad("Completa tu usuario y contraseña.");
        for (Account a : accounts)
            if ((a.username.equalsIgnoreCase(user) || a.email.equalsIgnoreCase(user)) && a.password.equals(password)) return session(a);
        throw new Failure(401, "LOGIN_FAILED", "Usuario o contraseña incorrectos.");
    }

    private Reply session(Account a) throws Exception {
        String token = Backend.random(false, 32);
        sessions.put(token, a);
        return Reply.json(new JSONObject().put("ok", true).put("username", a.username).put("name", a.name)).cookie(SESSION, token);
    }

    private Reply register(JSONObject body) throws Exception {
        String name = body.optString("name").trim(), email = body.optString("email").trim(), phone = body.optString("phone").trim();
        checkPerson(name, email, phone, null);
        Account a = new Account(username(email.substring(0, email.indexOf('@')), name), validPassword(body.optString("password")),
                name, email, phone);
        accounts.add(a);
        return session(a);
    }

    /** Validates a person's data; other is the account being edited (its own email stays allowed). */
    private void checkPerson(String name, String email, String phone, Account other) {
        if (name.length() < 2 || name.length() > 80) throw bad("Escribe tu nombre completo.");
        if (email.length() > 120 || !email.matches(EMAIL)) throw bad("Escribe un correo electrónico válido.");
        if (!phone.matches("\\+?[0-9 ()-]{7,20}")) throw bad("Escribe un número de celular válido.");
        for (Account a : accounts)
            if (a != other && a.email.equalsIgnoreCase(email)) throw new Failure(409, "EMAIL_TAKEN", "Ya existe una cuenta con ese correo.");
    }

    /** A free username from the email's local part, else from the name. */
    private String username(String local, String name) {
        String base = clean(local);
        if (base.isEmpty()) base = clean(name);
        if (base.isEmpty()) base = "cliente";
        String candidate = base;
        for (int n = 2; taken(candidate, null); n++) candidate = base + n;
        return candidate;
    }

    private static String clean(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        plain = plain.replaceAll("[^a-z0-9._]", "");
        return plain.substring(0, Math.min(24, plain.length()));
    }

    private boolean taken(String username, Account other) {
        for (Account a : accounts)
            if (a != other && (a.username.equalsIgnoreCase(username) || a.key.equals(Backend.sha256(username)))) return true;
        return false;
    }

    private static JSONObject profile(Account a) throws Exception {
        return new JSONObject().put("username", a.username).put("name", a.name).put("email", a.email).put("phone", a.phone)
                .put("courtesyAccount", a.courtesy);
    }

    private JSONObject state(Account a, String session) throws Exception {
        JSONObject out = new JSONObject().put("active", a.active()).put("price", PRICE).put("courtesyAccount", a.courtesy);
        if (a.active()) out.put("expires", a.expires);
        Order pending = null;
        for (Order o : orders) if (o.owner == a && o.musicDays > 0 && "Pendiente".equals(o.status)) pending = o;
        if (pending != null) out.put("pending", pending.json());
        JSONObject commerce = new JSONObject().put("enabled", a.commerce);
        if (a.commerce) {
            JSONArray plans = new JSONArray();
            for (int[] plan : PLANS) plans.put(new JSONObject().put("months", plan[0]).put("monthly", plan[1]));
            commerce.put("musicPlans", plans);
        }
        out.put("commerce", commerce);
        return out.put("offline", new JSONObject().put("account", a.key).put("session", Backend.sha256(session))
                .put("serverTime", System.currentTimeMillis()).put("lease", LEASE));
    }

    private Reply details(Call c, JSONObject body, Account a) throws Exception {
        if (!a.courtesy) throw new Failure(403, "COURTESY_ONLY", "Solo las cuentas de cortesía pueden actualizar sus datos.");
        if (c.is("POST")) {
            if (!a.password.equals(body.optString("currentPassword"))) throw wrongPassword();
            String username = body.optString("username").trim().toLowerCase(Locale.ROOT), name = body.optString("name").trim(),
                    email = body.optString("email").trim(), phone = body.optString("phone").trim();
            if (!username.matches("[a-z0-9._]{3,32}")) throw bad("El usuario debe tener de 3 a 32 letras, números, puntos o guiones bajos.");
            if (taken(username, a)) throw new Failure(409, "USERNAME_TAKEN", "Ese usuario ya está en uso.");
            checkPerson(name, email, phone, a);
            a.username = username;
            a.name = name;
            a.email = email;
            a.phone = phone;
            return Reply.json(profile(a).put("ok", true));
        }
        c.method("GET");
        return Reply.json(profile(a));
    }

    /** Distinct ids of the latest listens, newest first. */
    private static List<String> recent(Account a, int limit) {
        Set<String> out = new LinkedHashSet<>();
        for (int i = a.listens.size() - 1; i >= 0 && out.size() < limit; i--) out.add(a.listens.get(i));
        return new ArrayList<>(out);
    }

    /**
     * Audio tracks of the module's section not heard lately, ranked by the artists (2 points each)
     * and genre (1 point) they share with the favourites and the listens; ties keep catalogue order.
     */
    private JSONArray recommend(Account a, String module) throws Exception {
        if (module.isEmpty()) module = "musica";
        if (!module.equals("musica") && !module.equals("infantil")) throw bad("Módulo inválido.");
        Set<String> heard = new HashSet<>(recent(a, 10)), artists = new HashSet<>(), genres = new HashSet<>();
        List<String> seeds = new ArrayList<>(a.favorites);
        seeds.addAll(recent(a, 30));
        for (String id : seeds) {
            JSONObject t = media.track(id);
            if (t == null) continue;
            artists.addAll(Arrays.asList(t.optString("artist").split(",\\s*")));
            genres.add(t.optString("genre"));
        }
        List<JSONObject> picks = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        JSONArray all = media.tracks();
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            String section = t.optString("section");
            boolean inModule = module.equals("infantil") ? section.startsWith("infantil-") : section.equals(module);
            if (!inModule || !"audio".equals(t.optString("kind")) || heard.contains(t.optString("id"))) continue;
            int score = genres.contains(t.optString("genre")) ? 1 : 0;
            for (String artist : t.optString("artist").split(",\\s*")) if (artists.contains(artist)) score += 2;
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) at++;
            picks.add(at, t);
            scores.add(at, score);
        }
        return new JSONArray(picks.subList(0, Math.min(12, picks.size())));
    }

    private Reply lists(Call c, JSONObject body, Account a) throws Exception {
        if (c.is("POST")) {
            String action = body.optString("action");
            if ("create".equals(action)) {
                String name = body.optString("name").trim();
                if (name.isEmpty() || name.length() > 80) throw bad("Escribe un nombre de 1 a 80 caracteres para la playlist.");
                if (a.lists.size() >= 50) throw bad("Ya tienes 50 playlists.");
                JSONObject list = new JSONObject().put("id", Backend.random(false, 8)).put("name", name).put("ids", new JSONArray());
                addTracks(list, body.optJSONArray("ids"));
                a.lists.add(list);
            } else if ("add".equals(action)) {
                JSONObject target = null;
                for (JSONObject list : a.lists)
                    if (list.getString("id").equals(body.optString("id")) || target == null && list.getString("name").equals(body.optString("name"))) target = list;
                if (target == null) throw new Failure(404, "LIST_NOT_FOUND", "No encontramos esa playlist.");
                if (body.optJSONArray("ids") == null) throw bad("Elige las canciones para la playlist.");
                addTracks(target, body.optJSONArray("ids"));
            } else throw bad("Acción de playlist inválida.");
        } else c.method("GET");
        JSONArray out = new JSONArray();
        for (JSONObject list : a.lists) out.put(new JSONObject(list.toString()));
        return Reply.json(new JSONObject().put("lists", out));
    }

    private void addTracks(JSONObject list, JSONArray ids) throws Exception {
        if (ids == null) return;
        for (int i = 0; i < ids.length(); i++) track(ids.optString(i));
        JSONArray kept = list.getJSONArray("ids");
        Set<String> have = new HashSet<>();
        for (int i = 0; i < kept.length(); i++) have.add(kept.getString(i));
        for (int i = 0; i < ids.length(); i++) if (have.add(ids.getString(i))) kept.put(ids.getString(i));
    }

    /** Film items for the given codes: known movie ids, 1 to 30, no repeats. */
    private static JSONArray films(JSONArray codes, boolean required) throws Exception {
        JSONArray out = new JSONArray();
        int n = codes == null ? 0 : codes.length();
        if (n > 30 || required && n == 0) throw bad("Elige de 1 a 30 películas.");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < n; i++) {
            String code = codes.optString(i);
            JSONObject movie = movie(code);
            if (movie == null) throw new Failure(404, "MOVIE_NOT_FOUND", "No encontramos la película #" + code + ".");
            if (!seen.add(code)) throw bad("La película #" + code + " está repetida.");
            out.put(new JSONObject().put("code", code).put("title", movie.getString("title")).put("poster", movie.getString("poster")));
        }
        return out;
    }

    /** Shop host: POST /api/pedidos {codes} → {claim} for the customer API to link. */
    synchronized Reply claim(Call c) throws Exception {
        JSONArray films = films(c.json().optJSONArray("codes"), true);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < films.length(); i++) codes.add(films.getJSONObject(i).getString("code"));
        String claim = Backend.random(false, 24);
        claims.put(claim, codes);
        return Reply.json(new JSONObject().put("claim", claim));
    }

    private Reply link(JSONObject body, Account a) throws Exception {
        String claim = body.optString("claim");
        List<String> codes = claims.get(claim);
        if (codes == null) throw new Failure(404, "CLAIM_NOT_FOUND", "No encontramos ese pedido.");
        for (Order o : orders)
            if (claim.equals(o.claim)) {
                if (o.owner != a) throw new Failure(409, "CLAIM_TAKEN", "Ese pedido ya está vinculado a otra cuenta.");
                return Reply.json(o.json());
            }
        Order o = new Order(orders.size() + 1, "P", a);
        JSONArray films = films(new JSONArray(codes), true);
        for (int i = 0; i < films.length(); i++) o.items.put(films.get(i));
        o.claim = claim;
        o.price = 1000L * codes.size();
        o.filmDays = 5;
        orders.add(o);
        return Reply.json(o.json());
    }

    /** compras/crear: a pending purchase and its checkout link; the same intent gives the same purchase. */
    private Reply checkout(JSONObject body, Account a) throws Exception {
        if (!a.commerce) throw new Failure(403, "COMMERCE_DISABLED", "Las compras en línea no están habilitadas para tu cuenta.");
        String intent = body.optString("intent");
        if (!intent.matches("[A-Za-z0-9-]{8,64}")) throw bad("Falta el identificador de la compra.");
        for (Order o : orders)
            if (o.owner == a && intent.equals(o.intent)) return Reply.json(new JSONObject().put("url", o.url).put("code", o.code));
        JSONArray films = films(body.optJSONArray("codes"), false);
        int months = body.optInt("musicMonths", -1), pack = body.optInt("packageMonths", 1), monthly = 0;
        for (int[] plan : PLANS) if (plan[0] == pack) monthly = plan[1];
        if (monthly == 0 || months < 0 || months > 1200 || months % pack != 0) throw bad("Revisa la cantidad de meses.");
        if (months == 0 && films.length() == 0) throw bad("Tu compra está vacía.");
        Order linked = null;
        if (body.has("orderId")) {
            for (Order o : orders) if (o.owner == a && o.id == body.optInt("orderId")) linked = o;
            if (linked == null) throw new Failure(404, "ORDER_NOT_FOUND", "No encontramos ese pedido.");
        }
        int n = films.length();
        Order o = new Order(orders.size() + 1, "C", a);
        for (int i = 0; i < n; i++) o.items.put(films.get(i));
        if (months > 0) o.items.put(new JSONObject().put("code", "MUSICA").put("title", "Música · " + months + (months == 1 ? " mes" : " meses")));
        o.price = (long) n * (n > 10 ? 1300 : 1500) + (long) months * monthly;
        o.musicDays = 30 * months;
        o.filmDays = n >= 30 ? 30 : n >= 20 ? 18 : n > 10 ? 15 : 5;
        o.intent = intent;
        o.linked = linked;
        o.url = "https://checkout.wompi.co/l/" + Backend.random(false, 8);
        orders.add(o);
        return Reply.json(new JSONObject().put("url", o.url).put("code", o.code));
    }

    // ---- the media host's checks ----

    /** POST /api/musica/preparar/<id>: a live music grant gives that track's playback cookie. */
    synchronized Reply prepare(Call c, String id) throws Exception {
        Pass grant = grants.get(c.cookies.getOrDefault(GRANT, ""));
        long now = System.currentTimeMillis();
        if (grant == null || grant.until < now || !sessions.containsKey(grant.session))
            throw new Failure(401, "GRANT_EXPIRED", "Tu autorización para escuchar venció.");
        track(id);
        if (!sessions.get(grant.session).active()) throw inactive();
        plays.values().removeIf(p -> p.until < now || !sessions.containsKey(p.session));
        String token = Backend.random(true, 24);
        plays.put(token, new Pass(grant.session));
        return ok().cookie(PLAYBACK, token);
    }

    /**
     * The track behind GET /api/musica/archivo/<id> while the playback cookie, issued by the last
     * prepare, is live for an active session; the next track can so be buffered ahead.
     */
    synchronized JSONObject playable(Call c, String id) throws Exception {
        Pass pass = plays.get(c.cookies.getOrDefault(PLAYBACK, ""));
        if (pass == null || pass.until < System.currentTimeMillis() || !sessions.containsKey(pass.session))
            throw new Failure(401, "PLAYBACK_EXPIRED", "La reproducción venció. Vuelve a intentarlo.");
        if (!sessions.get(pass.session).active()) throw inactive();
        return track(id);
    }
}
