/*
 * Callback that receives the VerificarCodigoDescuentoDialog instance through its single onDismiss
 * method.
 */
package com.velmezo.yapp.utils;

import com.velmezo.yapp.fragments.VerificarCodigoDescuentoDialog;

public interface OnDismissListener {
    void onDismiss(VerificarCodigoDescuentoDialog dialog);
}
