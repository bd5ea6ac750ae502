/*
 * Sets up process-wide state when the app starts: crash reporting, a static application context,
 * default typefaces, a ViewPump font interceptor, Volley logging and the Facebook SDK. The static
 * accessors hand out that context and lazily built preference stores, so they work only after
 * onCreate has stored the context. A counter of started activities lets the first start after it
 * returns to zero be tracked as an app open when it is the splash screen, or as a return to the
 * foreground otherwise.
 */
package com.lantavan.lantavan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.util.ContextInit;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.lantavan.view.SplashScreenActivity;
import com.securepreferences.SecurePreferences;

import io.fabric.sdk.android.Fabric;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class LantavanApplication extends MultiDexApplication {

    /**
     * Started minus stopped activities; it reaches 1 only when the app goes from having no started
     * activity to having one.
     */
    public static int sCount;
    public static Context applicationContext = null;
    public static SharedPreferences prefs = null;
    public static SharedPreferences securedPrefs = null;
    public static Typeface defaultRegularTypeface;
    public static Typeface defaultBoldTypeface;

    public static Context getContext() {
        return applicationContext;
    }

    /**
     * Builds the encrypted store once, on first call, from applicationContext, which is still null
     * until onCreate has run.
     */
    public static SharedPreferences getSecuredSharedPreferences() {
        if(securedPrefs == null) {
            securedPrefs = new SecurePreferences(applicationContext);
        }
        return securedPrefs;
    }

    public static SharedPreferences getSharedPreferences() {
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        }
        return prefs;
    }

    /**
     * Example: the splash screen starts with the count at 0, it becomes 1 and an open is tracked;
     * once its stop brings it back to 0, the next started activity tracks a foreground event.
     * Switching activities raises the count to 2 before the old one stops, so nothing is tracked.
     */
    public void onActivityStart(Activity activity) {
        sCount++;
        if (sCount == 1) {
            if (activity.getClass() == SplashScreenActivity.class) {
                Tracker.trackOnApplicationOpen();
            } else {
                Tracker.trackOnApplicationForeground();
            }
        }
    }

    public void onActivityStop() {
        sCount--;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Stored before ContextInit runs and before the preference accessors can need it.
        applicationContext = this.getApplicationContext();
        ContextInit.getInstance(applicationContext);

        defaultRegularTypeface = Typeface.createFromAsset(this.getAssets(),
                this.getResources().getString(R.string.default_regular_typeface));
        defaultBoldTypeface = Typeface.createFromAsset(this.getAssets(),
                this.getResources().getString(R.string.default_bold_typeface));

        Typeface.createFromAsset(this.getAssets(),
                this.getResources().getString(R.string.custom_regular_typeface));
        Typeface.createFromAsset(this.getAssets(),
                this.getResources().getString(R.string.custom_bold_typeface));

        ViewPump.Builder pumpBuilder = ViewPump.builder();

        // Views inflated through ViewPump get the default regular font unless their fontPath
        // attribute names another asset.
        pumpBuilder.addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath(this.getResources().getString(R.string.default_regular_typeface))
                        .setFontAttrId(R.attr.fontPath)
                        .build())
        );

        ViewPump.init(pumpBuilder.build());

        VolleyLog.DEBUG = false;
        FacebookSdk.sdkInitialize(this.getApplicationContext());
    }

}
