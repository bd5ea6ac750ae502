/*
 * Lists past searches, newest first, as one text line per search naming the departure and arrival
 * cities. setData stores a sorted copy of the given list and refreshes the view itself, unlike the
 * offer and city history adapters, which leave that to their callers.
 */
package com.lantavan.lantavan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.model.Search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchHistoryAdapter extends BaseAdapter {

    public Context mContext;
    /**
     * Replaced rather than edited in place by setData, and sorted by SearchDateComparator, so
     * position 0 is the newest search.
     */
    public List<Search> mSearchesList = new ArrayList<>();
    public TextView search_resume;

    public SearchHistoryAdapter(Context c) {
        mContext = c;
    }

    /**
     * Shows a copy of the given searches, newest first.
     */
    public void setData(List<Search> searches) {
        mSearchesList = new ArrayList<>(searches);
        Collections.sort(mSearchesList, new SearchDateComparator());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSearchesList.size();
    }

    @Override
    public Object getItem(int i) {
        return mSearchesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem;

        if (convertView == null) {
            LayoutInflater inflater =  (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItem = inflater.inflate(R.layout.search_history_list_item, parent, false);
        } else {
            listItem = convertView;
        }

        Search search = mSearchesList.get(position);
        search_resume = (TextView) listItem.findViewById(R.id.search_resume);
        // Rows read like Paris - Lyon; both from_city and to_city must be non-null, or this line
        // throws.
        search_resume.setText(search.from_city.name + " - " + search.to_city.name);

        return listItem;
    }
}
