/*
 * Reads and writes four SDK settings in a private SharedPreferences file, and each getter returns
 * a fixed default when its key was never written.
 */
package eu.quatavan.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sdk Session Settings
 */

public class SdkSettings {

	/**
	 * Opened by the constructor, so the given context must be non-null.
	 */
	SharedPreferences mSharedPreferences;

	public SdkSettings(Context context) {
		mSharedPreferences = context.getSharedPreferences(Settings.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to true when never set.
	 */
	public Boolean getRTRenabled() {
		return mSharedPreferences.getBoolean(Settings.RTR_ENABLED, true);
	}

	public void setRTRenabled(Boolean rtrEnabled) {
		// commit writes synchronously, and its success result is ignored, as in every setter here.
		mSharedPreferences.edit().putBoolean(Settings.RTR_ENABLED, rtrEnabled).commit();
	}

	/**
	 * Defaults are 8 here, 3 for rooms and 0 for options.
	 */
	public int getFuelConsumption() {
		return mSharedPreferences.getInt(Settings.FUEL_CONSUMPTION, 8);
	}

	public void setFuelConsumption(int fuelConsumption) {
		mSharedPreferences.edit().putInt(Settings.FUEL_CONSUMPTION, fuelConsumption).commit();
	}

	public int getRooms() {
		return mSharedPreferences.getInt(Settings.ROOMS, 3);
	}

	public void setRooms(int rooms) {
		mSharedPreferences.edit().putInt(Settings.ROOMS, rooms).commit();
	}
	
	public int getOptions() {
		return mSharedPreferences.getInt(Settings.OPTIONS, 0);
	}

	public void setOptions(int options) {
		mSharedPreferences.edit().putInt(Settings.OPTIONS, options).commit();
	}


	/**
	 * Preference file name and keys.
	 */
	private class Settings {
		public static final String PREFERENCES_NAME = "eu.quatavan.sdk";

		public static final String RTR_ENABLED = "RTR_ENABLED";
		public static final String FUEL_CONSUMPTION = "FUEL_CONSUMPTION";
		public static final String OPTIONS = "OPTIONS";
		public static final String ROOMS = "ROOMS";
	}
}
