/*
 * Runs the checkout screen for one event. It reads the cart total and the invoice flag from shared
 * preferences and lists the stored cart items. On the pay button it either sends card data through
 * eventos.hacerPago or registers a zero-total purchase through eventos.realizarCompra. Answers
 * come back through the RealizarCompraListener callbacks; a payment answer with result 2 continues
 * in a WebView whose response page is read back through a JavaScript bridge into
 * procesarRespuesta. On success the cart preferences and stored items are cleared, and a dialog
 * offers up to four featured events fetched from an Algolia index while the screen was open.
 */
package com.velmezo.yapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.algolia.search.saas.AbstractQuery;
import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.braintreepayments.cardform.view.CardForm;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.velmezo.yapp.controllers.Eventos;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.ItemCompra;
import com.velmezo.yapp.utils.DataBaseHelper;
import com.velmezo.yapp.utils.LocaleHelper;
import com.velmezo.yapp.utils.RealizarCompraListener;
import com.velmezo.yapp.utils.SearchResultsJsonParser;
import com.velmezo.yapp.utils.adapters.ItemCompraAdapter;
import com.velmezo.yapp.utils.provider.CurrencyFormat;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealizarCompraActivity extends BaseActivity implements RealizarCompraListener, View.OnClickListener {

    private static final String TAG = "RealizarCompraActivity";
    /**
     * Only pages whose scheme, host and port equal this URL's, and whose path starts with its
     * path, count as the payment answer page.
     */
    private static final String URL_RESPUESTA_PAGO = "https://yapp.example/response_pay_mobile";
    private RecyclerView rvItemsCompra;
    private Eventos eventos;
    /**
     * Cart rows loaded from the local database once in cargarModulos; the RecyclerView adapter
     * holds this same list, so it must be changed in place.
     */
    private ArrayList<ItemCompra> listaItems;
    private Event evento;
    private Dao<ItemCompra, Integer> itemCompraDao;
    private DataBaseHelper databaseHelper;
    private TextView txtTotal;
    /**
     * Cart total read once in onCreate; a value above zero means a card payment, otherwise a plain
     * registration.
     */
    private float totalCompra;
    /**
     * When true, the identity field is shown and must be filled before paying.
     */
    private boolean requiereFactura;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private TextInputEditText edCedula;
    private TextInputLayout layoutCedula;
    /**
     * Created anew by each displayDialogLoading call. The callbacks dismiss it without a null
     * check, so they rely on onClick having shown it first.
     */
    private ProgressDialog progress;
    private Button btnRealizarCompra;
    /**
     * The last dialog shown, kept so that the dialog buttons and event tiles can dismiss it before
     * navigating.
     */
    private AlertDialog alertDialog;
    private CardForm cardForm;
    private WebView webView;
    private Switch swAceptoTerminos;
    /**
     * Filled asynchronously by the featured-event search; it may still be empty or short when the
     * success dialog is built.
     */
    private ArrayList<Event> listaEventos;
    private Client client;
    private Index index;
    private SearchResultsJsonParser resultsParser = new SearchResultsJsonParser();
    /**
     * Lets the JavaScript bridge, which is not called on the UI thread, post its work back to this
     * activity.
     */
    private final BaseActivity activity = this;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realizar_compra);

        // Same preference file that holds the cart id, the total and the flags cleared after a
        // successful purchase.
        sharedPreferences = getSharedPreferences("YappPref", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        listaEventos = new ArrayList<>();
        client = new Client(getString(R.string.algolia_app_id), getString(R.string.algolia_search_api_key));
        index = client.getIndex(getString(R.string.algolia_index_name));

        totalCompra = sharedPreferences.getFloat(getString(R.string.total_compra), 0);
        requiereFactura = sharedPreferences.getBoolean("requierefactura", false);

        try {
            // If this throws, itemCompraDao stays null and the cart cannot be loaded from it
            // later.
            itemCompraDao = getHelper().getItemCompraDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        eventos = new Eventos();
        listaItems = new ArrayList<>();
        Toolbar toolbar = findViewById(R.id.toolbar);
        loading = findViewById(R.id.loading);
        swAceptoTerminos = findViewById(R.id.sw_acepto_terminos);
        LinearLayout layoutDatosTarjeta = findViewById(R.id.content_datos_tarjeta);
        txtTotal = findViewById(R.id.txt_total);
        btnRealizarCompra = findViewById(R.id.btn_realizar_compra);
        btnRealizarCompra.setOnClickListener(this);
        edCedula = findViewById(R.id.ed_cedula);
        layoutCedula = findViewById(R.id.layout_cedula);
        webView = findViewById(R.id.webview_mastercard);

        // The identity field is only asked for when an invoice was requested.
        if (!requiereFactura) {
            layoutCedula.setVisibility(View.GONE);
        }

        cardForm = findViewById(R.id.card_form);

        if (progress != null) {
            progress.dismiss();
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Everything below, including the toolbar, the adapter and both loads, happens only
            // when the intent carries an event.
            evento = (Event) intent.getSerializableExtra(getString(R.string.evento_extra));
            if (evento != null) {
                toolbar.setTitle(evento.getNombre());
                setSupportActionBar(toolbar);

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                // Paid event with a positive total: card form required. Paid event with a zero
                // total, for example after a full discount: card block hidden and the button reads
                // as a registration. Free event: total and card block both hidden.
                if (!evento.isEsGratis()) {
                    btnRealizarCompra.setText(R.string.pagar);
                    txtTotal.setVisibility(View.VISIBLE);

                    if (totalCompra > 0) {
                        // requires card number, card expiration, and card CVV
                        cardForm.cardRequired(true).expirationRequired(true).cvvRequired(true)
                                .postalCodeRequired(false)
                                .mobileNumberRequired(false)
                                .setup(this);
                    } else {
                        layoutDatosTarjeta.setVisibility(View.GONE);
                        btnRealizarCompra.setText(getString(R.string.inscribirme));
                    }
                } else {
                    btnRealizarCompra.setText(getString(R.string.inscribirme));
                    txtTotal.setVisibility(View.GONE);
                    layoutDatosTarjeta.setVisibility(View.GONE);
                }

                // Rounds the float total to two decimals through an int: 12.345f becomes 1234.5,
                // rounds to 1235 and is divided as a double to give 12.35; 12.344f gives 1234 and
                // 12.34.
                double precioFinal = (double) Math.round(totalCompra * 100) / 100;
                // Currency id "1" is shown as USD; any other id is shown as CRC.
                String tipoMoneda = evento.getIdTipoMoneda().equals("1") ? "USD" : "CRC";
                txtTotal.setText(getString(R.string.total_costo, tipoMoneda, CurrencyFormat.convertirAFormatoDivisa(precioFinal)));
                txtTotal.requestFocus();

                // The adapter is given the still-empty listaItems, which cargarModulos fills
                // afterwards before telling the adapter.
                ItemCompraAdapter itemCompraAdapter = new ItemCompraAdapter(this, listaItems, evento);
                rvItemsCompra = findViewById(R.id.rv_tiquetes_compra);
                rvItemsCompra.setLayoutManager(new LinearLayoutManager(this));
                rvItemsCompra.setAdapter(itemCompraAdapter);

                cargarModulos();
                // Cargar eventos destacados
                cargarEventosDestacados();
            }
        }
    }

    /**
     * Asks Algolia for up to four featured events near the current event and adds them to
     * listaEventos when the answer arrives. Nothing waits for it, so the success dialog shows only
     * what has come back by then.
     */
    private void cargarEventosDestacados() {
        try {
            // Sends the faceting attributes as index settings without waiting for them or reading
            // the result; the search below starts right away.
            index.setSettingsAsync(new JSONObject()
                    .put("attributesForFaceting", new JSONArray().put("Tipo_Experiencia").put("Categoria").put("Fecha_Inicio").put("Fecha_Fin").put("EventoDestacado")), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.algolia.search.saas.Query queryObject = new com.algolia.search.saas.Query();
        queryObject.setAttributesToRetrieve("objectID", "EventoDestacado", "Nombre", "Descripcion", "SubCategoria", "Categoria",
                "Fecha_Inicio", "Fecha_Fin", "Tipo_Experiencia",
                "Id_Evento", "Fecha_Registro",
                "URL_Personalizada", "Detalles",
                "Imagen_Perfil", "Habilitado", "Imagen_Horizontal", "Id_Usuario", "Sitio_Web", "Hora_Inicio", "Hora_Fin", "Finalizado", "Es_Gratis",
                "Cancelado", "Latitud", "Longitud", "EventoPrivado", "VentaExterna", "Id_Metodo_Pago",
                "Direccion_Mapa", "Hashtag", "Id_Categoria_Nivel2", "Entradas_Disponibles", "Cantidad_Vendidas",
                "Cantidad_Likes", "Id_Creador_Evento", "Nombre_Creador_Evento", "Nombre_Usuario_Creador_Evento", "Imagen_Perfil_Usuario", "Nombre_Metodo_Pago", "Descripcion_Metodo_Pago",
                "Precio", "Id_Tipo_Moneda", "Visitas", "Radio_Exposicion");
        queryObject.setHitsPerPage(4);
        queryObject.setGetRankingInfo(true);
        queryObject.setQuery("");
        // Results are ranked around the current event's coordinates.
        queryObject.setAroundLatLng(new AbstractQuery.LatLng(evento.getLatitud(), evento.getLongitud()));
        // Only events flagged as featured whose Radio_Exposicion is above 25 are returned.
        queryObject.setFilters("EventoDestacado: true AND Radio_Exposicion > 25");
        index.searchAsync(queryObject, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                // A failed or empty search leaves listaEventos unchanged, so the success dialog
                // then hides all four tiles.
                if (content != null && error == null) {
                    List<Event> hits = resultsParser.parseResultsE(content);
                    if (!hits.isEmpty()) {
                        listaEventos.addAll(hits);
                    }
                }
            }
        });
    }

    /**
     * Deletes every ItemCompra row in the local database, not only those of this event. It uses
     * its own DAO lookup rather than the itemCompraDao field.
     */
    private void limpiarEntradasAgregadas() {
        try {
            Dao<ItemCompra, Integer> itemCompraDao = getHelper().getItemCompraDao();
            itemCompraDao.delete(itemCompraDao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through the same navigation as the back key; the super call
        // still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back always navigates up to the declared parent activity in the same task, instead of
        // just finishing this screen.
        NavUtils.navigateUpFromSameTask(this);
    }


    /**
     * Copies all stored cart rows into the shared list and refreshes the adapter. It needs
     * rvItemsCompra to have been set, which onCreate does just before calling it.
     */
    private void cargarModulos() {
        try {
            listaItems.addAll(itemCompraDao.queryForAll());
            rvItemsCompra.getAdapter().notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answer to the zero-total realizarCompra call. creado."0" above zero is the new purchase id;
     * -25 means incomplete data. Any other value only closes the progress dialog.
     */
    @Override
    public void callbackRealizarCompra(JSONObject jsonObject) {
        progress.dismiss();
        try {
            JSONObject creado = jsonObject.getJSONObject("creado");
            long resultados = creado.getLong("0");
            if (resultados > 0) {
                // The same cart preferences are reset as in procesarRespuesta, except that
                // requierefactura and tieneCodigoDescuento are left as they are.
                editor.putFloat(getString(R.string.total_compra), 0).apply();
                editor.putLong("idCarrito", 0).apply();
                editor.putBoolean("codigoPromocionalAplicado", false).apply();

                limpiarEntradasAgregadas();

                alertDialog = compraExito(resultados);
                alertDialog.show();

            } else if (resultados == -25) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.datos_incompletos)
                        .setPositiveButton(getString(R.string.listo), null)
                        .show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void contadorImpresionesCallback(boolean val) {

    }

    /**
     * Answer to hacerPago. A result other than 2 is final and goes to procesarRespuesta. Result 2
     * means the payment continues on the page whose URL is in msg1, and the final answer comes
     * later through PayCardJavaScriptInterface. A null object leaves the progress dialog open.
     */
    @Override
    public void callbackHacerpago(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {

                int result = jsonObject.getInt("result");
                final String msg1 = jsonObject.getString("msg1");
                final String msg2 = jsonObject.getString("msg2");
                // A missing "resultado_compra" becomes 0, whereas a missing "result", "msg1" or
                // "msg2" throws and shows the generic error.
                final long resultado_compra = jsonObject.optLong("resultado_compra", 0);

                if (result != 2) {
                    progress.dismiss();
                    procesarRespuesta(result, msg1, msg2, resultado_compra);
                } else {
                    // Se seguirá con el pago en la página indicada por msg1
                    // enable javascript
                    webView.getSettings().setJavaScriptEnabled(true);
                    // reference the class to communicate with js
                    webView.addJavascriptInterface(new PayCardJavaScriptInterface(this), "HtmlViewer");

                    // Remote debugging of the WebView is turned on only in debuggable builds on
                    // KitKat or later, where the call exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                            && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        WebView.setWebContentsDebuggingEnabled(true);
                    }

                    // After each page load, if the page is the payment answer page, the first pre
                    // element's text is passed to the bridge. This assumes the answer page shows
                    // its JSON inside a pre element.
                    webView.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);

                            if (esUrlRespuestaPago(url)) {
                                webView.loadUrl("javascript:window.HtmlViewer.showHTML" +
                                        "(document.getElementsByTagName('pre')[0].innerHTML);");
                            }
                        }
                    });
                    webView.loadUrl(msg1);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                progress.dismiss();
                alertDialog = compraError(getString(R.string.error_inesperado));
                alertDialog.show();
            }
        }
    }

    private boolean esUrlRespuestaPago(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri esperada = Uri.parse(URL_RESPUESTA_PAGO);
        String path = uri.getPath();
        return esperada.getScheme().equalsIgnoreCase(uri.getScheme())
                && esperada.getHost().equalsIgnoreCase(uri.getHost())
                && uri.getPort() == esperada.getPort()
                && path != null && path.startsWith(esperada.getPath());
    }

    /**
     * Shared by the direct hacerPago answer and the WebView answer. Result 1 is success and clears
     * the cart state; -1 shows msg1 and msg2 joined by a space; -101, -2, -3 and -4 show msg1; any
     * other code shows the generic error text.
     */
    private void procesarRespuesta(int result, String msg1, String msg2, long resultado_compra) {
        if (result == 1) {
            editor.putFloat(getString(R.string.total_compra), 0).apply();
            editor.putLong("idCarrito", 0).apply();
            editor.putBoolean("requierefactura", false).apply();
            editor.putBoolean("tieneCodigoDescuento", false).apply();
            editor.putBoolean("codigoPromocionalAplicado", false).apply();

            // The local cart rows are removed only after the preference flags, so both are cleared
            // before the success dialog appears.
            limpiarEntradasAgregadas();

            alertDialog = compraExito(resultado_compra);
            alertDialog.show();
        } else {

            if (result == -1) {
                alertDialog = compraError(msg1 + " " + msg2);
                alertDialog.show();
            } else if (result == -101) {
                alertDialog = compraError(msg1);
                alertDialog.show();
            } else if (result == -2 || result == -3 || result == -4) {
                // For these codes msg1 is shown whether or not msg2 is "100".
                if (msg2.equals("100")) {
                    alertDialog = compraError(msg1);
                    alertDialog.show();
                } else {
                    alertDialog = compraError(msg1);
                    alertDialog.show();
                }
            } else {
                alertDialog = compraError(getString(R.string.error_inesperado));
                alertDialog.show();
            }
        }
    }

    /**
     * Obtains the ORMLite helper lazily, once per activity instance; onDestroy releases it only if
     * it was obtained, which keeps acquire and release paired.
     */
    private DataBaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DataBaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (databaseHelper != null) {
            // Clearing the field after release means a later getHelper call would acquire a fresh
            // helper rather than reuse a released one.
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void callbackFiltrarCarrito(JSONObject jsonObject) {
    }

    /**
     * Order on the pay button: the identity check (only when an invoice is needed), then the terms
     * switch, then the loading dialog, then the card checks for a positive total. Each failed card
     * check closes the loading dialog before returning.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_realizar_compra:

                if (requiereFactura) {
                    if (!validateCedula()) {
                        return;
                    }
                }

                String cardNumber = cardForm.getCardNumber();
                // Adding a char to a String concatenates text, so month "07" and year "2027" give
                // "07/2027".
                String fechaVencimiento = cardForm.getExpirationMonth() + '/' + cardForm.getExpirationYear();
                String cvc = cardForm.getCvv();

                if (swAceptoTerminos.isChecked()) {

                    displayDialogLoading(getString(R.string.procesando_transaccion));
                    // A missing cart id is sent as "0".
                    long idCarrito = sharedPreferences.getLong("idCarrito", 0);
                    String cedula = edCedula.getText().toString().trim();

                    // Zero total skips the card fields entirely, and the answer arrives in
                    // callbackRealizarCompra instead of callbackHacerpago.
                    if (totalCompra > 0) {

                        if (cardNumber.isEmpty()) {
                            cardForm.setCardNumberError(getString(R.string.digita_numero_tarjeta));
                            progress.dismiss();
                            return;

                        } else if (cardForm.getExpirationMonth().isEmpty() || cardForm.getExpirationYear().isEmpty()) {
                            cardForm.setExpirationError(getString(R.string.fecha_vencimiento));
                            progress.dismiss();
                            return;

                        } else if (cvc.isEmpty()) {
                            cardForm.setCvvError(getString(R.string.ingresa_codigo_tarjeta));
                            progress.dismiss();
                            return;
                        }

                        // Datos incorrectos de la tarjeta
                        if (!cardForm.isValid()) {
                            progress.dismiss();
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.datos_no_validos)
                                    .setPositiveButton(getString(R.string.listo), null)
                                    .show();
                            return;
                        }

                        // Realizar compra total
                        eventos.hacerPago(RealizarCompraActivity.this,
                                String.valueOf(evento.getIdEvento()),
                                evento.getIdTipoMoneda(),
                                String.valueOf(idCarrito),
                                cardNumber,
                                fechaVencimiento,
                                cvc,
                                cedula);

                    } else {
                        eventos.realizarCompra(RealizarCompraActivity.this,
                                String.valueOf(totalCompra),
                                cedula,
                                String.valueOf(idCarrito));
                    }

                } else {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.aceptar_terminos))
                            .setPositiveButton(getString(R.string.listo), null)
                            .show();
                }
                break;
        }
    }

    /**
     * Shows a required-field error on the layout for a blank or whitespace-only value. Otherwise
     * it turns off any earlier error, so a corrected field stops showing it.
     */
    private boolean validateCedula() {
        if (edCedula.getText().toString().trim().isEmpty()) {
            layoutCedula.setError(getString(R.string.campo_requerido));
            return false;
        } else {
            layoutCedula.setErrorEnabled(false);
        }

        return true;
    }

    // Dialogo de exito en la compra
    private AlertDialog compraExito(long idCompra) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RealizarCompraActivity.this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exito_compra, null);

        Button btnListo = dialogView.findViewById(R.id.btn_listo);
        Button btnMisTiquetes = dialogView.findViewById(R.id.btn_mis_tiquetes);
        btnListo.setOnClickListener(onClickListenerDialog());
        btnMisTiquetes.setOnClickListener(onClickListenerDialog());

        TextView txtIdCompra = dialogView.findViewById(R.id.txt_id_compra);
        ImageButton imgEvento1 = dialogView.findViewById(R.id.img_evento_1);
        ImageButton imgEvento2 = dialogView.findViewById(R.id.img_evento_2);
        ImageButton imgEvento3 = dialogView.findViewById(R.id.img_evento_3);
        ImageButton imgEvento4 = dialogView.findViewById(R.id.img_evento_4);

        txtIdCompra.setText(String.valueOf(idCompra));
        // The featured search may not have answered yet, or may have found fewer than four
        // events: a tile gets an event and its click only when that event has arrived, and the
        // tiles beyond them are hidden.
        ImageButton[] imgEventos = {imgEvento1, imgEvento2, imgEvento3, imgEvento4};
        // For example, with two events found, tiles one and two get images and clicks, and tiles
        // three and four are hidden.
        int mostrados = Math.min(imgEventos.length, listaEventos.size());
        for (int i = 0; i < imgEventos.length; i++) {
            if (i < mostrados) {
                imgEventos[i].setOnClickListener(cargarIntentEvento());
                Glide.with(this).load(listaEventos.get(i).getImagenPerfil()).apply(new RequestOptions().placeholder(R.drawable.placeholderimage)).into(imgEventos[i]);
            } else {
                imgEventos[i].setVisibility(View.GONE);
            }
        }
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        try {
            // Builds {"eventos":[{"url":...,"cantidadImpresiones":1}, ...]} with one entry per
            // shown event, at most four.
            JSONArray arrayEventos = new JSONArray();
            for (int i = 0; i < mostrados; i++) {
                JSONObject jsonEvento = new JSONObject();
                jsonEvento.put("url", listaEventos.get(i).getUrlPersonalizada());
                jsonEvento.put("cantidadImpresiones", 1);
                arrayEventos.put(jsonEvento);
            }

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("eventos", arrayEventos);
            // Reports one impression for each tile shown; with no events the body is
            // {"eventos":[]}. The answer goes to contadorImpresionesCallback, which ignores it.
            eventos.contadorImpresiones(this, jsonBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog cannot be cancelled, so the user leaves only through its buttons or event
        // tiles.
        return dialogBuilder.create();
    }

    /**
     * Each tile's click opens the event at the list position matching that tile's id. Clicks are
     * attached only to tiles with an event, so these positions are within listaEventos.
     */
    private View.OnClickListener cargarIntentEvento() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }

                // Default for an id not listed below; every attached tile matches one of the
                // cases.
                Event mEvento = listaEventos.get(0);
                switch (v.getId()) {
                    case R.id.img_evento_1:
                        mEvento = listaEventos.get(0);
                        break;
                    case R.id.img_evento_2:
                        mEvento = listaEventos.get(1);
                        break;
                    case R.id.img_evento_3:
                        mEvento = listaEventos.get(2);
                        break;
                    case R.id.img_evento_4:
                        mEvento = listaEventos.get(3);
                        break;
                }
                Intent intent = new Intent(RealizarCompraActivity.this, EventoActivity.class);
                intent.putExtra(getString(R.string.evento_extra), mEvento);
                // Clear-top with single-top reuses an EventoActivity already in the stack instead
                // of stacking another one above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        };
    }

    // Dialogo cuando hay error en la compra:
    private AlertDialog compraError(String mensajeError) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_error_compra, null);

        Button btnListo = dialogView.findViewById(R.id.btn_listo);
        Button btnOtraTarjeta = dialogView.findViewById(R.id.btn_otra_tarjeta);
        btnListo.setOnClickListener(onClickListenerDialog());
        btnOtraTarjeta.setOnClickListener(onClickListenerDialog());

        TextView txtMensajeError = dialogView.findViewById(R.id.msj_error);
        txtMensajeError.setText(mensajeError);

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        return dialogBuilder.create();
    }


    // Method to display Progress dialog
    public void displayDialogLoading(String mensaje) {
        progress = new ProgressDialog(RealizarCompraActivity.this);
        progress.setTitle("");
        progress.setMessage(mensaje);
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
    }

    /**
     * Shared by the success and error dialogs. "Listo" and "otra tarjeta" both reopen the current
     * event. "Mis tiquetes" stores the slide indices that the home screen is expected to open on,
     * then opens it.
     */
    private View.OnClickListener onClickListenerDialog() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }

                switch (v.getId()) {
                    case R.id.btn_listo:
                        Intent intent = new Intent(RealizarCompraActivity.this, EventoActivity.class);
                        intent.putExtra(getString(R.string.evento_extra), evento);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        break;
                    case R.id.btn_mis_tiquetes:
                        // Mis experiencias
                        editor.putInt(getString(R.string.current_slide), 1).apply();
                        editor.putInt(getString(R.string.mis_experiencias_slider), 2).apply();
                        editor.commit();
                        Intent intentHomeBottomNav = new Intent(RealizarCompraActivity.this, HomeBottomNavActivity.class);
                        intentHomeBottomNav.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intentHomeBottomNav);
                        break;
                    case R.id.btn_otra_tarjeta:
                        Intent intentCompra = new Intent(RealizarCompraActivity.this, EventoActivity.class);
                        intentCompra.putExtra(getString(R.string.evento_extra), evento);
                        intentCompra.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intentCompra);
                        break;
                }
            }
        };
    }

    /**
     * Exposed to the payment page as window.HtmlViewer. It turns the answer page's text into a
     * procesarRespuesta call on the UI thread.
     */
    class PayCardJavaScriptInterface {
        private Context ctx;

        PayCardJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * Called by the WebView from JavaScript, not on the UI thread, so all view work is posted
         * through runOnUiThread.
         */
        @JavascriptInterface
        public void showHTML(String msjRespuesta) {
            try {
                // An empty body is ignored and leaves the progress dialog open. Missing "result",
                // "msg1" or "msg2" throws and ends the wait with the generic error below. A missing
                // "resultado_compra" becomes 0.
                if (!msjRespuesta.isEmpty()) {

                    JSONObject jsonObject = new JSONObject(msjRespuesta);
                    final int result = jsonObject.getInt("result");
                    final String msg1 = jsonObject.getString("msg1");
                    final String msg2 = jsonObject.getString("msg2");
                    final long resultado_compra = jsonObject.optLong("resultado_compra", 0);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checks the WebView's current URL again on the UI thread, so a body
                            // sent from any other page does not close the dialog or report a
                            // result.
                            if (!esUrlRespuestaPago(webView.getUrl())) {
                                return;
                            }
                            progress.dismiss();
                            procesarRespuesta(result, msg1, msg2, resultado_compra);
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        alertDialog = compraError(getString(R.string.error_inesperado));
                        alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the one from LocaleHelper.onAttach before the activity reads
        // any resources.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
