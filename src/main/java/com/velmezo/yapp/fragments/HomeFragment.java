/*
 * Shows nearby events in a three-column grid, fetched from a geo search index and narrowed by a
 * radius, a date filter and a category filter that are all kept in the "YappPref" shared
 * preferences. Each dialog, the seek bar, the place picker and the shortcut buttons write their
 * filter or location to preferences, clear the list and call search(), which builds a fresh query,
 * resets paging and appends the first page of hits. Scrolling to the last item calls loadMore(),
 * which copies the current query and asks for the next page. Two sequence counters keep late
 * responses from an older search out of the list.
 */
package com.velmezo.yapp.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.algolia.search.saas.AbstractQuery;
import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.velmezo.yapp.HomeBottomNavActivity;
import com.velmezo.yapp.MembresiaActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.SearchableActivity;
import com.velmezo.yapp.models.Categoria;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.User;
import com.velmezo.yapp.utils.FragmentHomeCallback;
import com.velmezo.yapp.utils.SearchResultsJsonParser;
import com.velmezo.yapp.utils.adapters.EventosAdapter;
import com.velmezo.yapp.utils.provider.SwipeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be HomeBottomNavActivity, because onAttach casts to it. Swipe-to-refresh,
 * all clicks and the activity's search requests each end in search(), which reads the stored
 * coordinates.
 */
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, FragmentHomeCallback {

    /**
     * With the grid's three columns, a full page of 21 hits fills exactly seven rows.
     */
    private static final int HITS_PER_PAGE = 21;
    /**
     * These four buttons and the profile image are shown and hidden together by
     * showfilterbuttons() and hidefilterbuttons().
     */
    private Button btnFechas, btnfor, btnevent, btnmember, btnplace;

    /**
     * Starts as the loading text and becomes the no-results text once a response arrives;
     * showMsgEmpty() swaps it with the list.
     */
    private TextView txtDatosVacios;

    private final String TAG = "HomeFragment";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Set in onAttach, so any code that uses it (Glide, the geocoder, dialogs) needs the fragment
     * to be attached first.
     */
    private HomeBottomNavActivity context;
    /**
     * The adapter holds this same list, so it is only cleared and appended to, never replaced, and
     * each change is followed by notifyDataSetChanged().
     */
    private ArrayList<Event> listaEventos;

    SwipeLayout swipeLayout;

    private FloatingActionButton fabfilter;

    private RecyclerView rvEventos;

    private EventosAdapter adapter;

    private TextView btnUbicacion;

    /**
     * Filled by setCategories() and used both to build the category checkboxes and to map an
     * English checkbox label back to the Spanish name used in filters.
     */
    private ArrayList<Categoria> categorias;

    /**
     * Writes coordinates, the radius, both filter strings, the selected date option and the
     * checkbox states.
     */
    private SharedPreferences.Editor editor;

    private SharedPreferences sharedPreferences;

    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * index, query and client are created in onCreateView; search() replaces query on every call
     * and loadMore() copies it for later pages.
     */
    private Index index;
    private Query query;
    private Client client;

    /**
     * Page bookkeeping: search() sets lastRequestedPage to 0 and lastDisplayedPage to -1, and each
     * loadMore() bumps lastRequestedPage before sending.
     */
    private int lastRequestedPage;
    private int lastDisplayedPage;
    /**
     * lastSearchedSeqNo grows by one per search(); lastDisplayedSeqNo holds the number of the
     * search whose results are on screen. If search 3 is sent, then search 4, and 4 answers first,
     * lastDisplayedSeqNo becomes 4 and the later answer for 3 is dropped because 3 <= 4.
     */
    private int lastSearchedSeqNo;
    private int lastDisplayedSeqNo;

    private SearchResultsJsonParser resultsParser = new SearchResultsJsonParser();

    /**
     * Set when a search or next-page request returns no hits, and reset to false by each new
     * search().
     */
    private boolean endReached;

    private int LOAD_MORE_THRESHOLD = 5;

    private TextView txtRadioDistancia;
    /**
     * Search radius in the user's unit: miles when the device language is "en", kilometres
     * otherwise. The default 25 applies only until a stored value is read in onCreateView.
     */
    private int radio = 25;
    private SeekBar seekBar;
    private int maxDistanceSeekbar = 300;

    /**
     * Shown while the place picker opens; onActivityResult and search() dismiss it, so it cannot
     * remain on screen past the next search.
     */
    private ProgressDialog progress;

    private Event eventos;

    /**
     * Matched in onActivityResult to recognise the place picker's answer.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 2;

    /**
     * Read once in onCreate; "en" switches the radius to miles and "es" selects the Spanish
     * category names for the checkboxes and their stored keys.
     */
    private String lenguaje;

    /**
     * True from the moment loadMore() sends a page request until its callback returns, so
     * scrolling cannot start a second page request in parallel.
     */
    private boolean isLoading = false;

    /**
     * Builds a new fragment rather than configuring this one; arguments are attached only when a
     * bundle is given.
     */
    public HomeFragment newInstance(Bundle args) {
        HomeFragment fragment = new HomeFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }


    /**
     * Creates the list before onCreateView so the adapter built there receives the same instance
     * that the search callbacks fill.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listaEventos = new ArrayList<>();
        categorias = new ArrayList<>();
        sharedPreferences = getActivity().getSharedPreferences("YappPref",
                Context.MODE_PRIVATE);
        editor =
                sharedPreferences.edit();
        // Only the language part of the locale is kept, such as "en" or "es", and it is compared
        // as is in search() and cambiarCategoria().
        lenguaje = Locale.getDefault().getLanguage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // The app id, search key and index name all come from string resources.
        client = new Client(getString(R.string.algolia_app_id), getString(R.string.algolia_search_api_key));
        index = client.getIndex(getString(R.string.algolia_index_name));
        // Declares the faceted attributes, including the filtered Categoria and Fecha_Inicio; the
        // call is asynchronous with no handler, so a failed update goes unreported.
        try {
            JSONObject settings = new JSONObject()
                    .put("attributesForFaceting",
                            new JSONArray()
                                    .put("Tipo_Experiencia")
                                    .put("Categoria")
                                    .put("Fecha_Inicio")
                                    .put("Fecha_Fin")
                                    .put("EventoDestacado")
                    );
            index.setSettingsAsync(settings, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        query = new Query();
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
                "Impresiones",
                "Radio_Exposicion"
        );
        query.setHitsPerPage(HITS_PER_PAGE);
        query.setGetRankingInfo(true);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // This button opens the separate search screen instead of filtering the grid.
        rootView.findViewById(R.id.btn_view).setOnClickListener(this);

        // Reverse-geocodes the stored coordinates; an empty result, from no match or a geocoder
        // error, falls back to the "San José" label.
        btnUbicacion = rootView.findViewById(R.id.btn_ubicacion);
        String ubicacion = getCityName(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));
        btnUbicacion.setText(TextUtils.isEmpty(ubicacion) ? "San José" : ubicacion);
        btnUbicacion.setOnClickListener(this);

        btnFechas = rootView.findViewById(R.id.btn_fechas);
        btnFechas.setOnClickListener(this);
        // Day-and-month label in the device locale, shown as "today" on the date button.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", getResources().getConfiguration().locale);
        String currentDate = sdf.format(new Date());

        btnFechas.setText(getString(R.string.hoy_fecha, currentDate));

        rootView.findViewById(R.id.btn_categorias).setOnClickListener(this);

        // Runs on every view creation and overwrites the stored date filter and option with "this
        // week", replacing the label set just above.
        setFechaDefault();

        final CircularImageView profileImg = rootView.findViewById(R.id.profileImg);
        // Uses the attached activity as the Glide context and loads the current user's profile
        // image into the circular view.
        Glide.with(context).load(R.drawable.user).load(User.getInstance().getImagen_Perfil()).into(profileImg);

        btnfor = rootView.findViewById(R.id.btn_foryou);
        btnfor.setOnClickListener(this);
        btnevent = rootView.findViewById(R.id.btn_events);
        btnevent.setOnClickListener(this);
        btnmember = rootView.findViewById(R.id.btn_menberships);
        btnmember.setOnClickListener(this);
        btnplace = rootView.findViewById(R.id.btn_places);
        btnplace.setOnClickListener(this);

        fabfilter = rootView.findViewById(R.id.fab_filter);
        fabfilter.setOnClickListener(this);
        // Same view as profileImg; kept as a field so the filter-button toggles can show and hide
        // it with the buttons.
        profile = rootView.findViewById(R.id.profileImg);

        // The adapter is bound to listaEventos, which both search callbacks append to.
        adapter = new EventosAdapter(getActivity(), listaEventos);
        rvEventos = rootView.findViewById(R.id.lista_eventos);
        rvEventos.setHasFixedSize(true);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        rvEventos.setLayoutManager(gridLayoutManager);
        rvEventos.setAdapter(adapter);
        rvEventos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // More is loaded once the last item is on screen and no page request is in flight.
                int totalItemCount = gridLayoutManager.getItemCount();
                // Example: with 21 items loaded, lastIndex is 20, so page 1 is requested once item
                // 20 becomes visible and no request is pending.
                int lastPosition = gridLayoutManager.findLastVisibleItemPosition();


                int lastIndex = totalItemCount - 1;
                // The totalItemCount > 0 check stops an empty list from asking for page 1 before
                // page 0 has arrived.
                if (!isLoading && totalItemCount > 0 && lastIndex == lastPosition) {
                    loadMore();
                }
            }
        });

        // The slider runs from 0 to 300, and its position is the stored radius, or 25 when nothing
        // has been stored.
        seekBar = rootView.findViewById(R.id.radioseek_bar);
        seekBar.setMax(maxDistanceSeekbar);
        radio = sharedPreferences.getInt(getString(R.string.distancia_almacenada), radio);
        seekBar.setProgress(radio);
        txtRadioDistancia = rootView.findViewById(R.id.txt_radio);
        // The label combines the radius with the current place text from the location button.
        txtRadioDistancia.setText(String.format(getString(R.string.exp_alrededor_radio), seekBar.getProgress(), btnUbicacion.getText().toString()));
        txtRadioDistancia.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the thumb while dragging; the search waits until the
                // thumb is released.
                txtRadioDistancia.setText(String.format(getString(R.string.exp_alrededor_radio), progress, btnUbicacion.getText().toString()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the new radius is stored, the list is cleared so search() does not
                // append to old hits, and a search runs with the stored coordinates.
                Toast.makeText(getActivity(), String.format(getString(R.string.exp_alrededor_radio), seekBar.getProgress(), btnUbicacion.getText().toString()), Toast.LENGTH_SHORT).show();
                radio = seekBar.getProgress();
                editor.putInt(getString(R.string.distancia_almacenada), radio).apply();
                listaEventos.clear();
                rvEventos.getAdapter().notifyDataSetChanged();
                search(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));

            }
        });
        // The end labels show 0 and the slider's maximum in the radio_distancia format.
        TextView txtSeekbarMin = rootView.findViewById(R.id.seekbar_min);
        txtSeekbarMin.setText(getString(R.string.radio_distancia, 0));
        TextView txtSeekbarMax = rootView.findViewById(R.id.seekbar_max);
        txtSeekbarMax.setText(getString(R.string.radio_distancia, String.valueOf(seekBar.getMax())));

        // Shows the loading text until the first search response replaces it.
        txtDatosVacios = rootView.findViewById(R.id.txt_no_datos);
        txtDatosVacios.setText(R.string.loading);

        enableDisableSwipeRefresh(true);

        // The swipe layout's refresh callback is this fragment's onRefresh().
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        // Runs on each view creation and appends to the list created in onCreate.
        setCategories();

        return rootView;
    }

    /**
     * Each entry holds an id, a Spanish name and an English name; the Spanish name is the value
     * written into Categoria filters, so it must match the index's values exactly.
     */
    private void setCategories() {
        categorias.add(new Categoria(4, "Entretenimiento", "Entertainment"));
        categorias.add(new Categoria(2, "Arte y Cultura", "Art & Culture"));
        categorias.add(new Categoria(7, "Naturaleza", "Nature"));
        categorias.add(new Categoria(5, "Gastronomía", "Gastronomy"));
        categorias.add(new Categoria(3, "Bienestar y Deportes", "Wellness and Sports"));
        categorias.add(new Categoria(1, "Aprendizaje y Crecimiento Personal", "Learning & Personal Growth"));
    }


    /**
     * Starts a new first-page search around the given point and appends its hits to listaEventos
     * without clearing it, so callers that want a fresh grid clear the list first. It also resets
     * paging, so the next loadMore() asks for page 1 of this search.
     */
    private void search(final double lat, final double lng) {
        // Refreshes the radius label so it names the current place text after a location change.
        txtRadioDistancia.setText(String.format(getString(R.string.exp_alrededor_radio), seekBar.getProgress(), btnUbicacion.getText().toString()));

        // A place-picker progress dialog still open is closed here, because a search means the
        // location step has finished.
        if(progress != null){
            progress.dismiss();
        }

        // The current search sequential number
        // If it does not match lastDisplayedSeqNo when a search response arrives, it means that a more
        // recent search has already been displayed
        final int currentSearchSeqNo = ++lastSearchedSeqNo;

        StringBuffer strFilter = new StringBuffer("");

        // A new query with empty text, so hits are selected only by location, radius and the
        // filter string.
        query = new Query();
        query.setQuery("");

        query.setAroundLatLng(new AbstractQuery.LatLng(lat, lng));
        // Example: radius 25 in English gives round(25 × 1609.34) = round(40233.5) = 40234 metres;
        // in any other language 25 gives 25 × 1000 = 25000 metres.
        if(lenguaje.equals("en")) {
            // Radius in miles, converted to meters
            query.setAroundRadius((int) Math.round(radio * 1609.34));
        } else {
            query.setAroundRadius(radio * 1000);
        }

        // The saved date filter and the saved category filter are joined with " AND ". The
        // category part is itself an OR chain, so it goes in parentheses: "Fecha_Inicio <=
        // 1700000000 AND (Categoria:'Naturaleza' OR Categoria:'Gastronomía')". If both are empty,
        // no filter is sent.
        String filtro_fechas = sharedPreferences.getString(getString(R.string.fechas_key), "");
        if (!TextUtils.isEmpty(filtro_fechas)) {
            strFilter.append(filtro_fechas);
        }
        String filtro_categorias = sharedPreferences.getString(getString(R.string.categorias_key), "");
        if (!TextUtils.isEmpty(filtro_categorias)) {
            // With no date filter, the OR chain is sent without parentheses, such as
            // "Categoria:'Naturaleza' OR Categoria:'Gastronomía'".
            if (TextUtils.isEmpty(strFilter))
                strFilter.append(filtro_categorias);
            else {
                strFilter.append(" AND (");
                strFilter.append(filtro_categorias).append(")");
            }
        }

        // Page 0 is the page this request asks for; -1 marks that nothing of this search is
        // displayed yet.
        lastRequestedPage = 0;
        lastDisplayedPage = -1;
        endReached = false;

        // An empty string is sent when neither stored filter is set.
        query.setFilters(strFilter.toString());
        try {
            // Sets ascending Tipo_Experiencia as the index's custom ranking before each search,
            // asynchronously and without a handler.
            JSONObject customRanking = new JSONObject().put("customRanking", "asc(Tipo_Experiencia)");
            index.setSettingsAsync(customRanking, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {

                if (content != null && error == null) {

                    // Ignore results that arrive too late
                    if (currentSearchSeqNo <= lastDisplayedSeqNo) {
                        return;
                    } else {

                        // Turns the response's hits into Event objects.
                        List<Event> searchResults = resultsParser.parseResultsE(content);

                        // Set before the empty check, so if the text is shown it says no results
                        // rather than loading.
                        txtDatosVacios.setText(R.string.no_hay_resultados_para_mostrar);

                        // If the first page is empty, the "no results" text replaces the list.
                        if (searchResults.isEmpty()) {

                            showMsgEmpty(true);

                            endReached = true;

                            adapter.notifyDataSetChanged();
                            lastDisplayedSeqNo = currentSearchSeqNo;
                        } else {

                            showMsgEmpty(false);

                            // Appends, so the grid shows only this search when the caller cleared
                            // the list beforehand.
                            listaEventos.addAll(searchResults);
                            TimeZone tz = TimeZone.getTimeZone("GMT");
                            Calendar mCalendar = Calendar.getInstance(tz);
                            SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE, dd MMM yyyy", context.getResources().getConfiguration().locale);
                            mDateFormat.setTimeZone(tz);


                            for (Event eventoSearch : listaEventos) {
                                mCalendar.setTimeInMillis(eventoSearch.getFechaInicio() * 1000L);
                            }

                            rvEventos.getAdapter().notifyDataSetChanged();
                            lastDisplayedSeqNo = currentSearchSeqNo;
                            lastDisplayedPage = 0;
                        }
                        // Runs for both empty and non-empty results so a new search always starts
                        // at the top.
                        rvEventos.smoothScrollToPosition(0);
                    }
                } else {
                    // A failed request or an empty response shows the no-results text but leaves
                    // lastDisplayedSeqNo as it was.
                    txtDatosVacios.setText(R.string.no_hay_resultados_para_mostrar);
                    showMsgEmpty(true);
                }

                // Stops the swipe spinner for every response, including dropped late ones.
                showLoading(false);
            }
        });

    }

    /**
     * Shows either the message or the list, never both.
     */
    private void showMsgEmpty(boolean mostrar) {
        txtDatosVacios.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        rvEventos.setVisibility(mostrar ? View.GONE : View.VISIBLE);
    }

    private CircularImageView profile;

    /**
     * Values are stored as floats. When nothing is stored yet, the fixed defaults are returned.
     */
    public Map<String, Float> getLatLonInStorage() {
        Map<String, Float> mapPlace = new HashMap<>();
        // Coordinates are stored and read as floats, so callers receive float precision even when
        // the picker gave doubles.
        mapPlace.put(getString(R.string.latitude), sharedPreferences.getFloat(getString(R.string.latitude), 9.93333f));
        mapPlace.put(getString(R.string.longitud), sharedPreferences.getFloat(getString(R.string.longitud), -84.08333f));
        return mapPlace;
    }

    /**
     * Opens the date-option dialog, preselecting the stored option; on OK it stores a Fecha_Inicio
     * filter for the choice, clears the list and searches, except for the range option, which
     * hands over to showCalendar().
     */
    private void cambiarFecha() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(R.string.selecciona_fecha_consultar);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout = inflater.inflate(R.layout.fechas, null, false);
        final RadioGroup radioGroup = dialoglayout.findViewById(R.id.rg_fechas);
        RadioButton rbHoyRadioBtn = dialoglayout.findViewById(R.id.rbHoy);
        RadioButton rbManana = dialoglayout.findViewById(R.id.rbManana);

        // 0 is the value when no option was stored, and the check skips preselection then.
        int radioSelectedId = sharedPreferences.getInt(getString(R.string.radio_group_key), 0);

        if (radioSelectedId > 0) {
            ((RadioButton) dialoglayout.findViewById(radioSelectedId)).setChecked(true);
        }

        // This calendar supplies both labels and is reused by the OK handler, so it is moved to
        // tomorrow for the second label and then moved back to today.
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM", getResources().getConfiguration().locale);
        String date = simpleDateFormat.format(calendar.getTime());
        rbHoyRadioBtn.setText(getString(R.string.hoy_fecha, date));

        calendar.add(Calendar.DAY_OF_MONTH, 1);
        date = simpleDateFormat.format(calendar.getTime());
        rbManana.setText(getString(R.string.manana_fecha, date));
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        builder.setView(dialoglayout);
        builder.setCancelable(false);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                StringBuilder strFilter = new StringBuilder();
                // The checked id is stored even for the range option, whose filter is written
                // later by showCalendar().
                editor.putInt(getString(R.string.radio_group_key), radioGroup.getCheckedRadioButtonId());
                editor.commit();

                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.rbHoy:
                        // Today's filter ends at 23:59:59 tonight, in seconds; "Fecha_Inicio <="
                        // keeps events that start any time up to then, including ones that already
                        // started.
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        // The millisecond value is discarded by the division by 1000 below, so the
                        // bound is the whole second 23:59:59.
                        calendar.set(Calendar.MILLISECOND, 59);
                        strFilter.append("Fecha_Inicio <= ");
                        strFilter.append(calendar.getTimeInMillis() / 1000);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", getResources().getConfiguration().locale);
                        String currentDate = sdf.format(calendar.getTime());
                        btnFechas.setText(getString(R.string.hoy_fecha, currentDate));
                        break;
                    case R.id.rbManana:
                        // Same cutoff moved one day ahead: events starting up to 23:59:59
                        // tomorrow.
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        calendar.set(Calendar.MILLISECOND, 59);
                        SimpleDateFormat sdfManana = new SimpleDateFormat("dd MMM", getResources().getConfiguration().locale);
                        String fechaManana = sdfManana.format(calendar.getTime());
                        btnFechas.setText(getString(R.string.manana_fecha, fechaManana));
                        strFilter.append("Fecha_Inicio <= ");
                        strFilter.append(calendar.getTimeInMillis() / 1000);
                        break;
                    case R.id.rbSemana:
                        // Ends the week on the day after this week's Saturday. With a Sunday-first
                        // week, on a Wednesday this moves to Saturday, then one day ahead to the
                        // following Sunday, and sets 23:59:59.
                        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                        calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK));
                        calendar.add(Calendar.DAY_OF_WEEK, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        calendar.set(Calendar.MILLISECOND, 59);
                        btnFechas.setText(getString(R.string.esta_semana));
                        strFilter.append("Fecha_Inicio <= ");
                        strFilter.append(calendar.getTimeInMillis() / 1000);
                        break;
                    // Moves to the month's last day at 23:59:59; in a 30-day month that is day 30.
                    case R.id.rbMes:
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        calendar.set(Calendar.MILLISECOND, 59);
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));
                        btnFechas.setText(getString(R.string.este_mes));
                        strFilter.append("Fecha_Inicio <= ");
                        strFilter.append(calendar.getTimeInMillis() / 1000);
                        break;
                    // Stores an empty date filter, so search() sends only the category filter, or
                    // nothing.
                    case R.id.rbAll:
                        strFilter.append("");
                        btnFechas.setText(getString(R.string.cualquier_fecha_txt));
                        break;


                    // Returns before storing a filter or searching, because showCalendar()'s own
                    // OK handler does both once the range is chosen.
                    case R.id.rbRango:
                        showCalendar();
                        return;
                }

                // Cleared first because search() appends its results.
                clearEventoArray();

                // search() reads this key right after; apply() updates the in-memory preferences
                // at once, so the new filter is already visible there.
                editor.putString(getString(R.string.fechas_key), strFilter.toString()).apply();
                search(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));
            }
        });
        builder.show();
    }

    /**
     * Sets up the same end-of-week cutoff as the week option, stores it as the date filter and
     * marks that option as selected, so the date dialog opens with "this week" checked.
     */
    private void setFechaDefault() {
        btnFechas.setText(getString(R.string.cualquier_fecha_txt));
        String fechaDefault = "";
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK));
        calendar.add(Calendar.DAY_OF_WEEK, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 59);
        btnFechas.setText(getString(R.string.esta_semana));
        fechaDefault = "Fecha_Inicio <= " + calendar.getTimeInMillis() / 1000;
        editor.putInt(getString(R.string.radio_group_key), R.id.rbSemana);
        editor.putString(getString(R.string.fechas_key), fechaDefault);
        editor.apply();
    }

    /**
     * Builds one checkbox per category in the device language, restoring each box's state from a
     * boolean stored under its displayed name. On OK it stores new states, builds an OR chain of
     * Categoria clauses, clears the list and searches.
     */
    private void cambiarCategoria() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(R.string.filtrar_categorias);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout = inflater.inflate(R.layout.categorias, null, false);
        final LinearLayout ll = dialoglayout.findViewById(R.id.ll_categorias);
        for (int i = 0; i < categorias.size(); i++) {
            CheckBox checkBox = new CheckBox(getActivity());
            if (lenguaje.equals("es")) {
                checkBox.setText(categorias.get(i).getNombrecategoria());
            } else {
                checkBox.setText(categorias.get(i).getNombreCategoriaIngles());
            }
            // The stored key is the displayed name, so the Spanish and English labels of one
            // category keep separate checked states.
            if (lenguaje.equals("es")) {
                checkBox.setChecked(sharedPreferences.getBoolean(categorias.get(i).getNombrecategoria(), false));
            } else {
                checkBox.setChecked(sharedPreferences.getBoolean(categorias.get(i).getNombreCategoriaIngles(), false));
            }
            ll.addView(checkBox);
        }

        builder.setView(dialoglayout);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                StringBuilder strFilter = new StringBuilder();
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View view = ll.getChildAt(i);
                    if (view instanceof CheckBox) {
                        CheckBox checkBox = (CheckBox) ll.getChildAt(i);
                        // Saved for every box, checked or not, so unchecking also persists.
                        editor.putBoolean(checkBox.getText().toString(), checkBox.isChecked()).commit();
                        if (checkBox.isChecked()) {
                            String nombreCategoria = "";
                            if (lenguaje.equals("es")) {
                                // Spanish labels are used directly, quoted only when they contain
                                // a space: "Naturaleza" gives Categoria:Naturaleza and "Arte y
                                // Cultura" gives Categoria:'Arte y Cultura'.
                                if (checkBox.getText().toString().contains(" ")) {
                                    nombreCategoria = "'" + checkBox.getText().toString() + "'";
                                } else {
                                    nombreCategoria = checkBox.getText().toString();
                                }
                            } else {
                                // English labels are mapped back to the Spanish name, which is
                                // always quoted, because filters use the Spanish values.
                                Categoria categoria = checkCategory(checkBox.getText().toString());
                                if (categoria != null) {
                                    nombreCategoria = "'" + categoria.getNombrecategoria() + "'";
                                }
                            }

                            // Example: checking Nature then Gastronomy gives
                            // "Categoria:'Naturaleza' OR Categoria:'Gastronomía'". With no box
                            // checked the string stays empty and search() sends no category
                            // filter.
                            if (TextUtils.isEmpty(strFilter))
                                strFilter.append("Categoria:").append(nombreCategoria);
                            else strFilter.append(" OR Categoria:").append(nombreCategoria);
                        }
                    }
                }

                clearEventoArray();

                editor.putString(getString(R.string.categorias_key), strFilter.toString()).apply();
                search(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));

            }
        });
        builder.show();
    }

    /**
     * Linear lookup by exact English name; returns null when no category matches.
     */
    private Categoria checkCategory(String categoria) {
        for (int i = 0; i < categorias.size(); i++) {
            if (categorias.get(i).getNombreCategoriaIngles().equals(categoria)) {
                return categorias.get(i);
            }
        }
        return null;
    }

    /**
     * Empties the shared list and tells the adapter, so the next search() starts from an empty
     * grid.
     */
    private void clearEventoArray() {
        listaEventos.clear();
        rvEventos.getAdapter().notifyDataSetChanged();
    }


    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        this.context = (HomeBottomNavActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops a spinner that may still be showing, since a pending search callback would
        // otherwise turn it off.
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }

    /**
     * Each start empties the grid and reloads page 0 with the stored coordinates, so returning
     * from another screen always shows a fresh first page.
     */
    @Override
    public void onStart() {
        super.onStart();
        listaEventos.clear();
        rvEventos.getAdapter().notifyDataSetChanged();
        if (btnUbicacion != null) {
            String ubicacion = getCityName(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));
            btnUbicacion.setText(TextUtils.isEmpty(ubicacion) ? "San José" : ubicacion);
        }
        search(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this fragment to analytics as the "Home" screen on each resume.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Home", null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_categorias:
                cambiarCategoria();
                break;
            case R.id.btn_fechas:
                cambiarFecha();
                break;
            case R.id.btn_ubicacion:
            // The location button and the radius label both open the place dialog.
            case R.id.txt_radio:
                changePlace();
                break;
            // "For you" only hides the filter buttons; it sets no filter and runs no search.
            case R.id.btn_foryou:
                hidefilterbuttons();

                break;
            case R.id.btn_places:
                hidefilterbuttons();
                mostrarLugares();
                break;
            case R.id.btn_events:
                hidefilterbuttons();
                mostrarEventos();
                break;

            // Toggles the buttons, then flips the arrow icon; flag true means the next tap shows
            // ic_down, and hidefilterbuttons() resets it to ic_up with flag true.
            case R.id.fab_filter:
                showfilterbuttons();

                if (view.getId() == R.id.fab_filter) {
                    if (flag) {
                        fabfilter.setImageResource(R.drawable.ic_down);
                        flag = false;
                    } else {
                        fabfilter.setImageResource(R.drawable.ic_up);
                        flag = true;
                    }
                }
                break;
            case R.id.btn_menberships:
                startActivity(new Intent(getActivity(), MembresiaActivity.class));
                hidefilterbuttons();
                break;
            case R.id.btn_view:
                startActivity(new Intent(getActivity(), SearchableActivity.class));
                break;
        }
    }

    /**
     * Requests the next page of the latest search and appends it when it arrives, unless a newer
     * search has replaced the display in the meantime.
     */
    private void loadMore() {
        isLoading = true;
        // The number of the latest search; the response is accepted only if that search is still
        // the displayed one.
        final int currentSearchSeqNo = lastSearchedSeqNo;

        // A copy, so setting the page does not change the query that search() built. After
        // search() set page 0, the first call here asks for page 1 and the next for page 2.
        Query requestQuery = new Query(query);

        int requestedPage = ++lastRequestedPage;
        requestQuery.setPage(requestedPage);

        index.searchAsync(requestQuery, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                if (content != null && error == null) {

                    // Ignore results that arrive too late - user may already have started another search
                    if (lastDisplayedSeqNo != currentSearchSeqNo) {

                    } else {

                        List<Event> searchResults = resultsParser.parseResultsE(content);

                        // An empty page means this search has no more hits.
                        if (searchResults.isEmpty()) {

                            endReached = true;

                            adapter.notifyDataSetChanged();
                        } else {
                            listaEventos.addAll(searchResults);
                            rvEventos.getAdapter().notifyDataSetChanged();
                            lastDisplayedSeqNo = currentSearchSeqNo;
                            lastDisplayedPage = lastRequestedPage;
                        }
                    }
                }
                // Cleared after every outcome, including errors and dropped responses, so the next
                // scroll to the bottom can send another request.
                isLoading = false;
            }
        });
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        if (swipeLayout != null) {
            swipeLayout.setEnabled(enable);
        }
    }

    /**
     * Needs swipeLayout to be set, which onCreateView does before any search can be sent.
     */
    private void showLoading(boolean show) {
        swipeLayout.setRefreshing(show);
    }

    /**
     * A pull-down clears the grid, shows the loading text and reruns the search at the stored
     * location.
     */
    @Override
    public void onRefresh() {
        clearEventoArray();
        txtDatosVacios.setText(R.string.loading);
        search(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));
    }

    /**
     * Reverse-geocodes with Locale.ROOT and up to two results: the first result's locality, else
     * the second's, else the first result's first address line. Any exception, or no results,
     * yields an empty string.
     */
    public String getCityName(double latitude, double longitude) {
        String locality = "";

        Geocoder geocoder = new Geocoder(context, Locale.ROOT);
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 2);
            if (!addresses.isEmpty()) {
                if (addresses.get(0).getLocality() != null && !addresses.get(0).getLocality().isEmpty()) {
                    locality = addresses.get(0).getLocality();
                } else if (addresses.get(1).getLocality() != null && !addresses.get(1).getLocality().isEmpty()) {
                    locality = addresses.get(1).getLocality();
                } else {
                    locality = addresses.get(0).getAddressLine(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(); // getFromLocation() may sometimes fail
        }
        return locality;
    }

    /**
     * Reads the coordinates back from preferences, so they must be stored before this is called;
     * the label shows the geocoded name with no fallback.
     */
    public void actualizarLugarDesdeActivity() {
        String ubicacion = getCityName(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));
        btnUbicacion.setText(ubicacion);
        search(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));
    }

    /**
     * Reruns the search at the stored coordinates without clearing the list first.
     */
    @Override
    public void actualizarBusqueda() {
        search(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));
    }

    /**
     * Handles the place picker's answer: on success it stores the place's coordinates, shows its
     * name and searches there; a picker error shows a toast. The progress dialog from
     * changePlace() is closed on every answer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (progress != null)
                progress.dismiss();
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(context, data);

                double lat = place.getLatLng().latitude;
                double lng = place.getLatLng().longitude;

                // commit() writes synchronously, so later reads of the stored coordinates, such as
                // paging or refresh, use this place.
                editor.putFloat(getString(R.string.latitude), (float) lat);
                editor.putFloat(getString(R.string.longitud), (float) lng);
                editor.commit();

                // Shows the picker's place name instead of a geocoded city.
                btnUbicacion.setText(place.getName());

                // Searches with the exact doubles, while later searches read the float values
                // stored above.
                search(lat, lng);

            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Toast.makeText(getActivity(), R.string.ha_ocurrido_error_ubicacion, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Offers the device location or another place. The device-location path stores that choice and
     * hands permission checks and location lookup to the host activity; the other path opens the
     * fullscreen place picker, whose answer reaches onActivityResult.
     */
    private void changePlace() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.selecciona_lugar);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout = inflater.inflate(R.layout.cambiar_lugar_layout, null);
        final RadioButton rbMiUbicacion = dialoglayout.findViewById(R.id.rb_mi_ubicacion);
        final RadioButton rbOtraUbicacion = dialoglayout.findViewById(R.id.rb_otro_lugar);

        builder.setView(dialoglayout);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The grid is emptied as soon as OK is pressed, before either branch.
                clearEventoArray();
                if (rbMiUbicacion.isChecked()) {
                    editor.putBoolean(getString(R.string.mi_ubicacion), true);
                    editor.commit();
                    if (!context.checkPermissions()) {
                        context.requestPermissions();
                    } else {
                        context.getLastLocation();
                    }
                } else {
                    if (rbOtraUbicacion.isChecked()) {
                        editor.putBoolean(getString(R.string.mi_ubicacion), false);
                        editor.commit();
                        // The progress dialog cannot be dismissed by the user. It stays open until
                        // the picker answers (onActivityResult and search() close it) or cannot be
                        // opened.
                        progress = new ProgressDialog(context);
                        progress.setTitle(R.string.loading);
                        progress.setMessage(getString(R.string.espere_miestras_carga));
                        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                        progress.show();
                        try {
                            Intent intent =
                                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).build(context);
                            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                            progress.dismiss();
                            Toast.makeText(getActivity(), R.string.ha_ocurrido_error_ubicacion, Toast.LENGTH_SHORT).show();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                            progress.dismiss();
                            Toast.makeText(getActivity(), R.string.ha_ocurrido_error_ubicacion, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Lets the user pick a from and a to date, neither before today, and stores "Fecha_Inicio >=
     * from AND Fecha_Fin <= to" in seconds, so only events that start and end inside the range
     * match; then it searches.
     */
    private void showCalendar() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.seleccione_fecha));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout = inflater.inflate(R.layout.calendario, null);
        final DatePicker datePickerFrom = dialoglayout.findViewById(R.id.date_picker_from);
        final DatePicker datePickerTo = dialoglayout.findViewById(R.id.date_picker_to);

        final Calendar calendar = Calendar.getInstance();
        datePickerFrom.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Keeps the current time of day, and the one second subtracted below lets
                        // the chosen from day itself stay selectable in the to picker.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.YEAR, year);
                        datePickerTo.setMinDate(cal.getTimeInMillis() - 1000);
                    }
                });
        datePickerTo.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        //Disable pasado
        datePickerFrom.setMinDate(System.currentTimeMillis() - 1000);
        datePickerTo.setMinDate(System.currentTimeMillis() - 1000);

        builder.setView(dialoglayout);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.listo), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearEventoArray();
                calendar.set(Calendar.DAY_OF_MONTH, datePickerFrom.getDayOfMonth());
                calendar.set(Calendar.MONTH, datePickerFrom.getMonth());
                calendar.set(Calendar.YEAR, datePickerFrom.getYear());
                // The range begins at 00:00:00 of the from day and ends at 23:59:59 of the to day,
                // both truncated to whole seconds.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long fromDateTimestamp = calendar.getTimeInMillis() / 1000;

                calendar.set(Calendar.DAY_OF_MONTH, datePickerTo.getDayOfMonth());
                calendar.set(Calendar.MONTH, datePickerTo.getMonth());
                calendar.set(Calendar.YEAR, datePickerTo.getYear());
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 59);
                long toDateTimestamp = calendar.getTimeInMillis() / 1000;

                btnFechas.setText(R.string.rango_fechas_title);
                editor.putString(getString(R.string.fechas_key), "Fecha_Inicio >= " + fromDateTimestamp + " AND Fecha_Fin <= " + toDateTimestamp).apply();

                search(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));
            }
        });
        builder.show();
    }

    /**
     * Tracks the filter button icon: true while ic_up is shown.
     */
    private boolean flag = true;

    /**
     * If any of the five views is visible, all become GONE and free their layout space; otherwise
     * all become visible.
     */
    public void showfilterbuttons() {
        if (btnfor.getVisibility() == View.VISIBLE || btnevent.getVisibility() == View.VISIBLE ||
                btnmember.getVisibility() == View.VISIBLE || btnplace.getVisibility() == View.VISIBLE || profile.getVisibility() == View.VISIBLE) {
            btnfor.setVisibility(View.GONE);
            btnevent.setVisibility(View.GONE);
            btnmember.setVisibility(View.GONE);
            btnplace.setVisibility(View.GONE);
            profile.setVisibility(View.GONE);

        } else {
            btnfor.setVisibility(View.VISIBLE);
            btnevent.setVisibility(View.VISIBLE);
            btnmember.setVisibility(View.VISIBLE);
            btnplace.setVisibility(View.VISIBLE);
            profile.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses INVISIBLE, which keeps the layout space, unlike the GONE used by showfilterbuttons();
     * it also resets the icon and flag.
     */
    public void hidefilterbuttons() {

        btnfor.setVisibility(View.INVISIBLE);
        btnevent.setVisibility(View.INVISIBLE);
        btnmember.setVisibility(View.INVISIBLE);
        btnplace.setVisibility(View.INVISIBLE);
        profile.setVisibility(View.INVISIBLE);
        fabfilter.setImageResource(R.drawable.ic_up);
        flag = true;
    }

    /**
     * Replaces the stored category filter with four categories and searches; the stored checkbox
     * states are left as they were, so the category dialog does not reflect this filter.
     */
    public void mostrarEventos() {

        clearEventoArray();

        editor.putString(getString(R.string.categorias_key), "Categoria:'Entretenimiento' OR Categoria:'Arte y Cultura' OR Categoria:'Bienestar y Deportes' OR Categoria:'Aprendizaje y Crecimiento Personal'").apply();
        search(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));
    }

    /**
     * Same as mostrarEventos() but with the two categories Naturaleza and Gastronomía.
     */
    public void mostrarLugares() {
        clearEventoArray();

        editor.putString(getString(R.string.categorias_key), "Categoria:'Naturaleza' OR Categoria:'Gastronomía'").apply();
        search(getLatLonInStorage().get(getString(R.string.latitude)), getLatLonInStorage().get(getString(R.string.longitud)));
    }
}
