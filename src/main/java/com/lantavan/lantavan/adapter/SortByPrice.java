/*
 * Orders results by converted price, cheapest first, so offers in different original currencies
 * compare on one scale; equal prices compare as equal.
 */
package com.lantavan.lantavan.adapter;

import com.lantavan.lantavan.model.SearchResult;

import java.util.Comparator;

public class SortByPrice implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs)
	{
		SearchResult tst_lhs = (SearchResult)lhs;
		SearchResult tst_rhs = (SearchResult)rhs;
		
		float lhs_price = tst_lhs.price_converted;
		float rhs_price = tst_rhs.price_converted;
		
		if(lhs_price < rhs_price)
			return -1;
		if(lhs_price == rhs_price)
			return 0;
		return 1;
	}
	
}
