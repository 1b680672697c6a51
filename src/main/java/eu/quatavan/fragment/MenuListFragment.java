package eu.quatavan.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import eu.quatavan.widget.UrlImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.joanzapata.android.iconify.Iconify.IconValue;

import eu.quatavan.CommentListActivity;
import eu.quatavan.ConversationListActivity;
import eu.quatavan.HomeActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.MonitorActivity;
import eu.quatavan.ProfileActivity;
import eu.quatavan.R;
import eu.quatavan.RouteAddActivity;
import eu.quatavan.SearchListActivity;
import eu.quatavan.UpcomingTripsActivity;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.model.OtoPreferences;
import eu.quatavan.model.OtoPreferences.AppMode;
import eu.quatavan.model.SlidingMenuManager;
import eu.quatavan.model.account.AuthLogin;
import eu.quatavan.model.conversations.ConversationsHeadersManager;
import eu.quatavan.model.conversations.ConversationsManager;
import eu.quatavan.model.notifications.NotificationsManager;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.ViewHelper;

import java.util.Iterator;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * Left sliding menu: a user header, a driver/passenger toggle and a list of entries. It listens
 * for the unread count only between onActivityCreated and onDestroy.
 */
public class MenuListFragment extends BaseListFragment implements
		AdapterView.OnItemClickListener,
		View.OnClickListener,
		ConversationsHeadersManager.OnConversationAmountListener,
		RadioGroup.OnCheckedChangeListener {
	
	/**
	 * The layout has icon views menu_carnetIcon1 to menu_carnetIcon5. Memberships beyond the fifth
	 * are never shown.
	 */
	private final static int NUM_CARNET_ICONS = 5;

	private UrlImageView mUserPhoto;
	private TextView mUsername;
	private LinearLayout mRatingLayout;
	private MenuListAdapter mAdapter;
	private RadioGroup mModeGroup;
	private RadioButton mModeDriver, mModePassenger;

	/**
	 * Entries are matched by constant in findItemById and onItemClick. The menu only holds the
	 * constants added in onActivityCreated.
	 */
	public enum MenuIdentifier {
		MESSAGES(1, R.string.menu_messages, IconValue.oto_envelope),
		NOTIFICATIONS(2, R.string.menu_notifications, IconValue.oto_bell),
		MY_RIDES(3, R.string.menu_my_rides, IconValue.oto_car),
		UPCOMING_RIDES(4, R.string.menu_upcoming_rides, IconValue.oto_car),
		RESERVATIONS(5, R.string.menu_my_reservations, IconValue.fa_bookmark),
		COMMENTS(6, R.string.menu_comments, IconValue.oto_comments),
		MONITORING(7, R.string.menu_monitor, IconValue.fa_crosshairs),
		PROFILE(8, R.string.menu_profile, IconValue.oto_user),
		HELP(9, R.string.menu_help, IconValue.fa_question_circle),
		LOGIN(10, R.string.menu_login, IconValue.fa_sign_in),
		LOGOUT(11, R.string.menu_logout, IconValue.fa_sign_out);

		public int id;
		public int resTitle;
		public Iconify.IconValue faIcon;

		private MenuIdentifier(int id, int titleRes, Iconify.IconValue icon) {
			this.id = id;
			this.resTitle = titleRes;
			this.faIcon = icon;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.menu__list_logged, container, false);
		mUserPhoto = (UrlImageView)v.findViewById(R.id.menu_userPhoto);
		mUsername = (TextView)v.findViewById(R.id.menu_userName);
		mRatingLayout = (LinearLayout)v.findViewById(R.id.menu_userRating);
		mModeGroup = (RadioGroup)v.findViewById(R.id.menu_radioMode);
		mModeDriver = (RadioButton)v.findViewById(R.id.menu_btnModeDriver);
		mModePassenger = (RadioButton)v.findViewById(R.id.menu_btnModePassenger);

		mUserPhoto.setOnClickListener(this);
		mUsername.setOnClickListener(this);
		return configureView(v);
	}
	
	/**
	 * This runs from onCreateView and again from onLogin on the existing root view, so it must
	 * work on an already configured view.
	 */
	private View configureView(View v) {
		OtoPreferences prefs;
		if (OtoSession.getInstance().isLogged()) {
			prefs = OtoPreferences.getInstance();
			OtoPreferences.User ud = prefs.getUser();
			mUserPhoto.load(OtoApiUrl.getBaseUrl(ud.pictureUrl));
			mUsername.setText(ud.name+" "+ud.surname);
			// if no rating, keep layout gone
			if (ud.rating == null)
				mRatingLayout.setVisibility(View.GONE);
			else {
				IconDrawable faStar = new IconDrawable(getActivity(), IconValue.fa_star).colorRes(R.color.star_filled);
				IconDrawable faStarEmpty = new IconDrawable(getActivity(), IconValue.fa_star).colorRes(R.color.star_empty);
				
				// avgRating is a numeric string rounded half up. For example "3.5" gives 4 filled
				// stars and "3.4" gives 3.
				int rating = (int)Math.round(Double.parseDouble(ud.rating.avgRating));
				int resId;
				for (int i = 1; i <= 5; i++) {
					// Star views are found by the names menu_ratingStar1 to menu_ratingStar5. Star
					// i is filled when the rounded rating is at least i.
					resId = getResources().getIdentifier("menu_ratingStar"+i, "id", getActivity().getPackageName());
					View star = v.findViewById(resId);
					ViewHelper.setBackground(star, rating >= i ? faStar : faStarEmpty);
				}
			}

			if (ud.memberships != null) {
				// Icons are filled in the map's iteration order. With 2 memberships, icons 1 and 2
				// are visible and icons 3 to 5 are gone. Icons past the iterator's end load
				// nothing.
				Iterator<Map.Entry<Integer, AuthLogin.CarnetMembership>> it = ud.memberships.entrySet().iterator();
				for (int i = 0; i < NUM_CARNET_ICONS; i++) {
					int resId = getResources().getIdentifier("menu_carnetIcon"+(i+1), "id",
							getActivity().getPackageName());
					UrlImageView carnetIcon = (UrlImageView)v.findViewById(resId);
					
					int visibility = ud.memberships.size() > i ? View.VISIBLE : View.GONE;
					carnetIcon.setVisibility(visibility);
					
					if (it.hasNext()) {
						Map.Entry<Integer, AuthLogin.CarnetMembership> entry = it.next();
						carnetIcon.setCircle(false);
						carnetIcon.load(OtoApiUrl.getBaseUrl(entry.getValue().iconUrl));
					}
				}
			}
		} else {
			mUserPhoto.setVisibility(View.GONE);
			mUsername.setVisibility(View.GONE);
			mUsername.setText(getResources().getString(R.string.not_logged));
			mRatingLayout.setVisibility(View.GONE);
			int resId;
			for (int i = 0; i < NUM_CARNET_ICONS; i++) {
				resId = getResources().getIdentifier("menu_carnetIcon"+(i+1), "id",
						getActivity().getPackageName());
				UrlImageView ut = (UrlImageView)v.findViewById(resId);
				ut.setVisibility(View.GONE);
			}
		}

		// set toggle for driver or passenger
		AppMode mode = OtoPreferences.getInstance().getAppMode();
		// On the first call the listener is not attached yet, so restoring the saved mode does not
		// call setAppMode.
		mModeDriver.setChecked(mode == AppMode.DRIVER);
		mModePassenger.setChecked(mode == AppMode.PASSENGER);
		mModeGroup.setOnCheckedChangeListener(this);

		v.findViewById(R.id.menu_btnSearch).setOnClickListener(this);
		v.findViewById(R.id.menu_btnAddRoute).setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				
		// Built here, not in onCreateView, because MenuListItem reads titles through
		// getActivity(). MESSAGES is always added first with the current unread count. LOGIN or
		// LOGOUT depends on the session at creation time.
		mAdapter = new MenuListAdapter(getActivity());
		int amount = ConversationsManager.getInstance().getHeadersManager().getAmountUnread();
		mAdapter.add(new MenuListItem(MenuIdentifier.MESSAGES, amount));

		mAdapter.add(new MenuListItem(MenuIdentifier.UPCOMING_RIDES));
		mAdapter.add(new MenuListItem(MenuIdentifier.COMMENTS));
		mAdapter.add(new MenuListItem(MenuIdentifier.PROFILE));

		if (OtoSession.getInstance().isLogged())
			mAdapter.add(new MenuListItem(MenuIdentifier.LOGOUT));
		else
			mAdapter.add(new MenuListItem(MenuIdentifier.LOGIN));
		
		setListAdapter(mAdapter);
		
		getListView().setOnItemClickListener(this);
		
		// This is registered only after mAdapter exists, because onAmountChange dereferences it.
		ConversationsManager.getInstance().getHeadersManager()
				.addAmountCallback(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This is the counterpart of the registration in onActivityCreated. Without it the manager
		// keeps calling a destroyed fragment.
		ConversationsManager.getInstance().getHeadersManager()
				.removeAmountCallback(this);
	}
	
	/**
	 * This is an inner class because the constructor resolves the title through the fragment's
	 * activity. It must only be created while attached.
	 */
	public class MenuListItem {
		public MenuIdentifier tag;
		public String title;
		public Iconify.IconValue faIcon;
		public int badge;

		public MenuListItem(MenuIdentifier tag) {
			this(tag, 0);
		}

		public MenuListItem(MenuIdentifier tag, int bagde) {
			this.tag = tag;
			this.title = getActivity().getString(tag.resTitle);
			this.faIcon = tag.faIcon;
			this.badge = bagde;
		}
	}

	public class MenuListAdapter extends ArrayAdapter<MenuListItem> {
		public MenuListAdapter(Context context) {
			super(context, 0);
		}

		/**
		 * Linear search that returns the first item with this tag, or null if the constant was
		 * never added.
		 */
		public MenuListItem findItemById(MenuIdentifier tag) {
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).tag == tag)
					return getItem(i);
			}
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.menu__list__item, parent, false);
				ViewHolder vh = new ViewHolder();
				vh.icon = (ImageView) convertView
						.findViewById(R.id.menuItem_icon);
				vh.text = (TextView) convertView
						.findViewById(R.id.menuItem_title);
				vh.badge = (TextView) convertView
						.findViewById(R.id.menuItem_badge);
				convertView.setTag(vh);
			}

			MenuListItem item = getItem(position);
			ViewHolder vh = (ViewHolder) convertView.getTag();

			// set item background to more emphasis
			if (item.tag == MenuIdentifier.MESSAGES
					|| item.tag == MenuIdentifier.NOTIFICATIONS) {
				convertView
						.setBackgroundColor(getContext().getResources()
								.getColor(R.color.menu_item_promoted_bckgnd));
			}

			vh.text.setText(item.title);
			vh.icon.setImageDrawable(new IconDrawable(getContext(), item.faIcon)
					.color(0xFFFFFF));
			// A badge is shown only for a positive count. Zero or a negative count hides it.
			if (item.badge > 0) {
				vh.badge.setText(String.valueOf(item.badge));
				vh.badge.setVisibility(View.VISIBLE);
			} else
				vh.badge.setVisibility(View.GONE);

			return convertView;
		}

		class ViewHolder {
			ImageView icon;
			TextView text;
			TextView badge;
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		// Profile opens only when logged in. Search and add route start without a session check.
		switch (v.getId()) {
		case R.id.menu_userPhoto:
		case R.id.menu_userName:
			i = new Intent(super.getActivity(), ProfileActivity.class);
			Base.startActivityIfLogged(super.getActivity(), i);
			break;
		case R.id.menu_btnSearch:
			i = new Intent(super.getActivity(), SearchListActivity.class);
			startActivity(i);
			break;
		case R.id.menu_btnAddRoute:
			i = new Intent(super.getActivity(), RouteAddActivity.class);
			startActivity(i);
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// A checked change writes the chosen mode to preferences at once.
		switch (checkedId) {
		case R.id.menu_btnModeDriver:
			OtoPreferences.getInstance().setAppMode(getActivity(), AppMode.DRIVER);
			break;
		case R.id.menu_btnModePassenger:
			OtoPreferences.getInstance().setAppMode(getActivity(), AppMode.PASSENGER);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This must match the request code used for LOGIN in onItemClick, or a finished login is
		// ignored.
		if (requestCode == Base.getClass16BitHashCode(LoginActivity.class)) {
			// A fresh menu rebuilds the header and swaps LOGIN for LOGOUT. Clearing the caches
			// drops data loaded under the previous session.
			reinflateMenu();

			// clear cached conversations and notifications
			ConversationsManager.getInstance().clear();
			NotificationsManager.getInstance().clear();
		}
	}
	
	@Override
	public void onAmountChange(int unread) {
		// MESSAGES is always in the adapter, so this lookup does not return null.
		MenuListItem item = mAdapter.findItemById(MenuIdentifier.MESSAGES);
		item.badge = unread;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MenuListItem item = (MenuListItem) parent.getItemAtPosition(position);
		Intent intent;
		switch (item.tag) {
		case MESSAGES:
			Base.startActivityIfLogged(getActivity(), ConversationListActivity.class);
			break;
		case NOTIFICATIONS:
			Toast.makeText(getActivity(), R.string.not_yet_implemented,
					Toast.LENGTH_SHORT).show();
			break;
		case MY_RIDES:
			Toast.makeText(getActivity(), R.string.not_yet_implemented,
					Toast.LENGTH_SHORT).show();
			break;
		case UPCOMING_RIDES:
			Base.startActivityIfLogged(getActivity(), UpcomingTripsActivity.class);
			break;
		case RESERVATIONS:
			Toast.makeText(getActivity(), R.string.not_yet_implemented,
					Toast.LENGTH_SHORT).show();
			break;
		case COMMENTS:
			Base.startActivityIfLogged(getActivity(), CommentListActivity.class);
			break;
		case MONITORING:
			Base.startActivityIfLogged(getActivity(), MonitorActivity.class);
			break;
		case PROFILE:
			Base.startActivityIfLogged(getActivity(), ProfileActivity.class);
			break;
		case HELP:
			Toast.makeText(getActivity(), R.string.not_yet_implemented,
					Toast.LENGTH_SHORT).show();
			break;
		case LOGIN:
			intent = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(intent, Base
					.getClass16BitHashCode(LoginActivity.class));
			break;
		case LOGOUT:
			// The session ends before the broadcast closes the open activities. Login is then
			// started with HomeActivity as its redirect target.
			OtoSession.getInstance().logout();
			
			// clear all activities belonging to this activity group
			getActivity().sendBroadcast(
					new Intent("eu.quatavan.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));
			
			intent = new Intent(getActivity(), LoginActivity.class);
			intent.putExtra("eu.quatavan.LoginFragment.REDIRECT_CLAZZ", HomeActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a LoginActivity instance already in the task
			// instead of stacking another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Started from the activity and not for a result, so onActivityResult here does not
			// run after logout.
			getActivity().startActivity(intent);
			break;
		}
	}

	// replace the left menu with a fresh instance
	private void reinflateMenu() {
		SlidingMenuManager slidingMenuManager = RoboGuice.getInjector(
				getActivity()).getInstance(SlidingMenuManager.class);
		// The fragment is replaced only when the manager reports a left menu.
		if (slidingMenuManager.isLeft())
			slidingMenuManager.left(new MenuListFragment());
	}
	
	@Override
	public void onLogout(OtoSession session) {
		super.onLogout(session);
	}
	
	@Override
	public void onLogin(OtoSession session) {
		super.onLogin(session);
		// Refreshes the header and mode toggle in place. The list entries are rebuilt only through
		// reinflateMenu.
		configureView(getView());
	}
}
