/*
 * Shows a user's average rating as stars with a review count. The fragment stays hidden until data
 * arrives, and stays hidden when the user has no ratings. The user id comes from the arguments.
 * load takes the rating from UserManager's cached user when present and otherwise fetches it over
 * REST. configure applies it only while the fragment is attached and has a view.
 */
package eu.quatavan.model.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.rest.model.common.Rating;
import eu.quatavan.rest.model.user.UserApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.Validate;
import eu.quatavan.util.ViewHelper;

import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RatingStarsFragment extends Fragment {

    /**
     * The argument key is the class name; callers put the user id under it as an int.
     */
    public static final String KEY_USER_ID = RatingStarsFragment.class.getName();

    @BindView(R.id.rating_root) RelativeLayout mParent;
    @BindView(R.id.rating_container) LinearLayout mStarsContainer;
    @BindView(R.id.rating_quantity) TextView mRatingQuantity;

    private UserManager mMgr = UserManager.getInstance();

    /**********************************************************************************************
     * VIEW
     *********************************************************************************************/

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common__rating_stars__fragment, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Hide fragment by default
        mParent.setVisibility(View.GONE);
        mStarsContainer.setVisibility(View.GONE);
        mRatingQuantity.setVisibility(View.GONE);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments nothing loads and the fragment stays hidden. Arguments lacking the key
        // give 0, which is passed to Validate.notZero.
        if (this.getArguments() != null) {
            this.load(this.getArguments().getInt(KEY_USER_ID, 0));
        }
    }

    /**********************************************************************************************
     * CONFIGURATION
     *********************************************************************************************/

    public void load(int idUser) {
        Validate.notZero(idUser, "idUser");

        if (mMgr.hasUser(idUser)) {
            // A cached user skips the network; its details carry the same Rating type as the REST
            // reply.
            mMgr.getUser(idUser, details -> configure(details.rating));
        }
        else {
            UserApi.getRating(idUser, new RestCallback<UserApi.RatingResponse>() {
                public void failure(RestError restError, RetrofitError error) {
                    restError.show();
                }
                public void success(UserApi.RatingResponse t, Response r) {
                    // The reply can arrive after the fragment is detached, so it is dropped then;
                    // configure checks again.
                    if (!isAdded()) return;
                    configure(t.rating);
                }
            });
        }
    }

    private void configure(Rating rating) {

        if (!isAdded()) return;
        // A view that is already destroyed has no views left to update.
        if (getView() == null) return;

        // A null rating or a count of 0 hides all three views, so a user without reviews shows
        // nothing.
        if (rating != null && rating.noRatings > 0) {
            mParent.setVisibility(View.VISIBLE);
            mStarsContainer.setVisibility(View.VISIBLE);
            mRatingQuantity.setVisibility(View.VISIBLE);

            // The count is formatted in the default locale and followed by the plural string
            // resource chosen for that same count.
            mRatingQuantity.setText(String.format(Locale.getDefault(), "%d %s", rating.noRatings, getResources().getQuantityString(R.plurals.reviews, rating.noRatings)));

            ViewHelper.setRatingStars(getContext(), mStarsContainer, "rating_star_", rating.avgRating);
        }
        else {
            mParent.setVisibility(View.GONE);
            mStarsContainer.setVisibility(View.GONE);
            mRatingQuantity.setVisibility(View.GONE);
        }
    }
}
