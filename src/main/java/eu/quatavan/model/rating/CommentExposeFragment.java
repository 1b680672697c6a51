package eu.quatavan.model.rating;

/**
 * The older name of the screen that rates the other side of a reservation: RatingGiveFragment,
 * which reads the reservation from the same argument.
 */
public class CommentExposeFragment extends RatingGiveFragment {

    public static final String BUNDLE_KEY_RESERVATION_ID = KEY_RESERVATION_ID;
}
