/*
 * Runs the app's session as a singleton state machine: it boots, logs in with stored credentials
 * or a Facebook account, and later logs out or closes, with every move going through changeState.
 * A BootLoader timer task registers itself as a status listener and moves the session from CREATED
 * to OPENING_BOOTED and then to a login or to OPENED, closing the session if its timeout passes
 * first. Entering or leaving a logged-in state starts or stops the MQTT and heartbeat services and
 * tags crash reports with the user. Status, login, SMS and MQTT listeners are kept in separate
 * collections, each guarded by its own lock, and most notifications are posted to the main looper.
 * MQTT payloads arrive through a local broadcast and are dispatched to listeners by message class.
 */
package eu.quatavan.model.session;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.annimon.stream.Stream;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.quatavan.base.CustomLocale;
import eu.quatavan.base.IocApplication;
import eu.quatavan.lib.SmsReceiver.SmsReceivedCallback;
import eu.quatavan.lib.fcm.FcmTokenRegisterer;
import eu.quatavan.model.carnet.CarnetManager;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.notification.NotificationsManager;
import eu.quatavan.model.reservation.ReservationManager;
import eu.quatavan.model.session.OtoPreferences.User;
import eu.quatavan.mqtt.MqttMessage;
import eu.quatavan.mqtt.MqttTopicHandler;
import eu.quatavan.mqtt.service.MqttService;
import eu.quatavan.mqtt.service.MqttServiceDelegate;
import eu.quatavan.mqtt.service.MqttServiceDelegate.MessageHandler;
import eu.quatavan.mqtt.service.MqttServiceDelegate.StatusHandler;
import eu.quatavan.rest.model.auth.AuthApi;
import eu.quatavan.rest.model.auth.AuthApi.OnRequestComplete;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.boot.BootApi;
import eu.quatavan.rest.model.boot.BootApi.BootResponse;
import eu.quatavan.rest.service.HeartBeatService;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;

import retrofit.RetrofitError;
import retrofit.client.Response;

import static eu.quatavan.model.session.OtoSessionState.*;
import static eu.quatavan.util.OtoSecurity.sha1;

/**
 * Implements the MQTT message and status handlers and the SMS callback so it can receive those
 * events and fan them out to its own listeners.
 */
public class OtoSession implements MessageHandler, StatusHandler, SmsReceivedCallback {

    final static String TAG = OtoSession.class.getName();

    /**
     * Reports the outcome of flush: false after a REST failure, true once the refreshed user
     * record is saved.
     */
    public interface OnActionCompleteListener {
        void onActionComplete(boolean success);
    }

    /**
     * Receives every state transition, posted to the main thread, with the exception that caused
     * it or null.
     */
    public interface StatusCallback {
        void onStatusChange(OtoSession session, OtoSessionState state, OtoSessionException exception);
    }

    /**
     * Told on entering a logged-in state, on leaving one, and after flush refreshes the user
     * record; all three calls are posted to the main thread.
     */
    public interface LoginCallback {
        void onLogin(OtoSession session);
        void onLogout(OtoSession session);
        void onFlush(OtoSession session);
    }

    /**
     * Only receives messages whose class matches one of the filters registered with this listener.
     */
    public interface MqttCallback {
        void onMqttMessage(MqttMessage message);
    }

    /**
     * Created on the first getInstance call and never reset afterwards.
     */
    private static OtoSession mInstance;

    /**
     * Guards reads and writes of mState in changeState and in the state query methods.
     */
    private final Object mLock = new Object();
    private WeakReference<Context> mAppContext;
    private OtoSessionState mState;
    private final List<StatusCallback> mSessionCallbacks;
    private final List<LoginCallback> mLoginCallbacks;
    private final List<SmsReceivedCallback> mSmsCallbacks;
    /**
     * Maps each MQTT listener to the message classes it accepts; a null entry in a list accepts
     * every message.
     */
    private final Map<MqttCallback, List<Class<? extends MqttMessage>>> mMqttCallbacks;
    private OtoPreferences mPref;
    /**
     * Facebook user of the login in progress; compared with the server's fbId to choose
     * OPENED_LOGGED_FB over OPENED_LOGGED.
     */
    private GraphUser mCurrentFBUser;
    /**
     * Main-looper handler through which the listener notifications are delivered, whatever thread
     * changed the state.
     */
    private Handler mHandler;
    private MqttBroadcastReceiver mMqttBroadcastReceiver;
    /**
     * At most one boot loader runs at a time, because startSession cancels and unregisters the
     * previous one before creating another.
     */
    private static BootLoader mBootLoader;

    /**
     * Shared by password and Facebook login requests; every outcome ends in a changeState to a
     * logged-in state or to OPENED_LOGIN_FAILED.
     */
    RestCallback<AuthLogin> mApiCallback = new RestCallback<AuthLogin>() {

        @Override
        public void failure(RestError error, RetrofitError retrofitError) {
            // Silent errors skip the on-screen display but still fail the login below.
            if (!error.isSilent()) {
                error.show();
            }
            // Clearing both the password and its hash leaves relogin with no password, so it sends
            // nothing instead of retrying credentials the server rejected.
            mPref.getUser().password = null;
            mPref.getUser().passwordHash = null;
            mPref.getUser().save();
            changeState(OPENED_LOGIN_FAILED, new OtoSessionException(error.getMessage()));
        }

        @Override
        public void success(AuthLogin login, Response response) {
            // Three checks in turn: overall request success, login success, and a user present; a
            // failure at any of them ends in OPENED_LOGIN_FAILED carrying the server's error text,
            // or "Empty response" when there is no usable response.
            if (login != null && login.isSuccess()) {
                if (login.isLoginSuccess()) {
                    if (login.user != null) {
                        User user = mPref.getUser();
                        // The server's user data is copied in before the state change, so onLogin,
                        // which runs inside changeState, reads the new id, email, locale and
                        // carnet context.
                        user.assign(login);

                        // The Facebook state is chosen only when the user kept by fbLoginInternal
                        // has the server's fbId; a password login leaves mCurrentFBUser null and
                        // lands in OPENED_LOGGED.
                        if (mCurrentFBUser != null && login.user.fbId != null && mCurrentFBUser.getId().equals(login.user.fbId)) {
                            changeState(OPENED_LOGGED_FB, null);
                        } else {
                            // Drops a Facebook user that did not match, so a later comparison
                            // cannot pick it up.
                            mCurrentFBUser = null;
                            changeState(OPENED_LOGGED, null);
                        }

                        user.save();
                    } else {
                        changeState(OPENED_LOGIN_FAILED, new OtoSessionException(login.apiRequest.getErrorsAsString()));
                    }
                } else {
                    changeState(OPENED_LOGIN_FAILED, new OtoSessionException(login.apiRequest.getErrorsAsString()));
                }
            } else {
                if (login != null && login.apiRequest != null) {
                    changeState(OPENED_LOGIN_FAILED, new OtoSessionException(login.apiRequest.getErrorsAsString()));
                } else {
                    changeState(OPENED_LOGIN_FAILED, new OtoSessionException("Empty response"));
                }
            }
        }
    };

    /**
     * Registered on the application in the constructor and reacts to every activity in the app.
     */
    Application.ActivityLifecycleCallbacks mActivityCallbacks = new Application.ActivityLifecycleCallbacks() {

        boolean mInitialized = false;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The flag ensures the manager singletons are fetched only for the first activity
            // created.
            if (!mInitialized) {
                // touch the managers once so they get initialized early
                ConversationManager conversationManager = ConversationManager.getInstance();
                ReservationManager reservationManager = ReservationManager.getInstance();
                NotificationsManager notificationsManager = NotificationsManager.getInstance();
                CarnetManager carnetManager = CarnetManager.INSTANCE;
                mInitialized = true;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // On each resume while logged in, restarts the MQTT or heartbeat service if the system
            // no longer lists it as running.
            if (OtoSession.this.isLogged()) {
                if (!SystemUtils.isServiceRunning(activity, MqttService.class)) {
                    Log.w(TAG, "MqttService is not running, restarting...");
                    MqttServiceDelegate.startService(activity);
                }
                if (!SystemUtils.isServiceRunning(activity, HeartBeatService.class)) {
                    Log.w(TAG, "HeartBeatService is not running, restarting...");
                    HeartBeatService.startService(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    /**
     * Only getInstance calls this. It registers the local broadcast receiver that carries MQTT
     * messages, adds the login logger, and hooks the activity lifecycle callbacks into the
     * application.
     */
    private OtoSession() {
        mState = CREATED;
        mPref = OtoPreferences.getInstance();
        mSessionCallbacks = new ArrayList<>();
        mLoginCallbacks = new ArrayList<>();
        mSmsCallbacks = new ArrayList<>();
        mMqttCallbacks = new HashMap<>();
        mAppContext = new WeakReference<>(IocApplication.getAppContext());
        mHandler = new Handler(Looper.getMainLooper());
        mMqttBroadcastReceiver = new MqttBroadcastReceiver();
        LocalBroadcastManager
            .getInstance(mAppContext.get())
            .registerReceiver(mMqttBroadcastReceiver, new IntentFilter("eu.quatavan.MqttIntentService.INTENT"));

        addCallback(new LoginLogger());
        IocApplication
            .getInstance()
            .registerActivityLifecycleCallbacks(mActivityCallbacks);
    }

    public static OtoSession getInstance() {
        if (mInstance == null) {
            mInstance = new OtoSession();
        }
        return mInstance;
    }

    /**
     * Restarts booting from scratch: cancels any running boot loader, closes an open session,
     * clears the REST session and sets CREATED. start() registers the new loader before the
     * CREATED change, so the posted notification reaches it and it begins the boot.
     */
    public void startSession() {
        Log.d(TAG, "startSession");
        if (mBootLoader != null) {
            mBootLoader.cancel();
            removeCallback(mBootLoader);
            mBootLoader = null;
        }
        // Closing an open session moves it to CLOSED, which runs onLogout first if it was logged
        // in.
        if (isOpened()) close();
        mBootLoader = new BootLoader();
        mBootLoader.start();
        ServiceFactory.clearSession();
        changeState(CREATED, null);
    }

    public OtoPreferences.User getUser() {
        return mPref.getUser();
    }

    /**
     * Prefers the stored email over the login name, and the stored hash over the plain password; a
     * hash is sent unchanged (encrypt false), a plain password is hashed. Example: empty email,
     * login "x", empty hash, password "p" gives login("x", "p", true). If either part is missing,
     * nothing is sent and the state does not change.
     */
    public void relogin() {
        User user = mPref.getUser();
        String login;
        if (!TextUtils.isEmpty(user.email)) {
            login = user.email;
        } else if (!TextUtils.isEmpty(user.login)) {
            login = user.login;
        } else {
            login = null;
        }
        String password;
        boolean encrypt;
        if (!TextUtils.isEmpty(user.passwordHash)) {
            password = user.passwordHash;
            encrypt = false;
        } else if (!TextUtils.isEmpty(user.password)) {
            password = user.password;
            encrypt = true;
        } else {
            password = null;
            encrypt = true;
        }
        if (login != null && password != null) login(login, password, encrypt);
    }

    public void login(final String login, final String plainPassword) {
        login(login, plainPassword, true);
    }

    /**
     * When already logged in, logs out first and runs the request in the logout completion;
     * otherwise runs it at once. The request stores the login, hashes the password when encrypt is
     * true, stores the hash and the endpoint's carnet reference, moves to OPENING_LOGGING and
     * calls AuthApi.login with mApiCallback.
     */
    public void login(final String login, final String plainPassword, final boolean encrypt) {
        Log.d(TAG, "login: login=" + login + ", encrypt=" + encrypt);
        OnRequestComplete loginRequest = success -> {
            String password = plainPassword;
            // The login is stored before the emptiness checks, so even an empty login overwrites
            // the stored one.
            mPref.getUser().login = login;
            if (encrypt) password = sha1(password);
            // An empty login or an empty (possibly hashed) password returns with no request and no
            // state change.
            if (TextUtils.isEmpty(login)) return;
            if (TextUtils.isEmpty(password)) return;
            mPref.getUser().passwordHash = password;
            mPref.getUser().ref = ServiceFactory.getEndpoint().getCarnetReference();
            changeState(OPENING_LOGGING, null);
            AuthApi.login(login, password, mApiCallback);
        };
        // The request runs whether or not logout succeeded, because it ignores its success
        // argument.
        if (isLogged()) {
            logout(loginRequest);
        } else {
            loginRequest.onComplete(true);
        }
    }

    /**
     * Sets OPENING_LOGGING_FB first and requires an open active Facebook session. It uses the
     * given user and response when both are present; otherwise it asynchronously asks for the
     * current user and hands the result to fbLoginInternal. It always returns true; failure shows
     * only as the OPENED_LOGIN_FAILED state.
     */
    public boolean fbLogin(final GraphUser user, final com.facebook.Response response) {
        Log.d(TAG, "fbLogin");
        changeState(OPENING_LOGGING_FB, null);
        Session facebookSession = Session.getActiveSession();
        if (facebookSession != null && facebookSession.isOpened()) {
            if (user != null && response != null) {
                fbLoginInternal(user, response);
            } else {
                Request.newMeRequest(facebookSession, this::fbLoginInternal).executeAsync();
            }
        } else {
            changeState(OPENED_LOGIN_FAILED, new OtoSessionException("Facebook session is closed"));
        }
        return true;
    }

    /**
     * Keeps the user so mApiCallback can compare ids; a missing user or response fails the login.
     */
    private void fbLoginInternal(GraphUser user, com.facebook.Response response) {
        if (user != null && response != null) {
            Log.d(TAG, user.getInnerJSONObject().toString());
            mCurrentFBUser = user;
            AuthApi.fbLoginOrRegister(user, mApiCallback);
        } else {
            changeState(OPENED_LOGIN_FAILED, new OtoSessionException("Facebook empty response"));
        }
    }

    /**
     * Only acts when logged in. The cleanup runs whatever success the API reports: it clears and
     * saves the user, clears the REST session and sets OPENED, which triggers onLogout, before
     * calling complete. When not logged in, complete gets false at once and the state stays the
     * same.
     */
    public void logout(final OnRequestComplete complete) {
        Log.d(TAG, "logout");
        if (isLogged()) {
            AuthApi.logout(success -> {
                Log.d(TAG, "logout: success=" + success);
                mCurrentFBUser = null;
                mPref.getUser().clear();
                mPref.getUser().save();
                ServiceFactory.clearSession();
                changeState(OPENED, null);
                if (complete != null) complete.onComplete(success);
            });
        } else {
            if (complete != null) complete.onComplete(false);
        }
    }

    /**
     * Refreshes the stored user from the server without changing state. The listener is called on
     * the REST callback's thread before the onFlush notifications, which are posted to the main
     * thread.
     */
    public void flush(final OnActionCompleteListener listener) {
        Log.d(TAG, "flush");
        AuthApi.getLoggedUser(new RestCallback<AuthLogin>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
                // Unlike mApiCallback, this failure path shows the error even when it is marked
                // silent.
                error.show();
                if (listener != null) listener.onActionComplete(false);
            }

            @Override
            public void success(AuthLogin login, Response response) {
                OtoPreferences.User user = mPref.getUser();
                user.assign(login);
                user.save();

                if (listener != null) listener.onActionComplete(true);

                runWithHandler(mHandler, () -> {
                    synchronized (mLoginCallbacks) {
                        for (LoginCallback loginCallback: mLoginCallbacks) {
                            loginCallback.onFlush(OtoSession.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs inside changeState while mLock is held, on each transition into a logged-in state. It
     * sets the endpoint's carnet reference from the user's carnet context, or null when there is
     * none, then starts the services, sends the FCM token if needed, applies the user's locale and
     * tags both crash reporters. Login listeners are posted and run afterwards on the main thread.
     */
    private void onLogin() {
        ServiceFactory.getEndpoint().setCarnetReference(getUser().carnetContext != null ? getUser().carnetContext.ref : null);
        startMqttService();
        HeartBeatService.startService(mAppContext.get());
        FcmTokenRegisterer.sendRegistrationToServerIfNeeded(mAppContext.get());
        CustomLocale.setLocale(IocApplication.getInstance(), getUser().locale);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(String.valueOf(getUser().idUser));
        crashlytics.setCustomKey("email", getUser().email);
        crashlytics.setCustomKey("display", getUser().display);
        ACRA.getErrorReporter().putCustomData("idUser", String.valueOf(getUser().idUser));
        ACRA.getErrorReporter().putCustomData("email", getUser().email);
        ACRA.getErrorReporter().putCustomData("display", getUser().display);

        runWithHandler(mHandler, () -> {
            synchronized (mLoginCallbacks) {
                for (LoginCallback loginCallback: mLoginCallbacks) {
                    loginCallback.onLogin(OtoSession.this);
                }
            }
        });
    }

    /**
     * Runs on each transition out of a logged-in state: it closes an open Facebook session, stops
     * both services, blanks the Crashlytics user fields and posts onLogout to the listeners.
     */
    private void onLogout() {
        Session facebookSession = Session.getActiveSession();
        if (facebookSession != null && facebookSession.isOpened()) {
            facebookSession.close();
        }

        MqttServiceDelegate.stopPersistentService(mAppContext.get());
        HeartBeatService.stopService(mAppContext.get());

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId("");
        crashlytics.setCustomKey("email", "");
        crashlytics.setCustomKey("display", "");

        runWithHandler(mHandler, () -> {
            synchronized (mLoginCallbacks) {
                for (LoginCallback loginCallback: mLoginCallbacks) {
                    loginCallback.onLogout(OtoSession.this);
                }
            }
        });
    }

    /**
     * Also called by onLogin; the persistent service is keyed by the current user's id.
     */
    public void startMqttService() {
        MqttServiceDelegate.startPersistentService(mAppContext.get(), getUser().idUser);
    }

    /**
     * The state queries take mLock so they never read mState in the middle of changeState.
     */
    public final OtoSessionState getState() {
        synchronized (mLock) {
            return mState;
        }
    }

    public boolean isLogged() {
        synchronized (mLock) {
            return mState.isLogged();
        }
    }

    public final boolean isOpened() {
        synchronized (mLock) {
            return mState.isOpened();
        }
    }

    public final boolean isClosed() {
        synchronized (mLock) {
            return mState.isClosed();
        }
    }

    /**
     * States before boot finishes end as CLOSED_ERROR "Boot attempt aborted", mid-login states as
     * "Log in attempt aborted", and open states as CLOSED. Any state not named in the switch is
     * left unchanged.
     */
    public final void close() {
        switch (mState) {
            case CREATED:
            case OPENING:
                changeState(CLOSED_ERROR, new OtoSessionException("Boot attempt aborted."));
                break;
            case OPENING_BOOTED:
            case OPENING_LOGGING:
            case OPENING_LOGGING_FB:
                changeState(CLOSED_ERROR, new OtoSessionException("Log in attempt aborted."));
                break;
            case OPENED:
            case OPENED_LOGGED:
            case OPENED_LOGGED_FB:
                changeState(CLOSED, null);
                break;
        }
    }

    /**
     * A null listener or a duplicate is ignored, the same rule as for login and SMS listeners;
     * removing an absent listener does nothing.
     */
    public final void addCallback(StatusCallback sessionCallback) {
        Log.d(TAG, "addCallback: StatusCallback=" + sessionCallback);
        synchronized (mSessionCallbacks) {
            if (sessionCallback != null) {
                if (!mSessionCallbacks.contains(sessionCallback)) {
                    mSessionCallbacks.add(sessionCallback);
                }
            }
        }
    }

    public final void removeCallback(LoginCallback loginCallback) {
        Log.d(TAG, "removeCallback: LoginCallback=" + loginCallback);
        synchronized (mLoginCallbacks) {
            mLoginCallbacks.remove(loginCallback);
        }
    }

    public final void addCallback(LoginCallback loginCallback) {
        Log.d(TAG, "addCalback: LoginCallback=" + loginCallback);
        synchronized (mLoginCallbacks) {
            if (loginCallback != null) {
                if (!mLoginCallbacks.contains(loginCallback)) {
                    mLoginCallbacks.add(loginCallback);
                }
            }
        }
    }

    public final void removeCallback(StatusCallback sessionCallback) {
        Log.d(TAG, "removeCallback: StatusCallback=" + sessionCallback);
        synchronized (mSessionCallbacks) {
            mSessionCallbacks.remove(sessionCallback);
        }
    }

    /**
     * Each call adds one more filter for the listener, so a listener registered once with class A
     * and once with class B gets messages of either class. A null filter accepts everything.
     */
    public final void addCallback(MqttCallback mqttCallback, Class<? extends MqttMessage> filter) {
        synchronized (mMqttCallbacks) {
            if (mqttCallback != null) {
                if (!mMqttCallbacks.containsKey(mqttCallback)) {
                    mMqttCallbacks.put(mqttCallback, new ArrayList<>());
                }
                mMqttCallbacks.get(mqttCallback).add(filter);
            }
        }
    }

    /**
     * Removes the listener together with all of its filters.
     */
    public final void removeCallback(MqttCallback mqttCallback) {
        synchronized (mMqttCallbacks) {
            if (mqttCallback != null) {
                mMqttCallbacks.remove(mqttCallback);
            }
        }
    }

    /**
     * Each listener is called at most once per message, because anyMatch stops at the first
     * matching filter, and the call runs on the calling thread, not through mHandler.
     */
    private void postMqttMessage(MqttMessage msg) {
        synchronized (mMqttCallbacks) {
            Stream
                .of(mMqttCallbacks)
                .filter(e -> Stream.of(e.getValue()).anyMatch(c -> c == null || c.isInstance(msg)))
                .forEach(e ->e.getKey().onMqttMessage(msg));
        }
    }

    /**
     * The swap and postStateChange both run under mLock, so onLogin or onLogout finishes before
     * another changeState can begin. Every call notifies listeners, even when the new state equals
     * the old one.
     */
    private void changeState(OtoSessionState newState, OtoSessionException exception) {
        Log.d(TAG, "changeState: newState=" + newState + ", exception=" + exception);
        synchronized (mLock) {
            final OtoSessionState oldState = mState;
            mState = newState;
            postStateChange(oldState, newState, exception);
        }
    }

    /**
     * With a null handler the runnable is dropped and never runs.
     */
    static void runWithHandler(Handler handler, Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * onLogin runs only when isLogged turns from false to true, and onLogout only when it turns
     * from true to false; a move between two states where isLogged agrees triggers neither.
     */
    private void postStateChange(OtoSessionState oldState,
                                 final OtoSessionState newState,
                                 final OtoSessionException exception) {
        if (!oldState.isLogged() && newState.isLogged()) {
            onLogin();
        }
        if (oldState.isLogged() && !newState.isLogged()) {
            onLogout();
        }
        synchronized (mSessionCallbacks) {
            // The list is walked inside a posted task, and each listener's call is posted again,
            // so those calls run only after the walk ends; a listener such as BootLoader can
            // therefore remove itself in onStatusChange without altering the list being walked.
            // Each listener receives the newState captured here, even if the state has moved on
            // since.
            runWithHandler(mHandler, () -> {
                for (StatusCallback sessionCallback : mSessionCallbacks) {
                    runWithHandler(mHandler, () -> sessionCallback.onStatusChange(OtoSession.this, newState, exception));
                }
            });
        }
    }

    /**
     * Closes an open session, sets OPENING and starts the asynchronous boot call. On success it
     * saves the boot settings and moves to OPENING_BOOTED, which BootLoader picks up; on failure
     * it moves to CLOSED_ERROR. It always returns true.
     */
    private boolean bootRequest() {
        Log.d(TAG, "bootRequest");
        if (mState.isOpened()) close();
        changeState(OPENING, null);
        BootApi.boot(new RestCallback<BootResponse>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
                // Wraps the underlying cause when there is one, so the exception keeps the
                // original stack, and otherwise falls back to the message.
                if (retrofitError.getCause() != null) {
                    changeState(CLOSED_ERROR, new OtoSessionException(retrofitError.getCause()));
                } else {
                    changeState(CLOSED_ERROR, new OtoSessionException(retrofitError.getMessage()));
                }
            }

            @Override
            public void success(BootResponse bootResponse, Response response) {
                if (bootResponse.isSuccess()) {
                    OtoPreferences.getInstance().getBootSettings().save(bootResponse);
                    changeState(OPENING_BOOTED, null);
                } else {
                    changeState(CLOSED_ERROR, new OtoSessionException(bootResponse.apiRequest.getErrorsAsString()));
                }
            }
        });
        return true;
    }

    /**
     * The payload is decoded with the platform default charset; messages that fail to parse or
     * fail isValid are dropped.
     */
    @Override
    public void handleMessage(String topic, byte[] payload) {
        Log.d(TAG, "messageArrived: topic=" + topic + ", message=" + new String(payload));
        MqttMessage msg = MqttTopicHandler.INSTANCE.parse(topic, new String(payload));
        if (msg != null && msg.isValid(mAppContext.get())) postMqttMessage(msg);
    }

    /**
     * Any error status moves the session to CLOSED_ERROR whatever its current state; other
     * statuses are ignored.
     */
    @Override
    public void handleStatus(MqttService.ConnectionStatus status, String message) {
        if (status.isError()) {
            changeState(CLOSED_ERROR, new OtoSessionException(message));
        }
    }

    @Override
    public void onSmsReceived(SmsMessage sms) {
        // SMS listeners are walked on the main thread, one posted task for all of them.
        runWithHandler(mHandler, () -> {
            synchronized (mSmsCallbacks) {
                for (SmsReceivedCallback smsCallback : mSmsCallbacks) {
                    smsCallback.onSmsReceived(sms);
                }
            }
        });
    }

    public final void addCallback(SmsReceivedCallback smsCallback) {
        Log.d(TAG, "addCallback: SmsCallback=" + smsCallback);
        synchronized (mSmsCallbacks) {
            if (smsCallback != null) {
                if (!mSmsCallbacks.contains(smsCallback)) {
                    mSmsCallbacks.add(smsCallback);
                }
            }
        }
    }

    public final void removeCallback(SmsReceivedCallback smsCallback) {
        Log.d(TAG, "removeCallback: SmsCallback=" + smsCallback);
        synchronized (mSmsCallbacks) {
            mSmsCallbacks.remove(smsCallback);
        }
    }

    /**
     * Registered in the constructor for the MQTT intent action; it takes the topic and payload
     * extras and routes them through the singleton's handleMessage.
     */
    private class MqttBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("eu.quatavan.MqttIntentService.INTENT")) {
                Bundle extras = intent.getExtras();
                String topic = extras.getString("eu.quatavan.mqtt.MSGRECVD_TOPIC");
                byte[] payload = extras.getByteArray("eu.quatavan.mqtt.MSGRECVD_MSG");
                OtoSession.getInstance().handleMessage(topic, payload);
            }
        }
    }

    /**
     * Works both as a timer, which closes the session once the timeout passes, and as a status
     * listener, which drives CREATED to boot and OPENING_BOOTED to auto-login, then stops itself
     * once the session is opened.
     */
    public class BootLoader extends TimerTask implements StatusCallback {

        /**
         * With these values run ticks every 100 ms; the counter first exceeds 30000 on tick 301,
         * about 30.1 s after start.
         */
        private static final int TIMEOUT   = 30000;
        private static final int TIMER_STEP = 100;

        private int mTimeCounter = 0;

        /**
         * A TimerTask can be scheduled only once, which is why startSession builds a new
         * BootLoader each time; every start also creates its own Timer.
         */
        public void start() {
            mTimeCounter = 0;
            addCallback(this);
            new Timer().schedule(this, TIMER_STEP, TIMER_STEP);
        }

        @Override
        public void run() {
            mTimeCounter += TIMER_STEP;
            if (mTimeCounter > TIMEOUT) {
                cancel();
                // Runs on the timer thread; close turns the current state into a boot or login
                // abort, or leaves a closed state as it is.
                close();
            }
        }

        @Override
        public void onStatusChange(OtoSession session, OtoSessionState state, OtoSessionException exception) {
            // Valid cached boot settings skip the network boot and go straight to OPENING_BOOTED.
            if (state == CREATED) {
                if (OtoPreferences.getInstance().getBootSettings().isValid()) {
                    changeState(OPENING_BOOTED, null);
                } else {
                    bootRequest();
                }
            }
            if (state == OPENING_BOOTED) {
                User user = getUser();
                // For auto-login, the saved carnet reference is restored to the endpoint first;
                // then stored credentials lead to a password relogin, and otherwise to a Facebook
                // login. Without auto-login the session opens with no user.
                if (user != null && user.canAutologin()) {
                    if (!TextUtils.isEmpty(user.ref)) ServiceFactory.getEndpoint().setCarnetReference(user.ref);
                    if (user.hasCredentials()) {
                        relogin();
                    } else {
                        fbLogin(null, null);
                    }
                } else {
                    changeState(OPENED, null);
                }
            }
            // These are independent checks, not else branches, so a state that matches more than
            // one runs each branch. Once the state counts as opened, the loader stops both the
            // timeout and its listening.
            if (state.isOpened()) {
                removeCallback(this);
                cancel();
            }
        }
    }

}
