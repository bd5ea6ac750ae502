/*
 * Lets the user pick a departure or arrival city from a search field, a list of recent places, or
 * the device location, and reports the choice to the host activity through
 * OnCityAutocompleteListener. Typing drives CityAutocompleteAdapter's filter: one character
 * filters the cached cities, and two or more switch the adapter to network lookup. An empty field
 * brings back the history list. mCurrentCityType, set by setCityType, decides whether a pick goes
 * to onFromCitySelected or onToCitySelected. In departure mode a header row starts a location
 * lookup, and the fix is sent to a web service that resolves it to a city. The setters touch views
 * and the adapter built in onCreateView, so they must be called after the view exists.
 */
package com.lantavan.lantavan.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.adapter.CityAutocompleteAdapter;
import com.lantavan.lantavan.adapter.CityHistoryAdapter;
import com.lantavan.lantavan.connect.CustomJsonObjectRequest;
import com.lantavan.lantavan.connect.JSONParser;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.CityAutocompleteHistory;
import com.lantavan.lantavan.model.referentiel.City;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that use this fragment must implement the
 * {@link OnCityAutocompleteListener} interface
 * to handle interaction events.
 */
public class CityAutocompleteFragment extends Fragment implements CityAutocompleteAdapter.OnGetCitiesAutocompleteListener {

    public Button   close_button;
    public TextView available_destinations_empty_message;

    /**
     * Recent places shown when the field is empty; onCreateView starts it as an empty list, and it
     * reaches the history adapter only when non-empty, so an empty list leaves whatever the
     * adapter already held.
     */
    public ArrayList<CityAutocompleteHistory> mCitiesInHistory;

    public ImageView button_clean_city;
    public EditText  city_field;
    public ProgressBar waiter_cities;
    public ListView  autocomplete_results_list;
    public ListView  history_results_list;
    public CityAutocompleteAdapter mCityAutocompleteAdapter;
    public CityHistoryAdapter      mCityHistoryAdapter;
    public RelativeLayout          available_destinations_title;
    /**
     * 1 while choosing the departure city, 2 for the arrival city; the geolocation response reads
     * it to pick which listener callback receives the resolved city.
     */
    public int                     mCurrentCityType;
    /**
     * Set in onAttach from the host activity and cleared in onDetach; every selection path calls
     * it directly.
     */
    public OnCityAutocompleteListener mListener;
    /**
     * Limits a run of filter failures to a single toast; set when the toast is shown and reset by
     * the next successful fetch in onFinishedGettingCities.
     */
    public boolean                    mErrorToastAlreadyShown = false;
    public FrameLayout                mMainLayout;
    /**
     * Geolocation row on top of the history list; a header count above zero is also the test for
     * showing the tutorial, so the tutorial only appears in departure mode, where the header is
     * kept.
     */
    public View                       header_history;

    public RelativeLayout tuto_city;
    public ImageView      tuto_city_close;

    public LocationManager mLocManager;
    /**
     * Created only when no last known location exists; it removes itself after the first fix and
     * is also removed on detach.
     */
    public LocationListener mLocListener;
    /**
     * A fix that arrived while paused, held until onResume sends it to fillCityWithGeolocs and
     * clears it.
     */
    public Location         mFoundLocation = null;
    /**
     * Set in onPause and cleared in onResume; the location listener reads it to choose between
     * resolving the fix now and parking it in mFoundLocation.
     */
    public boolean          mIsPaused      = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement OnCityAutocompleteListener fails the cast here,
            // and the exception is rethrown at attach time with the activity named in the message.
            mListener = (OnCityAutocompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Cleared on detach, with the location request that no fix answered. Callbacks that fire
     * later (delayed runnables, network responses) would then dereference a null listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        if (mLocListener != null) {
            mLocManager.removeUpdates(mLocListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_city_autocomplete, container, false);
        // Fetched together with the view, so forceGeolocsRecuperation depends on onCreateView
        // having run first.
        mLocManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        mMainLayout              = view.findViewById(R.id.main_layout);
        autocomplete_results_list = (ListView) view.findViewById(R.id.autocomplete_results_list);
        history_results_list      = (ListView) view.findViewById(R.id.history_results_list);

        city_field           = (EditText) view.findViewById(R.id.edit_ville);
        button_clean_city    = (ImageView) view.findViewById(R.id.button_clean_et_villes);
        close_button         = view.findViewById(R.id.autocomplete_cancel_button);
        waiter_cities        = view.findViewById(R.id.waiter_cities);

        tuto_city       = view.findViewById(R.id.tuto_city);
        tuto_city_close = view.findViewById(R.id.tuto_city_close);
        available_destinations_title = view.findViewById(R.id.available_destinations_title);

        available_destinations_empty_message = view.findViewById(R.id.available_destinations_empty_text);

        // Title, empty message, spinner and tutorial all start hidden; later code shows each only
        // in specific states.
        available_destinations_title.setVisibility(View.GONE);
        available_destinations_empty_message.setVisibility(View.GONE);

        waiter_cities.setVisibility(View.GONE);
        tuto_city.setVisibility(View.GONE);

        // The fragment passes itself as the adapter's callback, so onErrorGettingCities and
        // onFinishedGettingCities receive the outcome of each filter run.
        mCityAutocompleteAdapter = new CityAutocompleteAdapter(getActivity(), this);
        autocomplete_results_list.setAdapter(mCityAutocompleteAdapter);

        mCityHistoryAdapter = new CityHistoryAdapter(getActivity());

        header_history = inflater.inflate(R.layout.recent_places_view, history_results_list, false);
        // The header is added before setAdapter, which older ListView versions require; having it
        // already in place also means setCityType(1) finds one header and adds no second copy.
        history_results_list.addHeaderView(header_history);
        history_results_list.setHeaderDividersEnabled(true);

        history_results_list.setAdapter(mCityHistoryAdapter);

        // 1 = departure city
        this.setCityType(1);
        // Starts with no history; setCitiesInHistory replaces the list later.
        this.setCitiesInHistory(new ArrayList<CityAutocompleteHistory>());

        // detect when the user scrolls the list to dismiss the tutorial message
        history_results_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState)
            {
                // Only the finger-drag scroll state dismisses the tutorial, and without animation,
                // so the first-time flag is left unchanged.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                {
                    dismissTuto(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem , int visibleItemCount, int totalItemCount) {

            }
        });

        city_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The field's content decides which list is visible: any text shows suggestions
                // and hides history and tutorial, and empty text does the reverse.
                if (charSequence.length() > 0)
                {
                    /**
                     * User started to edit
                     */
                    displayCleanFieldButton(true);

                    history_results_list.setVisibility(View.GONE);
                    tuto_city.setVisibility(View.GONE);

                    // display the suggestions
                    autocomplete_results_list.setVisibility(View.VISIBLE);

                    // Example: typing "L" filters cached cities only. Typing "Ly" turns the
                    // network flag on, clears old results and filters with the full text. Later
                    // keystrokes such as "Lyo" just refilter while the flag stays on. The spinner
                    // shown here is hidden by onFinishedGettingCities or when the field is
                    // cleared.
                    if (charSequence.length() < 2 )
                    {
                        // filter on local data only
                        mCityAutocompleteAdapter.mNetworkActived = false;
                        mCityAutocompleteAdapter.getFilter().filter(charSequence.toString());
                    }
                    else
                    {
                        waiter_cities.setVisibility(View.VISIBLE);

                        if (!mCityAutocompleteAdapter.mNetworkActived)
                        {
                            // switch the adapter to network search and reset its results
                            String searchTerm = city_field.getText().toString();
                            // The list is emptied at the moment of switching, so results from the
                            // one-letter local search are not shown while the network search runs.
                            mCityAutocompleteAdapter.mNetworkActived = true;
                            mCityAutocompleteAdapter.mCitiesList.clear();
                            mCityAutocompleteAdapter.notifyDataSetChanged();
                            mCityAutocompleteAdapter.getFilter().filter(searchTerm);
                        }
                        else
                        {
                            mCityAutocompleteAdapter.getFilter().filter(charSequence.toString());
                        }
                    }
                }
                else
                {
                    /**
                     * User emptied field
                     *
                     * Display history
                     */
                    displayCleanFieldButton(false);
                    // Resetting the flag makes the next two-character input go through the
                    // clear-and-switch branch again.
                    mCityAutocompleteAdapter.mNetworkActived = false;

                    // refresh the list of history
                    if (mCitiesInHistory != null && mCitiesInHistory.size() !=0) {
                        // A null or empty history leaves the history adapter untouched.
                        mCityHistoryAdapter.setCitiesList(mCitiesInHistory);
                        mCityHistoryAdapter.notifyDataSetChanged();
                    }

                    autocomplete_results_list.setVisibility(View.GONE);
                    history_results_list.setVisibility(View.VISIBLE);

                    // The tutorial appears only while the first-time flag is still true and the
                    // geolocation header is attached, that is in departure mode.
                    if (LantavanApplication.getSharedPreferences().getBoolean("first_time_opening_autocompletion", true) && history_results_list.getHeaderViewsCount() > 0 ) {
                        tuto_city.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Setting empty text after the watcher is registered runs its empty-field branch, so the
        // screen opens on the history list with the clean button and spinner hidden.
        city_field.setText("");

        // delete the value in the field
        button_clean_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                city_field.setText("");
                displayCleanFieldButton(false);
            }
        });

        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before leaving, then back navigation is left to the
                // activity.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(city_field.getWindowToken(),0);

                getActivity().onBackPressed();
            }
        });

        header_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runtime permission is checked only from API 23. If either coarse or fine
                // location is missing, both are requested with code 1, answered in
                // onRequestPermissionsResult. On older versions the lookup starts right away.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                1);

                        Log.i("CityAutoFragment", "permission asked" );

                        // Permission is not granted
                    } else {
                        forceGeolocsRecuperation();
                    }
                } else {
                    forceGeolocsRecuperation();
                }

                // The tutorial is dismissed with animation whatever the permission outcome, which
                // also records that it has been seen.
                dismissTuto(true);
            }

        });

        return view;
    }

    // Get choice from user
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        Log.i("CityAutoFragment", "permission" );

        // Only request code 1, the one sent by the header click, is handled; other codes do
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                Log.i("CityAutoFragment", "oh yeah permission" );

                // Only the first result, coarse location, is checked. A denial or a cancelled
                // dialog, which gives empty arrays, makes the header INVISIBLE, so it still takes
                // up its row in the list.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted: locate the user
                    forceGeolocsRecuperation();
                } else {
                    // permission denied: hide the geolocation header
                    header_history.setVisibility(View.INVISIBLE);
                }
                return;
            }
        }
    }

    /**
     * Fades the tutorial out over 300 ms if it is not already gone. Only with isAnimated is a
     * listener attached that clears the first-time flag and sets the view GONE when the fade ends.
     * Without it the fade still plays, but the flag stays true and the visibility is unchanged, so
     * the tutorial can show again on the next visit.
     */
    public void dismissTuto(boolean isAnimated) {
        if (tuto_city.getVisibility() != View.GONE ) {
            YoYo.AnimationComposer animComposer = YoYo.with(Techniques.FadeOut).duration(300);
            // Braceless if: only the withListener call depends on isAnimated, and playOn below
            // always runs.
            if (isAnimated)
            animComposer.withListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // commit writes synchronously, so the flag is stored before the view is
                    // hidden.
                    LantavanApplication.getSharedPreferences().edit().putBoolean("first_time_opening_autocompletion", false).commit();
                    tuto_city.setVisibility(View.GONE);
                }
            });
            animComposer.playOn(tuto_city);
        }
    }

    /**
     * Hiding the button also hides the search spinner, since both belong to the non-empty-text
     * state.
     */
    public void displayCleanFieldButton(boolean isToBeDisplayed) {
        if (isToBeDisplayed) {
            // display the clean field button
            button_clean_city.setVisibility(View.VISIBLE);
        } else {
            // hide the clean field button
            button_clean_city.setVisibility(View.GONE);
            waiter_cities.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The listener receives the inverted flag, so true means the fragment is now visible.
        // Clearing the field on every visibility change puts the UI back in the history state
        // through the watcher.
        mListener.onCityFragmentVisibleChanged(!hidden);

        city_field.setText("");

        if (!hidden) {
            // On delay to show keyboard
            mMainLayout.postDelayed(new Runnable(){
                public void run(){
                    city_field.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(city_field, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);

            // On delay to show tuto
            tuto_city.postDelayed(new Runnable(){
                public void run(){
                    // Flag and header are checked again when the runnable fires, since the user
                    // may have dismissed the tutorial or switched to arrival mode during the
                    // delay. Both the overlay and its close icon dismiss it with animation, which
                    // clears the flag.
                    if (LantavanApplication.getSharedPreferences().getBoolean("first_time_opening_autocompletion", true) && history_results_list.getHeaderViewsCount() > 0 ) {
                        tuto_city.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.FadeIn).duration(300).playOn(tuto_city);

                        tuto_city.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissTuto(true);
                            }
                        });

                        tuto_city_close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismissTuto(true);
                            }
                        });
                    } else {
                        tuto_city.setVisibility(View.GONE);
                    }
                }
            }, 700);
        } else {
            // hide keyboard
            InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
            // When hidden, the keyboard is closed and the tutorial is cut without animation, which
            // leaves the first-time flag as it was.
            imm.hideSoftInputFromWindow(city_field.getWindowToken(),0);

            dismissTuto(false);
        }
    }

    public void setCitiesInDb(ArrayList<CityAutocomplete> citiesInDb) {
        // The adapter's field now refers to the same list object as the caller's.
        mCityAutocompleteAdapter.mAllCachedCities = citiesInDb;
    }

    public void setCitiesInHistory(ArrayList<CityAutocompleteHistory> citiesInHistory) {
        // Stored by reference and pushed to the history adapter only the next time the field
        // becomes empty.
        mCitiesInHistory = citiesInHistory;
    }

    // type 1 = departure city, type 2 = arrival city
    public void setCityType(int type) {
        // Each call installs fresh listeners for the given mode (suggestion click, history click,
        // keyboard action), replacing the previous ones; a type other than 1 or 2 changes nothing.
        if (type == 1) {
            // The guard prevents a second copy of the header, both on the first call from
            // onCreateView and when switching back from arrival mode.
            if (history_results_list.getHeaderViewsCount() < 1) {
                history_results_list.addHeaderView(header_history);
            }

            mCurrentCityType = 1;
            city_field.setHint(R.string.search_departure_city_placeholder);

            mCityAutocompleteAdapter.mIsEndCity = false;
            available_destinations_title.setVisibility(View.GONE);

            autocomplete_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // hide the keyboard
                    InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(city_field.getWindowToken(),0);

                    CityAutocomplete city = (CityAutocomplete) parent.getItemAtPosition(position);
                    // Setting the name runs the text watcher; for a name of two or more characters
                    // it can turn network search on and start a filter, so the adapter is cleared
                    // and the flag reset afterwards.
                    city_field.setText(city.nom);

                    mListener.onFromCitySelected(city);

                    // clear adapter data
                    mCityAutocompleteAdapter.clearData();
                    mCityAutocompleteAdapter.notifyDataSetChanged();

                    // turn off network search
                    mCityAutocompleteAdapter.mNetworkActived = false;

                    // display the clean field button
                    button_clean_city.setVisibility(View.VISIBLE);
                }
            });

            history_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // hide the keyboard
                    InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(city_field.getWindowToken(),0);

                    // With a header attached, the ListView's own getItemAtPosition counts the
                    // header as position 0, so position maps to the right history entry. Unlike a
                    // suggestion click, this does not clear the suggestion adapter.
                    CityAutocomplete city = (CityAutocomplete) parent.getItemAtPosition(position);
                    city_field.setText(city.nom);

                    mListener.onFromCitySelected(city);

                    // turn off network search
                    mCityAutocompleteAdapter.mNetworkActived = false;

                    // display the clean field button
                    button_clean_city.setVisibility(View.VISIBLE);

                    // Departure history clicks also cut the tutorial without animation; arrival
                    // mode has no header and so never shows the tutorial.
                    dismissTuto(false);
                }
            });

            city_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    // Check if there are suggestions currently displayed.
                    // If so, take the first one and use it as the searched city
                    if (autocomplete_results_list.getVisibility() == View.VISIBLE) {
                        // Example: with "Lyo" typed and three suggestions, the action key takes
                        // getItem(0) just as a tap on the first row would, and returns false so
                        // default action handling still runs. With an empty list a toast asks for
                        // a valid city and true consumes the action; true is also returned when
                        // suggestions are hidden.
                        if ( mCityAutocompleteAdapter.getCount() != 0) {
                            // we take the first city found
                            CityAutocomplete city = mCityAutocompleteAdapter.getItem(0);
                            city_field.setText(city.nom);
                            mListener.onFromCitySelected(city);

                            // clear adapter data
                            mCityAutocompleteAdapter.clearData();
                            mCityAutocompleteAdapter.notifyDataSetChanged();

                            // turn off network search
                            mCityAutocompleteAdapter.mNetworkActived = false;

                            // display the clean field button
                            button_clean_city.setVisibility(View.VISIBLE);

                            return false;
                        } else {
                            // user doesn't select one of the suggestions
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_ville_message), Toast.LENGTH_SHORT).show();
                        }

                    }
                    return true;
                }
            });
        } else if (type == 2) {
            // Arrival mode drops the geolocation header, so locating the user and the tutorial are
            // only offered for the departure city.
            if (history_results_list.getHeaderViewsCount() > 0) {
                history_results_list.removeHeaderView(header_history);
            }

            mCurrentCityType = 2;
            city_field.setHint(R.string.search_arrival_city_placeholder);

            mCityAutocompleteAdapter.mIsEndCity = true;

            autocomplete_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // hide the keyboard
                    InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(city_field.getWindowToken(),0);

                    CityAutocomplete city = (CityAutocomplete) parent.getItemAtPosition(position);
                    city_field.setText(city.nom);

                    // Arrival picks go to onToCitySelected; the other steps mirror departure mode.
                    mListener.onToCitySelected(city);

                    // clear adapter data
                    mCityAutocompleteAdapter.clearData();
                    mCityAutocompleteAdapter.notifyDataSetChanged();

                    // turn off network search
                    mCityAutocompleteAdapter.mNetworkActived = false;

                    // display the clean field button
                    button_clean_city.setVisibility(View.VISIBLE);
                }
            });

            history_results_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // hide the keyboard
                    InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(city_field.getWindowToken(),0);

                    CityAutocomplete city = (CityAutocomplete) parent.getItemAtPosition(position);
                    city_field.setText(city.nom);

                    mListener.onToCitySelected(city);

                    // turn off network search
                    mCityAutocompleteAdapter.mNetworkActived = false;

                    // display the clean field button
                    button_clean_city.setVisibility(View.VISIBLE);
                }
            });

            // Same first-suggestion rule as in departure mode, reporting through onToCitySelected.
            city_field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    // Check if there are suggestions currently displayed.
                    // If so, take the first one and use it as the searched city
                    if (autocomplete_results_list.getVisibility() == View.VISIBLE) {
                        if ( mCityAutocompleteAdapter.getCount() != 0) {
                            CityAutocomplete city = mCityAutocompleteAdapter.getItem(0);
                            city_field.setText(city.nom);

                            mListener.onToCitySelected(city);

                            // clear adapter data
                            mCityAutocompleteAdapter.clearData();
                            mCityAutocompleteAdapter.notifyDataSetChanged();

                            // turn off network search
                            mCityAutocompleteAdapter.mNetworkActived = false;

                            // display the clean field button
                            button_clean_city.setVisibility(View.VISIBLE);

                            return false;
                        } else {
                            // user doesn't select one of the suggestions
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_ville_message), Toast.LENGTH_SHORT).show();
                        }

                    }
                    return true;
                }
            });
        }
    }

    /**
     * A non-null start city passes its id to the adapter and fills the placeholder of the
     * empty-results string with startCity.name through String.format. Null resets the id to 0 and
     * hides the title.
     */
    public void setStartCity(City startCity) {
        if (startCity != null) {
            int startCityId = startCity.id;
            mCityAutocompleteAdapter.mStartCityId = startCityId;

            String emptyMessage = getResources().getString(R.string.select_city_destination_empty_message);

            available_destinations_empty_message.setText(String.format(emptyMessage, startCity.name));
        } else {
            mCityAutocompleteAdapter.mStartCityId = 0;
            available_destinations_title.setVisibility(View.GONE);
        }
    }

    public void setEndCity(City endCity) {
        // Null maps to id 0, the same value setStartCity uses when there is no city.
        if (endCity != null) {
            int endCityId = endCity.id;
            mCityAutocompleteAdapter.setEndCityId(endCityId);
        } else {
            mCityAutocompleteAdapter.setEndCityId(0);
        }
    }

    @Override
    public void onErrorGettingCities() {
        // Called from the filter's worker thread, where no toast can be shown.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Only the first failure in a run shows a toast; onFinishedGettingCities clears
                // the flag again.
                if (!mErrorToastAlreadyShown) {
                    // alert user that autocpletion didn't work
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_plus_de_ville_message), Toast.LENGTH_SHORT).show();
                    mErrorToastAlreadyShown = true;
                }
            }
        });
    }

    @Override
    public void onFinishedGettingCities() {
        // A finished fetch re-arms the error toast and hides the spinner that the watcher showed.
        mErrorToastAlreadyShown = false;
        waiter_cities.setVisibility(View.GONE);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnCityAutocompleteListener {
        /**
         * Receives the city chosen in departure mode, whether from a suggestion, a history row,
         * the action key or geolocation.
         */
        void onFromCitySelected(CityAutocomplete selectedCity);
        void onToCitySelected(CityAutocomplete selectedCity);

        /**
         * Called from onHiddenChanged with true when the fragment becomes visible and false when
         * it is hidden.
         */
        void onCityFragmentVisibleChanged(boolean visible);
    }

    /**
     * Gets a position and then a city: a last known fix from GPS or network is used when one
     * exists, otherwise a fresh fix is requested from the network provider. The header click
     * checks location permission on API 23+ before calling this.
     */
    public void forceGeolocsRecuperation() {
        Log.i("CityAutoFragment", "forceGeolocsRecuperation" );

        // find out if we received a geoloc
        // locationProviders = gps & network
        Location currentGPSLocation = null;
        Location currentNetworkLocation = null;

        // A disabled provider is not queried, so it contributes no cached fix.
        boolean gps_enabled = mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gps_enabled) {
            currentGPSLocation = mLocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (network_enabled) {
            currentNetworkLocation = mLocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        Location currentLocation;
        // When both providers have a fix, the GPS one is used if its reported accuracy radius is
        // smaller than or equal to the network one, so ties go to GPS.
        if (currentGPSLocation != null && currentNetworkLocation != null) {
            // getAccuracy is a radius in meters, so smaller is better. GPS at 15 m against network
            // at 800 m picks GPS, and GPS at 50 m against network at 30 m picks network. With only
            // one fix available, that one is used.
            if (currentGPSLocation.getAccuracy() <= currentNetworkLocation.getAccuracy()) {
                currentLocation = currentGPSLocation;
            } else {
                currentLocation = currentNetworkLocation;
            }
        } else {
            currentLocation = currentGPSLocation == null ? currentNetworkLocation : currentGPSLocation;
        }

        boolean noPreviousLocation = (currentLocation == null);
        // With no cached fix, a listener is built that handles one fresh fix; otherwise the cached
        // fix goes straight to the web lookup.
        if (noPreviousLocation) {
            // no location => we try to refresh it!
            mLocListener = new LocationListener() {
                // While paused, the fix is parked in mFoundLocation for onResume to resolve.
                // Removing the listener afterwards ends the request after a single fix.
                public void onLocationChanged(Location location) {
                    // we are now able to find the right city (or the geoloc)
                    if (mIsPaused) {
                        mFoundLocation = location;
                    } else {
                        fillCityWithGeolocs(location);
                    }

                    mLocManager.removeUpdates(this);
                }

                // Called when the network provider is turned off while listening. It sends a
                // warning event to Analytics with custom dimension 1, then offers to open the
                // system location settings.
                public void onProviderDisabled(String provider) {
                    // if we get this message,
                    // the user refused geoloc and we should instruct
                    // him to reactivate that fonction
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    Tracker alertTracker = com.lantavan.lantavan.util.Tracker.getDefaultTracker();
                    HitBuilders.EventBuilder alertTrackerHit = new HitBuilders.EventBuilder()
                            .setCategory("PKI-WARNING")
                            .setAction("G\u00e9olocalisation impossible");
                    alertTrackerHit.setCustomDimension(1, com.lantavan.lantavan.util.Tracker.getDimensionValue());
                    alertTracker.send(alertTrackerHit.build());

                    builder.setMessage(getResources().getString(R.string.error_ville_geoloc_unauthorized_message))
                            .setPositiveButton(getResources().getString(R.string.alert_delete_history_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The positive button opens the location settings, and the
                                    // negative one only closes the dialog. The listener stays
                                    // registered, so a fix that arrives after the provider is
                                    // enabled again is still handled.
                                    getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.alert_delete_history_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                public void onProviderEnabled(String provider) {
                    // nothing to do here
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                    // nothing to do here
                }
            };

            // Zero minimum time and distance ask for updates as soon as possible; the listener's
            // self-removal turns this into a single request. Only the network provider is asked
            // for a fresh fix.
            mLocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocListener);
        } else {
            // we already found the location
            fillCityWithGeolocs(currentLocation);
        }
    }

    /**
     * Builds the reverse-geocoding URL from two shared-preference values with built-in defaults,
     * appending lat, lon and the app's language code, e.g.
     * base/service?lat=45.764&lon=4.8357&language=xx. The parsed city is written to the field and
     * reported by mCurrentCityType: 1 goes to onFromCitySelected, anything else to
     * onToCitySelected.
     */
    public final void fillCityWithGeolocs(Location currentLocation) {
        /**
         * We can now request the city!
         */
        final String baseURL = LantavanApplication.getSharedPreferences().getString("city_from_location_endpoint", "https://apimobile.example/v1.0");
        final String service = LantavanApplication.getSharedPreferences().getString("city_from_location_service_name", "autocompletion.php");

        final String get_city_url_complet = baseURL + "/" + service + "?lat=" + currentLocation.getLatitude() + "&lon=" + currentLocation.getLongitude() + "&language=" + getResources().getString(R.string.app_locale_code_language);

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(getActivity(), get_city_url_complet, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject responseJSON) {
                // The user may have left the screen before the answer came.
                if (!isAdded()) {
                    return;
                }

                // parse the data into a city
                CityAutocomplete city= JSONParser.getInstance(getActivity()).parseCityFromGeoloc(responseJSON);

                // The keyboard is hidden before the field is filled with the resolved city.
                InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.hideSoftInputFromWindow(city_field.getWindowToken(),0);

                // This text change runs the watcher, which shows the suggestions list and may
                // start a network search with the city name.
                city_field.setText(city.nom);

                if (mCurrentCityType == 1) {
                    mListener.onFromCitySelected(city);
                } else {
                    mListener.onToCitySelected(city);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }
                // A lookup that fails after all retries only shows a toast; the field and the
                // current selection are left unchanged.
                Toast.makeText(getActivity(), getResources().getString(R.string.error_ville_geoloc_message), Toast.LENGTH_SHORT).show();
            }
        } );

        // 30 second timeout, 2 retries
        int socketTimeout = 30000;
        // A 30 s initial timeout with 2 retries allows up to three attempts, the timeout growing
        // by Volley's default backoff multiplier between them; the request then joins the app-wide
        // queue.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        // Adding request to volley request queue
        AppController.getInstance(getActivity()).getRequestQueue().add(request);

    }

    @Override
    public void onResume() {
        super.onResume();
        // A fix that was parked while paused is resolved here once, then cleared so it is not sent
        // again.
        mIsPaused = false;
        if (mFoundLocation != null) {
            fillCityWithGeolocs(mFoundLocation);
            mFoundLocation = null;
        }
    }

    @Override
    public void onPause() {
        mIsPaused = true;

        super.onPause();
    }
}
