/*
 * Tracks the device for one user until an expiry time through the Google Play services fused
 * location provider, then stops itself. Start intents supply the user id, the expiry and an
 * optional MQTT topic, and private shared preferences store them so that a sticky restart with a
 * null intent resumes with the same values. Once the API client connects, the last known fix and
 * later updates go through isBetterLocation, and each accepted fix is stored and reported to the
 * user manager and, when a topic is set, published over MQTT. A providers-changed receiver
 * requests updates again when location settings change, and an RTC alarm broadcasts the stop
 * action, which the stop receiver turns into stopSelf.
 */
package eu.quatavan.lib.gms;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import eu.quatavan.model.user.UserManager;
import eu.quatavan.mqtt.api.MqttPositionPush;
import eu.quatavan.mqtt.api.MqttRequestLocationPrivilege;
import eu.quatavan.mqtt.service.Logger;
import eu.quatavan.mqtt.service.MqttServiceDelegate;
import eu.quatavan.rest.gson.Gson;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.SystemUtils;

import java.util.Calendar;
import java.util.Date;

public class FusedLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = FusedLocationService.class.getName();

    /**
     * Default run length, 5 × 60 × 1000 = 300000 ms (five minutes), added to the current time when
     * no expiry was stored or passed in.
     */
    public static final int RUN_FOR_MILLS = 5 * 60 * 1000;

    /**
     * Name of the private preferences file; the three keys below serve both as intent extra names
     * and as preference keys, so a value passed in an intent is stored under the same name.
     */
    private static final String APP_ID = FusedLocationService.class.getCanonicalName() + ".FusedLocationService";
    /**
     * Broadcast action fired by the alarm set in scheduleStop and handled by StopReceiver.
     */
    public static final String STOP_ACTION = FusedLocationService.class.getCanonicalName() + ".STOP";
    public static final String USER_ID = FusedLocationService.class.getCanonicalName() + ".USER_ID";
    public static final String EXPIRE_TIME = FusedLocationService.class.getCanonicalName() + ".EXPIRE_TIME";
    public static final String PUBLISH_TOPIC = FusedLocationService.class.getCanonicalName() + ".PUBLISH_TOPIC";

    private GoogleApiClient mGoogleApiClient;
    /**
     * User whose position is reported; a value of zero or less makes onStart stop the service.
     */
    private int mIdUser;
    /**
     * Wall-clock time in milliseconds at which the stop alarm fires.
     */
    private long mExpireTime;
    private String mPublishTopic;

    /**
     * Most recent accepted fix, used as the baseline for isBetterLocation and republished when the
     * service is started again while already running.
     */
    private Location mLastLocation;

    private ProvidersChangedReceiver providersChangedReceiver;
    private StopReceiver stopReceiver;

    /**
     * 120000 ms window that decides whether a fix counts as significantly newer or older.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    @Override
    public void onCreate() {
        super.onCreate();

        // Restores the values saved by the last onStart, because a START_STICKY restart delivers a
        // null intent; the defaults are user 0 (which stops the service), now plus five minutes,
        // and no topic.
        SharedPreferences sharedPreferences = getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        mIdUser = sharedPreferences.getInt(USER_ID, 0);
        mExpireTime = sharedPreferences.getLong(EXPIRE_TIME, System.currentTimeMillis() + RUN_FOR_MILLS);
        mPublishTopic = sharedPreferences.getString(PUBLISH_TOPIC, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.v(TAG,"onDestroy");

        // Updates are removed only while the client is connected, but the client is disconnected
        // in every case.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        // The receivers exist only if a start with a positive user id registered them; a failure
        // here is logged so that the rest of onDestroy still completes.
        try {
            if (providersChangedReceiver != null) {
                unregisterReceiver(this.providersChangedReceiver);
                providersChangedReceiver = null;
            }

            if (stopReceiver != null) {
                unregisterReceiver(this.stopReceiver);
                stopReceiver = null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "unregister failed", ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG,"onStartCommand");
        // All start handling is delegated to onStart; START_STICKY asks the system to recreate the
        // service with a null intent after it is killed.
        onStart(intent, startId);

        return START_STICKY;
    }

    public void onStart(Intent intent, int startId) {

        Log.v(TAG, "onStart");

        // Only extras that are present overwrite the fields, and missing ones keep the restored or
        // earlier values. For example, a second start that carries only EXPIRE_TIME extends the
        // run and keeps the user and topic.
        if (intent != null) {
            if (intent.hasExtra(USER_ID)) {
                mIdUser = intent.getIntExtra(USER_ID, 0);
            }

            if (intent.hasExtra(EXPIRE_TIME)) {
                mExpireTime = intent.getLongExtra(EXPIRE_TIME, System.currentTimeMillis() + RUN_FOR_MILLS);
            }

            if (intent.hasExtra(PUBLISH_TOPIC)) {
                mPublishTopic = intent.getStringExtra(PUBLISH_TOPIC);
            }
        }

        // The merged values are persisted on every start so that onCreate can restore them after a
        // restart.
        SharedPreferences sharedPreferences = getSharedPreferences(APP_ID, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(USER_ID, mIdUser);
            editor.putLong(EXPIRE_TIME, mExpireTime);
            editor.putString(PUBLISH_TOPIC, mPublishTopic);
            editor.apply();
        }

        Log.d(TAG, "Starting: idUser=" + mIdUser + ", topic=" + mPublishTopic + ", expires=" + DateUtils.format(new Date(mExpireTime)));

        if (mIdUser > 0) {
            // The null checks keep each receiver registered once across repeated starts.
            if (providersChangedReceiver == null) {
                providersChangedReceiver = new ProvidersChangedReceiver();
                registerReceiver(providersChangedReceiver, new IntentFilter(
                        LocationManager.PROVIDERS_CHANGED_ACTION));
            }

            if (stopReceiver == null) {
                stopReceiver = new StopReceiver();
                // From API 33 the stop receiver is registered as not exported, so broadcasts from
                // other apps are not delivered to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(stopReceiver, new IntentFilter(STOP_ACTION), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(stopReceiver, new IntentFilter(STOP_ACTION));
                }
            }

            // Every start reschedules the stop, and the same request code and intent make the new
            // alarm replace the earlier one.
            scheduleStop(mExpireTime);

            // The first start builds and connects the client, and work continues in onConnected;
            // later starts only republish the last accepted fix.
            if (mGoogleApiClient == null) {
                buildGoogleApiClient();
                mGoogleApiClient.connect();
            } else {
                Log.d(TAG, "Already running.");
                // refresh last location status
                if (mLastLocation != null) {
                    publishLocation(mLastLocation);
                }
            }

            Log.d(TAG, "Started");
        } else {
            Log.v(TAG, "Empty user id - stopping");
            // stopSelf leads to onDestroy, which releases whatever was set up.
            stopSelf();
        }
    }

    /**
     * Builds a GoogleApiClient. Uses {@code #addApi} to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.v(TAG, "buildGoogleApiClient");

        // The service receives both connection callbacks, so every connect attempt ends in
        // onConnected or onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected: bundle=" + bundle);

        // Without location permission the service posts a notification asking for it and requests
        // no updates; ProvidersChangedReceiver can start them later once the check passes.
        if (!SystemUtils.canGetLocation(this)) {
            MqttRequestLocationPrivilege privileges = new MqttRequestLocationPrivilege(this);
            privileges.sendNotification(this);
        } else {
            // The cached fix goes through onLocationChanged so that it is filtered and published
            // like any update; it is null when the provider has none cached.
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                onLocationChanged(mLastLocation);
            }

            startLocationUpdates();
        }
    }

    /**
     * Returns null when neither the GPS nor the network provider is enabled, and otherwise asks
     * for a fix every 10 s and at most every 5 s. For example, with GPS only it uses high
     * accuracy, and with the network provider on it uses balanced power.
     */
    private LocationRequest buildLocationRequest() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // getting GPS status
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        Log.w(TAG, "buildLocationRequest: gpsProvider=" + isGPSEnabled + ", networkProvider=" + isNetworkEnabled);

        if (!isGPSEnabled && !isNetworkEnabled) {
            return null;
        } else {
            // Prefer balanced power accuracy when the network provider is available
            return new LocationRequest().setInterval(10000)
                    .setFastestInterval(5000)
                    .setPriority(isNetworkEnabled ? LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY : LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    protected void startLocationUpdates() {
        Log.v(TAG, "startLocationUpdates");

        // The final argument to {@code requestLocationUpdates()} is a LocationListener.
        if (SystemUtils.canGetLocation(FusedLocationService.this)) {
            LocationRequest locationRequest = buildLocationRequest();
            // no provider enabled yet; updates start once providers change
            if (locationRequest != null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
            }
        } else {
            // If permission was revoked in the meantime, the whole service stops rather than
            // waiting.
            Log.d(TAG, "No required permission. Stopping!");
            stopSelf();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended: i=" + i);
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged: " + location);

        // Rejected fixes are dropped, so neither the baseline nor the server sees them.
        if (isBetterLocation(location)) {
            mLastLocation = location;
            publishLocation(location);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed: i=" + connectionResult);
    }

    /**
     * Checks in order: the first fix always wins, identical coordinates lose, more than two
     * minutes newer wins and more than two minutes older loses; after that, a more accurate fix
     * wins, a newer and not less accurate one wins, and a newer one from the same provider wins
     * unless it is over 200 m worse. Example: old fix at 0 ms with 10 m and new fix at 60000 ms
     * with 50 m from the same provider gives a delta of 40, newer, so it is accepted.
     */
    protected boolean isBetterLocation(Location location) {
        if (null == mLastLocation) {
            return true;
        }

        // Don't continue if the location doesn't change
        boolean hasSameLatitude = mLastLocation.getLatitude() == location.getLatitude();
        boolean hasSameLongitude = mLastLocation.getLongitude() == location.getLongitude();
        if (hasSameLatitude && hasSameLongitude) {
            return false;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - mLastLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - mLastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), mLastLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    private void publishLocation(Location location) {
        Log.i(TAG, "publishLocation: location=" + location.toString());

        // The position always goes to UserManager, while the MQTT publish happens only for a
        // non-empty topic.
        UserManager userManager = UserManager.getInstance();
        userManager.positionUpdate(mIdUser, LatLngUtils.fromLocation(location), location.getBearing());

        Log.i(TAG, "Location sent to server");

        if (!TextUtils.isEmpty(mPublishTopic)) {

            // The push carries the user, the fix and a half-hour interval; its JSON is sent as
            // bytes in the platform default charset.
            MqttPositionPush push = new MqttPositionPush(mIdUser, location, AlarmManager.INTERVAL_HALF_HOUR);
            String payload = Gson.getInstance().toJson(push);

            MqttServiceDelegate.publish(this, mPublishTopic, payload.getBytes());

            Log.i(TAG, "Message sent over mqtt: topic=" + mPublishTopic + ", payload=" + payload);
        }
    }

    private void scheduleStop(long triggerAtMillis) {
        // setPackage keeps the stop broadcast inside this app.
        Intent stopIntent = new Intent(STOP_ACTION);
        stopIntent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
            0, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(triggerAtMillis);
        Log.d(TAG, "stopping at @ " + DateUtils.Format.SQL_DATETIME.format(cal.getTime()));
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time, matching mExpireTime, and wakes the device; set is
        // inexact from API 19, so the stop may arrive somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    /**
     * Re-requests updates after location settings change, which covers a start where
     * buildLocationRequest returned null because no provider was on.
     */
    private class ProvidersChangedReceiver extends BroadcastReceiver {
        private final Logger LOG = Logger.getLogger(ProvidersChangedReceiver.class);

        @Override
        @SuppressLint("InvalidWakeLockTag")
        public void onReceive(Context context, Intent intent) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU awake for this handler, and finally releases it
            // even if startLocationUpdates throws.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eu.quatavan:ProvidersChangedReceiver");
            wakeLock.acquire();

            try {
                LOG.debug("providers changed");
                if (SystemUtils.canGetLocation(context) && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    startLocationUpdates();
                }
            } finally {
                wakeLock.release();
            }
        }
    }

    /**
     * Turns the alarm's stop broadcast into stopSelf, so the expiry ends the service through
     * onDestroy.
     */
    private class StopReceiver extends BroadcastReceiver {
        private final Logger LOG = Logger.getLogger(StopReceiver.class);
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.debug("Stop received. Stopping!");
            stopSelf();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved: intent=" + rootIntent);

        // When the app's task is removed, the service schedules its own restart 1 s later with no
        // extras, so onCreate's stored values apply. ELAPSED_REALTIME does not wake the device,
        // request code 1 keeps this separate from the stop alarm's code 0, and FLAG_ONE_SHOT lets
        // the intent fire once.
        Intent restartServiceIntent = new Intent(getApplicationContext(),
            this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,
            restartServiceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + 1000,
            restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }
}
