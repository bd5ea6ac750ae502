/*
 * Filter listener whose completion callback ignores the filtered count.
 */
package com.lantavan.lantavan.adapter;

import android.widget.Filter;

public class ResultsFilterListener implements Filter.FilterListener {

	@Override
	public void onFilterComplete(int count) {
	}

}
