/*
 * Volley success listener that keeps the Requester to notify. Its onResponse does nothing, so any
 * handling of the response comes from a subclass.
 */
package com.lantavan.lantavan.listener;

import com.android.volley.Response;
import com.lantavan.lantavan.model.referentiel.Requester;

public class RequesterResponseListener<T> implements Response.Listener<T> {

    //requester a notifier
    public Requester requester;

    public RequesterResponseListener(final Requester requester) {
        this.requester = requester;
    }

    @Override
    public void onResponse(T response) {

    }

}
