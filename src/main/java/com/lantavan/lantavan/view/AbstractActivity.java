package com.lantavan.lantavan.view;

import android.app.Activity;

import com.lantavan.lantavan.LantavanApplication;

/**
 * Base of the screens without an action bar; reports each start and stop to the application,
 * which tells an app open from a return to the foreground.
 */
public abstract class AbstractActivity extends Activity {

    @Override
    public void onStart() {
        // Same reporting as AbstractActionBarActivity; the cast throws unless the application is a
        // LantavanApplication.
        super.onStart();
        ((LantavanApplication) getApplication()).onActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((LantavanApplication) getApplication()).onActivityStop();
    }
}
