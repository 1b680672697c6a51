/*
 * Keeps a repeating login check running in the background. Each start registers two broadcast
 * receivers, once each, and arms a one-shot wake-up alarm. When the alarm's PING broadcast
 * arrives, PingSender calls the login check API if there is an internet connection and arms the
 * next alarm. A SCHEDULE_PING broadcast only re-arms it. The receivers exist only while the
 * service does and are unregistered in onDestroy, and clients that bind get a LocalBinder that
 * hands back the service instance.
 */
package eu.quatavan.rest.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import eu.quatavan.mqtt.service.Logger;
import eu.quatavan.rest.model.auth.AuthApi;
import eu.quatavan.util.OtoConnection;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class HeartBeatService extends Service {

    /**
     * Holds the service only weakly, so a bound client does not keep it alive. getService returns
     * null once the service is collected. close drops the reference itself, after which getService
     * must not be called.
     */
    public class LocalBinder<S> extends Binder {
        private WeakReference<S> mService;

        public LocalBinder(S service) {
            mService = new WeakReference<S>(service);
        }

        public S getService() {
            return mService.get();
        }

        public void close() {
            mService = null;
        }
    }

    public static final String API_SCHEDULE_PING_ACTION = "eu.quatavan.api.SCHEDULE_PING";
    public static final String API_PING_ACTION = "eu.quatavan.api.PING";

    private PingSender mPingSender;
    private SchedulePingReceiver mSchedulePingReceiver;

    private static final Logger LOG = Logger.getLogger(HeartBeatService.class);

    private LocalBinder<HeartBeatService> mBinder;

    // Seconds between pings:
    private short mKeepAliveSeconds = 10 * 60; // 10 minutes

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance and returned by every onBind.
        mBinder = new LocalBinder<HeartBeatService>(this);
    }

    @Override
    public void onDestroy() {
        LOG.debug("onDestroy");
        if (mPingSender != null){
            unregisterReceiver(mPingSender);
        }
        if(mSchedulePingReceiver != null) {
            unregisterReceiver(mSchedulePingReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LOG.debug("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        LOG.debug("onStart: intent="+intent+", startId="+startId);
        doStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.debug("onStartCommand: intent="+intent+", flags="+flags+", startId="+startId);
        doStart(intent, startId);

        // Not sticky: if the process is killed, the service is not restarted, so pings stop until
        // startService is called again.
        return Service.START_NOT_STICKY;
    }

    private void doStart(Intent intent, int startId) {
        // The null checks let repeated start requests register each receiver only once, while
        // every start still re-arms the alarm below.
        if(mPingSender == null) {
            mPingSender = new PingSender();
            registerReceiver(mPingSender, new IntentFilter(API_PING_ACTION));
        }

        if(mSchedulePingReceiver == null) {
            mSchedulePingReceiver = new SchedulePingReceiver();
            registerReceiver(mSchedulePingReceiver, new IntentFilter(API_SCHEDULE_PING_ACTION));
        }

        // Pings are fired via a broadcast alarm after the keepAlive time.
        scheduleNextPing();
    }

    private void scheduleNextPing() {

        // Request code 0 with an explicit package yields a matching PendingIntent each time. With
        // AlarmManager.set, a new schedule therefore replaces the pending alarm instead of adding
        // a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(API_PING_ACTION).setPackage(getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Wall-clock wake up time based on the keepalive time.
        Calendar wakeUpTime = Calendar.getInstance();
        // mKeepAliveSeconds is 600, so the alarm is set ten minutes after this call.
        wakeUpTime.add(Calendar.SECOND, mKeepAliveSeconds);

        AlarmManager aMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP wakes the device at that wall-clock time. The alarm fires once, so the chain
        // continues only if something schedules again.
        aMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class PingSender extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Without an internet connection, neither the check nor the next alarm happens, so
            // pinging pauses until a start or a SCHEDULE_PING broadcast re-arms it.
            if(new OtoConnection(context).isInternetConnection()) {
                // A failed call, a null body and a not-logged-in answer all end in onError. Only a
                // logged-in answer counts as success, and both outcomes only log.
                AuthApi.checkLogin(new RestCallback<AuthApi.CheckLogin>() {
                    @Override
                    public void failure(RestError error, RetrofitError retrofitError) {
                        onError();
                    }

                    @Override
                    public void success(AuthApi.CheckLogin checkLogin, Response response) {
                        if (checkLogin != null && checkLogin.isLogged()) {
                            onSuccess();
                        } else {
                            onError();
                        }
                    }
                });
                // Rescheduled here, independent of what the callback later reports.
                scheduleNextPing();
            }
        }

        private void onSuccess() {
            LOG.debug("Ping: loginStatus=true");
        }

        private void onError() {
            LOG.debug("Ping: loginStatus=false or error");
        }
    }

    public class SchedulePingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.debug("SchedulePingReceiver: intent="+intent);
            // Lets a SCHEDULE_PING broadcast restart the alarm chain, for example after it paused
            // for lack of connectivity.
            scheduleNextPing();
        }
    }

    public static void startService(Context context) {
        LOG.debug("startService");
        Intent serviceIntent = new Intent(context, HeartBeatService.class);
        // Every call sends a start request, which runs doStart and re-arms the alarm even if the
        // service is already running.
        context.startService(serviceIntent);
    }

    public static void stopService(Context context) {
        LOG.debug("stopService");
        Intent serviceIntent = new Intent(context, HeartBeatService.class);
        // Stopping leads to onDestroy, which unregisters whichever receivers were registered.
        context.stopService(serviceIntent);
    }
}
