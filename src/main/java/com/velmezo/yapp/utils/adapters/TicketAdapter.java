/*
 * Shows the user's tickets, one row each with a QR code, a title line and the ticket number. The
 * QR code encodes a box-office address built from the encrypted ticket code and is drawn into a
 * bitmap with ZXing. The invoice button opens WebViewActivity on the ticket's boleto address.
 */
package com.velmezo.yapp.utils.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.velmezo.yapp.R;
import com.velmezo.yapp.WebViewActivity;
import com.velmezo.yapp.models.Ticket;
import com.velmezo.yapp.utils.viewholders.TicketViewHolder;

import java.util.List;

public class TicketAdapter extends RecyclerView.Adapter<TicketViewHolder> {


    private final static String TAG1 = "MyActivity";
    private static final String TAG = TicketAdapter.class.getSimpleName();
    private Context context;
    private List<Ticket> ticketList;

    public TicketAdapter(Context context, List<Ticket> ticketList) {
        this.context = context;
        this.ticketList = ticketList;
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.collection_ticket_item, parent, false);
        return new TicketViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TicketViewHolder holder, int position) {
        Ticket ticketObject = ticketList.get(position);

        try {
            // The replace swaps the webserviceapp/ path for the boleteria query prefix, and the
            // encrypted code is appended as the codigo parameter.
            String URL = "https://tickets.example/webserviceapp/".replace("webserviceapp/", "boleteria/?codigo=") + ticketObject.getCodigo_Encriptado();

            // A null bitmap from encodeAsBitmap clears the image view.
            Bitmap bitmap = encodeAsBitmap(URL);
            holder.qrImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        holder.ticketTitle.setText(ticketObject.getDateString() + " - " + ticketObject.getNombre_Evento() + " - " + ticketObject.getNombre_Modulo());
        String textoTicket = context.getString(R.string.ticket);
        Log.i(TAG1, ticketObject.toString() +" "+ position);
        // Shows the localized ticket label followed by "#" and the entry id.
        holder.ticketNumber.setText(textoTicket+ " #"+ ticketObject.getId_Entrada());

        // A new listener is set on every bind, replacing the one left from the row's previous
        // ticket.
        holder.viewInvoiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, WebViewActivity.class);
                Bundle extras = new Bundle();
                extras.putString("url", ticketObject.getBoleto());
                intent.putExtras(extras);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return ticketList.size();
    }

    /**
     * Looks up a resource id by name, type and package; getIdentifier returns 0 when nothing
     * matches, and any exception is rethrown inside a RuntimeException.
     */
    public static int getResourceId(Context context, String nombre, String defType, String packageName) throws RuntimeException {
        try {
            Resources resources = context.getResources();
            return resources.getIdentifier(nombre, defType, packageName);
        } catch (Exception e) {
            throw new RuntimeException("Error getting Resource ID.", e);
        }
    }

    /**
     * Encodes the address as a 600x600 QR code, with black modules on a white background.
     */
    Bitmap encodeAsBitmap(String url) throws WriterException {
        BitMatrix result;
        try {
            // Null hints leave error correction and margin at ZXing's defaults.
            result = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 600, 600, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        // Fills pixels row by row at index y * w + x, black where the matrix bit is set and white
        // elsewhere.
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride of 600 equals w when the matrix comes back at the requested 600-pixel width.
        bitmap.setPixels(pixels, 0, 600, 0, 0, w, h);
        return bitmap;
    }


}
