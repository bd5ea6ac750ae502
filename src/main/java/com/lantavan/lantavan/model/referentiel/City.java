/*
 * Holds a city's numeric id and name; cities are serializable and sort by ascending id.
 */
package com.lantavan.lantavan.model.referentiel;

import java.io.Serializable;

public class City implements Serializable, Comparable {
    public int id;
    public String name;

    public City(int id, String name, double latitude, double longitude) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int compareTo(Object obj) {
        // Ordering uses id alone, so equal ids compare as 0; any non-City argument yields -1.
        if (obj instanceof City) {
            City city = (City) obj;
            return Integer.compare(id, city.id);
        }
        return -1;
    }

    public int getId() {
        return id;
    }
}
