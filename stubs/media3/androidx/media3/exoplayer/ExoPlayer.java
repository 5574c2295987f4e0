// Stand-in for androidx.media3's ExoPlayer (a renderer, not rebuilt here). prepare() opens the data
// source that the media source's factory makes and reads the stream on its own thread; the bytes
// give the duration at 128 kbit/s. The position follows SystemClock while playing, and the end of
// the stream gives STATE_ENDED. Listeners are called on the main looper.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer {
    /** Bytes per millisecond of a 128 kbit/s stream. */
    private static final long BYTES_PER_MS = 16;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable ended = this::end;
    private ProgressiveMediaSource source;
    private Thread loader;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady, released;
    private long duration = C.TIME_UNSET, position, startedAt;

    private ExoPlayer() {}

    public static final class Builder {
        public Builder(Context context) {}
        public Builder setLoadControl(DefaultLoadControl control) { return this; }
        public ExoPlayer build() { return new ExoPlayer(); }
    }

    /** Sound output is the renderer's part, which this stand-in leaves out. */
    public void setAudioAttributes(AudioAttributes value, boolean handleFocus) {}
    /**
     * The wake mode is ignored in this stub, while the real ExoPlayer holds wake and Wi-Fi locks
     * during playback for WAKE_MODE_NETWORK.
     */
    public void setWakeMode(int mode) {}
    /**
     * The volume is ignored in this stub, while the real player scales its audio output by it.
     */
    public void setVolume(float value) {}
    public void addListener(Player.Listener listener) { listeners.add(listener); }
    public void setMediaSource(ProgressiveMediaSource value) { source = value; }

    public void prepare() {
        if (released || source == null || state != Player.STATE_IDLE) return;
        setState(Player.STATE_BUFFERING);
        ProgressiveMediaSource prepared = source;
        loader = new Thread(() -> {
            DataSource data = prepared.dataSource.createDataSource();
            try {
                long total = 0;
                try {
                    data.open(new DataSpec(prepared.item.uri, 0, C.LENGTH_UNSET));
                    byte[] buffer = new byte[16 * 1024];
                    for (int read; (read = data.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) total += read;
                } finally {
                    data.close();
                }
                // The duration comes only from the byte count at 16 bytes per ms, so 320,000 bytes
                // give 20,000 ms, whereas the real player reads it from the media itself.
                long length = total / BYTES_PER_MS;
                main.post(() -> { if (!released && state == Player.STATE_BUFFERING) { duration = length; ready(); } });
            } catch (Exception error) {
                main.post(() -> {
                    if (released) return;
                    setState(Player.STATE_IDLE);
                    PlaybackException failure = new PlaybackException(error.getMessage(), error,
                            PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
                    for (Player.Listener listener : listeners) listener.onPlayerError(failure);
                });
            }
        }, "media3-loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void ready() {
        setState(Player.STATE_READY);
        if (playWhenReady) run();
    }

    private void run() {
        startedAt = SystemClock.elapsedRealtime();
        main.removeCallbacks(ended);
        main.postDelayed(ended, Math.max(0, duration - position));
    }

    private void end() {
        if (released || !isPlaying()) return;
        position = duration;
        setState(Player.STATE_ENDED);
    }

    private void setState(int value) {
        if (state == value) return;
        state = value;
        for (Player.Listener listener : listeners) listener.onPlaybackStateChanged(value);
    }

    public void play() {
        if (playWhenReady) return;
        playWhenReady = true;
        if (state == Player.STATE_READY) run();
    }

    public void pause() {
        if (!playWhenReady) return;
        position = getCurrentPosition();
        playWhenReady = false;
        main.removeCallbacks(ended);
    }

    public void stop() {
        pause();
        playWhenReady = false;
        if (loader != null) loader.interrupt();
        setState(Player.STATE_IDLE);
    }

    public void clearMediaItems() {
        stop();
        source = null;
        duration = C.TIME_UNSET;
        position = 0;
    }

    public void release() {
        stop();
        released = true;
        listeners.clear();
    }

    public boolean isPlaying() { return playWhenReady && state == Player.STATE_READY; }
    public boolean getPlayWhenReady() { return playWhenReady; }
    public int getPlaybackState() { return state; }
    public long getDuration() { return duration; }
    /**
     * The buffered position jumps from 0 to the whole duration once ready, unlike the real player,
     * which reports how far loading has got.
     */
    public long getBufferedPosition() { return state == Player.STATE_READY || state == Player.STATE_ENDED ? duration : 0; }

    public long getCurrentPosition() {
        if (!isPlaying()) return position;
        return Math.min(duration, position + SystemClock.elapsedRealtime() - startedAt);
    }

    public void seekTo(long value) {
        position = duration == C.TIME_UNSET ? Math.max(0, value) : Math.max(0, Math.min(value, duration));
        if (state == Player.STATE_ENDED) setState(Player.STATE_READY);
        if (isPlaying()) run();
    }
}
