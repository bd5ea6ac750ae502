/*
 * Orders results by departure time, earliest first, and breaks ties by the earlier arrival;
 * results equal on both times compare as equal. Both dates must be non-null, and the raw
 * Comparator accepts only SearchResult objects.
 */
package com.lantavan.lantavan.adapter;

import com.lantavan.lantavan.model.SearchResult;

import java.util.Comparator;

public class SortByDeparture implements Comparator
{

	@Override
	public int compare(Object lhs, Object rhs)
	{
		SearchResult tst_lhs = (SearchResult)lhs;
		SearchResult tst_rhs = (SearchResult)rhs;
		
		if(tst_lhs.dep_date.getTime() < tst_rhs.dep_date.getTime())
		{
			return -1;
		}
		
		// same departure : earliest arrival first
		if(tst_lhs.dep_date.getTime() == tst_rhs.dep_date.getTime())
		{
			if(tst_lhs.arr_date.getTime() < tst_rhs.arr_date.getTime())
				return -1;
			if(tst_lhs.arr_date.getTime() == tst_rhs.arr_date.getTime())
				return 0;
		}
		
		return 1;
	}
	
}
