/*
 * Dialog in which an event admin sets, for each ticket type of an EventoAdmin, how many tickets
 * are available and the message shown to customers. The event arrives serialized in the arguments.
 * onCreateView wires the save and close buttons and calls desplegarPopUpPausarVentas, which builds
 * one row of views per ticket type on the UI thread. Saving first validates every row, writing
 * each count and message back into the event's ticket types and adding up the counts. It then
 * sends the types through DataAccess on a background thread. On success the host
 * AdministracionEventosActivity gets the total and the dialog closes. The host activity must be of
 * that type.
 */
package com.velmezo.yapp.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velmezo.yapp.AdministracionEventosActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.models.EventoAdmin;
import com.velmezo.yapp.models.TipoTiquete;
import com.velmezo.yapp.utils.DataAccess;

import java.util.ArrayList;

public class PausarVentasDialog extends DialogFragment {

    private static final String TAG = "PausarVentasDialog";
    /**
     * Host activity set in onAttach; the cast fails with a ClassCastException if the dialog is
     * attached to any other activity.
     */
    private AdministracionEventosActivity context;
    private DataAccess dataAccess;
    private TextView txtTitulo;
    /**
     * Recomputed by each validation and read by the success callback after the save.
     */
    private int sumEntradasDisponibles;
    /**
     * Filled by cargarPausarVenta in ticket type order, so index i matches
     * getTipoTiquetes().get(i); it stays null until then.
     */
    private ArrayList<EditText> lista_ed_entradasDisponibles;
    /**
     * Parallel to lista_ed_entradasDisponibles, with one message field per ticket type at the same
     * index.
     */
    private ArrayList<EditText> lista_ed_mensajeEntrada;
    private EventoAdmin eventoAdmin;
    /**
     * Container the per-type rows are added to and constrained inside.
     */
    private ConstraintLayout layout;

    /**
     * The event is stored with putSerializable, and onCreateView reads it back from the same
     * "eventoAdmin" key.
     */
    public static PausarVentasDialog newInstance(EventoAdmin eventoAdmin) {
        PausarVentasDialog fragment = new PausarVentasDialog();
        Bundle extras = new Bundle();
        extras.putSerializable("eventoAdmin", eventoAdmin);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_pausar_venta, container, false);
        final Bundle arguments = getArguments();

        if (arguments != null) {

            // Validation writes counts and messages straight into this object's ticket types.
            eventoAdmin = (EventoAdmin) arguments.getSerializable("eventoAdmin");
            dataAccess = new DataAccess();
            txtTitulo = view.findViewById(R.id.tv_titulo_dialog_pausar_venta);
            layout = view.findViewById(R.id.dialog_pausar_venta);
            Button btnGuardar = view.findViewById(R.id.bt_guardar_pausar_venta);
            btnGuardar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guardar_pausar_venta(getResources().getString(R.string.guardado));
                }
            });
            ImageButton btnCerrar = view.findViewById(R.id.tv_cerrar_dialog_influencers);
            btnCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Row building is started only when arguments exist; without them the dialog shows its
            // bare layout and saving returns early.
            desplegarPopUpPausarVentas();
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        // The field is set before super.onAttach, so it is ready for any later callback.
        this.context = (AdministracionEventosActivity) context;
        super.onAttach(context);
    }

    private void guardar_pausar_venta(String mensaje) {

        // Until cargarPausarVenta has built the rows (never, with no ticket types) there is
        // nothing to save.
        if (lista_ed_entradasDisponibles == null)
            return;
        if (validarFomratoCorrectoEntradasDisponibles()) {
            // The activity gets the sum once the save has succeeded.
            setTiquetesDisponiblesMensjaesTipoTiquete();
        }
        else {
            Toast.makeText(context, R.string.solo_numeros, Toast.LENGTH_SHORT).show();
        }
    }

    public void hayTiquetesDisponibles(int sumEntradasDisponibles) {
        String tipo = getString(R.string.venta);
        if(eventoAdmin.isGratis())
            tipo = getString(R.string.inscripcion);
    }

    /**
     * Walks the rows in order and stops at the first bad one, after showing its toast. Rows before
     * that one have already been written into the ticket types. Example: counts "10" and "5" with
     * messages "Agotado" and "Pronto" give sum 15 and true. Count "10" with message "Agotado",
     * then "abc", writes the first row and returns false.
     */
    public boolean validarFomratoCorrectoEntradasDisponibles() {
        sumEntradasDisponibles = 0;
        EditText ed_cantidad_aux;
        int cantidad_aux;
        for (int i = 0; i < lista_ed_entradasDisponibles.size(); i++) {
            ed_cantidad_aux = lista_ed_entradasDisponibles.get(i);
            String mensaje = lista_ed_mensajeEntrada.get(i).getText().toString().trim();
            // Counts of at most five digits (see the length filter) stay at or below 99999, so
            // parseInt can't overflow.
            if (esNumero(ed_cantidad_aux.getText().toString())) {
                cantidad_aux = Integer.parseInt(ed_cantidad_aux.getText().toString().trim());
                sumEntradasDisponibles += cantidad_aux;
                eventoAdmin.getTipoTiquetes().get(i).setTiquetesDisponibles(cantidad_aux);
                // Every row needs a message, even when its count is positive.
                if (!mensaje.isEmpty())
                    eventoAdmin.getTipoTiquetes().get(i).setMensaje(mensaje);
                else {
                    Toast.makeText(context, R.string.el_msj_no_puede_vacio, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            else {
                Toast.makeText(context, R.string.solo_numeros, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * The save is a network or storage call, so it runs off the main thread.
     */
    public void setTiquetesDisponiblesMensjaesTipoTiquete() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The save runs off the main thread, and the toast and dismiss go back through
                // runOnUiThread. Both happen only on success; on failure the dialog stays open
                // with an error message.
                if (dataAccess.setTiquetesDisponibles((int)eventoAdmin.getIdEvento(), eventoAdmin.getTipoTiquetes()))
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            context.hayTiquetesDisponibles(sumEntradasDisponibles);
                            Toast.makeText(context, R.string.guardado, Toast.LENGTH_SHORT).show();
                            dismissAllowingStateLoss();
                        }
                    });
                else
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.errorSaving, Toast.LENGTH_SHORT).show();
                        }
                    });
                Thread.currentThread().interrupt();
            }
        });
        thread.start();
    }

    /**
     * The empty check is needed because TextUtils.isDigitsOnly returns true for an empty string.
     * Signs, spaces and decimal points are rejected, so "-3" and "2.5" both fail.
     */
    public boolean esNumero(String number) {

        return !number.isEmpty() && TextUtils.isDigitsOnly(number);
    }

    /**
     * Only the emptiness check runs on the new thread; building the rows is posted to the UI
     * thread, since views can only be touched there. With no ticket types no rows are built, so
     * the lists stay null.
     */
    public void desplegarPopUpPausarVentas() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (eventoAdmin.getTipoTiquetes().isEmpty() == false) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cargarPausarVenta();
                        }
                    });
                }

                Thread.currentThread().interrupt();
            }
        });
        thread.start();
    }

    /**
     * Adds six views per ticket type and chains the rows vertically. View ids are 1 to n for
     * names, n+1 to 2n for counts, 2n+1 to 3n for "available" captions, 3n+1 to 4n for messages,
     * 4n+1 to 5n for captions and 5n+1 to 6n for lines. For n = 3, row 2 gets ids 2, 5, 8, 11, 14
     * and 17. ConstraintSet links views by id, so these ids must not clash with other children of
     * the layout.
     */
    public void cargarPausarVenta() {

        ConstraintSet constraintSet = new ConstraintSet();
        int sizeofArray = eventoAdmin.getTipoTiquetes().size();

        lista_ed_entradasDisponibles = new ArrayList<>();
        lista_ed_mensajeEntrada = new ArrayList<>();
        // The first row is placed under this view from the layout, and each later row under the
        // previous row's divider.
        int idReferencia = R.id.view_pausar_venta;

        for (int i = 1; i <= sizeofArray; i++) {

            TipoTiquete tipoTiquete = eventoAdmin.getTipoTiquetes().get(i - 1);
            //Nombre de la entrada
            TextView tv_entrada = new TextView(context);
            tv_entrada.setId(i);
            tv_entrada.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            tv_entrada.setTextColor(Color.DKGRAY);
            tv_entrada.setTextSize(20);
            tv_entrada.setGravity(Gravity.CENTER);
            tv_entrada.setText(tipoTiquete.getNombre());

            //Numeros de entradas disponibles
            EditText ed_entradasDisponibles = new EditText(context);
            ed_entradasDisponibles.setId(sizeofArray + i);
            // Width and height here are plain pixel values, not dp.
            ed_entradasDisponibles.setLayoutParams(new ConstraintLayout.LayoutParams(120, 120));
            ed_entradasDisponibles.setBackgroundResource(R.drawable.radius_border);
            ed_entradasDisponibles.setText(String.valueOf(tipoTiquete.getTiquetesDisponibles()));
            ed_entradasDisponibles.setGravity(Gravity.CENTER);
            ed_entradasDisponibles.setTextSize(20);
            ed_entradasDisponibles.setTextColor(Color.BLACK);
            ed_entradasDisponibles.setTypeface(null, Typeface.BOLD);
            ed_entradasDisponibles.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Puts the cursor after the prefilled count.
            ed_entradasDisponibles.setSelection(ed_entradasDisponibles.getText().length());
            // Caps the count at five characters, which keeps parseInt within int range.
            ed_entradasDisponibles.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});

            //Almacenar la lista de numeros de entradas disponibles
            lista_ed_entradasDisponibles.add(ed_entradasDisponibles);

            //Texto de disponible
            TextView tv_disponible = new TextView(context);
            tv_disponible.setId((sizeofArray * 2) + i);
            tv_disponible.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            tv_disponible.setTextColor(Color.parseColor("#cfcfcf"));
            tv_disponible.setTextSize(12);
            tv_disponible.setText(R.string.disponibles);

            //Para el msj con las entradas no se pueden vender
            EditText ed_mensajeEntrada = new EditText(context);
            ed_mensajeEntrada.setId((sizeofArray * 3) + i);
            ed_mensajeEntrada.setLayoutParams(new ConstraintLayout.LayoutParams(440, 60));
            ed_mensajeEntrada.setTextSize(16);
            ed_mensajeEntrada.setGravity(Gravity.CENTER);
            ed_mensajeEntrada.setTextColor(Color.BLACK);
            ed_mensajeEntrada.setBackgroundResource(R.drawable.black_border);
            ed_mensajeEntrada.setText(tipoTiquete.getMensaje());
            ed_mensajeEntrada.setPadding(0,5,0,0);

            //Almacenar la lista de msj lista de entradas disponibles
            lista_ed_mensajeEntrada.add(ed_mensajeEntrada);

            //Msj para los clientes
            TextView tv_mensajeEntrada = new TextView(context);
            tv_mensajeEntrada.setId((sizeofArray * 4) + i);
            tv_mensajeEntrada.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            tv_mensajeEntrada.setTextColor(Color.parseColor("#cfcfcf"));
            tv_mensajeEntrada.setTextSize(12);
            tv_mensajeEntrada.setText(R.string.msj_para_clientes);

            View view_line = new View(context);
            view_line.setId((sizeofArray * 5) + i);
            view_line.setBackgroundColor(Color.parseColor("#D3D3D3"));
            view_line.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 2));

            layout.addView(tv_entrada);
            layout.addView(ed_entradasDisponibles);
            layout.addView(tv_disponible);
            layout.addView(ed_mensajeEntrada);
            layout.addView(tv_mensajeEntrada);
            layout.addView(view_line);

            // The set is cloned inside the loop because clone copies the layout's current
            // children, including the views just added. Cloning once before the loop would leave
            // them out.
            constraintSet.clone(layout);
            constraintSet.connect(tv_entrada.getId(), ConstraintSet.TOP, idReferencia, ConstraintSet.BOTTOM, 16);
            constraintSet.connect(tv_entrada.getId(), ConstraintSet.LEFT, layout.getId(), ConstraintSet.LEFT);
            constraintSet.connect(tv_entrada.getId(), ConstraintSet.RIGHT, layout.getId(), ConstraintSet.RIGHT);

            constraintSet.connect(ed_entradasDisponibles.getId(), ConstraintSet.TOP, tv_entrada.getId(), ConstraintSet.BOTTOM, 20);
            constraintSet.connect(ed_entradasDisponibles.getId(), ConstraintSet.LEFT, layout.getId(), ConstraintSet.LEFT);
            // The count field's right and the message field's left point at each other, forming a
            // horizontal chain that shares the row's width.
            constraintSet.connect(ed_entradasDisponibles.getId(), ConstraintSet.RIGHT, ed_mensajeEntrada.getId(), ConstraintSet.LEFT);

            constraintSet.connect(tv_disponible.getId(), ConstraintSet.TOP, ed_entradasDisponibles.getId(), ConstraintSet.BOTTOM);
            constraintSet.connect(tv_disponible.getId(), ConstraintSet.LEFT, ed_entradasDisponibles.getId(), ConstraintSet.LEFT);
            constraintSet.connect(tv_disponible.getId(), ConstraintSet.RIGHT, ed_entradasDisponibles.getId(), ConstraintSet.RIGHT);

            // Tying the top and bottom of the message to the count field centres it vertically on
            // that field.
            constraintSet.connect(ed_mensajeEntrada.getId(), ConstraintSet.TOP, ed_entradasDisponibles.getId(), ConstraintSet.TOP);
            constraintSet.connect(ed_mensajeEntrada.getId(), ConstraintSet.BOTTOM, ed_entradasDisponibles.getId(), ConstraintSet.BOTTOM);
            constraintSet.connect(ed_mensajeEntrada.getId(), ConstraintSet.LEFT, ed_entradasDisponibles.getId(), ConstraintSet.RIGHT);
            constraintSet.connect(ed_mensajeEntrada.getId(), ConstraintSet.RIGHT, layout.getId(), ConstraintSet.RIGHT);

            constraintSet.connect(tv_mensajeEntrada.getId(), ConstraintSet.TOP, ed_mensajeEntrada.getId(), ConstraintSet.BOTTOM);
            constraintSet.connect(tv_mensajeEntrada.getId(), ConstraintSet.LEFT, ed_mensajeEntrada.getId(), ConstraintSet.LEFT);
            constraintSet.connect(tv_mensajeEntrada.getId(), ConstraintSet.RIGHT, ed_mensajeEntrada.getId(), ConstraintSet.RIGHT);

            // The divider sits 40 pixels under the "available" caption; these margins are also in
            // pixels.
            constraintSet.connect(view_line.getId(), ConstraintSet.TOP, tv_disponible.getId(), ConstraintSet.BOTTOM, 40);
            constraintSet.connect(view_line.getId(), ConstraintSet.LEFT, layout.getId(), ConstraintSet.LEFT);
            constraintSet.connect(view_line.getId(), ConstraintSet.RIGHT, layout.getId(), ConstraintSet.RIGHT);

            constraintSet.applyTo(layout);

            // The next row is anchored to this divider.
            idReferencia = view_line.getId();
        }
        // Applies the last cloned set once more after the loop.
        constraintSet.applyTo(layout);
    }
}
