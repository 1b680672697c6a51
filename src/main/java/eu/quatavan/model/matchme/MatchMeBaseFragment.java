/*
 * Base for the steps of a multi-step flow. On attach each step casts its host activity to
 * MatchMeActivityListener, and once its view exists it reports itself to the host. Each step names
 * the fragment that follows it through next(). Steps read and write two route builders held by the
 * host, one for each direction.
 */
package eu.quatavan.model.matchme;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.rest.model.route.RouteApi;

public abstract class MatchMeBaseFragment extends BaseToolbarFragment {
    MatchMeActivityListener mParent;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            mParent = (MatchMeActivityListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCompleteListener");
        }
    }

    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is told only while this fragment is attached and the activity is not finishing,
        // so mParent is never called for a host that is going away.
        if (isAdded() && !getActivity().isFinishing()) {
            mParent.onViewCreated(this);
        }
    }

    public abstract MatchMeBaseFragment next();

    public interface MatchMeActivityListener {
        void gotoNextStep(final MatchMeBaseFragment fragment);
        RouteApi.Builder.AddRoute getBuilderThere();
        RouteApi.Builder.AddRoute getBuilderBack();
        void onViewCreated(final MatchMeBaseFragment fragment);
    }
}
