/*
 * Lets the user search events in an Algolia index as they type and lists the hits, fetching
 * further pages as the list nears its end. search() starts a query at page 0 and replaces the
 * list, while loadMore() requests the next page of the same query and appends to it. Sequence
 * numbers keep answers that arrive out of order from overwriting newer ones: each search() takes a
 * new number, and an answer is shown only if its search is newer than what is on screen. Page
 * counters and endReached gate onScroll so that at most one page request is pending. Tapping a row
 * opens the event's detail screen.
 */
package com.velmezo.yapp;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.utils.HighlightRenderer;
import com.velmezo.yapp.utils.HighlightedResult;
import com.velmezo.yapp.utils.LocaleHelper;
import com.velmezo.yapp.utils.SearchResultsJsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches events in the Algolia index and lists the results.
 */
public class SearchableActivity extends BaseActivity implements SearchView.OnQueryTextListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Hits asked for per page, so page n holds up to 20 events.
     */
    private final static Integer HITS_PER_PAGE = 20;


    private static final String TAG = "SearchableActivity";

    private SearchView searchView;
    private ListView listaEventos;
    private EventosSearchAdapter adapter;

    private Index index;
    private Query query;

    private HighlightRenderer highlightRenderer;

    /**
     * Index of the last page whose hits were added to the list; -1 after a new search until page 0
     * arrives.
     */
    private int lastDisplayedPage;
    /**
     * Page last asked for; while it is greater than lastDisplayedPage a request is in flight and
     * onScroll waits.
     */
    private int lastRequestedPage;
    /**
     * Set when a search or page comes back with no hits; stops paging until the next search()
     * resets it.
     */
    private boolean endReached;

    /**
     * Raised by every search() call, including one with an empty query.
     */
    private int lastSearchedSeqNo;
    /**
     * Number of the search whose results the list shows. Example: searches 3 and 4 are sent and 4
     * answers first, setting this to 4; the later answer of 3 fails 3 <= 4 and is dropped.
     */
    private int lastDisplayedSeqNo;

    private SearchResultsJsonParser resultsParser = new SearchResultsJsonParser();

    /**
     * Extra rows of slack that trigger loadMore. Example: 20 rows, first visible 8, 7 visible
     * gives 8 + 7 + 5 = 20 >= 20, so page 1 is requested.
     */
    private int LOAD_MORE_THRESHOLD = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_searchable);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The back arrow drawable is tinted gray before it is set as the up indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
        upArrow.setColorFilter(getResources().getColor(R.color.main_color_gray_dk), PorterDuff.Mode.SRC_ATOP);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }

        searchView = findViewById(R.id.search_text);

        // The inner text field of the SearchView, reached through its support-library id to
        // recolor text and hint.
        SearchView.SearchAutoComplete searchText = searchView.findViewById(R.id.search_src_text);

        searchText.setTextColor(getResources().getColor(R.color.grayNav));
        searchText.setHintTextColor(getResources().getColor(R.color.gray_light));

        searchView.setOnQueryTextListener(this);

        // Clearing the box also empties the list; returning false lets SearchView run its own
        // close handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchView.setQuery("", false);
                adapter.clear();
                adapter.notifyDataSetChanged();

                return false;
            }
        });

        listaEventos = findViewById(R.id.listview_eventos);
        adapter = new EventosSearchAdapter(this, R.layout.cell_evento);
        listaEventos.setAdapter(adapter);

        listaEventos.setOnScrollListener(this);
        listaEventos.setOnItemClickListener(this);



        // App id, search key and index name all come from string resources.
        Client client = new Client (getString(R.string.algolia_app_id), getString(R.string.algolia_search_api_key));
        index = client.getIndex(getString(R.string.algolia_index_name));
        // One shared Query for all searches; search() changes its text and loadMore() works on a
        // copy made from it.
        query = new Query();
        // Each hit carries only these attributes.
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
        // Only Nombre gets highlight markup, which getView shows as the row title.
        query.setAttributesToHighlight("Nombre");
        query.setHitsPerPage(HITS_PER_PAGE);
        highlightRenderer = new HighlightRenderer(this);

        // Check whether the activity was launched as a result of the user submitting a query
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent() calls return this one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Parse the given intent and perform the search if it's a search intent.
     */
    private void handleIntent(Intent intent) {
        // Only search intents act: the query text is put into the box without submitting, then
        // search() runs directly.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchView.setQuery(intent.getStringExtra(SearchManager.QUERY), false);
            search();
        }
    }

    /**
     * Method called when a new search is requested
     */
    private void search() {

        // An empty query clears the list and sends no request; answers of earlier searches still
        // in flight are dropped.
        String queryString = searchView.getQuery().toString();
        if (TextUtils.isEmpty(queryString)) {
            adapter.clear();
            adapter.notifyDataSetChanged();
            // Raising lastDisplayedSeqNo to the new number makes every earlier number fail the
            // check in both result handlers.
            lastDisplayedSeqNo = ++lastSearchedSeqNo;

        } else {
            // Captured as a final local so the handler compares the number of its own search.
            final int currentSearchSeqNo = ++lastSearchedSeqNo;

            query.setQuery(queryString);
            lastRequestedPage = 0;
            // With lastRequestedPage 0 and lastDisplayedPage -1, onScroll sees a pending request
            // and requests nothing until page 0 arrives.
            lastDisplayedPage = -1;
            endReached = false;

            // Set the custom ranking of the index before searching
            try {
                // Ranking settings are sent without a handler, so their result is never observed;
                // a JSONException while building them is only printed and the search still goes
                // out.
                index.setSettingsAsync(
                        new JSONObject()
                                .put("customRanking", new JSONArray()
                                        .put("asc(Tipo_Experiencia)")
                                        .put("asc(EventoDestacado)")),
                        null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            index.searchAsync(query, new CompletionHandler() {
                @Override
                public void requestCompleted(JSONObject content, AlgoliaException error) {
                    // On an error or missing body nothing changes: the list keeps its rows and
                    // lastDisplayedPage stays -1, so onScroll requests no further pages for this
                    // search.
                    if (content == null || error != null) {
                        return;
                    }

                    // Smaller or equal means a newer search, or an empty query, was already
                    // displayed.
                    if (currentSearchSeqNo <= lastDisplayedSeqNo) {
                        //se descarta el resultado, llegó después que el de una petición más nueva
                        return;
                    }

                    final List<HighlightedResult<Event>> results = resultsParser.parseResults(content);
                    if (results.isEmpty()) {
                        // No hits: the list is emptied, paging stops, and lastDisplayedPage stays
                        // -1.
                        endReached = true;
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        lastDisplayedSeqNo = currentSearchSeqNo;
                    } else {
                        adapter.clear();
                        adapter.addAll(results);
                        adapter.notifyDataSetChanged();

                        lastDisplayedSeqNo = currentSearchSeqNo;
                        // Page 0 is now shown, which lets onScroll ask for page 1.
                        lastDisplayedPage = 0;
                    }

                    // Each new result set is shown from its top.
                    listaEventos.smoothScrollToPosition(0);
                }
            });
        }
    }

    /**
     * Method called when more hits are needed to display
     */
    private void loadMore() {
        // setPage is called on this separate Query, leaving the shared query's page untouched for
        // search().
        final Query nextPageQuery = new Query(query);
        // Incremented before the request, so lastRequestedPage exceeds lastDisplayedPage and
        // blocks onScroll until this answer is handled. Example: after page 0, requested 1 against
        // displayed 0.
        nextPageQuery.setPage(++lastRequestedPage);
        // Ties this page to the search that was current when it was requested.
        final int currentSearchSeqNo = lastSearchedSeqNo;
        index.searchAsync(nextPageQuery, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                if (content == null || error != null) {
                    return;
                }

                // A page that belongs to any other search than the one on screen is dropped.
                if (lastDisplayedSeqNo != currentSearchSeqNo) {
                    return;
                }

                final List<HighlightedResult<Event>> results = resultsParser.parseResults(content);
                if (results.isEmpty()) {
                    // An empty page ends paging; lastDisplayedPage stays behind lastRequestedPage.
                    endReached = true;
                } else {
                    adapter.addAll(results);
                    adapter.notifyDataSetChanged();
                    // Catching up lastDisplayedPage lets onScroll request the next page.
                    lastDisplayedPage = lastRequestedPage;
                }
            }
        });
    }
    //region listener method
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only clears focus; the search already ran on each text change. Returning true
        // marks the event as handled.
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every keystroke starts a new search with a new sequence number.
        search();
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        // An empty list never triggers a load.
        if (totalCount == 0) {
            return;
        }

        if (endReached) {
            return;
        }

        // A page request is still pending.
        if (lastRequestedPage > lastDisplayedPage) {
            return;
        }

        if (firstVisible + visibleCount + LOAD_MORE_THRESHOLD >= totalCount) {
            loadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // not implemented
    }
    //endregion

    /**
     * Adapter of {@link com.velmezo.yapp.models.Event}s
     */
    private class EventosSearchAdapter extends ArrayAdapter<HighlightedResult<Event>> {
        private final Context context;
        private SimpleDateFormat simpleDateFormat;
        private TimeZone timeZone;
        private Calendar calendar;

        EventosSearchAdapter(Context context, int rowResourceId) {
            super(context, rowResourceId);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given; otherwise cell_evento is inflated without a
            // parent.
            ViewGroup castedConvertView = (ViewGroup) convertView;
            if (convertView == null) {
                castedConvertView = (ViewGroup) getLayoutInflater().inflate(R.layout.cell_evento, null);
            }

            ImageView poster = castedConvertView.findViewById(R.id.imageview_poster);
            TextView title = castedConvertView.findViewById(R.id.textview_title);
            TextView txtFecha = castedConvertView.findViewById(R.id.textview_year);
            TextView lugar = castedConvertView.findViewById(R.id.textview_lugar);

            // Reads through the outer adapter field, which holds this same adapter instance.
            HighlightedResult<Event> result = adapter.getItem(position);
            Glide.with(context)
                    .load(result.getResult().getImagenPerfil())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.placeholderimage))
                    .into(poster);

            // Title is the highlighted Nombre passed through highlightRenderer.
            title.setText(highlightRenderer.renderHighlights(result.getHighlight("Nombre").getHighlightedValue()));


            String fecha = "";

            // Only Tipo_Experiencia 1 shows a start date; any other value hides the date view and
            // sets the text for open-every-day.
            if(result.getResult().getTipoExperiencia() == 1){
                txtFecha.setVisibility(View.VISIBLE);
                // The start value is multiplied by 1000 as seconds to milliseconds; the 1000L
                // keeps the product in long arithmetic.
                fecha = getDate(result.getResult().getFechaInicio() * 1000L, "EEEE, dd MMM ' |' h:mm a");
                // The first character is upper-cased, since weekday names start in lower case in
                // some locales.
                fecha = fecha.substring(0, 1).toUpperCase() + fecha.substring(1);
            }
            else{
                txtFecha.setVisibility(View.GONE);
                fecha =  getString(R.string.abierto_todos_dias);
            }

            txtFecha.setText(fecha);
            lugar.setText(result.getResult().getDireccionMapa());

            return castedConvertView;
        }

        @Override
        public void addAll(Collection<? extends HighlightedResult<Event>> collection) {
            // Only delegates to ArrayAdapter.addAll.
            super.addAll(collection);
        }

        /**
         *
         * @param timestamp long timestamp
         * @param pattern String patron de la cadena de salida
         * @return String con la fecha
         */
        private String getDate(long timestamp, String pattern) {
            // The time is formatted in GMT with the configuration's locale, so the shown hour does
            // not follow the device time zone.
            timeZone = TimeZone.getTimeZone("GMT");
            // Crea un objeto calendario con esa zona horaria y con la fecha especificada
            calendar = Calendar.getInstance(timeZone);
            calendar.setTimeInMillis(timestamp);
            // Format the calendar date in the GMT time zone
            simpleDateFormat = new SimpleDateFormat(pattern, getResources().getConfiguration().locale);
            simpleDateFormat.setTimeZone(timeZone);

            /* Date in 'timeZone' timezone */
            return simpleDateFormat.format(calendar.getTime());
        }
    }

    //region onoptions menu
    /**
     * Back navigation support
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, so it shares the keyboard handling.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The soft keyboard is hidden before navigating up to this activity's parent.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        // super.onBackPressed() is not called; back always navigates to the declared parent
        // activity.
        NavUtils.navigateUpFromSameTask(this);
    }

    //endregion

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem may return null; a row opens the detail screen only when its hit holds an Event.
        HighlightedResult<Event> itemClicked = adapter.getItem(position);
        Event itemClickedEvento = itemClicked != null ? itemClicked.getResult() : null;
        if (itemClickedEvento != null) {
            Intent intent = new Intent(this, EventoActivity.class);
            // The Event is passed under a key taken from string resources.
            intent.putExtra(getString(R.string.evento_extra), itemClickedEvento);
            startActivity(intent);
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
        // The base context is replaced by the one LocaleHelper returns, so resources resolve
        // against it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
