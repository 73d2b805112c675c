/*
 * Shows a WebView that renders a fixed HTML page from memory, with JavaScript on and a
 * WebChromeClient attached so the page's script dialogs can appear.
 */
package com.velmezo.yapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ActivityHubspotChat extends AppCompatActivity {

    WebView web_view_load_data;
    private final static String MIME_TYPE = "text/html";





    /**
     * The page loads the HubSpot script, asks for the user's name with a prompt and then greets
     * them in an alert. The widget call in the body sits outside any script tag.
     */
    String HtmlString = "<html class='hs-messages-widget-open'>  <head>    <script type='text/javascript' id='hs-script-loader' async defer src='//js.hs-scripts.com/YOUR_HUBSPOT_PORTAL_ID.js'></script>    <script>      var usuario = prompt('¡Cual es tu nombre?');      alert('¡Hola,' + usuario + '!');    </script>    <noscript>      Hola, usuario    </noscript>  </head>  <body>  <h1>Hola mundo wuaaaaaaa</h1>  window.HubSpotConversations.widget.load();   <div id='chart_div'></div>  </body></html>";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hubspot_chat);

        web_view_load_data = findViewById(R.id.wb_chatHS);

        WebSettings webSettings = web_view_load_data.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Without a chrome client the WebView drops the page's prompt and alert dialogs.
        web_view_load_data.setWebChromeClient(new WebChromeClient());
        // With a null encoding argument, loadData treats the string as plain, non-base64 content
        // of the given MIME type.
        web_view_load_data.loadData(HtmlString, MIME_TYPE, null);
    }
}
