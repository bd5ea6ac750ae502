package com.lantavan.lantavan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lantavan.lantavan.connect.JSONParser;
import com.lantavan.lantavan.connect.MarketplaceSession;
import com.lantavan.lantavan.connect.RequestSender;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.util.ContextInit;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.lantavan.view.MainActivity;
import com.lantavan.lantavan.view.SplashScreenActivity;
import com.lantavan.utils.BufferReader;
import com.lantavan.utils.CacheData;
import com.nineoldandroids.animation.ValueAnimator;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import api.ApiServer;

/**
 * What the tests and the start share: the API stand-in, waiting on the main looper while
 * background work and HTTP run, starting the app through its splash screen, and clearing the app's
 * singletons, which outlive each test's application in Robolectric's class loader.
 */
public abstract class AppHarness {

    public static HttpServer server;

    public static void startApiServer() throws Exception {
        server = ApiServer.start(ApiServer.DEFAULT_PORT);
    }

    public static void stopApiServer() {
        // The null check lets stopApiServer run from a finally block or @AfterClass even when no
        // server is running.
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static SharedPreferences prefs() {
        // This is the current test's application, so every test starts with empty preferences.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // This is a wall-clock limit of 20 s. Each round advances the looper clock 20 ms and
        // sleeps 10 ms of real time, so HTTP and background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever was posted together with the result the condition saw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets delayed main-looper work (animations, postDelayed) run, frame by frame. */
    public static void idle(long millis) {
        // Steps 10 ms at a time so chained postDelayed calls and animation frames each run. For
        // example, idle(100) is 10 steps, idle(15) rounds up to 20 ms, and 0 or less does nothing.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Starts the splash screen and waits for the activity it starts next. */
    public static Intent runSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Uses peek, so the intent is still there for the get below.
        waitFor("the splash screen to go on", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Starts the app as its launcher does and returns the main screen it reaches, config stored. */
    public static ActivityController<MainActivity> startApp() {
        Intent main = runSplash();
        // The splash screen may start the main screen before the config is stored, so "version" is
        // awaited on its own.
        waitFor("the config", () -> prefs().contains("version"));
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    @After
    public void resetApp() {
        // Stops the queue's threads so a late response can't reach the next test's application.
        if (AppController.mInstance != null && AppController.mInstance.mRequestQueue != null) {
            AppController.mInstance.mRequestQueue.stop();
        }
        if (DatabaseManager.mInstance != null) {
            // Closes the database before the singleton is dropped, so the next test opens a fresh
            // one.
            DatabaseManager.mInstance.helper.close();
        }
        AppController.mInstance = null;
        DatabaseManager.mInstance = null;
        ContextInit.mInstance = null;
        CacheData.mInstance = null;
        BufferReader.mInstance = null;
        JSONParser.mInstance = null;
        RequestSender.mInstance = null;
        MarketplaceSession.mInstance = null;
        LantavanApplication.prefs = null;
        LantavanApplication.securedPrefs = null;
        // AppStartTest expects 1 after a single start, so this must restart from 0.
        LantavanApplication.sCount = 0;
        Tracker.mDimensionValue = "";
        // the animation loop lives on the main thread, whose queue each test empties
        ValueAnimator.clearAllAnimations();
    }
}
