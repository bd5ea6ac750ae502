package com.lantavan.lantavan.view;

import android.app.Activity;

/**
 * Overlay showing the blog page of the current market (the "blog_url" of the config).
 */
public class WebviewBlogFragment extends AbstractWebviewFragment {

    public OnWebviewBlogFragmentListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, or attaching fails with a
            // ClassCastException naming it.
            mListener = (OnWebviewBlogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWebviewBlogFragmentListener");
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
        loadMarketUrl("blog_url");
    }

    @Override
    public void dismiss() {
        mListener.onWebviewBlogFragmentDismiss();
    }

    public interface OnWebviewBlogFragmentListener {
        void onWebviewBlogFragmentDismiss();
    }
}
