/*
 * Shows the public Twitter hashtag page for the hashtag passed in the arguments, inside a WebView.
 * A progress container is visible while the page loads. When loading finishes, the container is
 * hidden, injected JavaScript removes every element with a given CSS class, and the card holding
 * the WebView is shown.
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

public class NovedadesFragment extends Fragment {

    /**
     * Stays empty when the fragment has no arguments.
     */
    private String queryHash = "";

    /**
     * A null bundle leaves the fragment without arguments, so onCreateView keeps the empty
     * hashtag.
     */
    public static NovedadesFragment newInstance(Bundle bundle) {
        NovedadesFragment fragment = new NovedadesFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_novedades, container, false);

        final LinearLayout progressBarContainer = view.findViewById(R.id.progressbar);
        final CardView cvWebview = view.findViewById(R.id.card_webview);

        Bundle intentExtras = getArguments();
        if (intentExtras != null) {
            // The key is a string resource, so callers must put the hashtag under that same
            // resource's text.
            queryHash = intentExtras.getString(getString(R.string.evento_hastag));
        }

        WebView webview = view.findViewById(R.id.webview_twitter);
        // The URL is the Twitter hashtag path with queryHash appended as is.
        webview.loadUrl("https://twitter.com/hashtag/" + queryHash);
        webview.getSettings().setJavaScriptEnabled(true);
        // Scripts in the page can reach InstagramJavascriptInterface as window.JS. Before API 17
        // they could reach every public method through reflection, so it is only added from 17 on,
        // where they reach its @JavascriptInterface methods alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webview.addJavascriptInterface(new InstagramJavascriptInterface(), "JS");
        // Runs only once the page reports it has finished, so the progress stays visible until
        // then.
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Removes the page section matching this class once loaded
                String toCleanUpJs =
                        "let removeElements = elms => Array.from(elms).forEach(el => el.remove());" +
                        "removeElements( document.querySelectorAll('._2565dg3z') );";

                progressBarContainer.setVisibility(View.GONE);
                // Runs the cleanup script in the loaded page through a javascript: URL, then shows
                // the card.
                view.loadUrl("javascript:" + toCleanUpJs);
                cvWebview.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }
}
