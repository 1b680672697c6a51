/*
 * Lets the user pick a day and a time on two wheels, optionally preset from a Date argument. On OK
 * the two wheel values are summed into one Date and formatted. The result goes in an Intent to the
 * host activity's result, to the target fragment if one is set, and to an optional listener, and
 * then the dialog closes. Cancel closes it without delivering anything.
 */
package eu.quatavan.model.routes;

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
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog for picking a date and time.
 *
 */
public class DateTimePickerDialogFragment extends DialogFragment
{
    // Date format
    public static final String  FORMAT            		= "dd-MM-yyyy HH:mm";

    // Key holding formatted date string [output]
    public static final String  KEY_DATE_STRING         = DateTimePickerDialogFragment.class.getCanonicalName() + ".KEY_DATE_STRING";
    // Key holding time as date value [input & output]
    public static final String  KEY_DATE_DATE           = DateTimePickerDialogFragment.class.getCanonicalName() + ".KEY_DATE_DATE";
    
    private WheelCalendarDaysView mCalendarWheel;
    private WheelTimeView         mTimeWheel;
    /**
     * Optional extra receiver of the OK result. It is called with request code 0 instead of the
     * target request code.
     */
    private PreferenceManager.OnActivityResultListener mResultListener;
    
    /**
     * Creates a new instance of this dialog
     * @param savedInstanceState
     * @return 
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {    
        // Build dialog contents
        View v 	= (View)getActivity().getLayoutInflater().inflate(R.layout.dialog__datetime_picker, null);
        mTimeWheel  = (WheelTimeView)v.findViewById(R.id.dialog_time_picker_wheel);
        mCalendarWheel = (WheelCalendarDaysView)v.findViewById(R.id.dialog_day_picker_wheel);
        
        // The single KEY_DATE_DATE value presets both the time wheel and the day wheel.
        Bundle b = getArguments();
        if (b != null)
        {
        	// If the key is absent or holds another type, the resulting NullPointerException or
        	// ClassCastException is caught and the wheels keep their layout defaults.
        	try
        	{
        		mTimeWheel.setTime((Date)b.getSerializable(KEY_DATE_DATE));
                mCalendarWheel.setDate((Date)b.getSerializable(KEY_DATE_DATE));
        	}
        	catch (NullPointerException | ClassCastException e)
        	{
        		// nothing to do, use default values as set in layout
        	}
        }
        
        // Build dialog wrapper
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder
			.setView(v)
			.setTitle(R.string.choose_date_and_time)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// The time wheel's milliseconds are added to the day wheel's. For example, a
					// time value of 34,200,000 ms puts the result 9 h 30 min after the day wheel's
					// value.
					Date result = new Date(mCalendarWheel.getDate().getTime() + mTimeWheel.getTime().getTime());
					// Formatted with FORMAT in the default locale, so the string reads as
					// day-month-year followed by 24-hour time.
					SimpleDateFormat sdf = new SimpleDateFormat(FORMAT, Locale.getDefault());

			        Intent data 	= new Intent();
			        data.putExtra(KEY_DATE_DATE, result);
			        data.putExtra(KEY_DATE_STRING, sdf.format(result));
			        // The same Intent reaches up to three receivers. setResult only stores the
			        // result on the activity and does not finish it.
			        getActivity().setResult(Activity.RESULT_OK, data);
			        if (getTargetFragment() != null)
			        {
			        	getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
			        }
			        if (mResultListener != null)
			        {
			        	mResultListener.onActivityResult(0, Activity.RESULT_OK, data);
			        }
			        getDialog().dismiss();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
			    {
					// Cancel delivers no result to any of the receivers.
					getDialog().cancel();
			    }
			});
       	return builder.create();
    }
    
    /**
     * Registers the extra receiver that is called on OK; passing null removes it.
     */
    public void setResultListener(PreferenceManager.OnActivityResultListener target)
    {
    	mResultListener = target;
    }
}
