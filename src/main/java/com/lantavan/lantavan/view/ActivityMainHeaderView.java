/*
 * Builds the search header of the main screen. It inflates activity_main_header, looks up the
 * city, date, switch, search and history controls, and attaches the click listeners passed in by
 * the host. The host keeps the logic: this view only forwards clicks and shows state through
 * setFromCity, setToCity, setGoDate and displaySearchHistory. Those setters depend on field
 * references that are assigned in the constructor.
 */
package com.lantavan.lantavan.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.model.referentiel.City;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityMainHeaderView extends FrameLayout {

    /**
     * Listeners are kept in public fields as well as attached, so the host can read them back;
     * reassigning a field alone does not rebind the view.
     */
    public View.OnClickListener mCityFromClickListener;
    public View.OnClickListener mCityToClickListener;
    public View.OnClickListener mDateGoClickListener;
    public View.OnClickListener mSwitchButtonListener;
    public View.OnClickListener mSearchButtonListener;
    public View.OnClickListener mCleanSearchHistoryButtonListener;
    public TextView from_city_field;
    public TextView to_city_field;
    public TextView date_go;
    public RelativeLayout date_go_layout;
    public RelativeLayout button_switch;
    public Button mNavActivityLauncherButton;
    public RelativeLayout search_history_header_layout;
    public ImageView clean_search_history_button;

    public ActivityMainHeaderView(Context context,
                                  View.OnClickListener _cCityFromListener,
                                  View.OnClickListener _cCityToListener,
                                  View.OnClickListener _cDateGoListener,
                                  View.OnClickListener _cDateRdListener,
                                  View.OnClickListener _cSwitchButtonListener,
                                  View.OnClickListener _cSearchButtonListener,
                                  View.OnClickListener _cCleanSearchHistoryButtonListener) {
        super(context);
        mCityFromClickListener = _cCityFromListener;
        mCityToClickListener = _cCityToListener;
        mDateGoClickListener = _cDateGoListener;
        mSwitchButtonListener = _cSwitchButtonListener;
        mSearchButtonListener = _cSearchButtonListener;
        mCleanSearchHistoryButtonListener = _cCleanSearchHistoryButtonListener;

        // Inflated without a parent and then added. The findViewById calls below search this
        // FrameLayout's children, so they must come after this line.
        addView(inflate(getContext(), R.layout.activity_main_header, null));

// The following lines of code instantiate the dynamic part of the header with listeners and default elements

        mNavActivityLauncherButton = (Button) findViewById(R.id.bouton_rechercher);
        from_city_field = (TextView) findViewById(R.id.edit_ville_depart);
        to_city_field = (TextView) findViewById(R.id.edit_ville_arrivee);
        date_go_layout = (RelativeLayout) findViewById(R.id.date_go_layout);
        date_go = (TextView) findViewById(R.id.date_go);
        button_switch = (RelativeLayout) findViewById(R.id.button_switch);
        search_history_header_layout = (RelativeLayout) findViewById(R.id.search_history_header_layout);
        clean_search_history_button = (ImageView) findViewById(R.id.clean_search_history_button);
        from_city_field.setOnClickListener(mCityFromClickListener);
        to_city_field.setOnClickListener(mCityToClickListener);
        date_go_layout.setOnClickListener(mDateGoClickListener);
        button_switch.setOnClickListener(mSwitchButtonListener);
        mNavActivityLauncherButton.setOnClickListener(mSearchButtonListener);
        clean_search_history_button.setOnClickListener(mCleanSearchHistoryButtonListener);
    }


    /**
     * true shows the history header, including its clear button; false removes it from the layout
     * with GONE rather than INVISIBLE.
     */
    public void displaySearchHistory(boolean bActive) {
        if (bActive) {
            search_history_header_layout.setVisibility(VISIBLE);
        } else {
            search_history_header_layout.setVisibility(GONE);
        }
    }

    /**
     * A null city clears the field; otherwise the city's name is shown. setToCity does the same
     * for the destination field.
     */
    public void setFromCity(City city) {
        if (city == null) {
            from_city_field.setText("");
        } else {
            from_city_field.setText(city.name);
        }
    }

    public void setToCity(City city) {
        if (city == null) {
            to_city_field.setText("");
        } else {
            to_city_field.setText(city.name);
        }
    }

    /**
     * Formats as two-digit day, two-digit month and four-digit year, so the fifth of March shows
     * as "05/03/" followed by the year. A new formatter is made on each call, so no instance is
     * shared. Null clears the field.
     */
    public void setGoDate(Date go_date) {
        if (go_date != null) {
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
            date_go.setText(fmt.format(go_date));
        } else {
            date_go.setText("");
        }
    }
}
