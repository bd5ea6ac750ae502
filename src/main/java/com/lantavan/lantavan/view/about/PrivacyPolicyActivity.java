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
 * {@link Activity} displaying the privacy policy, a page bundled in the assets.
 *
 */
public class PrivacyPolicyActivity extends AbstractActionBarActivity {

    public ActionBar mActionBar;

    public WebView mWebview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The licences screen's layout: a single WebView.
        setContentView(R.layout.activity_licenses);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_about, null);
        mActionBar.setCustomView(v);
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        ((TextView) v.findViewById(R.id.navbar_about_title)).setText(getResources().getString(R.string.about_privacy_policy_label));

        mWebview = findViewById(R.id.webview);
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebview.loadUrl("file:///android_asset/www/privacy_policy.html");
    }

    @Override
    public void onBackPressed() {
        mOnBackPressedDispatcher.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
