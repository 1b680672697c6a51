/*
 * Login payload that Gson builds from the auth endpoints: an authStatus plus a nested user record
 * with profile, memberships, picture, feature flags and coupon. The enums map JSON strings to
 * constants through @SerializedName. AuthStatus and Feature print their JSON string back out,
 * while the picture enums print a lowercased constant name. UserData formats display names from
 * name and surname by a visibility mode. isLoginSuccess reads only authStatus.
 */
package eu.quatavan.rest.model.auth;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.BaseApiResponse;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.common.Currency;
import eu.quatavan.rest.model.common.Rating;
import eu.quatavan.rest.model.common.Status;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.common.Vehicle;

import java.util.List;
import java.util.Locale;

public class AuthLogin extends BaseApiResponse {
    /**
     * The same enum feeds both login replies and CheckLogin.isLogged, which expects ONLINE rather
     * than SUCCESS.
     */
    public enum AuthStatus {
        @SerializedName("success") SUCCESS,
        @SerializedName("verifyEmail") VERIFY_EMAIL,
        @SerializedName("verifyPhone") VERIFY_PHONE,
        @SerializedName("waitingForApproval") S_WAITING_FOR_APPROVAL,
        @SerializedName("online") ONLINE,
        @SerializedName("offline") OFFLINE,
        ;

        @Override
        public String toString() {
            try {
                return getClass().getDeclaredField(name()).getAnnotation(SerializedName.class).value();
            } catch (NoSuchFieldException e) {
                // Every enum constant is a declared field under its own name, so the lookup does
                // not miss for these constants.
                throw new RuntimeException(e);
            }
        }
    }

    public enum Feature {
        @SerializedName("search") SEARCH,
        @SerializedName("upcomingTrips") UPCOMING_TRIPS,
        @SerializedName("payments") PAYMENTS,
        @SerializedName("addRoute") ADD_ROUTE,
        @SerializedName("referral") REFERRAL,
        @SerializedName("facebookConnect") FACEBOOK_CONNECT,
        @SerializedName("carnetPosition") CARNET_POSITION,
        @SerializedName("driverPosition") DRIVER_POSITION,
        @SerializedName("nonProfit") NON_PROFIT,
        ;

        @Override
        public String toString() {
            try {
                return getClass().getDeclaredField(name()).getAnnotation(SerializedName.class).value();
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public enum PictureSource {
        @SerializedName("user") USER,
        @SerializedName("facebook") FACEBOOK,
        ;

        /**
         * Lowercases the constant name, which gives the same text as the annotations: FACEBOOK
         * becomes "facebook".
         */
        @Override
        public String toString() {
            return name().toLowerCase(Locale.getDefault());
        }
    }

    public enum PictureStatus {
        @SerializedName("new") NEW,
        @SerializedName("active") ACTIVE,
        @SerializedName("deleted") DELETED,
        ;

        @Override
        public String toString() {
            // Locale.ROOT keeps the lowercasing independent of the device language: DELETED
            // becomes "deleted".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static class UserData {
        @SerializedName("id") public int idUser;
        public UserPicture picture;
        public Status status;
        @SerializedName("address") public Address homeAddress;
        public Carnet.Details carnetContext;
        public User.CarnetPosition carnetPosition;
        public String fbId;
        public String name;
        public int nameVisible;
        public String surname;
        public String login;
        public String pictureUrl;
        public String email;
        public boolean emailVerified;
        public String phone;
        public String prePhone;
        public boolean phoneVerified;
        public String display;
        public String aboutMe;
        public Rating rating;
        public List<Membership> memberships;
        public String locale;
        public Vehicle vehicle;
        public Integer yBorn;
        public Integer age;
        public String secret;
        public String hash;
        public List<String> mqttTopics;
        public String lang;
        public List<Feature> features;
        public Coupon coupon;

        /**
         * features must be non-null, since a reply without that key leaves it null and this call
         * then throws.
         */
        public boolean hasFeature(Feature feature) {
            return features.contains(feature);
        }

        // visibleName: 0 = full name, 1 = first name only, 2 = first name and surname initial
        public static String formatNameVisible(String name, String lastName, int visibleName) {
            StringBuilder sb = new StringBuilder();

            // Traces with "Ann" and "Lee": mode 0 gives "Ann Lee" and mode 2 gives "Ann L.". With
            // an empty name and "Lee", mode 0 gives "Lee" with no leading space. Any mode other
            // than 0, 1 or 2 returns "".
            switch (visibleName) {
                case 0:
                    if (!TextUtils.isEmpty(name))
                        sb.append(name);
                    if (sb.length() > 0) sb.append(" ");
                    if (!TextUtils.isEmpty(lastName))
                        sb.append(lastName);
                    break;
                case 1:
                    if (!TextUtils.isEmpty(name))
                        sb.append(name);
                    break;

                case 2:
                    if (!TextUtils.isEmpty(name))
                        sb.append(name);
                    if (sb.length() > 0) sb.append(" ");
                    if (!TextUtils.isEmpty(lastName))
                        sb.append(lastName.substring(0, 1) + ".");
                    break;
            }

            return sb.toString();
        }

        public String getFullName() {
            return formatNameVisible(name, surname, 0);
        }

        /**
         * Applies a caller-chosen mode to this user's own name and surname; getFullName is the
         * mode 0 case.
         */
        public String formatNameVisible(int visible) {
            return formatNameVisible(name, surname, visible);
        }
    }

    public static class Coupon {
        public String code;
        public String downloadUrl;
        public Currency bonus;
        public SqlDateTime dtExpire;
    }

    public static class UserPicture {
        public PictureSource source;
        public PictureStatus status;
        public String url;
        public String idFile;
    }

    public static class Membership {
        @SerializedName("id") public int idMembership;
        @SerializedName("officeId") public int idOffice;
        @SerializedName("carnetId") public int idCarnet;
        public String faculty;
        public String department;
        public String specialization;
        public String position;
    }

    /**
     * Deserialized from the "user" and "authStatus" keys next to the inherited apiRequest block.
     */
    @SerializedName("user") public UserData user;
    @SerializedName("authStatus") public AuthStatus authStatus;

    /**
     * Checks only authStatus, not the inherited isSuccess(), so it can be true even when
     * apiRequest reports errors.
     */
    public boolean isLoginSuccess() {
        if (authStatus != null && authStatus == AuthStatus.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }
}
