/*
 * Provides four list adapters that turn ride data into rows: suggested matches, waiting users with
 * reservations, ride users and ride commuters. Each adapter inflates its row layout in
 * onCreateViewHolder. The holder binds its views through ButterKnife and forwards clicks on the
 * row, and on some rows an overflow button, to one shared OnClickListener along with the position.
 * onBindViewHolder fills each row and chooses an active or disabled look for it. The match adapter
 * keeps a colour and a counting flag on each suggestion; these drive a delayed fade and a server
 * call that marks the match read. Small converter subclasses fix the item and holder types for
 * RecyclerView or BaseAdapter use.
 */
package eu.quatavan.model.ride;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.joanzapata.iconify.fonts.EntypoIcons;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.BaseAdapterConverter;
import com.raizlabs.universaladapter.converter.RecyclerViewAdapterConverter;
import com.raizlabs.universaladapter.converter.UniversalAdapter;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.IocApplication;
import eu.quatavan.lib.picasso.GrayscaleTransformation;
import eu.quatavan.lib.picasso.RoundedTransformation;
import eu.quatavan.model.home.HomeFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.reservation.Reservation;
import eu.quatavan.rest.model.ride.RideDay;
import eu.quatavan.rest.model.suggestion.Suggestion;
import eu.quatavan.rest.model.suggestion.SuggestionApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.Route;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.UrlImageView;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Ride adapters
 */

public class RideAdapter {

    /* Constants */

    public static final int MARK_AS_READ_DELAY = 5000;
    /**
     * Row backgrounds for matches, resolved once when the class loads. An unseen match starts at
     * COLOR_UNREAD and fades to COLOR_READ, which it keeps from then on.
     */
    public static final int COLOR_UNREAD = Base.getColor(2131099793);
    public static final int COLOR_READ = Base.getColor(2131099792);

    /* Interfaces */

    public interface OnClickListener { void onClick(View view, RecyclerView.ViewHolder holder, int position); }

    /* View holders */

    public static class ViewHolder extends com.raizlabs.universaladapter.ViewHolder implements View.OnClickListener {
        
        /**
         * This may be null, in which case clicks on the row are ignored.
         */
        OnClickListener mOnClickListener;

        /**
         * Registers the holder itself on the row, so every click passes through onClick below.
         */
        public ViewHolder(View view, OnClickListener onClickListener) {
            super(view);
            mOnClickListener = onClickListener;
            // set on click
            view.setOnClickListener(this);
        }

        /**
         * The clicked view is passed along so one listener can tell the row apart from, for
         * example, the overflow button. getAdapterPosition can return RecyclerView.NO_POSITION
         * (-1) while the item is being removed or is not yet laid out.
         */
        @Override
        public void onClick(View v) { if (mOnClickListener != null) mOnClickListener.onClick(v, this, getAdapterPosition()); }

    }

    /* Ride match base adapter */

    abstract static class RideMatchBaseAdapter<T> extends ListBasedAdapter<T, RideMatchBaseAdapter.ViewHolder> {
        
        /**
         * The signed-in user is read once when the adapter is built, and later binds compare user
         * ids against it.
         */
        OtoPreferences.User mMe = OtoPreferences.getInstance().getUser();
        OnClickListener mClickListener;

        /**
         * This listener is handed to every holder that onCreateViewHolder creates later.
         */
        public RideMatchBaseAdapter(OnClickListener onClickListener) { mClickListener = onClickListener; }

        @Override
        protected RideMatchBaseAdapter<T>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both subclasses inflate this same match row layout.
            return new ViewHolder(inflateView(parent, R.layout.ride__match__item), mClickListener);
        }

        /**
         * As an inner class, each holder keeps a reference to its adapter. Its annotated fields
         * are filled by ButterKnife.bind in the constructor.
         */
        class ViewHolder extends RideAdapter.ViewHolder {
            
            @BindView(R.id.user_photo) UrlImageView userPhoto;
            @BindView(R.id.user_name) TextView userName;
            @BindView(R.id.user_address) IconTextView userAddress;
            @BindView(R.id.user_info) IconTextView userInfo;
            @BindView(R.id.price) IconTextView price;
            @BindView(R.id.reservation_status) TextView reservationStatus;
            @BindView(R.id.role_bckgnd) View roleBckgnd;
            @BindView(R.id.role_icon) View roleIcon;

            /**
             * ButterKnife.bind must run before setStyle or onBindViewHolder read any field, or
             * those fields are still null.
             */
            public ViewHolder(View itemView, OnClickListener onClickListener) {
                super(itemView, onClickListener);
                // bind views
                ButterKnife.bind(this, itemView);
                // set on click
                itemView.setOnClickListener(this);
            }

            /**
             * Switches the name, info, address and price between their normal and disabled
             * colours, and dims the photo. 153 is 60% of 255, which matches the 0.6 alpha used
             * before API 16, where ImageView.setImageAlpha does not exist. The older setAlpha
             * fades the whole view rather than just its image.
             */
            void setStyle(boolean active) {
                // set text colors
                userName.setTextColor(getContext().getResources().getColor(active ? R.color.text_regular : R.color.text_regular_disabled));
                userInfo.setTextColor(getContext().getResources().getColor(active ? R.color.text_muted : R.color.text_muted_disabled));
                userAddress.setTextColor(getContext().getResources().getColor(active ? R.color.text_muted : R.color.text_muted_disabled));
                price.setTextColor(getContext().getResources().getColor(active ? R.color.text_blue : R.color.text_blue_disabled));
                // set active/disable opacity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) userPhoto.setImageAlpha(active ? 255 : 153);
                else userPhoto.setAlpha(active ? 1f : .6f);
            }

        }

    }
    /**
     * Fixes the item and holder types for suggestions so the adapter can back a BaseAdapter list;
     * null is passed as the second argument.
     */
    static class BaseMatchAdapterConverter extends BaseAdapterConverter<Suggestion, RideAdapter.RideMatchBaseAdapter.ViewHolder> {
        public BaseMatchAdapterConverter(UniversalAdapter<Suggestion, RideAdapter.RideMatchBaseAdapter.ViewHolder> universalAdapter) { super(universalAdapter, null); }
    }
    /**
     * The same for a RecyclerView, again passing null as the second argument.
     */
    static class RecyclerViewMatchAdapterConverter extends RecyclerViewAdapterConverter<Suggestion, RideAdapter.RideMatchBaseAdapter.ViewHolder> {
        public RecyclerViewMatchAdapterConverter(UniversalAdapter<Suggestion, RideAdapter.RideMatchBaseAdapter.ViewHolder> universalAdapter) { super(universalAdapter, null); }
    }
    /* Ride match adapter */

    static class RideMatchAdapter extends RideMatchBaseAdapter<Suggestion> {

        private static final String TAG = "RideMatchAdapter";

        /**
         * Binds suggestions into match rows. Unlike the reservation adapter, it colours rows by
         * read state and marks unseen matches read after a delay.
         */
        public RideMatchAdapter(OnClickListener onClickListener) { super(onClickListener); }

        /**
         * Order matters here. The colour is chosen before it is painted, and only items that are
         * still unseen start a fade. An mColor of -1 means no colour has been chosen yet. For
         * example, the first bind of an unseen match picks COLOR_UNREAD, and afterwards the
         * animator writes in-between colours into mColor for each rebind to paint.
         */
        @Override
        protected void onBindViewHolder(final RideMatchBaseAdapter.ViewHolder holder, final Suggestion m, int position) {

            // get context
            Context ctx = holder.itemView.getContext();
            // set colors
            if (m.mColor == -1) m.mColor = m.isShown() ? COLOR_READ : COLOR_UNREAD;
            // The colour lives on the item, not the holder, so a recycled holder shows the colour
            // of whichever suggestion it currently binds.
            holder.itemView.setBackgroundColor(m.mColor);
            // schedule match as read
            if (!m.isShown()) scheduleMarkAsRead(m);

            // get match availability
            boolean isAvailable = !m.isUnavailable(null);
            // set style
            holder.setStyle(isAvailable);

            // set user photo
            if (isAvailable) holder.userPhoto.load(m.commuter.user.pictureUrl, new RoundedTransformation());
            else holder.userPhoto.load(m.commuter.user.pictureUrl, new RoundedTransformation(), new GrayscaleTransformation());
            // set role type icon
            OtoIcons ico = m.commuter.role == Role.PASSENGER ? OtoIcons.oto_person : OtoIcons.oto_car;
            // The icon shows the commuter's role: a person for a passenger and a car for any other
            // role.
            IconDrawable drawable = new IconDrawable(ctx, ico).sizeDp(20).color(Color.WHITE);
            ViewHelper.setBackground(holder.roleIcon, drawable);
            // set type icon background
            if (isAvailable) {
                // An available match gets a role-specific badge background. An unavailable one
                // gets the shared disabled background whatever its role, in line with the
                // greyscale photo above.
                Drawable background = m.commuter.role == Role.PASSENGER ? ctx.getResources().getDrawable(R.drawable.route_details_type_person_bckgnd) : ctx.getResources().getDrawable(R.drawable.route_details_type_vehicle_bckgnd);
                ViewHelper.setBackground(holder.roleBckgnd, background);
            } else {
                Drawable background = ctx.getResources().getDrawable(R.drawable.route_details_type_disabled_bckgnd);
                ViewHelper.setBackground(holder.roleBckgnd, background);
            }
            // set username
            SpannableStringBuilder name = new SpannableStringBuilder();
            name.append(m.commuter.user.display);
            holder.userName.setText(name);

            // set distance info
            SpannableStringBuilder info = new SpannableStringBuilder();
            // The brace tokens are Iconify icon codes that IconTextView draws as glyphs. The
            // result reads: road icon, common distance, three spaces, detour icon, total detour.
            info.append("{fa-road}");
            info.append(' ');
            info.append(Route.getDistanceAbsoluteString(m.spots.getCommonDistance()));
            info.append("   ");
            info.append("{oto-detour}");
            info.append(' ');
            info.append(Route.getDistanceAbsoluteString(m.spots.getTotalDetour()));
            holder.userInfo.setText(info);

            // set address info
            SpannableStringBuilder address = new SpannableStringBuilder(ctx.getString(isAvailable ? R.string.time_from_address : R.string.time_from_address_disabled));
            // The [[time]] and [[address]] placeholders in the string resource become the first
            // spot's departure time and decorated address. Unavailable matches use a separate
            // template string.
            address.replaceEach(new CharSequence[]{"[[time]]", "[[address]]"}, new CharSequence[]{m.spots.getFrom().time.format(DateUtils.Format.OTO_TIME), m.spots.getFrom().address.getDecorated()});
            holder.userAddress.setText(address);

            // dispatch price
            holder.price.setText(m.price.getDecorated(true, false));
            // hide reservation status text
            holder.reservationStatus.setVisibility(View.GONE);

        }

        /* Logic */

        private void scheduleMarkAsRead(final Suggestion m) {
            // check if already counting
            if (m.mCountingStarted) return;
            // set counting flag
            m.mCountingStarted = true;
            // initialize value animator
            ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), COLOR_UNREAD, COLOR_READ);
            // Each frame stores the blended ARGB colour on the item and refreshes the whole list,
            // since the item may now sit in any holder. ArgbEvaluator blends each channel on its
            // own, so halfway through the 1000 ms run every channel lies midway between the two
            // colours.
            anim.addUpdateListener(animation -> { m.mColor = (int) animation.getAnimatedValue(); notifyDataSetChanged(); });
            // markAsRead is sent from onAnimationStart, but the item is only flagged shown and
            // given COLOR_READ at the end. Until then isShown stays false, so each rebind calls
            // scheduleMarkAsRead again, and mCountingStarted stops it from starting a second
            // animator.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) { markAsRead(m); }
                @Override
                public void onAnimationEnd(Animator animation) { m.setShown(); m.mColor = COLOR_READ; notifyDataSetChanged(); }
            });
            // setup animation
            anim.setStartDelay(MARK_AS_READ_DELAY);
            // With the 5000 ms start delay and this 1000 ms run, a match bound while unseen
            // reaches its final read colour about 6 seconds after its first bind.
            anim.setDuration(1000);
            // start animation
            anim.start();
        }

        /**
         * Sends the suggestion id, with the commuter's role passed through flip(). On success the
         * home screen is invalidated using the application context; on failure the error is shown.
         * The local shown flag is set by the animation whatever this call returns.
         */
        private void markAsRead(Suggestion m) {
            // mark match as read
            SuggestionApi.markMatchAsRead(m.idSuggestion, m.commuter.role.flip(), new RestCallback<EmptyResponse>() {
                @Override
                public void failure(RestError restError, RetrofitError error) { restError.show(); }
                @Override
                public void success(EmptyResponse emptyResponse, Response response) { HomeFragment.invalidate(IocApplication.getAppContext()); }
            });
        }

    }

    /* Reservation adapter */

    static class BaseReservationAdapterConverter extends BaseAdapterConverter<RideDay.WaitingUser, RideAdapter.RideMatchBaseAdapter.ViewHolder> {
        /**
         * Fixes the types for waiting users for a BaseAdapter list, with null as the second
         * argument.
         */
        public BaseReservationAdapterConverter(UniversalAdapter<RideDay.WaitingUser, RideAdapter.RideMatchBaseAdapter.ViewHolder> universalAdapter) { super(universalAdapter, null); }
    }
    /**
     * The RecyclerView counterpart, also passing null.
     */
    static class RecyclerViewReservationAdapterConverter extends RecyclerViewAdapterConverter<RideDay.WaitingUser, RideAdapter.RideMatchBaseAdapter.ViewHolder> {
        public RecyclerViewReservationAdapterConverter(UniversalAdapter<RideDay.WaitingUser, RideAdapter.RideMatchBaseAdapter.ViewHolder> universalAdapter) { super(universalAdapter, null); }
    }
    /**
     * Shows a ride's waiting users in the match row layout on a plain white background, with no
     * read-state fade.
     */
    static class RideReservationAdapter extends RideMatchBaseAdapter<RideDay.WaitingUser> {

        public RideReservationAdapter(OnClickListener onClickListener) { super(onClickListener); }

        /**
         * setStyle is never called here, so text colours and photo alpha stay as the layout
         * defines them. The photo loads without rounding or greyscale.
         */
        @Override
        protected void onBindViewHolder(RideMatchBaseAdapter.ViewHolder holder, RideDay.WaitingUser uw, int position) {

            // get context
            Context ctx = holder.itemView.getContext();
            // set background
            holder.itemView.setBackgroundColor(ctx.getResources().getColor(R.color.white));

            // set user photo
            holder.userPhoto.load(uw.pictureUrl);
            // set role type icon
            OtoIcons ico = uw.role == Role.PASSENGER ? OtoIcons.oto_person : OtoIcons.oto_car;
            IconDrawable drawable = new IconDrawable(ctx, ico).sizeDp(20).color(Color.WHITE);
            ViewHelper.setBackground(holder.roleIcon, drawable);
            // set type icon background
            Drawable background = uw.role == Role.PASSENGER ? ctx.getResources().getDrawable(R.drawable.route_details_type_person_bckgnd) : ctx.getResources().getDrawable(R.drawable.route_details_type_vehicle_bckgnd);
            // The badge always uses the role-specific background, since this adapter has no
            // disabled state.
            ViewHelper.setBackground(holder.roleBckgnd, background);
            // set reservation username
            SpannableStringBuilder name = new SpannableStringBuilder();
            name.append(uw.display);
            holder.userName.setText(name);

            // set address info
            SpannableStringBuilder address = new SpannableStringBuilder(ctx.getString(R.string.time_from_address));
            // Time, address, distances and price all come from the waiting user's reservation, not
            // from the user record itself.
            address.replaceEach(new CharSequence[]{"[[time]]", "[[address]]"}, new CharSequence[]{uw.reservation.spots.getFrom().time.format(DateUtils.Format.OTO_TIME), uw.reservation.spots.getFrom().address.getDecorated()});
            holder.userAddress.setText(address);
            // set info text
            SpannableStringBuilder info = new SpannableStringBuilder();
            info.append("{fa-road}");
            info.append(' ');
            info.append(Route.getDistanceAbsoluteString(uw.reservation.spots.getCommonDistance()));
            info.append("   ");
            info.append("{oto-detour}");
            info.append(' ');
            info.append(Route.getDistanceAbsoluteString(uw.reservation.spots.getTotalDetour()));
            holder.userInfo.setText(info);

            // dispatch price
            holder.price.setText(uw.reservation.price.getDecorated(true, false));
            // set reservation status text
            holder.reservationStatus.setText(uw.reservation.getStatusText(ctx.getResources(), mMe.idUser));
            // The status view is set visible on every bind, so it shows whatever the layout's
            // default. Its text is computed for the signed-in user's id.
            holder.reservationStatus.setVisibility(View.VISIBLE);

        }

    }

    /* Ride user adapter */

    static class BaseRideUserAdapterConverter extends BaseAdapterConverter<RideDay.User, RideAdapter.RideUserAdapter.ViewHolder> {
        /**
         * Fixes the types for ride users for a BaseAdapter list, with null as the second argument.
         */
        public BaseRideUserAdapterConverter(UniversalAdapter<RideDay.User, RideAdapter.RideUserAdapter.ViewHolder> universalAdapter) { super(universalAdapter, null); }
    }
    /**
     * The RecyclerView counterpart, also passing null.
     */
    static class RecyclerViewRideUserAdapterConverter extends RecyclerViewAdapterConverter<RideDay.User, RideAdapter.RideUserAdapter.ViewHolder> {
        public RecyclerViewRideUserAdapterConverter(UniversalAdapter<RideDay.User, RideAdapter.RideUserAdapter.ViewHolder> universalAdapter) { super(universalAdapter, null); }
    }
    /**
     * Lists the users of a ride. mInterface decides for each user whether the row is active, and
     * the signed-in user's own row is disabled and labelled with R.string.ride_you.
     */
    static class RideUserAdapter extends ListBasedAdapter<RideDay.User, RideUserAdapter.ViewHolder> {

        /**
         * Read once when the adapter is created; it drives enabling, naming and the overflow rule.
         */
        OtoPreferences.User mMe = OtoPreferences.getInstance().getUser();
        OnClickListener mClickListener;
        /**
         * Optional; when it is null, every user counts as active.
         */
        AdapterInterface mInterface;

        public interface AdapterInterface {
            /**
             * Called on each bind with the id of the row's user.
             */
            boolean isActive(int idUser);
        }

        public RideUserAdapter(AdapterInterface iAdapter, OnClickListener onClickListener) { mInterface = iAdapter; mClickListener = onClickListener; }

        @Override
        public boolean isEnabled(int position) {
            // Only the signed-in user's own row is disabled. For example, with mMe.idUser 7, a row
            // for user 7 returns false and a row for any other id returns true.
            return get(position).idUser != mMe.idUser;
        }

        @Override
        protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the user row layout and hands it the shared click listener.
            return new ViewHolder(inflateView(parent, R.layout.ride__user__item), mClickListener);
        }

        /**
         * The active flag drives the style, the badge background and whether the address is shown
         * at all.
         */
        @Override
        protected void onBindViewHolder(ViewHolder holder, RideDay.User u, int position) {

            // get context
            Context ctx = holder.itemView.getContext();

            // check active
            boolean isActive = mInterface == null || mInterface.isActive(u.idUser);
            // set style
            holder.setStyle(isActive);

            // set user photo
            holder.userPhoto.load(u.pictureUrl);
            // set role type icon
            OtoIcons ico = u.role == Role.PASSENGER ? OtoIcons.oto_person : OtoIcons.oto_car;
            IconDrawable drawable = new IconDrawable(ctx, ico).sizeDp(20).color(Color.WHITE);
            ViewHelper.setBackground(holder.roleIcon, drawable);
            // set type icon background
            if (isActive) {
                Drawable background = u.role == Role.PASSENGER ? ctx.getResources().getDrawable(R.drawable.route_details_type_person_bckgnd) : ctx.getResources().getDrawable(R.drawable.route_details_type_vehicle_bckgnd);
                ViewHelper.setBackground(holder.roleBckgnd, background);
            } else {
                Drawable background = ctx.getResources().getDrawable(R.drawable.route_details_type_disabled_bckgnd);
                ViewHelper.setBackground(holder.roleBckgnd, background);
            }
            // set username
            SpannableStringBuilder name = new SpannableStringBuilder();
            // The own row shows the fixed string rather than the display name.
            name.append(u.idUser == mMe.idUser ? ctx.getString(R.string.ride_you) : u.display);
            holder.userName.setText(name);

            // set address info
            if (isActive) {
                SpannableStringBuilder address = new SpannableStringBuilder(ctx.getString(R.string.time_from_address));
                // A missing departure time leaves the time part empty while the address is still
                // filled in. Inactive rows clear the address instead.
                address.replaceEach(new CharSequence[]{"[[time]]", "[[address]]"}, new CharSequence[]{u.mPointFrom.mDeparture != null ? u.mPointFrom.mDeparture.format(DateUtils.Format.OTO_TIME) : "", u.mPointFrom.address.getDecorated()});
                holder.userAddress.setText(address);
            } else {
                holder.userAddress.setText(null);
            }

            // check show more
            boolean showMore = u.idUser != mMe.idUser || (u.reservation != null && u.reservation.getRole(mMe.idUser) != null);
            // set more button
            holder.btnMore.setVisibility(showMore ? View.VISIBLE : View.GONE);
            // The overflow button is offered for every other user. On the own row it appears only
            // when a reservation exists in which the signed-in user has a role, so an own row
            // without a reservation hides it. Clickability follows visibility, so a hidden button
            // takes no clicks.
            holder.btnMore.setClickable(showMore);
            // The bound user is stored on the button so the click listener, which receives the
            // clicked view, can read it back with getTag.
            holder.btnMore.setTag(u);
            // The overflow icon is rebuilt on every bind in the active or disabled colour; the
            // commuter adapter does this in setStyle instead.
            holder.btnMore.setImageDrawable(new IconDrawable(ctx, EntypoIcons.entypo_dots_three_vertical).colorRes(isActive ? R.color.text_regular : R.color.text_regular_disabled).sizeDp(24));

        }

        /**
         * Holder for user rows. Unlike the match holder, it has no info, price or status views.
         */
        class ViewHolder extends RideAdapter.ViewHolder {

            @BindView(R.id.user_photo) UrlImageView userPhoto;
            @BindView(R.id.user_name) TextView userName;
            @BindView(R.id.user_address) TextView userAddress;
            @BindView(R.id.user_btn_more) ImageView btnMore;
            @BindView(R.id.role_bckgnd) View roleBckgnd;
            @BindView(R.id.role_icon) View roleIcon;

            public ViewHolder(View itemView, OnClickListener onClickListener) {
                super(itemView, onClickListener);
                // bind views
                ButterKnife.bind(this, itemView);
                // set on click
                itemView.setOnClickListener(this);
                // The overflow button also reports to this holder, so both it and the row reach
                // the shared listener, which tells them apart by the view argument.
                btnMore.setOnClickListener(this);
            }

            /**
             * Only the name and address colours and the photo alpha change here; the overflow icon
             * colour is set during binding.
             */
            void setStyle(boolean active) {
                // set text colors
                userName.setTextColor(getContext().getResources().getColor(active ? R.color.text_regular : R.color.text_regular_disabled));
                userAddress.setTextColor(getContext().getResources().getColor(active ? R.color.text_muted : R.color.text_muted_disabled));
                // set active/disable opacity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) userPhoto.setImageAlpha(active ? 255 : 153);
                else userPhoto.setAlpha(active ? 1f : .6f);
            }

        }

    }

    /* Ride commuter adapter */

    static class RecyclerViewRideCommuterAdapterConverter extends RecyclerViewAdapterConverter<RideDay.User, RideAdapter.RideCommuterAdapter.ViewHolder> {
        /**
         * Only a RecyclerView converter exists for commuters, passing null as the second argument.
         */
        public RecyclerViewRideCommuterAdapterConverter(UniversalAdapter<RideDay.User, RideAdapter.RideCommuterAdapter.ViewHolder> universalAdapter) { super(universalAdapter, null); }
    }
    /**
     * Follows the user adapter's rules for activity, naming and the overflow button. It adds
     * rounded photos that turn grey when inactive and a status line for waiting reservations.
     */
    static class RideCommuterAdapter extends ListBasedAdapter<RideDay.User, RideCommuterAdapter.ViewHolder> {

        OtoPreferences.User mMe = OtoPreferences.getInstance().getUser();
        OnClickListener mClickListener;
        /**
         * Reuses the user adapter's interface; when it is null, every commuter is active.
         */
        RideUserAdapter.AdapterInterface mInterface;

        public RideCommuterAdapter(RideUserAdapter.AdapterInterface iAdapter, OnClickListener onClickListener) { mInterface = iAdapter; mClickListener = onClickListener; }

        /**
         * Inflates the commuter row layout with the shared listener.
         */
        @Override
        protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return new ViewHolder(inflateView(parent, R.layout.ride__commuter__item), mClickListener); }

        /**
         * Binding runs style, photo, badge, name, address, overflow and status in turn, and each
         * step depends on the same active flag and signed-in user.
         */
        @Override
        protected void onBindViewHolder(ViewHolder holder, RideDay.User u, int position) {

            // get context
            Context ctx = holder.itemView.getContext();

            // check active
            boolean isActive = mInterface == null || mInterface.isActive(u.idUser);
            // set style
            holder.setStyle(isActive);

            // set user photo
            if (isActive) holder.userPhoto.load(u.pictureUrl, new RoundedTransformation());
            else holder.userPhoto.load(u.pictureUrl, new RoundedTransformation(), new GrayscaleTransformation());
            // set role type icon
            OtoIcons ico = u.role == Role.PASSENGER ? OtoIcons.oto_person : OtoIcons.oto_car;
            IconDrawable drawable = new IconDrawable(ctx, ico).sizeDp(20).color(Color.WHITE);
            ViewHelper.setBackground(holder.roleIcon, drawable);
            // set type icon background
            if (isActive) {
                Drawable background = u.role == Role.PASSENGER ? ctx.getResources().getDrawable(R.drawable.route_details_type_person_bckgnd) : ctx.getResources().getDrawable(R.drawable.route_details_type_vehicle_bckgnd);
                ViewHelper.setBackground(holder.roleBckgnd, background);
            } else {
                Drawable background = ctx.getResources().getDrawable(R.drawable.route_details_type_disabled_bckgnd);
                ViewHelper.setBackground(holder.roleBckgnd, background);
            }
            // set username
            SpannableStringBuilder name = new SpannableStringBuilder();
            name.append(u.idUser == mMe.idUser ? ctx.getString(R.string.ride_you) : u.display);
            holder.userName.setText(name);

            // set address info
            if (isActive) {
                SpannableStringBuilder address = new SpannableStringBuilder(ctx.getString(R.string.time_from_address));
                // When there is no departure time, the time part stays empty while the address is
                // kept.
                address.replaceEach(new CharSequence[]{"[[time]]", "[[address]]"}, new CharSequence[]{u.mPointFrom.mDeparture != null ? u.mPointFrom.mDeparture.format(DateUtils.Format.OTO_TIME) : "", u.mPointFrom.address.getDecorated()});
                holder.userAddress.setText(address);
            } else {
                holder.userAddress.setText(null);
            }

            // check show more
            boolean showMore = u.idUser != mMe.idUser || (u.reservation != null && u.reservation.getRole(mMe.idUser) != null);
            // set more button
            holder.btnMore.setVisibility(showMore ? View.VISIBLE : View.GONE);
            // The button is only clickable while visible: for any other user, or for the own row
            // when the signed-in user has a role in the reservation.
            holder.btnMore.setClickable(showMore);
            // The bound user travels with the button so the listener can recover it from the
            // clicked view.
            holder.btnMore.setTag(u);

            // The status line shows only for WAITING reservations, with text built for the
            // signed-in user. Any other state, or no reservation at all, hides it, which also
            // clears whatever a recycled holder showed before.
            if (u.reservation != null && u.reservation.status == Reservation.Status.WAITING) {
                // set waiting for response info
                holder.reservationStatus.setText(u.reservation.getContextText(ctx.getResources(), mMe.idUser));
                holder.reservationStatus.setVisibility(View.VISIBLE);
            } else {
                holder.reservationStatus.setVisibility(View.GONE);
            }

        }

        /**
         * Holder for commuter rows, which carry a status line and an overflow button as well as
         * the shared photo, name and role views.
         */
        class ViewHolder extends RideAdapter.ViewHolder {

            @BindView(R.id.user_photo) UrlImageView userPhoto;
            @BindView(R.id.user_name) TextView userName;
            @BindView(R.id.user_term) IconTextView userTerm;
            @BindView(R.id.user_address) IconTextView userAddress;
            @BindView(R.id.user_btn_more) ImageView btnMore;
            @BindView(R.id.reservation_status) TextView reservationStatus;
            @BindView(R.id.role_bckgnd) View roleBckgnd;
            @BindView(R.id.role_icon) View roleIcon;

            public ViewHolder(View itemView, OnClickListener onClickListener) {
                super(itemView, onClickListener);
                // bind views
                ButterKnife.bind(this, itemView);
                // set on click
                itemView.setOnClickListener(this);
                // Both the row and the overflow button reach the same listener, which tells them
                // apart by the view argument.
                btnMore.setOnClickListener(this);
            }

            /**
             * Besides the text colours and photo alpha, this also redraws the overflow icon in the
             * active or disabled colour, so binding does not need to.
             */
            void setStyle(boolean active) {
                // set text colors
                userName.setTextColor(getContext().getResources().getColor(active ? R.color.text_regular : R.color.text_regular_disabled));
                userAddress.setTextColor(getContext().getResources().getColor(active ? R.color.text_muted : R.color.text_muted_disabled));
                // set more button
                btnMore.setImageDrawable(new IconDrawable(getContext(), EntypoIcons.entypo_dots_three_vertical).colorRes(active ? R.color.text_regular : R.color.text_regular_disabled).sizeDp(24));
                // set active/disable opacity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) userPhoto.setImageAlpha(active ? 255 : 153);
                else userPhoto.setAlpha(active ? 1f : .6f);
            }

        }

    }

}
