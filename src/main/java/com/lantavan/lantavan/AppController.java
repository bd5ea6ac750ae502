package com.lantavan.lantavan;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's Volley request queues. The main queue caches its answers on disk
 * (a DiskBasedCache), which the market change clears.
 */
public class AppController {

    public static AppController mInstance;
    public static Context mCtx;

    public RequestQueue mRequestQueue;
    /**
     * Created on first use by MarketplaceSession for its login requests.
     */
    public RequestQueue mRequestQueueWithoutTrustManager;

    public AppController(Context context) {
        // Keeps the application context, not the caller's, so this static field never holds on to
        // an activity.
        mCtx = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized AppController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppController(context);
        }
        return mInstance;
    }

    /**
     * The main queue is built on first use and reused for every later request.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx);
        }
        return mRequestQueue;
    }
}
