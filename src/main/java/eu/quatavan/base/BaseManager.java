package eu.quatavan.base;

import eu.quatavan.model.session.OtoSession;

/**
 * A manager of the user's data that follows the session: it is told of each login, logout and
 * flush.
 */
public abstract class BaseManager implements OtoSession.LoginCallback {

    protected BaseManager() {
        OtoSession.getInstance().addCallback(this);
    }

    @Override
    public void onFlush(OtoSession session) {
    }
}
