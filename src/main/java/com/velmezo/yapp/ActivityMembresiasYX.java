/*
 * Shows a memberships web page in a WebView with JavaScript and built-in zoom controls on, plus a
 * button that closes this screen.
 */
package com.velmezo.yapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class ActivityMembresiasYX extends AppCompatActivity {

    private Button btnVolverAnterior;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membresias_yx);

        btnVolverAnterior = findViewById(R.id.btn_gobackhomeMX);

        btnVolverAnterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the activity returns to whatever screen started it, since nothing else
                // is launched here.
                finish();
            }
        });

        WebView wb_membresias = findViewById(R.id.wb_membresia);

        WebSettings webSettings = wb_membresias.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // This turns on pinch zoom and the platform's zoom controls for the memberships page.
        wb_membresias.getSettings().setBuiltInZoomControls(true);
        wb_membresias.loadUrl("https://memberships-site.example/membresias");

        wb_membresias.setWebViewClient(new WebViewClient(){
            public boolean shouldOverriceUrlLoading(WebView view, String url){
                return false;
            }
        });

    }
}
