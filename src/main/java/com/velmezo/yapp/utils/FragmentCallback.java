/*
 * Boolean results of adding and removing event attendance and of counting impressions.
 */
package com.velmezo.yapp.utils;

public interface FragmentCallback {
    void agregarAsistirEvento(boolean agregarAsistirEvento);
    void eliminarAsistirEvento(boolean eliminarAsistirEvento);
    void contadorImpresionesCallback(boolean contadorImpresiones);
}
