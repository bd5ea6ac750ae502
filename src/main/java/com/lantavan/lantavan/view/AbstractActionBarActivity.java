package com.lantavan.lantavan.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.lantavan.lantavan.LantavanApplication;

/**
 * AppCompat base of the screens with an action bar; reports each start and stop to the
 * application, as AbstractActivity does.
 */
public abstract class AbstractActionBarActivity extends AppCompatActivity {

    @Override
    public void onStart() {
        // The cast throws ClassCastException unless the application class is LantavanApplication.
        super.onStart();
        ((LantavanApplication) getApplication()).onActivityStart(this);
    }

    @Override
    public void onStop() {
        // Runs after super.onStop, and reports the stop without the activity, unlike the start.
        super.onStop();
        ((LantavanApplication) getApplication()).onActivityStop();
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when no store app answers.
     */
    public void openStorePage() {
        // Both links use the running package's name, so each build opens its own store page.
        String appPackageName = getPackageName();
        try {
            // Tries the store app first via the market scheme; if no activity handles it,
            // the catch falls back to the web page for the same package id.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            // This second startActivity is not guarded, so it throws if no browser can
            // handle the link either.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
