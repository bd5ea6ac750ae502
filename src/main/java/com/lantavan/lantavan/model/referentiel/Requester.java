package com.lantavan.lantavan.model.referentiel;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.connect.CustomJsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Asks the partner of one route for its departures on one date.
 */
public class Requester {

    public Context mCtx;
    public Route mRoute;
    public Date mDate;
    public boolean mOccasion;

    public Requester(Context context, Route route, Date date, boolean occasion) {
        mCtx = context;
        mRoute = route;
        mDate = date;
        mOccasion = occasion;
    }

    public Route getRoute() {
        return mRoute;
    }

    public Date getDate() {
        return mDate;
    }

    public boolean isOccasion() {
        return mOccasion;
    }

    /**
     * Sends the request with the requester settings of the config; the answer is the JSON array
     * that JSONParser.parseRequesterResults reads.
     */
    public void send(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // Each setting falls back to its default when the config lacks it. Only requester_name is
        // URI-encoded; the ids, market and publisher code go in as they are. Locale.US keeps the
        // date digits and separators independent of the device locale.
        String url = LantavanApplication.getSharedPreferences().getString("requester_endpoint", "https://service.example/v1.0")
                + "/" + LantavanApplication.getSharedPreferences().getString("requester_service_name", "requester.php")
                + "?requester_name=" + Uri.encode(mRoute.getPartner().requester_name)
                + "&partner_id=" + mRoute.getPartner().getId()
                + "&from_station_id=" + mRoute.getFrom_station().getId()
                + "&to_station_id=" + mRoute.getTo_station().getId()
                + "&from_city_id=" + mRoute.getFrom_city().getId()
                + "&to_city_id=" + mRoute.getTo_city().getId()
                + "&date=" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(mDate)
                + "&market=" + LantavanApplication.getSharedPreferences().getString("market_country", "FR")
                + "&publisher_code=" + LantavanApplication.getSharedPreferences().getString("publisher_code", "KB");

        // The config gives the cache lifetime in seconds, so the default 30 becomes 30000 ms of
        // freshness.
        CustomJsonArrayRequest request = new CustomJsonArrayRequest(mCtx, url, listener, errorListener,
                LantavanApplication.getSharedPreferences().getInt("requester_cache_ttl_in_seconds", 30) * 1000);
        // The timeout is also converted from seconds; with 2 retries a request can go out three
        // times in all, each attempt's timeout grown by the default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(LantavanApplication.getSharedPreferences().getInt("requester_timeout_in_seconds", 30) * 1000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Goes on the shared main queue of AppController, not on the login queue.
        AppController.getInstance(mCtx).getRequestQueue().add(request);
    }
}
