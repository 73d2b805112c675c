package com.velmezo.yapp.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The app keeps the device language: nothing stores a language of its own, so the context is
 * only given the default locale when its configuration holds another one.
 */
public class LocaleHelper {

    public static Context onAttach(Context context) {
        Locale locale = Locale.getDefault();
        Configuration config = context.getResources().getConfiguration();
        if (locale.equals(config.locale)) {
            return context;
        }
        Configuration nueva = new Configuration(config);
        nueva.setLocale(locale);
        return context.createConfigurationContext(nueva);
    }
}
