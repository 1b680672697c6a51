/*
 * Shows the details of one ride match fetched from the server and lets the user reserve it, reject
 * it, call or message the other commuter, or open their profile. Loading starts only once the map
 * is ready: the match id and date come from the fragment arguments, SuggestionApi.getMatch fetches
 * the match, and the success callback stores it in mMatch before calling the inherited
 * configure(). mMatch is the only shared state, and it stays null until that callback runs. For
 * that reason the menu, click and contact handlers check it before using it. Rejecting a match
 * refreshes the day and home screens and then leaves this screen.
 */
package eu.quatavan.model.ride;

import android.content.Intent;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.ReservationActivity;
import eu.quatavan.UserDetailsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.lib.Common;
import eu.quatavan.model.home.HomeFragment;
import eu.quatavan.model.user.UserDetailsFragment;
import eu.quatavan.rest.model.BooleanResponse;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.model.suggestion.SuggestionApi;
import eu.quatavan.rest.model.suggestion.SuggestionDetails;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;

import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RideDetailsMatchFragment extends RideDetailsFragment implements View.OnClickListener {

    private static final String TAG = RideDetailsMatchFragment.class.getCanonicalName();

    /**
     * Both argument keys carry the class name as a prefix; load() reads an int match id and a
     * serializable Date under them.
     */
    public static final String KEY_MATCH_ID = RideDetailsMatchFragment.class.getName() + ".KEY_MATCH_ID";
    public static final String KEY_DATE = RideDetailsMatchFragment.class.getName() + ".KEY_DATE";

    /**
     * Assigned only in the getMatch success callback, so it is null while the request runs, after
     * a failure, or if the fragment was detached when the response came.
     */
    private SuggestionDetails mMatch;

    @Override
    public void onMapInitialized(SupportMapFragment mapFragment, GoogleMap googleMap) {
        super.onMapInitialized(mapFragment, googleMap);
        // Loading waits for the map because load(int, Date) checks the map state and
        // configureLayout draws the route on it.
        load();
    }

    /**
     * Try to load the match from the arguments...
     */
    private void load() {
        Bundle args = getArguments();
        if (args != null) {

            // Load the specified match

            int idMatch = args.getInt(KEY_MATCH_ID, 0);
            // A missing id reads as 0, so no request is made and the screen stays empty; a missing
            // date is passed on as null.
            if (idMatch > 0) {
                load(idMatch, (Date) args.getSerializable(KEY_DATE));
            }
        }
    }

    /**
     * Load the match details
     *
     * @param idMatch
     */
    private void load(int idMatch, Date date) {

        Validate.notZero(idMatch, "idMatch");
        Validate.If(!mMapFragment.isInitialized(), "Map not initialized");

        // Start loading match

        setProgressBarVisibility(View.VISIBLE);
        // The progress bar is shown before the request and hidden in both callbacks.
        SuggestionApi.getMatch(idMatch, date, new RestCallback<SuggestionApi.MatchResponse>() {

            @Override
            public void failure(RestError restError, RetrofitError error) {
                setProgressBarVisibility(View.GONE);
                restError.show();
            }

            @Override
            public void success(SuggestionApi.MatchResponse result, Response response) {

                setProgressBarVisibility(View.GONE);
                // The response can arrive after the fragment was detached; returning here skips
                // the views and resources and also leaves mMatch unset.
                if (!isAdded()) {
                    // The fragment isn't added, so the view can't be built
                    return;
                }

                // Save the current match and build the view

                mMatch = result.match;
                // A response that carries no match fails here, before any view is configured.
                Validate.notNull(mMatch, "match");
                RideDetailsMatchFragment.this.configure();
            }
        });
    }

    @Override
    protected void configureLayout() {

        Validate.notNull(mMatch, "mMatch");

        getActivity().setTitle(R.string.ride_match_title);

        // User info

        mUserPhoto.load(mMatch.commuter.user.pictureUrl);

        final SpannableStringBuilder userName = new SpannableStringBuilder();
        userName.append(mMatch.commuter.user.display).append(' ');
        // The role label follows the name at 80% size in the muted text colour; StyleSpan(0) is
        // Typeface.NORMAL.
        userName.append(getString(mMatch.commuter.role.getLabelResId()),
                new RelativeSizeSpan(0.8f), new ForegroundColorSpan(getResources().getColor(R.color.text_muted)), new StyleSpan(0));
        mUserName.setText(userName);

        mStarsFragment.load(mMatch.commuter.user.idUser);
        // The carnet position is optional, so its view is hidden when it is null.
        if (mMatch.commuter.user.carnetPosition != null) {
            mCarnetPosition.setText(mMatch.commuter.user.carnetPosition.getDecorated(getActivity()));
            mCarnetPosition.setVisibility(View.VISIBLE);
        }
        else {
            mCarnetPosition.setVisibility(View.GONE);
        }

        // Spots

        mSpotsList.setSpots(mMatch.spots);
        mSpotsList.setVisibility(View.VISIBLE);
        // The map is cleared before the match's spots are handed to it, so only this route is
        // drawn.
        mMapFragment.clearMap();
        getDirectionsAndDrawRoute();

        // When and where

        final SpannableStringBuilder term = new SpannableStringBuilder();

        // The departure time comes from the FROM spot: the text is the relative date, ", " and the
        // time, plus a second line at 60% size when that time is estimated.
        final Spots.Spot from = mMatch.spots.getSpot(Spots.Spot.SpotType.FROM);
        term.append(DateUtils.getRelativeDateString(mMatch.date, false));
        term.append(", ").append(DateUtils.format(DateUtils.Format.OTO_TIME, from.time));

        if (from.estimated) {
            term.append('\n');
            term.append(getString(R.string.route_details_estimated_time), new RelativeSizeSpan(0.6f));
        }

        mTerm.setText(term);

        // Price

        mPrice.setText(mMatch.price.getDecorated());

        showPaymentAndDistances(mMatch.price.payment, mMatch.spots);

        // Matches have no room information, so that section and its separator are hidden.
        mRoomsContainer.setVisibility(View.GONE);
        mRoomsSeparator.setVisibility(View.GONE);
    }

    @Override
    protected void configureAction() {

        // Ignoring to configure the action if the fragment hasn't been added yet

        if (!isAdded()) {
            return;
        }

        Validate.notNull(mMatch, "mMatch");

        mMatchFooter.setVisibility(View.VISIBLE);
        mResStatus.setVisibility(View.GONE);
        mResFooter.setVisibility(View.GONE);

        // If there is some unavailability, we show its text and disable the next button

        mMatchStatus.setVisibility(mMatch.isUnavailable(null) ? View.VISIBLE : View.GONE);
        mMatchStatus.setText(mMatch.isUnavailable(null) ? mMatch.getUnavailabilityText(getResources()) : "");
        mBtnNext.setEnabled(!mMatch.isUnavailable(null));
    }

    void getDirectionsAndDrawRoute() {
        mMapFragment.setSpots(mMatch.spots);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Reject is offered only once a match is loaded, because cancelMatch reads mMatch.
        menu.findItem(R.id.action_reject_match).setVisible(mMatch != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_reject_match:

                // The dialog only asks for confirmation: Reject calls cancelMatch and Cancel just
                // closes it; true is then returned because the item was handled here.
                new AlertDialog.Builder(getContext()).setTitle(R.string.are_you_sure)
                        .setMessage(R.string.you_will_not_get_more_matches_with_that_person)
                        .setPositiveButton(R.string._reject, (dialog1, i) -> RideDetailsMatchFragment.this.cancelMatch())
                        .setNegativeButton(R.string._cancel, (dialog1, i) -> dialog1.dismiss()).show();

                break;

            default:
                return super.onOptionsItemSelected(item);

        }

        return true;
    }

    private void cancelMatch() {

        setProgressBarVisibility(View.VISIBLE);
        // The rejection sends the suggestion id with the user's own role in the match.
        SuggestionApi.cancelMatch(mMatch.idSuggestion, mMatch.me.role, new RestCallback<BooleanResponse>() {

            @Override
            public void failure(RestError restError, RetrofitError error) {
                setProgressBarVisibility(View.GONE);
                restError.show();
            }

            @Override
            public void success(BooleanResponse result, Response response) {

                setProgressBarVisibility(View.GONE);
                if (!isAdded()) {
                    // The fragment isn't added, so there is nothing to update
                    return;
                }

                // Returning to previous view

                RideDayFragment.invalidate(getContext());
                HomeFragment.invalidate(getContext());

                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {

        // The parent handles its clicks first; only btn_next is handled here, and only once a
        // match is loaded.
        super.onClick(v);

        if (mMatch == null) {
            return;
        }
        switch (v.getId()) {

            case R.id.btn_next:

                final Intent intent = new Intent(getActivity(), ReservationActivity.class);
                // The reservation screen gets the match id and date under the Base keys and is
                // started through Base.startActivityIfLogged.
                intent.putExtra(Base.KEY_MATCH_ID, mMatch.idSuggestion);
                intent.putExtra(Base.KEY_MATCH_DATE, mMatch.date);
                Base.startActivityIfLogged(getActivity(), intent);
                break;

            default:
                break;
        }
    }

    @Override
    protected void call() {
        if (mMatch != null) {
            // Calling, messaging and opening the profile all do nothing until a match is loaded.
            Common.call(getActivity(), mMatch.commuter.user.idUser);
        }
    }

    @Override
    protected void startConversation() {
        if (mMatch != null) {

            final Intent intent = new Intent(getActivity(), ConversationActivity.class);
            // The conversation context is passed under a literal key string rather than a
            // constant.
            intent.putExtra("eu.quatavan.ConversationFragment.KEY_CONVERSATION_CONTEXT", mMatch.getConversationBundle());
            Base.startActivityIfLogged(getActivity(), intent);
        }
    }

    @Override
    protected void showUserDetails() {
        if (mMatch != null) {

            final Intent intent = new Intent(getActivity(), UserDetailsActivity.class);
            intent.putExtra(UserDetailsFragment.KEY_CONVERSATION_CONTEXT, mMatch.getConversationBundle());
            // Unlike the conversation, the profile screen is started directly with startActivity,
            // not through startActivityIfLogged.
            startActivity(intent);
        }
    }
}
