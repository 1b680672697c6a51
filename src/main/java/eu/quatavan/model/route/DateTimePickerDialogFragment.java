/*
 * Shows a dialog with a day wheel and a time wheel, which can be preset from a Date in the
 * arguments, and on OK combines them into one Date. The result is an Intent carrying both the Date
 * and its text in FORMAT. It goes in turn to the host activity's result, to the target fragment if
 * one is set, and to the listener given through setResultListener. Cancel only cancels the dialog.
 */
package eu.quatavan.model.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import eu.quatavan.R;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimePickerDialogFragment extends DialogFragment {
    /**
     * Both keys are prefixed with the canonical class name, so they stay apart from other extras
     * in the same Intent or arguments Bundle.
     */
    public static final String KEY_DATE_DATE = DateTimePickerDialogFragment.class.getCanonicalName() +".KEY_DATE_DATE";
    public static final String KEY_DATE_STRING = DateTimePickerDialogFragment.class.getCanonicalName() +".KEY_DATE_STRING";
    /**
     * Pattern for KEY_DATE_STRING: two-digit day, two-digit month and four-digit year, then
     * 24-hour hours and minutes.
     */
    public static final String FORMAT = "dd-MM-yyyy HH:mm";

    private WheelCalendarDaysView mCalendarWheel;
    private WheelTimeView mTimeWheel;
    /**
     * Optional; when set, it gets the same result Intent as the others, with request code 0.
     */
    private PreferenceManager.OnActivityResultListener mResultListener;

    public DateTimePickerDialogFragment() {
    }

    public void setResultListener(PreferenceManager.OnActivityResultListener resultListener) {
        mResultListener = resultListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog__datetime_picker, null);
        mTimeWheel = view.findViewById(R.id.dialog_time_picker_wheel);
        mCalendarWheel = view.findViewById(R.id.dialog_day_picker_wheel);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // One argument presets both wheels; a ClassCastException from a value of another type,
            // or a NullPointerException, is swallowed so the dialog still opens.
            try {
                mTimeWheel.setTime((Date) bundle.getSerializable(KEY_DATE_DATE));
                mCalendarWheel.setDate((Date) bundle.getSerializable(KEY_DATE_DATE));
            } catch (NullPointerException | ClassCastException ex) {
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setTitle(R.string.choose_date_and_time)
                .setPositiveButton(R.string._ok, (dialog, id) -> {
                    // The millisecond values of both wheels are added, so the time wheel's value
                    // acts as an offset on top of the chosen day.
                    Date date = new Date(mCalendarWheel.getDate().getTime() +
                            mTimeWheel.getTime().getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat(FORMAT, Locale.getDefault());

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(KEY_DATE_DATE, date);
                    returnIntent.putExtra(KEY_DATE_STRING, sdf.format(date));

                    // The activity result is set even when a target fragment or a listener also
                    // receives the Intent.
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                    }
                    if(mResultListener != null) {
                        mResultListener.onActivityResult(0, Activity.RESULT_OK, returnIntent);
                    }
                    getDialog().dismiss();
                })
                .setNegativeButton(R.string._cancel, (dialog, id) -> getDialog().cancel());
        return builder.create();
    }
}
