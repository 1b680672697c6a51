/*
 * Builds and runs the app's side navigation menu. A header shows the signed-in user's photo, name,
 * rating stars and carnet icon, the optional search and add-route buttons, and the app version;
 * below it is a list of entries that open other screens. configureView rebuilds all of this from
 * the current session and preferences, including a fresh MenuListAdapter from configureAdapter. It
 * runs again on login, logout, flush, a local ACTION_REFRESH broadcast and a return from the login
 * screen. Unread message and notification counts reach the list as badges through listeners added
 * in onActivityCreated and removed in onDestroy. MenuIdentifier gives each entry its title, icon
 * and colour, and onItemClick dispatches on it.
 */
package eu.quatavan.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.joanzapata.iconify.fonts.EntypoIcons;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import eu.quatavan.CarnetUpcomingTripsActivity;
import eu.quatavan.ConversationListActivity;
import eu.quatavan.FreeCommutingActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.NotificationListActivity;
import eu.quatavan.PaymentListActivity;
import eu.quatavan.ProfileActivity;
import eu.quatavan.R;
import eu.quatavan.RatingListActivity;
import eu.quatavan.RouteAdd3Activity;
import eu.quatavan.SearchListActivity;
import eu.quatavan.SplashActivity;
import eu.quatavan.UpcomingTripsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.conversation.ConversationHeadersManager;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.model.help.HelpMenuBottomSheetDialogFragment;
import eu.quatavan.model.notification.NotificationStorage;
import eu.quatavan.model.notification.NotificationsManager;
import eu.quatavan.model.session.OtoEnvironment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.UrlImageView;

/**
 * A list fragment that handles both list-row clicks (onItemClick) and clicks on header views and
 * buttons (onClick), using itself as the listener for each.
 */
public class MenuListFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener,
        View.OnClickListener {
	private static final String TAG = "MenuListFragment";
	/**
	 * Action string "MenuListFragment.ACTION_REFRESH"; any intent with this action sent through
	 * LocalBroadcastManager while the receiver is registered makes the fragment rebuild its header
	 * and list.
	 */
	private static final String ACTION_REFRESH = TAG + ".ACTION_REFRESH";
	/**
	 * Replaced with a new instance on every configureAdapter call, so the badge listeners always
	 * update the adapter currently shown.
	 */
	MenuListAdapter mAdapter;
    /**
     * These fields are filled by ButterKnife.bind in onCreateView and must not be used before that
     * call.
     */
    @BindView(R.id.menu_userPhoto) UrlImageView mUserPhoto;
	@BindView(R.id.menu_carnetIcon) UrlImageView mCarnetIcon;
    @BindView(R.id.menu_userName) TextView mUsername;
	@BindView(R.id.menu_userRating) LinearLayout mRatingLayout;
	@BindView(R.id.menu_version) TextView mVersion;
    @BindView(R.id.menu_btnSearch) Button mBtnSearch;
    @BindView(R.id.menu_btnAddRoute) Button mBtnAddRoute;

	/**
	 * Updates the messages badge when the unread amount changes
	 */
	ConversationHeadersManager.OnConversationAmountListener mConversationAmountListener = new ConversationHeadersManager.OnConversationAmountListener() {

		// Finds the MESSAGES row in the current adapter, stores the new unread count as its badge
		// and asks the list to redraw; getView turns the count into the visible label.
		@Override
		public void onAmountChange(int amount) {
			mAdapter.findItemById(MenuIdentifier.MESSAGES).badge = amount;
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Same pattern as the messages listener, but for the NOTIFICATIONS row and the unread
	 * notification count.
	 */
	NotificationStorage.OnAmountListener mNotificationListener = new NotificationStorage.OnAmountListener() {

		@Override
		public void onAmountChange(int amount) {
			mAdapter.findItemById(MenuIdentifier.NOTIFICATIONS).badge = amount;
			mAdapter.notifyDataSetChanged();
		}
	};

    BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the refresh action is acted on; configureView does nothing when the fragment
			// has no view at that moment.
			if (intent.getAction().equals(ACTION_REFRESH)) {
				configureView(getView());
			}
		}
	};

	/**
	 * The super call's returned view is ignored; this fragment's own layout is inflated instead,
	 * and attachToRoot is false because the fragment manager attaches the returned view itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
	    View view = inflater.inflate(R.layout.menu__list__fragment, container, false);
	    // Binding here, before onViewCreated, is what lets onViewCreated and configureView use the
	    // @BindView fields.
	    ButterKnife.bind(this, view);
		return view;
    }

		
		
	/**
	 * Wires header clicks and the version-label touch, then fills the header and list for the
	 * first time.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mCarnetIcon.setRounded(false);
		// Photo and name share one click target in onClick, which opens the profile.
		mUserPhoto.setOnClickListener(this);
		mUsername.setOnClickListener(this);

		// forward version label touches to the environment
		mVersion.setOnTouchListener((v1, event) -> OtoEnvironment.getInstance(getActivity()).onTouch(v1, event));

        // First fill of the header and list; configureView also sets the button click listeners.
        configureView(view);
	}

	/**
	 * Subscriptions made here are undone in onDestroy; the two must stay paired or the managers
	 * keep calling a dead fragment.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// subscribe amount change
		ConversationManager.getInstance().getHeadersManager()
				.addAmountCallback(mConversationAmountListener);

		NotificationsManager.getInstance().addAmountCallback(mNotificationListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REFRESH);
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
	}

	/**
	 * Closes the sliding menu if it is showing and sits on the left side before the fragment
	 * stops.
	 */
	@Override
	public void onStop() {
		SlidingMenuManager manager = SlidingMenuManager.getManager(getActivity());
		if (manager.isLeft() && manager.getMenu().isMenuShowing()) {
			manager.getMenu().toggle(false);
		}
		
		super.onStop();
	}

	/**
	 * Removes both amount listeners and the refresh receiver that onActivityCreated registered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		ConversationManager.getInstance().getHeadersManager()
				.removeAmountCallback(mConversationAmountListener);

		NotificationsManager.getInstance().removeAmountCallback(mNotificationListener);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
    }

	/**
	 * Both the user name and the photo open the profile, and only when logged in. Search and
	 * add-route start their screens directly.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menu_userName:
			case R.id.menu_userPhoto:
				Intent i = new Intent(super.getActivity(), ProfileActivity.class);
				Base.startActivityIfLogged(super.getActivity(), i);
				break;
			case R.id.menu_btnSearch:
				startActivity(new Intent(super.getActivity(), SearchListActivity.class));
				break;
			case R.id.menu_btnAddRoute:
				startActivity(new Intent(super.getActivity(), RouteAdd3Activity.class));
				break;
		}
	}

	/**
	 * The request code matches the one used when LoginActivity is started from the LOGIN row. The
	 * view refreshes whatever the result code is, because login may or may not have succeeded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Base.getClass16BitHashCode is used because request codes started from a fragment must
		// fit in the lower 16 bits.
		if (requestCode == Base.getClass16BitHashCode(LoginActivity.class)) {
			// refresh view in both states
			configureView(getView());
			// tear down messages and notifications
			ConversationManager.getInstance().clear();
			// Conversation and notification data are cleared after the login screen returns.
			NotificationsManager.getInstance().clear();
		}
	}

	/**
	 * Rebuilds the header and menu from the current session. It returns early when view is null,
	 * which happens if a session callback or broadcast arrives while the fragment has no view.
	 * user is null whenever the session is not logged in, and carnet is non-null only for a
	 * logged-in user with a carnet login.
	 */
	private void configureView(View view) {
		if (view == null) {
			return;
		}

        // The list is rebuilt first so its entries and badges match the same session state as the
        // header.
        configureAdapter();

        OtoPreferences.User user = OtoSession.getInstance().isLogged() ? OtoPreferences.getInstance().getUser() : null;
        Carnet.Details carnet = (user != null && user.isLoggedInCarnet()) ? user.getCarnet() : null;

		if (user != null) {
			mUserPhoto.setVisibility(View.VISIBLE);
			mUsername.setVisibility(View.VISIBLE);
            // Prefers the picture object's URL and falls back to the plain pictureUrl field when
            // picture is missing.
            if (user.picture != null)
            mUserPhoto.load(user.picture.url);
			else
                mUserPhoto.load(user.pictureUrl);
			mUsername.setText(user.getFullName());

			// No rating hides the star row; otherwise ViewHolder-free star views inside the given
			// view are set from avgRating.
			if (user.rating == null) {
				mRatingLayout.setVisibility(View.GONE);
			} else {
				mRatingLayout.setVisibility(View.VISIBLE);
				ViewHelper.setRatingStars(getActivity(), view, "menu_ratingStar", user.rating.avgRating);
			}

			// The icon URL is read again through user.getCarnet(), the same source as the carnet
			// local above.
			if (carnet != null) {
				mCarnetIcon.load(user.getCarnet().iconUrl);
				mCarnetIcon.setVisibility(View.VISIBLE);
			} else {
				mCarnetIcon.setVisibility(View.GONE);
			}
		}
        else {
			// Logged-out state: every user-specific header view is hidden, and the name text is
			// reset to the not-logged string.
			mUserPhoto.setVisibility(View.GONE);
			mUsername.setVisibility(View.GONE);
			mUsername.setText(getResources().getString(R.string.not_logged));
			mRatingLayout.setVisibility(View.GONE);
			mCarnetIcon.setVisibility(View.GONE);
		}

		// Listeners are set on every refresh, but visibility decides whether the buttons can be
		// reached.
		mBtnSearch.setOnClickListener(this);
        mBtnAddRoute.setOnClickListener(this);

        // Each button appears only for a logged-in user whose login grants the matching feature.
        mBtnSearch.setVisibility(user != null && user.hasFeature(AuthLogin.Feature.SEARCH) ? View.VISIBLE : View.GONE);
        mBtnAddRoute.setVisibility(user != null && user.hasFeature(AuthLogin.Feature.ADD_ROUTE) ? View.VISIBLE : View.GONE);

        // The version name is shown as is for AUTO and PRODUCTION boot environments; for any other
        // environment its name is appended in parentheses, for example "<versionName> (<env>)".
        String version = IocApplication.getInstance().getPackageInfo().versionName;
        OtoPreferences.Environment env = OtoPreferences.getInstance().getBootSettings().getEnvironment();
        switch (env) {
            case AUTO:
            case PRODUCTION:
                break;
            default:
                version += " (" + env.toString() + ")";
                break;
        }
        mVersion.setText(version);
    }

	/**
	 * Creates a new adapter in a fixed order: my rides, messages, notifications, optional carnet
	 * trips, comments, profile, optional payments and referral, help, and login only when logged
	 * out. It installs the adapter and click listener on the list. The messages and notifications
	 * badges are seeded from the managers' current unread counts, so they are correct before any
	 * listener fires.
	 */
	private void configureAdapter() {
		OtoPreferences.User user = OtoSession.getInstance().isLogged() ? OtoPreferences.getInstance().getUser() : null;

		int messages = ConversationManager.getInstance().getHeadersManager().getAmountUnread();
		int notifications = NotificationsManager.getInstance().getAmount(NotificationStorage.Type.UNREAD);

		mAdapter = new MenuListAdapter(getActivity());

        // menu items
        mAdapter.add(new MenuListItem(MenuIdentifier.MY_RIDES));
        mAdapter.add(new MenuListItem(MenuIdentifier.MESSAGES, messages));
        mAdapter.add(new MenuListItem(MenuIdentifier.NOTIFICATIONS, notifications));
        // The carnet trips row needs both the UPCOMING_TRIPS feature and a carnet login.
        if (user != null && user.hasFeature(AuthLogin.Feature.UPCOMING_TRIPS)) {
            Carnet.Details carnet = user.isLoggedInCarnet() ? user.getCarnet() : null;
            if (carnet != null) {
                // The default title from the enum is overwritten with one formatted from the
                // carnet's genitive name.
                MenuListItem item = new MenuListItem(MenuIdentifier.CARNET_UPCOMING_TRIPS);
                // The UPCOMING_TRIPS feature adds the carnet entry when a carnet is available.
                item.title = getString(R.string.carnet_upcoming_title, carnet.nameGenitive);
                mAdapter.add(item);
            }
        }
        mAdapter.add(new MenuListItem(MenuIdentifier.COMMENTS));
        mAdapter.add(new MenuListItem(MenuIdentifier.PROFILE));
        // Referral is nested under payments: it needs PAYMENTS, REFERRAL and a non-null coupon
        // together.
        if (user != null && user.hasFeature(AuthLogin.Feature.PAYMENTS)) {
            mAdapter.add(new MenuListItem(MenuIdentifier.PAYMENTS));
            if (user.hasFeature(AuthLogin.Feature.REFERRAL))
                if (user.coupon != null)
                    mAdapter.add(new MenuListItem(MenuIdentifier.REFERRAL));
        }
		mAdapter.add(new MenuListItem(MenuIdentifier.HELP));
		// Login is offered only to logged-out users; every other row is present in both states.
		if (user == null) {
			mAdapter.add(new MenuListItem(MenuIdentifier.LOGIN));
		}

		setListAdapter(mAdapter);
		// The click listener is set again because a new adapter was installed.
		getListView().setOnItemClickListener(this);
	}

	/**
	 * Dispatches on the clicked row's MenuIdentifier. Most rows open a screen through
	 * Base.startActivityIfLogged. Help opens a bottom sheet in the child fragment manager. Login
	 * is started for a result so onActivityResult can refresh.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MenuListItem selectedItem = (MenuListItem) parent
				.getItemAtPosition(position);

		switch (selectedItem.tag) {
		case MY_RIDES:
			// my rides
			Base.startActivityIfLogged(getActivity(), SplashActivity.class);
			break;
		case COMMENTS:
			// ratings
			Base.startActivityIfLogged(getActivity(), RatingListActivity.class);
			break;
		case NOTIFICATIONS:
			// notifications
			Base.startActivityIfLogged(getActivity(), NotificationListActivity.class);
			break;
		case PROFILE:
			// user context
			Base.startActivityIfLogged(getActivity(), ProfileActivity.class);
			break;
		case PAYMENTS:
			Base.startActivityIfLogged(getActivity(), PaymentListActivity.class);
			break;
        case REFERRAL:
            Base.startActivityIfLogged(getActivity(), FreeCommutingActivity.class);
            break;
		case MESSAGES:
			// messages
			Base.startActivityIfLogged(getActivity(), ConversationListActivity.class);
			break;
		case HELP:
			// help
            (new HelpMenuBottomSheetDialogFragment()).show(getChildFragmentManager(), "help_menu_bottom_sheet");
			break;
		case LOGIN:
			// login
			startActivityForResult(new Intent(getActivity(), LoginActivity.class), Base.getClass16BitHashCode(LoginActivity.class));
			break;
		case CARNET_UPCOMING_TRIPS:
			Base.startActivityIfLogged(getActivity(), CarnetUpcomingTripsActivity.class);
			break;
        case UPCOMING_TRIPS:
            Base.startActivityIfLogged(getActivity(), UpcomingTripsActivity.class);
            break;
        }
	}

	/**
	 * One menu row. It is an inner class because its constructor reads the title through the
	 * fragment's getActivity(), so rows can only be built while the fragment is attached.
	 */
	class MenuListItem {
		MenuIdentifier tag;
		String title;
		Icon faIcon;
		int iconColor;
		int badge;

		/**
		 * A row with no badge, i.e. badge 0, which getView hides.
		 */
		MenuListItem(MenuIdentifier tag) {
			this(tag, 0);
		}

		MenuListItem(MenuIdentifier tag, int badge) {
			this.tag = tag;
			// The title is resolved once from the enum's string resource; callers may overwrite it
			// afterwards.
			title = getActivity().getString(tag.resTitle);
			faIcon = tag.faIcon;
			iconColor = tag.iconColor;
			this.badge = badge;
		}

	}

	/**
	 * Layout resource 0 is passed to ArrayAdapter because getView inflates its own row layout and
	 * never uses the default one.
	 */
	class MenuListAdapter extends ArrayAdapter<MenuListItem> {

		MenuListAdapter(Context context) {
			super(context, 0);
		}

		/**
		 * Linear scan over the current items that returns the first row with the given tag, or
		 * null when no row has it.
		 */
		MenuListItem findItemById(MenuIdentifier tag) {
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).tag == tag)
					return getItem(i);
			}
			return null;
		}

		/**
		 * Recycles row views with a ViewHolder kept in the view's tag, so findViewById runs only
		 * when a new row is inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// init the container view
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.menu__list__item, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.menuItem_icon);
				viewHolder.text = (TextView) convertView.findViewById(R.id.menuItem_title);
				viewHolder.badge = (TextView) convertView.findViewById(R.id.menuItem_badge);
				convertView.setTag(viewHolder);
			}

			// get view data
			MenuListItem item = getItem(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();

			// configure view
			holder.text.setText(item.title);
			// The icon is drawn as an Iconify font drawable tinted with the entry's iconColor.
			holder.icon.setImageDrawable(new IconDrawable(getContext(), item.faIcon).color(item.iconColor));
			// Counts of 1 to 9 are shown as digits and anything above 9 as "9+"; for example badge
			// 12 shows "9+". Zero or negative counts hide the badge.
			if (item.badge > 0) {
				holder.badge.setText(item.badge > 9 ? (9 + "+")
						: String.valueOf(item.badge));
				holder.badge.setVisibility(View.VISIBLE);
			} else {
				holder.badge.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Holds the three child views of one inflated row.
		 */
		class ViewHolder {
			TextView text;
			ImageView icon;
			TextView badge;
		}
	}

	/**
	 * Logout, login and flush each rebuild the whole header and list from the new session state.
	 */
	@Override
	public void onLogout(OtoSession session) {
		super.onLogout(session);

		configureView(getView());
	}

	@Override
	public void onLogin(OtoSession session) {
		super.onLogin(session);

		configureView(getView());
	}

	@Override
	public void onFlush(OtoSession session) {
		super.onFlush(session);

		configureView(getView());
	}
	
	/**
	 * Each entry carries an id, a title string resource, an icon and an icon colour. REFERRAL
	 * passes its own colour; the others take DEFAULT_ICON_COLOR.
	 */
	public enum MenuIdentifier {
		MESSAGES(1, R.string.menu_messages, OtoIcons.oto_envelope),
		NOTIFICATIONS(2, R.string.menu_notifications, OtoIcons.oto_bell),
        MY_RIDES(3, R.string.menu_my_rides, OtoIcons.oto_car),
        UPCOMING_TRIPS(4, R.string.menu_upcoming_rides, OtoIcons.oto_car),
		COMMENTS(6, R.string.menu_comments, OtoIcons.oto_comments),
		PROFILE(8, R.string.menu_profile, OtoIcons.oto_user),
		PAYMENTS(8, R.string.menu_payments, EntypoIcons.entypo_wallet),
        REFERRAL(8, R.string.menu_free_commuting, FontAwesomeIcons.fa_gift, 0xf78a06),
		HELP(9, R.string.menu_help, FontAwesomeIcons.fa_question_circle),
		LOGIN(10, R.string.menu_login, FontAwesomeIcons.fa_sign_in),
        CARNET_UPCOMING_TRIPS(12, R.string.carnet_upcoming_title_multimember, OtoIcons.oto_office),
        ;
		
        private static final int DEFAULT_ICON_COLOR = 0xffffff;

		MenuIdentifier(int id, int title, Icon icon) {
			this(id, title, icon, DEFAULT_ICON_COLOR);
		}

		/**
		 * Stores the four values read by MenuListItem when a row is built.
		 */
		MenuIdentifier(int id, int title, Icon icon, int iconColor) {
			this.id = id;
			this.resTitle = title;
			this.faIcon = icon;
			this.iconColor = iconColor;
		}
		
		public int id;
		public int resTitle;
		public Icon faIcon;
		public int iconColor;
		
	}

}
