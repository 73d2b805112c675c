/*
 * Shows the Instagram explore page for the event's hashtag in a WebView. The hashtag comes from
 * the arguments under the key held in the evento_hastag string resource. A progress container
 * stays visible until the page finishes loading. At that point the container is hidden, the card
 * is shown and a script runs in the page to remove elements.
 */
package com.velmezo.yapp.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.velmezo.yapp.R;
import com.velmezo.yapp.utils.InstagramJavascriptInterface;

public class FotosFragment extends Fragment {
    public static final String INSTAGRAM_TAG = "https://www.instagram.com/explore/tags/";


    public static FotosFragment newInstance(Bundle bundle) {
        FotosFragment fragment = new FotosFragment();
        // With a null bundle the fragment has no arguments, so onCreateView loads no URL and the
        // progress container never hides.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fotos, container, false);

        Bundle arguments = getArguments();

        final LinearLayout progressBarContainer = view.findViewById(R.id.progressbar);
        final CardView cvWebview = view.findViewById(R.id.card_webview);

        WebView webview = view.findViewById(R.id.webview_fb);
        webview.getSettings().setJavaScriptEnabled(true);
        // JavaScript is enabled, and page scripts can reach this interface under the name "JS".
        // Before API 17 they could reach every public method through reflection, so it is only
        // added from 17 on, where they reach its @JavascriptInterface methods alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webview.addJavascriptInterface(new InstagramJavascriptInterface(),"JS");

        if (arguments != null) {
            // The key is the text of a string resource, not a literal, so the caller must put the
            // hashtag under that same resource text.
            webview.loadUrl(INSTAGRAM_TAG +
                    arguments.getString(getString(R.string.evento_hastag)));
        }
        // loadUrl returns before the page has loaded, so this client, although set afterwards,
        // still receives onPageFinished.
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //ocultar el progress ahora que cargo el WebView
                progressBarContainer.setVisibility(View.GONE);
                //mostar el webview
                cvWebview.setVisibility(View.VISIBLE);
                // The script first defines removeElements and then calls it once for each of three
                // class selectors, deleting every element that matches.
                String yourJavaScriptCode = "let removeElements = elms => Array.from(elms).forEach(el => el.remove());" +
                        "removeElements( document.querySelectorAll('._f4a0g') );";
                String yourJavaScriptDos = "removeElements( document.querySelectorAll('._5nb98') );";
                String yourJavaScriptTres = "removeElements( document.querySelectorAll('._4pxed') );";
                String jscript = yourJavaScriptCode + yourJavaScriptDos + yourJavaScriptTres;
                // A javascript: URL runs the script inside the page that is already loaded instead
                // of navigating away from it.
                view.loadUrl("javascript:" + jscript);
            }
        });
        return view;
    }


}
