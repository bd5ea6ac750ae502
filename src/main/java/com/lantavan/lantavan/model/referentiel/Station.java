package com.lantavan.lantavan.model.referentiel;

import java.io.Serializable;

/**
 * A station of a city, filled by Gson from the routes answer. Serializable so that Route and
 * SearchResult can be passed between screens.
 */
public class Station implements Serializable {
    /**
     * This id is what Requester sends as from_station_id and to_station_id.
     */
    public int id;
    public String name;

    /**
     * Only the id and the name are kept; the city id and the coordinates are accepted but not
     * stored, as City does.
     */
    public Station(int id, String name, int cityId, double latitude, double longitude) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
