/*
 * Shows a day picker built on a calendar wheel. The arguments supply an allowed-days mask and a
 * starting date, and onStart applies them, so the arguments must be set. onShow replaces the
 * button handlers: Save writes the picked date into the argument bundle and sends RESULT_OK with
 * that bundle as extras to the target fragment. Cancel, back and an outside touch each send
 * RESULT_CANCELED with no data.
 */
package eu.quatavan.model.route.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.quatavan.R;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.wheel.widget.WheelCalendarDaysView;

import java.util.Date;

public class DatePickerDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {
  public static final String KEY_DAYS_MASK = DatePickerDialogFragment.class.getCanonicalName() + ".KEY_DAYS_MASK";
  public static final String KEY_DATE = DatePickerDialogFragment.class.getCanonicalName() + ".KEY_DATE";

  WheelCalendarDaysView mCalendarWheel;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The wheel is wrapped in a FrameLayout so that its margins take effect: 5dp above and below,
    // and 70dp on each side to narrow it.
    FrameLayout f = new FrameLayout(getContext());
    FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    f.setLayoutParams(fParams);

    mCalendarWheel = new WheelCalendarDaysView(getContext());
    FrameLayout.LayoutParams wParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    wParams.topMargin = DisplayHelper.dip(5);
    wParams.rightMargin = wParams.leftMargin = DisplayHelper.dip(70);
    wParams.bottomMargin = DisplayHelper.dip(5);
    f.addView(mCalendarWheel, wParams);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(f)
        .setTitle(R.string.choose_day)
        .setPositiveButton(R.string.save, null)
        .setNegativeButton(R.string._cancel, null);
    // Create the AlertDialog object and return it
    AlertDialog dialog = builder.create();
    // The dialog's buttons exist only once it is shown, so their click handling is replaced in
    // onShow rather than through the builder.
    dialog.setOnShowListener(this);
    return dialog;
  }

  @Override
  public void onShow(final DialogInterface dialog) {
    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
      // getArguments returns the fragment's own bundle, so the chosen date also replaces KEY_DATE
      // there. The extras sent on also carry KEY_DAYS_MASK.
      Bundle updatedArgs = getArguments();
      updatedArgs.putSerializable(KEY_DATE, mCalendarWheel.getDate());
      // A listener set directly on the button replaces the dialog's default auto-dismiss, so each
      // handler dismisses explicitly.
      dialog.dismiss();

      if (getTargetFragment() != null) {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
            new Intent().putExtras(updatedArgs));
      }
    });

    ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> {
        dialog.dismiss();
        if (getTargetFragment() != null) {
          getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    });

    // Covers back presses and outside touches. The negative button dismisses rather than cancels,
    // so it reports its own result and the target gets exactly one result.
    getDialog().setOnCancelListener(dialog1 -> {
      if (getTargetFragment() != null) {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
      }
    });

  }

  @Override
  public void onStart() {
    super.onStart();
    Bundle args = getArguments();
    Validate.notNull(args, "args");
    // A mask of 0, or no mask at all, leaves the wheel's default days in place.
    int daysMask = args.getInt(KEY_DAYS_MASK, 0);
    if (daysMask != 0) {
      mCalendarWheel.setDaysMask(daysMask);
    }

   // A null date keeps whatever date the wheel already shows.
   Date date = (Date) args.getSerializable(KEY_DATE);
    if (date != null) {
      mCalendarWheel.setDate(date);
    }
  }

  public static DatePickerDialogFragment newInstance(int daysMask, Date defaultDate) {
    Bundle args = new Bundle();
    // The mask is stored as an Integer through putSerializable, and getInt in onStart reads it
    // back.
    args.putSerializable(KEY_DAYS_MASK, daysMask);
    args.putSerializable(KEY_DATE, defaultDate);
    DatePickerDialogFragment fragment = new DatePickerDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

}
