/*
 * Keeps notifications in a SparseArray keyed by id, so a later merge of the same id replaces the
 * older one, and filters them into all, read or unread lists on demand. Beside the data it holds
 * one expiry time per Type. merge pushes the expiry forward, setExpired and clear move it into the
 * past, and isValid compares it with now. Every change to the stored set recounts the unread
 * entries and passes that count to the registered listeners while holding the listener list's
 * lock.
 */
package eu.quatavan.model.notification;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Notifications by id, with one expiry time per list type. (The older model/UnreadReadAllStorage,
 * moved here under this name, with the members the current callers use.)
 */
public class NotificationStorage<V extends NotificationStorage.UnreadReadAllStorageElement> {
	public enum Type {
		ALL, READ, UNREAD
	}

	public interface UnreadReadAllStorageElement {
		public abstract int getId();

		public abstract boolean isRead();

		public abstract NotificationType getType();
	}

	public interface OnAmountListener {
		public abstract void onAmountChange(int amount);
	}

	/**
	 * Ten minutes in milliseconds: how long a list type stays valid after a merge.
	 */
	private int mExpirationTime = 10 * 60 * 1000;
	private SparseArray<V> mNotifications;

	private final List<OnAmountListener> mCallbacks;

	/**
	 * Indexed by Type.ordinal(): one expiry per list type, independent of which notifications are
	 * stored.
	 */
	private final SparseArray<Date> mExpiresList;

	public NotificationStorage() {
		mNotifications = new SparseArray<V>();
		mCallbacks = new ArrayList<OnAmountListener>();
		mExpiresList = new SparseArray<Date>();

		// initialize expires list
		for (Type v : NotificationStorage.Type.values()) {
			// Starting one second in the past makes every type invalid until its first merge.
			mExpiresList.append(v.ordinal(), new Date(System
					.currentTimeMillis() - 1000));
		}
	}

	public void clear() {
		mNotifications.clear();

		setExpired(Type.ALL);
		setExpired(Type.READ);
		setExpired(Type.UNREAD);

		notifyDatasetChanged();
	}

	public void merge(List<V> data, Type type) {
		for (V notif : data) {
			mNotifications.put(notif.getId(), notif);
		}
		// Only the given type is refreshed. A merge at time t with the default keeps isValid true
		// for that type until t plus 600000 ms.
		mExpiresList.put(type.ordinal(), new Date(System.currentTimeMillis()
				+ mExpirationTime));

		notifyDatasetChanged();
	}

	/**
	 * Builds a new list on each call, in ascending id order, since SparseArray keeps its keys
	 * sorted.
	 */
	public List<V> get(Type type) {
		List<V> list = new ArrayList<V>();
		for (int i = 0; i < mNotifications.size(); i++) {
			V obj = mNotifications.valueAt(i);
			switch (type) {
			case ALL:
				list.add(obj);
				break;
			case READ:
				if (obj.isRead()) {
					list.add(obj);
				}
				break;
			case UNREAD:
				if (!obj.isRead()) {
					list.add(obj);
				}
				break;
			}
		}

		return list;
	}

	public V getById(int id) {
		return mNotifications.get(id);
	}

	public void removeById(int id) {
		mNotifications.remove(id);
		notifyDatasetChanged();
	}

	public void removeByType(NotificationType type) {
		// Walking backward keeps removeAt from shifting entries that have not been checked yet.
		for (int i = mNotifications.size() - 1; i >= 0; i--) {
			if (mNotifications.valueAt(i).getType() == type) {
				mNotifications.removeAt(i);
			}
		}
		notifyDatasetChanged();
	}

	public void removeAll() {
		mNotifications.clear();
		notifyDatasetChanged();
	}

	public boolean isValid(Type type) {
		// Valid only while now is strictly before the stored expiry.
		return new Date().before(mExpiresList.get(type.ordinal()));
	}

	public void setExpired(Type type) {
		mExpiresList.put(type.ordinal(), new Date(System.currentTimeMillis()
				- 1000));
	}

	public final void addAmountChangeCallback(OnAmountListener callback) {
		synchronized (mCallbacks) {
			if (callback != null && !mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}
	}

	public final void removeAmountChangeCallback(OnAmountListener callback) {
		synchronized (mCallbacks) {
			mCallbacks.remove(callback);
		}
	}

	/**
	 * Tells the amount listeners how many of the stored notifications are unread.
	 */
	public void notifyDatasetChanged() {
		// The unread count is taken over the whole stored set before the lock is acquired.
		int amount = get(Type.UNREAD).size();
		synchronized (mCallbacks) {
			for (OnAmountListener callback : mCallbacks) {
				callback.onAmountChange(amount);
			}
		}
	}

	/**
	 * Applies only to later merges; expiries that are already set keep their time.
	 */
	public void setExpirationTime(int time) {
		this.mExpirationTime = time;
	}
}
