/*
 * Displays FinanzasItem entries, one item_finanzas row each, with a name, a quantity and a sales
 * total. Each ViewHolder looks up its three TextViews once per inflated row, and onBindViewHolder
 * fills them from the item at that position.
 */
package com.velmezo.yapp.utils.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmezo.yapp.R;
import com.velmezo.yapp.models.FinanzasItem;

import java.util.ArrayList;

public class FinanzasAdapter extends RecyclerView.Adapter<FinanzasAdapter.ViewHolder>  {

    private final Context context;
    private final ArrayList<FinanzasItem> lista;

    public FinanzasAdapter(Context context, ArrayList<FinanzasItem> lista) {
        this.context = context;
        this.lista = lista;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_finanzas, parent, false);


        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FinanzasItem finanzasItem = lista.get(position);

        holder.txtNombreEntrada.setText(finanzasItem.getNombreEntrada());
        // The count goes through String.valueOf because setText with an int would treat it as a
        // string resource ID.
        holder.txtCantidadEntrada.setText(String.valueOf(finanzasItem.getCantidadEntrada()));
        holder.txtTotalVentaEntrada.setText(finanzasItem.getTotalVentaEntrada());
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows, so onBindViewHolder is never called on it.
        return lista == null ? 0 : lista.size();
    }

    /**
     * Holds the row's three views so that binding avoids repeated findViewById lookups.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtNombreEntrada;
        private final TextView txtCantidadEntrada;
        private final TextView txtTotalVentaEntrada;

        ViewHolder(View view) {
            super(view);

            txtNombreEntrada = view.findViewById(R.id.nombre_tipo_entrada);
            txtCantidadEntrada = view.findViewById(R.id.cantidad_entradas);
            txtTotalVentaEntrada = view.findViewById(R.id.total_venta);
        }
    }
}
