package com.lantavan.lantavan.listener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantavan.lantavan.model.referentiel.Requester;

/**
 * Ignores its Requester argument and every Volley error, so failures reach nobody.
 */
public class RequesterErrorListener implements Response.ErrorListener {

    public RequesterErrorListener(final Requester requester) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
