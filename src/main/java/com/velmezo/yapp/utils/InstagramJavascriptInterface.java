/*
 * Bridge object for WebView JavaScript: the @JavascriptInterface annotation makes processHTML
 * callable from page scripts, which pass it a string.
 */
package com.velmezo.yapp.utils;

import android.webkit.JavascriptInterface;

public class InstagramJavascriptInterface {

    @JavascriptInterface
    public void processHTML(String html) {
    }
}
