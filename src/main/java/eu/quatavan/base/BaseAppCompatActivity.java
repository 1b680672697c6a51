/*
 * Root activity that wraps its context with ViewPump, listens for a local finish-all broadcast and
 * clears the notification that launched it. On every start it checks for Google Play services. The
 * receiver is registered in onCreate and unregistered in onDestroy, so sending
 * FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION finishes each instance created but not yet destroyed.
 */
package eu.quatavan.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

@SuppressWarnings("WeakerAccess")
public class BaseAppCompatActivity extends LocalizedActivity {

    private static final String TAG = BaseAppCompatActivity.class.getCanonicalName();

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "eu.quatavan.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
    CallbackBroadcastReceiver mReceiver;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered locally, so only broadcasts sent within the app's process can finish this
        // activity.
        mReceiver = new CallbackBroadcastReceiver()
                .addAction(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION, (context, intent) -> {
                    finish();
                })
                .registerLocal(this);

        // When launched from a notification, the intent carries that notification's id, and the
        // notification is cancelled so it leaves the status bar.
        if (getIntent() != null && getIntent().hasExtra(Base.KEY_NOTIFICATION_ID)) {

            int id = getIntent().getIntExtra(Base.KEY_NOTIFICATION_ID, 0);
            Log.d(TAG, "canceling notification id=" + id);
            // triggered by notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkPlayServicesAndShowDialogIfNeeded();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mReceiver.unregisterLocal(this);
    }

    //region BROADCAST RECEIVER
    interface BroadcastReceiverCallback {
        void onReceive(Context context, Intent intent);
    }
    //endregion

    boolean checkPlayServicesAndShowDialogIfNeeded() {

        // Returns false when Play services are unavailable. A resolvable error shows the platform
        // dialog; any other error finishes the activity. onStart ignores the return value.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}
