/*
 * Single callback with no arguments, OnErrorConecction, for implementers to react to without
 * receiving data.
 */
package com.velmezo.yapp.utils;

public interface OnErrorConnection {
    void OnErrorConecction();
}
