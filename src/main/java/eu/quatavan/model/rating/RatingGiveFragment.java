/*
 * Lets a user rate another user for a reservation: it reads the reservation id and hash from the
 * fragment arguments or the activity's intent, fetches the rating to fill in the header and role,
 * and then collects 1 to 5 stars and a comment. Star taps go through onClick to fillStars, which
 * stores the count in mRating; the save button runs validateAndSave, which submits by reservation
 * and finishes the activity on success. Network callbacks toggle the progress bar and check
 * isAdded before touching the UI.
 */
package eu.quatavan.model.rating;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.rest.model.rating.Rating;
import eu.quatavan.rest.model.rating.RatingApi;
import eu.quatavan.rest.model.rating.RatingApi.RatingResponse;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RatingGiveFragment extends BaseFragment implements View.OnClickListener {

    @BindView(R.id.comment_user_photo) UrlImageView mUserPhoto;
    @BindView(R.id.comment_title) IconTextView mTitle;
    @BindView(R.id.comment_role_caption) TextView mRoleCaption;
    @BindView(R.id.comment_role_radio_group) RadioGroup mRoleRadioGroup;
    @BindView(R.id.comment_stars_container) LinearLayout mStarsContainer;
    @BindView(R.id.comment_stars_caption) TextView mStarsCaption;
    @BindView(R.id.comment_star1) View mStar1;
    @BindView(R.id.comment_star2) View mStar2;
    @BindView(R.id.comment_star3) View mStar3;
    @BindView(R.id.comment_star4) View mStar4;
    @BindView(R.id.comment_star5) View mStar5;
    @BindView(R.id.comment_comment) EditText mComment;
    @BindView(R.id.comment_btn_save) OtoButton mBtnSave;
    /**
     * Inclusive bounds for a valid star count; 0 means nothing picked yet.
     */
    private static final int RATING_MIN = 1;
    private static final int RATING_MAX = 5;
    public static final String KEY_RESERVATION_ID = RatingGiveFragment.class.getCanonicalName() + ".KEY_RESERVATION_ID";
    public static final String KEY_USER_ID = RatingGiveFragment.class.getCanonicalName() + ".KEY_USER_ID";
    public static final String KEY_HASH = RatingGiveFragment.class.getCanonicalName() + ".KEY_HASH";

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rating_give__fragment, container, false);
        ButterKnife.bind(this, v);
        return v;
    }

    /**
     * Star count chosen so far, 0 until a star is tapped; fillStars is the only writer.
     */
    private int mRating = 0;

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The role controls start hidden; the fetched rating later checks the matching role button
        // and hides them again.
        mRoleCaption.setVisibility(View.GONE);
        mRoleRadioGroup.setVisibility(View.GONE);
        mStar1.setOnClickListener(this);
        mStar2.setOnClickListener(this);
        mStar3.setOnClickListener(this);
        mStar4.setOnClickListener(this);
        mStar5.setOnClickListener(this);
        mBtnSave.setOnClickListener(this);
    }

    /**
     * Set from the arguments only when KEY_RESERVATION_ID is present; otherwise it stays 0 and
     * saving sends nothing.
     */
    private int mIdReservation;

    private int mIdUser;

    private String mHash;

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fillStars(0);
        Bundle args = null;
        // Fragment arguments win; the hosting activity's intent extras are the fallback, so the
        // same keys work in both.
        if (getArguments() != null) {
            args = getArguments();
        } else {
            args = getActivity().getIntent().getExtras();
        }
        if (args != null && args.containsKey(KEY_RESERVATION_ID)) {
            mIdReservation = args.getInt(KEY_RESERVATION_ID);
            mHash = args.getString(KEY_HASH);
            // The hash is needed by both the fetch and the later submit, so a missing one is
            // checked before any request.
            Validate.notNull(mHash, "mHash");
            setProgressBarVisibility(View.VISIBLE);
            RatingApi.getRatingByReservation(mIdReservation, mHash, mOnRatingResponse);
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_star1:
            case R.id.comment_star2:
            case R.id.comment_star3:
            case R.id.comment_star4:
            case R.id.comment_star5:
                fillStars(v.getId());
                break;
            case R.id.comment_btn_save:
                validateAndSave();
                break;
        }
    }

    private void fillStars(final int idStar) {
        int stars = 0;
        // 0 is never a view id, so fillStars(0) clears the display and resets mRating to 0.
        if (idStar > 0) {
            // the star count is the last character of the view's resource name
            String entryName = getResources().getResourceEntryName(idStar);
            // For example the view comment_star3 yields the substring 3 and a count of 3.
            stars = Integer.valueOf(entryName.substring(entryName.length() - 1));
        }
        ViewHelper.setRatingStars(getContext(), mStarsContainer, "comment_star", stars);
        mRating = stars;
    }

    private void validateAndSave() {
        //validate
        mStarsCaption.setError(mRating < RATING_MIN || mRating > RATING_MAX ? getString(R.string.comment_expose_choose_rating) : null);
        // No role checked gives -1, so until the fetched rating checks a role button the role
        // caption carries an error and saving is blocked.
        mRoleCaption.setError(mRoleRadioGroup.getCheckedRadioButtonId() == -1 ? getString(R.string.comment_expose_role_hint) : null);
        // mComment's error is only read here; any of the three errors blocks the submit.
        boolean isInvalid = mStarsCaption.getError() != null || mComment.getError() != null || mRoleCaption.getError() != null;
        if (!isInvalid) {
            // Without a reservation id a valid form is not sent anywhere.
            if (mIdReservation > 0) {
                submitByReservation();
            }
        }
    }

    RestCallback<RatingResponse> mOnRatingResponse = new RestCallback<RatingResponse>() {
        @Override public void failure(RestError error, RetrofitError e) {
            setProgressBarVisibility(View.GONE);
            // The progress bar is hidden first, then a detached fragment skips the rest, since it
            // has no activity or resources to use.
            if (!isAdded()) return;
            // A silent error is treated as an already-given rating: a short toast, then the
            // activity closes.
            if (error.isSilent()) {
                Toast.makeText(getActivity(), R.string.comment_expose_already_set, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                error.show();
            }
        }

        @Override public void success(RatingResponse response, Response serviceResponse) {
            setProgressBarVisibility(View.GONE);
            if (!isAdded()) return;
            Rating rating = response.rating;
            int color = getResources().getColor(R.color.text_regular);
            mUserPhoto.load(rating.userFrom.pictureUrl);
            SpannableStringBuilder title = new SpannableStringBuilder(getString(R.string.comment_item_title_to_expose));
            // Each placeholder gets a bold, text_regular-colored span before replaceEach fills in
            // the values.
            title.setSpan("[date]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
            title.setSpan("[userName]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
            title.setSpan("[from]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
            title.setSpan("[to]", new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color));
            title.replaceEach(
                    new CharSequence[]{"[date]", "[userName]", "[from]", "[to]"},
                    new CharSequence[]{
                            DateUtils.format(DateUtils.Format.OTO_DATE, rating.reservation.date != null ? rating.reservation.date : rating.date),
                            rating.userTo.display,
                            rating.reservation.addressFrom.getDecorated(),
                            rating.reservation.addressTo.getDecorated()
                    }
            );
            mTitle.setText(title);

            // The sender role picks the radio button that validateAndSave later relies on; any
            // other sender value leaves none checked.
            switch (rating.sender) {
                case DRIVER:
                    mRoleRadioGroup.check(R.id.comment_role_radio_driver);
                    break;
                case PASSENGER:
                    mRoleRadioGroup.check(R.id.comment_role_radio_passenger);
                    break;
            }
            mRoleCaption.setVisibility(View.GONE);
            mRoleRadioGroup.setVisibility(View.GONE);
        }
    };

    private void submitByReservation() {
        // Disabling save blocks a second submit while the request runs; only failure re-enables
        // it, since success closes the activity.
        mBtnSave.setEnabled(false);
        setProgressBarVisibility(View.VISIBLE);
        RatingApi.submitCommentByReservation(mIdReservation, mHash, mRating, mComment.getText().toString(), new RestCallback<RatingResponse>() {
            @Override public void failure(RestError error, RetrofitError e) {
                setProgressBarVisibility(View.GONE);
                mBtnSave.setEnabled(true);
                error.show();
            }

            @Override public void success(RatingResponse response, Response serviceResponse) {
                setProgressBarVisibility(View.GONE);
                if (!isAdded()) return;
                Toast.makeText(getActivity(), R.string.comment_expose_successful_send, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        });
    }

}
