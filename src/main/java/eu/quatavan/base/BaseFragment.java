package eu.quatavan.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.IdRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import eu.quatavan.lib.SnackbarFactory;

import rx.Observable;

/**
 * Base of the app's fragments: the host activity's progress bar and action bar titles, snackbars,
 * a map fragment put into a container of the layout, and the Facebook session when
 * isFacebookEnabled().
 */
public class BaseFragment extends Fragment implements SnackbarFactory.ParentProvider {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UiLifecycleHelper mUiHelper;

    /**
     * Implemented by fragments that handle the Back key themselves; their activity asks them
     * first.
     */
    public interface OnBackPressedFragment {
        /**
         * @return true when the fragment consumed the key
         */
        boolean onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isFacebookEnabled() must keep its value for the fragment's lifetime, as in
        // BaseActionBarActivity.
        if (isFacebookEnabled()) {
            mUiHelper = new UiLifecycleHelper(getActivity(), this::onSessionStateChange);
            mUiHelper.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFacebookEnabled()) {
            mUiHelper.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isFacebookEnabled()) {
            mUiHelper.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isFacebookEnabled()) {
            mUiHelper.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isFacebookEnabled()) {
            mUiHelper.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isFacebookEnabled()) {
            mUiHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isFacebookEnabled()) {
            mUiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected boolean isFacebookEnabled() {
        return false;
    }

    /**
     * Called on every Facebook session change, only when isFacebookEnabled().
     */
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
    }

    /**
     * Counted show/hide of the host activity's progress bar; see BaseActionBarActivity. Does
     * nothing without such a host, e.g. once the fragment is detached.
     */
    public void setProgressBarVisibility(int visibility) {
        Activity activity = getActivity();
        if (activity instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) activity).setProgressBarVisibility(visibility);
        }
    }

    public void showProgressBar() {
        setProgressBarVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        setProgressBarVisibility(View.GONE);
    }

    /**
     * Sets the title of the host activity's action bar, if it has one.
     */
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void setSubtitle(CharSequence subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    private ActionBar getSupportActionBar() {
        Activity activity = getActivity();
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
    }

    public int dpToPx(float value) {
        return BaseActionBarActivity.dpToPx(value, getContext());
    }

    /**
     * A dimension resource in pixels.
     */
    public float resDpToPx(@DimenRes int resId) {
        return getResources().getDimension(resId);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Snackbars are shown from the fragment's view unless a subclass gives another parent.
     */
    @Override
    public View getSnackbarParent() {
        return getView();
    }

    protected SnackbarFactory getSnackbarFactory() {
        return SnackbarFactory.with(this);
    }

    /**
     * Emits once the host activity is in the given state (at once if it already is) and
     * completes.
     */
    protected Observable<ActivityTracker.State> wait(ActivityTracker.State state) {
        return ActivityTracker.getInstance().wait(getActivity(), state);
    }

    protected void attachMapAsync(@IdRes int containerId, Class<? extends SupportMapFragment> fragmentClass,
                                  Bundle args) {
        attachMapAsync(containerId, fragmentClass, args, 0);
    }

    /**
     * After delay ms (e.g. once a fragment transition has ended) puts a map fragment of the given
     * class and arguments into the container, or keeps the one restored there, then calls
     * onMapAttached and, when its map is ready, onMapInitialized. Nothing happens if the fragment
     * has been removed meanwhile.
     */
    protected void attachMapAsync(@IdRes int containerId, Class<? extends SupportMapFragment> fragmentClass,
                                  Bundle args, int delay) {
        mHandler.postDelayed(() -> {
            if (!isAdded()) {
                return;
            }

            FragmentManager fragmentManager = getChildFragmentManager();
            Fragment current = fragmentManager.findFragmentById(containerId);
            SupportMapFragment mapFragment;
            boolean recreated;
            if (fragmentClass.isInstance(current)) {
                mapFragment = (SupportMapFragment) current;
                recreated = false;
            } else {
                mapFragment = (SupportMapFragment) Fragment.instantiate(getContext(), fragmentClass.getName(), args);
                // The delay may end after the state was saved; the map is simply attached again
                // on return.
                fragmentManager.beginTransaction()
                        .replace(containerId, mapFragment)
                        .commitAllowingStateLoss();
                recreated = true;
            }

            onMapAttached(mapFragment, recreated);
            mapFragment.getMapAsync(map -> {
                if (isAdded()) {
                    onMapInitialized(mapFragment, map);
                }
            });
        }, delay);
    }

    /**
     * @param recreated true when a new map fragment was put into the container, false when the
     *                  one already there was kept
     */
    public void onMapAttached(SupportMapFragment fragment, boolean recreated) {
    }

    public void onMapInitialized(SupportMapFragment fragment, GoogleMap map) {
    }
}
