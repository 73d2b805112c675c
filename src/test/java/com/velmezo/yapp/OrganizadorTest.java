/*
 * Robolectric tests of the event administration screen and its report dialogs, checked against the
 * server records that Store reads and edits. The helpers work in sequence. comprar logs a buyer
 * in, saves a cart through ApiConnection and pays it with Gateway.paid set. abrir logs the
 * organiser in, opens AdministracionEventosActivity with the event parsed from its server record,
 * and waits for the loading dialog to close. A test then reads the screen's TextViews, or clicks a
 * button, waits for the "FullScreenFragment" it adds and collects the texts of that view tree.
 * Some tests switch the network off and on through the shadow ConnectivityManager to reach the
 * offline paths.
 */
package com.velmezo.yapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.EventoJsonParser;
import com.velmezo.yapp.utils.provider.ApiConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.Gateway;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrganizadorTest extends YappTestBase {

    /** The user buys the tickets through the app's own calls, the card accepted. */
    private static void comprar(String email, int idEvento, String... detalles) throws Exception {
        logIn(email);
        // The details go out as a JSON array of the given strings. The answer's "creado" object
        // holds, under key "0", the cart id that the payment call needs.
        String carrito = new JSONObject(ApiConnection.guardarTransaccionBac(String.valueOf(idEvento), new JSONArray(detalles).toString()))
                .getJSONObject("creado").getString("0");
        // Must be set before hacerPago. The cart id from the step above ties this payment to those
        // details.
        Gateway.paid = true;
        ApiConnection.hacerPago(String.valueOf(idEvento), "1", carrito, "4111111111111111", "12/30", "123", "");
    }

    /** My events' admin button: the event's creator opens its administration screen. */
    private ActivityController<AdministracionEventosActivity> abrir(String email, int idEvento) throws Exception {
        logIn(email);
        // new JSONObject on the record's text gives the parser an object of its own, so edits made
        // on it before parsing leave the server record as it is.
        Event evento = new EventoJsonParser().parse(new JSONObject(Store.find("events", "Id_Evento", idEvento).toString()));
        Intent intent = new Intent(app(), AdministracionEventosActivity.class).putExtra("tipo", 1)
                .putExtra(app().getString(R.string.evento_extra), evento);
        // setup() runs create, start and resume, so the screen has already asked for its figures
        // when it returns.
        ActivityController<AdministracionEventosActivity> c = Robolectric.buildActivity(AdministracionEventosActivity.class, intent).setup();
        // The wait happens only when online. Offline callers read the screen right after setup.
        if (ApiConnection.isOnline(app())) cargado();
        return c;
    }

    private void cargado() throws Exception {
        // Takes the hiding of the latest dialog as the sign that the figures have loaded. Some
        // dialog must have been shown before the call.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String texto(AdministracionEventosActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ConnectivityManager red() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Clicks the button and waits for the full-screen dialog it opens to show its view. */
    private static View dialogo(AdministracionEventosActivity a, int boton) throws Exception {
        a.findViewById(boton).performClick();
        waitFor(() -> {
            // The fragment is added after the click and its view is made later still, so both must
            // exist before the view is returned.
            Fragment f = a.getSupportFragmentManager().findFragmentByTag("FullScreenFragment");
            return f != null && f.getView() != null;
        });
        return a.getSupportFragmentManager().findFragmentByTag("FullScreenFragment").getView();
    }

    /**
     * A depth-first walk that appends the text of every TextView, Buttons and EditTexts included,
     * in child order. It returns the list it was given.
     */
    private static List<String> textos(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // The type is tested in the loop condition, so a plain View adds at most its own text and
        // recurses no further.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void figuresComeFromThePurchasesAndStayOffline() throws Exception {
        // The connected NetworkInfo is kept so the network can be restored after the offline
        // check.
        NetworkInfo conectada = red().getActiveNetworkInfo();
        shadowOf(red()).setActiveNetworkInfo(null);
        abrir("carlos@yapp.test", 1);
        assertEquals(app().getString(R.string.cargar_datos_basicos), ShadowToast.getTextOfLatestToast());

        shadowOf(red()).setActiveNetworkInfo(conectada);
        // This one purchase must show as 3 tickets and USD 110.00, counted today, this week, this
        // month and in total.
        comprar("maria@yapp.test", 1, "101~2~1~", "102~1~1~");
        ActivityController<AdministracionEventosActivity> c = abrir("carlos@yapp.test", 1);
        AdministracionEventosActivity a = c.get();
        assertEquals("3", texto(a, R.id.tv_tickets_hoy));
        assertEquals("3", texto(a, R.id.tv_tickets_semana));
        assertEquals("3", texto(a, R.id.tv_tickets_total));
        assertEquals("USD 110.00", texto(a, R.id.tv_dollar_hoy));
        assertEquals("USD 110.00", texto(a, R.id.tv_dollar_mes));
        // The button that opens the sales report carries the same ticket count.
        assertEquals("3", texto(a, R.id.btn_cantidad_tiquetes));

        // Back to the screen after another sale: the figures are fetched again.
        comprar("ana@yapp.test", 1, "101~1~1~");
        // The organiser logs in again because comprar left the buyer logged in.
        logIn("carlos@yapp.test");
        // Running the lifecycle through stop and restart makes the screen fetch again. The later
        // one-ticket purchase raises the total from 3 to 4.
        c.pause().stop().restart().start().resume();
        cargado();
        assertEquals("4", texto(a, R.id.tv_tickets_total));

        // Offline, a newly opened screen must show the figures of the latest online load: 4
        // tickets and USD 135.00, which is 110.00 plus 25.00 from the later sale.
        shadowOf(red()).setActiveNetworkInfo(null);
        a = abrir("carlos@yapp.test", 1).get();
        assertEquals("4", texto(a, R.id.tv_tickets_mes));
        assertEquals("USD 135.00", texto(a, R.id.tv_dollar_total));
        assertEquals("4", texto(a, R.id.btn_cantidad_tiquetes));
    }

    /**
     * An event id the server lacks makes the figures call fail. The screen must toast the error
     * and finish.
     */
    @Test
    public void noFiguresFromTheServerCloseTheScreenWithTheError() throws Exception {
        logIn("carlos@yapp.test");
        // An event the server does not hold: it answers the figures with an error.
        Event evento = new EventoJsonParser().parse(new JSONObject(Store.find("events", "Id_Evento", 1).toString()).put("Id_Evento", 999));
        Intent intent = new Intent(app(), AdministracionEventosActivity.class).putExtra(app().getString(R.string.evento_extra), evento);
        AdministracionEventosActivity a = Robolectric.buildActivity(AdministracionEventosActivity.class, intent).setup().get();
        cargado();
        assertEquals(app().getString(R.string.errorLoadingData), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void salesReportShowsEachTypeTheCourtesiesAndTotals() throws Exception {
        AdministracionEventosActivity a = abrir("ana@yapp.test", 9).get();
        View v = dialogo(a, R.id.btn_cantidad_tiquetes);
        // The report fills after the dialog shows, so the test waits for the courtesies label
        // before reading all the texts.
        waitFor(() -> textos(v, new ArrayList<>()).contains(app().getString(R.string.cortesias)));
        List<String> t = textos(v, new ArrayList<>());
        // Passing the text list as the message shows every text found when the check fails. The
        // report must hold CRC 36,000.00, a type named General and the counts 5 and 2.
        assertTrue(t.toString(), t.contains("CRC 36,000.00") && t.contains("General") && t.contains("5") && t.contains("2"));
        // Sales and scan lines come from format strings, so the expected texts are built from the
        // same resources and counts.
        assertEquals(app().getString(R.string.ventas_cantidad, 3), ((TextView) v.findViewById(R.id.tv_ventas)).getText().toString());
        assertEquals(app().getString(R.string.escaneo_cantidad, 2), ((TextView) v.findViewById(R.id.tv_escaneo)).getText().toString());
    }

    @Test
    public void financialReportTakesTheCommissionAndOffersAnAdvance() throws Exception {
        // The expected figures are a subtotal of USD 1,140.00, a commission of USD 114.00, which
        // is 10 percent of it, and USD 1,026.00 to receive, which is 1,140.00 less 114.00.
        comprar("maria@yapp.test", 1, "102~19~1~");
        AdministracionEventosActivity a = abrir("carlos@yapp.test", 1).get();
        View v = dialogo(a, R.id.ib_reporte_financiero);
        // The commission is awaited first, since the figures arrive after the dialog shows.
        waitFor(() -> "USD 114.00".equals(((TextView) v.findViewById(R.id.tv_dinero_comision)).getText().toString()));
        assertEquals("USD 1,140.00", ((TextView) v.findViewById(R.id.tv_subtotal_dinero_tipoentrada)).getText().toString());
        assertEquals("USD 1,026.00", ((TextView) v.findViewById(R.id.tv_dinero_recibiras)).getText().toString());
        // The type list fills on its own, so the test also waits for the VIP row before it checks
        // the advance button.
        waitFor(() -> textos(v, new ArrayList<>()).contains("VIP"));
        View adelanto = v.findViewById(R.id.bt_solcitar_adelanto);
        assertEquals(View.VISIBLE, adelanto.getVisibility());
        // The advance button must open WebViewPlusActivity with the advance page's address in the
        // "url" extra.
        adelanto.performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewPlusActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://tickets-app.example/adelantos", web.getStringExtra("url"));
    }

    @Test
    public void pausingSalesSoldOutInTheCart() throws Exception {
        AdministracionEventosActivity a = abrir("carlos@yapp.test", 7).get();
        // Before any pause, the label offers to pause sales.
        assertEquals(app().getString(R.string.pausar, app().getString(R.string.venta)), texto(a, R.id.txt_pausar_venta));
        View v = dialogo(a, R.id.ib_pausar_venta);
        // Two types: availability fields have ids 3 and 4, their messages 7 and 8.
        waitFor(() -> v.findViewById(3) != null);
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) v.findViewById(3)).getInputType());
        // Each of the two types gets availability 0, and its message field, four ids further on,
        // gets the sold-out text.
        for (int i = 3; i <= 4; i++) {
            ((EditText) v.findViewById(i)).setText("0");
            ((EditText) v.findViewById(i + 4)).setText("Agotado");
        }
        // Saving must show the saved toast, write 0 to the first type's server record and switch
        // the label to the activate wording.
        v.findViewById(R.id.bt_guardar_pausar_venta).performClick();
        waitFor(() -> app().getString(R.string.guardado).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, Store.find("modulos", "Id_Modulo_Entradas_Evento", 701).getInt("Cantidad_Entradas_Disponibles"));
        assertEquals(app().getString(R.string.activar, app().getString(R.string.venta)), texto(a, R.id.txt_pausar_venta));

        // A buyer then opens the cart for the same event. The paused type must read as its price,
        // its name and the message typed above.
        logIn("maria@yapp.test");
        Intent intent = new Intent(app(), CarritoActivity.class).putExtra(app().getString(R.string.evento_extra),
                new EventoJsonParser().parse(new JSONObject(Store.find("events", "Id_Evento", 7).toString())));
        CarritoActivity carrito = Robolectric.buildActivity(CarritoActivity.class, intent).setup().get();
        RecyclerView rv = carrito.findViewById(R.id.rv_modulos);
        waitFor(() -> textos(rv, new ArrayList<>()).contains("USD 15.00 - Preventa - Agotado"));

        // An event without ticket types has nothing to save.
        a = abrir("carlos@yapp.test", 10).get();
        dialogo(a, R.id.ib_pausar_venta).findViewById(R.id.bt_guardar_pausar_venta).performClick();
        // With nothing to save, the click must leave the dialog in place, still found by its tag.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("FullScreenFragment") != null);
    }

    @Test
    public void emailGoesToTheTicketHolders() throws Exception {
        // A buyer needs a ticket for event 7 so that the message has a recipient.
        comprar("maria@yapp.test", 7, "701~1~1~");
        ActivityController<AdministracionEventosActivity> c = abrir("carlos@yapp.test", 7);
        AdministracionEventosActivity a = c.get();
        View v = dialogo(a, R.id.ll_enviar_email);
        ((EditText) v.findViewById(R.id.txt_asunto)).setText("Cambio de hora");
        ((EditText) v.findViewById(R.id.txt_msj)).setText("Abrimos a las 8");
        v.findViewById(R.id.btn_enviar_email).performClick();
        // The user leaves the app while it sends.
        c.pause().stop().saveInstanceState(new Bundle());
        waitFor(() -> app().getString(R.string.exito_email).equals(ShadowToast.getTextOfLatestToast()));
        // The outbox must hold exactly one message for the event, addressed to the buyer and
        // carrying the subject typed above.
        List<JSONObject> enviados = Store.where("outbox", "Id_Evento", 7);
        assertEquals(1, enviados.size());
        assertEquals("maria@yapp.test", enviados.get(0).getString("Para"));
        assertEquals("Cambio de hora", enviados.get(0).getString("Asunto"));
    }

    @Test
    public void influencersListTheReferrersOrNone() throws Exception {
        AdministracionEventosActivity a = abrir("ana@yapp.test", 9).get();
        View v = dialogo(a, R.id.btn_referidos_cantidad);
        RecyclerView rv = v.findViewById(R.id.rv_influencers);
        // Two rows are awaited. The flat text list gives each row's name, e-mail and referral
        // count, in row order.
        waitFor(() -> rv.getChildCount() == 2);
        assertEquals("[Carlos Mora, carlos@yapp.test, 2, María Vargas, maria@yapp.test, 1]", textos(rv, new ArrayList<>()).toString());

        // For an event with no referrers, the button must toast that there are none.
        abrir("carlos@yapp.test", 1).get().findViewById(R.id.btn_referidos_cantidad).performClick();
        waitFor(() -> app().getString(R.string.no_influencers).equals(ShadowToast.getTextOfLatestToast()));
    }
}
