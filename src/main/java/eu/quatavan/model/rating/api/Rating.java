/*
 * Data model for one rating and the API responses that carry one rating or a list of ratings.
 * Fields marked @Key are filled by the Google HTTP client parser, and dtCreate also has a Gson
 * name, so both parsers map it to date.
 */
package eu.quatavan.model.rating.api;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.gson.SqlDateTimeSec;
import eu.quatavan.model.routes.api.Address;

import java.util.List;

public class Rating {

    public static class RatingResponse extends BaseApiResponse {
        /**
         * Both response classes use this same serialVersionUID value.
         */
        private static final long serialVersionUID = -1280693239432281642L;

        @Key
        public Rating rating;
    }

    public static class RatingsResponse extends BaseApiResponse {
        private static final long serialVersionUID = -1280693239432281642L;

        @Key
        public List<Rating> ratings;
    }

    /**
     * Compact user data attached to a rating, used for both userFrom and userTo.
     */
    public static class RatingUser {
        @Key
        public String photoUrl;
        @Key
        public String shortName;
        @Key
        public int idUser;

    }

    @Key
    public int rating;
    @Key
    public String comment;
    @Key("dtCreate")
    @SerializedName("dtCreate")
    public SqlDateTimeSec date;
    @Key
    public int idRoute;
    @Key
    public int idReservation;
    @Key
    public Address addressFrom;
    @Key
    public Address addressTo;
    @Key
    public RatingUser userFrom;
    @Key
    public RatingUser userTo;
    @Key
    public RatingSender sender;

}
