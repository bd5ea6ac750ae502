/*
 * Turns raw web service responses into the app's model objects: a login status, autocomplete and
 * geolocated cities, a message count, search results and routes. One shared instance comes from
 * getInstance, and its context is kept in a static field that the local database lookups and
 * redirection links read. The city parsers prefer a row already stored locally over the one built
 * from JSON. parseRequesterResults fills a caller-owned list across calls, merging offers for the
 * same trip and converting prices to the market currency with rates from shared preferences.
 * Malformed elements are logged rather than thrown.
 */
package com.lantavan.lantavan.connect;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.database.dao.CityAutocompleteDao;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.SearchResult;
import com.lantavan.lantavan.model.referentiel.City;
import com.lantavan.lantavan.model.referentiel.Company;
import com.lantavan.lantavan.model.referentiel.Partner;
import com.lantavan.lantavan.model.referentiel.Requester;
import com.lantavan.lantavan.model.referentiel.Route;
import com.lantavan.lantavan.model.referentiel.Station;
import com.lantavan.lantavan.util.ContextInit;
import com.lantavan.lantavan.util.LinkRedirection;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for the parsing giving the raw API results
 *  and return the different types of objects
 */
public class JSONParser {

    /**
     * Static, so every parser shares it; the constructor sets it, and the database and link
     * helpers read it.
     */
    public static Context mCtx;
    public static JSONParser mInstance;

    /**
     * Each construction overwrites the shared context, including the one the singleton uses.
     */
    public JSONParser(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Creates the instance on the first call only; later calls ignore their context argument and
     * return the same object.
     */
    public static synchronized JSONParser getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new JSONParser(context);
        }
        return mInstance;
    }

    /**
     * receive the json response from the webService and extract the related checkLogin value from
     * the json
     *
     * @param json a JSON string containing the returning values from the webService
     * @return true if the status value is "ok"
     */

    public boolean parseCheckLogin(String json) {

        try {
            JSONObject checkLoginJson = new JSONObject(json);
            // The comparison is case-sensitive, so a status of "OK", or no status at all, yields
            // false.
            if (checkLoginJson.has("status") && checkLoginJson.getString("status").contentEquals("ok"))
                return true;
            else
                return false;
        } catch (JSONException e) {
            Log.e("JSONParser", e.toString());
            // Unparseable text is treated as a failed login rather than propagated.
            return false;
        }
    }

    /**
     * receive the json response from the webService and extract the autocomplete cities from
     * the json
     *
     * @param json a JSON Array containing the returning values from the webService
     * @return the list of cities, taken from the local database when already known
     */

    public ArrayList<CityAutocomplete> parseCitiesAutocomplete(JSONArray json) {
        ArrayList<CityAutocomplete> cities = new ArrayList<>();
        Gson gson = new Gson();
        JSONObject cityJson = null;
        JSONObject countryJson = null;
        JSONArray typesJson = null;
        CityAutocomplete cityAutocomplete = null;
        CityAutocomplete cityEx = null;
        // Opened once and reused for every element's lookup.
        CityAutocompleteDao cityAutocompleteDao = DatabaseManager.getInstance(mCtx).helper.getCityAutocompleteDao();

            for (int j=0; j<json.length(); j++) {
                // Reset for each element so the SQLException handler never re-adds the city from
                // an earlier iteration.
                cityAutocomplete = null;
                try {
                    // Two element shapes are accepted: a wrapper with nested city and country
                    // objects, or a flat city object read by Gson. An element with neither a city
                    // key nor an id makes getInt throw and is skipped.
                    if (json.getJSONObject(j).has("city")) {
                        cityJson = json.getJSONObject(j).getJSONObject("city");
                        countryJson = json.getJSONObject(j).getJSONObject("country");
                        cityAutocomplete = new CityAutocomplete();
                        cityAutocomplete.id = cityJson.getInt("id");
                        cityAutocomplete.nom = cityJson.getString("name");
                        typesJson = cityJson.getJSONArray("station_types_id");
                        if (typesJson != null) {
                            int len = typesJson.length();
                            int[] intArray = new int[len];
                            for (int i = 0; i < len; i++) {
                                intArray[i] = typesJson.getInt(i);
                            }
                            cityAutocomplete.type_id = intArray;
                        }
                        // The country id comes from the sibling country object, not from the city.
                        cityAutocomplete.pays = countryJson.getInt("id");
                    }
                    else if (json.getJSONObject(j).getInt("id") > 0) {
                        cityAutocomplete = gson.fromJson(json.getString(j), CityAutocomplete.class);
                    }
                    if (cityAutocomplete != null) {
                        // A row already stored under the same id replaces the freshly parsed city,
                        // so locally saved fields take precedence.
                        cityEx = cityAutocompleteDao.findByCityId(cityAutocomplete.id);
                        if (cityEx != null) {
                            cities.add(cityEx);
                        }
                        else {
                            cities.add(cityAutocomplete);
                        }
                    }
                } catch (JSONException e) {
                    // A malformed element is dropped, even when a partial city was built before
                    // the failure, and the loop moves on.
                    e.printStackTrace();
                } catch (SQLException e) {
                    // When the database lookup fails, the parsed city is still added, only without
                    // the local copy.
                    if (cityAutocomplete != null) {
                        cities.add(cityAutocomplete);
                    }
                    e.printStackTrace();
                }
            }

        return cities;
    }

    /**
     * receive the json response from the webService and extract the geolocated city from
     * the json
     *
     * @param json a JSON Object containing the returning values from the webService
     * @return the city, taken from the local database when already known, or null
     */

    public CityAutocomplete parseCityFromGeoloc(JSONObject json) {
        JSONObject cityJson = null;
        CityAutocomplete cityAutocomplete = null;
        CityAutocomplete cityEx = null;
        CityAutocompleteDao cityAutocompleteDao = DatabaseManager.getInstance(mCtx).helper.getCityAutocompleteDao();

            try {
                // Null comes back when there is no city key, when the id is zero or negative, or
                // when the JSON cannot be read before the city is created.
                if (json.has("city")) {
                    cityJson = json.getJSONObject("city");
                    if (json.getJSONObject("city").getInt("id") > 0) {
                        try {
                            // A database failure leaves cityEx null, so the city is then built
                            // from the JSON.
                            cityEx = cityAutocompleteDao.findByCityId(cityJson.getInt("id"));
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        if (cityEx != null) {
                            cityAutocomplete = cityEx;
                        }
                        else {
                            // Assigned before its fields are read, so a missing name, type list or
                            // country makes the catch below return a partly filled city.
                            cityAutocomplete = new CityAutocomplete();
                            cityAutocomplete.id = cityJson.getInt("id");
                            cityAutocomplete.nom = cityJson.getString("name");
                            JSONArray typesJson = cityJson.getJSONArray("station_types_id");
                            int[] intArray = new int[typesJson.length()];
                            for (int i = 0; i < typesJson.length(); i++) {
                                intArray[i] = typesJson.getInt(i);
                            }
                            cityAutocomplete.type_id = intArray;
                            // The country sits beside the city object, at the top level of the
                            // response.
                            cityAutocomplete.pays = json.getJSONObject("country").getInt("id");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return cityAutocomplete;
    }

    /**
     * receive the json response from the webService and extract the number of messages from
     * the json
     *
     * @param json a JSON Object containing the returning values from the webService
     * @return the number of messages, 0 if absent
     */

    public int parseMessagesNumber(JSONObject json) {
        try {
            // An absent or non-integer msg value both give 0.
            if (json.has("msg"))
                return json.getInt("msg");
        } catch (JSONException e) {
            return 0;
        }
        return 0;
    }

    /**
     * receive the json response from the webService and add the related search results
     * to the given list
     *
     * @param json a JSON Array containing the returning values from the webService
     */

    public void parseRequesterResults(JSONArray json,
                                      Requester requester, ArrayList<SearchResult> result) {
        // Timestamps must match this pattern. Any other form throws ParseException, which stops
        // the loop, while results added for earlier elements stay in the list.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH':'mm':'ss");
        // The market country, FR by default, picks the currency that every price is converted
        // into.
        String marketCountry = LantavanApplication.getSharedPreferences().getString("market_country", "FR");

        try {
            for (int j = 0; j < json.length(); j++) {
                JSONObject objetJson = json.getJSONObject(j);
                SearchResult sr = new SearchResult();
                sr.setDep_date(sdf.parse(objetJson.getString("depature_date")));
                sr.setArr_date(sdf.parse(objetJson.getString("arrival_date")));
                sr.setTransport_type(objetJson.getInt("type_id"));
                boolean alreadyIn = false;
                // Computed once the dates and transport type are set; this key is what later
                // matches duplicate trips.
                sr.setUnicity_key_from_datas();
                boolean isRelevant = true;
                // Elements flagged irrelevant are skipped entirely and add nothing to the list.
                if (objetJson.has("is_irrelevant"))
                    isRelevant = !objetJson.getBoolean("is_irrelevant");
                if (isRelevant) {
                    Offer offer = new Offer();
                    // An empty currency string falls back to EUR.
                    if (objetJson.get("currency").toString().length() != 0)
                        offer.setCurrency(objetJson.getString("currency"));
                    else
                        offer.setCurrency("EUR");
                    // Prices arrive in hundredths, so 2350 becomes 23.5.
                    offer.setPrice((float) objetJson.getDouble("price") / 100);

                    // Converts into the market currency with a rate stored under a FROM-TO key,
                    // and a missing rate defaults to 1, which leaves the number unchanged.
                    // Example: a 23.5 USD offer in an EUR market with USD-EUR at 0.9 gives 21.15.
                    // A price already in the market currency, or in any unlisted currency, is kept
                    // as is.
                    switch (ContextInit.getCurrencyForMarket(marketCountry)) {
                        case "EUR":
                            if (offer.getCurrency().equals("USD"))
                                offer.setPrice_converted(offer.getPrice() * LantavanApplication.getSharedPreferences().getFloat("USD-EUR", 1));
                            else if (offer.getCurrency().equals("GBP"))
                                offer.setPrice_converted(offer.getPrice() * LantavanApplication.getSharedPreferences().getFloat("GBP-EUR", 1));
                            else
                                offer.setPrice_converted(offer.getPrice());
                            break;
                        case "USD":
                            if (offer.getCurrency().equals("EUR"))
                                offer.setPrice_converted(offer.getPrice() * LantavanApplication.getSharedPreferences().getFloat("EUR-USD", 1));
                            else if (offer.getCurrency().equals("GBP"))
                                offer.setPrice_converted(offer.getPrice() * LantavanApplication.getSharedPreferences().getFloat("GBP-USD", 1));
                            else
                            offer.setPrice_converted(offer.getPrice());
                            break;
                        case "GBP":
                            if (offer.getCurrency().equals("EUR"))
                                offer.setPrice_converted(offer.getPrice() * LantavanApplication.getSharedPreferences().getFloat("EUR-GBP", 1));
                            else if (offer.getCurrency().equals("USD"))
                                offer.setPrice_converted(offer.getPrice() * LantavanApplication.getSharedPreferences().getFloat("USD-GBP", 1));
                            else
                                offer.setPrice_converted(offer.getPrice());
                            break;
                    }
                    offer.setDeep_link(objetJson.getString("deepLink"));
                    // Occasion results link straight to the deep link and take their new and
                    // premium flags from the element. Both fields must be present, or a
                    // JSONException ends the whole parse.
                    if (requester.isOccasion()) {
                        offer.setRedirection_link(offer.getDeep_link());
                    sr.setIs_Occasion(true);
                        if (objetJson.getInt("is_new") == 1)
                            sr.setIs_New(true);
                        if (objetJson.getInt("is_premium") == 1)
                            sr.setIs_Premium(true);
                    } else {
                        // Partner id 103 uses a separate link builder based on the market and
                        // route. Every other partner goes through the generic builder with the
                        // requested date and deep link.
                        if (requester.getRoute().getPartner().getId() == 103)
                            offer.setRedirection_link(LinkRedirection.getLinkRedirectionPartnerMappy(marketCountry, requester.getRoute()));
                        else
                            offer.setRedirection_link(LinkRedirection.getLinkRedirectionPartner(mCtx, requester.getRoute(),
                                requester.getDate(), offer.getDeep_link()));
                    }
                    offer.setPartner_id(requester.getRoute().getPartner().getId());
                    offer.setPartner_name(objetJson.getString("partner_name"));
                    // verify if a similar result is not already added
                    if (result.size() != 0) {
                        if (!requester.isOccasion()) {
                            for (SearchResult res :
                                    result) {
                                if (sr.getUnicity_key().equals(res.getUnicity_key()) && !res.isOccasion()) {
                                    boolean added = true;
                                    for ( Offer o :
                                            res.getOffers()) {
                                        // For a partner already on the result, only the lower
                                        // converted price is kept. Example: an existing offer at
                                        // 30.0 meets a new 25.0 from the same partner and is
                                        // lowered to 25.0, while a new 35.0 changes nothing.
                                        if (o.getPartner_id() == offer.getPartner_id()) {
                                            if (o.getPrice_converted() > offer.getPrice_converted()) {
                                                o.setPrice(offer.getPrice());
                                                o.setCurrency(offer.getCurrency());
                                                o.setPrice_converted(offer.getPrice_converted());
                                            }
                                            added = false;
                                        }
                                    }
                                    // A new partner is attached, and the result's headline price
                                    // drops if this offer, new or cheaper, is the cheapest.
                                    if (added) {
                                        res.addOffer(offer);
                                    }
                                    if (res.getPrice_converted() > offer.getPrice_converted()) {
                                        res.setPrice(offer.getPrice());
                                        res.setCurrency(offer.getCurrency());
                                        res.setPrice_converted(offer.getPrice_converted());
                                    }
                                    alreadyIn = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Reaching here means no existing result matched, so this element becomes a
                    // new result.
                    if (!alreadyIn) {
                        boolean isThere = true;
                        if (sr.getOffers().size() != 0) {
                            for (Offer o :
                                    sr.getOffers()) {
                                // Skips adding an offer that Offer.compareTo finds equal to one
                                // already on the new result.
                                if (offer.compareTo(o) == 0)
                                    isThere = false;
                            }
                        } else
                            isThere = true;
                        if (isThere) {
                            sr.addOffer(offer);
                            sr.setDuration(objetJson.getLong("duration"));
                            if (objetJson.get("currency").toString().length() != 0)
                                sr.setCurrency(objetJson.getString("currency"));
                            else
                                sr.setCurrency("EUR");
                            // The headline price is derived the same way as the offer's:
                            // hundredths divided by 100, then converted by the switch below with
                            // the same rate keys and the same default of 1.
                            sr.setPrice((float) objetJson.getDouble("price") / 100);
                            switch (ContextInit.getCurrencyForMarket(marketCountry)) {
                                case "EUR":
                                    if (sr.getCurrency().equals("USD"))
                                        sr.setPrice_converted(sr.getPrice() * LantavanApplication.getSharedPreferences().getFloat("USD-EUR", 1));
                                    else if (sr.getCurrency().equals("GBP"))
                                        sr.setPrice_converted(sr.getPrice() * LantavanApplication.getSharedPreferences().getFloat("GBP-EUR", 1));
                                    else
                                        sr.setPrice_converted(sr.getPrice());
                                    break;
                                case "USD":
                                    if (sr.getCurrency().equals("EUR"))
                                        sr.setPrice_converted(sr.getPrice() * LantavanApplication.getSharedPreferences().getFloat("EUR-USD", 1));
                                    else if (sr.getCurrency().equals("GBP"))
                                        sr.setPrice_converted(sr.getPrice() * LantavanApplication.getSharedPreferences().getFloat("GBP-USD", 1));
                                    else
                                        sr.setPrice_converted(sr.getPrice());
                                    break;
                                case "GBP":
                                    if (sr.getCurrency().equals("EUR"))
                                        sr.setPrice_converted(sr.getPrice() * LantavanApplication.getSharedPreferences().getFloat("EUR-GBP", 1));
                                    else if (sr.getCurrency().equals("USD"))
                                        sr.setPrice_converted(sr.getPrice() * LantavanApplication.getSharedPreferences().getFloat("USD-GBP", 1));
                                    else
                                        sr.setPrice_converted(sr.getPrice());
                                    break;
                            }
                            // An empty carrier id is stored as 0.
                            if (objetJson.get("carrier_id").toString().length() != 0)
                                sr.setCompany_id(objetJson.getInt("carrier_id"));
                            else
                                sr.setCompany_id(0);
                            sr.setCompany_name(objetJson.getString("carrier_real_name"));
                            String dep_station = "";
                            // Empty station names from the service fall back to the route's
                            // station names. Station ids and city ids always come from the route,
                            // and the last two constructor values are 0.
                            if (!objetJson.getString("departure_name").equals(""))
                                dep_station = objetJson.getString("departure_name");
                            else
                                dep_station = requester.getRoute().getFrom_station().getName();
                            sr.setDep_station(new Station(requester.getRoute().getFrom_station().getId(),
                                    dep_station, requester.getRoute().getFrom_city().getId(), 0,
                                    0));
                            String arr_station = "";
                            if (!objetJson.getString("arrival_name").equals(""))
                                arr_station = objetJson.getString("arrival_name");
                            else
                                arr_station = requester.getRoute().getTo_station().getName();
                            sr.setArr_station(new Station(requester.getRoute().getTo_station().getId(),
                                    arr_station, requester.getRoute().getTo_city().getId(), 0, 0));
                            result.add(sr);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // Any parse failure stops the loop, and results already added stay in the caller's
            // list.
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }


    /**
     * receive the json response from the webService and extract the related Routes value from
     * the json
     *
     * @param json a JSON Array containing the returning values from the webService
     * @return the list of routes that have a partner
     */

    public ArrayList<Route> parseRoutes(JSONArray json) {
        ArrayList<Route> routes = new ArrayList<>();
        JSONObject routeJson = null;
        JSONObject fromJson = null;
        JSONObject toJson = null;
        Gson gson = new Gson();
        City from = null, to = null;
        Station station_from = null, station_to = null;
        for (int i = 0; i < json.length(); i++) {
            try {
                routeJson = json.getJSONObject(i);
                // Elements missing from or to are skipped.
                if (routeJson != null && routeJson.has("from") && routeJson.has("to")) {
                    fromJson = routeJson.getJSONObject("from");
                    // Gson reads each nested object from its JSON text, obtained through
                    // getString.
                    from = gson.fromJson(fromJson.getString("city"), City.class);
                    station_from = gson.fromJson(fromJson.getString("station"), Station.class);
                    toJson = routeJson.getJSONObject("to");
                    to = gson.fromJson(toJson.getString("city"), City.class);
                    station_to = gson.fromJson(toJson.getString("station"), Station.class);
                    Route route = new Route(from, to, station_from, station_to);
                    // Routes without a non-null partner are never added. The optional fields below
                    // are copied only when present and non-null; otherwise Route keeps its own
                    // defaults.
                    if (routeJson.has("partner") && !routeJson.isNull("partner")) {
                        route.partner = gson.fromJson(routeJson.getString("partner"), Partner.class);
                        if (routeJson.has("range") && !routeJson.isNull("range"))
                            route.range = routeJson.getDouble("range");
                        if (routeJson.has("range_from") && !routeJson.isNull("range_from"))
                            route.range_from = routeJson.getDouble("range_from");
                        if (routeJson.has("range_to") && !routeJson.isNull("range_to"))
                            route.range_to = routeJson.getDouble("range_to");
                        if (routeJson.has("company") && !routeJson.isNull("company"))
                            route.company = gson.fromJson(routeJson.getString("company"), Company.class);
                        if (routeJson.has("alternative") && !routeJson.isNull("alternative"))
                            route.alternative = routeJson.getInt("alternative");
                        if (routeJson.has("type") && !routeJson.isNull("type"))
                            route.type = routeJson.getInt("type");
                        routes.add(route);
                    }
                }
            } catch (JSONException e) {
                // A malformed element is skipped, and the remaining routes are still parsed.
                e.printStackTrace();
            }
        }
        return routes;
    }

}
