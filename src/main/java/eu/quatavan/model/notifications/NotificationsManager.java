/*
 * Keeps one shared in-memory cache of notifications, grouped by read state, and wraps the
 * notifications API calls around it. Fetches go through getNotifications, which answers from the
 * cache while it is valid for the requested type. Otherwise it requests the server, merges the
 * reply into the cache and answers with the sorted list. Mark-as-read and clear methods set the
 * unread flag to false on cached items and post a data change to the storage that holds the
 * callbacks registered here. All ordering uses NotificationsComparator, and on a request exception
 * the caller's listener is skipped and the error is shown instead.
 */
package eu.quatavan.model.notifications;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import eu.quatavan.R;
import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.EmptyResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.api.common.BooleanActionResponse;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.UnreadReadAllStorage;
import eu.quatavan.model.notifications.api.MarkAsReadResponse;
import eu.quatavan.model.notifications.api.Notifications;
import eu.quatavan.model.notifications.api.NotificationsUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The type Notifications manager.
 */
public class NotificationsManager {

    private static final String TAG = NotificationsManager.class.getCanonicalName();

    /**
     * Cache lifetime handed to the storage: 10 * 60 * 1000 = 600000 ms, which is ten minutes.
     */
    private static final int EXPIRATION_TIME_MSEC = 10 * 60 * 1000;

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * cache.
     */
    private static NotificationsManager mInstance = null;
    /**
     * Holds the cached items, grouped by UnreadReadAllStorage.Type; every read and write of
     * notification data in this class goes through it.
     */
    private UnreadReadAllStorage<NotificationItem> mNotifications = new UnreadReadAllStorage<>();

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static NotificationsManager getInstance() {
        if (mInstance == null) {
            mInstance = new NotificationsManager();
        }
        return mInstance;
    }

    private NotificationsManager() {
        // Sets the expiry window once, when the single instance is built.
        mNotifications.setExpirationTime(EXPIRATION_TIME_MSEC);
    }

    /**
     * Clear.
     */
    public void clear() {
        mNotifications.clear();
    }

    /**
     * Merge.
     *
     * @param data     the data
     * @param readType the read type
     */
    public void merge(Notifications data, UnreadReadAllStorage.Type readType) {
        // A null reply, or a reply without a notifications list, leaves the cache untouched.
        if (data == null || data.notifications == null) return;
        ArrayList<NotificationItem> list = new ArrayList<>();
        for (Notifications.Notification n : data.notifications) {
            NotificationItem notif = new NotificationItem(n);
            // Items failing NotificationItem.isValid are dropped; for valid ones, the value
            // returned by initialize() is what gets stored.
            if (notif.isValid()) {
                list.add(notif.initialize());
            }
        }
        // The filtered batch is stored under readType, so data fetched for UNREAD is merged as
        // UNREAD data.
        mNotifications.merge(list, readType);
    }

    /**
     * Is valid boolean.
     *
     * @param readType the read type
     * @return the boolean
     */
    public boolean isValid(UnreadReadAllStorage.Type readType) {
        return mNotifications.isValid(readType);
    }

    /**
     * Sets expired.
     */
    public void setExpired() {
        // Marks only the ALL set expired, then posts a data change so the storage's registered
        // callbacks see it.
        mNotifications.setExpired(UnreadReadAllStorage.Type.ALL);
        mNotifications.postDataChanged();
    }

    /**
     * Get list.
     *
     * @param readType the read type
     * @return the list
     */
    public List<NotificationItem> get(UnreadReadAllStorage.Type readType) {
        List<NotificationItem> list = mNotifications.get(readType);
        // Sorts the list returned by storage in place: highest priority first and, within a
        // priority, larger time first.
        Collections.sort(list, new NotificationsComparator());
        return list;
    }

    /**
     * Gets notifications.
     *
     * @param listener the listener
     * @param type     the type
     */
    public void getNotifications(final OnNotificationsResponse listener, final UnreadReadAllStorage.Type type) {
        // On a cache hit the listener is answered synchronously with the sorted list and no
        // request is made.
        if (isValid(type)) {
            if (listener != null) {
                listener.onResponse(get(type));
            }
        } else {
            OtoApiTask.OnApiResponseExListener<Notifications> l = new OtoApiTask.OnApiResponseExListener<Notifications>() {
                @Override
                public void onApiResponse(Notifications result, OtoApiException exception) {
                    // On failure the exception message is toasted and the listener is never
                    // called, so callers must not rely on a callback.
                    if (exception != null) {
                        IocApplication.showToast(exception.getMessage());
                    } else {
                        // Merging before get(type) means the listener receives the fresh server
                        // data already sorted.
                        merge(result, type);
                        if (listener != null) {
                            listener.onResponse(get(type));
                        }
                    }
                }
            };
            // Requests the getNotifications method, with a type parameter matching the requested
            // read state.
            NotificationsUrl.Builder builder = new NotificationsUrl.Builder()
                    .setMethod(NotificationsUrl.Builder.Method.GET_NOTIFICATIONS)
                    .setType(type);
            OtoApiTask.factory(Notifications.class, l).execute(builder.build());
        }
    }

    /**
     * Gets notifications top priority.
     *
     * @param listener the listener
     * @param type     the type
     */
    public void getNotificationsTopPriority(final OnNotificationsResponse listener, UnreadReadAllStorage.Type type) {
        // Wraps the caller's listener so the full list is cut down to its top priority group
        // before it is passed on.
        OnNotificationsResponse l = new OnNotificationsResponse() {
            @Override
            public void onResponse(List<NotificationItem> headers) {
                Collections.sort(headers, new NotificationsComparator());
                List<NotificationItem> result = new ArrayList<>();
                // After sorting, the first item has the highest priority; an empty list gives max
                // 0 and an empty result.
                int max = headers.size() > 0 ? headers.get(0).priority : 0;
                for (NotificationItem notif : headers) {
                    // Because the list is sorted by priority, the first different value ends the
                    // group; priorities [3, 3, 1] yield the two items with priority 3.
                    if (notif.priority != max) break;
                    result.add(notif);
                }
                // The outer listener is called without a null check, so here it must not be null,
                // unlike in getNotifications.
                listener.onResponse(result);
            }
        };
        getNotifications(l, type);
    }

    /**
     * Mark as read.
     *
     * @param idNotification the id notification
     * @param hash           the hash
     * @param listener       the listener
     */
    public void markAsRead(final int idNotification, String hash, final OnMarkAsReadResponse listener) {
        // The hash travels with the id as a separate request parameter.
        NotificationsUrl url = NotificationsUrl.forMarkAsRead(idNotification, hash);
        OtoApiTask.OnApiResponseExListener<MarkAsReadResponse> l = new OtoApiTask.OnApiResponseExListener<MarkAsReadResponse>() {

            @Override
            public void onApiResponse(MarkAsReadResponse result, OtoApiException exception) {
                if (exception != null) {
                    IocApplication.showToast(exception.getMessage());
                } else {
                    if (listener != null) {
                        // Reports true only when a reply arrived and its result flag is set; a
                        // null reply reports false.
                        listener.onResponse(result != null && result.result);
                    }
                    // The cached item is marked read after any reply without an exception, even
                    // when the server's result is false.
                    clearById(idNotification);
                }
            }
        };
        OtoApiTask.factory(MarkAsReadResponse.class, l).execute(url);
    }

    /**
     * Clear by id int.
     *
     * @param idNotification the id notification
     * @return the int
     */
    public int clearById(int idNotification) {
        Log.d(TAG, "onMarkAsRead: idNotification=" + idNotification);
        int affected = 0;
        // Looks up one cached notification by id; an unknown id leaves affected at 0.
        Notifications.Notification header = mNotifications.get(idNotification);
        if (header != null) {
            header.unread = false;
            affected++;
        }
        // A change is posted only when an item was found, so the return value is 0 or 1.
        if (affected > 0) {
            mNotifications.postDataChanged();
        }
        return affected;
    }

    /**
     * Clear by type int.
     *
     * @param type the type
     * @return the int
     */
    public int clearByType(NotificationType type) {
        int affected = 0;
        // Walks every cached item regardless of read state and marks each one of the given type as
        // read.
        List<NotificationItem> headers = mNotifications.get(UnreadReadAllStorage.Type.ALL);
        for (NotificationItem notif : headers) {
            if (notif.getType() == type) {
                notif.unread = false;
                affected++;
            }
        }
        // One change post covers the whole batch, and none is posted when no item matched.
        if (affected > 0) {
            mNotifications.postDataChanged();
        }
        return affected;
    }

    /**
     * Add notifications callback.
     *
     * @param callback the callback
     */
    public final void addNotificationsCallback(UnreadReadAllStorage.OnDataChangedListener callback) {
        // Registers the callback on the shared storage, which holds the data-change callbacks;
        // pair each add with removeNotificationsCallback.
        mNotifications.addDataChangeCallback(callback);
    }

    /**
     * Remove notifications callback.
     *
     * @param callback the callback
     */
    public final void removeNotificationsCallback(UnreadReadAllStorage.OnDataChangedListener callback) {
        mNotifications.removeDataChangeCallback(callback);
    }

    /**
     * The type Notifications comparator.
     */
    public static class NotificationsComparator implements Comparator<Notifications.Notification> {

        /**
         * Orders by priority descending, then by time descending, and returns 0 only when both are
         * equal. For example, priorities 1 and 4 give 1, so the right item goes first; equal
         * priorities with times 100 and 200 also give 1.
         */
        @Override
        public int compare(Notifications.Notification left, Notifications.Notification right) {
            int i = 0;
            if (left.priority == right.priority) {
                if (left.time < right.time) {
                    i = 1;
                } else if (left.time > right.time) {
                    i = -1;
                }
            } else {
                if (left.priority < right.priority) {
                    i = 1;
                } else {
                    i = -1;
                }
            }
            return i;
        }
    }

    /**
     * The interface On mark as read response.
     */
    public interface OnMarkAsReadResponse {
        /**
         * On response.
         *
         * @param result the result
         */
        void onResponse(boolean result);
    }

    /**
     * The interface On notifications response.
     */
    public interface OnNotificationsResponse {
        /**
         * On response.
         *
         * @param notifications the notifications
         */
        void onResponse(List<NotificationItem> notifications);
    }

    /**
     * Mark no vehicle.
     */
    public void markNoVehicle() {
        // Calls the noVehicle method and ignores a successful reply; only an exception is
        // reported.
        NotificationsUrl url = NotificationsUrl.forMarkNoVehicle();
        OtoApiTask.OnApiResponseExListener<EmptyResponse> l = new OtoApiTask.OnApiResponseExListener<EmptyResponse>() {

            @Override
            public void onApiResponse(EmptyResponse result, OtoApiException exception) {
                if (exception != null) {
                    IocApplication.showToast(exception.getMessage());
                }
            }
        };
        OtoApiTask.factory(EmptyResponse.class, l)
                  .execute(url);
    }

    /**
     * Send verify email.
     *
     * @param context the context
     */
    public void sendVerifyEmail(final Context context) {
        OtoApiTask.OnApiResponseExListener<BooleanActionResponse> listener = new OtoApiTask.OnApiResponseExListener<BooleanActionResponse>() {
            @Override
            public void onApiResponse(BooleanActionResponse response, OtoApiException exception) {
                // BaseApiResponse.isValid judges the reply and the exception together, and any
                // failure is reported through showErrors.
                if (!BaseApiResponse.isValid(response, exception)) {
                    BaseApiResponse.showErrors(response, exception);
                } else {
                    // Success is confirmed with a long toast, using the same context that was
                    // passed to the task.
                    Toast.makeText(context, R.string.profile_verify_email_sent, Toast.LENGTH_LONG).show();
                }
            }
        };
        NotificationsUrl url = NotificationsUrl.forSendVerifyEmail();
        // Passing the context together with showLoader(true) lets the task show a loader while the
        // request runs.
        OtoApiTask.factory(BooleanActionResponse.class, listener, context)
                  .showLoader(true)
                  .execute(url);
    }
}
