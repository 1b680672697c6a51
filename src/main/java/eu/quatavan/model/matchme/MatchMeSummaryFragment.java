/*
 * Shows the read-only summary step of the match-me flow, built entirely from the outbound and
 * return route builders held by `mParent`. Once the activity exists, it fills the spots list for a
 * chosen or first periodic date, composes the term and role captions, and shows the description.
 * For non-passenger types it asks the server for a price before showing the price row.
 * `MatchMeSummaryFragment_ViewBinding` fills the view fields in `onCreateView` and clears them in
 * `onDestroyView`, so any view access must happen between those two calls.
 */
package eu.quatavan.model.matchme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import eu.quatavan.R;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.SpotsListView;

import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MatchMeSummaryFragment extends MatchMeBaseFragment {

  /**
   * Room count sent with the route distance to the price calculation; the form has no input for
   * it.
   */
  public static final int DEFAULT_ROOMS = 3;

  /**
   * Held so `onDestroyView` can release the bound views; the call to `bind` in `onCreateView` sets
   * it.
   */
  Unbinder mUnbinder;

  @BindView (R.id.spots_list) SpotsListView  spotsList;
  @BindView (R.id.term)       IconTextView   term;
  @BindView (R.id.role)       IconTextView   role;
  @BindView (R.id.price)      IconTextView   price;
  @BindView (R.id.price_container) ViewGroup priceContainer;
  @BindView (R.id.price_divider)   View      priceDivider;
  @BindView (R.id.description) IconTextView description;

  @BindView (R.id.btn_next) OtoButton btnNext;

  /**
   * Returns null: this class names no fragment to follow the summary.
   */
  @Override public MatchMeBaseFragment next() {
    return null;
  }

  @Override public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate (R.layout.matchme_summary__fragment, container, false);
    this.mUnbinder = ButterKnife.bind (this, view);
    return view;
  }

  @Override public void onDestroyView () {
    super.onDestroyView ();
    // After this call the view fields are null, so any late callback touching them must check
    // first (see the `isAdded` guard below).
    this.mUnbinder.unbind ();
  }


  @Override public void onViewCreated (final View view, final Bundle savedInstanceState) {
    super.onViewCreated (view, savedInstanceState);
    this.btnNext.setOnClickListener (clickedView -> mParent.gotoNextStep (this));
  }



  @Override public void onActivityCreated (final Bundle savedInstanceState) {
    super.onActivityCreated (savedInstanceState);
    // Read here rather than in `onCreateView` because `mParent` is relied on to hold the builder
    // by this point; only the outbound builder drives the spots list.
    final RouteApi.Builder.AddRoute up = mParent.getBuilderThere ();
    switch (up.getDateType ()) {
      // A one-off trip combines the chosen day with the start time, and the spots are computed for
      // that exact moment.
      case SET:
        final Date date = DateUtils.merge (up.getDate (), up.getTStart ());
        final Spots spots = up.getRoute ().getSpots (date);
        this.spotsList.setSpots (spots);
        break;
      case PERIODIC:
        // A periodic trip takes today with the start time as its base, and `firstDayByInt` picks
        // the first day matching the selected days; that date feeds the spots. A date type outside
        // these two cases leaves the list unset.
        final Date firstDay = DateUtils.firstDayByInt (up.getDays (), DateUtils.merge (new Date (), up.getTStart ()));
        final Spots spots2 = up.getRoute ().getSpots (firstDay);
        this.spotsList.setSpots (spots2);
        break;
    }

    this.term.setText (this.getTermCaption ());
    this.role.setText (this.getRoleCaption ());
    this.description.setText (up.getDescription ());
    // Passengers see no price, so both the row and its divider are hidden; for the other types
    // they stay in their layout state until the server replies.
    if (up.getType ().isPassenger ()) {
      this.priceContainer.setVisibility (View.GONE);
      this.priceDivider.setVisibility (View.GONE);
    }
    else {
      // Asynchronous: the price row appears only after a successful reply, and a failure only
      // shows the error.
      RouteApi.calculatePrice (up.getRoute ().getDistance (), DEFAULT_ROOMS, new RestCallback<RouteApi.CalcPriceResponse> () {
        @Override public void failure (final RestError restError, final RetrofitError retrofitError) {
          restError.show ();
        }

        @Override public void success (final RouteApi.CalcPriceResponse calcPriceResponse, final Response response) {
          // The reply can arrive after the fragment is detached and its views are unbound to null;
          // returning early avoids touching them.
          if (!MatchMeSummaryFragment.this.isAdded ()) { return; }
          MatchMeSummaryFragment.this.priceContainer.setVisibility (View.VISIBLE);
          MatchMeSummaryFragment.this.priceDivider.setVisibility (View.VISIBLE);
          // A company car overrides the server's suggestion with the fixed "free" text, although
          // the request is still made.
          if (MatchMeSummaryFragment.this.mParent.getBuilderThere ().isCompanyCar ()) {
            MatchMeSummaryFragment.this.price.setText (R.string.route_free);
          }
          else {
            MatchMeSummaryFragment.this.price.setText (calcPriceResponse.suggestInCurrency.toString ());
          }
        }
      });
    }
  }

  /**
   * Maps the route type to one localized label; a type outside the three cases yields an empty
   * caption.
   */
  CharSequence getRoleCaption () {
    final SpannableStringBuilder ssb = new SpannableStringBuilder ();
    switch (this.mParent.getBuilderThere ().getType ()) {
      case VEHICLE:
        ssb.append (this.getString (R.string._driver));
        break;
      case PERSON:
        ssb.append (this.getString (R.string._passenger));
        break;
      case UNDEFINED:
        ssb.append (this.getString (R.string._driver_or_passenger));
        break;
    }

    return ssb;
  }

  /**
   * Builds the multi-line term text from both builders. For a one-off outbound trip with the
   * return leg enabled, the result has the shape "<departure>:\n<weekday date month>, <time>
   * (<departure time>)\n\n<return>:\n…".
   */
  CharSequence getTermCaption () {
    final SpannableStringBuilder ssb = new SpannableStringBuilder ();
    final RouteApi.Builder.AddRoute up = this.mParent.getBuilderThere ();
    final RouteApi.Builder.AddRoute down = this.mParent.getBuilderBack ();

    // The "departure" heading is added only when a return leg exists; otherwise the caption starts
    // straight with the date.
    if (down.isEnabled ()) {
      ssb.append (this.getString (R.string._departure));
      ssb.append (":\n");
    }

    switch (up.getDateType ()) {
      case SET:
        ssb.append (DateUtils.format (DateUtils.Format.WEEKDAY_DATE_MONTH, up.getDate ()));
        break;
      case PERIODIC:
        ssb.append (DateUtils.daysToString (up.getDays ()));
        break;
    }

    // The time shown is `getTime`, and the label in parentheses says whether it is the departure
    // or arrival time, according to `getTimeBase`.
    ssb.append (", ");
    ssb.append (DateUtils.format (DateUtils.Format.OTO_TIME, up.getTime ()))
       .append (' ');

    switch (up.getTimeBase ()) {
      case TIME_START:
        ssb.append ('(').append (this.getString (R.string.departure_time)).append (')');
        break;
      case TIME_END:
        ssb.append ('(').append (this.getString (R.string.arrival_time)).append (')');
        break;
    }

    // The return block repeats the outbound layout using the back builder's own date type, time
    // and base.
    if (down.isEnabled ()) {
      ssb.append ("\n\n");
      ssb.append (this.getString (R.string._return));
      ssb.append (":\n");

      switch (down.getDateType ()) {
        case SET:
          ssb.append (DateUtils.format (DateUtils.Format.WEEKDAY_DATE_MONTH, down.getDate ()));
          break;
        case PERIODIC:
          ssb.append (DateUtils.daysToString (down.getDays ()));
          break;
      }

      ssb.append (", ");
      ssb.append (DateUtils.format (DateUtils.Format.OTO_TIME, down.getTime ()))
         .append (' ');

      switch (down.getTimeBase ()) {
        case TIME_START:
          ssb.append ('(').append (this.getString (R.string.departure_time)).append (')');
          break;
        case TIME_END:
          ssb.append ('(').append (this.getString (R.string.arrival_time)).append (')');
          break;
      }
    }

    return ssb;
  }
}
