package com.velmezo.yapp.utils.provider;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Callers put the currency code before the text, e.g. "USD " + "1,234.50".
 */
public class CurrencyFormat {

    public static String convertirAFormatoDivisa(double valor) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(valor);
    }
}
