package eu.quatavan.model.rating;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.quatavan.R;
import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.model.rating.api.Rating;
import eu.quatavan.model.rating.api.RatingUrl;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;

/**
 * Rates the other side of the reservation it is given through the older rating API: loads the
 * comment to give, takes the stars and the text, submits them and closes, back to the list.
 */
public class CommentExposeFragment extends BaseFragment
        implements View.OnClickListener, OtoApiTask.OnApiResponseExListener<Rating.RatingResponse> {

    public static final String BUNDLE_KEY_RESERVATION_ID = CommentExposeFragment.class.getCanonicalName() + ".BUNDLE_KEY_RESERVATION_ID";

    private TextView mTitle;
    private LinearLayout mStars;
    private EditText mComment;
    private View mBtnSave;
    private int mIdReservation;
    /** The comment to give, as loaded; null until then. */
    private Rating mToExpose;
    private int mRating = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.comment_expose__fragment, container, false);
        mBtnSave = v.findViewById(R.id.comment_expose_btn_save);
        mBtnSave.setOnClickListener(this);
        mTitle = (TextView) v.findViewById(R.id.comment_expose_title);
        mComment = (EditText) v.findViewById(R.id.comment_expose_comment);
        mStars = (LinearLayout) v.findViewById(R.id.comment_expose_stars);
        // The stars are the container's children, the n-th giving n stars.
        for (int i = 0; i < mStars.getChildCount(); i++)
            mStars.getChildAt(i).setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewHelper.setRatingStars(getActivity(), mStars, "comment_expose_star", mRating);
        mIdReservation = getArguments().getInt(BUNDLE_KEY_RESERVATION_ID);
        execute(RatingUrl.forGetToExposeCommentByReservation(mIdReservation));
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnSave) {
            // The server refuses a rating outside 1 to 5 with its message; the form then stays open.
            execute(RatingUrl.forSubmitCommentByReservation(mIdReservation, mToExpose.sender, mRating,
                    mComment.getText().toString()));
        } else {
            mRating = mStars.indexOfChild(v) + 1;
            ViewHelper.setRatingStars(getActivity(), mStars, "comment_expose_star", mRating);
        }
    }

    private void execute(RatingUrl url) {
        OtoApiTask.factory(Rating.RatingResponse.class, this).showLoaderForContext(getActivity()).execute(url);
    }

    /** The first answer is the comment to give; the one after it, to the submit, closes the screen. */
    @Override
    public void onApiResponse(Rating.RatingResponse result, OtoApiException exception) {
        if (!BaseApiResponse.isValid(result, exception)) {
            BaseApiResponse.showErrors(result, exception);
        } else if (isAdded() && mToExpose != null) {
            Toast.makeText(getActivity(), R.string.comment_expose_successful_send, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else if (isAdded()) {
            mToExpose = result.rating;
            SpannableStringBuilder title = new SpannableStringBuilder(getString(R.string.comment_item_title_to_expose));
            title.replaceEach(new CharSequence[]{"[date]", "[userName]", "[from]", "[to]"}, new CharSequence[]{
                    DateUtils.format(DateUtils.Format.OTO_DATE, mToExpose.date), mToExpose.userTo.shortName,
                    GooglePlaces.getDecoratedLocation(mToExpose.addressFrom.getFullAddress()),
                    GooglePlaces.getDecoratedLocation(mToExpose.addressTo.getFullAddress())});
            mTitle.setText(title);
            // Saving needs the role the comment is given in, which the loaded comment holds.
            mBtnSave.setEnabled(true);
        }
    }
}
