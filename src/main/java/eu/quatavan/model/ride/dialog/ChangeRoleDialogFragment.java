/*
 * Shows a dialog for choosing a trip's role on one route and date, and saves the choice through
 * RideApi. newInstance stores the route id and date as arguments. onCreateDialog builds the view,
 * and onStart resets it and fetches the current trip. A successful fetch preselects the current
 * role and enables the choices and Save only when the trip's type is editable. onShow wires the
 * buttons to submit or cancel. submit compares the choice with the fetched trip and sends an
 * update only if it differs. It reports RESULT_OK or RESULT_CANCELED to the target fragment
 * through onActivityResult.
 */
package eu.quatavan.model.ride.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Stream;

import eu.quatavan.R;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.ride.AbsTrip;
import eu.quatavan.rest.model.ride.RideApi;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.Validate;

import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangeRoleDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {

    /**
     * Argument and result keys are prefixed with the class name. KEY_TYPE is not set by
     * newInstance; submit adds it, and the success path returns it in the result Intent's extras.
     */
    public static final String KEY_ID_ROUTE = ChangeRoleDialogFragment.class.getCanonicalName() + ".KEY_ID_ROUTE";
    public static final String KEY_DATE = ChangeRoleDialogFragment.class.getCanonicalName() + ".KEY_DATE";
    public static final String KEY_TYPE = ChangeRoleDialogFragment.class.getCanonicalName() + ".KEY_TYPE";

    @BindView(R.id.loader)
    FrameLayout mLoader;

    @BindView(R.id.option_group)
    RadioGroup mRadioGroup;

    @BindView(R.id.option_driver)
    RadioButton mBtnDriver;
    @BindView(R.id.option_passenger)
    RadioButton mBtnPassenger;
    @BindView(R.id.option_undefined)
    RadioButton mBtnUndefined;
    @BindView(R.id.warning_message_is_passenger)
    IconTextView mWarningIsPassenger;
    @BindView(R.id.warning_message_is_driver)
    IconTextView mWarningIsDriver;

    /**
     * Set by the trip-info fetch and read by submit. Save stays disabled until a successful fetch
     * enables it, so submit only runs after this is assigned.
     */
    AbsTrip.Info mInitialTrip;
    Date mDate;
    int mIdRoute;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout is inflated without a parent. ButterKnife.bind then fills every @BindView
        // field from this root, so the fields are usable from here on.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.ride_change_role__dialog, null, false);
        ButterKnife.bind(this, rootView);

        builder.setView(rootView)
                .setTitle(getString(R.string._i_am_going_as))
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string._cancel, null);

        AlertDialog dialog = builder.create();
        // Button listeners need the shown dialog's buttons, so they are attached in onShow rather
        // than on the builder.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the dialog becomes visible, so the controls are reset to a
        // locked, empty state and the trip is fetched again. check(-1) clears the selection.
        mRadioGroup.check(-1);
        mBtnDriver.setEnabled(false);
        mBtnPassenger.setEnabled(false);
        mBtnUndefined.setEnabled(false);
        mWarningIsPassenger.setVisibility(View.GONE);
        mWarningIsDriver.setVisibility(View.GONE);

        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        Bundle args = getArguments();
        Validate.notNull(args, "args");

        mIdRoute = args.getInt(KEY_ID_ROUTE);
        mDate = (Date) args.getSerializable(KEY_DATE);
        // getInt returns 0 for a missing key, so a zero route id is rejected together with an
        // absent one.
        Validate.notZero(mIdRoute, "mIdRoute");
        Validate.notNull(mDate, "mDate");

        mLoader.setVisibility(View.VISIBLE);
        RideApi.getTripInfo(mIdRoute, mDate, new RestCallback<RideApi.TripInfoResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                mLoader.setVisibility(View.GONE);
                restError.show();
            }

            @Override
            public void success(RideApi.TripInfoResponse tripInfoResponse, Response response) {
                mLoader.setVisibility(View.GONE);

                mInitialTrip = tripInfoResponse.trip;
                // mInitialTrip is kept even if the fragment was detached meanwhile, but views are
                // only touched while it is added.
                if (!isAdded()) return;

                // A type with no mapping yields -1, which leaves no option selected.
                mRadioGroup.check(TypeToViewMap.typeToResId(mInitialTrip.type));
                mBtnDriver.setEnabled(mInitialTrip.editable.type);
                mBtnPassenger.setEnabled(mInitialTrip.editable.type);
                mBtnUndefined.setEnabled(mInitialTrip.editable.type);
                // Warnings appear only when the role is locked. The passenger note shows if the
                // user rides as passenger, the driver note if the trip has passengers, and both
                // can show at once.
                mWarningIsPassenger.setVisibility((!mInitialTrip.editable.type) && mInitialTrip.isPassenger ? View.VISIBLE : View.GONE);
                mWarningIsDriver.setVisibility((!mInitialTrip.editable.type) && mInitialTrip.hasPassengers ? View.VISIBLE : View.GONE);

                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mInitialTrip.editable.type);
            }
        });
    }

    /**
     * Two-way mapping between Route.Type values and the radio button ids in the layout.
     */
    private enum TypeToViewMap {
        VEHICLE(Route.Type.VEHICLE, R.id.option_driver),
        PERSON(Route.Type.PERSON, R.id.option_passenger),
        UNDEFINED(Route.Type.UNDEFINED, R.id.option_undefined);

        Route.Type type;
        int resId;

        TypeToViewMap(Route.Type type, int resId) {
            this.type = type;
            this.resId = resId;
        }

        /**
         * Example: PERSON yields R.id.option_passenger. For null or an unmapped type, findFirst is
         * empty, orElse(null) gives null, and reading resId throws the NullPointerException that
         * is caught here.
         */
        static int typeToResId(Route.Type type) {
            try {
                return Stream.of(TypeToViewMap.values())
                        .filter(map -> type == map.type)
                        .findFirst()
                        .orElse(null)
                        .resId;
            } catch (NullPointerException e) {
                return -1;
            }
        }

        /**
         * Same lookup in reverse. With nothing checked, getCheckedRadioButtonId returns -1, no
         * entry matches, and the result is null.
         */
        static Route.Type resIdToType(int resId) {
            try {
                return Stream.of(TypeToViewMap.values())
                        .filter(map -> map.resId == resId)
                        .findFirst()
                        .orElse(null)
                        .type;
            } catch (NullPointerException e) {
                return null;
            }
        }
    }

    @Override
    public void onShow(final DialogInterface dialog) {

        //click listeners are set here so that the buttons don't dismiss the dialog automatically
        Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // Save runs submit without closing the dialog; submit decides whether and when to dismiss.
        button.setOnClickListener(view -> submit());

        button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setOnClickListener(view -> {
            dialog.dismiss(); //button has been pressed: dismiss, call activity result
            if (getTargetFragment() != null)
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        });

        // Covers back-press or outside-touch cancellation, which bypasses the negative button's
        // listener.
        this.getDialog().setOnCancelListener(cancelledDialog -> {
            //dialog has been cancelled: no intent, call activity result
            if (getTargetFragment() != null)
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        });
    }

    private void submit() {
        // Null when no option is checked.
        final Route.Type type = TypeToViewMap.resIdToType(mRadioGroup.getCheckedRadioButtonId());
        // The arguments bundle is changed in place, so KEY_TYPE also stays in the fragment's own
        // arguments.
        final Bundle updatedArgs = getArguments();
        updatedArgs.putSerializable(KEY_TYPE, type);
        if (type == mInitialTrip.type) { //basically nothing changed!
            Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
            // Both branches run the negative button's listener, so an unchanged choice closes the
            // dialog and reports RESULT_CANCELED. callOnClick is only available from API 15.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                button.callOnClick();
            else
                button.performClick();
        } else {
            mLoader.setVisibility(View.VISIBLE);
            // Only the new type is sent here; the two middle arguments are null.
            RideApi.tripUpdate(mIdRoute, mDate, null, null, type, new RestCallback<BooleanResponse>() {
                @Override
                public void failure(RestError restError, RetrofitError error) {
                    // On failure the dialog stays open with the same selection, so Save can be
                    // pressed again.
                    mLoader.setVisibility(View.GONE);
                    restError.show();
                }

                @Override
                public void success(BooleanResponse booleanResponse, Response response) {
                    mLoader.setVisibility(View.GONE);
                    // A dialog detached meanwhile (the screen was turned) has no target to tell.
                    if (!isAdded()) return;
                    // Dismiss happens before the target is notified, also after the state is saved.
                    dismissAllowingStateLoss();

                    //send the result back to the target fragment
                    if (getTargetFragment() != null)
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtras(updatedArgs));
                }
            });
        }
    }

    /**
     * The date is not checked here; onStart validates both arguments when the dialog starts.
     */
    public static ChangeRoleDialogFragment newInstance(final int idRoute, final Date date) {
        final Bundle args = new Bundle();
        args.putInt(KEY_ID_ROUTE, idRoute);
        args.putSerializable(KEY_DATE, date);
        final ChangeRoleDialogFragment fragment = new ChangeRoleDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

}
