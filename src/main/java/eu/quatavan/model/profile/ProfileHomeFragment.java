/*
 * Shows the signed-in user's profile screen: photo with moderation status, name and age, rating
 * stars, phone, email and Facebook verification rows, and navigation rows for user details,
 * vehicle, carnet, password change and logout. onViewCreated builds every row from the user stored
 * in OtoPreferences, and configureVerifications rebuilds the verification rows after a phone
 * verification result or a Facebook connect. A photo change runs from a permission request through
 * PhotoPickerDialogFragment, comes back through onActivityResult and ends in registerProfilePhoto.
 * Facebook connect opens a session, fetches the Graph user, posts it with AuthApi.fbConnect, then
 * flushes the session before refreshing the rows.
 */
package eu.quatavan.model.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.tbruyelle.rxpermissions.RxPermissions;

import eu.quatavan.FillPhoneActivity;
import eu.quatavan.LoginActivity;
import eu.quatavan.R;
import eu.quatavan.SplashActivity;
import eu.quatavan.base.ActivityTracker;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseToolbarFragment;
import eu.quatavan.base.IocApplication;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.model.notification.NotificationsManager;
import eu.quatavan.model.profile.dialog.ChangePasswordDialog;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.auth.AuthApi;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.profile.ProfileApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.AlertTextView;
import eu.quatavan.widget.UrlImageView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Handles clicks for the photo, verification buttons and every navigation row through one onClick
 * switch on view IDs.
 */
public class ProfileHomeFragment extends BaseToolbarFragment implements View.OnClickListener {

    private static final String TAG = ProfileHomeFragment.class.getCanonicalName();

    /**
     * Boolean extra read from the hosting activity's intent in onActivityCreated; when true the
     * photo picker flow starts once. The canonical class name prefix keeps this key apart from
     * other extras.
     */
    public static final String KEY_START_PHOTO_DIALOG =
            ProfileHomeFragment.class.getCanonicalName() + ".KEY_START_PHOTO_DIALOG";

    /**
     * When true on the hosting activity's intent, the vehicle screen opens once, unless the photo
     * extra is also set, because that one is checked first.
     */
    public static final String KEY_START_CAR_FRAGMENT =
            ProfileHomeFragment.class.getCanonicalName() + ".KEY_START_CAR_FRAGMENT";

    /**
     * When true, the user details screen opens once; it is checked after the photo and vehicle
     * extras, so it only acts when both are absent or false.
     */
    public static final String KEY_START_USER_FRAGMENT =
            ProfileHomeFragment.class.getCanonicalName() + ".KEY_START_USER_FRAGMENT";

    /**
     * Size in dp for every row icon and chevron built here.
     */
    private static final int ICON_SIZE_DP = 18;

    /**
     * Assigned in onViewCreated; the Facebook success snackbar reads it, so it is null before the
     * view exists.
     */
    private SnackbarFactory.ParentProvider mSnackbarProvider;

    /**
     * Null until the picker is first shown; once set, onActivityResult forwards every result to
     * it.
     */
    private PhotoPickerDialogFragment mPhotoDialog;

    @BindView(R.id.coordinator)
    CoordinatorLayout mCoordinatorLayout;

    @BindView(R.id.profile_photo)
    UrlImageView mUserPhoto;

    @BindView(R.id.profile_photoPrompt)
    TextView mUserPhotoPrompt;

    @BindView(R.id.profile_photoStatus)
    AlertTextView mUserPhotoStatus;

    @BindView(R.id.profile_userName)
    TextView mUsername;

    @BindView(R.id.profile_userRating)
    LinearLayout mRatingLayout;

    @BindView(R.id.profile_verify_phone)
    TextView mVerifyPhone;

    @BindView(R.id.profile_verify_email)
    TextView mVerifyEmail;

    @BindView(R.id.profile_verify_fb)
    TextView mVerifyFb;

    @BindView(R.id.profile_verify_fb_container)
    RelativeLayout mVerifyFbContainer;

    @BindView(R.id.profile_verify_phone_switch)
    IconTextView mBtnPhoneVerify;

    @BindView(R.id.profile_verify_email_switch)
    IconTextView mBtnEmailVerify;

    @BindView(R.id.profile_verify_fb_switch)
    IconTextView mBtnFbConnect;

    @BindView(R.id.profile_user)
    IconTextView mUser;

    @BindView(R.id.profile_vehicle)
    IconTextView mVehicle;

    @BindView(R.id.profile_carnet)
    IconTextView mCarnet;

    @BindView(R.id.profile_change_password)
    IconTextView mPassword;

    @BindView(R.id.profile_logout)
    IconTextView mLogout;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.profile_home__fragment, container, false);

        // Binding must happen before onViewCreated, which dereferences the bound views right away.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The lambda returns the coordinator each time a snackbar is built, so it always uses the
        // view bound to this instance.
        mSnackbarProvider = () -> mCoordinatorLayout;

        // Only these four get listeners here; the navigation rows get theirs further down, after
        // their text is built.
        mUserPhoto.setOnClickListener(this);
        mBtnPhoneVerify.setOnClickListener(this);
        mBtnEmailVerify.setOnClickListener(this);
        mBtnFbConnect.setOnClickListener(this);

        // Every row is built from this stored snapshot; Validate stops here if no user is stored,
        // because every line below dereferences it.
        OtoPreferences.User user = OtoPreferences.getInstance().getUser();

        Validate.notNull(user, "null user");

        // An uploaded picture, one with an idFile, shows its moderation status; otherwise
        // pictureUrl is loaded and the upload prompt is shown instead of a status.
        if (user.picture != null && user.picture.idFile != null) {

            mUserPhoto.load(user.picture.url);
            mUserPhotoPrompt.setVisibility(View.GONE);
            mUserPhotoStatus.setVisibility(View.VISIBLE);

            setPhotoStatus(user.picture.status);

        } else {

            mUserPhoto.load(user.pictureUrl);
            mUserPhotoPrompt.setVisibility(View.VISIBLE);
            mUserPhotoStatus.setVisibility(View.GONE);
        }

        // Builds "name surname" and, when an age is known, a smaller non-bold suffix; for age 30
        // the suffix is "30 " plus the plural word that R.plurals.age selects for 30, drawn at 80%
        // size.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(user.name);
        ssb.append(' ');
        ssb.append(user.surname);

        // A null or zero age adds nothing, so the plural lookup never runs with zero.
        if (user.age != null && user.age > 0) {
            // getQuantityString picks the locale's plural form for the count; the number itself
            // comes from the %d format below.
            String ageFormatted = getResources().getQuantityString(R.plurals.age, user.age);
            ssb.append(' ');
            ssb.append(String.format(Locale.getDefault(), "%d %s", user.age, ageFormatted),
                    new StyleSpan(Typeface.NORMAL), new RelativeSizeSpan(0.8f));
        }

        mUsername.setText(ssb);

        // Without a rating the whole star row is hidden rather than showing empty stars.
        if (user.rating == null) {

            mRatingLayout.setVisibility(View.GONE);

        } else {

            ViewHelper.setRatingStars(getContext(),
                    mRatingLayout,
                    "menu_ratingStar",
                    user.rating.avgRating);
        }

        // Kept in its own method because onActivityResult and the Facebook flow call it again to
        // refresh these rows.
        configureVerifications(view);

        // USER
        IconDrawable iconUser = new IconDrawable(getActivity(), OtoIcons.oto_user)
                .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_regular);

        IconDrawable iconUserNav = new IconDrawable(getActivity(), FontAwesomeIcons.fa_angle_right)
                .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_muted);

        // setCompoundDrawables draws with each drawable's own bounds, which sizeDp sets; left is
        // the row icon, right the navigation chevron.
        mUser.setCompoundDrawables(iconUser, null, iconUserNav, null);
        mUser.setCompoundDrawablePadding(DisplayHelper.dip(10));

        SpannableStringBuilder textUser = new SpannableStringBuilder();
        textUser.append(getString(R.string.profile_user));

        // The second line reads "full name (email)"; with an empty email it is the full name
        // followed by a single space.
        String fullNameAndEmail = user.getFullName() + ' ' +
                (!TextUtils.isEmpty(user.email) ? "(" + user.email + ")" : "");

        textUser.append('\n');
        textUser.append(fullNameAndEmail, new ForegroundColorSpan(getResources().getColor(R.color.text_muted)));

        mUser.setText(textUser);
        mUser.setOnClickListener(this);

        // VEHICLE
        IconDrawable iconVehicle = new IconDrawable(getActivity(), OtoIcons.oto_car)
                .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_regular);

        IconDrawable iconVehicleNav = new IconDrawable(getActivity(), FontAwesomeIcons.fa_angle_right)
                .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_muted);

        mVehicle.setCompoundDrawables(iconVehicle, null, iconVehicleNav, null);
        mVehicle.setCompoundDrawablePadding(DisplayHelper.dip(10));

        SpannableStringBuilder textVehicle = new SpannableStringBuilder();
        textVehicle.append(getString(R.string.profile_vehicle));

        // The second line shows the vehicle's text, or the shared "not set" string when there is
        // no vehicle or it is empty, always in the muted color.
        if (user.vehicle != null && !user.vehicle.isEmpty()) {
            textVehicle.append('\n');
            textVehicle.append(user.vehicle.toString(), new ForegroundColorSpan(getResources().getColor(R.color.text_muted)));

        } else {
            textVehicle.append('\n');
            textVehicle.append(getString(R.string._not_set), new ForegroundColorSpan(getResources().getColor(R.color.text_muted)));
        }

        mVehicle.setText(textVehicle);
        mVehicle.setOnClickListener(this);

        // CARNET (optional)
        mCarnet.setVisibility(user.carnetContext != null && user.hasFeature(AuthLogin.Feature.CARNET_POSITION) ? View.VISIBLE : View.GONE);

        if (user.carnetContext != null) {

            IconDrawable iconCarnet = new IconDrawable(getActivity(), OtoIcons.oto_office)
                    .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_regular);

            IconDrawable iconCarnetNav = new IconDrawable(getActivity(), FontAwesomeIcons.fa_angle_right)
                    .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_muted);

            mCarnet.setCompoundDrawables(iconCarnet, null, iconCarnetNav, null);
            mCarnet.setCompoundDrawablePadding(DisplayHelper.dip(10));

            SpannableStringBuilder textCarnet = new SpannableStringBuilder();
            // The title string carries a "[name]" placeholder that is replaced with the carnet
            // context's name.
            textCarnet.append(getString(R.string.profile_user_carnet_title).replace("[name]", user.carnetContext.name));

            // A set position is shown through its decorated text for this context; a null or empty
            // one falls back to "not set".
            if (user.carnetPosition != null && !user.carnetPosition.isEmpty()) {
                textCarnet.append('\n');
                textCarnet.append(user.carnetPosition.getDecorated(getContext()),
                        new ForegroundColorSpan(getResources().getColor(R.color.text_muted)));

            } else {
                textCarnet.append('\n');
                textCarnet.append(getString(R.string._not_set), new ForegroundColorSpan(getResources().getColor(R.color.text_muted)));
            }

            mCarnet.setText(textCarnet);
            mCarnet.setOnClickListener(this);
        }

        // CHANGE PASSWORD
        IconDrawable iconPassword = new IconDrawable(getActivity(), FontAwesomeIcons.fa_lock)
                .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_regular);

        // Password and logout rows get only a left icon, with no chevron.
        mPassword.setCompoundDrawables(iconPassword, null, null, null);
        mPassword.setCompoundDrawablePadding(DisplayHelper.dip(10));
        mPassword.setText(R.string.password_change_password);
        mPassword.setOnClickListener(this);

        // LOGOUT
        IconDrawable iconLogout = new IconDrawable(getActivity(), FontAwesomeIcons.fa_sign_out)
                .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_regular);

        mLogout.setCompoundDrawables(iconLogout, null, null, null);
        mLogout.setCompoundDrawablePadding(DisplayHelper.dip(10));
        mLogout.setText(R.string.menu_logout);
        mLogout.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so the views clicked below already have their listeners.
        super.onActivityCreated(savedInstanceState);

        // Only the first true extra in the order photo, vehicle, user acts, and it is removed
        // before the click so a recreated fragment does not open it again.
        Intent intent = getActivity().getIntent();

        if (intent != null) {

            if (intent.getBooleanExtra(KEY_START_PHOTO_DIALOG, false)) {

                intent.removeExtra(KEY_START_PHOTO_DIALOG);
                mUserPhoto.performClick();

            } else if (intent.getBooleanExtra(KEY_START_CAR_FRAGMENT, false)) {

                intent.removeExtra(KEY_START_CAR_FRAGMENT);
                mVehicle.performClick();

            } else if (intent.getBooleanExtra(KEY_START_USER_FRAGMENT, false)) {

                intent.removeExtra(KEY_START_USER_FRAGMENT);
                mUser.performClick();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult: requestCode=" + requestCode
                + ", resultCode=" + resultCode + ", intent=" + data);

        // Request codes are 16-bit class hashes, matching the codes passed to setTargetFragment
        // and startActivityForResult in this class; fragment request codes must fit in the lower
        // 16 bits.
        if (requestCode == Base.getClass16BitHashCode(PhotoPickerDialogFragment.class)) {

            if (resultCode == Activity.RESULT_OK) {

                // On RESULT_OK the picker's result intent carries the uploaded file ID, which is
                // then registered as the profile photo.
                String idFile = data.getStringExtra(PhotoPickerDialogFragment.KEY_FILE_ID);

                registerProfilePhoto(idFile);
            }

        } else if (requestCode == Base.getClass16BitHashCode(FillPhoneActivity.class)) {

            if (resultCode == Activity.RESULT_OK) {

                // The phone flow finished, so the rows are rebuilt from the user currently stored
                // in preferences.
                configureVerifications(getView());
            }

        } else {
            // Any other request code goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Runs after every branch, so the picker also sees its own result and every other result.
        if (mPhotoDialog != null) {

            mPhotoDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.profile_photo:

                // requestEach emits one result per permission; collect gathers both into this map
                // and subscribe gets the whole map once.
                Map<String, Boolean> permissionMap = new HashMap<>();

                RxPermissions.getInstance(getActivity())
                        .requestEach(Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .collect(() -> permissionMap, (map, entry) -> {

                            map.put(entry.name, entry.granted);
                        })
                        .subscribe(map -> {

                            // Both entries are read as booleans so the picker decision below sees
                            // each permission separately.
                            boolean mHasCamera = map.get(Manifest.permission.CAMERA);
                            boolean mHasStorage = map.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                            showPhotoPickerDialog(mHasCamera, mHasStorage);
                        });

                break;

            case R.id.profile_user:

                // Replaces the activity's whole content with the user screen; the four animations
                // are enter, exit, pop-enter and pop-exit, and the back stack entry lets Back
                // return here.
                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.push_left_in_slow, R.anim.push_left_out_slow,
                                R.anim.push_right_in_slow, R.anim.push_right_out_slow)
                        .replace(android.R.id.content, new ProfileUserFragment(), "fragment_user")
                        .addToBackStack("fragment_user")
                        .commit();
                break;

            case R.id.profile_vehicle:

                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.push_left_in_slow, R.anim.push_left_out_slow,
                                R.anim.push_right_in_slow, R.anim.push_right_out_slow)
                        .replace(android.R.id.content, new ProfileVehicleFragment(), "fragment_vehicle")
                        .addToBackStack("fragment_vehicle")
                        .commit();
                break;

            case R.id.profile_carnet:

                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.push_left_in_slow, R.anim.push_left_out_slow,
                                R.anim.push_right_in_slow, R.anim.push_right_out_slow)
                        .replace(android.R.id.content, new ProfileCarnetFragment(), "fragment_vehicle")
                        .addToBackStack("fragment_vehicle")
                        .commit();
                break;

            case R.id.profile_change_password:

                // A new dialog instance is shown on every click, under the tag "change_password".
                ChangePasswordDialog dialog = new ChangePasswordDialog();
                dialog.show(getFragmentManager(), "change_password");
                break;

            case R.id.profile_logout:

                // The logout callback can arrive after the fragment is detached, and the isAdded
                // check stops it before getContext and getActivity are used.
                OtoSession.getInstance().logout(session -> {

                    if (!isAdded()) {
                        return;
                    }

                    // A local broadcast with this action goes to any receiver registered for it;
                    // then the login screen starts with CLEAR_TOP and SINGLE_TOP and the
                    // main-activity redirect value under the redirect key.
                    LocalBroadcastManager.getInstance(getContext())
                            .sendBroadcast(new Intent("eu.quatavan.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));

                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.putExtra("eu.quatavan.LoginFragment.REDIRECT_CLAZZ", SplashActivity.MAIN_ACTIVITY);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getActivity().startActivity(intent);
                });
                break;

            case R.id.profile_verify_phone_switch:

                // The result returns under FillPhoneActivity's 16-bit hash, which onActivityResult
                // matches to refresh the verification rows.
                OtoPreferences.User u = OtoPreferences.getInstance().getUser();
                Intent intent = new Intent(getActivity(), FillPhoneActivity.class);
                intent.putExtra(FillPhoneActivity.KEY_ID_USER, u.idUser);
                intent.putExtra(FillPhoneActivity.KEY_MODE, FillPhoneActivity.Mode.FILL_AND_VERIFY);
                startActivityForResult(intent, Base.getClass16BitHashCode(FillPhoneActivity.class));
                break;

            case R.id.profile_verify_email_switch:

                sendVerifyEmail(v);
                break;

            case R.id.profile_verify_fb_switch:

                connectFacebook(v);
                break;
        }
    }

    /**
     * The dialog work runs when wait(ActivityTracker.State.RESUMED) emits, not directly inside the
     * permission callback.
     */
    private void showPhotoPickerDialog(boolean mHasCamera, boolean mHasStorage) {

        wait(ActivityTracker.State.RESUMED)
                .subscribe(state -> {

                    // Either permission is enough to open the picker, which gets both flags, the
                    // current photo URL (the uploaded picture's if present, else pictureUrl) and
                    // PROFILE mode.
                    if (mHasCamera || mHasStorage) {

                        OtoPreferences.User user = OtoPreferences.getInstance().getUser();
                        mPhotoDialog = PhotoPickerDialogFragment.newInstance(mHasCamera, mHasStorage,
                                user.picture != null ? user.picture.url : user.pictureUrl,
                                PhotoPickerDialogFragment.PhotoMode.PROFILE);
                        // The target request code matches the first branch of onActivityResult, so
                        // the picked file comes back there.
                        mPhotoDialog.setTargetFragment(ProfileHomeFragment.this,
                                Base.getClass16BitHashCode(PhotoPickerDialogFragment.class));
                        mPhotoDialog.show(getFragmentManager(), "photo_picker_fragment");

                    } else {

                        // With neither permission granted, an informational dialog with title and
                        // message only, no buttons, is shown instead.
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.cannot_take_photo_without_permission);
                        builder.setMessage(R.string.provide_access_to_camera_or_media);
                        builder.show();
                    }
                });
    }

    /**
     * Rereads the user from preferences on each call, so it reflects updates stored since
     * onViewCreated. Each verified item gets a green check on its right and its action button
     * hidden; an unverified item shows the button and no check.
     */
    private void configureVerifications(View v) {

        OtoPreferences.User user = OtoPreferences.getInstance().getUser();

        // One check drawable instance is shared by the phone, email and Facebook rows.
        IconDrawable iconVerifyCheck = new IconDrawable(getActivity(), FontAwesomeIcons.fa_check)
                .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_green);

        boolean showPhoneVerify = !user.phoneVerified;
        IconDrawable iconPhone = new IconDrawable(getActivity(), FontAwesomeIcons.fa_phone)
                .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_regular);

        mVerifyPhone.setCompoundDrawables(iconPhone, null, showPhoneVerify ? null : iconVerifyCheck, null);
        mVerifyPhone.setCompoundDrawablePadding(DisplayHelper.dip(10));

        mBtnPhoneVerify.setVisibility(showPhoneVerify ? View.VISIBLE : View.GONE);

        boolean showEmailVerify = !user.emailVerified;
        IconDrawable iconEmail = new IconDrawable(getActivity(), FontAwesomeIcons.fa_at)
                .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_regular);

        mVerifyEmail.setCompoundDrawables(iconEmail, null, showEmailVerify ? null : iconVerifyCheck, null);
        mVerifyEmail.setCompoundDrawablePadding(DisplayHelper.dip(10));

        mBtnEmailVerify.setVisibility(showEmailVerify ? View.VISIBLE : View.GONE);

        // The Facebook row is shown only when the user has the FACEBOOK_CONNECT feature; otherwise
        // its whole container is hidden.
        if (user.hasFeature(AuthLogin.Feature.FACEBOOK_CONNECT)) {

            Log.d(TAG, "fbId=" + user.fbId);

            // Connected means a non-empty fbId; null and "" both count as not connected.
            boolean isFbConnected = !TextUtils.isEmpty(user.fbId);

            IconDrawable iconFb = new IconDrawable(getActivity(), FontAwesomeIcons.fa_facebook)
                    .sizeDp(ICON_SIZE_DP).colorRes(R.color.text_regular);

            mVerifyFb.setCompoundDrawables(iconFb, null, isFbConnected ? iconVerifyCheck : null, null);
            mVerifyFb.setCompoundDrawablePadding(DisplayHelper.dip(10));

            mBtnFbConnect.setVisibility(isFbConnected ? View.GONE : View.VISIBLE);

            mVerifyFbContainer.setVisibility(View.VISIBLE);

        } else {

            mVerifyFbContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the picture status to an alert style and a text pair: ACTIVE is success, DELETED
     * danger, NEW warning; a value outside these three cases leaves the view unchanged.
     */
    private void setPhotoStatus(AuthLogin.PictureStatus status) {

        switch (status) {

            case ACTIVE:
                mUserPhotoStatus.setAlertStyle(AlertTextView.AlertStyle.SUCCESS);
                mUserPhotoStatus.setText(R.string.photo_active_text, R.string.photo_active_subtext);
                break;

            case DELETED:
                mUserPhotoStatus.setAlertStyle(AlertTextView.AlertStyle.DANGER);
                mUserPhotoStatus.setText(R.string.photo_deleted_text, R.string.photo_deleted_subtext);
                break;

            case NEW:
                mUserPhotoStatus.setAlertStyle(AlertTextView.AlertStyle.WARNING);
                mUserPhotoStatus.setText(R.string.photo_new_text, R.string.photo_new_subtext);
                break;
        }
    }

// HTTP ===============================================================

    private void registerProfilePhoto(String idFile) {

        // On success the photo views switch to the uploaded state, as in onViewCreated, using the
        // URL and status from the response.
        ProfileApi.registerProfilePhoto(idFile, new RestCallback<ProfileApi.RegisterPhotoResponse>() {

            @Override
            public void success(ProfileApi.RegisterPhotoResponse response, retrofit.client.Response responseRaw) {

                mUserPhoto.load(response.url);
                mUserPhotoPrompt.setVisibility(View.GONE);
                mUserPhotoStatus.setVisibility(View.VISIBLE);

                setPhotoStatus(response.status);

                // refresh
                OtoSession.getInstance().flush(null);
                NotificationsManager.getInstance().setExpired();
            }

            @Override
            public void failure(RestError error, RetrofitError retrofitError) {

                // Failures are only shown through the RestError; the photo views keep their
                // previous state.
                error.show();
            }
        });
    }

// NOTIFICATIONS ======================================================

    private void sendVerifyEmail(View v) {

        // The view is passed through unchanged to the notifications manager.
        NotificationsManager.getInstance().sendVerifyEmail(v);
    }

// FACEBOOK ===========================================================

    @Override
    protected boolean isFacebookEnabled() {

        return true;
    }

    /**
     * An open session goes straight to the state handler; otherwise one is opened with the login
     * UI allowed and no callback passed here.
     */
    private void connectFacebook(View v) {

        Session session = Session.getActiveSession();

        if (session.isOpened()) {

            onSessionStateChange(session, session.getState(), null);

        } else {

            Session.openActiveSession(getContext(), this, true, null);
        }
    }

    @Override
    protected void onSessionStateChange(Session session, SessionState state, Exception exception) {

        // An open state fetches the Graph "me" user into mFbLoginCallback; a closed state clears
        // the stored token so the next connect starts without it.
        Log.d(TAG, "onSessionStateChange: state=" + state + ", exception=" + exception);

        // Make subsequent API requests
        if (state.isOpened()) {

            Request.newMeRequest(session, mFbLoginCallback).executeAsync();

        } else if (state.isClosed()) {

            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Receives the Graph "me" result; a missing user or response shows a toast and stops before
     * the progress bar is shown.
     */
    Request.GraphUserCallback mFbLoginCallback = new Request.GraphUserCallback() {

        @Override
        public void onCompleted(GraphUser user, Response response) {

            if (user == null || response == null) {

                IocApplication.showToast(R.string._empty_response_from_facebook);
                return;
            }

            setProgressBarVisibility(View.VISIBLE);

            // The Graph user is sent to the backend; on success the session is flushed before the
            // UI is updated, so configureVerifications reads the refreshed user.
            AuthApi.fbConnect(user, new RestCallback<EmptyResponse>() {

                @Override
                public void success(EmptyResponse response1, retrofit.client.Response response2) {

                    OtoSession.getInstance().flush(session -> {

                        // The flush can complete after the fragment is detached, when
                        // getActivity() returns null.
                        if (!isAdded()) {
                            return;
                        }

                        // The progress bar shown before fbConnect is hidden here, then success is
                        // reported both as a snackbar and as a toast.
                        setProgressBarVisibility(View.GONE);

                        SnackbarFactory.with(mSnackbarProvider)
                                .makeSuccess(R.string.profile_fb_connected, 0)
                                .show();
                        Toast.makeText(getActivity(),
                                R.string.profile_fb_connected,
                                Toast.LENGTH_LONG)
                                .show();

                        // refresh
                        configureVerifications(getView());
                    });
                }

                @Override
                public void failure(RestError error, RetrofitError retrofitError) {

                    // Failure also hides the progress bar before the error is shown, so it never
                    // stays visible after a failed call.
                    setProgressBarVisibility(View.GONE);

                    error.show();
                }
            });
        }
    };
}
