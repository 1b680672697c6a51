/*
 * Builds request URLs for the rating API module. Each static factory creates a RatingUrl bound to
 * the module "rating" with a method name, then adds query parameters. When a comment is submitted,
 * the factory also adds a key that depends on the role, plus POST fields.
 */
package eu.quatavan.model.rating.api;

import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.util.OtoSecurity;
import eu.quatavan.util.Validate;

public class RatingUrl extends OtoApiUrl {

    public static final String MODULE = "rating";

    public RatingUrl(String method) {
        super(MODULE);
        setMethod(method);
    }

    public static RatingUrl forGetComments() {
        return new RatingUrl("getComments");
    }

    public static RatingUrl forGetToExposeComments() {
        return new RatingUrl("getToExposeComments");
    }

    /**
     * idReservation goes into the query, not into the POST body.
     */
    public static RatingUrl forGetToExposeCommentByReservation(int idReservation) {
        RatingUrl r = new RatingUrl("getToExposeCommentByReservation");
        r.put("idReservation", idReservation);
        return r;
    }

    /**
     * role must be non-null, and comment must be non-null as well, because it is trimmed without a
     * check. The key parameter is a hash of idReservation computed with the hash that matches the
     * role. Both enum values are covered, so the key is always set.
     */
    public static RatingUrl forSubmitCommentByReservation(int idReservation, RatingSender role, int rating, String comment) {
        Validate.notNull(role, "role");

        RatingUrl r = new RatingUrl("submitCommentByReservation");
        r.put("idReservation", idReservation);

        switch (role) {
            case DRIVER:
                r.put("key", OtoSecurity.Hash.RESERVATION_DRIVER.getHash(idReservation));
                break;
            case PASSENGER:
                r.put("key", OtoSecurity.Hash.RESERVATION_PASSENGER.getHash(idReservation));
                break;
        }

        // rating is sent as text, so 4 becomes "4". The comment loses its leading and trailing
        // whitespace.
        r.getPost().put("rating", String.valueOf(rating));
        r.getPost().put("comment", comment.trim());
        return r;
    }
}
