/*
 * Base for the steps of a reservation flow. Each step configures itself from a reservation context
 * plus route and reservation details, writes its input back with fill, and moves on through next.
 * The host activity must implement OnCompleteListener. The fragment captures it on attach and
 * calls it once the view exists, telling the host which step is on screen.
 */
package eu.quatavan.model.reservation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import eu.quatavan.base.BaseFragment;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.route.RouteDetails;

public abstract class ReserveBaseFragment extends BaseFragment {

    OnCompleteListener mListener;

    public abstract void configure(ReservationManager.ReservationContext rctx, RouteDetails routeDetails, ReservationDetails resDetails);

    public abstract void next(ReservationManager.ReservationContext rctx, RouteDetails routeDetails, ReservationDetails resDetails);

    public abstract void fill(ReservationManager.ReservationContext rctx);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails on attach, with a message naming the host, if the host does not implement the
        // listener.
        try {
            mListener = (OnCompleteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnCompleteListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host is told only while the fragment is attached and its activity is not finishing.
        if (isAdded() && !getActivity().isFinishing()) {
            mListener.onViewCreated(this);
        }
    }

    /**
     * Implemented by the host activity; each call passes the reporting step fragment itself.
     */
    public interface OnCompleteListener {
        void onViewCreated(ReserveBaseFragment fragment);

        void gotoNextStep(ReserveBaseFragment currentFragment);

        void reserve(ReserveBaseFragment currentFragment);
    }
}
