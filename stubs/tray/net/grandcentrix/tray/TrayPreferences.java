/*
 * Stand-in for net.grandcentrix.tray.TrayPreferences, which no registry serves. Written from the
 * project's subclass lib/gms/GeofenceManager.GeofencePreference: one preferences module, named by
 * the module string, kept in SharedPreferences of that name.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class TrayPreferences {

    private final Context mContext;
    private final String mModule;

    public TrayPreferences(Context context, String module, int version) {
        mContext = context.getApplicationContext();
        mModule = module;
    }

    /**
     * The file is read again on each call, so values written by another process are seen.
     */
    @SuppressWarnings("deprecation")
    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(mModule, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Returns whether the value was written.
     */
    public boolean put(String key, String value) {
        return getPreferences().edit().putString(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }
}
