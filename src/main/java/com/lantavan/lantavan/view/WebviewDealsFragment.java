package com.lantavan.lantavan.view;

import android.app.Activity;

/**
 * Overlay showing the deals page of the current market (the "deals_url" of the config).
 */
public class WebviewDealsFragment extends AbstractWebviewFragment {

    public OnWebviewDealsFragmentListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, or attaching fails with a
            // ClassCastException naming it.
            mListener = (OnWebviewDealsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWebviewDealsFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep the activity; dismiss() after detach throws
        // NullPointerException.
        mListener = null;
    }

    public void reloadUrl() {
        loadMarketUrl("deals_url");
    }

    @Override
    public void dismiss() {
        mListener.onWebviewDealsFragmentDismiss();
    }

    public interface OnWebviewDealsFragmentListener {
        void onWebviewDealsFragmentDismiss();
    }
}
