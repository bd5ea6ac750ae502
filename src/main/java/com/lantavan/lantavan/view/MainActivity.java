/*
 * Hosts the home search screen: a list whose header is the search form, whose rows are past
 * searches from the database and whose footer links to services, plus overlay fragments for city
 * choice, marketplace, blog and deals, and a calendar dialog. onCreate loads cities, city history
 * and searches through ORMLite DAOs, builds the list, restores the last cached search and may ask
 * the user to confirm a market. The chosen cities and outbound date live in current_city_from,
 * current_city_to and current_date_go. Fragment callbacks update these fields, and
 * launchCurrentSearch reads them to save the search and open SearchResultsActivity. Each overlay
 * has a visibility flag kept in step by displayFragment, and onBackPressed closes the open overlay
 * before offering to quit. A marketplace message-count poll runs on a main-thread handler; it
 * starts on login success and stops on pause or login failure.
 */
package com.lantavan.lantavan.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.toolbox.DiskBasedCache;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.adapter.SearchHistoryAdapter;
import com.lantavan.lantavan.connect.MarketplaceSession;
import com.lantavan.lantavan.database.DatabaseHelper;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.database.dao.CityAutocompleteDao;
import com.lantavan.lantavan.database.dao.CityAutocompleteHistoryDao;
import com.lantavan.lantavan.database.dao.SearchDao;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.CityAutocompleteHistory;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.model.referentiel.City;
import com.lantavan.lantavan.util.ContextInit;
import com.lantavan.lantavan.view.about.AboutActivity;
import com.lantavan.utils.CacheData;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the callback interface of each hosted fragment, so selections and dismissals come
 * back here and update the shared form state and visibility flags.
 */
public class MainActivity extends AbstractActionBarActivity implements CityAutocompleteFragment.OnCityAutocompleteListener, CustomCalendarFragment.OnCalendarFragmentInteractionListener, WebviewMarketplaceFragment.OnMarketplaceListener, WebviewBlogFragment.OnWebviewBlogFragmentListener, WebviewDealsFragment.OnWebviewDealsFragmentListener, MarketSelectionFragment.OnMarketSelectionFragmentInteractionListener {

    /**
     * Search being built or last launched. It is replaced by a tap on a history row, by
     * launchCurrentSearch, and by setHistoryAndCalendarForCitySelected once both cities are set
     * without a date.
     */
    public Search mCurrentSearch;
    /**
     * Snapshot of the Search table, loaded in onCreate and reloaded on a worker thread after each
     * launched search, then handed to mSearchAdapter.
     */
    public ArrayList<Search> mSearchesInDb;
    /**
     * Autocomplete cities loaded in onCreate. onSelectMarket clears and refills this same list
     * object, which is also the one given to mCityFragment.
     */
    public ArrayList<CityAutocomplete> mCitiesAutocompleteInDb;
    /**
     * City history rows, reread after each city pick and pushed to mCityFragment so recent choices
     * are offered.
     */
    public ArrayList<CityAutocompleteHistory> mCitiesAutocompleteInHistory;

    public SearchHistoryAdapter mSearchAdapter;
    public ListView mSearchesList;

    public CityAutocompleteDao mCityDao;
    public CityAutocompleteHistoryDao mCityHistoryDao;
    public SearchDao mSearchDao;

    /**
     * Which date field opened the calendar: 1 for the outbound date, 2 for the return date.
     * onCalendarValidate only writes a date when this is 1.
     */
    public int currentDateFragmentNature;

    /**
     * Form state read by launchCurrentSearch. A null value means the field is empty, so launching
     * shakes that field instead of searching.
     */
    public City current_city_from;
    public City current_city_to;
    public Date current_date_go;

    public ActionBar mActionBar;
    public ImageButton marketplace_button;

    /**
     * Platform FragmentManager. The city, marketplace, blog and deals fragments are looked up from
     * the layout; the calendar fragment is created in code.
     */
    public FragmentManager mFragmentManager;
    public CustomCalendarFragment mCalendarFragment;
    public CityAutocompleteFragment mCityFragment;
    public WebviewMarketplaceFragment mMarketplaceFragment;
    public WebviewBlogFragment mWebviewBlogFragment;
    public WebviewDealsFragment mWebviewDealsFragment;

    public RelativeLayout mFragmentsLayout;

    public ActivityMainHeaderView search_engine_view;
    public ActivityMainFooterView services_kb_view;

    /**
     * These flags mirror whether each overlay is shown. displayFragment only commits a transaction
     * when the flag differs from the request, so a flag out of step with the screen would block
     * the next show or hide.
     */
    public boolean mCityFragmentVisible = false;
    public boolean mCalendarFragmentVisible = false;
    public boolean mMarketplaceFragmentVisible = false;
    public boolean mWebviewBlogFragmentVisible = false;
    public boolean mWebviewDealsFragmentVisible = false;

    /**
     * Time in milliseconds of the back press that showed the quit toast. A second press within
     * 5000 ms of it leaves the activity.
     */
    public long lastBackPress = 0;

    /**
     * Set when a search is launched; onResume then hides the city fragment without animation on
     * the way back from results.
     */
    public boolean openedFromBackFromSearchResults = false;
    /**
     * Blocks repeated launches from quick taps on the search button until onResume clears it.
     */
    public boolean mLaunchButtonIsClicked = false;

    /**
     * Market code remembered at creation, or after the last switch, so onResume can spot a change
     * to the stored market_country made while this activity was paused.
     */
    public String country_code;

    /**
     * Set by onActivityResult so that the onResume which follows skips the marketplace login check
     * once.
     */
    public boolean mComeFromActivityResultTicketDepot = false;

    /**
     * Handler created on the main thread in onCreate; it runs and reposts mPollMessagesChecker.
     */
    public Handler mPollMessagesNumberHandler;

    /**
     * Asks the marketplace session for the message count, then reposts itself after
     * messages_polling_interval seconds. The default of 60 gives 60 * 1000 = 60000 ms. Calling run
     * directly starts the loop; removeCallbacks stops it.
     */
    public Runnable mPollMessagesChecker = new Runnable() {
        @Override
        public void run() {
            MarketplaceSession.getInstance(getApplicationContext()).getMessagesNumber();
            mPollMessagesNumberHandler.postDelayed(mPollMessagesChecker, LantavanApplication.getSharedPreferences().getInt("messages_polling_interval", 60) * 1000);
        }
    };

    /**
     * Wraps the base context with ViewPump so layout inflation in this activity passes through
     * ViewPump.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Colors the status bar from a color resource on API 21 and later, and does nothing on older
     * versions. Translucent status must be cleared and system bar drawing enabled for
     * setStatusBarColor to take effect.
     */
    public final void changeStatusBarColor(int color_resource) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(color_resource));
        }
    }

    /**
     * Builds the home list: an adapter over mSearchesInDb, the search form as header and the
     * service links as footer, each wired with listeners that open overlays or change form state.
     * It must run after the DAOs, mSearchesInDb and the fragments are set, because the listeners
     * and the item click use them.
     */
    public void createSearchList() {
        mSearchAdapter = new SearchHistoryAdapter(this);
        mSearchAdapter.setData(mSearchesInDb);

        mSearchAdapter.notifyDataSetChanged();

        mSearchesList = (ListView) findViewById(R.id.searches);

        // Both city fields open the same fragment. setCityType then tells it whether the pick is a
        // departure (1) or an arrival (2).
        OnClickListener fromPlace = new OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCityFragment(true, false, true);
                mCityFragment.setCityType(1);
            }
        };
        OnClickListener toPlace = new OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCityFragment(true, false, true);
                mCityFragment.setCityType(2);
            }
        };

        // Both date fields open the same calendar; currentDateFragmentNature records which field
        // asked.
        OnClickListener dateGo = new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDateFragmentNature = 1;
                showCalendarFragment();
            }
        };

        OnClickListener dateReturn = new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDateFragmentNature = 2;
                showCalendarFragment();
            }
        };

        OnClickListener swapCities = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCities();
            }
        };

        // Created on the main thread, so the worker that clears the table can empty the adapter
        // and hide the history section back on the UI thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mSearchAdapter.mSearchesList.clear();
                mSearchAdapter.notifyDataSetChanged();
                search_engine_view.displaySearchHistory(false);
            }
        };

        OnClickListener deleteHistory = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first. Only the positive button sends the analytics event
                // and deletes anything; the negative button just cancels the dialog.
                final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(R.string.alert_delete_history_title);
                alert.setMessage(R.string.alert_delete_history_message);
                alert.setPositiveButton(R.string.alert_delete_history_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Tracker tracker;

                        // Sends a Google Analytics event for the history deletion before the
                        // delete starts.
                        tracker = com.lantavan.lantavan.util.Tracker.getDefaultTracker();
                        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                                .set("&ec", "PKI-USERS-ACTIONS")
                                .set("&ea", "Historique de recherche");
                        eventBuilder.set("&el", "Suppression historique");
                        eventBuilder.setCustomDimension(1, com.lantavan.lantavan.util.Tracker.getDimensionValue());
                        tracker.send(eventBuilder.build());

                        // Clears the whole Search table off the main thread. The message is sent
                        // only after clearTable returns, so on a SQLException the list on screen
                        // stays as it was.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    TableUtils.clearTable(mSearchDao.getConnectionSource(), Search.class);
                                    handler.sendEmptyMessage(0);
                                } catch (SQLException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).start();
                        dialog.dismiss();
                    }
                });
                alert.setNegativeButton(R.string.alert_delete_history_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.create().show();
            }
        };

        OnClickListener launchSearch = new OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCurrentSearch();
            }
        };

        // click sur vendre un billet
        OnClickListener sellTicketClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lantavan.lantavan.util.Tracker.trackTapOnMenuItem("Revendre un billet");
                com.lantavan.lantavan.util.Tracker.trackScreenWithName("SellTicket");
                // Reads the page URL from shared preferences, which supply a built-in default. The
                // URL is loaded before the overlay slides in.
                String sellTicket = LantavanApplication.getSharedPreferences().getString("marketplace_sell_ticket_page_url", "https://api.travelapp.example/v1.0");
                mMarketplaceFragment.loadUrl(sellTicket);
                displayMarketplaceFragment(true, false, true);
            }
        };

        // click sur le blog
        OnClickListener blogClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lantavan.lantavan.util.Tracker.trackTapOnMenuItem("Actualités transport");
                com.lantavan.lantavan.util.Tracker.trackScreenWithName("Blog");
                // reloadUrl runs on every open, so the blog page is fetched again each time the
                // overlay is shown.
                mWebviewBlogFragment.reloadUrl();
                displayWebviewBlogFragment(true, false, true);
            }
        };

        // click sur les bons plans
        OnClickListener dealsClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lantavan.lantavan.util.Tracker.trackTapOnMenuItem("Bons Plans");
                com.lantavan.lantavan.util.Tracker.trackScreenWithName("Deals");
                // Same pattern as the blog: the deals page reloads on each open.
                mWebviewDealsFragment.reloadUrl();
                displayWebviewDealsFragment(true, false, true);
            }
        };

        OnClickListener about = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the about screen from the footer; the view's context starts the activity
                // with FLAG_ACTIVITY_NEW_TASK.
                Intent i = new Intent(MainActivity.this, AboutActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(i);
            }
        };

        // The form listeners go to the header view and the service listeners to the footer view,
        // both built here with this activity as context.
        search_engine_view = new ActivityMainHeaderView(this, fromPlace, toPlace, dateGo, dateReturn, swapCities, launchSearch, deleteHistory);
        services_kb_view = new ActivityMainFooterView(this, sellTicketClick, blogClick, dealsClick, about);

        // Header and footer are added before setAdapter, so the list wraps the adapter with them
        // and positions shift as handled in the item click.
        mSearchesList.addHeaderView(search_engine_view);
        mSearchesList.addFooterView(services_kb_view);
        mSearchesList.setAdapter(mSearchAdapter);

        // getCount includes the header and footer rows, so a count below 3 means no saved search
        // and the history section is hidden. For example, one saved search gives 1 + 2 = 3 and
        // keeps it shown.
        if (mSearchesList.getCount() < 3) {
            search_engine_view.displaySearchHistory(false);
        }

        // Tapping a saved search copies its two cities into the form and the city fragment, but
        // not its date. The calendar then opens for the outbound date.
        mSearchesList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The list has a header view added in createSearchList, so adapter positions are
                // shifted by one: list position 1 is adapter item 0. Removing the header would
                // require dropping the "- 1". The header and the footer are rows too, with no
                // search of their own.
                if (position < 1 || position > mSearchAdapter.getCount()) {
                    return;
                }
                mCurrentSearch = (Search) mSearchAdapter.getItem(position - 1);
                current_city_from = mCurrentSearch.from_city;
                current_city_to = mCurrentSearch.to_city;

                search_engine_view.setFromCity(current_city_from);
                mCityFragment.setStartCity(current_city_from);

                search_engine_view.setToCity(current_city_to);
                mCityFragment.setEndCity(current_city_to);

                currentDateFragmentNature = 1;
                showCalendarFragment();
            }
        });
    }

    /**
     * Returns true without adding items, so no menu entries are shown.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The action bar view, fragments and DAOs must exist before
        // createSearchList, and createSearchList must run before the cached search fills
        // search_engine_view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Bound to the main looper because onCreate runs on the UI thread; mPollMessagesChecker
        // posts through it.
        mPollMessagesNumberHandler = new Handler();

        // Remembered so onResume can compare it with the stored market and reload cities if they
        // differ.
        country_code = LantavanApplication.getSharedPreferences().getString("market_country", "FR");

        com.lantavan.lantavan.util.Tracker.trackScreenWithName("Form");

        mActionBar = getSupportActionBar();
        // désactiver le titre par défaut
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);

        mActionBar.setDisplayShowCustomEnabled(true);
        // A zero elevation removes the shadow under the action bar.
        mActionBar.setElevation(0);

        LayoutInflater inflator = this.getLayoutInflater();
        // A custom layout replaces the default home bar. Its Toolbar parent has its content insets
        // zeroed so the view spans the full width.
        View v = inflator.inflate(R.layout.action_bar_home, null);
        mActionBar.setCustomView(v);

        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        marketplace_button = (ImageButton) v.findViewById(R.id.go_to_marketplace_button);

        // marketplace_enabled defaults to 0, which hides the button. Otherwise a tap logs the
        // screen, shows the login view when no credentials are stored, and loads the landing page
        // in the marketplace overlay.
        if (LantavanApplication.getSharedPreferences().getInt("marketplace_enabled", 0) == 0) {
            marketplace_button.setVisibility(View.GONE);
        } else {
            marketplace_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.lantavan.lantavan.util.Tracker.trackScreenWithName("MarketPlace");
                    if (!MarketplaceSession.getInstance(getApplicationContext()).hasCredentials()) {
                        mMarketplaceFragment.showLoginView(true);
                    }
                    String mp_url = LantavanApplication.getSharedPreferences().getString("marketplace_landing_page_url", "https://api.travelapp.example/v1.0");
                    mMarketplaceFragment.loadUrl(mp_url);
                    displayMarketplaceFragment(true, true, true);
                }
            });
        }

        // The overlay container stays gone until displayFragment first shows a fragment.
        mFragmentsLayout = (RelativeLayout) findViewById(R.id.main_activity_fragments_layout);
        mFragmentsLayout.setVisibility(View.GONE);

        mFragmentManager = getFragmentManager();
        // The calendar fragment is created here and later shown with show(manager, tag); the other
        // four fragments are declared in the layout and found by id.
        mCalendarFragment = new CustomCalendarFragment();
        mCityFragment = (CityAutocompleteFragment) mFragmentManager.findFragmentById(R.id.city_autocomplete_fragment);
        mMarketplaceFragment = (WebviewMarketplaceFragment) mFragmentManager.findFragmentById(R.id.marketplace_fragment);
        mWebviewBlogFragment = (WebviewBlogFragment) mFragmentManager.findFragmentById(R.id.webview_blog_fragment);
        mWebviewDealsFragment = (WebviewDealsFragment) mFragmentManager.findFragmentById(R.id.webview_deals_fragment);

        // Hides every overlay in one transaction so the form is visible first; the visibility
        // flags start as false to match.
        mFragmentManager.beginTransaction()
                .hide(mCalendarFragment)
                .hide(mCityFragment)
                .hide(mMarketplaceFragment)
                .hide(mWebviewBlogFragment)
                .hide(mWebviewDealsFragment)
                .commit();

        // The calendar starts on tomorrow by default; a launch on the 10th gives the 11th at the
        // current time of day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_YEAR, 1);
        mCalendarFragment.current_date = cal.getTime();

        // A deep link whose scheme and host match the check below opens the marketplace landing
        // page directly, but only when the marketplace is enabled.
        Intent check_intent = getIntent();
        if (check_intent != null && check_intent.getData() != null) {
            Uri data = check_intent.getData();
            String scheme = data.getScheme();
            String host = data.getHost();
            if (LantavanApplication.getSharedPreferences().getInt("marketplace_enabled", 0) != 0 && scheme.equals("lantavan") && host.equals("marketplace")) {
                // on affiche directe le marketplace

                String mp_url = LantavanApplication.getSharedPreferences().getString("marketplace_landing_page_url", "https://api.travelapp.example/v1.0");
                mMarketplaceFragment.loadUrl(mp_url);
                displayMarketplaceFragment(true, true, true);
            }
        }

        // Reuses the DAOs kept on the shared DatabaseHelper and creates the history and search
        // DAOs the first time. A creation failure is only printed, which leaves the field null.
        DatabaseManager manager = DatabaseManager.getInstance(getApplicationContext());
        mCityDao = manager.helper.getCityAutocompleteDao();
        DatabaseHelper helper = manager.helper;
        if (helper.cityHistoryDao == null) {
            try {
                helper.cityHistoryDao = DaoManager.createDao(helper.getConnectionSource(), CityAutocompleteHistory.class);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        mCityHistoryDao = helper.cityHistoryDao;
        if (helper.searchDao == null) {
            try {
                helper.searchDao = DaoManager.createDao(helper.getConnectionSource(), Search.class);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        mSearchDao = helper.searchDao;

        // Each findAll result is copied into a new ArrayList, and these lists then feed the city
        // fragment and the history adapter.
        mCitiesAutocompleteInDb = new ArrayList<CityAutocomplete>(mCityDao.findAll());
        mCitiesAutocompleteInHistory = new ArrayList<CityAutocompleteHistory>(mCityHistoryDao.findAll());
        mSearchesInDb = new ArrayList<Search>(mSearchDao.findAll());

        mCityFragment.setCitiesInHistory(mCitiesAutocompleteInHistory);
        mCityFragment.setCitiesInDb(mCitiesAutocompleteInDb);

        createSearchList();

        // Restores the search cached by launchCurrentSearch under kb_search_data. Both cities are
        // always restored. The date is kept only when it is after today at 00:00 (seconds are not
        // cleared), so a past date leaves the date field empty and current_date_go null.
        if (CacheData.getInstance(this).getCurrentSearch() != null) {
            mCurrentSearch = CacheData.getInstance(this).getCurrentSearch();

            search_engine_view.setFromCity(mCurrentSearch.from_city);
            search_engine_view.setToCity(mCurrentSearch.to_city);
            current_city_from = mCurrentSearch.from_city;
            mCityFragment.setStartCity(current_city_from);
            current_city_to = mCurrentSearch.to_city;
            mCityFragment.setEndCity(current_city_to);
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            if (mCurrentSearch.dep_date.after(c.getTime())) {
                search_engine_view.setGoDate(mCurrentSearch.dep_date);
                current_date_go = mCurrentSearch.dep_date;
            }
        }

        // The market prompt appears once, when more than one market is available.
        // showMarketChoiceView writes the preference key that stops it from appearing again.
        String[] available_markets = LantavanApplication.applicationContext.getResources().getStringArray(R.array.available_markets);
        if (available_markets.length > 1 && !LantavanApplication.getSharedPreferences().contains("market_select_already_showned")) {
            showMarketChoiceView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stops the message poll. It restarts only when a login success callback runs the checker
        // again.
        super.onPause();

        AppEventsLogger.deactivateApp(this);
        mPollMessagesNumberHandler.removeCallbacks(mPollMessagesChecker);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
        // When the marketplace is enabled and credentials exist, the login is checked again with
        // the stored login and password, except right after an activity result. The flag is reset
        // whenever the marketplace is enabled.
        if (LantavanApplication.getSharedPreferences().getInt("marketplace_enabled", 0) != 0) {
            if (!mComeFromActivityResultTicketDepot && MarketplaceSession.getInstance(this.getApplicationContext()).hasCredentials()) {
                SharedPreferences secured_sp = LantavanApplication.getSecuredSharedPreferences();
                MarketplaceSession.getInstance(this.getApplicationContext()).checkLogin(secured_sp.getString("login", ""), secured_sp.getString("password", ""));
            }
            mComeFromActivityResultTicketDepot = false;
        }
        // A market changed elsewhere while this activity was paused is applied here by reloading
        // cities through onSelectMarket.
        if (!country_code.equals(LantavanApplication.getSharedPreferences().getString("market_country", "FR"))) {
            country_code = LantavanApplication.getSharedPreferences().getString("market_country", "FR");
            onSelectMarket(country_code);
        }

        // Re-allows a launch after returning from the results screen.
        mLaunchButtonIsClicked = false;

        resetSearchTextViewsColors();

        // Any saved search shows the history section again, undoing a hide made in
        // createSearchList or by deleting the history.
        if (mSearchAdapter.getCount() >= 1) {
            mSearchAdapter.notifyDataSetChanged();
            search_engine_view.displaySearchHistory(true);
        }

        if (openedFromBackFromSearchResults) {
            displayCityFragment(false, false, false);
        }
    }

    /**
     * Restores the hint color of the three form fields that launchCurrentSearch may have animated
     * toward orange.
     */
    public void resetSearchTextViewsColors() {
        TextView edit_ville_depart = (TextView) search_engine_view.findViewById(R.id.edit_ville_depart);
        edit_ville_depart.setHintTextColor(getResources().getColor(R.color.main_activity_form_hint_text));
        TextView edit_ville_arrivee = (TextView) search_engine_view.findViewById(R.id.edit_ville_arrivee);
        edit_ville_arrivee.setHintTextColor(getResources().getColor(R.color.main_activity_form_hint_text));
        TextView date_go = (TextView) search_engine_view.findViewById(R.id.date_go);
        date_go.setHintTextColor(getResources().getColor(R.color.main_activity_form_hint_text));
    }

    @Override
    public void onBackPressed() {
        // Back closes the first visible overlay in the order city, marketplace, blog, deals. With
        // none open, the first press shows the quit toast and a press within 5000 ms leaves. For
        // example, presses 3000 ms apart exit, while presses 6000 ms apart show the toast twice.
        if (mCityFragmentVisible) {
            displayCityFragment(false, false, true);
        } else if (mMarketplaceFragmentVisible) {
            displayMarketplaceFragment(false, false, true);
        } else if (mWebviewBlogFragmentVisible) {
            displayWebviewBlogFragment(false, false, true);
        } else if (mWebviewDealsFragmentVisible) {
            displayWebviewDealsFragment(false, false, true);
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastBackPress > 5000) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.quit_confirmation_message), Toast.LENGTH_LONG).show();
                lastBackPress = currentTime;
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the marketplace fragment, and the next onResume is told to skip
        // the login check.
        mMarketplaceFragment.onActivityResult(requestCode, resultCode, data);
        mComeFromActivityResultTicketDepot = true;
    }

    // OnCityAutocompleteListener

    @Override
    public void onFromCitySelected(CityAutocomplete city_autocomplete) {
        // City.compareTo returning 0 (the same city) is treated as a conflict with the other
        // endpoint. In that case the other endpoint is cleared, so the form never keeps a pair the
        // comparison rejects. A null current_city_to is passed straight into compareTo.
        City city = new City(city_autocomplete.id, city_autocomplete.nom, 0, 0);
        // La ville définie comme arrivée est incompatible
        if (city.compareTo(current_city_to) == 0) {
            search_engine_view.setToCity(null);
            current_city_to = null;
        }
        // The form, the field and then both ends of the city fragment are updated, so the fragment
        // always holds the current pair, including a cleared arrival.
        search_engine_view.setFromCity(city);
        current_city_from = city;
        mCityFragment.setStartCity(current_city_from);
        mCityFragment.setEndCity(current_city_to);
        // false means no delayed calendar after a departure pick.
        setHistoryAndCalendarForCitySelected(city_autocomplete, false);
    }

    @Override
    public void onToCitySelected(CityAutocomplete city_autocomplete) {
        // Mirror of onFromCitySelected for the arrival. It passes true, so the calendar opens 300
        // ms after the city fragment closes once the pair is complete.
        City city = new City(city_autocomplete.id, city_autocomplete.nom, 0, 0);
        // La ville définie comme départ est incompatible
        if (city.compareTo(current_city_from) == 0) {
            search_engine_view.setFromCity(null);
            current_city_from = null;
        }
        search_engine_view.setToCity(city);
        current_city_to = city;
        mCityFragment.setStartCity(current_city_from);
        mCityFragment.setEndCity(current_city_to);
        setHistoryAndCalendarForCitySelected(city_autocomplete, true);
    }

    @Override
    public void onCityFragmentVisibleChanged(boolean visible) {
        // The fragment reports its own visibility changes, which keeps the flag right when it
        // closes itself.
        mCityFragmentVisible = visible;
    }

    /**
     * Displays the city selection fragment
     */
    public void displayCityFragment(boolean to_display, boolean skip_action_bar_show, boolean animated) {
        // Logs the SelectCity screen on every show request, even when the fragment was already
        // visible.
        mCityFragmentVisible = displayFragment(mCityFragmentVisible, mCityFragment, to_display, skip_action_bar_show, animated);
        if (to_display) {
            com.lantavan.lantavan.util.Tracker.trackScreenWithName("SelectCity");
        }
    }

    /**
     * Displays the marketplace fragment
     */
    public void displayMarketplaceFragment(boolean to_display, boolean skip_action_bar_show, boolean animated) {
        mMarketplaceFragmentVisible = displayFragment(mMarketplaceFragmentVisible, mMarketplaceFragment, to_display, skip_action_bar_show, animated);
        if (to_display) {
            // Marketplace, blog and deals all use the darker views color while shown and restore
            // the home color when hidden.
            changeStatusBarColor(R.color.app_views_primary_dark);
        } else {
            changeStatusBarColor(R.color.app_home_primary_dark);
        }
    }

    /**
     * Displays the blog webview fragment
     */
    public void displayWebviewBlogFragment(boolean to_display, boolean skip_action_bar_show, boolean animated) {
        mWebviewBlogFragmentVisible = displayFragment(mWebviewBlogFragmentVisible, mWebviewBlogFragment, to_display, skip_action_bar_show, animated);
        if (to_display) {
            changeStatusBarColor(R.color.app_views_primary_dark);
        } else {
            changeStatusBarColor(R.color.app_home_primary_dark);
        }
    }

    /**
     * Displays the deals webview fragment
     */
    public void displayWebviewDealsFragment(boolean to_display, boolean skip_action_bar_show, boolean animated) {
        mWebviewDealsFragmentVisible = displayFragment(mWebviewDealsFragmentVisible, mWebviewDealsFragment, to_display, skip_action_bar_show, animated);
        if (to_display) {
            changeStatusBarColor(R.color.app_views_primary_dark);
        } else {
            changeStatusBarColor(R.color.app_home_primary_dark);
        }
    }

    /**
     * Shows or hides a fragment
     *
     * @return the new visibility state of the fragment
     */
    public final boolean displayFragment(boolean is_fragment_visible, Fragment fragment, boolean to_display, boolean skip_action_bar_show, boolean animated) {
        // Works on a copy of the flag and returns the new value, so the caller must store the
        // result. Transactions run only on a real change, which makes repeated calls harmless.
        // Showing always hides the action bar; hiding shows it again unless skip_action_bar_show
        // is true.
        if (to_display) {
            // The container is made visible on the first show and is never set back to gone here.
            if (mFragmentsLayout.getVisibility() == View.GONE) {
                mFragmentsLayout.setVisibility(View.VISIBLE);
            }
            if (!is_fragment_visible) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                if (animated) {
                    // Overlays slide up when shown and slide toward the bottom when hidden; a
                    // non-animated call switches instantly.
                    transaction.setCustomAnimations(R.animator.slide_in_up, R.animator.slide_out_up);
                }
                transaction.show(fragment).commit();
                mActionBar.hide();
                is_fragment_visible = true;
            }
        } else {
            if (is_fragment_visible) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                if (animated) {
                    transaction.setCustomAnimations(R.animator.slide_in_bottom, R.animator.slide_out_bottom);
                }
                transaction.hide(fragment).commit();
                if (!skip_action_bar_show) {
                    mActionBar.show();
                }
                is_fragment_visible = false;
            }
        }

        return is_fragment_visible;
    }

    /**
     * Launches current search
     */
    public void launchCurrentSearch() {
        // A launch needs both cities and the outbound date. Otherwise each empty field is shaken
        // for 600 ms and its hint color is animated from the normal hint color to orange.
        if (current_city_from != null && current_city_to != null && current_date_go != null) {
            if (!mLaunchButtonIsClicked) {
                mLaunchButtonIsClicked = true;
                mCurrentSearch = new Search(current_city_from, current_city_to);
                mCurrentSearch.dep_date = current_date_go;
                mCurrentSearch.search_date = new Date();
                // Tells onResume to hide the city fragment when the user comes back from the
                // results.
                openedFromBackFromSearchResults = true;

                // Created on the main thread, so the worker's reloaded list is handed to the
                // adapter on the UI thread.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        mSearchAdapter.setData(mSearchesInDb);
                    }
                };

                // Inserts or updates the search and reloads all searches off the main thread. A
                // SQLException is printed and the adapter is not refreshed.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            mSearchDao.createOrUpdate(mCurrentSearch);
                            mSearchesInDb = (ArrayList<Search>) mSearchDao.findAll();
                            handler.sendEmptyMessage(0);
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();

                // The cached search under kb_search_data is what onCreate restores next time.
                // nb_total_searches counts launches: a stored 4 becomes 5 and is committed at
                // once.
                CacheData.getInstance(this).saveObject(mCurrentSearch, "kb_search_data");
                int nb_total_searches = LantavanApplication.getSharedPreferences().getInt("nb_total_searches", 0) + 1;
                LantavanApplication.getSharedPreferences().edit().putInt("nb_total_searches", nb_total_searches).commit();

                Intent i = new Intent(this, SearchResultsActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The search travels as an intent extra, so Search must be Serializable or
                // Parcelable for putExtra to accept it.
                i.putExtra("search_terms", mCurrentSearch);
                startActivity(i);
            }
        } else {
            if (current_city_from == null) {
                YoYo.AnimationComposer depart_shake = YoYo.with(Techniques.Shake);
                depart_shake.duration(600).playOn(search_engine_view.findViewById(R.id.ville_depart_line));
                TextView edit_ville_depart = (TextView) search_engine_view.findViewById(R.id.edit_ville_depart);
                animateTextViewColor(edit_ville_depart, R.color.main_activity_form_hint_text, R.color.lantavan_orange);
            }

            if (current_city_to == null) {
                YoYo.AnimationComposer arrivee_shake = YoYo.with(Techniques.Shake);
                arrivee_shake.duration(600).playOn(search_engine_view.findViewById(R.id.ville_arrivee_line));
                TextView edit_ville_arrivee = (TextView) search_engine_view.findViewById(R.id.edit_ville_arrivee);
                animateTextViewColor(edit_ville_arrivee, R.color.main_activity_form_hint_text, R.color.lantavan_orange);
            }

            if (current_date_go == null) {
                YoYo.AnimationComposer date_go_shake = YoYo.with(Techniques.Shake);
                date_go_shake.duration(600).playOn(search_engine_view.findViewById(R.id.date_go_layout));
                TextView date_go = (TextView) search_engine_view.findViewById(R.id.date_go);
                animateTextViewColor(date_go, R.color.main_activity_form_hint_text, R.color.lantavan_orange);
            }
        }
    }

    /**
     * Fills the search form with a favorite journey
     */
    @Override
    public void onFavoriteJourneySelected(Search search_to_perform) {

        Tracker tracker;

        tracker = com.lantavan.lantavan.util.Tracker.getDefaultTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .set("&ec", "PKI-USERS-ACTIONS")
                .set("&ea", "Historique de recherche");

        eventBuilder.set("&el", "Recherche depuis historique");
        eventBuilder.setCustomDimension(1, com.lantavan.lantavan.util.Tracker.getDimensionValue());

        tracker.send(eventBuilder.build());

        search_engine_view.setFromCity(search_to_perform.from_city);
        current_city_from = search_to_perform.from_city;
        search_engine_view.setToCity(search_to_perform.to_city);
        current_city_to = search_to_perform.to_city;

        mCityFragment.setStartCity(current_city_from);
        mCityFragment.setEndCity(current_city_to);

        search_engine_view.setGoDate(null);
        current_date_go = null;

        displayMarketplaceFragment(false, false, true);
    }

    @Override
    public void onCalendarDismiss() {
        // The calendar reports its own dismissal, which allows showCalendarFragment to open it
        // again.
        mCalendarFragmentVisible = false;
    }

    @Override
    public void onMarketplaceDismiss() {
        displayMarketplaceFragment(false, false, true);
    }

    @Override
    public void onWebviewBlogFragmentDismiss() {
        displayWebviewBlogFragment(false, false, true);
    }

    @Override
    public void onWebviewDealsFragmentDismiss() {
        displayWebviewDealsFragment(false, false, true);
    }

    @Override
    public void onWebviewMarketplaceLoginSuccess() {
        // Shows the connected icon and starts the polling loop by running the checker once right
        // away; the runnable then reposts itself.
        marketplace_button.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.account_connected));
        mPollMessagesChecker.run();
    }

    @Override
    public void onWebviewMarketplaceLoginFailure() {
        marketplace_button.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.account_not_connected));
        // Shows the disconnected icon and stops any pending poll.
        mPollMessagesNumberHandler.removeCallbacks(mPollMessagesChecker);
    }

    @Override
    public void onWebviewMarketplaceReceivedMessagesNumber(int messages_number) {
        // Any positive count shows the message badge icon; zero or less shows the plain connected
        // icon.
        if (messages_number > 0) {
            marketplace_button.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.account_connected_msg));
        } else {
            marketplace_button.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.account_connected));
        }
    }

    public void showCalendarFragment() {
        // Opens the calendar dialog only once. The flag blocks a second show until
        // onCalendarDismiss. The action bar is shown because an overlay may have hidden it.
        if (!mCalendarFragmentVisible) {
            mActionBar.show();
            mCalendarFragment.show(mFragmentManager, "datePicker");
            mCalendarFragmentVisible = true;
            com.lantavan.lantavan.util.Tracker.trackScreenWithName("SelectDate");
        }
    }

    @Override
    public void onCalendarValidate(Date selected_date) {
        // The picked date also becomes the calendar's starting date next time. Only nature 1 fills
        // the outbound field and current_date_go.
        mCalendarFragment.current_date = selected_date;
        if (currentDateFragmentNature == 1) {
            search_engine_view.setGoDate(selected_date);
            current_date_go = selected_date;
        }
    }

    public void switchCities() {
        // Swaps the cities when at least one is set; with both null nothing happens. A null city
        // moves to the other side.
        if (current_city_from != null || current_city_to != null) {
            resetSearchTextViewsColors();
            // State is swapped before the animations start, so the end listeners read the new
            // values when they refresh the fields.
            City temp_city = current_city_from;
            current_city_from = current_city_to;
            current_city_to = temp_city;

            mCityFragment.setStartCity(current_city_from);
            mCityFragment.setEndCity(current_city_to);

            // Each field fades out over 300 ms, has its text replaced in the end listener, and
            // then fades back in over 300 ms.
            YoYo.AnimationComposer to_city_out = YoYo.with(Techniques.FadeOutUp);
            to_city_out.duration(300).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    search_engine_view.setToCity(current_city_to);
                    YoYo.AnimationComposer to_city_in = YoYo.with(Techniques.FadeInDown);
                    to_city_in.duration(300).playOn(search_engine_view.findViewById(R.id.edit_ville_arrivee));
                }
            }).playOn(search_engine_view.findViewById(R.id.edit_ville_arrivee));

            YoYo.AnimationComposer from_city_out = YoYo.with(Techniques.FadeOutDown);
            from_city_out.duration(300).withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    search_engine_view.setFromCity(current_city_from);
                    YoYo.AnimationComposer from_city_in = YoYo.with(Techniques.FadeInUp);
                    from_city_in.duration(300).playOn(search_engine_view.findViewById(R.id.edit_ville_depart));
                }
            }).playOn(search_engine_view.findViewById(R.id.edit_ville_depart));

            // Rotates the swap icon 0 to 180 degrees around its centre over 600 ms with an
            // overshoot. setFillAfter keeps the turned pose after the animation ends.
            RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setInterpolator(new AnticipateOvershootInterpolator(2));
            rotate.setFillAfter(true);
            rotate.setDuration(600);
            ImageView swap_button = (ImageView) search_engine_view.findViewById(R.id.button_switch_image);
            swap_button.startAnimation(rotate);
        }
    }

    public void animateTextViewColor(TextView text_view, int origin_color, int destination_color) {
        // Resolves both color resources to ARGB ints, then runs a ValueAnimator that interpolates
        // between them with ArgbEvaluator, using the default duration.
        Integer colorFrom = getResources().getColor(origin_color);
        Integer colorTo = getResources().getColor(destination_color);

        final TypeEvaluator evaluator = new ArgbEvaluator();
        final Object[] evaluatorValues = new Object[]{colorFrom, colorTo};

        final ValueAnimator typeEvaluationAnimator = new ValueAnimator();
        typeEvaluationAnimator.setObjectValues(evaluatorValues);
        typeEvaluationAnimator.setEvaluator(evaluator);

        final ValueAnimator.AnimatorUpdateListener customListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            }
        };

        typeEvaluationAnimator.addUpdateListener(customListener);

        typeEvaluationAnimator.start();
    }

    @Override
    public void onSelectMarket(String market) {
        // Maps a market code to its display name for the loading message. An unknown code leaves
        // the name empty, and String.format then shows the template with a blank name.
        country_code = market;
        String market_country_display_name = "";

        switch (market) {
            case "FR":
                market_country_display_name = getResources().getString(R.string.market_display_name_FR);
                break;
            case "GB":
                market_country_display_name = getResources().getString(R.string.market_display_name_GB);
                break;
            case "DE":
                market_country_display_name = getResources().getString(R.string.market_display_name_DE);
                break;
            case "IT":
                market_country_display_name = getResources().getString(R.string.market_display_name_IT);
                break;
            case "ES":
                market_country_display_name = getResources().getString(R.string.market_display_name_ES);
                break;
            case "BE":
                market_country_display_name = getResources().getString(R.string.market_display_name_BE);
                break;
            case "OT":
                market_country_display_name = getResources().getString(R.string.market_display_name_OT);
                break;
        }

        // An indeterminate dialog that outside touches cannot close blocks the screen while the
        // cities reload. The worker dismisses it when the reload is done.
        final ProgressDialog dialog = ProgressDialog.show(MainActivity.this, "", String.format(getResources().getString(R.string.select_market_loading_message_template), market_country_display_name), true);
        dialog.setCanceledOnTouchOutside(false);

        new Thread(new Runnable() {
            public void run() {
                // vide le cache des requêtes avant de recharger les villes du marché
                DiskBasedCache cache = (DiskBasedCache) AppController.getInstance(MainActivity.this).getRequestQueue().getCache();
                cache.clear();

                // Clears and refills the same list object held by mCityFragment, rather than
                // creating a new list.
                mCitiesAutocompleteInDb.clear();

                mCitiesAutocompleteInDb.addAll(ContextInit.putLocalAutocompleteCitiesInDb(market));
                mCityFragment.setCitiesInDb(mCitiesAutocompleteInDb);
                dialog.dismiss();
            }
        }).start();

        // The footer items refresh right away, without waiting for the city reload on the worker
        // thread.
        services_kb_view.updateItems();
    }

    public void showMarketChoiceView() {
        // The prompt is marked as shown before it appears, so it will not return even if the user
        // leaves without choosing.
        LantavanApplication.getSharedPreferences().edit().putBoolean("market_select_already_showned", true).commit();

        final String market_country_display_name = ContextInit.getDisplayCountryNameForMarket(LantavanApplication.getSharedPreferences().getString("market_country", "FR"));

        // The buttons get null listeners here and their real ones in onShow, because getButton
        // only returns them once the dialog is shown. Listeners set that way also skip the
        // automatic dismiss, so each one calls dismiss itself.
        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(getResources().getString(R.string.select_market_title))
                .setMessage(String.format(getResources().getString(R.string.select_market_message_template), market_country_display_name))
                .setPositiveButton(getResources().getString(R.string.select_market_accept), null)
                .setNegativeButton(getResources().getString(R.string.select_market_modify), null)
                .create();

        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button accept = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(MainActivity.this);
                        // Accept keeps the current market and records it as a Firebase user
                        // property.
                        firebaseAnalytics.setUserProperty("market", LantavanApplication.getSharedPreferences().getString("market_country", "gb"));

                        dialog.dismiss();
                    }
                });

                Button modify = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                modify.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Modify opens MarketSelectionFragment as a dialog. This activity
                        // implements that fragment's listener through onSelectMarket.
                        MarketSelectionFragment market_fragment = new MarketSelectionFragment();
                        market_fragment.show(MainActivity.this.getFragmentManager(), "marketSelector");
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Records the pick in city history: an existing id gets search_date set to now, otherwise a
     * new row is inserted. History is then reread for the city fragment. A SQLException is printed
     * and the previous history list is pushed instead.
     */
    public void setHistoryAndCalendarForCitySelected(CityAutocomplete city, boolean delay_calendar_display) {
        try {
            CityAutocompleteHistory cityHistory = new CityAutocompleteHistory(city, new Date());
            Boolean in_history = mCityHistoryDao.cityExists(city.id);
            if (in_history) {
                UpdateBuilder<CityAutocompleteHistory, Integer> updateBuilder = mCityHistoryDao.updateBuilder();
                updateBuilder.where().eq("id", city.id);
                updateBuilder.updateColumnValue("search_date", cityHistory.search_date);
                updateBuilder.update();
            } else {
                mCityHistoryDao.create(cityHistory);
            }
            mCitiesAutocompleteInHistory = (ArrayList<CityAutocompleteHistory>) mCityHistoryDao.findAll();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        mCityFragment.setCitiesInHistory(mCitiesAutocompleteInHistory);

        // si les villes sont sélectionnées -> les enregistrer dans l'objet de recherche terminée
        if (current_city_from != null && current_city_to != null && current_date_go == null) {
            currentDateFragmentNature = 1;
            mCurrentSearch = new Search(current_city_from, current_city_to);
            current_city_from = mCurrentSearch.from_city;
            current_city_to = mCurrentSearch.to_city;
            mCityFragment.setStartCity(current_city_from);
            mCityFragment.setEndCity(current_city_to);

            displayCityFragment(false, false, false);

            if (delay_calendar_display) {
                // Posts to the main looper, so the calendar opens 300 ms after the city fragment
                // has been hidden.
                Handler delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    public void run() {
                        showCalendarFragment();
                    }
                }, 300);
            }
        } else {
            displayCityFragment(false, false, true);
        }
    }
}
