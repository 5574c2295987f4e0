/*
 * Long-polls a catalog change endpoint on one background thread and runs a callback on the main
 * thread whenever the reported revision changes. Each start bumps a generation token. The loop and
 * its posted callbacks drop out once stop or close increments that token or sets closed. stop also
 * disconnects the live connection to unblock a pending read. close additionally shuts down the
 * worker and clears posted callbacks.
 */
package com.galsania.clientes;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class CatalogWatch {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable changed;
    /**
     * The last accepted revision, sent as the desde query value; it starts empty and is read and
     * written only on the worker thread.
     */
    private String revision = "";
    private volatile boolean running;
    private volatile boolean closed;
    private volatile int generation;
    private volatile HttpsURLConnection connection;

    public CatalogWatch(Runnable changed) { this.changed = changed; }

    public synchronized void start() {
        // running blocks a second loop until stop is called; the captured token identifies this
        // loop.
        if (closed || running) return; running = true; int token = ++generation;
        worker.execute(() -> {
            while (!closed && token == generation) {
                HttpsURLConnection c = null;
                try {
                    c = (HttpsURLConnection) new URL("https://media.tienda.example/musica/cambios?desde=" + revision)
                            .openConnection();
                    connection = c; c.setConnectTimeout(10_000); c.setReadTimeout(35_000);
                    c.setInstanceFollowRedirects(false); c.setUseCaches(false);
                    c.setRequestProperty("Accept", "application/json");
                    if (c.getResponseCode() != 200) throw new IOException("Aviso de catálogo no disponible.");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = c.getInputStream()) {
                        byte[] part = new byte[1024]; int read;
                        while ((read = in.read(part)) != -1) {
                            // A body over 2048 bytes is rejected before more of it is buffered.
                            if (bytes.size() + read > 2048) throw new IOException("Aviso inválido.");
                            bytes.write(part, 0, read);
                        }
                    }
                    String current = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))
                            .optString("revision");
                    if (!current.matches("[a-f0-9]{64}")) throw new IOException("Versión de catálogo inválida.");
                    // The token is checked again because stop may have run during the request.
                    if (!closed && token == generation && !current.equals(revision)) {
                        revision = current; main.post(() -> { if (!closed && token == generation) changed.run(); });
                    }
                } catch (Exception ignored) {
                    // Any failure, including a non-200 status, an invalid body or a disconnect
                    // from stop, waits 5 seconds before retrying unless the loop is stale; an
                    // interrupt from close ends it. A successful poll starts the next request at
                    // once.
                    try { if (closed || token != generation) break; Thread.sleep(5_000); }
                    catch (InterruptedException stop) { break; }
                } finally {
                    if (c != null) c.disconnect();
                    // The shared field is cleared only if it still holds this connection.
                    if (connection == c) connection = null;
                }
            }
        });
    }

    public synchronized void stop() {
        running = false; generation++; HttpsURLConnection c = connection; if (c != null) c.disconnect();
    }

    public synchronized void close() {
        closed = true; stop(); worker.shutdownNow(); main.removeCallbacksAndMessages(null);
    }
}
