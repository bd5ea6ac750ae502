/*
 * Describes a trip between two cities and stations, with range values, company, partner and two
 * integer fields, so it can be passed between Android components. It is both Serializable and
 * Parcelable: writeToParcel writes the fields in a fixed sequence, and the Parcel constructor,
 * reached through CREATOR, reads them back in exactly that sequence. City, Station, Company and
 * Partner travel as Serializable objects inside the Parcel, so each of them must stay
 * serializable.
 */
package com.lantavan.lantavan.model.referentiel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Route implements Serializable, Parcelable {
    public City from_city;
    public City to_city;
    public Station from_station;
    public Station to_station;
    public double range;
    public double range_from;
    public double range_to;
    public Company company;
    public Partner partner;
    public int alternative;
    public int type;

    /**
     * Leaves every field at its default: null references and zero numbers.
     */
    public Route() {

    }

    public City getFrom_city() {
        return from_city;
    }

    public Station getFrom_station() {
        return from_station;
    }

    public Partner getPartner() {
        return partner;
    }

    public City getTo_city() {
        return to_city;
    }

    public Station getTo_station() {
        return to_station;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor exactly; adding or reordering a write
     * shifts every later read and makes the casts fail.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.from_city);
        dest.writeSerializable(this.to_city);
        dest.writeSerializable(this.from_station);
        dest.writeSerializable(this.to_station);
        dest.writeDouble(this.range);
        dest.writeDouble(this.range_from);
        dest.writeDouble(this.range_to);
        dest.writeSerializable(this.company);
        dest.writeSerializable(this.partner);
        dest.writeInt(this.alternative);
        dest.writeInt(this.type);
    }

    public Route(Parcel parcel) {
        this.from_city = (City) parcel.readSerializable();
        this.to_city = (City) parcel.readSerializable();
        this.from_station = (Station) parcel.readSerializable();
        this.to_station = (Station) parcel.readSerializable();
        this.range = parcel.readDouble();
        this.range_from = parcel.readDouble();
        this.range_to = parcel.readDouble();
        this.company = (Company) parcel.readSerializable();
        this.partner = (Partner) parcel.readSerializable();
        this.alternative = parcel.readInt();
        this.type = parcel.readInt();
    }

    /**
     * Android uses this to rebuild Route instances and arrays when reading them from a Parcel.
     */
    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel in) {
            return new Route(in);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    /**
     * Sets only the endpoints; the ranges, company, partner and the two ints keep their defaults.
     */
    public Route(City from_city, City to_city, Station from_station, Station to_station) {
        this.from_city = from_city;
        this.to_city = to_city;
        this.from_station = from_station;
        this.to_station = to_station;
    }
}
