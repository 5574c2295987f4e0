package com.galsania.clientes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Loads artwork on a fixed number of threads. Requests for a key that is already waiting or
 * loading share that one job; a job whose callers are all inactive is skipped, and a job that
 * throws delivers nothing.
 */
public final class ArtworkQueue<T> {
    private final ExecutorService workers;
    private final Map<String, List<Waiter<T>>> waiting = new HashMap<>();

    private static final class Waiter<T> {
        final BooleanSupplier active;
        final Consumer<T> done;
        Waiter(BooleanSupplier active, Consumer<T> done) { this.active = active; this.done = done; }
    }

    public ArtworkQueue(int threads) { workers = Executors.newFixedThreadPool(threads); }

    public void load(String key, BooleanSupplier active, Callable<T> job, Consumer<T> done) {
        synchronized (waiting) {
            List<Waiter<T>> list = waiting.get(key);
            if (list != null) { list.add(new Waiter<>(active, done)); return; }
            list = new ArrayList<>();
            list.add(new Waiter<>(active, done));
            waiting.put(key, list);
        }
        try {
            workers.execute(() -> run(key, job));
        } catch (Exception closed) {
            synchronized (waiting) { waiting.remove(key); }
        }
    }

    private void run(String key, Callable<T> job) {
        T result = null;
        try {
            if (live(key)) result = job.call();
        } catch (Exception ignored) {
            // A failed load delivers nothing; a later request may try again.
        }
        List<Waiter<T>> list;
        synchronized (waiting) { list = waiting.remove(key); }
        if (result == null || list == null) return;
        for (Waiter<T> waiter : list) if (waiter.active.getAsBoolean()) waiter.done.accept(result);
    }

    private boolean live(String key) {
        synchronized (waiting) {
            List<Waiter<T>> list = waiting.get(key);
            if (list != null) for (Waiter<T> waiter : list) if (waiter.active.getAsBoolean()) return true;
            return false;
        }
    }

    public void close() {
        workers.shutdownNow();
        synchronized (waiting) { waiting.clear(); }
    }
}
