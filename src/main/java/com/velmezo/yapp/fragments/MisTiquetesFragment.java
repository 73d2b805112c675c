/*
 * Shows the signed-in user's tickets in a list built from a JSON array cached in shared
 * preferences, with pull-to-refresh. onCreateView reads the cached string and, when one exists,
 * fillTickets parses it into Ticket objects, sorts them and either binds a TicketAdapter or shows
 * a "no data" message. While firstTime is true, each view creation also starts a refresh, which
 * after a three-second delay hands this fragment to Profile.refreshTickets. setTicketsJsonString
 * lets other code swap the JSON that fillTickets reads. On detach, any ticket or profile load task
 * held by the Profile singleton is cancelled.
 */
package com.velmezo.yapp.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velmezo.yapp.R;
import com.velmezo.yapp.controllers.Profile;
import com.velmezo.yapp.models.Ticket;
import com.velmezo.yapp.utils.adapters.TicketAdapter;
import com.velmezo.yapp.utils.provider.ApiConnection;
import com.velmezo.yapp.utils.provider.SwipeLayout;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment que se muestra en el perfil del usuario donde se administran sus tiquetes
 */
public class MisTiquetesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = "MisTiquetesFragment";

    private RecyclerView ticketList;
    private TextView txtNoDatos;
    private TicketAdapter ticketAdapter;
    private SwipeLayout swipeLayout;

    /**
     * Replaced as a whole by each fillTickets run that gets a valid array, never added to in
     * place.
     */
    private List<Ticket> tickets = new ArrayList<>();
    /**
     * JSON array text that fillTickets parses; set from preferences in onCreateView or through
     * setTicketsJsonString, and null when nothing is stored.
     */
    private String ticketsJsonString;

    //For analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    //For storage
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;

    /**
     * While true, every onCreateView starts a refresh; only setFirstTime changes it.
     */
    private boolean firstTime = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Preferences come from the application context held by AndroidPlatformModule, not from
        // the activity. The file name must match wherever the tickets JSON is stored.
        sharedPreferences = AndroidPlatformModule.getApplicationContext().getSharedPreferences("YappPref", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mis_tiquetes, container, false);

        swipeLayout = view.findViewById(R.id.profile_swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

        txtNoDatos = view.findViewById(R.id.txt_no_datos);

        // The key comes from a string resource, so it must match the key used wherever the JSON is
        // written; null means no cached tickets, and the list stays empty until a refresh.
        ticketsJsonString = sharedPreferences.getString(getString(R.string.ticketsJson), null);

        ticketList = view.findViewById(R.id.ticket_list);
        ticketList.setLayoutManager(new LinearLayoutManager(getContext()));
        ticketList.setHasFixedSize(true);
        ticketList.setNestedScrollingEnabled(false);

        if(ticketsJsonString!= null)
            fillTickets();

        if(firstTime) {
            // The spinner must be marked refreshing before onRefresh, because the delayed runnable
            // only acts while isRefreshing() is still true.
            swipeLayout.setRefreshing(true);
            onRefresh();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Each task is checked for null first, since Profile may not have started it.
        if(Profile.getInstance().getLoadTicketsTask() != null)
            Profile.getInstance().getLoadTicketsTask().cancel(true);
        if(Profile.getInstance().getLoadMeTask() != null)
            Profile.getInstance().getLoadMeTask().cancel(true);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    /**
     * Needs the views from onCreateView, because it writes to txtNoDatos and ticketList. Objects
     * that come back null are skipped, so a ticket array of five with one unreadable entry yields
     * four tickets. When the whole string can't be turned into an array, a toast is shown and the
     * previous list and views stay as they were.
     */
    public void fillTickets() {

        List<Ticket> tiquetes = new ArrayList<>();

        JSONArray ticketArray = ApiConnection.getJsonArrayResponse(ticketsJsonString);

        if(ticketArray != null){
            for (int i = 0; i < ticketArray.length(); i++){

                JSONObject ticketGotten = ApiConnection.getJsonObjectFromArray(i, ticketArray);

                if(ticketGotten != null){

                    // Both dates are read as strings and converted with Ticket.getDate before
                    // building the ticket.
                    Date scanDate = Ticket.getDate(ApiConnection.getString("Fecha_Escaneo", ticketGotten));
                    Date eventDate = Ticket.getDate(ApiConnection.getString("Fecha_Evento", ticketGotten));

                    Ticket ticket = new Ticket(ApiConnection.getInt("Id_Evento", ticketGotten),
                            ApiConnection.getInt("Id_Compra", ticketGotten),
                            ApiConnection.getInt("Id_Entrada", ticketGotten),
                            ApiConnection.getBoolean("Canjeada", ticketGotten),
                            scanDate,
                            ApiConnection.getString("Nombre_Evento", ticketGotten),
                            eventDate,
                            ApiConnection.getString("URL_Factura", ticketGotten),
                            ApiConnection.getString("Boleto", ticketGotten),
                            ApiConnection.getString("Codigo_Encriptado", ticketGotten),
                            ApiConnection.getString("Nombre_Modulo", ticketGotten)
                    );

                    tiquetes.add(ticket);
                }
            }

            // reverseOrder relies on Ticket's own compareTo, so tickets appear from greatest to
            // least by that ordering.
            Collections.sort(tiquetes, Collections.<Ticket>reverseOrder());

            tickets = tiquetes;

            // An empty but valid array shows the message and hides the list; the old adapter is
            // left in place, only hidden.
            if(tickets.isEmpty()){
                txtNoDatos.setVisibility(View.VISIBLE);
                ticketList.setVisibility(View.GONE);
            }else{
                // A new adapter is built on every fill instead of updating the old one.
                ticketAdapter = new TicketAdapter(getActivity(), tickets);
                ticketList.setAdapter(ticketAdapter);
                txtNoDatos.setVisibility(View.GONE);
                ticketList.setVisibility(View.VISIBLE);
            }
        }else{
            Toast.makeText(getActivity(), R.string.errorLoadingTickets, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isFirstTime() {
        return firstTime;
    }

    public void setFirstTime(boolean firstTime) {
        this.firstTime = firstTime;
    }

    /**
     * Only stores the string; nothing is redrawn until fillTickets is called.
     */
    public void setTicketsJsonString(String ticketsJsonString) {
        this.ticketsJsonString = ticketsJsonString;
    }

    @Override
    public void onRefresh() {
        // The Handler is created on the calling thread and runs the check 3000 ms later. If the
        // user cancelled the pull in the meantime, nothing happens. Otherwise refreshTickets is
        // called and the spinner is stopped at once, without waiting for the new data.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (swipeLayout.isRefreshing()) {
                    Profile.getInstance().refreshTickets(MisTiquetesFragment.this);
                    swipeLayout.setRefreshing(false);
                }
            }
        }, 3000);
    }

    @Override
    public void onResume() {
        // Reports the screen to analytics as "Profile" on every resume.
        super.onResume();
        // Set current screen name.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Profile", null);
    }
}
