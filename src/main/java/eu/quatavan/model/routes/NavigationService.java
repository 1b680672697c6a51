/*
 * Runs a foreground service that records one trip between two named places: once the SDK session
 * is logged in, it builds a route, asks for directions, hands the result to the SDK session as the
 * active route and then listens for location fixes. Each fix adds to a running distance and is
 * compared with the route polyline. Arriving within a finish threshold stops the service, while
 * drifting off the track requests new directions from the current point. Clients talk to it
 * through Messengers: they register a reply Messenger, receive events (start, stop, location,
 * one-second timer ticks, destroy) and can ask for trip info or stop the trip or the whole
 * service. The route, location manager, status, trip timer and a one-check-at-a-time flag are
 * shared by the main thread, the timer thread and the listeners; a trip starts from onStartCommand
 * when the session is already logged in, otherwise later from onSdkStatusChange using the saved
 * start intent.
 */
package eu.quatavan.model.routes;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import eu.quatavan.HomeActivity;
import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.IocApplication;
import eu.quatavan.maps.OtoRoute;
import eu.quatavan.model.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.mqtt.service.Logger;
import eu.quatavan.sdk.Sdk;
import eu.quatavan.sdk.SdkException;
import eu.quatavan.sdk.SdkUiLifecycleHelper;
import eu.quatavan.sdk.model.SdkLonLat;
import eu.quatavan.sdk.model.SdkPendingRequest;
import eu.quatavan.sdk.model.SdkPolyline;
import eu.quatavan.sdk.model.SdkRoute;
import eu.quatavan.sdk.model.SdkSession;
import eu.quatavan.sdk.model.SdkSessionState;
import eu.quatavan.sdk.model.SdkUser;
import eu.quatavan.sdk.util.MockLocationProvider;
import eu.quatavan.util.Validate;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.OtoLocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Passed as both arguments to the SDK lifecycle helper, so SDK session changes arrive in
 * onSdkStatusChange, which drives the deferred trip start.
 */
public class NavigationService extends Service implements SdkSession.SdkCallback
{
	private static final String TAG = NavigationService.class.getCanonicalName();
	private static final Logger LOG = Logger.getLogger(NavigationService.class);

	/**
	 * Keys prefixed with the class name; they serve both as start Intent extras and as Bundle keys
	 * in messages sent to clients.
	 */
	public static final String		TRIP_FROM = NavigationService.class.getCanonicalName() + ".FROM";
	public static final String		TRIP_TO = NavigationService.class.getCanonicalName() + ".TO";
	public static final String		TRIP_FROM_PT = NavigationService.class.getCanonicalName() + ".FROM_PT";
	public static final String		TRIP_TO_PT = NavigationService.class.getCanonicalName() + ".TO_PT";
	public static final String		TRIP_DURATION = NavigationService.class.getCanonicalName() + ".TRIP_TIME";
	public static final String		TRIP_DISTANCE = NavigationService.class.getCanonicalName() + ".TRIP_DISTANCE";
	public static final String		SERVICE_STATUS = NavigationService.class.getCanonicalName() + ".SERVICE_STATUS";

	/**
	 * One fixed id for every startForeground call, so each speed update replaces the same
	 * notification instead of adding a new one.
	 */
	private static final int 		ONGOING_NOTIFICATION_ID = Base.getClass16BitHashCode(NavigationService.class);

	/**
	 * Codes 1 to 5 are requests handled by IncomingHandler; MSG_GET_TRIP_INFO is also reused as
	 * the code of its reply. Codes from 10 up name events broadcast to clients.
	 */
	public static final int			MSG_REGISTER_CLIENT = 1;
	public static final int 		MSG_UNREGISTER_CLIENT = 2;
	public static final int 		MSG_GET_TRIP_INFO = 3;
	public static final int 		MSG_STOP_TRIP = 4;
	public static final int 		MSG_STOP_SERVICE = 5;
	public static final int 		MSG_ON_LOCATION_DISABLED = 10;
	public static final int 		MSG_ON_START_TRIP = 11;
	public static final int 		MSG_ON_STOP_TRIP = 12;
	public static final int 		MSG_ON_LOCATION_CHANGE = 13;
	public static final int 		MSG_ON_TRIP_TIMER = 14;
	public static final int 		MSG_ON_DESTROY = 15;

	/**
	 * No minimum time between updates, so fixes are limited only by the 5 m movement threshold.
	 */
	private static final int		MIN_TIME_MILLIS = 0;
	private static final int		MIN_DISTANCE_METERS = 5;
	/**
	 * Delay and period in milliseconds handed to the mock provider when it starts replaying the
	 * route.
	 */
	private static final int		MOCK_START_DELAY = 5000;
	private static final int 		MOCK_START_PERIOD = 500;
	/**
	 * A fix counts as off track when its distance to the nearest polyline point exceeds this
	 * fraction of the polyline's max point distance; with a 200 m max that tolerance is 100 m.
	 */
	private static final float 		OFF_TRACK_DISTANCE_FACTOR = 0.5f;
	/**
	 * A fix closer than this to the last polyline point ends the trip.
	 */
	private static final int 		FINISH_THRESHOLD_METERS = 300;

	/**
	 * While true, startTrip creates a mock GPS provider and onDirectionsResult replays the active
	 * route's path through it.
	 */
	private static boolean			mMockEnabled = true;

	/**
	 * Reported to clients in trip info; set to TRACKING when a trip starts and back to IDLE when
	 * it stops.
	 */
	public enum Status {
		IDLE,
		WAITING,
		TRACKING
	}

	/**
	 * Non-null exactly while a trip is active: startTrip ignores new starts while set, and trip
	 * info only carries data while set.
	 */
	private OtoRoute				mRoute;

	/**
	 * Reply Messengers of registered clients; the timer thread also posts events, so every access
	 * locks on the list itself.
	 */
	private ArrayList<Messenger> 	mClients = new ArrayList<Messenger>();

	final Messenger 				mMessenger = new Messenger(new IncomingHandler());
	private PowerConnectionReceiver	mPowerReceiver;
	private SdkUiLifecycleHelper 	mSdkUiHelper;
	/**
	 * Set while onLocationChanged evaluates a fix, so a fix arriving mid-check only updates
	 * distance and returns.
	 */
	private AtomicBoolean 			mPendingCheck = new AtomicBoolean(false);

	/**
	 * Null when no trip runs; onDirectionsResult uses that to discard directions that arrive after
	 * the trip stopped.
	 */
	private LocationManager			mManager;
	/**
	 * Previous fix, the starting point for the next distance increment.
	 */
	private SdkLonLat 				mLastKnowLocation;
	/**
	 * Sum of distances between successive fixes, logged as meters.
	 */
	private double 					mTotalDistance;
	private MockLocationProvider 	mMockLocationProvider;
	/**
	 * Start intent kept while the SDK is not logged in, replayed by onSdkStatusChange once the
	 * user is registered.
	 */
	private Intent					mStartIntent;
	/**
	 * Wall-clock milliseconds at trip start; basis for both timer ticks and the trip info
	 * duration.
	 */
	private long					mTripStartTime;
	private Timer					mTripTimer;
	private Status					mStatus;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mStatus = Status.IDLE;
		mSdkUiHelper = new SdkUiLifecycleHelper(this, this);
		mSdkUiHelper.onCreate(null);

		// The SDK is initialised after the lifecycle helper exists, so session callbacks have a
		// receiver.
		initSDK();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LOG.debug("onDestroy: stoping service");
		// Releases location updates and the power receiver first, then the timer and mock
		// provider, then runs the helper through pause and stop before destroy, mirroring the
		// onResume in doStart.
		stopTracking();
		if (mTripTimer != null) {
			mTripTimer.cancel();
			mTripTimer = null;
		}
		if (mMockLocationProvider != null) {
			mMockLocationProvider.shutdown();
			mMockLocationProvider = null;
		}
		mSdkUiHelper.onPause();
		mSdkUiHelper.onStop();
		mSdkUiHelper.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// 'Two way' communication
		return mMessenger.getBinder();
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		LOG.debug("onStartCommand: intent=" + intent + ", flags=" + flags + ", startId=" + startId);
		doStart(intent, startId);
		// With START_NOT_STICKY the system does not restart the service after killing it unless
		// start intents are still pending, so startTrip is not re-entered with a null intent.
		return START_NOT_STICKY;
	}

	private void doStart(Intent intent, int startId)
	{
		// Resumed on each start command.
		mSdkUiHelper.onResume();

		SdkSession sdkSession = SdkSession.getActiveSession();
		// Without a logged-in session the intent is only stored; a later start command overwrites
		// it, so only the newest one is used.
		if (sdkSession != null && sdkSession.isLogged()) {
			startTrip(intent);
		} else {
			mStartIntent = intent;
		}
	}

	private void startTrip(Intent intent)
	{
		// Created once per trip and shut down in stopTrip or onDestroy.
		if (mMockLocationProvider == null && mMockEnabled) {
			mMockLocationProvider = new MockLocationProvider(LocationManager.GPS_PROVIDER, this);
		}
		// The provider check runs only when the manager is fetched, i.e. once per trip; with
		// neither GPS nor network enabled the service stops before any route is built.
		if (mManager == null) {
			mManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Check that GPS or network location is enabled
			boolean isLocProvEnabled = mManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
					mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (!isLocProvEnabled) {
				LOG.warn("Location provider is not enabled - stoping");
				stopService();
				return;
			}
		}

		// A start command during an active trip leaves the running route untouched.
		if (mRoute == null) {
			Validate.notNull(intent, "intent");
			String from = intent.getStringExtra(TRIP_FROM);
			LatLng fromPt = intent.getParcelableExtra(TRIP_FROM_PT);
			String to = intent.getStringExtra(TRIP_TO);
			LatLng toPt = intent.getParcelableExtra(TRIP_TO_PT);
			// All four extras are checked before any trip state is changed.
			Validate.notNullOrEmpty(from, TRIP_FROM);
			Validate.notNullOrEmpty(to, TRIP_TO);
			Validate.notNull(fromPt, TRIP_FROM_PT);
			Validate.notNull(toPt, TRIP_TO_PT);

			mTotalDistance = 0;
			mLastKnowLocation = null;
			// Shows the waiting text and moves the service to the foreground before directions
			// arrive.
			setNotification(0);

			mStatus = Status.TRACKING;
			mRoute = new OtoRoute();
			mRoute.setPlaceA(fromPt, from);
			mRoute.setPlaceB(toPt, to);
			// Directions arrive asynchronously; location tracking only starts in
			// onDirectionsResult.
			mRoute.getDirections(mOnDirectionsListener);

			// Clients get the place names under the same keys used for the start extras.
			Message msg = Message.obtain(null, MSG_ON_START_TRIP, 0, 0);
			Bundle b = new Bundle();
			b.putString(TRIP_FROM, from);
			b.putString(TRIP_TO, to);
			msg.setData(b);
			postMessage(msg);

			// Start tracking time
			mTripStartTime = System.currentTimeMillis();
			// Non-daemon timer ticking every 1000 ms from zero delay; it posts from its own
			// thread.
			mTripTimer = new Timer(false);
			mTripTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run()
				{
					// Integer division truncates, so 65,400 ms after start gives a tick of 65
					// seconds.
					int secFromStart = (int)((System.currentTimeMillis() - mTripStartTime) / 1000);
					postMessage(Message.obtain(null, MSG_ON_TRIP_TIMER, secFromStart, 0));
				}
			}, 0, 1000);
		}
	}

	private void stopTrip()
	{
		// Elapsed time is used only for the log line.
		int millsFromStart = (int)(System.currentTimeMillis() - mTripStartTime);
		LOG.debug(String.format("stopTrip: totalDistance=%.2fm, totalTime:%s",
				mTotalDistance, DateUtils.formatDuration(millsFromStart)));
		stopTracking();
		mTripStartTime = 0;
		if (mTripTimer != null) {
			mTripTimer.cancel();
			mTripTimer = null;
		}
		// Clearing the manager makes late directions results get dropped and forces the next trip
		// to re-check providers.
		mManager = null;
		// With the route cleared the next start command creates a new trip.
		mRoute = null;

		mStatus = Status.IDLE;
		postMessage(Message.obtain(null, MSG_ON_STOP_TRIP));
		// The mock provider is shut down only after clients have been told the trip stopped.
		if (mMockLocationProvider != null) {
			mMockLocationProvider.shutdown();
			mMockLocationProvider = null;
		}
	}

	private void stopService()
	{
		Log.d(TAG, "stopService: received stop signal, exiting...");
		// Clients receive MSG_ON_STOP_TRIP before MSG_ON_DESTROY, then the service stops itself.
		stopTrip();
		postMessage(Message.obtain(null, MSG_ON_DESTROY));
		stopSelf();
	}

	private void startTracking(Intent batteryStatus)
	{
		// With no intent given, registering a null receiver returns the current sticky battery
		// broadcast.
		if (batteryStatus == null) {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			batteryStatus = registerReceiver(null, ifilter);
		}

		// Removing first means a provider switch never leaves both providers feeding the listener.
		mManager.removeUpdates(mLocationListener);

		// A missing status (-1) counts as not charging, which selects the network provider.
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;
		if (isCharging && mManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Ładowanie na prąd. Uruchamiamy GPS
			mManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, mLocationListener);
		} else {
			// Praca na baterii. Uruchamiamy siec
			mManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, mLocationListener);
		}

		// Registered once per trip; every battery broadcast, including the sticky one delivered on
		// registration, reruns this method and may switch providers.
		if (mPowerReceiver == null) {
			mPowerReceiver = new PowerConnectionReceiver();
			registerReceiver(mPowerReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	private void stopTracking()
	{
		// Each part is released only if set up, so calls from both stopTrip and onDestroy are
		// harmless.
		if (mManager != null) {
			mManager.removeUpdates(mLocationListener);
		}
		if (mPowerReceiver != null) {
			unregisterReceiver(mPowerReceiver);
			mPowerReceiver = null;
		}
	}

	private void setNotification(float speed)
	{
		String title = "Zapis przejazdu";
		String text = "Oczekiwanie na ruch...";
		// Speed arrives in m/s and is shown in km/h, so 10 m/s reads as 36 km/h; zero or negative
		// keeps the waiting text.
		if (speed > 0) {
			text = String.format(Locale.getDefault(), "Prędkość: %.0f km/h",
					OtoLocale.convertSpeed(speed, OtoLocale.SpeedUnit.MPS, OtoLocale.SpeedUnit.KPH));
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel")
				.setSmallIcon(R.drawable.ic_oto_launcher)
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setWhen(0);

		Intent notificationIntent = new Intent(this, HomeActivity.class);
		// Tapping the notification opens HomeActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);

		startForeground(ONGOING_NOTIFICATION_ID, builder.build());
	}

	///////////////////////////////////////////////////////////////////////////
	//  SERVICE HELPER METHODS
	///////////////////////////////////////////////////////////////////////////
	public static void startService(Context context, OtoRoute route)
	{
		// Packs the route's names and points into the four extras that startTrip validates.
		LOG.debug("startService");
		Intent svc = new Intent(context, NavigationService.class);
		svc.putExtra(NavigationService.TRIP_FROM, route.getPlaceNameA());
		svc.putExtra(NavigationService.TRIP_FROM_PT, route.getPlaceA());
		svc.putExtra(NavigationService.TRIP_TO, route.getPlaceNameB());
		svc.putExtra(NavigationService.TRIP_TO_PT, route.getPlaceB());
		context.startService(svc);
	}

	public static void stopService(final Context context)
	{
		// Binding with flags 0 does not create the service, so the stop message only reaches an
		// instance that is already running.
		LOG.debug("stopService: sending stop signal");
		ServiceConnection connnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				try {
					Messenger messenger = new Messenger(service);
					messenger.send(Message.obtain(null, NavigationService.MSG_STOP_SERVICE));
				} catch (RemoteException e) {
					return;
				} finally {
					// Unbinding in finally releases the connection whether or not the send
					// succeeded.
					context.unbindService(this);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
			}
		};
		context.bindService(new Intent(context, NavigationService.class), connnection, 0);
	}

	public static boolean isRunning()
	{
		// Compares class names against every service the ActivityManager reports as running.
		Class<? extends Service> serviceClass = NavigationService.class;
		ActivityManager manager = (ActivityManager) IocApplication.getAppContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	///////////////////////////////////////////////////////////////////////////
	//  SDK HANDLING METHODS
	///////////////////////////////////////////////////////////////////////////
	private void initSDK()
	{
		Log.d(TAG, "initSDK");
		// The OAuth consumer id and secret come from string resources.
		Sdk.init(getApplication(),
				getString(R.string.sdk_oauth_consumer_id), getString(R.string.sdk_oauth_consumer_secret));
	}

	@Override
	public void onSdkStatusChange(SdkSession session, SdkSessionState state, SdkException exception)
	{
		Log.d(TAG, "onSdkStatusChange: Session status changed=" + state.toString());
		OtoPreferences pref = OtoPreferences.getInstance();
		// While the session is opening, attaches an SDK user built from the vendor string and the
		// stored user id.
		if (state == SdkSessionState.OPENING) {
			Log.d(TAG, "onSdkStatusChange: initUser");
			String navVendor = getString(R.string.sdk_nav_vendor);
			String navUserId = String.valueOf(pref.getUser().idUser);
			SdkUser user = new SdkUser(navVendor, navUserId);
			session.setActiveUser(user);
		} else if (state.isOpened()) {
			SdkUser user = session.getActiveUser();
			if (user != null) {
				// A registered user starts the trip saved by doStart; otherwise RTR activation is
				// requested and the trip waits for a later status change.
				if (user.isRegistered()) {
					Log.d(TAG, "onSdkStatusChange: Logged as " + user.getName() + " " +
							user.getSurname() + " (" + user.getIdUser() + ")");

					startTrip(mStartIntent);
				} else {
					Log.d(TAG, "onSdkStatusChange: Activating RTR for idUser=" + OtoSession.getInstance().getUser().idUser);
					user.activateRTR(pref.getUser().idUser);
				}
			}
		} else if (state == SdkSessionState.CLOSED_ERROR) {
			Log.d(TAG, "Session initialization error: " + exception.getMessage());
		}
	}

	@Override
	public void onSdkRequest(SdkSession session, SdkPendingRequest request)
	{
	}

	///////////////////////////////////////////////////////////////////////////
	//  LISTENERS
	///////////////////////////////////////////////////////////////////////////
	public class PowerConnectionReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			startTracking(intent);
		}
	}

	LocationListener mLocationListener = new LocationListener()
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onLocationChanged(Location location)
		{
			// SdkLonLat takes longitude first.
			SdkLonLat sdkLocation = new SdkLonLat(location.getLongitude(), location.getLatitude());

			// Update total distance
			if (mLastKnowLocation != null) {
				mTotalDistance += mLastKnowLocation.distance(sdkLocation);
			}
			mLastKnowLocation = sdkLocation;

			// Only one pending check at the time
			if (!mPendingCheck.compareAndSet(false, true)) {
				LOG.warn("onLocationChanged: Previous location update was not finished yet");
				return;
			}

			SdkSession sdkSession = SdkSession.getActiveSession();
			if (sdkSession != null) {
				SdkRoute sdkRoute = sdkSession.getActiveRoute();
				if (sdkRoute != null) {
					// Get nearest point index
					int nearestPointIdx = sdkRoute.getPolyline().getNearestTo(mLastKnowLocation);
					double distanceToTrack = mLastKnowLocation.distance(sdkRoute.getPolyline().getPoint(nearestPointIdx));
					double distanceToFinish = sdkRoute.getPolyline().last().distance(mLastKnowLocation);
					LOG.debug(String.format("onLocationChanged: npi=%d/%d, dtt=%.2fm, dtf=%.2fm",
							nearestPointIdx, sdkRoute.getPolyline().getPath().size(), distanceToTrack, distanceToFinish));

					// Arrival is checked before drift, so a fix 250 m from the end stops the
					// service even when far from the track.
					if (distanceToFinish < FINISH_THRESHOLD_METERS) {
						LOG.debug("onLocationChanged: user reaches it`s destination, exiting...");
						stopService();
					} else if (distanceToTrack > sdkRoute.getPolyline().getMaxPointDistance()*OFF_TRACK_DISTANCE_FACTOR) {
						LOG.debug(String.format("onLocationChanged: user is off a track - recalculating...", distanceToTrack));
						LatLng newPtFrom = new LatLng(location.getLatitude(), location.getLongitude());
						// Location updates stay off until the new directions arrive;
						// onDirectionsResult turns them back on through startTracking.
						stopTracking();
						// Only the start point moves to the current fix; the destination and the
						// start name stay the same.
						mRoute.setPlaceA(newPtFrom, mRoute.getPlaceNameA());
						mRoute.getDirections(mOnDirectionsListener);
					}
				} else {
					LOG.error("Route null - finish");
					stopService();
				}
			} else {
				LOG.error("Session null or not opened. Could`t start tracking.");
				stopService();
			}

			// Notification and location event follow every evaluated fix; the event carries speed
			// in km/h as arg1 and mph as arg2, truncated to whole numbers.
			setNotification(location.getSpeed());

			postMessage(Message.obtain(null, MSG_ON_LOCATION_CHANGE,
					(int)OtoLocale.convertSpeed(location.getSpeed(), OtoLocale.SpeedUnit.MPS, OtoLocale.SpeedUnit.KPH),
					(int)OtoLocale.convertSpeed(location.getSpeed(), OtoLocale.SpeedUnit.MPS, OtoLocale.SpeedUnit.MPH)));

			// Cleared last, so the next fix can run a full check.
			mPendingCheck.set(false);
		}
	};

	OtoRoute.OnDirectionsResultListener mOnDirectionsListener = new OtoRoute.OnDirectionsResultListener()
	{
		@Override
		public void onDirectionsResult(OtoRoute route)
		{
			// A null manager means the trip already stopped, so the result is discarded.
			if (mManager == null) {
				return;
			}
			if (route != null) {
				LOG.debug("onOtoRouteResult: fromPt=" + LatLngUtils.toLonLat(route.getPlaceA())
						+ ", toPt=" + LatLngUtils.toLonLat(route.getPlaceB()));

				// Directions points are LatLng; the SDK polyline needs longitude/latitude pairs.
				List<SdkLonLat> path = new ArrayList<>();
				for (LatLng latlng : route.getPolyline()) {
					path.add(new SdkLonLat(latlng.longitude, latlng.latitude));
				}
				SdkRoute sdkRoute = new SdkRoute(
						route.getPlaceNameA(), route.getPlaceNameB(),
						new SdkPolyline(path), route.getDistance(),
						route.getDuration(), 3, 0);

				SdkSession session = SdkSession.getActiveSession();
				if (session != null && session.isOpened()) {
					LOG.debug(String.format("Sending route: numPoints=%d, maxPointsDistance=%.2fm",
							sdkRoute.getPolyline().numPoints(), sdkRoute.getPolyline().getMaxPointDistance()));
					// The route is made active before tracking starts, so the first fix already
					// finds it.
					session.setActiveRoute(sdkRoute);
					startTracking(null);
				} else {
					LOG.error("Session null or not opened. Could`t start tracking.");
				}
			} else {
				LOG.debug("onOtoRouteResult: (null)");
				// Without directions, tracking still resumes; fixes are then checked against
				// whatever route the session still holds.
				startTracking(null);
			}

			// The mock replay starts only once, over the session's active route path.
			if (mMockEnabled && mMockLocationProvider != null && !mMockLocationProvider.isTracking()) {
				SdkSession session = SdkSession.getActiveSession();
				SdkRoute route2 = session != null ? session.getActiveRoute() : null;
				if (route2 != null) {
					mMockLocationProvider.startTrack(route2.getPolyline().getPath(), MOCK_START_DELAY, MOCK_START_PERIOD);
				}
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////
	//  MESSAGING
	///////////////////////////////////////////////////////////////////////////
	private void postMessage(Message msg)
	{
		// Send data to service clients
		synchronized (mClients) {
			// Iterating backwards keeps indices valid when a failed send removes a client; the
			// lock is re-entered by the inner postMessage. Each client gets its own copy of the
			// message.
			for (int i=mClients.size()-1; i>=0; i--) {
				postMessage(Message.obtain(msg), mClients.get(i));
			}
		}
	}

	private void postMessage(Message msg, Messenger client)
	{
		try {
			client.send(msg);
		} catch (RemoteException e) {
			// A failed send drops that client from the list.
			synchronized (mClients) {
				mClients.remove(client);
			}
		}
	}

	/**
	 * Created with the service, so requests are handled on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					Log.d(TAG, "Received MSG_REGISTER_CLIENT");
					synchronized (mClients) {
						// The list does not reject duplicates, so a client that registers twice
						// gets each event twice.
						mClients.add(msg.replyTo);
					}
					break;

				case MSG_UNREGISTER_CLIENT:
					Log.d(TAG, "Received MSG_UNREGISTER_CLIENT");
					synchronized (mClients) {
						mClients.remove(msg.replyTo);
					}
					break;

				case MSG_GET_TRIP_INFO:
					Log.d(TAG, "Received MSG_GET_TRIP_INFO");
					// With no active trip the reply carries no data Bundle.
					Message response = Message.obtain(null, MSG_GET_TRIP_INFO);
					if (mRoute != null) {
						Bundle b = new Bundle();
						b.putString(TRIP_FROM, mRoute.getPlaceNameA());
						b.putString(TRIP_TO, mRoute.getPlaceNameB());
						// Duration is whole seconds since start and distance is truncated to an
						// int.
						b.putInt(TRIP_DURATION, (int)((System.currentTimeMillis() - mTripStartTime) / 1000));
						b.putInt(TRIP_DISTANCE, (int)mTotalDistance);
						b.putSerializable(SERVICE_STATUS, mStatus);
						response.setData(b);
					}
					// The reply goes only to the requesting client, not to every registered one.
					postMessage(response, msg.replyTo);
					break;

				case MSG_STOP_TRIP:
					Log.d(TAG, "Received MSG_STOP_TRIP");
					// Stopping the trip keeps the service alive for a new start, unlike
					// MSG_STOP_SERVICE.
					stopTrip();
					break;

				case MSG_STOP_SERVICE:
					Log.d(TAG, "Received MSG_STOP_SERVICE");
					stopService();
					break;

				default:
					super.handleMessage(msg);
			}
		}
	}
}
