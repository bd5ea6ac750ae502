package com.lantavan.lantavan.view.about;

import com.lantavan.gopili.R;

/**
 * {@link android.app.Activity} displaying the privacy policy, a page bundled in the assets, on the
 * licences screen's layout and action bar.
 *
 */
public class PrivacyPolicyActivity extends LicensesActivity {

    @Override
    public int getTitleId() {
        return R.string.about_privacy_policy_label;
    }

    @Override
    public String getPageUrl() {
        // The android_asset prefix makes the WebView read the page from the packaged assets, so it
        // loads without a network.
        return "file:///android_asset/www/privacy_policy.html";
    }
}
