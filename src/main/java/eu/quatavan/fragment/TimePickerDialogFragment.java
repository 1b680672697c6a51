/*
 * Shows a dialog with a wheel time picker, optionally preset from a Date in the fragment
 * arguments. When OK is pressed, the chosen time goes into one Intent as both a Date and a string.
 * That Intent becomes the host activity's result, and it is also passed to the target fragment and
 * to an optional listener. Cancel delivers nothing.
 */
package eu.quatavan.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.view.View;

import eu.quatavan.R;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

import java.util.Date;

public class TimePickerDialogFragment extends DialogFragment {
	/**
	 * The key names start with the class's canonical name, so these extras do not clash with other
	 * keys in the same Bundle or Intent.
	 */
	public final static String KEY_TIME_DATE = TimePickerDialogFragment.class
			.getCanonicalName() + ".KEY_TIME_DATE";
	public final static String KEY_TIME_STRING = TimePickerDialogFragment.class
			.getCanonicalName() + ".KEY_TIME_STRING";

	private WheelTimeView mTimeWheel;
	private PreferenceManager.OnActivityResultListener mResultListener;
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		
		// The root is null because the AlertDialog supplies the parent view; this is why the
		// InflateParams lint warning is suppressed.
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog__time_picker, null);
		mTimeWheel = (WheelTimeView)v.findViewById(R.id.dialog_time_picker_wheel);
		
		// parse arguments
		if (args != null) {
			// If the cast or setTime fails, the exception is swallowed and the wheel keeps its
			// initial time.
			try {
				mTimeWheel.setTime((Date)args.getSerializable(KEY_TIME_DATE));
			} catch (NullPointerException | ClassCastException e) {
				// do nothing, just do not set the default time
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v)
				.setTitle(R.string.choose_time)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent data = new Intent();
						data.putExtra(KEY_TIME_DATE, mTimeWheel.getTime());
						data.putExtra(KEY_TIME_STRING, mTimeWheel.getTimeString());
						getActivity().setResult(Activity.RESULT_OK, data);

						if (getTargetFragment() != null)
							getTargetFragment().onActivityResult(
									getTargetRequestCode(), Activity.RESULT_OK, data);

						// The listener always gets request code 0, unlike the target fragment,
						// which gets getTargetRequestCode().
						if (mResultListener != null)
							mResultListener.onActivityResult(0, Activity.RESULT_OK,
									data);

						TimePickerDialogFragment.this.getDialog().dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						TimePickerDialogFragment.this.getDialog().cancel();
					}
				}

		);

		return builder.create();
	}
	
	/**
	 * The listener is read only when OK is pressed, so it can be set any time before that; passing
	 * null turns the callback off.
	 */
	public void setResultListener(PreferenceManager.OnActivityResultListener target) {
		mResultListener = target;
	}
}
