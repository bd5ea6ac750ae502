/*
 * Orders city history entries by search_date, latest first: a later date compares as smaller, so
 * sorting puts it earlier, and equal dates tie.
 */
package com.lantavan.lantavan.adapter;

import com.lantavan.lantavan.model.CityAutocompleteHistory;

import java.util.Comparator;

public class CityHistoryDateComparator implements Comparator {
    @Override
    public int compare(Object left, Object right) {
        long dateLeft = ((CityAutocompleteHistory) left).search_date.getTime();
        long dateRight = ((CityAutocompleteHistory) right).search_date.getTime();
        if (dateLeft > dateRight) {
            return -1;
        } else if (dateLeft == dateRight) {
            return 0;
        } else {
            return 1;
        }
    }
}
