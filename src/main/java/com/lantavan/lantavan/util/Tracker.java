/*
 * Sends Google Analytics hits through one tracker that is created on first use and shared by every
 * static method. Each track method gets that tracker, builds an event or screen-view hit with
 * fixed parameters, attaches custom dimension 1 from getDimensionValue, and sends it. The
 * dimension value comes from the "publisher_code" preference, which MarketSelectionFragment
 * writes, and is cached in a static field after the first non-empty read. Both lazy getters are
 * synchronized on the class, so concurrent first calls create the tracker or load the value only
 * once.
 */
package com.lantavan.lantavan.util;

import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Tracker {

    /**
     * Shared formatter for day/month/four-digit-year text in the French locale; SimpleDateFormat
     * keeps internal state, so concurrent callers need their own synchronization.
     */
    public static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd/MM/yyyy",Locale.FRENCH);
    /**
     * Null until the first getDefaultTracker call; it is public, so code elsewhere can also read
     * or replace it.
     */
    public static com.google.android.gms.analytics.Tracker mTracker;
    public static String mDimensionValue = "";

    /**
     * On first use this builds the tracker from the app_tracker XML configuration using the
     * application context, then returns that same instance on every later call.
     */
    synchronized public static com.google.android.gms.analytics.Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(LantavanApplication.applicationContext);
            mTracker = analytics.newTracker(R.xml.app_tracker);
        }
        return mTracker;
    }

    /**
     * Returns the cached publisher code and reads the preference only while the cache is "". If
     * the preference is missing or empty, the cache stays "" and the next call reads again. Once a
     * non-empty value is stored, it is kept for the rest of the process.
     */
    synchronized public static String getDimensionValue() {
        if(mDimensionValue.equals("")) {
            SharedPreferences settings = LantavanApplication.getSharedPreferences();
            mDimensionValue = settings.getString("publisher_code","");
            return mDimensionValue;
        } else {
            return mDimensionValue;
        }
    }

    public static void trackTapOnMenuItem(String item) {
        com.google.android.gms.analytics.Tracker defaultTracker = Tracker.getDefaultTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        // "&ec", "&ea" and "&el" are the Measurement Protocol keys for event category, action and
        // label.
        eventBuilder.set("&ec","PKI-USERS-ACTIONS");
        eventBuilder.set("&ea","Clic sur lien Menu");
        eventBuilder.set("&el",item);
        eventBuilder.setCustomDimension(1,Tracker.getDimensionValue());
        defaultTracker.send(eventBuilder.build());
    }

    public static void trackScreenWithName(String name) {
        com.google.android.gms.analytics.Tracker defaultTracker = getDefaultTracker();
        // "&cd" sets the screen name on the shared tracker itself, so it also applies to hits sent
        // afterwards until another screen name is set.
        defaultTracker.set("&cd",name);
        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        screenViewBuilder.setCustomDimension(1,Tracker.getDimensionValue());
        defaultTracker.send(screenViewBuilder.build());
    }

    public static void trackOnFilterChange() {
        com.google.android.gms.analytics.Tracker defaultTracker = getDefaultTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.set("&ec","PKI-USERS-ACTIONS");
        eventBuilder.set("&ea","Filtre transport");
        eventBuilder.setCustomDimension(1,Tracker.getDimensionValue());
        defaultTracker.send(eventBuilder.build());
    }

    /**
     * Uses a different category from the user-action events; the label carries the search text
     * that produced no cities.
     */
    public static void trackOnAutoCompleteFailureWithSearchString(String searchString) {
        com.google.android.gms.analytics.Tracker defaultTracker = Tracker.getDefaultTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.set("&ec","PKI-WARNING");
        eventBuilder.set("&ea","Récupération villes impossible");
        eventBuilder.set("&el",searchString);
        eventBuilder.setCustomDimension(1,Tracker.getDimensionValue());
        defaultTracker.send(eventBuilder.build());
    }

    public static void trackOnApplicationOpen() {
        com.google.android.gms.analytics.Tracker defaultTracker = Tracker.getDefaultTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.set("&ec","PKI-USERS-ACTIONS");
        eventBuilder.set("&ea","Ouverture APP");
        eventBuilder.set("&el","Lancement de l'APP");
        eventBuilder.setCustomDimension(1,Tracker.getDimensionValue());
        defaultTracker.send(eventBuilder.build());
    }

    /**
     * Same category and action as trackOnApplicationOpen; only the label tells a return to the
     * foreground apart from a launch.
     */
    public static void trackOnApplicationForeground() {
        com.google.android.gms.analytics.Tracker defaultTracker = Tracker.getDefaultTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.set("&ec","PKI-USERS-ACTIONS");
        eventBuilder.set("&ea","Ouverture APP");
        eventBuilder.set("&el","Réveil de l'APP");
        eventBuilder.setCustomDimension(1,Tracker.getDimensionValue());
        defaultTracker.send(eventBuilder.build());
    }

    public static void trackOnDateChange() {
        com.google.android.gms.analytics.Tracker defaultTracker = getDefaultTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.set("&ec","PKI-USERS-ACTIONS");
        eventBuilder.set("&ea","Menu date");
        eventBuilder.set("&el","Veille - lendemain");
        eventBuilder.setCustomDimension(1, Tracker.getDimensionValue());
        defaultTracker.send(eventBuilder.build());
    }
}
