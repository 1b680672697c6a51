/*
 * Base for the steps of a route-adding flow. On attach it takes the hosting activity as its
 * listener and throws ClassCastException if the activity does not implement it. It reports each
 * created view to that activity only while attached and not finishing, and requires each step to
 * supply the step that follows.
 */
package eu.quatavan.model.routeadd3;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import eu.quatavan.base.BaseFragment;
import eu.quatavan.rest.model.route.RouteApi;

public abstract class RouteAdd3BaseFragment extends BaseFragment {

    public interface RouteAdd3ActivityListener {
        // view is ready to display from here
        void onViewCreated(View view);
        void gotoNextStep(RouteAdd3BaseFragment fragment);
        RouteApi.Builder.AddRoute getBuilderThere();
        RouteApi.Builder.AddRoute getBuilderBack();
    }
    RouteAdd3ActivityListener mParent;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mParent = (RouteAdd3ActivityListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnCompleteListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isAdded() && !getActivity().isFinishing()) {
            mParent.onViewCreated(view);
        }
    }

    public abstract RouteAdd3BaseFragment next();
}
