/*
 * Keeps the current user's route alarm subscriptions in one shared map keyed by route id, stored
 * as JSON in that user's preferences together with an expiration date. load reads both back,
 * setting the expiration one minute in the past when either is missing or unreadable, and then
 * asks the server for all subscriptions. A valid reply is merged into the map, expired entries
 * have their alarms cancelled and are dropped, and the map is saved with an expiration one day
 * ahead. Subscribe, unsubscribe and subscriber checks go straight to the server and report through
 * listeners without changing the map. Login reloads everything, while logout cancels every alarm
 * but keeps the map.
 */
package eu.quatavan.model.routes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.gson.Gson;
import eu.quatavan.base.IocApplication;
import eu.quatavan.base.BaseManager;
import eu.quatavan.base.BasePreferences;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.reservations.api.ReservationsUrl;
import eu.quatavan.model.routes.api.IsSubscriberResponse;
import eu.quatavan.model.routes.api.Status;
import eu.quatavan.model.routes.api.SubscribeResponse;
import eu.quatavan.model.routes.api.Subscriptions;
import eu.quatavan.model.session.OtoSession;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SubscriptionsManager extends BaseManager {

    private static final String TAG = SubscriptionsManager.class.getCanonicalName();

    /**
     * Gets whether the sync reply was valid; it also gets false, synchronously, when no user is
     * logged in.
     */
    public interface OnSyncEndListener {
        void onSyncEnd(boolean valid);
    }

    /**
     * Gets the server's status when the call was valid, or null when it failed.
     */
    public interface OnSubscribeListener {
        void onSubscribe(Status status);
    }

    /**
     * Gets true only when the reply was valid and its status flag is set.
     */
    public interface OnIsSubscriberListener {
        void onSubscriber(boolean isSubscriber);
    }

    /**
     * Preference keys for the JSON map and the formatted expiration date, both read from the
     * current user's preferences.
     */
    private static final String KEY_ROUTE_ALARMS = "eu.quatavan.RoutesManager.KEY_ROUTE_ALARMS";
    private static final String KEY_EXPIRES = "eu.quatavan.RoutesManager.KEY_EXPIRES";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, added to the current time after each
     * successful sync.
     */
    private static final long DATA_EXPIRATION_MILLIS = 86400000L;

    /**
     * Built when the class is initialized, so the constructor's load runs then and reads the
     * preferences of whichever user is current at that moment.
     */
    private static final SubscriptionsManager mInstance = new SubscriptionsManager();

    /**
     * Route id to subscription; replaced as a whole by each load and filled or pruned by merge.
     */
    private Map<Integer, AlarmSubscription> mAlarmSubscriptions;
    /**
     * Set one minute in the past when stored data was missing, and one day ahead after each
     * successful sync.
     */
    private Date mExpiration = null;

    @SuppressLint("UseSparseArrays")
    private SubscriptionsManager() {
        load();
    }

    public synchronized static SubscriptionsManager getInstance() {
        return mInstance;
    }

    /**
     * A null stored date or one that does not parse falls into the catch; the map is then read
     * separately, so one can load without the other.
     */
    public void load() {
        BasePreferences pref = OtoPreferences.getInstance().getCurrentUserPreferences();
        try {
            String date = pref.getString(KEY_EXPIRES, null);
            // Uses the default-locale date-time format, the same one save writes with, so a text
            // saved under a different locale can fail to parse and hit the catch.
            mExpiration = DateFormat.getDateTimeInstance().parse(date);
        } catch (NullPointerException | ParseException ex) {
            // enforce reload on next sync
            mExpiration = new Date(System.currentTimeMillis() - 60000);
        }
        // The anonymous TypeToken subclass captures the generic map type so keys come back as
        // Integer and values as AlarmSubscription.
        Type type = new TypeToken<Map<Integer,AlarmSubscription>>(){}.getType();
        mAlarmSubscriptions = Gson.getInstance().fromJson(pref.getString(KEY_ROUTE_ALARMS, null), type);
        // A null result (nothing stored or nothing parsed) gets an empty map, which merge and the
        // loops below need to be non-null.
        if (mAlarmSubscriptions == null) {
            mAlarmSubscriptions = new LinkedHashMap<Integer,AlarmSubscription>();
            // enforce reload on next sync
            mExpiration = new Date(System.currentTimeMillis() - 60000);
        }
        // Starts an asynchronous sync with no listener; for a logged-out user it returns at once
        // and leaves the loaded data as it is.
        synchronizeSubscriptions(null);
    }

    /**
     * Called after each successful sync and after the single-subscription merge; writes the same
     * format that load parses.
     */
    public void save() {
        BasePreferences pref = OtoPreferences.getInstance().getCurrentUserPreferences();
        pref.save(KEY_ROUTE_ALARMS, Gson.getInstance().toJson(mAlarmSubscriptions));
        pref.save(KEY_EXPIRES, DateFormat.getDateTimeInstance().format(mExpiration));
    }

    public AlarmSubscription getAlarm(int idRoute) {
        return mAlarmSubscriptions.containsKey(idRoute) ? mAlarmSubscriptions.get(idRoute) : null;
    }

    /**
     * Requires a logged-in session, otherwise no request is sent; the result arrives later in the
     * callback.
     */
    public void synchronizeSubscriptions(final OnSyncEndListener listener) {
        if (!OtoSession.getInstance().isLogged()) {
            if (listener !=  null) listener.onSyncEnd(false);
            return;
        }

        OtoApiTask.OnApiResponseExListener<Subscriptions> responseListener =
                new OtoApiTask.OnApiResponseExListener<Subscriptions>() {
                    @Override
                    public void onApiResponse(Subscriptions result, OtoApiException exception) {
                        // On a valid reply the map is merged, the expiration moves one day ahead
                        // and the data is saved; otherwise errors are shown and the cached state
                        // is left unchanged.
                        boolean isValid = BaseApiResponse.isValid(result, exception);
                        if (isValid) {
                            merge(result.subscriptions);
                            mExpiration = new Date(System.currentTimeMillis() + DATA_EXPIRATION_MILLIS);
                            save();
                        } else {
                            BaseApiResponse.showErrors(result, exception);
                        }
                        // Runs after the state update in both outcomes, so the listener sees the
                        // merged map.
                        if (listener !=  null) listener.onSyncEnd(isValid);
                    }
                };

        ReservationsUrl url = ReservationsUrl.forSubscriptionsAll();
        OtoApiTask.factory(Subscriptions.class, responseListener).execute(url);
    }

    /**
     * Routes missing from the incoming map are not removed here; only the expiry sweep below
     * removes entries. Example: stored {1, 2}, incoming {2, 3}: route 2 is updated, 3 is added,
     * and 1 stays unless isExpired reports it.
     */
    public void merge(Map<Integer, Subscriptions.Subscription> subscriptions) {
        Context context = IocApplication.getAppContext();
        for (Map.Entry<Integer, Subscriptions.Subscription> e : subscriptions.entrySet()) {
            int idRoute = e.getKey();
            if (!mAlarmSubscriptions.containsKey(idRoute)) {
                mAlarmSubscriptions.put(idRoute, new AlarmSubscription());
            }
            mAlarmSubscriptions.get(idRoute).update(context, e.getValue());
        }
        // do some garbage collection
        Iterator<Map.Entry<Integer, AlarmSubscription>> it = mAlarmSubscriptions.entrySet().iterator();
        // Uses the iterator's remove so entries can be dropped during the loop, and each alarm is
        // cancelled before its entry is removed.
        while (it.hasNext()) {
            Map.Entry<Integer, AlarmSubscription> e = it.next();
            if (e.getValue().isExpired()) {
                e.getValue().cancelAlarm(context);
                it.remove();
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    public void merge(Subscriptions.Subscription subscription) {
        Map<Integer, Subscriptions.Subscription> map = new HashMap<>();
        map.put(subscription.idRoute, subscription);
        merge(map);
        save();
    }

    /**
     * Cancels alarms but keeps the entries, so restoreAll can schedule them again.
     */
    public void cancelAll(Context context) {
        for (Map.Entry<Integer, AlarmSubscription> a : mAlarmSubscriptions.entrySet()) {
            a.getValue().cancelAlarm(context);
        }
    }

    public void restoreAll(Context context) {
        for (Map.Entry<Integer, AlarmSubscription> a : mAlarmSubscriptions.entrySet()) {
            restoreAlarm(context, a.getKey());
        }
    }

    /**
     * Ignores route ids with no entry.
     */
    public void restoreAlarm(Context context, int idRoute) {
        AlarmSubscription a = mAlarmSubscriptions.get(idRoute);
        if (a != null) a.restoreAlarm(context);
    }

    /**
     * Passes user id 0; what that selects is decided by ReservationsUrl.
     */
    public void subscribe(int idRoute, final OnSubscribeListener listener, Context loaderContext) {
        subscribe(idRoute, 0, listener, loaderContext);
    }

    public void subscribe(int idRoute, int idUser, final OnSubscribeListener listener, Context loaderContext) {
        OtoApiTask.OnApiResponseExListener<SubscribeResponse> responseListener =
                new OtoApiTask.OnApiResponseExListener<SubscribeResponse>() {
                    @Override
                    public void onApiResponse(SubscribeResponse result, OtoApiException exception) {
                        boolean isValid = BaseApiResponse.isValid(result, exception);
                        if (!isValid) {
                            BaseApiResponse.showErrors(result, exception);
                        }
                        // The map is not updated here; only the status is passed on.
                        if (listener != null) listener.onSubscribe(isValid ? result.status : null);
                    }
                };

        ReservationsUrl url = ReservationsUrl.forSubscribe(idRoute, idUser);
        // Ties a progress loader to the given context while the request runs.
        OtoApiTask.factory(SubscribeResponse.class, responseListener)
                .showLoaderForContext(loaderContext).execute(url);
    }

    public void unsubscribe(int idRoute, final OnSubscribeListener listener, Context loaderContext) {
        unsubscribe(idRoute, 0, listener, loaderContext);
    }

    public void unsubscribe(int idRoute, int idUser, final OnSubscribeListener listener, Context loaderContext) {
        OtoApiTask.OnApiResponseExListener<SubscribeResponse> responseListener =
                new OtoApiTask.OnApiResponseExListener<SubscribeResponse>() {
                    @Override
                    public void onApiResponse(SubscribeResponse result, OtoApiException exception) {
                        boolean isValid = BaseApiResponse.isValid(result, exception);
                        if (!isValid) {
                            BaseApiResponse.showErrors(result, exception);
                        }
                        if (listener != null) listener.onSubscribe(isValid ? result.status : null);
                    }
                };

        ReservationsUrl url = ReservationsUrl.forUnsubscribe(idRoute, idUser);
        OtoApiTask.factory(SubscribeResponse.class, responseListener)
                .showLoaderForContext(loaderContext).execute(url);
    }

    public void isSubscriber(int idRoute, final OnIsSubscriberListener listener, Context loaderContext) {
        isSubscriber(idRoute, 0, listener, loaderContext);
    }

    public void isSubscriber(int idRoute, int idUser, final OnIsSubscriberListener listener, Context loaderContext) {
        OtoApiTask.OnApiResponseExListener<IsSubscriberResponse> responseListener =
                new OtoApiTask.OnApiResponseExListener<IsSubscriberResponse>() {
                    @Override
                    public void onApiResponse(IsSubscriberResponse result, OtoApiException exception) {
                        boolean isValid = BaseApiResponse.isValid(result, exception);
                        if (!isValid) {
                            BaseApiResponse.showErrors(result, exception);
                        }
                        // Short-circuits, so result.status is read only for a valid reply.
                        if (listener != null) listener.onSubscriber(isValid && result.status);
                    }
                };

        ReservationsUrl url = ReservationsUrl.forIsSubscriber(idRoute, idUser);
        OtoApiTask.factory(IsSubscriberResponse.class, responseListener)
                .showLoaderForContext(loaderContext).execute(url);
    }

    @Override
    public void onLogin(OtoSession session) {
        Log.d(TAG, "onLogin");
        load();
    }

    @Override
    public void onLogout(OtoSession session) {
        Log.d(TAG, "onLogout");
        Context context = IocApplication.getAppContext();
        for (Map.Entry<Integer, AlarmSubscription> a : mAlarmSubscriptions.entrySet()) {
            a.getValue().cancelAlarm(context);
        }
    }

}
