/*
 * Records the latest lifecycle state of each activity and notifies listeners that wait for a given
 * activity to reach a given state. init creates the single instance and registers it for the
 * application's activity callbacks. Each callback goes through setState, which stores the state
 * under the activity's hash code and fires the listeners registered for that hash and state.
 * Listeners are either one-shot (wait) or persistent (add), and every notification is posted to
 * the main-thread handler instead of running inline.
 */
package eu.quatavan.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rx.Observable;

public class ActivityTracker
  implements Application.ActivityLifecycleCallbacks {
  static ActivityTracker mInstance;
  private Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Keyed by activity hash code; entries are overwritten and never removed, so a destroyed
   * activity stays recorded as DESTROYED.
   */
  private SparseArray<State> mStatus = new SparseArray<>();
  /**
   * The outer key comes from makeIdentifier; the inner map pairs each listener with its one-shot
   * flag.
   */
  private Map<String, Map<Listener, Boolean>> mListeners = new HashMap<>();


  public static ActivityTracker getInstance() {
    if (mInstance == null) {
      // init must have run first, normally at application start.
      throw new IllegalStateException("ActivityTracker not yet initialized!");
    }
    return mInstance;
  }

  static void init(Application application) {
    mInstance = new ActivityTracker();
    application.registerActivityLifecycleCallbacks(mInstance);
  }

  ActivityTracker() {
  }

  public State getState(Activity activity) {
    return mStatus.get(activity.hashCode());
  }

  public boolean isVisible(Activity activity) {
    // Returns false for an activity that has no recorded state yet.
    return mStatus.indexOfKey(activity.hashCode()) >= 0 && mStatus.get(activity.hashCode())
      == State.RESUMED;
  }

  public void wait(Activity activity, State state, Listener listener) {
    addListenerInternal(activity, state, listener, true);
  }

  public void add(Activity activity, State state, Listener listener) {
    addListenerInternal(activity, state, listener, false);
  }

  public void remove(Activity activity, State state, Listener listener) {
    String key = makeIdentifier(activity, state);

    // Removing a listener that was never registered is a silent no-op.
    if (!mListeners.containsKey(key)
        || !mListeners.get(key).containsKey(listener)) {
      return;
    }

    mListeners.get(key).remove(listener);
  }

  public Observable<State> wait(Activity activity, State state) {
    // Registers a fresh one-shot listener for each subscription, then emits the state once and
    // completes.
    return Observable.create(sub -> {
      addListenerInternal(activity, state, () -> {
        // Unsubscribing does not remove the registered listener, so it is checked at firing time
        // instead.
        if (sub.isUnsubscribed()) {
          return;
        }
        sub.onNext(state);
        sub.onCompleted();
      }, true);
    });
  }

  // A one-shot listener fires at once if the activity is already in the state;
  // a persistent one fires now and is also kept for later transitions.
  private void addListenerInternal(Activity activity, State state, Listener listener, boolean once) {
    State currentState = getState(activity);
    if (currentState != null
        && currentState == state) {
      // The callback is posted rather than called directly, so it runs after the current call
      // returns, even on the main thread.
      mHandler.post(listener::onState);
      if (once) {
        return;
      }
    }
    final String key = makeIdentifier(activity, state);

    if (!mListeners.containsKey(key)) {
      mListeners.put(key, new HashMap<>());
    }
    // A duplicate listener keeps its first flag: calling add after wait for the same listener
    // leaves it one-shot.
    if (!mListeners.get(key).containsKey(listener)) {
      mListeners.get(key).put(listener, once);
    }
  }

  private String makeIdentifier(Activity activity, State state) {
    // An activity with hash 12345 in state RESUMED gives the key "12345_RESUMED".
    return String.valueOf(activity.hashCode()) + "_" + state.name();
  }

  private void setState(Activity activity, State state) {
    mStatus.put(activity.hashCode(), state);

    notifyListeners(activity, state);
  }

  private void notifyListeners(Activity activity, State state) {
    String key = makeIdentifier(activity, state);
    if (!mListeners.containsKey(key)) {
      return;
    }
    Iterator<Map.Entry<Listener, Boolean>> it = mListeners.get(key).entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<Listener, Boolean> entry = it.next();
      mHandler.post(() -> entry.getKey().onState());
      if (entry.getValue()) {
        // One-shot entries are removed through the iterator, which avoids
        // ConcurrentModificationException while the map is being walked.
        it.remove();
      }
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    setState(activity, State.CREATED);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    setState(activity, State.STARTED);
  }

  @Override
  public void onActivityResumed(Activity activity) {
    setState(activity, State.RESUMED);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    setState(activity, State.PAUSED);
  }

  @Override
  public void onActivityStopped(Activity activity) {
    setState(activity, State.STOPPED);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    setState(activity, State.DESTROYED);
  }


  public enum State {
    CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED
  }

  public interface Listener {
    void onState();
  }
}
