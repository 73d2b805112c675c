/*
 * Displays Influencer entries in item_influencers rows with a name, an email and a count, read
 * from a list whose reference is final. Each ViewHolder finds its three TextViews once, and
 * onBindViewHolder copies the influencer at that position into them.
 */
package com.velmezo.yapp.utils.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmezo.yapp.R;
import com.velmezo.yapp.models.Influencer;

import java.util.ArrayList;

public class InfluencerAdapter extends RecyclerView.Adapter<InfluencerAdapter.ViewHolder> {

    private final ArrayList<Influencer> lista;

    public InfluencerAdapter(ArrayList<Influencer> lista) {
        this.lista = lista;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_influencers, parent, false);


        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Influencer influencer = lista.get(position);

        viewHolder.nombre.setText(influencer.getNombre());
        viewHolder.email.setText(influencer.getCorreo());
        // String.valueOf keeps setText from reading the numeric count as a resource ID.
        viewHolder.cantidad.setText(String.valueOf(influencer.getCantidad()));

    }


    @Override
    public int getItemCount() {
        // A null list yields zero rows, so binding never indexes into it.
        return lista == null ? 0 : lista.size();
    }


    //Nuestro ViewHolder
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView nombre;
        TextView email;
        TextView cantidad;

        ViewHolder(View view) {
            super(view);

            nombre = view.findViewById(R.id.nombre_referido);
            email = view.findViewById(R.id.correo_referido);
            cantidad = view.findViewById(R.id.cantidad_referido);
        }


    }


}
