/*
 * Drives the About screen, reached by starting the app through the harness and tapping the main
 * screen's About button, then building the activity from the intent that tap started. The store
 * item is tested twice, once unchecked and once with Robolectric refusing intents that no activity
 * resolves, so both the market URI and the web URL it falls back to are seen. The privacy, terms
 * and licences items are each followed into their page screen to check what its WebView loads. The
 * last test resolves a messaging intent against the manifest, delivers it to the messaging service
 * and compares the lines it logs.
 */
package com.lantavan.lantavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.notification.MyFirebaseMessagingService;
import com.lantavan.lantavan.view.MainActivity;
import com.lantavan.lantavan.view.about.AboutActivity;
import com.lantavan.lantavan.view.about.CGUActivity;
import com.lantavan.lantavan.view.about.LicensesActivity;
import com.lantavan.lantavan.view.about.PrivacyPolicyActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

/**
 * The About screen as the main screen's footer opens it, its three page screens, and a push
 * message delivered to the messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppHarness {

    /**
     * Runs the splash screen and waits for the stored config, taps the footer's About button, then
     * pops the intent the main screen started and builds AboutActivity from it.
     */
    static AboutActivity openAbout() {
        MainActivity main = startApp().get();
        main.services_kb_view.mAboutButton.performClick();
        return Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aboutShowsTheVersionOpensTheStoreAndGoesBack() {
        AboutActivity about = openAbout();
        // The version shown here is the same one the splash screen displays in AppStartTest.
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.item_version_number)).getText().toString());
        // Activity checking is still off, so the first intent the store item tries, the market
        // URI, is recorded as started.
        about.mItemStore.performClick();
        assertEquals("market://details?id=com.lantavan.gopili", shadowOf(about).getNextStartedActivity().getDataString());

        // From here on, startActivity fails for any intent that no registered activity resolves,
        // so the market URI can no longer be started and the store item must fall back to the web
        // address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Implicit intents passed to startActivity only match filters that carry CATEGORY_DEFAULT,
        // so the fake browser's filter needs that category as well as the https scheme.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(about.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Main"));
        shadowOf(about.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "browser.Main"), web);
        about.mItemStore.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.lantavan.gopili", shadowOf(about).getNextStartedActivity().getDataString());

        // Home is the toolbar's up arrow, so selecting it should finish the screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void marketItemOpensTheSelectorAndShowsTheChosenMarket() {
        AboutActivity about = openAbout();
        // On the France market the item is visible and shows that market's name.
        assertEquals(View.VISIBLE, about.mItemMarket.getVisibility());
        assertEquals("France", about.mItemMarketCountry.getText().toString());
        about.mItemMarket.performClick();
        // Ten 10 ms frames let the selector's fragment transaction commit before the fragment is
        // looked up by its tag.
        idle(100);
        AlertDialog list = (AlertDialog) ((DialogFragment) about.getFragmentManager().findFragmentByTag("marketSelector")).getDialog();
        // Row 3 of the selector's seven markets is Royaume-Uni, as MainScreenTest also checks, and
        // choosing it stores the country code GB.
        shadowOf(list).clickOnItem(3);
        assertEquals("Royaume-Uni", about.mItemMarketCountry.getText().toString());
        assertEquals("GB", prefs().getString("market_country", ""));
    }

    /**
     * Clicks an item, pops the next started intent, checks that it targets the expected screen and
     * returns it so the caller can build that screen.
     */
    static Intent tap(AboutActivity about, View item, Class<?> screen) {
        item.performClick();
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void privacyTermsAndLicencesOpenTheirPages() {
        AboutActivity about = openAbout();
        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                tap(about, about.mItemPrivacyPolicy, PrivacyPolicyActivity.class)).setup().get();
        assertEquals("file:///android_asset/www/privacy_policy.html", shadowOf(privacy.mWebview).getLastLoadedUrl());

        CGUActivity cgu = Robolectric.buildActivity(CGUActivity.class, tap(about, about.mItemCGU, CGUActivity.class)).setup().get();
        // Unlike the two bundled asset pages, the terms page comes from the localhost:8765 address
        // that the stored config points to.
        assertEquals("http://localhost:8765/pages/cgu_fr.html", shadowOf(cgu.mWebview).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the test calls the screen's WebViewClient itself
        // to check that the progress bar is shown when a page starts and hidden when it finishes.
        shadowOf(cgu.mWebview).getWebViewClient().onPageStarted(cgu.mWebview, "http://localhost:8765/pages/cgu_fr.html", null);
        assertEquals(View.VISIBLE, cgu.mProgressBar.getVisibility());
        shadowOf(cgu.mWebview).getWebViewClient().onPageFinished(cgu.mWebview, "http://localhost:8765/pages/cgu_fr.html");
        assertEquals(View.GONE, cgu.mProgressBar.getVisibility());

        LicensesActivity licences = Robolectric.buildActivity(LicensesActivity.class,
                tap(about, about.mItemLicenses, LicensesActivity.class)).setup().get();
        assertEquals("file:///android_asset/www/open_source_licenses.html", shadowOf(licences.mWebview).getLastLoadedUrl());
    }

    @Test
    public void aPushMessageDeliveredToTheServiceIsLogged() {
        // Only promo is expected in the data payload, so the service must keep from and
        // notification_body out of the data it logs.
        Bundle message = new Bundle();
        message.putString("from", "4242");
        message.putString("promo", "noel");
        message.putString("notification_body", "Nouveaux trajets");
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.lantavan.gopili").putExtras(message);
        // Checks that the manifest routes a MESSAGING_EVENT intent in this package to the service.
        assertEquals(MyFirebaseMessagingService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name);

        // create then startCommand(0, 1) hands the intent to onStartCommand, which is what makes
        // the service handle the message.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyFirebaseMessagingSer")) {
            logged.add(item.msg);
        }
        // List equality also checks that the three lines are logged in this order.
        assertEquals(List.of("From: 4242", "Message data payload: {promo=noel}", "Message Notification Body: Nouveaux trajets"), logged);
    }
}
