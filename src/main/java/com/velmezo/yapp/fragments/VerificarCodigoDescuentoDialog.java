/*
 * Lets the buyer enter a promotional code for an event's cart, check it against the server and
 * apply its percentage discount to the stored purchase items. The dialog lists every ItemCompra
 * row from the local database along with the event name and the total, then chains remote calls
 * through Eventos: verificarCodigo, then obtenerCodigo, then obtenerEntradasCodigo, then
 * aplicarCodigoPromocional after the user confirms. Each call answers in its matching callback
 * method, which either starts the next step or ends the chain with a message. A non-cancelable
 * progress dialog is shown before the first request and is dismissed by the callback that ends the
 * chain. On success, matching items are repriced in the database, the reduced total is saved to
 * SharedPreferences, and the host is notified through OnDismissListener.
 */
package com.velmezo.yapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.velmezo.yapp.R;
import com.velmezo.yapp.controllers.Eventos;
import com.velmezo.yapp.models.CodigoPromocional;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.ItemCompra;
import com.velmezo.yapp.models.ModuloEvento;
import com.velmezo.yapp.utils.DataBaseHelper;
import com.velmezo.yapp.utils.OnDismissListener;
import com.velmezo.yapp.utils.VerificarCodigoListener;
import com.velmezo.yapp.utils.adapters.ItemCompraAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerificarCodigoDescuentoDialog extends DialogFragment implements View.OnClickListener, VerificarCodigoListener {

    private final static String TAG = "VerificarCodigoDesc";

    /**
     * Set in onAttach and used from onCreate onward for preferences, strings, the database helper
     * and every dialog. The fragment lifecycle runs onAttach before onCreate.
     */
    private Context context;
    /**
     * When this is null, onCreateView returns the inflated layout without wiring any view or
     * loading items.
     */
    private Event evento;
    private RecyclerView rvItemsCompra;
    private TextInputEditText edCodigoDescuento;
    private Button btnVerificarCodigo;
    private TextInputLayout layoutCodigo;
    /**
     * Holds the most recently opened loading dialog, which the callbacks close through this
     * reference.
     */
    private ProgressDialog progress;

    private SharedPreferences sharedPreferences;
    /**
     * Used only to persist the total after a discount lowers it.
     */
    private SharedPreferences.Editor editor;
    private Eventos eventos;
    /**
     * Filled by callbackObtenerCodigo. Its discount id, module id and percentage are read later in
     * msjAplicarCodigo and callbackAplicarCodigoPromocional.
     */
    private CodigoPromocional codigoPromocional;
    private DataBaseHelper databaseHelper;
    private Dao<ItemCompra, Integer> itemCompraDao;
    /**
     * The same list instance is handed to ItemCompraAdapter, so changing it and calling
     * notifyDataSetChanged redraws the RecyclerView. It is cleared before each reload so rows are
     * not repeated.
     */
    private ArrayList<ItemCompra> listaItems;

    /**
     * Starts from the argument and is lowered in place each time a discount is applied.
     */
    private float totalCompra;
    /**
     * Sent with the code when fetching the affected entries and when applying the discount.
     * Defaults to 0 when there are no arguments.
     */
    private long idCarrito;

    /**
     * The event is stored under the caller's key, but onCreate reads it under
     * R.string.evento_extra, so it is found only when keyEvento equals that string.
     */
    public static VerificarCodigoDescuentoDialog newInstance(Event evento, float totalCompra, String keyEvento, long idCarrito){
        VerificarCodigoDescuentoDialog verificarCodigoDescuentoDialog = new VerificarCodigoDescuentoDialog();
        Bundle args = new Bundle();
        args.putSerializable(keyEvento,evento);
        args.putFloat("totalCompra",totalCompra);
        args.putLong("idCarrito",idCarrito);
        verificarCodigoDescuentoDialog.setArguments(args);
        return verificarCodigoDescuentoDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The discounted total is later written to this same private "YappPref" file.
        sharedPreferences = context.getSharedPreferences("YappPref",Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        eventos = new Eventos();
        listaItems = new ArrayList<>();

        try {
            // On SQLException the error is only logged and itemCompraDao stays null.
            itemCompraDao = getHelper().getItemCompraDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (getArguments() != null){
            // The deserialized event stays null if no entry exists under this key.
            evento = (Event) getArguments().getSerializable(context.getString(R.string.evento_extra));
            totalCompra = getArguments().getFloat("totalCompra",0);
            idCarrito = getArguments().getLong("idCarrito",0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_codigo_descuento, container, false);
        
        // Every view reference and click listener below depends on a non-null event.
        if (evento != null) {
            ItemCompraAdapter itemCompraAdapter = new ItemCompraAdapter(context,listaItems,evento);
            rvItemsCompra = view.findViewById(R.id.rv_tiquetes_compra);
            rvItemsCompra.setLayoutManager(new LinearLayoutManager(context));
            rvItemsCompra.setAdapter(itemCompraAdapter);

            btnVerificarCodigo = view.findViewById(R.id.btn_verificar_codigo);
            btnVerificarCodigo.setOnClickListener(this);

            Button btnSaltar = view.findViewById(R.id.btn_saltar);
            btnSaltar.setOnClickListener(this);
            
            TextView txtNombreEvento = view.findViewById(R.id.txt_nombre_evento);
            txtNombreEvento.setText(evento.getNombre());

            TextView txtTotal = view.findViewById(R.id.txt_total);
            // Math.round on a float returns an int, so the total is cut to cents before
            // formatting. For example, 12.347 becomes 1234.7, rounds to 1235 and prints as
            // "12.35".
            String total = String.format(Locale.ROOT, "%.2f", (double)Math.round(totalCompra*100)/100);
            // Currency type "1" shows "$"; every other value shows "₡".
            txtTotal.setText(getString(R.string.total_costo,(evento.getIdTipoMoneda().equals("1")) ? "$" : "₡", total));

            edCodigoDescuento = view.findViewById(R.id.ed_codigo_evento);
            layoutCodigo = view.findViewById(R.id.layout_codigo);

            ImageButton imgCerrar = view.findViewById(R.id.imb_cerrar_dialog);
            imgCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });


            // Runs after the adapter is attached, so the notifyDataSetChanged inside cargarModulos
            // reaches it.
            cargarModulos();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ORMLite counts helper usages, so the single getHelper call from onCreate is matched by
        // one releaseHelper here. Nulling the field stops a second release.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    private DataBaseHelper getHelper(){
        // The helper is obtained once and reused for the dialog's lifetime, then released in
        // onDestroy.
        if (databaseHelper == null){
            databaseHelper = OpenHelperManager.getHelper(context,DataBaseHelper.class);
        }

        return  databaseHelper;
    }

    private void cargarModulos() {
        try {
            // Loads every row in the ItemCompra table, not only those of idCarrito, and appends
            // them to the list the adapter shows.
            listaItems.addAll(itemCompraDao.queryForAll());
            rvItemsCompra.getAdapter().notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_verificar_codigo:

                // Only non-empty input reaches the server. The progress dialog opened here stays
                // up until a callback ends the chain.
                if (validateCodigo()) {
                    displayDialogLoading(context.getString(R.string.verificando_informacion));
                    // The same trimmed text is sent again in obtenerCodigo and
                    // obtenerEntradasCodigo, so the field is read again at each step.
                    eventos.verificarCodigo(this,String.valueOf(evento.getIdEvento()),edCodigoDescuento.getText().toString().trim());
                }

                break;

            case R.id.btn_saltar:
                // The skip button does nothing when the host does not implement OnDismissListener;
                // otherwise the host is notified before this dialog closes.
                if (context instanceof OnDismissListener) {
                    OnDismissListener listener = (OnDismissListener) context;
                    listener.onDismiss(this);
                    dismiss();
                }

                break;

        }
    }

    private boolean validateCodigo() {
        // Input made only of whitespace counts as empty.
        if (edCodigoDescuento.getText().toString().trim().isEmpty()) {
            layoutCodigo.setError(getString(R.string.ingresa_codigo));
            edCodigoDescuento.requestFocus();
            return false;
        } else {
            // Disabling the error clears a message left by an earlier failed attempt.
            layoutCodigo.setErrorEnabled(false);
            return true;
        }
    }

    /**
     * Each call creates a new dialog and replaces the stored reference. It cannot be cancelled, so
     * it closes only when a callback dismisses it.
     */
    public void displayDialogLoading(String mensaje) {
        progress = new ProgressDialog(context);
        progress.setTitle("");
        progress.setMessage(mensaje);
        progress.setCancelable(false);
        progress.show();
    }

    @Override
    public void callbackVerificarCodigo(JSONObject jsonObject) {
        // On a null response nothing is shown and the progress dialog is left up. A response
        // without the result gets the generic error.
        if (jsonObject != null) {

            try {
                JSONObject jsonResultado = jsonObject.getJSONObject("resultado");

                // The outcome is the integer under key "0" of the "resultado" object. A missing
                // key throws JSONException and gets the generic message in the catch block.
                int resultado = jsonResultado.getInt("0");
                if (resultado > 0) {
                    // A positive result keeps the progress dialog up while the code's full details
                    // are requested.
                    eventos.obtenerCodigo(this,String.valueOf(evento.getIdEvento()),edCodigoDescuento.getText().toString().trim());
                } else if (resultado == -7) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    showMessage("¡Ooops!",getString(R.string.codigo_ya_usado), R.drawable.bro_fail, null).show();
                } else if (resultado == -6) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    showMessage("¡Ooops!",getString(R.string.codigo_expirado), R.drawable.bro_fail, null).show();
                } else if (resultado == -5) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    showMessage("¡Ooops!",getString(R.string.no_se_puede_aplicar_aun), R.drawable.bro_fail, null).show();
                } else if (resultado == -4) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    showMessage("¡Ooops!",getString(R.string.no_activado), R.drawable.bro_fail, null).show();
                } else if (resultado == -3) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    showMessage("¡Ooops!",getString(R.string.no_existe_o_no_relacionado), R.drawable.bro_fail, null).show();
                } else if (resultado == -2 || resultado == -1) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    showMessage("¡Ooops!",getString(R.string.info_insuficiente), R.drawable.bro_fail, null).show();
                } else {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    showMessage("¡Ooops!",getString(R.string.error_al_obtener_datos), R.drawable.bro_fail, null).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                if (progress != null) {
                    progress.dismiss();
                }
                showMessage("¡Ooops!",getString(R.string.error_al_obtener_datos), R.drawable.bro_fail, null).show();
            }
        }
    }

    /**
     * The dialog is built but not shown, so callers chain show(). A drawable of 0 or less hides
     * the image; callers pass -1 for information messages. A null listener gives a button that
     * only closes the message.
     */
    private AlertDialog showMessage(String titulo, String mensaje, int drawable, DialogInterface.OnClickListener positive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_msg_error, null);
        TextView txtTitulo = view.findViewById(R.id.titulo);
        TextView txtMensaje = view.findViewById(R.id.mensaje);
        ImageView imgMensaje = view.findViewById(R.id.img_mensaje);

        txtTitulo.setText(titulo);
        txtMensaje.setText(mensaje);

        if (drawable > 0) {
            Glide.with(context).load(drawable).into(imgMensaje);
        } else {
            imgMensaje.setVisibility(View.GONE);
        }

        builder.setPositiveButton(R.string.listo, positive);
        builder.setView(view);
        // Because the message cannot be cancelled, only its button closes it.
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Asks the user to confirm applying the code. It reads codigoPromocional, so it is used only
     * after callbackObtenerCodigo has filled that field.
     */
    private AlertDialog msjAplicarCodigo(String titulo, String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_msg_error, null);
        TextView txtTitulo = view.findViewById(R.id.titulo);
        TextView txtMensaje = view.findViewById(R.id.mensaje);
        ImageView imgMensaje = view.findViewById(R.id.img_mensaje);

        txtTitulo.setText(titulo);
        txtMensaje.setText(mensaje);

        imgMensaje.setVisibility(View.GONE);

        builder.setPositiveButton(R.string.aplicar_codigo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A new progress dialog covers the apply request until
                // callbackAplicarCodigoPromocional closes it.
                displayDialogLoading(getString(R.string.aplicando_codigo));
                eventos.aplicarCodigoPromocional(VerificarCodigoDescuentoDialog.this,String.valueOf(codigoPromocional.getIdCodigoDescuento()),String.valueOf(idCarrito));
            }
        });
        // A null listener here only closes the confirmation, leaving this dialog open for another
        // code.
        builder.setNegativeButton(R.string.probar_otro_codigo, null);
        builder.setView(view);
        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void callbackObtenerCodigo(JSONObject jsonObject) {
        if (jsonObject != null) {
            // optJSONObject returns null when "resultado" is missing or is not an object, which
            // leads to the generic error below.
            JSONObject data = jsonObject.optJSONObject("resultado");
            if (data != null) {
                codigoPromocional = new CodigoPromocional();
                // The opt getters return defaults for missing fields: 0 for numbers, false for
                // booleans, an empty string for text and NaN for the percentage.
                codigoPromocional.setIdDescuento(data.optLong("Id_Descuento"));
                codigoPromocional.setIdEvento(data.optLong("Id_Evento"));
                codigoPromocional.setCodigo(data.optString("Codigo"));
                codigoPromocional.setIdCodigoDescuento(data.optLong("Id_Codigo_Descuento"));
                codigoPromocional.setIdModuloEntradasEvento(data.optLong("Id_Modulo_Entradas_Evento"));
                codigoPromocional.setPorcentaje(data.optDouble("Porcentaje"));
                codigoPromocional.setNombre(data.optString("Nombre"));
                codigoPromocional.setFechaInicio(data.optString("Fecha_Inicio"));
                codigoPromocional.setFechaFin(data.optString("Fecha_Fin"));
                codigoPromocional.setFechaRegistro(data.optString("Fecha_Registro"));
                codigoPromocional.setCodigoUnico(data.optBoolean("Codigo_Unico"));
                codigoPromocional.setActivo(data.optBoolean("Activo"));
                codigoPromocional.setUtilizado(data.optBoolean("Utilizado"));
                codigoPromocional.setCantidadUtilizado(data.optInt("Cantidad_Utilizado"));
                codigoPromocional.setCantidadMaxima(data.optInt("Cantidad_Maxima"));
                codigoPromocional.setIdModulosDescuento(data.optLong("Id_Modulos_Descuento"));

                // The return keeps the progress dialog up while the entries this code affects are
                // fetched.
                eventos.obtenerEntradasCodigo(this,String.valueOf(evento.getIdEvento()),edCodigoDescuento.getText().toString().trim(),String.valueOf(idCarrito));
                return;
            }
        }
        // Without the code's details the flow ends here with the generic error.
        if (progress != null) {
            progress.dismiss();
        }
        showMessage("¡Ooops!",getString(R.string.error_al_obtener_datos), R.drawable.bro_fail, null).show();
    }

    @Override
    public void callbackObtenerEntradasCodigo(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                JSONObject data = jsonObject.optJSONObject("resultado");
                if (data != null) {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    // Each element of "value" counts as one affected entry. A missing array throws
                    // after the progress dialog has already closed, and is only logged.
                    JSONArray array = data.getJSONArray("value");
                    int total = array.length();
                    if (total > 0) {
                        // The count fills the format of codigo_afecta; with 3 entries, for
                        // example, 3 is placed into that text.
                        msjAplicarCodigo(getString(R.string.informaci_n), String.format(getString(R.string.codigo_afecta), total)).show();
                    } else {
                        // With no affected entries the user is only informed, and no apply option
                        // is offered.
                        showMessage(getString(R.string.informaci_n), getString(R.string.no_afecta_ningun_tiquete), -1, null).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void callbackAplicarCodigoPromocional(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                JSONObject data = jsonObject.optJSONObject("resultado");
                if (data != null) {
                    // The same "0" key as in verification; a positive value is passed into the
                    // success message.
                    int resultado = data.getInt("0");
                    if (resultado > 0) {
                        try {
                            List<ItemCompra> list = itemCompraDao.queryForAll();
                            for (ItemCompra x: list) {
                                ModuloEvento moduloEvento = x.getModuloEvento();
                                // Items with a final cost of 0 are never discounted.
                                if (moduloEvento.getCostoFinal() > 0) {
                                    double costoOriginal = moduloEvento.getCostoFinal();
                                    // Only items whose entry module matches the code's module are
                                    // repriced; all others stay as stored.
                                    if (moduloEvento.getIdModuloEntradasEvento() == codigoPromocional.getIdModuloEntradasEvento()) {
                                        // Descuento por tiquete y total descontado de la compra
                                        double descuentoPorTiquete = (moduloEvento.getCostoFinal() * (codigoPromocional.getPorcentaje() / 100));
                                        // Example: a final cost of 10000 with a 15 percent code
                                        // gives 1500 off each ticket; 3 tickets take 4500 off the
                                        // total, so 20000 becomes 15500 and the item's cost
                                        // becomes 8500.
                                        double descuentoTodosTiquetes = (descuentoPorTiquete * x.getCantidadEntradas());
                                        moduloEvento.setCostoFinal((float) (costoOriginal - descuentoPorTiquete));
                                        totalCompra = (float) (totalCompra - descuentoTodosTiquetes);
                                        // The running total is saved after each matching item, so
                                        // the stored value reflects every discount applied so far.
                                        editor.putFloat(getString(R.string.total_compra),totalCompra).apply();
                                        x.setModuloEvento(moduloEvento);
                                        // Writes the reduced cost back, so later reads of the
                                        // table see the discounted price.
                                        itemCompraDao.createOrUpdate(x);
                                    }
                                }
                            }

                            // Reloads from the database so the list shows the repriced items.
                            listaItems.clear();
                            listaItems.addAll(itemCompraDao.queryForAll());
                            rvItemsCompra.getAdapter().notifyDataSetChanged();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // Runs even when a database error interrupted the repricing, so the
                        // progress dialog never stays up on that path.
                        if (progress != null) {
                            progress.dismiss();
                        }

                        // The success button notifies the host and closes this dialog only when
                        // the host implements OnDismissListener.
                        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (context instanceof OnDismissListener) {
                                    OnDismissListener listener = (OnDismissListener) context;
                                    listener.onDismiss(VerificarCodigoDescuentoDialog.this);
                                    dismiss();
                                }
                            }
                        };

                        showMessage(getString(R.string.exito), String.format(getString(R.string.aplicado_exitosamente), resultado), R.drawable.bro_exito, positive).show();
                    } else if (resultado == -8 || resultado == -9 || resultado == -10
                            || resultado == -11 || resultado == -12 || resultado == -13
                            || resultado == -14 || resultado == -15 || resultado == -16
                            || resultado == -17) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        showMessage("¡Ooops!",getString(R.string.lo_sentimos_no_se_pudp_guardar), R.drawable.bro_fail, null).show();
                    } else if (resultado == -7) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        showMessage("¡Ooops!",getString(R.string.codigo_ya_usado), R.drawable.bro_fail, null).show();
                    } else if (resultado == -6) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        showMessage("¡Ooops!",getString(R.string.codigo_expirado), R.drawable.bro_fail, null).show();
                    } else if (resultado == -5) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        showMessage("¡Ooops!",getString(R.string.no_se_puede_aplicar_aun), R.drawable.bro_fail, null).show();
                    } else if (resultado == -4) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        showMessage("¡Ooops!",getString(R.string.no_activado), R.drawable.bro_fail, null).show();
                    } else if (resultado == -3) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        showMessage("¡Ooops!",getString(R.string.no_existe_o_no_relacionado), R.drawable.bro_fail, null).show();
                    } else if (resultado == -2 || resultado == -1) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        showMessage("¡Ooops!",getString(R.string.info_insuficiente), R.drawable.bro_fail, null).show();
                    } else {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        showMessage("¡Ooops!",getString(R.string.error_al_obtener_datos), R.drawable.bro_fail, null).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (progress != null) {
                    progress.dismiss();
                }
                showMessage("¡Ooops!",getString(R.string.error_al_obtener_datos), R.drawable.bro_fail, null).show();
            }
        }
    }
}
