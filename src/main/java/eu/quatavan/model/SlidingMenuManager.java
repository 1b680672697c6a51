/*
 * Keeps one sliding-menu controller per activity in a static map keyed by the activity's hash
 * code. getManager creates these controllers on demand, after first dropping entries whose
 * activity is gone or being torn down. A caller runs attach first, then left and/or right to
 * install fragment panels; these methods and setMode all use the menu that attach creates. Adding
 * both sides switches the menu to two-sided mode. Menu-open events from the library are passed
 * through a CallbackManager to the listeners registered with addCallback.
 */
package eu.quatavan.model;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.slidingmenu.lib.SlidingMenu;

import eu.quatavan.R;
import eu.quatavan.model.session.CallbackManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SlidingMenuManager {
    /**
     * Keys are hash codes rather than activities, and each value holds its activity only weakly,
     * so the map itself keeps no activity alive.
     */
    private static Map<Integer, SlidingMenuManager> mInstances = new HashMap<>();
    private WeakReference<Activity> mActivityRef;
    private boolean mIsLeft;
    private boolean mIsRight;
    private SlidingMenu mMenu;

    private final SlidingMenu.OnOpenListener mOnMenuOpenListener = new SlidingMenu.OnOpenListener() {
        @Override
        public void onOpen() {
            // Forwards the library's open event with no parameters; the post override below
            // ignores them anyway.
            mOnOpenManager.postToListeners(null);
        }
    };

    private CallbackManager<SlidingMenu.OnOpenListener> mOnOpenManager = new CallbackManager<SlidingMenu.OnOpenListener>() {
        @Override
        public void post(SlidingMenu.OnOpenListener listener, Object[] params) {
            listener.onOpen();
        }
    };

    public SlidingMenuManager(Activity activity) {
        // Guards against a second manager for an activity already in the map; getManager checks
        // the map first, so this only fires on direct construction.
        if (mInstances.get(activity.hashCode()) != null)
            throw new IllegalStateException("Instance for this activity already created");
        mIsLeft = false;
        mIsRight = false;
        mActivityRef = new WeakReference<>(activity);
    }

    public static SlidingMenuManager getManager(Activity activity) {

        // Pruning before lookup keeps stale entries for finished activities from piling up in the
        // static map.
        removeDestroyed();
        if (mInstances.get(activity.hashCode()) == null) {
            mInstances.put(activity.hashCode(), new SlidingMenuManager(activity));
        }

        return mInstances.get(activity.hashCode());
    }

    private static void removeDestroyed() {
        Iterator<Map.Entry<Integer, SlidingMenuManager>> it = mInstances.entrySet().iterator();
        while (it.hasNext()) {
            Activity a = it.next().getValue().mActivityRef.get();
            // isDestroyed exists only from API 17, so older devices fall back to isFinishing,
            // which drops an entry as soon as the activity starts finishing.
            if (a == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    ? a.isDestroyed() : a.isFinishing())) {
                it.remove();
            }
        }
    }

    public SlidingMenuManager attach(int mode) {

        // Each call builds a fresh menu and replaces any earlier one in mMenu.
        mMenu = new SlidingMenu(mActivityRef.get());

        mMenu.setTouchModeAbove(mode);
        mMenu.setShadowWidthRes(R.dimen.shadow_width);
        mMenu.setShadowDrawable(R.drawable.shadow);
        mMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mMenu.setFadeDegree(0.35f);

        mMenu.attachToActivity(mActivityRef.get(), SlidingMenu.SLIDING_WINDOW);
        mMenu.setOnOpenListener(mOnMenuOpenListener);

        return this;
    }

    public SlidingMenuManager left(ListFragment fragment) {

        // setMode runs before mIsLeft is set, so it sees only whether the right side already
        // exists.
        setMode(SlidingMenu.LEFT);

        mMenu.setMenu(R.layout.menu__frame_left);
        ((FragmentActivity) mActivityRef.get()).getSupportFragmentManager()
                .beginTransaction().replace(R.id.menu__frame_left, fragment)
                .commit();

        mIsLeft = true;

        return this;
    }

    public SlidingMenuManager right(ListFragment fragment) {

        setMode(SlidingMenu.RIGHT);

        mMenu.setSecondaryMenu(R.layout.menu__frame_right);
        ((FragmentActivity) mActivityRef.get()).getSupportFragmentManager()
                .beginTransaction().replace(R.id.menu__frame_right, fragment)
                .commit();

        mIsRight = true;

        return this;
    }

    private void setMode(int mode) {
        // Example: right() first sets mIsRight; a later left() asks for LEFT, finds mIsRight true
        // and sets LEFT_RIGHT instead. Calling left() twice keeps LEFT.
        if (mIsRight && mode == SlidingMenu.LEFT || mIsLeft && mode == SlidingMenu.RIGHT) {
            mode = SlidingMenu.LEFT_RIGHT;
        }
        mMenu.setMode(mode);
    }

    public boolean isAttached() {
        return mMenu != null;
    }

    public boolean isLeft() {
        return mIsLeft;
    }

    public SlidingMenu getMenu() {
        return mMenu;
    }

    public ViewGroup getViewAboveRoot() {
        // Casts the menu's first child; this throws NullPointerException if attach has not run
        // yet.
        return (ViewGroup) getMenu().getChildAt(0);
    }

    public void onResume() {

    }

    public void addCallback(SlidingMenu.OnOpenListener listener) {
        mOnOpenManager.addCallback(listener);
    }

    public void removeCallback(SlidingMenu.OnOpenListener listener) {
        mOnOpenManager.removeCallback(listener);
    }
}
