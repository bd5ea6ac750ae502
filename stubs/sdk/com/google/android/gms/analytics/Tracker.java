package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: values set on it are added to every later hit, and
 * each hit is logged.
 */
public class Tracker {

    private final int mConfigResId;
    private final Map<String, String> mValues = new HashMap<>();

    Tracker(int configResId) {
        mConfigResId = configResId;
    }

    public void set(String key, String value) {
        mValues.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(mValues);
        sent.putAll(hit);
        Log.i("GoogleAnalytics", "tracker " + mConfigResId + " hit " + sent);
    }
}
