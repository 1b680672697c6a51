/*
 * Shows an editable list of route stops (a start row, up to ten waypoints and an end row) and
 * turns the rows that hold both an address and a valid point into a Spots list. Each
 * AutoCompleteItem is the click listener for its own row's views. It fills a missing point or
 * address through a Geocoder or the GPS tracker, and reports set, clear and remove through
 * mItemListener. That listener rebuilds the Spots, rebinds the rows and forwards the change, with
 * the row index, to the AutoCompleteChangeListener. Picking a place happens elsewhere: the outer
 * listener gets a request code taken from the item, and the result comes back through
 * onActivityResult, which finds the matching row.
 */
package eu.quatavan.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.maps.GPSTracker;
import eu.quatavan.maps.Geocoder;
import eu.quatavan.model.ChooseLocationFragment;
import eu.quatavan.model.ChooseLocationMapFragment;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.rest.model.route.Spots.Spot;
import eu.quatavan.rest.model.route.Spots.Spot.SpotType;
import eu.quatavan.util.LatLngUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;

public class AutoCompleteListView extends LinearLayout {

    /**
     * Passed to the user's office lookup in onActivityResult: a picked point within this distance
     * of an office is replaced by that office's address and point.
     */
    private static final int LOCATION_TIGHTENING_MAX_DISTANCE = 300;
    /**
     * Counts waypoints only. addWaypoint adds the start and end rows to this limit, so the list
     * holds at most 12 rows.
     */
    private static final int WAYPOINTS_LIMIT = 10;

    /**
     * Hints for the start and end rows. When a hint is null, setType falls back to the home or
     * work location string.
     */
    String mHintFrom;
    String mHintTo;

    AutoCompleteAdapter mAutoCompleteAdapter;

    public AutoCompleteListView(Context context) {
        this(context, null);
    }

    public AutoCompleteListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoCompleteListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The two hints are read by their position in the styleable; either may be null when the
        // XML does not set it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoCompleteListView, defStyle, 0);
        try {
            mHintFrom = a.getString(0);
            mHintTo = a.getString(1);
        } finally {
            a.recycle();
        }

        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);

        mAutoCompleteAdapter = new AutoCompleteAdapter();
        // Links the adapter to this layout so that each item becomes a child row. remove later
        // finds a row with getChildAt using the adapter index, which relies on the children
        // following adapter order.
        UniversalConverterFactory.create(mAutoCompleteAdapter, this);

        AutoCompleteItem item;

        // Start and end rows begin empty. generateSpots reassigns every row's type from its
        // position on each add.
        item = new AutoCompleteItem(getContext(), SpotType.ROUTE_START, null, null);
        item.setAutoCompleteItemListener(mItemListener);
        mAutoCompleteAdapter.add(mAutoCompleteAdapter.getCount(), item);

        item = new AutoCompleteItem(getContext(), SpotType.ROUTE_END, null, null);
        item.setAutoCompleteItemListener(mItemListener);
        mAutoCompleteAdapter.add(mAutoCompleteAdapter.getCount(), item);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setHintFrom(String hint) {
        mHintFrom = hint;

        // Rebinding is what applies the new hint, because setType reads the field each time a row
        // is bound.
        mAutoCompleteAdapter.notifyDataSetChanged();
    }

    public void setHintTo(String hint) {
        mHintTo = hint;

        mAutoCompleteAdapter.notifyDataSetChanged();
    }

    public static interface AutoCompleteChangeListener {
        public void startChooseLocation(int requestCode, String address);

        public void startChooseLocationMap(int requestCode, LatLng point);

        public void onSet(int index, SpotType type, String address, LatLng point);

        public void onClear(int index, SpotType type);

        public void onRemove(int index, SpotType type);
    }

    /**
     * Must be set before a row is tapped. The choose-location paths call it without a null check,
     * while onSet, onClear and onRemove do check for null.
     */
    AutoCompleteChangeListener mListener;

    public void setAutoCompleteChangeListener(AutoCompleteChangeListener listener) {
        mListener = listener;
    }

    /**
     * Returns the adapter's single Spots instance. It is cleared and refilled on each change, so a
     * caller that keeps it sees later edits.
     */
    public Spots getSpots() {
        return mAutoCompleteAdapter.getSpots();
    }

    /**
     * The new row goes just before the end row: with start and end only, it is inserted at index
     * 1. When 12 rows already exist, the call does nothing. The address and point are stored
     * directly, with no geocoding and no onSet report, so a waypoint given only one of them is
     * left out of the Spots.
     */
    public void addWaypoint(String address, LatLng point) {
        // waypoints plus start and end
        if (size() < WAYPOINTS_LIMIT + 2) {
            AutoCompleteItem item = new AutoCompleteItem(getContext(), SpotType.WAYPOINT, address, point);
            item.setAutoCompleteItemListener(mItemListener);
            mAutoCompleteAdapter.add(mAutoCompleteAdapter.getCount() - 1, item);
        }
    }

    public AutoCompleteItem get(int index) {
        return mAutoCompleteAdapter.get(index);
    }

    public int size() {
        return mAutoCompleteAdapter.size();
    }

    /**
     * Negative values, so they cannot clash with a real row index; setAddress maps them to the
     * first and last row.
     */
    public static final int ROUTE_FROM = -1;
    public static final int ROUTE_TO = -2;

    public void setAddress(int position, String address, LatLng point) {
        if (position == ROUTE_FROM) {
            position = 0;
        }

        // This is checked against the current size: with four rows, ROUTE_TO becomes index 3.
        if (position == ROUTE_TO) {
            position = size() - 1;
        }

        // setLocation may geocode the missing half first. Listeners hear of the change only once
        // both halves are known, or at once when both are empty.
        mAutoCompleteAdapter.get(position).setLocation(address, point);
    }

    /**
     * Scans the rows for the one whose derived request code matches. The scan stops at the first
     * match even when the result is not RESULT_OK, so a cancelled pick leaves the row unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (int idx = 0; idx < mAutoCompleteAdapter.size(); idx++) {
            final AutoCompleteItem item = mAutoCompleteAdapter.get(idx);

            if (requestCode == Base.get16BitHashCode(item.hashCode())) {
                if (resultCode == Activity.RESULT_OK) {

                    // The result can come from either chooser. The list chooser's key is tried
                    // first, and the map chooser's key is used when it is absent; the point is
                    // read the same way.
                    String address = data.hasExtra(ChooseLocationFragment.KEY_LOCATION) ? data
                            .getStringExtra(ChooseLocationFragment.KEY_LOCATION) : data
                            .getStringExtra(ChooseLocationMapFragment.KEY_LOCATION);

                    LatLng point = data.hasExtra(ChooseLocationFragment.KEY_POINT) ? (LatLng) data
                            .getParcelableExtra(ChooseLocationFragment.KEY_POINT) : (LatLng) data
                            .getParcelableExtra(ChooseLocationMapFragment.KEY_POINT);

                    // If the user has an office within the tightening distance of the picked
                    // point, the office's address and point replace the pick.
                    Carnet.Office office = OtoSession.getInstance().getUser()
                            .getOfficeWithinDistance(point, LOCATION_TIGHTENING_MAX_DISTANCE);

                    if (office != null) {
                        item.setLocation(office.address.getAddress(), office.address.point);
                    } else {
                        item.setLocation(address, point);
                    }
                }

                return;
            }
        }
    }

    private static interface AutoCompleteItemListener {
        public void startChooseLocation(AutoCompleteItem item);

        public void startChooseLocationMap(AutoCompleteItem item);

        public void onSet(AutoCompleteItem item);

        public void onClear(AutoCompleteItem item);

        public void remove(AutoCompleteItem item);
    }

    /**
     * Holds the row items and a Spots list built from them. Each add and remove rebuilds the Spots
     * before announcing the change, so a listener reading getSpots sees the new state.
     */
    class AutoCompleteAdapter extends ListBasedAdapter<AutoCompleteItem, AutoCompleteAdapter.ViewHolder> {
        Spots mSpots = new Spots();

        @Override
        public void add(int index, AutoCompleteItem item) {
            // The list change and the rebuild happen inside one transaction, and the insert is
            // announced only after it ends.
            beginTransaction();
            super.add(index, item);
            generateSpots();
            endTransaction();

            onItemRangeInserted(index, 1);
        }

        @Override
        public AutoCompleteItem remove(int index) {
            beginTransaction();
            AutoCompleteItem item = super.remove(index);
            // Removing the listener and the geocoder means a geocoding reply still in flight fails
            // its identity check against mGeocoder and is dropped, and the removed item reports
            // nothing further.
            item.setAutoCompleteItemListener(null);
            item.mGeocoder = null;
            generateSpots();
            endTransaction();

            onItemRangeRemoved(index, 1);

            return item;
        }

        /**
         * Types follow position, not creation order: index 0 becomes ROUTE_START, the last index
         * ROUTE_END and every row between a WAYPOINT, so removing a waypoint keeps the ends
         * correct. Only rows with both an address and a valid point yield a Spot, so Spots
         * positions can differ from row positions. For a set start, an empty waypoint and a set
         * end there are two Spots, with the end second.
         */
        private void generateSpots() {
            mSpots.clear();

            for (int idx = 0; idx < getCount(); idx++) {
                AutoCompleteItem item = get(idx);

                if (idx == 0) {
                    item.type = SpotType.ROUTE_START;
                } else if (idx == getCount() - 1) {
                    item.type = SpotType.ROUTE_END;
                } else {
                    item.type = SpotType.WAYPOINT;
                }

                if (item.isSet()) {
                    Spot spot = new Spot();
                    spot.type = item.type.toString();
                    spot.address = new Address();
                    spot.address.full = item.address;
                    spot.address.point = item.point;

                    mSpots.add(spot);
                }
            }
        }

        public Spots getSpots() {
            return mSpots;
        }

        @Override
        protected ViewHolder onCreateViewHolder(ViewGroup parent, int layoutRes) {
            // layoutRes is ignored; every row uses the same item layout.
            return new ViewHolder(inflateView(parent, R.layout.autocomplete__item));
        }

        @Override
        protected void onBindViewHolder(ViewHolder holder, AutoCompleteItem item, int position) {

            final boolean isFirst = position == 0;
            final boolean isLast = position == getCount() - 1;
            // Only rows between the two ends count as removable. They get the clear button and a
            // padding of 36 dp instead of 8.
            final boolean isExtraditable = !(isFirst || isLast);

            holder.setType(item.type);

            // An empty row shows the edit-text background and no text, so the hint from setType is
            // visible. A set row drops the background and shows the decorated address.
            ViewHelper.setBackground(holder.mEdit, item.isSet() ? null : holder.mEditHoloDrawable);
            holder.mEdit.setText(item.isSet() ? Address.getDecoratedLocation(item.address) : null);

            holder.mBtnClear.setVisibility(isExtraditable ? View.VISIBLE : View.GONE);
            ViewHelper.setViewPaddingDp(holder.mEdit, null, null, isExtraditable ? 36 : 8, null);

            // Only the start and end rows get the GPS button, and only while empty. The info line
            // shows on those rows when they are set but not detailed. For example, an end row set
            // to Main Street, Town splits into two parts, so it is not detailed and the info line
            // appears.
            holder.mBtnGps.setVisibility(!isExtraditable && !item.isSet() ? View.VISIBLE : View.GONE);
            holder.mInfo.setVisibility(!isExtraditable && item.isSet() && !item.isDetailed() ? View.VISIBLE : View.GONE);

            // Every clickable view in the row shares the item as its listener, and the item
            // dispatches on the view id. Rebinding moves the listeners along with the items when
            // rows shift.
            holder.mEdit.setOnClickListener(item);
            holder.mBtnGps.setOnClickListener(item);
            holder.mBtnClear.setOnClickListener(item);
            holder.mInfo.setOnClickListener(item);
        }

        class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {

            @BindView(R.id.autocomplete_icon)
            IconTextView mIcon;

            @BindView(R.id.autocomplete_text)
            TextView mEdit;
            Drawable mEditHoloDrawable;

            @BindView(R.id.autocomplete_btn_gps)
            TextView mBtnGps;
            @BindView(R.id.autocomplete_btn_clear)
            TextView mBtnClear;

            @BindView(R.id.autocomplete_info)
            IconTextView mInfo;

            /**
             * Builds the info text once per holder: an orange not-detailed notice, a line break,
             * the service description and a clickable pick-on-map link.
             */
            ViewHolder(View view) {
                super(view);

                ButterKnife.bind(this, view);

                mEditHoloDrawable = view.getResources().getDrawable(R.drawable.apptheme_edit_text_holo_light);

                SpannableStringBuilder span = new SpannableStringBuilder();

                int orangeText = getResources().getColor(R.color.text_orange);
                span.append(getContext().getString(R.string.autocomplete_not_detailed_info),
                        new ForegroundColorSpan(orangeText));
                span.append(". ", new ForegroundColorSpan(orangeText));

                span.append("\n");
                span.append(getContext().getString(R.string._inonecar_is_door_to_door_service_saving_you_hassle));
                span.append(' ');
                span.append(getContext().getString(R.string._pick_on_map),
                        new ClickableSpan() {

                            @Override
                            public void onClick(View widget) {
                                // Sends a tap on the link through the info view's own click
                                // listener, which is the bound item. It therefore ends in
                                // startChooseLocationMap, just as tapping the line does.
                                mInfo.callOnClick();
                            }
                        });
                // LinkMovementMethod is what lets the ClickableSpan receive taps. The transparent
                // highlight hides the tint a pressed link would otherwise get.
                mInfo.setMovementMethod(LinkMovementMethod.getInstance());
                mInfo.setHighlightColor(Color.TRANSPARENT);
                mInfo.setText(span);
            }

            /**
             * Groups the three start-like types and the three end-like types. Any other type,
             * including WAYPOINT, is shown as a waypoint.
             */
            void setType(SpotType type) {
                switch (type) {
                case START:
                case ROUTE_START:
                case FROM:
                    mIcon.setTextColor(getContext().getResources().getColor(R.color.text_green));
                    mEdit.setHint(mHintFrom != null ? mHintFrom : getResources().getString(R.string.home_location));
                    break;
                case END:
                case ROUTE_END:
                case TO:
                    mIcon.setTextColor(getContext().getResources().getColor(R.color.text_red));
                    mEdit.setHint(mHintTo != null ? mHintTo : getResources().getString(R.string.work_location));
                    break;
                case WAYPOINT:
                default:
                    mIcon.setTextColor(getContext().getResources().getColor(R.color.text_orange));
                    mEdit.setHint(getContext().getString(R.string.waypoint_location));
                    break;
                }
            }

        }
    }

    /**
     * Model and click handler for one row. The adapter rewrites type from position, and address
     * and point together decide isSet. mGeocoder holds the latest lookup, and only its callbacks
     * are applied. mTracer is a GPS tracker that is still waiting for a fix.
     */
    public static class AutoCompleteItem implements View.OnClickListener {

        Context mContext;

        SpotType type;
        String address;
        LatLng point;

        Geocoder mGeocoder;

        AutoCompleteItemListener mListener;
        GPSTracker mTracer;

        public AutoCompleteItem(Context context, SpotType type, String address, LatLng point) {
            super();
            this.mContext = context;
            this.type = type;
            this.address = address;
            this.point = point;
        }

        public void setAutoCompleteItemListener(AutoCompleteItemListener listener) {
            mListener = listener;
        }

        public Context getContext() {
            return mContext;
        }

        /**
         * Stores the values, then either fills the missing half or reports. With only an address,
         * it forward-geocodes and, on success, calls itself with both values, which reaches the
         * report branch and gives onSet. With only a valid point, it reverse-geocodes the same
         * way. Both present gives onSet and both absent gives onClear, so setLocation(null, null)
         * clears at once. A failed lookup reports nothing and leaves the row unset. Each new
         * Geocoder replaces mGeocoder, so replies to earlier requests fail the identity check and
         * are dropped.
         */
        public void setLocation(String address, LatLng point) {
            this.address = address;
            this.point = point;

            if (!TextUtils.isEmpty(address) && !LatLngUtils.isValid(point)) {
                mGeocoder = new Geocoder(getContext(), true);
                mGeocoder.locationToPoint(address, (geocoder, status, point2) -> {
                    if ((geocoder == mGeocoder) && status.isSuccess()) {
                        setLocation(address, point2);
                    }
                });
            } else if (TextUtils.isEmpty(address) && LatLngUtils.isValid(point)) {
                mGeocoder = new Geocoder(getContext(), true);
                mGeocoder.pointToLocation(point, (geocoder, status, address2) -> {
                    if ((geocoder == mGeocoder) && status.isSuccess()) {
                        setLocation(address2, point);
                    }
                });
            } else {
                // An item listener must be attached here, since the report calls below do not
                // check it for null.
                mGeocoder = null;

                if (!TextUtils.isEmpty(address) && LatLngUtils.isValid(point)) {
                    mListener.onSet(this);
                } else {
                    mListener.onClear(this);
                }
            }
        }

        public boolean isSet() {
            return !TextUtils.isEmpty(address) && LatLngUtils.isValid(point);
        }

        /**
         * Detailed means the address splits into more than two comma-separated parts: street,
         * city, country passes, while city, country does not. String.split drops trailing empty
         * parts, so trailing commas do not count.
         */
        public boolean isDetailed() {
            return isSet() && (address.split(",").length > 2);
        }

        @Override
        public void onClick(View view) {

            switch (view.getId()) {
            case R.id.autocomplete_text:

                // A pending GPS lookup is stopped so that a late fix cannot overwrite the place
                // picked in the chooser.
                if (mTracer != null) {
                    mTracer.stopService();
                    mTracer = null;
                }

                mListener.startChooseLocation(this);
                break;
            case R.id.autocomplete_btn_gps:
                // A cached last location is used at once and reverse-geocoded into an address.
                // Otherwise a tracker starts, and the row shows progress until the first fix.
                final LatLng location = GPSTracker.getLastLocation();

                if (location != null) {
                    setLocation(null, location);
                } else {
                    // A tracker that is already waiting is reused rather than replaced.
                    if (mTracer == null) {
                        mTracer = new GPSTracker(view.getContext()) {

                            @Override
                            public void onLocationChanged(LatLng point) {
                                // The tracker stops itself after the first update, so only one fix
                                // is applied. A null point is ignored and the row stays as it was.
                                stopService();
                                mTracer = null;

                                if (point != null) {
                                    setLocation(null, point);
                                }
                            }
                        };
                    }

                    mTracer.showProgressBarFor(view).startService();
                }
                break;
            case R.id.autocomplete_info:
                if (mTracer != null) {
                    mTracer.stopService();
                }
                mListener.startChooseLocationMap(this);
                break;
            case R.id.autocomplete_btn_clear:

                // Start and end rows are emptied and stay in the list. Waypoint rows are removed
                // through the listener, which fades them out first.
                switch (type) {
                case START:
                case ROUTE_START:
                case FROM:
                    setLocation(null, null);
                    break;
                case END:
                case ROUTE_END:
                case TO:
                    setLocation(null, null);
                    break;
                case WAYPOINT:
                default:
                    mListener.remove(this);
                    break;
                }

                break;
            }
        }
    }

    AutoCompleteItemListener mItemListener = new AutoCompleteItemListener() {

        @Override
        public void startChooseLocation(AutoCompleteItem item) {
            // The item's hash code serves as the request code, and onActivityResult matches
            // results to the item by a code derived from that hash.
            mListener.startChooseLocation(item.hashCode(), item.address);
        }

        @Override
        public void startChooseLocationMap(AutoCompleteItem item) {
            mListener.startChooseLocationMap(item.hashCode(), item.point);
        }

        @Override
        public void onSet(AutoCompleteItem item) {
            // The Spots are rebuilt before the rows are rebound and before the outer listener is
            // told, so a listener reading getSpots already sees the change.
            mAutoCompleteAdapter.generateSpots();
            mAutoCompleteAdapter.notifyDataSetChanged();

            if (mListener != null) {
                mListener.onSet(mAutoCompleteAdapter.indexOf(item), item.type, item.address, item.point);
            }
        }

        @Override
        public void onClear(AutoCompleteItem item) {
            mAutoCompleteAdapter.generateSpots();
            mAutoCompleteAdapter.notifyDataSetChanged();

            if (mListener != null) {
                mListener.onClear(mAutoCompleteAdapter.indexOf(item), item.type);
            }
        }

        // Fades the row out over 300 ms and then removes it. If the row has no view, it is removed
        // and reported at once.
        @Override
        public void remove(AutoCompleteItem item) {
            // The index is captured now to find the row's view; it is looked up again when the fade ends.
            final int idx = mAutoCompleteAdapter.indexOf(item);

            if (idx > -1) {
                final View v = getChildAt(idx);

                if (v != null) {
                    final ObjectAnimator animator =
                            ObjectAnimator.ofFloat(v, View.ALPHA, 0.0f).setDuration(300);

                    animator.addListener(new AnimatorListenerAdapter() {

                        @SuppressLint("NewApi")
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // Transient state keeps the view from being reused while it
                                // animates. The platform call exists only from Jelly Bean on.
                                v.setHasTransientState(true);
                            }
                        };

                        @SuppressLint("NewApi")
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Other rows may have been added or removed during the fade. A result
                            // of -1 means the item is already gone, and then neither the removal
                            // nor onRemove happens.
                            final int pos = mAutoCompleteAdapter.indexOf(item);
                            if (pos > -1) {
                                mAutoCompleteAdapter.remove(pos);
                            }

                            // Restores full opacity, because the view may be reused for another
                            // row after this one is removed.
                            v.setAlpha(1);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                v.setHasTransientState(false);
                            }

                            if (mListener != null && pos > -1) {
                                mListener.onRemove(pos, item.type);
                            }
                        }
                    });

                    animator.start();
                } else {
                    mAutoCompleteAdapter.remove(idx);

                    if (mListener != null) {
                        mListener.onRemove(idx, item.type);
                    }
                }
            }
        }
    };
}
