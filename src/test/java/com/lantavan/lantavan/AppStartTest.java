package com.lantavan.lantavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.view.MainActivity;
import com.lantavan.lantavan.view.SplashScreenActivity;
import com.lantavan.utils.CacheData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: the application, the splash screen with its config and first-run seeding, the main
 * screen it opens, and the versioning dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppHarness {

    @Test
    public void splashSeedsFirstRunAndOpensMainScreenWithBundledConfigOffline() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals("1.0.0", ((TextView) splash.findViewById(R.id.version_number)).getText().toString());
        // The config is written in the background, so the test runs the looper until the splash
        // starts its next activity.
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The presence of the version key marks the point where the bundled config has been
        // written to preferences.
        waitFor("the bundled config", () -> prefs().contains("version"));
        assertEquals("http://localhost:8765/v1.0", prefs().getString("routes_endpoint", ""));
        assertEquals("FR", prefs().getString("market_country", ""));
        assertEquals("KBFR", prefs().getString("publisher_code", ""));
        assertEquals("EUR", prefs().getString("default_currency", ""));
        // The partner whitelists of the bundled config are loaded into CacheData as well as the
        // preference values.
        assertArrayEquals(new int[]{101, 102, 104, 105}, CacheData.getInstance(splash).getPartnersWhitelist("GB"));
        // resetApp sets the counter back to 0 after each test, so 1 here means the application
        // counted this single start once.
        assertEquals(1, LantavanApplication.sCount);

        // A main screen built without the splash's intent still reads the seeded cities from the
        // database: 7 of them, with Paris first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(7, main.mCitiesAutocompleteInDb.size());
        assertEquals("Paris", main.mCitiesAutocompleteInDb.get(0).nom);
    }

    @Test
    public void remoteConfigReplacesTheStoredOneWhileOfflineKeepsIt() throws Exception {
        // With a stored version and no server, the bundled config must not replace it, although
        // its whitelists are still loaded.
        prefs().edit().putString("version", "0.9").commit();
        runSplash();
        waitFor("the whitelists of the bundled config", () -> CacheData.getInstance(RuntimeEnvironment.getApplication()).getPartnersWhitelist("FR") != null);
        assertEquals("0.9", prefs().getString("version", ""));
        // Clears the app's singletons in the middle of the test so the second splash run starts
        // fresh, while the stored preferences are kept.
        resetApp();

        startApiServer();
        try {
            runSplash();
            waitFor("the fetched config", () -> prefs().getString("version", "").equals("1.0.0"));
            assertEquals("http://localhost:8765/v1.0", prefs().getString("requester_endpoint", ""));
            assertEquals("http://localhost:8765/pages/blog_fr.html", prefs().getString("blog_urlFR", ""));
        } finally {
            stopApiServer();
        }
    }

    @Test
    public void blockingVersionKeepsTheUserOut() {
        // Type 1 is the blocking version: the dialog cannot be dismissed, and its negative button
        // leads nowhere.
        prefs().edit().putString("version", "1.0.0").putInt("type", 1).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        waitFor("the versioning dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.versioning_default_blocked_title), shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertNull(shadowOf(splash).getNextStartedActivity());

        prefs().edit().putInt("type", 2).commit();
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // getLatestAlertDialog still returns the blocking dialog until the new splash shows its
        // own, so the test waits until the two are different.
        waitFor("the mandatory update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // The positive button of the mandatory update opens the store's market URI, and Back on
        // that dialog finishes the splash.
        assertEquals("market://details?id=com.lantavan.gopili", shadowOf(splash).getNextStartedActivity().getDataString());
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void optionalVersionLetsTheUserInAfterTheDialog() {
        // Type 3 is the optional version and uses the stored title in place of the default one.
        prefs().edit().putString("version", "1.0.0").putInt("type", 3).putString("title", "Nouvelle version").commit();
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SplashScreenActivity splash = controller.get();
        waitFor("the versioning dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // back from elsewhere, the dialog is shown once, not twice
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Resuming must dismiss the first dialog before showing another, so only one versioning
        // dialog is visible at a time.
        controller.pause().resume();
        waitFor("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertFalse(first.isShowing());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nouvelle version", shadowOf(dialog).getTitle().toString());
        // Until the dialog is answered the splash starts nothing, and its negative button lets the
        // user through to the main screen.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertNotNull(shadowOf(splash).peekNextStartedActivity());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
