/*
 * A single callback that asks the home screen to refresh its search.
 */
package com.velmezo.yapp.utils;

public interface FragmentHomeCallback {
    void actualizarBusqueda();
}
