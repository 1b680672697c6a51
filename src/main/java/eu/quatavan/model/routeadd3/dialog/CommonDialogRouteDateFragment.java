/*
 * Shows a wheel date picker in an AlertDialog and reports the chosen date to the host activity and
 * to the target fragment. newInstance puts the start date into the arguments; onCreateDialog
 * builds the dialog and binds the wheel; onStart loads the date from the arguments into the wheel;
 * onShow then takes over the buttons. Save runs submit, which writes the wheel's date back into
 * the same arguments bundle under KEY_DATE and sends it with RESULT_OK. Cancel, back press or
 * touching outside sends RESULT_CANCELED with no data.
 */
package eu.quatavan.model.routeadd3.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;

import java.util.Date;

public class CommonDialogRouteDateFragment extends DialogFragment implements DialogInterface.OnShowListener {

    /**
     * Prefixed with the canonical class name so these keys cannot clash with other extras once the
     * bundle is copied into an Intent.
     */
    public static final String KEY_DATE = CommonDialogRouteDateFragment.class.getCanonicalName() + ".KEY_DATE";
    public static final String KEY_TITLE = CommonDialogRouteDateFragment.class.getCanonicalName() + ".KEY_TITLE";

    /**
     * Start date taken from the arguments in onStart; null means the wheel shows the current date.
     */
    Date mDate;

    @BindView(R.id.date_picker_wheel)
    WheelCalendarDaysView mDateView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog attaches it through setView.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.common__dialog_route_date_picker, null, false);
        ButterKnife.bind(this, rootView);

        String title = getString(R.string._select_date);
        // KEY_TITLE is never set by newInstance, so a custom title appears only if a caller adds
        // it to the arguments; otherwise the default string is used.
        if (getArguments() != null && getArguments().containsKey(KEY_TITLE)) {
            title = getArguments().getString(KEY_TITLE, getString(R.string._select_date));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setView(rootView)
                .setTitle(title)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string._cancel, null); // additional handling in onShow()

        AlertDialog dialog = builder.create();
        // The dialog's buttons exist only once it is shown, so their handlers are wired in onShow.
        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onShow(final DialogInterface dialog) {
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> submit());

        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                .setOnClickListener(view -> {
                    // Dismissing does not fire the cancel listener below, so the target is told
                    // RESULT_CANCELED only once.
                    dialog.dismiss();
                    if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                    }
                });

        // Covers back press and touches outside, which cancel without going through the negative
        // button.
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

            if (bundle.containsKey(KEY_DATE)) {
                mDate = (Date) bundle.getSerializable(KEY_DATE);
            }
        }

        // Runs on each start, so the wheel is reset to the argument date whenever the dialog
        // returns to the foreground.
        mDateView.setDate((mDate == null) ? new Date() : mDate);
    }

    private void submit() {
        final Bundle bundle = getArguments();
        // Assumes non-null arguments, which newInstance always supplies; the picked date also
        // overwrites the start date in the arguments.
        bundle.putSerializable(KEY_DATE, mDateView.getDate());

        // Two separate Intents are built, each carrying the same extras.
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));

        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtras(bundle));
        }

        getDialog().dismiss();
    }

    public static CommonDialogRouteDateFragment newInstance(Date date) {
        final Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_DATE, date);

        final CommonDialogRouteDateFragment fragment = new CommonDialogRouteDateFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

}
