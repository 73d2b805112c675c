/*
 * Caches the QR image, title, number and invoice button of one ticket row, looking each up once by
 * id in the constructor so an adapter can bind recycled rows without searching the view tree
 * again.
 */
package com.velmezo.yapp.utils.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmezo.yapp.R;

/**
 * Holds the views of collection_ticket_item.
 */
public class TicketViewHolder extends RecyclerView.ViewHolder {
    public ImageView qrImage;
    public TextView ticketTitle;
    public TextView ticketNumber;
    public Button viewInvoiceBtn;

    public TicketViewHolder(View itemView) {
        super(itemView);
        qrImage = itemView.findViewById(R.id.qrImage);
        ticketTitle = itemView.findViewById(R.id.ticketTitle);
        ticketNumber = itemView.findViewById(R.id.ticketNumber);
        viewInvoiceBtn = itemView.findViewById(R.id.viewInvoiceBtn);
    }
}
