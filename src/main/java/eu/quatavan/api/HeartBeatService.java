/*
 * Background service that keeps a login session checked. Once started, it registers two receivers
 * and sets an alarm that fires a ping broadcast ten minutes later. Each ping, when an internet
 * connection is present, runs a check-login request and sets the next alarm, forming a chain; a
 * schedule broadcast restarts the chain at any time. The receivers live as long as the service and
 * are unregistered in onDestroy, and bound clients reach the service through a binder that holds
 * it weakly.
 */
package eu.quatavan.api;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.google.api.client.util.Key;

import eu.quatavan.model.account.AuthUrl;
import eu.quatavan.mqtt.service.Logger;
import eu.quatavan.util.OtoConnection;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class HeartBeatService extends Service {
	public static final String API_SCHEDULE_PING_ACTION = "eu.quatavan.api.SCHEDULE_PING";
	public static final String API_PING_ACTION = "eu.quatavan.api.PING";
	
	private static final Logger LOG = Logger.getLogger(HeartBeatService.class);
	
	private LocalBinder<HeartBeatService> mBinder;
	private SchedulePingReceiver mSchedulePingReceiver;
	private PingSender mPingSender;
	/**
	 * Ping interval in seconds: 10 * 60 = 600, which fits in a short.
	 */
	private short mKeepAliveSeconds = 10 * 60;
	
	@Override 
	public void onCreate() {
		super.onCreate();
		mBinder = new LocalBinder<HeartBeatService>(this);
	}
	
	@Override 
	public void onDestroy() {
		LOG.debug("onDestroy");
		
		// Unregister receiver
		if (mPingSender != null) { 
			// The null checks matter because unregisterReceiver throws for a receiver that was
			// never registered, as when the service is destroyed before any start.
			unregisterReceiver(mPingSender);
		}
		if (mSchedulePingReceiver != null) { 
			unregisterReceiver(mSchedulePingReceiver);
		}
		super.onDestroy();
	}
	
	@TargetApi(14)
	@Override 
	public void onTaskRemoved(Intent rootIntent) {
		LOG.debug("onTaskRemoved");
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
    public void onStart(Intent intent, int startId) {
        LOG.debug("onStart: intent=" + intent + ", startId=" + startId);
        doStart(intent, startId);
    }
	
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId){
	    LOG.debug("onStartCommand: intent=" + intent + ", flags=" + flags + ", startId=" + startId);
		doStart(intent,startId);
	    // Not sticky: if the process is killed, the service is not recreated until it is started
	    // again.
	    return START_NOT_STICKY;
	}
	
	private void doStart(Intent intent, int startId) { 

		// Receivers are created and registered only on the first start, so repeated start requests
		// do not register duplicates; every start still reschedules the ping.
		if (mPingSender == null) { 
			mPingSender = new PingSender();
			registerReceiver(mPingSender, new IntentFilter(API_PING_ACTION));
		}
		if (mSchedulePingReceiver == null) { 
			mSchedulePingReceiver = new SchedulePingReceiver();
			registerReceiver(mSchedulePingReceiver, new IntentFilter(API_SCHEDULE_PING_ACTION));
		}
		scheduleNextPing();
	}
	
	private void scheduleNextPing() {
		// Schedule a ping to keep our connection alive
		final Intent pingIntent = new Intent(API_PING_ACTION).setPackage(getPackageName());
		// The same request code and intent yield the same PendingIntent each time, so AlarmManager
		// replaces the pending alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, pingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		final Calendar wakeUpTime = Calendar.getInstance();
		wakeUpTime.add(Calendar.SECOND, mKeepAliveSeconds);
		
		final AlarmManager aMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at wall-clock time; for example, 12:00:00 plus 600 s gives
		// 12:10:00.
		aMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public static void startService(Context context) { 
		LOG.debug("startService");
		final Intent svc = new Intent(context, HeartBeatService.class);
		context.startService(svc);
	}
	
	public static void stopService(Context context) { 
		LOG.debug("stopService");
		final Intent svc = new Intent(context, HeartBeatService.class);
		context.stopService(svc);
	}
	
	public class PingSender extends BroadcastReceiver {
		
		OtoApiTask.OnApiResponseExListener<CheckLogin> mResponseListener = new OtoApiTask.OnApiResponseExListener<CheckLogin>() {
			
			@Override
			public void onApiResponse(CheckLogin result, OtoApiException exception) { 
				if(result != null && result.isLogged()) {
					LOG.debug("Ping: loginStatus=true");
				} else {
					LOG.debug("Ping: loginStatus=false or error");
				}
			}
		};

		@Override
		public void onReceive(Context context, Intent intent) {
			final OtoConnection conn = new OtoConnection(context);
			// Without a connection, no request runs and no new alarm is set, so the chain stops
			// until a schedule broadcast or a fresh start.
			if(conn.isInternetConnection()) {
				final AuthUrl url = AuthUrl.forCheckLogin();
				OtoApiTask.factory(CheckLogin.class, mResponseListener).execute(new OtoApiUrl[]{url});
				scheduleNextPing();
			}
		}
    }
	
	public class SchedulePingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.debug("SchedulePingReceiver: intent=" + intent);
			scheduleNextPing();
		}
	}
	
	public class LocalBinder<S> extends Binder {
        /**
         * Held weakly so the binder does not keep the service reachable; getService returns null
         * once the service is collected.
         */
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
	
	public static class CheckLogin extends BaseApiResponse {
		private static final long serialVersionUID = -2693992959431233482L;
		
		@Key
		public String loginStatus;
		
		public boolean isLogged() {
			// Online in any letter case counts, but only when the status block also reports
			// success.
			return isSuccess() && loginStatus.equalsIgnoreCase("online");
		}
	}
}
