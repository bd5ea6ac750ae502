package com.lantavan.lantavan.adapter;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Filter that matches every request, so cancelAll empties the whole queue.
 */
public class AllRequestsFilter implements RequestQueue.RequestFilter {

    @Override
    public boolean apply(Request<?> request) {
        return true;
    }
}
