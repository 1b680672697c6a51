package eu.quatavan.model.conversation;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.lib.recycler.TimeBaseRecyclerAdapter;
import eu.quatavan.rest.model.common.User;
import eu.quatavan.rest.model.conversation.Conversation;
import eu.quatavan.rest.model.conversation.ConversationHeader;
import eu.quatavan.rest.model.reservation.Reservation;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.rest.model.reservation.ReservationHistory;
import eu.quatavan.util.DateUtils;
import eu.quatavan.widget.UrlImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows chat messages and reservation status entries in one list, ordered by time in whole
 * seconds. Each item binds its own holder and refreshes its relative time text on every timer
 * tick.
 */
class ConversationRecyclerAdapter extends TimeBaseRecyclerAdapter<ConversationRecyclerAdapter.ViewHolder> {


    private static final String TAG = ConversationRecyclerAdapter.class.getSimpleName();

    /**
     * Initial value of delay before item signalling for 'considered as read' status is started to be animated
     */
    public static final int MARK_AS_READ_DELAY = 5000;

    /**
     * Color for item which was not marked as read yet
     */
    public static final int COLOR_UNREAD = Base.getColor(R.color.conversation_item_bckgnd_unread);
    /**
     * Color for item which was marked as read
     */
    public static final int COLOR_READ = Base.getColor(R.color.conversation_item_bckgnd);

    /**
     * Items return these values and onCreateViewHolder switches on them. Both info types share one
     * layout, and prev() treats only 0 and 1 as message items.
     */
    private static final int TYPE_INCOMING = 0;
    private static final int TYPE_OUTGOING = 1;
    private static final int TYPE_INFO_INCOMING = 2;
    private static final int TYPE_INFO_OUTGOING = 3;

    Conversation mConversation;

    LayoutInflater mInflater;
    Context mContext;
    private List<ConversationAdapterItem> mData = new ArrayList<>();

    public ConversationRecyclerAdapter(Context context) {
        super();
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Items equal to one already held (same message object or same id) are skipped. Calling this
     * again with a refreshed conversation therefore appends only new messages, and existing items
     * keep their read state and running animation.
     */
    public void setConversation(Conversation conversation) {

        mConversation = conversation;

        for (ConversationHeader.Message messageInner : conversation.messages) {

            // Each item captures the conversation argument, so me(), him() and get() keep
            // resolving against it even if mConversation is replaced later.
            ConversationAdapterItem convMsg = new ConversationItem(messageInner) {

                @Override protected User me() {
                    return conversation.users.me();
                }

                @Override protected User him() {
                    return conversation.users.him();
                }

                @Override protected User get(int idUser) {
                    return conversation.users.get(idUser);
                }

                @Override protected Conversation conv() {
                    return conversation;
                }

                // Returns the item just before this one only when it is a message. The first
                // position or a preceding info entry gives null, which makes the photo and name
                // show again. This relies on the list being sorted before binding.
                @Override protected ConversationItem prev() {

                    int idx = indexOf(this);
                    if (idx > 0) {
                        int type = mData.get(idx - 1).getItemViewType();
                        if ((type == TYPE_INCOMING) || (type == TYPE_OUTGOING)) {
                            return (ConversationRecyclerAdapter.ConversationItem) mData.get(idx - 1);
                        }
                    }
                    return null;
                }

            };

            if (!mData.contains(convMsg)) {
                mData.add(convMsg);
            }
        }

        // Sorting before notifying keeps adapter positions in time order.
        sort();
        notifyDataSetChanged();
    }


    /**
     * Entries are deduplicated by history object or id. Each new item starts unread only while the
     * reservation is WAITING.
     */
    public void addReservationHistory(List<ReservationHistory> infoMessages, ReservationDetails reservation) {

        for (ReservationHistory info : infoMessages) {

            InfoStatusItem item = new InfoStatusItem(info, reservation);

            if (!mData.contains(item)) {
                mData.add(item);
            }

            sort();
            notifyDataSetChanged();
        }
    }

    /**
     * Ascending by time in seconds. Comparing instead of subtracting avoids int overflow.
     * Collections.sort is stable, so items within the same second keep their insertion order.
     */
    private void sort() {
        Collections.sort(mData, (lhs, rhs) -> {
            int tsLeft = lhs.getTime();
            int tsRight = rhs.getTime();
            if (tsRight == tsLeft) {
                return 0;
            } else if (tsRight < tsLeft) {
                return 1;
            } else {
                return -1;
            }
        });
    }

    @SuppressWarnings("unused")
    public ConversationAdapterItem getItem(int position) {
        return mData.get(position);
    }


    @SuppressWarnings("SameParameterValue")
    public int indexOf(ConversationAdapterItem itemToFind) {
        return mData.indexOf(itemToFind);
    }

    @Override public int getItemCount() {
        return mData.size();
    }

    /**
     * The type is computed from item data on every call, so it depends on the current user at call
     * time.
     */
    @Override public int getItemViewType(int position) {
        return mData.get(position).getItemViewType();
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view;

        switch (viewType) {
            case TYPE_INCOMING:
                view = mInflater.inflate(R.layout.conversation__item_incoming, viewGroup, false);
                return new ConversationViewHolder(view);
            case TYPE_OUTGOING:
                view = mInflater.inflate(R.layout.conversation__item_outgoing, viewGroup, false);
                return new ConversationViewHolder(view);
            case TYPE_INFO_INCOMING:
            case TYPE_INFO_OUTGOING:
                view = mInflater.inflate(R.layout.conversation__item_info, viewGroup, false);
                return new InfoViewHolder(view);
            default:
                throw new IllegalArgumentException("Unknown view type");
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        mData.get(position).onBindViewHolder(viewHolder);
    }

    @Override
    protected void onTimerTick(ViewHolder viewHolder, int position) {
        mData.get(position).onTimerTick(viewHolder);
    }



    abstract class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Holds read state and background color. The color lives in the item rather than the holder
     * because holders are recycled while the fade is running.
     */
    public abstract class ConversationAdapterItem {
        boolean mIsRead;
        int mColor = COLOR_READ;
        boolean mCountingStarted = false;

        public boolean isRead() {
            return mIsRead;
        }

        public void setAsRead() {
            mIsRead = true;
            Log.d(TAG, "setAsRead: " + this);
        }

        /**
         * Binding an unread item starts the countdown. The color is applied on every bind, so a
         * rebound holder shows the current animated value.
         */
        public void onBindViewHolder(ViewHolder viewHolder) {

            if (!isRead()) {
                markAsReadDelayed();
            }

            viewHolder.itemView.setBackgroundColor(mColor);
        }

        private void markAsReadDelayed() {
            // The flag lets each item start only one animator, even though binds repeat, including
            // the binds caused by the animator's own notifyDataSetChanged.
            if (!mCountingStarted) {
                mColor = COLOR_UNREAD;
                mCountingStarted = true;
                scheduleMarkAsRead();
            }
        }

        private void scheduleMarkAsRead() {

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), COLOR_UNREAD, COLOR_READ);

            // The item has no reference to its holder, so every frame stores the color and redraws
            // the whole list.
            colorAnimation.addUpdateListener(animation -> {
                mColor = (int) animation.getAnimatedValue();
                notifyDataSetChanged();
            });

            //noinspection Anonymous2MethodRef
            colorAnimation.addListener(new AnimatorListenerAdapter() {
                // This fires after the start delay, so markAsRead runs only once the item has been
                // shown unread for 5 s.
                @Override public void onAnimationStart(Animator animation) {
                    ConversationAdapterItem.this.markAsRead();
                }

                // Sets the local read flag and pins the final color, in case the last frame did
                // not land exactly on it.
                @Override public void onAnimationEnd(Animator animation) {
                    ConversationAdapterItem.this.setAsRead();
                    mColor = COLOR_READ;
                    notifyDataSetChanged();
                }
            });

            colorAnimation.setStartDelay(MARK_AS_READ_DELAY);
            colorAnimation.setDuration(1000);
            colorAnimation.start();
        }

        public void markAsRead() {
            // dummy method
        }

        abstract void onTimerTick(ViewHolder holder);

        abstract int getItemViewType();

        abstract int getTime();
    }

    public abstract class ConversationItem extends ConversationAdapterItem {
        ConversationHeader.Message mMessage;
        boolean mFadeInStarted = false;

        public ConversationItem(ConversationHeader.Message message) {
            super();
            setMessage(message);
        }

        protected void setMessage(ConversationHeader.Message message) {
            mMessage = message;
            if (mMessage != null) {
                // Outgoing messages count as read from the start and never get the unread
                // highlight. With a null message, mIsRead stays false.
                mIsRead = (mMessage.isRead || (getItemViewType() == TYPE_OUTGOING));
            }
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ConversationItem) {
                // Items are equal when they hold the same message object or the same non-zero id.
                // Messages that still have id 0 are equal only when they are the same object.
                return (((ConversationItem) o).mMessage == this.mMessage || (this.mMessage.id != 0 && ((ConversationItem) o).mMessage.id == this.mMessage.id));
            } else {
                return super.equals(o);
            }
        }

        @Override
        public void setAsRead() {
            // Only incoming messages change the message's isRead flag and the item's state.
            // Outgoing ones were read from construction.
            if (getItemViewType() == TYPE_INCOMING) {
                mMessage.isRead = true;
                super.setAsRead();
            }
        }

        protected abstract User me();

        protected abstract User him();

        protected abstract User get(int idUser);

        protected abstract Conversation conv();

        protected abstract ConversationItem prev();

        /**
         * The sort key is epoch seconds, truncated. For example, 1500 ms and 1999 ms both give 1
         * and compare as equal.
         */
        @Override public int getTime() {return (int) (mMessage.timeSent.getTime() / 1000L);}

        @Override
        public void onTimerTick(ViewHolder holder) {
            ConversationViewHolder vh = (ConversationViewHolder) holder;
            String reservationSince = (String) DateUtils.getRelativeDateTimeString(mMessage.timeSent.getTime(), true);
            vh.time.setText("{fa-clock-o} " + reservationSince);
        }

        @Override public int getItemViewType() {
            // A message is outgoing exactly when its sender id equals the current user's id.
            return (mMessage.from == me().idUser) ? TYPE_OUTGOING : TYPE_INCOMING;
        }

        @Override public void onBindViewHolder(ViewHolder viewHolder) {

            super.onBindViewHolder(viewHolder);

            ConversationViewHolder vh = (ConversationViewHolder) viewHolder;
            User user = get(mMessage.from);
            // Photo and name appear only on the first of consecutive messages from the same
            // sender.
            boolean showPicture = (prev() == null) || (prev().mMessage.from != mMessage.from);

            if (showPicture) {
                vh.photo.load(user.pictureUrl);
                vh.username.setText(
                    (me().idUser == mMessage.from) ? mContext.getResources().getString(R.string.conversations_i) : user.display);
            }

            vh.photo.setVisibility(showPicture ? View.VISIBLE : View.GONE);
            vh.username.setVisibility(showPicture ? View.VISIBLE : View.GONE);
            // The arrow uses INVISIBLE rather than GONE, so it keeps its layout space.
            vh.quoteArrow.setVisibility(showPicture ? View.VISIBLE : View.INVISIBLE);

            String reservationSince = (String) DateUtils.getRelativeDateTimeString(mMessage.timeSent.getTime(), true);
            vh.time.setText("{fa-clock-o} " + reservationSince);


            // A message with id 0 shows the sending progress bar and fades in once while its id
            // stays 0.
            vh.progressBarSending.setVisibility((mMessage.id == 0) ? View.VISIBLE : View.GONE);


            vh.body.setText(mMessage.content);
            vh.body.measure(0, 0);

            if (mMessage.id == 0 && !mFadeInStarted) {
                mFadeInStarted = true;

                // The row starts transparent and fades to opaque over 1000 ms. Transient state
                // stops RecyclerView from recycling the view mid-fade. setHasTransientState exists
                // only from API 16.
                ViewHelper.setAlpha(viewHolder.itemView, 0.f);
                ViewPropertyAnimator.animate(viewHolder.itemView)
                    .setDuration(1000)
                    .alpha(1f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationStart(Animator animation) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                viewHolder.itemView.setHasTransientState(true);
                            }
                        }

                        @Override public void onAnimationEnd(Animator animation) {
                            viewHolder.itemView.setAlpha(1f);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                viewHolder.itemView.setHasTransientState(false);
                            }
                        }
                    });
            }

        }

        @Override
        public void markAsRead() {
            // The conversation is reported to ConversationManager only when its id is positive.
            if (conv().id > 0) {
                ConversationManager.getInstance().markAsRead(conv().id, success -> {if (success) {
                    super.markAsRead();
                }});
            }
        }

        @Override
        public String toString() {
            return "[" + this.getClass().getSimpleName() + ": from=" + mMessage.from + ", content=" + mMessage.content + "]";
        }

    }


    /**
     * A reservation status change shown inline. It starts unread only while the reservation is
     * WAITING.
     */
    public class InfoStatusItem extends ConversationAdapterItem {
        ReservationHistory mHistory;
        ReservationDetails mReservation;

        public InfoStatusItem(ReservationHistory history, ReservationDetails reservation) {
            super();
            mHistory = history;
            mReservation = reservation;
            mIsRead = (mReservation.status != Reservation.Status.WAITING);
        }

        public ReservationDetails getReservation() {
            return mReservation;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof InfoStatusItem) {
                // Items are equal when they hold the same history object or the same history id.
                return (((InfoStatusItem) o).mHistory == this.mHistory || ((InfoStatusItem) o).mHistory.id == this.mHistory.id );
            } else {
                return super.equals(o);
            }
        }


        @Override public int getTime() {return (int) (mHistory.dtChange.getTime() / 1000L);}

        @Override
        void onTimerTick(ViewHolder holder) {
            InfoViewHolder vh = (InfoViewHolder) holder;
            String infoSince = (String) DateUtils.getRelativeDateTimeString(mHistory.dtChange.getTime(), true);
            vh.infoTimer.setText("{fa-clock-o} " + infoSince);
        }

        @Override
        public int getItemViewType() {
            // This reads mConversation, so setConversation must run before these items are typed
            // or bound. The entry is outgoing when the current user is the reservation's
            // passenger.
            boolean isMine = (mReservation.passenger.idUser == mConversation.users.me().idUser);
            return isMine ? TYPE_INFO_OUTGOING : TYPE_INFO_INCOMING;
        }


        @Override
        public void onBindViewHolder(ViewHolder viewHolder) {

            super.onBindViewHolder(viewHolder);

            InfoViewHolder vh = (InfoViewHolder) viewHolder;

            CharSequence message = mHistory.getMessage(mReservation, mContext.getResources());
            // A null message is shown as empty text.
            vh.infoBody.setText(message == null ? "" : message);

            String reservationSince = (String) DateUtils.getRelativeDateTimeString(mHistory.dtChange.getTime(), true);
            vh.infoTimer.setText("{fa-clock-o} " + reservationSince);
        }

        @Override
        public String toString() {
            return "[" + this.getClass().getSimpleName() + ": from=" + mReservation.idReservation + ", status=" + mReservation.status + "]";
        }
    }

    class ConversationViewHolder extends ViewHolder {

        @BindView(R.id.conv_item_user_photo) UrlImageView photo;
        @BindView(R.id.conv_item_user_name)  TextView     username;
        @BindView(R.id.conv_item_msg_time)   IconTextView time;
        @BindView(R.id.conv_item_progress_sending)   ProgressBar progressBarSending;
        @BindView(R.id.conv_item_msg_body)   TextView body;
        @BindView(R.id.conv_item_quote_arrow) View quoteArrow;


        public ConversationViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

        }
    }

    class InfoViewHolder extends ViewHolder {
        @BindView(R.id.conv_info_msg_body)  IconTextView infoBody;
        @BindView(R.id.conv_info_msg_time)  IconTextView infoTimer;

        public InfoViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

}
