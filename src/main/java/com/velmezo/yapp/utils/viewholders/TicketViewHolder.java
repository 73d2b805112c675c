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
        qrImage = (ImageView) itemView.findViewById(R.id.qrImage);
        ticketTitle = (TextView) itemView.findViewById(R.id.ticketTitle);
        ticketNumber = (TextView) itemView.findViewById(R.id.ticketNumber);
        viewInvoiceBtn = (Button) itemView.findViewById(R.id.viewInvoiceBtn);
    }
}
