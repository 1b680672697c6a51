/*
 * Keeps a process-wide cache of reservation details and per-reservation change history, filled
 * from REST calls and MQTT pushes, and runs the reserve, accept, decline and cancel requests.
 * getReservation answers from the cache only while a single three-hour expiry has not passed;
 * every merge pushes that expiry forward. Otherwise the details are fetched and merged first.
 * Status changes from server replies and pushes are written into cached entries in place. Pushes
 * are fanned out to registered listeners, whose answers decide whether a status-change
 * notification is posted. ReservationContext carries the parameters of a new reservation and
 * round-trips them through a Parcel.
 */
package eu.quatavan.model.reservation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import eu.quatavan.R;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.route.RouteManager;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.mqtt.api.MqttReservationAddedPush;
import eu.quatavan.mqtt.api.MqttReservationStatusChangePush;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.reservation.Reservation;
import eu.quatavan.rest.model.reservation.ReservationApi;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.reservation.ReservationHistory;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.model.route.RouteDetails;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.model.suggestion.SuggestionDetails;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.ParcelableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReservationManager {
    private static final String TAG = ReservationManager.class.getName();
    private static ReservationManager mInstance = null;

    /**
     * Cache lifetime in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000, three hours, which fits in
     * an int.
     */
    private final static int EXPIRATION_TIME_MSEC = 3 * 60 * 60 * 1000;

    /**
     * Listeners for pushed reservation events; every read and write happens in a block
     * synchronized on this list.
     */
    private final List<OnMqttReservationListener> mCallbacks = new ArrayList<>();

    /**
     * Details keyed by idReservation; merge replaces entries, and updateStatus and status pushes
     * change their status in place.
     */
    private SparseArray<ReservationDetails> mReservations = new SparseArray<>();
    /**
     * Change history per reservation id, grown only by getHistory.
     */
    private SparseArray<List<ReservationHistory>> mResHistory = new SparseArray<>();

    /**
     * Starts one second in the past, so isValid() is false until the first merge and
     * getReservation goes to the server.
     */
    private Date mExpiration = new Date(System.currentTimeMillis() - 1000);

    /**
     * One handler serves both push types by dispatching on the runtime class; a message matching
     * neither is ignored.
     */
    OtoSession.MqttCallback mMqttCallback = (message) -> {
        if (message instanceof MqttReservationAddedPush) {
            onMqttReservation((MqttReservationAddedPush) message);
        }
        if (message instanceof MqttReservationStatusChangePush) {
            onMqttReservationStatusChange((MqttReservationStatusChangePush) message);
        }
    };

    /**
     * Construction subscribes the handler for both push classes, so pushes update the cache from
     * the first getInstance() call on.
     */
    private ReservationManager() {
        OtoSession.getInstance().addCallback(mMqttCallback, MqttReservationAddedPush.class);
        OtoSession.getInstance().addCallback(mMqttCallback, MqttReservationStatusChangePush.class);
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ReservationManager getInstance() {
        if (mInstance == null) {
            mInstance = new ReservationManager();
        }
        return mInstance;
    }

    /**
     * Empties only the details map; the history cache and the expiry stamp stay. After this, every
     * getReservation misses and fetches from the server.
     */
    public void clear() {
        mReservations.clear();
    }

    /**
     * A null or empty list is a no-op and does not refresh the expiry; otherwise each item goes
     * through the single-item merge.
     */
    public void merge(List<ReservationDetails> reservations) {
        if (reservations != null && reservations.size() != 0) {
            for (ReservationDetails res : reservations) {
                merge(res);
            }
        }
    }

    /**
     * Replaces any entry with the same id and moves the whole cache's expiry to three hours from
     * now. One fresh entry therefore keeps older entries valid too.
     */
    public void merge(ReservationDetails reservation) {
        mReservations.put(reservation.idReservation, reservation);
        mExpiration = new Date(System.currentTimeMillis() + ReservationManager.EXPIRATION_TIME_MSEC);
    }

    /**
     * True while now is strictly before the shared expiry; entries have no age of their own.
     */
    public boolean isValid() {
        return new Date().before(mExpiration);
    }

    /**
     * An unknown id or a null status leaves the cache untouched. The result is true in every case,
     * and accept and decline pass it on to their listeners.
     */
    private boolean updateStatus(int idReservation, Reservation.Status newStatus) {
        Log.d(TAG, "updateStatus: idReservation=" + idReservation + ", newStatus=" + newStatus);
        ReservationDetails reservation = mReservations.get(idReservation);
        if (reservation != null && newStatus != null) {
            reservation.status = newStatus;
        }
        return true;
    }

    /**
     * Served from the cache only when the cache is unexpired and holds the id. The listener is
     * then called before this method returns. A null listener is allowed on every path.
     */
    public void getReservation(int idReservation, OnReservationResponse listener) {
        if (isValid() && mReservations.indexOfKey(idReservation) >= 0) {
            if (listener != null) {
                listener.onResponse(mReservations.get(idReservation));
            }
            return;
        }

        // On a miss the details are fetched. On failure the error is shown and the listener is
        // never called.
        ReservationApi.getDetails(idReservation, new RestCallback<ReservationApi.ReservationResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override
            public void success(ReservationApi.ReservationResponse reservationResponse, Response response) {
                // Merging refreshes the expiry. The listener then receives whatever is stored
                // under the requested id, so it gets null if the response did not contain that id.
                ReservationManager.this.merge(reservationResponse.details);
                if (listener != null) {
                    listener.onResponse(mReservations.get(idReservation));
                }
            }
        });
    }

    /**
     * The id of the last cached history item is sent as lastId; with nothing cached for this
     * reservation, lastId is null.
     */
    public void getHistory(int idReservation, OnReservationHistory listener) {
        final Integer lastId;
        if (mResHistory.get(idReservation) != null && !mResHistory.get(idReservation).isEmpty()) {
            lastId = mResHistory.get(idReservation).get(mResHistory.get(idReservation).size() - 1).id;
        } else {
            lastId = null;
        }

        ReservationApi.history(idReservation, lastId, new RestCallback<ReservationApi.ReservationHistoryResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                restError.show();
            }

            @Override
            public void success(ReservationApi.ReservationHistoryResponse reservationResponse, Response response) {
                List<ReservationHistory> history = mResHistory.get(idReservation);
                List<ReservationHistory> newHistory = reservationResponse.history;
                // New items are ordered by change time, ascending, before they are stored or
                // appended.
                Collections.sort(newHistory, (o1, o2) -> o1.dtChange.compareTo(o2.dtChange));
                // For the first response the sorted list object itself becomes the cache entry, so
                // later appends add to that same list.
                if (history == null) {
                    history = newHistory;
                    mResHistory.append(idReservation, newHistory);
                } else {
                    // Example: the cached ids end with 7 and the response holds ids 6, 8 and 9, so
                    // only 8 and 9 are appended, in sorted order. An empty cached list gives a
                    // null bound, and every item is taken.
                    final Integer cachedLastId = history.isEmpty() ? null : history.get(history.size() - 1).id;
                    for (ReservationHistory item : newHistory) {
                        // Items at or below the newest cached id are skipped, so repeated
                        // responses add no duplicates.
                        if (cachedLastId == null || item.id > cachedLastId) {
                            history.add(item);
                        }
                    }
                }

                // The listener gets the whole cached list, not only the items added by this
                // response.
                if (listener != null) {
                    listener.onResponse(history);
                }
            }
        });
    }

    /**
     * Both outcomes call listener without a null check, so it must be non-null. On success only
     * the new id is passed on; the cache is not updated.
     */
    public void reserve(ReservationContext context, OnReserveResponse listener) {
        ReservationApi.reserve(context, new RestCallback<ReservationApi.ReserveResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                listener.onError(restError);
            }

            @Override
            public void success(ReservationApi.ReserveResponse reserveResponse, Response response) {
                listener.onSuccess(reserveResponse.idReservation);
            }
        });
    }

    /**
     * Accepts in the driver role. On failure the listener gets false with the error, which is not
     * shown here. On success the returned status is written into the cache.
     */
    public void accept(final int idReservation, final OnManageReservationListener listener) {
        ReservationApi.accept(idReservation, Role.DRIVER, new RestCallback<ReservationApi.ManageResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                if (listener != null) {
                    listener.onFinish(false, restError);
                }
            }

            @Override
            public void success(ReservationApi.ManageResponse manageResponse, Response response) {
                // updateStatus always returns true, so success is true whenever the server call
                // succeeds.
                boolean success = false;
                success |= ReservationManager.this.updateStatus(idReservation, manageResponse.status);
                if (listener != null) {
                    listener.onFinish(success, null);
                }
            }
        });
    }

    /**
     * Declines in the driver role; error and success handling match accept().
     */
    public void decline(final int idReservation, final OnManageReservationListener listener) {
        ReservationApi.decline(idReservation, Role.DRIVER, new RestCallback<ReservationApi.ManageResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError error) {
                if (listener != null) {
                    listener.onFinish(false, restError);
                }
            }

            @Override
            public void success(ReservationApi.ManageResponse manageResponse, Response response) {
                boolean success = false;
                success |= ReservationManager.this.updateStatus(idReservation, manageResponse.status);
                if (listener != null) {
                    listener.onFinish(success, null);
                }
            }
        });
    }

    /**
     * Asks for confirmation before cancelling under the given role. The listener gets one onFinish
     * per outcome: false with no error if the user backs out, false with the error if the request
     * fails, and true once the cancellation has succeeded. activity must be non-null, since it
     * builds the dialogs and is queried on success.
     */
    public void cancel(final int idReservation, final Role role, final OnManageReservationListener listener, final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(R.string.are_you_sure)
                .setTitle(R.string.cancelling_reservation)
                .setPositiveButton(R.string._delete, (dialog, id1) -> {
                    // The progress bar is shown only for activities of that base class; other
                    // activities get no progress indication.
                    if (activity instanceof BaseActionBarActivity) {
                        ((BaseActionBarActivity) activity).setProgressBarVisibility(View.VISIBLE);
                    }

                    ReservationApi.cancel(idReservation, role, new RestCallback<ReservationApi.ManageResponse>() {
                        @Override
                        public void failure(RestError restError, RetrofitError error) {
                            if (activity instanceof BaseActionBarActivity) {
                                ((BaseActionBarActivity) activity).setProgressBarVisibility(View.GONE);
                            }

                            // Unlike accept and decline, a failed cancel also shows the error to
                            // the user.
                            restError.show();
                            if (listener != null) {
                                listener.onFinish(false, restError);
                            }
                        }

                        @Override
                        public void success(ReservationApi.ManageResponse manageResponse, Response response) {
                            if (activity instanceof BaseActionBarActivity) {
                                ((BaseActionBarActivity) activity).setProgressBarVisibility(View.GONE);
                            }

                            // The cached status is updated before any dialog is shown; the boolean
                            // result is not needed.
                            ReservationManager.this.updateStatus(idReservation, manageResponse.status);

                            // The success dialog appears only while the activity is not finishing;
                            // otherwise the listener is told of success directly.
                            if (!activity.isFinishing()) {
                                showCancelConfirmationDialog(activity, listener);
                            } else if (listener != null) {
                                listener.onFinish(true, null);
                            }
                        }
                    });
                })
                .setNegativeButton(R.string._cancel, (dialog, id) -> {
                    // dismiss() does not fire the cancel listener below, so this path reports to
                    // the listener only once.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onFinish(false, null);
                    }
                })
                .setOnCancelListener((dialog) -> {
                    // Backing out of the dialog counts as not cancelled, with no error.
                    if (listener != null) {
                        listener.onFinish(false, null);
                    }
                });
        builder.show();
    }

    /**
     * Both confirming and backing out report true, because the request has already succeeded by
     * the time this dialog appears.
     */
    private void showCancelConfirmationDialog(final Activity activity, final OnManageReservationListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.conversation_cancel_success)
                .setTitle(R.string.cancelling_reservation)
                .setPositiveButton(R.string._ok, (dialog, id) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onFinish(true, null);
                    }
                })
                .setOnCancelListener((dialog) -> {
                    if (listener != null) {
                        listener.onFinish(true, null);
                    }
                })
                .show();
    }

    /**
     * Null and already registered listeners are ignored, so each listener is called at most once
     * per push.
     */
    public final void addReservationCallback(OnMqttReservationListener listener) {
        synchronized (mCallbacks) {
            if (listener != null && !mCallbacks.contains(listener)) {
                mCallbacks.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public final void removeReservationCallback(OnMqttReservationListener listener) {
        synchronized (mCallbacks) {
            if (listener != null) {
                mCallbacks.remove(listener);
            }
        }
    }

    /**
     * Every listener is called even after one returns true, because |= does not short-circuit. The
     * result is true if any listener returned true.
     */
    private boolean postNewReservation(ReservationDetails data) {
        synchronized (mCallbacks) {
            boolean res = false;
            for (OnMqttReservationListener l : mCallbacks) {
                res |= l.onMqttReservation(data);
            }
            return res;
        }
    }

    private boolean postReservationStatusChange(int idReservation, Reservation.Status status) {
        synchronized (mCallbacks) {
            boolean res = false;
            for (OnMqttReservationListener l : mCallbacks) {
                res |= l.onMqttReservationStatusChange(idReservation, status);
            }
            return res;
        }
    }

    /**
     * Merging before notifying lets listeners that read the cache see the new reservation, and it
     * refreshes the cache expiry.
     */
    private void onMqttReservation(MqttReservationAddedPush data) {
        Log.d(TAG, "onMqttReservationStatusChange: idReservation=" + data.reservation.idReservation + ", status=" + data.reservation.status);
        merge(data.reservation);
        postNewReservation(data.reservation);
    }

    private void onMqttReservationStatusChange(MqttReservationStatusChangePush data) {
        Log.d(TAG, "onMqttReservationStatusChange: idReservation=" + data.idReservation + ", status=" + data.status + ", prevStatus=" + data.prevStatus);
        // Only an entry already in the cache is updated; a push for an unknown id adds nothing.
        ReservationDetails reservation = mReservations.get(data.idReservation);
        if (reservation != null) {
            reservation.status = data.status;
        }
        // Observers are always notified first. Because && short-circuits, the service check runs
        // only when no observer returned true.
        Context context = IocApplication.getAppContext();
        // send notification only if not handled by service nor by observers
        if (!postReservationStatusChange(data.idReservation, data.status) && !data.shouldServiceSendNotification(context)) {
            data.sendNotification(context);
        }
    }

    public interface OnReservationResponse {
        void onResponse(ReservationDetails data);
    }

    public interface OnReservationsResponse {
        void onResponse(List<ReservationDetails> data);
    }

    public interface OnReservationHistory {
        void onResponse(List<ReservationHistory> data);
    }

    /**
     * Receives the outcome of reserve(): the error on failure, or the id of the created
     * reservation.
     */
    public interface OnReserveResponse {
        void onError(RestError restError);

        void onSuccess(int idReservation);
    }

    /**
     * result is true only after a successful server call. error is set for failed requests and is
     * null when the user backed out.
     */
    public interface OnManageReservationListener {
        void onFinish(boolean result, RestError error);
    }

    /**
     * Only the status-change answer affects this class: true from any listener suppresses the
     * locally built notification.
     */
    public interface OnMqttReservationListener {
        boolean onMqttReservation(ReservationDetails reservation);

        boolean onMqttReservationStatusChange(int idReservation, Reservation.Status status);
    }

    /**
     * Reservation request parameters on top of the inherited route fields; passed to
     * ReservationApi.reserve and transferable as a Parcelable.
     */
    public static class ReservationContext extends RouteManager.RouteContext {

        private static final Reservation.Status DEFAULT_STATUS = Reservation.Status.WAITING;

        public Role role;
        public Integer idPassenger;
        public Integer idRoutePassenger;
        public Integer days;
        public Date dateFrom;
        public Date dateTo;
        public int rooms;
        public String description;
        public Reservation.Status status;

        public static final Parcelable.Creator<ReservationContext> CREATOR = new Parcelable.Creator<ReservationContext>() {
            @Override
            public ReservationContext createFromParcel(Parcel source) {
                return new ReservationContext(source);
            }

            @Override
            public ReservationContext[] newArray(int size) {
                return new ReservationContext[size];
            }
        };
        private static final int DEFAULT_ROOMS = 1;

        /**
         * A new context is a one-room passenger request in the waiting state; the other fields
         * start null.
         */
        public ReservationContext() {
            role = Role.PASSENGER;
            rooms = DEFAULT_ROOMS;
            status = DEFAULT_STATUS;
        }

        /**
         * Reads the superclass fields first, then this class's fields in exactly the order
         * writeToParcel writes them; a change to one order must be mirrored in the other. The
         * defaults set here are overwritten by the reads that follow.
         */
        protected ReservationContext(Parcel parcel) {
            super(parcel);
            rooms = DEFAULT_ROOMS;
            status = DEFAULT_STATUS;

            idPassenger = ParcelableUtils.readInteger(parcel);
            idRoutePassenger = ParcelableUtils.readInteger(parcel);
            role = ParcelableUtils.readEnum(parcel, Role.class);
            days = ParcelableUtils.readInteger(parcel);
            dateFrom = ParcelableUtils.readDate(parcel);
            dateTo = ParcelableUtils.readDate(parcel);
            // rooms is a primitive written with writeInt, so it is read raw rather than through
            // the helper.
            rooms = parcel.readInt();
            description = ParcelableUtils.readString(parcel);
            status = ParcelableUtils.readEnum(parcel, Reservation.Status.class);
        }

        /**
         * PERIODIC wins: with days set the result is PERIODIC even if date is also set. With
         * neither set the result is null.
         */
        public Route.DateType getDateType() {
            return days != null ? Route.DateType.PERIODIC : date != null ? Route.DateType.SET : null;
        }

        /**
         * Pairs a driver and a passenger from a suggestion. The route to book is the driver's,
         * while the passenger id, passenger route and both addresses come from the passenger side.
         * days is cleared so getDateType reports SET when the suggestion has a date. dateFrom is
         * the time of the FROM spot.
         */
        public void fill(SuggestionDetails routeSuggestion) {
            SuggestionDetails.Commuter driver = routeSuggestion.getCommuter(Role.DRIVER);
            SuggestionDetails.Commuter passenger = routeSuggestion.getCommuter(Role.PASSENGER);
            idRoute = driver.route.idRoute;
            idPassenger = passenger.user.idUser;
            idRoutePassenger = passenger.route.idRoute;
            from = passenger.route.addressFrom.full;
            fromPt = passenger.route.addressFrom.point;
            to = passenger.route.addressTo.full;
            toPt = passenger.route.addressTo.point;
            role = routeSuggestion.me.role;
            date = routeSuggestion.date;
            days = null;
            dateFrom = routeSuggestion.spots.getSpot(Spots.Spot.SpotType.FROM).time;
        }

        /**
         * Fills the inherited route fields, then sets role to passenger. date is copied from the
         * route only for the SET type and is not touched here for other types.
         */
        public void fill(RouteDetails routeDetails) {
            super.fill(routeDetails);
            this.role = Role.PASSENGER;
            switch (routeDetails.dateType) {
                case SET:
                    date = routeDetails.date;
                break;
                default:
                break;
            }
        }

        /**
         * Writes in the order the Parcel constructor reads, superclass fields first.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            ParcelableUtils.write(parcel, idPassenger);
            ParcelableUtils.write(parcel, idRoutePassenger);
            ParcelableUtils.write(parcel, role);
            ParcelableUtils.write(parcel, days);
            ParcelableUtils.write(parcel, dateFrom);
            ParcelableUtils.write(parcel, dateTo);
            parcel.writeInt(rooms);
            ParcelableUtils.write(parcel, description);
            ParcelableUtils.write(parcel, status);
        }

        /**
         * Zero: the parcel carries no special contents such as file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }
    }
}
