/*
 * Robolectric tests of the ticket purchase flow against the test server's Store and Gateway: an
 * event's cart, the discount-code fragment, custom fields, the payment screen and its success or
 * error dialog. carrito logs in and opens a cart, click presses row buttons, checkout leaves the
 * cart through the timed wait dialog, and pagar fills and submits the payment screen; dialogCon
 * then picks the result dialog by a view it contains. Several tests edit Store rows while a screen
 * is open to reproduce sold-out modules, a lost cart or a cancelled event, and check that no wait
 * dialog is left showing.
 */
package com.velmezo.yapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.braintreepayments.cardform.view.CardForm;
import com.velmezo.yapp.models.EventoJsonParser;
import com.velmezo.yapp.utils.provider.ApiConnection;
import com.velmezo.yapp.utils.provider.CurrencyFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import server.Gateway;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CompraTest extends YappTestBase {

    /**
     * Controller of the latest cart, kept so a test can pause and resume that screen after carrito
     * has returned it.
     */
    private ActivityController<CarritoActivity> ultimoCarrito;

    /** Ana opens the cart of the event and its ticket modules load. */
    private CarritoActivity carrito(long idEvento) throws Exception {
        logIn("ana@yapp.test");
        // The event goes into the intent as the model parsed from its Store row.
        Intent intent = new Intent(app(), CarritoActivity.class).putExtra(app().getString(R.string.evento_extra),
                new EventoJsonParser().parse(Store.find("events", "Id_Evento", idEvento)));
        ultimoCarrito = Robolectric.buildActivity(CarritoActivity.class, intent).setup();
        CarritoActivity a = ultimoCarrito.get();
        RecyclerView rv = a.findViewById(R.id.rv_modulos);
        // Module rows load from the server after setup, so the cart is only returned once at least
        // one row is laid out.
        waitFor(() -> rv.getChildCount() > 0);
        return a;
    }

    /**
     * row is a child index of the RecyclerView, not an adapter position, so it only names the
     * intended module while the list is scrolled to the top.
     */
    private static void click(Activity a, int row, int button, int times) {
        RecyclerView rv = a.findViewById(R.id.rv_modulos);
        for (int i = 0; i < times; i++) rv.getChildAt(row).findViewById(button).performClick();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Builds the text the total view should show from the total_costo format, e.g. total("USD",
     * "135.00").
     */
    private static String total(String moneda, String monto) {
        return app().getString(R.string.total_costo, moneda, monto);
    }

    /** The screen opened after the "please wait" dialog that follows a saved transaction. */
    private static Intent despuesDeEspera(Activity a) throws Exception {
        // Each poll advances the main looper by 500 ms so the wait dialog's delayed hand-off can
        // run; peek leaves the intent for getNextStartedActivity to return.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent checkout(CarritoActivity a) throws Exception {
        a.findViewById(R.id.btn_compra).performClick();
        return despuesDeEspera(a);
    }

    private static RealizarCompraActivity pagar(Intent next) throws Exception {
        return pagar(next, 4);
    }

    /** Accepts the terms, fills the card form when it shows, and pays once the featured events are in. */
    private static RealizarCompraActivity pagar(Intent next, int destacados) throws Exception {
        RealizarCompraActivity p = Robolectric.buildActivity(RealizarCompraActivity.class, next).setup().get();
        // listaEventos is private, so its size is read by reflection; payment is sent only after
        // it holds the expected count, 4 unless a test cancels an event.
        Field f = RealizarCompraActivity.class.getDeclaredField("listaEventos");
        f.setAccessible(true);
        waitFor(() -> ((List<?>) f.get(p)).size() == destacados);
        CardForm card = p.findViewById(R.id.card_form);
        // The card form is filled only when shown, so the same helper also serves a total where
        // the form is hidden.
        if (card.isShown()) {
            card.getCardEditText().setText("4111111111111111");
            // MMYY with a two-digit year two ahead of the current one, so the card date lies in
            // the future.
            card.getExpirationDateEditText().setText("12" + (Calendar.getInstance().get(Calendar.YEAR) % 100 + 2));
            card.getCvvEditText().setText("123");
        }
        ((Switch) p.findViewById(R.id.sw_acepto_terminos)).setChecked(true);
        p.findViewById(R.id.btn_realizar_compra).performClick();
        return p;
    }

    private static Dialog dialogCon(int id) throws Exception {
        // Picks the result dialog by a view only it contains, such as txt_id_compra for success or
        // msj_error for a declined card.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** No "please wait" dialog is left over the screen. */
    private static void sinEsperaAbierta() {
        // Fails if any shown ProgressDialog is still showing after an error path.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    /**
     * Depth-first with the parent before its children, so views come out in layout order; the
     * custom-fields test indexes its lists by that order.
     */
    private static <T extends View> List<T> vistas(View v, Class<T> tipo, List<T> out) {
        if (tipo.isInstance(v)) out.add(tipo.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) vistas(((ViewGroup) v).getChildAt(i), tipo, out);
        return out;
    }

    @Test
    public void cartTotalFollowsPlusAndMinus() throws Exception {
        CarritoActivity a = carrito(1);
        // An empty cart hides the buy button.
        assertEquals(View.GONE, a.findViewById(R.id.btn_compra).getVisibility());
        click(a, 0, R.id.btn_mas, 3);
        click(a, 1, R.id.btn_mas, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_compra).getVisibility());
        // Three of row 0 and one of row 1: 3 × 25 + 60 = 135; the minus below drops one 25, giving
        // 110, which is also saved under total_compra.
        assertEquals(total("USD", "135.00"), text(a.findViewById(R.id.txt_total)));
        click(a, 0, R.id.btn_menos, 1);
        assertEquals(total("USD", "110.00"), text(a.findViewById(R.id.txt_total)));
        assertEquals(110f, prefs().getFloat(app().getString(R.string.total_compra), 0), 0.001);

        // Going from 3 to 2 keeps the module in the purchase.
        assertEquals(RealizarCompraActivity.class.getName(), checkout(a).getComponent().getClassName());
        // Entradas holds one entry per ticket: 2 + 1 = 3.
        assertEquals(3, Store.where("carritos", "Id_Usuario", 1).get(0).getJSONArray("Entradas").length());
    }

    @Test
    public void freeEventTicketsAreRegisteredWithZeroTotal() throws Exception {
        // One of the four featured events is cancelled, so the success dialog has three to show.
        Store.find("events", "Id_Evento", 5).put("Cancelado", true);
        // Event 2's tickets are free, so the purchase below is recorded with Monto 0.
        CarritoActivity a = carrito(2);
        click(a, 0, R.id.btn_mas, 2);
        RealizarCompraActivity p = pagar(checkout(a), 3);

        Dialog exito = dialogCon(R.id.txt_id_compra);
        assertEquals(View.VISIBLE, exito.findViewById(R.id.img_evento_3).getVisibility());
        assertEquals(View.GONE, exito.findViewById(R.id.img_evento_4).getVisibility());
        // The impression count matches the featured events shown, three here and four in the paid
        // test.
        waitFor(() -> Store.table("impressions").length() == 3);
        JSONObject compra = Store.where("purchases", "Id_Usuario", 1).get(0);
        assertEquals(0, compra.getDouble("Monto"), 0);
        assertEquals(compra.optString("Id_Compra"), text(exito.findViewById(R.id.txt_id_compra)));
        // getTickets returns a JSON string; both tickets of this purchase come back.
        JSONArray tiquetes = new JSONArray(ApiConnection.getTickets(0));
        assertEquals(2, tiquetes.length());
        assertEquals("Taller de Fotografía Urbana", tiquetes.getJSONObject(0).getString("Nombre_Evento"));

        exito.findViewById(R.id.btn_mis_tiquetes).performClick();
        // The my-tickets button opens the home screen with current_slide set to 1.
        assertEquals(HomeBottomNavActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, prefs().getInt(app().getString(R.string.current_slide), 0));
    }

    @Test
    public void paidPurchaseIsDeclinedByTheGateway() throws Exception {
        CarritoActivity a = carrito(1);
        click(a, 1, R.id.btn_mas, 1);
        // Row 1 costs 60, so a card payment is needed; the gateway declines it and no purchase or
        // ticket is written.
        RealizarCompraActivity p = pagar(checkout(a));

        Dialog error = dialogCon(R.id.msj_error);
        assertEquals("Transacción denegada. La tarjeta fue rechazada por el emisor.", text(error.findViewById(R.id.msj_error)));
        assertTrue(Store.where("purchases", "Id_Usuario", 1).isEmpty());
        assertTrue(Store.where("tickets", "Id_Usuario", 1).isEmpty());

        // "Otra tarjeta" goes back to the event, whose new cart starts empty while the first one is still alive.
        error.findViewById(R.id.btn_otra_tarjeta).performClick();
        assertEquals(EventoActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        // A fresh cart for the same event; after checkout the latest cart row holds only its
        // single new ticket.
        CarritoActivity otro = carrito(1);
        click(otro, 0, R.id.btn_mas, 1);
        assertEquals(RealizarCompraActivity.class.getName(), checkout(otro).getComponent().getClassName());
        List<JSONObject> carritos = Store.where("carritos", "Id_Usuario", 1);
        assertEquals(1, carritos.get(carritos.size() - 1).getJSONArray("Entradas").length());
    }

    @Test
    public void paidPurchaseSucceedsWhenTheGatewayPays() throws Exception {
        // Makes the test gateway approve the charge.
        Gateway.paid = true;
        // A code applied on an earlier purchase does not keep the discount dialog away from the next one.
        prefs().edit().putBoolean("codigoPromocionalAplicado", true).commit();
        CarritoActivity a = carrito(1);
        click(a, 1, R.id.btn_mas, 2);
        // Two tickets of the 60 module: 2 × 60 = 120, the purchase Monto checked below.
        pagar(checkout(a));

        Dialog exito = dialogCon(R.id.txt_id_compra);
        // The success path resets the flag that was set before the purchase.
        assertFalse(prefs().getBoolean("codigoPromocionalAplicado", true));
        JSONObject compra = Store.where("purchases", "Id_Usuario", 1).get(0);
        assertEquals(120, compra.getDouble("Monto"), 0.001);
        assertEquals(compra.optString("Id_Compra"), text(exito.findViewById(R.id.txt_id_compra)));
        JSONArray tiquetes = new JSONArray(ApiConnection.getTickets(0));
        assertEquals(2, tiquetes.length());
        // The second ticket returned belongs to the VIP module bought here.
        assertEquals("VIP", tiquetes.getJSONObject(1).getString("Nombre_Modulo"));
        waitFor(() -> Store.table("impressions").length() == 4);
    }

    @Test
    public void discountCodeLowersTheTotalAndAnUnknownOneIsRefused() throws Exception {
        CarritoActivity a = carrito(1);
        ((Switch) a.findViewById(R.id.sw_codigo_descuento)).setChecked(true);
        // With the discount switch on, the buy button opens the code fragment instead of going to
        // payment.
        click(a, 0, R.id.btn_mas, 2);
        a.findViewById(R.id.btn_compra).performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("FullScreenFragment") != null);
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("FullScreenFragment");
        // Idles the looper so the fragment's view exists before its fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        EditText codigo = f.getView().findViewById(R.id.ed_codigo_evento);

        // An unknown code gets the no_existe_o_no_relacionado message, dismissed with its positive
        // button.
        codigo.setText("NOEXISTE");
        f.getView().findViewById(R.id.btn_verificar_codigo).performClick();
        Dialog msg = dialogCon(R.id.mensaje);
        assertEquals(app().getString(R.string.no_existe_o_no_relacionado), text(msg.findViewById(R.id.mensaje)));
        ((AlertDialog) msg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        codigo.setText("JAZZ20");
        f.getView().findViewById(R.id.btn_verificar_codigo).performClick();
        // Waits for a new message dialog, not the dismissed one, then confirms; a success dialog
        // follows and its confirm starts the wait before payment.
        waitFor(() -> ShadowDialog.getLatestDialog() != msg && ShadowDialog.getLatestDialog().findViewById(R.id.mensaje) != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            View t = ShadowDialog.getLatestDialog().findViewById(R.id.titulo);
            return t != null && text(t).equals(app().getString(R.string.exito));
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        RealizarCompraActivity p = Robolectric.buildActivity(RealizarCompraActivity.class, despuesDeEspera(a)).setup().get();
        // JAZZ20 brings each ticket from 25 to 20, so 2 × 20 = 40, and the cart stores the reduced
        // Precio.
        assertEquals(total("USD", "40.00"), text(p.findViewById(R.id.txt_total)));
        JSONArray entradas = Store.where("carritos", "Id_Usuario", 1).get(0).getJSONArray("Entradas");
        assertEquals(20, entradas.getJSONObject(0).getDouble("Precio"), 0.001);

        // Back in the cart, the started purchase is dropped and a code may be applied again.
        assertTrue(prefs().getBoolean("codigoPromocionalAplicado", false));
        // Pausing and resuming the stored controller brings the cart back to the front.
        ultimoCarrito.pause().resume();
        assertFalse(prefs().getBoolean("codigoPromocionalAplicado", true));
    }

    @Test
    public void requiredCustomFieldLeftEmptyStopsTheCheckout() throws Exception {
        // Event 7 has custom fields, so the buy button starts the form screen at once, with no
        // wait dialog.
        CarritoActivity a = carrito(7);
        click(a, 0, R.id.btn_mas, 1);
        a.findViewById(R.id.btn_compra).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CampoPersonalizadosActivity.class.getName(), next.getComponent().getClassName());
        CampoPersonalizadosActivity c = Robolectric.buildActivity(CampoPersonalizadosActivity.class, next).setup().get();
        // The fields exist only once content_loading is GONE.
        waitFor(() -> c.findViewById(R.id.content_loading).getVisibility() == View.GONE);
        // Nombre completo (required), correo (required), teléfono, comentarios, ciudad.
        List<EditText> campos = vistas(c.findViewById(R.id.content_campos), EditText.class, new ArrayList<>());
        List<Switch> switches = vistas(c.findViewById(R.id.content_campos), Switch.class, new ArrayList<>());
        // Only e-mail and city are filled, leaving the required name empty.
        campos.get(1).setText("ana@yapp.test");
        campos.get(4).setText("Liberia");
        switches.get(1).setChecked(true);

        c.findViewById(R.id.btn_continuar_campos).performClick();
        assertEquals(app().getString(R.string.campos_requeridos_vacios), ShadowToast.getTextOfLatestToast());
        // A second of idling gives any delayed step time to run, so the empty cart table shows
        // none was created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Store.where("carritos", "Id_Usuario", 1).isEmpty());

        campos.get(0).setText("Ana Ruiz");
        // Meanwhile the module sells out: the form says so and stays usable.
        JSONObject preventa = Store.find("modulos", "Id_Modulo_Entradas_Evento", 701).put("Cantidad_Entradas_Disponibles", 0);
        // With the module at 0 available the server refuses, a toast says so and no wait dialog is
        // left.
        c.findViewById(R.id.btn_continuar_campos).performClick();
        waitFor(() -> app().getString(R.string.transaccion_entradas_insuficientes).equals(ShadowToast.getTextOfLatestToast()));
        sinEsperaAbierta();

        // Restoring stock lets the same form go on to payment, and the cart entry keeps the
        // answers as "Label: value" text.
        preventa.put("Cantidad_Entradas_Disponibles", 60);
        c.findViewById(R.id.btn_continuar_campos).performClick();
        assertEquals(RealizarCompraActivity.class.getName(), despuesDeEspera(c).getComponent().getClassName());
        String datos = Store.where("carritos", "Id_Usuario", 1).get(0).getJSONArray("Entradas").getJSONObject(0).getString("Campos");
        assertTrue(datos, datos.contains("Nombre completo: Ana Ruiz") && datos.contains("Ciudad: Liberia"));
    }

    @Test
    public void ticketsSoldOutMeanwhileAreToldOnPaidAndFreeCarts() throws Exception {
        CarritoActivity a = carrito(1);
        // Two of module 102 are chosen before its stock drops to 1, so the checkout is refused
        // with a toast.
        click(a, 1, R.id.btn_mas, 2);
        Store.find("modulos", "Id_Modulo_Entradas_Evento", 102).put("Cantidad_Entradas_Disponibles", 1);
        a.findViewById(R.id.btn_compra).performClick();
        waitFor(() -> app().getString(R.string.transaccion_entradas_insuficientes).equals(ShadowToast.getTextOfLatestToast()));
        sinEsperaAbierta();

        // Clears the first toast so the next wait cannot be satisfied by it.
        ShadowToast.reset();
        CarritoActivity gratis = carrito(2);
        click(gratis, 0, R.id.btn_mas, 2);
        Store.find("modulos", "Id_Modulo_Entradas_Evento", 201).put("Cantidad_Entradas_Disponibles", 1);
        gratis.findViewById(R.id.btn_compra).performClick();
        waitFor(() -> app().getString(R.string.transaccion_entradas_insuficientes).equals(ShadowToast.getTextOfLatestToast()));
        sinEsperaAbierta();
        // Neither refusal leaves a cart on the server.
        assertTrue(Store.where("carritos", "Id_Usuario", 1).isEmpty());
    }

    @Test
    public void anOpenCartLeftOnTheServerIsReplacedWithoutLeavingADialog() throws Exception {
        // An open, empty cart sits on the server before the cart screen opens.
        Store.insert("carritos", "Id_Carrito", new JSONObject().put("Id_Usuario", 1).put("Id_Evento", 1)
                .put("Estado", "abierto").put("Entradas", new JSONArray()));
        CarritoActivity a = carrito(1);
        click(a, 0, R.id.btn_mas, 1);
        assertEquals(RealizarCompraActivity.class.getName(), checkout(a).getComponent().getClassName());
        sinEsperaAbierta();
        // Checkout replaces it: one cart remains, holding the new ticket.
        List<JSONObject> carritos = Store.where("carritos", "Id_Usuario", 1);
        assertEquals(1, carritos.size());
        assertEquals(1, carritos.get(0).getJSONArray("Entradas").length());
    }

    @Test
    public void freeRegistrationOfACartTheServerNoLongerHasIsRefused() throws Exception {
        CarritoActivity a = carrito(2);
        click(a, 0, R.id.btn_mas, 1);
        Intent next = checkout(a);
        // Deletes the cart after checkout so the free registration finds none.
        Store.remove("carritos", Store.where("carritos", "Id_Usuario", 1).get(0));
        pagar(next);

        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The refusal is a plain AlertDialog with datos_incompletos, and no purchase is written.
        assertEquals(app().getString(R.string.datos_incompletos), text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        sinEsperaAbierta();
        assertTrue(Store.where("purchases", "Id_Usuario", 1).isEmpty());
    }

    @Test
    public void rowsKeepTheirButtonsAndCountWhenScrolledAwayAndBack() throws Exception {
        // Event 9's only module is sold out; twelve more zones with tickets make the list scroll.
        for (int i = 1; i <= 12; i++)
            Store.insert("modulos", "Id_Modulo_Entradas_Evento", new JSONObject(Store.find("modulos", "Id_Modulo_Entradas_Evento", 901).toString())
                    .put("Nombre", "Zona " + i).put("Cantidad_Entradas_Disponibles", 10));
        // Each copy comes from a toString round-trip, so every inserted row is a separate
        // JSONObject.
        CarritoActivity a = carrito(9);
        RecyclerView rv = a.findViewById(R.id.rv_modulos);
        click(a, 1, R.id.btn_mas, 2);

        // Forty steps of 40 px check every bound row on the way down; adapter position 0 is left
        // out of the check.
        for (int paso = 0; paso < 40; paso++) {
            rv.scrollBy(0, 40);
            for (int i = 0; i < rv.getChildCount(); i++) {
                View fila = rv.getChildAt(i);
                if (rv.getChildAdapterPosition(fila) > 0)
                    assertEquals(View.VISIBLE, fila.findViewById(R.id.ll_content_buttons).getVisibility());
            }
        }
        // Scrolls far up so child index 1 is adapter position 1 again for the helpers.
        rv.scrollBy(0, -100000);
        assertEquals("2", text(rv.getChildAt(1).findViewById(R.id.txt_cantidad)));
        // Five more presses after two leave the count at 5, so the test expects the quantity to
        // stop there.
        click(a, 1, R.id.btn_mas, 5);
        assertEquals("5", text(rv.getChildAt(1).findViewById(R.id.txt_cantidad)));
        // 5 × 12000 = 60000, formatted by CurrencyFormat as "60,000.00" in CRC.
        assertEquals(total("CRC", CurrencyFormat.convertirAFormatoDivisa(5 * 12000)), text(a.findViewById(R.id.txt_total)));
    }
}
