package com.lantavan.lantavan.adapter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Filter that matches every request, so cancelAll empties the whole queue; the adapter argument is
 * not used.
 */
public class AllRequestsFilter implements RequestQueue.RequestFilter {

    public AllRequestsFilter(CityAutocompleteAdapter owner) {
    }

    @Override
    public boolean apply(Request<?> request) {
        return true;
    }
}
