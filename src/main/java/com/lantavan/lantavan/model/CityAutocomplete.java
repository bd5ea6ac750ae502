/*
 * City suggestion persisted in the cities_autocomplete table. Rows are keyed by a generated id_db,
 * separate from the city's own id. type_id is stored serialized in a single column.
 */
package com.lantavan.lantavan.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lantavan.lantavan.database.dao.CityAutocompleteDao;

import java.io.Serializable;
import java.util.Arrays;

@DatabaseTable(daoClass = CityAutocompleteDao.class,tableName = "cities_autocomplete")
public class CityAutocomplete implements Serializable, Comparable {

    @DatabaseField(generatedId = true)
    public int id_db;

    @DatabaseField
    public int id;

    @DatabaseField
    public String nom;

    @DatabaseField
    public int pays;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public int[] type_id;



    public CityAutocomplete() {
    }

    /**
     * Copies every field except id_db, so a copy saved through the DAO gets its own generated key.
     * The type_id array reference is shared, not cloned.
     */
    public CityAutocomplete(CityAutocomplete city) {

        this.id = city.id;
        this.nom = city.nom;
        this.pays = city.pays;
        this.type_id = city.type_id;


    }

    @Override
    public int compareTo(Object o) {
        // Orders cities by id; equal ids compare as 0.
        if (o instanceof CityAutocomplete) {
            CityAutocomplete city = (CityAutocomplete) o;
            return Integer.compare(this.id, city.id);
        }
        // Any argument that is not a CityAutocomplete makes this city compare as smaller.
        return -1;
    }

    @Override
    public String toString() {
        return "CityAutocomplete [id=" + id + ", nom=" + nom + ", pays=" + pays + ", type_id=" + Arrays.toString(type_id) + "]";
    }
}
