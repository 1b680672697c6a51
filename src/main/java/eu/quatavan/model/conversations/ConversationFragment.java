/*
 * Shows one chat conversation between the current user and another user and lets the user send
 * messages. When the conversation is tied to a route, it also shows a panel with the trip and the
 * state of the reservations between the two users. onResume works out which conversation to open
 * from the fragment arguments and asks ConversationsManager for it. The response fills the
 * adapter; reservations for the route are then fetched, filtered to this pair of users and kept in
 * mReservation, and configureContext rebuilds both panels and their buttons from that map. Push
 * listeners, registered in onResume and removed in onPause, refresh the messages or the panel when
 * a matching update arrives.
 */
package eu.quatavan.model.conversations;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.IconButton;
import android.widget.IconTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import eu.quatavan.widget.UrlImageView;

import com.facebook.LoginActivity;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.R;
import eu.quatavan.RouteDetailsActivity;
import eu.quatavan.UserDetailsActivity;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.maps.GooglePlaces;
import eu.quatavan.model.Common;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.conversations.api.Conversation;
import eu.quatavan.model.conversations.api.ConversationSave;
import eu.quatavan.model.conversations.api.ConversationsHeaders;
import eu.quatavan.model.reservations.ReservationsManager;
import eu.quatavan.model.reservations.api.Reservation;
import eu.quatavan.model.reservations.api.ReservationsUrl;
import eu.quatavan.model.routes.RouteDetailsFragment;
import eu.quatavan.model.routes.SubscriptionsManager;
import eu.quatavan.model.routes.api.DateType;
import eu.quatavan.model.routes.api.Status;
import eu.quatavan.model.routes.api.Type;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.user.UserDetailsFragment;
import eu.quatavan.util.ButtonHelper;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.OtoConnection;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.OtoButton;

import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for the send button and both context buttons, so one onClick switches
 * on the clicked view's id.
 */
public class ConversationFragment extends BaseListFragment implements View.OnClickListener {
	/**
	 * load() checks these keys in a fixed order: conversation id, user id, reservation id, then
	 * conversation context. The first id above zero decides how the conversation is fetched, and
	 * the other keys are ignored.
	 */
	public static final String BUNDLE_KEY_FORCE_REFRESH = "eu.quatavan.ConversationFragment.BUNDLE_KEY_FORCE_REFRESH";
	public static final String BUNDLE_KEY_CONVERSATION_CONTEXT = "eu.quatavan.ConversationFragment.BUNDLE_KEY_CONVERSATION_CONTEXT";
	public static final String BUNDLE_KEY_RESERVATION_ID = "eu.quatavan.ConversationFragment.BUNDLE_KEY_RESERVATION_ID";
	public static final String BUNDLE_KEY_CONVERSATION_ID = "eu.quatavan.ConversationFragment.BUNDLE_KEY_CONVERSATION_ID";
	public static final String BUNDLE_KEY_USER_ID = "eu.quatavan.ConversationFragment.BUNDLE_KEY_USER_ID";
	private static final String TAG = ContactListFragment.class.getCanonicalName();

	private ConversationAdapter mAdapter;
	private RelativeLayout mContextPanel;
	private RelativeLayout mContextResPanel;
	private IconTextView mContextTitle;
	private OtoButton mContextBtnBook;
	private OtoButton mContextResBtn;
	private IconButton mBtnSend;
	private EditText mEdit;

	private ConversationsManager mManager = ConversationsManager.getInstance();
	private ReservationsManager mResManager = ReservationsManager.getInstance();
	/**
	 * Set only once a conversation is loaded. The text watcher uses it so that typed text cannot
	 * enable sending before there is a conversation to send to.
	 */
	private boolean mLoaded = false;
	/**
	 * Reservations matching this conversation, keyed by reservation id. A second put with the same
	 * id replaces the entry, so repeated pushes for one reservation never duplicate it. Because
	 * SparseArray keeps keys sorted, iteration and keyAt(0) run from the lowest id.
	 */
	private SparseArray<Reservation> mReservation = new SparseArray<Reservation>();
	private UrlImageView mContextResPhoto;
	private TextView mContextResText;

	/**
	 * Read once when the fragment is constructed. It is compared with route owners and target
	 * users to tell "me" from the other party.
	 */
	private OtoPreferences.User mUser = OtoSession.getInstance().getUser();

	/**
	 * Chooses the row that scrollTo positions. The unread options depend on each adapter item's
	 * isRead().
	 */
	public enum ScrollTo {
		TOP,
		BOTTOM,
		FIRST_UNREAD,
		FIRST_UNREAD_OR_BOTTOM
	}

	/**
	 * Stored as a view tag on the context buttons under tag_conversation_ctx_btn_action.
	 * configureContext sets it and onClick reads it back, so the same button can reserve, cancel,
	 * restore or unsubscribe.
	 */
	private enum CtxBtnAction {
		RESERVE,
		CANCEL_RESERVATION,
		RESTORE_RESERVATION,
		DELETE_SUBSCRIBER,
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this call, onCreateOptionsMenu would not run for this fragment and the profile,
		// call and details actions would not appear.
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.conversation__fragment, container, false);

		mContextPanel = (RelativeLayout) v.findViewById(R.id.conv_ctx_panel);
		mContextTitle = (IconTextView) v.findViewById(R.id.conv_ctx_title);
		mContextBtnBook = (OtoButton) v.findViewById(R.id.conv_ctx_btn_book);
		mContextBtnBook.setOnClickListener(this);
		// Both context panels start hidden. configureContext shows them only after a route-linked
		// conversation and its reservations have been loaded.
		mContextPanel.setVisibility(RelativeLayout.GONE);

		mContextResPanel = (RelativeLayout) v.findViewById(R.id.conv_ctx_res_set);
		mContextResPhoto = (UrlImageView) v.findViewById(R.id.conv_ctx_res_set_photo);
		mContextResText = (TextView) v.findViewById(R.id.conv_ctx_res_set_text);
		mContextResBtn = (OtoButton) v.findViewById(R.id.conv_ctx_res_btn);
		mContextResBtn.setOnClickListener(this);
		mContextResPanel.setVisibility(RelativeLayout.GONE);

		mBtnSend = (IconButton) v.findViewById(R.id.conversation_btn_send);
		// Sending starts disabled and muted. The text watcher below enables it once there is
		// non-blank text and mLoaded is true.
		mBtnSend.setEnabled(false);
		mBtnSend.setOnClickListener(this);
		mBtnSend.setTextColor(getResources().getColor(R.color.text_muted));

		mEdit = (EditText) v.findViewById(R.id.conversation_edit_message);
		mEdit.setEnabled(false);
		mEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// Whitespace-only input counts as empty. For example, "  " trims to length 0, so
				// the button stays disabled.
				boolean enabled = cs.toString().trim().length() > 0 && mLoaded;
				mBtnSend.setEnabled(enabled);
				mBtnSend.setTextColor(getResources().getColor((enabled) ? R.color.text_regular : R.color.text_muted));
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's send action follows the same rule as the button: it sends only
				// when the button is currently enabled, and otherwise returns false so the event
				// is not consumed.
				if(actionId == EditorInfo.IME_ACTION_SEND && mBtnSend.isEnabled()) {
					sendMessage();
					return true;
				}
				return false;
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is created here rather than in onCreateView because it needs the ListView.
		// Until this runs, mAdapter is null and every method that reads the conversation through
		// it would fail.
		mAdapter = new ConversationAdapter(getActivity(), getListView());
		setListAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A logged-out user is sent to the login screen with this activity's intent as the
		// redirect extra, and this activity is finished.
		boolean isLogged = OtoSession.getInstance().isLogged();
		if(isLogged) {
			load();
		}
		else {
			Intent i = new Intent(getActivity(), LoginActivity.class);
			i.putExtra("eu.quatavan.LoginFragment.REDIRECT_INTENT", getActivity().getIntent());
			startActivity(i);

			getActivity().finish();
		}

		// These listeners are registered on every resume and removed in onPause, so pushes reach
		// this fragment only while it is in the foreground.
		mManager.addConversationCallback(mCallback);
		mResManager.addReservationCallback(mResCallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		mManager.removeConversationCallback(mCallback);
		mResManager.removeReservationCallback(mResCallback);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.conv_ctx_btn_book: {
				// The action comes from the tag configureContext put on the button. Only RESERVE
				// and DELETE_SUBSCRIBER are expected on the book button; other values reach the
				// throwing default.
				CtxBtnAction action = (CtxBtnAction) v.getTag(R.string.tag_conversation_ctx_btn_action);
				Log.d(TAG, "onClick: action=" + action.name());

				Conversation conv = mAdapter.getConversation();
				switch(action) {
					case RESERVE:
						reserve();
						break;
					case DELETE_SUBSCRIBER:
						// Unsubscribes the other participant of this conversation from the route.
						unsubscribe(conv.users.getHimIdUser());
						break;
					default:
						throw new IllegalArgumentException("CtxBtnAction == null");
				}
				break;
			}
			case R.id.conv_ctx_res_btn: {
				CtxBtnAction action = (CtxBtnAction) v.getTag(R.string.tag_conversation_ctx_btn_action);
				Log.d(TAG, "onClick: action=" + action.name());

				switch(action) {
					case CANCEL_RESERVATION:
						cancel();
						break;
					case RESTORE_RESERVATION:
						restore();
						break;
					default:
						throw new IllegalArgumentException("CtxResBtnAction == null");
				}
				break;
			}
			case R.id.conversation_btn_send:
				sendMessage();
				break;
		}
	}

	/**
	 * Starts the asynchronous fetch that ends in mOnConversationResponse, showing the progress bar
	 * first. When the arguments are missing, or match no branch, nothing is requested and the
	 * screen stays empty.
	 */
	private void load() {
		Bundle bundle = getArguments();
		if(bundle != null) {
			// Bundle.getInt returns 0 for an absent key, so the "> 0" tests also act as "is
			// present" checks.
			if(bundle.getInt(BUNDLE_KEY_CONVERSATION_ID) > 0) {
				boolean forceRefresh = bundle.getBoolean(BUNDLE_KEY_FORCE_REFRESH, false);
				int idConversation = bundle.getInt(BUNDLE_KEY_CONVERSATION_ID);
				if(forceRefresh) {
					mManager.clear(idConversation);
				}

				setProgressBarVisibility(View.VISIBLE);
				mManager.getConversationById(idConversation, mOnConversationResponse);
			}
			else if(bundle.getInt(BUNDLE_KEY_USER_ID) > 0) {
				int idUserTo = bundle.getInt(BUNDLE_KEY_USER_ID);
				// Opening a conversation with oneself is refused with a toast, and the activity is
				// closed instead of making a request.
				if(idUserTo != mUser.idUser) {
					setProgressBarVisibility(View.VISIBLE);
					mManager.getConversationByUser(idUserTo, mOnConversationResponse);
				}
				else {
					Toast.makeText(getActivity(), R.string.conversation_cannot_start_conversation_with_yourself, Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}
			else if(bundle.getInt(BUNDLE_KEY_RESERVATION_ID) > 0) {
				int idReservation = bundle.getInt(BUNDLE_KEY_RESERVATION_ID);

				setProgressBarVisibility(View.VISIBLE);
				mManager.getConversationByReservation(idReservation, mOnConversationResponse);
			}
			else if(bundle.containsKey(BUNDLE_KEY_CONVERSATION_CONTEXT)) {
				ConversationsManager.ConversationContext context = (ConversationsManager.ConversationContext) bundle.getParcelable(BUNDLE_KEY_CONVERSATION_CONTEXT);
				// A missing or invalid context is silently ignored: no request is made and no
				// progress bar is shown.
				if(context != null && context.isValid()) {
					if(context.idUserTo != mUser.idUser) {
						setProgressBarVisibility(View.VISIBLE);
						mManager.getConversationByRoute(context, mOnConversationResponse);
					}
					else {
						Toast.makeText(getActivity(), R.string.conversation_cannot_start_conversation_with_yourself, Toast.LENGTH_SHORT).show();
						getActivity().finish();
					}
				}
			}
		}
	}

	/**
	 * Is false before any conversation is loaded and for conversations not attached to a route.
	 */
	private boolean hasContext() {
		Conversation conv = mAdapter.getConversation();
		return conv != null && conv.hasContext();
	}

	/**
	 * Receives the result of every fetch started by load(). On success the progress bar stays
	 * visible until loadContext finishes. On a null result or an API error, a toast is shown and
	 * the progress bar is hidden here.
	 */
	ConversationsManager.OnConversationResponse mOnConversationResponse = new ConversationsManager.OnConversationResponse() {
		@Override
		public void onResponse(Conversation result) {
			if(result != null && !result.hasError()) {
				loadConversation(result);
			}
			else {
				if(result == null) {
					Toast.makeText(getActivity(), R.string.error_empty_response, Toast.LENGTH_SHORT).show();
				}
				else if(result.hasError()) {
					Toast.makeText(getActivity(), result.apiRequest.getErrorsAsString(), Toast.LENGTH_SHORT).show();
				}
				setProgressBarVisibility(View.GONE);
			}
		}
	};

	// Push update handlers
	ConversationsManager.OnConversationUpdateListener mCallback = new ConversationsManager.OnConversationUpdateListener() {
		@Override
		public boolean onConversationUpdate(int idConversation) {
			boolean result = false;
			int thisId = (mAdapter.getConversation() != null) ? mAdapter.getConversation().id : 0;
			if(idConversation == thisId) {
				mAdapter.flush();
				scrollTo(ScrollTo.BOTTOM, true);
				result = true;
			}
			return result;
		}
	};

	ReservationsManager.OnMqttReservationListener mResCallback = new ReservationsManager.OnMqttReservationListener() {
		@Override
		public boolean onMqttReservationStatusChange(int idReservation, Reservation.ReservationStatus status) {
			boolean result = false;
			Reservation res = mReservation.get(idReservation);
			if(res != null) {
				configureContext();
				mAdapter.notifyDataSetChanged();
				result = true;
			}
			return result;
		}

		@Override
		public boolean onMqttReservation(Reservation reservation) {
			boolean result = false;
			if(addReservation(reservation)) {
				configureContext();
				mAdapter.notifyDataSetChanged();
				result = true;
			}
			return result;
		}
	};

	/**
	 * The isAdded check drops responses that arrive after the fragment was detached, when
	 * getString and getActivity could no longer be used. The title uses the other participant's
	 * short name.
	 */
	private void loadConversation(Conversation conv) {
		if(isAdded()) {
			mLoaded = true;
			mEdit.setEnabled(true);

			String title = getString(R.string.conversation_title_with, conv.users.get(conv.users.getHimIndex()).shortName);
			getActivity().setTitle(title);
			mAdapter.setConversation(conv);

			loadContext(conv);

			// scroll
			scrollTo(ScrollTo.FIRST_UNREAD_OR_BOTTOM, false);
		}
	}

	/**
	 * The book button is disabled up front and re-enabled only by configureContext. With a route
	 * context, the route's reservations are fetched and each one passes through addReservation's
	 * match filter before the panel is built. Without a context, only the progress bar is hidden.
	 */
	private void loadContext(final Conversation conv) {
		mContextBtnBook.setEnabled(false);
		if(hasContext()) {
			ReservationsManager.OnReservationsResponse listener = new ReservationsManager.OnReservationsResponse() {
				@Override
				public void onResponse(List<Reservation> reservations) {
					if(isAdded()) {
						for(Reservation res: reservations) {
							addReservation(res);
						}
						setProgressBarVisibility(View.GONE);
						configureContext();
					}
				}
			};

			ReservationsManager.getInstance().getReservationsByRoute(conv.contextRoute.id, listener);
		}
		else {
			setProgressBarVisibility(View.GONE);
		}
	}

	/**
	 * Returns false when no conversation or no route context is loaded. Otherwise it asks the
	 * reservation whether it belongs to this route and to this pair of users, passing my user id
	 * and then the other user's id.
	 */
	public boolean isMatch(Reservation res) {
		boolean result = false;
		Conversation conv = mAdapter.getConversation();
		if(conv != null && hasContext()) {
			result = res.isMatch(
					conv.contextRoute.getConversationContext(),
					conv.users.get(conv.users.getMeIndex()).id,
					conv.users.get(conv.users.getHimIndex()).id,
					false);
		}

		return result;
	}

	/**
	 * The gate for mReservation: adds the reservation to the map and the adapter only when it
	 * matches this conversation. Returns whether it was added.
	 */
	private boolean addReservation(Reservation reservation) {
		boolean result = false;
		if(isMatch(reservation)) {
			mReservation.put(reservation.idReservation, reservation);
			mAdapter.addReservation(reservation);
			result = true;
		}

		return result;
	}

	/**
	 * Walks mReservation in ascending id order and returns the first reservation with the given
	 * status, or null when none has it.
	 */
	private Reservation getReservationByStatus(Reservation.ReservationStatus status) {
		Reservation result = null;
		ConversationsHeadersManager.SparseArrayIterator<Reservation> it = new ConversationsHeadersManager.SparseArrayIterator<Reservation>(mReservation);
		while(it.hasNext()) {
			Reservation res = it.next();
			if(res.status == status) {
				result = res;
				break;
			}
		}

		return result;
	}

	/**
	 * Rebuilds the trip title, the book/cancel/restore buttons and the reservation status line
	 * from the conversation's route and every stored reservation. It assumes the loaded
	 * conversation has a contextRoute, and it runs again after every reservation load, push or
	 * unsubscribe.
	 */
	private void configureContext() {
		if(isAdded()) {
			Conversation conv = mAdapter.getConversation();
			boolean isPeriodicOffer = conv.contextRoute.dateType == DateType.PERIODIC;

			String trip = getString(R.string.conversation_trip_title);
			SpannableStringBuilder formatted = new SpannableStringBuilder(trip);
			// The [time] placeholder uses the next trip's time for one-off routes that have a next
			// trip date, and the route's start time otherwise.
			formatted.replaceEach(
					new CharSequence[] { "[from]", "[to]", "[term]", "[time]" },
					new CharSequence[] { GooglePlaces.getDecoratedLocation(conv.contextRoute.from),
							GooglePlaces.getDecoratedLocation(conv.contextRoute.to),
							conv.contextRoute.friendlyTerm,
							(!isPeriodicOffer && conv.contextRoute.dtNextTrip != null)
									? DateUtils.format(DateUtils.Format.OTO_TIME, conv.contextRoute.dtNextTrip)
									: DateUtils.format(DateUtils.Format.OTO_TIME, conv.contextRoute.tStart) });
			// Periodic routes with a known next trip get a second line with that trip's relative
			// date and time.
			if(isPeriodicOffer && conv.contextRoute.dtNextTrip != null) {
				formatted.append("\n");
				formatted.append(getString(R.string.conversation_next_trip,
						DateUtils.getRelativeDateString(conv.contextRoute.dtNextTrip, false),
						DateUtils.format(DateUtils.Format.OTO_TIME, conv.contextRoute.dtNextTrip)));
			}

			mContextTitle.setText(formatted);
			mContextPanel.setVisibility(RelativeLayout.VISIBLE);
			mContextBtnBook.setText(R.string.conversation_btn_getin);

			boolean isMineOffer = conv.contextRoute.idUser == mUser.idUser;
			boolean isVehicle = conv.contextRoute.type == Type.VEHICLE;
			boolean isDriver = isMineOffer && isVehicle;
			// A route is active when its status is ACTIVE and it either has no end date or the end
			// date is still in the future; a past dtActiveTo makes it inactive even with status
			// ACTIVE.
			boolean isActive = conv.contextRoute.status == Status.ACTIVE && (conv.contextRoute.dtActiveTo == null || conv.contextRoute.dtActiveTo.after(new Date()));
			boolean hasAnyWaiting = false, hasAnyAccepted = false,
					hasAnyCancelledDriver = false, hasAnyCancelledPassenger = false;
			int occupedRooms = 0;
			// Reduces all stored reservations to flags plus the total seats of accepted ones. For
			// example, accepted reservations of 1 and 2 rooms plus a waiting one give
			// hasAnyAccepted, hasAnyWaiting and occupedRooms = 3.
			for(int i = 0; i < mReservation.size(); i++) {
				Reservation res = mReservation.valueAt(i);
				hasAnyWaiting |= res.status == Reservation.ReservationStatus.WAITING;
				hasAnyAccepted |= res.status == Reservation.ReservationStatus.ACCEPTED;
				hasAnyCancelledDriver |= res.status == Reservation.ReservationStatus.DRIVER_CANCELLED;
				hasAnyCancelledPassenger |= res.status == Reservation.ReservationStatus.PASSENGER_CANCELLED;
				occupedRooms += (res.status == Reservation.ReservationStatus.ACCEPTED) ? res.rooms : 0;
			}

			// Both buttons are hidden first, so each branch below shows at most the buttons that
			// apply. Non-vehicle routes end with both hidden.
			mContextBtnBook.setVisibility(View.GONE);
			mContextResBtn.setVisibility(View.GONE);

			// For vehicle routes the buttons are chosen in order. An inactive route shows a
			// disabled book button. A waiting or accepted reservation shows cancel. With no
			// reservations at all, the owner may unsubscribe a subscriber and anyone else may
			// reserve. Otherwise a restore button appears for the side that cancelled.
			if(isVehicle) {
				if(!isActive) {
					mContextBtnBook.setVisibility(View.VISIBLE);
					mContextBtnBook.setEnabled(false);
				}
				else if(!hasAnyWaiting && !hasAnyAccepted) {
					if(!hasAnyCancelledDriver && !hasAnyCancelledPassenger) {
						if(isMineOffer) {
							// The unsubscribe button appears only later, when the subscription
							// check answers true while the fragment is still attached; until then
							// the owner sees no book button.
							SubscriptionsManager.OnIsSubscriberListener listener = new SubscriptionsManager.OnIsSubscriberListener() {
								@Override
								public void onSubscriber(boolean isSubscriber) {
									if(isAdded() && isSubscriber) {
										mContextBtnBook.setText(R.string.reservation_unsubscribe_observer);
										mContextBtnBook.setVisibility(View.VISIBLE);
										mContextBtnBook.setEnabled(true);
										mContextBtnBook.setTag(R.string.tag_conversation_ctx_btn_action, CtxBtnAction.DELETE_SUBSCRIBER);
										ButtonHelper.configureButton(mContextBtnBook, ButtonHelper.Type.WHITE);
									}
								}
							};

							SubscriptionsManager.getInstance().isSubscriber(conv.contextRoute.id, conv.users.getHimIdUser(), listener, null);
						}
						else {
							mContextBtnBook.setEnabled(true);
							mContextBtnBook.setVisibility(View.VISIBLE);
							mContextBtnBook.setTag(R.string.tag_conversation_ctx_btn_action, CtxBtnAction.RESERVE);
						}
					}
					else if(isDriver && hasAnyCancelledDriver) {
						mContextResBtn.setVisibility(View.VISIBLE);
						mContextResBtn.setText(R.string.reservation_restore);
						mContextResBtn.setEnabled(true);
						mContextResBtn.setTag(R.string.tag_conversation_ctx_btn_action, CtxBtnAction.RESTORE_RESERVATION);
						ButtonHelper.configureButton(mContextResBtn, ButtonHelper.Type.WHITE);
					}
					else if(!isDriver && hasAnyCancelledPassenger) {
						mContextResBtn.setVisibility(View.VISIBLE);
						mContextResBtn.setText(R.string.reservation_restore);
						mContextResBtn.setEnabled(true);
						mContextResBtn.setTag(R.string.tag_conversation_ctx_btn_action, CtxBtnAction.RESTORE_RESERVATION);
						ButtonHelper.configureButton(mContextResBtn, ButtonHelper.Type.WHITE);
					}
				}
				else {
					mContextResBtn.setVisibility(View.VISIBLE);
					mContextResBtn.setText(R.string.reservation_cancel);
					mContextResBtn.setEnabled(true);
					mContextResBtn.setTag(R.string.tag_conversation_ctx_btn_action, CtxBtnAction.CANCEL_RESERVATION);
					ButtonHelper.configureButton(mContextResBtn, ButtonHelper.Type.WHITE);
				}
			}

			// The status line follows a fixed priority: inactive route, then waiting, accepted,
			// driver-cancelled and passenger-cancelled reservations. Only the first matching case
			// is shown, and with none the panel is hidden.
			if(!isActive) {
				IconDrawable banIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_ban)
						.sizeDp(15)
						.colorRes(R.color.text_red);
				ViewHelper.setBackground(mContextResPhoto, banIcon);

				String text = (conv.contextRoute.status == Status.DELETED) ? getString(R.string.reservation_trip_deleted) : getString(R.string.reservation_trip_expired);
				mContextResText.setText(text);
				mContextResPanel.setVisibility(View.VISIBLE);
			}
			else if(hasAnyWaiting) {
				ConversationsHeaders.ConversationHeaderUser user = conv.users.get(conv.users.getHimIndex());
				mContextResPhoto.load(user.photoUrl);

				String text = isDriver
						? getString(R.string.reservation_waiting_for_accept, user.shortName)
						: getString(R.string.reservation_set_waiting_for_driver);
				mContextResText.setText(text);
				mContextResPanel.setVisibility(View.VISIBLE);
			}
			else if(hasAnyAccepted) {
				ConversationsHeaders.ConversationHeaderUser user = conv.users.get(conv.users.getHimIndex());
				mContextResPhoto.load(user.photoUrl);

				String text = isDriver
						? getString(R.string.reservation_is_your_driver, user.shortName)
						: getString(R.string.reservation_going_with, user.shortName);

				// The other user's own seat is not counted in the suffix. For example,
				// occupedRooms = 3 appends " (+2 ...)" with the plural seats string for 2, while a
				// single seat adds nothing.
				if(occupedRooms > 1) {
					text += String.format(" (+%d %s)", occupedRooms - 1, getResources().getQuantityString(R.plurals.seats, occupedRooms - 1));
				}
				mContextResText.setText(text);
				mContextResPanel.setVisibility(View.VISIBLE);
			}
			else if(hasAnyCancelledDriver) {
				ConversationsHeaders.ConversationHeaderUser user = conv.users.get(conv.users.getHimIndex());
				mContextResPhoto.load(user.photoUrl);

				String text = isDriver
						? getString(R.string.reservation_cancelled_by_you)
						: getString(R.string.reservation_cancelled_by, user.shortName);
				mContextResText.setText(text);
				mContextResPanel.setVisibility(View.VISIBLE);
			}
			else if(hasAnyCancelledPassenger) {
				ConversationsHeaders.ConversationHeaderUser user = conv.users.get(conv.users.getHimIndex());
				mContextResPhoto.load(user.photoUrl);

				String text = !isDriver
						? getString(R.string.reservation_cancelled_by_you)
						: getString(R.string.reservation_cancelled_by, user.shortName);
				mContextResText.setText(text);
				mContextResPanel.setVisibility(View.VISIBLE);
			}
			else {
				mContextResPanel.setVisibility(View.GONE);
			}

			scrollTo(ScrollTo.FIRST_UNREAD_OR_BOTTOM, false);
		}
	}

	/**
	 * Clears and locks the input, hides the keyboard, and saves the message through the first API
	 * that fits the conversation. The input is unlocked only when the save response arrives while
	 * the fragment is attached.
	 */
	private void sendMessage() {
		// send chat message
		String message = mEdit.getText().toString().trim();
		Conversation conv = mAdapter.getConversation();
		ConversationsManager.OnConversationSaveResponse listener = new ConversationsManager.OnConversationSaveResponse() {
			@Override
			public void onResponse(ConversationSave result) {
				if(isAdded()) {
					mAdapter.flush();

					mEdit.setEnabled(true);
				}
			}
		};
		// The input is cleared and disabled before the request, so a second send cannot start
		// until the response re-enables it.
		mEdit.getText().clear();
		mEdit.setEnabled(false);
		mEdit.clearFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Picks the save call: a conversation that already exists on the server (id > 0) is saved
		// by id. A new one is saved by its hash, linked to a reservation if one is stored, else to
		// the route context, else to the other user.
		if(conv.id > 0) {
			mManager.saveConversationById(conv.id, message, listener);
		}
		else if(mReservation.size() > 0) {
			// keyAt(0) is the lowest stored reservation id, so a new conversation is attached to
			// the oldest matching reservation.
			int idReservation = mReservation.get(mReservation.keyAt(0)).idReservation;
			mManager.saveConversationByReservation(conv.hash, idReservation, message, listener);
		}
		else if(hasContext()) {
			mManager.saveConversationByRoute(conv.hash, message, listener);
		}
		else {
			mManager.saveConversationByUser(conv.hash, message, listener);
		}

		// The adapter is flushed right away as well as again in the save response.
		mAdapter.flush();

		// smooth scroll
		scrollTo(ScrollTo.BOTTOM, true, 300);
	}

	/**
	 * Requests one seat on the context route. The book button is disabled while the request runs
	 * and is re-enabled only if the request fails.
	 */
	private void reserve() {
		ReservationsManager.OnReservationStatusListener listener = new ReservationsManager.OnReservationStatusListener() {
			@Override
			public void onReservationStatus(boolean success) {
				if(isAdded()) {
					if(success) {
						Toast.makeText(getActivity(), R.string.conversation_reserve_success, Toast.LENGTH_SHORT).show();
					}
					else {
						mContextBtnBook.setEnabled(true);
					}
				}
			}
		};

		int rooms = 1;
		Conversation conv = mAdapter.getConversation();
		mContextBtnBook.setEnabled(false);
		// Set and periodic routes use different reserve overloads; for any other date type no
		// request is made.
		switch(conv.contextRoute.dateType) {
			case SET:
				mResManager.reserve(conv.contextRoute.getConversationContext(), rooms, null, listener, getActivity());
				break;
			case PERIODIC:
				mResManager.reserve(conv.contextRoute.getConversationContext(), rooms, 0, null, null, listener, getActivity());
				break;
		}
	}

	private void cancel() {
		Conversation conv = mAdapter.getConversation();
		ReservationsManager.OnReservationStatusListener listener = new ReservationsManager.OnReservationStatusListener() {
			@Override
			public void onReservationStatus(boolean success) {
				if(isAdded()) {
					if(success) {
						Toast.makeText(getActivity(), R.string.conversation_cancel_success, Toast.LENGTH_SHORT).show();
					}
					else {
						mContextResBtn.setEnabled(true);
					}
				}
			}
		};

		// The user type sent with the cancellation is DRIVER or PASSENGER depending on the route's
		// isDriver().
		ReservationsUrl.UserType type = (conv.contextRoute.isDriver()) ? ReservationsUrl.UserType.DRIVER : ReservationsUrl.UserType.PASSENGER;
		// Acts on the first accepted reservation, else the first waiting one. Without either,
		// nothing is sent and the button stays enabled.
		Reservation res = getReservationByStatus(Reservation.ReservationStatus.ACCEPTED);
		if(res == null) {
			res = getReservationByStatus(Reservation.ReservationStatus.WAITING);
		}
		if(res != null) {
			mResManager.cancel(res.idReservation, type, listener);
			mContextResBtn.setEnabled(false);
		}
	}

	/**
	 * Restores the first reservation cancelled by my side of the route: driver cancellations when
	 * the route reports isDriver, passenger cancellations otherwise. When none is stored nothing
	 * is sent and the button stays enabled.
	 */
	private void restore() {
		Conversation conv = mAdapter.getConversation();
		Reservation res = getReservationByStatus((conv.contextRoute.isDriver()) ? Reservation.ReservationStatus.DRIVER_CANCELLED : Reservation.ReservationStatus.PASSENGER_CANCELLED);
		ReservationsUrl.UserType type = (conv.contextRoute.isDriver()) ? ReservationsUrl.UserType.DRIVER : ReservationsUrl.UserType.PASSENGER;

		ReservationsManager.OnReservationStatusListener listener = new ReservationsManager.OnReservationStatusListener() {
			@Override
			public void onReservationStatus(boolean success) {
				if(isAdded()) {
					if(success) {
						Toast.makeText(getActivity(), R.string.conversation_restore_success, Toast.LENGTH_SHORT).show();
					}
					else {
						mContextResBtn.setEnabled(true);
					}
				}
			}
		};

		if(res != null) {
			mResManager.restore(res.idReservation, type, listener);
			mContextResBtn.setEnabled(false);
		}
	}

	/**
	 * Removes the given user's subscription from the context route. The response rebuilds the
	 * panel whatever the result, so the unsubscribe button disappears once the check no longer
	 * finds a subscriber.
	 */
	private void unsubscribe(int idUser) {
		Conversation conv = mAdapter.getConversation();
		SubscriptionsManager.getInstance().unsubscribe(conv.contextRoute.id, idUser, new SubscriptionsManager.OnSubscribeListener() {
			@Override
			public void onSubscribe(Status status) {
				if(isAdded()) {
					// ACTIVE in the response counts as failure: the subscription is still in
					// place, so no success toast is shown.
					boolean error = status == Status.ACTIVE;
					configureContext();

					if(!error) {
						Toast.makeText(getActivity(), R.string.conversation_unsubscribe_success, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, getActivity());
	}

	/**
	 * Uses a 100 ms delay unless a caller such as sendMessage asks for another.
	 */
	private void scrollTo(ScrollTo option, final boolean smooth) {
		scrollTo(option, smooth, 100);
	}

	/**
	 * Works out a row from the adapter's current items, then applies it after a delay on the list
	 * view's queue. For example, with items read, read, unread, read, FIRST_UNREAD and
	 * FIRST_UNREAD_OR_BOTTOM both give row 2.
	 */
	private void scrollTo(ScrollTo option, final boolean smooth, int delay) {
		int position = -1, count = mAdapter.getCount();
		switch(option) {
			case TOP:
				position = 0;
				break;
			case FIRST_UNREAD:
				for(int i = 0; i < count; i++) {
					if(!mAdapter.getItem(i).isRead()) {
						position = i;
						break;
					}
				}
				break;
			// Each pass moves position forward and the loop stops at the first unread item. If all
			// four items are read it ends at 3, the last row; an empty list leaves -1.
			case FIRST_UNREAD_OR_BOTTOM:
				for(int i = 0; i < count; i++) {
					position = i;
					if(!mAdapter.getItem(i).isRead()) {
						break;
					}
				}
				break;
			// BOTTOM lands here: the last row, or -1 for an empty list.
			default:
				position = count - 1;
				break;
		}

		// A position of -1, from an empty list or no unread item for FIRST_UNREAD, means no scroll
		// is scheduled. TOP always gives 0, even for an empty list.
		if(position != -1) {
			final int pos = position;
			getListView().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Smooth scrolling brings the row to the top over 100 ms, while setSelection
					// jumps there at once. An IllegalStateException from the list view is
					// swallowed, which drops that scroll.
					try {
						if(smooth) {
							getListView().smoothScrollToPositionFromTop(pos, 0, 100);
						}
						else {
							getListView().setSelection(pos);
						}
					}
					catch(IllegalStateException ignored) {
					}
				}
			}, delay);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.conversation, menu);

		IconDrawable callIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_phone)
				.colorRes(android.R.color.white)
				.actionBarSize();
		menu.findItem(R.id.action_call).setIcon(callIcon);
		// The call action stays visible but disabled when OtoConnection reports no telephony on
		// the device.
		if(!new OtoConnection(getActivity()).isTelephony()) {
			menu.findItem(R.id.action_call).setEnabled(false);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
			case R.id.action_show_profile:
				Conversation conv = mAdapter.getConversation();
				if (conv != null) {
					intent = new Intent(getActivity(), UserDetailsActivity.class);
					intent.putExtra(UserDetailsFragment.BUNDLE_KEY_USER_ID, conv.users.get(conv.users.getHimIndex()).id);
					startActivity(intent);
				}
				break;
			case R.id.action_call:
				call();
				break;
			case R.id.action_show_details:
				conv = mAdapter.getConversation();
				if(conv != null ) {
					intent = new Intent(getActivity(), RouteDetailsActivity.class);
					// Route details open only for conversations tied to a route; otherwise the
					// item does nothing.
					if(conv.hasContext()) {
						intent.putExtra(RouteDetailsFragment.BUNDLE_KEY_ROUTE_CONTEXT, conv.contextRoute.getConversationContext());
						startActivity(intent);
					}
				}
				break;
		}

		// The result of the superclass call is returned even when an item was handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing until a conversation is loaded; otherwise hands the other participant's user id
	 * to Common.call.
	 */
	private void call() {
		Conversation conv = mAdapter.getConversation();
		if(conv != null) {
			Common.call(getActivity(), conv.users.getHimIdUser());
		}
	}
}
