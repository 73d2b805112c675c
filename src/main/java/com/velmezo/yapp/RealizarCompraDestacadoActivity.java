/*
 * Takes card details to pay for promoting an event under a chosen plan, sends the payment, and
 * shows the outcome in a success or error dialog. The event, plan id and total arrive as intent
 * extras in onCreate. A click checks the terms switch and the card fields, opens the shared
 * progress dialog and calls hacerPagoDestacado with this activity as listener.
 * callbackHacerPagoDestacado ends the wait with a result, except for code 2, which loads a page in
 * the WebView; the JSON in that page's response is then read through PayCardJavaScriptInterface
 * and handled on the UI thread. The progress and alertDialog fields are shared by all these paths.
 */
package com.velmezo.yapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.braintreepayments.cardform.view.CardForm;
import com.velmezo.yapp.controllers.Eventos;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.utils.LocaleHelper;
import com.velmezo.yapp.utils.OnErrorConnection;
import com.velmezo.yapp.utils.RealizarCompraDestacadoListener;
import com.velmezo.yapp.utils.provider.CurrencyFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class RealizarCompraDestacadoActivity extends BaseActivity implements View.OnClickListener, RealizarCompraDestacadoListener, OnErrorConnection {
    private static final String TAG = "RealizarCompraDestacado";
    /**
     * Prefix of the page whose body holds the final payment result; esUrlRespuestaPago compares
     * URLs against it with startsWith.
     */
    private static final String URL_RESPUESTA_PAGO = "https://shop.example/response_pay_mobile";
    /**
     * Used by the inner JavaScript bridge class to post work with runOnUiThread.
     */
    private final BaseActivity activity = this;
    private ProgressBar loading;
    private Switch swAceptoTerminos;
    private Button btnRealizarCompra;
    private TextView txtTotal;
    /**
     * Most recent result dialog; the shared button listener dismisses whatever this holds.
     */
    private AlertDialog alertDialog;
    private WebView webView;
    private CardForm cardForm;
    private TextInputEditText edCedula;
    private TextInputLayout layoutCedula;

    private Eventos eventos;
    private Event evento;
    private String plan;
    /**
     * Total sent to the server as a string, for example 25.0.
     */
    private double costoDestacado;
    /**
     * Plan id from the extras: 1 is intermediate, 2 is pro, and any other value is shown as basic.
     */
    private int planDestacado;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;

    /**
     * Null until the first payment attempt; every path that ends an attempt dismisses it.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realizar_compra_destacado);
        // The editor from this file stores the slide to show when a result dialog is closed with
        // Listo.
        sharedPreferences = getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        eventos = new Eventos();

        Toolbar toolbar;
        TextView txtNombreEvento;
        TextView txtTipoEvento;
        LinearLayout content;

        toolbar = findViewById(R.id.toolbar);
        loading = findViewById(R.id.loading);
        swAceptoTerminos = findViewById(R.id.sw_acepto_terminos);
        content = findViewById(R.id.content_datos_tarjeta);
        txtTotal = findViewById(R.id.txt_total);
        txtNombreEvento = findViewById(R.id.nombre_evento_destacar);
        txtTipoEvento = findViewById(R.id.tipo_evento_destacar);
        btnRealizarCompra = findViewById(R.id.btn_realizar_compra);
        btnRealizarCompra.setOnClickListener(this);
        edCedula = findViewById(R.id.ed_cedula);
        layoutCedula = findViewById(R.id.layout_cedula);
        webView = findViewById(R.id.webview_mastercard);
        layoutCedula.setVisibility(View.GONE);



        cardForm = findViewById(R.id.card_form);

        if(progress != null){
            progress.dismiss();
        }
        // Without extras or an event, the screen keeps its layout defaults and the card form is
        // not set up.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            evento = (Event) bundle.getSerializable(getString(R.string.evento_extra));
            // getInt returns 0 for a missing key, so a missing plan id is shown as basic.
            planDestacado = bundle.getInt(getString(R.string.promoteId));
            int totalPago = bundle.getInt(getString(R.string.promoteTotal));
            if (evento != null) {
                toolbar.setTitle(evento.getNombre());
                txtNombreEvento.setText(evento.getNombre());
                plan = getString(R.string.basico);

                if (planDestacado == 1) {
                    plan = getString(R.string.intermedio);
                } else if (planDestacado == 2) {
                    plan = getString(R.string.pro);
                }

                txtTipoEvento.setText(plan);
                setSupportActionBar(toolbar);

                if (getSupportActionBar() != null)
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                btnRealizarCompra.setText(R.string.pagar);
                txtTotal.setVisibility(View.VISIBLE);
                // Card number, expiration and CVV are required; postal code and mobile number are
                // not asked for.
                cardForm.cardRequired(true)
                        .expirationRequired(true)
                        .cvvRequired(true)
                        .postalCodeRequired(false)
                        .mobileNumberRequired(false)
                        .setup(RealizarCompraDestacadoActivity.this);

                // totalPago is an int, so the rounding leaves it unchanged: 25 becomes 2500, then
                // 25.0 after the division.
                costoDestacado = Math.round(totalPago*100);
                costoDestacado = costoDestacado /100;
                // The total is shown in USD, using the amount formatted by CurrencyFormat.
                txtTotal.setText(getString(R.string.total_costo, "USD", CurrencyFormat.convertirAFormatoDivisa(costoDestacado)));
                txtTotal.requestFocus();
            }
        }
    }

    /***
     * Muestra un diálogo de carga no cancelable con el mensaje indicado
     */
    public void displayDialogLoading(String mensaje) {
        // A new dialog replaces the field on each call, so later dismiss calls close only the
        // newest one.
        progress = new ProgressDialog(this);
        progress.setTitle("");
        progress.setMessage(mensaje);
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_realizar_compra) {
            String numero = cardForm.getCardNumber();
            String mesVencimiento = cardForm.getExpirationMonth();
            String anioVencimiento = cardForm.getExpirationYear();
            String cvv = cardForm.getCvv();
            // Month and year joined with a slash; for example, 07 and 27 give 07/27.
            String fechaVencimiento = mesVencimiento + "/" +anioVencimiento;
            if(swAceptoTerminos.isChecked()) {
                // The dialog opens before the field checks, so every early return below must
                // dismiss it.
                displayDialogLoading(getString(R.string.procesando_transaccion));
                // The checks run in order, so only the first empty field is marked.
                if(numero.isEmpty()){
                    cardForm.setCardNumberError(getString(R.string.digita_numero_tarjeta));
                    progress.dismiss();
                    return;
                }
                else if (mesVencimiento.isEmpty() || anioVencimiento.isEmpty()) {
                    cardForm.setExpirationError(getString(R.string.fecha_vencimiento));
                    progress.dismiss();

                    return;
                }
                else if(cvv.isEmpty()){
                    cardForm.setCvvError(getString(R.string.ingresa_codigo_tarjeta));
                    progress.dismiss();
                    return;
                }

                // After the emptiness checks, the form's own validation decides whether the data
                // is usable.
                if (!cardForm.isValid()) {
                    progress.dismiss();

                    new AlertDialog.Builder(this).setMessage(R.string.datos_no_validos)
                            .setPositiveButton(getString(R.string.listo), null)
                            .show();
                }
                else {
                    // The loading dialog stays open here and is closed by
                    // callbackHacerPagoDestacado or OnErrorConecction.
                    eventos.hacerPagoDestacado( this,
                            String.valueOf(evento.getIdEvento()),
                            "1",
                            "0",
                            numero,
                            fechaVencimiento,
                            cvv,
                            "",
                            String.valueOf(planDestacado),
                            String.valueOf(costoDestacado));
                }
            }
            else{
                // Without accepting the terms, no dialog opens and no request is sent.
                new AlertDialog.Builder(this).setMessage(getString(R.string.aceptar_terminos))
                        .setPositiveButton(getString(R.string.listo), null)
                        .show();
            }
        }
    }

    /**
     * Maps the server's result code to a dialog. 1 shows msj1 as the purchase id. -1 joins both
     * messages: "Rejected" and "No funds" give "Rejected No funds". -101, -2, -3 and -4 show msj1.
     * Any other code shows the generic error.
     */
    private void procesarRespuesta(int resultadoCompras, String msj1, String msj2, long resultadoCompra){
        if(resultadoCompras == 1){
            alertDialog = compraExito(msj1);
            alertDialog.show();
        }
        else if(resultadoCompras == -1){
            alertDialog = compraError(msj1 + " " + msj2);
            alertDialog.show();
        }
        else if(resultadoCompras == -101){
            alertDialog = compraError(msj1);
            alertDialog.show();
        }
        else if(resultadoCompras == -2 || resultadoCompras == -3 || resultadoCompras == -4){
            if (msj2.equals("100"))
                alertDialog = compraError(msj1);
            else
                alertDialog = compraError(msj1);
            alertDialog.show();
        }
        else{
            alertDialog = compraError(getString(R.string.error_inesperado));
            alertDialog.show();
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
        // Strings and resources are resolved through the context returned by LocaleHelper.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Builds the non-cancelable success dialog with the unrelated sections hidden, and shows the
     * purchase id in grey.
     */
    private android.support.v7.app.AlertDialog compraExito(String idCompra){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_exito_compra, null);

        Button btnListo = view.findViewById(R.id.btn_listo);

        btnListo.setOnClickListener(onClickListenerDialog());

        view.findViewById(R.id.transaction_text).setVisibility(View.GONE);
        view.findViewById(R.id.msj_otras_experiencias).setVisibility(View.GONE);
        view.findViewById(R.id.content_eventos_destacados).setVisibility(View.GONE);
        view.findViewById(R.id.btn_mis_tiquetes).setVisibility(View.GONE);

        TextView txtIdCompra = view.findViewById(R.id.txt_id_compra);
        txtIdCompra.setText(idCompra);
        txtIdCompra.setTextColor(getResources().getColor(R.color.gris777));

        builder.setView(view);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Builds the non-cancelable error dialog. Both buttons close it, but only Listo leaves this
     * screen, so the other-card button returns to the form for another try.
     */
    private android.support.v7.app.AlertDialog compraError(String msjError){
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_error_compra, null);

        Button btnListo = view.findViewById(R.id.btn_listo);
        Button btnOtraTarjeta = view.findViewById(R.id.btn_otra_tarjeta);

        btnListo.setOnClickListener(onClickListenerDialog());
        btnOtraTarjeta.setOnClickListener(onClickListenerDialog());

        TextView txtMensaje = view.findViewById(R.id.msj_error);
        txtMensaje.setText(msjError);

        builder.setView(view);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Each call returns a new listener; it dismisses the dialog held in alertDialog at the moment
     * of the click.
     */
    private View.OnClickListener onClickListenerDialog(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(alertDialog != null)
                    alertDialog.dismiss();
                if(view.getId() == R.id.btn_listo) {
                    // apply writes the preference asynchronously before the next screen opens.
                    editor.putInt(getString(R.string.current_slide), 1);
                    editor.apply();
                    Intent intent = new Intent(RealizarCompraDestacadoActivity.this, AdministracionEventosActivity.class);
                    intent.putExtra("tipo", 1);
                    intent.putExtra(getString(R.string.evento_extra), evento);
                    intent.putExtra("is_destacado", true);
                    // If the administration screen is already in the back stack, the screens above
                    // it, including this one, are finished, and the existing instance gets the
                    // intent through onNewIntent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        };
    }

    @Override
    public void callbackHacerPagoDestacado(JSONObject response) {
        // A null response is ignored here, so the loading dialog stays shown.
        if(response != null){
            int resultadoCompras;
            String msj2;
            String msj1;
            long resultadoCompra = 0;
            try {
                // getInt and getString throw JSONException when a key is missing; optLong falls
                // back to 0.
                resultadoCompras = response.getInt("result");
                msj1 = response.getString("msg1");
                msj2 = response.getString("msg2");
                resultadoCompra = response.optLong("resultado_compra", 0);
                // Every code except 2 is final. With code 2, msg1 is a page URL that continues the
                // payment, and the loading dialog stays open.
                if(resultadoCompras != 2) {
                    progress.dismiss();
                    procesarRespuesta(resultadoCompras, msj1, msj2, resultadoCompra);
                }
                else{
                    // JavaScript is needed for the injected call below, and the bridge name
                    // HtmlViewer must match the name used in that script.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.addJavascriptInterface(new PayCardJavaScriptInterface(this), "HtmlViewer");

                    // Remote WebView debugging is turned on only for debuggable builds on KitKat
                    // or later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                            && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        WebView.setWebContentsDebuggingEnabled(true);
                    }
                    webView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);

                            // Pages loaded before the response URL, such as intermediate steps,
                            // are skipped.
                            if(esUrlRespuestaPago(url)){
                                // Passes the text of the first pre element to showHTML. If the
                                // page has no pre element, the script throws before showHTML runs.
                                webView.loadUrl("javascript:window.HtmlViewer.showHTML(document.getElementsByTagName('pre')[0].innerHTML);");
                            }
                        }
                    });
                    webView.loadUrl(msj1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An answer without its keys ends the wait with the generic error.
                progress.dismiss();
                alertDialog = compraError(getString(R.string.error_inesperado));
                alertDialog.show();
            }
        }
    }

    /**
     * Matching with startsWith means a response URL with a query string still counts.
     */
    private static boolean esUrlRespuestaPago(String url) {
        return url != null && url.startsWith(URL_RESPUESTA_PAGO);
    }

    class PayCardJavaScriptInterface {
        private Context ctx;

        PayCardJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // The bridge is called on a WebView thread rather than the UI thread, so the dialogs
            // are posted with runOnUiThread.
            try {
                // An empty body is ignored, and the loading dialog stays open.
                if(!html.isEmpty()) {
                    JSONObject response = new JSONObject(html);

                    final int resultadoCompras = response.getInt("result");
                    final String msj1 = response.getString("msg1");
                    final String msj2 = response.getString("msg2");
                    final long resultadoCompra = response.optLong("resultado_compra", 0);

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Checked again on the UI thread because the page may have moved on
                            // since the script ran.
                            if(!esUrlRespuestaPago(webView.getUrl()))
                                return;
                            if(progress != null)
                                progress.dismiss();
                            procesarRespuesta(resultadoCompras, msj1, msj2, resultadoCompra);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not the expected JSON ends the wait with the generic error.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(progress != null)
                            progress.dismiss();
                        alertDialog = compraError(getString(R.string.error_inesperado));
                        alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the declared parent activity instead of the previous screen in the stack.
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * No connection, or the server could not be reached: Eventos has shown the toast, and the
     * loading dialog closes so the payment can be tried again.
     */
    @Override
    public void OnErrorConecction() {
        // Null when no payment has been attempted yet.
        if(progress != null)
            progress.dismiss();
    }
}
