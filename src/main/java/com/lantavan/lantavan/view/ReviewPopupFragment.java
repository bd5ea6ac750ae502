/*
 * Decides from stored preferences whether a rating prompt may appear, then shows a dialog holding
 * only a rating bar. On a rating change, that dialog is replaced by a second one built from the
 * same builder: a store prompt for ratings of 4 and up, and a comment prompt below that.
 * isReviewAuthorizedToDisplay must run before the dialog is built, because it sets
 * mustDisplayNeverButton, which the rating listener reads. The button handlers send analytics
 * events, may turn off should_show_review, and call the host activity through the listener
 * interface. onDismiss stores the dismissal flag and timestamp that the next authorization check
 * reads.
 */
package com.lantavan.lantavan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;

/**
 * Only activities that implement OnReviewPopupFragmentInteractionListener can host it, because
 * onAttach throws otherwise.
 */
public class ReviewPopupFragment extends DialogFragment {

    /**
     * ReviewPopupFragment calling activity/fragment must implement this interface
     */
    public OnReviewPopupFragmentInteractionListener mListener;
    public View view_rating;
    /**
     * Points at whichever dialog is on screen: first the rating dialog, then the store or comment
     * dialog that replaces it, so every button handler dismisses the replacement.
     */
    public AlertDialog dialog_rating;
    /**
     * Kept as a field so the rating listener can reshape this same builder, with its earlier
     * settings still in place, into the replacement dialog.
     */
    public AlertDialog.Builder builder;
    /**
     * Set only by isReviewAuthorizedToDisplay: true when the prompt comes back after an earlier
     * dismissal, which adds the never button to the store prompt.
     */
    public boolean mustDisplayNeverButton = false;

    /**
     * Check for review popup condition and returns whether or not popup must be displayed
     *
     * @return boolean
     */
    public boolean isReviewAuthorizedToDisplay() {
        SharedPreferences prefs = LantavanApplication.getSharedPreferences();
        // Both gates must pass: prompt_user_review_enabled must be a non-zero int, and
        // should_show_review must be true. should_show_review counts as true when absent and turns
        // false once the user accepts the store prompt, refuses a comment or picks never.
        if (prefs.getInt("prompt_user_review_enabled", 0) != 0 && prefs.getBoolean("should_show_review", true)) {
            boolean already_dismissed = prefs.getBoolean("review_already_dismissed", false);
            Long current_daytime = System.currentTimeMillis();
            // A missing timestamp defaults to now, so neither time check below can pass and the
            // method returns false.
            Long last_review_daytime = prefs.getLong("last_review_daytime", current_daytime);
            // Before any dismissal, it needs at least 4 recorded searches and a week since
            // last_review_daytime. For example, 4 searches with a timestamp 8 days old passes,
            // while 3 searches, or a timestamp 6 days old, returns false.
            if (!already_dismissed) {
                // 7 days since the last review prompt
                if (prefs.getInt("nb_total_searches", 0) >= 4 && last_review_daytime + DateUtils.WEEK_IN_MILLIS <= current_daytime) {
                    mustDisplayNeverButton = false;
                    return true;
                }
            } else if (last_review_daytime + 20 * DateUtils.DAY_IN_MILLIS <= current_daytime) {
                // 20 days since the popup was dismissed
                mustDisplayNeverButton = true;
                // After a dismissal the search count no longer matters, only the 20-day wait since
                // the timestamp written by onDismiss. For example, 21 days passes and 19 returns
                // false.
                return true;
            }
        }

        // Also reached when either gate fails; mustDisplayNeverButton then keeps whatever value it
        // had before.
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("ReviewPopupFragment", "onAttach activity : " + activity.toString());
        try {
            // The cast makes a host without the interface fail at attach time, so the button
            // handlers can call mListener directly.
            mListener = (OnReviewPopupFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity and the interface it lacks.
            throw new ClassCastException(activity.toString()
                    + " must implement OnReviewPopupFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This first dialog carries no buttons, so picking a rating is what moves the flow on.
        builder = new AlertDialog.Builder(getActivity());

        // init the rating view
        view_rating = getActivity().getLayoutInflater().inflate(R.layout.review_popup, null);
        builder.setView(view_rating);
        builder.setTitle(R.string.review_manager_rating_title);
        RatingBar ratingBar = (RatingBar) view_rating.findViewById(R.id.rating_bar);
        // Runs on each rating change; each run dismisses the current dialog and shows a fresh one
        // from the shared builder.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Replace the rating dialog with a store or comment prompt depending on the rating
                builder.setView(null);
                // For example, a rating of 4.0 or 4.5 leads to the store prompt, and 3.5 leads to
                // the comment prompt.
                if (rating >= 4) {
                    builder.setTitle(R.string.review_manager_store_title);
                    builder.setMessage(R.string.review_manager_store_message);
                    if (mustDisplayNeverButton) {
                        builder.setNeutralButton(R.string.review_manager_store_never_button_title, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Never drops the listener and sets should_show_review to false,
                                // so isReviewAuthorizedToDisplay returns false from then on.
                                mListener = null;
                                LantavanApplication.getSharedPreferences()
                                        .edit()
                                        .putBoolean("should_show_review", false)
                                        .commit();
                                // trackEvent PKI WARNING NOTATION (Refuse notation)
                                Tracker defaultTracker = com.lantavan.lantavan.util.Tracker.getDefaultTracker();
                                // The &ec, &ea and &el keys are the Analytics event category,
                                // action and label parameters; custom dimension 1 takes its value
                                // from the app's Tracker helper.
                                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                                        .set("&ec", "PKI-WARNING")
                                        .set("&ea", "Notation")
                                        .set("&el", "Refuse notation");
                                eventBuilder.setCustomDimension(1, com.lantavan.lantavan.util.Tracker.getDimensionValue());
                                defaultTracker.send(eventBuilder.build());
                                dialog_rating.dismiss();
                            }
                        });
                    }
                    // Later leaves should_show_review untouched, so the prompt can be authorized
                    // again once its wait has passed.
                    builder.setNegativeButton(R.string.review_manager_store_later_button_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener = null;
                            // trackEvent PKI WARNING NOTATION (Reporte notation)
                            Tracker defaultTracker = com.lantavan.lantavan.util.Tracker.getDefaultTracker();
                            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                                    .set("&ec", "PKI-WARNING")
                                    .set("&ea", "Notation")
                                    .set("&el", "Reporte notation");
                            eventBuilder.setCustomDimension(1, com.lantavan.lantavan.util.Tracker.getDimensionValue());
                            defaultTracker.send(eventBuilder.build());
                            dialog_rating.dismiss();
                        }
                    });
                    // Accept turns off future prompts, then asks the host to open the store;
                    // mListener is cleared only after that call has been made.
                    builder.setPositiveButton(R.string.review_manager_store_ok_button_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog_rating.dismiss();
                            // trackEvent PKI USERS-ACTIONS NOTATION (Accepte notation)
                            Tracker defaultTracker = com.lantavan.lantavan.util.Tracker.getDefaultTracker();
                            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                                    .set("&ec", "PKI-USERS-ACTIONS")
                                    .set("&ea", "Notation")
                                    .set("&el", "Accepte notation");
                            eventBuilder.setCustomDimension(1, com.lantavan.lantavan.util.Tracker.getDimensionValue());
                            defaultTracker.send(eventBuilder.build());
                            LantavanApplication.getSharedPreferences().edit()
                                    .putBoolean("should_show_review", false)
                                    .commit();
                            mListener.onReviewPopupMustRedirectToStore();
                            mListener = null;
                        }
                    });
                } else {
                    // For a rating below 4, the comment prompt has only a title and two buttons;
                    // the builder's view was cleared above, and this path sets no message.
                    builder.setTitle(R.string.review_manager_comment_title);
                    // Cancel records the refusal and turns off future prompts, like never does on
                    // the store path.
                    builder.setNegativeButton(R.string.review_manager_comment_cancel_button_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mListener = null;
                            // trackEvent PKI WARNING NOTATION (Refuse remarque)
                            Tracker defaultTracker = com.lantavan.lantavan.util.Tracker.getDefaultTracker();
                            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                                    .set("&ec", "PKI-WARNING")
                                    .set("&ea", "Notation")
                                    .set("&el", "Refuse remarque");
                            eventBuilder.setCustomDimension(1, com.lantavan.lantavan.util.Tracker.getDimensionValue());
                            defaultTracker.send(eventBuilder.build());
                            LantavanApplication.getSharedPreferences().edit()
                                    .putBoolean("should_show_review", false)
                                    .commit();
                            dialog_rating.dismiss();
                        }
                    });
                    // Accept asks the host to open mail; this path leaves should_show_review
                    // unchanged, unlike accepting the store prompt.
                    builder.setPositiveButton(R.string.review_manager_comment_ok_button_title, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog_rating.dismiss();
                            // trackEvent PKI USERS-ACTIONS NOTATION (Accepte remarque)
                            Tracker defaultTracker = com.lantavan.lantavan.util.Tracker.getDefaultTracker();
                            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                                    .set("&ec", "PKI-USERS-ACTIONS")
                                    .set("&ea", "Notation")
                                    .set("&el", "Accepte remarque");
                            eventBuilder.setCustomDimension(1, com.lantavan.lantavan.util.Tracker.getDimensionValue());
                            defaultTracker.send(eventBuilder.build());
                            mListener.onReviewPopupMustRedirectToMail();
                            mListener = null;
                        }
                    });
                }

                // The old dialog is dismissed before dialog_rating is reassigned, so the handlers,
                // which read the field when clicked, reach the new dialog.
                dialog_rating.dismiss();
                dialog_rating = builder.create();
                dialog_rating.show();
            }
        });

        // This is the dialog that DialogFragment manages; the replacements are created and shown
        // directly by the rating listener.
        dialog_rating = builder.create();
        return dialog_rating;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Each call marks the prompt as dismissed and restarts the clock, so later checks take the
        // 20-day branch, which adds the never button.
        LantavanApplication.getSharedPreferences().edit()
                .putBoolean("review_already_dismissed", true)
                .commit();
        LantavanApplication.getSharedPreferences().edit()
                .putLong("last_review_daytime", System.currentTimeMillis())
                .commit();
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnReviewPopupFragmentInteractionListener {
        /**
         * Called after the store prompt is accepted, for ratings of 4 or more.
         */
        public void onReviewPopupMustRedirectToStore();

        /**
         * Called after the comment prompt is accepted, for ratings below 4.
         */
        public void onReviewPopupMustRedirectToMail();
    }
}
