/*
 * Backs the upcoming trips list with three layered adapters. A card adapter delegates each card's
 * title and content views to its UpcomingTripItem. A section adapter groups items under date
 * headers, and an endless adapter loads pages from RideApi. The endless adapter may wrap either of
 * the other two, and it unwraps down to the card adapter to add results. A first page replaces the
 * list using a clear that holds back change notifications.
 */
package eu.quatavan.model.route;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;

import eu.quatavan.R;
import eu.quatavan.lib.listview.BaseEndlessAdapter;
import eu.quatavan.lib.listview.Sectionizer;
import eu.quatavan.lib.listview.SimpleSectionAdapter;
import eu.quatavan.rest.model.ride.RideApi;
import eu.quatavan.rest.model.route.UpcomingTrip;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.RestSubscriber;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.Validate;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpcomingTripsAdapter extends ExpandableListItemAdapter<UpcomingTripItem> {

    /**
     * While true, both notify methods return without notifying.
     */
    boolean mBlockNotify = false;

    public UpcomingTripsAdapter(Context context) {
        super(context, R.layout.upcoming_trips__item_card, R.id.card_title, R.id.card_content);
        setActionViewResId(R.id.upcoming_status_passengers);
    }
    @Override
    public View getTitleView(int position, View convertView, ViewGroup parent) {
        // The item builds or rebinds the view itself; convertView is only passed through.
        convertView = getItem(position).getTitleView(convertView, parent);
        return convertView;
    }
    @Override
    public View getContentView(int position, View convertView, ViewGroup parent) {
        convertView = getItem(position).getContentView(convertView, parent);
        return convertView;
    }
    /**
     * With blockNotify false, the clear runs with notifications held back and the block is lifted
     * afterwards; with true, the clear notifies as usual.
     */
    public void clear(boolean blockNotify) {
        if (!blockNotify) {
            mBlockNotify = true;
        }
        super.clear();
        if (!blockNotify) {
            mBlockNotify = false;
        }
    }
    @Override
    public void notifyDataSetChanged() {
        if (mBlockNotify) {
            return;
        }
        super.notifyDataSetChanged();
    }
    @Override
    public void notifyDataSetInvalidated() {
        if (mBlockNotify) {
            return;
        }
        super.notifyDataSetInvalidated();
    }

    public static class UpcomingTripsSectionizer implements Sectionizer<UpcomingTripItem> {
        @Override
        public String getSectionTitleForItem(UpcomingTripItem item) {
            // The section title is the trip date in a long weekday, date and month format.
            return item.getTrip().getDate().format(DateUtils.Format.WEEKDAYLONG_DATE_MONTH);
        }
    }

    public static class UpcomingTripsSectionAdapter extends SimpleSectionAdapter<UpcomingTripItem> {
        /**
         * Kept so the endless adapter can reach the card adapter through this wrapper.
         */
        private UpcomingTripsAdapter mAdapter;
        public UpcomingTripsSectionAdapter(Context context, UpcomingTripsAdapter adapter) {
            super(context, adapter, R.layout.upcoming_trips__item_header, android.R.id.text1,
                    new UpcomingTripsSectionizer());
            mAdapter = adapter;
        }
        public UpcomingTripsAdapter getWrappedAdapter() {
            return mAdapter;
        }
    }

    public static class UpcomingTripsEndlessAdapter extends BaseEndlessAdapter {
        /**
         * Page size passed to setLimit.
         */
        private static final int LIMIT = 5;
        private UpcomingTripItem.ReloadCallback mCallback;
        private Activity       mActivity;
        public UpcomingTripsEndlessAdapter(Activity activity, UpcomingTripItem.ReloadCallback callback, ListAdapter wrapped, boolean keepGoing) {
            super(wrapped, keepGoing);
            mActivity = activity;
            mCallback = callback;
            setLimit(LIMIT);
        }
        @Override
        protected void cacheInBackground(final int offset, final int limit) {
            // Fetches one page on an io thread and handles the result on the main thread, where
            // Android adapter changes must happen.
            RideApi.getUpcoming(offset, limit)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new RestSubscriber<RideApi.UpcomingResponse>() {
                        @Override
                        public void failure(RestError error, RetrofitError error2) {
                            // A failure only shows the error; no items are added and onDataReady
                            // is not called.
                            error.show();
                        }
                        @Override
                        public void onNext(RideApi.UpcomingResponse upcoming) {
                            ListAdapter adapter = getWrappedAdapter();
                            UpcomingTripsAdapter upcomingAdapter = null;
                            if (adapter instanceof UpcomingTripsAdapter) {
                                upcomingAdapter = (UpcomingTripsAdapter) adapter;
                            } else if (adapter instanceof UpcomingTripsSectionAdapter) {
                                upcomingAdapter = ((UpcomingTripsSectionAdapter) adapter).getWrappedAdapter();
                            }
                            // Any other wrapped adapter leaves this null and fails validation.
                            Validate.notNull(upcomingAdapter, "adapter");
                            List<UpcomingTripItem> items = new ArrayList<>();
                            for (UpcomingTrip upcomingTrip : upcoming.trips) {
                                items.add(new UpcomingTripItem(mActivity, mCallback, upcomingTrip));
                            }
                            // Offset 0 is a fresh first page, so old items are removed first, with
                            // the clear itself not notifying.
                            if (offset == 0) {
                                upcomingAdapter.clear(false);
                            }
                            upcomingAdapter.addAll(items);
                            // Hands the total row count from the response to the endless adapter.
                            onDataReady(upcoming.foundRows);
                        }
                    });
        }
    }
}
