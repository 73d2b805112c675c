/*
 * Shows a date picker that opens on today's date and sends the chosen date, as text, back to the
 * hosting CampoPersonalizadosActivity along with the tag given to newInstance. The tag goes into
 * the fragment arguments, onCreate reads it back, and onDateSet returns it unchanged through
 * updateFechaCampo. The calendar built in onCreateDialog is reused in onDateSet, so the picker
 * must exist before a date can be set.
 */
package com.velmezo.yapp.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.velmezo.yapp.CampoPersonalizadosActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SeleccionarFechaDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Read from the "TAGButton" argument in onCreate, and null when the fragment has no arguments.
     */
    private String tagButton;

    /**
     * Set in onAttach only when the host is a CampoPersonalizadosActivity. It is both the picker's
     * context and the receiver of the chosen date.
     */
    private CampoPersonalizadosActivity context;
    private Calendar calendar;

    public static SeleccionarFechaDialog newInstance(String tagButton) {
        SeleccionarFechaDialog seleccionarFechaDialog = new SeleccionarFechaDialog();
        Bundle args = new Bundle();
        // The key has to match the one onCreate reads.
        args.putString("TAGButton", tagButton);
        seleccionarFechaDialog.setArguments(args);

        return seleccionarFechaDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tagButton = getArguments().getString("TAGButton");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, the same as DatePickerDialog's month, so the value passes
        // through unchanged in both directions.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(context, this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only year, month and day are replaced; the time-of-day fields keep the values from when
        // the picker was built.
        calendar.set(year,month,dayOfMonth);
        // Locale.ROOT keeps the output independent of the device language; day 5, for example,
        // prints as "05".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ROOT);
        String strDate = simpleDateFormat.format(calendar.getTime());
        context.updateFechaCampo(tagButton, strDate);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof CampoPersonalizadosActivity) {
            this.context = (CampoPersonalizadosActivity) context;
        }
    }
}
