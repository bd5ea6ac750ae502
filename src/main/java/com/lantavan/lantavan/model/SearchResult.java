/*
 * One journey found by a search: its times, duration, stations, transport type, carrier and price,
 * plus the list of partner offers for it. Offers are appended with addOffer.
 * setUnicity_key_from_datas builds a key from the departure time, arrival time and transport type,
 * so it must run after those three are set. Natural ordering treats every result as equal.
 */
package com.lantavan.lantavan.model;

import com.lantavan.lantavan.model.referentiel.Station;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class SearchResult implements Serializable, Comparable {
    /**
     * Starts empty for each instance. getOffers returns this same list, so changes made through it
     * change the result.
     */
    public ArrayList<Offer> offers = new ArrayList<>();

    public Date dep_date;
    public Date arr_date;
    public long duration;
    public int transport_type;
    public Station dep_station;
    public Station arr_station;
    public String currency;
    public float price;
    public float price_converted;
    public int company_id;
    public String company_name;
    public boolean isOccasion =false;
    public boolean isNew  = false;
    public boolean isPremium   = false;
    /**
     * Stays null until setUnicity_key_from_datas is called; the setters above do not update it.
     */
    public String unicityKey;



    public void addOffer(Offer o){
        offers.add(o);
    }
    public String getCurrency() {
        return currency;
    }
    public ArrayList<Offer> getOffers() {
        return offers;
    }

    public boolean isOccasion() {
        return isOccasion;
    }

    public float getPrice() {
        return price;
    }

    public float getPrice_converted() {
        return price_converted;
    }

    public String getUnicity_key() {
        return unicityKey;
    }

    public void setArr_date(Date arr_time) {
        this.arr_date = arr_time;
    }

    public void setArr_station(Station arr_station) {
        this.arr_station = arr_station;
    }

    public void setCompany_id(int company_id) {
        this.company_id = company_id;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }


    public void setDep_date(Date dep_date) {
        this.dep_date = dep_date;
    }

    public void setDep_station(Station dep_station) {
        this.dep_station = dep_station;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setIs_New(boolean is_New) {
        this.isNew = is_New;
    }

    public void setIs_Occasion(boolean is_Occasion) {
        this.isOccasion = is_Occasion;
    }

    public void setIs_Premium(boolean is_Premium) {
        this.isPremium = is_Premium;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setPrice_converted(float price_converted) {
        this.price_converted = price_converted;
    }

    public void setTransport_type(int transport_type) {
        this.transport_type = transport_type;
    }

    public void setUnicity_key_from_datas(){
        // Joins the two dates' epoch milliseconds and the transport type with no separator.
        // Example: departure 1000, arrival 5000 and type 2 give "100050002". Throws
        // NullPointerException if either date is null.
        this.unicityKey = String.valueOf(dep_date.getTime())+String.valueOf(arr_date.getTime())+String.valueOf(transport_type);
    }

    @Override
    public int compareTo(Object o) {
        // All results compare equal, so sorting by natural order keeps the input order under a
        // stable sort.
        return 0;
    }

    @Override
    public String toString() {
        // Leaves out price_converted, isNew and isPremium. Offers print with Object's default
        // toString, since Offer does not override it.
        return "SearchResult{" +
                "offers=" + offers +
                ", dep_date=" + dep_date +
                ", arr_date=" + arr_date +
                ", duration=" + duration +
                ", transport_type=" + transport_type +
                ", dep_station=" + dep_station +
                ", arr_station=" + arr_station +
                ", currency='" + currency + '\'' +
                ", price=" + price +
                ", company_id=" + company_id +
                ", company_name='" + company_name + '\'' +
                ", isOccasion=" + isOccasion +
                ", unicityKey='" + unicityKey + '\'' +
                '}';
    }


}
