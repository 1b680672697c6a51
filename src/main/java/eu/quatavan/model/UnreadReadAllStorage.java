package eu.quatavan.model;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The older screens' store of items by id (their notifications), with one expiry time per list
 * type, that tells its listeners when the data changed. (Its current form, for the current
 * notification items, is model/notification/NotificationStorage.)
 */
public class UnreadReadAllStorage<V extends UnreadReadAllStorage.UnreadReadAllStorageElement> {
	public enum Type {
		ALL, READ, UNREAD
	}

	public interface UnreadReadAllStorageElement {
		int getId();

		boolean isRead();
	}

	public interface OnDataChangedListener {
		void onDataChanged();
	}

	private int mExpirationTime = 10 * 60 * 1000;
	private final SparseArray<V> mItems = new SparseArray<>();
	private final SparseArray<Date> mExpires = new SparseArray<>();
	private final List<OnDataChangedListener> mCallbacks = new ArrayList<>();

	public UnreadReadAllStorage() {
		for (Type type : Type.values()) {
			setExpired(type);
		}
	}

	public void setExpirationTime(int time) {
		mExpirationTime = time;
	}

	public void clear() {
		mItems.clear();
		for (Type type : Type.values()) {
			setExpired(type);
		}
		postDataChanged();
	}

	/**
	 * Stores the items by id and keeps the list of this type valid for the expiration time.
	 */
	public void merge(List<V> data, Type type) {
		for (V item : data) {
			mItems.put(item.getId(), item);
		}
		mExpires.put(type.ordinal(), new Date(System.currentTimeMillis() + mExpirationTime));
		postDataChanged();
	}

	public List<V> get(Type type) {
		List<V> list = new ArrayList<>();
		for (int i = 0; i < mItems.size(); i++) {
			V item = mItems.valueAt(i);
			if (type == Type.ALL || item.isRead() == (type == Type.READ)) {
				list.add(item);
			}
		}
		return list;
	}

	public V get(int id) {
		return mItems.get(id);
	}

	public boolean isValid(Type type) {
		return new Date().before(mExpires.get(type.ordinal()));
	}

	public void setExpired(Type type) {
		mExpires.put(type.ordinal(), new Date(System.currentTimeMillis() - 1000));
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
			for (OnDataChangedListener callback : mCallbacks) {
				callback.onDataChanged();
			}
		}
	}
}
