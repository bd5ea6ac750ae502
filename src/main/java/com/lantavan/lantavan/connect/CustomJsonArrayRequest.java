/*
 * Fetches a JSON array through Volley, adding a fixed API key header to the request and choosing
 * how the parsed response is cached. The optional TTL given to the constructor decides, in
 * parseNetworkResponse, whether the server's cache headers or CacheData's TTL-based entry is used.
 */
package com.lantavan.lantavan.connect;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.lantavan.utils.CacheData;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class purpose is to override the getHeaders() method in order to send the API key within headers
 */

public class CustomJsonArrayRequest extends JsonArrayRequest {

    /**
     * Zero means the server's cache headers drive caching; any other value is passed to CacheData
     * instead.
     */
    public int mCacheTTL = 0;


    public CustomJsonArrayRequest(Context context, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        mCacheTTL = 0;
    }

    public CustomJsonArrayRequest(Context context, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener, int cacheTTL) {
        super(url, listener, errorListener);
        mCacheTTL = cacheTTL;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new mutable map is built on each call, so the key header is the only header this
        // request adds.
        Map<String, String> params = new HashMap<String, String>(Collections.<String, String>emptyMap());
        params.put("KBAPIMS", "YOUR_API_KEY");
        return params;
    }

    @Override
    public Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the body with the charset named in the Content-Type header, falling back to
            // Volley's default when none is given.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // a non-zero TTL ignores the server cache headers
            if (mCacheTTL != 0) {
                return Response.success(new JSONArray(jsonString), CacheData.parseIgnoreCacheHeaders(response, mCacheTTL));
            } else {
                return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }
            
        } catch (UnsupportedEncodingException e) {
            // Both failures become a ParseError, so the error listener receives them and the
            // success listener does not.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
