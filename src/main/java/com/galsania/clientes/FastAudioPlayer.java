/*
 * Plays audio through one of two engines behind a MediaPlayer-like API: a platform MediaPlayer for
 * an in-memory MediaDataSource, or an ExoPlayer for a URI whose bytes the nested SecureAudioSource
 * fetches as HTTPS byte ranges. Each setDataSource overload builds its engine and bridges the
 * engine's events to the prepared, completion and error callbacks. The control and query methods
 * forward to the ExoPlayer when one exists and otherwise to the MediaPlayer. Audio attributes and
 * wake mode are read only when the MediaDataSource engine is built, so they must be set first; the
 * listener fields are read each time an event fires.
 */
package com.galsania.clientes;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

public final class FastAudioPlayer {
    private MediaPlayer local;
    private ExoPlayer network;
    private AudioAttributes attributes;
    private Context wakeContext;
    private int wakeMode;
    private Consumer<FastAudioPlayer> prepared;
    private Consumer<FastAudioPlayer> completed;
    private ErrorListener failed;
    /**
     * Makes the prepared callback fire once per URI source; only the URI overload resets it.
     */
    private boolean notified;
    /**
     * Set by release and never cleared, so ExoPlayer events that arrive afterwards are dropped.
     */
    private boolean released;
    /**
     * Mean of the last left/right pair, applied to each new ExoPlayer when it is built.
     */
    private float volume = 1f;

    public void setAudioAttributes(AudioAttributes value) { attributes = value; }
    /**
     * Keeps the application context instead of the caller's, so an Activity passed here is not
     * held.
     */
    public void setWakeMode(Context context, int mode) { wakeContext = context.getApplicationContext(); wakeMode = mode; }
    public void setOnPreparedListener(Consumer<FastAudioPlayer> value) { prepared = value; }
    public void setOnCompletionListener(Consumer<FastAudioPlayer> value) { completed = value; }
    public void setOnErrorListener(ErrorListener value) { failed = value; }

    public void setDataSource(MediaDataSource source) throws IOException {
        // Only a previous MediaPlayer is released here; an ExoPlayer from a URI source stays, and
        // the forwarding methods keep choosing it while it exists.
        if (local != null) local.release();
        local = new MediaPlayer();
        if (wakeContext != null) local.setWakeMode(wakeContext, wakeMode);
        if (attributes != null) local.setAudioAttributes(attributes);
        local.setDataSource(source);
        local.setOnPreparedListener(value -> {
            notified = true;
            if (prepared != null) prepared.accept(this);
        });
        local.setOnCompletionListener(value -> {
            if (completed != null) completed.accept(this);
        });
        // A false result lets MediaPlayer treat the error as unhandled and go on to call its
        // completion listener.
        local.setOnErrorListener((value, what, extra) ->
                failed != null && failed.error(this, what, extra));
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        // The URI is rejected before any player is built unless AudioRangePolicy.authorized
        // accepts it against the fixed origin.
        if (!AudioRangePolicy.authorized("https://media.tienda.example", uri.toString()))
            throw new IOException("Dirección de reproducción inválida.");
        // The copy keeps later changes to the caller's map away from the data sources created
        // during playback; a null map throws here.
        HashMap<String, String> snapshot = new HashMap<>(headers);
        // Playback starts with 750 ms buffered (3 s after a rebuffer), and loading keeps between
        // 12 s and 45 s ahead, judged by time before byte size.
        DefaultLoadControl load = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(12_000, 45_000, 750, 3_000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        // A player from an earlier source is released, and the new source is announced once again.
        if (network != null) network.release();
        notified = false;
        network = new ExoPlayer.Builder(context).setLoadControl(load).build();
        // The attributes field is not used on this path; media usage with music content is fixed,
        // and false leaves audio focus to the caller.
        network.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false);
        network.setWakeMode(C.WAKE_MODE_NETWORK);
        network.setVolume(volume);
        network.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (released) return;
                // Later READY states, for example after a seek or a rebuffer, do not announce
                // prepared again.
                if (state == Player.STATE_READY && !notified) {
                    notified = true;
                    if (prepared != null) prepared.accept(FastAudioPlayer.this);
                } else if (state == Player.STATE_ENDED && completed != null) {
                    completed.accept(FastAudioPlayer.this);
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                // ExoPlayer's error code goes in the what slot, extra is always 0, and the
                // listener's result is ignored.
                if (!released && failed != null) failed.error(FastAudioPlayer.this, error.errorCode, 0);
            }
        });
        // The factory makes a fresh SecureAudioSource for each load, and all of them share the
        // same header snapshot.
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(() -> new SecureAudioSource(snapshot));
        network.setMediaSource(factory.createMediaSource(MediaItem.fromUri(uri)));
    }

    public void prepareAsync() {
        if (network != null) network.prepare();
        else if (local != null) local.prepareAsync();
    }
    public void start() {
        if (network != null) network.play();
        else if (local != null) local.start();
    }
    public void pause() {
        if (network != null) network.pause();
        else if (local != null) local.pause();
    }
    public void stop() {
        if (network != null) network.stop();
        else if (local != null) local.stop();
    }
    public void reset() {
        // For ExoPlayer this clears the media items but keeps the player, unlike
        // MediaPlayer.reset.
        if (network != null) network.clearMediaItems();
        else if (local != null) local.reset();
    }
    public void release() {
        // Setting the flag first mutes any ExoPlayer callbacks raised while the engines shut down.
        released = true;
        if (network != null) { network.release(); network = null; }
        if (local != null) { local.release(); local = null; }
    }
    public void setVolume(float left, float right) {
        // ExoPlayer has a single volume, so 0.2 and 0.8 become 0.5; MediaPlayer still gets both
        // channels.
        volume = (left + right) / 2f;
        if (network != null) network.setVolume(volume);
        else if (local != null) local.setVolume(left, right);
    }
    public boolean isPlaying() { return network != null ? network.isPlaying() : local != null && local.isPlaying(); }
    /**
     * Always false on the MediaPlayer path; true only while play is requested but the data has not
     * arrived yet.
     */
    public boolean isBuffering() {
        return network != null && network.getPlayWhenReady()
                && network.getPlaybackState() == Player.STATE_BUFFERING;
    }
    public boolean canPreloadNext() {
        if (network == null || !network.isPlaying()) return false;
        long duration = network.getDuration();
        long position = network.getCurrentPosition();
        long buffered = network.getBufferedPosition();
        // At position 30 000 with 43 000 buffered, the 13 000 ms lead passes; with duration 60
        // 000, buffering to 59 750 or beyond also passes, even if the lead is shorter.
        return buffered - position >= 12_000
                || duration != C.TIME_UNSET && buffered >= duration - 250;
    }
    public int getDuration() {
        long value = network != null ? network.getDuration() : local != null ? local.getDuration() : 0;
        // An unknown duration comes back negative (C.TIME_UNSET, or -1 from MediaPlayer) and
        // becomes 0; large values are capped at Integer.MAX_VALUE.
        return value < 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, value);
    }
    public int getCurrentPosition() {
        long value = network != null ? network.getCurrentPosition() : local != null ? local.getCurrentPosition() : 0;
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, value));
    }
    public void seekTo(int value) {
        if (network != null) network.seekTo(value);
        else if (local != null) local.seekTo(value);
    }

    /**
     * The boolean reaches MediaPlayer as its handled flag; for ExoPlayer errors it is discarded.
     */
    public interface ErrorListener { boolean error(FastAudioPlayer player, int what, int extra); }

    static final class SecureAudioSource extends BaseDataSource {
        private final Map<String, String> headers;
        private HttpsURLConnection connection;
        private InputStream input;
        private Uri uri;
        private long remaining;
        private boolean opened;

        SecureAudioSource(Map<String, String> headers) {
            // True marks the source as network, so transfer listeners count it as such.
            super(true);
            this.headers = headers;
        }

        @Override public long open(DataSpec spec) throws IOException {
            transferInitializing(spec);
            uri = spec.uri;
            // SiteRules.isInternal must accept the URI before any connection opens.
            if (!SiteRules.isInternal(uri.toString())) throw new IOException("Origen de audio inválido.");
            connection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
            // A redirect is not followed, so its 3xx code fails the 206 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            // Asking for an uncompressed body keeps the range offsets aligned with the file's own
            // bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Only the Cookie entry is sent; every other header in the map is dropped.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if ("Cookie".equalsIgnoreCase(entry.getKey())) {
                    connection.setRequestProperty("Cookie", entry.getValue());
                }
            }
            // Position 1000 with length 500 sends bytes=1000-1499; with an unset length it sends
            // bytes=1000-.
            connection.setRequestProperty("Range", "bytes=" + spec.position + "-"
                    + (spec.length == C.LENGTH_UNSET ? "" : spec.position + spec.length - 1));
            int code = connection.getResponseCode();
            // Only 206 Partial Content is accepted, so a server that ignores Range and answers 200
            // fails here.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                // Close runs before opened is set, so transferEnded is not reported for a transfer
                // that never started.
                close();
                throw new IOException("No se pudo abrir el audio autorizado: " + code);
            }
            // AudioRangePolicy.length checks Content-Range against the request and yields the byte
            // count; a negative result means a mismatch.
            remaining = AudioRangePolicy.length(code,
                    connection.getHeaderField("Content-Range"), spec.position, spec.length,
                    connection.getContentLengthLong());
            if (remaining < 0) {
                close();
                throw new IOException("El rango de audio no coincide.");
            }
            input = connection.getInputStream();
            opened = true;
            transferStarted(spec);
            return remaining;
        }

        @Override public int read(byte[] target, int offset, int length) throws IOException {
            // A zero-length read returns 0 without touching the stream, as the DataSource contract
            // requires.
            if (length == 0) return 0;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            if (input == null) throw new IOException("Audio cerrado.");
            // The read is capped at the range: with 300 bytes left and a 4096 request, only 300
            // are read.
            int requested = remaining < 0 ? length : (int) Math.min(length, remaining);
            int read = input.read(target, offset, requested);
            if (read < 0) {
                // A stream that ends before the range is complete raises an error instead of
                // passing for end of input.
                if (remaining > 0) throw new IOException("El audio se interrumpió antes de completar el rango.");
                return C.RESULT_END_OF_INPUT;
            }
            if (remaining > 0) remaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override public Uri getUri() { return uri; }

        @Override public void close() throws IOException {
            // The finally block clears and disconnects even if closing the stream throws, and
            // opened limits transferEnded to one call per successful open, so close can run twice.
            try {
                if (input != null) input.close();
            } finally {
                input = null;
                if (connection != null) connection.disconnect();
                connection = null;
                if (opened) {
                    opened = false;
                    transferEnded();
                }
            }
        }
    }
}
