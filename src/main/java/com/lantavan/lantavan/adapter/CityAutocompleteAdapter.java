/*
 * Backs a city autocomplete list: getFilter hands out a CityFilter that fills mCitiesList from the
 * network or from mAllCachedCities, and getView draws each city's name and a flag drawable chosen
 * by its country number. The public flags and the listener are read and written directly by that
 * filter, which reports errors and finished lookups through the listener.
 */
package com.lantavan.lantavan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.model.CityAutocomplete;

import java.util.ArrayList;
import java.util.List;

public class CityAutocompleteAdapter extends BaseAdapter implements Filterable {

    public interface OnGetCitiesAutocompleteListener {
        void onErrorGettingCities();
        void onFinishedGettingCities();
    }

    public Context mContext;
    public boolean mIsEndCity;
    public int mStartCityId;
    /**
     * Replaced wholesale by CityFilter.publishResults and can become null there, which getCount
     * allows for.
     */
    public List<CityAutocomplete> mCitiesList = new ArrayList<>();
    /**
     * Local fallback list that the filter matches by name prefix when the network is off or
     * returns nothing.
     */
    public List<CityAutocomplete> mAllCachedCities = new ArrayList<>();
    public OnGetCitiesAutocompleteListener mListener;
    /**
     * While false, the filter never calls the server and uses only mAllCachedCities.
     */
    public boolean mNetworkActived = false;
    public boolean mGettingError = false;

    public TextView city_name;
    public ImageView country_flag;

    public CityAutocompleteAdapter(Context context, OnGetCitiesAutocompleteListener listener) {
        mContext = context;
        mListener = listener;
        mCitiesList = new ArrayList<>();
    }

    public void setEndCityId(int startCityId) {
    }

    public void clearData() {
        mCitiesList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mCitiesList != null ? mCitiesList.size() : 0);
    }

    @Override
    public CityAutocomplete getItem(int i) {
        // Out-of-range positions give null, and getView then leaves a recycled row's views as they
        // were.
        if (i < mCitiesList.size() && i >= 0) {
            return mCitiesList.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItem = inflater.inflate(R.layout.city_autocomplete_list_item, parent, false);
        } else {
            listItem = convertView;
        }

        CityAutocomplete city = getItem(position);
        if (city != null) {
            city_name = (TextView) listItem.findViewById(R.id.city_name);
            city_name.setText(city.nom);

            StringBuilder sb = new StringBuilder("country_");
            int index = city.pays;
            // Only numbers 1 to 211 map to their own drawable, e.g. 33 gives country_33; 0,
            // negatives and 212 or more fall back to country_0.
            if (index > 0 && index < 212) {
                sb.append(index);
            } else {
                sb.append(0);
            }
            String imageName = sb.toString();
            // getIdentifier looks the drawable up by name at run time and returns 0 when no
            // drawable has that name.
            int resID = mContext.getResources().getIdentifier(imageName , "drawable", mContext.getPackageName());
            country_flag = (ImageView) listItem.findViewById(R.id.country_flag);
            country_flag.setImageResource(resID);
        }

        return listItem;
    }

    @Override
    public Filter getFilter() {
        return new CityFilter(this);
    }
}
