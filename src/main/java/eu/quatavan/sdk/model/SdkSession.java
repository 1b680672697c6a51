/*
 * Drives an SDK session from creation through boot and user loading to an opened or logged state,
 * and passes route, MQTT and activity-result events on to registered callbacks. A BootLoader timer
 * task listens to state changes: it sends the boot request, then loads the user or opens directly,
 * and gives up after its timeout. Every state change goes through changeState, which posts
 * callbacks onto the main-thread handler and sends active-session broadcasts locally. The active
 * session, user, route, boot loader and pending request list are static, so all instances share
 * them. The session registers itself on the active route to react to the route's state.
 */
package eu.quatavan.sdk.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.qonect.protocols.mqtt.MqttServiceDelegate;
import com.qonect.protocols.mqtt.service.MqttService;

import eu.quatavan.sdk.SdkException;
import eu.quatavan.sdk.SdkMqttException;
import eu.quatavan.sdk.api.provider.MqttResponse;
import eu.quatavan.sdk.api.provider.OtoApiTask;
import eu.quatavan.sdk.api.response.BaseApiResponse;
import eu.quatavan.sdk.api.response.BootResponse;
import eu.quatavan.sdk.api.response.ReservationResponse;
import eu.quatavan.sdk.api.response.RouteAddResponse;
import eu.quatavan.sdk.api.url.BootUrl;
import eu.quatavan.sdk.api.url.OtoApiUrl;
import eu.quatavan.sdk.widget.OtoLoginDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * SdkSession
 * Main class for QuataVan SDK, handles open/close session, boot, login and states routines.
 */
public class SdkSession implements Serializable, SdkRoute.SessionCallback,
		MqttServiceDelegate.MessageHandler, MqttServiceDelegate.StatusHandler {
	private static final long serialVersionUID = 1L;
	public static final String TAG = SdkSession.class.getCanonicalName();
	/**
	 * Guards mActiveSession; instance state uses mLock instead.
	 */
	private static final Object STATIC_LOCK = new Object();
	public static final String APPLICATION_ID_PROPERTY = "eu.quatavan.sdk.ApplicationId";
	public static final String ACTION_ACTIVE_SESSION_SET = "eu.quatavan.sdk.ACTIVE_SESSION_SET";
	public static final String ACTION_ACTIVE_SESSION_UNSET = "eu.quatavan.sdk.ACTIVE_SESSION_UNSET";
	public static final String ACTION_ACTIVE_SESSION_OPENED = "eu.quatavan.sdk.ACTIVE_SESSION_OPENED";
	public static final String ACTION_ACTIVE_SESSION_CLOSED = "eu.quatavan.sdk.ACTIVE_SESSION_CLOSED";

	private static SdkSession mActiveSession;

	private static volatile Context mStaticContext;

	/**
	 * Static, so one boot loader is shared by all instances; the constructor starts one only while
	 * none exists, and setActiveSession replaces it.
	 */
	private static BootLoader mBootLoader = null;
	private static SdkUser mUser = null;
	private static SdkRoute mRoute = null;
	/**
	 * Shared across sessions; addPendingRequest skips entries equal to stored ones, and no method
	 * here removes entries.
	 */
	private static List<SdkPendingRequest> mRequests = new ArrayList<SdkPendingRequest>();

	private final Object mLock = new Object();

	/**
	 * Set to CREATED by the constructor and afterwards only through changeState, under mLock.
	 */
	private SdkSessionState mState;
	private final List<SdkCallback> mCallbacks;
	/**
	 * Main-looper handler; callback, boot and load tasks are posted through it, so they run on the
	 * main thread.
	 */
	private Handler mHandler;
	private final List<ActivityResultCallback> mActivityResultsCallbacks;
	
	
	/**
	 * Returns currently existing active session
	 */
	public static final SdkSession getActiveSession() {
		synchronized (STATIC_LOCK) {
			return mActiveSession;
		}
	}

	/**
	 * Sets current active session.
	 */
	public static final void setActiveSession(SdkSession session) {
		synchronized (STATIC_LOCK) {
			// Setting the same session again does nothing. Otherwise the old session is closed
			// while it is still active, so its own CLOSED broadcast still goes out before UNSET.
			if (session != mActiveSession) {
				SdkSession oldSession = mActiveSession;

				if (oldSession != null) {
					oldSession.close();
				}

				mActiveSession = session;

				if (oldSession != null) {
					postActiveSessionAction(ACTION_ACTIVE_SESSION_UNSET);
				}

				if (session != null) {
					postActiveSessionAction(ACTION_ACTIVE_SESSION_SET);

					// A session still in CREATED gets a new BootLoader that replaces the static
					// one. A session that is already opened gets the OPENED broadcast right away.
					if (session.getState() == SdkSessionState.CREATED) {
						mBootLoader = session.new BootLoader();

						mBootLoader.start();
					}

					if (session.isOpened()) {
						postActiveSessionAction(ACTION_ACTIVE_SESSION_OPENED);
					}
				} else {
					// Clearing the active session drops the boot loader reference, so the next
					// constructed session starts a new one.
					mBootLoader = null;
				}
			}
		}
	}

	/**
	 * Uses the static context, so a session must have been built with a non-null context before
	 * any broadcast.
	 */
	private static void postActiveSessionAction(String action) {
		Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(SdkSession.getStaticContext())
		.sendBroadcast(intent);
	}

	/**
	 * Sets current route for active session.
	 */
	public void  setActiveRoute(SdkRoute route) {


        // Setting an equal route returns early. Any other value detaches and stops the old route
        // first, so a rejected new route leaves no route active.
        if (mRoute != null) {
            if (mRoute.equals(route)) {
                return;
            }

            mRoute.removeCallback(this);
            mRoute.stopTracking();

            mRoute = null;
        }

        if (route != null) {

            SdkUser user = getActiveUser();

            // A non-null route needs a user and the OPENED_LOGGED state; otherwise SdkException is
            // thrown.
            if (user == null ) {
                throw new SdkException("Could not set route when user not set");
            }

            if (mState.isLogged() == false) {
                throw new SdkException("Could not set route when session state is not logged");
            }


            // For a disabled user the route is quietly not set. Only a route still in its created
            // state is submitted, and this session learns the outcome through call.
            if (user.getEnabled()) {
                mRoute = route;
                mRoute.addCallback(this);

                if ( mRoute.getState().isCreated() ) {
                    mRoute.postRouteRequest();
                }
            }
        }
	}

	public SdkRoute getActiveRoute() {
        return mRoute;
	}
	
	/**
	 * For every pending request with this request code in the ACCEPTED state, checks whether the
	 * route passes near its pickup point. If not, a re-add request is posted to callbacks but not
	 * added to the shared list.
	 */
	private void checkReservations() {
		for (SdkPendingRequest request : mRequests) {
			if ( request.getRequestCode() == 23667) {
				SdkReservationPendingRequest resRequest = (SdkReservationPendingRequest)request;
				
				if (resRequest.getState() == SdkReservationPendingRequest.ReservationState.ACCEPTED) {
					boolean passes = mRoute.passesNearPoint(resRequest.getPickupLocation().getLocation());
					
					if ( passes == false ) {
						SdkReservationReAddPendingRequest readdRequest = new SdkReservationReAddPendingRequest(resRequest);
						
						postPendingRequest(readdRequest);
					}
				}
			}
			
		}
	}

	/**
	 * Route state callback. On any opened state the route is set tracking unless it already is,
	 * and accepted reservations are checked again against the route. Reservations pending in the
	 * add response are taken only while a user is set and the session is logged in. Each is
	 * wrapped as a re-add request, stored and posted.
	 */
	@Override
	public void call(SdkRoute.SessionState oldState, SdkRoute.SessionState newState, RouteAddResponse response, SdkException exception) {
		if (newState.isOpened()) {
			if (newState != SdkRoute.SessionState.TRACKING) {
				mRoute.startTracking();
			}

			SdkUser user = getActiveUser();
			
			if ( user != null && mState.isLogged() && response != null && response.pendingReservations != null) {
				if ( response.pendingReservations.size() > 0 ) {
					for (RouteAddResponse.Reservation reservation : response.pendingReservations) {
						ReservationResponse reservationResponse = new ReservationResponse();
						
						reservationResponse.idReservation = reservation.idReservation;
						reservationResponse.passenger = reservation.passenger;
						reservationResponse.partial = reservation.partial;
						
						SdkPendingRequest pendingRequest = new SdkReservationReAddPendingRequest( new SdkReservationPendingRequest(reservationResponse));
						
						addPendingRequest(pendingRequest);
						
						postPendingRequest(pendingRequest);
					}
				}
			}

			checkReservations();
		}

		// A route that closes with an exception fails the whole session; the move to CLOSED_ERROR
		// then also clears the route and user.
		if (newState.isClosed()) {
			mRoute.stopTracking();

			if (exception != null) {
				changeState(SdkSessionState.CLOSED_ERROR, exception);
			}
		}
	}

	
	/**
	 * MQTT messages are parsed only while a user is set and logged in. Only reservation responses
	 * become pending requests; each is stored unless an equal one exists, and is posted to
	 * callbacks either way.
	 */
	@Override
	public void handleMessage(String topic, byte[] payload) {
		SdkUser user = getActiveUser();
		
		if ( user != null && mState.isLogged() ) {			
			BaseApiResponse response = MqttResponse.handle(topic, payload);
			
			if ( response != null ) {
				if ( response instanceof ReservationResponse ) {
					SdkPendingRequest pendingRequest =  new SdkReservationPendingRequest((ReservationResponse)response);
					
					addPendingRequest(pendingRequest);
					
					postPendingRequest(pendingRequest); 
				}
			}
		}
	}
	
	/**
	 * Any error status from the MQTT service fails the session, with the reason carried in
	 * SdkMqttException.
	 */
	@Override
	public void handleStatus(MqttService.ConnectionStatus status, String reason) {
		if ( status.isError() ) {
			changeState(SdkSessionState.CLOSED_ERROR, new SdkMqttException(reason));
		};
	}
		
	/**
	 * Shows the login dialog on the main thread, with the login passed as the "login" argument.
	 * The static context must be a FragmentActivity; any failure, that cast included, is only
	 * logged.
	 */
	public void authenticationRequest(final String login) {
		String lock = login;
		
		synchronized(lock) {
			runWithHandler(mHandler, new Runnable() {
				@Override
				public void run() {
					try {
						Bundle loginData = new Bundle();
						loginData.putString("login", login);
						
						OtoLoginDialogFragment loginDialog = new OtoLoginDialogFragment();
						loginDialog.setArguments(loginData);
						loginDialog.show(((FragmentActivity) mStaticContext).getSupportFragmentManager());						
					} catch (Exception e) {
						Log.e("OtodojazdSDK", "Error with opening carpool.example login dialog.", e);
					}					
				}				
			});
        }
	}
	
	/**
	 * The first non-null context becomes the static context for all sessions. If no boot loader
	 * exists yet, one is started here, which at once moves this new session from CREATED to
	 * OPENING.
	 */
	public SdkSession(Context context) {
		initializeStaticContext(context);

        mState = SdkSessionState.CREATED;
		mCallbacks = new ArrayList<SdkCallback>();
		mHandler = new Handler(Looper.getMainLooper());
		mActivityResultsCallbacks = new ArrayList<ActivityResultCallback>();

		if ( mBootLoader == null ) {
			mBootLoader = new BootLoader();

			mBootLoader.start();
		}
	}
	
	/**
	 * Returns current static context for SDK
	 */
	public static Context getStaticContext() {
		return mStaticContext;
	}

	/**
	 * Returns the current state of the Session object.
	 *
	 * @return the current state of the Session object.
	 */
	public final SdkSessionState getState() {
		synchronized (mLock) {
			return mState;
		}
	}

	/**
	 * Once set, the static context is never replaced by later calls.
	 */
	private static void initializeStaticContext(Context currentContext) {
		if ((currentContext != null) && (mStaticContext == null)) {
			// The given context itself is kept, the login dialog needs it to be an activity
			mStaticContext = currentContext;
		}
	}

	/**
	 * Returns whether the Session is opened.
	 *
	 * @return true if the Session is opened.
	 */
	public final boolean isOpened() {
		synchronized (mLock) {
			return mState.isOpened();
		}
	}

	/**
	 * Returns whether the Session is logged.
	 *
	 * @return true if the Session is logged.
	 */
	public final boolean isLogged() {
		synchronized (mLock) {
			return mState.isLogged();
		}
	}

	/**
	 * Returns whether the Session is closed.
	 *
	 * @return true if the Session is closed.
	 */
	public final boolean isClosed() {
		synchronized (mLock) {
			return mState.isClosed();
		}
	}

	/**
	 * Any opening state ends in CLOSED_ERROR and any opened state in CLOSED. A session already
	 * closed matches no case and stays as it is.
	 */
	public final void close() {
		switch (mState) {
			case CREATED:
			case OPENING: 
			case OPENING_BOOTED:
			case OPENING_LOGGING: {
				changeState(SdkSessionState.CLOSED_ERROR, new SdkException("Log in attempt aborted."));
			}
				break;

			case OPENED: 
			case OPENED_LOGGED: {
				changeState(SdkSessionState.CLOSED, null);
			}
				break;
		}
	}

	/**
	 * State swap and postStateChange both run under mLock, so getState blocks until the
	 * synchronous part of the notification has finished.
	 */
	private final void changeState(SdkSessionState newState, SdkException exception) {
		synchronized (mLock) {
			SdkSessionState oldState = mState;
			mState = newState;

			postStateChange(oldState, newState, exception);
		}
	}

	/**
	 * Entering a closed state first clears the shared route and user. Callbacks are notified in
	 * two posted steps: the outer runnable walks mCallbacks on the main thread and posts each
	 * callback on its own. A callback can therefore remove itself, as BootLoader does, without
	 * disturbing the loop.
	 */
	void postStateChange(final SdkSessionState oldState, final SdkSessionState newState,
			final SdkException exception) {

		if ( newState.isClosed() ) {
			setActiveRoute(null);
			setActiveUser(null);
		}

		synchronized (mCallbacks) {
			final SdkSession self = this;

			Runnable runCallbacks = new Runnable() {
				public void run() {
					for (final SdkCallback callback : mCallbacks) {
						Runnable closure = new Runnable() {
							public void run() {
								callback.onSdkStatusChange(self, newState, exception);
							}
						};

						runWithHandler(mHandler, closure);
					}
				}
			};

			runWithHandler(mHandler, runCallbacks);
		}
		
		// Only the active session broadcasts, and only when the opened category flips. For
		// example, OPENING_LOGGING to OPENED_LOGGED sends OPENED, OPENED_LOGGED to CLOSED sends
		// CLOSED, and OPENED to OPENED_LOGGED sends nothing.
		if ((this == mActiveSession) &&
				(oldState.isOpened() != newState.isOpened())) {

			if (newState.isOpened()) {
				postActiveSessionAction(ACTION_ACTIVE_SESSION_OPENED);
			} else {
				postActiveSessionAction(ACTION_ACTIVE_SESSION_CLOSED);
			}
		}
	}

	/**
	 * Hands the request to every callback with the same two-step posting used for state changes.
	 */
	private void postPendingRequest(final SdkPendingRequest request) {
		synchronized (mCallbacks) {
			final SdkSession self = this;

			Runnable runCallbacks = new Runnable() {
				public void run() {
					for (final SdkCallback callback : mCallbacks) {
						Runnable closure = new Runnable() {
							public void run() {
								callback.onSdkRequest(self, request);
							}
						};

						runWithHandler(mHandler, closure);
					}
				}
			};

			runWithHandler(mHandler, runCallbacks);
		}
	}

	/**
	 * A null handler drops the runnable without running it.
	 */
	private static void runWithHandler(Handler handler, Runnable runnable) {
		if ( handler != null ) {
			handler.post(runnable);
		}
	}

    public static final SdkSession restoreSession(Context context, SdkCallback callback, Bundle bundle) {
        return null;
    }
    
    public static final void saveSession(SdkSession session, Bundle bundle) {

    }
    
	/**
	 * Null callbacks and callbacks already registered are ignored.
	 */
	public final void addCallback(SdkCallback callback) {
		synchronized (mCallbacks) {
			if (callback != null && !mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}
	}

	public final void removeCallback(SdkCallback callback) {
		synchronized (mCallbacks) {
			mCallbacks.remove(callback);
		}
	}

	/**
	 * Unlike addCallback, duplicates are not filtered, so a callback added twice is called twice
	 * for each result.
	 */
	public final void addOnActivityResultsCallback(ActivityResultCallback callback) {
		synchronized (mActivityResultsCallbacks) {
			mActivityResultsCallbacks.add(callback);
		}
	}

	public final void removeOnActivityResultsCallback(ActivityResultCallback callback) {
		synchronized (mActivityResultsCallbacks) {
			mActivityResultsCallbacks.remove(callback);
		}
	}

	public void handleActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
		postActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * Same two-step main-thread posting as postStateChange, over the activity-result callbacks.
	 */
	void postActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
		synchronized (mActivityResultsCallbacks) {

			Runnable runCallbacks = new Runnable() {
				public void run() {
					for (final ActivityResultCallback callback : mActivityResultsCallbacks) {
						Runnable closure = new Runnable() {
							public void run() {
								callback.handleActivityResult(activity, requestCode, resultCode, data);
							}
						};

						runWithHandler(mHandler, closure);
					}
				}
			};

			runWithHandler(mHandler, runCallbacks);
		}
	}

	public SdkUser getActiveUser() {
		return mUser;
	}

	/**
	 * Null clears the shared user, and an equal user changes nothing. A different user that is not
	 * loaded yet triggers loadUserRequest, which acts only once booted; before that, BootLoader
	 * loads the user on reaching OPENING_BOOTED.
	 */
	public void setActiveUser(SdkUser user) {
		if ( user == null) {
			mUser = null;
		} else {
			if ( user.equals(mUser) == false ) {
				mUser = user;

				if ( !user.isLoaded() ) {
					loadUserRequest();
				}
			}
		}
	}

    /**
     * Returns the shared list itself, not a copy.
     */
    public List<SdkPendingRequest> getPendingRequests() {
        return mRequests;
    }

    public void addPendingRequest(SdkPendingRequest request) {
    	synchronized (mRequests) {
			int index =  mRequests.indexOf(request);
			
    		if (index == -1) {
    			mRequests.add(request);
    		}
		}
    }	
    
	public interface ActivityResultCallback {
		void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	}

	/**
	 * Closes an opened session first, then enters OPENING and posts the boot call, keyed by the
	 * device's ANDROID_ID. A null response closes the session, which from OPENING means
	 * CLOSED_ERROR. A valid response sets the API URL and MQTT broker and moves to OPENING_BOOTED,
	 * which BootLoader reacts to. Always returns true.
	 */
	private boolean bootRequest() {
		if ( mState.isOpened() ) {
			close();
		}

		changeState(SdkSessionState.OPENING, null);

		final OtoApiTask.OnApiResponseExListener<BootResponse> listener = new OtoApiTask.OnApiResponseExListener<BootResponse>() {
			
			@Override
			public void onApiResponse(BootResponse result) {
				if ( result == null ) {
					close();
				} else {
					OtoApiUrl.setApiUrl(result.sdkUrl);
					
					MqttServiceDelegate.setBrokerHost(result.mqttBrokerHost);
					MqttServiceDelegate.setBrokerPort(result.mqttBrokerPort);
					
					changeState(SdkSessionState.OPENING_BOOTED, null);
				}
			}
		};


		Runnable task = new Runnable() {
			@Override
			public void run() {

                String appId = Settings.Secure.getString(
                        mStaticContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

				BootUrl url = BootUrl.forBoot(appId);
				
				OtoApiTask.factory(BootResponse.class, listener, mStaticContext).execute(new OtoApiUrl[]{url});
			}
		};
		
		runWithHandler(mHandler, task);
		
		return true;
	}
	
	/**
	 * Proceeds only when booted or opened and a user is set, and returns false otherwise. The user
	 * loads on the main thread. A registered user logs the session in and starts MQTT on a topic
	 * filter built from its hash, where # matches every subtopic. A user that is only created
	 * opens the session without login, and any other user closes it.
	 */
	private boolean loadUserRequest() {
		boolean result = false;
		
		if ( (mState.isOpened() || mState == SdkSessionState.OPENING_BOOTED ) && getActiveUser() != null) {
			changeState(SdkSessionState.OPENING_LOGGING, null);

			final SdkUser.OnLoadListener onLoadListener = new SdkUser.OnLoadListener() {

                @Override
                public void onLoad(SdkUser user) {
                    if ( user.isRegistered() ) {
                        changeState(SdkSessionState.OPENED_LOGGED, null);

                        String hash =  user.getHash();

                        String[] topics = new String[] { String.format("otodojazd/sdk/%s/#", hash)};

                        MqttServiceDelegate.startService(SdkSession.getStaticContext().getApplicationContext(), topics);
                    } else if (user.isCreated()) {
                        changeState(SdkSessionState.OPENED, null);
                    } else {
                        close();
                    }
                }
            };

			
			Runnable task = new Runnable() {
	  			@Override
				public void run() {
	  				getActiveUser().load(onLoadListener);
				}
			};
			
			runWithHandler(mHandler, task);

			
			result = true;
		} 
		
		return result;
	}
    
	public class BootLoader extends TimerTask implements SdkCallback {
		/**
		 * Both in milliseconds. The counter grows 100 per tick and passes 30000 on the 301st tick,
		 * about 30.1 s after start.
		 */
		private static final int TIMEOUT = 30000;
		private static final int TIMER_STEP = 100;

		private int mTimeCounter = 0;
		private Timer mTimer;

		/**
		 * Registers for state changes, starts the timer and replays the current state at once, so
		 * a CREATED session sends its boot request without waiting for a change.
		 */
		public void start() {
			mTimeCounter = 0;

			SdkSession.this.addCallback(this);

			Timer timer = new Timer();
			mTimer = timer;

			timer.schedule(this, TIMER_STEP, TIMER_STEP);

			onSdkStatusChange(SdkSession.this, SdkSession.this.mState, null);
		}

		/**
		 * Runs on the Timer's own thread, which is why close is posted to the main handler.
		 */
		@Override
		public void run() {

			mTimeCounter += TIMER_STEP;

			// Gives up opening the session once TIMEOUT ms have passed
			if (mTimeCounter > TIMEOUT) {
				cancel();
				mTimer.cancel();

				runWithHandler(mHandler, new Runnable() {
					@Override
					public void run() {
						SdkSession.this.close();
					}
				});
			}
		}

		/**
		 * CREATED starts the boot. OPENING_BOOTED loads the shared user if one is set, or
		 * otherwise opens without login. Reaching any opened state unregisters the loader and
		 * stops its timer, so the timeout no longer applies.
		 */
		@Override
		public void onSdkStatusChange(SdkSession session, SdkSessionState status, SdkException exception) {
			if (status == SdkSessionState.CREATED) {
				SdkSession.this.bootRequest();
			}

			if (status == SdkSessionState.OPENING_BOOTED) {
				if (mUser != null) {
					SdkSession.this.loadUserRequest();
				} else {
					SdkSession.this.changeState(SdkSessionState.OPENED, null);
				}
			}

			if (status.isOpened()) {
				SdkSession.this.removeCallback(this);
				cancel();
				if (mTimer != null) {
					mTimer.cancel();
				}
			}
		}

		@Override
		public void onSdkRequest(SdkSession session, SdkPendingRequest r) {
			
		}
	}

	/**
	 * Callbacks registered through addCallback are invoked via the session's main-thread handler.
	 */
	public interface SdkCallback {
		
		void onSdkStatusChange(SdkSession session, SdkSessionState status, SdkException exception);
		
		void onSdkRequest(SdkSession session, SdkPendingRequest pendingRequest);
	}
}
