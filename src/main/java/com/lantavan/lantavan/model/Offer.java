package com.lantavan.lantavan.model;

import java.io.Serializable;

public class Offer implements Serializable, Comparable {

    /**
     * One partner's price for a trip. It holds the amount in its currency, a converted amount that
     * is set separately, the partner's id and name, and the links to that partner. Offers sort by
     * price first, then by partner id.
     */
    public float price;
    /**
     * Filled only through setPrice_converted and never read by compareTo, which orders on the
     * unconverted price.
     */
    public float price_converted;
    public String currency;
    public int partner_id;
    public String partner_name;
    public String redirection_link;
    public String deep_link;


    public String getCurrency() {
        return currency;
    }

    public String getDeep_link() {
        return deep_link;
    }

    public int getPartner_id() {
        return partner_id;
    }

    public float getPrice() {
        return price;
    }

    public float getPrice_converted() {
        return price_converted;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }


    public void setPrice_converted(float price_converted) {
        this.price_converted = price_converted;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setPartner_id(int partner_id) {
        this.partner_id = partner_id;
    }

    public void setDeep_link(String deep_link) {
        this.deep_link = deep_link;
    }

    public void setPartner_name(String partner_name) {
        this.partner_name = partner_name;
    }

    public void setRedirection_link(String redirection_link) {
        this.redirection_link = redirection_link;
    }
    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException when o is not an Offer. Example: two offers at 12.5 from
        // partners 3 and 7 give a negative result, so partner 3 sorts first.
        Offer m = (Offer) o;
        // Orders by price, then by partner; 0 only for the same partner at the same price.
        int byPrice = Float.compare(this.price, m.price);
        return byPrice != 0 ? byPrice : Integer.compare(this.partner_id, m.partner_id);
    }
}
