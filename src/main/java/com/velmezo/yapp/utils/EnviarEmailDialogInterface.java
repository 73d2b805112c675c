/*
 * Receives whether the e-mail dialog's send succeeded, as a boxed Boolean.
 */
package com.velmezo.yapp.utils;

public interface EnviarEmailDialogInterface {
    void callbackEnviarEmail(Boolean enviado);
}
