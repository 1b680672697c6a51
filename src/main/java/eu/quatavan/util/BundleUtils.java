package eu.quatavan.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Wraps a Bundle that may be null when the activity intent has no extras or the fragment has no
 * arguments. The read methods handle null; put needs a real bundle, such as one from create().
 */
public class BundleUtils {
	private static final String TAG = BundleUtils.class.getName();
	
	Bundle mBundle;

	public BundleUtils(Bundle bundle) {
		mBundle = bundle;
	}

	/**
	 * Factory for activities. Get bundle from the intent of the activity
	 * @param activity
	 * @return
	 */
	public static BundleUtils with(Activity activity) {
		return new BundleUtils((activity.getIntent() != null ? activity.getIntent().getExtras() : null));
	}

	public static BundleUtils with(Bundle bundle) {
		return new BundleUtils(bundle);
	}

	/**
	 * Factory for fragments. Get bundle from the arguments of the fragment
	 * @param fragment
	 * @return
	 */
	public static BundleUtils with(Fragment fragment) {
		return new BundleUtils(fragment.getArguments());
	}

	/**
	 * Factory to create a new bundle
	 * @return
	 */
	public static BundleUtils create() {
		return new BundleUtils(new Bundle());
	}

	/**
	 * Determines whether the Bundle mapping contains the specified key
	 */
	public boolean containsKey(String key) {
		return (mBundle != null && mBundle.containsKey(key));
	}

	/**
	 * Determines whether the Bundle mapping contains the specified key and specific class
	 */
	public boolean containsKey(String key, Class<?> clazz) {
		boolean result = containsKey(key);
		
		if(result) {
			Object o = mBundle.get(key);
			// True when the stored value is an instance of clazz or of any subtype of it.
			return (o != null && clazz.isAssignableFrom(o.getClass()));
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the value associated with the given key, or defaultValue if no mapping exists for the given key.
	 * 
	 * @param key
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		try {
			if(containsKey(key)) {
				Object o = mBundle.get(key);
				if (o != null) {
					// The cast is unchecked under erasure, so a value of another type is returned
					// as is and any mismatch shows up where the caller uses the result.
					return (T) o;
				}
			}
		} catch (ClassCastException e) {
		}
		return defaultValue;
	}
	
	public <T> BundleUtils put(String key, T o) {
		try {
			// Order matters: String and the Parcelable types also match Serializable, so they must
			// be tested first. Any ArrayList is stored as a string list. A null value matches no
			// branch and throws.
			if(o instanceof String) {
				mBundle.putString(key, (String) o);
			} else if(o instanceof String[]) {
				mBundle.putStringArray(key, (String[]) o);
			} else if(o instanceof ArrayList<?>) {
				mBundle.putStringArrayList(key, (ArrayList<String>) o);
			} else if(o instanceof Boolean) {
				mBundle.putBoolean(key, (boolean) o);
			} else if(o instanceof Integer) {
				mBundle.putInt(key, (int) o);
			} else if(o instanceof Float) {
				mBundle.putFloat(key, (float) o);
			} else if(o instanceof Long) {
				mBundle.putLong(key, (long) o);
			} else if(o instanceof Parcelable) {
				mBundle.putParcelable(key, (Parcelable) o);
			} else if(o instanceof Serializable) {
				mBundle.putSerializable(key, (Serializable) o);
			} else {
				throw new RuntimeException("Not allowed type");
			}
		} catch(ClassCastException e) {
			Log.w(TAG, "save", e);
		}
		// Returns this so puts can be chained.
		return this;
	}
	
	/**
	 * get the bundle themself
	 */
	public Bundle get() {
		return mBundle;
	}

}
