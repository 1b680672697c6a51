/*
 * Keeps the app's persisted settings in one shared preferences store: app mode, login mode with
 * its carnet id, the signed-in user as Gson JSON, phone numbers remembered per fb id, and settings
 * sent by the server at boot. getInstance lazily creates and caches an instance whose constructor
 * reads the stored modes back, while a field initializer restores the user record. Setters write
 * through to preferences at once, and a change of app mode also closes all activities and
 * relaunches the app. BootSettings both stores server values and pushes them into the MQTT, API
 * and time helpers.
 */
package eu.quatavan.model;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.inject.Singleton;

import eu.quatavan.R;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.api.common.BootHello;
import eu.quatavan.base.IocApplication;
import eu.quatavan.base.BasePreferences;
import eu.quatavan.model.account.AuthLogin;
import eu.quatavan.mqtt.MqttPushHandler;
import eu.quatavan.mqtt.service.MqttServiceDelegate;
import eu.quatavan.lib.reflection.ReflectionCopier;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.Validate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Singleton
public class OtoPreferences extends BasePreferences {
	public static final String KEY_APP_MODE = "eu.quatavan.OtoPreferences.KEY_APP_MODE";
	public static final String KEY_LOGIN_MODE = "eu.quatavan.OtoPreferences.KEY_LOGIN_MODE";
	public static final String KEY_LOGIN_CARNET = "eu.quatavan.OtoPreferences.KEY_LOGIN_CARNET";
	public static final String KEY_USER_DATA = "eu.quatavan.OtoPreferences.KEY_USER_DATA";
	public static final String KEY_CARS_DATA = "eu.quatavan.OtoPreferences.KEY_CARS_DATA";
	/**
	 * Used as a prefix: the fb id is appended after an underscore to form one key per fb account.
	 */
	public static final String KEY_FB_PHONE = "eu.quatavan.OtoPreferences.KEY_FB_PHONE";

	public static enum AppStatus {
		@SerializedName("ok") OK,
		@SerializedName("deprecated") DEPRECATED,
		@SerializedName("disabled") DISABLED
	}
	
	public static enum AppMode {
		DRIVER,
		PASSENGER,
		UNDEFINED
	}
	
	public static enum LoginMode {
		PUBLIC,
		CARNET,
		UNDEFINED
	}
	
	/**
	 * Set on the first getInstance call and returned afterwards.
	 */
	private static OtoPreferences mInstance;
	
	/**
	 * In-memory copies of persisted values, loaded in the constructor and changed only through the
	 * setters.
	 */
	private AppMode mAppMode = AppMode.UNDEFINED;
	private LoginMode mLoginMode = LoginMode.UNDEFINED;
	/**
	 * 0 means no carnet; setLoginMode checks for zero when the mode is CARNET.
	 */
	private int mLoginIdCarnet;

	/**
	 * Signed-in user: the AuthLogin.UserData fields plus local flags, stored as Gson JSON under
	 * KEY_USER_DATA.
	 */
	public static class User extends AuthLogin.UserData {
		private static final long serialVersionUID = 985059756786618998L;

		/**
		 * transient, so Gson and Java serialization skip it and the plain password never reaches
		 * the stored JSON.
		 */
		public transient String password;
		public String passwordHash;
		public String fbId;
		public boolean autologin = false;
		public boolean showIntro = false;
		public boolean showOverlay = false;
		public List<String> invites;
		
		/**
		 * Passes this and the server's user object to ReflectionCopier, then turns autologin on;
		 * nothing is persisted until save() runs.
		 */
		public void assign(AuthLogin userData) {
			
			ReflectionCopier.factory(this, userData.user).copy();
			this.autologin = true;
		}
		
		/**
		 * Serializes the whole record to JSON, without the transient password, and writes it
		 * through the shared instance.
		 */
		public void save() {
			
			Gson gson = new Gson();
			OtoPreferences.getInstance().save(OtoPreferences.KEY_USER_DATA, gson.toJson(this));
		}
		
		/**
		 * Runs ReflectionCopier against a new default User and turns autologin off; the stored
		 * JSON stays until save() is called.
		 */
		public void clear() {
			
			ReflectionCopier.factory(this, new User()).copy();
			this.autologin = false;
		}
		
		/**
		 * Never returns null: a missing key gives null JSON, which Gson turns into null, and
		 * malformed JSON is caught, so both fall back to a new default User.
		 */
		public static User restore(OtoPreferences pref) {
			
			User user = null;
			
			String json = pref.getString(OtoPreferences.KEY_USER_DATA, null);
			try {
				user = new Gson().fromJson(json, User.class);
			} catch (JsonSyntaxException e) {
				user = null;
			}
			
			if (user == null) {
				user = new User();
			}
			return user;
		}

		// **************************************************************************
		// helpers
		public boolean hasPhone() {
			
			// Both parts must be non-null; empty strings still count as a phone.
			return (this.prePhone!=null && this.phone!=null );
		}
		
		/**
		 * Measures each office of every membership against location, sorts the pairs ascending and
		 * returns the nearest with its distance, or null when there are no offices at all.
		 */
		public Pair<Float, AuthLogin.CarnetOffice> getNearestOffice(LatLng location) {
			
			List<Pair<Float, AuthLogin.CarnetOffice>> officeDistances = new ArrayList<Pair<Float, AuthLogin.CarnetOffice>>();
			
			if (this.memberships != null) {
				for(Map.Entry<Integer, AuthLogin.CarnetMembership> entry : this.memberships.entrySet()) {
					// Memberships without an office list are skipped rather than failing.
					if (entry.getValue().offices != null) {
						for(AuthLogin.CarnetOffice office : entry.getValue().offices) {
							float distance = LatLngUtils.distance(office.point, location);
							officeDistances.add(new Pair<Float, AuthLogin.CarnetOffice>(distance, office));
						}
					}
				}
			}
			
			// sort by distance, nearest goes first
			Collections.sort(officeDistances, new Comparator<Pair<Float, AuthLogin.CarnetOffice>>() {

				@Override
				public int compare(Pair<Float, AuthLogin.CarnetOffice> lhs,
						Pair<Float, AuthLogin.CarnetOffice> rhs) {
					
					// Ascending order, e.g. 120.5 sorts before 300.0, so index 0 is the nearest
					// office.
					return Float.compare(lhs.first, rhs.first);
				}
			});
			
			return (officeDistances.size() > 0 ? officeDistances.get(0) : null);
		}
		
		public boolean isCarnetMember() {
			
			return (this.memberships != null && this.memberships.size() > 0);
		}
		
		/**
		 * The id is boxed for the map lookup, and an id mapped to a null value also counts as not
		 * a member.
		 */
		public boolean isCarnetMember(int idCarnet) {
			
			return (isCarnetMember() && this.memberships.get(Integer.valueOf(idCarnet)) != null);
		}
		
		public AuthLogin.CarnetMembership getMembership(int idCarnet) {
			
    		// get(idCarnet) autoboxes the same way, so it finds the entry isCarnetMember just
    		// checked.
    		return (isCarnetMember(idCarnet) ? this.memberships.get(idCarnet) : null);
    	}
		
		/**
		 * Collects idCarnet from each membership value, not from the map key, in map iteration
		 * order; the array is empty when there are no memberships.
		 */
		public Integer[] getCarnetIds() {
    		List<Integer> carnetIds = new ArrayList<Integer>();
    		if (isCarnetMember()) {
    			for (Map.Entry<Integer, AuthLogin.CarnetMembership> entry : this.memberships.entrySet()) {
    				carnetIds.add(Integer.valueOf(entry.getValue().idCarnet));
    			}
    		}
    		return carnetIds.toArray(new Integer[carnetIds.size()]);
    	}
	}
	
	// load user account settings
	private User mUserData = OtoPreferences.User.restore(this);
	
	private BootSettings mBootSettings;
	
	public static OtoPreferences getInstance() {
		if (mInstance == null) {
			// Created only when none is cached, so all callers then share this instance and its
			// mUserData.
			mInstance = new OtoPreferences();
		}
		
		return mInstance;
	}
	
	/**
	 * super(...) runs first, then field initializers, including the user restore that reads this
	 * store, then this body; valueOf throws IllegalArgumentException if a stored name no longer
	 * matches a constant.
	 */
	private OtoPreferences() {
		super(IocApplication.getAppContext().getString(R.string.default_preferences_name));
		
		mAppMode = AppMode.valueOf(getString(KEY_APP_MODE, AppMode.UNDEFINED.name()));
		mLoginMode = LoginMode.valueOf(getString(KEY_LOGIN_MODE, LoginMode.UNDEFINED.name()));
		mLoginIdCarnet = getInt(KEY_LOGIN_CARNET, 0);
		
		mBootSettings = new BootSettings();
	}
	
	/**
	 * Names a per-user store by suffixing the user id, e.g. default name "prefs" and idUser 42
	 * give "prefs_42"; a NullPointerException while building the name falls back to the shared
	 * default store.
	 */
	public BasePreferences getCurrentUserPreferences() {
		
		String preferencesName = IocApplication.getAppContext().getString(R.string.default_preferences_name);
		
		try {
			preferencesName = String.format("%s_%s", preferencesName, getUser().idUser); 
			return BasePreferences.getInstance(preferencesName);
		} catch (NullPointerException e) {
			return BasePreferences.getInstance(preferencesName);
		}
	}
	
	public User getUser() {
		
		return mUserData;
	}
	
	public AppMode getAppMode() {
		return mAppMode;
	}
	
	/**
	 * Acts only when the mode differs: it saves the new mode and, given a non-null context,
	 * broadcasts the finish-all action and restarts the launcher activity; the return value says
	 * whether anything changed.
	 */
	public boolean setAppMode(Context context, AppMode appMode) {
		boolean changed = (appMode != mAppMode);
		
		if (changed) {
			mAppMode = appMode;
			
			save(KEY_APP_MODE, mAppMode.name());
			
			if (context != null) {
				// close all activities
				context.sendBroadcast(new Intent("eu.quatavan.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));
				// start main activity again
				Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				// NEW_TASK allows starting from a non-activity context, CLEAR_TOP with SINGLE_TOP
				// reuses an existing top instance, and NO_ANIMATION hides the switch.
				launcher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(launcher);
			}			
		}
		return changed;
	}

	public LoginMode getLoginMode() {
		
		return mLoginMode;
	}
	
	/**
	 * Only valid in CARNET mode; other modes throw rather than return a leftover or zero id.
	 */
	public int getLoginCarnet() {
		
		if (mLoginMode != LoginMode.CARNET) {
			throw new IllegalArgumentException("Cannot get login carnet when application is not in carnet mode");
		}
		
		return mLoginIdCarnet;
	}

	public boolean setLoginMode(LoginMode loginMode, int loginIdCarnet) {
		// Comparing both values means that switching carnet while staying in CARNET mode still
		// counts as a change and is saved.
		boolean changed = (loginMode != mLoginMode || loginIdCarnet != mLoginIdCarnet);
		
		if (loginMode == LoginMode.CARNET) {
			// This check runs before any field or preference is written.
			Validate.notZero(loginIdCarnet, "idCarnet cannot be zero");
		}
		
		if (changed) {
			mLoginMode = loginMode;
			mLoginIdCarnet = loginIdCarnet;
			
			save(KEY_LOGIN_MODE, mLoginMode.name());
			save(KEY_LOGIN_CARNET, mLoginIdCarnet);
		}
		return changed;
	}

	/**
	 * Reads what setPhoneForFbId stored and splits it on the four-underscore separator, e.g.
	 * "420____123456" gives ("420", "123456"); returns null when nothing was stored for this fb
	 * id.
	 */
	public Pair<String, String> getPhoneForFbId(String fbId) {
		
		Pair<String, String> phoneNumberPair = null; 
		String phoneNumber = getString(KEY_FB_PHONE +"_"+ fbId, null);
		if (phoneNumber != null) {
			 // A limit of -1 keeps trailing empty parts, so "420____" still yields two entries,
			 // "420" and "".
			 String[] separated = phoneNumber.split("____", -1);
			 phoneNumberPair = new Pair<String, String>(separated[0], separated[1]);
		}
		
		return phoneNumberPair;
	}
	
	public void setPhoneForFbId(String fbId, String prePhone, String phone) {
		
		// String concatenation writes a null prefix or phone as the text "null".
		save(KEY_FB_PHONE +"_"+ fbId, prePhone +"____"+ phone);
	}

	public BootSettings getBootSettings() {
		
		return mBootSettings;
	}
	
	/**
	 * Settings from the server's boot hello, stored in the same preferences file as the outer
	 * class and mirrored into the API, MQTT and time helpers.
	 */
	public static class BootSettings extends BasePreferences {

		public static final String KEY_APP_STATUS = "eu.quatavan.BootSettings.KEY_APP_STATUS";
		public static final String KEY_MQTT_BROKER_HOST = "eu.quatavan.BootSettings.KEY_MQTT_BROKER_HOST";
		public static final String KEY_MQTT_BROKER_PORT = "eu.quatavan.BootSettings.KEY_MQTT_BROKER_PORT";
		public static final String KEY_EXPIRES = "eu.quatavan.BootSettings.KEY_EXPIRES";
		
		/**
		 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
		 */
		public static final int SETTINGS_EXPIRES_DELAY = (1000 * 60 * 60 * 24);
		
		protected BootSettings() {
			super(IocApplication.getAppContext().getString(R.string.default_preferences_name));
			
			if (isValid()) {
				populate();
			}
		}
		
		public boolean isValid() {
			
			return false;
		}
		
		/**
		 * Pushes each hello field through its setter, then stores an expiry of now plus one day as
		 * a "dd-MM-yyyy HH:mm:ss.SSS" string; only the app status, broker host, broker port and
		 * expiry are written here, while the API URL, topic prefix and server time go straight to
		 * their helpers.
		 */
		public void save(BootHello hello) {
			
			setApiUrl(hello.apiUrl);
			setAppStatus(hello.appStatus);
			setMqttBrokerHost(hello.mqttBrokerHost);
			setMqttBrokerPort(hello.mqttBrokerPort);
			setMqttTopicPrefix(hello.mqttTopicPrefix);
			setServerTime(hello.serverTime);
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.getDefault());
			Date expires = new Date( System.currentTimeMillis() + SETTINGS_EXPIRES_DELAY );
			save(KEY_EXPIRES, sdf.format(expires));
		}
		
		/**
		 * Hands the stored broker host and port to MqttServiceDelegate.
		 */
		private void populate() {
			
			MqttServiceDelegate.setBrokerHost( getMqttBrokerHost() );
			MqttServiceDelegate.setBrokerPort( getMqttBrokerPort() );
		}

		public String getApiUrl() {
			
			return OtoApiUrl.getApiUrl();
		}
		
		public void setApiUrl(String url) {
			
			OtoApiUrl.setApiUrl(url);
		}
		
		public AppStatus getAppStatus() {
			
			// Uppercases the stored name before valueOf and defaults to OK when nothing was
			// stored; unknown text throws IllegalArgumentException.
			return AppStatus.valueOf( getString(KEY_APP_STATUS, AppStatus.OK.name()).toUpperCase(Locale.getDefault()) );
		}
		
		public void setAppStatus(AppStatus appStatus) {
			
			save(KEY_APP_STATUS, appStatus.name());
		}
		
		public void setServerTime(int serverTime) {
			
			// Seconds to milliseconds; the long cast comes first, so e.g. 2,000,000,000 × 1000
			// does not overflow int.
			DateUtils.setServerTimeMills((long)serverTime * 1000);
		}

		public void setMqttBrokerHost(String mqttBrokerHost) {
			
			save(KEY_MQTT_BROKER_HOST, mqttBrokerHost);
			// Stored and also applied at once, so the delegate gets the new host without waiting
			// for populate.
			MqttServiceDelegate.setBrokerHost( mqttBrokerHost );
		}

		public String getMqttBrokerHost() {
			
			return getString(KEY_MQTT_BROKER_HOST, null);
		}

		public void setMqttBrokerPort(int mqttBrokerPort) {
			
			save(KEY_MQTT_BROKER_PORT, Integer.valueOf(mqttBrokerPort));
			// Same pattern as the host: the port is saved, then applied to the delegate right
			// away.
			MqttServiceDelegate.setBrokerPort(mqttBrokerPort);
		}

		public int getMqttBrokerPort() {
			
			// 1883, the standard unencrypted MQTT port, is returned when no port was stored.
			return getInt(KEY_MQTT_BROKER_PORT, 1883);
		}
		
		public void setMqttTopicPrefix(String topicPrefix) {
			
			// Forwarded only; the prefix is not kept in preferences.
			MqttPushHandler.setTopicPrefix(topicPrefix);
		}
		
	}
}
