/*
 * Holds items keyed by their id, and for each view type (all, read, unread) a time until which
 * that filtered view counts as fresh. merge adds or replaces items and marks only the given type
 * fresh for mExpirationTime milliseconds. get(Type) builds a new list on each call by filtering on
 * isRead, and isValid compares the current time with the stored expiry. clear and merge notify
 * every registered listener in registration order, on the calling thread.
 */
package eu.quatavan.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UnreadReadAllStorage<V extends UnreadReadAllStorage.UnreadReadAllStorageElement> {
	public enum Type {
		ALL, READ, UNREAD
	}

	public interface UnreadReadAllStorageElement {
		public abstract int getId();

		public abstract boolean isRead();
	}

	public interface OnDataChangedListener {
		public abstract void onDataChanged();
	}

	/**
	 * Ten minutes in milliseconds; a new value from setExpirationTime only affects merges made
	 * after it.
	 */
	private int mExpirationTime = 10 * 60 * 1000;
	private SparseArray<V> mNotifications;

	private final List<OnDataChangedListener> mCallbacks;

	private final SparseArray<Date> mExpiresList;

	public UnreadReadAllStorage() {
		mNotifications = new SparseArray<V>();
		mCallbacks = new ArrayList<OnDataChangedListener>();
		mExpiresList = new SparseArray<Date>();

		// initialize expires list
		for (Type v : UnreadReadAllStorage.Type.values()) {
			// Expiry is set one second in the past, so isValid is false for every type until the
			// first merge of that type.
			mExpiresList.append(v.ordinal(), new Date(System
					.currentTimeMillis() - 1000));
		}
	}

	public void clear() {
		mNotifications.clear();

		setExpired(Type.ALL);
		setExpired(Type.READ);
		setExpired(Type.UNREAD);

		postDataChanged();
	}

	public void merge(List<V> data, Type type) {
		for (V notif : data) {
			// put replaces an item that has the same id, so when ids repeat the last merged item
			// wins.
			mNotifications.put(notif.getId(), notif);
		}
		// Only the merged type becomes fresh; for example, merging UNREAD data leaves ALL and READ
		// with their old expiry.
		mExpiresList.put(type.ordinal(), new Date(System.currentTimeMillis()
				+ mExpirationTime));

		postDataChanged();
	}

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

	/**
	 * idx is the item id used as the SparseArray key, not a position; an unknown id gives null.
	 */
	public V get(int idx) {
		return mNotifications.get(idx);
	}

	public boolean isValid(Type type) {
		// Stays true until the expiry; for example, a merge at time t with the default setting is
		// valid until t + 600000 ms.
		return new Date().before(mExpiresList.get(type.ordinal()));
	}

	public void setExpired(Type type) {
		mExpiresList.put(type.ordinal(), new Date(System.currentTimeMillis()
				- 1000));
	}

	public final void addDataChangeCallback(OnDataChangedListener callback) {
		synchronized (mCallbacks) {
			if (callback != null && !mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}
	}

	public final void removeDataChangeCallback(OnDataChangedListener callback) {
		synchronized (mCallbacks) {
			mCallbacks.remove(callback);
		}
	}

	public void postDataChanged() {
		synchronized (mCallbacks) {
			// Listeners are called while the lock is held, so adding or removing listeners from
			// another thread waits until every call has returned.
			for (OnDataChangedListener callback : mCallbacks) {
				callback.onDataChanged();
			}
		}
	}

	public void setExpirationTime(int time) {
		this.mExpirationTime = time;
	}
}
