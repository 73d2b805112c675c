/*
 * Lists Event objects in a RecyclerView and opens an event when its row is tapped. The adapter is
 * its own ItemClickListerner. Each ViewHolder handles its row's clicks and forwards the tap with
 * its layout position to onItemClick, which looks up the Event at that position and starts
 * EventoActivity with it as an extra. Binding sets the name, toggles the featured badge and loads
 * the profile image with Glide.
 */
package com.velmezo.yapp.utils.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velmezo.yapp.EventoActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.utils.ItemClickListerner;

import java.util.ArrayList;

public class EventosAdapter extends RecyclerView.Adapter<EventosAdapter.ViewHolder> implements ItemClickListerner {

    private ArrayList<Event> lista;
    /**
     * Used both as Glide's load scope and to start EventoActivity.
     */
    private Context context;

    public EventosAdapter(Context context, ArrayList<Event> lista) {
        this.lista = lista;
        this.context = context;
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_evento, parent, false);


        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView, this);

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Event evento = lista.get(position);

        viewHolder.txtNombreEvento.setText(evento.getNombre());

        // Both branches set the visibility, so a recycled view never keeps the previous event's
        // badge.
        if(evento.isEventoDestacado())
            viewHolder.destacadoimg.setVisibility(View.VISIBLE);
        else
            viewHolder.destacadoimg.setVisibility(View.GONE);

        Glide
                .with(context)
                .load(evento.getImagenPerfil())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholderimage))
                .into(viewHolder.imagenEvento);
    }


    @Override
    public int getItemCount() {
        return lista == null ? 0 : lista.size();
    }

    @Override
    public void onItemClick(View v, int position) {
        Event evento = lista.get(position);
        Intent eventoIntent = new Intent(context, EventoActivity.class);
        // The key comes from the evento_extra string resource, so the receiving activity must read
        // the same key; this putExtra only compiles if Event is Serializable or Parcelable.
        eventoIntent.putExtra(context.getString(com.velmezo.yapp.R.string.evento_extra), evento);
        context.startActivity(eventoIntent);
    }

    //Nuestro ViewHolder
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView txtNombreEvento;
        private ImageView imagenEvento;
        private ItemClickListerner listener;
        private ImageView destacadoimg;

        ViewHolder(View view, ItemClickListerner listener) {
            super(view);
            this.listener=listener;

            txtNombreEvento = view.findViewById(R.id.txt_nombre_evento);
            imagenEvento = view.findViewById(R.id.imagen_evento);
            destacadoimg = view.findViewById(R.id.destacado_img);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row's current position, which onItemClick uses as the
            // index into lista.
            listener.onItemClick(view,getLayoutPosition());
        }


    }
}
