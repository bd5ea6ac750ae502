package com.lantavan.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lantavan.lantavan.model.Search;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps serializable objects in the app's files, one file per key, so they outlive the process:
 * the partner whitelist of each market and the last launched search.
 */
public class CacheData {

    public static CacheData mInstance;
    public static Context mCtx;

    public CacheData(Context context) {
        // The application context, so the static field never holds an activity.
        mCtx = context.getApplicationContext();
    }

    public static synchronized CacheData getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CacheData(context);
        }
        return mInstance;
    }

    public void savePartnersWhitelist(int[] partnersIds, String market) {
        // One file per market, so each market's whitelist is stored and read on its own.
        saveObject(partnersIds, "partners_whitelist_" + market);
    }

    /**
     * The ids of the partners whose routes are asked for in this market, or null before any
     * config was stored.
     */
    public int[] getPartnersWhitelist(String market) {
        // The cast throws ClassCastException if something other than an int array was stored under
        // this key.
        return (int[]) readObject("partners_whitelist_" + market);
    }

    /**
     * Synchronized on the instance like readObject, so a read never runs during a write through
     * this instance. A failed write is only logged.
     */
    public synchronized void saveObject(Object object, String key) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
            out.writeObject(object);
        } catch (IOException e) {
            Log.e("CacheData", e.toString());
        }
    }

    /**
     * The search saved under "kb_search_data" when it was launched, or null.
     */
    public Search getCurrentSearch() {
        return (Search) readObject("kb_search_data");
    }

    private synchronized Object readObject(String key) {
        File file = file(key);
        // A missing file is the normal nothing-stored case and returns null without logging.
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.e("CacheData", e.toString());
            return null;
        }
    }

    private File file(String key) {
        File dir = new File(mCtx.getFilesDir(), "cache_data");
        // Called on every access; mkdirs does nothing when the directory already exists.
        dir.mkdirs();
        return new File(dir, key);
    }

    /**
     * A cache entry for the response that stays fresh for ttl ms, whatever cache headers the
     * server sent.
     */
    public static Cache.Entry parseIgnoreCacheHeaders(NetworkResponse response, int ttl) {
        long now = System.currentTimeMillis();
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        // The ETag is kept so that an expired entry can be revalidated instead of downloaded
        // again.
        entry.etag = response.headers.get("ETag");
        // softTtl equals ttl, so the entry is never served stale during a refresh: with ttl 30000
        // it is fresh for 30 s after receipt, then fully expired.
        entry.softTtl = now + ttl;
        entry.ttl = entry.softTtl;
        entry.serverDate = HttpHeaderParser.parseDateAsEpoch(response.headers.get("Date"));
        entry.responseHeaders = response.headers;
        return entry;
    }
}
