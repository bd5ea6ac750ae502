/*
 * Record of a searched city, stored in its own table with all the parent's columns plus the time
 * it was searched.
 */
package com.lantavan.lantavan.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lantavan.lantavan.database.dao.CityAutocompleteHistoryDao;

import java.util.Date;

@DatabaseTable(daoClass = CityAutocompleteHistoryDao.class,tableName = "cities_autocomplete_history")
public class CityAutocompleteHistory extends CityAutocomplete implements Comparable {

    @DatabaseField
    public Date search_date;


    public CityAutocompleteHistory() {
        super();
    }

    public CityAutocompleteHistory(CityAutocomplete city, Date search_date) {
        super(city);
        // Unlike the parent copy constructor, this keeps the source row's id_db, so the history
        // row carries the same key value as the city it came from.
        this.id_db = city.id_db;
        this.search_date = search_date;
    }

    @Override
    public int compareTo(Object o) {
        // Every pair compares equal, so a stable sort leaves history entries in their given order.
        return 0;
    }
}
