package com.lantavan.lantavan.util;

import android.content.Context;
import android.net.Uri;

import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.model.referentiel.Route;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the links that open an offer: they go through the redirect service of the config, which
 * records the market's origine and publisher code and sends the user on to the partner.
 */
public class LinkRedirection {

    /**
     * The redirect link of an offer whose partner gave a deep link.
     */
    public static String getLinkRedirectionPartner(Context context, Route route, Date date, String deepLink) {
        // Unlike the other builder, the market is read from the config here. The deep link is
        // URI-encoded so its own query string stays inside the url parameter instead of adding
        // parameters to the redirect link.
        return redirectBase(LantavanApplication.getSharedPreferences().getString("market_country", "FR"), route)
                + "&date=" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
                + "&url=" + Uri.encode(deepLink);
    }

    /**
     * The redirect link of partner 103, which is built from the route's cities and the market's
     * domain rather than from a deep link.
     */
    public static String getLinkRedirectionPartnerMappy(String market, Route route) {
        // City names are encoded because they can hold spaces or accents; the ids and the domain
        // are appended as they are.
        return redirectBase(market, route)
                + "&from_city_id=" + route.getFrom_city().getId()
                + "&from_city=" + Uri.encode(route.getFrom_city().name)
                + "&to_city_id=" + route.getTo_city().getId()
                + "&to_city=" + Uri.encode(route.getTo_city().name)
                + "&domain=" + ContextInit.getDomainForCountry(market);
    }

    /**
     * Opens the query string with "?", so callers only append "&" parameters. The origine follows
     * the market passed in, while the publisher code always comes from the config.
     */
    private static String redirectBase(String market, Route route) {
        return LantavanApplication.getSharedPreferences().getString("redirect_endpoint", "https://service.example/v1.0")
                + "/" + LantavanApplication.getSharedPreferences().getString("redirect_service_name", "redirect.php")
                + "?partner_id=" + route.getPartner().getId()
                + "&origine=" + ContextInit.getOrigineForCountry(market)
                + "&publisher_code=" + LantavanApplication.getSharedPreferences().getString("publisher_code", "KB");
    }
}
