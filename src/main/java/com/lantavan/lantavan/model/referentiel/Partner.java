/*
 * Serializable partner record holding id, name and requester name; only id has a getter.
 */
package com.lantavan.lantavan.model.referentiel;

import java.io.Serializable;

public class Partner implements Serializable {
    public String requester_name;
    public int id;
    public String name;

    public int getId() {
        return id;
    }

}
