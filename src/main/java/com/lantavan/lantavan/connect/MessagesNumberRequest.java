package com.lantavan.lantavan.connect;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.utils.CacheData;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object request that authenticates through headers rather than a body.
 */
public class MessagesNumberRequest extends JsonObjectRequest {

    public int mCacheTTL = 0;

    public MessagesNumberRequest(Context ctx, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, int cacheTTL) {

        // A null body makes JsonObjectRequest send a GET.
        super(url, null, listener,errorListener);
        this.mCacheTTL = cacheTTL;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {

        // A fresh map is built on each call, so the headers use the credentials stored at send
        // time; missing values are sent as "".
        Map<String, String> params = new HashMap<String, String>(Collections.<String, String>emptyMap());

        params.put("KBAPIMS", "YOUR_API_KEY");
        params.put("KBUSER",  LantavanApplication.getSecuredSharedPreferences().getString("login",""));
        params.put("KBPSWD",  LantavanApplication.getSecuredSharedPreferences().getString("password",""));
        params.put("KBINSTALLATIONID", LantavanApplication.getSharedPreferences().getString("kb_identification_id",""));
        params.put("KBNOTIFICATIONTOKEN", LantavanApplication.getSharedPreferences().getString("kb_notification_token",""));
        params.put("KBOS", "android");
        return  params;
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));


            // A non-zero TTL in milliseconds replaces the server's cache headers; 0 keeps them.
            if (mCacheTTL != 0) {
                return Response.success(new JSONObject(jsonString), CacheData.parseIgnoreCacheHeaders(response, mCacheTTL));
            } else {
                return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            }


        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
