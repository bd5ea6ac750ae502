/*
 * Saved trip search stored in the searches table. Both cities are serialized into single columns,
 * and the row key is built from their ids. Natural ordering treats all searches as equal.
 */
package com.lantavan.lantavan.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lantavan.lantavan.database.dao.SearchDao;
import com.lantavan.lantavan.model.referentiel.City;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(daoClass = SearchDao.class,tableName = "searches")
public class Search implements Serializable, Comparable {

    /**
     * One row per pair of cities, so launching the same trip again updates its row.
     */
    @DatabaseField(id = true)
    public String id;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public City from_city;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public City to_city;

    @DatabaseField
    public Date dep_date;

    @DatabaseField
    public Date search_date;



    public Search() {
        super();
    }

    /**
     * Example: cities with ids 12 and 40 give key "12-40", while the reverse trip gets "40-12" and
     * so a separate row. dep_date and search_date stay null until the caller sets them.
     */
    public Search(City dep_city, City arr_city) {
        super();
        // Throws NullPointerException when either city is null.
        id = dep_city.id + "-" + arr_city.id;
        from_city = dep_city;
        to_city = arr_city;
    }

    @Override
    public int compareTo(Object o) {
        // All searches compare equal, so a stable sort keeps them in their given order.
        return 0;
    }
}
