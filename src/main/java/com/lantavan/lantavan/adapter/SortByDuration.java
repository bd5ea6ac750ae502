/*
 * Orders results by their duration field, shortest first, and equal durations compare as equal;
 * the raw Comparator casts both arguments to SearchResult.
 */
package com.lantavan.lantavan.adapter;

import com.lantavan.lantavan.model.SearchResult;

import java.util.Comparator;

public class SortByDuration implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs)
	{
		SearchResult tst_lhs = (SearchResult)lhs;
		SearchResult tst_rhs = (SearchResult)rhs;
		
		long lhs_duration = tst_lhs.duration;
		long rhs_duration = tst_rhs.duration;
		
		if(lhs_duration < rhs_duration)
			return -1;
		if(lhs_duration == rhs_duration)
			return 0;
		if(lhs_duration > rhs_duration)
			return 1;
		return 0;
	}
	
}
