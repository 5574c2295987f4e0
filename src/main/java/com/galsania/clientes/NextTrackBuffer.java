package com.galsania.clientes;

import java.util.function.Consumer;

/**
 * Holds at most one preloaded value for the next track. Each begin() returns a token, so
 * callbacks from an older preload can tell that the buffer has moved on. Values that leave the
 * buffer other than through take() are disposed.
 */
public final class NextTrackBuffer<T> {
    private final Consumer<T> dispose;
    private String id;
    private T value;
    private boolean ready;
    private int token;

    public NextTrackBuffer(Consumer<T> dispose) { this.dispose = dispose; }

    /** The index to preload after index, or -1: repeat 1 wraps the list, repeat 2 replays the track. */
    public static int nextIndex(int index, int size, int repeat) {
        if (size <= 0 || index < 0 || repeat == 2) return -1;
        if (index + 1 < size) return index + 1;
        return repeat == 1 && index != 0 ? 0 : -1;
    }

    public synchronized int begin(String id, T value) {
        clear();
        this.id = id;
        this.value = value;
        return token;
    }

    public synchronized void markReady(int token) {
        if (current(token)) ready = true;
    }

    public synchronized boolean current(int token) {
        return value != null && this.token == token;
    }

    public synchronized boolean contains(String id) {
        return value != null && id != null && id.equals(this.id);
    }

    /** The ready value for id, handed over without being disposed; null otherwise. */
    public synchronized T take(String id) {
        if (!ready || !contains(id)) return null;
        T taken = value;
        value = null;
        this.id = null;
        ready = false;
        token++;
        return taken;
    }

    public synchronized void clear() {
        T old = value;
        value = null;
        id = null;
        ready = false;
        token++;
        if (old != null) dispose.accept(old);
    }
}
