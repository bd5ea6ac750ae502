package com.lantavan.lantavan.view;

import android.app.Activity;

import com.lantavan.lantavan.model.Search;

/**
 * Overlay showing the marketplace pages. The config always switches the marketplace off, so the
 * main screen never opens it.
 */
public class WebviewMarketplaceFragment extends AbstractWebviewFragment {

    public OnMarketplaceListener mListener;
    public boolean mLoginViewVisible = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement all five callbacks, or attaching fails with a
            // ClassCastException naming it.
            mListener = (OnMarketplaceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMarketplaceListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep the activity; dismiss() after detach throws
        // NullPointerException.
        mListener = null;
    }

    /**
     * Asks for the login view, shown to users without marketplace credentials.
     */
    public void showLoginView(boolean visible) {
        mLoginViewVisible = visible;
    }

    @Override
    public void dismiss() {
        mListener.onMarketplaceDismiss();
    }

    public interface OnMarketplaceListener {
        void onMarketplaceDismiss();

        void onWebviewMarketplaceLoginSuccess();

        void onWebviewMarketplaceLoginFailure();

        void onWebviewMarketplaceReceivedMessagesNumber(int messages_number);

        void onFavoriteJourneySelected(Search search_to_perform);
    }
}
