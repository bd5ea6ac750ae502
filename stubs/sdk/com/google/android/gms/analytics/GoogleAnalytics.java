package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, which no registry here serves: it hands out trackers that log
 * their hits instead of sending them.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            // The context argument is ignored here.
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The configuration resource id is kept only to be logged with each hit. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
