/*
 * Shows a modal confirmation that offers two choices: whether to notify the members of the user's
 * carnet group, and whether to add a return trip. factory stores a flag that decides whether the
 * return-trip option is shown. onCreateDialog builds the content by calling this fragment's own
 * onCreateView and onViewCreated. Both buttons end in the overridden dismiss, which sends the
 * checkbox state and the return-trip choice to the target fragment through onActivityResult with
 * RESULT_OK.
 */
package eu.quatavan.model.routeadd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.widget.OtoButton;

public class RouteAddConfirmDialogFragment
        extends DialogFragment
        implements View.OnClickListener {

    /**
     * The keys carry the class name as a prefix. KEY_ADD_RETURN_TRIP serves twice: as the argument
     * key read in onViewCreated and as the result extra written in dismiss.
     */
    public static final String KEY_SEND_BROADCAST = RouteAddConfirmDialogFragment.class.getName() + ".KEY_SEND_BROADCAST";
    public static final String KEY_ADD_RETURN_TRIP = RouteAddConfirmDialogFragment.class.getName() + ".KEY_ADD_RETURN_TRIP";

    @BindView(R.id.broadcast_container)   RelativeLayout mBroadcastContainer;
    @BindView(R.id.broadcast_label)       TextView       mBroadcastLb;
    @BindView(R.id.broadcast_checkbox)    CheckBox       mBroadcastChk;
    @BindView(R.id.return_trip_container) RelativeLayout mReturnTripContainer;
    @BindView(R.id.btn_add_return_trip)   OtoButton      mBtnReturnTrip;
    @BindView(R.id.btn_close)             OtoButton      mBtnClose;

    /**
     * Becomes true only when the return-trip button is pressed, and is reported in the result.
     */
    private boolean                     mAddReturnTrip = false;

    public RouteAddConfirmDialogFragment() { }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature has to be requested before content is added, so the title is removed
        // before addContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The view is inflated with a null container and set up by hand, because the dialog, not a
        // parent layout, receives it through addContentView.
        View view = onCreateView(this.getActivity().getLayoutInflater(), null, savedInstanceState);
        ButterKnife.bind(this, view);
        onViewCreated(view, savedInstanceState);
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Both the dialog and the fragment are made non-cancelable, so back presses and outside
        // taps cannot close it. It closes only through the two buttons, and both of them report a
        // result.
        dialog.setCancelable(false);
        setCancelable(false);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_add__confirmation__dialog, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBtnClose.setOnClickListener(this);
        mBtnReturnTrip.setOnClickListener(this);
        // The checkbox starts unchecked. It is labelled and checked only for a logged-in user who
        // is in a carnet. Otherwise its container is hidden and the result reports false for the
        // broadcast.
        mBroadcastChk.setChecked(false);
        if (OtoSession.getInstance().isLogged() == true
                && OtoSession.getInstance().getUser().isLoggedInCarnet()) {
            OtoPreferences.User user = OtoSession.getInstance().getUser();
            // Substitutes the carnet's name for the "[name]" placeholder in the string resource.
            mBroadcastLb.setText(getString(R.string.send_notifiaction_to_members_in_group).replace("[name]", user.getCarnet().name));
            mBroadcastChk.setChecked(true);
        }
        else {
            mBroadcastContainer.setVisibility(View.GONE);
        }
        // The return-trip option is hidden only when the argument reads false, as after
        // factory(false).
        if (BundleUtils.with(this).get(KEY_ADD_RETURN_TRIP, true) == false) {
            mReturnTripContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Any other clicked id is ignored.
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.btn_add_return_trip:
                mAddReturnTrip = true;
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void dismiss() {
        Intent data = new Intent();
        data.putExtra(KEY_SEND_BROADCAST, mBroadcastChk.isChecked());
        data.putExtra(KEY_ADD_RETURN_TRIP, mAddReturnTrip);
        // With no target fragment the choices are not delivered, but the dialog is still
        // dismissed.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
        super.dismiss();
    }

    /**
     * The flag is stored as a fragment argument rather than in a field, so it is still there if
     * the fragment is recreated.
     */
    public static RouteAddConfirmDialogFragment factory(boolean returnTrip) {
        RouteAddConfirmDialogFragment dialog = new RouteAddConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_ADD_RETURN_TRIP, returnTrip);
        dialog.setArguments(bundle);
        return dialog;
    }
}
