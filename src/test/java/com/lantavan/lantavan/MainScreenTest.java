package com.lantavan.lantavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.CityAutocompleteHistory;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.view.CityAutocompleteFragment;
import com.lantavan.lantavan.view.MainActivity;
import com.lantavan.lantavan.view.SearchResultsActivity;
import com.lantavan.lantavan.view.about.AboutActivity;
import com.lantavan.utils.CacheData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen as the app starts it, with the API stand-in running: city overlay, location,
 * calendar, swap, search launch, search history, market choice, footer and back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHarness {

    @BeforeClass
    public static void startServer() throws Exception {
        startApiServer();
    }

    @AfterClass
    public static void stopServer() {
        stopApiServer();
    }

    /**
     * Keeps the adapter's order, so comparing the result to a list checks the order of suggestions
     * as well as their names.
     */
    static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((CityAutocomplete) adapter.getItem(i)).nom);
        }
        return names;
    }

    /**
     * Looks the city up among those the screen loaded for the current market; a name not found
     * there fails the test with that name as the message.
     */
    static CityAutocomplete city(MainActivity main, String name) {
        for (CityAutocomplete city : main.mCitiesAutocompleteInDb) {
            if (city.nom.equals(name)) {
                return city;
            }
        }
        throw new AssertionError(name);
    }

    /** Taps a city field and lets the overlay's transaction run. */
    static void open(View field) {
        // Ten 10 ms frames let the overlay's fragment transaction and animation run.
        field.performClick();
        idle(100);
    }

    static void type(CityAutocompleteFragment fragment, String text, List<String> expected) {
        fragment.city_field.setText(text);
        // A failed request can leave the spinner visible, so a shown error toast also counts as
        // settled; without that, the fallback case would time out after 20 seconds.
        waitFor("suggestions " + expected, () -> names(fragment.mCityAutocompleteAdapter).equals(expected)
                && (fragment.waiter_cities.getVisibility() == View.GONE || fragment.mErrorToastAlreadyShown));
    }

    /**
     * Adds whole days to the current moment, keeping the time of day.
     */
    static Date inDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    /** The API stand-in raises its prices on Fridays and Sundays. */
    static boolean pricier(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        return calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /** Searches are for three days on, or four when the third is a pricier day. */
    static final int SEARCH_DAYS = pricier(inDays(3)) ? 4 : 3;

    /**
     * Sets both cities and the date through the screen's callbacks instead of the overlays.
     */
    static void launchSearch(MainActivity main, String from, String to) {
        main.onFromCitySelected(city(main, from));
        main.onToCitySelected(city(main, to));
        main.onCalendarValidate(inDays(SEARCH_DAYS));
        // Cleared before every click so each call starts from the same state as a first press of
        // the launch button.
        main.mLaunchButtonIsClicked = false;
        main.search_engine_view.mNavActivityLauncherButton.performClick();
    }

    @Test
    public void cityOverlayFiltersLocallyThenAsksTheApiAndPicksCities() {
        MainActivity main = startApp().get();
        CityAutocompleteFragment fragment = main.mCityFragment;

        open(main.search_engine_view.from_city_field);
        assertTrue(main.mCityFragmentVisible);
        type(fragment, "L", List.of("Lyon", "Lille", "Londres"));
        type(fragment, "Lo", List.of("Londres"));
        // Done with a single suggestion picks it and closes the overlay.
        fragment.city_field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Londres", main.search_engine_view.from_city_field.getText().toString());
        assertFalse(main.mCityFragmentVisible);

        // The arrival is limited to the cities the API links to the departure.
        open(main.search_engine_view.to_city_field);
        type(fragment, "Ma", List.of("Manchester"));
        fragment.autocomplete_results_list.performItemClick(null, 0, 0);
        assertEquals("Manchester", main.search_engine_view.to_city_field.getText().toString());
        // Both picks, one departure and one arrival, are stored in the city history.
        assertEquals(2, main.mCityHistoryDao.findAll().size());
        // After an arrival is picked the calendar overlay opens by itself, once the delayed work
        // has run.
        idle(400);
        assertTrue(main.mCalendarFragmentVisible);
    }

    @Test
    public void enterWithoutSuggestionWarnsAndFailedRequestsFallBackToLocalCities() {
        MainActivity main = startApp().get();
        CityAutocompleteFragment fragment = main.mCityFragment;
        open(main.search_engine_view.from_city_field);

        // Done with no suggestion shows the error toast and leaves the overlay open.
        type(fragment, "Zz", List.of());
        fragment.city_field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(main.getString(R.string.error_ville_message), ShadowToast.getTextOfLatestToast());
        assertTrue(main.mCityFragmentVisible);

        fragment.button_clean_city.performClick();
        assertEquals("", fragment.city_field.getText().toString());
        assertEquals(View.VISIBLE, fragment.history_results_list.getVisibility());

        // Nothing listens on port 1, so the autocomplete request fails. The overlay then falls
        // back to the local cities and shows the no-more-cities toast.
        prefs().edit().putString("auto_complete_endpoint", "http://localhost:1/v1.0").commit();
        type(fragment, "Ma", List.of("Marseille"));
        assertEquals(main.getString(R.string.error_plus_de_ville_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void departureComesFromTheLocationUnlessRefused() {
        MainActivity main = startApp().get();
        CityAutocompleteFragment fragment = main.mCityFragment;
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        open(main.search_engine_view.from_city_field);

        fragment.header_history.performClick();
        // Robolectric records a permission request as a started-for-result intent carrying the
        // requested names.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        assertArrayEquals(permissions, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // Both permissions refused: the location header is hidden but still takes up its space.
        fragment.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(View.INVISIBLE, fragment.header_history.getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        LocationManager locationManager = main.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(45.75);
        location.setLongitude(4.85);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        fragment.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Granted with a network fix on record, the departure is filled from the city found for
        // that fix.
        waitFor("the located city", () -> main.current_city_from != null);
        assertEquals("Lyon", main.search_engine_view.from_city_field.getText().toString());

        // of two fixes, the one of smaller accuracy radius
        location.setAccuracy(2000);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(43.30);
        gps.setLongitude(5.37);
        gps.setAccuracy(10);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        fragment.header_history.performClick();
        waitFor("the GPS city", () -> main.current_city_from.name.equals("Marseille"));
    }

    @Test
    public void locationWorkEndsWithTheScreen() {
        ActivityController<MainActivity> controller = startApp();
        CityAutocompleteFragment fragment = controller.get().mCityFragment;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = controller.get().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        open(controller.get().search_engine_view.from_city_field);

        // no fix yet: the app listens for one, and asks the API for the city of another
        fragment.header_history.performClick();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(45.75);
        location.setLongitude(4.85);
        // Starts the city lookup for a fix by hand; the request-queue listener records when that
        // lookup's request finishes.
        fragment.fillCityWithGeolocs(location);
        boolean[] answered = {false};
        AppController.getInstance(fragment.getActivity()).getRequestQueue().addRequestFinishedListener(request -> answered[0] = true);

        // Destroying the screen must remove the location listener, while the lookup already sent
        // still completes and is waited for within the test.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        waitFor("the late answer", () -> answered[0]);
    }

    @Test
    public void calendarOffersTodayTo270DaysAndFillsTheDate() {
        MainActivity main = startApp().get();
        main.search_engine_view.date_go_layout.performClick();
        idle(100);

        DatePickerDialog dialog = main.mCalendarFragment.dialog;
        assertTrue(dialog.isShowing());
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(dialog.getDatePicker().getMinDate() - now) < 60000);
        // The picker's range is 270 days plus one second: 86400000 × 270 + 1000 = 23328001000 ms
        // between its minimum and maximum.
        assertEquals(86400000L * 270 + 1000, dialog.getDatePicker().getMaxDate() - dialog.getDatePicker().getMinDate());

        Calendar chosen = Calendar.getInstance();
        chosen.setTime(inDays(10));
        dialog.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // The chosen date fills the field as day/month/year, and the calendar overlay closes.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(chosen.getTime()), main.search_engine_view.date_go.getText().toString());
        assertFalse(main.mCalendarFragmentVisible);
    }

    @Test
    public void swapButtonExchangesTheCities() {
        MainActivity main = startApp().get();
        main.onFromCitySelected(city(main, "Paris"));
        main.onToCitySelected(city(main, "Lyon"));

        main.search_engine_view.button_switch.performClick();
        // A full second of frames lets the swap animation end before the fields are read.
        idle(1000);
        assertEquals("Lyon", main.search_engine_view.from_city_field.getText().toString());
        assertEquals("Paris", main.search_engine_view.to_city_field.getText().toString());
        // The swap exchanges the selected cities as well as the field texts.
        assertEquals("Paris", main.current_city_to.name);
    }

    @Test
    public void searchStartsOnlyWithAFullFormAndIsSavedCachedAndCounted() {
        MainActivity main = startApp().get();
        // With an empty form the launch button starts nothing.
        main.search_engine_view.mNavActivityLauncherButton.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        launchSearch(main, "Paris", "Lyon");
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        // The results screen receives the search as a serializable extra.
        assertEquals("Lyon", ((Search) results.getSerializableExtra("search_terms")).to_city.name);
        // The search is saved in the background, and the search counter in preferences goes up
        // with it.
        waitFor("the saved search", () -> main.mSearchDao.findAll().size() == 1);
        assertEquals(1, prefs().getInt("nb_total_searches", 0));

        // A fresh main screen refills its form from the search kept in CacheData.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Paris", CacheData.getInstance(main).getCurrentSearch().from_city.name);
        assertEquals("Lyon", restarted.search_engine_view.to_city_field.getText().toString());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(inDays(SEARCH_DAYS)), restarted.search_engine_view.date_go.getText().toString());
    }

    @Test
    public void searchHistoryListsNewestFirstRefillsTheFormAndIsDeletedOnConfirmation() {
        MainActivity main = startApp().get();
        launchSearch(main, "Paris", "Lyon");
        waitFor("the first search", () -> main.mSearchAdapter.getCount() == 1);
        launchSearch(main, "Paris", "Marseille");
        waitFor("the second search", () -> main.mSearchAdapter.getCount() == 2);
        // Repeating a search moves it to the top instead of adding a row, so the count stays at 2.
        launchSearch(main, "Paris", "Lyon");
        idle(100);
        waitFor("the repeated search first", () -> ((Search) main.mSearchAdapter.getItem(0)).to_city.name.equals("Lyon"));
        assertEquals(2, main.mSearchAdapter.getCount());

        // the form above the searches and the footer below them are rows with no search
        main.mSearchesList.performItemClick(null, 0, 0);
        main.mSearchesList.performItemClick(null, 3, 0);
        // Lille is set first so the test can see that clicking a search overwrites the departure.
        main.onFromCitySelected(city(main, "Lille"));
        // Row 2 is the older search, Paris to Marseille, since the repeated Lyon search now sits
        // in row 1.
        main.mSearchesList.performItemClick(null, 2, 0);
        assertEquals("Paris", main.search_engine_view.from_city_field.getText().toString());
        assertEquals("Marseille", main.search_engine_view.to_city_field.getText().toString());
        assertTrue(main.mCalendarFragmentVisible);

        main.search_engine_view.clean_search_history_button.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_delete_history_message), shadowOf(confirm).getMessage().toString());
        // Confirming empties both the list and the database, and hides the history header.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the emptied history", () -> main.mSearchAdapter.getCount() == 0);
        assertEquals(0, main.mSearchDao.findAll().size());
        assertEquals(View.GONE, main.search_engine_view.search_history_header_layout.getVisibility());
    }

    @Test
    public void cityHistoryKeepsOneRowPerCityNewestFirst() throws Exception {
        MainActivity main = startApp().get();
        main.onFromCitySelected(city(main, "Paris"));
        Date first = main.mCityHistoryDao.findAll().get(0).search_date;
        // The short sleep ensures that a later selection gets a newer timestamp than the first.
        Thread.sleep(5);
        main.onFromCitySelected(city(main, "Lyon"));
        main.onFromCitySelected(city(main, "Paris"));

        List<CityAutocompleteHistory> rows = main.mCityHistoryDao.findAll();
        assertEquals(2, rows.size());
        // The first Paris row, id 1, is updated in place with a newer date rather than being
        // duplicated.
        assertTrue(main.mCityHistoryDao.queryForEq("id", 1).get(0).search_date.after(first));
        open(main.search_engine_view.from_city_field);
        assertEquals(List.of("Paris", "Lyon"), names(main.mCityFragment.mCityHistoryAdapter));
    }

    @Test
    public void firstStartAsksForTheMarketAndAChoiceReloadsItsCities() {
        MainActivity main = startApp().get();
        // On first start the screen asks for the market, and its message names the current one,
        // France.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.select_market_title), shadowOf(ask).getTitle().toString());
        assertTrue(shadowOf(ask).getMessage().toString().contains("France"));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);

        DialogFragment selector = (DialogFragment) main.getFragmentManager().findFragmentByTag("marketSelector");
        AlertDialog list = (AlertDialog) selector.getDialog();
        assertEquals("Royaume-Uni", list.getListView().getAdapter().getItem(3).toString());
        assertEquals(7, list.getListView().getAdapter().getCount());
        // Choosing Royaume-Uni stores its country, publisher code and currency, and reloads the
        // cities for that market: 4 of them, with Manchester second.
        shadowOf(list).clickOnItem(3);
        assertEquals("GB", prefs().getString("market_country", ""));
        assertEquals("KBGB", prefs().getString("publisher_code", ""));
        assertEquals("GBP", prefs().getString("default_currency", ""));
        waitFor("the cities of the market", () -> main.mCitiesAutocompleteInDb.size() == 4);
        assertEquals("Manchester", main.mCitiesAutocompleteInDb.get(1).nom);
        // The news item is hidden after the switch to the GB market.
        assertEquals(View.GONE, main.services_kb_view.mItemNews.getVisibility());
    }

    @Test
    public void footerOpensTheMarketNewsAndAbout() {
        MainActivity main = startApp().get();
        assertEquals(View.VISIBLE, main.services_kb_view.mItemNews.getVisibility());
        main.services_kb_view.mItemNews.performClick();
        assertTrue(main.mWebviewBlogFragmentVisible);
        // The blog page comes from the blog_urlFR value that the fetched config stored.
        assertEquals("http://localhost:8765/pages/blog_fr.html", shadowOf(main.mWebviewBlogFragment.mWebview).getLastLoadedUrl());
        main.mWebviewBlogFragment.getView().findViewById(R.id.webview_close_button).performClick();
        assertFalse(main.mWebviewBlogFragmentVisible);

        prefs().edit().putString("deals_urlFR", "http://localhost:8765/pages/deals.html").commit();
        // reloadUrl reads deals_urlFR again, so a value changed in preferences is loaded.
        main.mWebviewDealsFragment.reloadUrl();
        assertEquals("http://localhost:8765/pages/deals.html", shadowOf(main.mWebviewDealsFragment.mWebview).getLastLoadedUrl());

        main.services_kb_view.mAboutButton.performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheOverlayFirstAndLeavesOnlyOnASecondPress() {
        MainActivity main = startApp().get();
        open(main.search_engine_view.from_city_field);
        // The first Back only closes the open overlay.
        main.onBackPressed();
        assertFalse(main.mCityFragmentVisible);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // The next Back shows the quit toast, and only a second press after that finishes the
        // screen.
        assertEquals(main.getString(R.string.quit_confirmation_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
