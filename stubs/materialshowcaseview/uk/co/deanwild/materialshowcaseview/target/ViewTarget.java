/*
 * Stand-in for uk.co.deanwild.materialshowcaseview.target.ViewTarget (MaterialShowcaseView), which
 * no registry serves. Written from the project's callers, which use only this class: the place of a
 * view, in window coordinates, for a showcase drawn over the window.
 */
package uk.co.deanwild.materialshowcaseview.target;

import android.graphics.Rect;
import android.view.View;

public class ViewTarget {

    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    public Rect getBounds() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + mView.getWidth(), location[1] + mView.getHeight());
    }
}
