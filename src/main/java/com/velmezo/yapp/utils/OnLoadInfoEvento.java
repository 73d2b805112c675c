/*
 * Four callbacks that deliver data in separate calls: an EventoAdmin, an int array, a list of
 * TipoTiquete and a list of Tiquete.
 */
package com.velmezo.yapp.utils;

import com.velmezo.yapp.models.EventoAdmin;
import com.velmezo.yapp.models.TipoTiquete;
import com.velmezo.yapp.models.Tiquete;

import java.util.ArrayList;

public interface OnLoadInfoEvento {
    void onLoadEvento(EventoAdmin eventoAdmin);
    void getLikesClicksImpresionesEventoCallback(int[] metricas);
    void getTipoTiquetesEventoCallback(ArrayList<TipoTiquete> tipoTiquetesEventos);
    void getTiquetesEventoCallback(ArrayList<Tiquete> tiquetes);
}
