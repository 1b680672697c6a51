/*
 * Shows the receipt of one reservation: the other party, the price, route and term, plus a form to
 * rate that party. Control runs from onActivityCreated through initializeMap to
 * mOnMapInitializedListener, which reads the reservation id and rating hash and requests the
 * reservation. mOnReservationResponse fills the views and requests any existing rating, and
 * mOnRatingResponse then shows either the empty form or the "rating set" state. Star taps set
 * mRating through fillStars, and the save button sends it with the comment via
 * submitByReservation. The id, hash, rating and role are fields shared across these callbacks.
 */
package eu.quatavan.model.payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.PaymentListActivity;
import eu.quatavan.R;
import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.maps.GoogleMapFragment;
import eu.quatavan.maps.RouteMapFragment;
import eu.quatavan.model.reservation.ReservationManager;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.rating.RatingApi;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.UrlImageView;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Displays the receipt of a single ride and lets the user rate the other party.
 */
public class PaymentReceiptFragment extends BaseToolbarFragment implements View.OnClickListener {

  // --------------------------------------------------------------------------------------------
  // static fields and constants

  private static final String TAG = PaymentReceiptFragment.class.getCanonicalName();

  /** Rating-related constants. */
  private static final int RATING_MIN = 1;
  /**
   * Inclusive bounds checked before saving; mRating stays 0 until a star is tapped, which falls
   * below RATING_MIN.
   */
  private static final int RATING_MAX = 5;

  /**
   * Read from the fragment arguments or, when there are none, from the activity intent extras; the
   * class-name prefix keeps them apart from other extras.
   */
  public static final String KEY_RESERVATION_ID = TAG + ".KEY_RESERVATION_ID";
  public static final String KEY_RATING_HASH = TAG + ".KEY_RATING_HASH";

  // --------------------------------------------------------------------------------------------
  // instance fields

  @BindView(R.id.coordinator) CoordinatorLayout mCoordinator;
  /**
   * Told to stop intercepting touches whenever the embedded map is touched, so map gestures are
   * not taken over by scrolling.
   */
  @BindView(R.id.scroll) NestedScrollView mScrollView;

  /** The other party's information. */
  @BindView(R.id.user_photo) UrlImageView mUserPhoto;
  @BindView(R.id.user_name) IconTextView mUserName;
  @BindView(R.id.user_role) IconTextView mUserRole;

  /** Ride information. */
  @BindView(R.id.price) IconTextView mPrice;
  @BindView(R.id.relation) IconTextView mRelation;
  @BindView(R.id.term) IconTextView mTerm;

  /** Rating group. */
  @BindView(R.id.rating_loader) FrameLayout mRatingLoader;
  @BindView(R.id.rating_container) LinearLayout mRatingContainer;
  @BindView(R.id.rating_prompt) TextView mPrompt;
  @BindView(R.id.rating_stars_container) LinearLayout mStarsContainer;
  @BindView(R.id.rating_star1) View mStar1;
  @BindView(R.id.rating_star2) View mStar2;
  @BindView(R.id.rating_star3) View mStar3;
  @BindView(R.id.rating_star4) View mStar4;
  @BindView(R.id.rating_star5) View mStar5;
  @BindView(R.id.rating_comment) EditText mComment;
  @BindView(R.id.rating_btn_save) Button mBtnSave;

  /** Google Maps. */
  RouteMapFragment mMapFragment;

  /** Request-related fields. */
  int mIdReservation;
  /**
   * Filled in by the map listener and passed with every rating request, both the lookup and the
   * submission.
   */
  String mRatingHash;
  /**
   * Star count from 0 to 5, written only by fillStars.
   */
  int mRating;

  /** Role of the presented reservation. */
  Role mRole;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View fragment = inflater.inflate(R.layout.payment_receipt__fragment, container, false);
    // Fills the @BindView fields through PaymentReceiptFragment_ViewBinding; everything below
    // relies on them being non-null.
    ButterKnife.bind(this, fragment);
    return fragment;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // hide the rating loader and review form
    mRatingLoader.setVisibility(View.GONE);
    mRatingContainer.setVisibility(View.GONE);

    // attach listeners to rating stars
    mStar1.setOnClickListener(this);
    mStar2.setOnClickListener(this);
    mStar3.setOnClickListener(this);
    mStar4.setOnClickListener(this);
    mStar5.setOnClickListener(this);
    mBtnSave.setOnClickListener(this);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // check if fragment is currently being added
    if (!isAdded() || isRemoving()) {
      // Skips star and map setup when the fragment is not attached or is on its way out.
      return;
    }

    // initialize and mark empty rating stars
    fillStars(0);
    // Comes last because the map listener starts the reservation request, and it may run
    // immediately.
    initializeMap();
  }

  /** Initializes the embedded Google Maps fragment. */
  private void initializeMap() {
    // lookup the embedded map fragment
    mMapFragment = (RouteMapFragment)
        getChildFragmentManager().findFragmentById(R.id.map_fragment);
    // A map fragment already held by the child fragment manager is reused; a new one is created
    // and committed only when none is found.
    if (mMapFragment == null) {
      mMapFragment = new RouteMapFragment();
      Bundle args = new Bundle();
      args.putBoolean(GoogleMapFragment.KEY_SHADOW, true);
      mMapFragment.setArguments(args);
      getChildFragmentManager().beginTransaction().replace(R.id.map_fragment, mMapFragment)
          .commit();
    }
    // Lets the map be panned inside the scroll view without the scroll view claiming the gesture.
    mMapFragment.setTouchListener(() ->
        mScrollView.requestDisallowInterceptTouchEvent(true));

    // check if map has been already created
    if (mMapFragment.getMap() == null) {
      // Until the map exists, loading waits for the callback; otherwise the listener is called
      // directly, so the reservation loads on both paths.
      mMapFragment.setOnInitializedListener(mOnMapInitializedListener);
    } else {
      mOnMapInitializedListener.onMapInitialized(mMapFragment);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.payment_receipt, menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Opens the payment list; every other item goes to the base class.
      case R.id.action_payments:
        startActivity(new Intent(getContext(), PaymentListActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.rating_star1:
      case R.id.rating_star2:
      case R.id.rating_star3:
      case R.id.rating_star4:
      case R.id.rating_star5:
        // The view id is resolved to a star count inside fillStars.
        fillStars(v.getId());
        break;
      case R.id.rating_btn_save:
        // With no star chosen mRating is 0, so an error snackbar is shown and nothing is sent.
        if (mRating < RATING_MIN || mRating > RATING_MAX) {
          SnackbarFactory.with(mCoordinator)
              .makeError(R.string.comment_expose_choose_rating, 0)
              .show();
        } else {
          submitByReservation();
        }
        break;
    }
  }

  // --------------------------------------------------------------------------------------------
  // internal methods

  /**
   * Updates stars representation based on selected rating. The rating is taken from the last
   * character of the clicked star's resource entry name.
   */
  private void fillStars(int starId) {
    final int stars;
    // Example: tapping rating_star3 gives the entry name "rating_star3", its last character "3",
    // so stars is 3; this relies on entry names ending in a single digit. An id of 0, as passed
    // from onActivityCreated, clears all stars.
    if (starId > 0) {
      String s = getResources().getResourceEntryName(starId);
      stars = Integer.valueOf(s.substring(s.length() - 1));
    } else {
      stars = 0;
    }
    // Each star is filled when the count reaches its position, so a count of 3 fills stars 1 to 3
    // and leaves 4 and 5 empty.
    ViewHelper.fillRatingStar(mStar1, stars >= 1);
    ViewHelper.fillRatingStar(mStar2, stars >= 2);
    ViewHelper.fillRatingStar(mStar3, stars >= 3);
    ViewHelper.fillRatingStar(mStar4, stars >= 4);
    ViewHelper.fillRatingStar(mStar5, stars >= 5);

    mRating = stars;
  }

  /**
   * Submits the comment and rating for this reservation.
   */
  private void submitByReservation() {
    // The form is hidden and the button disabled while the request runs, so it cannot be sent
    // twice.
    mBtnSave.setEnabled(false);
    mRatingLoader.setVisibility(View.VISIBLE);
    mRatingContainer.setVisibility(View.GONE);
    RatingApi.submitCommentByReservation(mIdReservation, mRatingHash, mRating,
        mComment.getText().toString(),
        new RestCallback<RatingApi.RatingResponse>() {
          @Override
          public void failure(RestError restError, RetrofitError error) {
            // restore the form and show the error
            mRatingLoader.setVisibility(View.GONE);
            mRatingContainer.setVisibility(View.VISIBLE);
            mBtnSave.setEnabled(true);
            restError.show();
          }

          @Override
          public void success(RatingApi.RatingResponse ratingResponse, Response response) {
            mRatingLoader.setVisibility(View.GONE);
            // The loader is hidden first; the view switch is skipped if the fragment is no longer
            // attached.
            if (!isAdded()) {
              return;
            }
            configureReviewSet();
          }
        });
  }

  private void configureReviewUnset() {
    // Only Role.DRIVER gets the passenger prompt; any other role, including an unset null one, is
    // asked to rate the driver.
    mPrompt.setText(mRole == Role.DRIVER ?
        R.string.rate_your_passenger :
        R.string.rate_your_driver);
    mStarsContainer.setVisibility(View.VISIBLE);
    mComment.setVisibility(View.VISIBLE);
    mBtnSave.setVisibility(View.VISIBLE);
    mRatingContainer.setVisibility(View.VISIBLE);
    mRatingLoader.setVisibility(View.GONE);
  }

  private void configureReviewSet() {
    // Keeps the container visible for the prompt but hides the stars, comment and button so no
    // further rating can be entered.
    mPrompt.setText(R.string.rating_has_been_set);
    mStarsContainer.setVisibility(View.GONE);
    mComment.setVisibility(View.GONE);
    mBtnSave.setVisibility(View.GONE);
    mRatingContainer.setVisibility(View.VISIBLE);
    mRatingLoader.setVisibility(View.GONE);
  }

  // --------------------------------------------------------------------------------------------
  // callbacks

  RestCallback<RatingApi.RatingResponse> mOnRatingResponse =
      new RestCallback<RatingApi.RatingResponse>() {
        @Override
        public void failure(RestError restError, RetrofitError error) {
          // hide the loader
          mRatingLoader.setVisibility(View.GONE);

          // process the error based on whether it is expected or not
          if (restError.isSilent()) {
            // expected error, present the rating as already set
            configureReviewSet();
          } else {
            // Other errors only show their message; the rating container stays hidden, so no form
            // appears.
            restError.show();
          }
        }

        @Override
        public void success(RatingApi.RatingResponse ratingResponse, Response response) {
          // A successful lookup leads to the empty rating form, as long as the fragment is still
          // attached.
          mRatingLoader.setVisibility(View.GONE);
          if (!isAdded() || isRemoving()) {
            return;
          }
          configureReviewUnset();
        }
      };

  ReservationManager.OnReservationResponse mOnReservationResponse =
      new ReservationManager.OnReservationResponse() {
        @Override
        public void onResponse(ReservationDetails details) {
          // hide the progress bar
          setProgressBarVisibility(View.GONE);
          // The progress bar is hidden before this check, so it disappears even when the response
          // arrives after the fragment left.
          if(!isAdded() || isRemoving()) {
            return;
          }
          final SpannableStringBuilder span = new SpannableStringBuilder();

          // render the other party's info
          mRole = details.getRole(OtoPreferences.getInstance().getUser().idUser);
          // The role comes from matching the logged-in user's id against the reservation. A driver
          // sees the passenger and "you received", a passenger sees the driver and "you paid";
          // other roles leave these views unchanged.
          switch (mRole) {
            case DRIVER:
              mUserPhoto.load(details.passenger.pictureUrl);
              mUserName.setText(details.passenger.display);
              mUserRole.setText(R.string._passenger);

              // show the charge
              span.append(getString(R.string._you_received), new RelativeSizeSpan(0.7f));
              // The price view holds the label at 0.7 of normal text size, a line break, then the
              // amount as a currency string.
              span.append("\n");
              span.append(details.price.toCurrency().toString());
              mPrice.setText(span);
              break;
            case PASSENGER:
              mUserPhoto.load(details.driver.pictureUrl);
              mUserName.setText(details.driver.display);
              mUserRole.setText(R.string._driver);

              // show the charge
              span.append(getString(R.string._you_paid), new RelativeSizeSpan(0.7f));
              span.append("\n");
              span.append(details.price.toCurrency().toString());
              mPrice.setText(span);
              break;
          }

          // render the map contents
          mMapFragment.setSpots(details.spots);

          // render ride info
          mRelation.setText(details.spots.getDecoratedRelation(false));
          mTerm.setText(details.getTerm());

          // attempt to load the rating
          mRatingLoader.setVisibility(View.VISIBLE);
          // The rating lookup starts only after mRole is set, so configureReviewUnset can pick the
          // matching prompt.
          RatingApi.getRatingByReservation(mIdReservation, mRatingHash, mOnRatingResponse);
        }
      };

  /**
   * Invoked when the map has been successfully initialized.
   */
  RouteMapFragment.OnMapInitializedListener mOnMapInitializedListener =
      (RouteMapFragment routeMapFragment) -> {
        // load extra arguments that may have been specified
        Bundle args = getArguments() == null ?
            getActivity().getIntent().getExtras() : getArguments();
        // Values are read only when the id key is present; otherwise the fields keep what they
        // already held.
        if (args != null && args.containsKey(KEY_RESERVATION_ID)) {
          mIdReservation = args.getInt(KEY_RESERVATION_ID);
          mRatingHash = args.getString(KEY_RATING_HASH);
        }

        // make sure all the required information is available
        Validate.notZero(mIdReservation, "mIdReservation");
        // Both checks run before the request, so a reservation is never requested without an id
        // and hash.
        Validate.notNull(mRatingHash, "mHash");

        // load the information associated with this reservation
        setProgressBarVisibility(View.VISIBLE);
        // The answer arrives in mOnReservationResponse, which fills the views and then starts the
        // rating lookup.
        ReservationManager.getInstance().getReservation(mIdReservation,
            mOnReservationResponse);
      };
}
