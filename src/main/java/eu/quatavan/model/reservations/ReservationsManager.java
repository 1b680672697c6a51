/*
 * Keeps an in-memory cache of reservations, indexed by reservation id and grouped by route id, and
 * hands them out through callbacks. It fetches from the API when the cache is stale or lacks the
 * entry. Every merge stores a reservation and its route link and pushes the expiry three hours
 * ahead, and isValid compares the current time with that expiry. Create and manage calls send
 * requests through OtoApiTask and report success to a status listener, and manage also updates the
 * cached status. MQTT pushes update the cache and are offered to registered listeners, and a
 * system notification is posted only when no listener reports the push as handled.
 */
package eu.quatavan.model.reservations;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.reservations.api.ManageResponse;
import eu.quatavan.model.reservations.api.Reservation;
import eu.quatavan.model.reservations.api.ReservationsResponse;
import eu.quatavan.model.reservations.api.ReservationsUrl;
import eu.quatavan.model.reservations.api.ReserveResponse;
import eu.quatavan.model.routes.RoutesManager;
import eu.quatavan.mqtt.api.MqttNotificationPush;
import eu.quatavan.mqtt.api.MqttReservationPush;
import eu.quatavan.mqtt.api.MqttReservationStatusChangePush;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReservationsManager {

    private static final String TAG = ReservationsManager.class.getCanonicalName();

    /**
     * Created lazily by getInstance without any locking.
     */
    private static ReservationsManager mInstance;
    /**
     * Cache lifetime after the latest merge: 1000 * 60 * 60 * 3 = 10,800,000 ms, which fits in an
     * int.
     */
    private static final int EXPIRATION_TIME_MSEC = 1000 * 60 * 60 * 3; // 3hours

    /**
     * Push listeners. Every access synchronizes on this list itself.
     */
    private final List<OnMqttReservationListener> mCallbacks = new ArrayList<>();

    /**
     * Cached reservations keyed by idReservation.
     */
    private SparseArray<Reservation> mReservations;
    /**
     * For each idRoute, the ids of its reservations, each listed once, in the order they were
     * first merged.
     */
    private SparseArray<List<Integer>> mResRoutes;
    /**
     * Instant after which the cache counts as stale.
     */
    private Date mExpiration;

    private ReservationsManager() {
        mReservations = new SparseArray<>();
        mResRoutes = new SparseArray<>();
        // Starts one second in the past, so isValid is false until the first merge and the first
        // lookups go to the API.
        mExpiration = new Date(System.currentTimeMillis() - 1000);
    }

    public static ReservationsManager getInstance() {
        if (mInstance == null) {
            mInstance = new ReservationsManager();
        }
        return mInstance;
    }

    /**
     * Empties both maps but leaves mExpiration as it is. Lookups still reach the API afterwards,
     * because they also check that the id or route is present.
     */
    public void clear() {
        mReservations.clear();
        mResRoutes.clear();
    }

    /**
     * A null response or a null list is ignored. Otherwise the reservations are merged in order,
     * so a later duplicate id replaces an earlier one.
     */
    public void merge(ReservationsResponse data) {
        if (data == null || data.reservations == null) {
            return;
        }
        for (Reservation res : data.reservations) {
            merge(res);
        }
    }

    /**
     * res and res.route must be non-null. The reservation replaces any cached one with the same
     * id, and its id is linked to its route only once. The expiry moves to now plus three hours,
     * even when only a single pushed reservation is merged.
     */
    public void merge(Reservation res) {
        mReservations.put(res.idReservation, res);
        if (mResRoutes.get(res.route.idRoute) == null) {
            mResRoutes.put(res.route.idRoute, new ArrayList<Integer>());
        }
        // indexOf boxes the int to an Integer and compares by equals, so the id is added only if
        // it is absent.
        if (mResRoutes.get(res.route.idRoute).indexOf(res.idReservation) == -1) {
            mResRoutes.get(res.route.idRoute).add(res.idReservation);
        }
        mExpiration = new Date(System.currentTimeMillis() + EXPIRATION_TIME_MSEC);
    }

    /**
     * A merge at time t keeps the cache valid until t + 10,800,000 ms.
     */
    public boolean isValid() {
        return new Date().before(mExpiration);
    }


    //---------------------------------------------------------------------
    // GETTERS
    //---------------------------------------------------------------------

    public void getReservation(final int idReservation, final OnReservationResponse listener) {
        // Serves from the cache when it is fresh and holds the id. Otherwise it fetches that
        // reservation by id, merges the response and reports the cached entry. On a failed request
        // the errors are shown and the listener is not called.
        if (!isValid() || mReservations.indexOfKey(idReservation) < 0) {
            OtoApiTask.OnApiResponseExListener<ReservationsResponse> l =
                    new OtoApiTask.OnApiResponseExListener<ReservationsResponse>() {
                        @Override
                        public void onApiResponse(ReservationsResponse result, OtoApiException exception) {
                            if (!BaseApiResponse.isValid(result, exception)) {
                                BaseApiResponse.showErrors(result, exception);
                                return;
                            }
                            merge(result);
                            if (listener != null) {
                                // Reads the result back from the map rather than from the
                                // response, so the listener gets null if the id was never cached.
                                listener.onResponse(mReservations.get(idReservation));
                            }

                        }
                    };
            ReservationsUrl url = ReservationsUrl.forReservationById(idReservation);
            OtoApiTask.factory(ReservationsResponse.class, l).execute(new OtoApiUrl[]{url});

        } else {
            if (listener != null) {
                listener.onResponse(mReservations.get(idReservation));
            }
        }
    }


    public void getReservationsByRoute(final int idRoute, final OnReservationsResponse listener) {
        Log.d(TAG, "getReservationsByRoute: idRoute=" + idRoute);
        // Serves the route's cached list when the cache is fresh. Otherwise it fetches by route,
        // and the callback then receives the server's list, not the cache. On failure the errors
        // are shown and the listener is not called.
        if (!isValid() || mResRoutes.get(idRoute) == null) {
            OtoApiTask.OnApiResponseExListener<ReservationsResponse> l =
                    new OtoApiTask.OnApiResponseExListener<ReservationsResponse>() {
                        @Override
                        public void onApiResponse(ReservationsResponse result, OtoApiException exception) {
                            if (!BaseApiResponse.isValid(result, exception)) {
                                BaseApiResponse.showErrors(result, exception);
                                return;
                            }
                            // Creates an empty entry so that a route without reservations counts
                            // as loaded, and later calls skip the network while isValid holds.
                            if (mResRoutes.get(idRoute) == null) {
                                mResRoutes.put(idRoute, new ArrayList<Integer>());
                            }
                            merge(result);
                            if (listener != null) {
                                listener.onResponse(result.reservations);
                            }

                        }
                    };
            ReservationsUrl url = ReservationsUrl.forReservationByRoute(idRoute);
            OtoApiTask.factory(ReservationsResponse.class, l).execute(new OtoApiUrl[]{url});


        } else if (listener != null) {
            // Builds a new list from the cached ids, in the order they were first merged.
            List<Reservation> response = new ArrayList<>();
            for (Integer i : mResRoutes.get(idRoute)) {
                response.add(mReservations.get(i));
            }
            if (listener != null) {
                listener.onResponse(response);
            }
        }
    }

    //---------------------------------------------------------------------
    // CREATE RESERVATION
    //---------------------------------------------------------------------

    public void reserve(RoutesManager.RouteContext ctx, int rooms, Date date,
                        final OnReservationStatusListener listener, Context loaderContext) {
        // Books rooms on ctx's route for one date. The listener gets false after the errors are
        // shown, or true on success. The cache is not touched.
        OtoApiTask.OnApiResponseExListener<ReserveResponse> l =
                new OtoApiTask.OnApiResponseExListener<ReserveResponse>() {
                    @Override
                    public void onApiResponse(ReserveResponse result, OtoApiException exception) {
                        boolean isValid = BaseApiResponse.isValid(result, exception);
                        if (!isValid) {
                            BaseApiResponse.showErrors(result, exception);
                        }
                        if (listener != null) {
                            listener.onReservationStatus(isValid);
                        }
                    }
                };

        // addContext attaches ctx's from and to values and their points to the request.
        ReservationsUrl url = ReservationsUrl.forReserve(ctx.idRoute, rooms, date)
                .addContext(ctx.from, ctx.fromPt, ctx.to, ctx.toPt);

        OtoApiTask.factory(ReserveResponse.class, l)
                .showLoaderForContext(loaderContext).execute(new OtoApiUrl[]{url});
    }

    public void reserve(RoutesManager.RouteContext ctx, int rooms, int days, Date dateFrom, Date dateTo,
                        final OnReservationStatusListener listener, Context loaderContext) {
        // Same flow as the single-date reserve, but for the span from dateFrom to dateTo together
        // with the days count.
        OtoApiTask.OnApiResponseExListener<ReserveResponse> l =
                new OtoApiTask.OnApiResponseExListener<ReserveResponse>() {
                    @Override
                    public void onApiResponse(ReserveResponse result, OtoApiException exception) {
                        boolean isValid = BaseApiResponse.isValid(result, exception);
                        if (!isValid) {
                            BaseApiResponse.showErrors(result, exception);
                        }
                        if (listener != null) {
                            listener.onReservationStatus(isValid);
                        }
                    }
                };

        ReservationsUrl url = ReservationsUrl.forReserve(ctx.idRoute, rooms, days, dateFrom, dateTo)
                .addContext(ctx.from, ctx.fromPt, ctx.to, ctx.toPt);

        OtoApiTask.factory(ReserveResponse.class, l)
                .showLoaderForContext(loaderContext).execute(new OtoApiUrl[]{url});
    }


    //---------------------------------------------------------------------
    // MANAGE
    //---------------------------------------------------------------------

    public void accept(int idReservation, OnReservationStatusListener l) {
        // accept, decline, cancel, restore and cancelTrip differ only in the URL they hand to
        // manage.
        manage(idReservation, ReservationsUrl.forAccept(idReservation), l);
    }

    public void decline(int idReservation, OnReservationStatusListener l) {
        manage(idReservation, ReservationsUrl.forDecline(idReservation), l);
    }

    /**
     * who is only forwarded to the URL builder.
     */
    public void cancel(int idReservation, ReservationsUrl.UserType who, OnReservationStatusListener l) {
        ReservationsUrl url = ReservationsUrl.forCancel(idReservation, who);
        manage(idReservation, url, l);
    }

    public void restore(int idReservation, ReservationsUrl.UserType who, OnReservationStatusListener l) {
        ReservationsUrl url = ReservationsUrl.forRestore(idReservation, who);
        manage(idReservation, url, l);
    }

    public void cancelTrip(int idReservation, Date dateIdentifier, OnReservationStatusListener l) {
        ReservationsUrl url = ReservationsUrl.forCancelTrip(idReservation, dateIdentifier);
        manage(idReservation, url, l);
    }


    /**
     * Sends the action and, on success, copies the returned status into the cached reservation.
     * The listener gets true only when the reservation is in the cache, so a successful action on
     * an uncached id reports false. A failed request shows errors and does not call the listener.
     */
    private void manage(final int idReservation, final ReservationsUrl url, final OnReservationStatusListener listener) {
        Log.d(TAG, "manage: idReservation=" + url.get("idReservation") + ", action=" + url.get("action"));
        OtoApiTask.OnApiResponseExListener<ManageResponse> l =
                new OtoApiTask.OnApiResponseExListener<ManageResponse>() {
                    @Override
                    public void onApiResponse(ManageResponse result, OtoApiException exception) {
                        if (!BaseApiResponse.isValid(result, exception)) {
                            BaseApiResponse.showErrors(result, exception);
                            return;
                        }
                        Log.d(TAG, "manageResponse: idReservation=" +
                                idReservation + ", newStatus=" + result.status);
                        Reservation res = mReservations.get(idReservation);
                        // A null status in the response leaves the cached status unchanged.
                        if (res != null && result.status != null) {
                            res.status = result.status;
                        }
                        if (listener != null) {
                            listener.onReservationStatus(res != null);
                        }
                    }

                };


        OtoApiTask.factory(ManageResponse.class, l).execute(new OtoApiUrl[]{url});

    }

    //---------------------------------------------------------------------
    // PUSH
    //---------------------------------------------------------------------

    public interface OnMqttReservationListener {

        /**
         * Return true when the new reservation was dealt with; if any listener returns true, the
         * system notification is not posted.
         */
        boolean onMqttReservation(Reservation res);

        /**
         * Same contract for a status change of a reservation that is already cached.
         */
        boolean onMqttReservationStatusChange(int idReservation, Reservation.ReservationStatus status);
    }

    /**
     * Null and already registered listeners are ignored, so each listener is called at most once
     * per push.
     */
    public final void addReservationCallback(OnMqttReservationListener callback) {
        synchronized (mCallbacks) {
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    /**
     * Removing a listener that is not registered changes nothing.
     */
    public final void removeReservationCallback(OnMqttReservationListener callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Calls every listener even after one returns true, because |= does not short-circuit, and the
     * result is true if any listener returns true. Listeners run while the list is being iterated
     * under its lock, so they must not add or remove callbacks from inside the callback.
     */
    private boolean postNewReservation(Reservation reservation) {
        boolean handled = false;
        synchronized (mCallbacks) {
            for (OnMqttReservationListener callback : mCallbacks) {
                handled |= callback.onMqttReservation(reservation);
            }
        }
        return handled;
    }

    /**
     * Same rules as postNewReservation, applied to status changes.
     */
    private boolean postReservationStatusChange(int idReservation, Reservation.ReservationStatus status) {
        boolean handled = false;
        synchronized (mCallbacks) {
            for (OnMqttReservationListener callback : mCallbacks) {
                handled |= callback.onMqttReservationStatusChange(idReservation, status);
            }
        }
        return handled;
    }


    public void onMqttReservation(MqttReservationPush push) {
        Log.d(TAG, "onMqttReservationStatusChange: idReservation=" +
                push.reservation.idReservation + ", status=" + push.reservation.status);
        // Merged before listeners run, so a listener calling getReservation finds the reservation
        // and the expiry is renewed.
        merge(push.reservation); // stores the reservation with its current status

        boolean handled = postNewReservation(push.reservation);
        if (!handled) {
            postNotification(push);
        }
    }

    public void onMqttReservationStatusChange(MqttReservationStatusChangePush push) {
        Log.d(TAG, "onMqttReservationStatusChange: idReservation=" +
                push.reservationStatusChange.idReservation + ", status=" + push.reservationStatusChange.status);
        boolean handled = false;
        // Only a reservation that is already cached is updated and offered to listeners. For an
        // unknown id, the push goes straight to a notification.
        Reservation res = mReservations.get(push.reservationStatusChange.idReservation);
        if (res != null) { // Reservation in memory needs to be updated
            res.status = push.reservationStatusChange.status;
            handled = postReservationStatusChange(push.reservationStatusChange.idReservation,
                    push.reservationStatusChange.status);
        }
        if (!handled) {
            postNotification(push);
        }
    }

    private void postNotification(MqttNotificationPush notif) {
        // The push builds its own notification, using the application context.
        Context context = IocApplication.getAppContext();
        notif.sendNotification(context);
    }


    //---------------------------------------------------------------------
    // INTERFACES
    //---------------------------------------------------------------------

    public interface OnReservationResponse {
        void onResponse(Reservation reservation);
    }

    public interface OnReservationsResponse {
        void onResponse(List<Reservation> reservations);
    }

    /**
     * isValid is true on success. For manage calls it also requires the reservation to be cached.
     */
    public interface OnReservationStatusListener {
        void onReservationStatus(boolean isValid);
    }
}
