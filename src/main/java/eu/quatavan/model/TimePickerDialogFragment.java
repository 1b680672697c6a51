/*
 * Shows an alert dialog that wraps a wheel time picker, which can be preset from a Date passed in
 * the arguments. On OK, the chosen time is put into an Intent both as a Date and as text. That
 * Intent is then handed to three places: it becomes the host activity's result, it goes to the
 * target fragment's onActivityResult if one is set, and it goes to any listener given to
 * setResultListener. Cancel only cancels the dialog.
 */
package eu.quatavan.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import eu.quatavan.R;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

import java.util.Date;

public class TimePickerDialogFragment extends DialogFragment {

    /**
     * The same key serves as the input argument for presetting the wheel and as the result extra
     * holding the chosen Date.
     */
    public static final String KEY_TIME_DATE = TimePickerDialogFragment.class.getCanonicalName() + ".KEY_TIME_DATE";
    public static final String KEY_TIME_STRING = TimePickerDialogFragment.class.getCanonicalName() + ".KEY_TIME_STRING";
    private PreferenceManager.OnActivityResultListener mResultListener;
    private WheelTimeView mTimeWheel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog__time_picker, null);
        mTimeWheel = (WheelTimeView) customView.findViewById(R.id.dialog_time_picker_wheel);
        if (args != null) {
            // A wrong-typed value throws ClassCastException, and a NullPointerException from
            // setTime is swallowed too, so the dialog still opens without a preset.
            try {
                mTimeWheel.setTime((Date) args.getSerializable(KEY_TIME_DATE));
            } catch (NullPointerException | ClassCastException e) {
            }
        }

        AlertDialog.Builder bldr = new AlertDialog.Builder(getActivity());
        bldr.setView(customView)
                .setTitle(R.string.choose_time)
                .setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        Intent intent = new Intent();
                        intent.putExtra(KEY_TIME_DATE, mTimeWheel.getTime());
                        intent.putExtra(KEY_TIME_STRING, mTimeWheel.getTimeString());

                        // The activity result is set even when a target fragment or listener also
                        // gets the Intent; it takes effect when the activity finishes.
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        }

                        if (mResultListener != null) {
                            // The listener has no request code of its own, so it always receives
                            // 0.
                            mResultListener.onActivityResult(0, Activity.RESULT_OK, intent);
                        }

                        getDialog().dismiss();
                    }
                })
                .setNegativeButton(R.string._cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TimePickerDialogFragment.this.getDialog().cancel();
                    }
                });

        return bldr.create();
    }

    /**
     * Held only in a field, so it is not restored when the fragment is recreated and must be set
     * again.
     */
    public void setResultListener(PreferenceManager.OnActivityResultListener listener) {
        mResultListener = listener;
    }
}
