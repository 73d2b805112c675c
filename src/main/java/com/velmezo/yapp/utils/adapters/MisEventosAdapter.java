/*
 * Lists the user's events in a RecyclerView. Each row shows a name, a start date and time, or an
 * always-open label when the event has details text, plus a cover image loaded with Glide. Each
 * ViewHolder forwards clicks on its name, image and admin button to the adapter's onItemClick.
 * That method stores slider positions in the YappPref preferences, then starts either
 * EventoActivity or AdministracionEventosActivity with the event as an extra. The tipo given at
 * construction travels with both intents and decides which slider index is saved.
 */
package com.velmezo.yapp.utils.adapters;

import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velmezo.yapp.AdministracionEventosActivity;
import com.velmezo.yapp.EventoActivity;
import com.velmezo.yapp.R;
import com.velmezo.yapp.fragments.MisExperienciasFragment;
import com.velmezo.yapp.models.Event;
import com.velmezo.yapp.models.User;
import com.velmezo.yapp.utils.ItemClickListerner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MisEventosAdapter extends RecyclerView.Adapter<MisEventosAdapter.ViewHolder> implements ItemClickListerner {

    private static final String TAG = MisEventosAdapter.class.getSimpleName();
    private ArrayList<Event> lista;
    private Context context;
    private int tipo;
    private SharedPreferences sharedPreferences;
    /**
     * Shared editor for every click; each write is followed by apply(), which updates the
     * in-memory preferences at once and persists in the background.
     */
    private SharedPreferences.Editor editor;
    private final SimpleDateFormat oldformat, newformat;

    public MisEventosAdapter(Context context, ArrayList<Event> lista, int tipo){
        this.lista = lista;
        this.context = context;
        this.tipo = tipo;
        // Built once and reused on every bind: oldformat reads the 24-hour text produced by
        // limpiarHora, and newformat writes it back in 12-hour form with an AM/PM marker.
        oldformat = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        newformat = new SimpleDateFormat("h:mm a", Locale.ROOT);

        sharedPreferences = context.getSharedPreferences("YappPref",
                Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

    }


    @NonNull
    @Override
    public MisEventosAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mis_evento, parent, false);

        return new MisEventosAdapter.ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull MisEventosAdapter.ViewHolder holder, int position) {

        Event event = lista.get(position);
        String fecha = null;

        // Events with no details text get a date and time line; events with details are labelled
        // as open every day, and the date view is hidden.
        if (TextUtils.isEmpty(event.getDetalles())){
            holder.txtFechaEvento.setVisibility(View.VISIBLE);
            String hora = limpiarHora(event.getHoraInicio());
            // If limpiarHora returned an empty string or the text does not parse, the exception is
            // only printed and hora keeps its unconverted value.
            try {
                hora = newformat.format(oldformat.parse(hora));
            } catch (ParseException pe){
                pe.printStackTrace();
            }
            // Abbreviated weekday and month in the device language; the next line uppercases only
            // the first character and appends " | " and the time.
            fecha = getDate(event.getFechaInicio(), "EEE, dd MMM");
            fecha = String.format("%s%s | %s", fecha.substring(0,1).toUpperCase(), fecha.substring(1), hora);
        } else{
            fecha = context.getString(R.string.abierto_todos_dias);
            holder.txtFechaEvento.setVisibility(View.GONE);
        }

        // Only the event's creator sees the admin button; visibility is set on every bind because
        // holders are recycled.
        if (event.getIdCreadorEvento()!= User.getInstance().getId_Usuario())
            holder.btnAdmin.setVisibility(View.GONE);
        else
            holder.btnAdmin.setVisibility(View.VISIBLE);

        holder.txtNombreEvento.setText(event.getNombre());
        holder.txtFechaEvento.setText(fecha);

        // The placeholder drawable shows while the image loads.
        Glide.with(context)
                .load(event.getImagenPerfil())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholderimage))
                .into(holder.imagenEvento);

    }

    // Converts an ISO-8601 duration such as "PT14H30M" into "14:30:00"
    private String limpiarHora(String hora){

        String[] array;
        String horas, minutos, texto = "";

        // Anything without both "PT" and "H", such as "PT30M", falls through and returns the empty
        // string.
        if(hora.contains("PT") && hora.contains("H")){
            array = hora.split("H");
            // substring(2) drops the leading "PT"; for "PT14H30M" the split gives "PT14" and
            // "30M", so horas is "14".
            horas = array[0].substring(2);
            if(array.length > 1){
                // Drops the final unit letter and pads one-digit minutes, so "5M" becomes 5, then
                // "05". "PT9H" splits into one element, so minutes default to "00" and the result
                // is "9:00:00".
                int min = Integer.parseInt(array[1].substring(0, array[1].length()-1));
                minutos = min < 10 ? String.format("0%s", min) : String.valueOf(min);
            } else {
                minutos = "00";
            }
            texto = String.format("%s:%s:00", horas, minutos);
        }

        return texto;
    }

    @Override
    public int getItemCount() {
        return lista == null ? 0 : lista.size();
    }

    @Override
    public void onItemClick(View view, int position) {

        Event eventoActual = lista.get(position);

        // Name and image clicks open the event page; the admin button opens the management screen.
        // Both paths first store current_slide as 1.
        switch(view.getId()){

            case R.id.txt_nombre_evento:
            case R.id.imagen_evento:

                editor.putInt(context.getString(R.string.current_slide), 1).apply();

                // Saves which slider of the experiences screen to restore: 0 for the
                // current-events list, 1 for any other tipo.
                if(tipo == MisExperienciasFragment.EVENTO_ACTUAL){
                    editor.putInt(context.getString(R.string.mis_experiencias_slider), 0).apply();
                } else{
                    editor.putInt(context.getString(R.string.mis_experiencias_slider), 1).apply();
                }
                Intent intent = new Intent(context, EventoActivity.class);

                intent.putExtra(context.getString(R.string.evento_extra), eventoActual);
                intent.putExtra("tipo", tipo);
                intent.putExtra(MisExperienciasFragment.MIS_EXPERIENCIAS, true);
                context.startActivity(intent);
                break;

            case R.id.btn_admin:

                // This non-cancelable dialog is shown while the admin screen starts, and closes
                // once that screen covers this one.
                final ProgressDialog dialog = new ProgressDialog(context);
                dialog.setTitle(R.string.loading);
                dialog.setMessage(context.getString(R.string.espere_miestras_carga));
                dialog.setCancelable(false);
                dialog.show();
                ((LifecycleOwner) context).getLifecycle().addObserver(new LifecycleObserver() {
                    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                    void cerrar() {
                        dialog.dismiss();
                        ((LifecycleOwner) context).getLifecycle().removeObserver(this);
                    }
                });

                editor.putInt(context.getString(R.string.current_slide), 1);
                editor.apply();
                Intent intentAdm = new Intent(context, AdministracionEventosActivity.class);
                intentAdm.putExtra("tipo", tipo);
                intentAdm.putExtra(context.getString(R.string.evento_extra), eventoActual);
                context.startActivity(intentAdm);
                break;

        }

    }

    /**
     * Formats epoch milliseconds in GMT rather than the device zone, using the device's configured
     * locale for day and month names.
     */
    private String getDate(long time, String formatoFecha) {
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(time);
        SimpleDateFormat formatter = new SimpleDateFormat(formatoFecha, context.getResources().getConfiguration().locale);
        formatter.setTimeZone(timeZone);
        return formatter.format(calendar.getTime());

    }

    /**
     * Holds one row's views and sends clicks on the name, image and admin button to the listener
     * with the row's layout position; the date view gets no click listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView txtNombreEvento;
        private TextView txtFechaEvento;
        private ImageView imagenEvento;
        private final Button btnAdmin;

        private ItemClickListerner listener;

        ViewHolder(View itemView, ItemClickListerner listener) {
            super(itemView);
            this.listener = listener;

            txtNombreEvento = itemView.findViewById(R.id.txt_nombre_evento);
            txtFechaEvento = itemView.findViewById(R.id.txt_fecha_evento);
            imagenEvento = itemView.findViewById(R.id.imagen_evento);
            btnAdmin = itemView.findViewById(R.id.btn_admin);

            txtNombreEvento.setOnClickListener(this);
            imagenEvento.setOnClickListener(this);
            btnAdmin.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getLayoutPosition());
        }

    }

}
