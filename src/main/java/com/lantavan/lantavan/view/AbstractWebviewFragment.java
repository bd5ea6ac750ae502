package com.lantavan.lantavan.view;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;

/**
 * Overlay of the main screen showing a web page, with a close button that hands the dismissal to
 * the host activity.
 */
public abstract class AbstractWebviewFragment extends Fragment {

    public WebView mWebview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        mWebview = view.findViewById(R.id.webview);
        // Links stay inside the overlay instead of opening a browser.
        mWebview.setWebViewClient(new WebViewClient());
        // JavaScript and DOM storage are switched on for every page any subclass loads.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        view.findViewById(R.id.webview_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Only usable after onCreateView has set mWebview; an earlier call throws
     * NullPointerException.
     */
    public void loadUrl(String url) {
        mWebview.loadUrl(url);
    }

    /**
     * Loads the page that the config gives the current market under this key, for example
     * "blog_url" + "FR".
     */
    public void loadMarketUrl(String key) {
        SharedPreferences prefs = LantavanApplication.getSharedPreferences();
        // A market without its own key gets an empty string rather than another market's page.
        loadUrl(prefs.getString(key + prefs.getString("market_country", "FR"), ""));
    }

    /**
     * Tells the host activity to close this overlay.
     */
    public abstract void dismiss();
}
