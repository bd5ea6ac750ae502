/*
 * Shows the available markets in a dialog and stores the user's choice. The displayed names come
 * from ContextInit, one per entry of the available_markets array and in the same order, so the
 * tapped index maps back to the raw market. A tap writes the market, publisher and currency
 * preferences, tags the Firebase user with the market, and then notifies the host. The publisher
 * code written here is what Tracker.getDimensionValue reads, and the market code is what the
 * footer's blog URL key uses.
 */
package com.lantavan.lantavan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.util.ContextInit;

public class MarketSelectionFragment extends DialogFragment {

    public OnMarketSelectionFragmentInteractionListener mListener;
    public AlertDialog dialog;

    public MarketSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnMarketSelectionFragmentInteractionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMarketSelectionFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] markets = getActivity().getResources().getStringArray(R.array.available_markets);
        // Same length and order as markets, so the index which in the click handler selects the
        // matching raw entry.
        final CharSequence[] display_values = new CharSequence[markets.length];
        int i = 0;
        for (String market:markets) {
            display_values[i] = ContextInit.getDisplayCountryNameForMarket(market);
            i++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.select_market_choose));
        builder.setItems(display_values, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                SharedPreferences settings = LantavanApplication.getSharedPreferences();
                String market = markets[which];
                // Each preference goes through its own edit and a synchronous commit, so all three
                // values are written before the host is notified. The stored values are derived
                // from the market by ContextInit, while Firebase gets the raw market string.
                settings.edit().putString("market_country",ContextInit.getMarketCodeForMarket(market)).commit();
                settings.edit().putString("publisher_code",ContextInit.getPublisherCodeForCountry(market)).commit();
                settings.edit().putString("default_currency",ContextInit.getCurrencyForMarket(market)).commit();
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                mFirebaseAnalytics.setUserProperty("market",market);
                // The host is told last, after the preferences are saved; mListener is null if the
                // fragment has been detached.
                mListener.onSelectMarket(market);
            }
        });
        dialog = builder.create();


        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }


    public interface OnMarketSelectionFragmentInteractionListener {
        void onSelectMarket(String market);
    }
}
