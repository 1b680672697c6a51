/*
 * Models one SDK user, identified by a vendor id and a nav user id, with profile fields filled
 * from server responses and app-wide settings kept in shared preferences. load, activateRTR and
 * change each build a URL through UserUrl and run an OtoApiTask. For load and change, the callback
 * may update fields and then notifies the registered load or change listeners. State checks are
 * layered: created needs a nav user id, loaded also needs the active flag, and registered also
 * needs a nonzero id.
 */
package eu.quatavan.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import eu.quatavan.sdk.SdkException;
import eu.quatavan.sdk.api.provider.OtoApiTask;
import eu.quatavan.sdk.api.response.EmptyResponse;
import eu.quatavan.sdk.api.response.UserResponse;
import eu.quatavan.sdk.api.url.OtoApiUrl;
import eu.quatavan.sdk.api.url.UserUrl;
import eu.quatavan.sdk.util.OtoSecurity;
import eu.quatavan.sdk.util.Utility;
import eu.quatavan.util.Validate;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SdkUser {

    /**
     * Shared by every instance and created lazily by getPreferences, so the enabled, consumption
     * and free-rooms settings belong to the app, not to one user object.
     */
    private static SharedPreferences mPreferences = null;
    private static final String PREFERENCES_NAME = "eu.quatavan.sdk.Preferences";
    private static final String PREFERENCES_ENABLED = "eu.quatavan.sdk.Preferences.ENABLED";
    private static final String PREFERENCES_CONSUMPTION = "eu.quatavan.sdk.Preferences.CONSUMPTION";
    private static final String PREFERENCES_FREE_ROMS = "eu.quatavan.sdk.Preferences.FREE_ROOMS";
    private static final boolean DEFAULT_ENABLED = true;
    private static final float DEFAULT_CONSUMPTION = 8;
    private static final int DEFAULT_FREE_ROOMS = 3;

    /**
     * Zero until a successful load copies the server id; isRegistered treats zero as unregistered,
     * and change rejects any value not above zero.
     */
    private int mIdUser = 0;
    private String mNavIdUser;
    private String mNavIdVendor;
    private String mName;
    private String mSurname;
    private String mPhone;
    private String mPhonePrefix;
    private String mEmail;
    private String mPictureUrl;
    private String mPictureId;
    /**
     * Set only by load, to true when the response's active field equals 1; starting false keeps
     * isLoaded false before the first successful load.
     */
    private Boolean mActive = false;
    /**
     * Created by the constructors and kept for the object's lifetime, so a listener added through
     * load(l) or change(context, l) also fires on every later call.
     */
    private List<OnLoadListener> mOnLoadListeners = null;
    private List<OnChangeListener> mOnChangeListeners = null;

    public SdkUser() {
        mOnLoadListeners = new ArrayList<OnLoadListener>();
        mOnChangeListeners = new ArrayList<OnChangeListener>();
    }

    /**
     * Sets the two ids that load and the URL builders use; the other profile fields stay null
     * until load succeeds.
     */
    public SdkUser(String _navIdVendor, String _navIdUser) {
        this();
        mNavIdVendor = _navIdVendor;
        mNavIdUser = _navIdUser;
    }

    public int getIdUser() {
        return mIdUser;
    }

    public void setIdUser(int idUser) {
        this.mIdUser = idUser;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getSurname() {
        return mSurname;
    }

    public void setSurname(String surname) {
        this.mSurname = surname;
    }

    public String getNavIdVendor() {
        return mNavIdVendor;
    }

    public void setNavIdVendor(String navIdVendor) {
        this.mNavIdVendor = navIdVendor;
    }

    public String getNavIdUser() {
        return mNavIdUser;
    }

    public void setNavIdUser(String navIdUser) {
        this.mNavIdUser = navIdUser;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getPhonePrefix() {
        return mPhonePrefix;
    }

    public void setPhonePrefix(String phonePrefix) {
        this.mPhonePrefix = phonePrefix;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public String getPictureId() {
        return mPictureId;
    }

    public void setPictureId(String pictureId) {
        this.mPictureId = pictureId;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.mPictureUrl = pictureUrl;
    }

    /**
     * Returns OtoSecurity.md5 of the nav user id, or null with a debug log if the hash algorithm
     * is unavailable on the device.
     */
    public String getHash() {
        String hash;
        try {
            hash = OtoSecurity.md5(mNavIdUser);
        } catch (NoSuchAlgorithmException ex) {
            hash = null;
            Log.d("OtodojazdSDK", "Incorrent algorithm implementation has occur.", ex);
        }
        return hash;
    }

    public boolean isActive() {
        return mActive;
    }

    public boolean isCreated() {
        return mNavIdUser != null;
    }

    public boolean isLoaded() {
        return mNavIdUser != null && isActive();
    }

    public boolean isRegistered() {
        return isLoaded() && getIdUser() != 0;
    }

    /**
     * Reads the shared preferences file, so the value is the same for every SdkUser; it is true
     * when never set.
     */
    public boolean getEnabled() {
        return getPreferences().getBoolean(PREFERENCES_ENABLED, DEFAULT_ENABLED);
    }

    /**
     * commit writes synchronously before returning; afterwards an opened active session has its
     * active route cleared with null.
     */
    public void setEnabled(boolean value) {
        getPreferences().edit().putBoolean(PREFERENCES_ENABLED, value).commit();
        SdkSession session = SdkSession.getActiveSession();
        if (session != null && session.isOpened()) {
            session.setActiveRoute(null);
        }
    }

    /**
     * Defaults to 8 when nothing has been stored.
     */
    public float getConsumption() {
        return getPreferences().getFloat(PREFERENCES_CONSUMPTION, DEFAULT_CONSUMPTION);
    }

    public void setConsumption(float value) {
        getPreferences().edit().putFloat(PREFERENCES_CONSUMPTION, value).commit();
    }

    /**
     * Defaults to 3 when nothing has been stored.
     */
    public int getFreeRooms() {
        return getPreferences().getInt(PREFERENCES_FREE_ROMS, DEFAULT_FREE_ROOMS);
    }

    public void setFreeRooms(int value) {
        getPreferences().edit().putInt(PREFERENCES_FREE_ROMS, value).commit();
    }

    /**
     * Ignores null and listeners already registered, so adding the same one twice still gives one
     * onLoad call per load.
     */
    public final void setOnLoadListener(OnLoadListener l) {
        synchronized (mOnLoadListeners) {
            if (l != null && !mOnLoadListeners.contains(l)) {
                mOnLoadListeners.add(l);
            }
        }
    }

    /**
     * Does nothing if the listener was never added.
     */
    public final void removeOnLoadListener(OnLoadListener l) {
        synchronized (mOnLoadListeners) {
            if (mOnLoadListeners.contains(l)) {
                mOnLoadListeners.remove(l);
            }
        }
    }

    public final void setOnChangeListener(OnChangeListener l) {
        synchronized (mOnChangeListeners) {
            if (l != null && !mOnChangeListeners.contains(l)) {
                mOnChangeListeners.add(l);
            }
        }
    }

    public final void removeOnChangeListener(OnChangeListener l) {
        synchronized (mOnChangeListeners) {
            if (mOnChangeListeners.contains(l)) {
                mOnChangeListeners.remove(l);
            }
        }
    }

    /**
     * The listener stays registered after this call, so later loads notify it too.
     */
    public void load(OnLoadListener l) {
        setOnLoadListener(l);
        load();
    }

    public void load() {

        // Only the nav user id is validated here, before anything is sent; the vendor id goes into
        // the URL as it is.
        Validate.notNullOrEmpty(mNavIdUser, "navIdUser");

        OtoApiTask.OnApiResponseExListener<UserResponse> l = new OtoApiTask.OnApiResponseExListener<UserResponse>() {
            @Override
            public void onApiResponse(UserResponse result) {
                // Fields are copied only from a non-null, non-failed response; email and picture
                // id are left untouched.
                if (result != null && !result.isFailed()) {
                    mIdUser = result.idUser;
                    mName = result.name;
                    mSurname = result.surname;
                    mPhonePrefix = result.phonePrefix;
                    mPhone = result.phone;
                    mPictureUrl = result.picUrl;
                    mActive = result.active == 1;
                }
                // Listeners run whether or not the load succeeded, so they should check isLoaded
                // themselves; the list is copied first so a listener may remove itself during
                // onLoad.
                if (!mOnLoadListeners.isEmpty()) {
                    for (OnLoadListener onLoadListener : new ArrayList<OnLoadListener>(mOnLoadListeners)) {
                        onLoadListener.onLoad(SdkUser.this);
                    }
                }
            }
        };

        OtoApiUrl url = UserUrl.forLoadByNavIdUser(mNavIdVendor, mNavIdUser);
        // Runs with the session's static context, while activate and activateRTR pass no context
        // to the factory.
        OtoApiTask.factory(UserResponse.class, l, SdkSession.getStaticContext()).execute(url);
    }

    /**
     * Sends the activation request built from this object; the callback changes no field and
     * notifies no listener.
     */
    public void activate() {
        Validate.notNullOrEmpty(mNavIdUser, "navIdUser");

        OtoApiTask.OnApiResponseExListener<EmptyResponse> l = new OtoApiTask.OnApiResponseExListener<EmptyResponse>() {
            @Override
            public void onApiResponse(EmptyResponse result) {
                if (result != null) {
                    result.isFailed();
                }
            }
        };

        OtoApiUrl url = UserUrl.forActivate(this);
        OtoApiTask.factory(EmptyResponse.class, l).execute(url);
    }

    /**
     * Needs both ids; after a non-failed response it calls load, which refreshes the fields and
     * fires the load listeners.
     */
    public void activateRTR(int idUser) {
        Validate.notNullOrEmpty(mNavIdUser, "navIdUser");
        Validate.notNullOrEmpty(mNavIdVendor, "navVendor");

        OtoApiTask.OnApiResponseExListener<EmptyResponse> l = new OtoApiTask.OnApiResponseExListener<EmptyResponse>() {
            @Override
            public void onApiResponse(EmptyResponse result) {
                if (result != null && !result.isFailed()) {
                    load();
                }
            }
        };

        OtoApiUrl url = UserUrl.forActivateRTR(idUser, getNavIdVendor(), getNavIdUser());
        OtoApiTask.factory(EmptyResponse.class, l).execute(url);
    }

    public void change(final Context context, OnChangeListener l) {
        setOnChangeListener(l);
        change(context);
    }

    public void change(final Context context) {

        // A user never loaded successfully still has id 0 and fails here with SdkException before
        // any request is made.
        if (mIdUser <= 0) {
            throw new SdkException("idUser is not set. idUser greater than 0 is required");
        }

        OtoApiTask.OnApiResponseExListener<EmptyResponse> l = new OtoApiTask.OnApiResponseExListener<EmptyResponse>() {
            @Override
            public void onApiResponse(EmptyResponse result) {
                // Server errors are shown with the given context; change listeners are then
                // notified on success, on failure and on a null result alike.
                if (result != null && !result.isSuccess()) {
                    result.showErrors(context);
                }
                if (!mOnChangeListeners.isEmpty()) {
                    for (OnChangeListener onLoadListener : mOnChangeListeners) {
                        onLoadListener.onChange(SdkUser.this);
                    }
                }
            }
        };

        // The URL is built from the current field values, so setters must be called before change
        // for the new data to be sent.
        OtoApiUrl url = UserUrl.forChange(this, context);
        OtoApiTask.factory(EmptyResponse.class, l, context).execute(url);
    }

    @Override
    public boolean equals(Object otherObj) {
        boolean result = false;
        if (otherObj instanceof SdkUser) {
            SdkUser other = (SdkUser)otherObj;
            result = true;
            result = result && Utility.areObjectsEqual(other.mNavIdUser, mNavIdUser);
            result = result && Utility.areObjectsEqual(other.mIdUser, mIdUser);
            result = result && Utility.areObjectsEqual(other.mName, mName);
            result = result && Utility.areObjectsEqual(other.mSurname, mSurname);
            result = result && Utility.areObjectsEqual(other.mPhonePrefix, mPhonePrefix);
            result = result && Utility.areObjectsEqual(other.mPhone, mPhone);
            result = result && Utility.areObjectsEqual(other.mPictureUrl, mPictureUrl);
        }
        return result;
    }

    /**
     * The first call needs SdkSession to already hold a static context; later calls return the
     * cached instance.
     */
    public static SharedPreferences getPreferences() {
        if (mPreferences == null) {
            mPreferences = SdkSession.getStaticContext().getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    public interface OnLoadListener {
        void onLoad(SdkUser user);
    }

    public interface OnChangeListener {
        void onChange(SdkUser user);
    }
}
