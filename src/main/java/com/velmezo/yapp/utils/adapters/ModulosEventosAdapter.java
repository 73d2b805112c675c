/*
 * Lists the ticket modules of one event, each row with a name line and, while units remain, plus
 * and minus buttons around a counter. Counts live in the cantidades map keyed by module id, so a
 * rebound row restores them. Every change is reported to the host context when it implements
 * CarritoCallListener, which receives the cost and new count. For paid events the name line is
 * prefixed with the currency code and the price rounded to cents.
 */
package com.velmezo.yapp.utils.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmezo.yapp.R;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.ModuloEvento;
import com.velmezo.yapp.utils.CarritoCallListener;
import com.velmezo.yapp.utils.ItemClickListerner;
import com.velmezo.yapp.utils.provider.CurrencyFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ModulosEventosAdapter extends RecyclerView.Adapter<ModulosEventosAdapter.ViewHolder> implements ItemClickListerner {

    private static final String TAG = "CarritoActivity";

    private final Context context;
    private Event evento;
    private final ArrayList<ModuloEvento> moduloEventos;
    // Units chosen so far for each module id, so a row bound again shows them.
    private final HashMap<Long, Integer> cantidades = new HashMap<>();

    public ModulosEventosAdapter(Context context, ArrayList<ModuloEvento> moduloEventos, Event evento){
        this.context = context;
        this.moduloEventos = moduloEventos;
        this.evento = evento;
    }

    @NonNull
    @Override
    public ModulosEventosAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_modulo, parent, false);

        return new ModulosEventosAdapter.ViewHolder(view, this);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ModulosEventosAdapter.ViewHolder holder, int position) {
        ModuloEvento moduloEvento = moduloEventos.get(position);
        // Currency id "1" maps to USD; any other value is shown as CRC.
        String tipoMoneda = moduloEvento.getIdTipoMoneda().equals("1") ? "USD" : "CRC";

        String nombre;
        // The counter shows the units already chosen for this module, 0 at first.
        Integer cantidad = cantidades.get(moduloEvento.getIdModuloEntradasEvento());
        holder.txtCantidad.setText(String.valueOf(cantidad == null ? 0 : cantidad));

        // Sold-out modules hide their buttons and, when a sold-out message is set, show it after
        // the name, as in "Name - message".
        if (moduloEvento.getCantidadEntradasDisponibles() > 0){
            nombre = moduloEvento.getNombre();
            holder.llContentButtons.setVisibility(View.VISIBLE);
            holder.btnMas.setOnClickListener(buttonModuloListener(moduloEvento,holder.txtCantidad));
            holder.btnMenos.setOnClickListener(buttonModuloListener(moduloEvento,holder.txtCantidad));
        } else {
            if(!TextUtils.isEmpty(moduloEvento.getMensajeEntradasAgotadas())){
                nombre = String.format("%1$s - %2$s", moduloEvento.getNombre(), moduloEvento.getMensajeEntradasAgotadas());
            } else {
                nombre = moduloEvento.getNombre();
            }
            holder.llContentButtons.setVisibility(View.GONE);
        }

        if (!evento.isEsGratis()) {
            // Rounds to two decimals before formatting: 3.14159 becomes round(314.159) = 314, then
            // 3.14. The line then reads like "USD <amount> - Name".
            double monto = Math.round(moduloEvento.getCostoFinal() * 100) / 100.0;
            String montoTexto = CurrencyFormat.convertirAFormatoDivisa(monto);
            nombre = String.format(Locale.ROOT, "%s %s - %s", tipoMoneda, montoTexto, nombre);
        }

        holder.txtNombreModulo.setText(nombre);
    }

    /**
     * One listener serves both buttons and tells them apart by view id. It reads the current count
     * from the counter text, so that text must always hold a plain integer.
     */
    private View.OnClickListener buttonModuloListener (final ModuloEvento moduloEvento, TextView txtCantidad){

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int cantidad = Integer.parseInt(txtCantidad.getText().toString());
                switch(v.getId()){

                    case R.id.btn_mas:

                        // Increments stop at the module's per-transaction maximum: with a maximum
                        // of 4 and a count of 4, a click changes nothing and sends no callback.
                        if (cantidad < moduloEvento.getMaximoPorTransaccion()){

                            txtCantidad.setText(String.valueOf(++cantidad));
                            cantidades.put(moduloEvento.getIdModuloEntradasEvento(), cantidad);
                            // The callback gets the unit cost, true for an increase, and the new
                            // count rather than the change.
                            if(context instanceof CarritoCallListener){
                                ((CarritoCallListener)context).aumentarTotal(moduloEvento.getCostoFinal(), true, cantidad, moduloEvento);

                            }

                        }

                        break;

                    case R.id.btn_menos:

                        // Decrements stop at zero, so the count never goes negative; the callback
                        // gets false for a decrease.
                        if(cantidad > 0){
                            txtCantidad.setText(String.valueOf(--cantidad));
                            cantidades.put(moduloEvento.getIdModuloEntradasEvento(), cantidad);
                            if(context instanceof CarritoCallListener){
                                ((CarritoCallListener)context).aumentarTotal(moduloEvento.getCostoFinal(), false, cantidad, moduloEvento);

                            }
                        }
                        break;
                }
            }
        };

    }

    @Override
    public int getItemCount() {
        return moduloEventos == null ? 0 : moduloEventos.size();
    }

    /**
     * Row clicks are not handled here; the quantity buttons get their own listeners in
     * onBindViewHolder.
     */
    @Override
    public void onItemClick(View view, int position) {
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private final TextView txtNombreModulo;
        private final TextView txtCantidad;
        private LinearLayout llContentButtons;
        private final Button btnMas;
        private final Button btnMenos;

        private final ItemClickListerner listerner;

        ViewHolder(View view, ItemClickListerner listerner) {
            super(view);

            this.txtNombreModulo = view.findViewById(R.id.nombre_modulo);
            this.txtCantidad = view.findViewById(R.id.txt_cantidad);
            this.llContentButtons = view.findViewById(R.id.ll_content_buttons);
            this.btnMas = view.findViewById(R.id.btn_mas);
            this.btnMenos = view.findViewById(R.id.btn_menos);
            this.listerner = listerner;
        }

        @Override
        public void onClick(View v) {
            listerner.onItemClick(v, getLayoutPosition());
        }

    }


}
