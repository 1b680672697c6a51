package eu.quatavan.model.conversations;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import eu.quatavan.widget.UrlImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.conversations.api.Conversation;
import eu.quatavan.model.conversations.api.ConversationsHeaders;
import eu.quatavan.model.reservations.ReservationsManager;
import eu.quatavan.model.reservations.api.Reservation;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.ButtonHelper;
import eu.quatavan.util.DateUtils;
import eu.quatavan.widget.TimerTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows are not clickable as a whole (isEnabled is always false); only the accept and decline
 * buttons inside reservation rows react to taps.
 */
class ConversationAdapter extends TimeBaseAdapter {
	private static final String TAG = ConversationAdapter.class.getSimpleName();
	private final static int TYPE_INCOMING = 0;
	private final static int TYPE_OUTGOING = 1;
	private final static int TYPE_RESERVATION_INCOMING = 2;
	private final static int TYPE_RESERVATION_OUTGOING = 3;
	/**
	 * Must equal the number of distinct values getItemViewType can return (0..3), or the list may
	 * hand a recycled view of the wrong layout to an item.
	 */
	private final static int NUM_TYPES = 4;

	private List<ConversationAdapterItem> mData = new ArrayList<ConversationAdapterItem>();
	private LayoutInflater mInflater;
	private Conversation mConversation;

	public ConversationAdapter(Context context, ListView listView) {
		super(context, listView);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * Merges rather than replaces: an item equal to one already held is skipped, so existing items
	 * keep their read state and running fade animation. Items are never removed here.
	 */
	public void setConversation(Conversation conv) {
		mConversation = conv;

		for(ConversationsHeaders.ConversationHeaderMessage msg : conv.messages) {
			ConversationItem msgItem = new ConversationItem(this, msg);
			if(!mData.contains(msgItem)) {
				mData.add(msgItem);
			}
		}

		sort();
		notifyDataSetChanged();
	}

	/**
	 * Reservations made by the current user as passenger are not shown.
	 */
	public void addReservation(Reservation reservation) {
		if(reservation.passenger.idUser==OtoSession.getInstance().getUser().idUser) {
			return ;
		}

		ReservationItem resItem = new ReservationItem(this, reservation);
		if(!mData.contains(resItem)) {
			mData.add(resItem);
			sort();
			notifyDataSetChanged();
		}
	}

	/**
	 * Re-runs the merge on the current conversation, adding only messages not already present.
	 */
	public void flush() {
		setConversation(mConversation);
	}

	/**
	 * Ascending by time, so the oldest item comes first. For example, times 300, 100, 200 end up
	 * ordered 100, 200, 300. Equal times compare as 0, and the sort is stable, so such items keep
	 * their insertion order.
	 */
	private void sort() {
		Collections.sort(mData, new Comparator<ConversationAdapterItem>() {
			@Override
			public int compare(ConversationAdapterItem lhs, ConversationAdapterItem rhs) {
				int lt = lhs.getTime();
				int rt = rhs.getTime();
				return rt==lt ? 0 : (rt < lt ? 1 : -1);
			}
		});
	}

	public Conversation getConversation() {
		return mConversation;
	}

	public LayoutInflater getInflater() {
		return mInflater;
	}
	
	@Override
	public int getItemViewType(int position) {
		ConversationAdapterItem obj = mData.get(position);
		return obj.getItemViewType();
	}

	@Override
	public int getViewTypeCount() {
		return NUM_TYPES;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ConversationAdapterItem getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ConversationAdapterItem item = mData.get(position);
		return item.getView(convertView, parent);
	}

	/**
	 * Base for every row. Subclasses inflate and fill the view; this class only handles the unread
	 * highlight and its fade to the read colour.
	 */
	public static abstract class ConversationAdapterItem {
		public static final int MARK_AS_READ_DELAY = 5000;

		public static final int COLOR_UNREAD = Base.getColor(R.color.item_bckgnd_unread);
		public final static int COLOR_READ = Base.getColor(R.color.item_bckgnd);

		protected boolean mIsRead;
		protected ConversationAdapter mAdapter;

		int mColor = COLOR_READ;
		private boolean mCountingStarted = false;

		public ConversationAdapterItem(ConversationAdapter adapter) {
			mAdapter = adapter;
		}

		public boolean isRead() {
			return mIsRead;
		}

		public void setAsRead() {
			mIsRead = true;
			Log.d(TAG, "setAsRead: " + this);
		}

		public abstract int getItemViewType();
		public abstract int getTime();

		/**
		 * Subclasses must pass an already inflated view; a null view means the subclass skipped
		 * inflation.
		 */
		public View getView(View convertView, ViewGroup parent) {
			if(convertView==null) {
				throw new IllegalAccessError("Method should be override");
			}

			if(!isRead()) {
				markAsReadDelayed();
			}

			// background
			convertView.setBackgroundColor(mColor);

			return convertView;
		}

		protected Context getContext() {
			return mAdapter.getContext();
		}

		protected Conversation getConversation() {
			return mAdapter.getConversation();
		}

		public void markAsRead() {
		}

		/**
		 * Guarded so that repeated getView calls for the same item start only one animation.
		 */
		private void markAsReadDelayed() {
			if(!mCountingStarted) {
				mColor = COLOR_UNREAD;
				mCountingStarted = true;
				scheduleMarkAsRead();
			}
		}

		/**
		 * After 5000 ms the background fades from unread to read over 1000 ms. Each animation
		 * frame refreshes the whole list so the new colour is drawn.
		 */
		private void scheduleMarkAsRead() {
			ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), COLOR_UNREAD, COLOR_READ);
			colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					mColor = (Integer)animator.getAnimatedValue();
					mAdapter.notifyDataSetChanged();
				}
			});

			colorAnimation.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					// Fires when the fade begins, after the start delay, not when the animation is
					// started.
					markAsRead();
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					setAsRead();
					mColor = COLOR_READ;
					mAdapter.notifyDataSetChanged();
				}
			});

			colorAnimation.setStartDelay(MARK_AS_READ_DELAY);
			colorAnimation.setDuration(1000);

			colorAnimation.start();
		}
	}

	public static class ConversationItem extends ConversationAdapterItem {
		private ConversationsHeaders.ConversationHeaderMessage mMessage;
		private boolean mFadeStarted = false;

		public ConversationItem(ConversationAdapter adapter, ConversationsHeaders.ConversationHeaderMessage message) {
			super(adapter);
			setMessage(message);
		}

		/**
		 * Accepts null: ReservationItem passes null first and sets its synthetic message later.
		 * Outgoing messages always count as read.
		 */
		protected void setMessage(ConversationsHeaders.ConversationHeaderMessage message) {
			mMessage = message;
			if(mMessage!=null) {
				mIsRead = mMessage.isRead || getItemViewType()==TYPE_OUTGOING;
			}
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof ConversationItem) {
				ConversationItem oi = (ConversationItem)o;
				// Matches the same message object, or any message with the same id. Duplicate
				// detection in setConversation relies on this.
				return oi.mMessage==this.mMessage || (this.mMessage.id!=0 && oi.mMessage.id== this.mMessage.id);
			}

			return super.equals(o);
		}

		@Override
		public void setAsRead() {
			// Only incoming messages change read state. For other types this call leaves the
			// message and the item unchanged.
			if(getItemViewType()==TYPE_INCOMING) {
			// set message as read
				mMessage.isRead = true;
			// set Item as read
				super.setAsRead();
			}
		}

		@Override
		public int getTime() {
			return mMessage.timeSent;
		}

		@Override
		public int getItemViewType() {
			final boolean isMe = mMessage.from==getConversation().users.getMeIndex();
			return (isMe) ? TYPE_OUTGOING : TYPE_INCOMING;
		}

		@Override
		public View getView(View convertView, ViewGroup parent) {
			// A recycled view of the matching layout is reused, because getItemViewType separates
			// incoming from outgoing.
			if(convertView==null) {
				final int type = getItemViewType();
				switch(type) {
					case TYPE_INCOMING:
						convertView = mAdapter.getInflater().inflate(R.layout.conversation__item_incoming, parent, false);
						break;
					case TYPE_OUTGOING:
						convertView = mAdapter.getInflater().inflate(R.layout.conversation__item_outgoing, parent, false);
						break;
				}

				// A null holder tells createViewHolder to create one.
				convertView.setTag(createViewHolder(convertView, null));
			}

			fillView(convertView);

			return super.getView(convertView, parent);
		}

		protected void fillView(View v) {
			final ConversationViewHolder vh = (ConversationViewHolder)v.getTag();
			final boolean hasBody = mMessage!=null && mMessage.content!=null && mMessage.content.length()>0;

			// hide if empty
			if(hasBody) {
				vh.parent.setVisibility(View.VISIBLE);
			} else {
				vh.parent.setVisibility(View.GONE);
				return ;
			}

			final ConversationsHeaders.ConversationHeaderUser user = getConversation().users.get(mMessage.from);

			vh.photo.load(user.photoUrl);
			vh.username.setText(getConversation().users.getMeIndex()==mMessage.from ?
							getContext().getResources().getString(R.string.conversations_i)
							: user.shortName
			);

			// timeSent is in seconds; the 1000L multiplier keeps the millisecond value from
			// overflowing int.
			String timeStr = (String)DateUtils.getRelativeDateTimeString(mMessage.timeSent * 1000L, true);
			vh.time.setText("{fa_clock_o} " + timeStr);

			// show sending-progress-bar if msg has id=0
			vh.progressBarSending.setVisibility((mMessage.id == 0) ? View.VISIBLE : View.GONE);

			// set body
			vh.body.setText(mMessage.content);
			vh.body.measure(0, 0);

			// set animation
			if(mMessage.id==0 && !mFadeStarted) {
				mFadeStarted = true;
				ViewHelper.setAlpha(v, 0f);
				ViewPropertyAnimator.animate(v).setDuration(2000).alpha(1f);
			}
		}

		/**
		 * Takes an existing holder so a subclass holder also gets the shared fields filled.
		 */
		private ConversationViewHolder createViewHolder(View v, ConversationViewHolder vh) {
			if(vh==null) {
				vh = new ConversationViewHolder();
			}

			vh.parent = (RelativeLayout)v.findViewById(R.id.conv_item_parent);
			vh.photo = (UrlImageView)v.findViewById(R.id.conv_item_user_photo);
			vh.username = (TextView)v.findViewById(R.id.conv_item_user_name);
			vh.time = (IconTextView)v.findViewById(R.id.conv_item_msg_time);
			vh.progressBarSending = (ProgressBar)v.findViewById(R.id.conv_item_progress_sending);
			vh.body = (TextView)v.findViewById(R.id.conv_item_msg_body);

			return vh;
		}

		protected class ConversationViewHolder {
			RelativeLayout parent;
			UrlImageView photo;
			TextView username;
			IconTextView time;
			ProgressBar progressBarSending;
			TextView body;
		}

		@Override
		public void markAsRead() {
			ConversationsManager.OnMarkAsReadResponse l = new ConversationsManager.OnMarkAsReadResponse() {
				@Override
				public void onResponse(boolean success) {
					if(success) {
						ConversationItem.super.markAsRead();
					}
				}
			};

			final Conversation conv = getConversation();

			// do not try to mark-as-read a conversation without a positive id
			if(conv.id>0) {
				ConversationsManager.getInstance().markAsRead(conv.id, l);
			}
		}

		@Override
		public String toString() {
			return "[" + getClass().getSimpleName() + ": from=" + mMessage.from + ", content=" + mMessage.content + "]";
		}
	}

	public static class ReservationItem extends ConversationItem implements View.OnClickListener, TimerTextView.OnTimeExceedsListener {
		Reservation mReservation;

		public ReservationItem(ConversationAdapter adapter, Reservation reservation) {
			// Passing null skips read-state setup in setMessage; it runs again below with the
			// built message.
			super(adapter, null);
			mReservation = reservation;
			mIsRead = reservation.status!= Reservation.ReservationStatus.WAITING;

			ConversationsHeaders.ConversationHeaderMessage msg = new ConversationsHeaders.ConversationHeaderMessage();
			msg.content = reservation.description;
			msg.from = getConversation().users.getHimIndex();
			// An id of -1 is neither 0 nor a real message id, so the row shows no sending bar and
			// no fade-in.
			msg.id = -1;
			msg.isRead = mIsRead;
			// Converted to seconds to match timeSent on ordinary messages.
			msg.timeSent = (int) (reservation.dtCreate.getTime() / 1000);
			msg.timeSentString = (String) DateUtils.getRelativeDateTimeString(reservation.dtCreate.getTime(), true);
			setMessage(msg);
		}

		public Reservation getReservation() {
			return mReservation;
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof ReservationItem) {
				ReservationItem oi = (ReservationItem)o;
				return oi.mReservation==this.mReservation || oi.mReservation.idReservation== this.mReservation.idReservation;
			}

			return super.equals(o);
		}

		@Override
		public int getTime() {
			// Sort key in seconds taken from sqlDtCreate, not from the dtCreate value used for the
			// message time.
			return (int)(mReservation.sqlDtCreate.getTime()/1000);
		}

		@Override
		public int getItemViewType() {
			final boolean isMe = mReservation.passenger.idUser==getConversation().users.get(getConversation().users.getMeIndex()).id;
			return (isMe) ? TYPE_RESERVATION_OUTGOING : TYPE_RESERVATION_INCOMING;
		}

		@Override
		public View getView(View convertView, ViewGroup parent) {
			if(convertView==null) {
				convertView = mAdapter.getInflater().inflate(R.layout.conversation__item_reservation, parent, false);
				convertView.setTag(createViewHolder(convertView, null));
			}

			fillView(convertView);

			return super.getView(convertView, parent);
		}

		@Override
		protected void fillView(View v) {
			// Fills the shared fields first and may hide the row when the description is empty.
			super.fillView(v);
			final ReservationViewHolder vh = (ReservationViewHolder)v.getTag();
			final boolean isWaiting = mReservation.status == Reservation.ReservationStatus.WAITING;
			final boolean isDriver = getConversation().contextRoute.isDriver();

			// text
			vh.resTitle.setText(mReservation.getTitle());
			// Re-enables controls that a click may have disabled on this recycled view.
			eu.quatavan.util.ViewHelper.enableHierarchy(vh.resParent);

			// icon
			IconDrawable icon = null;
			switch(mReservation.status) {
				case WAITING:
					icon = new IconDrawable(getContext(), Iconify.IconValue.oto_road);
					icon.colorRes(R.color.text_regular).sizeDp(50);

					if(isDriver) {
						// The deadline is creation time plus ttl. For example, created at 1000 s
						// with secondsFromCreate 60 and secondsLeft 240, the deadline is 1300. At
						// 1100 the result is 200 s, and the timer gets 200000 ms. A result below
						// zero is clamped to 0, and the timer is not started.
						final int ttl = mReservation.secondsFromCreate + mReservation.secondsLeft;
						final int secLeft = Math.max(((int)(mReservation.dtCreate.getTime()/1000) + ttl) - DateUtils.currentTime(), 0);

						// timer
						if(secLeft > 0) {
							vh.resTimer.setTimeLeftMills(secLeft * 1000L);
							vh.resTimer.setFormat(TimerTextView.Format.SHORT);
							vh.resTimer.start();
							vh.resTimer.setOnTimeExceedsListener(this);
						}

						// accept/decline
						ButtonHelper.configureButton(vh.resBtnAccept, ButtonHelper.Type.GREEN);
						ButtonHelper.configureButton(vh.resBtnDecline, ButtonHelper.Type.RED);
						vh.resBtnAccept.setOnClickListener(this);
						vh.resBtnDecline.setOnClickListener(this);
					}
					break;

				case ACCEPTED:
					icon = new IconDrawable(getContext(), Iconify.IconValue.oto_face_happy);
					icon.colorRes(R.color.text_green).sizeDp(50);
					break;

				case DRIVER_CANCELLED:
				case PASSENGER_CANCELLED:
				case CANCELLED:
				case EXPIRED:
					icon = new IconDrawable(getContext(), Iconify.IconValue.oto_face_neutral);
					icon.colorRes(R.color.text_regular).sizeDp(50);
					break;

				case DECLINED:
					icon = new IconDrawable(getContext(), Iconify.IconValue.oto_face_sad);
					icon.colorRes(R.color.text_red).sizeDp(50);
					break;

			}
			eu.quatavan.util.ViewHelper.setBackground(vh.resIcon, icon);

			// btns and timer only for 'to-accept' requests
			vh.resTimer.setVisibility(isWaiting && isDriver? View.VISIBLE:View.GONE);
			vh.resBtnAccept.setVisibility(isWaiting && isDriver ? View.VISIBLE : View.GONE);
			vh.resBtnDecline.setVisibility(isWaiting && isDriver ? View.VISIBLE : View.GONE);
		}

		private ReservationViewHolder createViewHolder(View v, ReservationViewHolder vh) {
			if(vh==null) {
				vh = new ReservationViewHolder();
			}

			super.createViewHolder(v, vh);
			vh.resParent = (RelativeLayout)v.findViewById(R.id.conv_res_parent);
			vh.resIcon = v.findViewById(R.id.conv_res_icon);
			vh.resTimer = (TimerTextView)v.findViewById(R.id.conv_res_timer);
			vh.resTitle = (TextView)v.findViewById(R.id.conv_res_title);
			vh.resBtnAccept = (Button)v.findViewById(R.id.conv_res_button_accept);
			vh.resBtnDecline = (Button)v.findViewById(R.id.conv_res_button_decline);

			return vh;
		}

		protected class ReservationViewHolder extends ConversationViewHolder {
			RelativeLayout resParent;
			View resIcon;
			TimerTextView resTimer;
			TextView resTitle;
			Button resBtnAccept;
			Button resBtnDecline;
		}

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.conv_res_button_accept:
					// Disables the row at once so a second tap cannot send another request. If the
					// request fails, the row stays disabled until it is filled again.
					eu.quatavan.util.ViewHelper.disableHierarchy((ViewGroup) eu.quatavan.util.ViewHelper.closest(R.id.conv_res_parent, v));
					ReservationsManager.getInstance().accept(mReservation.idReservation, new ReservationsManager.OnReservationStatusListener() {
						@Override
						public void onReservationStatus(boolean succes) {
							if(succes) {
								IocApplication.showToast(R.string.reservation_accepted);
								mAdapter.notifyDataSetChanged();
							}
						}
					});
					break;

				case R.id.conv_res_button_decline:
					eu.quatavan.util.ViewHelper.disableHierarchy((ViewGroup) eu.quatavan.util.ViewHelper.closest(R.id.conv_res_parent, v));
					ReservationsManager.getInstance().decline(mReservation.idReservation, new ReservationsManager.OnReservationStatusListener() {
						@Override
						public void onReservationStatus(boolean succes) {
							if(succes) {
								IocApplication.showToast(R.string.reservation_declined);
								mAdapter.notifyDataSetChanged();
							}
						}
					});
					break;
			}
		}

		@Override
		public void onTimeExceeds(TimerTextView timer) {
			// when time expires, just decline reservation
			View btn = eu.quatavan.util.ViewHelper.closest(R.id.conv_res_parent, timer).findViewById(R.id.conv_res_button_decline);
			onClick(btn);
			// Cleared so the decline is sent only once per timer.
			timer.setOnTimeExceedsListener(null);
		}

		@Override
		public String toString() {
			return "[" + getClass().getSimpleName() + ": from=" + mReservation.idReservation + ", status=" + mReservation.status + "]";
		}
	}
}
