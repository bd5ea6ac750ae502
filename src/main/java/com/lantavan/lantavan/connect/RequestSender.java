package com.lantavan.lantavan.connect;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.model.referentiel.Route;

import java.util.ArrayList;

import org.json.JSONArray;

public class RequestSender {

    public static RequestSender mInstance;

    /**
     * Static and replaced on every construction, so all instances share the newest context.
     */
    public static Context mCtx;

    public RequestSender(Context context) {
        mCtx = context;
    }

    public static synchronized RequestSender getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestSender(context);
        }
        return mInstance;
    }

    /* Envoie la recherche de route
     */
    public void getRoutes(int cityStartId, int cityEndId, String market, String publisherCode, final Response.Listener<ArrayList<Route>> listener, final Response.ErrorListener errorListener) {

        ArrayList<Route> routes = new ArrayList<>();

        // market and publisherCode are appended as given and must already be query-safe, e.g. ids
        // 12 and 34 give "…/routes.php?city_start_id=12&city_end_id=34&market=…".
        String url = LantavanApplication.getSharedPreferences().getString("routes_endpoint", "https://service.example/v1.0") + "/" + LantavanApplication.getSharedPreferences().getString("routes_service_name", "routes.php") + "?city_start_id=" + cityStartId + "&city_end_id=" + cityEndId + "&market=" + market
                + "&publisher_code=" + publisherCode;

        // Building the request for getting the routes using JsonArrayRequest
        CustomJsonArrayRequest customJsonArrayRequest = new CustomJsonArrayRequest(mCtx, url,

                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                            JSONParser jsonParser = JSONParser.getInstance(mCtx);
                            ArrayList<Route> routeArrayLists = jsonParser.parseRoutes(response);


                                listener.onResponse(routeArrayLists);

                    }
                }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The error is logged, then passed on unchanged.
            Log.e("RequestSender", error.toString());

            errorListener.onErrorResponse(error);
        }
    },
    LantavanApplication.getSharedPreferences().getInt("routes_cache_ttl_in_seconds", 30) * 1000);


                    // Timeout in milliseconds with 2 retries rather than Volley's default count.
                    customJsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(LantavanApplication.getSharedPreferences().getInt("routes_timeout_in_seconds", 30) *1000,
            2,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
    ));
            // Adding request to request queue
            AppController.getInstance(mCtx).getRequestQueue().add(customJsonArrayRequest);
    }

}
