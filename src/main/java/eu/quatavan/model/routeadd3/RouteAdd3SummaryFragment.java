/*
 * Shows the last step of adding a route as a read-only summary built from the parent's route
 * builders. The outbound builder supplies the spot list, role and description. Together with the
 * return builder, it also supplies the term caption. For driver routes it asks the server for a
 * price and reveals the price row only when the answer arrives. Views are bound in onCreateView,
 * filled in onActivityCreated and unbound in onDestroyView. The Next button hands control back to
 * mParent.gotoNextStep.
 */
package eu.quatavan.model.routeadd3;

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

public class RouteAdd3SummaryFragment extends RouteAdd3BaseFragment {

    /**
     * Passed to RouteApi.calculatePrice as the second argument, next to the route distance;
     * nothing on this screen changes it.
     */
    public static final int DEFAULT_ROOMS = 3;
    @BindView(R.id.spots_list) SpotsListView spotsList;
    @BindView(R.id.term) IconTextView term;
    @BindView(R.id.role) IconTextView role;
    @BindView(R.id.price) IconTextView price;
    @BindView(R.id.price_container) ViewGroup priceContainer;
    @BindView(R.id.price_divider) View priceDivider;
    @BindView(R.id.description) IconTextView description;
    @BindView(R.id.btn_next) OtoButton btnNext;

    /**
     * Set in onCreateView and released in onDestroyView; after unbind every bound view field is
     * null until the view is created again.
     */
    Unbinder mUnbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_add_3_summary__fragment, container, false);
        // Fills the @BindView fields from the inflated layout; onViewCreated and onActivityCreated
        // rely on them being set.
        mUnbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnNext.setOnClickListener(view1 -> {

            // The parent decides what follows; this fragment's next() returns null.
            mParent.gotoNextStep(this);
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The outbound builder drives the spots, the date and the price; the return builder is
        // read only in getTermCaption.
        RouteApi.Builder.AddRoute builder = mParent.getBuilderThere();

        // Only SET and PERIODIC fill the spot list; any other date type leaves it as inflated.
        switch(builder.getDateType()) {
            case SET:
                // Combines the chosen day with the start time so the spots are computed for that
                // exact moment.
                Date date = DateUtils.merge(builder.getDate(), builder.getTStart());
                Spots spots = builder.getRoute().getSpots(date);

                spotsList.setSpots(spots);
                break;

            case PERIODIC:
                // A periodic route has no single date, so one is derived from the day mask and
                // today's date merged with the start time; that occurrence's spots are shown.
                Date firstDate = DateUtils.firstDayByInt(builder.getDays(), DateUtils.merge(new Date(), builder.getTStart()));
                Spots spotsFirst = builder.getRoute().getSpots(firstDate);

                spotsList.setSpots(spotsFirst);
                break;
        }

        term.setText(getTermCaption());
        role.setText(getRoleCaption());
        description.setText(builder.getDescription());

        // Non-driver routes hide both the price row and its divider right away; driver routes keep
        // them in their layout state until the price arrives.
        if(builder.getType().isDriver()) {
            RouteApi.calculatePrice(builder.getRoute().getDistance(), DEFAULT_ROOMS, new RestCallback<RouteApi.CalcPriceResponse>() {
                @Override
                public void failure(RestError restError, RetrofitError error) {
                    // On failure the error is shown and the price row stays as it was.
                    restError.show();
                }

                @Override
                public void success(RouteApi.CalcPriceResponse calcPriceResponse, Response response) {
                    // The response can arrive after onDestroyView has unbound the views and set
                    // this field to null; returning here avoids touching a view that no longer
                    // exists.
                    if(priceContainer == null) {
                        return;
                    }

                    priceContainer.setVisibility(View.VISIBLE);
                    priceDivider.setVisibility(View.VISIBLE);

                    // The builder is read again when the response arrives; a company car shows the
                    // free label instead of the suggested price.
                    if(mParent.getBuilderThere().isCompanyCar()) {
                        price.setText(R.string.route_free);
                    } else {
                        price.setText(calcPriceResponse.suggestInCurrency.toString());
                    }
                }
            });
        } else {
            priceContainer.setVisibility(View.GONE);
            priceDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public RouteAdd3BaseFragment next() {
        // No fragment follows the summary.
        return null;
    }

    /**
     * Maps the route type to one label; a type outside these three cases leaves the caption empty.
     */
    CharSequence getRoleCaption() {
        SpannableStringBuilder result = new SpannableStringBuilder();

        switch(mParent.getBuilderThere().getType()) {
            case VEHICLE:
                result.append(getString(R.string._driver));
                break;

            case PERSON:
                result.append(getString(R.string._passenger));
                break;

            case UNDEFINED:
                result.append(getString(R.string._driver_or_passenger));
                break;
        }

        return result;
    }

    /**
     * Builds the outbound date and time text and, when the return builder is enabled, a second
     * block for the return leg. Each block then gets a heading and a colon.
     */
    CharSequence getTermCaption() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        final RouteApi.Builder.AddRoute builderThere = mParent.getBuilderThere();
        final RouteApi.Builder.AddRoute builderBack = mParent.getBuilderBack();
        boolean isBack = builderBack.isEnabled();

        if(isBack) {
            result.append(getString(R.string._departure));
            result.append(":\n");
        }

        switch(builderThere.getDateType()) {
            case SET:
                result.append(DateUtils.format(DateUtils.Format.WEEKDAY_DATE_MONTH, builderThere.getDate()));
                break;

            case PERIODIC:
                result.append(DateUtils.daysToString(builderThere.getDays()));
                break;
        }

        // Appended whatever the date type, so an unhandled type yields a caption that starts with
        // ", ".
        result.append(", ");

        result.append(DateUtils.format(DateUtils.Format.OTO_TIME, builderThere.getTime()));
        result.append(' ');
        // The label in parentheses tells whether the shown time is the start or the end; an
        // unhandled time base leaves just the time and a trailing space.
        switch (builderThere.getTimeBase()) {
            case TIME_START:
                result.append('(');
                result.append(getString(R.string.departure_time));
                result.append(')');
                break;

            case TIME_END:
                result.append('(');
                result.append(getString(R.string.arrival_time));
                result.append(')');
                break;
        }

        if(isBack) {
            // Mirrors the outbound block for the return builder, separated by a blank line.
            result.append("\n\n");
            result.append(getString(R.string._return));
            result.append(":\n");

            switch(builderBack.getDateType()) {
                case SET:
                    result.append(DateUtils.format(DateUtils.Format.WEEKDAY_DATE_MONTH, builderBack.getDate()));
                    break;

                case PERIODIC:
                    result.append(DateUtils.daysToString(builderBack.getDays()));
                    break;
            }

            result.append(", ");

            result.append(DateUtils.format(DateUtils.Format.OTO_TIME, builderBack.getTime()));
            result.append(' ');
            switch (builderBack.getTimeBase()) {
                case TIME_START:
                    result.append('(');
                    result.append(getString(R.string.departure_time));
                    result.append(')');
                    break;

                case TIME_END:
                    result.append('(');
                    result.append(getString(R.string.arrival_time));
                    result.append(')');
                    break;
            }
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the bound view fields so late callbacks such as the price response see null
        // rather than a stale view.
        mUnbinder.unbind();
    }
}
