/*
 * Keeps a cache of the user's notifications in a NotificationStorage, split into UNREAD, READ and
 * ALL lists that expire after ten minutes. getNotifications serves a list from the cache while it
 * is valid and otherwise fetches it from NotificationApi and merges the result in. An MQTT
 * new-notification message expires the UNREAD list and triggers a refetch, and logout empties the
 * cache. Mark-as-read and remove requests go to the server first when the id is positive and
 * change the cache only if the server reports success; ids of zero or less are handled in the
 * cache alone.
 */
package eu.quatavan.model.notification;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import eu.quatavan.R;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.mqtt.MqttMessage;
import eu.quatavan.mqtt.api.MqttNewNotification;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.IntResponse;
import eu.quatavan.rest.model.notification.Notification;
import eu.quatavan.rest.model.notification.NotificationApi;
import eu.quatavan.rest.model.profile.ProfileApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.RestSubscriber;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Notifications manager singleton
 *
 */
public class NotificationsManager {
    private static final String TAG = NotificationsManager.class.getName();
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes; the constructor passes it to the storage as each
     * list's lifetime.
     */
    private static final int EXPIRATION_TIME_MSEC = 10 * 60 * 1000;
    private static NotificationsManager mInstance;
    /**
     * The one cache that every method of this singleton reads and mutates.
     */
    private NotificationStorage<NotificationItem> mStorage = new NotificationStorage<>();

    /**
     * Expiring UNREAD before the call is what makes getNotifications miss the cache and go to the
     * server; without it a still-valid cached list would be returned. The null listener means the
     * fetched items are only merged into storage.
     */
    OtoSession.MqttCallback mMqttCallback = new OtoSession.MqttCallback() {
        @Override
        public void onMqttMessage(MqttMessage message) {
            if (message instanceof MqttNewNotification) {
                mStorage.setExpired(NotificationStorage.Type.UNREAD);
                getNotifications(NotificationStorage.Type.UNREAD, null);
            }
        }
    };

    /**
     * Emptying the cache on logout means a later login starts with no items left from the previous
     * session.
     */
    OtoSession.LoginCallback mLoginCallback  = new OtoSession.LoginCallback() {
        @Override
        public void onLogout(OtoSession session) {
            clear();
        }

        @Override
        public void onLogin(OtoSession session) {
        }

        @Override
        public void onFlush(OtoSession session) {
        }
    };

    /**
     * Construction registers both session callbacks, the MQTT one only for MqttNewNotification
     * messages.
     */
    private NotificationsManager() {
        mStorage.setExpirationTime(EXPIRATION_TIME_MSEC);
        OtoSession.getInstance().addCallback(mLoginCallback);
        OtoSession.getInstance().addCallback(mMqttCallback, MqttNewNotification.class);
    }

    /**
     * Created lazily on the first call, which is also when the session callbacks get registered.
     */
    public static NotificationsManager getInstance() {
        if (mInstance == null) {
            mInstance = new NotificationsManager();
        }
        return mInstance;
    }

    public void clear() {
        mStorage.clear();
    }

    NotificationStorage<NotificationItem> getStorage() {
        return mStorage;
    }

    /**
     * Wraps each Notification in a NotificationItem, drops those whose isValid is false,
     * initializes the rest and hands them to storage under the given type. A null list is ignored.
     */
    public void merge(List<Notification> newNotifications, NotificationStorage.Type type) {
        if (newNotifications == null) {
            return;
        }
        List<NotificationItem> list = Stream.of(newNotifications)
                .map(NotificationItem::new)
                .filter(NotificationItem::isValid)
                .map(NotificationItem::initialize)
                .collect(Collectors.toList());
        mStorage.merge(list, type);
    }

    public boolean isValid(NotificationStorage.Type type) {
        return mStorage.isValid(type);
    }

    /**
     * Expiring all three lists makes the next getNotifications call fetch from the server
     * whichever type it asks for.
     */
    public void setExpired() {
        mStorage.setExpired(NotificationStorage.Type.UNREAD);
        mStorage.setExpired(NotificationStorage.Type.READ);
        mStorage.setExpired(NotificationStorage.Type.ALL);
    }

    /**
     * Reports the list size via the listener, either at once from the cache or after a fetch. On a
     * request failure the listener is never called.
     */
    public void getAmount(NotificationStorage.Type type, OnAmountResponse listener) {
        getNotifications(type, (notifications) -> {
            if (listener != null) {
                listener.onResponse(notifications.size());
            }
        });
    }

    /**
     * Returns the cached count only while the list is valid. Otherwise it starts a background
     * fetch and returns 0 now, and it also returns 0 when no user is logged in.
     */
    public int getAmount(NotificationStorage.Type type) {
        if (OtoSession.getInstance().isLogged()) {
            if (isValid(type)) {
                return get(type).size();
            } else {
                getAmount(type, null);
            }
        }
        return 0;
    }

    /**
     * Sorts the list obtained from storage by NotificationsComparator, highest priority first and
     * newest first within a priority.
     */
    public List<NotificationItem> get(NotificationStorage.Type type) {
        List<NotificationItem> list = mStorage.get(type);
        Collections.sort(list, new NotificationsComparator());
        return list;
    }

    /**
     * A cache hit calls the listener synchronously on the caller's thread. A miss runs the request
     * on the io scheduler and delivers the result on the Android main thread. A failure shows the
     * error and skips the listener.
     */
    public void getNotifications(NotificationStorage.Type type, OnNotificationsResponse listener) {
        if (isValid(type)) {
            if (listener != null) {
                listener.onResponse(get(type));
            }
        } else {
            NotificationApi.getNotifications(type)
                    .share()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new RestSubscriber<NotificationApi.NotificationsResponse>() {
                        @Override
                        public void failure(RestError error, RetrofitError cause) {
                            error.show();
                        }

                        @Override
                        public void onNext(NotificationApi.NotificationsResponse response) {
                            // Merging first means the listener gets the freshly stored and sorted
                            // list rather than stale data.
                            merge(response.result, type);
                            if (listener != null) {
                                listener.onResponse(get(type));
                            }
                        }
                    });
        }
    }

    /**
     * With a positive id the listener gets the server's boolean, and the item is marked read
     * locally only when that is true. With any other id the item is marked read locally only, and
     * the listener is not called.
     */
    public void markAsRead(int idItem, String key, OnMarkAsReadResponse listener) {
        if (idItem > 0) {
            NotificationApi.markAsRead(idItem, key, new RestCallback<BooleanResponse>() {
                @Override
                public void failure(RestError error, RetrofitError retrofitError) {
                    error.show();
                }

                @Override
                public void success(BooleanResponse response, Response response2) {
                    if (response.result) {
                        setRead(idItem);
                    }
                    if (listener != null) {
                        listener.onResponse(response.result);
                    }
                }
            });
        } else {
            setRead(idItem);
        }
    }

    /**
     * The listener gets 1 when the item was removed and 0 otherwise. For positive ids that answer
     * comes from the server result.
     */
    public void remove(int idItem, String key, OnAmountResponse listener) {
        if (idItem > 0) {
            NotificationApi.remove(idItem, key, new RestCallback<BooleanResponse>() {
                @Override
                public void failure(RestError error, RetrofitError retrofitError) {
                    error.show();
                }

                @Override
                public void success(BooleanResponse response, Response response2) {
                    if (response.result) {
                        remove(idItem);
                    }
                    if (listener != null) {
                        listener.onResponse(response.result ? 1 : 0);
                    }
                }
            });
        } else {
            // The count is taken before removal because afterwards getById can no longer find the
            // item; for example, a cached id -1 yields 1 and an absent one 0.
            int amountRemoved = mStorage.getById(idItem) != null ? 1 : 0;
            remove(idItem);
            if (listener != null) {
                listener.onResponse(amountRemoved);
            }
        }
    }

    /**
     * The cache is emptied only after the server succeeds, and the listener receives the count the
     * server reports.
     */
    public void removeAll(OnAmountResponse listener) {
        NotificationApi.removeAll(new RestCallback<IntResponse>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
                error.show();
            }

            @Override
            public void success(IntResponse response, Response response2) {
                mStorage.removeAll();
                if (listener != null) {
                    listener.onResponse(response.result);
                }
            }
        });
    }

    /**
     * Clears the unread flag on the cached item in place and notifies storage listeners only if
     * the item was found. Returns 1 or 0.
     */
    public int setRead(int idItem) {
        Log.d(TAG, "onMarkAsRead: idNotification=" + idItem);
        int amountRead = 0;
        Notification notification = mStorage.getById(idItem);
        if (notification != null) {
            notification.unread = false;
            amountRead = 1;
        }
        if (amountRead > 0) {
            mStorage.notifyDatasetChanged();
        }
        return amountRead;
    }

    /**
     * Counts every matching item in the ALL list, including ones already read; three ADD_PHOTO
     * items with one already read return 3.
     */
    public int setReadByType(NotificationType type) {
        int amountRead = 0;
        List<NotificationItem> list = mStorage.get(NotificationStorage.Type.ALL);
        for (NotificationItem item : list) {
            if (item.getType() == type) {
                item.unread = false;
                amountRead++;
            }
        }
        if (amountRead > 0) {
            mStorage.notifyDatasetChanged();
        }
        return amountRead;
    }


    /**
     * Changes the cache only, with no server call; the public overloads decide when it runs.
     */
    private void remove(int idItem) {
        mStorage.removeById(idItem);
    }

    /**
     * Registers the listener with the storage, which reports changes in the amount to it.
     */
    public final void addAmountCallback(NotificationStorage.OnAmountListener listener) {
        mStorage.addAmountChangeCallback(listener);
    }

    public final void removeAmountCallback(NotificationStorage.OnAmountListener listener) {
        mStorage.removeAmountChangeCallback(listener);
    }

    /**
     * The button stays disabled while the request is pending and is re-enabled on either outcome.
     * On success the ADD_VEHICLE prompts are dropped from the cache.
     */
    public void markNoVehicle(View button) {
        button.setEnabled(false);
        ProfileApi.markNoVehicle(new RestCallback<BooleanResponse>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
                button.setEnabled(true);
                error.show();
            }

            @Override
            public void success(BooleanResponse success, Response response) {
                button.setEnabled(true);
                mStorage.removeByType(NotificationType.ADD_VEHICLE);
              }
        });
    }

    /**
     * Same button handling as markNoVehicle; success shows a long toast and leaves the cache
     * untouched.
     */
    public void sendVerifyEmail(View button) {
        button.setEnabled(false);
        ProfileApi.sendVerifyEmail(new RestCallback<BooleanResponse>() {
            @Override
            public void failure(RestError error, RetrofitError retrofitError) {
                button.setEnabled(true);
                error.show();
            }

            @Override
            public void success(BooleanResponse success, Response response) {
                button.setEnabled(true);
                Toast.makeText(button.getContext(), R.string.profile_verify_email_sent,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    public interface OnNotificationsResponse {
        void onResponse(List<NotificationItem> notificationItems);
    }

    /**
     * The int is an item count: the list size for getAmount, and the number removed for remove and
     * removeAll.
     */
    public interface OnAmountResponse {
        void onResponse(int amountRead);
    }

    public interface OnMarkAsReadResponse {
        void onResponse(boolean isMarked);
    }

    /**
     * Orders by descending priority, then by descending time. For example, priorities 2 and 1 give
     * -1, so n1 comes first. With equal priorities and times of 1000 and 2000, the result is 1, so
     * the later n2 comes first.
     */
    public static class NotificationsComparator implements Comparator<Notification> {
        @Override
        public int compare(Notification n1, Notification n2) {
            int result;
            if (n1.priority == n2.priority) {
                if (n1.time.getTime() >= n2.time.getTime()) {
                    result = n1.time.getTime() > n2.time.getTime() ? -1 : 0;
                } else {
                    result = 1;
                }
            } else {
                // With unequal priorities, n1 >= n2 here means n1 > n2, so the higher priority
                // sorts first.
                result = n1.priority >= n2.priority ? -1 : 1;
            }
            return result;
        }
    }
}
