/*
 * Plain data classes describing a user profile and its ratings as the users API returns them.
 * Fields carry @Key for the Google HTTP client's JSON mapping and, where the JSON name differs
 * from the field, also @SerializedName for Gson. UserDetails is the response envelope whose
 * details member holds the User that UsersManager caches.
 */
package eu.quatavan.model.user.api;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.gson.SqlDateTimeSec;
import eu.quatavan.model.rating.api.RatingSender;
import eu.quatavan.model.routes.api.Address;

import java.util.List;

public class User {

    /**
     * The JSON field id maps here, and UsersManager uses this value as its cache key.
     */
    @Key("id")
    @SerializedName("id")
    public int idUser;

    @Key
    public String shortName;

    @Key
    public String photoUrl;

    @Key
    public int age;

    @Key
    public String aboutMe;

    @Key
    public String hash;

    @Key
    public boolean emailVerified;

    @Key
    public boolean phoneVerified;

    @Key
    public boolean facebookVerified;

    @Key
    public int fbFriendsNo;

    @Key
    public RatingSummary rating;


    /**
     * Response body of the getDetails request built by UsersUrl.forDetails.
     */
    public static class UserDetails extends BaseApiResponse {
        private static final long serialVersionUID = 1374322112359108507L;

        @Key
        public User details;
    }

    public static class RatingSummary {
        @Key
        public float avgRating;
        @Key
        public int numRatings;

        @Key
        public List<Rating> ratings;
    }

    public static class Rating {
        @Key
        public int idRoute;

        @Key
        public int idReservation;

        @Key
        public int rating;

        /**
         * The JSON field dtCreate is read into this field.
         */
        @Key("dtCreate")
        @SerializedName("dtCreate")
        public SqlDateTimeSec date;

        @Key
        public String comment;

        @Key
        public RatingUser userFrom;

        @Key
        public RatingSender sender;

        @Key
        public Address addressFrom;

        @Key
        public Address addressTo;
    }

    public static class RatingUser {
        @Key
        public int idUser;

        @Key
        public String shortName;

        @Key
        public String photoUrl;
    }
}
