/*
 * Repeatedly calls NativeApi.customer with "perfil" on one worker thread to detect a revoked
 * session. Each attempt schedules the next one five seconds after it ends, through the main-thread
 * handler. A failure with status 401 calls OfflineMusic's forget, then on the main thread closes
 * the guard and passes the failure message to denied. Other errors are ignored and polling
 * continues until close.
 */
package com.galsania.clientes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class SessionGuard {
    private final Context context;
    private final Consumer<String> denied;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean closed;
    private boolean started;

    public SessionGuard(Context context, Consumer<String> denied) {
        // The application context is kept so the guard holds no activity.
        this.context = context.getApplicationContext();
        this.denied = denied;
    }

    public void start() {
        // Repeated calls, or a call after close, do nothing.
        if (started || closed) return;
        started = true;
        check();
    }

    private void check() {
        if (closed) return;
        worker.execute(() -> {
            try {
                NativeApi.customer("perfil", null);
            } catch (NativeApi.Failure failed) {
                if (failed.status == 401) {
                    OfflineMusic.get(context).forget();
                    main.post(() -> {
                        // Ensures denied runs at most once and never after an outside close.
                        if (!closed) {
                            close();
                            denied.accept(failed.getMessage());
                        }
                    });
                    return;
                }
            } catch (Exception ignored) {
                // Other failures keep the session; the check runs again later.
            } finally {
                if (!closed) main.postDelayed(this::check, 5_000);
            }
        });
    }

    public void close() {
        closed = true;
        // Drops every pending post, both the next scheduled check and any queued denial.
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }
}
