/*
 * Shows one event taken from the fragment's arguments and lets the user buy tickets or mark
 * attendance. onCreate prepares the date formats, the "YappPref" preferences and the search index.
 * onCreateView reads the arguments and calls cargarEvento, which fills the views and the action
 * button through cargarBotonCompra, and it also starts a search for nearby featured events that
 * fills listaEventos. A button click goes through adquirirTiquetes, which either opens the cart or
 * hands this fragment, as its FragmentCallback, to Eventos to add or remove attendance. The
 * callbacks agregarAsistirEvento and eliminarAsistirEvento keep the per-event attendance flag and
 * date in preferences, and on success show a dialog with up to four featured events. The host must
 * be an EventoActivity that also implements FragmentActivityCallback.
 */
package com.velmezo.yapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.algolia.search.saas.AbstractQuery;
import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.velmezo.yapp.CarritoActivity;
import com.velmezo.yapp.EventoActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.controllers.Eventos;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.utils.FragmentActivityCallback;
import com.velmezo.yapp.utils.FragmentCallback;
import com.velmezo.yapp.utils.SearchResultsJsonParser;
import com.velmezo.yapp.utils.provider.CurrencyFormat;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

import jp.wasabeef.glide.transformations.BlurTransformation;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventoFragment extends Fragment implements View.OnClickListener, FragmentCallback {
    private static final String TAG = "EventoFragment";

    /**
     * Purchase kinds that cargarBotonCompra stores in tipoCompra and that adquirirTiquetes
     * switches on. EVENTO_PAGO is also the default for the "tipo" argument, and any other
     * tipoEvento hides the button.
     */
    private static final int EVENTO_PAGO = 1;
    private static final int EVENTO_GRATIS_CON_ENTRADAS = 2;
    private static final int EVENTO_GRATIS_SIN_ENTRADAS = 3;
    private static final int DESTINOS = 4;
    private static final int VENTA_EXTERNA = 5;
    /**
     * Cached attendance flag, 0 or 1, read from the preference key idEvento + "asistir".
     */
    private int asistire;
    /**
     * Stays 0 when no purchase kind applies, for example sold out. No case in adquirirTiquetes
     * matches 0, so a click then does nothing.
     */
    private int tipoCompra;
    private int tipoEvento;
    /**
     * When true, the shown time comes from getHoraInicio rather than from the start timestamp.
     */
    private boolean isMiExperiencia;


    /**
     * Same object as fragmentActivityCallback, cast to EventoActivity in onAttach. It builds
     * dialogs and finishes the screen before another one is started.
     */
    private EventoActivity context;
    private FragmentActivityCallback fragmentActivityCallback;
    private Eventos eventos;
    private Event evento;
    private ImageView image, imgBackground, imgFechaEvento;
    private TextView txtDescripcion, txtCategorias, txtOrganizador, txtDireccion, tvFechaHora;
    private Button btnCompra;
    private Bundle arguments;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private AlertDialog alertDialog;
    private SearchResultsJsonParser resultsParser;
    private Client client;
    private Index index;
    private String fechaAsistencia, fecha;
    /**
     * Attendance day as yyyy-MM-dd, compared with today's date in the DESTINOS logic. It starts
     * empty, so those equals checks never see null.
     */
    private String fechaAsis = "";
    /**
     * Created once in onCreate and appended to by the asynchronous featured-event search.
     * compraExito and cargarIntentEvento read it by index.
     */
    private ArrayList<Event> listaEventos;

    /**
     * Created in onCreate. oldFormatTime and newFormatTime turn a cleaned start hour into the
     * shown time. oldDateFormat is the full timestamp stored for attendance, and simpleDateFormat
     * is the day-only form used in comparisons.
     */
    private SimpleDateFormat oldFormatTime, newFormatTime, simpleDateFormat, oldDateFormat;

    private View fragmentYoutube;

    private CollapsingToolbarLayout collapser;

    /**
     * A null Bundle leaves the fragment without arguments, and onCreateView then skips
     * cargarEvento.
     */
    public static EventoFragment newInstance(Bundle args) {

        EventoFragment fragment = new EventoFragment();
        if (args != null) {

            fragment.setArguments(args);
        }
        return fragment;
    }

    public EventoFragment() {
        // One parser per fragment, used for every featured-search response.
        resultsParser = new SearchResultsJsonParser();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locale.ROOT keeps these fixed patterns independent of the device language. For example,
        // "14:30:00" parsed by oldFormatTime and formatted by newFormatTime gives " | 2:30 PM".
        oldFormatTime = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        newFormatTime = new SimpleDateFormat("' |' h:mm a", Locale.ROOT);
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        oldDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);

        // The preferences are opened through the push library's application context rather than
        // the fragment's own context. The editor is kept for the attendance callbacks.
        sharedPreferences = AndroidPlatformModule.getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        eventos = new Eventos();
        listaEventos = new ArrayList<>();
        // The app id, search key and index name come from string resources.
        client = new Client(getString(R.string.algolia_app_id), getString(R.string.algolia_search_api_key));
        index = client.getIndex(getString(R.string.algolia_index_name));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_evento, container, false);

        final Toolbar toolbar = rootView.findViewById(R.id.toolbar);

        AppBarLayout appBarLayout = rootView.findViewById(R.id.app_bar);
        // Shows the event name as title only while the bar is fully collapsed. verticalOffset runs
        // from 0 when expanded to minus the total range when collapsed, so with a range of 600 an
        // offset of -600 sums to 0. The range is read once, on the first callback. isVisible makes
        // the clearing branch run once per change from collapsed to not collapsed.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isVisible = true;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (scrollRange + verticalOffset == 0) {

                    fragmentActivityCallback.cambiarTextoToolbar(evento.getNombre());
                    toolbar.setTitle(evento.getNombre());
                    isVisible = true;
                } else if (isVisible) {
                    fragmentActivityCallback.cambiarTextoToolbar("");
                    toolbar.setTitle("");
                    isVisible = false;
                }
            }
        });

        // The event arrives as a Serializable under the key in R.string.evento_extra. "tipo"
        // selects tipoEvento, and the MIS_EXPERIENCIAS flag selects how the time is shown.
        arguments = getArguments();
        image = rootView.findViewById(R.id.image_paralax);
        imgBackground = rootView.findViewById(R.id.img_background);
        imgFechaEvento = rootView.findViewById(R.id.img_fecha_evento);
        txtDescripcion = rootView.findViewById(R.id.descripcion_evento);
        tvFechaHora = rootView.findViewById(R.id.fecha_evento);
        txtDireccion = rootView.findViewById(R.id.direccion_evento);
        txtOrganizador = rootView.findViewById(R.id.txt_organizador);
        txtCategorias = rootView.findViewById(R.id.txt_categoria);

        btnCompra = rootView.findViewById(R.id.btn_compra);
        btnCompra.setOnClickListener(this);

        fragmentYoutube = rootView.findViewById(R.id.youtube_view);
        collapser = rootView.findViewById(R.id.collapser);

        if (arguments != null) {
            evento = (Event) arguments.getSerializable(getString(R.string.evento_extra));
            tipoEvento = arguments.getInt("tipo", EVENTO_PAGO);
            isMiExperiencia = arguments.getBoolean(MisExperienciasFragment.MIS_EXPERIENCIAS,false);
            if (evento != null) {
                cargarEvento();
            }
        }

        // Started even when no event was passed, because the search is centred on the event's
        // coordinates.
        cargarEventosDestacados();

        return rootView;
    }

    /**
     * Fills every view from evento. It pulls an embedded video out of the description, builds the
     * date line, then draws the button and loads the images.
     */
    private void cargarEvento () {

        String descripcion = evento.getDescripcion();

        //Obtiene los links de las URL dentro de la descripcion en un array
        String[] links = extractLinks(descripcion);

        //Comprueba si el primer link es de YouTube
        if (links.length > 0 && links[0] != null && (links[0].contains("youtube") || links[0].contains("youtu.be"))) {
            //Remueve la URL del texto
            descripcion = descripcion.replace(links[0], "");
            //Obtiene la url completa
            String url = links[0];
            //Cambia el fragmentYoutube
            String idVideo = "";
            if (url.contains("https://www.youtube.com/watch?v=")) {

                idVideo = url.replace("https://www.youtube.com/watch?v=", "");

            } else if (url.contains("https://youtu.be/")) {

                idVideo = url.replace("https://youtu.be/", "");
            }
            cargarFragmentYoutube(idVideo);
        }

        // The description is rendered as HTML first. Linkify then turns the link types in
        // Linkify.ALL into clickable spans.
        txtDescripcion.setText(Html.fromHtml(descripcion));
        Linkify.addLinks(txtDescripcion, Linkify.ALL);

        txtDireccion.setText(Html.fromHtml(evento.getDireccionMapa()));
        // The collapsing title renders the name as HTML, while the toolbar title set on collapse
        // uses the raw name.
        collapser.setTitle(Html.fromHtml(evento.getNombre()));
        String tvFechaHoraText = "";

        // A type of 1 is an event with a date. Other types hide the date row and its icon, so the
        // "open every day" text set below is not visible.
        if(evento.getTipoExperiencia()==1) {
            long fechainiciolong = evento.getFechaInicio();
            // Search hits hold the start in seconds, and getDate expects milliseconds. Events from
            // My experiences (EventoJsonParser.parse(JSONObject), objectID -1, also when they come
            // back here from the cart) hold milliseconds of a time read in the device's zone, which
            // the offset turns into the same wall time in GMT that getDate shows.
            if (evento.getObjectID() != -1) fechainiciolong = fechainiciolong * 1000;
            else fechainiciolong += TimeZone.getDefault().getOffset(fechainiciolong);

            // getDate formats in GMT with the device locale. In Spanish, for example, this begins
            // with a lowercase weekday such as "viernes".
            tvFechaHoraText = getDate(fechainiciolong, "EEEE, dd MMM");
            // Outside My experiences, the time comes from the same timestamp. Otherwise
            // getHoraInicio, such as "PT20H30M", becomes "20:30:00" through limpiarHora and then "
            // | 8:30 PM". If parsing fails, the time is left off the line.
            if (!isMiExperiencia){
                tvFechaHoraText += getDate(fechainiciolong, "' |' h:mm a");

            } else {

                String hour = limpiarHora(evento.getHoraInicio());

                try {
                    Date date = oldFormatTime.parse(hour);
                    tvFechaHoraText += newFormatTime.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Capitalises the first letter, so a lowercase weekday such as "viernes" becomes
            // "Viernes".
            tvFechaHoraText = tvFechaHoraText.substring(0, 1).toUpperCase() + tvFechaHoraText.substring(1);


        } else {
            tvFechaHoraText = getString(R.string.abierto_todos_dias);
            tvFechaHora.setVisibility(View.GONE);
            imgFechaEvento.setVisibility(View.GONE);
        }

        tvFechaHora.setText(tvFechaHoraText);
        txtOrganizador.setText(getString(R.string.organizado_por_, evento.getNombreUsuarioCreadorEvento()));
        // The literal text "null" and the empty string both mean no category. The view then keeps
        // whatever its layout holds.
        if (!evento.getCategoria().equals("null") && !evento.getCategoria().equals("")) {
            txtCategorias.setText(getString(R.string.categorias_string, evento.getCategoria(), evento.getSubCategoria()));
        }

        cargarBotonCompra();
        loadImageParallax(evento.getImagenPerfil());
    }

    /**
     * Draws the purchase or attend button from the cached idEvento + "asistir" state. EventoActivity
     * calls it again when this open's filtrarEvento answer changes that state.
     */
    public void cargarBotonCompra() {
        // Resets tipoCompra on every call, so a state that matches no purchase kind leaves clicks
        // doing nothing.
        tipoCompra = 0;
        // Keys join the event id with a suffix: id 42 uses "42asistir" and "42fechaAsistencia".
        // agregarAsistirEvento and eliminarAsistirEvento write these keys.
        asistire = sharedPreferences.getInt(evento.getIdEvento() + "asistir", 0);
        fechaAsistencia = sharedPreferences.getString(evento.getIdEvento() + "fechaAsistencia", "");

        if (tipoEvento == EVENTO_PAGO) {
            // Cuts the stored yyyy-MM-ddTHH:mm:ss timestamp down to its day for comparison with
            // today. On a parse error, fechaAsis keeps its previous value.
            if(!fechaAsistencia.equals("")) {
                if (fechaAsistencia != null) {

                    try {
                        Date date = oldDateFormat.parse(fechaAsistencia);
                        fechaAsis = simpleDateFormat.format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            // For a free event of type 1: available tickets lead to sign-up through the cart. Zero
            // available with none sold makes a toggle whose label follows the flag. Zero available
            // with some sold shows sold out and disables the button. A negative count sets
            // nothing.
            if (evento.isEsGratis()) {
                if (evento.getTipoExperiencia() == 1) {
                    //1 == Evento

                    if (evento.getEntradasDisponibles() > 0) {
                        tipoCompra = EVENTO_GRATIS_CON_ENTRADAS;
                        btnCompra.setText(R.string.inscribirme);
                    } else if (evento.getEntradasDisponibles() == 0) {
                        if (evento.getCantidadVendidas() == 0) {
                            if (asistire == 0) {
                                btnCompra.setText(R.string.asistir);
                                btnCompra.setBackground(getResources().getDrawable(R.drawable.radius_button));
                            } else {
                                btnCompra.setText(R.string.asistire);
                                btnCompra.setBackground(getResources().getDrawable(R.drawable.disabled));
                            }
                            tipoCompra = EVENTO_GRATIS_SIN_ENTRADAS;
                        } else {
                            btnCompra.setText(R.string.entradas_agotadas);
                            btnCompra.setEnabled(false);
                        }
                    }

                } else if (evento.getTipoExperiencia() == 2) {
                    //2 == Experiencia

                    tipoCompra = DESTINOS;
                    // A mark counts only on its own day. A flag of 1 stored on an earlier day
                    // shows "attend today" again.
                    if(asistire == 1 && fechaAsis.equals(simpleDateFormat.format(new Date()))){
                        btnCompra.setText(R.string.asistire);
                        btnCompra.setBackground(getResources().getDrawable(R.drawable.disabled));
                    } else {
                        btnCompra.setText(R.string.asistir_hoy);
                        btnCompra.setBackground(getResources().getDrawable(R.drawable.radius_button));
                    }


                }
            } else {
                // Paid events sold elsewhere send the user to the event website. Otherwise the
                // price label depends on the currency id.
                if (evento.isVentaExterna()) {
                    btnCompra.setText(R.string.asistir_y_comprar);
                    tipoCompra = VENTA_EXTERNA;
                } else {
                    if (evento.getEntradasDisponibles() > 0) {
                        tipoCompra = EVENTO_PAGO;

                        // Net effect is the price rounded to cents: 12.606 gives 12.61. The later
                        // multiply and divide steps leave that value unchanged.
                        double precioDolar = Math.round(evento.getPrecio() * 100.00);
                        precioDolar /= 100.00;
                        precioDolar *= 100.00;
                        precioDolar /= 100.00;

                        // Currency id "1" labels the price USD and "2" labels it CRC. Any other id
                        // leaves the button text unchanged even though tipoCompra is EVENTO_PAGO.
                        if (evento.getIdTipoMoneda().equals("1")) {
                            btnCompra.setText(getString(R.string.comprar_desde, "USD", CurrencyFormat.convertirAFormatoDivisa(precioDolar)));
                        } else if (evento.getIdTipoMoneda().equals("2")) {
                            btnCompra.setText(getString(R.string.comprar_desde, "CRC", CurrencyFormat.convertirAFormatoDivisa(precioDolar)));
                        }
                    } else {
                        btnCompra.setText(R.string.entradas_agotadas);
                        btnCompra.setEnabled(false);
                    }
                }
            }


        } else {
            // Any tipoEvento other than EVENTO_PAGO removes the button, and tipoCompra stays 0.
            btnCompra.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a faceting-settings change with a null handler, so its outcome is not observed. It
     * then searches with an empty query for featured events whose Radio_Exposicion exceeds 25,
     * ranked around the event's coordinates. A failed or empty search leaves listaEventos as it
     * was.
     */
    private void cargarEventosDestacados() {
        try {
            index.setSettingsAsync(new JSONObject()
                    .put("attributesForFaceting", new JSONArray()
                            .put("Tipo_Experiencia")
                            .put("Categoria")
                            .put("Fecha_Inicio")
                            .put("Fecha_Fin")
                            .put("EventoDestacado")), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Query query = new Query();
        query.setAttributesToRetrieve(
                "objectID",
                "EventoDestacado",
                "Nombre",
                "Descripcion",
                "SubCategoria",
                "Categoria",
                "Fecha_Inicio",
                "Fecha_Fin",
                "Tipo_Experiencia",
                "Id_Evento",
                "Fecha_Registro",
                "URL_Personalizada",
                "Detalles",
                "Imagen_Perfil",
                "Habilitado",
                "Imagen_Horizontal",
                "Id_Usuario",
                "Sitio_Web",
                "Hora_Inicio",
                "Hora_Fin",
                "Finalizado",
                "Es_Gratis",
                "Cancelado",
                "Latitud",
                "Longitud",
                "EventoPrivado",
                "VentaExterna",
                "Id_Metodo_Pago",
                "Direccion_Mapa",
                "Hashtag",
                "Id_Categoria_Nivel2",
                "Entradas_Disponibles",
                "Cantidad_Vendidas",
                "Cantidad_Likes",
                "Id_Creador_Evento",
                "Nombre_Creador_Evento",
                "Nombre_Usuario_Creador_Evento",
                "Imagen_Perfil_Usuario",
                "Nombre_Metodo_Pago",
                "Descripcion_Metodo_Pago",
                "Precio",
                "Id_Tipo_Moneda",
                "Visitas",
                "Radio_Exposicion"
        );
        // Four hits match the four image buttons in the success dialog. compraExito reads indexes
        // 0 to 3 as far as this list holds events.
        query.setHitsPerPage(4);
        query.setGetRankingInfo(true);
        query.setQuery("");
        // Ties the result ranking to this event's latitude and longitude.
        query.setAroundLatLng(new AbstractQuery.LatLng(evento.getLatitud(), evento.getLongitud()));
        query.setFilters("EventoDestacado: true AND Radio_Exposicion > 25");
        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                // Only a response with content and no error is parsed. Hits are appended in
                // ranking order.
                if ((content != null) && (error == null)) {
                    List<Event> eventosAlgolia = resultsParser.parseResultsE(content);
                    if (!eventosAlgolia.isEmpty()) {
                        listaEventos.addAll(eventosAlgolia);
                    }
                }
            }
        });
    }

    /**
     * Replaces whatever child fragment is in youtube_view, so only one video is embedded at a
     * time. It needs getActivity() to be non-null when called.
     */
    private void cargarFragmentYoutube(final String idVideo) {

        // Views and fragment transactions belong to the main thread.
        new Handler(getActivity().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragmentYoutube.setVisibility(View.VISIBLE);
                //Hace una instancia del fragment
                YoutubeFragment youtubeFragment = YoutubeFragment.newInstance(idVideo);
                //Agrega el fragment
                getChildFragmentManager().beginTransaction().replace(R.id.youtube_view, youtubeFragment).commit();
            }
        });

    }

    /**
     * Loads the same URL twice: at its original size into the parallax image with a placeholder,
     * and blurred with radius 25 into the background. The click listener is attached right away,
     * while the loads run on the posted Runnable.
     */
    private void loadImageParallax(final String urlImagenEvento) {

        new Handler(getActivity().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {


                Glide.with(getActivity())
                        .load(urlImagenEvento)
                        .apply(new RequestOptions().placeholder(R.drawable.placeholderimage)
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL))
                        .into(image);

                Glide.with(getActivity())
                        .load(urlImagenEvento)
                        .apply(RequestOptions.bitmapTransform(new BlurTransformation(25)))
                        .into(imgBackground);

            }
        });

        image.setOnClickListener(this);
    }

    /**
     * Runs the action chosen by cargarBotonCompra. For the toggle cases, the button is redrawn
     * before the request. A failed request is redrawn again by the matching callback.
     */
    private void adquirirTiquetes() {

        switch (tipoCompra) {
            // Both kinds go to the cart with the event. Finishing the current screen only marks it
            // to close, so starting the cart from it still works.
            case EVENTO_PAGO:
            case EVENTO_GRATIS_CON_ENTRADAS:
                //Entradas disponibles

                Intent intent = new Intent(getActivity(), CarritoActivity.class);
                intent.putExtra(getString(R.string.evento_extra), evento);
                context.finish();
                context.startActivity(intent);
                break;

            case EVENTO_GRATIS_SIN_ENTRADAS:
                // Reads the flag again from preferences rather than trusting the field. The flag
                // can change while the screen is open.
                asistire = sharedPreferences.getInt(evento.getIdEvento() + "asistir", 0);

                if(asistire == 0){
                    fecha = simpleDateFormat.format(new Date());

                    btnCompra.setText(R.string.asistire);
                    btnCompra.setBackground(getResources().getDrawable(R.drawable.disabled));
                    eventos.agregarAsistirEvento(this, String.valueOf(evento.getIdEvento()), fecha);

                }else{
                    btnCompra.setText(R.string.asistir);
                    btnCompra.setBackground(getResources().getDrawable(R.drawable.radius_button));
                    eventos.eliminarAsistirEvento(this, String.valueOf(evento.getIdEvento()));
                }
                break;
            // A flag of 0 adds attendance for today. A flag of 1 set today removes it. A flag of 1
            // from an earlier day adds attendance again with today's date.
            case DESTINOS:
                //Destinos

                asistire = sharedPreferences.getInt(evento.getIdEvento() + "asistir", 0);

                if(asistire == 0){
                    fecha = simpleDateFormat.format(new Date());

                    btnCompra.setText(R.string.asistire);
                    btnCompra.setBackground(getResources().getDrawable(R.drawable.disabled));
                    eventos.agregarAsistirEvento(this, String.valueOf(evento.getIdEvento()), fecha);

                }else{
                    if(fechaAsis.equals(simpleDateFormat.format(new Date()))){

                        btnCompra.setText(R.string.asistir_hoy);
                        btnCompra.setBackground(getResources().getDrawable(R.drawable.radius_button));
                        eventos.eliminarAsistirEvento(this, String.valueOf(evento.getIdEvento()));
                    }else if(asistire == 1 && !fechaAsis.equals(simpleDateFormat.format(new Date()))) {
                        fecha = simpleDateFormat.format(new Date());

                        btnCompra.setText(R.string.asistire);
                        btnCompra.setBackground(getResources().getDrawable(R.drawable.disabled));
                        eventos.agregarAsistirEvento(this, String.valueOf(evento.getIdEvento()), fecha);

                    }
                }
                break;

            // With a non-empty website, it records attendance for today and opens the site through
            // ACTION_VIEW without waiting for the request. An empty website does nothing.
            case VENTA_EXTERNA:
                //venta externa

                if (!evento.getSitioWeb().equals("")) {
                    fecha = simpleDateFormat.format(new Date());
                    eventos.agregarAsistirEvento(this, String.valueOf(evento.getIdEvento()),fecha);
                    Intent venta = new Intent(Intent.ACTION_VIEW);
                    venta.setData(Uri.parse(evento.getSitioWeb()));
                    startActivity(venta);
                }
                break;

            default:
                break;
        }

    }


    /**
     * Builds the success dialog. Transaction details and the tickets button are hidden, and each
     * tile is filled from listaEventos. The dialog has to be stored in alertDialog before it
     * shows, because Listo dismisses through that field.
     */
    private AlertDialog compraExito() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_exito_compra, null);
        TextView txtTitulo = view.findViewById(R.id.txt_titulo);
        TextView txtSegundario = view.findViewById(R.id.txt_segundario);
        Button btnListo = view.findViewById(R.id.btn_listo);
        Button btnMisTiquetes = view.findViewById(R.id.btn_mis_tiquetes);
        LinearLayout contentTransaction= view.findViewById(R.id.content_transaction);
        contentTransaction.setVisibility(View.GONE);

        txtTitulo.setText(R.string.pura_vida);
        txtSegundario.setText(R.string.disfruta_la_experiencia);

        btnListo.setOnClickListener(onClickListenerDialog());
        btnMisTiquetes.setVisibility(View.GONE);


        final ImageButton rndEvento1, rndEvento2, rndEvento3, rndEvento4;

        rndEvento1 = view.findViewById(R.id.img_evento_1);
        rndEvento2 = view.findViewById(R.id.img_evento_2);
        rndEvento3 = view.findViewById(R.id.img_evento_3);
        rndEvento4 = view.findViewById(R.id.img_evento_4);

        rndEvento1.setOnClickListener(cargarIntentEvento());
        rndEvento2.setOnClickListener(cargarIntentEvento());
        rndEvento3.setOnClickListener(cargarIntentEvento());
        rndEvento4.setOnClickListener(cargarIntentEvento());
        // The featured search may have failed, be pending or have found fewer than four events:
        // tiles without an event are hidden, so neither they nor their clicks read past the list.
        ImageButton[] rndEventos = {rndEvento1, rndEvento2, rndEvento3, rndEvento4};
        for (int i = 0; i < rndEventos.length; i++) {
            if (i >= listaEventos.size()) {
                rndEventos[i].setVisibility(View.GONE);
                continue;
            }
            Glide.with(this)
                    .load(listaEventos.get(i).getImagenPerfil())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.placeholderimage))
                    .into(rndEventos[i]);
        }


        // Not cancelable, so the dialog closes only through Listo or a tile, and a tile also
        // finishes the screen.
        builder.setView(view);
        builder.setCancelable(false);

        try {
            // Each shown event is reported with one impression, keyed by its custom URL.
            JSONArray jsonAlgoliaCountImpressions = new JSONArray();
            for (int i = 0; i < Math.min(rndEventos.length, listaEventos.size()); i++) {
                JSONObject objev = new JSONObject();
                objev.put("url", listaEventos.get(i).getUrlPersonalizada());
                objev.put("cantidadImpresiones",1);
                jsonAlgoliaCountImpressions.put(objev);
            }
            JSONObject objcimp = new JSONObject();
            objcimp.put("eventos",jsonAlgoliaCountImpressions);
            // Sent each time the dialog is built, even when listaEventos is empty and the array
            // has no items. The answer reaches contadorImpresionesCallback.
            eventos.contadorImpresiones(this,objcimp );
        }  catch (JSONException e) {
            e.printStackTrace();
        }

        return builder.create();
    }


    /**
     * One listener shape is set on each of the four tiles. It maps the tile id to index 0 to 3,
     * opens a new EventoActivity with CLEAR_TOP and SINGLE_TOP, and finishes the current one.
     */
    private View.OnClickListener cargarIntentEvento(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Event eventoSelecionado;
                switch (v.getId()){
                    case R.id.img_evento_1:

                        eventoSelecionado = listaEventos.get(0);
                        break;
                    case R.id.img_evento_2:

                        eventoSelecionado = listaEventos.get(1);
                        break;
                    case R.id.img_evento_3:

                        eventoSelecionado = listaEventos.get(2);
                        break;
                    case R.id.img_evento_4:

                        eventoSelecionado = listaEventos.get(3);
                        break;
                    default:
                        eventoSelecionado = listaEventos.get(0);
                        break;
                }

                Intent intento = new Intent(context, EventoActivity.class);
                intento.putExtra(getString(R.string.evento_extra), eventoSelecionado);
                intento.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.finish();
                context.startActivity(intento);
            }
        };
    }

    /**
     * Both buttons dismiss through alertDialog, so the returned dialog has to be stored there for
     * either button to close it.
     */
    private AlertDialog compraError(String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_error_compra, null);

        Button btnListo = view.findViewById(R.id.btn_listo);
        Button btnOtraTarjeta = view.findViewById(R.id.btn_otra_tarjeta);
        btnListo.setOnClickListener(onClickListenerDialog());
        btnOtraTarjeta.setOnClickListener(onClickListenerDialog());

        TextView msjError = view.findViewById(R.id.msj_error);
        msjError.setText(mensaje);

        builder.setView(view);
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * Reads alertDialog when clicked, not when created, so the listener closes whichever dialog is
     * stored at that time.
     */
    private View.OnClickListener onClickListenerDialog() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

            }
        };
    }

    /**
     * Formats a millisecond value as a GMT wall time, with no device offset, using the device
     * locale. 72000000 with "' |' h:mm a" gives " | 8:00 PM" in English.
     */
    public String getDate(long time, String formato) {

        TimeZone tz = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(time);
        SimpleDateFormat sdf = new SimpleDateFormat(formato, getResources().getConfiguration().locale);
        sdf.setTimeZone(tz);
        return sdf.format(calendar.getTime());
    }

    /**
     * @param text el texto que se quiere extraer los links
     * @return un array de strings con todos los links que se encontraron
     */
    private String[] extractLinks(String text) {
        // Patterns.WEB_URL also matches bare host names without a scheme. Matches keep their text
        // order, so index 0 is the first link in the description.
        List<String> links = new ArrayList<String>();
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            links.add(m.group());
        }
        return links.toArray(new String[links.size()]);
    }


    /**
     * Handles both the buy button and the parallax image. The zoom is delegated to the host
     * through the callback.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.btn_compra:
                adquirirTiquetes();
                break;
            case R.id.image_paralax:

                fragmentActivityCallback.zoomImage(image);
                break;
        }
    }

    /**
     * The host has to implement FragmentActivityCallback and be an EventoActivity. Otherwise
     * either cast throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentActivityCallback = (FragmentActivityCallback) context;
        this.context = (EventoActivity) context;
    }

    /**
     * Clears the callback and cancels any pending add or remove attendance task held by Eventos.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        fragmentActivityCallback = null;

        if (eventos.getAgregarAsistirEventoTask() != null) {
            eventos.getAgregarAsistirEventoTask().cancel(true);
        }

        if (eventos.getEliminarAsistirEventoTask() != null) {
            eventos.getEliminarAsistirEventoTask().cancel(true);
        }
    }

    /**
     * On success, it stores flag 1 and the current full timestamp, and it sets fechaAsis to today
     * so the DESTINOS logic sees the mark before the next reload. On failure, it restores the
     * clickable background and the label for the two toggle kinds.
     */
    @Override
    public void agregarAsistirEvento(boolean _agregarAsistirEvento) {

        if (_agregarAsistirEvento) {
            editor.putInt(evento.getIdEvento() + "asistir", 1);
            editor.putString(evento.getIdEvento() + "fechaAsistencia", oldDateFormat.format(new Date()));
            editor.apply();
            fechaAsis = simpleDateFormat.format(new Date());
            // The success dialog shows up to four featured events from the search in
            // cargarEventosDestacados.
            alertDialog = compraExito();
            alertDialog.show();
        }else{
            btnCompra.setBackground(getResources().getDrawable(R.drawable.radius_button));
            if(tipoCompra == EVENTO_GRATIS_SIN_ENTRADAS){
                btnCompra.setText(R.string.asistir);
            }else if (tipoCompra == DESTINOS){
                btnCompra.setText(R.string.asistir_hoy);

            }
        }
    }

    /**
     * On success, it clears the flag and date stored under this event's id. On failure, it redraws
     * the button as already attending, undoing the redraw made in adquirirTiquetes.
     */
    @Override
    public void eliminarAsistirEvento(boolean _eliminarAsistirEvento) {

        if (_eliminarAsistirEvento) {
            editor.putInt(evento.getIdEvento() + "asistir", 0).apply();
            editor.putString(evento.getIdEvento() + "fechaAsistencia", "").apply();
            editor.commit();

        }else{
            btnCompra.setText(R.string.asistire);
            btnCompra.setBackground(getResources().getDrawable(R.drawable.disabled));
        }
    }

    /**
     * The result of the impression report is not used.
     */
    @Override
    public void contadorImpresionesCallback(boolean contadorImpresiones) {

    }

    /**
     * Turns a duration-style hour into H:mm:00 for oldFormatTime. "PT20H30M" splits on "H" into
     * "PT20" and "30M", giving "20:30:00". "PT9H5M" gives "9:05:00" and "PT20H" gives "20:00:00".
     */
    private String limpiarHora(String strHora) {

        String hora = "", minuto = "";

        if (strHora.contains("PT") && strHora.contains("H")) {
            String[] partes = strHora.split("H");
            hora = partes[0].substring(2);

            // The minute text drops its trailing unit letter before parsing, and values under 10
            // get a leading zero.
            if (partes.length > 1) {
                int min = Integer.parseInt(partes[1].substring(0, partes[1].length() - 1));
                minuto = min < 10 ? String.format("0%s", min) : String.valueOf(min);
            } else {
                minuto = "00";
            }
        } else {
            // Input without both "PT" and "H" returns "". Parsing that in cargarEvento fails, and
            // the time is left off.
            return "";
        }

        return String.format("%s:%s:00", hora, minuto);
    }

}
