package com.lantavan.lantavan.view.about;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.view.AbstractActionBarActivity;

/**
 * {@link Activity} displaying the licenses.
 *
 */
public class LicensesActivity extends AbstractActionBarActivity {

    //region - Properties

    public ActionBar mActionBar;

    public WebView mWebview;

    //endregion

    //region - Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        //region - Configure Action Bar

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_about, null);
        mActionBar.setCustomView(v);
        Toolbar parent =(Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);
        ((TextView)v.findViewById(R.id.navbar_about_title)).setText(getResources().getString(getTitleId()));

        //endregion

        //region - Find views by id

        mWebview = findViewById(R.id.webview);

        //endregion

        //region - WebView settings

        mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Loads a bundled asset, so no network is needed. No WebView client is set and JavaScript
        // stays at the WebView default, which is off.
        mWebview.loadUrl(getPageUrl());

        //endregion

    }

    @Override
    public void onBackPressed() {
        // Delegates to the dispatcher so both the toolbar home arrow and the system back button
        // follow the same path.
        getOnBackPressedDispatcher().onBackPressed();
    }


    /**
     * The title of this screen; PrivacyPolicyActivity gives its own.
     */
    public int getTitleId() {
        return R.string.about_licences_label;
    }

    /**
     * The bundled page this screen shows; PrivacyPolicyActivity gives its own.
     */
    public String getPageUrl() {
        return "file:///android_asset/www/open_source_licenses.html";
    }

    //endregion

    //region - Override

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion
}
