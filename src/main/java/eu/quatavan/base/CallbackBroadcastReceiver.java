/*
 * Routes local broadcasts to per-action callbacks. addAction fills a map of action to callback,
 * registerLocal builds an IntentFilter from the map's keys and registers with
 * LocalBroadcastManager, and onReceive looks up the callback by the intent's action. Actions must
 * be added before registerLocal, because actions added later are not in the filter.
 */
package eu.quatavan.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * A local broadcast receiver that hands each action to the callback added for it.
 */
class CallbackBroadcastReceiver extends BroadcastReceiver {

    private final Map<String, BaseAppCompatActivity.BroadcastReceiverCallback> mCallbacks = new HashMap<>();

    CallbackBroadcastReceiver addAction(String action, BaseAppCompatActivity.BroadcastReceiverCallback callback) {
        // A second callback for the same action replaces the first.
        mCallbacks.put(action, callback);
        return this;
    }

    /**
     * Listens for the actions added so far.
     */
    CallbackBroadcastReceiver registerLocal(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : mCallbacks.keySet()) {
            filter.addAction(action);
        }
        // Registering the same receiver again adds a second filter.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        return this;
    }

    void unregisterLocal(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BaseAppCompatActivity.BroadcastReceiverCallback callback = mCallbacks.get(intent.getAction());
        // Skips an action whose added callback was null.
        if (callback != null) {
            callback.onReceive(context, intent);
        }
    }
}
