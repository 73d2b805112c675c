/*
 * Dialog for an event administrator that reports, for each ticket type of the EventoAdmin passed
 * through newInstance, sold and scanned counts as boxes built in code. A background thread checks
 * that the event has ticket types and then posts cargarReporte to the UI thread. That method
 * temporarily appends a combined courtesy entry, lays the boxes out three per row with
 * ConstraintSet, writes totals into the two header labels and removes the courtesy entry again.
 * The host must be an AdministracionEventosActivity.
 */
package com.velmezo.yapp.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velmezo.yapp.AdministracionEventosActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.models.EventoAdmin;
import com.velmezo.yapp.models.TipoTiquete;
import com.velmezo.yapp.utils.DataAccess;
import com.velmezo.yapp.utils.provider.CurrencyFormat;

public class ReporteDialog extends DialogFragment {
    private static final String TAG = "ReporteDialog";
    private ConstraintLayout layout;
    private TextView tvVentas, tvEscaneados;
    private EventoAdmin eventoAdmin;
    private AdministracionEventosActivity context;
    /**
     * Records whether agregarCortesias appended the courtesy entry, so removerCortesias knows
     * whether the last element must be dropped.
     */
    private boolean corteciaAgregada;

    public ReporteDialog()
    {
    }
    /**
     * The event travels as a Serializable argument so the dialog can be rebuilt by the fragment
     * manager with the same data.
     */
    public static ReporteDialog newInstance(EventoAdmin eventoAdmin)
    {
        ReporteDialog reporteDialog = new ReporteDialog();
        Bundle args = new Bundle();
        args.putSerializable("eventoAdmin", eventoAdmin);
        reporteDialog.setArguments(args);
        return reporteDialog;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dialog_reporte, container,false);
        tvVentas = rootView.findViewById(R.id.tv_ventas);
        tvEscaneados = rootView.findViewById(R.id.tv_escaneo);

        Bundle bundle = this.getArguments();

        // Without arguments nothing is read and no report is built; only the inflated layout is
        // returned.
        if(bundle != null)
        {
            eventoAdmin = (EventoAdmin) bundle.getSerializable("eventoAdmin");
            layout = rootView.findViewById(R.id.dialog_reporte);
            
            // A free event relabels the sales header as registrations; cargarReporte keeps this
            // label by not overwriting it.
            if ( eventoAdmin.isGratis())
            {
                tvVentas.setText(R.string.inscripciones);
            }

            ImageButton cerrar = rootView.findViewById(R.id.tv_cerrar_dialog_influencers);
            cerrar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                    {
                    dismiss();    // Close the dialog
                }
            });

            // Runs after the layout field is found, because cargarReporte adds its views to it.
            desplegarPopUpReporte();
        }


        return rootView;

    }

    @Override
    public void onAttach(Context context) {
        // The host must be an AdministracionEventosActivity; its runOnUiThread is what moves the
        // report work back to the UI thread.
        this.context = (AdministracionEventosActivity) context;
        super.onAttach(context);
    }

    public void desplegarPopUpReporte()
    {

        new Thread(new Runnable() {
            @SuppressLint("ResourceType")
            public void run() {

                // With no ticket types no boxes are built and both headers keep their layout text.
                if (!eventoAdmin.getTipoTiquetes().isEmpty()) {


                    // cargarReporte creates and adds views, which must happen on the UI thread.
                    context.runOnUiThread(new Runnable()
                    {
                        @SuppressLint({"ResourceType", "SetTextI18n"})
                        @Override
                        public void run() {
                            cargarReporte();
                        }

                    });
                }

                Thread.currentThread().interrupt();

            }

        }).start();

    }

    public void agregarCortesias()
    {

        corteciaAgregada = false;

        // Sums courtesy tickets given and scanned across all types; for example, types with 3 and
        // 2 given yield 5.
        int cortesiasEntregadas = 0;
        int cortesiasEscaneadas = 0;

        for(TipoTiquete tiquete : eventoAdmin.getTipoTiquetes())
        {
            cortesiasEntregadas += tiquete.getTiquetesCortesiaVenidos();
            cortesiasEscaneadas += tiquete.getTiquetesCortesiaEscaneados();

        }

        // The courtesy entry is appended only when at least one courtesy ticket was given, with a
        // price of 0.0.
        if (cortesiasEntregadas > 0 )
        {
            eventoAdmin.getTipoTiquetes().add(new TipoTiquete(getResources().getString(R.string.cortesias),cortesiasEntregadas, cortesiasEscaneadas, 0.0, true));
            corteciaAgregada = true;
        }


    }

    public void cargarReporte()
    {

        ConstraintSet constraintSet = new ConstraintSet();
        // Appending first makes the courtesy entry part of cantidadTiquetes, so it gets its own
        // grey boxes at the end of the grid.
        agregarCortesias();

        int cantidadTiquetes = eventoAdmin.getTipoTiquetes().size();

        int tiquetesVendidos = 0;
        int tiquetesEscaneados = 0;
        // The header labels act as the anchors for the first row; afterwards these hold the ids of
        // the previous sales and scan boxes.
        int idVentasAnterior = R.id.tv_ventas;
        int idEscaneadoAnterior = R.id.tv_escaneo;

        for (int i = 0 ; i < cantidadTiquetes ; i ++)
        {
            TipoTiquete tipoTiquete = eventoAdmin.getTipoTiquetes().get(i);

            TextView tvVentas = new TextView(context);
            // Five views per type get ids in separate bands: with 4 types, sales boxes take 1–4,
            // prices 5–8, sales names 9–12, scan boxes 13–16 and scan names 17–20, so no two views
            // share an id.
            tvVentas.setId(i+1);
            tvVentas.setLayoutParams(new ConstraintLayout.LayoutParams(190, 120));
            tvVentas.setBackgroundResource(R.drawable.radius_border);
            tvVentas.setGravity(Gravity.CENTER);
            tvVentas.setTextSize(20);
            tvVentas.setTextColor(Color.BLACK);
            tvVentas.setTypeface(null, Typeface.BOLD);
            tvVentas.setText(String.valueOf(tipoTiquete.getTiquetesVendidos()));
            // The sales total leaves out courtesy tickets; a type with 10 sold, 2 of them
            // courtesy, adds 8.
            tiquetesVendidos = tiquetesVendidos + (tipoTiquete.getTiquetesVendidos() - tipoTiquete.getTiquetesCortesiaVenidos());







            TextView tVprecio = new TextView(context);
            tVprecio.setId(cantidadTiquetes + (i+1));
            tVprecio.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            tVprecio.setGravity(Gravity.CENTER);
            tVprecio.setTextSize(7);
            tVprecio.setTextColor(Color.parseColor("#FF4081"));
            // Shows the currency code followed by the rounded, formatted subtotal of money for
            // this type.
            tVprecio.setText(String.format("%s %s", eventoAdmin.getMoneda(), CurrencyFormat.convertirAFormatoDivisa(DataAccess.roundDouble(tipoTiquete.getDineroSubtotal()))));

            if (eventoAdmin.isGratis()) {
                tVprecio.setVisibility(View.GONE);
            }

            TextView tvNombreVentas = new TextView(context);
            tvNombreVentas.setId((cantidadTiquetes * 2)+ (i+1));
            tvNombreVentas.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            tvNombreVentas.setMaxWidth(180);
            tvNombreVentas.setGravity(Gravity.CENTER);
            tvNombreVentas.setTextSize(11);
            tvNombreVentas.setText(String.valueOf(tipoTiquete.getNombre()));

            TextView tvEscaneos = new TextView(context);
            tvEscaneos.setId((cantidadTiquetes * 3)+ (i+1));
            tvEscaneos.setLayoutParams(new ConstraintLayout.LayoutParams(190, 120));
            tvEscaneos.setBackgroundResource(R.drawable.radius_border);
            tvEscaneos.setGravity(Gravity.CENTER);
            tvEscaneos.setTextSize(20);
            tvEscaneos.setTextColor(Color.BLACK);
            tvEscaneos.setTypeface(null, Typeface.BOLD);
            tvEscaneos.setText(String.valueOf(tipoTiquete.getTiquetesEscaneados()));

            TextView tvNombreEscaneo = new TextView(context);
            tvNombreEscaneo.setId((cantidadTiquetes * 4)+ (i+1));
            tvNombreEscaneo.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            tvNombreEscaneo.setMaxWidth(180);
            tvNombreEscaneo.setGravity(Gravity.CENTER);
            tvNombreEscaneo.setTextSize(11);
            tvNombreEscaneo.setText(String.valueOf(tipoTiquete.getNombre()));

            tiquetesEscaneados = tiquetesEscaneados + tipoTiquete.getTiquetesEscaneados();

            // The courtesy entry shows no price and uses the grey background to stand apart from
            // paid types.
            if (tipoTiquete.isCortecia()) {
                tVprecio.setVisibility(View.GONE);
                tvVentas.setBackgroundResource(R.drawable.radius_border_grey_backgroud);
                tvEscaneos.setBackgroundResource(R.drawable.radius_border_grey_backgroud);
            }

            layout.addView(tvVentas);
            layout.addView(tVprecio);
            layout.addView(tvNombreVentas);
            layout.addView(tvEscaneos);
            layout.addView(tvNombreEscaneo);

            // The set is cloned after the new views are added, so it carries their ids and the
            // constraints already applied to earlier ones.
            constraintSet.clone(layout);

            // Indexes 0, 3, 6… start a row: they go below the previous box (the header for index
            // 0) and against the left edge.
            if ( i == 0 || (i % 3) == 0)
            {


                // The gap is 20 for the first row and 80 for later rows, through
                // marginCorrectoTvTiquete.
                constraintSet.connect(tvVentas.getId(), ConstraintSet.TOP, idVentasAnterior, ConstraintSet.BOTTOM, marginCorrectoTvTiquete(i));
                constraintSet.connect(tvVentas.getId(), ConstraintSet.LEFT, layout.getId(), ConstraintSet.LEFT, 20);

                constraintSet.connect(tvEscaneos.getId(), ConstraintSet.TOP, idEscaneadoAnterior, ConstraintSet.BOTTOM,marginCorrectoTvTiquete(i));
                constraintSet.connect(tvEscaneos.getId(), ConstraintSet.LEFT, layout.getId(), ConstraintSet.LEFT,20);
            }else if((i+1) % 3 == 0){

                // Indexes 2, 5, 8… end a row: aligned with the previous box's top, placed to its
                // right and pinned to the right edge.
                constraintSet.connect(tvVentas.getId(), ConstraintSet.TOP, idVentasAnterior, ConstraintSet.TOP);
                constraintSet.connect(tvVentas.getId(), ConstraintSet.LEFT, idVentasAnterior, ConstraintSet.RIGHT);
                constraintSet.connect(tvVentas.getId(), ConstraintSet.RIGHT, layout.getId(), ConstraintSet.RIGHT);

                constraintSet.connect(tvEscaneos.getId(), ConstraintSet.TOP, idEscaneadoAnterior, ConstraintSet.TOP);
                constraintSet.connect(tvEscaneos.getId(), ConstraintSet.LEFT, idEscaneadoAnterior, ConstraintSet.RIGHT);
                constraintSet.connect(tvEscaneos.getId(), ConstraintSet.RIGHT, layout.getId(), ConstraintSet.RIGHT);

                // Linking the previous box's right side to this one forms a horizontal chain
                // across the row.
                constraintSet.connect(idVentasAnterior, ConstraintSet.RIGHT, tvVentas.getId(), ConstraintSet.LEFT);
                constraintSet.connect(idEscaneadoAnterior, ConstraintSet.RIGHT, tvEscaneos.getId(), ConstraintSet.LEFT);


            }else{
                // Middle indexes 1, 4, 7… sit beside the previous box without touching the right
                // edge.
                constraintSet.connect(tvVentas.getId(), ConstraintSet.TOP, idVentasAnterior, ConstraintSet.TOP);
                constraintSet.connect(tvVentas.getId(), ConstraintSet.LEFT, idVentasAnterior, ConstraintSet.RIGHT);

                constraintSet.connect(tvEscaneos.getId(), ConstraintSet.TOP, idEscaneadoAnterior, ConstraintSet.TOP);
                constraintSet.connect(tvEscaneos.getId(), ConstraintSet.LEFT, idEscaneadoAnterior, ConstraintSet.RIGHT);
                constraintSet.connect(idVentasAnterior, ConstraintSet.RIGHT, tvVentas.getId(), ConstraintSet.LEFT);
                constraintSet.connect(idEscaneadoAnterior, ConstraintSet.RIGHT, tvEscaneos.getId(), ConstraintSet.LEFT);
            }



            // The last box is also pinned to the right edge so a short final row is closed, for
            // example the second box when there are only two types.
            if (i == (cantidadTiquetes - 1))
            {
                constraintSet.connect(tvVentas.getId(), ConstraintSet.RIGHT, layout.getId(), ConstraintSet.RIGHT);
                constraintSet.connect(tvEscaneos.getId(), ConstraintSet.RIGHT, layout.getId(), ConstraintSet.RIGHT);

            }

            // The price sits inside the bottom of its sales box, centred across it.
            constraintSet.connect(tVprecio.getId(), ConstraintSet.BOTTOM, tvVentas.getId(), ConstraintSet.BOTTOM,0);
            constraintSet.connect(tVprecio.getId(), ConstraintSet.LEFT, tvVentas.getId(), ConstraintSet.LEFT,0);
            constraintSet.connect(tVprecio.getId(), ConstraintSet.RIGHT, tvVentas.getId(), ConstraintSet.RIGHT,0);

            constraintSet.connect(tvNombreVentas.getId(), ConstraintSet.TOP, tvVentas.getId(), ConstraintSet.BOTTOM);
            constraintSet.connect(tvNombreVentas.getId(), ConstraintSet.LEFT, tvVentas.getId(), ConstraintSet.LEFT);
            constraintSet.connect(tvNombreVentas.getId(), ConstraintSet.RIGHT, tvVentas.getId(), ConstraintSet.RIGHT);

            constraintSet.connect(tvNombreEscaneo.getId(), ConstraintSet.TOP, tvEscaneos.getId(), ConstraintSet.BOTTOM);
            constraintSet.connect(tvNombreEscaneo.getId(), ConstraintSet.LEFT, tvEscaneos.getId(), ConstraintSet.LEFT);
            constraintSet.connect(tvNombreEscaneo.getId(), ConstraintSet.RIGHT, tvEscaneos.getId(), ConstraintSet.RIGHT);

            // Applying per iteration lets the next iteration's clone start from the constraints
            // laid so far.
            constraintSet.applyTo(layout);

            // Later boxes chain from this one; after the loop it holds the last sales box, the one
            // below which the scan header is placed.
            idVentasAnterior = tvVentas.getId();
            idEscaneadoAnterior = tvEscaneos.getId();

        }
        // Here tvVentas is the header field, not the box created in the loop. A free event keeps
        // its registrations header.
        if (!eventoAdmin.isGratis())
            tvVentas.setText(getString(R.string.ventas_cantidad, tiquetesVendidos));
        // The scan total includes courtesy scans, unlike the sales total.
        tvEscaneados.setText(getString(R.string.escaneo_cantidad, tiquetesEscaneados));
        // The appended courtesy entry is removed right after the totals are written, so the
        // event's list returns to its earlier size.
        removerCortesias();

        // Moves the scan header 100 below the last sales box, which places the whole scan grid
        // under the sales grid.
        constraintSet.connect(R.id.tv_escaneo,ConstraintSet.TOP, idVentasAnterior, ConstraintSet.BOTTOM,100);
        constraintSet.applyTo(layout);

    }

    public void removerCortesias()
    {

        // Assumes the courtesy entry is still the last element, so nothing may be appended to the
        // list between agregarCortesias and this call.
        if (corteciaAgregada){
            eventoAdmin.getTipoTiquetes().remove(eventoAdmin.getTipoTiquetes().size() - 1);
        }
    }

    /**
     * Indexes 0–2 give 20 and 3 or more give 80.
     */
    public int marginCorrectoTvTiquete(int indice){

        int margen = 20;
        if (indice >= 3){
            margen = 80;
        }
          return margen;
    }
}
