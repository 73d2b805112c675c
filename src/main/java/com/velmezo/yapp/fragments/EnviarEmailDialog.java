/*
 * Collects a subject and a message and asks Eventos to email the participants of the event named
 * by its personalized URL. The host activity hands itself over in onAttach; onCreateView reads the
 * two models from the arguments and wires the close and send buttons. A send opens a blocking
 * progress dialog and passes this fragment as the callback. The answer arrives through
 * callbackEnviarEmail or OnErrorConecction, and both close this dialog and the progress dialog.
 */
package com.velmezo.yapp.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velmezo.yapp.AdministracionEventosActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.controllers.Eventos;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.EventoAdmin;
import com.velmezo.yapp.utils.EnviarEmailDialogInterface;
import com.velmezo.yapp.utils.OnErrorConnection;

/**
 * The fragment implements both callback interfaces so that it can pass itself to Eventos and
 * receive both the result and a connection failure.
 */
public class EnviarEmailDialog extends DialogFragment implements EnviarEmailDialogInterface, OnErrorConnection {

    private static final String TAG = "EnviarEmailDialog";
    /**
     * This is assigned in onAttach. A host that is not an AdministracionEventosActivity makes that
     * cast throw a ClassCastException.
     */
    private AdministracionEventosActivity context;
    private EventoAdmin eventoAdmin;
    private Eventos eventos;
    private Event evento;
    /**
     * This stays null until the first send. Each send creates a new progress dialog and replaces
     * this reference.
     */
    private ProgressDialog progress;

    public EnviarEmailDialog() {
    }

    /**
     * Both models go into the arguments as Serializable under the keys that onCreateView reads
     * back, so a fragment the system recreates gets them again.
     */
    public static EnviarEmailDialog newInstance(EventoAdmin eventoAdmin, Event evento) {
        EnviarEmailDialog fragment = new EnviarEmailDialog();
        Bundle args = new Bundle();
        args.putSerializable("eventoAdmin", eventoAdmin);
        args.putSerializable("evento", evento);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventos = new Eventos();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_enviar_email, container, false);
        Bundle arguments = getArguments();
        // Without arguments the view is still returned, but no listeners are set, so neither
        // button does anything.
        if (arguments != null) {
            eventoAdmin = (EventoAdmin) arguments.getSerializable("eventoAdmin");
            evento = (Event) arguments.getSerializable("evento");

            ImageButton btnCerrar = view.findViewById(R.id.tv_cerrar_dialog_influencers);

            btnCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            final TextInputEditText txtAsunto = view.findViewById(R.id.txt_asunto);
            final TextInputEditText txtMsg = view.findViewById(R.id.txt_msj);
            Button btnEnviar = view.findViewById(R.id.btn_enviar_email);

            btnEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // TextUtils.isEmpty only checks for null or zero length, so a subject made
                    // only of spaces passes this check.
                    if (!TextUtils.isEmpty(txtAsunto.getText().toString()) &&
                            !TextUtils.isEmpty(txtMsg.getText().toString())) {
                        displayDialogLoading();

                        // The texts are read again when the button is clicked, so the request
                        // sends what the fields hold at that moment.
                        eventos.enviarEmailParticipantes(EnviarEmailDialog.this, evento.getUrlPersonalizada(),
                                txtAsunto.getText().toString(), txtMsg.getText().toString());
                    } else {
                        Toast.makeText(context, R.string.msj_y_asunto, Toast.LENGTH_LONG).show();
                    }

                }
            });
        }
        return view;
    }

    private void displayDialogLoading() {
        // This uses the activity stored in onAttach, so the progress dialog belongs to the host's
        // window.
        progress = new ProgressDialog(context);
        progress.setTitle(R.string.loading);
        progress.setMessage(getString(R.string.espere_miestras_carga));
        // The progress dialog is not cancelable, so it stays open until callbackEnviarEmail or
        // OnErrorConecction closes it, or onDestroy does.
        progress.setCancelable(false);
        progress.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Its window belongs to the host activity, which may be going away with this dialog.
        if (progress != null) {
            progress.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (AdministracionEventosActivity) context;
    }

    /**
     * The answer may come after the screen was stopped or destroyed: the dismissal then allows
     * state loss, and onDestroy has already closed the progress dialog.
     */
    @Override
    public void OnErrorConecction() {
        dismissAllowingStateLoss();
        progress.dismiss();
    }

    @Override
    public void callbackEnviarEmail(Boolean enviado) {
        dismissAllowingStateLoss();
        progress.dismiss();
        // The Boolean is unboxed here, so Eventos must pass a non-null value. With true the
        // success toast shows, with false the error toast.
        if (enviado) {
            Toast.makeText(context, R.string.exito_email, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.error_email, Toast.LENGTH_LONG).show();
        }
    }
}
