/*
 * Stores app settings as a lazily created singleton: whether the walkthrough was seen, the chosen
 * environment, the list of dialogs already shown, and the logged-in user as JSON. User extends the
 * login user data with stored credentials, an autologin flag and a lookup of the nearest office.
 * BootSettings keeps the server's boot response in the same preferences file. When saved, it
 * pushes the API URL, consumer key, MQTT host, port and topic prefix, and the server time into
 * their static holders. Environment and AppStatus map the lowercase JSON values to enum constants.
 */
package eu.quatavan.model.session;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import eu.quatavan.R;
import eu.quatavan.base.BasePreferences;
import eu.quatavan.base.IocApplication;
import eu.quatavan.lib.reflection.ReflectionCopier;
import eu.quatavan.mqtt.MqttTopicHandler;
import eu.quatavan.mqtt.service.MqttServiceDelegate;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.boot.BootApi;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.LatLngUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OtoPreferences extends BasePreferences {

    private static final String TAG = OtoPreferences.class.getCanonicalName();
    private static final String PREFIX = "eu.quatavan.OtoPreferences";
    public static final String KEY_WALKTHROUGH = PREFIX + ".KEY_WALKTHROUGH_V4";
    public static final String KEY_ENVIRONMENT = PREFIX + ".KEY_ENVIRONMENT";
    public static final String KEY_USER_DATA = PREFIX + ".KEY_USER_DATA";
    private static final String KEY_SHOWN_DIALOGUES = PREFIX + ".KEY_SHOWN_DIALOGUES";
    /**
     * Created on the first getInstance call and then reused for the whole process.
     */
    private static OtoPreferences mInstance;
    private User mUserData;
    private BootSettings mBootSettings;

    /**
     * Restores the user from KEY_USER_DATA first, then builds BootSettings, which reads its own
     * JSON from a preferences file with the same name.
     */
    private OtoPreferences() {
        super(IocApplication.getAppContext().getString(R.string.default_preferences_name));
        mUserData = User.restore(this);
        mBootSettings = new BootSettings();
    }

    public static OtoPreferences getInstance() {
        return mInstance == null ? mInstance = new OtoPreferences() : mInstance;
    }

    /**
     * Gives each user a separate file named after the default name plus "_" and the user id, so an
     * id of 42 gives "<name>_42". If a NullPointerException is raised while building that name,
     * the shared default file is used.
     */
    public BasePreferences getCurrentUserPreferences() {
        String preferencesName = IocApplication.getAppContext().getString(R.string.default_preferences_name);
        try {
            return BasePreferences.getInstance(preferencesName + "_" + getUser().idUser);
        } catch (NullPointerException exception) {
            return BasePreferences.getInstance(preferencesName);
        }
    }

    public User getUser() {
        return mUserData;
    }

    public boolean isWalkthroughSeen() {
        return get(KEY_WALKTHROUGH, false, Boolean.class);
    }

    public void setWalkthroughSeen(boolean seen) {
        save(KEY_WALKTHROUGH, seen);
    }

    public void setEnvironment(OtoPreferences.Environment environment) {
        save(KEY_ENVIRONMENT, environment.name());
    }

    public OtoPreferences.Environment getEnvironment() {
        // When nothing is stored, AUTO is returned. The stored constant name is upper-cased and
        // passed to valueOf, which throws for a name that matches no constant.
        return OtoPreferences.Environment.valueOf(getString(KEY_ENVIRONMENT, OtoPreferences.Environment.AUTO.name()).toUpperCase(Locale.getDefault()));
    }

    public boolean isDialogShown(String dialogKey) {
        return getShownDialogs().contains(dialogKey);
    }

    /**
     * The whole list is read, extended only when the key is new, and always written back as JSON.
     */
    public void setDialogShown(String dialogKey) {
        List<String> dialogs = getShownDialogs();
        if (!dialogs.contains(dialogKey)) {
            dialogs.add(dialogKey);
        }
        saveJson(KEY_SHOWN_DIALOGUES, dialogs);
    }

    public List<String> getShownDialogs() {
        Type shownDialogsType = new TypeToken<ArrayList<String>>() {
        }.getType();
        // Falls back to an empty list when the key is missing ("[]") or when the stored JSON
        // cannot be read.
        return fromJson(getString(KEY_SHOWN_DIALOGUES, "[]"), shownDialogsType, new ArrayList<>());
    }

    public BootSettings getBootSettings() {
        return mBootSettings;
    }

    /**
     * password is transient, so Gson leaves it out when the user is saved, while passwordHash is
     * stored.
     */
    public static class User extends AuthLogin.UserData {
        public transient String password;
        public String passwordHash;
        public String ref;
        public boolean autologin;

        public User() {
            autologin = false;
        }

        /**
         * Copies the fields of the login response's user into this object and turns autologin on.
         */
        public void assign(AuthLogin loginObject) {
            ReflectionCopier.factory(this, loginObject.user).copy();
            autologin = true;
        }

        /**
         * Serialises this user with Gson and saves it in the singleton under KEY_USER_DATA.
         */
        public void save() {
            Gson gson = new Gson();
            getInstance().save(KEY_USER_DATA, gson.toJson(this));
        }

        /**
         * Copies the default values of a fresh User over this one. It then resets the credential
         * fields and autologin explicitly, since these fields belong to this subclass.
         */
        public void clear() {
            ReflectionCopier.factory(this, new User()).copy();
            this.password = null;
            this.passwordHash = null;
            this.ref = null;
            this.autologin = false;
        }

        /**
         * Never returns null. Gson returns null when no JSON is stored, malformed JSON is logged,
         * and both cases give a new User with autologin off.
         */
        public static User restore(OtoPreferences preferences) {
            User user = null;
            String json = preferences.getString(KEY_USER_DATA, null);
            try {
                user = new Gson().fromJson(json, User.class);
            } catch (JsonSyntaxException exc) {
                Log.e(TAG, "restore", exc);
            }

            return user == null ? new User() : user;
        }

        /**
         * Needs the autologin flag plus either stored credentials or a non-empty fbId.
         */
        public boolean canAutologin() {
            return autologin && (hasCredentials() || !TextUtils.isEmpty(fbId));
        }

        public boolean hasCredentials() {
            // Needs a login or an email, and also a password hash or a plain password.
            return (!TextUtils.isEmpty(login) || !TextUtils.isEmpty(email)) && ((!TextUtils.isEmpty(passwordHash)) || (!TextUtils.isEmpty(password)));
        }

        public boolean hasPhone() {
            return !TextUtils.isEmpty(prePhone) && !TextUtils.isEmpty(phone);
        }

        /**
         * Returns null when location is null, when the user has no carnet context, or when the
         * carnet has no offices. For example, offices at distances 300 and 120 give the pair (120,
         * second office).
         */
        public Pair<Float, Carnet.Office> getNearestOffice(LatLng location) {
            if (location == null) {
                return null;
            }

            List<Pair<Float, Carnet.Office>> list = new ArrayList<>();

            if (isLoggedInCarnet()) {
                for (Carnet.Office office : carnetContext.offices) {
                    Float distance = LatLngUtils.distance(office.address.point, location);
                    list.add(new Pair<>(distance, office));
                }

                // Closest office first
                Collections.sort(list, (lhs, rhs) -> Float.compare(lhs.first, rhs.first));
            }

            return list.size() > 0 ? list.get(0) : null;
        }

        /**
         * The limit is inclusive: with a nearest office at 120, a maxDistance of 120 or 200
         * returns it, while 100 returns null.
         */
        public Carnet.Office getOfficeWithinDistance(LatLng location, int maxDistance) {
            if (location == null) {
                return null;
            }

            Carnet.Office result = null;
            Pair<Float, Carnet.Office> office = getNearestOffice(location);
            if (office != null && office.first <= maxDistance) {
                result = office.second;
            }

            return result;
        }

        public boolean isLoggedInCarnet() {
            return carnetContext != null;
        }

        public Carnet.Details getCarnet() {
            return carnetContext;
        }
    }

    public static class BootSettings extends BasePreferences {

        /**
         * One day in milliseconds (24 × 60 × 60 × 1000).
         */
        public static final int SETTINGS_EXPIRES_DELAY = 86400000;
        private static final String KEY_BOOT_SETTINGS = "eu.quatavan.BootSettings.KEY_BOOT_SETTINGS";
        private static final String KEY_EXPIRES = "eu.quatavan.BootSettings.KEY_EXPIRES";
        BootApi.BootResponse mSettings;

        protected BootSettings() {
            super(IocApplication.getAppContext().getString(R.string.default_preferences_name));

            // A missing key is read as "{}", and unreadable JSON falls back to an empty
            // BootResponse, so mSettings is not null after construction.
            mSettings = fromJson(getString(KEY_BOOT_SETTINGS, "{}"), BootApi.BootResponse.class, new BootApi.BootResponse());

            if (isValid()) {
                populate();
            }
        }

        /**
         * Always false, so the constructor never calls populate, and the static holders are set
         * only by save.
         */
        public boolean isValid() {
            return false;
        }

        /**
         * Keeps and persists the response, pushes it into the static holders, then stores an
         * expiry time one day ahead, written as text in the format dd-MM-yyyy HH:mm:ss.SSS.
         */
        public void save(BootApi.BootResponse settings) {
            mSettings = settings;
            saveJson(KEY_BOOT_SETTINGS, settings);

            populate();

            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.getDefault());
            long expires = System.currentTimeMillis() + SETTINGS_EXPIRES_DELAY;
            save(KEY_EXPIRES, df.format(new Date(expires)));
        }

        private void populate() {
            ServiceFactory.setConsumerKey(mSettings.consumerKey);
            ServiceFactory.setConsumerSecret(mSettings.consumerSecret);
            ServiceFactory.getEndpoint().setApiUrl(mSettings.apiUrl);
            MqttServiceDelegate.setBrokerHost(mSettings.mqttBrokerHost);
            MqttServiceDelegate.setBrokerPort(mSettings.mqttBrokerPort);
            MqttTopicHandler.setTopicPrefix(mSettings.mqttTopicPrefix);
            // serverTime is treated as seconds and widened to long before the multiplication, so
            // 1000 s becomes 1,000,000 ms without int overflow.
            DateUtils.setServerTimeMills(mSettings.serverTime * 1000L);
        }

        public OtoPreferences.AppStatus getAppStatus() {
            return mSettings.appStatus;
        }

        public OtoPreferences.Environment getEnvironment() {
            return mSettings.environment;
        }

        public String getMqttBrokerHost() {
            return mSettings.mqttBrokerHost;
        }

        public int getMqttBrokerPort() {
            return mSettings.mqttBrokerPort;
        }

        public String getSupportEmail() {
            String language = Locale.getDefault().getLanguage();
            return getSupportEmail(language);
        }

        /**
         * The language code is lower-cased and looked up in the support map, falling back to the
         * "en" entry. Null is returned when support data or its email map is missing, or when
         * neither key is present.
         */
        public String getSupportEmail(String language) {
            if (mSettings.support != null && mSettings.support.email != null) {
                language = language.toLowerCase(Locale.getDefault());
                return mSettings.support.email.containsKey(language) ? mSettings.support.email.get(language) : mSettings.support.email.get("en");
            }
            return null;
        }

        public String getSupportPhone() {
            String language = Locale.getDefault().getLanguage();
            return getSupportPhone(language);
        }

        public String getSupportPhone(String language) {
            if (mSettings.support != null && mSettings.support.phone != null) {
                language = language.toLowerCase(Locale.getDefault());
                return mSettings.support.phone.containsKey(language) ? mSettings.support.phone.get(language) : mSettings.support.phone.get("en");
            }

            return null;
        }

        public int getSupportUserId() {
            String language = Locale.getDefault().getLanguage();
            return getSupportUserId(language);
        }

        /**
         * Same lookup as the email and phone methods, returning 0 when there is no support data or
         * user map.
         */
        public int getSupportUserId(String language) {
            if (mSettings.support != null && mSettings.support.user != null) {
                language = language.toLowerCase(Locale.getDefault());
                return mSettings.support.user.containsKey(language) ? mSettings.support.user.get(language) : mSettings.support.user.get("en");
            }

            return 0;
        }
    }

    public enum LoginMode {
        PUBLIC,
        CARNET,
        UNDEFINED
    }

    /**
     * Each constant carries the lowercase name used in JSON. toString reads that name back through
     * reflection, so RC gives "rc".
     */
    public enum Environment {

        @SerializedName("auto")
        AUTO,
        @SerializedName("production")
        PRODUCTION,
        @SerializedName("rc")
        RC,
        @SerializedName("dev")
        DEV;

        @Override
        public String toString() {
            try {
                Field f = getClass().getDeclaredField(name());
                SerializedName a = f.getAnnotation(SerializedName.class);
                return a.value();
            } catch (NoSuchFieldException e) {
                // Each constant declares the field that getDeclaredField looks up by name(), so
                // this branch is reached only if a constant is declared without one.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Maps the status values "ok", "deprecated" and "disabled" from the boot response to these
     * constants.
     */
    public enum AppStatus {
        @SerializedName("ok")
        OK,
        @SerializedName("deprecated")
        DEPRECATED,
        @SerializedName("disabled")
        DISABLED
    }
}
