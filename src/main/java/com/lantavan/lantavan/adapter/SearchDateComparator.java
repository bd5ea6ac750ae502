/*
 * Orders searches by search_date, newest first: a later date returns -1 and so sorts ahead of an
 * earlier one.
 */
package com.lantavan.lantavan.adapter;

import com.lantavan.lantavan.model.Search;

import java.util.Comparator;

public class SearchDateComparator implements Comparator {
    @Override
    public int compare(Object left, Object right) {
        long dateLeft = ((Search) left).search_date.getTime();
        long dateRight = ((Search) right).search_date.getTime();
        if (dateLeft > dateRight) {
            return -1;
        } else if (dateLeft == dateRight) {
            return 0;
        } else {
            return 1;
        }
    }
}
