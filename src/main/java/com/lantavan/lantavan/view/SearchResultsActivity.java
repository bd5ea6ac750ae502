package com.lantavan.lantavan.view;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.adapter.ResultsFilterListener;
import com.lantavan.lantavan.adapter.SearchResultListAdapter;
import com.lantavan.lantavan.connect.JSONParser;
import com.lantavan.lantavan.connect.RequestSender;
import com.lantavan.lantavan.listener.RequesterErrorListener;
import com.lantavan.lantavan.listener.RequesterResponseListener;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.model.SearchResult;
import com.lantavan.lantavan.model.referentiel.Requester;
import com.lantavan.lantavan.model.referentiel.Route;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.utils.CacheData;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;

/**
 * Shows the departures of a search: the routes between the two cities are asked first, then each
 * route whose partner is on the market's whitelist is asked for its departures on the date. The
 * answers are merged into one list, sorted and filtered by transport mode.
 */
public class SearchResultsActivity extends AbstractActionBarActivity implements SearchResultsToolbarFragment.OnToolbarFragmentInteractionListener, AggregatedOffersFragment.OnAggregatedOffersFragmetListener, ReviewPopupFragment.OnReviewPopupFragmentInteractionListener {

    /**
     * Comes from the "search_terms" extra. Day changes replace dep_date with a new Date object,
     * which the identity checks on answers rely on.
     */
    public Search mSearch;
    /**
     * Every result of the current date, merged across partners by JSONParser.
     */
    public ArrayList<SearchResult> mResults = new ArrayList<>();
    /**
     * Shared with the adapter: slot i holds mode i + 1 when that mode is shown, 0 when hidden.
     */
    public int[] mTransportModes = {1, 2, 3, 4};
    public SearchResultListAdapter mAdapter;
    /**
     * Requester calls of the current date not yet answered; search() resets it.
     */
    public int mPendingRequests;
    /**
     * Keeps the review popup to at most once per instance of this screen.
     */
    public boolean mReviewPopupShown = false;

    public ListView mResultsList;
    public ProgressBar mWaiter;
    public TextView mEmptyMessage;
    public TextView mDateText;
    public Button[] mSortButtons;

    public FragmentManager mFragmentManager;
    public SearchResultsToolbarFragment mToolbarFragment;
    public AggregatedOffersFragment mOffersFragment;
    public boolean mOffersFragmentVisible = false;

    @Override
    public void attachBaseContext(Context newBase) {
        // ViewPump must wrap the base context so its interceptors see every view this screen
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        Tracker.trackScreenWithName("Results");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The caller must supply a Search under this key; without it the next lines throw
        // NullPointerException.
        mSearch = (Search) getIntent().getSerializableExtra("search_terms");

        ((TextView) findViewById(R.id.results_from_city)).setText(mSearch.from_city.name);
        ((TextView) findViewById(R.id.results_to_city)).setText(mSearch.to_city.name);
        mDateText = findViewById(R.id.results_date);
        mResultsList = findViewById(R.id.results_list);
        mWaiter = findViewById(R.id.results_waiter);
        mEmptyMessage = findViewById(R.id.results_empty_message);

        // The adapter starts empty and only gets data through refreshResults.
        mAdapter = new SearchResultListAdapter(this, this, new ArrayList<SearchResult>(), mTransportModes);
        mResultsList.setAdapter(mAdapter);
        mResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResult result = (SearchResult) mAdapter.getItem(position);
                // One offer opens at once; zero or several go to the aggregated overlay.
                if (result.offers.size() == 1) {
                    openOffer(result, result.offers.get(0));
                } else {
                    mOffersFragment.setSearchResult(result);
                    displayOffersFragment(true);
                }
            }
        });

        mFragmentManager = getFragmentManager();
        mToolbarFragment = (SearchResultsToolbarFragment) mFragmentManager.findFragmentById(R.id.toolbar_fragment);
        mOffersFragment = (AggregatedOffersFragment) mFragmentManager.findFragmentById(R.id.aggregated_offers_fragment);
        // The overlay starts hidden, matching mOffersFragmentVisible = false.
        mFragmentManager.beginTransaction().hide(mOffersFragment).commit();

        // 1 price, 2 duration, 3 departure, as SearchResultListAdapter numbers them
        mSortButtons = new Button[]{findViewById(R.id.sort_price_button), findViewById(R.id.sort_duration_button), findViewById(R.id.sort_departure_button)};
        for (int i = 0; i < mSortButtons.length; i++) {
            // Copied into a final local so each button's listener keeps its own criterion.
            final int criteria = i + 1;
            mSortButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSortCriteria(criteria);
                }
            });
        }
        // Selects the button of the adapter's starting criterion before the first search.
        setSortCriteria(mAdapter.current_sort_criteria);

        findViewById(R.id.previous_day_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDay(-1);
            }
        });
        findViewById(R.id.next_day_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDay(1);
            }
        });

        search();
    }

    /**
     * Asks the routes of the search, then the departures of each whitelisted route on its date.
     */
    public void search() {
        // Captured so the callbacks can compare it by identity with mSearch.dep_date and drop
        // answers of an earlier search.
        final Date date = mSearch.dep_date;
        mDateText.setText(new SimpleDateFormat("dd/MM/yyyy").format(date));
        // Empties the list at once instead of showing the previous date's departures while
        // waiting.
        mResults.clear();
        refreshResults();
        // Reset before any requester goes out; answers of an older date are dropped without
        // touching it.
        mPendingRequests = 0;
        mWaiter.setVisibility(View.VISIBLE);
        mEmptyMessage.setVisibility(View.GONE);
        // The transport filter stays hidden until a first result arrives in onRequesterDone.
        mToolbarFragment.displayButtonTransportLayout(false);

        final String market = LantavanApplication.getSharedPreferences().getString("market_country", "FR");
        String publisherCode = LantavanApplication.getSharedPreferences().getString("publisher_code", "KB");
        RequestSender.getInstance(this).getRoutes(mSearch.from_city.id, mSearch.to_city.id, market, publisherCode, new Response.Listener<ArrayList<Route>>() {
            @Override
            public void onResponse(ArrayList<Route> routes) {
                // Routes of an earlier date, arriving after a day change, are ignored.
                if (date != mSearch.dep_date) {
                    return;
                }
                // A market with no stored whitelist gets null, which matches no partner, so no
                // requester is sent.
                int[] whitelist = CacheData.getInstance(SearchResultsActivity.this).getPartnersWhitelist(market);
                for (Route route : routes) {
                    if (isWhitelisted(whitelist, route.getPartner().getId())) {
                        sendRequester(new Requester(SearchResultsActivity.this, route, date, false));
                    }
                }
                // With no requester sent, nothing would call onRequesterDone, so the search has to
                // end here.
                if (mPendingRequests == 0) {
                    onSearchFinished();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A routes error ends the current search with no results; errors of an earlier
                // date are ignored.
                if (date == mSearch.dep_date) {
                    onSearchFinished();
                }
            }
        });
    }

    /**
     * A null whitelist matches nothing; the ids are scanned in order.
     */
    public static boolean isWhitelisted(int[] whitelist, int partnerId) {
        if (whitelist != null) {
            for (int id : whitelist) {
                if (id == partnerId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Answers of an earlier date, arriving after a day change, are dropped: each search has its
     * own Date object, so the requester's date is compared by identity.
     */
    public void sendRequester(Requester requester) {
        // Counted before sending; each answer or error of the same date brings it back down once
        // in onRequesterDone.
        mPendingRequests++;
        requester.send(new RequesterResponseListener<JSONArray>(requester) {
            @Override
            public void onResponse(JSONArray response) {
                if (requester.getDate() == mSearch.dep_date) {
                    // The parser adds to mResults in place, merging with the answers of earlier
                    // partners.
                    JSONParser.getInstance(SearchResultsActivity.this).parseRequesterResults(response, requester, mResults);
                    onRequesterDone();
                }
            }
        }, new RequesterErrorListener(requester) {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (requester.getDate() == mSearch.dep_date) {
                    onRequesterDone();
                }
            }
        });
    }

    /**
     * Called once per requester of the current date, whether it answered or failed.
     */
    public void onRequesterDone() {
        mPendingRequests--;
        refreshResults();
        // Once shown, the transport filter stays visible until the next search hides it.
        if (!mResults.isEmpty()) {
            mToolbarFragment.displayButtonTransportLayout(true);
        }
        if (mPendingRequests == 0) {
            onSearchFinished();
        }
    }

    public void onSearchFinished() {
        mWaiter.setVisibility(View.GONE);
        // The empty message appears only after every request of the date has ended.
        mEmptyMessage.setVisibility(mResults.isEmpty() ? View.VISIBLE : View.GONE);
        // A popup is built each time just to ask whether it may show; mReviewPopupShown keeps it
        // to one display.
        ReviewPopupFragment reviewPopup = new ReviewPopupFragment();
        if (!mReviewPopupShown && reviewPopup.isReviewAuthorizedToDisplay()) {
            mReviewPopupShown = true;
            reviewPopup.show(mFragmentManager, "reviewPopup");
        }
    }

    /**
     * Gives the adapter a snapshot of the results, sorted by the chosen criterion, then applies
     * the transport filter to it.
     */
    public void refreshResults() {
        // The adapter gets a copy, so its sorting and filtering never reorder mResults, which
        // later answers keep adding to.
        mAdapter.setData(new ArrayList<>(mResults));
        mAdapter.sortByCurrentCriteria();
        // The four slots are joined into one string: with modes 1 and 3 hidden the mask is "0204".
        String mask = "";
        for (int mode : mTransportModes) {
            mask += mode;
        }
        // Android filters run off the main thread and hand their result to the listener later.
        mAdapter.getFilter().filter(mask, new ResultsFilterListener());
    }

    public void setSortCriteria(int criteria) {
        mAdapter.current_sort_criteria = criteria;
        for (int i = 0; i < mSortButtons.length; i++) {
            // Criteria are numbered from 1, so button i matches criterion i + 1.
            mSortButtons[i].setSelected(i + 1 == criteria);
        }
        refreshResults();
    }

    /**
     * Moves the search date by the given number of days, never before today, and searches again.
     */
    public void changeDay(int days) {
        // Today at midnight. The moved date keeps the time of dep_date, so any time today is
        // allowed and yesterday is refused: today 15:00 moved by -1 falls before today 00:00.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar date = Calendar.getInstance();
        date.setTime(mSearch.dep_date);
        date.add(Calendar.DAY_OF_YEAR, days);
        if (date.before(today)) {
            return;
        }
        Tracker.trackOnDateChange();
        // A new Date object, not a changed one, which is what makes the callbacks of the old date
        // drop their answers.
        mSearch.dep_date = date.getTime();
        search();
    }

    public void openOffer(SearchResult searchResult, Offer offer) {
        Intent intent = new Intent(this, WebviewPartnerActivity.class);
        intent.putExtra("search_result_extra", searchResult);
        intent.putExtra("offer_extra", offer);
        intent.putExtra("search_extra", mSearch);
        startActivity(intent);
    }

    public void displayOffersFragment(boolean visible) {
        if (visible) {
            mFragmentManager.beginTransaction().show(mOffersFragment).commit();
        } else {
            mFragmentManager.beginTransaction().hide(mOffersFragment).commit();
        }
        // Mirrors the hide or show so onBackPressed knows what the back key should close.
        mOffersFragmentVisible = visible;
    }

    @Override
    public void onBackPressed() {
        // Back closes the offers overlay first, then the transport box, and only then leaves the
        // screen.
        if (mOffersFragmentVisible) {
            displayOffersFragment(false);
        } else if (mToolbarFragment.isOpenedTransportsMainLayoutVisible()) {
            mToolbarFragment.hideBoxLayout();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen instead of starting its parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // OnToolbarFragmentInteractionListener

    @Override
    public void onTransportModeActived(int transportActived) {
        // Mode n lives in slot n - 1, so n must be 1 to 4 or this throws
        // ArrayIndexOutOfBoundsException.
        mTransportModes[transportActived - 1] = transportActived;
        Tracker.trackOnFilterChange();
        refreshResults();
    }

    @Override
    public void onTransportModeDisabled(int transportDisabled) {
        mTransportModes[transportDisabled - 1] = 0;
        Tracker.trackOnFilterChange();
        refreshResults();
    }

    @Override
    public void onAllTransportModesState(int[] stateFilters) {
        // Copies four entries; stateFilters must hold at least four, laid out like
        // mTransportModes.
        System.arraycopy(stateFilters, 0, mTransportModes, 0, mTransportModes.length);
        Tracker.trackOnFilterChange();
        refreshResults();
    }

    // OnAggregatedOffersFragmetListener

    @Override
    public void onAggrOfferClick(SearchResult searchResult, Offer selectedOffer) {
        displayOffersFragment(false);
        openOffer(searchResult, selectedOffer);
    }

    @Override
    public void onAggrOffersFragmentDismiss() {
        displayOffersFragment(false);
    }

    // OnReviewPopupFragmentInteractionListener

    @Override
    public void onReviewPopupMustRedirectToStore() {
        openStorePage();
    }

    @Override
    public void onReviewPopupMustRedirectToMail() {
        // The address comes from the resources; the chooser lets the user pick the mail app.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getResources().getString(R.string.feedback_email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.review_mail_subject));
        startActivity(Intent.createChooser(mail, null));
    }
}
