package com.lantavan.lantavan.connect;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class purpose is to override the getHeaders() method in order to send the API key within headers
 */

public class CustomJsonObjectRequest extends JsonObjectRequest {

        /**
         * Passes a null body to the parent, so the request carries no JSON payload.
         */
        public CustomJsonObjectRequest(Context context, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map on every call; the API key header is the only one sent.
        Map<String, String> params = new HashMap<String, String>(Collections.<String, String>emptyMap());
        params.put("KBAPIMS", "YOUR_API_KEY");
        return params;
    }
}
