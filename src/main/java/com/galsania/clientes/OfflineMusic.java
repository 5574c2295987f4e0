/*
 * Keeps offline music in the app's files/offline directory: a JSON state read once per instance
 * and rewritten through a temp file after each change, a lazily made AES-256 key, and one
 * encrypted .bin per track. renew() stores the plan and the clock references; authorized(),
 * needsVerification() and maintain() pass those references, with the elapsed-realtime clock, the
 * wall clock and the boot count, to OfflinePolicy. download() stores a fetched track encrypted for
 * its account and id, and open() decrypts it on demand only while available() holds. Most methods
 * lock the instance; download() locks only around its checks and its final commit.
 */
package com.galsania.clientes;

import android.content.Context;
import android.media.MediaDataSource;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.function.Consumer;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Encrypted downloads and the offline authorization of the kept session. Everything lives in the
 * app's private files: the per-install key, one encrypted file per track (OfflineCipher chunks,
 * bound to the account and the track), the covers, and one state file with the profile, the plan
 * with its offline block (account, session, server time, lease), the clock references, the
 * library and the saved tracks' metadata.
 */
public final class OfflineMusic {
    /**
     * Limit passed to OfflineCipher.encrypt: 256 MiB.
     */
    private static final long DOWNLOAD_LIMIT = 256L * 1024 * 1024;
    /**
     * Largest audio reply taken from the media host, 64 MiB; the whole track sits in memory before
     * it is encrypted.
     */
    private static final int BYTES_LIMIT = 64 * 1024 * 1024;
    /**
     * Replaced whenever get() is called with a different application context.
     */
    private static OfflineMusic instance;
    private final Context context;
    private final File dir;
    private final SecureRandom random = new SecureRandom();
    /**
     * Parsed state.json; changed in memory and written back by save() or quietSave().
     */
    private JSONObject state;
    /**
     * Made or read by key() on first use; forget() drops it and deletes its file, so the next
     * download gets a new key.
     */
    private SecretKey key;

    private OfflineMusic(Context context) {
        // Holding the application context keeps the long-lived store from pinning an activity.
        this.context = context.getApplicationContext();
        dir = new File(this.context.getFilesDir(), "offline");
        state = load();
    }

    /** One store per application. */
    public static synchronized OfflineMusic get(Context context) {
        // The contexts are compared by identity; a different application context gets a fresh
        // store that rereads state.json.
        if (instance == null || instance.context != context.getApplicationContext()) instance = new OfflineMusic(context);
        return instance;
    }

    private JSONObject load() {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(dir, "state.json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (Exception missing) {
            return new JSONObject();
        }
    }

    private void save() throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No se pudo guardar la música sin conexión.");
        // Writing state.tmp and renaming it over state.json means a crash mid-write leaves the
        // previous state.json whole.
        File temp = new File(dir, "state.tmp");
        Files.write(temp.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        if (!temp.renameTo(new File(dir, "state.json"))) throw new IOException("No se pudo guardar la música sin conexión.");
    }

    private void quietSave() {
        // Best effort: on failure the change stays in memory only.
        try { save(); } catch (IOException ignored) { }
    }

    /** Drops the profile, the library, the downloads and the key. */
    public synchronized void forget() {
        File[] files = dir.listFiles();
        // Deletes state.json and the key file too, so nothing of the old account survives a
        // restart.
        if (files != null) for (File file : files) delete(file);
        state = new JSONObject();
        key = null;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // Children go first, since a directory can only be deleted once empty.
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    // ---- authorization ----

    private JSONObject plan() {
        JSONObject profile = state.optJSONObject("profile");
        // The plan sits at profile.plan and its lease at plan.offline.
        return profile == null ? null : profile.optJSONObject("plan");
    }

    private JSONObject lease() {
        JSONObject plan = plan();
        return plan == null ? null : plan.optJSONObject("offline");
    }

    private String account() {
        JSONObject lease = lease();
        // An empty string stands for no lease, so comparisons treat an unleased state as having no
        // account.
        return lease == null ? "" : lease.optString("account");
    }

    private static int generationNow(Context context) {
        // Stored as "generation" with the elapsed-realtime reference; 0 when the setting is
        // absent.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }

    private long deadline() {
        JSONObject plan = plan(), lease = lease(), clock = state.optJSONObject("clock");
        // Returns 0 without a lease or a clock; a non-null lease also means plan is non-null,
        // because the lease is read from it.
        if (lease == null || clock == null) return 0;
        return OfflinePolicy.deadline(lease.optLong("serverTime"), plan.optLong("expires"), lease.optLong("lease"));
    }

    /** The trusted server time now from the kept references, or -1. */
    private long trustedTime() {
        JSONObject clock = state.optJSONObject("clock");
        // Feeds the stored references and the current elapsed-realtime, wall clock and boot count
        // to OfflinePolicy.
        if (clock == null) return -1;
        return OfflinePolicy.serverTime(clock.optLong("serverAt"), clock.optLong("bootRef"), clock.optLong("wallRef"),
                clock.optInt("generation"), clock.optLong("lastBoot"), SystemClock.elapsedRealtime(),
                System.currentTimeMillis(), generationNow(context));
    }

    private boolean authorized() {
        JSONObject clock = state.optJSONObject("clock");
        // Without clock references nothing is authorized, whatever the lease says.
        if (clock == null) return false;
        return OfflinePolicy.valid(clock.optLong("serverAt"), deadline(), clock.optLong("bootRef"),
                clock.optLong("wallRef"), clock.optInt("generation"), clock.optLong("lastBoot"),
                SystemClock.elapsedRealtime(), System.currentTimeMillis(), generationNow(context));
    }

    /**
     * Keeps the plan of musica/estado with its offline block, and takes new clock references for
     * the server time it carries. A plan of another account drops what the previous one kept;
     * an empty profileName keeps the stored name.
     */
    public synchronized void renew(JSONObject plan, String profileName) throws Exception {
        JSONObject lease = plan.optJSONObject("offline");
        String account = lease == null ? "" : lease.optString("account");
        // With an offline block the account must be 64 lowercase hex characters; without one the
        // account is empty and not checked.
        if (lease != null && !account.matches("[a-f0-9]{64}")) throw new IOException("Autorización sin conexión inválida.");
        // Both accounts non-empty and different wipes downloads, library and key; an empty side
        // never triggers this.
        if (!account.isEmpty() && !account().isEmpty() && !account.equals(account())) forget();
        JSONObject old = state.optJSONObject("profile");
        JSONObject profile = new JSONObject();
        // For example, an empty profileName with a kept name "Ana" keeps "Ana"; with no old
        // profile the empty name is stored.
        profile.put("name", profileName.isEmpty() && old != null ? old.optString("name") : profileName);
        // Reparsing copies the plan, so later edits to the caller's object do not reach the state.
        profile.put("plan", new JSONObject(plan.toString()));
        // seriesPlan is set by rememberSeries, so renew carries it across.
        if (old != null && old.has("seriesPlan")) profile.put("seriesPlan", old.get("seriesPlan"));
        state.put("profile", profile);
        // Only a positive serverTime re-anchors the clock; otherwise removing it makes
        // authorized() false and trustedTime() -1.
        if (lease != null && lease.optLong("serverTime") > 0) {
            long boot = SystemClock.elapsedRealtime();
            // The server time is paired with this moment's elapsed-realtime and wall clock;
            // lastBoot starts at the same elapsed value.
            state.put("clock", new JSONObject().put("serverAt", lease.optLong("serverTime")).put("bootRef", boot)
                    .put("wallRef", System.currentTimeMillis()).put("generation", generationNow(context))
                    .put("lastBoot", boot));
        } else state.remove("clock");
        // A failed save throws after the in-memory state has already changed.
        save();
    }

    /** Moves the clock references up to now, so a clock set back later is noticed. */
    public synchronized void checkpoint() {
        JSONObject clock = state.optJSONObject("clock");
        if (clock == null) return;
        try {
            long boot = SystemClock.elapsedRealtime(), trusted = trustedTime();
            // Re-anchors the references to the computed server time only when one could be
            // computed.
            if (trusted >= 0) clock.put("serverAt", trusted).put("bootRef", boot).put("wallRef", System.currentTimeMillis());
            // lastBoot only grows: stored 5000 and elapsed 3000 after a reboot keeps 5000.
            clock.put("lastBoot", Math.max(boot, clock.optLong("lastBoot")));
            save();
        } catch (Exception ignored) { }
    }

    public synchronized boolean needsVerification() {
        // Unset values reach OfflinePolicy as -1 time and 0 deadline.
        return OfflinePolicy.verificationDue(trustedTime(), deadline());
    }

    /** Purges the downloads once 15 days have passed since the offline deadline. */
    public synchronized void maintain() {
        JSONObject clock = state.optJSONObject("clock");
        long deadline = deadline();
        // Nothing is purged without a clock, a deadline or saved tracks.
        if (clock == null || deadline <= 0 || !state.has("tracks")) return;
        // Uses OfflinePolicy.retentionTime, a separate estimate from trustedTime(), for the purge
        // check.
        long today = OfflinePolicy.retentionTime(clock.optLong("serverAt"), clock.optLong("bootRef"),
                clock.optLong("wallRef"), clock.optInt("generation"), clock.optLong("lastBoot"),
                SystemClock.elapsedRealtime(), System.currentTimeMillis(), generationNow(context));
        if (!OfflinePolicy.purgeDue(today, deadline)) return;
        JSONArray tracks = tracks();
        // Deletes the audio of each listed track and then the covers; profile, library and key
        // stay.
        for (int i = 0; i < tracks.length(); i++) new File(dir, tracks.optJSONObject(i).optString("id") + ".bin").delete();
        delete(new File(dir, "covers"));
        state.remove("tracks");
        state.remove("files");
        quietSave();
    }

    /** The kept profile (name, plan, seriesPlan) when it belongs to the current session. */
    public synchronized JSONObject sessionProfile() throws Exception {
        JSONObject profile = state.optJSONObject("profile"), lease = lease();
        String server = lease == null ? null : lease.optString("session", null);
        // OfflinePolicy gets whether profile and lease exist, the server's session hash and the
        // local one.
        if (!OfflinePolicy.sessionMatches(profile != null && lease != null, server, localSession()))
            throw new IOException("No hay una sesión guardada.");
        // A reparsed copy, with seriesPlan filled in as an empty object when absent.
        JSONObject copy = new JSONObject(profile.toString());
        if (!copy.has("seriesPlan")) copy.put("seriesPlan", new JSONObject());
        return copy;
    }

    /** The SHA-256 of the session cookie, as the server names the session in the offline block. */
    private static String localSession() throws Exception {
        // Cookies of the customer API's host, where the session cookie lives.
        String cookie = CookieManager.getInstance().getCookie("https://pedidos.tienda.example");
        if (cookie == null) return "";
        for (String part : cookie.split(";")) {
            String value = part.trim();
            // 14 is the length of "alpha_session=", so an empty value is skipped; for "a=1;
            // alpha_session=xyz" the result is the hex SHA-256 of "xyz".
            if (!value.startsWith("alpha_session=") || value.length() == 14) continue;
            return hex(MessageDigest.getInstance("SHA-256").digest(value.substring(14).getBytes(StandardCharsets.UTF_8)));
        }
        return "";
    }

    public synchronized void rememberSeries(JSONObject series) {
        JSONObject profile = state.optJSONObject("profile");
        // No profile yet means there is nothing to attach the series plan to.
        if (profile == null) return;
        try { profile.put("seriesPlan", new JSONObject(series.toString())); } catch (Exception ignored) { }
        quietSave();
    }

    // ---- library ----

    public synchronized long libraryRevision() {
        JSONObject library = state.optJSONObject("library");
        // 0 until the first saveLibrary, which stores revision 1.
        return library == null ? 0 : library.optLong("revision");
    }

    public synchronized JSONObject library() {
        JSONObject library = state.optJSONObject("library");
        JSONObject copy = new JSONObject();
        try {
            // Lists are reparsed copies; no stored library gives two empty arrays.
            copy.put("favorites", new JSONArray(library == null ? "[]" : library.optJSONArray("favorites").toString()));
            copy.put("playlists", new JSONArray(library == null ? "[]" : library.optJSONArray("playlists").toString()));
        } catch (Exception ignored) { }
        return copy;
    }

    public synchronized void saveLibrary(JSONArray favorites, JSONArray playlists) throws Exception {
        // The revision is read before the library is replaced, so each save adds exactly one.
        state.put("library", new JSONObject().put("favorites", new JSONArray(favorites.toString()))
                .put("playlists", new JSONArray(playlists.toString())).put("revision", libraryRevision() + 1));
        save();
    }

    public synchronized void rememberFavorites(JSONArray ids) throws Exception {
        // Replaces the favorites and keeps the stored playlists.
        saveLibrary(ids, library().getJSONArray("playlists"));
    }

    // ---- downloads ----

    public synchronized JSONArray tracks() {
        JSONArray tracks = state.optJSONArray("tracks");
        // A copy, so callers cannot change the stored list.
        try { return new JSONArray(tracks == null ? "[]" : tracks.toString()); }
        catch (Exception broken) { return new JSONArray(); }
    }

    public synchronized boolean saved(String id) {
        JSONObject files = state.optJSONObject("files");
        // Needs both the state entry and the .bin on disk.
        return files != null && files.has(id) && new File(dir, id + ".bin").isFile();
    }

    /** A saved track plays only while the kept authorization holds for its account. */
    public synchronized boolean available(String id) {
        JSONObject files = state.optJSONObject("files");
        // saved() already proved files non-null; the file's account must match the current lease
        // account.
        return saved(id) && authorized() && account().equals(files.optJSONObject(id).optString("account"));
    }

    public synchronized byte[] cover(String path) {
        File file = coverFile(path);
        try { return file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null; }
        catch (IOException unreadable) { return null; }
    }

    private File coverFile(String path) {
        // Only matching paths map to a file, and only the last segment is used, so covers land
        // inside covers/.
        if (path == null || !path.matches("/musica/caratulas/[a-f0-9]{20}\\.(?:jpg|png)")) return null;
        return new File(new File(dir, "covers"), path.substring(path.lastIndexOf('/') + 1));
    }

    private synchronized SecretKey key() throws Exception {
        if (key != null) return key;
        File file = new File(dir, "key");
        // The raw key bytes are read back as an AES key.
        if (file.isFile()) key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
        else {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No se pudo guardar la música sin conexión.");
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A new 256-bit key from the instance's SecureRandom, written raw to the key file.
            generator.init(256, random);
            key = generator.generateKey();
            Files.write(file.toPath(), key.getEncoded());
        }
        return key;
    }

    /**
     * Authorizes and prepares the track, fetches its audio from the media host and stores it
     * encrypted, with its cover. Only a kept, valid authorization may download.
     */
    public void download(JSONObject track, String customer, Consumer<String> progress) throws Exception {
        String id = track.getString("id");
        // Only 20 lowercase hex ids of kind audio are accepted, which also keeps the file names
        // inside dir.
        if (!id.matches("[a-f0-9]{20}") || !"audio".equals(track.optString("kind")))
            throw new IOException("Esta canción no se puede descargar.");
        String account;
        synchronized (this) {
            // Authorization and the account are captured under the lock, which is then released
            // for the network work.
            if (!authorized()) throw new IOException("Activa tu plan para descargar música.");
            account = account();
        }
        progress.accept("Descargando " + track.optString("title") + "…");
        // The condition is always true, so this preparation is never cancelled from here.
        NativeApi.prepareMusic(id, false, () -> true);
        byte[] audio = NativeApi.bytes("https://media.tienda.example/api/musica/archivo/" + id, null, BYTES_LIMIT);
        // DownloadStorage.fits gets the usable and total space of the files directory and the
        // audio size.
        if (!DownloadStorage.fits(dir.getParentFile().getUsableSpace(), dir.getParentFile().getTotalSpace(), audio.length))
            throw new IOException("No hay espacio suficiente para guardar la canción.");
        byte[] cover = null;
        File coverFile = coverFile(track.optString("cover"));
        // Covers are fetched only for paths coverFile accepts; a failed fetch leaves cover null.
        if (coverFile != null) {
            try { cover = NativeApi.bytes("https://media.tienda.example" + track.optString("cover"), null, 2 * 1024 * 1024); }
            catch (Exception missing) { /* The track is kept without its cover. */ }
        }
        // Eight fresh random bytes per download, kept hex-encoded so open() can pass the same
        // base.
        byte[] base = new byte[8];
        random.nextBytes(base);
        // Encrypts into .part so a half-written file never looks saved.
        File temp = new File(dir, id + ".part");
        long size;
        try (OutputStream out = new FileOutputStream(temp)) {
            // "account:id" binds the ciphertext to both; the last argument turns false once the
            // stored account changes.
            size = OfflineCipher.encrypt(new ByteArrayInputStream(audio), out, key(), base, account + ":" + id,
                    DOWNLOAD_LIMIT, () -> account.equals(account()));
        }
        synchronized (this) {
            // Rechecked under the lock: an account change or a failed rename deletes the .part
            // file.
            if (!account.equals(account()) || !temp.renameTo(new File(dir, id + ".bin"))) {
                temp.delete();
                throw new IOException("Descarga cancelada o autorización vencida.");
            }
            if (cover != null) {
                // The cover is written only after the audio has been committed.
                coverFile.getParentFile().mkdirs();
                Files.write(coverFile.toPath(), cover);
            }
            JSONObject files = state.optJSONObject("files");
            if (files == null) state.put("files", files = new JSONObject());
            // size, base and account are what open() reads back to decrypt.
            files.put(id, new JSONObject().put("size", size).put("base", hex(base)).put("account", account)
                    .put("customer", customer));
            JSONArray tracks = tracks(), kept = new JSONArray();
            for (int i = 0; i < tracks.length(); i++)
                if (!id.equals(tracks.optJSONObject(i).optString("id"))) kept.put(tracks.get(i));
            kept.put(new JSONObject(track.toString()));
            state.put("tracks", kept);
            // A failed save leaves the new .bin and the in-memory entries in place.
            save();
        }
    }

    public synchronized void remove(String id) throws Exception {
        JSONArray tracks = tracks(), kept = new JSONArray();
        for (int i = 0; i < tracks.length(); i++)
            if (!id.equals(tracks.optJSONObject(i).optString("id"))) kept.put(tracks.get(i));
        state.put("tracks", kept);
        JSONObject files = state.optJSONObject("files");
        // The track's cover file is not deleted here.
        if (files != null) files.remove(id);
        new File(dir, id + ".bin").delete();
        save();
    }

    /** The saved track decrypted on demand; refused once the authorization lapsed. */
    public synchronized MediaDataSource open(String id) throws Exception {
        // available() rechecks the file, the authorization and the account on every open.
        if (!available(id)) throw new IOException("Conéctate para renovar el acceso sin conexión.");
        JSONObject file = state.getJSONObject("files").getJSONObject(id);
        long size = file.getLong("size");
        byte[] base = unhex(file.getString("base"));
        // Rebuilt exactly as in download(), so a file from another account fails to decrypt.
        String aad = file.getString("account") + ":" + id;
        SecretKey secret = key();
        // Opened now and held until the data source is closed.
        RandomAccessFile data = new RandomAccessFile(new File(dir, id + ".bin"), "r");
        return new MediaDataSource() {
            @Override public int readAt(long position, byte[] buffer, int offset, int length) throws IOException {
                try {
                    // Locked on the file because its read position is shared by concurrent readAt
                    // calls.
                    synchronized (data) { return OfflineCipher.read(data, secret, base, aad, size, position, buffer, offset, length); }
                } catch (IOException error) {
                    // IOException passes through; others are wrapped, since readAt may only throw
                    // IOException.
                    throw error;
                } catch (Exception error) {
                    throw new IOException("El audio guardado no se pudo leer.", error);
                }
            }
            @Override public long getSize() { return size; }
            @Override public void close() throws IOException { data.close(); }
        };
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte: -1 gives "ff", 10 gives "0a".
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b));
        return out.toString();
    }

    private static byte[] unhex(String text) {
        byte[] out = new byte[text.length() / 2];
        // Inverse of hex: "f6" parses to 246 and casts to -10; an odd last character is dropped.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
