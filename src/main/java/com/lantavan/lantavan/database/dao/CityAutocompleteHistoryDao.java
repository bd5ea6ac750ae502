/*
 * Data access for the cities_autocomplete_history table through ORMLite. findAll falls back to an
 * empty list on error, while cityExists lets SQLException propagate.
 */
package com.lantavan.lantavan.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.lantavan.lantavan.model.CityAutocompleteHistory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CityAutocompleteHistoryDao extends BaseDaoImpl<CityAutocompleteHistory, Integer> {
    public CityAutocompleteHistoryDao(ConnectionSource connectionSource) throws SQLException{
        super(connectionSource, CityAutocompleteHistory.class);
    }


    public boolean cityExists(int city_id) throws SQLException {
        // True when any history row has this value in the city id column; the generated id_db is
        // not consulted.
        return  (queryForEq("id", city_id).size()!=0);

    }

    public List<CityAutocompleteHistory> findAll() {
        List<CityAutocompleteHistory> cities = new ArrayList<>();
        try {
            cities = queryForAll();
        } catch (SQLException e) {
            // After a failed query the empty list created above is returned, so callers never see
            // null from this path.
            e.printStackTrace();
        }

        return cities;

    }
}
