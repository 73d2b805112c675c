package com.velmezo.yapp.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Turns the search service's <em>...</em> marks into bold, coloured text without the tags.
 */
public class HighlightRenderer {
    private static final String INICIO = "<em>";
    private static final String FIN = "</em>";
    private static final int COLOR = 0xFFFF4081;

    /**
     * The colour is fixed, so the context is not kept.
     */
    public HighlightRenderer(Context context) {
    }

    /**
     * An opening mark with no closing one highlights up to the end. A null value gives empty text.
     */
    public Spannable renderHighlights(String markupString) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        if (markupString == null) {
            return result;
        }
        int pos = 0;
        while (pos < markupString.length()) {
            int inicio = markupString.indexOf(INICIO, pos);
            if (inicio < 0) {
                result.append(markupString.substring(pos));
                break;
            }
            result.append(markupString.substring(pos, inicio));
            inicio += INICIO.length();
            int fin = markupString.indexOf(FIN, inicio);
            if (fin < 0) {
                fin = markupString.length();
            }
            int start = result.length();
            result.append(markupString.substring(inicio, fin));
            result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(new ForegroundColorSpan(COLOR), start, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos = fin + FIN.length();
        }
        return result;
    }
}
