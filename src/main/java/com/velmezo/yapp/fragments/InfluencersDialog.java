/*
 * Shows the influencers of an administered event in a dialog. onCreateView binds a RecyclerView to
 * a list the dialog owns and starts getInfluencersPorEvento. That method runs on a new thread and
 * fetches the influencers through DataAccess only when the event holds none yet. It then posts to
 * the UI thread to fill the list or, if there are none, close the dialog with a toast. onAttach
 * must have stored the activity before this, because the posting goes through it.
 */
package com.velmezo.yapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velmezo.yapp.AdministracionEventosActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.models.EventoAdmin;
import com.velmezo.yapp.models.Influencer;
import com.velmezo.yapp.utils.DataAccess;
import com.velmezo.yapp.utils.adapters.InfluencerAdapter;

import java.util.ArrayList;

public class InfluencersDialog extends DialogFragment {

    private static final String TAG = "InfluencersDialog";
    private AdministracionEventosActivity context;
    private EventoAdmin eventoAdmin;
    private DataAccess dataAccess;
    /**
     * This list backs the InfluencerAdapter, and a new one is created for each view. Views read it
     * only on the UI thread.
     */
    private ArrayList<Influencer> influencers;
    private TextView txtNoDatos;
    private RecyclerView rvInfluencers;


    public InfluencersDialog() {
    }

    public static InfluencersDialog newInstance(EventoAdmin eventoAdmin) {
        InfluencersDialog fragment = new InfluencersDialog();
        Bundle args = new Bundle();
        args.putSerializable("eventoAdmin", eventoAdmin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataAccess = new DataAccess();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_influencers, container, false);
        // The adapter shares this list. The UI thread adds to it and then notifies the adapter.
        influencers = new ArrayList<>();
        Bundle arguments = getArguments();
        if (arguments != null) {
            eventoAdmin = (EventoAdmin) arguments.getSerializable("eventoAdmin");
            rvInfluencers = view.findViewById(R.id.rv_influencers);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            rvInfluencers.setLayoutManager(linearLayoutManager);
            rvInfluencers.setAdapter(new InfluencerAdapter(influencers));
            txtNoDatos = view.findViewById(R.id.txt_no_datos);
            ImageButton btnCerrar = view.findViewById(R.id.tv_cerrar_dialog_influencers);

            btnCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The load starts only when arguments exist, after the RecyclerView and the no-data
            // text have been assigned, because the UI-thread part uses both.
            getInfluencersPorEvento();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (AdministracionEventosActivity) context;
    }

    public void getInfluencersPorEvento(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The variable is final so the UI-thread Runnable can read the result computed on
                // the background thread.
                final boolean sinInfluencers;
                // The fetch runs only when the event has no list. The result is stored on the
                // event, so a later call on the same object reuses it without fetching again.
                if (eventoAdmin.getInfluencers() == null) {
                    eventoAdmin.setInfluencers(dataAccess.getInfluencersEvento(eventoAdmin.getIdEvento()));
                }

                if (!eventoAdmin.getInfluencers().isEmpty()) {
                    sinInfluencers = false;
                } else {
                    sinInfluencers = true;
                }

                // Views may only be changed on the UI thread, so the result is posted through the
                // activity's runOnUiThread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sinInfluencers) {
                            // When there are no influencers, the dialog closes with a toast (also
                            // when the screen has been stopped meanwhile). The visibility changes
                            // below still run afterwards.
                            dismissAllowingStateLoss();
                            Toast.makeText(context, R.string.no_influencers, Toast.LENGTH_SHORT).show();
                            txtNoDatos.setVisibility(View.VISIBLE);
                            rvInfluencers.setVisibility(View.GONE);
                        }else {
                            // The influencers are added to whatever the list already holds, so a
                            // second call on the same view adds them again.
                            influencers.addAll(eventoAdmin.getInfluencers());
                            rvInfluencers.setVisibility(View.VISIBLE);
                            txtNoDatos.setVisibility(View.GONE);
                        }
                        // The adapter is notified in both branches, so it also redraws after an
                        // empty result.
                        rvInfluencers.getAdapter().notifyDataSetChanged();
                    }
                });

                Thread.currentThread().interrupt();
            }
        };
        // A plain thread is started on each call. It is not tied to the dialog's lifecycle and
        // runs on even if the dialog closes.
        Thread thread = new Thread(runnable);
        thread.start();
    }

}
