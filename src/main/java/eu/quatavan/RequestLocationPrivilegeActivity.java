/*
 * Asks a logged-in user to accept or decline sharing their location, and records the choice
 * through UserApi.positionPrivilege. Accepting first requests the location permissions, then
 * checks that the location service is on, and only then sends ACCEPTED. Declining, or pressing
 * back, sends DECLINED. The flag mPending, set through configureGui, disables both buttons while a
 * request or dialog is in progress. Each resume refreshes the check marks and fix buttons for the
 * permission and the location service. A successful call opens the home activity and closes this
 * one.
 */
package eu.quatavan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.IconTextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.tbruyelle.rxpermissions.RxPermissions;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.EmptyResponse;
import eu.quatavan.rest.model.user.UserApi;
import eu.quatavan.rest.model.user.UserPositionPrivilege;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.SystemUtils;
import eu.quatavan.widget.OtoButton;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RequestLocationPrivilegeActivity extends BaseActionBarActivity implements View.OnClickListener {

    private static final String TAG = RequestLocationPrivilegeActivity.class.getCanonicalName();
    private static final int ICON_SIZE_DP = 18;

    @BindView(R.id.btn_cancel)
    OtoButton btnCancel;
    @BindView(R.id.btn_accept)
    OtoButton btnAccept;

    @BindView(R.id.need_location_privilege_text)
    IconTextView mLocationPrivilege;
    @BindView(R.id.need_location_privilege_btn)
    IconTextView mLocationPrivilegeBtn;
    @BindView(R.id.need_location_service_text)
    IconTextView mLocationService;
    @BindView(R.id.need_location_service_btn)
    IconTextView mLocationServiceBtn;

    /**
     * True while a permission request or server call is in progress. The accept and cancel buttons
     * are enabled only while it is false.
     */
    boolean mPending = false;

    @Override
    protected int getContentLayoutResId() {
        return 0;
    }

    /**
     * Left empty so that no toolbar is added to this screen.
     */
    @Override
    protected void injectToolbar() { /* No toolbar */ }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set here, because getContentLayoutResId returns 0.
        setContentView(R.layout.request_location_privilege__activity);
        ButterKnife.bind(this);
        btnCancel.setOnClickListener(this);
        btnAccept.setOnClickListener(this);
        mLocationServiceBtn.setOnClickListener(this);
        mLocationPrivilegeBtn.setOnClickListener(this);

        // Both buttons start disabled. onResume calls configureGui(null), which enables them,
        // since mPending is still false.
        btnCancel.setEnabled(false);
        btnAccept.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // Back counts as declining. While a request is pending, back is ignored.
        if (!mPending) {
            btnCancel.performClick();
        }
    }

    @Override
    public void onClick(final View source) {
        switch (source.getId()) {
            case R.id.btn_cancel:
                // configureGui(true) marks the request as pending before the server call starts.
                configureGui(true);
                setPrivilege(false);
                break;
            case R.id.btn_accept:
                // The buttons are locked before the asynchronous permission request, so a second
                // tap cannot start another one.
                configureGui(true);
                checkPermissionsAndAllow();
                break;

            case R.id.need_location_privilege_btn:
                // This button only asks for the permissions. It does not send anything to the
                // server or change mPending.
                ArrayList<String> permissionsArray = new ArrayList<>(Arrays.asList(Base.NEEDED_LOCATION_PERMISSIONS));
                RxPermissions.getInstance(this)
                        .request(permissionsArray.toArray(new String[0]))
                        .subscribe(all -> {
                            if(!all) {
                                // "Again" calls onClick with the same view, which asks for the
                                // permissions once more.
                                showMissingPermissionDialog((dialog, which) -> onClick(source));
                            }
                        });
                break;
            case R.id.need_location_service_btn:
                showDisabledLocationServiceDialog();
                break;
        }
    }

    /**
     * The positive action is supplied by the caller. Cancel unlocks the buttons without sending a
     * choice.
     */
    void showMissingPermissionDialog(DialogInterface.OnClickListener positiveButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.boot_dialog_missing_permissions)
                .setMessage(R.string._to_allow_location_for_passengers_you_must_give_location_permissions)
                .setCancelable(false)
                .setPositiveButton(R.string._again, positiveButtonListener)
                .setNegativeButton(R.string._cancel, (paramDialogInterface, paramInt) -> configureGui(false));
        builder.show();
    }

    void showDisabledLocationServiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.boot_dialog_disabled_location)
                .setMessage(R.string._to_allow_location_for_passengers_you_must_enable_location_service)
                .setCancelable(false)
                .setPositiveButton(R.string._go_to_settings, (paramDialogInterface, paramInt) -> {
                    // This opens the system location settings. Coming back triggers onResume,
                    // which refreshes the indicators.
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                })
                .setNegativeButton(R.string._cancel, (paramDialogInterface, paramInt) -> configureGui(false));
        builder.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing null keeps the current mPending and only refreshes the buttons and status views.
        configureGui(null);
    }

    void checkPermissionsAndAllow() {
        ArrayList<String> permissionsArray = new ArrayList<>(Arrays.asList(Base.NEEDED_LOCATION_PERMISSIONS));
        RxPermissions.getInstance(this)
                .request(permissionsArray.toArray(new String[0]))
                .subscribe( granted -> {
                    if (!granted) {
                        // Each "Again" runs the whole check once more, from the permission request
                        // on.
                        showMissingPermissionDialog((dialog, which) -> checkPermissionsAndAllow());
                    } else if (!SystemUtils.checkLocationSettingsOn(this)) {
                        // The buttons are unlocked before the dialog, so the user can decline or
                        // retry after turning the service on.
                        configureGui(false);
                        showDisabledLocationServiceDialog();
                    } else {
                        setPrivilege(true);
                    }
                });
    }


    void setPrivilege(boolean agreed) {
        configureGui(true);
        showProgressBar();
        // The current user's id comes from the stored session.
        OtoPreferences.User user = OtoPreferences.getInstance().getUser();

        UserPositionPrivilege privilege = agreed
                                          ? UserPositionPrivilege.ACCEPTED
                                          : UserPositionPrivilege.DECLINED;

        UserApi.positionPrivilege(user.idUser, privilege, null, new RestCallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse emptyResponse, Response response) {
                hideProgressBar();
                configureGui(false);
                // Only a successful call leaves this screen. The home activity is opened through
                // the login-aware helper.
                Base.startActivityIfLogged(RequestLocationPrivilegeActivity.this, Base.HOME_ACTIVITY);
                RequestLocationPrivilegeActivity.this.finish();
            }

            @Override
            public void failure(RestError restError, RetrofitError error) {
                hideProgressBar();
                // On failure the buttons are unlocked so the user can try again.
                configureGui(false);
                restError.show();
            }
        });
    }

    /**
     * A null value keeps mPending unchanged. For example, configureGui(true) disables both
     * buttons, and a later configureGui(null) keeps them disabled.
     */
    void configureGui(Boolean pending) {
        if (pending != null) {
            mPending = pending;
        }

        btnAccept.setEnabled(!mPending);
        btnCancel.setEnabled(!mPending);

        IconDrawable okDrawable = new IconDrawable(this, FontAwesomeIcons.fa_check).sizeDp(ICON_SIZE_DP).colorRes(R.color.text_green);

        // A green check marks a condition that is met, and the matching fix button is hidden. An
        // unmet condition shows no icon and a visible button.
        boolean privilegeOk = SystemUtils.hasLocationPermissions(this);
        mLocationPrivilege.setCompoundDrawables(null, null, privilegeOk ? okDrawable : null, null);
        mLocationPrivilege.setCompoundDrawablePadding(DisplayHelper.dip(10));
        mLocationPrivilegeBtn.setVisibility(privilegeOk ? View.GONE : View.VISIBLE);

        boolean serviceOk = SystemUtils.checkLocationSettingsOn(this);
        mLocationService.setCompoundDrawables(null, null, serviceOk ? okDrawable : null, null);
        mLocationService.setCompoundDrawablePadding(DisplayHelper.dip(10));
        mLocationServiceBtn.setVisibility(serviceOk ? View.GONE : View.VISIBLE);
    }


    /**
     * Starts RequestLocationPrivilegeActivity if location cannot be obtained.
     *
     * @param context The base used to start activity
     * @return True when location was not available and activity started, false otherwise.
     */
    @SuppressWarnings("UnusedReturnValue")
    static public boolean startIfNeeded(Context context) {
        if(!SystemUtils.canGetLocation(context)) {
            // Location can't be obtained
            Base.startActivityIfLogged(context, RequestLocationPrivilegeActivity.class);
            return true;
        }
        return false;
    }


}
