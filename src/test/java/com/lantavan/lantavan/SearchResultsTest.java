package com.lantavan.lantavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.adapter.SearchResultListAdapter;
import com.lantavan.lantavan.connect.JSONParser;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.SearchResult;
import com.lantavan.lantavan.model.referentiel.City;
import com.lantavan.lantavan.model.referentiel.Partner;
import com.lantavan.lantavan.model.referentiel.Requester;
import com.lantavan.lantavan.model.referentiel.Route;
import com.lantavan.lantavan.model.referentiel.Station;
import com.lantavan.lantavan.view.MainActivity;
import com.lantavan.lantavan.view.ReviewPopupFragment;
import com.lantavan.lantavan.view.SearchResultsActivity;
import com.lantavan.lantavan.view.WebviewPartnerActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A search as the main screen launches it, with the API stand-in running: the merged and sorted
 * departures, sorts, transport filter, day change, offers, review prompt and the partner page.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest extends AppHarness {

    @BeforeClass
    public static void startServer() throws Exception {
        startApiServer();
    }

    @AfterClass
    public static void stopServer() {
        stopApiServer();
    }

    /** Starts the app, searches from the main screen in three days and waits for the results. */
    static SearchResultsActivity search(String from, String to) {
        MainActivity main = startApp().get();
        MainScreenTest.launchSearch(main, from, to);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        waitForResults(results);
        return results;
    }

    static void waitForResults(SearchResultsActivity results) {
        waitFor("the results", () -> results.mWaiter.getVisibility() == View.GONE);
        idle(100);
    }

    static String shown(SearchResultsActivity results) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < results.mAdapter.getCount(); i++) {
            SearchResult row = (SearchResult) results.mAdapter.getItem(i);
            rows.append(new SimpleDateFormat("HH:mm").format(row.dep_date)).append(' ').append(row.transport_type)
                    .append(' ').append(row.price_converted).append(' ').append(row.offers.size()).append(';');
        }
        return rows.toString();
    }

    static SearchResult row(SearchResultsActivity results, String time, int type) {
        for (int i = 0; i < results.mAdapter.getCount(); i++) {
            SearchResult row = (SearchResult) results.mAdapter.getItem(i);
            if (new SimpleDateFormat("HH:mm").format(row.dep_date).equals(time) && row.transport_type == type) {
                return row;
            }
        }
        throw new AssertionError(time);
    }

    static void waitForShown(SearchResultsActivity results, String expected) {
        waitFor("rows " + expected, () -> shown(results).equals(expected));
    }

    static final String BY_PRICE = "23:00 2 15.0 1;07:30 2 19.0 1;08:00 4 35.0 1;12:00 1 45.0 2;06:00 1 55.0 2;"
            + "08:00 1 79.0 2;18:00 1 89.0 1;09:15 3 99.0 1;";

    @Test
    public void searchShowsTheMergedDeparturesOfTheWhitelistedPartnersByPrice() {
        SearchResultsActivity results = search("Paris", "Lyon");
        assertEquals("Paris", ((TextView) results.findViewById(R.id.results_from_city)).getText().toString());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(MainScreenTest.inDays(MainScreenTest.SEARCH_DAYS)), results.mDateText.getText().toString());
        // partner 106 (a 9,00 € bus) is not on the FR whitelist
        waitForShown(results, BY_PRICE);
        assertEquals(View.GONE, results.mEmptyMessage.getVisibility());
        assertEquals(View.VISIBLE, results.mToolbarFragment.mTransportsButtonLayout.getVisibility());

        View first = results.mAdapter.getView(0, null, results.mResultsList);
        assertEquals("23:00", ((TextView) first.findViewById(R.id.dep_hour)).getText().toString());
        assertEquals("06:00", ((TextView) first.findViewById(R.id.arr_hour)).getText().toString());
        assertEquals("Paris Bercy", ((TextView) first.findViewById(R.id.dep_station)).getText().toString());
        assertEquals("Lyon Perrache", ((TextView) first.findViewById(R.id.arr_station)).getText().toString());
        assertEquals("7h00m", ((TextView) first.findViewById(R.id.duration)).getText().toString());
        assertEquals("15,00 €", ((TextView) first.findViewById(R.id.price_entier)).getText().toString()
                + ((TextView) first.findViewById(R.id.price_centimes)).getText().toString());
        assertEquals("Cars Europe", ((TextView) first.findViewById(R.id.company_name)).getText().toString());
    }

    @Test
    public void sortButtonsOrderByDurationAndDeparture() {
        SearchResultsActivity results = search("Paris", "Lyon");
        waitForShown(results, BY_PRICE);
        results.mSortButtons[1].performClick();
        waitFor("the duration order", () -> shown(results).startsWith("09:15 3 99.0 1;08:00 1 79.0 2;"));
        assertTrue(shown(results).endsWith("07:30 2 19.0 1;23:00 2 15.0 1;"));
        assertTrue(results.mSortButtons[1].isSelected());
        assertFalse(results.mSortButtons[0].isSelected());

        results.mSortButtons[2].performClick();
        waitFor("the departure order", () -> shown(results).startsWith("06:00 1 55.0 2;07:30 2 19.0 1;08:00"));
        assertTrue(shown(results).endsWith("18:00 1 89.0 1;23:00 2 15.0 1;"));
    }

    @Test
    public void transportToolbarKeepsOneModeThenAddsAnother() {
        SearchResultsActivity results = search("Paris", "Lyon");
        waitForShown(results, BY_PRICE);
        results.mToolbarFragment.mButtonTransportBus.performClick();
        waitForShown(results, "23:00 2 15.0 1;07:30 2 19.0 1;");
        assertArrayEquals(new int[]{0, 2, 0, 0}, results.mTransportModes);

        results.mToolbarFragment.mButtonTransportPlane.performClick();
        waitForShown(results, "23:00 2 15.0 1;07:30 2 19.0 1;09:15 3 99.0 1;");
        results.mToolbarFragment.mButtonTransportBus.performClick();
        waitForShown(results, "09:15 3 99.0 1;");

        // the filters close after their animation, also when the toolbar has gone by then
        results.mToolbarFragment.mButtonValidateFilters.performClick();
        results.getFragmentManager().beginTransaction().remove(results.mToolbarFragment).commitNow();
        idle(500);
    }

    @Test
    public void aMaskWithLeadingZerosHidesTheFirstModesAndARecycledRowShowsOnlyItsOwnPrices() throws Exception {
        SearchResultsActivity results = search("Marseille", "Lille");
        ArrayList<SearchResult> rows = new ArrayList<>();
        JSONParser.getInstance(results).parseRequesterResults(new JSONArray().put(departure(1, 5900, "A").put("currency", "GBP"))
                .put(departure(2, 1999, "A").put("currency", "USD")), requester(101), rows);
        SearchResultListAdapter adapter = new SearchResultListAdapter(results, results, rows, new int[]{1, 2, 3, 4});
        assertEquals("GBP", rows.get(0).currency);

        View row = adapter.getView(0, null, results.mResultsList);
        assertEquals(View.VISIBLE, row.findViewById(R.id.original_currency_price).getVisibility());
        adapter.getView(1, row, results.mResultsList);
        assertEquals(View.GONE, row.findViewById(R.id.original_currency_price).getVisibility());

        adapter.getFilter().filter("0234");
        waitFor("the trains hidden", () -> adapter.getCount() == 1);
        assertEquals(2, ((SearchResult) adapter.getItem(0)).transport_type);
    }

    @Test
    public void dayButtonsMoveTheDateButNeverBeforeToday() {
        SearchResultsActivity results = search("Paris", "Lyon");
        results.findViewById(R.id.next_day_button).performClick();
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(MainScreenTest.inDays(MainScreenTest.SEARCH_DAYS + 1)), results.mDateText.getText().toString());
        for (int i = 0; i < 5; i++) {
            results.findViewById(R.id.previous_day_button).performClick();
        }
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(today, results.mDateText.getText().toString());
        waitForResults(results);
        // today's prices may be the stand-in's higher ones, in the same order
        waitFor("today's rows", () -> shown(results).replaceAll("[0-9]+\\.[0-9]+", "").equals(BY_PRICE.replaceAll("[0-9]+\\.[0-9]+", "")));
        assertEquals(today, new SimpleDateFormat("dd/MM/yyyy").format(((SearchResult) results.mAdapter.getItem(0)).dep_date));
    }

    @Test
    public void aRowWithSeveralOffersListsThemCheapestFirstAndOpensTheChosenOne() {
        SearchResultsActivity results = search("Paris", "Lyon");
        waitForShown(results, BY_PRICE);
        shadowOf(results.mResultsList).performItemClick(4);
        assertTrue(results.mOffersFragmentVisible);
        assertEquals(55.0f, results.mOffersFragment.mAdapter.mOffers.get(0).price_converted, 0);
        assertEquals("Rail Compare", results.mOffersFragment.mAdapter.mOffers.get(0).partner_name);
        assertEquals("Rail Direct", results.mOffersFragment.mAdapter.mOffers.get(1).partner_name);

        shadowOf(results.mOffersFragment.mOffersListview).performItemClick(1);
        assertFalse(results.mOffersFragmentVisible);
        Intent partner = shadowOf(results).getNextStartedActivity();
        assertEquals(WebviewPartnerActivity.class.getName(), partner.getComponent().getClassName());
        assertEquals("Rail Direct", ((Offer) partner.getSerializableExtra("offer_extra")).partner_name);
        assertEquals(2, ((SearchResult) partner.getSerializableExtra("search_result_extra")).offers.size());

        shadowOf(results.mResultsList).performItemClick(0);
        assertEquals("Bus Voyage", ((Offer) shadowOf(results).getNextStartedActivity().getSerializableExtra("offer_extra")).partner_name);
    }

    @Test
    public void aSearchBetweenUnlinkedCitiesShowsTheEmptyMessage() {
        SearchResultsActivity results = search("Marseille", "Lille");
        assertEquals(View.VISIBLE, results.mEmptyMessage.getVisibility());
        assertEquals(0, results.mAdapter.getCount());
    }

    static AlertDialog rate(SearchResultsActivity results, ReviewPopupFragment popup, float rating) {
        ((RatingBar) popup.view_rating.findViewById(R.id.rating_bar)).setRating(rating);
        return popup.dialog_rating;
    }

    @Test
    public void reviewPromptLeadsToTheStoreOrToAMail() {
        prefs().edit().putInt("nb_total_searches", 3).putLong("last_review_daytime", 0).commit();
        SearchResultsActivity results = search("Paris", "Lyon");
        ReviewPopupFragment popup = (ReviewPopupFragment) results.getFragmentManager().findFragmentByTag("reviewPopup");
        rate(results, popup, 5).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("market://details?id=com.lantavan.gopili", shadowOf(results).getNextStartedActivity().getData().toString());

        popup = new ReviewPopupFragment();
        popup.show(results.getFragmentManager(), "again");
        idle(100);
        rate(results, popup, 2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent mail = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + results.getString(R.string.feedback_email), mail.getData().toString());
    }

    @Test
    public void partnerPageFollowsTheRedirectShowsThePartnerThenSharesAndCloses() throws Exception {
        SearchResultsActivity results = search("Paris", "Lyon");
        waitForShown(results, BY_PRICE);
        shadowOf(results.mResultsList).performItemClick(0);
        WebviewPartnerActivity page = Robolectric.buildActivity(WebviewPartnerActivity.class,
                shadowOf(results).getNextStartedActivity()).setup().get();
        String link = shadowOf(page.mWebview).getLastLoadedUrl();
        assertTrue(link, link.startsWith("http://localhost:8765/v1.0/redirect.php?partner_id=102&origine="));

        HttpURLConnection redirect = (HttpURLConnection) new URL(link).openConnection();
        redirect.setInstanceFollowRedirects(false);
        assertEquals(302, redirect.getResponseCode());
        String partnerPage = redirect.getHeaderField("Location");

        WebViewClient client = shadowOf(page.mWebview).getWebViewClient();
        client.onPageStarted(page.mWebview, link, null);
        client.onPageFinished(page.mWebview, link);
        assertEquals(View.INVISIBLE, page.mWebview.getVisibility());
        assertTrue(page.waiterVisible);
        client.onPageStarted(page.mWebview, partnerPage, null);
        client.onPageFinished(page.mWebview, partnerPage);
        idle(500);
        assertEquals(View.VISIBLE, page.mWebview.getVisibility());
        assertEquals(View.INVISIBLE, page.waiter_layout.getVisibility());
        assertEquals(View.VISIBLE, page.share_button.getVisibility());

        // a link to the partner's app opens that app
        assertTrue(client.shouldOverrideUrlLoading(page.mWebview, "partnerapp://booking/42"));
        Intent app = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("partnerapp://booking/42", app.getDataString());

        page.share_button.performClick();
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Paris - Lyon le " + new SimpleDateFormat("dd/MM/yyyy").format(MainScreenTest.inDays(MainScreenTest.SEARCH_DAYS)) + " : " + link,
                share.getStringExtra(Intent.EXTRA_TEXT));

        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());

        // without an offer there is no partner to name
        Robolectric.buildActivity(WebviewPartnerActivity.class).setup();
    }

    static JSONObject departure(int type, int price, String partner) throws Exception {
        return new JSONObject().put("depature_date", "2030-01-10 06:00:00").put("arrival_date", "2030-01-10 08:00:00")
                .put("type_id", type).put("currency", "EUR").put("price", price).put("deepLink", "http://localhost/d")
                .put("partner_name", partner).put("duration", 7200).put("carrier_id", 1).put("carrier_real_name", "T")
                .put("departure_name", "").put("arrival_name", "");
    }

    static Requester requester(int partnerId) {
        Route route = new Route(new City(1, "Paris", 0, 0), new City(2, "Lyon", 0, 0),
                new Station(11, "Paris Gare de Lyon", 1, 0, 0), new Station(21, "Lyon Part-Dieu", 2, 0, 0));
        route.partner = new Partner();
        route.partner.id = partnerId;
        return new Requester(null, route, new Date(), false);
    }

    @Test
    public void sameTripOfSeveralPartnersMergesIntoOneRowWithOneOfferEach() throws Exception {
        runSplash();
        JSONParser parser = JSONParser.getInstance(AppController.mCtx);
        ArrayList<SearchResult> rows = new ArrayList<>();
        parser.parseRequesterResults(new JSONArray().put(departure(1, 5900, "A")).put(departure(2, 1900, "A")), requester(101), rows);
        parser.parseRequesterResults(new JSONArray().put(departure(1, 5500, "B"))
                .put(departure(1, 6000, "B").put("is_irrelevant", true)), requester(105), rows);
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(0).offers.size());
        assertEquals(55.0f, rows.get(0).price_converted, 0);

        parser.parseRequesterResults(new JSONArray().put(departure(1, 5000, "A")), requester(101), rows);
        assertEquals(2, rows.get(0).offers.size());
        assertEquals(50.0f, rows.get(0).offers.get(0).price_converted, 0);
        assertEquals(55.0f, rows.get(0).offers.get(1).price_converted, 0);
        assertEquals(50.0f, rows.get(0).price_converted, 0);
    }

    @Test
    public void onlyPartnersOfTheWhitelistAreAsked() {
        assertTrue(SearchResultsActivity.isWhitelisted(new int[]{101, 105}, 105));
        assertFalse(SearchResultsActivity.isWhitelisted(new int[]{101, 105}, 106));
        assertFalse(SearchResultsActivity.isWhitelisted(null, 101));
    }
}
