/*
 * Keeps a list of listeners of type T and sends one argument array to all of them, with the
 * subclass's post method deciding how each listener is called. addCallback and removeCallback
 * change the list, and postToListeners wraps the loop over it in a Runnable. That Runnable goes to
 * OtoSession.runWithHandler together with a Handler bound to the main looper.
 */
package eu.quatavan.model.session;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CallbackManager<T> {
    private final List<T> mCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public CallbackManager() {
    }

    public abstract void post(T callback, Object[] args);

    /**
     * Null and already registered callbacks are ignored, so each listener is notified at most once
     * per post.
     */
    public final void addCallback(T callback) {
        synchronized (mCallbacks) {
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public final void removeCallback(T callback) {
        // The callback must not be null here, since the log line calls getClass on it.
        Log.d(OtoSession.TAG, "removeCallback: " + callback.getClass().getSimpleName() + "=" + callback);
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    public final void postToListeners(final Object[] args) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The loop holds the list lock, so add and remove calls made from other threads
                // wait until every listener has been posted.
                synchronized (mCallbacks) {
                    for (T callback : mCallbacks) {
                        post(callback, args);
                    }
                }
            }
        };
        OtoSession.runWithHandler(mHandler, runnable);
    }
}
