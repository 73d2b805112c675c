/*
 * Collects the answers to an event's custom fields for each ticket in the local cart, then starts
 * the purchase. onCreate reads the Event extra, loads every ItemCompra row from the local database
 * and asks Eventos for the event's fields. The reply arrives in cargarCamposPersonalizados, which
 * builds one card of input views per ticket; every view is tagged by item index, ticket index and
 * field id. Tapping continue reads those views back by the same tags into one "~"-delimited string
 * per ticket and submits them as a paid or free transaction. The callbacks then open the discount
 * dialog, or wait five seconds and move to RealizarCompraActivity; a -21 reply deletes the old
 * transaction and clicks continue again.
 */
package com.velmezo.yapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.velmezo.yapp.controllers.Eventos;
import com.velmezo.yapp.fragments.SeleccionarFechaDialog;
import com.velmezo.yapp.fragments.VerificarCodigoDescuentoDialog;
import com.velmezo.yapp.models.CampoPersonalizado;
import com.velmezo.yapp.models.CampoPersonalizadoParser;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.ItemCompra;
import com.velmezo.yapp.models.ModuloEvento;
import com.velmezo.yapp.utils.CamposPersonalizadosListener;
import com.velmezo.yapp.utils.DataBaseHelper;
import com.velmezo.yapp.utils.LocaleHelper;
import com.velmezo.yapp.utils.OnDismissListener;
import com.velmezo.yapp.utils.OnErrorConnection;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for several collaborators: Eventos reports its network replies
 * through CamposPersonalizadosListener, the discount dialog reports closing through
 * OnDismissListener, and OnErrorConnection lets a failed request close the progress dialog.
 */
public class CampoPersonalizadosActivity extends BaseActivity implements View.OnClickListener ,
        CamposPersonalizadosListener, OnDismissListener, OnErrorConnection {

    /**
     * Set in onCreate from the helper and read once in cargarEntradasSolicitadas to learn which
     * ticket types, and how many of each, are in the cart.
     */
    Dao<ItemCompra,Integer> itemCompraDao;
    private static final String TAG = "CampoPersActivity";

    /**
     * Created on first use by getHelper and released in onDestroy, so the acquire and release stay
     * paired for the activity's lifetime.
     */
    private DataBaseHelper databaseHelper;
    private Eventos eventosService;
    private CampoPersonalizadoParser camposPersonalizadosParser;
    /**
     * Filled in server order by cargarCamposPersonalizados. The same list, in the same order,
     * drives both building the views and reading them back.
     */
    private ArrayList<CampoPersonalizado> camposPersonalizados;
    /**
     * Position in this list is the i part of every view tag. The list must keep its order between
     * building and verifying, or the tags no longer match the items.
     */
    private ArrayList<ItemCompra> itemsCompra;
    /**
     * Taken from the intent extra. Its id goes with every request, its free flag chooses the
     * transaction endpoint, and it is passed on to RealizarCompraActivity.
     */
    private Event evento;
    /**
     * Each displayDialogLoading call replaces this reference with a new dialog, so a later dismiss
     * closes only the most recently shown one.
     */
    private ProgressDialog progress;
    /**
     * Preferences file "YappPref". This screen reads the discount-code flags and the purchase
     * total from it, and writes idCarrito and codigoPromocionalAplicado.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Visible until cargarEntradasPorComprar finishes building the cards. If the field request
     * never returns, it stays visible.
     */
    private LinearLayout loading;
    private LinearLayout contentCampos;
    /**
     * Besides the user's tap, callbackEliminarTransaccion clicks this button from code to resubmit
     * after an old transaction is removed.
     */
    private Button btnCompra;

    /**
     * Cart id from the latest paid-transaction reply. It is kept here so onDismiss can continue
     * with it once the discount dialog closes.
     */
    private long idCarritoGlobal;

    //VARIABLES PARA EL SISTEMA DE VERIFICACION DE CODIGO PROMOCIONAL
    private FragmentTransaction transaction;
    /**
     * Currency symbol chosen in onCreate from the event's currency id.
     */
    private String moneda;

    /**
     * Total number of mandatory fields across all tickets, counted while the views are built.
     * verificarCamposPersonalizados compares its filled count against this total.
     */
    private int obligatorios;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, or they return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campo_personalizados);

        sharedPreferences = getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // If the DAO cannot be obtained, the SQLException is only printed and itemCompraDao stays
        // null.
        try {
            itemCompraDao = getHelper().getItemCompraDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        eventosService = new Eventos();

        camposPersonalizadosParser = new CampoPersonalizadoParser();

        camposPersonalizados = new ArrayList<>();
        itemsCompra = new ArrayList<>();

        Toolbar toolbar = findViewById(R.id.toolbar);
        loading = findViewById(R.id.content_loading);

        contentCampos = findViewById(R.id.content_campos);

        btnCompra = findViewById(R.id.btn_continuar_campos);
        btnCompra.setOnClickListener(this);

        // The event travels as a Serializable extra keyed by a string resource. Without it, no
        // fields are requested and the screen stays on its loading view.
        Intent intent = getIntent();
        if(intent != null){
            evento = (Event) intent.getSerializableExtra(getString(R.string.evento_extra));

            if(evento != null){
                toolbar.setTitle(evento.getNombre());
                // An id of "1" maps to the dollar sign; any other id maps to the colón sign.
                moneda = evento.getIdTipoMoneda().equals("1") ? "$" : "₡";
                setSupportActionBar(toolbar);
                if(getSupportActionBar() != null){
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                // Runs only after the toolbar is set up and evento is known, because the field
                // request needs the event id.
                cargarEntradasSolicitadas();
            }
        }

    }

    /**
     * Only delegates to the superclass; the screen is not reloaded on restart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Copies the local cart rows first, because the field reply later builds cards from
     * itemsCompra. It then fires the asynchronous field request, whose result comes back through
     * cargarCamposPersonalizados.
     */
    private void cargarEntradasSolicitadas(){
        try {

            // addAll appends to the list, so itemsCompra holds whatever cart rows exist at this
            // moment.
            itemsCompra.addAll(itemCompraDao.queryForAll());
            eventosService.filtrarCamposPersonalizados(this, String.valueOf(evento.getIdEvento()));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog opened here stays up through the network call. It is closed either by
     * the missing-fields branch of verification or by one of the transaction callbacks.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_continuar_campos){
            displayDialogLoading(getString(R.string.verificando_informacion));
            verificarCamposPersonalizados();
        }
    }


    /**
     * Builds one string per ticket: idModuloEntradasEvento, "1" and the currency id joined by "~"
     * with a trailing "~", then for each field "[   ]" plus its name, plus ": value" when there is
     * one. Example: module 12, currency id "1", a filled text field Size with "M" and an empty
     * optional number field Age give "12~1~1~[   ]Size: M[   ]Age: N/A". At the same time it
     * counts the filled mandatory fields and marks empty ones red.
     */
    private void verificarCamposPersonalizados(){

        JSONArray camposPersonalizadosJSON = new JSONArray();
        // Local to each submission, so pressing continue again recounts from zero instead of
        // adding to an earlier count.
        int obligatoriosLlenos = 0;
        for(int i = 0; i < itemsCompra.size(); i++){
            ItemCompra item = itemsCompra.get(i);
            for(int j = 0; j < item.getCantidadEntradas(); j++) {
                ModuloEvento moduloEvento = item.getModuloEvento();
                String idTipoMoneda = evento.getIdTipoMoneda();
                // Each ticket becomes its own string with quantity 1. An item with
                // cantidadEntradas 3 therefore adds three strings, each with its own answers.
                String cantidad = "1";
                StringBuilder campoJSON = new StringBuilder();
                campoJSON.append(moduloEvento.getIdModuloEntradasEvento()).append("~")
                        .append(cantidad).append("~")
                        .append(idTipoMoneda).append("~");
                for (CampoPersonalizado campoPersonalizado : camposPersonalizados) {

                    // Every generated view is tagged idEntrada_i_j_idCampo_suffix, where i indexes
                    // itemsCompra, j is the ticket within that item and idCampo the field's
                    // idCampoDinamico, exactly as cargarEntradasPorComprar sets them. Both methods
                    // must build identical tags, or the lookup returns null and that field is
                    // skipped. For idEntrada 7, i 0, j 1 and field 4, the title tag is "7_0_1_4_titulo".
                    TextView tituloCampo = contentCampos.findViewWithTag(item.getIdEntrada() + "_" + i + "_" + j + "_" + campoPersonalizado.getIdCampoDinamico() + "_titulo");
                    // The type strings must match those used in cargarEntradasPorComprar. A type
                    // not listed here appends nothing for that field.
                    switch (campoPersonalizado.getTipoCampo()) {

                        case "text":
                            EditText textEditable = contentCampos.findViewWithTag(item.getIdEntrada() + "_" + i + "_" + j + "_" + campoPersonalizado.getIdCampoDinamico() + "_text");
                            if (textEditable != null) {
                                // The name is appended only when the view exists. An empty
                                // mandatory field gets its name without ": value" and is colored
                                // red; an empty optional field gets "N/A".
                                campoJSON.append("[   ]").append(campoPersonalizado.getNombrecampo());
                                if (textEditable.getText().toString().equals("")) {
                                    if (campoPersonalizado.isObligatorio()) {
                                        if (tituloCampo != null) {
                                            tituloCampo.setTextColor(ContextCompat.getColor(this, R.color.red));
                                            textEditable.setTextColor(ContextCompat.getColor(this, R.color.red));
                                        }
                                    } else {
                                        campoJSON.append(": ").append("N/A");
                                    }
                                } else {
                                    campoJSON.append(": ").append(textEditable.getText().toString());
                                    if(campoPersonalizado.isObligatorio()){
                                        ++obligatoriosLlenos;
                                    }
                                }
                            }
                            break;
                        case "date":
                            // The date value lives in a TextView tagged
                            // "..._date_linear_almacenada", created by updateFechaCampo. Until a
                            // date is picked that view does not exist, so only the field name is
                            // appended and nothing is counted.
                            campoJSON.append("[   ]").append(campoPersonalizado.getNombrecampo());
                            TextView textFecha = contentCampos.findViewWithTag(item.getIdEntrada() + "_" + i + "_" + j + "_" + campoPersonalizado.getIdCampoDinamico() + "_date_linear_almacenada");
                            if (textFecha != null) {
                                if (textFecha.getText().toString().equals("")) {
                                    if (campoPersonalizado.isObligatorio()) {
                                        tituloCampo.setTextColor(ContextCompat.getColor(this, R.color.red));
                                    } else {
                                        campoJSON.append(": ").append("N/A");
                                    }
                                } else {

                                    //CONVIERTE LA FECHA STRING AL FORMATO REQUERIDO POR EL PARAMETROS
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.ROOT);
                                    // The stored text is parsed with the "dd MMM yyyy" pattern
                                    // under Locale.ROOT and rewritten as "dd-MM-yyyy" with a
                                    // numeric month. Text that does not fit the pattern is caught
                                    // as ParseException, and then neither a value nor a count is
                                    // added.
                                    try {
                                        Date date = sdf.parse(textFecha.getText().toString());

                                        sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ROOT);
                                        campoJSON.append(": ").append(sdf.format(date));

                                        if(campoPersonalizado.isObligatorio()){
                                            ++obligatoriosLlenos;
                                        }
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        // A switch always gives yes or no, so there is no empty case. It is never
                        // counted, which matches the building code, where this type does not add
                        // to obligatorios.
                        case "radiobutton":
                            campoJSON.append("[   ]").append(campoPersonalizado.getNombrecampo());
                            Switch switchCampo = contentCampos.findViewWithTag(item.getIdEntrada() + "_" + i + "_" + j + "_" + campoPersonalizado.getIdCampoDinamico() + "_radiobutton");
                            if (switchCampo != null) {
                                campoJSON.append(": ").append(getString(switchCampo.isChecked() ? R.string.yes : R.string.no));
                            }
                            break;
                        case "textarea":
                            campoJSON.append("[   ]").append(campoPersonalizado.getNombrecampo());
                            EditText textArea = contentCampos.findViewWithTag(item.getIdEntrada() + "_" + i + "_" + j + "_" + campoPersonalizado.getIdCampoDinamico() + "_textarea");
                            if(textArea != null) {
                                if(textArea.getText().toString().equals("")){
                                    if(campoPersonalizado.isObligatorio()){
                                        if(tituloCampo != null){
                                            tituloCampo.setTextColor(ContextCompat.getColor(this, R.color.red));
                                            textArea.setTextColor(ContextCompat.getColor(this, R.color.red));
                                        }

                                    } else {
                                        campoJSON.append(": ").append("N/A");
                                    }
                                }else {
                                    campoJSON.append(": ").append(textArea.getText().toString());
                                    if(campoPersonalizado.isObligatorio()){
                                        ++obligatoriosLlenos;
                                    }
                                }
                            }
                            break;
                        case "number":
                            campoJSON.append("[   ]").append(campoPersonalizado.getNombrecampo());
                            EditText number = contentCampos.findViewWithTag(item.getIdEntrada() + "_" + i + "_" + j + "_" + campoPersonalizado.getIdCampoDinamico() + "_number");
                            if (number != null) {
                                if (!number.getText().toString().equals("")) {
                                    campoJSON.append(": ").append(number.getText().toString());
                                    if(campoPersonalizado.isObligatorio()){
                                        ++obligatoriosLlenos;
                                    }
                                } else {
                                    if (!campoPersonalizado.isObligatorio()) {
                                        campoJSON.append(": ").append("N/A");
                                    } else {
                                        if(tituloCampo != null) {
                                            tituloCampo.setTextColor(ContextCompat.getColor(this, R.color.red));
                                            number.setTextColor(ContextCompat.getColor(this, R.color.red));
                                        }

                                    }
                                }
                            }
                            break;
                        // The first spinner entry is the prepended "ninguna" option, so a
                        // selection always exists and this field always yields a value. It is not
                        // counted toward mandatory fields.
                        case "radio":
                            campoJSON.append("[   ]").append(campoPersonalizado.getNombrecampo());
                            Spinner spinner = contentCampos.findViewWithTag(item.getIdEntrada() + "_" + i + "_" + j + "_" + campoPersonalizado.getIdCampoDinamico() + "_radio");
                            if (spinner != null) {
                                campoJSON.append(": ").append(spinner.getSelectedItem().toString());
                            }
                            break;
                        // The checked labels are collected in child order from the container
                        // tagged "_checkbox". That container holds only CheckBox children, one per
                        // option.
                        case "checkbox":
                            campoJSON.append("[   ]").append(campoPersonalizado.getNombrecampo());
                            LinearLayout checkBoxContent = contentCampos.findViewWithTag(item.getIdEntrada() + "_" + i + "_" + j + "_" + campoPersonalizado.getIdCampoDinamico() + "_checkbox");
                            if (checkBoxContent != null) {
                                StringBuilder selectedOptions = new StringBuilder();
                                for (int z = 0; z < checkBoxContent.getChildCount(); z++) {
                                    View view = checkBoxContent.getChildAt(z);
                                    if (view instanceof CheckBox) {
                                        CheckBox checkBox = (CheckBox) view;
                                        if (checkBox.isChecked()) {
                                            selectedOptions.append(checkBox.getText().toString()).append(",");
                                        }
                                    }
                                }

                                if (TextUtils.isEmpty(selectedOptions.toString())) {
                                    if(campoPersonalizado.isObligatorio()){
                                        if(tituloCampo != null){
                                            tituloCampo.setTextColor(ContextCompat.getColor(this, R.color.red));
                                        }

                                    }else {
                                        campoJSON.append(": ").append("N/A");
                                    }
                                } else {
                                    // Each label is followed by a comma, so the last character is
                                    // dropped: labels A and B give "A,B".
                                    campoJSON.append(": ").append(selectedOptions.toString().substring(0, selectedOptions.length() - 1));
                                    if(campoPersonalizado.isObligatorio()){
                                        ++obligatoriosLlenos;
                                    }

                                }
                            }
                            break;
                        case "email":
                            campoJSON.append("[   ]").append(campoPersonalizado.getNombrecampo());
                            EditText email = contentCampos.findViewWithTag(item.getIdEntrada() + "_" + i + "_" + j + "_" + campoPersonalizado.getIdCampoDinamico() + "_email");
                            if (email != null) {
                                if (email.getText().toString().equals("")) {
                                    if (campoPersonalizado.isObligatorio()) {
                                        if(tituloCampo != null) {
                                            tituloCampo.setTextColor(ContextCompat.getColor(this, R.color.red));
                                            email.setTextColor(ContextCompat.getColor(this, R.color.red));
                                        }

                                    } else {
                                        campoJSON.append(": ").append("N/A");
                                    }

                                } else {
                                    campoJSON.append(": ").append(email.getText().toString());
                                    if(campoPersonalizado.isObligatorio()){
                                        ++obligatoriosLlenos;
                                    }
                                }
                            }
                            break;
                        // An unchecked switch still appends "no", and when the field is mandatory
                        // it also shows the accept-terms toast. Only a checked mandatory switch
                        // adds to the filled count.
                        case "tyc":
                            campoJSON.append("[   ]").append(campoPersonalizado.getNombrecampo());
                            Switch switchTYC = contentCampos.findViewWithTag(item.getIdEntrada() + "_" + i + "_" + j + "_" + campoPersonalizado.getIdCampoDinamico() + "_tyc");
                            if (switchTYC != null) {
                                if(!switchTYC.isChecked()){
                                    if(campoPersonalizado.isObligatorio()) Toast.makeText(this, R.string.aceptar_terminos, Toast.LENGTH_SHORT).show();
                                    campoJSON.append(": ").append(switchTYC.isChecked() ? getString(R.string.yes) : getString(R.string.no));

                                } else {
                                    campoJSON.append(": ").append(switchTYC.isChecked() ? getString(R.string.yes) : getString(R.string.no));
                                    if(campoPersonalizado.isObligatorio()){
                                        ++obligatoriosLlenos;
                                    }
                                }
                            }
                            break;
                    }
                }

                // Each ticket's string becomes one element of the array. The array's JSON text is
                // the payload for both transaction endpoints.
                camposPersonalizadosJSON.put(campoJSON.toString());

            }

        }

        // obligatorios counts the mandatory text, date, textarea, number, checkbox, email and tyc
        // fields across all tickets.
        if(obligatoriosLlenos >= obligatorios){
            // Paid events go to guardarTransaccionBac and free ones to guardarTransaccion. Each
            // reply returns through the callback with the matching name.
            if(!evento.isEsGratis()) {
                eventosService.guardarTransaccionBac(this, String.valueOf(evento.getIdEvento()), camposPersonalizadosJSON.toString());
            } else {
                eventosService.guardarTransaccion(this, String.valueOf(evento.getIdEvento()), camposPersonalizadosJSON.toString());
            }

        } else {
            // Reached when any mandatory field on any ticket is left empty. For example, two
            // tickets with two mandatory fields each give obligatorios 4; if 3 are filled, this
            // branch closes the dialog and shows the required-fields toast.
            if(progress != null){
                progress.dismiss();
            }
            Toast.makeText(this, R.string.campos_requeridos_vacios, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Expects an object whose "value" array holds one entry per field, and parses each entry in
     * order. A null reply or a JSONException leaves the cards unbuilt and the loading view shown;
     * fields parsed before an exception stay in the list.
     */
    @Override
    public void cargarCamposPersonalizados(JSONObject jsonObject) {
        if(jsonObject != null){
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("value");
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject campo = jsonArray.getJSONObject(i);

                    CampoPersonalizado campoPersonalizado = camposPersonalizadosParser.parse(campo);
                    camposPersonalizados.add(campoPersonalizado);
                }

                // Views are built only after all fields are parsed, because every card needs the
                // full field list.
                cargarEntradasPorComprar();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Free-event path. The cart id is read from creado."0". A positive id leads straight to the
     * purchase screen; unlike the paid path, the discount code is never checked here.
     */
    @Override
    public void callbackGuardarTransaccion(JSONObject jsonObject){
        // progress was set by onClick's displayDialogLoading before the request went out, so this
        // closes the "verifying" dialog.
        progress.dismiss();
        if(jsonObject != null){
            try {
                final long idCarrito = jsonObject.getJSONObject("creado").getLong("0");
                if(idCarrito > 0){
                    displayDialogLoading(getString(R.string.waitProgressText));
                    // Waits 5000 ms behind a fresh progress dialog, then stores the id under
                    // "idCarrito" and opens RealizarCompraActivity with the event.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            editor.putLong("idCarrito", idCarrito).apply();
                            Intent intent = new Intent(CampoPersonalizadosActivity.this, RealizarCompraActivity.class);
                            intent.putExtra(getString(R.string.evento_extra), evento);
                            startActivity(intent);
                        }
                    }, 5000);

                } else if(idCarrito == -25){
                    Toast.makeText(this, R.string.sesion_no_existe, Toast.LENGTH_LONG).show();
                } else if(idCarrito == -21){
                    // The first dialog is dismissed right away and replaced by the deletion
                    // dialog. The deletion reply arrives in callbackEliminarTransaccion, which
                    // then resubmits.
                    displayDialogLoading(getString(R.string.ya_tiene_una_transaccion));
                    progress.dismiss();
                    displayDialogLoading(getString(R.string.eliminando_transacciones_antiguas));
                    eventosService.eliminarTransaccion(this, String.valueOf(evento.getIdEvento()));
                } else if(idCarrito == -6){
                    Toast.makeText(this, R.string.transaccion_entradas_insuficientes, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Paid-event path. The cart id is saved in idCarritoGlobal first, because the discount dialog
     * may finish later and onDismiss needs that id to continue.
     */
    @Override
    public void callbackGuardarTransaccionBac(JSONObject jsonObject){

        progress.dismiss();
        if(jsonObject != null){
            try {
                final long idCarrito = jsonObject.getJSONObject("creado").getLong("0");
                idCarritoGlobal = idCarrito;
                if(idCarrito > 0){

                    boolean tieneCodigo          = sharedPreferences.getBoolean("tieneCodigoDescuento",false);
                    boolean codigoPromoAplicado  = sharedPreferences.getBoolean("codigoPromocionalAplicado",false);

                    // The dialog opens only when the preferences say a discount code exists and
                    // has not been applied yet. Once onDismiss sets the applied flag, later
                    // submissions go straight to cargarRealizarCompra.
                    if(tieneCodigo && !codigoPromoAplicado){
                        // The total comes from preferences under the total_compra string key and
                        // defaults to 0 when absent.
                        float total = sharedPreferences.getFloat(getString(R.string.total_compra),0);

                        VerificarCodigoDescuentoDialog dialogoDescuento = VerificarCodigoDescuentoDialog
                                .newInstance(evento,
                                        total,
                                        getString(R.string.evento_extra),
                                        idCarrito);

                        transaction = getSupportFragmentManager().beginTransaction();

                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // The dialog fragment is added into android.R.id.content with the tag
                        // "FullScreenFragment", so it covers the whole screen instead of floating
                        // as a dialog.
                        transaction.add(android.R.id.content,dialogoDescuento, "FullScreenFragment").commit();
                    } else {
                        cargarRealizarCompra(idCarrito);
                    }

                } else if(idCarrito == -25){
                    Toast.makeText(this, R.string.sesion_no_existe, Toast.LENGTH_LONG).show();
                } else if(idCarrito == -21){
                    displayDialogLoading(getString(R.string.ya_tiene_una_transaccion));
                    progress.dismiss();
                    displayDialogLoading(getString(R.string.eliminando_transacciones_antiguas));
                    eventosService.eliminarTransaccion(this, String.valueOf(evento.getIdEvento()));
                } else if(idCarrito == -6){
                    Toast.makeText(this, R.string.transaccion_entradas_insuficientes, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shared by the paid path and onDismiss. After a 5000 ms wait behind a progress dialog, it
     * saves the cart id under "idCarrito" in preferences and starts RealizarCompraActivity with
     * the event.
     */
    private void cargarRealizarCompra(final long idCarrito ){
        displayDialogLoading(getString(R.string.waitProgressText));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
                editor.putLong("idCarrito", idCarrito).apply();
                Intent intent = new Intent(CampoPersonalizadosActivity.this, RealizarCompraActivity.class);
                intent.putExtra(getString(R.string.evento_extra), evento);
                startActivity(intent);
            }
        }, 5000);

    }

    /**
     * Required by the listener interface; a cart-deletion reply causes no action on this screen.
     */
    @Override
    public void callbackEliminarCarrito(JSONObject jsonObject){

    }

    /**
     * Reply to the deletion started for the -21 case. tiene."0" equal to 1 briefly shows a
     * confirmation, then clicks continue again, which reruns verification and resubmits the same
     * form. Any other value only closes the dialog.
     */
    @Override
    public void callbackEliminarTransaccion(JSONObject jsonObject) {
        progress.dismiss();
        if(jsonObject != null){
            try {
                int respuesta = jsonObject.getJSONObject("tiene").getInt("0");
                if(respuesta == 1){
                    displayDialogLoading(getString(R.string.transaccion_eliminada));
                    progress.dismiss();
                    btnCompra.performClick();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The toolbar's home arrow goes through onBackPressed, so both back routes behave the same.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * NavUtils navigates to the parent activity declared for this screen instead of simply popping
     * the back stack.
     */
    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Builds one card per ticket under contentCampos. Each card has a "Ticket #n - module name"
     * header followed by one block per field, and each block has a title and a tagged input.
     * Example: items with 1 and 2 tickets and 3 fields give 3 cards and 9 field blocks. The
     * mandatory text, date, textarea, number, checkbox, email and tyc fields are counted into
     * obligatorios along the way.
     */
    private void cargarEntradasPorComprar(){
        LinearLayout.LayoutParams parentParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams childParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams parentParam3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // setMargins and setPadding take these ints as raw pixels, so spacing differs between
        // screen densities.
        parentParam3.setMargins(16, 6,16, 6);
        childParam.setMargins(0, 8, 0, 8);

        // Reset before counting, because the count must match exactly the views built in this
        // pass.
        obligatorios = 0;


        for(int i = 0; i < itemsCompra.size(); i++) {
            ItemCompra item = itemsCompra.get(i);
            for(int j = 0; j < item.getCantidadEntradas(); j++){


                CardView cardView = new CardView(this);
                cardView.setLayoutParams(parentParam3);
                // Elevation, content padding and corner radius are applied only on Lollipop or
                // newer; older devices get a plain card.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cardView.setElevation(12);
                    cardView.setContentPadding(8, 8, 8, 8);
                    cardView.setRadius(6);
                }

                LinearLayout contentChild1 = new LinearLayout(this);
                contentChild1.setLayoutParams(parentParam);
                contentChild1.setOrientation(LinearLayout.VERTICAL);
                contentChild1.setPadding(16, 4, 16, 4);

                TextView textView = new TextView(this);
                // The ticket number is j + 1, so numbering restarts at 1 for each item in the
                // cart.
                textView.setText(String.format(Locale.ROOT, "%s #%d - %s",
                                getString(R.string.ticket),
                                j + 1,
                                item.getModuloEvento().getNombre()
                        )
                );
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTextColor(ContextCompat. getColor(this, R.color.negro));
                textView.setPadding(0, 0, 0, 12);
                textView.setLayoutParams(parentParam);

                contentChild1.addView(textView);

                for (CampoPersonalizado campoPersonalizado : camposPersonalizados) {

                    LinearLayout contentChild = new LinearLayout(this);
                    contentChild.setLayoutParams(childParam);
                    contentChild.setOrientation(LinearLayout.VERTICAL);

                    TextView tituloCampo = new TextView(this);
                    tituloCampo.setText(campoPersonalizado.getNombrecampo());

                    tituloCampo.setTextSize(TypedValue.COMPLEX_UNIT_SP,  12);

                    tituloCampo.setLayoutParams(parentParam);

                    // Verification finds this title by its tag to color it red, and the
                    // TextWatcher finds it again to restore its color.
                    tituloCampo.setTag(item.getIdEntrada()+"_"+i+"_"+j+"_"+campoPersonalizado.getIdCampoDinamico()+"_titulo");
                    switch (campoPersonalizado.getTipoCampo()) {

                        case "text":
                            EditText text = new EditText(this);
                            text.setTextSize(TypedValue.COMPLEX_UNIT_SP,  12);
                            text.setTextColor(ContextCompat. getColor(this, R.color.text));

                            text.setInputType(InputType.TYPE_CLASS_TEXT);
                            text.setLayoutParams(parentParam);

                            text.setTag(item.getIdEntrada()+"_"+i+"_"+j+"_"+campoPersonalizado.getIdCampoDinamico()+"_text");

                            // Mandatory text fields get the "requerido" hint, a watcher that
                            // clears the red marking once text is typed, and a count. Optional
                            // ones show the field description as their hint.
                            if(campoPersonalizado.isObligatorio()) {
                                text.setHint(R.string.requerido);
                                text.addTextChangedListener(camposEditablesListener(text,tituloCampo));
                                obligatorios++;
                            }
                            else {
                                text.setHint(campoPersonalizado.getDescripcioncampo());
                            }

                            contentChild.addView(tituloCampo);
                            contentChild.addView(text);
                            break;
                        case "date":
                            LinearLayout linearEditable = new LinearLayout(this);
                            linearEditable.setLayoutParams(parentParam);
                            linearEditable.setOrientation(LinearLayout.HORIZONTAL);
                            linearEditable.setGravity(Gravity.CENTER);

                            LinearLayout linearTxt = new LinearLayout(this);
                            LinearLayout.LayoutParams linearTxtParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            linearTxtParam.weight = 3.0f;
                            linearTxt.setLayoutParams(linearTxtParam);
                            linearTxt.setOrientation(LinearLayout.VERTICAL);
                            linearTxt.setGravity(Gravity.CENTER_VERTICAL);

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.weight = 3.0f;
                            tituloCampo.setLayoutParams(lp);

                            ImageButton icon = new ImageButton(this);
                            LinearLayout.LayoutParams imageParans = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            imageParans.weight = 1.0f;
                            icon.setLayoutParams(imageParans);
                            icon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_calendar_ios));
                            icon.setBackgroundColor(ContextCompat.getColor(this, R.color.blanco));
                            icon.setTag(item.getIdEntrada()+"_"+i+"_date");
                            // SeleccionarFechaDialog is given this container tag. updateFechaCampo
                            // later finds the container with it and adds a "_almacenada" child
                            // holding the picked date.
                            linearTxt.setTag(item.getIdEntrada()+"_"+i+"_"+j+"_"+campoPersonalizado.getIdCampoDinamico()+"_date_linear");

                            // i and j change on every loop pass, so final copies are needed for
                            // the click listener to capture this ticket's values.
                            final int tempContador = i;
                            final int tempContadorCampos = j;
                            icon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    SeleccionarFechaDialog seleccionarFechaDialog = SeleccionarFechaDialog
                                            .newInstance(item.getIdEntrada()+"_"+tempContador+"_"+tempContadorCampos+"_"+campoPersonalizado.getIdCampoDinamico()+"_date_linear");
                                    seleccionarFechaDialog.show(getSupportFragmentManager(),"select_fecha");
                                }
                            });

                            linearTxt.addView(tituloCampo);
                            linearEditable.addView(linearTxt);
                            linearEditable.addView(icon);

                            if(campoPersonalizado.isObligatorio()){
                                obligatorios++;
                            }

                            contentChild.addView(linearEditable);
                            break;
                        // The switch shows the field name as its own label, so the separate title
                        // view is never added for this type.
                        case "radiobutton":
                            Switch switchButton = new Switch(this);
                            switchButton.setLayoutParams(parentParam);
                            switchButton.setText(tituloCampo.getText());
                            switchButton.setTextOn(getString(R.string.yes));
                            switchButton.setTextOff(getString(R.string.no));
                            switchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,  12);
                            switchButton.setTextColor(ContextCompat. getColor(this, R.color.text));
                            switchButton.setTag(item.getIdEntrada()+"_"+i+"_"+j+"_"+campoPersonalizado.getIdCampoDinamico()+"_radiobutton");

                            contentChild.addView(switchButton);
                            break;
                        case "textarea":
                            EditText textArea = new EditText(this);
                            textArea.setTextSize(TypedValue.COMPLEX_UNIT_SP,  12);
                            textArea.setTextColor(ContextCompat. getColor(this, R.color.text));

                            // The input allows several lines and shows at least three.
                            textArea.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            textArea.setMinLines(3);
                            textArea.setLayoutParams(parentParam);

                            textArea.setTag(item.getIdEntrada()+"_"+i+"_"+j+"_"+campoPersonalizado.getIdCampoDinamico()+"_textarea");

                            if(campoPersonalizado.isObligatorio()) {
                                textArea.setHint(R.string.requerido);
                                textArea.addTextChangedListener(camposEditablesListener(textArea,tituloCampo));
                                obligatorios++;
                            }
                            else textArea.setHint(campoPersonalizado.getDescripcioncampo());

                            contentChild.addView(tituloCampo);
                            contentChild.addView(textArea);
                            break;
                        case "number":
                            EditText number = new EditText(this);
                            number.setTextSize(TypedValue.COMPLEX_UNIT_SP,  12);
                            number.setTextColor(ContextCompat. getColor(this, R.color.text));
                            number.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            // This call replaces the input type the keyboard sees, leaving a
                            // decimal number type without the signed flag from the line above.
                            number.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            number.setLayoutParams(parentParam);

                            number.setTag(item.getIdEntrada()+"_"+i+"_"+j+"_"+campoPersonalizado.getIdCampoDinamico()+"_number");

                            if(campoPersonalizado.isObligatorio()){
                                number.setHint(R.string.requerido);
                                number.addTextChangedListener(camposEditablesListener(number,tituloCampo));
                                obligatorios++;
                            }
                            else number.setHint(campoPersonalizado.getDescripcioncampo());

                            contentChild.addView(tituloCampo);
                            contentChild.addView(number);
                            break;
                        case "radio":
                            LinearLayout contentRadio = new LinearLayout(this);
                            contentRadio.setLayoutParams(parentParam);

                            contentRadio.setOrientation(LinearLayout.HORIZONTAL);

                            // Options come from informacionAdicional separated by "~^~" (the caret
                            // is escaped for the regex), with the "ninguna" string put in front.
                            // "A~^~B" becomes ninguna, A, B.
                            String [] rawOptions = (getString(R.string.ninguna)+"~^~"+campoPersonalizado.getInformacionAdicional()).split("~\\^~");

                            Spinner spinner = new Spinner(this);

                            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            spinnerParams.weight = 1.0f;

                            spinner.setLayoutParams(spinnerParams);

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.text_view_spinner, rawOptions);
                            spinner.setAdapter(adapter);

                            LinearLayout.LayoutParams tituloCampoParans = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            tituloCampoParans.weight = 1.0f;
                            tituloCampo.setLayoutParams(tituloCampoParans);

                            spinner.setTag(item.getIdEntrada()+"_"+i+"_"+j+"_"+campoPersonalizado.getIdCampoDinamico()+"_radio");

                            contentRadio.addView(tituloCampo);
                            contentRadio.addView(spinner);

                            contentChild.addView(contentRadio);
                            break;
                        case "checkbox":

                            // The same delimiter is used, with no "none" entry added. One CheckBox
                            // is made per option, and verification reads them back in this order.
                            String [] rawOptionCheck = campoPersonalizado.getInformacionAdicional().split("~\\^~");

                            LinearLayout contentVertical = new LinearLayout(this);
                            contentVertical.setLayoutParams(parentParam);

                            contentVertical.setOrientation(LinearLayout.VERTICAL);

                            for(String option : rawOptionCheck){
                                CheckBox checkBox = new CheckBox(this);
                                checkBox.setText(option);
                                checkBox.setLayoutParams(parentParam);
                                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP,  11);
                                checkBox.setTextColor(ContextCompat.getColor(this, R.color.text));
                                contentVertical.addView(checkBox);
                            }

                            contentVertical.setTag(item.getIdEntrada()+"_"+i+"_"+j+"_"+campoPersonalizado.getIdCampoDinamico()+"_checkbox");

                            if(campoPersonalizado.isObligatorio()){
                                obligatorios++;
                            }

                            contentChild.addView(tituloCampo);
                            contentChild.addView(contentVertical);
                            break;
                        case "email":
                            EditText email = new EditText(this);
                            email.setTextSize(TypedValue.COMPLEX_UNIT_SP,  12);
                            email.setTextColor(ContextCompat. getColor(this, R.color.text));
                            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            email.setLayoutParams(parentParam);

                            email.setTag(item.getIdEntrada()+"_"+i+"_"+j+"_"+campoPersonalizado.getIdCampoDinamico()+"_email");

                            if(campoPersonalizado.isObligatorio()) {
                                email.setHint("Requerido");
                                email.addTextChangedListener(camposEditablesListener(email,tituloCampo));
                                obligatorios++;
                            }
                            else email.setHint(campoPersonalizado.getDescripcioncampo());

                            contentChild.addView(tituloCampo);
                            contentChild.addView(email);
                            break;
                        case "tyc":
                            // Unlike the radiobutton switch, this one sets no on/off texts.
                            // Verification still reads its state as yes or no.
                            Switch switchTYC = new Switch(this);
                            switchTYC.setLayoutParams(parentParam);
                            switchTYC.setText(tituloCampo.getText());
                            switchTYC.setTextSize(TypedValue.COMPLEX_UNIT_SP,  12);
                            switchTYC.setTextColor(ContextCompat. getColor(this, R.color.text));

                            switchTYC.setTag(item.getIdEntrada()+"_"+i+"_"+j+"_"+campoPersonalizado.getIdCampoDinamico()+"_tyc");

                            if(campoPersonalizado.isObligatorio()){
                                obligatorios++;
                            }

                            contentChild.addView(switchTYC);
                            break;
                    }
                    // The block is added even when the type matched no case, which leaves an empty
                    // block for that field.
                    contentChild1.addView(contentChild);
                }

                cardView.addView(contentChild1);
                contentCampos.addView(cardView);

            }

        }

        // Hidden only after every card is attached, so the user never sees a half-built form.
        loading.setVisibility(View.GONE);
    }

    /**
     * Creates the ORMLite helper on first call through OpenHelperManager; later calls return the
     * same instance. onDestroy releases it.
     */
    private DataBaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DataBaseHelper.class);

        }
        return databaseHelper;
    }

    /**
     * Each call creates and shows a new non-cancelable dialog and overwrites progress. It does not
     * close the previous dialog, so callers dismiss it before calling this again.
     */
    public void displayDialogLoading(final String message){

        progress = new ProgressDialog(this);
        progress.setTitle("");
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.show();

    }

    @Override
    protected void onDestroy() {
        // The helper is released only if one was obtained, and the field is cleared so a release
        // never happens twice.
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Receives a "..._date_linear" container tag and the text to show. The first call adds a
     * TextView tagged with that tag plus "_almacenada"; later calls only replace its text.
     * Verification reads the date from this view.
     */
    public void updateFechaCampo(String idCampo, String fecha){

        LinearLayout contentFecha = contentCampos.findViewWithTag(idCampo);

        TextView textView = contentCampos.findViewWithTag(idCampo+"_almacenada");
        if(textView == null) {
            TextView textFecha = new TextView(this);
            textFecha.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            textFecha.setTextColor(ContextCompat.getColor(this, R.color.text));
            textFecha.setTag(idCampo+"_almacenada");
            textFecha.setText(fecha);


            contentFecha.addView(textFecha);
        } else {
            textView.setText(fecha);
        }

    }

    /**
     * Restores the normal color on a title and its input once characters are inserted; count > 0
     * means text was added. Both views are looked up again in contentCampos by their tags instead
     * of using the captured references.
     */
    private TextWatcher camposEditablesListener(final EditText editText, final TextView tituloCampo){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(count > 0){
                    TextView titulo = contentCampos.findViewWithTag(tituloCampo.getTag());
                    titulo.setTextColor(ContextCompat.getColor(CampoPersonalizadosActivity.this, R.color.text));
                    EditText campoEditado = contentCampos.findViewWithTag(editText.getTag());
                    campoEditado.setTextColor(ContextCompat.getColor(CampoPersonalizadosActivity.this, R.color.text));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    /**
     * Marks the code as applied in preferences, so later submissions skip the dialog. It then
     * continues to the purchase screen with the cart id saved by callbackGuardarTransaccionBac.
     */
    @Override
    public void onDismiss(VerificarCodigoDescuentoDialog dialog) {
        editor.putBoolean("codigoPromocionalAplicado",true).apply();
        cargarRealizarCompra(idCarritoGlobal);
    }

    /**
     * Only closes the dialog. The form and its answers stay, so the user can press continue again.
     */
    @Override
    public void OnErrorConecction() {
        if(progress != null) {
            progress.dismiss();
        }
    }

    /**
     * The base context is passed through LocaleHelper.onAttach before the superclass attaches it.
     * The getString calls on this screen therefore resolve against the context it returns.
     */
    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
