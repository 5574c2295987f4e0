/*
 * Builds a frame holding a WebView, passes both to NativeClient, and forwards the lifecycle,
 * intent, back, activity-result and permission callbacks to that client, which onCreate creates
 * before any other callback can reach it.
 */
package com.galsania.clientes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** The start: hosts NativeClient, which builds every screen in code, and hands it the system's events. */
public final class MainActivity extends Activity {
    private NativeClient client;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout host = new FrameLayout(this);
        WebView web = new WebView(this);
        // Both -1 values are MATCH_PARENT, so the WebView fills the host frame.
        host.addView(web, new FrameLayout.LayoutParams(-1, -1));
        setContentView(host);
        client = new NativeClient(this, host, web);
        client.start();
        // The launching intent is handled only after start(), because handle() calls into the
        // client.
        handle(getIntent());
    }

    /** A notification's movie_id opens that movie; the checkout's return link refreshes the purchase. */
    private void handle(Intent intent) {
        // Runs for every intent, even one without data; the purchase refresh needs a VIEW action
        // whose URI SiteRules accepts as internal.
        client.openNotificationMovie();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && SiteRules.isInternal(intent.getData().toString())) client.purchaseReturn();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps later getIntent() calls on the newest one.
        setIntent(intent);
        handle(intent);
    }

    /**
     * The client pauses before the activity does and resumes after it.
     */
    @Override protected void onPause() { client.pause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); client.resume(); }
    @Override protected void onDestroy() { client.close(); super.onDestroy(); }

    /**
     * False from back() falls through to the default back handling.
     */
    @Override public void onBackPressed() { if (!client.back()) super.onBackPressed(); }

    @Override protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // Only request code 43 is forwarded, with its result code and data.
        if (request == 43) client.receiptResult(code, data);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == 38) client.cameraPermission();
    }
}
