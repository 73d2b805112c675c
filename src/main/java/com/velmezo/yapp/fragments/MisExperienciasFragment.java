/*
 * Lists the user's current or past events in a three-column grid, chosen by tipo. When online,
 * Eventos fetches from the API and calls cargarEventosUsuario. That method parses the "value"
 * array into Event objects, shows them and stores each one through an ORMLite DAO. When offline,
 * cargarEventosOffline reads the stored events filtered on "finalizado". A pull-to-refresh clears
 * the list and loads again by the same route. The database helper is obtained lazily and released
 * in onDetach.
 */
package com.velmezo.yapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.velmezo.yapp.R;
import com.velmezo.yapp.controllers.Eventos;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.EventoJsonParser;
import com.velmezo.yapp.utils.DataBaseHelper;
import com.velmezo.yapp.utils.MisExperienciasCallback;
import com.velmezo.yapp.utils.adapters.MisEventosAdapter;
import com.velmezo.yapp.utils.provider.ApiConnection;
import com.velmezo.yapp.utils.provider.SwipeLayout;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MisExperienciasFragment extends Fragment implements MisExperienciasCallback, SwipeRefreshLayout.OnRefreshListener {
    public static final String MIS_EXPERIENCIAS = "MisExperiencias";
    /**
     * Only EVENTO_ACTUAL is tested. Any other tipo, including 0, is treated as past.
     */
    public static final int EVENTO_ACTUAL = 1;
    public static final int EVENTO_PASADO = 2;
    public static final String TIPO = "tipo";
    private static final String TAG = "MisExperienciasFragment";
    private RecyclerView rvExperienciasList;
    private Context context;
    private int tipo;
    private EventoJsonParser eventoJsonParser;
    private SwipeLayout swipeLayout;
    private Eventos eventos;
    private ArrayList<Event> listaEventos;
    private TextView txtNoDatos;
    /**
     * This stays null if getEventsDAO throws. cargarEventosUsuario then skips storing the events.
     */
    Dao<Event, Integer> eventDao;
    private DataBaseHelper databaseHelper;

    public MisExperienciasFragment() {
    }

    public static MisExperienciasFragment newInstance(int tipo) {
        MisExperienciasFragment fragment = new MisExperienciasFragment();
        Bundle args = new Bundle();
        args.putInt(TIPO, tipo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventos = new Eventos();
        eventoJsonParser = new EventoJsonParser();
        listaEventos = new ArrayList<>();
        try {
            eventDao = getHelper().getEventsDAO();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Bundle extras = getArguments();
        if (extras != null) {
            // Without arguments, tipo stays 0 and the fragment shows past events.
            tipo = extras.getInt(TIPO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mis_experiencias, container, false);
        // The adapter shares listaEventos. Every load changes that list in place and then notifies
        // the adapter.
        MisEventosAdapter misEventosAdapter = new MisEventosAdapter(getActivity(), listaEventos, tipo);
        rvExperienciasList = view.findViewById(R.id.experiencias_list);
        rvExperienciasList.setHasFixedSize(true);
        // The context comes from onAttach, which runs before onCreateView.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        rvExperienciasList.setLayoutManager(gridLayoutManager);
        rvExperienciasList.setAdapter(misEventosAdapter);
        swipeLayout = view.findViewById(R.id.profile_swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        // The spinner stays on until cargarEventosUsuario or cargarEventosOffline turns it off.
        swipeLayout.setRefreshing(true);
        txtNoDatos = view.findViewById(R.id.txt_no_datos);
        if (ApiConnection.isOnline(getActivity())) {
            if (tipo == EVENTO_ACTUAL) {
                eventos.getEventosConVisitas(this);
            } else {
                eventos.getEventosPasados(this);
            }

        } else {
            cargarEventosOffline();
        }

        return view;
    }

    @Override
    public void cargarEventosUsuario(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                JSONArray arregloEventos = jsonObject.getJSONArray("value");
                if (arregloEventos.length() > 0) {
                    listaEventos.clear();
                    for (int i = 0; i < arregloEventos.length(); i++) {
                        JSONObject eventoJson = arregloEventos.getJSONObject(i);
                        Event evento = eventoJsonParser.parse(eventoJson);
                        listaEventos.add(evento);

                        // Each event is stored only while the helper is open. createOrUpdate
                        // inserts the row or updates it by its id, so repeated loads do not
                        // duplicate rows.
                        if (eventDao != null && getHelper() != null && getHelper().isOpen()) {
                            eventDao.createOrUpdate(evento);
                        }
                    }
                    rvExperienciasList.setVisibility(View.VISIBLE);
                    txtNoDatos.setVisibility(View.GONE);
                } else {
                    rvExperienciasList.setVisibility(View.GONE);
                    txtNoDatos.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // After an error partway through, the events parsed so far stay in the list. The
                // adapter notification and the end of refreshing below still run.
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            rvExperienciasList.setVisibility(View.GONE);
            txtNoDatos.setVisibility(View.VISIBLE);
        }
        // The notification and the end of refreshing run on every path out of the try, including
        // after a caught exception.
        rvExperienciasList.getAdapter().notifyDataSetChanged();
        swipeLayout.setRefreshing(false);
    }

    private void cargarEventosOffline() {
        // The spinner is stopped before the query, so it also ends if the query fails.
        swipeLayout.setRefreshing(false);
        try {
            QueryBuilder<Event, Integer> queryBuilder = eventDao.queryBuilder();
            // Past events are those with finalizado true. For example, with EVENTO_PASADO the
            // query is eq("finalizado", true), and with EVENTO_ACTUAL it is eq("finalizado",
            // false).
            ArrayList<Event> eventos = (ArrayList<Event>) eventDao.query(queryBuilder.where()
                    .eq("finalizado", tipo != EVENTO_ACTUAL).prepare());
            if (!eventos.isEmpty()) {
                listaEventos.clear();
                listaEventos.addAll(eventos);
                rvExperienciasList.setVisibility(View.VISIBLE);
                txtNoDatos.setVisibility(View.GONE);
            } else {
                rvExperienciasList.setVisibility(View.GONE);
                txtNoDatos.setVisibility(View.VISIBLE);
            }
            rvExperienciasList.getAdapter().notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private DataBaseHelper getHelper() {
        if (databaseHelper == null) {
            // OpenHelperManager counts getHelper calls, and each must be matched by releaseHelper.
            // Caching the helper here keeps this fragment at one acquisition until onDetach.
            databaseHelper = OpenHelperManager.getHelper(getContext(), DataBaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    public void onRefresh() {
        // The list is emptied and redrawn before the reload, so the grid stays empty while the new
        // data loads.
        listaEventos.clear();
        rvExperienciasList.getAdapter().notifyDataSetChanged();
        if (ApiConnection.isOnline(getActivity())) {
            if (tipo == EVENTO_ACTUAL) {
                eventos.getEventosConVisitas(this);
            } else {
                eventos.getEventosPasados(this);
            }
        } else {
            cargarEventosOffline();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the current-events task is cancelled here.
        if(eventos.getEventosConVisitasTask()!= null){
            eventos.getEventosConVisitasTask().cancel(true);
        }
        if (databaseHelper != null) {
            // The field is reset to null after the release, so a later getHelper acquires a new
            // helper instead of using the released one.
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }
}
