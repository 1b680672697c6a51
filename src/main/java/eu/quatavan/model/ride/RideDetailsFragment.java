/*
 * Base screen for ride details. It inflates a layout, binds its views, blanks the text fields,
 * builds a coloured legend for the common route and the driver's route, sends every click through
 * one dispatcher, and attaches a route map asynchronously. Setup runs in this order: onCreateView
 * binds the views, onViewCreated sets initial content and listeners, onActivityCreated requests
 * the map, and onMapAttached stores the map fragment. Subclasses supply the user-details, call and
 * conversation actions plus configureAction and configureLayout, which configure() runs after
 * refreshing the options menu. The map's expanded or collapsed state lives in the expand button's
 * tag, which both onClick and onBackPressed read.
 */
package eu.quatavan.model.ride;

import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.SupportMapFragment;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.nineoldandroids.animation.ObjectAnimator;

import eu.quatavan.HelpActivity;
import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.lib.anim.ResizeAnimation;
import eu.quatavan.maps.GoogleMapFragment;
import eu.quatavan.maps.RouteMapFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.user.RatingStarsFragment;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.Route;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.SpotsListView;
import eu.quatavan.widget.UrlImageView;

public abstract class RideDetailsFragment extends BaseToolbarFragment implements View.OnClickListener, BaseFragment.OnBackPressedFragment {

    /**
     * Stored as the tag of mBtnMapExpand, not in a field. SETTLING marks a resize animation in
     * progress, and while it is set, taps on the button do nothing.
     */
    protected enum MapState {
        COLLAPSED,
        EXPANDED,
        SETTLING
    }

    private static final String TAG = "RideDetailsFragment";

    @BindView(R.id.main_content)
    CoordinatorLayout mCoordinator;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.scroll)
    NestedScrollView mScrollView;
    @BindView(R.id.map_fragment)
    FrameLayout mMapContainer;
    @BindView(R.id.loader)
    FrameLayout mLoader;
    @BindView(R.id.legend)
    IconTextView mLegend;
    @BindView(R.id.user_photo)
    UrlImageView mUserPhoto;
    @BindView(R.id.btn_call)
    OtoButton mBtnCall;
    @BindView(R.id.btn_message)
    OtoButton mBtnMessage;
    @BindView(R.id.user_name)
    IconTextView mUserName;
    @BindView(R.id.carnet_position)
    IconTextView mCarnetPosition;
    @BindView(R.id.spots_list)
    SpotsListView mSpotsList;
    @BindView(R.id.term)
    IconTextView mTerm;
    @BindView(R.id.rooms_separator)
    View mRoomsSeparator;
    @BindView(R.id.rooms_container)
    RelativeLayout mRoomsContainer;
    @BindView(R.id.rooms)
    IconTextView mRooms;
    @BindView(R.id.price)
    IconTextView mPrice;
    @BindView(R.id.payment)
    IconTextView mPayment;
    @BindView(R.id.common_distance)
    IconTextView mCommonDistance;
    @BindView(R.id.detour)
    IconTextView mDetour;
    @BindView(R.id.map_btn_expand)
    ImageView mBtnMapExpand;

    @BindView(R.id.match_status)
    IconTextView mMatchStatus;
    @BindView(R.id.match_footer)
    LinearLayout mMatchFooter;
    @BindView(R.id.btn_next)
    OtoButton mBtnNext;

    @BindView(R.id.status)
    IconTextView mResStatus;
    @BindView(R.id.reservation_footer)
    LinearLayout mResFooter;
    @BindView(R.id.btn_accept)
    OtoButton mResBtnAccept;
    @BindView(R.id.btn_cancel)
    OtoButton mResBtnCancel;

    OtoPreferences.User mMe;
    RouteMapFragment mMapFragment;
    RatingStarsFragment mStarsFragment;

    int mColorDriver;
    int mColorCommon;

    public RideDetailsFragment() {
        // The current user is read once at construction, before any view exists.
        mMe = OtoPreferences.getInstance().getUser();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu below would not be
        // invoked for this fragment.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.ride_details__fragment, container, false);
        // Fills every @BindView field from the inflated layout. A view id missing from the layout
        // fails here, not later.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "onViewCreated");

        mLoader.setVisibility(View.GONE);

        // Text fields start empty until a subclass fills them through configureLayout.
        mUserName.setText("");
        mCarnetPosition.setText("");
        mTerm.setText("");
        mPrice.setText("");
        mPayment.setText("");

        mCommonDistance.setText("");
        mDetour.setText("");
        mRooms.setText("");

        // ARGB ints with full alpha. They are used both for the legend icons and for the legend
        // label spans.
        mColorDriver = 0xFF7F8C8D;
        mColorCommon = 0xFF3396D8;

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Builds an Iconify-style token with a colour. %X on the int prints its unsigned hex, so
        // 0xFF3396D8 becomes "#FF3396D8", giving "{typcn-minus #FF3396D8}".
        builder.append("{typcn-minus " + String.format("#%X", mColorCommon) + "}");
        builder.append(' ');
        // The label is tinted with the same colour as its line icon, so each legend entry reads as
        // one colour.
        builder.append(getString(R.string.common_route), new ForegroundColorSpan(mColorCommon));
        builder.append("   ");
        builder.append("{typcn-minus " + String.format("#%X", mColorDriver) + "}");
        builder.append(' ');
        builder.append(getString(R.string.drivers_route), new ForegroundColorSpan(mColorDriver));

        mLegend.setText(builder);

        mUserName.setOnClickListener(this);
        mUserPhoto.setOnClickListener(this);
        mBtnCall.setOnClickListener(this);
        mBtnMessage.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);

        mResBtnAccept.setOnClickListener(this);
        mResBtnCancel.setOnClickListener(this);


        IconDrawable iconDrawable;

        iconDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_arrow_circle_o_right)
                .colorRes(R.color.white)
                .sizeDp(20);
        // DisplayHelper.dip converts 10 dp to pixels for the gap between the status icon and its
        // text.
        mResStatus.setCompoundDrawablePadding(DisplayHelper.dip(10));
        mResStatus.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
        mResBtnAccept.setText(R.string.accept);
        mResBtnCancel.setText(R.string.decline);

        iconDrawable = new IconDrawable(getActivity(), FontAwesomeIcons.fa_exclamation_triangle)
                .colorRes(R.color.text_orange)
                .sizeDp(20);
        mMatchStatus.setCompoundDrawablePadding(DisplayHelper.dip(10));
        mMatchStatus.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);


        mBtnMapExpand.setOnClickListener(this);
        // Every later read of this tag casts it to MapState, so the tag must be set before any
        // click on the button can arrive.
        mBtnMapExpand.setTag(MapState.COLLAPSED);
        iconDrawable = new IconDrawable(getActivity(), IoniconsIcons.ion_arrow_expand).sizeDp(30).colorRes(R.color.text_regular);
        mBtnMapExpand.setImageDrawable(iconDrawable);

        // After a recreation the child fragment manager may already hold the stars fragment.
        // Reusing it avoids adding a second instance; only when none is found is a new one created
        // and committed.
        mStarsFragment = (RatingStarsFragment) getChildFragmentManager().findFragmentById(R.id.rating_stars_fragment);
        if (mStarsFragment == null) {
            mStarsFragment = new RatingStarsFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.rating_stars_fragment, mStarsFragment).commit();
        }

        // CLEAR VIEWS
        mMatchStatus.setVisibility(View.GONE);
        // Both status lines and both footers start hidden, and subclasses decide which to show.
        // Their heights are subtracted when the map expands.
        mMatchFooter.setVisibility(View.GONE);

        mResStatus.setVisibility(View.GONE);
        mResFooter.setVisibility(View.GONE);
    }

    @Override
    public void onMapAttached(SupportMapFragment fragment, boolean isMapReady) {
        super.onMapAttached(fragment, isMapReady);
        // The cast relies on onActivityCreated having requested RouteMapFragment.class.
        mMapFragment = (RouteMapFragment) fragment;
        // When the map is touched, the scroll view is told not to intercept the gesture, so
        // dragging pans the map instead of scrolling the page.
        mMapFragment.setTouchListener(() -> mScrollView.requestDisallowInterceptTouchEvent(true));
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The map is attached into the map_fragment container with the shadow option set. The
        // transition animation duration is passed along, and the result arrives in onMapAttached.
        attachMapAsync(
                R.id.map_fragment,
                RouteMapFragment.class,
                BundleUtils.create()
                        .put(GoogleMapFragment.KEY_SHADOW, true)
                        .get(),
                getResources().getInteger(R.integer.fragment_transition_anim_duration)
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.ride_match_fragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both actions are hidden by default. A subclass that needs one must override this method
        // and make it visible after calling super.
        super.onPrepareOptionsMenu(menu);

        (menu.findItem(R.id.action_reservation_cancel)).setVisible(false);
        (menu.findItem(R.id.action_reject_match)).setVisible(false);
    }

    protected abstract void configureAction();

    protected abstract void configureLayout();

    protected void configure() {

        // Returns early when the fragment is not attached, because getActivity() would then be
        // null.
        if (!isAdded())
            return;

        // Invalidating the menu makes onPrepareOptionsMenu run again, so menu visibility follows
        // the newly configured state. Action configuration then runs before layout configuration.
        getActivity().invalidateOptionsMenu();

        configureAction();
        configureLayout();
    }

    protected abstract void showUserDetails();

    protected abstract void startConversation();

    protected abstract void call();

    @Override
    public void onClick(final View view) {

        // Clicks are dispatched by view id. The user name and the user photo share the same
        // action.
        switch (view.getId()) {
            case R.id.user_name:
            case R.id.user_photo:
                showUserDetails();
                break;
            case R.id.btn_call:
                call();
                break;
            case R.id.btn_message:
                startConversation();
                break;
            case R.id.map_btn_expand:

                // The map can only be resized once both this fragment's view and the map
                // fragment's view exist. Until then, a tap is ignored.
                if (mMapContainer == null || mMapFragment == null || mMapFragment.getView() == null || getView() == null)
                    return;

                final MapState currentState = (MapState) view.getTag();
                switch (currentState) {
                    case COLLAPSED:
                        // The target height is the root view's height minus the toolbar, the
                        // legend, and both status lines and footers. For example, with a total of
                        // 1800, a toolbar of 150, a legend of 60, a match footer of 120 and the
                        // rest 0, the map grows to 1800 - 330 = 1470 px.
                        int totalHeight = getView().getHeight();
                        int toolbarHeight = mToolbar.getHeight();
                        int legendHeight = mLegend.getHeight();
                        int matchFooterHeight = mMatchFooter.getHeight();
                        int resFooterHeight = mResFooter.getHeight();
                        int resStatusHeight = mResStatus.getHeight();
                        int matchStatusHeight = mMatchStatus.getHeight();


                        // The button is made unclickable and tagged SETTLING so a second tap
                        // during the animation cannot start another resize. The onEnd callback
                        // restores clickability and sets the final state and icon.
                        mBtnMapExpand.setClickable(false);
                        mBtnMapExpand.setTag(MapState.SETTLING);

                        ResizeAnimation.with(mMapContainer)
                                .toHeight(totalHeight - (toolbarHeight + legendHeight + matchFooterHeight + resFooterHeight + resStatusHeight + matchStatusHeight))
                                .onEnd(anim -> {
                                    IconDrawable icon = new IconDrawable(getActivity(), IoniconsIcons.ion_arrow_shrink).sizeDp(30).colorRes(R.color.text_regular);
                                    mBtnMapExpand.setImageDrawable(icon);
                                    mBtnMapExpand.setTag(MapState.EXPANDED);
                                    mBtnMapExpand.setClickable(true);
                                })
                                .startAnimation();

                        // The user photo fades out over 200 ms while the map grows, and fades back
                        // in on collapse.
                        ObjectAnimator.ofFloat(mUserPhoto, "alpha", 1, 0).setDuration(200).start();

                        break;
                    case EXPANDED:
                        mBtnMapExpand.setClickable(false);
                        mBtnMapExpand.setTag(MapState.SETTLING);

                        ResizeAnimation.with(mMapContainer)
                                .toHeight(DisplayHelper.dip(200))
                                .onEnd(anim -> {
                                    IconDrawable icon = new IconDrawable(getActivity(), IoniconsIcons.ion_arrow_expand).sizeDp(30).colorRes(R.color.text_regular);
                                    mBtnMapExpand.setImageDrawable(icon);
                                    mBtnMapExpand.setTag(MapState.COLLAPSED);
                                    mBtnMapExpand.setClickable(true);
                                })
                                .startAnimation();

                        ObjectAnimator.ofFloat(mUserPhoto, "alpha", 0, 1).setDuration(200).start();
                        break;
                    // A tap during an animation is deliberately ignored.
                    case SETTLING:

                        break;
                }

                break;
        }
    }

    @Override
    public boolean onBackPressed() {

        // Returns false, so normal back handling proceeds, unless the map is currently expanded
        // and its views exist.
        if (mMapContainer == null || mMapFragment == null || mMapFragment.getView() == null
                || getView() == null || ((MapState) mBtnMapExpand.getTag()) != MapState.EXPANDED)
            return false;

        // Collapses the map through the same EXPANDED branch of onClick, and consumes the back
        // press.
        mBtnMapExpand.performClick();
        return true;
    }

    /**
     * The payment line (paid through the app, with a link to how payments work, or cash to the
     * driver) and the common distance and detour of the spots.
     */
    protected void showPaymentAndDistances(boolean payment, Spots spots) {
        // When payment is true, the text is a sentence plus a tappable link. Otherwise it is a
        // fixed cash-to-driver string.
        if (payment) {

            // Payment

            final SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(getString(R.string.automatically_after_trip)).append(". ").append("\n");
            // Tapping this span opens the help page for how payments work.
            text.append(getString(R.string._how_payments_works), new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    HelpActivity.startUrl(getContext(), R.string.post_how_payments_works);
                }
            });
            // ClickableSpan only receives taps when LinkMovementMethod is set. The transparent
            // highlight hides the default background flash on tap.
            mPayment.setMovementMethod(LinkMovementMethod.getInstance());
            mPayment.setHighlightColor(Color.TRANSPARENT);
            mPayment.setText(text);
        }
        else {
            mPayment.setText(R.string.cash_to_driver);
        }

        // Global amounts

        mCommonDistance.setText(Route.getDistanceAbsoluteString(spots.getCommonDistance()));
        mDetour.setText(Route.getDistanceAbsoluteString(spots.getTotalDetour()));
    }
}
