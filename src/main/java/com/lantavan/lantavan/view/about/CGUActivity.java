/*
 * Shows the terms page for the current market in a WebView under a custom action-bar title. The
 * URL is read from shared preferences under a key that ends with the market code. The two client
 * classes are inner classes so they can drive the activity's progress bar. Page-start and
 * page-finish events show and hide the bar, and progress events fill it in between.
 */
package com.lantavan.lantavan.view.about;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.lantavan.view.AbstractActionBarActivity;

/**
 * {@link Activity} displaying the CGU.
 *
 */
public class CGUActivity extends AbstractActionBarActivity {

    //region - Properties

    public ActionBar mActionBar;

    public ProgressBar mProgressBar;

    public WebView mWebview;

    //endregion

    //region - Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cgu);

        Tracker.trackScreenWithName("CGU");

        //region - Configure Action Bar

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_about, null);
        mActionBar.setCustomView(v);
        Toolbar parent =(Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);
        ((TextView)v.findViewById(R.id.navbar_about_title)).setText(getResources().getString(R.string.about_cgu_label));

        //endregion

        //region - Find views by id

        mProgressBar = findViewById(R.id.progress_bar_cgu);
        mWebview = findViewById(R.id.webview);

        //endregion

        //region - WebView settings

        mWebview.setWebViewClient(new CustomWebViewClient());
        // The chrome client feeds load progress to the bar, while the view client handles page
        // start, page finish and link navigation.
        mWebview.setWebChromeClient(new CustomWebChromeClient());

        // JavaScript and DOM storage are turned on for the loaded page. Overview mode together
        // with the wide viewport fits wide pages to the screen.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setLoadsImagesAutomatically(true);
        mWebview.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        mWebview.getSettings().setDisplayZoomControls(false);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // The CGU URL is stored per market country
        String cgu_url = LantavanApplication.getSharedPreferences().getString("cgu_url" + LantavanApplication.getSharedPreferences().getString("market_country", "FR"), "https://apimobile.example/v1.0");
        // The preference key is "cgu_url" followed by the market code. For example, with market
        // "BE" the key is "cgu_urlBE"; if that key is missing, the fixed default URL is loaded.
        mWebview.loadUrl(cgu_url);
        //endregion
    }

    @Override
    public void onBackPressed() {
        // Back goes through the dispatcher rather than moving back in the WebView's own page
        // history.
        getOnBackPressedDispatcher().onBackPressed();
    }


    //endregion

    //region - Override

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item acts as back; any other item is left to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region - WebChrome & WebView Client

    public class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress is reported on a 0 to 100 scale, which matches the bar's default maximum.
            mProgressBar.setProgress(progress);
        }
    }

    public class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps tapped links inside this WebView
            // instead of handing them to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the bar at the end of every load; the next onPageStarted shows it again and
            // resets it to 0.
            mProgressBar.setVisibility(View.GONE);
            mProgressBar.setProgress(100);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
        }
    }

    //endregion
}
