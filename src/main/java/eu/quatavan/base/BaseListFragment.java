package eu.quatavan.base;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.ListFragment;

import eu.quatavan.model.session.OtoSession;

/**
 * Base of the app's list fragments: hears the session's login, logout and flush while it exists,
 * and drives the host activity's progress bar.
 */
public class BaseListFragment extends ListFragment implements OtoSession.LoginCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeCallback in onDestroy, as in BaseActionBarActivity.
        OtoSession.getInstance().addCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OtoSession.getInstance().removeCallback(this);
    }

    @Override
    public void onLogin(OtoSession session) {
    }

    @Override
    public void onLogout(OtoSession session) {
    }

    @Override
    public void onFlush(OtoSession session) {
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
}
