/*
 * Orders offers by price_converted, cheapest first, so offers in different original currencies are
 * compared on one converted price; equal prices tie.
 */
package com.lantavan.lantavan.adapter;

import com.lantavan.lantavan.model.Offer;

import java.util.Comparator;

public class OfferPriceComparator implements Comparator {
    @Override
    public int compare(Object left, Object right) {
        float offerPriceLeft = ((Offer) left).price_converted;
        float offerPriceRight = ((Offer) right).price_converted;
        if (offerPriceLeft < offerPriceRight) {
            return -1;
        } else if (offerPriceLeft == offerPriceRight) {
            return 0;
        } else {
            return 1;
        }
    }
}
