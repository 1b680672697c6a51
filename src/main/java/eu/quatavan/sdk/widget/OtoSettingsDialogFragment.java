/*
 * Shows a settings dialog with an on/off toggle and two seek bars, loads their values from
 * SdkSettings, and writes them back and sends them to the server when the user leaves.
 * SeekBarNormalizer maps each bar's integer progress onto a min..max range with a step, and both
 * the value labels and the save step read values through it. Moving a bar refreshes its label in
 * onProgressChanged. The device back key and the top cancel button both lead to saveAndDismiss,
 * which shows a progress dialog, starts the request and closes everything after a fixed three
 * seconds, whether or not the request has finished.
 */
package eu.quatavan.sdk.widget;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.FragmentManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import eu.quatavan.sdk.R;
import eu.quatavan.sdk.api.provider.OtoApiTask;
import eu.quatavan.sdk.api.response.EmptyResponse;
import eu.quatavan.sdk.api.url.OtoApiUrl;
import eu.quatavan.sdk.api.url.SettingsUrl;
import eu.quatavan.sdk.model.SdkSession;
import eu.quatavan.sdk.model.SdkSettings;
import eu.quatavan.sdk.util.DisplayHelper;

public class OtoSettingsDialogFragment extends OtoDialogFragment
		implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private final static String TAG = OtoSettingsDialogFragment.class.getSimpleName();
	
	/**
	 * The range 3..15 with step 1 gives the bar a max of (15-3)/1 = 12, so progress 0 means 3 and
	 * progress 12 means 15.
	 */
	private final static int CONSUMPTION_MIN_VALUE = 3;
	private final static int CONSUMPTION_MAX_VALUE = 15;
	private final static double CONSUMPTION_STEP_VALUE = 1.0;
	
	/**
	 * Uses the default step of 1.0, so the bar's max is 8-1 = 7.
	 */
	private final static int ROOMS_MIN_VALUE = 1;
	private final static int ROOMS_MAX_VALUE = 8;
	
	private ToggleButton mEnabled;
	private TextView mPrompt;
	private TextView mConsumptionValue;
	private SeekBar mConsumption;
	private TextView mRoomsValue;
	private SeekBar mRooms;
	
	private SeekBarNormalizer mConsumptionNormalizer;
	private SeekBarNormalizer mRoomsNormalizer;

	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void show(FragmentManager manager) {
		super.show(manager, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Resources r = getResources();
		
		View v = inflater.inflate(R.layout.dialog__settings, container, false);
		
		mEnabled = (ToggleButton)v.findViewById(R.id.tbEnabled);
		mPrompt = (TextView)v.findViewById(R.id.lbPrompt);
		mConsumption = (SeekBar)v.findViewById(R.id.sbConsumption);
		mConsumptionValue = (TextView)v.findViewById(R.id.lbConsumptionValue);
		mRooms = (SeekBar)v.findViewById(R.id.sbRooms);
		mRoomsValue= (TextView)v.findViewById(R.id.lbRoomsValue);

		// Seek bar normalizer inits
		mConsumptionNormalizer = new SeekBarNormalizer(mConsumption, CONSUMPTION_MIN_VALUE, CONSUMPTION_MAX_VALUE, CONSUMPTION_STEP_VALUE);
		// The normalizers must exist before the setValue calls below, and they set each bar's max
		// when they are built.
		mRoomsNormalizer = new SeekBarNormalizer(mRooms, ROOMS_MIN_VALUE, ROOMS_MAX_VALUE);

		// load component values
		SdkSettings sdkSettings = new SdkSettings(getActivity());
		
		// enabled
        mEnabled.setChecked(sdkSettings.getRTRenabled());
        // prompt
        mPrompt.setText(Html.fromHtml(r.getString(R.string.settingsPrompt)));
        // consumption
        mConsumptionNormalizer.setValue(sdkSettings.getFuelConsumption());
        // The first label is filled from the stored value, not from the normalizer; later updates
        // in onProgressChanged read the normalizer instead.
        mConsumptionValue.setText(
        		Html.fromHtml(String.format(r.getString(R.string.settingsConsumptionValue), sdkSettings.getFuelConsumption())));
        // rooms
        mRoomsNormalizer.setValue(sdkSettings.getRooms());
        // String.valueOf is needed because passing a bare int to setText would be taken as a
        // string resource id.
        mRoomsValue.setText(String.valueOf(sdkSettings.getRooms()));
        
        // listeners
        mEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setEnabled(isChecked);
			}
		});
        // Both bars share this fragment as their listener, and onProgressChanged tells them apart
        // by reference.
        mConsumption.setOnSeekBarChangeListener(this);
        mRooms.setOnSeekBarChangeListener(this);
        
        // back btn click via top panel
		v.findViewById(R.id.btnTopCancel).setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// back btn click via device 
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            if (keyCode == KeyEvent.KEYCODE_BACK 
		            && event.getAction() == KeyEvent.ACTION_UP
		            && !event.isCanceled()) {
	            	saveAndDismiss();
	            	return false;
	            }
	            return true;
	        }
	    });
	}
	
	private void saveAndDismiss() {
		try {
			showProgressDialog();
			
			SdkSettings sdkSettings = new SdkSettings(getActivity());
			sdkSettings.setRTRenabled(mEnabled.isChecked());
			// getValue returns text, and Integer.valueOf parses it. With whole steps the text is
			// like "7". A fractional text such as "4.5" would throw NumberFormatException, which
			// ends in the catch below.
			sdkSettings.setFuelConsumption(Integer.valueOf(mConsumptionNormalizer.getValue()));
			sdkSettings.setRooms(Integer.valueOf(mRoomsNormalizer.getValue()));
			
			OtoApiUrl url = SettingsUrl.forSet(sdkSettings, SdkSession.getActiveSession().getActiveUser());
			OtoApiTask.factory(EmptyResponse.class, new OtoApiTask.OnApiResponseExListener<EmptyResponse>() {
				@Override
				public void onApiResponse(EmptyResponse result) {
					// A null result is ignored; only a non-null result that reports failure shows
					// its errors.
					if (result != null && !result.isSuccess()) {
						result.showErrors(getActivity());
					}
				}
			}).execute(url);
			
			// close the progress and the dialog after a fixed delay
			Handler h = new Handler(Looper.getMainLooper());
			// The dismissal runs on a timer rather than in the response callback, so the dialog
			// closes after 3000 ms whatever the state of the request.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					mProgressDialog.cancel();
					dismiss();
				}
			}, 3*1000);
		}
		catch (Exception e) {
			// Nothing was sent, for example without an active session: the progress ends and the
			// error is shown.
			if (mProgressDialog != null) mProgressDialog.cancel();
			DisplayHelper.showErrorDialog(getActivity(), e.getMessage());
		}
	}
	
	/**
	 * Only the labels and bars change state; the toggle stays usable so the user can turn them
	 * back on.
	 */
	private void setEnabled(boolean value) {
		mConsumptionValue.setEnabled(value);
		mConsumption.setEnabled(value);
		mRooms.setEnabled(value);
		mRoomsValue.setEnabled(value);
	}
	
	/**
	 * The dialog is not cancelable, so the user cannot close it during the wait. It is kept in a
	 * field so that the delayed runnable and the catch block can cancel it.
	 */
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage("Proszę czekać ...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == mConsumption) {
			String msg = getResources().getString(R.string.settingsConsumptionValue);
			mConsumptionValue.setText(
					Html.fromHtml(String.format(msg, mConsumptionNormalizer.getValue())));
		}
		if (seekBar == mRooms) {
			// getValue already returns a String, so this goes through setText's text overload and
			// not its resource id overload.
			mRoomsValue.setText(mRoomsNormalizer.getValue());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View view) {
		// btnTopCancel is the only view that gets this listener in onCreateView.
		switch (view.getId()) {
		case R.id.btnTopCancel:
			saveAndDismiss();
		break;
		}
	}
	
	/**
	 * Maps a SeekBar's 0..max integer progress onto the range min..max, where value = min +
	 * progress*step.
	 */
	public static class SeekBarNormalizer {
		SeekBar mBar;
		double mMin;
		double mMax;
		double mStep;
		
		public SeekBarNormalizer(SeekBar seekBar, double min, double max) {
			this(seekBar, min, max, 1.0D);
		}
		
		public SeekBarNormalizer(SeekBar seekBar, double min, double max, double step) {
			mBar = seekBar;
			mMin = min;
			mMax = max;
			mStep = step;
			
			// The division is truncated, so a range that is not a whole number of steps drops its
			// last partial step. For example, 0..1 with step 0.3 gives max 3, and the top value is
			// 0.9.
			mBar.setMax((int)((mMax-mMin)/mStep));
		}
		
		public void setValue(double value) {
			// The inverse of getDoubleValue, truncated toward zero. For example, with consumption,
			// value 7 gives progress (7-3)/1 = 4. ProgressBar clamps progress to 0..max, so
			// out-of-range values land on an end.
			mBar.setProgress((int)((value-mMin)/mStep));
		}
		
		public String getValue() {
			// Whole values print without a decimal part: progress 4 on the consumption bar gives
			// 7.0, which prints as "7". A range with step 0.5 and min 3 at progress 3 gives 4.5,
			// which prints as "4.5".
			if (getIntValue() == getDoubleValue()) {
				return String.valueOf(getIntValue());
			}
			else {
				return String.valueOf(getDoubleValue());
			}
		}
		
		public int getIntValue() {
			return (int)getDoubleValue();
		}
	
		public double getDoubleValue() {
			return mMin + (mBar.getProgress()*mStep); 
		}
	}
}
