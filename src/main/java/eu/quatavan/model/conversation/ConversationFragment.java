/*
 * Shows one message thread between the logged-in user and one other user, and lets the user send
 * replies to it. The thread is loaded by conversation id, user id, reservation id or route
 * context, taken from the fragment arguments. Each load answer goes through
 * mOnConversationResponse into loadConversation, which fills the adapter, enables the text field
 * and puts any reservation matching the same route and pair of users into mReservation.
 * configureContext then picks one stored reservation for the context panel, and shows accept and
 * decline buttons when the current user may accept a waiting one. Listeners are registered with
 * the conversation and reservation managers in onResume and removed in onPause, so pushed updates
 * refresh the list and panel only while the fragment is resumed.
 */
package eu.quatavan.model.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.FrameLayout;
import com.joanzapata.iconify.widget.IconButton;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.LoginActivity;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import eu.quatavan.R;
import eu.quatavan.ReservationDetailsActivity;
import eu.quatavan.RouteDetailsActivity;
import eu.quatavan.UserDetailsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.lib.Common;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.lib.reservation.ReservationSparseArray;
import eu.quatavan.model.reservation.ReservationManager;
import eu.quatavan.model.ride.RideDetailsReservationFragment;
import eu.quatavan.model.route.RouteDetailsFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.model.user.UserDetailsFragment;
import eu.quatavan.rest.model.common.Status;
import eu.quatavan.rest.model.conversation.Conversation;
import eu.quatavan.rest.model.reservation.Reservation;
import eu.quatavan.rest.model.reservation.ReservationDetails;
import eu.quatavan.util.OtoConnection;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

public class ConversationFragment extends BaseToolbarFragment implements View.OnClickListener {

    /**
     * Argument key for a parcelable ConversationManager.ConversationContext; load checks it only
     * after the three integer id keys.
     */
    public static final String KEY_CONVERSATION_CONTEXT = "eu.quatavan.ConversationFragment.KEY_CONVERSATION_CONTEXT";

    private static final String TAG = ContactListFragment.class.getCanonicalName();
    /**
     * When true together with a conversation id, the manager's copy of that conversation is
     * cleared before it is fetched again.
     */
    public static final String KEY_FORCE_REFRESH = TAG + ".KEY_FORCE_REFRESH";
    public static final String KEY_CONVERSATION_ID = TAG + ".KEY_CONVERSATION_ID";
    public static final String KEY_USER_ID = TAG + ".KEY_USER_ID";
    public static final String KEY_RESERVATION_ID = TAG + ".KEY_RESERVATION_ID";
    /**
     * Created in onActivityCreated, so it is null before then; the callbacks that use it are
     * registered only in onResume.
     */
    private ConversationRecyclerAdapter mAdapter;
    @BindView(android.R.id.list)
    RecyclerView mList;
    @BindView(R.id.footer)
    LinearLayout mResButtons;
    @BindView(R.id.btn_accept)
    OtoButton mResBtnAccept;
    @BindView(R.id.btn_cancel)
    OtoButton mResBtnDecline;
    @BindView(R.id.status)
    IconTextView mResStatus;
    @BindView(R.id.conversation_edit_message)
    EditText mEdit;
    @BindView(R.id.conversation_btn_send)
    IconButton mBtnSend;
    @BindView(R.id.loader)
    FrameLayout mLoader;
    @BindView(R.id.conv_ctx_res_set)
    RelativeLayout mContextResPanel;
    @BindView(R.id.conv_ctx_res_set_photo)
    UrlImageView mContextResPhoto;
    @BindView(R.id.conv_ctx_res_set_text)
    TextView mContextResText;
    @BindView(R.id.conv_ctx_res_btn)
    OtoButton mContextResBtn;
    /**
     * Assigned only in loadConversation, so it stays null until the first load answer arrives.
     */
    private Conversation mConversation;
    private ConversationManager mManager = ConversationManager.getInstance();
    private ReservationManager mResManager = ReservationManager.getInstance();
    /**
     * Becomes true in loadConversation and is never reset; the send button needs both this flag
     * and non-blank text.
     */
    private boolean mLoaded = false;
    /**
     * Keyed by reservation id; addReservation stores only reservations that pass isMatch.
     */
    private ReservationSparseArray<ReservationDetails> mReservation = new ReservationSparseArray<>();
    /**
     * Read once, when the fragment is constructed.
     */
    private OtoPreferences.User mUser = OtoSession.getInstance().getUser();

    /**
     * Shared answer handler for all four load paths in load.
     */
    ConversationManager.OnConversationResponse mOnConversationResponse = new ConversationManager.OnConversationResponse() {

        @Override
        public void onResponse(Conversation conversation) {
            setProgressBarVisibility(View.GONE);

            // The progress bar is hidden first, then the handler stops if the fragment is
            // detached, because loadConversation uses the activity.
            if (!isAdded()) return;

            loadConversation(conversation);

            // Makes onPrepareOptionsMenu run again, so the show-details item can appear now that a
            // conversation with a context may exist.
            getActivity().invalidateOptionsMenu();

            if (conversation != null)
                if (conversation.hasContext()) {
                }
        }
    };

    /**
     * Returns true only when the updated id is the one on screen; it then rebinds the adapter and
     * scrolls smoothly to the bottom. Example: an update for id 42 while showing 42 returns true,
     * and an update for 17 returns false.
     */
    ConversationManager.OnConversationUpdateListener mCallback = new ConversationManager.OnConversationUpdateListener() {

        @Override
        public boolean onConversationUpdate(int idConversation) {
            boolean result = false;

            // Before anything is loaded the comparison is against 0, so only an update with id 0
            // would match.
            if (idConversation == (mConversation != null ? mConversation.id : 0)) {
                mAdapter.setConversation(mConversation);
                scrollTo(ScrollTo.BOTTOM, true);
                result = true;
            }

            return result;
        }
    };

    /**
     * Targets for scrollTo; TOP gives index 0, and BOTTOM falls to the default branch, which gives
     * the last index.
     */
    public enum ScrollTo {
        TOP,
        BOTTOM,
        FIRST_UNREAD,
        FIRST_UNREAD_OR_BOTTOM
    }
    
    ReservationManager.OnMqttReservationListener mResCallback = new ReservationManager.OnMqttReservationListener() {

        @Override
        public boolean onMqttReservationStatusChange(int idReservation, Reservation.Status status) {
            // Only reservations already stored in mReservation are handled; one is passed through
            // addReservation again and, if it still matches, the panel is rebuilt.
            ReservationDetails reservation = mReservation.get(idReservation);

            if (reservation != null) {
                if (addReservation(reservation)) {
                    configureContext();
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onMqttReservation(ReservationDetails reservation) {
            // A pushed reservation is kept only if it matches this conversation's route and users,
            // and then both the panel and the message list are refreshed.
            if (addReservation(reservation)) {
                configureContext();
                mAdapter.notifyDataSetChanged();
                return true;
            }
            return false;
        }
    };

    /**
     * Override : Fragment
     *
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View root = inflater.inflate(R.layout.conversation2__fragment, container, false);
        // Binds the annotated view fields; onViewCreated relies on them being set.
        ButterKnife.bind(this, root);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContextResBtn.setOnClickListener(this);
        // The context panel, status line and accept/decline footer stay hidden until
        // configureContext decides what to show.
        mContextResPanel.setVisibility(View.GONE);

        mResBtnAccept.setOnClickListener(this);
        mResBtnDecline.setOnClickListener(this);
        mResStatus.setVisibility(View.GONE);
        mResButtons.setVisibility(View.GONE);

        // Sending is disabled and muted until a conversation has loaded and text has been typed.
        mBtnSend.setEnabled(false);
        mBtnSend.setOnClickListener(this);
        mBtnSend.setTextColor(getResources().getColor(R.color.text_muted));

        mEdit.setEnabled(false);
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only input such as "  " trims to length 0 and keeps the button
                // disabled; "hi" enables it only once mLoaded is true.
                boolean enabled = s.toString().trim().length() > 0 && mLoaded;
                mBtnSend.setEnabled(enabled);
                mBtnSend.setTextColor(getResources().getColor(enabled ? R.color.text_regular : R.color.text_muted));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The keyboard's send action uses the same enabled state as the button, so it cannot send
        // blank text or before loading.
        mEdit.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND && mBtnSend.isEnabled()) {
                sendMessage();
                return true;
            }
            return false;
        });

        // If the view is recreated after a load, mLoaded is already true and the loader stays
        // hidden.
        mLoader.setVisibility(mLoaded ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new ConversationRecyclerAdapter(getContext());
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list size changes as messages are added.
        mList.setHasFixedSize(false);
        mList.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume. When not logged in, the current intent goes to LoginActivity as
        // a redirect extra and this activity finishes.
        if (OtoSession.getInstance().isLogged()) {
            load();
        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("eu.quatavan.LoginFragment.REDIRECT_INTENT", getActivity().getIntent());
            startActivity(intent);
            getActivity().finish();
        }

        // Registered in both branches; onPause removes both listeners, so updates reach the
        // fragment only while it is resumed.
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
        switch (v.getId()) {
            case R.id.btn_accept:

                // Accept acts on the waiting reservation in mReservation; the footer holding this
                // button is shown only by configureContext for a waiting reservation.
                ReservationDetails details = mReservation.getOneByStatus(Reservation.Status.WAITING);

                // Both buttons are disabled while the request runs; only an error enables them
                // again, and after success they stay disabled.
                mResBtnAccept.setEnabled(false);
                mResBtnDecline.setEnabled(false);

                mResManager.accept(details.idReservation, (aVoid, restError) -> {
                    if (restError == null) {
                        SnackbarFactory
                                .with(mList)
                                .makeSuccess(R.string.reservation_accepted, 0).show();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        SnackbarFactory
                                .with(mList)
                                .makeError(restError.getMessage(), 0).show();
                        mResBtnAccept.setEnabled(true);
                        mResBtnDecline.setEnabled(true);
                    }
                });

                break;
            case R.id.btn_cancel:

                // Decline follows the same steps as accept, with the decline call and message.
                details = mReservation.getOneByStatus(Reservation.Status.WAITING);

                mResBtnAccept.setEnabled(false);
                mResBtnDecline.setEnabled(false);

                mResManager.decline(details.idReservation, (aVoid, restError) -> {
                    if (restError == null) {
                        SnackbarFactory
                                .with(mList)
                                .makeSuccess(R.string.reservation_declined, 0).show();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        SnackbarFactory
                                .with(mList)
                                .makeError(restError.getMessage(), 0).show();
                        mResBtnAccept.setEnabled(true);
                        mResBtnDecline.setEnabled(true);
                    }
                });

                break;

            case R.id.conv_ctx_res_btn:
                // The tag is set by configureContext(ReservationDetails); it is null while no
                // reservation has been shown.
                details = (ReservationDetails) v.getTag();

                if (details != null) {
                    Intent intent = new Intent(getActivity(), ReservationDetailsActivity.class);
                    intent.putExtra(RideDetailsReservationFragment.KEY_RESERVATION_ID, details.idReservation);
                    Base.startActivityIfLogged(getActivity(), intent);
                }
                break;

            case R.id.conversation_btn_send:
                sendMessage();
                break;
        }
    }

    /**
     * Private methods
     *
     */
    private void load() {
        ConversationManager.ConversationContext context;

        // Sources are tried in a fixed order: conversation id, user id, reservation id, route
        // context. getInt returns 0 for an absent key, so the first positive id wins. Example:
        // arguments with user id 7 and reservation id 9 load by user.
        Bundle bundle = getArguments();

        if (bundle != null) {
            boolean force = bundle.getBoolean(KEY_FORCE_REFRESH, false);

            if (bundle.getInt(KEY_CONVERSATION_ID) > 0) {
                int idConversation = bundle.getInt(KEY_CONVERSATION_ID);
                if (force) mManager.clear(idConversation);

                setProgressBarVisibility(View.VISIBLE);
                mManager.getConversationById(idConversation, mOnConversationResponse);
            } else if (bundle.getInt(KEY_USER_ID) > 0) {
                int idUser = bundle.getInt(KEY_USER_ID);

                // A conversation with oneself is refused with a toast, and the activity is
                // finished.
                if (idUser != mUser.idUser) {
                    setProgressBarVisibility(View.VISIBLE);
                    mManager.getConversationByUser(idUser, mOnConversationResponse);
                } else {
                    Toast.makeText(getActivity(), R.string.conversation_cannot_start_conversation_with_yourself, Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                }
            } else if (bundle.getInt(KEY_RESERVATION_ID) > 0) {
                int idReservation = bundle.getInt(KEY_RESERVATION_ID);

                setProgressBarVisibility(View.VISIBLE);
                mManager.getConversationByReservation(idReservation, mOnConversationResponse);
            } else if (bundle.containsKey(KEY_CONVERSATION_CONTEXT)) {
                context = bundle.getParcelable(KEY_CONVERSATION_CONTEXT);

                // A missing or invalid context starts no request, so the loader stays visible.
                if (context != null && context.isValid()) {
                    if (context.idUserTo != mUser.idUser) {
                        setProgressBarVisibility(View.VISIBLE);
                        mManager.getConversationByRoute(context, mOnConversationResponse);
                    } else {
                        Toast.makeText(getActivity(), R.string.conversation_cannot_start_conversation_with_yourself, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }
            }
        }
    }

    private boolean hasContext() {
        return (mConversation != null && mConversation.hasContext());
    }

    private void loadConversation(Conversation conversation) {
        setProgressBarVisibility(View.GONE);

        mLoader.setVisibility(View.GONE);
        // The loader is hidden and mLoaded set before the isAdded check, so both happen even when
        // the fragment is detached.
        mLoaded = true;

        if (!isAdded()) return;

        mConversation = conversation;

        mEdit.setEnabled(true);

        // The action bar title names the other participant.
        String title = getString(R.string.conversation_title_with, mConversation.users.him().display);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        mAdapter.setConversation(mConversation);

        if (mConversation.reservation != null) {
            // The conversation's reservation is merged into the reservation manager first, then
            // stored here only if it matches.
            mResManager.merge(mConversation.reservation);
            addReservation(mConversation.reservation);
        }

        configureContext();
        // Jumps without animation to the first unread message, or to the last one when every
        // message is read.
        scrollTo(ScrollTo.FIRST_UNREAD_OR_BOTTOM, false);
    }

    /**
     * Without a route context nothing matches. Otherwise the check is delegated with the route
     * context, this user's id, the other user's id and a false flag.
     */
    public boolean isMatch(ReservationDetails reservation) {
        if (mConversation == null)
            return false;

        if (!mConversation.hasContext())
            return false;
        else
            return reservation.isMatch(mConversation.route.getConversationContext(), mConversation.users.me().idUser, mConversation.users.him().idUser, false);
    }

    private boolean addReservation(ReservationDetails reservation) {
        boolean result = false;

        if (isMatch(reservation)) {
            mReservation.put(reservation.idReservation, reservation);
            result = true;
        }

        return result;
    }

    private void configureContext() {
        if (!isAdded()) return;

        // The details button is hidden by default; only configureContext(ReservationDetails) shows
        // it again.
        mContextResBtn.setVisibility(View.GONE);

        // Reservations are chosen by status: waiting first, then accepted, then declined, then the
        // newest stored one.
        ReservationDetails waitingReservation = mReservation.getOneByStatus(Reservation.Status.WAITING);
        ReservationDetails acceptedReservation = mReservation.getOneByStatus(Reservation.Status.ACCEPTED);
        ReservationDetails rejectedReservation = mReservation.getOneByStatus(Reservation.Status.DECLINED);

        if (mConversation.hasContext()) {

            // Puts the route caption into the "[caption]" placeholder of the subtitle string.
            String title = getString(R.string.conversation_trip_title).replace("[caption]", mConversation.route.caption);
            setSubtitle(title);

            // A disabled route takes priority over any reservation; the panel shows a ban icon and
            // a deleted or expired message.
            if (!mConversation.route.status.isEnabled()) {
                IconDrawable icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_ban).sizeDp(15).colorRes(R.color.text_red);
                ViewHelper.setBackground(mContextResPhoto, icon);

                String text = (mConversation.route.status == Status.DELETED ? getString(R.string.reservation_trip_deleted) : getString(R.string.reservation_trip_expired));
                mContextResText.setText(text);

                mContextResPanel.setVisibility(View.VISIBLE);
            } else if (mReservation.size() > 0) {
                // Example: with one accepted and one waiting reservation, the waiting one is
                // shown, so the user can still accept or decline it.
                if (waitingReservation != null)
                    configureContext(waitingReservation);
                else if (acceptedReservation != null)
                    configureContext(acceptedReservation);
                else if (rejectedReservation != null)
                    configureContext(rejectedReservation);
                else
                    configureContext(mReservation.getNewest());
            } else {
                mContextResPanel.setVisibility(View.GONE);
            }
        } else {
            mContextResPanel.setVisibility(View.GONE);
        }

        scrollTo(ScrollTo.FIRST_UNREAD_OR_BOTTOM, false);
    }

    private void configureContext(ReservationDetails reservation) {
        mContextResBtn.setVisibility(View.VISIBLE);
        mContextResBtn.setText(R.string.reservation_details);
        mContextResBtn.setEnabled(true);
        mContextResBtn.setTag(reservation);

        mContextResPhoto.load(mConversation.users.him().pictureUrl);

        // The status line and footer are reset first, and only a WAITING reservation this user can
        // accept shows them again.
        mResStatus.setVisibility(View.GONE);
        mResButtons.setVisibility(View.GONE);

        // Other statuses get no status line or buttons, only the context text below.
        switch (reservation.status) {
            case WAITING:

                if (reservation.canByAcceptedBy(mUser.idUser)) {
                    String statusString = reservation.getStatusText(getResources(), mUser.idUser);

                    mResStatus.setText(statusString);
                    mResStatus.setVisibility(View.VISIBLE);

                    mResButtons.setVisibility(View.VISIBLE);
                    mResBtnAccept.setEnabled(true);
                    mResBtnDecline.setEnabled(true);
                }
                break;
        }

        String contextText = reservation.getContextText(getResources(), mUser.idUser);

        mContextResText.setText(contextText);
        mContextResPanel.setVisibility(View.VISIBLE);
    }

    private void sendMessage() {
        // The trimmed text is captured before the field is cleared.
        final String message = mEdit.getText().toString().trim();

        // On the save answer, the adapter is rebound with mConversation, not with the passed
        // conversation, and the field is enabled again.
        ConversationManager.OnConversationSaveResponse response = (conversation) -> {

            if (!isAdded()) return;

            mAdapter.setConversation(mConversation);
            mEdit.setEnabled(true);
        };

        // Clearing the text fires the TextWatcher, which disables the send button until new text
        // is typed.
        mEdit.getText().clear();
        mEdit.setEnabled(false);
        mEdit.clearFocus();

        // Hides the soft keyboard after sending.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Save path by priority: a saved conversation uses its id. An unsaved one uses its hash
        // with the first stored reservation, then the route context, then the other user.
        if (mConversation.id > 0)
            mManager.saveConversationById(mConversation.id, message, response);
        else if (mReservation.size() > 0) {
            // Takes the reservation at index 0 of the array.
            int idReservation = mReservation.get(mReservation.keyAt(0)).idReservation;
            mManager.saveConversationByReservation(mConversation.hash, idReservation, message, response);
        } else if (hasContext()) {
            mManager.saveConversationByRoute(mConversation.hash, message, response);
        } else {
            mManager.saveConversationByUser(mConversation.hash, message, response);
        }
        // Rebinds at once, before the save answers, then scrolls smoothly to the bottom after 300
        // ms.
        mAdapter.setConversation(mConversation);
        scrollTo(ScrollTo.BOTTOM, true, 300);
    }

    /**
     * Default delay of 100 ms before scrolling.
     */
    private void scrollTo(ScrollTo position, boolean smooth) {
        scrollTo(position, smooth, 100);
    }

    private void scrollTo(ScrollTo position, boolean smooth, int time) {
        // -1 means no scroll target, and nothing is posted.
        int scrollTo = -1;
        int size = mAdapter.getItemCount();

        switch (position) {
            case TOP:
                scrollTo = 0;
                break;

            // When every message is read, the target stays -1 and the list does not move.
            case FIRST_UNREAD:
                for (int i = 0; i < size; i++) {
                    if (!mAdapter.getItem(i).isRead()) {
                        scrollTo = i;
                        break;
                    }
                }
                break;

            // Example: with 5 items and item 2 the first unread, the target is 2; if all are read
            // it is 4; an empty list gives -1.
            case FIRST_UNREAD_OR_BOTTOM:
                scrollTo = size - 1;

                for (int i = 0; i < size; i++) {
                    if (!mAdapter.getItem(i).isRead()) {
                        scrollTo = i;
                        break;
                    }
                }
                break;

            default:
                // An empty list gives -1 here too, so no scroll is posted.
                scrollTo = size - 1;
                break;
        }

        if (scrollTo != -1) {
            final int target = scrollTo;

            // Delayed so the list can lay out the adapter change before scrolling.
            mList.postDelayed(() -> {
                try {
                    if (smooth) {
                        mList.smoothScrollToPosition(target);
                    } else {
                        mList.scrollToPosition(target);
                    }
                } catch (IllegalStateException ignored) {
                }

            }, time);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.conversation, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu is not changed while the fragment is detached.
        if (!isAdded()) return;

        MenuItem item = menu.findItem(R.id.action_call);
        IconDrawable icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_phone).colorRes(android.R.color.white).actionBarSize();
        item.setIcon(icon);

        OtoConnection connection = new OtoConnection(getActivity());

        // Devices without telephony get the call item disabled.
        if (!connection.isTelephony())
            menu.findItem(R.id.action_call).setEnabled(false);

        // Show-details stays hidden until a conversation with a route context is loaded;
        // onResponse invalidates the menu to check again.
        if ((mConversation == null) || !mConversation.hasContext())
            menu.findItem(R.id.action_show_details).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_call:
                call();
                return true;

            case R.id.action_show_details:
                if (mConversation != null) {
                    Intent intent = new Intent(getActivity(), RouteDetailsActivity.class);

                    // The route details screen opens only for a conversation with a route context,
                    // using that context as its argument.
                    if (mConversation.hasContext()) {
                        intent.putExtra(RouteDetailsFragment.KEY_ROUTE_CONTEXT, mConversation.route.getConversationContext());
                        startActivity(intent);
                    }
                }
                return true;

            case R.id.action_show_profile:
                if (mConversation != null) {
                    Intent intent = new Intent(getActivity(), UserDetailsActivity.class);
                    // Opens the other participant's profile.
                    intent.putExtra(UserDetailsFragment.KEY_USER_ID, mConversation.users.him().idUser);
                    startActivity(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void call() {

        if (mConversation != null) {
            // Calls the other participant, identified by user id.
            Common.call(getActivity(), mConversation.users.him().idUser);
        }
    }
}
