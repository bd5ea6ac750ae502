/*
 * Shows a date picker dialog that allows today through 270 days ahead, and reports the chosen date
 * to the host through OnCalendarFragmentInteractionListener. The host can set current_date before
 * the dialog is built; otherwise today is preselected. Below API 21 a custom confirm button reads
 * the picker; from API 21 the dialog calls onDateSet on this fragment. Both paths build the Date
 * the same way. Every dismissal, with or without a choice, also calls onCalendarDismiss while the
 * fragment is attached.
 */
package com.lantavan.lantavan.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import com.lantavan.gopili.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomCalendarFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public OnCalendarFragmentInteractionListener mListener;
    /**
     * The initial selection: the host sets it before the dialog is shown, and it is filled with
     * today when null.
     */
    public Date current_date;
    public Date today;

    public DatePickerDialog dialog;
    public DatePicker date_picker;

    public CustomCalendarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnCalendarFragmentInteractionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        today = new Date();
        if (current_date == null) {
            current_date = today;
        }
        c.setTime(current_date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Sets the JVM-wide default locale from app string resources, which affects all later
        // default-locale formatting in the process, not only this dialog.
        String localeCode = getResources().getString(R.string.app_locale_code_language);
        String countryCode = getResources().getString(R.string.app_locale_code_country);
        Locale.setDefault(new Locale(localeCode, countryCode));
        Context context = getActivity();
        boolean isSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");
        // On API 21 or 22, when the manufacturer matches the check above, the dialog is built on a
        // Holo light dialog theme wrapper instead of the activity's own theme.
        boolean fix = isSamsung && Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <=  22;
        if (fix) {
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }
        if (Build.VERSION.SDK_INT < 21) {
            // Because the set-listener is null, the dialog's own date callback is not used; the
            // positive button below delivers the date instead.
            dialog = new DatePickerDialog(context, null, year, month, day);
            date_picker = dialog.getDatePicker();
            // The minimum is 1000 ms before the current instant, so today's date falls inside the
            // allowed range.
            date_picker.setMinDate(today.getTime()-1000);
            // The max is today plus 270 days.
            date_picker.setMaxDate(today.getTime() + (DateUtils.DAY_IN_MILLIS * 270));
            dialog.setButton(Dialog.BUTTON_POSITIVE, getActivity().getString(R.string.select_day_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar c = Calendar.getInstance();
                        // Calendar.getInstance keeps the current time of day, so only the year,
                        // the month (0-based, as the picker returns it) and the day are replaced.
                        c.set(date_picker.getYear(),date_picker.getMonth(),date_picker.getDayOfMonth());
                        mListener.onCalendarValidate(c.getTime());
                    }
                });
            // The negative button only closes the dialog; onDismiss then reports the dismissal.
            dialog.setButton(Dialog.BUTTON_NEGATIVE, getActivity().getString(R.string.select_city_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        } else {
            dialog = new DatePickerDialog(context, this, year, month, day);
            date_picker = dialog.getDatePicker();
            date_picker.setMinDate(today.getTime() - 1000);
            // DAY_IN_MILLIS is 86,400,000 ms, so 270 days add 23,328,000,000 ms. DAY_IN_MILLIS is
            // a long, so the product does not overflow int.
            date_picker.setMaxDate(today.getTime() + (DateUtils.DAY_IN_MILLIS * 270));
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year,monthOfYear,dayOfMonth);
        mListener.onCalendarValidate(c.getTime());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onCalendarDismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public interface OnCalendarFragmentInteractionListener {
        void onCalendarValidate(Date selected_date);
        void onCalendarDismiss();
    }
}
