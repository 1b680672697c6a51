package eu.quatavan.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonParseException;

import eu.quatavan.rest.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * A named SharedPreferences file. Objects are stored as JSON written with the app's REST Gson, so
 * they read back with the same adapters as server responses.
 */
public class BasePreferences {

    private static final String TAG = BasePreferences.class.getCanonicalName();
    private static final Map<String, BasePreferences> mInstances = new HashMap<>();
    private final SharedPreferences mPreferences;

    public BasePreferences(String name) {
        mPreferences = IocApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static synchronized BasePreferences getInstance(String name) {
        BasePreferences preferences = mInstances.get(name);
        if (preferences == null) {
            preferences = new BasePreferences(name);
            mInstances.put(name, preferences);
        }
        return preferences;
    }

    public void save(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public void save(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void save(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public void save(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    /**
     * The stored value when it is of the given type, else defValue.
     */
    public <T> T get(String key, T defValue, Class<T> clazz) {
        Object value = mPreferences.getAll().get(key);
        return clazz.isInstance(value) ? clazz.cast(value) : defValue;
    }

    public void saveJson(String key, Object value) {
        save(key, Gson.getInstance().toJson(value));
    }

    /**
     * Parses json as the given type; null, unparsable or "null" json gives defValue.
     */
    public <T> T fromJson(String json, Type type, T defValue) {
        T value = null;
        try {
            value = Gson.getInstance().fromJson(json, type);
        } catch (JsonParseException e) {
            Log.e(TAG, "fromJson", e);
        }
        return value != null ? value : defValue;
    }
}
