/*
 * Shows the sales dashboard for one event the user administers. It takes the Event from the intent
 * extras, fills the ticket, money, likes and impressions counters and the share links, and opens
 * report, referral, pause-sales, email and featuring screens. When online it shows a blocking
 * progress dialog and starts a background load through DataAccess. That load answers in
 * onLoadEvento, which starts two more loads; the three answers share the respuestas counter, and
 * the third one dismisses the dialog. The callbacks save the merged EventoAdmin through an ORMLite
 * DAO, so offline starts and restarts read the last stored copy instead.
 */
package com.velmezo.yapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.velmezo.yapp.fragments.EnviarEmailDialog;
import com.velmezo.yapp.fragments.InfluencersDialog;
import com.velmezo.yapp.fragments.PausarVentasDialog;
import com.velmezo.yapp.fragments.ReporteDialog;
import com.velmezo.yapp.fragments.ReporteFinancieroDialog;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.EventoAdmin;
import com.velmezo.yapp.models.TipoTiquete;
import com.velmezo.yapp.models.Tiquete;
import com.velmezo.yapp.utils.DataAccess;
import com.velmezo.yapp.utils.DataBaseHelper;
import com.velmezo.yapp.utils.LocaleHelper;
import com.velmezo.yapp.utils.OnLoadInfoEvento;
import com.velmezo.yapp.utils.provider.ApiConnection;
import com.velmezo.yapp.utils.provider.CurrencyFormat;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Serves as the click listener for every tappable view and as the OnLoadInfoEvento listener for
 * DataAccess. DataAccess is called from worker threads started here, so results may arrive off the
 * UI thread, and view updates are posted with runOnUiThread.
 */
public class AdministracionEventosActivity extends BaseActivity implements View.OnClickListener, OnLoadInfoEvento {

    private static final String TAG = "AdminEventosActivity";

    private ImageView imagenEvento, imagenEventoEnlace, imgPausarVenta, im_dollar_perfil;
    private TextView tv_ticketes_hoy, tv_ticketes_semana, tv_ticketes_mes, tv_ticketes_total, tv_likes, txtPausarVenta;
    private TextView tv_dinero_hoy, tv_dinero_semana, tv_dinero_mes, tv_dinero_total;
    private Button btnCantidadTiquetes, btnReferidosCantidad;
    private LinearLayout btnEnviarEmail;
    private Button btnCopiarEnlaceFb, btnCopiarEnlaceIn, btnCopiarEnlaceWp, btnCopiarEnlaceYapp;
    /**
     * Read from the intent extra in onCreate. The views are only looked up and wired when it is
     * present, and every later method reads it.
     */
    private Event evento;
    private Button btnEnlaceFb, btnEnlaceIn, btnEnlaceWp, btnEnlaceYapp;
    private Button btnVistas, btnDestacarEvento;
    private CardView btnTiquetes, btnVisitas, ibt_pausar_venta;
    /**
     * Holds the last link placed on the clipboard, rebuilt on each copy click.
     */
    private String textEnlace;
    private CardView ibt_reporteFinanciero, ibt_influencers, ibt_reporte;
    private LinearLayout llEnlaceFb, llEnlaceIn, llEnlaceWp, llContentDatosBasicos, llContentData, llContentButtons, llContainerDestacado, llContentImgPerfil;
    private Button bt_escanear ;
    private ProgressDialog progress;
    /**
     * Counts the load responses in the current round. The progress dialog closes once it exceeds
     * 2, which is the third of onLoadEvento, getTipoTiquetesEventoCallback and
     * getLikesClicksImpresionesEventoCallback, whatever order they arrive in.
     */
    private int respuestas;
    private DataAccess dataAccess;
    /**
     * The sum of getTiquetesDisponibles over all ticket types, recomputed by
     * definirPausarActivarVenta and read by hayTiquetesDisponibles(). For example, types with 10,
     * 0 and 5 available give 15, so the pause label is shown.
     */
    private int sumEntradasDisponibles;
    private TextView titleNombreEvento;
    private DataBaseHelper databaseHelper;
    private Dao<EventoAdmin, Integer> eventoAdminDAO;
    /**
     * Replaced as a whole by onLoadEvento or by an offline DAO read. The other two callbacks then
     * add ticket types and counts to the same object before saving it, and the dialogs opened from
     * onClick receive this instance.
     */
    private EventoAdmin eventoAdmin;
    /**
     * Kept so that a plan button's listener can dismiss the chooser before it starts the purchase
     * screen.
     */
    private android.support.v7.app.AlertDialog alertDestacado;
    /**
     * Comes from the "tipo" extra and defaults to 1. A value of 2 reveals the scan button in
     * cargarDatosEvento.
     */
    private int tipoEvento;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Order matters here. The DAO is obtained before any branch reads it, and
     * cargarElementosVisuales runs before cambiosEventoGratuito and cargarDatosEvento, since both
     * touch the view fields it assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_administracion_eventos);

        sharedPreferences = getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // getHelper creates the ORMLite helper that onDestroy releases. A SQLException here is
        // only printed.
        try {
            eventoAdminDAO = getHelper().getEventoAdminDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        respuestas = 0;
        dataAccess = new DataAccess();
        Toolbar toolbar = findViewById(R.id.toolbar);

        imagenEvento = findViewById(R.id.imagen_evento);
        imagenEventoEnlace = findViewById(R.id.imagen_evento_enlace);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            evento = (Event) bundle.getSerializable(getString(R.string.evento_extra));
            // The "is_destacado" extra can only set the featured flag on the Event, never clear
            // it.
            boolean isDestacado = bundle.getBoolean("is_destacado", false);
            tipoEvento = bundle.getInt("tipo", 1);

            if (evento != null) {
                if (isDestacado) {
                    evento.setEventoDestacado(true);
                }

                cargarElementosVisuales();

                // The toolbar title is emptied because the event name shows in its own title view.
                toolbar.setTitle("");
                titleNombreEvento = findViewById(R.id.title_nombre_evento);
                titleNombreEvento.setText(evento.getNombre());

                cambiosEventoGratuito();

                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }

                // The profile image is loaded into both the header and the link-section image,
                // with the placeholder shown until Glide finishes.
                Glide.with(this).load(evento.getImagenPerfil())
                        .apply(new RequestOptions().placeholder(R.drawable.placeholderimage))
                        .into(imagenEvento);

                Glide.with(this).load(evento.getImagenPerfil())
                        .apply(new RequestOptions().placeholder(R.drawable.placeholderimage))
                        .into(imagenEventoEnlace);

                // Online, a blocking progress dialog is shown and the network load starts.
                // Offline, the last stored copy is read by event id, narrowed with an int cast to
                // match the DAO's Integer key.
                if (ApiConnection.isOnline(this)) {
                    showMessage();
                    getInfoEventoSales();
                } else {
                    try {
                        eventoAdmin = eventoAdminDAO.queryForId((int) evento.getIdEvento());
                        // Nothing has been stored until a first online load succeeds. In that case
                        // only a toast appears and the placeholder zeros set by
                        // cargarElementosVisuales stay.
                        if (eventoAdmin == null) {
                            Toast.makeText(this, R.string.cargar_datos_basicos, Toast.LENGTH_LONG).show();
                        } else {
                            cargarDatosEvento();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Starts the first of the three loads on a new thread. DataAccess reports back through
     * onLoadEvento with this activity as the listener.
     */
    public void getInfoEventoSales() {
        // Each load counts its own round of three responses from zero, set before the first can
        // arrive (onResume runs after onCreate and onRestart have started the load).
        respuestas = 0;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                dataAccess.getInfoEventoSales(evento.getIdEvento(), AdministracionEventosActivity.this);
                // Sets the worker's own interrupt flag just before run returns. The thread ends
                // either way.
                Thread.currentThread().interrupt();
            }
        });
        thread.start();
    }

    /**
     * This is the first response of a round, so it counts toward respuestas like the other two.
     */
    @Override
    public void onLoadEvento(EventoAdmin event) {
        respuestas++;

        if (respuestas > 2) {
            if (progress != null) {
                progress.dismiss();
            }
        }

        // eventoAdmin is assigned before the runnable is posted. The two follow-up loads are
        // started only from that runnable, so their callbacks always write into this non-null
        // object.
        eventoAdmin = event;
        if (eventoAdmin != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // cargarDatosEvento runs first so the counters appear before the follow-up
                    // loads are started.
                    cargarDatosEvento();
                    cargarTipoTiquetesEvento();
                    cargarLikesClicksImpresionesEvento();
                }
            });

            // Saved from the calling thread right away. The later callbacks save again with their
            // additions.
            createOrUpdateEvento();
        } else {
            // Without figures the other two answers never come to close the progress dialog, and
            // the screen's dialogs need an EventoAdmin, so the screen closes with the load error.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    Toast.makeText(AdministracionEventosActivity.this, R.string.errorLoadingData, Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }

    /**
     * Second load of the round; its result arrives in getTipoTiquetesEventoCallback.
     */
    private void cargarTipoTiquetesEvento() {
        final Thread tiposTiquetes = new Thread(new Runnable() {
            @Override
            public void run() {
                dataAccess.getTipoTiquetesEvento(evento.getIdEvento(), AdministracionEventosActivity.this);
            }
        });
        tiposTiquetes.start();
    }

    /**
     * Third load of the round; its result arrives in getLikesClicksImpresionesEventoCallback.
     */
    private void cargarLikesClicksImpresionesEvento() {
        final Thread impresiones = new Thread(new Runnable() {
            @Override
            public void run() {
                dataAccess.getLikesClicksImpresionesEvento(evento.getIdEvento(), AdministracionEventosActivity.this);
            }
        });
        impresiones.start();
    }

    /**
     * Fills the counters from eventoAdmin, wires the figure-dependent actions and builds the link
     * texts. It needs a non-null eventoAdmin and the view fields set by cargarElementosVisuales.
     * It runs on the UI thread after an online load, or directly after an offline read.
     */
    private void cargarDatosEvento() {
        String moneda = eventoAdmin.getMoneda();
        tv_ticketes_hoy.setText(String.valueOf(eventoAdmin.gettodaySales()));
        tv_ticketes_semana.setText(String.valueOf(eventoAdmin.getweekSales()));
        tv_ticketes_mes.setText(String.valueOf(eventoAdmin.getmonthSales()));
        tv_ticketes_total.setText(String.valueOf(eventoAdmin.gettotalSales()));

        // A count is underlined only when it is positive, marking it as something that opens a
        // report. A zero stays plain, but the listener below is set either way.
        if (eventoAdmin.getCantidadTiquetes() > 0) {
            btnCantidadTiquetes.setPaintFlags(btnCantidadTiquetes.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        if (eventoAdmin.getCantidadReferidos() > 0) {
            btnReferidosCantidad.setPaintFlags(btnReferidosCantidad.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        btnCantidadTiquetes.setText(String.valueOf(eventoAdmin.getCantidadTiquetes()));
        btnReferidosCantidad.setText(String.valueOf(eventoAdmin.getCantidadReferidos()));

        // These listeners are attached here rather than in cargarElementosVisuales. As a result
        // the copy, tickets, email and count buttons do nothing until figures exist, either from
        // an online load or from a stored copy.
        btnCopiarEnlaceFb.setOnClickListener(this);
        btnCopiarEnlaceIn.setOnClickListener(this);
        btnCopiarEnlaceWp.setOnClickListener(this);
        btnCopiarEnlaceYapp.setOnClickListener(this);
        // The visits card opens the plan chooser only for events that are not featured.
        // btnDestacarEvento is wired regardless, but its container is hidden for featured events
        // below.
        if (!evento.isEventoDestacado()) {
            btnVisitas.setOnClickListener(this);
        }
        btnTiquetes.setOnClickListener(this);
        btnDestacarEvento.setOnClickListener(this);
        btnEnviarEmail.setOnClickListener(this);
        btnCantidadTiquetes.setOnClickListener(this);
        btnReferidosCantidad.setOnClickListener(this);

        StringBuilder enlaceBase = new StringBuilder("https://eventos.example/");
        // enlaceBase is the shared base. Each button below wraps it in a new StringBuilder, so one
        // link's ref suffix never carries into the next.
        enlaceBase.append(evento.getUrlPersonalizada());

        // Each link gets its own referral code on top of the shared base URL
        btnEnlaceFb.setText(new StringBuilder(enlaceBase).append("?ref=712205"));
        btnEnlaceIn.setText(new StringBuilder(enlaceBase).append("?ref=712208"));
        btnEnlaceWp.setText(new StringBuilder(enlaceBase).append("?ref=712210"));
        // The last link uses the creator's id as its ref. For example, a creator id of 42 ends the
        // link in ?ref=42.
        btnEnlaceYapp.setText(new StringBuilder(enlaceBase).append("?ref=").append(String.valueOf
                (evento.getIdCreadorEvento())));

        // Money figures are shown only for paid events. Each amount is rounded by
        // DataAccess.roundDouble, formatted by CurrencyFormat and then combined with the currency
        // code through the moneda_valor string. For free events cambiosEventoGratuito has already
        // hidden these views.
        if (!eventoAdmin.isGratis()) {
            tv_dinero_hoy.setText(getString(R.string.moneda_valor, moneda,
                    CurrencyFormat.convertirAFormatoDivisa(DataAccess.roundDouble(eventoAdmin.getTodayMoney()))));
            tv_dinero_semana.setText(getString(R.string.moneda_valor, moneda,
                    CurrencyFormat.convertirAFormatoDivisa(DataAccess.roundDouble(eventoAdmin.getWeekMoney()))));
            tv_dinero_mes.setText(getString(R.string.moneda_valor, moneda,
                    CurrencyFormat.convertirAFormatoDivisa(DataAccess.roundDouble(eventoAdmin.getMonthMoney()))));
            tv_dinero_total.setText(getString(R.string.moneda_valor, moneda,
                    CurrencyFormat.convertirAFormatoDivisa(DataAccess.roundDouble(eventoAdmin.getTotalMoney()))));
        }

        // An already featured event no longer shows the offer to feature it.
        if (evento.isEventoDestacado()) {
            llContainerDestacado.setVisibility(View.GONE);
        }

        // Only type 2 reveals the scan button; any other value leaves it as the layout and
        // cambiosEventoGratuito set it.
        if (tipoEvento == 2) {
            bt_escanear.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so an open full-screen dialog closes
     * first instead of the screen being left.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up every view field and sets zero placeholders. It hides the actions that don't apply
     * to a finished event and wires the actions that don't need loaded figures. It must run before
     * any other view code, because the fields are null until then.
     */
    private void cargarElementosVisuales() {
        llContentDatosBasicos = findViewById(R.id.content_datos_basicos);
        llContentData = findViewById(R.id.content_data);
        llContentButtons = findViewById(R.id.content_buttons);
        llContainerDestacado = findViewById(R.id.ll_container_destacado);
        llContentImgPerfil = findViewById(R.id.ll_content_img_perfil);
        llEnlaceFb = findViewById(R.id.ll_enlace_fb);
        llEnlaceIn = findViewById(R.id.ll_enlace_in);
        llEnlaceWp = findViewById(R.id.ll_enlace_wp);
        bt_escanear = findViewById(R.id.fpe_bt_escanear);
        ibt_reporteFinanciero = findViewById(R.id.ib_reporte_financiero);
        ibt_influencers = findViewById(R.id.ib_referidos_influencers);

        ibt_reporte = findViewById(R.id.ib_reporte);
        ibt_pausar_venta = findViewById(R.id.ib_pausar_venta);
        txtPausarVenta = findViewById(R.id.txt_pausar_venta);
        im_dollar_perfil = findViewById(R.id.im_dollar_perfil);

        tv_ticketes_hoy = findViewById(R.id.tv_tickets_hoy);
        tv_ticketes_semana = findViewById(R.id.tv_tickets_semana);
        tv_ticketes_mes = findViewById(R.id.tv_tickets_mes);
        tv_ticketes_total = findViewById(R.id.tv_tickets_total);

        tv_dinero_hoy = findViewById(R.id.tv_dollar_hoy);
        tv_dinero_semana = findViewById(R.id.tv_dollar_semana);
        tv_dinero_mes = findViewById(R.id.tv_dollar_mes);
        tv_dinero_total = findViewById(R.id.tv_dollar_total);

        btnVistas = findViewById(R.id.btn_visitas);
        tv_likes = findViewById(R.id.tv_likes);

        btnCantidadTiquetes = findViewById(R.id.btn_cantidad_tiquetes);
        btnReferidosCantidad = findViewById(R.id.btn_referidos_cantidad);

        btnEnlaceFb = findViewById(R.id.btn_enlace_fb);
        btnEnlaceIn = findViewById(R.id.btn_enlace_in);
        btnEnlaceWp = findViewById(R.id.btn_enlace_wp);
        btnEnlaceYapp = findViewById(R.id.btn_enlace_yapp);

        btnCopiarEnlaceFb = findViewById(R.id.btn_copiar_enlace_fb);
        btnCopiarEnlaceIn = findViewById(R.id.btn_copiar_enlace_in);
        btnCopiarEnlaceWp = findViewById(R.id.btn_copiar_enlace_wp);
        btnCopiarEnlaceYapp = findViewById(R.id.btn_copiar_enlace_yapp);

        // btnVisitas (the visits card) is a different view from btnVistas (the visits count
        // button); onClick sends both ids to seleccionarOpcionDestacado.
        btnVisitas = findViewById(R.id.ib_visitas);
        btnTiquetes = findViewById(R.id.ib_tiquetes);
        btnDestacarEvento = findViewById(R.id.btn_destacar_evento);

        btnEnviarEmail = findViewById(R.id.ll_enviar_email);
        imgPausarVenta = findViewById(R.id.img_pausar_venta);

        tv_likes.setText("0");
        btnCantidadTiquetes.setText("0");
        btnReferidosCantidad.setText("0");
        // For an event that is not featured, the visits count is underlined and made tappable to
        // open the plan chooser. For a featured event it only shows the count.
        if (!evento.isEventoDestacado()) {
            btnVistas.setText("" + 0);
            btnVistas.setPaintFlags(btnVistas.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            btnVistas.setOnClickListener(this);
        } else {
            btnVistas .setText("" + 0);
        }

        // A finished event loses the featuring, pause, email and report actions. The listeners
        // below are still set, on views that are now hidden.
        if (evento.isFinalizado()) {
            llContainerDestacado.setVisibility(View.GONE);
            ibt_pausar_venta.setVisibility(View.GONE);
            btnEnviarEmail.setVisibility(View.GONE);
            ibt_reporte.setVisibility(View.GONE);
        }

        bt_escanear.setOnClickListener(this);
        ibt_reporteFinanciero.setOnClickListener(this);
        ibt_influencers.setOnClickListener(this);
        ibt_reporte.setOnClickListener(this);
        ibt_pausar_venta.setOnClickListener(this);
    }

    /**
     * Called from getTipoTiquetesEventoCallback, possibly off the UI thread. It sums in the
     * calling thread and then posts the label update. A null list changes nothing, while an empty
     * list gives a sum of 0 and the "activate" label.
     */
    public void definirPausarActivarVenta() {
        if (eventoAdmin.getTipoTiquetes() != null) {
            sumEntradasDisponibles = 0;
            for (TipoTiquete tiquete : eventoAdmin.getTipoTiquetes()) {
                sumEntradasDisponibles += tiquete.getTiquetesDisponibles();
            }
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hayTiquetesDisponibles();
                }
            });
        }
    }

    /**
     * A positive sum shows the stop icon with the pausar text; zero or less shows the start icon
     * with the activar text. Free events put the inscripcion word into either text instead of
     * venta.
     */
    public void hayTiquetesDisponibles() {
        String venta = getString(R.string.venta);
        if (eventoAdmin.isGratis()) {
            venta = getString(R.string.inscripcion);
        }
        if (sumEntradasDisponibles > 0) {
            imgPausarVenta.setImageResource(R.mipmap.ic_stop);
            txtPausarVenta.setText(getString(R.string.pausar, venta));
        } else {
            imgPausarVenta.setImageResource(R.mipmap.ic_start);
            txtPausarVenta.setText(getString(R.string.activar, venta));

        }
    }

    /**
     * The parameter is the count of available tickets.
     */
    public void hayTiquetesDisponibles(int tiquetesDisponibles) {
        // Makes the same decision as the no-argument version but on a count passed in by the
        // caller. It leaves sumEntradasDisponibles untouched.
        String venta = getString(R.string.venta);
        if (eventoAdmin.isGratis()) {
            venta = getString(R.string.inscripcion);
        }
        if (tiquetesDisponibles > 0) {
            imgPausarVenta.setImageResource(R.mipmap.ic_stop);
            txtPausarVenta.setText(getString(R.string.pausar, venta));
        } else {
            imgPausarVenta.setImageResource(R.mipmap.ic_start);
            txtPausarVenta.setText(getString(R.string.activar, venta));

        }
    }

    /**
     * Changes the screen only for free events and runs once from onCreate, after the views are
     * looked up. A free event with detail text or external sales loses its whole ticketing block,
     * and its profile image is centered in a vertical column. Every free event loses three of the
     * four share links, the financial and influencer actions and all money views.
     */
    public void cambiosEventoGratuito() {
        if (evento.isEsGratis()) {
            if (!TextUtils.isEmpty(evento.getDetalles()) || evento.isVentaExterna()) {
                btnTiquetes.setVisibility(View.GONE);
                ibt_pausar_venta.setVisibility(View.GONE);
                btnEnviarEmail.setVisibility(View.GONE);

                // The two spacer views on either side become visible once the data and button
                // blocks are removed.
                findViewById(R.id.view_invisible_der).setVisibility(View.VISIBLE);
                findViewById(R.id.view_invisible_izq).setVisibility(View.VISIBLE);
                llContentButtons.setVisibility(View.GONE);
                llContentData.setVisibility(View.GONE);
                bt_escanear.setVisibility(View.GONE);

                llContentDatosBasicos.setOrientation(LinearLayout.VERTICAL);
                // The width of 300 is in pixels, because LinearLayout.LayoutParams takes raw pixel
                // sizes.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                llContentImgPerfil.setLayoutParams(params);
            }
            llEnlaceFb.setVisibility(View.GONE);
            llEnlaceIn.setVisibility(View.GONE);
            llEnlaceWp.setVisibility(View.GONE);
            ibt_reporteFinanciero.setVisibility(View.GONE);
            ibt_influencers.setVisibility(View.GONE);

            im_dollar_perfil.setVisibility(View.GONE);
            tv_dinero_hoy.setVisibility(View.GONE);
            tv_dinero_mes.setVisibility(View.GONE);
            tv_dinero_semana.setVisibility(View.GONE);
            tv_dinero_total.setVisibility(View.GONE);
        }
    }

    /**
     * Every full-screen dialog is added under the tag "FullScreenFragment". Back dismisses the one
     * the fragment manager finds by that tag; with none open, NavUtils navigates up to the parent
     * activity declared in the manifest.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FullScreenFragment");
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Releases the helper only if getHelper obtained it, and clears the field so it is not
     * released twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Creates the ORMLite helper on first use and reuses it afterwards; onDestroy releases it.
     */
    private DataBaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DataBaseHelper.class);
        }

        return databaseHelper;
    }

    /**
     * Dispatches on the view id, with several ids sharing a branch. The dialog branches first
     * check for a connection, then add the dialog over android.R.id.content under the tag that
     * onBackPressed searches for.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fpe_bt_escanear:
                // Scanning requires a stored copy for this event in the database, not just the
                // in-memory figures. The intent then carries the Event and the in-memory
                // eventoAdmin.
                EventoAdmin evAdmin = null;
                try {
                    evAdmin = eventoAdminDAO.queryForId((int) evento.getIdEvento());
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                if (evAdmin == null)
                    Toast.makeText(this, R.string.tienes_que_tener_conexion, Toast.LENGTH_LONG).show();
                else {
                    Intent intent = new Intent(this, EscanearActivity.class);
                    intent.putExtra("evento", evento);
                    intent.putExtra("eventoAdmin", eventoAdmin);
                    startActivity(intent);
                }
                break;

            // The feature button, the visits count and the visits card all open the same plan
            // chooser.
            case R.id.btn_destacar_evento:
            case R.id.btn_visitas:
            case R.id.ib_visitas:
                seleccionarOpcionDestacado();
                break;

            // The email dialog needs a connection, a featured event and an exposure radius above
            // 50. For example, a radius of 50 shows the pro-plan message, while 51 opens the
            // dialog.
            case R.id.ll_enviar_email:
                if (ApiConnection.isOnline(this)) {
                    if (evento.isEventoDestacado()) {
                        if (evento.getRadioExposicion() > 50) {
                            EnviarEmailDialog dialog = EnviarEmailDialog.newInstance(eventoAdmin, evento);
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            transaction.add(android.R.id.content, dialog, "FullScreenFragment").commit();
                        } else {
                            messageDialog(getString(R.string.debes_tener_plan_pro)).show();
                        }
                    } else {
                        messageDialog(getString(R.string.opcion_solo_destacados)).show();
                    }
                } else {
                    Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                }
                break;

            // The ticket count and the tickets card open the same ReporteDialog as the report
            // card.
            case R.id.btn_cantidad_tiquetes:
            case R.id.ib_tiquetes:
                if (ApiConnection.isOnline(this)) {
                    ReporteDialog dialog = ReporteDialog.newInstance(eventoAdmin);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.add(android.R.id.content, dialog, "FullScreenFragment").commit();
                } else {
                    Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                }
                break;

            // The copy branches rebuild exactly the strings that cargarDatosEvento shows on the
            // link buttons. If either side changes, both must be changed so the copied text still
            // matches the label.
            case R.id.btn_copiar_enlace_fb:
                textEnlace = "https://eventos.example/" + evento.getUrlPersonalizada()
                        + "?ref=712205";
                setClipboard(textEnlace);
                break;

            case R.id.btn_copiar_enlace_in:
                textEnlace = "https://eventos.example/" + evento.getUrlPersonalizada()
                        + "?ref=712208";
                setClipboard(textEnlace);
                break;

            case R.id.btn_copiar_enlace_wp:
                textEnlace = "https://eventos.example/" + evento.getUrlPersonalizada()
                        + "?ref=712210";
                setClipboard(textEnlace);
                break;

            case R.id.btn_copiar_enlace_yapp:
                textEnlace = "https://eventos.example/" + evento.getUrlPersonalizada()
                        + "?ref=" + evento.getIdCreadorEvento();
                setClipboard(textEnlace);
                break;

            // Financial report over the current figures; it needs a connection like the other
            // dialogs.
            case R.id.ib_reporte_financiero:
                if (ApiConnection.isOnline(this)) {
                    ReporteFinancieroDialog dialog = ReporteFinancieroDialog.newInstance(eventoAdmin);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.add(android.R.id.content, dialog, "FullScreenFragment").commit();
                } else {
                    Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();

                }
                break;

            // The referrals card and the referral count both open the influencers dialog.
            case R.id.ib_referidos_influencers:
            case R.id.btn_referidos_cantidad:
                if (ApiConnection.isOnline(this)) {
                    InfluencersDialog dialog = InfluencersDialog.newInstance(eventoAdmin);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.add(android.R.id.content, dialog, "FullScreenFragment").commit();
                } else {
                    Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                }
                break;

            // The pause dialog receives eventoAdmin, whose ticket types drive the pause or
            // activate label.
            case R.id.ib_pausar_venta:
                if (ApiConnection.isOnline(this)) {
                    PausarVentasDialog pausarVentasDialog = PausarVentasDialog.newInstance(eventoAdmin);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.add(android.R.id.content, pausarVentasDialog, "FullScreenFragment").commit();
                } else {
                    Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();

                }
                break;

            case R.id.ib_reporte:
                if (ApiConnection.isOnline(this)) {
                    ReporteDialog dialog = ReporteDialog.newInstance(eventoAdmin);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.add(android.R.id.content, dialog, "FullScreenFragment").commit();
                } else {
                    Toast.makeText(this, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * The body is empty, so ticket lists delivered here are ignored by this screen.
     */
    @Override
    public void getTiquetesEventoCallback(ArrayList<Tiquete> tiquetes) {

    }

    /**
     * Second kind of response in a round. It stores the ticket types in eventoAdmin, saves, closes
     * the progress dialog if this is the third response, then recomputes the pause label.
     */
    @Override
    public void getTipoTiquetesEventoCallback(ArrayList<TipoTiquete> tiposTiquetes) {
        respuestas++;
        eventoAdmin.setTipoTiquetes(tiposTiquetes);

        createOrUpdateEvento();

        if (respuestas > 2) {
            if (progress != null) {
                progress.dismiss();
            }
        }

        definirPausarActivarVenta();
    }

    /**
     * The array is read by position: [0] impressions, [1] clicks, [2] likes, so it needs at least
     * three elements. Clicks are only stored, while likes and impressions also reach the views.
     */
    @Override
    public void getLikesClicksImpresionesEventoCallback(int[] cantidades) {
        respuestas++;
        eventoAdmin.setImpresiones(cantidades[0]);
        eventoAdmin.setClicks(cantidades[1]);
        eventoAdmin.setLikes(cantidades[2]);

        createOrUpdateEvento();

        if (respuestas > 2) {
            if (progress != null) {
                progress.dismiss();
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_likes.setText(String.valueOf(eventoAdmin.getLikes()));
                // The visits count shows impressions whether or not the event is featured.
                if (!evento.isEventoDestacado()) {
                    btnVistas.setText("" + eventoAdmin.getImpresiones());
                } else {
                    btnVistas.setText("" + eventoAdmin.getImpresiones());
                }
            }
        });

    }

    /**
     * createOrUpdate inserts a new row or updates the one with the same id. A SQLException is only
     * printed, so the offline copy keeps its previous contents.
     */
    private void createOrUpdateEvento() {
        try {
            eventoAdminDAO.createOrUpdate(eventoAdmin);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new dialog on each call; onRestart calls it again, and the field then points at the
     * newest dialog.
     */
    private void showMessage() {
        progress = new ProgressDialog(this);
        progress.setTitle(R.string.loading);
        progress.setMessage(getString(R.string.espere_miestras_carga));
        // Not cancelable, so only the third response, or a first one without figures, dismisses
        // it.
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Returns a dialog with a single OK button that just closes it; callers must call show.
     */
    private Dialog messageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.ok), null);
        return builder.create();
    }

    /**
     * The clip's label is the "link copied" string. The toast appears only when the clipboard
     * service is available.
     */
    private void setClipboard(String text) {

        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.enlace_copiado), text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getString(R.string.enlace_copiado), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the plan chooser and gives each of its three buttons its own listener from
     * seleccionarPlanDestacadoListener. Back and outside taps don't close it, so it ends only
     * through Cerrar or a plan choice.
     */
    private void seleccionarOpcionDestacado() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.destacar_experiencia);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        if (inflater != null) {
            view = inflater.inflate(R.layout.seleccionar_opcion_destacado, null, false);
        }
        if (view != null) {
            Button btnBasico = view.findViewById(R.id.btn_basico);
            Button btnMedio = view.findViewById(R.id.btn_medio);
            Button btnPro = view.findViewById(R.id.btn_pro);

            btnBasico.setOnClickListener(seleccionarPlanDestacadoListener());
            btnMedio.setOnClickListener(seleccionarPlanDestacadoListener());
            btnPro.setOnClickListener(seleccionarPlanDestacadoListener());
            builder.setView(view);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.cerrar), null);
            alertDestacado = builder.show();
        }


    }

    /**
     * Each call builds a new listener that picks the plan from the tapped button's id. The basic
     * button passes promoteId 0 with promoteTotal 19, the medium button 1 with 39, and the pro
     * button 2 with 69. The chooser is dismissed before the purchase screen starts.
     */
    private View.OnClickListener seleccionarPlanDestacadoListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AdministracionEventosActivity.this, RealizarCompraDestacadoActivity.class);
                intent.putExtra(getString(R.string.evento_extra), evento);
                switch (view.getId()) {
                    case R.id.btn_basico:
                        intent.putExtra(getString(R.string.promoteId), 0);
                        intent.putExtra(getString(R.string.promoteTotal), 19);
                        break;

                    case R.id.btn_medio:
                        intent.putExtra(getString(R.string.promoteId), 1);
                        intent.putExtra(getString(R.string.promoteTotal), 39);
                        break;
                    case R.id.btn_pro:
                        intent.putExtra(getString(R.string.promoteId), 2);
                        intent.putExtra(getString(R.string.promoteTotal), 69);
                        break;
                }
                if (alertDestacado != null) {
                    alertDestacado.dismiss();
                }
                startActivity(intent);
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Back from a featured payment (CLEAR_TOP and SINGLE_TOP reuse this screen, so onCreate
        // does not read the extra); onRestart's reload then shows the event as featured.
        if (intent.getBooleanExtra("is_destacado", false)) evento.setEventoDestacado(true);
    }

    /**
     * Repeats onCreate's load whenever the screen comes back into view, for example after the
     * purchase screen. The view fields already exist at this point, so the offline branch can call
     * cargarDatosEvento directly.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (ApiConnection.isOnline(this)) {
            showMessage();
            getInfoEventoSales();
        } else {
            try {
                eventoAdmin = eventoAdminDAO.queryForId((int) evento.getIdEvento());
                if (eventoAdmin == null) {
                    Toast.makeText(this, R.string.cargar_datos_basicos, Toast.LENGTH_LONG).show();
                } else {
                    cargarDatosEvento();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Wraps the base context with LocaleHelper.onAttach, so resources load in the locale it
     * selects before onCreate reads any string.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
