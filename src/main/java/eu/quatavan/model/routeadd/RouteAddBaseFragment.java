/*
 * Serves as the base for each step page of the route-adding pager. The host calls configure with
 * the shared RouteData before a page is shown, and calls fill to copy the page's inputs back into
 * it. A page signals that it is finished by calling next(), which forwards to the
 * OnNextStepListener captured from the attaching Context. It also offers a lookup of the logged-in
 * user's office near a location.
 */
package eu.quatavan.model.routeadd;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.carnet.Carnet;

public abstract class RouteAddBaseFragment extends Fragment {

    /**
     * Passed as the distance to getOfficeWithinDistance, whose unit that method defines.
     */
    private static final int LOCATION_TIGHTENING_MAX_DISTANCE = 300;
    OnNextStepListener mNextStepListener;

    abstract void configure(final RouteAddFragment.RouteData data);

    abstract void fill(final RouteAddFragment.RouteData data);

    public interface OnNextStepListener {
        void gotoNextStep(Fragment fragment);
    }

    /**
     * Gives all three TextWatcher callbacks empty bodies, so a page overrides only the one it
     * needs.
     */
    public static class TextWatcherHelper implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {  }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting when the fragment attaches reports a host that lacks OnNextStepListener at
            // once, with a readable message, instead of failing later inside next().
            mNextStepListener = (OnNextStepListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnNextStepListener");
        }
    }

    protected void next() {
        mNextStepListener.gotoNextStep(this);
    }


    /**
     * Returns null when latlng is null or no user is logged in. Otherwise it returns whatever the
     * user's getOfficeWithinDistance gives for LOCATION_TIGHTENING_MAX_DISTANCE.
     */
    protected Carnet.Office getOfficeNearLocation(final LatLng latlng) {
        if (latlng == null) {
            return null;
        }
        if (OtoSession.getInstance().isLogged()) {
            OtoPreferences.User user = OtoSession.getInstance().getUser();
            return user.getOfficeWithinDistance(latlng, LOCATION_TIGHTENING_MAX_DISTANCE);
        }
        return null;
    }
}
