/*
 * A test host activity that embeds the SDK the way a navigation app would: it initialises the SDK,
 * then hands its lifecycle calls and activity results to SdkUiLifecycleHelper. The session reports
 * its states back through onSdkStatusChange, which records each state and acts on two of them. On
 * OPENING it names the navigation user. On OPENED, before any login, it shows the join dialog with
 * a Warsaw to Kraków route. Requests from the session arrive in onSdkRequest, which shows a
 * reservation dialog or a re-add dialog depending on the request code.
 */
package eu.quatavan.older;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import eu.quatavan.R;
import eu.quatavan.sdk.Sdk;
import eu.quatavan.sdk.SdkException;
import eu.quatavan.sdk.SdkUiLifecycleHelper;
import eu.quatavan.sdk.model.SdkPendingRequest;
import eu.quatavan.sdk.model.SdkReservationPendingRequest;
import eu.quatavan.sdk.model.SdkSession;
import eu.quatavan.sdk.model.SdkSessionState;
import eu.quatavan.sdk.model.SdkUser;
import eu.quatavan.sdk.widget.OtoDialogFragment;
import eu.quatavan.sdk.widget.OtoRegisterDialogPager;
import eu.quatavan.sdk.widget.OtoReservationDialogFragment;
import eu.quatavan.sdk.widget.OtoReservationReAddDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A navigation app that embeds the SDK, as the tests build it: it opens the SDK's session for its
 * user, invites that user to join (the register dialog) while the user has no account, and shows
 * each request the session hands it.
 */
public class SdkHost extends FragmentActivity implements SdkSession.SdkCallback {

    /**
     * The vendor and user ids under which the session knows this app's user; the tests compare
     * them with the server's stored navigation user.
     */
    static final String VENDOR = "navi";
    static final String NAV_USER = "driver-7";

    /**
     * Every state the session reports, in order of arrival; package-private so that tests can read
     * it.
     */
    final List<SdkSessionState> states = new ArrayList<>();
    private SdkUiLifecycleHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the SDK's dialogs inflate with the app's
        // theme.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the helper is built, since the helper works with the SDK's
        // session.
        Sdk.init(getApplication(), "naviKey", "naviSecret");
        mHelper = new SdkUiLifecycleHelper(this, this);
        mHelper.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHelper.onResume();
    }

    @Override
    protected void onPause() {
        // The helper is paused before the activity itself, the reverse of the order used in
        // onResume.
        mHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on so that the helper gets the results of screens it
        // started.
        mHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSdkStatusChange(SdkSession session, SdkSessionState state, SdkException exception) {
        states.add(state);
        if (state == SdkSessionState.OPENING) {
            // The active user is set while the session is still opening, so that the session opens
            // for that navigation user.
            session.setActiveUser(new SdkUser(VENDOR, NAV_USER));
        } else if (state == SdkSessionState.OPENED) {
            // Only OPENED shows the join dialog; OPENED_LOGGED, reached when the user already has
            // an account, does not.
            Bundle route = new Bundle();
            // The argument keys are the dialog class's canonical name plus a suffix, matching the
            // keys the dialog reads.
            route.putString(OtoRegisterDialogPager.class.getCanonicalName() + ".BUNDLE_ROUTE_FROM", "Warszawa");
            route.putString(OtoRegisterDialogPager.class.getCanonicalName() + ".BUNDLE_ROUTE_TO", "Kraków");
            OtoRegisterDialogPager join = new OtoRegisterDialogPager();
            join.setArguments(route);
            join.show(getSupportFragmentManager());
        }
    }

    @Override
    public void onSdkRequest(SdkSession session, SdkPendingRequest request) {
        // The reservation request code gets the reservation dialog, and any other code gets the
        // dialog that re-adds a booking.
        OtoDialogFragment dialog = request.getRequestCode() == SdkReservationPendingRequest.REQUEST_CODE
                ? new OtoReservationDialogFragment() : new OtoReservationReAddDialogFragment();
        dialog.setRequest(request);
        dialog.show(getSupportFragmentManager());
    }
}
