/*
 * Lists previously searched cities, newest search first, using the same row layout as the
 * autocomplete list: each row shows the city's name and a flag drawable chosen by its country
 * number. setCitiesList stores a sorted copy of the list it is given but does not call
 * notifyDataSetChanged, so the caller has to.
 */
package com.lantavan.lantavan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.CityAutocompleteHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CityHistoryAdapter extends BaseAdapter {

    public Context mContext;
    /**
     * Sorted by CityHistoryDateComparator, so position 0 has the most recent search_date.
     */
    public List<CityAutocompleteHistory> mCitiesList = new ArrayList<>();
    public TextView city_name;
    public ImageView country_flag;


    public CityHistoryAdapter(Context c) {
        mContext = c;
    }

    /**
     * Shows a copy of the given cities, most recently searched first.
     */
    public void setCitiesList(List<CityAutocompleteHistory> cities) {
        mCitiesList = new ArrayList<>(cities);
        Collections.sort(mCitiesList, new CityHistoryDateComparator());
    }

    @Override
    public int getCount() {
        return mCitiesList.size();
    }

    @Override
    public Object getItem(int i) {
        return mCitiesList.get(i);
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
            listItem = inflater.inflate(R.layout.city_autocomplete_list_item, parent, false);
        } else {
            listItem = convertView;
        }

        // Views are looked up again on every call, since recycled rows keep no holder.
        city_name = (TextView) listItem.findViewById(R.id.city_name);
        city_name.setText(mCitiesList.get(position).nom);


        // Flag based on nomenclature of the images
        CityAutocomplete city = mCitiesList.get(position);
        StringBuilder sb = new StringBuilder("country_");
        int index = city.pays;
        // Country numbers 1 to 211 give their own drawable, e.g. 7 gives country_7; any other
        // number uses country_0.
        if (index > 0 && index < 212) {
            sb.append(index);
        } else {
            sb.append(0);
        }
        String imageName = sb.toString();
        // Looked up by name at run time; getIdentifier returns 0 when no drawable has that name.
        int resID = mContext.getResources().getIdentifier(imageName , "drawable", mContext.getPackageName());
        country_flag = (ImageView) listItem.findViewById(R.id.country_flag);
        country_flag.setImageResource(resID);

        return listItem;
    }
}
