/*
 * Shows the offers of one search result in a list placed over a clickable background. The host
 * activity must implement OnAggregatedOffersFragmetListener: onAttach casts it, a tap on a list
 * row reports the result and the chosen offer, and a tap on the main layout asks the host to
 * dismiss. setSearchResult feeds the adapter created in onCreateView, so it must only be called
 * after the view exists.
 */
package com.lantavan.lantavan.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lantavan.gopili.R;
import com.lantavan.lantavan.adapter.AggregatedOfferAdapter;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.SearchResult;

import java.util.ArrayList;

public class AggregatedOffersFragment extends Fragment {

    public OnAggregatedOffersFragmetListener mListener;
    public AggregatedOfferAdapter mAdapter;
    public SearchResult mSearchResult;
    public ListView mOffersListview;
    public FrameLayout mMainLayout;
    public View mRootView;
    public ArrayList<Offer> mOffers;

    public AggregatedOffersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a ClassCastException,
            // rather than later on a click.
            mListener = (OnAggregatedOffersFragmetListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_aggregated_offers, container, false);
        mMainLayout = (FrameLayout) mRootView.findViewById(R.id.main_layout);
        mOffersListview = (ListView) mRootView.findViewById(R.id.aggregated_offers_listview);

        // The adapter exists only from this point on; calling setSearchResult before onCreateView
        // would hit a null mAdapter.
        mAdapter = new AggregatedOfferAdapter(getActivity());
        mOffersListview.setAdapter(mAdapter);
        mMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Clicks on the background layout outside the list rows are forwarded as a dismiss
            // request; mListener is null after onDetach.
            mListener.onAggrOffersFragmentDismiss();
            }
        });
        mOffersListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id, cast to int, is used as the index into the adapter's own offer list, so
            // the adapter's ids must match list positions. mSearchResult is null if
            // setSearchResult was never called.
            mListener.onAggrOfferClick(mSearchResult, mAdapter.mOffers.get((int)id));

            }
        });
        return mRootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the result and its offer list, hands the list to the adapter, and refreshes the rows;
     * a null result throws when its offers are read.
     */
    public void setSearchResult(SearchResult cSearchResult) {
        mSearchResult = cSearchResult;
        mOffers = mSearchResult.offers;
        mAdapter.setOffers(mOffers);
        mAdapter.notifyDataSetChanged();
    }

    public interface OnAggregatedOffersFragmetListener {
        void onAggrOfferClick(SearchResult searchResult, Offer selectedOffer);
        void onAggrOffersFragmentDismiss();
    }
}
