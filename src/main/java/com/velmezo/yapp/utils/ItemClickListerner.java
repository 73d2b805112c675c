/*
 * Callback that receives the tapped View and its position; EventosAdapter implements it for its
 * rows.
 */
package com.velmezo.yapp.utils;

import android.view.View;

public interface ItemClickListerner {
    void onItemClick(View v, int position);
}
