/*
 * Robolectric tests drive the event administration screen through two flows: scanning a ticket's
 * QR code with the scanner screen, and paying for a Pro featured plan for an event. abrirAdmin
 * logs in, opens the screen with an event parsed from Store and waits out its loading dialog, and
 * the scanner or purchase screen is then built from the intent that screen started. escanear fakes
 * the camera by rendering the QR image that TicketAdapter draws for a given code and returning it
 * as the camera's "data" extra. The payment tests fill the card form and then check the dialogs
 * and the event's row in Store. The admin controller is kept in a field so a test can stop it
 * while a child screen is in front and restart it afterwards.
 */
package com.velmezo.yapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.braintreepayments.cardform.view.CardForm;
import com.velmezo.yapp.models.EventoJsonParser;
import com.velmezo.yapp.models.Ticket;
import com.velmezo.yapp.utils.adapters.TicketAdapter;
import com.velmezo.yapp.utils.viewholders.TicketViewHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

import server.Gateway;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EscanearDestacarTest extends YappTestBase {

    /**
     * Controller of the last screen abrirAdmin built; tests pause and stop it while a child screen
     * is in front and restart it later, as when the user comes back to it.
     */
    private ActivityController<AdministracionEventosActivity> admin;

    /** The event's administration screen once its figures have loaded (tipo 2: the past tab). */
    private AdministracionEventosActivity abrirAdmin(String email, int idEvento, int tipo) throws Exception {
        logIn(email);
        // The extra is produced by the same parser from the Store row, so the screen gets an event
        // in the shape the app itself hands over.
        Intent intent = new Intent(app(), AdministracionEventosActivity.class).putExtra("tipo", tipo)
                .putExtra(app().getString(R.string.evento_extra), new EventoJsonParser().parse(Store.find("events", "Id_Evento", idEvento)));
        admin = Robolectric.buildActivity(AdministracionEventosActivity.class, intent).setup();
        // Relies on the screen having shown a loading dialog; the wait ends only when that latest
        // dialog has closed, because getLatestDialog returning null would throw instead.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return admin.get();
    }

    private EscanearActivity abrirEscaner(AdministracionEventosActivity a) {
        View escanear = a.findViewById(R.id.fpe_bt_escanear);
        // Checking visibility first means a hidden scan button fails here, not as a silent click
        // that starts nothing.
        assertEquals(View.VISIBLE, escanear.getVisibility());
        escanear.performClick();
        // The scanner is built from the intent the click started, so it receives exactly the
        // extras the admin screen put in.
        return Robolectric.buildActivity(EscanearActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /** Answers the scanner's camera with a picture of the ticket's QR as My tickets draws it; the verdict shown. */
    private String escanear(EscanearActivity esc, String codigo) throws Exception {
        // Takes the camera request still pending; each call consumes one, so a second scan needs a
        // new request first.
        Intent camara = shadowOf(esc).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        // Only the code matters here, since only the drawn QR image is used; the other ticket
        // fields are placeholders.
        TicketAdapter adapter = new TicketAdapter(esc, Collections.singletonList(
                new Ticket(0, 0, 0, false, null, "", new Date(), "", "", codigo, "")));
        TicketViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(esc), 0);
        adapter.onBindViewHolder(holder, 0);
        // The holder's image must carry a BitmapDrawable; anything else fails the cast and the
        // test.
        Bitmap qr = ((BitmapDrawable) holder.qrImage.getDrawable()).getBitmap();
        // The bitmap goes back under "data", the key a camera capture uses for its thumbnail.
        shadowOf(esc).receiveResult(camara, Activity.RESULT_OK, new Intent().putExtra("data", qr));
        TextView resultado = esc.findViewById(R.id.esc_tv_resultado);
        // The verdict counts as arrived once the text is no longer the "verifying" string; the
        // toast must then show the same verdict.
        waitFor(() -> !resultado.getText().toString().equals(esc.getString(R.string.escaner_verificando)));
        assertEquals(resultado.getText().toString(), ShadowToast.getTextOfLatestToast());
        return resultado.getText().toString();
    }

    @Test
    public void escanearEntradaValidaLaMarcaYElReporteLaCuenta() throws Exception {
        // Event 9 opened on the past tab (tipo 2) as ana.
        AdministracionEventosActivity a = abrirAdmin("ana@yapp.test", 9, 2);
        EscanearActivity esc = abrirEscaner(a);
        // Stopping the admin screen now lets restart().resume() later replay the return from the
        // scanner.
        admin.pause().stop();

        assertEquals(a.getString(R.string.escaner_ok), escanear(esc, "c9a1f3e07b2d4c5e8f9a0b1c2d3e4f50"));
        // A valid scan must mark ticket 1 as redeemed in Store.
        assertTrue(Store.find("tickets", "Id_Entrada", 1).getBoolean("Canjeada"));

        esc.finish();
        // Coming back reloads the figures behind a loading dialog, so the test waits for it to
        // close before clicking.
        admin.restart().resume();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        a.findViewById(R.id.btn_cantidad_tiquetes).performClick();
        // Seeded: one sold and one courtesy ticket scanned; now one more.
        waitFor(() -> a.findViewById(R.id.tv_escaneo) != null
                && ((TextView) a.findViewById(R.id.tv_escaneo)).getText().toString().equals(a.getString(R.string.escaneo_cantidad, 3)));
    }

    @Test
    public void entradaYaEscaneadaODeOtroEventoSeRechaza() throws Exception {
        EscanearActivity esc = abrirEscaner(abrirAdmin("ana@yapp.test", 9, 2));

        // A code already redeemed gets the "already scanned" verdict.
        assertEquals(esc.getString(R.string.escaner_ya_escaneada), escanear(esc, "c9b2e4f18c3e5d6f9a0b1c2d3e4f5061"));
        // The first scan consumed the pending camera request; without this click escanear would
        // find no request to answer.
        esc.findViewById(R.id.esc_bt_camara).performClick();
        assertEquals(esc.getString(R.string.escaner_otro_evento), escanear(esc, "caf6c8d5c07c9bad3e4f506172839405"));
        // After the rejected scan, ticket 6 is still not redeemed.
        assertFalse(Store.find("tickets", "Id_Entrada", 6).getBoolean("Canjeada"));
    }

    /** Chooses the pro plan on the event's administration screen and pays it with a card. */
    private RealizarCompraDestacadoActivity pagarPlanPro() throws Exception {
        // carlos opens event 4 on tab 1, the screen that offers the featured plans.
        AdministracionEventosActivity a = abrirAdmin("carlos@yapp.test", 4, 1);
        a.findViewById(R.id.btn_destacar_evento).performClick();
        // Choosing Pro in the plan dialog starts the purchase screen, which is built from that
        // intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pro).performClick();
        RealizarCompraDestacadoActivity compra = Robolectric.buildActivity(RealizarCompraDestacadoActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        admin.pause().stop();
        assertEquals("Pro", ((TextView) compra.findViewById(R.id.tipo_evento_destacar)).getText().toString());
        // A substring check, so whatever surrounds the amount in the total text does not matter.
        assertTrue(((TextView) compra.findViewById(R.id.txt_total)).getText().toString().contains("69"));
        CardForm form = compra.findViewById(R.id.card_form);
        form.getCardEditText().setText("4111111111111111");
        form.getExpirationDateEditText().setText("1230");
        form.getCvvEditText().setText("123");
        ((Switch) compra.findViewById(R.id.sw_acepto_terminos)).setChecked(true);
        // Returns right after the click; each test waits for the dialog it expects.
        compra.findViewById(R.id.btn_realizar_compra).performClick();
        return compra;
    }

    @Test
    public void destacarLoRechazaLaPasarela() throws Exception {
        pagarPlanPro();

        // Gateway.paid is not set here, and the test expects the gateway's denial, whose message
        // contains "denegada".
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.msj_error) != null);
        TextView error = ShadowDialog.getLatestDialog().findViewById(R.id.msj_error);
        assertTrue(error.getText().toString().contains("denegada"));
        JSONObject evento = Store.find("events", "Id_Evento", 4);
        // A denied payment leaves the event unfeatured with its radius still at 25.
        assertEquals(0, evento.getInt("EventoDestacado"));
        assertEquals(25, evento.getInt("Radio_Exposicion"));
    }

    @Test
    public void destacarPagadoLoDestacaYVuelveAAdministracion() throws Exception {
        // Setting Gateway.paid before paying is what lets this payment go through.
        Gateway.paid = true;
        RealizarCompraDestacadoActivity compra = pagarPlanPro();

        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_id_compra) != null);
        JSONObject evento = Store.find("events", "Id_Evento", 4);
        assertEquals(1, evento.getInt("EventoDestacado"));
        // After payment the event is featured and its radius is raised from 25 to 100.
        assertEquals(100, evento.getInt("Radio_Exposicion"));
        // "Done" on the receipt dialog must start the administration screen again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_listo).performClick();
        Intent vuelta = shadowOf(compra).getNextStartedActivity();
        assertEquals(AdministracionEventosActivity.class.getName(), vuelta.getComponent().getClassName());
        // CLEAR_TOP and SINGLE_TOP: the administration screen below comes back with the intent.
        admin.restart().newIntent(vuelta).resume();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Once the event is featured, its featured-plan section is hidden.
        assertEquals(View.GONE, admin.get().findViewById(R.id.ll_container_destacado).getVisibility());
    }

    @Test
    public void unPagoSinRespuestaUtilNoDejaLaCargaAbierta() throws Exception {
        // A first, declined payment leaves the screen fully set up with an error dialog before the
        // direct calls below.
        RealizarCompraDestacadoActivity compra = pagarPlanPro();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.msj_error) != null);
        String inesperado = compra.getString(R.string.error_inesperado);

        // The server's answer without its messages, then a payment page whose body is not JSON.
        compra.displayDialogLoading("");
        Dialog carga = ShadowDialog.getLatestDialog();
        // A reply holding only result 1 has no messages; the screen must still close the loading
        // dialog and show the generic unexpected error.
        compra.callbackHacerPagoDestacado(new JSONObject().put("result", 1));
        assertFalse(carga.isShowing());
        assertEquals(inesperado, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msj_error)).getText().toString());
        compra.displayDialogLoading("");
        carga = ShadowDialog.getLatestDialog();
        // The payment page's JavaScript bridge gets an HTML body that is not JSON and must end the
        // same way as the case above.
        compra.new PayCardJavaScriptInterface(compra).showHTML("<b>Error</b>");
        assertFalse(carga.isShowing());
        assertEquals(inesperado, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msj_error)).getText().toString());

        // Paying without a connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        compra.findViewById(R.id.btn_realizar_compra).performClick();
        // With no connection, the click must not leave a dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
