package com.galsania.clientes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/**
 * Drives MainActivity as a user would, against the backend stand-in, and does the host's part:
 * it creates the PlaybackService the app starts and hands it the app's later intents.
 */
final class App {
    static final Backend backend = Backend.start();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ServiceController<PlaybackService> service;

    static App launch() { return launch(new Intent(Intent.ACTION_MAIN)); }

    static App launch(Intent intent) {
        App app = new App();
        app.start(intent);
        return app;
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(application(), MainActivity.class)).setup();
        activity = controller.get();
        idle();
    }

    /** Closes the activity and starts it again, as a relaunch of the app. */
    void relaunch() {
        controller.pause().stop().destroy();
        start(new Intent(Intent.ACTION_MAIN));
    }

    /** Stops what the test started, so the next test begins clean. */
    void close() {
        if (controller != null) try { controller.pause().stop().destroy(); } catch (Exception ignored) { }
        PlaybackService.stop(application());
        host();
        if (service != null && PlaybackService.live != null) service.destroy();
    }

    static Application application() { return RuntimeEnvironment.getApplication(); }

    /**
     * Runs what is due on the main looper and the host's side of started services, then lets one
     * frame's time pass, so views are laid out and the clock keeps near the real one.
     */
    void idle() {
        for (int i = 0; i < 3; i++) { ShadowLooper.idleMainLooper(); host(); }
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    void host() {
        Intent next;
        while ((next = shadowOf(application()).getNextStartedService()) != null) {
            if (PlaybackService.live == null) service = Robolectric.buildService(PlaybackService.class, next).create();
            else service.withIntent(next);
            service.startCommand(0, 1);
        }
        while (shadowOf(application()).getNextStoppedService() != null)
            if (PlaybackService.live != null) service.destroy();
    }

    /** Waits up to 15 s of real time for work on other threads, idling the main looper meanwhile. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; screen: " + screen());
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    void waitForText(String text) { waitFor(() -> shows(text)); }

    /**
     * Lets a tick run (the first one after signing in starts a refresh), then waits until the screen's own
     * requests (the client's workers) have ended and their replies are applied: a refresh's reply redraws
     * the account screen, and replies read before a change on the server overwrite it.
     */
    void quiet() {
        advance(1100);
        ThreadPoolExecutor worker = client("worker");
        // Only once every thread has finished what came before can all of them hold a marker at once.
        CountDownLatch markers = new CountDownLatch(worker.getMaximumPoolSize());
        for (int i = 0; i < worker.getMaximumPoolSize(); i++)
            worker.execute(() -> { markers.countDown(); try { markers.await(); } catch (InterruptedException ignored) { } });
        waitFor(() -> markers.getCount() == 0);
        idle();
    }

    /** A field of the activity's NativeClient. */
    <T> T client(String field) { return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "client"), field); }

    /** Moves the clocks on, running what falls due. */
    void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.getWindow() != null) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    /** Every text on screen, the open dialogs included, joined by '|'. */
    String screen() {
        StringBuilder out = new StringBuilder();
        for (View root : roots()) collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view.getContentDescription() != null) out.append(view.getContentDescription()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    boolean shows(String text) { return screen().contains(text); }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The last shown view whose text, hint or description is this, topmost window first. */
    View find(String text) {
        List<View> roots = roots();
        for (int r = roots.size() - 1; r >= 0; r--) {
            List<View> found = new ArrayList<>();
            search(roots.get(r), text, found);
            if (!found.isEmpty()) return found.get(found.size() - 1);
        }
        throw new AssertionError("No \"" + text + "\" on screen: " + screen());
    }

    /** A text ending in '*' matches any text that starts with what comes before it. */
    private static boolean matches(String wanted, CharSequence text) {
        if (text == null) return false;
        return wanted.endsWith("*") ? text.toString().startsWith(wanted.substring(0, wanted.length() - 1)) : wanted.contentEquals(text);
    }

    private static void search(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && (matches(text, ((TextView) view).getText()) || matches(text, ((TextView) view).getHint()))
                || matches(text, view.getContentDescription())) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) search(((ViewGroup) view).getChildAt(i), text, found);
    }

    /** Clicks the nearest clickable view around this text, or else the list item holding it. */
    void click(String text) {
        View view = find(text);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View)
            view = (View) view.getParent();
        if (!view.isClickable() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else view.performClick();
        idle();
    }

    /** Types into the field that follows the label. */
    void type(String label, String value) {
        View labelView = find(label);
        ViewGroup parent = (ViewGroup) labelView.getParent();
        for (int i = parent.indexOfChild(labelView) + 1; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i) instanceof EditText) { ((EditText) parent.getChildAt(i)).setText(value); return; }
        throw new AssertionError("No field after " + label);
    }

    /** Before a launch: signs the account in through NativeApi, orders the music plan and has the backend approve it. */
    static void planFor(String user) throws Exception {
        NativeApi.customer("entrar", new org.json.JSONObject().put("username", user).put("password", "clave123"));
        NativeApi.customer("musica/pedido", new org.json.JSONObject());
        backend.approveOrder(user);
    }

    /** Signs in from the sign-in screen and waits for the music home. */
    App signIn(String user, String password) {
        waitForText("Iniciar sesión");
        type("Usuario o correo", user);
        type("Contraseña", password);
        click("Iniciar sesión");
        waitForText("Hola, ");
        return this;
    }
}
