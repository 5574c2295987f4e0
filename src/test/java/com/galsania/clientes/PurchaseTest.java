/*
 * Exercises the purchase flows of the main activity under Robolectric: a music order with its
 * payment QR and WhatsApp hand-off, picking and sharing a receipt image, commerce plan totals that
 * lead to an external checkout, the checkout return link, and a movie opened from a launch extra.
 * Each test starts from a reset backend and a freshly launched app, and closes it afterwards. The
 * helpers orderMusic and pick drive the order dialog. count checks how many times the app hit an
 * endpoint, using the request lines PlaybackTest.requests returns.
 */
package com.galsania.clientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Music orders, receipts, checkout purchases and notification movies from MainActivity. */
@RunWith(AppRunner.class)
public class PurchaseTest {
    /**
     * The exact text the app must send to WhatsApp: first as the text query of the view link,
     * later as the share extra. It has to agree with the order number and total the dialog shows.
     */
    private static final String ORDER_TEXT = "Hola, envío el comprobante del pedido M00001 por $9.900 COP.";
    private App app;

    /**
     * The backend is reset before the launch, so the new activity never sees orders or logged
     * requests left by an earlier test.
     */
    @Before public void open() { App.backend.reset(); app = App.launch(); }
    @After public void close() { app.close(); }

    /** A picker's documents: .png paths are images, anything else a PDF. */
    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "application/pdf"; }
        /**
         * getType is the only operation the tests rely on; the rest answer nothing or zero.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Returns the number of request lines PlaybackTest.requests gives for this part, such as "POST
     * host path|".
     */
    private static int count(String part) { return PlaybackTest.requests(part).size(); }

    /**
     * Robolectric removes the intent it returns from its queue, so each launched intent can be
     * read once; it gives null when nothing was started.
     */
    private Intent started() { return shadowOf(app.activity).getNextStartedActivity(); }

    /**
     * Runs as the account ana and stops once the dialog for order M00001 is on screen; it does not
     * check the total or the QR itself.
     */
    private void orderMusic() {
        app.signIn("ana", "clave123");
        app.click("◉ Mi perfil");
        app.quiet();
        app.click("Comprar Música");
        app.click("Preparar pedido");
        app.waitForText("Pedido M00001");
    }

    /** Opens the picker from the order dialog and hands the activity this document as the pick. */
    private Intent pick(String pending, Uri document) {
        // Given a pending label, the dialog was closed earlier, so it is reopened from that button
        // before the picker is used.
        if (pending != null) { app.waitForText(pending); app.click(pending); app.waitForText("Pedido M00001"); }
        app.click("Seleccionar comprobante");
        // The captured request is handed back to receiveResult, which delivers the chosen document
        // to the activity as a RESULT_OK result for that same request.
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        // Idling first lets the activity handle the result, so the caller can check the toast or
        // the preview straight away.
        app.idle();
        return request;
    }

    /** Signs the account in through NativeApi and leaves a 1-month checkout purchase, unpaid. */
    private static void checkoutFor(String user) throws Exception {
        NativeApi.customer("entrar", new JSONObject().put("username", user).put("password", "clave123"));
        // No codes and one month of music and packages; after approval this is what later shows as
        // "30 días restantes".
        NativeApi.customer("compras/crear", new JSONObject().put("intent", "pruebaretorno01").put("codes", new JSONArray())
                .put("musicMonths", 1).put("packageMonths", 1));
    }

    @Test public void musicOrderShowsTheQrAndReopensWhilePending() {
        orderMusic();
        assertTrue(app.shows("Total a transferir: $9.900 COP"));
        // The QR image arrives after the dialog, so the test waits for a drawable rather than
        // checking it at once.
        app.waitFor(() -> ((ImageView) app.find("QR de pago Nequi Negocios")).getDrawable() != null);
        // Exactly one fetch of the QR, so the dialog does not load it twice.
        assertEquals(1, count("GET tienda.example /pagos/qr-nequi.png|"));
        app.click("Continuar sin comprobante");
        Intent whatsapp = started();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals(ORDER_TEXT, whatsapp.getData().getQueryParameter("text"));
        // Continuing without a receipt closes the dialog but leaves the order pending.
        assertFalse(app.shows("Pedido M00001"));
        app.waitForText("Ver pedido pendiente");
        app.click("Ver pedido pendiente");
        app.waitForText("Pedido M00001");
        // Reopening the pending order did not create a new one: the order endpoint was posted only
        // once.
        assertEquals(1, count("POST pedidos.tienda.example /api/musica/pedido|"));
    }

    @Test public void receiptMustBeAnImageAndIsSharedWithTheOrder() throws Exception {
        // Registers the provider under the authority "recibos", so both URIs below resolve to it
        // for their type.
        Robolectric.setupContentProvider(Documents.class, "recibos");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://recibos/pago.png");
        // Only the .png URI gets content: an 8x8 PNG. The .pdf pick is refused on its type before
        // anything is read.
        shadowOf(app.activity.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        orderMusic();
        Intent request = pick(null, Uri.parse("content://recibos/pago.pdf"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The picker request itself asks for images only; the PDF arrives anyway because the test
        // injects it.
        assertEquals("image/*", request.getType());
        assertEquals("Selecciona una imagen de tu comprobante.", app.toast());
        // After the rejection there is no receipt to send, so the send action is absent.
        assertFalse(app.shows("Enviar comprobante"));
        pick("Ver pedido pendiente", image);
        app.waitFor(() -> ((ImageView) app.find("Vista previa del comprobante")).getDrawable() != null);
        app.click("Compartir por WhatsApp");
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        // The share carries the very URI that was picked, with the type the provider reports for
        // it, plus the same order text as before.
        assertEquals(image, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(ORDER_TEXT, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void commerceTotalsFollowTheMusicPlansAndPayingOpensTheCheckout() {
        app.signIn("comercio", "clave123");
        app.click("◉ Mi perfil");
        app.quiet();
        // Keeps this view so that the check below can tell by identity when the plan card has been
        // drawn again.
        View buy = app.find("Comprar");
        app.click("Comprar");
        app.waitForText("Tu compra");
        // Defaults: 1 month and 1 package, $9.900.
        assertTrue(app.shows("Total: $9.900 COP"));
        app.click("6 meses");
        app.type("Cantidad de paquetes", "2");
        // 6 months × 2 packages = 12 package-months, and $106.800 / 12 = $8.900 each. Passing
        // app.screen() puts the visible text in the failure message.
        assertTrue(app.screen(), app.shows("Total: $106.800 COP"));
        app.click("1 año");
        app.type("Cantidad de paquetes", "101");
        // 101 packages disables the purchase button.
        assertFalse(app.find("Comprar").isEnabled());
        app.type("Cantidad de paquetes", "3");
        // 1 year × 3 packages = 36 package-months, and $284.400 / 36 = $7.900 each, so longer
        // plans cost less per month.
        assertTrue(app.shows("Total: $284.400 COP"));
        app.click("Comprar");
        app.waitFor(() -> !app.shows("Tu compra"));
        assertEquals(1, count("POST pedidos.tienda.example /api/compras/crear|"));
        Intent checkout = started();
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        // Paying leaves the app for the checkout host in a view intent.
        assertEquals("checkout.wompi.co", checkout.getData().getHost());
        // The refresh after paying redraws the plan card: still unpaid.
        app.waitFor(() -> app.find("Comprar") != buy);
        assertFalse(app.shows("días restantes"));
    }

    @Test public void checkoutReturnShowsTheAccountAndTheApprovedPlan() throws Exception {
        // The purchase is created outside the UI, and the relaunch makes the app start with that
        // account and purchase in place.
        checkoutFor("comercio");
        app.relaunch();
        app.waitForText("Hola, Mario Gómez");
        // Takes the number of state requests before the return link, so the wait below counts only
        // the new ones.
        int states = count("/api/musica/estado");
        // The return URL reaches the running activity as a new intent, as the link opening the app
        // again would.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tienda.example/pagos/retorno?id=1")));
        app.idle();
        assertTrue(app.shows("Tu cuenta de música"));
        // The return's refresh and the resume's: both answered before the order is approved.
        app.waitFor(() -> count("/api/musica/estado") >= states + 2);
        assertTrue(app.shows("Comprar"));
        // After approval, the test advances the clock and waits for the app to show the plan: one
        // month bought gives 30 days, and Renovar appears.
        App.backend.approveOrder("comercio");
        app.advance(3000);
        app.waitForText("30 días restantes");
        assertTrue(app.shows("Renovar"));
    }

    @Test public void notificationMovieOpensItsDetailsForTheCart() {
        app.signIn("ana", "clave123");
        // An id of 1003x leaves the app on the greeting, and the extra stays on the activity's
        // intent.
        relaunch(new Intent(Intent.ACTION_MAIN).putExtra("movie_id", "1003x"));
        app.waitForText("Hola, Ana Ruiz");
        assertEquals("1003x", app.activity.getIntent().getStringExtra("movie_id"));
        relaunch(new Intent(Intent.ACTION_MAIN).putExtra("movie_id", "1003"));
        app.waitForText("Risas en Familia");
        // An id of 1003 opens that movie, and the extra is removed from the intent once it is
        // used.
        assertNull(app.activity.getIntent().getStringExtra("movie_id"));
        app.click("Añadir al carrito");
        assertEquals("Añadida al carrito", app.toast());
    }

    /** Closes the activity and launches it again with this intent. */
    private void relaunch(Intent intent) {
        // Takes the current activity through pause, stop and destroy before app.start launches
        // another with the new intent.
        app.controller.pause().stop().destroy();
        app.start(intent);
    }
}
