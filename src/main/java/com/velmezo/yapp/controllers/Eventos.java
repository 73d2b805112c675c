/*
 * Runs the app's event-related server requests (likes, attendance, shares, visits, cart, payments,
 * codes, custom fields, impression counts) off the main thread and routes each reply back to the
 * calling screen. Each public method first checks ApiConnection.isOnline. Offline, it shows a
 * toast and notifies an OnErrorConnection host; online, it builds a fresh AsyncTask, keeps it in a
 * field and executes it. Every task makes one blocking ApiConnection call in doInBackground and
 * records success plus an errorType. Its onPostExecute then parses the JSON on the main thread and
 * calls whichever listener interface the host implements. Like and attendance state is cached in
 * the YappPref preferences.
 */
package com.velmezo.yapp.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.velmezo.yapp.R;
import com.velmezo.yapp.models.User;
import com.velmezo.yapp.utils.CamposPersonalizadosListener;
import com.velmezo.yapp.utils.CarritoCallListener;
import com.velmezo.yapp.utils.EnviarEmailDialogInterface;
import com.velmezo.yapp.utils.FragmentActivityCallback;
import com.velmezo.yapp.utils.FragmentCallback;
import com.velmezo.yapp.utils.MisExperienciasCallback;
import com.velmezo.yapp.utils.OnErrorConnection;
import com.velmezo.yapp.utils.RealizarCompraDestacadoListener;
import com.velmezo.yapp.utils.RealizarCompraListener;
import com.velmezo.yapp.utils.VerificarCodigoListener;
import com.velmezo.yapp.utils.provider.ApiConnection;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Facade over the task classes below. Each call creates a new task object because an AsyncTask
 * instance can be executed only once. The matching field is overwritten on every call, so it and
 * its getter refer only to the most recently started task of that kind. Tasks are inner,
 * non-static classes so the preference-writing ones can reach the outer editor.
 */
public class Eventos {

    private static final String TAG = "EventosWebservice";
    /**
     * Preferences opened once per Eventos instance in the constructor. Per-event state is stored
     * under keys built as the event id followed by a suffix, for example "15megusta", "15asistir"
     * and "15fechaAsistencia" for event id "15".
     */
    private final SharedPreferences sharedPreferences;
    /**
     * Single editor shared by every task of this instance that writes preferences. Each such task
     * finishes with commit, which writes synchronously on the main thread inside onPostExecute, so
     * stored values are in place before control returns to the caller's UI code.
     */
    private final SharedPreferences.Editor editor;
    /**
     * Each of these fields holds the last task started by the matching public method. It is null
     * until that method has run once with a connection, because the offline branch never assigns
     * it.
     */
    private FiltrarEventoTask filtrarEventoTask;
    private AgregarMeGustaTask meGustaTask;
    private EliminarMeGustaTask eliminarMeGustaTask;
    private CompartirTask compartirTask;
    private InsertarVisitaTask insertarVisitaTask;
    private TieneModulosEntradasTask tieneModulosEntradasTask;
    private AgregarAsistirEventoTask agregarAsistirEventoTask;
    private EliminarAsistirEventoTask eliminarAsistirEventoTask;
    private FiltrarModulosPorEventoBacTask filtrarModulosPorEventoBacTask;
    private TieneCamposPersonalizadosTask tieneCamposPersonalizadosTask;
    private FiltrarCamposPersonalizadosTask filtrarCamposPersonalizadosTask;
    private EventosConVisitasTask eventosConVisitasTask;
    private RealizarCompraTask realizarCompraTask;
    private HacerPagoTask hacerPagoTask;
    private HacerPagoDestacadoTask hacerPagoDestacadoTask;
    private GuardarTransaccionTask guardarTransaccionTask;
    private GuardarTransaccionBacTask guardarTransaccionBacTask;
    private EliminarCarritoTask eliminarCarritoTask;
    private EliminarTransaccionTask eliminarTransaccionTask;
    private FiltrarCarritoTask filtrarCarritoTask;
    private ObtenerEntradasCodigoTask obtenerEntradasCodigoTask;
    private ObtenerCodigoTask obtenerCodigoTask;
    private VerificarCodigoTask verificarCodigoTask;
    private ReportarEventoFalsoTask reportarEventoFalsoTask;
    private AplicarCodigoPromocionalTask aplicarCodigoPromocionalTask;
    private ContadorImpresionesTask contadorImpresionesTask;
    private EnviarEmailParticipantesTask enviarEmailParticipantesTask;
    private GetEventosPasadosTask getEventosPasadosTask;

    /**
     * Takes its context from AndroidPlatformModule rather than from a caller, so an Eventos can be
     * created without an activity. That context must already be initialised when the constructor
     * runs, otherwise getSharedPreferences is called on whatever getApplicationContext returns.
     */
    public Eventos() {
        this.sharedPreferences = AndroidPlatformModule.getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        this.editor = sharedPreferences.edit();
    }

    /**
     * Fetches the current user's like, attendance and attendance date for one event and caches
     * them in preferences through FiltrarEventoTask. The user id comes from the User singleton and
     * is turned into text with String.valueOf, so an id of 42 is sent as "42".
     */
    public void filtrarEvento(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            String idUsuario = String.valueOf(User.getInstance().getId_Usuario());
            filtrarEventoTask = new FiltrarEventoTask(activity, idUsuario, idEvento);
            // The null varargs cast only satisfies execute's signature; doInBackground ignores its
            // params, and every input travels through the task's constructor fields instead.
            filtrarEventoTask.execute((Void) null);
        } else {
            // Offline feedback uses the activity as toast context. The OnErrorConnection
            // notification below is optional: hosts that do not implement it get only the toast.
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Adds a like for the current user on the event. The reply is not passed to the activity.
     * Instead AgregarMeGustaTask stores 1 or 0 under the event's "megusta" key, and screens read
     * that key back from preferences.
     */
    public void agregarMeGustaEvento(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            String idUsuario = String.valueOf(User.getInstance().getId_Usuario());
            meGustaTask = new AgregarMeGustaTask(activity, idUsuario, idEvento);
            meGustaTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Removes the current user's like. EliminarMeGustaTask writes the inverse mapping of the add
     * case: a true reply stores 0 and a false reply stores 1 under the event's "megusta" key.
     */
    public void eliminarMeGustaEvento(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            String idUsuario = String.valueOf(User.getInstance().getId_Usuario());
            eliminarMeGustaTask = new EliminarMeGustaTask(activity, idUsuario, idEvento);
            eliminarMeGustaTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Registers a share of the event by the current user. The task constructor takes the event id
     * before the user id, the reverse of the like tasks, so keep that order if this call is
     * edited. Success or failure is reported only as a toast.
     */
    public void compartirEvento(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            String idUsuario = String.valueOf(User.getInstance().getId_Usuario());
            compartirTask = new CompartirTask(activity, idEvento, idUsuario);
            compartirTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Records a visit to the event. Only the event id is sent, so no user id is read from the User
     * singleton here. On success nothing is forwarded to the activity; only failures produce
     * visible feedback.
     */
    public void insertarVisitaEvento(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            insertarVisitaTask = new InsertarVisitaTask(activity, idEvento);
            insertarVisitaTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Loads the events the user has visited and hands them to the fragment's
     * MisExperienciasCallback.cargarEventosUsuario. The fragment must implement that interface:
     * the offline branch casts it without checking, which throws ClassCastException for any other
     * fragment.
     */
    public void getEventosConVisitas(final Fragment fragment){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            eventosConVisitasTask = new EventosConVisitasTask(fragment);
            eventosConVisitasTask.execute((Void) null);
        } else {
            // When offline, the fragment is called with null right after the toast, so
            // cargarEventosUsuario has to accept null. It happens before the optional
            // OnErrorConnection notification.
            Toast.makeText(fragment.getContext(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            ((MisExperienciasCallback) fragment).cargarEventosUsuario(null);
            if (fragment instanceof OnErrorConnection){
                ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Asks the server whether the event has ticket modules. TieneModulosEntradasTask turns the
     * reply into a boolean for CarritoCallListener.verificarModulosEventos, but only if the
     * activity implements that interface.
     */
    public void tieneModulosEntradas(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            tieneModulosEntradasTask = new TieneModulosEntradasTask(activity, idEvento);
            tieneModulosEntradasTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Activity overload for marking attendance on a given date. The task it builds has a null
     * listener and a null fragment, so a successful reply is not forwarded anywhere. A failed
     * request only shows a toast, since no host is checked for OnErrorConnection. execute() with
     * no arguments behaves like execute((Void) null) here.
     */
    public void agregarAsistirEvento(final AppCompatActivity activity, String idEvento, String fechaAsistencia){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            String idUsuario = String.valueOf(User.getInstance().getId_Usuario());
            agregarAsistirEventoTask = new AgregarAsistirEventoTask(activity, idUsuario, idEvento, fechaAsistencia);
            agregarAsistirEventoTask.execute();
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Fragment overload for marking attendance. The fragment must implement FragmentCallback,
     * because the task constructor casts it unconditionally. The server's "value" boolean then
     * reaches FragmentCallback.agregarAsistirEvento.
     */
    public void agregarAsistirEvento(final Fragment fragment, String idEvento, String fechaAsistencia){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            String idUsuario = String.valueOf(User.getInstance().getId_Usuario());
            agregarAsistirEventoTask = new AgregarAsistirEventoTask(fragment, idUsuario, idEvento, fechaAsistencia);
            agregarAsistirEventoTask.execute();
        } else {
            // Fragment variants take the toast context from getActivity(). This is evaluated only
            // when offline, before any task is created.
            Toast.makeText(fragment.getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (fragment instanceof OnErrorConnection){
                ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Cancels the current user's attendance for the event. As with adding, the fragment must
     * implement FragmentCallback or the task constructor throws ClassCastException. The reply's
     * "value" boolean goes to FragmentCallback.eliminarAsistirEvento.
     */
    public void eliminarAsistirEvento(final Fragment fragment, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            String idUsuario = String.valueOf(User.getInstance().getId_Usuario());
            eliminarAsistirEventoTask = new EliminarAsistirEventoTask(fragment, idUsuario, idEvento);
            eliminarAsistirEventoTask.execute();
        } else {
            Toast.makeText(fragment.getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (fragment instanceof OnErrorConnection){
                ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Loads the ticket modules for an event. The activity must implement CarritoCallListener,
     * because FiltrarModulosPorEventoBacTask casts it in its constructor and later passes the
     * parsed reply, possibly null, to cargarModulos.
     */
    public void filtrarModulosPorEventoBac(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            filtrarModulosPorEventoBacTask = new FiltrarModulosPorEventoBacTask(activity, idEvento);
            filtrarModulosPorEventoBacTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Asks whether the event defines custom fields. The activity must implement
     * CarritoCallListener, since the task casts it in its constructor. The answer arrives as a
     * boolean in obtenerCamposPersonalizadosEventos.
     */
    public void tieneCamposPersonalizados(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            tieneCamposPersonalizadosTask = new TieneCamposPersonalizadosTask(activity, idEvento);
            tieneCamposPersonalizadosTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Loads the custom field definitions of an event. The activity must implement
     * CamposPersonalizadosListener because the task casts it in its constructor. The parsed reply
     * goes to cargarCamposPersonalizados even when it parses to null.
     */
    public void filtrarCamposPersonalizados(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            filtrarCamposPersonalizadosTask = new FiltrarCamposPersonalizadosTask(activity, idEvento);
            filtrarCamposPersonalizadosTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Loads the user's past events. The result goes to the same
     * MisExperienciasCallback.cargarEventosUsuario used by getEventosConVisitas, so a fragment
     * that starts both cannot tell the two replies apart by callback. Unlike getEventosConVisitas,
     * the offline branch does not call that callback with null.
     */
    public void getEventosPasados(final Fragment fragment){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            String idUsuario = String.valueOf(User.getInstance().getId_Usuario());
            getEventosPasadosTask = new GetEventosPasadosTask(fragment, idUsuario);
            getEventosPasadosTask.execute((Void) null);
        } else {
            Toast.makeText(fragment.getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (fragment instanceof OnErrorConnection){
                ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Saves transaction details for the event. The reply is routed to CamposPersonalizadosListener
     * or, failing that, CarritoCallListener, whichever the activity implements first in that
     * order.
     */
    public void guardarTransaccion(final AppCompatActivity activity, String idEvento, String detalles){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            guardarTransaccionTask = new GuardarTransaccionTask(activity, idEvento, detalles);
            guardarTransaccionTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Variant of guardarTransaccion that calls ApiConnection.guardarTransaccionBac and the
     * matching callbackGuardarTransaccionBac. In the offline branch only a toast is shown;
     * OnErrorConnection is not notified here, so hosts waiting on that signal will not receive it.
     */
    public void guardarTransaccionBac(final AppCompatActivity activity, String idEvento, String detalles){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            guardarTransaccionBacTask = new GuardarTransaccionBacTask(activity, idEvento, detalles);
            guardarTransaccionBacTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the cart contents for an event and passes the reply to
     * RealizarCompraListener.callbackFiltrarCarrito, if the activity implements that interface.
     */
    public void filtrarCarrito(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            filtrarCarritoTask = new FiltrarCarritoTask(activity, idEvento);
            filtrarCarritoTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Submits a purchase for the cart identified by idCarrito. The amount, id number and cart id
     * are passed to ApiConnection.realizarCompra as the caller's strings, with no parsing or
     * formatting here. The result goes to RealizarCompraListener.callbackRealizarCompra.
     */
    public void realizarCompra(final AppCompatActivity activity, String monto, String cedula, String idCarrito){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            realizarCompraTask = new RealizarCompraTask(activity, monto, cedula, idCarrito);
            realizarCompraTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Submits a card payment for the event's cart. Card number, expiry and CVV are kept as strings
     * in the task's fields until it finishes, then handed to ApiConnection.hacerPago in the same
     * order as this signature. The reply reaches RealizarCompraListener.callbackHacerpago.
     */
    public void hacerPago(final AppCompatActivity activity, String idEvento, String moneda, String idCarrito, String ccnumber, String ccexp, String cvv, String cedula) {
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            hacerPagoTask = new HacerPagoTask(activity, idEvento, moneda, idCarrito, ccnumber, ccexp, cvv, cedula);
            hacerPagoTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Card payment for a featured plan. It takes the same card arguments as hacerPago plus plan
     * and total, forwarded in that order to ApiConnection.hacerPagoDestacado. The reply reaches
     * RealizarCompraDestacadoListener.callbackHacerPagoDestacado.
     */
    public void hacerPagoDestacado(final AppCompatActivity activity, String idEvento, String moneda, String idCarrito, String ccnumber, String ccexp, String cvv, String cedula, String plan, String total) {
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            hacerPagoDestacadoTask = new HacerPagoDestacadoTask(activity, idEvento, moneda, idCarrito, ccnumber, ccexp, cvv, cedula, plan, total);
            hacerPagoDestacadoTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Deletes a cart by id. As with transactions, the reply goes to CamposPersonalizadosListener
     * first, else to CarritoCallListener.
     */
    public void eliminarCarrito(final AppCompatActivity activity, String idCarrito){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            eliminarCarritoTask = new EliminarCarritoTask(activity, idCarrito);
            eliminarCarritoTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Deletes the pending transaction of an event, identified only by event id. The reply is
     * routed with the same listener precedence as eliminarCarrito.
     */
    public void eliminarTransaccion(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            eliminarTransaccionTask = new EliminarTransaccionTask(activity, idEvento);
            eliminarTransaccionTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Requests a code for the event. Only the fragment variant of ObtenerCodigoTask is reachable
     * from here, and the reply goes to the fragment's
     * VerificarCodigoListener.callbackObtenerCodigo.
     */
    public void obtenerCodigo(final Fragment fragment, String idEvento, String codigo){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            obtenerCodigoTask = new ObtenerCodigoTask(fragment, idEvento, codigo);
            obtenerCodigoTask.execute((Void) null);
        } else {
            Toast.makeText(fragment.getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (fragment instanceof OnErrorConnection){
                ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Reports an event as fake. The task is built with the activity constructor, and the reply
     * goes to the activity only if it implements FragmentActivityCallback.
     */
    public void reportarEventoFalso(final AppCompatActivity activity, String idEvento){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())) {
            reportarEventoFalsoTask = new ReportarEventoFalsoTask(activity, idEvento);
            reportarEventoFalsoTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Checks a code against an event. The reply JSON is passed unchanged to
     * VerificarCodigoListener.callbackVerificarCodigo on the fragment, so interpreting the reply
     * is left to that listener.
     */
    public void verificarCodigo(final Fragment fragment, String idEvento, String codigo){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            verificarCodigoTask = new VerificarCodigoTask(fragment, idEvento, codigo);
            verificarCodigoTask.execute((Void) null);
        } else {
            Toast.makeText(fragment.getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (fragment instanceof OnErrorConnection){
                ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Fetches the tickets that a code unlocks for an event and a cart. The event id, code and cart
     * id are forwarded in that order. The result goes to
     * VerificarCodigoListener.callbackObtenerEntradasCodigo.
     */
    public void obtenerEntradasCodigo(final Fragment fragment, String idEvento, String codigo, String idCarrito){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            obtenerEntradasCodigoTask = new ObtenerEntradasCodigoTask(fragment, idEvento, codigo, idCarrito);
            obtenerEntradasCodigoTask.execute((Void) null);
        } else {
            Toast.makeText(fragment.getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (fragment instanceof OnErrorConnection){
                ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Applies a promotional code to a cart. No event id is involved, only the code and the cart
     * id. The reply goes to VerificarCodigoListener.callbackAplicarCodigoPromocional.
     */
    public void aplicarCodigoPromocional(final Fragment fragment, String codigo, String idCarrito){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            aplicarCodigoPromocionalTask = new AplicarCodigoPromocionalTask(fragment, codigo, idCarrito);
            aplicarCodigoPromocionalTask.execute((Void) null);
        } else {
            Toast.makeText(fragment.getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (fragment instanceof OnErrorConnection){
                ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Sends impression counts for a batch of events, described by the caller-built JSONObject. The
     * activity overload leaves the task's fragment null, so only the activity's
     * RealizarCompraListener can receive the boolean result.
     */
    public void contadorImpresiones(final AppCompatActivity activity, JSONObject eventos){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            contadorImpresionesTask = new ContadorImpresionesTask(activity, eventos);
            contadorImpresionesTask.execute((Void) null);
        } else {
            Toast.makeText(activity, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (activity instanceof OnErrorConnection){
                ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Fragment overload. The task also records the fragment's host activity, so both the
     * fragment's FragmentCallback and the host's RealizarCompraListener can receive the same
     * result.
     */
    public void contadorImpresiones(final Fragment fragment, JSONObject eventos){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            contadorImpresionesTask = new ContadorImpresionesTask(fragment, eventos);
            contadorImpresionesTask.execute((Void) null);
        } else {
            Toast.makeText(fragment.getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (fragment instanceof OnErrorConnection){
                ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Sends an email with a subject and message to the participants behind the given url. The
     * server's "value" boolean is delivered to EnviarEmailDialogInterface.callbackEnviarEmail, but
     * only if the fragment implements it.
     */
    public void enviarEmailParticipantes(final Fragment fragment, String url, String asunto, String msj){
        if (ApiConnection.isOnline(AndroidPlatformModule.getApplicationContext())){
            enviarEmailParticipantesTask = new EnviarEmailParticipantesTask(fragment, url, asunto, msj);
            enviarEmailParticipantesTask.execute((Void) null);
        } else {
            Toast.makeText(fragment.getActivity(), R.string.noInternetConnection, Toast.LENGTH_LONG).show();
            if (fragment instanceof OnErrorConnection){
                ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Background task for participant emails. It follows the shared pattern: one blocking call, a
     * success flag, and an errorType that decides which toast is shown on failure.
     */
    private class EnviarEmailParticipantesTask extends AsyncTask<Void, Void, Boolean>{

        /**
         * Raw server reply. It is written on the background thread and read in onPostExecute;
         * AsyncTask orders those two steps, so no extra synchronisation is used.
         */
        private String jsonString;
        /**
         * 1 means the call threw HttpClientErrorException; 2 means any other exception. The field
         * is read only when the call failed, and in that case it has always just been set.
         */
        private int errorType;
        private final String asunto, msj;
        private String url;
        private final Fragment fragment;
        private final AppCompatActivity activity;

        public EnviarEmailParticipantesTask(final Fragment fragment, String url, String asunto, String msj){
            this.fragment = fragment;
            // getActivity() must return an AppCompatActivity or this cast throws
            // ClassCastException. If the fragment is detached, it returns null and the field
            // becomes null.
            this.activity = (AppCompatActivity) fragment.getActivity();
            this.asunto = asunto;
            this.msj = msj;
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts optimistic and is cleared by either catch block, so the result is true only
            // when the ApiConnection call returns without throwing.
            Boolean exito = true;
            try {
                jsonString = ApiConnection.enviarEmailParticipantes(this.url, this.asunto, this.msj);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                // A non-null reply that parses to null produces no callback and no toast, so the
                // dialog is left waiting. Only thrown exceptions take the failure branch.
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    // Reads the boolean under "value"; for example {"value":true} produces true.
                    boolean valor = ApiConnection.getBoolean("value",jsonResponse);
                    if (fragment instanceof EnviarEmailDialogInterface)
                        ((EnviarEmailDialogInterface)this.fragment).callbackEnviarEmail(valor);
                }
            } else {
                // The two failure toasts use the application context, so they do not depend on the
                // fragment still being attached when the task finishes.
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (fragment instanceof OnErrorConnection){
                    ((OnErrorConnection) fragment).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Reports impression counts. The result is a boolean from the reply's "value" key, which can
     * reach a fragment listener and an activity listener.
     */
    private class ContadorImpresionesTask extends AsyncTask<Void, Void, Boolean>{

        private JSONObject eventos;
        private String jsonString;
        private int errorType;
        private final Fragment fragment;
        private final AppCompatActivity activity;

        /**
         * Activity-only constructor: the fragment stays null, so every fragment instanceof check
         * in onPostExecute is false.
         */
        public ContadorImpresionesTask(final AppCompatActivity activity, JSONObject eventos){
            this.fragment = null;
            this.activity = activity;
            this.eventos = eventos;
        }

        /**
         * Fragment constructor: the host activity is captured now, at construction, so the
         * activity listener used in onPostExecute is the one the fragment was attached to when the
         * task was created.
         */
        public ContadorImpresionesTask(final Fragment fragment, JSONObject eventos){
            this.fragment = fragment;
            this.activity = (AppCompatActivity) fragment.getActivity();
            this.eventos = eventos;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.contadorImpresiones(eventos);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    boolean valor = ApiConnection.getBoolean("value",jsonResponse);
                    // Both checks run independently. For example, a fragment implementing
                    // FragmentCallback inside an activity implementing RealizarCompraListener gets
                    // contadorImpresionesCallback twice in total, once on each object, with the
                    // same value.
                    if (fragment instanceof FragmentCallback)
                        ((FragmentCallback) this.fragment).contadorImpresionesCallback(valor);
                    if (activity instanceof RealizarCompraListener)
                        ((RealizarCompraListener) this.activity).contadorImpresionesCallback(valor);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                // On failure, the activity is notified first and then the fragment. With the
                // fragment constructor both can receive OnErrorConecction for a single failed
                // request.
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
                if (fragment instanceof OnErrorConnection){
                    ((OnErrorConnection) fragment).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Reports an event as fake. The parsed reply is given whole to the activity's
     * FragmentActivityCallback, with no field extraction here.
     */
    private class ReportarEventoFalsoTask extends AsyncTask<Void, Void, Boolean>{

        private String idEvento;
        private String jsonString;
        private int errorType;
        private final Fragment fragment;
        private final AppCompatActivity activity;

        public ReportarEventoFalsoTask(final AppCompatActivity activity, String idEvento){
            this.fragment = null;
            this.activity = activity;
            this.idEvento = idEvento;
        }

        /**
         * Also usable from a fragment. Even then the reply goes to the fragment's host activity,
         * since onPostExecute checks only the activity for the success callback.
         */
        public ReportarEventoFalsoTask(final Fragment fragment, String idEvento){
            this.fragment = fragment;
            this.activity = (AppCompatActivity) fragment.getActivity();
            this.idEvento = idEvento;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.reportarEventoFalso(idEvento);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    // Dispatches only when the activity implements FragmentActivityCallback. Other
                    // hosts get no success feedback at all.
                    if (activity instanceof FragmentActivityCallback)
                        ((FragmentActivityCallback) this.activity).reportarEventoFalsoCallback(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
                if (fragment instanceof OnErrorConnection){
                    ((OnErrorConnection) fragment).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Applies a promotional code to a cart. Success is delivered only through the fragment's
     * VerificarCodigoListener, so a task built with the activity constructor reports nothing on
     * success.
     */
    private class AplicarCodigoPromocionalTask extends AsyncTask<Void, Void, Boolean>{

        private final String codigo;
        private String idCarrito;
        private String jsonString;
        private int errorType;
        private final Fragment fragment;
        private final AppCompatActivity activity;

        public AplicarCodigoPromocionalTask(final AppCompatActivity activity, String codigo, String idCarrito){
            this.fragment = null;
            this.activity = activity;
            this.codigo = codigo;
            this.idCarrito = idCarrito;
        }

        /**
         * Fragment constructor used by aplicarCodigoPromocional. Assignment order among these
         * final fields does not matter, because each is set exactly once.
         */
        public AplicarCodigoPromocionalTask(final Fragment fragment, String codigo, String idCarrito){
            this.codigo = codigo;
            this.fragment = fragment;
            this.activity = (AppCompatActivity) fragment.getActivity();
            this.idCarrito = idCarrito;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.aplicarCodigoPromocional(codigo, idCarrito);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    // The whole JSON reply is passed on; deciding whether the code was accepted is
                    // left to the listener.
                    if (fragment instanceof VerificarCodigoListener)
                        ((VerificarCodigoListener) this.fragment).callbackAplicarCodigoPromocional(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
                if (fragment instanceof OnErrorConnection){
                    ((OnErrorConnection) fragment).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Retrieves the tickets tied to a code for an event and cart. The success path, like the other
     * code tasks, goes only to a fragment implementing VerificarCodigoListener.
     */
    private class ObtenerEntradasCodigoTask extends AsyncTask<Void, Void, Boolean>{

        private final String idEvento;
        private final String codigo;
        private String idCarrito;
        private String jsonString;
        private int errorType;
        private final Fragment fragment;
        private final AppCompatActivity activity;

        public ObtenerEntradasCodigoTask(final AppCompatActivity activity, String idEvento, String codigo, String idCarrito){
            this.fragment = null;
            this.activity = activity;
            this.idEvento = idEvento;
            this.codigo = codigo;
            this.idCarrito = idCarrito;
        }

        public ObtenerEntradasCodigoTask(final Fragment fragment, String idEvento, String codigo, String idCarrito){
            this.idEvento = idEvento;
            this.codigo = codigo;
            this.fragment = fragment;
            this.activity = (AppCompatActivity) fragment.getActivity();
            this.idCarrito = idCarrito;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.obtenerEntradasCodigo(idEvento, codigo, idCarrito);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    // The instanceof check avoids a ClassCastException when the fragment does not
                    // implement VerificarCodigoListener; in that case the reply is dropped without
                    // notice.
                    if (fragment instanceof VerificarCodigoListener)
                        ((VerificarCodigoListener) this.fragment).callbackObtenerEntradasCodigo(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
                if (fragment instanceof OnErrorConnection){
                    ((OnErrorConnection) fragment).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Obtains a code for an event. It shares the VerificarCodigoListener contract with the verify
     * and promo tasks, differing only in the ApiConnection call and the callback method.
     */
    private class ObtenerCodigoTask extends AsyncTask<Void, Void, Boolean>{

        private final String idEvento;
        private final String codigo;
        private String jsonString;
        private int errorType;
        private final Fragment fragment;
        private final AppCompatActivity activity;

        public ObtenerCodigoTask(final AppCompatActivity activity, String idEvento, String codigo){
            this.fragment = null;
            this.activity = activity;
            this.idEvento = idEvento;
            this.codigo = codigo;
        }

        public ObtenerCodigoTask(final Fragment fragment, String idEvento, String codigo){
            this.idEvento = idEvento;
            this.codigo = codigo;
            this.fragment = fragment;
            this.activity = (AppCompatActivity) fragment.getActivity();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.obtenerCodigo(idEvento, codigo);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    if (fragment instanceof VerificarCodigoListener)
                        ((VerificarCodigoListener) this.fragment).callbackObtenerCodigo(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
                if (fragment instanceof OnErrorConnection){
                    ((OnErrorConnection) fragment).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Verifies a code for an event. The host learns the outcome only through
     * callbackVerificarCodigo or, on a thrown error, a toast plus OnErrorConnection.
     */
    private class VerificarCodigoTask extends AsyncTask<Void, Void, Boolean>{

        private final String idEvento;
        private final String codigo;
        private String jsonString;
        private int errorType;
        private final Fragment fragment;
        private final AppCompatActivity activity;

        public VerificarCodigoTask(final AppCompatActivity activity, String idEvento, String codigo) {
            this.fragment = null;
            this.activity = activity;
            this.idEvento = idEvento;
            this.codigo = codigo;
        }

        public VerificarCodigoTask(final Fragment fragment, String idEvento, String codigo) {
            this.idEvento = idEvento;
            this.codigo = codigo;
            this.fragment = fragment;
            this.activity = (AppCompatActivity) fragment.getActivity();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.verificarCodigo(idEvento, codigo);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            // A reply that parses to null skips the callback and shows nothing, since no exception
            // was thrown and the failure branch is not taken.
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    if (fragment instanceof VerificarCodigoListener)
                        ((VerificarCodigoListener) this.fragment).callbackVerificarCodigo(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
                if (fragment instanceof OnErrorConnection){
                    ((OnErrorConnection) fragment).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Deletes an event's transaction. It holds only an activity, so no fragment is notified on
     * success or failure.
     */
    private class EliminarTransaccionTask extends AsyncTask<Void, Void, Boolean>{

        private final String idEvento;

        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        public EliminarTransaccionTask(final AppCompatActivity activity, String idEvento) {
            this.activity = activity;
            this.idEvento = idEvento;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.eliminarTransaccion(idEvento);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    // The else-if gives CamposPersonalizadosListener precedence. An activity
                    // implementing both interfaces receives callbackEliminarTransaction only
                    // through CamposPersonalizadosListener, never through CarritoCallListener.
                    if (activity instanceof CamposPersonalizadosListener)
                        ((CamposPersonalizadosListener) this.activity).callbackEliminarTransaccion(jsonResponse);
                    else if (activity instanceof CarritoCallListener)
                        ((CarritoCallListener) this.activity).callbackEliminarTransaccion(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Deletes a cart. Routing and error handling match the transaction task, including the
     * CamposPersonalizadosListener-first precedence.
     */
    private class EliminarCarritoTask extends AsyncTask<Void, Void, Boolean>{

        private String idCarrito;
        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        public EliminarCarritoTask(final AppCompatActivity activity, String idCarrito) {
            this.activity = activity;
            this.idCarrito = idCarrito;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.eliminarCarrito(idCarrito);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    if (activity instanceof CamposPersonalizadosListener)
                        ((CamposPersonalizadosListener) this.activity).callbackEliminarCarrito(jsonResponse);
                    else if (activity instanceof CarritoCallListener)
                        ((CarritoCallListener) this.activity).callbackEliminarCarrito(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Background payment for a featured plan. The card data stays in final fields of this task
     * object until it is collected with the task.
     */
    private class HacerPagoDestacadoTask extends AsyncTask<Void, Void, Boolean>{

        private final String idEvento;
        private final String moneda;
        private String idCarrito;
        private final String ccnumber;
        private final String ccexp;
        private final String cvv;
        private final String cedula;
        private final String plan;
        private final String total;
        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        public HacerPagoDestacadoTask(final AppCompatActivity activity, String idEvento, String moneda, String idCarrito, String ccnumber, String ccexp, String cvv, String cedula, String plan, String total) {
            this.activity = activity;
            this.idEvento = idEvento;
            this.moneda = moneda;
            this.idCarrito = idCarrito;
            this.ccnumber = ccnumber;
            this.ccexp = ccexp;
            this.cvv = cvv;
            this.cedula = cedula;
            this.plan = plan;
            this.total = total;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                // Argument order must match ApiConnection.hacerPagoDestacado: event, currency,
                // cart, card number, expiry, CVV, id number, plan, total.
                jsonString = ApiConnection.hacerPagoDestacado(idEvento, moneda, idCarrito, ccnumber, ccexp, cvv, cedula, plan, total);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    if (activity instanceof RealizarCompraDestacadoListener)
                        ((RealizarCompraDestacadoListener) this.activity).callbackHacerPagoDestacado(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Background card payment. Apart from the callback name and the absence of plan and total, it
     * mirrors the featured-plan task.
     */
    private class HacerPagoTask extends AsyncTask<Void, Void, Boolean>{

        private final String idEvento;
        private final String moneda;
        private String idCarrito;
        private final String ccnumber;
        private final String ccexp;
        private final String cvv;
        private final String cedula;
        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        public HacerPagoTask(final AppCompatActivity activity, String idEvento, String moneda, String idCarrito, String ccnumber, String ccexp, String cvv, String cedula) {
            this.activity = activity;
            this.idEvento = idEvento;
            this.moneda = moneda;
            this.idCarrito = idCarrito;
            this.ccnumber = ccnumber;
            this.ccexp = ccexp;
            this.cvv = cvv;
            this.cedula = cedula;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.hacerPago(idEvento, moneda, idCarrito, ccnumber, ccexp, cvv, cedula);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    // Success is forwarded only to a RealizarCompraListener activity. Others get
                    // no confirmation, although the payment request itself has already been made.
                    if (activity instanceof RealizarCompraListener)
                        ((RealizarCompraListener) this.activity).callbackHacerpago(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Background purchase submission for a cart. The amount, id number and cart id are forwarded
     * unchanged.
     */
    private class RealizarCompraTask extends AsyncTask<Void, Void, Boolean>{

        private String idCarrito;
        private final String monto;
        private final String cedula;
        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        public RealizarCompraTask(final AppCompatActivity activity, String monto, String cedula, String idCarrito) {
            this.activity = activity;
            this.idCarrito = idCarrito;
            this.monto = monto;
            this.cedula = cedula;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                // Parameter order for ApiConnection.realizarCompra is amount, id number, cart id.
                // The constructor takes the same values but stores idCarrito first, so match by
                // name when editing.
                jsonString = ApiConnection.realizarCompra(monto, cedula, idCarrito);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    if (activity instanceof RealizarCompraListener)
                        ((RealizarCompraListener) this.activity).callbackRealizarCompra(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Loads a cart by event id for RealizarCompraListener hosts.
     */
    private class FiltrarCarritoTask extends AsyncTask<Void, Void, Boolean>{

        private final String idEvento;
        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        public FiltrarCarritoTask(final AppCompatActivity activity, String idEvento) {
            this.activity = activity;
            this.idEvento = idEvento;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.filtrarCarrito(idEvento);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    if (activity instanceof RealizarCompraListener)
                        ((RealizarCompraListener) this.activity).callbackFiltrarCarrito(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Saves transaction details through the guardarTransaccionBac endpoint. The listener
     * precedence and failure handling are the same as GuardarTransaccionTask.
     */
    private class GuardarTransaccionBacTask extends AsyncTask<Void, Void, Boolean>{

        private final String idEvento;
        private final String detalles;
        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        public GuardarTransaccionBacTask(final AppCompatActivity activity, String idEvento, String detalles) {
            this.activity = activity;
            this.idEvento = idEvento;
            this.detalles = detalles;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.guardarTransaccionBac(idEvento, detalles);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    // CamposPersonalizadosListener wins when both interfaces are implemented, so
                    // CarritoCallListener.callbackGuardarTransaccionBac runs only for activities
                    // that lack the first interface.
                    if (activity instanceof CamposPersonalizadosListener)
                        ((CamposPersonalizadosListener) this.activity).callbackGuardarTransaccionBac(jsonResponse);
                    else if (activity instanceof CarritoCallListener)
                        ((CarritoCallListener) this.activity).callbackGuardarTransaccionBac(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Saves transaction details with the plain endpoint. It is paired with guardarTransaccion,
     * just as the Bac task is paired with guardarTransaccionBac.
     */
    private class GuardarTransaccionTask extends AsyncTask<Void, Void, Boolean>{

        private final String idEvento;
        private final String detalles;
        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        public GuardarTransaccionTask(final AppCompatActivity activity, String idEvento, String detalles) {
            this.activity = activity;
            this.idEvento = idEvento;
            this.detalles = detalles;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.guardarTransaccion(idEvento, detalles);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    if (activity instanceof CamposPersonalizadosListener)
                        ((CamposPersonalizadosListener) this.activity).callbackGuardarTransaccion(jsonResponse);
                    else if (activity instanceof CarritoCallListener)
                        ((CarritoCallListener) this.activity).callbackGuardarTransaccion(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (activity instanceof OnErrorConnection){
                    ((OnErrorConnection) activity).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Loads past events. The request takes no arguments; the result is delivered to
     * MisExperienciasCallback.cargarEventosUsuario.
     */
    public class GetEventosPasadosTask extends AsyncTask<Void, Void, Boolean>{

        private final String idUsuario;
        private String jsonString;
        private int errorType;
        private final Fragment fragment;

        public GetEventosPasadosTask(final Fragment fragment, String idUsuario){
            this.fragment = fragment;
            this.idUsuario = idUsuario;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                // ApiConnection.getEventosPasadosConVisitas is called without parameters, so
                // anything identifying the user has to be supplied inside ApiConnection.
                jsonString = ApiConnection.getEventosPasadosConVisitas();
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                // Unlike the offline branch of getEventosConVisitas, a reply that parses to null
                // does not trigger cargarEventosUsuario(null); the fragment simply receives
                // nothing.
                if (jsonResponse != null) {
                    if (fragment instanceof MisExperienciasCallback)
                        ((MisExperienciasCallback) this.fragment).cargarEventosUsuario(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (fragment instanceof OnErrorConnection){
                    ((OnErrorConnection) fragment).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Loads visited events for a fragment. It is paired with getEventosConVisitas, whose offline
     * branch feeds the same callback with null.
     */
    public class EventosConVisitasTask extends AsyncTask<Void, Void, Boolean>{

        private String jsonString;
        private int errorType;
        private final Fragment fragment;

        public EventosConVisitasTask(final Fragment fragment){
            this.fragment = fragment;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.getEventosConVisitas();
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito){
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    // The check makes the success path tolerant of fragments without
                    // MisExperienciasCallback, while the offline path in getEventosConVisitas is
                    // not.
                    if (fragment instanceof MisExperienciasCallback)
                        ((MisExperienciasCallback) this.fragment).cargarEventosUsuario(jsonResponse);
                }
            } else {
                if (errorType == 1){
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                }
                if (fragment instanceof OnErrorConnection){
                    ((OnErrorConnection) fragment).OnErrorConecction();
                }
            }
        }
    }

    /**
     * Loads custom field definitions. The listener is captured by a cast at construction, so a
     * non-implementing activity fails in the constructor rather than later.
     */
    public class FiltrarCamposPersonalizadosTask extends AsyncTask<Void, Void, Boolean> {

        private final String idEvento;

        private String jsonString;
        private int errorType;
        private AppCompatActivity activity;
        private final CamposPersonalizadosListener listener;

        FiltrarCamposPersonalizadosTask(AppCompatActivity activity, String idEvento) {
            this.activity = activity;
            this.idEvento = idEvento;
            // ClassCastException here propagates out of filtrarCamposPersonalizados before execute
            // is called, so no request is sent.
            listener = (CamposPersonalizadosListener) this.activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A primitive boolean, autoboxed to Boolean on return; it behaves like the Boolean
            // locals used by the other tasks.
            boolean exito = true;
            try {
                jsonString = ApiConnection.camposPersonalizadosDisponibles(idEvento);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex) {
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                // listener is null only if the activity was null. The reply is forwarded even when
                // getJsonResponse returned null, so cargarCamposPersonalizados must handle null.
                if (listener != null)
                    listener.cargarCamposPersonalizados(jsonResponse);
            } else {
                if (errorType == 1)
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                if (activity instanceof OnErrorConnection)
                    ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Asks whether an event has custom fields and reduces the reply to a boolean for
     * CarritoCallListener.
     */
    public class TieneCamposPersonalizadosTask extends AsyncTask<Void, Void, Boolean> {

        private final String idEvento;

        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;
        private final CarritoCallListener listener;

        TieneCamposPersonalizadosTask(AppCompatActivity activity, String idEvento) {
            this.activity = activity;
            this.idEvento = idEvento;
            listener = (CarritoCallListener) this.activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean exito = true;
            try {
                jsonString = ApiConnection.tieneCamposPersonalizados(idEvento);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex) {
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito) {
                try {
                    JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                    if (jsonResponse != null){
                        // The answer is read as a string under key "0". For example, {"0":"1"}
                        // gives true and {"0":"0"} gives false; any text other than "1" also gives
                        // false.
                        String resultado = jsonResponse.getString("0");
                        if (listener != null) {
                            listener.obtenerCamposPersonalizadosEventos(resultado.equals("1"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // This task and a few others use the activity, not the application context, for
                // their failure toasts.
                if (errorType == 1)
                    Toast.makeText(activity, R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                if (activity instanceof OnErrorConnection)
                    ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Loads ticket modules for an event. The result goes straight to
     * CarritoCallListener.cargarModulos, captured by a cast in the constructor.
     */
    public class FiltrarModulosPorEventoBacTask extends AsyncTask<Void, Void, Boolean> {

        private final String idEvento;

        private String jsonString;
        private int errorType;
        private AppCompatActivity activity;
        private final CarritoCallListener listener;

        FiltrarModulosPorEventoBacTask(AppCompatActivity activity, String idEvento) {
            this.activity = activity;
            this.idEvento = idEvento;
            listener = (CarritoCallListener) this.activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean exito = true;
            try {
                jsonString = ApiConnection.filtrarModulosPorEventoBac(idEvento);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex) {
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                // No null check is made on jsonResponse, so cargarModulos may be called with null
                // when the body does not parse.
                if (listener != null) {
                    listener.cargarModulos(jsonResponse);
                }
            } else {
                if (errorType == 1)
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                if (activity instanceof OnErrorConnection)
                    ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Removes attendance. The FragmentCallback listener is fixed at construction, so the callback
     * target cannot change while the request runs.
     */
    public class EliminarAsistirEventoTask extends AsyncTask<Void, Void, Boolean> {

        private final String idUsuario;
        private final String idEvento;

        private String jsonString;
        private int errorType;
        private Fragment fragment;
        private final FragmentCallback listener;

        EliminarAsistirEventoTask(Fragment fragment, String idUsuario, String idEvento) {
            this.fragment = fragment;
            this.idUsuario = idUsuario;
            this.idEvento = idEvento;
            listener = (FragmentCallback) this.fragment;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean exito = true;
            try {
                jsonString = ApiConnection.eliminarAsistirEvento(idUsuario, idEvento);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex) {
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    // For example, {"value":true} calls eliminarAsistirEvento(true). The boolean
                    // is forwarded unchanged; what it means is left to the fragment.
                    boolean valor = ApiConnection.getBoolean("value",jsonResponse);
                    if (listener != null)
                        listener.eliminarAsistirEvento(valor);
                }
            } else {
                if (errorType == 1)
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                // Only the fragment is checked for OnErrorConnection; this task holds no activity
                // reference.
                if (fragment instanceof OnErrorConnection)
                    ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Adds attendance with a date string. It has two constructors: only the fragment one sets a
     * listener and a fragment for callbacks.
     */
    public class AgregarAsistirEventoTask extends AsyncTask<Void, Void, Boolean> {

        private final String idUsuario;
        private final String idEvento;
        private final String fechaAsistencia;

        private String jsonString;
        private int errorType;
        private Fragment fragment;
        private final FragmentCallback listener;


        /**
         * Used by the activity overload of agregarAsistirEvento. Both fragment and listener stay
         * null, so onPostExecute delivers no success callback and no OnErrorConnection call.
         */
        AgregarAsistirEventoTask(AppCompatActivity activity, String idUsuario, String idEvento, String fechaAsistencia) {
            this.idUsuario = idUsuario;
            this.idEvento = idEvento;
            this.fechaAsistencia = fechaAsistencia;
            this.listener = null;
        }

        /**
         * The cast throws ClassCastException for fragments that do not implement FragmentCallback,
         * which stops agregarAsistirEvento before execute.
         */
        AgregarAsistirEventoTask(Fragment fragment, String idUsuario, String idEvento, String fechaAsistencia) {
            this.fragment = fragment;
            this.idUsuario = idUsuario;
            this.idEvento = idEvento;
            this.fechaAsistencia = fechaAsistencia;
            this.listener = (FragmentCallback) this.fragment;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean exito = true;
            try {
                // The three values are sent in the order user, event, date; the date string is
                // passed through exactly as the caller formatted it.
                jsonString = ApiConnection.agregarAsistirEvento(idUsuario, idEvento, fechaAsistencia);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex) {
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    boolean valor = ApiConnection.getBoolean("value",jsonResponse);
                    if (listener != null)
                        listener.agregarAsistirEvento(valor);
                }
            } else {
                if (errorType == 1)
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                if (fragment instanceof OnErrorConnection)
                    ((OnErrorConnection) fragment).OnErrorConecction();
            }
        }
    }

    /**
     * Checks whether an event has ticket modules. Unlike the custom-fields check, it tests the
     * listener with instanceof at delivery time instead of casting in the constructor.
     */
    public class TieneModulosEntradasTask extends AsyncTask<Void, Void, Boolean> {

        private final String idEvento;

        private String jsonString;
        private int errorType;
        private AppCompatActivity activity;

        TieneModulosEntradasTask(AppCompatActivity activity, String idEvento) {
            this.activity = activity;
            this.idEvento = idEvento;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean exito = true;
            try {
                jsonString = ApiConnection.tieneModulosEntradas(idEvento);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex) {
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito) {
                try {
                    JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                    if (jsonResponse != null){
                        // Same "0" key convention as the custom-fields check: only the string "1"
                        // yields true.
                        String resultado = jsonResponse.getString("0");
                        if (activity instanceof CarritoCallListener)
                            ((CarritoCallListener) activity).verificarModulosEventos(resultado.equals("1"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (errorType == 1)
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(AndroidPlatformModule.getApplicationContext(),R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                if (activity instanceof OnErrorConnection)
                    ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Records a visit. doInBackground starts from false and sets true only after the call returns,
     * which gives the same result as the optimistic form used elsewhere.
     */
    public class InsertarVisitaTask extends AsyncTask<Void, Void, Boolean> {

        private final String idEvento;

        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        public InsertarVisitaTask(AppCompatActivity activity, String idEvento) {
            this.activity = activity;
            this.idEvento = idEvento;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean exito = false;
            try {
                jsonString = ApiConnection.insertarVisitaEvento(idEvento);
                exito = true;
            } catch (HttpClientErrorException e) {
                errorType = 1;
            } catch (Exception ex) {
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            // On success the "value" flag is read, but the host is not told, and nothing is
            // written to preferences.
            if (exito) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                boolean valor = ApiConnection.getBoolean("value",jsonResponse);
            } else {
                if (errorType == 1)
                    Toast.makeText(activity, R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                if (activity instanceof OnErrorConnection)
                    ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Shares an event and reports the result to the user directly through toasts. No listener
     * interface is involved.
     */
    public class CompartirTask extends AsyncTask<Void, Void, Boolean> {

        private final String idEvento;
        private final String idUsuario;

        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        CompartirTask(AppCompatActivity activity, String idEvento, String idUsuario) {
            this.activity = activity;
            this.idEvento = idEvento;
            this.idUsuario = idUsuario;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean exito = false;
            try {
                // ApiConnection.compartirEvento takes the event id first, matching this task's
                // field order and the order CompartirTask is constructed with.
                jsonString = ApiConnection.compartirEvento(idEvento, idUsuario);
                exito = true;
            } catch (HttpClientErrorException e) {
                errorType = 1;
            } catch (Exception ex) {
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                boolean valor = ApiConnection.getBoolean("value",jsonResponse);
                // A true "value" shows the shared message; false shows the sharing-error message.
                // Both use the activity context.
                if (valor)
                    Toast.makeText(activity, R.string.has_compartido, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, R.string.error_compartiendo_evento, Toast.LENGTH_LONG).show();
            } else {
                if (errorType == 1)
                    Toast.makeText(activity, R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                if (activity instanceof OnErrorConnection)
                    ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Removes a like and records the new state in preferences, so screens can read it without
     * another request.
     */
    public class EliminarMeGustaTask extends AsyncTask<Void, Void, Boolean> {

        private final String idUsuario;
        private final String idEvento;

        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        EliminarMeGustaTask(AppCompatActivity activity, String idUsuario, String idEvento) {
            this.activity = activity;
            this.idUsuario = idUsuario;
            this.idEvento = idEvento;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.eliminarGustaEvento(idUsuario, idEvento);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                // "value" reports whether the removal succeeded. For event "15", true writes 0 to
                // "15megusta" (no longer liked) and false writes 1, treating the like as still
                // present.
                boolean valor = ApiConnection.getBoolean("value" ,jsonResponse);
                if (valor) {
                    editor.putInt(idEvento + "megusta", 0);
                    // Each branch commits its own single write. A failed request skips this block,
                    // leaving the cached value as it was.
                    editor.commit();
                } else {
                    editor.putInt(idEvento + "megusta", 1);
                    editor.commit();
                }
            } else {
                if (errorType == 1)
                    Toast.makeText(activity, R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                if (activity instanceof OnErrorConnection)
                    ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Downloads the user's per-event state and mirrors it into preferences. It is the only task
     * here that writes all three per-event keys.
     */
    public class FiltrarEventoTask extends AsyncTask<Void, Void, Boolean> {

        private final String idUsuario;
        private final String idEvento;

        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        FiltrarEventoTask(AppCompatActivity activity, String idUsuario, String idEvento) {
            this.activity = activity;
            this.idUsuario = idUsuario;
            this.idEvento = idEvento;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.filtrarEvento(idUsuario, idEvento);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                if (jsonResponse != null) {
                    // The server's keys "Me_Gusta", "Asistir" and "FechaAsistencia" map to the
                    // local suffixes "megusta", "asistir" and "fechaAsistencia". For example,
                    // Me_Gusta 1 and Asistir 0 for event "15" store 1 and 0 under "15megusta" and
                    // "15asistir".
                    int megusta = ApiConnection.getInt("Me_Gusta",jsonResponse);
                    int asistir = ApiConnection.getInt("Asistir",jsonResponse);
                    String fechaAsistencia = ApiConnection.getString("FechaAsistencia",jsonResponse);
                    editor.putInt(idEvento + "megusta", megusta);
                    editor.putInt(idEvento + "asistir", asistir);
                    editor.putString(idEvento + "fechaAsistencia", fechaAsistencia);
                    // One commit covers all three puts, so the three keys are written together.
                    editor.commit();
                }
            } else {
                // On failure only a toast is shown here; OnErrorConnection is not notified, and
                // the previously cached values remain.
                if (errorType == 1)
                    Toast.makeText(activity, R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, R.string.errorLoadingData,Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adds a like. It mirrors EliminarMeGustaTask with the opposite mapping of the reply to the
     * stored flag.
     */
    public class AgregarMeGustaTask extends AsyncTask<Void, Void, Boolean> {

        private final String idUsuario;
        private final String idEvento;

        private String jsonString;
        private int errorType;
        private final AppCompatActivity activity;

        AgregarMeGustaTask(AppCompatActivity activity, String idUsuario, String idEvento) {
            this.activity = activity;
            this.idUsuario = idUsuario;
            this.idEvento = idEvento;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean exito = true;
            try {
                jsonString = ApiConnection.agregarGustaEvento(idUsuario, idEvento);
            } catch (HttpClientErrorException e) {
                exito = false;
                errorType = 1;
            } catch (Exception ex){
                exito = false;
                errorType = 2;
            }
            return exito;
        }

        @Override
        protected void onPostExecute(Boolean exito) {
            super.onPostExecute(exito);
            if (exito) {
                JSONObject jsonResponse = ApiConnection.getJsonResponse(jsonString);
                boolean valor = ApiConnection.getBoolean("value",jsonResponse);
                // For event "15", a true "value" stores 1 under "15megusta" (now liked), and a
                // false one stores 0.
                if (valor) {
                    editor.putInt(idEvento + "megusta", 1);
                    editor.commit();
                } else {
                    editor.putInt(idEvento + "megusta", 0);
                    editor.commit();
                }
            } else {
                if (errorType == 1)
                    Toast.makeText(activity, R.string.noConnectionToServer,Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(activity, R.string.errorLoadingData,Toast.LENGTH_LONG).show();
                if (activity instanceof OnErrorConnection)
                    ((OnErrorConnection) activity).OnErrorConecction();
            }
        }
    }

    /**
     * Returns the last FiltrarEventoTask started, or null if none has run. Callers can use it for
     * AsyncTask.getStatus or cancel.
     */
    public FiltrarEventoTask getFiltrarEventoTask() {
        return filtrarEventoTask;
    }

    /**
     * Returns the last like-adding task; the getter name differs from its field name meGustaTask.
     */
    public AgregarMeGustaTask getMeGustaTask() {
        return meGustaTask;
    }

    public EliminarMeGustaTask getEliminarMeGustaTask() {
        return eliminarMeGustaTask;
    }

    public CompartirTask getCompartirTask() {
        return compartirTask;
    }

    /**
     * Returns null if insertarVisitaEvento has only ever been called offline, because the field is
     * assigned only when a task is actually created.
     */
    public InsertarVisitaTask getInsertarVisitaTask() {
        return insertarVisitaTask;
    }

    public TieneModulosEntradasTask getTieneModulosEntradasTask() {
        return tieneModulosEntradasTask;
    }

    /**
     * Returns the last attendance task started by either overload, since both assign the same
     * field.
     */
    public AgregarAsistirEventoTask getAgregarAsistirEventoTask() {
        return agregarAsistirEventoTask;
    }

    public EliminarAsistirEventoTask getEliminarAsistirEventoTask() {
        return eliminarAsistirEventoTask;
    }

    public FiltrarModulosPorEventoBacTask getFiltrarModulosPorEventoBacTask() {
        return filtrarModulosPorEventoBacTask;
    }

    public TieneCamposPersonalizadosTask getTieneCamposPersonalizadosTask() {
        return tieneCamposPersonalizadosTask;
    }

    /**
     * Exposes the custom-fields task. Getters are provided only for the tasks listed down to this
     * point, so the payment, cart and code task fields have none.
     */
    public FiltrarCamposPersonalizadosTask getFiltrarCamposPersonalizadosTask() {
        return filtrarCamposPersonalizadosTask;
    }

    /**
     * Returns the visited-events task started by getEventosConVisitas, or null if that method has
     * not started one.
     */
    public EventosConVisitasTask getEventosConVisitasTask() {
        return eventosConVisitasTask;
    }
}
