package com.lantavan.lantavan.listener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantavan.lantavan.model.referentiel.Requester;

/**
 * Keeps the Requester whose request failed; it ignores every Volley error unless subclassed where
 * it is created.
 */
public class RequesterErrorListener implements Response.ErrorListener {

    //requester a notifier
    public Requester requester;

    public RequesterErrorListener(final Requester requester) {
        this.requester = requester;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
