package com.lantavan.lantavan.database;

import android.content.Context;

/**
 * Keeps the one DatabaseHelper of the app, so every screen shares the same SQLite connection.
 */
public class DatabaseManager {

    public static DatabaseManager mInstance;

    public DatabaseHelper helper;

    public DatabaseManager(Context context) {
        helper = new DatabaseHelper(context.getApplicationContext());
    }

    /**
     * The first call's context builds the helper; later calls ignore their context and return the
     * same instance.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseManager(context);
        }
        return mInstance;
    }
}
