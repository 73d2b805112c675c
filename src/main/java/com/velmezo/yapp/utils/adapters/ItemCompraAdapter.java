/*
 * Lists the lines of a purchase, one item_compra row per ItemCompra, with the module name, the
 * ticket quantity and, for paid events, a line total. All rows share one Event whose free flag
 * decides whether the cost is shown. The currency symbol comes from each line's module, and the
 * amount is rounded to cents before CurrencyFormat renders it.
 */
package com.velmezo.yapp.utils.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmezo.yapp.R;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.ItemCompra;
import com.velmezo.yapp.utils.provider.CurrencyFormat;

import java.util.ArrayList;

public class ItemCompraAdapter extends RecyclerView.Adapter<ItemCompraAdapter.ViewHolder>{

    private final Context context;
    private final ArrayList<ItemCompra> listaItems;
    /**
     * Shared by every row; only its isEsGratis flag is read.
     */
    private Event evento;

    public ItemCompraAdapter(Context context, ArrayList<ItemCompra> listaItems, Event evento) {
        this.context = context;
        this.listaItems = listaItems;
        this.evento = evento;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_compra, parent, false);


        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemCompra itemCompra = listaItems.get(position);

        holder.txtNombreModulo.setText(itemCompra.getModuloEvento().getNombre());
        holder.txtCantidad.setText(String.valueOf(itemCompra.getCantidadEntradas()));

        if(!evento.isEsGratis()) {
            String simboloMoneda = "CRC";
            // A module currency ID of "1" selects USD and any other value keeps CRC; the ID must
            // not be null.
            if(itemCompra.getModuloEvento().getIdTipoMoneda().equals("1"))
                simboloMoneda = "USD";

            // For 3 tickets at 1500.5 the product is 4501.5, which is scaled to 450150 and
            // rounded; the next line divides back to 4501.5, so the total keeps at most two
            // decimals.
            double costoTotal = Math.round((itemCompra.getCantidadEntradas() * itemCompra.getModuloEvento().getCostoFinal()) * 100.0F);
            costoTotal = Math.round((costoTotal / 100) * 100) / 100.0;

            holder.txtCosto.setText(String.format("%s %s", simboloMoneda, CurrencyFormat.convertirAFormatoDivisa(costoTotal)));
        }
        else
            holder.txtCosto.setVisibility(View.GONE);

    }

    @Override
    public int getItemCount() {
        return listaItems != null ? listaItems.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtNombreModulo;
        TextView txtCantidad;
        TextView txtCosto;

        ViewHolder(View view) {
            super(view);

            txtNombreModulo = view.findViewById(R.id.nombre_modulo);
            txtCantidad = view.findViewById(R.id.cantidad);
            txtCosto = view.findViewById(R.id.costo);
        }
    }
}
