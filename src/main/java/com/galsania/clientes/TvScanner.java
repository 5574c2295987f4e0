/*
 * Scans QR codes from the legacy camera preview shown in its own SurfaceView. The camera opens
 * only when scanning is active, the surface exists and permission is granted, and start, resume
 * and surfaceCreated all call open, so whichever comes last opens it. Frames are throttled and
 * decoded one at a time on a single worker thread. A matching result goes back to the UI thread,
 * where scanning stops before the listener is told, and close shuts the worker down.
 */
package com.galsania.clientes;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TvScanner implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public interface Listener {
        void found(String token);

        void error(String message);
    }

    public final SurfaceView preview;
    private final Activity activity;
    private final Listener listener;
    /**
     * Claimed when a frame is accepted and released in the worker's finally, so at most one decode
     * is ever pending.
     */
    private final AtomicBoolean decoding = new AtomicBoolean();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Camera camera;
    /**
     * Means scanning was requested; pause keeps it set so that resume can reopen the camera.
     */
    private boolean active;
    private boolean surfaceReady;
    /**
     * Time in milliseconds of the last accepted frame; it starts at 0, so the first frame passes
     * the throttle.
     */
    private long lastFrameAt;

    public TvScanner(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        // Surface callbacks drive opening, so the caller must attach preview to a layout.
        this.preview = new SurfaceView(activity);
        preview.getHolder().addCallback(this);
    }

    public void start() {
        active = true;
        if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera is not opened here. Once the permission is granted, start() runs
            // again or resume() opens it.
            activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 38);
        } else {
            // This may do nothing if the surface is not ready yet; surfaceCreated opens the camera
            // later.
            open();
        }
    }

    private void open() {
        // This guard lets open be called from any path in any order, and it never opens a second
        // camera.
        if (!active || !surfaceReady || camera != null) return;
        try {
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            // The supported focus modes list may be null, so the focus mode is set only when it is
            // listed.
            if (p.getSupportedFocusModes() != null
                    && p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(p);
            // This rotates only the on-screen preview; the frame bytes sent to onPreviewFrame stay
            // unrotated.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // This releases a half-opened camera so that camera is null again and a later open can
            // retry.
            stopCamera();
            listener.error("No se pudo abrir la cámara. También puedes pegar el enlace del QR.");
        }
    }

    private void stopCamera() {
        if (camera != null) {
            try {
                // The callback is cleared first so no frames arrive during teardown, and camera is
                // set to null even if release throws.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception ignored) {
            }
            camera = null;
        }
    }

    public void close() {
        stop();
        // Final teardown: shutdownNow interrupts a decode that is still running.
        worker.shutdownNow();
    }

    public void pause() {
        stopCamera();
    }

    public void resume() {
        // Permission is checked again because it may have been granted while the activity was
        // paused.
        if (active && activity.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            open();
        }
    }

    public void stop() {
        active = false;
        stopCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        open();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // The camera cannot preview without a surface; if still active, the next surfaceCreated
        // reopens it.
        stopCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // At about 30 frames per second, a frame accepted at t=1000 ms means the next one is taken
        // no earlier than t=1700 ms, and only if the previous decode has finished.
        if (!active || System.currentTimeMillis() - lastFrameAt < 700 || !decoding.compareAndSet(false, true)) return;
        lastFrameAt = System.currentTimeMillis();
        Camera.Size s = camera.getParameters().getPreviewSize();
        // The worker decodes a snapshot taken in the callback instead of the array passed to this
        // callback.
        byte[] copy = data.clone();
        worker.execute(() -> {
            try {
                MultiFormatReader reader = new MultiFormatReader();
                EnumMap<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
                reader.setHints(hints);
                // The first width × height bytes are read as luminance, which is the frame's Y
                // plane, with no crop and no mirroring.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(copy, s.width, s.height,
                        0, 0, s.width, s.height, false);
                // When no QR code is found this throws and is silently ignored, so most frames end
                // here.
                String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
                // Text that AppRules.tvClaim maps to an empty value is dropped, and scanning
                // continues.
                if (!AppRules.tvClaim(text).isEmpty()) {
                    activity.runOnUiThread(() -> {
                        // This checks active again because a later frame may decode and post too;
                        // the first post stops scanning, so found fires once per start.
                        if (active) {
                            stop();
                            listener.found(text);
                        }
                    });
                }
            } catch (Exception ignored) {
            } finally {
                // Releasing in finally means a failed decode never blocks later frames.
                decoding.set(false);
            }
        });
    }
}
