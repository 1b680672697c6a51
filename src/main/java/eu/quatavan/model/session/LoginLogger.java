/*
 * Writes each session status change to the debug log, giving the state's name and the exception
 * that came with it, which may be null; nothing else is done.
 */
package eu.quatavan.model.session;

import android.util.Log;

public class LoginLogger implements OtoSession.StatusCallback {

    private static final String TAG = LoginLogger.class.getSimpleName();

    @Override
    public void onStatusChange(OtoSession session, OtoSessionState state, OtoSessionException exception) {
        Log.d(TAG, "onStatusChange: state=" + state.name() + ", exception=" + exception);
    }
}
