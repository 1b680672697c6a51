/*
 * Shows a wheel time picker with a switch for whether the time is a route's start or end, and
 * reports both to the host activity and the target fragment. newInstance stores the time and
 * Route.TimeBase in the arguments; onCreateDialog builds the dialog and binds the views; onStart
 * copies the argument values into the wheel and switch; onShow takes over the buttons. Save runs
 * submit, which writes the wheel time and the switch-derived time base back into the same
 * arguments and sends them with RESULT_OK; cancel, back or outside touch sends RESULT_CANCELED.
 */
package eu.quatavan.model.routeadd3.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

import java.util.Date;

public class CommonDialogRouteTimeFragment extends DialogFragment implements DialogInterface.OnShowListener {

    public static final String KEY_TIME = CommonDialogRouteTimeFragment.class.getCanonicalName() + ".KEY_TIME";
    public static final String KEY_TIMEBASE = CommonDialogRouteTimeFragment.class.getCanonicalName() + ".KEY_TIMEBASE";

    /**
     * Start time from the arguments; null makes onStart show the current time.
     */
    Date mTime;
    /**
     * Default used only when the arguments lack KEY_TIMEBASE.
     */
    Route.TimeBase mTimeBase = Route.TimeBase.TIME_START;

    @BindView(R.id.time_picker_wheel)
    WheelTimeView mTimeView;

    @BindView(R.id.time_base)
    SwitchCompat mTimeBaseView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.common__dialog_route_time_picker, null, false);
        ButterKnife.bind(this, rootView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setView(rootView)
                .setTitle(R.string._select_time)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string._cancel, null); // additional handling in onShow()

        AlertDialog dialog = builder.create();
        // Buttons can be fetched only after the dialog is shown, so onShow wires them.
        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> submit());

        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(view -> {
                    // dismiss does not trigger the cancel listener, so the target hears
                    // RESULT_CANCELED once.
                    dialog.dismiss();
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                    }
                });

        // Handles back press and outside touches, which skip the negative button.
        getDialog().setOnCancelListener(dialog1 -> {
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getArguments() != null) {
            final Bundle bundle = getArguments();

            if (bundle.containsKey(KEY_TIME)) {
                mTime = (Date) bundle.getSerializable(KEY_TIME);
            }
            if (bundle.containsKey(KEY_TIMEBASE)) {
                // A stored null is read back as null, which leaves the switch unchecked below.
                mTimeBase = (Route.TimeBase) bundle.getSerializable(KEY_TIMEBASE);
            }
        }

        mTimeView.setTime((mTime == null) ? new Date() : mTime);
        // Checked means TIME_END; TIME_START or null leaves it off.
        mTimeBaseView.setChecked(mTimeBase == Route.TimeBase.TIME_END);
    }

    private void submit() {
        final Bundle bundle = getArguments();
        bundle.putSerializable(KEY_TIME, mTimeView.getTime());
        // The switch is mapped back to an enum, so a null time base in the arguments comes back as
        // TIME_START. Example: TIME_END turns the switch on; if the user turns it off,
        // KEY_TIMEBASE becomes TIME_START.
        bundle.putSerializable(KEY_TIMEBASE, mTimeBaseView.isChecked() ? Route.TimeBase.TIME_END : Route.TimeBase.TIME_START);

        // Separate Intents go to the activity and the target, each with the same extras.
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));

        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtras(bundle));
        }

        getDialog().dismiss();
    }

    public static CommonDialogRouteTimeFragment newInstance(Date time, Route.TimeBase timeBase) {
        final Bundle arguments = new Bundle();
        // A null time is replaced with the current moment at creation, not when the dialog opens.
        arguments.putSerializable(KEY_TIME, (time == null) ? new Date() : time);
        arguments.putSerializable(KEY_TIMEBASE, timeBase);

        final CommonDialogRouteTimeFragment fragment = new CommonDialogRouteTimeFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

}
