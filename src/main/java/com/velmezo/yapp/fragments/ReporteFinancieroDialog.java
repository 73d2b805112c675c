/*
 * Dialog for an event administrator that shows the money side of an EventoAdmin: a row per ticket
 * type in a RecyclerView, totals of tickets and money, a commission of 10% and the amount left
 * after it. The rows and totals are computed on a background thread, then posted to the UI thread,
 * where they fill the adapter's list and the labels. A button that opens a web page in
 * WebViewPlusActivity is shown only when the remaining amount reaches the limit for USD or CRC, or
 * the currency is another one.
 */
package com.velmezo.yapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velmezo.yapp.AdministracionEventosActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.WebViewPlusActivity;
import com.velmezo.yapp.models.EventoAdmin;
import com.velmezo.yapp.models.FinanzasItem;
import com.velmezo.yapp.models.TipoTiquete;
import com.velmezo.yapp.utils.DataAccess;
import com.velmezo.yapp.utils.adapters.FinanzasAdapter;
import com.velmezo.yapp.utils.provider.CurrencyFormat;

import java.util.ArrayList;

public class ReporteFinancieroDialog extends DialogFragment {
    private static final String TAG = "ReporteFinancieroDialog";
    private EventoAdmin eventoAdmin;
    /**
     * Shared with the FinanzasAdapter; it is filled only on the UI thread, followed by
     * notifyDataSetChanged.
     */
    private ArrayList<FinanzasItem> lista;
    private RecyclerView rvFinanzas;
    private TextView subtotalNumeroEntradas, subtotalDineroTipoEntrada, dineroComision, dineroRecibiras;
    private Button btnAdelanto;
    private AdministracionEventosActivity context;

    public ReporteFinancieroDialog() {
    }

    public static ReporteFinancieroDialog newInstance(EventoAdmin eventoAdmin) {
        ReporteFinancieroDialog dialogFinanzas = new ReporteFinancieroDialog();
        Bundle args = new Bundle();
        args.putSerializable("eventoAdmin", eventoAdmin);
        dialogFinanzas.setArguments(args);
        return dialogFinanzas;
    }

    @Override
    public void onAttach(Context context) {
        // The host must be an AdministracionEventosActivity, since cargarFinanzas posts its UI
        // work through it.
        this.context = (AdministracionEventosActivity) context;
        super.onAttach(context);

    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Get the view that will be returned
        View rootView = inflater.inflate(R.layout.dialog_finanzas, container,false);
        lista = new ArrayList<>();
        eventoAdmin = (EventoAdmin) getArguments().getSerializable("eventoAdmin");
        rvFinanzas = rootView.findViewById(R.id.rv_finanzas);
        rvFinanzas.setLayoutManager(new LinearLayoutManager(context));
        // The adapter starts on the empty list and shows rows once cargarFinanzas adds them.
        rvFinanzas.setAdapter(new FinanzasAdapter(context, lista));

        subtotalNumeroEntradas = rootView.findViewById(R.id.tv_subtotal_numero_entradas);
        subtotalDineroTipoEntrada = rootView.findViewById(R.id.tv_subtotal_dinero_tipoentrada);

        dineroComision = rootView.findViewById(R.id.tv_dinero_comision);
        dineroRecibiras = rootView.findViewById(R.id.tv_dinero_recibiras);
        btnAdelanto = rootView.findViewById(R.id.bt_solcitar_adelanto);

        btnAdelanto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                abrirWebView("https://tickets-app.example/adelantos");
            }
        });

        ImageButton cerrar = rootView.findViewById(R.id.tv_cerrar_dialog_influencers);
        cerrar.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View view)
                {
                dismiss();    // Close the dialog fragment
            }
        });
        desplegarPopUpFinanzas();

        return rootView;
    }


    public void abrirWebView(String url) {
        Intent intent = new Intent(context, WebViewPlusActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void desplegarPopUpFinanzas()
    {
        new Thread(new Runnable() {
            public void run() {

                // Nothing is computed for a missing event or one without ticket types, and the
                // labels keep their layout text.
                if (eventoAdmin != null) {

                    if(!eventoAdmin.getTipoTiquetes().isEmpty())
                    {
                        cargarFinanzas();
                    }

                }

                Thread.currentThread().interrupt();

            }

        }).start();

    }

    public void cargarFinanzas()
    {

        String moneda = eventoAdmin.getMoneda();
        int cantidadTiquetes = eventoAdmin.getTipoTiquetes().size();
        int subtotalEntradas = 0;
        double subTotalAPagar = 0;
        // The rows are built here and handed to the adapter's list on the UI thread.
        final ArrayList<FinanzasItem> filas = new ArrayList<>();
        for (int i = 0 ; i < cantidadTiquetes ; i ++)
        {
            TipoTiquete tipoTiquete = eventoAdmin.getTipoTiquetes().get(i);
            // Each row holds the type name, tickets sold and the currency code with the rounded,
            // formatted subtotal.
            filas.add(new FinanzasItem(tipoTiquete.getNombre(), tipoTiquete.getTiquetesVendidos(),String.format("%s %s",moneda,CurrencyFormat.convertirAFormatoDivisa(DataAccess.roundDouble(tipoTiquete.getDineroSubtotal())))));
            subtotalEntradas = subtotalEntradas + tipoTiquete.getTiquetesVendidos();
            subTotalAPagar = subTotalAPagar + tipoTiquete.getDineroSubtotal();
        }

        // The totals are copied into final locals so the UI runnable can read them.
        final int finalSubtotalEntradas = subtotalEntradas;
        final double finalSubtotalDinero = subTotalAPagar;
        // With a subtotal of 1000.0 the commission is 100.0 and the remaining amount 900.0.
        double comision = finalSubtotalDinero * 0.1;
        double recibiras = finalSubtotalDinero - comision;

        // Labels, the list and the button are touched only inside this runnable, on the UI thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                subtotalNumeroEntradas.setText(String.valueOf(finalSubtotalEntradas));
                subtotalDineroTipoEntrada.setText(String.format("%s %s",moneda,CurrencyFormat.convertirAFormatoDivisa(DataAccess.roundDouble(finalSubtotalDinero))));
                dineroComision.setText(String.format("%s %s",moneda,CurrencyFormat.convertirAFormatoDivisa(DataAccess.roundDouble(comision))));
                dineroRecibiras.setText(String.format("%s %s",moneda,CurrencyFormat.convertirAFormatoDivisa(DataAccess.roundDouble(recibiras))));
                lista.addAll(filas);
                rvFinanzas.getAdapter().notifyDataSetChanged();

                // && binds before ||, so the button hides for USD under 1000 or CRC under 500000;
                // for example USD 900 hides it, and any other currency always shows it.
                if (eventoAdmin.getMoneda().equals("USD") && recibiras < 1000 || eventoAdmin.getMoneda().equals("CRC") && recibiras < 500000)
                {
                    btnAdelanto.setVisibility(View.GONE);
                }else
                {
                    btnAdelanto.setVisibility(View.VISIBLE);
                }
            }

        });


    }


}
