/*
 * ORMLite DAO for saved Search rows, whose key is the String built in Search. The declared Integer
 * id type is what BaseDaoImpl receives here.
 */
package com.lantavan.lantavan.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.lantavan.lantavan.model.Search;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SearchDao extends BaseDaoImpl<Search, Integer> {
    public SearchDao(ConnectionSource connectionSource) throws SQLException{
        super(connectionSource,Search.class);
    }
    public List<Search> findAll() {
        List<Search> searches = new ArrayList<>();

        try {
            searches = queryForAll();
        } catch (SQLException e) {
            // On failure the exception is printed and the empty list above is returned, so an
            // error looks the same as having no saved searches.
            e.printStackTrace();
        }

        return searches;
    }

}
