/*
 * Answers per-market lookups (currency, effective market code, display name, web domain, publisher
 * code, origin) from a two-letter market code, stores a remote configuration JSON into shared
 * preferences, and reloads the city autocomplete table from a JSON file bundled for a market. The
 * constructor fills two static maps and the static context, and it runs only through getInstance.
 * So getInstance must be called before any static lookup that reads those maps or mCtx. The
 * configuration and database methods also read mCtx, for CacheData, DatabaseManager, BufferReader
 * and JSONParser.
 */
package com.lantavan.lantavan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.connect.JSONParser;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.database.dao.CityAutocompleteDao;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.utils.BufferReader;
import com.lantavan.utils.CacheData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The maps are raw HashMaps, so each get result is cast to String by the lookup methods.
 */
@SuppressWarnings("unchecked")
public class ContextInit {

	/**
	 * Maps a market code to its currency code, filled by the constructor; "RU" and "OT" are mapped
	 * to "EUR".
	 */
	public static HashMap currenciesForMarkets;
	/**
	 * Maps a market code to the market code actually used; every entry maps to itself except "OT",
	 * which maps to "GB".
	 */
	public static HashMap marketCodesForMarkets;

	/**
	 * Lazily created singleton, assigned only inside getInstance.
	 */
	public static ContextInit mInstance; 
	/**
	 * Shared by every static method for resource strings and helper singletons; it stays null
	 * until the constructor runs.
	 */
	public static Context mCtx; 

	/**
	 * Reassigns all three static fields, so each construction replaces the maps and context seen
	 * by the static methods.
	 */
	public ContextInit(Context context) { 
		mCtx = context; 
		//currencies
		currenciesForMarkets = new HashMap();
		currenciesForMarkets.put("FR", "EUR");
		currenciesForMarkets.put("BE", "EUR");
		currenciesForMarkets.put("ES", "EUR");
		currenciesForMarkets.put("GB", "GBP");
		currenciesForMarkets.put("DE", "EUR");
		currenciesForMarkets.put("IT", "EUR");
		currenciesForMarkets.put("US", "USD");
		currenciesForMarkets.put("RU", "EUR");
		currenciesForMarkets.put("OT", "EUR");
		//market codes
		marketCodesForMarkets = new HashMap();
		marketCodesForMarkets.put("FR", "FR");
		marketCodesForMarkets.put("BE", "BE");
		marketCodesForMarkets.put("ES", "ES");
		marketCodesForMarkets.put("GB", "GB");
		marketCodesForMarkets.put("DE", "DE");
		marketCodesForMarkets.put("IT", "IT");
		marketCodesForMarkets.put("US", "US");
		marketCodesForMarkets.put("RU", "RU");
		// A lookup of "OT" therefore yields "GB" rather than a code of its own.
		marketCodesForMarkets.put("OT", "GB");
	} 

	/**
	 * Synchronized so that two threads calling at once cannot both build an instance; after the
	 * first call the context argument is ignored and the first context is kept.
	 */
	public static synchronized ContextInit getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ContextInit(context);
		}
		return mInstance;
	}
	/*
	----------------------------------------------------------------------------------------------
		Static members
	---------------------------------------------------------------------------------------------- */
	public static String getCurrencyForMarket(String marketCode){
		String currency;

		// Codes not in the map fall back to euro. For example, "JP" is absent, so the result is
		// "EUR"; "US" is present and gives "USD".
		if (currenciesForMarkets.containsKey(marketCode)){
			currency = (String) currenciesForMarkets.get(marketCode);
		} else {
			currency = "EUR";
		}
		return currency;
	}

	public static String getMarketCodeForMarket(String marketCode){
		String code;

		// Unknown codes fall back to "GB", the same result an "OT" lookup gives through the map.
		if (marketCodesForMarkets.containsKey(marketCode)){
			code = (String) marketCodesForMarkets.get(marketCode);
		} else {
			code = "GB";
		}
		return code;
	}

	public static String getDisplayCountryNameForMarket(String marketCode){
		String countryName = "";

		// A String switch throws NullPointerException on a null code. "US" and "RU" have no case
		// here, so they get the FR display name from the default branch.
		switch (marketCode) {
			case "FR":
				countryName = mCtx.getResources().getString(R.string.market_display_name_FR);
				break;

			case "BE":
				countryName = mCtx.getResources().getString(R.string.market_display_name_BE);
				break;

			case "ES":
				countryName = mCtx.getResources().getString(R.string.market_display_name_ES);
				break;

			case "GB":
				countryName = mCtx.getResources().getString(R.string.market_display_name_GB);
				break;

			case "DE":
				countryName = mCtx.getResources().getString(R.string.market_display_name_DE);
				break;

			case "IT":
				countryName = mCtx.getResources().getString(R.string.market_display_name_IT);
				break;

			case "OT":
				countryName = mCtx.getResources().getString(R.string.market_display_name_OT);
				break;

			default:
				countryName = mCtx.getResources().getString(R.string.market_display_name_FR);
				break;
		}

		return countryName;
	}

	public static String getDomainForCountry(String marketCode){
		String domain = "";

		// Only GB, ES, DE and IT get their own domain; FR, BE, US, OT and any other code all end
		// up with "com". For example, "GB" yields "co.uk" and "FR" yields "com".
		switch (marketCode) {
			case "GB":
				domain = "co.uk";
				break;

			case "ES":
				domain = "es";
				break;
				
			case "DE":
				domain = "de";
				break;

			case "IT":
				domain = "it";
				break;

			case "OT":
				domain = "com";
				break;

			default:
				domain = "com";
				break;
		}

		return domain;
	}

	public static String getPublisherCodeForCountry(String marketCode){
		String publisherCode = "";

		// Any code without a case, such as "US" or "RU", gets the FR publisher code.
		switch (marketCode) {
			case "FR":
				publisherCode = mCtx.getResources().getString(R.string.publisher_code_fr);
				break;

			case "BE":
				publisherCode = mCtx.getResources().getString(R.string.publisher_code_be);
				break;

			case "ES":
				publisherCode = mCtx.getResources().getString(R.string.publisher_code_es);
				break;

			case "GB":
				publisherCode = mCtx.getResources().getString(R.string.publisher_code_gb);
				break;

			case "DE":
				publisherCode = mCtx.getResources().getString(R.string.publisher_code_de);
				break;

			case "IT":
				publisherCode = mCtx.getResources().getString(R.string.publisher_code_it);
				break;
				
			case "OT":
				publisherCode = mCtx.getResources().getString(R.string.publisher_code_ot);
				break;

			default:
				publisherCode = mCtx.getResources().getString(R.string.publisher_code_fr);
				break;
		}		
		return publisherCode;
	}

	public static String getOrigineForCountry(String marketCode){
		String origine = "";

		// Same case set as the publisher lookup, so "US", "RU" and unknown codes resolve to the FR
		// origin string.
		switch (marketCode) {
			case "FR":
				origine = mCtx.getResources().getString(R.string.origine_fr);
				break;

			case "BE":
				origine = mCtx.getResources().getString(R.string.origine_be);
				break;

			case "ES":
				origine = mCtx.getResources().getString(R.string.origine_es);
				break;

			case "GB":
				origine = mCtx.getResources().getString(R.string.origine_gb);
				break;

			case "DE":
				origine = mCtx.getResources().getString(R.string.origine_de);
				break;

			case "IT":
				origine = mCtx.getResources().getString(R.string.origine_it);
				break;
				
			case "OT":
				origine = mCtx.getResources().getString(R.string.origine_ot);
				break;

			default:
				origine = mCtx.getResources().getString(R.string.origine_fr);
				break;
		}		
		return origine;
	}

	/**
	 * We put the conf params in shared prefs
	 * @param confObj
	 * @throws JSONException
	 */
	public static void putConfInSharedPreferences(JSONObject confObj) throws JSONException {

		// Every put below is staged on this one editor and written by the single commit at the
		// end. If a JSONException or another exception escapes partway, that commit is never
		// reached and none of the preference changes are saved.
		SharedPreferences.Editor editor = LantavanApplication.getSharedPreferences().edit();

		//----- Markets -----
		if (confObj.has("markets")) {

			JSONObject marketObj = confObj.getJSONObject("markets");
			Iterator<String> marketsKeys = marketObj.keys();

			// Each key of "markets" is a market code, and its value must be an object holding a
			// "partners_loading_white_list" array. If that array is missing, getJSONArray throws
			// and the whole method aborts.
			while( marketsKeys.hasNext() ) {
				String key = marketsKeys.next();
				JSONObject savedMarketsInfos = marketObj.getJSONObject(key);

				//----- Partners -----
				JSONArray partnersArray = savedMarketsInfos.getJSONArray("partners_loading_white_list");
				int partnersIds[] = new int[partnersArray.length()];

				for (int i = 0; i < partnersArray.length(); i++) { 
					// optInt yields 0 for an element that is not a number, so such an element
					// becomes partner id 0 instead of failing.
					partnersIds[i] = partnersArray.optInt(i);
				}
				//We put the cached partners list
				CacheData.getInstance(mCtx).savePartnersWhitelist(partnersIds, key);

				//----- Urls -----
				if (savedMarketsInfos.has("blog_url")) {
					// Market URLs are stored under the field name with the market code appended,
					// e.g. "blog_url" for market "FR" is stored as "blog_urlFR".
					editor.putString("blog_url" + key, savedMarketsInfos.getString("blog_url"));
				}
				if (savedMarketsInfos.has("deals_url")) {
					editor.putString("deals_url" + key, savedMarketsInfos.getString("deals_url"));
				}
				if (savedMarketsInfos.has("cgu_url")) {
					editor.putString("cgu_url" + key, savedMarketsInfos.getString("cgu_url"));
				}
			}
		}

		//----- Versioning -----
		if (confObj.has("versioning")) {
			JSONObject versioningObj = confObj.getJSONObject("versioning");
			if (versioningObj.has("type")) {
				// These versioning keys are global, not per market. A field missing from the
				// object leaves whatever value an earlier configuration stored.
				editor.putInt("type", versioningObj.getInt("type"));
			}
			if (versioningObj.has("title")) {
				editor.putString("title", versioningObj.getString("title"));
			}
			if (versioningObj.has("message")) {
				editor.putString("message", versioningObj.getString("message"));
			}
			if (versioningObj.has("dismiss_button_label")) {
				editor.putString("dismiss_button_label", versioningObj.getString("dismiss_button_label"));
			}
			if (versioningObj.has("action_button_label")) {
				editor.putString("action_button_label", versioningObj.getString("action_button_label"));
			}
			if (versioningObj.has("action_url")) {
				editor.putString("action_url", versioningObj.getString("action_url"));
			}
		} else {
			// When the configuration has no "versioning" block, only "type" is reset to 0; the
			// stored title, message and button entries are left as they were.
			editor.putInt("type", 0);
		}
		if (confObj.has("version")) {
			editor.putString("version", confObj.getString("version"));
		}

		//----- Premium messages polling -----
		if (confObj.has("messages_polling_interval")) {
			editor.putInt("messages_polling_interval", confObj.getInt("messages_polling_interval"));
		}

		//----- Marketplace -----
		if (confObj.has("marketplace_landing_page_url")) {
			editor.putString("marketplace_landing_page_url", confObj.getString("marketplace_landing_page_url"));
		}
		if (confObj.has("marketplace_subscription_page_url")) {
			editor.putString("marketplace_subscription_page_url", confObj.getString("marketplace_subscription_page_url"));
		}
		if (confObj.has("marketplace_sell_ticket_page_url")) {
			editor.putString("marketplace_sell_ticket_page_url", confObj.getString("marketplace_sell_ticket_page_url"));
		}
		//Marketplace is always disabled
		editor.putInt("marketplace_enabled", 0);

		//----- Prompt user review enabled -----
		if (confObj.has("prompt_user_review_enabled")) {
			editor.putInt("prompt_user_review_enabled", confObj.getInt("prompt_user_review_enabled"));
		}

		//----- bop services -----
		//------------------------------
		//----- Routes -----
		if (confObj.has("routes_endpoint")) {
			editor.putString("routes_endpoint", confObj.getString("routes_endpoint"));
		}
		if (confObj.has("routes_service_name")) {
			editor.putString("routes_service_name", confObj.getString("routes_service_name"));
		}
		if (confObj.has("routes_timeout_in_seconds")) {
			// The timeout and TTL values go through getInt, so they must be numeric (or numeric
			// strings) or a JSONException ends the method before commit.
			editor.putInt("routes_timeout_in_seconds", confObj.getInt("routes_timeout_in_seconds"));
		}
		if (confObj.has("routes_cache_ttl_in_seconds")) {
			editor.putInt("routes_cache_ttl_in_seconds", confObj.getInt("routes_cache_ttl_in_seconds"));
		}
		//----- Requester -----
		if (confObj.has("requester_endpoint")) {
			editor.putString("requester_endpoint", confObj.getString("requester_endpoint"));
		}
		if (confObj.has("requester_service_name")) {
			editor.putString("requester_service_name", confObj.getString("requester_service_name"));
		}
		if (confObj.has("requester_timeout_in_seconds")) {
			editor.putInt("requester_timeout_in_seconds", confObj.getInt("requester_timeout_in_seconds"));
		}
		if (confObj.has("requester_cache_ttl_in_seconds")) {
			editor.putInt("requester_cache_ttl_in_seconds", confObj.getInt("requester_cache_ttl_in_seconds"));
		}
		//----- Redirect -----
		if (confObj.has("redirect_endpoint")) {
			editor.putString("redirect_endpoint", confObj.getString("redirect_endpoint"));
		}
		if (confObj.has("redirect_service_name")) {
			editor.putString("redirect_service_name", confObj.getString("redirect_service_name"));
		}
		if (confObj.has("redirect_hosts")) {
			// The host list replaces the whole stored set. Duplicate hosts in the array collapse
			// into one entry in the HashSet.
			JSONArray redirectHostsArray = confObj.getJSONArray("redirect_hosts");
			HashSet<String> redirectHosts = new HashSet<>();
			for (int i = 0; i < redirectHostsArray.length(); ++i) {
				// The cast throws ClassCastException, not JSONException, when an element is not a
				// JSON string. Such an exception also escapes before commit.
				redirectHosts.add((String) redirectHostsArray.get(i));
			}
			editor.putStringSet("redirect_hosts", redirectHosts);
		}
		//----- City from location service -----
		if (confObj.has("city_from_location_endpoint")) {
			editor.putString("city_from_location_endpoint", confObj.getString("city_from_location_endpoint"));
		}
		if (confObj.has("city_from_location_service_name")) {
			editor.putString("city_from_location_service_name", confObj.getString("city_from_location_service_name"));
		}
		if (confObj.has("city_from_location_timeout_in_seconds")) {
			editor.putInt("city_from_location_timeout_in_seconds", confObj.getInt("city_from_location_timeout_in_seconds"));
		}
		if (confObj.has("city_from_location_cache_ttl_in_seconds")) {
			editor.putInt("city_from_location_cache_ttl_in_seconds", confObj.getInt("city_from_location_cache_ttl_in_seconds"));
		}
		//----- Auto complete service -----
		if (confObj.has("auto_complete_endpoint")) {
			editor.putString("auto_complete_endpoint", confObj.getString("auto_complete_endpoint"));
		}
		if (confObj.has("auto_complete_service_name")) {
			editor.putString("auto_complete_service_name", confObj.getString("auto_complete_service_name"));
		}
		if (confObj.has("auto_complete_timeout_in_seconds")) {
			editor.putInt("auto_complete_timeout_in_seconds", confObj.getInt("auto_complete_timeout_in_seconds"));
		}
		if (confObj.has("auto_complete_cache_ttl_in_seconds")) {
			editor.putInt("auto_complete_cache_ttl_in_seconds", confObj.getInt("auto_complete_cache_ttl_in_seconds"));
		}
		//----- Send password service -----
		if (confObj.has("send_password_endpoint")) {
			editor.putString("send_password_endpoint", confObj.getString("send_password_endpoint"));
		}
		if (confObj.has("send_password_service_name")) {
			editor.putString("send_password_service_name", confObj.getString("send_password_service_name"));
		}
		if (confObj.has("send_password_timeout_in_seconds")) {
			editor.putInt("send_password_timeout_in_seconds", confObj.getInt("send_password_timeout_in_seconds"));
		}
		if (confObj.has("send_password_cache_ttl_in_seconds")) {
			editor.putInt("send_password_cache_ttl_in_seconds", confObj.getInt("send_password_cache_ttl_in_seconds"));
		}
		//----- Login service -----
		if (confObj.has("login_endpoint")) {
			editor.putString("login_endpoint", confObj.getString("login_endpoint"));
		}
		if (confObj.has("login_service_name")) {
			editor.putString("login_service_name", confObj.getString("login_service_name"));
		}
		if (confObj.has("login_timeout_in_seconds")) {
			editor.putInt("login_timeout_in_seconds", confObj.getInt("login_timeout_in_seconds"));
		}
		if (confObj.has("login_cache_ttl_in_seconds")) {
			editor.putInt("login_cache_ttl_in_seconds", confObj.getInt("login_cache_ttl_in_seconds"));
		}
		//----- User info service -----
		if (confObj.has("user_info_endpoint")) {
			editor.putString("user_info_endpoint", confObj.getString("user_info_endpoint"));
		}
		if (confObj.has("user_info_service_name")) {
			editor.putString("user_info_service_name", confObj.getString("user_info_service_name"));
		}
		if (confObj.has("user_info_timeout_in_seconds")) {
			editor.putInt("user_info_timeout_in_seconds", confObj.getInt("user_info_timeout_in_seconds"));
		}
		if (confObj.has("user_info_cache_ttl_in_seconds")) {
			editor.putInt("user_info_cache_ttl_in_seconds", confObj.getInt("user_info_cache_ttl_in_seconds"));
		}
		//------------------------------

		//----- Exchanges rates -----
		if (confObj.has("exchange_rates")) {
			JSONObject exchangesRatesObj = confObj.getJSONObject("exchange_rates");
			if (exchangesRatesObj.has("EUR-GBP")) {
				// Rates are read as strings and parsed, so a numeric JSON value such as 1.17 is
				// turned into text and then into 1.17f. Text that is not a number throws
				// NumberFormatException, which the throws clause does not declare and which also
				// skips the commit.
				editor.putFloat("EUR-GBP", Float.parseFloat(exchangesRatesObj.getString("EUR-GBP")));
			}
			if (exchangesRatesObj.has("EUR-USD")) {
				editor.putFloat("EUR-USD", Float.parseFloat(exchangesRatesObj.getString("EUR-USD")));
			}
			if (exchangesRatesObj.has("GBP-EUR")) {
				editor.putFloat("GBP-EUR", Float.parseFloat(exchangesRatesObj.getString("GBP-EUR")));
			}
			if (exchangesRatesObj.has("GBP-USD")) {
				editor.putFloat("GBP-USD", Float.parseFloat(exchangesRatesObj.getString("GBP-USD")));
			}
			if (exchangesRatesObj.has("USD-EUR")) {
				editor.putFloat("USD-EUR", Float.parseFloat(exchangesRatesObj.getString("USD-EUR")));
			}
			if (exchangesRatesObj.has("USD-GBP")) {
				editor.putFloat("USD-GBP", Float.parseFloat(exchangesRatesObj.getString("USD-GBP")));
			}
		}

		//commit
		editor.commit();

	}

	/*----------------------------------------------------------------------------------------------
		ORMLite DB
	---------------------------------------------------------------------------------------------- */
	/**
	 * Replaces the autocomplete cities in DB with the bundled ones of the market
	 */
	public static ArrayList<CityAutocomplete> putLocalAutocompleteCitiesInDb(String marketCode) {
		// Holds either the freshly parsed bundled cities or, if parsing fails, a copy of what was
		// already in the table.
		ArrayList<CityAutocomplete> cities;

		//First we fetch the cities already in DB, used if the local list can't be parsed
		DatabaseManager dbManager = DatabaseManager.getInstance(mCtx);
		CityAutocompleteDao cityAutocompleteDao = dbManager.helper.getCityAutocompleteDao();

		List<CityAutocomplete> queryCities;
		try {
			// The current rows are read up front so they can be returned if the bundled file
			// cannot be parsed. Any read failure is swallowed and replaced by an empty list.
			queryCities = cityAutocompleteDao.findAll(); 
		} catch (Exception e) {
			queryCities = new ArrayList();
		}
		
		String cityListResponseString = "";

		// Selects the bundled raw JSON for the market. "GB" uses the uk file, while "US", "RU" and
		// unknown codes fall to the FR file.
		switch (marketCode) {
			case "FR":
				cityListResponseString = BufferReader.getInstance(mCtx).readFromRawJson(R.raw.local_auto_complete_fr, "UTF-8");
				break;

			case "BE":
				cityListResponseString = BufferReader.getInstance(mCtx).readFromRawJson(R.raw.local_auto_complete_be, "UTF-8");
				break;

			case "ES":
				cityListResponseString = BufferReader.getInstance(mCtx).readFromRawJson(R.raw.local_auto_complete_es, "UTF-8");
				break;

			case "GB":
				cityListResponseString = BufferReader.getInstance(mCtx).readFromRawJson(R.raw.local_auto_complete_uk, "UTF-8");
				break;

			case "DE":
				cityListResponseString = BufferReader.getInstance(mCtx).readFromRawJson(R.raw.local_auto_complete_de, "UTF-8");
				break;

			case "IT":
				cityListResponseString = BufferReader.getInstance(mCtx).readFromRawJson(R.raw.local_auto_complete_it, "UTF-8");
				break;

			case "OT":
				cityListResponseString = BufferReader.getInstance(mCtx).readFromRawJson(R.raw.local_auto_complete_ot, "UTF-8");
				break;

			default:
				cityListResponseString = BufferReader.getInstance(mCtx).readFromRawJson(R.raw.local_auto_complete_fr, "UTF-8");
				break;
		}
		
        // Parse the local cities JSON
        try {

            // A JSONException here, or from parseCitiesAutocomplete, leaves the database
            // untouched, because the table is only cleared after parsing succeeds.
            JSONArray jsonArr = new JSONArray(cityListResponseString);
            // The parsed list is returned to the caller even if the database write below fails.
            ArrayList<CityAutocomplete> cities2InsertArr = JSONParser.getInstance(mCtx).parseCitiesAutocomplete(jsonArr);

			//We remove all the cities from DB
			try {
				//Clear all in its own table
				TableUtils.clearTable(dbManager.helper.getConnectionSource(), CityAutocomplete.class);

				//We insert them in DB
				cityAutocompleteDao.createIfNotExists(cities2InsertArr);
				
			} catch (SQLException ex) {
				// The table is cleared before the insert. If clearing succeeds and the insert then
				// throws, the table stays empty while the caller still receives the parsed cities.
				Log.e("ContextInit", ex.toString());
			}
			
            //We return the parsed cities, even if the insertion failed
        	cities = cities2InsertArr;

        } catch (JSONException ex) {
            Log.e("ContextInit", ex.toString());

			// This fallback returns a new list filled with the rows read before parsing, which is
			// empty if that read had failed.
			cities = new ArrayList<>(queryCities);
		
        } 
        
        // The returned list is never null: it is either the parsed list or a list built in the
        // fallback.
        return cities;
	}


}
