/*
 * Filters cities for CityAutocompleteAdapter, whose fields it reads and writes directly.
 * performFiltering runs on the Filter's worker thread. With the network on, it cancels queued
 * Volley requests, builds the autocomplete URL from preferences, blocks until the JSON reply
 * arrives and parses it. When the reply is empty or the call fails, it falls back to a prefix
 * match over the cached cities. publishResults then swaps the adapter's list on the UI thread and,
 * after a successful network lookup, tells the listener it is done.
 */
package com.lantavan.lantavan.adapter;

import android.net.Uri;
import android.util.Log;
import android.widget.Filter;

import com.android.volley.toolbox.RequestFuture;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.connect.CustomJsonArrayRequest;
import com.lantavan.lantavan.connect.JSONParser;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.util.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;

public class CityFilter extends Filter {
    private final CityAutocompleteAdapter owner;

    public CityFilter(CityAutocompleteAdapter owner) {
        super();
        this.owner = owner;
    }

    @Override
    public FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        // A null constraint returns results with no values, which publishResults turns into a null
        // list.
        if (constraint == null) {
            return results;
        }

        List<CityAutocomplete> filteredList = new ArrayList<>();

        if (owner.mNetworkActived) {
            String query = constraint.toString();

            // Cancel all pending requests of the queue
            AppController.getInstance(owner.mContext).getRequestQueue().cancelAll(new AllRequestsFilter());


            String url = LantavanApplication.getSharedPreferences().getString("auto_complete_endpoint", "https://apimobile.lantavan.com/v1.0")
                    + "/" + LantavanApplication.getSharedPreferences().getString("auto_complete_service_name", "autocompletion.php")
                    + "?market=" + LantavanApplication.getSharedPreferences().getString("market_country", "FR")
                    + "&publisher_code=" + LantavanApplication.getSharedPreferences().getString("publisher_code", "KB")
                    + "&language=" + owner.mContext.getResources().getString(R.string.app_locale_code_language)
                    + "&is_only_bus=0";

            // An empty query omits term; for example, Saint Malo adds &term=Saint%20Malo, since
            // Uri.encode percent-encodes the space.
            if (!query.equals("")) {
                url += "&term=" + Uri.encode(query);
            }

            // Only a lookup for the end city that has a known start city sends start_city_id.
            if (owner.mIsEndCity && owner.mStartCityId != 0) {
                url += "&start_city_id=" + owner.mStartCityId;
            }

            List<CityAutocomplete> cities = new ArrayList<>();
            RequestFuture<JSONArray> future = RequestFuture.newFuture();

            CustomJsonArrayRequest jsonArrayRequest = new CustomJsonArrayRequest(owner.mContext,
                    url,
                    future, future);

            jsonArrayRequest.setShouldCache(false);

            AppController.getInstance(owner.mContext).getRequestQueue().add(jsonArrayRequest);

            try {
                // Blocks this worker thread until Volley's future completes; a failed request
                // surfaces as ExecutionException.
                JSONArray response = future.get();
                // The shown list is replaced by publishResults, on the UI thread.
                cities = JSONParser.getInstance(owner.mContext).parseCitiesAutocomplete(response);
                owner.mGettingError = false;

            } catch (InterruptedException e) {
                Log.e("CityAutocompleteAdapter", e.toString());
                Tracker.trackOnAutoCompleteFailureWithSearchString(query);
                owner.mGettingError = true;
                // The listener is called here on the filtering thread, not the UI thread.
                owner.mListener.onErrorGettingCities();
            } catch (ExecutionException e) {
                Log.e("CityAutocompleteAdapter", e.toString());
                Tracker.trackOnAutoCompleteFailureWithSearchString(query);
                owner.mGettingError = true;
                owner.mListener.onErrorGettingCities();
            }

            // An empty or failed reply leaves cities empty, so the cached list is matched by
            // case-insensitive prefix instead, e.g. par matches Paris.
            if (cities.size() != 0) {
                filteredList = cities;
            } else {
                for (CityAutocomplete c : owner.mAllCachedCities) {
                    if (c.nom.toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                        filteredList.add(c);
                    }
                }
            }

        } else {
            for (CityAutocomplete c : owner.mAllCachedCities) {
                if (c.nom.toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                    filteredList.add(c);
                }
            }
        }

        results.values = filteredList;
        results.count = filteredList.size();

        return results;
    }

    @Override
    public void publishResults(CharSequence constraint, FilterResults results) {
        if (results != null) {
            owner.mCitiesList = (ArrayList<CityAutocomplete>)results.values;
            owner.notifyDataSetChanged();
        } else {
            if (owner.mCitiesList != null) owner.mCitiesList.clear();
            owner.notifyDataSetChanged();
        }
        // mGettingError holds the outcome of the latest network lookup, so onFinishedGettingCities
        // fires only after a successful one.
        if (owner.mNetworkActived && !owner.mGettingError) {
            owner.mListener.onFinishedGettingCities();
        }
    }
}
