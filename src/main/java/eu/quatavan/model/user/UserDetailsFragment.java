/*
 * Presents a user's profile: photo, name, age, about text, email, phone and Facebook verification
 * marks, a star rating and, outside embed mode, received comments. onResume takes the user id from
 * a conversation context or from KEY_USER_ID, read from the fragment arguments or else the host
 * activity's extras, and asks UserManager to load it. mUserLoad then fills the views, reveals the
 * hidden parent, enables the message buttons and, for rated users, calls showComments. mIsEmbed,
 * read from the same bundle, switches to a compact layout with its own message button. Clicks open
 * a conversation or, in embed mode, the full details screen.
 */
package eu.quatavan.model.user;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import eu.quatavan.ConversationActivity;
import eu.quatavan.R;
import eu.quatavan.UserDetailsActivity;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.model.conversation.ConversationFragment;
import eu.quatavan.model.conversation.ConversationManager;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.user.Comment;
import eu.quatavan.rest.model.user.UserDetails;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

import java.util.List;
import java.util.Locale;

/**
 * Shows details of a user.
 */

public class UserDetailsFragment extends BaseFragment implements View.OnClickListener {

  private static final String TAG = UserDetailsFragment.class.getCanonicalName();
  /**
   * Bundle key for an int user id; read only when KEY_CONVERSATION_CONTEXT is absent, and the
   * value must be positive.
   */
  public static final String KEY_USER_ID = UserDetailsFragment.class.getCanonicalName() + ".KEY_USER_ID";
  /**
   * Boolean bundle key; when true the fragment shows a compact profile without the about text or
   * comments, plus its own message button.
   */
  public static final String KEY_EMBED_MODE = UserDetailsFragment.class.getCanonicalName() + ".KEY_EMBED_MODE";
  /**
   * Bundle key for a Parcelable ConversationContext; its idUserTo selects the user, and it takes
   * priority over KEY_USER_ID both when loading and when opening a conversation.
   */
  public static final String KEY_CONVERSATION_CONTEXT = UserDetailsFragment.class.getCanonicalName() + ".KEY_CONVERSATION_CONTEXT";
  @BindView(R.id.user_details_parent) RelativeLayout mParent;
  @BindView(R.id.user_details_user_photo) UrlImageView mUserPhoto;
  @BindView(R.id.user_details_user_name) TextView mUserName;
  @BindView(R.id.user_details_user_age) TextView mUserAge;
  @BindView(R.id.user_details_about_me) TextView mAboutMe;
  @BindView(R.id.user_details_user_rating_container) LinearLayout mRatingStartsContainer;
  @BindView(R.id.user_details_user_rating_quantity) TextView mRatingQuantity;
  @BindView(R.id.user_details_btn_send_message2) OtoButton mBtnMessage2;
  @BindView(R.id.user_details_verify_email) IconTextView mVerifyEmail;
  @BindView(R.id.user_details_verify_phone) IconTextView mVerifyPhone;
  @BindView(R.id.user_details_verify_facebook) IconTextView mVerifyFacebook;
  @BindView(R.id.user_details_comments_list) LinearLayout mCommentsList;
  /**
   * Created only once a non-empty comment list arrives.
   */
  private CommentsAdapter mCommentsAdapter;
  /**
   * Message button that sits in the host activity's window, not in this fragment's layout; it
   * stays null when the activity has no such view, so every use checks it.
   */
  private OtoButton mBtnOuterContact;
  /**
   * Null until the load callback gets a user; onResume uses it to decide whether to load, and
   * onClick to decide whether a user id is available.
   */
  private UserDetails mUserDetails;
  private ConversationManager.ConversationContext mConversationContext;
  private boolean mIsEmbed = false;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.user_details__fragment, container, false);
    ButterKnife.bind(this, view);
    return view;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mBtnMessage2.setOnClickListener(this);
    mBtnMessage2.setEnabled(false); // disabled, as long as UserDetails is not loaded
    mUserPhoto.setOnClickListener(this);
    mUserName.setOnClickListener(this);
    mParent.setVisibility(View.INVISIBLE); // hidden until UserDetails is loaded
  }

  @Override public void onStart() {
    super.onStart();
    // Looked up only once per fragment instance, and searched in the whole activity window because
    // the button is outside this fragment's view.
    if (mBtnOuterContact == null) {
      mBtnOuterContact = (OtoButton) getActivity().getWindow().getDecorView().findViewById(R.id.user_details_btn_send_message);
      if (mBtnOuterContact != null) {
        mBtnOuterContact.setOnClickListener(this);
        mBtnOuterContact.setEnabled(false); // disabled, as long as UserDetails is not loaded
      }
    }
  }

  /**
   * Adjust visibility of views to embed mode.
   */
  private void configure() {
    // Embed mode shows the in-fragment message button and hides the quote arrow, about text,
    // separator, comments title and list; non-embed mode does the reverse.
    mBtnMessage2.setVisibility(mIsEmbed ? View.VISIBLE : View.GONE);
    // The remaining lookups need the root view; when it is null, only the message button is
    // adjusted.
    if (getView() != null) {
      getView().findViewById(R.id.user_details_quote_arrow).setVisibility(mIsEmbed ? View.GONE : View.VISIBLE);
      mAboutMe.setVisibility(mIsEmbed ? View.GONE : View.VISIBLE);
      getView().findViewById(R.id.user_details_separator).setVisibility(mIsEmbed ? View.GONE : View.VISIBLE);
      getView().findViewById(R.id.user_details_comments_title).setVisibility(mIsEmbed ? View.GONE : View.VISIBLE);
      mCommentsList.setVisibility(mIsEmbed ? View.GONE : View.VISIBLE);
    }
  }

  @Override public void onResume() {
    super.onResume();

    // Loading happens only while mUserDetails is null, so resuming after a successful load skips
    // it, while a pending or null result leads to a new request on each resume.
    if (mUserDetails == null) {
      int idUser = 0;

      Bundle bundle;
      // Fragment arguments win; the activity's intent extras are used only when the fragment was
      // given no arguments.
      if (getArguments() != null) {
        bundle = getArguments();
      } else {
        bundle = getActivity().getIntent().getExtras();
      }
      // Neither source supplied a bundle, so there is no way to find the user.
      if (bundle == null) {
        throw new IllegalArgumentException("Cannot run RouteDetailsFragment without parameters");
      }

      // Without the key, mIsEmbed keeps its current value, false at first.
      if (bundle.containsKey(KEY_EMBED_MODE)) {
        mIsEmbed = bundle.getBoolean(KEY_EMBED_MODE);
        Log.d(TAG, "emmbed mode on");
      }

      // Runs before the load is requested, so the embed-mode layout is already set while the
      // parent is still invisible.
      configure();

      // A conversation context wins over a plain user id; its idUserTo is the user shown, and the
      // context is kept for the message buttons.
      if (bundle.containsKey(KEY_CONVERSATION_CONTEXT)) {
        mConversationContext = bundle.getParcelable(KEY_CONVERSATION_CONTEXT);
        Validate.notNull(mConversationContext, "mConversationContext");
        idUser = mConversationContext.idUserTo;
        Log.d(TAG, "context: idUser=" + mConversationContext.idUserTo + ", idRoute=" + mConversationContext.idRoute);
      } else if (bundle.containsKey(KEY_USER_ID)) {
        idUser = bundle.getInt(KEY_USER_ID);
        Log.d(TAG, "user: idUser=" + idUser);
      }

      // Covers a missing key as well as a zero or negative id, since idUser starts at 0.
      if (idUser <= 0) {
        throw new IllegalArgumentException("Cannot instantiate UserDetailsFragment without idUser given in bundle key KEY_USER_ID");
      }

      // The result arrives later in mUserLoad; nothing here waits for it.
      UserManager.getInstance().getUser(idUser, mUserLoad);
    }
  }

  /**
   * Fills the whole screen from the loaded user. It returns early when the fragment is no longer
   * added, because getString, getResources and getActivity need an attached host, and also on a
   * null user, which leaves the parent hidden and the buttons disabled.
   */
  UserManager.OnUserLoadListener mUserLoad = new UserManager.OnUserLoadListener() {
    @Override public void onUserLoad(UserDetails userDetails) {

      if (!isAdded()) {
        return;
      }

      if (userDetails == null) {
        return;
      }

      mUserDetails = userDetails;
      mParent.setVisibility(View.VISIBLE);
      mBtnMessage2.setEnabled(true);
      if (mBtnOuterContact != null) {
        mBtnOuterContact.setEnabled(true);
      }

      // Only a standalone fragment sets the activity title, for example the title string, a space,
      // then the display name; in embed mode the host's title is left alone.
      if (!mIsEmbed) {
        String title = getString(R.string.user_details_activity_title) + " ";
        title += userDetails.display;
        getActivity().setTitle(title);
      }

      mUserPhoto.load(userDetails.pictureUrl);
      mUserName.setText(userDetails.display);
      // The text is always set, but an age of 0 or below hides the field.
      mUserAge.setText(getString(R.string.user_details_age, String.valueOf(userDetails.age)));
      mUserAge.setVisibility(userDetails.age > 0 ? View.VISIBLE : View.GONE);

      if (!mIsEmbed) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.user_details_about_me), new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(getResources().getColor(R.color.text_regular)));
        ssb.append("\n");
        // A null or empty about text falls back to a placeholder string, so the section never
        // shows only its bold heading.
        if (userDetails.about != null && userDetails.about.length() > 0) {
          ssb.append(userDetails.about);
        } else {
          ssb.append(getString(R.string.user_details_about_empty));
        }
        mAboutMe.setText(ssb);
      }

      // Each verification row gets a neutral icon on the left and a check or cross on the right,
      // green or red according to the matching verified flag; all icons are 20 dp with 10 dp
      // padding.
      IconDrawable iconEmail = new IconDrawable(getActivity(), FontAwesomeIcons.fa_at).colorRes(R.color.text_regular).sizeDp(20);
      IconDrawable iconEmailStatus = new IconDrawable(getActivity(), userDetails.emailVerified ? OtoIcons.oto_check : OtoIcons.oto_x).colorRes(userDetails.emailVerified ? R.color.text_green : R.color.text_red).sizeDp(20);
      mVerifyEmail.setCompoundDrawablePadding(DisplayHelper.dip(10));
      mVerifyEmail.setCompoundDrawablesWithIntrinsicBounds(iconEmail, null, iconEmailStatus, null);
      IconDrawable iconPhone = new IconDrawable(getActivity(), OtoIcons.oto_phone).colorRes(R.color.text_regular).sizeDp(20);
      IconDrawable iconPhoneStatus = new IconDrawable(getActivity(), userDetails.phoneVerified ? OtoIcons.oto_check : OtoIcons.oto_x).colorRes(userDetails.phoneVerified ? R.color.text_green : R.color.text_red).sizeDp(20);
      mVerifyPhone.setCompoundDrawablePadding(DisplayHelper.dip(10));
      mVerifyPhone.setCompoundDrawablesWithIntrinsicBounds(iconPhone, null, iconPhoneStatus, null);
      IconDrawable icon = new IconDrawable(getActivity(), FontAwesomeIcons.fa_facebook).colorRes(R.color.text_regular).sizeDp(20);
      IconDrawable iconStatus = new IconDrawable(getActivity(), userDetails.fbVerified ? OtoIcons.oto_check : OtoIcons.oto_x).colorRes(userDetails.fbVerified ? R.color.text_green : R.color.text_red).sizeDp(20);
      mVerifyFacebook.setCompoundDrawablePadding(DisplayHelper.dip(10));
      mVerifyFacebook.setCompoundDrawablesWithIntrinsicBounds(icon, null, iconStatus, null);

      // A null rating hides the star row and also skips loading comments.
      if (userDetails.rating != null) {

        mRatingStartsContainer.setVisibility(View.VISIBLE);
        // The plural form follows noRatings: with 3 ratings the text is "3 " followed by the
        // quantity string that the reviews resource gives for 3.
        mRatingQuantity.setText(String.format(Locale.getDefault(), "%d %s", userDetails.rating.noRatings, getResources().getQuantityString(R.plurals.reviews, userDetails.rating.noRatings)));
        // Math.round rounds half up, so an average of 3.5 fills 4 stars and 3.49 fills 3.
        int ratingRounded = Math.round(userDetails.rating.avgRating);
        for (int i = 1; i <= 5; i++) {
          // Star ids are resolved by name at runtime, user_details_ratingStar1 to 5, so the layout
          // must keep that naming; star i is filled when the rounded rating is at least i.
          int viewId = getResources().getIdentifier("user_details_ratingStar" + i, "id", getActivity().getPackageName());
          if (getView() != null) {
            ViewHelper.fillRatingStar(getView().findViewById(viewId), ratingRounded >= i);
          }
        }

        // Comments are fetched only in non-embed mode, and only for users who have a rating.
        if (!mIsEmbed) {
          showComments(userDetails.idUser);
        }
      } else {
        mRatingStartsContainer.setVisibility(View.GONE);
      }
    }
  };

  /**
   * Fill comments area.
   *
   * @param idUser Target user ID
   */
  private void showComments(int idUser) {
    // The callback checks isAdded again because it also runs asynchronously, and it rechecks
    // mIsEmbed; a null or empty list hides the separator, title and list that configure made
    // visible.
    UserManager.getInstance().getComments(idUser, comments -> {
      if (!isAdded()) {
        return;
      }

      boolean hasComments = !mIsEmbed && comments != null && comments.size() > 0;
      if (hasComments) {
        // A new adapter replaces any earlier one, and UniversalConverterFactory.create binds it to
        // the mCommentsList LinearLayout to render the comment rows.
        mCommentsAdapter = new CommentsAdapter(comments);
        UniversalConverterFactory.create(mCommentsAdapter, mCommentsList);
      }

      if (getView() != null) {
        getView().findViewById(R.id.user_details_separator).setVisibility(hasComments ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.user_details_comments_title).setVisibility(hasComments ? View.VISIBLE : View.GONE);
        mCommentsList.setVisibility(hasComments ? View.VISIBLE : View.GONE);
      }
    });
  }

  @Override public void onClick(View view) {
    // Both message buttons share one case, and the photo and name share another.
    switch (view.getId()) {

      case R.id.user_details_btn_send_message:
      case R.id.user_details_btn_send_message2:
        // With a context the conversation opens in that context; otherwise a conversation with the
        // loaded user is opened, and before the load with no context a tap does nothing.
        if (mConversationContext != null) {
          Intent intent = new Intent(getActivity(), ConversationActivity.class);
          intent.putExtra("eu.quatavan.ConversationFragment.KEY_CONVERSATION_CONTEXT", mConversationContext);
          Base.startActivityIfLogged(getActivity(), intent);
        } else if (mUserDetails != null) {
          Intent intent = new Intent(getActivity(), ConversationActivity.class);
          intent.putExtra(ConversationFragment.KEY_USER_ID, mUserDetails.idUser);
          Base.startActivityIfLogged(getActivity(), intent);
        }
        break;

      case R.id.user_details_user_photo:
      case R.id.user_details_user_name:
          // Navigation happens only in embed mode. It opens the full details screen for the same
          // user and passes the same context or id keys that onResume reads.
          if (mIsEmbed && mUserDetails != null) {
          Intent intent = new Intent(getActivity(), UserDetailsActivity.class);
          if (mConversationContext != null) {
            intent.putExtra(KEY_CONVERSATION_CONTEXT, mConversationContext);
          } else {
            intent.putExtra(KEY_USER_ID, mUserDetails.idUser);
          }
          startActivity(intent);
        }
        break;

    }
  }

  /**
   * Renders received comments as non-clickable rows, each with the author's photo, name and role,
   * five stars, a relative date and the comment text.
   */
  static class CommentsAdapter extends ListBasedAdapter<Comment, CommentsAdapter.ViewHolder> {

    public CommentsAdapter(List<Comment> list) {
      super(list);
    }

    @Override
    public boolean isEnabled(int position) {
      return false; // list items are not clickable
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false; // list items are not clickable
    }

    @Override protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new ViewHolder(inflateView(parent, R.layout.rating_list__item));
    }

    @Override protected void onBindViewHolder(ViewHolder holder, Comment item, int position) {

      // Resolved once per bind and reused for both the title and the body spans.
      int colorRegular = holder.getContext().getResources().getColor(R.color.text_regular);

      holder.userPhoto.load(item.userFrom.pictureUrl);
      // Any role other than DRIVER is labelled as passenger.
      String sender = item.sender == Role.DRIVER ? holder.getContext().getString(R.string.comment_sender_driver) : holder.getContext().getString(R.string.comment_sender_passenger);
      SpannableStringBuilder ssb = new SpannableStringBuilder();
      // The title reads like "Name (role)", with the name bold in the regular text color and the
      // role in italics.
      ssb.append(item.userFrom.display, new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorRegular));
      ssb.append(' ');
      ssb.append("(" + sender + ")", new StyleSpan(Typeface.ITALIC));
      holder.title.setText(ssb);
      // A rate of 3 fills stars 1 to 3 and leaves 4 and 5 empty; a rate above 5 fills all of them
      // and below 1 none.
      ViewHelper.fillRatingStar(holder.ratingStar1, item.rate >= 1);
      ViewHelper.fillRatingStar(holder.ratingStar2, item.rate >= 2);
      ViewHelper.fillRatingStar(holder.ratingStar3, item.rate >= 3);
      ViewHelper.fillRatingStar(holder.ratingStar4, item.rate >= 4);
      ViewHelper.fillRatingStar(holder.ratingStar5, item.rate >= 5);
      holder.date.setText(DateUtils.getRelativeDateTimeString(item.dtCreate.getTime(), true));
      // A fresh builder for the body; when the comment text is empty the body is set to empty text
      // instead of showing the author's name alone.
      ssb = new SpannableStringBuilder();
      if (!TextUtils.isEmpty(item.comment)) {
        ssb.append(item.userFrom.display, new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(colorRegular));
        ssb.append("\n");
        ssb.append(item.comment);
      }
      holder.body.setText(ssb);
    }

    class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {

      @BindView(R.id.comment_item_user_photo) UrlImageView userPhoto;
      @BindView(R.id.comment_item_title) TextView title;
      @BindView(R.id.comment_item_ratingStar1) View ratingStar1;
      @BindView(R.id.comment_item_ratingStar2) View ratingStar2;
      @BindView(R.id.comment_item_ratingStar3) View ratingStar3;
      @BindView(R.id.comment_item_ratingStar4) View ratingStar4;
      @BindView(R.id.comment_item_ratingStar5) View ratingStar5;
      @BindView(R.id.comment_item_date) TextView date;
      @BindView(R.id.comment_item_body) TextView body;

      public ViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
      }
    }
  }

}
