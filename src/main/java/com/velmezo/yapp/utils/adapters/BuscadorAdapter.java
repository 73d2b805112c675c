/*
 * Shows the rows of a Cursor as item_users views with three text fields. newView inflates a row
 * once and stores its TextViews in a ViewHolder tag. bindView runs for each row as it is
 * displayed, reuses that holder and copies the id, name and cedula columns of the cursor's current
 * row.
 */
package com.velmezo.yapp.utils.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.velmezo.yapp.R;

public class BuscadorAdapter extends CursorAdapter {
    TextView txtId;
    TextView txtNombre;
    TextView txtCedula;

    private LayoutInflater mInfalter;

    public BuscadorAdapter(Context context, Cursor cursor,int flags) {
        super(context, cursor, flags);
        mInfalter = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mInfalter.inflate(R.layout.item_users, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.txtId = view.findViewById(R.id.txtId);
        viewHolder.txtNombre = view.findViewById(R.id.txtNombre);
        viewHolder.txtCedula = (TextView) view
                .findViewById(R.id.txtCedula);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Depends on newView having set a ViewHolder tag on every view it creates.
        ViewHolder holder = (ViewHolder) view.getTag();

        // The cursor must contain columns named id, name and cedula; getColumnIndex returns -1 for
        // a missing one.
        holder.txtId.setText(cursor.getString(cursor.getColumnIndex("id")));
        holder.txtNombre.setText(cursor.getString(cursor.getColumnIndex("name")));
        holder.txtCedula.setText(cursor.getString(cursor.getColumnIndex("cedula")));
    }

    static class ViewHolder {
        TextView txtId;
        TextView txtNombre;
        TextView txtCedula;
    }

}
