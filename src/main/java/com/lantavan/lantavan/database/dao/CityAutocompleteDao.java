/*
 * Data access for CityAutocomplete rows, built on ORMLite's BaseDaoImpl. The read and insert
 * wrappers catch SQLException, print it, and return null or an empty list instead of throwing. The
 * list overload of createIfNotExists feeds each city through the single-row version.
 */
package com.lantavan.lantavan.database.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.lantavan.lantavan.model.CityAutocomplete;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CityAutocompleteDao extends BaseDaoImpl<CityAutocomplete, Integer> {
    public CityAutocompleteDao(ConnectionSource connectionSource) throws SQLException{
        super(connectionSource, CityAutocomplete.class);
    }

    public CityAutocomplete createIfNotExists(CityAutocomplete city) throws SQLException {
        CityAutocomplete city_result = null;
        try {
            // On SQLException the stack trace is printed and null is returned, so a failed row
            // does not stop the loop in the list overload.
            city_result = super.createIfNotExists(city);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return city_result;
    }

    public List<CityAutocomplete> findAll() {
        List<CityAutocomplete> cities = new ArrayList<>();

        try {
            cities = queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e("CityAutocompleteDAO", "Exception", e);
        }
        if(cities == null) Log.e("CityAutocompleteDAO", "Cities IS NULLLLL");
        return cities;


    }

    public CityAutocomplete findByCityId(int city_id) throws SQLException {
        // Matches the city's own id column, not the generated id_db key. When a row exists the
        // same query runs a second time to take its first match, and only that first row is
        // returned if several share the id.
        return  (  (queryForEq("id", city_id).size()!=0) ? queryForEq("id", city_id).get(0) : null );

    }

    public void createIfNotExists(List<CityAutocomplete> cities) throws SQLException {
        for(CityAutocomplete city : cities){
            createIfNotExists(city);
        }
    }
}
